public final class GameScreen implements Renderable, Tickable {
    public int startCountdown;
    public int finishTimer;
    public int cameraX;
    public int continueTimer;
    public int cameraY;
    public int phase;
    public int nextPhase;
    public Collider world;
    private byte stageMode;
    private int energyTicks;
    private byte waitCount;
    private boolean started;
    private boolean transformed;
    private boolean usedItem4;
    private boolean gameOver;
    private boolean waiting;
    private boolean ownsItem6;
    private boolean ownsItem7;
    private boolean ownsItem5;
    private boolean ownsItem8;
    private boolean ownsItem10;
    private boolean halfPrice;
    /** Level ids of the checkpoints; every fourth one opens with a story scene. */
    private int[] checkpointLevels;
    public byte levelIndex;
    public byte clearedCount;
    private int levelId;
    private byte levelType;
    public Actor player;
    public Actor target2;
    private int health;
    private int maxHealth;
    private int energy;
    public static int rank;
    private int bonusC;
    private int bonusD;
    private int runScore;
    private int runKills;
    private int agility;
    private int spawnX;
    private int spawnY;
    private int scrollX;
    private int scrollY;
    private int viewWidth;
    private int viewHeight;
    private int coinCount;
    private int mapX;
    private int mapY;
    private int continueSeconds;
    private boolean firstFrame;
    private boolean redrawAll;
    private int[][] effects;
    private int[][] visitMap;
    private int effectCount;
    private int effectTimer;
    private boolean effectsActive;
    private TextBox dialogPanel;
    private TextBox overlay;
    private String[] dialogLines;
    private int dialogIndex;
    private int storyIndex;
    private int helpIndex;
    private String[] labels;
    private int menuCursor;
    private int page;
    private int mode;
    private int columnCount;
    private int[] equipSlots;
    private boolean finishing;
    private String hintText;
    private String titleText;
    private int[] shopPrices;
    private int[] shopStock;
    private Overlay inputHandler;
    private static int pendingArg;
    private static int pendingMode = -1;
    private int maxPages;
    private int menuCenterY;
    public ImageBank display;
    private int pendingItems;
    private int activeBonuses;
    private int menuX;
    private int menuY;
    private boolean menuOpen;
    private int menuIndex;
    private boolean alarmed;
    private boolean hudVisible;
    private boolean pauseShown;
    private int barFill;
    private int barWidth;
    private int barMax;
    private final int[] hitOut = {0};
    private boolean active = true;
    private TextBox menu;
    private String hintTitle;
    private String hintBody;
    private String[] hintLines;
    private byte prevState;
    private byte stage;

    public GameScreen() {
        // This clears any leftover interrupt so that the first state 1 tick does not go straight
        // to state 4.
        GameEngine.interrupted = false;
        // Index 9 is the last checkpoint and also the marker for "no stage running". State 0
        // branches on it, and phase 2 only scrolls the view below it.
        levelIndex = 9;
        dialogPanel = null;
        checkpointLevels = new int[]{0, 3, 7, 9, 12, 15, 18, 20, 25, 26};
        levelId = checkpointLevels[levelIndex];
    }

    /** Starts a new run or restores the saved one. */
    private void loadSave() {
        equipSlots = new int[4];
        // Flag 22 at 0 means there is no saved run. Confirming overlay type 0 sets it to 1 before
        // saving.
        if (GameEngine.getFlag(22) == 0) {
            startCountdown = 40;
            rank = 1;
            maxHealth = 20;
            health = maxHealth;
            runScore = 0;
            runKills = 0;
            bonusC = 4;
            helpIndex = 0;
        } else {
            rank = GameEngine.getValue(5);
            health = GameEngine.getValue(1);
            maxHealth = GameEngine.getValue(2);
            mapX = GameEngine.getCoordinate(0);
            mapY = GameEngine.getCoordinate(1);
            // This needs player to be set. State 0 creates it from the level data before state 1
            // calls loadSave.
            player.setPosition(mapX, mapY);
            coinCount = GameEngine.getValue(3);
            agility = GameEngine.getValue(6);
            bonusC = GameEngine.getValue(12);
            bonusD = GameEngine.getValue(13);
            energy = GameEngine.getValue(4);
            // Integer division runs before the multiply, so energy is counted in steps of 5.
            // Energy 47 gives 9 * 15 = 135 ticks, and energy 100 gives 300.
            energyTicks = energy / 5 * 15;
            usedItem4 = GameEngine.getFlag(23) == 1;
            ownsItem6 = GameEngine.getFlag(25) == 1;
            ownsItem7 = GameEngine.getFlag(26) == 1;
            ownsItem5 = GameEngine.getFlag(27) == 1;
            ownsItem8 = GameEngine.getFlag(28) == 1;
            ownsItem10 = GameEngine.getFlag(29) == 1;
            halfPrice = GameEngine.getSetting(4) != 0;
        }
        updateView(false);
        refreshStats();
        finishing = false;
        // An empty array lets loops over effects run without a null check.
        effects = new int[0][];
        firstFrame = true;
        redrawAll = true;
        gameOver = false;
        alarmed = false;
        visitMap = new int[5][5];
        shopPrices = new int[5];
        shopStock = new int[5];
    }

