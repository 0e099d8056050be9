import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, asks the sound question, shows the title, reaches the main menu. */
public class StartTest {

    @Test
    public void startReachesMainMenu() throws Exception {
        Emu.start();
        // boot section 1, then the common section 3 (fonts, texts, sounds, scores), then section 0
        Emu.waitFor("section 0, sound question", () -> Game.menuSet == 0 && Game.currentScreen == 0);
        assertNotNull("level table read from /c", Game.levelRecordIds);
        assertNotNull("best scores loaded", Game.bestScores);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("title", () -> Game.currentScreen == 2);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
        assertEquals(2, Game.screenState);
        Emu.waitFor("menu drawn", StartTest::hasText);
    }

    /** Some non-background pixel in the menu rows: the menu texts are drawn. */
    private static boolean hasText() {
        int[] px = Emu.screen();
        // No frame yet counts as not drawn, so the wait keeps polling.
        if (px == null) {
            return false;
        }
        // The top 40 rows are skipped and the top-left pixel is taken as the background, so any
        // other colour below them counts as menu text.
        for (int i = 40 * Emu.WIDTH; i < px.length; i++) {
            if (px[i] != px[0]) {
                return true;
            }
        }
        return false;
    }
}
