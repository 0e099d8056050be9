import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under play: routing over regions and edges, line of sight, directions and distances,
 * the view cone, actor records, the spread along prey. Game's statics are set to a small map while
 * the MIDlet waits on its first screen (which touches none of them).
 */
public class SquadRulesTest {

    /**
     * 8 x 6 cells of 16 pixels: a wall down column 3 with a gap in row 2, a pillar at (6, 3), a
     * shadow cell at (6, 5). Regions: 0 the left room, 1 the gap, 2 the right room; edge 0 joins 0
     * and 1 at (40, 40), edge 1 joins 1 and 2 at (72, 40).
     */
    @BeforeClass
    public static void smallMap() throws Exception {
        Emu.start();
        Emu.waitFor("first screen", () -> Game.menuSet == 0);
        // The map is row-major with 8 characters per row; '#' cells get flag 7 and the rest get 0.
        String rows = "...#...." + "...#...." + "........" + "...#..#." + "...#...." + "...#....";
        Game.mapWidth = 8;
        Game.mapHeight = 6;
        Game.cellSize = 16;
        Game.cellShift = 4;
        Game.tileFlags = new byte[48];
        for (int i = 0; i < 48; i++) {
            Game.tileFlags[i] = (byte) (rows.charAt(i) == '#' ? 7 : 0);
        }
        // Cell 46 is row 5, column 6: the shadow, covering pixels 96..111 across and 80..95 down.
        Game.tileFlags[5 * 8 + 6] = 32;
        // Each rect is x1, y1, x2, y2, inclusive. Region 1 overlaps region 0 at x 32..47 and
        // region 2 at x 64..79, so points there lie in two regions.
        Game.regionRects = new short[][] {{0, 0, 47, 95}, {32, 32, 79, 47}, {64, 0, 127, 95}};
        Game.regionEdgeCounts = new byte[] {1, 2, 1};
        Game.regionEdges = new byte[][] {{0}, {0, 1}, {1}};
        Game.edgeX = new short[] {40, 72};
        Game.edgeY = new short[] {40, 40};
        Game.edgeRegionA = new byte[] {0, 1};
        Game.edgeRegionB = new byte[] {1, 2};
        // as initLevel queues them
        Game.nextHopTable = new byte[3][3];
        Game.distanceTable = new byte[3][3];
        Game.bfsQueue = new byte[3];
        Game.reachedFlags = new boolean[3];
        Game.orderQueue = new byte[] {0, 1, 2};
        Game.visitedFlags = new boolean[] {true, true, true};
        Game.queueLength = 3;
        Game.queueHead = 0;
        // The method is private, so it is called by reflection. It runs four times for three
        // queued regions, and queueHead must still read 3 afterwards.
        Method build = Game.class.getDeclaredMethod("buildRouteTable");
        build.setAccessible(true);
        for (int i = 0; i < 4; i++) {
            build.invoke(null);
        }
    }

    /**
     * A type 3 actor whose regions are found from scratch, with no previous pair.
     */
    static Actor walker(int x, int y) {
        Actor a = new Actor();
        a.type = 3;
        a.posX = (short) x;
        a.posY = (short) y;
        byte[] r = Game.findRegions(x, y, null);
        a.cell = new byte[] {r[0], r[1]};
        return a;
    }

    static byte[] regions(int x, int y, byte[] prev) {
        byte[] r = Game.findRegions(x, y, prev);
        return new byte[] {r[0], r[1]};
    }

    @Test
    public void routeTableHoldsDistancesAndFirstEdges() {
        // distanceTable[a][b] counts the edges between two regions. nextHopTable[a][b] is the
        // first edge to take, and -1 from a region to itself.
        assertEquals(3, Game.queueHead);
        assertArrayEquals(new byte[] {0, 1, 2}, Game.distanceTable[0]);
        assertArrayEquals(new byte[] {2, 1, 0}, Game.distanceTable[2]);
        assertArrayEquals(new byte[] {-1, 0, 0}, Game.nextHopTable[0]);
        assertArrayEquals(new byte[] {1, 1, -1}, Game.nextHopTable[2]);
        assertArrayEquals(new byte[] {0, -1, 1}, Game.nextHopTable[1]);
    }

