import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Anything placed in a level or on a menu: a position, a type with its parameters, flags, an
 * animation drawn from a sprite set, and the links that put it in the level's grid of 64-pixel
 * blocks (Game.actorGrid). Creature and Follower extend it.
 */
public class Actor {
    /** Unit steps of the 8 directions: 0 is up (-y) and they go clockwise. */
    static final byte dirX[] = {0, 1, 1, 1, 0, -1, -1, -1};
    static final byte dirY[] = {-1, -1, 0, 1, 1, 1, 0, -1};
    /**
     * sin and cos of 0, 30, ..., 150 degrees in 1/256 units. A carried object faces one of 12
     * directions; 6 to 11 reuse entries 0 to 5 with the sign turned.
     */
    static final short arcX[] = {0, 128, 222, 256, 222, 128};
    static final short arcY[] = {256, 222, 128, 0, -128, -222};
    /** Result buffer for Game.traceLine: the last clear point on a hit, the end point otherwise. */
    static int traceResult[] = new int[2];

    /**
     * Sprite sets, filled by Game.loadActorChunk. For set s: imageIndex[s] is the index in Game.images
     * of the image it draws from; module m is header[s][4m..4m+3] = x, y, w, h in that image;
     * frame f is body[s][offsets[s][f] .. offsets[s][f+1]), parts of 4 bytes (module, dx, dy,
     * flags, bit 0 = mirror the part); anim a is extra[s][extraOffsets[s][a] ..
     * extraOffsets[s][a+1]), pairs of (frame, duration in ticks).
     */
    static int imageIndex[];
    static byte header[][];
    static byte body[][];
    static byte extra[][];
    static short offsets[][];
    static short extraOffsets[][];

    static Vector tracked = new Vector(); //targets whose hold has started
    static Vector queue = new Vector(); //its size is shown by the HUD icon 12
    static Vector pool = new Vector(); //missiles in flight or bursting
    static Vector spawnQueue = new Vector();
    static Vector removeQueue = new Vector();

    static int levelState; //kept in the checkpoint
    static int levelFlags; //kept in the checkpoint
    static int eventCount;
    static int eventTimer;
    static int nodeCount;
    static int chainCursor;
    static int spawnCount;
    static int firstItemCount; //shown in item banner 41
    static int secondItemCount; //shown in item banner 40
    static byte actorTypes[];
    static byte actorRoutes[][];
    static byte edgeMap[][];
    static byte nextPathTable[][];

    short posX;
    short posY;
    byte speedX; //step applied by tryMove
    byte speedY;
    int dir; //0..7 from up, clockwise; 0..11 for a carried object (type 16)
    int heading = -1; //direction the walker came from, never tried again by Game.chooseStep
    int flags;
    byte type;
    byte variant; //sprite set
    short id = -1; //index in Game.sprites, -1 when not a level actor
    short params[];
    int state;
    int targetState;
    int status; //-1 removed or failed, 0 normal, 1 done
    int hp;
    short bounds[]; //left, top, right, bottom, relative to the position
    byte cell[] = {-1, -1}; //the one or two regions that hold the position
    boolean moving; //the position changed since the animate() before
    int idleCount; //animate() calls since the position last changed
    int anim;
    int nextAnim = -1;
    int currentAnim;
    int frame; //ticks played in currentAnim
    boolean animDone;
    Actor nextInCell; //next actor in the same Game.actorGrid block
    Actor parentActor; //objective tree
    Actor childActor;
    Actor partner; //takes focus in this one's place on a restart

    private short box[] = new short[4];
    private int gridRow = -1;
    private int gridCol;
    private short lastX;
    private short lastY;
    private boolean staged;
    private int knockDir;
    private int knockPower;
    private short targetX; //where a missile bursts
    private short targetY;
    private int saved[];
    private short savedParams[];

    Actor() {
        // By default an actor hands focus to itself.
        partner = this;
    }

    /**
     * Puts the actor on stage (false) or takes it off (true, flag 0x8000). On stage means linked
     * into Game.actorGrid, where the draw list, triggers and blasts find it. The first time
     * (initLevel), the actor also gets its health and starting pose, objectives (type 1) are
     * handed to Game.levelObjectives, and it is activated: every actor inactive first (a Follower spawns
     * its body), then active again if its template flags had 8.
     */
    public void setHidden(boolean hidden) {
        if (hidden) {
            flags |= 0x8000;
            unlink();
            return;
        }
        flags &= ~0x8000;
        link();
        // The setup below runs once per actor; later unhides only relink.
        if (!staged) {
            staged = true;
            locate();
            // A carried object's health comes from params[8]; every other actor gets 100.
            hp = type == 16 ? params[8] : 100;
            applyAnim(state);
            block();
            if (type == 1)
                Game.levelObjectives.addElement(this);
            // Read before activate(false) clears flag 8.
            boolean live = (flags & 8) != 0;
            activate(false);
            if (live)
                activate(true);
        }
    }