    public final void enterState() {
        // State 3 has no break, so leaving state 3 reopens the menu and also clears the loading
        // flag from the state 4 case.
        switch (GameEngine.previousState) {
            case 3:
                GameEngine.setLoading(false);
                GameEngine.enterMenu(2, 100, 100);
            case 4:
                GameEngine.setLoading(false);
                break;
            default:
                break;
        }
        GameEngine.clearSoftKeys();
        TextBox panel;
        switch (GameEngine.state) {
            case 0:
                {
                    if (!GameEngine.resourcesLoaded) {
                        GameEngine.loadResources();
                    }
                    if (world == null) {
                        world = new Collider();
                    }
                    reset();
                    Resources.openPack("/main.pak");
                    display = new ImageBank();
                    for (int i1 = 0; i1 < 4; i1++) {
                        display.add(Resources.loadImage(i1));
                    }
                    Resources.closePack();
                    short[][] ss = world.loadLevel(levelId, Resources.loadProgress, 100);
                    world.placeObjects(ss, 2, 2);
                    int length = ss.length;
                    // This walks the level objects from last to first. The first entry found with
                    // type 0 becomes the player, and an empty array places no player.
                    while (--length >= 0) {
                        new StringBuffer().append("spriteList").append(ss.length).toString();
                        if (ss[length][0] != 0) {
                            continue;
                        }
                        player = spawnFromData(ss[length]);
                        // The player stands 5 pixels above the bottom of the tile row below tileY.
                        // With tileY 3 and tiles 16 high, y is 4 * 16 - 5 = 59.
                        player.setPosition(player.tileX * world.tileWidth, (player.tileY + 1) * world.tileHeight - 5);
                        phase = 0;
                        if (GameEngine.getFlag(22) != 0) {
                            player.setAction(21);
                            setViewport(player.x, player.y);
                        }
                        break;
                    }
                    ensureCanvas();
                    GameEngine.setLoading(false);
                    break;
                }
            case 1:
                {
                    GameEngine.renderMode = 1;
                    buildMenuButtons();
                    Resources.openPack("/talk.pak");
                    labels = Resources.split(Resources.readEntry("/talk.pak", 15), '\n');
                    Resources.closePack();
                    switch (phase) {
                        case 0:
                            {
                                loadSave();
                                // This applies only to a saved run whose level is a checkpoint.
                                // Every checkpoint clears the start countdown, but only indices 0,
                                // 4 and 8 open a story scene.
                                int length = checkpointLevels.length;
                                while (--length >= 0) {
                                    if (levelId == checkpointLevels[length] && GameEngine.getFlag(22) != 0) {
                                        if (length % 4 == 0) {
                                            // The story entry is length / 4 * 2 + 3, so checkpoint
                                            // 0 maps to entry 3, checkpoint 4 to entry 5, and
                                            // checkpoint 8 to entry 7.
                                            storyIndex = length / 4 * 2 + 3;
                                            GameEngine.setState(5);
                                        }
                                        startCountdown = 0;
                                    }
                                }
                                nextPhase = 2;
                                Resources.loadProgress = 100;
                                return;
                            }
                        default:
                            Resources.loadProgress = 100;
                            return;
                    }
                }
            case 2:
                {
                    buildMenuButtons();
                    activeBonuses = GameEngine.getFlag(0);
                    clearedCount = GameEngine.getFlag(21);
                    // One pending item is counted for every three cleared levels, so 7 cleared
                    // levels give 2.
                    pendingItems = clearedCount / 3;
                    // Three nodes sit at quarter heights, 10 pixels higher. A screen 320 high puts
                    // them at y = 70, 150 and 230.
                    int i1 = Tickable.SCREEN_HEIGHT / 4;
                    for (int i2 = 0; i2 < 3; i2++) {
                        addNode(world.templates[40], Tickable.SCREEN_WIDTH >> 1, i1 * (i2 + 1) - 10, 3, i2);
                    }
                    spawnChild(world.templates[39], Tickable.SCREEN_WIDTH >> 1, 0, 0, 0, 0);
                    menuCenterY = Tickable.SCREEN_HEIGHT >> 1;
                    break;
                }
            case 3:
                labels = Resources.split(Resources.readEntry("/main.pak", 4), '\n');
                GameEngine.enterMenu(2, 100, 100);
                break;
            case 4:
                labels = Resources.split(Resources.readEntry("/main.pak", 4), '\n');
                buildMenuButtons();
                break;
            case 5:
                {
                    Resources.openPack("/talk.pak");
                    labels = Resources.split(Resources.readEntry("/talk.pak", 15), '\n');
                    Resources.closePack();
                    dialogIndex = 0;
                    GameEngine.setLoading(false);
                    // The panel leaves one tile on each side plus 4 pixels, and is two and a half
                    // font lines high.
                    this.dialogPanel = new TextBox(1, Tickable.SCREEN_WIDTH - world.tileWidth * 2 - 4, Resources.fontHeight * 5 / 2, -16777216, -3158065, 0, 1);
                    // The last mask is the same one the confirm checks use elsewhere.
                    this.dialogPanel.keyMasks = new int[]{4100, 8448, 16400, 327712};
                    dialogLines = Resources.split(Resources.readEntry("/talk.pak", storyIndex), '\n');
                    panel = this.dialogPanel;
                    panel.selectedIndex = -1;
                    break;
                }
            case 6:
                {
                    // This is the number of tile rows, rounded up, that cover the screen, minus
                    // two. A height of 330 with 16-pixel tiles gives 21 - 2 = 19 rows.
                    int i1 = (Tickable.SCREEN_HEIGHT + world.tileHeight - 1) / world.tileHeight - 2;
                    this.dialogPanel = new TextBox(2, Tickable.SCREEN_WIDTH - (world.tileWidth << 1) - 4, i1 * world.tileHeight, -1, -3158065, 0, 1);
                    this.dialogPanel.setText(Resources.decodeText(Resources.readEntry("/talk.pak", helpIndex)));
                    panel = this.dialogPanel;
                    panel.selectedIndex = -1;
                    break;
                }
            case 7:
                labels = Resources.split(Resources.readEntry("/main.pak", 4), '\n');
                buildMenuButtons();
                // The nine-second countdown is 9 * 15 = 135 ticks.
                continueSeconds = 9;
                continueTimer = continueSeconds * 15;
                break;
            case 8:
                {
                    buildMenuButtons();
                    Resources.openPack("/talk.pak");
                    this.dialogPanel = new TextBox(1, Tickable.SCREEN_WIDTH - (world.tileWidth << 1), world.tileHeight * 4, -16777216, -3158065, 0, 2);
                    overlay = new TextBox(1, Tickable.SCREEN_WIDTH - (world.tileWidth << 1), world.tileHeight * 4, -16777216, -3158065, 0, 1);
                    labels = Resources.split(Resources.readEntry("/talk.pak", 13), '\n');
                    this.dialogPanel.selectedIndex = -1;
                    overlay.selectedIndex = -1;
                    page = 1;
                    break;
                }
            case 9:
                buildMessage(1);
                buildMenuButtons();
                break;
            case 10:
                buildMessage(0);
                buildMenuButtons();
                break;
            case 11:
                buildMessage(4);
                buildMenuButtons();
                break;
            case 12:
                buildMessage(3);
                buildMenuButtons();
                break;
            case 13:
                buildMenuButtons();
                overlay = new TextBox(1, Tickable.SCREEN_WIDTH - (world.tileWidth << 1), world.tileHeight * 4, -16777216, -3158065, 0, 1);
                labels = Resources.split(Resources.readEntry("/talk.pak", 13), '\n');
                overlay.setText(labels[37]);
                panel = overlay;
                panel.selectedIndex = -1;
                break;
            default:
                break;
        }
        Resources.loadProgress = 100;
    }

