import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Data read here (all numbers big-endian, as DataInputStream reads them):
 *
 * /sprites.pak, a Painter pak. Entry 0: the sheet table, then the templates.
 *   byte  sheetCount, then per sheet:
 *       byte  png          pak entry holding the sheet's PNG
 *       short frameCount   then frameCount x (short x, y, w, h): the frames cut from the PNG;
 *                          0 frames makes the whole PNG frame 0
 *   short templateCount (41), then the template records described in Sprite.java.
 *   Entries 1 and up: the PNG images.
 *
 * /tiles.pak, a Painter pak: entry n is the PNG of tile set n, cut into tileWidth x tileHeight
 *   cells, left to right and top to bottom; cell k is tile image k + 1.
 *
 * /l<id>.bin, one level (ids 0, 3, 7, 9, 12, 15, 18, 20, 25 and the world map 26):
 *   byte  tileWidth, tileHeight   pixels
 *   short cols, rows              map size in tiles
 *   byte  tileSet                 entry of /tiles.pak, -1 for none
 *   int   background              0xRRGGBB drawn behind the tiles
 *   byte  layerCount              1 or 2, then per layer cols * rows ints, row by row:
 *                                 layer 0 is the play layer, layer 1 a backdrop drawn first
 *   byte  codeCount               then codeCount ints: the tile value setTile writes for code
 *                                 0, 1, ...; code -1 writes 0
 *   short objectCount             then objectCount x 5 shorts {template, col, row, param, subtype}
 *
 * A tile value:
 *   bits 0-3   shape: 0 empty; odd values solid; 2 platform (a floor from above only);
 *              slopes, floors from above whose height runs across the tile:
 *              4 steep, rising to the right; 6 steep, falling to the right;
 *              8 and 10 gentle rising (lower half, upper half); 12 and 14 gentle falling
 *              (upper half, lower half)
 *   bit  8     0x100 brick: broken or bumped from below
 *   bit  9     0x200 hidden block: turns into code 3 when hit from below
 *   bit 10     0x400 hurts the player
 *   bit 13     0x2000 no crouching here
 *   bits 16-30 tile image, 0 for none (else cell image - 1 of the tile set)
 */

/** The level: tile map, sprite templates, the live sprites by group, tile collision and the camera. */
public final class Collider {
    /** moveAndCollide result bits. */
    private static final int FLOOR = 1;
    private static final int WALL_LEFT = 2;
    private static final int WALL_RIGHT = 4;
    private static final int CEILING = 8;
    private static final int ON_SLOPE = 16;
    private static final int ON_PLATFORM = 32;
    private static final int ON_SPRITE = 64;
    private static final int GROUPS = 10;
    /** The lowest pixel rows of a ground box that a sideways move may climb over. */
    private static final int STEP = 3;

    /** The tile size in pixels. */
    public byte tileWidth = 16;
    public byte tileHeight = 16;
    /** The map size in tiles. */
    public int mapCols;
    public int mapRows;
    /** The map size in pixels. */
    public int mapWidth;
    public int mapHeight;
    /** The play layer. */
    public TileMap tileMap;
    /** The sprite templates of /sprites.pak; sprites are copies of them. */
    public Sprite[] templates;
    /** The live sprites, by group. Changes replace a group's array, so a loop over an old array is safe. */
    public Sprite[][] spriteGroups = new Sprite[GROUPS][];
    /** The view; null until createCamera. */
    public Camera camera;
    private int[] backdrop;
    private int background;
    private int[] codeTiles = new int[0];
    private ImageBank tileSet;
    private int tileCount;
    private short[][] objects = new short[0][];
    private int marginCols;
    private int marginRows;

    public Collider() {
        clearObjects();
    }

