public final class GameScreen implements Drawable, Tickable {

    public static int meter;

    public int barFill;
    public int barTarget;
    public int barMax;
    public Collider world;
    private byte phase;
    private int nextState2;
    private byte mode2;
    private boolean started;
    private boolean autoRun2;
    private boolean finished;
    private boolean dead;
    private boolean bossMode;
    private boolean shaking;
    private boolean cheatUsed;
    private boolean doubleScore;
    private boolean tutorial;
    private int[] buffer;
    public byte itemCount;
    private int counterF;
    private byte cooldown;
    public Sprite player;
    public Sprite target;
    private int gravity;
    private int velocityX;
    private int velocityY;
    private int baseX2;
    private int battleIntensity;
    private int aggression;
    private int coinCount;
    private boolean shadowSettled;
    private boolean alarmed;
    private boolean gameOver;
    public Hud hud;
    private int curSp;
    private int frameCounter;
    /**
     * One-element out buffer reused for every world.slide call.
     */
    private final int[] hitOut = {0};

    private boolean active = true;

    /**
     * Fires the hit effects for npc, adds its damage[0] to baseX2 and knocks it with velY -240.
     * velY is set directly here, not negated as in spawnChild.
     */
    private final void startShot(Sprite npc, int nextImage) {

        // aggression is the chance in percent of spawning effects. Buckets of the second roll: up
        // to 20 gives effect 4, 21 to 35 effect 1, 36 to 39 effect 3, and 40 and above template
        // 35.
        if (Painter.randomInt(0, 100) <= this.aggression) {
            final int p = Painter.randomInt(0, 100);

            if (p <= 20) {
                this.spawnEffect(npc.x, npc.y - (npc.height() >> 1),
                        (byte) 4, -1, 0);
            } else if (p > 20 && p <= 35) {
                this.spawnEffect(npc.x, npc.y - (npc.height() >> 1),
                        (byte) 1, -1, 0);
            } else if (p > 35 && p < 40) {
                this.spawnEffect(npc.x, npc.y - (npc.height() >> 1),
                        (byte) 3, -1, 0);
            } else if (p >= 40 && p <= 100) {
                this.spawnChild(this.world.templates[35],
                        npc.x, npc.y - (npc.height() >> 1),
                        2, 0, 0);
            }

            // Spawned on every passing roll, alongside the effect of the bucket.
            this.spawnChild(this.world.templates[30],
                    npc.x, npc.y - (npc.height() >> 1),
                    1, 0, 0);

        }

        // No score while meter is 99 or more or while the player is in state 11. doubleScore
        // doubles damage[0].
        if (meter < 99) {

            if (this.player.state != 11) {
                this.baseX2 += this.doubleScore ? (npc.damage[0] << 1)
                        : npc.damage[0];
            }

        }

        npc.velY = -240;
        npc.velX = 0;

        npc.setAction(nextImage);
    }

    /**
     * Applies gravity of 84, then removes the sprite once done is false. A true result means index
     * no longer names it. Removing a type 26 sprite ends the game.
     */
    private final boolean finishMove(Sprite sprite, int index) {
        sprite.velY += 84;

        if (!sprite.done) {
            if (sprite.type == 26) {
                this.gameOver = true;
            }

            this.world.removeAt(sprite.group, index);
            return true;
        }

        return false;
    }

