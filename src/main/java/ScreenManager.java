/*
 * The main menu, the message box and the shared game flags, with the record store that keeps the
 * story progress, the saved game and the high-score tables across a restart. The menu offers the
 * three minigames; a minigame asks for story or score mode, and City Chase's story mode for a
 * route set, before the canvas plays it. It also offers Continue while a game is saved, the
 * high scores, the sound switch and Exit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScreenManager implements CommandListener {

	/**
	 * Switched on by the MIDlet's attributes Cheats, Infinite-Lives and Level-Skip.
	 */
	public static boolean cheatsEnabled, infiniteLives, levelSkip;
	/**
	 * One bit per minigame whose story has been finished.
	 */
	public static int unlockedScenes;
	/**
	 * The minigame that the Menu command kept in this run of the MIDlet, as it stands in memory.
	 */
	static BaseScreen kept;

	/**
	 * Record ids in the record store; SCORES + sceneIndex holds a minigame's table.
	 */
	public static final int PROGRESS = 1, SAVED_GAME = 2, SCORES = 3;

	/**
	 * Ids of the menu's own texts in StringTable.strings.
	 */
	private static final int TITLE = 1, CONTINUE = 2, HIGH_SCORES = 3, SOUND_ON = 4, SOUND_OFF = 5, EXIT = 6,
			STORY = 7, SCORE = 8, BACK = 10, OK = 11, TABLE_TITLE = 124;
	private static final int[] ROUTE_MODES = {1, 2, 4, 8};

	final Command back = new Command(StringTable.strings[BACK], Command.BACK, 1);
	private final Command ok = new Command(StringTable.strings[OK], Command.OK, 1);
	private List main, modes, routes;
	/**
	 * The text ids of the main menu's entries after the minigames.
	 */
	private final int[] entries = new int[8];
	/**
	 * The minigame chosen in the main menu, and the modes its list offers: true for story.
	 */
	private BaseScreen chosen;
	private boolean[] modeStory;
	private TextBox nameBox;
	private Displayable table;

	/**
	 * Shows the main menu.
	 */
	public void open(int a, int b) {
		main = new List(StringTable.strings[TITLE], List.IMPLICIT);
		for (int i = 0; i < GameUtil.screens.length; i++) {
			main.append(StringTable.strings[GameUtil.screens[i].getTimeLimit(-1)], null);
		}
		if (restore(SAVED_GAME) != null) {
			entries[main.append(StringTable.strings[CONTINUE], null)] = CONTINUE;
		}
		entries[main.append(StringTable.strings[HIGH_SCORES], null)] = HIGH_SCORES;
		int sound = GameUtil.soundEnabled ? SOUND_ON : SOUND_OFF;
		entries[main.append(StringTable.strings[sound], null)] = sound;
		entries[main.append(StringTable.strings[EXIT], null)] = EXIT;
		show(main);
	}

	private void show(Displayable d) {
		d.setCommandListener(this);
		Display.getDisplay(GameUtil.midlet).setCurrent(d);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == back || d == table) {
			open(-1, -1);
		} else if (d == nameBox) {
			enterScore(GameUtil.screen, nameBox.getString());
		} else if (d == main && main.getSelectedIndex() >= GameUtil.screens.length) {
			switch (entries[main.getSelectedIndex()]) {
				case CONTINUE:
					continueGame();
					break;
				case HIGH_SCORES:
					StringBuffer text = new StringBuffer();
					for (int i = 0; i < GameUtil.screens.length; i++) {
						text.append(StringTable.strings[GameUtil.screens[i].getTimeLimit(-1)]).append('\n');
						appendTable(text, GameUtil.screens[i]);
					}
					showTable(text);
					break;
				case EXIT:
					((GameMidlet) GameUtil.midlet).exitGame(true);
					break;
				default:
					GameUtil.soundEnabled = !GameUtil.soundEnabled;
					open(-1, -1);
					break;
			}
		} else if (d == main) {
			chosen = GameUtil.screens[main.getSelectedIndex()];
			modes = new List(StringTable.strings[chosen.getRows(false)], List.IMPLICIT);
			modeStory = new boolean[2];
			boolean demo = BaseScreen.demoMode;
			for (int m = 0; m < 2; m++) {
				BaseScreen.demoMode = m == 0;
				if (chosen.isEnabled()) {
					modeStory[modes.append(StringTable.strings[m == 0 ? STORY : SCORE], null)] = m == 0;
				}
			}
			BaseScreen.demoMode = demo;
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
	 * Starts a new game of the minigame on an empty sprite engine.
	 */
	private static void play(BaseScreen s, boolean story, int mode) {
		SpriteEngine.reset();
		s.enter(true, story, mode);
		play(s);
	}

	/**
	 * Plays the minigame as it stands; the canvas switches to it at its next frame.
	 */
	private static void play(BaseScreen s) {
		s.refresh();
		GameUtil.screen = s;
		GameUtil.nextState = 2;
	}

	/**
	 * Keeps the running minigame, by its sceneIndex and its own save, for Continue.
	 */
	public static void saveGame(BaseScreen s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(s.sceneIndex);
			s.save(out);
		} catch (IOException e) {
		}
		store(SAVED_GAME, bytes.toByteArray());
		kept = s;
	}

	/**
	 * Plays on with the saved game: as it stands when it is the one kept in memory, else loaded
	 * from the record store into an empty sprite engine.
	 */
	private static void continueGame() {
		DataInputStream in = restore(SAVED_GAME);
		try {
			BaseScreen s = GameUtil.screens[in.readInt()];
			if (s != kept) {
				SpriteEngine.reset();
				s.load(in);
			}
			s.forceRedraw = true;
			play(s);
		} catch (IOException e) {
			store(SAVED_GAME, new byte[0]);
		}
	}

	/**
	 * Closes a score-mode game: a score that beats the lowest entry of the minigame's table asks
	 * for a name with the prompt text, then the table is shown, then the menu. The minigames pass
	 * 124, the table's title, and 123.
	 */
	public static void showMessageBox(int title, int text, boolean askName, boolean b) {
		GameUtil.inGame = false;
		BaseScreen s = GameUtil.screen;
		ScreenManager menu = GameUtil.menu;
		if (askName && s.getScore() > Integer.parseInt(s.playerScores[s.playerScores.length - 1])) {
			menu.nameBox = new TextBox(StringTable.strings[text], "", 3, TextField.ANY);
			menu.nameBox.addCommand(menu.ok);
			menu.show(menu.nameBox);
		} else {
			menu.showTable(appendTable(new StringBuffer(), s));
		}
	}

	/**
	 * Inserts the score in order, keeps the table and shows it.
	 */
	private void enterScore(BaseScreen s, String name) {
		int i = s.playerScores.length - 1;
		for (; i > 0 && s.getScore() > Integer.parseInt(s.playerScores[i - 1]); i--) {
			s.playerNames[i] = s.playerNames[i - 1];
			s.playerScores[i] = s.playerScores[i - 1];
		}
		s.playerNames[i] = name;
		s.playerScores[i] = Integer.toString(s.getScore());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int j = 0; j < s.playerNames.length; j++) {
				out.writeUTF(s.playerNames[j]);
				out.writeUTF(s.playerScores[j]);
			}
		} catch (IOException e) {
		}
		store(SCORES + s.sceneIndex, bytes.toByteArray());
		showTable(appendTable(new StringBuffer(), s));
	}

	private static StringBuffer appendTable(StringBuffer text, BaseScreen s) {
		for (int i = 0; i < s.playerNames.length; i++) {
			text.append(i + 1).append(". ").append(s.playerNames[i]).append(' ').append(s.playerScores[i]).append('\n');
		}
		return text;
	}

	private void showTable(StringBuffer text) {
		table = new Alert(StringTable.strings[TABLE_TITLE], text.toString(), null, null);
		((Alert) table).setTimeout(Alert.FOREVER);
		table.addCommand(ok);
		show(table);
	}

	/**
	 * Reads the story progress, the high-score tables and the cheat attributes.
	 */
	public static void load() {
		DataInputStream in = restore(PROGRESS);
		try {
			if (in != null) {
				unlockedScenes = in.readInt();
			}
			for (int s = 0; s < GameUtil.screens.length; s++) {
				in = restore(SCORES + s);
				for (int i = 0; in != null && i < GameUtil.screens[s].playerNames.length; i++) {
					GameUtil.screens[s].playerNames[i] = in.readUTF();
					GameUtil.screens[s].playerScores[i] = in.readUTF();
				}
			}
		} catch (IOException e) {
		}
		cheatsEnabled = "true".equals(GameUtil.midlet.getAppProperty("Cheats"));
		infiniteLives = "true".equals(GameUtil.midlet.getAppProperty("Infinite-Lives"));
		levelSkip = "true".equals(GameUtil.midlet.getAppProperty("Level-Skip"));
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

	/**
	 * Reads one record; null when it is missing or empty.
	 */
	public static DataInputStream restore(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("game", true);
			try {
				byte[] data = rs.getRecord(id);
				return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}
}
