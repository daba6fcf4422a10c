package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's tone player: the tone generator is a device, so a tone is
 * accepted and plays nothing, and the player is never left playing.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}

	/** Never SOUND_PLAYING, since nothing plays. */
	public int getState() {
		return SOUND_PLAYING + 1;
	}
}
