/** The rectangles of one sprite frame (boxes 0..7 and attachment points) as offsets from its position. */
public final class Geometry {
    /** Four values per rectangle: left offset, top offset, width, height. */
    private final short[] rects;

    /** rects holds left, top, width and height of each rectangle in turn. */
    public Geometry(short[] rects) {
        this.rects = rects;
    }

    /** The left x offset of rectangle i from the sprite's x; 0 for a rectangle the frame lacks. */
    public int offsetX(int i) {
        return value(i, 0);
    }

    /** The top y offset of rectangle i from the sprite's y (negative above the foot line). */
    public int offsetY(int i) {
        return value(i, 1);
    }

    public int width(int i) {
        return value(i, 2);
    }

    public int height(int i) {
        return value(i, 3);
    }

    /** offsetY(i) + height(i): the first row below rectangle i. */
    public int bottom(int i) {
        return value(i, 1) + value(i, 3);
    }

    private int value(int i, int field) {
        int index = i * 4 + field;
        return i >= 0 && index < rects.length ? rects[index] : 0;
    }

    /**
     * True if the segment from (x1, y1) to (x2, y2) touches the rectangle at (rx, ry), rw by rh
     * pixels. An empty rectangle is never hit.
     */
    public static boolean lineHitsRect(int rx, int ry, int rw, int rh, int x1, int y1, int x2, int y2) {
        if (rw <= 0 || rh <= 0) {
            return false;
        }
        int right = rx + rw - 1;
        int bottom = ry + rh - 1;
        if (inside(x1, y1, rx, ry, right, bottom) || inside(x2, y2, rx, ry, right, bottom)) {
            return true;
        }
        return crosses(x1, y1, x2, y2, rx, ry, right, ry)
                || crosses(x1, y1, x2, y2, rx, bottom, right, bottom)
                || crosses(x1, y1, x2, y2, rx, ry, rx, bottom)
                || crosses(x1, y1, x2, y2, right, ry, right, bottom);
    }

    private static boolean inside(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /** True if segment a-b and segment c-d share a point. */
    private static boolean crosses(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long d1 = side(cx, cy, dx, dy, ax, ay);
        long d2 = side(cx, cy, dx, dy, bx, by);
        long d3 = side(ax, ay, bx, by, cx, cy);
        long d4 = side(ax, ay, bx, by, dx, dy);
        if ((d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0) && (d3 > 0 && d4 < 0 || d3 < 0 && d4 > 0)) {
            return true;
        }
        return d1 == 0 && between(cx, cy, dx, dy, ax, ay)
                || d2 == 0 && between(cx, cy, dx, dy, bx, by)
                || d3 == 0 && between(ax, ay, bx, by, cx, cy)
                || d4 == 0 && between(ax, ay, bx, by, dx, dy);
    }

    /** The cross product telling on which side of line p-q the point r lies. */
    private static long side(int px, int py, int qx, int qy, int rx, int ry) {
        return (long) (qx - px) * (ry - py) - (long) (qy - py) * (rx - px);
    }

    /** For r on the line p-q: true if r lies within the segment's bounding box. */
    private static boolean between(int px, int py, int qx, int qy, int rx, int ry) {
        return rx >= Math.min(px, qx) && rx <= Math.max(px, qx) && ry >= Math.min(py, qy) && ry <= Math.max(py, qy);
    }
}
