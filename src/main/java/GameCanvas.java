/*
 * Runs the whole game on one full-screen MIDP canvas. update() is the frame loop: each frame it
 * latches key input, builds the next screen once a cover transition is over, applies a queued
 * state, runs the screen and then paints at once. Key events come in on the platform's thread and
 * are merged into bit masks that the loop latches once per frame. Two stored records are mirrored
 * in static int, short, byte and string arrays and are loaded or saved whole through Painter. A
 * second thread animates a progress bar while the loop thread is busy loading, and static menu
 * code drives Cell sprites in one of three layouts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static and shared by every screen; the constructor only records the single
 * instance, which showLoading needs to start the loader thread and to repaint.
 */
public final class GameCanvas extends Canvas implements Drawable, Runnable, Tickable {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target frame time in milliseconds; 66 gives about 15 frames per second, and every screen
     * switch sets it back to 66.
     */
    public static int frameDelay = 66;
    public static boolean stopped = false;
    public static boolean paused = false;
    public static boolean enabled = true;
    /**
     * Field counts per record. Index 0 is a record of 8 bytes only; index 1 holds 14 ints, 9
     * shorts and 31 bytes. loadData and saveData walk these counts in int, short, byte, string
     * order, so changing a count changes the stored layout: a record saved under the old counts
     * then fails to load or loads with its fields shifted.
     */
    public static final byte[] intCounts = new byte[]{0, 14};
    public static final byte[] shortCounts = new byte[]{0, 9};
    public static final byte[] byteCounts = new byte[]{8, 31};
    public static final byte[] stringCounts = new byte[]{0, 0};
    /**
     * Each inner array must be at least as long as the matching count above; the loaders index it
     * up to the count.
     */
    private static int[][] intValues = new int[][]{new int[0], new int[14]};
    public static short[][] shortValues = new short[][]{new short[0], new short[9]};
    public static byte[][] byteValues = new byte[][]{new byte[8], new byte[31]};
    public static String[][] stringValues = new String[][]{new String[0], new String[0]};
    /**
     * keysState holds the bits of keys down right now. keysPressed gathers every press since the
     * last latch. keysDown and keysHeldLast are the copies of these that the game reads during a
     * frame.
     */
    private static int keysState = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static int keysHeldLast = 0;
    public static int keysDown = 0;
    public static GameCanvas instance;
    /**
     * Null between the start of a screen switch and the building of the new screen.
     */
    private static Drawable currentScreen = null;
    /**
     * Screen id for the loop to build, or -1 when none is waiting; starting at 1 makes the first
     * frame build the title screen.
     */
    private static int nextScreen = 1;
    /**
     * State id for the loop to enter, or -1 when none is waiting; as a static int it starts at 0,
     * so the first screen enters state 0.
     */
    private static int nextState;
    public static int state;
    public static int previousState;
    private static boolean firstLoad = true;
    private static String[] loadingTips;
    private static Panel loadingPanel;
    public static int alphaLevels;
    /**
     * Frames per transition phase, indexed by transition type 0 to 6.
     */
    private static final byte[] transitionDurations = new byte[]{8, 10, 10, 8, 8, 16, 16};
    /**
     * 0 means no transition, 2 means the screen is being covered, and 1 means it is being
     * uncovered.
     */
    public static int transitionState = 0;
    private static int transitionType = 3;
    /**
     * Stays true after a type of -2 is requested, even though beginTransition then overwrites
     * transitionType, so every phase picks a fresh type.
     */
    private static boolean randomType = transitionType == -2;
    private static byte transitionLength;
    private static byte transitionStep;
    /**
     * Colour of the transition shapes; type 3 keeps only its low 24 bits and supplies its own
     * alpha.
     */
    public static int fillColor = -16777216;
    public static boolean loading = false;
    /**
     * Bar position from 0 to 100; run() moves it toward Painter.loadProgress, which the loading
     * code raises.
     */
    private static int loadingProgress = 0;
    public static boolean drawOverlay = true;
    public static Cell[] sprites = new Cell[0];
    /**
     * For each menu page, the item whose selection opens that page, or -1 if no item opens it.
     */
    private static byte[] menuOrderList = new byte[]{-1, 7, -1};
    /**
     * For each page, the item numbers shown, in order. An item number is also the item's index in
     * sprites. A page left null cannot be entered.
     */
    public static byte[][] menuOrder;
    /**
     * The page the menu was entered on. Leaving this page exits the menu, while leaving any other
     * page goes back to its parent.
     */
    private static byte menuOrderIndex;
    public static String helpText;
    public static Panel dialog = null;
    private static byte menuOrderListIndex;
    private static byte selectedIndex;
    /**
     * Page and selection to switch to when a closing animation ends; a targetPage of -1 makes the
     * menu return -2 instead.
     */
    private static byte targetPage;
    private static byte targetIndex;
    /**
     * action is the menu mode run by updateMenu. pendingAction is a mode that the next updateMenu
     * call switches to and sets up, or -1 when none is waiting.
     */
    public static byte action;
    public static byte pendingAction;
    /**
     * Set by the volume items and cleared when a page is left, which is when record 0 is saved.
     */
    private static boolean settingsDirty = false;
    /**
     * Menu layout: 0 turns a wheel angle, 1 slides a list and scrolls arrows to the selected row,
     * 2 shows a single item between bouncing arrows.
     */
    public static int layout = 2;
    private static int centerX;
    private static int baseY;
    /**
     * Layout 1 values: slideOffset runs from 0 to rowHeight as rows spread out, and scrollY eases
     * toward scrollTarget, which is the y of the selected row.
     */
    private static int slideOffset;
    private static int scrollY;
    private static int scrollTarget;
    private static int rowHeight;
    /**
     * Layout 0 animation values, in 1/64 degree units for the angle. The ring values ease between
     * the open pose (-3840, 3840) and the closed pose (-7680, 9600).
     */
    private static int wheelAngle = 0;
    private static int ringOffset = -7680;
    private static int ringRadius = 9600;
    /**
     * Frames counted at the closed pose before layout 0 finishes closing.
     */
    private static byte waitFrames;
    /** Set when the game is hidden; GameScreen then opens its stats panel. */
    public static boolean interrupted;
    /** Off while a purchase prompt is open: the screen's soft keys are not drawn. */
    public static boolean inputEnabled = true;
    public static int renderMode;
    /**
     * Set by the first loadResources call and never cleared in this class.
     */
    public static boolean resourcesLoaded;
    private static Player player;

    /**
     * Record 0 has no defaults, so a missing record 0 keeps whatever the arrays hold (zeros on a
     * first start). For record 1 only the listed fields are reset, int 2 becomes 20, and every
     * other field keeps its current value.
     */
    private static void resetDefaults(int i) {
        switch(i) {
        case 0:
            break;
        case 1:
            setByteValueOne(22, 0);
            setIntValue(5, 0);
            setIntValue(1, 0);
            setIntValue(13, 0);
            setIntValue(4, 0);
            setIntValue(12, 0);
            setIntValue(6, 0);
            setShortValue(0, 0);
            setShortValue(1, 0);
            setIntValue(3, 0);
            setIntValue(2, 20);
            setByteValueOne(24, 0);
            setByteValueOne(0, 0);
            setByteValueOne(21, 0);
            return;
        default:
            return;
        }
    }

