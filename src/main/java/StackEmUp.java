/*
 * Runs one stacking game screen. A glider carries a piece back and forth above a swaying stack,
 * the player releases it, and the horizontal distance at which it lands decides whether it joins
 * the stack, wobbles, is snapped inward, or falls. Positions are fixed point with 10 fractional
 * bits, so 1024 is one pixel. Each frame update() advances messages, scenery and sway, then hands
 * control to processActions, which works through a ring-buffer queue of scripted steps such as
 * camera moves, dialogs, collapses and level restarts. Input and landing checks run only on frames
 * where processActions finds the queue empty. Almost all state is static and shared between these
 * methods, and enter or load must run before update because they set up the view and the queue.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all game state lives in statics so that static helpers such as pushAction, scrollTo and
 * addNode can read and change it. The lives, score, level, dirtyFlags and HUD style fields
 * inherited from BaseScreen are set here.
 */
public class StackEmUp extends BaseScreen
{
	/**
	 * Indexed by action type code, so entry n names the case n handled in processActions; for
	 * example, index 13 is the fresh-level action that calls startLevel(level, true).
	 */
	public static final String ACTION_NAMES[] = {"ACTION_LOSE_LIFE", "ACTION_GAMEOVER", "ACTION_PAUSE", "ACTION_FOLLOW_NODE", "ACTION_DROP_STACK_NODES", "ACTION_FOCUS_HPY", "ACTION_FOCUS_GLIDER", "ACTION_WAIT_SCROLL_COMPLETE", "ACTION_UNSTABLE_STACK", "ACTION_NEW_GLIDER", "ACTION_BALANCING_NODE_JUMP_LEFT", "ACTION_BALANCING_NODE_JUMP_RIGHT", "ACTION_WAIT_DIALOG_DISMISS", "ACTION_FRESH_LEVEL", "ACTION_RETRY_LEVEL", "ACTION_UFO_FLY_HPY", "ACTION_DO", "ACTION_SHOW_MESSAGE", "ACTION_COMPLETE_NEAR_LAND", "ACTION_SILENTLY_KILL_STACK"};
	/**
	 * Indexed by the first parameter of action type 16: 0 ends the run through
	 * SpriteEngine.endRun, and 1 is the game-over path.
	 */
	public static final String ACTION_DO_NAMES[] = {"ACTIONDO_STORY_COMPLETE", "ACTIONDO_GAMEOVER"};
	// ring buffer of actions, three ints each: type, first parameter, delay
	public static int actionQueue[] = null;
	/**
	 * Slot offset of the oldest queued action. It is always a multiple of 3 between 0 and 45 and
	 * wraps to 0 at 48.
	 */
	public static int queueHead;
	/**
	 * Slot offset where pushAction writes the next action; it wraps the same way as queueHead.
	 */
	public static int queueTail;
	/**
	 * Number of queued actions, from 0 to 16; pushAction drops new actions once it reaches 16.
	 */
	public static int queueCount;
	/**
	 * Speed passed to moveTo by action type 15. startLevel sets it to 0x1800, and the final-level
	 * exit raises it to 0x2400.
	 */
	public static int ufoSpeed;
	public static final int VIEW_WIDTH = GameUtil.width;
	public static final int VIEW_HEIGHT = GameUtil.height - GameUtil.HUD_HEIGHT;
	/**
	 * Pixel distance by which scrollTo moves every world coordinate down when the world grows
	 * upward; it equals two view heights.
	 */
	public static final int SCROLL_STEP = VIEW_HEIGHT << 1;
	/**
	 * Pixel y of the ground in world coordinates. It grows by SCROLL_STEP every time scrollTo
	 * extends the world.
	 */
	public static int groundY;
	/**
	 * Half the view height, in fixed point. A new glider starts this far above the top node's drop
	 * point, and each extra pass lowers it by HALF_DROP_HEIGHT.
	 */
	public static final int DROP_HEIGHT = VIEW_HEIGHT >> 1 << 10;
	public static final int HALF_DROP_HEIGHT = DROP_HEIGHT / 2;
	/**
	 * Number of extra passes the current glider has made. Each pass lowers it and cuts a third off
	 * the score that scaleScore gives.
	 */
	public static int gliderPasses;
	/**
	 * Direction of the current glider pass. launchGlider flips it before every pass, so passes
	 * alternate.
	 */
	public static boolean westward;
	/**
	 * Fixed-point start and end x for westward and eastward passes, chosen so that the glider
	 * frame enters and leaves entirely off screen.
	 */
	public static int westStartX;
	public static int westEndX;
	public static int eastStartX;
	public static int eastEndX;
	public static final int UFO_EXIT_DISTANCE = VIEW_HEIGHT;
	/**
	 * Fixed-point camera y chosen by scrollTo; update applies it every frame through setCamera.
	 */
	public static int cameraTargetY;
	public static int nodeWidth;
	public static int nodeHeight;
	/**
	 * Fixed-point landing thresholds on the distance between the piece and the top node, all
	 * derived from the node width in the constructor. landCargo compares the distance against them
	 * from the largest down.
	 */
	public static int missThreshold;
	public static int wobbleThreshold;
	public static int snapThreshold;
	public static int perfectThreshold;
	/**
	 * Angle index from 0 to 255 into SpriteEngine.cos. It drives the sway of every swaying node.
	 */
	public static int swayAngle;
	/**
	 * Fixed-point amount added to swayAngle each frame. It eases halfway toward targetSwaySpeed on
	 * every update.
	 */
	public static int swaySpeed;
	public static int targetSwaySpeed;
	public static int halfNodeWidth;
	/**
	 * Cosine from the previous frame. updateSway compares it with the new cosine to detect the
	 * moment the sway crosses the centre.
	 */
	public static int lastSway;
	/**
	 * Total lean at which the stack topples: 2560/1024, which is 2.5 times half a node width.
	 */
	public static int maxLean;
	/**
	 * Per-slot arrays, 20 entries, indexed by position in the stack list from base (slot 0)
	 * upward. nodeOffsets holds each node's landing offset from the node below, and the others
	 * hold sway state.
	 */
	public static int nodeOffsets[] = null;
	public static boolean nodeSwaying[] = null;
	public static int swayAmplitudes[] = null;
	public static int targetAmplitudes[] = null;
	/**
	 * Fixed-point x of the base node before sway is added. updateSway drifts it toward a target.
	 */
	public static int stackBaseX;
	/**
	 * Unswayed x of slot 1, recorded by updateSway. addNode uses it as the new base x when the
	 * base node is dropped.
	 */
	public static int secondNodeX;
	/**
	 * Offset of the last missed piece from the top node. Its sign picks the side used by the
	 * knock-off actions and by the hanging position.
	 */
	public static int missOffset;
	/**
	 * Fixed-point vertical step between stacked nodes. It is the negated top offset of the node
	 * frame, and a landed piece is placed at posY[topNode] - stackStep.
	 */
	public static int stackStep;
	/**
	 * Height of the whole stack, counting nodes already dropped from the bottom. This is the value
	 * shown as progress.
	 */
	public static int stackHeight;
	/**
	 * Nodes removed from the base by addNode once the list reaches 20. nodeOffset adds this count
	 * so that sway amplitudes keep growing with real height.
	 */
	public static int droppedCount;
	/**
	 * Nodes currently linked from stackHead. It never exceeds 20.
	 */
	public static int nodeCount;
	public static int bestHeight;
	/**
	 * Distance from the top node's y to the point used for drop and camera calculations: one stack
	 * step plus 2 pixels.
	 */
	public static int dropOffset;
	/**
	 * falling means the released piece is in flight, and gliding means it is still attached to the
	 * glider.
	 */
	public static boolean falling;
	public static boolean gliding;
	/**
	 * When missed is set, the landing test in update is skipped, so the piece just falls.
	 */
	public static boolean missed;
	/**
	 * True when the current piece is a stackable node (type 14). False means it is a crate (type
	 * 15), which never joins the stack.
	 */
	public static boolean inAir;
	/**
	 * While hanging is set, update pins the missed piece beside the top node every frame.
	 */
	public static boolean hanging;
	/**
	 * Set while stack nodes play their collapse animation. It forces the fastest sway speed and
	 * stops the top node's look animation.
	 */
	public static boolean collapsing;
	/**
	 * Makes sure the topple script is queued only once per collapse.
	 */
	public static boolean toppled;
	public static boolean wobbling;
	/**
	 * Lowest and highest camera y, in fixed point. The minimum is applied only while cameraLimited
	 * is set.
	 */
	public static int cameraMaxY;
	public static int cameraMinY;
	public static boolean cameraLimited;
	/**
	 * Sprite indices; -1 means the sprite is absent.
	 */
	public static int cargo;
	public static int glider;
	public static int topNode;
	public static int stackHead;
	public static int ufo;
	/**
	 * Random offset added to the UFO last frame. It is subtracted before the next offset is added,
	 * so the jitter never drifts the UFO.
	 */
	public static int ufoJitterX;
	public static int ufoJitterY;
	/**
	 * Vertical offset that places the UFO above a node whose base is at a given height.
	 */
	public static int ufoHoverOffset;
	/**
	 * In story mode (demoMode), the stack height that completes each level.
	 */
	public static final int LEVEL_TARGETS[] = {7, 10, 13};
	/**
	 * In story mode, a piece becomes a crate with a chance of 1 in this value once more than 3
	 * nodes are stacked. randomInt(odds*10) must land in 0..9, so level 0 gives 10 out of 150.
	 */
	public static final int LEVEL_ODDS[] = {15, 12, 10};
	/**
	 * Outside story mode, the percentage chance of a crate for each band of 10 stack height,
	 * capped at the last entry. For example, height 25 is band 2, which gives 5%.
	 */
	public static final int CHANCE_BY_HEIGHT[] = {0, 3, 5, 8, 10, 15};
	public static final int LEVEL_COUNT = LEVEL_TARGETS.length;
	/**
	 * Fixed-point height of one sky colour band. Each band is drawn as 16 stripes of stripeHeight.
	 */
	public static int skyBandHeight;
	public static int stripeHeight;
	/**
	 * Number of stripes drawSky walks to cover its area, with 2 spare so that partly visible
	 * stripes at both ends are included.
	 */
	public static int stripeCount;
	/**
	 * The colour at the bottom of each sky band. drawSky blends band i from entry i to entry i+1,
	 * and the last entry fills everything above the top band.
	 */
	public static final int SKY_COLORS[] = {6724044, 6724044, 13308544, 8913032, 1710464, 0};
	/**
	 * Off-screen copy of the sky covering skyImageHeight pixels of world from skyImageY. It is
	 * redrawn only when skyDirty is set.
	 */
	public static Image skyImage;
	public static boolean skyDirty;
	public static int skyImageY;
	public static int skyImageHeight;
	/**
	 * Number of animation variants for the two flyer types; updateScenery picks one at random.
	 */
	public static int flyer17Variants = SpriteEngine.spriteDefs[17][0];
	public static int flyer18Variants = SpriteEngine.spriteDefs[18][0];
	// entity type, live count, maximum count
	public static final int SCENERY[][] = {{17, 0, 2}, {18, 0, 2}, {20, 0, 1}, {11, 0, 1}, {19, 0, 1}};
	/**
	 * For each sky band counted from the ground, the SCENERY rows that may spawn there. -1 means
	 * the lowest band spawns nothing.
	 */
	public static final int SCENERY_BY_BAND[][] = {{-1}, {0}, {2, 3}, {4}, {1}};
	/**
	 * Head of the list of live scenery sprites, which updateScenery uses to retire them.
	 */
	public static int sceneryHead;
	public static boolean enabled = true;
	public static int scratch[] = null;
	public static boolean spareFlag = false;
	/**
	 * Two message slots of six ints each: text id, box width, hold timer, current centre x, target
	 * centre x, and state (-1 free, 0 sliding in, 1 holding, 2 sliding out).
	 */
	public static int messages[][] = null;
	public static boolean extraFlag = false;
	public static int pendingIndex = -1;
	public static int pendingCount = 0;
	public static int pendingValue = 0;
	public static String fillerText = "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
	public static String alertText = "!!! ";
	public static String queryText = " ?  ";
	public static String blankText = "    ";
	public static String markerText = " @  ";
	
