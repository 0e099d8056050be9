/**
 * HUD selections, scroll and caches that are dropped when a level is released
 * (Game.releaseLevel).
 */
public final class Hud {
    static int rowSelection[] = new int[3];
    static int columnSelection[] = new int[3];
    static int scrollX;
    static int scrollY;
    /**
     * Ten slots each, dropped together with the level.
     */
    static Object itemCache[] = new Object[10];
    static Object textCache[] = new Object[10];
}
