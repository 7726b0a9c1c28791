import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/*
 * Sprite templates: entry 0 of /sprites.pak (read by Collider) holds, after the sheet table, a
 * short template count and then one record per template, in template order (0 = the player).
 * All numbers are big-endian as DataInputStream reads them. A template record:
 *
 *   byte  type            the behaviour number GameScreen switches on
 *   byte  group           the spriteGroups list the sprite goes into (0..9)
 *   byte  sheet           index into the sheet table, -1 for no images
 *   byte  flags           bit 0: carriesPlayer (a platform other sprites can stand on)
 *   byte  statCount       then statCount shorts: stats[0..] (the array is at least 4 long)
 *   short frameCount      then frameCount frames, numbered from 0:
 *       short image       frame of the sheet to draw, -1 for none
 *       short dx, dy      the image's top-left corner relative to the sprite's (x, y) when it faces 2
 *       byte  rectCount   then rectCount rectangles (box 0, 1, ... and attachment points):
 *           short x, y, w, h   relative to (x, y); points have w = h = 0
 *   byte  animCount       then animCount animations, numbered from 0:
 *       byte  length      (at least 1), then length shorts: the frame numbers, one per tick
 *
 * (x, y) is the foot point: a standing sprite's box 0 ends at offset y 0 (offsetY + height = 0).
 * Facing 2 draws the sheet as it is; facing 6 draws it mirrored and mirrors every rectangle.
 */

/** A game object placed in the level: the player, enemies, blocks, items and effects. */
public final class Sprite {
    private static final Geometry NO_BOX = new Geometry(new short[0]);

    /** The position in pixels: x is the centre line, y the foot line. */
    public short x;
    public short y;
    /** The position in fixed point, 6 fraction bits: x == fixedX >> 6. */
    public int fixedX;
    public int fixedY;
    /** The tile of the level entry the sprite came from. */
    public int tileX;
    public int tileY;
    /** Velocity in fixed units per tick (64 = one pixel). */
    public int speedX;
    public int speedY;
    /** The state of the sprite's state machine; -1 until the first pending state is taken. */
    public byte state = -1;
    /** The pending state, -1 for none; a new sprite starts with state 0 pending. */
    public byte nextState;
    /** Ticks spent in the current state, kept by the update routines. */
    public int stateTime;
    public int animation;
    /** The position within the current animation. */
    public int frameIndex;
    /** The frame numbers of each animation: frames[animation][frameIndex]. */
    public short[][] frames;
    /** 2 draws the sheet as it is, 6 mirrored. */
    public int facing = 2;
    public boolean visible = true;
    public byte type;
    /** The per-sprite parameter byte (subtype of the level entry, or set by the spawner). */
    public byte subtype;
    /** The spriteGroups list that holds the sprite. */
    public byte group;
    /** The template the sprite was copied from. */
    public int id;
    /** Another sprite tied to this one (a carried object, an owner, a target). */
    public Sprite link;
    /** Other sprites can stand on the box 0 top of this one, across its box 1, and ride it. */
    public boolean carriesPlayer;
    public short[] stats;
    public int[] vars = new int[8];
    public byte[] timers = new byte[12];
    /** Ticks spent in a row outside the keep-alive area, kept by GameScreen. */
    public int offscreenTime;
    /** A hit and idle counter (coin blocks). */
    public int step;
    /** Whether the last Collider.paint found box 0 inside the view. */
    public boolean onScreen;
    /** box.bottom(0): how far below y the current frame's box 0 ends. */
    public int height;
    /** The rectangles of the current frame, mirrored when facing 6. */
    public Geometry box = NO_BOX;
    /** The image sheet the frames are drawn from. */
    public ImageBank font;

    /** Per frame number, shared by all copies: sheet frame, image offset, rectangles. */
    private short[] frameImage = new short[0];
    private short[] frameX = new short[0];
    private short[] frameY = new short[0];
    private Geometry[] shapes = new Geometry[0];
    private Geometry[] mirrored = new Geometry[0];
    /** The Painter.frameCount in which Collider.moveAndCollide moved the sprite; move() then waits. */
    int moveTick = -1;

