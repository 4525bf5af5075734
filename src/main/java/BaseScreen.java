/*
 * Holds the default state and no-op behaviour shared by game screens. That covers configuration
 * fields set by subclass constructors, progress fields a subclass updates, and overridable enter,
 * paint, update, save and load hooks. refresh() is the only logic here, turning the needsInit and
 * needsRedraw flags into engine actions.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {

    public GameUtil scene = null;
    public int timeLimit = -1;
    public int sceneIndex = -1;
    public int normalRows = -1;
    public int expandedRows = -1;
    public int speed = -1;
    public byte stateCode = -1;
    public int posX = 0;
    public int posY = 0;
    public int scale = 0;
    /**
     * Static, so one demo flag is shared by every screen; isEnabled reads it to choose between
     * demoEnabled and gameEnabled.
     */
    public static boolean demoMode = false;
    public int targetIndex = -1;
    public int score = 0;
    public int level = 0;
    public int lives = 0;
    public boolean needsInit = true;
    public boolean demoEnabled = true;
    public boolean gameEnabled = true;
    public boolean needsRedraw = true;
    public boolean active = true;
    public int elapsed = 0;
    public int progress = 0;
    public int bonus = 0;
    public int retries = 0;
    public int spawnX = -1;
    public int spawnY = -1;
    public boolean paintDone = false;
    public int cameraX = 0;
    public int cameraY = 0;
    public int viewX = 0;
    public int viewY = 0;
    public int mapX = 0;
    public int pendingIndex = -1;
    public int hoverIndex = -1;
    public boolean finished = false;
    public int bonusA = 0;
    public int bonusB = 0;
    public int bonusC = 0;
    public int bonusD = 0;
    public int bonusE = 0;
    public int focusIndex = -1;
    public int selectedIndex = -1;
    public boolean paused = false;
    public int timerA = 0;
    public int timerB = 0;
    public int timerC = 0;
    public int timerD = 0;
    public String[] playerNames = null;
    public String[] playerScores = null;
    public String[] highNames = null;
    public String[] highScores = null;
    public int[][] levelData = null;
    public boolean soundMuted = false;
    public boolean vibrateOn = false;
    public int hudIcon = 0;
    public int hudIconMode = 0;
    public int livesStyle = 0;
    public int livesBackColor = 0;
    public int livesTextColor = 0;
    public int livesFillColor = 0;
    public int livesWarnColor = 0;
    public int scoreStyle = 0;
    public int scoreBackColor = 0;
    public int scoreTextColor = 0;
    public int scoreFillColor = 0;
    public int scoreWarnColor = 0;
    public int progressStyle = 0;
    public int progressBackColor = 0;
    public int progressTextColor = 0;
    public int progressFillColor = 0;
    public int progressWarnColor = 0;
    public int livesShown = 0;
    public int livesMax = 0;
    public boolean livesLow = false;
    public int scoreShown = 0;
    public int scoreMax = 0;
    public int progressMax = 0;
    public boolean progressLow = false;
    public boolean needsRepaint = false;
    public int dirtyFlags = 0;
    public boolean forceRedraw = false;
    public int mode = 0;
    public int routeSet = -1;

    /**
     * A plain screen refuses entry by returning false, and subclasses return true when they can
     * start.
     */
    public boolean enter(boolean newGame, boolean isStory, int stage) {
        return false;
    }

    public void paint(Graphics g) {
    }

    public void update() {
    }

    public final int getScale() {
        return this.scale;
    }

    public int getRows(boolean expanded) {
        return expanded ? this.expandedRows : this.normalRows;
    }

    public int getSpeed() {
        return this.speed;
    }

    public int getTimeLimit(int index) {
        return this.timeLimit;
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * level is zero-based internally, and this returns the one-based number shown to the player.
     */
    public int getDisplayLevel() {
        return this.level + 1;
    }

    public final boolean isEnabled() {
        return demoMode ? this.demoEnabled : this.gameEnabled;
    }

    public void save(DataOutputStream out) throws IOException {
    }

    public void load(DataInputStream in) throws IOException {
    }

    /**
     * needsInit is consumed once and sets GameUtil.nextState to 2. needsRedraw is never cleared
     * here, so while it is true every call binds this screen to SpriteEngine and resets elapsed.
     */
    public final void refresh() {
        if(this.needsInit) {
            GameUtil.nextState=2;
            this.needsInit=false;
        }

        if(this.needsRedraw) {
            SpriteEngine.bindScreen(this);
            this.elapsed=0;
        }

    }
}
