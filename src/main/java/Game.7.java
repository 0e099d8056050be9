import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
    static Actor primaryActor;
    static Actor secondaryActor;
    static Actor targetActor;
    static int slotCount;
    static Actor[] actors;
    static Follower currentStage = null;
    static Actor heroActor = null;
    static boolean drawEnabled = true;
    static boolean musicPending = true;
    static boolean paused = false;
    static byte[][] dataBlocks;
    static short[] edgeFrom;
    static short cameraX;
    static short cameraY;
    static short maxCameraX;
    static short maxCameraY;
    static Vector activeSprites = new Vector(24);
    static Vector pendingSprites = new Vector(20);
    static Actor focusUnit;
    static Actor currentPlayer;
    static Actor[][] actorGrid;
    static int phase;
    static Random random = new Random();
    static byte screenState = 8;
    static int[] bestScores;
    static byte levelIndex;
    static int tickCounter = 0;
    static Graphics loadingGraphics;
    static byte levelEndIndex;
    static boolean autoScroll;
    static int auxValue;
    static int auxIndex;
    static int hitCount2;
    public static int cursorPos;
    static int lastFrameId;
    static byte[] actionFlags;
    static boolean waitingForInput;
    public static int animFrame2;
    public static int markerX;
    public static int markerY;
    public static int markerSize;
    public static boolean hasUrls;
    public static boolean isPaused;
    public static Graphics mainGraphics;
    public static int introStep;
    static int focusDelay;
    public static boolean eventActive;
    public static int[] timers;
    public static int levelCount;
    public static int levelTotal;
    static int[] effectsA;
    static int[] effectsB;
    static int loaded;
    static boolean pauseToggle;
    static int clickState;
    public static int activeMode;
    static int restartCount;
    static short[] levelHeader;
    static int[] statValues;
    static short[] spawnTable;
    static boolean needsRestart;
    public static short[][] activePaths;
    public static int trackedIndex;
    public static boolean sequenceDone;
    public static final int[] animTable;
    public static short[][] levelInfo;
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
    public static int[] statCounters;
    public static int animTick;
    public static int currentScreen;
    public static int highlightIndex;
    public static int savedMenuIndex;
    public static boolean isWaitingAudio;
    public static boolean introPlayed;
    public static boolean titlePlayed;
    public static boolean resumedFromDownload;
    public static long lastTimeStamp;
    static int[][] screenStack;
    static int stackTop;
    static int scrollAmount;
    static int countdownTimer;
    public static Image backgroundImage;
    public static Graphics bufferGraphics2;
    public static boolean dialogOpen;
    public static int exitCode;

    public static final void restartLevel() {
        // Does nothing unless needsRestart is set; handleCommand case 6 clears it before loading a
        // level.
        if (needsRestart) {
            clearLevel();
            for (int i = 0; i < actorGrid.length; i++) {
                for (int j = 0; j < actorGrid[i].length; j++) {
                    actorGrid[i][j] = null;
                }
            }
            setCounter(0, 0, 0);
            loadingGraphics.setClip(0, 0, 128, 20);
            loadingGraphics.setColor(76870);
            loadingGraphics.fillRect(0, 0, 128, 20);
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].reset();
                }
            }
            // activeMode is held at 0 while followers are reset and rebuilt, then restored below.
            int savedMode = activeMode;
            activeMode = 0;
            for (Follower follower = Follower.first; follower != null; follower = follower.next) {
                follower.resetState();
            }
            Follower.first = null;
            // Negative spawn entries are skipped, and bit 0x800 is masked off to get the actor
            // index.
            for (int i = 0; i < spawnTable.length; i++) {
                short entry;
                if ((entry = spawnTable[i]) >= 0) {
                    Follower unit;
                    (unit = (Follower) actors[entry & ~0x800]).resetState();
                    unit.flags |= 0x208;
                    unit.flags &= ~0x8400;
                    unit.setActive(true);
                    unit.direction = 0;
                }
            }
            // entries flagged with 0x800 start out removed from play
            for (int i = 0; i < spawnTable.length; i++) {
                short entry;
                if ((entry = spawnTable[i]) > 0 && (entry & 0x800) == 2048) {
                    Follower unit = (Follower) actors[entry & ~0x800];
                    Actor actor = unit;
                    unit.setTarget(null, 100);
                    actor.flags |= 0x1000000;
                    activeSprites.removeElement(actor);
                }
            }
            if (Follower.first.state != 8) {
                Follower.resetLeader();
            }
            if (Follower.leader == null) {
                Follower.leaderTimer = 0;
            }
            activeMode = savedMode;
            restartCount++;
            focusUnit = actors[levelHeader[2]];
            phase = 0;
            Actor.boundaryX = levelHeader[9];
            Actor.boundaryY = levelHeader[6];
            Follower.counters[0] = levelHeader[7];
            Follower.counters[1] = levelHeader[8];
            setCounter(2, 0, Follower.counters[0]);
            setCounter(2, 1, Follower.counters[1]);
            // The first four spawn entries are copied raw, with the 0x800 bit included.
            System.arraycopy(spawnTable, 0, Follower.slots, 0, 4);
            // The 2000 deduction applies only on the first restart.
            if (restartCount == 1) {
                statValues[8] -= 2000;
            }
            // statValues[1..8] are copied to statCounters[2..9].
            System.arraycopy(statValues, 1, statCounters, 2, 8);
            // The companion is placed 16 pixels ahead of the first follower in the direction it
            // faces.
            Follower.companion.posX = (short) (Follower.first.posX + 16 * Actor.dirX[Follower.first.direction]);
            ((Actor) Follower.companion).posY = (short) (((Actor) Follower.first).posY + 16 * Actor.dirY[Follower.first.direction]);
            // The camera puts the first follower 64 pixels from the left and 70 from the top, then
            // is clamped to [0, maxCamera]. For example, posX 30 gives -34, which is clamped to 0.
            cameraX = (short) (Follower.first.posX - 64);
            cameraY = (short) (((Actor) Follower.first).posY - 70);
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
            autoScroll = true;
            screenState = 0;
            scheduleEvent((byte) 0, 0);
            waitingForInput = false;
            for (int i = 0; i < 2; i++) {
                actionFlags[i] = 0;
            }
            // When the focus unit is the player, its partner takes focus instead, and timers[5]
            // and focusDelay are read from that partner.
            if (focusUnit == currentPlayer) {
                focusUnit = currentPlayer.partner;
            } else if (levelHeader[10] >= 0) {
                targetActor = actors[levelHeader[10]];
            }
            timers[5] = focusUnit.params[7];
            focusDelay = focusUnit.params[10];
            // A negative delay falls back to 20.
            scheduleEvent((byte) 3, focusDelay < 0 ? 20 : focusDelay);
            Session.stepCount = 0;
            Session.stepTotal = 0;
        }
    }

    static final void clearLevel() {
        Actor.eventCount = 0;
        Actor.eventTimer = 0;
        timers[2] = 0;
        effectsA[0] = 0;
        effectsB[0] = 0;
        for (int i = 0; i < 10; i++) {
            // Ten effect slots of three values start at index 3, so slot i begins at 3i+3 (3, 6,
            // ... 30) and -1 marks it free. Both arrays need at least 31 entries.
            effectsA[i * 3 + 3] = -1;
            effectsB[i * 3 + 3] = -1;
        }
        eventActive = false;
        targetActor = null;
        trackedIndex = -1;
        activePaths = (short[][]) null;
        heroActor = null;
        currentStage = null;
        Follower.linkCount = 0;
        Follower.first = null;
        Follower.leader = null;
        activeSprites.removeAllElements();
        pendingSprites.removeAllElements();
        Actor.spawnQueue.removeAllElements();
        Actor.removeQueue.removeAllElements();
        // The vectors are emptied before trimToSize so their backing arrays shrink to zero
        // capacity.
        System.gc();
        activeSprites.trimToSize();
        pendingSprites.trimToSize();
        Actor.spawnQueue.trimToSize();
        Actor.removeQueue.trimToSize();
        levelCount = 0;
        levelTotal = 0;
    }

    private static void playTracks(short[][] tracks, int time) {
        for (int i = 0; i < tracks.length; i++) {
            playTrack(tracks[i], time);
        }
    }

    // A track is an actor index followed by keyframes of four values: time, x, y, flags.
    private static void playTrack(short[] track, int time) {
        // A set top bit on the actor index switches the whole track off.
        if ((track[0] & 0x8000) == 0) {
            Actor actor = actors[track[0]];
            int current = -1;
            int upcoming = -1;
            // Keys are scanned in time order. current ends on the last key at or before time.
            // upcoming ends on the first key after it, or stays -1 once time is past the last key.
            for (int k = 1; k < track.length; k += 4) {
                if (time < track[k + 0]) {
                    upcoming = k;
                    break;
                }
                current = k;
            }
            short keyFlags;
            // Flag 0x4000 hides and resets the actor and skips the rest of the track for this
            // tick.
            if (((keyFlags = track[current + 3]) & 0x4000) != 0) {
                actor.hide();
                actor.resetState();
                return;
            }
            if ((keyFlags & 0x8000) != 0) {
                actor.flags &= ~0x200;
            } else {
                actor.flags |= 0x200;
                if ((actor.flags & 0x8000) != 0) {
                    actor.show();
                }
            }
            if ((keyFlags & 0x2000) != 0) {
                actor.flags |= 1;
            } else {
                actor.flags &= ~1;
            }
            int targetX = actor.posX;
            int targetY = actor.posY;
            if ((actor.flags & 0x20) != 0 && upcoming > 0) {
                // Each tick moves the actor by one share of the remaining distance, so it lands on
                // the keyframe exactly when that key's time arrives. For example, x 10, key x 40
                // at time 20 and current time 17 give 10 + 30/3 = 20. The divisor is never zero
                // because the upcoming key's time is strictly greater than time.
                targetX += (track[upcoming + 1] - targetX) / (track[upcoming + 0] - time);
                targetY += (track[upcoming + 2] - targetY) / (track[upcoming + 0] - time);
            }
            // The low byte of the key flags picks the animation, and its time is counted from the
            // start of the current key.
            actor.setAnimation(track[current + 3] & 0xff, time - track[current + 0], targetX, targetY);
            actor.update();
            // For kind 22 the track drives sequencing. Running past the last key ends the
            // sequence, and keys at most one tick apart turn on autoScroll.
            if (actor.kind == 22) {
                if (upcoming < 0) {
                    sequenceDone = true;
                    return;
                }
                if (track[upcoming + 0] - track[current + 0] <= 1) {
                    autoScroll = true;
                    return;
                }
            }
            return;
        }
    }

    public static final void updateGame2() {
        animFrame2++;
        if (resumedFromDownload) {
            playMusic(9);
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
        if (hasUrls && !isPaused && currentScreen == 4 && exitCode == 0) {
            drawScene(mainGraphics);
            drawNewBadge(mainGraphics);
        }
        if (screenState == 2 && exitCode == 0 && currentScreen == 5) {
            switch (introStep) {
                case 0:
                    startIntro();
                    introStep++;
                    drawIntro(mainGraphics);
                    break;
                case 1:
                    drawIntro(mainGraphics);
                    break;
                case 2:
                    launchDownloadUrl(mainGraphics);
                    break;
            }
        }
        animTick++;
        int triggerType, triggerArg, sx, sy;
        byte sceneBytes[] = sceneData[currentScreen];
        // Scene triggers come as byte pairs. The first byte picks a (type, arg) pair from
        // actorPositions and the second a (command, arg) pair from actionTable. The first trigger
        // that fires runs its command and ends the tick, so menu input is not read on that tick.
        for (int k = 0; k < sceneBytes.length; k += 2) {
            triggerType = actorPositions[sceneBytes[k] << 1];
            triggerArg = actorPositions[(sceneBytes[k] << 1) + 1];
            sx = actionTable[sceneBytes[k + 1] << 1];
            sy = actionTable[(sceneBytes[k + 1] << 1) + 1];
            if (checkTrigger(triggerType, triggerArg)) {
                drawEnabled = true;
                handleCommand(sx, sy);
                return;
            }
        }
        if (exitCode == 0 && (currentScreen == 2 || currentScreen == 3) && tickCounter % 5 == 0 && !introPlayed) {
            playMusic(9);
            introPlayed = true;
            titlePlayed = true;
        }
        int menuId = sceneTable[(currentScreen << 1) + 1];
        if (menuId != -1) {
            short[][] menu = levelFrames[menuId];

            applyClick(clickState);
            if (isKeyDown(4098, true)) {
                drawEnabled = true;
                highlightIndex++;

                // Without URLs, item 1 of menu 0 is stepped over in both directions. The wrap
                // below still applies afterwards.
                if (!hasUrls && exitCode == 0 && menuId == 0 && highlightIndex == 1) {
                    highlightIndex++;
                }
                clickState = 0;
            } else if (isKeyDown(65, true)) {
                drawEnabled = true;
                highlightIndex--;

                if (!hasUrls && exitCode == 0 && menuId == 0 && highlightIndex == 1) {
                    highlightIndex--;
                }
                clickState = 0;
            }
            int lastItem = menu.length - 1;
            // On screen 9 only entries up to levelEndIndex can be reached.
            if (exitCode == 0 && currentScreen == 9) {
                lastItem = levelEndIndex;
            }
            if (highlightIndex < 0) {
                highlightIndex = lastItem;
            } else if (highlightIndex > lastItem) {
                highlightIndex = 0;
            }
            // Only items whose first value is 1 can be chosen, and a third value of -1 makes the
            // item do nothing.
            if (isKeyDown(393728, true) && menu[highlightIndex][0] == 1) {
                drawEnabled = true;
                if (menu[highlightIndex][2] != -1) {
                    sx = actionTable[menu[highlightIndex][2] << 1];
                    sy = actionTable[(menu[highlightIndex][2] << 1) + 1];
                    if (menuId == 0 && exitCode == 0) {
                        pushSlot(menuId, highlightIndex);
                    }
                    // Command 2 handles music itself, so only other commands restart track 0.
                    if (sx != 2) {
                        stopMusic(0);
                        playMusic(0);
                    }
                    handleCommand(sx, sy);
                }
            }
            if (isKeyDown(512, true)) {
                drawEnabled = true;
                System.out.println("2 Pressed 5");
            }
        }
        // A click applies for this tick only.
        clickState = 0;
        if (menuId == 0 && exitCode == 2) {
            isWaitingAudio = false;
            if (savedMenuIndex == -1) {
                savedMenuIndex = highlightIndex;
            }
        }
    }

    public static final int popSlot(int screen) {
        // The stack holds (screen, index) pairs, and stackTop is -1 when it is empty. A slot is
        // popped only when it belongs to the requested screen; otherwise -1 is returned and the
        // stack is left unchanged.
        if (stackTop > -1 && screenStack[stackTop][0] == screen) {
            return screenStack[stackTop--][1];
        }
        return -1;
    }

    public static final void pushSlot(int screen, int index) {
        // Saving again for the screen on top overwrites its index instead of stacking a duplicate.
        // Depth is bounded only by the length of screenStack.
        if (stackTop != -1 && screen == screenStack[stackTop][0]) {
            screenStack[stackTop][1] = index;
            return;
        }
        screenStack[++stackTop][0] = screen;
        screenStack[stackTop][1] = index;
    }

    public final static void changeScreen(int targetScreen) {
        if (exitCode == 0 && targetScreen == 4 || exitCode == 2 && targetScreen == 0) {
            savedMenuIndex = -1;
        }
        if (isKeyDown(512, true)) {
            drawEnabled = true;
        }
        if (targetScreen == 4 && titlePlayed) {
            introPlayed = false;
            titlePlayed = false;
        }
        // Screen 9 forces a redraw only the first time it is entered in a row; entering any other
        // screen re-arms that.
        if (targetScreen != 9) {
            drawEnabled = true;
            musicPending = true;
        } else if (musicPending) {
            musicPending = false;
            drawEnabled = true;
        }
        System.gc();
        clickState = 0;
        screenState = 2;
        Follower.needsUpdate = false;
        currentScreen = targetScreen;
        scrollAmount = 0;
        countdownTimer = 999;
        loaded = -1;
        animTick = -1;
        short menuId = sceneTable[(currentScreen << 1) + 1];
        // An index held in savedMenuIndex takes precedence over the stack. If neither yields one,
        // the menu's default from levelInfo is used.
        if (savedMenuIndex == -1) {
            highlightIndex = popSlot(menuId);
        } else {
            isWaitingAudio = false;
            highlightIndex = savedMenuIndex;
        }
        if (highlightIndex == -1 && menuId != -1) {
            highlightIndex = levelInfo[menuId][0];
        }
        if (targetScreen == 0 && exitCode == 0) {
            highlightIndex = 1;
            saveMoreGamesFlag(false);
        }
        if (targetScreen >= 5 && targetScreen <= 8 || targetScreen == 14) {
            introPlayed = true;
        }
        introStep = 0;
        // Runs one frame at once so the new screen reacts without waiting for the next tick. All
        // the state above must be reset before this call.
        updateGame2();
    }

    public final static void handleCommand(int cmd, int arg) {
        switch (cmd) {
            case 0:
                screenState = (byte) arg;
                // Entering play drops every remembered menu position.
                stackTop = -1;
                dialogOpen = false;
                if (2 == exitCode && currentScreen == 0 && phase == 3) {
                    clickState |= 0x40200;
                    bufferGraphics2 = null;
                    backgroundImage = null;
                    updatePhase();
                    stopMusic(0);
                    playMusic(13 + levelIndex);
                }
                autoScroll = true;
                timers[7] = 1;
                return;
            case 1:
                savedMenuIndex = -1;
                highlightIndex = -1;
                changeScreen(arg);
                if (0 == exitCode) {
                    if (arg != 4 && arg != 2) {
                        break;
                    }
                    lastTimeStamp = System.currentTimeMillis();
                    if (!introPlayed) {
                        playMusic(9);
                        return;
                    }
                    break;
                } else if (2 == exitCode && arg == 0) {
                    playMusic(12);
                    return;
                } else {
                    break;
                }
            case 2:
                pauseToggle = !pauseToggle;
                if (!pauseToggle) {
                    stopMusic(0);
                    return;
                }
                if (exitCode == 0) {
                    lastTimeStamp = System.currentTimeMillis();
                    playMusic(9);
                    return;
                }
                playMusic(0);
                return;
            case 4:
                lastTimeStamp = System.currentTimeMillis();
                isWaitingAudio = true;
                levelIndex = (byte) arg;
                releaseLevel();
                loadLevel(2);
                changeScreen(1);
                return;
            case 6:
                needsRestart = false;
                loadLevel(arg);
                changeScreen(0);
                return;
            case 14:
                // Choosing item 0 turns pauseToggle on and any other item turns it off, before the
                // screen change.
                pauseToggle = highlightIndex == 0;
                handleCommand(1, arg);
                return;

            case 15:
                levelEndIndex = 0;
                // Clears every best score and the reachable entry count before the stats reload
                // and the return to screen 4.
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = 0;
                }
                reloadStats();
                handleCommand(1, 4);
                return;
            default:
                return;
        }
    }

    public final static boolean checkTrigger(int type, int arg) {
        switch (type) {
            case 0:
                if (animTick > arg) {
                    return true;
                }
                break;
            case 1:
                if (isKeyDown(arg, true)) {
                    return true;
                }
                break;
            case 2:
                loadStep(levelIndex);
                // Fires once hitCount2 reaches 100, the value case 18 of drawShapes draws as a
                // full bar. It then clears the counter and the input flags so play starts from a
                // clean state.
                if (hitCount2 == 100) {
                    hitCount2 = 0;
                    updatePhase();
                    autoScroll = true;
                    waitingForInput = false;
                    for (int j = 0; j < 2; j++) {
                        actionFlags[j] = 0;
                    }
                    return true;
                }
                break;
            case 3:
                // Type 3 never fires. It only sets the pause item's value to 6 or 7 to match
                // pauseToggle, in the item row chosen by exitCode.
                short menuId = sceneTable[(currentScreen << 1) + 1];
                short item[];
                if (exitCode == 0) {
                    item = levelFrames[menuId][2];
                } else {
                    item = levelFrames[menuId][4];
                }
                if (pauseToggle) {
                    item[1] = 6;
                    break;
                }
                item[1] = 7;
                break;
        }
        return false;
    }

    /**
     * Each case draws three lines 1, 3 and 5 pixels long as a triangle with its tip at (i, j+2) or
     * (i+2, j). Cases 1 and 3 step back by 2 between lines, so the shape grows left or up instead
     * of right or down.
     */
    static final void drawSymbol(Graphics graphics, int i, int j, int k) {
        switch (k) {
            case 0:
                graphics.drawLine(i + 0, j + 2, i + 0, j + 2);
                graphics.drawLine(i + 1, j + 1, i + 1, j + 3);
                graphics.drawLine(i + 2, j + 0, i + 2, j + 4);
                return;
            case 1:
                graphics.drawLine(i + 0, j + 2, i + 0, j + 2);
                i -= 2;
                graphics.drawLine(i + 1, j + 1, i + 1, j + 3);
                i -= 2;
                graphics.drawLine(i + 2, j + 0, i + 2, j + 4);
                return;
            case 2:
                graphics.drawLine(i + 2, j + 0, i + 2, j + 0);
                graphics.drawLine(i + 1, j + 1, i + 3, j + 1);
                graphics.drawLine(i + 0, j + 2, i + 4, j + 2);
                return;
            case 3:
                graphics.drawLine(i + 2, j + 0, i + 2, j + 0);
                j -= 2;
                graphics.drawLine(i + 1, j + 1, i + 3, j + 1);
                j -= 2;
                graphics.drawLine(i + 0, j + 2, i + 4, j + 2);
                break;
        }
    }

    public final static void drawShapes(Graphics graphics, int e) {
        for (int j = 0; j < pieceTypes[e].length; j++) {
            short ai[] = pieceCoords[e][j];
            // The clip is reset to the full 128x160 screen for every piece, so a clip left by an
            // earlier piece does not carry over.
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
                    drawWrappedText(graphics, (int) ai[0], (int) ai[1], (int) ai[2], (int) ai[3], fillMode, drawMode);
                    break;
                case 14:
                    drawActor(graphics, ai[0], ai[1], ai[2], ai[3], ai[4]);
                    break;
                case 15:
                    // Pieces can nest, so a cycle in pieceCoords would recurse without end.
                    drawShapes(graphics, ai[0]);
                    break;
                case 16:
                    graphics.fillTriangle(ai[0], ai[1], ai[2], ai[3], ai[4], ai[5]);
                    break;
                case 17:
                    // Draws two texts at y 153, near the bottom of the 160-pixel screen, one at x
                    // 1 and one at x 128.
                    drawWrappedText(graphics, ai[0], 1, 153, 20, 4096, 0);
                    drawWrappedText(graphics, ai[1], 128, 153, 24, 4096, 0);
                    break;
                case 18:
                    // The bar fill is hitCount2 percent of the width ai[3]; for example, 40
                    // percent of 50 pixels gives 20. The black outline is drawn after the fill.
                    int barWidth = (hitCount2 * ai[3]) / 100;
                    graphics.fillRect(ai[1], ai[2], barWidth, ai[4]);
                    graphics.setColor(0);
                    graphics.drawRect(ai[1] - 1, ai[2] - 1, ai[3] + 2, ai[4] + 1);
                    break;
                case 19:
                    graphics.setColor(colorTable[ai[0]]);
                    break;
                case 22:
                    // The low nibble sets drawMode and the high nibble picks one of four fillMode
                    // values. Other high nibbles leave fillMode unchanged.
                    drawMode = ai[0] & 0xf;
                    int alignMode;
                    if ((alignMode = ai[0] >> 4) == 0) {
                        fillMode = 0x1001;
                        break;
                    }
                    if (alignMode == 1) {
                        fillMode = 0x1000;
                        break;
                    }
                    if (alignMode == 2) {
                        fillMode = 1;
                        break;
                    }
                    if (alignMode == 3) {
                        fillMode = 0;
                    }
                    break;
                case 24:
                    // On screen 12 the number blinks and is hidden while animTick % 10 is below 5.
                    if (0 == exitCode && currentScreen == 12 && animTick % 10 < 5) {
                        break;
                    }
                    // lastFrameId is cleared before each writeNumber.
                    lastFrameId = 0;
                    writeNumber(statCounters[ai[0]]);
                    drawWrappedText(graphics, -2, ai[1], ai[2], ai[3], fillMode, drawMode);
                    break;
                case 25:
                    drawText(graphics, ai[0], ai[1], ai[2], ai[3], colorTable[ai[4]],
                            colorTable[ai[5]], ai[6], ai[7]);
                    break;
                case 27:
                    drawWrappedText(graphics, ai[0], ai[1], ai[2], ai[3], colorTable[ai[4]],
                            colorTable[ai[5]]);
                    break;
                case 28:
                    renderOffscreen(graphics, ai[0], ai[1], ai[2], ai[3]);
                    break;
                case 29:
                    drawWorld(graphics);
                    break;
                case 30:
                    // Blocks the drawing thread for 1.5 seconds on every draw of this piece.
                    drawWrappedLine(graphics, ai[0], 0, ai[5], ai[6], ai[7], ai[8], ai[2], ai[1], fillMode, drawMode);
                    try {
                        Thread.sleep((long) 1500);
                    } catch (Exception ex) {
                    }
                    break;
                case 31:
                    // Text scrolls left by ai[4] per frame, starting at x 128, the right edge.
                    // When drawWrappedText returns a negative value, a new text id in [ai[0],
                    // ai[0] + ai[5]) is picked and scrolling restarts, so ai[5] must not be zero.
                    scrollAmount -= ai[4];
                    if (loaded < ai[0]) {
                        loaded = ai[0];
                        scrollAmount = 128;
                    }
                    if (drawWrappedText(graphics, loaded, scrollAmount, ai[2], ai[3], fillMode, drawMode) < 0) {
                        loaded = ai[0] + Math.abs(random.nextInt() % ai[5]);
                        scrollAmount = 128;
                    }
                    break;
                case 32:
                    int frame;
                    // A zero counter falls back to the default frame ai[0].
                    if ((frame = statCounters[ai[10]]) == 0) {
                        frame = ai[0];
                    }
                    if (animTable[32] == 12) {
                        drawSpriteEntry(graphics, ai, frame, ai[11]);
                        break;
                    }
                    // While waiting for audio, drawing stalls for 500 ms once more than a second
                    // has passed since lastTimeStamp.
                    if (isWaitingAudio && System.currentTimeMillis() - lastTimeStamp > 1000) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                        }
                    }
                    drawSpriteEntry(graphics, ai, frame, 0);
                    break;
                case 34:
                    drawWrappedText(graphics, statCounters[ai[4]], ai[1], ai[2], ai[3], fillMode,
                            drawMode);
                    break;
                case 36:
                    int x_cord = ai[6];
                    for (j = 0; j < bestScores.length; j++) {
                        drawWrappedText(graphics, 1025 + j, ai[5], x_cord, 20, fillMode,
                                drawMode);
                        lastFrameId = 0;
                        writeNumber(bestScores[j]);
                        drawWrappedText(graphics, -2, ai[5] + ai[7], x_cord, 24, fillMode,
                                drawMode);
                        x_cord += ai[2];
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
