import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: runs the game loop, reads the keys and loads the sprite packs.
public class MainScreen extends GameCanvas implements Runnable {

    // --- Asset / resource layer ---
    public static final String[] packNames = {"cocheF1", "decoracion", "pack", "editor", "f"};
    public static final byte[] defaultStates = {7, 0, 0, 0, 2};
    public static final String[] splashImageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};

    public static MainMidlet controller;

    // --- Game loop (Runnable / GameCanvas) ---
    private static Thread gameThread = null;
    public static boolean running = false;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean running2 = true;
    private static int framesThisSecond = 0;
    private static long startTime = 0L;
    public static long elapsedMillis = 0L;
    private static long elapsedTime = 0L;

    // --- Input handling (key states) ---
    private static Random random;
    public static byte command = 0x14;
    private static final int CMD_COUNT = 20;
    private static boolean[] enabled2;
    private static short[] cellData;
    public static boolean[] carFlags;
    public static boolean debugMode = false;

    // --- Rendering core ---
    public static Graphics currentGraphics = null;
    private static Graphics graphics = null;
    private static boolean graphicsSwapped = false;
    private static byte mode;
    private static byte phase = 0;
    public static byte[] currentText;

    // Transform flags for each orientation index: 90 in the low bits is a
    // quarter turn, 0x2000 and 0x4000 are the mirror bits.
    public static final int[] flagMasks = new int[]{
            0, 90, 24576, 24666, 8192, 16474, 16384, 8282
    };
    /**
     * Entry i pairs with flagMasks[i], and each value equals the Sprite TRANS_* constant for the
     * same turn and mirror. For example, index 2 (both mirrors) gives 3, TRANS_ROT180, and index 4
     * (mirror bit 0x2000 only) gives 2, TRANS_MIRROR.
     */
    public static final int[] interleaveOrder = new int[]{
            0x0, 0x5, 0x3, 0x6, 0x2, 0x7, 0x1, 0x4
    };

    private static int[] drawRegionParams;
    private static Image backgroundImage2;

    public static Section[] layers;
    public static byte currentSlot;
    public static byte selectedIndex;
    public static boolean dirty2;

    // --- Audio data ---
    private static final String[] labelNames;
    private static final String[] hintTexts;
    private static final int[] playerDurations;
    public static boolean soundOn;
    private static int currentSound;
    private static long soundStartTime;
    private static long soundDuration;
    private static byte[] soundPending;
    public static boolean[] soundLoaded;
    public static boolean[] soundRepeat;
    private static Player[] players;
    public static RecordStore recordStore;
    public static byte[] saveData;

    public static int menuSelection;
    public static int menuScroll;
    private static int menuTop;
    private static int menuBottom;
    private static boolean menuOpen;
    private static int menuTimer;
    public static int trackIndex;
    public static int lapCount;
    public static int raceTime;
    public static int bestTime;
    public static int raceState;
    public static byte[] trackData;

    // --- Level / map data ---
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int mapTileCount;
    private static int lastLevel;
    private static int brightness;
    private static byte[] tileTypes;
    private static byte[] tileHeights;
    private static byte[] tileFlags;
    public static byte[] objectTypes;
    public static byte[] objectRows;
    public static byte[] objectCols;
    public static byte[] objectFrames;
    public static byte[] objectStates;
    public static short[] objectX;
    public static byte[] objectDirs;
    public static short[] objectY;
    public static byte[] carTypes;
    public static byte[] carColors;
    public static byte[] carLaps;
    public static byte[] carStates;
    public static short[] carSpeeds;
    public static short[] carAngles;
    public static short[] carDistances;
    public static byte[] carGears;
    public static byte[] carDamage;
    public static byte[] carPositions;
    public static byte[] carCheckpoints;
    public static byte[] carTyres;
    public static byte[] carFuel;
    private static byte[] pathData;
    private static short[] pathX;
    private static short[] pathY;
    private static short[] pathAngles;
    private static short pathLength;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static boolean cameraLocked;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int scrollX;
    private static int scrollY;
    private static int tileStartCol;
    private static int tileStartRow;
    private static int tileEndCol;
    private static int tileEndRow;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTile;
    private static boolean cursorVisible;
    private static boolean editorActive;
    private static boolean mapChanged;
    private static int selectionX;
    private static int selectionY;
    private static int selectionWidth;
    private static int selectionHeight;
    private static boolean selectionActive;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int clipX;
    private static byte[] hudDigits;
    private static byte[] hudIcons;
    private static byte[] hudLabels;
    private static byte[] hudValues;
    private static byte[] hudColors;
    private static boolean hudVisible;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static int messageColor;
    public static int messageTimer;
    public static int messageId;
    public static int messageLine;
    public static int[] clearColor;
    private static int[] counters;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeStep;
    private static int fadeColor;
    private static boolean fillEnabled;
    private static int[] fillColor;
    private static int fillAlpha;
    private static Image backgroundImage3;
    private static int clipLeft;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static short[] textOffsets;
    public static int[] textColors;
    public static final String[] resourceNames;
    private static Graphics textGraphics;

    // --- Player / sprite state ---
    private static byte gameState;
    private static int fadePhase;
    private static int tileAnimStep;
    private static int subState;
    private static byte lastDirection;
    private static boolean needsRedraw2;

    public static Image backgroundImage;

    private static byte animState;

    public static final byte[] pointCosts;
    public static final int[] itemValues;
    public static int[] angleTable;
    public static final int[] menuItemsB;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static final int[] mainMenu;
    public static final int[] heightTable;
    public static byte difficulty2;
    public static int maxLevel;
    public static final int[] menuOptions;
    public static final int[] infoOptions;
    public static final String[] imageFileNames;
    public static final int[] colorPalette;
    private static byte paletteIndex;
    public static final int[] labelIds;
    public static final short[] levelIds;
    public static final int[] lengthTable;
    private static int selectedLevel;
    private static int[] levelTimes;
    private static boolean levelUnlocked;
    public static boolean enemiesActive;
    public static boolean bonusActive;
    public static boolean gridOn;
    public static boolean drawHud;
    public static boolean tileChanged;
    public static boolean labelsOn;
    private static byte cheatIndex;
    private static final byte[] cheatCode;
    public static final int[] colorRamp;
    private static byte rampIndex;
    private static byte rampStep;
    public static final int[] levelRange;
    public static final int[] countList;
    private static byte[] shuffleBuffer;
    private static byte[] indexTable;
    private static byte[] indexBuffer;
    private static byte[] indexOrder;
    private static int[] fontIds;
    private static byte[] opponentTypes;
    private static byte[] opponentColors;
    private static byte[] opponentLanes;
    private static byte[] opponentStates;
    private static byte[] opponentFrames;
    private static int[] opponentX;
    private static int[] opponentY;
    private static int[] opponentSpeeds;
    private static int[] opponentTargets;
    private static int[] opponentTimers;
    private static boolean[] opponentActive;
    private static int[] opponentDistances;
    private static byte[] opponentDirs;
    private static int[] opponentProgress;
    private static int playerX;
    private static int playerY;
    private static int playerSpeed;
    private static int cooldownStep;
    private static boolean[] trackVisited;
    private static byte sectionIndex;
    private static byte[] sectionTypes;
    private static int[] sectionX;
    private static int[] sectionY;
    private static int[] sectionLengths;
    private static byte[] sectionDirs;
    private static int[] curveX;
    private static int[] curveY;
    private static int[] curveRadii;
    private static byte[] curveTypes;
    private static byte[] curveDirs;
    private static byte[] curveFlags;
    private static int curveCount;
    public static final int[] rotateKeys;
    private static int difficulty;
    private static final int[] fixedTable;
    public static final byte[] dirDx;
    public static final byte[] dirDy;
    private static byte[] bandStarts;
    private static int limitA;
    private static int limitB;
    private static int limitC;
    private static int limitD;
    private static int bandStart;
    private static int bandEnd;
    private static int[] bandOffsets;
    private static byte[] bandColors;
    private static byte[] bandTypes;
    private static int[] bandWidths;
    private static int[] bandHeights;
    private static byte[] bandFlags;
    private static final short[] stepTable;
    private static byte difficulty3;
    public static boolean firstRun;
    private static byte stepIndex;
    public static final int[] modeWidths;
    public static final int[] modeHeights;
    private static byte[] modeData;
    private static byte modeIndex;
    private static byte modeCount;
    private static boolean modeLocked;
    private static int scoreValue;
    private static int scoreBonus;
    private static int scoreTarget;
    private static int scoreTimer;
    private static byte scoreRank;
    private static byte scoreDigits;
    private static byte scoreBlink;
    private static boolean scoreSaved;
    private static boolean scoreShown;
    private static boolean scoreNew;
    private static byte entryIndex;
    private static byte[] entryName;
    public static final int[] cameraXTable;
    public static final short[] tileIds;
    private static byte editorTool;
    private static byte editorLayer;
    private static byte editorTile;
    private static byte editorRotation;
    public static final int[] cameraYTable;
    private static final byte[] tileFlagIds;
    private static int[] coordV;
    private static int[] coordW;
    private static byte cheatLimit;
    public static final int[] labelIds2;
    private static boolean mapLoaded;
    private static int sparkX;
    private static int sparkY;
    private static int sparkTimer;
    private static int sparkFrame;
    private static int smokeX;
    private static int smokeY;
    private static int smokeTimer;
    private static int smokeFrame;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static final int[] frameX;
    private static final int[] frameY;
    private static final int[] stepX;
    private static final int[] stepW;
    private static byte[] jitterTable;
    private static final int[] blockedTypes;
    public static boolean chimeOn;
    public static boolean chimeArmed;
    private static byte[] chimeData;
    public static final int[] imageIndexes;

    static {
        int[] orientationTable = {0, 24666, 24576, 90, 8192, 8282, 16384, 16474};
        drawRegionParams = new int[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        currentSlot = -1;
        selectedIndex = 0;
        dirty2 = true;
        new StringBuffer();
        // labelNames, hintTexts and playerDurations are parallel by index, so all three must keep
        // the same length.
        labelNames = new String[]{"/s0.bin", "/s1.bin", "/s2.bin"};
        hintTexts = new String[]{"audio/midi", "audio/midi", "audio/midi"};
        playerDurations = new int[]{500, 200, 200};
        int[] dirX = {0, -1, 0, 1};
        int[] dirY = {-1, 0, 1, 0};
        lastLevel = 0;
        brightness = 0;
        clipX = 0;
        clearColor = new int[]{0, 0, 0, 0};
        counters = new int[]{0, 0, 0};
        fillEnabled = true;
        fillColor = new int[]{255, 0, 0};
        backgroundImage3 = null;
        resourceNames = new String[]{"iso_map.bin", "textos.tx", "cocheF1.png", "cocheF1.bin", "decoracion.png", "decoracion.bin", "decoracion_01.png", "decoracion_02.png", "pack.png", "pack.bin", "pack_01.png", "pack_02.png", "pack_03.png", "pack_04.png", "editor.png", "editor.bin", "juego.png", "juego.bin", "f.png", "f.bin"};
        gameState = -1;
        fadePhase = 0;
        needsRedraw2 = true;
        pointCosts = new byte[]{14, 12, 10, 8, 6, 4};
        itemValues = new int[]{0, 0, 0, 0, 0, 0};
        angleTable = new int[]{-1, 0, 5, 12, 255, 24, 18, 54};
        menuItemsB = new int[]{59, 68, 81};
        mainMenu = new int[]{134, 139};
        heightTable = new int[]{853, 860, 869, 874, 880, 888, 895, 901};
        difficulty2 = 0;
        maxLevel = 6;
        menuOptions = new int[]{173, 168, 146};
        infoOptions = new int[]{1003, 1014, 1023, 1033};
        imageFileNames = new String[]{"/c1.png", "/c2.png", "/c4.png", "/c3.png", "/c5.png"};
        colorPalette = new int[]{563261, 1861547, 14011525, 16052978, 8891527};
        labelIds = new int[]{576, 585, 595, 605, 612, 624, 637, 643, 649, 656};
        levelIds = new short[]{1, 2, 0, 4, 3, 2, 4, 3, 1, 0};
        lengthTable = new int[]{968, 984, 993};
        enemiesActive = true;
        bonusActive = false;
        gridOn = false;
        drawHud = false;
        tileChanged = false;
        labelsOn = false;
        cheatIndex = 0;
        cheatCode = new byte[]{2, 11, 7, 3, 7};
        colorRamp = new int[]{214, 185, 193, 198, 209, 226, 233, 239};
        levelRange = new int[]{2, 3, 4, 5, 6};
        countList = new int[]{6, 8, 10, 12};
        indexTable = new byte[]{0, 1, 2, 3, 4, 5};
        indexOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        fontIds = new int[]{853, 860, 869, 874, 880, 888, 895, 901};
        cooldownStep = 10;
        rotateKeys = new int[]{4, 41, 6, 44, 10, 48, 23, 54, 27, 55, 31, 59};
        difficulty = 1;
        fixedTable = new int[]{2977, 0, 0, 0};
        // Index 0 to 3 steps are left, up, right and down, and dirDy pairs with this by index.
        dirDx = new byte[]{-1, 0, 1, 0};
        dirDy = new byte[]{0, -1, 0, 1};
        bandStarts = new byte[]{0, 19, 37, 50};
        limitA = 62;
        limitB = 5;
        limitC = 106;
        // 106 + (5 << 1) - 1 = 115.
        limitD = limitC + (limitB << 1) - 1;
        bandStart = 79;
        bandEnd = 105;
        bandOffsets = new int[]{79, 83, 85, 86, 90, 94, 96};
        stepTable = new short[]{0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238, 257, 276, 287, 306, 314, 320, 328};
        difficulty3 = 4;
        firstRun = true;
        modeWidths = new int[]{695, 727, 739, 751, 770, 787, 802, 813};
        modeHeights = new int[]{725, 737, 749, 768, 785, 800, 811, 824};
        cameraXTable = new int[]{343, 350, 361, 373, 381, 398, 404, 418, 427, 437, 452, 459, 469, 482, 488, 495, 502, 508, 514, 525, 532, 550, 555, 565, 560, 570};
        tileIds = new short[]{17, 5, 9, 8, 11, 12, 13, 22, 14, 20, 21, 10, 2, 6, 7, 15, 19, 23, 16, 24, 2};
        cameraYTable = new int[]{94, 109, 114, 24, 81};
        tileFlagIds = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        coordV = new int[]{0, -931, 0, -931, 0};
        coordW = new int[]{-914, 0, -929, 0};
        int[] tableB = {0, -929, 0};
        cheatLimit = 19;
        labelIds2 = new int[]{1049, 1058, 1063, 1074, 1079, 1084, 1091, 1091, 1098, 1104, 1112, 1120};
        mapLoaded = true;
        frameX = new int[]{2, 6, 6, 2};
        frameY = new int[]{0, 0, 8192, 8192};
        stepX = new int[]{2, 2, -2, -2};
        stepW = new int[]{1, -1, -1, 1};
        jitterTable = new byte[]{1, -8, 1, 3, -5, -7, 3, 4, -10, -7, 1, 1, -11, -3, 3, 1, -14, 0, 3, 0, -11, 2, 3, -1, -11, 6, 1, 0, -7, 8, 0, 0, 1, 0, 1, 8, -9, 0, 5, 0, -3, 0, 9, 0, -7, -7, 5, 4, -5, -4, 6, 6};
        blockedTypes = new int[]{0, 6, 7, 8, 31, 32, 33, 34, 35, 27, 1, 2, 3, 4, 5};
        chimeOn = false;
        chimeArmed = false;
        imageIndexes = new int[]{2, 4, 8, 14, 18};
    }


    ///CONSTRUCTORES
    public MainScreen(MainMidlet midlet) {
        // All arrays the key callbacks write are created before the game thread starts, and the
        // thread is started last. keyPressed and keyReleased index enabled2, carFlags and
        // cellData, so those arrays must exist before any key event.
        super(false);
        this.setFullScreenMode(true);
        controller = midlet;
        updateScreenSize();
        openSaveStore();
        enabled2 = new boolean[CMD_COUNT];
        // Sized 14 for hold state, covering commands 0 to 13.
        cellData = new short[14];
        carFlags = new boolean[14];
        random = new Random(System.currentTimeMillis());
        initSprites();
        initAudio();
        initGame();
        startTime = System.currentTimeMillis();
        System.gc();
        gameThread = new Thread(this);
        if (gameThread != null) {
            running = true;
            gameThread.start();
        }
    }


    public final void updateScreenSize() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public final void hideNotify() {
        togglePause(0);
        // Clears every tap and hold, so a key that was down when the canvas was hidden is not
        // still reported after it is shown again.
        for (int i = 0; i < CMD_COUNT; i++) {
            enabled2[i] = false;
            if (i < 13) {
                cellData[i] = 0;
                carFlags[i] = false;
            }
        }
    }

    public final void showNotify() {
        togglePause(1);
    }


    // Game loop: updates input/state, renders, and caps the frame rate.
    public final void run() {
        while (running) {
            if (running2) {
                // Startup phase: keep refreshing the screen size for two seconds.
                updateScreenSize();
                // Until two seconds have passed, no frame is drawn and the loop does not sleep.
                // Only the screen size is re-read, so a size change after full-screen mode takes
                // effect is picked up first.
                if (System.currentTimeMillis() > startTime + 2000L) {
                    running2 = false;
                }
            } else {
                renderFrame();
                this.flushGraphics();
                // Frame timing / FPS counter.
                if (System.currentTimeMillis() - startTime > 1000L) {
                    startTime = System.currentTimeMillis();
                    framesThisSecond = 0;
                } else {
                    framesThisSecond++;
                }
                // Measured from the end of the previous frame, so render time counts against the
                // 66 ms budget (about 15 frames a second). On the first frame elapsedTime is 0, so
                // no sleep happens.
                elapsedMillis = System.currentTimeMillis() - elapsedTime;
                if (elapsedMillis < 66L) {
                    try {
                        Thread.sleep(66L - elapsedMillis);
                    } catch (InterruptedException e) {
                        // Ignore.
                    }
                }
                // Taken after the sleep, so the sleep itself is not counted in the next frame's
                // time.
                elapsedTime = System.currentTimeMillis();
            }
        }
        // Reached only once running is set false elsewhere.
        controller.quit();
    }

    private static final void updateFrame() {
        // Keys are read first so updateState sees this frame's command, and audio follows the
        // state change.
        updateKeyStates();
        updateState();
        updateAudio();
    }

    private final void renderFrame() {
        // A non-null currentGraphics means a frame is already in progress, so this pass is skipped
        // rather than drawn over it.
        if (currentGraphics != null) return;
        // State is updated before the graphics are fetched, so renderState draws the state of this
        // frame.
        updateFrame();
        currentGraphics = this.getGraphics();
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        renderState(currentGraphics);
        // Cleared so the static draw helpers can only use the screen graphics while renderState
        // runs.
        currentGraphics = null;
    }

    public static final void resetState() {
        closeSaveStore();
        releaseAllPlayers();
    }

    public final void keyPressed(int key) {
        int cmd = mapKeyToButton(key);
        // Unmapped keys return CMD_COUNT and are dropped. A tap stays pending until
        // updateKeyStates consumes it.
        if (cmd != CMD_COUNT) {
            enabled2[cmd] = true;
        }
        // Commands 0..13 also set the hold state.
        if (cmd <= 13) {
            carFlags[cmd] = true;
        }
    }

    public final void keyReleased(int key) {
        int cmd = mapKeyToButton(key);
        if (cmd != CMD_COUNT) {
            enabled2[cmd] = false;
        }
        if (cmd <= 13) {
            carFlags[cmd] = false;
            // Releasing resets the hold counter, so the next press counts from zero.
            cellData[cmd] = 0;
        }
    }

    // Maps a hardware key/raw code to a command index (20 = unmapped).
    private final int mapKeyToButton(int key) {
        // These two raw codes are matched before getGameAction, so they never resolve through the
        // game-action table.
        if (key == -1) {
            return 17;
        }
        if (key == -4) {
            return 18;
        }
        // Game actions UP, LEFT, RIGHT, DOWN and FIRE map to commands 0, 2, 3, 1 and 4.
        switch (this.getGameAction(key)) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 5:
                return 3;
            case 6:
                return 1;
            case 8:
                return 4;
            default:
                // Raw codes are the characters '#', '*' and '0' to '9'. Keys 2, 4, 5, 6 and 8
                // repeat the arrow and fire commands, so the number pad steers as well.
                switch (key) {
                    case 35:
                        return 16;
                    case 42:
                        return 15;
                    case 48:
                        return 14;
                    case 49:
                        return 5;
                    case 50:
                        return 0;
                    case 51:
                        return 7;
                    case 52:
                        return 2;
                    case 53:
                        return 4;
                    case 54:
                        return 3;
                    case 55:
                        return 11;
                    case 56:
                        return 1;
                    case 57:
                        return 13;
                    default:
                        return CMD_COUNT;
                }
        }
    }

    // Returns how long (in frames) the given button has been held.
    public static final int getKeyState(int button) {
        // Long-hold: returns the held duration counter instead of a boolean.
        if (button >= CMD_COUNT) return 0;
        // For commands 0 to 13 the counter only grows while debugMode is on, and it stops at
        // 32000.
        if (button <= 13 && carFlags[button]) return cellData[button];
        if (enabled2[button]) return 1;
        return 0;
    }

    public static final void setInputEnabled(boolean enable) {
        debugMode = enable;
        if (!enable) {
            // Turning input off drops all holds and counters and leaves no current command.
            for (int i = 0; i <= 13; i++) {
                carFlags[i] = false;
                cellData[i] = 0;
                command = CMD_COUNT;
            }
        }
    }


    private static final void updateKeyStates() {
        // 20 (CMD_COUNT) means no command this frame.
        command = CMD_COUNT;
        // When enabled, count how many frames each held key has been down.
        for (short i = 0; i <= 13; i++) {
            // With debugMode off, holds are cleared every frame, so only taps are reported.
            if (debugMode) {
                // The 32000 cap keeps the short counter below its 32767 limit.
                if (carFlags[i] && cellData[i] < 32000) {
                    cellData[i]++;
                }
            } else {
                carFlags[i] = false;
            }
        }
        // Only one command is reported per frame, and the lowest index wins. Other pending taps
        // stay set and are reported in later frames.
        for (byte i = 0; i < CMD_COUNT; i++) {
            // A one-shot tap is consumed and reported as the current command.
            if (enabled2[i]) {
                command = i;
                enabled2[i] = false;
                return;
            }
            if (i <= 13 && carFlags[i]) {
                // A held key is still reported as the current command.
                command = i;
                // The tap flag is cleared too, so a press that is also held is not reported twice.
                enabled2[i] = false;
                return;
            }
        }
    }

    private static final void drawTileRegion() {
        // Slots 2 and 3 are the source x and y, 4 and 5 the source size, and 8 the transform. The
        // target point is slot 0 or 1 minus the offset in slot 6 or 7, and anchor 20 is TOP|LEFT.
        currentGraphics.drawRegion(backgroundImage2, drawRegionParams[2], drawRegionParams[3], drawRegionParams[4], drawRegionParams[5], drawRegionParams[8], drawRegionParams[0] - drawRegionParams[6], drawRegionParams[1] - drawRegionParams[7], 20);
        // The image is consumed by each draw, so loadTileFromSprite must run again before the next
        // call.
        backgroundImage2 = null;
    }

    // Picks the current frame of the selected sprite pack as the image to draw.
    private static final void loadTileFromSprite() {
        // currentSlot starts at -1, so it must be set to a pack index before this runs, and
        // currentFrame must be below the section's frame array length.
        Section tempSprite = MainScreen.layers[MainScreen.currentSlot];
        backgroundImage2 = MainScreen.layers[MainScreen.currentSlot].frames[tempSprite.currentFrame];
    }

    // Applies the 90° rotation (0x5a) and mirror bits of the orientation at
    // index `direction` to the live drawRegionParams struct in place.
    private static final void applyRotation(int direction) {
        boolean rotated = false;
        int rot;
        // The low nine bits hold the angle. For a quarter turn, the x offset becomes the height
        // minus the old y offset and the y offset takes the old x offset. Width and height are
        // swapped so the mirror steps below flip against the turned box.
        if ((rot = (direction = flagMasks[direction]) & 511) == 90) {
            int temp = drawRegionParams[6];
            drawRegionParams[6] = drawRegionParams[5] - drawRegionParams[7];
            drawRegionParams[7] = temp;
            temp = drawRegionParams[4];
            drawRegionParams[4] = drawRegionParams[5];
            drawRegionParams[5] = temp;
            rotated = true;
        }
        // Mirrors the y offset inside slot 5; after a quarter turn that slot holds the unturned
        // width.
        if ((direction & 0x4000) == 16384) {
            drawRegionParams[7] = drawRegionParams[5] - drawRegionParams[7];
        }
        // Mirrors the x offset inside slot 4, so an offset of 3 in a 16-wide region becomes 13.
        if ((direction & 0x2000) == 8192) {
            drawRegionParams[6] = drawRegionParams[4] - drawRegionParams[6];
        }
        // Swaps width and height back, so slots 4 and 5 keep the unturned source size that
        // drawRegion expects and only offsets 6 and 7 end up turned. Slot 8, the transform, is
        // never touched here.
        if (rotated) {
            int temp = drawRegionParams[4];
            drawRegionParams[4] = drawRegionParams[5];
            drawRegionParams[5] = temp;
        }
    }

    // Maps a raw orientation word to its index into flagMasks; angles above 90
    // are turned into a mirrored form first.
    private static final int findRotationIndex(int direction) {
        int rot;
        // Angles above 90 are folded because a 180 turn equals flipping both axes: both mirror
        // bits are toggled and 180 is taken off the angle. For example, 270 with no mirror becomes
        // 0x6000|90 = 24666, index 3, and 180 becomes 24576, index 2.
        if ((rot = direction & 511) > 90) {
            direction = (direction ^= 16384) ^ 8192;
            direction = direction & 24576 | rot - 180;
        }
        // A word still absent after folding, such as angle 360 (folded to 180), falls back to
        // index 0, no transform.
        for (int i = 0; i < flagMasks.length; i++) {
            if (direction == flagMasks[i]) return i;
        }
        return 0;
    }


    public static final void setGraphics(Graphics graphics1) {
        // Only the first swap saves the original graphics, so nested calls do not overwrite it.
        // restoreGraphics always goes back to that original, not to the previous level.
        if (!graphicsSwapped) {
            graphics = currentGraphics;
            graphicsSwapped = true;
        }
        currentGraphics = graphics1;
    }

    public static final void restoreGraphics() {
        if (graphicsSwapped) {
            currentGraphics = graphics;
            graphicsSwapped = false;
        }
    }

    //***************************INICIALIZAR SPRITES
    // Creates an empty section for every sprite pack.
    private void initSprites() {
        layers = new Section[packNames.length];
        for (int i = 0; i < packNames.length; i++) {
            layers[i] = new Section();
        }
    }

    // Loads one sprite section: frame 0 and the data tables selected by its flags.
    public static final void loadSprite(byte spriteType) {
        Section sprite = layers[spriteType];
        if (sprite.loaded) return;
        if (sprite.frames == null) {
            // One slot more than the pack's defaultStates entry, e.g. 8 slots for pack 0.
            // packNames, defaultStates and imageIndexes are parallel by pack index.
            sprite.frames = new Image[defaultStates[spriteType] + 1];
            sprite.frameCount = 0;
        }
        sprite.frames[0] = loadFrame(spriteType, 0);
        sprite.frameCount++;
        if (sprite.loaded) return;
        try {
            // imageIndexes holds the position of each pack's .png in resourceNames, and +1 is the
            // .bin after it. For example, pack 0 gives 2 + 1 = 3, "cocheF1.bin".
            InputStream resource = openResourceStream(imageIndexes[spriteType] + 1);
            DataInputStream is = new DataInputStream(resource);
            // The header is three counts and a flag word. Tables follow in a fixed order, so the
            // reads below must keep this order to stay in step with the file.
            short entryCount = is.readShort();
            short frameEntryCount = is.readShort();
            short extraCount = is.readShort();
            sprite.flags = is.readShort();
            short skipCount = 0;
            // flags is a short, so bit 15 shows as 32768 after widening to int. The extra header
            // count is doubled, so a count of 5 skips 10 shorts at the end.
            if ((sprite.flags & '\u8000') > 0) {
                skipCount = (short) (is.readShort() << 1);
            }
            if ((sprite.flags & 1) > 0) {
                sprite.pixelsA = readShorts(entryCount, is);
            }
            if ((sprite.flags & 2) > 0) {
                sprite.pixelsB = readShorts(entryCount, is);
            }
            if ((sprite.flags & 4) > 0) {
                sprite.pixelsC = readShorts(entryCount, is);
            }
            if ((sprite.flags & 8) > 0) {
                sprite.pixelsD = readShorts(entryCount, is);
            }
            if ((sprite.flags & 16) > 0) {
                sprite.pixelsE = readShorts(entryCount, is);
            }
            if ((sprite.flags & 32) > 0) {
                sprite.pixelsF = readShorts(entryCount, is);
            }
            // This per-entry table is read only to move past it, and its values are discarded.
            if ((sprite.flags & '\u8000') > 0) {
                readShorts(entryCount, is);
            }
            // Bits 64 to 512 select tables sized by the per-frame count, not by the entry count.
            if ((sprite.flags & 64) > 0) {
                sprite.pixelsG = readShorts(frameEntryCount, is);
            }
            if ((sprite.flags & 128) > 0) {
                sprite.pixelsH = readShorts(frameEntryCount, is);
            }
            if ((sprite.flags & 256) > 0) {
                sprite.pixelsI = readShorts(frameEntryCount, is);
            }
            if ((sprite.flags & 512) > 0) {
                sprite.pixelsJ = readShorts(frameEntryCount, is);
            }
            if (extraCount > 0) {
                sprite.pixelsK = readShorts(extraCount, is);
            }
            // Trailing data is read and discarded so the whole record is consumed before closing.
            if (skipCount > 0) {
                readShorts(skipCount, is);
            }
            is.close();
            // Set only after every read succeeds. On any exception the section stays unloaded, but
            // tables read before the failure remain assigned.
            sprite.loaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * Holds one sprite pack. Tables A to F have entryCount entries, G to J have frameEntryCount
     * entries, and K has extraCount entries. Each table is present only when its flag bit is set.
     */
    static class Section {
        public Image[] frames;
        public byte currentFrame;
        public byte frameCount;
        public boolean loaded;
        public short flags;
        public short[] pixelsA;
        public short[] pixelsB;
        public short[] pixelsC;
        public short[] pixelsD;
        public short[] pixelsE;
        public short[] pixelsF;
        public short[] pixelsG;
        public short[] pixelsH;
        public short[] pixelsI;
        public short[] pixelsJ;
        public short[] pixelsK;
    }
}