    /**
     * Integer midpoint of the overlap of two boxes; + binds before >>. Example: x spans 0..10 and
     * 6..20 give (6 + 10) >> 1 = 8. Without overlap the result is the middle of the gap, and
     * results are cut to short.
     */
    private static short[] midpoint(Sprite spriteA, int boxA, Sprite spriteB, int boxB) {

        final short[] _tmp = new short[2];

        int _box1_min_x = spriteA.x + spriteA.box.offsetX(boxA);
        int _box1_max_x = _box1_min_x + spriteA.box.width(boxA);

        int _box2_min_x = spriteB.x + spriteB.box.offsetX(boxB);
        int _box2_max_x = _box2_min_x + spriteB.box.width(boxB);

        int _box1_min_y = spriteA.y + spriteA.box.offsetY(boxA);
        int _box1_max_y = _box1_min_y + spriteA.box.height(boxA);

        int _box2_min_y = spriteB.y + spriteB.box.offsetY(boxB);
        int _box2_max_y = _box2_min_y + spriteB.box.height(boxB);

        // centre of the overlapping area of both boxes
        _tmp[0] = (short) (Math.max(_box1_min_x, _box2_min_x) + Math.min(_box1_max_x, _box2_max_x) >> 1);
        _tmp[1] = (short) (Math.max(_box1_min_y, _box2_min_y) + Math.min(_box1_max_y, _box2_max_y) >> 1);

        return _tmp;
    }

    /**
     * True if any sampled tile under box box of s has bit 0x1 set.
     */
    private boolean hasFlag(Sprite s, int box) {

        int _x0, _x, _x1;
        int _y0, _y, _y1;

        _x0 = s.x + s.box.offsetX(box);
        _x1 = _x0 + s.box.width(box) - 1;
        _x = _x0;

        _y0 = s.y + s.box.offsetY(box);
        _y1 = _y0 + s.box.height(box) - 1;
        _y = _y0;

        boolean flag = false;

        // Samples one point per tile and clamps the last step onto the far edge, so the last row
        // and column are always tested. Example: width 20 with tile 16 tests x0, x0 + 16 and x0 +
        // 19. A box of zero width or height tests nothing, and a tileWidth or tileHeight of 0
        // never advances.
        while (_x <= _x1) {

            while (_y <= _y1) {

                if ((this.tileAt(_x, _y) & 0x1) != 0) {
                    flag = true;
                    break;
                }

                if (_y == _y1) {
                    break;
                }

                if ((_y += this.world.tileHeight) > _y1) {
                    _y = _y1;
                }
            }

            if (_x == _x1) {
                break;
            }

            if ((_x += this.world.tileWidth) > _x1) {
                _x = _x1;
            }

            _y = _y0;
        }

        return flag;
    }

    /**
     * Same walk as hasFlag, but it matches any bit of mask and scans every sample of a column
     * without leaving early.
     */
    private boolean hasFlagMask(Sprite s, int box, int mask) {

        int _x0, _x, _x1;
        int _y0, _y, _y1;

        _x0 = s.x + s.box.offsetX(box);
        _x1 = _x0 + s.box.width(box) - 1;
        _x = _x0;

        _y0 = s.y + s.box.offsetY(box);
        _y1 = _y0 + s.box.height(box) - 1;
        _y = _y0;

        boolean flag = false;

        while (_x <= _x1) {

            while (_y <= _y1) {

                if ((this.tileAt(_x, _y) & mask) != 0) {
                    flag = true;
                }

                if (_y == _y1) {
                    break;
                }

                if ((_y += this.world.tileHeight) > _y1) {
                    _y = _y1;
                }
            }

            if (_x == _x1) {
                break;
            }

            if ((_x += this.world.tileWidth) > _x1) {
                _x = _x1;
            }

            _y = _y0;
        }

        return flag;
    }

