import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that also runs the game loop and listens to media players; all level data lives in these
 * statics, so only one level is loaded at a time.
 */
public final class Game extends Canvas implements Runnable, PlayerListener {

	static Actor[] pool;
	static Actor iconSprite;
	static Actor hoverUnit;
	static Actor centerSprite;
	static Actor currentPlayer;
	static Actor goalActor;
	static Actor reserveActor;

	static int frameCounter = 0;
	static byte mode;
	static int fadeStep;

	static Actor[] sprites;

	static Follower currentStage = null;

	static Actor heroActor = null;
	static int frameCount;
	static int mapHeight;
	static byte[] tileFlags;
	static int cellSize;
	static int cellShift;

	static boolean paused = false;
	static short[][] hitRects;
	static byte[] dataBytes;
	static byte[][] dataRows;

	static short[] edgeFrom;
	static short[] edgeTo;
	static byte[] edgeFrom2;
	static byte[] edgeTo2;

	static byte[][] routeTable;
	static byte[] scriptHeader;
	static short maxCameraX;
	static short maxCameraY;
	static Actor cameraActor;

	static Image imageBackground;
	static Image fontImage;
	static Image frameImage;

	static Graphics loadingGraphics;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static short[] levelSizes;

	static Image[] images;
	static Image bigImage;
	static byte[] textData;
	static byte[] altTileData;
	static short[] offsetsA;
	static short[] altTileOffsets;
	static int bigImageScale;
	static byte[] scratchBuffer;
	static int bufWidth;
	static int bufHeight;
	static int hitCount2;
	public static InputStream resourceStream;
	public static DataInputStream resourceData;
	public static int imageMask;

	public static int frameCount2;

	public static int loopCounter;
	static byte[] altTileMap;

	public final static short[] charAdvance;

	public final static short[] charAdvanceNarrow;

	static int deltaX;
	static int deltaY;

	public static short[][][] animFrames;

