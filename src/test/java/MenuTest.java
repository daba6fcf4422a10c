/*
 * Drives the main menu, the settings, high score and text screens, and the high score table
 * through Phone, which starts a new emulated phone before each test and steps past both splash
 * screens. Most steps press a key on a canvas and then wait, bounded, until the menu is shown and
 * idle, because the menu answers keys on its own thread. The fields read are the menu's cursor and
 * items, the text screen's wrapped text and scroll position, and the static arrays of the score
 * table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	/**
	 * The MIDlet started for this test, used to reach its menu screen and to check that exit
	 * destroyed it.
	 */
	private JuggleNoidMIDlet midlet;

	@Before
	public void toMenu() throws Exception {
		midlet = Phone.startToMenu();
	}

	private static int selected() throws Exception {
		return (Integer) Phone.read(MenuCanvas.class, "selected");
	}

	/**
	 * Chooses a main menu item with the left soft key and returns the text screen it opens, once
	 * the display shows it.
	 */
	private MessageCanvas showMessage(int item) throws Exception {
		Phone.choose(item);
		Phone.waitFor(() -> JuggleNoidMIDlet.display.getCurrent() instanceof MessageCanvas);
		return (MessageCanvas) JuggleNoidMIDlet.display.getCurrent();
	}

	@Test
	public void arrowsStopAtTheRingsEndsAndBackOnTheMainMenuExits() throws Exception {
		Phone.menuKey(Canvas.UP);
		assertEquals(0, selected());
		for (int i = 0; i < 5; i++) {
			Phone.menuKey(Canvas.DOWN);
		}
		assertEquals(4, selected());
		Phone.menuKey(Canvas.LEFT);
		Phone.menuKey(Canvas.UP);
		Phone.menuKey(Canvas.UP);
		assertEquals(1, selected());
		midlet.menuScreen.keyPressed(Phone.key(Canvas.FIRE));
		Phone.waitFor(() -> "Settings".equals(MenuCanvas.subtitle));
		Phone.waitForMenu();
		midlet.menuScreen.keyPressed(Phone.RIGHT_SOFT);
		Phone.waitForMenu();
		assertEquals("New game", Phone.menuItems()[0]);
		assertEquals(1, selected());

		// On the main menu the right soft key exits: the screen mode becomes 3, the MIDlet is
		// destroyed, and saved data exists.
		midlet.menuScreen.keyPressed(Phone.RIGHT_SOFT);
		assertEquals(3, MenuCanvas.screenMode);
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue((Boolean) destroyed.get(midlet));
		assertTrue(SaveStore.hasSavedData());
	}

	@Test
	public void showJustBeforeTheMenuLoopWaitsStillWakesIt() throws Exception {
		MenuCanvas.setSelectedIndex(0);
		Phone.wakeBeforeTheWait(midlet.menuScreen, midlet.menuScreen::pause, midlet.menuScreen::show);
		Phone.menuKey(Canvas.DOWN);
		assertEquals(1, selected());
	}

	@Test
	public void settingsSwitchSoundAndVibrationOrSoundInPlaceWithoutVibration() throws Exception {
		Phone.choose(1);
		Phone.waitForMenu();
		assertArrayEquals(new String[] { "Sound: on", "Vibration: off" }, Phone.menuItems());
		Phone.choose(0);
		Phone.waitForMenu();
		Phone.choose(1);
		Phone.waitForMenu();
		assertArrayEquals(new String[] { "Sound: off", "Vibration: on" }, Phone.menuItems());
		assertEquals(0, Feedback.soundOn);
		assertEquals(1, Feedback.vibraOn);

		// Without haptics, the main menu's second item is the sound switch itself. Choosing it
		// flips the label in place, and the menu stays on the main list with the cursor on it.
		JuggleNoidMIDlet.hapticsEnabled = false;
		midlet.menuScreen.keyPressed(Phone.RIGHT_SOFT);
		Phone.waitForMenu();
		assertEquals("Sound: off", Phone.menuItems()[1]);
		Phone.choose(1);
		Phone.waitForMenu();
		assertEquals("Sound: on", Phone.menuItems()[1]);
		assertEquals("New game", Phone.menuItems()[0]);
		assertEquals(1, selected());
		assertEquals(1, Feedback.soundOn);
	}

	@Test
	public void highScoresShowTenRowsHighestFirst() throws Exception {
		// The text has a leading empty line, the title, a blank line and ten rows, 13 lines in
		// all. Each row is padded with dots to 16 characters, so "FREE" plus nine dots plus "100"
		// fills 4 + 9 + 3. The rows run from 100 down to 10.
		MessageCanvas message = showMessage(3);
		String[] lines = message.text.split("\n");
		assertEquals("High Scores", lines[1]);
		assertEquals(13, lines.length);
		assertEquals("FREE.........100", lines[3]);
		assertEquals("FREE..........90", lines[4]);
		assertEquals("FREE..........10", lines[12]);
		// All rows fit on screen, so DOWN leaves the scroll at 0.
		message.keyPressed(Phone.key(Canvas.DOWN));
		assertEquals(0, MessageCanvas.scrollOffset);
		message.keyPressed(Phone.RIGHT_SOFT);
		Phone.waitForMenu();
		assertEquals("New game", Phone.menuItems()[0]);
	}

	@Test
	public void instructionsAndAboutWrapAndScrollBetweenTheirEnds() throws Exception {
		MessageCanvas message = showMessage(2);
		// The instructions are longer than the screen, and every wrapped line is at most 18
		// characters.
		assertTrue(MessageCanvas.lineCount > MessageCanvas.visibleLines);
		for (String line : message.text.split("\n")) {
			assertTrue(line, line.length() <= 18);
		}
		assertTrue(message.text.startsWith("\nInstructions\n\nYou operate the\n"));
		message.keyPressed(Phone.key(Canvas.UP));
		assertEquals(0, MessageCanvas.scrollOffset);
		// Forty DOWNs are more than enough, and the scroll stops where the last line sits at the
		// bottom: lineCount minus visibleLines.
		for (int i = 0; i < 40; i++) {
			message.keyPressed(Phone.key(Canvas.DOWN));
		}
		assertEquals(MessageCanvas.lineCount - MessageCanvas.visibleLines, MessageCanvas.scrollOffset);
		message.keyPressed(Phone.RIGHT_SOFT);
		Phone.waitForMenu();

		message = showMessage(4);
		assertTrue(message.text.contains("\nProducer:\nAlex Smith\n"));
		message.keyPressed(Phone.RIGHT_SOFT);
		Phone.waitForMenu();
		assertEquals("New game", Phone.menuItems()[0]);
	}

	@Test
	public void wrapBreaksOnSpacesKeepsNewlinesAndNeverSplitsAWord() {
		assertEquals("one two\nthree", MessageCanvas.wrapText("one two three", 10));
		assertEquals(2, MessageCanvas.lineCount);
		assertEquals("ab\ncd", MessageCanvas.wrapText("ab\ncd", 10));
		assertEquals(2, MessageCanvas.lineCount);
		assertEquals("a\nlongerthanwidth\nb", MessageCanvas.wrapText("a longerthanwidth b", 6));
		assertEquals(3, MessageCanvas.lineCount);
	}

	@Test
	public void scoresEnterBelowTheirTiesAndATieWithTheLastStaysOut() {
		HighScores.reset();
		HighScores.addScore("TIE", 50);
		assertEquals("FREE", HighScores.names[5]);
		assertEquals("TIE", HighScores.names[6]);
		assertEquals(50, HighScores.scores[6]);
		assertEquals(20, HighScores.scores[9]);
		HighScores.addScore("LAST", 20);
		assertEquals("FREE", HighScores.names[9]);
		HighScores.addScore("TOP", 500);
		assertEquals("TOP", HighScores.names[0]);
		assertEquals(100, HighScores.scores[1]);
		assertEquals(30, HighScores.scores[9]);
	}
}
