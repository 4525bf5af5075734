/*
 * The main menu, the message box and the shared game flags, with the record store that keeps the
 * game's progress.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScreenManager {

	public static boolean cheatsEnabled, infiniteLives, levelSkip;
	/**
	 * One bit per minigame whose story has been finished.
	 */
	public static int unlockedScenes;

	/**
	 * Record ids in the record store.
	 */
	public static final int PROGRESS = 1;

	public void open(int a, int b) {}

	public static void showMessageBox(int title, int text, boolean askName, boolean b) {}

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
