/*
 * The shared sprite engine of the three minigames. Declared here with the members they use; what
 * it does comes with the sprite engine work.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteEngine {

	public static int[] posX, posY, velX, velY, flags, type, anim, frame, width, height, state, targetY,
			nextInList, nextSprite, stateFlags;
	public static int firstSprite = -1;
	public static short[][] spriteDefs, frameRects;
	public static int[][] animFrames;

	public static int baseX, baseY, baseWidth, baseHeight, worldWidth, worldHeight, viewX, viewY, cameraY;
	public static int gravity = -0x1000, groundHeight, groundMargin, bandHeight, screenRight, fogColor, bgScrollX;
	public static boolean locked, scrolling, wrapX, wrapY, sceneReady;

	public static final int animIdle = 0, animDropLeft = 0, animDropRight = 0, animHeldLeft = 0, animHeldRight = 0,
			animLandLeft = 0, animLandRight = 0, animWobble = 0, animSteady = 0, animLook = 0,
			animCrateDropLeft = 0, animCrateDropRight = 0, animCrateHeldLeft = 0, animCrateHeldRight = 0,
			animCrateLandLeft = 0, animCrateLandRight = 0, animCrateMissLeft = 0, animCrateMissRight = 0,
			animGliderLeft = 0, animGliderRight = 0, animUfo = 0, animFlyer = 0, animDrifter = 0,
			animFloater = 0, animWanderer = 0, defaultAnim = 0;
	public static final int imgShip = 0, imgCommon = 0, imgEnemy = 0, imgHit = 0, imgBullet = 0, imgFlare1 = 0,
			imgFlare2 = 0, imgFlare3 = 0, imgMissile = 0, imgExplode = 0, imgTarget = 0, imgTargetAlt = 0;
	public static final int playerLayer = 0, frontWheelLayer = 0, rearWheelLayer = 0, rearWheelJumpLayer = 0,
			sparkLayer = 0, crashLayer = 0, explodeLayer = 0, deathLayer = 0, targetLayer = 0,
			targetAltLayer = 0, planeLayer = 0, missileLayer = 0, aircraftLayer = 0, bulletLayer = 0,
			bombLayer = 0, shotLayer = 0, spareLayer = 0, minionLayer = 0;

	public static int spawn(int t, int x, int y, int a, int f, int fr, int st) { return -1; }
	public static void setAnimation(int s, int a, int fr, boolean force) {}
	public static void setVelocity(int s, int vx, int vy, int f, int a, int st) {}
	public static void launch(int s, int angle, int speed, int f, int a, int st) {}
	public static void moveTo(int s, int x, int y, int speed, int a, int st) {}
	public static void attach(int child, int owner) {}
	public static void detach(int child, int owner) {}
	public static int appendToList(int head, int e) { return head; }
	public static int removeFromList(int head, int e) { return head; }
	public static int cos(int a) { return 0; }
	public static int sin(int a) { return 0; }
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) { return false; }
	public static boolean hitTest(int a, int b, int mx, int my) { return false; }
	public static int getTimer(int s, int slot) { return 0; }
	public static void setTimer(int s, int slot, int ms) {}
	public static void reset() {}
	public static void clear(int color) {}
	public static void spawnText(int y, int yAnchor, int fromY, int fromAnchor, int unused, int kind, boolean autoClose) {}
	public static boolean isBusy() { return false; }
	public static boolean isLocked() { return locked; }
	public static void setState(int slot, int value) {}
	public static void setViewport(int x, int y, int w, int h) {}
	public static void setCamera(int x, int y, boolean smooth) {}
	public static void focusCamera(int x, int y, int anchor) {}
	public static void bindScreen(BaseScreen screen) {}
	public static void storeProgress() {}
	public static void endRun() {}
	public static void drawSprites(Graphics g, int x, int y, int w, int h, boolean a, boolean b) {}
	public static void drawOverlay(Graphics g, int x, int y, int w, int h) {}
	public static void drawBackground(Graphics g, int x, int y, int w, int h) {}
	public static void drawArea(Graphics g, int x, int y, int w, int h) {}
	public static void drawSprite(Graphics g, int t, int fr, int x, int y, int anchor, boolean b, int c1, int c2, int c3, int c4) {}
}
