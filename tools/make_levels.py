#!/usr/bin/env python3
"""Writes the sprite, tile and level data the game reads into src/main/resources/.

Standard library only. Makes:
  /sprites.pak  0: the sheet table and the 41 sprite templates (Collider.loadTemplates,
                   Sprite(DataInputStream, ...)); 1..: the sheet PNGs
  /tiles.pak    0: the tile set of every level (cells of 16 x 16, cell k = tile image k + 1)
  /l<id>.bin    the stages 0, 3, 7, 9, 12, 15, 18, 20, 25 and the world map 26
                (Collider.loadLevel)

The formats are the ones Collider.java and Sprite.java read (see the comments there). All numbers
are big-endian. The art is a blank placeholder: every frame is one flat rectangle in the colour
of its template, sized like the boxes the code tests, and every tile kind one flat colour. Only
the digits (template 37) and the HUD's "/" are drawn, since the numbers they show are what the
game puts on screen.

The other resources (texts, UI images, sounds) come from make_data.py.
"""
import os
import struct

from make_data import pak, png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, "src", "main", "resources")
TILE = 16


# ================================================================ writers

def png_bytes(width, height, rgba):
    """An RGBA PNG from a bytearray of width * height * 4 bytes."""
    return png(width, height, lambda x, y: rgba[(y * width + x) * 4:(y * width + x) * 4 + 4])


# ================================================================ drawing

class Canvas:
    """An image, clear or filled with one colour."""

    def __init__(self, w, h, color=None):
        self.w = w
        self.h = h
        self.px = bytearray(w * h * 4)
        if color is not None:
            self.fill(0, 0, w, h, color)

    def fill(self, x, y, w, h, c):
        pixel = bytes(rgba(c))
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                if 0 <= xx < self.w and 0 <= yy < self.h:
                    i = (yy * self.w + xx) * 4
                    self.px[i:i + 4] = pixel

    def blit(self, other, ox, oy):
        for y in range(other.h):
            for x in range(other.w):
                i = (y * other.w + x) * 4
                if other.px[i + 3]:
                    j = ((oy + y) * self.w + ox + x) * 4
                    self.px[j:j + 4] = other.px[i:i + 4]

    def glyph(self, x, y, rows, c, scale=1):
        for gy, row in enumerate(rows):
            for gx, bit in enumerate(row):
                if bit == "1":
                    self.fill(x + gx * scale, y + gy * scale, scale, scale, c)

    def png(self):
        return png_bytes(self.w, self.h, self.px)


def rgba(c):
    """0xRRGGBB, opaque."""
    return (c >> 16 & 255, c >> 8 & 255, c & 255, 255)


FONT = {
    "0": ["111", "101", "101", "101", "111"],
    "1": ["010", "110", "010", "010", "111"],
    "2": ["111", "001", "111", "100", "111"],
    "3": ["111", "001", "111", "001", "111"],
    "4": ["101", "101", "111", "001", "001"],
    "5": ["111", "100", "111", "001", "111"],
    "6": ["111", "100", "111", "101", "111"],
    "7": ["111", "001", "010", "010", "010"],
    "8": ["111", "101", "111", "101", "111"],
    "9": ["111", "101", "111", "001", "111"],
    "/": ["001", "001", "010", "100", "100"],
}


# ================================================================ sheets and templates

class Sheet:
    """Images packed into one PNG; frame k of the sheet is the k-th image added."""

    def __init__(self, color=None):
        self.color = color
        self.images = []
        self.keys = {}

    def add(self, key, w, h):
        """A flat rectangle in the sheet's colour."""
        return self.put(key, Canvas(w, h, self.color))

    def put(self, key, canvas):
        self.keys[key] = len(self.images)
        self.images.append(canvas)
        return self.keys[key]

    def __getitem__(self, key):
        return self.keys[key]

    def size(self, key):
        im = self.images[self.keys[key]]
        return im.w, im.h

    def build(self):
        """Packs the images in rows no wider than 256 pixels; returns (png, rects)."""
        rects = []
        x = y = row_h = 0
        width = 0
        for im in self.images:
            if x > 0 and x + im.w > 256:
                x = 0
                y += row_h + 1
                row_h = 0
            rects.append((x, y, im.w, im.h))
            x += im.w + 1
            row_h = max(row_h, im.h)
            width = max(width, x)
        height = y + row_h
        sheet = Canvas(max(1, width), max(1, height))
        for im, (rx, ry, _, _) in zip(self.images, rects):
            sheet.blit(im, rx, ry)
        return sheet.png(), rects


