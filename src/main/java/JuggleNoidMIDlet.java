/*
 * Runs the game's screens and menus as one MIDlet that owns every canvas. The constructor loads
 * saved settings, sounds and fonts, then starts the splash. After that, menu picks go through
 * onMenuSelect and arrive at showMenu, startLevel, showScreen or the exit path. The static flag
 * levelStarted decides which main-menu entries exist, and hapticsEnabled decides whether a
 * settings submenu is offered. Message screens come back through continueGame, and screenKind
 * chooses whether that goes to play or to the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JuggleNoidMIDlet extends MIDlet {
	// game states
	static final int STATE_NONE = 0;
	static final int STATE_LEVEL_STARTED = 1;
	static final int STATE_PLAY = 5;
	static final int STATE_SHOW_INTERFACE = 6;
	static final int STATE_ENTER_NAME = 7;

	static final int MENU_GAME = 0;
	static final int MENU_SELECT_LEVEL = 1;
	static final int MENU_SETTINGS = 2;

	// levels that can be chosen once unlocked
	static private final int levels[] = { 1, 5, 10, 15, 20, 25, 30, 35, 40, 43,
			45, 47, 48, 49 };

	// global variabled
	public int screenWidth = 128, screenHeight = 160;
	public int saveVersion = 9;

	public static Display display;

	public MenuCanvas menuScreen;
	public TextEntryCanvas highScoreScreen;
	private MessageCanvas messageScreen;
	public GameScreen gameView = null;
	public String playerName = "";

	private static int menuId, screenKind, selectedItem = 0;

	public static boolean levelStarted;
	public static boolean hapticsEnabled = true;
	public int levelState = STATE_NONE;
	public int unlockedLevels = 0;

	public JuggleNoidMIDlet() throws Exception {
		display = Display.getDisplay(this);
		highScoreScreen = new TextEntryCanvas(this);
		gameView = new GameScreen(this);

		// A size of -1 means the size is taken from the game canvas. With the preset 128x160 these
		// branches do nothing.
		if (screenWidth == -1) {
			screenWidth = gameView.getWidth();
		}

		if (screenHeight == -1) {
			screenHeight = gameView.getHeight();
		}

		// Defaults are set first, so that settings loaded afterwards can replace them. A failed
		// load keeps the defaults.
		GameScreen.init();
		HighScores.reset();
		try {
			SaveStore.setup(this, "IzvraVariables");
			SaveStore.loadSettings();
		} catch (Exception e) {
		}

		Feedback.loadSounds();
		DigitFont.loadFont();
		BitmapFont.loadFont();

		// Must run after loadSounds, which is what sets vibraEnabled.
		hapticsEnabled = Feedback.vibraEnabled;
		messageScreen = new MessageCanvas(this);

		menuScreen = new MenuCanvas(this);
		MenuCanvas.title = Strings.getText(Strings.SELECT);

		gameView.startSplash();
		gameView.showScreen();
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		if (gameView != null) {
			gameView.pause();
		}
		// Pausing the application also drops the player back to the main menu.
		pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		Feedback.stopSounds();
		try {
			SaveStore.saveSettings();
		} catch (Exception e) {
		}
	}

	final void showMenu(int id, boolean animate) {
		String[] items = null;
		int itemCount = 0;
		int[] indices = null;
		String menuFooter = Strings.getText(Strings.BACK);
		String menuHeader = null;
		int selectIndex = 0;

		menuId = id;

		switch (menuId) {
		case MENU_GAME: {
			// There are five fixed entries, plus one more when a level is running, because
			// Continue and End game together replace New game.
			int itemCnt = 5 + (levelStarted ? 1 : 0);

			indices = new int[itemCnt];
			items = new String[itemCnt];

			if (levelStarted) {
				indices[itemCount] = 1;
				items[itemCount++] = Strings.getText(Strings.CONTINUE);
				indices[itemCount] = 2;
				items[itemCount++] = Strings.getText(Strings.END_GAME);
			} else {
				indices[itemCount] = 0;
				items[itemCount++] = Strings.getText(Strings.NEW_GAME);
			}

			if (hapticsEnabled) {
				indices[itemCount] = 4;
				items[itemCount++] = Strings.getText(Strings.SETTINGS);
			} else {
				indices[itemCount] = 7;
				// Adding soundOn (0 or 1) to OFF picks the OFF text or the string id after it.
				items[itemCount++] = Strings.getText(Strings.SOUND) + ": "
						+ Strings.getText(Strings.OFF + Feedback.soundOn);
			}

			indices[itemCount] = 5;
			items[itemCount++] = Strings.getText(Strings.INSTRUCTIONS);

			indices[itemCount] = 3;
			items[itemCount++] = Strings.getText(Strings.HIGH_SCORES);

			indices[itemCount] = 6;
			// This is the last slot, so the counter is not advanced.
			items[itemCount] = Strings.getText(Strings.ABOUT);

			menuFooter = Strings.getText(Strings.EXIT);
			break;
		}

		case MENU_SELECT_LEVEL: {
			menuHeader = Strings.getText(Strings.SELECT_LEVEL);

			// There is one row per unlocked level threshold, plus a final Reset row.
			items = new String[unlockedLevels + 1];
			indices = new int[items.length];

			int i = 0;
			for (i = 0; i < unlockedLevels; i++) {
				items[i] = Strings.getText(Strings.LEVEL) + " "
						+ levels[i];
				indices[i] = 9;
			}
			// The highest unlocked level is selected first. This menu is only reached when
			// unlockedLevels > 1.
			selectIndex = unlockedLevels - 1;

			items[i] = Strings.getText(Strings.RESET);
			indices[i] = 2;
			break;
		}

		case MENU_SETTINGS: {
			int numItems = 1 + (Feedback.vibraEnabled ? 1 : 0);

			items = new String[numItems];
			indices = new int[numItems];

			items[0] = Strings.getText(Strings.SOUND) + ": "
					+ Strings.getText(Strings.OFF + Feedback.soundOn);
			indices[0] = 7;
			if (Feedback.vibraEnabled) {
				items[1] = Strings.getText(Strings.VIBRATION) + ": "
						+ Strings.getText(Strings.OFF + Feedback.vibraOn);
				indices[1] = 8;
			}
			menuHeader = Strings.getText(Strings.SETTINGS);
			break;
		}
		}

		MenuCanvas.footer = menuFooter;
		MenuCanvas.subtitle = menuHeader;
		MenuCanvas.setItems(animate, items, indices);
		MenuCanvas.setSelectedIndex(selectIndex);
	}

	final void onMenuSelect(int index) {
		switch (menuId) {
		case MENU_GAME: {
			// index of the first item after the game entries
			int selIndex = 1;
			selectedItem = index;
			// With a level running, rows 0 and 1 are Continue and End game, so Settings moves to
			// row 2. Instructions, high scores and About then follow at 3, 4 and 5. Without a
			// level they sit at 1, 2, 3 and 4.
			if (levelStarted) {
				selIndex++;
				if (index == 0) {
					restartLevel();
				} else if (index == 1) {
					// After End game the main menu's cursor returns to the top.
					selectedItem = 0;
					startNewGame();
				}
			} else {
				if (index == 0) {
					showLevelSelect();
				}
			}

			if (index == selIndex) {
				if (hapticsEnabled) {
					showMenu(MENU_SETTINGS, true);
				} else {
					toggleSound();
					showMenu(MENU_GAME, false);
					// Rebuilding the menu resets the cursor, so it is put back on the sound row.
					MenuCanvas.setSelectedIndex(index);
				}
				return;
			}

			if (index == (selIndex += 1)) {
				showScreen(1);
				return;
			}

			if (index == (selIndex += 1)) {
				showScreen(0);
				return;
			}

			if (index == (selIndex += 1)) {
				showScreen(2);
				return;
			}

			break;
		}

		case MENU_SELECT_LEVEL: {
			if (index < unlockedLevels) {
				startLevel(levels[index]);
			} else {
				// Reset clears every unlocked level and returns to the main menu.
				unlockedLevels = 0;
				showMenu(MENU_GAME, false);
			}
			break;
		}

		case MENU_SETTINGS: {
			switch (index) {
			case 0:
				toggleSound();
				break;
			case 1:
				// Flips the flag between 0 and 1.
				Feedback.vibraOn = 1 - Feedback.vibraOn;
				break;
			}

			showMenu(MENU_SETTINGS, false);
			MenuCanvas.setSelectedIndex(index);
			return;
		}
		}
	}

	final void toggleSound() {
		Feedback.soundOn = 1 - Feedback.soundOn;
		if (Feedback.soundOn == 0) {
			Feedback.stopSounds();
		}
	}

	final void onBack() {
		// Back from the main menu exits the application. From a submenu it returns to the main
		// menu at the last chosen row.
		if (menuId == MENU_GAME) {
			quitGame();
			return;
		}
		showMenu(MENU_GAME, true);
		MenuCanvas.setSelectedIndex(selectedItem);
	}

	final void startLevel(int level) {
		Feedback.stopSounds();

		levelStarted = true;
		GameScreen.startGame(level);

		resumeLevel();

		levelState = STATE_LEVEL_STARTED;
		// Clears any held direction keys so input does not carry over into the new level.
		GameScreen.leftPressed = false;
		GameScreen.rightPressed = false;
	}

	final void showLevelSelect() {
		// When at most one level is unlocked, the chooser is skipped and level 1 starts.
		if (unlockedLevels > 1) {
			showMenu(MENU_SELECT_LEVEL, true);
		} else {
			startLevel(1);
		}
	}

	final void startNewGame() {
		// Ends the run. checkHighScore then either opens name entry or returns to the menu.
		GameScreen.state = STATE_SHOW_INTERFACE;

		levelState = STATE_NONE;
		levelStarted = false;
		checkHighScore();
	}

	final void restartLevel() {
		Feedback.stopSounds();
		GameScreen.state = STATE_PLAY;
		GameScreen.countdown = 9;
		GameScreen.leftPressed = false;
		GameScreen.rightPressed = false;
		resumeLevel();
	}

	final void showScreen(int kind) {
		String txt = null;
		String hdr = null;
		int lineSpacing = 5;
		screenKind = kind;
		switch (kind) {
		case 0: {
			hdr = Strings.getText(Strings.HIGH_SCORES);

			StringBuffer sb = new StringBuffer();
			// characters per high score line, dots fill the gap
			int charsPerLine = (screenWidth * 75 / 100) / BitmapFont.CHAR_WIDTH;

			for (int i = 0; i < 10; i++) {
				String name = HighScores.names[i];
				String score = Integer.toString(HighScores.scores[i]);
				sb.append(name);
				for (int q = 0; q < charsPerLine - name.length() - score.length(); q++) {
					sb.append('.');
				}
				sb.append(score);
				if (i != 9) {
					sb.append('\n');
				}
			}
			txt = sb.toString();
			lineSpacing = 2;

			// The spacing is 2 up to a height of 130 and 4 above it. Above 160 it is 5, with two
			// blank lines on top. The default 160 height gets 4.
			if (screenHeight > 130) {
				lineSpacing += 2;
				if (screenHeight > 160) {
					txt = "\n\n" + txt;
					lineSpacing++;
				}
			}

			break;
		}

		case 1: {
			hdr = Strings.getText(Strings.INSTRUCTIONS);
			txt = Strings.getText(Strings.INSTRUCTIONS_TEXT);
			break;
		}

		case 2: {
			hdr = Strings.getText(Strings.ABOUT);
			txt = Strings.getText(Strings.CREDITS_TEXT);
			break;
		}

		// screenKind 3 makes continueGame go back into play instead of to the menu.
		case 3: {
			hdr = Strings.getText(Strings.CONGRATULATIONS);
			txt = Strings.getText(Strings.FINISHED_TEXT);
		}
		}

		messageScreen.setLineSpacing(lineSpacing);
		messageScreen.setMessage(hdr, txt);
		messageScreen.show();
		messageScreen.repaint();
		messageScreen.serviceRepaints();
		// Pauses the menu canvas while the message is shown.
		menuScreen.pause();
	}

	public final void checkHighScore() {
		// Only a score that beats the tenth and lowest table entry gets a name entry.
		if (GameScreen.score > HighScores.scores[9]) {
			GameScreen.state = STATE_ENTER_NAME;
			highScoreScreen.begin("", GameScreen.score);
			highScoreScreen.show();
			highScoreScreen.repaint();
			highScoreScreen.serviceRepaints();
			if (GameScreen.suspended) {
				gameView.resume();
			}
		} else {
			pauseGame();
		}
	}

	public final void submitScore(String name, int score) {
		GameScreen.state = STATE_SHOW_INTERFACE;
		// The game view is suspended while the high score table is shown.
		if (!GameScreen.suspended) {
			gameView.suspend();
		}
		this.playerName = name;
		HighScores.addScore(name, score);
		showScreen(0);
	}

	public final void resetProgress() {
		GameScreen.resetRound();
		GameScreen.leftPressed = false;
		GameScreen.rightPressed = false;
		GameScreen.loadRandomBackground();
		showScreen(3);
	}

	private void returnToMenu(boolean animate) {
		showMenu(MENU_GAME, animate);
		MenuCanvas.setSelectedIndex(selectedItem);
		menuScreen.show();
	}

	public final void pauseGame() {
		gameView.hideScreen();
		GameScreen.state = STATE_SHOW_INTERFACE;
		GameScreen.loadRandomBackground();
		returnToMenu(true);
	}

	final void quitGame() {
		// The menu is repainted in mode 3 before settings are saved and the MIDlet ends.
		MenuCanvas.screenMode = 3;
		menuScreen.repaint();
		menuScreen.serviceRepaints();
		destroyApp(false);
		notifyDestroyed();
	}

	final void continueGame() {
		// Only the message from resetProgress, kind 3, goes straight back into play. Every other
		// message returns to the main menu.
		if (screenKind == 3) {
			GameScreen.state = STATE_PLAY;
			GameScreen.buildLevelBackground();
			gameView.showScreen();
		} else {
			returnToMenu(true);
		}
	}

	private void resumeLevel() {
		GameScreen.buildLevelBackground();
		gameView.showScreen();
		menuScreen.pause();
	}

	/**
	 * Counts how many level thresholds in order are at or below score. A score of 12 passes 1, 5
	 * and 10 and stops at 15, giving 3. The stored count only ever rises.
	 */
	public final void updateUnlockedLevels(int score) {
		int i;
		int highestReachedLevel = 0;
		for (i = 0; i < levels.length; i++) {
			if (score >= levels[i]) {
				highestReachedLevel++;
			} else {
				break;
			}
		}

		if (highestReachedLevel > unlockedLevels) {
			unlockedLevels = highestReachedLevel;
		}
	}
}
