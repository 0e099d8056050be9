/*
 * Plays the first level with keys and checks game state after each scripted event: the dart pack
 * banner, the cutscene and its skip, the command choice, and the objective message after a
 * restart. play drives the menus into a level, aim sets the cursor inside the view, and walk
 * repeats aim and FIRE until the leader arrives. The tests run in name order and share one running
 * level, so each one starts where the previous one left the squad.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level, played: the dart pack banner, the cutscene, the command choice, the objective message. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneTest {

    /**
     * Waits for n changes of Game.tickCounter. Each wait compares against the value read at the
     * start of its own pass, so exactly n ticks go by.
     */
    static void tick(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            int t = Game.tickCounter;
            Emu.waitFor("a tick", () -> Game.tickCounter != t);
        }
    }

    /** From the sound question through level select to play in the given level. */
    static void play(int level) throws Exception {
        MenuTest.toMainMenu(false);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("level select", () -> Game.currentScreen == 9);
        // Set directly so that DOWN can reach the second level; with only level 0 open, DOWN would
        // wrap back to it.
        Game.unlockedLevel = 1;
        for (int i = 0; i < level; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
        // Loading a level takes longer than the default ten seconds, hence the longer timeout.
        Emu.waitFor("pre-play menu", 20000, () -> Game.menuSet == 2 && Game.currentScreen == 0);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("play", () -> Game.screenState == 0);
    }

    /** The cursor on (x, y), inside the view, where the arrow keys would bring it. */
    static void aim(int x, int y) throws InterruptedException {
        // A tick before and after the write makes the game act on the new cursor position before
        // the caller presses a key.
        tick(1);
        short[] v = Game.viewRect;
        // Clamps to 4 pixels inside viewRect: with v[0] = 10 and v[2] = 130, x = 200 gives 126 and
        // x = 5 gives 14.
        Follower.hero.posX = (short) Math.max(v[0] + 4, Math.min(v[2] - 4, x));
        Follower.hero.posY = (short) Math.max(v[1] + 4, Math.min(v[3] - 4, y));
        tick(1);
    }

    /** Orders the squad to (x, y) until the leader stands there. */
    static void walk(int x, int y) throws InterruptedException {
        // Up to six orders, each waiting up to 100 ticks for phase 3 (idle). It returns quietly if
        // the leader never gets within 10, so the caller's asserts catch that.
        for (int k = 0; k < 6 && !Follower.leader.isNear(x, y, 10); k++) {
            aim(x, y);
            Emu.tap(Emu.FIRE);
            for (int i = 0; i < 100 && Follower.leader.phase != 3; i++) {
                tick(1);
            }
        }
    }

    @Test
    public void a_packBannerThenTheCutsceneInTheGap() throws Exception {
        play(0);
        walk(96, 128);
        aim(60, 50);
        Emu.tap(Emu.FIRE);
        // Mode 2 is the banner: text 25 and 7 darts, then text 41 with the item count.
        Emu.waitFor("dart pack banner", () -> Game.mode == 2);
        assertEquals(25, Game.messageTextIds[1]);
        assertEquals(7, Follower.ammo[0]);
        Emu.waitFor("the count after it", () -> Game.messageTextIds[1] == 41);
        assertEquals(2, Actor.firstItemCount);
        Emu.tap(Emu.FIRE);
        assertEquals("a key ends it", 0, Game.mode);

        walk(96, 128);
        aim(140, 128);
        Emu.tap(Emu.FIRE);
        // Mode 4 is the cutscene; cameraFocus holds the trigger actor while it runs.
        Emu.waitFor("cutscene", () -> Game.mode == 4);
        Actor trigger = Game.cameraFocus;
        assertEquals(11, trigger.type);
        Emu.waitFor("the view on the door", () -> Game.cameraX > 180);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("skipped to its end", () -> Game.mode == 0);
        assertNull(Game.cameraFocus);
        assertNull(Game.cutsceneTracks);
        assertEquals(3, Follower.leader.phase);
        // After the skip, the cursor sits 16 pixels ahead of the leader in its facing direction.
        assertEquals(Follower.leader.posX + 16 * Actor.dirX[Follower.leader.dir], Follower.hero.posX);
        assertEquals("its track left the trigger in a wall corner", 0, trigger.posX + trigger.posY);
        tick(5);
        assertEquals(0, Game.mode);
    }

    @Test
    public void b_commandChoiceAtThePost() throws Exception {
        // Continues from the squad's position at the end of the previous test.
        walk(170, 200);
        aim(216, 200);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the choice", () -> Game.mode == 1);
        assertEquals(1, Game.timers[12]);
        assertEquals(0, Game.commandWheel.state);
        int flares = Follower.ammo[1];
        Emu.tap(Emu.LEFT);
        // The LEFT choice sets both the hold and the flare in actionFlags at once.
        assertEquals("hold, then a flare", 0x4e, Follower.actionFlags);
        assertEquals(2, Game.commandWheel.state);
        Emu.waitFor("play", () -> Game.mode == 0);
        Emu.waitFor("the post held", () -> Game.sprites[8].status == 1);
        Emu.waitFor("the flare", () -> Follower.ammo[1] == flares - 1);
        assertEquals(1, Actor.pool.size());
    }

    @Test
    public void c_objectiveMessageAfterARestart() throws Exception {
        // the retry command's state: back to the checkpoint, with the objective in mode 3
        Game.screenState = 6;
        Emu.waitFor("message", () -> Game.mode == 3);
        assertEquals(58, Game.timers[5]);
        Emu.tap(Emu.FIRE);
        assertEquals(0, Game.mode);
        assertEquals(0, Game.screenState);
    }
}