	static final int drawText(Graphics graphics, int textId, int start, int end, int x, int y, int anchor, int font,
			int row) {
		if (textId == -1) {
			return x;
		}
		short[] offsets = null;
		byte[] text;
		if (textId == -2) {
			text = altTileMap;
			end = 400;
		} else if ((textId & 0x8400) != 0) {
			text = altTileData;
			offsets = altTileOffsets;
			textId &= 0x3ff;
		} else {
			text = textData;
			offsets = offsetsA;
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
		// Anchor bit 1 centres the text and bit 8 right-aligns it, so the width is measured before
		// drawing.
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		// A -1 byte ends the text early, before end is reached.
		for (int pos = start; text[pos] != -1 && pos < end; pos++) {
			int ch = text[pos];
			int accent = 0;
			// the upper bits carry an accent mark drawn above the glyph
			if ((ch & 192) != 0) {
				accent = ch >> 5;
				ch &= 31;
			}
			if (fontType == 0) {
				int charWidth;
				if (ch < charAdvance.length - 2 && ch != 63) {
					charWidth = charAdvance[ch + 1] - charAdvance[ch];
					short srcX = charAdvance[ch];
					// This tests the raw signed byte, so bytes with the top bit set always take
					// the short-glyph branch.
					if (text[pos] >= 52) {
						graphics.setClip(x, y - 1, charWidth, 7);
						graphics.drawImage(imageBackground, x - srcX, y - 1 - row * 5, 20);
					} else {
						graphics.setClip(x, y, charWidth, 5);
						graphics.drawImage(imageBackground, x - srcX, y - row * 5, 20);
						if (accent > 0) {
							short accentX = charAdvanceNarrow[55];
							graphics.setClip(x, y - 2, 7, 2);
							graphics.drawImage(imageBackground, x - accentX, y - row * 5 - 2, 20);
						}
					}
				} else {
					charWidth = 3;
				}
				// Font 0 adds one pixel of spacing; font 1 glyph widths already include it. Other
				// font types draw nothing and do not advance.
				x += charWidth + 1;
			} else if (fontType == 1) {
				int charWidth;
				if (ch < charAdvanceNarrow.length - 2 && ch != 63) {
					charWidth = charAdvanceNarrow[ch + 1] - charAdvanceNarrow[ch];
					short srcX = charAdvanceNarrow[ch];
					graphics.setClip(x, y, charWidth, 9);
					graphics.drawImage(fontImage, x - srcX, y - row * 9, 20);
					if (accent > 0) {
						short accentX = charAdvanceNarrow[39];
						graphics.setClip(x, y - 2, 7, 2);
						graphics.drawImage(fontImage, x - accentX, y - row * 9 - 2, 20);
					}
				} else {
					charWidth = 5;
				}
				x += charWidth;
			}
		}
		return x;
	}

	public static final void drawHealthBar(Graphics graphics, int x, int y, int width, int fill, int maxValue) {
		// drawText leaves a one-glyph clip, so the full 128x140 screen is restored first. fill is
		// in pixels and is drawn before the outline.
		graphics.setClip(0, 0, 128, 140);
		graphics.setColor(16711680);
		graphics.fillRect(x, y, fill, 4);
		graphics.setColor(-7829368);
		graphics.drawRect(x, y, width, 4);
	}

	public static final boolean traceLine(int x1, int y1, int x2, int y2, int collidable, int layer, int[] result) {
		deltaX = x2 - x1;
		deltaY = y2 - y1;
		int deltaX2 = Math.abs(deltaX) >> cellShift;
		int deltaY2 = Math.abs(deltaY) >> cellShift;
		int steps = Math.max(deltaX2, deltaY2);
		// Two samples per cell crossed, plus one, so steps is never zero. With dx=40 and cellShift
		// 4: max cells 2, steps 5, stepX=(40<<12)/5, which is 8 px per step.
		steps <<= 1;
		steps++;

		// positions are kept in 20.12 fixed point while stepping
		result[0] = x1 <<= 12;
		result[1] = y1 <<= 12;

		int stepX = (deltaX << 12) / steps;
		int stepY = (deltaY << 12) / steps;

		int currentX = x1 + stepX;
		int currentY = y1 + stepY;

		// The first probe always tests layer 55, whatever layer was passed; later probes use
		// layer.
		if (getTileFlags(currentX >> 12, currentY >> 12, true, 55) > collidable) {
			result[0] >>= 12;
			result[1] >>= 12;
			return true;
		}

		for (int i = 0; i < steps - 1; i++) {
			currentX += stepX;
			currentY += stepY;
			// result trails the probe by one step, so on a hit it holds the last sample that was
			// clear, converted back to whole pixels.
			result[0] += stepX;
			result[1] += stepY;

			if (getTileFlags(currentX >> 12, currentY >> 12, true, layer) > collidable) {
				result[0] >>= 12;
				result[1] >>= 12;
				return true;
			}
		}

		// An unobstructed path returns the exact end point, so stepping rounding never leaks out.
		result[0] = x2;
		result[1] = y2;
		return false;
	}

	/**
	 * Bounds are {left, top, right, bottom}, and all edges count as inside.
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
	 * Edges that only touch count as an overlap.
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

	public static final byte angleToDirection(int divisor, int dx, int dy) {
		// 0 points to negative y, and directions count clockwise. divisor 8 uses the first table;
		// any other divisor uses the 12-step table.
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
			// This is |dy|/|dx| scaled by 2^divisor. With divisor 8, dx=10 and dy=-10: slope 256,
			// which lies between 106 and 618, giving direction 1.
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

	public static final boolean isWithinRange(int range, int direction, int dx, int dy) {
		int index = 0;
		int ratio = 0;
		// Zero deltas become 1 so the ratio divisions below cannot divide by zero.
		if (dx == 0) {
			dx = 1;
		}

		if (dy == 0) {
			dy = 1;
		}

		// Maps a 12-step direction to an 8-step one: 3→2, 6→4, 9→6.
		int sector = (direction << 1) / 3;
		if (isMovingTowards(sector, dx, dy)) {
			// Only the four axis sectors get a ratio (cross over along, in 8.8). Diagonal sectors
			// keep 0 and pass whenever range is at least 2.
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
			// Each table entry's threshold is its high byte divided by its low byte, in 8.8. At
			// most 18 entries are scanned.
			while (index < 18 && absRatio > (Creature.ratios[index] & 0xff00) / (Creature.ratios[index] & 0xff)) {
				index++;
			}

			return index < range >> 1;
		}
		return false;
	}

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

		// Drops axes the direction does not use. A positive projection means the target lies
		// ahead.
		if (dx + dy > 0) {
			return true;
		} else {
			return false;
		}
	}

	// octagonal approximation of the Euclidean length
	public static final int approxDistance(int dx, int dy) {
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		int min = Math.min(dx, dy);
		// For example, (30,40) gives 70-15-7+3=51, against a true length of 50.
		return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
	}

	public static final int readNumber(DataInputStream dis, int type) {
		// Type 0 reads a signed byte, 1 a signed short, 2 an int, 3 an unsigned byte, and anything
		// else an unsigned short.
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

	public static final byte[] readSizedBytes(DataInputStream stream, int type) {
		return readBytes(stream, readNumber(stream, type));
	}

	public static final byte[] readBytes(DataInputStream stream, int length) {
		try {
			byte[] data = new byte[length];
			stream.read(data);
			return data;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// performs one step of level loading per call; hitCount2 holds the progress
	public static final void loadStep(int level) {
		try {
			// Each branch advances hitCount2 toward 100, which marks loading done. An exception
			// leaves it unchanged, so that step runs again on the next call.
			if (hitCount2 < 1) {
				frameImage = null;
				loadingGraphics = null;
				System.gc();
				hitCount2 = 1;
			} else if (hitCount2 < 8) {
				hitCount2++;
				prepareStage(0);
			} else if (hitCount2 < 10) {
				resourceStream = "/m".getClass().getResourceAsStream("/m");
				resourceData = new DataInputStream(resourceStream);
				int size;
				// Each record is a byte id and a short size. Records are skipped until the id
				// matches this level's entry in levelSizes.
				while (true) {
					int id = readNumber(resourceData, 0);
					size = readNumber(resourceData, 1);
					if (id == levelSizes[level]) {
						break;
					}
					resourceData.skip(size);
				}
				byte[] data = new byte[size];
				resourceData.readFully(data);
				resourceStream = null;
				resourceData = null;
				System.gc();
				resourceData = new DataInputStream(new ByteArrayInputStream(data));
				hitCount2 = 10;
			} else if (hitCount2 < 15) {
				System.gc();
				// The level record starts with an image mask, an actor mask, and then width,
				// height, cell size and one unused short.
				imageMask = readNumber(resourceData, 2);
				frameCount2 = readNumber(resourceData, 2);
				if (images != null) {
					for (int index = 0; index < images.length; index++) {
						// Images outside the mask are released before the width*height map arrays
						// are allocated.
						if ((1 << index & (imageMask & 0x3fff)) == 0) {
							images[index] = null;
						}
					}
				}
				frameCount = readNumber(resourceData, 1);
				mapHeight = readNumber(resourceData, 1);
				int size = readNumber(resourceData, 1);
				readNumber(resourceData, 1);
				cellSize = size;
				cellShift = 0;
				// cellSize must be a positive power of two, or bit never equals it and this loop
				// never ends. For example, 16 gives a cellShift of 4.
				for (int bit = 1; bit != cellSize; bit <<= 1) {
					cellShift++;
				}
				int cells = frameCount * mapHeight;
				scratchBuffer = readBytes(resourceData, cells);
				readNumber(resourceData, 0);
				tileFlags = readBytes(resourceData, cells);
				hitCount2 = 15;
			} else if (hitCount2 < 22) {
				readNumber(resourceData, 0);
				readNumber(resourceData, 0);
				resourceData.readUTF();
				hitCount2 = 22;
			} else if (hitCount2 < 30) {
				System.gc();
				// The + binds tighter than &, so the sum is rounded down to a multiple of
				// cellSize. With cellSize 16: 128+32=160 stays 160, and 140+32=172 becomes 160.
				bufWidth = 128 + 2 * cellSize & ~(cellSize - 1);
				bufHeight = 140 + 2 * cellSize & ~(cellSize - 1);
				System.gc();
				bufferImage = Image.createImage(bufWidth, bufHeight);
				bufferGraphics = bufferImage.getGraphics();
				maxCameraX = (short) ((frameCount << cellShift) - 128);
				maxCameraY = (short) ((mapHeight << cellShift) - 140);
				resourceStream = null;
				if (resourceData != null) {
					resourceData.close();
				}
				resourceData = null;
				System.gc();
				hitCount2 = 30;
			} else if (hitCount2 < 34) {
				resourceData = new DataInputStream("/l".getClass().getResourceAsStream("/l"));
				int count = readNumber(resourceData, 1);
				short[] offsets = new short[count];
				for (int index = 0; index < count; index++) {
					offsets[index] = (short) readNumber(resourceData, 1);
				}
				int length = 0;
				int target;
				// Levels 0-2 use image 0, levels 3-4 use image 1, and later levels use image 2.
				if (level < 3) {
					target = 0;
				} else if (level < 5) {
					target = 1;
				} else {
					target = 2;
				}
				for (int index = 0; index <= target; index++) {
					// The offsets are end positions counted from the file start. The header (a
					// count short plus count shorts) is subtracted from the first length only.
					length = index == 0 ? offsets[0] - (count + 1 << 1) : offsets[index] - offsets[index - 1];
					if (index != target) {
						resourceData.skip(length);
					}
				}
				byte[] data = new byte[length];
				resourceData.read(data);
				bigImage = Image.createImage(data, 0, data.length);
				resourceData.close();
				resourceData = null;
				bigImageScale = bigImage.getWidth() >> cellShift;
				hitCount2 = 34;
			} else if (hitCount2 < 35) {
				resourceStream = "/i".getClass().getResourceAsStream("/i");
				resourceData = new DataInputStream(resourceStream);
				readNumber(resourceData, 1);
				hitCount2 = 35;
			} else if (hitCount2 < 60) {
				loopCounter++;
				// Progress runs 35..60 in proportion to chunks read, so images must be non-empty
				// here.
				hitCount2 = 35 + 25 * loopCounter / images.length;
				if (!loadImageChunk(imageMask, resourceData, true)) {
					resourceStream = null;
					resourceData = null;
					System.gc();
					loopCounter = 0;
					hitCount2 = 60;
					frameImage = Image.createImage(128, 20);
					loadingGraphics = frameImage.getGraphics();
				}
			} else if (hitCount2 < 61) {
				resourceStream = "/b".getClass().getResourceAsStream("/b");
				resourceData = new DataInputStream(resourceStream);
				int count = readNumber(resourceData, 1);
				Actor.sizes = new int[count];
				Actor.header = new byte[count][];
				Actor.body = new byte[count][];
				Actor.extra = new byte[count][];
				Actor.offsets = new short[count][];
				Actor.extraOffsets = new short[count][];
				hitCount2 = 12;
				loopCounter = 0;
				hitCount2 = 61;
			} else if (hitCount2 < 93) {
				loopCounter++;
				// Progress runs 61..93 in proportion to chunks read over Actor.sizes.length.
				hitCount2 = 61 + 32 * loopCounter / Actor.sizes.length;
				if (!loadActorChunk(frameCount2, resourceData)) {
					loopCounter = 0;
					hitCount2 = 93;
				}
			} else if (hitCount2 < 94) {
				pool = new Actor[3];
				int count = readNumber(resourceData, 1);
				for (int index = 0; index < count; index++) {
					System.gc();
					int length = readNumber(resourceData, 3);
					Actor actor = readActor(-1, resourceData, length);
					short kind = actor.kind;
					if (kind == 13) {
						iconSprite = actor;
					} else if (kind == 15) {
						Follower.hero = actor;
					} else if (kind == 8) {
						hoverUnit = actor;
					} else if (kind == 23) {
						centerSprite = actor;
					} else if (kind == 18) {
						currentPlayer = actor;
					} else if (kind == 14) {
						short slot = actor.params[1];
						// Slots 3 and above are dropped. A later actor of the same kind replaces
						// an earlier one.
						if (slot < 3) {
							pool[slot] = actor;
						}
					} else if (kind == 24) {
						goalActor = actor;
					}
				}
				resourceData = null;
				resourceStream = null;
				hitCount2 = 94;
			} else if (hitCount2 < 95) {
				System.gc();
				resourceStream = "/a".getClass().getResourceAsStream("/a");
				resourceData = new DataInputStream(resourceStream);
				// This uses the same id lookup as "/m"; the stream is left positioned at the
				// level's record.
				while (true) {
					int id = readNumber(resourceData, 0);
					int size = readNumber(resourceData, 1);
					if (id == levelSizes[level]) {
						break;
					}
					resourceData.skip(size);
				}
				hitCount2 = 95;
			} else if (hitCount2 < 96) {
				Runtime.getRuntime().freeMemory();
				int actorCount = readNumber(resourceData, 1);
				sprites = new Actor[actorCount];
				for (int index = 0; index < actorCount; index++) {
					int length = readNumber(resourceData, 3);
					sprites[index] = readActor(index, resourceData, length);
				}
				System.gc();
				int rectCount = readNumber(resourceData, 1);
				hitRects = new short[rectCount][4];
				dataBytes = new byte[rectCount];
				dataRows = new byte[rectCount][];
				for (int index = 0; index < rectCount; index++) {
					int rowLength = readNumber(resourceData, 3);
					dataRows[index] = new byte[rowLength];
					hitRects[index][0] = (short) readNumber(resourceData, 1);
					hitRects[index][1] = (short) readNumber(resourceData, 1);
					hitRects[index][2] = (short) readNumber(resourceData, 1);
					hitRects[index][3] = (short) readNumber(resourceData, 1);
				}
				int edgeCount = readNumber(resourceData, 1);
				edgeFrom = new short[edgeCount];
				edgeTo = new short[edgeCount];
				edgeFrom2 = new byte[edgeCount];
				edgeTo2 = new byte[edgeCount];
				for (int index = 0; index < edgeCount; index++) {
					readNumber(resourceData, 3);
					edgeFrom[index] = (short) readNumber(resourceData, 1);
					edgeTo[index] = (short) readNumber(resourceData, 1);
					edgeFrom2[index] = (byte) readNumber(resourceData, 3);
					edgeTo2[index] = (byte) readNumber(resourceData, 3);
				}
				// register each edge in the rows of both rects it connects
				for (byte edge = 0; edge < edgeCount; edge++) {
					try {
						byte from = edgeFrom2[edge];
						dataRows[from][dataBytes[from]] = edge;
						dataBytes[from]++;
						byte to = edgeTo2[edge];
						dataRows[to][dataBytes[to]] = edge;
						dataBytes[to]++;
					} catch (Exception ignored) {
					}
				}
				hitCount2 = 96;
			} else if (hitCount2 < 98) {
				readNumber(resourceData, 1);
				int routeCount = readNumber(resourceData, 1);
				routeTable = new byte[routeCount][];
				for (int index = 0; index < routeCount; index++) {
					routeTable[index] = readSizedBytes(resourceData, 1);
				}
				scriptHeader = readSizedBytes(resourceData, 1);
				int animCount = readNumber(resourceData, 3);
				animFrames = new short[animCount][][];
				for (int anim = 0; anim < animCount; anim++) {
					int frameTotal = readNumber(resourceData, 3);
					animFrames[anim] = new short[frameTotal][];
					for (int frame = 0; frame < frameTotal; frame++) {
						// The stored length is in bytes, so it is halved into shorts.
						int valueCount = readNumber(resourceData, 3) >> 1;
						animFrames[anim][frame] = new short[valueCount];
						for (int value = 0; value < valueCount; value++) {
							animFrames[anim][frame][value] = resourceData.readShort();
						}
					}
				}
				int tileSet = readNumber(resourceData, 3);
				resourceData = null;
				resourceStream = null;
				loadTileData(tileSet);
				hitCount2 = 99;
			} else {
				System.gc();
				initLevel();
				initStage(-1);
				System.gc();
				hitCount2 = 100;
			}
		} catch (Exception ignored) {
		}
		System.gc();
	}

	public static final boolean loadImageChunk(int mask, DataInputStream stream, boolean unloadOthers) {
		try {
			System.gc();
			int index;
			// A negative index marks the end of the chunks. A read error also returns false and
			// ends the loop.
			if ((index = readNumber(stream, 0)) < 0) {
				return false;
			}

			readNumber(stream, 0);
			int size = readNumber(stream, 1);
			// Images already loaded are kept, and their data is skipped.
			if ((1 << index & mask) != 0) {
				if (images[index] == null) {
					byte[] data = new byte[size];
					stream.read(data);
					images[index] = Image.createImage(data, 0, data.length);
				} else {
					stream.skip((long) size);
				}
			} else {
				if (unloadOthers) {
					images[index] = null;
				}

				if (stream != null) {
					stream.skip((long) size);
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final boolean loadActorChunk(int mask, DataInputStream stream) {
		try {
			int index;
			if ((index = readNumber(stream, 0)) < 0) {
				return false;
			}

			int size = readNumber(stream, 1);
			if ((1 << index & mask) != 0) {
				if (Actor.header[index] == null) {
					Actor.sizes[index] = readNumber(stream, 1);
					int headerCount = readNumber(stream, 3);
					Actor.header[index] = readBytes(stream, headerCount << 2);
					int chunkCount = readNumber(stream, 3);
					// Prefix sums give byte offsets, with entry 0 set to 0. Counts 3 and 5 give
					// {0,12,32} and a 32-byte body. Totals above 32767 wrap in the short.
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
					stream.skip((long) size);
				}
			} else {
				stream.skip((long) size);
				// Actor data outside the mask is released.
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
}
