import org.microemu.app.Headless;

/**
 * Starts GameMidlet once, headless, the way MicroEmulator starts a MIDlet, for all tests.
 */
public class Emulator {

	static void start() {
		if (GameMidlet.canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
		}
	}

	/**
	 * Runs up to n frames of a minigame the way the canvas does, holding the keys, until it is
	 * left; returns the frames run.
	 */
	static int play(BaseScreen screen, int n, int keys) {
		int i = 0;
		for (; i < n && GameUtil.inGame; i++) {
			GameUtil.keysDown |= keys;
			screen.update();
			SpriteEngine.update();
		}
		return i;
	}
}
