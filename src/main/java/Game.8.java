import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Game
extends Canvas
implements Runnable,
PlayerListener {
    static Actor currentPlayer;
    static Actor centerSprite;
    static int frameCount;
    static Actor[] sprites;
    static Actor heroActor = null;
    static int fieldNumber;
    static boolean drawEnabled = true;
    static short cameraX;
    static int phase;
    static Image imageBackground;
    static Image fontImage;
    static byte levelEndIndex;
    static Graphics bufferGraphics;
    static Image[] images;
    static Image imageSheet;
    static byte[] textData;
    static byte[] altTileData;
    static short[] offsetsA;
    static short[] altTileOffsets;
    static int bufWidth;
    static int bufHeight;
    public static int loaded;
    public static int animFrame2;
    public static boolean hasUrls;
    public static boolean isPaused;
    public static Graphics mainGraphics;
    static int frameCount2;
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
    public static int drawMode;
    public static int drawFlags;
    public static Actor[] actors;
    public static int animTick;
    public static int currentScreen;
    public static int highlightIndex;
    static int countdownTimer;
    public static Image backgroundImage;
    public static Graphics bufferGraphics2;
    public static boolean dialogOpen;
    public static int exitCode;

    // Colour components are kept in 16.16 fixed point while stepping from one colour to the other.
    private static void drawGradientBar(Graphics graphics, short x, short y, short width, short height, int fromColor, int toColor, int step, short vertical) {
        // While a dialog is open, drawing happens only on even ticks.
        if (!dialogOpen || animTick % 2 == 0) {
            // A step of zero or less would never advance the loop.
            if (step <= 0) {
                step = 1;
            }
            int red = fromColor & 0xff0000;
            // Shifting green and blue up puts every channel in bits 16 to 23, the same place red
            // already has, so all three use one >> 16.
            int green = (fromColor & 0xff00) << 8;
            int blue = (fromColor & 0xff) << 16;
            int toRed = toColor & 0xff0000;
            int toGreen = (toColor & 0xff00) << 8;
            int toBlue = (toColor & 0xff) << 16;
            int right = x + width;
            int bottom = y + height;
            if (vertical == 1) {
                // One pixel's colour change in 16.16; height 0 throws ArithmeticException.
                // Example: black to 0xFF0000 over 255 rows gives 0x10000, one red level per row.
                int redStep = (toRed - red) / height;
                int greenStep = (toGreen - green) / height;
                int blueStep = (toBlue - blue) / height;
                for (int row = y; row < bottom; row += step) {
                    graphics.setColor(red >> 16, green >> 16, blue >> 16);
                    graphics.drawLine(x, row, right, row);
                    // Advancing by step rows keeps the colour in line with the row position when
                    // lines are skipped.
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

    private static void drawSpriteEntry(Graphics graphics, short[] entry, int textId, int lineCount) {
        if ((!dialogOpen || animTick % 2 == 0) && textId != -1) {
            short y = entry[2];
            short width = entry[5];
            short height = entry[6];
            short spacing = entry[7];
            short scrollStart = entry[8];
            if (0 == entry[9]) {
                countdownTimer = 0;
            } else {
                // 999 marks a scroll that has not been started yet
                if (countdownTimer == 999) {
                    // Start offset is scrollStart plus speed times line count: 100, 2 and 5 lines
                    // give 110, then 2 less each call.
                    countdownTimer = scrollStart + entry[9] * lineCount;
                }
                countdownTimer -= entry[9];
            }
            short x = entry[1];
            // A true result restarts the scroll from the start offset.
            if (drawWrappedLine(graphics, textId, countdownTimer, width, height, spacing, scrollStart, y, x, drawMode, drawFlags)) {
                countdownTimer = scrollStart + entry[9] * lineCount;
            }
        }
    }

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

    public static final void drawActor(Graphics graphics, short x, short y, short actorIndex, short animation, short flags) {
        if (!dialogOpen || animTick % 2 == 0) {
            Actor actor = actors[actorIndex];
            actor.flags = flags;
            // Each call advances the actor one frame and overwrites its flags.
            actor.setAnimation(animation, ++actor.frame, x, y);
            actor.draw(graphics, true);
        }
    }

    public static final void renderOffscreen(Graphics graphics, short x, short y, short width, short height) {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(width, height);
            bufferGraphics2 = backgroundImage.getGraphics();
            // The buffer was sized by the first call; later sizes are ignored. The translation
            // centres a 128x140 area, so width 64 shifts by -32.
            bufferGraphics2.translate(-(0 + (128 - width) / 2), -(0 + (140 - height) / 2));
        }
        if (phase == 1) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            // In phase 1 a black box with animation 7 centred in it takes the world's place.
            centerSprite.setAnimation(7, 0, x + (width >> 1), y + (height >> 1));
            centerSprite.draw(graphics, true);
            return;
        }
        // Set before drawing the world so the other draw calls run only on even ticks from now on.
        dialogOpen = true;
        updatePhase();
        drawWorld(bufferGraphics2);
        // 20 is TOP | LEFT.
        graphics.drawImage(backgroundImage, x, y, 20);
    }

    public static final void drawScene(Graphics graphics) {
        drawShapes(graphics, sceneTable[currentScreen << 1]);
        mainGraphics = graphics;
        animFrame2++;
        graphics.setClip(0, 0, 128, 160);
        short levelIndex;
        if ((levelIndex = sceneTable[(currentScreen << 1) + 1]) != -1) {
            short[] data = levelInfo[levelIndex];
            short[][] array = levelFrames[levelIndex];
            int textY = data[2];
            int maxCount = array.length - 1;
            if (exitCode == 0 && currentScreen == 9) {
                // On screen 9 with exitCode 0, only entries up to levelEndIndex are listed.
                maxCount = levelEndIndex;
            }
            for (int i = 0; i <= maxCount; i++) {
                animFrame2++;
                if (hasUrls && !isPaused && currentScreen == 4 && exitCode == 0) {
                    drawNewBadge(mainGraphics);
                }
                if (highlightIndex == i) {
                    graphics.setClip(0, 0, 128, 160);
                    // Transform 2 is TRANS_MIRROR: the highlight is drawn mirrored 40 pixels left
                    // of the text and again unmirrored at it.
                    graphics.drawRegion(imageSheet, 0, 0, imageSheet.getWidth(), imageSheet.getHeight(), 2, data[1] - 40, textY - 1, 20);
                    graphics.drawRegion(imageSheet, 0, 0, imageSheet.getWidth(), imageSheet.getHeight(), 0, data[1], textY - 1, 20);
                }
                // Entry 1 of level 0 is left out unless hasUrls is set or exitCode is not 0; a
                // skipped entry does not move textY, so no gap is left.
                if (hasUrls || exitCode != 0 || levelIndex != 0 || i != 1) {
                    if (exitCode == 0 && levelIndex == 0 && i == 1) {
                        graphics.setClip(0, 0, 128, 160);
                        drawWrappedText(graphics, array[i][1], data[1], textY, data[4], 4097, 1);
                    } else {
                        graphics.setClip(0, 0, 128, 160);
                        drawWrappedText(graphics, array[i][1], data[1], textY, data[4], 4097, 0);
                    }
                    textY += data[3];
                }
            }
        }
        // drawEnabled stays true only when exitCode is 2.
        drawEnabled = false;
        if (exitCode == 2) {
            drawEnabled = true;
        }
    }

    public static final void loadTileData(int n) {
        // Clearing first means a failed load leaves the alternate set null instead of stale.
        if (n != 1) {
            altTileData = null;
            altTileOffsets = null;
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
                // Blobs follow the header in order, so set n starts after the sizes of all sets
                // before it.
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
            // Set 1 becomes the text set; every other set replaces the alternate set.
            if (n != 1) {
                altTileData = byArray;
                altTileOffsets = offsets;
            } else {
                textData = byArray;
                offsetsA = offsets;
            }
            dataInputStream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public static final void loadLevel(int n) {
        try {
            System.gc();
            if (3 == n) {
                // Failures in this setup are swallowed so the level data below still loads.
                try {
                    loadTileData(1);
                    Creature.foregroundActors = new Actor[10];
                    Creature.backgroundActors = new Actor[10];
                    resetLevelState(-1);
                    startLevel();
                } catch (Exception exception) {}
            }
            // Set before parsing, so it holds n even if parsing fails.
            exitCode = n;
            DataInputStream dataInputStream = new DataInputStream("/n".getClass().getResourceAsStream("/n"));
            // Each section of "/n" starts with its length, so n sections are skipped whole.
            for (int j = 0; j < n; j++) {
                dataInputStream.skip(readNumber(dataInputStream, 1));
            }
            // Length of the chosen section; not needed once positioned.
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
            actorPositions = new int[(positionCount = (short) readNumber(dataInputStream, 1)) << 1];
            for (int j = 0; j < positionCount; j++) {
                actorPositions[j << 1] = (short) readNumber(dataInputStream, 1);
                actorPositions[(j << 1) + 1] = readNumber(dataInputStream, 2);
            }
            short actionCount;
            actionTable = new short[(actionCount = (short) readNumber(dataInputStream, 1)) << 1];
            for (int j = 0; j < actionCount; j++) {
                actionTable[j << 1] = (short) readNumber(dataInputStream, 1);
                actionTable[(j << 1) + 1] = (short) readNumber(dataInputStream, 1);
            }
            short levelCount;
            levelInfo = new short[levelCount = (short) readNumber(dataInputStream, 1)][5];
            levelFrames = new short[levelCount][][];
            for (int j = 0; j < levelCount; j++) {
                levelInfo[j][0] = (short) readNumber(dataInputStream, 1);
                levelInfo[j][1] = (short) readNumber(dataInputStream, 1);
                levelInfo[j][2] = (short) readNumber(dataInputStream, 1);
                levelInfo[j][3] = (short) readNumber(dataInputStream, 1);
                levelInfo[j][4] = (short) readNumber(dataInputStream, 1);
                short frameCount = (short) readNumber(dataInputStream, 1);
                levelFrames[j] = new short[frameCount][4];
                for (int k = 0; k < frameCount; k++) {
                    levelFrames[j][k][0] = (short) readNumber(dataInputStream, 1);
                    levelFrames[j][k][1] = (short) readNumber(dataInputStream, 1);
                    levelFrames[j][k][2] = (short) readNumber(dataInputStream, 1);
                    levelFrames[j][k][3] = (short) readNumber(dataInputStream, 1);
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
                    // The part type picks the number of coordinates from animTable, so it must be
                    // a valid index there.
                    pieceCoords[j][k] = new short[animTable[by]];
                    for (int m = 0; m < animTable[by]; m++) {
                        pieceCoords[j][k][m] = (short) readNumber(dataInputStream, 1);
                    }
                }
            }
            short sceneCount;
            sceneTable = new short[(sceneCount = (short) readNumber(dataInputStream, 1)) << 1];
            sceneData = new byte[sceneCount][];
            for (int j = 0; j < sceneCount; j++) {
                sceneTable[j << 1] = (short) readNumber(dataInputStream, 1);
                sceneTable[(j << 1) + 1] = (short) readNumber(dataInputStream, 1);
                sceneData[j] = new byte[readNumber(dataInputStream, 1) << 1];
                dataInputStream.readFully(sceneData[j]);
            }
            // Both are kept for reading "/o" after "/n" is closed.
            int chunkSize = readNumber(dataInputStream, 2);
            int bitNo = readNumber(dataInputStream, 2);
            int actorCount;
            actors = new Actor[actorCount = readNumber(dataInputStream, 1)];
            for (int j = 0; j < actorCount; j++) {
                int chunkSize_temp = readNumber(dataInputStream, 3);
                actors[j] = loadActor(j, dataInputStream, chunkSize_temp);
            }
            dataInputStream.close();
            // Level 2 loads no images or sprites from "/o".
            if (2 != n) {
                DataInputStream objectStream;
                int imageCount = readNumber(objectStream = new DataInputStream("/o".getClass().getResourceAsStream("/o")), 1);
                // The arrays are sized only on the first load; later levels reuse them.
                if (images == null) {
                    images = new Image[imageCount];
                }
                while (loadImageChunk(chunkSize, objectStream, false)) {}
                int spriteCount = readNumber(objectStream, 1);
                if (Actor.spriteFlags == null) {
                    Actor.spriteFlags = new int[spriteCount];
                    Actor.spriteModuleData = new byte[spriteCount][];
                    Actor.spriteFrameData = new byte[spriteCount][];
                    Actor.spriteAnimData = new byte[spriteCount][];
                    Actor.spriteModuleOffsets = new short[spriteCount][];
                    Actor.spriteFrameOffsets = new short[spriteCount][];
                }
                while (loadActorChunk(bitNo, objectStream)) {}
                objectStream.close();
            }
            if (n == 3) {
                DataInputStream uiStream;
                int offsetCount;
                short[] offsets = new short[offsetCount = readNumber(uiStream = new DataInputStream("/u".getClass().getResourceAsStream("/u")),
                        1)];
                for (int j = 0; j < offsetCount; j++) {
                    offsets[j] = (short) readNumber(uiStream, 1);
                }
                // One 1000-byte buffer is reused for the background and the font, so neither image
                // may be longer than 1000 bytes.
                byte[] byArray = new byte[1000];
                // offsets[0] counts from the start of the stream, so the header of (offsetCount +
                // 1) * 2 bytes is taken off; three offsets give an 8-byte header.
                int length = offsets[0] - (offsetCount + 1 << 1);
                uiStream.read(byArray, 0, length);
                imageBackground = Image.createImage(byArray, 0, length);
                int fontLength = offsets[1] - offsets[0];
                uiStream.read(byArray, 0, fontLength);
                fontImage = Image.createImage(byArray, 0, fontLength);
                byte[] sheetBytes = new byte[offsets[2] - offsets[1]];
                uiStream.read(sheetBytes);
                imageSheet = Image.createImage(sheetBytes, 0, sheetBytes.length);
                uiStream.close();
            }
            // The alternate set is always reloaded as set 2.
            loadTileData(2);
            String version;
            if (n == 0 && (version = ((MIDlet) GloftRSL.instance).getAppProperty("MIDlet-Version")) != null) {
                // write the digits of MIDlet-Version into the version placeholder of entry 19
                for (int j = altTileOffsets[19]; altTileData[j] != -1; j++) {
                    // The byte run 23,45,23 marks the placeholder; the digits go at j, j+2 and j+4
                    // as 26 plus the digit, so "1.2.3" writes 27, 28 and 29. The version must have
                    // single digits at characters 0, 2 and 4.
                    if (altTileData[j] == 23 && altTileData[j + 1] == 45 && altTileData[j + 2] == 23) {
                        altTileData[j] = (byte) (26 + (version.charAt(0) - 48));
                        altTileData[j + 2] = (byte) (26 + (version.charAt(2) - 48));
                        altTileData[j + 4] = (byte) (26 + (version.charAt(4) - 48));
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
}