    @Test
    public void chooseStepHeadsForTheEdgeOrTheTargetAndStepsAroundWalls() {
        // in another region: toward edge 0's waypoint (40, 40), up and right
        assertEquals(1, Game.chooseStep(walker(24, 72), 100, 72, regions(100, 72, null)));
        // in the same region: straight at the target
        assertEquals(0, Game.chooseStep(walker(24, 72), 24, 20, regions(24, 20, null)));
        // the pillar below: a side step down and right, or down and left when that way is the heading
        Actor a = walker(104, 40);
        // The pillar cell spans x 96..111 and y 48..63, straight below (104, 40).
        assertEquals(3, Game.chooseStep(a, 104, 88, regions(104, 88, null)));
        a.heading = 3;
        assertEquals(5, Game.chooseStep(a, 104, 88, regions(104, 88, null)));
        // a target in a wall, or a walker in no region: no step
        assertEquals(-1, Game.chooseStep(walker(24, 72), 56, 8, regions(56, 8, null)));
        // -1 in both slots means no region.
        a.cell = new byte[] {-1, -1};
        assertEquals(-1, Game.chooseStep(a, 100, 20, regions(100, 20, null)));
    }

    @Test
    public void findNearestPairTracksTheRegionsOfAMovingPoint() {
        assertArrayEquals(new byte[] {0, -1}, regions(16, 16, null));
        // (40, 40) lies in region 0, which runs to x 47, and in region 1, which starts at x 32.
        assertArrayEquals(new byte[] {0, 1}, regions(40, 40, null));
        assertArrayEquals(new byte[] {0, 1}, regions(40, 40, new byte[] {0, -1}));
        // (56, 40) is past region 0's x 47, so only region 1 remains.
        assertArrayEquals(new byte[] {1, -1}, regions(56, 40, new byte[] {0, 1}));
        assertArrayEquals(new byte[] {0, -1}, regions(16, 80, new byte[] {0, 1}));
        assertArrayEquals(new byte[] {2, -1}, regions(100, 44, new byte[] {1, -1}));
        // only neighbours are looked at: a point out of reach keeps the old region
        assertArrayEquals(new byte[] {0, -1}, regions(120, 90, new byte[] {0, -1}));
    }

    @Test
    public void traceLineStopsAtWallsAndReportsTheLastClearPoint() {
        int[] r = new int[2];
        // false means the line is clear and r holds its end; true means it is blocked and r holds
        // the last clear point.
        assertFalse(Game.traceLine(8, 8, 8, 88, 6, 55, r));
        assertArrayEquals(new int[] {8, 88}, r);
        assertTrue(Game.traceLine(24, 8, 88, 8, 6, 55, r));
        // Wall column 3 starts at x 48.
        assertTrue(r[0] >= 24 && r[0] < 48 && r[1] == 8);
        // shadow (32) blocks sight under layer 55 only, but the first probe always uses 55
        assertFalse(Game.traceLine(76, 94, 120, 94, 6, 23, r));
        assertTrue(Game.traceLine(76, 94, 120, 94, 6, 55, r));
        assertTrue(Game.traceLine(90, 94, 120, 94, 6, 23, r));
    }

