import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit, then the rules the menus rest on: text layout, the key latch and the text sets.
 * The rules are checked after the game has been left through EXIT, so no game loop runs beside them.
 */
public class RulesTest {

    @BeforeClass
    public static void leaveThroughExit() throws Exception {
        MenuTest.toMainMenu(false);
        MenuTest.choose(MenuTest.EXIT);
        Emu.waitFor("back in MicroEmulator's launcher", () -> MIDletBridge.getMIDletContext().isLauncher());
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        // 7 is the state the loop ends in after EXIT.
        assertEquals(7, Game.screenState);
        assertFalse(Game.running);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GloftRSL);
    }

    /** Text 78 "YOUR SQUAD IS LOST" in the small font, in a box at x 10, top 20, 40 wide, lines 10 apart. */
    static int[] box(int scrollY, int height, int anchor, boolean done) {
        Image img = Image.createImage(128, 160);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        assertEquals(done, Game.drawTextBox(g, 78, scrollY, 10, 20, 40, height, 10, anchor, 0x1000, 0));
        int[] px = new int[128 * 160];
        img.getRGB(px, 0, 128, 0, 0, 128, 160);
        return px;
    }

    /** First and last lit column of row y, or null. */
    static int[] span(int[] px, int y) {
        // Only the outermost lit columns are kept, so gaps between words inside a row are not
        // seen.
        int[] s = null;
        for (int x = 0; x < 128; x++) {
            if ((px[y * 128 + x] & 0xffffff) != 0) {
                s = s == null ? new int[] {x, x} : new int[] {s[0], x};
            }
        }
        return s;
    }

    @Test
    public void textBoxWrapsAtSpacesAndStopsAtTheBottom() {
        // glyphs advance by their width + 1 and a space by 4: YOUR is 22 px, SQUAD 27, IS LOST 36
        int[] px = box(0, 100, 0, false);
        assertArrayEquals(new int[] {10, 31}, span(px, 20));
        assertArrayEquals(new int[] {10, 36}, span(px, 30));
        assertArrayEquals(new int[] {10, 45}, span(px, 40));
        assertNull(span(px, 50));
        // a line that would cross the bottom of the box ends the drawing
        px = box(0, 25, 0, false);
        assertArrayEquals(new int[] {10, 36}, span(px, 30));
        assertNull(span(px, 40));
        // anchor 1 centres each line on the box: YOUR measures 23, so it starts at 30 - 11
        assertArrayEquals(new int[] {19, 40}, span(box(0, 100, 1, false), 20));
        // scrolled wholly above the top: nothing drawn, and true asks the caller to restart
        px = box(-40, 100, 0, true);
        for (int y = 0; y < 160; y++) {
            assertNull(span(px, y));
        }
    }

    @Test
    public void charWidthPerFont() {
        assertEquals("A, small font: 4 + 1 spacing", 5, Game.charWidth((byte) 0, 0));
        assertEquals("style 0x1000 is the small font", 5, Game.charWidth((byte) 0, 0x1000));
        assertEquals("W, big font: no spacing", 9, Game.charWidth((byte) 22, 1));
        assertEquals("word break, small", 4, Game.charWidth((byte) 63, 0));
        assertEquals("word break, big", 5, Game.charWidth((byte) 63, 1));
        // Codes past a font's table take that font's word break width.
        assertEquals("past the small table", 4, Game.charWidth((byte) 56, 0));
        assertEquals("past the big table", 5, Game.charWidth((byte) 39, 1));
        // 64 + 2 is glyph 2 with an accent bit set, so the width is glyph 2's.
        assertEquals("accent bits keep the glyph's width", 7, Game.charWidth((byte) (64 + 2), 1));
        assertEquals("so does bit 7", 5, Game.charWidth((byte) (128 + 2), 0));
        assertEquals("end of text", 0, Game.charWidth((byte) -1, 0));
        assertEquals("forced newline", 0, Game.charWidth((byte) -2, 1));
        assertEquals("styles 2 and 3 have no font", 0, Game.charWidth((byte) 0, 2) + Game.charWidth((byte) 0, 3));
    }

    @Test
    public void writeNumberAppendsDigitGlyphs() {
        // Reset so the digits start at position 0.
        Game.textLength = 0;
        Game.writeNumber(305);
        Game.writeNumber(0);
        // 305, then 0: digit d is glyph 26 + d. The second call writes over the first terminator,
        // so a single -1 ends the buffer.
        assertArrayEquals(new byte[] {29, 26, 31, 26, -1}, Arrays.copyOf(Game.textBuffer, 5));
        assertEquals("stays on the terminator", 4, Game.textLength);
    }

    @Test
    public void keyLatch() {
        Game game = GloftRSL.game;
        // Cleared so that keys left over from the exit do not leak into this test.
        Game.keyState = Game.keysPressed = Game.keysReleased = 0;
        // a press shows from the next latch on and stays while held
        game.keyPressed(Emu.FIRE);
        // keyPressed only records the key; consumeKey sees it only after latchKeys.
        assertFalse(Game.consumeKey(0x40000, false));
        Game.latchKeys();
        assertTrue(Game.consumeKey(0x40000, false));
        Game.latchKeys();
        assertTrue("held", Game.consumeKey(0x40000, false));
        game.keyReleased(Emu.FIRE);
        Game.latchKeys();
        assertFalse("released", Game.consumeKey(0x40000, false));
        // consuming reads a press once; the menu's select mask takes fire, 5 or the right soft key
        game.keyPressed('5');
        Game.latchKeys();
        // 0x60200 is fire 0x40000, the right soft key 0x20000 and '5' at 16 << 5 = 0x200.
        assertTrue(Game.consumeKey(0x60200, true));
        assertFalse(Game.consumeKey(0x60200, true));
        game.keyReleased('5');
        Game.latchKeys();
        // pressed and released between two latches: down for one tick only
        game.keyPressed(Emu.DOWN);
        game.keyReleased(Emu.DOWN);
        Game.latchKeys();
        assertTrue(Game.consumeKey(2, false));
        Game.latchKeys();
        assertFalse(Game.consumeKey(2, false));
        // the soft keys, '*', '#' and the digits have bits; other codes none
        assertEquals(0x10000 | 0x20000 | 0x4000 | 0x8000,
                Game.keyMask(Emu.SOFT_LEFT) | Game.keyMask(Emu.SOFT_RIGHT) | Game.keyMask('*') | Game.keyMask('#'));
        for (int d = 0; d < 10; d++) {
            assertEquals(16 << d, Game.keyMask('0' + d));
        }
        // 'c' has no mask, so latching leaves keyState at 0.
        game.keyPressed('c');
        Game.latchKeys();
        assertEquals(0, Game.keyState);
    }

    @Test
    public void loadTileDataRebuildsOffsetsFromTerminators() {
        Game.loadTextSet(2);
        byte[] text = Game.altTextData;
        short[] at = Game.altTextOffsets;
        // There is one offset per entry plus one for the end, and the last offset equals the data
        // length.
        assertEquals("20 entries", 21, at.length);
        assertEquals(text.length, at[20]);
        for (int i = 0; i < 20; i++) {
            for (int p = at[i]; p < at[i + 1]; p++) {
                assertEquals("each entry ends at its only 0xFF", p == at[i + 1] - 1, text[p] == -1);
            }
        }
        // set 2 starts after sets 0 and 1: entry 0 is empty, entry 1 is "THE YARD"
        assertEquals(1, at[1]);
        assertArrayEquals(new byte[] {19, 7, 4, 63, 24, 0, 17, 3, -1}, Arrays.copyOfRange(text, at[1], at[2]));
        // a plain load keeps the version placeholder X.X.X (the About text patches it)
        assertArrayEquals(new byte[] {23, 45, 23, 45, 23, -1}, Arrays.copyOfRange(text, at[20] - 6, at[20]));
        // set 1 is the main set and leaves the alternate set alone
        Game.loadTextSet(1);
        assertSame(text, Game.altTextData);
        assertEquals(Game.textData.length, Game.textOffsets[Game.textOffsets.length - 1]);
        // a set the file lacks leaves no alternate set
        Game.loadTextSet(9);
        assertNull(Game.altTextData);
        assertNull(Game.altTextOffsets);
    }

    /** The score tally: seconds taken off, the rest weighted, never below 0. */
    @Test
    public void tallyScore() {
        // Cleared so that counters left by play do not enter the tally.
        Arrays.fill(Game.statCounters, 0);
        Game.statCounters[1] = 30;
        Game.statCounters[2] = 2;
        Game.statCounters[7] = 3;
        Game.statCounters[8] = 250;
        Game.tallyScore();
        // The weights, as these numbers show: counter 1 at -1, counter 2 at 100, counter 7 at 1000
        // and counter 8 at 10, for a total of 5670.
        assertEquals(-30 + 200 + 3000 + 2500, Game.statCounters[9]);
        Arrays.fill(Game.statCounters, 0);
        Game.statCounters[1] = 5;
        // 5 seconds alone would tally -5, which is clamped to 0.
        Game.tallyScore();
        assertEquals(0, Game.statCounters[9]);
    }

    /** A win keeps the best score only when beaten, and unlocks up to the last level, never lowering progress. */
    @Test
    public void winUnlocksWithinBounds() {
        int last = Game.levelCount - 1;
        // Fresh scores, so that the first win is a new record.
        Game.bestScores = new int[Game.levelCount];
        Game.levelIndex = (byte) last;
        Game.unlockedLevel = 0;
        Arrays.fill(Game.statCounters, 0);
        Game.statCounters[6] = 1;
        Game.endLevel(null, 1);
        assertEquals(last, Game.unlockedLevel);
        assertTrue(Game.newRecord);
        assertEquals(Game.statCounters[9], Game.bestScores[last]);
        Game.levelIndex = 0;
        // MAX_VALUE cannot be beaten, so the stored score is kept and newRecord stays false.
        Game.bestScores[0] = Integer.MAX_VALUE;
        Game.endLevel(null, 1);
        // A win on level 0 would unlock level 1, but progress already at the last level stays
        // there.
        assertEquals(last, Game.unlockedLevel);
        assertFalse("not beaten", Game.newRecord);
        assertEquals(Integer.MAX_VALUE, Game.bestScores[0]);
        Game.endLevel(null, -1);
        assertEquals(2, Game.timers[15]);
    }
}