    /**
     * Scans the tiles under box data of sprite and turns 0x100 and 0x200 tiles into blocks.
     * Returns true only if a 0x100 tile was found. The player's vertical speed is changed whatever
     * sprite is passed.
     */
    private boolean markTiles(Sprite sprite, int data) {

        int _x0, _x, _x1;
        int _y0, _y, _y1;

        _x0 = sprite.x + sprite.box.offsetX(data);
        _x1 = _x0 + sprite.box.width(data) - 1;
        _x = _x0;

        _y0 = sprite.y + sprite.box.offsetY(data);
        _y1 = _y0 + sprite.box.height(data) - 1;
        _y = _y0;

        boolean flag = false;

        while (_x <= _x1) {

            while (_y <= _y1) {

                // tiles flagged 0x100 are turned into blocks
                if ((this.tileAt(_x, _y) & 0x100) != 0) {
                    // Cleared first, so args[3] below replaces it only when a new block is spawned
                    // outside autoRun2.
                    this.player.velY = 0;

                    final int _tx = Painter.toCell(_x, this.world.tileWidth);
                    final int _ty = Painter.toCell(_y, this.world.tileHeight);

                    boolean _mark = true;
                    flag = true;

                    Sprite[] _group = this.world.spriteGroups[1];
                    int _i = _group.length;

                    // Any type 2 sprite of group 1 on this cell counts. A second hit on the same
                    // tile therefore spawns a state 3 block instead of a new block with pieces.
                    while (--_i >= 0) {
                        Sprite _block = _group[_i];

                        // a block already stands on this tile
                        if (_block.type == 2
                                && _block.tileX == _tx
                                && _block.tileY == _ty) {
                            _mark = false;
                        }

                    }

                    if (_mark) {

                        if (!this.autoRun2) {
                            this.world.spawnBlockAt(_tx, _ty, -1, 0);
                            this.player.velY = this.player.args[3];

                            // four pieces flying out from the tile's quarters
                            Sprite _templ = this.world.templates[36];
                            // Every piece's x speed is nudged by this same roll.
                            int _deviation = Painter.randomInt(-1, 2);

                            // These are the quarter points of the cell, 4 and 12 pixels in for a
                            // 16-pixel tile. spawnChild stores the vertical speeds negated.
                            spawnChild(_templ,
                                    (_tx * this.world.tileWidth) + (this.world.tileWidth >> 2),
                                    (_ty * this.world.tileHeight) + (this.world.tileHeight >> 2),
                                    1, -96 - _deviation, 528);
                            spawnChild(_templ,
                                    (_tx * this.world.tileWidth) + (this.world.tileWidth / 4 * 3),
                                    (_ty * this.world.tileHeight) + (this.world.tileHeight >> 2),
                                    0, 144 + _deviation, 480);
                            spawnChild(_templ,
                                    (_tx * this.world.tileWidth) + (this.world.tileWidth >> 2),
                                    (_ty * this.world.tileHeight) + (this.world.tileHeight / 4 * 3),
                                    3, -96 - _deviation, 432);
                            spawnChild(_templ,
                                    (_tx * this.world.tileWidth) + (this.world.tileWidth / 4 * 3),
                                    (_ty * this.world.tileHeight) + (this.world.tileHeight / 4 * 3),
                                    2, 96 + _deviation, 432);

                            spawnChild(this.world.templates[32],
                                    (_tx * this.world.tileWidth) + (this.world.tileWidth >> 1),
                                    (_ty * this.world.tileHeight) + (this.world.tileHeight >> 1),
                                    0, 0, 0);
                            spawnChild(this.world.templates[29],
                                    (_tx * this.world.tileWidth) + (this.world.tileWidth >> 1),
                                    (_ty * this.world.tileHeight) + (this.world.tileHeight >> 1),
                                    3, 0, 0);
                        } else {
                            this.world.spawnBlockAt(_tx, _ty, 3, 0);

                            spawnChild(this.world.templates[32],
                                    (_tx * this.world.tileWidth) + (this.world.tileWidth >> 1),
                                    (_ty * this.world.tileHeight) + (this.world.tileHeight >> 1),
                                    1, 0, 0);
                        }

                    } else {
                        this.world.spawnBlockAt(_tx, _ty, 3, 0);
                    }

                    // Spawned for every 0x100 tile, new block or not, at the top centre of the
                    // cell.
                    spawnChild(this.world.templates[32],
                            (_tx * this.world.tileWidth) + (this.world.tileWidth >> 1),
                            (_ty * this.world.tileHeight),
                            0, 0, 0);
                }

                // A tile carrying both bits is handled by both branches.
                if ((tileAt(_x, _y) & 0x200) != 0) {
                    final int _tx = Painter.toCell(_x, this.world.tileWidth);
                    final int _ty = Painter.toCell(_y, this.world.tileHeight);

                    this.player.velY = 0;
                    this.world.spawnBlockAt(_tx, _ty, 3, 0);
                }

                if (_y == _y1) {
                    break;
                }

                if ((_y += this.world.tileHeight) > _y1) {
                    _y = _y1;
                }
            }

            if (_x == _x1) {
                break;
            }

            if ((_x += this.world.tileWidth) > _x1) {
                _x = _x1;
            }

            _y = _y0;
        }

        return flag;
    }