    /**
     * Active: in play (flag 8), on stage and joined. Inactive: out of play and no longer updated.
     */
    public void activate(boolean active) {
        if (active) {
            flags |= 8;
            link();
            join();
        } else {
            flags &= ~8;
            Game.activeSprites.removeElement(this);
        }
    }

    /** Gets update() or step() every world tick from Game.activeSprites. */
    public void join() {
        // The contains check keeps an actor from being listed twice, which would give it two ticks
        // per world tick.
        if (!Game.activeSprites.contains(this))
            Game.activeSprites.addElement(this);
    }

    public void leave() {
        Game.activeSprites.removeElement(this);
    }

    /** Per-tick behaviour of an actor in play. */
    public void update() {
        if (type == 14) {
            fly();
            return;
        }
        animate();
    }

    /**
     * Tick of an actor listed in Game.activeSprites but hidden or out of play. Types 6 and 10
     * keep running their animation; every other type leaves the list, as Game's loop expects.
     */
    public void step() {
        if (type == 6 || type == 10) {
            animate();
            return;
        }
        Game.activeSprites.removeElement(this);
    }

    /** Unlinks the actor from its Game.actorGrid block. */
    public void unlink() {
        if (gridRow >= 0 && Game.actorGrid != null) {
            Actor p = Game.actorGrid[gridRow][gridCol];
            if (p == this) {
                Game.actorGrid[gridRow][gridCol] = nextInCell;
            } else {
                while (p != null && p.nextInCell != this)
                    p = p.nextInCell;
                if (p != null)
                    p.nextInCell = nextInCell;
            }
        }
        nextInCell = null;
        // gridRow -1 marks the actor as not linked; link() and animate() go by it.
        gridRow = -1;
    }

    //links the actor at the head of the block its position is in
    private void link() {
        // A linked actor is not pushed again. A second push would make it its own nextInCell and
        // break the chain.
        if (gridRow >= 0 || Game.actorGrid == null)
            return;
        // 64-pixel blocks. Positions off the map, negative ones included, are clamped into the
        // border blocks, so every position has a block.
        gridRow = Math.min(Math.max(posY >> 6, 0), Game.actorGrid.length - 1);
        gridCol = Math.min(Math.max(posX >> 6, 0), Game.actorGrid[0].length - 1);
        nextInCell = Game.actorGrid[gridRow][gridCol];
        Game.actorGrid[gridRow][gridCol] = this;
    }

    //refreshes the regions and, when the block changed, the grid link
    private void locate() {
        byte r[] = Game.findRegions(posX, posY, cell);
        cell[0] = r[0];
        cell[1] = r[1];
        // Relinking only happens when the clamped block differs, so moving inside a block costs no
        // list walk.
        if (gridRow >= 0 && (gridRow != Math.min(Math.max(posY >> 6, 0), Game.actorGrid.length - 1)
                || gridCol != Math.min(Math.max(posX >> 6, 0), Game.actorGrid[0].length - 1))) {
            unlink();
            link();
        }
    }

    //a closed door (type 3) blocks the tiles under it; tile bit 4 makes them walls
    private void block() {
        if (type == 3)
            Game.markBoundsFlags(getBounds(), 4, status != 0);
    }

    void saveState() {
        if (saved == null)
            saved = new int[10];
        saved[0] = posX;
        saved[1] = posY;
        saved[2] = dir;
        saved[3] = flags;
        saved[4] = status;
        saved[5] = hp;
        saved[6] = state;
        saved[7] = currentAnim;
        saved[8] = gridRow >= 0 ? 1 : 0;
        saved[9] = Game.activeSprites.contains(this) ? 1 : 0;
        if (params != null) {
            if (savedParams == null)
                savedParams = new short[params.length];
            System.arraycopy(params, 0, savedParams, 0, params.length);
        }
    }

