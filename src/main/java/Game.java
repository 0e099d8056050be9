/*
 * Runs a game on a 128 by 160 canvas. A thread started by startGame calls updateGame and then
 * repaints, about every 83 ms, and paint draws either the play field (screenState 0) or a
 * data-driven menu scene (screenState 2). All state is static and shared by the tick, the paint
 * pass and the key callbacks; the callbacks only OR masks into keysPressed and keysReleased, and
 * latchKeys folds them into keyState at the start of each tick. Menus, screens and their triggers
 * come from tables read by loadMenuSet. A level is read piece by piece by loadStep, then initLevel
 * links its objectives, and updateWorld, sortActors, updateCamera and drawWorld run it frame by
 * frame. Pathfinding uses a graph of rectangular regions whose distance and first-hop tables
 * buildRouteTable fills one region per tick, and best scores are kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable, PlayerListener {

	/**
	 * Up to three missile templates, filled during level loading from type-14 actors; the actor's
	 * params[1] gives the slot, and only values below 3 are kept.
	 */
	static Actor[]        missileTemplates;
	/**
	 * Shared sprite that drawEffects repositions and animates for every entry of spriteEffects; it
	 * is the type-13 actor read during level loading.
	 */
	static Actor          effectSprite;
	static Actor          bodyTemplate;
	/**
	 * Type-23 actor. The mode-1 key handling in updateWorld steps its state, drawHud draws it at
	 * the view centre while timers[12] is set, and renderOffscreen shows its frame 7 after a won
	 * level.
	 */
	static Actor          commandWheel;
	static Actor          currentPlayer;
	/**
	 * Type-24 actor that drawFooter and drawHud re-aim with setAnimation for every footer icon,
	 * the queue counter and the item banner icon.
	 */
	static Actor          hudIcon;
	/**
	 * When set, updateCamera centres on this actor every frame instead of following a path or pan,
	 * and keeps the hero marker inside the view.
	 */
	static Actor          cameraFocus;
	static int            frameCounter = 0;
	/**
	 * Play-field mode. 1 reads choice keys for commandWheel, 2 holds a message, 3 steps a camera
	 * path on keys, 4 plays cutscene tracks, 5 ends the level and 6 waits for a key mask. setMode
	 * refuses to lower it except back to 0, and updateWorld freezes the world while it is non-zero
	 * apart from the cases it lets through.
	 */
	static byte           mode;
	/**
	 * Per-mode counter: ticks left in modes 1, 2 and 5, the key mask awaited in mode 6, and -1 in
	 * mode 1 while a choice is pending.
	 */
	static int            modeTimer;
	/**
	 * Every actor of the loaded level, indexed by the id readActor stores. params[3], params[6]
	 * and params[8] of actors, and Follower.slotValues, hold indexes into this array.
	 */
	static Actor[]        sprites;
	static Follower       markedFollower = null;
	static Actor          heroActor = null;
	/**
	 * Map size in cells; tileMap and tileFlags each hold mapWidth * mapHeight bytes, row by row.
	 */
	static int            mapWidth;
	static int            mapHeight;
	/**
	 * Per-cell flag byte, indexed y * mapWidth + x. getTileFlags masks it. chooseStep treats a
	 * masked value above 3 as blocked, traceLine treats one above its collidable limit as blocked,
	 * and chooseStep can set the top bit of a cell.
	 */
	static byte[]         tileFlags;
	/**
	 * Cell edge in pixels. loadStep derives cellShift by doubling 1 until it equals cellSize, so
	 * cellSize must be a power of two.
	 */
	static int            cellSize;
	static int            cellShift;
	static boolean        drawEnabled = true;
	static boolean        levelSelectRedraw = true;
	static boolean        paused = false;
	/**
	 * Region rectangles as {left, top, right, bottom}, inclusive; they are the nodes of the route
	 * graph and are tested by findRegions.
	 */
	static short[][]      regionRects;
	static byte[]         regionEdgeCounts;
	/**
	 * For each region, the indexes of the edges touching it; regionEdgeCounts gives how many
	 * entries of each row are filled.
	 */
	static byte[][]       regionEdges;
	/**
	 * Crossing point of each edge. chooseStep steers to it when the target lies in another region.
	 */
	static short[]        edgeX;
	static short[]        edgeY;
	/**
	 * The two regions an edge joins. The neighbour across an edge is whichever of the two differs
	 * from the region being expanded.
	 */
	static byte[]         edgeRegionA;
	static byte[]         edgeRegionB;
	static byte[][]       routeTable;
	static byte[]         scriptHeader;
	static short          cameraX;
	static short          cameraY;
	static short          maxCameraX;
	static short          maxCameraY;
	/**
	 * {left, top, right, bottom} of the 128 by 140 play view, rewritten at the end of every
	 * updateCamera and read by sortActors to pick visible actors.
	 */
	static short[]       viewRect = new short[4];
	/**
	 * Actors ticked by updateWorld while the world is not frozen.
	 */
	static Vector         activeSprites = new Vector(24);
	static Vector         pendingSprites = new Vector(20);
	/**
	 * Objective actors gathered before initLevel, which links them into a parent chain through
	 * params[8] and then empties the vector.
	 */
	static Vector         levelObjectives = new Vector(8);
	/**
	 * currentObjective climbs the parentActor chain from firstObjective, the deepest child, as
	 * objectives complete.
	 */
	static Actor          currentObjective;
	static Actor          firstObjective;
	/**
	 * Pixel origins of the 64-pixel buckets that split the map; actorGrid[row][column] heads a
	 * list linked through nextInCell.
	 */
	static short[]        columnOffsets;
	static short[]        rowOffsets;
	static Actor[][]      actorGrid;
	static Actor[]        selectedList;
	// Linked list of drawn actors: headIndex is the head, nextLink[i] the successor, -1 ends it.
	static short[]        nextLink;
	static short          headIndex = -1;
	/**
	 * Set when the level starts (phase 3 to 0). While set, updateLevelState checks the current
	 * objective's chain on the next tick; sortActors fires type-11 triggers only while it is
	 * false.
	 */
	static boolean        advanceReady;
	/**
	 * Level phase: 3 right after initLevel, 0 in play, 2 once every sprite in the current
	 * objective's chain reports status 1, and 1 or -1 after endLevel reports a win or a loss.
	 */
	static int            phase;
	static Random         random = new Random();
	/**
	 * Top-level state read by paint and updateGame: 0 is play, 2 is menus, and 1, 3, 5, 6 and 7
	 * are transitions that updateGame handles in one tick. It starts at 8, which neither paints
	 * nor updates; the constructor's changeScreen sets 2.
	 */
	static byte           screenState = 8;
	static Image          smallFontImage;
	static Image          largeFontImage;
	/**
	 * Best score per level, indexed by levelIndex, and saved with unlockedLevel in the RECORD
	 * store.
	 */
	static int[]          bestScores;
	static byte           levelIndex;
	static int            tickCounter = 0;
	static Image          footerImage;
	static Graphics       footerGraphics;
	static boolean        hidden = false;
	static boolean        running = true;
	static byte           unlockedLevel;
	/**
	 * Makes drawTiles repaint every visible cell of the back buffer on the next frame and reset
	 * its cached bounds.
	 */
	static boolean        redrawTiles;
	/**
	 * Wrap-around tile cache of bufWidth by bufHeight pixels. Each cell is drawn at its map
	 * position modulo the buffer size, so scrolling only paints newly exposed cells.
	 */
	static Image          bufferImage;
	static Graphics       bufferGraphics;
	static int            levelCount;
	/**
	 * Record id of each level in the level resources; loadStep skips records until it meets this
	 * id.
	 */
	static short[]        levelRecordIds;
	static Image[]        images;
	static Image          tileSheet;
	static Image          highlightImage;
	/**
	 * Main text bytes. Each entry ends in -1; textOffsets[i] is where entry i starts and
	 * textOffsets[i + 1] is where the next entry begins.
	 */
	static byte[]         textData;
	static byte[]         altTextData;
	static short[]        textOffsets;
	static short[]        altTextOffsets;
	/**
	 * Actor templates per config index: flags, type, variant, four bounds, then the default params
	 * that readActor copies and may override.
	 */
	static short[][]      actorTemplates;
	/**
	 * Tile sheet width in cells, used to turn a tile number into a row and column of the sheet.
	 */
	static int            tilesPerRow;
	static byte[]         tileMap;
	static int            bufWidth;
	static int            bufHeight;
	/**
	 * Level loading progress from 0 to 100. loadStep picks its next step from this value,
	 * checkTrigger type 2 fires at 100, and drawShapes part 18 draws it as a bar.
	 */
	static int            loadProgress = 0;
	public static InputStream resourceStream;
	public static DataInputStream resourceData;
	/**
	 * Bit i set keeps image i (or actor set i) for this level; a cleared bit frees that slot while
	 * loading.
	 */
	public static int            imageMask;
	public static int            actorMask;
	public static int            chunksRead = 0;
	static int            ticksThisSecond = 0;
	static long           lastTickTime = System.currentTimeMillis();
	/**
	 * Switches between 2 and 5 on every drawHud call; it gates blinking lines and offsets moving
	 * ones.
	 */
	static byte           blinkPhase;
	static boolean        footerDirty;
	// Scratch text, built by writeNumber and copyText, terminated by -1.
	static byte[]         textBuffer = new byte[400];
	static int            textLength = 0;
	/**
	 * Cumulative x offsets of glyphs in smallFontImage: glyph c spans smallFontAdvance[c] to
	 * smallFontAdvance[c + 1]. For example glyph 6 spans 24 to 29, five pixels.
	 */
	public static final short[]        smallFontAdvance = {0, 4, 8, 12, 16, 20, 24, 29, 33, 36, 40, 44, 48, 53, 58, 63, 67, 72, 76, 81, 86, 91, 96, 101, 106, 111, 115, 119, 121, 125, 129, 132, 136, 140, 144, 148, 152, 156, 160, 161, 162, 165, 168, 171, 172, 174, 175, 176, 180, 180, 182, 184, 189, 196, 203, 208, 212};
	/**
	 * Same layout for largeFontImage: glyph c spans largeFontAdvance[c] to largeFontAdvance[c +
	 * 1].
	 */
	public static final short[]        largeFontAdvance = {0, 7, 14, 21, 28, 34, 40, 47, 53, 59, 65, 71, 77, 85, 91, 97, 103, 110, 116, 122, 128, 135, 142, 151, 157, 164, 170, 176, 181, 187, 193, 199, 205, 211, 217, 223, 229, 235, 241, 248};
	/**
	 * Countdown per message channel, 0 for the speech bubble and 1 for the item banner;
	 * messageTextIds holds the matching text ids.
	 */
	static byte[]         messageTimers = new byte[2];
	static short[]        messageTextIds = new short[2];
	static boolean        bubbleActive;
	/**
	 * Frame count for the more-games page, driving the blinking prompt (period 10) and the new
	 * badge (period 30).
	 */
	public static int            menuFrame;
	public static int            itemOffset;
	public static int            moreGamesRow;
	public static int            cursorPos;
	public static int            moreGamesRowCount;
	public static int            leftArrowX = 5;
	public static int            rightArrowX = 123;
	/**
	 * Current more-games page, 0 to 6: pages 0-2 each show one offer, pages 3 and 4 show lists,
	 * and pages 5 and 6 are closing pages.
	 */
	public static int            moreGamesPage = 0;
	/**
	 * Number of urls set to DEL. When all 13 are, hasUrlsFlag is turned off, which hides entry 1
	 * of menu 0 in set 0.
	 */
	public static int            deletedUrls;
	public static int            emptyUrlCount;
	public static boolean        softKeyVisible;
	public static boolean        hasUrlsFlag = true;
	public static boolean        moreGamesVisited;
	public static boolean        leftArrowBack;
	public static boolean        rightArrowBack;
	public static boolean        leftArrowLit;
	public static boolean        rightArrowLit;
	public static boolean        lastPageOnly;
	public static int            backStep;
	public static int            urlOrder[] = new int[4];
	public static Graphics       mainGraphics;
	/**
	 * Step of the more-games screen in updateMenus: 0 loads images and moves to 1, 1 draws the
	 * page and reads its keys, 2 opens the selected url.
	 */
	public static int            moreGamesStep;
	public static Image          menuImages[];
	public static Image          newBadgeImage;
	/**
	 * Loaded into menuImages at the same indexes: 0 heading image, 1-2 arrows and 3-4 their lit
	 * forms, 5 the page-5 image, 6 and 7 soft keys, 8-10 pages 0-2, 11-14 page-3 rows and 15-18
	 * page-4 rows.
	 */
	public static String         imageNames[] = {"/logo.png", "/w4.png", "/w6.png", "/r4.png", "/R6.png", "/action.png", "/ok.png",
			"/back.png", "/a1.png", "/a2.png", "/a3.png", "/NYN.png", "/PHDQ.png", "/NBCO.png", "/more.png",
			"/RF06.png", "/AS44.png", "/BRAR.png", "/more.png", "/new.png"};
	/**
	 * Thirteen application properties read once at class load: 0-2 for pages 0-2, 3 for page 5, 4
	 * for page 6, 5-8 for the page-3 rows and 9-12 for the page-4 rows. Most checks treat null,
	 * blank, NO or DEL as absent.
	 */
	public static String         urls[] = {GloftRSL.instance.getAppProperty("URL-SCDA"),
			GloftRSL.instance.getAppProperty("URL-ASP3"), GloftRSL.instance.getAppProperty("URL-BBRK"),
			GloftRSL.instance.getAppProperty("URL-ACTION"),
			GloftRSL.instance.getAppProperty("URL-OPERATOR"),
			GloftRSL.instance.getAppProperty("URL-WH-NYN"), GloftRSL.instance.getAppProperty("URL-WH-PHBJ"),
			GloftRSL.instance.getAppProperty("URL-WH-NBCO"), GloftRSL.instance.getAppProperty("URL-WH"),
			GloftRSL.instance.getAppProperty("URL-BS-RF06"),
			GloftRSL.instance.getAppProperty("URL-BS-AS44"),
			GloftRSL.instance.getAppProperty("URL-BS-BRAR"), GloftRSL.instance.getAppProperty("URL-BS")};
	static short          searchRect[] = new short[4];
	/**
	 * Music id to start on the next tick where the canvas is shown; -1 for none.
	 */
	static int            pendingMusicId = -1;
	static long           lastFrameTime;
	/**
	 * nextHopTable[a][b] is the first edge on a shortest region path from a to b, and
	 * distanceTable[a][b] is its length in edges, with 127 for unreachable.
	 */
	static byte[][]       nextHopTable;
	static byte[][]       distanceTable;
	/**
	 * Regions still to expand: buildRouteTable handles orderQueue[queueHead] on each tick until
	 * queueHead reaches queueLength.
	 */
	static int            queueLength;
	static int            queueHead;
	static byte[]         orderQueue;
	static boolean[]      visitedFlags;
	static boolean[]      reachedFlags;
	static byte[]         bfsQueue;
	/**
	 * Turn offsets that chooseStep tries in order, added to facingDir modulo 8: straight first,
	 * then neighbours, perpendiculars and back-diagonals. The A tables try the +1 side first and
	 * the B tables the -1 side; the diag tables try +1 and +2 before switching sides.
	 */
	static byte[]         sideStepsA = {0, 1, 7, 2, 6, 3, 5};
	static byte[]         sideStepsB = {0, 7, 1, 6, 2, 5, 3};
	static byte[]         diagStepsA = {0, 1, 2, 7, 6, 3, 5};
	static byte[]         diagStepsB = {0, 7, 6, 1, 2, 5, 3};
	/**
	 * chooseStep scratch: the actor's cell, the cell being tried, and the direction toward the
	 * target.
	 */
	static short          originCellY;
	static short          originCellX;
	static short          candidateY;
	static short          candidateX;
	static byte           facingDir;
	/**
	 * Shared scratch. chooseStep, updateCamera, traceLine, addPathPoint and storeLevelState
	 * overwrite deltaX and deltaY, so neither holds a value across those calls.
	 */
	static int            deltaX;
	static int            deltaY;
	static int            scrollX;
	static int            scrollY;
	static int            visitedCount;
	static int            queuedCount;
	/**
	 * Return buffer of findRegions, reused by every call; a caller that keeps the pair must copy
	 * it before the next call.
	 */
	static byte[]         regionPair = new byte[2];
	/**
	 * params[10] of the objective last started. A non-zero value makes the next objective open
	 * with a mode-3 camera pass; initLevel sets -1, which counts as non-zero.
	 */
	static int            objectiveDelay = -1;
	static boolean        allLevelsDone = false;
	/**
	 * Set by endLevel when the level score beats bestScores; it sends updateGame to screen 12.
	 */
	static boolean        newRecord = false;
	/**
	 * Draws text 60 at the bottom of the view; drawHud clears it once the win banner shows.
	 */
	public static boolean        carryHint;
	/**
	 * Camera pan from startMove: moveDx and moveDy are the distance still to go, velX and velY the
	 * step per tick, moveSteps the ticks left, and pendingDx and pendingDy the shift applied this
	 * tick.
	 */
	private static int           pendingDx;
	private static int           pendingDy;
	private static int           moveDx;
	private static int           moveDy;
	private static int           velX;
	private static int           velY;
	private static int           moveSteps;
	/**
	 * True once a pan has run out (moveSteps negative).
	 */
	public static boolean        panDone;
	// HUD request flags and counters, by slot.
	public static int[]          timers = new int[25];
	// Camera path: pathLength waypoints in pathX/pathY/pathFlags, pathIndex is the current one.
	public static int            pathLength = 0;
	public static int            pathIndex = 0;
	public static short[]        pathX = new short[8];
	public static short[]        pathY = new short[8];
	public static byte[]         pathFlags = new byte[8];
	/**
	 * Ticks left waiting at the current waypoint; -1 when not waiting.
	 */
	public static int            pathWait = -1;
	// Effect tables: slot 0 holds the active count, then ten entries of three ints each.
	static int[]          spriteEffects = new int[31];
	static int[]          lineEffects = new int[31];
	/**
	 * Camera position copied by drawWorld, for actors and effects drawn this frame.
	 */
	public static int            viewX;
	public static int            viewY;
	/**
	 * Text shown by the part-31 ticker of drawShapes; a value below the part's first id makes it
	 * restart there.
	 */
	static int            tickerTextId;
	static byte[]         digitBuf = new byte[12];
	static int[]          lineTable = new int[2];
	/**
	 * Text last drawn into the footer by drawFooter parts 5 and 8. -2 matches no text, so the next
	 * such call redraws.
	 */
	static int            lastFooterText = -2;
	/**
	 * Off until a menu command turns it on; startSound plays nothing while it is false.
	 */
	static boolean        soundOn;
	/**
	 * Player slots created by loadSound(-1); slot 0 holds the current sound, built on demand from
	 * soundData.
	 */
	static Player[]       players;
	static int            lastSfxId = -1;
	static int            musicId = -1;
	static byte[][]       soundData;
	/**
	 * Tile column and row range currently painted in bufferImage; drawTiles compares it with the
	 * view's range to find the cells it must paint.
	 */
	static int            cacheLeft;
	static int            cacheRight;
	static int            cacheTop;
	static int            cacheBottom;
	/**
	 * Key bit masks from keyMask. keyState is what the tick reads; keysPressed and keysReleased
	 * collect events between ticks.
	 */
	static int            keyState = 0;
	static int            keysPressed = 0;
	static int            keysReleased = 0;
	// Cheat key sequences for checkCombo: powers 0-2 (2 also fills ammo), all levels, win, lose.
	static final int[][] cheatSequences = {
			{1, 256, 1024, 128, 1024, 1024, 128},
			{1, 2048, 2048, 1024, 4096, 128, 64},
			{1, 64, 64, 256, 2048, 2048, 1024},
			{1, 65, 65, 4098, 4098, 260},
			{1, 1024, 256, 64, 4096, 4096, 256, 1024},
			{1, 64, 64, 64, 16, 16, 1024, 256},
	};
	/**
	 * Power bits toggled by checkCombo; bit 0 stops alertNearbyActors from pushing type-2 actors.
	 */
	public static int            powerBits;
	/**
	 * Retries since the level loaded; the first retry costs 2000 points in restartLevel.
	 */
	static int            restartCount = 0;
	/**
	 * Checkpoint header: 0 source sprite, 1 chain length, 2 objective id, 6 level state, 7 and 8
	 * ammo, 9 level flags, 10 camera focus id or -1.
	 */
	static short[]        checkpointHeader = new short[15];
	/**
	 * statCounters[1..9] at the checkpoint, shifted down by one index.
	 */
	static int[]          savedStats = new int[9];
	/**
	 * Follower.slotValues at the checkpoint.
	 */
	static short[]        savedSlots = new short[4];
	static boolean        hasCheckpoint = false;
	/**
	 * Per-animation frame lists read at the end of level loading. cutsceneTracks is the set being
	 * played and trackTime the tick it has reached, -1 when idle.
	 */
	public static short[][][] levelCutscenes;
	public static short[][] cutsceneTracks;
	public static int             trackTime = -1;
	public static boolean         tracksDone = true;
	/**
	 * Number of shorts stored for each menu part type, indexed by the type byte; type 0 stores
	 * none.
	 */
	public static final int[] partSizes = {0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 9, 6, 4, 4, 9, 6,
			11, 4, 5, 4, 9};
	/**
	 * menuLayouts per menu: default item, x, first y, line step and text anchor. menuItems per
	 * menu and item: enabled flag (1), text id, command index, and a fourth value.
	 */
	public static short[][] menuLayouts;
	public static short[][][] menuItems;
	/**
	 * Drawing pieces: pieceTypes[e][j] is the part type and pieceCoords[e][j] holds its partSizes
	 * values, drawn in order by drawShapes.
	 */
	public static byte[][] pieceTypes;
	public static short[][][] pieceCoords;
	/**
	 * Two shorts per screen: the piece to draw and the menu to show (-1 for none). screenTriggers
	 * holds the (trigger, command) byte pairs of each screen.
	 */
	public static short[] screenTable;
	public static byte[][] screenTriggers;
	/**
	 * colorTable holds colours from the menu data, triggerTable (type, arg) pairs for
	 * checkTrigger, and commandTable (command, arg) pairs for handleCommand.
	 */
	public static int[] colorTable;
	public static int[] triggerTable;
	public static short[] commandTable;
	/**
	 * Font style and image row set by part type 22, then used by the text parts of drawShapes.
	 */
	public static int textStyle;
	public static int textMode;
	public static Actor[] menuActors;
	static int                wavIndex = 0;
	/**
	 * Counters shown by menus and used by scoring: 1 seconds played, 7 and 8 survivors and their
	 * hit points, 9 the score from tallyScore, and 12 to 14 text ids for result screens.
	 */
	public static int[]            statCounters = new int[16];
	/**
	 * Ticks since changeScreen set it to -1; time triggers and menu blinking read it.
	 */
	public static int              animTick;
	public static int              currentScreen;
	/**
	 * Highlighted menu item, -1 for none.
	 */
	public static int              highlightIndex = -1;
	public static int              savedMenuIndex = -1;
	public static boolean          isWaitingAudio = false;
	public static boolean          introPlayed = false;
	public static boolean          titlePlayed = false;
	public static boolean          resumedFromDownload = false;
	/**
	 * Time of the last menu sound or url launch; showNotify compares against it to detect a quick
	 * return.
	 */
	public static long             lastTimeStamp;
	/**
	 * Remembered menu positions as (menu, item) pairs. stackTop is -1 when the stack is empty, and
	 * the stack holds five entries.
	 */
	static int[][]            screenStack = new int[5][2];
	static int                stackTop = -1;
	/**
	 * x of the part-31 ticker. scrollOffset is the vertical offset of drawScrollingText, 999 until
	 * the scroll starts.
	 */
	static int                tickerX;
	static int                scrollOffset;
	/**
	 * Offscreen copy of the play view, drawn into a menu box by renderOffscreen; it is dropped
	 * when play starts.
	 */
	public static Image              levelBoxImage;
	public static Graphics           levelBoxGraphics;
	/**
	 * True while the level is drawn inside a menu box. It lifts the camera clamp and view clip,
	 * and limits several menu animations to every other tick.
	 */
	public static boolean    dialogOpen;
	/**
	 * Loaded menu set, -1 before the first loadMenuSet.
	 */
	public static int        menuSet = -1;

	static {
		new StringBuffer(64);
		Font.getFont(0, 0, 8);
	}

	private static void drawBackground(final Graphics g, final boolean red) {
		if (red) {
			for (int i = 0; i <= 80; i++) {
				g.setColor(i * 256 / 80 / 2 + 80 - 50, 0, 0);
				g.drawLine(0, i, 128, i);
				g.drawLine(0, 160 - i, 128, 160 - i);
			}
		} else {
			for (int i = 0; i <= 80; i++) {
				g.setColor(0, 0, ((i * 256) / 80) & 0xFF);
				g.drawLine(0, i, 128, i);
				g.drawLine(0, 160 - i, 128, 160 - i);
			}
		}
		if (red) {
			g.setColor(155, 0, 0);
		} else {
			g.setColor(0, 0, 255);
		}
		g.drawLine(0, 80, 128, 80);
		g.drawLine(0, 81, 128, 81);
	}

	/**
	 * Prepares the more-games screen: loads text set 0 into altTextData, stamps lastTimeStamp,
	 * plays sound 9 and loads every image in imageNames into a fresh menuImages, so drawing can
	 * index it by the numbers listed at imageNames.
	 */
	private static void loadMoreGamesImages() {
		loadTextSet(0);
		lastTimeStamp = System.currentTimeMillis();
		startSound(9);
		moreGamesRowCount = 0;
		menuImages = new Image[imageNames.length];
		for (int i = 0; i < imageNames.length; i++) {
			try {
				// A failed image is logged and moreGamesStep is set to 2, and the loop goes on loading
				// the rest. The array is new on each call, so the null test always passes.
				if (menuImages[i] == null)
					menuImages[i] = Image.createImage(imageNames[i]);
			} catch (Exception ioe) {
				System.out.println(("cannot load imgaes !!!") + ioe.getMessage());
				moreGamesStep = 2;
			}
		}
	}

	/**
	 * Draws the current more-games page and reads its keys in the same call, so the page shown and
	 * the row count the keys use come from one frame. 1032 (KEY_NUM6 or code -4/5) goes to the
	 * next page and 260 (KEY_NUM4 or -3/2) to the previous one. 4098 and 65 move the list cursor,
	 * the select masks move to moreGamesStep 2 when a soft key shows, and 65536 leaves for screen
	 * 4.
	 */
	private static void drawMoreGamesPage(final Graphics g) {
		menuFrame++;
		// moreGamesRowCount is recounted from 0 every frame. The key handlers below read the count left by
		// this frame's drawing.
		moreGamesRowCount = 0;
		moreGamesVisited = true;
		saveMoreGamesFlag(true);
		if (moreGamesPage == 5) {
			drawBackground(g, true);
		} else {
			drawBackground(g, false);
		}
		for (int i = 0; i < 3; i++) {
			// Any of the first three URL properties set to "DEL" pins the menu to page 6 and
			// turns off the bouncing arrows and left/right navigation for as long as that value
			// stays.
			if (urls[i] != null && urls[i].trim().toUpperCase().equals("DEL")) {
				moreGamesPage = 6;
				lastPageOnly = true;
			}
		}
		if (!lastPageOnly) {
			g.drawImage(menuImages[7], 5, 155, Graphics.VCENTER | Graphics.LEFT);                  // back
		}
		// Pages 0-2 share one layout: an image centred at (128 - width) / 2, for example 14 for a
		// 100-pixel image, then text 1024 + page, and the OK soft key only when that page's url is
		// present.
		if (moreGamesPage == 0) {
			final int offsetX = (128 - menuImages[8].getWidth()) >> 1;
			g.drawImage(menuImages[8], offsetX, 60, Graphics.VCENTER | Graphics.LEFT);
			drawTextBox(g, 1024, 0, 5, 115, 121, 154, 8, 17, 0x1000, 0);
			g.setClip(0, 0, 128, 160);
			if (urls[moreGamesPage] == null || urls[moreGamesPage].trim().equals("")
					|| urls[moreGamesPage].trim().toUpperCase().equals("NO")
					|| urls[moreGamesPage].trim().toUpperCase().equals("DEL")) {
				softKeyVisible = false;
			} else {
				softKeyVisible = true;
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);
				drawPrompt(g);
			}
		}
		if (moreGamesPage == 1) {
			final int offsetX = (128 - menuImages[9].getWidth()) >> 1;
			g.drawImage(menuImages[9], offsetX, 60, Graphics.VCENTER | Graphics.LEFT);
			drawTextBox(g, 1025, 0, 5, 115, 121, 154, 8, 17, 0x1000, 0);
			g.setClip(0, 0, 128, 160);
			if (urls[moreGamesPage] == null || urls[moreGamesPage].trim().equals("")
					|| urls[moreGamesPage].trim().toUpperCase().equals("NO")
					|| urls[moreGamesPage].trim().toUpperCase().equals("DEL")) {
				softKeyVisible = false;
			} else {
				softKeyVisible = true;
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);
				drawPrompt(g);
			}
		}
		if (moreGamesPage == 2) {
			final int offsetX = (128 - menuImages[10].getWidth()) >> 1;
			g.drawImage(menuImages[10], offsetX, 60, Graphics.VCENTER | Graphics.LEFT);
			drawTextBox(g, 1026, 0, 5, 115, 121, 154, 8, 17, 0x1000, 0);
			g.setClip(0, 0, 128, 160);
			if (urls[moreGamesPage] == null || urls[moreGamesPage].trim().equals("")
					|| urls[moreGamesPage].trim().toUpperCase().equals("NO")
					|| urls[moreGamesPage].trim().toUpperCase().equals("DEL")) {
				softKeyVisible = false;
			} else {
				softKeyVisible = true;
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);
				drawPrompt(g);
			}
		}
		if (moreGamesPage == 3) {
			itemOffset = 0;
			// j starts at the image for url 5 and is also bumped for skipped urls, so url i draws
			// image i + 6. A skipped url takes 28 off itemOffset before the shared += 28, so
			// present rows pack upward without gaps.
			int m = 0, j = 11;
			for (int i = 5; i < 9; i++) {
				if (urls[i] == null || urls[i].trim().equals("")
						|| urls[i].trim().toUpperCase().equals("NO")
						|| urls[i].trim().toUpperCase().equals("DEL")) {
					j++;
					itemOffset -= 28;
				} else {
					// urlOrder keeps, in screen order, the URL index of each drawn row. moreGamesRow
					// selects among the first moreGamesRowCount of them.
					urlOrder[m++] = i;
					moreGamesRowCount++;
					// Rows use text 1028 + (i - 5); the last url's row sits 5 pixels lower and is
					// drawn with mode 2.
					drawTextBox(g, 1028 + (i - 5), 0, 40, (i < 8) ? (40 + itemOffset) : (40 + itemOffset + 5), 80, 154, 8, 4, 0x1000, (i < 8) ? 0 : 2);
					g.setClip(0, 0, 128, 160);
					g.drawImage(menuImages[j++], 20, 48 + itemOffset, Graphics.VCENTER | Graphics.LEFT);
				}
				itemOffset += 28;
			}
			// Rows are 28 pixels apart, so the cursor box for row r starts at y 35 + 28r.
			if (moreGamesRowCount > 0) {
				g.drawImage(menuImages[0], 14, 12, Graphics.VCENTER | Graphics.LEFT);
				drawTextBox(g, 1027, 0, 5, 28, 121, 154, 8, 17, 0x1000, 2);
				g.setClip(0, 0, 128, 160);
				g.setColor(255, 0, 0);
				g.drawRect(18, 35 + 28 * moreGamesRow, 93, 30);                  // the cursor
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);                  // ok
				softKeyVisible = true;
			} else {
				// With no page-3 entries the menu moves on by one. backStep = 1 records how far
				// to step back when leaving the next page to the left.
				moreGamesPage++;
				backStep = 1;
				softKeyVisible = false;
			}
		}
		if (moreGamesPage == 4) {
			int j = 15;
			int m = 0;
			// pos starts at 1 and steps by 25. Images for urls 9..12 are 15..18, kept aligned the
			// same way as in page 3.
			int pos = 1;
			for (int i = 9; i < 13; i++) {
				if (urls[i] == null || urls[i].trim().equals("")
						|| urls[i].trim().toUpperCase().equals("NO")
						|| urls[i].trim().toUpperCase().equals("DEL")) {
					j++;
					pos -= 25;
				} else {
					urlOrder[m++] = i;
					moreGamesRowCount++;
					drawTextBox(g, 1033 + (i - 9), 0, 40, (i == 9 || i == 11) ? (40 + pos) : (40 + pos + 5), 75, 154, 8, 4, 0x1000, (i < 12) ? 0 : 2);
					g.setClip(0, 0, 128, 160);
					g.drawImage(menuImages[j++], 20, (i < 12) ? (48 + pos) : (48 + pos + 3), Graphics.VCENTER | Graphics.LEFT);
				}
				pos += 25;
			}
			if (moreGamesRowCount > 0) {
				g.drawImage(menuImages[0], 14, 12, Graphics.VCENTER | Graphics.LEFT);
				drawTextBox(g, 1032, 0, 5, 28, 121, 154, 8, 17, 0x1000, 2);
				g.setClip(0, 0, 128, 160);
				g.setColor(255, 0, 0);
				g.drawRect(18, 35 + 27 * moreGamesRow, 93, 25);                  // the cursor
				g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);                  // ok
				softKeyVisible = true;
			} else {
				// With no page-4 entries, page 5 is skipped as well and backStep records a step
				// of 2.
				moreGamesPage += 2;
				backStep = 2;
				softKeyVisible = false;
			}
		}
		if (moreGamesPage == 5) {
			g.drawImage(menuImages[5], 22, 26, Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(menuImages[6], 113, 155, Graphics.VCENTER | Graphics.LEFT);                  // ok
			drawTextBox(g, 1037, 0, 2, 70, 121, 154, 8, 17, 0x1000, 0);
			drawTextBox(g, 1038, 0, 2, 80, 121, 154, 8, 17, 0x1000, 2);
			g.setClip(0, 0, 128, 160);
			drawPrompt(g);
			softKeyVisible = true;
		}
		if (moreGamesPage == 6) {
			g.drawImage(menuImages[0], 14, 16, Graphics.VCENTER | Graphics.LEFT);
			drawTextBox(g, 1039, 0, 5, 32, 121, 154, 8, 17, 0x1000, 2);
			drawTextBox(g, 1037, 0, 4, 70, 121, 154, 8, 17, 0x1000, 0);
			drawTextBox(g, 1040, 0, 4, 80, 121, 154, 8, 17, 0x1000, 2);
			drawTextBox(g, 1041, 0, 12, 90, 100, 154, 8, 17, 0x1000, 0);
			g.setClip(0, 0, 128, 160);
			// Unlike the other pages, "DEL" here still counts as present; only null, blank or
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
		if (!lastPageOnly) {
			g.setClip(0, 0, 128, 160);
			if (!leftArrowLit) {
				g.drawImage(menuImages[1], leftArrowX, 80, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(menuImages[3], leftArrowX, 80, Graphics.HCENTER | Graphics.VCENTER);
				leftArrowLit = false;
			}
			if (!rightArrowLit) {
				g.drawImage(menuImages[2], rightArrowX, 80, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(menuImages[4], rightArrowX, 80, Graphics.HCENTER | Graphics.VCENTER);
				rightArrowLit = false;
			}
			// leftArrowX bounces between 5 and 8, one pixel per frame: 5,6,7,8,7,6,5,...
			if (leftArrowX < 8 && !leftArrowBack) {
				leftArrowX++;
			} else if (leftArrowX == 8) {
				leftArrowBack = true;
			}
			if (leftArrowBack) {
				leftArrowX--;
				if (leftArrowX == 5) {
					leftArrowBack = false;
				}
			}
			// rightArrowX bounces the other way, between 123 and 120, so the two arrows move in mirror
			// image.
			if (rightArrowX > 120 && rightArrowX <= 123 && !rightArrowBack) {
				rightArrowX--;
			} else if (rightArrowX == 120) {
				rightArrowBack = true;
			}
			if (rightArrowBack) {
				rightArrowX++;
				if (rightArrowX == 123) {
					rightArrowBack = false;
				}
			}
		}
		// This advances the page and wraps 6 back to 0. The cursor and urlOrder are cleared
		// because the next page fills them again while drawing.
		if (consumeKey(1032, true) && !lastPageOnly) {
			rightArrowLit = true;
			moreGamesRow = 0;
			cursorPos = 0;
			moreGamesRowCount = 0;
			itemOffset = 0;
			for (int i = 0; i < urlOrder.length; i++) {
				urlOrder[i] = 0;
			}
			// If urls[4] is "DEL", page 2 wraps straight to 0, skipping pages 3 to 6.
			if (moreGamesPage == 2 && urls[4] != null && urls[4].trim().toUpperCase().equals("DEL")) {
				moreGamesPage = 0;
			} else {
				if (moreGamesPage == 6) {
					moreGamesPage = 0;
				} else {
					moreGamesPage++;
				}
				// Page 5 is shown only when urls[3] is present; otherwise the advance goes on to
				// 6.
				if (moreGamesPage == 5) {
					if (urls[3] == null || urls[3].trim().equals("")
							|| urls[3].trim().toUpperCase().equals("NO")
							|| urls[3].trim().toUpperCase().equals("DEL")) {
						moreGamesPage++;
						System.out.println(("1 m_currentIGA : ") + moreGamesPage + ("url[3] : ") + urls[3]);
					}
				}
			}
		}
		// The previous-page key clears the list state just as the next-page key does, then steps
		// back and skips pages whose content is absent, as described below.
		if (consumeKey(260, true) && !lastPageOnly
		)
		{
			leftArrowLit = true;
			moreGamesRow = 0;
			cursorPos = 0;
			moreGamesRowCount = 0;
			itemOffset = 0;
			for (int i = 0; i < urlOrder.length; i++) {
				urlOrder[i] = 0;
			}
			// Going left from page 0 lands on 6, or on 2 when urls[4] is "DEL", mirroring the
			// right-hand wrap.
			if (moreGamesPage == 0) {
				if (urls[4] != null && urls[4].trim().toUpperCase().equals("DEL")) {
					moreGamesPage = 2;
				} else {
					moreGamesPage = 6;
				}
			} else {
				moreGamesPage--;
				if (moreGamesPage > 2 && moreGamesPage < 5) {
					emptyUrlCount = 0;
					for (int i = 5; i < 13; i++) {
						if (urls[i] == null || urls[i].trim().equals("")
								|| urls[i].trim().toUpperCase().equals("NO")
								|| urls[i].trim().toUpperCase().equals("DEL")) {
							emptyUrlCount++;
						}
					}
					// When all eight list URLs (5..12) are absent, the step back is the current
					// backStep, and backStep then grows by one.
					if (emptyUrlCount == 8) {
						moreGamesPage -= backStep++;
					}
				}
			}
			// Arriving at page 5 from the left drops to 4 when urls[3] is absent, and two more
			// when every list URL is absent as well.
			if (moreGamesPage == 5) {
				emptyUrlCount = 0;
				if (moreGamesPage == 5) {
					if (urls[3] == null || urls[3].trim().toUpperCase().equals("")
							|| urls[3].trim().toUpperCase().equals("NO")
							|| urls[3].trim().toUpperCase().equals("DEL")) {
						moreGamesPage--;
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
					moreGamesPage -= 2;
				}
			}
		}
		if (consumeKey(4098, true)
				&& !lastPageOnly) {
			// The cursor wraps within the moreGamesRowCount rows counted while drawing this frame. From the
			// last row it returns to 0.
			if (moreGamesRow < moreGamesRowCount - 1) {
				moreGamesRow++;
				cursorPos++;
			} else {
				moreGamesRow = 0;
				cursorPos = 0;
			}
		}
		if (consumeKey(65, true)
				&& !lastPageOnly) {
			if (moreGamesRow > 0) {
				moreGamesRow--;
				cursorPos--;
			} else {
				moreGamesRow = moreGamesRowCount - 1;
				cursorPos = moreGamesRow;
			}
		}
		// Mask 262656 is 262144 | 512, that is codes -5/20 or KEY_NUM5.
		if (consumeKey(262656, true))
		{
			leftArrowLit = true;
			rightArrowLit = false;
			// This key always flips the left arrow, but only moves on to moreGamesStep 2 while a soft
			// key is showing.
			if (softKeyVisible) {
				moreGamesStep = 2;
			}
		}
		// 131072 is the mask of codes -7/22; it opens the url only while a soft key is visible.
		if (consumeKey(131072, true)
				&& softKeyVisible) {
			moreGamesStep = 2;
		}
		// This leaves the menu: the page is reset to 0 so the next visit starts on the first
		// page.
		if (consumeKey(65536, true)) {
			System.out.println("UUUUUUUUUUUUUUUUUUUUUUUUUUUUUU");
			moreGamesPage = 0;
			loadTextSet(2);
			changeScreen(4);
		}
	}

	/**
	 * Blinks the call to action over a red box: frames 5-9 of every 10 draw it, so it shows half
	 * the time. Pages 0-2 use text 1042 in the middle and later pages text 1043 near the bottom;
	 * with lastPageOnly, text 1037 is drawn again.
	 */
	private static void drawPrompt(Graphics g) {
		int frame = menuFrame % 10;
		g.setColor(0xff0000);
		if (frame >= 5) {
			g.setClip(0, 0, 128, 160);
			if (moreGamesPage < 3) {
				g.fillRect(29, 70, 75, 25);
				drawTextBox(g, 1042, 0, 29, 75, 75, 154, 8, 17, 0x1000,
						0);
			} else {
				g.fillRect(9, 125, 110, 15);
				drawTextBox(g, 1043, 0, 4, 130, 121, 154, 8, 17, 0x1000,
						0);
				if (lastPageOnly)
					drawTextBox(g, 1037, 0, 4, 70, 121, 154, 8, 17, 0x1000,
							0);
			}
		}
	}

	/**
	 * Loads /new.png on first use and keeps it in newBadgeImage for later frames.
	 */
	private static void drawNewBadge(Graphics g) {
		int frame = menuFrame % 30;
		if (newBadgeImage == null)
			try {
				newBadgeImage = Image.createImage("/new.png");
			} catch (Exception e) {
				System.out.println((new StringBuffer()).append("img_exp :")
						.append(e).toString());
			}
		// The badge shows for 20 of every 30 frames, centered on (111, 68).
		if (frame >= 10) {
			g.setClip(0, 0, 128, 160);
			g.drawImage(newBadgeImage, 111, 68, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Opens the current page's url through the application's platformRequest, then destroys the
	 * application. An exception is only logged; moreGamesStep stays 2, so updateMenus calls this
	 * again on the next tick.
	 */
	private static void launchDownloadUrl(Graphics g) {
		try {

			// moreGamesPage 0-2 index urls directly, 3 and 4 go through urlOrder[moreGamesRow], and 5
			// and 6 use urls[3] and urls[4].
			if (moreGamesPage < 3) {
				System.out.println((new StringBuffer()).append("url[").append(
						moreGamesPage).append("] ").append(urls[moreGamesPage])
						.toString());

				GloftRSL.instance.platformRequest(urls[moreGamesPage]);
			} else if (moreGamesPage == 3) {
				System.out.println((new StringBuffer())
						.append("url_count: ").append(moreGamesRow).append(
								" t_urls[url_count] :").append(
								urlOrder[moreGamesRow]).append(" ").append(
								urls[urlOrder[moreGamesRow]]).toString());

				GloftRSL.instance.platformRequest(urls[urlOrder[moreGamesRow]]);
			} else if (moreGamesPage == 4)
				GloftRSL.instance.platformRequest(urls[urlOrder[moreGamesRow]]);
			else if (moreGamesPage == 5) {
				System.out.println((new StringBuffer()).append("url[3] ")
						.append(urls[3]).toString());

				GloftRSL.instance.platformRequest(urls[3]);
			} else if (moreGamesPage == 6) {
				System.out.println((new StringBuffer()).append("url[3] ")
						.append(urls[4]).toString());

				GloftRSL.instance.platformRequest(urls[4]);
			}
			GloftRSL.instance.destroyApp(true);

		} catch (Exception e) {
			System.out.println((new StringBuffer()).append(
					"Cannot start download...\n").append(e).toString());
		}
		return;
	}

	/**
	 * With save true it writes moreGamesVisited; with false it reads the stored value back.
	 */
	private static void saveMoreGamesFlag(boolean save) {
		RecordStore recstore = null;
		try {
			// The flag is one byte in the first record of "IGP". It is overwritten if present and
			// added otherwise, and loading leaves moreGamesVisited unchanged when the store is empty.
			recstore = RecordStore.openRecordStore("IGP", true);
			RecordEnumeration recenum = recstore.enumerateRecords(null, null,
					false);
			if (save) {
				byte[] flagRecord = new byte[1];
				flagRecord[0] = (byte) (moreGamesVisited ? 1 : 0);
				if (recenum.hasNextElement())
					recstore.setRecord(recenum.nextRecordId(), flagRecord, 0,
							flagRecord.length);
				else
					recstore.addRecord(flagRecord, 0, flagRecord.length);
			} else if (recenum.hasNextElement()) {
				moreGamesVisited = recstore.getRecord(recenum.nextRecordId())[0] != 0;

				System.out.println((new StringBuffer())
						.append("isMoreGamesVisit : ").append(moreGamesVisited)
						.toString());
			}
			recenum.destroy();
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append(
					e.getMessage()).append(" rms ").toString());
		}
		// Closing has its own try, so the store is closed even after a failed read or write.
		try {
			if (recstore != null)
				recstore.closeRecordStore();
		} catch (Exception e1) {
			System.out.println((new StringBuffer()).append(
					e1.getMessage()).append(" rms1 ").toString());
		}
	}

	public Game() {
		// Entries equal to "DEL" are counted, ignoring case and surrounding spaces. Exactly 13
		// turns hasUrlsFlag off.
		for (int i = 0; i < urls.length; i++)
			if (urls[i] != null && urls[i].toUpperCase().trim().equals("DEL"))
				deletedUrls++;
		if (deletedUrls == 13)
			hasUrlsFlag = false;
		// Order matters: loadLevelData fills the actor templates, and menu set 1 fills screenTable
		// and the menus that changeScreen(0) reads at once.
		setFullScreenMode(true);
		loadLevelData();
		loadMenuSet(1);
		changeScreen(0);
	}

	/**
	 * Drawing follows screenState: the play field in state 0, and the menu scene in state 2 only
	 * while drawEnabled is set. Other states leave the screen as it was.
	 */
	public final void paint(Graphics g) {
		switch (screenState) {
		default:
			break;

		case 0: // '\0'
			drawWorld(g);
			break;

		case 2: // '\002'
			if (drawEnabled)
				drawScene(g);
			break;
		}
	}

	/**
	 * Called once per tick to update the game state and drive screen
	 * transitions.
	 */
	public static final void updateGame() {
		// tickCounter wraps after 10000; updateMenus only uses it modulo 5.
		if (++tickCounter > 10000)
			tickCounter = 0;
		try {
			// In play the cheat sequences see this tick's presses; menus feed them in updateMenus.
			if (screenState == 0)
				checkCombo(keysPressed);
			latchKeys();
			switch (screenState) {

			// State 5 leaves the level for the menus: the level is freed and menu set 0 loaded. A
			// won level (phase 1) goes to screen 10, otherwise to screen 4 with sound 9.
			case 5: // '\005'
				releaseLevel();
				loadMenuSet(0);
				if (phase == 1) {
					changeScreen(10);
					break;
				}
				
				changeScreen(4); System.out.println("sssssssssssssssssss555555555555555555555");
				startSound(9);
				break;

			// State 3 follows a won level: a new record shows screen 12 first; otherwise state 1
			// runs on the next tick.
			case 3: // '\003'
				if (newRecord)
					changeScreen(12);
				else
					screenState = 1;
				break;
			// State 7 frees the level and ends run's loop, after which run calls exitGame.
			case 7: // '\007'
				releaseLevel();
				running = false;
				break;

			// State 6 retries from the checkpoint: the carried actor is cleared, restartLevel
			// rebuilds the level, and one world tick runs.
			case 6: // '\006'
				stepSequence(0);
				restartLevel();
				updateWorld();
				break;

			case 2: // '\002'
				updateMenus();
				break;

			// State 1 goes to screen 13 when every level is done, otherwise to the level list
			// (screen 9) with the current level highlighted.
			case 1: // '\001'
				if (allLevelsDone) {
					changeScreen(13);
					break;
				}
				System.out.println("QQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQqqqqqqqqqqqqqqqqqqqqq");
				changeScreen(9);
				highlightIndex = levelIndex;
				break;

			// In play, mask 131072 pauses to screen 4 without ticking the world; otherwise the
			// world and the seconds counter advance.
			case 0: // '\0'
				if (consumeKey(131072, true)) {
					pauseGame();
					break;
				}
				updateWorld();
				updateTimer();
				break;
			}
			// Music requested during the tick, including by hideNotify, starts only after the screen
			// switch, and music that hideNotify asks for during a tick waits for the next shown tick.
			// An exception skips this for the tick.
			if (pendingMusicId >= 0 && !hidden) {
				startSound(pendingMusicId);
				pendingMusicId = -1;
			}
		} catch (Exception exception) {
			return;

		}
	}

	static final void updateTimer() {
		ticksThisSecond++;
		// ticksThisSecond counts the ticks in the current second. statCounters[1] counts seconds only
		// while mode <= 0, capped at 999.
		if (System.currentTimeMillis() - lastTickTime > 1000L) {
			ticksThisSecond = 0;
			lastTickTime = System.currentTimeMillis();
			if (mode <= 0)
				if (statCounters[1] < 999)
					statCounters[1]++;
		}
	}

	/**
	 * Example: while mode 3 runs, setMode(2, ...) is ignored, setMode(4, ...) replaces it, and
	 * setMode(0, ...) ends it and clears the HUD requests.
	 */
	public static final void setMode(byte newMode, int timer) {
		// A mode lower than the current one is ignored unless it is 0, which always resets.
		if (newMode < mode && newMode != 0)
			return;
		if (newMode == 0) {
			timers[4] = 0;
			timers[16] = -1;
			timers[5] = -1;
			timers[21] = -1;
			timers[21] = -1;
			timers[3] = 0;
			drawFooter(7, 0, 0);
		}
		// timers[12] is kept only when entering mode 1.
		if (newMode != 1)
			timers[12] = 0;
		mode = newMode;
		modeTimer = timer;
		timers[7] = 1;
	}

	/**
	 * Runs one play tick. The current mode's handling comes first and decides whether the world is
	 * frozen. When it is not, every active actor, the follower chain and one route-table row are
	 * updated. The camera and draw list are refreshed either way.
	 */
	public static final void updateWorld() {
		boolean frozen = false;
		if (mode != 0) {
			frozen = true;
			
			Follower.doubleStep = false;
			switch (mode) {
			
			
			default:
				break;
			
			case 1:
				Actor wheel = commandWheel;
				// modeTimer -1 means this mode is waiting for a choice. After a state change it
				// counts 10 ticks before returning to mode 0.
				if (modeTimer == -1) {
					// Choice keys: 65 or 262656 adds 1 to the wheel state with actionFlags 0x42;
					// 260 adds 2 unless the state is 9; 1032 adds 3 from state 0, or 2 otherwise,
					// unless the state is 5; 4098 drops any grab and sets every follower to phase
					// 1, adding 4 from state 0, or 3 otherwise.
					int j = 0;
					if (consumeKey(65, true)
							|| consumeKey(262656, true)) {
						Follower.actionFlags = 0x42;
						j = 1;
					} else if (consumeKey(260, true) && wheel.state != 9) {
						Follower.actionFlags = 0x4e;
						j = 2;
					} else if (consumeKey(1032, true) && wheel.state != 5) {
						Follower.actionFlags = 0x46;
						if (wheel.state == 0)
							j = 3;
						else
							j = 2;
					} else if (consumeKey(4098, true)) {
						Follower.grabbed = null;
						Follower.actionFlags = 0;
						Follower.setAllPhase((byte) 1);
						if (wheel.state == 0)
							j = 4;
						else
							j = 3;
					}
					if (j != 0)
						wheel.setState((byte) (wheel.state + j));
					// A state change starts the 10-tick countdown below. The extra consume drops a
					// select press left over from this tick.
					if (wheel.state != wheel.targetState)
						modeTimer = 10;
					consumeKey(262656, true);
					break;
				}

				commandWheel.updateState();
				if (--modeTimer == 0)
					setMode((byte) 0, 0);
				break;

			case 2:
				// The mode ends on a key or once modeTimer drops below 0.
				if (!consumeKey(262656, true) && --modeTimer >= 0)
					break;
				setMode((byte) 0, 0);
				// Messages 25 and 27 are followed by 41 and 40, which drawHud prints with the
				// matching item count.
				if (messageTextIds[1] == 25)
					showMessage(41, (byte) 1, 0);
				else if (messageTextIds[1] == 27)
					showMessage(40, (byte) 1, 0);
				break;

			case 3:
				if (consumeKey(131072, true)) {
					setMode((byte) 0, 0);
					break;
				}
				if (consumeKey(262656, true))
					advancePath();
				break;

			case 4:
				if (cutsceneTracks == null)
					break;
				// Skipping runs playTracks until tracksDone is set, so the track must finish by
				// itself. With dialogOpen, playback advances two steps per tick.
				if (consumeKey(262656, true)
						&& (phase == 3 || trackTime > 1))
					while (!tracksDone)
						playTracks(cutsceneTracks, trackTime++);
				else {
					playTracks(cutsceneTracks, trackTime++);
					if (dialogOpen)
						playTracks(cutsceneTracks, trackTime++);
				}
				// When the tracks end while dialogOpen (a level shown in a menu box), playback
				// restarts from 0 instead of ending the cutscene.
				if (tracksDone) {
					if (dialogOpen) {
						trackTime = 0;
						tracksDone = false;
						break;
					}
					// cameraFocus is kept locally because it is cleared below but still receives the
					// event.
					Actor focus = cameraFocus;
					trackTime = -1;
					setMode((byte) 0, -1);
					cameraFocus = null;
					cutsceneTracks = null;
					
					// The hero marker is put 16 pixels ahead of the leader in its facing
					// direction, as initLevel and restartLevel also do.
					Follower.hero.posX = (short) (Follower.leader.posX + 16 * Actor.dirX[Follower.leader.dir]);
					Follower.hero.posY = (short) (Follower.leader.posY + 16 * Actor.dirY[Follower.leader.dir]);
					Follower.marker.flags &= 0xfffffdff;
					Follower.actionFlags = 0;
					Follower.grabbed = null;
					if (Follower.mode != Follower.MODE_THROW)
						Follower.regroup();
					
					startMove(Follower.hero.posX,  Follower.hero.posY, 1);
					updateCamera();
					redrawTiles = true;
					focus.sendEvent(3, focus.params);
					focus.activate(true);
					// A focus actor with params[8] above 0 also saves a checkpoint once its
					// cutscene ends.
					if (focus.params[8] > 0)
						storeLevelState(-1);
				}
				break;

			// Mode 5 runs after endLevel. While modeTimer is positive it only counts down, and a
			// key from mask 0x60200 (codes -5/20, -7/22 or KEY_NUM5) below 20 cuts it to 0. After
			// that, a win waits for that key or ten more ticks, and a loss in play fills result
			// texts and opens screen 2.
			case 5:
				if (modeTimer <= 0) {
					if (phase == 1) {
						// After the countdown, the level advances on a key or on its own once
						// modeTimer passes -10. Reaching levelCount sets allLevelsDone and wraps
						// levelIndex to 0.
						if (consumeKey(0x60200, true)
								|| modeTimer < -10) {
							statCounters[12] = firstObjective.params[10];
							statCounters[14] = 16;
							levelIndex++;
							if (levelIndex == levelCount) {
								allLevelsDone = true;
								levelIndex = 0;
							}
							changeScreen(3);
							return;
						}
					} else if (2 == screenState)
						;
					else {
						// With no followers and nothing carried, text 78 explains the loss;
						// otherwise the current objective's params[11] does.
						if (Follower.chainLength == 0
								&& Follower.carried == null)
							statCounters[12] = 78;
						else
							statCounters[12] = currentObjective.params[11];
						statCounters[14] = 15;
						changeScreen(2);
						return;
					}
					timers[2] = 0;
				} else if (consumeKey(0x60200, true) && modeTimer < 20
						&& modeTimer > 0)
					modeTimer = 0;
				modeTimer--;
				
				// While modeTimer is above 20, the world still runs on every fifth tick (modeTimer %
				// 5 == 1) even though the mode is active.
				if (modeTimer > 20 && modeTimer % 5 == 1) {
					frozen = false;
					

				}
				break;

			// Mode 6 holds a key mask in modeTimer and waits for any of those keys without
			// consuming them, then lets the world run this tick.
			case 6:
				if (consumeKey(modeTimer, false)) {
					setMode((byte) 0, 0);
					frozen = false;
				}
				break;
			}
		} else {
			
			Follower.doubleStep = true;
		}
		if (!frozen) {
			// Actors flagged 0x8000, or lacking flag 8, take step and are unlinked from their
			// bucket once 0x8000 is set; the rest take update.
			Creature.updatedCount = 0;
			for (int i = 0; i < activeSprites.size(); i++) {
				Actor actor;

				if ((
				(actor = (Actor) activeSprites
						.elementAt(i)).flags & 0x8000) != 0
						|| (actor.flags & 8) == 0) {
					actor.step();
					if (actor.type != 6
							&& actor.type != 10)
						i--;
					if ((actor.flags & 0x8000) != 0)
						actor.unlink();
				} else {
					actor.update();
				}
			}

			// Followers update from the leader along next links, stopping at the first one with hp
			// at or below 0; markedFollower updates on its own.
			Follower follower = Follower.leader;
			while (follower != null && follower.hp > 0) {
				follower.update();
				follower = follower.next;
			}
			if (markedFollower != null)
				markedFollower.update();
			buildRouteTable();
		}
		updateCamera();
		sortActors();
		if (!frozen) {
			updateLevelState();
			frameCounter++;
			// Every 512 frames the actor vectors are trimmed to their size.
			if ((frameCounter & 0x1ff) == 0) {
				activeSprites.trimToSize();
				Actor.pool.trimToSize();
			}
			// Look counters reset on alternate frames: even frames clear evenLookCount and odd
			// frames oddLookCount.
			if ((frameCounter & 1) == 0)
				Creature.evenLookCount = 0;
			else
				Creature.oddLookCount = 0;
		}
	}

	/**
	 * Collects the actors around the view into linked draw lists, ordering
	 * the plain ones by their Y position.
	 */
	public static final void sortActors() {
		// Scanning starts at a bucket above and left of the view, using margins of 60 and 30
		// pixels, so actors whose bucket begins outside the view but who reach into it are found.
		// For example viewRect[1] = 200 gives row (200 - 60) / 64 = 2.
		int i = (viewRect[1] - 60) / 64;
		if (i < 0)
			i = 0;
		int j = (viewRect[0] - 30) / 64;
		if (j < 0)
			j = 0;
		short listed = 0;
		short sortedHead = -1;
		short sortedTail = -1;
		short groundHead = -1;
		short groundTail = -1;
		short overlayHead = -1;
		short overlayTail = -1;
		short corpseHead = -1;
		short corpseTail = -1;
		// The target and pendingAction are reset here and rebuilt from the actors under the hero
		// below.
		Follower.target = null;
		Follower.pendingAction = 1;
		for (; i < rowOffsets.length
				&& rowOffsets[i] <= viewRect[3] + 60; i++) {
			for (int k = j; k < columnOffsets.length
					&& columnOffsets[k] <= viewRect[2] + 30; k++) {
				for (Actor next = actorGrid[i][k]; next != null;) {
					Actor actor = next;
					next = next.nextInCell;
					if (actor.type == 22)
						continue;
					

					// Type 21 activates when flag 0x10 is set and the leader stands inside its
					// bounds; it is still listed below when visible.
					if (actor.type == 21) {
						if ((actor.flags & 0x10) == 16
								&& Follower.leader != null
								&& containsPoint(
										actor.getBounds(),
										Follower.leader.posX,
										Follower.leader.posY))
							actor.activate(true);
					} else if (actor.type == 11) {
						// Type 11 fires once: in play, with advanceReady false, mode 0 and the
						// leader inside its bounds, it sends events 5, 1, 3, 2, 9 and 4, activates
						// and unlinks. Type 11 is never drawn.
						try {
							if (phase == 0 && advanceReady == false
									&& 0 == mode
									&& Follower.leader != null
									&& (actor.flags & 0x10) == 16
									&& containsPoint(
											actor.getBounds(),
											Follower.leader.posX,
											Follower.leader.posY)) {
								actor.sendEvent(5, actor.params);
								actor.sendEvent(1, actor.params);
								actor.sendEvent(3, actor.params);
								actor.sendEvent(2, actor.params);
								actor.sendEvent(9, actor.params);
								actor.sendEvent(4, actor.params);
								actor.activate(true);
								actor
										.unlink();
							}
							continue;
						} catch (Exception exception) {
							continue;
						}
					}
					// Only actors with flag 0x200 whose bounds overlap the view are listed; type 7
					// is listed regardless.
					if ((
					(actor.flags & 0x200) == 0 || !rectsOverlap(
							actor.getBounds(), viewRect))
							&& actor.type != 7)
						continue;
					boolean targetable = false;
					// Targetable means status 0, flag 0x400 and followers not halted. The hero
					// must also stand on a cell without flag 32 before any targeting happens.
					if (actor.status == 0
							&& (actor.flags & 0x400) == 1024
							&& !Follower.halted)
						targetable = true;
					if (Follower.leader != null
							&& targetable
							&& actor.type != 2
							&& getTileFlags(
									Follower.hero.posX,
									Follower.hero.posY, true, 32) == 0)
						if (actor.type == 0) {
							// A type-0 creature near the hero, measured 10 pixels above its
							// position with isNear at 18, either pulls the hero a third of the way
							// toward it when the leader has flag 0x80000, or sets skipInput. hover
							// runs for every targetable creature.
							Creature creature = (Creature) actor;
							if (Follower.hero
									.isNear(creature.posX,
											creature.posY - 10,
											18))
								if (0 != (Follower.leader.flags & 0x80000)) {
									Follower.hero.posX +=
											(creature.posX - Follower.hero.posX) / 3;
									Follower.hero.posY +=
											(creature.posY - 10 - Follower.hero.posY) / 3;
								} else {
									Follower.skipInput = true;
								}
							creature.hover();
						} else if (Follower.target == null
								&& containsPoint(
										actor.getBounds(),
										Follower.hero.posX,
										Follower.hero.posY)) {
							Follower.target = actor;
							if (0 != (Follower.leader.flags & 0x80000)
									&& actor.type != 12)
								Follower.skipInput = true;
						}
					// selectedList and nextLink are indexed by listed, so both must be large enough
					// for every actor found in the scanned cells.
					selectedList[listed] = actor;
					// Four lists are built. Flag 0x40 actors are prepended, so the last one found
					// draws first. Flag 0x80 and flag 0x1000000 actors are appended in scan order.
					// All others are inserted by y, so lower actors draw later and an equal y goes
					// after the ones already there.
					if ((actor.flags & 0x40) != 0) {
						if (groundHead < 0) {
							nextLink[listed] = -1;
							groundHead = listed;
							groundTail = listed;
						} else {
							nextLink[listed] = groundHead;
							groundHead = listed;
						}
					} else if ((actor.flags & 0x80) != 0) {
						if (overlayTail < 0) {
							nextLink[listed] = -1;
							overlayHead = listed;
							overlayTail = listed;
						} else {
							nextLink[listed] = -1;
							nextLink[overlayTail] = listed;
							overlayTail = listed;
						}
					} else if ((actor.flags & 0x1000000) != 0) {
						if (corpseTail < 0) {
							nextLink[listed] = -1;
							corpseHead = listed;
							corpseTail = listed;
						} else {
							nextLink[listed] = -1;
							nextLink[corpseTail] = listed;
							corpseTail = listed;
						}
					} else if (sortedHead < 0) {
						nextLink[listed] = -1;
						sortedHead = listed;
						sortedTail = listed;
					} else {
						int before = -1;
						int y = actor.posY;
						// Types 2 and 7 sort 2 pixels higher: one at y 100 is placed before an
						// actor at y 99 or 100, which then draws over it.
						if (actor.type == 2 || actor.type == 7)
							y -= 2;
						short at;
						for (at = sortedHead; at >= 0
								&& y >= selectedList[at].posY; at = nextLink[at])
							before = at;

						nextLink[listed] = at;
						if (before < 0)
							sortedHead = listed;
						else
							nextLink[before] = listed;
						if (at < 0)
							sortedTail = listed;
					}
					listed++;
				}
			}
		}
		// Join order is the flag-0x40 list, the flag-0x1000000 list, the y-sorted list, then the
		// flag-0x80 list. An empty list is bridged by linking the previous non-empty tail to the
		// next head.
		headIndex = -1;
		short joinTail = -1;
		if (groundHead != -1) {
			headIndex = groundHead;
			joinTail = groundTail;
			nextLink[joinTail] = corpseHead;
		}
		if (corpseHead != -1) {
			if (headIndex == -1)
				headIndex = corpseHead;
			joinTail = corpseTail;
			nextLink[joinTail] = sortedHead;
		} else if (headIndex != -1)
			nextLink[joinTail] = sortedHead;
		if (sortedHead != -1) {
			if (headIndex == -1)
				headIndex = sortedHead;
			nextLink[sortedTail] = overlayHead;
		} else if (headIndex != -1)
			nextLink[joinTail] = overlayHead;
		if (overlayHead != -1 && headIndex == -1)
			headIndex = overlayHead;
	}

	/**
	 * Alerts the actors around the given actor.
	 * @param actor the alerting actor
	 */
	public static final void alertNearbyActors(Actor actor) {
		// Flag 0x80 is set on the alerting actor itself before the search.
		actor.flags |= 0x80;
		int damage, range;
		// Alerts with params[1] == 1 send 1024 within 70. Others send 2303 within 40, and only
		// these push actors away.
		if (actor.params[1] == 1) {
			damage = 1024;
			range = 70;
		} else {
			damage = 2303;
			range = 40;
		}
		// The search box reaches 100 pixels each way, and bucket rows and columns are scanned
		// while their origin lies inside it.
		searchRect[0] = (short) (actor.posX - 100);
		searchRect[2] = (short) (actor.posX + 100);
		searchRect[1] = (short) (actor.posY - 100);
		searchRect[3] = (short) (actor.posY + 100);
		int row = searchRect[1] / 64;
		if (row < 0)
			row = 0;
		int column = searchRect[0] / 64;
		if (column < 0)
			column = 0;
		for (; row < rowOffsets.length
				&& rowOffsets[row] <= searchRect[3]; row++) {
			for (int col = column; col < columnOffsets.length
					&& columnOffsets[col] <= searchRect[2]; col++) {
				for (Actor next = actorGrid[row][col]; next != null;) {
					Actor other = next;
					next = next.nextInCell;
					// Only actors with flag 8 are considered.
					if ((other.flags & 8) == 0)
						continue;
					int dx = other.posX - actor.posX;
					int dy = other.posY - actor.posY;
					if (other.type == 2
							|| other.type == 0)
						dy -= 10;
					int dist;
					// A hit needs approxDistance under the range and a clear traceLine from the
					// alert to the actor (limit 6 on mask 55); type 14 only takes the 1024 kind.
					if ((dist = approxDistance(dx, dy)) < range
							&& !traceLine(actor.posX, actor.posY,
									other.posX, other.posY,
									6, 55, lineTable)
							&& (other.type != 14 || damage == 1024)) {
						if (actor.params[1] == 0) {
							boolean pushable = true;
							if (other.type == 2) {
								Follower follower = (Follower) other;
								if (follower.idle)
									pushable = false;
							}
							if (pushable) {
								if (!hasPower(0)
										|| other.type != 2)
									other.push(angleToDirection(
											8, dx, dy), 19);
							}
						}
						other.hit(actor, damage);
					}
					// Any live type-0 actor with flag 8 within 100 receives event 9, even when it
					// is blocked or outside hit range.
					if (dist < 100 && other.hp > 0
							&& other.type == 0
							&& (other.flags & 8) == 8)
						other.sendEvent(9,
								other.params);
				}
			}
		}
	}

	protected final void hideNotify() {
		hidden = true;
		keyState = 0;
		// In play, hiding pauses and drops any pending music. Elsewhere the music playing (musicId)
		// starts again on the next tick.
		if (screenState == 0) {
			pendingMusicId = -1;
			pauseGame();
		} else if (musicId >= 0)
			pendingMusicId = musicId;
	}

	/**
	 * On return, pending key events are dropped. In set 0, screen 0 highlights item 1. On screen 4
	 * with an item highlighted, a return within 24 seconds of lastTimeStamp replays sound 9, runs
	 * updateMenus and clears lastTimeStamp.
	 */
	protected final void showNotify() {
		drawEnabled = true;
		keysPressed = 0;
		keysReleased = 0;
		if (menuSet == 0)
			if (currentScreen == 0)
				highlightIndex = 1;
		if (menuSet == 0)
			if (highlightIndex > -1)
				if (currentScreen == 4) {
					if (System.currentTimeMillis() - lastTimeStamp < 24000L) {
						lastTimeStamp = 0L;
						resumedFromDownload = true;
						startSound(9);
						updateMenus();
						System.out
								.println((new StringBuffer())
										.append(
												"showNotify, m_selectMenuItem : ")
										.append(highlightIndex).append(
												"m_formid : ").append(
												currentScreen).toString());
					}
				}
		hidden = false;
		dialogOpen = false;
		keyState = 0;
	}

	/**
	 * Makes this canvas current and starts the tick thread in run.
	 */
	final void startGame() {
		System.gc();
		Display.getDisplay(GloftRSL.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Stops the music player and destroys the application.
	 */
	static final void exitGame() {
		stopSound(0);
		GloftRSL.instance.destroyApp(true);
	}

	// 主循环：隐藏时暂停音乐，否则更新并重绘，每帧约 83 毫秒
	public final void run() {
		try {
			while (running) {
				if (!hidden) {
					updateGame();
					repaint();
					serviceRepaints();
					long elapsed;
					// The frame is padded to 83 ms: an update and paint that took 30 ms sleep 53
					// ms, and a slower frame does not sleep.
					if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 83L) {
						Thread.sleep(83L - elapsed);
					}
					lastFrameTime = System.currentTimeMillis();
				} else {
					// While hidden, each pass stops slot 0 and yields instead of ticking.
					stopSound(0);
					Thread.yield();
				}
			}
			// Leaving the loop, after running is cleared in state 7, exits the application.
			exitGame();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	// 每次处理队列中的一个区域：广度优先计算到其他区域的距离及第一条经过的边
	private static void buildRouteTable() {
		// initLevel queues every region, so one row of the tables is computed on each of the first
		// regionRects.length world ticks after loading.
		if (queueHead < queueLength) {
			byte start = orderQueue[queueHead];
			for (byte i = 0; i < regionRects.length; i++) {
				reachedFlags[i] = false;
				nextHopTable[start][i] = -1;
				// 127 marks unreachable regions; chooseStep gives up on that value.
				distanceTable[start][i] = (start == i ? 0 : (byte) 127);
			}
			visitedCount = 0;
			queuedCount = 0;
			reachedFlags[start] = true;
			visitedFlags[start] = true;
			// Direct neighbours get distance 1 and their own edge as first hop.
			for (byte j = 0; j < regionEdgeCounts[start]; j++) {
				byte edge = regionEdges[start][j];
				// An edge joins edgeRegionA and edgeRegionB. The neighbour is whichever end is not the
				// current region.
				byte neighbor = (edgeRegionA[edge] != start ? edgeRegionA[edge] : edgeRegionB[edge]);
				bfsQueue[queuedCount++] = neighbor;
				reachedFlags[neighbor] = true;
				distanceTable[start][neighbor] = 1;
				nextHopTable[start][neighbor] = edge;
				if (!visitedFlags[neighbor]) {
					orderQueue[queueLength++] = neighbor;
					visitedFlags[neighbor] = true;
				}
			}
			// Breadth-first: a region reached from node gets node's distance plus one and inherits
			// node's first hop. Example: from region 0, edge 5 to region 2 and then region 2 to
			// region 4 give distance[0][4] = 2 and nextHop[0][4] = 5.
			while (visitedCount < queuedCount) {
				byte node = bfsQueue[visitedCount++];
				for (byte j2 = 0; j2 < regionEdgeCounts[node]; j2++) {
					byte k = regionEdges[node][j2];
					byte nb = (edgeRegionA[k] != node ? edgeRegionA[k] : edgeRegionB[k]);
					if (!reachedFlags[nb]) {
						bfsQueue[queuedCount++] = nb;
						reachedFlags[nb] = true;
						distanceTable[start][nb] = (byte) (distanceTable[start][node] + 1);
						nextHopTable[start][nb] = nextHopTable[start][node];
					}
				}
			}
			queueHead++;
		}
	}

	// 为角色选择朝目标移动的方向（0-7），无法移动时返回 -1
	public static final int chooseStep(Actor actor, int x, int y, byte[] route) {
		// route holds up to two target regions, such as a findRegions pair. A null route and -1
		// entries are skipped; if nothing beats 127 the result is -1.
		byte startA, startB;
		if (route == null) {
			startA = (startB = -1);
		} else {
			startA = route[0];
			startB = route[1];
		}
		if (getTileFlags(x, y, true, 23) > 3) {
			return -1;
		}
		short bestDist = 127;
		short bestNode = -1;
		// actor.cell lists the regions the actor is in. The smallest distance over every pair
		// decides the first edge to head for.
		for (int i = 0; i < actor.cell.length; i++) {
			if (actor.cell[i] >= 0) {
				short d1;
				if (startA >= 0 && (d1 = distanceTable[actor.cell[i]][startA]) < bestDist) {
					bestDist = d1;
					bestNode = nextHopTable[actor.cell[i]][startA];
				}
				short d2;
				if (startB >= 0 && (d2 = distanceTable[actor.cell[i]][startB]) < bestDist) {
					bestDist = d2;
					bestNode = nextHopTable[actor.cell[i]][startB];
				}
			}
		}
		if (bestDist == 127) {
			return -1;
		}
		short originX = actor.posX;
		short originY = actor.posY;
		// When the target lies in another region, head for the point of the first edge instead.
		// edgeX gives x and edgeY gives y.
		if (bestDist > 0) {
			int edge = bestNode;
			x = edgeX[edge];
			y = edgeY[edge];
		}
		deltaX = x - originX;
		deltaY = y - originY;
		// facingDir uses angleToDirection's eight directions: 0 for straight up, 2 right, 4 down,
		// 6 left, and odd numbers for the diagonals between them.
		facingDir = angleToDirection(8, deltaX, deltaY);
		candidateX = (short) (x >> cellShift);
		candidateY = (short) (y >> cellShift);
		// A target cell outside the map fails.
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
		// Already in the target's cell: face it directly.
		if (candidateX == originCellX && candidateY == originCellY) {
			return facingDir;
		}
		if (getTileFlags(candidateX, candidateY, false, 23) > 3) {
			return -1;
		}
		if (actor.type == 2 ? !((Follower) actor).sprite.moving : !actor.moving) {
			// Bit 0x2000000 lets a stopped actor pick a fresh direction once; it is cleared here.
			// Without it, the actor keeps its old direction while idleCount is under 3. Type 2
			// uses the state of the actor it follows.
			if ((actor.flags & 33554432) == 0) {
				if (actor.type == 2) {
					if (((Follower) actor).sprite.idleCount < 3) {
						return ((Follower) actor).sprite.dir;
					}
				} else {
					if (actor.type == 0 && actor.idleCount < 3) {
						return actor.dir;
					}
				}
			} else {
				actor.flags &= -33554433;
			}
		}
		// diagonal is 1 only when the target cell differs on both axes while facingDir is one of
		// the four even directions.
		int diagonal = (originCellX == candidateX || originCellY == candidateY || (facingDir & 1) != 0) ? 0 : 1;
		byte[] steps;
		// The tables try first the neighbour on the side the target leans toward; isMovingTowards
		// on the direction two steps clockwise tests which side that is.
		if (isMovingTowards(facingDir + 2 & 7, deltaX, deltaY)) {
			steps = (diagonal != 0 ? diagStepsA : sideStepsA);
		} else {
			steps = (diagonal != 0 ? diagStepsB : sideStepsB);
		}
		// Type 2 reads cells with mask 55, other types with 31.
		int tileMask;
		if (actor.type == 2) {
			tileMask = 55;
		} else {
			tileMask = 31;
		}
		boolean blockedFirst = false;
		int stepTotal = steps.length;
		boolean hasFallback = false;
		short fallbackX = -1;
		short fallbackY = -1;
		for (int s = 0; s < stepTotal; s++) {
			// After three tries, a cell flagged 8 (noted only for type 0) gets its top bit set (|=
			// -128), and the move is given up.
			if (s > 2 && hasFallback) {
				int idx = fallbackY * mapWidth + fallbackX;
				tileFlags[idx] |= -128;
				return -1;
			}
			byte dir = (byte) (facingDir + steps[s] & 7);
			candidateX = (short) (originCellX + Actor.dirX[dir]);
			candidateY = (short) (originCellY + Actor.dirY[dir]);
			if (s == 0) {
				byte flags;
				// Only the straight cell sets blockedFirst. For type 0, a flag-8 cell is
				// remembered as a fallback to mark.
				blockedFirst = (flags = getTileFlags(candidateX, candidateY, false, tileMask)) > 3;
				if (actor.type == 0 && 0 != (flags & 8)) {
					hasFallback = true;
					fallbackX = candidateX;
					fallbackY = candidateY;
				}
			}
			// A direction equal to actor.heading is passed over, unless heading is -1.
			if (actor.heading == -1 || actor.heading != dir) {
				if (s == 0) {
					// The straight step is taken at once only when it is an even direction and its
					// cell is free.
					if ((facingDir & 1) == 0 && !blockedFirst) {
						return facingDir;
					}
				} else {
					byte flags;
					if ((flags = getTileFlags(candidateX, candidateY, false, tileMask)) <= 3) {
						// From the fourth try on (perpendiculars and back-diagonals), any free
						// cell is taken.
						if (s >= 3) {
							return dir;
						}
						// With the straight cell blocked, a free odd direction is taken only if
						// the table's next candidate (two entries on for side tables) is also
						// free; a free even direction is taken at once.
						if (blockedFirst) {
							short nextX = (short) (originCellX + Actor.dirX[facingDir + steps[s + (diagonal != 0 ? 1 : 2)] & 7]);
							short nextY = (short) (originCellY + Actor.dirY[facingDir + steps[s + (diagonal != 0 ? 1 : 2)] & 7]);
							if ((dir & 1) != 0 && getTileFlags(nextX, nextY, false, tileMask) > 3) {
								continue;
							}
							return dir;
						}
						// With the straight cell free but not taken, the neighbour is used when
						// facingDir matches heading, otherwise facingDir itself.
						if (facingDir == actor.heading) {
							return dir;
						}
						return facingDir;
					} else if (actor.type == 0 && 0 != (flags & 8)) {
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
	 * The rectangle is first shrunk by 4 pixels on each side, so a box that overlaps a
	 * neighbouring cell by 4 pixels or less does not flag it.
	 */
	public static final void markBoundsFlags(short[] bounds, int flag, boolean clear) {
		setTileFlagRect(bounds[0] + 4, bounds[1] + 4, bounds[2] - 4, bounds[3] - 4, flag, clear);
	}

	// 对矩形覆盖的格子设置或清除标志位
	public static final void setTileFlagRect(int x1, int y1, int x2, int y2, int flag, boolean clear) {
		// Pixel corners become an inclusive cell range: with cellShift 4, x from 20 to 50 covers
		// columns 1 to 3.
		int minX = x1 >> cellShift;
		int minY = y1 >> cellShift;
		int maxX = x2 >> cellShift;
		int maxY = y2 >> cellShift;
		int rowBase = mapWidth * minY + minX;
		int startX = minX;
		// For clearing, the flag is inverted so the AND below removes just those bits.
		if (clear) {
			flag ^= -1;
		}
		for (int y = minY; y <= maxY; y++) {
			int index = rowBase;
			for (int x = startX; x <= maxX; x++, index++) {
				// Cells off the map are skipped, but index still advances, so later columns stay
				// aligned.
				if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
					if (clear) {
						tileFlags[index] &= flag;
					} else {
						tileFlags[index] |= flag; // 增加标记
					}
				}
			}
			rowBase += mapWidth;
		}
	}

	// 地图外的格子返回 7
	public static final byte getTileFlags(int x, int y, boolean shifted, int mask) {
		// With shifted true, x and y are pixels and become cells first; otherwise they are cells
		// already. The off-map value 7 is above 3, so chooseStep treats off-map cells as blocked.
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
	public static final byte[] findRegions(int x, int y, byte[] prev) {
		byte first, second;
		if (prev == null) {
			first = (second = -1);
		} else {
			first = prev[0];
			second = prev[1];
		}
		regionPair[0] = first;
		regionPair[1] = second;
		// With two known regions, the second is dropped when it no longer holds the point;
		// otherwise the second becomes the only one when the first no longer holds it. The first
		// is not rechecked.
		if (second >= 0) {
			if (!containsPoint(regionRects[second], x, y)) {
				regionPair[1] = -1;
			} else if (!containsPoint(regionRects[first], x, y)) {
				regionPair[0] = second;
				regionPair[1] = -1;
			}
		} else {
			// With one known region, only its neighbours across edges are tested. A neighbour
			// holding the point becomes the second if the first still holds it, or replaces the
			// first otherwise. If no neighbour holds it, the first is returned unchanged.
			if (first >= 0) {
				for (short i = 0; i < regionEdgeCounts[first]; i++) {
					byte neighbor = (first != edgeRegionA[regionEdges[first][i]] ? edgeRegionA[regionEdges[first][i]] : edgeRegionB[regionEdges[first][i]]);
					if (containsPoint(regionRects[neighbor], x, y)) {
						if (containsPoint(regionRects[first], x, y)) {
							regionPair[1] = neighbor;
							return regionPair;
						}
						regionPair[0] = neighbor;
						return regionPair;
					}
				}
			} else {
				// With no history, every region is tested in order, keeping the first two that
				// hold the point.
				int count = 0;
				for (byte region = 0; region < regionRects.length; region++) {
					if (containsPoint(regionRects[region], x, y)) {
						regionPair[count++] = region;
						if (count >= 2) {
							break;
						}
					}
				}
			}
		}
		return regionPair;
	}

	/**
	 * Prepares a freshly loaded level: counters, actor buckets, the objective chain, route tables,
	 * camera and ammo. It runs at the end of loadStep, after sprites, regions and objectives are
	 * read, and just before storeLevelState saves the first checkpoint.
	 */
	public static final void initLevel() {
		cameraX = (cameraY = 0);
		setMode((byte) 0, 0);
		objectiveDelay = -1;
		// statCounters 1 to 9, the per-level counts and score, start from 0.
		for (int i = 1; i <= 9; i++) {
			statCounters[i] = 0;
		}
		// Buckets are 64 pixels. A 40-cell map of 16-pixel cells, 640 pixels, gives (640 - 1) / 64
		// + 1 = 10 columns.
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
		// sortActors can list at most 60 actors per frame.
		selectedList = new Actor[60];
		nextLink = new short[60];
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].setHidden(false);
			}
		}
		// params[8] is the index of the parent sprite. An entry with a negative index is the root,
		// the last objective, and the last such entry wins; the loop below walks from it down to the
		// first objective. One must exist, or that loop fails on null.
		for (int i = 0; i < levelObjectives.size(); i++) {
			Actor a = (Actor) levelObjectives.elementAt(i);
			short parent;
			if ((parent = a.params[8]) >= 0) {
				sprites[parent].childActor = a;
				a.parentActor = sprites[parent];
			} else {
				firstObjective = a;
			}
		}
		levelObjectives.removeAllElements();
		levelObjectives.trimToSize();
		while (firstObjective.childActor != null) {
			firstObjective = firstObjective.childActor;
		}
		currentObjective = firstObjective;
		phase = 3;
		timers[18] = 0;
		int n = regionRects.length;
		nextHopTable = new byte[n][n];
		distanceTable = new byte[n][n];
		bfsQueue = new byte[n];
		reachedFlags = new boolean[n];
		orderQueue = new byte[n];
		visitedFlags = new boolean[n];
		queueLength = n;
		queueHead = 0;
		// Every region starts queued and marked, so buildRouteTable computes one row per tick in
		// region order.
		for (byte i = 0; i < n; i++) {
			orderQueue[i] = i;
			visitedFlags[i] = true;
		}
		restartCount = 0;
		hasCheckpoint = false;
		Follower.hero.posX = (short) (Follower.leader.posX + 16 * Actor.dirX[Follower.leader.dir]);
		Follower.hero.posY = (short) (Follower.leader.posY + 16 * Actor.dirY[Follower.leader.dir]);
		// The camera starts with the hero marker at the view centre (64, 70), then a one-step pan
		// centres on the leader.
		cameraX = (short) (Follower.hero.posX - 64);
		cameraY = (short) (Follower.hero.posY - 70);
		startMove(Follower.leader.posX, Follower.leader.posY, 1);
		// Starting ammo comes from the first objective's params[2] and params[4] and is drawn into
		// the footer.
		Follower.ammo[0] = firstObjective.params[2];
		Follower.ammo[1] = firstObjective.params[4];
		drawFooter(2, 0, Follower.ammo[0]);
		drawFooter(2, 1, Follower.ammo[1]);
		if (firstObjective.params[6] >= 0) {
			sprites[firstObjective.params[6]].setAnimation(1, 0, 0);
		}
		// Result and hint texts for this level come from the first objective.
		statCounters[12] = currentObjective.params[7];
		statCounters[13] = currentObjective.params[11];
		statCounters[14] = currentObjective.params[12];
		// Follower modes 6 and MODE_THROW survive a level start; any other mode resets to 0.
		if (Follower.mode != 6 && Follower.mode != Follower.MODE_THROW) {
			Follower.mode = 0;
		}
	}


	/**
	 * Drops every reference the level holds so memory can be reclaimed: runtime state via
	 * clearLevel, then route and region tables, objectives, buckets, actor data, tiles, the back
	 * buffer, images and the footer. Nothing that reads these arrays may run before the next load.
	 */
	public static final void releaseLevel() {
		clearLevel();
		timers[15] = 0;
		timers[22] = -1;
		sprites = null;
		routeTable = null;
		tileFlags = null;
		regionRects = null;
		regionEdgeCounts = null;
		regionEdges = null;
		edgeX = (edgeY = null);
		edgeRegionA = (edgeRegionB = null);
		levelObjectives.removeAllElements();
		levelObjectives.trimToSize();
		currentObjective = (firstObjective = null);
		columnOffsets = (rowOffsets = null);
		actorGrid = null;
		selectedList = null;
		nextLink = null;
		nextHopTable = null;
		distanceTable = null;
		orderQueue = null;
		visitedFlags = null;
		reachedFlags = null;
		bfsQueue = null;
		frameCounter = 0;
		Actor.nodeCount = 0;
		Actor.chainCursor = 0;
		Actor.spawnCount = 0;
		Follower.carried = null;
		Follower.grabbed = null;
		Hud.rowSelection[2] = -1;
		Hud.columnSelection[2] = -1;
		Hud.scrollX = 0;
		Hud.scrollY = 0;
		for (int i = 0; i < 10; i++) {
			Hud.itemCache[i] = null;
			Hud.textCache[i] = null;
		}
		Follower.hero = null;
		Follower.marker = null;
		effectSprite = null;
		bodyTemplate = null;
		commandWheel = null;
		currentPlayer = null;
		hudIcon = null;
		missileTemplates = null;
		Actor.actorTypes = null;
		Actor.actorRoutes = null;
		Actor.edgeMap = null;
		Actor.nextPathTable = null;
		bufferImage = null;
		bufferGraphics = null;
		tileMap = null;
		tileSheet = null;
		System.gc();
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		footerImage = null;
		footerGraphics = null;
		System.gc();
	}

	public static final void updateLevelState() {
		if (mode != 5) {
			// Outside mode 5, an empty follower chain loses the level at once.
			if (Follower.chainLength <= 0) {
				endLevel(Follower.leader, -1);
				return;
			}
			// State 3 is the first tick after initLevel. Before the next step can start, every
			// sprite chained through params[6] must report status 1. A status of -1
			// loses the level.
			if (phase == 3) {
				phase = 0;
				advanceReady = true;
				return;
			}
			// Phase 2 climbs to the next objective that names a sprite in params[6] and sends it
			// event 4. When the finished objective's delay is non-zero, a mode-3 camera pass runs
			// for the nearest ancestor with params[10] set; a negative speed becomes 20 ticks.
			if (phase == 2) {
				currentObjective = currentObjective.parentActor;
				if (currentObjective != null) {
					while (currentObjective.params[6] < 0) {
						currentObjective = currentObjective.parentActor;
					}
					if (currentObjective != firstObjective) {
						// Objectives after the first set timers[18] from the first objective's
						// params[3].
						timers[18] = firstObjective.params[3];
					}
					timers[4] = 0;
					currentObjective.sendEvent(4, currentObjective.params);
					if (objectiveDelay != 0) {
						Actor a;
						for (a = currentObjective; a != null && a.params[10] == 0; a = a.parentActor) {
						}
						if (a != null) {
							timers[5] = a.params[7];
							short speed = a.params[10];
							setMode((byte) 3, speed < 0 ? 20 : speed);
						}
					}
					objectiveDelay = currentObjective.params[10];
					phase = 0;
					return;
				}
			} else if (advanceReady) {
				advanceReady = false;
				phase = 2;
				// The chain starts at params[6] and follows each sprite's params[6] until it goes
				// negative.
				for (short i = currentObjective.params[6]; i >= 0; i = sprites[i].params[6]) {
					int state;
					if ((state = sprites[i].status) == -1) {
						endLevel(sprites[i], -1);
						break;
					}
					if (state != 1) {
						phase = 0;
					}
				}
				// A completed objective other than the first receives events 1, 2, 3 and 5, and
				// completing the root objective wins the level.
				if (phase == 2) {
					if (currentObjective != firstObjective) {
						currentObjective.sendEvent(1, currentObjective.params);
						currentObjective.sendEvent(2, currentObjective.params);
						currentObjective.sendEvent(3, currentObjective.params);
						currentObjective.sendEvent(5, currentObjective.params);
					}
					if (currentObjective.parentActor == null) {
						endLevel(Follower.leader, 1);
					}
				}
			}
		}
	}

	/**
	 * Ends the level with state 1 (win) or -1 (loss). It pans to actor over 4 ticks, selects the
	 * banner through timers[15] and sets phase to the state; other values only reset.
	 */
	public static final void endLevel(Actor actor, int state) {
		if (actor != null) {
			pathLength = (pathIndex = 0);
			startMove(actor.posX, actor.posY, 4);
		}
		Follower.grabbed = null;
		Follower.grabbing = false;
		timers[15] = ((state == 1) ? 1 : 2);
		phase = state;
		allLevelsDone = (newRecord = false);
		stopSound(0);
		if (state == 1) {
			// On a win, survivors and their summed hit points go into counters 7 and 8 before
			// tallyScore, and the score replaces bestScores when it is higher.
			statCounters[7] = Follower.chainLength;
			for (Follower ff = Follower.leader; ff != null && ff.hp > 0; ff = ff.next) {
				statCounters[8] += ff.hp;
			}
			tallyScore();
			if (bestScores[levelIndex] < statCounters[9]) {
				newRecord = true;
				bestScores[levelIndex] = statCounters[9];
			}
			// The next level unlocks, capped at the last one: levelIndex 2 of 5 makes
			// unlockedLevel at least 3.
			unlockedLevel = (byte) Math.max(unlockedLevel, Math.min(levelIndex + 1, levelCount - 1));
			saveBestScores();
			startSound(11);
			// Mode 5 runs 20 ticks after a win and 50 after a loss before the result shows.
			setMode((byte) 5, 20);
		} else if (state == -1) {
			startSound(10);
			setMode((byte) 5, 50);
		}
		if (Follower.mode != Follower.MODE_THROW) {
			Follower.mode = 0;
		}
		timers[6] = (timers[10] = (timers[2] = 0));
	}


	/**
	 * Reads /c: a short level count, one short record id per level, then an unsigned-byte template
	 * count, each template being an unsigned-byte length and that many shorts. A read error stops
	 * silently and leaves later entries unset.
	 */
	public static final void loadLevelData() {
		try {
			DataInputStream stream = new DataInputStream(
				"/c".getClass().getResourceAsStream("/c"));

			levelCount = readNumber(stream, 1);
			levelRecordIds = new short[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levelRecordIds[i] = (short) readNumber(stream, 1);
			}

			actorTemplates = new short[readNumber(stream, 3)][];
			for (int i = 0; i < actorTemplates.length; i++) {
				System.gc();
				int j = readNumber(stream, 3);
				actorTemplates[i] = new short[j];
				for (int k = 0; k < j; k++) {
					actorTemplates[i][k] = (short) readNumber(stream, 1);
				}
			}
			stream.close();
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Stops the music and opens screen 4, with the current objective's params[7] as its text once
	 * past the first objective.
	 */
	public static final void pauseGame() {
		stopSound(0);
		if (currentObjective != null && currentObjective != firstObjective) {
			statCounters[12] = currentObjective.params[7];
		} else {
			// Used when there is no objective or it is still the first one.
			statCounters[12] = 58;
		}
		timers[6] = 0;
		changeScreen(4);
	}

  /**
   * updateCamera — moves the camera for this frame.
   *
   * Behaviour depends on the camera state:
   *  - Focus actor set: keeps it centred, clamps the camera inside the map
   *    (unless dialogOpen) and keeps the hero inside the view.
   *  - No focus, but a camera path is pending (pathIndex &lt; pathLength): moves
   *    the camera toward the current waypoint.
   *  - Otherwise: applies the pan started by {@code startMove}.
   */
  public static final void updateCamera() {
    // Centre the view on the focus actor and keep the hero inside the view.
    if (cameraFocus != null) {
      cameraX = (short) (cameraFocus.posX - 64);                                            // 128 screen width / 2
      cameraY = (short) (cameraFocus.posY - 70);                                            // 140 screen height / 2
      if (!dialogOpen) {
        // Clamp the view so it never scrolls past the map edges.
        cameraX = cameraX < 0 ? 0 : (cameraX > maxCameraX ? maxCameraX : cameraX);
        cameraY = cameraY < 0 ? 0 : (cameraY > maxCameraY ? maxCameraY : cameraY);
      }
      Follower.hero.posX = (short) Math.max(cameraX, Follower.hero.posX);
      Follower.hero.posX = (short) Math.min(Follower.hero.posX, cameraX + 128);
      Follower.hero.posY = (short) Math.max(cameraY, Follower.hero.posY);
      Follower.hero.posY = (short) Math.min(Follower.hero.posY, cameraY + 140);
    } else {
      if (pathIndex < pathLength) {
        // Camera path: move half the remaining distance per frame,
        // at most 20 pixels along the longer axis.
        if (consumeKey(131072, true) || consumeKey(262656, true)) {
          // Jump to the last waypoint when a skip key is pressed.
          pathIndex = pathLength - 1;
          cameraX = (short) (pathX[pathIndex] - 64);
          cameraY = (short) (pathY[pathIndex] - 70);
          pathWait = -1;
          redrawTiles = true;
        }
        if (timers[5] == 0) {
          timers[16] = pathFlags[pathIndex];
        }
        // Each frame covers half the remaining distance, at most 20 pixels on the longer axis,
        // with the other axis scaled to match. Example: 100 by 40 to go halves to 50 by 20, then
        // clamps to 20 by 8; 3 pixels to go moves 1.
        deltaX = pathX[pathIndex] - 64 - cameraX;
        deltaY = pathY[pathIndex] - 70 - cameraY;
        scrollX = Math.abs(deltaX);
        scrollY = Math.abs(deltaY);
        if (scrollX > 1) {
          scrollX >>= 1;
        }
        if (scrollY > 1) {
          scrollY >>= 1;
        }
        if (scrollX >= scrollY) {
          if (scrollX > 20) {
            scrollY = 20 * scrollY / scrollX;
            scrollX = 20;
          }
        } else if (scrollY > 20) {
          scrollX = 20 * scrollX / scrollY;
          scrollY = 20;
        }
        deltaX = deltaX < 0 ? -scrollX : scrollX;
        deltaY = deltaY < 0 ? -scrollY : scrollY;
        // Mode 4 is requested on every path frame; setMode ignores it while mode 5 or 6 runs.
        setMode((byte) 4, 0);
        cameraX += deltaX;
        cameraY += deltaY;
        if (cameraX < 0) {
          deltaX = 0;
          cameraX = 0;
        } else if (cameraX > maxCameraX) {
          deltaX = 0;
          cameraX = maxCameraX;
        }
        if (cameraY < 0) {
          deltaY = 0;
          cameraY = 0;
        } else if (cameraY > maxCameraY) {
          deltaY = 0;
          cameraY = maxCameraY;
        }
        // Waypoint reached: wait (15 frames unless it is the last one), then go on.
        if (deltaX == 0 && deltaY == 0) {
          if (pathWait < 0) {
            if (pathIndex == pathLength - 1) {
              pathWait = 0;
            } else {
              pathWait = 15;
            }
          }
          if (pathWait >= 0) {
            if (pathWait == 0) {
              advancePath();
            }
            --pathWait;
          }
        }
      } else {
        pathIndex = 0;
        pathLength = 0;
        // A pan adds velX on each tick. When moveSteps reaches 0, the velocity becomes the
        // remainder rounded toward zero to an even number and is applied once more on the next
        // tick. Example: a one-step pan of 101 pixels moves 100, then 0, and ends.
        if (moveSteps >= 0) {
          pendingDx += velX;
          pendingDy += velY;
          moveDx -= velX;
          moveDy -= velY;
          --moveSteps;
          if (moveSteps == 0) {
            velX = moveDx / 2 << 1;
            velY = moveDy / 2 << 1;
          }
        }
        panDone = moveSteps < 0;
        // pendingDx and pendingDy hold a delta and become an absolute camera position here.
        // Follower.mode 2 lets the camera go past the map edges.
        if (pendingDx != 0) {
          pendingDx += cameraX;
          if (Follower.mode != 2) {
            pendingDx = Math.min(maxCameraX, pendingDx);
            pendingDx = Math.max(pendingDx, 0);
          }
          cameraX = (short) pendingDx;
          pendingDx = 0;
        }
        if (pendingDy != 0) {
          pendingDy += cameraY;
          if (Follower.mode != 2) {
            pendingDy = Math.min(maxCameraY, pendingDy);
            pendingDy = Math.max(pendingDy, 0);
          }
          cameraY = (short) pendingDy;
          pendingDy = 0;
        }
      }
    }
    viewRect[0] = cameraX;
    viewRect[1] = cameraY;
    viewRect[2] = (short) (cameraX + 128);
    viewRect[3] = (short) (cameraY + 140);
  }

  // Moves to the next waypoint; clears the path after the last one.
  public static final void advancePath() {
    if (++pathIndex >= pathLength) {
      setMode((byte) 0, 0);
      pathIndex = 0;
      pathLength = 0;
    }
  }

  /**
   * startMove — begins a smooth camera pan towards a world position over
   * {@code steps} frames. The target position is offset by half-screen so the
   * point lands in the middle of the viewport.
   */
  public static final void startMove(int x, int y, int steps) {
    // Ignored while phase is -1.
    if (phase != -1 && steps > 0) {
      moveDx = x - cameraX - 64;
      moveDy = y - cameraY - 70;
      moveSteps = steps;
      // The per-tick velocity is rounded toward zero to an even number: 50 pixels over 4 steps
      // gives 12 per step.
      velX = moveDx / moveSteps / 2 << 1;
      velY = moveDy / moveSteps / 2 << 1;
    }
  }

  // Clears the HUD requests that last a single frame.
  public static final void clearFlags() {
    timers[3] = 0;
    timers[20] = 0;
  }

  // Appends a waypoint to the camera path (up to 7 waypoints). The first call
  // also stores the current view centre as the starting waypoint.
  public static final void addPathPoint(int x, int y, int flag) {
    // The first call stores the view centre and recurses with the target, which lands in slot 0
    // and pushes the centre to slot 1. Later calls shift the last entry up and take its place. The
    // path therefore visits targets in call order and ends back at the starting view centre, whose
    // flag is -1, with at most seven entries.
    if (mode != 5 && pathLength < 7) {
      int idx;
      if (pathLength == 0) {
        // deltaX and deltaY only carry the caller's point across the recursive call below;
        // updateCamera overwrites them before using them.
        deltaX = x;
        deltaY = y;
        x = cameraX + 64;
        y = cameraY + 70;
        idx = 0;
      } else {
        pathX[pathLength] = pathX[pathLength - 1];
        pathY[pathLength] = pathY[pathLength - 1];
        pathFlags[pathLength] = pathFlags[pathLength - 1];
        idx = pathLength - 1;
      }

      pathX[idx] = (short) x;
      pathY[idx] = (short) y;
      ++pathLength;
      if (pathLength == 1) {
        pathFlags[idx] = -1;
        addPathPoint(deltaX, deltaY, flag);
      } else {
        pathFlags[idx] = (byte) flag;
      }

    }
  }

  /**
   * Takes the first free slot (value -1) of the chosen table and counts it in slot 0; when all ten
   * are busy the effect is dropped. Table 0 expects (animation << 8) | frame, so animation 3 frame
   * 0 is 768.
   */
  public static final void addEffect(int table, short x, short y, int value) {
    int[] effects;
    if (table == 0) {
      effects = spriteEffects;
    } else {
      effects = lineEffects;
    }

    for (int i = 0; i < 10; ++i) {
      int k = i * 3;
      if (effects[k + 3] == -1) {
        effects[k + 1] = x;
        effects[k + 2] = y;
        effects[k + 3] = value;
        effects[0]++;
        return;
      }
    }
  }

  // Draws one frame: background, actors, hero and HUD.
  public static final void drawWorld(Graphics g) {
    viewX = cameraX;
    viewY = cameraY;
    drawTiles(g);
    if (!dialogOpen) {
      g.setClip(0, 0, 128, 140);
    }

    // Actors draw in the order sortActors linked them.
    for (short i = headIndex; i >= 0; i = nextLink[i]) {
      selectedList[i].render(g);
    }
    // doubleStep is true only in mode 0, so the hero and marker are drawn only during free play.
    if (Follower.doubleStep) {
      if ((Follower.marker.flags & 512) != 0) {
        Follower.marker.draw(g, false);
      }
      Follower.hero.draw(g, false);
    }
    if (screenState != 2) {
      drawHud(g);
    }
    clearFlags();
    // footerDirty asks for a footer copy on the next frame.
    if (footerDirty) {
      timers[7] = 1;
      footerDirty = false;
    }

  }

  /**
   * drawSelection — draws a red double outline inside the given rectangle.
   */
  static final void drawSelection(Graphics g, int color, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
    g.setColor(16711680);
    g.drawRect(x + 1, y + 1, width - 2, height - 2);
    g.drawRect(x + 2, y + 2, width - 4, height - 4);
  }

  /**
   * drawEffects — draws and advances each active entry of an effect table.
   * Every entry holds the (x, y) position and
   * {@code (animation << 8) | frame}, or -1 when the entry is free.
   */
  static final void drawEffects(int[] eff, Actor actor, int count, Graphics g, boolean overlay) {
    // Each drawn frame advances the entry's frame; when the actor reports animDone, the slot is
    // freed and the count in slot 0 drops.
    if (eff[0] > 0) {
      for (int i = 0; i < count; ++i) {
        int base = i * 3;

        int x = eff[base + 1];
        int y = eff[base + 2];
        int anim;
        if ((anim = eff[base + 3]) != -1) {
          actor.setAnimation((anim & 0xff00) >> 8, anim & 0xff, x, y);
          actor.draw(g, overlay);
          actor.animate();
          eff[base + 3]++;
          if (actor.animDone) {
            eff[base + 3] = -1;
            actor.animDone = false;
            --eff[0];
          }
        }
      }
    }
  }

  /**
   * drawHud — HUD composer. Draws both effect tables, the counters, the
   * progress bar, the item banner, the speech bubble, the title banner,
   * full-screen fills, the top bar and the footer.
   *
   * <p>The speech bubble is shifted to stay on-screen and its tail is
   * flipped below the box when there is no room above the speaker.
   */
  public static final void drawHud(Graphics g) {
    // Effect sprites.
    if (Follower.leader == null || Follower.leader.phase != 8) {
      drawEffects(spriteEffects, effectSprite, 10, g, false);
    }

    // Line effects; plain lines blink every other frame.
    g.setClip(0, 0, 128, 140);
    // Line effects last one frame: every active entry is drawn and freed in the same pass, so a
    // caller adds it again for each frame it should show.
    g.setColor(-5583668);
    // blinkPhase alternates between 2 and 5 each frame. It drives both the blink and the offset
    // of the moving lines.
    if (blinkPhase == 2) {
      blinkPhase = 5;
    } else {
      blinkPhase = 2;
    }
    if (lineEffects[0] > 0) {
      for (int i = 0; i < 10; ++i) {
        int k = i * 3;
        if (lineEffects[k + 3] != -1) {
          int dx = lineEffects[k + 1];
          int dy = lineEffects[k + 2];
          int absDx = Math.abs(dx);
          int absDy = Math.abs(dy);
          int minAbs = Math.min(absDx, absDy);
          int length;
          // Approximate vector length.
          if ((length = absDx + absDy - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3)) != 0) {
            // With the top bit set, the origin is packed as x << 16 | y and the line runs from
            // origin + offset to origin + 2 * offset, drawn only on blinkPhase 2 frames. Otherwise
            // a 20-pixel segment along the offset moves out by blinkPhase: offset (30, 40) gives
            // length 51 and a segment of (11, 15).
            if ((lineEffects[k + 3] & Integer.MIN_VALUE) != 0) {
              if (2 == blinkPhase) {
                int startX = ((lineEffects[k + 3] & 2147418112) >> 16) - viewX + dx;
                int startY = (lineEffects[k + 3] & '\uffff') - viewY + dy;
                g.drawLine(startX, startY, startX + dx, startY + dy);
              }
            } else {
              int scaledX = dx * 20;
              int scaledY = dy * 20;
              int startX = ((lineEffects[k + 3] & -65536) >> 16) - viewX + scaledX * blinkPhase / length;
              int startY = (lineEffects[k + 3] & '\uffff') - viewY + scaledY * blinkPhase / length;
              g.drawLine(startX, startY, startX + scaledX / length, startY + scaledY / length);
            }
          }

          --lineEffects[0];
          lineEffects[k + 3] = -1;
        }
      }
    }

    // Icon and count for the entries in Actor.queue.
    int count;
    // The queue icon shows only outside modes 3, 4 and 5, followed by glyph 23 and the count.
    if ((count = Actor.queue.size()) > 0 && mode != 4 && mode != 3 && mode != 5) {
      hudIcon.setAnimation(12, 0, 112, 2);
      hudIcon.draw(g, true);
      textBuffer[0] = 23;
      textLength = 1;
      writeNumber(count);
      drawTextEntry(g, -2, 117, 19, 17, 0, 0);
    }

    // Progress bar above the held actor.
    if (timers[10] > 0) {
      // The hold bar shows holdTimer / holdMax of 20 pixels above the grabbed actor; losing the
      // grab clears the request.
      if (Follower.grabbed == null) {
        timers[10] = 0;
      } else {
        drawHealthBar(g, Follower.grabbed.posX - viewX - 10, Follower.grabbed.posY - viewY - 32, 20, 20 * Follower.holdTimer / Follower.holdMax, -32768);
      }
    }

    // Number readout.
    if (timers[20] > 0) {
      textLength = 0;
      writeNumber(timers[20]);
      drawTextEntry(g, -2, 54, 10, 20, 1, 0);
    }

    // Sprite at the centre of the view.
    if (timers[12] > 0) {
      commandWheel.posX = 64;
      commandWheel.posY = 70;
      commandWheel.draw(g, true);
    }

    // Red frame around the whole view.
    if (timers[3] > 0) {
      drawSelection(g, 16711680, -1, -1, 129, 141);
    }

    // Item name banner across the middle of the view.
    if (timers[4] > 0) {
      g.setClip(0, 0, 128, 140);
      g.setColor(76870);
      g.fillRect(0, 66, 128, 13);
      textLength = 0;
      // Texts 41 and 40 are prefixed with the item count and switch to the plural entries 32 and
      // 31 above one; other ids print as they are.
      if (messageTextIds[1] == 41) {
        writeNumber(Actor.firstItemCount);
        textBuffer[textLength++] = 63;                                  // space after the count
        if (Actor.firstItemCount > 1) {
          copyText(32);
        } else {
          copyText(41);
        }
      } else if (messageTextIds[1] == 40) {
        writeNumber(Actor.secondItemCount);
        textBuffer[textLength++] = 63;
        if (Actor.secondItemCount > 1) {
          copyText(31);
        } else {
          copyText(40);
        }
      } else {
        copyText(messageTextIds[1]);
      }

      // Icon frame for the item text.
      int iconFrame = 14;
      switch (messageTextIds[1]) {
        case 25:
        case 41:
        case 44:
          iconFrame = 15;
          break;
        case 27:
        case 40:
        case 43:
          iconFrame = 13;
          break;
        case 28:
          iconFrame = 14;
          break;
        case 30:
          iconFrame = 16;
          break;
        case 33:
        case 34:
        case 35:
          iconFrame = 19;
          break;
        default:
          iconFrame = 14;
      }

      hudIcon.setAnimation(iconFrame, 0, 94, 50);
      hudIcon.draw(g, true);
      drawTextEntry(g, -2, 64, 70, 17, 0, 0);
    }

    // Speech bubble next to the leader while messageTimers[0] counts down.
    if (messageTimers[0] > 0 && mode != 1) {
      g.setClip(0, 0, 128, 140);
      // messageTimers[0] drops every frame, but the bubble shows only once it is below 20, so a larger
      // start value delays it.
      if (--messageTimers[0] < 20 && Follower.leader != null) {
        int tailDx = 6;
        int tailX;
        // The tail starts 4 pixels in from the leader and points toward the screen centre; the box
        // hangs off the tail's end on that side.
        if ((tailX = Follower.leader.posX - cameraX) < 64) {
          tailX += 4;
        } else {
          tailX -= 4;
          tailDx = -6;
        }

        int tailY = Follower.leader.posY - cameraY - 24;
        // The box is the text width plus 2. A box past the right edge moves left by the overflow
        // plus 2: boxX 100 with width 40 moves to 86 and ends at 126.
        int boxWidth = measureText(textData, textOffsets[messageTextIds[0]], textOffsets[messageTextIds[0]] + 400, 0) + 2;
        int boxX = tailX + tailDx;
        if (tailDx < 0) {
          boxX -= boxWidth;
        }

        int boxY = tailY - 14;
        if (boxX + boxWidth > 128) {
          boxX -= boxX + boxWidth - 128 + 2;
        } else if (boxX <= 0) {
          boxX = 1;
        }

        g.setColor(16777215);
        // With no room above (boxY at or below 0), the box goes 5 pixels below the leader and the
        // tail points down.
        int tailDy = boxY <= 0 ? 5 : -5;
        if (boxY <= 0) {
          boxY = (tailY = Follower.leader.posY - cameraY) + 5;
        }

        g.drawLine(tailX, tailY, tailX + tailDx, tailY + tailDy);
        g.drawLine(tailX, tailY, tailX + tailDx + (tailDx > 0 ? 5 : -5), tailY + tailDy);
        g.drawRect(boxX, boxY, boxWidth, 9);
        drawTextEntry(g, messageTextIds[0], boxX + 2, boxY + 2, 20, 0, 0);
        timers[7] = 1;
      }
    }

    if (carryHint) {
      drawTextEntry(g, 60, 64, 133, 17, 0, 0);
    }

    // A full-screen fill suppresses the separator drawn at the end.
    int screenCovered = 0;
    // timers[2] keeps counting up while the screen is whitened.
    if (timers[2] > 0) {
      screenCovered = 1;
      g.setColor(16777215);
      g.setClip(0, 0, 128, 160);
      g.fillRect(0, 0, 128, 160);
      ++timers[2];
    }

    // A trackTime value of 0, not a nonzero one, blacks out the screen.
    if (trackTime == 0) {
      screenCovered = 1;
      g.setColor(0);
      g.setClip(0, 0, 128, 160);
      g.fillRect(0, 0, 128, 160);
    }

    // Title banner; slides in while modeTimer runs down to 0.
    if (timers[15] == 1) {
      carryHint = false;
      // modeTimer of 20 or more draws nothing, 1 to 19 slides the bars in and the text down, and
      // 0 or less shows the static banner. Example: at 10 the bars reach 150 pixels and the text
      // sits at y 30.
      if (modeTimer <= 0) {
        g.setClip(0, 0, 128, 160);
        g.setColor(2039606);
        g.fillRect(0, 60, 128, 18);
        drawTextEntry(g, 16, 64, 64, 17, 1, 0);
      } else if (modeTimer < 20) {
        g.setClip(0, 0, 128, 160);
        int barLength = (20 - modeTimer) * 15;
        for (int i = 0; i < 18; ++i) {
          if ((i & 1) == 0) {
            g.setColor(55, 52, 73);
            g.drawLine(0, 60 + i, barLength + i, 60 + i);
            g.setColor(31, 31, 54);
            g.drawLine(128 - barLength - 18 + i, 60 + i + 1, 128, 60 + i + 1);
          }
        }
        drawTextEntry(g, 16, 64, 60 - modeTimer * 60 / 20, 17, 1, 0);
      }
    }

    if (mode == 4 || mode == 3) {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(0, 0, 128, 24);
      g.setColor(-9993830);
      g.drawLine(0, 22, 128, 22);
      int indicator = -1;
      // Indicator precedence: timers[5] over timers[21] over timers[16]; drawFooter part 8 redraws
      // only when the value changes.
      if (timers[16] > 0) {
        indicator = timers[16];
      }

      if (timers[21] > 0) {
        indicator = timers[21];
      }

      if (timers[5] > 0) {
        indicator = timers[5];
      }

      drawTextEntry(g, 42, 64, 9, 17, 0, 1);
      drawFooter(8, 0, indicator);
    }

    // The footer image is copied to the bottom 20 rows only when timers[7] asks, then the request
    // is cleared.
    if (timers[7] > 0) {
      g.setClip(0, 140, 128, 20);
      g.drawImage(footerImage, 0, 140, Graphics.TOP | Graphics.LEFT);
      timers[7] = 0;
    }

    if (screenCovered == 0) {
      g.setClip(0, 140, 128, 2);
      g.setColor(0);
      g.drawLine(0, 140, 128, 140);
      g.setColor(6783386);
      g.drawLine(0, 141, 128, 141);
    }

  }

  /**
   * Text renderer — draws a text entry wrapped to the given width, line by line.
   * Returns false as soon as a line runs past the bottom of the box; otherwise
   * returns true only when the text ends above the box.
   *
   * @param g          graphics
   * @param textId     text entry (-1 = nothing); ids with bits 0x8400 come from altTextData
   * @param scrollY    vertical offset of the first line
   * @param x          left edge of the box
   * @param top        top edge of the box
   * @param width      wrap width
   * @param height     box height
   * @param lineHeight distance between lines
   * @param anchor     anchor bits: 1 = centred, 8 = right aligned, 0x42 = vertically centred
   * @param style      font style
   * @param mode       passed on to drawText
   */
  static final boolean drawTextBox(Graphics g, int textId, int scrollY, int x, int top, int width, int height, int lineHeight,
      int anchor, int style, int mode) {
    if (textId == -1) {
      return true;
    } else {
      int index = textId;
      short[] offsets;
      byte[] chars;
      // Ids with any bit of 0x8400 index altTextData by their low 10 bits: 1027 reads entry 3.
      if ((textId & 0x8400) != 0) {
        chars = altTextData;
        offsets = altTextOffsets;
        index = textId & 0x3ff;
      } else {
        chars = textData;
        offsets = textOffsets;
      }

      short first = offsets[index];                                                               // first char index
      int last = offsets[index + 1] - 1;                                                          // last char index
      int lastIndex = last - first;
      int breakAt = 0;

      int lineWidth = 0;

      int lineStart = 0;

      int lineNo = 0;

      int offsetX = 0;

      int offsetY = 0;

      int prevStart = -1;
      int prevEnd = -1;
      // Anchor 1 centres lines on x + width / 2, anchor 8 right-aligns at x + width, and anchor
      // bits 66 start from half the height for vertical centring.
      if ((anchor & 1) != 0) {
        offsetX = width >> 1;
      } else if ((anchor & 8) != 0) {
        offsetX = width;
      }

      if ((anchor & 66) != 0) {
        offsetY = height >> 1;
      }

      int lineY = 0;

      int pos = 0;
      while (pos <= last - first) {
        boolean lineEnds = false;
        byte ch = chars[first + pos];
        // 63 is a word break, -2 forces a new line, -1 ends the text.
        if (ch == 63) {
          breakAt = pos;
        }

        if (ch == -2) {
          lineEnds = true;
          breakAt = pos;
        } else {
          lineWidth += charWidth(ch, style);
        }

        // A line ends when its width reaches the box width, at a forced break, or at the end of
        // the text.
        if (lineWidth >= width) {
          lineEnds = true;
        }

        if (!lineEnds && ch == -1) {
          lineEnds = true;
          breakAt = pos + 1;
        }

        if (lineEnds) {
          // With no space since the line began, the line is cut at the current character.
          if (breakAt < lineStart) {
            breakAt = pos;
          }

          lineY = scrollY + top + offsetY + lineNo * lineHeight;
          // While offsetY is non-zero, each finished line lowers the centring offset by half a
          // line and draws the previous line one line above it, a further half line up unless this
          // is the last line. The current line is drawn at once only when it is the last.
          if (offsetY != 0) {
            int fontHeight = 1;
            if (style == 0) {
              fontHeight += 5;
            } else {
              fontHeight += 9;
            }

            lineY -= fontHeight >> 1;
            offsetY -= lineHeight >> 1;
          }

          if (offsetY != 0 && prevStart != -1) {
            int prevY = lineY - lineHeight;
            if (breakAt < lastIndex) {
              prevY -= lineHeight >> 1;
            }

            if (prevY >= top) {
              drawText(g, textId, prevStart, prevEnd, x + offsetX, prevY, anchor, style, mode);
            }
          }

          // A line that would pass the box bottom stops the text with false before it is drawn.
          if (lineY + lineHeight > top + height) {
            return false;
          }

          prevStart = lineStart;
          prevEnd = breakAt;
          if (lineY >= top && (breakAt >= lastIndex || offsetY == 0)) {
            drawText(g, textId, lineStart, breakAt, x + offsetX, lineY, anchor, style, mode);
          }

          // The next line starts after the break character: pos is set to it and the loop's
          // increment moves past it.
          lineStart = breakAt + 1;
          pos = breakAt;
          lineWidth = 0;
          ++lineNo;
        }

        ++pos;
      }

      // True only when the last line ended above top; drawScrollingText uses this to restart a
      // scroll.
      return lineY + lineHeight < top;
    }
  }

  /**
   * Width of one glyph in pixels. The small font adds 1 pixel of spacing to the advance
   * difference, so glyph 6 is 29 - 24 + 1 = 6. The space (63) and codes past the table are 3 + 1
   * in the small font and 5 in the large. Terminators and styles other than 0 and 1 measure 0.
   */
  static final int charWidth(byte ch, int style) {
    int i = 0;
    if (ch != -1 && ch != -2) {
      // Accent bits (0xC0) are stripped down to the low 5 bits before the lookup.
      if ((ch & 192) != 0) {
        ch &= 31;
      }

      if ((style & 3) == 0) {
        if (ch > smallFontAdvance.length - 2 || ch == 63) {                                // 63 gets a fixed width
          i += 3;
        } else {
          i += smallFontAdvance[ch + 1] - smallFontAdvance[ch];
        }

        ++i;
      } else if ((style & 3) == 1) {
        if (ch > largeFontAdvance.length - 2 || ch == 63) {
          i += 5;
        } else {
          i += largeFontAdvance[ch + 1] - largeFontAdvance[ch];
        }
      }
    }

    return i;
  }

  // Appends the decimal digits of value (glyph codes from 26) to textBuffer and terminates it with -1.
  static final void writeNumber(int value) {
    // Digits are filled backwards from the end of digitBuf's 12 slots. Example: 305 gives
    // glyphs 29, 26, 31.
    int i = 12;

    for (; value >= 10; value /= 10) {
      digitBuf[--i] = (byte) (value % 10 + 26);
    }

    // A negative value is not split into digits: it yields a single byte value + 26.
    digitBuf[--i] = (byte) (value + 26);
    System.arraycopy(digitBuf, i, textBuffer, textLength, 12 - i);
    textLength += 12 - i;
    textBuffer[textLength] = -1;
  }

  // Appends a text entry to textBuffer; textLength stays on its terminator.
  static final void copyText(int index) {
    // len includes the entry's -1. textLength stops on that terminator, so the next append
    // overwrites it.
    int len = textOffsets[index + 1] - textOffsets[index];
    System.arraycopy(textData, textOffsets[index], textBuffer, textLength, len);
    textLength += len - 1;
  }

  // Draws a whole text entry at (x, y).
  static final int drawTextEntry(Graphics g, int textId, int x, int y, int anchor, int style, int mode) {
    return drawText(g, textId, 0, 400, x, y, anchor, style, mode);
  }

  // Computes the total pixel width of a -1-terminated string.
  static final int measureText(byte[] buf, int start, int end, int style) {
    // Stops at end or at the first -1; style is masked to its low 4 bits, as drawText does.
    int width = 0;
    int style2 = style & 15;

    for (int i = start; i < end && buf[i] != -1; ++i) {
      width += charWidth(buf[i], style2);
    }

    return width;
  }

	/**
	 * Draws characters start to end of a text, relative to the entry, each clipped out of the font
	 * image, and returns the x after the last one; the part-31 ticker of drawShapes reads a
	 * negative return as scrolled off the left. Id -2 draws textBuffer. row picks a row of the
	 * font image, 5 pixels high in the small font and 9 in the large.
	 */
	static final int drawText(Graphics graphics, int textId, int start, int end, int x, int y, int anchor, int font,
			int row) {
		if (textId == -1) {
			return x;
		}
		short[] offsets = null;
		byte[] text;
		if (textId == -2) {
			text = textBuffer;
			end = 400;
		} else if ((textId & 0x8400) != 0) {
			text = altTextData;
			offsets = altTextOffsets;
			textId &= 0x3ff;
		} else {
			text = textData;
			offsets = textOffsets;
		}
		if (offsets != null) {
			start += offsets[textId];
			end += offsets[textId];
		}
		int fontType = font & 15;
		if (text == null) {
			return x;
		}
		int width = measureText(text, start, end, fontType);
		// Anchor 1 centres the text on x using half the measured width; anchor 8 makes it end at
		// x.
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		for (int pos = start; pos < end && text[pos] != -1; pos++) {
			int ch = text[pos];
			int accent = 0;
			// the upper bits carry an accent mark drawn above the glyph
			if ((ch & 192) != 0) {
				accent = ch >> 5;
				ch &= 31;
			}
			if (fontType == 0) {
				int charWidth;
				if (ch < smallFontAdvance.length - 2 && ch != 63) {
					charWidth = smallFontAdvance[ch + 1] - smallFontAdvance[ch];
					short srcX = smallFontAdvance[ch];
					// Bytes of 52 and up use a 7-pixel cell starting one pixel higher. The accent
					// is drawn only for the other glyphs, taken from the glyph at
					// smallFontAdvance[55].
					if (text[pos] >= 52) {
						graphics.setClip(x, y - 1, charWidth, 7);
						graphics.drawImage(smallFontImage, x - srcX, y - 1 - row * 5, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.setClip(x, y, charWidth, 5);
						graphics.drawImage(smallFontImage, x - srcX, y - row * 5, Graphics.TOP | Graphics.LEFT);
						if (accent > 0) {
							short accentX = smallFontAdvance[55];
							graphics.setClip(x, y - 2, 7, 2);
							graphics.drawImage(smallFontImage, x - accentX, y - row * 5 - 2, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					charWidth = 3;
				}
				// Small glyphs advance by width + 1 and large ones by width alone, matching
				// charWidth.
				x += charWidth + 1;
			} else if (fontType == 1) {
				int charWidth;
				if (ch < largeFontAdvance.length - 2 && ch != 63) {
					charWidth = largeFontAdvance[ch + 1] - largeFontAdvance[ch];
					short srcX = largeFontAdvance[ch];
					graphics.setClip(x, y, charWidth, 9);
					graphics.drawImage(largeFontImage, x - srcX, y - row * 9, Graphics.TOP | Graphics.LEFT);
					if (accent > 0) {
						short accentX = largeFontAdvance[39];
						graphics.setClip(x, y - 2, 7, 2);
						graphics.drawImage(largeFontImage, x - accentX, y - row * 9 - 2, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					charWidth = 5;
				}
				x += charWidth;
			}
		}
		return x;
	}

	/**
	 * Fills fill pixels in red and frames width pixels in grey, both 4 high, clipped to the play
	 * view.
	 */
	public static final void drawHealthBar(Graphics graphics, int x, int y, int width, int fill, int maxValue) {
		graphics.setClip(0, 0, 128, 140);
		graphics.setColor(16711680);
		graphics.fillRect(x, y, fill, 4);
		graphics.setColor(-7829368);
		graphics.drawRect(x, y, width, 4);
	}

	/**
	 * Walks a segment in 20.12 fixed-point samples about half a cell apart and reports whether a
	 * cell with masked flags above collidable lies on it. The first sample uses mask 55 and the
	 * rest use layer. On a hit, result holds the last clear sample in pixels; on a clear path, it
	 * holds the end point. deltaX and deltaY are overwritten.
	 */
	public static final boolean traceLine(int x1, int y1, int x2, int y2, int collidable, int layer, int[] result) {
		deltaX = x2 - x1;
		deltaY = y2 - y1;
		int deltaX2 = Math.abs(deltaX) >> cellShift;
		int deltaY2 = Math.abs(deltaY) >> cellShift;
		// Samples = 2 * the longer cell span + 1: a span of 3 cells gives 7.
		int steps = Math.max(deltaX2, deltaY2);
		steps <<= 1;
		steps++;

		// positions are kept in 20.12 fixed point while stepping
		result[0] = x1 <<= 12;
		result[1] = y1 <<= 12;

		int stepX = (deltaX << 12) / steps;
		int stepY = (deltaY << 12) / steps;

		// result trails current by one step, so on a hit it holds the last sample that was clear
		// (the start, for a first-sample hit).
		int currentX = x1 + stepX;
		int currentY = y1 + stepY;

		if (getTileFlags(currentX >> 12, currentY >> 12, true, 55) > collidable) {
			result[0] >>= 12;
			result[1] >>= 12;
			return true;
		}

		for (int i = 0; i < steps - 1; i++) {
			currentX += stepX;
			currentY += stepY;
			result[0] += stepX;
			result[1] += stepY;

			if (getTileFlags(currentX >> 12, currentY >> 12, true, layer) > collidable) {
				result[0] >>= 12;
				result[1] >>= 12;
				return true;
			}
		}

		result[0] = x2;
		result[1] = y2;
		return false;
	}

	/**
	 * Bounds are {left, top, right, bottom}, all inclusive.
	 */
	public static final boolean containsPoint(short[] bounds, int x, int y) {
		if (x < bounds[0])
			return false;
		if (x > bounds[2])
			return false;
		if (y < bounds[1])
			return false;
		if (y > bounds[3])
			return false;

		return true;
	}

	/**
	 * Rectangles that touch at an edge count as overlapping.
	 */
	public static final boolean rectsOverlap(short[] first, short[] second) {
		if (first[2] < second[0]) {
			return false;
		}
		if (first[0] > second[2]) {
			return false;
		}
		if (first[3] < second[1]) {
			return false;
		}
		if (first[1] > second[3]) {
			return false;
		}
		return true;
	}

	/**
	 * Turns a vector into one of 8 directions (divisor 8) or 12 (divisor 12), clockwise from up
	 * with y growing down: for 8, 0 is up, 2 right, 4 down and 6 left. A zero vector gives 0.
	 */
	public static final byte angleToDirection(int divisor, int dx, int dy) {
		byte direction;
		if (dx == 0) {
			if (dy > 0) {
				direction = (byte) (divisor >> 1);
			} else {
				direction = 0;
			}
		} else if (dy == 0) {
			if (dx > 0) {
				direction = (byte) (divisor >> 2);
			} else {
				direction = (byte) ((divisor >> 1) + (divisor >> 2));
			}
		} else {
			// slope is |dy| / |dx| scaled by 2 to the divisor. For divisor 8, 106 and 618 are tan
			// 22.5 and tan 67.5 degrees times 256, splitting straight from diagonal sectors.
			int slope = (Math.abs(dy) << divisor) / Math.abs(dx);
			if (divisor == 8) {
				if (slope < 106) {
					if (dx > 0) {
						direction = 2;
					} else {
						direction = 6;
					}
				} else if (slope < 618) {
					if (dx > 0) {
						if (dy > 0) {
							direction = 3;
						} else {
							direction = 1;
						}
					} else if (dy < 0) {
						direction = 7;
					} else {
						direction = 5;
					}
				} else if (dy > 0) {
					direction = 4;
				} else {
					direction = 0;
				}
			} else if (slope < 800) {
				if (dx > 0) {
					direction = 3;
				} else {
					direction = 9;
				}
			} else if (slope < 4095) {
				if (dx > 0) {
					if (dy > 0) {
						direction = 4;
					} else {
						direction = 2;
					}
				} else if (dy < 0) {
					direction = 10;
				} else {
					direction = 8;
				}
			} else if (slope < 15286) {
				if (dx > 0) {
					if (dy > 0) {
						direction = 5;
					} else {
						direction = 1;
					}
				} else if (dy < 0) {
					direction = 11;
				} else {
					direction = 7;
				}
			} else if (dy > 0) {
				direction = 6;
			} else {
				direction = 0;
			}
		}
		return direction;
	}

	/**
	 * Tests whether (dx, dy) lies in front of a 12-way direction and close to its axis. The
	 * direction maps to 8 ways as direction * 2 / 3, zero components become 1 to avoid division by
	 * zero, and the off-axis ratio scaled by 256 is compared with Creature.ratios. It passes when
	 * fewer than range / 2 thresholds are exceeded; odd sectors keep ratio 0.
	 */
	public static final boolean isWithinRange(int range, int direction, int dx, int dy) {
		int index = 0;
		int ratio = 0;
		if (dx == 0) {
			dx = 1;
		}

		if (dy == 0) {
			dy = 1;
		}

		int sector = (direction << 1) / 3;
		if (isMovingTowards(sector, dx, dy)) {
			switch (sector) {
				case 0:
				case 4:
					ratio = (dx << 8) / dy;
					break;
				case 2:
				case 6:
					ratio = (dy << 8) / dx;
					break;
				default:
					break;
			}

			int absRatio = Math.abs(ratio);
			while (index < 18 && absRatio > (Creature.ratios[index] & 0xff00) / (Creature.ratios[index] & 0xff)) {
				index++;
			}

			return index < range >> 1;
		}
		return false;
	}

	/**
	 * Sign test against the direction's step in Actor.dirX and dirY: axes where the step is 0 are
	 * ignored, axes where it is negative are flipped, and the result is true when what remains
	 * sums above 0.
	 */
	public static final boolean isMovingTowards(int direction, int dx, int dy) {
		if (Actor.dirX[direction] < 0) {
			dx = -dx;
		} else if (Actor.dirX[direction] == 0) {
			dx = 0;
		}

		if (Actor.dirY[direction] < 0) {
			dy = -dy;
		} else if (Actor.dirY[direction] == 0) {
			dy = 0;
		}

		if (dx + dy > 0) {
			return true;
		} else {
			return false;
		}
	}

	// octagonal approximation of the Euclidean length
	public static final int approxDistance(int dx, int dy) {
		// Example: (30, 40) gives 70 - 15 - 7 + 3 = 51 against a true 50.
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		int min = Math.min(dx, dy);
		return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
	}

	/**
	 * Type 0 reads a signed byte, 1 a signed short, 2 an int, 3 an unsigned byte, and any other
	 * type an unsigned short. A read failure comes back as an unchecked exception from rethrow.
	 */
	public static final int readNumber(DataInputStream dis, int type) {
		try {
			if (type == 0)
				return dis.readByte();
			if (type == 1)
				return dis.readShort();
			if (type == 2)
				return dis.readInt();
			if (type == 3)
				return dis.readUnsignedByte();
			return dis.readUnsignedShort();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Reads a length of the given type, then that many bytes.
	 */
	public static final byte[] readSizedBytes(DataInputStream stream, int type) {
		return readBytes(stream, readNumber(stream, type));
	}

	public static final byte[] readBytes(DataInputStream stream, int length) {
		try {
			byte[] data = new byte[length];
			stream.readFully(data);
			return data;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// performs one step of level loading per call; loadProgress holds the progress
	public static final void loadStep(int level) {
		try {
			// Each branch advances loadProgress toward 100, which marks loading done. An exception
			// leaves it unchanged, so that step runs again on the next call.
			if (loadProgress < 1) {
				footerImage = null;
				footerGraphics = null;
				System.gc();
				loadProgress = 1;
			} else if (loadProgress < 8) {
				loadProgress++;
				prepareStage(0);
			} else if (loadProgress < 10) {
				// Steps 8 and 9 find this level's record in /m, read all of it, and replace the
				// stream with one over the copy, so later steps parse from memory.
				resourceStream = "/m".getClass().getResourceAsStream("/m");
				resourceData = new DataInputStream(resourceStream);
				int size;
				// Each record is a byte id and a short size. Records are skipped until the id
				// matches this level's entry in levelRecordIds.
				while (true) {
					int id = readNumber(resourceData, 0);
					size = readNumber(resourceData, 1);
					if (id == levelRecordIds[level]) {
						break;
					}
					resourceData.skip(size);
				}
				byte[] data = new byte[size];
				resourceData.readFully(data);
				resourceData.close();
				resourceStream = null;
				resourceData = null;
				System.gc();
				resourceData = new DataInputStream(new ByteArrayInputStream(data));
				loadProgress = 10;
			} else if (loadProgress < 15) {
				System.gc();
				// Record header: image and actor masks, map width and height, cell size and one
				// more short that is skipped. Then come the tile map, one skipped byte and the
				// tile flags, each mapWidth * mapHeight bytes.
				imageMask = readNumber(resourceData, 2);
				actorMask = readNumber(resourceData, 2);
				if (images != null) {
					for (int index = 0; index < images.length; index++) {
						// Images outside the low 14 bits of the mask are freed before new ones
						// load.
						if ((1 << index & (imageMask & 0x3fff)) == 0) {
							images[index] = null;
						}
					}
				}
				mapWidth = readNumber(resourceData, 1);
				mapHeight = readNumber(resourceData, 1);
				int size = readNumber(resourceData, 1);
				readNumber(resourceData, 1);
				cellSize = size;
				cellShift = 0;
				for (int bit = 1; bit != cellSize; bit <<= 1) {
					cellShift++;
				}
				int cells = mapWidth * mapHeight;
				tileMap = readBytes(resourceData, cells);
				readNumber(resourceData, 0);
				tileFlags = readBytes(resourceData, cells);
				loadProgress = 15;
			} else if (loadProgress < 22) {
				// Two bytes and a UTF string follow; they are read and skipped.
				readNumber(resourceData, 0);
				readNumber(resourceData, 0);
				resourceData.readUTF();
				loadProgress = 22;
			} else if (loadProgress < 30) {
				System.gc();
				// The back buffer is the view plus two cells, rounded down to whole cells:
				// cellSize 16 gives 160 by (172 & ~15) = 160.
				bufWidth = 128 + 2 * cellSize & ~(cellSize - 1);
				bufHeight = 140 + 2 * cellSize & ~(cellSize - 1);
				System.gc();
				bufferImage = Image.createImage(bufWidth, bufHeight);
				bufferGraphics = bufferImage.getGraphics();
				// The camera may scroll until the map's far edge meets the view's edge.
				maxCameraX = (short) ((mapWidth << cellShift) - 128);
				maxCameraY = (short) ((mapHeight << cellShift) - 140);
				resourceStream = null;
				if (resourceData != null) {
					resourceData.close();
				}
				resourceData = null;
				System.gc();
				loadProgress = 30;
			} else if (loadProgress < 34) {
				resourceData = new DataInputStream("/l".getClass().getResourceAsStream("/l"));
				// /l holds a count, that many end offsets measured from the start of the file,
				// then the tile sheets. The first sheet's length subtracts the (count + 1) * 2
				// header bytes. Levels 0-2 use sheet 0, 3-4 sheet 1 and the rest sheet 2.
				int count = readNumber(resourceData, 1);
				short[] offsets = new short[count];
				for (int index = 0; index < count; index++) {
					offsets[index] = (short) readNumber(resourceData, 1);
				}
				int length = 0;
				int target;
				if (level < 3) {
					target = 0;
				} else if (level < 5) {
					target = 1;
				} else {
					target = 2;
				}
				for (int index = 0; index <= target; index++) {
					length = index == 0 ? offsets[0] - (count + 1 << 1) : offsets[index] - offsets[index - 1];
					if (index != target) {
						resourceData.skip(length);
					}
				}
				byte[] data = new byte[length];
				resourceData.readFully(data);
				tileSheet = Image.createImage(data, 0, data.length);
				resourceData.close();
				resourceData = null;
				tilesPerRow = tileSheet.getWidth() >> cellShift;
				loadProgress = 34;
			} else if (loadProgress < 35) {
				// Step 34 opens /i and skips its leading short; each later call loads one image
				// record until the end marker.
				resourceStream = "/i".getClass().getResourceAsStream("/i");
				resourceData = new DataInputStream(resourceStream);
				readNumber(resourceData, 1);
				loadProgress = 35;
			} else if (loadProgress < 60) {
				chunksRead++;
				// Progress runs 35..59 in proportion to chunks read, so images must be non-empty
				// here; the end marker sets 60.
				loadProgress = 35 + 24 * chunksRead / images.length;
				if (!loadImageChunk(imageMask, resourceData, true)) {
					resourceData.close();
					resourceStream = null;
					resourceData = null;
					System.gc();
					chunksRead = 0;
					loadProgress = 60;
					footerImage = Image.createImage(128, 20);
					footerGraphics = footerImage.getGraphics();
				}
			} else if (loadProgress < 61) {
				// Step 60 opens /b and sizes the actor-set tables from its count; each later call
				// reads one set.
				resourceStream = "/b".getClass().getResourceAsStream("/b");
				resourceData = new DataInputStream(resourceStream);
				int count = readNumber(resourceData, 1);
				Actor.imageIndex = new int[count];
				Actor.header = new byte[count][];
				Actor.body = new byte[count][];
				Actor.extra = new byte[count][];
				Actor.offsets = new short[count][];
				Actor.extraOffsets = new short[count][];
				loadProgress = 12;
				chunksRead = 0;
				loadProgress = 61;
			} else if (loadProgress < 93) {
				chunksRead++;
				// Progress runs 61..92 in proportion to chunks read over Actor.imageIndex.length; the
				// end marker sets 93.
				loadProgress = 61 + 31 * chunksRead / Actor.imageIndex.length;
				if (!loadActorChunk(actorMask, resourceData)) {
					chunksRead = 0;
					loadProgress = 93;
				}
			} else if (loadProgress < 94) {
				// Step 93 reads the shared actors that follow in /b and keeps them by type.
				missileTemplates = new Actor[3];
				int count = readNumber(resourceData, 1);
				for (int index = 0; index < count; index++) {
					System.gc();
					int length = readNumber(resourceData, 3);
					Actor actor = readActor(-1, resourceData, length);
					short kind = actor.type;
					if (kind == 13) {
						effectSprite = actor;
					} else if (kind == 15) {
						Follower.hero = actor;
					} else if (kind == 8) {
						bodyTemplate = actor;
					} else if (kind == 23) {
						commandWheel = actor;
					} else if (kind == 18) {
						currentPlayer = actor;
					} else if (kind == 14) {
						short slot = actor.params[1];
						if (slot < 3) {
							missileTemplates[slot] = actor;
						}
					} else if (kind == 24) {
						hudIcon = actor;
					}
				}
				resourceData.close();
				resourceData = null;
				resourceStream = null;
				loadProgress = 94;
			} else if (loadProgress < 95) {
				System.gc();
				// Step 94 opens /a and seeks this level's record.
				resourceStream = "/a".getClass().getResourceAsStream("/a");
				resourceData = new DataInputStream(resourceStream);
				while (true) {
					int id = readNumber(resourceData, 0);
					int size = readNumber(resourceData, 1);
					if (id == levelRecordIds[level]) {
						break;
					}
					resourceData.skip(size);
				}
				loadProgress = 95;
			} else if (loadProgress < 96) {
				Runtime.getRuntime().freeMemory();
				// Step 95 reads the level's actors, then the regions (edge-slot count and
				// rectangle each), then the edges (a skipped byte, the crossing point and the two
				// regions).
				int actorCount = readNumber(resourceData, 1);
				sprites = new Actor[actorCount];
				for (int index = 0; index < actorCount; index++) {
					int length = readNumber(resourceData, 3);
					sprites[index] = readActor(index, resourceData, length);
				}
				System.gc();
				int rectCount = readNumber(resourceData, 1);
				regionRects = new short[rectCount][4];
				regionEdgeCounts = new byte[rectCount];
				regionEdges = new byte[rectCount][];
				for (int index = 0; index < rectCount; index++) {
					int rowLength = readNumber(resourceData, 3);
					regionEdges[index] = new byte[rowLength];
					regionRects[index][0] = (short) readNumber(resourceData, 1);
					regionRects[index][1] = (short) readNumber(resourceData, 1);
					regionRects[index][2] = (short) readNumber(resourceData, 1);
					regionRects[index][3] = (short) readNumber(resourceData, 1);
				}
				int edgeCount = readNumber(resourceData, 1);
				edgeX = new short[edgeCount];
				edgeY = new short[edgeCount];
				edgeRegionA = new byte[edgeCount];
				edgeRegionB = new byte[edgeCount];
				for (int index = 0; index < edgeCount; index++) {
					readNumber(resourceData, 3);
					edgeX[index] = (short) readNumber(resourceData, 1);
					edgeY[index] = (short) readNumber(resourceData, 1);
					edgeRegionA[index] = (byte) readNumber(resourceData, 3);
					edgeRegionB[index] = (byte) readNumber(resourceData, 3);
				}
				// register each edge in the rows of both rects it connects
				for (byte edge = 0; edge < edgeCount; edge++) {
					try {
						byte from = edgeRegionA[edge];
						regionEdges[from][regionEdgeCounts[from]] = edge;
						regionEdgeCounts[from]++;
						byte to = edgeRegionB[edge];
						regionEdges[to][regionEdgeCounts[to]] = edge;
						regionEdgeCounts[to]++;
					} catch (Exception ignored) {
					}
				}
				loadProgress = 96;
			} else if (loadProgress < 98) {
				// Steps 96 and 97 read a skipped short, the route bytes, the script header, the
				// cutscene frames (each length is in bytes, halved into shorts) and the text set
				// number, then load that text set.
				readNumber(resourceData, 1);
				int routeCount = readNumber(resourceData, 1);
				routeTable = new byte[routeCount][];
				for (int index = 0; index < routeCount; index++) {
					routeTable[index] = readSizedBytes(resourceData, 1);
				}
				scriptHeader = readSizedBytes(resourceData, 1);
				int animCount = readNumber(resourceData, 3);
				levelCutscenes = new short[animCount][][];
				for (int anim = 0; anim < animCount; anim++) {
					int frameTotal = readNumber(resourceData, 3);
					levelCutscenes[anim] = new short[frameTotal][];
					for (int frame = 0; frame < frameTotal; frame++) {
						int valueCount = readNumber(resourceData, 3) >> 1;
						levelCutscenes[anim][frame] = new short[valueCount];
						for (int value = 0; value < valueCount; value++) {
							levelCutscenes[anim][frame][value] = resourceData.readShort();
						}
					}
				}
				int tileSet = readNumber(resourceData, 3);
				resourceData.close();
				resourceData = null;
				resourceStream = null;
				loadTextSet(tileSet);
				loadProgress = 99;
			} else {
				// The last step builds the level and stores the first checkpoint before reporting
				// 100.
				System.gc();
				initLevel();
				storeLevelState(-1);
				System.gc();
				loadProgress = 100;
			}
		} catch (Exception ignored) {
		}
		System.gc();
	}

	/**
	 * Reads one image record: a byte index (negative ends the list), a skipped byte, a short size
	 * and the image bytes. An image in mask is decoded only if not already loaded; others are
	 * skipped and, with unloadOthers, freed. Returns false at the end marker or on any error.
	 */
	public static final boolean loadImageChunk(int mask, DataInputStream stream, boolean unloadOthers) {
		try {
			System.gc();
			int index;
			if ((index = readNumber(stream, 0)) < 0) {
				return false;
			}

			readNumber(stream, 0);
			int size = readNumber(stream, 1);
			if ((1 << index & mask) != 0) {
				if (images[index] == null) {
					byte[] data = new byte[size];
					stream.readFully(data);
					images[index] = Image.createImage(data, 0, data.length);
				} else {
					stream.skip(size);
				}
			} else {
				if (unloadOthers) {
					images[index] = null;
				}

				if (stream != null) {
					stream.skip(size);
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads one actor-set record: a byte index (negative ends), a short size, and then, when the
	 * set is in mask and not loaded, an image index, 4-byte header entries, chunk lengths in
	 * 4-byte units forming offsets, the body, and extra chunk lengths in bytes with their data.
	 * Sets outside the mask are skipped and freed.
	 */
	public static final boolean loadActorChunk(int mask, DataInputStream stream) {
		try {
			int index;
			if ((index = readNumber(stream, 0)) < 0) {
				return false;
			}

			int size = readNumber(stream, 1);
			if ((1 << index & mask) != 0) {
				if (Actor.header[index] == null) {
					Actor.imageIndex[index] = readNumber(stream, 1);
					int headerCount = readNumber(stream, 3);
					Actor.header[index] = readBytes(stream, headerCount << 2);
					int chunkCount = readNumber(stream, 3);
					Actor.offsets[index] = new short[chunkCount + 1];
					int offset = 0;
					for (int chunk = 1; chunk <= chunkCount; chunk++) {
						offset += readNumber(stream, 3) << 2;
						Actor.offsets[index][chunk] = (short) offset;
					}

					Actor.body[index] = readBytes(stream, offset);
					System.gc();
					int extraCount = readNumber(stream, 3);
					Actor.extraOffsets[index] = new short[extraCount + 1];
					int extraOffset = 0;
					for (int chunk = 1; chunk <= extraCount; chunk++) {
						extraOffset += readNumber(stream, 3);
						Actor.extraOffsets[index][chunk] = (short) extraOffset;
					}

					Actor.extra[index] = readBytes(stream, extraOffset);
				} else {
					stream.skip(size);
				}
			} else {
				stream.skip(size);
				Actor.header[index] = null;
				Actor.offsets[index] = null;
				Actor.body[index] = null;
				Actor.extraOffsets[index] = null;
				Actor.extra[index] = null;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Builds an actor from a record of byteCount bytes: config index and property bits, optional
     * fields chosen by those bits, the position, and parameter overrides filling the rest. The
     * flags choose the class: 4096 a Follower, 256 a Creature, otherwise a plain Actor.
     */
    public static final Actor readActor(int unitId, DataInputStream stream, int byteCount) {
        int configIndex = readNumber(stream, 3);
        int properties = readNumber(stream, 3);

        byteCount -= 2;

        // Header bits select which fields are stored inline instead of taken from the template
        short flags;
        // Property bit 0x80 stores flags inline, 0x40 the variant and 0x20 the bounds. Each read
        // is subtracted from byteCount, so what remains counts the overrides.
        if ((properties & -128) != 0) {
            flags = (short) readNumber(stream, 1);
            byteCount -= 2;
        } else {
            flags = actorTemplates[configIndex][0];
        }

        Actor actor;
        if ((flags & 4096) != 0) {
            actor = new Follower();
        } else if ((flags & 256) != 0) {
            actor = new Creature();
        } else {
            actor = new Actor();
        }

        actor.id = (short) unitId;
        actor.flags = flags & '\uffff';
        actor.type = (byte) actorTemplates[configIndex][1];
        if ((properties & 64) != 0) {
            actor.variant = (byte) readNumber(stream, 3);
            --byteCount;
        } else {
            actor.variant = (byte) actorTemplates[configIndex][2];
        }

        actor.bounds = new short[4];
        if ((properties & 32) != 0) {
            actor.bounds[0] = (short) readNumber(stream, 1);
            actor.bounds[1] = (short) readNumber(stream, 1);
            actor.bounds[2] = (short) readNumber(stream, 1);
            actor.bounds[3] = (short) readNumber(stream, 1);
            byteCount -= 8;
        } else {
            actor.bounds[0] = actorTemplates[configIndex][3];
            actor.bounds[1] = actorTemplates[configIndex][4];
            actor.bounds[2] = actorTemplates[configIndex][5];
            actor.bounds[3] = actorTemplates[configIndex][6];
        }

        actor.posX = (short) readNumber(stream, 1);
        actor.posY = (short) readNumber(stream, 1);
        byteCount -= 4;

        int length = actorTemplates[configIndex].length - 7;
        actor.params = new short[length];
        System.arraycopy(actorTemplates[configIndex], 7, actor.params, 0, length);

        // Each override packs a parameter index in bits 11-14 and a value in bits 0-10; bit 15 negates it
        for (int stat = 0; stat < byteCount >> 1; ++stat) {
            // Example: 0x1805 sets params[3] to 5, and 0x9805 sets it to -5.
            short raw = (short) readNumber(stream, 1);
            int paramAddr = (raw & 30720) >> 11;
            actor.params[paramAddr] = (short) (raw & 2047);
            if ((raw & -32768) != 0) {
                actor.params[paramAddr] = (short) (-actor.params[paramAddr]);
            }
        }

        // The starting state is params[0], after overrides.
        actor.state = actor.params[0];
        return actor;
    }


    /**
     * Paints into the 128 by 20 footer image, not the screen; drawHud copies it while timers[7] is
     * set. Parts: 0 background and frame icons, 2 ammo for slot 0 or 1, 3 one follower's portrait
     * and health, 4 the carried actor's health, 5 and 8 a text, 6 a colour fill, 7 a full redraw.
     * Apart from part 6 and an unchanged text, each call adds the corner triangle and requests a
     * copy.
     */
    public static final void drawFooter(int part, int slot, int value) {
        switch (part) {
        case 0:
            drawFooter(6, 0, 76870);
            hudIcon.setAnimation(18, 0, 111, 0);
            hudIcon.draw(footerGraphics, true);
            hudIcon.setAnimation(9, 0, 111, 0);
            hudIcon.draw(footerGraphics, true);
            break;
        case 2:
            if (heroActor == null) {
                if (slot == 0) {
                    hudIcon.setAnimation(10, value, 111, 0);
                } else {
                    hudIcon.setAnimation(11, value, 111, 0);
                }

                hudIcon.draw(footerGraphics, true);
            }
            break;
        case 3:
            if (heroActor == null) {
                if (value > 0) {
                    hudIcon.setAnimation(slot, 0, 111, 0);
                    hudIcon.draw(footerGraphics, true);
                    // Health frames step every 25 hit points: hp 100 gives frame 0, hp 26 to 50
                    // frame 2, and hp 1 to 25 frame 3.
                    int health = 3 - (value - 1) / 25;
                    hudIcon.setAnimation(6 + slot, health, 111, 0);
                } else {
                    hudIcon.setAnimation(3 + slot, 0, 111, 0);
                }

                hudIcon.draw(footerGraphics, true);
            }

            footerGraphics.setClip(0, 0, 128, 160);
            break;
        case 4:
            short maxHealth = Follower.carried.params[8];
            int healthBar;
            if (value > 0) {
                // The bar has 12 frames: with params[8] at 120 and value 60, (120 - 60) / 10 gives
                // frame 6; a value of 0 or less shows 12.
                healthBar = (maxHealth - value) / (maxHealth / 12);
            } else {
                healthBar = 12;
            }

            hudIcon.setAnimation(22, healthBar, 111, 0);
            hudIcon.draw(footerGraphics, true);
            if (value > 0) {
                hudIcon.setAnimation(20, 0, 111, 0);
            } else {
                hudIcon.setAnimation(21, 0, 111, 0);
            }

            hudIcon.draw(footerGraphics, true);
            break;
        case 5:
            // Cases 5 and 8 skip redrawing an unchanged value. Case 7 sets lastFooterText to -2 to
            // force the next redraw.
            if (value == lastFooterText) {
                return;
            }

            lastFooterText = value;
            drawFooter(6, 0, 0);
            footerGraphics.setColor(-9993830);
            footerGraphics.drawRect(0, 0, 127, 19);
            drawTextBox(footerGraphics, value, 0, 1, 1, 126, 18, 8, 3, 0, 1);
            break;
        case 6:
            footerGraphics.setClip(0, 0, 128, 24);
            footerGraphics.setColor(value);
            footerGraphics.fillRect(0, 0, 128, 35);
            return;
        case 7:
            lastFooterText = -2;
            drawFooter(0, 0, 0);
            drawFooter(2, 0, Follower.ammo[0]);
            drawFooter(2, 1, Follower.ammo[1]);
            if (Follower.mode == Follower.MODE_THROW) {
                if (Follower.leader != null) {
                    drawFooter(4, Follower.leader.slot, Follower.leader.hp);
                }
            } else {
                // slotValues entries with 0x800 cleared are sprite indexes; the slots redraw from
                // nextSlot - 1 down to 0.
                for (int slotIdx = Follower.nextSlot; --slotIdx >= 0; drawFooter(3, ((Follower) sprites[Follower.slotValues[slotIdx] & -2049]).slot, ((Follower) sprites[Follower.slotValues[slotIdx] & -2049]).hp)) {
                }
            }
            break;
        case 8:
            if (value == lastFooterText) {
                return;
            }

            lastFooterText = value;
            drawFooter(6, 0, 0);
            footerGraphics.setColor(-9993830);
            footerGraphics.drawLine(0, 1, 128, 1);
            drawTextBox(footerGraphics, value, 0, 1, 1, 126, 18, 8, 3, 0, 1);
        }

        footerGraphics.setClip(0, 0, 128, 20);
        footerGraphics.setColor(65280);
        drawSymbol(footerGraphics, 120, 16, 3);
        timers[7] = 1;
    }



    /**
     * Channel 1 shows the item banner, enters mode 2 for 20 ticks and plays a sound chosen by the
     * text id; channel 0 starts the speech bubble. Neither channel restarts while its own
     * countdown is running.
     */
    public static final void showMessage(int textId, byte channel, int duration) {
        if (channel == 1) {
            if (timers[4] > 0 && messageTimers[channel] > 0) {
                return;
            }

            timers[4] = 1;
            setMode((byte) 2, 20);
            int soundId = -1;
            switch (textId) {
            case 25:
            case 44:
                soundId = 5;
                break;
            case 27:
            case 43:
                soundId = 3;
                break;
            case 28:
            case 29:
                if (Follower.target != null && Follower.target.type == 7) {
                    Follower.pendingAttack = true;
                }

                soundId = 2;
                break;
            case 30:
                soundId = 8;
                break;
            case 33:
            case 34:
            // These ids set sound 6 and then fall through to the shared break. The ids listed below
            // keep sound -1 and stay silent.
            case 35:
                soundId = 6;
            case 31:
            case 32:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            default:
                break;
            }

            startSound(soundId);
        } else {
            if (bubbleActive && messageTimers[channel] > 0) {
                return;
            }

            bubbleActive = true;
        }

        // The gate stays shut until messageTimers[channel] counts down. 20 + duration is stored as a
        // byte, so duration must stay at or below 107 to remain positive.
        messageTimers[channel] = (byte) (20 + duration);
        messageTextIds[channel] = (short) textId;
    }

    /**
     * With an id, builds a player for soundData[id]: ids above 4 as MIDI in slot 0, others as WAV
     * in slot wavIndex, then registers the game as listener on slot 0. With -1, reads /s: an
     * unsigned-byte count, then each sound as a short length and its bytes into soundData. Errors
     * are swallowed.
     */
    static final void loadSound(int soundId) {
        try {
            ByteArrayInputStream player = null;
            int totalSounds;
            if (soundId > -1) {
                System.gc();
                player = new ByteArrayInputStream(soundData[soundId]);
                if (soundId > 4) {
                    players[0] = Manager.createPlayer(player, "audio/midi");
                    players[0].realize();
                } else {
                    players[wavIndex] = Manager.createPlayer(player, "audio/x-wav");
                    players[wavIndex].realize();
                }

                players[0].addPlayerListener(GloftRSL.game);
            } else {
                DataInputStream stream;
                totalSounds = (stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"))).readUnsignedByte();
                players = new Player[1];
                soundData = new byte[totalSounds][];

                for (int len = 0; len < totalSounds; ++len) {
                    int length = readNumber(stream, 1);
                    if (len < 0) {
                        byte[] buf = new byte[length];
                        stream.readFully(buf);
                        player = new ByteArrayInputStream(buf);
                        System.out.println("wav sound are loading............");
                        players[len] = Manager.createPlayer(player, "audio/x-wav");
                        players[len].realize();
                    } else {
                        soundData[len] = new byte[length];
                        stream.readFully(soundData[len]);
                    }

                    System.gc();
                }

                stream.close();
            }

            if (player != null) {
                player.close();
            }
        } catch (Exception ignored) {
        }

        System.gc();
    }

    public static final void startSound(int soundId) {
        System.out.println("1234567890  palying sound .... : " + soundId);

        try {
            // Sound is off unless soundOn is set. Negative ids, such as the -1 from
            // showMessage, play nothing.
            if (!soundOn || soundId < 0) {
                return;
            }

            if (soundId >= 0) {
                // Priority rule: while players[0] is playing (STARTED), an id less than or equal
                // to the current one is dropped. A higher id preempts it.
                if (players[0] != null && soundId <= musicId && (soundId > musicId || players[0].getState() == Player.STARTED)) {
                    return;
                }

                // The same id, if already loaded, is restarted without reloading.
                if (null != players[0]) {
                    if (musicId != soundId) {
                        stopSound(0);
                        loadSound(soundId);
                    }
                } else {
                    loadSound(soundId);
                }

                players[0].start();
                musicId = soundId;
            } else {
                if (soundId <= lastSfxId && (soundId > lastSfxId || players[lastSfxId].getState() == Player.STARTED)) {
                    return;
                }

                stopSound(lastSfxId);
                System.out.println("playin " + soundId + " at 2nd sound start method");
                players[soundId].start();
                lastSfxId = soundId;
            }
        } catch (Exception ignored) {
        }

    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // Clearing musicId lets the next sound pass the priority check in startSound.
            if (event == END_OF_MEDIA || event == STOPPED) {
                player.removePlayerListener(GloftRSL.game);

                player.close();

                musicId = -1;
            }
        } catch (Exception ignored) {
        }

    }


    public static final void stopSound(int soundId) {
        try {
            if (soundId >= 0 && players != null && players[soundId] != null) {
                if (soundId == 0) {
                    // A player already closed by playerUpdate (CLOSED) is only dropped, because
                    // stop on a closed player throws.
                    if (players[soundId].getState() != Player.CLOSED) {
                        System.out.println("4444444000000000sound stopping continue........." + players.length);
                        players[soundId].removePlayerListener(GloftRSL.game);
                        players[soundId].stop();
                        players[soundId].close();
                    }

                    players[soundId] = null;
                    musicId = -1;
                    System.gc();
                } else {
                    System.out.println("sound stopping entered.........");
                    players[soundId].deallocate();
                    lastSfxId = -1;
                }
            }

        } catch (Exception ex) {
            System.out.println("exception ex : " + ex);
        }
    }

    // The back buffer is a wrap-around tile cache: only newly exposed columns and rows are redrawn
    static final void drawTiles(Graphics gfx) {
        // The left column rounds toward negative infinity: cameraX -5 with 16-pixel cells gives
        // -1, not 0. The view spans 128 / cellSize + 1 columns past it.
        int left = cameraX / cellSize;
        if (cameraX < 0 && cameraX % cellSize != 0) {
            --left;
        }

        int right = left + (128 / cellSize + 1);
        int top = cameraY / cellSize;
        if (cameraY < 0 && cameraY % cellSize != 0) {
            --top;
        }

        int bottom = top + (140 / cellSize + 1);
        // redrawTiles forces a full redraw of the visible range and resets the cached grid bounds.
        if (redrawTiles) {
            redrawTiles = false;
            drawTileRange(bufferGraphics, left, top, right, bottom);
            cacheLeft = left;
            cacheTop = top;
            cacheRight = right;
            cacheBottom = bottom;
        }

        int xStart;
        int xEnd;
        // Columns are refreshed before rows, and cacheLeft/cacheRight are updated first, so the row pass uses the
        // new column span.
        if (cacheLeft != left) {
            if (cacheLeft < left) {
                xStart = cacheRight + 1;
                xEnd = right;
            } else {
                xStart = left;
                xEnd = cacheLeft - 1;
            }

            drawTileRange(bufferGraphics, xStart, top, xEnd, bottom);
            cacheLeft = left;
            cacheRight = right;
        }

        int yStart;
        int yEnd;
        if (cacheTop != top) {
            if (cacheTop < top) {
                yStart = cacheBottom + 1;
                yEnd = bottom;
            } else {
                yStart = top;
                yEnd = cacheTop - 1;
            }

            drawTileRange(bufferGraphics, left, yStart, right, yEnd);
            cacheTop = top;
            cacheBottom = bottom;
        }

        // The view's corners mapped into the buffer; when the view wraps an edge, two or four
        // pieces are copied. Example: bufWidth 160 and cameraX 100 give 100 and 68, so buffer
        // columns 100-159 go to x 0 and 0-67 to x 60.
        xStart = (cameraX + bufWidth) % bufWidth;
        yStart = (cameraY + bufHeight) % bufHeight;
        xEnd = (cameraX + 128) % bufWidth;
        yEnd = (cameraY + 140) % bufHeight;
        if (xEnd > xStart) {
            if (yEnd > yStart) {
                drawTileImage(gfx, xStart, yStart, 128, 140, 0, 0);
            } else {
                drawTileImage(gfx, xStart, yStart, 128, 140 - yEnd, 0, 0);
                drawTileImage(gfx, xStart, 0, 128, yEnd, 0, 140 - yEnd);
            }
        } else if (yEnd > yStart) {
            drawTileImage(gfx, xStart, yStart, 128 - xEnd, 140, 0, 0);
            drawTileImage(gfx, 0, yStart, xEnd, 140, 128 - xEnd, 0);
        } else {
            drawTileImage(gfx, xStart, yStart, 128 - xEnd, 140 - yEnd, 0, 0);
            drawTileImage(gfx, xStart, 0, 128 - xEnd, yEnd, 0, 140 - yEnd);
            drawTileImage(gfx, 0, yStart, xEnd, 140 - yEnd, 128 - xEnd, 0);
            drawTileImage(gfx, 0, 0, xEnd, yEnd, 128 - xEnd, 140 - yEnd);
        }

    }

    /**
     * Column and row ranges are inclusive. The map is mapWidth columns by mapHeight rows, and
     * off-map cells are painted black.
     */
    static final void drawTileRange(Graphics gfx, int col0, int row0, int col1, int row1) {
        int px = (col0 * cellSize + bufWidth) % bufWidth;
        int py = (row0 * cellSize + bufHeight) % bufHeight;

        for (int row = row0; row <= row1; ++row) {
            int cellX = px;

            for (int col = col0; col <= col1; ++col) {
                int index;
                if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
                    index = -1;
                } else {
                    index = row * mapWidth + col;
                }

                gfx.setClip(cellX, py, cellSize, cellSize);
                byte tile;
                if (index >= 0 && (tile = tileMap[index]) != -1) {
                    byte flags = tileFlags[index];
                    // Bit 7 of a tile mirrors it. The low 7 bits index tileSheet,
                    // which holds tilesPerRow tiles per row.
                    boolean flipped = (tile & '\u0080') != 0;
                    // Cells flagged 32 are painted black, unless the level is shown in a menu box.
                    if (!dialogOpen && (flags & 32) == 32) {
                        gfx.setColor(0);
                        gfx.fillRect(cellX, py, cellSize, cellSize);
                    } else {
                        int transform = Sprite.TRANS_NONE;
                        int imageTile = tile & 127;
                        int imageRow = imageTile / tilesPerRow;
                        int imageCol = imageTile % tilesPerRow;
                        int srcY = imageRow * cellSize;
                        int srcX = imageCol * cellSize;
                        if (flipped) {
                            transform = Sprite.TRANS_MIRROR;
                        }


                        gfx.setClip(cellX, py, cellSize, cellSize);
                        gfx.drawRegion(tileSheet, srcX, srcY, cellSize, cellSize, transform, cellX, py, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    gfx.setColor(0);
                    gfx.fillRect(cellX, py, cellSize, cellSize);
                }

                cellX += cellSize;
                if (cellX >= bufWidth) {
                    cellX -= bufWidth;
                }
            }

            py += cellSize;
            if (py >= bufHeight) {
                py -= bufHeight;
            }
        }

    }

    /**
     * Clips to the destination rectangle and offsets the whole buffer image so that (srcX, srcY)
     * lands at (destX, destY).
     */
    static final void drawTileImage(Graphics gfx, int srcX, int srcY, int width, int height, int destX, int destY) {
        gfx.setClip(destX, destY, width, height);
        gfx.drawImage(bufferImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Checks the store list first, so that reading does not create a missing RECORD store.
     */
    public static final void loadBestScores() {
        bestScores = new int[levelCount];
        String[] storeNames;
        if ((storeNames = RecordStore.listRecordStores()) != null) {
            boolean hasSave = false;

            int recordCount;
            for (recordCount = 0; recordCount < storeNames.length; ++recordCount) {
                if (storeNames[recordCount].compareTo("RECORD") == 0) {
                    hasSave = true;
                    break;
                }
            }

            if (hasSave) {
                try {
                    RecordStore store = RecordStore.openRecordStore("RECORD", false);
                    // Record 1 holds the unlockedLevel byte followed by one int per level. A short
                    // or missing record leaves the remaining scores at 0.
                    byte[] data = store.getRecord(1);
                    store.closeRecordStore();
                    DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
                    unlockedLevel = reader.readByte();

                    for (recordCount = 0; recordCount < bestScores.length; ++recordCount) {
                        bestScores[recordCount] = reader.readInt();
                    }

                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * Writes unlockedLevel and one int per level into record 1, adding the record when the store
     * is empty.
     */
    public static final void saveBestScores() {
        if (bestScores != null) {
            try {
                byte[] data;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream writer = new DataOutputStream(buffer);
                writer.writeByte(unlockedLevel);

                for (int rs = 0; rs < bestScores.length; ++rs) {
                    writer.writeInt(bestScores[rs]);
                }

                data = buffer.toByteArray();
                RecordStore store;
                if ((store = RecordStore.openRecordStore("RECORD", true)).getNumRecords() < 1) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }

                buffer.close();
                writer.close();
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

    }


    /**
     * Example from a score of 0: 120 seconds, counters 2, 4 and 5 at 3, 2 and 1, four survivors
     * with 250 hit points, and counter 6 at 0 give -120 + 300 + 100 + 100 + 4000 + 2500 = 6880. A
     * negative result becomes 0.
     */
    public static final void tallyScore() {
        statCounters[9] -= statCounters[1];
        statCounters[9] += statCounters[2] * 100 + statCounters[4] * 50 + statCounters[5] * 100;
        statCounters[9] += statCounters[7] * 1000 + statCounters[8] * 10;
        statCounters[9] += statCounters[6] * 1000;
        statCounters[9] = Math.max(statCounters[9], 0);
    }

    /**
     * Runs on the event thread and only ORs masks; latchKeys applies them at the next tick.
     */
    protected final void keyPressed(int code) {
        int mask = keyMask(code);
        keysPressed |= mask;
    }

    /**
     * A repeat counts as a fresh press.
     */
    protected final void keyRepeated(int code) {
        int mask = keyMask(code);
        keysPressed |= mask;
    }

    protected final void keyReleased(int code) {
        int mask = keyMask(code);
        keysReleased |= mask;
    }

    /**
     * Once per frame, presses collected in keysPressed and releases in keysReleased become keyState. A
     * key pressed and released within one frame still reads as down for that frame and is cleared
     * on the next latch.
     */
    static final void latchKeys() {
        // Example: KEY_NUM2 pressed and released within one frame gives held 64; keyState gains
        // 64, and keysReleased keeps 64 so the next latch clears it.
        int held = keysPressed & keysReleased;
        keyState |= keysPressed;
        keyState &= ~keysReleased;
        keyState |= held;
        keysPressed = 0;
        keysReleased = held;
    }

    /**
     * Maps each key code to one bit. Callers test combined masks: 4098 for KEY_NUM8 or codes -2/6,
     * 65 for KEY_NUM2 or -1/1, 260 for KEY_NUM4 or -3/2, and 1032 for KEY_NUM6 or -4/5.
     */
    static final int keyMask(int keyCode) {
        int mask;
        switch (keyCode) {
        case -7:
        case 22:
            mask = 131072;
            break;
        case -6:
        case 21:
            mask = 65536;
            break;
        case -5:
        case 20:
            mask = 262144;
            break;
        case -4:
        case 5:
            mask = 8;
            break;
        case -3:
        case 2:
            mask = 4;
            break;
        case -2:
        case 6:
            mask = 2;
            break;
        case -1:
        case 1:
            mask = 1;
            break;
        case KEY_POUND:
            mask = 32768;
            break;
        case KEY_STAR:
            mask = 16384;
            break;
        case KEY_NUM0:
            mask = 16;
            break;
        case KEY_NUM1:
            mask = 32;
            break;
        case KEY_NUM2:
            mask = 64;
            break;
        case KEY_NUM3:
            mask = 128;
            break;
        case KEY_NUM4:
            mask = 256;
            break;
        case KEY_NUM5:
            mask = 512;
            break;
        case KEY_NUM6:
            mask = 1024;
            break;
        case KEY_NUM7:
            mask = 2048;
            break;
        case KEY_NUM8:
            mask = 4096;
            break;
        case KEY_NUM9:
            mask = 8192;
            break;
        default:
            mask = 0;
        }

        return mask;
    }

    /**
     * True when any bit of key is down; consuming clears every bit of key, so 4098 clears both of
     * its keys.
     */
    public static final boolean consumeKey(int key, boolean consume) {
        boolean down;
        if ((down = (keyState & key) != 0) && consume) {
            keyState &= ~key;
        }

        return down;
    }

    /**
     * A set power is cleared. Power 7 replaces the whole mask with the value 7 (bits 0-2); others
     * just set their own bit.
     */
    public static final void togglePower(int power) {
        if (hasPower(power)) {
            powerBits &= ~(1 << power);
        } else if (power == 7) {
            powerBits = power;
        } else {
            powerBits |= 1 << power;
        }

    }

    public static final boolean hasPower(int power) {
        return (powerBits & 1 << power) != 0;
    }

    // Element 0 of each sequence holds the position of the next key to match
    public static final void checkCombo(int keyMask) {
        if (keyMask != 0) {
            for (int seq = 0; seq < cheatSequences.length; ++seq) {
                int match = cheatSequences[seq][0];
                // A key matching the expected entry advances the position. Any other key restarts
                // it at 1 without counting itself, even if it is the sequence's first key.
                if ((keyMask & cheatSequences[seq][match]) != 0) {
                    ++match;
                    if (match == cheatSequences[seq].length) {
                        // Sequence 3 unlocks every level, 2 also refills both ammo slots to 4, 4
                        // wins the level and 5 loses it.
                        if (seq == 3) {
                            unlockedLevel = (byte) (levelCount - 1);
                        } else if (seq == 2) {
                            Follower.ammo[0] = 4;
                            Follower.ammo[1] = 4;
                            drawFooter(2, 0, Follower.ammo[0]);
                            drawFooter(2, 1, Follower.ammo[1]);
                        } else if (seq == 4) {
                            endLevel(Follower.leader, 1);
                        } else if (seq == 5) {
                            endLevel(Follower.leader, -1);
                        }

                        // Only sequences 0-2 toggle the power of the same number and show message
                        // 37.
                        if (seq < 3) {
                            togglePower(seq);
                            showMessage(37, (byte) 1, 0);
                        }

                        match = 1;
                    }
                } else {
                    match = 1;
                }

                cheatSequences[seq][0] = match;
            }
        }

    }

    /**
     * Saves a checkpoint. A non-negative sourceSprite first enables and activates the sprite named
     * by its params[3], setting flags 16 and 512. Each sprite then saves its own state for
     * restartLevel to restore.
     */
    public static final void storeLevelState(int sourceSprite) {
        if (sourceSprite >= 0) {
            deltaX = sprites[sourceSprite].params[3];
            if (deltaX >= 0) {
                sprites[deltaX].flags |= 16;
                sprites[deltaX].flags |= 512;
                sprites[deltaX].activate(true);
            }
        }

        checkpointHeader[0] = (short) sourceSprite;
        checkpointHeader[1] = (short) Follower.chainLength;
        checkpointHeader[2] = currentObjective.id;
        checkpointHeader[6] = (short) Actor.levelState;
        checkpointHeader[7] = (short) Follower.ammo[0];
        checkpointHeader[8] = (short) Follower.ammo[1];
        checkpointHeader[9] = (short) Actor.levelFlags;
        if (cameraFocus != null) {
            checkpointHeader[10] = cameraFocus.id;
        } else {
            checkpointHeader[10] = -1;
        }

        // statCounters[1..9] are copied, not index 0. Entries 3-5 of checkpointHeader aren't written
        // here.
        System.arraycopy(statCounters, 1, savedStats, 0, 9);
        System.arraycopy(Follower.slotValues, 0, savedSlots, 0, 4);
        hasCheckpoint = true;

        for (int sprite = 0; sprite < sprites.length; ++sprite) {
            if (sprites[sprite] != null) {
                sprites[sprite].saveState();
            }
        }

    }

    public static final void restartLevel() {
        // Does nothing unless hasCheckpoint is set; handleCommand case 6 clears it before loading a
        // level.
        if (hasCheckpoint) {
            clearLevel();
            // Bucket lists are emptied so that restored sprites relink from scratch.
            for (int i = 0; i < actorGrid.length; i++) {
                for (int j = 0; j < actorGrid[i].length; j++) {
                    actorGrid[i][j] = null;
                }
            }
            drawFooter(0, 0, 0);
            footerGraphics.setClip(0, 0, 128, 20);
            footerGraphics.setColor(76870);
            footerGraphics.fillRect(0, 0, 128, 20);
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].restoreState();
                }
            }
            // powerBits is held at 0 while followers are reset and rebuilt, then restored below.
            int savedPowers = powerBits;
            powerBits = 0;
            for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
                follower.restoreState();
            }
            Follower.leader = null;
            // Saved followers are restored, flagged 0x208, cleared of 0x8400, activated and turned
            // to direction 0.
            for (int i = 0; i < savedSlots.length; i++) {
                short entry;
                if ((entry = savedSlots[i]) >= 0) {
                    Follower unit;
                    (unit = (Follower) sprites[entry & ~0x800]).restoreState();
                    unit.flags |= 0x208;
                    unit.flags &= ~0x8400;
                    unit.activate(true);
                    unit.dir = 0;
                }
            }
            // entries flagged with 0x800 start out removed from play
            for (int i = 0; i < savedSlots.length; i++) {
                short entry;
                if ((entry = savedSlots[i]) > 0 && (entry & 0x800) == 2048) {
                    Follower unit = (Follower) sprites[entry & ~0x800];
                    unit.hit(null, 100);
                    unit.flags |= 0x1000000;
                    activeSprites.removeElement(unit);
                }
            }
            if (Follower.leader.phase != 8) {
                Follower.regroup();
            }
            if (Follower.grabbed == null) {
                Follower.holdTimer = 0;
            }
            powerBits = savedPowers;
            restartCount++;
            currentObjective = sprites[checkpointHeader[2]];
            phase = 0;
            Actor.levelFlags = checkpointHeader[9];
            Actor.levelState = checkpointHeader[6];
            Follower.ammo[0] = checkpointHeader[7];
            Follower.ammo[1] = checkpointHeader[8];
            drawFooter(2, 0, Follower.ammo[0]);
            drawFooter(2, 1, Follower.ammo[1]);
            System.arraycopy(savedSlots, 0, Follower.slotValues, 0, 4);
            // The first retry takes 2000 off the saved score (savedStats[8] is statCounters[9]),
            // and that stays for later retries.
            if (restartCount == 1) {
                savedStats[8] -= 2000;
            }
            // savedStats[1..8] are copied to statCounters[2..9].
            System.arraycopy(savedStats, 1, statCounters, 2, 8);
            Follower.hero.posX = (short) (Follower.leader.posX + 16 * Actor.dirX[Follower.leader.dir]);
            Follower.hero.posY = (short) (Follower.leader.posY + 16 * Actor.dirY[Follower.leader.dir]);
            // The camera centres on the leader and is clamped to the map.
            cameraX = (short) (Follower.leader.posX - 64);
            cameraY = (short) (Follower.leader.posY - 70);
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
            }
            timers[3] = 0;
            timers[15] = 0;
            redrawTiles = true;
            screenState = 0;
            setMode((byte) 0, 0);
            bubbleActive = false;
            for (int i = 0; i < 2; i++) {
                messageTimers[i] = 0;
            }
            // At the first objective its partner takes its place, and timers[5] and objectiveDelay
            // are read from that partner.
            if (currentObjective == firstObjective) {
                currentObjective = firstObjective.partner;
            } else if (checkpointHeader[10] >= 0) {
                cameraFocus = sprites[checkpointHeader[10]];
            }
            timers[5] = currentObjective.params[7];
            objectiveDelay = currentObjective.params[10];
            // The retry opens with a mode-3 camera pass lasting the objective's delay, or 20 ticks
            // when the delay is negative.
            setMode((byte) 3, objectiveDelay < 0 ? 20 : objectiveDelay);
            Session.stepCount = 0;
            Session.stepTotal = 0;
        }
    }

    /**
     * Resets per-level runtime state without freeing level data, so releaseLevel and restartLevel
     * both use it; every effect slot is marked free with -1.
     */
    static final void clearLevel() {
        Actor.eventCount = 0;
        Actor.eventTimer = 0;
        timers[2] = 0;
        spriteEffects[0] = 0;
        lineEffects[0] = 0;
        for (int i = 0; i < 10; i++) {
            spriteEffects[i * 3 + 3] = -1;
            lineEffects[i * 3 + 3] = -1;
        }
        carryHint = false;
        cameraFocus = null;
        trackTime = -1;
        cutsceneTracks = null;
        heroActor = null;
        markedFollower = null;
        Follower.chainLength = 0;
        Follower.nextSlot = 0;
        Follower.leader = null;
        Follower.grabbed = null;
        activeSprites.removeAllElements();
        pendingSprites.removeAllElements();
        Actor.spawnQueue.removeAllElements();
        Actor.removeQueue.removeAllElements();
        System.gc();
        activeSprites.trimToSize();
        pendingSprites.trimToSize();
        Actor.spawnQueue.trimToSize();
        Actor.removeQueue.trimToSize();
        pathLength = 0;
        pathIndex = 0;
    }

    private static void playTracks(short[][] tracks, int time) {
        for (int i = 0; i < tracks.length; i++) {
            playTrack(tracks[i], time);
        }
    }

    // A track is an actor index followed by keyframes of four values: time, x, y, flags.
    private static void playTrack(short[] track, int time) {
        if ((track[0] & 0x8000) == 0) {
            Actor actor = sprites[track[0]];
            int current = -1;
            int upcoming = -1;
            // current ends as the last key at or before time, and upcoming as the first key after
            // it, -1 past the end.
            for (int k = 1; k < track.length; k += 4) {
                if (time < track[k + 0]) {
                    upcoming = k;
                    break;
                }
                current = k;
            }
            short keyFlags;
            // Key flags: 0x4000 hides the actor and restores its saved state, 0x8000 clears
            // visibility flag 0x200, 0x2000 sets flag 1, and the low byte is the animation, played
            // from the key's time.
            if (((keyFlags = track[current + 3]) & 0x4000) != 0) {
                actor.setHidden(true);
                actor.restoreState();
                return;
            }
            if ((keyFlags & 0x8000) != 0) {
                actor.flags &= ~0x200;
            } else {
                actor.flags |= 0x200;
                if ((actor.flags & 0x8000) != 0) {
                    actor.setHidden(false);
                }
            }
            if ((keyFlags & 0x2000) != 0) {
                actor.flags |= 1;
            } else {
                actor.flags &= ~1;
            }
            int targetX = actor.posX;
            int targetY = actor.posY;
            // Actors with flag 0x20 cover a share of the gap on each tick: 30 pixels with 3 ticks
            // left moves 10.
            if ((actor.flags & 0x20) != 0 && upcoming > 0) {
                targetX += (track[upcoming + 1] - targetX) / (track[upcoming + 0] - time);
                targetY += (track[upcoming + 2] - targetY) / (track[upcoming + 0] - time);
            }
            actor.setAnimation(track[current + 3] & 0xff, time - track[current + 0], targetX, targetY);
            actor.update();
            // For kind 22 the track drives sequencing. Running past the last key ends the
            // sequence, and keys at most one tick apart turn on redrawTiles.
            if (actor.type == 22) {
                if (upcoming < 0) {
                    tracksDone = true;
                    return;
                }
                if (track[upcoming + 0] - track[current + 0] <= 1) {
                    redrawTiles = true;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Runs one menu tick: more-games handling on screen 5 of set 0, then the screen's triggers,
     * then its menu keys. keyState is cleared at the end so unread keys do not carry into the next
     * tick.
     */
    public static final void updateMenus() {
        menuFrame++;
        if (resumedFromDownload) {
            startSound(9);
            lastTimeStamp = System.currentTimeMillis();
            System.out.println("title played");
            resumedFromDownload = false;
        }
        if (paused) {
            highlightIndex = 0;
        }
        if (currentScreen == 6) {
            drawEnabled = true;
        }
        if (currentScreen > 9) {
            drawEnabled = true;
        }
        if (currentScreen == 4 && highlightIndex == 2) {
            drawEnabled = true;
        }
        if (hasUrlsFlag && !moreGamesVisited && currentScreen == 4 && menuSet == 0) {
            drawScene(mainGraphics);
            drawNewBadge(mainGraphics);
        }
        if (screenState == 2 && menuSet == 0 && currentScreen == 5) {
            switch (moreGamesStep) {
                case 0:
                    loadMoreGamesImages();
                    moreGamesStep++;
                    drawMoreGamesPage(mainGraphics);
                    break;
                case 1:
                    drawMoreGamesPage(mainGraphics);
                    break;
                case 2:
                    launchDownloadUrl(mainGraphics);
                    break;
            }
        }
        animTick++;
        int triggerType, triggerArg, sx, sy;
        byte sceneBytes[] = screenTriggers[currentScreen];
        // Scene triggers come as byte pairs. The first byte picks a (type, arg) pair from
        // triggerTable and the second a (command, arg) pair from commandTable. The first trigger
        // that fires runs its command and ends the tick, so menu input is not read on that tick.
        for (int k = 0; k < sceneBytes.length; k += 2) {
            triggerType = triggerTable[sceneBytes[k] << 1];
            triggerArg = triggerTable[(sceneBytes[k] << 1) + 1];
            sx = commandTable[sceneBytes[k + 1] << 1];
            sy = commandTable[(sceneBytes[k + 1] << 1) + 1];
            if (checkTrigger(triggerType, triggerArg)) {
                drawEnabled = true;
                handleCommand(sx, sy);
                return;
            }
        }
        if (menuSet == 0 && (currentScreen == 2 || currentScreen == 3) && tickCounter % 5 == 0 && !introPlayed) {
            startSound(9);
            introPlayed = true;
            titlePlayed = true;
        }
        int menuId = screenTable[(currentScreen << 1) + 1];
        if (menuId != -1) {
            short[][] menu = menuItems[menuId];

            checkCombo(keyState);
            // Down (4098) and up (65) move the highlight. With hasUrlsFlag off, item 1 of menu 0
            // in set 0 is skipped over.
            if (consumeKey(4098, true)) {
                drawEnabled = true;
                highlightIndex++;

                if (!hasUrlsFlag && menuSet == 0 && menuId == 0 && highlightIndex == 1) {
                    highlightIndex++;
                }
                keyState = 0;
            } else if (consumeKey(65, true)) {
                drawEnabled = true;
                highlightIndex--;

                if (!hasUrlsFlag && menuSet == 0 && menuId == 0 && highlightIndex == 1) {
                    highlightIndex--;
                }
                keyState = 0;
            }
            int lastItem = menu.length - 1;
            // On screen 9 only entries up to unlockedLevel can be reached.
            if (menuSet == 0 && currentScreen == 9) {
                lastItem = unlockedLevel;
            }
            // The highlight wraps: below 0 to lastItem, and past lastItem to 0.
            if (highlightIndex < 0) {
                highlightIndex = lastItem;
            } else if (highlightIndex > lastItem) {
                highlightIndex = 0;
            }
            // The select masks (393728) act only on items whose field 0 is 1. Field 2 names a
            // command pair, and commands other than 2 play click sound 0 first. Menu 0 of set 0
            // remembers the item through pushSlot.
            if (consumeKey(393728, true) && menu[highlightIndex][0] == 1) {
                drawEnabled = true;
                if (menu[highlightIndex][2] != -1) {
                    sx = commandTable[menu[highlightIndex][2] << 1];
                    sy = commandTable[(menu[highlightIndex][2] << 1) + 1];
                    if (menuId == 0 && menuSet == 0) {
                        pushSlot(menuId, highlightIndex);
                    }
                    if (sx != 2) {
                        stopSound(0);
                        startSound(0);
                    }
                    handleCommand(sx, sy);
                }
            }
            if (consumeKey(512, true)) {
                drawEnabled = true;
                System.out.println("2 Pressed 5");
            }
        }
        keyState = 0;
        if (menuId == 0 && menuSet == 2) {
            isWaitingAudio = false;
            if (savedMenuIndex == -1) {
                savedMenuIndex = highlightIndex;
            }
        }
    }

    /**
     * Pops the remembered item only when the top entry belongs to this menu; otherwise returns -1.
     */
    public static final int popSlot(int screen) {
        if (stackTop > -1 && screenStack[stackTop][0] == screen) {
            return screenStack[stackTop--][1];
        }
        return -1;
    }

    /**
     * Updates the top entry when it belongs to the same menu, otherwise pushes a new one; the
     * stack holds five entries.
     */
    public static final void pushSlot(int screen, int index) {
        if (stackTop != -1 && screen == screenStack[stackTop][0]) {
            screenStack[stackTop][1] = index;
            return;
        }
        screenStack[++stackTop][0] = screen;
        screenStack[stackTop][1] = index;
    }

    /**
     * Switches the menus to targetScreen: screenState becomes 2, keys and scroll state reset, the
     * highlight is chosen, and updateMenus runs at once for the new screen.
     */
    public final static void changeScreen(int targetScreen) {
        if (menuSet == 0 && targetScreen == 4 || menuSet == 2 && targetScreen == 0) {
            savedMenuIndex = -1;
        }
        if (consumeKey(512, true)) {
            drawEnabled = true;
        }
        if (targetScreen == 4 && titlePlayed) {
            introPlayed = false;
            titlePlayed = false;
        }
        if (targetScreen != 9) {
            drawEnabled = true;
            levelSelectRedraw = true;
        } else if (levelSelectRedraw) {
            levelSelectRedraw = false;
            drawEnabled = true;
        }
        System.gc();
        keyState = 0;
        screenState = 2;
        Follower.doubleStep = false;
        currentScreen = targetScreen;
        tickerX = 0;
        scrollOffset = 999;
        tickerTextId = -1;
        animTick = -1;
        short menuId = screenTable[(currentScreen << 1) + 1];
        // An index held in savedMenuIndex takes precedence over the stack. If neither yields one,
        // the menu's default from menuLayouts is used.
        if (savedMenuIndex == -1) {
            highlightIndex = popSlot(menuId);
        } else {
            isWaitingAudio = false;
            highlightIndex = savedMenuIndex;
        }
        if (highlightIndex == -1 && menuId != -1) {
            highlightIndex = menuLayouts[menuId][0];
        }
        if (targetScreen == 0 && menuSet == 0) {
            highlightIndex = 1;
            saveMoreGamesFlag(false);
        }
        if (targetScreen >= 5 && targetScreen <= 8 || targetScreen == 14) {
            introPlayed = true;
        }
        moreGamesStep = 0;
        updateMenus();
    }

    /**
     * Menu commands: 0 leaves the menus for screenState arg, 1 changes screen, 2 toggles sound, 4
     * starts level arg, 6 loads menu set arg and shows its screen 0, 14 sets sound from the
     * highlighted item, 15 clears progress.
     */
    public final static void handleCommand(int cmd, int arg) {
        switch (cmd) {
            case 0:
                screenState = (byte) arg;
                stackTop = -1;
                dialogOpen = false;
                // Leaving the pre-play screen of set 2 after loading (phase 3) presses 0x40200 for
                // the world, drops the box image, runs one update and starts the level's music, 13
                // + levelIndex.
                if (2 == menuSet && currentScreen == 0 && phase == 3) {
                    keyState |= 0x40200;
                    levelBoxGraphics = null;
                    levelBoxImage = null;
                    updatePhase();
                    stopSound(0);
                    startSound(13 + levelIndex);
                }
                redrawTiles = true;
                timers[7] = 1;
                return;
            case 1:
                savedMenuIndex = -1;
                highlightIndex = -1;
                changeScreen(arg);
                if (0 == menuSet) {
                    if (arg != 4 && arg != 2) {
                        break;
                    }
                    lastTimeStamp = System.currentTimeMillis();
                    if (!introPlayed) {
                        startSound(9);
                        return;
                    }
                    break;
                } else if (2 == menuSet && arg == 0) {
                    startSound(12);
                    return;
                } else {
                    break;
                }
            case 2:
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSound(0);
                    return;
                }
                if (menuSet == 0) {
                    lastTimeStamp = System.currentTimeMillis();
                    startSound(9);
                    return;
                }
                startSound(0);
                return;
            case 4:
                lastTimeStamp = System.currentTimeMillis();
                isWaitingAudio = true;
                // The old level is freed before menu set 2 loads; trigger type 2 then loads the
                // new one step by step.
                levelIndex = (byte) arg;
                releaseLevel();
                loadMenuSet(2);
                changeScreen(1);
                return;
            case 6:
                hasCheckpoint = false;
                loadMenuSet(arg);
                changeScreen(0);
                return;
            case 14:
                // Choosing item 0 turns soundOn on and any other item turns it off, before the
                // screen change.
                soundOn = highlightIndex == 0;
                handleCommand(1, arg);
                return;

            // Resets unlockedLevel and every best score, saves them, and returns to screen 4.
            case 15:
                unlockedLevel = 0;
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = 0;
                }
                saveBestScores();
                handleCommand(1, 4);
                return;
            default:
                return;
        }
    }

    /**
     * Type 0 fires once animTick passes arg; type 1 fires when key mask arg is pressed, consuming
     * it.
     */
    public final static boolean checkTrigger(int type, int arg) {
        switch (type) {
            case 0:
                if (animTick > arg) {
                    return true;
                }
                break;
            case 1:
                if (consumeKey(arg, true)) {
                    return true;
                }
                break;
            case 2:
                loadStep(levelIndex);
                // Fires once loadProgress reaches 100, the value case 18 of drawShapes draws as a
                // full bar. It then clears the counter and the input flags so play starts from a
                // clean state.
                if (loadProgress == 100) {
                    loadProgress = 0;
                    updatePhase();
                    redrawTiles = true;
                    bubbleActive = false;
                    for (int j = 0; j < 2; j++) {
                        messageTimers[j] = 0;
                    }
                    return true;
                }
                break;
            case 3:
                // Type 3 never fires. It only sets the pause item's value to 6 or 7 to match
                // soundOn, in the item row chosen by menuSet.
                short menuId = screenTable[(currentScreen << 1) + 1];
                short item[];
                if (menuSet == 0) {
                    item = menuItems[menuId][2];
                } else {
                    item = menuItems[menuId][4];
                }
                if (soundOn) {
                    item[1] = 6;
                    break;
                }
                item[1] = 7;
                break;
        }
        return false;
    }

    /**
     * Each case draws three lines 1, 3 and 5 pixels long as a triangle with its tip at (x, y+2) or
     * (x+2, y). Cases 1 and 3 step back by 2 between lines, so the shape grows left or up instead
     * of right or down.
     */
    static final void drawSymbol(Graphics graphics, int x, int y, int direction) {
        switch (direction) {
            case 0:
                graphics.drawLine(x + 0, y + 2, x + 0, y + 2);
                graphics.drawLine(x + 1, y + 1, x + 1, y + 3);
                graphics.drawLine(x + 2, y + 0, x + 2, y + 4);
                return;
            case 1:
                graphics.drawLine(x + 0, y + 2, x + 0, y + 2);
                x -= 2;
                graphics.drawLine(x + 1, y + 1, x + 1, y + 3);
                x -= 2;
                graphics.drawLine(x + 2, y + 0, x + 2, y + 4);
                return;
            case 2:
                graphics.drawLine(x + 2, y + 0, x + 2, y + 0);
                graphics.drawLine(x + 1, y + 1, x + 3, y + 1);
                graphics.drawLine(x + 0, y + 2, x + 4, y + 2);
                return;
            case 3:
                graphics.drawLine(x + 2, y + 0, x + 2, y + 0);
                y -= 2;
                graphics.drawLine(x + 1, y + 1, x + 3, y + 1);
                y -= 2;
                graphics.drawLine(x + 0, y + 2, x + 4, y + 2);
                break;
        }
    }

    /**
     * Draws piece e part by part, resetting the clip to the screen for each: 1 line, 2 rectangle,
     * 3 filled rectangle, 9 and 10 text, 14 menu actor, 15 another piece, 16 triangle, 17 soft-key
     * labels, 18 progress bar, 19 colour, 22 text style, 24 counter, 25 gradient, 27 stripes, 28
     * level box, 29 world, 30 text box, 31 ticker, 32 scrolling text, 34 counter text, 36 score
     * table.
     */
    public final static void drawShapes(Graphics graphics, int e) {
        for (int j = 0; j < pieceTypes[e].length; j++) {
            short ai[] = pieceCoords[e][j];
            graphics.setClip(0, 0, 128, 160);
            switch (pieceTypes[e][j]) {
                case 1:
                    graphics.drawLine(ai[0], ai[1], ai[2], ai[3]);
                    break;
                case 2:
                    graphics.drawRect(ai[0], ai[1], ai[2], ai[3]);
                    break;
                case 3:
                    graphics.fillRect(ai[0], ai[1], ai[2], ai[3]);
                    break;
                case 9:
                case 10:
                    drawTextEntry(graphics, ai[0], ai[1], ai[2], ai[3], textStyle, textMode);
                    break;
                case 14:
                    drawActor(graphics, ai[0], ai[1], ai[2], ai[3], ai[4]);
                    break;
                case 15:
                    drawShapes(graphics, ai[0]);
                    break;
                case 16:
                    graphics.fillTriangle(ai[0], ai[1], ai[2], ai[3], ai[4], ai[5]);
                    break;
                case 17:
                    drawTextEntry(graphics, ai[0], 1, 153, 20, 4096, 0);
                    drawTextEntry(graphics, ai[1], 128, 153, 24, 4096, 0);
                    break;
                case 18:
                    // The bar fill is loadProgress percent of the width ai[3]; for example, 40
                    // percent of 50 pixels gives 20. The black outline is drawn after the fill.
                    int barWidth = (loadProgress * ai[3]) / 100;
                    graphics.fillRect(ai[1], ai[2], barWidth, ai[4]);
                    graphics.setColor(0);
                    graphics.drawRect(ai[1] - 1, ai[2] - 1, ai[3] + 2, ai[4] + 1);
                    break;
                case 19:
                    graphics.setColor(colorTable[ai[0]]);
                    break;
                case 22:
                    // The low nibble sets textMode and the high nibble picks one of four textStyle
                    // values. Other high nibbles leave textStyle unchanged.
                    textMode = ai[0] & 0xf;
                    int alignMode;
                    if ((alignMode = ai[0] >> 4) == 0) {
                        textStyle = 0x1001;
                        break;
                    }
                    if (alignMode == 1) {
                        textStyle = 0x1000;
                        break;
                    }
                    if (alignMode == 2) {
                        textStyle = 1;
                        break;
                    }
                    if (alignMode == 3) {
                        textStyle = 0;
                    }
                    break;
                case 24:
                    if (0 == menuSet && currentScreen == 12 && animTick % 10 < 5) {
                        break;
                    }
                    // textLength is cleared before each writeNumber.
                    textLength = 0;
                    writeNumber(statCounters[ai[0]]);
                    drawTextEntry(graphics, -2, ai[1], ai[2], ai[3], textStyle, textMode);
                    break;
                case 25:
                    drawGradientBar(graphics, ai[0], ai[1], ai[2], ai[3], colorTable[ai[4]],
                            colorTable[ai[5]], ai[6], ai[7]);
                    break;
                case 27:
                    drawStripes(graphics, ai[0], ai[1], ai[2], ai[3], colorTable[ai[4]],
                            colorTable[ai[5]]);
                    break;
                case 28:
                    renderOffscreen(graphics, ai[0], ai[1], ai[2], ai[3]);
                    break;
                case 29:
                    drawWorld(graphics);
                    break;
                case 30:
                    // Part 30 draws a text box and then blocks the tick thread for 1.5 seconds.
                    drawTextBox(graphics, ai[0], 0, ai[5], ai[6], ai[7], ai[8], ai[2], ai[1], textStyle, textMode);
                    try {
                        Thread.sleep(1500);
                    } catch (Exception ex) {
                    }
                    break;
                case 31:
                    // Text scrolls left by ai[4] per frame, starting at x 128, the right edge.
                    // When drawTextEntry returns a negative value, a new text id in [ai[0],
                    // ai[0] + ai[5]) is picked and scrolling restarts, so ai[5] must not be zero.
                    tickerX -= ai[4];
                    if (tickerTextId < ai[0]) {
                        tickerTextId = ai[0];
                        tickerX = 128;
                    }
                    if (drawTextEntry(graphics, tickerTextId, tickerX, ai[2], ai[3], textStyle, textMode) < 0) {
                        tickerTextId = ai[0] + Math.abs(random.nextInt() % ai[5]);
                        tickerX = 128;
                    }
                    break;
                case 32:
                    int frame;
                    // The text id comes from the counter named by ai[10], or from ai[0] when that
                    // counter is 0.
                    if ((frame = statCounters[ai[10]]) == 0) {
                        frame = ai[0];
                    }
                    if (partSizes[32] == 12) {
                        drawScrollingText(graphics, ai, frame, ai[11]);
                        break;
                    }
                    // While isWaitingAudio is set and more than a second has passed since
                    // lastTimeStamp, each draw sleeps half a second.
                    if (isWaitingAudio && System.currentTimeMillis() - lastTimeStamp > 1000) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                        }
                    }
                    drawScrollingText(graphics, ai, frame, 0);
                    break;
                case 34:
                    drawTextEntry(graphics, statCounters[ai[4]], ai[1], ai[2], ai[3], textStyle,
                            textMode);
                    break;
                case 36:
                    // Part 36 lists each level's name (alt entry level + 1) and best score, rows
                    // ai[2] apart.
                    int rowY = ai[6];
                    for (int level = 0; level < bestScores.length; level++) {
                        drawTextEntry(graphics, 1025 + level, ai[5], rowY, 20, textStyle,
                                textMode);
                        textLength = 0;
                        writeNumber(bestScores[level]);
                        drawTextEntry(graphics, -2, ai[5] + ai[7], rowY, 24, textStyle,
                                textMode);
                        rowY += ai[2];
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Colour components are kept in 16.16 fixed point while stepping from one colour to the other.
    private static void drawGradientBar(Graphics graphics, short x, short y, short width, short height, int fromColor, int toColor, int step, short vertical) {
        if (!dialogOpen || animTick % 2 == 0) {
            if (step <= 0) {
                step = 1;
            }
            int red = fromColor & 0xff0000;
            int green = (fromColor & 0xff00) << 8;
            int blue = (fromColor & 0xff) << 16;
            int toRed = toColor & 0xff0000;
            int toGreen = (toColor & 0xff00) << 8;
            int toBlue = (toColor & 0xff) << 16;
            int right = x + width;
            int bottom = y + height;
            if (vertical == 1) {
                // Each row adds the per-pixel increment times step: from black to 0xFF0000 over 16
                // rows, red grows by about 16 per row.
                int redStep = (toRed - red) / height;
                int greenStep = (toGreen - green) / height;
                int blueStep = (toBlue - blue) / height;
                for (int row = y; row < bottom; row += step) {
                    graphics.setColor(red >> 16, green >> 16, blue >> 16);
                    graphics.drawLine(x, row, right, row);
                    red += step * redStep;
                    green += step * greenStep;
                    blue += step * blueStep;
                }
            } else {
                int redStep = (toRed - red) / width;
                int greenStep = (toGreen - green) / width;
                int blueStep = (toBlue - blue) / width;
                for (int column = x; column < right; column += step) {
                    graphics.setColor(red >> 16, green >> 16, blue >> 16);
                    graphics.drawLine(column, y, column, bottom);
                    red += step * redStep;
                    green += step * greenStep;
                    blue += step * blueStep;
                }
            }
        }
    }

    /**
     * Scrolls a text box up by entry[9] per draw, starting entry[9] * lineCount below its start.
     * When drawTextBox reports that the text has gone above the box, the scroll restarts.
     */
    private static void drawScrollingText(Graphics graphics, short[] entry, int textId, int lineCount) {
        if ((!dialogOpen || animTick % 2 == 0) && textId != -1) {
            short y = entry[2];
            short width = entry[5];
            short height = entry[6];
            short spacing = entry[7];
            short scrollStart = entry[8];
            if (0 == entry[9]) {
                scrollOffset = 0;
            } else {
                // 999 marks a scroll that has not been started yet
                if (scrollOffset == 999) {
                    scrollOffset = scrollStart + entry[9] * lineCount;
                }
                scrollOffset -= entry[9];
            }
            short x = entry[1];
            if (drawTextBox(graphics, textId, scrollOffset, width, height, spacing, scrollStart, y, x, textStyle, textMode)) {
                scrollOffset = scrollStart + entry[9] * lineCount;
            }
        }
    }

    /**
     * Alternates fromColor and toColor one line each over height rows.
     */
    private static void drawStripes(Graphics graphics, short x, short y, short width, short height, int fromColor, int toColor) {
        if (!dialogOpen || animTick % 2 == 0) {
            for (int row = y; row < y + height; row += 2) {
                graphics.setColor(fromColor);
                graphics.drawLine(x, row, x + width, row);
                graphics.setColor(toColor);
                graphics.drawLine(x, row + 1, x + width, row + 1);
            }
        }
    }

    /**
     * Uses menu actor actorIndex with the given flags and advances its frame by one on each draw.
     */
    public static final void drawActor(Graphics graphics, short x, short y, short actorIndex, short animation, short flags) {
        if (!dialogOpen || animTick % 2 == 0) {
            Actor actor = menuActors[actorIndex];
            actor.flags = flags;
            actor.setAnimation(animation, ++actor.frame, x, y);
            actor.draw(graphics, true);
        }
    }

    /**
     * The box image is created once and translated so the view centre lands at the box centre: a
     * 100 by 80 box shifts by -14 and -30.
     */
    public static final void renderOffscreen(Graphics graphics, short x, short y, short width, short height) {
        if (levelBoxImage == null) {
            levelBoxImage = Image.createImage(width, height);
            levelBoxGraphics = levelBoxImage.getGraphics();
            levelBoxGraphics.translate(-((128 - width) / 2), -((140 - height) / 2));
        }
        // After a win the box shows commandWheel frame 7 on black; otherwise it sets dialogOpen,
        // updates the level, and draws it into the box.
        if (phase == 1) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            commandWheel.setAnimation(7, 0, x + (width >> 1), y + (height >> 1));
            commandWheel.draw(graphics, true);
            return;
        }
        dialogOpen = true;
        updatePhase();
        drawWorld(levelBoxGraphics);
        graphics.drawImage(levelBoxImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the current screen's piece and then its menu items, keeping graphics for the
     * more-games drawing in updateMenus.
     */
    public static final void drawScene(Graphics graphics) {
        drawShapes(graphics, screenTable[currentScreen << 1]);
        mainGraphics = graphics;
        menuFrame++;
        graphics.setClip(0, 0, 128, 160);
        short menuId;
        if ((menuId = screenTable[(currentScreen << 1) + 1]) != -1) {
            short[] data = menuLayouts[menuId];
            short[][] array = menuItems[menuId];
            int textY = data[2];
            int maxCount = array.length - 1;
            if (menuSet == 0 && currentScreen == 9) {
                // On screen 9 with menuSet 0, only entries up to unlockedLevel are listed.
                maxCount = unlockedLevel;
            }
            for (int i = 0; i <= maxCount; i++) {
                menuFrame++;
                if (hasUrlsFlag && !moreGamesVisited && currentScreen == 4 && menuSet == 0) {
                    drawNewBadge(mainGraphics);
                }
                if (highlightIndex == i) {
                    graphics.setClip(0, 0, 128, 160);
                    // The highlight is drawn mirrored 40 pixels left of the text and again unmirrored
                    // at it.
                    graphics.drawRegion(highlightImage, 0, 0, highlightImage.getWidth(), highlightImage.getHeight(), Sprite.TRANS_MIRROR, data[1] - 40, textY - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRegion(highlightImage, 0, 0, highlightImage.getWidth(), highlightImage.getHeight(), Sprite.TRANS_NONE, data[1], textY - 1, Graphics.TOP | Graphics.LEFT);
                }
                // Entry 1 of menu 0 is left out unless hasUrlsFlag is set or menuSet is not 0; a
                // skipped entry does not move textY, so no gap is left.
                if (hasUrlsFlag || menuSet != 0 || menuId != 0 || i != 1) {
                    if (menuSet == 0 && menuId == 0 && i == 1) {
                        graphics.setClip(0, 0, 128, 160);
                        drawTextEntry(graphics, array[i][1], data[1], textY, data[4], 4097, 1);
                    } else {
                        graphics.setClip(0, 0, 128, 160);
                        drawTextEntry(graphics, array[i][1], data[1], textY, data[4], 4097, 0);
                    }
                    textY += data[3];
                }
            }
        }
        // drawEnabled stays true only when menuSet is 2.
        drawEnabled = false;
        if (menuSet == 2) {
            drawEnabled = true;
        }
    }

    /**
     * Reads /t: a short set count, a (size, entry count) pair of shorts per set, then the sets
     * back to back. Set 1 becomes textData and any other set replaces altTextData. Entry offsets
     * are rebuilt from the -1 terminators.
     */
    public static final void loadTextSet(int n) {
        // altTextData is dropped first, so only one alternate set is held at a time.
        if (n != 1) {
            altTextData = null;
            altTextOffsets = null;
        }
        try {
            DataInputStream dataInputStream = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
            short count = dataInputStream.readShort();
            int skipBytes = 0;
            short[] sizes = new short[count];
            short[] entryCounts = new short[count];
            for (int j = 0; j < count; j++) {
                sizes[j] = dataInputStream.readShort();
                entryCounts[j] = dataInputStream.readShort();
                if (j < n) {
                    skipBytes += sizes[j];
                }
            }
            dataInputStream.skip(skipBytes);
            byte[] byArray = new byte[sizes[n]];
            short[] offsets = new short[entryCounts[n] + 1];
            dataInputStream.readFully(byArray);
            offsets[0] = 0;
            short s = 1;
            // every entry ends with -1; record where the next one starts
            for (short pos = 0; pos < sizes[n] - 1; pos++) {
                if (byArray[pos] == -1) {
                    offsets[s] = (short) (pos + 1);
                    s++;
                }
            }
            offsets[entryCounts[n]] = sizes[n];
            if (n != 1) {
                altTextData = byArray;
                altTextOffsets = offsets;
            } else {
                textData = byArray;
                textOffsets = offsets;
            }
            dataInputStream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Loads menu set n from /n, where each set is prefixed by its length. Set 3 first loads global
     * data (text set 1, sounds, best scores) and later the fonts. A set holds a skipped short, a
     * short list, colours, triggers, commands, menus, pieces, screens, image and actor masks and
     * menu actors; sets other than 2 then take images and actor sets from /o. Text set 2 loads
     * last.
     */
    public static final void loadMenuSet(int n) {
        try {
            System.gc();
            if (3 == n) {
                try {
                    loadTextSet(1);
                    Creature.foregroundActors = new Actor[10];
                    Creature.backgroundActors = new Actor[10];
                    loadSound(-1);
                    loadBestScores();
                } catch (Exception exception) {}
            }
            menuSet = n;
            DataInputStream dataInputStream = new DataInputStream("/n".getClass().getResourceAsStream("/n"));
            for (int j = 0; j < n; j++) {
                dataInputStream.skip(readNumber(dataInputStream, 1));
            }
            readNumber(dataInputStream, 1);
            short count;
            short[] sArray = new short[count = (short) readNumber(dataInputStream, 1)];
            for (int j = 0; j < count; j++) {
                sArray[j] = (short) readNumber(dataInputStream, 1);
            }
            short colorCount;
            colorTable = new int[colorCount = (short) readNumber(dataInputStream, 1)];
            for (int j = 0; j < colorCount; j++) {
                colorTable[j] = readNumber(dataInputStream, 2);
            }
            short positionCount;
            triggerTable = new int[(positionCount = (short) readNumber(dataInputStream, 1)) << 1];
            for (int j = 0; j < positionCount; j++) {
                triggerTable[j << 1] = (short) readNumber(dataInputStream, 1);
                triggerTable[(j << 1) + 1] = readNumber(dataInputStream, 2);
            }
            short actionCount;
            commandTable = new short[(actionCount = (short) readNumber(dataInputStream, 1)) << 1];
            for (int j = 0; j < actionCount; j++) {
                commandTable[j << 1] = (short) readNumber(dataInputStream, 1);
                commandTable[(j << 1) + 1] = (short) readNumber(dataInputStream, 1);
            }
            short menuCount;
            menuLayouts = new short[menuCount = (short) readNumber(dataInputStream, 1)][5];
            menuItems = new short[menuCount][][];
            for (int j = 0; j < menuCount; j++) {
                menuLayouts[j][0] = (short) readNumber(dataInputStream, 1);
                menuLayouts[j][1] = (short) readNumber(dataInputStream, 1);
                menuLayouts[j][2] = (short) readNumber(dataInputStream, 1);
                menuLayouts[j][3] = (short) readNumber(dataInputStream, 1);
                menuLayouts[j][4] = (short) readNumber(dataInputStream, 1);
                short itemCount = (short) readNumber(dataInputStream, 1);
                menuItems[j] = new short[itemCount][4];
                for (int k = 0; k < itemCount; k++) {
                    menuItems[j][k][0] = (short) readNumber(dataInputStream, 1);
                    menuItems[j][k][1] = (short) readNumber(dataInputStream, 1);
                    menuItems[j][k][2] = (short) readNumber(dataInputStream, 1);
                    menuItems[j][k][3] = (short) readNumber(dataInputStream, 1);
                }
            }
            short pieceCount;
            pieceTypes = new byte[pieceCount = (short) readNumber(dataInputStream, 1)][];
            pieceCoords = new short[pieceCount][][];
            for (int j = 0; j < pieceCount; j++) {
                short partCount = (short) readNumber(dataInputStream, 1);
                pieceTypes[j] = new byte[partCount];
                pieceCoords[j] = new short[partCount][];
                for (int k = 0; k < partCount; k++) {
                    byte by = dataInputStream.readByte();
                    pieceTypes[j][k] = by;
                    // The part type picks the number of coordinates from partSizes, so it must be
                    // a valid index there.
                    pieceCoords[j][k] = new short[partSizes[by]];
                    for (int m = 0; m < partSizes[by]; m++) {
                        pieceCoords[j][k][m] = (short) readNumber(dataInputStream, 1);
                    }
                }
            }
            short sceneCount;
            screenTable = new short[(sceneCount = (short) readNumber(dataInputStream, 1)) << 1];
            screenTriggers = new byte[sceneCount][];
            for (int j = 0; j < sceneCount; j++) {
                screenTable[j << 1] = (short) readNumber(dataInputStream, 1);
                screenTable[(j << 1) + 1] = (short) readNumber(dataInputStream, 1);
                screenTriggers[j] = new byte[readNumber(dataInputStream, 1) << 1];
                dataInputStream.readFully(screenTriggers[j]);
            }
            int objectImageMask = readNumber(dataInputStream, 2);
            int objectActorMask = readNumber(dataInputStream, 2);
            int actorCount;
            menuActors = new Actor[actorCount = readNumber(dataInputStream, 1)];
            for (int j = 0; j < actorCount; j++) {
                int byteCount = readNumber(dataInputStream, 3);
                menuActors[j] = readActor(j, dataInputStream, byteCount);
            }
            dataInputStream.close();
            if (2 != n) {
                DataInputStream objectStream;
                int imageCount = readNumber(objectStream = new DataInputStream("/o".getClass().getResourceAsStream("/o")), 1);
                if (images == null) {
                    images = new Image[imageCount];
                }
                while (loadImageChunk(objectImageMask, objectStream, false)) {}
                int spriteCount = readNumber(objectStream, 1);
                if (Actor.imageIndex == null) {
                    Actor.imageIndex = new int[spriteCount];
                    Actor.header = new byte[spriteCount][];
                    Actor.body = new byte[spriteCount][];
                    Actor.extra = new byte[spriteCount][];
                    Actor.offsets = new short[spriteCount][];
                    Actor.extraOffsets = new short[spriteCount][];
                }
                while (loadActorChunk(objectActorMask, objectStream)) {}
                objectStream.close();
            }
            if (n == 3) {
                DataInputStream uiStream;
                int offsetCount;
                // /u holds a count, end offsets, then the small font, the large font and the
                // highlight image; the first length subtracts the (count + 1) * 2 header bytes.
                short[] offsets = new short[offsetCount = readNumber(uiStream = new DataInputStream("/u".getClass().getResourceAsStream("/u")),
                        1)];
                for (int j = 0; j < offsetCount; j++) {
                    offsets[j] = (short) readNumber(uiStream, 1);
                }
                byte[] byArray = new byte[1000];
                int length = offsets[0] - (offsetCount + 1 << 1);
                uiStream.readFully(byArray, 0, length);
                smallFontImage = Image.createImage(byArray, 0, length);
                int fontLength = offsets[1] - offsets[0];
                uiStream.readFully(byArray, 0, fontLength);
                largeFontImage = Image.createImage(byArray, 0, fontLength);
                byte[] sheetBytes = new byte[offsets[2] - offsets[1]];
                uiStream.readFully(sheetBytes);
                highlightImage = Image.createImage(sheetBytes, 0, sheetBytes.length);
                uiStream.close();
            }
            loadTextSet(2);
            String version;
            if (n == 0 && (version = GloftRSL.instance.getAppProperty("MIDlet-Version")) != null) {
                // write the digits of MIDlet-Version into the version placeholder of entry 19
                for (int j = altTextOffsets[19]; altTextData[j] != -1; j++) {
                    if (altTextData[j] == 23 && altTextData[j + 1] == 45 && altTextData[j + 2] == 23) {
                        altTextData[j] = (byte) (26 + (version.charAt(0) - 48));
                        altTextData[j + 2] = (byte) (26 + (version.charAt(2) - 48));
                        altTextData[j + 4] = (byte) (26 + (version.charAt(4) - 48));
                        break;
                    }
                }
            }
            System.gc();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

	// Hands a read error back unchecked, so that the loaders' catch (Exception) blocks see it.
	static final RuntimeException rethrow(Throwable t) {
		return new RuntimeException(t.toString());
	}

	// Brings the view up to date without a world tick of its own: while a mode runs (message,
	// cutscene, camera path) updateWorld takes that mode's step and keys, and moves the world only
	// where the mode does; in mode 0 the camera and the draw list alone. A level shown in a menu box
	// (dialogOpen) runs this way, and the press that starts play from the pre-play page is seen here.
	static final void updatePhase() {
		if (mode != 0) {
			updateWorld();
		} else {
			updateCamera();
			sortActors();
		}
	}

	// Loading steps 1-7: they only move the progress bar; no level data exists yet.
	static final void prepareStage(int step) {
	}

	// Retry state 6: nothing is carried at the checkpoint, so restartLevel rebuilds a free squad.
	static final void stepSequence(int step) {
		Follower.carried = null;
	}
}
