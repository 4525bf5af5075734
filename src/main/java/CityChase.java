import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class CityChase extends BaseScreen {
	private static int attackType = -1;
	private static boolean attacking = false;
	private static boolean blocked = false;
	/**
	 * One row per route set, chosen from mode 1, 2, 4 or 8. Each entry is a leg {attack type,
	 * level}: type 0 uses the type-9 targets, 1 the helicopter, 2 the plane.
	 */
	private static final int[][][] routeTable = new int[][][] {
		{{2, 0}, {1, 0}, {0, 0}}
	,	{{1, 1}, {2, 1}, {0, 1}}
	,	{{2, 2}, {1, 2}, {0, 2}}
	,	{{1, 3}, {2, 3}, {0, 3}}
	};
	private static int[][] route = null;
	private static int routeIndex;
	private static int level;
	private static int phase;
	
	/**
	 * Speeds use 10 fractional bits. For a 240-pixel display fallSpeed = 245760/32 = 7680 and
	 * drift = 20480.
	 */
	private static final int fallSpeed = (GameUtil.displayWidth<<10) / 32;
	private static final int drift = (GameUtil.displayWidth<<10) / 12;
	private static int groundY;

	/**
	 * Each row is {sprite type, minimum level} for the ground units spawned by spawnSprite kind 4.
	 */
	private static final int spawnTable[][] = new int[][] {
		{49, 0}
	,	{46, 0}
	,	{48, 1}
	,	{47, 1}
	,	{44, 2}
	,	{45, 3}
	};
	
	private static int frontWheelSprite = -1;
	private static int rearWheelSprite = -1;
	private static int playerSprite = -1;
	private static int spareSprite = -1;
	private static int extraSprite = -1;
	private static int planeSprite = -1;
	private static int helicopterSprite = -1;
	private static int lockX;
	private static int shadowX;
	private static int maxX;
	
	private static int health;
	private static int hitFlash;
	
	private static int carHalfWidth;
	private static int carHeightB;
	private static int carWidthBase;
	private static int wheelSpan;
	private static int groundLimit;
	private static int[] sideSprites = null;
	
	private static int[] targetSprites = null;
	private static int[] targetHealth = null;
	private static int[] targetTimer = null;
	private static int[] targetGoalX = null;
	private static int[] targetGoalY = null;
	private static int targetPoints;
	private static int targetPointsMax;
	private static int spawnX;
	private static int spawnMinX;
	private static int spawnMaxX;
	private static int spawnMinY;
	private static int spawnMaxY;
	
	private static int sideSpeedA;
	private static int dropOffset;
	private static int attackX;	
	private static int attackDrop;
	
	private static int speedCapY;
	private static int accelY;
	private static int targetSpeed3;
	private static int remainingY;
	private static int enemyCount;
	private static int sideX;
	private static int sideStopX;
	private static int stepDelta;
	private static int sideBaseY;
	private static int sideY;
	private static int randMaxX;	
	private static int randMinX;
	private static int randTargetX;
	private static int sideTargetY;
	private static int sideSpeedMax;
	private static int sideAccel;
	private static int sideSpeedBase;
	/**
	 * viewHeight leaves out the top 22 rows, and the viewport starts at y 22.
	 */
	public static final int screenWidth;
	public static final int viewHeight;	
	private static int[][] stateParams;
	private static int[][] colorTable;
	private static int pendingState = -1;	
	
	static {
		stateParams = (int[][])null;
		colorTable = (int[][])null;
		
		screenWidth = GameUtil.displayWidth;
		viewHeight = GameUtil.displayHeight - 22;
	}
	
	/**
	 * Maps each single-bit mode to icon 63 to 66. Any other value gives 67.
	 */
	public int colorForMask(int mask) {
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
	 * The static arrays are allocated once and reset on every construction, so all instances share
	 * the same target and shot slots.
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
		if (sideSprites == null) {
			sideSprites = new int[3];
		}
		for (int j = 0; j < 3; ++j) {
			sideSprites[j] = -1;
		}
		menuIcon = 51;
		this.menuState = 1;
		barColor = 4109;
		scrollable = true;
		tint = -6637;
		colorA = 2132000;
		colorB = 16772096;
		colorC = 16746496;
		colorD = 16711680;
		if (CityChase.colorTable == null) {
			CityChase.colorTable = new int[][] {
				{-256, 2132000, 16772096, -1, 16711680}
			,	{-254, 2132000, 16772096, -1, 16711680}
			};
		}
		if (CityChase.stateParams == null) {
			CityChase.stateParams = new int[][] {
				{-7661, 2132000, 16772096, 16746496, 16711680}
			,	{-6782, 2132000, 16772096, -1, 16711680}
			,	{-7806, 2132000, 16772096, -1, 16711680}
			,	{-256, 2132000, 16772096, -1, 16711680}
			};
		}
		bg = CityChase.colorTable[0][0];
		border = CityChase.colorTable[0][1];
		fill = CityChase.colorTable[0][2];
		accent = CityChase.colorTable[0][3];
		text = CityChase.colorTable[0][4];
		altBg = CityChase.stateParams[3][0];
		altBorder = CityChase.stateParams[3][1];
		altFill = CityChase.stateParams[3][2];
		altAccent = CityChase.stateParams[3][3];
		altText = CityChase.stateParams[3][4];
		defaultCursor = 67;
		super.leftKey = 42;
		super.rightKey = 43;
		active = true;
		paused = false;
		highNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		highScores = new String[] {"20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500"};
		defaultNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		defaultScores = new String[] {"20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500"};
	}
	
	/**
	 * When resuming (newGame false) the current leg is kept, and only the colours and the health
	 * display are refreshed.
	 */
	public boolean startGame(final boolean newGame, final boolean playerSide, final int mode) {
		BaseScreen.playerSide = playerSide;
		this.mode = mode;
		setupScreen();
		if (newGame) {
			super.routeSet = -1;
			super.score = 0;
			// Only the single-bit modes 1, 2, 4 and 8 pick a route set. Any other mode leaves
			// routeSet at -1, which plays every route set in turn.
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
			// Passes -1 because advanceRoute increments first, so play starts at leg 0.
			initLevel(-1);
		}
		bg = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][0];
		border = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][1];
		fill = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][2];
		accent = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][3];
		text = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][4];
		healthValue = CityChase.health;
		healthMax = 100;
		lowHealth = false;
		if (!BaseScreen.playerSide) {
			super.displayScore = super.score;
		}
		dirtyFlags = 7;
		rebuildView();
		return true;
	}
	
	private static void setupScreen() {
		SpriteEngine.clear(12284090);
		SpriteEngine.setScrolling(true);
		SpriteEngine.wrapX = false;
		SpriteEngine.scrollX = 0;
		SpriteEngine.wrapY = false;
		SpriteEngine.setViewport(0, 22, CityChase.screenWidth, CityChase.viewHeight);
		SpriteEngine.viewWidth = SpriteEngine.baseWidth;
		SpriteEngine.viewHeight = SpriteEngine.baseHeight;
		SpriteEngine.scrollOffset = 0;
		SpriteEngine.fogColor = -3686;

		// Shifts bind looser than + and -, so each whole difference is shifted, as in (a - b) >> 1
		// and (a - b) << 10.
		groundY = SpriteEngine.viewHeight - (SpriteEngine.screenHeight - SpriteEngine.margin >> 1);
		spawnX = SpriteEngine.baseWidth - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][0];
		// Bounds for bomber goals, already in fixed point.
		spawnMinX = spawnX - SpriteEngine.baseWidth << 10;
		spawnMaxX = spawnX - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][4] << 10;
		spawnMinY = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][5] >> 1 << 10;
		spawnMaxY = groundY - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][5] -
				(SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][5] << 1) << 10;

		final int dropRange = attackX = SpriteEngine.baseWidth - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[11][2]][0];
		attackDrop = dropRange - SpriteEngine.baseWidth - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[11][2]][4];
		dropOffset = 5 + (SpriteEngine.spriteFrames[SpriteEngine.typeFrames[11][2]][5] >> 1);

		final int strafeBase = sideX = SpriteEngine.baseWidth - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[12][2]][0];
		sideStopX = strafeBase - SpriteEngine.baseWidth - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[12][2]][4];
		sideBaseY = 5 - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[12][2]][1] << 10;
		sideY = groundY - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][5] +
				SpriteEngine.spriteFrames[SpriteEngine.typeFrames[12][2]][1] << 10;
		randMaxX = sideStopX + (SpriteEngine.spriteFrames[SpriteEngine.typeFrames[12][2]][4] << 1) << 10;
		randMinX = sideX - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[12][2]][4] << 10;

		SpriteEngine.setAnchor(0 + (screenWidth >> 1), 22 + (viewHeight >> 1), 36);

		carWidthBase = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][4];
		wheelSpan = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][5];
		carHalfWidth = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][0];
		carHeightB = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][1];
		// groundLimit is the car's y at which its wheels rest on groundY.
		groundLimit = groundY - (wheelSpan + carHeightB);
		// The car enters at shadowX, one width left of anchor, stops at lockX half a width right
		// of it, and drives off to maxX. Anchor 100 and width 40 give 60, 120 and 100 + baseWidth,
		// all shifted to fixed point below.
		final int anchor = SpriteEngine.screenRight - carHalfWidth;
		lockX = anchor + (carWidthBase >> 1);
		shadowX = anchor - carWidthBase;
		maxX = anchor + SpriteEngine.baseWidth;
		lockX <<= 10;
		shadowX <<= 10;
		maxX <<= 10;
	}
	
	/**
	 * Resets the car, its wheels and the route, then starts the leg after routeIndex.
	 */
	private void initLevel(final int routeIndex) {
		CityChase.routeIndex = routeIndex;
		health = 100;
		hitFlash = 0;
		blocked = false;
		SpriteEngine.reset();
		CityChase.frontWheelSprite = SpriteEngine.spawn(53, 0, 0, SpriteEngine.frontWheelLayer, 0, 0, 0);
		CityChase.rearWheelSprite = SpriteEngine.spawn(54, 0, 0, SpriteEngine.rearWheelLayer, 0, 0, 0);
		CityChase.playerSprite = SpriteEngine.spawn(43, shadowX >> 10, groundLimit, SpriteEngine.playerLayer, 0, 0, 0);
		SpriteEngine.xPos[CityChase.frontWheelSprite] = SpriteEngine.xPos[CityChase.playerSprite];
		SpriteEngine.yPos[CityChase.frontWheelSprite] = SpriteEngine.yPos[CityChase.playerSprite];
		SpriteEngine.xPos[CityChase.rearWheelSprite] = SpriteEngine.xPos[CityChase.playerSprite];
		SpriteEngine.yPos[CityChase.rearWheelSprite] = SpriteEngine.yPos[CityChase.playerSprite];
		if (super.routeSet > -1) {
			// A fixed route set copies its three legs. With routeSet -1 all rows are joined in
			// table order into one route of 12 legs.
			CityChase.route = new int[CityChase.routeTable[super.routeSet].length][2];
			for (int i = 0; i < CityChase.routeTable[super.routeSet].length; ++i) {
				for (int j = 0; j < 2; ++j) {
					CityChase.route[i][j] = CityChase.routeTable[super.routeSet][i][j];
				}
			}
		} else {
			int n = 0;
			for (int k = 0; k < CityChase.routeTable.length; ++k) {
				n += CityChase.routeTable[k].length;
			}
			CityChase.route = new int[n][2];
			int n2 = 0;
			for (int n3 = 0; n3 < CityChase.routeTable.length; ++n3) {
				for (int l = 0; l < CityChase.routeTable[n3].length; ++l) {
					for (int n4 = 0; n4 < 2; ++n4) {
						CityChase.route[n2][n4] = CityChase.routeTable[n3][l][n4];
					}
					++n2;
				}
			}
		}
		advanceRoute();
		CityChase.pendingState = 3;
		menuIcon = 0;
		this.menuState = 0;
		dirty = true;
		SpriteEngine.stateFlags[0] = 0;
		SpriteEngine.setState(-1, 2);
	}
	
	public void advanceRoute() {
		GameUtil.hudText[3].delete(0, GameUtil.hudText[3].length());
		// Past the last leg the car drives right at 3072 in phase 1 until maxX, and then phase 5
		// ends the run.
		if (++CityChase.routeIndex >= CityChase.route.length) {
			CityChase.phase = 1;
			SpriteEngine.xVel[CityChase.playerSprite] = 3072;
			if (BaseScreen.playerSide) {
				GameUtil.hudText[3].append(StringTable.texts[74]);
				// The unlock bit is set only when route set 3, the last one, is finished. The full
				// route (routeSet -1) never sets it.
				if (super.routeSet >= CityChase.routeTable.length - 1 && (ScreenManager.unlockedMask & 1 << levelIndex) == 0x0) {
					ScreenManager.unlockedMask |= 1 << levelIndex;
				}
				SpriteEngine.finishStage();
			} else {
				GameUtil.hudText[3].append(StringTable.texts[76]);
				GameUtil.hudText[3].append(super.score);
			}
			SpriteEngine.spawnText(SpriteEngine.baseX + (SpriteEngine.baseHeight >> 1), 32, GameUtil.iconId, 16, -1, BaseScreen.playerSide ? 6 : 3, false);
			return;
		}
		// This cleanup runs before attackType is overwritten, so it removes the previous leg's
		// helicopter or plane.
		switch (CityChase.attackType) {
			case 1: {
				if (CityChase.helicopterSprite > -1) {
					SpriteEngine.spriteFlags[CityChase.helicopterSprite] |= 0x4L;
				}
				CityChase.helicopterSprite = -1;
				break;
			}
			case 2: {
				if (CityChase.planeSprite > -1) {
					SpriteEngine.spriteFlags[CityChase.planeSprite] |= 0x4L;
				}
				CityChase.planeSprite = -1;
				break;
			}
		}
		CityChase.attackType = CityChase.route[CityChase.routeIndex][0];
		CityChase.level = CityChase.route[CityChase.routeIndex][1];
		CityChase.phase = 0;
		// lockX is already in fixed point, so it compares directly with xPos. Phase 0 drives the
		// car toward it at 3072 and snaps it there.
		if (SpriteEngine.xPos[CityChase.playerSprite] != lockX) {
			SpriteEngine.xVel[CityChase.playerSprite] = ((SpriteEngine.xPos[CityChase.playerSprite] < lockX) ? 3072 : -3072);
		} else {
			SpriteEngine.xVel[CityChase.playerSprite] = 0;
		}
		CityChase.attacking = false;
		SpriteEngine.setState(2, 3);
		switch (CityChase.attackType) {
			case 0: {
				GameUtil.hudText[3].append(StringTable.texts[81]);
				break;
			}
			case 1: {
				GameUtil.hudText[3].append(StringTable.texts[82]);
				break;
			}
			case 2: {
				GameUtil.hudText[3].append(StringTable.texts[83]);
				break;
			}
		}
		SpriteEngine.spawnText(SpriteEngine.baseX + (SpriteEngine.baseHeight >> 1), 32, GameUtil.iconId, 16, -1, 1, true);
	}
	
	public static void startAttack() {
		CityChase.attacking = true;
		switch (CityChase.attackType) {
			case 0: {
				// one bomber on the first levels, two from level 2 on
				final int min = Math.min((level >> 1) + 1, 2);
				for (int i = 0; i < 2; ++i) {
					targetSprites[i] = -1;
				}
				// horizontal spacing between the bombers
				final int spacing = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][4] * 3 >> 1;
				for (int j = 0; j < min; ++j) {
					targetSprites[j] = SpriteEngine.spawn(9, spawnX, GameUtil.randomBetween(spawnMinY, spawnMaxY) >> 10, SpriteEngine.targetLayer, 1, 0, 0);
					SpriteEngine.xPos[targetSprites[j]] += j * spacing << 10;
					SpriteEngine.setPartner(targetSprites[j], SpriteEngine.spawn(10, SpriteEngine.xPos[targetSprites[j]] >> 10, SpriteEngine.yPos[targetSprites[j]] >> 10, SpriteEngine.targetAltLayer, 1, 0, 0));
					targetGoalX[j] = GameUtil.randomBetween(spawnMinX, spawnMaxX);
					targetGoalY[j] = GameUtil.randomBetween(spawnMinY, spawnMaxY);
					targetHealth[j] = 100;
					targetTimer[j] = 0;
					SpriteEngine.setTimer(targetSprites[j], 1, GameUtil.randomBetween(4000, 7000));
				}
				// Each bomber is worth 100 progress points, so five 20-point hits destroy one.
				CityChase.targetPoints = 100 * min;
				CityChase.targetPointsMax = CityChase.targetPoints;
				CityChase.pendingState = 0;
				break;
			}
			case 1: {
				CityChase.helicopterSprite = SpriteEngine.spawn(12, sideX, sideBaseY >> 10, SpriteEngine.missileLayer, 2, 0, 0);
				// Helicopter difficulty for levels 0 to 3: max speed 2048 to 4096, fire base 2000
				// to 3000, enemyCount 10 to 20 (13 at level 1), and the ground-unit interval
				// sideSpeedA from 3000 down to 2000.
				CityChase.sideSpeedMax = 2048 + 2048 * level / 3;
				CityChase.sideAccel = CityChase.sideSpeedMax >> 3;
				CityChase.sideSpeedBase = 2000 + 1000 * level / 3;
				CityChase.enemyCount = 10 + 10 * level / 3;
				CityChase.sideSpeedA = 2000 + 1000 * (3 - level) / 3;
				// Spreads the helicopter's descent over all kills. After enemyCount kills,
				// sideTargetY has moved level/3 of the way from sideBaseY to sideY, and at level 0
				// it does not descend. enemyCount is at least 10, so the divisor is never zero.
				CityChase.stepDelta = (sideY - sideBaseY) * level / 3 / CityChase.enemyCount;
				if (CityChase.helicopterSprite >= 0) {
					SpriteEngine.setTimer(CityChase.helicopterSprite, 1, CityChase.sideSpeedBase);
					SpriteEngine.setTimer(CityChase.helicopterSprite, 2, CityChase.sideSpeedA);
				}
				CityChase.randTargetX = GameUtil.randomBetween(CityChase.randMaxX, CityChase.randMinX);
				CityChase.sideTargetY = CityChase.sideBaseY;
				CityChase.pendingState = 1;
				break;
			}
			case 2: {
				CityChase.planeSprite = SpriteEngine.spawn(11, CityChase.attackX, CityChase.dropOffset, SpriteEngine.planeLayer, 2, 0, 0);
				// Plane difficulty for levels 0 to 3: max speed 2048 to 4096 with an eighth of
				// that as acceleration, drop timer 3000 to 4000, and 5 to 10 drops.
				CityChase.speedCapY = 2048 + 2048 * level / 3;
				CityChase.accelY = CityChase.speedCapY >> 3;
				CityChase.targetSpeed3 = 3000 + 1000 * level / 3;
				CityChase.remainingY = 5 + 5 * level / 3;
				if (CityChase.planeSprite >= 0) {
					SpriteEngine.setTimer(CityChase.planeSprite, 1, CityChase.targetSpeed3);
				}
				CityChase.pendingState = 2;
				break;
			}
		}
		// Turns collisions back on after the skip key.
		CityChase.blocked = false;
	}
	
	public void paint(final Graphics graphics) {
		SpriteEngine.drawBackground(graphics, 0, 22, CityChase.screenWidth, CityChase.viewHeight);
		SpriteEngine.drawSprites(graphics, 0, 22, CityChase.screenWidth, CityChase.viewHeight, false, false);
		SpriteEngine.drawOverlay(graphics, 0, 22, CityChase.screenWidth, CityChase.viewHeight);
	}	
	
	public void updateGame() {
		boolean canShoot = false;
		boolean canJump = false;
		boolean targetDestroyed = false;
		boolean healthChanged = false;
		boolean scoreChanged = false;
		boolean progressChanged = false;
		if (hitFlash > 0) {
			--hitFlash;
			// Odd hitFlash values set bit 0x8 and even ones clear it, on the car and both wheels
			// together. hitFlash 16 gives eight alternations.
			if (hitFlash % 2 == 1) {
				if ((SpriteEngine.spriteFlags[playerSprite] & 0x8L) == 0x0L) {
					SpriteEngine.spriteFlags[playerSprite] |= 0x8L;
					SpriteEngine.spriteFlags[frontWheelSprite] |= 0x8L;
					SpriteEngine.spriteFlags[rearWheelSprite] |= 0x8L;
				}
			} else if ((SpriteEngine.spriteFlags[playerSprite] & 0x8L) != 0x0L) {
				SpriteEngine.spriteFlags[playerSprite] &= -9L;
				SpriteEngine.spriteFlags[frontWheelSprite] &= -9L;
				SpriteEngine.spriteFlags[rearWheelSprite] &= -9L;
			}
		}
		// The car takes damage only in phase 2, outside the hitFlash period, and not while fire is
		// held with the touch lock on.
		final boolean vulnerable = phase == 2 && hitFlash <= 0 && (!ScreenManager.fireHeld || !ScreenManager.touchLocked);
		boolean aircraftOnScreen = false;
		SpriteEngine.setScrolling(false);
		SpriteEngine.gravity -= CityChase.drift;
		// Landing is only tested while falling (yVel > 0). The car snaps to groundLimit, bit 28 is
		// cleared, and two kind-5 sprites appear at a quarter and three quarters of the car width.
		// With a width of 40 they sit 10 and 30 pixels past carLeft.
		if (CityChase.phase != 4 && playerSprite > -1 && SpriteEngine.yVel[playerSprite] > 0 && SpriteEngine.yPos[playerSprite] >= groundLimit << 10) {
			SpriteEngine.yPos[playerSprite] = groundLimit << 10;
			SpriteEngine.yVel[playerSprite] = 0;
			SpriteEngine.spriteFlags[playerSprite] &= 0xefffffff;
			SpriteEngine.setLayer(rearWheelSprite, SpriteEngine.rearWheelLayer, 0, false);
			final int carLeft = (SpriteEngine.xPos[playerSprite] >> 10) + carHalfWidth;
			spawnSprite(5, carLeft + (carWidthBase >> 2), groundY, true);
			spawnSprite(5, carLeft + (carWidthBase - (carWidthBase >> 2)), groundY, true);
		}
		// Key 0x40 with fire held ends the current attack. The counters are zeroed so the next
		// frame's completion test passes for any attack type, and blocked stops every collision
		// until startAttack clears it.
		if (ScreenManager.fireHeld && ScreenManager.active && (GameUtil.keysDown & 0x40) != 0x0 && CityChase.phase == 2 && !SpriteEngine.isBusy()) {
			CityChase.blocked = true;
			GameUtil.consumeKey(64);
			CityChase.enemyCount = 0;
			CityChase.remainingY = 0;
			CityChase.targetPoints = 0;
			for (int i = 0; i < 2; ++i) {
				final int target = targetSprites[i];
				if (target > -1) {
					SpriteEngine.spriteFlags[target] &= -9L;
					SpriteEngine.spriteFlags[SpriteEngine.partnerSprite[target]] &= -9L;
					// The int literal 0x8fffffff is negative, so it widens to a long with all
					// upper 32 bits set. The mask clears only bits 28 to 30 and leaves the high
					// word alone. 0xefffffff works the same way and clears bit 28 only.
					SpriteEngine.spriteFlags[target] &= 0x8fffffff;
					// Setting bit 28 and dropping the bomber from its slot hands it to the
					// untracked branch of the type-9 case, which turns it into a type-5 sprite
					// once it reaches groundY.
					SpriteEngine.spriteFlags[target] |= 0x10000000;
					targetSprites[i] = -1;
				}
			}
			progressChanged = true;
		}
		switch (CityChase.phase) {
			case 0: {
				boolean arrived = false;
				// Arrival is detected as an overshoot in the direction of travel, and zero
				// velocity counts as arrived. The attack begins only once the engine is neither
				// busy nor locked; until then the car is held at lockX.
				if (SpriteEngine.xVel[playerSprite] > 0) {
					if (SpriteEngine.xPos[playerSprite] > lockX) {
						arrived = true;
					}
				} else if (SpriteEngine.xVel[playerSprite] < 0) {
					if (SpriteEngine.xPos[playerSprite] < lockX) {
						arrived = true;
					}
				} else {
					arrived = true;
				}
				if (arrived) {
					SpriteEngine.xPos[CityChase.playerSprite] = CityChase.lockX;
					SpriteEngine.xVel[CityChase.playerSprite] = 0;
					if (!SpriteEngine.isBusy() && !SpriteEngine.isLocked()) {
						CityChase.phase = 2;
						break;
					}
				}
				break;
			}
			case 1: {
				if (SpriteEngine.xPos[CityChase.playerSprite] >= CityChase.maxX) {
					SpriteEngine.xPos[CityChase.playerSprite] = CityChase.maxX;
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
				// aircraftOnScreen is computed only in phase 2. It holds back the end of
				// helicopter and plane legs until no sprite of types 44 to 50 or 52 remains.
				for (int j = SpriteEngine.firstSprite; j > -1; j = SpriteEngine.nextSprite[j]) {
					switch (SpriteEngine.spriteType[j]) {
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
						if (CityChase.targetPoints <= 0) {
							// The leg finishes when all bomber health is gone. Phase 3 waits 1000
							// on car timer 2 and then advances the route.
							CityChase.phase = 3;
							SpriteEngine.setTimer(CityChase.playerSprite, 2, 1000);
							super.score += 2500;
							scoreChanged = true;
							break;
						}
						for (int k = 0; k < 2; ++k) {
							final int target = targetSprites[k];
							if (target > -1) {
								final int dx = SpriteEngine.xPos[target] - targetGoalX[k];
								final int dy = SpriteEngine.yPos[target] - targetGoalY[k];
								// 12288 is 12 pixels with 10 fractional bits. Once the bomber is
								// that close on both axes it picks a new random goal.
								if (((dx < 0) ? (-dx) : dx) < 12288 && ((dy < 0) ? (-dy) : dy) < 12288) {
									targetGoalX[k] = GameUtil.randomBetween(CityChase.spawnMinX, CityChase.spawnMaxX);
									targetGoalY[k] = GameUtil.randomBetween(CityChase.spawnMinY, CityChase.spawnMaxY);
								}
								final boolean pastGoalX = SpriteEngine.xPos[target] > targetGoalX[k];
								final boolean pastGoalY = SpriteEngine.yPos[target] > targetGoalY[k];
								// Adds 384 per frame toward the goal and caps the speed at 3072
								// only in the steering direction, so a reversal brakes at full
								// rate.
								SpriteEngine.xVel[target] += (pastGoalX ? -384 : 384);
								SpriteEngine.yVel[target] += (pastGoalY ? -384 : 384);
								if (pastGoalX) {
									SpriteEngine.xVel[target] = Math.max(-3072, SpriteEngine.xVel[target]);
								} else {
									SpriteEngine.xVel[target] = Math.min(3072, SpriteEngine.xVel[target]);
								}
								if (pastGoalY) {
									SpriteEngine.yVel[target] = Math.max(-3072, SpriteEngine.yVel[target]);
								} else {
									SpriteEngine.yVel[target] = Math.min(3072, SpriteEngine.yVel[target]);
								}
								// Timer 1 drops a bomb from the bottom centre of the bomber frame
								// and re-arms at a random 4000 to 7000.
								if (SpriteEngine.getTimer(target, 1) <= 0) {
									SpriteEngine.setTimer(target, 1, GameUtil.randomBetween(4000, 7000));
									final int frameWidth = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][4];
									final int frameHeight = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][5];
									final int frameX = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][0];
									final int frameY = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[9][2]][1];
									spawnSprite(1, (SpriteEngine.xPos[target] >> 10) + frameX + (frameWidth >> 1), (SpriteEngine.yPos[target] >> 10) + frameY + frameHeight, false);
								}
								// Bit 0x8 is cleared every frame and set again on odd targetTimer
								// values, so a hit bomber alternates for 8 frames.
								SpriteEngine.spriteFlags[target] &= -9L;
								SpriteEngine.spriteFlags[SpriteEngine.partnerSprite[target]] &= -9L;
								if (targetTimer[k] > 0) {
									--targetTimer[k];
									if ((targetTimer[k] & 0x1) != 0x0) {
										SpriteEngine.spriteFlags[target] |= 0x8L;
										SpriteEngine.spriteFlags[SpriteEngine.partnerSprite[target]] |= 0x8L;
									}
								}
							}
						}
						break;
					}
					case 1: {
						canJump = true;
						// After the last kill the helicopter speeds left up to -4096. The leg ends
						// once it is left of sideStopX and no aircraft-type sprite remains.
						if (CityChase.enemyCount <= 0) {
							SpriteEngine.xVel[CityChase.helicopterSprite] -= CityChase.sideAccel;
							if (SpriteEngine.xVel[CityChase.helicopterSprite] < -4096) {
								SpriteEngine.xVel[CityChase.helicopterSprite] = -4096;
							}
							if (SpriteEngine.xPos[CityChase.helicopterSprite] >> 10 < CityChase.sideStopX && !aircraftOnScreen) {
								CityChase.phase = 3;
								SpriteEngine.setTimer(CityChase.playerSprite, 2, 1000);
								super.score += 2500;
								scoreChanged = true;
							}
							break;
						}
						if (SpriteEngine.getTimer(CityChase.helicopterSprite, 1) <= 0) {
							// The next bullet comes after a random interval between
							// sideSpeedBase/4 and twice sideSpeedBase. For example, 2000 gives 500
							// to 4000.
							SpriteEngine.setTimer(CityChase.helicopterSprite, 1, GameUtil.randomBetween(CityChase.sideSpeedBase << 1, CityChase.sideSpeedBase >> 2));
							spawnSprite(2, SpriteEngine.xPos[CityChase.helicopterSprite] >> 10, SpriteEngine.yPos[CityChase.helicopterSprite] >> 10, false);
						}
						if (SpriteEngine.getTimer(CityChase.helicopterSprite, 2) <= 0) {
							SpriteEngine.setTimer(CityChase.helicopterSprite, 2, CityChase.sideSpeedA);
							spawnSprite(4, -1, -1, false);
						}
						// A new random x goal is drawn once the helicopter passes the old one in
						// its direction of travel.
						if ((SpriteEngine.xVel[CityChase.helicopterSprite] < 0 && SpriteEngine.xPos[CityChase.helicopterSprite] < CityChase.randTargetX) || (SpriteEngine.xVel[CityChase.helicopterSprite] > 0 && SpriteEngine.xPos[CityChase.helicopterSprite] > CityChase.randTargetX)) {
							CityChase.randTargetX = GameUtil.randomBetween(CityChase.randMaxX, CityChase.randMinX);
						}
						final boolean pastTarget = SpriteEngine.xPos[CityChase.helicopterSprite] > CityChase.randTargetX;
						SpriteEngine.xVel[CityChase.helicopterSprite] += (pastTarget ? (-CityChase.sideAccel) : CityChase.sideAccel);
						if (pastTarget) {
							SpriteEngine.xVel[CityChase.helicopterSprite] = Math.max(-CityChase.sideSpeedMax, SpriteEngine.xVel[CityChase.helicopterSprite]);
						} else {
							SpriteEngine.xVel[CityChase.helicopterSprite] = Math.min(CityChase.sideSpeedMax, SpriteEngine.xVel[CityChase.helicopterSprite]);
						}
						// The helicopter only moves down. It descends at sideAccel while above
						// sideTargetY and is clamped once it passes that height.
						if (SpriteEngine.yPos[CityChase.helicopterSprite] < CityChase.sideTargetY) {
							SpriteEngine.yVel[CityChase.helicopterSprite] = CityChase.sideAccel;
							break;
						}
						if (SpriteEngine.yPos[CityChase.helicopterSprite] > CityChase.sideTargetY) {
							SpriteEngine.yPos[CityChase.helicopterSprite] = CityChase.sideTargetY;
							SpriteEngine.yVel[CityChase.helicopterSprite] = 0;
						}
						break;
					}
					case 2: {
						canJump = true;
						// After the last drop the plane leaves to the left, and the leg ends once
						// it is past attackDrop and no aircraft-type sprite remains.
						if (CityChase.remainingY <= 0) {
							SpriteEngine.xVel[CityChase.planeSprite] -= CityChase.accelY;
							if (SpriteEngine.xVel[CityChase.planeSprite] < -4096) {
								SpriteEngine.xVel[CityChase.planeSprite] = -4096;
							}
							if (SpriteEngine.xPos[CityChase.planeSprite] >> 10 < CityChase.attackDrop && !aircraftOnScreen) {
								CityChase.phase = 3;
								SpriteEngine.setTimer(CityChase.playerSprite, 2, 1000);
								super.score += 2500;
								scoreChanged = true;
							}
							break;
						}
						final boolean pastPlayer = SpriteEngine.xPos[CityChase.planeSprite] > SpriteEngine.xPos[CityChase.playerSprite] + (SpriteEngine.spriteWidth[CityChase.playerSprite] >> 1);
						SpriteEngine.xVel[CityChase.planeSprite] += (pastPlayer ? (-CityChase.accelY) : CityChase.accelY);
						if (pastPlayer) {
							SpriteEngine.xVel[CityChase.planeSprite] = Math.max(-CityChase.speedCapY, SpriteEngine.xVel[CityChase.planeSprite]);
						} else {
							SpriteEngine.xVel[CityChase.planeSprite] = Math.min(CityChase.speedCapY, SpriteEngine.xVel[CityChase.planeSprite]);
						}
						if (SpriteEngine.getTimer(CityChase.planeSprite, 1) <= 0) {
							// Each drop counts down remainingY, which is the progress value shown
							// for this attack.
							--CityChase.remainingY;
							SpriteEngine.setTimer(CityChase.planeSprite, 1, CityChase.targetSpeed3);
							final int frameHeight = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[11][2]][5];
							final int frameY = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[11][2]][1];
							spawnSprite(1, SpriteEngine.xPos[CityChase.planeSprite] >> 10, (SpriteEngine.yPos[CityChase.planeSprite] >> 10) + frameY + frameHeight, false);
							progressChanged = true;
						}
						break;
					}
				}
				break;
			}
			// Timer 2 is set when a leg ends, and the next leg starts when it runs out.
			case 3: {
				if (SpriteEngine.getTimer(CityChase.playerSprite, 2) <= 0) {
					advanceRoute();
					break;
				}
				break;
			}
			case 4: {
				// Leaves only after the car sprite is gone and the engine is idle.
				if (!SpriteEngine.isBusy() && CityChase.playerSprite < 0) {
					if (BaseScreen.playerSide) {
						GameUtil.running = false;
						GameUtil.screen.showScreen(-1, -1);
					} else {
						ScreenManager.switchTo(124, 123, true, false);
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
			final boolean leftHeld = (GameUtil.keysDown & 0x1000) != 0x0;
			final boolean rightHeld = (GameUtil.keysDown & 0x2000) != 0x0;
			// A held direction adds 2048 per frame up to 4096, so from rest the speed goes 0,
			// 2048, 4096. With neither or both directions held, speed drops by 2048 per frame and
			// snaps to 0 below 2048.
			if (leftHeld && !rightHeld) {
				if (SpriteEngine.xVel[CityChase.playerSprite] > -4096) {
					SpriteEngine.xVel[CityChase.playerSprite] -= 2048;
				}
			} else if (rightHeld && !leftHeld) {
				if (SpriteEngine.xVel[CityChase.playerSprite] < 4096) {
					SpriteEngine.xVel[CityChase.playerSprite] += 2048;
				}
			} else if (Math.abs(SpriteEngine.xVel[CityChase.playerSprite]) < 2048) {
				SpriteEngine.xVel[CityChase.playerSprite] = 0;
			} else if (SpriteEngine.xVel[CityChase.playerSprite] > 0) {
				SpriteEngine.xVel[CityChase.playerSprite] -= 2048;
			} else if (SpriteEngine.xVel[CityChase.playerSprite] < 0) {
				SpriteEngine.xVel[CityChase.playerSprite] += 2048;
			}
			// Unary minus binds before the shift, so the limit is (-carHalfWidth) << 10. Both
			// limits are pixel positions converted to fixed point.
			if (SpriteEngine.xPos[CityChase.playerSprite] < -CityChase.carHalfWidth << 10) {
				SpriteEngine.xPos[CityChase.playerSprite] = -CityChase.carHalfWidth << 10;
				SpriteEngine.xVel[CityChase.playerSprite] = 0;
			} else if (SpriteEngine.xPos[CityChase.playerSprite] > GameUtil.displayWidth - (SpriteEngine.spriteWidth[CityChase.playerSprite] + CityChase.carHalfWidth) << 10) {
				SpriteEngine.xPos[CityChase.playerSprite] = GameUtil.displayWidth - (SpriteEngine.spriteWidth[CityChase.playerSprite] + CityChase.carHalfWidth) << 10;
				SpriteEngine.xVel[CityChase.playerSprite] = 0;
			}
			if (canJump) {
				// Bit 28 (0x10000000) is set by the jump pose and cleared on landing, so a jump
				// can only start from the ground. consumeKey gets the same mask, 0x24000 = 147456,
				// so one press gives one jump.
				if ((GameUtil.keysDown & 0x24000) != 0x0 && (SpriteEngine.spriteFlags[CityChase.playerSprite] & 0x10000000L) == 0x0L) {
					GameUtil.consumeKey(147456);
					SpriteEngine.setPose(CityChase.playerSprite, 0, -19513, 268435456, -1, -1);
					SpriteEngine.setLayer(rearWheelSprite, SpriteEngine.rearWheelJumpLayer, 0, false);
				}
			} else if (canShoot && (GameUtil.keysDown & 0x24000) != 0x0 && SpriteEngine.getTimer(CityChase.playerSprite, 1) <= 0) {
				GameUtil.consumeKey(147456);
				// Car timer 1 serves as the 1500 fire cooldown here and as the smoke interval
				// after a crash.
				SpriteEngine.setTimer(CityChase.playerSprite, 1, 1500);
				SpriteEngine.setLayer(frontWheelSprite, SpriteEngine.sparkLayer, 6, true);
				int freeSlot = -1;
				// The loop keeps the last free slot it finds. At most three shots exist at once,
				// and a press with every slot taken still starts the cooldown.
				for (int l = 0; l < 3; ++l) {
					if (sideSprites[l] < 0) {
						freeSlot = l;
					}
				}
				if (freeSlot > -1) {
					sideSprites[freeSlot] = spawnSprite(3, SpriteEngine.xPos[CityChase.frontWheelSprite] >> 10, SpriteEngine.yPos[CityChase.frontWheelSprite] >> 10, false);
					if (sideSprites[freeSlot] > -1) {
						SpriteEngine.setTimer(sideSprites[freeSlot], 1, 150);
					}
				}
			}
		}
		// After the crash playerSprite becomes -1, so every use of it as an array index must stay
		// behind a phase != 4 test like this one.
		if (phase != 4) {
			int wheelOffset;
			if (CityChase.phase != 4 && CityChase.phase != 5 && SpriteEngine.yVel[CityChase.playerSprite] == 0) {
				// On the ground the wheels shift by tilt/4 pixels, so tilt 20 gives 5. In the air
				// they line up with the body.
				wheelOffset = GameUtil.tilt * 2 / 8;
			} else {
				wheelOffset = 0;
			}
			SpriteEngine.xPos[CityChase.frontWheelSprite] = SpriteEngine.xPos[CityChase.playerSprite] + (wheelOffset << 10);
			SpriteEngine.xPos[CityChase.rearWheelSprite] = SpriteEngine.xPos[CityChase.playerSprite] + (wheelOffset << 10);
			SpriteEngine.yPos[CityChase.frontWheelSprite] = SpriteEngine.yPos[CityChase.playerSprite];
			SpriteEngine.yPos[CityChase.rearWheelSprite] = SpriteEngine.yPos[CityChase.playerSprite];
		}
		int playerFrameX;
		int playerFrameY;
		if (CityChase.phase != 4) {
			playerFrameX = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2] + SpriteEngine.frameOffset[SpriteEngine.frameRow[CityChase.playerSprite]][SpriteEngine.frameCol[CityChase.playerSprite]]][0];
			playerFrameY = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2] + SpriteEngine.frameOffset[SpriteEngine.frameRow[CityChase.playerSprite]][SpriteEngine.frameCol[CityChase.playerSprite]]][1];
		} else {
			playerFrameX = (playerFrameY = 0);
		}
		int damage = 0;
		for (int sprite = SpriteEngine.firstSprite; sprite >= 0; sprite = SpriteEngine.nextSprite[sprite]) {
			final int bombFrameX = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[52][2] + SpriteEngine.frameOffset[SpriteEngine.frameRow[sprite]][SpriteEngine.frameCol[sprite]]][0];
			final int bombFrameY = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[52][2] + SpriteEngine.frameOffset[SpriteEngine.frameRow[sprite]][SpriteEngine.frameCol[sprite]]][1];
			switch (SpriteEngine.spriteType[sprite]) {
				case 50: {
					// Subtracting -512 adds 512 to the vertical speed of bullets and bombs every
					// frame.
					SpriteEngine.yVel[sprite] -= -512;
					break;
				}
				case 52: {
					SpriteEngine.yVel[sprite] -= -512;
					break;
				}
			}
			switch (SpriteEngine.spriteType[sprite]) {
				case 5:
				case 6: {
					// Type 5 and 6 sprites scroll left at 1.5 × fallSpeed, which is 11520 per
					// frame on a 240-pixel display.
					SpriteEngine.xPos[sprite] -= CityChase.fallSpeed + (CityChase.fallSpeed >> 1);
					// Contact costs 1 health and 2 hitFlash frames for every frame of overlap,
					// unless the sprite carries bit 0x40.
					if (!CityChase.blocked && vulnerable && (SpriteEngine.spriteFlags[sprite] & 0x40L) == 0x0L && SpriteEngine.hitTest(sprite, CityChase.playerSprite, 3, 8)) {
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
					SpriteEngine.xPos[SpriteEngine.partnerSprite[sprite]] = SpriteEngine.xPos[sprite];
					SpriteEngine.yPos[SpriteEngine.partnerSprite[sprite]] = SpriteEngine.yPos[sprite];
					int slot = -1;
					for (int m = 0; m < 2; ++m) {
						if (targetSprites[m] == sprite) {
							slot = m;
						}
					}
					if (slot > -1) {
						if (CityChase.phase == 2 && hitSideTarget(sprite)) {
							if (targetTimer[slot] == 0) {
								targetTimer[slot] = 8;
							}
							targetHealth[slot] -= 20;
							CityChase.targetPoints -= 20;
							super.score += 250;
							scoreChanged = true;
							if (targetHealth[slot] <= 0) {
								// Adds back whatever the last hit took below zero, so targetPoints
								// falls by exactly the bomber's health. With 100 health and
								// 20-point hits the overshoot is 0.
								CityChase.targetPoints -= targetHealth[slot];
								SpriteEngine.spriteFlags[sprite] &= -9L;
								SpriteEngine.spriteFlags[SpriteEngine.partnerSprite[sprite]] &= -9L;
								targetSprites[slot] = -1;
								SpriteEngine.spriteFlags[sprite] &= 0x8fffffff;
								SpriteEngine.spriteFlags[sprite] |= 0x10000000;
								targetDestroyed = true;
							}
							progressChanged = true;
						}
						break;
					} else {
						if (SpriteEngine.yPos[sprite] >> 10 >= groundY) {
							SpriteEngine.spriteType[sprite] = 5;
							SpriteEngine.yPos[sprite] = groundY << 10;
							SpriteEngine.xVel[sprite] = SpriteEngine.yVel[sprite] = 0;
							SpriteEngine.spriteFlags[sprite] &= 0xefffffff;
							SpriteEngine.spriteFlags[sprite] |= 0x40L;
							SpriteEngine.setLayer(sprite, SpriteEngine.explodeLayer, 0, true);
							SpriteEngine.spriteFlags[SpriteEngine.partnerSprite[sprite]] |= 0x4L;
							SpriteEngine.linkSprite(sprite, SpriteEngine.partnerSprite[sprite]);
							break;
						}
						break;
					}
				}
				// Cases 49 to 48 fall through into one handler. Case 49 sets damage to 5 before
				// falling through, and the handler zeroes damage outside phase 2.
				case 49: {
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
					// A ground unit is removed once it is fully past the left edge.
					if (SpriteEngine.xPos[sprite] >> 10 < -(SpriteEngine.spriteWidth[sprite] + bombFrameX)) {
						SpriteEngine.spriteFlags[sprite] |= 0x4L;
						break;
					}
					if (SpriteEngine.yVel[sprite] > 0 && SpriteEngine.yPos[sprite] > groundY << 10) {
						SpriteEngine.yPos[sprite] = groundY << 10;
						SpriteEngine.setPoseQuiet(sprite, 176, 15952, 268435456, -1, -1);
					}
					if (!CityChase.blocked && CityChase.phase == 2 && (SpriteEngine.spriteFlags[sprite] & 0x40L) == 0x0L) {
						final int obstacleX = SpriteEngine.xPos[sprite] >> 10;
						final int obstacleTop = (SpriteEngine.yPos[sprite] >> 10) + SpriteEngine.spriteFrames[SpriteEngine.typeFrames[SpriteEngine.spriteType[sprite]][2] + SpriteEngine.frameOffset[SpriteEngine.frameRow[sprite]][SpriteEngine.frameCol[sprite]]][1];
						final int carFrameX = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][0];
						final int playerLeft = (SpriteEngine.xPos[CityChase.playerSprite] >> 10) + carFrameX;
						final int playerRight = playerLeft + SpriteEngine.spriteWidth[CityChase.playerSprite];
						final int playerBottom = (SpriteEngine.yPos[CityChase.playerSprite] >> 10) + SpriteEngine.spriteTopOffset[CityChase.playerSprite] + SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][1];
						// Contact means the unit's x lies within the car's horizontal span and the
						// car's bottom reaches the unit's top. Bit 0x40 is then set, so each unit
						// hurts only once.
						if (obstacleX >= playerLeft && obstacleX <= playerRight && playerBottom >= obstacleTop) {
							SpriteEngine.spriteFlags[sprite] |= 0x40L;
							if (SpriteEngine.spriteType[sprite] == 49) {
								SpriteEngine.setPoseQuiet(sprite, 176, 15952, 268435456, -1, -1);
							} else {
								SpriteEngine.setLayer(sprite, SpriteEngine.deathLayer, 0, true);
								if (SpriteEngine.spriteType[sprite] == 47) {
									SpriteEngine.spriteFlags[sprite] |= 0x2L;
									SpriteEngine.spriteFlags[sprite] &= -2L;
								}
							}
							if (vulnerable) {
								CityChase.health -= damage;
								if (CityChase.health <= 0) {
									CityChase.health = 0;
								} else {
									// The sound and the 16-frame hitFlash happen only if the car
									// survives. Reaching 0 is handled by the crash block further
									// down.
									GameUtil.sound.play((byte) 5, 128, 1);
									CityChase.hitFlash = 16;
								}
								healthChanged = true;
							}
						}
					}
					SpriteEngine.xPos[sprite] -= CityChase.fallSpeed + (CityChase.fallSpeed >> 1);
					break;
				}
				case 50:
				case 52: {
					boolean stopped = false;
					boolean absorbed = false;
					if (SpriteEngine.yPos[sprite] >> 10 > groundY) {
						stopped = true;
						SpriteEngine.yPos[sprite] = groundY << 10;
						// A plane bomb that reaches the ground during the attack scores 100.
						if (CityChase.phase == 2 && CityChase.attackType == 2) {
							super.score += 100;
							scoreChanged = true;
						}
					} else if (CityChase.phase != 4) {
						// During the bomber attack a player shot can destroy a bomb (type 52) for
						// 50 points.
						if (CityChase.attackType == 0 && SpriteEngine.spriteType[sprite] == 52 && hitSideTarget(sprite)) {
							stopped = true;
							absorbed = true;
							if (CityChase.phase == 2) {
								super.score += 50;
								scoreChanged = true;
							}
						}
						if (!stopped && !CityChase.blocked && CityChase.phase == 2 && SpriteEngine.hitTest(sprite, CityChase.playerSprite, (SpriteEngine.spriteType[sprite] == 52) ? 3 : 2, 8)) {
							if (SpriteEngine.spriteType[sprite] == 52) {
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
								// A type-50 hit on the car does not cost health. It removes the
								// sprite and counts as one of enemyCount for 150 points.
								SpriteEngine.spriteFlags[sprite] |= 0x4L;
								CityChase.sideTargetY += CityChase.stepDelta;
								spawnSprite(8, SpriteEngine.xPos[sprite] >> 10, SpriteEngine.yPos[sprite] >> 10, true);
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
					// Stopped bullets and bombs become type-6 sprites, so they scroll left and can
					// still touch the car. Absorbed ones carry 0x40 and cannot.
					if (stopped) {
						SpriteEngine.spriteType[sprite] = 6;
						if (SpriteEngine.yPos[sprite] > groundY << 10) {
							SpriteEngine.yPos[sprite] = groundY << 10;
						}
						SpriteEngine.xVel[sprite] = SpriteEngine.yVel[sprite] = 0;
						SpriteEngine.spriteFlags[sprite] &= 0xefffffff;
						SpriteEngine.spriteFlags[sprite] |= (0x1L | (absorbed ? 64L : 0L));
						SpriteEngine.setLayer(sprite, SpriteEngine.explodeLayer, 0, true);
						break;
					}
					if (SpriteEngine.spriteType[sprite] == 52) {}
					break;
				}
			}
		}
		for (int n = 0; n < 3; ++n) {
			final int shot = sideSprites[n];
			if (shot > -1) {
				// A shot is removed and its slot freed once its top passes above y 0. Until then
				// it speeds upward by 512 per frame.
				if ((SpriteEngine.yPos[shot] >> 10) + SpriteEngine.spriteTopOffset[shot] < 0) {
					SpriteEngine.spriteFlags[shot] |= 0x4L;
					sideSprites[n] = -1;
				} else {
					SpriteEngine.yVel[shot] -= 512;
				}
			}
		}
		// Health 0 during phase 2 starts the crash once: the wheels are removed, the car is pushed
		// left at fallSpeed and phase 4 begins.
		if (CityChase.health == 0) {
			if (CityChase.phase == 2) {
				if (SpriteEngine.yPos[CityChase.playerSprite] > groundY << 10) {
					SpriteEngine.yPos[CityChase.playerSprite] = groundY << 10;
				}
				SpriteEngine.setPose(CityChase.playerSprite, 0, -19513, 268435456, -1, -1);
				SpriteEngine.xVel[CityChase.playerSprite] = -CityChase.fallSpeed;
				CityChase.hitFlash = 0;
				SpriteEngine.setLayer(CityChase.playerSprite, SpriteEngine.crashLayer, 0, true);
				SpriteEngine.setTimer(CityChase.playerSprite, 1, 250);
				final int spawn = SpriteEngine.spawn(5, SpriteEngine.xPos[CityChase.playerSprite] >> 10, SpriteEngine.yPos[CityChase.playerSprite] >> 10, SpriteEngine.explodeLayer, 1, 0, 0);
				if (spawn > -1) {
					// Unary minus applies before the shift, so for fallSpeed 7680 this is -7680 >>
					// 2 = -1920.
					SpriteEngine.xVel[spawn] = -CityChase.fallSpeed >> 2;
				}
				SpriteEngine.spriteFlags[CityChase.frontWheelSprite] |= 0x4L;
				SpriteEngine.spriteFlags[CityChase.rearWheelSprite] |= 0x4L;
				healthChanged = true;
				CityChase.phase = 4;
				GameUtil.sound.play((byte) 6, 128, 1);
			} else if (CityChase.phase == 4 && CityChase.playerSprite > -1) {
				if ((SpriteEngine.xPos[CityChase.playerSprite] >> 10) + SpriteEngine.spriteFrames[SpriteEngine.typeFrames[43][2]][4] < 0) {
					SpriteEngine.spriteFlags[CityChase.playerSprite] |= 0x4L;
					// Setting playerSprite to -1 tells phase 4 that the car has left the screen.
					CityChase.playerSprite = -1;
					GameUtil.hudText[3].delete(0, GameUtil.hudText[3].length());
					if (BaseScreen.playerSide) {
						GameUtil.hudText[3].append(StringTable.texts[79]);
					} else {
						GameUtil.hudText[3].append(StringTable.texts[80]);
						GameUtil.hudText[3].append(super.score);
					}
					SpriteEngine.spawnText(SpriteEngine.baseX + (SpriteEngine.baseHeight >> 1), 32, GameUtil.iconId, 16, -1, BaseScreen.playerSide ? 2 : 3, false);
				} else {
					if (SpriteEngine.yVel[CityChase.playerSprite] > 0 && SpriteEngine.yPos[CityChase.playerSprite] >= CityChase.groundLimit << 10) {
						SpriteEngine.yPos[CityChase.playerSprite] = CityChase.groundLimit << 10;
						// While crashed the car bounces on groundLimit, reversing and halving its
						// vertical speed.
						SpriteEngine.yVel[CityChase.playerSprite] = -SpriteEngine.yVel[CityChase.playerSprite] >> 1;
					}
					if (SpriteEngine.getTimer(CityChase.playerSprite, 1) <= 0) {
						SpriteEngine.setTimer(CityChase.playerSprite, 1, 250);
						final int spawn2 = SpriteEngine.spawn(6, SpriteEngine.xPos[CityChase.playerSprite] >> 10, SpriteEngine.yPos[CityChase.playerSprite] >> 10, SpriteEngine.explodeLayer, 1, 0, 0);
						if (spawn2 > -1) {
							SpriteEngine.xVel[spawn2] = -CityChase.fallSpeed >> 2;
						}
					}
				}
			}
		}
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
		// Menu changes wait until the engine is idle.
		if (!SpriteEngine.isBusy() && (menuIcon != newIcon || this.menuState != newState)) {
			menuIcon = newIcon;
			this.menuState = newState;
			dirty = true;
		}
		if (healthChanged || forceRedraw) {
			healthValue = CityChase.health;
			healthMax = 100;
			// healthMax is 100, so this is true at health 20 or less.
			lowHealth = (CityChase.health * 100 / 100 <= 20);
			dirtyFlags |= 0x1;
		}
		if (!BaseScreen.playerSide && (scoreChanged || forceRedraw)) {
			super.displayScore = super.score;
			dirtyFlags |= 0x2;
		}
		// Applies one stateParams row once: row 3 after initLevel, and the attack type's row after
		// startAttack.
		if (CityChase.pendingState > -1) {
			altBg = CityChase.stateParams[CityChase.pendingState][0];
			altBorder = CityChase.stateParams[CityChase.pendingState][1];
			altFill = CityChase.stateParams[CityChase.pendingState][2];
			altAccent = CityChase.stateParams[CityChase.pendingState][3];
			altText = CityChase.stateParams[CityChase.pendingState][4];
			super.almostDone = false;
			SpriteEngine.setState(2, 2);
			progressChanged = true;
			CityChase.pendingState = -1;
		}
		if ((progressChanged || forceRedraw) && CityChase.phase == 2 && CityChase.attacking) {
			switch (CityChase.attackType) {
				case 0: {
					super.progress = CityChase.targetPoints;
					super.progressMax = CityChase.targetPointsMax;
					// True at 20% or less of the leg's bomber health; max 200 with 40 left gives
					// exactly 20. targetPointsMax is at least 100 in this attack.
					super.almostDone = (CityChase.targetPoints * 100 / CityChase.targetPointsMax <= 20);
					break;
				}
				case 1: {
					super.progress = CityChase.enemyCount;
					break;
				}
				case 2: {
					super.progress = CityChase.remainingY;
					break;
				}
			}
			dirtyFlags |= 0x4;
		}
		forceRedraw = false;
	}
	
	/**
	 * Returns the last sprite index spawned, or -1. For kind 8 this is the last debris sprite.
	 */
	public int spawnSprite(final int kind, final int x, final int y, final boolean effect) {
		int spawn = -1;
		switch (kind) {
			case 1: {
				spawn = SpriteEngine.spawn(52, x, y, SpriteEngine.bombLayer, 0, 0, 0);
				if (spawn > -1) {
					SpriteEngine.xVel[spawn] = -512;
					break;
				}
				break;
			}
			case 2: {
				spawn = SpriteEngine.spawn(50, x, y, SpriteEngine.bulletLayer, 0, 0, 0);
				if (spawn > -1) {
					SpriteEngine.xVel[spawn] = -2048;
					break;
				}
				break;
			}
			case 3: {
				spawn = SpriteEngine.spawn(55, x, y, SpriteEngine.spareLayer, 0, 0, 0);
				GameUtil.sound.play((byte) 4, 128, 1);
				break;
			}
			case 4: {
				int randomInt;
				// Rejection sampling redraws any row whose minimum level is above the current
				// level. Rows 0 and 1 need level 0, so the loop always ends. Level 0 yields only
				// types 49 and 46, and level 3 yields all six.
				do {
					randomInt = GameUtil.randomInt(6);
				} while (spawnTable[randomInt][1] > CityChase.level);
				spawn = SpriteEngine.spawn(spawnTable[randomInt][0], SpriteEngine.baseWidth - SpriteEngine.spriteFrames[SpriteEngine.typeFrames[spawnTable[randomInt][0]][2]][0], CityChase.groundY, SpriteEngine.aircraftLayer, 1, 0, 0);
				break;
			}
			case 5: {
				spawn = SpriteEngine.spawn(8, x, y, SpriteEngine.shotLayer, 0, 0, 0);
				if (spawn > -1) {
					SpriteEngine.xVel[spawn] = -CityChase.fallSpeed;
					break;
				}
				break;
			}
			case 8: {
				final int spread = SpriteEngine.spriteFrames[SpriteEngine.typeFrames[50][2]][4] >> 1;
				// Spawns 5 to 10 debris sprites on three layers, spread by half the type-50 frame
				// width and moving left at 1 to 2 times fallSpeed. The vertical range comes from
				// fogColor (-3686), giving ±3686.
				for (int randomBetween = GameUtil.randomBetween(5, 10), i = 0; i < randomBetween; ++i) {
					final int layer = SpriteEngine.minionLayer + GameUtil.randomInt(3);
					spawn = SpriteEngine.spawn(51, x + GameUtil.randomBetween(-spread, spread), y + GameUtil.randomBetween(-spread, spread), layer, 1, 0, 0);
					if (spawn > -1) {
						SpriteEngine.xVel[spawn] = -GameUtil.randomBetween(CityChase.fallSpeed << 1, CityChase.fallSpeed);
						SpriteEngine.yVel[spawn] = GameUtil.randomBetween(-SpriteEngine.fogColor, SpriteEngine.fogColor);
					}
				}
				break;
			}
		}
		return spawn;
	}
	
	/**
	 * Uses up at most the first overlapping shot and turns it into an absorbed type-6 sprite
	 * (0x41), so each call counts one hit.
	 */
	public static boolean hitSideTarget(final int sprite) {
		for (int i = 0; i < 3; ++i) {
			final int shot = sideSprites[i];
			if (shot > -1 && SpriteEngine.hitTest(shot, sprite, 0, 0)) {
				CityChase.sideSprites[i] = -1;
				SpriteEngine.spriteType[shot] = 6;
				SpriteEngine.xVel[shot] = SpriteEngine.yVel[shot] = 0;
				SpriteEngine.spriteFlags[shot] |= 0x41L;
				SpriteEngine.setLayer(shot, SpriteEngine.explodeLayer, 0, true);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes score, route set, mode, side, leg index and health in this order, and loadState reads
	 * them back in the same order.
	 */
	public void saveState(final DataOutputStream demo) throws IOException {
		if (demo != null) {
			demo.writeInt(super.score);
			demo.writeInt(super.routeSet);
			demo.writeInt(mode);
			demo.writeBoolean(BaseScreen.playerSide);
			// Stores one less than the current leg because initLevel calls advanceRoute, which
			// increments before use. Loading this value restarts the same leg from its beginning
			// instead of skipping it.
			demo.writeInt(CityChase.routeIndex - 1);
			demo.writeInt(CityChase.health);
		}
	}
	
	public void loadState(final DataInputStream source) throws IOException {
		// Without a stream these defaults start the route at its first leg with full health,
		// keeping the current score and route set.
		int savedRouteIndex = -1;
		int savedHealth = 100;
		if (source != null) {
			super.score = source.readInt();
			super.routeSet = source.readInt();
			mode = source.readInt();
			BaseScreen.playerSide = source.readBoolean();
			savedRouteIndex = source.readInt();
			savedHealth = source.readInt();
		}
		setupScreen();
		initLevel(savedRouteIndex);
		// Health is set after initLevel because initLevel resets it to 100.
		CityChase.health = savedHealth;
		dirty = true;
		bg = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][0];
		border = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][1];
		fill = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][2];
		accent = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][3];
		text = CityChase.colorTable[BaseScreen.playerSide ? 0 : 1][4];
		progress = (super.displayScore = (healthValue = 0));
		super.progressMax = (ready = (healthMax = 1));
		super.dirtyFlags = 7;
		rebuildView();
	}
}
