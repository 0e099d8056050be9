import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * Music from /s through MicroEmulator's MMAPI players while sound is on, none while off.
 * With no audio device (headless) MicroEmulator's MIDI player gets no sequencer: it still goes to
 * STARTED but sounds nothing and never reports end of media; WAV players fail to open.
 */
public class SoundTest {

    @Test
    public void soundOnPlaysTitleMusicAndOffPlaysNothing() throws Exception {
        Emu.start();
        Emu.waitFor("sound question", () -> Game.menuSet == 0 && Game.currentScreen == 0);
        Emu.tap(Emu.UP);
        Emu.tap(Emu.FIRE); // YES
        // 9 is the title tune's id.
        Emu.waitFor("title music", () -> Game.musicId == 9);
        Player title = Game.players[0];
        assertEquals("audio/midi", title.getContentType());
        assertEquals(Player.STARTED, title.getState());
        Emu.tap(Emu.FIRE);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
        // Moving to the main menu keeps the title player instead of restarting it.
        assertSame("still the title music", title, Game.players[0]);
        assertEquals("label SOUND ON", 6, Game.menuItems[0][2][1]);

        // Two DOWNs from the first item reach the sound item.
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE); // SOUND ON -> off
        Emu.waitFor("music stopped", () -> Game.players[0] == null);
        assertEquals(Player.CLOSED, title.getState());
        assertEquals("label SOUND OFF", 7, Game.menuItems[0][2][1]);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE); // help: the menu click
        Emu.waitFor("help", () -> Game.currentScreen == 6);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitFor("main menu", () -> Game.currentScreen == 4);
        assertNull("nothing plays while off", Game.players[0]);
        // While sound is off, startSound leaves neither a player nor a tune id.
        Game.startSound(11);
        assertNull(Game.players[0]);
        assertEquals(-1, Game.musicId);

        Emu.tap(Emu.UP);
        Emu.tap(Emu.FIRE); // SOUND OFF -> on
        Emu.waitFor("title music again", () -> Game.musicId == 9 && Game.players[0] != null);
        title = Game.players[0];

        // Priority rule: while a tune plays, ids up to its own are dropped and higher ids replace
        // it; end of media frees the slot.
        Game.startSound(5);
        Game.startSound(9);
        assertSame("lower and equal ids dropped", title, Game.players[0]);
        Game.startSound(11);
        Player won = Game.players[0];
        assertNotSame("higher id replaces", title, won);
        assertEquals(Player.CLOSED, title.getState());
        assertEquals(11, Game.musicId);
        // what the host reports when the tune ends (it never does without an audio device)
        GloftRSL.game.playerUpdate(won, PlayerListener.END_OF_MEDIA, null);
        assertEquals(Player.CLOSED, won.getState());
        assertEquals(-1, Game.musicId);
        // 5 is below 11, so it would have been dropped had the tune not ended.
        Game.startSound(5);
        assertEquals("a lower id plays once the tune ended", 5, Game.musicId);
        assertEquals(Player.STARTED, Game.players[0].getState());

        // a call at the menu: what played stops while hidden and starts again on return (more
        // than 24 s after the title, else showNotify starts the title music instead)
        Game.lastTimeStamp = 0L;
        Emu.display().setCurrent(new Form("call"));
        Emu.waitFor("stopped while hidden", () -> Game.players[0] == null);
        Emu.display().setCurrent(GloftRSL.game);
        Emu.waitFor("playing again", () -> Game.musicId == 5 && Game.players[0] != null);
    }
}
