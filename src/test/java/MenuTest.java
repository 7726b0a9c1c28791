/*
 * Drives the main menu through the emulator on a first run: cycling its three items with the arrow
 * keys, opening and closing help, then choosing exit until the game reports it stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu on a first run: browsing, the help dialog, and exit. */
public class MenuTest {
    @Test
    public void browsesHelpAndExits() {
        Emulator.toMainMenu();
        // Page 0 without a saved run: new game, help, exit; Left and Right wrap around.
        Emulator.press(-4);
        assertEquals(Emulator.menuText(5), Emulator.shownItem());
        // Three presses of -4 lead 5, 2, 3, so the cycle holds three items; two presses of -3 then
        // walk back 3, 2, 5.
        Emulator.press(-4);
        assertEquals(Emulator.menuText(2), Emulator.shownItem());
        Emulator.press(-4);
        assertEquals(Emulator.menuText(3), Emulator.shownItem());
        Emulator.press(-3);
        Emulator.press(-3);
        assertEquals(Emulator.menuText(5), Emulator.shownItem());

        // Fire on item 5 sets action 1 and shows a dialog in place of the menu item; -7 restores
        // action 0 with item 5 still shown.
        Emulator.press(-5);
        Emulator.settle();
        assertEquals(1, GameCanvas.action);
        assertNotNull(GameCanvas.dialog);
        assertNull(Emulator.shownItem());
        Emulator.press(-7);
        Emulator.settle();
        assertEquals(0, GameCanvas.action);
        assertEquals(Emulator.menuText(5), Emulator.shownItem());

        // One -4 from item 5 reaches item 2, whose fire ends the MIDlet.
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.stopped;
            }
        });
        assertTrue(GameCanvas.stopped);
    }
}
