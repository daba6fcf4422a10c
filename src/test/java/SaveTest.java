/*
 * Checks what the record store keeps across starts of the MIDlet on the same emulated phone, what
 * a fresh phone starts with, and two host and settings paths. Phone.restart starts the MIDlet
 * again with the store kept, while Phone.start makes a new phone with an empty store. Exiting from
 * the menu saves, and the next start restores. Between the two, the test zeroes the static fields
 * that a new process would not hold.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
	@Test
	public void exitWithAGameRunningIsRestoredAtTheNextStart() throws Exception {
		JuggleNoidMIDlet midlet = Phone.startToMenu();
		Phone.play();
		// a different value in every field that is saved
		Feedback.soundOn = 0;
		Feedback.vibraOn = 1;
		midlet.playerName = "ZED";
		HighScores.addScore("ANN", 95);
		midlet.unlockedLevels = 3;
		GameScreen.lives = 4;
		GameScreen.score = 33;
		GameScreen.scorePanelX = 17;
		GameScreen.level = 7;
		Board.grid[6][3] = 6;
		Board.grid[0][0] = 8;
		GameScreen.throwState = 5;
		GameScreen.throwTimer = 2;
		GameScreen.handOffset = -10;
		GameScreen.paddleX = 310;
		GameScreen.cartFrame = 1;
		GameScreen.replaceState = 1;
		GameScreen.swapProgress = 1;
		Ball ball = GameScreen.balls[2];
		ball.state = 3;
		ball.currentX = 120;
		ball.currentY = 2222;
		ball.speedX = -6;
		ball.speedY = -111;
		ball.kind = 6;
		GameScreen.projectiles[4].launch(140, 250, 5);
		GameScreen.hands[0] = 2;
		GameScreen.hands[1] = 0;
		Phone.pauseToMenu();
		// The right soft key on the pause menu exits, which saves the settings, scores and running
		// game.
		midlet.menuScreen.keyPressed(Phone.RIGHT_SOFT);

		// what a new process would not hold
		GameScreen.lives = GameScreen.score = GameScreen.scorePanelX = GameScreen.level = 0;
		GameScreen.throwState = GameScreen.throwTimer = GameScreen.handOffset = GameScreen.paddleX = 0;
		GameScreen.cartFrame = GameScreen.replaceState = GameScreen.swapProgress = 0;
		GameScreen.hands[0] = GameScreen.hands[1] = 1;
		Feedback.soundOn = 1;
		Feedback.vibraOn = 0;
		JuggleNoidMIDlet next = Phone.restart();

		assertEquals(0, Feedback.soundOn);
		assertEquals(1, Feedback.vibraOn);
		assertEquals("ZED", next.playerName);
		assertEquals("ANN", HighScores.names[1]);
		assertEquals(95, HighScores.scores[1]);
		assertEquals(3, next.unlockedLevels);
		// prevPaddleX comes back equal to paddleX, and startX equal to currentX.
		assertArrayEquals(new int[] { 4, 33, 17, 7, 5, 2, -10, 310, 310, 1, 1, 1 },
				new int[] { GameScreen.lives, GameScreen.score, GameScreen.scorePanelX, GameScreen.level,
						GameScreen.throwState, GameScreen.throwTimer, GameScreen.handOffset, GameScreen.paddleX,
						GameScreen.prevPaddleX, GameScreen.cartFrame, GameScreen.replaceState, GameScreen.swapProgress });
		assertArrayEquals(new byte[] { 0, 0, 0, 6, 0, 0, 0, 0, 0, 0 }, Board.grid[6]);
		assertArrayEquals(new byte[] { 8, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, Board.grid[0]);
		// Row 2 keeps board 1's bricks even though level is 7, so the grid comes back cell by cell
		// rather than being reloaded from the level number.
		assertArrayEquals(new byte[] { 5, 0, 4, 0, 0, 0, 0, 4, 0, 5 }, Board.grid[2]);
		ball = GameScreen.balls[2];
		assertArrayEquals(new int[] { 3, 120, 120, 2222, -6, -111, 6 },
				new int[] { ball.state, ball.currentX, ball.startX, ball.currentY, ball.speedX, ball.speedY, ball.kind });
		Projectile bonus = GameScreen.projectiles[4];
		assertArrayEquals(new int[] { 1, 140, 250, 5, -3 },
				new int[] { bonus.state, bonus.currentX, bonus.currentY, bonus.kind, bonus.speedY });
		// Slot 3 was never launched and stays off.
		assertEquals(0, GameScreen.projectiles[3].state);
		assertArrayEquals(new int[] { 2, 0 }, GameScreen.hands);

		// After the splash, the main menu offers Continue, which plays on at level 7 with the
		// saved board.
		Phone.passSplash(Phone.LEFT_SOFT);
		assertEquals("Continue", Phone.menuItems()[0]);
		Phone.choose(0);
		Phone.hold();
		assertEquals(5, GameScreen.state);
		assertEquals(7, GameScreen.level);
		assertEquals(6, Board.grid[6][3]);
	}

	@Test
	public void noStoreGivesDefaultsAndAStoreWithAnotherFirstValueIsNotRead() throws Exception {
		// A new phone has no store, so sound comes back on and vibration off, whatever the fields
		// held before.
		Feedback.soundOn = 0;
		Feedback.vibraOn = 1;
		JuggleNoidMIDlet midlet = Phone.start();
		assertEquals(1, Feedback.soundOn);
		assertEquals(0, Feedback.vibraOn);

		// Settings saved with saveVersion 7 are not applied at the next start: the name and
		// unlocked levels keep their defaults, and soundOn keeps the 0 set just before.
		midlet.saveVersion = 7;
		midlet.playerName = "OLD";
		midlet.unlockedLevels = 3;
		SaveStore.saveSettings();
		midlet.notifyDestroyed();
		Feedback.soundOn = 0;
		JuggleNoidMIDlet next = Phone.restart();
		assertEquals(0, Feedback.soundOn);
		assertEquals("", next.playerName);
		assertEquals(0, next.unlockedLevels);
	}

	@Test
	public void hostPauseStopsPlayAndShowsTheMenu() throws Exception {
		JuggleNoidMIDlet midlet = Phone.startToMenu();
		Phone.play();
		// A pause from the host suspends the loop, puts the game in state 6 and shows the menu
		// with Continue first.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		Phone.waitForMenu();
		assertTrue(GameScreen.suspended);
		assertEquals(6, GameScreen.state);
		assertEquals("Continue", Phone.menuItems()[0]);
	}

	@Test
	public void gameEventsPlayTheirSoundOnlyWithSoundOn() throws Exception {
		Phone.start();
		// The right soft key on the first splash turns sound off, so a caught bonus leaves
		// currentSound at the 1 set by the test.
		Phone.passSplash(Phone.RIGHT_SOFT);
		Phone.play();
		Feedback.currentSound = 1;
		catchBonus();
		assertEquals(1, Feedback.currentSound);

		Phone.pauseToMenu();
		// Settings item 0 turns sound on, and Continue returns to play. From then on, a bonus sets
		// sound 3 and banner 2 sets sound 4.
		Phone.choose(2);
		Phone.waitForMenu();
		Phone.choose(0);
		Phone.waitForMenu();
		Phone.midlet.menuScreen.keyPressed(Phone.RIGHT_SOFT);
		Phone.choose(0);
		Phone.hold();
		catchBonus();
		assertEquals(3, Feedback.currentSound);
		GameScreen.showBanner(2);
		assertEquals(4, Feedback.currentSound);
		assertTrue(Feedback.sounds[3].player != null);
	}

	private static void catchBonus() {
		// Clears the countdown that Continue starts, so that the tick plays and catches the bonus.
		GameScreen.countdown = 0;
		GameScreen.projectiles[7].launch(GameScreen.paddleX, 440, 0);
		Phone.game.tick();
		assertEquals(0, GameScreen.projectiles[7].state);
	}
}