    private Sprite() {
    }

    /** Reads template number id (format above); sheets are the sheet table's image banks. */
    Sprite(DataInputStream in, ImageBank[] sheets, int id) throws IOException {
        this.id = id;
        type = in.readByte();
        group = in.readByte();
        int sheet = in.readByte();
        int flags = in.readByte();
        font = sheet >= 0 && sheet < sheets.length ? sheets[sheet] : null;
        carriesPlayer = (flags & 1) != 0;
        int statCount = in.readUnsignedByte();
        stats = new short[Math.max(4, statCount)];
        for (int i = 0; i < statCount; i++) {
            stats[i] = in.readShort();
        }
        int frameCount = in.readUnsignedShort();
        frameImage = new short[frameCount];
        frameX = new short[frameCount];
        frameY = new short[frameCount];
        shapes = new Geometry[frameCount];
        mirrored = new Geometry[frameCount];
        for (int f = 0; f < frameCount; f++) {
            frameImage[f] = in.readShort();
            frameX[f] = in.readShort();
            frameY[f] = in.readShort();
            int rectCount = in.readUnsignedByte();
            short[] rects = new short[rectCount * 4];
            short[] flipped = new short[rectCount * 4];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = in.readShort();
            }
            for (int i = 0; i < rects.length; i += 4) {
                flipped[i] = (short) (-rects[i] - rects[i + 2]);
                flipped[i + 1] = rects[i + 1];
                flipped[i + 2] = rects[i + 2];
                flipped[i + 3] = rects[i + 3];
            }
            shapes[f] = new Geometry(rects);
            mirrored[f] = new Geometry(flipped);
        }
        int animCount = in.readUnsignedByte();
        frames = new short[animCount][];
        for (int a = 0; a < animCount; a++) {
            frames[a] = new short[in.readUnsignedByte()];
            for (int i = 0; i < frames[a].length; i++) {
                frames[a][i] = in.readShort();
            }
        }
        nextState = 0;
        refreshFrame();
    }

    /** Places the sprite at pixel (x, y); the fixed position follows. */
    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
        fixedX = x << 6;
        fixedY = y << 6;
    }

    public void setFixedPosition(int fixedX, int fixedY) {
        this.fixedX = fixedX;
        this.fixedY = fixedY;
        x = (short) (fixedX >> 6);
        y = (short) (fixedY >> 6);
    }

    /** Moves by a delta in fixed units. */
    public void translate(int dx, int dy) {
        setFixedPosition(fixedX + dx, fixedY + dy);
    }

    /**
     * Adds the speed to the position, with no regard to tiles. Once Collider.moveAndCollide has
     * moved the sprite in the current tick it does nothing, so code that calls both moves the
     * sprite only once.
     */
    public void move() {
        if (moveTick == Painter.frameCount) {
            return;
        }
        translate(speedX, speedY);
    }

    /** One plain tick: move(), then nextFrame(). */
    public void update() {
        move();
        nextFrame();
    }

    /** Queues state s for the update routine to enter. */
    public void setState(int s) {
        nextState = (byte) s;
    }

    /** Starts animation a at its first frame, even when it is already playing. */
    public void setAnimation(int a) {
        animation = a;
        frameIndex = 0;
        refreshFrame();
    }

    /** Shows frame index i (kept within the animation) of animation a. */
    public void setAnimationAt(int a, int i) {
        animation = a;
        frameIndex = Math.max(0, Math.min(i, lastFrame()));
        refreshFrame();
    }

    /**
     * Steps a one-shot animation: moves one frame on, holding at the last one. True when called
     * while the last frame shows, so the last frame is seen for a tick before the caller moves on.
     */
    public boolean animate() {
        if (frameIndex >= lastFrame()) {
            return true;
        }
        frameIndex++;
        refreshFrame();
        return false;
    }

    /** Steps a looping animation: moves one frame on, back to the first after the last. */
    public void nextFrame() {
        frameIndex = frameIndex >= lastFrame() ? 0 : frameIndex + 1;
        refreshFrame();
    }

    /** Loops the current animation over its frame indices first to last. */
    public void playRange(int first, int last) {
        frameIndex = frameIndex < first || frameIndex >= last ? first : frameIndex + 1;
        frameIndex = Math.max(0, Math.min(frameIndex, lastFrame()));
        refreshFrame();
    }

    /**
     * Turns the sprite by a Sprite transform. A side view only tells mirrored from not, so the
     * transforms that mirror (2, the one in use, and 1, 4, 7) swap facing 2 and 6; the others
     * leave it.
     */
    public void turn(int transform) {
        if (transform == 1 || transform == 2 || transform == 4 || transform == 7) {
            facing = facing == 2 ? 6 : 2;
            refreshFrame();
        }
    }

    /** How far the sprite reaches above y: the image's top, or box 0's without an image. */
    public int getTopOffset() {
        int f = currentFrame();
        return hasImage(f) ? -frameY[f] : -box.offsetY(0);
    }

    /** The width of the current image, or of box 0 without an image. */
    public int getWidth() {
        int f = currentFrame();
        return hasImage(f) ? font.frameWidth(frameImage[f]) : box.width(0);
    }

    public int halfWidth() {
        return getWidth() >> 1;
    }

    /**
     * A new sprite like this one (the same template data, position, speed, state, animation,
     * stats, vars and timers), not tied to any sprite and not yet in a group.
     */
    public Sprite copy() {
        Sprite s = new Sprite();
        s.x = x;
        s.y = y;
        s.fixedX = fixedX;
        s.fixedY = fixedY;
        s.tileX = tileX;
        s.tileY = tileY;
        s.speedX = speedX;
        s.speedY = speedY;
        s.state = state;
        s.nextState = nextState;
        s.stateTime = stateTime;
        s.animation = animation;
        s.frameIndex = frameIndex;
        s.frames = frames;
        s.facing = facing;
        s.visible = visible;
        s.type = type;
        s.subtype = subtype;
        s.group = group;
        s.id = id;
        s.carriesPlayer = carriesPlayer;
        s.stats = new short[stats.length];
        System.arraycopy(stats, 0, s.stats, 0, stats.length);
        System.arraycopy(vars, 0, s.vars, 0, vars.length);
        System.arraycopy(timers, 0, s.timers, 0, timers.length);
        s.offscreenTime = offscreenTime;
        s.step = step;
        s.font = font;
        s.frameImage = frameImage;
        s.frameX = frameX;
        s.frameY = frameY;
        s.shapes = shapes;
        s.mirrored = mirrored;
        s.refreshFrame();
        return s;
    }

    /** Draws the current frame; (originX, originY) is where world point (0, 0) falls on screen. */
    void draw(Graphics g, int originX, int originY) {
        int f = currentFrame();
        if (!hasImage(f)) {
            return;
        }
        int image = frameImage[f];
        int top = originY + y + frameY[f];
        if (facing == 6) {
            font.drawFrameTransformed(g, image, originX + x - frameX[f] - font.frameWidth(image), top, 2);
        } else {
            font.drawFrame(g, image, originX + x + frameX[f], top);
        }
    }

    private int lastFrame() {
        return animation >= 0 && animation < frames.length ? frames[animation].length - 1 : 0;
    }

    /** The frame number showing now, or -1 when the animation or frame does not exist. */
    private int currentFrame() {
        if (frames == null || animation < 0 || animation >= frames.length) {
            return -1;
        }
        short[] sequence = frames[animation];
        if (frameIndex < 0 || frameIndex >= sequence.length) {
            return -1;
        }
        int f = sequence[frameIndex];
        return f >= 0 && f < shapes.length ? f : -1;
    }

    private boolean hasImage(int f) {
        return f >= 0 && frameImage[f] >= 0 && font != null;
    }

    /** Takes the rectangles of the frame now showing, mirrored when facing 6. */
    private void refreshFrame() {
        int f = currentFrame();
        box = f < 0 ? NO_BOX : facing == 6 ? mirrored[f] : shapes[f];
        height = box.bottom(0);
    }
}
