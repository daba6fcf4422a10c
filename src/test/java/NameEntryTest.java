/*
 * Ends a game with 75 points and types a name on the keypad into the high score entry screen, then
 * checks the name in the table, in the MIDlet and in the shown table. 75 ranks fourth in the
 * default table of 100 to 10, so it lands at index 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NameEntryTest {
	private static void type(TextEntryCanvas entry, int... keys) {
		for (int key : keys) {
			entry.keyPressed(key);
		}
	}

	/**
	 * Ticks the entry screen sixteen times with no key, the wait this test leaves between letters.
	 */
	private static void pause(TextEntryCanvas entry) {
		for (int i = 0; i < 16; i++) {
			entry.tick();
		}
	}

	@Test
	public void multiTapTypesANameThatEntersTheTable() throws Exception {
		JuggleNoidMIDlet midlet = Phone.startToMenu();
		Phone.play();
		GameScreen.score = 75;
		Phone.pauseToMenu();
		Phone.choose(1);
		Phone.waitFor(() -> JuggleNoidMIDlet.display.getCurrent() == midlet.highScoreScreen);
		Phone.hold();
		TextEntryCanvas entry = midlet.highScoreScreen;
		// The left soft key does not leave entry: the game state stays 7.
		entry.keyPressed(Phone.LEFT_SOFT);
		assertEquals(7, GameScreen.state);

		type(entry, Canvas.KEY_NUM2, Canvas.KEY_NUM2);
		pause(entry);
		type(entry, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Canvas.KEY_NUM2);
		pause(entry);
		for (int i = 0; i < 6; i++) {
			type(entry, Canvas.KEY_NUM3, Canvas.KEY_NUM2);
		}
		// FIRE confirms. The name is then in the table, in playerName, and in the dot-padded row
		// of the table that is shown next.
		entry.keyPressed(Phone.key(Canvas.FIRE));

		assertEquals("badadadadc", HighScores.names[3]);
		assertEquals(75, HighScores.scores[3]);
		assertEquals("badadadadc", midlet.playerName);
		Phone.waitFor(() -> JuggleNoidMIDlet.display.getCurrent() instanceof MessageCanvas);
		assertTrue(((MessageCanvas) JuggleNoidMIDlet.display.getCurrent()).text.contains("\nbadadadadc....75\n"));
	}
}
