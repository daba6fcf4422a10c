/*
 * Plays levels by calling the game's tick directly, after Phone has held the game loop, and sets
 * balls, bricks, bonuses and counters by hand to place each case. Balls are in flight in state 3
 * and held in a hand in state 1 or 2. hands gives each hand's content, 0 when empty. Ball Y
 * positions are kept at ten times the scale of X. Some tests leave the loop running to check the
 * pause, continue, countdown and level change paths, and the menus they lead to.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	private JuggleNoidMIDlet midlet;
	private GameScreen game;

	@Before
	public void toMenu() throws Exception {
		midlet = Phone.startToMenu();
		game = Phone.game;
	}

	private void press(int action) {
		game.keyPressed(Phone.key(action));
	}

	private void release(int action) {
		game.keyReleased(Phone.key(action));
	}

	/**
	 * Returns the first of the five balls in flight, or null when none is flying.
	 */
	private static Ball flyingBall() {
		for (int i = 0; i < 5; i++) {
			if (GameScreen.balls[i].state == 3) {
				return GameScreen.balls[i];
			}
		}
		return null;
	}

	/** Puts ball 2 in flight, rising into the cell at row and column from just below it. */
	private static Ball riseInto(int row, int column, int kind) {
		// For row 3, column 4, X is 93 + 35 * 4 = 233 and Y is (110 + 35 * 3) * 10 + 150 = 2300.
		// With speedY -150, Y reaches 2150 in one tick.
		Ball ball = GameScreen.balls[2];
		ball.state = 3;
		ball.kind = kind;
		ball.currentX = 93 + 35 * column;
		ball.currentY = (110 + 35 * row) * 10 + 150;
		ball.speedX = 6;
		ball.speedY = -150;
		return ball;
	}

	/** Breaks the last brick of the level and plays its banner out. */
	private String clearLevel(int level) {
		// Sets the level, then leaves the board empty. One tick lets the game find the board
		// cleared and put up its banner, whose text is read before it runs out.
		GameScreen.level = level;
		Phone.clearBoard();
		Board.grid[0][9] = 0;
		game.tick();
		String banner = GameScreen.bannerText;
		untilBannerEnds();
		return banner;
	}

	private void untilBannerEnds() {
		while (GameScreen.bannerTimer > 0) {
			game.tick();
		}
	}

	private static void untilTheLoopTicks() throws Exception {
		// oddTick changes on every loop tick, so a change seen here shows that the game's own
		// thread ticked.
		boolean odd = (Boolean) Phone.read(GameScreen.class, "oddTick");
		Phone.waitFor(() -> (Boolean) Phone.read(GameScreen.class, "oddTick") != odd);
	}

	@Test
	public void newGameStartsLevelOne() throws Exception {
		// FIRE on the main menu, with the cursor on "New game", loads board 1.
		midlet.menuScreen.keyPressed(Phone.key(Canvas.FIRE));
		Phone.waitFor(() -> GameScreen.state == 5);
		Phone.hold();
		assertEquals(1, GameScreen.level);
		assertArrayEquals(new byte[] { 5, 0, 4, 0, 0, 0, 0, 4, 0, 5 }, Board.grid[2]);
	}

	@Test
	public void levelSelectStartsTheChosenLevelAndResetLocksThemAgain() throws Exception {
		// With two levels unlocked, "New game" opens a list of the start levels and Reset, and its
		// item 1 starts level 5.
		midlet.unlockedLevels = 2;
		Phone.choose(0);
		Phone.waitForMenu();
		assertArrayEquals(new String[] { "Level 1", "Level 5", "Reset" }, Phone.menuItems());
		Phone.play(1);
		assertEquals(5, GameScreen.level);
		assertArrayEquals(new byte[] { 0, 0, 3, 3, 3, 3, 3, 3, 0, 0 }, Board.grid[1]);

		// Pauses, ends the game, opens the level list again and resets it. After that, "New game"
		// starts level 1 directly.
		Phone.pauseToMenu();
		Phone.choose(1);
		Phone.waitForMenu();
		Phone.choose(0);
		Phone.waitForMenu();
		Phone.choose(2);
		Phone.waitForMenu();
		assertEquals(0, midlet.unlockedLevels);
		Phone.play();
		assertEquals(1, GameScreen.level);
	}

	@Test
	public void cartMovesThrowsBreaksBricksAndCatches() throws Exception {
		Phone.play();
		// Holding LEFT for 30 ticks reaches the left end, and one more tick does not move the
		// cart. RIGHT then reaches at least 440.
		press(Canvas.LEFT);
		Phone.ticks(30);
		int leftEnd = GameScreen.paddleX;
		Phone.ticks(1);
		release(Canvas.LEFT);
		assertEquals(leftEnd, GameScreen.paddleX);
		assertTrue(leftEnd <= 60);
		press(Canvas.RIGHT);
		Phone.ticks(30);
		release(Canvas.RIGHT);
		assertTrue(GameScreen.paddleX >= 440);
		press(Canvas.LEFT);
		Phone.ticks(13);
		release(Canvas.LEFT);

		Phone.clearBoard();
		// A full row of bricks is the only target, so the first point comes from the thrown ball
		// hitting it and turning downward.
		for (int column = 0; column < 10; column++) {
			Board.grid[3][column] = 1;
		}
		press(Canvas.FIRE);
		Phone.ticks(3);
		Ball ball = flyingBall();
		assertNotNull(ball);
		assertTrue(ball.speedY < 0);
		for (int i = 0; i < 100 && GameScreen.score == 0; i++) {
			game.tick();
		}
		assertEquals(1, GameScreen.score);
		assertTrue(ball.speedY > 0);

		// the cart is steered so that its empty hand is under the falling ball
		int emptyHand = GameScreen.hands[0] == 0 ? 0 : 1;
		for (int i = 0; i < 200 && ball.state == 3; i++) {
			int target = ball.currentX + (emptyHand == 0 ? 32 : -32);
			release(Canvas.LEFT);
			release(Canvas.RIGHT);
			if (GameScreen.paddleX < target - 15) {
				press(Canvas.RIGHT);
			} else if (GameScreen.paddleX > target + 15) {
				press(Canvas.LEFT);
			}
			game.tick();
		}
		release(Canvas.LEFT);
		release(Canvas.RIGHT);
		// The caught ball is held in state 1 for hand 0 or state 2 for hand 1. Within three ticks
		// the other hand has thrown its ball, so that hand is empty and a ball flies.
		assertEquals(1 + emptyHand, ball.state);
		Phone.ticks(3);
		assertEquals(0, GameScreen.hands[1 - emptyHand]);
		assertNotNull(flyingBall());
	}

	@Test
	public void bricksAnswerTheirKindWhereTheBallMeetsThem() throws Exception {
		Phone.play();
		Phone.clearBoard();
		Board.grid[3][4] = 1;
		Board.grid[3][3] = 2;
		Board.grid[3][5] = 2;
		Board.grid[2][4] = 2;
		Ball ball = riseInto(3, 4, 2);
		game.tick();
		// A plain brick takes the value 9 while it breaks and is gone two ticks later. Its
		// neighbours stay as they are, and the ball turns downward.
		assertEquals(9, Board.grid[3][4]);
		assertEquals(2, Board.grid[3][3]);
		assertEquals(2, Board.grid[3][5]);
		assertEquals(2, Board.grid[2][4]);
		assertEquals(1, GameScreen.score);
		assertTrue(ball.speedY > 0);
		Phone.ticks(2);
		assertEquals(0, Board.grid[3][4]);

		// A 6 takes one hit to become 7 and gives no point.
		Board.grid[5][1] = 6;
		riseInto(5, 1, 2);
		Phone.ticks(2);
		assertEquals(7, Board.grid[5][1]);
		assertEquals(1, GameScreen.score);

		// An 8 stays as it is and still turns the ball.
		Board.grid[4][7] = 8;
		ball = riseInto(4, 7, 2);
		game.tick();
		assertEquals(8, Board.grid[4][7]);
		assertTrue(ball.speedY > 0);

		// A 5 launches a falling bonus into one of the eight projectile slots.
		Board.grid[4][2] = 5;
		riseInto(4, 2, 2);
		game.tick();
		game.tick();
		boolean dropped = false;
		for (int i = 0; i < 8; i++) {
			dropped |= GameScreen.projectiles[i].state > 0;
		}
		assertTrue(dropped);

		// the power ball scores and flies on through a brick, but turns on a 6, which breaks at
		// once
		Board.grid[1][6] = 3;
		ball = riseInto(1, 6, 6);
		game.tick();
		assertTrue(ball.speedY < 0);
		assertEquals(11, Board.grid[1][6]);
		Board.grid[6][8] = 6;
		ball = riseInto(6, 8, 6);
		game.tick();
		assertTrue(ball.speedY > 0);
		assertEquals(15, Board.grid[6][8]);
		// The score counts the 1, the 5, the 3 and the 6 broken by the power ball: 4 points.
		assertEquals(4, GameScreen.score);
	}

	@Test
	public void wallsAndCartTurnTheBall() throws Exception {
		Phone.play();
		Phone.clearBoard();
		Ball ball = GameScreen.balls[2];
		ball.state = 3;
		// At X 82 moving left and at X 418 moving right, the ball's horizontal speed is reversed.
		ball.currentX = 82;
		ball.currentY = 3000;
		ball.speedX = -6;
		ball.speedY = 0;
		game.tick();
		assertEquals(6, ball.speedX);
		ball.currentX = 418;
		game.tick();
		assertEquals(-6, ball.speedX);
		// below the top of the cart's reach the walls do not turn it
		ball.currentX = 82;
		ball.currentY = 4060;
		ball.speedX = -6;
		game.tick();
		assertEquals(-6, ball.speedX);

		// A falling ball over the cart's centre stops at Y 4150 and bounces back up. The expected
		// speed -(215 * 7) / 8 = -188 is seven eighths of 215, so the test expects the speed of
		// 200 to grow by 15 before the cart turns it.
		ball.currentX = GameScreen.paddleX;
		ball.currentY = 4100;
		ball.speedY = 200;
		game.tick();
		assertEquals(4150, ball.currentY);
		assertEquals(-(215 * 7) / 8, ball.speedY);

		// A ball 100 to the side of the cart falls past and leaves play, state 0, within 20 ticks.
		ball.currentX = GameScreen.paddleX + 100;
		ball.currentY = 4100;
		ball.speedY = 200;
		for (int i = 0; i < 20 && ball.state == 3; i++) {
			game.tick();
		}
		assertEquals(0, ball.state);
	}

	@Test
	public void caughtBonusesTakeEffectAndMissedOnesFallAway() throws Exception {
		Phone.play();
		Phone.clearBoard();
		int score = GameScreen.score;
		int lives = GameScreen.lives;
		// Kind 0 adds 10 points and kind 1 adds a life. A bonus launched 150 to the side falls
		// away without scoring.
		catchBonus(0);
		assertEquals(score + 10, GameScreen.score);
		catchBonus(1);
		assertEquals(lives + 1, GameScreen.lives);
		Projectile missed = GameScreen.projectiles[7];
		missed.launch(GameScreen.paddleX + 150, 440, 0);
		for (int i = 0; i < 30 && missed.state > 0; i++) {
			game.tick();
		}
		assertEquals(0, missed.state);
		assertEquals(score + 10, GameScreen.score);

		// hold: a ball caught waits for a key
		catchBonus(4);
		assertEquals(1, GameScreen.cartFrame);
		Ball ball = GameScreen.balls[0];
		GameScreen.hands[0] = 0;
		ball.state = 3;
		ball.currentX = GameScreen.paddleX - 32;
		ball.currentY = 4100;
		ball.speedY = 100;
		Phone.ticks(6);
		assertEquals(1, ball.state);
		assertEquals(null, flyingBall());
		press(Canvas.FIRE);
		Phone.ticks(3);
		assertEquals(GameScreen.balls[1], flyingBall());
		GameScreen.balls[1].state = 2;
		GameScreen.hands[1] = 2;
		GameScreen.throwState = 0;

		// swap: down exchanges the hands
		catchBonus(5);
		// Kind 5 sets replaceState to 1. DOWN then swaps the hands, so hand 0 holds ball 2 and
		// hand 1 holds ball 1, and balls[1] is now in hand 0.
		assertEquals(1, GameScreen.replaceState);
		press(Canvas.DOWN);
		Phone.ticks(4);
		assertArrayEquals(new int[] { 2, 1 }, GameScreen.hands);
		assertEquals(1, GameScreen.balls[1].state);

		// throw now, and hold and swap end
		catchBonus(3);
		// Kind 3 clears both hold and swap, and a ball is thrown within three ticks.
		assertEquals(0, GameScreen.replaceState);
		assertEquals(0, GameScreen.cartFrame);
		Phone.ticks(3);
		assertEquals(GameScreen.balls[1], flyingBall());
		GameScreen.balls[1].state = 0;

		// Kind 2 and kind 6 each put a ball of that kind in flight.
		catchBonus(2);
		assertEquals(2, flyingBall().kind);
		flyingBall().state = 0;
		catchBonus(6);
		assertEquals(6, flyingBall().kind);
	}

	private void catchBonus(int kind) {
		// Launches a bonus at the cart's centre at Y 440, close enough that one tick catches it,
		// which empties its slot.
		Projectile bonus = GameScreen.projectiles[7];
		bonus.launch(GameScreen.paddleX, 440, kind);
		game.tick();
		assertEquals(0, bonus.state);
	}

	@Test
	public void onlyAllowedBonusKindsSpawn() throws Exception {
		Phone.play();
		// Four hundred draws are expected to produce all seven kinds.
		Set<Integer> all = spawnKinds();
		assertEquals(7, all.size());

		// hold and swap already on, and every ball slot in use
		GameScreen.replaceState = 1;
		GameScreen.cartFrame = 1;
		for (int i = 0; i < 5; i++) {
			GameScreen.balls[i].state = 3;
		}
		Set<Integer> kinds = spawnKinds();
		assertFalse(kinds.contains(2));
		assertFalse(kinds.contains(4));
		assertFalse(kinds.contains(5));

		// a hold or swap bonus still falling is not offered again
		GameScreen.replaceState = 0;
		GameScreen.cartFrame = 0;
		// Slots 0 and 1 hold a falling hold bonus and a falling swap bonus, so each spawn lands in
		// slot 2, and slot 2 is freed again after each check.
		GameScreen.projectiles[0].launch(0, 0, 4);
		GameScreen.projectiles[1].launch(0, 0, 5);
		for (int i = 0; i < 300; i++) {
			GameScreen.spawnProjectile(100, 100);
			assertTrue(GameScreen.projectiles[2].kind != 4 && GameScreen.projectiles[2].kind != 5);
			GameScreen.projectiles[2].state = 0;
		}
	}

	/**
	 * Spawns into slot 0 and frees it after each draw, so that every draw finds slot 0 free.
	 */
	private static Set<Integer> spawnKinds() {
		Set<Integer> kinds = new HashSet<Integer>();
		for (int i = 0; i < 400; i++) {
			GameScreen.spawnProjectile(100, 100);
			kinds.add(GameScreen.projectiles[0].kind);
			GameScreen.projectiles[0].state = 0;
		}
		return kinds;
	}

	@Test
	public void lostRoundCostsALifeAndTheLastEndsTheGame() throws Exception {
		Phone.play();
		int lives = GameScreen.lives;
		loseBall();
		assertEquals("Life Lost", GameScreen.bannerText);
		untilBannerEnds();
		// After the banner, one life is gone and the hands are back to ball 1 and ball 2.
		assertEquals(lives - 1, GameScreen.lives);
		assertArrayEquals(new int[] { 1, 2 }, GameScreen.hands);

		// With no lives left, losing a ball shows "Game Over" and returns to the main menu.
		GameScreen.lives = 0;
		loseBall();
		assertEquals("Game Over", GameScreen.bannerText);
		untilBannerEnds();
		Phone.waitForMenu();
		assertEquals("New game", Phone.menuItems()[0]);
	}

	private void loseBall() {
		// Empties hand 0 and drops ball 0 from Y 5400, below the cart, so one tick ends the round.
		Ball ball = GameScreen.balls[0];
		GameScreen.hands[0] = 0;
		ball.state = 3;
		ball.currentY = 5400;
		ball.speedY = 200;
		game.tick();
	}

	@Test
	public void clearedBoardBringsTheNextLevelAndAfterTheLastRandomBoards() throws Exception {
		Phone.play();
		// Clearing level 4 loads board 5 and unlocks a second start level.
		assertEquals("Next Level", clearLevel(4));
		assertEquals(5, GameScreen.level);
		assertArrayEquals(new byte[] { 0, 0, 4, 0, 4, 4, 0, 4, 0, 0 }, Board.grid[2]);
		assertEquals(2, midlet.unlockedLevels);

		// Clearing level 50 shows the end message and leaves level at 51. The right soft key plays
		// on, on a board that must equal one of boards 1 to 49.
		assertEquals("The End", clearLevel(50));
		Phone.waitFor(() -> JuggleNoidMIDlet.display.getCurrent() instanceof MessageCanvas);
		MessageCanvas message = (MessageCanvas) JuggleNoidMIDlet.display.getCurrent();
		assertTrue(message.text.contains("Congratulations!"));
		assertEquals(51, GameScreen.level);
		message.keyPressed(Phone.RIGHT_SOFT);
		Phone.hold();
		assertEquals(5, GameScreen.state);
		// The board is copied first, because each Board.load below overwrites grid.
		byte[][] board = new byte[7][];
		for (int row = 0; row < 7; row++) {
			board[row] = Board.grid[row].clone();
		}
		boolean found = false;
		for (int number = 1; number < 50; number++) {
			Board.load(number);
			found |= java.util.Arrays.deepEquals(board, Board.grid);
		}
		assertTrue(found);
	}

	@Test
	public void levelsUnlockAtTheirThresholdsAndStayUnlocked() throws Exception {
		// Worked thresholds: a highest level of 4 gives 1, 5 gives 2, 44 gives 10 and 49 gives 14.
		// A lower value afterwards leaves 14 in place.
		midlet.updateUnlockedLevels(4);
		assertEquals(1, midlet.unlockedLevels);
		midlet.updateUnlockedLevels(5);
		assertEquals(2, midlet.unlockedLevels);
		midlet.updateUnlockedLevels(44);
		assertEquals(10, midlet.unlockedLevels);
		midlet.updateUnlockedLevels(49);
		assertEquals(14, midlet.unlockedLevels);
		midlet.updateUnlockedLevels(2);
		assertEquals(14, midlet.unlockedLevels);
	}

	@Test
	public void softKeyPausesAndContinueCountsDown() throws Exception {
		Phone.play();
		Phone.pauseToMenu();
		assertArrayEquals(new String[] { "Continue", "End game", "Settings", "Instructions", "High Scores", "About" },
				Phone.menuItems());
		Phone.choose(0);
		Phone.hold();
		// Continue starts a countdown that drops by one every two ticks, and any key ends it at
		// once.
		int countdown = GameScreen.countdown;
		assertTrue(countdown > 0);
		Phone.ticks(2);
		assertEquals(countdown - 1, GameScreen.countdown);
		press(Canvas.LEFT);
		game.tick();
		assertEquals(0, GameScreen.countdown);
	}

	@Test
	public void resumeJustBeforeTheLoopWaitsStillWakesIt() throws Exception {
		Phone.play();
		// The loop runs first, then it is stopped with the monitor held and resumed just before it
		// waits. It must tick again after that.
		game.resume();
		untilTheLoopTicks();
		Phone.wakeBeforeTheWait(game, game::suspend, game::resume);
		untilTheLoopTicks();
	}

	@Test
	public void endGameAsksForANameOnlyAboveTheTenthScore() throws Exception {
		Phone.play();
		// A score of 10 only ties the tenth place, so ending the game goes straight to the main
		// menu. A score of 11 opens name entry, in state 7.
		GameScreen.score = 10;
		Phone.pauseToMenu();
		Phone.choose(1);
		Phone.waitForMenu();
		assertEquals("New game", Phone.menuItems()[0]);

		Phone.play();
		GameScreen.score = 11;
		Phone.pauseToMenu();
		Phone.choose(1);
		Phone.waitFor(() -> JuggleNoidMIDlet.display.getCurrent() == midlet.highScoreScreen);
		assertEquals(7, GameScreen.state);
	}
}
