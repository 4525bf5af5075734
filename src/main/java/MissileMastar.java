/*
 * Runs one minigame screen as a phase machine over the shared SpriteEngine. update() moves through
 * phase 0 (countdown before a level), 1 (ship slides in), 2 (play), 3 and 4 (level over, waiting
 * on an end marker, where 4 advances the level) and 5 (demo finished), and paint() draws the HUD
 * for the current phase. startLevel() spawns the level's sprites and derives difficulty from
 * levelTable, while spawnEnemies() and findHitTarget() walk the engine's linked sprite list each
 * play frame. All state is static and so shared by every instance, and resetLevel() must run
 * before paint or startLevel because it fills hudHeight and gridStep. Positions in SpriteEngine
 * arrays are fixed point shifted left by 10.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class MissileMastar extends BaseScreen {
    /**
     * Engine slot indexes of the sprites this screen keeps handles to, where -1 means none is
     * spawned. startLevel sets countdownId, targetId and bulletId back to -1, so the end-of-level
     * code spawns fresh ones.
     */
    private static int shipId = -1;
    private static int bulletId = -1;
    private static int barEndId = -1;
    private static int turretId = -1;
    private static int markerId = -1;
    private static int carrierId = -1;
    private static int targetId = -1;
    private static int countdownId = -1;
    /**
     * Set to 0 by enter on a new game and by load, and set to 1 by startLevel; update moves it on
     * from there.
     */
    private static int phase = 0;
    /**
     * startLevel resets levelDistance every level, but totalDistance is reset only for a new game, so
     * totalDistance totals across levels and is what save stores. Both rise once per play frame while
     * the ship is free, and levelDistance is measured against currentStats[0] to end the level.
     */
    private static int levelDistance;
    private static int totalDistance;
    /**
     * carrierReached is set when the ship touches the carrier; it stops new spawns in spawnEnemies and
     * sends the end of phase 2 to phase 4 instead of 3. markerLanded turns true once the end marker
     * lands and gates the final countdown.
     */
    private static boolean carrierReached = false;
    private static boolean markerLanded = false;
    /**
     * Both are read from frame 0 of sprite 75 in resetLevel: gridStep spaces the tiles of the top
     * strip and hudHeight is the strip's height, which also offsets the play area drawn below it.
     */
    private static int hudHeight;
    private static int gridStep;
    /**
     * Rows are base value, step, period in levels and limit; columns are the four entries of
     * currentStats. For example, at level 3 outside the demo, column 0 is 200+3*50=350. Column 1
     * rises only when l is even, so it is 2. Column 2 is 3000-3*200=2400, and the Math.max branch
     * floors it at 1000.
     */
    private static final int[][] levelTable = {
        {200, 1, 3000, 5000},
        {50, 1, -200, -200},
        {1, 2, 1, 1},
        {10000, 3, 1000, 3000}
    };
    /**
     * Per-level values built by startLevel. Entry 0 is the count that ends play and entry 1 bounds
     * the random flare kind. Entries 2 and 3 are the minimum and maximum delay between flares.
     */
    private static int[] currentStats = new int[4];
    /**
     * In the demo, maps demo level 0..2 to the difficulty level actually used, so the demo shows
     * levels 0, 2 and 4.
     */
    private static final int[] levelMap = {0, 2, 4};
    /**
     * Pixel bounds of the play field, used to place the turret, the ground bar and the progress
     * marker. barWidth equals fieldRight-17-8, the same span phase 2 uses to scale the marker.
     */
    private static final int fieldRight = GameUtil.width - 19 - 4;
    private static final int fieldBottom = GameUtil.height - 9 - 4;
    private static final int groundY = fieldBottom;
    private static final int barY = fieldBottom - 1;
    private static final int barWidth = fieldRight - 17 - 8;
    /**
     * Upper limit of the ship's vertical band in fixed point. The lower limit is 45056, which is
     * 44<<10 and matches the 44-pixel minimum used for flare spawns. startY is the band's
     * midpoint, where the ship starts.
     */
    private static final int maxY = (fieldBottom - 24) << 10;
    private static final int startY = 45056 + ((maxY - 45056) >> 1);
    private static int enemyCap = 6;
    /**
     * Each divisor is a pixel count shifted by 10 (91136 is 89<<10, 60416 is 59<<10). Each speed
     * is therefore (GameUtil.width<<10)/89 or /59, a fixed-point step that covers the screen width
     * in that many applications.
     */
    private static final int dropSpeedMin = ((GameUtil.width << 10) << 10) / 91136;
    private static final int dropSpeedMax = ((GameUtil.width << 10) << 10) / 60416;
    private static final int carrierSpeed = ((GameUtil.width << 10) << 10) / 60416;
    /**
     * The band height divided by 29 (29696 is 29<<10), so holding up or down for 29 play frames
     * crosses the whole band.
     */
    private static final int moveStep = ((maxY - 45056) << 10) / 29696;
    /**
     * Y of the lives row: midY during phase 0 and bottomY in phases 3 and 4.
     */
    private static final int midY = GameUtil.height >> 1;
    private static final int bottomY = GameUtil.height - 4;
    /**
     * Fixed-point boxes given as x offset, y offset, width and height from a sprite's position.
     * Rows 0-3 belong to types 69-72, as mapped in findHitTarget, and row 4 belongs to the ship.
     * Row 4, for example, starts 27 pixels left and 5 up and spans 25 by 10 pixels.
     */
    private static final int[][] hitBoxes = {
        {-28672, -4096, 16384, 8192},
        {-17408, -6144, 16384, 12288},
        {-13312, -4096, 12288, 8192},
        {20480, -24576, 20480, 49152},
        {-27648, -5120, 25600, 10240}
    };
    /**
     * Pixel forms of maxY, used to clamp flare spawn heights. flare2MinX keeps type 70 flares in
     * the right third of the screen.
     */
    public static final int flare1MaxY = maxY >> 10;
    public static final int flare2MinX = GameUtil.width - (GameUtil.width / 3);
    public static final int screenW = GameUtil.width;
    public static final int flare3MaxY = maxY >> 10;
    /**
     * Uses the same scheme as dropSpeedMin: 37888 is 37<<10, so flare1Speed is (width<<10)/37, the
     * fastest of them. The drift values divide the screen height instead of the width.
     */
    public static final int flare1Speed = ((GameUtil.width << 10) << 10) / 37888;
    public static final int flare2Speed = ((GameUtil.width << 10) << 10) / 60416;
    public static final int flare2Drift = ((GameUtil.height << 10) << 10) / 60416;
    public static final int flare3Speed = ((GameUtil.width << 10) << 10) / 60416;
    public static final int flare3Drift = ((GameUtil.height << 10) << 10) / 91136;
    public static final int screenWidth = GameUtil.width;
    public static final int screenHeight = GameUtil.height;

    /**
     * Sets the base screen's fixed configuration and four parallel 10-entry name and score tables,
     * best first. With needsRedraw false, refresh() never binds this screen to the engine.
     */
    public MissileMastar() {
        posX = 0;
        posY = 0;
        scale = 16384;
        needsRedraw = false;
        timeLimit = 0x47;
        expandedRows = 0x2f;
        normalRows = 0x2f;
        demoEnabled = true;
        gameEnabled = true;
        String[] names = {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
        playerNames = names;
        String[] scores = {"7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000"};
        playerScores = scores;
        String[] hiNames = {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
        highNames = hiNames;
        String[] hiScores = {"7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000"};
        highScores = hiScores;
    }

    /**
     * Only a true newGame flag starts a new game, clearing the counters and restoring 3 lives;
     * otherwise the current or loaded level and lives carry on. Always returns true.
     */
    public final boolean enter(boolean newGame, boolean isStory, int stage) {
        demoMode = isStory;
        resetLevel();
        if (newGame) {
            levelDistance = 0;
            totalDistance = 0;
            lives = 3;
            this.level = 0;
            phase = 0;
        }
        return true;
    }

    /**
     * Fills the whole screen with the background colour, then has SpriteEngine draw everything
     * below the top strip of height hudHeight before the phase-specific HUD is drawn.
     */
    public final void paint(Graphics g) {
        g.setColor(0xaa0000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        SpriteEngine.drawArea(g, 0, hudHeight, screenWidth, screenHeight - hudHeight);
        switch (phase) {
            default:
                break;

            case 1:
            case 2:
                // Phases 1 and 2 tile sprite 75 across the top. They draw levelDistance at the left
                // followed by an icon, and totalDistance with its icons at the right, all centred
                // vertically in the strip.
                int y = hudHeight >> 1;
                int x;
                for (x = 0; x < GameUtil.width; x += gridStep) {
                    SpriteEngine.drawSprite(g, 75, 0, x, 0, 0, true,
                            268435455, 268435455,
                            268435455, 268435455);
                }

                x = 4;
                // drawNumber returns the width of the digits, so the icon lands 4 pixels after the
                // number: with 3 digits it sits at 4+21+4 = 29.
                SpriteEngine.drawSprite(g, 65, 1, x + (drawNumber(g, levelDistance, x, y, false) + 4), y, 0, false,
                        268435455, 268435455,
                        268435455, 268435455);
                x = GameUtil.width - 4;
                SpriteEngine.drawSprite(g, 65, 1, x, y, DRAW_RIGHT, false,
                        268435455, 268435455,
                        268435455, 268435455);
                // Steps left past the right icon's width (column 4 of its frame 1) plus a gap. The
                // right-aligned number then ends its last digit 7 pixels short of this x, and the
                // second icon sits its returned width plus 4 further left.
                x -= SpriteEngine.frameRects[SpriteEngine.spriteDefs[65][2] + 1][4] + 4;
                SpriteEngine.drawSprite(g, 65, 0, x - (drawNumber(g, totalDistance, x, y, true) + 4), y, DRAW_RIGHT, false,
                        268435455, 268435455,
                        268435455, 268435455);
                // White 2-pixel bar along barY from x 21, the track the marker (markerId) follows as
                // levelDistance grows.
                g.setColor(0xffffff);
                g.setClip(21, barY, barWidth, 2);
                g.fillRect(21, barY, barWidth, 2);
                return;

            case 0:
            case 3:
            case 4:
                // Phases 0, 3 and 4 draw one icon per life in a centred row. With width 176, icon
                // width 10 and 3 lives, sx is (176-14*2)>>1 = 74, and the icons go at 74, 88 and
                // 102.
                int lifeIconWidth = SpriteEngine.frameRects[SpriteEngine.spriteDefs[79][2]][4];
                int sx = (GameUtil.width - (lifeIconWidth + 4) * (lives - 1)) >> 1;
                x = sx;
                int y1 = phase == 0 ? midY : bottomY;
                for (int i = 0; i < lives; i++) {
                    SpriteEngine.drawSprite(g, 79, 0, x, y1, 0, false,
                            268435455, 268435455,
                            268435455, 268435455);
                    x += lifeIconWidth + 4;
                }
                // Sprite 80 is drawn left of the row while lives remain, except in the demo during
                // phase 4 at level 2 or above. Its extra offset of up to 16 pixels shrinks with
                // the running countdown: at 1000 of 2000 it is 8 pixels, and with no countdown
                // sprite it stays at 16.
                if (lives > 0 && (!demoMode || phase != 4 || level < 2)) {
                    x = sx - SpriteEngine.frameRects[SpriteEngine.spriteDefs[80][2]][4];
                    int tmax = 16;
                    if (phase == 0) {
                        if (countdownId > -1) {
                            x -= tmax * SpriteEngine.getTimer(countdownId, 1) / 2000;
                        } else {
                            x -= tmax;
                        }
                    } else if (markerLanded) {
                        // markerLanded is set only after targetId has been spawned, so the index is
                        // valid here.
                        x -= tmax * SpriteEngine.getTimer(targetId, 1) / 2000;
                    } else {
                        x -= tmax;
                    }
                    SpriteEngine.drawSprite(g, 80, 0, x, y1, 0, false,
                            268435455, 268435455,
                            268435455, 268435455);
                }
                break;
        }
    }
    /**
     * Anchor value passed to drawSprite for the right-hand HUD items.
     */
    private static final int DRAW_RIGHT = 8;

    /**
     * Draws n with frames of sprite 64 as digits 7 pixels apart and returns the width used,
     * digits*7. The first loop counts digits, with 0 counting as one, and drawing then starts at
     * the rightmost digit and walks left. For example, n=305 at x=4 draws 5 at 18, 0 at 11 and 3
     * at 4; with rightAlign everything shifts 21 pixels left.
     */
    public static int drawNumber(Graphics g, int n, int x, int y, boolean rightAlign) {
        int digits = 0;
        int value = n;
        do {
            digits++;
        } while ((value /= 10) != 0);
        value = n;
        x += (digits - 1) * 7;
        if (rightAlign) {
            x -= digits * 7;
        }
        do {
            SpriteEngine.drawSprite(g, 64, value % 10, x, y, 0, false,
                    268435455, 268435455,
                    268435455, 268435455);
            value /= 10;
            x -= 7;
        } while (value != 0);
        return digits * 7;
    }

    /**
     * Restores the engine's view and scroll to their defaults and centres the camera, converting
     * the pixel centre to fixed point. It also reads gridStep and hudHeight, which paint and
     * startLevel need, so enter and load call it first.
     */
    public final void resetLevel() {
        SpriteEngine.setViewport(0, 0, screenWidth, screenHeight);
        SpriteEngine.viewX = 0;
        SpriteEngine.wrapX = false;
        SpriteEngine.locked = false;
        SpriteEngine.worldWidth = SpriteEngine.baseWidth;
        SpriteEngine.worldHeight = SpriteEngine.baseHeight;
        SpriteEngine.viewY = 0;
        gridStep = SpriteEngine.frameRects[SpriteEngine.spriteDefs[75][2]][4];
        hudHeight = SpriteEngine.frameRects[SpriteEngine.spriteDefs[75][2]][5];
        SpriteEngine.setCamera(screenWidth >> 1 << 10, screenHeight >> 1 << 10, false);
    }

    /**
     * Builds a level from scratch after SpriteEngine.reset(). It places the ship left of the
     * screen at the band's midpoint, then the turret, the ground bar, the progress marker at the
     * bar's start and the carrier. It adds enemyCap type-74 sprites at random spots up to two
     * screen widths out, derives currentStats, clears the per-level flags, shows the level banner
     * and leaves phase 1.
     */
    public final void startLevel() {
        SpriteEngine.reset();
        shipId = SpriteEngine.spawn(68, 0, 0, SpriteEngine.imgShip, 0, 0, 0);
        SpriteEngine.posX[shipId] = 0;
        SpriteEngine.posY[shipId] = startY;
        turretId = SpriteEngine.spawn(77, fieldRight, fieldBottom, SpriteEngine.imgCommon, 1, 0, 0);
        barEndId = SpriteEngine.spawn(73, 17, groundY, SpriteEngine.imgCommon, 1, 0, 0);
        markerId = SpriteEngine.spawn(76, 21, fieldBottom, SpriteEngine.imgEnemy, 1, 0, 0);
        SpriteEngine.setAnimation(markerId, SpriteEngine.imgEnemy, 0, true);
        carrierId = SpriteEngine.spawn(72, 0, 0, SpriteEngine.imgCommon, 25, 0, 0);
        SpriteEngine.velX[carrierId] = -carrierSpeed;
        // The carrier's start is computed in pixels and then shifted to fixed point. It moves at
        // -carrierSpeed, and if its right edge passes x 0 in phase 2 a life is lost.
        SpriteEngine.posX[carrierId] = SpriteEngine.baseX + SpriteEngine.baseWidth << 10;
        SpriteEngine.posY[carrierId] = SpriteEngine.baseY + (SpriteEngine.baseHeight >> 1) << 10;
        countdownId = -1;
        targetId = -1;
        bulletId = -1;
        for (int i = 0; i < enemyCap; i++) {
            int index = SpriteEngine.spawn(74, 0, 0, SpriteEngine.imgBullet + GameUtil.randomInt(3), 0, 0, 0);
            SpriteEngine.posX[index] = GameUtil.randomInt(GameUtil.width << 1) << 10;
            SpriteEngine.posY[index] = GameUtil.randomBetween(45056, maxY);
            SpriteEngine.velX[index] = -GameUtil.randomBetween(dropSpeedMin, dropSpeedMax);
        }

        for (int j = 0; j < 4; j++) {
            currentStats[j] = levelTable[0][j];
        }

        // levelMap limits the demo to index 2. The loop applies each level l up to levelIdx,
        // adding the step to every column whose period divides l, then clamps toward the limit:
        // min for rising values and max for falling ones.
        int levelIdx = demoMode ? levelMap[level] : level;
        if (level > 0) {
            for (int l = 1; l <= levelIdx; l++) {
                for (int s = 0; s < 4; s++) {
                    if (levelTable[1][s] != 0 && levelTable[2][s] > 0 && l % levelTable[2][s] == 0) {
                        currentStats[s] += levelTable[1][s];
                        if (levelTable[1][s] > 0) {
                            currentStats[s] = Math.min(currentStats[s], levelTable[3][s]);
                        } else if (levelTable[1][s] < 0) {
                            currentStats[s] = Math.max(currentStats[s], levelTable[3][s]);
                        }
                    }
                }
            }
        }

        levelDistance = 0;
        carrierReached = false;
        markerLanded = false;
        // The ship's value slots serve as countdowns, since this code only resets them and tests
        // for <=0. Slot 1 times enemy respawns, and 0 makes the first check fire at once. Slot 2
        // times the next flare, and 1000 delays the first one.
        SpriteEngine.setTimer(shipId, 1, 0);
        SpriteEngine.setTimer(shipId, 2, 1000);
        phase = 1;
        // Text slot 3 is cleared and refilled with string 73 plus the one-based level before
        // spawnText shows it.
        GameUtil.textBuilders[3].delete(0, GameUtil.textBuilders[3].length());
        GameUtil.textBuilders[3].append(StringTable.strings[73]);
        GameUtil.textBuilders[3].append(level + 1);
        SpriteEngine.spawnText(hudHeight + (hudHeight >> 1), 16, hudHeight + (hudHeight >> 1), 16, -1, 1, true);
    }

    /**
     * Runs one frame. In phases 1 and 2, spawnEnemies runs before the phase logic reads the sprite
     * list; flares are allowed only in phase 2 once the carrier has flag 8.
     */
    public final void update() {
        // With ScreenManager.cheatsEnabled and levelSkip set, key bit 0x40 pressed during idle play jumps
        // to phase 4, the path that advances the level, and forwards key 64.
        if (ScreenManager.cheatsEnabled && ScreenManager.levelSkip && (GameUtil.keysDown & 0x40) != 0 && phase == 2
                && !SpriteEngine.isBusy()) {
            phase = 4;
            GameUtil.consumeKey(0x40);
        }
        if (phase == 1 || phase == 2) {
            spawnEnemies(phase == 2 && (SpriteEngine.flags[carrierId] & 8) != 0);
        }

        switch (phase) {
            case 0:
                // Phase 0 spawns a countdown sprite once with value 2000 and starts the level when
                // it runs out. countdownId stays set so paint can scale its offset from it.
                if (countdownId < 0) {
                    countdownId = SpriteEngine.spawn(80, 0, 0, SpriteEngine.imgCommon, 8, 0, 0);
                    SpriteEngine.setTimer(countdownId, 1, 2000);
                } else if (SpriteEngine.getTimer(countdownId, 1) <= 0) {
                    startLevel();
                }
                return;

            case 1:
                // Phase 1 moves the ship right 2224 per frame until x 64512 (63 pixels), then
                // waits for the engine to go idle before play starts.
                SpriteEngine.posX[shipId] += 2224;
                if (SpriteEngine.posX[shipId] >= 64512) {
                    SpriteEngine.posX[shipId] = 64512;
                    if (!SpriteEngine.isBusy()) {
                        phase = 2;
                    }
                }
                return;

            case 2:
                // Flag 8 on the ship ends the run. Until it is set, each frame counts, steers and
                // tests collisions. Steering clamps posY to 45056..maxX, and pressing both keys
                // does nothing.
                if ((SpriteEngine.flags[shipId] & 8) == 0) {
                    levelDistance++;
                    totalDistance++;
                    score = totalDistance;
                    boolean up = (GameUtil.keysDown & 0x400) != 0;
                    boolean down = (GameUtil.keysDown & 0x800) != 0;
                    if (up && !down) {
                        SpriteEngine.posY[shipId] -= moveStep;
                        if (SpriteEngine.posY[shipId] < 45056) {
                            SpriteEngine.posY[shipId] = 45056;
                        }
                    } else if (down && !up) {
                        SpriteEngine.posY[shipId] += moveStep;
                        if (SpriteEngine.posY[shipId] > maxY) {
                            SpriteEngine.posY[shipId] = maxY;
                        }
                    }

                    // On a hit, flag 8 freezes the ship and a missile sprite spawns at its current
                    // height. Its x is 63 minus half the ship's width, matching the ship's stop at
                    // 63 pixels.
                    int hitIndex = findHitTarget();
                    if (hitIndex > -1) {
                        SpriteEngine.flags[shipId] |= 8;
                        bulletId = SpriteEngine.spawn(67, 63 - (SpriteEngine.frameRects[SpriteEngine.spriteDefs[68][2]][4] >> 1),
                                SpriteEngine.posY[shipId] >> 10, SpriteEngine.imgMissile, 1, 0, 0);
                        // Touching the carrier wins, and the carrier and every type-74 sprite
                        // stop. Any other target costs a life, unless infiniteLives is on while
                        // cheats are enabled, and gets flag bits 24.
                        if (hitIndex == carrierId) {
                            carrierReached = true;
                            SpriteEngine.velX[carrierId] = 0;
                            int j = SpriteEngine.firstSprite;
                            while (j > -1) {
                                if (SpriteEngine.type[j] == 74) {
                                    SpriteEngine.velX[j] = 0;
                                }
                                j = SpriteEngine.nextSprite[j];
                            }
                        } else {
                            if (!ScreenManager.cheatsEnabled || !ScreenManager.infiniteLives) {
                                lives--;
                            }
                            SpriteEngine.flags[hitIndex] |= 24;
                        }
                    }

                    // Once levelDistance reaches currentStats[0], the first frame that finds any of
                    // the carrier's bits 24 set clears them. It then parks the marker on the
                    // turret, offset by 6 and 4 pixels, with a new image. Later frames wait for
                    // the carrier's right edge to pass x 0, which costs a life and goes to phase 3.
                    if (levelDistance >= currentStats[0]) {
                        if ((SpriteEngine.flags[carrierId] & 24) != 0) {
                            SpriteEngine.flags[carrierId] &= ~24;
                            SpriteEngine.posX[markerId] = SpriteEngine.posX[turretId] + 6144;
                            SpriteEngine.posY[markerId] = SpriteEngine.posY[turretId] + 4096;
                            SpriteEngine.setAnimation(markerId, SpriteEngine.imgHit, 0, true);
                        } else if ((SpriteEngine.posX[carrierId] >> 10) + SpriteEngine.frameRects[SpriteEngine.spriteDefs[72][2]][4] < 0) {
                            if (!ScreenManager.cheatsEnabled || !ScreenManager.infiniteLives) {
                                lives--;
                            }
                            phase = 3;
                        }
                    } else {
                        // Before that, the marker moves along the bar in proportion: with barWidth
                        // 100, currentStats[0] 200 and levelDistance 50, it sits at 21+25 = 46
                        // pixels.
                        int markerOffset = barWidth * levelDistance / currentStats[0];
                        SpriteEngine.posX[markerId] = 21 + markerOffset << 10;
                    }
                } else if (SpriteEngine.animFrames[SpriteEngine.anim[bulletId]][SpriteEngine.frame[bulletId] + 2] == SpriteEngine.END) {
                    phase = carrierReached ? 4 : 3;
                }
                return;

            case 5:
                // Phase 5 shows the demo's closing message, and everything stops once the engine
                // is idle.
                if (!SpriteEngine.isBusy()) {
                    SpriteEngine.endRun();
                    return;
                }
                return;

            case 3:
            case 4:
                // Phases 3 and 4 run in two halves. Before markerLanded they spawn the end marker
                // and wait for it to land. After it, they wait for the marker's countdown, then
                // end the game, start the next level or finish the demo.
                if (markerLanded) {
                    if (SpriteEngine.getTimer(targetId, 1) <= 0) {
                        // Game over waits for the engine to go idle; the demo returns to the menu,
                        // while a real game moves to another screen.
                        if (lives <= 0) {
                            if (!SpriteEngine.isBusy()) {
                                if (demoMode) {
                                    GameUtil.inGame = false;
                                    GameUtil.menu.open(-1, -1);
                                } else {
                                    ScreenManager.showMessageBox(124, 123, true, false);
                                }
                            }
                        } else {
                            // Only a won level (phase 4) advances, and a lost one restarts the
                            // same level. The demo stops after its third level: it marks this
                            // scene's bit in ScreenManager.unlockedScenes, stores the progress and
                            // shows string 74.
                            if (phase == 4) {
                                level++;
                            }
                            if (!demoMode || level < 3) {
                                startLevel();
                            } else {
                                if ((ScreenManager.unlockedScenes & 1 << sceneIndex) == 0) {
                                    ScreenManager.unlockedScenes |= 1 << sceneIndex;
                                }
                                SpriteEngine.storeProgress();
                                GameUtil.textBuilders[3].delete(0, GameUtil.textBuilders[3].length());
                                GameUtil.textBuilders[3].append(StringTable.strings[74]);
                                SpriteEngine.spawnText(hudHeight + (hudHeight >> 1), 16, hudHeight + (hudHeight >> 1), 16, -1, 6, false);
                                phase = 5;
                            }
                        }
                    }
                } else {
                    // On the first frame, resets the engine, flags every remaining sprite with 24
                    // and spawns the marker at the view centre, with the image and sound chosen by
                    // phase.
                    if (targetId < 0) {
                        SpriteEngine.reset();
                        int i = SpriteEngine.firstSprite;
                        while (i > -1) {
                            SpriteEngine.flags[i] |= 24;
                            i = SpriteEngine.nextSprite[i];
                        }
                        targetId = SpriteEngine.spawn(66, SpriteEngine.baseX + (SpriteEngine.baseWidth >> 1),
                                SpriteEngine.baseY + (SpriteEngine.baseHeight >> 1),
                                phase == 3 ? SpriteEngine.imgTargetAlt : SpriteEngine.imgTarget, phase == 0 ? 8 : 0, 0, 0);
                        GameUtil.soundPlayer.playSound((byte) (phase == 3 ? 10 : 11), 128, 1);
                    } else {
                        // The marker has landed when the entry two frames on holds END. The
                        // code then starts its 2000 countdown and adds an explosion on a win. On
                        // the last life it instead zeroes the countdown and shows the game-over
                        // text, including totalDistance outside the demo.
                        int anim = SpriteEngine.anim[targetId];
                        int nextFrame = SpriteEngine.frame[targetId] + 2;
                        if (SpriteEngine.animFrames[anim][nextFrame] == SpriteEngine.END) {
                            SpriteEngine.setTimer(targetId, 1, 2000);
                            if (phase == 4) {
                                int explosionId = SpriteEngine.spawn(78, 0, 0, SpriteEngine.imgExplode, 1, 0, 0);
                                SpriteEngine.posX[explosionId] = SpriteEngine.posX[targetId];
                                SpriteEngine.posY[explosionId] = SpriteEngine.posY[targetId];
                            } else if (lives <= 0) {
                                SpriteEngine.setTimer(targetId, 1, 0);
                                GameUtil.textBuilders[3].delete(0, GameUtil.textBuilders[3].length());
                                if (demoMode) {
                                    GameUtil.textBuilders[3].append(StringTable.strings[77]);
                                } else {
                                    GameUtil.textBuilders[3].append(StringTable.strings[78]);
                                    GameUtil.textBuilders[3].append(totalDistance);
                                    GameUtil.textBuilders[3].append(StringTable.strings[119]);
                                }
                                SpriteEngine.spawnText(screenHeight, 32, screenHeight, 32, -1, demoMode ? 2 : 3, false);
                            }
                            markerLanded = true;
                        }
                    }
                }
                return;
        }
    }

    /**
     * ready is true only in phase 2 once the carrier has flag 8. Ship slot 1 is a 1000 countdown
     * that allows one new type-74 sprite each time it runs out. Slot 2 holds a random delay
     * between currentStats[2] and [3] before the next flare. Nothing new spawns after carrierReached,
     * but the list walk still runs.
     */
    private static void spawnEnemies(boolean ready) {
        int count = 0;
        boolean trigger = false;
        if (!carrierReached) {
            if (SpriteEngine.getTimer(shipId, 1) <= 0) {
                trigger = true;
                SpriteEngine.setTimer(shipId, 1, 1000);
            }
            if (ready && SpriteEngine.getTimer(shipId, 2) <= 0) {
                int delay = GameUtil.randomBetween(currentStats[2], currentStats[3]);
                SpriteEngine.setTimer(shipId, 2, delay);
                int spawnType;
                int imgIdx;
                int sx;
                int sy;
                int vx;
                int vy;
                // currentStats[1] bounds the pick, so low levels draw from fewer cases. Case 0
                // aims near the ship, case 1 starts just above the play area or below the screen
                // with a drift, and the default drifts and bounces.
                switch (GameUtil.randomInt(currentStats[1])) {
                    default:
                        spawnType = 71;
                        imgIdx = SpriteEngine.imgFlare3;
                        sx = GameUtil.width + SpriteEngine.frameRects[SpriteEngine.spriteDefs[71][2]][4];
                        sy = GameUtil.randomBetween(44, flare3MaxY);
                        vx = -flare3Speed;
                        vy = GameUtil.randomInt(2) % 2 == 0 ? -flare3Drift : flare3Drift;
                        break;

                    case 1:
                        spawnType = 70;
                        imgIdx = SpriteEngine.imgFlare2;
                        sx = GameUtil.randomBetween(flare2MinX, screenW);
                        vx = -flare2Speed;
                        if (GameUtil.randomInt(2) % 2 == 0) {
                            vy = flare2Drift;
                            sy = hudHeight - SpriteEngine.frameRects[SpriteEngine.spriteDefs[70][2]][5];
                        } else {
                            vy = -flare2Drift;
                            sy = GameUtil.height + SpriteEngine.frameRects[SpriteEngine.spriteDefs[70][2]][5];
                        }
                        break;

                    case 0:
                        spawnType = 69;
                        imgIdx = SpriteEngine.imgFlare1;
                        // Picks a y within four ship heights of the ship, clamped to 44..maxTileX:
                        // with a ship height of 12 and the ship at y 80, the offset range is ±48.
                        int range = SpriteEngine.frameRects[SpriteEngine.spriteDefs[68][2]][5] << 2;
                        sx = GameUtil.width + SpriteEngine.frameRects[SpriteEngine.spriteDefs[69][2]][4];
                        range = (SpriteEngine.posY[shipId] >> 10) + GameUtil.randomBetween(-range, range);
                        sy = Math.min(flare1MaxY, Math.max(range, 44));
                        vx = -flare1Speed;
                        vy = 0;
                        break;
                }
                int flareId = SpriteEngine.spawn(spawnType, sx, sy, imgIdx, 0, 0, 0);
                SpriteEngine.velX[flareId] = vx;
                SpriteEngine.velY[flareId] = vy;
            }
        }
        // Walks the engine's linked list, and flares and type-74 sprites past x 0 get flag 4. Type
        // 71 reverses velY once posY is outside the ship's band with velY still heading away from
        // it. Type-74 sprites are counted and speed up by dropSpeedMin/16 per frame until the
        // carrier gets flag 8.
        int i = SpriteEngine.firstSprite;
        while (i > -1) {
            switch (SpriteEngine.type[i]) {
                default:
                    break;

                case 69:
                case 70:
                case 71:
                    if (SpriteEngine.posX[i] < 0) {
                        SpriteEngine.flags[i] |= 4;
                    } else if (SpriteEngine.type[i] == 71) {
                        if (SpriteEngine.posY[i] < 45056 && SpriteEngine.velY[i] < 0
                                || SpriteEngine.posY[i] > maxY && SpriteEngine.velY[i] > 0) {
                            SpriteEngine.velY[i] = -SpriteEngine.velY[i];
                        }
                    }
                    break;

                case 74:
                    count++;
                    if (SpriteEngine.posX[i] < 0) {
                        SpriteEngine.flags[i] |= 4;
                    } else if ((SpriteEngine.flags[carrierId] & 8) == 0) {
                        SpriteEngine.velX[i] -= dropSpeedMin >> 4;
                    }
                    break;
            }
            i = SpriteEngine.nextSprite[i];
        }

        // count includes sprites flagged in this pass, so a new one appears just past the right
        // edge only when fewer than enemyCap exist in the list.
        if (trigger && count < enemyCap) {
            int newIndex = SpriteEngine.spawn(74, 0, 0, SpriteEngine.imgBullet + GameUtil.randomInt(3), 0, 0, 0);
            SpriteEngine.posX[newIndex] = GameUtil.width + SpriteEngine.frameRects[SpriteEngine.spriteDefs[74][2]][4] << 10;
            SpriteEngine.posY[newIndex] = GameUtil.randomBetween(45056, maxY);
            SpriteEngine.velX[newIndex] = -GameUtil.randomBetween(dropSpeedMin, dropSpeedMax);
        }
    }

    /**
     * Tests the ship's box (row 4) against every sprite of types 69 to 72 and returns the first
     * overlap in list order, or -1. Other types, including 74, never collide.
     */
    private static int findHitTarget() {
        int cx = hitBoxes[4][0] + SpriteEngine.posX[shipId];
        int cy = hitBoxes[4][1] + SpriteEngine.posY[shipId];
        int w = hitBoxes[4][2];
        int h = hitBoxes[4][3];

        int i = SpriteEngine.firstSprite;
        while (i > -1) {
            int idx;
            switch (SpriteEngine.type[i]) {
                default:
                    idx = -1;
                    break;

                case 69:
                    idx = 0;
                    break;

                case 70:
                    idx = 1;
                    break;

                case 71:
                    idx = 2;
                    break;

                case 72:
                    idx = 3;
                    break;
            }
            if (idx > -1 && SpriteEngine.overlaps(cx, cy, w, h,
                    hitBoxes[idx][0] + SpriteEngine.posX[i],
                    hitBoxes[idx][1] + SpriteEngine.posY[i],
                    hitBoxes[idx][2],
                    hitBoxes[idx][3])) {
                return i;
            }
            i = SpriteEngine.nextSprite[i];
        }
        return -1;
    }

    /**
     * Stores level, lives and totalDistance, which load reads back in the same order, so the two must
     * change together. A null stream writes nothing.
     */
    public void save(DataOutputStream out) throws IOException {
        if (out != null) {
            out.writeInt(level);
            out.writeInt(lives);
            out.writeInt(totalDistance);
        }
    }

    /**
     * Restores the three counters and sets phase 0 and needsInit, so refresh() requests state 2
     * and update() begins with the countdown before startLevel. With a null stream it only resets
     * the view.
     */
    public void load(DataInputStream in) throws IOException {
        resetLevel();
        if (in != null) {
            level = in.readInt();
            lives = in.readInt();
            totalDistance = in.readInt();
            needsInit = true;
            phase = 0;
        }
    }
}
