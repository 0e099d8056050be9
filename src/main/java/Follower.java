/*
 * Runs one member of a chain of followers that trails a key-driven cursor actor (hero), with a
 * second actor (sprite) drawn at the same spot as its body. Static fields hold what the whole
 * chain shares: the leader and the next/prev list, the slot table, ammo, the target under the
 * cursor, the grabbed and carried objects, and the input mode. On each frame update() runs for
 * every follower. The leader (chainIndex 0) calls processState(), which reads input through
 * updateMovement() when doubleStep is set and acts on arrival through actionFlags. The others call
 * stepChain() to trail the member ahead or walk to a formation spot. join() must run before a
 * follower takes part in the chain; leave() unlinks it and renumbers the rest.
 */
import javax.microedition.lcdui.Graphics;

public final class Follower extends Actor {
    private static int frameCount = 0;
    /**
     * Cursor actor moved by keys in updateMovement(); its anim is the cursor pose chosen by
     * chooseAction(), and its position is the point that orders and shots aim at.
     */
    static Actor hero;
    /**
     * Body actor drawn with this one; update() copies this actor's position to it after each step
     * and sets its walk, idle or strike pose.
     */
    Actor sprite;
    /**
     * True in phases 4 and 5 (see setAllPhase), and in phase 5 while no pose change is pending;
     * isNearLastDir() checks this before blocking a hit.
     */
    boolean idle;
    /**
     * Each joined follower writes its id at its slot, and a death in the chain adds bit 0x800 to
     * it; all four entries are reset to -1 when a new chain starts.
     */
    static short[] slotValues = new short[4]; //mask from patapon
    static int nextSlot; //next slot to be used in slot idx
    /**
     * Index into slotValues given by join(), or -1 after activate(); sendAction() also compares it
     * with the frame tick 0..3 to choose when this member shows its strike effect.
     */
    int slot;
    static int chainLength; //length of patapon chain, 0 means no patapons
    private int chainIndex; //index of patapon in the chain starting from leader
    /**
     * Doubly linked list starting at leader; join() appends at the tail and leave() unlinks, so
     * every member after the leader has a non-null prev.
     */
    Follower next;
    Follower prev;
    static Follower leader; //first in the chain

    static boolean doubleStep; //leader runs the input step once more per state update
    static boolean halted;
    /**
     * Bits set by setActionFlags() or orderMove() callers and consumed by processState(): 1 while
     * walking to an order, 0x400 spread along the prey, 0x800 start carrying, 0x40 hold countdown,
     * 4 and 8 fire, 0x100 regroup once.
     */
    static int actionFlags;
    static int ammo[] = new int[2]; //ammo left for spear, yari

    static Actor target; //current action target under the cursor
    /**
     * Actor this follower strikes with pendingAction on its next step; set by hit() or
     * setAllTarget(), and cleared for the whole chain near the start of every updateMovement().
     */
    Actor pendingTarget;
    static Actor grabbed; //target the chain is working on
    static Actor carried; //carried object
    /**
     * Destination point of the current order or formation spot; tile holds the two region bytes
     * that findRegions() gives for it, and both are passed to chooseStep().
     */
    short position[] = new short[2];
    byte tile[] = new byte[2];
    /**
     * Direction saved by fire() and used for pose 25 when update() starts it.
     */
    int targetPose = -1;
    /**
     * Step of this member's order: 1 moving or trailing, 2 walking to a formation spot, 3 arrived,
     * 4 walking to a route spot, 5 standing on it, 6 turns into 3 at once, 8 leader carrying.
     */
    byte phase;
    /**
     * Spawned once from hero on the first join and kept afterwards; flag 0x200 shows it, and
     * chooseAction() places it on the cursor with an action icon.
     */
    static Actor marker;
    int[] savedState = new int[4];

    /**
     * Filled by computeRoute(): [0],[1] are the spot of chain index 0 and [2],[3] the step
     * subtracted once per further index.
     */
    static short routeLine[] = new short[4];
    /**
     * Side chosen when the chain was spread along a prey; while idle, hits coming from within one
     * direction step of it are blocked.
     */
    static byte lastDir = -1;

    /**
     * Ramp added to the cursor speed while a direction key is held: it grows by one per frame up
     * to 4 and drops to 0 on reversal or release.
     */
    static byte accelX;
    static byte accelY;
    /**
     * Action code passed to sendAction(); MODE_GRABBING forces 5, which is the leader's grab.
     */
    static byte pendingAction;
    /**
     * Countdown of a hold action started in processState(); holdMax keeps its start value and
     * holdTimer -1 means no hold is running (orderMove() sets that).
     */
    public static short holdMax;
    public static short holdTimer;
    /**
     * Direction chosen by orderMove(); regroup() turns formation offsets from it and phase 4 turns
     * the body to it when the chain is in place.
     */
    private static byte facing;
    static int countdown;

    /**
     * Stores slot, chain index and destination after the base state; restoreState() reads back
     * only the destination at indices 2 and 3.
     */
    final void saveState() {
        super.saveState();
        savedState[0] = slot;
        savedState[1] = chainIndex;
        savedState[2] = position[0];
        savedState[3] = position[1];
    }

    final void restoreState() {
        // Links are cleared before the base restore so a restored follower belongs to no chain
        // until it joins again.
        prev = next = null;
        super.restoreState();
        speedY = speedX = 0;
        position[0] = (short)savedState[2];
        position[1] = (short)savedState[3];
        // Status -1 is what leave() sets, so only followers that did not leave the chain get back
        // to full hp.
        if (status != -1) 
            hp = 100;
    }

    /**
     * Active: starts from the idle pose, or from pose 554 if hp is 0, and the sprite sits on this
     * actor. Inactive: hands this actor over to a new sprite spawned from Game.bodyTemplate.
     */
    public final void activate(boolean active) {
        // Both branches drop the chain slot; a follower gets a new one only from join().
        slot = -1;
        if (active) {
            this.anim = hp != 0 ? 0 : 554;
            this.nextAnim = -1;
            this.sprite.posX = this.posX;
            this.sprite.posY = this.posY;
            this.idle = false;
        } else {
            // currentAnim packs pose and direction as a multiple of 5 plus a remainder: 37 gives
            // pose 35 and direction 2, and with flag 1 set the direction is mirrored to 8 - 2 = 6.
            anim = currentAnim / 5 * 5;
            dir = (byte)(currentAnim - anim);
            if ((flags & 1) != 0)
                dir = 8 - dir;
            sprite = Game.bodyTemplate.spawn(this.posX, this.posY, 0, Game.bodyTemplate.currentAnim);
            status = 0;
            Game.currentPlayer.place((short)(111), (short)(140), 0, 0);
        }
        super.activate(active);

        flags &= ~0x40;
        // While something is carried, the follower shows its hp instead of 100.
        hp = carried != null ? carried.hp : 100;
        sprite.anim = anim == 35 ? 35 : 0;
        sprite.setAnim(sprite.anim, dir);
        // params[7] equal to 1 marks this follower; update() then loops pose 35 for it and strikes
        // now and then at pendingTarget, which is cleared here.
        if (params[7] == 1) {
            Game.markedFollower = this;
            pendingTarget = null;
        }
    }