    @Test
    public void directionsDistancesAndTheViewCone() {
        // Each row is dx, dy and the expected direction. y grows downward, so direction 0 is up
        // and the count runs clockwise.
        int[][] eight = {{0, -5, 0}, {10, -10, 1}, {5, 0, 2}, {10, 10, 3}, {0, 5, 4}, {-10, 10, 5}, {-5, 0, 6},
            {-10, -10, 7}, {10, -2, 2}, {2, -10, 0}};
        for (int[] c : eight) {
            assertEquals(c[2], Game.angleToDirection(8, c[0], c[1]));
        }
        int[][] twelve = {{0, -5, 0}, {5, 0, 3}, {0, 5, 6}, {-5, 0, 9}, {10, -10, 1}, {10, -3, 2}, {-3, 10, 7}};
        for (int[] c : twelve) {
            assertEquals(c[2], Game.angleToDirection(12, c[0], c[1]));
        }
        // An approximation: 30, 40 gives 51 where the true length is 50, and -3, -4 gives 6 for 5.
        assertEquals(51, Game.approxDistance(30, 40));
        assertEquals(7, Game.approxDistance(0, -7));
        assertEquals(6, Game.approxDistance(-3, -4));
        // facing up (12-way 0): ahead is seen, off to the side only with a wider range, behind never
        assertTrue(Game.isWithinRange(12, 0, 0, -50));
        assertFalse(Game.isWithinRange(12, 0, 40, -50));
        assertTrue(Game.isWithinRange(16, 0, 40, -50));
        assertFalse(Game.isWithinRange(18, 0, 0, 50));
        // facing right (12-way 3)
        assertTrue(Game.isWithinRange(12, 3, 60, 10));
        assertFalse(Game.isWithinRange(12, 3, -60, 10));
    }

