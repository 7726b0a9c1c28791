/*
 * Runs the in-game screen of a tile-based action game on a Java ME canvas. GameCanvas calls
 * enterState when its state number changes, then calls update once per tick and draw once per
 * frame, and both dispatch on GameCanvas.state: state 0 loads a level, 1 plays it, 2 is a
 * level-selection grid, and the rest are menus, story text, help, shop and dialog screens. During
 * play, updateActors walks the Collider's sprite groups and passes each sprite to a tick routine
 * chosen by its type, and updateAttacks then settles hits between the player and the other groups.
 * Player stats, position and purchases live in fields here; saveStats and saveMapPosition copy
 * them into GameCanvas records, and loadSave reads them back. updateView streams level objects
 * into the world as the camera moves, so state 0 must load the level and create the camera before
 * state 1 runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Drawable, Tickable {
    /**
     * Frames of the level-number counter shown at the start of play. draw counts it up to 40, and
     * 40 means the counter is no longer shown. loadSave sets 40 for a fresh run, while a
     * checkpoint start or a pick on the map resets it to 0.
     */
    public int startCountdown;
    /**
     * Ticks since finishing was set. Once it passes 45, update calls advanceStage, which ends the
     * level and leaves for the map or the closing help text.
     */
    public int finishTimer;
    public int titleTimer;
    /**
     * Ticks left on the continue screen, state 7, at 15 ticks per shown second. enterState starts
     * it at 135, and update counts it down once per tick.
     */
    public int continueTimer;
    public int hintTimer;
    /**
     * Sub-step of state 1. Phase 0 hands over to nextPhase, 2 runs normal play and 3 respawns the
     * player at mapX, mapY. draw paints nothing in phases 0 and 1.
     */
    public int phase;
    public int nextPhase;
    /**
     * Holds the tile map, the sprite groups, the sprite templates and the camera. It is created
     * once in enterState state 0 and reused for every later level.
     */
    public Collider world;
    /**
     * Ticks of damage immunity left. updatePlayer counts it down and blinks the sprite meanwhile,
     * and every damage path requires it to be 0.
     */
    private byte invulnTicks;
    /**
     * Energy kept at a finer grain: 15 ticks for each whole 5 points of energy, so energy 100 is
     * 300 ticks. Power mode spends one per player tick, and energy is then recomputed from what is
     * left.
     */
    private int energyTicks;
    /**
     * Ticks left of the pause after an item pickup while waiting is true. tickWait counts it down
     * and holds the player on animation 15.
     */
    private byte waitCount;
    private boolean started;
    /**
     * Set by item kind 0. While true the player uses states 18 to 21 in place of 1 to 4, cannot
     * throw or mount-slide, and hits with spawnX damage.
     */
    private boolean transformed;
    /**
     * Shop and item flags. usedItem4 or ownsItem5 allows throwing items; ownsItem6 and ownsItem7
     * raise critChance and dropChance in computeStats; ownsItem8 doubles experience in startDeath;
     * ownsItem10 refills energy while idle. Each is mirrored into a byte record so loadSave can
     * restore it.
     */
    private boolean usedItem4;
    private boolean levelingUp;
    private boolean waiting;
    private boolean ownsItem6;
    private boolean ownsItem7;
    private boolean ownsItem5;
    private boolean ownsItem8;
    private boolean ownsItem10;
    /**
     * Halves shop prices with integer division. loadSave sets it from level byte 4 being non-zero,
     * and two revive choices turn it on.
     */
    private boolean halfPrice;
    /** Level ids of the checkpoints; every fourth one opens with a story scene. */
    private int[] checkpointLevels;
    /**
     * Index into checkpointLevels of the current level. 9 stands for the map, and paintCounter
     * shows the index as levelIndex / 3 and levelIndex % 3.
     */
    public byte levelIndex;
    /**
     * Highest level index reached, read from byte record 21. The map cursor cannot choose an index
     * above it.
     */
    public byte clearedCount;
    /**
     * Level number that world.loadLevel reads on the next entry into state 0.
     */
    private int levelId;
    /**
     * Horizontal push chosen at the start of a jump, -1 or 1, so the air steering in updatePlayer
     * keeps acting even with no direction held. 0 means none.
     */
    private byte jumpDrift;
    public Sprite player;
    /**
     * On the map it is the node that carries the selection cursor. During play the laser boss
     * stores itself here so drawBeams and pickBeamTargets can reach it.
     */
    public Sprite trackedSprite;
    private int health;
    private int maxHealth;
    private int energy;
    /**
     * Player level. It is static so it outlives a GameScreen instance. updateExperience raises it
     * one step at a time, up to 100.
     */
    public static int rank;
    /**
     * Experience needed for the next rank. updateExperience recomputes it after each level-up, and
     * saveStats stores it in record 12.
     */
    private int nextRankExp;
    private int experience;
    /**
     * Bar widths from 0 to 16 for the HUD, both derived in updateExperience. drawHud also drains
     * expGauge by 3 per frame during a level-up.
     */
    private int expGauge;
    private int energyGauge;
    /**
     * Base hit damage. computeStats derives heavyAttack, spawnY and bulletAttack from it as fixed
     * fractions.
     */
    private int attackPower;
    /**
     * computeStats sets spawnX to 0 and spawnY to three quarters of attackPower. updateAttacks
     * uses spawnX as the transformed hit damage and spawnY as the damage of group 4 shots, and
     * state 29 of updatePlayer writes pixel coordinates into both.
     */
    private int spawnX;
    private int spawnY;
    private int bulletAttack;
    private int heavyAttack;
    /**
     * Percentages compared with a roll from Painter.random(0, 100): a roll no greater than
     * critChance doubles a hit, and one no greater than dropChance lets startDeath spawn a drop.
     */
    private int critChance;
    private int dropChance;
    private int coinCount;
    /**
     * Saved player position in pixels, written by saveMapPosition. Phase 3 respawns the player
     * here.
     */
    private int mapX;
    private int mapY;
    private int continueSeconds;
    private boolean firstFrame;
    private boolean showItemIcon;
    /**
     * Floating damage numbers, newest first. Each entry is {x << 6, y << 6, value, ticks left,
     * crit flag}.
     */
    private int[][] popups;
    /**
     * A 5 by 5 table read by stepSprite. The sprite's stats[0] picks the row and the low nibble of
     * its subtype minus 7 picks the column; a 1 there starts the block moving.
     */
    private int[][] visitMap;
    /**
     * Camera offset from world pixels to screen pixels. Each painter that draws at a sprite's
     * position refreshes it first.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    /**
     * While true, highlightColumns spawns template 33 sprites along the bottom row of each newly
     * loaded strip.
     */
    private boolean effectsActive;
    /**
     * Text box of the story, help and shop screens. overlay is the second box, used for the shop
     * answers and for the state 13 text.
     */
    private Panel dialogPanel;
    private Panel overlay;
    /**
     * Story text split into lines. Update state 5 shows the odd lines one by one, and paintMessage
     * reads the even line before each of them to pick the speaker caption.
     */
    private String[] dialogLines;
    private int dialogIndex;
    /**
     * Entry of talk.pak that state 5 reads. helpIndex is the entry that state 6 shows.
     */
    private int storyIndex;
    private int helpIndex;
    /**
     * Lines of the text entry loaded for the current state. In the shop each item takes three
     * lines starting at index 3: name, price and description.
     */
    private String[] labels;
    /**
     * Shop cursor row within the page, the page starting from 1, and the shop sub-mode. mode 0
     * browses, 1 asks for confirmation, 2 has just bought, 3 shows a refusal and 4 shows the
     * purchase text.
     */
    private int menuCursor;
    private int page;
    private int mode;
    private int itemsPerPage;
    /**
     * Left, right, top and bottom pixel bounds of the area that updateView has already spawned.
     */
    private int[] loadedBounds;
    /**
     * Set when the type 26 sprite is removed. It stops strip spawning and starts finishTimer.
     */
    private boolean finishing;
    /**
     * HUD messages that drawHud shows until their timers pass 30. hintText is shown with the level
     * number in front.
     */
    private String hintText;
    private String titleText;
    /**
     * Hit counter and id per channel for the type 4 slot sprites, indexed by the low nibble of
     * their subtype.
     */
    private int[] slotHits;
    private int[] slotIds;
    /**
     * Modal dialog. While it is not null, update polls only the dialog and draw paints only the
     * dialog.
     */
    private Overlay inputHandler;
    /**
     * Static request for an Overlay. update turns pendingMode into inputHandler on its next call,
     * and -1 means no request. Being static lets queueMode run without an instance.
     */
    private static int pendingArg;
    private static int pendingMode = -1;
    /**
     * Page count of the shop, derived in paintShop from the number of rows that fit.
     */
    private int maxPages;
    /**
     * Y the map camera scrolls to in state 2: half the screen height.
     */
    private int menuCenterY;
    /**
     * The four images read from main.pak in state 0. Images 2 and 3 are passed to drawFrame as its
     * edge and corner.
     */
    public ImageBank display;
    /**
     * Map cursor limits and choice. lastMapRow is the last row that can be reached, and
     * mapSelection holds the row times 3, as updateNode keeps it.
     */
    private int lastMapRow;
    private int mapSelection;
    /**
     * Pixels the level-up icon has risen so far; drawHud adds one per frame and resets it once the
     * level-up ends.
     */
    private int levelUpRise;
    /**
     * Counts from the last updateActors pass: type 19 sprites and type 1 thrown items. Spawning
     * checks these to cap how many exist at once.
     */
    private int leaperCount;
    private boolean poundPending;
    private int thrownItemCount;
    /**
     * Power mode, toggled with key mask 128. It drains energyTicks, blocks most damage and turns
     * contact with enemies into heavy hits.
     */
    private boolean powerActive;
    /**
     * One-probe cache for isNothingBelowCached. updatePlayer marks it stale at the start of each
     * player tick.
     */
    private boolean groundProbeStale;
    private boolean nothingBelowCached;
    /**
     * Centre that the laser boss satellites circle. It comes from the type 26 spawn, and
     * updateView moves orbitX to the right in player states 27 and 29.
     */
    private int orbitX;
    private int orbitY;
    /**
     * Frame counter from 0 to 4 that keeps every type 33 sprite on the same animation frame.
     */
    private int cycleFrame;
    private final int[] hitOut = {0};  // 碰撞检测的输出参数
    /**
     * Gate for canEnter and canHold. When false, every pressed and held key query reads false.
     */
    private boolean active = true;
    /**
     * Text box of the message states 9 to 12, built by showMessage.
     */
    private Panel menu;
    /**
     * Compared by checkMenuResult; a match counts as an accepted answer.
     */
    private String hintTitle;
    private String hintBody;
    private String[] hintLines;
    /**
     * prevState indexes the per-question counter in GameCanvas.byteValues[0], and stage is how
     * many accepted answers are needed.
     */
    private byte prevState;
    private byte stage;

    public GameScreen() {
        // Clears the canvas flag that makes state 1 open the stats screen.
        GameCanvas.interrupted = false;
        // Starts on the map: index 9 maps to level 26, and update state 0 sends index 9 to the map
        // or the help screen instead of to play.
        levelIndex = 9;
        dialogPanel = null;
        checkpointLevels = new int[]{0, 3, 7, 9, 12, 15, 18, 20, 25, 26};
        levelId = checkpointLevels[levelIndex];
    }

    /** Starts a new run or restores the saved one. */
    private void loadSave() {
        // Four entries are needed before the updateView call below reads the bounds.
        loadedBounds = new int[4];
        // Byte record 22 stays zero until the first save, so zero starts fresh stats. Otherwise
        // every value is read back from the records that saveStats and saveMapPosition write.
        if (GameCanvas.getByteValueOne(22) == 0) {
            // 40 keeps the level-number counter hidden on a fresh run.
            startCountdown = 40;
            rank = 1;
            maxHealth = 20;
            health = maxHealth;
            expGauge = 0;
            energyGauge = 0;
            // Rank 1 needs 4 experience for the first level-up; later thresholds come from the
            // formula in updateExperience.
            nextRankExp = 4;
            helpIndex = 0;
        } else {
            rank = GameCanvas.getIntValue(5);
            health = GameCanvas.getIntValue(1);
            maxHealth = GameCanvas.getIntValue(2);
            mapX = GameCanvas.getShortValue(0);
            mapY = GameCanvas.getShortValue(1);
            // player must already exist here; enterState state 0 creates it before state 1 calls
            // loadSave.
            player.setPosition(mapX, mapY);
            coinCount = GameCanvas.getIntValue(3);
            attackPower = GameCanvas.getIntValue(6);
            nextRankExp = GameCanvas.getIntValue(12);
            experience = GameCanvas.getIntValue(13);
            energy = GameCanvas.getIntValue(4);
            // Energy is turned back into ticks in whole steps of 5: energy 100 gives 300, and
            // energy 42 gives 8 * 15 = 120.
            energyTicks = energy / 5 * 15;
            usedItem4 = GameCanvas.getByteValueOne(23) == 1;
            ownsItem6 = GameCanvas.getByteValueOne(25) == 1;
            ownsItem7 = GameCanvas.getByteValueOne(26) == 1;
            ownsItem5 = GameCanvas.getByteValueOne(27) == 1;
            ownsItem8 = GameCanvas.getByteValueOne(28) == 1;
            ownsItem10 = GameCanvas.getByteValueOne(29) == 1;
            // Half price stays on for any non-zero value in level byte 4.
            halfPrice = GameCanvas.getLevelByte(4) != 0;
        }
        // false makes updateView reload every object around the restored position and centre the
        // camera on it.
        updateView(false);
        // Recomputes maxHealth and attackPower from rank, so the saved values of both are replaced
        // by derived ones.
        computeStats();
        finishing = false;
        // An empty array lets loops over popups run without a null check.
        popups = new int[0][];
        firstFrame = true;
        showItemIcon = true;
        levelingUp = false;
        powerActive = false;
        // New tables on each load, so the slot counters start cleared.
        visitMap = new int[5][5];
        slotHits = new int[5];
        slotIds = new int[5];
    }

    public final void enterState() {
        // Leaving the pause menu (3) or the stats screen (4) turns off the loading display;
        // leaving 3 also calls enterMenu(2, 100, 100) again.
        switch (GameCanvas.previousState) {
            case 3:
                GameCanvas.setLoading(false);
                GameCanvas.enterMenu(2, 100, 100);
            case 4:
                GameCanvas.setLoading(false);
                break;
            default:
                break;
        }
        // Removes the soft-key cells of the old state; buildMenuButtons adds those of the new one.
        GameCanvas.clearSprites();
        switch (GameCanvas.state) {
            case 0:
                {
                    // State 0 loads shared resources once, builds the world once, then loads the
                    // level named by levelId and places the player.
                    if (!GameCanvas.resourcesLoaded) {
                        GameCanvas.loadResources();
                    }
                    if (world == null) {
                        world = new Collider();
                    }
                    reset();
                    // Images 0 to 3 of main.pak become display; the pak stays open while loadImage
                    // reads them.
                    Painter.openPak("/main.pak");
                    display = new ImageBank();
                    for (int i = 0; i < 4; i++) {
                        display.add(Painter.loadImage(i));
                    }
                    Painter.closePak();
                    // Each entry is {template, tileX, tileY, arg, subtype}, the layout
                    // spawnFromData reads.
                    short[][] entries = world.loadLevel(levelId, Painter.loadProgress, 100);
                    world.placeObjects(entries, 2, 2);
                    int length = entries.length;
                    // Scans from the last entry for one with template 0, the player, and stops at
                    // the first it finds.
                    while (--length >= 0) {
                        if (entries[length][0] != 0) {
                            continue;
                        }
                        player = spawnFromData(entries[length]);
                        // Puts the player's anchor 5 pixels above the bottom of the cell below its
                        // start tile.
                        player.setPosition(player.tileX * world.tileWidth, (player.tileY + 1) * world.tileHeight - 5);
                        phase = 0;
                        // A saved game starts with animation 21 and stores this start as the
                        // respawn point.
                        if (GameCanvas.getByteValueOne(22) != 0) {
                            player.setAnimation(21);
                            saveMapPosition(player.x, player.y);
                        }
                        break;
                    }
                    // The camera must exist before state 1 calls updateView.
                    ensureCamera();
                    GameCanvas.setLoading(false);
                    break;
                }
            case 1:
                {
                    // State 1 adds soft keys and loads the hint labels from talk.pak entry 15;
                    // only phase 0 goes on to loadSave and the checkpoint check.
                    GameCanvas.renderMode = 1;
                    buildMenuButtons();
                    Painter.openPak("/talk.pak");
                    labels = Painter.split(Painter.readPakEntry("/talk.pak", 15), '\n');
                    Painter.closePak();
                    switch (phase) {
                        case 0:
                            {
                                loadSave();
                                int checkpoint = checkpointLevels.length;
                                // On a checkpoint level of a saved game, every fourth checkpoint
                                // queues its story scene, and any checkpoint resets startCountdown
                                // so draw shows the level counter.
                                while (--checkpoint >= 0) {
                                    if (levelId == checkpointLevels[checkpoint] && GameCanvas.getByteValueOne(22) != 0) {
                                        if (checkpoint % 4 == 0) {
                                            // The story entry is checkpoint / 4 * 2 + 3, so checkpoint
                                            // 0 maps to entry 3, checkpoint 4 to entry 5, and
                                            // checkpoint 8 to entry 7.
                                            storyIndex = checkpoint / 4 * 2 + 3;
                                            GameCanvas.queueState(5);
                                        }
                                        startCountdown = 0;
                                    }
                                }
                                // Phase 0 hands over to phase 2 on the next update.
                                nextPhase = 2;
                                // Both branches return early, so they set the load progress that
                                // the end of the method would otherwise set.
                                Painter.loadProgress = 100;
                                return;
                            }
                        default:
                            Painter.loadProgress = 100;
                            return;
                    }
                }
            case 2:
                {
                    buildMenuButtons();
                    // State 2 is the map. Byte record 0 holds the last levelIndex saved by
                    // saveMapPosition, and record 21 the highest index reached.
                    mapSelection = GameCanvas.getByteValueOne(0);
                    clearedCount = GameCanvas.getByteValueOne(21);
                    // Each row holds three levels, so clearedCount 7 unlocks rows 0 to 2.
                    lastMapRow = clearedCount / 3;
                    int quarter = GameCanvas.screenHeight / 4;
                    // Three nodes at a quarter, half and three quarters of the screen height,
                    // lifted by 10 pixels; with height 320 they sit at y 70, 150 and 230.
                    for (int row = 0; row < 3; row++) {
                        addNode(world.templates[40], GameCanvas.screenWidth >> 1, quarter * (row + 1) - 10, 3, row);
                    }
                    // Template 39 is the cursor; updateUnits passes it to updateNode on each tick.
                    spawnChild(world.templates[39], GameCanvas.screenWidth >> 1, 0, 0, 0, 0);
                    menuCenterY = GameCanvas.screenHeight >> 1;
                    break;
                }
            case 3:
                // States 3, 4 and 7 all use the labels of main.pak entry 4.
                labels = Painter.split(Painter.readPakEntry("/main.pak", 4), '\n');
                GameCanvas.enterMenu(2, 100, 100);
                break;
            case 4:
                labels = Painter.split(Painter.readPakEntry("/main.pak", 4), '\n');
                buildMenuButtons();
                break;
            case 5:
                {
                    Painter.openPak("/talk.pak");
                    labels = Painter.split(Painter.readPakEntry("/talk.pak", 15), '\n');
                    Painter.closePak();
                    dialogIndex = 0;
                    GameCanvas.setLoading(false);
                    // State 5 builds a story box two cells and 4 pixels narrower than the screen
                    // and two and a half text lines tall.
                    this.dialogPanel = new Panel(1, GameCanvas.screenWidth - world.tileWidth * 2 - 4, Painter.fontHeight * 5 / 2, -16777216, -3158065, 0, 1);
                    this.dialogPanel.keyMasks = new int[]{4100, 8448, 16400, 327712};
                    // storyIndex picks the talk.pak entry and has to be set before state 5 is
                    // queued.
                    dialogLines = Painter.split(Painter.readPakEntry("/talk.pak", storyIndex), '\n');
                    this.dialogPanel.selectedLine = -1;
                    break;
                }
            case 6:
                {
                    // Rows are the screen height in whole cells, rounded up, minus 2; a height of
                    // 320 with 16-pixel cells gives 18.
                    int rows = (GameCanvas.screenHeight + world.tileHeight - 1) / world.tileHeight - 2;
                    this.dialogPanel = new Panel(2, GameCanvas.screenWidth - (world.tileWidth << 1) - 4, rows * world.tileHeight, -1, -3158065, 0, 1);
                    // helpIndex is 0 until advanceStage sets 14 after the last level.
                    this.dialogPanel.setText(Painter.toText(Painter.readPakEntry("/talk.pak", helpIndex)));
                    this.dialogPanel.selectedLine = -1;
                    break;
                }
            case 7:
                labels = Painter.split(Painter.readPakEntry("/main.pak", 4), '\n');
                buildMenuButtons();
                // Nine shown seconds at 15 ticks each make 135 ticks.
                continueSeconds = 9;
                continueTimer = continueSeconds * 15;
                break;
            case 8:
                {
                    buildMenuButtons();
                    Painter.openPak("/talk.pak");
                    // State 8 is the shop: dialogPanel shows the item description and overlay the
                    // answers, and paging starts at page 1.
                    this.dialogPanel = new Panel(1, GameCanvas.screenWidth - (world.tileWidth << 1), world.tileHeight * 4, -16777216, -3158065, 0, 2);
                    overlay = new Panel(1, GameCanvas.screenWidth - (world.tileWidth << 1), world.tileHeight * 4, -16777216, -3158065, 0, 1);
                    labels = Painter.split(Painter.readPakEntry("/talk.pak", 13), '\n');
                    this.dialogPanel.selectedLine = -1;
                    overlay.selectedLine = -1;
                    // menuCursor and mode keep their values from the last visit to the shop.
                    page = 1;
                    break;
                }
            case 9:
                // States 9 to 12 build the message panel with showMessage, which fills in text
                // only for type 4, and then add the soft keys.
                showMessage(1);
                buildMenuButtons();
                break;
            case 10:
                showMessage(0);
                buildMenuButtons();
                break;
            case 11:
                showMessage(4);
                buildMenuButtons();
                break;
            case 12:
                showMessage(3);
                buildMenuButtons();
                break;
            case 13:
                buildMenuButtons();
                overlay = new Panel(1, GameCanvas.screenWidth - (world.tileWidth << 1), world.tileHeight * 4, -16777216, -3158065, 0, 1);
                labels = Painter.split(Painter.readPakEntry("/talk.pak", 13), '\n');
                overlay.setText(labels[37]);
                overlay.selectedLine = -1;
                break;
            default:
                break;
        }
        // Marks loading as complete for every state that reaches this point.
        Painter.loadProgress = 100;
    }

    /** Adds the soft keys of the current state. */
    private static void buildMenuButtons() {
        Painter.openPak("/menu.pak");
        String okText = "\u786e\u5b9a";
        String backText = "\u8fd4\u56de";
        String menuText = "\u83dc\u5355";
        String propertyText = "\u5c5e\u6027";
        String nextText = ">>";
        String prevText = "<<";
        Painter.closePak();
        // Every key gets the width of the same fixed label plus 2 pixels and the height of one
        // text line.
        int keyWidth = Painter.textWidth("\u7ee7\u7eed") + 2;
        int keyHeight = Painter.fontHeight;
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        Cell lastKey;
        // The left key is added inside the switch and the right key, kept in lastKey, after it;
        // state 4 gets only a right key.
        switch (GameCanvas.state) {
            case 1:
                GameCanvas.addSpriteAt(new Cell(Cell.ID_LEFT, menuText), keyWidth, keyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.LEFT);
                lastKey = new Cell(Cell.ID_RIGHT, propertyText);
                break;
            case 2:
                GameCanvas.addSpriteAt(new Cell(Cell.ID_LEFT, okText), keyWidth, keyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.LEFT);
                lastKey = new Cell(Cell.ID_RIGHT, backText);
                break;
            case 4:
                lastKey = new Cell(Cell.ID_RIGHT, backText);
                break;
            case 7:
                GameCanvas.addSpriteAt(new Cell(Cell.ID_LEFT, "\u7ee7\u7eed"), keyWidth, keyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.LEFT);
                lastKey = new Cell(Cell.ID_RIGHT, "\u9000\u51fa");
                break;
            case 8:
                GameCanvas.addSpriteAt(new Cell(Cell.ID_LEFT, okText), keyWidth, keyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.LEFT);
                GameCanvas.addSpriteAt(new Cell(Cell.ID_RIGHT, backText), keyWidth, keyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.RIGHT);
                // The shop also gets page keys at the middle of the right and left edges, and
                // returns early because all four keys are already added.
                GameCanvas.addSpriteAt(new Cell(Cell.ID_NEXT, nextText), keyWidth, keyHeight, 0, 0, width, height, Graphics.VCENTER | Graphics.RIGHT);
                GameCanvas.addSpriteAt(new Cell(Cell.ID_PREV, prevText), keyWidth, keyHeight, 0, 0, width, height, Graphics.VCENTER | Graphics.LEFT);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                GameCanvas.addSpriteAt(new Cell(Cell.ID_LEFT, okText), keyWidth, keyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.LEFT);
                lastKey = new Cell(Cell.ID_RIGHT, backText);
                break;
            // States 0, 3, 5 and 6 add no soft keys.
            default:
                return;
        }
        GameCanvas.addSpriteAt(lastKey, keyWidth, keyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Queues a dialog that is opened on the next update. */
    public static void queueMode(int mode) {
        // Read on the next update, which creates the Overlay and clears the request.
        pendingMode = mode;
        pendingArg = 0;
    }

    public final void update() {
        if (pendingMode != -1) {
            // Turns a queued request into the active dialog and blocks canvas input until it
            // closes.
            inputHandler = new Overlay((byte) pendingMode, pendingArg);
            pendingMode = -1;
            pendingArg = 0;
            GameCanvas.inputEnabled = false;
        }
        if (inputHandler != null) {
            int result;
            // poll returns 0 while the dialog is still open; 1 and 2 are the two answers handled
            // below.
            if ((result = inputHandler.poll()) != 0) {
                // Labelled exits: leaving handled changes no state, leaving changeState queues
                // nextState, and leaving resume queues state 1 after the coin and rank branches.
                handled: {
                    int nextState;
                    changeState: {
                        resume: {
                            int newRank;
                            switch (inputHandler.type) {
                                // Type 0: answer 1 marks the save as started in record 22 and
                                // plays; answer 2 leaves for screen 2.
                                case 0:
                                    if (result == 2) {
                                        GameCanvas.gotoScreen(2);
                                        break handled;
                                    }
                                    if (result == 1) {
                                        GameCanvas.stopSound();
                                        GameCanvas.setByteValueOne(22, 1);
                                        GameCanvas.saveData(1);
                                        nextState = 1;
                                        break changeState;
                                    }
                                    break handled;
                                // Type 1 comes from the continue screen: answer 1 turns half price
                                // on and revives the player; answer 2 saves and returns to the
                                // map.
                                case 1:
                                    if (result == 1) {
                                        GameCanvas.queueState(1);
                                        halfPrice = true;
                                        resetStats();
                                        break handled;
                                    }
                                    if (result == 2) {
                                        GameCanvas.queueState(0);
                                        transformed = false;
                                        saveMapPosition(player.x, player.y);
                                        saveStats();
                                        levelIndex = 9;
                                        levelId = checkpointLevels[levelIndex];
                                    }
                                    break handled;
                                // Only answer 1 passes the check. Type 2 adds 4000 coins and saves
                                // them at once.
                                case 2:
                                    if (result == 2 || result != 1) {
                                        break handled;
                                    }
                                    GameCanvas.stopSound();
                                    coinCount += 4000;
                                    GameCanvas.setIntValue(3, coinCount);
                                    GameCanvas.saveData(1);
                                    break resume;
                                // Types 3 and 4 set rank to 49 or 84; filling experience then
                                // makes updateExperience raise it to 50 or 85.
                                case 3:
                                    if (result == 2 || result != 1) {
                                        break handled;
                                    }
                                    newRank = 49;
                                    break;
                                case 4:
                                    if (result == 2 || result != 1) {
                                        break handled;
                                    }
                                    newRank = 84;
                                    break;
                                default:
                                    break handled;
                            }
                            rank = newRank;
                            // updateExperience levels up only once experience reaches nextRankExp,
                            // so this makes it fire straight away.
                            experience = nextRankExp;
                            updateExperience();
                            saveStats();
                            GameCanvas.stopSound();
                        }
                        nextState = 1;
                    }
                    GameCanvas.queueState(nextState);
                }
                // Any answer closes the dialog and enables input again.
                inputHandler = null;
                GameCanvas.interrupted = false;
                GameCanvas.inputEnabled = true;
            }
            // While a dialog is open, no game state is updated.
            return;
        }
        states: switch (GameCanvas.state) {
            case 0:
                // State 0 only routes: the map index 9 goes to state 2, or to the help screen 6
                // while record 22 is zero, and any other index goes to play.
                if (levelIndex == 9) {
                    GameCanvas.queueState(GameCanvas.getByteValueOne(22) == 0 ? 6 : 2);
                    return;
                }
                GameCanvas.queueState(1);
                return;
            case 1:
                {
                    // Player states 11, 27 and 29 ignore these keys. Otherwise an interruption or
                    // mask 131072 opens the stats screen, mask 65536 the pause menu and a press of
                    // mask 1024 the shop.
                    if (player.state != 11 && player.state != 27 && player.state != 29) {
                        int nextState;
                        if (!GameCanvas.interrupted && !GameCanvas.isPressed(131072)) {
                            if (!GameCanvas.isPressed(65536)) {
                                if (canEnter(1024)) {
                                    nextState = 8;
                                    GameCanvas.queueState(nextState);
                                }
                            } else {
                                GameCanvas.stopSound();
                                nextState = 3;
                                GameCanvas.queueState(nextState);
                            }
                        } else {
                            GameCanvas.interrupted = false;
                            nextState = 4;
                            GameCanvas.queueState(nextState);
                        }
                    }
                    int next;
                    switch (phase) {
                        // Phase 0 takes nextPhase, which enterState sets to 2.
                        case 0:
                            next = nextPhase;
                            break;
                        case 1:
                            break states;
                        case 2:
                            // Effect sprites update on every phase 2 tick. Actors and popups
                            // freeze during a level-up, and during a pickup wait only the player's
                            // pose runs.
                            updateUnits();
                            if (!levelingUp) {
                                if (waiting) {
                                    if (waitCount > 0) {
                                        tickWait();
                                    }
                                } else {
                                    updatePopups();
                                    updateActors();
                                }
                            }
                            // Once finishing is set, 46 ticks pass before the stage ends.
                            if (finishing) {
                                finishTimer++;
                                if (finishTimer > 45) {
                                    advanceStage();
                                }
                            }
                            // The map index does not scroll. firstFrame is true after any full
                            // reload, so updateView then scrolls instead of reloading again.
                            if (levelIndex < 9) {
                                updateView(firstFrame);
                                break states;
                            }
                            return;
                        case 3:
                            // Respawning clears the popups and movement, and faces direction 2.
                            clearPopups();
                            player.speedX = 0;
                            player.speedY = 0;
                            // The transformed form respawns into its own idle state 18.
                            player.nextState = (byte) (transformed ? 18 : 1);
                            player.setAnimation(transformed ? 18 : 0);
                            player.setPosition(mapX, mapY);
                            if (player.facing != 2) {
                                player.turn(2);
                            }
                            // Zero bounds differ from any view, so the updateView below also
                            // spawns both edge strips.
                            loadedBounds = new int[]{0, 0, 0, 0};
                            firstFrame = false;
                            // Removes every group 1 actor and restores its tiles before the
                            // reload.
                            updateActorList();
                            // firstFrame is false here, so updateView reloads every object around
                            // the respawn point.
                            updateView(firstFrame);
                            updatePopups();
                            next = 2;
                            break;
                        default:
                            return;
                    }
                    phase = next;
                    return;
                }
            case 2:
                // State 2 updates the map nodes and cursor, and the camera follows menuCenterY.
                updateUnits();
                centerView();
                return;
            case 3:
                // -2 resumes play and 1 leaves for screen 2.
                switch (GameCanvas.updateMenu()) {
                    case -2:
                        GameCanvas.stopSound();
                        GameCanvas.queueState(1);
                        break states;
                    case 1:
                        GameCanvas.gotoScreen(2);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // Mask 131072 closes the stats screen.
                if (GameCanvas.isPressed(131072)) {
                    GameCanvas.queueState(1);
                    return;
                }
                break;
            case 5:
                // Lines come in pairs. Each time the box finishes, the next odd line is shown and
                // the index moves past the pair; past the end, play resumes. Six lines show
                // indices 1, 3 and 5.
                if (dialogPanel.isDone()) {
                    if (dialogIndex >= dialogLines.length) {
                        GameCanvas.queueState(1);
                        return;
                    }
                    dialogPanel.setText(dialogLines[dialogIndex + 1]);
                    dialogIndex += 2;
                    return;
                }
                break;
            case 6:
                // Help closes when its text is done or mask 1 is pressed; while record 22 is zero
                // it goes to the map, otherwise to screen 2.
                if (!dialogPanel.isDone() && !GameCanvas.isPressed(1)) {
                    break;
                }
                if (GameCanvas.getByteValueOne(22) == 0) {
                    GameCanvas.queueState(2);
                    return;
                }
                GameCanvas.gotoScreen(2);
                return;
            case 7:
                // Counts down one tick per update. Cancel or timeout saves and returns to the map;
                // confirm opens the type 1 dialog when GameCanvas.findOffer(0, 4) finds an entry,
                // or revives at once otherwise.
                if (--continueTimer > 0 && !GameCanvas.isPressed(131072)) {
                    if (!GameCanvas.isPressed(327712)) {
                        return;
                    }
                    if (GameCanvas.findOffer(0, 4) >= 0) {
                        pendingMode = 1;
                        pendingArg = 0;
                        return;
                    }
                    resetStats();
                    return;
                }
                GameCanvas.stopSound();
                GameCanvas.queueState(0);
                transformed = false;
                saveMapPosition(player.x, player.y);
                saveStats();
                levelIndex = 9;
                levelId = checkpointLevels[levelIndex];
                return;
            case 8:
                updateShopMenu();
                break;
            case 9:
                {
                    // Below 2 in level byte 4 the message panel decides: choice 1 stores 2 there
                    // and revives with half prices, choice 2 saves and returns to the map.
                    if (GameCanvas.getLevelByte(4) < 2) {
                        int choice = checkMenuResult();
                        GameCanvas.clearKeys();
                        switch (choice) {
                            case 1:
                                GameCanvas.setLevelByte(4, 2);
                                GameCanvas.saveData(0);
                                halfPrice = true;
                                resetStats();
                                break states;
                            case 2:
                                GameCanvas.stopSound();
                                GameCanvas.queueState(0);
                                transformed = false;
                                saveMapPosition(player.x, player.y);
                                saveStats();
                                levelIndex = 9;
                                levelId = checkpointLevels[levelIndex];
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // confirm is 1 for mask 327712 alone, -1 for mask 131072 alone, and 0 for both
                    // or neither.
                    int confirm;
                    if ((confirm = (!GameCanvas.isPressed(327712) ? 0 : 1) + (!GameCanvas.isPressed(131072) ? 0 : -1)) == 1) {
                        // A revive costs 300 coins; with fewer coins, state 12 offers more.
                        if (coinCount >= 300) {
                            coinCount -= 300;
                            resetStats();
                            break;
                        }
                        GameCanvas.queueState(12);
                        break;
                    }
                    if (confirm == -1) {
                        GameCanvas.stopSound();
                        GameCanvas.queueState(0);
                        transformed = false;
                        saveMapPosition(player.x, player.y);
                        saveStats();
                        levelIndex = 9;
                        levelId = checkpointLevels[levelIndex];
                    }
                    return;
                }
            case 10:
                {
                    // Choice 1 sets level byte 3, saves and shows the state 13 text; choice 2
                    // leaves for screen 2.
                    int choice = checkMenuResult();
                    GameCanvas.clearKeys();
                    switch (choice) {
                        case 1:
                            GameCanvas.setLevelByte(3, 1);
                            GameCanvas.saveData(0);
                            GameCanvas.stopSound();
                            GameCanvas.queueState(13);
                            break states;
                        case 2:
                            GameCanvas.gotoScreen(2);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 11:
                {
                    // Below rank 85, choice 1 lifts rank to 49 or 84 and fills experience, so the
                    // next updateExperience levels to 50 or 85; from rank 30 that gives 50. At 85
                    // or more any key returns to the pause menu.
                    if (rank < 85) {
                        int choice = checkMenuResult();
                        GameCanvas.clearKeys();
                        int nextState;
                        switch (choice) {
                            case 1:
                                rank = rank < 50 ? 49 : 84;
                                experience = nextRankExp;
                                updateExperience();
                                saveStats();
                                GameCanvas.stopSound();
                                nextState = 13;
                                break;
                            case 2:
                                nextState = 3;
                                break;
                            default:
                                return;
                        }
                        GameCanvas.queueState(nextState);
                        return;
                    }
                    if ((!GameCanvas.isPressed(327712) ? 0 : 1) + (!GameCanvas.isPressed(131072) ? 0 : -1) != 0) {
                        GameCanvas.queueState(3);
                    }
                    return;
                }
            case 12:
                {
                    int choice = checkMenuResult();
                    GameCanvas.clearKeys();
                    int nextState;
                    switch (choice) {
                        case 1:
                            GameCanvas.stopSound();
                            // Adds 4000 coins and saves them at once, as dialog type 2 does.
                            coinCount += 4000;
                            GameCanvas.setIntValue(3, coinCount);
                            GameCanvas.saveData(1);
                            nextState = 13;
                            break;
                        case 2:
                            nextState = 3;
                            break;
                        default:
                            return;
                    }
                    GameCanvas.queueState(nextState);
                    return;
                }
            case 13:
                {
                    // Any confirm or cancel returns to the pause menu.
                    if ((!GameCanvas.isPressed(327712) ? 0 : 1) + (!GameCanvas.isPressed(131072) ? 0 : -1) != 0) {
                        GameCanvas.queueState(3);
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /** Shop: paging, buying and the answer texts. */
    private final void updateShopMenu() {
        // rowStep is -1 for mask 4100 and 1 for 8448, pageStep -1 for 16400 and 1 for 32832, each
        // 0 when both or neither are pressed.
        int rowStep = (GameCanvas.isPressed(4100) ? -1 : 0) + (GameCanvas.isPressed(8448) ? 1 : 0);
        int pageStep = (!GameCanvas.isPressed(16400) ? 0 : -1) + (!GameCanvas.isPressed(32832) ? 0 : 1);
        int confirm = (!GameCanvas.isPressed(327712) ? 0 : 1) + (!GameCanvas.isPressed(131072) ? 0 : -1);
        shop: switch (mode) {
            case 0:
                if (confirm == 1) {
                    // While the player is in state 11, 27 or 29, buying is refused with
                    // labels[45].
                    if (player.state != 11 && player.state != 27 && player.state != 29) {
                        mode = 1;
                        this.overlay.setText(new StringBuffer().append(this.labels[36]).append(this.labels[3 + (menuCursor + (page - 1) * itemsPerPage) * 3])
                                .append("\u201d").toString());
                    } else {
                        mode = 3;
                        this.overlay.setText(this.labels[45]);
                    }
                } else if (confirm == -1) {
                    GameCanvas.queueState(3);
                }
                // Paging wraps both ways, past maxPages to 1 and before 1 to maxPages, and the
                // cursor returns to the top row.
                if (pageStep == 1) {
                    if (++page > maxPages) {
                        page = 1;
                    }
                    menuCursor = 0;
                }
                if (pageStep == -1) {
                    if (--page < 1) {
                        page = maxPages;
                    }
                    menuCursor = 0;
                }
                // the last page holds the rest of the 11 items
                if (rowStep == 1 && ++menuCursor > (page != maxPages ? itemsPerPage : 11 - itemsPerPage * (maxPages - 1)) - 1) {
                    if (++page > maxPages) {
                        page = 1;
                    }
                    menuCursor = 0;
                }
                // The last page holds only 11 - itemsPerPage * (maxPages - 1) items. With 4 items per page
                // and 3 pages it holds 3, so moving up from the next page lands the cursor on 2.
                if (rowStep == -1 && --menuCursor < 0) {
                    if (--page < 1) {
                        page = maxPages;
                    }
                    menuCursor = (page != maxPages ? itemsPerPage : 11 - itemsPerPage * (maxPages - 1)) - 1;
                }
                break;
            case 1:
                if (confirm == 1) {
                    // Global item number; with 6 items per page, row 1 of page 2 is item 7, whose
                    // price line is 7 * 3 + 4 = 25.
                    int item = (page - 1) * itemsPerPage + menuCursor;
                    // Prices are parsed from the label text; at half price, 75 costs 37.
                    int price = Integer.parseInt(this.labels[item * 3 + 4]) / (halfPrice ? 2 : 1);
                    Panel box;
                    String text;
                    // showMessage and showIndexed are exits that set the overlay text from a
                    // string or from labels[textIndex]; leaving shop changes no text.
                    showMessage: {
                        String[] texts;
                        int textIndex;
                        showIndexed: {
                            // Too few coins shows labels[38] and spends nothing.
                            if (coinCount < price) {
                                mode = 3;
                                box = this.overlay;
                                texts = this.labels;
                                textIndex = 38;
                            } else {
                                switch (item) {
                                    case 0:
                                        // Item 0 adds a fifth of maxHealth, capped: at maxHealth
                                        // 30 and health 25 it gives 30. At full health it is
                                        // refused with labels[39] and nothing is spent.
                                        if (health != maxHealth) {
                                            health += maxHealth / 5;
                                            if (health > maxHealth) {
                                                health = maxHealth;
                                            }
                                            mode = 2;
                                            coinCount -= price;
                                            break shop;
                                        }
                                        mode = 3;
                                        box = this.overlay;
                                        texts = this.labels;
                                        textIndex = 39;
                                        break showIndexed;
                                    case 1:
                                        // Item 1 adds 20 energy up to 100 and rebuilds
                                        // energyTicks; at full energy it is refused with
                                        // labels[40].
                                        if (energy != 100) {
                                            energy += 20;
                                            if (energy > 100) {
                                                energy = 100;
                                            }
                                            energyTicks = energy / 5 * 15;
                                            mode = 2;
                                            coinCount -= price;
                                            break shop;
                                        }
                                        mode = 3;
                                        box = this.overlay;
                                        texts = this.labels;
                                        textIndex = 40;
                                        break showIndexed;
                                    // Item 2 heals half of maxHealth, with the same refusal at
                                    // full health.
                                    case 2:
                                        if (health != maxHealth) {
                                            health += maxHealth / 2;
                                            if (health > maxHealth) {
                                                health = maxHealth;
                                            }
                                            mode = 2;
                                            coinCount -= price;
                                            break shop;
                                        }
                                        mode = 3;
                                        box = this.overlay;
                                        texts = this.labels;
                                        textIndex = 39;
                                        break showIndexed;
                                    case 3:
                                        // Item 3 fills energy to 100, which is 300 energyTicks.
                                        if (energy != 100) {
                                            energy = 100;
                                            mode = 2;
                                            coinCount -= price;
                                            energyTicks = energy / 5 * 15;
                                            break shop;
                                        }
                                        mode = 3;
                                        box = this.overlay;
                                        texts = this.labels;
                                        textIndex = 40;
                                        break showIndexed;
                                    case 4:
                                        // Item 4 heals half of maxHealth and sets usedItem4. It is
                                        // refused while transformed (labels[44]), at full health
                                        // (39), or when usedItem4 and ownsItem5 are both set (43).
                                        if (usedItem4 && ownsItem5 || this.transformed || health == maxHealth) {
                                            mode = 3;
                                            box = this.overlay;
                                            text = this.labels[this.transformed ? 44 : health == maxHealth ? 39 : 43];
                                            break showMessage;
                                        }
                                        usedItem4 = true;
                                        health += maxHealth / 2;
                                        if (health > maxHealth) {
                                            health = maxHealth;
                                        }
                                        mode = 2;
                                        coinCount -= price;
                                        break shop;
                                    // Items 5 to 8 and 10 can be bought once; each sets its flag
                                    // and byte record, and the saveStats run in mode 2 then calls
                                    // saveData.
                                    case 5:
                                        if (!ownsItem5) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem5 = true;
                                            GameCanvas.setByteValueOne(27, 1);
                                            break shop;
                                        }
                                        break;
                                    case 6:
                                        if (!ownsItem6) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem6 = true;
                                            GameCanvas.setByteValueOne(25, 1);
                                            // Through computeStats, item 6 raises critChance by 15
                                            // and item 7 raises dropChance by 30.
                                            computeStats();
                                            break shop;
                                        }
                                        break;
                                    case 7:
                                        if (!ownsItem7) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem7 = true;
                                            GameCanvas.setByteValueOne(26, 1);
                                            computeStats();
                                            break shop;
                                        }
                                        break;
                                    case 8:
                                        if (!ownsItem8) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem8 = true;
                                            GameCanvas.setByteValueOne(28, 1);
                                            break shop;
                                        }
                                        break;
                                    // Item 9 buys a level-up below rank 99 by filling experience;
                                    // at 99 or more it shows labels[42].
                                    case 9:
                                        if (rank < 99) {
                                            experience = nextRankExp;
                                            mode = 2;
                                            coinCount -= price;
                                            updateExperience();
                                            break shop;
                                        }
                                        mode = 3;
                                        box = this.overlay;
                                        texts = this.labels;
                                        textIndex = 42;
                                        break showIndexed;
                                    case 10:
                                        if (!ownsItem10) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem10 = true;
                                            GameCanvas.setByteValueOne(29, 1);
                                            break shop;
                                        }
                                        break;
                                    // Any other item number leaves without buying.
                                    default:
                                        break shop;
                                }
                                // the item is already owned
                                mode = 3;
                                box = this.overlay;
                                texts = this.labels;
                                textIndex = 41;
                            }
                        }
                        text = texts[textIndex];
                    }
                    box.setText(text);
                    break;
                }
                // Cancel returns to browsing.
                if (confirm == -1) {
                    mode = 0;
                }
                break;
            case 2:
                // One tick after a purchase the stats are saved and labels[37] is shown.
                mode = 4;
                saveStats();
                this.overlay.setText(this.labels[37]);
                break;
            case 3:
                if (confirm != 0) {
                    mode = 0;
                }
            case 4:
                if (confirm == 0) {
                    break;
                }
                mode = 0;
                break;
            // Nothing in this class sets mode 5. Confirming it stops the sound and moves to
            // state 12.
            case 5:
                if (confirm == 1) {
                    GameCanvas.stopSound();
                    GameCanvas.queueState(12);
                    mode = 0;
                    break;
                }
                if (confirm == -1) {
                    mode = 0;
                }
                break;
            default:
                break;
        }
        // The description box follows the cursor on every call, also while an answer is shown.
        dialogPanel.setText(this.labels[5 + (menuCursor + (page - 1) * itemsPerPage) * 3]);
    }

    private void centerView() {
        int cx = GameCanvas.screenWidth >> 1;
        int cy = GameCanvas.screenHeight >> 1;
        // Half the screen in 16-pixel cells: a width of 240 gives 7 columns on each side.
        int tx = GameCanvas.screenWidth / 16 >> 1;
        int ty = GameCanvas.screenHeight / 16 >> 1;
        // Spawns the map objects around the screen centre that are not already present.
        spawnAllFromData(this.world.collectRegion(cx, cy, tx, ty));
        // Scrolls towards menuCenterY at x 0, with the same 50, 50 arguments that play uses.
        this.world.camera.scrollTo(0, this.menuCenterY, 50, 50);
    }

    private void addNode(Sprite source, int x, int y, int animation, int row) {
        Sprite copy;
        (copy = source.copy()).setPosition(x, y);
        // Row number of the node; updateUnits compares it with clearedCount and with mapSelection
        // / 3.
        copy.subtype = (byte) row;
        // The copy whose subtype equals mapSelection / 4 becomes the cursor target.
        if (this.mapSelection / 4 == copy.subtype) {
            this.trackedSprite = copy;
        }
        copy.setAnimation(animation);
        // Added to its template's group; updateUnits reads type 40 sprites from group 9.
        this.world.addToGroup(copy.group, copy);
    }

    private void advanceStage() {
        // update calls this once finishTimer passes 45.
        GameCanvas.clearKeys();
        int nextState;
        // Before the last index, the next index is unlocked and saved and the game returns to the
        // map; at the last index help entry 14 is shown.
        if (this.levelIndex < 8) {
            this.finishTimer = 0;
            this.transformed = false;
            this.levelIndex = (byte) (this.levelIndex + 1);
            this.effectsActive = false;
            this.finishing = false;
            this.powerActive = false;
            // The saved respawn point is the centre of the player's start tile, standing on the
            // cell below it.
            saveMapPosition(this.player.tileX * this.world.tileWidth + (this.world.tileWidth >> 1), (this.player.tileY + 1) * this.world.tileHeight - (this.player.box.offsetY(0) + this.player.box.height(0)));
            saveStats();
            // Record 21 only grows, so replaying an earlier level never lowers the unlocked count.
            if (GameCanvas.getByteValueOne(21) < this.levelIndex) {
                GameCanvas.setByteValueOne(21, this.levelIndex);
                GameCanvas.saveData(1);
            }
            this.levelIndex = 9;
            this.levelId = this.checkpointLevels[this.levelIndex];
            nextState = 0;
        } else {
            this.helpIndex = 14;
            nextState = 6;
        }
        GameCanvas.queueStateNow(nextState);
    }

    private void updateNode(Sprite cursor) {
        cursor.stateTime++;
        // The same key masks as the shop: 16400 and 32832 step columns, 4100 and 8448 step rows.
        int dx = (GameCanvas.isPressed(16400) ? -1 : 0) + (GameCanvas.isPressed(32832) ? 1 : 0);
        int dy = (GameCanvas.isPressed(4100) ? -1 : 0) + (GameCanvas.isPressed(8448) ? 1 : 0);
        int fire = (!GameCanvas.isPressed(327712) ? 0 : 1) + (!GameCanvas.isPressed(131072) ? 0 : -1);
        // State 0 only seeds the cursor from mapSelection and asks for state 2. The loop keeps going
        // until no next state is pending.
        do {
            consumePendingState(cursor);
            switch (cursor.state) {
                case 2:
                    // Columns wrap around within 0..2 and rows within 0..lastMapRow.
                    if (dx == 1 && ++cursor.vars[0] > 2) {
                        cursor.vars[0] = 0;
                    }
                    if (dx == -1 && --cursor.vars[0] < 0) {
                        cursor.vars[0] = 2;
                    }
                    if (dy == -1 && --cursor.vars[1] < 0) {
                        cursor.vars[1] = this.lastMapRow;
                    }
                    if (dy == 1 && ++cursor.vars[1] > this.lastMapRow) {
                        cursor.vars[1] = 0;
                    }
                    // mapSelection holds only the row, as row * 3; the column stays in vars[0].
                    this.mapSelection = cursor.vars[1] * 3;
                    // The chosen index is column + row * 3, so row 2, column 1 gives 7. Picks past
                    // clearedCount are ignored.
                    if (fire == 1 && cursor.vars[0] + this.mapSelection <= this.clearedCount) {
                        this.levelIndex = (byte) (cursor.vars[0] + this.mapSelection);
                        int startValue;
                        // levelId starts from the stored checkpointLevels value only when record 22 is
                        // non-zero; otherwise it starts at 0.
                        if (GameCanvas.getByteValueOne(22) != 0) {
                            startValue = this.checkpointLevels[this.levelIndex];
                        } else {
                            startValue = 0;
                        }
                        this.levelId = startValue;
                        this.startCountdown = 0;
                        GameCanvas.clearKeys();
                        // Loads at once; state 0 then routes to play because levelIndex is below
                        // 9.
                        GameCanvas.queueStateNow(0);
                    }
                    if (fire == -1) {
                        GameCanvas.clearKeys();
                        GameCanvas.gotoScreen(2);
                    }
                    break;
                case 0:
                    cursor.vars[0] = this.mapSelection % 3;
                    cursor.vars[1] = this.mapSelection / 3;
                    cursor.nextState = 2;
                    break;
            }
        } while (cursor.nextState != -1);
        // The cursor sits at the box offset of its column within the tracked node, so box k of the
        // node marks column k.
        cursor.setPosition(this.trackedSprite.x + this.trackedSprite.box.offsetX(cursor.vars[0]), this.trackedSprite.y + this.trackedSprite.box.offsetY(cursor.vars[0]));
        cursor.update();
    }

    private void ensureCamera() {
        if (this.world.camera == null) {
            // Created once with the full screen as its size; later calls keep the existing camera.
            this.world.createCamera();
            this.world.camera.setOrigin(0, 0);
            this.world.camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.world.camera.setOffset(0, 0);
        }
    }

    private void reset() {
        // The camera is released before the objects are cleared. loadedBounds is left empty and must
        // be refilled before updateView runs.
        freeCamera();
        this.loadedBounds = new int[0];
        this.firstFrame = false;
        // state 0 fills player again from the level data, and the map or the boss sets
        // trackedSprite again.
        this.trackedSprite = null;
        this.player = null;
        this.world.clearObjects();
    }

    private void freeCamera() {
        if (this.world.camera != null) {
            this.world.releaseCamera();
        }
    }

    private void tickWait() {
        this.waitCount = (byte) (this.waitCount - 1);
        // While at least one tick is left, the player holds animation 15 and only its animation
        // advances.
        if (this.waitCount >= 1) {
            if (this.player.animation != 15) {
                this.player.setAnimation(15);
            }
            this.player.update();
            return;
        }
        this.waitCount = 0;
        waiting = false;
        // When transformed, the wait ends in state 18 instead of state 1.
        if (transformed) {
            this.player.visible = true;
            this.player.nextState = 18;
            return;
        }
        this.player.nextState = 1;
        this.player.visible = true;
    }

    private void updateExperience() {
        // Maps experience onto a 0..16 gauge, capped at 16. experience 30 with nextRankExp 40 gives 12. The
        // energy gauge assumes energy runs to 100 and is not capped.
        this.expGauge = 16 * this.experience / this.nextRankExp;
        this.energyGauge = 16 * this.energy / 100;
        if (this.expGauge > 16) {
            this.expGauge = 16;
        }
        // A call levels up at most one rank, only on reaching nextRankExp and only below rank 100.
        if (this.experience >= this.nextRankExp && this.rank < 100) {
            // The template 29 burst with animation 0 stays alive in updateUnits until the level-up
            // ends.
            spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
            this.experience = 0;
            this.rank++;
            // levelingUp freezes actors. drawHud drains expGauge and, when it reaches 1, spawns
            // the ring whose arrival clears this flag.
            this.levelingUp = true;
            this.player.visible = true;
            // Keeps the gap between maxHealth and health across the recompute. With maxHealth
            // 24 and health 10 the gap is 14, so after maxHealth becomes 28, health becomes
            // 14.
            int missing = this.maxHealth - this.health;
            computeStats();
            this.health = this.maxHealth - missing;
            // Threshold for the next level-up. At rank 3, step = 4/4 + 1 = 2 and nextRankExp = 8 +
            // 3 + 3 = 14. At rank 1, step = 1 and nextRankExp = 5.
            int step = (this.rank + 1) / 4 + 1;
            this.nextRankExp = step * step * step + this.rank + 3;
        }
    }

    /**
     * Integer arithmetic throughout. At rank 14: maxHealth 31, attackPower 10, heavyAttack 14, spawnY
     * 7, bulletAttack 6, critChance 21 or 6, dropChance 43 or 13.
     */
    private void computeStats() {
        // Rank 1 gives 20, the value loadSave starts a fresh run with; rank 50 gives 60.
        this.maxHealth = 20 + this.rank * 4 / 5;
        // One more point every 7 ranks from a base of 8: rank 1 gives 8 and rank 49 gives 15.
        this.attackPower = this.rank / 7 + 8;
        this.heavyAttack = this.attackPower * 7 / 5;
        this.spawnY = this.attackPower * 3 / 4;
        this.bulletAttack = this.attackPower * 2 / 3;
        // Item 6 adds 15 to the base: rank 20 gives 22 with it and 7 without.
        this.critChance = this.rank / 10 + (ownsItem6 ? 20 : 5);
        // Item 7 adds 30: rank 20 gives 45 with it and 15 without.
        this.dropChance = this.rank / 5 + (ownsItem7 ? 41 : 11);
        this.spawnX = 0;
    }

    private void updateView(boolean scrolling) {
        // Half the loaded area in cells is three quarters of the screen's cells, so the loaded
        // band reaches past the screen edge; a width of 240 with 16-pixel cells gives 11.
        int halfCols = GameCanvas.screenWidth / this.world.tileWidth * 3 / 4;
        int halfRows = GameCanvas.screenHeight / this.world.tileHeight * 3 / 4;
        int[] strip = new int[5];
        // The view centre is the player's x clamped so the camera stays on the map: camera width
        // 240 and player x 50 give 120; map width 1000 and player x 950 give 880.
        int viewX = this.player.x - (this.world.camera.width >> 1) < 0 ? this.world.camera.width >> 1 : this.player.x + (this.world.camera.width >> 1) > this.world.mapWidth ? this.world.mapWidth - (this.world.camera.width >> 1) : this.player.x;
        int viewY = this.player.y - (this.world.camera.height >> 1) < 0 ? this.world.camera.height >> 1 : this.player.y + (this.world.camera.height >> 1) > this.world.mapHeight ? this.world.mapHeight - (this.world.camera.height >> 1) : this.player.y;
        int mapHeight = this.world.mapHeight;
        int mapWidth = this.world.mapWidth;
        if (halfRows << 1 > mapHeight) {
            halfRows = mapHeight >> 1;
            this.loadedBounds[2] = viewY - halfRows * this.world.tileHeight;
            this.loadedBounds[3] = viewY + halfRows * this.world.tileHeight;
        }
        if (halfCols << 1 > mapWidth) {
            halfCols = mapWidth >> 1;
            this.loadedBounds[0] = viewX - halfCols * this.world.tileWidth;
            this.loadedBounds[1] = viewX + halfCols * this.world.tileWidth;
        }
        int left = viewX - halfCols * this.world.tileWidth;
        int right = viewX + halfCols * this.world.tileWidth;
        int top = viewY - halfRows * this.world.tileHeight;
        int bottom = viewY + halfRows * this.world.tileHeight;
        // While scrolling only the camera moves, and it stays put in state 11, which applyDamage
        // enters at zero health.
        if (scrolling) {
            if (this.player.state != 27 && this.player.state != 29) {
                if (this.player.state != 11) {
                    this.world.camera.scrollTo(viewX, viewY, 50, 50);
                }
            } else {
                // orbitX moves 3 pixels per call until it is within one cell of the camera's
                // right limit.
                if (this.orbitX < this.world.camera.left + this.world.camera.rangeX - this.world.tileWidth) {
                    this.orbitX += 3;
                }
                if (!this.finishing) {
                    this.world.camera.scrollTo(viewX + this.world.tileWidth * 4, viewY, 50, 50);
                }
            }
        } else {
            // A full reload keeps only group 3, recentres the camera and spawns everything within
            // halfCols and halfRows of the centre.
            this.firstFrame = true;
            Sprite[] kept = this.world.spriteGroups[3];
            this.world.clearObjects();
            this.world.spriteGroups[3] = kept;
            this.world.camera.centerOn(viewX, viewY);
            spawnAllFromData(this.world.collectRegion(viewX, viewY, halfCols, halfRows));
            highlightColumns(viewX, halfCols);
        }
        // loadedBounds[0..3] hold the left, right, top and bottom pixel bounds already loaded. The
        // array must be at least 4 long before this method runs.
        if (this.loadedBounds[0] != left || this.loadedBounds[1] != right || this.loadedBounds[2] != top || this.loadedBounds[3] != bottom) {
            // strip[0] is the centre of the newly exposed band and strip[1] its width in cells
            // plus one. An old left of 100, a new left of 60 and tileWidth 16 give a centre of 80
            // and a width of 3.
            if (this.loadedBounds[0] > left) {
                strip[0] = this.loadedBounds[0] - (this.loadedBounds[0] - left) / 2;
                strip[1] = (this.loadedBounds[0] - left) / this.world.tileWidth + 1;
                strip[4] = this.loadedBounds[0] - (this.loadedBounds[0] - left);
            }
            if (this.loadedBounds[1] < right) {
                strip[0] = this.loadedBounds[1] + (right - this.loadedBounds[1]) / 2;
                strip[1] = (right - this.loadedBounds[1]) / this.world.tileWidth + 1;
                strip[4] = this.loadedBounds[1] + (right - this.loadedBounds[1]);
            }
            // Strips narrower than 2 cells wait. The bounds change only when a strip is handled,
            // so small moves add up until a strip is wide enough.
            if (strip[1] >= 2) {
                // Once the stage is cleared the band is marked as loaded without spawning anything into it.
                if (!this.finishing) {
                    // collectRegion takes a centre and half sizes in cells, so a strip w cells
                    // wide asks for w / 2.
                    spawnAllFromData(this.world.collectRegion(strip[0], viewY, strip[1] / 2, halfRows));
                }
                highlightColumns(strip[0], strip[1]);
                this.loadedBounds[0] = left;
                this.loadedBounds[1] = right;
            }
            if (this.loadedBounds[2] > top) {
                strip[2] = this.loadedBounds[2] - (this.loadedBounds[2] - top) / 2;
                strip[3] = (this.loadedBounds[2] - top) / this.world.tileHeight + 1;
            }
            if (this.loadedBounds[3] < bottom) {
                strip[2] = this.loadedBounds[3] + (bottom - this.loadedBounds[3]) / 2;
                strip[3] = (bottom - this.loadedBounds[3]) / this.world.tileHeight + 1;
            }
            // Vertical strips span the whole loaded width around viewX.
            if (strip[3] >= 2) {
                if (!this.finishing) {
                    spawnAllFromData(this.world.collectRegion(viewX, strip[2], halfCols, strip[3] / 2));
                }
                this.loadedBounds[2] = top;
                this.loadedBounds[3] = bottom;
            }
        }
    }

    private void highlightColumns(int x, int columns) {
        if (this.effectsActive) {
            // Covers columns within columns / 2 of x's column: x 80, columns 3 and 16-pixel cells
            // give 4 to 6, spawning at columns 4 and 6.
            int first = x / this.world.tileWidth - columns / 2;
            int last = x / this.world.tileWidth + columns / 2;
            for (int column = first; column <= last; column++) {
                if (column % 2 == 0) {
                    spawnChild(this.world.templates[33], column * this.world.tileWidth + 7, this.world.mapHeight - this.world.tileHeight, 0, 0, 0);
                }
            }
        }
    }

    private void addPopup(Sprite source, int value, int flag) {
        // Opens a slot at index 0, so the newest popup comes first.
        this.popups = Painter.resize(this.popups, 0, 1);
        // Positions are in 1/64 pixels; the number starts 4 pixels above the top of box 0 and
        // lives for 10 ticks.
        this.popups[0] = new int[]{source.fixedX, source.y + source.box.offsetY(0) - 4 << 6, value, 10, flag};
    }

    private void updatePopups() {
        int length = this.popups.length;
        while (--length >= 0) {
            // Runs backwards so removing an entry does not skip the next one. An entry is dropped
            // on its tenth call, after rising 9 times by 96, 13.5 pixels in all.
            if (--this.popups[length][3] <= 0) {
                this.popups = Painter.resize(this.popups, length, -1);
                continue;
            }
            this.popups[length][1] -= 96;
        }
    }

    private void clearPopups() {
        int length = this.popups.length;
        // Removes every entry one at a time from the end.
        while (--length >= 0) {
            this.popups = Painter.resize(this.popups, length, -1);
        }
    }

    private void paintPopups(Graphics graphics) {
        int length = this.popups.length;
        while (--length >= 0) {
            // A crit draws frame 1 of template 38's font twice, once mirrored, one copy at each
            // side of the number.
            if (this.popups[length][4] != 0) {
                this.world.templates[38].font.drawFrame(graphics, 1, this.world.camera.toScreenX(this.popups[length][0] >> 6) - 1, this.world.camera.toScreenY(this.popups[length][1] >> 6) - this.world.templates[38].font.frameWidth(1) + 6);
                this.world.templates[38].font.drawFrameTransformed(graphics, 1, this.world.camera.toScreenX(this.popups[length][0] >> 6) - this.world.templates[38].font.frameWidth(1) - 1, this.world.camera.toScreenY(this.popups[length][1] >> 6) - this.world.templates[38].font.frameWidth(1) + 6, 2);
            }
            // Anchored at its bottom centre, the number is centred above the popup point. Index 0, the newest entry, is drawn last and therefore on top.
            Painter.drawNumber(graphics, this.world.templates[37].font, 0, '0', 1, String.valueOf(this.popups[length][2]), this.world.camera.toScreenX(this.popups[length][0] >> 6), this.world.camera.toScreenY(this.popups[length][1] >> 6), 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void draw(Graphics graphics) {
        // An open dialog covers the whole screen on black.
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
                            // Phase 2 paints the world, HUD, boss beams and popups, then the
                            // counter and the low-health shop hint.
                            paintBackground(graphics);
                            drawBeams(graphics);
                            paintPopups(graphics);
                            if (startCountdown < 40) {
                                startCountdown++;
                                // The counter shows solidly for 20 frames, then blinks on even
                                // frames until frame 40. startCountdown advances only while this phase
                                // is painted.
                                if (startCountdown < 20 || startCountdown < 40 && startCountdown % 2 == 0) {
                                    paintCounter(graphics);
                                }
                            }
                            // The shop label shows once health falls to a third of maxHealth or
                            // less; with maxHealth 30 that is 10 or less.
                            if (this.health <= this.maxHealth / 3) {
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
                    GameCanvas.drawMenu(graphics);
                    return;
                case 4:
                    drawStatsPanel(graphics);
                    return;
                case 5:
                    paintBackground(graphics);
                    if (startCountdown < 40) {
                        paintCounter(graphics);
                    }
                    // Shows the speaker line of the pair that update displayed last.
                    paintMessage(graphics, this.dialogLines[this.dialogIndex - 2]);
                    return;
                case 6:
                    paintTitle(graphics);
                    return;
                case 7:
                    paintBackground(graphics);
                    // The countdown shows only while the player is in state 11. (continueTimer +
                    // 14) / 15 rounds up, so 135 shows 9 and 1 shows 1.
                    if (this.player.state == 11) {
                        Painter.drawText(graphics, this.labels[13], -3210750, -1, 0, (GameCanvas.screenHeight >> 1) - Painter.fontHeight - 2, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
                        Painter.drawText(graphics, String.valueOf((this.continueTimer + 14) / 15), -3210750, -1, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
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
            // Screen size in whole cells, rounded up; the frame leaves one cell free on the sides.
            int cols = (GameCanvas.screenWidth + this.world.tileWidth - 1) / this.world.tileWidth;
            int rows = (GameCanvas.screenHeight + this.world.tileHeight - 1) / this.world.tileHeight;
            Painter.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16617985);
            drawFrame(graphics, this.display.tiles[2], this.display.tiles[3], cols - 2, rows - 2, 0, 0, -12864513);
            // Centred horizontally and within the height of the framed rows.
            this.dialogPanel.draw(graphics, GameCanvas.screenWidth - this.dialogPanel.width >> 1, rows * this.world.tileHeight - this.dialogPanel.height >> 1);
        }
    }

    private void paintMessage(Graphics graphics, String line) {
        if (this.dialogPanel != null) {
            int cols = (GameCanvas.screenWidth + this.world.tileWidth - 1) / this.world.tileWidth;
            if (line != null) {
                // the second character of the line selects the speaker caption
                switch (Integer.parseInt(String.valueOf(line.charAt(1)))) {
                    case 0:
                        Painter.drawText(graphics, "\u739b\u4e3d\uff1a", -3210750, -1, 6, GameCanvas.screenHeight - 6 * this.world.tileHeight - 6, GameCanvas.screenWidth, GameCanvas.screenHeight, -32768, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        Painter.drawText(graphics, "\u706b\u4e91\u90aa\u72d0\uff1a", -3210750, -1, 6, GameCanvas.screenHeight - 6 * this.world.tileHeight - 6, GameCanvas.screenWidth, GameCanvas.screenHeight, -32768, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        Painter.drawText(graphics, "\u778c\u7761\u9f99\uff1a", -3210750, -1, 6, GameCanvas.screenHeight - 6 * this.world.tileHeight - 6, GameCanvas.screenWidth, GameCanvas.screenHeight, -32768, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        Painter.drawText(graphics, "\u5927\u6cb3\u87f9\uff1a", -3210750, -1, 6, GameCanvas.screenHeight - 6 * this.world.tileHeight - 6, GameCanvas.screenWidth, GameCanvas.screenHeight, -32768, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        Painter.drawText(graphics, "\u6728\u4e43\u4f0a\uff1a", -3210750, -1, 6, GameCanvas.screenHeight - 6 * this.world.tileHeight - 6, GameCanvas.screenWidth, GameCanvas.screenHeight, -32768, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5:
                        Painter.drawText(graphics, "\u96ea\u5de8\u4eba\uff1a", -3210750, -1, 6, GameCanvas.screenHeight - 6 * this.world.tileHeight - 6, GameCanvas.screenWidth, GameCanvas.screenHeight, -32768, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        Painter.drawText(graphics, "\u63d0\u793a\uff1a", -3210750, -1, 6, GameCanvas.screenHeight - 6 * this.world.tileHeight - 6, GameCanvas.screenWidth, GameCanvas.screenHeight, -32768, Graphics.TOP | Graphics.LEFT);
                        // The hint speaker also switches the box text to opaque black.
                        this.dialogPanel.textColor = -16777216;
                        break;
                }
            }
            // A three-row frame five cells above the bottom; the text box sits one cell lower.
            drawFrame(graphics, this.display.tiles[2], this.display.tiles[3], cols - 2, 3, 0, GameCanvas.screenHeight - 5 * this.world.tileHeight, -12864513);
            this.dialogPanel.draw(graphics, GameCanvas.screenWidth - this.dialogPanel.width >> 1, GameCanvas.screenHeight - 4 * this.world.tileHeight);
        }
    }

    private void paintCounter(Graphics graphics) {
        int dashWidth = this.display.frameWidth(0);
        // The counter shows levelIndex / 3 and levelIndex % 3 on either side of the dash frame, so levelIndex 7
        // reads 2 and 1.
        int halfDigitWidth = this.world.templates[37].font.frameWidth(9 + this.levelIndex / 3) >> 1;
        int digitHeight = this.world.templates[37].font.frameHeight(this.levelIndex / 3);
        // The left number is centred a gap to the left of image 0, and the right number starts 2
        // pixels to its right.
        Painter.drawNumber(graphics, this.world.templates[37].font, 1, '0', 1, String.valueOf(this.levelIndex / 3), (GameCanvas.screenWidth >> 1) - (dashWidth >> 1) - halfDigitWidth - 4, (GameCanvas.screenHeight >> 1) - this.world.tileHeight - digitHeight - 10, 0, 0, Graphics.TOP | Graphics.HCENTER);
        Painter.drawNumber(graphics, this.world.templates[37].font, 1, '0', 1, String.valueOf(this.levelIndex % 3), (GameCanvas.screenWidth >> 1) + (dashWidth >> 1) + 2, (GameCanvas.screenHeight >> 1) - this.world.tileHeight - digitHeight - 10, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Image 0, whose width sets the gap, sits between the numbers; image 1 is drawn one cell
        // above the centre.
        this.display.drawAligned(graphics, 0, 0, (GameCanvas.screenHeight >> 1) - this.world.tileHeight - digitHeight - 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
        this.display.drawAligned(graphics, 1, 0, (GameCanvas.screenHeight >> 1) - this.world.tileHeight, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintIntro(Graphics graphics) {
        int cols = (GameCanvas.screenWidth + this.world.tileWidth - 1) / this.world.tileWidth;
        int rows = (GameCanvas.screenHeight + this.world.tileHeight - 1) / this.world.tileHeight;
        Painter.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16617985);
        drawFrame(graphics, this.display.tiles[2], this.display.tiles[3], cols - 2, rows - 3, 0, 0, -12864513);
    }

    private void paintShop(Graphics graphics, int lines) {
        byte cellW = this.world.tileWidth;
        byte cellH = this.world.tileHeight;
        int cols = (GameCanvas.screenWidth + cellW - 1) / cellW;
        int rows = (GameCanvas.screenHeight + cellH - 1) / cellH;
        // Top of the description panel, lines cells down, measured with the cell width.
        int panelY = 0 + lines * cellW;
        Painter.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16617985);
        drawFrame(graphics, this.display.tiles[2], this.display.tiles[3], cols - 2, rows, 0, 0, -12864513);
        Painter.drawText(graphics, "\u91d1\u5e01", -15200717, -1, 2, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 495, Graphics.TOP | Graphics.LEFT);
        int lineHeight = Painter.fontHeight;
        // Highlight bar behind the cursor row; row r of the list sits at text line r + 2.
        Painter.fillRect(graphics, cellW, 0 + lineHeight * (this.menuCursor + 2) - 1, cellW * (cols - 2), lineHeight, -8704);
        Painter.drawNumber(graphics, this.world.templates[37].font, 0, '0', 1, String.valueOf(this.coinCount), Painter.textWidth("\u94bb\u77f3") + 6, 4, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Text rows that fit in lines cells; the first is the header, so itemsPerPage is one less.
        // Seven lines with 16-pixel cells and text give 7 rows, 6 items and 2 pages.
        int visibleRows = lines * cellH / lineHeight;
        this.itemsPerPage = visibleRows - 1;
        // Ceiling division of the 11 items by itemsPerPage.
        this.maxPages = (11 + this.itemsPerPage - 1) / this.itemsPerPage;
        Painter.drawText(graphics, this.labels[0], -15200717, -1, 2 * cellW - 8, 0 + lineHeight, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
        Painter.drawText(graphics, this.labels[1], -15200717, -1, GameCanvas.screenWidth - 3 * cellW - 6, 0 + lineHeight, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
        for (int row = 1; row < visibleRows; row++) {
            int nameIndex = 0 + row * 3 + (this.page - 1) * (visibleRows - 1) * 3;
            int priceIndex = 1 + row * 3 + (this.page - 1) * (visibleRows - 1) * 3;
            if (nameIndex <= 34 && priceIndex <= 34) {
                // The price label must be a plain integer. halfPrice halves it with integer
                // division, so 15 shows as 7.
                String priceText = Integer.toString(Integer.parseInt(this.labels[priceIndex]) / (this.halfPrice ? 2 : 1));
                Painter.drawText(graphics, this.labels[nameIndex], -15200717, -1, 2 * cellW - 8, 0 + (row + 1) * lineHeight, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
                Painter.drawText(graphics, priceText, -15200717, -1, GameCanvas.screenWidth - 3 * cellW - 6, 0 + (row + 1) * lineHeight, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
                if (this.mode == 0 && isDebugMode()) {
                    this.menuCursor = row - 1;
                }
            }
        }
        this.world.templates[38].font.drawFrame(graphics, 3, 8 * cellW - 8, 0 + (visibleRows + 1) * lineHeight);
        this.dialogPanel.draw(graphics, cellW + 2, panelY + cellH * 3 / 2);
        Painter.drawNumber(graphics, this.world.templates[37].font, 0, '0', 1, String.valueOf(this.page), 8 * cellW - 18, 0 + (visibleRows + 1) * lineHeight + 2, 0, 0, Graphics.TOP | Graphics.LEFT);
        Painter.drawNumber(graphics, this.world.templates[37].font, 0, '0', 1, String.valueOf(this.maxPages), 8 * cellW + 8, 0 + (visibleRows + 1) * lineHeight + 2, 0, 0, Graphics.TOP | Graphics.LEFT);
        Cell key;
        short keyX;
        int keyY;
        // While browsing, the page keys sit beside the page numbers and the soft keys at the
        // bottom. In every answer mode the answer panel is drawn at the cursor row, the soft keys
        // move just below it and the page keys move off screen.
        if (this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 4 && this.mode != 5) {
            GameCanvas.sprites[3].moveTo(8 * cellW - 14 - GameCanvas.sprites[3].width, 0 + (visibleRows + 1) * lineHeight - 3);
            GameCanvas.sprites[2].moveTo(8 * cellW + 10, 0 + (visibleRows + 1) * lineHeight - 3);
            GameCanvas.sprites[0].moveTo(GameCanvas.sprites[0].x, GameCanvas.screenHeight - GameCanvas.sprites[0].height);
            key = GameCanvas.sprites[1];
            keyX = GameCanvas.sprites[1].x;
            keyY = GameCanvas.screenHeight - GameCanvas.sprites[1].height;
        } else {
            paintPopupPanel(graphics, this.world.tileWidth, 0 + lineHeight * (this.menuCursor + 2));
            GameCanvas.sprites[0].moveTo(GameCanvas.sprites[0].x, 0 + lineHeight * (this.menuCursor + 2) + (this.world.tileHeight << 2));
            GameCanvas.sprites[1].moveTo(GameCanvas.sprites[1].x, 0 + lineHeight * (this.menuCursor + 2) + (this.world.tileHeight << 2));
            GameCanvas.sprites[3].moveTo(0, GameCanvas.screenHeight + cellH);
            key = GameCanvas.sprites[2];
            keyX = 0;
            keyY = GameCanvas.screenHeight + cellH;
        }
        key.moveTo(keyX, keyY);
    }

    private void paintPopupPanel(Graphics graphics, int x, int y) {
        int cols = (GameCanvas.screenWidth + this.world.tileWidth - 1) / this.world.tileWidth;
        // The frame starts one cell up and one cell left of the given point.
        drawFrame(graphics, this.display.tiles[2], this.display.tiles[3], cols - 2, 3, x - this.world.tileWidth, y - this.world.tileHeight, -12864513);
        this.overlay.draw(graphics, x + 4, y);
    }

  // Full-screen stats panel: labels and values laid out on the tile grid.
  private final void drawStatsPanel(Graphics graphics) {
    int tilesWide = (GameCanvas.screenWidth + world.tileWidth - 1) / world.tileWidth;
    int tilesHigh = (GameCanvas.screenHeight + world.tileHeight - 1) / world.tileHeight;
    Painter.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16617985);
    drawFrame(graphics, display.tiles[2], display.tiles[3], tilesWide - 2, tilesHigh - 2, 0, 0, -12864513);
    byte tileWidth = world.tileWidth;
    byte tileHeight = world.tileHeight;
    ImageBank font = world.templates[38].font;
    font.drawFrame(graphics, 11, tileWidth + 6, tileHeight + 4);
    Painter.drawText(graphics, labels[0], -15200717, -1, GameCanvas.screenWidth - tileWidth * 7, tileHeight + 2, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[1], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 2 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[2], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 4 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[3], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 5 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[4], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 6 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[5], -15200717, -1, GameCanvas.screenWidth - Painter.textWidth(labels[5]) >> 1, (tileHeight + 2) * 7 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[6], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 3 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[7], -15200717, -1, GameCanvas.screenWidth - tileWidth - Painter.textWidth(labels[5]), (tileHeight + 2) * 4 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[8], -15200717, -1, GameCanvas.screenWidth - tileWidth - Painter.textWidth(labels[5]), (tileHeight + 2) * 5 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawText(graphics, labels[9], -15200717, -1, GameCanvas.screenWidth - tileWidth - Painter.textWidth(labels[5]), (tileHeight + 2) * 6 + 5, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    // Rank follows labels[0]; the other values are placed relative to the width of labels[5], so
    // longer labels shift the whole column.
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(rank), GameCanvas.screenWidth - tileWidth * 7 + Painter.textWidth(labels[0]) + 4, tileHeight + 8, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(health), tileWidth + Painter.textWidth(labels[5]) - 5, (tileHeight + 2) * 2 + 4, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(maxHealth), tileWidth * 2 + Painter.textWidth(labels[5]) + font.frameWidth(3) - 5, (tileHeight + 2) * 2 + 10, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(energy), tileWidth + Painter.textWidth(labels[5]) - 5, (tileHeight + 2) * 3 + 10, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(attackPower), tileWidth + Painter.textWidth(labels[5]) - 5, (tileHeight + 2) * 4 + 10, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(spawnY), GameCanvas.screenWidth - tileWidth - 6, (tileHeight + 2) * 5 + 10, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(heavyAttack), GameCanvas.screenWidth - tileWidth - 6, (tileHeight + 2) * 4 + 10, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(bulletAttack), tileWidth + Painter.textWidth(labels[5]) - 5, (tileHeight + 2) * 5 + 10, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(critChance), GameCanvas.screenWidth - tileWidth - 6, (tileHeight + 2) * 6 + 10, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(dropChance), tileWidth + Painter.textWidth(labels[5]) - 5, (tileHeight + 2) * 6 + 10, 0, 0, Graphics.TOP | Graphics.LEFT);
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(nextRankExp), GameCanvas.screenWidth + font.frameWidth(3) >> 1, (tileHeight + 2) * 8 + 6, 0, 0, Graphics.TOP | Graphics.LEFT);
    // This is (screenWidth - frameWidth(3)) / 2, anchored at the right rather than the left, so
    // the current experience ends where the separator begins.
    Painter.drawNumber(graphics, world.templates[37].font, 0, '0', 1, String.valueOf(experience), GameCanvas.screenWidth - font.frameWidth(3) >> 1, (tileHeight + 2) * 8 + 6, 0, 0, Graphics.TOP | Graphics.RIGHT);
    font.drawFrame(graphics, 3, tileWidth * 2 + Painter.textWidth(labels[5]) - 5, (tileHeight + 2) * 2 + 8);
    font.drawFrame(graphics, 3, GameCanvas.screenWidth - font.frameWidth(3) >> 1, (tileHeight + 2) * 8 + 6);
  }

  private final void drawShopLabel(Graphics graphics) {
    screenOffsetX = world.camera.screenX - world.camera.left;
    screenOffsetY = world.camera.screenY - world.camera.top;
    // Centred at the bottom of the screen.
    Painter.drawText(graphics, "#进商店", -3210750, -1, 0, GameCanvas.screenHeight - Painter.fontHeight - 2, GameCanvas.screenWidth, GameCanvas.screenHeight, 495, Graphics.TOP | Graphics.HCENTER);
  }

  private void drawHud(Graphics graphics) {
    ImageBank font = world.templates[38].font;
    // Fixed HUD pieces of template 38's font at absolute pixels: the bars start at x 20 and 41,
    // rank is drawn at 39 and coins at 76.
    font.drawFrame(graphics, 7, 61, 0);
    font.drawFrame(graphics, 4, 18, 0);
    font.drawFrame(graphics, 6, 20, 2);
    font.drawFrame(graphics, 4, 39, 0);
    font.drawFrame(graphics, 6, 41, 2);
    font.drawFrame(graphics, 4, 18, 9);
    font.drawFrame(graphics, 6, 20, 11);
    // Energy bar, energyGauge pixels wide.
    font.drawPart(graphics, 2, 41, 2, energyGauge, 2, 0);
    // Health bar, 16 * health / maxHealth pixels wide: health 15 of 20 gives 12.
    font.drawPart(graphics, 8, 20, 2, 16 * health / maxHealth, 2, 0);
    if (levelingUp) {
      screenOffsetX = world.camera.screenX - world.camera.left;
      screenOffsetY = world.camera.screenY - world.camera.top;
      levelUpRise++;
      // The gauge loses 3 per drawn frame, and the end check only matches exactly 1. So the start
      // value minus 1 must be a multiple of 3: 16 drains 13, 10, 7, 4, 1. A start of 15 drains 12,
      // 9, 6, 3, 0 and never ends the level-up.
      font.drawPart(graphics, 5, 20, 11, expGauge -= 3, 2, 0);
      // icon floats upwards above the player while the gauge drains
      font.drawFrame(graphics, 9, screenOffsetX + player.x - (font.frameWidth(9) >> 1), screenOffsetY + player.y + player.box.offsetY(0) - font.frameHeight(9) - levelUpRise);
      if (expGauge == 1) {
        showItemIcon = false;
        spawnChild(world.templates[29], world.camera.left + 7, world.camera.top + 10, 7, 0, 0);
      }
    } else {
      levelUpRise = 0;
      font.drawPart(graphics, 5, 20, 11, expGauge, 2, 0);
    }
    if (showItemIcon) {
      // Frame 11 at y 1 shows while no throw item is available or while transformed; frame 12 at y
      // 0 shows otherwise.
      font.drawFrame(graphics, !usedItem4 && !ownsItem5 || transformed ? 11 : 12, 0, !usedItem4 && !ownsItem5 || transformed ? 1 : 0);
    }
    Painter.drawNumber(
      graphics,
      world.templates[37].font,
      0,
      '0',
      1,
      String.valueOf(rank),
      39,
      7,
      0,
      0,
      Graphics.TOP | Graphics.LEFT
    );
    Painter.drawNumber(
      graphics,
      world.templates[37].font,
      0,
      '0',
      1,
      String.valueOf(coinCount),
      76,
      0,
      0,
      0,
      Graphics.TOP | Graphics.LEFT
    );
    // The cleared message shows once finishing is set, unless the player is in state 11.
    if ((player.state != 11) && finishing) {
      Painter.drawText(graphics, "恭喜通关", -3210750, -1, 0, (GameCanvas.screenHeight >> 1) - Painter.fontHeight - 2, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
    }
    if (hintText != null) {
      // hintText is set when an enemy enters its hit state, and hintTimer counts the frames it is
      // shown.
      hintTimer++;
      Painter.drawText(
        graphics,
        new StringBuffer()
          .append(Integer.toString(levelIndex + 1))
          .append("级")
          .append(" ")
          .append(hintText)
          .toString(),
        -3210750,
        -1,
        3,
        18,
        GameCanvas.screenWidth,
        GameCanvas.screenHeight,
        -32768,
        Graphics.TOP | Graphics.LEFT
      );
    }
    // This sits outside the block above, so the label clears on the frame after the timer passes
    // 30. Whoever sets hintText has to zero hintTimer, or it vanishes at once. The same
    // holds for titleText and titleTimer.
    if (hintTimer > 30) hintText = null;
    if (titleText != null) {
      titleTimer++;
      Painter.drawText(graphics, titleText, -3210750, -1, -3, 18, GameCanvas.screenWidth, GameCanvas.screenHeight, -32768, Graphics.TOP | Graphics.RIGHT);
    }
    if (titleTimer > 30) titleText = null;
  }

  // Border around a filled area: edges come from one image, corners from the other.
  private final void drawFrame(Graphics graphics, Image edge, Image corner, int cols, int rows, int dx, int dy, int color) {
    int w1 = cols * world.tileWidth;
    int h1 = rows * world.tileHeight;
    int aw = edge.getWidth();
    int ah = edge.getHeight();
    int bw = corner.getWidth();
    int bh = corner.getHeight();
    // The interior is cols by rows cells, filled inside the thickness of one edge on every side.
    Painter.fillRect(graphics, dx + aw, dy + ah, w1, h1, color);
    // The right, left, top and bottom edges use transforms 0, 2, 6 and 5 of the same image.
    Painter.drawImage(graphics, edge, dx + w1 + aw, dy + ah, aw, h1, 0);
    Painter.drawImage(graphics, edge, dx, dy + ah, aw, h1, 2);
    Painter.drawImage(graphics, edge, dx + aw, dy, w1, ah, 6);
    Painter.drawImage(graphics, edge, dx + aw, dy + h1 + ah, w1, ah, 5);
    // The four corners come from the second image, each with its own transform.
    Painter.drawImage(graphics, corner, dx + w1 + aw, dy, bw, bh, 0);
    Painter.drawImage(graphics, corner, dx, dy, bw, bh, 2);
    Painter.drawImage(graphics, corner, dx + aw + w1, dy + h1 + bh, bw, bh, 5);
    Painter.drawImage(graphics, corner, dx, dy + h1 + bh, bw, bh, 4);
  }

  private Sprite spawnFromData(short[] data) {
    Sprite sp = world.templates[data[0]].copy();
    sp.tileX = data[1];
    sp.tileY = data[2];
    sp.setPosition(
      (sp.tileX * world.tileWidth) + (world.tileWidth >> 1),
      ((sp.tileY + 1) * world.tileHeight) - (sp.box.offsetY(0) + sp.box.height(0))
    );
    // Group 5 sprites spawned to the left of the player turn around.
    if ((sp.group == 5) && (sp.x < player.x)) sp.turn(2);
    // data[3] seeds stats[0] for types 2, 3, 5 and 6; type 6 also uses it as its animation.
    if ((sp.type == 2) || (sp.type == 3) || (sp.type == 6) || (sp.type == 5)) sp.stats[0] = data[3];
    sp.subtype = (byte) data[4];
    world.addToGroup(sp.group, sp);
    if (sp.type == 6) sp.setAnimation(data[3]);
    if (sp.type == 39) sp.setAnimation(sp.subtype);
    // Type 33 with subtype 1 switches highlightColumns on and moves to the centre of the
    // bottom-left cell.
    if ((sp.type == 33) && (sp.subtype == 1)) {
      effectsActive = true;
      sp.setPosition(world.tileWidth >> 1, world.mapHeight - world.tileHeight);
    }
    // Type 26 sets the centre its satellites circle.
    if (sp.type == 26) {
      orbitX = sp.x;
      orbitY = sp.y;
    }
    return sp;
  }

  // Spawns every entry whose tile is not already occupied by a sprite of the same group.
  private void spawnAllFromData(short[][] data) {
    for (int i = data.length - 1; i >= 0; i--) {
      short[] entry = data[i];
      // Template 0 is the player and is never spawned here.
      if (entry[0] != 0) {
        boolean canAdd = true;
        byte group = world.templates[entry[0]].group;
        for (int j = world.spriteGroups[group].length; --j >= 0; ) {
          Sprite sp = world.spriteGroups[group][j];
          // Matching compares the tiles stored in tileX and tileY at spawn.
          if ((sp.tileX == entry[1]) && (sp.tileY == entry[2])) {
            canAdd = false;
            break;
          }
        }
        if (canAdd) spawnFromData(entry);
      }
    }
  }

  private final void updateAttacks() {
    // Group 5 pass: each sprite is checked against the player's attack box 1 and stomp box 2, then
    // the player against its contact box 2.
    int i = world.spriteGroups[5].length;
    while (--i >= 0) {
      Sprite sp = world.spriteGroups[5][i];
      // A heavy hit needs attack flag 32768 or power mode. Types 23 and 19 are hit on box 1, the
      // others on box 0, and sprites already in state 4 or 5 are skipped.
      if (
        (isFlagSet(player, 32768) || powerActive) &&
        Collider.overlaps(sp, (sp.type != 23 && sp.type != 19) ? 0 : 1, player, 1, false) &&
        (sp.state != 4) &&
        (sp.state != 5)
      ) {
        sp.nextState = 4;
        short[] hit = midpoint(sp, 0, player, 1);
        spawnChild(world.templates[29], hit[0], hit[1], 2, 0, 0);
        boolean crit = Painter.random(0, 100) <= critChance;
        // player.vars[4] holds the last damage dealt, doubled on a crit: heavyAttack 14 becomes
        // 28.
        player.vars[4] = crit ? (heavyAttack << 1) : heavyAttack;
        sp.stats[1] -= player.vars[4];
        addPopup(sp, player.vars[4], crit ? 1 : 0);
      }
      // Stomp: the player's box 2 against the sprite's box 1 while flag 16384 is set.
      if (isFlagSet(player, 16384) && Collider.overlaps(sp, 1, player, 2, false)) {
        boolean crit = Painter.random(0, 100) <= critChance;
        // Damage priority: transformed beats state 5, and state 5 beats base damage.
        player.vars[4] =
          crit
            ? ((transformed ? spawnX : (player.state == 5) ? heavyAttack : attackPower) << 1)
            : (transformed ? spawnX : (player.state == 5) ? heavyAttack : attackPower);
        sp.nextState = 4;
        short[] hit = midpoint(sp, 1, player, 2);
        spawnChild(world.templates[29], hit[0], hit[1], 2, 0, 0);
        sp.stats[1] -= player.vars[4];
        // A kill bounces the player up at 528 unless pounding or in states 12, 8 or 16; a survivor
        // also bounces and turns a pound into state 3.
        if (sp.stats[1] <= 0) {
          if ((player.state != 12) && (player.state != 8) && (player.state != 16)) player.speedY = (player.state == 5) ? player.speedY : -528;
        } else {
          if (player.state == 5) player.nextState = 3;
          if ((player.state != 12) && (player.state != 8) && (player.state != 16)) player.speedY = -528;
        }
        addPopup(sp, player.vars[4], crit ? 1 : 0);
      } else if (
        Collider.overlaps(sp, 2, player, 1, false) &&
        isFlagSet(player, 512) &&
        (invulnTicks == 0) &&
        !powerActive
      ) applyDamage(sp.stats[2]);
    }
    i = world.spriteGroups[2].length;
    while (--i >= 0) {
      Sprite sp = world.spriteGroups[2][i];
      // Type 9 catches a player in state 3, 4 or 16 and holds it at box 6 in state 8 with motion
      // stopped.
      if ((sp.type == 9) && Collider.overlaps(sp, 0, player, 0, false) && (sp.state == 0)) {
        if ((player.state == 3) || (player.state == 4) || (player.state == 16)) {
          player.nextState = 8;
          sp.nextState = 2;
          player.setPosition(sp.x - player.box.offsetX(6), sp.y - player.box.offsetY(6));
          player.speedX = 0;
          player.speedY = 0;
        }
      }
      // Type 12 starts player state 23 when the untransformed player touches it on the ground, and
      // is removed once the player's frame reaches 2.
      if (sp.type == 12) {
        if (Collider.overlaps(sp, 0, player, 7, false) && !transformed && !isNothingBelowCached(player)) {
          if (player.state != 23) player.nextState = 23;
          sp.state = 1;
        }
        if ((sp.state == 1) && (player.frameIndex >= 2)) {
          world.destroy(sp);
          world.markEntriesUsed(sp.tileX, sp.tileY);
        }
      }
    }
    i = world.spriteGroups[9].length;
    while (--i >= 0) {
      Sprite bullet = world.spriteGroups[9][i];
      int j = world.spriteGroups[2].length;
      while (--j >= 0) {
        Sprite target = world.spriteGroups[2][j];
        // Type 32 bullets pop type 10 items up at 240; a bullet in box 1 of an item that is not
        // rising also stops it sideways.
        if ((bullet.type == 32) && (target.type == 10) && Collider.overlaps(bullet, 0, target, 0, false)) {
          if (Collider.overlaps(bullet, 0, target, 1, false) && (target.speedY >= 0)) target.speedX = 0;
          target.speedY = -240;
        }
      }
      j = world.spriteGroups[5].length;
      while (--j >= 0) {
        Sprite target = world.spriteGroups[5][j];
        // Bullets hit group 5 sprites that are not in state 5 for bulletAttack, doubled on a crit,
        // and stun them with a small hop.
        if ((bullet.type == 32) && Collider.overlaps(bullet, 0, target, 1, false) && (target.state != 5)) {
          boolean crit = Painter.random(0, 100) <= critChance;
          target.nextState = 4;
          target.speedY = -240;
          target.stats[1] -= crit ? (bulletAttack << 1) : bulletAttack;
          addPopup(target, crit ? (bulletAttack << 1) : bulletAttack, crit ? 1 : 0);
        }
      }
    }
    i = world.spriteGroups[4].length;
    while (--i >= 0) {
      // Group 4 shots end in state 5 on a hit and deal spawnY damage; type 18 targets are hit on
      // box 2.
      Sprite shot = world.spriteGroups[4][i];
      int j = world.spriteGroups[5].length;
      while (--j >= 0) {
        Sprite target = world.spriteGroups[5][j];
        if (
          (target.state != 4) && (target.state != 5) &&
          Collider.overlaps(shot, 0, target, (target.type == 18) ? 2 : 1, false)
        ) {
          shot.nextState = 5;
          target.nextState = 4;
          boolean crit = Painter.random(0, 100) <= critChance;
          target.stats[1] -= crit ? (spawnY << 1) : spawnY;
          addPopup(target, crit ? (spawnY << 1) : spawnY, crit ? 1 : 0);
        }
      }
    }
    i = world.spriteGroups[6].length;
    while (--i >= 0) {
      // Group 6 projectiles hurt a hurtable, non-attacking, non-immune player outside power mode
      // and are destroyed; animation 4 is harmless.
      Sprite sp = world.spriteGroups[6][i];
      if (
        Collider.overlaps(sp, 0, player, 1, false) &&
        (sp.animation != 4) &&
        isFlagSet(player, 512) &&
        (invulnTicks == 0) &&
        !isFlagSet(player, 32768) &&
        !powerActive
      ) {
        short[] hit = midpoint(sp, 0, player, 1);
        spawnChild(world.templates[29], hit[0], hit[1], 3, 0, 0);
        // In state 27 the damage is taken with 20 immune ticks and no change of state.
        if (player.state == 27) {
          health -= sp.stats[2];
          invulnTicks = 20;
          if (health <= 0) health = 0;
        } else applyDamage(sp.stats[2]);
        world.destroy(sp);
      }
    }
  }

  private final void applyDamage(int damage) {
    // At zero or below the player dies in state 11 and health is clamped; otherwise it gets 40
    // immune ticks and state 10 knockback, unless riding in state 22.
    health -= damage;
    if (health <= 0) {
      player.nextState = 11;
      health = 0;
      return;
    }
    invulnTicks = 40;
    if (player.state != 22) player.nextState = 10;
  }

  private final void resetStats() {
    // Revives with full health and energy, plays the state 28 appear animation and reruns phase 3,
    // which respawns at mapX, mapY.
    health = maxHealth;
    energy = 100;
    energyTicks = (energy / 5) * 15;
    player.nextState = 28;
    GameCanvas.startTransition();
    phase = 3;
    powerActive = false;
    GameCanvas.queueState(1);
  }

  private final void updateActors() {
    int leapers = 0, thrownItems = 0;
    // Walks groups 9 down to 0, each group from its end, so a sprite that removes itself does not
    // shift the ones still to come.
    for (int layer = 9; layer >= 0; layer--) {
      Sprite[] list = world.spriteGroups[layer];
      for (int j = list.length - 1; j >= 0; j--) {
        Sprite sp = list[j];
        // handleCollision culls sprites far outside the camera and returns true when it removed
        // one; group 3 is never culled.
        if ((sp.group == 3) || !handleCollision(sp, j)) {
          switch (sp.type) {
            case 0: updatePlayer(sp); break;
            case 1: thrownItems++; updateThrownItem(sp); break;
            case 2: updateChase(sp, j); break;
            case 3: updatePatrol(sp); break;
            case 4: updateSlotTrigger(sp, j); break;
            case 5: updatePickup(sp); break;
            case 6: stepSprite(sp, j); break;
            case 7: updateTriggerZone(sp); break;
            case 8: updateExitDoor(sp); break;
            case 9: updateWaiting(sp); break;
            case 10: updateItem(sp, j); break;
            case 11: updateMount(sp); break;
            case 13: runGuardState(sp, j); break;
            case 14: runCrouchAttack(sp, j); break;
            case 15: runThrowState(sp); break;
            case 16: runDashState(sp, j); break;
            case 17: updateJumper(sp, j); break;
            case 18: runBlockState(sp, j); break;
            case 19: leapers++; runLeapState(sp, j); break;
            case 20: runFallState(sp, j); break;
            case 21: runRetreatState(sp, j); break;
            case 22: runSpecialState(sp, j); break;
            case 23: updateFloater(sp, j); break;
            case 24: updateDamageTimer(sp, j); break;
            case 25: updateThrower(sp, j); break;
            case 26: updateLaserBoss(sp, j); break;
            case 27: updateBomb(sp, j); break;
            case 28: updateWalker(sp, j); break;
            default: break;
          }
        }
      }
    }
    // These counts cap spawning of more leapers and thrown items during the next pass.
    leaperCount = leapers;
    thrownItemCount = thrownItems;
    // Hits are settled after every sprite has moved, then any level-up is checked.
    updateAttacks();
    updateExperience();
  }

  private final void updateThrownItem(Sprite sp) {
    sp.stateTime++;
    // Collision bits of the move: 6 marks side hits and 0x39, 57, the other hits, as updatePlayer
    // also reads them.
    int flags = world.moveAndCollide(sp, null, false);
    // One trail puff on every tick.
    spawnChild(world.templates[29], sp.x, sp.y, 5, 0, 0);
    while (true) {
      if (consumePendingState(sp)) {
        switch (sp.state) {
          // State 1 is a bounce: up at 468 and forward at 528.
          case 1: sp.speedY = -468; setHorizontalSpeed(sp, 528); break;
          case 5: spawnChild(world.templates[29], sp.x, sp.y, 4, 0, 0); world.destroy(sp); break;
        }
      }
      switch (sp.state) {
        case 1:
          // The bounce lasts until the tick after it starts.
          if (sp.stateTime > 0) sp.nextState = 0;
          break;
        case 0:
          sp.move();
          sp.speedY += 168;
          // A vertical hit, or groundType 1 or 2, bounces; a side hit or lost speed ends the item
          // in state 5.
          if (((flags & 57) != 0) || isRunningState(sp)) {
            sp.nextState = 1;
          } else if (((flags & 6) != 0) || (sp.speedX == 0)) sp.nextState = 5;
          break;
      }
      if (sp.nextState == -1) break;
    }
    // Off-camera items are removed, which frees a throw slot in the next count.
    if (world.camera.isOutside(sp)) world.destroy(sp);
  }

  private final void spawnItemAt(int x, int y) {
    Sprite sp = world.templates[1].copy();
    world.addSprite(sp);
    sp.setPosition(x, y);
    // Copies the player's facing and launches forward at 528.
    if (sp.facing != player.facing) sp.turn(2);
    setHorizontalSpeed(sp, 528);
  }

  private final void spawnProjectile(Sprite template, Sprite owner, int x, int y, int animation, int speed, int vy, int nextState) {
    Sprite sp = template.copy();
    world.addSprite(sp);
    sp.setPosition(x, y);
    if (sp.facing != owner.facing) sp.turn(2);
    // Damage is two thirds of the owner's stats[2]: 9 gives 6.
    sp.stats[2] = (short) ((owner.stats[2] * 2) / 3);
    setHorizontalSpeed(sp, speed);
    sp.speedY = vy;
    sp.nextState = (byte) nextState;
    sp.setAnimation(animation);
  }

  private final void spawnEffect(int x, int y, byte type, int value, int nextState) {
    Sprite sp = world.templates[10].copy();
    world.addSprite(sp);
    // Template 10 is the item that updateItem runs; subtype picks its kind and animation and
    // vars[0] its value.
    sp.subtype = type;
    sp.nextState = (byte) nextState;
    sp.setAnimation(type);
    sp.vars[0] = value;
    sp.setPosition(x, y);
  }

  // True when the tiles one step ahead of the sprite, one and two rows down, are both empty.
  private final boolean isPathClear(Sprite sp, int dir) {
    int dx = (sp.facing == 2) ? -1 : 1;
    // The low 4 bits of a tile give its solidity, and 0 means empty. dir equal to -dx makes the
    // result false.
    if (((tileAt(sp.x - (dx * world.tileWidth), sp.y + (world.tileHeight << 1)) & 15) == 0)
        && ((tileAt(sp.x - (dx * world.tileWidth), sp.y + world.tileHeight) & 15) == 0) && (dir != -dx)) {
      return true;
    }
    return false;
  }

  private void updatePlayer(Sprite sp) {
		sp.stateTime++;
		// Held directions: dirX is -1 for mask 16402 and 1 for 32840, dirY -1 for 4100 and 1 for
		// 8448, each 0 when both or neither are held.
		int dirX = (canHold(16402) ? -1 : 0) + (canHold(32840) ? 1 : 0);
		int dirY = (canHold(4100) ? -1 : 0) + (canHold(8448) ? 1 : 0);
		// The first ground probe of this tick runs fresh, and later ones in the tick reuse its
		// result.
		groundProbeStale = true;
		// The clamped speed only steers this move; the real speed is put back after
		// moveAndCollide.
		int savedVx = sp.speedX;
		int width = world.mapWidth;
		// keep the terrain probe inside the map
		int nextX = FixedMath.fromFixed(sp.fixedX + sp.speedX);
		if (nextX < 0) {
			sp.speedX = 0 - player.fixedX;
		} else if (nextX >= width) {
			// (width - 1) << 6 is the rightmost x in fixed units; for width 20 that is 1216.
			sp.speedX = (width - 1 << 6) - player.fixedX;
		}
		// Flag 2 applies gravity of 84 per tick, 1.3125 pixels per tick squared.
		if (isFlagSet(sp, 2)) {
			sp.speedY += 84;
		}
		int hit = world.moveAndCollide(sp, hitOut, false, true);
		// An x outside the map counts as blocked even when the terrain hit bits are clear.
		int blockedX = (hit & 6) == 0 && nextX >= 0 && nextX < width ? 0 : 1;
		// Bit 0x40 also counts as a vertical hit.
		int blockedY = (hit & 0x39) == 0 && (hit & 0x40) == 0 ? 0 : 1;
		sp.speedX = savedVx;
		// blink while invulnerable
		if (invulnTicks > 0) {
			invulnTicks--;
			if (invulnTicks > 1) {
				// Follows the inverse of player.visible while invulnTicks is above 1; the last tick
				// forces visibility so the blink ends shown.
				sp.visible = !player.visible;
			} else {
				sp.visible = true;
			}
		}
		// fell out of the world
		if ((sp.state != 29) && (sp.state != 11) && (player.y + player.height > world.mapHeight)) {
			// maxHealth / 10 is taken from health on every fall; with maxHealth 100 each fall
			// costs 10, and only a positive remainder allows a retry.
			health -= maxHealth / 10;
			if (health > 0) {
				// Level index 7 respawns in place at cell 10, 12 with the appear animation instead
				// of rerunning phase 3.
				if (levelIndex == 7) {
					sp.speedX = 0;
					sp.speedY = 0;
					sp.nextState = 28;
					sp.setAnimation(21);
					sp.setPosition(10 * world.tileWidth, 12 * world.tileHeight - 1);
					return;
				}
				// Other levels rerun phase 3 at once, putting the player back at mapX, mapY.
				phase = 3;
				powerActive = false;
				GameCanvas.queueStateNow(1);
				return;
			}
			// No health left: the fall kills.
			health = 0;
			player.nextState = 11;
		}
		// usedItem4 is cleared once health falls below half of maxHealth.
		if ((health < maxHealth / 2) && (usedItem4)) {
			usedItem4 = false;
		}
		// Toggling powerActive needs more than 3 units of energyTicks.
		if ((sp.state != 11) && (canEnter(128)) && (energyTicks > 3)) {
            powerActive = (!powerActive);
        }
		// Below 5, energy / 5 is 0, so powerActive is turned off here.
		if (energy / 5 < 1) {
            powerActive = false;
        }
		// Power mode spends one tick per player tick: 300 ticks last 300 ticks, and energy drops
		// by 5 every 15 of them.
		if ((energyTicks >= 1) && (powerActive)) {
			energyTicks--;
			// Integer division quantises the value, and the toggle converts back; energyTicks 44 gives
			// 44 / 15 * 5 = 10, and energy 12 gives 12 / 5 * 15 = 30.
			energy = (energyTicks / 15 * 5);
			// Nine spark points on a 3 by 3 grid around the sprite, each jittered by a few pixels.
			int[][] points = {
					{sp.x + sp.getWidth() / 3 + Painter.random(0, 4), sp.y + sp.box.offsetY(0) + Painter.random(0, 4)},
					{sp.x + sp.getWidth() / 3 + Painter.random(0, 4), sp.y + sp.box.offsetY(0) / 3 * 2
							+ Painter.random(0, 4)},
					{sp.x + sp.getWidth() / 3 + Painter.random(0, 4), sp.y - Painter.random(0, 4)},
					{sp.x + Painter.random(-1, 2), sp.y + sp.box.offsetY(0) + Painter.random(0, 4)},
					{sp.x + Painter.random(-1, 2), sp.y + sp.box.offsetY(0) / 3 * 2 + Painter.random(0, 4)},
					{sp.x + Painter.random(-1, 2), sp.y - Painter.random(0, 4)},
					{sp.x - sp.getWidth() / 3 - Painter.random(0, 4), sp.y + sp.box.offsetY(0) + Painter.random(0, 4)},
					{sp.x - sp.getWidth() / 3 - Painter.random(0, 4),
							sp.y + sp.box.offsetY(0) / 3 * 2 + Painter.random(0, 4)},
					{sp.x - sp.getWidth() / 3 - Painter.random(0, 4), sp.y - Painter.random(0, 4)}};
			// The last unit of energyTicks ends the burst and makes the sprite visible again instead
			// of spawning.
			if (energyTicks > 1) {
				int ll = 0;
				while (ll < 4) {
					// Four template 29 sparks per tick; x and y are taken from separately chosen
					// points.
					spawnChild(world.templates[29], points[(ll + Painter.random(0, 4))][0],
							points[(ll + Painter.random(0, 4))][1], 1, 0, 0);
					ll++;
				}
			} else {
				powerActive = false;
				sp.visible = true;
			}
		}
		// Holding down on an edge that isOnEdge accepts, outside the transformed form, starts the
		// slide state 12.
		if ((isOnEdge(sp)) && (dirY == 1) && (player.state != 12) && (!transformed)) {
            sp.nextState = 12;
        }
		// Each pass enters the pending state, runs the current one and applies the flag checks;
		// any of them can queue another state, which is entered in the same tick.
		do {
			if (sp.nextState != -1) {
				sp.state = sp.nextState;
				sp.nextState = -1;
				sp.stateTime = 0;
				// enter the new state
				switch (sp.state) {
				case 0:
					// Entering state 0 marks record 22, saves position and stats, then plays
					// animation 21 in state 28.
					if (GameCanvas.getByteValueOne(22) == 0) {
                        GameCanvas.setByteValueOne(22, 1);
                    }
					saveMapPosition(sp.x, sp.y);
					saveStats();
					sp.nextState = 28;
					sp.setAnimation(21);
					break;
				case 1:
					jumpDrift = 0;
					sp.speedX = 0;
					sp.setAnimation(0);
					// Flag words decide the checks after the switch: 2 gravity, 16 jumping, 32
					// pounding, 64 turning, 128 steering, 256 throwing, 512 can be hurt, 2048
					// friction, 4096 breaking blocks above, 16384 stomping and 32768 attacking.
					setFlags(sp, 17237);
					if (invulnTicks > 0) {
                        // While immune the stomp bit is cleared, so landing on enemies does not
                        // hurt them.
                        clearFlag(sp, 16384);
                    }
					break;
				case 2:
					jumpDrift = 0;
					if (started) {
						sp.setAnimation(0);
						setFlags(sp, 832);
					} else {
						sp.setAnimation(1);
						setFlags(sp, 19414);
						if (invulnTicks > 0) {
                            clearFlag(sp, 16384);
                        }
					}
					break;
				case 3:
					if (started) {
						sp.speedY = -804;
						sp.setAnimation(0);
						setFlags(sp, 4928);
					} else {
						// A jump already rising keeps its speed. Below 96 horizontal speed it
						// starts at -804, from 192 at -900, and in between the current speedY
						// stays.
						if (sp.speedY >= 0) {
							int absx;
							if ((absx = Math.abs(sp.speedX)) < 96) {
								sp.speedY = -804;
							} else if (absx >= 192) {
								sp.speedY = -900;
							}
						}
						if (sp.animation != 6) {
                            sp.setAnimation(4);
                        }
						setFlags(sp, 23522);
					}
					break;
				case 4:
					if (started) {
						sp.setAnimation(0);
						setFlags(sp, 832);
					} else {
						if (sp.animation != 6) {
                            sp.setAnimation(4);
                        }
						setFlags(sp, 19434);
					}
					break;
				case 5:
					// Pound: straight down at 816 with no sideways speed.
					sp.speedY = 816;
					sp.speedX = 0;
					sp.setAnimation(5);
					setFlags(sp, 16386);
					break;
				case 6:
					sp.setAnimation(6);
					setFlags(sp, 2882);
					break;
				case 7:
					sp.setAnimation(9);
					setFlags(sp, 2);
					break;
				// Held by a type 9 catcher: motion stops and only flag 16384 stays.
				case 8:
					sp.speedX = 0;
					sp.speedY = 0;
					sp.setAnimation(10);
					setFlags(sp, 16384);
					break;
				// State 9 hides the player and clears every flag.
				case 9:
					sp.speedX = 0;
					sp.speedY = 0;
					invulnTicks = 0;
					sp.visible = false;
					setFlags(sp, 0);
					break;
				// Knockback: back at 240 and up at 528, with 40 immune ticks.
				case 10:
					jumpDrift = 0;
					setHorizontalSpeed(player, -240);
					sp.speedY = -528;
					setFlags(player, 10);
					invulnTicks = 40;
					sp.setAnimation(transformed ? 14 : 7);
					break;
				// Death: power is cut, the player hops up at 804 and falls with gravity only;
				// state 11 then queues the continue screen once below the camera.
				case 11:
					invulnTicks = 0;
					jumpDrift = 0;
					powerActive = false;
					sp.visible = true;
					setFlags(player, 2);
					sp.speedX = 0;
					sp.speedY = -804;
					sp.setAnimation(8);
					break;
				// Slide forward at 480.
				case 12:
					sp.setAnimation(9);
					setHorizontalSpeed(player, 480);
					setFlags(sp, 32770);
					break;
				case 13:
					sp.setAnimation(0);
					break;
				// Launch from a catcher with the speeds picked in state 8; vars[3] keeps the
				// vertical speed so a broken block can restore it.
				case 14:
					sp.speedY = -sp.vars[2];
					sp.speedX = sp.vars[1];
					sp.vars[3] = sp.speedY;
					sp.visible = true;
					sp.setAnimation(9);
					setFlags(sp, 32808);
					break;
				case 15:
					sp.speedX = 0;
					sp.speedY = 0;
					setFlags(sp, 32832);
					break;
				case 16:
					sp.speedY = -sp.vars[2];
					sp.speedX = sp.vars[1];
					sp.visible = true;
					sp.setAnimation(9);
					setFlags(sp, 16586);
					break;
				// States 18 to 21 are the transformed idle, walk, jump and fall states.
				case 18:
					jumpDrift = 0;
					sp.speedX = 0;
					sp.setAnimation(12);
					setFlags(sp, 597);
					break;
				case 19:
					jumpDrift = 0;
					sp.setAnimation(13);
					setFlags(sp, 2774);
					break;
				case 20:
					jumpDrift = 0;
					if (sp.speedY >= 0) {
                        sp.speedY = -804;
                    }
					sp.setAnimation(14);
					setFlags(sp, 23234);
					break;
				case 21:
					sp.setAnimation(14);
					setFlags(sp, 19146);
					break;
				// State 22 rides a mount, and only flag 512 stays.
				case 22:
					sp.setAnimation(17);
					setFlags(sp, 512);
					break;
				case 23:
					sp.speedX = 0;
					sp.setAnimation(18);
					setFlags(sp, 32770);
					break;
				case 24:
					sp.speedX = 0;
					sp.speedY = 0;
					sp.setAnimation(0);
					setFlags(sp, 0);
					break;
				case 25:
					setFlags(sp, 853);
					break;
				// Wall bounce during a slide: up at 420 with the horizontal speed reversed.
				case 26:
					sp.speedY = -420;
					sp.setAnimationAt(9, sp.frameIndex);
					sp.speedX = (-sp.speedX);
					setFlags(sp, 34818);
					break;
				case 27:
					sp.setAnimation(23);
					setFlags(sp, 514);
					break;
				// Appear: stands still with animation 21; state 28 runs it to its end, then idles.
				case 28:
					sp.speedX = 0;
					sp.speedY = 0;
					setFlags(sp, 64);
					sp.setAnimation(21);
					break;
				case 29:
					jumpDrift = 0;
					setHorizontalSpeed(player, -240);
					sp.speedY = -528;
					sp.setAnimation(25);
					setFlags(sp, 32770);
					break;
				default:
					break;
				}
			}
			// run the current state
			switch (sp.state) {
			case 1:
				// The update runs from the second tick. Any horizontal input walks, and down over
				// a tile without bit 0x2000 crouches.
				if (sp.stateTime > 0) {
					sp.update();
					if (isFlagSet(sp, 16384)) {
                        clearFlag(sp, 16384);
                    }
				}
				if (dirX != 0) {
					sp.nextState = 2;
				}
				if ((dirY == 1) && ((tileAt(sp.x, sp.y + 1) & 0x2000) == 0)) {
                    sp.nextState = 6;
                }
				// Item 10 regains 1 energy every 10 idle ticks, so 0 to 100 takes 1000 ticks.
				if ((ownsItem10) && (!powerActive) && (energy < 100) && (sp.stateTime % 10 == 0)) {
					energy++;
					energyTicks = (energy / 5 * 15);
				}
				break;
			case 2:
				if (sp.stateTime > 0) {
					sp.update();
					if (isFlagSet(sp, 16384)) {
                        clearFlag(sp, 16384);
                    }
				}
				if (!started) {
					int absx = Math.abs(sp.speedX);
					// Stops when released and slower than 32; animations 1, 2 and 3 cover speeds
					// below 192, below 336 and from 336 up.
					if ((dirX == 0) && (absx < 32)) {
						sp.speedX = 0;
						sp.nextState = 1;
					}
					if (absx < 192) {
						if (sp.animation != 1) {
                            sp.setAnimation(1);
                        }
					} else if (absx < 336) {
						if (sp.animation != 2) {
                            sp.setAnimation(2);
                        }
					} else if ((absx >= 336) && (sp.animation != 3)) {
                        sp.setAnimation(3);
                    }
					// Reversing at 192 or more kicks up a dust puff of template 30.
					if (((sp.speedX <= -192) && (dirX == 1))
							|| ((sp.speedX >= 192) && (dirX == -1))) {
                        spawnChild(world.templates[30], sp.x, sp.y, 0, 0, 0);
                    }
					if ((dirY == 1) && ((tileAt(sp.x, sp.y + 1) & 0x2000) == 0)) {
                        sp.nextState = 6;
                    }
				}
				break;
			case 3:
				if (sp.stateTime == 1) {
					addFlag(player, 8);
				}
				// The rise ends when speedY turns non-negative; state 4 then caps the fall at
				// 1440, 22.5 pixels per tick.
				if (sp.speedY >= 0) {
					sp.nextState = 4;
				}
				break;
			case 4:
				if (sp.speedY > 1440) {
					sp.speedY = 1440;
				}
				break;
			case 5:
				sp.speedY += 84;
				if (sp.speedY > 1440) {
					sp.speedY = 1440;
				}
				sp.vars[3] = sp.speedY;
				// From the second tick on the ground after a pound the player can be hurt again
				// and no longer stomps.
				if (!isNothingBelowCached(sp)) {
					if (sp.stateTime > 1) {
						clearFlag(sp, 16384);
						addFlag(sp, 512);
					}
					// The landing tick throws three template 30 pieces and shakes the camera.
					if ((sp.stateTime == 1) && (sp.frameIndex == 0)) {
						int side = sp.facing == 2 ? 1 : -1;
						spawnChild(world.templates[30], sp.x, sp.y, 1, side * -240, 48);
						spawnChild(world.templates[30], sp.x, sp.y, 1, side * -96, 48);
						spawnChild(world.templates[30], sp.x, sp.y, 1, side * 192, 48);
						world.camera.shake(1, 5, 6);
					}
					// Breaking a block below with box 4 jumps the pound animation to frame 3
					// unless down is still held.
					if ((checkAdjacent(sp, 4, 5, false)) && (dirY != 1)) {
						sp.setAnimationAt(sp.animation, 3);
					}
					// Holding down keeps the pose on frame 0; otherwise the pound ends when its
					// animation finishes.
					if ((dirY == 1) && (sp.frameIndex == 0) || !sp.animate()) {
						break;
					}
					sp.nextState = 1;
					break;
				}
				// While isNothingBelowCached holds, stateTime stays 0, so the stateTime == 1 burst
				// above fires on the first tick after it stops holding.
				sp.stateTime = 0;
				break;
			case 6:
				// With a solid tile under box 9 the sprite creeps at 96 and turns at walls;
				// otherwise up jumps, release stands up once the animation ends, and down restarts
				// the pose.
				if (hasFlag(sp, 9)) {
					clearFlag(sp, 2112);
					if (Math.abs(sp.speedX >> 6) <= 1) {
                        setHorizontalSpeed(sp, 96);
                    }
					if (blockedX != 0) {
						sp.turn(2);
						setHorizontalSpeed(sp, 96);
					}
					break;
				}
				addFlag(sp, 2112);
				if (dirY == -1) {
					sp.nextState = 3;
					sp.setAnimationAt(6, 0);
				} else if (dirY == 0) {
					if (sp.animate()) {
                        sp.nextState = 1;
                    }
				} else {
					sp.setAnimationAt(6, 0);
				}
				break;
			case 7:
				if (sp.stateTime > 0) {
					sp.update();
				}
				sp.speedY = 0;
				// A pound starts only once the air pose reaches its last frame.
				if (poundPending) {
					sp.speedX = 0;
					if (isLastFrame(sp)) {
						sp.nextState = 5;
						poundPending = false;
					}
				}
				break;
			case 8:
				launch: {
					// The key pressed while caught picks the launch; the vertical speed becomes
					// -vars[2], so down launches down at 1200 and the sides add 1200 sideways.
					if (canEnter(8448)) {
						sp.vars[2] = -1200;
						sp.vars[1] = 0;
					} else if (canEnter(4100)) {
						sp.vars[2] = 1200;
						sp.vars[1] = 0;
					} else if (canEnter(16400)) {
						sp.vars[1] = -1200;
						sp.vars[2] = 1200;
					} else if (canEnter(32832)) {
						sp.vars[1] = 1200;
						sp.vars[2] = 1200;
					} else {
						break launch;
					}
					sp.nextState = 16;
				}
				sp.update();
				break;
			case 9:
				powerActive = false;
				break;
			case 11:
				sp.update();
				// The continue screen opens once the player falls below the camera's bottom.
				if (sp.y + sp.height > world.camera.top + world.camera.height) {
                    GameCanvas.queueState(7);
                }
				break;
			case 12:
				// Up on the ground during a slide hops at 708.
				if ((dirY == -1) && (!isNothingBelowCached(sp))) {
                    sp.speedY = -708;
                }
				// A wall while groundType is not 1 to 4, or the outer cell of the map, turns the
				// slide into the state 26 bounce.
				if (((blockedX != 0) && (!isWalkingState(sp))) || (sp.x < 0 + world.tileWidth)
						|| (sp.x > width - world.tileWidth)) {
                    sp.nextState = 26;
                }
				sp.update();
				break;
			case 14:
				// The launch ends at the top of the map, or on a hit unless box 1 breaks
				// something.
				if (sp.y - sp.getTopOffset() < 0) {
					sp.speedY = 0;
					sp.nextState = 1;
				}
				if (sp.stateTime > 0) {
					sp.update();
				}
				if ((!checkAdjacent(sp, 1, 4, true))
						&& ((blockedX != 0) || (blockedY != 0))) {
                    sp.nextState = 1;
                }
				sp.vars[3] = sp.speedY;
				break;
			case 15:
				// When animation 20 ends the screen transition starts and animation 21 plays,
				// which the door's state 1 waits for.
				if ((sp.animation == 20) && (sp.animate())) {
					GameCanvas.startTransition();
					sp.setAnimation(21);
				}
				break;
			case 16:
				if (sp.stateTime > 0) {
					sp.update();
					addFlag(sp, 32);
				}
				break;
			case 18:
				if (sp.stateTime > 0) {
					sp.update();
				}
				if (dirX != 0) {
                    sp.nextState = 19;
                }
				if (dirY == -1) {
                    sp.nextState = 3;
                }
				sp.update();
				break;
			case 19: {
				int absx = Math.abs(sp.speedX);
				if ((dirX == 0) && (absx < 32)) {
					sp.speedX = 0;
					sp.nextState = 18;
				}
				sp.update();
				break;
			}
			case 20:
				if (sp.stateTime == 1) {
					addFlag(player, 8);
				}
				if (sp.stateTime > 0) {
					sp.animate();
				}
				if (sp.speedY >= 0) {
                    sp.nextState = 21;
                }
				break;
			case 21:
				sp.update();
				break;
			case 23:
				if (sp.animation != 19) {
					if (sp.animate()) {
						sp.stateTime = 0;
						sp.setAnimation(19);
					}
					break;
				}
				sp.update();
				if (isLastFrame(sp)) {
					// Each last frame throws a template 35 sprite forward at a random speed up to
					// three quarters of 320.
					spawnChild(world.templates[35], sp.x + sp.box.offsetX(8), sp.y + sp.box.offsetY(8), 2,
							Painter.random(0, 320) * (sp.facing == 2 ? 1 : -1) * 75 / 100, 624);
				}
				// After 15 ticks four pieces scatter and the player idles.
				if (sp.stateTime > 15) {
					int piece = 0;
					while (piece++ < 4) {
						spawnChild(world.templates[30], sp.x + sp.box.offsetX(8 + piece),
								sp.y + sp.box.offsetY(8 + piece), 1, 0, 0);
					}
					sp.nextState = 1;
				}
				break;
			case 24:
				if ((sp.animation == 7) && (isLastFrame(sp))) {
					sp.setAnimation(0);
				}
				sp.animate();
				break;
			case 26:
				// The bounce ends on the ground once slower than 256.
				if ((Math.abs(sp.speedX) < 256) && (!isNothingBelowCached(sp))) {
					sp.speedX = 0;
					sp.nextState = 1;
				}
				sp.update();
				break;
			case 27:
				// Speed drops to 96 while immune, 168 in the air and 264 on the ground.
				setHorizontalSpeed(sp, invulnTicks > 0 ? 96 : (isNothingBelowCached(sp) ? 168 : 264));
				if (health <= 0) {
					// Zero health in state 27 queues story entry 2 and falls in state 29.
					sp.nextState = 29;
					storyIndex = 2;
					invulnTicks = 0;
					sp.visible = true;
					GameCanvas.queueState(5);
				}
				sp.update();
				break;
			case 28:
				if (sp.animate()) {
					sp.nextState = 1;
				}
				break;
			case 29:
				// stateTime stays 0 until the player is fully below world.mapHeight, so the transition
				// and respawn wait for that.
				if (player.y + player.height < world.mapHeight) {
					sp.stateTime = 0;
				}
				// The first tick below the map starts the transition; the next one resets to the
				// first checkpoint with full health.
				if (sp.stateTime == 1) {
					GameCanvas.startTransition();
				}
				// respawn at the start of the level
				if (sp.stateTime > 1) {
					finishTimer = 0;
					health = maxHealth;
					phase = 3;
					sp.nextState = 1;
					invulnTicks = 1;
					effectsActive = false;
					GameCanvas.setByteValueOne(22, 1);
					// Spawns at the centre of the spawn column; with world.tileWidth 16 and spawnColumn
					// 3 that is 56.
					spawnX = player.tileX * world.tileWidth + (world.tileWidth >> 1);
					spawnY = 17 * world.tileHeight - 1;
					levelIndex = 0;
					// Index 0 loads checkpointLevels[0], level 0.
					levelId = checkpointLevels[levelIndex];
					saveMapPosition(spawnX, spawnY);
					saveStats();
					GameCanvas.queueState(0);
				}
				sp.update();
				break;
			default:
				break;
			}

			// True when a direction is held opposite to the current facing.
			boolean reversing = dirX != 0
					&& (dirX > 0 ? sp.facing == 6 : sp.facing == 2);
			// Flag 64 turns the sprite to the held direction.
			if ((isFlagSet(sp, 64)) && (reversing) && (!started)) {
                sp.turn(2);
            }
			// Tiles with mask 1024 under box 3 or box 1 cost 5 health and knock back.
			if ((sp.state != 11) && (sp.state != 10) && (isFlagSet(player, 512))
					&& (invulnTicks == 0) && ((hasFlagMask(sp, 3, 1024))
							|| (hasFlagMask(sp, 1, 1024)))) {
				sp.nextState = 10;
				health -= 5;
				if (health <= 0) {
					player.nextState = 11;
					health = 0;
				}
			}
			if (isFlagSet(sp, 2048)) {
				// Friction keeps 100 % in the air, 30 % when isPathClear holds and 85 % otherwise:
				// 200 with the path blocked becomes 170.
				sp.speedX = (sp.speedX * (isNothingBelowCached(sp) ? 100 : isPathClear(sp, dirX) ? 30 : 85) / 100);
			}
			// Flag 4 handles walking off an edge and flag 8 handles landing.
			if (isFlagSet(sp, 12) && (isFlagSet(sp, 4) ? isNothingBelowCached(sp) : !isNothingBelowCached(sp))) {
				if (isFlagSet(sp, 4)) {
					int savedY = sp.fixedY;
					// Slides a probe down by one cell minus a pixel; if it finds no support the
					// sprite falls. The y is restored either way.
					if ((sp.speedX == 0)
							|| (!Painter.hasBits(world.slide(sp, hitOut, true, 0, world.tileHeight - 1 << 6), 1))) {
						sp.nextState = (byte) (transformed ? 21 : 4);
					}
					sp.setFixedPosition(sp.fixedX, savedY);
				} else if ((sp.animation == 6) && (hasFlag(sp, 9))) {
					sp.nextState = 6;
				} else if (sp.speedY >= 0) {
                    sp.nextState = ((byte) (transformed ? 19 : 2));
                }
			}
			// Flag 16 with mask 4110 jumps; a side press at that moment sets jumpDrift.
			if ((isFlagSet(sp, 16)) && (canHold(4110))) {
				sp.nextState = ((byte) (transformed ? 20 : 3));
				if (canHold(10)) {
                    jumpDrift = ((byte) (canEnter(2) ? -1 : 1));
                }
			}
			if (isFlagSet(sp, 128)) {
				if (reversing) {
                    jumpDrift = 0;
                }
				if ((dirX != 0) || (jumpDrift != 0)) {
					boolean sameDirection = (sp.speedX > 0) && (dirX == 1)
							|| (sp.speedX < 0) && (dirX == -1);
					// Acceleration is 48 in the air in the same direction, 96 in the air when
					// reversing and 72 on the ground, capped at 336.
					sp.speedX += applyPlayerFacing(isNothingBelowCached(sp) ? sameDirection ? 48 : 96 : 72);
					if (Math.abs(sp.speedX) > 336) {
                        setHorizontalSpeed(sp, 336);
                    }
				}
			}
			// Flag 32 with down pressed starts a pound through state 7.
			if ((isFlagSet(sp, 32)) && (canEnter(8448))
					&& (sp.animation != 6)) {
				poundPending = true;
				sp.nextState = 7;
			}
			// Flag 4096 breaks blocks above with box 3; vars[3] is cleared so a broken block stops
			// the rise.
			if (isFlagSet(sp, 4096)) {
				sp.vars[3] = 0;
				checkAdjacent(sp, 3, 4, true);
			}

			// Throws on mask 262176 when an item is available, not transformed, and fewer than 2
			// are out.
			if ((isFlagSet(sp, 256)) && ((usedItem4 || ownsItem5)) && (!transformed)
					&& (thrownItemCount < 2) && (canEnter(262176))) {
				thrownItemCount++;
				spawnItemAt(sp.x + sp.box.offsetX(5), sp.y + sp.box.offsetY(5));
			}
		} while (sp.nextState != -1);
	}

	// probes one pixel below the sprite and restores its position afterwards
	private boolean isNothingBelow(Sprite sprite, int[] codes) {
		short y = sprite.y;
		int savedY = sprite.fixedY;
		sprite.translate(0, 64);
		boolean clear = true;
		// True only when none of three checks hits: the solid map, the given tile codes and other
		// sprites; y is the original row before the 1-pixel shift.
		if (world.hitsSolid(sprite, 0, y, 3, true)) {
			clear = false;
		}
		if (clear && world.hitsTiles(sprite, 0, y, codes, 0, 3, true)) {
			clear = false;
		}
		if (clear && world.countOverlaps(sprite) != 0) {
			clear = false;
		}
		sprite.setFixedPosition(sprite.fixedX, savedY);
		return clear;
	}

	private static final byte ACTOR_ARRAY_INDEX       = 1;
	

	/**
	 * Runs isNothingBelow only when groundProbeStale has been set again. Otherwise it returns the previous
	 * result.
	 */
	private boolean isNothingBelowCached(Sprite sprt) {
		if (groundProbeStale) {
			nothingBelowCached = isNothingBelow(sprt, hitOut);
			groundProbeStale = false;
		}
		return nothingBelowCached;
	}
	
	private static boolean isLastFrame(Sprite s) {
		// True on the final frame index of the current animation.
		return (s.frameIndex == s.frames[s.animation].length-1);
	}
	
	private boolean isWalkingState(Sprite sp) {
		// groundType 1 to 4; each term calls groundType again.
		return (world.groundType(sp) == 1||world.groundType(sp)==2||world.groundType(sp)==3||world.groundType(sp)==4);
	}
	
	private boolean isOnEdge(Sprite sp) {
		// groundType 1 facing 6 or groundType 2 facing 2.
		return ((world.groundType(sp) == 1&&sp.facing == 6)||(world.groundType(sp) == 2&&sp.facing == 2));
	}
	
	private boolean isRunningState(Sprite sprite) {
		return (world.groundType(sprite) == 1||world.groundType(sprite)==2);
	}
	
	private static void setFlags(Sprite sp, int v) {
		// vars[0] of a sprite holds its flag word.
		sp.vars[0] = v;
	}
	
	private static void addFlag(Sprite sp, int flg) {
		sp.vars[0] |= flg;
	}
	
	private static void clearFlag(Sprite sp, int flg) {
		sp.vars[0] &= ~flg;
	}
	
	private static boolean isFlagSet(Sprite sp, int flg) {
		return Painter.hasBits(sp.vars[0], flg);
	}
	
	private static void setHorizontalSpeed(Sprite e, int s) {
		// Positive for facing 2 and negated otherwise, so enemies pass negative values to move the
		// other way.
		e.speedX = (e.facing == 2) ? s:-s;
	}
	
	private final int applyPlayerFacing(int s) {
		return applyFacing(player, s);
	}
	
	private static int applyFacing(Sprite s, int v) {
		return s.facing == 2 ? v:-v;
	}
	
	private void spawnCopyAt(Sprite template, int x, int y) {
		Sprite sp = template.copy();
		world.addSprite(sp);
		sp.setPosition(x, y);
		sp.setAnimation(0);
	}
	
	private static boolean consumePendingState(Sprite sprt) {
		// Commits nextState, clears it and restarts stateTime; returns whether a switch happened.
		if (sprt.nextState != -1) {
			sprt.state = sprt.nextState;
			sprt.nextState = -1;
			sprt.stateTime = 0;
			return true;
		}
		return false;
	}
	
	private final boolean handleCollision(Sprite sprt, int idx) {
		// The keep zone is the camera rectangle widened by 8 cells on every side, 128 pixels with
		// 16-pixel cells.
		final int l = world.camera.left-(world.tileWidth<<3);
		final int t = world.camera.top-(world.tileHeight<<3);
		final int r = world.camera.left+world.camera.width+(world.tileWidth<<3);
		final int b = world.camera.top+world.camera.height+(world.tileHeight<<3);
		if (sprt.x>=l&&sprt.x<=r&&sprt.y>=t&&sprt.y<=b) {
			sprt.offscreenTime = 0;
			return false;
		}
		// Type 26 is never culled.
		if (sprt.type == 26)
			return false;
		// Types 19 and 6 survive 76 ticks outside the zone, then go.
		if (sprt.type == 19||sprt.type == 6) {
			if ((sprt.offscreenTime++)>75) {
				world.removeAt(sprt.group, idx);
				return true;
			} else {
				return false;
			}
		} else {
			if (sprt.type == 3) {
				// Type 3 gives up its current tile and marks its start tile 4 again, so it
				// restarts there.
				world.setTile(sprt.x/world.tileWidth, sprt.tileY, -1, 0);
				world.setTile(sprt.tileX, sprt.tileY, 4, 0);
			} else if (sprt.type == 4) {
				// A zero high nibble of subtype means a slot sprite. Its counters are reset instead of
				// its tile.
				if (Painter.extractBits(sprt.subtype, 240, 4) == 0) {
					final int j = Painter.extractBits(sprt.subtype, 15, 0);
					slotHits[j] = 0;
					slotIds[j] = 0;
				} else
					world.setTile(sprt.x/world.tileWidth, sprt.tileY, -1, 0);
			} else if (sprt.type == 2&&sprt.state == 5)
				world.setTile(sprt.tileX, sprt.tileY, 1, 0);
			// Everything else outside the zone is removed at once.
			world.removeAt(sprt.group, idx);
			return true;
		}
	}
	
	private final void updateActorList() {
		int i = world.spriteGroups[ACTOR_ARRAY_INDEX].length;
		while ((--i)>=0) {
			final Sprite sprt = world.spriteGroups[ACTOR_ARRAY_INDEX][i];
			if (sprt.type == 3) {
				world.setTile(sprt.x/world.tileWidth, sprt.tileY, -1, 0);
				world.setTile(sprt.tileX, sprt.tileY, 4, 0);
			} else if (sprt.type == 4) {
				if (Painter.extractBits(sprt.subtype, 240, 4) != 0)
					world.setTile(sprt.x/world.tileWidth, sprt.tileY, -1, 0);
				else {
					final int j = Painter.extractBits(sprt.subtype, 15, 0);
					slotHits[j] = 0;
					slotIds[j] = 0;
				}
			}
			// Every group 1 sprite is recycled after its tile marks are undone, as handleCollision
			// does.
			world.recycle(sprt.group, sprt);
		}
	}
	
	private final void updateMount(final Sprite sprite) {
		sprite.stateTime++;
		// Held directions read the same way updatePlayer reads them.
		final int h = (canHold(16402) ? -1:0)+(canHold(32840) ? 1:0);
		final int v = (canHold(4100) ? -1:0)+(canHold(8448) ? 1:0);
		do {
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 0:
					sprite.nextState = 1;
				case 11:
					sprite.setAnimation(0);
					break;
				case 5:
					world.destroy(sprite);
					break;
				case 2:
					sprite.setAnimation(1);
					break;
				case 3:
					sprite.setAnimation(0);
					break;
				case 6:
					sprite.speedX = 0;
					sprite.speedY = 0;
					sprite.setAnimation(5);
					break;
				case 1:
					sprite.setAnimation(0);
					break;
				}
			}
			switch (sprite.state) {
			case 11:
				// State 11 falls freely once the rider is dead.
				sprite.move();
				sprite.speedY += 84;
				break;
			case 3:
				// Mounting: the player is pinned to box 2 until the animation ends and flight
				// starts.
				player.setPosition(sprite.x+sprite.box.offsetX(2), sprite.y+sprite.box.offsetY(2));
				if (sprite.animate())
					sprite.nextState = 2;
				break;
			case 1:
				// Only a transformed player can mount, by landing its bottom row inside box 1
				// while falling or on the first tick of a jump.
				if (transformed && player.state != 11 && player.state != 10) {
					final int ys = player.y+player.box.bottom(0)-1;
					if (player.speedY >= 0||(player.state == 3&&player.stateTime == 0))
						if (Collider.overlaps(sprite, 1, player, 0, false) && ys >= sprite.y+
								sprite.box.offsetY(1) && ys < sprite.y+sprite.box.bottom(1)) {
							player.speedY = 0;
							sprite.nextState = 3;
							player.nextState = 22;
							if (sprite.facing != player.facing)
								player.turn(2);
						}
				}
				break;
			case 6:
				// Dismount: the player jumps in state 20 and the mount waits again in state 1.
				if (sprite.animate()) {
					player.nextState = 20;
					player.speedX = 0;
					sprite.nextState = 1;
				}
				break;
			case 2:
				{
					if (player.animation != 17&&player.state != 11)
						player.setAnimation(17);
					if (h == -1) {
						if (sprite.animation != 4)
							sprite.setAnimation(4);
						// A held side changes speedX by 72 with a small lift, down gives a larger
						// lift, and up dismounts when isUnsupported with {2} is false.
						sprite.speedX += 72;
						sprite.speedY -= 62;
					} else if (h == 1) {
						if (sprite.animation != 3)
							sprite.setAnimation(3);
						sprite.speedX -= 72;
						sprite.speedY -= 62;
					} else if (v == 1) {
						if (sprite.animation != 2)
							sprite.setAnimation(2);
						sprite.speedY -= 81;
					} else if (v == -1) {
						if (!world.isUnsupported(sprite, new int[] {2}))
							sprite.nextState = 6;
					}
					if (h == 0 && v == 0 && sprite.animation != 1)
						sprite.setAnimation(1);
					sprite.nextFrame();
					// 10 % drag per tick, speedX capped at 336 and speedY at 288, plus a steady 42
					// downward pull.
					sprite.speedX = sprite.speedX*90/100;
					sprite.speedY += 42;
					if (Math.abs(sprite.speedX) > 336)
						sprite.speedX = sprite.speedX<0 ? -336:336;
					if (Math.abs(sprite.speedY) > 288)
						sprite.speedY = sprite.speedY<0 ? -288:288;
					final int maxX = world.mapWidth;
					final byte maxY = world.tileHeight;
					final int endX = FixedMath.fromFixed(sprite.fixedX+sprite.speedX);
					final int endY = FixedMath.fromFixed(sprite.fixedY+sprite.speedY);
					// Stops at the left and right map edges and keeps the mount at least one cell
					// below the top.
					if (endX < 0)
						sprite.speedX = 0-sprite.fixedX;
					else if (endX >= maxX)
						sprite.speedX = ((maxX-1)<<6)-sprite.fixedX;
					if (endY < maxY)
						sprite.speedY = ((maxY-1)<<6)-sprite.fixedY;
                    world.moveAndCollide(sprite, hitOut, false, true);
					// The rider follows box 2.
					player.setPosition(sprite.x+sprite.box.offsetX(2), sprite.y+sprite.box.offsetY(2));
					if (player.state == 11)
						sprite.nextState = 11;
				}
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateWaiting(final Sprite sprite) {
		do {
			consumePendingState(sprite);
			switch (sprite.state) {
			case 5:
				world.destroy(sprite);
				break;
			case 2:
				// A used catcher resets to 0 once the player leaves it.
				if (!Collider.overlaps(sprite, 0, player, 0, false))
					sprite.nextState = 0;
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateExitDoor(final Sprite sprite) {
		// v is 1 while down, mask 8448, is held.
		final int v = (canHold(4100) ? -1:0)+(canHold(8448) ? 1:0);
		// f is the low 8 bits of subtype. 255 advances one level, 254 advances and then jumps to level
		// 9, and any other value is used directly as levelId.
		final int f = Painter.extractBits(sprite.subtype, 255, 0);
		do {
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 2:
					sprite.setAnimation(0);
					player.setPosition(player.x, player.y-6);
					sprite.nextState = 0;
					break;
				case 1:
					sprite.setAnimation(0);
					break;
				case 0:
					sprite.setAnimation(1);
					break;
				}
			}
			switch (sprite.state) {
			case 0:
				sprite.stateTime++;
				// The door opens for a non-zero subtype when the player stands in it holding down
				// and is not already in state 15 or riding.
				if (Collider.overlaps(sprite, 0, player, 0, false) && sprite.subtype != 0&& player.state != 15 && player.state != 22 && v == 1) {
					sprite.nextState = 1;
					GameScreen.addFlag(player, 32768);
					player.nextState = 15;
					transformed = false;
					player.setAnimation(20);
					// The first exit of level 1 queues dialog type 0 when
					// GameCanvas.getByteValue(0, 3) is not negative.
					if (f == 255&&levelIndex == 1&&
                        GameCanvas.getByteValue(0, 3) >= 0) {
	                    pendingMode = 0;
	                    pendingArg = 0;
	                    // This break leaves the switch, so nextFrame is skipped this tick while
	                    // state 1 stays queued.
	                    break;
					}
				}
				sprite.nextFrame();
				break;
			case 1:
				// Waits for updatePlayer to reach animation 21, which follows the transition
				// started in its state 15.
				if (player.animation == 21) {
					transformed = effectsActive = powerActive = false;
					// f 255 moves to the next checkpoint index and raises record 21 if needed.
					if (f == 255) {
						levelIndex++;
						if (GameCanvas.getByteValueOne(21) < levelIndex)
                            GameCanvas.setByteValueOne(21, levelIndex);
						saveMapPosition(player.tileX*world.tileWidth+(world.tileWidth>>1),
								(player.tileY+1)*world.tileHeight-(player.box.offsetY(0)+player.box.height(0)));
						saveStats();
						// levelIndex must stay within the bounds of checkpointLevels.
						levelId = checkpointLevels[levelIndex];
					} else if (f == 254) {
						levelIndex++;
						if (GameCanvas.getByteValueOne(21) < levelIndex)
                            GameCanvas.setByteValueOne(21, levelIndex);
						saveMapPosition(player.tileX*world.tileWidth+(world.tileWidth>>1),
								(player.tileY+1)*world.tileHeight-(player.box.offsetY(0)+player.box.height(0)));
						saveStats();
						levelIndex = 9;
						levelId = checkpointLevels[levelIndex];
					} else {
						// Other values load that level directly and keep levelIndex.
						levelId = f;
						saveMapPosition(player.tileX*world.tileWidth+(world.tileWidth>>1),
								(player.tileY+1)*world.tileHeight-(player.box.offsetY(0)+player.box.height(0)));
						saveStats();
					}
					// State 0 reloads with the new levelId.
					GameCanvas.queueState(0);
				}
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateTriggerZone(final Sprite sprite) {
		sprite.stateTime++;
		do {
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 5:
					world.destroy(sprite);
					break;
				case 0:
					sprite.setAnimation(0);
					break;
				case 1:
					sprite.setAnimation(1);
					break;
				}
			}
			switch (sprite.state) {
			case 0:
				// Bottom pixel row of the player's box 0.
				final int vv = player.y+player.box.bottom(0)-1;
				// A landing counts when that row is inside box 1 while falling, jumping or on the
				// first tick of state 20, but not while riding.
				if ((player.speedY >= 0||player.state == 3||(player.state == 20&&player.stateTime == 0))&&Collider
				.overlaps(sprite, 1, player, 0, false) && vv >= sprite.y+sprite.box
                        .offsetY(1)
						&& vv < sprite.y+sprite.box.bottom(1)&&player.state != 22) {
					player.speedY = 0;
					sprite.nextState = 1;
				}
				break;
			case 1:
				if (sprite.stateTime > 0)
					sprite.animate();
				final int v = player.y+player.box.bottom(0)-1;
				if (Collider.overlaps(sprite, 1, player, 0, false) && v >= sprite.y+sprite.box
						.offsetY(1) &&
						v < sprite.y+sprite.box.bottom(1)) {
					// Holding up or pounding bounces higher, 1284, about 20 pixels per tick,
					// instead of 1044.
					if (canHold(4100)||player.state == 5)
						sprite.vars[0] = 1284;
					else
						sprite.vars[0] = 1044;
					player.speedY = -sprite.vars[0];
					if (player.state != 12)
						player.nextState = (byte)(transformed ? 20:3);
				}
				// Returns to rest when the animation is on its last frame.
				if (sprite.frameIndex == sprite.frames[sprite.animation].length-1)
					sprite.nextState = 0;
				// Returns at once, so a state queued here is entered on the next tick.
				return;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateDamageTimer(final Sprite sprite, final int idx) {
		sprite.stateTime++;
		do {
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 5:
					world.destroy(sprite);
					break;
				case 0:
					// Entry 0 goes straight to the active state 3.
					sprite.nextState = 3;
					sprite.setAnimation(0);
					break;
				case 3:
					sprite.setAnimation(1);
					break;
				}
			}
			switch (sprite.state) {
			case 3:
				// Advances one frame per tick while active.
				sprite.nextFrame();
				if (Collider.overlaps(sprite, 0, player, 0, false) && GameScreen
				.isFlagSet(player, 512) && invulnTicks == 0 && !GameScreen
				.isFlagSet(player, 32768)) {
					// Each hit costs 5 HP and sets invulnTicks to 40. HP is clamped at 0.
					health -= 5;
					invulnTicks = 40;
					if (health <= 0) {
						player.nextState = 11; // DEAD
						health = 0;
					}
				}
				break;
			case 4:
				// State 4 removes it from its second tick.
				if (sprite.stateTime > 1)
					world.removeAt(sprite.group, idx);
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateSlotTrigger(final Sprite sprite, final int j) {
		sprite.stateTime++;
		// v is the low nibble of subtype and vv the high nibble: subtype 0x25 gives v 5 and vv 2. v ranges
		// 0..15, so slotHits and slotIds need at least 16 entries.
		final int v = Painter.extractBits(sprite.subtype, 15, 0);
		final int vv = Painter.extractBits(sprite.subtype, 240, 4);
		do {
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 5:
					world.removeAt(sprite.group, j);
					break;
				case 0:
					sprite.setAnimation(0);
					break;
				case 1:
					sprite.setAnimation(0);
					if (vv != 0) {
						// With a high nibble, entering 1 or 2 spawns a template 36 burst and marks
						// the tile 5.
						spawnChild(world.templates[36],
								sprite.x, sprite.y, 1, 0, 0);
						world.setTile(sprite.tileX, sprite.tileY, 5, 0);
					}
					break;
				case 3:
					spawnChild(world.templates[36],
							sprite.x, sprite.y, 1, 0, 0);
					// Each strike adds one to the slot's hit counter.
					slotHits[v]++;
					// The value stored here is what the slotIds[v] == v check in state 0
					// compares against.
					slotIds[v] = v;
					break;
				case 2:
					sprite.setAnimation(0);
					if (vv != 0) {
						spawnChild(world.templates[36],
								sprite.x, sprite.y, 1, 0, 0);
						world.setTile(sprite.tileX, sprite.tileY, 5, 0);
					}
					break;
				}
			}
			switch (sprite.state) {
			case 0:
				// The else pairs with the inner if (vv == 0). A nonzero vv also requires
				// slotIds[v] == v.
				if (vv == slotHits[v])
					if (vv == 0)
						sprite.nextState = 2;
					else if (v == slotIds[v])
						sprite.nextState = 1;
				break;
			case 3:
				if (sprite.stateTime > 1&&vv == 0)
					sprite.nextState = 2;
				break;
			}
		} while (sprite.nextState != -1);
		// Slots with vv 0 reset their counters after 75 ticks. The others clear their tile and
		// return to state 0 once slotHits[v] drops to 0.
		if (vv == 0) {
			if (sprite.stateTime >= 75) {
				slotHits[v] = 0;
				slotIds[v] = 0;
			}
		} else if (slotHits[v] == 0) {
			world.setTile(sprite.tileX, sprite.tileY, -1, 0);
			sprite.nextState = 0;
		}
	}
	
	private final void updatePatrol(final Sprite sprite) {
		sprite.stateTime++;
		// stats[0] of 1 walks right. Any other value walks left.
		byte facing = (sprite.stats[0] == 1) ? (byte)1:(byte)-1;
		do {
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 0:
					sprite.stats[0] = facing;
					// Tile 4 marks the cell it stands on; handleCollision and updateActorList undo
					// it.
					world.setTile(sprite.x/world.tileWidth, sprite.tileY, 4, 0);
					sprite.nextState = 2;
					sprite.setAnimation(0);
					break;
				case 3:
					// vars[0] counts steps. With subtype 3 the sprite reverses after its fourth step,
					// and the new direction takes effect next tick.
					sprite.vars[0] += facing;
					sprite.setAnimation((facing == 1)? 1 : 2);
					break;
				case 2:
					sprite.setAnimation(0);
					break;
				}
			}
			switch (sprite.state) {
			case 3:
				// At the end of the step animation it moves one cell: the old cell is cleared and
				// the next one marked 4.
				if (sprite.animate()) {
					sprite.nextState = 2;
					world.setTile(sprite.x/world.tileWidth, sprite.tileY, -1, 0);
					world.setTile(sprite.x/world.tileWidth+facing, sprite.tileY, 4, 0);
					sprite.setPosition(sprite.x+(facing*world.tileWidth), sprite.y);
					// Reverses once the step count exceeds subtype.
					if (Math.abs(sprite.vars[0]) > sprite.subtype) {
						sprite.stats[0] = (short)-sprite.stats[0];
						sprite.vars[0] = 0;
					}
				}
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateChase(final Sprite sprite, final int idx) {
    	sprite.stateTime++;
    	// vars[0] counts ticks once the first hit of a kind 1 block sets it to 1.
    	if (sprite.vars[0] >= 1)
    		sprite.vars[0]++;
    	// v is the block's kind and vv its content.
    	final int v = Painter.extractBits(sprite.subtype, 15, 0);
    	final int vv = Painter.extractBits(sprite.subtype, 240, 4);
    	do {
		    if (consumePendingState(sprite)) {
		    	switch (sprite.state) {
		    	case 0:
		    		// Kind 3 starts in state 1 and the others in 2; checkAdjacent strikes blocks
		    		// in state 2.
		    		if (v == 3)
		    			sprite.nextState = 1;
		    		else
		    			sprite.nextState = 2;
		    		break;
		    	case 5:
		    		sprite.setAnimation(0);
		    		break;
		    	case 1:
		    		sprite.setAnimation(0);
		    		break;
		    	case 2:
		    		sprite.setAnimation(0);
		    		break;
		    	case 3:
		    		// vars[2] counts hits; vars[1] is 1 for a strong hit and -1 otherwise, and
		    		// picks both the animation and the coin's direction.
		    		sprite.vars[2]++;
		    		sprite.setAnimation((sprite.vars[1] != -1) ? ((v == 2) ? 3:2)
                        : ((v == 2) ? 5:4));
		    		// Kinds 0 and 1 throw a template 35 coin: up at 336 from box 2 on a strong
		    		// hit, down at 336 one and a half cells below otherwise.
		    		if (v == 1||v == 0)
		    			if (sprite.vars[1] != -1)
		    				spawnLinked(world.templates[35],
		    						sprite.x, sprite.y+sprite.box.offsetY(2), 1, 0, 336, 0, sprite, true);
		    			else
		    				spawnLinked(world.templates[35],
		    						sprite.x, sprite.y+world.tileHeight+(world.tileHeight>>1), 1, 0, -336, 1, sprite, true);
		    		break;
		    	}
		    }
            switch (sprite.state) {
            case 5:
            	// State 5 waits at least 150 ticks, and for transformed to be false, before restoring
            	// tile 1.
            	if (sprite.stateTime >= 150&&!transformed) {
                   	world.setTile(sprite.tileX, sprite.tileY, 1, 0);
            		sprite.nextState = 2;
            	}
            	break;
            case 3:
            	if (sprite.stateTime > 0)
            		sprite.animate();
        		// While a pound strikes it from above, the player rides the block down and ends
        		// one pixel above its tile.
        		if (player.state == 5&&sprite.vars[1] == -1)
        			if (!isLastFrame(sprite))
        				player.setPosition(player.x, sprite.y+sprite.box.offsetY(2));
        			else
        				player.setPosition(player.x, (sprite.tileY*world.tileHeight)-1);
            	switch (v) {
            	case 0:
            		// Kind 0 turns into tile 2 and marks its entry used so it does not spawn
            		// again.
            		if (isLastFrame(sprite)) {
            			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
            			world.destroy(sprite);
            			world.markEntriesUsed(sprite.tileX, sprite.tileY);
            		}
            		break;
            	case 4:
            		// Kind 4 leaves tile 2, a template 31 burst and an item of kind vv moving by
            		// vars[1].
            		if (isLastFrame(sprite)) {
            			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
            			spawnChild(world.templates[31],
                                sprite.x, sprite.y, 0, 0, 0);
            			spawnEffect(sprite.x, sprite.y+sprite.box.offsetY(1), (byte)vv,
                                sprite.vars[1], 0);
            			world.removeAt(sprite.group, idx);
                        world.markEntriesUsed(sprite.tileX, sprite.tileY);
            		}
            		break;
            	case 3:
            		// Kind 3 becomes solid tile 3 once the player is out of box 3 and ends the
            		// same way as kind 4.
            		if (!Collider.overlaps(sprite, 3, player, 0, false))
            			world.setTile(sprite.tileX, sprite.tileY, 3, 0);
            		if (isLastFrame(sprite) && !Collider.overlaps(sprite, 3, player, 0, false)) {
               			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
            			spawnChild(world.templates[31],
                                sprite.x, sprite.y, 0, 0, 0);
            			spawnEffect(sprite.x, sprite.y+sprite.box.offsetY(1), (byte)vv,
                                sprite.vars[1], 0);
            			world.removeAt(sprite.group, idx);
                        world.markEntriesUsed(sprite.tileX, sprite.tileY);
            		}
            		break;
            	case 1:
            		if (sprite.vars[0] < 1)
            			sprite.vars[0] = 1;
            		if (isLastFrame(sprite)) {
            			// A kind 1 block keeps giving coins while it is hit within 45 ticks of its
            			// first hit; after that it is used up, and more than 10 hits add an item
            			// of kind 4.
            			if (sprite.vars[0] < 45) {
            				sprite.nextState = 2;
            				world.setTile(sprite.tileX, sprite.tileY, 0, 0);
            			} else {
                			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
                			if (sprite.vars[2] > 10) {
                				spawnChild(world.templates[31],
                                        sprite.x, sprite.y, 0, 0, 0);
            					spawnEffect(sprite.x, sprite.y+sprite.box.offsetY(1),
                                        (byte)4, sprite.vars[1], 0);
                			}
            			  world.removeAt(sprite.group, idx);
            			  world.markEntriesUsed(sprite.tileX, sprite.tileY);
            			}
            		}
            		break;
            	case 2:
            		// Kind 2 gives its item; with vv 0 it goes to state 5, which restores tile 1
            		// after 150 ticks outside the transformed form.
            		if (isLastFrame(sprite)) {
            			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
            			spawnChild(world.templates[31],
                                sprite.x, sprite.y, 0, 6, 0);
            			spawnEffect(sprite.x, sprite.y+sprite.box.offsetY(1), (byte)vv,
                                sprite.vars[1], 0);
            			if (vv == 0)
            				sprite.nextState = 5;
            			else {
    						world.removeAt(sprite.group, idx);
    						world.markEntriesUsed(sprite.tileX, sprite.tileY);
            			}
            		}
            		break;
            	}
            	break;
            }
    	} while (sprite.nextState != -1);
	}

     /** Updates an item sprite; on contact with the player applies the effect chosen by its kind. */
     private final void updateItem(Sprite sprite, int index) {
          sprite.stateTime++;
          // Sprites of kinds other than 3 turn back within half a cell of either world edge. With
          // tileWidth 16 and mapWidth 320, they stay between x 8 and 312.
          int n = this.world.tileWidth >> 1;
          int n2 = this.world.mapWidth - (this.world.tileWidth >> 1);
          // Hit bits of this tick's move, read by state 1.
          int n3 = this.world.moveAndCollide(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              // States 0 and 4 show the animation of the item's kind.
                              sprite.setAnimation(sprite.subtype);
                              break;
                         }
                         case 4: {
                              sprite.setAnimation(sprite.subtype);
                              break;
                         }
                         case 1: {
                              // State 1 starts at stateTime 23, so the first hop check at 30 comes
                              // after 7 ticks.
                              sprite.stateTime = 23;
                              break;
                         }
                         case 3: {
                              // State 3 hops at 576; kind 4 does so on every landing.
                              sprite.speedY = -576;
                              break;
                         }
                    }
               }
               switch (sprite.state) {
                    case 0: {
                         // State 0 moves while a solid tile is under box 0, then falls in state 2;
                         // vars[0] of -1 moves it down instead of up.
                         if (!hasFlag(sprite, 0)) {
                              sprite.nextState = 2;
                              continue;
                         }
                         // y is reduced in place by 2 * vars[0] before setPosition receives
                         // it, so the rise per tick depends on vars[0].
                         sprite.setPosition(sprite.x, sprite.y -= 2 * sprite.vars[0]);
                         continue;
                    }
                    case 1: {
                         sprite.speedY += 84;
                         if (sprite.subtype != 3) {
                              // All kinds but 3 turn at walls or half a cell from the map edges
                              // and run at 144.
                              if ((n3 & 6) != 0 || sprite.x < n || sprite.x > n2) {
                                   sprite.turn(2);
                              }
                              this.setHorizontalSpeed(sprite, 144);
                         }
                         if (sprite.subtype == 4) {
                              if ((n3 & 1) != 0) {
                                   sprite.nextState = 3;
                              }
                         } else if (sprite.stateTime == 30) {
                              // Every 30 ticks on support a small hop at 240.
                              if (!this.world.isUnsupported(sprite, new int[]{2})) {
                                   sprite.speedY = -240;
                              }
                              sprite.stateTime = 0;
                         }
                         // vars[1] counts state-1 ticks of kind 0 items only, because of the
                         // short-circuit. The post-increment compares the old value, so state 5
                         // starts on the 136th such tick.
                         if (sprite.subtype == 0 && sprite.vars[1]++ >= 135) {
                              sprite.nextState = 5;
                         }
                         sprite.move();
                         continue;
                    }
                    case 2: {
                         sprite.speedY += 84;
                         // Falls until supported, then walks.
                         if (this.world.isUnsupported(sprite, new int[]{2})) continue;
                         sprite.nextState = 1;
                         continue;
                    }
                    case 3: {
                         if (sprite.stateTime <= 0) continue;
                         sprite.nextState = 1;
                         continue;
                    }
                    case 5: {
                         // While stateTime is 14 or less the item blinks every tick; after that it is
                         // removed.
                         if (sprite.stateTime > 14) {
                              this.world.removeAt(sprite.group, index);
                         } else {
                              sprite.visible = !sprite.visible;
                         }
                         sprite.move();
                         continue;
                    }
               }
          } while (sprite.nextState != -1);
          // Pickup needs box 0 on the player and the player not dead, entering a door or riding;
          // items in state 0 cannot be picked.
          if (sprite.state != 0 && Collider.overlaps(sprite, 0, this.player, 0, false) && this.player.state != 11 && this.player.state != 15 && this.player.state != 22) {
               switch (sprite.subtype) {
                    case 0: {
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         this.transformed = true;
                         this.usedItem4 = false;
                         this.waiting = true;
                         this.titleText = this.labels[17];
                         this.titleTimer = 0;
                         this.waitCount = 10;
                         break;
                    }
                    case 1: {
                         // Kinds 1 to 3 cancel the transformed set by kind 0, setting waiting and waitCount
                         // as kind 0 does.
                         if (this.transformed) {
                              this.transformed = false;
                              this.waiting = true;
                              this.waitCount = 10;
                         }
                         // With maxHealth 100 and health 90, kind 1 adds 20, giving 110, and
                         // the cap brings it back to 100. Kinds 2 and 3 add maxHealth / 2, which
                         // is 50 here.
                         this.health += this.maxHealth / 5;
                         if (this.health > this.maxHealth) {
                              this.health = this.maxHealth;
                         }
                         this.titleText = this.labels[18];
                         this.titleTimer = 0;
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         break;
                    }
                    case 2: {
                         if (this.transformed) {
                              this.transformed = false;
                              this.waiting = true;
                              this.waitCount = 10;
                         }
                         this.health += this.maxHealth / 2;
                         if (this.health > this.maxHealth) {
                              this.health = this.maxHealth;
                         }
                         this.titleTimer = 0;
                         this.titleText = this.labels[19];
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         break;
                    }
                    case 3: {
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         if (this.transformed) {
                              this.transformed = false;
                              this.waiting = true;
                              this.waitCount = 10;
                         }
                         this.health += this.maxHealth / 2;
                         this.usedItem4 = true;
                         if (this.health > this.maxHealth) {
                              this.health = this.maxHealth;
                         }
                         this.titleTimer = 0;
                         this.titleText = this.labels[20];
                         break;
                    }
                    case 4: {
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         this.energy += 20;
                         if (this.energy > 100) {
                              this.energy = 100;
                         }
                         this.titleText = this.labels[21];
                         this.titleTimer = 0;
                         // The division comes first, so only whole steps of 5 count. energy 100
                         // gives 100 / 5 * 15 = 300, and energy 37 gives 7 * 15 = 105.
                         this.energyTicks = this.energy / 5 * 15;
                         break;
                    }
               }
               // Every kind ends with the same removeAt call that state 5 uses when an item
               // expires.
               this.world.removeAt(sprite.group, index);
          }
     }

     /** Returns true and halts the sprite when both cells ahead of it are empty; otherwise keeps it moving at the given speed. */
     private final boolean stopAtLedge(Sprite sprite, int speed) {
          int n = sprite.facing == 2 ? -1 : 1;
          // Looks one cell to the side and one and two cells down; both empty, low 4 bits 0, means
          // a drop ahead.
          if ((this.tileAt(sprite.x + n * this.world.tileWidth, sprite.y + (this.world.tileHeight << 1)) & 0xF) == 0 && (this.tileAt(sprite.x + n * this.world.tileWidth, sprite.y + this.world.tileHeight) & 0xF) == 0) {
               sprite.speedX = 0;
               sprite.speedY += 84;
               // Type 19 turns at once; the others wait 16 ticks at the edge before turning.
               if (sprite.type == 19) {
                    sprite.turn(2);
               } else if (sprite.stateTime > 15) {
                    sprite.turn(2);
                    sprite.stateTime = 0;
               }
               return true;
          }
          sprite.stateTime = 0;
          sprite.speedY += 84;
          this.setHorizontalSpeed(sprite, speed);
          return false;
     }

     /** Fills the sprite's stats from base values scaled by the current level. */
     private final void initStats(Sprite sprite, int hitPoints, int attack, int exp) {
          // level is levelIndex + 1. For levelIndex 2 with (9, 3, 11): stats[3] = 3, stats[1] =
          // 9 + 2 = 11, stats[2] = 3 + 8 / 5 = 4, stats[0] = (9 - 3 + 3) * 11 / 10 = 9. At levelIndex
          // 0, stats[0] is 3 * exp / 10. Every result is truncated to short.
          int level = this.levelIndex + 1;
          sprite.stats[3] = (short)level;
          sprite.stats[1] = (short)(hitPoints + this.levelIndex);
          sprite.stats[2] = (short)(attack + this.levelIndex * 4 / 5);
          sprite.stats[0] = (short)((level * level - level + 3) * exp / 10);
     }

     /** Sets the sprite's stats directly. */
     private static void setStats(Sprite sprite, int hitPoints, int attack, int exp) {
          // Unlike initStats, this applies no level scaling and leaves stats[3] as it was.
          sprite.stats[1] = (short)hitPoints;
          sprite.stats[2] = (short)attack;
          sprite.stats[0] = (short)exp;
     }

     /** State update for a walking enemy; runs until no state change is pending. */
     private final void runGuardState(Sprite sprite, int index) {
          sprite.stateTime++;
          // Moves with last tick's speed; side-hit bits turn it in state 2.
          int n = this.world.moveAndCollide(sprite, null, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              // Base 9 health, 3 attack and 11 experience, scaled by initStats.
                              this.initStats(sprite, 9, 3, 11);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              // Entering state 4 stops the sprite, shows its label and clears
                              // hintTimer.
                              this.hintText = labels[0];
                              this.hintTimer = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 2: {
                              this.setHorizontalSpeed(sprite, -96);
                              sprite.setAnimation(1);
                              break;
                         }
                         case 5: {
                              // startDeath grants experience, may drop an item and plays animation
                              // 3.
                              this.startDeath(sprite, 3);
                              break;
                         }
                    }
               }
               switch (sprite.state) {
                    case 4: {
                         // The hit stun ends with its animation; zero or less health dies instead.
                         if (sprite.stats[1] == 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (sprite.stats[1] < 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.stopAtLedge(sprite, -96);
                         sprite.move();
                         break;
                    }
                    case 5: {
                         // Falls until off screen, then is removed.
                         this.updateDeath(sprite, index);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** Walking enemy that switches to a faster move when the player is in reach. */
     private final void runCrouchAttack(Sprite sprite, int index) {
          sprite.stateTime++;
          int n = this.world.moveAndCollide(sprite, null, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 2: {
                              this.setHorizontalSpeed(sprite, -96);
                              sprite.setAnimation(1);
                              break;
                         }
                         case 3: {
                              // The charge runs at three times the walking speed.
                              this.setHorizontalSpeed(sprite, -288);
                              sprite.setAnimation(2);
                              break;
                         }
                         case 0: {
                              this.initStats(sprite, 11, 4, 12);
                              sprite.nextState = 2;
                              sprite.setAnimation(0);
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.hintText = labels[1];
                              this.hintTimer = 0;
                              sprite.setAnimation(4);
                              break;
                         }
                         case 5: {
                              this.startDeath(sprite, 5);
                              break;
                         }
                         case 1: {
                              sprite.setAnimation(3);
                         }
                    }
               }
               switch (sprite.state) {
                    case 1: {
                         // stopAtLedge zeroes timer on each walking tick with ground ahead. After
                         // a trigger on solid ground, the charge therefore starts on the third
                         // following tick.
                         if (sprite.stateTime <= 2) break;
                         sprite.nextState = 3;
                         break;
                    }
                    case 3: {
                         // A wall ends the charge by turning back to walking.
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                              sprite.nextState = 2;
                         }
                         this.stopAtLedge(sprite, -288);
                         sprite.move();
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.stopAtLedge(sprite, -96);
                         // The player in box 3 starts the crouch, state 1.
                         if (Collider.overlaps(sprite, 3, this.player, 0, false)) {
                              sprite.nextState = 1;
                         }
                         sprite.move();
                         break;
                    }
                    case 4: {
                         if (sprite.stats[1] == 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (sprite.stats[1] < 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 5: {
                         this.updateDeath(sprite, index);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** Walking enemy that bursts into projectiles when it dies. */
     private final void runThrowState(Sprite sprite) {
          sprite.stateTime++;
          int n = this.world.moveAndCollide(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 2: {
                              sprite.setAnimation(1);
                              break;
                         }
                         case 0: {
                              this.initStats(sprite, 10, 4, 12);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.hintText = labels[2];
                              this.hintTimer = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 5: {
                              sprite.setAnimation(2);
                              // Adds this enemy's stats[0] to experience once, on entering state 5.
                              this.experience += sprite.stats[0];
                              sprite.speedX = 0;
                              int n2 = 5;
                              // Four template 16 projectiles alternate sides at 144 give or take
                              // 48, rising at about 576, with damage scaled by spawnProjectile.
                              while (--n2 > 0) {
                                   this.spawnProjectile(this.world.templates[16], sprite, sprite.x + Painter.random(-5, 5), sprite.y + Painter.random(-7, 0), 3, n2 % 2 == 0 ? 144 + Painter.random(-64, 64) * 75 / 100 : -144 - Painter.random(-64, 64) * 75 / 100, -576 - Painter.random(-64, 64) * 75 / 100, 7);
                                   this.spawnChild(this.world.templates[30], sprite.x + sprite.box.offsetX(2 + n2), sprite.y + sprite.box.offsetY(2 + n2), 1, 0, 0);
                              }
                              // The sprite is destroyed on the same tick it enters state 5.
                              this.world.destroy(sprite);
                              break;
                         }
                    }
               }
               switch (sprite.state) {
                    case 4: {
                         if (sprite.stats[1] > 0) {
                              if (!sprite.animate()) break;
                              sprite.nextState = 2;
                              break;
                         }
                         sprite.nextState = 5;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.stopAtLedge(sprite, -96);
                         sprite.move();
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** State update for a walking enemy with an extra airborne state. */
     private final void runDashState(Sprite sprite, int index) {
          sprite.stateTime++;
          int n = this.world.moveAndCollide(sprite, null, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 2: {
                              this.setHorizontalSpeed(sprite, -96);
                              sprite.setAnimation(1);
                              break;
                         }
                         case 0: {
                              this.initStats(sprite, 6, 3, 10);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.hintText = labels[3];
                              this.hintTimer = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 7: {
                              // State 7 is a falling entry: it rescales stats and lands into
                              // walking on a vertical hit.
                              this.initStats(sprite, 6, 3, 10);
                              sprite.setAnimation(3);
                              break;
                         }
                         case 5: {
                              sprite.speedX = 0;
                              this.startDeath(sprite, 2);
                         }
                    }
               }
               switch (sprite.state) {
                    case 4: {
                         if (sprite.stats[1] == 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (sprite.stats[1] < 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         // Entering state 2 sets speed -96, but stopAtLedge replaces it with -144
                         // on each tick with ground ahead.
                         this.stopAtLedge(sprite, -144);
                         sprite.move();
                         break;
                    }
                    case 7: {
                         sprite.speedY += 84;
                         if ((n & 0x39) != 0) {
                              sprite.nextState = 2;
                         }
                         sprite.move();
                         break;
                    }
                    case 5: {
                         this.updateDeath(sprite, index);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** State update for a walking enemy; runs until no state change is pending. */
     private final void runBlockState(Sprite sprite, int index) {
          sprite.stateTime++;
          int n = this.world.moveAndCollide(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 2: {
                              sprite.setAnimation(1);
                              break;
                         }
                         case 0: {
                              this.initStats(sprite, 7, 5, 11);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.hintText = labels[5];
                              this.hintTimer = 0;
                              // The hit stun keeps the current animation.
                              break;
                         }
                         case 5: {
                              this.startDeath(sprite, 2);
                         }
                    }
               }
               switch (sprite.state) {
                    case 4: {
                         if (sprite.stats[1] <= 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.stopAtLedge(sprite, -144);
                         sprite.move();
                         break;
                    }
                    case 5: {
                         this.updateDeath(sprite, index);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** Enemy that leaps at the player and damages other sprites of group 5 it hits while leaping. */
     private final void runLeapState(Sprite sprite, int index) {
          // Gravity applies in every state before the move.
          sprite.speedY += 84;
          int n = this.world.moveAndCollide(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 1: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 3: {
                              sprite.setAnimation(3);
                              break;
                         }
                         case 2: {
                              sprite.setAnimation(1);
                              break;
                         }
                         case 0: {
                              this.initStats(sprite, 7, 3, 10);
                              sprite.nextState = 2;
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              sprite.setAnimation(0);
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.hintText = labels[6];
                              this.hintTimer = 0;
                              sprite.setAnimation(5);
                              break;
                         }
                         case 9: {
                              sprite.setAnimation(8);
                              break;
                         }
                         case 6: {
                              this.initStats(sprite, 7, 3, 10);
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 7: {
                              this.initStats(sprite, 7, 3, 10);
                              sprite.setAnimation(3);
                              break;
                         }
                         case 5: {
                              this.startDeath(sprite, 7);
                         }
                    }
               }
               switch (sprite.state) {
                    case 7: {
                         sprite.move();
                         if ((n & 1) == 0) break;
                         sprite.nextState = 1;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         // Moves only on frames 8 and 9 of the walk animation and stands still
                         // between them.
                         if (sprite.frameIndex == 8 || sprite.frameIndex == 9) {
                              this.stopAtLedge(sprite, -96);
                         } else {
                              sprite.speedX = 0;
                         }
                         sprite.move();
                         break;
                    }
                    case 5: {
                         this.updateDeath(sprite, index);
                         break;
                    }
                    case 6: {
                         // After the stun it waits until the player steps off; if the player is
                         // attacking then, it dies.
                         if (Collider.overlaps(sprite, 0, this.player, 0, false)) break;
                         if (isFlagSet(this.player, 32768)) {
                              sprite.nextState = 5;
                              break;
                         }
                         sprite.nextState = 1;
                         break;
                    }
                    case 3: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         // Charges at 384 on frames 1, 5, 9 and 13 and at 144 otherwise.
                         this.setHorizontalSpeed(sprite, sprite.frameIndex != 1 && sprite.frameIndex != 5 && sprite.frameIndex != 9 && sprite.frameIndex != 13 ? 144 : 384);
                         sprite.move();
                         break;
                    }
                    case 4: {
                         if (!sprite.animate()) break;
                         sprite.nextState = 6;
                         break;
                    }
                    case 1: {
                         if (!Collider.overlaps(sprite, 0, this.player, 0, false)) break;
                         // midpoint uses sprite.link when set, so the leap direction follows
                         // that sprite rather than the player.
                         short[] mid = this.midpoint(sprite.link != null ? sprite.link : this.player, 0, sprite, 0);
                         // Flies away from the contact point at 576, facing it, and rises at 384.
                         int n2 = mid[0] <= sprite.x ? -1 : 1;
                         if (n2 == -1) {
                              if (sprite.facing == 6) {
                                   sprite.turn(2);
                              }
                              sprite.speedX = 576;
                         } else {
                              if (sprite.facing == 2) {
                                   sprite.turn(2);
                              }
                              sprite.speedX = -576;
                         }
                         sprite.speedY = -384;
                         sprite.move();
                         sprite.nextState = 8;
                         this.spawnChild(this.world.templates[29], mid[0], mid[1], 4, 0, 0);
                         break;
                    }
                    case 8: {
                         // The leap becomes a charge once clear of the player's box 1 and
                         // supported, or on hitting a wall.
                         if (!Collider.overlaps(sprite, 0, this.player, 1, false) && !this.world.isUnsupported(sprite, new int[]{2})) {
                              sprite.nextState = 3;
                         }
                         if ((n & 6) == 0) break;
                         sprite.nextState = 3;
                    }
               }
          } while (sprite.nextState != -1);
          // While charging or leaping it hits other group 5 sprites for heavyAttack; type 19
          // victims die at once and the others are stunned.
          if (sprite.state == 3 || sprite.state == 8) {
               int n3 = this.world.spriteGroups[5].length;
               while (--n3 >= 0) {
                    Sprite victim;
                    if ((victim = this.world.spriteGroups[5][n3]) == sprite || !Collider.overlaps(sprite, 0, victim, 0, victim.type != 23) || victim.state == 4 || victim.state == 5) continue;
                    victim.nextState = (byte)(victim.type != 19 ? 4 : 5);
                    short[] mid = this.midpoint(sprite, 2, victim, 0);
                    this.spawnChild(this.world.templates[29], mid[0], mid[1], 4, 0, 0);
                    // Each hit subtracts heavyAttack from stats[1], the value the death checks compare
                    // with 0.
                    victim.stats[1] -= this.heavyAttack;
                    this.addPopup(victim, this.heavyAttack, 0);
               }
          }
     }

     /** Enemy that waits on the ground and jumps at regular intervals. */
     private final void runFallState(Sprite sprite, int index) {
          sprite.stateTime++;
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              this.initStats(sprite, 9, 4, 11);
                              sprite.nextState = 1;
                              // Places the sprite with its bottom on mapHeight; state 1's entry does
                              // the same on every landing.
                              sprite.setPosition(sprite.x, this.world.mapHeight - sprite.height);
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.hintText = labels[7];
                              this.hintTimer = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 1: {
                              sprite.setAnimation(0);
                              sprite.setPosition(sprite.x, this.world.mapHeight - sprite.height);
                              sprite.speedY = 0;
                              break;
                         }
                         case 3: {
                              // Jumps from the ground line at 1200 every 30 ticks.
                              sprite.speedY = -1200;
                              break;
                         }
                         case 5: {
                              this.startDeath(sprite, 2);
                         }
                    }
               }
               switch (sprite.state) {
                    case 1: {
                         if (sprite.stateTime < 30) break;
                         sprite.nextState = 3;
                         break;
                    }
                    case 3: {
                         sprite.speedY += 84;
                         // Switches to animation 1 as it starts falling.
                         if (sprite.speedY >= 0 && sprite.animation != 1) {
                              sprite.setAnimation(1);
                         } else {
                              sprite.animate();
                         }
                         // The sprite lands only while falling and once y reaches mapHeight -
                         // height. State 1's entry then snaps it onto the ground and clears
                         // speedY.
                         if (sprite.speedY <= 0 || sprite.y < this.world.mapHeight - sprite.height) break;
                         sprite.nextState = 1;
                         break;
                    }
                    case 5: {
                         this.updateDeath(sprite, index);
                         break;
                    }
                    case 4: {
                         // A hit kills at once.
                         sprite.nextState = 5;
                    }
               }
          } while (sprite.nextState != -1);
          sprite.update();
     }

     /** Enemy that jumps when the player comes near and is dropped once it falls below the ground. */
     private final void runRetreatState(Sprite sprite, int index) {
          sprite.stateTime++;
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              this.initStats(sprite, 9, 4, 11);
                              sprite.nextState = 1;
                              sprite.setPosition(sprite.x, this.world.mapHeight - sprite.height);
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.hintText = labels[8];
                              this.hintTimer = 0;
                              sprite.setAnimation(1);
                              break;
                         }
                         case 1: {
                              sprite.setPosition(sprite.x, this.world.mapHeight - sprite.height);
                              sprite.speedY = 0;
                              break;
                         }
                         case 3: {
                              // The jump leaves at 384 against the facing sign and up at 1056.
                              this.setHorizontalSpeed(sprite, -384);
                              sprite.speedY = -1056;
                              break;
                         }
                         case 5: {
                              this.startDeath(sprite, 1);
                         }
                    }
               }
               switch (sprite.state) {
                    case 1: {
                         // Jumps when the player is within 90 pixels horizontally.
                         if (Math.abs(sprite.x - this.player.x) > 90) break;
                         sprite.nextState = 3;
                         break;
                    }
                    case 3: {
                         sprite.speedY += 84;
                         // The sprite is removed only while falling and at least one cell below
                         // mapHeight.
                         if (sprite.speedY <= 0 || sprite.y < this.world.mapHeight + this.world.tileHeight) break;
                         this.world.removeAt(sprite.group, index);
                         break;
                    }
                    case 5: {
                         this.updateDeath(sprite, index);
                         break;
                    }
                    case 4: {
                         sprite.nextState = 5;
                    }
               }
          } while (sprite.nextState != -1);
          sprite.update();
     }

     /** Walking enemy that pauses for an action when the player is in reach, at most every 45 ticks. */
     private final void runSpecialState(Sprite sprite, int index) {
          sprite.stateTime++;
          sprite.vars[0]++;
          int n = this.world.moveAndCollide(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              this.initStats(sprite, 12, 5, 13);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.hintText = labels[9];
                              this.hintTimer = 0;
                              sprite.setAnimation(3);
                              break;
                         }
                         case 2: {
                              this.setHorizontalSpeed(sprite, -96);
                              sprite.setAnimation(1);
                              break;
                         }
                         case 5: {
                              this.startDeath(sprite, 4);
                              break;
                         }
                         case 3: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              sprite.setAnimation(2);
                         }
                    }
               }
               switch (sprite.state) {
                    case 2: {
                         // vars[0] is also raised at the top of the method, so it grows by 2
                         // per walking tick and by 1 in other states. From 0 it passes 45 after 23
                         // walking ticks (46).
                         sprite.vars[0]++;
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.stopAtLedge(sprite, -96);
                         // Pauses for its action when the player's box 1 enters box 3 and the
                         // counter has passed 45.
                         if (Collider.overlaps(sprite, 3, this.player, 1, false) && sprite.vars[0] > 45) {
                              sprite.vars[0] = 0;
                              sprite.nextState = 3;
                         }
                         sprite.move();
                         break;
                    }
                    case 3: {
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 4: {
                         if (sprite.stats[1] <= 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 5: {
                         this.updateDeath(sprite, index);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** Enemy that drifts up and down, then falls once hit. */
     private final void updateFloater(Sprite sprite, int index) {
          sprite.stateTime++;
          do {
               if (this.consumePendingState(sprite)) {
                    block17 : switch (sprite.state) {
                         case 0: {
                              this.initStats(sprite, 15, 6, 14);
                              sprite.nextState = 2;
                              sprite.setAnimation(3);
                              break;
                         }
                         case 4: {
                              this.hintText = labels[10];
                              this.hintTimer = 0;
                              sprite.setAnimation(1);
                              break;
                         }
                         case 5: {
                              this.startDeath(sprite, 2);
                              break;
                         }
                         case 6: {
                              // After landing on support it rises away at 480.
                              sprite.speedY = -480;
                              sprite.setAnimation(3);
                              break;
                         }
                         case 2: {
                              // Drifts at 144, reversing every 30 ticks.
                              sprite.speedY = 144;
                              sprite.setAnimation(1);
                         }
                         default: {
                              break block17;
                         }
                    }
               }
               switch (sprite.state) {
                    case 6: {
                         // After rising from speedY -480, the sprite is removed once
                         // camera.isOutside accepts it.
                         if (this.world.camera.isOutside(sprite)) {
                              this.world.removeAt(sprite.group, index);
                         }
                         sprite.move();
                         break;
                    }
                    case 5: {
                         sprite.speedY += 84;
                         // Gravity applies while isUnsupported with {5} is true. When it becomes
                         // false, the sprite rises as state 6 and leaves a copy of template 17 at
                         // its position.
                         if (!this.world.isUnsupported(sprite, new int[]{5})) {
                              sprite.nextState = 6;
                              this.spawnCopyAt(this.world.templates[17], sprite.x, sprite.y);
                         }
                         sprite.move();
                         break;
                    }
                    case 2: {
                         if (sprite.stateTime == 30) {
                              sprite.speedY = -sprite.speedY;
                              sprite.stateTime = 0;
                         }
                         sprite.move();
                         break;
                    }
                    case 4: {
                         // A hit sends it straight to the falling death.
                         sprite.nextState = 5;
                    }
               }
          } while (sprite.nextState != -1);
          this.world.moveAndCollide(sprite, null, true);
     }

	/**
	 * Tick routine of an enemy that waits, then jumps with the height kept in vars[0].
	 */
	private final void updateJumper(Sprite spr, int index)
	{
		spr.stateTime++;
		spr.speedY += 84; // gravity
		int flags = world.moveAndCollide(spr, null, false);
		// Any side hit turns it, in every state.
		if (!((flags & 0x6) == 0))
		{
			spr.turn(2);
		}

		do
		{
			if (consumePendingState(spr))
			{
				switch (spr.state)
				{
					case 0:
						initStats(spr, 7, 5, 11);
						spr.setAnimation(0);
						break;
					case 1:
						// Waits in animation 1 until it ends, then jumps.
						spr.speedY = spr.speedX = 0;
						spr.setAnimation(1);
						break;
					case 2:
						setHorizontalSpeed(spr, -144);
						// Jump height comes from vars[0], chosen when the wait animation ends.
						spr.speedY = -spr.vars[0];
						spr.setAnimation(2);
						break;
					case 4:
						spr.speedY = spr.speedX = 0;
						hintTimer = 0;
						hintText = labels[4];
						spr.setAnimation(3);
						break;
					case 5:
						startDeath(spr, 4);
						break;
				}
			}

			switch (spr.state)
			{
				case 0:
					if (spr.animate())
						spr.nextState = 1;
					break;
				case 1:
					if (spr.animate())
					{
						spr.nextState = 2;
						// A roll of 2 picks the higher jump of 624, otherwise 480.
						if (Painter.random(0, 6) == 2)
							spr.vars[0] = 78 << 3; // 624
						else
							spr.vars[0] = 60 << 3; // 480
					}
					break;
				case 2:
					// Lands on a vertical hit while falling, after the first tick.
					if (!((flags & 0x39) == 0) && spr.speedY >= 0 && spr.stateTime > 0)
						spr.nextState = 1;
					spr.animate();
					break;
				case 4:
					if (spr.stats[1] <= 0)
					{
						spr.nextState = 5;
						break;
					}
					// The stun ends with its animation when it is on the ground or not moving
					// vertically.
					if (spr.animate())
						if (!((flags & 0x39) == 0) || spr.speedY == 0)
							spr.nextState = 1;
					break;
				case 5:
					updateDeath(spr, index);
					break;
				default:
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);
	}

	/**
	 * Tick routine of a falling bomb that spawns three pieces when it lands.
	 * The sprite is removed whenever a state ends with a break.
	 */
	private final void updateBomb(Sprite spr, int index)
	{
		spr.stateTime++;

		do
		{
			if (consumePendingState(spr))
			{
				switch (spr.state)
				{
					case 0:
						// Entry 0 goes to state 3, which only animates until off camera.
						spr.nextState = 3;
						break;
					case 5:
						world.removeAt(spr.group, index);
						break;
					case 6:
						// States 6 and 7 set contact damage 7 and 20.
						spr.stats[2] = 7;
						break;
					case 7:
						spr.stats[2] = 20;
						break;
					case 8:
						spr.setAnimation(8);
						break;
					case 9:
						spr.setAnimation(7);
						break;
				}
			}

			switch (spr.state)
			{
				case 1:
					// State 1 flies straight and is not removed by this routine.
					spr.move();
					spr.nextFrame();
					continue;
				case 2:
					spr.speedY += 84; // gravity
					world.moveAndCollide(spr, null, false);
					// Lands when moveAndCollide zeroes speedY: three template 36 pieces fly up,
					// then the bomb is removed.
					if (spr.speedY == 0)
					{
						spawnChild(world.templates[36], spr.x, spr.y, 4, -96, 264);
						spawnChild(world.templates[36], spr.x, spr.y, 5, 144, 240);
						spawnChild(world.templates[36], spr.x, spr.y, 6, 96, 216);
						break;
					}
					// Leaving the camera also removes it.
					if (world.camera.isOutside(spr))
						break;
					continue;
				case 3:
					spr.nextFrame();
					if (world.camera.isOutside(spr))
						break;
					continue;
				case 6:
					world.moveAndCollide(spr, null, false);
					spr.move();
					if (world.camera.isOutside(spr))
						break;
					continue;
				case 7:
					spr.speedY += 84; // gravity
					// The timer is reset each tick a type-5 collision is found. State 9 needs 45
					// ticks in a row without one, plus the last frame of its animation.
					if (!world.isUnsupported(spr, new int[]{5}))
					{
						spr.speedX = 0;
						if (spr.animation != 6)
							spr.setAnimation(6);
					}
					else
						spr.stateTime = 0;
					if (spr.stateTime > 45 && isLastFrame(spr))
						spr.nextState = 9;
					spr.move();
					world.moveAndCollide(spr, null, false);
					continue;
				case 8:
					// State 8 is removed after 15 ticks.
					if (spr.stateTime > 15)
						world.removeAt(spr.group, index);
					spr.move();
					continue;
				case 9:
					if (spr.animate())
						break;
					continue;
				default:
					continue;
			}

			// Reached only through a break above; continue skips it.
			world.removeAt(spr.group, index);
		}
		while (spr.nextState != -1);
	}

	/**
	 * Tick routine of an enemy that throws sprites at the player and pushes the player away on contact.
	 */
	private final void updateThrower(Sprite spr, int index)
	{
		spr.stateTime++;

		// With carriesPlayer set, outside states 0 and 1, a living player standing on it moves
		// with it.
		if (spr.carriesPlayer)
			if (player.state != 11)
				if (spr.state != 0 && spr.state != 1)
				{
					moveUnit(spr, player);
					player.setPosition(player.x, player.y);
				}
		spr.nextFrame();

		do
		{
			if (consumePendingState(spr))
			{
				switch (spr.state)
				{
					case 0:
						// State 0 sits on the ground line and emits copies.
						spr.setPosition(spr.x, world.mapHeight - spr.height);
						break;
					case 1:
						// State 1 holds a carried sprite: a template 35 coin when 2 or more
						// leapers exist, else a new leaper in state 9, after which the thrower
						// moves on to state 2.
						if (leaperCount >= 2)
						{
							spr.link = world.templates[35].copy();
							world.addSprite(spr.link);
							spr.link.setAnimation(2);
							spr.link.setPosition(spr.x + spr.box.offsetX(3), spr.y + spr.box.offsetY(3));
						}
						else
						{
							spr.link = world.templates[19].copy();
							world.addSprite(spr.link);
							spr.link.nextState = 9;
							spr.link.setPosition(spr.x + spr.box.offsetX(3), spr.y + spr.box.offsetY(3));
							spr.nextState = 2;
						}
						break;
					case 2:
						// Rises at 192 plus 64 times a roll of Painter.random(0, 2).
						spr.speedY = -192 - (Painter.random(0, 2) << 6);
						break;
					case 3:
						spr.setPosition(spr.x, world.mapHeight - spr.height);
						spr.speedY = 0;
						break;
					case 5:
						// State 5 drops the carried sprite and removes the thrower.
						spr.link.nextState = 0;
						spr.link.speedX = 0;
						spr.link.speedY = 0;
						world.removeAt(spr.group, index);
						break;
				}
			}

			switch (spr.state)
			{
				case 0:
					// Subtype 0 emits a copy in state 2 below the camera every 45 ticks.
					if (spr.subtype == 0)
					{
						if (spr.stateTime >= 45)
						{
							Sprite sprite = spr.copy();
							sprite.nextState = 2;
							world.addSprite(sprite);
							sprite.setPosition(spr.x, world.camera.top + world.camera.height + spr.getTopOffset());
							spr.stateTime = 0;
						}
					}
					else if (spr.stateTime >= 75 && leaperCount < 2)
					{
						spr.subtype = (byte) -spr.subtype;
						Sprite sprite = spr.copy();
						sprite.nextState = 1;
						world.addSprite(sprite);
						sprite.speedY = -192 - (Painter.random(0, 2) << 6);
						sprite.setPosition(spr.x + (((spr.subtype < 0) ? 1 : 13) * world.tileWidth), world.camera.top + world.camera.height + spr.getTopOffset());
						spr.stateTime = 0;
					}
					break;

				case 1:
					if (Collider.overlaps(spr, 2, player, 0, false))
					{
						// Pushes out of the player: the speed is the overlap in pixels turned into
						// 1/64 units, towards the contact side; a zero overlap still pushes 48.
						short[] inset = midpoint(spr, 2, player, 0);
						int playerBoxRight = player.x + player.box.offsetX(1) + player.box.width(1) - 1;
						int spriteBoxLeft = spr.x + spr.box.offsetX(2);
						int speed;
						if (inset[0] <= spr.x)
							speed = playerBoxRight - spriteBoxLeft;
						else
							speed = (player.x + player.box.offsetX(1)) - (spriteBoxLeft + spr.box.width(2) - 1);
						spr.speedX = speed << 6;
						if (spr.speedX == 0)
							spr.speedX = (inset[0] <= spr.x) ? 48 : -48;
					}
					spr.move();
					break;

				case 2:
					if (Collider.overlaps(spr, 2, player, 0, false))
					{
						short[] inset = midpoint(spr, 2, player, 0);
						int playerBoxRight = player.x + player.box.offsetX(1) + player.box.width(1) - 1;
						int spriteBoxLeft = spr.x + spr.box.offsetX(2);
						int speed;
						if (inset[0] <= spr.x)
							speed = playerBoxRight - spriteBoxLeft;
						else
							speed = (player.x + player.box.offsetX(1)) - (spriteBoxLeft + spr.box.width(2) - 1);
						spr.speedX = speed << 6;
						if (spr.speedX == 0)
							spr.speedX = (inset[0] <= spr.x) ? 48 : -48;
					}
					spr.move();
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);

		// Tiles with mask 1024 under box 2 remove it, releasing any carried sprite in state 7.
		if (hasFlagMask(spr, 2, 1024))
		{
			if (spr.link != null)
			{
				spr.link.nextState = 7;
				spr.link.speedX = 0;
				spr.link.speedY = 0;
			}
			world.removeAt(spr.group, index);
		}
		// The carried sprite follows box 3.
		if (spr.state != 5 && spr.link != null)
			spr.link.setPosition(spr.x + spr.box.offsetX(3), spr.y + spr.box.offsetY(3));
	}

	/**
	 * Tick routine of the laser boss. Becomes {@link #trackedSprite}; state 1 spawns two satellites
	 * that circle around (orbitX, orbitY) and fire beams drawn by {@link #drawBeams(Graphics)}.
	 */
	private final void updateLaserBoss(Sprite spr, int index)
	{
		spr.stateTime++;
		spr.nextFrame();

		int mapWidth = world.mapWidth;

		do
		{
			if (consumePendingState(spr))
			{
				switch (spr.state)
				{
					case 0:
						// While record 22 is zero it plays story entry 1 and enters the intro
						// state 1; otherwise it sets 120 health, 11 attack and 1215 experience and
						// starts fighting at row 10.
						if (GameCanvas.getByteValueOne(22) == 0)
						{
							storyIndex = 1;
							spr.nextState = 1;
							spr.turn(2);
						}
						else
						{
							storyIndex = 12;
							spr.nextState = 2;
							setStats(spr, 120, 11, 1215);
							spr.setPosition(spr.x, 10 * world.tileHeight);
						}
						spr.setAnimation(0);
						// From here on drawBeams and pickBeamTargets use this sprite.
						// pickBeamTargets needs trackedSprite to be non-null.
						trackedSprite = spr;
						GameCanvas.playSound(5);
						break;
					case 1:
						spr.setAnimation(5);
						break;
					case 2:
						spr.vars[0] = 0;
						spr.setAnimation(5);
						break;
					case 3:
						// timers[10] counts the low passes of state 8; state 10 stops choosing 8
						// after 2 of them.
						spr.timers[10] = 0;
						spr.setPosition(spr.x, 17 * world.tileWidth);
						spr.setAnimation(5);
						spr.turn(2);
						break;
					case 4:
						spr.setAnimation(8);
						break;
					case 5:
						startDeath(spr, 8);
						break;
					case 7:
						pickBeamTargets();
						spr.speedX = 0;
						// Three template 27 shots at the picked targets.
						for (int j = 0; j < 3; j++)
							spawnProjectile(world.templates[27], trackedSprite, trackedSprite.vars[j * 2 + 2], trackedSprite.vars[j * 2 + 1 + 2], 8, 0, 0, 8);
						spr.setAnimation(5);
						break;
					case 8:
						spr.turn(2);
						setHorizontalSpeed(spr, -18 << 3); // -144
						spr.timers[10]++;
						spr.setPosition(spr.x, 12 * world.tileWidth);
						spr.setAnimation(3);
						break;
					case 9:
						spr.setPosition(spr.x, 10 * world.tileWidth);
						spr.turn(2);
						spr.speedX = 0;
						spr.setAnimation(3);
						break;
					case 10:
						spr.speedX = 0;
						break;
					case 12:
						spr.setAnimation(3);
						break;
				}
			}

			switch (spr.state)
			{
				case 1:
					if (spr.stateTime > 1)
					{
						// The intro spawns two satellites with subtypes 1 and 2, linked to the
						// boss, and then the boss and both of them go to state 6.
						for (int j = 0; j++ < 2; )
						{
							Sprite caret = spr.copy();
							caret.nextState = 6;
							world.addSprite(caret);
							caret.subtype = (byte) j;
							caret.link = spr;
							caret.setAnimation(5);
							caret.setPosition(orbitX, orbitY);
						}
						spr.nextState = 6;
					}
					spr.move();
					break;

				case 2:
					if (spr.stateTime > 15)
					{
						spr.stateTime = 0;
						// The counter is compared before it is incremented. An attack is rolled
						// only on the first three 15-tick intervals after state 2 sets vars[0]
						// to 0.
						if (spr.vars[0]++ <= 2)
							if (spr.stats[1] > 50)
							{
								if (Painter.random(0, 3) == 0)
									spr.nextState = 7;
							}
							else if (Painter.random(0, 2) == 0)
							{
								spr.nextState = 7;
								spr.turn(2);
							}
					}
					// Passing beyond either side ends the pass in state 10.
					if (((spr.x + spr.halfWidth()) < 0) || (spr.x - spr.halfWidth()) > mapWidth)
						spr.nextState = 10;
					setHorizontalSpeed(spr, -12 << 4);
					spr.move();
					break;

				case 3:
					if (spr.animation == 5 && spr.stateTime > 30)
						spr.setAnimation(7);
					// Sweeps at 192 and speeds up to 576 after 30 ticks, in animation 7.
					setHorizontalSpeed(spr, (spr.animation == 7) ? (-72 << 3) : (-12 << 4));
					if (((spr.x + spr.halfWidth()) < 0 && spr.speedX < 0)
							|| ((spr.x - spr.halfWidth()) > mapWidth && spr.speedX > 0))
						spr.nextState = 9;
					spr.move();
					break;
				case 4:
					if (spr.stats[1] <= 0)
					{
						spr.nextState = 5;
						break;
					}
					if (spr.animate())
						spr.nextState = 12;
					break;
				case 5:
					updateDeath(spr, index);
					spr.move();
					break;
				case 6:
				{
					// Starting angle per subtype, in 1/64 degrees: subtype 1 starts at 150 and
					// subtype 2 at 30, both on a two-cell radius.
					int offset = 270 - spr.subtype * 120 << 6;
					if (spr.stateTime > 60)
						spr.stateTime = 0;

					// circle around (orbitX, orbitY), phased by the linked sprite's timer
					int[] pos = new int[2];
					// Both advance 384 units, 6 degrees, per tick of the linked sprite's
					// stateTime.
					int dx = (2 * world.tileWidth << 6) * FixedMath.cos(offset + 384 * (spr.link != null ? spr.link : spr).stateTime) >> 6;
					int dy = (2 * world.tileHeight << 6) * FixedMath.sin(offset + 384 * (spr.link != null ? spr.link : spr).stateTime) >> 6;
					pos[0] = orbitX + (dx >> 6);
					pos[1] = orbitY + (dy >> 6);
					// The speed is the whole gap to the target in 1/64 pixels, so move lands on
					// the point.
					spr.speedX = pos[0] - spr.x << 6;
					spr.speedY = pos[1] - spr.y << 6;

					spr.move();

					// Past column 40 the beam fires once, and vars[0] stays at -1 after that.
					if (orbitX >= 40 * world.tileWidth)
					{
						if (spr.vars[0] != -1)
						{
							spr.vars[0] = -1;
							spr.timers[11] = 15;
						}
					}
					else if (spr.subtype == 0)
					{
						// Subtype 0 fires every 45 ticks while the player is within 100 pixels of
						// orbitX, and picks new targets in between.
						if (Math.abs(player.x - orbitX) < 100 &&
							spr.vars[0] > 45)
						{
							spr.vars[0] = 0;
							spr.timers[11] = 15;
						}
						else
						{
							pickBeamTargets();
							spr.vars[0]++;
						}
					}

					spr.nextFrame();
					break;
				}
				case 7:
					if (spr.stateTime > 15)
					{
						// The beam timer starts once on tick 16 and is drawn by drawBeams; the
						// attack ends after 30 ticks.
						if (spr.timers[11] == 0 && spr.stateTime < 17)
							spr.timers[11] = 15;
						if (spr.stateTime > 30)
						{
							spr.nextState = 2;
						}
					}
					spr.move();
					break;
				case 8:
					if (spr.timers[11] == 0)
					{
						if (spr.stateTime > 15)
						{
							// Vertical beams come at random 25 to 40 tick lengths, with at least
							// 15 ticks between them.
							spr.timers[11] = (byte) Painter.random(25, 40);
						}
					}
					else
						spr.stateTime = 0;
					if (((spr.x + spr.halfWidth()) < 0 && spr.speedX < 0)
							|| ((spr.x - spr.halfWidth()) > mapWidth && spr.speedX > 0))
						spr.nextState = 9;
					setHorizontalSpeed(spr, -9 << 4);
					spr.move();
					break;
				case 9:
					setHorizontalSpeed(spr, -36 << 4);
					if (spr.x > 0 && spr.x < mapWidth)
						spr.nextState = 2;
					spr.move();
					break;
				case 10:
					// After leaving the map it sweeps in state 3 half the time or after 2 low
					// passes, otherwise makes the low pass 8.
					spr.nextState = (Painter.random(0, 2) > 0 || spr.timers[10] >= 2) ? ((byte) 3) : ((byte) 8);
					spr.move();
					break;
				case 12:
					setHorizontalSpeed(spr, -36 << 4);
					if (((spr.x + spr.halfWidth()) < 0 && spr.speedX < 0)
							|| ((spr.x - spr.halfWidth()) > mapWidth && spr.speedX > 0))
						spr.nextState = 9;
					spr.move();
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);
	}

	/**
	 * Picks three random beam end points on the ground and stores them in the target's params.
	 */
	private final void pickBeamTargets()
	{
		// End points go in vars[2..7] as (x, y) pairs, so vars must hold at least 8 entries.
		// For example, a width of 240 and cells 16 wide give ini 80 and dim 44, so point j starts
		// at camera.left + 80 + 44j.
		int ini = GameCanvas.screenWidth / 3;
		int dim = ((GameCanvas.screenWidth >> 1) - (world.tileWidth << 1)) / (2);

		for (int j = 0; j < 3; j++)
		{
			trackedSprite.vars[j * 2 + 2] = world.camera.left + ini + j * dim + Painter.random(0, dim);
			// Every target lies on the bottom row of the map.
			trackedSprite.vars[j * 2 + 1 + 2] = world.mapHeight - world.tileHeight;
		}
	}

	/**
	 * Draws the target's beams while its beam timer runs and hurts the player when a beam crosses them.
	 */
	private final void drawBeams(Graphics g)
	{
		if (trackedSprite != null)
			if (trackedSprite.timers[11] > 0)
			{
				screenOffsetX = world.camera.screenX - world.camera.left;
				screenOffsetY = world.camera.screenY - world.camera.top;
				// The timer counts down once per frame drawn, not per update.
				trackedSprite.timers[11]--;
				if (trackedSprite.state == 6)
				{
					int[] colors = {-5218056, -483128, -491272};
					for (int k = 0; k < 3; k++)
					{
						int x1 = screenOffsetX + trackedSprite.x + trackedSprite.box.offsetX(3);
						int y1 = screenOffsetY + trackedSprite.y + trackedSprite.box.offsetY(3);
						int x2 = screenOffsetX + trackedSprite.vars[k * 2 + 2];
						int y2 = screenOffsetY + trackedSprite.vars[k * 2 + 1 + 2];
						if ((16 - trackedSprite.timers[11]) < 2)
						{
							x2 = x1 + ((x2 - x1) * (16 - trackedSprite.timers[11])) / 2;
							y2 = y1 + ((y2 - y1) * (16 - trackedSprite.timers[11])) / 2;
						}
						Painter.drawBeam(g, x1, y1, x2, y2, 15, 25, 8, colors[k], 0);
						// On the beam's last frame each end point drops a template 27 shot.
						if (trackedSprite.timers[11] == 1)
						{
							spawnProjectile(world.templates[27], trackedSprite, x2 - screenOffsetX, trackedSprite.vars[k * 2 + 1 + 2] - world.tileHeight,
							  5, -192, 528, 7);

						}
						// Touching a state 6 beam while hurtable, not immune and not in power mode
						// sets health straight to 0.
						if (Geometry.lineHitsRect(player.x + player.box.offsetX(1), player.y + player.box.offsetY(1),
						           player.box.width(1), player.box.height(1),
						           x1 - screenOffsetX, y1 - screenOffsetY, x2 - screenOffsetX, y2 - screenOffsetY))
							if (isFlagSet(player, 512))
								if (invulnTicks == 0 && powerActive != true)
									health = 0;
					}
				}
				else if (trackedSprite.state == 7)
				{
					for (int k = 0; k < 3; k++)
					{
						int x1 = screenOffsetX + trackedSprite.x + trackedSprite.box.offsetX(3);
						int y1 = screenOffsetY + trackedSprite.y + trackedSprite.box.offsetY(3);
						int x2 = screenOffsetX + trackedSprite.vars[k * 2 + 2];
						int y2 = screenOffsetY + trackedSprite.vars[k * 2 + 1 + 2];
						if ((16 - trackedSprite.timers[11]) < 2)
						{
							x2 = x1 + ((x2 - x1) * (16 - trackedSprite.timers[11])) / 2;
							y2 = y1 + ((y2 - y1) * (16 - trackedSprite.timers[11])) / 2;
						}
						// State 7 beams cost one and a half times the boss's attack: 11 gives 16.
						Painter.drawBeam(g, x1, y1, x2, y2, 15, 25, 8, -7599185,
							  1);
						if (Geometry.lineHitsRect(player.x + player.box.offsetX(1), player.y + player.box.offsetY(1),
						           player.box.width(1), player.box.height(1),
						           x1 - screenOffsetX, y1 - screenOffsetY, x2 - screenOffsetX, y2 - screenOffsetY))
							if (isFlagSet(player, 512))
								if (invulnTicks == 0 && powerActive != true)
									applyDamage(trackedSprite.stats[2] * 3 / 2);
					}
				}
				else if (trackedSprite.state == 8)
				{
					int[] colors = {-5218056, -483128, -491272};
					for (int k = 0; k < 3; k++)
					{
						int x1 = screenOffsetX + trackedSprite.x + trackedSprite.box.offsetX(3);
						int y1 = screenOffsetY + trackedSprite.y + trackedSprite.box.offsetY(3);
						int x2 = x1;
						// State 8 fires straight down to the bottom row.
						int y2 = screenOffsetY + world.mapHeight - world.tileHeight;
						Painter.drawBeam(g, 1 + x1, y1, 1 + x2, y2, 15, 25, 8, colors[k], 0);
						if (Geometry.lineHitsRect(player.x + player.box.offsetX(1), player.y + player.box.offsetY(1),
						           player.box.width(1), player.box.height(1),
						           x1 - screenOffsetX, y1 - screenOffsetY, x2 - screenOffsetX, y2 - screenOffsetY))
							if (isFlagSet(player, 512))
								if (invulnTicks == 0 && powerActive != true)
									applyDamage(trackedSprite.stats[2] * 3 / 2);
					}
				}
			}
	}

	/**
	 * Tick routine of an enemy that walks back and forth, turning at walls and at the level edges.
	 */
	private void updateWalker(Sprite spr, int index)
	{
		spr.stateTime++;
		int flags = world.moveAndCollide(spr, null, false);
		// Turns half a cell inside either map edge.
		int interval = world.tileWidth >> 1, interval2 = world.mapWidth - (world.tileWidth >> 1);

		do
		{
			if (consumePendingState(spr))
			{
				switch (spr.state)
				{
					case 0:
						initStats(spr, 9, 3, 3);
						spr.nextState = 2;
						spr.setAnimation(0);
						break;
					case 1:
						spr.speedX = spr.speedY = 0;
						initStats(spr, 9, 3, 3);
						spr.setAnimation(4);
						break;
					case 2:
						spr.setAnimation(1);
						break;
					case 4:
						spr.speedX = spr.speedY = 0;
						hintText = labels[16];
						hintTimer = 0;
						spr.setAnimation(3);
						break;
					case 5:
						startDeath(spr, 2);
						break;
					case 6:
						spr.speedX = spr.speedY = 0;
						spr.setAnimation(3);
						break;
				}
			}

			switch (spr.state)
			{
				case 1:
					if (spr.animate())
						spr.nextState = 2;
					break;
				case 2: // move
					spr.speedY += 84; // gravity
					// Moves at 144 only on frames 2, 3, 7 and 8.
					setHorizontalSpeed(spr, (spr.frameIndex == 7 || spr.frameIndex == 8 || spr.frameIndex == 3 || spr.frameIndex == 2) ? (-18 << 3) : 0);
					if (!((flags & 0x6) == 0)
						|| spr.x <= interval || spr.x >= interval2)
					{
						spr.turn(2);
						setHorizontalSpeed(spr, -18 << 3);
					}
					spr.move();
					break;
				case 4:
					// stateTime counts only while animate reports the end, so it rises 60 ticks
					// after the animation finishes before state 1.
					if (spr.animate())
					{
						if (spr.stateTime > 60)
							spr.nextState = 1;
					}
					else
						spr.stateTime = 0;
					break;
				case 5:
					updateDeath(spr, index);
					break;
				case 6:
					if (spr.animate())
					{
						if (spr.stateTime > 60)
							spr.nextState = 1;
					}
					else
						spr.stateTime = 0;
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);
	}

	/**
	 * Stores the map position and the level and saves them.
	 */
	private final void saveMapPosition(int mx, int my)
	{
		mapX = mx;
		mapY = my;
		GameCanvas.setShortValue(0, mx);
		GameCanvas.setShortValue(1, my);
		// Record 0 keeps the level index, where the map cursor starts.
		GameCanvas.setByteValueOne(0, levelIndex);
		GameCanvas.saveData(1);
	}

	private final void saveStats()
	{
		GameCanvas.setIntValue(5, rank);
		// Stat 1 saves health when it is positive and maxHealth otherwise.
		GameCanvas.setIntValue(1, (health <= 0) ? maxHealth : health);
		GameCanvas.setIntValue(13, experience);
		GameCanvas.setIntValue(4, energy);
		GameCanvas.setIntValue(12, nextRankExp);
		GameCanvas.setIntValue(6, attackPower);
		GameCanvas.setIntValue(2, maxHealth);
		GameCanvas.setIntValue(3, coinCount);
		// The other purchase flags are written where they are bought.
		GameCanvas.setByteValueOne(23, usedItem4 ? 1 : 0);
		GameCanvas.saveData(1);
	}

	/**
	 * Tick routine of an item that the player can touch; it rests for a while after each touch.
	 */
	private final void updatePickup(Sprite spr)
	{
		// The low 6 bits choose story entry 16 + offset.
		int storyOffset = Painter.extractBits(spr.subtype, 0x3f, 0);

		do
		{
			if (consumePendingState(spr))
			{
				switch (spr.state)
				{
					case 0:
						spr.nextState = 2;
						break;
					case 1:
						spr.setAnimation(1);
						break;
					case 2:
						spr.setAnimation(0);
						break;
					case 6:
						spr.setAnimation(2);
						break;
				}
			}

			switch (spr.state)
			{
				case 1:
					spr.stateTime++;
					// After a touch it rests 150 ticks before it can be touched again.
					if (spr.stateTime > 150)
					{
						spr.nextState = 2;
					}
					break;
				case 2:
					if (!Collider.overlaps(spr, 0, player, 0, false) || player.nextState == 11)
						break;
					// Sets storyIndex and plays sound 5.
					storyIndex = 0x10 + storyOffset;
					GameCanvas.playSound(5);
					spr.nextState = 1;
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);
	}

    /**
     * Fires the hit effects for npc, adds its stats[0] to experience and knocks it with velY -240.
     * velY is set directly here, not negated as in spawnChild.
     */
    private final void startDeath(Sprite npc, int nextImage) {

        // dropChance is the chance in percent of spawning effects. Buckets of the second roll: up
        // to 20 gives effect 4, 21 to 35 effect 1, 36 to 39 effect 3, and 40 and above template
        // 35.
        if (Painter.random(0, 100) <= this.dropChance) {
            final int p = Painter.random(0, 100);

            if (p <= 20) {
                this.spawnEffect(npc.x, npc.y - (npc.getTopOffset() >> 1),
                        (byte) 4, -1, 0);
            } else if (p > 20 && p <= 35) {
                this.spawnEffect(npc.x, npc.y - (npc.getTopOffset() >> 1),
                        (byte) 1, -1, 0);
            } else if (p > 35 && p < 40) {
                this.spawnEffect(npc.x, npc.y - (npc.getTopOffset() >> 1),
                        (byte) 3, -1, 0);
            } else if (p >= 40 && p <= 100) {
                this.spawnChild(this.world.templates[35],
                        npc.x, npc.y - (npc.getTopOffset() >> 1),
                        2, 0, 0);
            }

            this.spawnChild(this.world.templates[30],
                    npc.x, npc.y - (npc.getTopOffset() >> 1),
                    1, 0, 0);

        }

        // No score while rank is 99 or more or while the player is in state 11. ownsItem8
        // doubles stats[0].
        if (rank < 99) {

            if (this.player.state != 11) {
                this.experience += this.ownsItem8 ? (npc.stats[0] << 1)
                        : npc.stats[0];
            }

        }

        // Pops the enemy up at 240; updateDeath pulls it down until it leaves the screen.
        npc.speedY = -240;
        npc.speedX = 0;

        npc.setAnimation(nextImage);
    }

    /**
     * Applies gravity of 84, then removes the sprite once onScreen is false. A true result means index
     * no longer names it. Removing a type 26 sprite ends the game.
     */
    private final boolean updateDeath(Sprite sprite, int index) {
        sprite.speedY += 84;

        if (!sprite.onScreen) {
            if (sprite.type == 26) {
                this.finishing = true;
            }

            this.world.removeAt(sprite.group, index);
            return true;
        }

        return false;
    }

    private static short[] midpoint(Sprite spriteA, int boxA, Sprite spriteB, int boxB) {

        // Boxes spanning x 0..10 and 6..20 overlap on 6..10, which gives 8.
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

    private boolean hasFlag(Sprite s, int box) {

        int _x0, _x, _x1;
        int _y0, _y, _y1;

        // Samples the box one cell apart plus its last row and column, so every tile under it is
        // checked; a 20-pixel box with 16-pixel cells samples x0, x0 + 16 and x0 + 19.
        _x0 = s.x + s.box.offsetX(box);
        _x1 = _x0 + s.box.width(box) - 1;
        _x = _x0;

        _y0 = s.y + s.box.offsetY(box);
        _y1 = _y0 + s.box.height(box) - 1;
        _y = _y0;

        boolean flag = false;

        while (_x <= _x1) {

            while (_y <= _y1) {

                // The lowest tile bit marks a tile solid for this check.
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

                // Keeps scanning after a match; the result is the same as stopping.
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

    private boolean markTiles(Sprite sprite, int box) {

        int _x0, _x, _x1;
        int _y0, _y, _y1;

        _x0 = sprite.x + sprite.box.offsetX(box);
        _x1 = _x0 + sprite.box.width(box) - 1;
        _x = _x0;

        _y0 = sprite.y + sprite.box.offsetY(box);
        _y1 = _y0 + sprite.box.height(box) - 1;
        _y = _y0;

        boolean flag = false;

        while (_x <= _x1) {

            while (_y <= _y1) {

                // tiles flagged 0x100 are turned into blocks
                if ((this.tileAt(_x, _y) & 0x100) != 0) {
                    // Cleared first, so args[3] below replaces it only when a new block is spawned
                    // outside transformed.
                    this.player.speedY = 0;

                    final int _tx = Painter.toCell(_x, this.world.tileWidth);
                    final int _ty = Painter.toCell(_y, this.world.tileHeight);

                    boolean _mark = true;
                    flag = true;

                    // A type 2 block sprite already standing on the tile stops it breaking, and
                    // the tile becomes 3 instead.
                    Sprite[] _group = this.world.spriteGroups[1];
                    int _i = _group.length;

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

                        // Outside the transformed form the tile is cleared, the rise resumes from
                        // vars[3], and four pieces fly out with bursts.
                        if (!this.transformed) {
                            this.world.setTile(_tx, _ty, -1, 0);
                            this.player.speedY = this.player.vars[3];

                            // four pieces flying out from the tile's quarters
                            Sprite _templ = this.world.templates[36];
                            int _deviation = Painter.random(-1, 2);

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
                            // The transformed form makes it tile 3; template 32 animation 1 clears
                            // that tile when it ends.
                            this.world.setTile(_tx, _ty, 3, 0);

                            spawnChild(this.world.templates[32],
                                    (_tx * this.world.tileWidth) + (this.world.tileWidth >> 1),
                                    (_ty * this.world.tileHeight) + (this.world.tileHeight >> 1),
                                    1, 0, 0);
                        }

                    } else {
                        this.world.setTile(_tx, _ty, 3, 0);
                    }

                    // Every 0x100 tile also gets a template 32 effect at its top centre.
                    spawnChild(this.world.templates[32],
                            (_tx * this.world.tileWidth) + (this.world.tileWidth >> 1),
                            (_ty * this.world.tileHeight),
                            0, 0, 0);
                }

                // Tiles with 0x200 stop the rise and become tile 3.
                if ((tileAt(_x, _y) & 0x200) != 0) {
                    final int _tx = Painter.toCell(_x, this.world.tileWidth);
                    final int _ty = Painter.toCell(_y, this.world.tileHeight);

                    this.player.speedY = 0;
                    this.world.setTile(_tx, _ty, 3, 0);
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

    private boolean checkAdjacent(Sprite npc, int box, int hitState, boolean strongAttack) {
        // Breaks tiles first, then strikes group 1 sprites touching the box; returns true when
        // anything was struck.
        boolean flag = this.markTiles(npc, box);

        Sprite[] _array = this.world.spriteGroups[1];
        int _i = _array.length;

        while (--_i >= 0) {
            final Sprite spr = _array[_i];

            if (Collider.overlaps(spr, 0, npc, box, false)) {

                if (spr.type == 2) {
                    // A resting block is struck: a strong hit tells it direction 1 and sends the
                    // player to hitState, a weak one direction -1.
                    if (spr.state == 2) {
                        spr.nextState = 3;

                        if (strongAttack) {
                            spr.vars[1] = 1;
                            // In transformed the npc's next state is forced to 21 instead of the
                            // given hitState.
                            npc.nextState = (byte) (this.transformed ? 21 : hitState);
                        } else {
                            spr.vars[1] = -1;
                        }

                        flag = true;
                    } else if (spr.state == 1 && strongAttack) {
                        // A kind 3 block in state 1 reacts only to strong hits and pushes the
                        // player down at 336.
                        spr.nextState = 3;
                        spr.vars[1] = 1;
                        npc.nextState = (byte) (this.transformed ? 21 : hitState);
                        npc.speedY = 336;
                    }
                }

                // Type 3 patrols start a step on any touch, and type 4 slots only on strong hits.
                if (spr.type == 3 && spr.state == 2) {
                    spr.nextState = 3;
                }

                if (spr.type == 4
                        && strongAttack && spr.state == 2) {
                    spr.nextState = 3;
                }

            }
        }

        return flag;
    }

    private int tileAt(int worldX, int worldY) {
        final int _xi = Painter.toCell(worldX, this.world.tileWidth);
        final int _yi = Painter.toCell(worldY, this.world.tileHeight);

        int _val = 0;

        // Outside the map it returns 0, the value of an empty tile.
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

    private final void spawnChild(Sprite template, int x, int y,
                                  int animation, int velX, int velY) {
        final Sprite _spr = template.copy();

        _spr.setPosition(x, y);
        _spr.setAnimation(animation);
        _spr.speedX = velX;
        // velY is negated, so callers pass upward speeds as positive values: 528 becomes -528.
        _spr.speedY = -velY;

        this.world.addToGroup(_spr.group, _spr);
    }

    private final void spawnLinked(Sprite template, int x, int y,
                                   int animation, int velX, int velY,
                                   int subtype, Sprite owner, boolean visible) {

        final Sprite _spr = template.copy();

        _spr.setPosition(x, y);
        _spr.setAnimation(animation);
        _spr.speedX = velX;
        _spr.speedY = -velY;
        _spr.subtype = (byte) subtype;

        // A linked sprite starts in state 2 unless it shares its id with owner. A null owner
        // leaves the state the copy already has.
        if (owner != null && _spr.id != owner.id) {
            _spr.setState(2);
        }

        _spr.visible = visible;
        this.world.addToGroup(_spr.group, _spr);

        _spr.link = owner;
    }

    private final void spawnWithGoal(Sprite template, int startX, int startY,
                                     int goalX, int goalY, int animation) {

        final Sprite _spr = template.copy();

        _spr.setPosition(startX, startY);
        // The goal is kept in vars[0] and vars[1], and type 34 sprites steer towards it in
        // updateUnits.
        _spr.vars[0] = goalX;
        _spr.vars[1] = goalY;
        _spr.setAnimation(animation);

        this.world.addToGroup(_spr.group, _spr);
    }

    /**
     * Spawns steps sprites of templates[templateIndex] at the camera-shifted centre, each aimed at one
     * point of a circle. Example: steps 5 gives a step of 72 << 6 = 4608. A steps value that does
     * not divide 360 truncates, and 0 throws ArithmeticException.
     */
    private final void spawnRing(int centerX, int centerY, int steps,
                                int radius, int baseAngle, int animation, int templateIndex) {
        // angles and radius use 6 fractional bits
        final int _step = 360 / steps << 6;
        final int _start = baseAngle << 6;

        final int[][] _array = new int[steps][2];
        int _i = steps;

        while (--_i >= 0) {
            // parametric circle equation
            final int _x = (radius << 6)
                    * FixedMath.sin(_start + _step * _i) >> 6;
            final int _y = (radius << 6)
                    * FixedMath.cos(_start + _step * _i) >> 6;

            _array[_i][0] = centerX + (_x >> 6);
            _array[_i][1] = centerY + (_y >> 6);

            // Each starts at the centre and flies to its goal; type 34 in updateUnits removes it
            // on arrival.
            this.spawnWithGoal(this.world.templates[templateIndex],
                    this.world.camera.left + centerX, this.world.camera.top + centerY,
                    this.world.camera.left + _array[_i][0], this.world.camera.top + _array[_i][1], animation);
        }

    }

    private void updateUnits() {

        // Post-increment wraps the counter: after 4 it goes back to 0.
        if (this.cycleFrame++ >= 4) {
            this.cycleFrame = 0;
        }

        final Sprite[] _array = this.world.spriteGroups[9];

        // Runs backwards so removeAt does not skip sprites.
        for (int _i = _array.length - 1; _i >= 0; _i--) {

            final Sprite _entity = _array[_i];

            switch (_entity.type) {

                case 29: {

                    // Animation 0 marks a level-up and holds while levelingUp and no pickup wait
                    // runs.
                    if (_entity.animation == 0) {

                        if (this.levelingUp && this.waitCount == 0) {
                            _entity.nextFrame();

                            this.player.visible = true;
                        } else if (_entity.animate()) {
                            this.world.removeAt(9, _i);
                        }

                    } else if (_entity.animate()) {

                        if (_entity.animation == 7) {
                            // Animation 7, spawned by drawHud at the end of the drain, bursts into
                            // two rings of five type 34 sprites at HUD point 7, 10, whose arrival
                            // ends the level-up.
                            this.spawnRing(7, 10, 5, 7, 270, 1, 34);
                            this.spawnRing(7, 10, 5, 3, 306, 2, 34);
                        }

                        this.world.removeAt(9, _i);
                    }

                }
                break;

                case 30: {
                    _entity.move();

                    if (_entity.animate()) {
                        this.world.removeAt(9, _i);
                    }
                }
                break;

                case 31: {
                    // Animations below 3 pause while levelingUp.
                    if (_entity.animation < 3) {
                        if (!this.levelingUp) {
                            if (_entity.animate()) {
                                this.world.removeAt(9, _i);
                            }
                        }
                    } else {
                        _entity.move();

                        if (_entity.animate()) {
                            this.world.removeAt(9, _i);
                        }
                    }
                }
                break;

                case 32: {
                    if (_entity.animate()) {
                        if (_entity.animation == 1) {
                            // Animation 1 clears the tile it covers when it ends.
                            this.world.setTile(_entity.x / this.world.tileWidth,
                                    _entity.y / this.world.tileHeight, 0, 0);
                        }

                        this.world.removeAt(9, _i);
                    }
                }
                break;

                case 33: {

                    if (_entity.subtype == 1) {
                        this.effectsActive = true;
                    }

                    // All type 33 sprites share cycleFrame.
                    _entity.setAnimationAt(0, this.cycleFrame);
                }
                break;

                case 34: {
                    // A gap of 40 moves 20, then 10, 5, 2, 1, 1 and 1; a gap of 1 uses the divisor
                    // 1.
                    if (_entity.animation < 3) {
                        // move halfway towards the goal each frame
                        _entity.speedX = (_entity.vars[0] - _entity.x)
                                / (Math.abs(_entity.vars[0] - _entity.x) == 1 ? 1 : 2) << 6;
                        _entity.speedY = (_entity.vars[1] - _entity.y)
                                / (Math.abs(_entity.vars[1] - _entity.y) == 1 ? 1 : 2) << 6;

                        // The arrival of any ring sprite shows the item icon again and ends
                        // levelingUp.
                        if (_entity.speedX == 0 && _entity.speedY == 0) {
                            this.world.destroy(_entity);
                            this.showItemIcon = true;
                            this.levelingUp = false;
                        }
                    } else if (_entity.animate()) {
                        this.world.removeAt(9, _i);
                    }

                    _entity.move();

                }
                break;

                case 35: {

                    switch (_entity.animation) {
                        case 0: {

                            // Animation 0 is a coin block: each strike advances step and sparks at
                            // the box of that step; the fifth strike takes it and its map entry.
                            if (isStruck(_entity)) {
                                _entity.step++;
                                this.spawnChild(this.world.templates[29],
                                        _entity.x + _entity.box.offsetX(_entity.step),
                                        _entity.y + _entity.box.offsetY(_entity.step),
                                        1, 0, 0);

                                if (_entity.step >= 5) {
                                    this.world.removeAt(9, _i);
                                    this.world.markEntriesUsed(_entity.tileX,
                                            _entity.tileY);
                                    this.coinCount++;
                                }
                            } else if (Collider.overlaps(_entity, 0, this.player, 0, false)
                                    && this.player.state != 11) {
                                // Touching it holds the last frame; otherwise it loops every frame
                                // but the last.
                                _entity.setAnimationAt(_entity.animation,
                                        _entity.frames[_entity.animation].length - 1);
                            } else {
                                _entity.playRange(0,
                                        _entity.frames[_entity.animation].length - 2);
                            }

                        }
                        break;

                        case 1: {

                            // Animation 1 is a flying coin: subtype 0 pays once gravity of 42
                            // turns it downwards, others once it turns upwards.
                            if (_entity.subtype == 0) {

                                _entity.speedY += 42;

                                if (_entity.speedY > 0) {
                                    this.coinCount++;
                                    this.world.removeAt(9, _i);
                                }

                            } else {
                                _entity.speedY -= 42;

                                if (_entity.speedY < 0) {
                                    this.coinCount++;
                                    this.world.destroy(_entity);
                                }

                            }

                            _entity.move();
                            _entity.nextFrame();

                        }
                        break;

                        // Animation 2 is a dropped coin: five strikes take it, touching resets the
                        // count, and on support it blinks from step 25 and vanishes at 40.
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
                                _entity.step = 0;
                                _entity.setAnimationAt(_entity.animation,
                                        _entity.frames[_entity.animation].length - 1);
                                break;
                            }

                            if (!this.world.isUnsupported(_entity, new int[]{9})) {
                                _entity.speedX = 0;

                                _entity.step++;

                                // blink before vanishing
                                if (_entity.step >= 25) {
                                    _entity.visible = _entity.step % 4 != 0;
                                }

                                if (_entity.step >= 40) {
                                    this.world.removeAt(9, _i);
                                }
                            }

                            // Gravity of 84 per frame, the same as in updateDeath and for type 36
                            // pieces.
                            _entity.speedY += 84;

                            this.world.moveAndCollide(_entity, null, false);

                            _entity.playRange(0, _entity.frames[_entity.animation].length - 2);

                        }
                        break;

                        default:
                            break;
                    }
                }
                break;

                case 36: {
                    // Animations below 4 are flying pieces under gravity; the others are fixed
                    // bursts.
                    if (_entity.animation < 4) {
                        _entity.move();
                        _entity.nextFrame();
                        _entity.speedY += 84;

                        // Pieces are removed once camera.isOutside returns true for them.
                        if (this.world.camera.isOutside(_entity)) {
                            this.world.removeAt(9, _i);
                        }
                    } else {
                        if (_entity.animate()) {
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
                    // clearedCount 7 shows frame 2 on ranks 0 and 1 and frame 1 on rank 2, and leaves
                    // rank 3 untouched.
                    if (_entity.subtype * 3 <= this.clearedCount) {
                        _entity.setAnimationAt(_entity.subtype,
                                this.clearedCount / 3 > _entity.subtype
                                        ? 2 : this.clearedCount % 3);
                    }

                    // trackedSprite becomes the slot that holds mapSelection. With no match it keeps its
                    // previous value.
                    if (this.mapSelection / 3 == _entity.subtype) {
                        this.trackedSprite = _entity;
                    }

                }
                break;

                default:
                    break;
            }
        }
    }

    private boolean canEnter(int mask) {
        // Pressed this tick; canHold uses the held state instead.
        if (this.active && GameCanvas.isPressed(mask)) {
            return true;
        }

        return false;
    }

    private boolean canHold(int mask) {
        if (this.active && GameCanvas.isHeld(mask)) {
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

    private final void moveUnit(Sprite a, Sprite b) {

        final int _ox, _oy, _nx, _ny, _top1, _bottom2;
        _ox = a.x;
        _oy = a.y;
        // Target pixel position after this tick's speed.
        _nx = FixedMath.fromFixed(a.fixedX + a.speedX);
        _ny = FixedMath.fromFixed(a.fixedY + a.speedY);
        _top1 = a.y + a.box.offsetY(0);

        // Bottom pixel row of b's box 0.
        _bottom2 = b.y + b.box.bottom(0) - 1;

        // b stands one pixel above a's top: a moves and b slides by the same pixel delta in 1/64
        // units.
        if (Collider.overlaps(b, 0, a, 1, true) && _bottom2 == _top1 - 1) {
            // b rests on top of a and is carried along
            a.move();

            this.world.slide(b, this.hitOut, false,
                    (_nx - _ox) << 6, (_ny - _oy) << 6);
        } else {

            // Otherwise only upward motion of a matters: a rising a lifts b by the overlap.
            if (_ny >= _oy) {
                return;
            }

            a.move();

            if ((_top1 > _bottom2) && (Collider.overlaps(a, 0, b, 0, true))) {
                this.world.slide(b, this.hitOut, false, 0,
                        (_ny + a.box.offsetY(0) - 1 - _bottom2) << 6);
            }
        }

        // This is reached only after a.move(), since the early return skips both.
        a.translate(-a.speedX, -a.speedY);
    }

	private final void stepSprite(Sprite sprite, int index) {
		sprite.stateTime++;
		// Carries a standing player, as updateThrower does.
		if(sprite.carriesPlayer && player.state != 11 && sprite.state != 0) {
			moveUnit(sprite, player);
			player.setPosition(player.x, player.y);
		}
		// The sprite update runs before the state step, so a state queued below starts moving on
		// the next tick.
		sprite.update();
		
		// keep applying pending state changes until none is left
		do {
			if(sprite.nextState != -1) {
				sprite.state = sprite.nextState;
				sprite.nextState = -1;
				sprite.stateTime = 0;
				switch(sprite.state) {
				case 0: {
					// The low nibble picks behaviour through 1 << bits: bits 3 gives mask 8, which
					// sets timers[0] to 3 and the next state to 2.
					int bits = Painter.extractBits(sprite.subtype, 15, 0);
					if(bits == 0) {
						// Subtype 0 has no behaviour and keeps state -1.
						sprite.state = -1;
						break;
					}
					int mask = 1 << bits;
					if(Painter.hasBits(mask, 1064)) sprite.timers[0] = 3;
					else if(Painter.hasBits(mask, 2128)) sprite.timers[0] = 4;
					else if(Painter.hasBits(mask, 258)) sprite.timers[0] = 1;
					else if(Painter.hasBits(mask, 516)) sprite.timers[0] = 2;
					if(Painter.hasBits(mask, 30)) sprite.nextState = 2;
					else if(Painter.hasBits(mask, 3968)) sprite.nextState = 1;
					if(Painter.hasBits(mask, 96)) sprite.setAnimationAt(sprite.animation, 1);
					// The high nibble is the travel distance in cells.
					sprite.stats[1] = (short)Painter.extractBits(sprite.subtype, 240, 4);
					break;
				}
				case 2:
					sprite.speedX = 0;
					sprite.speedY = 0;
					break;
				case 3: {
					// timers[0] is the direction: 1 << timers[0] inside mask 6, timers 1 or 2,
					// travels sideways, others vertically.
					int direction = 1 << sprite.timers[0];
					if(Painter.hasBits(direction, 6)) {
						int tile = sprite.x / world.tileWidth;
						// vars[0] is an acceleration of 24 in 1/64 units towards the far end;
						// stats[1] becomes the target pixel, the centre of the cell distance cells
						// away or of the start cell.
						sprite.vars[0] = (Painter.hasBits(direction, 4) ? tile == sprite.tileX : tile != sprite.tileX) ? -24 : 24;
						sprite.stats[1] = (short)((Painter.hasBits(direction, 4) && sprite.vars[0] < 0 ? sprite.tileX - Painter.extractBits(sprite.subtype, 240, 4) :
							!Painter.hasBits(direction, 4) && sprite.vars[0] > 0 ? sprite.tileX + Painter.extractBits(sprite.subtype, 240, 4) : sprite.tileX) * world.tileWidth + (world.tileWidth >> 1));
						break;
					}
					int tile = sprite.y / world.tileHeight;
					sprite.vars[0] = (Painter.hasBits(direction, 16) ? tile == sprite.tileY : tile != sprite.tileY) ? -24 : 24;
					sprite.stats[1] = (short)(((Painter.hasBits(direction, 16) && sprite.vars[0] < 0 ? sprite.tileY - Painter.extractBits(sprite.subtype, 240, 4) :
						!Painter.hasBits(direction, 16) && sprite.vars[0] > 0 ? sprite.tileY + Painter.extractBits(sprite.subtype, 240, 4) : sprite.tileY) + 1) * world.tileHeight);
					break;
				}
				case 5:
					if(sprite.timers[0] == 4) {
						// Children with timers[0] 4 enter from below the map rising at 192, others
						// from above falling.
						sprite.setPosition(sprite.x, world.mapHeight + world.tileHeight);
						sprite.speedY = -192;
					} else {
						sprite.setPosition(sprite.x, -world.tileHeight);
						sprite.speedY = 192;
					}
					break;
				default:
					break;
				}
			}
			switch(sprite.state) {
			case 0:
				// State 0 emits a copy in state 5 every 20 ticks at the far edge.
				if(sprite.stateTime >= 20) {
					Sprite projectile;
					(projectile = sprite.copy()).nextState = 5;
					if(sprite.timers[0] == 4) {
						projectile.setPosition(sprite.x, world.mapHeight + world.tileHeight);
					} else {
						projectile.setPosition(sprite.x, -world.tileHeight);
					}
					world.addSprite(projectile);
					projectile.setAnimation(sprite.animation);
					sprite.stateTime = 0;
				}
				break;
			case 1: {
				int bits = Painter.extractBits(sprite.subtype, 15, 0);
				// Subtypes above 7 wait for visitMap; the others start when the player stands
				// exactly on top.
				if(bits > 7) {
					if(visitMap[sprite.stats[0]][bits - 7] == 1) sprite.nextState = 3;
					break;
				}
				if(Collider.overlaps(sprite, 1, player, 0, false) && sprite.y + sprite.box.offsetY(0) == player.y + player.box.bottom(0)) {
					sprite.nextState = 4;
				}
				break;
			}
			case 2: {
				int bits = Painter.extractBits(sprite.subtype, 15, 0);
				// Rests 4 ticks, then travels in state 3.
				if(sprite.stateTime >= 4 && bits <= 7) {
					sprite.nextState = 3;
					break;
				}
				if(bits > 7 && (visitMap[sprite.stats[0]][bits - 7] == 1 || sprite.x / world.tileWidth != sprite.tileX || sprite.y / world.tileHeight != sprite.tileY)) {
					sprite.nextState = 3;
				}
				break;
			}
			case 3: {
				int direction = 1 << sprite.timers[0];
				if(Painter.hasBits(direction, 6)) {
					// Within 12 pixels of the target it brakes by vars[0]; before that it
					// accelerates to at most 192, and it snaps on reaching or passing the target.
					if(Math.abs(sprite.x - sprite.stats[1]) <= 12) sprite.speedX -= sprite.vars[0];
					else if(Math.abs(sprite.speedX) < 192) sprite.speedX = Painter.clamp(sprite.speedX + sprite.vars[0], -192, 192);
					if((sprite.speedX < 0)? (sprite.x <= sprite.stats[1]) : (sprite.x >= sprite.stats[1])) {
						sprite.setPosition(sprite.stats[1], sprite.y);
						sprite.nextState = 2;
					}
					break;
				}
				// The vertical case does the same with the bottom of box 0.
				if(Math.abs(sprite.y + sprite.box.bottom(0) - sprite.stats[1]) <= 12) sprite.speedY -= sprite.vars[0];
				else if(Math.abs(sprite.speedY) < 192) sprite.speedY = Painter.clamp(sprite.speedY + sprite.vars[0], -192, 192);
				if((sprite.speedY < 0)? (sprite.y + sprite.box.bottom(0) <= sprite.stats[1]) : (sprite.y + sprite.box.bottom(0) >= sprite.stats[1])) {
					sprite.setPosition(sprite.x, sprite.stats[1] - sprite.box.bottom(0));
					sprite.nextState = 2;
				}
				break;
			}
			case 4:
				updatePrepareState(sprite, index);
				break;
			case 5:
				// A child that has crossed to the far edge is removed.
				if((sprite.timers[0] == 4)? sprite.y < -world.tileHeight :
			       sprite.y >= world.mapHeight + world.tileHeight) world.removeAt(sprite.group, index);
				break;
			default:
				break;
			}
		} while(sprite.nextState != -1);
	}

	private final void showMessage(int type) {
		// Text comes from s.pak entry 0; only type 4 sets text and stage 1.
		String[] lines = Painter.split(Painter.readPakEntry("/s.pak", 0), '\n');
		menu = new Panel(0, GameCanvas.screenWidth - (world.tileWidth << 1) - 4, GameCanvas.screenHeight - world.tileHeight * 2, -1, 0, 0, 2);
		Object pending = null;
		switch(type) {
		case 4: {
			stage = 1;
			String text = lines[5];
			menu.setText(text);
			break;
		}
		default:
			break;
		}
	}

	private final int checkMenuResult() {
		// Mask 65536 on a finished panel checks the answer; mask 131072 gives 2, and nothing
		// pressed gives 0.
		if(menu.isDone() && GameCanvas.isPressed(65536)) {
			final Cell[] cancel = GameCanvas.sprites;
			GameCanvas.clearSprites();
			// The soft keys are cleared while checking and put back unless the answer is accepted.
			if(Painter.compareText(hintTitle, hintBody) == 1) {
				// With stage above 1, each match is added to the saved counter. The result is 1
				// only once that counter reaches stage.
				if(stage > 1) {
					GameCanvas.byteValues[0][prevState]++;
					GameCanvas.saveData(0);
					final byte left = GameCanvas.byteValues[0][prevState];
					if(left < stage) {
						menu.setText(new StringBuffer().append(hintLines[0]).append(left).append(hintLines[1]).append(stage - left).append(hintLines[2]).toString());
						GameCanvas.sprites = cancel;
						return 0;
					}
				}
				return 1;
			}
			GameCanvas.sprites = cancel;
			return 0;
		}
		if(!GameCanvas.isPressed(131072)) return 0;
		return 2;
	}

	private final void paintMenu(Graphics g) {
		final int w = (GameCanvas.screenWidth + world.tileWidth - 1) / world.tileWidth;
		final int h = (GameCanvas.screenHeight + world.tileHeight - 1) / world.tileHeight;

		Painter.fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16617985);
		drawFrame(g, display.tiles[2], display.tiles[3], w - 2, h - 3, 0, 0, -12864513);
		menu.draw(g, world.tileWidth + 2, world.tileHeight);
	}

	private final void paintOverlay(Graphics g) {
		final int w = (GameCanvas.screenWidth + world.tileWidth - 1) / world.tileWidth;
		final int h = (GameCanvas.screenHeight + world.tileHeight - 1) / world.tileHeight;

		Painter.fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16617985);
		drawFrame(g, display.tiles[2], display.tiles[3], w - 2, h - 3, 0, 0, -12864513);
		// Centred on the screen.
		overlay.draw(g, GameCanvas.screenWidth - overlay.width >> 1, GameCanvas.screenHeight - overlay.height >> 1);
	}

	/** A block the player stepped on waits a few ticks, then starts its move (state 3). */
	private final void updatePrepareState(Sprite sprite, int index) {
		// 8 ticks after the player stepped on it.
		if (sprite.stateTime >= 8) {
			sprite.nextState = 3;
		}
	}

    /** True while the player's attack box touches box 0 of the sprite, as in updateAttacks. */
    private boolean isStruck(Sprite sprite) {
        return (isFlagSet(player, 32768) || powerActive) && Collider.overlaps(sprite, 0, player, 1, false);
    }
}
