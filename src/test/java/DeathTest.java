import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Damage, falls and death in stage 1; the continue countdown and its ends. */
public class DeathTest {
    @Test
    public void damageDeathAndContinue() {
        Emulator.newGameToMap();
        Emulator.pickStage();
        Sprite player = Emulator.game().player;

        // An enemy's touch costs its damage, a second one while the player blinks nothing.
        Emulator.glide(200, player.y);
        Sprite enemy = Emulator.sprite(13);
        player.setPosition(enemy.x, player.y);
        Emulator.waitForField("health", Integer.valueOf(17));
        player.setPosition(enemy.x, player.y);
        Emulator.frames(5);
        assertEquals(17, Emulator.intField("health"));

        // A fall into a pit costs a tenth of the maximum; the player is back at the start.
        Emulator.waitForPlay();
        int health = Emulator.intField("health");
        player.setPosition(664, 200);
        Emulator.waitForField("health", Integer.valueOf(health - 2));
        Emulator.waitForPlay();
        assertEquals(32, Emulator.game().player.x);

        // At 0 the player falls dead, and the seconds count down; F2 ends the run on the map.
        die();
        assertTrue(Emulator.texts().contains("9"));
        Emulator.frames(20);
        assertTrue(Emulator.texts().contains("8"));
        Emulator.press(-7);
        Emulator.waitForState(2);
        assertEquals(9, Emulator.game().levelIndex);

        // Left alone, the countdown runs out and ends the run.
        Emulator.pickStage();
        die();
        Emulator.game().continueTimer = 2;
        Emulator.waitForState(2);
    }

    private static void die() {
        Emulator.setField(Emulator.game(), "health", Integer.valueOf(1));
        Emulator.game().player.setPosition(664, 200);
        Emulator.waitForState(7);
        assertEquals(11, Emulator.game().player.state);
    }
}