    //offsets into the direction table, by chain length and chain index
    private static final byte formationTable[][] = {
        {0}, //0
        {0}, //1
        {0, 4}, //2
        {0,3,5}, //3
        {0,2,6,4}, //4
    };

    public final void join() {
        // Joining ends the marked state that activate() may have set.
        if (Game.markedFollower == this) {
            Game.markedFollower = null;
            params[7] = 0;
        }
        phase = 1;
        // The first follower to join starts a new chain: it becomes leader, every shared field is
        // reset, and the cursor is put 16 units ahead of it along its facing direction.
        if (leader == null) {
            leader = this;
            prev = next = null;
            slotValues[0] = slotValues[1] = slotValues[2] = slotValues[3] = -1;
            hero.anim = 8;
            hero.applyAnim(hero.anim);
            hero.posX = (short)(leader.posX + 16 * dirX[leader.dir]);
            hero.posY = (short)(leader.posY + 16 * dirY[leader.dir]);
            // The marker is spawned only once and reused by later chains.
            if (marker == null)
                marker = hero.spawn(hero.posX, hero.posY, 8, hero.anim);
            accelX = accelY = 0;
            grabbed = null;
            grabbing = false;
            mode = MODE_FREE;
            target = null;
            actionFlags = 0;
            ammo[0] = ammo[1] = 0;
            chainLength = 0;
            nextSlot = 0;
            Game.drawFooter(0, 0, 0);
            // Joining as leader while something is carried switches straight to throw mode.
            if (carried != null) {
                attachCarried();
            }
            
        } else {
            // A newcomer adopts phase 4 or 5 so that it stands with a chain already in place;
            // otherwise it starts in phase 1 and trails the member ahead.
            if (leader.phase == 4 || leader.phase == 5)
                phase = leader.phase;
            // Walks to the tail so the newcomer gets the highest chain index.
            Follower p = leader;
            while (p.next != null)
                p = p.next;
            p.next = this;
            prev = p;
            next = null;
        }
        // Faces the cursor from its own position.
        dir = Game.angleToDirection(8, hero.posX - posX, hero.posY - posY);
        setAnim(anim, dir);
        this.sprite.setAnim(0, dir);
        
        flags |= 8;
        // Slot and index come from the counters before they grow, so the first joiner gets slot 0
        // and index 0. leave() lowers chainLength but not nextSlot, so slots are not reused until
        // a new chain resets nextSlot.
        slot = nextSlot;
        chainIndex = chainLength;
        slotValues[slot] = id;
        nextSlot++;
        chainLength++;

        pendingTarget = null;
        
        // The slot footer is drawn only when nothing is carried; attachCarried() draws its own.
        if (carried == null) {
            Game.drawFooter(3, slot, hp);
        }
    }

    public final void leave() {
        // Acts only on a member still flagged 8 by join() and without flag 0x8000.
        if ((flags & 8) != 0) {
            if ((flags & 0x8000) == 0) {
                super.join();
                chainLength--;
                status = -1;
                
                // A leaving leader alone ends the chain and pulls the view to it if it is outside.
                // Otherwise the next member inherits the destination and regions, so the march
                // goes on.
                if (this == leader) {
                    actionFlags = 0;
                    grabbed = null;
                    if (leader.next == null) {
                        if (!Game.containsPoint(Game.viewRect, posX, posY)) {
                            Game.startMove(posX, posY, 4);
                        }
                        leader = null;
                    } else {
                        leader.next.position[0] = leader.position[0];
                        leader.next.position[1] = leader.position[1];
                        leader.next.tile[0] = leader.tile[0];
                        leader.next.tile[1] = leader.tile[1];
                        leader = leader.next;
                    }
                }

                // Unlinks from both neighbours; for a leader, prev is null, so the new leader's
                // prev becomes null.
                if (next != null)
                    next.prev = prev;
                if (this.prev != null)
                    prev.next = next;
                // Renumbers from the leader: with A, B, C and B leaving, A keeps 0 and C becomes
                // 1.
                Follower p = leader;
                for (int i = 0; p != null; p = p.next) {
                    p.chainIndex = i++;
                }
                
            }
        }
    }

    /**
     * Direction 7 next to lastDir 0 is mapped to -1, so it counts as one step away: 7 becomes -1,
     * which lies in -1..1.
     */
    final boolean isNearLastDir(int dir) {
        if (lastDir == 0 && dir == 7)
            dir = -1;
        return idle && dir <= lastDir + 1 && dir >= lastDir - 1;
    }

    public final void reset(int control, int hp, int unk, int facing) {
        super.reset(control, hp, unk, facing);
        // Same packed pose and direction decoding as in activate(); the body keeps pose 5 and
        // otherwise falls back to 0.
        anim = currentAnim / 5 * 5;
        dir = (byte)(currentAnim - anim);
        if ((flags & 1) != 0)
            dir = 8 - dir;
        
        sprite.setAnim(anim == 5 ? 5 : 0, dir);
        sprite.reset(sprite.currentAnim, hp, unk, facing);
    }

