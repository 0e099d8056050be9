import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable, PlayerListener {

	static Actor[]        pool;
	static Actor          iconSprite;
	static Actor          hoverUnit;
	static Actor          centerSprite;
	static Actor          currentPlayer;
	static Actor          goalActor;
	static Actor          focusUnit;
	static int            frameCounter = 0;
	static byte           mode;
	static int            fadeStep;
	static Actor[]        sprites;
	static Follower       currentStage = null;
	static Actor          heroActor = null;
	static int            frameCount;
	static int            mapHeight;
	static byte[]         tileFlags;
	static int            cellSize;
	static int            cellShift;
	static boolean        drawEnabled = true;
	static boolean        musicPending = true;
	static boolean        paused = false;
	static short[][]      hitRects;
	static byte[]         dataBytes;
	static byte[][]       dataRows;
	static short[]        edgeFrom;
	static short[]        edgeTo;
	static byte[]         edgeFrom2;
	static byte[]         edgeTo2;
	static byte[][]       routeTable;
	static byte[]         scriptHeader;
	static short          cameraX;
	static short          cameraY;
	static short          maxCameraX;
	static short          maxCameraY;
	static short[]       viewRect = new short[4];
	static Vector         activeSprites = new Vector(24);
	static Vector         pendingSprites = new Vector(20);
	static Vector         effects = new Vector(8);
	static Actor          bonusActor;
	static Actor          cameraActor;
	static short[]        columnOffsets;
	static short[]        rowOffsets;
	static Actor[][]      actorGrid;
	static Actor[]        selectedList;
	static short[]        nextLink;
	static short          headIndex = -1;
	static boolean        advanceReady;
	static int            phase;
	static Random         random = new Random();
	static byte           screenState = 8;
	static Image          imageBackground;
	static Image          fontImage;
	static int[]          bestScores;
	static byte           levelIndex;
	static int            tickCounter = 0;
	static Image          frameImage;
	static Graphics       loadingGraphics;
	static boolean        hidden = false;
	static boolean        running = true;
	static byte           levelEndIndex;
	static boolean        autoScroll;
	static Image          bufferImage;
	static Graphics       bufferGraphics;
	static int            levelCount;
	static short[]        levelSizes;
	static Image[]        images;
	static Image          bigImage;
	static Image          imageSheet;
	static byte[]         textData;
	static byte[]         altTileData;
	static short[]        offsetsA;
	static short[]        altTileOffsets;
	static short[][]      levelData;
	static int            bigImageScale;
	static byte[]         scratchBuffer;
	static int            bufWidth;
	static int            bufHeight;
	static int            hitCount2 = 0;
	public static InputStream resourceStream;
	public static DataInputStream resourceData;
	public static int            loopCounter;
	public static int            frameCount2;
	public static int            resourcePosition = 0;
	static int            bonusPoints = 0;
	static long           lastTickTime = System.currentTimeMillis();
	static byte           blinkPhase;
	static boolean        refreshFlag;
	static byte[]         altTileMap = new byte[400];
	static int            lastFrameId = 0;
	public static final short[]        charAdvance = {0, 4, 8, 12, 16, 20, 24, 29, 33, 36, 40, 44, 48, 53, 58, 63, 67, 72, 76, 81, 86, 91, 96, 101, 106, 111, 115, 119, 121, 125, 129, 132, 136, 140, 144, 148, 152, 156, 160, 161, 162, 165, 168, 171, 172, 174, 175, 176, 180, 180, 182, 184, 189, 196, 203, 208, 212};
	public static final short[]        charAdvanceNarrow = {0, 7, 14, 21, 28, 34, 40, 47, 53, 59, 65, 71, 77, 85, 91, 97, 103, 110, 116, 122, 128, 135, 142, 151, 157, 164, 170, 176, 181, 187, 193, 199, 205, 211, 217, 223, 229, 235, 241, 248};
	static byte[]         actionFlags = new byte[2];
	static short[]        heroStats = new short[2];
	static boolean        waitingForInput;
	public static int            animFrame2;
	public static int            itemOffset;
	public static int            soundTicks;
	public static int            cursorPos;
	public static int            cursorX;
	public static int            iconX = 5;
	public static int            iconY = 123;
	public static int            menuStage = 0;
	public static int            deletedUrls;
	public static int            emptyUrlCount;
	public static boolean        softKeyVisible;
	public static boolean        hasUrlsFlag = true;
	public static boolean        isPaused;
	public static boolean        xGoingBack;
	public static boolean        yGoingBack;
	public static boolean        flipA;
	public static boolean        flipB;
	public static boolean        hasExtraUrl;
	public static int            cooldown;
	public static int            urlOrder[] = new int[4];
	public static Graphics       mainGraphics;
	public static int            introStep;
	public static Image          menuImages[];
	public static Image          newBadgeImage;
	public static String         imageNames[] = {"/logo.png", "/w4.png", "/w6.png", "/r4.png", "/R6.png", "/action.png", "/ok.png",
			"/back.png", "/a1.png", "/a2.png", "/a3.png", "/NYN.png", "/PHDQ.png", "/NBCO.png", "/more.png",
			"/RF06.png", "/AS44.png", "/BRAR.png", "/more.png", "/new.png"};
	/**
	 * getAppProperty returns null for a property missing from the descriptor, which is why the
	 * menu checks entries for null before use.
	 */
	public static String         urls[] = {((MIDlet) GloftRSL.instance).getAppProperty("URL-SCDA"),
			((MIDlet) GloftRSL.instance).getAppProperty("URL-ASP3"), ((MIDlet) GloftRSL.instance).getAppProperty("URL-BBRK"),
			((MIDlet) GloftRSL.instance).getAppProperty("URL-ACTION"),
			((MIDlet) GloftRSL.instance).getAppProperty("URL-OPERATOR"),
			((MIDlet) GloftRSL.instance).getAppProperty("URL-WH-NYN"), ((MIDlet) GloftRSL.instance).getAppProperty("URL-WH-PHBJ"),
			((MIDlet) GloftRSL.instance).getAppProperty("URL-WH-NBCO"), ((MIDlet) GloftRSL.instance).getAppProperty("URL-WH"),
			((MIDlet) GloftRSL.instance).getAppProperty("URL-BS-RF06"),
			((MIDlet) GloftRSL.instance).getAppProperty("URL-BS-AS44"),
			((MIDlet) GloftRSL.instance).getAppProperty("URL-BS-BRAR"), ((MIDlet) GloftRSL.instance).getAppProperty("URL-BS")};
	static short          searchRect[] = new short[4];
	static int            pendingMenuId = -1;
	static long           lastFrameTime;
	static byte[][]       nextHopTable;
	static byte[][]       distanceTable;
	static int            lastMenuId;
	static int            queueHead;
	static byte[]         orderQueue;
	static boolean[]      visitedFlags;
	static boolean[]      reachedFlags;
	static byte[]         bfsQueue;
	/**
	 * sideStepsB is sideStepsA with each direction d replaced by 8 - d (1 and 7, 2 and 6, 3 and 5
	 * swapped), so the two orders are mirror images. Direction 4 appears in neither.
	 */
	static byte[]         sideStepsA = {0, 1, 7, 2, 6, 3, 5};
	static byte[]         sideStepsB = {0, 7, 1, 6, 2, 5, 3};
	/**
	 * diagStepsB mirrors diagStepsA the same way, by 8 - d.
	 */
	static byte[]         diagStepsA = {0, 1, 2, 7, 6, 3, 5};
	static byte[]         diagStepsB = {0, 7, 6, 1, 2, 5, 3};
	static short          targetCellY;
	static short          originCellX;
	static short          candidateY;
	static short          candidateX;
	static byte           facingDir;
	static int            deltaX;
	static int            deltaY;
	static int            scrollX;
	static int            scrollY;
	static int            visitedCount;
	static int            queuedCount;
	static byte[]         resultPair = new byte[2];
	static int            lastSpeedClass = -1;
	static boolean        levelWon = false;
	static boolean        gameOver = false;
	public static boolean        levelLoaded;
	private static int           pendingDx;
	private static int           pendingDy;
	private static int           moveDx;
	private static int           moveDy;
	private static int           velX;
	private static int           velY;
	private static int           moveSteps;
	public static boolean        moving;
	public static int[]          timers = new int[25];
	public static int            hitCount = 0;
	public static int            missCount = 0;
	public static short[]        pathX = new short[8];
	public static short[]        pathY = new short[8];
	public static byte[]         pathFlags = new byte[8];
	public static int            waitTicks = -1;
	static int[]          effectsA = new int[31];
	static int[]          effectsB = new int[31];
	public static int            resultCount;
	public static int            viewY;
	static int            loaded;
	static byte[]         digitBuf = new byte[12];
	static int[]          lineTable = new int[2];
	static int            prevSpeed = -2;
	static boolean        pauseToggle;
	static Player[]       players;
	static int            lastKey = -1;
	static int            lastKeyHeld = -1;
	static byte[][]       scratchRows;
	static int            blinkX;
	static int            blinkY;
	static int            stepCount;
	static int            pieceIndex;
	static int            auxValue = 0;
	static int            auxIndex = 0;
	static int            auxCount = 0;
	static final int[][] moveCosts = {
			{1, 256, 1024, 128, 1024, 1024, 128},
			{1, 2048, 2048, 1024, 4096, 128, 64},
			{1, 64, 64, 256, 2048, 2048, 1024},
			{1, 65, 65, 4098, 4098, 260},
			{1, 1024, 256, 64, 4096, 4096, 256, 1024},
			{1, 64, 64, 64, 16, 16, 1024, 256},
	};
	public static int            pendingEvents;
	static int            animFrame = 0;
	static short[]        levelHeader = new short[15];
	static int[]          statValues = new int[9];
	static short[]        spawnTable = new short[4];
	static boolean        dirty = false;
	public static short[][][] animFrames;
	public static short[][] levelInfo;
	public static int             blackout = -1;
	public static boolean         gameWon = true;
	public static final int[] animTable = {0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 9, 6, 4, 4, 9, 6,
			11, 4, 5, 4, 9};
	public static short[][] shapeTable;
	public static short[][][] levelFrames;
	public static byte[][] pieceTypes;
	public static short[][][] pieceCoords;
	public static short[] sceneTable;
	public static byte[][] sceneData;
	public static int[] colorTable;
	public static int[] actorPositions;
	public static short[] actionTable;
	public static int fillMode;
	public static int drawMode;
	public static Actor[] actors;
	static int                bgIndex = 0;
	public static int[]            statCounters = new int[16];
	public static int              animTick;
	public static int              currentScreen;
	public static int              highlightIndex = -1;
	public static int              savedMenuIndex = -1;
	public static boolean          isWaitingAudio = false;
	public static boolean          introPlayed = false;
	public static boolean          titlePlayed = false;
	public static boolean          resumedFromDownload = false;
	public static long             lastTimeStamp;
	static int[][]            screenStack = new int[5][2];
	static int                stackTop = -1;
	static int                scrollAmount;
	static int                countdownTimer;
	public static Image              backgroundImage;
	public static Graphics           bufferGraphics2;
	public static boolean    dialogOpen;
	public static int        exitCode = -1;

	static {
		new StringBuffer(64);
		Font.getFont(0, 0, 8);
	}

	private static void drawBackground(final Graphics g, final boolean bo) {
		if (bo) {
			for (int i = 0; i <= 80; i++) {
				// Red ramps from 30 at the edges to 158 at the middle row: i = 80 gives
				// 80*256/80/2 + 30. Each row is drawn at i and mirrored at 160 - i.
				g.setColor(i * 256 / 80 / 2 + 80 - 50, 0, 0);
				g.drawLine(0, i, 128, i);
				g.drawLine(0, 160 - i, 128, 160 - i);
			}
		} else {
			for (int i = 0; i <= 80; i++) {
				// Blue ramps from 0 to 252 at i = 79. At i = 80 the value is 256 & 0xFF = 0, but
				// that row is painted over by the middle band below.
				g.setColor(0, 0, ((i * 256) / 80) & 0xFF);
				g.drawLine(0, i, 128, i);
				g.drawLine(0, 160 - i, 128, 160 - i);
			}
		}
		if (bo) {
			g.setColor(155, 0, 0);
		} else {
			g.setColor(0, 0, 255);
		}
		// A two-pixel band across rows 80 and 81 covers the join between the two mirrored halves.
		g.drawLine(0, 80, 128, 80);
		g.drawLine(0, 81, 128, 81);
	}

	private static void loadImages() {
		loadTileData(0);
		lastTimeStamp = System.currentTimeMillis();
		setState(9);
		cursorX = 0;
		menuImages = new Image[imageNames.length];
		for (int i = 0; i < imageNames.length; i++) {
			try {
				// A failed image is logged and introStep is set to 2, and the loop goes on loading
				// the rest. The array is new on each call, so the null test always passes.
				if (menuImages[i] == null)
					menuImages[i] = Image.createImage(imageNames[i]);
			} catch (Exception ioe) {
				System.out.println(("cannot load imgaes !!!") + ioe.getMessage());
				introStep = 2;
			}
		}
	}

	private static void drawMenu(final Graphics g) {
		animFrame2++;
		// cursorX is recounted from 0 every frame. The key handlers below read the count left by
		// this frame's drawing.
		cursorX = 0;
		isPaused = true;
		saveMoreGamesFlag(true);
		if (menuStage == 5) {
			drawBackground(g, true);
		} else {
			drawBackground(g, false);
		}
		for (int i = 0; i < 3; i++) {
			// Any of the first three URL properties set to "DEL" pins the menu to stage 6 and
			// turns off the bouncing arrows and left/right navigation for as long as that value
			// stays.
			if (urls[i].trim().toUpperCase().equals("DEL")) {
				menuStage = 6;
				hasExtraUrl = true;
			}
		}
		if (!hasExtraUrl) {
			g.drawImage(menuImages[7], 5, 155, Graphics.VCENTER | Graphics.LEFT);                  // back
		}
		if (menuStage == 0) {
			final int offsetX = (128 - menuImages[8].getWidth()) >> 1;
			g.drawImage(menuImages[8], offsetX, 60, Graphics.VCENTER | Graphics.LEFT);
			drawWrappedLine(g, 1024, 0, 5, 115, 121, 154, 8, 17, (7 - 3) * 1024, 0);
			g.setClip(0, 0, 128, 160);
			// A URL counts as absent when null, blank, "NO" or "DEL" (case-insensitive after
			// trimming). The OK soft key and prompt are drawn only for a present URL.
			if (urls[menuStage] == null || urls[menuStage].trim().equals("")
					|| urls[menuStage].trim().toUpperCase().equals("NO")
					|| urls[menuStage].trim().toUpperCase().equals("DEL")) {
				softKeyVisible = false;
			} else {
				softKeyVisible = true;
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);
				drawPrompt(g);
			}
		}
		if (menuStage == 1) {
			final int offsetX = (128 - menuImages[9].getWidth()) >> 1;
			g.drawImage(menuImages[9], offsetX, 60, Graphics.VCENTER | Graphics.LEFT);
			drawWrappedLine(g, 1025, 0, 5, 115, 121, 154, 8, 17, (7 - 3) * 1024, 0);
			g.setClip(0, 0, 128, 160);
			if (urls[menuStage] == null || urls[menuStage].trim().equals("")
					|| urls[menuStage].trim().toUpperCase().equals("NO")
					|| urls[menuStage].trim().toUpperCase().equals("DEL")) {
				softKeyVisible = false;
			} else {
				softKeyVisible = true;
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);
				drawPrompt(g);
			}
		}
		if (menuStage == 2) {
			final int offsetX = (128 - menuImages[10].getWidth()) >> 1;
			g.drawImage(menuImages[10], offsetX, 60, Graphics.VCENTER | Graphics.LEFT);
			drawWrappedLine(g, 1026, 0, 5, 115, 121, 154, 8, 17, (7 - 3) * 1024, 0);
			g.setClip(0, 0, 128, 160);
			if (urls[menuStage] == null || urls[menuStage].trim().equals("")
					|| urls[menuStage].trim().toUpperCase().equals("NO")
					|| urls[menuStage].trim().toUpperCase().equals("DEL")) {
				softKeyVisible = false;
			} else {
				softKeyVisible = true;
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);
				drawPrompt(g);
			}
		}
		if (menuStage == 3) {
			itemOffset = 0;
			// j advances on both branches, so image index stays tied to URL index (urls 5..8 use
			// images 11..14) even when rows are skipped.
			int m = 0, j = 11;
			for (int i = 5; i < 9; i++) {
				if (urls[i] == null || urls[i].trim().equals("")
						|| urls[i].trim().toUpperCase().equals("NO")
						|| urls[i].trim().toUpperCase().equals("DEL")) {
					j++;
					// A skipped entry takes back the 28 added below, so present rows pack upward.
					// If urls[5] is absent, urls[6] is drawn at offset 0, not 28.
					itemOffset -= 28;
				} else {
					// urlOrder keeps, in screen order, the URL index of each drawn row. soundTicks
					// selects among the first cursorX of them.
					urlOrder[m++] = i;
					cursorX++;
					drawWrappedLine(g, 1028 + (i - 5), 0, 40, (i < 8) ? (40 + itemOffset) : (40 + itemOffset + 5), 80, 154, 8, 4, (7 - 3) * 1024, (i < 8) ? 0 : 2);
					g.setClip(0, 0, 128, 160);
					g.drawImage(menuImages[j++], 20, 48 + itemOffset, Graphics.VCENTER | Graphics.LEFT);
				}
				itemOffset += 28;
			}
			if (cursorX > 0) {
				g.drawImage(menuImages[0], 14, 12, Graphics.VCENTER | Graphics.LEFT);
				drawWrappedLine(g, 1027, 0, 5, 28, 121, 154, 8, 17, (7 - 3) * 1024, 2);
				g.setClip(0, 0, 128, 160);
				g.setColor(255, 0, 0);
				// The cursor box steps 28 pixels per row, the same pitch as the rows above. Row 2
				// puts its top at 35 + 56 = 91.
				g.drawRect(18, 35 + 28 * soundTicks, 93, 30);                  // the cursor
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);                  // ok
				softKeyVisible = true;
			} else {
				// With no stage-3 entries the menu moves on by one. cooldown = 1 records how far
				// to step back when leaving the next stage to the left.
				menuStage++;
				cooldown = 1;
				softKeyVisible = false;
			}
		}
		if (menuStage == 4) {
			int j = 15;
			int m = 0;
			// pos starts at 1 and steps by 25. Images for urls 9..12 are 15..18, kept aligned the
			// same way as in stage 3.
			int pos = 1;
			for (int i = 9; i < 13; i++) {
				if (urls[i] == null || urls[i].trim().equals("")
						|| urls[i].trim().toUpperCase().equals("NO")
						|| urls[i].trim().toUpperCase().equals("DEL")) {
					j++;
					pos -= 25;
				} else {
					urlOrder[m++] = i;
					cursorX++;
					drawWrappedLine(g, 1033 + (i - 9), 0, 40, (i == 9 || i == 11) ? (40 + pos) : (40 + pos + 5), 75, 154, 8, 4, (7 - 3) * 1024, (i < 12) ? 0 : 2);
					g.setClip(0, 0, 128, 160);
					g.drawImage(menuImages[j++], 20, (i < 12) ? (48 + pos) : (48 + pos + 3), Graphics.VCENTER | Graphics.LEFT);
				}
				pos += 25;
			}
			if (cursorX > 0) {
				g.drawImage(menuImages[0], 14, 12, Graphics.VCENTER | Graphics.LEFT);
				drawWrappedLine(g, 1032, 0, 5, 28, 121, 154, 8, 17, (7 - 3) * 1024, 2);
				g.setClip(0, 0, 128, 160);
				g.setColor(255, 0, 0);
				g.drawRect(18, 35 + 27 * soundTicks, 93, 25);                  // the cursor
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);                  // ok
				softKeyVisible = true;
			} else {
				// With no stage-4 entries, stage 5 is skipped as well and cooldown records a step
				// of 2.
				menuStage += 2;
				cooldown = 2;
				softKeyVisible = false;
			}
		}
		if (menuStage == 5) {
			g.drawImage(menuImages[5], 22, 26, Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);                  // ok
			drawWrappedLine(g, 1037, 0, 2, 70, 121, 154, 8, 17, (7 - 3) * 1024, 0);
			drawWrappedLine(g, 1038, 0, 2, 80, 121, 154, 8, 17, (7 - 3) * 1024, 2);
			g.setClip(0, 0, 128, 160);
			drawPrompt(g);
			softKeyVisible = true;
		}
		if (menuStage == 6) {
			g.drawImage(menuImages[0], 14, 16, Graphics.VCENTER | Graphics.LEFT);
			drawWrappedLine(g, 1039, 0, 5, 32, 121, 154, 8, 17, (7 - 3) * 1024, 2);
			drawWrappedLine(g, 1037, 0, 4, 70, 121, 154, 8, 17, (7 - 3) * 1024, 0);
			drawWrappedLine(g, 1040, 0, 4, 80, 121, 154, 8, 17, (7 - 3) * 1024, 2);
			drawWrappedLine(g, 1041, 0, 12, 90, 100, 154, 8, 17, (7 - 3) * 1024, 0);
			g.setClip(0, 0, 128, 160);
			// Unlike the other stages, "DEL" here still counts as present; only null, blank or
			// "NO" hide the soft keys.
			if (urls[4] == null || urls[4].trim().equals("")
					|| urls[4].trim().toUpperCase().equals("NO")) {
				softKeyVisible = false;
			} else {
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);                  // ok
				g.drawImage(menuImages[7], 5, 155, Graphics.VCENTER | Graphics.LEFT);
				drawPrompt(g);
				softKeyVisible = true;
			}
		}
		if (!hasExtraUrl) {
			g.setClip(0, 0, 128, 160);
			if (!flipA) {
				g.drawImage(menuImages[1], iconX, 80, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(menuImages[3], iconX, 80, Graphics.HCENTER | Graphics.VCENTER);
				flipA = false;
			}
			if (!flipB) {
				g.drawImage(menuImages[2], iconY, 80, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(menuImages[4], iconY, 80, Graphics.HCENTER | Graphics.VCENTER);
				flipB = false;
			}
			// iconX bounces between 5 and 8, one pixel per frame: 5,6,7,8,7,6,5,...
			if (iconX < 8 && !xGoingBack) {
				iconX++;
			} else if (iconX == 8) {
				xGoingBack = true;
			}
			if (xGoingBack) {
				iconX--;
				if (iconX == 5) {
					xGoingBack = false;
				}
			}
			// iconY bounces the other way, between 123 and 120, so the two arrows move in mirror
			// image.
			if (iconY > 120 && iconY <= 123 && !yGoingBack) {
				iconY--;
			} else if (iconY == 120) {
				yGoingBack = true;
			}
			if (yGoingBack) {
				iconY++;
				if (iconY == 123) {
					yGoingBack = false;
				}
			}
		}
		// This advances the stage and wraps 6 back to 0. The cursor and urlOrder are cleared
		// because the next stage fills them again while drawing.
		if (isKeyHeld(1032, true) && !hasExtraUrl) {
			flipB = true;
			soundTicks = 0;
			cursorPos = 0;
			cursorX = 0;
			itemOffset = 0;
			for (int i = 0; i < urlOrder.length; i++) {
				urlOrder[i] = 0;
			}
			// If urls[4] is "DEL", stage 2 wraps straight to 0, skipping stages 3 to 6.
			if (menuStage == 2 && urls[4].trim().toUpperCase().equals("DEL")) {
				menuStage = 0;
			} else {
				if (menuStage == 6) {
					menuStage = 0;
				} else {
					menuStage++;
				}
				// Stage 5 is shown only when urls[3] is present; otherwise the advance goes on to
				// 6.
				if (menuStage == 5) {
					if (urls[3] == null || urls[3].trim().equals("")
							|| urls[3].trim().toUpperCase().equals("NO")
							|| urls[3].trim().toUpperCase().equals("DEL")) {
						menuStage++;
						System.out.println(("1 m_currentIGA : ") + menuStage + ("url[3] : ") + urls[3]);
					}
				}
			}
		}
		if (isKeyHeld(260, true) && !hasExtraUrl
		)
		{
			flipA = true;
			soundTicks = 0;
			cursorPos = 0;
			cursorX = 0;
			itemOffset = 0;
			for (int i = 0; i < urlOrder.length; i++) {
				urlOrder[i] = 0;
			}
			// Going left from stage 0 lands on 6, or on 2 when urls[4] is "DEL", mirroring the
			// right-hand wrap.
			if (menuStage == 0) {
				if (urls[4].trim().toUpperCase().equals("DEL")) {
					menuStage = 2;
				} else {
					menuStage = 6;
				}
			} else {
				menuStage--;
				if (menuStage > 2 && menuStage < 5) {
					emptyUrlCount = 0;
					for (int i = 5; i < 13; i++) {
						if (urls[i] == null || urls[i].trim().equals("")
								|| urls[i].trim().toUpperCase().equals("NO")
								|| urls[i].trim().toUpperCase().equals("DEL")) {
							emptyUrlCount++;
						}
					}
					// When all eight list URLs (5..12) are absent, the step back is the current
					// cooldown, and cooldown then grows by one.
					if (emptyUrlCount == 8) {
						menuStage -= cooldown++;
					}
				}
			}
			// Arriving at stage 5 from the left drops to 4 when urls[3] is absent, and two more
			// when every list URL is absent as well.
			if (menuStage == 5) {
				emptyUrlCount = 0;
				if (menuStage == 5) {
					if (urls[3] == null || urls[3].trim().toUpperCase().equals("")
							|| urls[3].trim().toUpperCase().equals("NO")
							|| urls[3].trim().toUpperCase().equals("DEL")) {
						menuStage--;
					}
				}
				for (int i = 5; i < 13; i++) {
					if (urls[i] == null || urls[i].trim().equals("")
							|| urls[i].trim().toUpperCase().equals("NO")
							|| urls[i].trim().toUpperCase().equals("DEL")) {
						emptyUrlCount++;
					}
				}
				if (emptyUrlCount == 8) {
					menuStage -= 2;
				}
			}
		}
		if (isKeyHeld(4098, true)
				&& !hasExtraUrl) {
			// The cursor wraps within the cursorX rows counted while drawing this frame. From the
			// last row it returns to 0.
			if (soundTicks < cursorX - 1) {
				soundTicks++;
				cursorPos++;
			} else {
				soundTicks = 0;
				cursorPos = 0;
			}
		}
		if (isKeyHeld(65, true)
				&& !hasExtraUrl) {
			if (soundTicks > 0) {
				soundTicks--;
				cursorPos--;
			} else {
				// Moving up from row 0 wraps to the last drawn row.
				soundTicks = cursorX - 1;
				cursorPos = soundTicks;
			}
		}
		if (isKeyHeld(262656, true))
		{
			flipA = true;
			flipB = false;
			// This key always flips the left arrow, but only moves on to introStep 2 while a soft
			// key is showing.
			if (softKeyVisible) {
				introStep = 2;
			}
		}
		if (isKeyHeld(131072, true)
				&& softKeyVisible) {
			introStep = 2;
		}
		// This leaves the menu: the stage is reset to 0 so the next visit starts on the first
		// page.
		if (isKeyHeld(65536, true)) {
			System.out.println("UUUUUUUUUUUUUUUUUUUUUUUUUUUUUU");
			menuStage = 0;
			loadTileData(2);
			changeScreen(4);
		}
	}
}
