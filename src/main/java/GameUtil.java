/*
 * The game's full-screen canvas. It holds the screen size, the key bits, the shared text buffers,
 * the fonts and the random source that the minigames and the sprite engine use.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameUtil extends Canvas {

	public static MIDlet midlet;
	public static ScreenManager menu;
	public static SoundPlayer soundPlayer;
	public static int width, height, nextState, tilt;
	/**
	 * Keys held: up 0x400, down 0x800, left 0x1000, right 0x2000, fire 0x4000, key 5 0x20000 and
	 * # 0x40.
	 */
	public static int keysDown;
	public static boolean needsInit, inGame, fullRedraw, soundEnabled = true;
	public static StringBuffer lineBuffer, valueBuffer;
	public static StringBuffer[] textBuilders;

	private static final Font[] fonts = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
	};
	public static final int[] fontHeights = new int[fonts.length];
	private static final Random random = new Random();

	public GameUtil(MIDlet midlet) {
		GameUtil.midlet = midlet;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		for (int i = 0; i < fonts.length; i++) {
			fontHeights[i] = fonts[i].getHeight();
		}
		textBuilders = new StringBuffer[4];
		for (int i = 0; i < textBuilders.length; i++) {
			textBuilders[i] = new StringBuffer();
		}
		lineBuffer = new StringBuffer();
		valueBuffer = new StringBuffer();
		soundPlayer = new SoundPlayer(this);
	}

	public void init() {}
	public void showNotify() {}
	public void hideNotify() {}
	public void release() {}
	protected void paint(Graphics g) {}

	public static void consumeKey(int mask) {
		keysDown &= ~mask;
	}

	/**
	 * Returns 0 to n-1.
	 */
	public static int randomInt(int n) {
		return (random.nextInt() >>> 1) % n;
	}

	/**
	 * Returns a value from the smaller to the larger of a and b, both included.
	 */
	public static int randomBetween(int a, int b) {
		int low = Math.min(a, b);
		return low + randomInt(Math.max(a, b) - low + 1);
	}

	public static int textWidth(String s, int font) {
		return fonts[font].stringWidth(s);
	}

	/**
	 * Draws the buffer's text, or s when the buffer is null, in one of the fonts; an anchor with
	 * VCENTER (2) centres the text on y. The shadow flag and the last two values are not used
	 * here.
	 */
	public static void drawText(Graphics g, StringBuffer buf, String s, int x, int y, int font, int color, int anchor,
			boolean shadow, int w, int h) {
		g.setFont(fonts[font]);
		g.setColor(color);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontHeights[font] >> 1;
			anchor ^= Graphics.VCENTER | Graphics.TOP;
		}
		g.drawString(buf != null ? buf.toString() : s, x, y, anchor);
	}
}