    /**
     * Flag 0x8000 ignores all hits. Otherwise a hit counts if damage carries bit 0x800, if there
     * is no attacker, or if the attack direction is not within one step of lastDir while idle.
     */
    public final void hit(Actor attacker, int damage) {
        if ((flags & 0x8000) == 0 && ((damage & 0x800) == 2048 || attacker == null
                || !isNearLastDir(Game.angleToDirection(8, attacker.posX - posX, attacker.posY - posY)))) {
            // A follower outside the chain remembers its attacker to strike back. Java's remainder
            // keeps the sign of nextInt(), so results -9 to 4 zero the damage, which is more than
            // half of the range.
            if (slot < 0) {
                if (Game.random.nextInt() % 10 < 5) {
                    damage = 0;
                }
                pendingTarget = attacker;
            }
            // Zero or negative damage makes the follower dodge; damage with bit 0x400 is ignored
            // with no dodge.
            if (damage <= 0 || (damage & 0x400) == 1024) {
                if (damage <= 0) {
                    dodge();
                }
                return;
            }
            if (hp > 0 && !Game.hasPower(0)) {
                // Only the low 8 bits are taken: damage 0x864 subtracts 0x64, which is 100.
                hp -= damage & 0xff;
                if (hp <= 0) {
                    // A dying leader drops what it carries first.
                    if (this == leader) {
                        Game.carryHint = false;
                        if (carried != null) {
                            Actor.moveCarried(this, carried, false, 0, 0);
                        }
                    }
                    hp = 0;
                    nextAnim = 552;
                    Game.showMessage(19, (byte)0, 0);
                    // A dying chain member marks its slot with 0x800 and leaves the chain; a
                    // bearer in phase 8 also drops the carried object at its spot.
                    if (slot >= 0) {
                        slotValues[slot] |= 0x800;
                        leave();
                        if (phase == 8) {
                            //the carried object is dropped when its bearer dies
                            carried.hp = 1;
                            carried.flags &= ~0x80;
                            launch(0, carried.posX, carried.posY, carried.type, (byte)0, true);
                        }
                    }
                } else if (phase != 8) {
                    Game.addEffect(0, posX, (short)(posY - 10), 0);
                }
                // The footer uses layout 4 in throw mode and 3 otherwise, as attachCarried() and
                // join() do.
                if (slot >= 0) {
                    Game.drawFooter(MODE_THROW == mode ? 4 : 3, slot, hp);
                }
                if (attacker != null) {
                    // Only hits with a known attacker set timer 3.
                    Game.timers[3] = 1;
                }
            }
        }
    }

    public final void update() {
        // In throw mode only the input step runs, and the action key releases the carried object
        // toward the cursor.
        if (mode == MODE_THROW && leader != null) {
            updateMovement();
            if (Game.consumeKey(262656, true)) {
                carried.setAnim(15, 0);
                Actor.moveCarried(leader, carried, true, hero.posX, hero.posY);
            }
            return;
        }
        // A pending pose change uses up the whole frame: this pose and the matching body pose are
        // set and nothing moves.
        if (nextAnim != -1 && anim != nextAnim) {
            anim = nextAnim;
            setAnim(anim, dir);
            if (anim == 20) {
                sprite.anim = 20;
                sprite.dir = dir;
                sprite.setAnim(sprite.anim, sprite.dir);
                return;
            }
            if (anim == 15) {
                sprite.anim = 0;
                sprite.dir = dir;
                sprite.setAnim(sprite.anim, sprite.dir);
                return;
            }
            if (anim == 25) {
                // Pose 25 comes from fire(), which stored the shot direction in targetPose.
                setAnim(anim, targetPose);
                sprite.setAnim(sprite.anim, targetPose);
                return;
            }
            if (anim == 552) {
                sprite.anim = 552;
                sprite.dir = dir;
                sprite.setAnim(sprite.anim, sprite.dir);
                return;
            }
            sprite.animate();
            return;
        }
        animate();
        sprite.animate();

        nextAnim = -1;
        // Poses 15 to 552 play to the end before anything else runs; only the dying pose 552 moves
        // meanwhile, through stepDying(), with the body kept on it.
        if (anim >= 15 && anim <= 552) {
            if (!animDone) {
                if (anim == 552) {
                    stepDying();
                    sprite.posX = posX;
                    sprite.posY = posY;
                }
                return;
            }
            // At the end of the dying pose the follower switches to the lying pose 554, sets flag
            // 0x1000000 and drops the marked state.
            if (anim == 552) {
                anim = 554;
                setAnim(anim, dir);
                flags |= 0x1000000;
                super.leave();
                if (Game.markedFollower == this) {
                    Game.markedFollower = null;
                }
                return;
            }
        }
        // A marked follower only loops pose 35. The remainder exceeds 8 only when it is 9, so a
        // strike is rare.
        if (Game.markedFollower == this && animDone) {
            nextAnim = 35;
            sprite.anim = 35;
            sprite.setAnim(sprite.anim, sprite.dir);
            if (Game.random.nextInt() % 10 > 8) {
                sendAction(pendingTarget, 2);
            }
            return;
        }
        boolean isLeader = chainIndex == 0;
        // On even frames the body turns to the grabbed target while grabbing, else to the cursor.
        if ((Game.frameCounter & 1) == 0) {
            dir = Game.angleToDirection(8,
                (grabbing && grabbed != null ? grabbed.posX : hero.posX) - posX,
                (grabbing && grabbed != null ? grabbed.posY : hero.posY) - posY);
        }
        int nextDir = isLeader ? processState() : stepChain();
        // In phase 4 the member walks to its route spot; within 4 units, or with no step left, it
        // stops in phase 5, input returns to MODE_FREE and the body turns to facing.
        if (4 == phase) {
            if (isNear(position[0], position[1], 4) || (nextDir = Game.chooseStep(this, position[0], position[1], tile)) < 0) {
                phase = 5;
                mode = MODE_FREE;
                Game.timers[6] = 0;
                sprite.dir = facing;
            }
        } else if (5 == phase) {
            if (-1 == nextAnim) {
                idle = true;
                anim = 35;
                sprite.anim = 35;
            } else {
                idle = false;
                sprite.anim = 0;
            }
        }
        speedY = speedX = 0;
        // Moves only with a step to take, without flag 0x80000 and not just after an attack.
        // heading is the opposite direction: step 1 gives (1 + 4) % 8 = 5.
        if (nextDir >= 0 && 0 == (flags & 0x80000) && mode != MODE_JUST_ATTACKED) {
            heading = (nextDir + 4) % 8;
            sprite.dir = (byte)nextDir;
            if (mode != MODE_CARRYING) {
               sprite.anim = anim = 5;
            }
            //diagonal steps are shorter
            int mult = (nextDir & 1) == 0 ? 4 : 3;
            speedX = (byte)(dirX[nextDir] * mult);
            speedY = (byte)(dirY[nextDir] * mult);
            
            // A blocked move keeps the follower in place, and the idle branch below runs.
            if (!tryMove(false, true)) {
                speedY = speedX = 0;
            }
            sprite.posX = posX;
            sprite.posY = posY;
        }
        // When standing, the body faces dir and a non-idle follower goes back to pose 0.
        if (speedX == 0 && speedY == 0) {
            sprite.dir = dir;
            if (!idle) {
                sprite.anim = 0;
                anim = 0;
            }
            heading = -1;
        }
        // The leader shows pose 30 toward the grabbed target while grabbing.
        if (grabbing && isLeader) {
            dir = Game.angleToDirection(8, grabbed.posX - posX, grabbed.posY - posY);
            currentAnim = -1;
            setAnim(30, dir);
        } else
            setAnim(anim, dir);
        sprite.setAnim(sprite.anim, sprite.dir);
    }

