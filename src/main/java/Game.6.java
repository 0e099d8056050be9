import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas, game loop and sound listener in one class; nearly all state is static and shared across
 * the static helpers below.
 */
public final class Game extends Canvas implements Runnable, PlayerListener {
    static Actor iconSprite;
    static Actor currentPlayer;
    static Actor goalActor;
    static Actor focusUnit;
    static Actor[] sprites;
    static Actor heroActor = null;
    static int frameCount;
    static int mapHeight;
    static byte[] tileFlags;
    static int cellSize;
    static boolean drawEnabled = true;
    static short[][] hitRects;
    static short cameraX, cameraY;
    static Actor bonusActor;
    static Actor cameraActor;
    static int[] bestScores;
    static Graphics loadingGraphics;
    static byte levelEndIndex;
    static boolean autoScroll;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int levelCount;
    static Image bigImage;
    static short[][] levelData;
    static int bigImageScale;
    static byte[] scratchBuffer;
    static int bufWidth;
    static int bufHeight;
    public static int frameCount2;
    public static int loopCounter;
    static int bonusPoints;
    static int lastFrameId;
    static byte[] actionFlags;
    static short[] heroStats;
    static boolean waitingForInput;
    static int deltaX;
    public static int[] timers;
    static int lastShown;
    static boolean pauseToggle;
    static Player[] players;
    static int lastSfxId;
    static int hideMenuId;
    static byte[][] soundData;
    static int gridX0, gridX1, gridY0, gridY1;
    static int clickState;
    static int showTime;
    static int showFlag;
    public static int pendingEvents;
    static short[] levelHeader;
    static int[] statValues;
    static short[] spawnTable;
    static boolean dirty;
    static int wavIndex;
    public static int[] statCounters;
    public static boolean dialogOpen;
    static final int[][] keySequences;


    public static final Actor readActor(int unitId, DataInputStream stream, int byteCount) {
        int configIndex = readNumber(stream, 3);
        int properties = readNumber(stream, 3);

        byteCount -= 2;

        // Header bits select which fields are stored inline instead of taken from the template
        short flags;
        // Any bit from 7 upward means the flags word is stored inline. Bits 6 and 5 likewise
        // select an inline variant and inline bounds.
        if ((properties & -128) != 0) {
            flags = (short) readNumber(stream, 1);
            byteCount -= 2;
        } else {
            flags = levelData[configIndex][0];
        }

        Actor actor;
        // Bit 4096 is tested first, so a template with both 4096 and 256 becomes a Follower.
        if ((flags & 4096) != 0) {
            actor = new Follower();
        } else if ((flags & 256) != 0) {
            actor = new Creature();
        } else {
            actor = new Actor();
        }

        actor.unitId = (short) unitId;
        // Masking keeps bit 15 of the short from sign-extending into the int flags.
        actor.flags = flags & '\uffff';
        actor.typeId = (byte) levelData[configIndex][1];
        if ((properties & 64) != 0) {
            actor.variant = (byte) readNumber(stream, 3);
            --byteCount;
        } else {
            actor.variant = (byte) levelData[configIndex][2];
        }

        actor.bounds = new short[4];
        if ((properties & 32) != 0) {
            actor.bounds[0] = (short) readNumber(stream, 1);
            actor.bounds[1] = (short) readNumber(stream, 1);
            actor.bounds[2] = (short) readNumber(stream, 1);
            actor.bounds[3] = (short) readNumber(stream, 1);
            byteCount -= 8;
        } else {
            actor.bounds[0] = levelData[configIndex][3];
            actor.bounds[1] = levelData[configIndex][4];
            actor.bounds[2] = levelData[configIndex][5];
            actor.bounds[3] = levelData[configIndex][6];
        }

        actor.posX = (short) readNumber(stream, 1);
        actor.posY = (short) readNumber(stream, 1);
        byteCount -= 4;

        // The first 7 template entries are flags, type, variant and bounds. The rest are per-actor
        // parameters, copied so overrides don't touch the shared template.
        int length = levelData[configIndex].length - 7;
        actor.params = new short[length];
        System.arraycopy(levelData[configIndex], 7, actor.params, 0, length);

        // Each override packs a parameter index in bits 11-14 and a value in bits 0-10; bit 15 negates it
        for (int stat = 0; stat < byteCount >> 1; ++stat) {
            short raw = (short) readNumber(stream, 1);
            int paramAddr = (raw & 30720) >> 11;
            actor.params[paramAddr] = (short) ((raw & 2047) >> 0);
            if ((raw & -32768) != 0) {
                actor.params[paramAddr] = (short) (-actor.params[paramAddr]);
            }
        }

        // The initial state is read after the overrides, so an override of index 0 changes the
        // starting state.
        actor.state = actor.params[0];
        return actor;
    }


