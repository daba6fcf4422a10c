import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, inside the test JVM, and drives it with the
 * player's keys. Waits are bounded, so a slow machine fails a test instead of hanging it.
 */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static JuggleNoidMIDlet midlet;
	static GameScreen game;

	/**
	 * A fresh start, as a new process would begin it: the MIDlet before is let go without saving,
	 * and the host's record store starts empty.
	 */
	static JuggleNoidMIDlet start() throws Exception {
		if (midlet != null) {
			midlet.notifyDestroyed();
		}
		JuggleNoidMIDlet.levelStarted = false;
		Headless.main(new String[] { "--appclassloader", "system", "JuggleNoidMIDlet" });
		midlet = (JuggleNoidMIDlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameView;
		return midlet;
	}

	/** Starts the game and passes both splash screens with sound on, up to the main menu. */
	static JuggleNoidMIDlet startToMenu() throws Exception {
		start();
		game.keyPressed(LEFT_SOFT);
		waitFor(() -> ((Integer) read(GameScreen.class, "splashStep")) == 1);
		game.keyPressed(key(Canvas.FIRE));
		waitForMenu();
		return midlet;
	}

	static int key(int gameAction) {
		return game.getKeyCode(gameAction);
	}

	/** Waits until the menu is shown and idle, so that its keys take effect. */
	static void waitForMenu() throws Exception {
		waitFor(() -> JuggleNoidMIDlet.display.getCurrent() == midlet.menuScreen && MenuCanvas.screenMode == 2
				&& (Integer) read(MenuCanvas.class, "scrollTimer") == -1);
	}

	/** Moves the menu cursor with an arrow and waits until the scroll has ended. */
	static void menuKey(int gameAction) throws Exception {
		midlet.menuScreen.keyPressed(key(gameAction));
		midlet.menuScreen.keyReleased(key(gameAction));
		waitFor(() -> (Integer) read(MenuCanvas.class, "pendingAction") == 0);
		waitForMenu();
	}

	/** Selects the menu item at the index with the left soft key. */
	static void choose(int index) throws Exception {
		waitForMenu();
		MenuCanvas.setSelectedIndex(index);
		midlet.menuScreen.keyPressed(LEFT_SOFT);
	}

	/** Starts level play from the main menu and holds the game loop, so that tests call tick. */
	static void play() throws Exception {
		choose(0);
		waitFor(() -> GameScreen.state == 5);
		hold();
	}

	/** Suspends the game loop and waits until its thread waits in run for resume. */
	static void hold() throws Exception {
		game.suspend();
		waitFor(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = e.getValue();
				int top = 0;
				while (top < stack.length && stack[top].getClassName().equals("java.lang.Object")) {
					top++;
				}
				boolean inRun = false;
				for (StackTraceElement s : stack) {
					inRun |= s.getClassName().equals("GameScreen") && s.getMethodName().equals("run");
				}
				if (inRun && (top == 0 || !stack[top].getMethodName().equals("run")
						|| e.getKey().getState() != Thread.State.WAITING)) {
					return false;
				}
			}
			return true;
		});
	}

	/** A soft key in play: the game loop hands it to the menu and stops. */
	static void pauseToMenu() throws Exception {
		game.keyPressed(RIGHT_SOFT);
		game.resume();
		waitFor(() -> GameScreen.state == 6);
		hold();
		waitForMenu();
	}

	/** Empties the board but for one brick in a corner, so the level goes on. */
	static void clearBoard() {
		for (int row = 0; row < 7; row++) {
			for (int column = 0; column < 10; column++) {
				Board.grid[row][column] = 0;
			}
		}
		Board.grid[0][9] = 1;
	}

	static String[] menuItems() throws Exception {
		return (String[]) read(MenuCanvas.class, "items");
	}

	static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			game.tick();
		}
	}

	static Object read(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
