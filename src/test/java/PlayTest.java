import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game: first-run help, the map, then the first stage played through to its exit. */
public class PlayTest {
    @Test
    public void newGameMapStageAndExit() {
        Emulator.newGameToMap();
        // The map fills the view; the cursor moves and wraps, skips stages not reached; F2 backs out.
        GameScreen game = Emulator.game();
        assertEquals(0, game.world.camera.left);
        Sprite cursor = Emulator.sprite(39);
        int x = cursor.x;
        Emulator.press(-4);
        Emulator.press(-4);
        assertEquals(x + 140, cursor.x);
        Emulator.press(-5);
        Emulator.frames(5);
        assertEquals(2, GameCanvas.state);
        Emulator.press(-4);
        assertEquals(x, cursor.x);
        Emulator.press(-7);
        Emulator.waitForScreen(GameplayScreen.class);

        Emulator.newGameToMap();
        Emulator.pickStage();
        final Sprite player = Emulator.game().player;
        int ground = player.y;

        // Up under the coin block jumps, and the coin counts; Left runs.
        player.setPosition(136, ground);
        Emulator.press(-1);
        assertTrue(player.y < ground);
        Emulator.waitForField("coinCount", Integer.valueOf(1));
        Emulator.waitForPlay();
        Emulator.press(-3);
        assertTrue(player.x < 136);

        // Touching an enemy hurts the player; landing on the enemy hurts it.
        final Sprite enemy = Emulator.sprite(13);
        player.setPosition(enemy.x, ground);
        Emulator.waitForField("health", Integer.valueOf(17));
        Emulator.waitForPlay();
        player.setPosition(enemy.x, enemy.y - 10);
        Emulator.waitFor("a landing", new Emulator.Condition() {
            public boolean holds() {
                return enemy.stats[1] < 9;
            }
        });

        // The shots item heals too; then fire throws a shot.
        Emulator.waitForPlay();
        player.setPosition(248, ground);
        Emulator.waitForField("usedItem4", Boolean.TRUE);
        assertEquals(Emulator.intField("maxHealth"), Emulator.intField("health"));
        Emulator.press(-5);
        assertNotNull(Emulator.sprite(1));

        // The exit leads to stage 2 and raises record 1 byte 21 (saved after 14 ints, 9 shorts).
        Emulator.glide(744, 150);
        Emulator.waitForPlay();
        Emulator.press(-2);
        Emulator.waitForField("levelIndex", Byte.valueOf((byte) 1));
        assertEquals(1, GameCanvas.getByteValueOne(21));
        assertEquals(1, Painter.loadRecord(1)[14 * 4 + 9 * 2 + 21]);
    }
}
