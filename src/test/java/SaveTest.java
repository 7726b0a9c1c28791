import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Record 0 (settings) and record 1 (the run) as the shop and a stage start write them, read
 * back after a restart of the game and on continue.
 */
public class SaveTest {
    @Test
    public void recordsSurviveARestartAndContinue() {
        GameScreen game = Emulator.toFirstStage();
        Emulator.press(35);
        Emulator.waitForState(8);
        Emulator.setField(game, "coinCount", 5000);
        Emulator.setField(game, "energy", 40);
        // Item 5 from page 1, row 0; a purchase saves the run.
        for (int i = 0; i < 5; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.frames(2);
        Emulator.press(-5);
        int coins = 5000 - Integer.parseInt(((String[]) Emulator.field(game, "labels"))[4 + 5 * 3]);
        Object mapX = Emulator.field(game, "mapX");

        // Record 1: 14 ints (1 health, 2 max health, 3 coins, 4 energy, 5 rank), 9 shorts (0, 1
        // the map position), 31 bytes (21 highest stage, 22 a run is saved, 25-29 items owned).
        ByteBuffer record = ByteBuffer.wrap(Painter.loadRecord(1));
        assertEquals(14 * 4 + 9 * 2 + 31, record.capacity());
        assertEquals(20, record.getInt(2 * 4));
        assertEquals(coins, record.getInt(3 * 4));
        assertEquals(40, record.getInt(4 * 4));
        assertEquals(1, record.getInt(5 * 4));
        assertEquals(mapX, (int) record.getShort(56));
        assertEquals(0, record.get(74 + 21));
        assertEquals(1, record.get(74 + 22));
        assertEquals(1, record.get(74 + 27));
        // Record 0: 8 setting bytes; 0 is the sound level, 4 grants half price.
        GameCanvas.setLevelByte(0, 3);
        GameCanvas.setLevelByte(4, 2);
        GameCanvas.saveData(0);

        // Quit from the pause menu, then start over as a restart would: nothing kept in memory.
        Emulator.press(-7);
        Emulator.waitForState(3);
        Emulator.press(-3);
        Emulator.press(-3);
        Emulator.press(-5);
        Emulator.waitForItem(4);
        Emulator.setField(GameCanvas.class, "intValues", new int[][]{new int[0], new int[14]});
        GameCanvas.shortValues = new short[][]{new short[0], new short[9]};
        GameCanvas.byteValues = new byte[][]{new byte[8], new byte[31]};
        Emulator.setField(GameCanvas.class, "firstLoad", true);
        GameCanvas.gotoScreen(1);
        Emulator.waitForScreen(TitleScreen.class);
        Emulator.press(-5);
        Emulator.waitForItem(4);
        assertEquals(3, GameCanvas.getLevelByte(0));

        // Continue: the map, then the stage with the saved run.
        Emulator.press(-5);
        Emulator.waitForScreen(GameScreen.class);
        Emulator.waitForState(2);
        Emulator.press(-5);
        Emulator.waitForState(1);
        game = (GameScreen) Emulator.screen();
        assertEquals(coins, Emulator.field(game, "coinCount"));
        assertEquals(40, Emulator.field(game, "energy"));
        assertEquals(1, GameScreen.rank);
        assertEquals(mapX, (int) game.player.x);
        assertEquals(true, Emulator.field(game, "ownsItem5"));
        assertEquals(true, Emulator.field(game, "halfPrice"));
    }
}