class Template:
    def __init__(self, number, type_, group, sheet=None, carries=False, stats=()):
        self.number = number
        self.type = type_
        self.group = group
        self.sheet = sheet
        self.carries = carries
        self.stats = list(stats)
        self.frames = []   # (image, dx, dy, rects)
        self.anims = {}

    def frame(self, image, dx, dy, rects):
        self.frames.append((image, dx, dy, [tuple(r) for r in rects]))
        return len(self.frames) - 1

    def img_frame(self, key, rects, dx=None, dy=None, bottom=0):
        """A frame showing sheet image key, centred on x, its bottom at y + bottom."""
        w, h = self.sheet.size(key)
        return self.frame(self.sheet[key], -(w // 2) if dx is None else dx, bottom - h if dy is None else dy, rects)

    def anim(self, number, seq):
        assert len(seq) >= 1
        self.anims[number] = list(seq)

    def encode(self, sheet_index):
        out = [struct.pack(">bbbb", self.type, self.group, sheet_index, 1 if self.carries else 0)]
        out.append(struct.pack(">B", len(self.stats)))
        out.extend(struct.pack(">h", s) for s in self.stats)
        # Every frame gets the same number of rectangles, so an index that exists in one frame
        # exists in all of them (missing ones read as 0 anyway).
        n = max(len(f[3]) for f in self.frames)
        out.append(struct.pack(">H", len(self.frames)))
        for image, dx, dy, rects in self.frames:
            rects = rects + [(0, 0, 0, 0)] * (n - len(rects))
            out.append(struct.pack(">hhhB", image, dx, dy, n))
            for r in rects:
                out.append(struct.pack(">hhhh", *r))
        count = max(self.anims) + 1
        out.append(struct.pack(">B", count))
        for a in range(count):
            seq = self.anims.get(a)
            assert seq is not None, "template %d lacks animation %d" % (self.number, a)
            out.append(struct.pack(">B", len(seq)))
            out.extend(struct.pack(">h", f) for f in seq)
        return b"".join(out)


NO = (0, 0, 0, 0)


def pt(x, y):
    return (x, y, 0, 0)


# ---------------------------------------------------------------- the player (template 0)

PLAYER = 0x2F5FD8     # blue

# Boxes the code reads on the player, the same in every frame except crouch and death:
#  0 body (tiles, camera)  1 hurt box (enemy attacks, beams, hook)  2 stomp box at the feet
#  3 head box (bricks, blocks from below, hurting tiles)  4 box under the feet (ground pound)
#  5 shot point  6 hand (hangs from a hook there; low enough that the hanging body still
#  overlaps the hook after the one tick of gravity it gets when caught, or the hook lets go
#  and catches the player again on the way up)  7 reach box in front (opens a chest)
#  8 coin point over the head  9..12 debris points (chest)
P_RECTS = [(-5, -22, 10, 22), (-5, -20, 10, 18), (-6, -2, 12, 4), (-4, -25, 8, 3), (-5, 0, 10, 3),
           pt(8, -12), pt(0, -18), (4, -18, 10, 16), pt(0, -28),
           pt(-6, -20), pt(6, -20), pt(-6, -6), pt(6, -6)]
# Crouching: a lower body, and box 9 covers the head room a standing body would need (a solid
# tile there keeps the player crawling).
P_CROUCH = [(-5, -14, 10, 14), (-5, -12, 10, 10), (-6, -2, 12, 4), (-4, -17, 8, 3), (-5, 0, 10, 3),
            pt(8, -8), pt(0, -14), (4, -12, 10, 10), pt(0, -18),
            (-5, -22, 10, 8), pt(6, -12), pt(-6, -4), pt(6, -4)]
# Death falls: box 0 empty, so the body drops through the floor and off the screen.
P_DEAD = [NO] + P_RECTS[1:]


def make_player(sheets):
    s = Sheet(PLAYER)
    for key, w, h in [("stand", 16, 24), ("walk1", 16, 24), ("walk2", 16, 24), ("run1", 16, 23), ("run2", 16, 23),
                      ("jump", 16, 24), ("pound", 16, 22), ("squash", 18, 18), ("crouch", 16, 15), ("hurt", 16, 24),
                      ("dead", 16, 24), ("ball1", 16, 16), ("ball2", 16, 16), ("hang", 14, 26), ("ride", 16, 18),
                      ("open", 16, 24), ("back", 16, 24), ("appear", 16, 24), ("tstand", 16, 24), ("twalk1", 16, 24),
                      ("twalk2", 16, 24), ("tjump", 16, 24)]:
        s.add(key, w, h)
    sheets.append(s)
    t = Template(0, 0, 3, s, stats=(0, 0, 0, 0))
    f = {}
    for key in ["stand", "walk1", "walk2", "run1", "run2", "jump", "pound", "squash", "hurt", "hang",
                "ride", "open", "back", "appear", "tstand", "twalk1", "twalk2", "tjump"]:
        f[key] = t.img_frame(key, P_RECTS)
    # The spin keeps the standing box 0: the launch from a hook (state 16) uses it, and a shorter
    # box would let go of the hook at once and catch the player again on the way up.
    f["ball1"] = t.img_frame("ball1", P_RECTS)
    f["ball2"] = t.img_frame("ball2", P_RECTS)
    f["crouch"] = t.img_frame("crouch", P_CROUCH)
    f["dead"] = t.img_frame("dead", P_DEAD)
    f["dead_hidden"] = t.frame(-1, 0, 0, P_DEAD)
    f["none"] = t.frame(-1, 0, 0, P_RECTS)
    A = t.anim
    A(0, [f["stand"]])                                        # idle (state 1)
    A(1, [f["walk1"]] * 3 + [f["walk2"]] * 3)                 # walk
    A(2, [f["run1"]] * 2 + [f["run2"]] * 2)                   # run
    A(3, [f["run1"], f["run2"]])                              # fast run
    A(4, [f["jump"]])                                         # jump and fall (states 3, 4)
    A(5, [f["pound"], f["squash"], f["squash"], f["squash"], f["stand"]])  # ground pound; frame 3 after a hit
    A(6, [f["crouch"]] * 3)                                   # crouch (state 6)
    A(7, [f["hurt"], f["stand"]] * 3)                         # hurt (state 10)
    A(8, [f["dead"]] * 4)                                     # death (state 11), box 0 empty
    A(9, [f["ball1"], f["ball2"]] * 3)                        # spin (states 7, 12, 14, 16, 26)
    A(10, [f["hang"]])                                        # hanging from a hook (state 8)
    A(11, [f["stand"]])                                       # unused
    A(12, [f["tstand"]])                                      # transformed idle
    A(13, [f["twalk1"]] * 3 + [f["twalk2"]] * 3)              # transformed walk
    A(14, [f["tjump"]])                                       # transformed jump, fall, hurt
    A(15, [f["tstand"], f["tstand"], f["stand"], f["stand"]])  # the change (waiting)
    A(16, [f["stand"]])                                       # unused
    A(17, [f["ride"]])                                        # riding the vehicle (state 22)
    A(18, [f["open"]] * 4)                                    # opening a chest (state 23)
    A(19, [f["open"], f["open"], f["stand"], f["stand"]])     # coins fly on its last frame
    A(20, [f["stand"], f["back"], f["back"], f["back"], f["none"], f["none"], f["none"], f["none"]])  # through the exit
    A(21, [f["none"], f["appear"], f["none"], f["appear"], f["appear"], f["stand"], f["stand"], f["stand"]])  # appear (states 0, 28)
    A(22, [f["stand"]])                                       # unused
    A(23, [f["run1"], f["run2"]])                             # state 27
    A(24, [f["stand"]])                                       # unused
    A(25, [f["dead"], f["dead"], f["dead_hidden"], f["dead"]])  # death in state 29, box 0 empty
    return t


# ---------------------------------------------------------------- enemies

def enemy_rects(w, h, extra=()):
    """Body (box 0), hurt box at the head and upper body (box 1), attack box (box 2)."""
    hw = w // 2
    return [(-hw + 2, -h + 1, w - 4, h - 1), (-hw + 1, -h, w - 2, h - 4), (-hw + 2, -h + 3, w - 4, h - 3)] + list(extra)


def dead_rects(rects):
    return [NO] + rects[1:]


def simple_enemy(number, color, w, h, anims, stats=(0, 0, 0, 0), extra=(), shell=None, sheets=None, group=5):
    """anims: {n: [(pose, kind), ...]}; pose 'walk1'.. selects an image; kind 'ok'/'dead'/'flash'."""
    s = Sheet(color)
    for key in ("idle", "walk1", "walk2", "hurt", "dead", "act"):
        s.add(key, w, h)
    if shell:
        sw, sh = shell
        s.add("shell", sw, sh)
        s.add("shell2", sw, sh)
    sheets.append(s)
    t = Template(number, number, group, s, stats=stats)
    rects = enemy_rects(w, h, extra)
    frames = {}

    def fr(pose, kind):
        key = (pose, kind)
        if key not in frames:
            if pose in ("shell", "shell2"):
                sw, sh = shell
                r = enemy_rects(sw, sh, extra)
            else:
                r = rects
            if kind == "dead":
                r = dead_rects(r)
            if pose == "none":
                frames[key] = t.frame(-1, 0, 0, r)
            else:
                frames[key] = t.img_frame(pose, r)
        return frames[key]

    for n, seq in anims.items():
        t.anim(n, [fr(p, k) for p, k in seq])
    return t


def rep(pose, kind, n):
    return [(pose, kind)] * n


WALK = rep("walk1", "ok", 4) + rep("walk2", "ok", 4)
HURT = rep("hurt", "ok", 2) + rep("idle", "ok", 2) + rep("hurt", "ok", 2)
DEATH = rep("dead", "dead", 4)
IDLE = [("idle", "ok")]


def make_enemies(sheets):
    ts = {}
    # 13 walks and turns (runGuardState): 1 walk, 2 hurt, 3 death
    ts[13] = simple_enemy(13, 0x3FA34D, 16, 16, {0: IDLE, 1: WALK, 2: HURT, 3: DEATH}, sheets=sheets)
    # 14 walks and charges once the player is in box 3 (runCrouchAttack): 0 idle, 1 walk,
    # 2 charge, 3 wind-up, 4 hurt, 5 death
    ts[14] = simple_enemy(14, 0xC0392B, 16, 18, {
        0: IDLE, 1: WALK, 2: [("act", "ok"), ("walk1", "ok"), ("act", "ok"), ("walk2", "ok")],
        3: rep("act", "ok", 3), 4: HURT, 5: DEATH}, extra=[(-72, -24, 72, 24)], sheets=sheets)
    # 15 bursts into four type 16 enemies (runThrowState): 1 walk, 2 hurt; points 3..6
    ts[15] = simple_enemy(15, 0x8E44AD, 20, 20, {0: IDLE, 1: WALK, 2: HURT},
                          extra=[pt(-6, -16), pt(6, -16), pt(-6, -6), pt(6, -6)], sheets=sheets)
    # 16 walks; also thrown by 15 (state 7, animation 3): 1 walk, 2 hurt = death, 3 airborne
    ts[16] = simple_enemy(16, 0xD35DB5, 12, 12, {0: IDLE, 1: WALK, 2: DEATH, 3: [("act", "ok")]}, sheets=sheets)
    # 17 waits, crouches, jumps (updateJumper): 0 appear, 1 crouch, 2 jump, 3 hurt, 4 death
    ts[17] = simple_enemy(17, 0x16A085, 16, 16, {
        0: [("none", "ok"), ("hurt", "ok"), ("idle", "ok"), ("idle", "ok")],
        1: rep("idle", "ok", 4) + rep("act", "ok", 4), 2: rep("walk1", "ok", 2) + rep("walk2", "ok", 2),
        3: HURT, 4: DEATH}, sheets=sheets)
    # 18 walks; shots test its box 2 (runBlockState): 1 walk (also the hurt pause), 2 death
    ts[18] = simple_enemy(18, 0x7F8C8D, 16, 20, {0: IDLE, 1: WALK, 2: DEATH}, sheets=sheets)
    # 19 hops, turns into a shell when hit, is kicked and dashes into other enemies (runLeapState):
    # 1 walk (moves on frames 8 and 9), 2 shell at rest, 3 shell dash (speed pulses on frames
    # 1, 5, 9, 13), 5 hurt, 7 death, 8 carried by a type 25
    ts[19] = simple_enemy(19, 0x27AE60, 16, 16, {
        0: IDLE, 1: rep("walk1", "ok", 6) + rep("walk2", "ok", 6), 2: [("shell", "ok")],
        3: [("shell", "ok"), ("shell2", "ok")] * 8, 4: IDLE, 5: HURT + [("shell", "ok")] * 2, 6: [("shell", "ok")],
        7: DEATH, 8: IDLE}, shell=(16, 10), sheets=sheets)
    # 20 jumps up out of a pit every 30 ticks (runFallState): 0 rising, 1 falling, 2 death
    ts[20] = simple_enemy(20, 0x2E86C1, 14, 16, {0: rep("act", "ok", 4), 1: rep("walk1", "ok", 2) + rep("walk2", "ok", 2),
                                                  2: DEATH}, sheets=sheets)
    # 21 leaps out of a pit when the player is near (runRetreatState): 0 waiting, 1 hurt = death
    ts[21] = simple_enemy(21, 0xE67E22, 14, 14, {0: [("walk1", "ok"), ("walk2", "ok")], 1: DEATH}, sheets=sheets)
    # 22 walks and lunges when the player is in box 3 (runSpecialState): 1 walk, 2 attack,
    # 3 hurt, 4 death
    ts[22] = simple_enemy(22, 0x884EA0, 18, 22, {0: IDLE, 1: WALK, 2: rep("act", "ok", 8), 3: HURT, 4: DEATH},
                          extra=[(-40, -22, 40, 22)], sheets=sheets)
    # 23 drifts up and down (updateFloater): 1 drift and hurt, 2 death (keeps box 0: it falls onto
    # the ground and leaves a type 17 there), 3 rise
    ts[23] = simple_enemy(23, 0x5DADE2, 16, 12, {0: IDLE, 1: [("walk1", "ok"), ("walk1", "ok"), ("walk2", "ok"), ("walk2", "ok")],
                                                  2: rep("dead", "ok", 4), 3: [("act", "ok")]}, sheets=sheets)
    # 28 walks in steps (moves on frames 2, 3, 7, 8), stunned by hits (updateWalker):
    # 0 appear, 1 walk, 2 death, 3 stunned, 4 waking
    ts[28] = simple_enemy(28, 0xA04000, 18, 16, {
        0: rep("idle", "ok", 2), 1: rep("walk1", "ok", 5) + rep("walk2", "ok", 5), 2: DEATH,
        3: rep("hurt", "ok", 2) + rep("dead", "ok", 4), 4: rep("idle", "ok", 2) + rep("act", "ok", 2)}, sheets=sheets)
    return ts


def make_boss(sheets):
    s = Sheet(0x6C3483)
    for key, h in [("b1", 40), ("b2", 38), ("walk1", 40), ("walk2", 40), ("charge", 36), ("hurt", 40)]:
        s.add(key, 40, h)
    sheets.append(s)
    t = Template(26, 26, 5, s, stats=(1215, 120, 11, 0))
    # 0 body, 1 hurt box, 2 attack box, 3 the point the beams start from
    rects = [(-18, -38, 36, 38), (-14, -34, 28, 26), (-16, -36, 32, 34), pt(0, -6)]
    f = {k: t.img_frame(k, rects) for k in ["b1", "b2", "walk1", "walk2", "charge", "hurt"]}
    dead = t.img_frame("hurt", dead_rects(rects))
    blank = t.frame(-1, 0, 0, dead_rects(rects))
    t.anim(0, [f["b1"]])
    t.anim(1, [f["b1"]])
    t.anim(2, [f["b1"]])
    t.anim(3, [f["b1"]] * 3 + [f["b2"]] * 3)                 # fly (states 8, 9, 12)
    t.anim(4, [f["b1"]])
    t.anim(5, [f["walk1"]] * 3 + [f["walk2"]] * 3)           # patrol (states 1, 2, 3, 7) and the satellites
    t.anim(6, [f["b1"]])
    t.anim(7, [f["charge"], f["b2"]])                        # the charge (state 3)
    # hurt (state 4) and death (state 5). An odd length: in state 4 the boss steps this animation
    # twice a tick (nextFrame, then animate), so animate() sees only the even frame indices.
    t.anim(8, [dead, blank, dead, blank, dead, blank, dead])
    return t


# ---------------------------------------------------------------- blocks, items, objects

def make_objects(sheets):
    ts = {}
    # 1: the player's shot
    s = Sheet(0xFF5020)
    s.add("a", 8, 8)
    s.add("b", 8, 8)
    sheets.append(s)
    t = Template(1, 1, 4, s, stats=(0, 0, 0, 0))
    r = [(-3, -7, 6, 7)]
    t.anim(0, [t.img_frame("a", r), t.img_frame("b", r)])
    ts[1] = t

    # 2: block with coins or an item, drawn by the tile under it at rest; the sprite draws the
    # bump. Boxes: 0 the tile, 1 where the item starts (the block's bottom), 2 the block's top
    # (coins start there, the player is held there after a ground pound), 3 the tile.
    s = Sheet(0xE0A030)
    s.add("bump", 16, 16)
    s.add("bump2", 16, 16)
    sheets.append(s)
    t = Template(2, 2, 1, s, stats=(0, 0, 0, 0))
    rects = [(-8, -16, 16, 16), pt(0, 0), pt(0, -16), (-8, -16, 16, 16)]
    rest = t.frame(-1, 0, 0, rects)

    def bump(key, dys):
        return [t.frame(s[key], -8, -16 + d, rects) for d in dys]
    t.anim(0, [rest])
    t.anim(1, [rest])
    t.anim(2, bump("bump", [-3, -5, -6, -5, -3, 0]))       # hit from below
    t.anim(3, bump("bump2", [-3, -5, -6, -5, -3, 0]))      # item block hit from below
    t.anim(4, bump("bump", [2, 3, 4, 3, 2, 0]))            # pounded from above
    t.anim(5, bump("bump2", [2, 3, 4, 3, 2, 0]))
    ts[2] = t

    # 3: a block that slides one tile per hit (stats[0] = param: 1 right, else left)
    s = Sheet(0x3AA0A0)
    s.add("a", 16, 16)
    sheets.append(s)
    t = Template(3, 3, 1, s, stats=(0, 0, 0, 0))
    rects = [(-8, -16, 16, 16)]
    t.anim(0, [t.frame(s["a"], -8, -16, rects)])
    t.anim(1, [t.frame(s["a"], -8 + d, -16, rects) for d in (0, 4, 8, 12)])
    t.anim(2, [t.frame(s["a"], -8 - d, -16, rects) for d in (0, 4, 8, 12)])
    ts[3] = t

    # 4: switch (high nibble 0) or a block it reveals (high nibble n: after n hits); drawn by tiles
    t = Template(4, 4, 1, None, stats=(0, 0, 0, 0))
    t.anim(0, [t.frame(-1, 0, 0, [(-8, -16, 16, 16)])])
    ts[4] = t

    # 5: a signpost; touching it chooses a story entry (rests 150 ticks after)
    s = Sheet(0xB9770E)
    s.add("a", 14, 20)
    s.add("b", 14, 20)
    sheets.append(s)
    t = Template(5, 5, 2, s, stats=(0, 0, 0, 0))
    r = [(-7, -20, 14, 20)]
    t.anim(0, [t.img_frame("a", r)])
    t.anim(1, [t.img_frame("b", r)])
    t.anim(2, [t.img_frame("a", r)])
    ts[5] = t

    # 6: moving platform (carries the player on box 1; (x, y) is its top)
    s = Sheet(0xA0522D)
    s.add("a", 32, 8)
    sheets.append(s)
    t = Template(6, 6, 0, s, carries=True, stats=(0, 0, 0, 0))
    r = [(-16, 0, 32, 8), (-16, -2, 32, 10)]
    pf = t.frame(s["a"], -16, 0, r)
    for a in range(5):
        t.anim(a, [pf])
    ts[6] = t

    # 7: spring; the player landing in box 1 is thrown up
    s = Sheet(0xE74C3C)
    s.add("a", 16, 16)
    s.add("b", 16, 12)
    s.add("c", 16, 8)
    sheets.append(s)
    t = Template(7, 7, 0, s, stats=(0, 0, 0, 0))
    r = [(-8, -16, 16, 16), (-8, -16, 16, 16)]
    a, b, c = (t.img_frame(k, r) for k in "abc")
    t.anim(0, [a])
    t.anim(1, [b, c, c, b, a, a])
    ts[7] = t

    # 8: exit door (subtype 255 next stage, 254 back to the map)
    s = Sheet(0x34495E)
    s.add("a", 16, 32)
    s.add("b", 16, 32)
    s.add("open", 16, 32)
    sheets.append(s)
    t = Template(8, 8, 0, s, stats=(0, 0, 0, 0))
    r = [(-8, -32, 16, 32)]
    t.anim(0, [t.img_frame("open", r)])
    t.anim(1, [t.img_frame("a", r)] * 8 + [t.img_frame("b", r)] * 8)
    ts[8] = t

    # 9: hook; the player jumping into it hangs from its (x, y)
    s = Sheet(0xBDC3C7)
    s.add("a", 12, 12)
    sheets.append(s)
    t = Template(9, 9, 2, s, stats=(0, 0, 0, 0))
    t.anim(0, [t.img_frame("a", [(-6, -12, 12, 12)])])
    ts[9] = t

    # 10: item; animation = kind: 0 change of form, 1 small heal, 2 big heal, 3 shots, 4 energy
    s = Sheet(0xE6194B)
    for k in range(5):
        s.add("k%d" % k, 12, 12)
        s.add("k%db" % k, 12, 12)
    sheets.append(s)
    t = Template(10, 10, 2, s, stats=(0, 0, 0, 0))
    r = [(-6, -12, 12, 12), (-6, -6, 12, 6)]
    for k in range(5):
        t.anim(k, [t.img_frame("k%d" % k, r)] * 4 + [t.img_frame("k%db" % k, r)] * 4)
    ts[10] = t

    # 11: vehicle; the transformed player lands on box 1 and rides at point 2
    s = Sheet(0x1ABC9C)
    s.add("a", 24, 16)
    s.add("b", 24, 14)
    s.add("c", 24, 16)
    sheets.append(s)
    t = Template(11, 11, 0, s, stats=(0, 0, 0, 0))
    r = [(-12, -16, 24, 16), (-12, -18, 24, 8), pt(0, -14)]
    a, b, c = (t.img_frame(k, r) for k in "abc")
    t.anim(0, [a])
    t.anim(1, [a, a, b, b])
    t.anim(2, [c])
    t.anim(3, [b])
    t.anim(4, [b])
    t.anim(5, [c, c, a, a, b, b])
    ts[11] = t

    # 12: chest; the player walking into it (reach box 7) opens it
    s = Sheet(0xCA6F1E)
    s.add("a", 16, 14)
    sheets.append(s)
    t = Template(12, 12, 2, s, stats=(0, 0, 0, 0))
    t.anim(0, [t.img_frame("a", [(-8, -14, 16, 14)])])
    ts[12] = t

    # 24: fire on the ground, burns the player on box 0
    s = Sheet(0xFF4500)
    s.add("off", 16, 6)
    s.add("a", 16, 12)
    s.add("b", 14, 14)
    sheets.append(s)
    t = Template(24, 24, 7, s, stats=(0, 0, 5, 0))
    r = [(-7, -10, 14, 10)]
    t.anim(0, [t.img_frame("off", r)])
    t.anim(1, [t.img_frame("a", r)] * 2 + [t.img_frame("b", r)] * 2)
    ts[24] = t

    # 25: rising bubble that carries the player (box 1), pushes with box 2, holds a sprite at
    # point 3 and bursts on hurting tiles (box 2)
    s = Sheet(0x85C1E9)
    s.add("a", 32, 14)
    s.add("b", 32, 12)
    sheets.append(s)
    t = Template(25, 25, 0, s, carries=True, stats=(0, 0, 0, 0))
    r = [(-16, -12, 32, 12), (-16, -14, 32, 14), (-16, -10, 32, 10), pt(0, -12)]
    t.anim(0, [t.img_frame("a", r)] * 3 + [t.img_frame("b", r)] * 3)
    ts[25] = t

    # 27: fire bomb: 0..3 a fire placed in a stage, 4 harmless, 5 falling, 6 burning (one frame:
    # nothing steps it while it waits for its last frame), 7 going out, 8 flash at a beam's end
    s = Sheet(0xFF5733)
    s.add("f1", 12, 12)
    s.add("f2", 12, 12)
    s.add("smoke", 12, 12)
    s.add("burn", 14, 10)
    sheets.append(s)
    t = Template(27, 27, 6, s, stats=(0, 0, 5, 0))
    r = [(-6, -12, 12, 12)]
    f1, f2, smoke, burn = (t.img_frame(k, r) for k in ["f1", "f2", "smoke", "burn"])
    for a in range(4):
        t.anim(a, [f1, f1, f2, f2])
    t.anim(4, [smoke])
    t.anim(5, [f1, f2])
    t.anim(6, [burn])
    t.anim(7, [f2, smoke, f2, smoke])
    t.anim(8, [f2, f1, f2, f1])
    ts[27] = t
    return ts


# ---------------------------------------------------------------- effects, HUD, map sprites

def make_effects(sheets):
    ts = {}

    def fx(number, color, anims):
        """A template whose frames are squares of the sizes in anims, centred on (x, y)."""
        s = Sheet(color)
        sheets.append(s)
        t = Template(number, number, 9, s, stats=(0, 0, 0, 0))
        cache = {}
        for a, seq in anims.items():
            for size in seq:
                if size not in cache:
                    s.add(size, size, size)
                    cache[size] = t.frame(s[size], -(size // 2), -(size // 2), [(-2, -4, 4, 4)])
            t.anim(a, [cache[size] for size in seq])
        return t

    # 29 sparks: 0 the change of form / level-up flash, 1 sparkle, 2 hit, 3 hurt, 4 burst, 5 shot
    # trail, 6 unused, 7 the level-up burst at the HUD (two rings of type 34 follow)
    ts[29] = fx(29, 0xFFFFFF, {0: [12, 12, 12, 12, 8, 8, 6, 4], 1: [6, 4, 4, 4], 2: [12, 8, 6, 4], 3: [12, 8, 6, 4],
                               4: [8, 6, 4, 4], 5: [4, 4], 6: [4, 4], 7: [12, 12, 12, 8, 8, 6, 6, 4]})
    # 30 dust: 0 skid, 1 puff (moves with its speed)
    ts[30] = fx(30, 0xB0B0B0, {0: [6, 4, 4, 4], 1: [8, 6, 4, 4]})
    # 31 flash over a used block (0); 1..3 spare
    ts[31] = fx(31, 0xFFEB3B, {0: [8, 6, 4, 4], 1: [6, 4], 2: [6, 4], 3: [6, 4]})
    # 32 bump over a hit brick (no image): box 0 lifts items and hits enemies standing on it;
    # 1 also puts the brick back when it ends
    t = Template(32, 32, 9, None, stats=(0, 0, 0, 0))
    bump = t.frame(-1, 0, 0, [(-8, -8, 16, 8)])
    t.anim(0, [bump] * 3)
    t.anim(1, [bump] * 3)
    ts[32] = t
    # 33 surface marker along the map's last row (5 frames, stepped by GameScreen)
    s = Sheet(0x3498DB)
    s.add("wave", 16, 4)
    sheets.append(s)
    t = Template(33, 33, 9, s, stats=(0, 0, 0, 0))
    w1 = t.frame(s["wave"], -8, 0, [(-8, 0, 16, 4)])
    w3 = t.frame(s["wave"], -8, 1, [(-8, 0, 16, 4)])
    t.anim(0, [w1, w1, w3, w1, w1])
    ts[33] = t
    # 34 stars that fly to the HUD after a level-up (1, 2 fly; 3 fades)
    ts[34] = fx(34, 0xFFD54F, {0: [6, 6], 1: [6, 6], 2: [4, 4], 3: [4, 4, 4]})
    # 35 coin: 0 placed (loops all frames but the last, which shows while touched), 1 out of a
    # block, 2 dropped; box 0 the coin, points 1..5 where the five hits sparkle
    s = Sheet(0xF1C40F)
    s.add("coin", 10, 10)
    sheets.append(s)
    t = Template(35, 35, 9, s, stats=(0, 0, 0, 0))
    coin = t.frame(s["coin"], -5, -10, [(-5, -10, 10, 10), pt(-4, -10), pt(4, -10), pt(-5, -4), pt(5, -4), pt(0, -5)])
    t.anim(0, [coin] * 10)
    t.anim(1, [coin] * 4)
    t.anim(2, [coin] * 10)
    ts[35] = t
    # 36 debris: 0..3 brick pieces (fall off the view), 4..6 bomb shards (play out)
    ts[36] = fx(36, 0x8D6E63, {0: [6, 6], 1: [6, 6], 2: [6, 6], 3: [6, 6],
                               4: [6, 6, 4, 4, 4], 5: [6, 6, 4, 4, 4], 6: [6, 4, 4, 4, 4]})
    return ts


def make_digits(sheets):
    """Template 37's sheet: frames 0..9 small digits, 10..19 large ones (Painter.drawNumber)."""
    s = Sheet()
    for scale, name in ((1, "s"), (2, "l")):
        for d in "0123456789":
            w, h = 3 * scale + 2, 5 * scale + 2
            c = Canvas(w, h)
            for gy, row in enumerate(FONT[d]):
                for gx, bit in enumerate(row):
                    if bit == "1":
                        c.fill(gx * scale, gy * scale, scale + 2, scale + 2, 0x202020)
            c.glyph(1, 1, FONT[d], 0xFFFFFF, scale)
            s.put(name + d, c)
    sheets.append(s)
    t = Template(37, 37, 9, s, stats=(0, 0, 0, 0))
    t.anim(0, [t.frame(0, 0, 0, [NO])])
    return t


# Template 38's images by frame number: (width, height, colour); frame 3 is drawn below.
HUD = [
    (8, 8, 0x808080),      # 0 spare
    (6, 8, 0xFFD700),      # 1 flank of a critical hit number
    (16, 2, 0x00CED1),     # 2 energy gauge fill
    (8, 9, None),          # 3 separator "/"
    (20, 6, 0x101010),     # 4 gauge frame
    (16, 2, 0xFFEB3B),     # 5 experience gauge fill
    (16, 2, 0x303030),     # 6 gauge background
    (12, 12, 0xF1C40F),    # 7 coin
    (16, 2, 0xE53935),     # 8 health gauge fill
    (16, 12, 0x2E7D32),    # 9 level-up sign
    (8, 8, 0x808080),      # 10 spare
    (16, 16, PLAYER),      # 11 portrait
    (16, 16, 0xF08A20),    # 12 portrait, with shots
]


def make_hud(sheets):
    """Template 38's sheet: the HUD and panel icons GameScreen draws by frame number, plain fills
    but for the "/" between two numbers."""
    s = Sheet()
    for k, (w, h, color) in enumerate(HUD):
        c = Canvas(w, h, color)
        if color is None:
            c.glyph(1, 0, FONT["/"], 0x202020, 2)
            c.glyph(0, 0, FONT["/"], 0xFFFFFF, 2)
        s.put(k, c)
    sheets.append(s)
    t = Template(38, 38, 9, s, stats=(0, 0, 0, 0))
    t.anim(0, [t.frame(-1, 0, 0, [NO])])
    return t


# The world map: three rows of three stages. Each node is a strip whose points 0..2 are the
# centres of its three stage squares (the cursor goes to point "column").
NODE_DX = 70


def make_map_sprites(sheets):
    s = Sheet(0xF4D03F)
    s.add("cursor", 48, 48)
    sheets.append(s)
    cursor = Template(39, 39, 9, s, stats=(0, 0, 0, 0))
    a = cursor.frame(s["cursor"], -24, -24, [NO])
    for n in range(3):
        cursor.anim(n, [a] * 10)

    s = Sheet(0x58D68D)
    s.add("strip", 2 * NODE_DX + 44, 44)
    sheets.append(s)
    node = Template(40, 40, 9, s, stats=(0, 0, 0, 0))
    strip = node.frame(s["strip"], -(NODE_DX + 22), -22, [pt(-NODE_DX, 0), pt(0, 0), pt(NODE_DX, 0)])
    for world in range(3):
        # frame k: stages 0..k of this world are open
        node.anim(world, [strip] * 3)
    # animation 3: the strip before it is reached (what addNode shows), the same for every world
    node.anim(3, [strip])
    return cursor, node


# ================================================================ tiles

SOLID, PLATFORM, SLOPE_UP, SLOPE_DOWN = 1, 2, 4, 6
BRICK, HIDDEN, HURTS, NO_CROUCH = 0x100, 0x200, 0x400, 0x2000


def tv(shape=0, image=0, flags=0):
    return shape | flags | image << 16


# Tile image k + 1 of the tile set: (name, colour).
TILE_IMAGES = [
    ("grass", 0x4CAF50), ("dirt", 0x8B5A2B), ("brick", 0xB5502D), ("qblock", 0xF4D03F), ("used", 0x7E5109),
    ("hit", 0xCA6F1E), ("switch", 0x2874A6), ("revealed", 0x85C1E9), ("spikes", 0xD0D3D4), ("plank", 0xC68642),
    ("slope_up", 0x66BB6A), ("slope_down", 0x81C784), ("stone", 0x7B7D7D), ("castle", 0x5B2C6F), ("lava", 0xD35400),
    ("map_grass", 0x6AA84F), ("map_path", 0xE5C07B), ("map_water", 0x3498DB), ("map_tree", 0x196F3D),
    ("map_vpath", 0xE5C07B),
]


def tile_image(name):
    for i, (n, _) in enumerate(TILE_IMAGES):
        if n == name:
            return i + 1
    raise KeyError(name)


def tile_set_png():
    per_row = 8
    rows = (len(TILE_IMAGES) + per_row - 1) // per_row
    c = Canvas(per_row * TILE, rows * TILE)
    for i, (_, color) in enumerate(TILE_IMAGES):
        c.fill((i % per_row) * TILE, (i // per_row) * TILE, TILE, TILE, color)
    return c.png()


# ================================================================ levels

def codes():
    """The tile value setTile writes for codes 0..5."""
    return [
        tv(SOLID, tile_image("brick"), BRICK),   # 0 a brick again
        tv(SOLID, tile_image("qblock")),         # 1 an active block (under every type 2)
        tv(SOLID, tile_image("used")),           # 2 used up
        tv(SOLID, tile_image("hit")),            # 3 hit (bumped brick, found hidden block)
        tv(SOLID),                               # 4 under a sliding block (type 3 draws itself)
        tv(SOLID, tile_image("revealed")),       # 5 a block a switch revealed
    ]


def legend():
    return {
        ".": 0,
        "G": tv(SOLID, tile_image("grass")),
        "D": tv(SOLID, tile_image("dirt")),
        "B": codes()[0],
        "?": codes()[1],
        "H": tv(0, 0, HIDDEN),
        "S": tv(SOLID, tile_image("switch")),
        "^": tv(0, tile_image("spikes"), HURTS),
        "~": tv(0, tile_image("lava"), HURTS),
        "=": tv(PLATFORM, tile_image("plank")),
        "/": tv(SLOPE_UP, tile_image("slope_up")),
        "\\": tv(SLOPE_DOWN, tile_image("slope_down")),
        "#": tv(SOLID, tile_image("stone")),
        "C": tv(SOLID, tile_image("castle")),
        "E": tv(SOLID, tile_image("grass"), NO_CROUCH),
        "_": tv(SOLID, tile_image("castle"), NO_CROUCH),
    }


class Level:
    def __init__(self, ident, name, rows, entities, background, tile_set=0):
        self.id = ident
        self.name = name
        self.grid = [list(r) for r in rows]
        width = max(len(r) for r in self.grid)
        for r in self.grid:
            r.extend("." * (width - len(r)))
        self.cols = width
        self.rows = len(self.grid)
        self.background = background
        self.tile_set = tile_set
        self.objects = []
        # entities: {char: (template, param, subtype, tile char)}: a letter in the grid places one
        for r, row in enumerate(self.grid):
            for c, ch in enumerate(row):
                if ch in entities:
                    template, d3, d4, under = entities[ch]
                    self.objects.append((template, c, r, d3, d4))
                    row[c] = under

    def add(self, template, col, row, d3=0, d4=0):
        self.objects.append((template, col, row, d3, d4))

    def layer0(self):
        lg = legend()
        return [lg[ch] for row in self.grid for ch in row]

    def encode(self):
        out = [struct.pack(">bbHHbiB", TILE, TILE, self.cols, self.rows, self.tile_set, self.background, 1)]
        layer = self.layer0()
        assert len(layer) == self.cols * self.rows
        out.append(struct.pack(">%di" % len(layer), *layer))
        cs = codes()
        out.append(struct.pack(">B", len(cs)))
        out.append(struct.pack(">%di" % len(cs), *cs))
        out.append(struct.pack(">H", len(self.objects)))
        for o in self.objects:
            out.append(struct.pack(">hhhhh", *o))
        return b"".join(out)


SKY = 0x87CEEB

# Entity letters: (template, param, subtype, tile under it). Type 2 blocks: subtype low nibble = kind
# (0 one coin, 1 coins for 45 ticks on a brick, 2 item that comes back, 3 hidden, 4 item once),
# high nibble = the item kind (type 10 animation: 0 change of form, 1 small heal, 2 big heal,
# 3 shots, 4 energy).
ENTITIES = {
    "@": (0, 0, 0, "."),                 # the player's start
    "o": (35, 0, 0, "."),                # coin
    "c": (2, 0, 0x00, "?"),              # block: one coin
    "m": (2, 0, 0x01, "B"),              # brick with coins for 45 ticks
    "h": (2, 0, 0x13, "H"),              # hidden block with a small heal
    "j": (2, 0, 0x33, "H"),              # hidden block with shots
    "1": (2, 0, 0x14, "?"),              # item block: small heal
    "2": (2, 0, 0x24, "?"),              # item block: big heal
    "3": (2, 0, 0x34, "?"),              # item block: shots
    "4": (2, 0, 0x44, "?"),              # item block: energy
    "5": (2, 0, 0x02, "?"),              # item block: change of form, comes back after 150 ticks
    "i": (10, 0, 1, "."),                # item lying about: small heal
    "I": (10, 0, 2, "."),                # big heal
    "w": (10, 0, 3, "."),                # shots
    "e": (10, 0, 4, "."),                # energy
    "t": (10, 0, 0, "."),                # change of form
    "s": (5, 0, 0, "."),                 # signpost
    "k": (7, 0, 0, "."),                 # spring
    "x": (8, 0, 255, "."),               # exit: the next stage
    "X": (8, 0, 254, "."),               # exit: back to the map
    "T": (12, 0, 0, "."),                # chest
    "Q": (9, 0, 0, "."),                 # hook
    "V": (11, 0, 0, "."),                # vehicle
    "f": (24, 0, 0, "."),                # fire on the ground
    "F": (27, 0, 0, "."),                # fire bomb placed in a stage
    "a": (13, 0, 0, "."),
    "b": (14, 0, 0, "."),
    "d": (15, 0, 0, "."),
    "g": (16, 0, 0, "."),
    "J": (17, 0, 0, "."),
    "K": (18, 0, 0, "."),
    "L": (19, 0, 0, "."),
    "n": (20, 0, 0, "."),
    "N": (21, 0, 0, "."),
    "p": (22, 0, 0, "."),
    "y": (23, 0, 0, "."),
    "W": (28, 0, 0, "."),
    "Z": (26, 0, 0, "."),
}


class Grid:
    """A stage drawn in tile and entity letters; ground rows 17..19 unless told otherwise."""

    def __init__(self, cols, rows=20, ground=17, top="G", fill="D"):
        self.cols, self.rows = cols, rows
        self.g = [["."] * cols for _ in range(rows)]
        if ground is not None:
            self.box(0, cols - 1, ground, ground, top)
            if ground + 1 < rows:
                self.box(0, cols - 1, ground + 1, rows - 1, fill)

    def box(self, c0, c1, r0, r1, ch):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.g[r][c] = ch

    def at(self, c, r, text):
        for i, ch in enumerate(text):
            self.g[r][c + i] = ch

    def pit(self, c0, c1, r0=17):
        self.box(c0, c1, r0, self.rows - 1, ".")

    def rows_text(self):
        return ["".join(r) for r in self.g]


def stage_levels():
    levels = []
    E = ENTITIES

    # ---------------------------------------------------------------- 1-1 (id 0): first steps
    g = Grid(48)
    g.pit(40, 42)
    g.at(2, 16, "@.s")
    g.at(8, 13, "c.B1B")
    g.at(10, 10, "o.o")
    g.at(15, 16, "w..a")
    g.box(21, 22, 15, 16, "#")                  # a wall two tiles high
    g.at(25, 16, "k")                           # spring up to the bricks
    g.at(27, 11, "BBB")
    g.at(27, 8, "ooo")
    g.at(30, 16, "a./G\\")                      # enemy, then a small hill (slopes on solid ground)
    g.at(36, 13, "====")
    g.at(37, 12, "oo")
    g.at(37, 16, "T")
    g.at(44, 16, "a.x")
    g.at(46, 17, "E")
    levels.append(Level(0, "1-1 meadow", g.rows_text(), E, SKY))

    # ---------------------------------------------------------------- 1-2 (id 3): blocks
    # A switch (type 4, subtype 0x00, on a solid tile) hit from below shows the slots with subtype
    # 0x10 (one hit) as a bridge over the pit for 75 ticks; the sliding block (type 3, param 1 =
    # right, subtype 3 = steps) moves one tile per hit.
    g = Grid(48)
    g.pit(31, 35)
    g.at(2, 16, "@")
    g.at(6, 13, "m.h.4")
    g.at(14, 16, "b")
    g.at(18, 16, "^^^")
    g.at(23, 13, "r")
    g.at(26, 16, "d")
    g.at(29, 13, "S")
    g.at(31, 17, "uuuuu")
    g.at(32, 11, "o.o")
    g.at(39, 16, "g")
    g.at(42, 13, "j")
    g.at(46, 16, "x")                           # the next stage, through the purchase prompt (overlay 0)
    g.at(46, 17, "E")
    levels.append(Level(3, "1-2 blocks", g.rows_text(),
                        dict(E, r=(3, 1, 3, "."), S=(4, 0, 0x00, "S"), u=(4, 0, 0x10, ".")), SKY))

    # ---------------------------------------------------------------- 1-3 (id 7): platforms
    # Platforms (type 6, subtype = distance << 4 | kind): kind 1 goes right first, 3 down first,
    # 4 up first, 7 waits to be stood on, 6 sends platforms up from the map's bottom every 20 ticks.
    g = Grid(48)
    g.pit(12, 18)
    g.pit(29, 35)
    g.box(36, 39, 12, 12, "G")                  # a ledge
    g.box(36, 39, 13, 19, "D")
    g.at(2, 16, "@..J...e")
    g.at(9, 13, "o.o")
    g.at(22, 12, "Q")                           # hook: jump into it, then press up
    g.at(20, 7, "=====")
    g.at(21, 6, "o.o.o")
    g.at(25, 16, "K.J")
    g.at(42, 16, "L")
    g.at(46, 16, "X")
    g.at(46, 17, "E")
    lv = Level(7, "1-3 sky", g.rows_text(), E, SKY)
    lv.add(6, 13, 17, 0, 0x31)                  # right 3 tiles and back, across the first pit
    lv.add(6, 31, 17, 0, 0x44)                  # up 4 tiles and back, to the ledge
    lv.add(6, 33, 19, 0, 0x06)                  # emitter: platforms rise through the second pit
    lv.add(6, 41, 11, 0, 0x33)                  # down 3 tiles and back, off the ledge
    lv.add(6, 44, 13, 0, 0x27)                  # drops 2 tiles once stood on
    levels.append(lv)

    # ---------------------------------------------------------------- 2-1 (id 9): the lake
    # Fish: 20 jumps out of its pit every 30 ticks, 21 leaps when the player is within 90 pixels.
    # Bubbles (25, subtype 0) rise from the second pit. A type 33 with subtype 1 lines the bottom
    # row with surface markers.
    g = Grid(48)
    g.pit(8, 12)
    g.pit(24, 31)
    g.at(2, 16, "@")
    g.at(4, 13, "c")
    g.at(6, 16, "i")
    g.at(9, 14, "===")
    g.at(9, 10, "o.o.o")
    g.at(17, 16, "p")
    g.at(27, 11, "====")
    g.at(28, 10, "oo")
    g.at(40, 14, "o")
    g.at(40, 16, "p")
    g.at(46, 16, "x")
    g.at(46, 17, "E")
    lv = Level(9, "2-1 lake", g.rows_text(), E, 0x7FB3D5)
    lv.add(33, 3, 19, 0, 1)                     # surface markers along the bottom row
    lv.add(20, 10, 19)                          # fish in the first pit
    lv.add(21, 27, 19)                          # leaper in the second pit
    lv.add(25, 25, 19, 0, 0)                    # bubbles rise here
    lv.add(25, 29, 19, 0, 0)
    levels.append(lv)

    # ---------------------------------------------------------------- 2-2 (id 12): the ride
    # The change of form (item kind 0, from the block "5") lets the player mount the vehicle
    # (11) and fly it over the spikes; planks give a way across without it.
    g = Grid(48)
    g.at(2, 16, "@")
    g.at(6, 13, "5..BBmBB")
    g.at(14, 16, "V")
    g.at(19, 16, "W")
    g.at(19, 11, "y")
    g.at(23, 16, "^^^^^^^^^^^^^^")
    g.at(26, 13, "===")
    g.at(32, 13, "===")
    g.at(37, 11, "o.o.o")
    g.at(42, 16, "f.W")
    g.at(46, 16, "x")
    g.at(46, 17, "E")
    levels.append(Level(12, "2-2 ride", g.rows_text(), E, 0xA9CCE3))

    # ---------------------------------------------------------------- 2-3 (id 15): bubbles
    # A spawner with subtype 1 sends bubbles up one and thirteen columns to its right in turn,
    # each carrying a type 19; one with subtype 0 sends plain bubbles.
    g = Grid(48)
    g.pit(16, 30)
    g.at(2, 16, "@")
    g.at(5, 13, "h.2")
    g.at(8, 16, "a")
    g.at(10, 16, "t.b")
    g.at(18, 11, "=====")
    g.at(28, 11, "=====")
    g.at(19, 10, "o.o")
    g.at(29, 10, "o.o")
    g.at(38, 16, "p")
    g.at(46, 16, "X")
    g.at(46, 17, "E")
    lv = Level(15, "2-3 bubbles", g.rows_text(), E, 0xD2B4DE)
    lv.add(25, 16, 19, 0, 1)                    # bubbles at columns 17 and 29 in turn, with a 19 on each
    lv.add(25, 23, 19, 0, 0)                    # plain bubbles in the middle
    levels.append(lv)

    # ---------------------------------------------------------------- 3-1 (id 18): the fortress
    g = Grid(48, top="#", fill="#")
    g.box(0, 47, 0, 0, "#")
    g.at(2, 16, "@")
    g.at(6, 13, "3.m.c")
    g.at(9, 16, "F")                            # a placed fire bomb lasts while it stays in view
    g.at(14, 16, "g")
    g.at(19, 16, "J..f..K")
    g.box(24, 28, 13, 13, "#")
    g.at(24, 11, "o.o.o")
    g.at(30, 16, "T")
    g.box(34, 34, 15, 16, "#")
    g.box(36, 37, 17, 17, "~")                  # lava over stone
    g.at(38, 13, "1")
    g.at(39, 16, "W")
    g.at(43, 16, "d")
    g.at(46, 16, "x")
    g.at(46, 17, "_")
    levels.append(Level(18, "3-1 fortress", g.rows_text(), E, 0x2C3E50))

    # ---------------------------------------------------------------- 3-2 (id 20): cliffs
    # Falling into a pit here puts the player back at column 10 on row 11 (GameScreen's special
    # case for level index 7), so the start is a plateau whose top is row 12.
    g = Grid(48)
    g.box(0, 14, 12, 12, "G")
    g.box(0, 14, 13, 19, "D")
    g.pit(15, 23)
    g.pit(37, 39)
    g.at(2, 11, "@")
    g.at(7, 8, "c..4")
    g.at(12, 11, "L")
    g.at(20, 11, "y")
    g.at(30, 7, "o.o")
    g.at(30, 16, "W")
    g.at(35, 16, "k")
    g.at(46, 16, "x")
    g.at(46, 17, "E")
    lv = Level(20, "3-2 cliffs", g.rows_text(), E, 0xF5CBA7)
    lv.add(6, 16, 13, 0, 0x41)                  # right 4 tiles and back, across the gap
    lv.add(20, 19, 19)                          # fish in the gap
    lv.add(21, 38, 19)                          # leaper in the last pit
    lv.add(33, 2, 19, 0, 1)                     # surface markers
    levels.append(lv)

    # ---------------------------------------------------------------- 3-3 (id 25): the boss
    # The boss flies at row 10 (y 160), charges along the floor at y 272 and aims its beams at
    # the last row, so the floor is the last row (18 rows, floor row 17).
    g = Grid(32, rows=18, ground=17, top="C")
    g.at(1, 16, "X.@")
    g.at(1, 17, "_")
    g.at(6, 11, "====")
    g.at(20, 11, "====")
    g.at(11, 13, "2....1")
    g.at(12, 16, "k")
    g.at(22, 16, "k")
    g.at(26, 9, "Z")
    g.at(29, 16, "i")
    levels.append(Level(25, "3-3 boss", g.rows_text(), E, 0x1B2631))
    return levels


def map_level():
    """The world map (id 26): tiles only; GameScreen state 2 adds the nodes and the cursor."""
    grid = [["map_grass"] * 15 for _ in range(20)]
    for r in range(20):
        grid[r][0] = grid[r][14] = "map_water"
    for c in range(15):
        grid[0][c] = grid[19][c] = "map_water"
    for r in (4, 9, 14):
        for c in range(1, 14):
            grid[r][c] = "map_path"
    for r in range(5, 14):
        if r not in (9,):
            grid[r][7] = "map_vpath"
    for r, c in ((2, 2), (2, 11), (7, 3), (11, 12), (12, 2), (17, 5), (17, 10), (6, 11), (16, 2)):
        grid[r][c] = "map_tree"
    lv = Level(26, "world map", ["." * 15] * 20, {}, 0x1F618D)
    lv.map_tiles = [tv(0, tile_image(name)) for row in grid for name in row]
    lv.layer0 = lambda: lv.map_tiles
    return lv


# ================================================================ main

def build_templates():
    sheets = []
    ts = {0: make_player(sheets)}
    ts.update(make_objects(sheets))
    ts.update(make_enemies(sheets))
    ts[26] = make_boss(sheets)
    ts.update(make_effects(sheets))
    ts[37] = make_digits(sheets)
    ts[38] = make_hud(sheets)
    ts[39], ts[40] = make_map_sprites(sheets)
    assert sorted(ts) == list(range(41)), sorted(set(range(41)) - set(ts))
    return sheets, [ts[i] for i in range(41)]


def sprites_pak(sheets, templates):
    pngs = []
    table = [struct.pack(">B", len(sheets))]
    index = {}
    for i, s in enumerate(sheets):
        data, rects = s.build()
        pngs.append(data)
        index[id(s)] = i
        table.append(struct.pack(">BH", i + 1, len(rects)))
        for r in rects:
            table.append(struct.pack(">hhhh", *r))
    table.append(struct.pack(">H", len(templates)))
    for t in templates:
        assert t.type == t.number
        table.append(t.encode(index[id(t.sheet)] if t.sheet is not None else -1))
    return pak([b"".join(table)] + pngs)


def main():
    sheets, templates = build_templates()
    os.makedirs(OUT, exist_ok=True)
    written = []

    def write(name, data):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        written.append((name, len(data)))

    write("sprites.pak", sprites_pak(sheets, templates))
    write("tiles.pak", pak([tile_set_png()]))
    for lv in stage_levels() + [map_level()]:
        write("l%d.bin" % lv.id, lv.encode())
    for name, size in written:
        print("%-12s %7d bytes" % (name, size))


if __name__ == "__main__":
    main()
