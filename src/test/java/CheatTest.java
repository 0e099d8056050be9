import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cheat sequences of checkCombo, typed on the phone keys at a menu (menus feed them
 * every tick; in play updateGame feeds each tick's presses). Full ammo, win and lose act on a
 * running level and are not tested here.
 */
public class CheatTest {

    /** Key '1' is in no sequence: it ends any partly typed one. */
    static void type(int... keys) throws InterruptedException {
        // Tapping '1' first drops any sequence left partly typed by an earlier call, so each call
        // types its sequence from the start.
        Emu.tap('1');
        for (int k : keys) {
            Emu.tap(k);
        }
    }

    @Test
    public void sequencesTypedAtTheMainMenu() throws Exception {
        MenuTest.toMainMenu(false);

        assertEquals("only the first level open", 0, Game.unlockedLevel);
        type('2', '2', '8', '8', '4');
        assertEquals("all levels open", Game.levelCount - 1, Game.unlockedLevel);
        // Closed again so the arrow version has something left to open.
        Game.unlockedLevel = 0;
        // the arrows count as the digits they share a bit with
        type(Emu.UP, Emu.UP, Emu.DOWN, Emu.DOWN, Emu.LEFT);
        assertEquals(Game.levelCount - 1, Game.unlockedLevel);

        type('4', '6', '3', '6', '6', '3');
        assertTrue("power 0, no damage", Game.hasPower(0));
        type('7', '7', '6', '8', '3', '2');
        assertTrue("power 1", Game.hasPower(1));
        type('4', '6', '3', '6', '6', '3');
        assertFalse("typed again: off", Game.hasPower(0));
        // a wrong key in the middle restarts the sequence
        type('4', '6', '3', '1', '6', '6', '3');
        // Only power 1 remains on, so bit 1 alone is set: 2.
        assertEquals(2, Game.powerBits);
        assertEquals("no menu item chosen meanwhile", 4, Game.currentScreen);
    }
}
