import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StackEmUp extends GameBase
{
	public static final String ACTION_NAMES[] = {"ACTION_LOSE_LIFE", "ACTION_GAMEOVER", "ACTION_PAUSE", "ACTION_FOLLOW_NODE", "ACTION_DROP_STACK_NODES", "ACTION_FOCUS_HPY", "ACTION_FOCUS_GLIDER", "ACTION_WAIT_SCROLL_COMPLETE", "ACTION_UNSTABLE_STACK", "ACTION_NEW_GLIDER", "ACTION_BALANCING_NODE_JUMP_LEFT", "ACTION_BALANCING_NODE_JUMP_RIGHT", "ACTION_WAIT_DIALOG_DISMISS", "ACTION_FRESH_LEVEL", "ACTION_RETRY_LEVEL", "ACTION_UFO_FLY_HPY", "ACTION_DO", "ACTION_SHOW_MESSAGE", "ACTION_COMPLETE_NEAR_LAND", "ACTION_SILENTLY_KILL_STACK"};
	public static final String ACTION_DO_NAMES[] = {"ACTIONDO_STORY_COMPLETE", "ACTIONDO_GAMEOVER"};
	// ring buffer of actions, three ints each: type, first parameter, delay
	public static int actionQueue[] = null;
	public static int queueHead;
	public static int queueTail;
	public static int queueCount;
	public static int ufoSpeed;
	public static final int VIEW_WIDTH = Engine.screenWidth;
	public static final int VIEW_HEIGHT = Engine.screenHeight - 22;
	public static final int SCROLL_STEP = VIEW_HEIGHT << 1;
	public static int groundY;
	public static final int DROP_HEIGHT = VIEW_HEIGHT >> 1 << 10;
	public static final int HALF_DROP_HEIGHT = DROP_HEIGHT / 2;
	public static int gliderPasses;
	public static boolean westward;
	public static int westStartX;
	public static int westEndX;
	public static int eastStartX;
	public static int eastEndX;
	public static final int UFO_EXIT_DISTANCE = VIEW_HEIGHT;
	public static int cameraTargetY;
	public static int nodeWidth;
	public static int nodeHeight;
	public static int missThreshold;
	public static int wobbleThreshold;
	public static int snapThreshold;
	public static int perfectThreshold;
	public static int swayAngle;
	public static int swaySpeed;
	public static int targetSwaySpeed;
	public static int halfNodeWidth;
	public static int lastSway;
	public static int maxLean;
	public static int nodeOffsets[] = null;
	public static boolean nodeSwaying[] = null;
	public static int swayAmplitudes[] = null;
	public static int targetAmplitudes[] = null;
	public static int stackBaseX;
	public static int secondNodeX;
	public static int missOffset;
	public static int stackStep;
	public static int stackHeight;
	public static int droppedCount;
	public static int nodeCount;
	public static int bestHeight;
	public static int dropOffset;
	public static boolean falling;
	public static boolean gliding;
	public static boolean missed;
	public static boolean inAir;
	public static boolean hanging;
	public static boolean collapsing;
	public static boolean toppled;
	public static boolean wobbling;
	public static int cameraMaxY;
	public static int cameraMinY;
	public static boolean cameraLimited;
	public static int cargo;
	public static int glider;
	public static int topNode;
	public static int stackHead;
	public static int ufo;
	public static int ufoJitterX;
	public static int ufoJitterY;
	public static int ufoHoverOffset;
	public static final int LEVEL_TARGETS[] = {7, 10, 13};
	public static final int LEVEL_ODDS[] = {15, 12, 10};
	public static final int CHANCE_BY_HEIGHT[] = {0, 3, 5, 8, 10, 15};
	public static final int LEVEL_COUNT = LEVEL_TARGETS.length;
	public static int skyBandHeight;
	public static int stripeHeight;
	public static int stripeCount;
	public static final int SKY_COLORS[] = {6724044, 6724044, 13308544, 8913032, 1710464, 0};
	public static Image skyImage;
	public static boolean skyDirty;
	public static int skyImageY;
	public static int skyImageHeight;
	public static int flyer17Variants = World.entityDefs[17][0];
	public static int flyer18Variants = World.entityDefs[18][0];
	// entity type, live count, maximum count
	public static final int SCENERY[][] = {{17, 0, 2}, {18, 0, 2}, {20, 0, 1}, {11, 0, 1}, {19, 0, 1}};
	public static final int SCENERY_BY_BAND[][] = {{-1}, {0}, {2, 3}, {4}, {1}};
	public static int sceneryHead;
	public static boolean enabled = true;
	public static int scratch[] = null;
	public static boolean spareFlag = false;
	public static int messages[][] = (int[][])null;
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
		int frame = World.entityDefs[14][2] + World.animFrames[World.animIdle][0];
		nodeWidth = World.frameRects[frame][4];
		nodeHeight = World.frameRects[frame][5];
		halfNodeWidth = nodeWidth << 10 >> 1;
		maxLean = halfNodeWidth * 2560 >> 10;
		int width = nodeWidth << 10;
		missThreshold = width / 2 - width / 16;
		wobbleThreshold = width / 2 - width / 8;
		snapThreshold = width / 2 - width / 4;
		perfectThreshold = width / 8;
		if(nodeOffsets == null)
			nodeOffsets = new int[20];
		if(nodeSwaying == null)
			nodeSwaying = new boolean[20];
		if(swayAmplitudes == null)
			swayAmplitudes = new int[20];
		if(targetAmplitudes == null)
			targetAmplitudes = new int[20];
		stackStep = -(World.frameRects[frame][1] << 10);
		dropOffset = -stackStep + 2048;
		short ufoFrame = World.entityDefs[16][2];
		ufoHoverOffset = -(nodeHeight + World.frameRects[ufoFrame][5] + World.frameRects[ufoFrame][1] << 10);
		int gliderFrame = World.entityDefs[13][2] + World.animFrames[World.animGliderLeft][0];
		short gliderWidth = World.frameRects[gliderFrame][4];
		short gliderLeft = World.frameRects[gliderFrame][0];
		westStartX = VIEW_WIDTH - gliderLeft << 10;
		westEndX = -(gliderWidth + gliderLeft << 10);
		gliderFrame++;
		short secondWidth = World.frameRects[gliderFrame][4];
		short secondLeft = World.frameRects[gliderFrame][0];
		eastStartX = -(secondWidth + secondLeft << 10);
		eastEndX = VIEW_WIDTH - secondLeft << 10;
		super.hudIcon = 54;
		super.hudIconMode = 1;
		hudFlags = 49;
		hudFlags |= 0x48;
		showHud = true;
		super.menuHeaderColor = -6399;
		super.menuBackColor = 2132000;
		super.menuTextColor = 16772096;
		super.menuSelectColor = -1;
		super.menuMarkColor = 16711680;
		super.menuBorderColor = -254;
		dialogBackColor = 2132000;
		dialogTextColor = 16772096;
		dialogSelectColor = -1;
		dialogMarkColor = 16711680;
		dialogBorderColor = -5758;
		hudBackColor = 2132000;
		hudTextColor = 16772096;
		hudSelectColor = -1;
		hudMarkColor = 16711680;
		headerHeight = 69;
		super.marginX = 45;
		super.marginY = 45;
		showScores = true;
		showTimer = false;
		scoreNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		scoreValues = new String[] {"4800", "4400", "4000", "3600", "3200", "2800", "2400", "2000", "1600", "1200"};
		storyScoreNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		storyScoreValues = new String[] {"4800", "4400", "4000", "3600", "3200", "2800", "2400", "2000", "1600", "1200"};
	}
	
	public static boolean showMessage(int textId)
	{
		int _i = 0;
		while(_i < 2)
		{
			// Two message slots. State 5 of -1 means free; the rest is 0 slide in, 1 hold, 2 slide
			// out.
			if(messages[_i][5] == -1)
				break;
			_i++;
		}
		if(_i < 2)
		{
			messages[_i][0] = textId;
			messages[_i][1] = Engine.textWidth(Strings.table[textId], 3) + 8;
			messages[_i][3] = 0 + VIEW_WIDTH + (messages[_i][1] >> 1);
			messages[_i][4] = 0 + (VIEW_WIDTH >> 1);
			messages[_i][5] = 0;
			messages[_i][2] = 0;
			// A new message pushes any other visible one into its slide-out state.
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
	
	public static void drawMessages(Graphics g)
	{
		int _h = Engine.fontHeights[3] + 8;
		int _y = 22 + VIEW_HEIGHT - 4 - _h;
		for(int i = 0; i < 2; i++)
			if(messages[i][5] != -1)
			{
				int _w = messages[i][1];
				int _x = 0 + messages[i][3] - (_w >> 1);
				g.setClip(0, 22, VIEW_WIDTH, VIEW_HEIGHT);
				g.setColor(16378957);
				g.fillRect(_x, _y, _w, _h);
				g.setColor(0);
				g.drawRect(_x, _y, _w - 1, _h - 1);
				Engine.drawText(g, null, Strings.table[messages[i][0]], _x + (_w >> 1), _y + (_h >> 1), 3, 0, 3, false, -1, -1);
			}
		
	}
	
	public static void updateMessages()
	{
		for(int i = 0; i < 2; i++)
			if(messages[i][5] != -1)
			{
				// Moves halfway to the target each update. It settles when the step rounds to
				// zero.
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
					// Hold time 500 counts down by 67 per update, about eight updates.
					messages[i][2] -= 67;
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
	
	public static void pushAction(int type, int para1, int para2)
	{
		// A full queue of 16 entries silently drops the new action. Callers that push long
		// sequences, as the collapse paths do, can lose their tail entries.
		if(queueCount == 16)
			return;
		queueCount++;
		actionQueue[queueTail] = type;
		actionQueue[queueTail + 1] = para1;
		actionQueue[queueTail + 2] = para2;
		queueTail += 3;
		// Wraps at 48. This is correct only because the array is always allocated as 48 ints.
		if(queueTail >= 48)
			queueTail = 0;
	}
	
	public static void popAction()
	{
		queueHead += 3;
		if(queueHead >= 48)
			queueHead = 0;
		queueCount--;
	}
	
	public boolean processActions()
	{
		if(queueCount == 0)
			return false;
		int _done = 0;
		int _wait = 0;
		// Runs actions one after another within a single update until one reports done or asks to
		// wait. This lets chains like 6→5→7 advance through several steps in one update.
		while(queueCount > 0 && _done == 0 && _wait == 0) 
		{
			int _type = actionQueue[queueHead];
			int _para1 = actionQueue[queueHead + 1];
			int _para2 = actionQueue[queueHead + 2];
			switch(_type)
			{
			case 0:
				if(!App.cheatsEnabled || !App.infiniteLives)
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
				// Pause action: the first parameter counts down by 67 per call, so 500 lasts about
				// eight updates; it only finishes once the countdown reaches zero or below.
				_para1 -= 67;
				if(_para1 <= 0)
					_done = 1;
				_wait = 1;
				break;

			case 3:
				if(_para1 >= 0)
				{
					int _s = World.posY[_para1];
					if(_s > cameraMaxY)
						_s = cameraMaxY;
					scrollTo(_s >> 10);
					if(World.posY[_para1] < cameraMaxY + (VIEW_HEIGHT >> 1 << 10) && (World.velY[_para1] != 0 || (World.flags[_para1] & 0x10000000) != 0))
						World.scrolling = true;
					if(!World.scrolling)
						_done = 1;
				} else
				{
					_done = 1;
				}
				_wait = 1;
				break;

			case 4:
			{
				// A negative or oversized count means the whole stack. Dropping all nodes shows
				// message 111, a partial drop shows 112.
				if(_para1 < 0 || _para1 > nodeCount)
					_para1 = nodeCount;
				if(_para1 == nodeCount)
					showMessage(111);
				else
					showMessage(112);
				collapsing = false;
				int _node = stackHead;
				int _i = 0;
				int _baseX = 171;
				int _spread = 42;
				while(_node >= 0)
				{
					int _this = World.nextInList[_node];
					// The list runs from base to top, so only the last _para1 nodes are launched
					// off the stack. They are launched left when the random target is below 192.
					if(_i >= nodeCount - _para1)
					{
						int _targetX = _baseX + Engine.random(_spread);
						World.launch(_node, _targetX, 6144, 268435456, animationFor(World.type[_node], _targetX < 192, 0), 1);
						stackHead = World.removeFromList(stackHead, _node);
					}
					_node = _this;
					_i++;
				}
				if(_para1 < nodeCount)
					stackHeight -= _para1;
				else
					stackHeight = 0;
				super.dirtyFlags |= 4;
				nodeCount -= _para1;
				int _top = stackHead;
				topNode = _top;
				// Walks to the tail of the remaining list to find the new top node. If the list is
				// empty, topNode stays -1.
				for(; _top >= 0; _top = World.nextInList[_top])
					topNode = _top;
				
				// Once the stack is empty, the camera floor falls back to the ground-level view.
				if(stackHead < 0)
					cameraMaxY = World.worldHeight - (VIEW_HEIGHT >> 1) << 10;
				if(topNode >= 0)
					World.setAnimation(topNode, World.animIdle, 0, false);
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
				// Turns "focus glider" into "scroll to Y" aimed at the drop height of the next
				// pass. Each glider pass (_para1) moves the focus down by HALF_DROP_HEIGHT/2 in
				// fixed point.
				_para1 = World.posY[topNode] + dropOffset - (DROP_HEIGHT - _para1 * HALF_DROP_HEIGHT >> 1);
				break;

			case 7:
				_done = !World.scrolling ? 1 : 0;
				_wait = 1;
				break;

			case 8:
			{
				if(_para1 < 0 || _para1 > nodeCount)
					_para1 = nodeCount;
				collapsing = true;
				int _nodet = stackHead;
				int _t = 0;
				for(; _nodet >= 0; _nodet = World.nextInList[_nodet])
				{
					if(_t >= nodeCount - _para1)
						World.setAnimation(_nodet, animationFor(World.type[_nodet], false, 4), 0, false);
					_t++;
				}

				_done = 1;
				break;
			}

			case 9:
				if(glider < 0)
				{
					boolean _inAir = true;
					if(nodeCount > 3)
					{
						int _prob = 10;
						if(GameBase.storyMode)
							_inAir = Engine.random(LEVEL_ODDS[super.level] * _prob) > _prob - 1;
						else
						{
							int _band = stackHeight / 10;
							if(_band >= CHANCE_BY_HEIGHT.length)
								_band = CHANCE_BY_HEIGHT.length - 1;
							_inAir = Engine.random(100) >= CHANCE_BY_HEIGHT[_band];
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
				boolean _left = _type == 10;
				int _sh = 0;
				if(inAir)
					_sh = animationFor(World.type[_para1], _left, 0);
				else
					_sh = animationFor(World.type[_para1], _left, 5);
				// The second argument to launch appears to be an angle on a 256-step circle, like
				// swayAngle. The side chosen depends on whether the miss was right or left.
				int _sy = missOffset >= 0 ? 0xD5 : 0xAB;
				World.flags[cargo] |= 1L;
				World.launch(cargo, _sy, 0x1800, 0x10000000, _sh, 0);
				hanging = false;
				collapsing = false;
				World.state[_para1] = 1;
				if(!inAir)
				{
					super.score += scaleScore(500);
					super.dirtyFlags |= 2;
				}
				_done = 1;
				break;
			}

			case 12:
				_done = !World.isDialogOpen() ? 1 : 0;
				_wait = 1;
				break;

			case 13:
				startLevel(_para1, true);
				return true;

			case 14:
				startLevel(_para1, false);
				return true;

			case 15:
				World.moveTo(ufo, World.posX[ufo], _para1, ufoSpeed, -1, -1);
				_type = 3;
				_para1 = ufo;
				break;

			case 16:
				switch(_para1)
				{
				case 0:
					World.completeStory();
					break;

				case 1:
					if(GameBase.storyMode)
					{
						Engine.playing = false;
						Engine.menu.open(-1, -1);
					} else
					{
						App.showMessageBox(124, 123, true, false);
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
				onLanded(inAir, false);
				_done = 1;
				collapsing = false;
				int nodeRight = stackHead;
				int nodeLeft = -1;
				// Finds the top node and the one below it. This needs at least two nodes; with one
				// node, nodeLeft stays -1 and would be used as an index.
				for(; World.nextInList[nodeRight] >= 0; nodeRight = World.nextInList[nodeRight])
					nodeLeft = nodeRight;
				
				int _dist = 0;
				// A landing in the wobble band is pulled in to exactly snapThreshold on the same
				// side, as landCargo does for the snap band.
				if(World.posX[nodeRight] - World.posX[nodeLeft] < 0)
					_dist = -snapThreshold;
				else
					_dist = snapThreshold;
				World.posX[nodeRight] = World.posX[nodeLeft] + _dist;
				break;
			}

			case 19:
				for(int node = stackHead; node >= 0; node = World.nextInList[node])
				{
					World.flags[node] |= 4L;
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
				// A finished action with a positive delay is rewritten in place as a pause of that
				// length instead of being popped. A pause's own delay is never re-armed, so the
				// chain always ends.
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
				// An unfinished action is written back with its possibly rewritten type and
				// parameters. This lets one action turn into another on the next pass, for example
				// 6 into 5 into 7, or 0 into 12.
				actionQueue[queueHead] = _type;
				actionQueue[queueHead + 1] = _para1;
				actionQueue[queueHead + 2] = _para2;
			}
		}
		return true;
	}
	
	public void showDialog(int des)
	{
		StringBuffer _tmp = Engine.textBuffers[3];
		_tmp.setLength(0);
		boolean _thrv = true;
		int _slider = 0;
		switch(des)
		{
		default:
			return;

		case 0:
			_tmp.append(Strings.table[106]);
			break;

		case 1:
			if(GameBase.storyMode)
			{
				_slider = 2;
				_tmp.append(Strings.table[105]);
			} else
			{
				_slider = 3;
				_tmp.append(Strings.table[78]);
				_tmp.append(super.score);
			}
			_thrv = false;
			break;

		case 2:
			_tmp.append(Strings.table[109]);
			_slider = 6;
			if((App.unlockedScenes & 1 << sceneIndex) == 0)
				App.unlockedScenes |= 1 << sceneIndex;
			World.storeProgress();
			_thrv = false;
			break;

		case 3:
			_tmp.append(Strings.table[108]);
			_slider = 1;
			break;

		case 4:
			_tmp.append(Strings.table[107]);
			_slider = 1;
			break;
		}
		World.openDialog(42, 16, 22 + VIEW_HEIGHT, 16, -1, _slider, _thrv);
	}
	
	public final boolean start(boolean newGame, boolean isStory, int option)
	{
		GameBase.storyMode = isStory;
		initView(newGame);
		if(newGame)
		{
			for(int i = SCENERY.length - 1; i >= 0; i--)
				SCENERY[i][1] = 0;
			
			sceneryHead = -1;
			World.clear();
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
			pushAction(13, super.level, GameBase.storyMode ? 0 : 300);
		}
		World.setMode(-1, 2);
		needsRepaint = true;
		return true;
	}
	
	private void initView(boolean init)
	{
		if(messages == null)
			messages = new int[2][6];
		for(int i = 0; i < 2; i++)
			messages[i][5] = -1;

		if(init)
		{
			World.setViewport(0, 22, VIEW_WIDTH, VIEW_HEIGHT);
			World.viewY = 0;
			World.viewX = 0;
			World.worldWidth = VIEW_WIDTH;
			World.worldHeight = VIEW_HEIGHT;
			groundY = World.worldHeight - (World.groundHeight - World.groundMargin >> 1);
			World.focusCamera(VIEW_WIDTH >> 1, World.worldHeight - (VIEW_HEIGHT >> 1), 33);
		}
		skyBandHeight = World.bandHeight << 10;
		stripeHeight = skyBandHeight / 16;
		if(skyImage == null)
		{
			skyImageHeight = VIEW_HEIGHT << 1;
			// When image creation fails, the cached sky height is halved step by step. If none
			// succeeds, drawSky runs directly in paint.
			while(skyImage == null && skyImageHeight > 0)
			{
				skyImage = Image.createImage(VIEW_WIDTH, skyImageHeight);
				if(skyImage == null)
					skyImageHeight -= VIEW_HEIGHT >> 1;
			}
			
			if(skyImage != null)
			{
				// Stripe count for the image height, plus 2 to cover partial stripes at both
				// edges.
				stripeCount = skyImageHeight / (stripeHeight >> 10) + 2;
				skyImageY = (World.viewY + VIEW_HEIGHT) - skyImageHeight;
				skyDirty = true;
			}
		}
		if(skyImage == null)
			stripeCount = VIEW_HEIGHT / (stripeHeight >> 10) + 2;
		World.gravity = -0x1000;
		World.sceneReady = true;
	}
	
	public static void scrollTo(int y)
	{
		// Once the camera would come within half a view of the top, the whole world is grown
		// downward by SCROLL_STEP (two view heights). Every stored Y then shifts by the same
		// amount: entities, camera limits and queued targets.
		if(y < VIEW_HEIGHT >> 1)
		{
			World.worldHeight += SCROLL_STEP;
			World.viewY += SCROLL_STEP;
			groundY += SCROLL_STEP;
			y += SCROLL_STEP;
			cameraMaxY += SCROLL_STEP << 10;
			cameraMinY += SCROLL_STEP << 10;
			World.cameraY += SCROLL_STEP << 10;
			for(int _i = World.firstEntity; _i >= 0; _i = World.nextEntity[_i])
			{
				World.posY[_i] += SCROLL_STEP << 10;
				World.targetY[_i] += SCROLL_STEP << 10;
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

			// The cached sky image tracks world coordinates, so it moves with the world to avoid a
			// needless redraw.
			skyImageY += SCROLL_STEP;
		}
		// Clamps to the lowest camera position, and to the highest one only while the exit
		// sequence has set cameraLimited.
		if(y > cameraMaxY >> 10)
			y = cameraMaxY >> 10;
		if(cameraLimited && y < cameraMinY >> 10)
			y = cameraMinY >> 10;
		cameraTargetY = y << 10;
	}

	public void startLevel(int level, boolean type)
	{
		if(actionQueue == null)
			actionQueue = new int[48];
		queueHead = 0;
		queueTail = 0;
		queueCount = 0;
		if(level >= LEVEL_COUNT)
			level = LEVEL_COUNT - 1;
		super.level = level;
		if(type)
			super.lives = 3;
		ufoSpeed = 0x1800;
		if(GameBase.storyMode)
		{
			for(int _i = World.firstEntity; _i >= 0;)
			{
				if(World.state[_i] == 2)
				{
					_i = World.nextEntity[_i];
					continue;
				}
				if(_i != ufo)
				{
					World.flags[_i] |= 4L;
				}

				_i = World.nextEntity[_i];
			}

		} else
		{
			if(glider >= 0)
			{
				World.flags[glider] |= 4L;
			}
			if(cargo >= 0)
			{
				World.flags[cargo] |= 4L;
			}
		}
		stackHeight = 1;
		bestHeight = 1;
		droppedCount = 0;
		nodeCount = 1;
		stackHead = topNode = World.spawn(14, World.worldWidth >> 1, groundY, World.animIdle, 0, 0, 0);
		swayAngle = 0;
		swaySpeed = 0x800;
		targetSwaySpeed = swaySpeed;
		nodeOffsets[0] = 0;
		swayAmplitudes[0] = 0;
		targetAmplitudes[0] = 0;
		lastSway = 0;
		stackBaseX = World.posX[stackHead];
		cameraMaxY = (World.worldHeight - (VIEW_HEIGHT >> 1)) << 10;
		cameraLimited = false;
		if(!GameBase.storyMode || level == 0)
			World.scrollCamera(0, cameraTargetY = cameraMaxY, false);
		glider = cargo = -1;
		gliding = missed = falling = false;
		collapsing = hanging = false;
		toppled = false;
		wobbling = false;
		if(GameBase.storyMode)
		{
			if(ufo < 0)
				ufo = World.spawn(16, World.worldWidth >> 1, groundY, World.animUfo, 1, 0, 0);
			if(type)
			{
				int _target = (groundY << 10) - (LEVEL_TARGETS[level] - 1) * stackStep + ufoHoverOffset;
				pushAction(5, World.posY[ufo], 0);
				pushAction(15, _target, 500);
				pushAction(5, groundY << 10, 500);
				pushAction(17, 3, 0);
			}
		} else
		{
			pushAction(17, 4, 0);
		}
		pushAction(6, 0, 0);
		pushAction(9, 0, 0);
		super.livesShown = super.lives < 0 ? 0 : super.lives;
		if(GameBase.storyMode)
		{
			this.scoreShown = 0x20000000;
			progressShown = LEVEL_TARGETS[super.level] - stackHeight;
		} else
		{
			this.scoreShown = super.score;
			progressShown = stackHeight;
		}
		super.dirtyFlags |= 0x7;
	}
	
	/**
	 * stackHeight must be at least 1 here, or the division fails. startLevel sets it to 1 before
	 * any call.
	 */
	public static int nodeOffset(int i)
	{
		// 8.8 fixed point step of half a node width spread over the stack height. Nodes already
		// dropped off the bottom still count, so offsets keep growing toward the top. For example,
		// stackHeight 4 gives quarter steps of halfNodeWidth.
		int _dis = (halfNodeWidth << 8) / stackHeight;
		return _dis * (i + droppedCount) >> 8;
	}
	
	public static boolean updateSway()
	{
		if(stackHeight <= 1)
		{
			swaySpeed += targetSwaySpeed - swaySpeed >> 1;
			return false;
		}
		
		int _i = stackHead;
		int _r = World.cos(swayAngle);
		// Marks the frame where the cosine changes sign, meaning the sway passes centre. Newly
		// added nodes only start swaying at such a crossing, so they join without a jump.
		int _turn = lastSway <= 0 && _r >= 0 || lastSway >= 0 && _r <= 0 ? 1 : 0;
		lastSway = _r;
		int _x = stackBaseX;
		if(droppedCount > 0)
			_x += _r * nodeOffset(-1) >> 10 >> 1;
		int _offx = 0;
		int _prev = _i;
		int v = 0;
		int off = World.worldWidth >> 1 << 10;
		while(_i >= 0) 
		{
			// Eases each amplitude 1/16 of the way toward its target each update.
			swayAmplitudes[v] += targetAmplitudes[v] - swayAmplitudes[v] >> 4;
			int q = 0;
			if(nodeSwaying[v])
				q = (_r * swayAmplitudes[v] >> 10) >> 1;
			if(v == 0)
				World.posX[_i] = _x + nodeOffsets[v] + q;
			else
			{
				World.posX[_i] = World.posX[_prev] + nodeOffsets[v] + q;
				off += nodeOffsets[v];
				if(v == 1)
					secondNodeX = World.posX[_prev] + nodeOffsets[v];
			}
			_offx += nodeOffsets[v];
			if(!nodeSwaying[v])
				if(_turn != 0 && nodeOffsets[v] != 0)
					nodeSwaying[v] = true;
			_prev = _i;
			_i = World.nextInList[_i];
			v++;
		}
		// Total lean of the stack, capped at maxLean (2.5 half-node widths). Reaching the cap is
		// reported to the caller as toppled.
		int _aoff = Math.abs(_offx);
		if(_aoff > maxLean)
			_aoff = maxLean;
		if(collapsing)
			targetSwaySpeed = 0x2800;
		else
			targetSwaySpeed = 0x800 + 0x1000 * _aoff / maxLean;
		swaySpeed += targetSwaySpeed - swaySpeed >> 1;
		swayAngle += swaySpeed >> 10;
		// swayAngle is a 0–255 angle index for World.cos.
		if(swayAngle >= 256)
			swayAngle -= 256;
		boolean _tot = _aoff >= maxLean;
		// The base drifts 512 per update toward the point that centres the stack's offsets on
		// screen.
		off = (World.worldWidth << 10) - off;
		if(stackBaseX != off)
			if(stackBaseX - off > 0)
			{
				stackBaseX -= 512;
				if(stackBaseX <= off)
					stackBaseX = off;
			} else
			{
				stackBaseX += 512;
				if(stackBaseX >= off)
					stackBaseX = off;
			}
		return _tot;
	}
	
	public static void newGlider(boolean inAir)
	{
		for(int _i = World.firstEntity; _i >= 0; _i = World.nextEntity[_i])
			if(World.state[_i] == 1)
			{
				World.flags[_i] |= 4L;
			}

		if(glider >= 0)
		{
			World.flags[glider] |= 4L;
			if(World.nextInList[glider] >= 0)
			{
				World.flags[World.nextInList[glider]] |= 4L;
			}
		}
		int _roof = ((World.posY[topNode] + dropOffset) - DROP_HEIGHT) >> 10;
		StackEmUp.inAir = inAir;
		int _c;
		if(inAir)
			_c = 14;
		else
			_c = 15;
		cargo = World.spawn(_c, 0, _roof, 0, 0, 0, 0);
		glider = World.spawn(13, 0, _roof, 0, 0, 0, 0);
		World.state[cargo] = 0;
		World.state[glider] = 0;
		World.attach(cargo, glider);
		gliderPasses = 0;
		gliding = true;
		falling = missed = false;
		launchGlider(false);
	}
	
	public static void launchGlider(boolean _fall)
	{
		westward = !westward;
		int _y = World.posY[glider];
		if(_fall)
		{
			World.posY[glider] = _y += HALF_DROP_HEIGHT;
			gliderPasses++;
		}
		int _leftx = 0;
		int _rightx = 0;
		if(westward)
		{
			_leftx = westStartX;
			_rightx = westEndX;
		} else
		{
			_leftx = eastStartX;
			_rightx = eastEndX;
		}
		World.posX[glider] = _leftx;
		int _s = animationFor(13, westward, 1);
		World.moveTo(glider, _rightx, _y, 0x1800, _s, 0);
		if(!(cargo < 0 || World.nextInList[glider] != cargo))
		{
			int _spri = animationFor(World.type[cargo], westward, 1);
			World.setAnimation(cargo, _spri, 0, false);
		}
		pushAction(6, gliderPasses, 0);
	}
	
	public static void addNode(int _fat)
	{
		// Only 20 node slots exist. When full, the bottom node is removed, its offset is folded
		// into the new base, and the per-node arrays shift down one. droppedCount keeps the
		// overall height.
		if(nodeCount >= 20)
		{
			int _face = stackBaseX - secondNodeX;
			stackBaseX = secondNodeX;
			nodeOffsets[0] += nodeOffsets[1] + _face;
			// targetAmplitudes is not shifted here because the loop below recomputes all of it.
			for(int _i = 1; _i < 19; _i++)
			{
				nodeOffsets[_i] = nodeOffsets[_i + 1];
				nodeSwaying[_i] = nodeSwaying[_i + 1];
				swayAmplitudes[_i] = swayAmplitudes[_i + 1];
			}

			int _newstack = World.removeFromList(stackHead, stackHead);
			World.flags[stackHead] |= 4L;
			stackHead = _newstack;
			droppedCount++;
			nodeCount--;
			cameraMaxY = World.posY[stackHead] - (VIEW_HEIGHT >> 1 << 10);
		}
		int _l = nodeCount;
		nodeOffsets[_l] = _fat;
		if(stackHeight > 1)
			nodeSwaying[_l] = false;
		else
			nodeSwaying[_l] = true;
		stackHead = World.appendToList(stackHead, cargo);
		stackHeight++;
		nodeCount++;
		topNode = cargo;
		if(stackHeight > bestHeight)
			bestHeight = stackHeight;
		// The second node starts the sway at angle 0x40, a quarter turn, where the cosine is zero.
		// The stack therefore begins upright.
		if(stackHeight == 2)
			swayAngle = 0x40;
		swayAmplitudes[_l] = nodeOffset(_l);
		int _i = stackHead;
		for(int _q = 0; _i >= 0;)
		{
			targetAmplitudes[_q] = nodeOffset(_q);
			_i = World.nextInList[_i];
			_q++;
		}

	}
	
	public int landCargo()
	{
		// Snaps the cargo to sit exactly one stack step above the top node and stops its motion.
		World.posY[cargo] = World.posY[topNode] - stackStep;
		World.velX[cargo] = 0;
		World.velY[cargo] = 0;
		World.flags[cargo] &= 0xFFFFFFFFCFFFFFFEL;
		int _result = 0;
		boolean _suc = true;
		int _rof = World.posX[cargo] - World.posX[topNode];
		int _f = Math.abs(_rof);
		// Landing bands by horizontal distance in fixed point, for a 1024-wide node (width =
		// 1024<<10): miss beyond 7/16 width, wobble beyond 3/8, snap to 1/4 beyond 1/4. "Perfect"
		// below 1/8 applies only to the kind carried in air.
		if(_f > missThreshold)
		{
			_suc = false;
			missOffset = _rof;
			_result = 2;
		} else
		if(_f > wobbleThreshold)
			_result = 3;
		else
		if(_f > snapThreshold)
		{
			if(_rof < 0)
				_rof = -snapThreshold;
			else
				_rof = snapThreshold;
			World.posX[cargo] = World.posX[topNode] + _rof;
		} else
		if(_f < perfectThreshold && inAir)
		{
			_rof = 0;
			World.posX[cargo] = World.posX[topNode];
			showMessage(110);
			_result = 1;
		}
		// Only the in-air cargo becomes part of the stack. The other kind scores but is not added.
		if(_suc)
		{
			if(inAir)
				addNode(_rof);
			super.dirtyFlags |= 4;
		}
		return _result;
	}
	
	public static int scaleScore(int _tep)
	{
		// Each extra glider pass removes a third of the points. With 3 or more passes the score is
		// zero or negative, for example 500 - 500*3/3 = 0.
		return _tep - _tep * gliderPasses / 3;
	}
	
	public static void updateScenery()
	{
		int _count = SKY_COLORS.length - 1;
		int _thisy = groundY << 10;
		int _nexty = _thisy - skyBandHeight;
		// Walks the sky bands upward from the ground and may spawn one scenery entity per band,
		// limited by each kind's live count and maximum in SCENERY.
		for(int _i = 0; _i < _count && _thisy > 0;)
		{
			if(_nexty < 0)
				_nexty = 0;
			// The last band reaches up to the world top.
			if(_i == _count - 1)
				_nexty = 0;
			int _t = SCENERY_BY_BAND[_i][Engine.random(SCENERY_BY_BAND[_i].length)];
			if(_t >= 0 && SCENERY[_t][1] < SCENERY[_t][2])
			{
				int _entity = SCENERY[_t][0];
				int _en = World.spawn(_entity, 0, 0, World.defaultAnim, 0, 0, 2);
				if(_en >= 0)
				{
					sceneryHead = World.appendToList(sceneryHead, _en);
					World.posY[_en] = _nexty + Engine.random(_thisy - _nexty);
					int _x = World.posX[_en];
					int _y = World.posY[_en];
					int _velocity = 0;
					int _s;
					switch(_entity)
					{
					case 17:
						_s = Engine.random(flyer17Variants);
						_s *= 3;
						World.setAnimation(_en, World.animFlyer, _s, false);
						_velocity = 0x400 + Engine.random(0xC00);
						if((Engine.random(2) & 1) == 0)
						{
							World.posX[_en] = -(World.width[_en] << 10);
							_x = Engine.screenWidth + World.width[_en] << 10;
						} else
						{
							World.posX[_en] = Engine.screenWidth + World.width[_en] << 10;
							_x = -(World.width[_en] << 10);
						}
						World.flags[_en] |= 2L;
						break;

					case 18:
						_s = Engine.random(flyer18Variants);
						_s *= 3;
						World.setAnimation(_en, World.animFlyer, _s, false);
						_velocity = 0x400 + Engine.random(0xC00);
						if((Engine.random(2) & 1) == 0)
						{
							World.posX[_en] = -(World.width[_en] << 10);
							_x = Engine.screenWidth + World.width[_en] << 10;
						} else
						{
							World.posX[_en] = Engine.screenWidth + World.width[_en] << 10;
							_x = -(World.width[_en] << 10);
						}
						_y += Engine.random(12) - 6 << 10;
						World.flags[_en] |= 2L;
						break;

					case 20:
						World.setAnimation(_en, World.animDrifter, 0, false);
						_velocity = 0x800;
						World.posX[_en] = Engine.screenWidth + World.width[_en] << 10;
						_x = -(World.width[_en] << 10);
						_y += Engine.random(24) - 12 << 10;
						World.flags[_en] |= 2L;
						break;

					case 11:
						World.setAnimation(_en, World.animFloater, 0, false);
						_velocity = 0x400 + 0x800;
						World.posX[_en] = -(World.width[_en] << 10);
						_x = Engine.screenWidth + World.width[_en] << 10;
						_y += Engine.random(24) - 12 << 10;
						World.flags[_en] |= 2L;
						break;

					case 19:
						World.setAnimation(_en, World.animWanderer, 0, false);
						_velocity = 0x400 + Engine.random(0xC00);
						if((Engine.random(2) & 1) == 0)
						{
							World.posX[_en] = -(World.width[_en] << 10);
							_x = Engine.screenWidth + World.width[_en] << 10;
						} else
						{
							World.posX[_en] = Engine.screenWidth + World.width[_en] << 10;
							_x = -(World.width[_en] << 10);
						}
						_y += Engine.random(12) - 6 << 10;
						World.flags[_en] |= 2L;
						break;
					}
					World.moveTo(_en, _x, _y, _velocity, -1, -1);
					SCENERY[_t][1]++;
				}
			}
			_thisy -= skyBandHeight;
			_nexty -= skyBandHeight;
			_i++;
		}

		for(int _i = sceneryHead; _i >= 0;)
		{
			int _q = World.nextInList[_i];
			// Scenery stops once its moveTo target is reached. It is then removed and its live
			// count in SCENERY is decremented, using the same order as the SCENERY rows.
			if(World.velX[_i] == 0 && World.velY[_i] == 0)
			{
				World.flags[_i] |= 4L;
				sceneryHead = World.removeFromList(sceneryHead, _i);
				_count = -1;
				switch(World.type[_i])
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
	
	public void onLanded(boolean inwater, boolean cutoff)
	{
		super.dirtyFlags |= 2;
		if(inwater)
		{
			int _s = animationFor(World.type[cargo], false, 2);
			World.setAnimation(cargo, _s, 0, false);
			super.dirtyFlags |= 4;
			if(cutoff)
				super.score += scaleScore(1000);
			else
				super.score += scaleScore(100);
			super.dirtyFlags |= 4;
			// In story mode, reaching the level target queues the ascent to the next UFO hover
			// height. On the last level it queues the exit flight instead, with the camera floor
			// limited so it follows the UFO upward.
			if(GameBase.storyMode && stackHeight >= LEVEL_TARGETS[super.level])
			{
				pushAction(2, 500, 0);
				if(super.level < LEVEL_COUNT - 1)
				{
					int _tar = (groundY << 10) - (LEVEL_TARGETS[super.level + 1] - 1) * stackStep + ufoHoverOffset;
					pushAction(5, World.posY[ufo], 0);
					pushAction(15, _tar, 500);
					pushAction(19, 0, 0);
					pushAction(13, super.level + 1, 0);
				} else
				{
					int _dis = UFO_EXIT_DISTANCE;
					cameraMinY = World.posY[ufo] - (_dis - (VIEW_HEIGHT >> 1) << 10);
					cameraLimited = true;
					ufoSpeed = 0x2400;
					pushAction(15, World.posY[ufo] - (_dis + World.height[ufo] << 10), 0);
					pushAction(19, 0, 0);
					pushAction(17, 2, 0);
					pushAction(16, 0, 0);
				}
			} else
			{
				pushAction(5, World.posY[cargo], 400);
				pushAction(6, 0, 0);
				pushAction(9, 0, 0);
			}
		} else
		{
			// Dropping the other cargo kind onto the stack shakes off the top three nodes after a
			// hanging jump.
			pushAction(8, 3, 0);
			pushAction(westward ? 10 : 11, cargo, 100);
			pushAction(5, World.posY[cargo], 500);
			pushAction(4, 3, 0);
			pushAction(3, topNode, 400);
			pushAction(6, 0, 0);
			pushAction(9, 0, 0);
		}
	}
	
	public void update()
	{
		Engine.fullRedraw = true;
		World.gravity = -0x1000;
		updateMessages();
		if(GameBase.storyMode)
			if(!World.isDialogOpen() && App.cheatsEnabled && App.levelSkip)
			{
				if((Engine.keyStates & 0x40) != 0)
				{
					// queueCount falls as popAction runs while _i rises, so this loop clears only
					// about half the queue. Do not assume the queue is empty afterwards.
					for(int _i = 0; _i < queueCount; _i++)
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
		// Toppling is handled once per level. toppled stays set until startLevel clears it.
		if(updateSway() && !toppled)
		{
			toppled = true;
			// Same loop shape as above: it stops once _i meets the shrinking queueCount, so only
			// about half of the pending actions are popped.
			for(int _i = 0; _i < queueCount; _i++)
				popAction();

			pushAction(8, -1, 0);
			pushAction(5, World.posY[topNode], 1000);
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
				// The cargo attached to the glider is marked as handled so it is not checked for
				// landing again.
				World.state[World.nextInList[glider]] = 1;
			}
			missed = true;
		}
		if(glider >= 0)
			if(World.velX[glider] == 0 && World.velY[glider] == 0)
			{
				if(gliding)
				{
					launchGlider(stackHeight > 1);
					Engine.clearKeys(0x3000);
				} else
				{
					World.flags[glider] |= 4L;
					glider = -1;
				}
			} else
			if(!gliding)
			{
				int _name = World.entityDefs[13][2] + World.animFrames[World.anim[glider]][World.frame[glider]];
				int _bord = World.width[glider];
				int _ol = World.height[glider];
				int _left = (World.posX[glider] >> 10) + World.frameRects[_name][0] - World.viewX;
				int _up = (World.posY[glider] >> 10) + World.frameRects[_name][1] - World.viewY;
				if(_left < -_bord || _up < -_ol || _left > VIEW_WIDTH || _up > VIEW_HEIGHT)
				{
					World.flags[glider] |= 4L;
					glider = -1;
				}
			}
		if(!processActions())
		{
			if(gliding)
			{
				boolean _hack = false;
				if(World.velX[glider] != 0)
				{
					boolean _pitch = true;
					if((Engine.keyStates & 0x24000) != 0)
					{
						Engine.clearKeys(0x24000);
						// Releases only while the glider is at least roughly on screen, within
						// half its width of either edge.
						if(World.posX[glider] > -(World.width[glider] << 9) && World.posX[glider] < VIEW_WIDTH + (World.width[glider] >> 1) << 10)
						{
							_hack = true;
							World.setVelocity(glider, World.velX[glider], -0x1000, 0, -1, -1);
							if(!inAir)
							{
								World.flags[cargo] |= 1L;
							}
						}
					} else
					if((Engine.keyStates & 0x1000) != 0 && westward)
					{
						World.velX[glider] = -0x3000;
						_pitch = false;
					} else
					if((Engine.keyStates & 0x2000) != 0 && !westward)
					{
						World.velX[glider] = 0x3000;
						_pitch = false;
					}
					if(_pitch)
						if(World.velX[glider] == -0x3000)
							World.velX[glider] = -0x1800;
						else
						if(World.velX[glider] == 0x3000)
							World.velX[glider] = 0x1800;
				}
				if(!_hack)
				{
					int _id = World.entityDefs[World.type[topNode]][2] + World.animFrames[World.anim[topNode]][World.frame[topNode]];
					int _x = (World.posX[topNode] >> 10) + World.frameRects[_id][0];
					int _y = (World.posY[topNode] >> 10) + World.frameRects[_id][1];
					int _w = World.width[topNode];
					int _h = World.height[topNode];
					_id = World.entityDefs[World.type[cargo]][2] + World.animFrames[World.anim[cargo]][World.frame[cargo]];
					int _x2 = (World.posX[cargo] >> 10) + World.frameRects[_id][0];
					int _y2 = (World.posY[cargo] >> 10) + World.frameRects[_id][1];
					int _w2 = World.width[cargo];
					// The glider's load touching the top node directly is a crash. The stack
					// collapses and a life is lost, or the game ends.
					if(_y2 + World.height[cargo] >= _y && _x < _x2 + _w2 && _x + _w >= _x2)
					{
						_hack = true;
						pushAction(8, -1, 0);
						pushAction(5, World.posY[topNode], 1000);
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
						World.state[cargo] = 1;
					}
				}
				if(_hack)
				{
					World.detach(cargo, glider);
					World.flags[cargo] |= 1L;
					gliding = false;
					falling = true;
					if(gliderPasses >= 2)
						missed = true;
					World.launch(cargo, !westward ? 246 : 138, Math.abs(World.velX[glider]), 0x30000001, animationFor(World.type[cargo], World.velX[glider] < 0, 0), 0);
				}
			}
			if(glider >= 0 && topNode >= 0 && !collapsing)
			{
				int _idx = World.animIdle;
				int _fra = 0;
				boolean _shit = false;
				if(gliding)
				{
					int _diff = (World.posX[glider] - World.posX[topNode]) >> 10;
					int __ow = nodeWidth;
					if(Math.abs(_diff) < __ow << 1)
					{
						_idx = World.animLook;
						_fra = (_diff / __ow + 1) * 3;
						_shit = true;
					}
				}
				World.setAnimation(topNode, _idx, _fra, _shit);
			}
			if(falling)
			{
				int _y = World.posY[cargo];
				// Once the falling cargo passes the top node's Y, the camera follows it and it is
				// flagged handled, so landing checks stop.
				if(_y >= World.posY[topNode] && World.state[cargo] == 0)
				{
					if(inAir && stackHeight > 20)
						showMessage(113);
					pushAction(3, cargo, 0);
					World.state[cargo] = 1;
				}
				// Reaching the base height means the cargo fell past the whole stack.
				if(_y >= World.posY[stackHead])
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
				if(World.state[cargo] == 0 && !missed)
				{
					int _id = World.entityDefs[World.type[topNode]][2] + World.animFrames[World.anim[topNode]][World.frame[topNode]];
					int _x = (World.posX[topNode] >> 10) + World.frameRects[_id][0];
					int _top = World.posY[topNode] - stackStep >> 10;
					int _w = World.width[topNode];
					int _h = stackStep >> 10;
					int _x2 = World.posX[cargo] >> 10;
					int _y2 = World.posY[cargo] >> 10;
					// Landing window: the cargo's origin inside the top node's width and within
					// one stack step above it.
					if(_x2 >= _x && _x2 <= _x + _w && _y2 >= _top && _y2 <= _top + _h)
					{
						World.setAnimation(topNode, World.animIdle, 0, false);
						int _fren = topNode;
						int _away = landCargo();
						switch(_away)
						{
						case 0:
						case 1:
							if(inAir)
								World.setAnimation(_fren, World.animSteady, 0, false);
							onLanded(inAir, _away == 1);
							break;

						case 2:
						{
							int _s2;
							if(inAir)
							{
								boolean _dir = World.anim[cargo] == World.animDropLeft;
								_s2 = animationFor(World.type[cargo], _dir, 4);
								pushAction(8, 0, 0);
								pushAction(5, World.posY[cargo], 300);
								hanging = true;
								pushAction(missOffset >= 0 ? 11 : 10, cargo, 0);
								pushAction(3, cargo, 100);
							} else
							{
								boolean _dir = World.anim[cargo] == World.animCrateDropLeft;
								_s2 = animationFor(World.type[cargo], _dir, 5);
								pushAction(_dir ? 10 : 11, cargo, 100);
								pushAction(8, 0, 0);
								pushAction(5, World.posY[topNode], 500);
							}
							if(_s2 >= 0)
								World.setAnimation(cargo, _s2, 0, false);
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
							boolean _dir2 = World.anim[cargo] == World.animDropLeft;
							if(inAir)
							{
								int _st2 = animationFor(World.type[cargo], _dir2, 4);
								pushAction(8, 0, 700);
								pushAction(18, 0, 0);
								if(_st2 >= 0)
									World.setAnimation(cargo, _st2, 0, false);
							} else
							{
								int _st2 = animationFor(World.type[cargo], _dir2, 5);
								pushAction(18, 0, 0);
								if(_st2 >= 0)
									World.setAnimation(cargo, _st2, 0, false);
							}
							break;
						}
					}
				}
			}
		}
		// An attached cargo rides one unit below the glider's origin each update.
		if(glider >= 0 && World.nextInList[glider] >= 0)
		{
			World.posX[cargo] = World.posX[glider];
			World.posY[cargo] = World.posY[glider] + 1;
		}
		if(hanging)
		{
			World.posX[cargo] = World.posX[topNode] + missOffset;
			World.posY[cargo] = World.posY[topNode] - stackStep;
		}
		for(int _i = World.firstEntity; _i >= 0; _i = World.nextEntity[_i])
		{
			// Entities still marked as falling (0x10000000) are caught at ground level and given
			// their landing animation.
			if((World.flags[_i] & 0x10000000) != 0 && World.posY[_i] >= groundY << 10)
			{
				World.state[_i] = 1;
				World.posY[_i] = groundY << 10;
				World.velY[_i] = World.velX[_i] = 0;
				World.flags[_i] &= 0xFFFFFFFFCFFFFFFEL;
				boolean _l = false;
				switch(World.type[_i])
				{
				default:
					break;

				case 14:
					_l = World.anim[_i] == World.animDropLeft;
					break;

				case 15:
					_l = World.anim[_i] == World.animCrateDropLeft;
					break;
				}
				World.setAnimation(_i, animationFor(World.type[_i], _l, 3), 0, false);
			}
		}

		if(ufo >= 0)
		{
			int _angle = Engine.random(256);
			// Undoes last update's jitter before adding a new one. This way the UFO's true
			// position never drifts.
			World.posX[ufo] -= ufoJitterX;
			World.posY[ufo] -= ufoJitterY;
			ufoJitterX = (2048 * World.cos(_angle)) >> 10;
			ufoJitterY = (2048 * World.sin(_angle)) >> 10;
			World.posX[ufo] += ufoJitterX;
			World.posY[ufo] += ufoJitterY;
		}
		if(!collapsing && stackHeight > 1 && stackHead >= 0)
		{
			int _roll = World.cos(swayAngle);
			// Wobble is triggered near the ends of the swing, where |cos| > 768/1024, and only at
			// faster sway speeds.
			boolean _dog = (_roll > 768 || _roll < -768) && swaySpeed > 2048;
			if(!wobbling && _dog)
			{
				int _i = stackHead;
				int _index = droppedCount;
				while(World.nextInList[_i] >= 0)
				{
					if(_index > 3 && Engine.random(1000) < 80 * (swaySpeed >> 10))
						World.setAnimation(_i, World.animWobble, 0, false);
					_i = World.nextInList[_i];
					_index++;
				}
				wobbling = true;
			} else
			if(wobbling && !_dog)
			{
				for(int _i = stackHead; World.nextInList[_i] >= 0;)
				{
					World.setAnimation(_i, World.animSteady, 0, false);
					_i = World.nextInList[_i];
				}

				wobbling = false;
			}
		}
		World.scrollCamera(0, cameraTargetY, true);
		if(skyImage != null)
		{
			// Redraws the cached sky only when the view leaves it. The image is re-centred with a
			// quarter of its spare height as margin.
			if(!skyDirty)
				if(World.viewY < skyImageY)
				{
					skyImageY = (World.viewY + VIEW_HEIGHT) - skyImageHeight + ((skyImageHeight - VIEW_HEIGHT) >> 2);
					skyDirty = true;
				} else
				if(World.viewY + VIEW_HEIGHT > skyImageY + skyImageHeight)
				{
					skyImageY = World.viewY - ((skyImageHeight - VIEW_HEIGHT) >> 2);
					skyDirty = true;
				}
			if(skyDirty)
			{
				drawSky(skyImage.getGraphics(), skyImageY, 0, 0, VIEW_WIDTH, skyImageHeight);
				skyDirty = false;
			}
		}
		int _v = 0;
		int _ass = 0;
		if(gliding)
		{
			_v = 54;
			_ass = 1;
		}
		if(super.hudIcon != _v || super.hudIconMode != _ass)
		{
			super.hudIcon = _v;
			super.hudIconMode = _ass;
			needsRepaint = true;
		}
		super.livesShown = super.lives < 0 ? 0 : super.lives;
		if(GameBase.storyMode)
		{
			this.scoreShown = 0x20000000;
			progressShown = LEVEL_TARGETS[super.level] - stackHeight;
		} else
		{
			this.scoreShown = super.score;
			progressShown = stackHeight;
		}
	}
	
	public void paint(Graphics g)
	{
		g.setClip(0, 22, VIEW_WIDTH, VIEW_HEIGHT);
		if(skyImage != null)
			g.drawImage(skyImage, 0, (skyImageY - World.viewY) + 22, 0x14);
		else
			drawSky(g, World.viewY, 0, 22, VIEW_WIDTH, VIEW_HEIGHT);
		World.paintEntities(g, 0, 22, VIEW_WIDTH, VIEW_HEIGHT, true, false);
		World.paintOverlay(g, 0, 22, VIEW_WIDTH, VIEW_HEIGHT);
		drawMessages(g);
	}
	
	public static int animationFor(int i, boolean dir, int p)
	{
		switch(p)
		{
		case 0:
			switch(i)
			{
			case 14:
				return dir ? World.animDropLeft : World.animDropRight;

			case 15:
				return dir ? World.animCrateDropLeft : World.animCrateDropRight;
			}
			break;

		case 1:
			switch(i)
			{
			case 14:
				return dir ? World.animHeldLeft : World.animHeldRight;

			case 15:
				return dir ? World.animCrateHeldLeft : World.animCrateHeldRight;

			case 13:
				return dir ? World.animGliderLeft : World.animGliderRight;
			}
			break;

		case 2:
			switch(i)
			{
			case 14:
				return World.animIdle;

			case 15:
				return -1;
			}
			break;

		case 3:
			switch(i)
			{
			case 14:
				return dir ? World.animLandLeft : World.animLandRight;

			case 15:
				return dir ? World.animCrateLandLeft : World.animCrateLandRight;
			}
			break;

		case 4:
			switch(i)
			{
			case 14:
				return World.animWobble;

			case 15:
				return -1;
			}
			break;

		case 5:
			switch(i)
			{
			case 15:
				return dir ? World.animCrateMissLeft : World.animCrateMissRight;

			case 14:
				return -1;
			}
			break;
		}
		return -1;
	}
	
	public static void drawSky(Graphics g, int start, int x, int y, int w, int h)
	{
		int _num = SKY_COLORS.length - 1;
		// Indexes 16 stripes per sky band, counting up from the ground. _ker is the first stripe
		// at the bottom of the drawn area, and _esl is the last one drawn.
		int _ker = (groundY - (start + h) << 10) / stripeHeight;
		int _esl = _ker + stripeCount;
		if(_ker < 0)
			_ker = 0;
		// Above the last band the colour is flat, filled with SKY_COLORS' final entry.
		if(_esl >= 16 * _num)
		{
			g.setColor(SKY_COLORS[_num]);
			int __s = groundY - _num * (skyBandHeight >> 10) - start;
			g.fillRect(x, y, w, __s);
			_esl = 16 * _num - 1;
			if(__s > h)
				return;
		}
		int _v = 1;
		int _m = 1;
		int _y = 0;
		int b1 = 0;
		int u1 = 0;
		int b2compare = groundY << 10;
		int xsk = 0;
		int jsk = 0;
		int ijsk = 0;
		int _xsk = 0;
		int _jsk = 0;
		int _ijsk = 0;
		while(_ker <= _esl) 
		{
			if(_m != 0)
			{
				int _sk = _ker / 16;
				int cm1 = (SKY_COLORS[_sk] >>> 16) & 0xff;
				int cm2 = (SKY_COLORS[_sk] >>> 8) & 0xff;
				int cm3 = SKY_COLORS[_sk] & 0xff;
				// Per-stripe colour step in 10-bit fixed point, 1/16 of the difference to the next
				// band's colour per channel.
				_xsk = (((SKY_COLORS[_sk + 1] >>> 16) & 0xff) - cm1 << 10) / 16;
				_jsk = (((SKY_COLORS[_sk + 1] >>> 8) & 0xff) - cm2 << 10) / 16;
				_ijsk = ((SKY_COLORS[_sk + 1] & 0xff) - cm3 << 10) / 16;
				xsk = cm1 << 10;
				jsk = cm2 << 10;
				ijsk = cm3 << 10;
				if(_v != 0)
				{
					_y = (groundY << 10) - _ker * stripeHeight;
					// advance the colour to the first visible stripe of the band
					int _skip = _ker - _ker / 16 * 16;
					while(_skip-- > 0)
					{
						xsk += _xsk;
						jsk += _jsk;
						ijsk += _ijsk;
					}
					_v = 0;
				} else
				{
					_y = b2compare;
				}
				b1 = b2compare >> 10;
				b2compare = (groundY << 10) - (_sk + 1) * skyBandHeight;
			}
			_y -= stripeHeight;
			g.setColor((xsk >> 10 << 16) | (jsk >> 10 << 8) | (ijsk >> 10));
			u1 = b1;
			b1 = _y >> 10;
			// A new band begins after every 16th stripe, so the colour ramp is recomputed.
			if((_ker + 1) / 16 * 16 == _ker + 1)
				_m = 1;
			else
				_m = 0;
			g.fillRect(x, b1 - start, w, u1 - b1);
			xsk += _xsk;
			jsk += _jsk;
			ijsk += _ijsk;
			_ker++;
		}
	}
	
	public void save(DataOutputStream dos) throws IOException
	{
		if(dos != null)
		{
			dos.writeBoolean(GameBase.storyMode);
			dos.writeInt(super.lives);
			dos.writeInt(super.level);
			dos.writeInt(super.score);
			dos.writeInt(bestHeight);
		}
	}
	
	public void load(DataInputStream dis) throws IOException
	{
		// Only lives, level, score, mode and best height are restored. The level is then rebuilt
		// from scratch through a queued start action.
		initView(true);
		if(dis != null)
		{
			GameBase.storyMode = dis.readBoolean();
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
			pushAction(13, super.level, GameBase.storyMode ? 0 : 300);
			super.livesShown = super.lives < 0 ? 0 : super.lives;
			if(GameBase.storyMode)
			{
				scoreShown = 0x20000000;
				progressShown = LEVEL_TARGETS[super.level] - stackHeight;
			} else
			{
				scoreShown = super.score;
				progressShown = stackHeight;
			}
			super.dirtyFlags |= 0x7;
		}
	}
	
}
