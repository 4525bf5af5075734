/*
 * Runs a side-scrolling chase mode in which a car, drawn as a body sprite plus two wheel sprites,
 * plays a route of legs, each leg being one of three attack types at a difficulty level from 0 to
 * 3. enter or load calls setupScreen to derive pixel and fixed-point bounds from sprite frame
 * sizes; initLevel then builds the route and spawns the car, and advanceRoute starts each leg.
 * update runs once per frame as a state machine on phase: drive to lockX, fight, pause, advance
 * again, or crash, or drive off after the last leg. Nearly all state is held in static fields
 * shared by these methods, spawnSprite and hitByShot, and save and load persist score, route set,
 * mode, demo flag, leg index and health.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class CityChase extends BaseScreen {
	/**
	 * Attack type of the current leg, copied from the route: 0 spawns bombers the car shoots at,
	 * while 1 (helicopter) and 2 (plane) let the car only jump; -1 until the first leg.
	 * advanceRoute reads the old value to discard the previous helicopter or plane before
	 * overwriting it.
	 */
	private static int attackType = -1;
	/**
	 * Cleared by advanceRoute and set by startAttack, so phase 2 of update calls startAttack once
	 * per leg; the progress bar is only refreshed while it is true.
	 */
	private static boolean attacking = false;
	/**
	 * While true, the car's collision tests with ground hazards, units, bullets and bombs are
	 * skipped; set by the level-skip key, cleared by startAttack and initLevel.
	 */
	private static boolean blocked = false;
	/**
	 * Four route sets, one per single-bit mode, each listing three legs as {attackType, level}.
	 * With no set chosen, initLevel joins all four into one twelve-leg route, so every attack type
	 * is played at level 0, then 1, 2 and 3.
	 */
	private static final int[][][] routeTable = new int[][][] {
		{{2, 0}, {1, 0}, {0, 0}}
	,	{{1, 1}, {2, 1}, {0, 1}}
	,	{{2, 2}, {1, 2}, {0, 2}}
	,	{{1, 3}, {2, 3}, {0, 3}}
	};
	/**
	 * The legs being played, copied from routeTable by initLevel so routeTable itself is never
	 * written.
	 */
	private static int[][] route = null;
	/**
	 * Index into route of the current leg; advanceRoute pre-increments it, so initLevel(-1) starts
	 * at leg 0, and a value equal to route.length means the route is finished.
	 */
	private static int routeIndex;
	/**
	 * Difficulty of the current leg, 0 to 3 from the route; it scales bomber count, helicopter and
	 * plane speed, timers and counts, and limits which spawnTable rows may appear.
	 */
	private static int level;
	/**
	 * Per-frame state read by update: 0 the car drives to lockX, 2 the attack runs, 3 a short
	 * pause before advanceRoute, 1 the car drives off after the last leg, 5 waits to end the run,
	 * and 4 is the crash after health reaches 0.
	 */
	private static int phase;
	
	/**
	 * Speeds use 10 fractional bits. For a 240-pixel display scrollSpeed = 245760/32 = 7680 and
	 * drift = 20480.
	 */
	private static final int scrollSpeed = (GameUtil.width<<10) / 32;
	/**
	 * Subtracted from SpriteEngine.bgScrollX every frame in update to scroll the background.
	 */
	private static final int drift = (GameUtil.width<<10) / 12;
	/**
	 * Pixel y of the ground line, set in setupScreen; hazards, bombs and falling bombers are
	 * clamped to it.
	 */
	private static int groundY;

	/**
	 * Ground-unit choices for helicopter legs as {sprite type, lowest level}. spawnSprite kind 4
	 * redraws a random row until its lowest level is not above level, so level 0 allows only types
	 * 49 and 46 and level 3 allows all six; rows 0 and 1 have lowest level 0, so the redraw loop
	 * always ends.
	 */
	private static final int spawnTable[][] = new int[][] {
		{49, 0}
	,	{46, 0}
	,	{48, 1}
	,	{47, 1}
	,	{44, 2}
	,	{45, 3}
	};
	
	/**
	 * Sprite indices into SpriteEngine's parallel arrays, -1 when there is no such sprite.
	 */
	private static int frontWheelSprite = -1;
	private static int rearWheelSprite = -1;
	private static int playerSprite = -1;
	private static int spareSprite = -1;
	private static int extraSprite = -1;
	private static int planeSprite = -1;
	private static int helicopterSprite = -1;
	private static int lockX;
	private static int entryX;
	private static int maxX;
	
	/**
	 * Car health from 0 to 100; initLevel and load set it, hazards lower it, and reaching 0 in
	 * phase 2 starts the crash.
	 */
	private static int health;
	/**
	 * Frames left of the hit blink; while above 0 the car cannot be damaged, and update sets bit
	 * 0x8 on the car and wheels on odd counts and clears it on even ones.
	 */
	private static int hitFlash;
	
	/**
	 * Frame offset and size of sprite type 43, the car body, read in setupScreen; the offsets are
	 * added to the sprite position to get the frame's left and top edges in pixels.
	 */
	private static int carOffsetX;
	private static int carOffsetY;
	private static int carWidth;
	private static int carHeight;
	/**
	 * Pixel y for the car sprite at which its frame bottom meets groundY; both the landing test
	 * and the crash bounce clamp to it.
	 */
	private static int groundLimit;
	/**
	 * Three slots for the car's shot sprites, -1 when free; a slot is freed when its shot leaves
	 * the top of the screen or hitByShot consumes it.
	 */
	private static int[] shotSprites = null;
	
	/**
	 * Two bomber slots with parallel health (100 at spawn, 20 lost per shot), blink counter and
	 * fixed-point wander goal; a slot returns to -1 when its bomber is destroyed or the level skip
	 * fires.
	 */
	private static int[] targetSprites = null;
	private static int[] targetHealth = null;
	private static int[] targetTimer = null;
	private static int[] targetGoalX = null;
	private static int[] targetGoalY = null;
	/**
	 * Sum of remaining bomber health, shown as progress in the bomber leg; targetPointsMax is its
	 * starting value, 100 per bomber.
	 */
	private static int targetPoints;
	private static int targetPointsMax;
	/**
	 * Bomber spawn x in pixels and the fixed-point box that bomber goals and spawn heights are
	 * drawn from.
	 */
	private static int bomberSpawnX;
	private static int spawnMinX;
	private static int spawnMaxX;
	private static int spawnMinY;
	private static int spawnMaxY;
	
	/**
	 * Timer value between ground units in the helicopter leg, set in startAttack.
	 */
	private static int unitInterval;
	/**
	 * Plane spawn and exit positions in pixels; setupScreen places the spawn just right of the
	 * world and the exit just left of it.
	 */
	private static int planeStartY;
	private static int planeStartX;	
	private static int planeExitX;
	
	/**
	 * Plane leg settings from startAttack: top speed and per-frame acceleration in fixed point,
	 * timer between bombs, and bombs still to drop.
	 */
	private static int planeSpeedMax;
	private static int planeAccel;
	private static int dropInterval;
	private static int dropsLeft;
	/**
	 * Ground units the helicopter leg still requires; each type-50 sprite that touches the car
	 * lowers it by one, and at 0 the helicopter leaves.
	 */
	private static int enemyCount;
	/**
	 * Helicopter geometry from setupScreen: start and exit x in pixels, the y values and goal
	 * range in 10-bit fixed point; heliGoalX/Y is the point it currently steers toward.
	 */
	private static int heliStartX;
	private static int heliExitX;
	private static int heliDescentStep;
	private static int heliStartY;
	private static int heliLowestY;
	private static int heliGoalMinX;	
	private static int heliGoalMaxX;
	private static int heliGoalX;
	private static int heliGoalY;
	private static int heliSpeedMax;
	private static int heliAccel;
	private static int heliFireInterval;
	/**
	 * Assigned once in the static block; viewHeight is the screen height minus the HUD strip, the
	 * area paint and the viewport use.
	 */
	public static final int screenWidth;
	public static final int viewHeight;	
	/**
	 * Each row is {style, background, text, fill, warning} for a HUD bar. scoreStyles row 0 is
	 * used in demo mode and row 1 otherwise; progressStyles rows 0 to 2 match attack types 0 to 2
	 * and row 3 is shown between attacks.
	 */
	private static int[][] progressStyles;
	private static int[][] scoreStyles;
	/**
	 * Row of progressStyles that update applies on its next call, or -1 when none is waiting.
	 */
	private static int pendingProgressStyle = -1;	
	
	static {
		// The tables start null so the constructor builds them only once, however many instances
		// are made.
		progressStyles = null;
		scoreStyles = null;
		
		screenWidth = GameUtil.width;
		viewHeight = GameUtil.height - GameUtil.HUD_HEIGHT;
	}
	
	/**
	 * Maps each single-bit mode to label string 63 to 66. Any other value gives 67.
	 */
	public int getTimeLimit(int mask) {
		switch (mask) {
			case 1:
				return 63;
			case 2:
				return 64;
			case 4:
				return 65;
			case 8:
				return 66;
			default:
				return 67;
		}
	}
	
	/**
	 * The target and shot arrays are static, so they are allocated only on first construction,
	 * while every construction marks all slots empty with -1.
	 */
	public CityChase() {
		if (targetSprites == null) {
			targetSprites = new int[2];
		}
		if (targetHealth == null) {
			targetHealth = new int[2];
		}
		if (targetTimer == null) {
			targetTimer = new int[2];
		}
		if (targetGoalX == null) {
			targetGoalX = new int[2];
		}
		if (targetGoalY == null) {
			targetGoalY = new int[2];
		}
		for (int i = 0; i < 2; ++i) {
			targetSprites[i] = -1;
			targetHealth[i] = -1;
			targetTimer[i] = -1;
		}
		if (shotSprites == null) {
			shotSprites = new int[3];
		}
		for (int j = 0; j < 3; ++j) {
			shotSprites[j] = -1;
		}
		hudIcon = 51;
		this.hudIconMode = 1;
		scale = 4109;
		needsRedraw = true;
		livesStyle = -6637;
		livesBackColor = 2132000;
		livesTextColor = 16772096;
		livesFillColor = 16746496;
		livesWarnColor = 16711680;
		if (CityChase.scoreStyles == null) {
			CityChase.scoreStyles = new int[][] {
				{-256, 2132000, 16772096, -1, 16711680}
			,	{-254, 2132000, 16772096, -1, 16711680}
			};
		}
		if (CityChase.progressStyles == null) {
			CityChase.progressStyles = new int[][] {
				{-7661, 2132000, 16772096, 16746496, 16711680}
			,	{-6782, 2132000, 16772096, -1, 16711680}
			,	{-7806, 2132000, 16772096, -1, 16711680}
			,	{-256, 2132000, 16772096, -1, 16711680}
			};
		}
		// Row 0 is only a default; enter and load choose the score row again from demoMode.
		scoreStyle = CityChase.scoreStyles[0][0];
		scoreBackColor = CityChase.scoreStyles[0][1];
		scoreTextColor = CityChase.scoreStyles[0][2];
		scoreFillColor = CityChase.scoreStyles[0][3];
		scoreWarnColor = CityChase.scoreStyles[0][4];
		// Row 3 is the between-attacks style, replaced when startAttack queues its attack's row.
		progressStyle = CityChase.progressStyles[3][0];
		progressBackColor = CityChase.progressStyles[3][1];
		progressTextColor = CityChase.progressStyles[3][2];
		progressFillColor = CityChase.progressStyles[3][3];
		progressWarnColor = CityChase.progressStyles[3][4];
		timeLimit = 67;
		super.expandedRows = 42;
		super.normalRows = 43;
		active = true;
		paused = false;
		// Default ten-entry high-score table, names and scores in matching order from highest to
		// lowest.
		playerNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		playerScores = new String[] {"20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500"};
		highNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		highScores = new String[] {"20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500"};
	}
	
	public boolean enter(final boolean newGame, final boolean isStory, final int mode) {
		BaseScreen.demoMode = isStory;
		this.mode = mode;
		setupScreen();
		// A new game resets the score and maps the single-bit mode to one route set, modes 1, 2, 4
		// and 8 giving sets 0 to 3; any other mode leaves -1, which makes initLevel play all sets.
		// Without newGame initLevel is not called, so route, leg index and health stay as they
		// were.
		if (newGame) {
			super.routeSet = -1;
			super.score = 0;
			switch (this.mode) {
				case 1:
					super.routeSet = 0;
					break;
				case 2:
					super.routeSet = 1;
					break;
				case 4:
					super.routeSet = 2;
					break;
				case 8:
					super.routeSet = 3;
					break;
			}
			initLevel(-1);
		}
		// Demo mode uses score row 0 and otherwise row 1, the same choice load makes.
		scoreStyle = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][0];
		scoreBackColor = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][1];
		scoreTextColor = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][2];
		scoreFillColor = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][3];
		scoreWarnColor = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][4];
		livesShown = CityChase.health;
		livesMax = 100;
		livesLow = false;
		if (!BaseScreen.demoMode) {
			// The shown score is synced only outside demo mode, as in update, which never
			// refreshes it in demo mode.
			super.scoreShown = super.score;
		}
		// Bits 0x1, 0x2 and 0x4 mark lives, score and progress dirty, the same bits update sets,
		// so 7 redraws all three.
		dirtyFlags = 7;
		refresh();
		return true;
	}
	
	/**
	 * Must run before initLevel, which spawns the car at entryX and groundLimit computed here.
	 */
	private static void setupScreen() {
		SpriteEngine.clear(12284090);
		SpriteEngine.scrolling = true;
		SpriteEngine.wrapX = false;
		SpriteEngine.viewX = 0;
		SpriteEngine.wrapY = false;
		SpriteEngine.setViewport(0, GameUtil.HUD_HEIGHT, CityChase.screenWidth, CityChase.viewHeight);
		SpriteEngine.worldWidth = SpriteEngine.baseWidth;
		SpriteEngine.worldHeight = SpriteEngine.baseHeight;
		SpriteEngine.viewY = 0;
		SpriteEngine.fogColor = -3686;

		// The shift binds after the subtraction, so this is worldHeight minus half of
		// (groundHeight - groundMargin); with 40 and 10 the ground sits 15 pixels above the world
		// bottom.
		groundY = SpriteEngine.worldHeight - (SpriteEngine.groundHeight - SpriteEngine.groundMargin >> 1);
		bomberSpawnX = SpriteEngine.baseWidth - SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][0];
		// Additive operators bind before shifts, so each bound is the whole pixel expression
		// shifted; spawnMinX is (bomberSpawnX - baseWidth) << 10, one world width left of the
		// spawn.
		spawnMinX = bomberSpawnX - SpriteEngine.baseWidth << 10;
		spawnMaxX = bomberSpawnX - SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][4] << 10;
		// The top of the spawn box is half a bomber frame height; the bottom keeps two bomber
		// heights plus the car's frame height above the ground.
		spawnMinY = SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][5] >> 1 << 10;
		spawnMaxY = groundY - SpriteEngine.frameRects[SpriteEngine.spriteDefs[43][2]][5] -
				(SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][5] << 1) << 10;

		// The plane frame's left edge lands on baseWidth, just off the right side; planeExitX puts
		// the frame's right edge at 0, just off the left.
		planeStartX = SpriteEngine.baseWidth - SpriteEngine.frameRects[SpriteEngine.spriteDefs[11][2]][0];
		planeExitX = planeStartX - SpriteEngine.baseWidth - SpriteEngine.frameRects[SpriteEngine.spriteDefs[11][2]][4];
		planeStartY = 5 + (SpriteEngine.frameRects[SpriteEngine.spriteDefs[11][2]][5] >> 1);

		// Same placement for the helicopter frame; heliStartY puts the frame top 5 pixels below
		// the world top.
		heliStartX = SpriteEngine.baseWidth - SpriteEngine.frameRects[SpriteEngine.spriteDefs[12][2]][0];
		heliExitX = heliStartX - SpriteEngine.baseWidth - SpriteEngine.frameRects[SpriteEngine.spriteDefs[12][2]][4];
		heliStartY = 5 - SpriteEngine.frameRects[SpriteEngine.spriteDefs[12][2]][1] << 10;
		heliLowestY = groundY - SpriteEngine.frameRects[SpriteEngine.spriteDefs[43][2]][5] +
				SpriteEngine.frameRects[SpriteEngine.spriteDefs[12][2]][1] << 10;
		// The goal x range keeps the helicopter between two frame widths right of its exit and one
		// frame width left of its start.
		heliGoalMinX = heliExitX + (SpriteEngine.frameRects[SpriteEngine.spriteDefs[12][2]][4] << 1) << 10;
		heliGoalMaxX = heliStartX - SpriteEngine.frameRects[SpriteEngine.spriteDefs[12][2]][4] << 10;

		SpriteEngine.focusCamera(screenWidth >> 1, GameUtil.HUD_HEIGHT + (viewHeight >> 1), 36);

		carWidth = SpriteEngine.frameRects[SpriteEngine.spriteDefs[43][2]][4];
		carHeight = SpriteEngine.frameRects[SpriteEngine.spriteDefs[43][2]][5];
		carOffsetX = SpriteEngine.frameRects[SpriteEngine.spriteDefs[43][2]][0];
		carOffsetY = SpriteEngine.frameRects[SpriteEngine.spriteDefs[43][2]][1];
		groundLimit = groundY - (carHeight + carOffsetY);
		// The car enters at entryX, one width left of anchor, stops at lockX half a width right
		// of it, and drives off to maxX. Anchor 100 and width 40 give 60, 120 and 100 + baseWidth,
		// all shifted to fixed point below.
		final int anchor = SpriteEngine.screenRight - carOffsetX;
		lockX = anchor + (carWidth >> 1);
		entryX = anchor - carWidth;
		maxX = anchor + SpriteEngine.baseWidth;
		lockX <<= 10;
		entryX <<= 10;
		maxX <<= 10;
	}
	
	/**
	 * Resets the car and builds the route, then lets advanceRoute move from routeIndex to the next
	 * leg; load passes the saved index so the saved leg is replayed from its start.
	 */
	private void initLevel(final int routeIndex) {
		CityChase.routeIndex = routeIndex;
		health = 100;
		hitFlash = 0;
		blocked = false;
		SpriteEngine.reset();
		// Wheels are spawned before the car and then moved onto its position; update keeps them
		// there each frame.
		CityChase.frontWheelSprite = SpriteEngine.spawn(53, 0, 0, SpriteEngine.frontWheelLayer, 0, 0, 0);
		CityChase.rearWheelSprite = SpriteEngine.spawn(54, 0, 0, SpriteEngine.rearWheelLayer, 0, 0, 0);
		CityChase.playerSprite = SpriteEngine.spawn(43, entryX >> 10, groundLimit, SpriteEngine.playerLayer, 0, 0, 0);
		SpriteEngine.posX[CityChase.frontWheelSprite] = SpriteEngine.posX[CityChase.playerSprite];
		SpriteEngine.posY[CityChase.frontWheelSprite] = SpriteEngine.posY[CityChase.playerSprite];
		SpriteEngine.posX[CityChase.rearWheelSprite] = SpriteEngine.posX[CityChase.playerSprite];
		SpriteEngine.posY[CityChase.rearWheelSprite] = SpriteEngine.posY[CityChase.playerSprite];
		// A chosen set is copied alone; with routeSet -1 all sets are copied back to back, 4 × 3 =
		// 12 legs.
		if (super.routeSet > -1) {
			CityChase.route = new int[CityChase.routeTable[super.routeSet].length][2];
			for (int i = 0; i < CityChase.routeTable[super.routeSet].length; ++i) {
				for (int j = 0; j < 2; ++j) {
					CityChase.route[i][j] = CityChase.routeTable[super.routeSet][i][j];
				}
			}
		} else {
			int legCount = 0;
			for (int k = 0; k < CityChase.routeTable.length; ++k) {
				legCount += CityChase.routeTable[k].length;
			}
			CityChase.route = new int[legCount][2];
			int leg = 0;
			for (int set = 0; set < CityChase.routeTable.length; ++set) {
				for (int i = 0; i < CityChase.routeTable[set].length; ++i) {
					for (int j = 0; j < 2; ++j) {
						CityChase.route[leg][j] = CityChase.routeTable[set][i][j];
					}
					++leg;
				}
			}
		}
		advanceRoute();
		// Queues the between-attacks style for the progress bar, applied by update on its next
		// frame.
		CityChase.pendingProgressStyle = 3;
		hudIcon = 0;
		this.hudIconMode = 0;
		needsRepaint = true;
		SpriteEngine.stateFlags[0] = 0;
		SpriteEngine.setState(-1, 2);
	}
	
	public void advanceRoute() {
		// Text builder 3 holds the banner handed to spawnText, so it is emptied first on both
		// paths.
		GameUtil.textBuilders[3].delete(0, GameUtil.textBuilders[3].length());
		// Past the last leg the car drives right at 3072; update's phase 1 stops it at maxX, then
		// phase 5 ends the run.
		if (++CityChase.routeIndex >= CityChase.route.length) {
			CityChase.phase = 1;
			SpriteEngine.velX[CityChase.playerSprite] = 3072;
			if (BaseScreen.demoMode) {
				GameUtil.textBuilders[3].append(StringTable.strings[74]);
				// Only finishing route set 3 in demo mode sets bit sceneIndex of unlockedScenes;
				// the full twelve-leg route has routeSet -1 and does not.
				if (super.routeSet >= CityChase.routeTable.length - 1 && (ScreenManager.unlockedScenes & 1 << sceneIndex) == 0x0) {
					ScreenManager.unlockedScenes |= 1 << sceneIndex;
				}
				SpriteEngine.storeProgress();
			} else {
				// Outside demo mode the closing banner is string 76 followed by the score.
				GameUtil.textBuilders[3].append(StringTable.strings[76]);
				GameUtil.textBuilders[3].append(super.score);
			}
			SpriteEngine.spawnText(SpriteEngine.baseY + (SpriteEngine.baseHeight >> 1), 32, GameUtil.height, 16, -1, BaseScreen.demoMode ? 6 : 3, false);
			return;
		}
		// Bit 0x4, the bit used elsewhere to discard shots and wheels, is set on the previous
		// leg's helicopter or plane; bombers need nothing here because a bomber leg only ends once
		// every slot has been cleared.
		switch (CityChase.attackType) {
			case 1: {
				if (CityChase.helicopterSprite > -1) {
					SpriteEngine.flags[CityChase.helicopterSprite] |= 0x4;
				}
				CityChase.helicopterSprite = -1;
				break;
			}
			case 2: {
				if (CityChase.planeSprite > -1) {
					SpriteEngine.flags[CityChase.planeSprite] |= 0x4;
				}
				CityChase.planeSprite = -1;
				break;
			}
		}
		CityChase.attackType = CityChase.route[CityChase.routeIndex][0];
		CityChase.level = CityChase.route[CityChase.routeIndex][1];
		CityChase.phase = 0;
		// lockX is already in fixed point, so it compares directly with posX. Phase 0 drives the
		// car toward it at 3072 and snaps it there.
		if (SpriteEngine.posX[CityChase.playerSprite] != lockX) {
			SpriteEngine.velX[CityChase.playerSprite] = ((SpriteEngine.posX[CityChase.playerSprite] < lockX) ? 3072 : -3072);
		} else {
			SpriteEngine.velX[CityChase.playerSprite] = 0;
		}
		CityChase.attacking = false;
		SpriteEngine.setState(2, 3);
		// The leg banner is string 81, 82 or 83 by attack type.
		switch (CityChase.attackType) {
			case 0: {
				GameUtil.textBuilders[3].append(StringTable.strings[81]);
				break;
			}
			case 1: {
				GameUtil.textBuilders[3].append(StringTable.strings[82]);
				break;
			}
			case 2: {
				GameUtil.textBuilders[3].append(StringTable.strings[83]);
				break;
			}
		}
		SpriteEngine.spawnText(SpriteEngine.baseY + (SpriteEngine.baseHeight >> 1), 32, GameUtil.height, 16, -1, 1, true);
	}
	
	/**
	 * Called from update's phase 2 while attacking is false; spawns the leg's enemies with
	 * settings scaled by level and queues the matching progress style.
	 */
	public static void startAttack() {
		CityChase.attacking = true;
		switch (CityChase.attackType) {
			case 0: {
				// one bomber on the first levels, two from level 2 on
				final int bomberCount = Math.min((level >> 1) + 1, 2);
				// Both slots are cleared first so that with one bomber the second stays -1 and
				// update skips it.
				for (int i = 0; i < 2; ++i) {
					targetSprites[i] = -1;
				}
				// horizontal spacing between the bombers
				final int spacing = SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][4] * 3 >> 1;
				for (int j = 0; j < bomberCount; ++j) {
					targetSprites[j] = SpriteEngine.spawn(9, bomberSpawnX, GameUtil.randomBetween(spawnMinY, spawnMaxY) >> 10, SpriteEngine.targetLayer, 1, 0, 0);
					// The second bomber starts j × spacing pixels, shifted to fixed point, to the
					// right of the first.
					SpriteEngine.posX[targetSprites[j]] += j * spacing << 10;
					// A type-10 sprite is attached to each bomber; update copies the bomber's
					// position onto it through nextInList every frame, and both share the blink
					// bit.
					SpriteEngine.attach(SpriteEngine.spawn(10, SpriteEngine.posX[targetSprites[j]] >> 10, SpriteEngine.posY[targetSprites[j]] >> 10, SpriteEngine.targetAltLayer, 1, 0, 0), targetSprites[j]);
					targetGoalX[j] = GameUtil.randomBetween(spawnMinX, spawnMaxX);
					targetGoalY[j] = GameUtil.randomBetween(spawnMinY, spawnMaxY);
					targetHealth[j] = 100;
					targetTimer[j] = 0;
					// Timer 1 is the bomb-drop delay, drawn again from 4000 to 7000 after each
					// drop.
					SpriteEngine.setTimer(targetSprites[j], 1, GameUtil.randomBetween(4000, 7000));
				}
				// Two bombers give 200 progress points; each shot removes 20, so ten hits end the
				// leg.
				CityChase.targetPoints = 100 * bomberCount;
				CityChase.targetPointsMax = CityChase.targetPoints;
				CityChase.pendingProgressStyle = 0;
				break;
			}
			case 1: {
				CityChase.helicopterSprite = SpriteEngine.spawn(12, heliStartX, heliStartY >> 10, SpriteEngine.missileLayer, 2, 0, 0);
				// Helicopter difficulty for levels 0 to 3: max speed 2048 to 4096, fire base 2000
				// to 3000, enemyCount 10 to 20 (13 at level 1), and the ground-unit interval
				// unitInterval from 3000 down to 2000.
				CityChase.heliSpeedMax = 2048 + 2048 * level / 3;
				// Acceleration is one eighth of top speed, so from rest the helicopter needs eight
				// frames to reach it; level 3 gives 4096 and 512.
				CityChase.heliAccel = CityChase.heliSpeedMax >> 3;
				CityChase.heliFireInterval = 2000 + 1000 * level / 3;
				CityChase.enemyCount = 10 + 10 * level / 3;
				CityChase.unitInterval = 2000 + 1000 * (3 - level) / 3;
				// Spreads the helicopter's descent over all kills. After enemyCount kills,
				// heliGoalY has moved level/3 of the way from heliStartY to heliLowestY, and at level 0
				// it does not descend. enemyCount is at least 10, so the divisor is never zero.
				CityChase.heliDescentStep = (heliLowestY - heliStartY) * level / 3 / CityChase.enemyCount;
				// Timers 1 and 2 drive firing and ground units, and are only set if the spawn
				// succeeded.
				if (CityChase.helicopterSprite >= 0) {
					SpriteEngine.setTimer(CityChase.helicopterSprite, 1, CityChase.heliFireInterval);
					SpriteEngine.setTimer(CityChase.helicopterSprite, 2, CityChase.unitInterval);
				}
				CityChase.heliGoalX = GameUtil.randomBetween(CityChase.heliGoalMinX, CityChase.heliGoalMaxX);
				// Starts at its spawn height; each counted kill later lowers heliGoalY by
				// heliDescentStep.
				CityChase.heliGoalY = CityChase.heliStartY;
				CityChase.pendingProgressStyle = 1;
				break;
			}
			case 2: {
				CityChase.planeSprite = SpriteEngine.spawn(11, CityChase.planeStartX, CityChase.planeStartY, SpriteEngine.planeLayer, 2, 0, 0);
				// Levels 0 to 3 give top speed 2048, 2730, 3413, 4096, drop timer 3000, 3333,
				// 3666, 4000 and 5, 6, 8, 10 bombs, the divisions truncating.
				CityChase.planeSpeedMax = 2048 + 2048 * level / 3;
				CityChase.planeAccel = CityChase.planeSpeedMax >> 3;
				CityChase.dropInterval = 3000 + 1000 * level / 3;
				CityChase.dropsLeft = 5 + 5 * level / 3;
				if (CityChase.planeSprite >= 0) {
					SpriteEngine.setTimer(CityChase.planeSprite, 1, CityChase.dropInterval);
				}
				CityChase.pendingProgressStyle = 2;
				break;
			}
		}
		CityChase.blocked = false;
	}
	
	public void paint(final Graphics graphics) {
		SpriteEngine.drawBackground(graphics, 0, GameUtil.HUD_HEIGHT, CityChase.screenWidth, CityChase.viewHeight);
		SpriteEngine.drawSprites(graphics, 0, GameUtil.HUD_HEIGHT, CityChase.screenWidth, CityChase.viewHeight, false, false);
		SpriteEngine.drawOverlay(graphics, 0, GameUtil.HUD_HEIGHT, CityChase.screenWidth, CityChase.viewHeight);
	}	
	
	/**
	 * Runs one frame: blink, landing and level skip, the phase switch, car controls, wheel
	 * placement, the sprite pass with collisions and scrolling, shots, crash handling, and finally
	 * a HUD refresh driven by the flags gathered on the way.
	 */
	public void update() {
		boolean canShoot = false;
		boolean canJump = false;
		boolean targetDestroyed = false;
		boolean healthChanged = false;
		boolean scoreChanged = false;
		boolean progressChanged = false;
		if (hitFlash > 0) {
			--hitFlash;
			if (hitFlash % 2 == 1) {
				// Only the car's bit is tested because the wheels always change together with it.
				if ((SpriteEngine.flags[playerSprite] & 0x8) == 0x0) {
					SpriteEngine.flags[playerSprite] |= 0x8;
					SpriteEngine.flags[frontWheelSprite] |= 0x8;
					SpriteEngine.flags[rearWheelSprite] |= 0x8;
				}
			} else if ((SpriteEngine.flags[playerSprite] & 0x8) != 0x0) {
				SpriteEngine.flags[playerSprite] &= ~0x8;
				SpriteEngine.flags[frontWheelSprite] &= ~0x8;
				SpriteEngine.flags[rearWheelSprite] &= ~0x8;
			}
		}
		// The car takes damage only in phase 2, outside the hitFlash period, and not while cheats
		// and infinite lives are on.
		final boolean vulnerable = phase == 2 && hitFlash <= 0 && (!ScreenManager.cheatsEnabled || !ScreenManager.infiniteLives);
		boolean aircraftOnScreen = false;
		SpriteEngine.scrolling = false;
		SpriteEngine.bgScrollX -= CityChase.drift;
		// Landing is only tested while falling (velY > 0). The car snaps to groundLimit, bit 28 is
		// cleared, and two kind-5 sprites appear at a quarter and three quarters of the car width.
		// With a width of 40 they sit 10 and 30 pixels past carLeft.
		if (CityChase.phase != 4 && playerSprite > -1 && SpriteEngine.velY[playerSprite] > 0 && SpriteEngine.posY[playerSprite] >= groundLimit << 10) {
			SpriteEngine.posY[playerSprite] = groundLimit << 10;
			SpriteEngine.velY[playerSprite] = 0;
			SpriteEngine.flags[playerSprite] &= 0xefffffff;
			SpriteEngine.setAnimation(rearWheelSprite, SpriteEngine.rearWheelLayer, 0, false);
			final int carLeft = (SpriteEngine.posX[playerSprite] >> 10) + carOffsetX;
			spawnSprite(5, carLeft + (carWidth >> 2), groundY, true);
			spawnSprite(5, carLeft + (carWidth - (carWidth >> 2)), groundY, true);
		}
		// Key 0x40 with cheats and level skip on ends the current attack. The counters are zeroed so
		// the next frame's completion test passes for any attack type, and blocked stops every
		// collision until startAttack clears it.
		if (ScreenManager.cheatsEnabled && ScreenManager.levelSkip && (GameUtil.keysDown & 0x40) != 0x0 && CityChase.phase == 2 && !SpriteEngine.isBusy()) {
			CityChase.blocked = true;
			GameUtil.consumeKey(0x40);
			CityChase.enemyCount = 0;
			CityChase.dropsLeft = 0;
			CityChase.targetPoints = 0;
			for (int i = 0; i < 2; ++i) {
				final int target = targetSprites[i];
				if (target > -1) {
					SpriteEngine.flags[target] &= ~0x8;
					// nextInList of a bomber is its attached type-10 sprite.
					SpriteEngine.flags[SpriteEngine.nextInList[target]] &= ~0x8;
					// The mask 0x8fffffff clears bits 28 to 30; 0xefffffff clears bit 28 only.
					SpriteEngine.flags[target] &= 0x8fffffff;
					// Setting bit 28 while the slot is cleared hands the bomber to the unslotted
					// branch of the type-9 case below, which turns it into a ground explosion once
					// it reaches groundY.
					SpriteEngine.flags[target] |= 0x10000000;
					targetSprites[i] = -1;
				}
			}
			progressChanged = true;
		}
		switch (CityChase.phase) {
			case 0: {
				// arrived is true once the car has passed lockX in its direction of travel, or at
				// once if it is not moving; it is then snapped to lockX.
				boolean arrived = false;
				if (SpriteEngine.velX[playerSprite] > 0) {
					if (SpriteEngine.posX[playerSprite] > lockX) {
						arrived = true;
					}
				} else if (SpriteEngine.velX[playerSprite] < 0) {
					if (SpriteEngine.posX[playerSprite] < lockX) {
						arrived = true;
					}
				} else {
					arrived = true;
				}
				if (arrived) {
					SpriteEngine.posX[CityChase.playerSprite] = CityChase.lockX;
					SpriteEngine.velX[CityChase.playerSprite] = 0;
					// The car holds at lockX until the engine reports neither busy nor locked;
					// only then does the attack phase begin.
					if (!SpriteEngine.isBusy() && !SpriteEngine.isLocked()) {
						CityChase.phase = 2;
						break;
					}
				}
				break;
			}
			case 1: {
				// Phase 1 clamps the car at maxX and waits for the engine to go idle before phase
				// 5.
				if (SpriteEngine.posX[CityChase.playerSprite] >= CityChase.maxX) {
					SpriteEngine.posX[CityChase.playerSprite] = CityChase.maxX;
					if (!SpriteEngine.isBusy()) {
						CityChase.phase = 5;
						break;
					}
				}
				break;
			}
			case 2: {
				if (!CityChase.attacking) {
					startAttack();
				}
				// aircraftOnScreen is true while any ground unit (44 to 49), bullet (50) or bomb
				// (52) remains; the helicopter and plane legs wait for it to be false before
				// ending.
				for (int j = SpriteEngine.firstSprite; j > -1; j = SpriteEngine.nextSprite[j]) {
					switch (SpriteEngine.type[j]) {
						case 44:
						case 45:
						case 46:
						case 47:
						case 48:
						case 49:
						case 50:
						case 52: {
							aircraftOnScreen = true;
							break;
						}
					}
				}
				switch (CityChase.attackType) {
					case 0: {
						canShoot = true;
						// All bomber health gone: phase 3 waits on car timer 2 (1000) before
						// advanceRoute, with a 2500 bonus; the other two legs end the same way.
						if (CityChase.targetPoints <= 0) {
							CityChase.phase = 3;
							SpriteEngine.setTimer(CityChase.playerSprite, 2, 1000);
							super.score += 2500;
							scoreChanged = true;
							break;
						}
						for (int k = 0; k < 2; ++k) {
							final int target = targetSprites[k];
							if (target > -1) {
								final int dx = SpriteEngine.posX[target] - targetGoalX[k];
								final int dy = SpriteEngine.posY[target] - targetGoalY[k];
								// 12288 is 12 pixels in fixed point; once within that on both axes
								// a new goal is drawn.
								if (((dx < 0) ? (-dx) : dx) < 12288 && ((dy < 0) ? (-dy) : dy) < 12288) {
									targetGoalX[k] = GameUtil.randomBetween(CityChase.spawnMinX, CityChase.spawnMaxX);
									targetGoalY[k] = GameUtil.randomBetween(CityChase.spawnMinY, CityChase.spawnMaxY);
								}
								final boolean pastGoalX = SpriteEngine.posX[target] > targetGoalX[k];
								final boolean pastGoalY = SpriteEngine.posY[target] > targetGoalY[k];
								// Velocity moves 384 a frame toward the goal and is capped at 3072
								// only in that direction, so reversing from 3072 to -3072 takes 16
								// frames.
								SpriteEngine.velX[target] += (pastGoalX ? -384 : 384);
								SpriteEngine.velY[target] += (pastGoalY ? -384 : 384);
								if (pastGoalX) {
									SpriteEngine.velX[target] = Math.max(-3072, SpriteEngine.velX[target]);
								} else {
									SpriteEngine.velX[target] = Math.min(3072, SpriteEngine.velX[target]);
								}
								if (pastGoalY) {
									SpriteEngine.velY[target] = Math.max(-3072, SpriteEngine.velY[target]);
								} else {
									SpriteEngine.velY[target] = Math.min(3072, SpriteEngine.velY[target]);
								}
								if (SpriteEngine.getTimer(target, 1) <= 0) {
									SpriteEngine.setTimer(target, 1, GameUtil.randomBetween(4000, 7000));
									final int frameWidth = SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][4];
									final int frameHeight = SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][5];
									final int frameX = SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][0];
									final int frameY = SpriteEngine.frameRects[SpriteEngine.spriteDefs[9][2]][1];
									// The bomb drops from the bottom centre of the bomber's frame.
									spawnSprite(1, (SpriteEngine.posX[target] >> 10) + frameX + (frameWidth >> 1), (SpriteEngine.posY[target] >> 10) + frameY + frameHeight, false);
								}
								// After a hit targetTimer counts 8 down to 0 and the blink bit is
								// set on odd counts, so it is on for four of those eight frames.
								SpriteEngine.flags[target] &= ~0x8;
								SpriteEngine.flags[SpriteEngine.nextInList[target]] &= ~0x8;
								if (targetTimer[k] > 0) {
									--targetTimer[k];
									if ((targetTimer[k] & 0x1) != 0x0) {
										SpriteEngine.flags[target] |= 0x8;
										SpriteEngine.flags[SpriteEngine.nextInList[target]] |= 0x8;
									}
								}
							}
						}
						break;
					}
					case 1: {
						canJump = true;
						// After the last kill the helicopter speeds left up to -4096. The leg ends
						// once it is left of heliExitX and no aircraft-type sprite remains.
						if (CityChase.enemyCount <= 0) {
							SpriteEngine.velX[CityChase.helicopterSprite] -= CityChase.heliAccel;
							if (SpriteEngine.velX[CityChase.helicopterSprite] < -4096) {
								SpriteEngine.velX[CityChase.helicopterSprite] = -4096;
							}
							if (SpriteEngine.posX[CityChase.helicopterSprite] >> 10 < CityChase.heliExitX && !aircraftOnScreen) {
								CityChase.phase = 3;
								SpriteEngine.setTimer(CityChase.playerSprite, 2, 1000);
								super.score += 2500;
								scoreChanged = true;
							}
							break;
						}
						if (SpriteEngine.getTimer(CityChase.helicopterSprite, 1) <= 0) {
							// The next bullet comes after a random interval between
							// heliFireInterval/4 and twice heliFireInterval. For example, 2000 gives 500
							// to 4000.
							SpriteEngine.setTimer(CityChase.helicopterSprite, 1, GameUtil.randomBetween(CityChase.heliFireInterval << 1, CityChase.heliFireInterval >> 2));
							spawnSprite(2, SpriteEngine.posX[CityChase.helicopterSprite] >> 10, SpriteEngine.posY[CityChase.helicopterSprite] >> 10, false);
						}
						// Timer 2 releases one ground unit from spawnTable every unitInterval.
						if (SpriteEngine.getTimer(CityChase.helicopterSprite, 2) <= 0) {
							SpriteEngine.setTimer(CityChase.helicopterSprite, 2, CityChase.unitInterval);
							spawnSprite(4, -1, -1, false);
						}
						// A new goal x is drawn once the helicopter has passed the current one in
						// its direction of travel; at rest it is not redrawn.
						if ((SpriteEngine.velX[CityChase.helicopterSprite] < 0 && SpriteEngine.posX[CityChase.helicopterSprite] < CityChase.heliGoalX) || (SpriteEngine.velX[CityChase.helicopterSprite] > 0 && SpriteEngine.posX[CityChase.helicopterSprite] > CityChase.heliGoalX)) {
							CityChase.heliGoalX = GameUtil.randomBetween(CityChase.heliGoalMinX, CityChase.heliGoalMaxX);
						}
						final boolean pastTarget = SpriteEngine.posX[CityChase.helicopterSprite] > CityChase.heliGoalX;
						// Same steering as the bombers: accelerate by heliAccel toward the goal,
						// capped at heliSpeedMax in that direction only.
						SpriteEngine.velX[CityChase.helicopterSprite] += (pastTarget ? (-CityChase.heliAccel) : CityChase.heliAccel);
						if (pastTarget) {
							SpriteEngine.velX[CityChase.helicopterSprite] = Math.max(-CityChase.heliSpeedMax, SpriteEngine.velX[CityChase.helicopterSprite]);
						} else {
							SpriteEngine.velX[CityChase.helicopterSprite] = Math.min(CityChase.heliSpeedMax, SpriteEngine.velX[CityChase.helicopterSprite]);
						}
						// The helicopter only moves down. It descends at heliAccel while above
						// heliGoalY and is clamped once it passes that height.
						if (SpriteEngine.posY[CityChase.helicopterSprite] < CityChase.heliGoalY) {
							SpriteEngine.velY[CityChase.helicopterSprite] = CityChase.heliAccel;
							break;
						}
						if (SpriteEngine.posY[CityChase.helicopterSprite] > CityChase.heliGoalY) {
							SpriteEngine.posY[CityChase.helicopterSprite] = CityChase.heliGoalY;
							SpriteEngine.velY[CityChase.helicopterSprite] = 0;
						}
						break;
					}
					case 2: {
						canJump = true;
						// After the last drop the plane leaves to the left, and the leg ends once
						// it is past planeExitX and no aircraft-type sprite remains.
						if (CityChase.dropsLeft <= 0) {
							SpriteEngine.velX[CityChase.planeSprite] -= CityChase.planeAccel;
							if (SpriteEngine.velX[CityChase.planeSprite] < -4096) {
								SpriteEngine.velX[CityChase.planeSprite] = -4096;
							}
							if (SpriteEngine.posX[CityChase.planeSprite] >> 10 < CityChase.planeExitX && !aircraftOnScreen) {
								CityChase.phase = 3;
								SpriteEngine.setTimer(CityChase.playerSprite, 2, 1000);
								super.score += 2500;
								scoreChanged = true;
							}
							break;
						}
						// The plane chases the car's centre: its x is compared with the car x plus
						// carOffsetX and half the car width, grouped before the shift into fixed
						// point.
						final boolean pastPlayer = SpriteEngine.posX[CityChase.planeSprite] > SpriteEngine.posX[CityChase.playerSprite] + (CityChase.carOffsetX + (SpriteEngine.width[CityChase.playerSprite] >> 1) << 10);
						SpriteEngine.velX[CityChase.planeSprite] += (pastPlayer ? (-CityChase.planeAccel) : CityChase.planeAccel);
						if (pastPlayer) {
							SpriteEngine.velX[CityChase.planeSprite] = Math.max(-CityChase.planeSpeedMax, SpriteEngine.velX[CityChase.planeSprite]);
						} else {
							SpriteEngine.velX[CityChase.planeSprite] = Math.min(CityChase.planeSpeedMax, SpriteEngine.velX[CityChase.planeSprite]);
						}
						if (SpriteEngine.getTimer(CityChase.planeSprite, 1) <= 0) {
							// Each drop counts down dropsLeft, which is the progress value shown
							// for this attack.
							--CityChase.dropsLeft;
							SpriteEngine.setTimer(CityChase.planeSprite, 1, CityChase.dropInterval);
							final int frameHeight = SpriteEngine.frameRects[SpriteEngine.spriteDefs[11][2]][5];
							final int frameY = SpriteEngine.frameRects[SpriteEngine.spriteDefs[11][2]][1];
							// Each bomb drops from the bottom of the plane's frame at the plane's
							// x.
							spawnSprite(1, SpriteEngine.posX[CityChase.planeSprite] >> 10, (SpriteEngine.posY[CityChase.planeSprite] >> 10) + frameY + frameHeight, false);
							progressChanged = true;
						}
						break;
					}
				}
				break;
			}
			case 3: {
				if (SpriteEngine.getTimer(CityChase.playerSprite, 2) <= 0) {
					advanceRoute();
					break;
				}
				break;
			}
			case 4: {
				// Phase 4 ends once the crash code below has removed the car and set playerSprite
				// to -1; the return skips the rest of the frame.
				if (!SpriteEngine.isBusy() && CityChase.playerSprite < 0) {
					if (BaseScreen.demoMode) {
						GameUtil.inGame = false;
						GameUtil.menu.open(-1, -1);
					} else {
						ScreenManager.showMessageBox(124, 123, true, false);
					}
					return;
				}
				break;
			}
			case 5: {
				if (!SpriteEngine.isBusy()) {
					SpriteEngine.endRun();
					return;
				}
				break;
			}
		}
		if (CityChase.phase == 2 || CityChase.phase == 3) {
			// Left and right are key bits 0x1000 and 0x2000; holding both acts like holding
			// neither.
			final boolean leftHeld = (GameUtil.keysDown & 0x1000) != 0x0;
			final boolean rightHeld = (GameUtil.keysDown & 0x2000) != 0x0;
			if (leftHeld && !rightHeld) {
				// Each held frame adds 2048 until the speed reaches 4096, two frames from rest;
				// released, speed falls by 2048 a frame and anything under 2048 becomes 0.
				if (SpriteEngine.velX[CityChase.playerSprite] > -4096) {
					SpriteEngine.velX[CityChase.playerSprite] -= 2048;
				}
			} else if (rightHeld && !leftHeld) {
				if (SpriteEngine.velX[CityChase.playerSprite] < 4096) {
					SpriteEngine.velX[CityChase.playerSprite] += 2048;
				}
			} else if (Math.abs(SpriteEngine.velX[CityChase.playerSprite]) < 2048) {
				SpriteEngine.velX[CityChase.playerSprite] = 0;
			} else if (SpriteEngine.velX[CityChase.playerSprite] > 0) {
				SpriteEngine.velX[CityChase.playerSprite] -= 2048;
			} else if (SpriteEngine.velX[CityChase.playerSprite] < 0) {
				SpriteEngine.velX[CityChase.playerSprite] += 2048;
			}
			// Unary minus binds before the shift, so the limit is (-carOffsetX) << 10. Both
			// limits are pixel positions converted to fixed point.
			if (SpriteEngine.posX[CityChase.playerSprite] < -CityChase.carOffsetX << 10) {
				SpriteEngine.posX[CityChase.playerSprite] = -CityChase.carOffsetX << 10;
				SpriteEngine.velX[CityChase.playerSprite] = 0;
			} else if (SpriteEngine.posX[CityChase.playerSprite] > GameUtil.width - (SpriteEngine.width[CityChase.playerSprite] + CityChase.carOffsetX) << 10) {
				SpriteEngine.posX[CityChase.playerSprite] = GameUtil.width - (SpriteEngine.width[CityChase.playerSprite] + CityChase.carOffsetX) << 10;
				SpriteEngine.velX[CityChase.playerSprite] = 0;
			}
			if (canJump) {
				// Bit 28 (0x10000000) is set by the jump pose and cleared on landing, so a jump
				// can only start from the ground. consumeKey gets the same mask, 0x24000,
				// so one press gives one jump.
				if ((GameUtil.keysDown & 0x24000) != 0x0 && (SpriteEngine.flags[CityChase.playerSprite] & 0x10000000) == 0x0) {
					GameUtil.consumeKey(0x24000);
					SpriteEngine.setVelocity(CityChase.playerSprite, 0, -19513, 0x10000000, -1, -1);
					SpriteEngine.setAnimation(rearWheelSprite, SpriteEngine.rearWheelJumpLayer, 0, false);
				}
			} else if (canShoot && (GameUtil.keysDown & 0x24000) != 0x0 && SpriteEngine.getTimer(CityChase.playerSprite, 1) <= 0) {
				GameUtil.consumeKey(0x24000);
				SpriteEngine.setTimer(CityChase.playerSprite, 1, 1500);
				SpriteEngine.setAnimation(frontWheelSprite, SpriteEngine.sparkLayer, 6, true);
				int freeSlot = -1;
				// The loop keeps the last free slot it sees, so slots fill from index 2 down.
				for (int l = 0; l < 3; ++l) {
					if (shotSprites[l] < 0) {
						freeSlot = l;
					}
				}
				if (freeSlot > -1) {
					shotSprites[freeSlot] = spawnSprite(3, SpriteEngine.posX[CityChase.frontWheelSprite] >> 10, SpriteEngine.posY[CityChase.frontWheelSprite] >> 10, false);
					if (shotSprites[freeSlot] > -1) {
						SpriteEngine.setTimer(shotSprites[freeSlot], 1, 150);
					}
				}
			}
		}
		if (phase != 4) {
			int wheelOffset;
			// On the ground the wheels shift by tilt × 2 / 8 pixels, so a tilt of 20 moves them 5
			// pixels; in the air they stay on the car's x.
			if (CityChase.phase != 4 && CityChase.phase != 5 && SpriteEngine.velY[CityChase.playerSprite] == 0) {
				wheelOffset = GameUtil.tilt * 2 / 8;
			} else {
				wheelOffset = 0;
			}
			SpriteEngine.posX[CityChase.frontWheelSprite] = SpriteEngine.posX[CityChase.playerSprite] + (wheelOffset << 10);
			SpriteEngine.posX[CityChase.rearWheelSprite] = SpriteEngine.posX[CityChase.playerSprite] + (wheelOffset << 10);
			SpriteEngine.posY[CityChase.frontWheelSprite] = SpriteEngine.posY[CityChase.playerSprite];
			SpriteEngine.posY[CityChase.rearWheelSprite] = SpriteEngine.posY[CityChase.playerSprite];
		}
		int playerFrameX;
		int playerFrameY;
		if (CityChase.phase != 4) {
			playerFrameX = SpriteEngine.frameRects[SpriteEngine.spriteDefs[43][2] + SpriteEngine.animFrames[SpriteEngine.anim[CityChase.playerSprite]][SpriteEngine.frame[CityChase.playerSprite]]][0];
			playerFrameY = SpriteEngine.frameRects[SpriteEngine.spriteDefs[43][2] + SpriteEngine.animFrames[SpriteEngine.anim[CityChase.playerSprite]][SpriteEngine.frame[CityChase.playerSprite]]][1];
		} else {
			playerFrameX = (playerFrameY = 0);
		}
		// Main sprite pass: pulls bullets and bombs down, scrolls ground hazards, moves bomber
		// attachments and tests every hazard against the car.
		for (int sprite = SpriteEngine.firstSprite; sprite >= 0; sprite = SpriteEngine.nextSprite[sprite]) {
			int damage = 0;
			// Left-edge offset of the sprite's current frame, used to tell when a ground unit has
			// fully left the screen.
			final int spriteFrameX = SpriteEngine.frameRects[SpriteEngine.spriteDefs[SpriteEngine.type[sprite]][2] + SpriteEngine.animFrames[SpriteEngine.anim[sprite]][SpriteEngine.frame[sprite]]][0];
			switch (SpriteEngine.type[sprite]) {
				case 50: {
					// Subtracting -512 adds 512 to velY each frame, pulling bullets and bombs
					// down.
					SpriteEngine.velY[sprite] -= -512;
					break;
				}
				case 52: {
					SpriteEngine.velY[sprite] -= -512;
					break;
				}
			}
			switch (SpriteEngine.type[sprite]) {
				case 5:
				case 6: {
					// Type 5 and 6 sprites scroll left at 1.5 × scrollSpeed, which is 11520 per
					// frame on a 240-pixel display.
					SpriteEngine.posX[sprite] -= CityChase.scrollSpeed + (CityChase.scrollSpeed >> 1);
					// Contact costs 1 health and adds 2 to hitFlash; since vulnerable needs
					// hitFlash at 0, a sprite resting on the car can hit only every other frame.
					// Flag 0x40 marks remains that no longer hurt.
					if (!CityChase.blocked && vulnerable && (SpriteEngine.flags[sprite] & 0x40) == 0x0 && SpriteEngine.hitTest(sprite, CityChase.playerSprite, 3, 8)) {
						--health;
						hitFlash += 2;
						if (health < 0) {
							health = 0;
						}
						healthChanged = true;
						break;
					}
					break;
				}
				case 9: {
					SpriteEngine.posX[SpriteEngine.nextInList[sprite]] = SpriteEngine.posX[sprite];
					SpriteEngine.posY[SpriteEngine.nextInList[sprite]] = SpriteEngine.posY[sprite];
					int slot = -1;
					for (int m = 0; m < 2; ++m) {
						if (targetSprites[m] == sprite) {
							slot = m;
						}
					}
					if (slot > -1) {
						// hitByShot consumes at most one shot per call, so a bomber loses at most
						// 20 per frame.
						if (CityChase.phase == 2 && hitByShot(sprite)) {
							if (targetTimer[slot] == 0) {
								// The blink starts only if none is running, so further hits do not
								// restart it.
								targetTimer[slot] = 8;
							}
							targetHealth[slot] -= 20;
							CityChase.targetPoints -= 20;
							super.score += 250;
							scoreChanged = true;
							if (targetHealth[slot] <= 0) {
								// targetHealth is now 0 or below, and subtracting it adds back any
								// overshoot so targetPoints stays the sum of what is left; with
								// 20-point hits on 100 health it lands exactly on 0 and adds
								// nothing.
								CityChase.targetPoints -= targetHealth[slot];
								SpriteEngine.flags[sprite] &= ~0x8;
								SpriteEngine.flags[SpriteEngine.nextInList[sprite]] &= ~0x8;
								targetSprites[slot] = -1;
								SpriteEngine.flags[sprite] &= 0x8fffffff;
								SpriteEngine.flags[sprite] |= 0x10000000;
								targetDestroyed = true;
							}
							progressChanged = true;
						}
						break;
					} else {
						// Unslotted bombers are destroyed ones falling; at groundY each becomes a
						// type-5 ground explosion marked 0x40 so it does no damage, and its
						// attachment is discarded.
						if (SpriteEngine.posY[sprite] >> 10 >= groundY) {
							SpriteEngine.type[sprite] = 5;
							SpriteEngine.posY[sprite] = groundY << 10;
							SpriteEngine.velX[sprite] = SpriteEngine.velY[sprite] = 0;
							SpriteEngine.flags[sprite] &= 0xefffffff;
							SpriteEngine.flags[sprite] |= 0x40;
							SpriteEngine.setAnimation(sprite, SpriteEngine.explodeLayer, 0, true);
							SpriteEngine.flags[SpriteEngine.nextInList[sprite]] |= 0x4;
							SpriteEngine.detach(SpriteEngine.nextInList[sprite], sprite);
							break;
						}
						break;
					}
				}
				case 49: {
					// Cases 49 to 48 fall through: type 49 does 5 damage and the other ground
					// units 10, and outside phase 2 they do none.
					damage = 5;
				}
				case 44: {
					if (damage == 0) {
						damage = 10;
					}
				}
				case 45: {
					if (damage == 0) {
						damage = 10;
					}
				}
				case 46: {
					if (damage == 0) {
						damage = 10;
					}
				}
				case 47: {
					if (damage == 0) {
						damage = 10;
					}
				}
				case 48: {
					if (damage == 0) {
						damage = 10;
					}
					if (CityChase.phase != 2) {
						damage = 0;
					}
					// The unit is discarded once its frame's right edge is left of 0.
					if (SpriteEngine.posX[sprite] >> 10 < -(SpriteEngine.width[sprite] + spriteFrameX)) {
						SpriteEngine.flags[sprite] |= 0x4;
						break;
					}
					// A unit falling below the ground is put back on it and launched again with
					// the same arguments used for a type-49 unit that hits the car.
					if (SpriteEngine.velY[sprite] > 0 && SpriteEngine.posY[sprite] > groundY << 10) {
						SpriteEngine.posY[sprite] = groundY << 10;
						SpriteEngine.launch(sprite, 176, 15952, 0x10000000, -1, -1);
					}
					if (!CityChase.blocked && CityChase.phase == 2 && (SpriteEngine.flags[sprite] & 0x40) == 0x0) {
						final int obstacleX = SpriteEngine.posX[sprite] >> 10;
						final int obstacleTop = (SpriteEngine.posY[sprite] >> 10) + SpriteEngine.frameRects[SpriteEngine.spriteDefs[SpriteEngine.type[sprite]][2] + SpriteEngine.animFrames[SpriteEngine.anim[sprite]][SpriteEngine.frame[sprite]]][1];
						final int playerLeft = (SpriteEngine.posX[CityChase.playerSprite] >> 10) + CityChase.carOffsetX;
						final int playerRight = playerLeft + SpriteEngine.width[CityChase.playerSprite];
						final int playerBottom = (SpriteEngine.posY[CityChase.playerSprite] >> 10) + SpriteEngine.height[CityChase.playerSprite] + CityChase.carOffsetY;
						// A hit needs the unit's x between the car's frame edges and the car's
						// bottom at or below the unit's top, so a car high enough in a jump clears
						// it; flag 0x40 makes each unit hit only once.
						if (obstacleX >= playerLeft && obstacleX <= playerRight && playerBottom >= obstacleTop) {
							SpriteEngine.flags[sprite] |= 0x40;
							if (SpriteEngine.type[sprite] == 49) {
								SpriteEngine.launch(sprite, 176, 15952, 0x10000000, -1, -1);
							} else {
								SpriteEngine.setAnimation(sprite, SpriteEngine.deathLayer, 0, true);
								if (SpriteEngine.type[sprite] == 47) {
									SpriteEngine.flags[sprite] |= 0x2;
									SpriteEngine.flags[sprite] &= ~0x1;
								}
							}
							// Damage plays a sound and starts a 16-frame blink unless it brings
							// health to 0, where the crash code takes over.
							if (vulnerable) {
								CityChase.health -= damage;
								if (CityChase.health <= 0) {
									CityChase.health = 0;
								} else {
									GameUtil.soundPlayer.playSound((byte) 5, 128, 1);
									CityChase.hitFlash = 16;
								}
								healthChanged = true;
							}
						}
					}
					// Ground units scroll at the same 1.5 × scrollSpeed as types 5 and 6.
					SpriteEngine.posX[sprite] -= CityChase.scrollSpeed + (CityChase.scrollSpeed >> 1);
					break;
				}
				case 50:
				case 52: {
					boolean stopped = false;
					boolean absorbed = false;
					// A bullet or bomb that reaches the ground stops; in the plane leg each bomb
					// that lands scores 100.
					if (SpriteEngine.posY[sprite] >> 10 > groundY) {
						stopped = true;
						SpriteEngine.posY[sprite] = groundY << 10;
						if (CityChase.phase == 2 && CityChase.attackType == 2) {
							super.score += 100;
							scoreChanged = true;
						}
					} else if (CityChase.phase != 4) {
						// In the bomber leg a shot can destroy a bomb for 50 points.
						if (CityChase.attackType == 0 && SpriteEngine.type[sprite] == 52 && hitByShot(sprite)) {
							stopped = true;
							absorbed = true;
							if (CityChase.phase == 2) {
								super.score += 50;
								scoreChanged = true;
							}
						}
						// A bomb touching the car costs 20 health; a type-50 sprite touching it is
						// removed instead, counts as one of enemyCount, lowers heliGoalY by
						// heliDescentStep, bursts into debris and scores 150.
						if (!stopped && !CityChase.blocked && CityChase.phase == 2 && SpriteEngine.hitTest(sprite, CityChase.playerSprite, (SpriteEngine.type[sprite] == 52) ? 3 : 2, 8)) {
							if (SpriteEngine.type[sprite] == 52) {
								stopped = true;
								absorbed = true;
								if (vulnerable) {
									CityChase.health -= 20;
									if (CityChase.health <= 0) {
										CityChase.health = 0;
									} else {
										CityChase.hitFlash = 16;
									}
									healthChanged = true;
								}
							} else {
								SpriteEngine.flags[sprite] |= 0x4;
								CityChase.heliGoalY += CityChase.heliDescentStep;
								spawnSprite(8, SpriteEngine.posX[sprite] >> 10, SpriteEngine.posY[sprite] >> 10, true);
								--CityChase.enemyCount;
								progressChanged = true;
								super.score += 150;
								scoreChanged = true;
								if (CityChase.enemyCount <= 0) {
									targetDestroyed = true;
								}
							}
						}
					}
					// A stopped sprite becomes a type-6 ground hazard playing the explosion;
					// absorbed ones also get 0x40 so their remains do no damage, while a bomb that
					// simply landed can still cost 1 health per contact.
					if (stopped) {
						SpriteEngine.type[sprite] = 6;
						if (SpriteEngine.posY[sprite] > groundY << 10) {
							SpriteEngine.posY[sprite] = groundY << 10;
						}
						SpriteEngine.velX[sprite] = SpriteEngine.velY[sprite] = 0;
						SpriteEngine.flags[sprite] &= 0xefffffff;
						SpriteEngine.flags[sprite] |= (0x1 | (absorbed ? 0x40 : 0));
						SpriteEngine.setAnimation(sprite, SpriteEngine.explodeLayer, 0, true);
						break;
					}
					break;
				}
			}
		}
		for (int n = 0; n < 3; ++n) {
			final int shot = shotSprites[n];
			if (shot > -1) {
				// A shot is discarded when fully above the top; otherwise velY falls by 512 a
				// frame, speeding it upward.
				if ((SpriteEngine.posY[shot] >> 10) + SpriteEngine.height[shot] < 0) {
					SpriteEngine.flags[shot] |= 0x4;
					shotSprites[n] = -1;
				} else {
					SpriteEngine.velY[shot] -= 512;
				}
			}
		}
		// Health 0 during phase 2 starts the crash once: the wheels are removed, the car is pushed
		// left at scrollSpeed and phase 4 begins.
		if (CityChase.health == 0) {
			if (CityChase.phase == 2) {
				if (SpriteEngine.posY[CityChase.playerSprite] > groundY << 10) {
					SpriteEngine.posY[CityChase.playerSprite] = groundY << 10;
				}
				// The car is thrown up with the jump impulse and pushed left at scrollSpeed while
				// its crash animation plays.
				SpriteEngine.setVelocity(CityChase.playerSprite, 0, -19513, 0x10000000, -1, -1);
				SpriteEngine.velX[CityChase.playerSprite] = -CityChase.scrollSpeed;
				CityChase.hitFlash = 0;
				SpriteEngine.setAnimation(CityChase.playerSprite, SpriteEngine.crashLayer, 0, true);
				// From here car timer 1 paces the trailing explosions instead of the shot
				// cooldown.
				SpriteEngine.setTimer(CityChase.playerSprite, 1, 250);
				final int explosion = SpriteEngine.spawn(5, SpriteEngine.posX[CityChase.playerSprite] >> 10, SpriteEngine.posY[CityChase.playerSprite] >> 10, SpriteEngine.explodeLayer, 1, 0, 0);
				if (explosion > -1) {
					// Unary minus applies before the shift, so for scrollSpeed 7680 this is -7680 >>
					// 2 = -1920.
					SpriteEngine.velX[explosion] = -CityChase.scrollSpeed >> 2;
				}
				// The wheels are discarded, so the crash shows the body alone.
				SpriteEngine.flags[CityChase.frontWheelSprite] |= 0x4;
				SpriteEngine.flags[CityChase.rearWheelSprite] |= 0x4;
				healthChanged = true;
				CityChase.phase = 4;
				GameUtil.soundPlayer.playSound((byte) 6, 128, 1);
			} else if (CityChase.phase == 4 && CityChase.playerSprite > -1) {
				// Once the car is fully off the left edge it is discarded and playerSprite becomes
				// -1, which phase 4 above waits for; the banner is string 79 in demo mode, or
				// string 80 with the score.
				if ((SpriteEngine.posX[CityChase.playerSprite] >> 10) + CityChase.carWidth < 0) {
					SpriteEngine.flags[CityChase.playerSprite] |= 0x4;
					CityChase.playerSprite = -1;
					GameUtil.textBuilders[3].delete(0, GameUtil.textBuilders[3].length());
					if (BaseScreen.demoMode) {
						GameUtil.textBuilders[3].append(StringTable.strings[79]);
					} else {
						GameUtil.textBuilders[3].append(StringTable.strings[80]);
						GameUtil.textBuilders[3].append(super.score);
					}
					SpriteEngine.spawnText(SpriteEngine.baseY + (SpriteEngine.baseHeight >> 1), 32, GameUtil.height, 16, -1, BaseScreen.demoMode ? 2 : 3, false);
				} else {
					if (SpriteEngine.velY[CityChase.playerSprite] > 0 && SpriteEngine.posY[CityChase.playerSprite] >= CityChase.groundLimit << 10) {
						SpriteEngine.posY[CityChase.playerSprite] = CityChase.groundLimit << 10;
						// Each landing bounces back at half speed; velY 8000 becomes -4000, since
						// unary minus applies before the shift.
						SpriteEngine.velY[CityChase.playerSprite] = -SpriteEngine.velY[CityChase.playerSprite] >> 1;
					}
					// Every 250 on car timer 1 another explosion spawns and drifts left at a
					// quarter of scrollSpeed.
					if (SpriteEngine.getTimer(CityChase.playerSprite, 1) <= 0) {
						SpriteEngine.setTimer(CityChase.playerSprite, 1, 250);
						final int explosion = SpriteEngine.spawn(6, SpriteEngine.posX[CityChase.playerSprite] >> 10, SpriteEngine.posY[CityChase.playerSprite] >> 10, SpriteEngine.explodeLayer, 1, 0, 0);
						if (explosion > -1) {
							SpriteEngine.velX[explosion] = -CityChase.scrollSpeed >> 2;
						}
					}
				}
			}
		}
		// The HUD icon is 51 in the bomber leg and 53 in the others during phase 2, else 0; it
		// only changes while the engine is idle.
		int newIcon = 0;
		int newState = 0;
		if (CityChase.phase == 2) {
			switch (CityChase.attackType) {
				case 0: {
					newIcon = 51;
					newState = 1;
					break;
				}
				case 1:
				case 2: {
					newIcon = 53;
					newState = 1;
					break;
				}
			}
		}
		if (!SpriteEngine.isBusy() && (hudIcon != newIcon || this.hudIconMode != newState)) {
			hudIcon = newIcon;
			this.hudIconMode = newState;
			needsRepaint = true;
		}
		if (healthChanged || forceRedraw) {
			livesShown = CityChase.health;
			livesMax = 100;
			// livesMax is 100, so this is true at health 20 or less.
			livesLow = (CityChase.health * 100 / livesMax <= 20);
			dirtyFlags |= 0x1;
		}
		// In demo mode the score is never refreshed here.
		if (!BaseScreen.demoMode && (scoreChanged || forceRedraw)) {
			super.scoreShown = super.score;
			dirtyFlags |= 0x2;
		}
		// Applies one progressStyles row once: row 3 after initLevel, and the attack type's row after
		// startAttack.
		if (CityChase.pendingProgressStyle > -1) {
			progressStyle = CityChase.progressStyles[CityChase.pendingProgressStyle][0];
			progressBackColor = CityChase.progressStyles[CityChase.pendingProgressStyle][1];
			progressTextColor = CityChase.progressStyles[CityChase.pendingProgressStyle][2];
			progressFillColor = CityChase.progressStyles[CityChase.pendingProgressStyle][3];
			progressWarnColor = CityChase.progressStyles[CityChase.pendingProgressStyle][4];
			super.progressLow = false;
			SpriteEngine.setState(2, 2);
			progressChanged = true;
			CityChase.pendingProgressStyle = -1;
		}
		// Progress shows remaining bomber health, helicopter enemies left or bombs left; only the
		// bomber leg sets progressMax and the warning, and targetPointsMax is at least 100 once
		// attacking, so the division never meets zero. 40 of 200 is 20 percent, which turns the
		// warning on.
		if ((progressChanged || forceRedraw) && CityChase.phase == 2 && CityChase.attacking) {
			switch (CityChase.attackType) {
				case 0: {
					super.progress = CityChase.targetPoints;
					super.progressMax = CityChase.targetPointsMax;
					super.progressLow = (CityChase.targetPoints * 100 / CityChase.targetPointsMax <= 20);
					break;
				}
				case 1: {
					super.progress = CityChase.enemyCount;
					break;
				}
				case 2: {
					super.progress = CityChase.dropsLeft;
					break;
				}
			}
			dirtyFlags |= 0x4;
		}
		// forceRedraw lasts one frame, making lives, score and progress refresh even without
		// changes.
		forceRedraw = false;
	}
	
	/**
	 * Spawns by kind: 1 a bomb (type 52) drifting left at 512, 2 a bullet (type 50) at -2048, 3 a
	 * car shot (type 55) with a sound, 4 a random ground unit, 5 a type-8 sprite moving left at
	 * scrollSpeed, 8 a burst of type-51 debris. Kind 4 ignores x and y. Returns the index of the
	 * last sprite spawned, or -1 if none was or the kind is unknown.
	 */
	public int spawnSprite(final int kind, final int x, final int y, final boolean effect) {
		int spawn = -1;
		switch (kind) {
			case 1: {
				spawn = SpriteEngine.spawn(52, x, y, SpriteEngine.bombLayer, 0, 0, 0);
				if (spawn > -1) {
					SpriteEngine.velX[spawn] = -512;
					break;
				}
				break;
			}
			case 2: {
				spawn = SpriteEngine.spawn(50, x, y, SpriteEngine.bulletLayer, 0, 0, 0);
				if (spawn > -1) {
					SpriteEngine.velX[spawn] = -2048;
					break;
				}
				break;
			}
			case 3: {
				spawn = SpriteEngine.spawn(55, x, y, SpriteEngine.spareLayer, 0, 0, 0);
				GameUtil.soundPlayer.playSound((byte) 4, 128, 1);
				break;
			}
			case 4: {
				int row;
				do {
					row = GameUtil.randomInt(6);
				} while (spawnTable[row][1] > CityChase.level);
				// The unit's frame left edge starts at baseWidth, just off the right side, with
				// its position on groundY.
				spawn = SpriteEngine.spawn(spawnTable[row][0], SpriteEngine.baseWidth - SpriteEngine.frameRects[SpriteEngine.spriteDefs[spawnTable[row][0]][2]][0], CityChase.groundY, SpriteEngine.aircraftLayer, 1, 0, 0);
				break;
			}
			case 5: {
				spawn = SpriteEngine.spawn(8, x, y, SpriteEngine.shotLayer, 0, 0, 0);
				if (spawn > -1) {
					SpriteEngine.velX[spawn] = -CityChase.scrollSpeed;
					break;
				}
				break;
			}
			case 8: {
				final int spread = SpriteEngine.frameRects[SpriteEngine.spriteDefs[50][2]][4] >> 1;
				// Spawns 5 to 10 debris sprites on three layers, spread by half the type-50 frame
				// width and moving left at 1 to 2 times scrollSpeed. The vertical range comes from
				// fogColor (-3686), giving ±3686.
				for (int count = GameUtil.randomBetween(5, 10), i = 0; i < count; ++i) {
					final int layer = SpriteEngine.minionLayer + GameUtil.randomInt(3);
					spawn = SpriteEngine.spawn(51, x + GameUtil.randomBetween(-spread, spread), y + GameUtil.randomBetween(-spread, spread), layer, 1, 0, 0);
					if (spawn > -1) {
						SpriteEngine.velX[spawn] = -GameUtil.randomBetween(CityChase.scrollSpeed << 1, CityChase.scrollSpeed);
						SpriteEngine.velY[spawn] = GameUtil.randomBetween(-SpriteEngine.fogColor, SpriteEngine.fogColor);
					}
				}
				break;
			}
		}
		return spawn;
	}
	
	/**
	 * Tests the three shots in slot order and consumes only the first one touching the sprite: its
	 * slot is freed and it becomes a type-6 explosion with flags 0x41, the 0x40 part keeping its
	 * remains from hurting the car. Returns whether any shot hit.
	 */
	public static boolean hitByShot(final int sprite) {
		for (int i = 0; i < 3; ++i) {
			final int shot = shotSprites[i];
			if (shot > -1 && SpriteEngine.hitTest(shot, sprite, 0, 0)) {
				CityChase.shotSprites[i] = -1;
				SpriteEngine.type[shot] = 6;
				SpriteEngine.velX[shot] = SpriteEngine.velY[shot] = 0;
				SpriteEngine.flags[shot] |= 0x41;
				SpriteEngine.setAnimation(shot, SpriteEngine.explodeLayer, 0, true);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes score, route set, mode, side, leg index and health in this order, and load reads
	 * them back in the same order.
	 */
	public void save(final DataOutputStream out) throws IOException {
		// A null stream writes nothing.
		if (out != null) {
			out.writeInt(super.score);
			out.writeInt(super.routeSet);
			out.writeInt(mode);
			out.writeBoolean(BaseScreen.demoMode);
			// Stored minus one so that load's initLevel and advanceRoute land on the same leg: at
			// leg 2 it writes 1, and load advances 1 to 2. A finished route stores route.length -
			// 1 and finishes again on load.
			out.writeInt(CityChase.routeIndex - 1);
			out.writeInt(CityChase.health);
		}
	}
	
	public void load(final DataInputStream source) throws IOException {
		// With a null stream the score, route set, mode and demo flag are kept, and the route
		// starts from leg 0 with full health.
		int savedRouteIndex = -1;
		int savedHealth = 100;
		if (source != null) {
			super.score = source.readInt();
			super.routeSet = source.readInt();
			mode = source.readInt();
			BaseScreen.demoMode = source.readBoolean();
			savedRouteIndex = source.readInt();
			savedHealth = source.readInt();
		}
		// setupScreen must run first because initLevel spawns the car at entryX and groundLimit
		// computed there; the saved leg restarts from its beginning, as phase and enemy state are
		// not stored.
		setupScreen();
		initLevel(savedRouteIndex);
		// Set after initLevel, which resets health to 100.
		CityChase.health = savedHealth;
		needsRepaint = true;
		scoreStyle = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][0];
		scoreBackColor = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][1];
		scoreTextColor = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][2];
		scoreFillColor = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][3];
		scoreWarnColor = CityChase.scoreStyles[BaseScreen.demoMode ? 0 : 1][4];
		progress = (super.scoreShown = (livesShown = 0));
		super.progressMax = (scoreMax = (livesMax = 1));
		super.dirtyFlags = 7;
		refresh();
	}
}