    /**
     * Back to the last saveState(). The grid may have been emptied (restartLevel), so the actor
     * is relinked from scratch, and it rejoins Game.activeSprites if it was listed then.
     */
    void restoreState() {
        if (saved == null)
            return;
        // Unlinks while gridRow still names the old block. With the grid emptied, the walk finds
        // nothing and simply clears the link.
        unlink();
        posX = (short)saved[0];
        posY = (short)saved[1];
        dir = saved[2];
        flags = saved[3];
        status = saved[4];
        hp = saved[5];
        anim = currentAnim = saved[7];
        // state and targetState match, so updateState() does not switch away from the restored
        // anim.
        state = targetState = saved[6];
        frame = 0;
        animDone = false;
        nextAnim = -1;
        heading = -1;
        speedX = speedY = 0;
        knockPower = 0;
        // spawn() copies share their template's params array, so this also rewrites theirs.
        if (savedParams != null)
            System.arraycopy(savedParams, 0, params, 0, params.length);
        if (saved[8] != 0) {
            link();
            // The old regions are cleared so none of them reach findRegions for the restored
            // position.
            cell[0] = cell[1] = -1;
            locate();
        }
        if (saved[9] != 0)
            join();
        else
            Game.activeSprites.removeElement(this);
        block();
    }

    /** Restarts the pose anim (already holding its direction), with health and mirror bit. */
    public void reset(int anim, int hp, int unk, int facing) {
        currentAnim = anim;
        frame = 0;
        animDone = false;
        this.hp = hp;
        if (facing != 0)
            flags |= 1;
        else
            flags &= ~1;
    }

    /**
     * Plays anim in direction dir. Directional anims come in blocks of five (up to down on the
     * right side); directions 5 to 7 use 3 to 1 mirrored (flag 1). Anims with bit 0x200 (552
     * dying, 554 corpse) have one picture for all directions. An anim already playing goes on.
     */
    public void setAnim(int anim, int dir) {
        // Directions 5, 6, 7 show the pictures of 3, 2, 1 mirrored.
        int d = dir <= 4 ? dir : 8 - dir;
        if (dir > 4)
            flags |= 1;
        else
            flags &= ~1;
        if ((anim & 0x200) != 0)
            d = 0;
        // Calling again with the anim already playing leaves its tick where it is.
        if (anim + d != currentAnim)
            applyAnim(anim + d);
    }

    /** Starts anim a from its first tick; it also becomes the state (see setState). */
    public void applyAnim(int a) {
        currentAnim = a;
        state = targetState = a;
        frame = 0;
        animDone = false;
    }

    /** Shows anim at the given tick and position, as the HUD, effects and tracks do. */
    public void setAnimation(int anim, int frame, int x, int y) {
        currentAnim = anim;
        this.frame = frame;
        posX = (short)x;
        posY = (short)y;
    }

    /** Starts anim facing dir at the given tick. */
    public void setAnimation(int anim, int frame, int dir) {
        setAnim(anim, dir);
        this.frame = frame;
    }

    /** Puts a screen sprite at (x, y) showing anim a at tick f. */
    public void place(short x, short y, int a, int f) {
        setAnimation(a, f, x, y);
    }

    /** The command wheel (Game.commandWheel): the state to turn to. */
    public void setState(byte s) {
        targetState = s;
    }

    /** The command wheel: plays the chosen state's anim. */
    public void updateState() {
        if (state != targetState)
            applyAnim(targetState);
        animate();
    }

    /**
     * One tick of the current anim. animDone is set once the last frame's time has run out, and
     * the anim starts over. Also notes whether the actor moved since the last call and keeps the
     * grid link and regions of an actor on stage up to date.
     */
    public void animate() {
        moving = posX != lastX || posY != lastY;
        if (moving)
            idleCount = 0;
        else
            idleCount++;
        lastX = posX;
        lastY = posY;
        // An anim of length 0 (set or anim not loaded) sets animDone on every tick.
        if (++frame >= animLength()) {
            frame = 0;
            animDone = true;
        }
        if (gridRow >= 0)
            locate();
    }

    //ticks in currentAnim, 0 when the set or the anim is not there
    private int animLength() {
        int s = variant;
        if (header == null || header[s] == null)
            return 0;
        // Only the low byte picks the anim, so 552 (0x228) plays anim 40 of the set.
        int a = currentAnim & 0xff;
        // The end of anim a is read at a + 1, so a must be below the last entry.
        if (a >= extraOffsets[s].length - 1)
            return 0;
        int total = 0;
        // Offsets are stored as shorts; & 0xffff reads them unsigned, so offsets past 32767 still
        // work.
        for (int i = extraOffsets[s][a] & 0xffff; i < (extraOffsets[s][a + 1] & 0xffff); i += 2)
            total += extra[s][i + 1] & 0xff;
        return total;
    }

