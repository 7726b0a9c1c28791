import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Rules under play in stage 1: state chaining, tile collision, items, a drifter's end, record 21. */
public class PlayRulesTest {
    @Test
    public void rulesOfPlay() {
        Emulator.newGameToMap();
        Emulator.pickStage();
        GameScreen game = Emulator.game();
        final Sprite player = game.player;

        // A pending state and the one its entry queues are entered in the same tick: 0 is never
        // seen, only the 28 it chains into.
        player.nextState = 0;
        Emulator.frames(2);
        assertEquals(28, player.state);

        // Tiles met: floor 1, wall on the right 4, ceiling 8, a platform from above 1 + 32.
        Collider world = game.world;
        assertEquals(1, probe(world, 60, 270, 0, 640));
        assertEquals(4, probe(world, 320, 270, 1280, 0));
        assertEquals(8, probe(world, 168, 240, 0, -1280));
        assertEquals(33, probe(world, 600, 206, 0, 640));

        // Items: kind 1 heals a fifth of the maximum, kind 2 half, up to the maximum; kind 4 gives
        // 20 energy up to 100; kind 0 transforms the player, and a heal turns it back.
        item(1, "health", 5);
        assertEquals(9, Emulator.intField("health"));
        item(1, "health", 19);
        assertEquals(20, Emulator.intField("health"));
        item(4, "energy", 90);
        assertEquals(100, Emulator.intField("energy"));
        item(0, "health", 4);
        assertEquals(Boolean.TRUE, Emulator.field(game, "transformed"));
        item(2, "health", 4);
        assertEquals(14, Emulator.intField("health"));
        assertEquals(Boolean.FALSE, Emulator.field(game, "transformed"));

        // A drifter (type 23) beaten falls to the ground and leaves a jumper (type 17).
        Sprite drifter = world.templates[23].copy();
        drifter.setPosition(player.x + 40, 200);
        world.addSprite(drifter);
        Emulator.frames(2);
        drifter.stats[1] = 0;
        drifter.nextState = 4;
        Emulator.frames(30);
        assertNotNull(Emulator.sprite(17));

        // An exit never lowers the highest stage reached.
        GameCanvas.setByteValueOne(21, 5);
        Emulator.glide(744, 150);
        Emulator.waitForPlay();
        Emulator.press(-2);
        Emulator.waitForField("levelIndex", Byte.valueOf((byte) 1));
        assertEquals(5, GameCanvas.getByteValueOne(21));
    }

    /** The sides a walker meets moving by (dx, dy) from (x, y) in a test move. */
    private static int probe(Collider world, int x, int y, int dx, int dy) {
        Sprite walker = world.templates[13].copy();
        walker.setPosition(x, y);
        walker.speedX = dx;
        walker.speedY = dy;
        return world.moveAndCollide(walker, null, true);
    }

    /** Sets a field, then drops an item of a kind at the player's feet and waits until it is taken. */
    private static void item(int kind, String field, int value) {
        Emulator.waitForField("waiting", Boolean.FALSE);
        Emulator.setField(Emulator.game(), field, Integer.valueOf(value));
        Sprite player = Emulator.game().player;
        final Sprite item = Emulator.game().world.templates[10].copy();
        item.subtype = (byte) kind;
        item.setPosition(player.x, player.y);
        Emulator.game().world.addSprite(item);
        Emulator.waitFor("the item taken", new Emulator.Condition() {
            public boolean holds() {
                return !java.util.Arrays.asList(Emulator.game().world.spriteGroups[2]).contains(item);
            }
        });
    }
}