    public static final void showMenu(int phase, int slot, int value) {
        switch (phase) {
        case 0:
            showMenu(6, 0, 76870);
            goalActor.setAnimation(18, 0, 111, 0);
            goalActor.draw(loadingGraphics, true);
            goalActor.setAnimation(9, 0, 111, 0);
            goalActor.draw(loadingGraphics, true);
            break;
        case 2:
            if (heroActor == null) {
                if (slot == 0) {
                    goalActor.setAnimation(10, value, 111, 0);
                } else {
                    goalActor.setAnimation(11, value, 111, 0);
                }

                goalActor.draw(loadingGraphics, true);
            }
            break;
        case 3:
            if (heroActor == null) {
                if (value > 0) {
                    goalActor.setAnimation(0 + slot, 0, 111, 0);
                    goalActor.draw(loadingGraphics, true);
                    // Values 1-25 give icon 3 and 76-100 give icon 0.
                    int health = 3 - (value - 1) / 25;
                    goalActor.setAnimation(6 + slot, health, 111, 0);
                } else {
                    goalActor.setAnimation(3 + slot, 0, 111, 0);
                }

                goalActor.draw(loadingGraphics, true);
            }

            loadingGraphics.setClip(0, 0, 128, 160);
            break;
        case 4:
            short maxHealth = Follower.carried.params[8];
            int healthBar;
            if (value > 0) {
                // maxHealth must be at least 12 or the divisor is 0. Example: max 120 and value 60
                // give bar 6; value 0 shows the empty bar 12.
                healthBar = (maxHealth - value) / (maxHealth / 12);
            } else {
                healthBar = 12;
            }

            goalActor.setAnimation(22, healthBar, 111, 0);
            goalActor.draw(loadingGraphics, true);
            if (value > 0) {
                goalActor.setAnimation(20, 0, 111, 0);
            } else {
                goalActor.setAnimation(21, 0, 111, 0);
            }

            goalActor.draw(loadingGraphics, true);
            break;
        case 5:
            // Cases 5 and 8 skip redrawing an unchanged value. Case 7 sets lastShown to -2 to
            // force the next redraw.
            if (value == lastShown) {
                return;
            }

            lastShown = value;
            showMenu(6, 0, 0);
            loadingGraphics.setColor(-9993830);
            loadingGraphics.drawRect(0, 0, 127, 19);
            drawWrappedLine(loadingGraphics, value, 0, 1, 1, 126, 18, 8, 3, 0, 1);
            break;
        case 6:
            loadingGraphics.setClip(0, 0, 128, 24);
            loadingGraphics.setColor(value);
            loadingGraphics.fillRect(0, 0, 128, 35);
            // Returns early, so the marker and timers[7] below are left alone.
            return;
        case 7:
            lastShown = -2;
            showMenu(0, 0, 0);
            showMenu(2, 0, Follower.ammo[0]);
            showMenu(2, 1, Follower.ammo[1]);
            if (Follower.mode == 7) {
                if (Follower.leader != null) {
                    showMenu(4, Follower.leader.slot, Follower.leader.health);
                }
            } else {
                // Masking with -2049 clears bit 11 of the slot value to get the sprite index.
                // Slots run from nextSlot-1 down to 0.
                for (int slotIdx = Follower.nextSlot; --slotIdx >= 0; showMenu(3, ((Follower) sprites[Follower.slotValues[slotIdx] & -2049]).slot, ((Follower) sprites[Follower.slotValues[slotIdx] & -2049]).health)) {
                }
            }
            break;
        case 8:
            if (value == lastShown) {
                return;
            }

            lastShown = value;
            showMenu(6, 0, 0);
            loadingGraphics.setColor(-9993830);
            loadingGraphics.drawLine(0, 1, 128, 1);
            drawWrappedLine(loadingGraphics, value, 0, 1, 1, 126, 18, 8, 3, 0, 1);
        }

        // Every case that reaches here resets the clip to the 128x20 strip, draws the marker and
        // sets timers[7].
        loadingGraphics.setClip(0, 0, 128, 20);
        loadingGraphics.setColor(65280);
        drawMarker(loadingGraphics, 120, 16, 3);
        timers[7] = 1;
    }



