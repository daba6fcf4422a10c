import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game in MicroEmulator's headless host, inside the test JVM, and drives it with the
 * player's keys. Waits are bounded, so a slow machine fails a test instead of hanging it.
 */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static JuggleNoidMIDlet midlet;
	static GameScreen game;

	/** The phone: MicroEmulator's headless host, with its record store in memory. */
	private static Common emulator;

	/**
	 * A fresh start on a new phone, as a new process would begin it: the MIDlet before is let go
	 * without saving, and no handle to its record store is kept.
	 */
	static JuggleNoidMIDlet start() throws Exception {
		if (midlet != null) {
			midlet.notifyDestroyed();
		}
		Field store = SaveStore.class.getDeclaredField("store");
		store.setAccessible(true);
		store.set(null, null);
		emulator = (Common) read(new Headless(), "emulator");
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"JuggleNoidMIDlet")), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		return restart();
	}

	/** Starts the MIDlet again on the same phone, which keeps its record store. */
	static JuggleNoidMIDlet restart() throws Exception {
		JuggleNoidMIDlet.levelStarted = false;
		emulator.initMIDlet(true);
		midlet = (JuggleNoidMIDlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameView;
		return midlet;
	}

	/** Starts the game and passes both splash screens with sound on, up to the main menu. */
	static JuggleNoidMIDlet startToMenu() throws Exception {
		start();
		return passSplash(LEFT_SOFT);
	}

	/** The first splash takes a soft key, left for sound on, right for off; the logo any key. */
	static JuggleNoidMIDlet passSplash(int softKey) throws Exception {
		game.keyPressed(softKey);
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
		play(0);
	}

	/** Chooses the menu item that starts play, and holds the game loop once the board is in. */
	static void play(int item) throws Exception {
		choose(item);
		waitFor(() -> GameScreen.state == 5);
		hold();
	}

	/** Suspends the game loop and waits until its thread waits in run for resume. */
	static void hold() throws Exception {
		game.suspend();
		Thread loop = (Thread) read(GameScreen.class, "thread");
		waitFor(() -> {
			StackTraceElement[] stack = loop.getStackTrace();
			int top = 0;
			while (top < stack.length && stack[top].getClassName().equals("java.lang.Object")) {
				top++;
			}
			return loop.getState() == Thread.State.WAITING && top < stack.length
					&& stack[top].getMethodName().equals("run");
		});
	}

	/**
	 * Stops a screen's loop while the test holds the screen's monitor, so that the loop has seen
	 * its flag and blocks before its wait, and wakes the screen right there.
	 */
	static void wakeBeforeTheWait(Object screen, Runnable stop, Runnable wake) throws Exception {
		Thread loop = (Thread) read(screen.getClass(), "thread");
		synchronized (screen) {
			stop.run();
			waitFor(() -> loop.getState() == Thread.State.BLOCKED
					&& loop.getStackTrace()[0].getMethodName().equals("run"));
			wake.run();
		}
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

	/** Reads a field the code keeps private: a static one when owner is a class. */
	static Object read(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
