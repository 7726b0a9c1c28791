import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Drawable, Tickable {
    public int animTick;
    public int frameCounter2;
    public int pending;
    public int stageScore;
    public int phase;
    public int stageBonus;
    public World world;
    private byte cooldown;
    private int curSp;
    private byte mode2;
    private boolean busy;
    private boolean paused;
    private boolean finished;
    private boolean levelUp;
    private boolean flagV;
    private boolean active2;
    private boolean advancedMode;
    private boolean bonusActive;
    private int[] buffer;
    public byte level;
    public byte itemCount;
    private int counterF;
    private byte stageType;
    public Sprite player;
    public Sprite target;
    private int velocityX;
    private int velocityY;
    private int energy;
    public static int tileHeight;
    private int baseX;
    private int barWidth;
    private int barFill;
    private int energyFill;
    private int agility;
    private int comboCount;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int bonusD;
    private int aggression;
    private int coinCount;
    private int coins;
    private boolean firstFrame;
    private int[][] pathGrid;
    private boolean alarmed;
    private Panel dialogPanel;
    private Panel overlay;
    private String[] dialogLines;
    private int dialogIndex;
    private int nextState2;
    private String[] labels;
    private int menuCursor;
    private int page;
    private int mode;
    private int columnCount;
    private int[] equipSlots;
    private boolean gameOver;
    private InputHandler inputHandler;
    private int maxPages;
    private int centerX;
    public Font uiFont;
    private int maxRow;
    private int cellIndex;
    private boolean specialMode;
    private int animFrame;

    private void centerView() {
        int cx = SCREEN_WIDTH >> 1;
        int cy = SCREEN_HEIGHT >> 1;
        // Counts fixed 16-pixel tiles rather than world cells. A width of 176 gives 11 >> 1 = 5.
        int tx = SCREEN_WIDTH / 16 >> 1;
        int ty = SCREEN_HEIGHT / 16 >> 1;
        addObjects(this.world.collectRegion(cx, cy, tx, ty));
        this.world.camera.scrollTo(0, this.centerX, 50, 50);
    }

    private void addNode(Sprite source, int x, int y, int animation, int group) {
        Sprite copy;
        (copy = source.copy()).setPosition(x, y);
        copy.group = (byte) group;
        // The copy whose group equals cellIndex / 4 becomes the cursor target.
        if (this.cellIndex / 4 == copy.group) {
            this.target = copy;
        }
        copy.setAnimation(animation);
        this.world.addObject(copy.layer, copy);
    }

    private void advanceStage() {
        GameCanvas.clearKeys();
        int nextState;
        if (this.level < 8) {
            this.frameCounter2 = 0;
            this.paused = false;
            this.level = (byte) (this.level + 1);
            this.alarmed = false;
            this.gameOver = false;
            this.specialMode = false;
            // x is the centre of the player's column. y places frame 0 so that its bottom meets
            // the bottom edge of the player's row.
            setViewport(this.player.col * this.world.cellWidth + (this.world.cellWidth >> 1), (this.player.row + 1) * this.world.cellHeight - (this.player.shape.offsetY(0) + this.player.shape.frameHeight(0)));
            pushStats();
            // Record 21 keeps the highest level reached and is saved only when it is beaten.
            if (GameCanvas.getRecord(21) < this.level) {
                GameCanvas.setRecord(21, this.level);
                GameCanvas.saveRecords(1);
            }
            this.level = 9;
            this.counterF = this.buffer[this.level];
            nextState = 0;
        } else {
            this.nextState2 = 14;
            nextState = 6;
        }
        GameCanvas.fadeToState(nextState);
    }

    private void updateNode(Sprite cursor) {
        cursor.ticks++;
        // Each axis gives -1, 0 or 1, and opposite keys held together cancel out.
        int dx = (GameCanvas.isKeyPressed(16400) ? -1 : 0) + (GameCanvas.isKeyPressed(32832) ? 1 : 0);
        int dy = (GameCanvas.isKeyPressed(4100) ? -1 : 0) + (GameCanvas.isKeyPressed(8448) ? 1 : 0);
        // Confirm gives 1 and back gives -1; pressing both gives 0.
        int fire = (!GameCanvas.isKeyPressed(327712) ? 0 : 1) + (!GameCanvas.isKeyPressed(131072) ? 0 : -1);
        // State 0 only seeds the cursor from cellIndex and asks for state 2. The loop keeps going
        // until no next state is pending.
        do {
            updatePlayerMovement(cursor);
            switch (cursor.state) {
                case 2:
                    // Columns wrap around within 0..2 and rows within 0..maxRow.
                    if (dx == 1 && ++cursor.params[0] > 2) {
                        cursor.params[0] = 0;
                    }
                    if (dx == -1 && --cursor.params[0] < 0) {
                        cursor.params[0] = 2;
                    }
                    if (dy == -1 && --cursor.params[1] < 0) {
                        cursor.params[1] = this.maxRow;
                    }
                    if (dy == 1 && ++cursor.params[1] > this.maxRow) {
                        cursor.params[1] = 0;
                    }
                    this.cellIndex = cursor.params[1] * 3;
                    // The chosen index is column + row * 3, so row 2, column 1 gives 7. Picks past
                    // itemCount are ignored.
                    if (fire == 1 && cursor.params[0] + this.cellIndex <= this.itemCount) {
                        this.level = (byte) (cursor.params[0] + this.cellIndex);
                        GameScreen screen;
                        int startValue;
                        // counterF starts from the stored buffer value only when record 22 is
                        // non-zero; otherwise it starts at 0.
                        if (GameCanvas.getRecord(22) != 0) {
                            screen = this;
                            startValue = this.buffer[this.level];
                        } else {
                            screen = this;
                            startValue = 0;
                        }
                        screen.counterF = startValue;
                        this.animTick = 0;
                        GameCanvas.clearKeys();
                        GameCanvas.fadeToState(0);
                    }
                    if (fire == -1) {
                        GameCanvas.clearKeys();
                        GameCanvas.setState(2);
                    }
                    break;
                case 0:
                    cursor.params[0] = this.cellIndex % 3;
                    cursor.params[1] = this.cellIndex / 3;
                    cursor.nextState = 2;
                    break;
            }
        } while (cursor.nextState != -1);
        // The cursor sits on the target, offset by the target frame chosen by the cursor's column.
        cursor.setPosition(this.target.x + this.target.shape.offsetX(cursor.params[0]), this.target.y + this.target.shape.offsetY(cursor.params[0]));
        cursor.update();
    }

    private void ensureCanvas() {
        // Creates and sizes the camera only once; later calls leave the existing one alone.
        if (this.world.camera == null) {
            this.world.createCamera();
            this.world.camera.setOrigin(0, 0);
            this.world.camera.setSize(SCREEN_WIDTH, SCREEN_HEIGHT);
            this.world.camera.setOffset(0, 0);
        }
    }

    private void reset() {
        // The camera is released before the objects are cleared. equipSlots is left empty and must
        // be refilled before updateView runs.
        flushBuffer();
        this.equipSlots = new int[0];
        this.firstFrame = false;
        this.target = null;
        this.player = null;
        this.world.clearObjects();
    }

    private void flushBuffer() {
        if (this.world.camera != null) {
            this.world.releaseCamera();
        }
    }

    private void tickWait() {
        this.mode2 = (byte) (this.mode2 - 1);
        // While the countdown is still 1 or more, animation 15 is set only when it is not already
        // playing, so the animation is not restarted every tick.
        if (this.mode2 >= 1) {
            if (this.player.animation != 15) {
                this.player.setAnimation(15);
            }
            this.player.update();
            return;
        }
        this.mode2 = 0;
        flagV = false;
        // When paused, the wait ends in state 18 instead of state 1.
        if (paused) {
            this.player.changed = true;
            this.player.nextState = 18;
            return;
        }
        this.player.nextState = 1;
        this.player.changed = true;
    }

    private void updateWave() {
        // Maps barWidth onto a 0..16 gauge, capped at 16. barWidth 30 with baseX 40 gives 12. The
        // energy gauge assumes energy runs to 100 and is not capped.
        this.barFill = 16 * this.barWidth / this.baseX;
        this.energyFill = 16 * this.energy / 100;
        if (this.barFill > 16) {
            this.barFill = 16;
        }
        if (this.barWidth >= this.baseX && this.tileHeight < 100) {
            spawnEffect(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
            this.barWidth = 0;
            this.tileHeight++;
            this.levelUp = true;
            this.player.changed = true;
            // Keeps the gap between velocityY and velocityX across the recompute. With velocityY
            // 24 and velocityX 10 the gap is 14, so after velocityY becomes 28, velocityX becomes
            // 14.
            int missing = this.velocityY - this.velocityX;
            computeWaveStats();
            this.velocityX = this.velocityY - missing;
            // Threshold for the next level-up. At tileHeight 3, step = 4/4 + 1 = 2 and baseX = 8 +
            // 3 + 3 = 14. At tileHeight 1, step = 1 and baseX = 5.
            int step = (this.tileHeight + 1) / 4 + 1;
            this.baseX = step * step * step + this.tileHeight + 3;
        }
    }

    /**
     * Integer arithmetic throughout. At tileHeight 14: velocityY 31, agility 10, bonusC 14, bonusA
     * 7, bonusB 6, bonusD 21 or 6, aggression 43 or 13.
     */
    private void computeWaveStats() {
        this.velocityY = 20 + this.tileHeight * 4 / 5;
        this.agility = this.tileHeight / 7 + 8;
        this.bonusC = this.agility * 7 / 5;
        this.bonusA = this.agility * 3 / 4;
        this.bonusB = this.agility * 2 / 3;
        this.bonusD = this.tileHeight / 10 + (active2 ? 20 : 5);
        this.aggression = this.tileHeight / 5 + (advancedMode ? 41 : 11);
        this.comboCount = 0;
    }

    private void updateView(boolean scrolling) {
        // Three quarters of the screen in cells, used as a half-extent. 176 / 16 = 11, then 11 * 3
        // / 4 = 8.
        int halfCols = SCREEN_WIDTH / this.world.cellWidth * 3 / 4;
        int halfRows = SCREEN_HEIGHT / this.world.cellHeight * 3 / 4;
        int[] strip = new int[5];
        // Clamps the view centre so that half the camera never extends past the map edge. With a
        // camera 176 wide and player.x 40, viewX becomes 88.
        int viewX = this.player.x - (this.world.camera.width >> 1) < 0 ? this.world.camera.width >> 1 : this.player.x + (this.world.camera.width >> 1) > this.world.mapWidth ? this.world.mapWidth - (this.world.camera.width >> 1) : (int) this.player.x;
        int viewY = this.player.y - (this.world.camera.height >> 1) < 0 ? this.world.camera.height >> 1 : this.player.y + (this.world.camera.height >> 1) > this.world.mapHeight ? this.world.mapHeight - (this.world.camera.height >> 1) : (int) this.player.y;
        int mapHeight = this.world.mapHeight;
        int mapWidth = this.world.mapWidth;
        if (halfRows << 1 > mapHeight) {
            halfRows = mapHeight >> 1;
            this.equipSlots[2] = viewY - halfRows * this.world.cellHeight;
            this.equipSlots[3] = viewY + halfRows * this.world.cellHeight;
        }
        if (halfCols << 1 > mapWidth) {
            halfCols = mapWidth >> 1;
            this.equipSlots[0] = viewX - halfCols * this.world.cellWidth;
            this.equipSlots[1] = viewX + halfCols * this.world.cellWidth;
        }
        int left = viewX - halfCols * this.world.cellWidth;
        int right = viewX + halfCols * this.world.cellWidth;
        int top = viewY - halfRows * this.world.cellHeight;
        int bottom = viewY + halfRows * this.world.cellHeight;
        if (scrolling) {
            // States 27 and 29 lead the camera 4 cells ahead of the player. State 11 stops the
            // camera from following.
            if (this.player.state != 27 && this.player.state != 29) {
                if (this.player.state != 11) {
                    this.world.camera.scrollTo(viewX, viewY, 50, 50);
                }
            } else {
                // animFrame moves 3 pixels per call until it is within one cell of the camera's
                // right limit.
                if (this.animFrame < this.world.camera.offsetX + this.world.camera.rangeX - this.world.cellWidth) {
                    this.animFrame += 3;
                }
                if (!this.gameOver) {
                    this.world.camera.scrollTo(viewX + this.world.cellWidth * 4, viewY, 50, 50);
                }
            }
        } else {
            this.firstFrame = true;
            // clearObjects empties every layer, so layer 3 is saved and put back to survive the
            // rebuild.
            Sprite[] kept = this.world.layers[3];
            this.world.clearObjects();
            this.world.layers[3] = kept;
            this.world.camera.centerOn(viewX, viewY);
            addObjects(this.world.collectRegion(viewX, viewY, halfCols, halfRows));
            highlightColumns(viewX, halfCols);
        }
        // equipSlots[0..3] hold the left, right, top and bottom pixel bounds already loaded. The
        // array must be at least 4 long before this method runs.
        if (this.equipSlots[0] != left || this.equipSlots[1] != right || this.equipSlots[2] != top || this.equipSlots[3] != bottom) {
            // strip[0] is the centre of the newly exposed band and strip[1] its width in cells
            // plus one. An old left of 100, a new left of 60 and cellWidth 16 give a centre of 80
            // and a width of 3.
            if (this.equipSlots[0] > left) {
                strip[0] = this.equipSlots[0] - (this.equipSlots[0] - left) / 2;
                strip[1] = (this.equipSlots[0] - left) / this.world.cellWidth + 1;
                strip[4] = this.equipSlots[0] - (this.equipSlots[0] - left);
            }
            if (this.equipSlots[1] < right) {
                strip[0] = this.equipSlots[1] + (right - this.equipSlots[1]) / 2;
                strip[1] = (right - this.equipSlots[1]) / this.world.cellWidth + 1;
                strip[4] = this.equipSlots[1] + (right - this.equipSlots[1]);
            }
            // A band narrower than 2 cells is not loaded yet. The bounds stay put, so the gap
            // keeps growing until it is worth a load.
            if (strip[1] >= 2) {
                // After game over the band is marked as loaded without spawning anything into it.
                if (!this.gameOver) {
                    addObjects(this.world.collectRegion(strip[0], viewY, strip[1] / 2, halfRows));
                }
                highlightColumns(strip[0], strip[1]);
                this.equipSlots[0] = left;
                this.equipSlots[1] = right;
            }
            if (this.equipSlots[2] > top) {
                strip[2] = this.equipSlots[2] - (this.equipSlots[2] - top) / 2;
                strip[3] = (this.equipSlots[2] - top) / this.world.cellHeight + 1;
            }
            if (this.equipSlots[3] < bottom) {
                strip[2] = this.equipSlots[3] + (bottom - this.equipSlots[3]) / 2;
                strip[3] = (bottom - this.equipSlots[3]) / this.world.cellHeight + 1;
            }
            if (strip[3] >= 2) {
                if (!this.gameOver) {
                    addObjects(this.world.collectRegion(viewX, strip[2], halfCols, strip[3] / 2));
                }
                this.equipSlots[2] = top;
                this.equipSlots[3] = bottom;
            }
        }
    }

    private void highlightColumns(int x, int columns) {
        if (this.alarmed) {
            // Covers columns / 2 cells on each side of x, inclusive. An effect goes on every even
            // column along the bottom row of cells.
            int first = x / this.world.cellWidth - columns / 2;
            int last = x / this.world.cellWidth + columns / 2;
            for (int column = first; column <= last; column++) {
                if (column % 2 == 0) {
                    spawnEffect(this.world.templates[33], column * this.world.cellWidth + 7, this.world.mapHeight - this.world.cellHeight, 0, 0, 0);
                }
            }
        }
    }

    private void addPopup(Sprite source, int value, int flag) {
        this.pathGrid = Painter.resize(this.pathGrid, 0, 1);
        // Entries are {x, y, value, ticks left, flag}; x and y carry 6 fraction bits, which
        // paintPopups removes with >> 6. Since + binds tighter than <<, the 4-pixel lift is
        // applied before the shift. The new entry goes at index 0.
        this.pathGrid[0] = new int[]{source.fixedX, source.y + source.shape.offsetY(0) - 4 << 6, value, 10, flag};
    }

    private void updatePopups() {
        int length = this.pathGrid.length;
        // Walks backwards so removing entry `length` never shifts an entry that is still to be
        // visited.
        while (--length >= 0) {
            if (--this.pathGrid[length][3] <= 0) {
                this.pathGrid = Painter.resize(this.pathGrid, length, -1);
                continue;
            }
            // Each tick lifts the popup by 96/64 = 1.5 pixels, so over its 10 ticks it rises 15
            // pixels.
            this.pathGrid[length][1] -= 96;
        }
    }

    private void clearPopups() {
        int length = this.pathGrid.length;
        while (--length >= 0) {
            this.pathGrid = Painter.resize(this.pathGrid, length, -1);
        }
    }

    private void paintPopups(Graphics graphics) {
        int length = this.pathGrid.length;
        while (--length >= 0) {
            // A non-zero flag flanks the number with frame 1 on both sides. The left copy is drawn
            // with transform 2 and shifted one frame width to the left.
            if (this.pathGrid[length][4] != 0) {
                this.world.templates[38].font.drawFrame(graphics, 1, this.world.camera.toScreenX(this.pathGrid[length][0] >> 6) - 1, this.world.camera.toScreenY(this.pathGrid[length][1] >> 6) - this.world.templates[38].font.frameWidth(1) + 6);
                this.world.templates[38].font.drawFrameTransformed(graphics, 1, this.world.camera.toScreenX(this.pathGrid[length][0] >> 6) - this.world.templates[38].font.frameWidth(1) - 1, this.world.camera.toScreenY(this.pathGrid[length][1] >> 6) - this.world.templates[38].font.frameWidth(1) + 6, 2);
            }
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the number is centred above the
            // popup point. Index 0, the newest entry, is drawn last and therefore on top.
            Painter.drawNumber(graphics, this.world.templates[37].font, 0, '0', 1, new StringBuffer().append(this.pathGrid[length][2]).append("").toString(), this.world.camera.toScreenX(this.pathGrid[length][0] >> 6), this.world.camera.toScreenY(this.pathGrid[length][1] >> 6), 0, 0, 33);
        }
    }

    public final void paint(Graphics graphics) {
        // An active input handler takes over the whole screen on an opaque black fill (-16777216
        // is 0xFF000000).
        if (this.inputHandler != null) {
            GameCanvas.fillScreen(graphics, -16777216);
            this.inputHandler.paint(graphics);
        } else {
            switch (GameCanvas.state) {
                case 1:
                    switch (this.phase) {
                        case 0:
                        case 1:
                            return;
                        case 2:
                            paintBackground(graphics);
                            paintAttacks(graphics);
                            paintPopups(graphics);
                            if (animTick < 40) {
                                animTick++;
                                // The counter shows solidly for 20 frames, then blinks on even
                                // frames until frame 40. animTick advances only while this phase
                                // is painted.
                                if (animTick < 20 || animTick < 40 && animTick % 2 == 0) {
                                    paintCounter(graphics);
                                }
                            }
                            // The shop label shows once velocityX falls to a third of velocityY or
                            // less; with velocityY 30 that is 10 or less.
                            if (this.velocityX <= this.velocityY / 3) {
                                drawShopLabel(graphics);
                                return;
                            }
                            return;
                        case 3:
                            paintBackground(graphics);
                            paintPopups(graphics);
                            return;
                        default:
                            return;
                    }
                case 2:
                    this.world.paint(graphics);
                    return;
                case 3:
                    paintIntro(graphics);
                    GameCanvas.paintTransition(graphics);
                    return;
                case 4:
                    drawStatsPanel(graphics);
                    return;
                case 5:
                    paintBackground(graphics);
                    if (animTick < 40) {
                        paintCounter(graphics);
                    }
                    // Needs dialogIndex of at least 2.
                    paintMessage(graphics, this.dialogLines[this.dialogIndex - 2]);
                    return;
                case 6:
                    paintTitle(graphics);
                    return;
                case 7:
                    paintBackground(graphics);
                    if (this.player.state == 11) {
                        Painter.drawString(graphics, this.labels[13], -3210750, -1, 0, (SCREEN_HEIGHT >> 1) - Painter.lineHeight - 2, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 17);
                        Painter.drawString(graphics, new StringBuffer().append(this.coins).append("").toString(), -3210750, -1, 0, SCREEN_HEIGHT >> 1, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 17);
                        return;
                    }
                    return;
                case 8:
                    paintShop(graphics, 7);
                    return;
                case 9:
                    paintMenu(graphics);
                    return;
                case 10:
                    paintMenu(graphics);
                    return;
                case 11:
                    paintMenu(graphics);
                    return;
                case 12:
                    paintMenu(graphics);
                    return;
                case 13:
                    paintOverlay(graphics);
                    return;
                default:
                    return;
            }
        }
    }

    private void paintBackground(Graphics graphics) {
        this.world.paint(graphics);
        drawHud(graphics);
    }

    private void paintTitle(Graphics graphics) {
        if (this.dialogPanel != null) {
            // Rounds up to whole cells, so a width of 180 with cells of 16 gives 12 columns.
            int cols = (SCREEN_WIDTH + this.world.cellWidth - 1) / this.world.cellWidth;
            int rows = (SCREEN_HEIGHT + this.world.cellHeight - 1) / this.world.cellHeight;
            Painter.fillRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, -16617985);
            paintFrame(graphics, this.uiFont.tiles[2], this.uiFont.tiles[3], cols - 2, rows - 2, 0, 0, -12864513);
            // Centres vertically within the rounded-up grid height rather than the screen height.
            this.dialogPanel.paint(graphics, SCREEN_WIDTH - this.dialogPanel.width >> 1, rows * this.world.cellHeight - this.dialogPanel.height >> 1);
        }
    }

    private void paintMessage(Graphics graphics, String line) {
        if (this.dialogPanel != null) {
            int cols = (SCREEN_WIDTH + this.world.cellWidth - 1) / this.world.cellWidth;
            if (line != null) {
                int speaker;
                // the second character of the line selects the speaker caption
                switch (speaker = Integer.parseInt(String.valueOf(line.charAt(1)))) {
                    case 0:
                        Painter.drawString(graphics, "\u739b\u4e3d\uff1a", -3210750, -1, 6, SCREEN_HEIGHT - 6 * this.world.cellHeight - 6, GameCanvas.viewWidth, GameCanvas.viewHeight, -32768, 20);
                        break;
                    case 1:
                        Painter.drawString(graphics, "\u706b\u4e91\u90aa\u72d0\uff1a", -3210750, -1, 6, SCREEN_HEIGHT - 6 * this.world.cellHeight - 6, GameCanvas.viewWidth, GameCanvas.viewHeight, -32768, 20);
                        break;
                    case 2:
                        Painter.drawString(graphics, "\u778c\u7761\u9f99\uff1a", -3210750, -1, 6, SCREEN_HEIGHT - 6 * this.world.cellHeight - 6, GameCanvas.viewWidth, GameCanvas.viewHeight, -32768, 20);
                        break;
                    case 3:
                        Painter.drawString(graphics, "\u5927\u6cb3\u87f9\uff1a", -3210750, -1, 6, SCREEN_HEIGHT - 6 * this.world.cellHeight - 6, GameCanvas.viewWidth, GameCanvas.viewHeight, -32768, 20);
                        break;
                    case 4:
                        Painter.drawString(graphics, "\u6728\u4e43\u4f0a\uff1a", -3210750, -1, 6, SCREEN_HEIGHT - 6 * this.world.cellHeight - 6, GameCanvas.viewWidth, GameCanvas.viewHeight, -32768, 20);
                        break;
                    case 5:
                        Painter.drawString(graphics, "\u96ea\u5de8\u4eba\uff1a", -3210750, -1, 6, SCREEN_HEIGHT - 6 * this.world.cellHeight - 6, GameCanvas.viewWidth, GameCanvas.viewHeight, -32768, 20);
                        break;
                    case 6:
                        Painter.drawString(graphics, "\u63d0\u793a\uff1a", -3210750, -1, 6, SCREEN_HEIGHT - 6 * this.world.cellHeight - 6, GameCanvas.viewWidth, GameCanvas.viewHeight, -32768, 20);
                        // Switches the panel text to black, and it stays black until something
                        // else sets it.
                        this.dialogPanel.textColor = -16777216;
                        break;
                }
            }
            paintFrame(graphics, this.uiFont.tiles[2], this.uiFont.tiles[3], cols - 2, 3, 0, SCREEN_HEIGHT - 5 * this.world.cellHeight, -12864513);
            this.dialogPanel.paint(graphics, SCREEN_WIDTH - this.dialogPanel.width >> 1, SCREEN_HEIGHT - 4 * this.world.cellHeight);
        }
    }

    private void paintCounter(Graphics graphics) {
        int dashWidth = this.uiFont.frameWidth(0);
        // The counter shows level / 3 and level % 3 on either side of the dash frame, so level 7
        // reads 2 and 1.
        int halfDigitWidth = this.world.templates[37].font.frameWidth(9 + this.level / 3) >> 1;
        int digitHeight = this.world.templates[37].font.frameHeight(this.level / 3);
        Painter.drawNumber(graphics, this.world.templates[37].font, 1, '0', 1, new StringBuffer().append(this.level / 3).append("").toString(), (SCREEN_WIDTH >> 1) - (dashWidth >> 1) - halfDigitWidth - 4, (SCREEN_HEIGHT >> 1) - this.world.cellHeight - digitHeight - 10, 0, 0, 17);
        Painter.drawNumber(graphics, this.world.templates[37].font, 1, '0', 1, new StringBuffer().append(this.level % 3).append("").toString(), (SCREEN_WIDTH >> 1) + (dashWidth >> 1) + 2, (SCREEN_HEIGHT >> 1) - this.world.cellHeight - digitHeight - 10, 0, 0, 20);
        this.uiFont.drawAligned(graphics, 0, 0, (SCREEN_HEIGHT >> 1) - this.world.cellHeight - digitHeight - 5, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 17);
        this.uiFont.drawAligned(graphics, 1, 0, (SCREEN_HEIGHT >> 1) - this.world.cellHeight, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 17);
    }

    private void paintIntro(Graphics graphics) {
        int cols = (SCREEN_WIDTH + this.world.cellWidth - 1) / this.world.cellWidth;
        int rows = (SCREEN_HEIGHT + this.world.cellHeight - 1) / this.world.cellHeight;
        Painter.fillRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, -16617985);
        paintFrame(graphics, this.uiFont.tiles[2], this.uiFont.tiles[3], cols - 2, rows - 3, 0, 0, -12864513);
    }

    private void paintShop(Graphics graphics, int lines) {
        byte cellW = this.world.cellWidth;
        byte cellH = this.world.cellHeight;
        int cols = (SCREEN_WIDTH + cellW - 1) / cellW;
        int rows = (SCREEN_HEIGHT + cellH - 1) / cellH;
        int panelY = 0 + lines * cellW;
        Painter.fillRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, -16617985);
        paintFrame(graphics, this.uiFont.tiles[2], this.uiFont.tiles[3], cols - 2, rows, 0, 0, -12864513);
        Painter.drawString(graphics, "\u91d1\u5e01", -15200717, -1, 2, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 495, 20);
        int lineHeight = Painter.lineHeight;
        Painter.fillRect(graphics, cellW, 0 + lineHeight * (this.menuCursor + 2) - 1, cellW * (cols - 2), lineHeight, -8704);
        Painter.drawNumber(graphics, this.world.templates[37].font, 0, '0', 1, new StringBuffer().append(this.coinCount).append("").toString(), Painter.stringWidth("\u94bb\u77f3") + 6, 4, 0, 0, 20);
        int visibleRows = lines * cellH / lineHeight;
        this.columnCount = visibleRows - 1;
        // The items per page is visibleRows - 1, and the page count is 11 of them rounded up. With
        // 7 lines, cellH 16 and lineHeight 14: visibleRows 8, 7 per page, 2 pages.
        this.maxPages = (11 + this.columnCount - 1) / this.columnCount;
        Painter.drawString(graphics, this.labels[0], -15200717, -1, 2 * cellW - 8, 0 + lineHeight, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 20);
        Painter.drawString(graphics, this.labels[1], -15200717, -1, SCREEN_WIDTH - 3 * cellW - 6, 0 + lineHeight, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 20);
        for (int row = 1; row < visibleRows; row++) {
            // Labels come in triples of name, price and a third field. Row r of page p starts at r
            // * 3 + (p - 1) * (visibleRows - 1) * 3, and nothing past index 34 is shown.
            int nameIndex = 0 + row * 3 + (this.page - 1) * (visibleRows - 1) * 3;
            int priceIndex = 1 + row * 3 + (this.page - 1) * (visibleRows - 1) * 3;
            if (nameIndex <= 34 && priceIndex <= 34) {
                int price;
                // The price label must be a plain integer. bonusActive halves it with integer
                // division, so 15 shows as 7.
                String priceText = Integer.toString(price = Integer.parseInt(String.valueOf(this.labels[priceIndex])) / (this.bonusActive ? 2 : 1));
                Painter.drawString(graphics, this.labels[nameIndex], -15200717, -1, 2 * cellW - 8, 0 + (row + 1) * lineHeight, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 20);
                Painter.drawString(graphics, priceText, -15200717, -1, SCREEN_WIDTH - 3 * cellW - 6, 0 + (row + 1) * lineHeight, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 20);
                if (this.mode == 0 && advancedModeCheck()) {
                    this.menuCursor = row - 1;
                }
            }
        }
        Font arrows;
        (arrows = this.world.templates[38].font).drawFrame(graphics, 3, 8 * cellW - 8, 0 + (visibleRows + 1) * lineHeight);
        this.dialogPanel.paint(graphics, cellW + 2, panelY + cellH * 3 / 2);
        Painter.drawNumber(graphics, this.world.templates[37].font, 0, '0', 1, new StringBuffer().append(this.page).append("").toString(), 8 * cellW - 18, 0 + (visibleRows + 1) * lineHeight + 2, 0, 0, 20);
        Painter.drawNumber(graphics, this.world.templates[37].font, 0, '0', 1, new StringBuffer().append(this.maxPages).append("").toString(), 8 * cellW + 8, 0 + (visibleRows + 1) * lineHeight + 2, 0, 0, 20);
        Cell key;
        short keyX;
        int keyY;
        // Outside modes 1 to 5, soft keys 3 and 2 flank the page numbers. Inside them, the popup
        // opens under the cursor row, soft keys 0 and 1 sit below it, and keys 2 and 3 are parked
        // just below the screen.
        if (this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 4 && this.mode != 5) {
            GameCanvas.softKeys[3].moveTo(8 * cellW - 14 - GameCanvas.softKeys[3].width, 0 + (visibleRows + 1) * lineHeight - 3);
            GameCanvas.softKeys[2].moveTo(8 * cellW + 10, 0 + (visibleRows + 1) * lineHeight - 3);
            GameCanvas.softKeys[0].moveTo(GameCanvas.softKeys[0].x, SCREEN_HEIGHT - GameCanvas.softKeys[0].height);
            key = GameCanvas.softKeys[1];
            keyX = GameCanvas.softKeys[1].x;
            keyY = SCREEN_HEIGHT - GameCanvas.softKeys[1].height;
        } else {
            paintPopupPanel(graphics, this.world.cellWidth, 0 + lineHeight * (this.menuCursor + 2));
            GameCanvas.softKeys[0].moveTo(GameCanvas.softKeys[0].x, 0 + lineHeight * (this.menuCursor + 2) + (this.world.cellHeight << 2));
            GameCanvas.softKeys[1].moveTo(GameCanvas.softKeys[1].x, 0 + lineHeight * (this.menuCursor + 2) + (this.world.cellHeight << 2));
            GameCanvas.softKeys[3].moveTo(0, SCREEN_HEIGHT + cellH);
            key = GameCanvas.softKeys[2];
            keyX = 0;
            keyY = SCREEN_HEIGHT + cellH;
        }
        key.moveTo(keyX, keyY);
    }

    private void paintPopupPanel(Graphics graphics, int x, int y) {
        int cols = (SCREEN_WIDTH + this.world.cellWidth - 1) / this.world.cellWidth;
        paintFrame(graphics, this.uiFont.tiles[2], this.uiFont.tiles[3], cols - 2, 3, x - this.world.cellWidth, y - this.world.cellHeight, -12864513);
        this.overlay.paint(graphics, x + 4, y);
    }
}
