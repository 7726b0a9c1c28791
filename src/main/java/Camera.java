/** The view onto the level: which world area shows, where on the screen, and its shake. */
public final class Camera {
    /** World coordinates of the view's top-left corner. */
    public int left;
    public int top;
    /** The view's size in pixels. */
    public int width;
    public int height;
    /** The screen position of the view's top-left corner. */
    public int screenX;
    public int screenY;
    /** How far right of left the view reaches: the width set by setSize. */
    public int rangeX;
    /** The map size in pixels; the view is kept inside it. */
    private final int mapWidth;
    private final int mapHeight;
    private int shakeAxes;
    private int shakeAmount;
    private int shakeTicks;

    public Camera(int mapWidth, int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    /** Where the view sits on the screen. */
    public void setOrigin(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        rangeX = width;
    }

    /** The world point shown at the view's top-left corner. */
    public void setOffset(int x, int y) {
        left = x;
        top = y;
    }

    /** Puts the view's centre on the world point (x, y) at once, kept inside the map. */
    public void centerOn(int x, int y) {
        left = x - (width >> 1);
        top = y - (height >> 1);
        keepInside();
    }

    /**
     * Moves the view's centre toward the world point (x, y) by percentX and percentY of the
     * distance on each axis (at least a pixel while it is not there), kept inside the map, then
     * applies any shake.
     */
    public void scrollTo(int x, int y, int percentX, int percentY) {
        left += step(x - (width >> 1) - left, percentX);
        top += step(y - (height >> 1) - top, percentY);
        keepInside();
        if (shakeTicks > 0) {
            // Alternates sides each tick and fades out over the shake's length.
            int amount = shakeAmount * shakeTicks / (shakeTicks + 1);
            int offset = (shakeTicks & 1) == 0 ? amount : -amount;
            if ((shakeAxes & 1) != 0) {
                top += offset;
            }
            if ((shakeAxes & 2) != 0) {
                left += offset;
            }
            shakeTicks--;
        }
    }

    /** Keeps the view inside the map; where the map is smaller than the view, at its top-left. */
    private void keepInside() {
        left = Math.max(0, Math.min(left, mapWidth - width));
        top = Math.max(0, Math.min(top, mapHeight - height));
    }

    private static int step(int distance, int percent) {
        int move = distance * percent / 100;
        if (move == 0 && distance != 0 && percent > 0) {
            move = distance > 0 ? 1 : -1;
        }
        return move;
    }

    /** Shakes the view: axes 1 up and down, 2 sideways, 3 both; amount pixels for ticks scrolls. */
    public void shake(int axes, int amount, int ticks) {
        shakeAxes = axes;
        shakeAmount = amount;
        shakeTicks = ticks;
    }

    public int toScreenX(int x) {
        return x - left + screenX;
    }

    public int toScreenY(int y) {
        return y - top + screenY;
    }

    /** True if box 0 of s (its position when the box is empty) lies wholly outside the view. */
    public boolean isOutside(Sprite s) {
        Geometry box = s.box;
        int x1 = s.x;
        int y1 = s.y;
        int x2 = x1 + 1;
        int y2 = y1 + 1;
        if (box.width(0) > 0 && box.height(0) > 0) {
            x1 += box.offsetX(0);
            y1 += box.offsetY(0);
            x2 = x1 + box.width(0);
            y2 = y1 + box.height(0);
        }
        return x2 <= left || x1 >= left + width || y2 <= top || y1 >= top + height;
    }
}