    public static final void queueSound(int soundId, byte channel, int duration) {
        if (channel == 1) {
            // A new channel-1 request is ignored while timers[4] is running and the previous one
            // hasn't expired.
            if (timers[4] > 0 && actionFlags[channel] > 0) {
                return;
            }

            timers[4] = 1;
            setPhase((byte) 2, 20);
            int soundType = -1;
            switch (soundId) {
            case 25:
            case 44:
                soundType = 5;
                break;
            case 27:
            case 43:
                soundType = 3;
                break;
            case 28:
            case 29:
                if (Follower.target != null && Follower.target.state == 7) {
                    Follower.pendingAttack = true;
                }

                soundType = 2;
                break;
            case 30:
                soundType = 8;
                break;
            case 33:
            case 34:
            // These ids set type 6 and then fall through to the shared break. The ids listed below
            // keep type -1 and stay silent.
            case 35:
                soundType = 6;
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

            startSound(soundType);
        } else {
            if (waitingForInput && actionFlags[channel] > 0) {
                return;
            }

            waitingForInput = true;
        }

        // The gate stays shut until actionFlags[channel] counts down. 20 + duration is stored as a
        // byte, so duration must stay at or below 107 to remain positive.
        actionFlags[channel] = (byte) (20 + duration);
        heroStats[channel] = (short) soundId;
    }

    static final void loadSound(int soundId) {
        try {
            ByteArrayInputStream player = null;
            int totalSounds;
            if (soundId > -1) {
                System.gc();
                player = new ByteArrayInputStream(soundData[soundId - 0]);
                // Ids above 4 are MIDI and go into slot 0; lower ids are WAV. The listener is
                // always attached to slot 0.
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
                // The resource starts with a count byte, then holds that many length-prefixed
                // sound blobs kept in memory until played.
                totalSounds = (stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"))).readUnsignedByte();
                players = new Player[1];
                soundData = new byte[totalSounds - 0][];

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
                        soundData[len - 0] = new byte[length];
                        stream.readFully(soundData[len - 0]);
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
            // Sound is off unless pauseToggle is set. Negative ids, such as the -1 from
            // queueSound, play nothing.
            if (!pauseToggle || soundId < 0) {
                return;
            }

            if (soundId >= 0) {
                // Priority rule: while players[0] is playing (state 400), an id less than or equal
                // to the current one is dropped. A higher id preempts it.
                if (players[0] != null && soundId <= hideMenuId && (soundId > hideMenuId || players[0].getState() == 400)) {
                    return;
                }

                // A different id replaces the player. The same id with a stopped player is
                // restarted without reloading.
                if (null != players[0]) {
                    if (hideMenuId != soundId) {
                        stopSound(0);
                        loadSound(soundId);
                    }
                } else {
                    loadSound(soundId);
                }

                players[0].start();
                hideMenuId = soundId;
            } else {
                if (soundId <= lastSfxId && (soundId > lastSfxId || players[lastSfxId].getState() == 400)) {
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
            // Clearing hideMenuId lets the next sound pass the priority check in startSound.
            if (event == "endOfMedia" || event == "stopped") {
                player.removePlayerListener(GloftRSL.game);

                player.close();

                hideMenuId = -1;
            }
        } catch (Exception ignored) {
        }

    }


    public static final void stopSound(int soundId) {
        try {
            if (soundId >= 0 && players != null && players[soundId] != null) {
                if (soundId == 0) {
                    // A player already closed by playerUpdate (state 0) is only dropped, because
                    // stop on a closed player throws.
                    if (players[soundId].getState() != 0) {
                        System.out.println("4444444000000000sound stopping continue........." + players.length);
                        players[soundId].removePlayerListener(GloftRSL.game);
                        players[soundId].stop();
                        players[soundId].close();
                    }

                    players[soundId] = null;
                    hideMenuId = -1;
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
        int left = cameraX / cellSize;
        // Integer division truncates toward zero, so negative camera positions step down one cell.
        // With cellSize 16, cameraX -5 gives column -1, not 0.
        if (cameraX < 0 && cameraX % cellSize != 0) {
            --left;
        }

        // One extra column and row cover the partly visible edge tile of the 128x140 view.
        int right = left + (128 / cellSize + 1);
        int top = cameraY / cellSize;
        if (cameraY < 0 && cameraY % cellSize != 0) {
            --top;
        }

        int bottom = top + (140 / cellSize + 1);
        // autoScroll forces a full redraw of the visible range and resets the cached grid bounds.
        if (autoScroll) {
            autoScroll = false;
            drawTileRange(bufferGraphics, left, top, right, bottom);
            gridX0 = left;
            gridY0 = top;
            gridX1 = right;
            gridY1 = bottom;
        }

        int xStart;
        int xEnd;
        // Columns are refreshed before rows, and gridX is updated first, so the row pass uses the
        // new column span.
        if (gridX0 != left) {
            if (gridX0 < left) {
                xStart = gridX1 + 1;
                xEnd = right;
            } else {
                xStart = left;
                xEnd = gridX0 - 1;
            }

            drawTileRange(bufferGraphics, xStart, top, xEnd, bottom);
            gridX0 = left;
            gridX1 = right;
        }

        int yStart;
        int yEnd;
        if (gridY0 != top) {
            if (gridY0 < top) {
                yStart = gridY1 + 1;
                yEnd = bottom;
            } else {
                yStart = top;
                yEnd = gridY0 - 1;
            }

            drawTileRange(bufferGraphics, left, yStart, right, yEnd);
            gridY0 = top;
            gridY1 = bottom;
        }

        // Adding the buffer size before the modulo keeps negative camera positions in range, down
        // to minus the buffer size.
        xStart = (cameraX + bufWidth) % bufWidth;
        yStart = (cameraY + bufHeight) % bufHeight;
        xEnd = (cameraX + 128) % bufWidth;
        yEnd = (cameraY + 140) % bufHeight;
        // When the end wraps below the start, the view is split into two or four blits. Example:
        // bufWidth 160 and cameraX 100 give a 60px piece from x=100 and a 68px piece from x=0 at
        // destination 60.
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
     * Column and row ranges are inclusive. The map is frameCount columns by mapHeight rows, and
     * off-map cells are painted black.
     */
    static final void drawTileRange(Graphics gfx, int col0, int row0, int col1, int row1) {
        int px = (col0 * cellSize + bufWidth) % bufWidth;
        int py = (row0 * cellSize + bufHeight) % bufHeight;

        for (int row = row0; row <= row1; ++row) {
            int cellX = px;

            for (int col = col0; col <= col1; ++col) {
                int index;
                if (col < 0 || col >= frameCount || row < 0 || row >= mapHeight) {
                    index = -1;
                } else {
                    index = row * frameCount + col;
                }

                gfx.setClip(cellX, py, cellSize, cellSize);
                byte tile;
                if (index >= 0 && (tile = scratchBuffer[index]) != -1) {
                    byte flags = tileFlags[index];
                    // Bit 7 of a tile mirrors it (transform 2). The low 7 bits index bigImage,
                    // which holds bigImageScale tiles per row.
                    boolean flipped = (tile & '\u0080') != 0;
                    // Tiles with flag 32 are blacked out except while dialogOpen is set.
                    if (!dialogOpen && (flags & 32) == 32) {
                        gfx.setColor(0);
                        gfx.fillRect(cellX, py, cellSize, cellSize);
                    } else {
                        int transform = 0;
                        int imageTile = tile & 127;
                        int imageRow = imageTile / bigImageScale;
                        int imageCol = imageTile % bigImageScale;
                        int srcY = imageRow * cellSize;
                        int srcX = imageCol * cellSize;
                        if (flipped) {
                            transform = 2;
                        }


                        gfx.setClip(cellX, py, cellSize, cellSize);
                        gfx.drawRegion(bigImage, srcX, srcY, cellSize, cellSize, transform, cellX, py, 20);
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
     * lands at (destX, destY). Anchor 20 is top-left.
     */
    static final void drawTileImage(Graphics gfx, int srcX, int srcY, int width, int height, int destX, int destY) {
        gfx.setClip(destX, destY, width, height);
        gfx.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
    }


    public static final void loadBestScores() {
        // Sized from levelCount, which must be set before loading.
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
                    // Record 1 holds the levelEndIndex byte followed by one int per level. A short
                    // or missing record leaves the remaining scores at 0.
                    byte[] data = store.getRecord(1);
                    store.closeRecordStore();
                    DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
                    levelEndIndex = reader.readByte();

                    for (recordCount = 0; recordCount < bestScores.length; ++recordCount) {
                        bestScores[recordCount] = reader.readInt();
                    }

                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    public static final void saveBestScores() {
        if (bestScores != null) {
            try {
                byte[] data;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream writer = new DataOutputStream(buffer);
                writer.writeByte(levelEndIndex);

                for (int rs = 0; rs < bestScores.length; ++rs) {
                    writer.writeInt(bestScores[rs]);
                }

                data = buffer.toByteArray();
                RecordStore store;
                // The first addRecord on an empty store gets id 1, which is the id loadBestScores
                // reads.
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
     * statCounters[9] is the running total: [1] is subtracted, the others are weighted, and the
     * result is clamped at 0. Example: [1]=30 and [2]=2 add 170.
     */
    public static final void tallyScore() {
        statCounters[9] -= statCounters[1];
        statCounters[9] += statCounters[2] * 100 + statCounters[4] * 50 + statCounters[5] * 100;
        statCounters[9] += statCounters[7] * 1000 + statCounters[8] * 10;
        statCounters[9] += statCounters[6] * 1000;
        statCounters[9] = Math.max(statCounters[9], 0);
    }

    protected final void keyPressed(int code) {
        int mask = keyMask(code);
        showTime |= mask;
    }

    protected final void keyRepeated(int code) {
        int mask = keyMask(code);
        showTime |= mask;
    }

    protected final void keyReleased(int code) {
        int mask = keyMask(code);
        showFlag |= mask;
    }

    /**
     * Once per frame, presses collected in showTime and releases in showFlag become clickState. A
     * key pressed and released within one frame still reads as down for that frame and is cleared
     * on the next latch.
     */
    static final void latchKeys() {
        int held = showTime & showFlag;
        clickState |= showTime;
        clickState &= ~showFlag;
        clickState |= held;
        showTime = 0;
        showFlag = held;
    }

    /**
     * Digit keys '0' to '9' (48-57) map to bits 16 to 8192, each one doubling the last. Unlisted
     * codes give 0 and are ignored.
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
        case 35:
            mask = 32768;
            break;
        case 42:
            mask = 16384;
            break;
        case 48:
            mask = 16;
            break;
        case 49:
            mask = 32;
            break;
        case 50:
            mask = 64;
            break;
        case 51:
            mask = 128;
            break;
        case 52:
            mask = 256;
            break;
        case 53:
            mask = 512;
            break;
        case 54:
            mask = 1024;
            break;
        case 55:
            mask = 2048;
            break;
        case 56:
            mask = 4096;
            break;
        case 57:
            mask = 8192;
            break;
        default:
            mask = 0;
        }

        return mask;
    }

    public static final boolean consumeKey(int key, boolean consume) {
        boolean down;
        // The bit is cleared only when the key is down and consume is true, so a consumed press is
        // seen once until it is pressed again.
        if ((down = (clickState & key) != 0) && consume) {
            clickState &= ~key;
        }

        return down;
    }

    /**
     * A set event is cleared. Event 7 replaces the whole mask with the value 7 (bits 0-2); others
     * just set their own bit.
     */
    public static final void toggleEvent(int eventId) {
        if (hasEvent(eventId)) {
            pendingEvents &= ~(1 << eventId);
        } else if (eventId == 7) {
            pendingEvents = eventId;
        } else {
            pendingEvents |= 1 << eventId;
        }

    }

    public static final boolean hasEvent(int eventId) {
        return (pendingEvents & 1 << eventId) != 0;
    }

    // Element 0 of each sequence holds the position of the next key to match
    public static final void checkCombo(int keyMask) {
        if (keyMask != 0) {
            for (int seq = 0; seq < keySequences.length; ++seq) {
                int match = keySequences[seq][0];
                if ((keyMask & keySequences[seq][match]) != 0) {
                    ++match;
                    if (match == keySequences[seq].length) {
                        if (seq == 3) {
                            levelEndIndex = (byte) (levelCount - 1);
                        } else if (seq == 2) {
                            Follower.ammo[0] = 4;
                            Follower.ammo[1] = 4;
                            showMenu(2, 0, Follower.ammo[0]);
                            showMenu(2, 1, Follower.ammo[1]);
                        } else if (seq == 4) {
                            enterState(Follower.leader, 1);
                        } else if (seq == 5) {
                            enterState(Follower.leader, -1);
                        }

                        // Only sequences 0-2 toggle the event of the same number and play sound
                        // 37.
                        if (seq < 3) {
                            toggleEvent(seq);
                            queueSound(37, (byte) 1, 0);
                        }

                        match = 1;
                    }
                } else {
                    // Any non-matching key restarts the sequence at position 1 without being
                    // tested as its first key.
                    match = 1;
                }

                keySequences[seq][0] = match;
            }
        }

    }

    public static final void storeLevelState(int sourceLevel) {
        if (sourceLevel >= 0) {
            // params[3] of the source sprite names a linked sprite, which is flagged and activated
            // when it is not negative.
            deltaX = sprites[sourceLevel].params[3];
            if (deltaX >= 0) {
                sprites[deltaX].flags |= 16;
                sprites[deltaX].flags |= 512;
                sprites[deltaX].activate();
            }
        }

        levelHeader[0] = (short) sourceLevel;
        levelHeader[1] = (short) Follower.chainLength;
        levelHeader[2] = bonusActor.unitId;
        levelHeader[6] = (short) Actor.levelState;
        levelHeader[7] = (short) Follower.ammo[0];
        levelHeader[8] = (short) Follower.ammo[1];
        levelHeader[9] = (short) Actor.levelFlags;
        if (focusUnit != null) {
            levelHeader[10] = focusUnit.unitId;
        } else {
            levelHeader[10] = -1;
        }

        // statCounters[1..9] are copied, not index 0. Entries 3-5 of levelHeader aren't written
        // here.
        System.arraycopy(statCounters, 1, statValues, 0, 9);
        System.arraycopy(Follower.slotValues, 0, spawnTable, 0, 4);
        dirty = true;

        for (int sprite = 0; sprite < sprites.length; ++sprite) {
            if (sprites[sprite] != null) {
                sprites[sprite].saveState();
            }
        }

    }

}
