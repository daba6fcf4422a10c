import com.nokia.mid.ui.DeviceControl;

final class Feedback {
	public static boolean vibraEnabled = false;
	public static int soundOn = 1, vibraOn = 1;

	/**
	 * Both tables are indexed by sound number minus 1, for sounds 1 to 11.
	 */
	public static int[] scoreTiers = new int[] { 0, 0, 1, 2, 2, 2, 2, 0, 0, 0,
			2 };
	public static int[] achievementFlags = new int[] { 1, 1, 1, 0, 0, 0, 0, 1,
			1, 1, 0 };
	public static int currentAchievement = 1;
	public static SoundPlayer[] achievements;

	public static final void initAchievements() {
		achievements = new SoundPlayer[11];
		for (int i = 1; i <= 11; i++) {
			String file = "" + i + "";
			achievements[i - 1] = new SoundPlayer(file,
					achievementFlags[i - 1]);
		}

		// probe whether the device supports vibration
		vibraEnabled = false;
		try {
			// A zero-length call only tests vibration; any exception leaves it off.
			DeviceControl.startVibra(0, 0);
			vibraEnabled = true;
		} catch (Exception e) {
		}
	}

	public static final void vibrate() {
		int duration = 0;
		if (vibraEnabled && vibraOn == 1) {
			try {
				DeviceControl.startVibra(60, 80);
			} catch (Exception e) {
			}
		}
	}

	// stops every player
	public static final void saveAchievements() {
		for (int i = 1; i <= 11; i++) {
			achievements[i - 1].stop();
		}
	}

	/**
	 * i is 1-based. A sound that is still playing keeps playing only against a lower tier; an
	 * equal or higher tier cuts it off. If sound 3 (tier 1) is playing, a request for 1 (tier 0)
	 * is ignored and one for 4 (tier 2) replaces it.
	 */
	public static final void unlockAchievement(int i) {
		if (soundOn == 1) {
			if (!((scoreTiers[currentAchievement - 1] > scoreTiers[i - 1]) && achievements[currentAchievement - 1]
					.isPlaying())) {
				currentAchievement = i;
				saveAchievements();
				achievements[i - 1].play();
			}
		}
	}
}
