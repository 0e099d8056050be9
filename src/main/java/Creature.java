/**
 * An enemy or prey (type 0). It stands until it notices a squad member, then chases and
 * attacks it. Unaware or stunned, it is helpless: the squad's blows do full damage and a
 * takedown (damage flag 0x100) kills it at once.
 */
public final class Creature extends Actor {
    /**
     * Counts only live creatures outside cutscenes, since the dying and cutscene paths return
     * before the increment.
     */
    static int updatedCount; //creatures updated in this world tick
    static int evenLookCount; //creatures that looked around in this tick, by tick parity
    static int oddLookCount;
    static int threatTimer; //above 0 while a creature is attacking; the squad cannot grab then
    /**
     * View cone thresholds for Game.isWithinRange: entry i is (hi << 8) | lo with hi / lo about
     * tan(5 * (i + 1) degrees), so a range of r lets a creature see r * 2.5 degrees either side.
     */
    static int ratios[] = {0x217, 0x311, 0x30b, 0x40b, 0x70f, 0xb13, 0x70a, 0x1013, 0x101, 0x1f1a,
        0x2b1e, 0x1a0f, 0x3a1b, 0xb843, 0x380f, 0xd225, 0x5007, 0xff01};
    static Actor foregroundActors[];
    static Actor backgroundActors[];

    int awareness; //0 unaware, 1 alerted, 2 attacking prey
    int stunTimer; //above 0 while stunned or held
    private Actor prey;
    private int alertTimer;
    private int attackTimer;

    /**
     * Hover under the cursor (Game.sortActors, every tick): within 18 pixels of the body it
     * becomes the squad's target, with takedown (4) as the action while it is helpless and a
     * plain attack (3) otherwise.
     */
    public void hover() {
        if (Follower.target == null && Follower.hero.isNear(posX, posY - 10, 18)) {
            Follower.target = this;
            Follower.pendingAction = (byte)(awareness == 0 || stunTimer > 0 ? 4 : 3);
        }
    }

    public void update() {
        // A cutscene track places it; only the animation runs.
        if (Game.mode == 4) {
            animate();
            return;
        }
        if (hp <= 0) {
            // The dying anim moves the body. Then it lies as a corpse (flag 0x1000000).
            animate();
            if (!animDone) {
                stepDying();
                return;
            }
            anim = 554;
            setAnim(anim, dir);
            flags |= 0x1000000;
            leave();
            return;
        }
        // Only the first creature updated in a tick counts the timer down, so it falls once per
        // tick however many creatures there are.
        if (updatedCount++ == 0 && threatTimer > 0)
            threatTimer--;
        // A stunned creature neither looks nor chases; after a grab this lasts 60 ticks.
        if (stunTimer > 0) {
            stunTimer--;
            setAnim(0, dir);
            animate();
            return;
        }
        // At most 8 creatures look around per tick, each on every other tick.
        if (awareness < 2 && (id & 1) == (Game.frameCounter & 1)
                && ((Game.frameCounter & 1) == 0 ? evenLookCount++ : oddLookCount++) < 8)
            look();
        int nextDir = -1;
        if (awareness == 2) {
            // Losing the prey leaves it alerted for 60 ticks, so it still sees all around.
            if (prey.hp <= 0 || (prey.flags & 8) == 0) {
                prey = null;
                awareness = 1;
                alertTimer = 60;
            } else {
                // Refreshed every attacking tick, so the squad can grab again only about 10 ticks
                // after the last attack stops.
                threatTimer = 10;
                dir = Game.angleToDirection(8, prey.posX - posX, prey.posY - posY);
                if (isNear(prey.posX, prey.posY, 12)) {
                    // One blow every 12 ticks within 12 pixels; a fresh creature (timer 0) strikes
                    // at once.
                    if (--attackTimer <= 0) {
                        attackTimer = 12;
                        anim = 15;
                        currentAnim = -1;
                        // Cleared so the idle check below keeps anim 15 until the strike has
                        // played out.
                        animDone = false;
                        prey.hit(this, 10);
                    }
                } else {
                    nextDir = Game.chooseStep(this, prey.posX, prey.posY, prey.cell);
                }
            }
        } else if (awareness == 1 && --alertTimer <= 0) {
            awareness = 0;
        }
        speedX = speedY = 0;
        if (nextDir >= 0) {
            // The heading is the opposite direction, e.g. step 1 gives heading 5.
            heading = (nextDir + 4) % 8;
            dir = nextDir;
            anim = 5;
            // A little slower than the squad: 3 pixels straight, 2 diagonal.
            int mult = (nextDir & 1) == 0 ? 3 : 2;
            speedX = (byte)(dirX[nextDir] * mult);
            speedY = (byte)(dirY[nextDir] * mult);
            // A blocked step leaves it standing, so it idles below.
            if (!tryMove(false, true))
                speedX = speedY = 0;
        }
        if (speedX == 0 && speedY == 0) {
            heading = -1;
            if (anim != 15 || animDone)
                anim = 0;
        }
        setAnim(anim, dir);
        animate();
    }

