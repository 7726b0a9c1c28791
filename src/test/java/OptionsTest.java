import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The options screen (screen 10, menu item 17) sets and saves the sound byte of record 0, and the
 * game's sound plays while it is on.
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

    /** Touching stage 1's signpost plays sound 5 while the sound is on (here on the tests' sound card). */
    @Test
    public void signpostPlaysTheSound() {
        Emulator.toMainMenu();
        GameCanvas.setLevelByte(0, 2);
        FakeAudio.on = true;
        FakeAudio.log.setLength(0);
        Emulator.newGameToMap();
        Emulator.pickStage();
        Sprite player = Emulator.game().player;
        player.setPosition(Emulator.sprite(5).x, player.y);
        Emulator.waitFor("the signpost's sound", new Emulator.Condition() {
            public boolean holds() {
                return FakeAudio.log.toString().equals("open start ");
            }
        });
        FakeAudio.on = false;
        GameCanvas.gotoScreen(2);
        Emulator.toMainMenu();
    }
}
