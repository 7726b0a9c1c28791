import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: pak files, text, drawing, random numbers, bit fields and the record store.
 * A pak file is a short entry count, then for each entry an int length and its bytes.
 */
public final class Painter {
    public static MIDlet midlet;
    public static int frameCount;
    public static int loadProgress;
    public static int fontHeight;
    private static Font font = Font.getDefaultFont();
    private static byte[][] pak;
    private static final Random random = new Random();
    private static final String RECORD_STORE = "save";

    public static void openPak(String name) {
        pak = readPak(name);
    }

    public static void closePak() {
        pak = null;
    }

    /** An entry of the pak that openPak opened. */
    public static byte[] readEntry(int index) {
        return pak[index];
    }

    public static byte[] readPakEntry(String name, int index) {
        return readPak(name)[index];
    }

    private static byte[][] readPak(String name) {
        try {
            DataInputStream in = new DataInputStream(Painter.class.getResourceAsStream(name));
            byte[][] entries = new byte[in.readShort()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[in.readInt()];
                in.readFully(entries[i]);
            }
            in.close();
            return entries;
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    public static byte[] readResource(String name) throws IOException {
        InputStream in = Painter.class.getResourceAsStream(name);
        byte[] buffer = new byte[1024];
        byte[] data = new byte[0];
        int count;
        while ((count = in.read(buffer)) > 0) {
            byte[] grown = new byte[data.length + count];
            System.arraycopy(data, 0, grown, 0, data.length);
            System.arraycopy(buffer, 0, grown, data.length, count);
            data = grown;
        }
        in.close();
        return data;
    }

    public static Image loadImage(int index) {
        byte[] data = readEntry(index);
        return Image.createImage(data, 0, data.length);
    }

    /** Texts are stored as UTF-8. */
    public static String toText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    public static String[] split(byte[] data, char separator) {
        String text = toText(data);
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Breaks text into lines no wider than width, at newlines and where a line is full. */
    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = ++i;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            } else {
                i++;
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** 1 when the two texts are the same, else 0. */
    public static int compareText(String a, String b) {
        return a != null && a.equals(b) ? 1 : 0;
    }

    public static void setFont(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    /** The left edge of something width wide, anchored in the area from x by Graphics anchor bits. */
    static int anchorX(int x, int areaWidth, int width, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + areaWidth - width;
        }
        return (anchor & Graphics.HCENTER) != 0 ? x + (areaWidth - width >> 1) : x;
    }

    static int anchorY(int y, int areaHeight, int height, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y + areaHeight - height;
        }
        return (anchor & Graphics.VCENTER) != 0 ? y + (areaHeight - height >> 1) : y;
    }

    /**
     * Draws text anchored in the area at x, y; outline -1 draws none, and a non-zero shadow is
     * drawn one pixel down and right.
     */
    public static void drawText(Graphics g, String text, int color, int outline, int x, int y, int areaWidth, int areaHeight, int shadow, int anchor) {
        g.setFont(font);
        x = anchorX(x, areaWidth, font.stringWidth(text), anchor);
        y = anchorY(y, areaHeight, font.getHeight(), anchor);
        if (shadow != 0) {
            g.setColor(shadow);
            g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        }
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Draws the digits of text from a sheet, frame set * 10 + digit, gap pixels apart. */
    public static void drawNumber(Graphics g, ImageBank sheet, int set, char first, int gap, String text, int x, int y, int areaWidth, int areaHeight, int anchor) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < text.length(); i++) {
            int frame = set * 10 + text.charAt(i) - first;
            width += sheet.frameWidth(frame) + (i > 0 ? gap : 0);
            height = Math.max(height, sheet.frameHeight(frame));
        }
        x = anchorX(x, areaWidth, width, anchor);
        y = anchorY(y, areaHeight, height, anchor);
        for (int i = 0; i < text.length(); i++) {
            int frame = set * 10 + text.charAt(i) - first;
            sheet.drawFrame(g, frame, x, y);
            x += sheet.frameWidth(frame) + gap;
        }
    }

    /** Fills a rectangle; a colour with alpha below 255 is blended. */
    public static void fillRect(Graphics g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (argb >>> 24 == 255) {
            g.setColor(argb);
            g.fillRect(x, y, width, height);
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        // A scan length of 0 draws the one row on every line.
        g.drawRGB(row, 0, 0, x, y, width, height, true);
    }

    public static void drawRect(Graphics g, int x, int y, int width, int height, int thickness, int color) {
        g.setColor(color);
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
    }

    /** Covers the area with the image turned by a Sprite transform, repeated as needed. */
    public static void drawImage(Graphics g, Image image, int x, int y, int width, int height, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        boolean turned = transform >= 4;
        int stepX = turned ? image.getHeight() : image.getWidth();
        int stepY = turned ? image.getWidth() : image.getHeight();
        for (int ty = y; ty < y + height; ty += stepY) {
            for (int tx = x; tx < x + width; tx += stepX) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, tx, ty, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A beam from one point to another: width pixels of colour fading from outer to inner
     * alpha (of 100) toward the core; flicker 1 hides the core on odd frames.
     */
    public static void drawBeam(Graphics g, int x1, int y1, int x2, int y2, int outer, int inner, int width, int color, int flicker) {
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        for (int i = width / 2; i > 0; i--) {
            int alpha = (outer + (inner - outer) * (width / 2 - i) / Math.max(1, width / 2)) * 255 / 100;
            int c = alpha << 24 | color & 16777215;
            for (int side = -1; side <= 1; side += 2) {
                int dx = steep ? i * side : 0;
                int dy = steep ? 0 : i * side;
                drawLine(g, x1 + dx, y1 + dy, x2 + dx, y2 + dy, c);
            }
        }
        if (flicker == 0 || (frameCount & 1) == 0) {
            g.setColor(color);
            g.drawLine(x1, y1, x2, y2);
        }
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        int[] pixel = new int[]{argb};
        for (int i = 0; i <= steps; i++) {
            int px = steps == 0 ? x1 : x1 + (x2 - x1) * i / steps;
            int py = steps == 0 ? y1 : y1 + (y2 - y1) * i / steps;
            if (px >= 0 && py >= 0 && px < GameCanvas.screenWidth && py < GameCanvas.screenHeight) {
                g.drawRGB(pixel, 0, 1, px, py, 1, 1, true);
            }
        }
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max) {
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    public static int extractBits(int value, int mask, int shift) {
        return (value & mask) >> shift;
    }

    public static boolean hasBits(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The cell of a coordinate, cells size pixels wide. */
    public static int toCell(int value, int size) {
        return value / size;
    }

    /** Inserts one empty row at index (change 1) or removes the row at index (change -1). */
    public static int[][] resize(int[][] rows, int index, int change) {
        int[][] result = new int[rows.length + change][];
        if (change > 0) {
            System.arraycopy(rows, 0, result, 0, index);
            System.arraycopy(rows, index, result, index + change, rows.length - index);
        } else {
            System.arraycopy(rows, 0, result, 0, index);
            System.arraycopy(rows, index - change, result, index, rows.length - index + change);
        }
        return result;
    }

    /** Record i of the game's record store, or null when there is none. */
    public static byte[] loadRecord(int i) {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            byte[] data = store.getNumRecords() > i ? store.getRecord(i + 1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(int i, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            while (store.getNumRecords() <= i) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(i + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