    /** Adds the soft keys of the current state. */
    private static void buildMenuButtons() {
        Resources.openPack("/menu.pak");
        String okText = "\u786e\u5b9a";
        String backText = "\u8fd4\u56de";
        String menuText = "\u83dc\u5355";
        String propertyText = "\u5c5e\u6027";
        String nextText = ">>";
        String prevText = "<<";
        Resources.closePack();
        // All keys share one width, taken from a fixed label plus 2 pixels, so the keys line up.
        int keyWidth = Resources.stringWidth("\u7ee7\u7eed") + 2;
        int keyHeight = Resources.fontHeight;
        int width = Tickable.SCREEN_WIDTH;
        int height = Tickable.SCREEN_HEIGHT;
        SoftKey lastKey;
        int lastWidth;
        int lastHeight;
        int lastX;
        int lastY;
        int areaWidth;
        int areaHeight;
        int anchor;
        // States not listed get no soft keys. State 4 gets only the back key.
        switch (GameEngine.state) {
            case 1:
                GameEngine.addSoftKey(new SoftKey(SoftKey.LEFT, menuText), keyWidth, keyHeight, 0, 0, width, height, 36);
                lastKey = new SoftKey(SoftKey.RIGHT, propertyText);
                break;
            case 2:
                GameEngine.addSoftKey(new SoftKey(SoftKey.CONFIRM, okText), keyWidth, keyHeight, 0, 0, width, height, 36);
                lastKey = new SoftKey(SoftKey.CANCEL, backText);
                break;
            case 4:
                lastKey = new SoftKey(SoftKey.CANCEL, backText);
                break;
            case 7:
                GameEngine.addSoftKey(new SoftKey(SoftKey.LEFT, "\u7ee7\u7eed"), keyWidth, keyHeight, 0, 0, width, height, 36);
                lastKey = new SoftKey(SoftKey.RIGHT, "\u9000\u51fa");
                break;
            // The shop needs four keys, so it adds all of them and returns before the shared
            // two-key ending.
            case 8:
                GameEngine.addSoftKey(new SoftKey(SoftKey.CONFIRM, okText), keyWidth, keyHeight, 0, 0, width, height, 36);
                GameEngine.addSoftKey(new SoftKey(SoftKey.CANCEL, backText), keyWidth, keyHeight, 0, 0, width, height, 40);
                GameEngine.addSoftKey(new SoftKey(SoftKey.NEXT, nextText), keyWidth, keyHeight, 0, 0, width, height, 10);
                lastKey = new SoftKey(SoftKey.PREV, prevText);
                lastWidth = keyWidth;
                lastHeight = keyHeight;
                lastX = 0;
                lastY = 0;
                areaWidth = width;
                areaHeight = height;
                anchor = 6;
                GameEngine.addSoftKey(lastKey, lastWidth, lastHeight, lastX, lastY, areaWidth, areaHeight, anchor);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                GameEngine.addSoftKey(new SoftKey(SoftKey.CONFIRM, okText), keyWidth, keyHeight, 0, 0, width, height, 36);
                lastKey = new SoftKey(SoftKey.CANCEL, backText);
                break;
            default:
                return;
        }
        lastWidth = keyWidth;
        lastHeight = keyHeight;
        lastX = 0;
        lastY = 0;
        areaWidth = width;
        areaHeight = height;
        anchor = 40;
        GameEngine.addSoftKey(lastKey, lastWidth, lastHeight, lastX, lastY, areaWidth, areaHeight, anchor);
    }

