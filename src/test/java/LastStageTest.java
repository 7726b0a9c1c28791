import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last stage, picked on the map: its story with the speakers' captions, the boss, the exit. */
public class LastStageTest {
    @Test
    public void storyBossAndExit() {
        Emulator.toMainMenu();
        // A saved run that has reached the last stage (record 1 byte 21), the map cursor on it.
        GameCanvas.setIntValue(5, 1);
        GameCanvas.setIntValue(1, 20);
        GameCanvas.setIntValue(2, 20);
        GameCanvas.setIntValue(12, 4);
        GameCanvas.setByteValueOne(22, 1);
        GameCanvas.setByteValueOne(21, 8);
        GameCanvas.setByteValueOne(0, 8);
        GameCanvas.saveData(1);
        GameCanvas.gotoScreen(2);
        Emulator.waitForItem(4);
        Emulator.press(-5);
        Emulator.waitForState(2);
        Emulator.press(-5);

        // Its story: the caption follows the speaker digit of each line.
        Emulator.waitForState(5);
        final GameScreen game = Emulator.game();
        assertEquals('5', speaker(game));
        Emulator.waitFor("the next speaker", new Emulator.Condition() {
            public boolean holds() {
                Emulator.press(-5);
                return speaker(game) == '0';
            }
        });

        // A landing hurts the boss: it runs off the map and comes back (states 9, 2). At its last
        // point the next landing beats it, and the game ends.
        Emulator.waitForPlay();
        Emulator.setField(game, "health", Integer.valueOf(10000));
        Emulator.glide(300, game.player.y);
        final Sprite boss = Emulator.sprite(26);
        land(game, boss);
        game.player.setPosition(300, 272);
        bossState(boss, 9);
        bossState(boss, 2);
        boss.stats[1] = 1;
        land(game, boss);
        Emulator.waitForState(6);
        assertEquals(14, Emulator.intField("helpIndex"));
        Emulator.press(48);
        Emulator.waitForItem(4);

        // Into the stage again: its exit returns to the map, with all stages reached.
        Emulator.press(-5);
        Emulator.waitForState(2);
        Emulator.press(-5);
        Emulator.waitForState(5);
        Emulator.waitForPlay();
        Emulator.game().player.setPosition(24, Emulator.game().player.y);
        Emulator.press(-2);
        Emulator.waitForState(2);
        assertEquals(9, GameCanvas.getByteValueOne(21));
    }

    /** Drops the player on the boss in view and waits for the hit. */
    private static void land(GameScreen game, final Sprite boss) {
        Emulator.waitForPlay();
        game.player.setPosition(boss.x, 272);
        Emulator.waitFor("the boss in view", new Emulator.Condition() {
            public boolean holds() {
                return boss.onScreen;
            }
        });
        final int health = boss.stats[1];
        game.player.setPosition(boss.x, boss.y - 20);
        Emulator.waitFor("a hit", new Emulator.Condition() {
            public boolean holds() {
                return boss.stats[1] < health;
            }
        });
    }

    private static void bossState(final Sprite boss, final int state) {
        Emulator.waitFor("boss state " + state, new Emulator.Condition() {
            public boolean holds() {
                return boss.state == state;
            }
        });
    }

    private static char speaker(GameScreen game) {
        String[] lines = (String[]) Emulator.field(game, "dialogLines");
        return lines[Emulator.intField("dialogIndex") - 2].charAt(1);
    }
}
