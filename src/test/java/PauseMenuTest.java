import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In play: the help text of a first run, the stats panel (F2), the pause menu (F1) and its items. */
public class PauseMenuTest {
    @Test
    public void helpStatsAndEachPauseMenuItem() {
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

        // Pause menu page 2: shop, buy coins, upgrade rank, help, quit, exit.
        Sprite player = game.player;
        Object coins = Emulator.field(game, "coinCount");
        Emulator.press(-6);
        Emulator.waitForState(3);
        assertEquals(Emulator.menuText(16), Emulator.shownItem());
        Emulator.press(-5);
        Emulator.waitForState(8);
        Emulator.press(-7);
        Emulator.waitForState(3);

        // Buying coins and upgrading the rank open purchase prompts 2 and 3; unpaid, the menu stays.
        int[] items = {15, 12};
        for (int i = 0; i < items.length; i++) {
            Emulator.press(-4);
            assertEquals(Emulator.menuText(items[i]), Emulator.shownItem());
            Emulator.press(-5);
            Emulator.frames(2);
            assertEquals(2 + i, ((Overlay) Emulator.field(game, "inputHandler")).type);
            Emulator.press(-5);
            Emulator.frames(2);
            assertNull(Emulator.field(game, "inputHandler"));
        }
        assertEquals(coins, Emulator.field(game, "coinCount"));
        assertEquals(1, GameScreen.rank);

        Emulator.press(-4);
        assertEquals(Emulator.menuText(5), Emulator.shownItem());
        Emulator.press(-5);
        Emulator.settle();
        assertEquals(1, GameCanvas.action);
        assertNotNull(GameCanvas.dialog);
        Emulator.press(-7);
        Emulator.settle();
        assertEquals(Emulator.menuText(5), Emulator.shownItem());

        // F2 goes back to the same stage, not reloaded.
        Emulator.press(-7);
        Emulator.waitForState(1);
        assertSame(player, game.player);
        assertEquals(2, game.phase);

        Emulator.press(-6);
        Emulator.waitForState(3);
        Emulator.press(-3);
        assertEquals(Emulator.menuText(2), Emulator.shownItem());
        Emulator.press(-5);
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.stopped;
            }
        });
        assertTrue(GameCanvas.stopped);
    }
}