    /**
     * Looks for a living squad member within 96 pixels inside the view cone (any direction once
     * alerted), with a clear line between the bodies. One coming from behind is not seen, so the
     * leader can get close enough to grab it.
     */
    private void look() {
        for (Follower f = Follower.leader; f != null; f = f.next) {
            int dx = f.posX - posX;
            int dy = f.posY - posY;
            int dist = Game.approxDistance(dx, dy);
            // Range 12 is 30 degrees either side; dir 0..7 maps to indexes 0, 2, 3, 5, 6, 8, 9,
            // 11. The line runs 10 pixels above the feet, the height hover() also tests.
            if (f.hp > 0 && dist < 96
                    && (awareness != 0 || Game.isWithinRange(12, (dir * 3 + 1) >> 1, dx, dy))
                    && !Game.traceLine(posX, posY - 10, f.posX, f.posY - 10, 6, 55, traceResult)) {
                prey = f;
                awareness = 2;
                return;
            }
        }
    }

    /**
     * 0x400: no damage, but it turns to the noise and is alerted. 0x200 (the leader's grab):
     * held still for 60 ticks. 0x100 (takedown): kills a helpless creature outright. Otherwise the
     * low byte is taken from hp, and a squad member who hit it becomes its prey.
     */
    public void hit(Actor attacker, int damage) {
        // Dead creatures and those with flag 0x8000 take no hits at all.
        if (hp <= 0 || (flags & 0x8000) != 0)
            return;
        // It turns to the attacker even when the hit does no damage.
        if (attacker != null)
            dir = Game.angleToDirection(8, attacker.posX - posX, attacker.posY - posY);
        // A grab returns before any damage or alert, so it never hurts.
        if ((damage & 0x200) != 0) {
            stunTimer = 60;
            return;
        }
        int amount = damage & 0xff;
        // On an aware, unstunned creature a takedown does only its low byte; e.g. hp 30 unaware
        // loses all 30.
        if ((damage & 0x100) != 0 && (awareness == 0 || stunTimer > 0))
            amount = hp;
        // A hit whose low byte is 0 only alerts.
        if ((damage & 0x400) != 0 || amount <= 0) {
            alert();
            return;
        }
        hp -= amount;
        if (hp <= 0) {
            // Killed: it is done (status 1) for the objectives and no longer a target.
            hp = 0;
            status = 1;
            awareness = 0;
            flags &= ~0x400;
            flags |= 8;
            anim = 552;
            setAnim(anim, dir);
            join();
            Game.advanceReady = true;
        } else if (attacker != null && attacker.type == 2) {
            prey = attacker;
            awareness = 2;
        } else {
            alert();
        }
    }

    //alerted for 60 ticks: it sees all around
    private void alert() {
        // Never lowers an attacking creature back to alerted.
        if (awareness < 2) {
            awareness = 1;
            alertTimer = 60;
        }
    }

    /** Event 9 is the alert of a blast nearby. */
    public void sendEvent(int event, short args[]) {
        if (event == 9)
            alert();
        super.sendEvent(event, args);
    }

    void restoreState() {
        super.restoreState();
        // A restored creature starts unaware and free to move.
        awareness = 0;
        stunTimer = 0;
        prey = null;
    }
}
