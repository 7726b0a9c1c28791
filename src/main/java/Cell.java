import javax.microedition.lcdui.Graphics;

/** A labelled box on screen: a menu item, a menu arrow or a soft key. */
public final class Cell {
    /** Ids of the soft keys and arrows; menu items use 0 to -17. */
    public static final int ID_LEFT = 100;
    public static final int ID_RIGHT = 101;
    public static final int ID_PREV = 102;
    public static final int ID_NEXT = 103;
    public final int id;
    public final String text;
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible = true;

    public Cell(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public static Cell[] grow(Cell[] cells, int size, int extra) {
        Cell[] grown = new Cell[size + extra];
        System.arraycopy(cells, 0, grown, 0, Math.min(size, cells.length));
        return grown;
    }

    public void setSize(int width, int height) {
        this.width = (short) width;
        this.height = (short) height;
    }

    /** Places the cell in the area at x, y by the Graphics anchor bits. */
    public void place(int x, int y, int areaWidth, int areaHeight, int anchor) {
        moveTo(Painter.anchorX(x, areaWidth, width, anchor), Painter.anchorY(y, areaHeight, height, anchor));
    }

    public void moveTo(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void setY(int y) {
        this.y = (short) y;
    }

    public void draw(Graphics g) {
        if (visible) {
            Painter.drawText(g, text, -1, -16777216, x, y, width, height, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
