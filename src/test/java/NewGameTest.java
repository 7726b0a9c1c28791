import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game over a saved run asks first; F2 keeps the run, F1 resets record 1 and starts. */
public class NewGameTest {
    @Test
    public void asksBeforeOverwritingASavedRun() {
        Emulator.toMainMenu();
        GameCanvas.setByteValueOne(22, 1);
        GameCanvas.setIntValue(3, 777);
        GameCanvas.saveData(1);
        GameCanvas.gotoScreen(2);
        // With a saved run, page 0 starts with continue.
        Emulator.waitForItem(4);
        Emulator.press(-4);
        assertEquals(Emulator.menuText(3), Emulator.shownItem());

        Emulator.press(-5);
        Emulator.settle();
        assertEquals(5, GameCanvas.action);
        Emulator.press(-7);
        Emulator.waitForItem(4);
        assertEquals(777, GameCanvas.getIntValue(3));

        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.settle();
        Emulator.press(-6);
        Emulator.waitForScreen(GameScreen.class);
        assertEquals(0, GameCanvas.getByteValueOne(22));
        assertEquals(0, GameCanvas.getIntValue(3));
        assertTrue(!GameCanvas.stopped);
    }
}
