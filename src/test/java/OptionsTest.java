import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The options screen (screen 10, menu item 17) sets and saves the sound byte of record 0, and the
 * sound plays at that level, or not when it is off.
 */
public class OptionsTest {
    @Test
    public void setsAndSavesTheSoundLevel() {
        Emulator.toMainMenu();
        GameCanvas.gotoScreen(10);
        Emulator.waitForScreen(OptionsScreen.class);
        int before = GameCanvas.getLevelByte(0);
        // The rows are items 8 to 11: levels 1, 2, 3 and off; Down moves one row on, then fire.
        Emulator.press(-2);
        Emulator.press(-5);
        int expected = new int[]{2, 3, 0, 1}[(before + 3) % 4];
        assertEquals(expected, GameCanvas.getLevelByte(0));
        assertEquals(expected, Painter.loadRecord(0)[0]);
        Emulator.press(-7);
        Emulator.toMainMenu();
    }

    /** Fire on the row of this sound level; the screen then plays sound 0. */
    private static void choose(int value) {
        OptionsScreen options = (OptionsScreen) Emulator.screen();
        while (new int[]{1, 2, 3, 0}[((Integer) Emulator.field(options, "cursor")).intValue()] != value) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.frames(2);
    }

    @Test
    public void playsAndStopsTheSoundAtTheLevelSet() {
        Emulator.toMainMenu();
        GameCanvas.gotoScreen(10);
        Emulator.waitForScreen(OptionsScreen.class);
        // Without a sound card nothing plays and the game goes on.
        FakeAudio.on = false;
        choose(2);
        assertNull(Emulator.field(GameCanvas.instance, "player"));
        FakeAudio.on = true;
        FakeAudio.log.setLength(0);
        choose(1);
        assertEquals("open start ", FakeAudio.log.toString());
        // Off stops the sound and plays none.
        choose(0);
        assertEquals("open start close ", FakeAudio.log.toString());
        choose(3);
        Emulator.press(-7);
        Emulator.toMainMenu();
        assertEquals("open start close open start close ", FakeAudio.log.toString());
        FakeAudio.on = false;
    }
}
