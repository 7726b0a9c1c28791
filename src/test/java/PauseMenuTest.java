import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** In play: the help text of a first run, the stats panel (F2), the pause menu (F1) and its shop. */
public class PauseMenuTest {
    @Test
    public void helpStatsAndPauseMenu() {
        Emulator.toMainMenu();
        Emulator.press(-5);
        Emulator.waitForScreen(GameScreen.class);
        Emulator.waitForState(6);
        GameScreen game = (GameScreen) Emulator.screen();
        // The help page is /talk.pak entry helpIndex, 0 on a first run.
        String help = Painter.toText(Painter.readPakEntry("/talk.pak", 0));
        assertEquals(help.replace("\n", ""), Emulator.panelText((Panel) Emulator.field(game, "dialogPanel")));
        Emulator.press(48);
        Emulator.waitForState(2);
        Emulator.press(-5);
        Emulator.waitForState(1);

        // Stats panel: F2 opens it and F2 returns; so does it after the game was hidden.
        Emulator.press(-7);
        Emulator.waitForState(4);
        Emulator.press(-7);
        Emulator.waitForState(1);
        GameCanvas.instance.hideNotify();
        Emulator.waitForState(4);
        Emulator.press(-7);
        Emulator.waitForState(1);
        Emulator.frames(5);
        assertEquals(1, GameCanvas.state);

        // Pause menu page 2 opens on the shop; F2 in the shop returns to the menu.
        Sprite player = game.player;
        Emulator.press(-6);
        Emulator.waitForState(3);
        assertEquals(Emulator.menuText(16), Emulator.shownItem());
        Emulator.press(-5);
        Emulator.waitForState(8);
        Emulator.press(-7);
        Emulator.waitForState(3);

        // F2 goes back to the same stage, not reloaded.
        Emulator.press(-7);
        Emulator.waitForState(1);
        assertSame(player, game.player);
        assertEquals(2, game.phase);
    }
}
