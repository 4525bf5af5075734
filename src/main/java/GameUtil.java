/*
 * The game's full-screen canvas. Declared here with the members the MIDlet and the minigames use;
 * what it does comes with the canvas and menu work.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameUtil extends Canvas {

	public static MIDlet midlet;
	public static ScreenManager menu;
	public static SoundPlayer soundPlayer;
	public static int width, height, keysDown, nextState, tilt;
	public static int[] fontHeights;
	public static boolean needsInit, inGame, fullRedraw, soundEnabled = true;
	public static StringBuffer lineBuffer, valueBuffer;
	public static StringBuffer[] textBuilders;

	public GameUtil(MIDlet midlet) {
		GameUtil.midlet = midlet;
	}

	public void init() {}
	public void showNotify() {}
	public void hideNotify() {}
	public void release() {}
	protected void paint(Graphics g) {}

	public static void consumeKey(int mask) {}
	public static int randomInt(int n) { return 0; }
	public static int randomBetween(int a, int b) { return a; }
	public static int textWidth(String s, int font) { return 0; }
	public static void drawText(Graphics g, StringBuffer buf, String s, int x, int y, int font, int color, int anchor, boolean shadow, int w, int h) {}
}
