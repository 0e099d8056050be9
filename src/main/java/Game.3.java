import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
	static Actor[] pool;
	static Actor iconSprite;
	static Actor pendingSlotActor;
	static Actor centerSprite;
	static Actor thirdSlotActor;
	static Actor popupTarget;
	static Actor auxActor;
	static int frameCounter = 0;
	static byte phase;
	static int fadeStep;
	static Actor[] sprites;
	static Actor heroActor = null;
	static int mapWidth;
	static int mapHeight;
	static byte[] tileFlags;
	static int cellSize;
	static int cellShift;
	static short[][] hitRects;
	static byte[] dataBytes;
	static byte[][] dataRows;
	static short[] edgeFrom;
	static short[] edgeTo;
	static byte[] edgeFrom2;
	static byte[] edgeTo2;
	static byte[][] routeTable;
	static short cameraX;
	static short cameraY;
	static Vector effects = new Vector(8);
	static Actor bonusActor;
	static Actor cameraActor;
	static short[] columnOffsets;
	static short[] rowOffsets;
	static Actor[][] actorGrid;
	static Actor[] selectedList;
	static short[] nextLink;
	static boolean advanceReady;
	static int levelState;
	static int[] bestScores;
	static byte levelIndex;
	static Image frameImage;
	static Graphics frameGraphics;
	static boolean hidden = false;
	static boolean running = true;
	static byte levelEndIndex;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static int levelCount;
	static short[] levelSizes;
	static Image[] images;
	static Image bigImage;
	static short[][] levelData;
	static int bigImageScale;
	static byte[] scratchBuffer;
	static int bufWidth;
	public static int loopCounter;
	static int bonusPoints;
	public static int animFrame2;
	public static int goldCount;
	public static int cursorPos;
	public static int cursorX;
	public static int healthPoints;
	static long lastFrameTime;
	static byte[][] nextHopTable;
	static byte[][] distanceTable;
	static int queueLength;
	static int queueHead;
	static byte[] orderQueue;
	static boolean[] visitedFlags;
	static boolean[] reachedFlags;
	static byte[] bfsQueue;
	static byte[] sideStepsA;
	static byte[] sideStepsB;
	static byte[] diagStepsA;
	static byte[] diagStepsB;
	static short originCellY;
	static short originCellX;
	static short candidateY;
	static short candidateX;
	static byte facingDir;
	static int deltaX;
	static int deltaY;
	static int visitedCount;
	static int queuedCount;
	static byte[] resultPair;
	static int lastSpeedClass;
	static boolean levelWon;
	static boolean newRecord;
	public static int[] timers;
	public static int hitCount;
	public static int missCount;
	static int animFrame;
	static boolean dirty;
	public static int[] statCounters;

	// 主循环：隐藏时暂停音乐，否则更新并重绘，每帧约 83 毫秒
	public final void run() {
		try {
			while (running) {
				if (!hidden) {
					updateGame();
					repaint();
					serviceRepaints();
					long elapsed;
					if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 83L) {
						Thread.sleep(83L - elapsed);
					}
					lastFrameTime = System.currentTimeMillis();
				} else {
					pauseMusic(0);
					Thread.yield();
				}
			}
			exitGame();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	// 每次处理队列中的一个区域：广度优先计算到其他区域的距离及第一条经过的边
	private static void buildRouteTable() {
		if (queueHead < queueLength) {
			byte start = orderQueue[queueHead];
			for (byte i = 0; i < hitRects.length; i++) {
				reachedFlags[i] = false;
				nextHopTable[start][i] = -1;
				distanceTable[start][i] = (start == i ? 0 : (byte) 127);
			}
			visitedCount = 0;
			queuedCount = 0;
			reachedFlags[start] = true;
			visitedFlags[start] = true;
			for (byte j = 0; j < dataBytes[start]; j++) {
				byte edge = dataRows[start][j];
				// An edge joins edgeFrom2 and edgeTo2. The neighbour is whichever end is not the
				// current region.
				byte neighbor = (edgeFrom2[edge] != start ? edgeFrom2[edge] : edgeTo2[edge]);
				bfsQueue[queuedCount++] = neighbor;
				reachedFlags[neighbor] = true;
				distanceTable[start][neighbor] = 1;
				nextHopTable[start][neighbor] = edge;
				if (!visitedFlags[neighbor]) {
					orderQueue[queueLength++] = neighbor;
					visitedFlags[neighbor] = true;
				}
			}
			while (visitedCount < queuedCount) {
				byte node = bfsQueue[visitedCount++];
				for (byte j2 = 0; j2 < dataBytes[node]; j2++) {
					byte k = dataRows[node][j2];
					byte nb = (edgeFrom2[k] != node ? edgeFrom2[k] : edgeTo2[k]);
					if (!reachedFlags[nb]) {
						bfsQueue[queuedCount++] = nb;
						reachedFlags[nb] = true;
						distanceTable[start][nb] = (byte) (distanceTable[start][node] + 1);
						// Farther regions inherit the first edge of the region they were reached
						// through, so every entry names an edge that leaves start.
						nextHopTable[start][nb] = nextHopTable[start][node];
					}
				}
			}
			queueHead++;
		}
	}

	// 为角色选择朝目标移动的方向（0-7），无法移动时返回 -1
	public static final int chooseStep(Actor actor, int x, int y, byte[] route) {
		byte startA, startB;
		if (route == null) {
			startA = (startB = -1);
		} else {
			startA = route[0];
			startB = route[1];
		}
		// With a mask applied, a flag value above 3 counts as blocked. Off-map cells return 7, so
		// they are blocked too.
		if (getTileFlags(x, y, true, 23) > 3) {
			return -1;
		}
		short bestDist = 127;
		short bestNode = -1;
		for (int i = 0; i < actor.nodes.length; i++) {
			if (actor.nodes[i] >= 0) {
				short d1;
				if (startA >= 0 && (d1 = (short) distanceTable[actor.nodes[i]][startA]) < bestDist) {
					bestDist = d1;
					bestNode = (short) nextHopTable[actor.nodes[i]][startA];
				}
				short d2;
				if (startB >= 0 && (d2 = (short) distanceTable[actor.nodes[i]][startB]) < bestDist) {
					bestDist = d2;
					bestNode = (short) nextHopTable[actor.nodes[i]][startB];
				}
			}
		}
		if (bestDist == 127) {
			return -1;
		}
		short originX = actor.posX;
		short originY = actor.posY;
		// When the target lies in another region, head for the point of the first edge instead.
		// edgeFrom gives x and edgeTo gives y.
		if (bestDist > 0) {
			int edge = bestNode;
			x = edgeFrom[edge];
			y = edgeTo[edge];
		}
		deltaX = x - originX;
		deltaY = y - originY;
		facingDir = angleToDirection(8, deltaX, deltaY);
		// Pixel to cell conversion: with cellShift 4, x = 37 gives cell 2.
		candidateX = (short) (x >> cellShift);
		candidateY = (short) (y >> cellShift);
		if (candidateX < 0) {
			return -1;
		}
		if (candidateX > mapWidth - 1) {
			return -1;
		}
		if (candidateY < 0) {
			return -1;
		}
		if (candidateY > mapHeight - 1) {
			return -1;
		}
		originCellX = (short) (originX >> cellShift);
		originCellY = (short) (originY >> cellShift);
		if (candidateX == originCellX && candidateY == originCellY) {
			return facingDir;
		}
		if (getTileFlags(candidateX, candidateY, false, 23) > 3) {
			return -1;
		}
		if (actor.kind == 2 ? !((Follower) actor).followed.moving : !actor.moving) {
			// Bit 0x2000000 lets a stopped actor pick a fresh direction once; it is cleared here.
			// Without it, the actor keeps its old direction while idleCount is under 3. Kind 2
			// uses the state of the actor it follows.
			if ((actor.flags & 33554432) == 0) {
				if (actor.kind == 2) {
					if (((Follower) actor).followed.idleCount < 3) {
						return ((Follower) actor).followed.direction;
					}
				} else {
					if (actor.kind == 0 && actor.idleCount < 3) {
						return actor.direction;
					}
				}
			} else {
				actor.flags &= -33554433;
			}
		}
		int diagonal = (originCellX == candidateX || originCellY == candidateY || (facingDir & 1) != 0) ? 0 : 1;
		byte[] steps;
		// Picks the step table according to which side of facingDir the target lies on.
		if (isMovingTowards(facingDir + 2 & 7, deltaX, deltaY)) {
			steps = (diagonal != 0 ? diagStepsA : sideStepsA);
		} else {
			steps = (diagonal != 0 ? diagStepsB : sideStepsB);
		}
		int tileMask;
		if (actor.kind == 2) {
			tileMask = 55;
		} else {
			tileMask = 31;
		}
		boolean blockedFirst = false;
		int stepCount = steps.length;
		boolean hasFallback = false;
		short fallbackX = -1;
		short fallbackY = -1;
		for (int s = 0; s < stepCount; s++) {
			// After three tries, a cell flagged 8 (noted only for kind 0) gets its top bit set (|=
			// -128), and the move is given up.
			if (s > 2 && hasFallback) {
				int idx = fallbackY * mapWidth + fallbackX;
				tileFlags[idx] |= -128;
				return -1;
			}
			byte dir = (byte) (facingDir + steps[s] & 7);
			candidateX = (short) (originCellX + Actor.dirDx[dir]);
			candidateY = (short) (originCellY + Actor.dirDy[dir]);
			if (s == 0) {
				byte flags;
				blockedFirst = (flags = getTileFlags(candidateX, candidateY, false, tileMask)) > 3;
				if (actor.kind == 0 && 0 != (flags & 8)) {
					hasFallback = true;
					fallbackX = candidateX;
					fallbackY = candidateY;
				}
			}
			// Never retries the direction the actor is recorded as blocked in.
			if (actor.blockedDir == -1 || actor.blockedDir != dir) {
				if (s == 0) {
					if ((facingDir & 1) == 0 && !blockedFirst) {
						return facingDir;
					}
				} else {
					byte flags;
					if ((flags = getTileFlags(candidateX, candidateY, false, tileMask)) <= 3) {
						if (s >= 3) {
							return dir;
						}
						if (blockedFirst) {
							// For a diagonal step while the straight way is blocked, also checks
							// the cell a later table entry points to. The step is skipped when
							// that cell is not free.
							short nextX = (short) (originCellX + Actor.dirDx[facingDir + steps[s + (diagonal != 0 ? 1 : 2)] & 7]);
							short nextY = (short) (originCellY + Actor.dirDy[facingDir + steps[s + (diagonal != 0 ? 1 : 2)] & 7]);
							if ((dir & 1) != 0 && getTileFlags(nextX, nextY, false, tileMask) >= 3) {
								continue;
							}
							return dir;
						}
						if (facingDir == actor.blockedDir) {
							return dir;
						}
						return facingDir;
					} else if (actor.kind == 0 && 0 != (flags & 8)) {
						hasFallback = true;
						fallbackX = candidateX;
						fallbackY = candidateY;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Shrinks the box by 4 pixels on each side so a box ending on a cell border does not mark the
	 * next cell. With cellShift 4, bounds 0..32 mark cells 0..1, not 0..2.
	 */
	public static final void markBoundsFlags(short[] bounds, int flag, boolean clear) {
		setTileFlagRect(bounds[0] + 4, bounds[1] + 4, bounds[2] - 4, bounds[3] - 4, flag, clear);
	}

	// 对矩形覆盖的格子设置或清除标志位
	public static final void setTileFlagRect(int x1, int y1, int x2, int y2, int flag, boolean clear) {
		int minX = x1 >> cellShift;
		int minY = y1 >> cellShift;
		int maxX = x2 >> cellShift;
		int maxY = y2 >> cellShift;
		int rowBase = mapWidth * minY + minX;
		int startX = minX;
		if (clear) {
			flag ^= -1;
		}
		for (int y = minY; y <= maxY; y++) {
			int index = rowBase;
			for (int x = startX; x <= maxX; x++) {
				if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
					if (clear) {
						byte[] flags = tileFlags;
						int idx = index++;
						flags[idx] &= flag;
					} else {
						byte[] flags = tileFlags;
						int idx = index++;
						flags[idx] |= flag; // 增加标记
					}
				}
			}
			rowBase += mapWidth;
		}
	}

	// 地图外的格子返回 7
	public static final byte getTileFlags(int x, int y, boolean shifted, int mask) {
		if (shifted) {
			x >>= cellShift;
			y >>= cellShift;
		}
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			return (byte) (tileFlags[y * mapWidth + x] & mask);
		}
		return 7;
	}

	// 找出包含该点的区域（最多两个）
	public static final byte[] findNearestPair(int x, int y, byte[] prev) {
		byte first, second;
		if (prev == null) {
			first = (second = -1);
		} else {
			first = prev[0];
			second = prev[1];
		}
		resultPair[0] = first;
		resultPair[1] = second;
		if (second >= 0) {
			// If the point left the second region, that region is dropped. If it left only the
			// first, the second takes its place.
			if (!containsPoint(hitRects[second], x, y)) {
				resultPair[1] = -1;
			} else if (!containsPoint(hitRects[first], x, y)) {
				resultPair[0] = second;
				resultPair[1] = -1;
			}
		} else {
			if (first >= 0) {
				// With one known region, only its edge neighbours are checked. If none contains
				// the point, the old region is kept.
				for (short i = 0; i < dataBytes[first]; i++) {
					byte neighbor = (first != edgeFrom2[dataRows[first][i]] ? edgeFrom2[dataRows[first][i]] : edgeTo2[dataRows[first][i]]);
					if (containsPoint(hitRects[neighbor], x, y)) {
						if (containsPoint(hitRects[first], x, y)) {
							resultPair[1] = neighbor;
							return resultPair;
						}
						resultPair[0] = neighbor;
						return resultPair;
					}
				}
			} else {
				// With no earlier regions, all regions are scanned and the first two that match
				// are kept.
				int count = 0;
				for (byte region = 0; region < hitRects.length; region++) {
					if (containsPoint(hitRects[region], x, y)) {
						resultPair[count++] = region;
						if (count >= 2) {
							break;
						}
					}
				}
			}
		}
		return resultPair;
	}

	public static final void initLevel() {
		cameraX = (cameraY = 0);
		setPhase((byte) 0, 0);
		lastSpeedClass = -1;
		for (int i = 1; i <= 9; i++) {
			statCounters[i] = 0;
		}
		// Rounds up to whole 64-pixel blocks: 20 cells of 16 pixels make 320 pixels, so (319 / 64)
		// + 1 = 5 columns.
		short cols = (short) ((mapWidth * cellSize - 1) / 64 + 1);
		short rows = (short) ((mapHeight * cellSize - 1) / 64 + 1);
		columnOffsets = new short[cols];
		rowOffsets = new short[rows];
		actorGrid = new Actor[rows][cols];
		for (int i = 0; i < columnOffsets.length; i++) {
			columnOffsets[i] = (short) (i * 64);
		}
		for (int i = 0; i < rowOffsets.length; i++) {
			rowOffsets[i] = (short) (i * 64);
		}
		selectedList = new Actor[60];
		nextLink = new short[60];
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].setHidden(false);
			}
		}
		// attributes[8] is the index of the parent sprite. An entry with a negative index becomes
		// cameraActor, and the last such entry wins. One must exist, or the loop below fails on
		// null.
		for (int i = 0; i < effects.size(); i++) {
			Actor a = (Actor) effects.elementAt(i);
			short parent;
			if ((parent = a.attributes[8]) >= 0) {
				sprites[parent].childActor = a;
				a.parentActor = sprites[parent];
			} else {
				cameraActor = a;
			}
		}
		effects.removeAllElements();
		effects.trimToSize();
		while (cameraActor.childActor != null) {
			cameraActor = cameraActor.childActor;
		}
		bonusActor = cameraActor;
		levelState = 3;
		timers[18] = 0;
		int length = hitRects.length;
		int n = length;
		nextHopTable = new byte[length][length];
		distanceTable = new byte[n][n];
		bfsQueue = new byte[n];
		reachedFlags = new boolean[n];
		orderQueue = new byte[n];
		visitedFlags = new boolean[n];
		// Every region is queued for buildRouteTable. Rows it has not yet processed stay
		// zero-filled, so they read as distance 0 until then.
		queueLength = n;
		queueHead = 0;
		for (byte i = 0; i < n; i++) {
			orderQueue[i] = i;
			visitedFlags[i] = true;
		}
		animFrame = 0;
		dirty = false;
		// Puts the cursor 16 pixels ahead of the leader in the direction it faces.
		Follower.cursor.posX = (short) (Follower.leader.posX + 16 * Actor.dirDx[Follower.leader.direction]);
		Follower.cursor.posY = (short) (Follower.leader.posY + 16 * Actor.dirDy[Follower.leader.direction]);
		cameraX = (short) (Follower.cursor.posX - 64);
		cameraY = (short) (Follower.cursor.posY - 70);
		startMove(Follower.leader.posX, Follower.leader.posY, 1);
		Follower.ammo[0] = cameraActor.attributes[2];
		Follower.ammo[1] = cameraActor.attributes[4];
		setTrackSlot(2, 0, Follower.ammo[0]);
		setTrackSlot(2, 1, Follower.ammo[1]);
		if (cameraActor.attributes[6] >= 0) {
			sprites[cameraActor.attributes[6]].setAnimation(1, 0, 0);
		}
		statCounters[12] = bonusActor.attributes[7];
		statCounters[13] = bonusActor.attributes[11];
		statCounters[14] = bonusActor.attributes[12];
		if (Follower.mode != 6 && Follower.mode != 7) {
			Follower.mode = 0;
		}
	}


	/**
	 * Drops level data and images so the memory can be reclaimed before the next level loads.
	 */
	public static final void releaseLevel() {
		clearLevelState();
		timers[15] = 0;
		timers[22] = -1;
		sprites = null;
		routeTable = null;
		tileFlags = null;
		hitRects = null;
		dataBytes = null;
		dataRows = null;
		edgeFrom = (edgeTo = null);
		edgeFrom2 = (edgeTo2 = null);
		effects.removeAllElements();
		effects.trimToSize();
		bonusActor = (cameraActor = null);
		columnOffsets = (rowOffsets = null);
		actorGrid = null;
		selectedList = null;
		nextLink = null;
		nextHopTable = (byte[][])null;
		distanceTable = (byte[][])null;
		orderQueue = null;
		visitedFlags = null;
		reachedFlags = null;
		bfsQueue = null;
		frameCounter = 0;
		Actor.nodeCount = 0;
		Actor.chainCursor = 0;
		Actor.spawnCount = 0;
		Follower.guard = null;
		Follower.targetHero = null;
		Hud.rowSelection[2] = -1;
		Hud.columnSelection[2] = -1;
		Hud.scrollX = 0;
		Hud.scrollY = 0;
		for (int i = 0; i < 10; i++) {
			Hud.itemCache[i] = null;
			Hud.textCache[i] = null;
		}
		Follower.cursor = null;
		Follower.marker = null;
		iconSprite = null;
		pendingSlotActor = null;
		centerSprite = null;
		thirdSlotActor = null;
		popupTarget = null;
		pool = null;
		Actor.actorTypes = null;
		Actor.actorRoutes = (byte[][])null;
		Actor.edgeMap = (byte[][])null;
		Actor.nextPathTable = (byte[][])null;
		bufferImage = null;
		bufferGraphics = null;
		scratchBuffer = null;
		bigImage = null;
		System.gc();
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		frameImage = null;
		frameGraphics = null;
		System.gc();
	}

	public static final void updateLevelState() {
		if (phase != 5) {
			if (Follower.chainLength <= 0) {
				enterState(Follower.leader, -1);
				return;
			}
			// State 3 is the first tick after initLevel. Before the next step can start, every
			// sprite chained through attributes[6] must report waitState 1. A waitState of -1
			// loses the level.
			if (levelState == 3) {
				levelState = 0;
				advanceReady = true;
				return;
			}
			if (levelState == 2) {
				// Climbs to the nearest ancestor that has a sprite chain. Reaching an actor with
				// no parent ends the level as a win.
				bonusActor = bonusActor.parentActor;
				if (bonusActor != null) {
					while (bonusActor.attributes[6] < 0) {
						bonusActor = bonusActor.parentActor;
					}
					if (bonusActor != cameraActor) {
						timers[18] = cameraActor.attributes[3];
					}
					timers[4] = 0;
					bonusActor.setState(4, bonusActor.params);
					if (lastSpeedClass != 0) {
						Actor a;
						for (a = bonusActor; a != null && a.attributes[10] == 0; a = a.parentActor) {
						}
						if (a != null) {
							timers[5] = a.attributes[7];
							short speed = a.attributes[10];
							setPhase((byte) 3, speed < 0 ? 20 : speed);
						}
					}
					lastSpeedClass = bonusActor.attributes[10];
					levelState = 0;
					return;
				}
			} else if (advanceReady) {
				advanceReady = false;
				levelState = 2;
				for (short i = bonusActor.attributes[6]; i >= 0; i = sprites[i].attributes[6]) {
					int state;
					if ((state = sprites[i].waitState) == -1) {
						enterState(sprites[i], -1);
						break;
					}
					if (state != 1) {
						levelState = 0;
					}
				}
				if (levelState == 2) {
					if (bonusActor != cameraActor) {
						bonusActor.setState(1, bonusActor.params);
						bonusActor.setState(2, bonusActor.params);
						bonusActor.setState(3, bonusActor.params);
						bonusActor.setState(5, bonusActor.params);
					}
					if (bonusActor.parentActor == null) {
						enterState(Follower.leader, 1);
					}
				}
			}
		}
	}

	/**
	 * state 1 is a win, -1 a loss. timers[15] becomes 1 for a win and 2 otherwise.
	 */
	public static final void enterState(Actor actor, int state) {
		if (actor != null) {
			hitCount = (missCount = 0);
			startMove(actor.posX, actor.posY, 4);
		}
		Follower.targetHero = null;
		Follower.engaged = false;
		timers[15] = ((state == 1) ? 1 : 2);
		levelState = state;
		levelWon = (newRecord = false);
		pauseMusic(0);
		if (state == 1) {
			statCounters[7] = Follower.chainLength;
			for (Follower ff = Follower.leader; ff != null && ff.groupSize > 0; ff = ff.next) {
				// Adds to statCounters[8] without clearing it first; initLevel resets counters 1
				// to 9.
				statCounters[8] += ff.groupSize;
			}
			computeScores();
			if (bestScores[levelIndex] < statCounters[9]) {
				newRecord = true;
				bestScores[levelIndex] = statCounters[9];
			}
			// Unlocks the next level, capped at the last level, and never lowers progress.
			// levelIndex 4 with 5 levels keeps the index at 4.
			levelEndIndex = (byte) Math.max((int) levelEndIndex, Math.min((int) (levelIndex + 1), levelCount - 1));
			saveProgress();
			playTrack(11);
			setPhase((byte) 5, 20);
		} else if (state == -1) {
			playTrack(10);
			setPhase((byte) 5, 50);
		}
		if (Follower.mode != 7) {
			Follower.mode = 0;
		}
		timers[6] = (timers[10] = (timers[2] = 0));
	}


	/**
	 * The order of reads is the file layout: level count, one size per level, the number of
	 * arrays, then each array as a length followed by its values. A read error leaves the arrays
	 * partly filled.
	 */
	public static final void loadLevelData() {
		try {
			DataInputStream stream = new DataInputStream(
				"/c".getClass().getResourceAsStream("/c"));

			levelCount = readNumber(stream, 1);
			levelSizes = new short[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levelSizes[i] = (short) readNumber(stream, 1);
			}

			levelData = new short[readNumber(stream, 3)][];
			for (int i = 0; i < levelData.length; i++) {
				System.gc();
				int j = readNumber(stream, 3);
				levelData[i] = new short[j];
				for (int k = 0; k < j; k++) {
					levelData[i][k] = (short) readNumber(stream, 1);
				}
			}
			stream.close();
		} catch (Exception exception) {
			return;
		}
	}

	public static final void resetMenu() {
		pauseMusic(0);
		if (bonusActor != null && bonusActor != cameraActor) {
			statCounters[12] = bonusActor.attributes[7];
		} else {
			// Used when there is no bonus actor or it is the camera actor.
			statCounters[12] = 58;
		}
		timers[6] = 0;
		changeScreen(4);
	}


}
