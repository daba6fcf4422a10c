/*
 * Keeps the sound and vibration on/off flags, which are 0 or 1, and plays one of eleven sound
 * players at a time. loadSounds must run before play or stop, because it builds the players and
 * tests whether vibration works.
 */
import com.nokia.mid.ui.DeviceControl;

final class Feedback {
	public static boolean vibraEnabled = false;
	public static int soundOn = 1, vibraOn = 1;

	public static int[] soundTiers = new int[] { 0, 0, 1, 2, 2, 2, 2, 0, 0, 0,
			2 };
	public static int[] soundKinds = new int[] { 1, 1, 1, 0, 0, 0, 0, 1,
			1, 1, 0 };
	public static int currentSound = 1;
	public static SoundPlayer[] sounds;

	public static final void loadSounds() {
		sounds = new SoundPlayer[11];
		for (int i = 1; i <= 11; i++) {
			sounds[i - 1] = new SoundPlayer("" + i,
					soundKinds[i - 1]);
		}

		// probe whether the device supports vibration
		vibraEnabled = false;
		try {
			// A zero-length vibration is used as a test; any exception leaves vibration marked
			// unsupported.
			DeviceControl.startVibra(0, 0);
			vibraEnabled = true;
		} catch (Exception e) {
		}
	}

	public static final void vibrate() {
		if (vibraEnabled && vibraOn == 1) {
			try {
				DeviceControl.startVibra(60, 80);
			} catch (Exception e) {
			}
		}
	}

	// stops every player
	public static final void stopSounds() {
		for (int i = 1; i <= 11; i++) {
			sounds[i - 1].stop();
		}
	}

	public static final void playSound(int i) {
		if (soundOn == 1) {
			// A request is dropped only while the current sound has a higher tier and is still
			// playing. With sound 4 (tier 2) playing, sound 1 (tier 0) is skipped, but sound 11
			// (tier 2) stops it and takes over.
			if (!((soundTiers[currentSound - 1] > soundTiers[i - 1]) && sounds[currentSound - 1]
					.isPlaying())) {
				currentSound = i;
				stopSounds();
				sounds[i - 1].play();
			}
		}
	}
}
