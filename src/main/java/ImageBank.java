import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image sheet: images (tiles) and the numbered frames drawn from them. */
public final class ImageBank {
    /** The images in the order they were added; GameScreen draws window frames from [2] and [3]. */
    public Image[] tiles = new Image[0];
    /**
     * Five values per frame: image, x, y, width, height. While it is empty, frame i is the whole
     * of image i (the UI sheet); a sprite sheet cuts its frames with addFrame.
     */
    private short[] rects = new short[0];

    /** Appends an image. Without cut frames, the image is also the next frame. */
    public void add(Image image) {
        Image[] grown = new Image[tiles.length + 1];
        System.arraycopy(tiles, 0, grown, 0, tiles.length);
        grown[tiles.length] = image;
        tiles = grown;
    }

    /** Appends a frame cut from tiles[image]: the width by height rectangle at (x, y). */
    public void addFrame(int image, int x, int y, int width, int height) {
        short[] grown = new short[rects.length + 5];
        System.arraycopy(rects, 0, grown, 0, rects.length);
        grown[rects.length] = (short) image;
        grown[rects.length + 1] = (short) x;
        grown[rects.length + 2] = (short) y;
        grown[rects.length + 3] = (short) width;
        grown[rects.length + 4] = (short) height;
        rects = grown;
    }

    public int frameWidth(int frame) {
        return rects.length == 0 ? tiles[frame].getWidth() : rects[frame * 5 + 3];
    }

    public int frameHeight(int frame) {
        return rects.length == 0 ? tiles[frame].getHeight() : rects[frame * 5 + 4];
    }

    /** Draws the frame with its top-left corner at (x, y). */
    public void drawFrame(Graphics g, int frame, int x, int y) {
        drawPart(g, frame, x, y, frameWidth(frame), frameHeight(frame), 0);
    }

    /** Draws the frame turned by a Sprite transform (2 is the mirror), top-left at (x, y). */
    public void drawFrameTransformed(Graphics g, int frame, int x, int y, int transform) {
        drawPart(g, frame, x, y, frameWidth(frame), frameHeight(frame), transform);
    }

    /**
     * Draws the top-left width by height part of the frame (a gauge fill), turned by transform,
     * with its top-left corner at (x, y). An empty part draws nothing.
     */
    public void drawPart(Graphics g, int frame, int x, int y, int width, int height, int transform) {
        width = Math.min(width, frameWidth(frame));
        height = Math.min(height, frameHeight(frame));
        if (width <= 0 || height <= 0) {
            return;
        }
        Image image;
        int sx;
        int sy;
        if (rects.length == 0) {
            image = tiles[frame];
            sx = 0;
            sy = 0;
        } else {
            image = tiles[rects[frame * 5]];
            sx = rects[frame * 5 + 1];
            sy = rects[frame * 5 + 2];
        }
        g.drawRegion(image, sx, sy, width, height, transform, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the frame turned by transform and placed in the area at (x, y), areaWidth by
     * areaHeight, by a Graphics anchor: LEFT, HCENTER or RIGHT with TOP, VCENTER or BOTTOM.
     */
    public void drawAligned(Graphics g, int frame, int x, int y, int areaWidth, int areaHeight, int transform, int anchor) {
        boolean turned = transform >= 4;
        int width = turned ? frameHeight(frame) : frameWidth(frame);
        int height = turned ? frameWidth(frame) : frameHeight(frame);
        drawPart(g, frame, Painter.anchorX(x, areaWidth, width, anchor), Painter.anchorY(y, areaHeight, height, anchor), frameWidth(frame), frameHeight(frame), transform);
    }
}
