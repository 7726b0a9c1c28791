/*
 * Lets the player pick the sound setting: entry loads the menu texts and puts the cursor on the
 * stored value, update moves the cursor or saves the choice, and draw lists the four items centred
 * on screen, marking the cursor and the stored value.
 */
import javax.microedition.lcdui.Graphics;

/** Screen 10: the sound setting (settings byte 0: off, low, middle, high), menu texts 8 to 11. */
public final class OptionsScreen implements Drawable {
    /** Menu items 8 to 11 set the byte to these values. */
    private static final byte[] VALUES = new byte[]{1, 2, 3, 0};
    private String[] texts;
    private int cursor;

    public void enterState() {
        texts = Painter.split(Painter.readPakEntry("/menu.pak", 2), '\n');
        // Stops at the item whose value equals the stored byte.
        for (cursor = 0; VALUES[cursor] != GameCanvas.getLevelByte(0); cursor++) {
        }
    }

    public void update() {
        if (GameCanvas.isPressed(4100)) {
            // Adding the length first keeps the result non-negative: from 0, (0 + 4 - 1) % 4 gives
            // 3, the last item.
            cursor = (cursor + VALUES.length - 1) % VALUES.length;
        } else if (GameCanvas.isPressed(8448)) {
            cursor = (cursor + 1) % VALUES.length;
        } else if (GameCanvas.isPressed(327712)) {
            GameCanvas.setLevelByte(0, VALUES[cursor]);
            GameCanvas.saveData(0);
        } else if (GameCanvas.isPressed(131072)) {
            GameCanvas.stopSound();
            GameCanvas.gotoScreen(2);
        }
    }

    public void draw(Graphics g) {
        GameCanvas.fillScreen(g, -16617985);
        // Subtraction binds before the shift: height 320 and fontHeight 12 give (320 - 64) >> 1 =
        // 128.
        int top = GameCanvas.screenHeight - VALUES.length * (Painter.fontHeight + 4) >> 1;
        for (int i = 0; i < VALUES.length; i++) {
            boolean chosen = VALUES[i] == GameCanvas.getLevelByte(0);
            Painter.drawText(g, (i == cursor ? "> " : "") + texts[8 + i] + (chosen ? " *" : ""), i == cursor ? -256 : -1, -16777216, 0, top + i * (Painter.fontHeight + 4), GameCanvas.screenWidth, 0, 0, Graphics.HCENTER | Graphics.TOP);
        }
        Painter.drawText(g, texts[19], -1, -16777216, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