    private static void setActionFlags() {
        // Default 1 covers no target and unlisted types. Per type: 3 gives 0x61, 5 gives 0x51, 7
        // gives 0x43, 19 and 20 give 0x41 (each with hold bit 0x40); 12 gives 0x401 (spread); 16
        // gives 0x801 (carry).
        actionFlags = 1;
        if (target != null) {
            switch (target.type) {
                case 3:
                    actionFlags = 97;
                    return;
                case 5:
                    actionFlags = 81;
                    return;
                case 7:
                    actionFlags = 67;
                    return;
                case 12:
                    actionFlags = 1025;
                    return;
                case 16:
                    actionFlags = 2049;
                    break;
                case 19:
                case 20:
                    actionFlags = 65;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Id of the last type 12 target ordered; orderMove() refuses the same one again while the
     * leader is idle.
     */
    private static int lastTargetId = -1;

    /**
     * When set, the next updateMovement() skips the boost and ramp of the cursor speed and then
     * clears it.
     */
    static boolean skipInput = false;
    /**
     * Set by interact() for an armed type 7 target; updateMovement() opens the command wheel when
     * the leader arrives near its destination.
     */
    public static boolean pendingAttack = false;

    /**
     * Sends the leader toward a point or toward the current target. Returns false and shows message
     * 18 when no path exists or the order is refused. On success, the whole chain is set to phase
     * 1.
     */
    public static final boolean orderMove(short x, short y) {
        // A positive cooldown refuses orders without a message.
        if (cooldown > 0)
            return false;
        // Cursor pose 1 marks a spot that can't be ordered to, in mode 0.
        if (hero.anim == 1 && Game.mode == 0) {
            Game.showMessage(18, (byte)0, 0);
            return false;
        }
        byte tiles[];
        // Without a target the leader goes to the point itself, if a step toward it exists, and
        // the chain keeps the leader's current direction as facing.
        if (target == null) {
            tiles = Game.findRegions(x, y, null);
            if (Game.chooseStep(leader, x, y, tiles) == -1) {
                Game.showMessage(18, (byte)0, 0);
                return false;
            }
            leader.position[0] = x;
            leader.position[1] = y;
            facing = (byte)leader.dir;
        } else {
            switch (target.type) {
                case 7:
                    if (target == grabbed && ammo[0] == 0 && ammo[1] == 0)
                        return false;
                    //falls through
                case 3:
                case 5: {
                    // The target's params[7] gives the side to stand on. Type 7 uses 16 units on
                    // directions 0 and 4 and 8 units on the others, which are also lifted one cell
                    // up.
                    facing = (byte)target.params[7];
                    if (target.type == 7) {
                        int scale = facing % 4 == 0 ? 16 : 8;
                        leader.position[0] = (short)(target.posX + dirX[facing] * scale);
                        leader.position[1] = (short)(target.posY + dirY[facing] * scale);
                        if (facing % 4 != 0)
                            leader.position[1] -= Game.cellSize;
                    } else {
                        if (target == grabbed)
                            return false;
                        leader.position[0] = (short)(target.posX + (dirX[facing] << 3));
                        leader.position[1] = (short)(target.posY + (dirY[facing] << 3));
                    }
                    facing = rotateDir(facing, 4);
                } break;
                // Type 12 places the leader params[3] units from the target: along y for
                // directions 0 and 4, along x otherwise.
                case 12: {
                    if (target.id == lastTargetId && leader.idle)
                        return false;
                    facing = (byte)target.params[2];
                    if (facing % 4 == 0) {
                        leader.position[0] = target.posX;
                        leader.position[1] = (short)(target.posY + target.params[3]);
                    } else {
                        leader.position[0] = (short)(target.posX + target.params[3]);
                        leader.position[1] = target.posY;
                    }
                } break;
                case 16: {
                    // Type 16 becomes the carried object, and the leader is placed beside it with
                    // the same arc offset used in MODE_CARRYING. Directions above 5 flip the sign,
                    // and an arc entry of 256 gives (256 << 3) / 256 = 8 units.
                    carried = target;
                    leader.position[0] = (short)(target.posX - ((target.dir > 5 ? -1 : 1) * arcX[target.dir % 6] << 3) / 256);
                    leader.position[1] = (short)(target.posY + ((target.dir > 5 ? -1 : 1) * arcY[target.dir % 6] << 3) / 256);
                } break;
                case 19:
                case 20: {
                    leader.position[0] = target.posX;
                    leader.position[1] = target.posY;
                } break;
                default: {
                    leader.position[0] = x;
                    leader.position[1] = y;
                } break;
            }
            // The chosen destination must have a first step, else message 18 is shown and the
            // order fails.
            tiles = Game.findRegions(leader.position[0], leader.position[1], null);
            if (Game.chooseStep(leader, leader.position[0], leader.position[1], tiles) == -1) {
                leader.tile[0] = tiles[0];
                leader.tile[1] = tiles[1];
                Game.showMessage(18, (byte)0, 0);
                return false;
            }
            if (target.type == 12) {
                lastTargetId = target.id;
            }
        }
        // On success the cursor pose and marker are refreshed. A running hold is removed from the
        // tracked list before grabbed is replaced with the new target.
        chooseAction(true, hero.anim);
        if (holdTimer > 0)
            Actor.tracked.removeElement(grabbed);
        grabbed = target;
        Game.timers[10] = 0;
        holdTimer = -1;
        pendingAttack = false;
        setAllPhase((byte)1);
        leader.tile[0] = tiles[0];
        leader.tile[1] = tiles[1];
        return true;
    }

    //spreads the chain along one side of the prey; false if that side is too short
    static final boolean computeRoute(Actor prey, byte dir) {
        boolean result = true;
        int span;
        short s[] = routeLine;
        routeLine[1] = routeLine[0] = -1;
        short bounds[] = prey.getBounds();
        short preyFacing = prey.params[4];
        // Direction bit 2 chooses the axis: 0, 1, 4 and 5 spread across the width and the others
        // down the height. The sign of params[4] picks the starting edge. For x from 0 to 60 with
        // 3 members and sign 1, the spacing is 20 and the start is 60 - 10 = 50, so the members go
        // to 50, 30 and 10.
        if ((dir & 2) == 0) {
            span = bounds[2] - bounds[0];
            s[0] = (short)((preyFacing > 0 ? bounds[2] : bounds[0]) - preyFacing * ((bounds[2] - bounds[0]) / chainLength >> 1));
            s[1] = leader.position[1];
            s[2] = (short)(preyFacing * (bounds[2] - bounds[0]) / chainLength);
            s[3] = 0;
        } else {
            span = bounds[3] - bounds[1];
            s[0] = leader.position[0];
            s[1] = (short)((preyFacing > 0 ? bounds[3] : bounds[1]) - preyFacing * ((bounds[3] - bounds[1]) / chainLength >> 1));
            s[2] = 0;
            s[3] = (short)(preyFacing * (bounds[3] - bounds[1]) / chainLength);
        }
        // Each member needs 8 units, so 3 members need a side of at least 24.
        if (span < chainLength << 3)
            result = false;
        return result;
    }

    public final void setTarget(int x, int y, byte dir) {
        // If this follower cannot step to the point, the leader's position is used instead.
        if (Game.chooseStep(this, x, y, tile) < 0) {
            x = leader.posX;
            y = leader.posY;
        }
        // Offsets the spot 4 units along dir; if that is not reachable either, the follower keeps
        // its own position as the target.
        int tX = x + (dirX[dir] << 2);
        int tY = y + (dirY[dir] << 2);
        if (Game.chooseStep(this, tX, tY, tile) < 0) {
            tX = posX;
            tY = posY;
        }
        position[0] = (short)tX;
        position[1] = (short)tY;
        byte tiles[] = Game.findRegions(tX, tY, leader.cell);
        tile[0] = tiles[0];
        tile[1] = tiles[1];
    }

    public final int stepChain() {
        int nextDir = -1;
        // A non-leader strikes its pending target unless the cursor shows pose 1, then sets a
        // cooldown of 5.
        if (pendingTarget != null && hero.anim != 1) {
            sendAction(pendingTarget, pendingAction);
            cooldown = 5;
        }
        switch (phase) {
            case 1: {
                // In phase 1 it trails prev, moving only while more than 8 units away.
                if (!isNear(prev.posX, prev.posY, 8)) {
                    nextDir = Game.chooseStep(this, prev.posX, prev.posY, prev.cell);
                }
            }
            break;
            case 2:
            // In phase 2 it walks to its formation spot and moves to phase 3 once within 4 units
            // or when no step is found.
            if (!isNear(position[0], position[1], 4)) {
                 nextDir = Game.chooseStep(this, position[0], position[1], tile);
            }
            if (nextDir < 0) {
                phase = 3;
            }
            break;
            default:
            break;
        }
        return nextDir;
    }

    public static final void regroup() {
        // The formation centre lies 4 units behind the leader, against its direction. Each other
        // member gets a spot 4 units from it, turned from facing by its row entry for the current
        // chain length.
        short formationY = (short)(leader.posY - (dirY[leader.dir] << 2)),
            formationX = (short)(leader.posX - (dirX[leader.dir] << 2));
        Follower s;
        for (s = leader.next; s != null; s = s.next) {
            s.setTarget(formationX, formationY,
                rotateDir(facing, formationTable[chainLength][s.chainIndex]));
            s.phase = 2;
        }
        // The leader waits in phase 3 while the others walk in phase 2, and the marker is hidden.
        leader.phase = 3;
        marker.flags &= ~0x200;
    }

    static boolean grabbing; //current state
    private final static int MODE_FREE = 0, //leader in default state
        MODE_GRABBING = 1, //choosing a target for the chain
        MODE_JUST_ATTACKED = 2,
        MODE_CARRYING = 6;
    static final int MODE_THROW = 7;
    /**
     * Shared input mode read by updateMovement(); MODE_JUST_ATTACKED stops walking in update(),
     * and MODE_THROW routes update() straight to input.
     */
    static byte mode;

    public static final void interact() {

        // A type 7 target without flag 0x10 shows its own refusal message (params[12]), or message 36.
        if (target != null && target.type == 7) {
            // Type 7 needs the cooldown to be over. Without flag 0x10 the target shows its own
            // message, or message 36 if params[12] is negative.
            if (cooldown <= 0) {
                if (0 == (target.flags & 0x10)) {
                    if (target.params[12] >= 0) {
                        Game.showMessage(target.params[12], (byte)0, 0);
                        return;
                    }
                    Game.showMessage(36, (byte)0, 0);
                    return;
                }
                // With no ammo, the move gets the type's flags (0x43, with hold). With ammo it
                // gets only bit 1, and pendingAttack is set even if orderMove() refused.
                if (ammo[0] == 0 && ammo[1] == 0) {
                    if (orderMove(hero.posX, hero.posY)) {
                        setActionFlags();
                    }
                    return;
                }
                if (orderMove(hero.posX, hero.posY)) {
                    actionFlags = 1;
                }
                pendingAttack = true;
            }
        } else {
            if (orderMove(hero.posX, hero.posY)) {
                setActionFlags();
                return;
            }
        }
    }

    public static final void chooseCommand() {
        // Opens mode 1 and picks the wheel pose from the ammo left. {0,0} and {2,0} give 9, {0,3}
        // gives 5, and {2,3} gives 0.
        Game.setMode((byte)1, -1);
        Game.timers[12] = 1;
        int i = ammo[0] + ammo[1];
        if (i == ammo[0])
            Game.commandWheel.anim = 9;
        else if (i == ammo[1])
            Game.commandWheel.anim = 5;
        else 
            Game.commandWheel.anim = 0;
        Game.commandWheel.applyAnim(Game.commandWheel.anim);
    }

    /**
     * Set to 5 after a strike, lowered by the leader on frames without a pending target, and
     * cleared when the cursor moves; while positive it blocks orders.
     */
    static byte cooldown;

    public final void fire(int dir, short tX, short tY, byte missileType, boolean grab) {
        // blocked is true when the line from this follower to the cursor is cut.
        boolean blocked = Game.traceLine(posX, posY, hero.posX, hero.posY, 6, 55, traceResult);
        int shown  = -1;
        boolean aimMarked = (target != null && target.type == 0);
        // Key-fired shots (grab true) are refused with message 18 when the line is cut and the
        // target is not a type 0 creature, or when the cursor shows pose 1.
        if (grab && (blocked && !aimMarked || hero.anim == 1)) {
            Game.showMessage(18, (byte)0, 0);
            return;
        }
        // With power 2 the footer shows 9 and no ammo is spent; otherwise one is used and the rest
        // is shown. With none left nothing is fired.
        if (ammo[missileType] > 0) {
            if (Game.hasPower(2))
                shown = 9;
            else
                shown = --ammo[missileType];
        }
        if (shown >= 0) {
            Game.drawFooter(2, missileType, shown);
        }  else {
            return;
        }
        // A creature behind cover is aimed at directly instead of at the cursor.
        if (aimMarked && blocked) {
            tX = target.posX;
            tY = target.posY;
        }
        // The last launch argument is true when the aim point lies within 10 units of a spot 10
        // below the target point.
        if (isNear(tX, tY + 10, 10)) {
            super.launch(dir, tX, tY, id, missileType, true);
        } else {
            super.launch(dir, tX, tY, id, missileType, false);
        }
        // Pose 25 is applied on the next update() with this direction.
        nextAnim = 25;
        this.targetPose = dir;
    }

    static final void setAllTarget(Actor target) {
        Follower s;
        for (s = leader; s != null; s = s.next)   {
            s.pendingTarget = target;
        }
    }

    public final void render(Graphics graphics) {
        // Drawn only while a dialog is open or when the tile under it lacks flag 32. The body is
        // hidden after death except during the dying pose.
        if (Game.dialogOpen || Game.getTileFlags(this.posX, this.posY, true, 32) == 0) {
            if (hp > 0 || hp <= 0 && anim == 552) {
                sprite.draw(graphics, false);
            }
            draw(graphics, false);
        }
    }

    /**
     * Chooses the cursor pose for the current target. When withMarker is true, it also shows or hides
     * the marker with the action icon.
     */
    public static final void chooseAction(boolean withMarker, int defaultPose) {
        int action = -1;
        if (null != target) {
            switch (target.type) {
                case 0:
                    // For a creature the cursor shows pendingAction as its pose, and action 5 adds
                    // marker icon 11.
                    hero.anim = pendingAction;
                    if (pendingAction == 5)
                        action = 11;
                    break;
                case 3:
                    // traceLine() returns true when the line is cut, so a clear line from the
                    // leader gives pose 3 and a cut one gives pose 1.
                    if (target.params[10] >= 0 && target.params[11] == 10) {
                        if (!Game.traceLine(leader.posX, leader.posY, hero.posX, hero.posY, 6, 55, traceResult)) {
                            hero.anim = 3;
                            break;
                        }
                        hero.anim = 1;
                        break;
                    }
                    if ((target.flags & 0x10) == 0) {
                        hero.anim = 1;
                        break;
                    }
                    hero.anim = 10;
                    break;
                case 5:
                    hero.anim = 7;
                    break;
                case 7:
                    hero.anim = 6;
                    break;
                case 12:
                    hero.anim = 14;
                    break;
                case 16:
                    hero.anim = 14;
                    break;
                case 17:
                    if (!Game.traceLine(leader.posX, leader.posY, target.posX, target.posY, 6, 55, traceResult)) {
                        hero.anim = 4;
                        break;
                    }
                    hero.anim = 1;
                    break;
                case 19:
                    hero.anim = 12;
                    break;
                case 20:
                    hero.anim = 13;
                    break;
                case 25:
                    if (!Game.traceLine(leader.posX, leader.posY, hero.posX, hero.posY, 6, 55, traceResult)) {
                        hero.anim = 3;
                        break;
                    }
                    hero.anim = 1;
                    break;
                default:
                    hero.anim = defaultPose;
                    break;
            }
        } else {
            // Without a target, a leader flagged 0x80000 shows pose 1, except when the marker is
            // being placed.
            if (!withMarker && 0 != (leader.flags & 0x80000)) {
                hero.anim = 1;
                return;
            }
            // Placing the marker with no target shows icon 9 and forgets the carried object.
            if (withMarker) {
                action = 9;
                carried = null;
            } else {
                hero.anim = defaultPose;
            }
            // Terrain 16 under the cursor gives pose 6. Values above 3, or 3 within one cell of
            // the top of the view, give pose 1.
            byte terrain = Game.getTileFlags(hero.posX, hero.posY, true, 55);
            if (terrain == 16) {
                hero.anim = 6;
            } else if (terrain > 3 || terrain == 3 && (hero.posY - Game.viewY) < Game.cellSize)
                hero.anim = 1;
        }
        if (withMarker) {
            if (action >= 0) {
                marker.posX = hero.posX;
                marker.posY = hero.posY;
                marker.anim = action;
                marker.applyAnim(action);
                marker.flags |= 0x200;
            } else {
                marker.flags &= ~0x200;
            }
        }
    }

    public static final void setAllPhase(byte phase) {
        Follower s;
        for (s = leader; s != null; s = s.next) {
            s.phase = phase;
            // idle follows the phase so that every member agrees with the new phase.
            s.idle = phase == 4 || phase == 5;
        }
    }

    private void sendAction(Actor target, int action) {
        // Pose 15 is set even with a null target.
        nextAnim = 15;
        if (target != null) {
            // Base damage 20 doubles to 40 for a follower flagged 0x80000.
            int damage = 20 << ((flags & 0x80000) != 0 ? 1 : 0);
            int tick = Game.frameCounter & 3;
            if (action != 5) {
                nextAnim = 15;
                Game.startSound(-1);
                // Each member shows its effect only when the frame tick 0..3 equals its slot,
                // which spreads the effects of up to four members over four frames. Followers
                // outside the chain always show it but stop before hitting.
                if (tick == slot || slot < 0) {
                    Game.addEffect(2, (short)(target.posX - posX), (short)(target.posY - posY), (posX << 16) + posY - 24);
                }
                if (slot < 0)
                    return;
            }
            if (target.type == 0) {
                // An unaware or stunned creature takes 100.
                if (0 == ((Creature)target).awareness || ((Creature)target).stunTimer > 0)
                    damage = 100;
                switch (action) {
                    case 0:
                    case 1:
                        damage = 0;
                        break;
                    // Action 2 keeps its damage only on tick 0 outside phase 5; action 3 loses it
                    // in exactly that case.
                    case 2:
                        if (tick == 0 && phase != 5)
                            break;
                        damage = 0;
                        break;
                    case 3:
                        if (phase != 5 && tick == 0)
                            damage = 0;
                        break;
                    case 4:
                        damage = 356;
                        break;
                    case 5:
                        // Action 5 is the leader's grab, with pose 30 and message 20; other
                        // members return without hitting.
                        if (this == leader) {
                            damage = 612;
                            nextAnim = 30;
                            Game.showMessage(20, (byte)0, 0);
                            break;
                        }
                        return;
                    default:
                        break;
                }
            }
            target.hit(this, damage);
            if (target.type == 0 && action == 4 && target.hp <= 0)
                Game.showMessage(21, (byte)0, 0);
        }
    }

    public final int processState() {
        // With doubleStep the leader reads input first, so a strike target chosen this frame is
        // used at once.
        if (doubleStep) {
            updateMovement();
        }
        int nextDir = -1;
        // A pending strike cancels the order: the chain in phase 1 stops in phase 3, the marker
        // hides and actionFlags and grabbed are cleared. With the cursor showing pose 1, only
        // message 18 is shown.
        if (pendingTarget != null) {
            if (hero.anim != 1) {
                sendAction(pendingTarget, pendingAction);
                if (phase == 1)
                    setAllPhase((byte)3);
                marker.flags &= ~0x200;
                cooldown = 5;
                actionFlags = 0;
                grabbed = null;
            } else {
                Game.showMessage(18, (byte)0, 0);
            }
        } else if (cooldown > 0) {
            cooldown--;
        }
        // Two keys fire ammo type 0 or type 1 at the cursor, and either one cancels the current
        // action.
        if (Game.consumeKey(8192, true)) {
            fire(dir, hero.posX, hero.posY, (byte)0, true);
            actionFlags = 0;
            grabbed = null;
        } else if (Game.consumeKey(2048, true)) {
            fire(dir, hero.posX, hero.posY, (byte)1, true);
            actionFlags = 0;
            grabbed = null;
        }
        switch (phase) {
            case 1: {
                if (mode != MODE_CARRYING) {
                    // While grabbing, the leader chases the grabbed target until within 8 units,
                    // then grabs it with action 5 and the chain regroups.
                    if (grabbing) {
                        if (grabbed != null && !isNear(grabbed.posX, grabbed.posY, 8)) {
                            nextDir = Game.chooseStep(this, grabbed.posX, grabbed.posY, grabbed.cell);
                            break;
                        }
                        mode = MODE_FREE;
                        actionFlags &= ~1;
                        regroup();
                        marker.flags &= ~0x200;
                        sendAction(grabbed, 5);
                        grabbing = false;
                        break;
                    }
                    // On arrival within 8 units the spread bit is tried first, then the carry bit;
                    // otherwise bit 1 is cleared and the remaining bits wait for phase 3.
                    if (isNear(position[0], position[1], 8)) {
                        if ((actionFlags & 0x400) != 0) {
                            // If the side is long enough, each member gets its spot on routeLine
                            // and all go to phase 4; otherwise spread and walk bits are dropped
                            // and the chain regroups.
                            if (computeRoute(grabbed, facing)) {
                                for (Follower p = leader; p != null; p = p.next) {
                                    p.position[0] = (short)(routeLine[0] - p.chainIndex * routeLine[2]);
                                    p.position[1] = (short)(routeLine[1] - p.chainIndex * routeLine[3]);
                                    byte tiles[] = Game.findRegions(p.position[0], p.position[1], leader.cell);
                                    p.tile[0] = tiles[0];
                                    p.tile[1] = tiles[1];
                                }
                                lastDir = facing;
                                actionFlags &= ~0x400;
                                setAllPhase((byte)4);
                                break;
                            }
                            actionFlags &= ~0x401;
                            regroup();
                            break;
                        }
                        if ((actionFlags & 0x800) != 0) {
                            hero.anim = 3;
                            mode = MODE_CARRYING;
                            hero.anim = 15;
                            actionFlags &= ~0x800;
                            setAllPhase((byte)3);
                            Game.carryHint = true;
                            break;
                        }
                        actionFlags &= ~1;
                        regroup();
                        break;
                    }
                    // An unreachable destination cancels the whole action.
                    if ((nextDir = Game.chooseStep(this, position[0], position[1], tile)) < 0) {
                        actionFlags = 0;
                        regroup();
                    }
                }
            } break;
         
            case 3: {
                if (actionFlags != 0) {
                    if ((actionFlags & 0x40) != 0) {
                        // First frame of a hold: type 5 runs 60 frames and flags the sprite in its
                        // params[12]; other targets with status 0 run 10. For types 19 and 20 the
                        // start is skipped, and --holdTimer takes -1 to -2, so finish(true) runs
                        // on the first frame.
                        if (holdTimer < 0 && grabbed.type != 20 && grabbed.type != 19) {
                            if (grabbed.type == 5) {
                                holdMax = 60;
                                holdTimer = 60;
                                if (grabbed.params[12] >= 0)
                                    Game.sprites[grabbed.params[12]].flags |= 0x10;
                            } else if (grabbed.status == 0) {
                                holdMax = 10;
                                holdTimer = 10;
                            }
                            if (grabbed.type != 7) {
                                Actor.tracked.addElement(grabbed);
                            }
                            break;
                        }
                        if (--holdTimer < 0) {
                            actionFlags &= ~0x40;
                            grabbed.finish(true);
                            grabbed = null;
                            Game.timers[10] = 0;
                            break;
                        }
                        // Timer 10 shows the frames left of the hold.
                        Game.timers[10] = holdTimer;
                        break;
                    }
                    if ((actionFlags & 4) != 0) {
                        // Aims 50 units along facing from the destination. Direction 0 is lifted
                        // 24 units, and a cut line clips the shot to its hit point.
                        short tX = (short)(position[0] + dirX[facing] * 50);
                        short tY = (short)(position[1] + dirY[facing] * 50);
                        byte shotDir;
                        if ((shotDir = Game.angleToDirection(8, tX - posX, tY - posY)) == 0)
                            tY -= 24;
                        if (Game.traceLine(position[0], position[1], tX, tY, 6, 255, traceResult)) {
                            tX = (short)traceResult[0];
                            tY = (short)traceResult[1];
                        }
                        // Flag 4 picks type 0 and flag 8 picks type 1.
                        fire(shotDir, tX, tY, (byte)((actionFlags & 0xc) >> 3), false);
                        actionFlags &= ~0xc;
                        setAllPhase((byte)3);
                        break;
                    }
                    // Bit 0x100 regroups the chain once and is then cleared.
                    if ((actionFlags & 0x100) != 0) {
                        actionFlags &= ~0x100;
                        regroup();
                    }
                }
            } break;
            
            case 6: {
                phase = 3;
            } break;

            default:
                break;
        }
        return nextDir;
    }

    public final void updateMovement() {
        // On reaching the destination with an attack pending, a type 7 target with status 0 opens
        // the command wheel.
        if (pendingAttack && isNear(position[0], position[1], 8)) {
            if (null != grabbed) {
                if (grabbed.type == 7 && grabbed.status == 0) 
                    chooseCommand();
            }
            pendingAttack = false;
        }
        hero.animate();
        marker.animate();
        countdown--;
        frameCount++;
        int x = 0;
        int y = 0;

        // Each held direction sets a base of 4 and moves the ramp one step. Holding right for 3
        // frames gives ramps 1, 2, 3 and speeds 5, 6, 7, up to 8.
        if (Game.consumeKey(260, false)) {
            x = -4; if (accelX > 0) accelX = 0;
            if (accelX > -4) accelX--;
        }
        if (Game.consumeKey(1032, false)) {
            x = +4; if (accelX < 0) accelX = 0;
            if (accelX < +4) accelX++;
        }
        if (Game.consumeKey(65, false)) {
            y = -4; if (accelY > 0) accelY = 0;
            if (accelY > -4) accelY--;
        }
        if (Game.consumeKey(4098, false)) {
            y = +4; if (accelY < 0) accelY = 0;
            if (accelY < +4) accelY++;
        }
        if (!skipInput) {
            // A leader flagged 0x80000 boosts the base by half: 4 becomes 6 and -4 becomes -6.
            if (0 != (leader.flags & 0x80000)) {
                x += x >> 1;
                y += y >> 1;
            }
            if (x == 0) {
                accelX = 0;
            } else
                x = accelX + x;
            if (y == 0) {
                accelY = 0; 
            } else
                y = accelY + y;
        }
        skipInput = false;
        // Any cursor movement ends the cooldown at once.
        if (x != 0 || y != 0)
            cooldown = 0;

        x += hero.posX;
        y += hero.posY;
        // A step that would leave viewRect is dropped, and the cursor is only clamped to the box
        // from viewX, viewY to 128 and 140 beyond.
        if (!Game.containsPoint(Game.viewRect, x, y)) {
            hero.posX = (short)Math.max(hero.posX, Game.viewX);
            hero.posX = (short)Math.min(hero.posX, Game.viewX + 128);
            hero.posY = (short)Math.max(hero.posY, Game.viewY);
            hero.posY = (short)Math.min(hero.posY, Game.viewY + 140);
        } else {
            hero.posX = (short)x;
            hero.posY = (short)y;
        }
        boolean aim = false;
        
        // Creatures and type 25 are always aimed at. Other targets need to touch this actor and
        // have a clear line to the leader.
        if (null != target) {
            if (target.type != 0 && target.type != 25) {
                if (target.touches(this) && !Game.traceLine(
                        target.posX,
                        target.posY,
                        leader.posX,
                        leader.posY,
                        6, 55, traceResult)) {
                    aim = true;
                }
            } else {
                aim = true;
            }
        }
        // Strike targets last only for the frame that sets them.
        setAllTarget(null);
        switch (mode) {
            case MODE_FREE: {
                chooseAction(false, 8);
                // Key 16 enters grab mode, except when the chain is in place or the leader is
                // flagged 0x80000. The action key strikes an aimed target (the whole chain unless
                // the action is 5) or gives an order.
                if (phase != 5 && phase != 4 && Game.consumeKey(16, true) && (flags & 0x80000) == 0) {
                    mode = MODE_GRABBING;
                } else if (Game.consumeKey(262656, true)) {
                    if (aim) {
                        pendingTarget = target;
                        if (5 != pendingAction) {
                            setAllTarget(target);
                        }
                    } else {
                        interact();
                    }
                }
            } break;
            
            case MODE_GRABBING: {
                pendingAction = 5;
                chooseAction(false, 5);
                // Key 16 or a running creature threat cancels grab mode and stops a grab in
                // progress.
                if (Game.consumeKey(16, true) || Creature.threatTimer > 0) {
                    mode = MODE_FREE;
                    if (grabbing) {
                        grabbing = false;
                        setAllPhase((byte)3);
                        marker.flags &= ~0x200;
                    }
                } else {
                    if (aim) {
                        // An aimed creature without flag 0x80000 shows grab pose 11; anything else
                        // shows pose 1.
                        if ((target.flags & 0x80000) == 0 && target.type == 0) {
                            hero.anim = 11;
                        } else {
                            hero.anim = 1;
                        }
                        if (Game.consumeKey(262656, true) && orderMove(target.posX, target.posY)) {
                            actionFlags = 1;
                            grabbing = true;
                        }
                    } else if (Game.consumeKey(262656, true)) {
                        interact();
                    }
                    if (grabbing) {
                        // The marker follows a live grabbed creature 10 units above it; if that
                        // creature is gone, dead or not a creature, the grab ends.
                        if (grabbed != null && grabbed.hp > 0 && grabbed.type == 0) {
                            marker.posX = grabbed.posX;
                            marker.posY = (short)(grabbed.posY - 10);
                            marker.flags |= 0x200;
                        } else {
                            grabbing = false;
                            mode = MODE_FREE;
                            marker.flags &= ~0x200;
                        }
                    }
                }
            } break;
            case MODE_CARRYING: {
                    // The carried object follows the cursor. The action key moves it with the flag
                    // set, and key 128 drops it and ends carry mode.
                    Actor.moveCarried(this, carried, false, hero.posX, hero.posY);
                    if (Game.consumeKey(262656, true)) {
                        Actor.moveCarried(this, carried, true, hero.posX, hero.posY);
                    } else if (Game.consumeKey(128, true)) {
                        mode = MODE_FREE;
                        Game.carryHint = false;
                        Actor.moveCarried(this, carried, false, 0, 0);
                        carried = null;
                        break;
                    }

                    //the leader walks beside the carried object
                    dir = (carried.dir << 1) / 3;
                    posX = (short)(carried.posX - ((carried.dir > 5 ? -1 : 1) * arcX[carried.dir % 6] << 3) / 256);
                    posY = (short)(carried.posY + ((carried.dir > 5 ? -1 : 1) * arcY[carried.dir % 6] << 3) / 256);
                    sprite.setAnim(0, dir);
                    sprite.posX = posX;
                    sprite.posY = posY;
                    // Keeps the whole chain in phase 1 so that the others trail the carrier.
                    setAllPhase((byte)1);
                    break;
            }
            default:
                break;
        }
        if (hero.anim != hero.currentAnim) {
            hero.applyAnim(hero.anim);
        }
        //keeps the view between the leader and the cursor
        if ((leader.flags & 0x80000) == 0 && (Game.panDone || leader.posY > Game.viewRect[3])) {
            int viewX = leader.posX + hero.posX >> 1;
            int viewY = leader.posY + hero.posY >> 1;
            if (Math.abs(viewX - leader.posX) > 54) {
                viewX = leader.posX + (viewX > leader.posX ? 54 : -54);
            }
            if (leader.posY > viewY - 70 + 24) {
                if (leader.posY > Game.viewRect[3]) {
                    viewY += leader.posY - Game.viewRect[3];
                }
            } else {
                viewY = leader.posY - 24 + 70;
            }
            Game.startMove(viewX, viewY, 3);
        }
    }

    public static final void attachCarried() {
        // Phase 8 and flag 0x80000 put the leader in carry state. That flag stops walking in
        // update(), doubles strike damage, speeds the cursor, blocks grab mode and stops the view
        // from following.
        leader.phase = 8;
        mode = MODE_THROW;
        leader.flags &= ~0x200;
        leader.flags |= 0x80000;
        leader.hp = carried.hp;
        hero.anim = 15;
        marker.flags &= ~0x200;
        // Clears the footer, then shows layout 4 with the carried object's hp.
        Game.drawFooter(0, 0, 0);
        Game.drawFooter(4, 0, leader.hp);
    }
}
