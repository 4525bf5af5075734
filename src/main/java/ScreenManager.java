/*
 * The main menu, the message box and the shared game flags. Declared here with the members the
 * minigames use; what it does comes with the canvas and menu work.
 */
public class ScreenManager {

	public static boolean cheatsEnabled, infiniteLives, levelSkip;
	public static int unlockedScenes;

	public void open(int a, int b) {}

	public static void showMessageBox(int title, int text, boolean askName, boolean b) {}
}
