/*
 * Plays the game through the emulator as one continuous session. The tests run in name order and
 * each starts where the previous one left off: a returns to the main menu, b enters play from
 * there, c expects the objective message that b's retry leaves up, and d and e keep playing that
 * same level. Each step taps keys through Emu, then polls Game's statics with Emu.waitFor until
 * the expected screen appears. Cheat codes typed through CheatTest force a loss or a win, so the
 * end-of-level pages can be reached without playing them out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Played: pause and interruption, a loss retried from the checkpoint, wins to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    /**
     * Waits for a page of screenState 2 with the given menuSet and currentScreen, then taps fire
     * to move past it. The end-of-level flow is traced as (2,2) failed, (2,3) complete, (0,10)
     * results and (0,12) new record.
     */
    static void pageThenFire(String what, int section, int screen) throws InterruptedException {
        Emu.waitFor(what, 20000, () -> Game.screenState == 2 && Game.menuSet == section && Game.currentScreen == screen);
        Emu.tap(Emu.FIRE);
    }

    @Test
    public void a_pauseResumeAndInterruption() throws Exception {
        CutsceneTest.play(0);
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.waitFor("pause menu", () -> Game.screenState == 2 && Game.currentScreen == 4);
        assertEquals("CONTINUE first", 0, Game.highlightIndex);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("play again", () -> Game.screenState == 0);

        // a call takes the display: hideNotify pauses; a key held then is dropped on return
        Emu.press(Emu.FIRE);
        CutsceneTest.tick(2);
        Emu.display().setCurrent(new Form("call"));
        Emu.waitFor("paused by hideNotify", () -> Game.screenState == 2 && Game.currentScreen == 4);
        Emu.display().setCurrent(GloftRSL.game);
        Emu.waitFor("shown", () -> !Game.hidden);
        Emu.release(Emu.FIRE);
        CutsceneTest.tick(2);
        // 0x40000 is the fire bit, as RulesTest's keyLatch shows. False here means the press held
        // across the hide was not latched afterwards.
        assertEquals("still paused", 4, Game.currentScreen);
        assertFalse(Game.consumeKey(0x40000, false));

        // the sound item, then back to the main menu
        boolean sound = Game.soundOn;
        // One step up from CONTINUE, at highlight 0, is the sound item, and fire flips soundOn.
        Emu.tap(Emu.UP);
        Emu.tap(Emu.FIRE);
        assertEquals(!sound, Game.soundOn);
        MenuTest.choose(2);
        Emu.waitFor("main menu", () -> Game.menuSet == 0 && Game.currentScreen == 4);
    }

    @Test
    public void b_lossRetriesFromTheCheckpoint() throws Exception {
        Emu.tap(Emu.FIRE);
        Emu.waitFor("level select", () -> Game.currentScreen == 9);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("pre-play menu", 20000, () -> Game.menuSet == 2 && Game.currentScreen == 0);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("play", () -> Game.screenState == 0);
        // through the gap: its cutscene ends in a checkpoint
        CutsceneTest.walk(96, 128);
        CutsceneTest.aim(140, 128);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("cutscene", () -> Game.mode == 4);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("its end", () -> Game.mode == 0);
        // Saves the checkpoint's position, ammo and score (statCounters[9]). Walking away and
        // emptying the ammo afterwards makes a restore visible.
        int x = Follower.leader.posX, ammo = Follower.ammo[0], score = Game.statCounters[9];
        CutsceneTest.walk(60, 60);
        Follower.ammo[0] = 0;

        // This code makes the level lost (phase -1), which leads to the failed page. The same code
        // is typed again in d.
        CheatTest.type('2', '2', '2', '0', '0', '6', '4');
        Emu.waitFor("lost", () -> Game.phase == -1);
        pageThenFire("failed page", 2, 2);
        Emu.waitFor("play from the checkpoint", () -> Game.screenState == 0);
        // A tolerance of 16 pixels around the saved x separates the gap from the level start.
        assertTrue("at the gap, not the start", Math.abs(Follower.leader.posX - x) < 16);
        assertEquals(ammo, Follower.ammo[0]);
        assertEquals(3, Follower.chainLength);
        assertEquals("first restart", 1, Game.restartCount);
        // Each retry costs 2000. For example, a score of 5000 at the checkpoint comes back as
        // 3000.
        assertEquals("2000 taken off the score", score - 2000, Game.statCounters[9]);
    }

    @Test
    public void c_pauseDuringTheObjectiveMessage() throws Exception {
        // Depends on b having just resumed play from the checkpoint.
        assertEquals("the objective message after the retry", 3, Game.mode);
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.waitFor("pause menu", () -> Game.screenState == 2 && Game.currentScreen == 4);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("play again", () -> Game.screenState == 0);
        assertEquals("the message still shows", 3, Game.mode);
        Emu.tap(Emu.FIRE);
        // Fire dismisses the message and returns to mode 0.
        assertEquals(0, Game.mode);
    }

    @Test
    public void d_aLossWhileCarryingRetriesWithAFreeSquad() throws Exception {
        // Taken before the loss, so its position after the retry can be checked.
        Actor cart = Game.sprites[17];
        CutsceneTest.walk(184, 220);
        WorldTest.order(184, 178, "carrying", () -> Game.carryHint);
        CheatTest.type('2', '2', '2', '0', '0', '6', '4');
        Emu.waitFor("lost", () -> Game.phase == -1);
        pageThenFire("failed page", 2, 2);
        Emu.waitFor("play from the checkpoint", () -> Game.screenState == 0);
        assertNull(Follower.carried);
        assertEquals(0, Follower.mode);
        assertFalse("no carry hint", Game.carryHint);
        assertEquals(3, Follower.chainLength);
        // Every member of the chain, from the leader down its next links, comes back at 100 hp.
        for (Follower f = Follower.leader; f != null; f = f.next) {
            assertEquals(100, f.hp);
        }
        assertEquals(184, cart.posX);
        assertEquals(184, cart.posY);
    }

    @Test
    public void e_winsKeepTheScoreUnlockTheNextAndEndTheGame() throws Exception {
        Game.statCounters[9] = 0;
        CheatTest.type('6', '4', '2', '8', '8', '4', '6');
        Emu.waitFor("won", () -> Game.phase == 1);
        pageThenFire("level complete", 2, 3);
        // statCounters[1] holds the seconds played.
        assertTrue("the seconds played, shown on the results", Game.statCounters[1] > 0);
        pageThenFire("results", 0, 10);
        pageThenFire("new record", 0, 12);
        Emu.waitFor("level select on the next level", () -> Game.currentScreen == 9);
        // After the win, level select highlights index 1, the level just unlocked.
        assertEquals(1, Game.highlightIndex);
        assertEquals(1, Game.unlockedLevel);
        int best = Game.bestScores[0];
        assertTrue(best > 0);

        // kept in RMS "RECORD": the unlocked index, then one score per level, read back at start
        RecordStore store = RecordStore.openRecordStore("RECORD", false);
        // Record 1 holds the unlocked index as a byte, then one int per level. Only level 0's
        // score is checked here.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(1, in.readByte());
        assertEquals(best, in.readInt());
        // Clearing unlockedLevel first proves that loadBestScores restores it from the store
        // rather than leaving the value already in memory.
        Game.unlockedLevel = 0;
        Game.loadBestScores();
        assertEquals(1, Game.unlockedLevel);
        assertEquals(best, Game.bestScores[0]);

        // the last level: its win ends on the ending page
        Emu.tap(Emu.FIRE);
        // Fire on highlight 1 starts that level, which is the last.
        Emu.waitFor("play", 20000, () -> Game.menuSet == 2 && Game.currentScreen == 0);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("play", () -> Game.screenState == 0);
        CheatTest.type('6', '4', '2', '8', '8', '4', '6');
        pageThenFire("level complete", 2, 3);
        pageThenFire("results", 0, 10);
        pageThenFire("new record", 0, 12);
        // Screen 13 is the ending page, reached after the new record page.
        Emu.waitFor("all levels done", () -> Game.currentScreen == 13);
        // Winning index 1 leaves unlockedLevel at 1, since it cannot pass the last level.
        assertEquals("capped at the last level", 1, Game.unlockedLevel);
    }
}