    /**
     * radius is used as the box index of npc for both the tile scan and the sprite overlap. The
     * result is true if markTiles hit a 0x100 tile or a type 2 sprite in state 2 was struck.
     * Strikes on state 1 do not set it.
     */
    private boolean checkAdjacent(Sprite npc, int radius, int direction, boolean strongAttack) {
        boolean flag = this.markTiles(npc, radius);

        Sprite[] _array = this.world.spriteGroups[1];
        int _i = _array.length;

        while (--_i >= 0) {
            final Sprite spr = _array[_i];

            if (Collider.overlaps(spr, 0, npc, radius, false)) {

                if (spr.type == 2) {
                    if (spr.state == 2) {
                        spr.dir = 3;

                        if (strongAttack) {
                            spr.args[1] = 1;
                            // In autoRun2 the npc direction is forced to 21 instead of the given
                            // direction.
                            npc.dir = (byte) (this.autoRun2 ? 21 : direction);
                        } else {
                            spr.args[1] = -1;
                        }

                        flag = true;
                    } else if (spr.state == 1 && strongAttack) {
                        spr.dir = 3;
                        spr.args[1] = 1;
                        npc.dir = (byte) (this.autoRun2 ? 21 : direction);
                        npc.velY = 336;
                    }
                }

                if (spr.type == 3 && spr.state == 2) {
                    spr.dir = 3;
                }

                if (spr.type == 4
                        && strongAttack && spr.state == 2) {
                    spr.dir = 3;
                }

            }
        }

        return flag;
    }

    /**
     * Returns 0 for any point outside the map, so off-map tiles never carry flags.
     */
    private int tileAt(int worldX, int worldY) {
        final int _xi = Painter.toCell(worldX, this.world.tileWidth);
        final int _yi = Painter.toCell(worldY, this.world.tileHeight);

        int _val = 0;

        if (_xi >= 0) {

            if (_xi < this.world.mapCols) {

                if (_yi >= 0) {

                    if (_yi < this.world.mapRows) {
                        final int _index = this.world.indexOf(_xi, _yi);
                        _val = this.world.tileMap.data[_index];
                    }
                }
            }
        }

        return _val;
    }

    /**
     * Clones template into its own group. velY is stored negated, so a caller's 528 becomes -528.
     */
    private final void spawnChild(Sprite template, int x, int y,
                                  int state, int velX, int velY) {
        final Sprite _spr = template.clone();

        _spr.setPosition(x, y);
        _spr.setAction(state);
        _spr.velX = velX;
        _spr.velY = -velY;

        this.world.addToGroup(_spr.group, _spr);
    }

    private final void spawnLinked(Sprite template, int x, int y,
                                   int state, int velX, int velY,
                                   int rank, Sprite target, boolean flag) {

        final Sprite _spr = template.clone();

        _spr.setPosition(x, y);
        _spr.setAction(state);
        _spr.velX = velX;
        _spr.velY = -velY;
        _spr.rank = (byte) rank;

        // A linked sprite starts in state 2 unless it shares its id with target. A null target
        // keeps the state set by setAction.
        if (target != null && _spr.id != target.id) {
            _spr.setState(2);
        }

        _spr.flag = flag;
        this.world.addToGroup(_spr.group, _spr);

        _spr.parent = target;
    }

