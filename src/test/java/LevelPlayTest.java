import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level select and loading, then play with the squad, all through keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {

    /** Waits for the next world tick. */
    static void tick() throws InterruptedException {
        // Waits on frameCounter, the world's own counter, not on wall time.
        int f = Game.frameCounter;
        Emu.waitFor("a world tick", () -> Game.frameCounter != f);
    }

    static boolean leaderIdle() {
        return Follower.leader.phase == 3;
    }

    @Test
    public void a_levelSelectListsUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
        MenuTest.toMainMenu(false);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("level select", () -> Game.currentScreen == 9);
        // only the first level is unlocked: down wraps back to it
        Emu.tap(Emu.DOWN);
        // With unlockedLevel 0 the list holds one level, so DOWN wraps to it.
        assertEquals(0, Game.highlightIndex);
        Game.unlockedLevel = 1;
        Emu.tap(Emu.DOWN);
        assertEquals(1, Game.highlightIndex);
        Emu.tap(Emu.UP);
        // FIRE stays held until the loading screen shows, then is released.
        Emu.press(Emu.FIRE);
        Emu.waitFor("loading screen", () -> Game.menuSet == 2 && Game.currentScreen == 1);
        Emu.release(Emu.FIRE);
        assertEquals(0, Game.levelIndex);
        // the bar follows loadStep's counter up to 100, then the trigger leaves for the pre-play menu
        int last = 0;
        boolean partBar = false;
        while (Game.currentScreen == 1) {
            int step = Game.loadProgress;
            // The counter never goes back, except to 0.
            assertTrue("loading goes forward", step >= last || step == 0);
            last = step;
            // Column 14 + step / 2 is lit while the right end at x 113 is still dark: step 50
            // lights x 39.
            partBar |= step > 10 && step < 90 && Emu.pixel(14 + step / 2, 82) != 0 && Emu.pixel(113, 82) == 0;
            // A 5 ms poll catches steps between 10 and 90 on the way.
            Thread.sleep(5);
        }
        assertTrue("a part-filled bar was seen", partBar);
        assertEquals(0, Game.currentScreen);
        assertNotNull(Game.sprites);
        // the pre-play page shows the level in its box (14, 120, 100 x 28) on the black page
        Emu.waitFor("the level in the box", () -> Game.levelBoxImage != null && Emu.pixel(20, 124) != 0);
        // Left of the box the page is black.
        assertEquals(0, Emu.pixel(10, 124));
        Emu.tap(Emu.FIRE);
        Emu.waitFor("play", () -> Game.screenState == 0);
        assertNull("the box is freed", Game.levelBoxImage);
    }

    @Test
    public void b_squadFollowsOrdersAndFires() throws Exception {
        // Also runs alone: loads the first level when not in play.
        if (Game.screenState != 0) {
            a_levelSelectListsUnlockedLevelsAndLoadsTheChosenOne();
        }
        // the three squad members joined behind the leader and stand in formation, facing up
        Follower leader = Follower.leader;
        assertEquals(3, Follower.chainLength);
        Follower second = leader.next;
        Follower third = second.next;
        Emu.waitFor("formation", () -> leaderIdle() && third.phase == 3);
        // Formation: second at (+4, +8) from the leader, third at x - 4.
        assertEquals(leader.posX + 4, second.position[0]);
        assertEquals(leader.posY + 8, second.position[1]);
        assertEquals(leader.posX - 4, third.position[0]);

        // held, the up key moves the cursor in growing steps
        int y0 = Follower.hero.posY;
        Emu.press(Emu.UP);
        tick();
        int y1 = Follower.hero.posY;
        for (int i = 0; i < 7; i++) {
            tick();
        }
        Emu.release(Emu.UP);
        int y8 = Follower.hero.posY;
        // The seven later ticks move more than seven times the first tick's step: a first step of
        // 2 needs over 14 after.
        assertTrue("ramped: " + (y0 - y1) + " then " + (y1 - y8), y1 - y8 > 7 * (y0 - y1));

        // fire sends the leader there; the others follow and regroup around it
        short x = Follower.hero.posX;
        short y = Follower.hero.posY;
        Emu.tap(Emu.FIRE);
        assertEquals(1, leader.phase);
        Emu.waitFor("arrival", () -> leaderIdle() && third.phase == 3);
        assertTrue(leader.isNear(x, y, 8));
        assertTrue(second.isNear(leader.posX, leader.posY, 16) && third.isNear(leader.posX, leader.posY, 16));

        // keys 9 and 7 fire the two ammo kinds at the cursor, away from the squad
        Emu.press(Emu.UP);
        for (int i = 0; i < 8; i++) {
            tick();
        }
        Emu.release(Emu.UP);
        // Before firing, the dart slot does not show the spent colour.
        assertTrue(Emu.pixel(82, 148) != 0x012C46);
        Emu.tap('9');
        // One dart fired leaves 4, and one projectile in the pool.
        assertEquals(4, Follower.ammo[0]);
        assertEquals(1, Actor.pool.size());
        Emu.waitFor("dart shown spent", () -> Emu.pixel(82, 148) == 0x012C46);
        Emu.tap('7');
        assertEquals(2, Follower.ammo[1]);
        Emu.waitFor("missiles burst", () -> Actor.pool.isEmpty());
        // No squad member was lost to the burst.
        assertEquals(3, Follower.chainLength);

        // the cursor stays in view, and the view follows it
        int cameraX = Game.cameraX;
        Emu.press(Emu.RIGHT);
        for (int i = 0; i < 16; i++) {
            tick();
            // While RIGHT is held the cursor never passes the view's right edge.
            assertTrue(Follower.hero.posX <= Game.viewRect[2]);
        }
        Emu.release(Emu.RIGHT);
        // It ends within 8 pixels of that edge, and the view has scrolled right.
        assertTrue(Game.viewRect[2] - Follower.hero.posX <= 8);
        assertTrue(Game.cameraX > cameraX);
    }

    @Test
    public void c_theOtherLevelLoadsAfterTheFirst() throws Exception {
        if (Game.screenState != 0) {
            a_levelSelectListsUnlockedLevelsAndLoadsTheChosenOne();
        }
        // pause, back to the main menu, level select, the second level
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.waitFor("pause menu", () -> Game.screenState == 2);
        // Two DOWNs from the first pause item reach the one that leaves for the main menu.
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("main menu", () -> Game.menuSet == 0 && Game.currentScreen == 4);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("level select", () -> Game.currentScreen == 9);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("pre-play menu", () -> Game.menuSet == 2 && Game.currentScreen == 0);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("play", () -> Game.screenState == 0);
        assertEquals(1, Game.levelIndex);
        assertEquals(3, Follower.chainLength);
        assertEquals(2, Follower.leader.id);
    }
}