	public StackEmUp()
	{
		// Measures the idle frame of node type 14: the type's first frame index plus the idle
		// animation's first frame offset. The sizes and thresholds below all come from this frame.
		int frame = SpriteEngine.spriteDefs[14][2] + SpriteEngine.animFrames[SpriteEngine.animIdle][0];
		nodeWidth = SpriteEngine.frameRects[frame][4];
		nodeHeight = SpriteEngine.frameRects[frame][5];
		halfNodeWidth = nodeWidth << 10 >> 1;
		maxLean = halfNodeWidth * 2560 >> 10;
		int width = nodeWidth << 10;
		// With a 32-pixel node, width is 32768, so the thresholds come to 14 px for a miss, 12 px
		// for a wobble, 8 px for a snap and 4 px for a perfect landing.
		missThreshold = width / 2 - width / 16;
		wobbleThreshold = width / 2 - width / 8;
		snapThreshold = width / 2 - width / 4;
		perfectThreshold = width / 8;
		// The arrays are static, so they are allocated only for the first instance and reused
		// after that.
		if(nodeOffsets == null)
			nodeOffsets = new int[20];
		if(nodeSwaying == null)
			nodeSwaying = new boolean[20];
		if(swayAmplitudes == null)
			swayAmplitudes = new int[20];
		if(targetAmplitudes == null)
			targetAmplitudes = new int[20];
		stackStep = -(SpriteEngine.frameRects[frame][1] << 10);
		// Distance from the top node's y to the drop reference point: one stack step plus 2048,
		// which is 2 pixels.
		dropOffset = -stackStep + 2048;
		short ufoFrame = SpriteEngine.spriteDefs[16][2];
		ufoHoverOffset = -(nodeHeight + SpriteEngine.frameRects[ufoFrame][5] + SpriteEngine.frameRects[ufoFrame][1] << 10);
		int gliderFrame = SpriteEngine.spriteDefs[13][2] + SpriteEngine.animFrames[SpriteEngine.animGliderLeft][0];
		short gliderWidth = SpriteEngine.frameRects[gliderFrame][4];
		short gliderLeft = SpriteEngine.frameRects[gliderFrame][0];
		// A westward pass starts with the frame's left edge at the right side of the view and ends
		// once the whole frame is past the left edge.
		westStartX = VIEW_WIDTH - gliderLeft << 10;
		westEndX = -(gliderWidth + gliderLeft << 10);
		// The eastward pass uses the metrics of the frame that follows the left-facing glider
		// frame.
		gliderFrame++;
		short secondWidth = SpriteEngine.frameRects[gliderFrame][4];
		short secondLeft = SpriteEngine.frameRects[gliderFrame][0];
		eastStartX = -(secondWidth + secondLeft << 10);
		eastEndX = VIEW_WIDTH - secondLeft << 10;
		// This icon and mode are the ones update() switches on while a glider is carrying a piece.
		super.hudIcon = 54;
		super.hudIconMode = 1;
		scale = 49;
		scale |= 0x48;
		needsRedraw = true;
		super.livesStyle = -6399;
		super.livesBackColor = 2132000;
		super.livesTextColor = 16772096;
		super.livesFillColor = -1;
		super.livesWarnColor = 16711680;
		super.scoreStyle = -254;
		scoreBackColor = 2132000;
		scoreTextColor = 16772096;
		scoreFillColor = -1;
		scoreWarnColor = 16711680;
		progressStyle = -5758;
		progressBackColor = 2132000;
		progressTextColor = 16772096;
		progressFillColor = -1;
		progressWarnColor = 16711680;
		timeLimit = 69;
		super.expandedRows = 45;
		super.normalRows = 45;
		active = true;
		paused = false;
		// Default entries for the two score tables.
		playerNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		playerScores = new String[] {"4800", "4400", "4000", "3600", "3200", "2800", "2400", "2000", "1600", "1200"};
		highNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		highScores = new String[] {"4800", "4400", "4000", "3600", "3200", "2800", "2400", "2000", "1600", "1200"};
	}
	
