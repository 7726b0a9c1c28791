import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A run saved at a stage start is offered as continue in the main menu and resumes from there. */
public class ContinueTest {
    @Test
    public void continuesTheSavedRun() {
        Emulator.toMainMenu();
        Emulator.press(-5);
        Emulator.waitForScreen(GameScreen.class);
        // First run: the help text (state 6), '0' skips it, then the map (state 2).
        Emulator.waitForState(6);
        Emulator.press(48);
        Emulator.waitForState(2);
        Emulator.press(-5);
        Emulator.waitForState(1);
        Emulator.frames(30);
        assertEquals(1, GameCanvas.getByteValueOne(22));

        // Pause menu: quit to the main menu (item 1 of page 2).
        Emulator.press(-6);
        Emulator.waitForState(3);
        Emulator.press(-3);
        Emulator.press(-3);
        assertEquals(Emulator.menuText(1), Emulator.shownItem());
        Emulator.press(-5);
        Emulator.waitForItem(4);

        // Continue goes to the map of the saved run, and the stage picked there loads it.
        Emulator.press(-5);
        Emulator.waitForScreen(GameScreen.class);
        Emulator.waitForState(2);
        Emulator.press(-5);
        Emulator.waitForState(1);
        GameScreen resumed = (GameScreen) Emulator.screen();
        assertEquals(GameCanvas.getIntValue(3), ((Integer) Emulator.field(resumed, "coinCount")).intValue());
        assertEquals(GameCanvas.getIntValue(1), ((Integer) Emulator.field(resumed, "health")).intValue());
        assertEquals(0, ((Byte) Emulator.field(resumed, "levelIndex")).intValue());
    }
}