    private static boolean loadData(int i) {
        byte[] bytes;
        // With no stored record, the arrays are left untouched and the caller falls back to
        // resetDefaults.
        if ((bytes = Painter.loadRecord(i)) == null) {
            return false;
        } else {
            try {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                // A record shorter than the counts expect raises an EOFException, which is an
                // IOException, so the method returns false; fields read before that point stay
                // overwritten.
                for (int index1 = 0; index1 < intCounts[i]; index1++) {
                    intValues[i][index1] = dataInputStream.readInt();
                }

                for (int index2 = 0; index2 < shortCounts[i]; index2++) {
                    shortValues[i][index2] = dataInputStream.readShort();
                }

                for (int index3 = 0; index3 < byteCounts[i]; index3++) {
                    byteValues[i][index3] = dataInputStream.readByte();
                }

                // Both string counts are zero, so this loop reads nothing in either record.
                for (int j = 0; j < stringCounts[i]; j++) {
                    stringValues[i][j] = dataInputStream.readUTF();
                    stringValues[i][j] = "";
                }

                dataInputStream.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Writes the fields in the same order loadData reads them. If an IOException occurs, nothing
     * is saved and the old record stays as it was.
     */
    public static void saveData(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            for (int index1 = 0; index1 < intCounts[i]; index1++) {
                dataOutputStream.writeInt(intValues[i][index1]);
            }

            for (int index2 = 0; index2 < shortCounts[i]; index2++) {
                dataOutputStream.writeShort(shortValues[i][index2]);
            }

            for (int index3 = 0; index3 < byteCounts[i]; index3++) {
                dataOutputStream.writeByte(byteValues[i][index3]);
            }

            for (int j = 0; j < stringCounts[i]; j++) {
                dataOutputStream.writeUTF(stringValues[i][j]);
            }

            dataOutputStream.close();
            byte[] data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            Painter.saveRecord(i, data);
        } catch (IOException e) {
        }
    }

    /**
     * Works on either record; the accessors below are fixed to record 0 or to record 1.
     */
    public static byte getByteValue(int index1, int index2) {
        return byteValues[index1][index2];
    }

    /**
     * Record 0 accessors. Byte 0 is the sound level read by playSound and set by menu items 8 to
     * 11.
     */
    public static byte getLevelByte(int index2) {
        return byteValues[0][index2];
    }

    public static void setLevelByte(int index, int value) {
        byteValues[0][index] = (byte) value;
    }

    /**
     * Record 1 accessors; only record 1 has ints and shorts. The setters cast, so setShortValue(i,
     * 40000) stores -25536 and setByteValueOne(i, 200) stores -56.
     */
    public static int getIntValue(int index) {
        return intValues[1][index];
    }

    public static void setIntValue(int index, int value) {
        intValues[1][index] = value;
    }

    public static short getShortValue(int index) {
        return shortValues[1][index];
    }

    public static void setShortValue(int index, int value) {
        shortValues[1][index] = (short) value;
    }

    public static byte getByteValueOne(int i) {
        return byteValues[1][i];
    }

    public static void setByteValueOne(int i, int value) {
        byteValues[1][i] = (byte) value;
    }

    // Maps a device key code to the bit used in the key masks.
    private static final int keyCodeToMask(int keyCode) {
        // The digit keys 48 to 57 map to bits 1 through 512 in digit order, so digit 5 is 32. Code
        // -8 sets two bits at once (67108864 | 2097152). Any code sent to the default branch gives
        // Integer.MIN_VALUE, the sign bit, which none of the masks tested in this class include.
        switch(keyCode) {
        case -50:
            return 4194304;
        case -31:
            return 67108864;
        case -30:
        case -9:
            return 33554432;
        case 0:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        default:
            return Integer.MIN_VALUE;
        case -23:
        case 23:
            return 8388608;
        case -22:
        case -7:
        case 22:
            return 131072;
        case -21:
        case -6:
        case 21:
            return 65536;
        case -20:
        case -5:
        case 20:
            return 262144;
        case -12:
            return 16777216;
        case -11:
            return 1048576;
        case -10:
        case 10:
            return 524288;
        case -8:
            return 69206016;
        case -4:
        case 5:
            return 32768;
        case -3:
        case 2:
            return 16384;
        case -2:
        case 6:
            return 8192;
        case -1:
        case 1:
            return 4096;
        case 35:
            return 1024;
        case 42:
            return 2048;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        }
    }

    /**
     * Called on the event thread. It sets the bit in both the pending and the held masks, so a tap
     * shorter than a frame still reaches the next latch.
     */
    public final synchronized void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        keysPressed |= mask;
        keysState |= mask;
    }

    /**
     * Clears only the held bit. A press already gathered in keysPressed is still reported on the
     * next frame.
     */
    public final synchronized void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        keysReleased |= mask;
        keysState &= ~mask;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Runs once per frame. keysDown gets every press since the last frame, so a press and release
     * inside one frame still counts once. It holds the canvas's lock, as the key events do, so a
     * press that comes in meanwhile waits for the next frame instead of being cleared unseen.
     */
    private final synchronized void latchKeys() {
        keysDown = keysPressed;
        keysHeldLast = keysState;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Not synchronized. It drops pending and held keys alike, so a key still physically down is
     * not seen as held again until it is pressed anew.
     */
    public static final void clearKeys() {
        keysPressed = 0;
        keysState = 0;
        keysReleased = 0;
        keysDown = 0;
        keysHeldLast = 0;
    }

    /**
     * True if any bit of the mask was pressed this frame. Masks join several keys: for example
     * 327712 = 262144 | 65536 | 32 accepts codes -20, -5 and 20, codes -21, -6 and 21, and digit
     * 5.
     */
    public static final boolean isPressed(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isHeldLast(int mask) {
        if ((keysHeldLast & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts both a press this frame and a key held at the latch, so a tap that was released
     * before the latch still counts.
     */
    public static final boolean isHeld(int mask) {
        if (((keysDown | keysHeldLast) & mask) != 0) {
            return true;
        }
        return false;
    }

    public GameCanvas() {
        instance = this;
    }

    public final void enterState() {
    }

    public final void draw(Graphics graphics) {
    }

    /**
     * Does its work only on the first call. loadingPanel and loadingTips must exist before
     * showLoading, which reads them and starts the bar thread. The three steps each add 2 to
     * Painter.loadProgress, leaving it at 6.
     */
    static void loadResources() {
        if (firstLoad) {
            firstLoad = false;
            resourcesLoaded = true;
            Painter.openPak("/loading.pak");
            // The panel spans the screen width less 8 and two thirds of the height less one text
            // line and 4 pixels.
            loadingPanel = new Panel(1, screenWidth - 8, screenHeight * 2 / 3 - Painter.fontHeight - 4, -16777216, -3158065, 0, 1);
            loadingTips = Painter.split(Painter.readPakEntry("/loading.pak", 0), '\n');
            loadingPanel.selectedLine = -1;
            Painter.closePak();
            showLoading();
            Painter.loadProgress += 2;
            // resetDefaults(0) changes nothing, so record 0 is saved on every first load, which
            // creates it if it was missing.
            if (!loadData(0)) {
                resetDefaults(0);
            }

            saveData(0);
            Painter.loadProgress += 2;
            if (!loadData(1)) {
                resetDefaults(1);
                saveData(1);
            }

            Painter.loadProgress += 2;
        }
    }

    /**
     * Keeps the largest size seen. For example 240x320 followed by 240x300 stays 240x320, so the
     * screen size never shrinks.
     */
    public final synchronized void sizeChanged(int width, int height) {
        screenWidth = Math.max(screenWidth, width);
        screenHeight = Math.max(screenHeight, height);
    }

    /**
     * Keys are cleared on resume so that presses made while paused do not act.
     */
    public static final void setPaused(boolean paused) {
        if (GameCanvas.paused == paused) {
            return;
        } else {
            if (!paused) {
                clearKeys();
            }

            GameCanvas.paused = paused;
        }
    }

    public static void setLoading(boolean loading) {
        GameCanvas.loading = loading;
    }

    /** Plays sound n (/n.wav) at the volume of settings byte 0, where 0 is off. */
    public static void playSound(int n) {
        // Only one Player exists at a time: the previous sound is closed before a new one starts.
        // Levels 1, 2 and 3 give volumes 33, 66 and 99. Any exception leaves no player and no
        // sound.
        stopSound();
        if (getLevelByte(0) != 0) {
            try {
                player = Manager.createPlayer(Painter.class.getResourceAsStream("/" + n + ".wav"), "audio/x-wav");
                player.realize();
                // A player without a volume control (MicroEmulator's) plays at its own level.
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(getLevelByte(0) * 33);
                }
                player.start();
            } catch (Exception e) {
                player = null;
            }
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** The first offer type from first to last that the billing service sells, or -1. */
    public static int findOffer(int first, int last) {
        for (int type = first; type <= last; type++) {
            if (Billing.service.onSale(type)) {
                return type;
            }
        }
        return -1;
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void setClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The frame loop itself. It returns only once stopped is set, a screen id ends the loop, or an
     * exception escapes a frame and is printed. The canvas is made current and full-screen before
     * the size is read, because full-screen mode changes the usable area.
     */
    public final void update() {
        Display.getDisplay(Painter.midlet).setCurrent(this);
        this.setFullScreenMode(true);
        alphaLevels = Display.getDisplay(Painter.midlet).numAlphaLevels();
        sizeChanged(this.getWidth(), this.getHeight());

        try {
            mainLoop:
            while (!stopped) {
                long startTime = System.currentTimeMillis();
                // Keys are latched only while nothing is in progress. During a transition or
                // loading, input is cleared every frame, so nothing pressed then acts later.
                if (transitionState == 0 && !loading) {
                    latchKeys();
                } else {
                    clearKeys();
                }

                // Screens and states switch only outside the covering phase. gotoScreen starts
                // covering; paint flips the transition to uncovering when the cover is complete,
                // and the next pass then builds the new screen behind it. With type -1 the switch
                // happens on the next pass.
                if (transitionState != 2 && !loading) {
                    if (nextScreen >= 0) {
                        currentScreen = null;
                        clearMenuCache();
                        Painter.setFont(8);
                        frameDelay = 66;
                        // The title screen skips the first-time load and loads record 0 by itself;
                        // every other screen triggers loadResources, which does its work once.
                        if (nextScreen != 1) {
                            loadResources();
                        }

                        state = -1;
                        // Screen ids 0, 3, 5 and 7, and any id not listed, start a cover
                        // transition and end the loop. Ids 1, 2, 6 and 10 build new screens.
                        switch(nextScreen) {
                        case 0:
                        case 3:
                        case 5:
                        case 7:
                        default:
                            stopped = true;
                            beginTransition(2);
                            break mainLoop;
                        case 1:
                            currentScreen = new TitleScreen();
                            if (!loadData(0)) {
                                resetDefaults(0);
                            }
                            break;
                        case 2:
                            currentScreen = new GameplayScreen();
                            break;
                        case 6:
                            currentScreen = new GameScreen();
                            break;
                        case 4:
                        case 11:
                            break;
                        case 10:
                            currentScreen = new OptionsScreen();
                        }

                        nextScreen = -1;
                    }

                    // Because state was set to -1 at the switch, previousState is -1 on the first
                    // state of a new screen. For example, on the first frame nextState 0 gives
                    // previousState -1 and state 0.
                    if (nextState >= 0) {
                        previousState = state;
                        state = nextState;
                        nextState = -1;
                        currentScreen.enterState();
                    }

                    currentScreen.update();
                }

                // serviceRepaints makes paint, and with it the transition step, run once per pass
                // before the frame is timed.
                this.repaint();
                this.serviceRepaints();
                ++Painter.frameCount;
                long elapsed;
                // Sleeps for the rest of the frame budget. For example, 20 ms of work with
                // frameDelay 66 sleeps 46 ms; a pass over budget only yields.
                if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                } else {
                    Thread.yield();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 turns transitions off, -2 picks a random type for each phase, and 0 to 6 fix the type.
     */
    public static final void setTransitionType(int type) {
        randomType = type == -2;
        transitionType = type;
    }

    public static final void startTransition() {
        beginTransition(2);
    }

    /**
     * With a random type, the cover and uncover phases of one switch can use different types. Type
     * -1 leaves transitionState at 0, so screen switches and input are not held back.
     */
    private static final void beginTransition(int state) {
        if (transitionType == -1) {
            transitionState = 0;
        } else {
            transitionState = state;
            transitionStep = 0;
            if (randomType) {
                transitionType = Painter.random(0, 6);
            }

            transitionLength = transitionDurations[transitionType];
        }
    }

    /**
     * The new screen always enters state 0.
     */
    public static final void gotoScreen(int next) {
        gotoScreenNow(next, 0);
    }

    private static void setPendingScreen(int next, int pending) {
        nextScreen = next;
        nextState = pending;
    }

    private static void gotoScreenNow(int next, int pending) {
        setPendingScreen(next, pending);
        startTransition();
    }

    /**
     * Takes effect on the next loop pass, with no transition. queueStateNow also covers the screen
     * first, so the state changes behind the cover.
     */
    public static final void queueState(int pending) {
        nextState = pending;
    }

    public static final void queueStateNow(int pending) {
        nextState = pending;
        startTransition();
    }

    /**
     * Needs loadingPanel and loadingTips from loadResources. Tip 0 is the heading, so a tip is
     * drawn from the rest of the list. Each call starts a new thread running run(), then paints
     * once at once, so the loading screen shows before the caller's work blocks this thread.
     */
    public static void showLoading() {
        loadingPanel.setText(loadingTips[Painter.random(1, loadingTips.length - 1)]);
        Painter.loadProgress = 0;
        loadingProgress = 0;
        loading = true;
        (new Thread(instance)).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void drawLoading(Graphics g) {
        // The bar sits at two thirds of the height. For example, at width 240 the inner fill can
        // reach 234 pixels, and at progress 50 it is 117 pixels wide.
        int barY = screenHeight * 2 / 3 - 2;
        int barWidth = screenWidth - 2;
        fillScreen(g, -16777216);
        Painter.drawText(g, loadingTips[0], -65536, -1, 0, 2, screenWidth, screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
        loadingPanel.draw(g, 4, Painter.fontHeight + 2);
        Painter.drawRect(g, 1, barY, barWidth, 8, 1, -65536);
        Painter.fillRect(g, 3, barY + 2, (barWidth - 4) * loadingProgress / 100, 4, -45233);
    }

    /**
     * Runs on the thread started by showLoading, animating the bar while the loop thread does the
     * loading work. It sets loading to false on reaching 100, which lets the loop resume screen
     * updates and input.
     */
    public final void run() {
        long startTime = System.currentTimeMillis();

        while (loadingProgress < 100) {
            if (Painter.loadProgress >= 100) {
                loadingProgress = 100;
            } else {
                // The shift binds after the subtraction, so the step is a quarter of the gap, at
                // least 1, and then clamped to the target. For example, target 40 from 0 gives 10,
                // then 17, then 22; a bar that has caught up stays put.
                loadingProgress += Math.max(1, Painter.loadProgress - loadingProgress >> 2);
                if (loadingProgress > Painter.loadProgress) {
                    loadingProgress = Painter.loadProgress;
                }
            }

            this.repaint();
            this.serviceRepaints();

            try {
                long elapsed = System.currentTimeMillis() - startTime;
                // The elapsed time is measured from the end of the previous sleep, so it includes
                // the repaint; the sleep is never shorter than 1 ms.
                Thread.sleep(Math.max(1L, frameDelay - elapsed));
            } catch (InterruptedException ignored) {
            }

            startTime = System.currentTimeMillis();
        }

        loading = false;
    }

    /**
     * While loading, only the loading screen is drawn. Otherwise paint draws the current screen,
     * then the sprite overlay, then the transition shape, and it advances the transition one step
     * per call.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(-16777216);
        setClip(graphics);
        if (loading) {
            drawLoading(graphics);
            // Either this paint or the loader thread can end loading once the bar is full.
            if (loadingProgress >= 100) {
                loading = false;
            }

        } else {
            if (currentScreen != null) {
                currentScreen.draw(graphics);
            }

            if (drawOverlay && inputEnabled) {
                drawSprites(graphics);
            }

            if (transitionState != 0) {
                switch(transitionType) {
                case 0: {
                    // The progress count is the step while covering and length minus step while
                    // uncovering. Squares grow from the centre of each 16-pixel cell: with type
                    // 0's length of 8, step 4 gives size 8, inset by 4. The loops go up to
                    // width/16 and height/16 inclusive, so a partial last row and column are
                    // covered too.
                    int size = 16 * (transitionState == 2 ? transitionStep : transitionLength - transitionStep) / transitionLength;

                    for(int row = screenHeight / 16; row >= 0; --row) {
                        for(int col = screenWidth / 16; col >= 0; --col) {
                            Painter.fillRect(graphics, col * 16 + (16 - size) / 2, row * 16 + (16 - size) / 2, size, size, fillColor);
                        }
                    }
                    break;
                }
                case 1: {
                    // Two bars close in from the top and bottom. At height 320 with length 10,
                    // step 5 gives bars of 80; at step 10 each is 160, so together they cover the
                    // screen.
                    int height = (screenHeight + 1) * (transitionState == 2 ? transitionStep : transitionLength - transitionStep) / (transitionLength << 1);
                    Painter.fillRect(graphics, 0, 0, screenWidth, height, fillColor);
                    Painter.fillRect(graphics, 0, screenHeight - height, screenWidth, height, fillColor);
                    break;
                }
                case 2: {
                    int width = (screenWidth + 1) * (transitionState == 2 ? transitionStep : transitionLength - transitionStep) / (transitionLength << 1);
                    Painter.fillRect(graphics, 0, 0, width, screenHeight, fillColor);
                    Painter.fillRect(graphics, screenWidth - width, 0, width, screenHeight, fillColor);
                    break;
                }
                case 3:
                    // A full-screen fill whose alpha follows progress. For example, type 3 has
                    // length 8, so step 4 gives alpha 127 above fillColor's RGB.
                    Painter.fillRect(graphics, 0, 0, screenWidth, screenHeight, 255 * (transitionState == 2 ? transitionStep : transitionLength - transitionStep) / transitionLength << 24 | fillColor & 16777215);
                    break;
                case 4: {
                    int arcWidth;
                    int heightBase;
                    int steps;
                    // A centred ellipse that grows to 1.5 times the screen on each axis, which is
                    // enough to cover the corners. For example, at 240x320 with length 8, step 4
                    // gives 180x240 at x 30.
                    if (transitionState == 1) {
                        arcWidth = screenWidth * 3 * (transitionLength - transitionStep) / (transitionLength << 1);
                        heightBase = screenHeight * 3;
                        steps = transitionLength - transitionStep;
                    } else {
                        arcWidth = screenWidth * 3 * transitionStep / (transitionLength << 1);
                        heightBase = screenHeight * 3;
                        steps = transitionStep;
                    }

                    int arcHeight = heightBase * steps / (transitionLength << 1);
                    graphics.setColor(fillColor);
                    graphics.fillArc(screenWidth - arcWidth >> 1, screenHeight - arcHeight >> 1, arcWidth, arcHeight, 0, 360);
                    break;
                }
                case 5: {
                    // Ten bands, or eleven when the height is not a multiple of 10. Each band
                    // starts one step after the one above and fills over length minus bands steps,
                    // so the last band completes exactly on the last step. For example, at height
                    // 320 (bands of 32, divisor 6), step 3 covers 16, 10 and 5 pixels of bands 0,
                    // 1 and 2.
                    int bands = 10;
                    int bandSize;
                    if ((bandSize = screenHeight / 10) * 10 < screenHeight) {
                        ++bands;
                    }

                    for(int band = 0; band <= bands; ++band) {
                        int cover = bandSize * (transitionStep - band) / (transitionLength - bands);
                        if (transitionState == 1) {
                            Painter.fillRect(graphics, 0, cover + band * bandSize, screenWidth, bandSize - cover, fillColor);
                        } else {
                            Painter.fillRect(graphics, 0, band * bandSize, screenWidth, cover, fillColor);
                        }
                    }
                    break;
                }
                case 6: {
                    // Same staggered bands as type 5, laid out across the width.
                    int bands = 10;
                    int bandSize;
                    if ((bandSize = screenWidth / 10) * 10 < screenWidth) {
                        ++bands;
                    }

                    for(int band = 0; band <= bands; ++band) {
                        int cover = bandSize * (transitionStep - band) / (transitionLength - bands);
                        if (transitionState == 1) {
                            Painter.fillRect(graphics, cover + band * bandSize, 0, bandSize - cover, screenHeight, fillColor);
                        } else {
                            Painter.fillRect(graphics, band * bandSize, 0, cover, screenHeight, fillColor);
                        }
                    }
                    break;
                }
                default:
                    transitionState = 0;
                }

                // Each phase draws steps 0 through length and then flips. With length 8 that is
                // nine painted frames, and the cover phase hands over to uncovering on the ninth.
                if (transitionStep >= transitionLength) {
                    if (transitionState == 2) {
                        beginTransition(1);
                    } else {
                        transitionState = 0;
                    }
                } else {
                    ++transitionStep;
                    if (transitionStep > transitionLength) {
                        transitionStep = transitionLength;
                    }
                }
            }

        }
    }

    /**
     * Pausing here, and flagging the interruption, stops a game from running on while the canvas
     * is hidden.
     */
    public final void hideNotify() {
        interrupted = true;
        setPaused(true);
    }

    /**
     * Drops any key state left over from before the canvas was hidden.
     */
    public final void showNotify() {
        clearKeys();
    }

    /**
     * Grows the array by one slot for each cell, so a cell's index is the order in which it was
     * added.
     */
    private static void addSprite(Cell sprite) {
        int size = sprites.length;
        sprites = Cell.grow(sprites, size, 1);
        sprites[size] = sprite;
    }

    /**
     * Sizes the cell first, then places it inside the given area by anchor, then appends it.
     */
    public static final void addSpriteAt(Cell sprite, int offsetX, int offsetY, int x, int y, int width, int height, int anchor) {
        sprite.setSize(offsetX, offsetY);
        sprite.place(x, y, width, height, anchor);
        addSprite(sprite);
    }

    public static final void clearSprites() {
        sprites = new Cell[0];
    }

    private static Cell findSprite(int id) {
        int i;
        if ((i = indexOfSprite(id)) < 0) {
            return null;
        } else {
            return sprites[i];
        }
    }

    /**
     * Searches from the end, so when two cells share an id the one added last is found; returns -1
     * when there is none.
     */
    private static int indexOfSprite(int id) {
        for(int i = sprites.length - 1; i >= 0; --i) {
            if (sprites[i].id == id) {
                return i;
            }
        }

        return -1;
    }

    private static void clearFocus() {
        for(int i = sprites.length - 1; i >= 0; --i) {
            sprites[i].visible = false;
        }

    }

    /**
     * Draws from the last cell to the first, so cells added earlier are painted over later ones.
     */
    private static final void drawSprites(Graphics g) {
        for(int i = sprites.length - 1; i >= 0; --i) {
            sprites[i].draw(g);
        }

    }

    /**
     * Expects an empty sprite list, because menu items must land at indexes 0 to 17 for menuOrder
     * to address them; a screen switch clears the list. When progressEnd exceeds progressStart,
     * the load bar advances by 5, 30 and 30 percent of the range and then jumps to progressEnd.
     * For example, 0 to 100 shows the loading screen and passes through 5, 35 and 65.
     */
    public static void enterMenu(int page, int progressStart, int progressEnd) {
        int progressRange;
        boolean showProgress;
        if ((showProgress = (progressRange = progressEnd - progressStart) > 0)) {
            if (progressStart == 0)
                showLoading();
            Painter.loadProgress += 5 * progressRange / 100;
        }

        // Layout 2 starts idle; the other layouts start with the opening animation.
        pendingAction = layout == 2 ? (byte)0 : (byte)3;
        menuOrderIndex = (byte)page;
        menuOrderListIndex = menuOrderIndex;
        selectedIndex = 0;
        targetPage = menuOrderIndex;
        targetIndex = 0;
        if (showProgress) {
            Painter.loadProgress += 30 * progressRange / 100;
        }

        Painter.openPak("/menu.pak");
        String[] menuTexts = Painter.split(Painter.readEntry(2), '\n');
        Painter.closePak();
        if (showProgress) {
            Painter.loadProgress += 30 * progressRange / 100;
        }

        Painter.setFont(8);
        // Every item cell gets the size of item 3's text, so the arrows beside cell 3 fit every
        // item.
        int itemWidth = Painter.textWidth(menuTexts[3]) + 2;
        int itemHeight = Painter.fontHeight + 2;
        centerX = screenWidth >> 1;
        switch(layout) {
        case 0:
            baseY = screenHeight >> 1;
            break;
        case 1:
            // Rows are the screen height in 12-pixel rows, rounded up, less one. For example, a
            // height of 320 gives 26 rows, a rowHeight of 39 and a baseY of 308.
            int rows = (screenHeight + 12 - 1) / 12 - 1;
            rowHeight = rows * 12 / 8;
            baseY = screenHeight - 12;
            break;
        case 2:
            baseY = screenHeight - 41;
        }

        for(int item = 0; item < 18; ++item) {
            // Cell ids are 0, -1 and so on down to -17, so an item's id is minus its item number.
            addSpriteAt(new Cell(-item, menuTexts[item]), itemWidth, itemHeight, centerX, baseY, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }

        int arrowWidth;
        int arrowHeight;
        // The arrows hug item cell 3 and are added after the 18 items, so sprites.length - 4 and -
        // 3 are the arrows and the last two are the soft keys.
        if (layout == 2) {
            arrowWidth = Painter.textWidth("<<") + 8;
            arrowHeight = Painter.fontHeight;
            Cell center = sprites[3];
            addSpriteAt(new Cell(Cell.ID_PREV, "<<"), arrowWidth, arrowHeight, center.x, center.y, 0, center.height, Graphics.VCENTER | Graphics.RIGHT);
            addSpriteAt(new Cell(Cell.ID_NEXT, ">>"), arrowWidth, arrowHeight, center.x + center.width, center.y, 0, center.height, Graphics.VCENTER | Graphics.LEFT);
        } else if (layout == 1) {
            arrowWidth = Painter.textWidth("<<") + 8;
            arrowHeight = Painter.fontHeight;
            Cell center = sprites[3];
            addSpriteAt(new Cell(Cell.ID_PREV, "<<"), arrowWidth, arrowHeight, center.x, center.y, 0, center.height, Graphics.VCENTER | Graphics.RIGHT);
            addSpriteAt(new Cell(Cell.ID_NEXT, ">>"), arrowWidth, arrowHeight, center.x + center.width, center.y, 0, center.height, Graphics.VCENTER | Graphics.LEFT);
        }

        int softWidth = Painter.textWidth(menuTexts[18]) + 2;
        int softHeight = Painter.fontHeight;
        addSpriteAt(new Cell(Cell.ID_LEFT, menuTexts[18]), softWidth, softHeight, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        // The two soft keys sit in opposite bottom corners of the full-screen area.
        addSpriteAt(new Cell(Cell.ID_RIGHT, menuTexts[19]), softWidth, softHeight, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        menuOrder = new byte[menuOrderList.length][];
        buildMenuOrder();
        if (showProgress) {
            Painter.loadProgress = progressEnd;
        }

    }

    private static void clearMenuCache() {
        menuOrder = null;
        clearSprites();
    }

    /**
     * Builds only the page the menu was entered on. Page 0 includes item 4 only while byte 22 of
     * record 1 is positive. The volume items call this again so that page 0 reflects any change.
     */
    private static void buildMenuOrder() {
        switch(menuOrderIndex) {
        case 0:
            if (getByteValueOne(22) > 0) {
                menuOrder[0] = new byte[]{4, 3, 5, 2};
            } else {
                menuOrder[0] = new byte[]{3, 5, 2};
            }
            break;
        case 1:
        case 3:
        default:
            return;
        case 2:
            menuOrder[2] = new byte[]{16, 15, 12, 5, 1, 2};
        }

    }

    /**
     * Carries out a chosen item. Items 2 and 17 switch screens (0 ends the game loop, 10 opens
     * options), 5 and 6 open the two help dialogs through pendingAction, 8 to 11 set the stored
     * sound level, and 12, 15 and 16 hand off to game modes or states.
     */
    private static void handleAction(int item) {
        int target;
        switch(item) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 7:
        case 13:
        case 14:
            return;
        case 2:
            target = 0;
            break;
        case 5:
            startTransition();
            pendingAction = 1;
            return;
        case 6:
            startTransition();
            pendingAction = 2;
            return;
        case 8:
            // Sound levels 1, 2, 3 and 0 are stored in settings byte 0; the write to storage waits
            // until the page is left.
            setLevelByte(0, 1);
            settingsDirty = true;
            buildMenuOrder();
            return;
        case 9:
            setLevelByte(0, 2);
            settingsDirty = true;
            buildMenuOrder();
            return;
        case 10:
            setLevelByte(0, 3);
            settingsDirty = true;
            buildMenuOrder();
            return;
        case 11:
            setLevelByte(0, 0);
            settingsDirty = true;
            buildMenuOrder();
            return;
        case 12:
            // A rank below 50 picks mode 3, 50 to 84 picks mode 4, and 85 or above goes to state
            // 11.
            if (GameScreen.rank < 85) {
            	GameScreen.queueMode(GameScreen.rank < 50 ? 3 : 4);
            } else {
                queueState(11);
            }
            return;
        case 15:
        	GameScreen.queueMode(2);
            return;
        case 16:
            queueState(8);
            return;
        case 17:
            target = 10;
            break;
        default:
            return;
        }

        gotoScreen(target);
    }

    /**
     * Hides every cell, then shows the soft keys as asked. Layouts 0 and 1 show the whole current
     * page, while layout 2 shows only the selected item.
     */
    private static final void updateButtons(boolean showLeft, boolean showRight, boolean showItems) {
        clearFocus();
        findSprite(Cell.ID_LEFT).visible = showLeft;
        findSprite(Cell.ID_RIGHT).visible = showRight;
        if (showItems) {
            byte prevId;
            switch(layout) {
            case 0:
            case 1:
                byte[] items;
                for(int index = (items = menuOrder[menuOrderListIndex]).length - 1; index >= 0; --index) {
                    sprites[items[index]].visible = true;
                }

                prevId = Cell.ID_PREV;
                break;
            case 2:
                sprites[menuOrder[menuOrderListIndex][selectedIndex]].visible = true;
                prevId = Cell.ID_PREV;
                break;
            default:
                return;
            }

            findSprite(prevId).visible = true;
            findSprite(Cell.ID_NEXT).visible = true;
        }
    }

    /**
     * Layout 1 only. scrollY moves a third of the remaining gap per frame, at least 6 and at most
     * 50 pixels, and is then clamped. For example, from 308 toward 191 the step is 117 * 21 / 64 =
     * 38.
     */
    private static void stepScroll() {
        switch(layout) {
        case 1:
            if (scrollY > scrollTarget) {
                scrollY -= Math.min(Math.max((scrollY - scrollTarget) * 21, 384), 3200) / 64;
                if (scrollY < scrollTarget) {
                    scrollY = scrollTarget;
                }
            } else if (scrollY < scrollTarget) {
                scrollY += Math.min(Math.max((scrollTarget - scrollY) * 21, 384), 3200) / 64;
                if (scrollY > scrollTarget) {
                    scrollY = scrollTarget;
                }
            }
        default:
        }
    }

    /**
     * Returns -1 when nothing happened, -2 when the menu is left from its entry page, or the item
     * number when an item without a page is chosen. Confirmations, closings and dialogs are staged
     * through pendingAction so that the next call sets up the new mode first.
     */
    public static int updateMenu() {
        if (pendingAction >= 0) {
            action = pendingAction;
            pendingAction = -1;
            dialog = null;
            String panelText;
            switch(action) {
            case 0:
                updateButtons(true, true, true);
                break;
            case 1:
                updateButtons(false, true, false);
                // Brings the two soft key cells down so they sit on the bottom edge above the
                // dialog.
                sprites[sprites.length - 1].moveTo(sprites[sprites.length - 1].x, screenHeight - sprites[sprites.length - 1].height);
                sprites[sprites.length - 2].moveTo(sprites[sprites.length - 2].x, screenHeight - sprites[sprites.length - 2].height);
                dialog = new Panel(0, screenWidth - 2, screenHeight - sprites[0].height, -1, -16777216, 0, 0);
                panelText = Painter.toText(Painter.readPakEntry("/menu.pak", 1));

                try {
                    // The /help resource is optional; if reading it fails, the dialog shows only
                    // the pak text.
                    panelText = panelText + "\n\n" + Painter.toText(Painter.readResource("/help"));
                } catch (Exception e) {
                }

                dialog.setText(panelText);
                break;
            case 2:
                updateButtons(false, true, false);
                sprites[sprites.length - 1].moveTo(sprites[sprites.length - 1].x, screenHeight - sprites[sprites.length - 1].height);
                sprites[sprites.length - 2].moveTo(sprites[sprites.length - 2].x, screenHeight - sprites[sprites.length - 2].height);
                dialog = new Panel(2, screenWidth - 2, screenHeight - sprites[0].height, -1, -16777216, 0, 0);
                dialog.setText(helpText);
                dialog.margin = 3;
                break;
            case 3:
                switch(layout) {
                case 0:
                    ringOffset = -7680;
                    ringRadius = 9600;
                    break;
                case 1:
                    updateButtons(true, true, true);
                    // The scroll starts at baseY and heads for the selected row's y, so the arrows
                    // glide up to it.
                    scrollTarget = baseY - (menuOrder[menuOrderListIndex].length - selectedIndex) * rowHeight;
                    scrollY = baseY;
                    slideOffset = 0;
                    break;
                default:
                    break;
                }
                break;
            case 4:
                switch(layout) {
                case 1:
                    scrollTarget = baseY;
                    break;
                default:
                    break;
                }
                break;
            case 5:
                updateButtons(true, true, false);
                sprites[sprites.length - 1].moveTo(sprites[sprites.length - 1].x, screenHeight - sprites[sprites.length - 1].height);
                sprites[sprites.length - 2].moveTo(sprites[sprites.length - 2].x, screenHeight - sprites[sprites.length - 2].height);
                dialog = new Panel(1, screenWidth - 2, screenHeight >> 1, -1, -16777216, 0, 1);
                dialog.setText(Painter.toText(Painter.readPakEntry("/menu.pak", 0)));
                break;
            default:
                break;
            }
        }

        byte result = -1;
        switch(action) {
        case 0:
            switch(layout) {
            case 0: {
                // Leaving the page is the 131072 key, or confirming on item 0.
                if (!isPressed(131072) && (menuOrder[menuOrderListIndex][selectedIndex] != 0 || !isPressed(327712))) {
                    if (isPressed(327712)) {
                        boolean found = false;

                        // Confirming an item that opens a built page closes the wheel before
                        // showing that page; any other item is acted on at once.
                        for(byte page = 0; page < menuOrderList.length; ++page) {
                            if (menuOrder[menuOrderListIndex][selectedIndex] == menuOrderList[page] && menuOrder[page] != null) {
                                targetPage = page;
                                targetIndex = 0;
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            waitFrames = 0;
                            action = 4;
                        } else {
                            result = menuOrder[menuOrderListIndex][selectedIndex];
                            handleAction(result);
                        }
                    } else if (isPressed(16400)) {
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = (byte)(menuOrder[menuOrderListIndex].length - 1);
                        }
                    } else if (isPressed(32832)) {
                        ++selectedIndex;
                        if (selectedIndex >= menuOrder[menuOrderListIndex].length) {
                            selectedIndex = 0;
                        }
                    }
                } else {
                    // Leaving a sub-page finds its parent page and selects the item that opened
                    // it. Leaving the entry page sets targetPage to -1, which makes the closing
                    // animation end with -2.
                    if (settingsDirty) {
                        settingsDirty = false;
                        saveData(0);
                    }

                    if (menuOrderListIndex != menuOrderIndex) {
                        search:
                        for(byte page = 0; page < menuOrder.length; ++page) {
                            if (menuOrder[page] != null) {
                                for(byte index = 0; index < menuOrder[page].length; ++index) {
                                    if (menuOrder[page][index] == menuOrderList[menuOrderListIndex]) {
                                        targetPage = page;
                                        targetIndex = index;
                                        break search;
                                    }
                                }
                            }
                        }

                        waitFrames = 0;
                    } else {
                        targetPage = -1;
                    }

                    pendingAction = 4;
                }

                // Angles are in 1/64 degree units; a full turn is 360 << 6.
                int targetAngle = (selectedIndex * 360 << 6) / menuOrder[menuOrderListIndex].length;
                int delta;
                // The difference is wrapped into plus or minus 180 degrees so the wheel takes the
                // short way round. For example, from 0 toward item 3 of 4 (17280) it turns back by
                // -5760 rather than forward.
                if ((delta = targetAngle - wheelAngle) > 180 << 6) {
                    delta -= 360 << 6;
                } else if (-delta > 180 << 6) {
                    delta += 360 << 6;
                }

                if (Math.abs(delta) <= 64) {
                    wheelAngle = targetAngle;
                } else if (delta >= 0) {
                    // Each frame moves a quarter of the gap, at least 1 and at most 18 degrees. A
                    // gap of -5760 moves -1152, leaving the angle at 21888 after wrapping.
                    wheelAngle += Math.min(Math.max(delta * 16 / 64, 64), 1152);
                    if (wheelAngle >= 360 << 6) {
                        wheelAngle -= 360 << 6;
                    }
                } else {
                    wheelAngle += Math.max(Math.min(delta * 16 / 64, -64), -1152);
                    if (wheelAngle < 0) {
                        wheelAngle += 360 << 6;
                    }
                }
                break;
            }
            case 1: {
                // Remembered so that the scroll target is recomputed only when the selection
                // changes.
                byte previous = selectedIndex;
                if (!isPressed(131072) && (menuOrder[menuOrderListIndex][selectedIndex] != 0 || !isPressed(327712))) {
                    if (isPressed(327712)) {
                        boolean found = false;

                        for(byte page = 0; page < menuOrderList.length; ++page) {
                            if (menuOrder[menuOrderListIndex][selectedIndex] == menuOrderList[page] && menuOrder[page] != null) {
                                targetPage = page;
                                targetIndex = 0;
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            pendingAction = 4;
                        } else {
                            pendingAction = 0;
                            result = menuOrder[menuOrderListIndex][selectedIndex];
                            handleAction(result);
                        }
                    } else if (isPressed(8448)) {
                        selectedIndex = (byte)(selectedIndex + 1);
                    } else if (isPressed(4100)) {
                        selectedIndex = (byte)(selectedIndex + menuOrder[menuOrderListIndex].length - 1);
                    }
                } else {
                    if (settingsDirty) {
                        settingsDirty = false;
                        saveData(0);
                    }

                    if (menuOrderListIndex != menuOrderIndex) {
                        search:
                        for(byte page = 0; page < menuOrder.length; ++page) {
                            if (menuOrder[page] != null) {
                                for(byte index = 0; index < menuOrder[page].length; ++index) {
                                    if (menuOrder[page][index] == menuOrderList[menuOrderListIndex]) {
                                        targetPage = page;
                                        targetIndex = index;
                                        break search;
                                    }
                                }
                            }
                        }
                    } else {
                        targetPage = -1;
                    }

                    pendingAction = 4;
                }

                if (previous != selectedIndex) {
                    // Wraps the selection. For example, with 4 items, 3 + 1 gives 0, and 0 + 3
                    // gives 3, one step back.
                    selectedIndex = (byte)(selectedIndex % menuOrder[menuOrderListIndex].length);
                    scrollTarget = baseY - (menuOrder[menuOrderListIndex].length - selectedIndex) * rowHeight;
                }

                stepScroll();
                break;
            }
            case 2: {
                // The arrows sit beside the selected item cell and bounce with the frame count.
                int bounce = 2 + (FixedMath.sin(Painter.frameCount << 10) * 2 >> 6);
                Cell center = sprites[3];
                Cell prev = sprites[sprites.length - 4];
                Cell next = sprites[sprites.length - 3];
                prev.x = (short)(center.x - prev.width - bounce);
                next.x = (short)(center.x + center.width + bounce);
                if (!isPressed(131072) && (menuOrder[menuOrderListIndex][selectedIndex] != 0 || !isPressed(327712))) {
                    // 32832 joins codes -4 and 5 with digit 6, and 16400 joins codes -3 and 2 with
                    // digit 4. Every change sets pendingAction 0 so the next call shows the newly
                    // selected cell.
                    if (!isPressed(32832)) {
                        if (!isPressed(16400)) {
                            if (isPressed(327712)) {
                                boolean found = false;

                                for(byte page = 0; page < menuOrderList.length; ++page) {
                                    if (menuOrder[menuOrderListIndex][selectedIndex] == menuOrderList[page] && menuOrder[page] != null) {
                                        menuOrderListIndex = page;
                                        selectedIndex = 0;
                                        found = true;
                                        break;
                                    }
                                }

                                pendingAction = 0;
                                if (!found) {
                                    result = menuOrder[menuOrderListIndex][selectedIndex];
                                    handleAction(result);
                                }
                            }
                        } else {
                            --selectedIndex;
                            if (selectedIndex < 0) {
                                selectedIndex = (byte)(menuOrder[menuOrderListIndex].length - 1);
                            }

                            pendingAction = 0;
                        }
                    } else {
                        ++selectedIndex;
                        if (selectedIndex >= menuOrder[menuOrderListIndex].length) {
                            selectedIndex = 0;
                        }

                        pendingAction = 0;
                    }
                } else {
                    if (settingsDirty) {
                        settingsDirty = false;
                        saveData(0);
                    }

                    // Layout 2 has no closing animation, so leaving the entry page returns -2 at
                    // once and leaving a sub-page switches to its parent straight away.
                    if (menuOrderListIndex == menuOrderIndex) {
                        result = -2;
                    } else {
                        search:
                        for(byte page = 0; page < menuOrder.length; ++page) {
                            if (menuOrder[page] != null) {
                                for(byte index = 0; index < menuOrder[page].length; ++index) {
                                    if (menuOrder[page][index] == menuOrderList[menuOrderListIndex]) {
                                        menuOrderListIndex = page;
                                        selectedIndex = index;
                                        pendingAction = 0;
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
            }
            break;
        case 1:
        case 2:
            // Closing covers the screen first. Layout 2 returns to idle with the soft keys sent
            // below the screen; the other layouts replay their opening animation.
            dialog.update();
            if (isPressed(131072)) {
                startTransition();
                if (layout == 2) {
                    pendingAction = 0;
                    sprites[sprites.length - 1].moveTo(sprites[sprites.length - 1].x, screenHeight + sprites[sprites.length - 1].height);
                    sprites[sprites.length - 2].moveTo(sprites[sprites.length - 2].x, screenHeight + sprites[sprites.length - 2].height);
                } else {
                    pendingAction = 3;
                }
            }
            break;
        case 3:
            switch(layout) {
            case 0: {
                // The wheel spins 18 degrees per frame while the ring eases to its open pose. Idle
                // begins once the pose is reached and the selected item is less than half a turn
                // ahead.
                wheelAngle += 1152;
                if (wheelAngle >= 23040) {
                    wheelAngle -= 23040;
                }

                int delta;
                if ((delta = (selectedIndex * 360 << 6) / menuOrder[menuOrderListIndex].length - wheelAngle) < 0) {
                    delta += 23040;
                }

                if (ringOffset == -3840 && ringRadius == 3840 && delta < 11520) {
                    action = 0;
                } else {
                    // Each value moves a quarter of its gap per frame, within limits. From the
                    // closed pose, the offset moves 256 to -7424 and the radius moves 320 to 9280.
                    ringOffset += Math.min(Math.max((-3840 - ringOffset) * 16 / 64, 64), 256);
                    if (ringOffset > -3840) {
                        ringOffset = -3840;
                    }

                    ringRadius -= Math.min(Math.max((ringRadius - 3840) * 16 / 64, 64), 320);
                    if (ringRadius < 3840) {
                        ringRadius = 3840;
                    }
                }
                break;
            }
            case 1:
                // The rows spread out by a third of the gap per frame, 3 to 20 pixels. With a
                // rowHeight of 39 the offset goes 0, 12, 20, and so on. Idle begins once the
                // spread is done and the scroll has settled.
                slideOffset += Math.min(Math.max((rowHeight - slideOffset) * 21, 192), 1280) / 64;
                if (slideOffset >= rowHeight) {
                    slideOffset = rowHeight;
                    if (scrollY != scrollTarget) {
                        stepScroll();
                    }

                    if (scrollY == scrollTarget) {
                        pendingAction = 0;
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 4:
            switch(layout) {
            case 0:
                wheelAngle += 1152;
                if (wheelAngle >= 23040) {
                    wheelAngle -= 23040;
                }

                // After the closed pose is reached, the menu waits until waitFrames reaches 3 (the
                // fourth such frame). It then either returns -2 or reopens on the target page.
                if (ringOffset == -7680 && ringRadius == 9600) {
                    if (waitFrames >= 3) {
                        if (targetPage == -1) {
                            result = -2;
                        } else {
                            selectedIndex = targetIndex;
                            menuOrderListIndex = targetPage;
                        }

                        pendingAction = 3;
                    }

                    ++waitFrames;
                    break;
                }

                ringOffset -= Math.min(Math.max((ringOffset - -7680) * 16 / 64, 64), 256);
                if (ringOffset < -7680) {
                    ringOffset = -7680;
                }

                ringRadius += Math.min(Math.max((9600 - ringRadius) * 16 / 64, 64), 320);
                if (ringRadius > 9600) {
                    ringRadius = 9600;
                }
                break;
            case 1:
                // Rows close up 20 pixels per frame while the scroll returns to baseY. Both must
                // finish before the page changes.
                slideOffset -= 20;
                stepScroll();
                if (slideOffset <= 0) {
                    slideOffset = 0;
                    if (scrollY == scrollTarget) {
                        if (targetPage == -1) {
                            result = -2;
                        } else {
                            selectedIndex = targetIndex;
                            menuOrderListIndex = targetPage;
                        }

                        pendingAction = 3;
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 5:
            // +1 for the 65536 key and -1 for the 131072 key; pressing both gives 0 and waits. +1
            // resets and saves record 1 and then opens screen 6, while -1 opens screen 2.
            byte choice = (byte)((!isPressed(65536) ? 0 : 1) + (!isPressed(131072) ? 0 : -1));
            byte target;
            if (choice == 1) {
                resetDefaults(1);
                saveData(1);
                target = 6;
            } else {
                if (choice != -1) {
                    break;
                }

                target = 2;
            }

            gotoScreen(target);
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Draws only what the cell overlay does not: it places layout 1's cells, or draws a dialog on
     * its own background.
     */
    public static void drawMenu(Graphics g) {
        int px;
        int py;
        switch(action) {
        case 0:
        case 3:
        case 4:
            byte[] order;
            int[] depths;
            switch(layout) {
            case 0:
                int[] diffs = new int[(order = new byte[menuOrder[menuOrderListIndex].length]).length];
                depths = new int[order.length];
                for(byte index = 0; index < order.length; ++index) {
                    order[index] = index;
                    // Adding 90 degrees and then taking it off inside cos leaves the depth as the
                    // cosine of the item's angle from the wheel.
                    diffs[index] = (index * 360 << 6) / order.length - wheelAngle + 90 * 64;
                    depths[index] = FixedMath.cos(diffs[index] - (90 * 64));
                }

                // A bubble sort by ascending depth that carries the item order with it; each pass
                // moves the largest remaining depth to the end.
                for(int pass = 1; pass < order.length; ++pass) {
                    for(int pos = 0; pos < order.length - pass; ++pos) {
                        if (depths[pos] > depths[pos + 1]) {
                            byte swapItem = order[pos];
                            order[pos] = order[pos + 1];
                            order[pos + 1] = swapItem;
                            int swapDepth = depths[pos];
                            depths[pos] = depths[pos + 1];
                            depths[pos + 1] = swapDepth;
                        }
                    }
                }
                break;
            case 1:
                int bounce = 2 + (FixedMath.sin(Painter.frameCount << 10) * 2 >> 6);
                Cell center = sprites[3];
                Cell prev = sprites[sprites.length - 4];
                Cell next = sprites[sprites.length - 3];
                prev.x = (short)(center.x - prev.width - bounce);
                next.x = (short)(center.x + center.width + bounce);
                prev.setY(scrollY);
                next.setY(scrollY);

                for(int index = (order = menuOrder[menuOrderListIndex]).length - 1; index >= 0; --index) {
                    // Each row sits slideOffset times its distance from the bottom above baseY.
                    // With 4 items, a rowHeight of 39 and a baseY of 308, item 0 is at 152 and
                    // item 3 at 269, matching the scroll target of each.
                    sprites[order[index]].setY(baseY - slideOffset * (order.length - index));
                }
                return;
            default:
                break;
            }

            return;
        case 1:
        case 2:
            fillScreen(g, -16617985);
            px = 2;
            py = 1;
            break;
        case 5:
            fillScreen(g, -16777216);
            // The confirmation dialog is centred horizontally and drawn at half the screen height.
            px = screenWidth - dialog.width >> 1;
            py = screenHeight >> 1;
            break;
        default:
            return;
        }

        dialog.draw(g, px, py);
    }
}
