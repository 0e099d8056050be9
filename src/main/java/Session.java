/**
 * Counters of the current play session, set back to 0 when a level restarts from its checkpoint
 * (Game.restartLevel).
 */
public final class Session {
    /**
     * Both go back to 0 together on a checkpoint restart.
     */
    static int stepCount;
    static int stepTotal;
}
