import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once, headless, the way MicroEmulator starts a MIDlet, with the attributes of
 * cheats.jad (Cheats and Level-Skip on), and plays it for the tests: menu choices, frames and
 * keys.
 */
public class Emulator {

	static void start() {
		if (GameMidlet.canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclassloader", "system", "GameMidlet",
					"--propertiesjad", Emulator.class.getResource("/cheats.jad").getPath()});
		}
		waitFor(List.class);
	}

	static Displayable current() {
		return Display.getDisplay(GameUtil.midlet).getCurrent();
	}

	/**
	 * Waits for the display to show a screen of the given kind, and returns it.
	 */
	static Displayable waitFor(Class kind) {
		for (int i = 0; i < 300 && !kind.isInstance(current()); i++) {
			sleep(10);
		}
		return current();
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits for the main menu after a minigame has ended, answering the name entry and the
	 * high-score table on the way.
	 */
	static List backToMenu() {
		for (int i = 0; i < 300 && !(current() instanceof List); i++) {
			if (current() != GameMidlet.canvas) {
				confirm();
			}
			sleep(10);
		}
		return (List) current();
	}

	/**
	 * Whether the main menu on show has an entry that reads label.
	 */
	static boolean offers(String label) {
		List list = (List) waitFor(List.class);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the entry of the list on show that reads label, as the select key does.
	 */
	static void choose(String label) {
		List list = (List) waitFor(List.class);
		select(list, label);
		for (int j = 0; j < 300 && GameMidlet.canvas != null && current() == list; j++) {
			sleep(10);
		}
	}

	/**
	 * Picks the entry of the list that reads label, and does not wait for what it shows.
	 */
	static void select(List list, String label) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				GameUtil.menu.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(label + " is not in " + list.getTitle());
	}

	/**
	 * Answers the screen on show (a name entry or a table) with its command.
	 */
	static void confirm() {
		GameUtil.menu.commandAction(List.SELECT_COMMAND, current());
	}

	/**
	 * Runs up to n frames of the minigame on show, holding the keys, until it is left; returns
	 * the frames run.
	 */
	static int play(int n, int keys) {
		if (current() != GameMidlet.canvas) {
			for (int i = 0; i < 100 && current() != GameMidlet.canvas; i++) {
				GameMidlet.canvas.step();
				sleep(10);
			}
			sleep(50);
		}
		int i = 0;
		for (; i < n && GameUtil.inGame; i++) {
			GameUtil.keysDown |= keys;
			GameMidlet.canvas.step();
		}
		return i;
	}
}
