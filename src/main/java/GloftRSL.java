/*
 * MIDlet lifecycle entry point that publishes itself statically, creates and starts one Game on
 * the first start, and otherwise only acknowledges pause and destroy requests.
 */
import javax.microedition.midlet.MIDlet;

public class GloftRSL extends MIDlet
{
    public GloftRSL()
    {
        instance = this;
    }

    public final void startApp()
    {
        // The platform calls startApp again when resuming after a pause, so this null check keeps
        // a second Game from being created.
        if(game == null)
        {
            game = new Game();
            game.startGame();
        }
    }

    public final void pauseApp()
    {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    public static GloftRSL instance;
    public static Game game;
}