    /** Queues a dialog that is opened on the next update. */
    public static void queueMode(int mode) {
        // Only one queued dialog is kept, and a later call replaces an earlier one. The value -1
        // means none is queued.
        pendingMode = mode;
        pendingArg = 0;
    }

    public final void updateState() {
        // Input stays off until the overlay returns a result.
        if (pendingMode != -1) {
            inputHandler = new Overlay((byte) pendingMode, pendingArg);
            pendingMode = -1;
            pendingArg = 0;
            GameEngine.inputEnabled = false;
        }
        if (inputHandler != null) {
            int result;
            // A poll result of 0 means the overlay is still open. While any overlay exists, the
            // rest of updateState is skipped every tick.
            if ((result = inputHandler.poll()) != 0) {
                // These labels replace a shared tail. Breaking out of "handled" skips the state
                // change, "changeState" uses nextState, and "resume" switches to state 1. Types 3
                // and 4 fall through the switch and change rank first.
                handled: {
                    int nextState;
                    changeState: {
                        resume: {
                            int newRank;
                            switch (inputHandler.type) {
                                case 0:
                                    if (result == 2) {
                                        GameEngine.switchScreen(2);
                                        break handled;
                                    }
                                    if (result == 1) {
                                        GameEngine.stopSound();
                                        GameEngine.setFlag(22, 1);
                                        GameEngine.saveRecord(1);
                                        nextState = 0;
                                        break changeState;
                                    }
                                    break handled;
                                case 1:
                                    if (result == 1) {
                                        GameEngine.setState(1);
                                        halfPrice = true;
                                        continueGame();
                                        break handled;
                                    }
                                    if (result == 2) {
                                        GameEngine.setState(0);
                                        transformed = false;
                                        setViewport(player.x, player.y);
                                        saveStats();
                                        levelIndex = 9;
                                        levelId = checkpointLevels[levelIndex];
                                    }
                                    break handled;
                                case 2:
                                    // Only result 1 goes on. Result 2 or any other nonzero value
                                    // closes the overlay and leaves the state as it is.
                                    if (result == 2 || result != 1) {
                                        break handled;
                                    }
                                    GameEngine.stopSound();
                                    coinCount += 4000;
                                    GameEngine.setValue(3, coinCount);
                                    GameEngine.saveRecord(1);
                                    break resume;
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
                            bonusD = bonusC;
                            applyRank();
                            saveStats();
                            GameEngine.stopSound();
                        }
                        nextState = 1;
                    }
                    GameEngine.setState(nextState);
                }
                inputHandler = null;
                GameEngine.interrupted = false;
                GameEngine.inputEnabled = true;
            }
            return;
        }
        states: switch (GameEngine.state) {
            case 0:
                if (levelIndex == 9) {
                    GameEngine.setState(GameEngine.getFlag(22) == 0 ? 6 : 2);
                    return;
                }
                GameEngine.setState(1);
                return;
            case 1:
                {
                    // While the player action is 11, 27 or 29, pause, menu and shop keys are
                    // ignored. The shop refuses purchases for the same actions.
                    if (player.action != 11 && player.action != 27 && player.action != 29) {
                        int nextState;
                        if (!GameEngine.interrupted && !GameEngine.isKeyPressed(131072)) {
                            if (!GameEngine.isKeyPressed(65536)) {
                                if (canEnter(1024)) {
                                    nextState = 8;
                                    GameEngine.setState(nextState);
                                }
                            } else {
                                GameEngine.stopSound();
                                nextState = 3;
                                GameEngine.setState(nextState);
                            }
                        } else {
                            nextState = 4;
                            GameEngine.setState(nextState);
                        }
                    }
                    GameScreen screen;
                    int next;
                    // Phase 0 moves to nextPhase, phase 1 holds still, phase 2 runs the stage, and
                    // phase 3 resets the player at the saved map position and then runs.
                    switch (phase) {
                        case 0:
                            screen = this;
                            next = nextPhase;
                            break;
                        case 1:
                            break states;
                        case 2:
                            updateUnits();
                            if (!gameOver) {
                                if (waiting) {
                                    if (waitCount > 0) {
                                        tickWait();
                                    }
                                } else {
                                    updatePopups();
                                    updateActors();
                                }
                            }
                            if (finishing) {
                                finishTimer++;
                                // The stage finishes after 46 ticks, about three seconds at the 15
                                // ticks per second that the continue timer uses.
                                if (finishTimer > 45) {
                                    finishStage();
                                }
                            }
                            // The view only scrolls while a real stage is loaded, which means the
                            // index is below 9.
                            if (levelIndex < 9) {
                                updateView(firstFrame);
                                break states;
                            }
                            return;
                        case 3:
                            // Respawning clears movement and held slots, and faces direction 2.
                            clearPopups();
                            player.speedX = 0;
                            player.speedY = 0;
                            player.baseAction = (byte) (transformed ? 18 : 1);
                            player.setAction(transformed ? 18 : 0);
                            player.setPosition(mapX, mapY);
                            if (player.facing != 2) {
                                player.setFacing(2);
                            }
                            equipSlots = new int[]{0, 0, 0, 0};
                            firstFrame = false;
                            updateActorList();
                            updateView(firstFrame);
                            updatePopups();
                            screen = this;
                            next = 2;
                            break;
                        default:
                            return;
                    }
                    screen.phase = next;
                    return;
                }
            case 2:
                updateUnits();
                centerView();
                return;
            case 3:
                switch (GameEngine.pollMenu()) {
                    case -2:
                        GameEngine.stopSound();
                        GameEngine.setState(1);
                        break states;
                    case 1:
                        GameEngine.switchScreen(2);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                if (GameEngine.isKeyPressed(131072)) {
                    GameEngine.setState(1);
                    return;
                }
                break;
            case 5:
                // Story text is read in pairs and only the second line of each pair is shown. The
                // dialog ends once the index reaches the line count.
                if (dialogPanel.isDone()) {
                    if (dialogIndex >= dialogLines.length) {
                        GameEngine.setState(1);
                        return;
                    }
                    dialogPanel.setText(dialogLines[dialogIndex + 1]);
                    dialogIndex += 2;
                    return;
                }
                break;
            case 6:
                // Help closes when the text is done or on key 1. A new run goes to state 2, and a
                // saved run switches screens.
                if (!dialogPanel.isDone() && !GameEngine.isKeyPressed(1)) {
                    break;
                }
                if (GameEngine.getFlag(22) == 0) {
                    GameEngine.setState(2);
                    return;
                }
                GameEngine.switchScreen(2);
                return;
            case 7:
                // The timer counts down before the keys are checked. Running out or pressing
                // cancel ends the run, and confirm continues.
                if (--continueTimer > 0 && !GameEngine.isKeyPressed(131072)) {
                    if (!GameEngine.isKeyPressed(327712)) {
                        return;
                    }
                    // When an offer is found, the continue waits for overlay type 1 on the next
                    // update instead of happening right away.
                    if (GameEngine.findOffer(0, 4) >= 0) {
                        pendingMode = 1;
                        pendingArg = 0;
                        return;
                    }
                    continueGame();
                    return;
                }
                GameEngine.stopSound();
                GameEngine.setState(0);
                transformed = false;
                setViewport(player.x, player.y);
                saveStats();
                levelIndex = 9;
                levelId = checkpointLevels[levelIndex];
                return;
            case 8:
                updateShopMenu();
                break;
            case 9:
                {
                    // Below setting value 2 the offer is answered by a choice. Accepting stores 2
                    // and turns on half price, so later continues cost 300 coins instead.
                    if (GameEngine.getSetting(4) < 2) {
                        int choice = readChoice();
                        GameEngine.clearKeys();
                        switch (choice) {
                            case 1:
                                GameEngine.setSetting(4, 2);
                                GameEngine.saveRecord(0);
                                halfPrice = true;
                                continueGame();
                                break states;
                            case 2:
                                GameEngine.stopSound();
                                GameEngine.setState(0);
                                transformed = false;
                                setViewport(player.x, player.y);
                                saveStats();
                                levelIndex = 9;
                                levelId = checkpointLevels[levelIndex];
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    int confirm;
                    // A confirm press adds 1 and a cancel press subtracts 1, so pressing both or
                    // neither gives 0.
                    if ((confirm = (!GameEngine.isKeyPressed(327712) ? 0 : 1) + (!GameEngine.isKeyPressed(131072) ? 0 : -1)) == 1) {
                        if (coinCount >= 300) {
                            coinCount -= 300;
                            continueGame();
                            break;
                        }
                        // There are too few coins to continue, so this moves to state 12, where
                        // taking 4000 coins is offered.
                        GameEngine.setState(12);
                        break;
                    }
                    if (confirm == -1) {
                        GameEngine.stopSound();
                        GameEngine.setState(0);
                        transformed = false;
                        setViewport(player.x, player.y);
                        saveStats();
                        levelIndex = 9;
                        levelId = checkpointLevels[levelIndex];
                    }
                    return;
                }
            case 10:
                {
                    int choice = readChoice();
                    GameEngine.clearKeys();
                    switch (choice) {
                        case 1:
                            GameEngine.setSetting(3, 1);
                            GameEngine.saveRecord(0);
                            GameEngine.stopSound();
                            GameEngine.setState(13);
                            break states;
                        case 2:
                            GameEngine.switchScreen(2);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 11:
                {
                    if (rank < 85) {
                        int choice = readChoice();
                        GameEngine.clearKeys();
                        int nextState;
                        switch (choice) {
                            case 1:
                                // Ranks below 50 are raised to 49 and others to 84. A rank of 30
                                // becomes 49, and 60 becomes 84. At 85 or above, only the text is
                                // shown.
                                rank = rank < 50 ? 49 : 84;
                                bonusD = bonusC;
                                applyRank();
                                saveStats();
                                GameEngine.stopSound();
                                nextState = 13;
                                break;
                            case 2:
                                nextState = 3;
                                break;
                            default:
                                return;
                        }
                        GameEngine.setState(nextState);
                        return;
                    }
                    int confirm;
                    if ((confirm = (!GameEngine.isKeyPressed(327712) ? 0 : 1) + (!GameEngine.isKeyPressed(131072) ? 0 : -1)) != 0) {
                        GameEngine.setState(3);
                    }
                    return;
                }
            case 12:
                {
                    int choice = readChoice();
                    GameEngine.clearKeys();
                    int nextState;
                    switch (choice) {
                        case 1:
                            GameEngine.stopSound();
                            // The coins are stored and saved at once, not at the next saveStats.
                            coinCount += 4000;
                            GameEngine.setValue(3, coinCount);
                            GameEngine.saveRecord(1);
                            nextState = 13;
                            break;
                        case 2:
                            nextState = 3;
                            break;
                        default:
                            return;
                    }
                    GameEngine.setState(nextState);
                    return;
                }
            case 13:
                {
                    int confirm;
                    if ((confirm = (!GameEngine.isKeyPressed(327712) ? 0 : 1) + (!GameEngine.isKeyPressed(131072) ? 0 : -1)) != 0) {
                        GameEngine.setState(3);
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
        int rowStep = (GameEngine.isKeyPressed(4100) ? -1 : 0) + (GameEngine.isKeyPressed(8448) ? 1 : 0);
        int pageStep = (!GameEngine.isKeyPressed(16400) ? 0 : -1) + (!GameEngine.isKeyPressed(32832) ? 0 : 1);
        int confirm = (!GameEngine.isKeyPressed(327712) ? 0 : 1) + (!GameEngine.isKeyPressed(131072) ? 0 : -1);
        shop: switch (mode) {
            case 0:
                if (confirm == 1) {
                    // A purchase only starts outside those player actions. Otherwise text 45 is
                    // shown.
                    if (player.action != 11 && player.action != 27 && player.action != 29) {
                        mode = 1;
                        this.overlay.setText(new StringBuffer().append(this.labels[36]).append(this.labels[3 + (menuCursor + (page - 1) * columnCount) * 3])
                                .append("\u201d").toString());
                        new StringBuffer().append("shopLeaf").append((page - 1) * columnCount + menuCursor).toString();
                    } else {
                        mode = 3;
                        this.overlay.setText(this.labels[45]);
                    }
                } else if (confirm == -1) {
                    GameEngine.setState(3);
                }
                // Paging wraps around in both directions and always puts the cursor back on the
                // first row.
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
                if (rowStep == 1 && ++menuCursor > (page != maxPages ? columnCount : 11 - columnCount * (maxPages - 1)) - 1) {
                    if (++page > maxPages) {
                        page = 1;
                    }
                    menuCursor = 0;
                }
                // The last page holds only 11 - columnCount * (maxPages - 1) items. With 4 columns
                // and 3 pages it holds 3, so moving up from the next page lands the cursor on 2.
                if (rowStep == -1 && --menuCursor < 0) {
                    if (--page < 1) {
                        page = maxPages;
                    }
                    menuCursor = (page != maxPages ? columnCount : 11 - columnCount * (maxPages - 1)) - 1;
                }
                break;
            case 1:
                if (confirm == 1) {
                    int item = (page - 1) * columnCount + menuCursor;
                    // Label entries come in triples per item: name at 3 + 3i, price at 4 + 3i,
                    // description at 5 + 3i. The half price uses integer division, so a price of
                    // 75 becomes 37.
                    int price = Integer.parseInt(String.valueOf(this.labels[item * 3 + 4])) / (halfPrice ? 2 : 1);
                    TextBox box;
                    String text;
                    showMessage: {
                        String[] texts;
                        int textIndex;
                        showIndexed: {
                            if (coinCount < price) {
                                mode = 3;
                                box = this.overlay;
                                texts = this.labels;
                                textIndex = 38;
                            } else {
                                GameScreen screen;
                                switch (item) {
                                    case 0:
                                        // Items 0 and 2 heal a fifth or a half of max health,
                                        // capped at the maximum. With max health 20 they heal 4
                                        // and 10.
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
                                        // Items 1 and 3 add 20 energy or fill it to 100. The tick
                                        // budget is then recomputed from the new energy.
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
                                        // Item 4 is refused if it was already used while item 5 is
                                        // owned, while transformed, or at full health. The message
                                        // checks transformed first, then full health, then the
                                        // item 5 case.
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
                                    case 5:
                                        if (!ownsItem5) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem5 = true;
                                            // Ownership flags are written to the engine as soon as
                                            // an item is bought. The coin total is only stored
                                            // later, by saveStats in mode 2.
                                            GameEngine.setFlag(27, 1);
                                            break shop;
                                        }
                                        screen = this;
                                        break;
                                    case 6:
                                        if (!ownsItem6) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem6 = true;
                                            GameEngine.setFlag(25, 1);
                                            refreshStats();
                                            break shop;
                                        }
                                        screen = this;
                                        break;
                                    case 7:
                                        if (!ownsItem7) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem7 = true;
                                            GameEngine.setFlag(26, 1);
                                            refreshStats();
                                            break shop;
                                        }
                                        screen = this;
                                        break;
                                    case 8:
                                        if (!ownsItem8) {
                                            mode = 2;
                                            coinCount -= price;
                                            ownsItem8 = true;
                                            GameEngine.setFlag(28, 1);
                                            break shop;
                                        }
                                        screen = this;
                                        break;
                                    case 9:
                                        // Rank upgrades stop at 99, and text 42 is shown from then
                                        // on.
                                        if (rank < 99) {
                                            bonusD = bonusC;
                                            mode = 2;
                                            coinCount -= price;
                                            applyRank();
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
                                            GameEngine.setFlag(29, 1);
                                            break shop;
                                        }
                                        screen = this;
                                        break;
                                    default:
                                        break shop;
                                }
                                // the item is already owned
                                screen.mode = 3;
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
                if (confirm == -1) {
                    mode = 0;
                }
                break;
            // Mode 2 only lasts one tick after a purchase. Stats are saved here, not at the time
            // of purchase, and then mode 4 shows the done text.
            case 2:
                mode = 4;
                saveStats();
                this.overlay.setText(this.labels[37]);
                break;
            // There is no break here, so a refusal message and a purchase message both close on
            // any key and return to browsing.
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
            // Mode 5 is set nowhere in this method. Confirming it stops the sound and moves to
            // state 12.
            case 5:
                if (confirm == 1) {
                    GameEngine.stopSound();
                    GameEngine.setState(12);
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
        // The description of the highlighted item is refreshed every tick, at label 5 + 3i.
        dialogPanel.setText(this.labels[5 + (menuCursor + (page - 1) * columnCount) * 3]);
    }
}