    /**
     * Loads level id and, the first time, the sprite templates. Returns the level's object
     * entries {template, col, row, param, subtype}. Painter.loadProgress goes from from to to.
     */
    public short[][] loadLevel(int id, int from, int to) {
        Painter.loadProgress = from;
        try {
            if (templates == null) {
                loadTemplates();
            }
            Painter.loadProgress = from + (to - from) / 2;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Painter.readResource("/l" + id + ".bin")));
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            mapCols = in.readUnsignedShort();
            mapRows = in.readUnsignedShort();
            mapWidth = mapCols * tileWidth;
            mapHeight = mapRows * tileHeight;
            int set = in.readByte();
            background = in.readInt();
            int layerCount = in.readUnsignedByte();
            tileMap = new TileMap(readLayer(in));
            backdrop = layerCount > 1 ? readLayer(in) : null;
            for (int i = 2; i < layerCount; i++) {
                readLayer(in);
            }
            Painter.loadProgress = from + (to - from) * 3 / 4;
            codeTiles = new int[in.readUnsignedByte()];
            for (int i = 0; i < codeTiles.length; i++) {
                codeTiles[i] = in.readInt();
            }
            short[][] entries = new short[in.readUnsignedShort()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new short[5];
                for (int j = 0; j < 5; j++) {
                    entries[i][j] = in.readShort();
                }
            }
            in.close();
            loadTileSet(set);
            Painter.loadProgress = to;
            return entries;
        } catch (IOException e) {
            throw new RuntimeException("level " + id);
        }
    }

    private int[] readLayer(DataInputStream in) throws IOException {
        int[] layer = new int[mapCols * mapRows];
        for (int i = 0; i < layer.length; i++) {
            layer[i] = in.readInt();
        }
        return layer;
    }

    private void loadTemplates() throws IOException {
        Painter.openPak("/sprites.pak");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Painter.readEntry(0)));
            ImageBank[] sheets = new ImageBank[in.readUnsignedByte()];
            for (int s = 0; s < sheets.length; s++) {
                sheets[s] = new ImageBank();
                sheets[s].add(Painter.loadImage(in.readUnsignedByte()));
                int frameCount = in.readUnsignedShort();
                for (int f = 0; f < frameCount; f++) {
                    sheets[s].addFrame(0, in.readShort(), in.readShort(), in.readShort(), in.readShort());
                }
            }
            Sprite[] loaded = new Sprite[in.readUnsignedShort()];
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = new Sprite(in, sheets, i);
            }
            templates = loaded;
        } finally {
            Painter.closePak();
        }
    }

    private void loadTileSet(int set) {
        tileSet = null;
        tileCount = 0;
        if (set < 0) {
            return;
        }
        byte[] png = Painter.readPakEntry("/tiles.pak", set);
        Image image = Image.createImage(png, 0, png.length);
        tileSet = new ImageBank();
        tileSet.add(image);
        for (int y = 0; y + tileHeight <= image.getHeight(); y += tileHeight) {
            for (int x = 0; x + tileWidth <= image.getWidth(); x += tileWidth) {
                tileSet.addFrame(0, x, y, tileWidth, tileHeight);
                tileCount++;
            }
        }
    }

    /** Keeps the level's entries for collectRegion, which widens every query by the margins in tiles. */
    public void placeObjects(short[][] entries, int marginCols, int marginRows) {
        objects = entries;
        this.marginCols = marginCols;
        this.marginRows = marginRows;
    }

    /**
     * The kept entries, other than template 0 (the player, and entries used up), whose tile lies
     * within halfCols columns and halfRows rows (plus the margins) of the tile at pixel (x, y).
     */
    public short[][] collectRegion(int x, int y, int halfCols, int halfRows) {
        int col = cell(x, tileWidth);
        int row = cell(y, tileHeight);
        int count = 0;
        for (int i = 0; i < objects.length; i++) {
            if (inRegion(objects[i], col, row, halfCols, halfRows)) {
                count++;
            }
        }
        short[][] found = new short[count][];
        for (int i = objects.length - 1; i >= 0; i--) {
            if (inRegion(objects[i], col, row, halfCols, halfRows)) {
                found[--count] = objects[i];
            }
        }
        return found;
    }

    private boolean inRegion(short[] entry, int col, int row, int halfCols, int halfRows) {
        return entry[0] != 0 && Math.abs(entry[1] - col) <= halfCols + marginCols && Math.abs(entry[2] - row) <= halfRows + marginRows;
    }

    /** Empties every group. */
    public void clearObjects() {
        for (int g = 0; g < GROUPS; g++) {
            spriteGroups[g] = new Sprite[0];
        }
    }

    public void createCamera() {
        camera = new Camera(mapWidth, mapHeight);
    }

    public void releaseCamera() {
        camera = null;
    }

    public void addToGroup(int group, Sprite s) {
        Sprite[] list = spriteGroups[group];
        Sprite[] grown = new Sprite[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = s;
        spriteGroups[group] = grown;
    }

    /** Adds s to its own group. */
    public void addSprite(Sprite s) {
        addToGroup(s.group, s);
    }

    /** Removes entry index of a group; an index past the end removes nothing. */
    public void removeAt(int group, int index) {
        Sprite[] list = spriteGroups[group];
        if (index < 0 || index >= list.length) {
            return;
        }
        Sprite[] shrunk = new Sprite[list.length - 1];
        System.arraycopy(list, 0, shrunk, 0, index);
        System.arraycopy(list, index + 1, shrunk, index, list.length - index - 1);
        spriteGroups[group] = shrunk;
    }

    /** Removes s from a group. */
    public void recycle(int group, Sprite s) {
        Sprite[] list = spriteGroups[group];
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i] == s) {
                removeAt(group, i);
                return;
            }
        }
    }

    /** Removes s from its own group. */
    public void destroy(Sprite s) {
        recycle(s.group, s);
    }

    /**
     * True if box boxA of a and box boxB of b overlap; with touching, sharing an edge counts
     * too. An empty box overlaps nothing.
     */
    public static boolean overlaps(Sprite a, int boxA, Sprite b, int boxB, boolean touching) {
        Geometry ga = a.box;
        Geometry gb = b.box;
        int aw = ga.width(boxA);
        int ah = ga.height(boxA);
        int bw = gb.width(boxB);
        int bh = gb.height(boxB);
        if (aw <= 0 || ah <= 0 || bw <= 0 || bh <= 0) {
            return false;
        }
        int ax = a.x + ga.offsetX(boxA);
        int ay = a.y + ga.offsetY(boxA);
        int bx = b.x + gb.offsetX(boxB);
        int by = b.y + gb.offsetY(boxB);
        if (touching) {
            return ax <= bx + bw && bx <= ax + aw && ay <= by + bh && by <= ay + ah;
        }
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    /**
     * Moves s by its speed, stopped by solid tiles and, from above, by platforms; zeroes the
     * blocked speed. Returns the sides it met: 1 floor, 2 wall on the left, 4 wall on the right,
     * 8 ceiling (1 comes with 16 on a slope, 32 on a platform, 64 on a sprite). out[0], when
     * out is given, gets the shape of the last tile met. With testOnly nothing changes. An empty
     * box 0 meets nothing.
     */
    public int moveAndCollide(Sprite s, int[] out, boolean testOnly) {
        return sweep(s, out, testOnly, false, s.speedX, s.speedY, true);
    }

    /** moveAndCollide; with ground, slopes and the box 0 tops of carriesPlayer sprites (across their box 1) are floors too. */
    public int moveAndCollide(Sprite s, int[] out, boolean testOnly, boolean ground) {
        return sweep(s, out, testOnly, ground, s.speedX, s.speedY, true);
    }

    /** Moves s by (dx, dy) in fixed units like moveAndCollide with ground, leaving its speed alone. */
    public int slide(Sprite s, int[] out, boolean testOnly, int dx, int dy) {
        return sweep(s, out, testOnly, true, dx, dy, false);
    }

    private int sweep(Sprite s, int[] out, boolean testOnly, boolean ground, int dx, int dy, boolean bySpeed) {
        Geometry b = s.box;
        int bl = b.offsetX(0);
        int bt = b.offsetY(0);
        int bw = b.width(0);
        int bh = b.height(0);
        int fx = s.fixedX + dx;
        int fy = s.fixedY + dy;
        int flags = 0;
        int shape = 0;
        if (bw > 0 && bh > 0 && tileMap != null) {
            int x0 = s.x;
            int y0 = s.y;
            int nx = fx >> 6;
            int ny = fy >> 6;
            boolean snappedX = false;
            boolean snappedY = false;
            // A box sunk less than half a tile into a solid floor is first lifted onto it.
            if (dy >= 0) {
                int lift = lift(x0 + bl, x0 + bl + bw - 1, y0 + bt + bh - 1, tileHeight >> 1);
                if (lift > 0) {
                    y0 -= lift;
                    ny -= lift;
                    snappedY = true;
                }
            }
            int top = y0 + bt;
            int foot = top + bh - 1;
            if (nx > x0) {
                for (int c = cell(x0 + bl + bw - 1, tileWidth) + 1; c <= cell(nx + bl + bw - 1, tileWidth); c++) {
                    int v = wallInColumn(c, top, foot, ground);
                    if (v != 0) {
                        nx = c * tileWidth - bl - bw;
                        flags |= WALL_RIGHT;
                        shape = v & 15;
                        snappedX = true;
                        break;
                    }
                }
            } else if (nx < x0) {
                for (int c = cell(x0 + bl, tileWidth) - 1; c >= cell(nx + bl, tileWidth); c--) {
                    int v = wallInColumn(c, top, foot, ground);
                    if (v != 0) {
                        nx = (c + 1) * tileWidth - bl;
                        flags |= WALL_LEFT;
                        shape = v & 15;
                        snappedX = true;
                        break;
                    }
                }
            }
            int left = nx + bl;
            int right = left + bw - 1;
            if (ground && dy >= 0 && nx != x0) {
                int lift = lift(left, right, y0 + bt + bh - 1, STEP + 1);
                if (lift > 0) {
                    y0 -= lift;
                    ny -= lift;
                    snappedY = true;
                }
            }
            int bottomEdge = y0 + bt + bh;
            if (ny > y0) {
                for (int r = cell(bottomEdge - 1, tileHeight) + 1; r <= cell(ny + bt + bh - 1, tileHeight); r++) {
                    int v = floorInRow(r, left, right, bottomEdge);
                    if (v != 0) {
                        ny = r * tileHeight - bt - bh;
                        flags |= (v & 1) != 0 ? FLOOR : FLOOR | ON_PLATFORM;
                        shape = v & 15;
                        snappedY = true;
                        break;
                    }
                }
                if (ground) {
                    Sprite carrier = carrierBelow(s, left, right, bottomEdge, ny + bt + bh);
                    if (carrier != null) {
                        ny = carrier.y + carrier.box.offsetY(0) - bt - bh;
                        flags = flags & ~ON_PLATFORM | FLOOR | ON_SPRITE;
                        shape = 0;
                        snappedY = true;
                    }
                }
            } else if (ny < y0) {
                for (int r = cell(y0 + bt, tileHeight) - 1; r >= cell(ny + bt, tileHeight); r--) {
                    int v = solidInRow(r, left, right);
                    if (v != 0) {
                        ny = (r + 1) * tileHeight - bt;
                        flags |= CEILING;
                        shape = v & 15;
                        snappedY = true;
                        break;
                    }
                }
            }
            if (ground && dy >= 0 && (flags & ON_SPRITE) == 0) {
                // Slopes: a foot below the surface comes up onto it, and one that walks off the
                // surface by no more than its sideways move (plus 2) keeps to it.
                int px = left + (bw >> 1);
                int lowest = ny + bt + bh - 1;
                int floor = slopeNear(px, lowest);
                int gap = floor - (lowest + 1);
                if (floor != Integer.MAX_VALUE && gap <= Math.abs(nx - x0) + 2 && (gap <= 0 || !snappedY)) {
                    ny = floor - bt - bh;
                    flags = flags & ~(ON_PLATFORM | CEILING) | FLOOR | ON_SLOPE;
                    shape = tile(px, floor) & 15;
                    snappedY = true;
                }
            }
            if (snappedX) {
                fx = nx << 6;
            }
            if (snappedY) {
                fy = ny << 6;
            }
        }
        if (!testOnly) {
            if (bySpeed) {
                if ((flags & (WALL_LEFT | WALL_RIGHT)) != 0) {
                    s.speedX = 0;
                }
                if ((flags & (FLOOR | CEILING)) != 0) {
                    s.speedY = 0;
                }
                s.moveTick = Painter.frameCount;
            }
            s.setFixedPosition(fx, fy);
        }
        if (out != null) {
            out[0] = shape;
        }
        return flags;
    }

    /**
     * How far a box spanning pixel columns left to right, with its lowest row at foot, must rise
     * to rest on the solid tiles its lowest row is in (not counting tiles under a slope); 0 if
     * none, or if that is depth or more.
     */
    private int lift(int left, int right, int foot, int depth) {
        int row = cell(foot, tileHeight);
        int sunk = foot - row * tileHeight + 1;
        if (sunk >= depth) {
            return 0;
        }
        for (int col = cell(left, tileWidth); col <= cell(right, tileWidth); col++) {
            if ((tileValue(col, row) & 1) != 0 && !underSlope(col, row)) {
                return sunk;
            }
        }
        return 0;
    }

    /** The highest carriesPlayer sprite whose box 0 top the bottom edge crosses from above, or null. */
    private Sprite carrierBelow(Sprite s, int left, int right, int fromEdge, int toEdge) {
        Sprite best = null;
        int bestTop = toEdge;
        for (int g = 0; g < GROUPS; g++) {
            Sprite[] list = spriteGroups[g];
            for (int i = 0; i < list.length; i++) {
                Sprite c = list[i];
                if (c == s || !c.carriesPlayer || c.box.width(1) <= 0) {
                    continue;
                }
                int cl = c.x + c.box.offsetX(1);
                int ctop = c.y + c.box.offsetY(0);
                if (right >= cl && left < cl + c.box.width(1) && fromEdge <= ctop && ctop < bestTop) {
                    best = c;
                    bestTop = ctop;
                }
            }
        }
        return best;
    }

    /**
     * True if box box of s, at its current y, overlaps ground: kinds 1 counts solid tiles, 2 platforms whose top
     * the box's bottom was not below at fromY; with slopes, a slope surface reached by the box's
     * bottom row at its middle counts too.
     */
    public boolean hitsSolid(Sprite s, int box, int fromY, int kinds, boolean slopes) {
        return groundAt(s, box, s.y, fromY, kinds, slopes);
    }

    /**
     * True if box box of s overlaps a tile whose field (value >> shift) & mask is not 0 and is
     * one of codes; with fromAbove only rows the box's bottom was not below at fromY count.
     */
    public boolean hitsTiles(Sprite s, int box, int fromY, int[] codes, int shift, int mask, boolean fromAbove) {
        return codesAt(s, box, s.y, fromY, codes, shift, mask, fromAbove);
    }

    /** The number of carriesPlayer sprites whose box 1 overlaps box 0 of s, s not below their top. */
    public int countOverlaps(Sprite s) {
        int count = 0;
        int lowest = s.y + s.box.bottom(0) - 1;
        for (int g = 0; g < GROUPS; g++) {
            Sprite[] list = spriteGroups[g];
            for (int i = 0; i < list.length; i++) {
                Sprite c = list[i];
                if (c != s && c.carriesPlayer && overlaps(c, 1, s, 0, false) && lowest <= c.y + c.box.offsetY(0)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True when nothing holds s up: one pixel below, box 0 meets no solid tile, no platform or
     * slope it stands on, and no tile whose shape (bits 0-3) is one of kinds.
     */
    public boolean isUnsupported(Sprite s, int[] kinds) {
        return !groundAt(s, 0, s.y + 1, s.y, 3, true) && !codesAt(s, 0, s.y + 1, s.y, kinds, 0, 15, true);
    }

    /**
     * The slope under box 0 of s: 0 none, 1 steep and 2 steep falling to the left and to the
     * right, 3 and 4 gentle falling to the left and to the right.
     */
    public int groundType(Sprite s) {
        Geometry b = s.box;
        int px = s.x + b.offsetX(0) + (b.width(0) >> 1);
        int foot = s.y + b.bottom(0) - 1;
        int v = tile(px, foot);
        if (slopeType(v) == 0) {
            v = tile(px, (v & 1) != 0 ? foot - tileHeight : foot + 1);
        }
        return slopeType(v);
    }

    /** Writes the tile value of code (0 for -1) at tile (col, row) of layer 0 (play) or 1 (backdrop). */
    public void setTile(int col, int row, int code, int layer) {
        int[] data = layer == 0 && tileMap != null ? tileMap.data : layer == 1 ? backdrop : null;
        if (data == null || col < 0 || col >= mapCols || row < 0 || row >= mapRows || code >= codeTiles.length || code < -1) {
            return;
        }
        data[indexOf(col, row)] = code < 0 ? 0 : codeTiles[code];
    }

    /**
     * Marks the kept level entries on tile (col, row) as used (template 0) once their sprite is
     * gone for good, so collectRegion no longer returns them.
     */
    public void markEntriesUsed(int col, int row) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][1] == col && objects[i][2] == row) {
                objects[i][0] = 0;
            }
        }
    }

    /** The index of tile (col, row) in tileMap.data. */
    public int indexOf(int col, int row) {
        return row * mapCols + col;
    }

    /** Draws the tiles and then groups 0 to 9 through the camera; sets every sprite's onScreen. */
    public void paint(Graphics g) {
        Camera c = camera;
        if (c == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(c.screenX, c.screenY, c.width, c.height);
        g.setColor(background);
        g.fillRect(c.screenX, c.screenY, c.width, c.height);
        int originX = c.screenX - c.left;
        int originY = c.screenY - c.top;
        if (backdrop != null) {
            paintLayer(g, backdrop, originX, originY);
        }
        if (tileMap != null) {
            paintLayer(g, tileMap.data, originX, originY);
        }
        for (int group = 0; group < GROUPS; group++) {
            Sprite[] list = spriteGroups[group];
            for (int i = 0; i < list.length; i++) {
                Sprite s = list[i];
                s.onScreen = !c.isOutside(s);
                if (s.visible) {
                    s.draw(g, originX, originY);
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void paintLayer(Graphics g, int[] layer, int originX, int originY) {
        if (tileSet == null) {
            return;
        }
        Camera c = camera;
        int firstCol = Math.max(0, cell(c.left, tileWidth));
        int lastCol = Math.min(mapCols - 1, cell(c.left + c.width - 1, tileWidth));
        int firstRow = Math.max(0, cell(c.top, tileHeight));
        int lastRow = Math.min(mapRows - 1, cell(c.top + c.height - 1, tileHeight));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int image = layer[indexOf(col, row)] >> 16 & 0x7FFF;
                if (image > 0 && image <= tileCount) {
                    tileSet.drawFrame(g, image - 1, originX + col * tileWidth, originY + row * tileHeight);
                }
            }
        }
    }

    private boolean groundAt(Sprite s, int box, int atY, int fromY, int kinds, boolean slopes) {
        Geometry b = s.box;
        int w = b.width(box);
        int h = b.height(box);
        if (w <= 0 || h <= 0) {
            return false;
        }
        int left = s.x + b.offsetX(box);
        int right = left + w - 1;
        int top = atY + b.offsetY(box);
        int bottom = top + h - 1;
        int fromEdge = fromY + b.bottom(box);
        for (int row = cell(top, tileHeight); row <= cell(bottom, tileHeight); row++) {
            for (int col = cell(left, tileWidth); col <= cell(right, tileWidth); col++) {
                int v = tileValue(col, row);
                if ((kinds & 1) != 0 && (v & 1) != 0) {
                    return true;
                }
                if ((kinds & 2) != 0 && (v & 15) == 2 && row * tileHeight >= fromEdge) {
                    return true;
                }
            }
        }
        return slopes && bottom >= slopeNear(left + (w >> 1), bottom);
    }

    private boolean codesAt(Sprite s, int box, int atY, int fromY, int[] codes, int shift, int mask, boolean fromAbove) {
        Geometry b = s.box;
        int w = b.width(box);
        int h = b.height(box);
        if (w <= 0 || h <= 0 || codes == null) {
            return false;
        }
        int left = s.x + b.offsetX(box);
        int top = atY + b.offsetY(box);
        int fromEdge = fromY + b.bottom(box);
        for (int row = cell(top, tileHeight); row <= cell(top + h - 1, tileHeight); row++) {
            if (fromAbove && row * tileHeight < fromEdge) {
                continue;
            }
            for (int col = cell(left, tileWidth); col <= cell(left + w - 1, tileWidth); col++) {
                int field = tileValue(col, row) >> shift & mask;
                for (int i = 0; field != 0 && i < codes.length; i++) {
                    if (codes[i] == field) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first solid tile value in column col from pixel row top to foot that stops a sideways
     * move, or 0. With ground, tiles in the lowest STEP rows are stepped over, and so is a solid
     * tile under a slope tile in the foot's row (the slope carries the box there).
     */
    private int wallInColumn(int col, int top, int foot, boolean ground) {
        int footRow = cell(foot, tileHeight);
        for (int row = cell(top, tileHeight); row <= footRow; row++) {
            int v = tileValue(col, row);
            if ((v & 1) == 0) {
                continue;
            }
            if (ground && (row * tileHeight > foot - STEP || row == footRow && underSlope(col, row))) {
                continue;
            }
            return v;
        }
        return 0;
    }

    /** The first solid tile value in row row from pixel column left to right, or 0. */
    private int solidInRow(int row, int left, int right) {
        for (int col = cell(left, tileWidth); col <= cell(right, tileWidth); col++) {
            int v = tileValue(col, row);
            if ((v & 1) != 0) {
                return v;
            }
        }
        return 0;
    }

    /** True if the tile above tile (col, row) is a slope. */
    private boolean underSlope(int col, int row) {
        return slopeType(tileValue(col, row - 1)) != 0;
    }

    /** The first tile value in row row that is a floor for a box whose bottom edge was at fromEdge, or 0. */
    private int floorInRow(int row, int left, int right, int fromEdge) {
        for (int col = cell(left, tileWidth); col <= cell(right, tileWidth); col++) {
            int v = tileValue(col, row);
            if ((v & 1) != 0 || (v & 15) == 2 && row * tileHeight >= fromEdge) {
                return v;
            }
        }
        return 0;
    }

    /** The pixel row where the slope floor starts at pixel column px in the tile holding (px, py); MAX_VALUE if no slope. */
    private int slopeFloor(int px, int py) {
        int v = tile(px, py);
        int lx = px - cell(px, tileWidth) * tileWidth;
        int tw = tileWidth;
        int th = tileHeight;
        int surface;
        switch (v & 15) {
            case 4:
                surface = th - (lx + 1) * th / tw;
                break;
            case 6:
                surface = lx * th / tw;
                break;
            case 8:
                surface = th - (lx + 1) * th / (tw * 2);
                break;
            case 10:
                surface = (th >> 1) - (lx + 1) * th / (tw * 2);
                break;
            case 12:
                surface = lx * th / (tw * 2);
                break;
            case 14:
                surface = (th >> 1) + lx * th / (tw * 2);
                break;
            default:
                return Integer.MAX_VALUE;
        }
        return cell(py, th) * th + surface;
    }

    /**
     * The slope floor row at pixel column px for a box whose lowest row is py: from the slope
     * tile holding py, else the one above when py is in the solid tile under it, else the one
     * below; MAX_VALUE if none.
     */
    private int slopeNear(int px, int py) {
        int v = tile(px, py);
        if (slopeType(v) != 0) {
            return slopeFloor(px, py);
        }
        if ((v & 1) != 0) {
            return slopeFloor(px, py - tileHeight);
        }
        return slopeFloor(px, py + tileHeight);
    }

    private static int slopeType(int v) {
        switch (v & 15) {
            case 4:
                return 1;
            case 6:
                return 2;
            case 8:
            case 10:
                return 3;
            case 12:
            case 14:
                return 4;
            default:
                return 0;
        }
    }

    /** The play-layer value at pixel (px, py); 0 outside the map. */
    private int tile(int px, int py) {
        return tileValue(cell(px, tileWidth), cell(py, tileHeight));
    }

    private int tileValue(int col, int row) {
        if (tileMap == null || col < 0 || col >= mapCols || row < 0 || row >= mapRows) {
            return 0;
        }
        return tileMap.data[indexOf(col, row)];
    }

    /** The cell of a pixel coordinate, rounding down for negative ones too. */
    private static int cell(int value, int size) {
        return value >= 0 ? value / size : (value + 1) / size - 1;
    }
}
