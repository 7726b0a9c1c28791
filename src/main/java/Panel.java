import javax.microedition.lcdui.Graphics;

/** A box of wrapped text that the player pages through with the keys in keyMasks. */
public final class Panel {
    public final int style;
    public final int width;
    public final int height;
    public int textColor;
    public final int backColor;
    public final int align;
    public int selectedLine;
    public int margin = 2;
    /** Keys for: previous page, next page, previous page, next page or done. */
    public int[] keyMasks = new int[]{4100, 8448, 16400, 327712};
    private String[] lines = new String[0];
    private int firstLine;
    private boolean done = true;

    public Panel(int style, int width, int height, int textColor, int backColor, int firstLine, int align) {
        this.style = style;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.backColor = backColor;
        this.firstLine = firstLine;
        this.align = align;
    }

    public void setText(String text) {
        lines = Painter.wrap(text, width - 2 * margin);
        firstLine = 0;
        done = false;
    }

    private int pageLines() {
        return Math.max(1, (height - 2 * margin) / Painter.fontHeight);
    }

    /** Pages with the keys; the last key on the last page ends the text. */
    public void update() {
        int page = pageLines();
        if (GameCanvas.isPressed(keyMasks[0]) || GameCanvas.isPressed(keyMasks[2])) {
            firstLine = Math.max(0, firstLine - page);
        } else if (GameCanvas.isPressed(keyMasks[1]) || GameCanvas.isPressed(keyMasks[3])) {
            if (firstLine + page < lines.length) {
                firstLine += page;
            } else if (GameCanvas.isPressed(keyMasks[3])) {
                done = true;
            }
        }
    }

    /** Takes this frame's keys, then tells whether the reader has finished the text. */
    public boolean isDone() {
        if (!done) {
            update();
        }
        return done;
    }

    public void draw(Graphics g, int x, int y) {
        if (style != 0) {
            Painter.fillRect(g, x, y, width, height, backColor);
            Painter.drawRect(g, x, y, width, height, 1, textColor);
        } else {
            Painter.fillRect(g, x, y, width, height, backColor);
        }
        int page = pageLines();
        for (int i = 0; i < page && firstLine + i < lines.length; i++) {
            int line = firstLine + i;
            int color = line == selectedLine ? -256 : textColor;
            if (align == 1) {
                Painter.drawText(g, lines[line], color, -1, x, y + margin + i * Painter.fontHeight, width, Painter.fontHeight, 0, Graphics.HCENTER | Graphics.TOP);
            } else {
                Painter.drawText(g, lines[line], color, -1, x + margin, y + margin + i * Painter.fontHeight, width, Painter.fontHeight, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
