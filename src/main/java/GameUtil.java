/*
 * The game's full-screen canvas. init() loads the texts and tunes, creates the three minigames,
 * reads what the record store keeps and opens the menu; a frame thread then runs the chosen
 * minigame every 67 ms and paints it with the HUD above it. Its Menu command keeps the running
 * game for Continue and goes back to the menu. It also holds the screen size, the key bits, the
 * shared text buffers, the fonts and the random source that the minigames and the sprite engine
 * use.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameUtil extends Canvas implements Runnable, CommandListener {

	public static MIDlet midlet;
	public static ScreenManager menu;
	public static SoundPlayer soundPlayer;
	/**
	 * The three minigames, by sceneIndex, and the one that runs.
	 */
	public static BaseScreen[] screens;
	public static BaseScreen screen;
	/**
	 * 2 (set by BaseScreen.refresh() or the menu) makes the next frame switch to play.
	 */
	public static int nextState;
	public static int width, height;
	/**
	 * A small wobble that changes every frame, for City Chase's wheels.
	 */
	public static int tilt;
	/**
	 * Keys held: up 0x400, down 0x800, left 0x1000, right 0x2000, fire 0x4000, key 5 0x20000 and
	 * # 0x40.
	 */
	public static int keysDown;
	/**
	 * Keys released since the last frame; they are cleared after it, so that a short tap between
	 * two frames is still seen.
	 */
	private static int releasedKeys;
	public static boolean needsInit, inGame, fullRedraw, soundEnabled = true;
	public static StringBuffer lineBuffer, valueBuffer;
	public static StringBuffer[] textBuilders;

	/**
	 * By index: 0 draws the HUD's numbers, 3 the texts (the minigames ask for 3).
	 */
	private static final Font[] fonts = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
	};
	public static final int[] fontHeights = new int[fonts.length];
	private static final Random random = new Random();
	static final int FRAME_MS = 67;
	static final int HUD_HEIGHT = 22;
	private static final int HUD_FONT = 0;
	private static final int MENU = 9;

	private volatile Thread thread;
	private volatile boolean paused = false;
	private volatile boolean leaving = false;
	/**
	 * The HUD as last drawn; a slot is drawn again when its dirty bit is set.
	 */
	private Image hud;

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

	public void init() {
		StringTable.loadLocaleIndex();
		StringTable.loadLocale(0);
		StringTable.expandPlaceholders();
		while (!soundPlayer.loadNextSound()) {
		}
		screens = new BaseScreen[] {new MissileMastar(), new StackEmUp(), new CityChase()};
		for (int i = 0; i < screens.length; i++) {
			screens[i].sceneIndex = i;
		}
		ScreenManager.load();
		hud = Image.createImage(width, HUD_HEIGHT);
		menu = new ScreenManager();
		addCommand(new Command(StringTable.strings[MENU], Command.SCREEN, 1));
		setCommandListener(this);
		needsInit = true;
		thread = new Thread(this);
		thread.start();
		menu.open(-1, -1);
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			step();
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: leaves for the menu or switches to play when asked, then, unless paused, runs
	 * the minigame and the sprite engine and paints them. The key events wait for the frame, not
	 * for its paint: their thread is the one that paints.
	 */
	void step() {
		boolean played;
		synchronized (this) {
			if (leaving) {
				leaving = false;
				if (inGame) {
					inGame = false;
					ScreenManager.saveGame(screen);
				}
				menu.open(-1, -1);
			}
			if (nextState == 2) {
				nextState = 0;
				inGame = true;
				// until the Menu command keeps it, a game in play leaves nothing to continue
				ScreenManager.store(ScreenManager.SAVED_GAME, new byte[0]);
				Display.getDisplay(midlet).setCurrent(this);
			}
			played = inGame && !paused;
			if (played) {
				screen.update();
				SpriteEngine.update();
				tilt = 4 - tilt;
			}
			keysDown &= ~releasedKeys;
			releasedKeys = 0;
		}
		if (played) {
			repaint();
			serviceRepaints();
		}
	}

	protected void paint(Graphics g) {
		if (screen == null) {
			return;
		}
		if (fullRedraw) {
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			fullRedraw = false;
		}
		screen.paint(g);
		if (screen.needsRedraw && screen == SpriteEngine.boundScreen) {
			drawHud(screen);
			g.setClip(0, 0, width, HUD_HEIGHT);
			g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the dirty slots of the HUD, lives, score and progress from left to right, or all of
	 * them when the screen asks for a repaint.
	 */
	private void drawHud(BaseScreen s) {
		Graphics g = hud.getGraphics();
		int w = width / 3;
		if (s.needsRepaint) {
			s.dirtyFlags = 7;
			s.needsRepaint = false;
		}
		if ((s.dirtyFlags & 1) != 0) {
			drawSlot(g, 0, w, s.livesStyle, s.livesBackColor, s.livesTextColor, s.livesLow ? s.livesWarnColor : s.livesFillColor,
					s.livesShown, s.livesMax);
		}
		if ((s.dirtyFlags & 2) != 0) {
			drawSlot(g, w, w, s.scoreStyle, s.scoreBackColor, s.scoreTextColor, s.scoreFillColor, s.scoreShown, s.scoreMax);
		}
		if ((s.dirtyFlags & 4) != 0) {
			drawSlot(g, 2 * w, width - 2 * w, s.progressStyle, s.progressBackColor, s.progressTextColor,
					s.progressLow ? s.progressWarnColor : s.progressFillColor, s.progress, s.progressMax);
			if (s.hudIconMode == 1) {
				SpriteEngine.drawSprite(g, s.hudIcon, 0, width - 2, HUD_HEIGHT >> 1, 8, false,
						0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
			}
		}
		s.dirtyFlags = 0;
	}

	/**
	 * A style whose low byte is 0 hides the slot, one with 0x10 in it draws value/max as a bar,
	 * any other the value as a number; a value of 0x20000000 or more shows none.
	 */
	private static void drawSlot(Graphics g, int x, int w, int style, int back, int text, int fill, int value, int max) {
		g.setClip(x, 0, w, HUD_HEIGHT);
		g.setColor((style & 0xff) == 0 ? 0 : back);
		g.fillRect(x, 0, w, HUD_HEIGHT);
		if ((style & 0xff) == 0 || value >= 0x20000000) {
			return;
		}
		if ((style & 0x10) != 0) {
			g.setColor(text);
			g.drawRect(x + 2, 6, w - 5, HUD_HEIGHT - 13);
			g.setColor(fill);
			g.fillRect(x + 3, 7, max > 0 ? (w - 6) * Math.min(value, max) / max : 0, HUD_HEIGHT - 14);
		} else {
			drawText(g, null, Integer.toString(value), x + (w >> 1), HUD_HEIGHT >> 1, HUD_FONT, text,
					Graphics.HCENTER | Graphics.VCENTER, false, -1, -1);
		}
	}

	/**
	 * The Menu command: the next frame keeps the running game and opens the menu.
	 */
	public void commandAction(Command c, Displayable d) {
		leaving = true;
	}

	public void showNotify() {
		paused = false;
		soundPlayer.unmute();
	}

	public void hideNotify() {
		paused = true;
		soundPlayer.mute();
	}

	/**
	 * Stops the frame thread and lets go of the minigames.
	 */
	public void release() {
		thread = null;
		inGame = false;
		soundPlayer.stopCurrentSound();
		screen = null;
		screens = null;
	}

	protected synchronized void keyPressed(int keyCode) {
		// A full-screen canvas may get its soft keys (-6, -7) as keys instead of showing the
		// Menu command on them; they act as the command then.
		if (keyCode == -6 || keyCode == -7) {
			commandAction(null, this);
		}
		keysDown |= keyBit(keyCode);
		releasedKeys &= ~keyBit(keyCode);
	}

	protected synchronized void keyReleased(int keyCode) {
		releasedKeys |= keyBit(keyCode);
	}

	private int keyBit(int keyCode) {
		switch (keyCode) {
			case KEY_NUM5:
				return 0x20000;
			case KEY_POUND:
				return 0x40;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 0x400;
			case DOWN:
				return 0x800;
			case LEFT:
				return 0x1000;
			case RIGHT:
				return 0x2000;
			case FIRE:
				return 0x4000;
		}
		return 0;
	}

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
