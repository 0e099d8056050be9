/*
 * Plays the second level. The first test sees a locked post refuse an order, then alerts an enemy
 * with a burst from key '7', waits for it to see and hurt the squad, and fights it down. The
 * second test goes on in the same running level through the switch, the door and the goal. Name
 * order is fixed because the second test depends on the squad's position and the enemy's state
 * left by the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The second level, played: a locked post refuses the squad; the enemy that a flare
 * alerts sees the squad, attacks and is fought down; the switch, the door across and the goal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    @Test
    public void a_lockedPostRefusesThenTheAlertedEnemySeesTheSquadAndAttacks() throws Exception {
        CutsceneTest.play(1);
        // sprites[8] is the enemy in this level, cast to reach awareness and hp.
        Creature enemy = (Creature) Game.sprites[8];
        CutsceneTest.walk(200, 300);
        WorldTest.order(240, 292, "refused", () -> Game.messageTextIds[0] == 36);
        assertEquals("no order", 3, Follower.leader.phase);
        CutsceneTest.walk(64, 190);
        CutsceneTest.walk(40, 184);
        // Ten ticks give the enemy time to notice the squad; awareness stays 0 because it faces
        // away.
        CutsceneTest.tick(10);
        assertEquals("unseen from behind", 0, enemy.awareness);
        CutsceneTest.aim(40, 134);
        Emu.tap('7');
        Emu.waitFor("alerted by the burst", () -> enemy.awareness > 0);
        // Awareness rises to some value above 0 on the burst, and to 2 once it sees the squad.
        Emu.waitFor("seen", () -> enemy.awareness == 2);
        Emu.waitFor("a member hurt", () -> {
            // Walks the squad chain from the leader through next; any member below 100 hp counts
            // as hurt.
            for (Follower f = Follower.leader; f != null; f = f.next) {
                if (f.hp < 100) {
                    return true;
                }
            }
            return false;
        });
        assertTrue("it came after the squad", enemy.posY > 150);
        assertTrue(Creature.threatTimer > 0);
        Emu.tap('0');
        assertEquals("no grabbing while it attacks", 0, Follower.mode);
        // blows at it until it falls: a quarter of the volleys miss
        for (int k = 0; k < 8 && enemy.hp > 0; k++) {
            CutsceneTest.aim(enemy.posX, enemy.posY - 10);
            Emu.tap(Emu.FIRE);
            CutsceneTest.tick(8);
        }
        assertEquals(0, enemy.hp);
        assertEquals(1, enemy.status);
    }

    @Test
    public void b_theSwitchTheDoorAcrossAndTheGoalWin() throws Exception {
        // Status 1 marks an actor as done, here the gap's trigger.
        assertEquals("the trigger in the gap is done", 1, Game.sprites[1].status);
        CutsceneTest.walk(240, 180);
        WorldTest.order(280, 142, "the switch held", () -> Game.sprites[5].status == 1);
        CutsceneTest.walk(176, 160);
        Actor door = Game.sprites[6];
        WorldTest.order(176, 118, "the door opened", () -> door.status == 1);
        assertEquals(14, door.currentAnim);
        CutsceneTest.walk(176, 90);
        CutsceneTest.walk(80, 60);
        // timers[15] reaching 1 marks the win.
        WorldTest.order(40, 34, "won", () -> Game.timers[15] == 1);
        assertEquals(1, Game.sprites[7].status);
    }
}
