import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, its pages, the sound item and reset progress, played with the keys. */
public class MenuTest {

    /** Items of the main menu (menu 0 of section 0). */
    static final int SOUND = 2, HELP = 3, ABOUT = 4, RESET = 5, EXIT = 6;

    @BeforeClass
    public static void start() throws Exception {
        // Answers YES, so the class starts with sound on.
        toMainMenu(true);
    }

    /** Starts the game and answers the sound question: YES is item 0, NO the preset item 1. */
    static void toMainMenu(boolean sound) throws Exception {
        Emu.start();
        Emu.waitFor("sound question", () -> Game.menuSet == 0 && Game.currentScreen == 0);
        if (sound) {
            // UP from the preset NO (item 1) moves to YES (item 0).
            Emu.tap(Emu.UP);
        }
        Emu.tap(Emu.FIRE);
        Emu.waitFor("title", () -> Game.currentScreen == 2);
        assertEquals("the answer sets sound", sound, Game.soundOn);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
    }

    /** Moves the highlight down to item and selects it. */
    static void choose(int item) throws Exception {
        // At most 8 DOWNs; with items 0 to 6 and wrapping, any item is reached from any start,
        // otherwise the assert fails.
        for (int i = 0; i < 8 && Game.highlightIndex != item; i++) {
            Emu.tap(Emu.DOWN);
        }
        assertEquals(item, Game.highlightIndex);
        Emu.tap(Emu.FIRE);
    }

    @Test
    public void menuWrapsAndPagesReturnToTheirItem() throws Exception {
        // Brings the highlight to item 0 first.
        for (int i = 0; i < 8 && Game.highlightIndex != 0; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.UP);
        assertEquals("up from the first item wraps to the last", EXIT, Game.highlightIndex);
        Emu.tap(Emu.DOWN);
        assertEquals("and down wraps back", 0, Game.highlightIndex);

        choose(HELP);
        Emu.waitFor("help page", () -> Game.currentScreen == 6);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
        assertEquals("the highlight comes back to HELP", HELP, Game.highlightIndex);

        choose(ABOUT);
        Emu.waitFor("about page", () -> Game.currentScreen == 7);
        // text 1043 (set 2 entry 19) ends in the version, "d.d.d" as glyphs 26 + digit and 45
        String version = GloftRSL.instance.getAppProperty("MIDlet-Version");
        // altTextOffsets[20] starts entry 20, so the element before it is the last of entry 19,
        // the -1 end mark.
        int end = Game.altTextOffsets[20] - 1;
        assertEquals(-1, Game.altTextData[end]);
        // Expects a five-character version; '1' is glyph 27 and '.' is glyph 45.
        for (int i = 0; i < 5; i++) {
            char c = version.charAt(i);
            assertEquals(c == '.' ? 45 : 26 + c - '0', Game.altTextData[end - 5 + i]);
        }
        Emu.waitFor("version line drawn", () -> lit(94));
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
        assertEquals(ABOUT, Game.highlightIndex);
    }

    /** Some pixel of row y differs from the black background. */
    static boolean lit(int y) {
        for (int x = 0; x < Emu.WIDTH; x++) {
            if (Emu.pixel(x, y) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void soundItemTogglesAndShowsWhich() throws Exception {
        // Two passes toggle sound both ways and leave it as it started.
        for (int i = 0; i < 2; i++) {
            boolean on = Game.soundOn;
            // trigger type 3 names the state on item 2: text 6 "SOUND ON" or 7 "SOUND OFF"
            assertEquals(on ? 6 : 7, Game.menuItems[0][SOUND][1]);
            choose(SOUND);
            Emu.waitFor("toggled", () -> Game.soundOn != on);
            Emu.waitFor("label follows", () -> Game.menuItems[0][SOUND][1] == (on ? 7 : 6));
            assertEquals(4, Game.currentScreen);
        }
    }

    @Test
    public void resetAsksThenClearsStoredScores() throws Exception {
        Game.unlockedLevel = 1;
        Game.bestScores[0] = 500;
        Game.bestScores[1] = 300;
        // Saved directly so the record holds known values before the reset.
        Game.saveBestScores();

        choose(RESET);
        Emu.waitFor("confirmation page", () -> Game.currentScreen == 14);
        assertEquals("NO is preset", 1, Game.highlightIndex);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
        assertEquals("NO keeps them", "1 500 300", stored());

        choose(RESET);
        Emu.waitFor("confirmation page", () -> Game.currentScreen == 14);
        Emu.tap(Emu.UP);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
        assertEquals("YES clears them", "0 0 0", stored());
        assertTrue(Game.unlockedLevel == 0 && Game.bestScores[0] == 0 && Game.bestScores[1] == 0);
    }

    /** Record 1 of RMS "RECORD": the last open level, then the best score of each level. */
    static String stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RECORD", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record's bytes are read out before the store is closed.
        store.closeRecordStore();
        // Record layout: a byte, then one int per level; "1 500 300".
        return in.readByte() + " " + in.readInt() + " " + in.readInt();
    }
}
