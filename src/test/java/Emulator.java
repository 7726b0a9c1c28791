import org.microemu.app.Headless;

/** Runs the game's MIDlet in MicroEmulator without a display and drives it as a player would. */
final class Emulator {
    private static boolean started;

    /** Starts the MIDlet once per test JVM and waits for the main menu. */
    static void start() {
        if (!started) {
            started = true;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
                }
            });
            thread.setDaemon(true);
            thread.start();
            waitFor("the canvas", new Condition() {
                public boolean holds() {
                    return GameCanvas.instance != null;
                }
            });
        }
    }

    /** The text of the menu item on show, or null when none is. */
    static String shownItem() {
        Cell[] cells = GameCanvas.sprites;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].visible && cells[i].id <= 0) {
                return cells[i].text;
            }
        }
        return null;
    }

    /** The screen GameCanvas runs now. */
    static Object screen() {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("currentScreen");
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the game's own objects, as the screen holds it. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitForState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
        settle();
    }

    static void waitForScreen(final Class type) {
        waitFor(type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(screen());
            }
        });
        settle();
    }

    static String menuText(int item) {
        return Painter.split(Painter.readPakEntry("/menu.pak", 2), '\n')[item];
    }

    /** Waits until the main menu shows its first item, then lets the menu settle. */
    static void toMainMenu() {
        start();
        waitForItem(GameCanvas.getByteValueOne(22) > 0 ? 4 : 3);
    }

    static void waitForItem(final int item) {
        waitFor("menu item " + item, new Condition() {
            public boolean holds() {
                return menuText(item).equals(shownItem());
            }
        });
        settle();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", state " + GameCanvas.state + ", transition " + GameCanvas.transitionState + ", loading " + GameCanvas.loading + ", action " + GameCanvas.action + ", stopped " + GameCanvas.stopped + ")");
            }
            sleep(10);
        }
    }

    /** Lets n frames of the main loop pass. */
    static void frames(int n) {
        final int end = Painter.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return Painter.frameCount >= end;
            }
        });
    }

    /** Waits until no fade or loading screen swallows the keys. */
    static void settle() {
        waitFor("the screen to settle", new Condition() {
            public boolean holds() {
                return GameCanvas.transitionState == 0 && !GameCanvas.loading;
            }
        });
        frames(2);
    }

    /** Presses and releases a key, as keyPressed codes of the emulator window. */
    static void press(int keyCode) {
        settle();
        GameCanvas.instance.keyPressed(keyCode);
        frames(1);
        GameCanvas.instance.keyReleased(keyCode);
        frames(1);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static GameScreen game() {
        return (GameScreen) screen();
    }

    /** Sets a field of the game's own objects, or a static one when owner is a Class. */
    static void setField(Object owner, String name, Object value) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text a panel shows, its wrapped lines joined again. */
    static String panelText(Panel panel) {
        return String.join("", (String[]) field(panel, "lines"));
    }

    /** From the main menu of a first run: new game, skip the help text, pick stage 0 on the map. */
    static GameScreen toFirstStage() {
        toMainMenu();
        press(-5);
        waitForScreen(GameScreen.class);
        waitForState(6);
        press(48);
        waitForState(2);
        press(-5);
        waitForState(1);
        return (GameScreen) screen();
    }

    static int intField(String name) {
        return ((Number) field(game(), name)).intValue();
    }

    /** Waits until a field of the game screen holds the value. */
    static void waitForField(final String name, final Object value) {
        waitFor(name + " " + value, new Condition() {
            public boolean holds() {
                return value.equals(field(game(), name));
            }
        });
    }

    /** The last live sprite of a type in the game's world, or null. */
    static Sprite sprite(int type) {
        Sprite[][] groups = game().world.spriteGroups;
        for (int g = groups.length - 1; g >= 0; g--) {
            for (int i = groups[g].length - 1; i >= 0; i--) {
                if (groups[g][i].type == type) {
                    return groups[g][i];
                }
            }
        }
        return null;
    }

    /** Carries the player to x at height y a tile per two frames, so the stage loads on the way. */
    static void glide(int x, int y) {
        Sprite player = game().player;
        while (Math.abs(player.x - x) > 16) {
            player.setPosition(player.x + (x > player.x ? 16 : -16), y);
            player.speedY = 0;
            frames(2);
        }
        player.setPosition(x, y);
    }

    /** From the main menu without a saved run: new game, past the first-run help, to the map. */
    static void newGameToMap() {
        toMainMenu();
        press(-5);
        waitForState(6);
        press(48);
        waitForState(2);
    }

    /** Picks the stage under the map's cursor and waits for play in it. */
    static void pickStage() {
        press(-5);
        waitForState(1);
        waitForPlay();
    }

    /** Waits until the player stands in the stage (state 1, play phase), reading through a story. */
    static void waitForPlay() {
        waitFor("play", new Condition() {
            public boolean holds() {
                return GameCanvas.state == 5 || GameCanvas.state == 1 && game().phase == 2 && game().player.state == 1;
            }
        });
        if (GameCanvas.state == 5) {
            press(-5);
            waitForPlay();
        }
    }

    /** The texts one frame of the game draws (the base Graphics complains of the rest). */
    static java.util.List texts() {
        final java.util.List texts = new java.util.ArrayList();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
        try {
            game().draw(new javax.microedition.lcdui.Graphics() {
                public void drawString(String text, int x, int y, int anchor) {
                    texts.add(text);
                }
            });
        } finally {
            System.setErr(err);
        }
        return texts;
    }
}
