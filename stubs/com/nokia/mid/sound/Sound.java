/*
 * Stand-in for the phone's Nokia tone player, compiled only to run the game on a desktop
 * emulator; a phone brings its own. It checks the tune it is given, keeps whether it is
 * playing and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		if (data == null || type != FORMAT_TONE)
			throw new IllegalArgumentException();
	}

	public int getState() {
		return state;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}
}