    private final void spawnWithGoal(Sprite template, int startX, int startY,
                                     int goalX, int goalY, int state) {

        final Sprite _spr = template.clone();

        _spr.setPosition(startX, startY);
        // The goal is kept in args[0] and args[1], and type 34 sprites steer towards it in
        // updateUnits.
        _spr.args[0] = goalX;
        _spr.args[1] = goalY;
        _spr.setAction(state);

        this.world.addToGroup(_spr.group, _spr);
    }

    /**
     * Spawns steps sprites of templates[data] at the camera-shifted centre, each aimed at one
     * point of a circle. Example: steps 5 gives a step of 72 << 6 = 4608. A steps value that does
     * not divide 360 truncates, and 0 throws ArithmeticException.
     */
    private final void drawRing(int centerX, int centerY, int steps,
                                int radius, int baseAngle, int state, int data) {
        // angles and radius use 6 fractional bits
        final int _step = 360 / steps << 6;
        final int _start = baseAngle << 6;

        final int[][] _array = new int[steps][2];
        int _i = steps;

        while (--_i >= 0) {
            // parametric circle equation
            final int _x = (radius << 6)
                    * MathUtil.sin(_start + _step * _i) >> 6;
            final int _y = (radius << 6)
                    * MathUtil.cos(_start + _step * _i) >> 6;

            // _x and _y still hold 6 fractional bits, and this shift drops them.
            _array[_i][0] = centerX + (_x >> 6);
            _array[_i][1] = centerY + (_y >> 6);

            this.spawnWithGoal(this.world.templates[data],
                    this.world.camera.offsetX + centerX, this.world.camera.offsetY + centerY,
                    this.world.camera.offsetX + _array[_i][0], this.world.camera.offsetY + _array[_i][1], state);
        }

    }

