/*
 * Plays the second level until pressing fire starts a camera path, checks that path and skips it,
 * then holds the game loop and calls Game's camera and track methods directly. The tests share
 * Game's static state and run in name order, so each one starts from the camera, path and mode the
 * one before left. CutsceneTest and Emu supply the play, input and waiting steps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The second level, played: the view visits the tasks ahead. Then, with the game loop held
 * (as while the MIDlet is hidden), the rules of camera paths and cutscene tracks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {

    @Test
    public void a_theViewVisitsTheTasksAheadAndComesBack() throws Exception {
        CutsceneTest.play(1);
        CutsceneTest.walk(64, 250);
        CutsceneTest.aim(64, 200);
        // Fire at this spot is what starts the camera path that the next line waits for.
        Emu.tap(Emu.FIRE);
        Emu.waitFor("camera path", () -> Game.mode == 4);
        // switch, door and goal, then the view centre the path began from
        assertEquals(4, Game.pathLength);
        // Only the first three points are checked; the fourth is the way back, which depends on
        // where the view stood.
        assertArrayEquals(new short[] {280, 176, 40}, Arrays.copyOf(Game.pathX, 3));
        assertArrayEquals(new short[] {150, 120, 40}, Arrays.copyOf(Game.pathY, 3));
        Emu.waitFor("on to the door", 5000, () -> Game.pathIndex == 1);
        // Fire during the path ends it at once, as test c shows for other keys.
        Emu.tap(Emu.FIRE);
        assertEquals("skipped", 0, Game.mode);
        assertEquals(0, Game.pathLength);
        // Sleeping after hiding gives the running loop time to stop, so the later tests change
        // Game's state without the loop changing it too.
        Game.hidden = true;
        Thread.sleep(300);
    }

    @Test
    public void b_pathPointsGoBeforeTheWayBack() {
        Game.cameraX = 100;
        Game.cameraY = 50;
        Game.addPathPoint(10, 20, 3);
        Game.addPathPoint(30, 40, 4);
        assertEquals(3, Game.pathLength);
        // The way back is the view centre: camera 100 plus 64, and 50 plus 70.
        assertArrayEquals(new short[] {10, 30, 164}, Arrays.copyOf(Game.pathX, 3));
        assertArrayEquals(new short[] {20, 40, 120}, Arrays.copyOf(Game.pathY, 3));
        assertArrayEquals(new byte[] {3, 4, -1}, Arrays.copyOf(Game.pathFlags, 3));
        for (int i = 0; i < 9; i++) {
            Game.addPathPoint(i, i, 0);
        }
        // Nine more points are asked for, but the path holds at most six, and the way back stays
        // last.
        assertEquals("six points and the way back", 7, Game.pathLength);
        assertEquals(164, Game.pathX[6]);
        Game.pathLength = 0;
        // Mode 5 is the level ending, when no path may start.
        Game.mode = 5;
        Game.addPathPoint(10, 20, 3);
        assertEquals("none while the level ends", 0, Game.pathLength);
        Game.mode = 0;
    }

    @Test
    public void c_theViewPansWaitsAndSkips() {
        Game.keyState = 0;
        // The path is now (300, 200) and the way back (164, 120); as a camera position the first
        // is (236, 130), which is (136, 80) away from (100, 50).
        Game.addPathPoint(300, 200, 0);
        Game.updateCamera();
        // half the way, at most 20 along the longer axis: (136, 80) -> (20, 11)
        assertEquals(120, Game.cameraX);
        assertEquals(61, Game.cameraY);
        assertEquals(4, Game.mode);
        // Either key state skips the path, puts the camera back where it began, and clears the
        // path; the point added after each skip gives the next key state something to skip.
        for (int key : new int[] {131072, 262656}) {
            Game.keyState = key;
            Game.updateCamera();
            assertEquals("jumped back to the start", 100, Game.cameraX);
            assertEquals(50, Game.cameraY);
            assertEquals(0, Game.mode);
            assertEquals(0, Game.pathLength);
            Game.addPathPoint(164, 120, 0);
        }
        // a waypoint reached waits 15 ticks, the last one none
        for (int i = 0; i < 15; i++) {
            Game.updateCamera();
        }
        // The last point is the view's own centre, so it is reached at once and then waits.
        assertEquals(0, Game.pathIndex);
        Game.updateCamera();
        assertEquals(1, Game.pathIndex);
        Game.updateCamera();
        assertEquals(0, Game.mode);
    }

    @Test
    public void d_tracksMoveShowAndHideTheirActor() throws Exception {
        // playTrack is private, so it is called through reflection.
        Method play = Game.class.getDeclaredMethod("playTrack", short[].class, int.class);
        play.setAccessible(true);
        Actor a = new Actor();
        a.type = 22;
        a.posX = a.posY = 10;
        a.params = new short[16];
        Game.sprites[0] = a;
        // Keys after the first four values are four shorts each (flags, time, x, y); the lone
        // 0x4000 ends the track.
        short[] track = {0, 0, 10, 10, 0x2005, 20, 40, 70, (short) 0x8000, 21, 40, 70, 0x4000};
        play.invoke(null, track, 17);
        assertEquals("without flag 0x20 it stays", 10, a.posX);
        a.flags = 0x20;
        play.invoke(null, track, 17);
        // one share of the way each tick: 10 + (40 - 10) / (20 - 17)
        assertEquals(20, a.posX);
        assertEquals(30, a.posY);
        assertEquals(5, a.currentAnim);
        assertEquals(0x221, a.flags);
        Game.redrawTiles = false;
        play.invoke(null, track, 20);
        // At time 20 the next key comes at 21, one tick later, so the tiles are redrawn.
        assertEquals("0x8000 keys are unseen", 0x20, a.flags);
        assertTrue("keys a tick apart", Game.redrawTiles);
        play.invoke(null, track, 21);
        assertEquals("0x4000 hides", 0x8020, a.flags);
        // The top bit of the first value switches the whole track off.
        track[0] |= 0x8000;
        play.invoke(null, track, 17);
        assertEquals("a track switched off", 0x8020, a.flags);
        Game.tracksDone = false;
        short[] end = {0, 0, 10, 10, 0, 5, 10, 10, 0};
        // A track with no visibility flags on its key shows the actor again.
        play.invoke(null, end, 3);
        assertEquals("shown again", 0x220, a.flags & 0x8220);
        assertFalse(Game.tracksDone);
        play.invoke(null, end, 6);
        assertTrue("the sequencer past its last key", Game.tracksDone);

        // mode 4: inside a menu the track plays two steps a tick and starts over
        Game.cutsceneTracks = new short[][] {end};
        Game.cameraFocus = a;
        Game.mode = 4;
        Game.dialogOpen = true;
        Game.tracksDone = false;
        Game.trackTime = 2;
        // With a dialog open, time moves two steps a tick: from 2 to 4, then past the last key at
        // 5, so it starts again at 0.
        Game.updateWorld();
        assertEquals(4, Game.trackTime);
        Game.updateWorld();
        assertEquals(0, Game.trackTime);
        assertEquals(4, Game.mode);
        // the skip key only from time 2 on; the end gives the squad back
        Game.dialogOpen = false;
        Game.trackTime = 1;
        Game.keyState = 262656;
        // At time 1 the skip key is only consumed, and time steps on to 2.
        Game.updateWorld();
        assertEquals(2, Game.trackTime);
        assertEquals(0, Game.keyState);
        Game.keyState = 262656;
        // From time 2 on, the skip key ends the cutscene: time becomes -1, the tracks are dropped
        // and the leader takes phase 3.
        Game.updateWorld();
        assertEquals(-1, Game.trackTime);
        assertEquals(0, Game.mode);
        assertEquals(null, Game.cutsceneTracks);
        assertEquals(3, Follower.leader.phase);
    }
}
