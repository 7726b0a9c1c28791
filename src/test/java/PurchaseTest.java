import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/**
 * The purchase prompts (Overlay types 0 to 4) as the game opens them. The billing stand-in answers
 * unpaid, which changes nothing; paid, which only this test's own service answers, each type gives
 * what GameScreen grants.
 */
public class PurchaseTest {
    private static final Billing UNPAID = Billing.service;

    /** The tests' billing service: every purchase is paid. */
    static final class Paid extends Billing {
        public boolean buy(int offer) {
            return true;
        }
    }

    @After
    public void unpaid() {
        Billing.service = UNPAID;
    }

    /** Plays on to stage 2's exit, where the offer of type 0 opens. */
    private static GameScreen toStageTwoExit() {
        GameScreen game = playing();
        if (levelIndex(game) == 0) {
            enterExit(game);
            waitForLevel(1);
            game = playing();
        }
        enterExit(game);
        assertEquals(0, shownOffer(game));
        return game;
    }

    @Test
    public void stageTwoExitOffersTheRestOfTheGame() {
        GameScreen game = toStageTwoExit();
        Emulator.press(-5);
        // Unpaid: back to the main menu, stage 3 not reached.
        Emulator.waitForScreen(GameplayScreen.class);
        assertEquals(1, GameCanvas.getByteValueOne(21));

        Billing.service = new Paid();
        game = toStageTwoExit();
        GameCanvas.setByteValueOne(22, 0);
        Emulator.press(-5);
        assertEquals(1, GameCanvas.getByteValueOne(22));
        waitForLevel(2);
        assertEquals(2, GameCanvas.getByteValueOne(21));
    }

    @Test
    public void continueOfferAfterDeath() {
        GameScreen game = playing();
        die(game);
        Emulator.press(-5);
        assertEquals(1, shownOffer(game));
        Emulator.press(-5);
        // Unpaid: the run ends and the map shows.
        Emulator.waitForState(2);

        Billing.service = new Paid();
        game = playing();
        int stage = levelIndex(game);
        die(game);
        Emulator.press(-5);
        assertEquals(1, shownOffer(game));
        Emulator.press(-5);
        Emulator.waitForState(1);
        assertEquals(stage, levelIndex(game));
        assertEquals(Emulator.field(game, "maxHealth"), Emulator.field(game, "health"));
    }

    @Test
    public void coinOfferFromThePauseMenu() {
        GameScreen game = playing();
        int coins = coins(game);
        offerFromPauseMenu(game, 15, 2);
        Emulator.press(-5);
        assertNull(Emulator.field(game, "inputHandler"));
        assertEquals(3, GameCanvas.state);
        assertEquals(coins, coins(game));

        Billing.service = new Paid();
        offerFromPauseMenu(game, 15, 2);
        Emulator.press(-6);
        Emulator.waitForState(1);
        assertEquals(coins + 4000, coins(game));
        assertEquals(coins + 4000, GameCanvas.getIntValue(3));
    }

    /** The code sets rank 49 or 84, then a forced level-up (experience = nextRankExp) adds one. */
    @Test
    public void rankOfferBelowFifty() {
        rankOffer(10, 3, 50);
    }

    @Test
    public void rankOfferFromFiftyOn() {
        rankOffer(60, 4, 85);
    }

    private static void rankOffer(int rank, int type, int raised) {
        GameScreen game = playing();
        GameScreen.rank = rank;
        offerFromPauseMenu(game, 12, type);
        Emulator.press(-5);
        assertEquals(3, GameCanvas.state);
        assertEquals(rank, GameScreen.rank);

        Billing.service = new Paid();
        offerFromPauseMenu(game, 12, type);
        Emulator.press(-5);
        Emulator.waitForState(1);
        assertEquals(raised, GameScreen.rank);
    }

    /** Plays from wherever the game is: main menu, help, map, story or pause menu. */
    private static GameScreen playing() {
        Emulator.start();
        for (int i = 0; i < 30 && !(Emulator.screen() instanceof GameScreen && GameCanvas.state == 1); i++) {
            if (!(Emulator.screen() instanceof GameScreen)) {
                Emulator.toMainMenu();
                Emulator.press(-5);
                Emulator.waitForScreen(GameScreen.class);
            } else if (GameCanvas.state == 6) {
                Emulator.press(48);
            } else if (GameCanvas.state == 3) {
                Emulator.press(-7);
            } else if (GameCanvas.state == 2 || GameCanvas.state == 5) {
                Emulator.press(-5);
            }
            Emulator.frames(3);
        }
        Emulator.waitForState(1);
        Emulator.frames(10);
        return (GameScreen) Emulator.screen();
    }

    private static int levelIndex(GameScreen game) {
        return ((Byte) Emulator.field(game, "levelIndex")).intValue();
    }

    private static int coins(GameScreen game) {
        return ((Integer) Emulator.field(game, "coinCount")).intValue();
    }

    private static void waitForLevel(final int index) {
        Emulator.waitFor("stage " + index, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.screen() instanceof GameScreen && GameCanvas.state == 1 && levelIndex((GameScreen) Emulator.screen()) == index;
            }
        });
    }

    /** Puts the player at the exit door (column 46) in the pause menu, then goes in with Down. */
    private static void enterExit(final GameScreen game) {
        final int stage = levelIndex(game);
        Emulator.press(-6);
        Emulator.waitForState(3);
        game.player.setPosition(400, game.player.y);
        Emulator.press(-7);
        Emulator.frames(10);
        Emulator.press(-6);
        Emulator.waitForState(3);
        game.player.setPosition(745, game.player.y);
        GameCanvas.instance.keyPressed(-2);
        Emulator.press(-7);
        Emulator.waitFor("the exit", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.field(game, "inputHandler") != null || levelIndex(game) != stage;
            }
        });
        GameCanvas.instance.keyReleased(-2);
    }

    /** A fatal hit, dealt while the pause menu holds the world still; then the countdown. */
    private static void die(GameScreen game) {
        Emulator.press(-6);
        Emulator.waitForState(3);
        try {
            java.lang.reflect.Method hit = GameScreen.class.getDeclaredMethod("applyDamage", new Class[]{int.class});
            hit.setAccessible(true);
            hit.invoke(game, new Object[]{Integer.valueOf(1000)});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Emulator.press(-7);
        Emulator.waitForState(7);
    }

    private static void offerFromPauseMenu(GameScreen game, int item, int type) {
        if (GameCanvas.state != 3) {
            Emulator.press(-6);
            Emulator.waitForState(3);
        }
        for (int i = 0; i < 6 && !Emulator.menuText(item).equals(Emulator.shownItem()); i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        assertEquals(type, shownOffer(game));
    }

    /** Waits for the purchase prompt and tells its type. */
    private static int shownOffer(final GameScreen game) {
        Emulator.waitFor("a purchase prompt", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.field(game, "inputHandler") != null;
            }
        });
        Emulator.frames(2);
        return ((Overlay) Emulator.field(game, "inputHandler")).type;
    }
}