    /**
     * Updates every sprite of group 9 by type. Iterating from the end lets removeAt(9, _i) drop
     * the current entry without disturbing the ones still to visit.
     */
    private void updateUnits() {

        // The post-increment makes the counter run from 0 to 4 and wrap, a five-frame period used
        // as the frame of type 33 sprites.
        if (this.frameCounter++ >= 4) {
            this.frameCounter = 0;
        }

        final Sprite[] _array = this.world.spriteGroups[9];

        for (int _i = _array.length - 1; _i >= 0; _i--) {

            final Sprite _entity = _array[_i];

            switch (_entity.type) {

                case 29: {

                    if (_entity.stage == 0) {

                        if (this.dead && this.mode2 == 0) {
                            _entity.nextFrame();

                            this.player.flag = true;
                        } else if (_entity.isDone()) {
                            this.world.removeAt(9, _i);
                        }

                    } else if (_entity.isDone()) {

                        // Two rings of five type 34 sprites around (7, 10). One has radius 7 and
                        // starts at 270 degrees, the other radius 3 and starts at 306, half of the
                        // 72-degree step further on.
                        if (_entity.stage == 7) {
                            this.drawRing(7, 10, 5, 7, 270, 1, 34);
                            this.drawRing(7, 10, 5, 3, 306, 2, 34);
                        }

                        this.world.removeAt(9, _i);
                    }

                }
                break;

                case 30: {
                    _entity.tick();

                    if (_entity.isDone()) {
                        this.world.removeAt(9, _i);
                    }
                }
                break;

                case 31: {
                    if (_entity.stage < 3) {
                        if (!this.dead) {
                            if (_entity.isDone()) {
                                this.world.removeAt(9, _i);
                            }
                        }
                    } else {
                        _entity.tick();

                        if (_entity.isDone()) {
                            this.world.removeAt(9, _i);
                        }
                    }
                }
                break;

                case 32: {
                    if (_entity.isDone()) {
                        if (_entity.stage == 1) {
                            this.world.spawnBlockAt(_entity.x / this.world.tileWidth,
                                    _entity.y / this.world.tileHeight, 0, 0);
                        }

                        this.world.removeAt(9, _i);
                    }
                }
                break;

                case 33: {

                    if (_entity.rank == 1) {
                        this.alarmed = true;
                    }

                    _entity.setAnim(0, this.frameCounter);
                }
                break;

                case 34: {
                    // Division happens before << 6. Example: 10 pixels away gives 5 << 6 = 320. A
                    // distance of 1 moves the full pixel, so the sprite cannot stall one short.
                    // Both speeds at 0 mean the goal is reached.
                    if (_entity.stage < 3) {
                        // move halfway towards the goal each frame
                        _entity.velX = (_entity.args[0] - _entity.x)
                                / (Math.abs(_entity.args[0] - _entity.x) == 1 ? 1 : 2) << 6;
                        _entity.velY = (_entity.args[1] - _entity.y)
                                / (Math.abs(_entity.args[1] - _entity.y) == 1 ? 1 : 2) << 6;

                        // This runs on every frame the sprite sits on its goal.
                        if (_entity.velX == 0 && _entity.velY == 0) {
                            this.world.updateEntity(_entity);
                            this.shadowSettled = true;
                            this.dead = false;
                        }
                    } else if (_entity.isDone()) {
                        this.world.removeAt(9, _i);
                    }

                    _entity.tick();

                }
                break;

                case 35: {

                    switch (_entity.stage) {
                        case 0: {

                            if (isStruck(_entity)) {
                                _entity.step++;
                                // The box index follows step, so a type 35 sprite needs boxes 1 to
                                // 5 for its five hits.
                                this.spawnChild(this.world.templates[29],
                                        _entity.x + _entity.box.offsetX(_entity.step),
                                        _entity.y + _entity.box.offsetY(_entity.step),
                                        1, 0, 0);

                                if (_entity.step >= 5) {
                                    this.world.removeAt(9, _i);
                                    this.world.highlightColumns(_entity.tileX,
                                            _entity.tileY);
                                    this.coinCount++;
                                }
                            } else if (Collider.overlaps(_entity, 0, this.player, 0, false)
                                    && this.player.state != 11) {
                                // Touching the player holds the last frame; otherwise every frame
                                // but the last loops.
                                _entity.setAnim(_entity.stage,
                                        _entity.frames[_entity.stage].length - 1);
                            } else {
                                _entity.playRange(0,
                                        _entity.frames[_entity.stage].length - 2);
                            }

                        }
                        break;

                        case 1: {

                            if (_entity.rank == 0) {

                                // For rank 0, velY grows by 42 per frame and the sprite is removed
                                // once it turns positive. Other ranks mirror this with the
                                // opposite sign.
                                _entity.velY += 42;

                                if (_entity.velY > 0) {
                                    this.coinCount++;
                                    this.world.removeAt(9, _i);
                                }

                            } else {
                                _entity.velY -= 42;

                                if (_entity.velY < 0) {
                                    this.coinCount++;
                                    this.world.updateEntity(_entity);
                                }

                            }

                            _entity.tick();
                            _entity.nextFrame();

                        }
                        break;

                        case 2: {

                            if (isStruck(_entity)) {
                                _entity.step++;
                                this.spawnChild(this.world.templates[29],
                                        _entity.x + _entity.box.offsetX(_entity.step),
                                        _entity.y + _entity.box.offsetY(_entity.step),
                                        1, 0, 0);

                                if (_entity.step >= 5) {
                                    this.coinCount++;
                                    this.world.removeAt(9, _i);
                                }
                                break;
                            }

                            if (Collider.overlaps(_entity, 0, this.player, 0, false)
                                    && this.player.state != 11) {
                                // step is both the hit count and the idle timer, so touching the
                                // player resets both.
                                _entity.step = 0;
                                _entity.setAnim(_entity.stage,
                                        _entity.frames[_entity.stage].length - 1);
                                break;
                            }

                            if (!this.world.checkCollision(_entity, new int[]{9})) {
                                _entity.velX = 0;

                                // From step 25 the flag is false on every fourth step, and at 40
                                // the sprite is removed.
                                _entity.step++;

                                // blink before vanishing
                                if (_entity.step >= 25) {
                                    _entity.flag = _entity.step % 4 != 0;
                                }

                                if (_entity.step >= 40) {
                                    this.world.removeAt(9, _i);
                                }
                            }

                            // Gravity of 84 per frame, the same as in finishMove and for type 36
                            // pieces.
                            _entity.velY += 84;

                            this.world.moveWithTarget(_entity, null, false);

                            _entity.playRange(0, _entity.frames[_entity.stage].length - 2);

                        }
                        break;

                        default:
                            break;
                    }
                }
                break;

                case 36: {
                    if (_entity.stage < 4) {
                        _entity.tick();
                        _entity.nextFrame();
                        _entity.velY += 84;

                        // Pieces are removed once camera.follow returns true for them.
                        if (this.world.camera.follow(_entity)) {
                            this.world.removeAt(9, _i);
                        }
                    } else {
                        if (_entity.isDone()) {
                            this.world.removeAt(9, _i);
                        }

                    }
                }
                break;

                case 39: {
                    this.updateNode(_entity);
                }
                break;

                case 40: {

                    // Each type 40 sprite covers three items, starting at rank * 3. Example:
                    // itemCount 7 shows frame 2 on ranks 0 and 1 and frame 1 on rank 2, and leaves
                    // rank 3 untouched.
                    if (_entity.rank * 3 <= this.itemCount) {
                        _entity.setAnim(_entity.rank,
                                this.itemCount / 3 > _entity.rank
                                        ? 2 : this.itemCount % 3);
                    }

                    // target becomes the slot that holds curSp. With no match it keeps its
                    // previous value.
                    if (this.curSp / 3 == _entity.rank) {
                        this.target = _entity;
                    }

                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Input is ignored while active is false.
     */
    private boolean canEnter(int keyCode) {
        if (this.active && GameCanvas.isPressed(keyCode)) {
            return true;
        }

        return false;
    }

    private boolean canHold(int keyCode) {
        if (this.active && GameCanvas.isHeld(keyCode)) {
            return true;
        }

        return false;
    }

    public static boolean isDebugMode() {
        return false;
    }

    private static boolean isCheatEnabled() {
        return false;
    }

    /**
     * Moves a by its velocity and keeps b in contact with it. _top1 and _bottom2 are taken before
     * a moves, and the tests below depend on that.
     */
    private final void moveUnit(Sprite a, Sprite b) {

        final int _ox, _oy, _nx, _ny, _top1, _bottom2;
        _ox = a.x;
        _oy = a.y;
        _nx = MathUtil.fromFixed(a.baseX2 + a.velX);
        _ny = MathUtil.fromFixed(a.baseY + a.velY);
        _top1 = a.y + a.box.offsetY(0);

        _bottom2 = b.y + b.box.bottom(0) - 1;

        // b rides on a when b's box 0 touches a's box 1 and b's last pixel row is exactly one
        // above a's top. Then b slides by a's whole move, turned back into fixed point with << 6.
        if (Collider.overlaps(b, 0, a, 1, true) && _bottom2 == _top1 - 1) {
            // b rests on top of a and is carried along
            a.tick();

            this.world.slide(b, this.hitOut, false,
                    (_nx - _ox) << 6, (_ny - _oy) << 6);
        } else {

            // When a is not rising, a is left unmoved this call and the shift below is skipped
            // too. Only upward moves are resolved on this path.
            if (_ny >= _oy) {
                return;
            }

            a.tick();

            // Here a started below b and now overlaps it, so b is pushed up until its bottom sits
            // one row above a's new top. Example: ny 100, offsetY -16 and bottom 90 give 100 - 16
            // - 1 - 90 = -7, which leaves the bottom at 83.
            if ((_top1 > _bottom2) && (Collider.overlaps(a, 0, b, 0, true))) {
                this.world.slide(b, this.hitOut, false, 0,
                        (_ny + a.box.offsetY(0) - 1 - _bottom2) << 6);
            }
        }

        // This is reached only after a.tick(), since the early return skips both.
        a.shift(-a.velX, -a.velY);
    }

}
