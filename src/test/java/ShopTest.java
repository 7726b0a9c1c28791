import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The shop (# in play, state 8): paging, each of the 11 items, prices and every refusal. */
public class ShopTest {
    private GameScreen game;
    private String[] labels;

    @Before
    public void openShop() {
        if (!(Emulator.screen() instanceof GameScreen)) {
            Emulator.toFirstStage();
            Emulator.press(35);
            Emulator.waitForState(8);
        }
        game = (GameScreen) Emulator.screen();
        labels = (String[]) Emulator.field(game, "labels");
    }

    private int get(String name) {
        return ((Integer) Emulator.field(game, name)).intValue();
    }

    private void set(String name, Object value) {
        Emulator.setField(game, name, value);
    }

    /** The highlighted item; the description panel shows its text. */
    private int item() {
        int item = (get("page") - 1) * get("itemsPerPage") + get("menuCursor");
        assertEquals(labels[5 + item * 3], Emulator.panelText((Panel) Emulator.field(game, "dialogPanel")));
        return item;
    }

    private String answer() {
        Emulator.frames(2);
        return Emulator.panelText((Panel) Emulator.field(game, "overlay"));
    }

    /** Selects the item with Down, confirms twice and closes the answer, which it returns. */
    private String buy(int item) {
        while (item() != item) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertEquals(labels[36] + labels[3 + item * 3] + "\u201d", answer());
        Emulator.press(-5);
        String answer = answer();
        Emulator.press(-5);
        return answer;
    }

    private int price(int item) {
        return Integer.parseInt(labels[4 + item * 3]);
    }

    @Test
    public void pagesAndRowsWrap() {
        while (get("page") != 1) {
            Emulator.press(-4);
        }
        // n rows a page, 2 pages: rows run on across pages and wrap at both ends, as pages do.
        int n = get("itemsPerPage");
        assertEquals(2, get("maxPages"));
        int[] keys = {-1, -2, -3, -1, -2, -4};
        int[] items = {10, 0, n, n - 1, n, 0};
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
            assertEquals(items[i], item());
        }
    }

    @Test
    public void buysEachItemAndRefuses() {
        int max = get("maxHealth");
        int coins = 20000;
        set("coinCount", coins);
        set("health", 1);
        assertEquals(labels[37], buy(0));
        assertEquals(1 + max / 5, get("health"));
        set("health", max);
        assertEquals(labels[39], buy(0));
        set("energy", 0);
        assertEquals(labels[37], buy(1));
        assertEquals(20, get("energy"));
        set("health", 1);
        assertEquals(labels[37], buy(2));
        assertEquals(1 + max / 2, get("health"));
        assertEquals(labels[37], buy(3));
        assertEquals(100, get("energy"));
        assertEquals(labels[40], buy(3));
        set("health", 1);
        set("transformed", true);
        assertEquals(labels[44], buy(4));
        set("transformed", false);
        assertEquals(labels[37], buy(4));
        assertEquals(1 + max / 2, get("health"));
        set("ownsItem5", true);
        assertEquals(labels[43], buy(4));
        set("ownsItem5", false);
        coins -= price(0) + price(1) + price(2) + price(3) + price(4);

        // Items 5 to 8 and 10 are bought once, then shown as owned (flags of record 1); item 9
        // raises the rank, up to 99.
        int[] once = {5, 6, 7, 8, 9, 10};
        int[] flags = {27, 25, 26, 28, 0, 29};
        for (int i = 0; i < once.length; i++) {
            assertEquals(labels[37], buy(once[i]));
            coins -= price(once[i]);
            if (once[i] == 9) {
                assertEquals(2, GameScreen.rank);
                assertEquals(coins, GameCanvas.getIntValue(3));
                GameScreen.rank = 99;
                assertEquals(labels[42], buy(9));
            } else {
                assertEquals(1, GameCanvas.getByteValueOne(flags[i]));
                assertEquals(labels[41], buy(once[i]));
            }
        }
        assertEquals(20, get("critChance"));
        assertEquals(41, get("dropChance"));

        // Too few coins; half price halves the charge.
        GameScreen.rank = 5;
        set("coinCount", price(9) - 1);
        assertEquals(labels[38], buy(9));
        set("halfPrice", true);
        assertEquals(labels[37], buy(9));
        assertEquals(price(9) - 1 - price(9) / 2, get("coinCount"));

        // While the player is dying the shop refuses at once.
        game.player.state = 11;
        Emulator.press(-5);
        assertEquals(labels[45], answer());
    }
}
