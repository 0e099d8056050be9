import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The More Games pages (main menu item 1, screen 5), their URL rules, OK through the host's
 * platformRequest, and the visited flag in RMS "IGP". One MIDlet per JVM, so the methods run in name
 * order and OK, which closes the MIDlet, comes last. RMS is MicroEmulator's file store under
 * target/igp-home, so a second JVM started from here finds what this one saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

    static final File HOME = new File("target/igp-home").getAbsoluteFile();

    /** URLs the MIDlet asked the host to open: MicroEmulator's headless platformRequest reports them as Info. */
    static final List<String> opened = new Vector<>();

    @BeforeClass
    public static void fresh() throws Exception {
        if (HOME.exists()) {
            // Reverse order deletes children before their directory, so each directory is empty
            // when removed; the run starts with no IGP record, so the visited flag is false.
            Files.walk(HOME.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        // Registered before the MIDlet starts, so no URL request is missed.
        Message.addListener((type, title, text, e) -> {
            if (text.contains("URL: ")) {
                // The URL is the last space-separated word of the message.
                opened.add(text.substring(text.lastIndexOf(' ') + 1));
            }
        });
        toMainMenu();
    }

    /** Starts the MIDlet with file RMS and answers the sound question and the title. */
    static void toMainMenu() throws Exception {
        // Must be set before Emu.start so file RMS lands under target/igp-home; main sets it too,
        // so the second JVM reads the same store.
        System.setProperty("user.home", HOME.getPath());
        Emu.start("--rms", "file");
        Emu.waitFor("sound question", () -> Game.menuSet == 0 && Game.currentScreen == 0);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("title", () -> Game.currentScreen == 2);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
    }

    /** The "new" badge (16x9, centred on 111,68, shown 20 of every 30 frames) seen within 1.2 s. */
    static boolean badge() throws InterruptedException {
        // 40 checks 30 ms apart span 1.2 s.
        for (int i = 0; i < 40; i++, Thread.sleep(30)) {
            if (Emu.pixel(111, 68) == 0xFF2020) {
                return true;
            }
        }
        return false;
    }

    /** Main menu item 1 opens the pages. */
    static void enter() throws Exception {
        MenuTest.choose(1);
        Emu.waitFor("pages", () -> Game.currentScreen == 5 && Game.moreGamesStep == 1);
    }

    static void key(int key, int stage) throws InterruptedException {
        Emu.tap(key);
        Emu.waitFor("page " + stage, () -> Game.moreGamesPage == stage);
    }

    static void back() throws InterruptedException {
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
    }

    @Test
    public void a_walkPagesWithKeysThenBadgeGoes() throws Exception {
        assertFalse(Game.moreGamesVisited);
        assertTrue("badge before the first visit", badge());
        enter();
        // manifest: every page has a URL; list rows 7 ("NO") and 11 ("DEL") are left out
        for (int stage : new int[] {1, 2, 3, 4, 5, 6, 0}) {
            key(Emu.RIGHT, stage);
        }
        key(Emu.LEFT, 6);
        key(Emu.LEFT, 5);
        key(Emu.LEFT, 4);
        Emu.waitFor("three rows drawn", () -> Game.moreGamesRowCount == 3);
        // Page 4's rows are 9, 10 and 12; 11 is left out.
        assertEquals("rows 9, 10, 12", 12, Game.urlOrder[2]);
        key(Emu.LEFT, 3);
        Emu.waitFor("three rows drawn", () -> Game.moreGamesRowCount == 3);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.DOWN);
        // Two DOWNs from row 0 reach the last of three rows.
        assertEquals(2, Game.moreGamesRow);
        assertEquals(8, Game.urlOrder[2]);
        Emu.tap(Emu.DOWN);
        assertEquals("wraps to the first row", 0, Game.moreGamesRow);
        Emu.tap(Emu.UP);
        assertEquals("wraps to the last row", 2, Game.moreGamesRow);
        key(Emu.RIGHT, 4);
        assertEquals("a new page starts on its first row", 0, Game.moreGamesRow);
        back();
        assertEquals("back starts the next visit on page 0", 0, Game.moreGamesPage);
        assertTrue(Game.moreGamesVisited);
        assertFalse("badge gone once visited", badge());
    }

    @Test
    public void b_absentUrlsSkipPages() throws Exception {
        // Saved so the finally block restores the manifest URLs for later tests.
        String[] manifest = Game.urls.clone();
        try {
            // With URL 3 absent, LEFT from page 6 skips page 5.
            Game.urls[3] = "NO";
            enter();
            key(Emu.LEFT, 6);
            key(Emu.LEFT, 4);
            key(Emu.RIGHT, 6);
            back();
            // absent: null, blank, "NO" or "DEL" in any case, trimmed; no list row leaves pages 3-5 out
            Game.urls[3] = " no ";
            // i % 4 cycles null, "", " No" and "del " over URLs 5 to 12, so every list row is
            // absent.
            for (int i = 5; i < 13; i++) {
                Game.urls[i] = new String[] {null, "", " No", "del "}[i % 4];
            }
            enter();
            key(Emu.LEFT, 6);
            // Pages 5, 4 and 3 are all skipped: LEFT from 6 lands on 2.
            key(Emu.LEFT, 2);
            key(Emu.RIGHT, 6);
            back();
            // a property the descriptor lacks (null) is absent, on a page 0-2 and on page 6
            System.arraycopy(manifest, 0, Game.urls, 0, 13);
            Game.urls[1] = null;
            Game.urls[4] = null;
            enter();
            key(Emu.LEFT, 6);
            // With URLs 1 and 4 null, RIGHT from page 6 wraps to 0.
            key(Emu.RIGHT, 0);
            key(Emu.RIGHT, 1);
            key(Emu.RIGHT, 2);
            key(Emu.RIGHT, 3);
            back();
            // "DEL" on page 6's URL joins page 2 to page 0
            System.arraycopy(manifest, 0, Game.urls, 0, 13);
            Game.urls[4] = "DEL";
            enter();
            key(Emu.LEFT, 2);
            key(Emu.RIGHT, 0);
            back();
            // "DEL" on a page 0-2 URL pins page 6, arrows off; "DEL" there still shows OK
            Game.urls[1] = "Del";
            enter();
            Emu.waitFor("pinned", () -> Game.moreGamesPage == 6);
            Emu.tap(Emu.RIGHT);
            Emu.tap(Emu.LEFT);
            assertEquals(6, Game.moreGamesPage);
            assertTrue(Game.softKeyVisible);
            back();
        } finally {
            System.arraycopy(manifest, 0, Game.urls, 0, 13);
            // Reset with the URLs so the next test starts from the manifest state.
            Game.lastPageOnly = false;
        }
    }

    @Test
    public void c_visitedFlagSurvivesRestart() throws Exception {
        List<String> cmd = new Vector<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // Same JVM arguments and class path, headless, running this class's main as the second
        // start.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("MoreGamesTest");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The child exits 0 only when it read the flag back and saw no badge.
        assertEquals("second start: flag read back from IGP, no badge", 0, p.waitFor());
    }

    /** The second start, in its own JVM: exit 0 when the flag was read and the badge stays off. */
    public static void main(String[] args) throws Exception {
        toMainMenu();
        // Exit code carries the result to c_.
        System.exit(Game.moreGamesVisited && !badge() ? 0 : 1);
    }

    @Test
    public void d_okOnRowOpensItsUrlAndCloses() throws Exception {
        // Last by name order: OK closes the one MIDlet this JVM can run.
        enter();
        key(Emu.RIGHT, 1);
        key(Emu.RIGHT, 2);
        key(Emu.RIGHT, 3);
        // Two DOWNs select page 3's third row.
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("host asked to open the URL", () -> !opened.isEmpty());
        Emu.waitFor("MIDlet closed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftRSL));
        // Gives any further URL request time to arrive, so exactly one is checked.
        Thread.sleep(500);
        assertEquals("[http://localhost:8080/9]", opened.toString());
    }
}
