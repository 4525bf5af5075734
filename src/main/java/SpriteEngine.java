/*
 * The sprite engine shared by the three minigames. Everything is static: a pool of sprites in
 * parallel arrays with a live list through nextSprite, a view onto a world, one text box, and the
 * sprite data (types, frames and animations) over one placeholder image. Positions and velocities
 * are fixed point shifted left by 10; the canvas calls update() once per 67 ms frame while a
 * minigame runs.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteEngine {

	private static final int MAX_SPRITES = 64;
	/**
	 * The "next" entry of an animation's last step.
	 */
	static final int END = 65539;

	public static final int[] posX = new int[MAX_SPRITES];
	public static final int[] posY = new int[MAX_SPRITES];
	public static final int[] velX = new int[MAX_SPRITES];
	public static final int[] velY = new int[MAX_SPRITES];
	/**
	 * 1 removes the sprite at the end of its animation, 2 draws it first, 4 removes it at the next
	 * update, 8 hides it, 16 freezes it, 0x10000000 lets gravity pull it.
	 */
	public static final int[] flags = new int[MAX_SPRITES];
	public static final int[] type = new int[MAX_SPRITES];
	public static final int[] anim = new int[MAX_SPRITES];
	/**
	 * Index of the current step (a triple) in animFrames[anim]: 0, 3, 6 and so on.
	 */
	public static final int[] frame = new int[MAX_SPRITES];
	public static final int[] width = new int[MAX_SPRITES];
	public static final int[] height = new int[MAX_SPRITES];
	public static final int[] state = new int[MAX_SPRITES];
	public static final int[] targetY = new int[MAX_SPRITES];
	public static final int[] nextInList = new int[MAX_SPRITES];
	public static final int[] nextSprite = new int[MAX_SPRITES];
	public static int firstSprite = -1;
	private static int lastSprite = -1;
	private static final boolean[] used = new boolean[MAX_SPRITES];
	private static final boolean[] moving = new boolean[MAX_SPRITES];
	private static final int[] targetX = new int[MAX_SPRITES];
	private static final int[] stepTime = new int[MAX_SPRITES];
	private static final int[] timers = new int[MAX_SPRITES * 3];

	public static final int[] stateFlags = new int[3];
	public static boolean locked = false;
	public static boolean sceneReady = false;
	public static int gravity = -0x1000;

	public static int baseX, baseY, baseWidth, baseHeight;
	public static int worldWidth, worldHeight;
	public static int viewX, viewY;
	/**
	 * The view's centre in fixed point; setCamera eases it toward its target.
	 */
	private static int cameraX;
	public static int cameraY;
	public static boolean scrolling = false;
	public static boolean wrapX = false;
	public static boolean wrapY = false;
	/**
	 * The ground strip at the bottom of the world: its height and the margin kept below a
	 * screen's ground line.
	 */
	public static int groundHeight = 24;
	public static int groundMargin = 8;
	/**
	 * Height in pixels of one colour band of a screen's sky.
	 */
	public static int bandHeight = 160;
	/**
	 * Screen x, from the view's left edge, that a side-scrolling screen places its player by; 0
	 * lets the player enter from off the left edge.
	 */
	public static int screenRight = 0;
	public static int fogColor = 0;
	/**
	 * Horizontal scroll of the tiled background, in fixed point.
	 */
	public static int bgScrollX = 0;
	private static int backColor = 0;

	/**
	 * The screen whose HUD the canvas draws.
	 */
	public static BaseScreen boundScreen = null;

	private static boolean textOpen = false;
	private static boolean textAutoClose;
	private static int textTime, textKind, textTop, textTargetTop, textHeight;
	private static final Vector textLines = new Vector();
	private static final int TEXT_FONT = 3;
	/**
	 * Text box colours by kind: 0 life lost, 1 level banner, 2 story failed, 3 game over, 6 story
	 * complete.
	 */
	private static final int[] TEXT_COLORS = {0xc06000, 0x2040a0, 0x606060, 0xa00000, 0x2040a0, 0x2040a0, 0x208020};

	private static Image image = null;
	/**
	 * Source rectangles in the placeholder image: its flat colour blocks and the background tile.
	 */
	private static final int WHITE = 0, YELLOW = 64, GREEN = 128, BLUE = 192, BLACK = 256;
	private static final int TILE_X = 256, TILE_WIDTH = 64, TILE_HEIGHT = 16;

	public static final int imgShip = 0, imgCommon = 1, imgEnemy = 2, imgHit = 3, imgBullet = 4,
			imgFlare1 = 7, imgFlare2 = 8, imgFlare3 = 9, imgMissile = 10, imgExplode = 11,
			imgTarget = 12, imgTargetAlt = 13;
	public static final int animIdle = 14, animSteady = 15, animWobble = 16, animLook = 17,
			animDropLeft = 18, animDropRight = 19, animHeldLeft = 20, animHeldRight = 21,
			animLandLeft = 22, animLandRight = 23, animCrateDropLeft = 24, animCrateDropRight = 25,
			animCrateHeldLeft = 26, animCrateHeldRight = 27, animCrateLandLeft = 28,
			animCrateLandRight = 29, animCrateMissLeft = 30, animCrateMissRight = 31,
			animGliderLeft = 32, animGliderRight = 33, animUfo = 34, animFlyer = 35,
			animDrifter = 36, animFloater = 37, animWanderer = 38, defaultAnim = 39;
	public static final int playerLayer = 40, crashLayer = 41, frontWheelLayer = 42, sparkLayer = 43,
			rearWheelLayer = 44, rearWheelJumpLayer = 45, targetLayer = 46, targetAltLayer = 47,
			planeLayer = 48, missileLayer = 49, aircraftLayer = 50, deathLayer = 51,
			bulletLayer = 52, bombLayer = 53, shotLayer = 54, spareLayer = 55, explodeLayer = 56,
			minionLayer = 57;

	private static final int[] STILL = {0, 1000, 0};
	/**
	 * Each animation is a run of steps {frame offset within the type, duration in ms, index of
	 * the next step or END}.
	 */
	public static final int[][] animFrames = {
		STILL, STILL, STILL, {1, 1000, 0},                     // imgShip .. imgHit
		STILL, {1, 1000, 0}, {2, 1000, 0},                     // imgBullet and the two after it
		STILL, STILL, STILL,                                   // imgFlare1 .. imgFlare3
		{0, 600, 3, 0, 600, END}, {0, 200, 3, 0, 200, END},    // imgMissile, imgExplode
		{0, 1000, 3, 0, 300, END}, {1, 1000, 3, 1, 300, END},  // imgTarget, imgTargetAlt
		STILL, STILL, {1, 100, 3, 0, 100, 0},                  // animIdle, animSteady, animWobble
		{1, 1000, 0, 0, 1000, 3, 2, 1000, 6},                  // animLook: left, centre, right
		STILL, STILL, STILL, STILL, STILL, STILL,              // drop, held, land (left, right)
		STILL, STILL, STILL, STILL, STILL, STILL, STILL, STILL,// crate drop, held, land, miss
		STILL, {1, 1000, 0},                                   // animGliderLeft, animGliderRight
		STILL, {0, 1000, 0, 1, 1000, 3},                       // animUfo, animFlyer: one step a variant
		STILL, STILL, STILL, STILL,                            // animDrifter .. defaultAnim
		STILL, {1, 1000, 0},                                   // playerLayer, crashLayer
		STILL, {0, 1000, 0, 0, 1000, 0, 1, 150, 0},            // frontWheelLayer, sparkLayer
		STILL, {1, 1000, 0},                                   // rearWheelLayer, rearWheelJumpLayer
		STILL, STILL, STILL, STILL, STILL,                     // targetLayer .. aircraftLayer
		{0, 200, 3, 0, 200, END},                              // deathLayer
		STILL, STILL, {0, 300, END}, STILL,                    // bulletLayer .. spareLayer
		{0, 200, 3, 1, 200, END},                              // explodeLayer
		{0, 300, 3, 0, 300, END}, {1, 300, 3, 1, 300, END}, {2, 300, 3, 2, 300, END} // minionLayer and the two after it
	};

	/**
	 * Types with frames of their own, in the order of their frames in frameRects: {type, frame
	 * count, variant count}. Any other type uses frame 0.
	 */
	private static final int[][] TYPE_FRAMES = {
		{5, 2, 1}, {6, 2, 1}, {8, 1, 1}, {9, 1, 1}, {10, 1, 1}, {11, 1, 1}, {12, 1, 1},
		{13, 2, 1}, {14, 3, 1}, {15, 1, 1}, {16, 1, 1}, {17, 2, 2}, {18, 2, 2}, {19, 1, 1},
		{20, 1, 1}, {43, 2, 1}, {44, 1, 1}, {45, 1, 1}, {46, 1, 1}, {47, 1, 1}, {48, 1, 1},
		{49, 1, 1}, {50, 1, 1}, {51, 3, 1}, {52, 1, 1}, {53, 2, 1}, {54, 2, 1}, {55, 1, 1},
		{64, 10, 1}, {65, 2, 1}, {66, 2, 1}, {67, 1, 1}, {68, 1, 1}, {69, 1, 1}, {70, 1, 1},
		{71, 1, 1}, {72, 1, 1}, {73, 1, 1}, {74, 3, 1}, {75, 1, 1}, {76, 2, 1}, {77, 1, 1},
		{78, 1, 1}, {79, 1, 1}, {80, 1, 1}
	};

	/**
	 * Frames {x offset, y offset, source x, source y, width, height}; the offsets place the
	 * frame's top left corner from the sprite's position.
	 */
	public static final short[][] frameRects = {
		{-8, -16, YELLOW, 0, 16, 16}, {-6, -12, WHITE, 0, 12, 12},      // 5 explosion
		{-8, -16, YELLOW, 0, 16, 16}, {-6, -12, WHITE, 0, 12, 12},      // 6 explosion
		{-3, -3, WHITE, 0, 6, 6},                                       // 8 dust
		{-16, -8, GREEN, 0, 32, 16},                                    // 9 bomber
		{-8, -4, YELLOW, 0, 16, 8},                                     // 10 bomber top
		{-16, -6, BLUE, 0, 32, 12},                                     // 11 plane, floater
		{-14, -8, WHITE, 0, 28, 16},                                    // 12 helicopter
		{-16, -20, BLUE, 0, 32, 6}, {-16, -20, BLUE, 0, 32, 6},         // 13 glider west, east
		{-12, -12, WHITE, 0, 24, 12}, {-12, -12, YELLOW, 0, 24, 12}, {-12, -12, GREEN, 0, 24, 12}, // 14 node
		{-10, -10, YELLOW, 0, 20, 10},                                  // 15 crate
		{-16, -10, GREEN, 0, 32, 10},                                   // 16 ufo
		{-6, -3, WHITE, 0, 12, 6}, {-6, -3, YELLOW, 0, 12, 6},          // 17 flyer
		{-8, -4, BLUE, 0, 16, 8}, {-8, -4, GREEN, 0, 16, 8},            // 18 flyer
		{-8, -4, WHITE, 0, 16, 8},                                      // 19 wanderer
		{-10, -5, WHITE, 0, 20, 10},                                    // 20 drifter
		{-20, -28, BLUE, 0, 40, 28}, {-20, -28, YELLOW, 0, 40, 28},     // 43 car, crashed
		{-8, -12, GREEN, 0, 16, 12},                                    // 44 .. 49 ground units
		{-10, -16, GREEN, 0, 20, 16},
		{-6, -8, YELLOW, 0, 12, 8},
		{-8, -10, WHITE, 0, 16, 10},
		{-8, -12, YELLOW, 0, 16, 12},
		{-5, -6, WHITE, 0, 10, 6},
		{-2, -2, BLACK, 16, 4, 4},                                      // 50 bullet
		{-2, -2, WHITE, 0, 4, 4}, {-2, -2, YELLOW, 0, 4, 4}, {-2, -2, GREEN, 0, 4, 4}, // 51 debris
		{-3, -3, BLACK, 16, 6, 6},                                      // 52 bomb
		{-16, -4, BLACK, 16, 8, 8}, {-16, -4, YELLOW, 0, 8, 8},         // 53 front wheel, spark
		{8, -4, BLACK, 16, 8, 8}, {8, -8, BLACK, 16, 8, 8},             // 54 rear wheel, jumping
		{-2, -4, YELLOW, 0, 4, 8},                                      // 55 shot
		{0, -4, WHITE, 0, 6, 8}, {0, -4, WHITE, 0, 6, 8}, {0, -4, WHITE, 0, 6, 8}, {0, -4, WHITE, 0, 6, 8},
		{0, -4, WHITE, 0, 6, 8}, {0, -4, WHITE, 0, 6, 8}, {0, -4, WHITE, 0, 6, 8}, {0, -4, WHITE, 0, 6, 8},
		{0, -4, WHITE, 0, 6, 8}, {0, -4, WHITE, 0, 6, 8},               // 64 digits 0 .. 9
		{0, -4, YELLOW, 0, 8, 8}, {0, -4, GREEN, 0, 8, 8},              // 65 icons
		{-12, -12, GREEN, 0, 24, 24}, {-12, -12, YELLOW, 0, 24, 24},    // 66 marker won, lost
		{-8, -8, YELLOW, 0, 16, 16},                                    // 67 hit
		{-27, -5, WHITE, 0, 25, 10},                                    // 68 ship
		{-28, -4, YELLOW, 0, 16, 8},                                    // 69 .. 71 flares
		{-17, -6, YELLOW, 0, 16, 12},
		{-13, -4, YELLOW, 0, 12, 8},
		{20, -24, BLUE, 0, 20, 48},                                     // 72 carrier
		{-4, -4, WHITE, 0, 8, 8},                                       // 73 bar end
		{-6, -6, GREEN, 0, 12, 12}, {-6, -6, BLUE, 0, 12, 12}, {-6, -6, WHITE, 0, 12, 12}, // 74 enemies
		{0, 0, BLUE, 0, 16, 14},                                        // 75 top strip tile
		{-3, -3, YELLOW, 0, 6, 6}, {-3, -3, GREEN, 0, 6, 6},            // 76 marker
		{0, -4, WHITE, 0, 8, 8},                                        // 77 turret
		{-10, -10, YELLOW, 0, 20, 20},                                  // 78 explosion
		{-5, -4, WHITE, 0, 10, 8},                                      // 79 life
		{0, -4, YELLOW, 0, 8, 8}                                        // 80 countdown icon
	};

	/**
	 * {variant count, unused, first frame in frameRects} for types 0 to 80.
	 */
	public static final short[][] spriteDefs = new short[81][];

	static {
		for (int t = 0; t < spriteDefs.length; t++) {
			spriteDefs[t] = new short[] {1, 0, 0};
		}
		short first = 0;
		for (int i = 0; i < TYPE_FRAMES.length; i++) {
			spriteDefs[TYPE_FRAMES[i][0]] = new short[] {(short) TYPE_FRAMES[i][2], 0, first};
			first += TYPE_FRAMES[i][1];
		}
	}

	/**
	 * sin over a quarter turn of 64 steps, scaled to 1024.
	 */
	private static final short[] SINE = {0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321,
		345, 369, 392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724,
		742, 759, 775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972,
		980, 987, 993, 999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024, 1024};

	/**
	 * Takes a free slot and appends it to the live list; returns -1 when all are taken.
	 */
	public static int spawn(int t, int x, int y, int a, int f, int fr, int st) {
		int s = 0;
		while (s < MAX_SPRITES && used[s]) {
			s++;
		}
		if (s == MAX_SPRITES) {
			return -1;
		}
		used[s] = true;
		type[s] = t;
		posX[s] = x << 10;
		posY[s] = y << 10;
		velX[s] = velY[s] = 0;
		targetX[s] = targetY[s] = 0;
		moving[s] = false;
		flags[s] = f;
		state[s] = st;
		nextInList[s] = -1;
		timers[s * 3] = timers[s * 3 + 1] = timers[s * 3 + 2] = 0;
		nextSprite[s] = -1;
		if (lastSprite < 0) {
			firstSprite = s;
		} else {
			nextSprite[lastSprite] = s;
		}
		lastSprite = s;
		setAnimation(s, a, fr, true);
		return s;
	}

	public static void setAnimation(int s, int a, int fr, boolean force) {
		if (a < 0 || (!force && anim[s] == a)) {
			return;
		}
		anim[s] = a;
		frame[s] = fr;
		stepTime[s] = animFrames[a][fr + 1];
		updateSize(s);
	}

	private static int frameIndex(int s) {
		return spriteDefs[type[s]][2] + animFrames[anim[s]][frame[s]];
	}

	private static void updateSize(int s) {
		width[s] = frameRects[frameIndex(s)][4];
		height[s] = frameRects[frameIndex(s)][5];
	}

	/**
	 * Flags are OR-ed in; an animation or state of -1 keeps the current one.
	 */
	private static void apply(int s, int f, int a, int st) {
		flags[s] |= f;
		setAnimation(s, a, 0, false);
		if (st >= 0) {
			state[s] = st;
		}
	}

	public static void setVelocity(int s, int vx, int vy, int f, int a, int st) {
		velX[s] = vx;
		velY[s] = vy;
		moving[s] = false;
		apply(s, f, a, st);
	}

	/**
	 * Sets the velocity from an angle of 0 to 255 (64 points down, 192 up) and a speed.
	 */
	public static void launch(int s, int angle, int speed, int f, int a, int st) {
		setVelocity(s, speed * cos(angle) >> 10, speed * sin(angle) >> 10, f, a, st);
	}

	/**
	 * Heads for a fixed-point target at the given speed; update() stops each axis on it.
	 */
	public static void moveTo(int s, int x, int y, int speed, int a, int st) {
		int dx = x - posX[s];
		int dy = y - posY[s];
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		// distance estimated within a few percent: the longer side plus 3/8 of the shorter one
		int d = Math.max(ax, ay) + (Math.min(ax, ay) * 3 >> 3);
		velX[s] = d == 0 ? 0 : (int) ((long) dx * speed / d);
		velY[s] = d == 0 ? 0 : (int) ((long) dy * speed / d);
		targetX[s] = x;
		targetY[s] = y;
		moving[s] = true;
		apply(s, 0, a, st);
	}

	public static void attach(int child, int owner) {
		nextInList[owner] = child;
	}

	public static void detach(int child, int owner) {
		if (nextInList[owner] == child) {
			nextInList[owner] = -1;
		}
	}

	/**
	 * Appends e to the list through nextInList that starts at head, and returns the head.
	 */
	public static int appendToList(int head, int e) {
		nextInList[e] = -1;
		if (head < 0) {
			return e;
		}
		int i = head;
		while (nextInList[i] >= 0) {
			i = nextInList[i];
		}
		nextInList[i] = e;
		return head;
	}

	public static int removeFromList(int head, int e) {
		if (head == e) {
			return nextInList[e];
		}
		for (int i = head; i >= 0; i = nextInList[i]) {
			if (nextInList[i] == e) {
				nextInList[i] = nextInList[e];
				break;
			}
		}
		return head;
	}

	public static int sin(int a) {
		a &= 255;
		if (a < 128) {
			return SINE[a < 64 ? a : 128 - a];
		}
		return -SINE[a < 192 ? a - 128 : 256 - a];
	}

	public static int cos(int a) {
		return sin(a + 64);
	}

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Tests the current frame of a against that of b shrunk by mx pixels left and right and my
	 * pixels at top and bottom.
	 */
	public static boolean hitTest(int a, int b, int mx, int my) {
		short[] fa = frameRects[frameIndex(a)];
		short[] fb = frameRects[frameIndex(b)];
		return overlaps((posX[a] >> 10) + fa[0], (posY[a] >> 10) + fa[1], fa[4], fa[5],
				(posX[b] >> 10) + fb[0] + mx, (posY[b] >> 10) + fb[1] + my, fb[4] - 2 * mx, fb[5] - 2 * my);
	}

	public static int getTimer(int s, int slot) {
		return timers[s * 3 + slot];
	}

	public static void setTimer(int s, int slot, int ms) {
		timers[s * 3 + slot] = ms;
	}

	/**
	 * Removes every sprite at once and closes the text box; the view and camera stay.
	 */
	public static void reset() {
		for (int s = 0; s < MAX_SPRITES; s++) {
			used[s] = false;
		}
		firstSprite = lastSprite = -1;
		textOpen = false;
	}

	/**
	 * Sets the colour drawBackground fills with.
	 */
	public static void clear(int color) {
		backColor = color;
	}

	public static void setState(int slot, int value) {
		for (int i = 0; i < stateFlags.length; i++) {
			if (slot < 0 || slot == i) {
				stateFlags[i] = value;
			}
		}
	}

	/**
	 * Steps every live sprite and the text box by one frame.
	 */
	public static void update() {
		int prev = -1;
		for (int s = firstSprite; s >= 0; ) {
			int next = nextSprite[s];
			int x = posX[s] >> 10;
			int y = posY[s] >> 10;
			// a sprite a whole world size outside the world is dropped, so effects that nothing
			// removes do not fill the pool
			if ((flags[s] & 4) != 0 || x < -worldWidth || x > 2 * worldWidth || y < -worldHeight || y > 2 * worldHeight) {
				used[s] = false;
				if (prev < 0) {
					firstSprite = next;
				} else {
					nextSprite[prev] = next;
				}
				if (lastSprite == s) {
					lastSprite = prev;
				}
				s = next;
				continue;
			}
			for (int i = s * 3; i < s * 3 + 3; i++) {
				timers[i] = Math.max(0, timers[i] - GameUtil.FRAME_MS);
			}
			if ((flags[s] & 16) == 0) {
				if ((flags[s] & 0x10000000) != 0) {
					velY[s] -= gravity;
				}
				posX[s] += velX[s];
				posY[s] += velY[s];
				if (moving[s]) {
					if (velX[s] >= 0 ? posX[s] >= targetX[s] : posX[s] <= targetX[s]) {
						posX[s] = targetX[s];
						velX[s] = 0;
					}
					if (velY[s] >= 0 ? posY[s] >= targetY[s] : posY[s] <= targetY[s]) {
						posY[s] = targetY[s];
						velY[s] = 0;
					}
					moving[s] = velX[s] != 0 || velY[s] != 0;
				}
				animate(s);
			}
			prev = s;
			s = next;
		}
		if (textOpen) {
			textTop += (textTargetTop - textTop) / 2;
			textTime -= GameUtil.FRAME_MS;
			if (textAutoClose ? textTime <= 0 : (GameUtil.keysDown & 0x24000) != 0) {
				GameUtil.consumeKey(0x24000);
				textOpen = false;
			}
		}
	}

	private static void animate(int s) {
		int[] steps = animFrames[anim[s]];
		stepTime[s] -= GameUtil.FRAME_MS;
		while (stepTime[s] <= 0) {
			int next = steps[frame[s] + 2];
			if (next == END) {
				if ((flags[s] & 1) != 0) {
					flags[s] |= 4;
				}
				stepTime[s] = Integer.MAX_VALUE;
				return;
			}
			frame[s] = next;
			stepTime[s] += steps[next + 1];
			updateSize(s);
		}
	}

	/**
	 * Opens the text box with the text of GameUtil.textBuilders[3]. An anchor of 32 puts the
	 * box's bottom edge on its y, any other its top edge; the box slides from the first y to the
	 * second. isBusy() is true until it closes: after two seconds with autoClose, else on a fire
	 * press.
	 */
	public static void spawnText(int y, int yAnchor, int fromY, int fromAnchor, int unused, int kind, boolean autoClose) {
		String text = GameUtil.textBuilders[3].toString();
		int max = GameUtil.width - 24;
		textLines.removeAllElements();
		String line = "";
		for (int start = 0; start < text.length(); ) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && GameUtil.textWidth(joined, TEXT_FONT) > max) {
				textLines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		textLines.addElement(line);
		textHeight = textLines.size() * GameUtil.fontHeights[TEXT_FONT] + 8;
		textTargetTop = yAnchor == 32 ? y - textHeight : y;
		textTop = fromAnchor == 32 ? fromY - textHeight : fromY;
		textKind = kind;
		textAutoClose = autoClose;
		textTime = 2000;
		textOpen = true;
		// only a press made while the box is open closes it
		GameUtil.consumeKey(0x24000);
	}

	public static boolean isBusy() {
		return textOpen;
	}

	public static boolean isLocked() {
		return locked;
	}

	public static void setViewport(int x, int y, int w, int h) {
		baseX = x;
		baseY = y;
		baseWidth = w;
		baseHeight = h;
	}

	/**
	 * Centres the view on a fixed-point point, at once or, when smooth, by a quarter of the way
	 * each call; scrolling stays true until it arrives.
	 */
	public static void setCamera(int x, int y, boolean smooth) {
		if (smooth) {
			x = ease(cameraX, x);
			y = ease(cameraY, y);
		}
		scrolling = x != cameraX || y != cameraY;
		cameraX = x;
		cameraY = y;
		placeView();
	}

	private static int ease(int from, int to) {
		int step = (to - from) / 4;
		return Math.abs(to - from) < 1024 ? to : from + step;
	}

	/**
	 * Centres the view on a point in pixels at once.
	 */
	public static void focusCamera(int x, int y, int anchor) {
		cameraX = x << 10;
		cameraY = y << 10;
		scrolling = false;
		placeView();
	}

	private static void placeView() {
		viewX = Math.max(0, Math.min(worldWidth - baseWidth, (cameraX >> 10) - (baseWidth >> 1)));
		viewY = Math.max(0, Math.min(worldHeight - baseHeight, (cameraY >> 10) - (baseHeight >> 1)));
	}

	public static void bindScreen(BaseScreen screen) {
		boundScreen = screen;
	}

	/**
	 * Keeps ScreenManager.unlockedScenes in the record store.
	 */
	public static void storeProgress() {
		int u = ScreenManager.unlockedScenes;
		ScreenManager.store(ScreenManager.PROGRESS, new byte[] {(byte) (u >> 24), (byte) (u >> 16), (byte) (u >> 8), (byte) u});
	}

	/**
	 * Leaves the running minigame after its closing text: to the menu from story mode, to the
	 * high-score box from score mode. Does nothing once the minigame has been left.
	 */
	public static void endRun() {
		if (!GameUtil.inGame) {
			return;
		}
		GameUtil.inGame = false;
		if (BaseScreen.demoMode) {
			GameUtil.menu.open(-1, -1);
		} else {
			ScreenManager.showMessageBox(124, 123, true, false);
		}
	}

	private static void draw(Graphics g, short[] f, int x, int y) {
		if (image == null) {
			try {
				image = Image.createImage("/sprites.png");
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
		}
		g.drawRegion(image, f[2], f[3], f[4], f[5], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the visible sprites within the clip, those with flag 2 first; the two flags are not
	 * used here.
	 */
	public static void drawSprites(Graphics g, int x, int y, int w, int h, boolean a, boolean b) {
		g.setClip(x, y, w, h);
		for (int pass = 2; pass >= 0; pass -= 2) {
			for (int s = firstSprite; s >= 0; s = nextSprite[s]) {
				if ((flags[s] & 8) == 0 && (flags[s] & 2) == pass) {
					short[] f = frameRects[frameIndex(s)];
					draw(g, f, baseX + (posX[s] >> 10) - viewX + f[0], baseY + (posY[s] >> 10) - viewY + f[1]);
				}
			}
		}
	}

	/**
	 * Draws the text box, if one is open, within the clip.
	 */
	public static void drawOverlay(Graphics g, int x, int y, int w, int h) {
		if (!textOpen) {
			return;
		}
		g.setClip(x, y, w, h);
		g.setColor(TEXT_COLORS[textKind]);
		g.fillRect(8, textTop, GameUtil.width - 16, textHeight);
		g.setColor(0xffffff);
		g.drawRect(8, textTop, GameUtil.width - 17, textHeight - 1);
		int lineHeight = GameUtil.fontHeights[TEXT_FONT];
		for (int i = 0; i < textLines.size(); i++) {
			GameUtil.drawText(g, null, (String) textLines.elementAt(i), GameUtil.width >> 1, textTop + 4 + i * lineHeight,
					TEXT_FONT, 0xffffff, Graphics.TOP | Graphics.HCENTER, false, -1, -1);
		}
	}

	/**
	 * Fills the clip with the clear() colour and tiles the placeholder background along its bottom,
	 * scrolled by bgScrollX.
	 */
	public static void drawBackground(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(backColor);
		g.fillRect(x, y, w, h);
		short[] tile = {0, 0, TILE_X, 0, TILE_WIDTH, TILE_HEIGHT};
		for (int tx = x + (bgScrollX >> 10) % TILE_WIDTH - TILE_WIDTH; tx < x + w; tx += TILE_WIDTH) {
			draw(g, tile, tx, y + h - TILE_HEIGHT);
		}
	}

	public static void drawArea(Graphics g, int x, int y, int w, int h) {
		drawSprites(g, x, y, w, h, false, false);
		drawOverlay(g, x, y, w, h);
	}

	/**
	 * Draws one frame of a type at a screen point: placed by the frame's offsets, or with its top
	 * left corner on the point when raw. Anchor 8 puts the frame's right edge on x. The last four
	 * values stand for a clip; the minigames pass 0x0FFFFFFF for all four, the whole screen, which
	 * is the clip used.
	 */
	public static void drawSprite(Graphics g, int t, int fr, int x, int y, int anchor, boolean raw,
			int clipX, int clipY, int clipWidth, int clipHeight) {
		g.setClip(0, 0, GameUtil.width, GameUtil.height);
		short[] f = frameRects[spriteDefs[t][2] + fr];
		if ((anchor & 8) != 0) {
			x -= f[4];
		} else if (!raw) {
			x += f[0];
		}
		draw(g, f, x, raw ? y : y + f[1]);
	}
}