    @Test
    public void readActorTakesInlineFieldsAndParamOverrides() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(13); // the switch template
        o.writeByte(0xE0);
        o.writeShort(0x610);
        o.writeByte(9);
        for (int b : new int[] {-1, -2, 3, 4, 100, 200}) {
            o.writeShort(b);
        }
        // Each override keeps the sign in bit 15, the index in bits 11..14 and the magnitude in
        // the low bits.
        o.writeShort(6 << 11 | 5); // params[6] = 5
        o.writeShort(0x8000 | 12 << 11 | 1); // params[12] = -1
        o.writeShort(3); // params[0] = 3, the starting state
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Actor a = Game.readActor(7, in, bytes.size());
        assertSame(Actor.class, a.getClass());
        assertEquals(7, a.id);
        assertEquals(0x610, a.flags);
        assertEquals(5, a.type);
        assertEquals(9, a.variant);
        assertArrayEquals(new short[] {-1, -2, 3, 4}, a.bounds);
        assertEquals(100, a.posX);
        assertEquals(200, a.posY);
        assertEquals(5, a.params[6]);
        assertEquals(-1, a.params[12]);
        // params[7] comes from the template, since no override names it.
        assertEquals(4, a.params[7]);
        assertEquals(3, a.state);
        // Overrides go into the actor's own copy, so the template's entry for param 6, at 7 + 6,
        // stays -1.
        assertEquals("the template is untouched", -1, Game.actorTemplates[13][7 + 6]);
        // the template's flags pick the class: 0x1000 a squad member, 0x100 a creature
        byte[] plain = {1, 0, 0, 10, 0, 10};
        assertSame(Follower.class, Game.readActor(0, new DataInputStream(new ByteArrayInputStream(plain)), 6).getClass());
        plain[0] = 2;
        assertSame(Creature.class, Game.readActor(0, new DataInputStream(new ByteArrayInputStream(plain)), 6).getClass());
    }

    /** The bytes of b from `from`, handed over in two reads as a stream may: the first stops at cut. */
    static DataInputStream split(byte[] b, int from, int cut) {
        // SequenceInputStream reads from one stream at a time, so a single read never crosses cut.
        return new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(b, from, cut - from),
                new ByteArrayInputStream(b, cut, b.length - cut)));
    }

    @Test
    public void readsFillTheirArraysAcrossShortReads() throws Exception {
        byte[] bytes = {1, 2, 3, 4};
        // readBytes has to keep reading until it has 4 bytes, because the first read returns only
        // 2.
        assertArrayEquals(bytes, Game.readBytes(split(bytes, 0, 2), 4));
        // /i after its count: index, 0, size, PNG; the first read ends inside the PNG
        byte[] i = Files.readAllBytes(Paths.get("target/classes/i"));
        Image kept = Game.images[i[2]];
        // Cleared so that a non-null image afterwards shows the chunk was loaded. The old image is
        // put back for the running game.
        Game.images[i[2]] = null;
        try {
            assertTrue(Game.loadImageChunk(1 << i[2], split(i, 2, 12), false));
            assertNotNull(Game.images[i[2]]);
        } finally {
            Game.images[i[2]] = kept;
        }
    }

    @Test
    public void theSpriteStepReadsTheEndMarkerBeforeTheFixedObjects() throws Exception {
        // /b counted as the 11 sets it holds, so its last chunk is followed by the end marker
        byte[] b = Files.readAllBytes(Paths.get("target/classes/b"));
        // Saved and restored because the running MIDlet shares these statics.
        Object[] kept = {Actor.imageIndex, Actor.header, Actor.body, Actor.extra, Actor.offsets, Actor.extraOffsets};
        Actor.imageIndex = new int[11];
        Actor.header = new byte[11][];
        Actor.body = new byte[11][];
        Actor.extra = new byte[11][];
        Actor.offsets = new short[11][];
        Actor.extraOffsets = new short[11][];
        // Skips /b's first 2 bytes, which hold the count.
        Game.resourceData = new DataInputStream(new ByteArrayInputStream(b, 2, b.length - 2));
        Game.chunksRead = 0;
        Game.actorMask = -1;
        Game.loadProgress = 61;
        try {
            // Capped at 20 steps, so a loader that stalls fails the assertion instead of looping
            // forever.
            for (int n = 0; n < 20 && Game.loadProgress < 94; n++) {
                Game.loadStep(0);
            }
            assertEquals(94, Game.loadProgress);
            assertNotNull(Actor.header[10]);
            assertNotNull("the cursor, one of the fixed objects", Follower.hero);
        } finally {
            Actor.imageIndex = (int[]) kept[0];
            Actor.header = (byte[][]) kept[1];
            Actor.body = (byte[][]) kept[2];
            Actor.extra = (byte[][]) kept[3];
            Actor.offsets = (short[][]) kept[4];
            Actor.extraOffsets = (short[][]) kept[5];
            Follower.hero = null;
            Game.resourceData = null;
        }
    }

    @Test
    public void computeRouteSpreadsTheSquadAlongTheLongSideOfThePrey() {
        Follower.leader = new Follower();
        Follower.leader.position[0] = 100;
        Follower.leader.position[1] = 120;
        Follower.chainLength = 3;
        Actor prey = new Actor();
        prey.posX = 100;
        prey.posY = 100;
        // The 47 pixels from -24 to 23 give a spacing of 47 / 3 = 15.
        prey.bounds = new short[] {-24, -8, 23, 0};
        prey.params = new short[16];
        prey.params[4] = 1;
        try {
            // facing up: along x from the right end, a third of the width apart, on the leader's row
            assertTrue(Follower.computeRoute(prey, (byte) 0));
            assertArrayEquals(new short[] {116, 120, 15, 0}, Follower.routeLine);
            // The sign of params[4] picks the end the line starts from and its step: -15 here
            // against +15.
            prey.params[4] = -1;
            assertTrue(Follower.computeRoute(prey, (byte) 4));
            assertArrayEquals(new short[] {83, 120, -15, 0}, Follower.routeLine);
            // facing right: along y, but 8 pixels are too few for three
            prey.params[4] = 1;
            assertFalse(Follower.computeRoute(prey, (byte) 2));
            // On failure, routeLine still holds what was worked out, with a step of 2 along y.
            assertArrayEquals(new short[] {100, 99, 0, 2}, Follower.routeLine);
        } finally {
            Follower.leader = null;
            Follower.chainLength = 0;
        }
    }

    static Creature creature(int x, int y) {
        Creature c = new Creature();
        c.posX = (short) x;
        c.posY = (short) y;
        c.hp = 100;
        c.flags = 0x408;
        return c;
    }

    @Test
    public void creaturesAreAlertedStunnedTakenDownAndKilled() throws Exception {
        Follower member = new Follower();
        member.type = 2;
        member.posX = 100;
        member.posY = 20;
        Actor wall = walker(40, 80);
        Follower.hero = new Actor();
        Follower.hero.posX = 100;
        Follower.hero.posY = 62;
        try {
            // a burst's noise (0x400): no harm; it turns to it and looks all round for a while
            Creature c = creature(100, 80);
            // 1024 is 0x400 alone, with no damage. dir 0, because the member is straight above it.
            c.hit(member, 1024);
            assertEquals(1, c.awareness);
            assertEquals(100, c.hp);
            assertEquals(0, c.dir);
            // the cursor within 18 of its body offers a plain attack while it is aware
            c.hover();
            assertSame(c, Follower.target);
            assertEquals(3, Follower.pendingAction);
            // the leader's grab (0x200) holds it still; held, it is offered a takedown
            c.hit(member, 612);
            assertEquals(60, c.stunTimer);
            Follower.target = null;
            c.hover();
            assertEquals(4, Follower.pendingAction);
            // a takedown (0x100) kills a helpless one outright, but only wounds an aware one
            c.hit(member, 0x100 | 10);
            assertEquals(0, c.hp);
            assertEquals(1, c.status);
            assertEquals(0, c.flags & 0x400);
            assertEquals(552, c.currentAnim);
            assertTrue(Game.activeSprites.contains(c));
            Creature d = creature(100, 80);
            d.awareness = 1;
            d.hit(member, 0x100 | 10);
            assertEquals(90, d.hp);
            // a squad member who hurts it becomes its prey; anyone else only alerts it
            assertEquals(2, d.awareness);
            // a member's plain blow on an aware one takes 20; only a carrying leader (0x80000) hits twice as hard
            member.phase = 5;
            Method blow = Follower.class.getDeclaredMethod("sendAction", Actor.class, int.class);
            blow.setAccessible(true);
            blow.invoke(member, d, 3);
            assertEquals(70, d.hp);
            Creature e = creature(100, 80);
            // The wall walker at (40, 80) is to its left, so it turns to 6; it still loses 10 hp.
            e.hit(wall, 10);
            assertEquals(1, e.awareness);
            assertEquals(6, e.dir);
            // hidden, it takes nothing
            e.flags |= 0x8000;
            e.hit(member, 50);
            assertEquals(90, e.hp);
        } finally {
            Game.activeSprites.removeAllElements();
            Follower.hero = null;
            Follower.target = null;
        }
    }

    @Test
    public void objectsOpenCarryAndMoveThroughTheGrid() {
        // a box past the left edge marks its own cells in the map, none of the row above
        Game.setTileFlagRect(-20, 16, 20, 20, 64, false);
        // Corners (-20, 16) and (20, 20) cover columns 0 and 1 of row 1, cells 8 and 9; the part
        // left of x 0 is clipped.
        assertEquals(64, Game.tileFlags[8] & Game.tileFlags[9]);
        assertEquals(0, Game.tileFlags[7]);
        Game.setTileFlagRect(-20, 16, 20, 20, 64, true);
        // 2 x 2 blocks of 64 pixels each.
        Game.actorGrid = new Actor[2][2];
        try {
            // a door in the gap walls it until it is opened; then it shows its next look
            Actor door = walker(56, 40);
            door.bounds = new short[] {-8, -8, 7, 7};
            door.params = new short[16];
            door.state = 11;
            door.setHidden(false);
            // A shown actor joins the list of its 64-pixel block, and (56, 40) falls in block
            // [0][0].
            assertSame(door, Game.actorGrid[0][0]);
            assertTrue(Game.getTileFlags(56, 40, true, 31) > 3);
            Actor.tracked.addElement(door);
            door.finish(true);
            assertEquals(1, door.status);
            assertEquals(12, door.currentAnim);
            assertEquals(0, Game.getTileFlags(56, 40, true, 31));
            assertTrue(Actor.tracked.isEmpty());
            // the cart gets its health from params[8], loses it to blows, and is destroyed at 0
            Actor cart = walker(40, 40);
            cart.type = 16;
            cart.bounds = door.bounds;
            cart.params = new short[16];
            cart.params[8] = 12;
            cart.setHidden(false);
            assertEquals(12, cart.hp);
            // The 0x400 blow does no harm and the plain 5 does: 12 - 5 = 7.
            cart.hit(null, 0x400 | 50);
            cart.hit(null, 5);
            assertEquals(7, cart.hp);
            // carried, it turns a twelfth a tick the short way round, then rolls 2 pixels at a time
            Actor.moveCarried(null, cart, false, 40, 100);
            assertEquals(11, cart.dir);
            // Turning from 11 round to 3 takes four ticks, then four rolls of 2 pixels follow: 40
            // + 8 = 48.
            for (int i = 0; i < 8; i++) {
                Actor.moveCarried(null, cart, false, 100, 40);
            }
            assertEquals(3, cart.dir);
            assertEquals(48, cart.posX);
            assertEquals(3, cart.currentAnim);
            // A target back the other way needs turning first, so x stays at 48.
            Actor.moveCarried(null, cart, false, 0, 0);
            assertEquals(48, cart.posX);
            // across a 64-pixel block it moves to that block's list, and off stage it leaves it
            cart.posX = 62;
            cart.speedX = 4;
            // 62 + 4 = 66 crosses x 64 into block [0][1].
            assertTrue(cart.tryMove(false, true));
            assertSame(cart, Game.actorGrid[0][1]);
            assertSame(door, Game.actorGrid[0][0]);
            assertEquals(null, door.nextInCell);
            cart.setHidden(true);
            assertEquals(null, Game.actorGrid[0][1]);
            cart.hit(null, 2303);
            assertEquals(-1, cart.status);
        } finally {
            Game.actorGrid = null;
            Game.activeSprites.removeAllElements();
        }
    }

    @Test
    public void aDartBurstKillsAndPushesNearbyAndAFlareOnlyAlerts() {
        Game.actorGrid = new Actor[2][2];
        Game.rowOffsets = new short[] {0, 64};
        Game.columnOffsets = new short[] {0, 64};
        try {
            Creature near = creature(90, 34);
            Creature far = creature(120, 90);
            Creature below = creature(80, 80);
            for (Creature c : new Creature[] {near, far, below}) {
                c.params = new short[16];
                c.setHidden(false);
            }
            Actor dart = new Actor();
            dart.params = new short[16];
            dart.posX = 80;
            dart.posY = 24;
            Game.alertNearbyActors(dart);
            assertEquals(0x80, dart.flags);
            // within 40 (measured 10 pixels up) it dies, and the dying pose carries it away
            assertEquals(0, near.hp);
            near.stepDying();
            // Dying pushes it away from the burst, from x 90 to 94.
            assertEquals(94, near.posX);
            // further off but within 100 it is only alerted; beyond 40 nothing is hurt
            assertEquals(1, far.awareness);
            // below, at (80, 80), is 66 under (80, 14), which is beyond 40.
            assertEquals(100, below.hp);
            Actor flare = new Actor();
            flare.params = dart.params.clone();
            flare.params[1] = 1;
            flare.posX = 80;
            flare.posY = 24;
            // a flare hurts none, even right at the burst, and alerts all within 100
            far.posX = 84;
            far.posY = 34;
            far.awareness = below.awareness = 0;
            Game.alertNearbyActors(flare);
            assertEquals(100, far.hp);
            assertEquals(1, far.awareness);
            assertEquals(1, below.awareness);
        } finally {
            Game.actorGrid = null;
            Game.activeSprites.removeAllElements();
        }
    }
}
