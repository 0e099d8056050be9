/*
 * Plays the first level in MicroEmulator as four tests that run in name order. Only the first test
 * calls CutsceneTest.play(0), so each later test starts from the game state the previous one left.
 * The order helper aims the cursor, fires and waits for a condition, inItsBlock looks an actor up
 * in the grid, and at maps a world point to a screen pixel. The tests then read the static Game,
 * Follower and Actor state to check the switch and door, a takedown, the cover and cart, and the
 * exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level, played: the switch, the door it unlocks, a takedown, the cart, the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    /** Puts the cursor on (x, y), fires, and waits until cond holds. */
    static void order(int x, int y, String what, BooleanSupplier cond) throws Exception {
        CutsceneTest.aim(x, y);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(what, 20000, cond);
    }

    /** True when the actor is listed in the grid block its position lies in. */
    static boolean inItsBlock(Actor a) {
        // Shifting by 6 divides by 64, so the grid is indexed by row then column in 64-pixel
        // blocks; an actor at (290, 80) is looked for in actorGrid[1][4], walking that block's
        // nextInCell chain.
        for (Actor p = Game.actorGrid[a.posY >> 6][a.posX >> 6]; p != null; p = p.nextInCell) {
            if (p == a) {
                return true;
            }
        }
        return false;
    }

    /** The screen pixel at world point (x, y). */
    static int at(int x, int y) {
        // Subtracting the view origin turns world coordinates into screen ones: with viewX 40 and
        // viewY 0, world (100, 34) reads screen pixel (60, 34).
        return Emu.pixel(x - Game.viewX, y - Game.viewY);
    }

    @Test
    public void a_holdTheSwitchThenOpenTheDoor() throws Exception {
        // This loads the level that the following tests go on playing.
        CutsceneTest.play(0);
        Actor sw = Game.sprites[4];
        Actor door = Game.sprites[5];
        assertEquals(0, door.flags & 0x10);
        CutsceneTest.walk(100, 80);
        if (Game.mode == 2) {
            Emu.tap(Emu.FIRE); // the dart pack banner of the first room
        }
        // Timer 10 is positive while the hold runs, and it is back to zero once the switch reports
        // it is held.
        order(100, 34, "the hold", () -> Game.timers[10] > 0);
        assertEquals("the door is unlocked as the hold starts", 0x10, door.flags & 0x10);
        assertEquals(60, Follower.holdMax);
        Emu.waitFor("the bar above the switch", () -> at(sw.posX - 9, sw.posY - 31) == 0xFF0000);
        Emu.waitFor("the switch held", () -> sw.status == 1);
        assertEquals(0, Game.timers[10]);

        CutsceneTest.walk(200, 100);
        Actor area = Game.sprites[14];
        assertEquals(0, area.flags & 8);
        CutsceneTest.walk(184, 64);
        assertTrue("the area is set in play as the leader steps in", (area.flags & 8) != 0 && Game.activeSprites.contains(area));
        CutsceneTest.walk(230, 80);
        // While the door is closed, the tile flags at its gap read above 3; once it is open they
        // read 0.
        assertTrue("closed, the door walls its gap", Game.getTileFlags(264, 64, true, 31) > 3);
        // One pixel in the closed door's colour; after the door opens, one more tick passes before
        // the check below, so the redrawn frame is the one read.
        assertEquals(0x5A3A1A, at(door.posX + 6, door.posY - 8));
        order(262, 60, "the door opened", () -> door.status == 1);
        assertEquals(12, door.currentAnim);
        assertEquals(0, Game.getTileFlags(264, 64, true, 31));
        CutsceneTest.tick(1);
        assertNotEquals("drawn open", 0x5A3A1A, at(door.posX + 6, door.posY - 8));
    }

    @Test
    public void b_grabTheEnemyFromBehindAndTakeItDown() throws Exception {
        Creature enemy = (Creature) Game.sprites[7];
        CutsceneTest.walk(290, 80);
        assertEquals("unseen from behind", 0, enemy.awareness);
        Emu.tap('0');
        order(320, 30, "grabbed", () -> enemy.stunTimer > 0);
        assertEquals(0, Follower.mode);
        CutsceneTest.tick(6);
        // Six ticks after the grab, the pending action offered is 4.
        assertEquals("a takedown is offered", 4, Follower.pendingAction);
        order(320, 30, "taken down", () -> enemy.hp <= 0);
        assertEquals(1, enemy.status);
        assertEquals("no longer a target", 0, enemy.flags & 0x400);
        Emu.waitFor("a corpse", () -> (enemy.flags & 0x1000000) != 0);
        assertEquals(554, enemy.currentAnim);
        // The corpse leaves the active list but stays listed in its grid block.
        assertTrue(!Game.activeSprites.contains(enemy) && inItsBlock(enemy));
    }

    @Test
    public void c_spreadAlongTheCoverThenCarryTheCartAndFireFromIt() throws Exception {
        // the cover: the squad spreads along it, params[3] pixels below, a third of its width apart
        CutsceneTest.walk(200, 180);
        order(200, 116, "spread", () -> Follower.leader.phase == 5 && Follower.leader.next.next.phase == 5);
        // Members stand 15 pixels apart, from x 216 leftward at y 136, each within 4 pixels: the
        // third should stand at 186.
        int x = 216;
        for (Follower f = Follower.leader; f != null; f = f.next, x -= 15) {
            assertTrue(f.isNear(x, 136, 4));
        }
        Actor cart = Game.sprites[17];
        CutsceneTest.walk(184, 220);
        order(184, 178, "carrying", () -> Game.carryHint);
        assertEquals(6, Follower.mode);
        CutsceneTest.aim(250, 184);
        Emu.waitFor("turned right", () -> cart.dir == 3 && cart.currentAnim == 3);
        Emu.waitFor("rolled", () -> cart.posX > 196);
        assertEquals("the leader walks beside it", cart.posX - 8, Follower.leader.posX);
        assertTrue(inItsBlock(cart));
        CutsceneTest.aim(cart.posX, cart.posY - 80);
        Emu.tap(Emu.FIRE);
        // Right after firing there is one pooled actor, and the burst empties the pool.
        assertEquals(1, Actor.pool.size());
        Emu.waitFor("burst", () -> Actor.pool.isEmpty());
        Emu.tap('3');
        assertNull(Follower.carried);
        assertEquals(0, Follower.mode);
        assertTrue(!Game.carryHint);
        // Firing from the cart leaves its hp at 60.
        assertEquals(60, cart.hp);

        // the bearer's death lets it go: the next member leads a free squad
        order(cart.posX, cart.posY - 6, "carrying again", () -> Game.carryHint);
        Follower next = Follower.leader.next;
        // After this hit, the second member is checked to be the leader and the carry is released.
        Follower.leader.hit(null, 0x800 | 100);
        assertSame(next, Follower.leader);
        assertNull(Follower.carried);
        assertEquals(0, Follower.mode);
        assertTrue(!Game.carryHint);
        // a wreck is let go too
        order(cart.posX, cart.posY - 6, "carrying again", () -> Game.carryHint);
        // A hit of 60 equals the cart's hp, which turns it into a wreck with status -1.
        cart.hit(null, 60);
        assertEquals(-1, cart.status);
        assertNull(Follower.carried);
        assertEquals(0, Follower.mode);
        assertTrue(!Game.carryHint);
    }

    @Test
    public void d_theExitEndsTheLevel() throws Exception {
        CutsceneTest.walk(320, 200);
        // Timer 15 reads 1 once the level is won.
        order(344, 210, "won", () -> Game.timers[15] == 1);
        assertEquals(1, Game.sprites[6].status);
    }
}