	/**
	 * Takes the first free slot and starts its box half its width past the right edge, aimed at
	 * the centre of the view. Any other active message is sent sliding out to the left. Returns
	 * false, showing nothing, when both slots are in use.
	 */
	public static boolean showMessage(int textId)
	{
		int _i = 0;
		while(_i < 2)
		{
			if(messages[_i][5] == -1)
				break;
			_i++;
		}
		if(_i < 2)
		{
			messages[_i][0] = textId;
			// Box width is the text width in font 3 plus 8 pixels of padding.
			messages[_i][1] = GameUtil.textWidth(StringTable.strings[textId], 3) + 8;
			messages[_i][3] = VIEW_WIDTH + (messages[_i][1] >> 1);
			messages[_i][4] = VIEW_WIDTH >> 1;
			messages[_i][5] = 0;
			messages[_i][2] = 0;
			for(int _j = 0; _j < 2; _j++)
				if(_i != _j && messages[_j][5] != -1)
				{
					messages[_j][5] = 2;
					messages[_j][4] = -(messages[_j][1] >> 1);
				}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Draws each active box with its centre x taken from the slot, 4 pixels above the bottom of
	 * the play area, clipped to the play area so that sliding boxes are cut at the edges.
	 */
	public static void drawMessages(Graphics g)
	{
		int _h = GameUtil.fontHeights[3] + 8;
		int _y = GameUtil.HUD_HEIGHT + VIEW_HEIGHT - 4 - _h;
		for(int i = 0; i < 2; i++)
			if(messages[i][5] != -1)
			{
				int _w = messages[i][1];
				int _x = messages[i][3] - (_w >> 1);
				g.setClip(0, GameUtil.HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT);
				g.setColor(16378957);
				g.fillRect(_x, _y, _w, _h);
				g.setColor(0);
				g.drawRect(_x, _y, _w - 1, _h - 1);
				GameUtil.drawText(g, null, StringTable.strings[messages[i][0]], _x + (_w >> 1), _y + (_h >> 1), 3, 0, 3, false, -1, -1);
			}
		
	}
	
	/**
	 * Each frame moves a box half of the remaining distance. An arithmetic shift floors, so moving
	 * left from 100 to 60 goes 80, 70, 65, 62, 61, 60 before the step becomes 0. When the step
	 * reaches 0 the state advances: sliding in leads to a 500 ms hold, the hold leads to sliding
	 * out, and sliding out frees the slot.
	 */
	public static void updateMessages()
	{
		for(int i = 0; i < 2; i++)
			if(messages[i][5] != -1)
			{
				int _step = messages[i][4] - messages[i][3] >> 1;
				messages[i][3] += _step;
				switch(messages[i][5])
				{
				case 0:
					if(_step == 0)
					{
						messages[i][5] = 1;
						messages[i][2] = 500;
					}
					break;

				case 1:
					messages[i][2] -= GameUtil.FRAME_MS;
					if(messages[i][2] <= 0)
					{
						messages[i][5] = 2;
						messages[i][4] = -(messages[i][1] >> 1);
					}
					break;

				case 2:
					if(_step == 0)
						messages[i][5] = -1;
					break;
				}
			}
		
	}
	
	/**
	 * Appends a three-int action: type, a first parameter, and a delay in milliseconds that runs
	 * after the action finishes. The action is ignored when 16 are already queued.
	 */
	public static void pushAction(int type, int para1, int para2)
	{
		if(queueCount == 16)
			return;
		queueCount++;
		actionQueue[queueTail] = type;
		actionQueue[queueTail + 1] = para1;
		actionQueue[queueTail + 2] = para2;
		queueTail += 3;
		if(queueTail >= 48)
			queueTail = 0;
	}
	
	/**
	 * Drops the front action without checking that the queue holds one; callers check queueCount
	 * first.
	 */
	public static void popAction()
	{
		queueHead += 3;
		if(queueHead >= 48)
			queueHead = 0;
		queueCount--;
	}
	
	/**
	 * Returns false only when the queue is empty, which is what lets update run input and landing
	 * logic. Otherwise it works on the front action until that action finishes or asks to wait.
	 * Some actions turn into another type and are handled again in the same frame; for example, a
	 * life loss becomes type 12, which waits for its dialog. At most one action finishes per call.
	 */
	public boolean processActions()
	{
		if(queueCount == 0)
			return false;
		int _done = 0;
		int _wait = 0;
		while(queueCount > 0 && _done == 0 && _wait == 0) 
		{
			int _type = actionQueue[queueHead];
			int _para1 = actionQueue[queueHead + 1];
			int _para2 = actionQueue[queueHead + 2];
			switch(_type)
			{
			case 0:
				// With both cheat switches on, lives are not taken, but the dialog still shows.
				if(!ScreenManager.cheatsEnabled || !ScreenManager.infiniteLives)
					super.lives--;
				super.dirtyFlags |= 1;
				showDialog(0);
				_type = 12;
				_para1 = 0;
				_para2 = 0;
				break;

			case 1:
				showDialog(1);
				_type = 12;
				_para1 = 0;
				_para2 = 0;
				break;

			case 2:
				// A pause counts its remaining milliseconds down by one frame each call and always
				// waits until the next frame.
				_para1 -= GameUtil.FRAME_MS;
				if(_para1 <= 0)
					_done = 1;
				_wait = 1;
				break;

			case 3:
				// Follows sprite _para1 with the camera, clamped so the view never goes below
				// cameraMaxY. A negative index finishes at once.
				if(_para1 >= 0)
				{
					int _s = SpriteEngine.posY[_para1];
					if(_s > cameraMaxY)
						_s = cameraMaxY;
					scrollTo(_s >> 10);
					// Keeps the engine scrolling while the followed sprite is within half a screen
					// of the lowest camera position and is still moving or was launched, so the
					// action lasts until the sprite settles.
					if(SpriteEngine.posY[_para1] < cameraMaxY + (VIEW_HEIGHT >> 1 << 10) && (SpriteEngine.velY[_para1] != 0 || (SpriteEngine.flags[_para1] & 0x10000000) != 0))
						SpriteEngine.scrolling = true;
					if(!SpriteEngine.scrolling)
						_done = 1;
				} else
				{
					_done = 1;
				}
				_wait = 1;
				break;

			case 4:
			{
				// A negative or too-large count means the whole stack. For example, with 5 nodes
				// and a count of 3, list indices 2, 3 and 4 are launched and 2 nodes remain.
				if(_para1 < 0 || _para1 > nodeCount)
					_para1 = nodeCount;
				if(_para1 == nodeCount)
					showMessage(111);
				else
					showMessage(112);
				collapsing = false;
				int _node = stackHead;
				int _i = 0;
				int _minAngle = 171;
				int _spread = 42;
				while(_node >= 0)
				{
					int _next = SpriteEngine.nextInList[_node];
					// The list runs from base to top, so only the last _para1 nodes are launched
					// off the stack. They are launched left when the random angle is below 192.
					if(_i >= nodeCount - _para1)
					{
						// Launch angles fall between 171 and 212 on the 256-step circle.
						int _angle = _minAngle + GameUtil.randomInt(_spread);
						SpriteEngine.launch(_node, _angle, 6144, 0x10000000, animationFor(SpriteEngine.type[_node], _angle < 192, 0), 1);
						stackHead = SpriteEngine.removeFromList(stackHead, _node);
					}
					_node = _next;
					_i++;
				}
				if(_para1 < nodeCount)
					stackHeight -= _para1;
				else
					stackHeight = 0;
				super.dirtyFlags |= 4;
				nodeCount -= _para1;
				// Walks to the end of the list to find the new top node; it stays -1 when every
				// node was launched.
				int _top = stackHead;
				topNode = _top;
				for(; _top >= 0; _top = SpriteEngine.nextInList[_top])
					topNode = _top;
				
				// With no stack left, the lowest camera position is reset to half a screen above
				// the world bottom.
				if(stackHead < 0)
					cameraMaxY = SpriteEngine.worldHeight - (VIEW_HEIGHT >> 1) << 10;
				if(topNode >= 0)
					SpriteEngine.setAnimation(topNode, SpriteEngine.animIdle, 0, false);
				_done = 1;
				break;
			}

			case 5:
				scrollTo(_para1 >> 10);
				_type = 7;
				_para1 = 0;
				_wait = 1;
				break;

			case 6:
				_type = 5;
				// Focuses midway between the glider's row and the drop point above the top node.
				// With n passes the glider sits n half-drops lower, so the focus becomes topY +
				// dropOffset - (DROP_HEIGHT - n*HALF_DROP_HEIGHT)/2.
				_para1 = SpriteEngine.posY[topNode] + dropOffset - (DROP_HEIGHT - _para1 * HALF_DROP_HEIGHT >> 1);
				break;

			case 7:
				_done = !SpriteEngine.scrolling ? 1 : 0;
				_wait = 1;
				break;

			case 8:
			{
				// Marks the top _para1 nodes (all of them when the value is negative or too large)
				// with the pose-4 animation and sets collapsing, which speeds up the sway. A count
				// of 0 only sets the flag.
				if(_para1 < 0 || _para1 > nodeCount)
					_para1 = nodeCount;
				collapsing = true;
				int _stackNode = stackHead;
				int _index = 0;
				for(; _stackNode >= 0; _stackNode = SpriteEngine.nextInList[_stackNode])
				{
					if(_index >= nodeCount - _para1)
						SpriteEngine.setAnimation(_stackNode, animationFor(SpriteEngine.type[_stackNode], false, 4), 0, false);
					_index++;
				}

				_done = 1;
				break;
			}

			case 9:
				// Waits until the previous glider has been removed before a new one is spawned. A
				// crate is possible only when more than 3 nodes are stacked.
				if(glider < 0)
				{
					boolean _inAir = true;
					if(nodeCount > 3)
					{
						int _prob = 10;
						if(BaseScreen.demoMode)
							_inAir = GameUtil.randomInt(LEVEL_ODDS[super.level] * _prob) > _prob - 1;
						else
						{
							int _band = stackHeight / 10;
							if(_band >= CHANCE_BY_HEIGHT.length)
								_band = CHANCE_BY_HEIGHT.length - 1;
							_inAir = GameUtil.randomInt(100) >= CHANCE_BY_HEIGHT[_band];
						}
					}
					newGlider(_inAir);
					_done = 1;
				}
				_wait = 1;
				break;

			case 10:
			case 11:
			{
				// Knocks the current piece off the stack. Type 10 picks the left-facing animation
				// and 11 the right-facing one, and the piece is marked finished in state 1.
				// Knocking off a crate is worth 500 points before pass scaling.
				boolean _left = _type == 10;
				int _anim = 0;
				if(inAir)
					_anim = animationFor(SpriteEngine.type[_para1], _left, 0);
				else
					_anim = animationFor(SpriteEngine.type[_para1], _left, 5);
				// The second argument to launch is an angle on a 256-step circle, like
				// swayAngle. The side chosen depends on whether the miss was right or left.
				int _angle = missOffset >= 0 ? 0xD5 : 0xAB;
				SpriteEngine.flags[cargo] |= 1;
				SpriteEngine.launch(cargo, _angle, 0x1800, 0x10000000, _anim, 0);
				hanging = false;
				collapsing = false;
				SpriteEngine.state[_para1] = 1;
				if(!inAir)
				{
					super.score += scaleScore(500);
					super.dirtyFlags |= 2;
				}
				_done = 1;
				break;
			}

			case 12:
				// Waits until the engine is no longer busy, which covers an open dialog.
				_done = !SpriteEngine.isBusy() ? 1 : 0;
				_wait = 1;
				break;

			case 13:
				// startLevel clears the queue, so the method returns at once instead of touching
				// the front slot.
				startLevel(_para1, true);
				return true;

			case 14:
				startLevel(_para1, false);
				return true;

			case 15:
				// Moves the UFO vertically to _para1, then turns into a type 3 action that follows
				// the UFO with the camera.
				SpriteEngine.moveTo(ufo, SpriteEngine.posX[ufo], _para1, ufoSpeed, -1, -1);
				_type = 3;
				_para1 = ufo;
				break;

			case 16:
				switch(_para1)
				{
				case 0:
					SpriteEngine.endRun();
					break;

				case 1:
					if(BaseScreen.demoMode)
					{
						GameUtil.inGame = false;
						GameUtil.menu.open(-1, -1);
					} else
					{
						ScreenManager.showMessageBox(124, 123, true, false);
					}
					break;
				}
				_done = 1;
				break;

			case 17:
				showDialog(_para1);
				_type = 12;
				_para1 = 0;
				_para2 = 0;
				break;

			case 18:
			{
				// A wobble landing is scored like an ordinary landing, then the top node is pulled
				// to exactly snapThreshold from the node below, on the side where it already was.
				onLanded(inAir, false);
				_done = 1;
				collapsing = false;
				int nodeTop = stackHead;
				int nodeBelow = -1;
				// Finds the top node and the one below it. This needs at least two nodes; with one
				// node, nodeBelow stays -1 and would be used as an index.
				for(; SpriteEngine.nextInList[nodeTop] >= 0; nodeTop = SpriteEngine.nextInList[nodeTop])
					nodeBelow = nodeTop;
				
				int _dist = 0;
				if(SpriteEngine.posX[nodeTop] - SpriteEngine.posX[nodeBelow] < 0)
					_dist = -snapThreshold;
				else
					_dist = snapThreshold;
				SpriteEngine.posX[nodeTop] = SpriteEngine.posX[nodeBelow] + _dist;
				break;
			}

			case 19:
				// Marks every stack node with flag 4, the bit this class sets on sprites it
				// discards, and clears the stack bookkeeping so that the next startLevel begins
				// from empty.
				for(int node = stackHead; node >= 0; node = SpriteEngine.nextInList[node])
				{
					SpriteEngine.flags[node] |= 4;
				}

				stackHead = -1;
				topNode = -1;
				stackHeight = 0;
				droppedCount = 0;
				nodeCount = 0;
				_done = 1;
				break;

			default:
				_done = 1;
				break;
			}
			if(_done != 0)
			{
				// A finished action that has a delay is rewritten in place as a type 2 pause for
				// that many milliseconds instead of being removed.
				if(_type != 2 && _para2 > 0)
				{
					actionQueue[queueHead] = 2;
					actionQueue[queueHead + 1] = _para2;
					actionQueue[queueHead + 2] = 0;
				} else
				{
					popAction();
				}
			} else
			{
				// An action that is not finished keeps its slot, with whatever type and parameters
				// the case changed.
				actionQueue[queueHead] = _type;
				actionQueue[queueHead + 1] = _para1;
				actionQueue[queueHead + 2] = _para2;
			}
		}
		return true;
	}
	
	/**
	 * Builds the dialog text in shared text buffer 3 and spawns it as a text sprite of the chosen
	 * kind. The game-over and story-complete dialogs do not close by themselves, and an unknown id
	 * shows nothing.
	 */
	public void showDialog(int dialog)
	{
		StringBuffer _tmp = GameUtil.textBuilders[3];
		_tmp.setLength(0);
		boolean _autoClose = true;
		int _kind = 0;
		switch(dialog)
		{
		default:
			return;

		case 0:
			_tmp.append(StringTable.strings[106]);
			break;

		case 1:
			if(BaseScreen.demoMode)
			{
				_kind = 2;
				_tmp.append(StringTable.strings[105]);
			} else
			{
				_kind = 3;
				_tmp.append(StringTable.strings[78]);
				_tmp.append(super.score);
			}
			_autoClose = false;
			break;

		case 2:
			_tmp.append(StringTable.strings[109]);
			_kind = 6;
			// Finishing the story unlocks this scene's bit and stores progress.
			if((ScreenManager.unlockedScenes & 1 << sceneIndex) == 0)
				ScreenManager.unlockedScenes |= 1 << sceneIndex;
			SpriteEngine.storeProgress();
			_autoClose = false;
			break;

		case 3:
			_tmp.append(StringTable.strings[108]);
			_kind = 1;
			break;

		case 4:
			_tmp.append(StringTable.strings[107]);
			_kind = 1;
			break;
		}
		SpriteEngine.spawnText(42, 16, GameUtil.HUD_HEIGHT + VIEW_HEIGHT, 16, -1, _kind, _autoClose);
	}
	
	/**
	 * demoMode is taken from isStory. A new game clears the scenery counts, the sprites, the queue
	 * and all sprite indices, resets level, lives and score, and queues a fresh-level action for
	 * level 0.
	 */
	public final boolean enter(boolean newGame, boolean isStory, int option)
	{
		BaseScreen.demoMode = isStory;
		initView(newGame);
		if(newGame)
		{
			for(int i = SCENERY.length - 1; i >= 0; i--)
				SCENERY[i][1] = 0;
			
			sceneryHead = -1;
			SpriteEngine.reset();
			westward = true;
			super.level = 0;
			super.lives = 3;
			super.score = 0;
			if(actionQueue == null)
				actionQueue = new int[48];
			queueHead = 0;
			queueTail = 0;
			queueCount = 0;
			stackHead = topNode = -1;
			cargo = glider = -1;
			ufo = -1;
			ufoJitterX = 0;
			ufoJitterY = 0;
			pushAction(13, super.level, BaseScreen.demoMode ? 0 : 300);
		}
		SpriteEngine.setState(-1, 2);
		needsRepaint = true;
		return true;
	}
	
	/**
	 * Always frees both message slots. With init, it also resets the world to one screen tall,
	 * with the ground near its bottom and the camera centred on it.
	 */
	private void initView(boolean init)
	{
		if(messages == null)
			messages = new int[2][6];
		for(int i = 0; i < 2; i++)
			messages[i][5] = -1;

		if(init)
		{
			SpriteEngine.setViewport(0, GameUtil.HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT);
			SpriteEngine.viewY = 0;
			SpriteEngine.viewX = 0;
			SpriteEngine.worldWidth = VIEW_WIDTH;
			SpriteEngine.worldHeight = VIEW_HEIGHT;
			// The ground line lies half of the ground height minus its margin above the world
			// bottom.
			groundY = SpriteEngine.worldHeight - (SpriteEngine.groundHeight - SpriteEngine.groundMargin >> 1);
			SpriteEngine.focusCamera(VIEW_WIDTH >> 1, SpriteEngine.worldHeight - (VIEW_HEIGHT >> 1), 33);
		}
		skyBandHeight = SpriteEngine.bandHeight << 10;
		stripeHeight = skyBandHeight / 16;
		if(skyImage == null)
		{
			skyImageHeight = VIEW_HEIGHT << 1;
			// Starts the sky cache at two view heights and shrinks it by half a view height each
			// time image creation yields null. If nothing can be made, paint draws the sky
			// directly.
			while(skyImage == null && skyImageHeight > 0)
			{
				skyImage = Image.createImage(VIEW_WIDTH, skyImageHeight);
				if(skyImage == null)
					skyImageHeight -= VIEW_HEIGHT >> 1;
			}
			
			if(skyImage != null)
			{
				stripeCount = skyImageHeight / (stripeHeight >> 10) + 2;
				// Aligns the bottom of the cached sky with the bottom of the current view.
				skyImageY = (SpriteEngine.viewY + VIEW_HEIGHT) - skyImageHeight;
				skyDirty = true;
			}
		}
		if(skyImage == null)
			stripeCount = VIEW_HEIGHT / (stripeHeight >> 10) + 2;
		// Negative gravity in this world pulls launched sprites toward larger y, which is down the
		// screen.
		SpriteEngine.gravity = -0x1000;
		SpriteEngine.sceneReady = true;
	}
	
	/**
	 * y is a pixel camera centre. If it comes within half a screen of the world top, the world
	 * grows upward by SCROLL_STEP and every stored y moves down by that amount, so that
	 * coordinates stay non-negative. With a 160-pixel view the step is 320, and a target of 50
	 * becomes 370. The result is then clamped to the camera limits.
	 */
	public static void scrollTo(int y)
	{
		if(y < VIEW_HEIGHT >> 1)
		{
			SpriteEngine.worldHeight += SCROLL_STEP;
			SpriteEngine.viewY += SCROLL_STEP;
			groundY += SCROLL_STEP;
			y += SCROLL_STEP;
			cameraMaxY += SCROLL_STEP << 10;
			cameraMinY += SCROLL_STEP << 10;
			SpriteEngine.cameraY += SCROLL_STEP << 10;
			for(int _i = SpriteEngine.firstSprite; _i >= 0; _i = SpriteEngine.nextSprite[_i])
			{
				SpriteEngine.posY[_i] += SCROLL_STEP << 10;
				SpriteEngine.targetY[_i] += SCROLL_STEP << 10;
			}

			// queued positions must move along with the world
			int _slot = queueHead;
			for(int _i = 0; _i < queueCount;)
			{
				if(_slot >= actionQueue.length)
					_slot = 0;
				switch(actionQueue[_slot])
				{
				case 5:
				case 15:
					actionQueue[_slot + 1] += SCROLL_STEP << 10;
					break;
				}
				_i++;
				_slot += 3;
			}

			skyImageY += SCROLL_STEP;
		}
		if(y > cameraMaxY >> 10)
			y = cameraMaxY >> 10;
		if(cameraLimited && y < cameraMinY >> 10)
			y = cameraMinY >> 10;
		cameraTargetY = y << 10;
	}

	/**
	 * Clears the queue, so whatever was scripted is abandoned. It then rebuilds a one-node stack
	 * at the centre of the ground and queues the intro for this level. A fresh level restores 3
	 * lives, while a retry keeps them.
	 */
	public void startLevel(int level, boolean freshLevel)
	{
		if(actionQueue == null)
			actionQueue = new int[48];
		queueHead = 0;
		queueTail = 0;
		queueCount = 0;
		if(level >= LEVEL_COUNT)
			level = LEVEL_COUNT - 1;
		super.level = level;
		if(freshLevel)
			super.lives = 3;
		ufoSpeed = 0x1800;
		if(BaseScreen.demoMode)
		{
			// In story mode, every sprite except the UFO and those in state 2 is discarded.
			for(int _i = SpriteEngine.firstSprite; _i >= 0;)
			{
				if(SpriteEngine.state[_i] == 2)
				{
					_i = SpriteEngine.nextSprite[_i];
					continue;
				}
				if(_i != ufo)
				{
					SpriteEngine.flags[_i] |= 4;
				}

				_i = SpriteEngine.nextSprite[_i];
			}

		} else
		{
			if(glider >= 0)
			{
				SpriteEngine.flags[glider] |= 4;
			}
			if(cargo >= 0)
			{
				SpriteEngine.flags[cargo] |= 4;
			}
		}
		stackHeight = 1;
		bestHeight = 1;
		droppedCount = 0;
		nodeCount = 1;
		stackHead = topNode = SpriteEngine.spawn(14, SpriteEngine.worldWidth >> 1, groundY, SpriteEngine.animIdle, 0, 0, 0);
		swayAngle = 0;
		swaySpeed = 0x800;
		targetSwaySpeed = swaySpeed;
		nodeOffsets[0] = 0;
		swayAmplitudes[0] = 0;
		targetAmplitudes[0] = 0;
		lastSway = 0;
		stackBaseX = SpriteEngine.posX[stackHead];
		cameraMaxY = (SpriteEngine.worldHeight - (VIEW_HEIGHT >> 1)) << 10;
		cameraLimited = false;
		// In story mode the camera snaps only on the first level; on later levels it keeps
		// following the scripted UFO move.
		if(!BaseScreen.demoMode || level == 0)
			SpriteEngine.setCamera(0, cameraTargetY = cameraMaxY, false);
		glider = cargo = -1;
		gliding = missed = falling = false;
		collapsing = hanging = false;
		toppled = false;
		wobbling = false;
		if(BaseScreen.demoMode)
		{
			if(ufo < 0)
				ufo = SpriteEngine.spawn(16, SpriteEngine.worldWidth >> 1, groundY, SpriteEngine.animUfo, 1, 0, 0);
			if(freshLevel)
			{
				// Hover height for this level's goal: the ground minus (target - 1) stack steps,
				// plus the UFO offset, which places the UFO above the top of a finished stack. For
				// level 0 that is 6 steps.
				int _target = (groundY << 10) - (LEVEL_TARGETS[level] - 1) * stackStep + ufoHoverOffset;
				pushAction(5, SpriteEngine.posY[ufo], 0);
				pushAction(15, _target, 500);
				pushAction(5, groundY << 10, 500);
				pushAction(17, 3, 0);
			}
		} else
		{
			pushAction(17, 4, 0);
		}
		// Every level ends its setup by focusing the drop area and then spawning the first glider.
		pushAction(6, 0, 0);
		pushAction(9, 0, 0);
		super.livesShown = super.lives < 0 ? 0 : super.lives;
		if(BaseScreen.demoMode)
		{
			// Story mode shows this fixed value in place of the score and shows the nodes still
			// needed as progress.
			this.scoreShown = 0x20000000;
			progress = LEVEL_TARGETS[super.level] - stackHeight;
		} else
		{
			this.scoreShown = super.score;
			progress = stackHeight;
		}
		super.dirtyFlags |= 0x7;
	}
	
	/**
	 * Sway amplitude grows in a straight line up the stack: (halfNodeWidth*256/stackHeight)*(i +
	 * droppedCount)/256. With a 32-pixel node, a height of 4 and slot 2, the result is
	 * 1048576*2>>8 = 8192, which is 8 pixels. Callers reach this only once stackHeight is above 1.
	 */
	public static int nodeOffset(int i)
	{
		int _step = (halfNodeWidth << 8) / stackHeight;
		return _step * (i + droppedCount) >> 8;
	}
	
	/**
	 * Positions every stack node for this frame and returns true once the summed landing offsets
	 * reach maxLean. A single node only eases the speed.
	 */
	public static boolean updateSway()
	{
		if(stackHeight <= 1)
		{
			swaySpeed += targetSwaySpeed - swaySpeed >> 1;
			return false;
		}
		
		int _i = stackHead;
		int _cos = SpriteEngine.cos(swayAngle);
		// _turn is 1 when the cosine reaches or crosses zero between frames, meaning the sway is
		// passing through the centre.
		int _turn = lastSway <= 0 && _cos >= 0 || lastSway >= 0 && _cos <= 0 ? 1 : 0;
		lastSway = _cos;
		int _x = stackBaseX;
		// Once base nodes have been dropped, the base itself sways as if it were higher up the
		// original stack.
		if(droppedCount > 0)
			_x += _cos * nodeOffset(-1) >> 10 >> 1;
		int _lean = 0;
		int _prev = _i;
		int slot = 0;
		int baseTarget = SpriteEngine.worldWidth >> 1 << 10;
		while(_i >= 0) 
		{
			// Each amplitude moves a sixteenth of the way toward its target every frame, so a
			// height change eases in.
			swayAmplitudes[slot] += targetAmplitudes[slot] - swayAmplitudes[slot] >> 4;
			int sway = 0;
			if(nodeSwaying[slot])
				sway = (_cos * swayAmplitudes[slot] >> 10) >> 1;
			if(slot == 0)
				SpriteEngine.posX[_i] = _x + nodeOffsets[slot] + sway;
			else
			{
				// Each higher node is placed relative to the one below, so one node's sway carries
				// everything above it.
				SpriteEngine.posX[_i] = SpriteEngine.posX[_prev] + nodeOffsets[slot] + sway;
				baseTarget += nodeOffsets[slot];
				if(slot == 1)
					secondNodeX = SpriteEngine.posX[_prev] + nodeOffsets[slot];
			}
			_lean += nodeOffsets[slot];
			// A node starts swaying only at a centre crossing, where its sway term is near zero,
			// so it does not jump sideways.
			if(!nodeSwaying[slot])
				if(_turn != 0 && nodeOffsets[slot] != 0)
					nodeSwaying[slot] = true;
			_prev = _i;
			_i = SpriteEngine.nextInList[_i];
			slot++;
		}
		int _absLean = Math.abs(_lean);
		if(_absLean > maxLean)
			_absLean = maxLean;
		if(collapsing)
			targetSwaySpeed = 0x2800;
		else
			targetSwaySpeed = 0x800 + 0x1000 * _absLean / maxLean;
		swaySpeed += targetSwaySpeed - swaySpeed >> 1;
		swayAngle += swaySpeed >> 10;
		// swayAngle is a 0–255 angle index for SpriteEngine.cos.
		if(swayAngle >= 256)
			swayAngle -= 256;
		boolean _toppled = _absLean >= maxLean;
		// baseTarget held the centre plus the offsets of the upper nodes. Mirroring it moves the
		// base the opposite way by the same total, and the base drifts there at half a pixel per
		// frame.
		baseTarget = (SpriteEngine.worldWidth << 10) - baseTarget;
		if(stackBaseX != baseTarget)
			if(stackBaseX - baseTarget > 0)
			{
				stackBaseX -= 512;
				if(stackBaseX <= baseTarget)
					stackBaseX = baseTarget;
			} else
			{
				stackBaseX += 512;
				if(stackBaseX >= baseTarget)
					stackBaseX = baseTarget;
			}
		return _toppled;
	}
	
	/**
	 * Discards finished pieces (state 1), the old glider and whatever still hangs from it. It then
	 * spawns a node or a crate attached to a new glider at the drop row and starts the first pass
	 * without lowering it.
	 */
	public static void newGlider(boolean inAir)
	{
		for(int _i = SpriteEngine.firstSprite; _i >= 0; _i = SpriteEngine.nextSprite[_i])
			if(SpriteEngine.state[_i] == 1)
			{
				SpriteEngine.flags[_i] |= 4;
			}

		if(glider >= 0)
		{
			SpriteEngine.flags[glider] |= 4;
			if(SpriteEngine.nextInList[glider] >= 0)
			{
				SpriteEngine.flags[SpriteEngine.nextInList[glider]] |= 4;
			}
		}
		// Pixel row one full drop height above the top node's drop point.
		int _y = ((SpriteEngine.posY[topNode] + dropOffset) - DROP_HEIGHT) >> 10;
		StackEmUp.inAir = inAir;
		int _cargoType;
		if(inAir)
			_cargoType = 14;
		else
			_cargoType = 15;
		cargo = SpriteEngine.spawn(_cargoType, 0, _y, 0, 0, 0, 0);
		glider = SpriteEngine.spawn(13, 0, _y, 0, 0, 0, 0);
		SpriteEngine.state[cargo] = 0;
		SpriteEngine.state[glider] = 0;
		SpriteEngine.attach(cargo, glider);
		gliderPasses = 0;
		gliding = true;
		falling = missed = false;
		launchGlider(false);
	}
	
	/**
	 * Flips the direction and restarts the glider at the far side. With _descend it first lowers
	 * the glider by half a drop and counts a pass. The cargo's animation changes only while it is
	 * still attached, and the camera is refocused for the new height.
	 */
	public static void launchGlider(boolean _descend)
	{
		westward = !westward;
		int _y = SpriteEngine.posY[glider];
		if(_descend)
		{
			SpriteEngine.posY[glider] = _y += HALF_DROP_HEIGHT;
			gliderPasses++;
		}
		int _startX = 0;
		int _endX = 0;
		if(westward)
		{
			_startX = westStartX;
			_endX = westEndX;
		} else
		{
			_startX = eastStartX;
			_endX = eastEndX;
		}
		SpriteEngine.posX[glider] = _startX;
		int _s = animationFor(13, westward, 1);
		SpriteEngine.moveTo(glider, _endX, _y, 0x1800, _s, 0);
		if(!(cargo < 0 || SpriteEngine.nextInList[glider] != cargo))
		{
			int _cargoAnim = animationFor(SpriteEngine.type[cargo], westward, 1);
			SpriteEngine.setAnimation(cargo, _cargoAnim, 0, false);
		}
		pushAction(6, gliderPasses, 0);
	}
	
	/**
	 * Appends the landed piece as the new top slot with its landing offset. At 20 nodes the base
	 * node is removed first, and its offset is folded into slot 0 so that every node above keeps
	 * its position.
	 */
	public static void addNode(int _offset)
	{
		if(nodeCount >= 20)
		{
			// The new base x is the old second node's unswayed x. Adding the shift and slot 1's
			// offset to slot 0 keeps the chain's total offset the same.
			int _shift = stackBaseX - secondNodeX;
			stackBaseX = secondNodeX;
			nodeOffsets[0] += nodeOffsets[1] + _shift;
			for(int _i = 1; _i < 19; _i++)
			{
				nodeOffsets[_i] = nodeOffsets[_i + 1];
				nodeSwaying[_i] = nodeSwaying[_i + 1];
				swayAmplitudes[_i] = swayAmplitudes[_i + 1];
			}

			int _newstack = SpriteEngine.removeFromList(stackHead, stackHead);
			SpriteEngine.flags[stackHead] |= 4;
			stackHead = _newstack;
			droppedCount++;
			nodeCount--;
			cameraMaxY = SpriteEngine.posY[stackHead] - (VIEW_HEIGHT >> 1 << 10);
		}
		int _slot = nodeCount;
		nodeOffsets[_slot] = _offset;
		// Only the second node starts swaying at once. Higher nodes wait for the next centre
		// crossing in updateSway.
		if(stackHeight > 1)
			nodeSwaying[_slot] = false;
		else
			nodeSwaying[_slot] = true;
		stackHead = SpriteEngine.appendToList(stackHead, cargo);
		stackHeight++;
		nodeCount++;
		topNode = cargo;
		if(stackHeight > bestHeight)
			bestHeight = stackHeight;
		// Angle 0x40 is a quarter of the 256-step circle, where the cosine is zero, so a new
		// two-node stack starts its sway from the centre.
		if(stackHeight == 2)
			swayAngle = 0x40;
		swayAmplitudes[_slot] = nodeOffset(_slot);
		// Every slot's target amplitude is recomputed because stackHeight changed. Only the new
		// slot jumps straight to its value.
		int _i = stackHead;
		for(int _q = 0; _i >= 0;)
		{
			targetAmplitudes[_q] = nodeOffset(_q);
			_i = SpriteEngine.nextInList[_i];
			_q++;
		}

	}
	
	/**
	 * Places the piece one step above the top node and stops it, then classifies |offset|: 2 for a
	 * miss, 3 for a wobble, 1 for a perfect landing of a node, 0 otherwise. With a 32-pixel node,
	 * 15 px is a miss, 13 is a wobble, 10 is snapped to 8, 3 is centred as perfect, and 6 stays as
	 * it is. Only a node that did not miss is added to the stack.
	 */
	public int landCargo()
	{
		SpriteEngine.posY[cargo] = SpriteEngine.posY[topNode] - stackStep;
		SpriteEngine.velX[cargo] = 0;
		SpriteEngine.velY[cargo] = 0;
		SpriteEngine.flags[cargo] &= ~0x30000001;
		int _result = 0;
		boolean _landed = true;
		int _offset = SpriteEngine.posX[cargo] - SpriteEngine.posX[topNode];
		int _distance = Math.abs(_offset);
		if(_distance > missThreshold)
		{
			_landed = false;
			missOffset = _offset;
			_result = 2;
		} else
		if(_distance > wobbleThreshold)
			_result = 3;
		else
		if(_distance > snapThreshold)
		{
			if(_offset < 0)
				_offset = -snapThreshold;
			else
				_offset = snapThreshold;
			SpriteEngine.posX[cargo] = SpriteEngine.posX[topNode] + _offset;
		} else
		if(_distance < perfectThreshold && inAir)
		{
			_offset = 0;
			SpriteEngine.posX[cargo] = SpriteEngine.posX[topNode];
			showMessage(110);
			_result = 1;
		}
		if(_landed)
		{
			if(inAir)
				addNode(_offset);
			super.dirtyFlags |= 4;
		}
		return _result;
	}
	
	/**
	 * Each glider pass takes a third off, using integer division: 500 points give 500, 334, 167
	 * and 0 for 0 to 3 passes.
	 */
	public static int scaleScore(int _points)
	{
		return _points - _points * gliderPasses / 3;
	}
	
	/**
	 * Walks the sky bands upward from the ground and makes one spawn attempt per band each frame,
	 * stopping at the world top. It then retires scenery sprites that have reached their moveTo
	 * target.
	 */
	public static void updateScenery()
	{
		int _count = SKY_COLORS.length - 1;
		int _thisy = groundY << 10;
		int _nexty = _thisy - skyBandHeight;
		for(int _i = 0; _i < _count && _thisy > 0;)
		{
			if(_nexty < 0)
				_nexty = 0;
			// The top band reaches all the way to the world top.
			if(_i == _count - 1)
				_nexty = 0;
			int _t = SCENERY_BY_BAND[_i][GameUtil.randomInt(SCENERY_BY_BAND[_i].length)];
			// A type spawns only while its live count is below its cap.
			if(_t >= 0 && SCENERY[_t][1] < SCENERY[_t][2])
			{
				int _entity = SCENERY[_t][0];
				int _en = SpriteEngine.spawn(_entity, 0, 0, SpriteEngine.defaultAnim, 0, 0, 2);
				if(_en >= 0)
				{
					sceneryHead = SpriteEngine.appendToList(sceneryHead, _en);
					SpriteEngine.posY[_en] = _nexty + GameUtil.randomInt(_thisy - _nexty);
					int _x = SpriteEngine.posX[_en];
					int _y = SpriteEngine.posY[_en];
					int _velocity = 0;
					int _s;
					switch(_entity)
					{
					case 17:
						_s = GameUtil.randomInt(flyer17Variants);
						_s *= 3;
						SpriteEngine.setAnimation(_en, SpriteEngine.animFlyer, _s, false);
						_velocity = 0x400 + GameUtil.randomInt(0xC00);
						// Flyers pick a random side and cross to just past the opposite edge, so
						// they leave the screen completely before stopping.
						if((GameUtil.randomInt(2) & 1) == 0)
						{
							SpriteEngine.posX[_en] = -(SpriteEngine.width[_en] << 10);
							_x = GameUtil.width + SpriteEngine.width[_en] << 10;
						} else
						{
							SpriteEngine.posX[_en] = GameUtil.width + SpriteEngine.width[_en] << 10;
							_x = -(SpriteEngine.width[_en] << 10);
						}
						SpriteEngine.flags[_en] |= 2;
						break;

					case 18:
						_s = GameUtil.randomInt(flyer18Variants);
						_s *= 3;
						SpriteEngine.setAnimation(_en, SpriteEngine.animFlyer, _s, false);
						_velocity = 0x400 + GameUtil.randomInt(0xC00);
						if((GameUtil.randomInt(2) & 1) == 0)
						{
							SpriteEngine.posX[_en] = -(SpriteEngine.width[_en] << 10);
							_x = GameUtil.width + SpriteEngine.width[_en] << 10;
						} else
						{
							SpriteEngine.posX[_en] = GameUtil.width + SpriteEngine.width[_en] << 10;
							_x = -(SpriteEngine.width[_en] << 10);
						}
						_y += GameUtil.randomInt(12) - 6 << 10;
						SpriteEngine.flags[_en] |= 2;
						break;

					case 20:
						SpriteEngine.setAnimation(_en, SpriteEngine.animDrifter, 0, false);
						_velocity = 0x800;
						SpriteEngine.posX[_en] = GameUtil.width + SpriteEngine.width[_en] << 10;
						_x = -(SpriteEngine.width[_en] << 10);
						_y += GameUtil.randomInt(24) - 12 << 10;
						SpriteEngine.flags[_en] |= 2;
						break;

					case 11:
						SpriteEngine.setAnimation(_en, SpriteEngine.animFloater, 0, false);
						_velocity = 0x400 + 0x800;
						SpriteEngine.posX[_en] = -(SpriteEngine.width[_en] << 10);
						_x = GameUtil.width + SpriteEngine.width[_en] << 10;
						_y += GameUtil.randomInt(24) - 12 << 10;
						SpriteEngine.flags[_en] |= 2;
						break;

					case 19:
						SpriteEngine.setAnimation(_en, SpriteEngine.animWanderer, 0, false);
						_velocity = 0x400 + GameUtil.randomInt(0xC00);
						if((GameUtil.randomInt(2) & 1) == 0)
						{
							SpriteEngine.posX[_en] = -(SpriteEngine.width[_en] << 10);
							_x = GameUtil.width + SpriteEngine.width[_en] << 10;
						} else
						{
							SpriteEngine.posX[_en] = GameUtil.width + SpriteEngine.width[_en] << 10;
							_x = -(SpriteEngine.width[_en] << 10);
						}
						_y += GameUtil.randomInt(12) - 6 << 10;
						SpriteEngine.flags[_en] |= 2;
						break;
					}
					SpriteEngine.moveTo(_en, _x, _y, _velocity, -1, -1);
					SCENERY[_t][1]++;
				}
			}
			_thisy -= skyBandHeight;
			_nexty -= skyBandHeight;
			_i++;
		}

		for(int _i = sceneryHead; _i >= 0;)
		{
			int _q = SpriteEngine.nextInList[_i];
			// A stopped sprite has reached its target, so it is discarded and its type's live
			// count is released. The switch maps the sprite type back to its SCENERY row.
			if(SpriteEngine.velX[_i] == 0 && SpriteEngine.velY[_i] == 0)
			{
				SpriteEngine.flags[_i] |= 4;
				sceneryHead = SpriteEngine.removeFromList(sceneryHead, _i);
				_count = -1;
				switch(SpriteEngine.type[_i])
				{
				default:
					break;

				case 17:
					_count = 0;
					break;

				case 18:
					_count = 1;
					break;

				case 20:
					_count = 2;
					break;

				case 11:
					_count = 3;
					break;

				case 19:
					_count = 4;
					break;
				}
				if(_count >= 0)
					SCENERY[_count][1]--;
			}
			_i = _q;
		}

	}
	
	/**
	 * A node that lands scores 1000 for perfect and 100 otherwise, both pass-scaled. In story
	 * mode, reaching the target queues either the next level's UFO script or the final exit. A
	 * crate that lands instead queues a collapse of the top 3 nodes, knocks the crate off, drops
	 * those nodes and spawns a new glider.
	 */
	public void onLanded(boolean inAir, boolean perfect)
	{
		super.dirtyFlags |= 2;
		if(inAir)
		{
			int _s = animationFor(SpriteEngine.type[cargo], false, 2);
			SpriteEngine.setAnimation(cargo, _s, 0, false);
			super.dirtyFlags |= 4;
			if(perfect)
				super.score += scaleScore(1000);
			else
				super.score += scaleScore(100);
			super.dirtyFlags |= 4;
			if(BaseScreen.demoMode && stackHeight >= LEVEL_TARGETS[super.level])
			{
				pushAction(2, 500, 0);
				if(super.level < LEVEL_COUNT - 1)
				{
					int _target = (groundY << 10) - (LEVEL_TARGETS[super.level + 1] - 1) * stackStep + ufoHoverOffset;
					pushAction(5, SpriteEngine.posY[ufo], 0);
					pushAction(15, _target, 500);
					pushAction(19, 0, 0);
					pushAction(13, super.level + 1, 0);
				} else
				{
					// Lets the camera follow the UFO above the usual limit as it flies out by
					// UFO_EXIT_DISTANCE plus its own height.
					cameraMinY = SpriteEngine.posY[ufo] - (UFO_EXIT_DISTANCE - (VIEW_HEIGHT >> 1) << 10);
					cameraLimited = true;
					ufoSpeed = 0x2400;
					pushAction(15, SpriteEngine.posY[ufo] - (UFO_EXIT_DISTANCE + SpriteEngine.height[ufo] << 10), 0);
					pushAction(19, 0, 0);
					pushAction(17, 2, 0);
					pushAction(16, 0, 0);
				}
			} else
			{
				pushAction(5, SpriteEngine.posY[cargo], 400);
				pushAction(6, 0, 0);
				pushAction(9, 0, 0);
			}
		} else
		{
			pushAction(8, 3, 0);
			pushAction(westward ? 10 : 11, cargo, 100);
			pushAction(5, SpriteEngine.posY[cargo], 500);
			pushAction(4, 3, 0);
			pushAction(3, topNode, 400);
			pushAction(6, 0, 0);
			pushAction(9, 0, 0);
		}
	}
	
	/**
	 * Runs one frame. Messages, scenery, sway, glider lifetime, scripted actions and then input
	 * and landing are handled in that order, followed by sprite fix-ups, the camera, the sky cache
	 * and HUD values.
	 */
	public void update()
	{
		GameUtil.fullRedraw = true;
		SpriteEngine.gravity = -0x1000;
		updateMessages();
		if(BaseScreen.demoMode)
			if(!SpriteEngine.isBusy() && ScreenManager.cheatsEnabled && ScreenManager.levelSkip)
			{
				if((GameUtil.keysDown & 0x40) != 0)
				{
					while(queueCount > 0)
						popAction();
	
					if(super.level < LEVEL_COUNT - 1)
						pushAction(13, super.level + 1, 0);
					else
					{
						pushAction(17, 2, 0);
						pushAction(16, 0, 0);
					}
					return;
				}
			}
		updateScenery();
		// A topple clears the queue and scripts a full collapse, a focus, the drop of every node,
		// a follow of the top node, and then game over or a life loss with a retry of the level.
		if(updateSway() && !toppled)
		{
			toppled = true;
			while(queueCount > 0)
				popAction();

			pushAction(8, -1, 0);
			pushAction(5, SpriteEngine.posY[topNode], 1000);
			pushAction(4, -1, 0);
			if(hanging)
				pushAction(10, cargo, 0);
			pushAction(3, topNode, 400);
			if(super.lives == 0)
			{
				pushAction(1, 0, 0);
				pushAction(16, 1, 0);
			} else
			{
				pushAction(0, 0, 0);
				pushAction(14, super.level, 0);
			}
			if(gliding)
			{
				gliding = false;
				SpriteEngine.state[SpriteEngine.nextInList[glider]] = 1;
			}
			missed = true;
		}
		// A glider that has stopped has finished a pass. It makes another pass, lowered only if
		// the stack has more than one node, while it still carries its piece; otherwise it is
		// removed. Arrow keys are consumed so that a held key does not boost the new pass.
		if(glider >= 0)
			if(SpriteEngine.velX[glider] == 0 && SpriteEngine.velY[glider] == 0)
			{
				if(gliding)
				{
					launchGlider(stackHeight > 1);
					GameUtil.consumeKey(0x3000);
				} else
				{
					SpriteEngine.flags[glider] |= 4;
					glider = -1;
				}
			} else
			if(!gliding)
			{
				int _frame = SpriteEngine.spriteDefs[13][2] + SpriteEngine.animFrames[SpriteEngine.anim[glider]][SpriteEngine.frame[glider]];
				int _w = SpriteEngine.width[glider];
				int _h = SpriteEngine.height[glider];
				int _left = (SpriteEngine.posX[glider] >> 10) + SpriteEngine.frameRects[_frame][0] - SpriteEngine.viewX;
				int _top = (SpriteEngine.posY[glider] >> 10) + SpriteEngine.frameRects[_frame][1] - SpriteEngine.viewY;
				// A released glider keeps flying and is discarded once its frame is fully outside
				// the view.
				if(_left < -_w || _top < -_h || _left > VIEW_WIDTH || _top > VIEW_HEIGHT)
				{
					SpriteEngine.flags[glider] |= 4;
					glider = -1;
				}
			}
		if(!processActions())
		{
			if(gliding)
			{
				boolean _released = false;
				if(SpriteEngine.velX[glider] != 0)
				{
					boolean _noBoost = true;
					if((GameUtil.keysDown & 0x24000) != 0)
					{
						GameUtil.consumeKey(0x24000);
						// Release works only while the glider's centre is between half its width
						// left of the view and half its width past the right edge. The empty
						// glider then climbs away.
						if(SpriteEngine.posX[glider] > -(SpriteEngine.width[glider] << 9) && SpriteEngine.posX[glider] < VIEW_WIDTH + (SpriteEngine.width[glider] >> 1) << 10)
						{
							_released = true;
							SpriteEngine.setVelocity(glider, SpriteEngine.velX[glider], -0x1000, 0, -1, -1);
							if(!inAir)
							{
								SpriteEngine.flags[cargo] |= 1;
							}
						}
					} else
					if((GameUtil.keysDown & 0x1000) != 0 && westward)
					{
						SpriteEngine.velX[glider] = -0x3000;
						_noBoost = false;
					} else
					if((GameUtil.keysDown & 0x2000) != 0 && !westward)
					{
						SpriteEngine.velX[glider] = 0x3000;
						_noBoost = false;
					}
					if(_noBoost)
						if(SpriteEngine.velX[glider] == -0x3000)
							SpriteEngine.velX[glider] = -0x1800;
						else
						if(SpriteEngine.velX[glider] == 0x3000)
							SpriteEngine.velX[glider] = 0x1800;
				}
				if(!_released)
				{
					int _id = SpriteEngine.spriteDefs[SpriteEngine.type[topNode]][2] + SpriteEngine.animFrames[SpriteEngine.anim[topNode]][SpriteEngine.frame[topNode]];
					int _x = (SpriteEngine.posX[topNode] >> 10) + SpriteEngine.frameRects[_id][0];
					int _y = (SpriteEngine.posY[topNode] >> 10) + SpriteEngine.frameRects[_id][1];
					int _w = SpriteEngine.width[topNode];
					_id = SpriteEngine.spriteDefs[SpriteEngine.type[cargo]][2] + SpriteEngine.animFrames[SpriteEngine.anim[cargo]][SpriteEngine.frame[cargo]];
					int _x2 = (SpriteEngine.posX[cargo] >> 10) + SpriteEngine.frameRects[_id][0];
					int _y2 = (SpriteEngine.posY[cargo] >> 10) + SpriteEngine.frameRects[_id][1];
					int _w2 = SpriteEngine.width[cargo];
					// A carried piece whose box reaches the top node's box has been dragged into
					// the stack, and this triggers the same collapse and life-loss script as a
					// topple.
					if(_y2 + SpriteEngine.height[cargo] >= _y && _x < _x2 + _w2 && _x + _w >= _x2)
					{
						_released = true;
						pushAction(8, -1, 0);
						pushAction(5, SpriteEngine.posY[topNode], 1000);
						pushAction(4, -1, 0);
						pushAction(3, topNode, 400);
						if(super.lives == 0)
						{
							pushAction(1, 0, 0);
							pushAction(16, 1, 0);
						} else
						{
							pushAction(0, 0, 0);
							pushAction(14, super.level, 0);
						}
						missed = true;
						SpriteEngine.state[cargo] = 1;
					}
				}
				if(_released)
				{
					SpriteEngine.detach(cargo, glider);
					SpriteEngine.flags[cargo] |= 1;
					gliding = false;
					falling = true;
					// From the third pass on, a released piece is marked missed and cannot land.
					if(gliderPasses >= 2)
						missed = true;
					// The piece is launched at the glider's horizontal speed, at angle 246 going
					// east or 138 going west.
					SpriteEngine.launch(cargo, !westward ? 246 : 138, Math.abs(SpriteEngine.velX[glider]), 0x30000001, animationFor(SpriteEngine.type[cargo], SpriteEngine.velX[glider] < 0, 0), 0);
				}
			}
			if(glider >= 0 && topNode >= 0 && !collapsing)
			{
				int _anim = SpriteEngine.animIdle;
				int _frame = 0;
				boolean _force = false;
				if(gliding)
				{
					int _diff = (SpriteEngine.posX[glider] - SpriteEngine.posX[topNode]) >> 10;
					if(Math.abs(_diff) < nodeWidth << 1)
					{
						_anim = SpriteEngine.animLook;
						// The top node looks toward a glider within two node widths.
						// diff/nodeWidth is -1, 0 or 1, giving frame 0, 3 or 6; for example, -40
						// px with a 32-pixel node gives frame 0.
						_frame = (_diff / nodeWidth + 1) * 3;
						_force = true;
					}
				}
				SpriteEngine.setAnimation(topNode, _anim, _frame, _force);
			}
			if(falling)
			{
				int _y = SpriteEngine.posY[cargo];
				// The first time the piece falls past the top node, the camera starts following it
				// and state 1 closes the landing window.
				if(_y >= SpriteEngine.posY[topNode] && SpriteEngine.state[cargo] == 0)
				{
					if(inAir && stackHeight > 20)
						showMessage(113);
					pushAction(3, cargo, 0);
					SpriteEngine.state[cargo] = 1;
				}
				// Reaching the base means the piece fell past the whole stack. A falling node
				// costs a life, or ends the game at 0 lives. A crate that falls clear scores 500,
				// pass-scaled.
				if(_y >= SpriteEngine.posY[stackHead])
				{
					pushAction(2, 100, 0);
					if(!inAir || super.lives != 0)
					{
						if(inAir)
						{
							if(droppedCount == 0)
								showMessage(114);
							pushAction(0, 0, 0);
						} else
						{
							showMessage(115);
							super.score += scaleScore(500);
							super.dirtyFlags |= 4;
						}
						pushAction(6, 0, 0);
						pushAction(9, 0, 0);
					} else
					{
						pushAction(1, 0, 0);
						pushAction(16, 1, 0);
					}
				} else
				if(SpriteEngine.state[cargo] == 0 && !missed)
				{
					int _id = SpriteEngine.spriteDefs[SpriteEngine.type[topNode]][2] + SpriteEngine.animFrames[SpriteEngine.anim[topNode]][SpriteEngine.frame[topNode]];
					int _x = (SpriteEngine.posX[topNode] >> 10) + SpriteEngine.frameRects[_id][0];
					int _top = SpriteEngine.posY[topNode] - stackStep >> 10;
					int _w = SpriteEngine.width[topNode];
					int _h = stackStep >> 10;
					int _x2 = SpriteEngine.posX[cargo] >> 10;
					int _y2 = SpriteEngine.posY[cargo] >> 10;
					// The landing window is the top node's width, up to one stack step above its
					// y, tested at the piece's reference point.
					if(_x2 >= _x && _x2 <= _x + _w && _y2 >= _top && _y2 <= _top + _h)
					{
						SpriteEngine.setAnimation(topNode, SpriteEngine.animIdle, 0, false);
						int _oldTop = topNode;
						int _landing = landCargo();
						switch(_landing)
						{
						case 0:
						case 1:
							if(inAir)
								SpriteEngine.setAnimation(_oldTop, SpriteEngine.animSteady, 0, false);
							onLanded(inAir, _landing == 1);
							break;

						case 2:
						{
							int _anim;
							if(inAir)
							{
								boolean _dir = SpriteEngine.anim[cargo] == SpriteEngine.animDropLeft;
								_anim = animationFor(SpriteEngine.type[cargo], _dir, 4);
								pushAction(8, 0, 0);
								pushAction(5, SpriteEngine.posY[cargo], 300);
								hanging = true;
								pushAction(missOffset >= 0 ? 11 : 10, cargo, 0);
								pushAction(3, cargo, 100);
							} else
							{
								boolean _dir = SpriteEngine.anim[cargo] == SpriteEngine.animCrateDropLeft;
								_anim = animationFor(SpriteEngine.type[cargo], _dir, 5);
								pushAction(_dir ? 10 : 11, cargo, 100);
								pushAction(8, 0, 0);
								pushAction(5, SpriteEngine.posY[topNode], 500);
							}
							if(_anim >= 0)
								SpriteEngine.setAnimation(cargo, _anim, 0, false);
							if(!inAir || super.lives != 0)
							{
								if(inAir)
									pushAction(0, 0, 0);
								pushAction(6, 0, 0);
								pushAction(9, 0, 0);
							} else
							{
								pushAction(1, 0, 0);
								pushAction(16, 1, 0);
							}
							break;
						}

						case 3:
							boolean _dir2 = SpriteEngine.anim[cargo] == SpriteEngine.animDropLeft;
							// A wobble plays the collapse pose, and action 18 then scores it and
							// snaps it to snapThreshold; a node waits 700 ms before that happens.
							if(inAir)
							{
								int _anim = animationFor(SpriteEngine.type[cargo], _dir2, 4);
								pushAction(8, 0, 700);
								pushAction(18, 0, 0);
								if(_anim >= 0)
									SpriteEngine.setAnimation(cargo, _anim, 0, false);
							} else
							{
								int _anim = animationFor(SpriteEngine.type[cargo], _dir2, 5);
								pushAction(18, 0, 0);
								if(_anim >= 0)
									SpriteEngine.setAnimation(cargo, _anim, 0, false);
							}
							break;
						}
					}
				}
			}
		}
		// An attached piece is pinned one pixel below the glider each frame.
		if(glider >= 0 && SpriteEngine.nextInList[glider] >= 0)
		{
			SpriteEngine.posX[cargo] = SpriteEngine.posX[glider];
			SpriteEngine.posY[cargo] = SpriteEngine.posY[glider] + 1;
		}
		if(hanging)
		{
			SpriteEngine.posX[cargo] = SpriteEngine.posX[topNode] + missOffset;
			SpriteEngine.posY[cargo] = SpriteEngine.posY[topNode] - stackStep;
		}
		for(int _i = SpriteEngine.firstSprite; _i >= 0; _i = SpriteEngine.nextSprite[_i])
		{
			// Sprites launched with this flag stop on the ground, are marked finished, and play a
			// landing animation facing the way they were falling.
			if((SpriteEngine.flags[_i] & 0x10000000) != 0 && SpriteEngine.posY[_i] >= groundY << 10)
			{
				SpriteEngine.state[_i] = 1;
				SpriteEngine.posY[_i] = groundY << 10;
				SpriteEngine.velY[_i] = SpriteEngine.velX[_i] = 0;
				SpriteEngine.flags[_i] &= ~0x30000001;
				boolean _l = false;
				switch(SpriteEngine.type[_i])
				{
				default:
					break;

				case 14:
					_l = SpriteEngine.anim[_i] == SpriteEngine.animDropLeft;
					break;

				case 15:
					_l = SpriteEngine.anim[_i] == SpriteEngine.animCrateDropLeft;
					break;
				}
				SpriteEngine.setAnimation(_i, animationFor(SpriteEngine.type[_i], _l, 3), 0, false);
			}
		}

		if(ufo >= 0)
		{
			int _angle = GameUtil.randomInt(256);
			SpriteEngine.posX[ufo] -= ufoJitterX;
			SpriteEngine.posY[ufo] -= ufoJitterY;
			// New jitter on a random angle with a 2-pixel radius: 2048 times a cosine scaled by
			// 1024.
			ufoJitterX = (2048 * SpriteEngine.cos(_angle)) >> 10;
			ufoJitterY = (2048 * SpriteEngine.sin(_angle)) >> 10;
			SpriteEngine.posX[ufo] += ufoJitterX;
			SpriteEngine.posY[ufo] += ufoJitterY;
		}
		if(!collapsing && stackHeight > 1 && stackHead >= 0)
		{
			int _roll = SpriteEngine.cos(swayAngle);
			// The swing is near its end when |cos| is above 768/1024, which is 0.75, and the sway
			// is moving faster than 2 angle steps per frame.
			boolean _nearSwingEnd = (_roll > 768 || _roll < -768) && swaySpeed > 2048;
			if(!wobbling && _nearSwingEnd)
			{
				int _i = stackHead;
				int _index = droppedCount;
				while(SpriteEngine.nextInList[_i] >= 0)
				{
					// Nodes above index 3, counting dropped ones, wobble with a chance of 80 per
					// 1000 for each angle step. At speed 0x1000 that is 32%. The top node is never
					// included.
					if(_index > 3 && GameUtil.randomInt(1000) < 80 * (swaySpeed >> 10))
						SpriteEngine.setAnimation(_i, SpriteEngine.animWobble, 0, false);
					_i = SpriteEngine.nextInList[_i];
					_index++;
				}
				wobbling = true;
			} else
			if(wobbling && !_nearSwingEnd)
			{
				for(int _i = stackHead; SpriteEngine.nextInList[_i] >= 0;)
				{
					SpriteEngine.setAnimation(_i, SpriteEngine.animSteady, 0, false);
					_i = SpriteEngine.nextInList[_i];
				}

				wobbling = false;
			}
		}
		SpriteEngine.setCamera(0, cameraTargetY, true);
		if(skyImage != null)
		{
			if(!skyDirty)
				if(SpriteEngine.viewY < skyImageY)
				{
					skyImageY = (SpriteEngine.viewY + VIEW_HEIGHT) - skyImageHeight + ((skyImageHeight - VIEW_HEIGHT) >> 2);
					skyDirty = true;
				} else
				if(SpriteEngine.viewY + VIEW_HEIGHT > skyImageY + skyImageHeight)
				{
					skyImageY = SpriteEngine.viewY - ((skyImageHeight - VIEW_HEIGHT) >> 2);
					skyDirty = true;
				}
			if(skyDirty)
			{
				drawSky(skyImage.getGraphics(), skyImageY, 0, 0, VIEW_WIDTH, skyImageHeight);
				skyDirty = false;
			}
		}
		int _icon = 0;
		int _iconMode = 0;
		if(gliding)
		{
			_icon = 54;
			_iconMode = 1;
		}
		// The HUD is repainted only when the icon actually changes.
		if(super.hudIcon != _icon || super.hudIconMode != _iconMode)
		{
			super.hudIcon = _icon;
			super.hudIconMode = _iconMode;
			needsRepaint = true;
		}
		super.livesShown = super.lives < 0 ? 0 : super.lives;
		if(BaseScreen.demoMode)
		{
			this.scoreShown = 0x20000000;
			progress = LEVEL_TARGETS[super.level] - stackHeight;
		} else
		{
			this.scoreShown = super.score;
			progress = stackHeight;
		}
	}
	
	public void paint(Graphics g)
	{
		g.setClip(0, GameUtil.HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT);
		if(skyImage != null)
			g.drawImage(skyImage, 0, (skyImageY - SpriteEngine.viewY) + GameUtil.HUD_HEIGHT, 0x14);
		else
			drawSky(g, SpriteEngine.viewY, 0, GameUtil.HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT);
		SpriteEngine.drawSprites(g, 0, GameUtil.HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT, true, false);
		SpriteEngine.drawOverlay(g, 0, GameUtil.HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT);
		drawMessages(g);
	}
	
	/**
	 * Maps a sprite type, facing and pose to an animation id: 0 drop, 1 held, 2 settled, 3 landed,
	 * 4 collapse, 5 crate miss. It returns -1 when the type has no animation for that pose, and
	 * some callers skip setAnimation in that case.
	 */
	public static int animationFor(int type, boolean left, int pose)
	{
		switch(pose)
		{
		case 0:
			switch(type)
			{
			case 14:
				return left ? SpriteEngine.animDropLeft : SpriteEngine.animDropRight;

			case 15:
				return left ? SpriteEngine.animCrateDropLeft : SpriteEngine.animCrateDropRight;
			}
			break;

		case 1:
			switch(type)
			{
			case 14:
				return left ? SpriteEngine.animHeldLeft : SpriteEngine.animHeldRight;

			case 15:
				return left ? SpriteEngine.animCrateHeldLeft : SpriteEngine.animCrateHeldRight;

			case 13:
				return left ? SpriteEngine.animGliderLeft : SpriteEngine.animGliderRight;
			}
			break;

		case 2:
			switch(type)
			{
			case 14:
				return SpriteEngine.animIdle;

			case 15:
				return -1;
			}
			break;

		case 3:
			switch(type)
			{
			case 14:
				return left ? SpriteEngine.animLandLeft : SpriteEngine.animLandRight;

			case 15:
				return left ? SpriteEngine.animCrateLandLeft : SpriteEngine.animCrateLandRight;
			}
			break;

		case 4:
			switch(type)
			{
			case 14:
				return SpriteEngine.animWobble;

			case 15:
				return -1;
			}
			break;

		case 5:
			switch(type)
			{
			case 15:
				return left ? SpriteEngine.animCrateMissLeft : SpriteEngine.animCrateMissRight;

			case 14:
				return -1;
			}
			break;
		}
		return -1;
	}
	
	/**
	 * Fills the area that shows world rows from start to start+h with 16 stripes per band, counted
	 * upward from the ground. Each stripe's colour moves a sixteenth of the way from the band's
	 * colour toward the next band's colour, in fixed point. Anything above the top band gets the
	 * last colour.
	 */
	public static void drawSky(Graphics g, int start, int x, int y, int w, int h)
	{
		int _bands = SKY_COLORS.length - 1;
		// Indexes 16 stripes per sky band, counting up from the ground. _stripe is the first stripe
		// at the bottom of the drawn area, and _lastStripe is the last one drawn.
		int _stripe = (groundY - (start + h) << 10) / stripeHeight;
		int _lastStripe = _stripe + stripeCount;
		if(_stripe < 0)
			_stripe = 0;
		if(_lastStripe >= 16 * _bands)
		{
			g.setColor(SKY_COLORS[_bands]);
			// Flat fill from the top of the area down to the top band's upper edge. If it covers
			// the whole area, no stripes are drawn.
			int _flatHeight = groundY - _bands * (skyBandHeight >> 10) - start;
			g.fillRect(x, y, w, _flatHeight);
			_lastStripe = 16 * _bands - 1;
			if(_flatHeight > h)
				return;
		}
		int _firstBand = 1;
		int _newBand = 1;
		int _y = 0;
		int top = 0;
		int bottom = 0;
		int bandEdge = groundY << 10;
		int red = 0;
		int green = 0;
		int blue = 0;
		int _redStep = 0;
		int _greenStep = 0;
		int _blueStep = 0;
		while(_stripe <= _lastStripe) 
		{
			if(_newBand != 0)
			{
				int _band = _stripe / 16;
				int baseRed = (SKY_COLORS[_band] >>> 16) & 0xff;
				int baseGreen = (SKY_COLORS[_band] >>> 8) & 0xff;
				int baseBlue = SKY_COLORS[_band] & 0xff;
				_redStep = (((SKY_COLORS[_band + 1] >>> 16) & 0xff) - baseRed << 10) / 16;
				_greenStep = (((SKY_COLORS[_band + 1] >>> 8) & 0xff) - baseGreen << 10) / 16;
				_blueStep = ((SKY_COLORS[_band + 1] & 0xff) - baseBlue << 10) / 16;
				red = baseRed << 10;
				green = baseGreen << 10;
				blue = baseBlue << 10;
				if(_firstBand != 0)
				{
					_y = (groundY << 10) - _stripe * stripeHeight;
					// advance the colour to the first visible stripe of the band
					int _skip = _stripe - _stripe / 16 * 16;
					while(_skip-- > 0)
					{
						red += _redStep;
						green += _greenStep;
						blue += _blueStep;
					}
					_firstBand = 0;
				} else
				{
					_y = bandEdge;
				}
				top = bandEdge >> 10;
				bandEdge = (groundY << 10) - (_band + 1) * skyBandHeight;
			}
			_y -= stripeHeight;
			g.setColor((red >> 10 << 16) | (green >> 10 << 8) | (blue >> 10));
			bottom = top;
			top = _y >> 10;
			// The next stripe begins a new band whenever it is a multiple of 16.
			if((_stripe + 1) / 16 * 16 == _stripe + 1)
				_newBand = 1;
			else
				_newBand = 0;
			g.fillRect(x, top - start, w, bottom - top);
			red += _redStep;
			green += _greenStep;
			blue += _blueStep;
			_stripe++;
		}
	}
	
	/**
	 * Writes five values; load must read them back in the same order.
	 */
	public void save(DataOutputStream dos) throws IOException
	{
		if(dos != null)
		{
			dos.writeBoolean(BaseScreen.demoMode);
			dos.writeInt(super.lives);
			dos.writeInt(super.level);
			dos.writeInt(super.score);
			dos.writeInt(bestHeight);
		}
	}
	
	public void load(DataInputStream dis) throws IOException
	{
		// Loading restores only mode, lives, level, score and best height. The stack is rebuilt by
		// a queued fresh-level action for the saved level, and a null stream only resets the view.
		initView(true);
		if(dis != null)
		{
			BaseScreen.demoMode = dis.readBoolean();
			super.lives = dis.readInt();
			super.level = dis.readInt();
			super.score = dis.readInt();
			bestHeight = dis.readInt();
			needsRepaint = true;
			if(actionQueue == null)
				actionQueue = new int[48];
			queueHead = 0;
			queueTail = 0;
			queueCount = 0;
			stackHead = topNode = -1;
			cargo = glider = -1;
			ufo = -1;
			ufoJitterX = 0;
			ufoJitterY = 0;
			pushAction(13, super.level, BaseScreen.demoMode ? 0 : 300);
			super.livesShown = super.lives < 0 ? 0 : super.lives;
			if(BaseScreen.demoMode)
			{
				scoreShown = 0x20000000;
				progress = LEVEL_TARGETS[super.level] - stackHeight;
			} else
			{
				scoreShown = super.score;
				progress = stackHeight;
			}
			super.dirtyFlags |= 0x7;
		}
	}
	
}