    /**
     * Draws the current frame at the position: world coordinates (minus the view) unless
     * screenSpace. Flag 1 mirrors the whole frame. Anim ids of 256 and up use their low byte.
     * Nothing is drawn while the sprite set or its image is not loaded.
     */
    public void draw(Graphics g, boolean screenSpace) {
        int s = variant;
        if (header == null || header[s] == null)
            return;
        Image image = Game.images[imageIndex[s]];
        int total = animLength();
        if (image == null || total == 0)
            return;
        int a = currentAnim & 0xff;
        byte e[] = extra[s];
        // Walks the (frame, duration) pairs, subtracting each duration until t goes negative.
        // Example: pairs (3, 4 ticks), (7, 2 ticks) and t 5: 5 - 4 = 1, then 1 - 2 < 0, so frame
        // 7. Since t < total, the loop always stops on a pair.
        int t = frame % total;
        int f = 0;
        for (int i = extraOffsets[s][a] & 0xffff; i < (extraOffsets[s][a + 1] & 0xffff); i += 2) {
            f = e[i] & 0xff;
            if ((t -= e[i + 1] & 0xff) < 0)
                break;
        }
        int x = posX;
        int y = posY;
        if (!screenSpace) {
            x -= Game.viewX;
            y -= Game.viewY;
        }
        byte h[] = header[s];
        byte b[] = body[s];
        for (int p = offsets[s][f] & 0xffff; p < (offsets[s][f + 1] & 0xffff); p += 4) {
            // Each module takes 4 header bytes, so the module number is scaled by 4.
            int m = (b[p] & 0xff) << 2;
            int w = h[m + 2] & 0xff;
            int dx = b[p + 1];
            boolean flip = (b[p + 3] & 1) != 0;
            if ((flags & 1) != 0) {
                // Mirrors the part about the actor's x. A part at dx 2 and width 10 covers 2..12;
                // mirrored it covers -12..-2. Its own mirror bit is turned as well.
                dx = -dx - w;
                flip = !flip;
            }
            g.drawRegion(image, h[m] & 0xff, h[m + 1] & 0xff, w, h[m + 3] & 0xff,
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx, y + b[p + 2],
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draw-list hook. */
    public void render(Graphics g) {
        draw(g, false);
    }

    /** New actor with this one's type, sprite set, box and params; k is its flags. */
    public Actor spawn(int x, int y, int k, int anim) {
        Actor a = new Actor();
        a.type = type;
        a.variant = variant;
        a.bounds = bounds;
        // The copy shares the template's bounds and params arrays rather than getting its own.
        a.params = params;
        a.flags = k;
        a.posX = (short)x;
        a.posY = (short)y;
        a.anim = anim;
        a.applyAnim(anim);
        return a;
    }

    /** World box {left, top, right, bottom}; the array is reused by the next call. */
    public short[] getBounds() {
        box[0] = (short)(posX + bounds[0]);
        box[1] = (short)(posY + bounds[1]);
        box[2] = (short)(posX + bounds[2]);
        box[3] = (short)(posY + bounds[3]);
        return box;
    }

    /** True when (x, y) is at most range away on both axes. */
    public boolean isNear(int x, int y, int range) {
        return Math.abs(x - posX) <= range && Math.abs(y - posY) <= range;
    }

    /** True when the other actor stands in this one's box or within 8 pixels of it. */
    public boolean touches(Actor other) {
        short b[] = getBounds();
        return other.posX >= b[0] - 8 && other.posX <= b[2] + 8
            && other.posY >= b[1] - 8 && other.posY <= b[3] + 8;
    }

    /**
     * Moves by (speedX, speedY). Returns false, without moving, when the tile there is blocked
     * (flags above 3 under mask 31; a Follower uses 23, since its diagonal steps may clip a
     * shadowed cell that Game.chooseStep kept off its route), unless ignoreTiles. relink
     * refreshes the regions and the grid link at once.
     */
    public boolean tryMove(boolean ignoreTiles, boolean relink) {
        int x = posX + speedX;
        int y = posY + speedY;
        if (!ignoreTiles && Game.getTileFlags(x, y, true, type == 2 ? 23 : 31) > 3)
            return false;
        posX = (short)x;
        posY = (short)y;
        if (relink && gridRow >= 0)
            locate();
        return true;
    }

    static byte rotateDir(int dir, int steps) {
        return (byte)((dir + steps) & 7);
    }

    /**
     * Damage is the amount in the low byte plus flag bits (0x400 deals nothing). Only a carried
     * object (type 16) has health to lose among plain actors; at 0 it is destroyed (status -1)
     * and, if the squad carries it, let go.
     */
    public void hit(Actor attacker, int damage) {
        // A destroyed object (hp 0) ignores further hits.
        if (type != 16 || hp <= 0 || (damage & 0x400) != 0)
            return;
        hp -= damage & 0xff;
        if (hp <= 0) {
            hp = 0;
            status = -1;
            flags &= ~0x400;
            Game.advanceReady = true;
            // A wrecked carried object is let go, as the release key does.
            if (this == Follower.carried) {
                Game.carryHint = false;
                moveCarried(Follower.leader, this, false, 0, 0);
            }
        }
    }

    /** A hit that did no damage: the dodge pose 20 is queued. */
    public void dodge() {
        nextAnim = 20;
    }

    /** Knockback from a blast, played out by stepDying(). */
    public void push(int dir, int strength) {
        knockDir = dir;
        knockPower = strength;
    }

    /** One tick of the knockback while the dying anim plays: 4 pixels a tick, slowing down. */
    public void stepDying() {
        if (knockPower > 0) {
            // The speed is knockPower / 4, and each step that gets through costs 3. Strength 16
            // moves 4, 3, 2, 1, 1, 0 pixels, then stops.
            speedX = (byte)(dirX[knockDir] * (knockPower >> 2));
            speedY = (byte)(dirY[knockDir] * (knockPower >> 2));
            if (tryMove(false, true))
                knockPower -= 3;
            else
                knockPower = 0;
            // Cleared so other movement does not reuse the knockback speed.
            speedX = speedY = 0;
        }
    }

    /**
     * Ends a hold on this target: done (status 1) or failed (-1); objectives are checked again.
     * An opened door frees its tiles and turns to its next state, the open look.
     */
    public void finish(boolean done) {
        // Set before block(), which frees a door's tiles once status is not 0.
        status = done ? 1 : -1;
        // The open look is the anim right after the closed one.
        if (done && type == 3)
            applyAnim(state + 1);
        tracked.removeElement(this);
        block();
        Game.advanceReady = true;
    }

    /**
     * Events of triggers, objectives and cutscenes. 1: done (status 1, objectives are checked
     * again). 2: item banner params[13] when above 0; a dart pack (25) or flare pack (27) hands
     * out params[14] of that ammo, the count the banner after it shows. 4: the camera visits the
     * sprites chained from params[6] and comes back. 5: plays cutscene params[5] of
     * Game.levelCutscenes when it is not negative. Creatures also take 9 (alert).
     */
    public void sendEvent(int event, short args[]) {
        if (event == 1) {
            status = 1;
            Game.advanceReady = true;
        } else if (event == 2 && args[13] > 0) {
            // Only packs 25 and 27 add ammo; any other positive params[13] just shows its banner.
            if (args[13] == 25) {
                firstItemCount = args[14];
                Follower.ammo[0] += firstItemCount;
                Game.drawFooter(2, 0, Follower.ammo[0]);
            } else if (args[13] == 27) {
                secondItemCount = args[14];
                Follower.ammo[1] += secondItemCount;
                Game.drawFooter(2, 1, Follower.ammo[1]);
            }
            Game.showMessage(args[13], (byte)1, 0);
        } else if (event == 4) {
            // The chain ends at a negative params[6]; each sprite adds one point to the camera
            // path.
            for (int i = args[6]; i >= 0; i = Game.sprites[i].params[6])
                Game.addPathPoint(Game.sprites[i].posX, Game.sprites[i].posY, -1);
        } else if (event == 5 && args[5] >= 0) {
            Game.cutsceneTracks = Game.levelCutscenes[args[5]];
            Game.cameraFocus = this;
            Game.trackTime = 0;
            Game.tracksDone = false;
            Game.setMode((byte)4, 0);
        }
    }

    /**
     * Fires missile template Game.missileTemplates[missileType] toward (tX, tY). It flies from the body's
     * middle at 8 pixels a tick, or, when near, bursts right at (tX, tY).
     */
    public void launch(int dir, short tX, short tY, int owner, byte missileType, boolean near) {
        Actor t = Game.missileTemplates[missileType];
        if (t == null)
            return;
        // Missiles cut off by a restart are no longer listed; they are dropped here.
        for (int i = pool.size(); --i >= 0;) {
            if (!Game.activeSprites.contains(pool.elementAt(i)))
                pool.removeElementAt(i);
        }
        // posY - 10 is the body's middle. A near burst starts at the target, so fly() bursts on
        // its first tick.
        Actor m = near ? t.spawn(tX, tY, 0x200, 0) : t.spawn(posX, posY - 10, 0x200, 0);
        m.targetX = tX;
        m.targetY = tY;
        m.setAnim(0, dir);
        m.activate(true);
        pool.addElement(m);
    }

    /**
     * Missile tick: flies toward its target, then bursts (Game.alertNearbyActors, which sets
     * flag 0x80, and anim 5). Once the burst anim is done it leaves play.
     */
    private void fly() {
        // Flag 0x80 is set by alertNearbyActors at the burst, so the flight ends there.
        if ((flags & 0x80) == 0) {
            int dx = targetX - posX;
            int dy = targetY - posY;
            int dist = Game.approxDistance(dx, dy);
            // Within one 8-pixel step it snaps onto the target rather than overshooting.
            if (dist <= 8) {
                posX = targetX;
                posY = targetY;
                Game.alertNearbyActors(this);
                applyAnim(5);
            } else {
                // The step is scaled to 8 pixels along the line. Example: dx 30, dy 40, dist 50
                // gives 4 and 6 after truncation.
                posX += dx * 8 / dist;
                posY += dy * 8 / dist;
            }
        } else if (animDone) {
            unlink();
            flags &= ~8;
            pool.removeElement(this);
            // It returns before animate() because it is no longer on stage.
            return;
        }
        animate();
    }

    /**
     * Drives a carried object (type 16, 12 directions). commit: it fires missile 0 toward (x, y).
     * (0, 0): it is let go where it stands and the squad leaves carry mode. Otherwise it turns one
     * step a tick toward (x, y) and, once facing it and more than 24 pixels off, rolls 2 pixels
     * forward.
     */
    static void moveCarried(Actor bearer, Actor obj, boolean commit, int x, int y) {
        if (commit) {
            // Maps the 12 carried directions onto the 8 missile directions. Examples: 0 gives 0, 3
            // gives 2, 6 gives 4, 9 gives 6, 11 gives 22 / 3 = 7.
            obj.launch((obj.dir << 1) / 3, (short)x, (short)y, obj.id, (byte)0, false);
            return;
        }
        if (x == 0 && y == 0) {
            // The squad is free again; in throw mode the bearer's death launches it (Follower.hit).
            if (Follower.mode != Follower.MODE_THROW) {
                Follower.mode = 0;
                Follower.carried = null;
            }
            return;
        }
        int want = Game.angleToDirection(12, x - obj.posX, y - obj.posY);
        if (want != obj.dir) {
            // (want - dir + 12) % 12 is how many clockwise steps the target lies ahead. Under 6
            // turns clockwise, otherwise counter-clockwise (11 is -1 mod 12), so a tie at 6 goes
            // counter-clockwise. Example: dir 10, want 1 gives 3, so it turns 11, 0, 1 over three
            // ticks.
            obj.dir = (obj.dir + ((want - obj.dir + 12) % 12 < 6 ? 1 : 11)) % 12;
        } else if (Game.approxDistance(x - obj.posX, y - obj.posY) > 24) {
            // arcX and arcY hold directions 0 to 5 only; 6 to 11 point the opposite way, so the
            // sign turns. Times 2 / 256 gives at most 2 pixels. dir 3 gives speedX 256 * 2 / 256 =
            // 2, speedY 0; dir 9 gives speedX -2. arcY is negated because up is -y. Truncation
            // toward zero turns 222 into 1 pixel.
            int sign = obj.dir > 5 ? -1 : 1;
            obj.speedX = (byte)(sign * arcX[obj.dir % 6] * 2 / 256);
            obj.speedY = (byte)(-sign * arcY[obj.dir % 6] * 2 / 256);
            obj.tryMove(false, true);
            obj.speedX = obj.speedY = 0;
        }
        // Anims 0 to 11 show the 12 directions; the firing anim 15 plays to its end first.
        if (obj.currentAnim != obj.dir && (obj.currentAnim != 15 || obj.animDone))
            obj.applyAnim(obj.dir);
    }
}
