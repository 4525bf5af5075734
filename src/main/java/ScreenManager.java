/*
 * The main menu, the message box and the shared game flags, with the record store that keeps the
 * game's progress. The menu offers the three minigames; a minigame asks for story or score mode,
 * and City Chase's story mode for a route set, before the canvas plays it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScreenManager implements CommandListener {

	public static boolean cheatsEnabled, infiniteLives, levelSkip;
	/**
	 * One bit per minigame whose story has been finished.
	 */
	public static int unlockedScenes;

	/**
	 * Record ids in the record store.
	 */
	public static final int PROGRESS = 1;

	/**
	 * Ids of the menu's own texts in StringTable.strings.
	 */
	private static final int TITLE = 1, STORY = 7, SCORE = 8, BACK = 10;
	private static final int[] ROUTE_MODES = {1, 2, 4, 8};

	private final Command back = new Command(StringTable.strings[BACK], Command.BACK, 1);
	private List main, modes, routes;
	/**
	 * The minigame chosen in the main menu, and the modes its list offers: true for story.
	 */
	private BaseScreen chosen;
	private boolean[] modeStory;

	/**
	 * Shows the main menu.
	 */
	public void open(int a, int b) {
		main = new List(StringTable.strings[TITLE], List.IMPLICIT);
		for (int i = 0; i < GameUtil.screens.length; i++) {
			main.append(StringTable.strings[GameUtil.screens[i].getTimeLimit(-1)], null);
		}
		show(main);
	}

	private void show(Displayable d) {
		d.setCommandListener(this);
		Display.getDisplay(GameUtil.midlet).setCurrent(d);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == back) {
			open(-1, -1);
		} else if (d == main) {
			chosen = GameUtil.screens[main.getSelectedIndex()];
			modes = new List(StringTable.strings[chosen.getRows(false)], List.IMPLICIT);
			modeStory = new boolean[2];
			for (int m = 0; m < 2; m++) {
				BaseScreen.demoMode = m == 0;
				if (chosen.isEnabled()) {
					modeStory[modes.append(StringTable.strings[m == 0 ? STORY : SCORE], null)] = m == 0;
				}
			}
			modes.addCommand(back);
			show(modes);
		} else if (d == modes) {
			boolean story = modeStory[modes.getSelectedIndex()];
			if (story && chosen instanceof CityChase) {
				routes = new List(StringTable.strings[chosen.getRows(true)], List.IMPLICIT);
				for (int i = 0; i < ROUTE_MODES.length; i++) {
					routes.append(StringTable.strings[chosen.getTimeLimit(ROUTE_MODES[i])], null);
				}
				routes.addCommand(back);
				show(routes);
			} else {
				play(chosen, story, 0);
			}
		} else if (d == routes) {
			play(chosen, true, ROUTE_MODES[routes.getSelectedIndex()]);
		}
	}

	/**
	 * Starts a new game of the minigame; the canvas switches to it at its next frame.
	 */
	private static void play(BaseScreen s, boolean story, int mode) {
		s.enter(true, story, mode);
		s.refresh();
		GameUtil.screen = s;
		GameUtil.nextState = 2;
	}

	/**
	 * Closes a score-mode game and goes back to the menu.
	 */
	public static void showMessageBox(int title, int text, boolean askName, boolean b) {
		GameUtil.inGame = false;
		GameUtil.menu.open(-1, -1);
	}

	/**
	 * Writes one record, adding empty records before it as needed. A store that cannot be written
	 * leaves the game as it is.
	 */
	public static void store(int id, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("game", true);
			try {
				while (rs.getNextRecordID() <= id) {
					rs.addRecord(null, 0, 0);
				}
				rs.setRecord(id, data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}
}
