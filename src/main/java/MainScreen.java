import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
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
     * Entry i pairs with flagMasks[i]: the Sprite transform for the same turn and mirror. For
     * example, index 2 (both mirrors) is TRANS_ROT180, and index 4 (mirror bit 0x2000 only) is
     * TRANS_MIRROR.
     */
    public static final int[] interleaveOrder = new int[]{
            Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270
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
    public static boolean needsRedraw;
    private static int activePlayer;
    private static long elapsedTime2;
    private static long deadline;
    private static byte[] musicData;
    public static boolean[] enabled;
    public static boolean[] flipFlags;
    private static Player[] musicPlayers;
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
    private static int menuDepth;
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
    public static int[] spriteBounds;
    private static int[] clearColor;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeStep;
    private static int fadeColor;
    private static boolean audioReady;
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
    private static byte activeSlot;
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
    public static boolean drawOverlay;
    public static boolean labelsOn;
    private static byte cheatIndex;
    private static final byte[] cheatCode;
    public static final int[] colorRamp;
    private static byte flagBits;
    private static byte levelCount;
    public static final int[] levelRange;
    public static final int[] countList;
    private static byte[] buffer;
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
    private static final short[] routePointers;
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
    private static final byte[] digitGlyphs;
    private static int[] timeParts;
    private static int[] labelParts;
    private static byte previousState;
    public static final int[] labelIds2;
    private static boolean loadingDone;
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

    private static int drawX;
    private static int drawY;
    private static int clampMargin;
    public static int level;
    public static int cellCount;
    public static int stride;
    public static byte[] mapData;
    private static byte[] overlayData;
    private static byte[] overlayColumn;
    private static byte[] enemyData;
    public static byte[] tileOffsetX;
    public static byte[] tileOffsetY;
    public static byte[] entityParamX;
    public static byte[] entityParamY;
    public static short[] tileFrame;
    public static byte[] tileSheet;
    public static short[] objectIds;
    public static byte[] objectSpeed;
    public static byte[] objectFlags;
    public static short[] objectZ;
    public static byte[] objectTimers;
    public static byte[] objectCounters;
    public static byte[] objectTargets;
    public static byte[] objectValues;
    private static short[] bufferB;
    private static short[] bufferC;
    private static short[] bufferD;
    private static short activeTile;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int lookupX;
    public static int lookupY2;
    public static int lookupZ2;
    public static int baseX;
    public static int baseY;
    private static int highlightColumn;
    public static int[] drawParams;
    private static Graphics graphics2;
    private static int savedMenuIndex;
    public static int cameraY4;
    private static int bestScore;
    private static int[] cachedBounds;
    private static boolean animating;
    private static int[] pieceObject;
    private static int[] pieceSpeed;
    private static int[] cooldowns;
    private static int baseSpeed;
    private static int doubleSpeed;
    private static int maxCooldown;
    private static byte activeIndex;
    private static byte[] entityMode;
    private static int[] ageCounts;
    private static byte[] lapCounters;
    private static byte[] lengths;
    private static int selectedPiece;
    private static byte[] loadBuffer;
    private static int bonusA;
    private static int bonusB;
    private static boolean autoCenter;
    private static int layoutX;
    private static int animStep;
    private static int hudTimer;
    private static int rowHeight;
    private static int bannerTop;
    private static int bannerLeft;
    private static int columnCount;
    private static int frameSize;
    public static int listY;
    public static int rowY;
    public static int bottomY;
    private static int[] bestTimes;
    private static int partC;
    private static int partD;
    private static int partE;
    private static int partF;
    private static int bottomSrcY;
    private static int bottomW;
    private static Graphics auxGraphics;
    private static byte[] dirs;
    private static byte[] entityHealth;
    private static byte[] entityTimer;
    private static byte[] animIndex;
    private static int[] pieceX;
    private static int[] pieceY;
    private static int[] pieceZ;
    private static int[] cellTypes;
    private static boolean[] entityAlert;
    private static byte[] entityRangeIndex;
    private static boolean[] activeFlags;
    private static int[] animOffsets;
    private static byte[] animData;
    public static int scrollMaxX;
    public static int scrollMinX;
    public static int scrollMaxY;
    public static int scrollMinY;
    public static int contentMinY;
    private static byte[] bufferA;
    private static int menuIndex;
    private static boolean gameOver;
    private static int rightWrapX;
    private static int bufferSize;
    private static int pageCount;
    private static int panelY;
    private static int bottomSrcX;
    private static int bottomH;
    private static int bottomDstY;
    private static boolean rightWrap;
    private static boolean showMap;
    private static boolean bottomWrap;
    private static int animFrame;
    private static int lastKey;
    private static int lastCameraX;
    private static int bonusTimer;
    private static boolean musicOn;
    private static Image tileImage;
    private static byte[] queuedType;
    private static byte[] queuedSlot;
    private static byte[] queuedHeight;
    private static byte[] queuedTileId;
    private static byte[] queuedOffsetY;
    private static boolean forceRedraw;
    private static int menuBaseX;
    private static int menuBaseY;
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static short[] lookupTable;
    private static byte[] segmentPos;
    private static byte[] segmentLen;
    private static int[] prevX;
    private static int[] prevY;
    private static int[] lapTime;
    private static int[] totalTime;
    private static byte[] animTimers;
    private static byte[] slideDir;
    private static int[] animBases;
    private static int wanderState;
    private static int wanderDelay;
    private static int direction;
    private static int wanderX;
    private static int wanderY;
    // Códigos de botones lógicos
    private static final int COMMAND_UP 		= 0;
    private static final int COMMAND_DOWN 		= 1;
    private static final int COMMAND_LEFT 		= 2;
    private static final int COMMAND_RIGHT 	= 3;
    private static final int COMMAND_FIRE 		= 4;
    private static final int COMMAND_PREV_ITEM	= 5;
    private static final int COMMAND_NEXT_ITEM	= 7;
    private static final int COMMAND_NONE 		= 20;
    // Códigos de modo del editor
    private static final int EDITOR_MODE_FLOOR 		= 0;
    private static final int EDITOR_MODE_OBJECT 		= 1;
    private static final int EDITOR_MODE_PALETE 		= 2;
    // Opciones del menú
    private static final int OPTION_LEVEL		= 1;
    private static final int OPTION_BONUS 		= 2;
    private static final int OPTION_WEAPON 	= 3;
    private static final int OPTION_GRID 		= 4;
    private static final int OPTION_HUD 		= 5;
    private static final int OPTION_OVERLAY 	= 6;
    private static final int OPTION_LABELS 	= 7;
    // Textos de estado de una opción
    private static final int TEXT_ON 	= 949;
    private static final int TEXT_OFF 	= 953;
    private static byte lastActionCode;
    // variables de edición
    private static byte []editedLevelData;
    private static byte cycleA;
    private static byte cursorCell;
    private static boolean gridVisible;
    private static int pointA;
    private static int pointB;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static byte activeItem;
    private static byte difficulty4;
    private static byte paletteSelection;
    private static boolean blinkActive;
    private static boolean dirty;
    private static byte modeA;
    private static byte scrollStart;
    private static byte scrollEnd;
    private static byte stateC;
    private static byte listLeftX;
    private static byte lookupY[];
    private static byte lookupZ[];
    private static byte collisionBits[];

    static {
        drawRegionParams = new int[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        currentSlot = -1;
        selectedIndex = 0;
        dirty2 = true;
        // labelNames, hintTexts and playerDurations are parallel by index, so all three must keep
        // the same length.
        labelNames = new String[]{"/s0.bin", "/s1.bin", "/s2.bin"};
        hintTexts = new String[]{"audio/midi", "audio/midi", "audio/midi"};
        playerDurations = new int[]{500, 200, 200};
        lastLevel = 0;
        brightness = 0;
        menuDepth = 0;
        spriteBounds = new int[]{0, 0, 0, 0};
        clearColor = new int[]{0, 0, 0};
        audioReady = true;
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
        drawOverlay = false;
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
        routePointers = new short[]{0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238, 257, 276, 287, 306, 314, 320, 328};
        difficulty3 = 4;
        firstRun = true;
        modeWidths = new int[]{695, 727, 739, 751, 770, 787, 802, 813};
        modeHeights = new int[]{725, 737, 749, 768, 785, 800, 811, 824};
        cameraXTable = new int[]{343, 350, 361, 373, 381, 398, 404, 418, 427, 437, 452, 459, 469, 482, 488, 495, 502, 508, 514, 525, 532, 550, 555, 565, 560, 570};
        tileIds = new short[]{17, 5, 9, 8, 11, 12, 13, 22, 14, 20, 21, 10, 2, 6, 7, 15, 19, 23, 16, 24, 2};
        cameraYTable = new int[]{94, 109, 114, 24, 81};
        digitGlyphs = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        timeParts = new int[]{0, -931, 0, -931, 0};
        labelParts = new int[]{-914, 0, -929, 0};
        previousState = 19;
        labelIds2 = new int[]{1049, 1058, 1063, 1074, 1079, 1084, 1091, 1091, 1098, 1104, 1112, 1120};
        loadingDone = true;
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
        setPaused(0);
        // Clears every tap and hold, so a key that was down when the canvas was hidden is not
        // still reported after it is shown again.
        for (int i = 0; i < CMD_COUNT; i++) {
            enabled2[i] = false;
            if (i < 14) {
                cellData[i] = 0;
                carFlags[i] = false;
            }
        }
    }

    public final void showNotify() {
        setPaused(1);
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
        switch (this.getGameAction(key)) {
            case UP:
                return COMMAND_UP;
            case LEFT:
                return COMMAND_LEFT;
            case RIGHT:
                return COMMAND_RIGHT;
            case DOWN:
                return COMMAND_DOWN;
            case FIRE:
                return COMMAND_FIRE;
            default:
                // Raw codes are the characters '#', '*' and '0' to '9'. Keys 2, 4, 5, 6 and 8
                // repeat the arrow and fire commands, so the number pad steers as well.
                switch (key) {
                    case KEY_POUND:
                        return 16;
                    case KEY_STAR:
                        return 15;
                    case KEY_NUM0:
                        return 14;
                    case KEY_NUM1:
                        return COMMAND_PREV_ITEM;
                    case KEY_NUM2:
                        return COMMAND_UP;
                    case KEY_NUM3:
                        return COMMAND_NEXT_ITEM;
                    case KEY_NUM4:
                        return COMMAND_LEFT;
                    case KEY_NUM5:
                        return COMMAND_FIRE;
                    case KEY_NUM6:
                        return COMMAND_RIGHT;
                    case KEY_NUM7:
                        return 11;
                    case KEY_NUM8:
                        return COMMAND_DOWN;
                    case KEY_NUM9:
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
        // target point is slot 0 or 1 minus the offset in slot 6 or 7.
        currentGraphics.drawRegion(backgroundImage2, drawRegionParams[2], drawRegionParams[3], drawRegionParams[4], drawRegionParams[5], drawRegionParams[8], drawRegionParams[0] - drawRegionParams[6], drawRegionParams[1] - drawRegionParams[7], Graphics.TOP | Graphics.LEFT);
        // The image is consumed by each draw, so loadTileFromSprite must run again before the next
        // call.
        backgroundImage2 = null;
    }

    // Picks the current frame of the selected sprite pack as the image to draw.
    private static final void loadTileFromSprite() {
        // currentSlot starts at -1, so it must be set to a pack index before this runs, and
        // currentFrame must be below the section's frame array length.
        Section sprite = layers[currentSlot];
        backgroundImage2 = sprite.frames[sprite.currentFrame];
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


    public static final void setGraphics(Graphics target) {
        // Only the first swap saves the original graphics, so nested calls do not overwrite it.
        // restoreGraphics always goes back to that original, not to the previous level.
        if (!graphicsSwapped) {
            graphics = currentGraphics;
            graphicsSwapped = true;
        }
        currentGraphics = target;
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
            if ((sprite.flags & 0x8000) > 0) {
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
            if ((sprite.flags & 0x8000) > 0) {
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
     * overlayData uses the same tile - 128 encoding, and values from 125 up are never drawn.
     */
    private static void resetTileFlags() { 	
        // 127 marks a cell without a tile
        for(int i=0;i<mapData.length;i++){
            mapData[i]=127;
        }
        for(int i=0;i<overlayData.length;i++){
            overlayData[i]=127;
        }
    }

    private static void markFullRows() { // mark columns of cells that hold no tile at all
        int rowStart = 0;
        for (int row = 0; row < cellCount; row++) {
            boolean isFull = true;
            for (int col = 0; col < level; col++) {
                if (mapData[rowStart + col] != 127) {
                    isFull = false;
                    break;
                }
            }
            // 125 is still not drawable, so renderers skip these cells and fillTilesIfEmpty treats
            // them as empty.
            if (isFull) {
                // Replace the empty marker of the whole column by 125
                for (int col = 0; col < level; col++) {
                    mapData[rowStart + col] = 125;
                }
            }
            rowStart += level;
        }
    }

    private static void drawMapLayer(Graphics g, int clipX, int clipY, int posX, int posY, int w, int h) {
        byte currentBank = -1;
        if (backgroundImage3 == null) {
            g.setClip(clipX, clipY, w, h);
            g.setColor(clearColor[0], clearColor[1], clearColor[2]);
            g.fillRect(clipX, clipY, w, h);
        } else {
            drawTiledImage(g, clipX, clipY, posX, posY, w, h);
        }
        g.setColor(fillColor[0], fillColor[1], fillColor[2]); // color of the highlight outline
        isoToCell(posX - cameraX, posY - cameraY);
        // The start reaches lastLevel cells beyond the top-left cell, and rowCount adds 16*level
        // pixels, so stacks rising from cells below or left of the clip still get drawn.
        int startCol = cellX - lastLevel - 2;
        int startRow = cellY - lastLevel;
        // Each cell is 64 px wide. For example, w 176 gives 2 + 4 = 6 cells per line.
        int colCount = w / 64 + 2 + 2;
        int rowCount = (h + 16 * level + clampMargin) / 16 + 3 + lastLevel;
        cellToScreen(startCol, startRow);
        int rowStartX = baseX + cameraX - (posX - clipX);
        int screenY = baseY + 16 + cameraY - (posY - clipY);
        boolean advanceColumn = true;
        int clipRight = clipX + w;
        int clipBottom = clipY + h;
        int col = startCol;
        int row = startRow;
        int screenX = rowStartX;
        int cellStep = level - stride;
        // cellPos moves by level per column and by stride per row, while overlayPos holds
        // one byte per cell with row stride mapWidth. cellStep and overlayStep move both one
        // column right and one row up at once.
        int cellPos = row * stride + col * level;
        int overlayStep = 1 - mapWidth;
        int overlayPos = row * mapWidth + col;
        for (int line = 0; line < rowCount; line++) {
            int lineCol = col;
            int lineRow = row;
            int lineCellPos = cellPos;
            int lineOverlayPos = overlayPos;
            // Once row is below 0 or col reaches mapWidth, every later step on this line is
            // outside too, so the line ends early. Cells with col below 0 or row at or past
            // mapHeight are only skipped.
            for (int step = 0; step < colCount && row >= 0 && col < mapWidth; step++) {
                if (col >= 0 && row < mapHeight)
                    for (int z = 0; z < level; z++) {
                        // Outlines the cell at height highlightColumn as a 64 by 32 diamond,
                        // raised 16 px per level.
                        if (audioReady && z == highlightColumn) {
                            g.setClip(clipX, clipY, w, h);
                            g.drawLine(screenX + 1, screenY - 16 * z - 16, screenX + 32, screenY - 16 * z);
                            g.drawLine(screenX + 32, screenY - 16 * z, screenX + 1, screenY + 16 - 16 * z);
                            g.drawLine(screenX, screenY + 16 - 16 * z, screenX - 32, screenY - 16 * z);
                            g.drawLine(screenX - 32 + 1, screenY - 16 * z, screenX, screenY - 16 - 16 * z);
                        }
                        byte cellValue;
                        if ((cellValue = mapData[cellPos + z]) < 125) {
                            int spriteIndex = cellValue + 128;
                            if (tileFrame[spriteIndex] >= 0) {
                                int baseY16 = 16 * z;
                                int spriteDrawX = screenX + tileOffsetX[spriteIndex];
                                int spriteDrawY = screenY + tileOffsetY[spriteIndex] - baseY16;
                                drawParams[0] = tileFrame[spriteIndex];
                                drawParams[1] = 0;
                                byte flags = tileFlags[spriteIndex];
                                int flipFlags = 0;
                                if ((flags & 64) > 0) {
                                    flipFlags = 8192;
                                    spriteDrawX += 2;
                                }
                                if ((flags & 128) > 0) {
                                    flipFlags |= 16384;
                                    spriteDrawY++;
                                }
                                drawParams[2] = flipFlags;
                                drawParams[3] = -1;
                                // The left operand is read before the assignment, so this compares
                                // the previous bank with the new one and calls selectCell only
                                // when consecutive tiles change bank. Starting at -1 makes the
                                // first tile select its bank unless its bank value is itself -1.
                                if (currentBank != (currentBank = tileSheet[spriteIndex])) {
                                    selectCell(currentBank, (byte) 0);
                                }
                                
                                computeBounds(drawParams, spriteBounds);
                                int objX = spriteDrawX - spriteBounds[2];
                                int objY = spriteDrawY - spriteBounds[3];
                                if (objX < clipRight && objY < clipBottom && objX + spriteBounds[0] > clipX
                                        && objY + spriteBounds[1] > clipY) {
                                    g.setClip(clipX, clipY, w, h);
                                    drawSprite(spriteDrawX, spriteDrawY, drawParams);
                                }
                            }
                        }
                        if ((cellValue = overlayData[overlayPos]) < 125) {
                            if (z == overlayColumn[overlayPos]) {
                                int spriteIndex = cellValue + 128;
                                if (tileFrame[spriteIndex] >= 0) {
                                    int baseY16 = 16 * z;
                                    int spriteDrawX = screenX + tileOffsetX[spriteIndex];
                                    int spriteDrawY = screenY + tileOffsetY[spriteIndex] - baseY16;
                                    drawParams[0] = tileFrame[spriteIndex];
                                    drawParams[1] = enemyData[overlayPos];
                                    byte flags = tileFlags[spriteIndex];
                                    int flipFlags = 0;
                                    if ((flags & 64) > 0) {
                                        flipFlags = 8192;
                                        spriteDrawX += 2;
                                    }
                                    if ((flags & 128) > 0) {
                                        flipFlags |= 16384;
                                        spriteDrawY++;
                                    }
                                    drawParams[2] = flipFlags;
                                    drawParams[3] = -1;
                                    if (currentBank != (currentBank = tileSheet[spriteIndex])) {
                                        selectCell(currentBank, (byte) 0);
                                    }
                                    
                                    computeBounds(drawParams, spriteBounds);
                                    int objX = spriteDrawX - spriteBounds[2];
                                    int objY = spriteDrawY - spriteBounds[3];
                                    if (objX < clipRight && objY < clipBottom && objX + spriteBounds[0] > clipX
                                            && objY + spriteBounds[1] > clipY) {
                                        g.setClip(clipX, clipY, w, h);
                                        drawSprite(spriteDrawX, spriteDrawY, drawParams);
                                    }
                                }
                            }
                        }
                    }
                col++;
                row--;
                // Column +1 and row -1 leaves screen Y unchanged and moves X by 64, following
                // cellToScreen: (32 + 32, 16 - 16).
                screenX += 64;
                cellPos += cellStep;
                overlayPos += overlayStep;
            }
            // lines alternate between stepping one column and one row, shifting half a tile
            advanceColumn = !advanceColumn;
            screenY += 16;
            screenX = rowStartX;
            if (advanceColumn) {
                col = lineCol + 1;
                row = lineRow;
                cellPos = lineCellPos + level;
                overlayPos = lineOverlayPos + 1;
            } else {
                col = lineCol;
                row = lineRow + 1;
                cellPos = lineCellPos + stride;
                overlayPos = lineOverlayPos + mapWidth;
                screenX -= 32;
            }
        }
    }

    /**
     * Collects at most 30 entities that have bit 16, a non-negative objectIds and bit 4 clear,
     * keeps their position without camera, and sorts them into draw order, lower objectValues
     * first.
     */
    private static void sortVisibleEntities() {
        activeTile = 0;
        for (int entity = 0; entity < 30 && activeTile < 30; entity++) {
            if ((objectFlags[entity] & 16) != 0 && objectIds[entity] >= 0 && (objectFlags[entity] & 4) <= 0) {
                // Bit-64 entities are sorted by the position of their snapped cell, not their
                // exact position.
                if ((objectFlags[entity] & 64) > 0) {
                    snapEntityToCell(entity);
                    cellToScreen(cellX, cellY);
                    bufferB[activeTile] = (short) entity;
                    bufferC[activeTile] = (short) baseX;
                    bufferD[activeTile] = (short) baseY;
                    activeTile++;
                } else {
                    cellToIso(objectX[entity], objectY[entity]);
                    bufferB[activeTile] = (short) entity;
                    bufferC[activeTile] = (short) baseX;
                    bufferD[activeTile] = (short) baseY;
                    activeTile++;
                }
            }
        }

        // order the entities by priority, then by depth
        for (int i = 0; i < activeTile; i++) {
            int best = i;
            for (int j = i + 1; j < activeTile; j++) {
                byte priority = objectValues[bufferB[j]];
                byte bestPriority = objectValues[bufferB[best]];
                if (priority < bestPriority) {
                    best = j;
                } else if (priority == bestPriority) {
                    int dy = bufferD[j] - bufferD[best];
                    int distance = dy < 0 ? -dy : dy;
                    // For entities within 16 px on screen, height decides. The lower one goes
                    // first when their height spans (objectTimers cells of 16) don't overlap, and
                    // the higher one goes first when they do.
                    if (distance < 16) {
                        int dz = objectZ[bufferB[j]] - objectZ[bufferB[best]];
                        if (dz > 0) {
                            if (objectZ[bufferB[best]] + objectTimers[bufferB[best]] * 16 > objectZ[bufferB[j]]) {
                                best = j;
                            }
                            continue;
                        }

                        if (dz < 0) {
                            if (objectZ[bufferB[j]] + objectTimers[bufferB[j]] * 16 > objectZ[bufferB[best]]) {
                                continue;
                            }

                            best = j;
                            continue;
                        }
                    }

                    // Otherwise the one higher on screen goes first. Equal y falls back to the
                    // lower z, then to the smaller entity index, so equal keys keep a fixed order.
                    if (dy < 0) {
                        best = j;
                    } else if (dy == 0) {
                        if (bufferD[j] + objectZ[bufferB[j]] < bufferD[best] + objectZ[bufferB[best]]) {
                            best = j;
                        } else if (bufferD[j] + objectZ[bufferB[j]] == bufferD[best] + objectZ[bufferB[best]]
                                && bufferB[j] < bufferB[best]) {
                            best = j;
                        }
                    }
                }
            }

            if (best != i) {
                short entity = bufferB[i];
                bufferB[i] = bufferB[best];
                bufferB[best] = entity;
                short screenX = bufferC[i];
                bufferC[i] = bufferC[best];
                bufferC[best] = screenX;
                short screenY = bufferD[i];
                bufferD[i] = bufferD[best];
                bufferD[best] = screenY;
            }
        }

        // Bit-64 entities get their exact positions back here, and the order decided from the
        // snapped cells stays.
        for (int i = 0; i < activeTile; i++) {
            short entity = bufferB[i];
            if ((objectFlags[entity] & 64) > 0) {
                cellToIso(objectX[entity], objectY[entity]);
                bufferC[i] = (short) baseX;
                bufferD[i] = (short) baseY;
            }
        }

    }

    private static void drawEntities(Graphics g, int screenW, int screenH) {
        for (int i = 0; i < activeTile; i++) {
            short entity = bufferB[i];
            selectCell(objectTypes[entity], objectSpeed[entity]);
            int x = bufferC[i] + objectCounters[entity] + cameraX;
            int y = bufferD[i] + objectTargets[entity] + cameraY - objectZ[entity];
            // Shifts are stored as signed bytes, and adding 128 gives 0..255. For example, shiftX
            // 5 and shiftY 2 move the sprite 3 px right and 2 + 1 + 1 = 4 px down, the extra pixel
            // coming from the odd shiftX.
            int shiftX = objectDirs[entity] + 128;
            int shiftY = objectFrames[entity] + 128;
            int spriteDrawX = x + (shiftX - shiftY);
            int spriteDrawY = y + ((shiftX >> 1) + (shiftY >> 1));
            if ((shiftX & 1) > 0) {
                spriteDrawY++;
            }
            if ((objectFlags[entity] & 8) <= 0) {
                drawParams[0] = objectIds[entity];
                drawParams[1] = objectStates[entity];
                byte flags = objectFlags[entity];
                int flipFlags = 0;
                // Entity bits 1 and 2 come from tile bits 64 and 128 in addEntity and set the same
                // drawParams[2] bits, with the same 2 px and 1 px corrections.
                if ((flags & 1) > 0) {
                    flipFlags = 8192;
                    spriteDrawX += 2;
                }
                if ((flags & 2) > 0) {
                    flipFlags |= 16384;
                    spriteDrawY++;
                }
                drawParams[2] = flipFlags;
                drawParams[3] = -1;
            }
            // spriteBounds[0] and [1] serve as the sprite's width and height, and [2] and [3] as
            // its anchor offset. Sprites wholly off screen are skipped.
            computeBounds(drawParams, spriteBounds);
            int boundsW = spriteBounds[0];
            int boundsH = spriteBounds[1];
            int left = spriteDrawX - spriteBounds[2];
            int top = spriteDrawY - spriteBounds[3];
            if (left < screenW && top < screenH && left + boundsW > 0 && top + boundsH > 0) {
                g.setClip(0, 0, screenW, screenH);
                drawSprite(spriteDrawX, spriteDrawY, drawParams);
                if ((objectFlags[entity] & 32) <= 0) {
                    // redraw the map tiles that lie in front of the entity
                    drawSpriteBlock(g, screenW, screenH, left, top, boundsW, boundsH, objectX[entity],
                            objectY[entity], objectZ[entity], shiftX, shiftY, objectTimers[entity] * 16);
                }
            }
        }
    }

    /**
     * Redraws the map tiles in front of an entity, clipped to the entity's sprite rectangle. objX,
     * objY and objZ are world units, 16 per cell, and sizeX, sizeY and sizeZ are the entity's box.
     */
    private static void drawSpriteBlock(Graphics g, int screenW, int screenH, int clipX, int clipY, int clipW, int clipH, int objX, int objY, int objZ, int sizeX, int sizeY, int sizeZ) {
        byte currentBank = -1;
        // Division truncates toward zero, so negative coordinates move one cell down. The walk
        // starts one column left and one row below the entity's cell.
        int mapX = objX / 16 - 1;
        int mapY = objY / 16 + 1;
        if (objX < 0) {
            mapX--;
        }
        if (objY < 0) {
            mapY--;
        }
        // Walks brightness diagonal lines of three cells each.
        int lineCount = brightness;
        cellToScreen(mapX, mapY);
        int rowStartX = baseX + cameraX;
        int screenY = baseY + 16 + cameraY;
        int clipRight = clipX + clipW;
        int clipBottom = clipY + clipH;
        int objRight = objX + sizeX;
        int objBottom = objY + sizeY;
        int objTop = objZ + sizeZ;
        boolean advanceColumn = false;
        int col = mapX;
        int row = mapY;
        int screenX = rowStartX;
        int cellPos = row * stride + col * level;
        int cellStep = level - stride;
        int overlayStep = 1 - mapWidth;
        int overlayPos = row * mapWidth + col;
        for (int line = 0; line < lineCount; line++) {
            int lineCol = col;
            int lineRow = row;
            int lineCellPos = cellPos;
            int lineOverlayPos = overlayPos;
            for (int step = 0; step < 3 && row >= 0 && col < mapWidth; step++) {
                if (col >= 0 && row < mapHeight)
                    for (int z = 0; z < level; z++) {
                        byte cellValue;
                        if ((cellValue = mapData[cellPos + z]) < 125) {
                            int spriteIndex = cellValue + 128;
                            if (tileFrame[spriteIndex] >= 0 && (tileFlags[spriteIndex] & 8) <= 0) {
                                int baseZ = 16 * z;
                                int spriteHeight = 16 * (tileFlags[spriteIndex] & 7);
                                int cellXPos = 16 * col;
                                int cellYPos = 16 * row;
                                // A tile is redrawn only if it reaches above the entity's base,
                                // ends past the entity's x and y start, and lies wholly beyond the
                                // entity on at least one axis. Tiles with flag bit 8 never are.
                                // Height is the low three flag bits, 16 units each.
                                if (objZ < baseZ + spriteHeight && objX < cellXPos + 16 && objY < cellYPos + 16
                                            && (cellXPos >= objRight || cellYPos >= objBottom || baseZ >= objTop)) {
                                    int spriteDrawX = screenX + tileOffsetX[spriteIndex];
                                    int spriteDrawY = screenY + tileOffsetY[spriteIndex] - baseZ;
                                    drawParams[0] = tileFrame[spriteIndex];
                                    drawParams[1] = 0;
                                    byte flags = tileFlags[spriteIndex];
                                    int flipFlags = 0;
                                    if ((flags & 64) > 0) {
                                        flipFlags = 8192;
                                        spriteDrawX += 2;
                                    }
                                    if ((flags & 128) > 0) {
                                        flipFlags |= 16384;
                                        spriteDrawY++;
                                    }
                                    drawParams[2] = flipFlags;
                                    drawParams[3] = -1;
                                    if (currentBank != (currentBank = tileSheet[spriteIndex])) {
                                        selectCell(currentBank, (byte) 0);
                                    }
                                    
                                    computeBounds(drawParams, spriteBounds);
                                    int drawLeft = spriteDrawX - spriteBounds[2];
                                    int drawTop = spriteDrawY - spriteBounds[3];
                                    int drawXW = drawLeft + spriteBounds[0];
                                    int drawYH = drawTop + spriteBounds[1];
                                    if (drawLeft < screenW && drawTop < screenH && drawXW > 0 && drawYH > 0
                                            && clipX < drawXW && drawLeft < clipRight && clipY < drawYH && drawTop < clipBottom) {
                                        g.setClip(clipX, clipY, clipW, clipH);
                                        drawSprite(spriteDrawX, spriteDrawY, drawParams);
                                    }
                                }
                            }
                        }
                        if ((cellValue = overlayData[overlayPos]) < 125) {
                            if (overlayColumn[overlayPos] == z) {
                                int spriteIndex = cellValue + 128;
                                if (tileFrame[spriteIndex] >= 0 && (tileFlags[spriteIndex] & 8) <= 0) {
                                    int baseZ = 16 * z;
                                    int spriteHeight = 16 * (tileFlags[spriteIndex] & 7);
                                    int cellXPos = 16 * col;
                                    int cellYPos = 16 * row;
                                    if (objZ < baseZ + spriteHeight && objX < cellXPos + 16 && objY < cellYPos + 16
                                            && (cellXPos >= objRight || cellYPos >= objBottom || baseZ >= objTop)) {
                                        int spriteDrawX = screenX + tileOffsetX[spriteIndex];
                                        int spriteDrawY = screenY + tileOffsetY[spriteIndex] - baseZ;
                                        drawParams[0] = tileFrame[spriteIndex];
                                        drawParams[1] = enemyData[overlayPos];
                                        byte flags = tileFlags[spriteIndex];
                                        int flipFlags = 0;
                                        if ((flags & 64) > 0) {
                                            flipFlags = 8192;
                                            spriteDrawX += 2;
                                        }
                                        if ((flags & 128) > 0) {
                                            flipFlags |= 16384;
                                            spriteDrawY++;
                                        }
                                        drawParams[2] = flipFlags;
                                        drawParams[3] = -1;
                                        if (currentBank != (currentBank = tileSheet[spriteIndex])) {
                                            selectCell(currentBank, (byte) 0);
                                        }
                                        
                                        computeBounds(drawParams, spriteBounds);
                                        int drawLeft = spriteDrawX - spriteBounds[2];
                                        int drawTop = spriteDrawY - spriteBounds[3];
                                        int drawXW = drawLeft + spriteBounds[0];
                                        int drawYH = drawTop + spriteBounds[1];
                                        if (drawLeft < screenW && drawTop < screenH && drawXW > 0 && drawYH > 0
                                                && clipX < drawXW && drawLeft < clipRight && clipY < drawYH && drawTop < clipBottom) {
                                            g.setClip(clipX, clipY, clipW, clipH);
                                            drawSprite(spriteDrawX, spriteDrawY, drawParams);
                                        }
                                    }
                                }
                            }
                        }

                    }

                col++;
                row--;
                screenX += 64;
                cellPos += cellStep;
                overlayPos += overlayStep;
            }

            // lines alternate between stepping one column and one row, shifting half a tile
            advanceColumn = !advanceColumn;
            screenY += 16;
            if (advanceColumn) {
                col = lineCol + 1;
                row = lineRow;
                // Here the column step comes first, so odd lines start 32 px right of rowStartX
                // and even lines start at rowStartX.
                screenX = rowStartX + 32;
                cellPos = lineCellPos + level;
                overlayPos = lineOverlayPos + 1;
            } else {
                col = lineCol;
                row = lineRow + 1;
                screenX = rowStartX;
                cellPos = lineCellPos + stride;
                overlayPos = lineOverlayPos + mapWidth;
            }
        }

    }

    /**
     * Uses 16 world units per cell. Splitting into whole cells and remainder gives the same result
     * as baseX = 2*(x - y), baseY = x + y. For example, (16, 0) gives (32, 16), the same as
     * cellToScreen(1, 0).
     */
    public static void cellToIso(int x, int y) { // world position to isometric
        int cellStartX = x / 16 * 16;
        int cellStartY = y / 16 * 16;
        int dx = x - cellStartX;
        int dy = y - cellStartY;

        int offsetX = (cellStartX << 1) - (cellStartY << 1);
        int offsetY = cellStartX + cellStartY;

        baseX = offsetX + (dx << 1) - (dy << 1);
        baseY = offsetY + dx + dy;
    }

    /**
     * This is the inverse of cellToScreen: isoX + 2*isoY = 64*col and isoX - 2*isoY = -64*row. For
     * example, (64, 64) gives col 3, row 1.
     */
    public static void isoToCell(int isoX, int isoY) { // isometric to cell
        cellX = (isoX + 2 * isoY) / 64;
        cellY = (isoX - 2 * isoY) / -64;
        // Java division truncates toward zero, so a negative sum is moved one cell further down.
        if (cellX <= 0) {
            if (isoX + 2 * isoY < 0)
                --cellX;
        }
        if (cellY <= 0) {
            if (2 * isoY - isoX < 0) 
                --cellY;
        }
    }

    public static void cellToScreen(int col, int row) {
        baseX = col * 32 - row * 32;
        baseY = col * 16 + row * 16;
    }

    public static void snapEntityToCell(int entityIndex) {
        setCellFromPixel(objectX[entityIndex], objectY[entityIndex], objectZ[entityIndex]);
    }

    public static void setCellFromPixel(int isoX, int isoY, int isoZ) {
        int cellX = isoX / 16;
        int cellY = isoY / 16;
        int cellZ = isoZ / 16;
        // Negative x and y move one cell down because division truncates toward zero. z is divided
        // as is.
        if (isoX < 0 )
            cellX--;
        if (isoY < 0)
            cellY--;
        MainScreen.cellX = cellX;
        MainScreen.cellY = cellY;
        MainScreen.cellZ = cellZ;
    }

    public static void setPixelFromCell(int cellX, int cellY, int cellZ) {
        lookupX = cellX * 16;
        lookupY2 = cellY * 16;
        lookupZ2 = cellZ * 16;
    }

    /**
     * Computes the same sprite position as drawEntities, without the flip corrections, and leaves
     * the result in baseX and baseY including the camera.
     */
    public static void projectEntity(int entityIndex) { // entity projection
        // Entity position and attributes
        int x = objectX[entityIndex];
        int y = objectY[entityIndex];
        cellToIso(x, y);
        int baseX = MainScreen.baseX + objectCounters[entityIndex];
        int baseY = MainScreen.baseY + objectTargets[entityIndex];
        baseX += cameraX;
        baseY += cameraY;
        baseY -= objectZ[entityIndex];

        // Entity-specific calculations
        int offsetX = objectDirs[entityIndex] + 128;
        int offsetY = objectFrames[entityIndex] + 128;
        baseX += offsetX - offsetY;
        baseY += (offsetX >> 1) + (offsetY >> 1);
        if ((offsetX & 0x00000001) > 0) {
            baseY++;
        }
        MainScreen.baseX = baseX;
        MainScreen.baseY = baseY;
    }

    /**
     * Stores tileIndex - 128, so indices 0..255 become -128..127 and the renderers read back value
     * + 128.
     */
    public static void setTileAt(int tileIndex, int x, int y, int height) { // place a tile in the map
        int cellIndex = cellOffset(x, y, height);
        mapData[cellIndex] = (byte) (tileIndex - 128);
        byte flags;
        if (((flags = tileFlags[tileIndex]) & 16) == 0) {
            return;
        }
        // For tiles with bit 16, the cells above up to the tile's height are marked 254 while
        // still empty. For example, a height-3 tile at z 2 marks z 3 and 4, clipped at level.
        fillTilesIfEmpty(x, y, height + 1, (flags & 7) - 1, 254);
    }

    private static boolean isInBounds(int x, int y, int z) {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && z >= 0 && z < level;
    }

    public static int addEntity(int tileIndex, int cellX, int cellY, int cellZ) { // add entity to map
        // find first free entity
        int firstFree = findFreeEntitySlot();
        if (firstFree < 0) {
            return -1;
        }

        // Entity data
        short spriteId = tileFrame[tileIndex];

        // add entity
        objectIds[firstFree] = spriteId;
        objectTypes[firstFree] = tileSheet[tileIndex];
        objectDirs[firstFree] = entityParamX[tileIndex];
        objectFrames[firstFree] = entityParamY[tileIndex];
        objectCounters[firstFree] = tileOffsetX[tileIndex];
        objectTargets[firstFree] = tileOffsetY[tileIndex];
        objectSpeed[firstFree] = 0;
        objectStates[firstFree] = 0;
        objectZ[firstFree] = (short) (cellZ * 16);
        objectValues[firstFree] = 0;
        // Centres the footprint on the cell: cell start + 8 minus half the unsigned anchor size.
        // For example, cellX 2 with entityParamX -96 gives 32 + 8 - 16 = 24.
        objectX[firstFree] = (short) (cellX * 16 + 8 - (entityParamX[tileIndex] + 128 >> 1));
        objectY[firstFree] = (short) (cellY * 16 + 8 - (entityParamY[tileIndex] + 128 >> 1));

        // Attributes
        byte spriteProperties = tileFlags[tileIndex];
        // Bit 16 marks the slot as used, and tile bits 64 and 128 become entity bits 1 and 2.
        objectFlags[firstFree] = (byte) (16 | spriteProperties >> 6 & 3);
        objectTimers[firstFree] = (byte) (spriteProperties & 7);

        // fill the cells the entity occupies
        if ((spriteProperties & 16) > 0) {
            // The value 254 is stored as 126, which is not below 125, so the renderers never draw
            // these cells.
            fillTiles(cellX, cellY, cellZ, objectTimers[firstFree], 254);
        }

        return firstFree;
    }

    /**
     * Returns -1 when all 30 slots have bit 16 set.
     */
    public static int findFreeEntitySlot() {
        for (int i = 0; i < 30; i++) {
            if ((objectFlags[i] & 16) == 0) {
                return i; // Return first entity with flag 16 not set
            }
        }
        return -1;
    }

    /**
     * Writes colorBrush - 128 into up to maxDepth cells of one column, starting at height and
     * clipped at level. A maxDepth of 0 or less writes nothing.
     */
    public static void fillTiles(int x, int y, int height, int maxDepth, int colorBrush) {
        // Calculate the starting index
        int startIndex = cellOffset(x, y, height);

        // Calculate the maximum range
        int maxRange = level - height;
        if (maxDepth <= maxRange) {
            maxRange = maxDepth;
        }

        for (int i = startIndex; i < startIndex + maxRange; i++) {
            mapData[i] = (byte) (colorBrush - 128);
        }

    }

    /**
     * Stops at the first cell below 125, one holding a drawable tile. The values 125, 126 and 127
     * count as empty.
     */
    private static void fillTilesIfEmpty(int x, int y, int height, int maxDepth, int value) {
        int startIndex = cellOffset(x, y, height);
        int columnHeight = level - height;
        maxDepth = (maxDepth <= columnHeight) ? maxDepth : columnHeight;

        for (int i = startIndex; i < startIndex + maxDepth; i++) {
            if (mapData[i] >= 125) {
                mapData[i] = (byte) (value - 128);
            } else {
                return;
            }
        }
    }

    public static void moveEntity(int entityIndex, int deltaX, int deltaY, int deltaZ) { // move entity
        objectX[entityIndex] += deltaX;
        objectY[entityIndex] += deltaY;
        objectZ[entityIndex] += deltaZ;
    }

    private static void drawHud() {
    drawProgressBar(graphics2, 3);

    drawBar(graphics2, 15);

    if (gameState == 4 && flagBits != 0) {
        drawParams[1] = 0;
        drawParams[2] = 0;
        selectCell((byte) 2, (byte) 0);

        // Bit 1 shows sprite 29 near the top right. For the centre sprite, bit 2 wins over bit 4.
        drawParams[0] = (flagBits & 1) > 0 ? 29 : -1;
        if (drawParams[0] != -1) {
        drawSprite(MainScreen.screenWidth - MainScreen.scaleCoord(8, 0) - 16, 9, drawParams);
        }

        if ((flagBits & 2) > 0) {
        drawParams[0] = 28;
        } else if ((flagBits & 4) > 0) {
        drawParams[0] = 30;
        } else {
        drawParams[0] = -1;
        }
        if (drawParams[0] != -1) {
        drawSprite(MainScreen.screenWidth >> 1, MainScreen.screenHeight >> 2, drawParams);
        }
    }

    setFont((byte) 4, (byte) 0);

    // While this runs, only the text and time are drawn, and the labels and map are skipped.
    if (animating && pieceSpeed[0] > 0) {
        drawCurrentText(2, screenHeight - 10 - 5, 836);
        drawTime(bestScore, -2, -1);
        return;
    }
    int x;
    if (difficulty2 != 0) {
        int x1 = drawLabel(914, (byte) -1, (byte) -1);
        int x2 = drawLabel(924, (byte) -2, (byte) -1);
        // The map is centred in the gap between the left and right labels. For example, with width
        // 176, x1 40 and x2 30, the gap centre is 40 + 53 = 93, minus half of mapWidth.
        x = x1 + (((screenWidth - x2) - x1) >> 1);
        x = x - (mapWidth >> 1);

    } else {
        int x1 = drawLabel(914, (byte) -1, (byte) -1);
        x = x1 + ((screenWidth - x1) >> 1);
        x = x - (mapWidth >> 1);
    }

    // The map sits on the bottom mapHeight pixels of the screen.
    drawCollisionMap(x, screenHeight - mapHeight);

    }

    /**
     * Builds the text in buffer and returns the index of its last byte, not its length, so an
     * empty result gives -1. A part of zero or more is written as a number, and only a part below
     * zero is read as a text offset. The buffer must hold the
     * whole result, because nothing here checks its size.
     */
    private static final int composeText(byte[] buffer, int[] parts, boolean padDigits) {
    int length = 0;
    for (int part = 0; part < parts.length; part++) {
        int value;
        if ((value = parts[part]) < 0) {
        // a negative part is the offset of a text in currentText, ended by -2
        int pos = -value;
        while (currentText[pos] != -2) {
            buffer[length] = currentText[pos];
            pos++;
            length++;
        }
        } else {
        char[] digits = Integer.toString(value).toCharArray();
        // With padding, a single digit gets a leading zero glyph, so 7 becomes "07".
        if (padDigits && digits.length < 2 && value < 10) {
            buffer[length] = digitGlyphs[0];
            length++;
        }
        for (int k = 0; k < digits.length; k++) {
            // The character minus '0' picks the glyph. Values here are never negative, so no '-'
            // reaches this lookup.
            buffer[length] = digitGlyphs[digits[k] - 48];
            length++;
        }
        }
    }
    return length - 1;
    }

    private static final void drawTime(int ticks, int xMode, int yMode) {
    // 15 ticks per second
    int seconds = ticks / 15;
    // The leftover ticks are scaled by 6, giving 0 to 84. For example, 1000 ticks is 66 s, which
    // is 1 min 6 s with 10 ticks left over, so parts 0/2/4 are 1, 6 and 60.
    timeParts[4] = ticks % 15 * 6;
    timeParts[0] = seconds / 60;
    timeParts[2] = seconds % 60;
    int last = composeText(buffer, timeParts, true);
    int separatorWidth = textWidthFrom(931);
    int x = 1;
    if (xMode == -1) {
        x += 2;
    } else if (xMode == -2) {
        // xMode -2 right-aligns and -3 centres. Both reserve 36 pixels plus two separator widths.
        x = 1 + (screenWidth - 2 - 36 - (separatorWidth << 1));
    } else if (xMode == -3) {
        x = 1 + (screenWidth - 2 - 36 - (separatorWidth << 1) >> 1);
    } else {
        x = xMode;
    }
    int y;
    if (yMode == -1) {
        y = screenHeight - 10 - 4;
    } else if (yMode == -2) {
        y = screenHeight - 16;
    } else {
        y = yMode;
    }
    drawBytes(buffer, x, y, 0, last);
    }

    private static final int drawLabel(int labelId, byte xMode, byte yMode) {
    // Negating the id makes composeText read part 0 as text at that offset.
    labelParts[0] = -labelId;
    byte value;
    if (labelId != 924) {
        // The byte add wraps, so a counter of -1 gives 0, which is shown as 1. The result is
        // capped at level, so after the last lap it reads "3/3" and not "4/3".
        if ((value = (byte) (lapCounters[0] + 1)) == 0) {
        value++;
        } else if (value > maxLevel) {
        value = (byte) maxLevel;
        }
        labelParts[3] = maxLevel;
    } else {
        // position: one place lower for every racer ahead
        value = levelCount;
        for (int i = 1; i < activeIndex; i++) {
        if (ageCounts[0] > ageCounts[i]) {
            value--;
        }
        }
        labelParts[3] = levelCount;
    }
    labelParts[1] = value;
    // Only label 914 pads single digits.
    int last = composeText(buffer, labelParts, labelId == 914);
    int width = textWidth(buffer, 0, last);
    int x = 1;
    if (xMode == -1) {
        x += 2;
    } else if (xMode == -2) {
        x = 1 + (screenWidth - 2 - width);
    }
    int y;
    if (yMode == -1) {
        y = screenHeight - 10 - 5;
    } else if (yMode == -2) {
        y = screenHeight - 16;
    } else {
        y = yMode;
    }
    drawBytes(buffer, x, y, 0, last);
    return width;
    }

    /**
     * Mode 0 pauses and any other value resumes. Resuming while previousState is 19 does nothing,
     * so resuming without a pause leaves the state alone.
     */
    public static final void setPaused(int mode) {
    if (mode == 0) {
        if (needsRedraw) {
        stopTrack();
        }
        // A race in state 4 is first moved to 2. A resume therefore returns to state 2, not
        // straight into the race.
        if (gameState == 4) {
        changeState((byte) 2);
        }
        // state 19 is the paused state
        previousState = gameState;
        gameState = 19;
        return;
    }
    if (previousState == 19) {
        return;
    }
    gameState = previousState;
    previousState = 19;
    if (needsRedraw) {
        switch (gameState) {
        case 1:
        case 5:
        case 6:
        case 9:
        case 14:
        case 15:
        case 18:
        playTrack(0);
        break;
        default:
        break;
        }
    }
    }

    /**
     * The first switch tears down the old state and the second sets up the new one. gameState is
     * assigned only at the end, so the setup code can still test the old state (cases 5, 13, 16).
     */
    private static void changeState(byte newState) {
    switch (gameState) {
    case 1:
        if (newState == 5 && subState == 2) {
        backgroundImage = null;
        }
        break;
    case 2:
        unloadImage(2, 4);
        if (newState == 16) {
        resetGame();
        }
        break;
    case 3:
        if (newState != 11) {
        exitEditorSession();
        }
        break;
    case 4:
        setInputEnabled(false);
        break;
    case 5:
        if (difficulty3 != 4) {
        backgroundImage = null;
        }
        break;
    case 6:
        fadePhase = 0;
        if (newState == 9) {
        unloadSection(0);
        unloadSection(3);
        backgroundImage = null;
        unloadImage(1, 4);
        activeSlot = 0;
        }
        System.gc();
        break;
    case 7:
        animState = 0;
        break;
    case 10:
        if (newState == 16) {
        resetGame();
        } else {
        unloadSection(3);
        }
        unloadImage(2, 4);
        backgroundImage = null;
        System.gc();
        break;
    case 11:
    case 18:
        backgroundImage = null;
        System.gc();
        break;
    case 13:
        unloadImage(2, 4);
        break;
    case 14:
        if (newState == 13) {
        unloadSection(3);
        backgroundImage = null;
        stopTrack();
        System.gc();
        }
        break;
    default:
        break;
    }
    switch (newState) {
    case 0:
        loadScreen(0);
        animState = 0;
        setInputEnabled(false);
        break;
    case 16:
        difficulty3 = 4;
        // Section 3 is loaded here only when not coming from state 0.
        if (gameState != 0) {
        loadScreen(3);
        }
        loadSprite((byte) 3);
        loadSprite((byte) 0);
        loadImage(1, 0);
        // Offering entry 0 needs slot 0 together with a nonzero byte 380 in saveData.
        if (activeSlot == 0 && saveData[380] != 0) {
        subState = 0;
        angleTable[0] = 159;
        } else {
        subState = 1;
        angleTable[0] = -1;
        }
        if (gameState == 11 || gameState == 18 || gameState == 20) {
        subState = savedMenuIndex;
        }
        bonusA = 0;
        bonusB = 1;
        selectCell((byte) 3, (byte) 0);
        // State 16 never persists. It ends as state 1 after the shared menu setup below.
        newState = 1;
        playTrack(0);
        // falls through into the main menu
    case 1:
        resetWander();
        needsRedraw2 = true;
        break;
    case 2:
        loadImage(2, 4);
        needsRedraw2 = true;
        subState = 0;
        cheatIndex = 0;
        break;
    case 3:
        stopTrack();
        startEditorSession(gameState == 11);
        break;
    case 4:
        setInputEnabled(true);
        break;
    case 5:
        if (backgroundImage == null) {
        loadScreen(5);
        }
        if (gameState != 6) {
        loadSprite((byte) 3);
        loadImage(1, 4);
        }
        if (gameState == 1) {
        if (subState == 1) {
            subState = 0;
        } else if (subState == 2) {
            subState = 1;
            difficulty3 = 0;
        }
        }
        activeSlot = 0;
        needsRedraw2 = true;
        break;
    case 6:
        subState = 0;
        fadePhase = 0;
        animState = 0;
        if (gameState == 9) {
        lastDirection = 1;
        }
        break;
    case 7:
        unloadImage(1, 4);
        fadePhase = 0;
        subState = 11;
        setInputEnabled(true);
        break;
    case 8:
        setInputEnabled(false);
        if (entityMode[0] == 2) {
        setHidden(pieceObject[0], true);
        entityMode[0] = 0;
        }
        animating = false;
        break;
    case 9:
        difficulty2 = 0;
        if (gameState != 1) {
        loadScreen(3);
        }
        loadImage(2, 4);
        needsRedraw2 = true;
        break;
    case 10:
        loadScreen(5);
        loadImage(1, 4);
        drawParams[0] = 0;
        loadSprite((byte) 3);
        fadePhase = 0;
        subState = 0;
        break;
    case 11:
    case 18:
        loadScreen(5);
        if (gameState == 1) {
        loadSprite((byte) 3);
        }
        savedMenuIndex = subState;
        subState = 0;
        fadePhase = 1;
        setInputEnabled(false);
        needsRedraw2 = true;
        break;
    case 12:
        subState = 0;
        needsRedraw2 = true;
        break;
    case 13:
        subState = 1;
        if (gameState == 2) {
        // Coming from state 2 reloads the level but keeps its objects, and lastDirection is left as
        // it is.
        loadRaceStep(true);
        break;
        }
        if (difficulty2 == 2 && activeSlot <= 0 || difficulty2 != 2) {
        stopTrack();
        // 51 is the first loading step. Each later loadRaceStep call moves it on one stage.
        lastDirection = 51;
        loadRaceStep(false);
        }
        break;
    case 14:
    case 15:
        subState = 0;
        break;
    case 17:
        loadingDone = true;
        loadScreen(4);
        fadePhase = 4;
        animState = 0;
        break;
    default:
        break;
    }
    gameState = newState;
    }

    private static final void loadImage(short index) {
    try {
        // The old tile image is released before the new one is created. On any failure the tile
        // image stays null.
        setTileImage(null);
        Image image = Image.createImage(imageFileNames[index]);
        setTileImage(image);
        setClipRect(0, 0, image.getWidth(), image.getHeight());
        return;
    } catch (Exception e) {
        return;
    }
    }

    // Loads the race in steps; lastDirection tells which step comes next.
    private static void loadRaceStep(boolean reload) {
    // Each call runs at most one stage and then returns, so the caller keeps calling until
    // lastDirection is 0. Ranges are used rather than exact values, so any value inside a range runs
    // that stage.
    if (reload) {
        enterLevel(activeSlot, reload);
    }
    if (lastDirection > 50 && lastDirection < 56) {
        lastDirection = 56;
        return;
    }
    if (lastDirection >= 56 && lastDirection < 70) {
        loadSprite((byte) 2);
        lastDirection = 70;
        return;
    }
    if (lastDirection >= 70 && lastDirection < 80) {
        loadSprite((byte) 1);
        lastDirection = 80;
        return;
    }
    if (lastDirection >= 80 && lastDirection < 85) {
        enterLevel(activeSlot, false);
        setViewSize(screenWidth, screenHeight);
        setViewPosition(0, 0);
        createBuffer();
        setShowCursor(false);
        lastDirection = 85;
        return;
    }
    if (lastDirection >= 85 && lastDirection < 95) {
        if (difficulty2 == 2 && activeSlot > 0) {
        boolean noneZero = true;
        for (int i = 0; i < activeIndex; i++) {
            if (indexTable[i] == 0) {
            noneZero = false;
            } else {
            loadImage(indexTable[i], 0);
            }
        }
        if (noneZero) {
            loadImage(0, 0);
        }
        } else {
        // free the sprites of every car that is not in the race
        for (byte car = 0; car <= defaultStates[0]; car++) {
            boolean used = false;
            for (int i = 0; i < activeIndex; i++) {
            if (indexTable[i] == car) {
                used = true;
            }
            }
            if (!used) {
            unloadImage(car, 0);
            }
        }
        }
        lastDirection = 95;
        return;
    }
    if (lastDirection >= 95 && lastDirection < 100) {
        // For series play, slot 0 stores the variant in byte 382, and slot -1 (resume) reads it
        // back.
        int variant = difficulty;
        if (difficulty2 == 2) {
        if (activeSlot == -1) {
            variant = saveData[382];
        } else if (activeSlot == 0) {
            saveData[382] = (byte) variant;
        }
        }
        if (variant == 0) {
        fixedTable[1] = 2081;
        fixedTable[2] = 2825;
        fixedTable[3] = 2674;
        } else if (variant == 1) {
        fixedTable[1] = 2081;
        fixedTable[2] = 2674;
        fixedTable[3] = 2372;
        } else {
        fixedTable[1] = 2197;
        fixedTable[2] = 2523;
        fixedTable[3] = 2232;
        }
        // Scores are cleared except while a series in mode 2 continues past slot 0.
        if (difficulty2 != 2 || difficulty2 == 2 && activeSlot == 0) {
        for (int i = 0; i < activeIndex; i++) {
            itemValues[i] = 0;
        }
        }
        lastDirection = 100;
        return;
    }
    if (lastDirection >= 100) {
        lastDirection = 0;
    }
    System.gc();
    }

    private static final void resetGame() {
    unloadSection(2);
    unloadSection(1);
    unloadSection(0);
    setTileImage(null);

    initSaveData();

    activeSlot = 0;

    System.gc();
    }

    private static final Image loadNamedImage(int index) {
    Image image = null;
    try {
        image = Image.createImage("/" + splashImageNames[index] + ".png");
    } catch (IOException e) {
        // a missing image is returned as null
    }
    return image;
    }

    private static final void enterLevel(byte slot, boolean keepObjects) {
    // activeSlot -1 means the race is resumed from saveData: slot from 380,
    // level from 381, scores from 383-388 and cars from 389-394.
    boolean resumed = activeSlot == -1;
    resetObjectFlags();
    if (!keepObjects) {

        if (slot < 10) {

        if (resumed) {
            activeSlot = saveData[380];
            maxLevel = saveData[381];
            levelCount = 6;
        } else {
            activeSlot = slot;
            saveData[381] = (byte) maxLevel;
        }
        loadLevel(activeSlot);
        loadImage(levelIds[activeSlot]);
        } else {

        // Slots 10 and up are rows counted from 10, and activeSlot stays that list index for
        // recordScore. The 1024-byte loadBuffer exists only while loadSlot runs.
        loadBuffer = new byte[256 << 2];
        loadSlot(findRowIndex((byte) (slot - 10)));
        loadBuffer = null;
        }

        drawTiles();

        computeScrollBounds(false);
        buildCollisionBits();
    }

    cachedBounds = findNeighborTiles();
    int sortBy;
    if (!keepObjects) {

        if (resumed) {

        for (int k = 0; k < 6; k++) {
            itemValues[k] = saveData[383 + k];
        }
        sortBy = 1;
        activeIndex = 6;

        } else {
        sortBy = difficulty2 == 0 ? 2 : 3;
        if (difficulty2 == 2 && activeSlot > 0) {
            sortBy = 1;
        }
        }
    } else if (difficulty2 == 2 && activeSlot > 0) {
        sortBy = 1;
        activeIndex = levelCount;
    } else {
        sortBy = difficulty2 == 0 ? 2 : 3;
    }

    sortOrder((byte) sortBy);
    // Counts above zero are cleared here, and fillSequence later counts the racers again as it
    // spawns them.
    if (activeIndex > 0) {
        activeIndex = 0;
    }

    if (!keepObjects) {
        if (difficulty2 != 1 && (difficulty2 != 2 || activeSlot != 0)) {
        if (resumed) {
            for (int b = 0; b < 6; b++) {
            indexTable[b] = saveData[389 + b];
            }
        }
        } else {
        shuffleSlots(levelCount);
        }
    }

    int lapLength;
    baseSpeed = lapLength = validateRoute(false);
    // Difficulty 1 adds a quarter. With a route value of 40, baseSpeed is 50, doubleSpeed 100 and
    // maxCooldown 150.
    if (difficulty == 1) {
        baseSpeed += lapLength >> 2;
    }
    doubleSpeed = baseSpeed << 1;
    maxCooldown = baseSpeed * 3;

    fillSequence(lengths, cachedBounds);
    selectedPiece = -1;

    System.gc();
    }

    /**
     * Racers 0 and 1 start from bounds[0], racers 2 and 3 from bounds[1], and so on. Every racer
     * gets bounds[1] as its last argument.
     */
    private static final void fillSequence(byte[] gridOrder, int[] bounds) {

    activeIndex = 0;
    int sourceIndex = 0;
    for (int s = 0; s < levelCount; s++) {
        spawnPiece(gridOrder[s], bounds[sourceIndex], s, bounds[1]);
        // two racers per grid row
        if ((s & 1) > 0) {
        sourceIndex++;
        }
    }

    // Racer 0 keeps its speed. Each other racer gets one of the three speeds at random.
    for (byte i = 1; i < levelCount; i++) {
        int k;
        if ((k = randomRange(0, 9) % 3) == 0) {
        cooldowns[i] = baseSpeed;
        }

        else if (k == 1) {
        cooldowns[i] = doubleSpeed;
        } else if (k == 2) {
        cooldowns[i] = maxCooldown;
        }
    }

    }

    private static void shuffleSlots(int count) {
    for (int i = 1; i < count; i++) {
        indexTable[i] = (byte) randomRange(0, indexOrder.length - 1);
    }
    // pick again until no two racers share a car
    for (int i = 1; i < count; i++) {
        indexTable[i] = (byte) randomRange(0, indexOrder.length - 1);
        boolean repeated = true;
        while (repeated) {
        repeated = false;
        for (int k = 0; k < count; k++) {
            if (i != k && indexTable[i] == indexTable[k]) {
            indexTable[i] = (byte) randomRange(0, indexOrder.length - 1);
            repeated = true;
            break;
            }
        }
        }
    }
    if (difficulty2 == 2) {
        // All six entries go to bytes 389-394, whatever count is.
        for (int i = 0; i < 6; i++) {
        saveData[389 + i] = indexTable[i];
        }
    }
    }

    private static void drawTiles() {
    int tileCount = mapWidth * mapHeight * level;
    for (int i = 0; i < tileCount; i++) {
        int objectType;
        // Adding 128 maps the signed tile byte -128..127 to 0..255.
        if ((objectType = objectTypeForTile(mapData[i] + 128)) != 253) {
        splitCellIndex(i);
        setTile(objectType, 0, cellX, cellY, cellZ);
        }
    }
    }

    // 253 means the tile holds no object
    private static final int objectTypeForTile(int tile) {
    switch (tile) {
    case 0:
    case 13:
        return 68;
    case 14:
        return 69;
    case 18:
        return 70;
    case 19:
    case 32:
        return 76;
    case 23:
        return 63;
    case 24:
        return 64;
    case 27:
        return 65;
    case 28:
        return 66;
    case 31:
        return 67;
    case 33:
        return 77;
    case 37:
        return 13;
    case 50:
        return 32;
    case 54:
        return 71;
    case 55:
        return 73;
    case 58:
        return 72;
    case 59:
        return 74;
    case 62:
        return 75;
    default:
        return 253;
    }
    }

    private static final void initSaveData() {
    // Existing save data longer than one byte is kept untouched.
    if (saveData.length > 1) {
        return;
    }
    saveData = new byte[435];
    // 20 records of 19 bytes each
    for (int slot = 0; slot < 20; slot++) {
        int base = slot * 19;
        saveData[base] = 0;
        writeInt(-1, saveData, base + 1);
        writeInt(Integer.MAX_VALUE, saveData, base + 5);
        for (int k = 0; k < 10; k++) {
        saveData[base + 9 + k] = k <= 4 ? currentText[666 + k] : (byte) -1;
        }
    }
    saveData[380] = 0;
    saveData[381] = 0;
    for (int pos = 395; pos < 435; pos += 4) {
        writeInt(Integer.MAX_VALUE, saveData, pos);
    }
    writeSave();
    byte[] marker = { -1 };
    for (int slot = 0; slot < 20; slot++) {
        // This runs after writeSave, so the checksums at +1 are set only in memory.
        writeInt(writeRecord(-1, marker, marker.length), saveData, slot * 19 + 1);
    }
    System.gc();
    }

    private static final void drawRoundedBox(int x, int y, int w, int h) {
    graphics2.setColor(199 << 16 | 213 << 8 | 219); // fondo: 199,213,219

    graphics2.fillRoundRect(x, y, w, h, 20, 20);
    graphics2.setColor(0, 0, 0);

    graphics2.drawRoundRect(x, y, w, h, 20, 20);

    }

    private static final void drawBanner(byte state) {

    // The image is centred horizontally. backgroundImage must not be null here.
    int x = screenWidth - backgroundImage.getWidth() >> 1;
    int y = 0;
    graphics2.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);

    if (state <= 11 && state != 2) {
        setFont((byte) 4, (byte) 0);
        drawCurrentText(4, cameraY4, labelIds2[state]);
    }
    drawStatusBar(state);
    }

    private static void drawStatusBar(byte state) {

    graphics2.setColor(226 << 16 | 10 << 8 | 22); // fondo: 226,10,22

    graphics2.fillRect(0, screenHeight - 15, screenWidth, 15);
    // labelRight -1 means no right-hand label. Otherwise that label is right-aligned 5 pixels from
    // the edge.
    int labelLeft = state == 12 ? TEXT_ON : 119;
    int labelRight = 134;

    switch (state) {
    case 2:
    case 3:
    case 8:
    case 9:
    case 10:
    case 11:
        labelRight = -1;
        break;
    case 7:
        labelRight = 126;
        break;
    case 12:
        labelRight = TEXT_OFF;
        break;
    default:
        break;
    }

    int y = screenHeight - 15;
    setFont((byte) 4, (byte) 0);
    drawCurrentText(5, y, labelLeft);
    if (labelRight != -1) {
        drawCurrentText(screenWidth - textWidthFrom(labelRight) - 5, y, labelRight);
    }
    }

    private static final void handleKeys() {
        // Last selectable row: with subState 0, the 10 fixed labels plus the filled rows;
        // otherwise slots 0..19.
        byte top = (byte) (subState == 0 ? 10 + countFilledRows() - 1 : 19);
        switch (command) {
            case COMMAND_UP: 
                // subState 3 and 4 are the two popup choices. Up and down wrap between them
                // instead of moving the slot.
                if (subState >= 3) {
                    subState--;
                    if (subState < 3) {
                        subState = 4;
                    }
                } else if (activeSlot > 0) {
                    activeSlot--;
                }
                needsRedraw2 = true;
                return;
            case COMMAND_DOWN: 
                if (subState >= 3) {
                    subState++;
                    if (subState > 4) {
                        subState = 3;
                    }
                } else if (activeSlot < top) {
                    activeSlot++;
                }
                needsRedraw2 = true;
                return;
            case COMMAND_FIRE:
            case 17: 
                switch (subState) {
                    case 0: 
                        changeState((byte) 14);
                        break;
                    case 1: 
                        changeState((byte) 3);
                        break;
                    case 2: 
                        loadSlot(activeSlot);
                        setScreenMode((byte) 0, (byte) -1);
                        break;
                    case 3: 
                        if (gameState == 5) {
                            changeState((byte) 16);
                        } else if (gameState == 3) {
                            setScreenMode((byte) 0, (byte) -1);
                        }
                        break;
                    case 4: 
                        deleteSlot(activeSlot);
                        // After deleting, state 5 returns to subState 0 or 1 depending on
                        // difficulty3. Other states return to the slot list (subState 2).
                        if (gameState == 5) {
                            subState = difficulty3 == 4 ? 0 : 1;
                        } else {
                            subState = 2;
                        }
                        break;
                }
                break;
            case 18: 
                switch (subState) {
                    case 0: 
                        if (difficulty2 == 1) {
                            changeState((byte) 15);
                        } else {
                            changeState((byte) 6);
                        }
                        return;
                    case 1: 
                    case 2: 
                        // Each slot is a 19-byte record in saveData whose first byte is its
                        // status: zero, positive or negative, drawn with sprite frames 32, 3 and
                        // 28. A non-zero status opens the confirm popup (subState 3) rather than
                        // leaving at once.
                        if (saveData[activeSlot * 19] != 0) {
                            subState = 3;
                        } else if (gameState == 5) {
                            changeState((byte) 16);
                        } else if (gameState == 3) {
                            setScreenMode((byte) 0, (byte) -1);
                        }
                        needsRedraw2 = true;
                        return;
                    case 3: 
                    case 4: 
                        setScreenMode((byte) 0, (byte) -1);
                        break;
                }
                break;
        }
    }

    private static final void drawMenu() {
        if (!needsRedraw2) {
            return;
        }
        int spacing, w, x, y;
//Options
        if (subState >= 3) {
            w = maxWidth(mainMenu) + 10;
            // Popup height for n entries is (n + 1) * 10 + 5 * (n - 1). For n = 2 that is 35 px,
            // and rows sit 15 px apart starting 5 px below the top.
            spacing = (mainMenu.length + 1) * 10 + 5 * (mainMenu.length - 1);
            x = screenWidth - w;
            y = screenHeight - 15 - spacing;
            graphics2.setColor(14813718);
            graphics2.fillRect(x, y, w, spacing);
            y += 5;
            for (int i = 0; i < mainMenu.length; i++) {
                setFont((byte) 4, i == subState - 3 ? (byte) 1 : (byte) 0);
                drawCurrentText(x + (w - textWidthFrom(mainMenu[i]) >> 1), y + i * 15, mainMenu[i]);
            }
            return;
        }
//Make Selection
        spacing = subState == 0 ? 0 : 6;
        if (spacing == 6 && saveData[activeSlot * 19] != 0) {
            spacing = 7;
        }
        drawBanner((byte) spacing);

        byte last = (byte) (subState == 0 ? 10 + countFilledRows() - 1 : 19);
        // Visible rows: e.g. screenHeight 208 and listY 40 give (208 - 40 - 15) / 15 = 10.
        byte rows = (byte) ((screenHeight - listY - 15) / 15);
        int max, min;
        selectCell((byte) 3, (byte) 0);
        drawParams[0] = 25;
        drawParams[1] = 0;
        drawParams[2] = 0;
        // The window's bottom row follows the selection. A positive start means earlier rows are
        // hidden, so the upper arrow is drawn.
        min = activeSlot - rows + 1;
        if (min <= 0) {
            min = 0;
        } else {
            // The flag is set only for the upper arrow. It is cleared because drawParams is shared
            // by every later sprite draw.
            drawParams[2] = 16384;
            drawSprite(screenWidth - 4 - 16, bottomY + getTileRow(drawParams[0], drawParams[1]), drawParams);
            drawParams[2] = 0;
        }
        max = min + rows - 1;
        if (max >= last) {
            max = last;
        } else {
            drawSprite(screenWidth - 4 - 16, bottomY + (rows - 1) * 15, drawParams);
        }
        setFont((byte) 4, (byte) 0);
        byte []buf = new byte[10];
        int tx, ty;
        ty = bottomY;
        tx = 38;
        y = 0;
        // The selected row is only remembered here. It is drawn afterwards in the highlighted
        // font, with the cursor sprite at x 4.
        for (int i = min; i <= max; i++) {
            if (i == activeSlot) {
                y = ty;
            } else if (subState == 0) {
                if (i < 10) {
                    drawCurrentText(tx, ty, labelIds[i]);
                    drawParams[0] = 1;
                } else {
                    byte idx = findRowIndex((byte) (i - 10));
                    copyRowData(idx, buf);
                    drawBytes(buf, tx, ty, 0, buf.length - 1);
                    if (saveData[idx * 19] == 0) {
                        drawParams[0] = 32;
                    } else if (saveData[idx * 19] > 0) {
                        drawParams[0] = 3;
                    } else {
                        drawParams[0] = 28;
                    }
                }
            } else {
                copyRowData((byte) i, buf);
                drawBytes(buf, tx, ty, 0, buf.length - 1);
                if (saveData[i * 19] == 0) {
                    drawParams[0] = 32;
                } else if (saveData[i * 19] > 0) {
                    drawParams[0] = 3;
                } else {
                    drawParams[0] = 28;
                }
            }
            if (i != activeSlot) {
                drawSprite(20, ty - 4, drawParams);
            }
            ty += 15;
        }
        setFont((byte) 4, (byte) 1);
        if (subState == 0) {
            if (activeSlot < 10) {
                drawCurrentText(tx, y, labelIds[activeSlot]);
                drawParams[0] = 1;
            } else {
                byte idx = findRowIndex((byte) (activeSlot - 10));
                copyRowData(idx, buf);
                drawBytes(buf, tx, y, 0, buf.length - 1);
                if (saveData[idx * 19] == 0) {
                    drawParams[0] = 32;
                } else if (saveData[idx * 19] > 0) {
                    drawParams[0] = 3;
                } else {
                    drawParams[0] = 28;
                }
            }
        } else {
            copyRowData(activeSlot, buf);
            drawBytes(buf, tx, y, 0, buf.length - 1);
            if (saveData[activeSlot * 19] == 0) {
                drawParams[0] = 32;
            } else if (saveData[activeSlot * 19] > 0) {
                drawParams[0] = 3;
            } else {
                drawParams[0] = 28;
            }
        }
        drawSprite(20, y - 4, drawParams);
        drawParams[0] = 30;
        drawSprite(4, y, drawParams);
        needsRedraw2 = false;
    }

    private static final void moveCursor(int menuId) {
        int rows, page, lastPage, arrayLength;
        int next = -1;
        int []items = getItemArray(menuId);
        // Menus 4 and 5 have no backing array, so activeIndex gives their length. Menu 6 uses
        // maxLevel instead.
        arrayLength = items != null ? items.length : activeIndex;
        if (menuId == 6) {
            arrayLength = maxLevel;
        }
        rows = (screenHeight - listY - 15) / 15;
        page = subState / rows;
        // Page count rounded up, minus one. Example: 23 items and 10 rows give page 2.
        lastPage = arrayLength / rows + (arrayLength % rows > 0 ? 1 : 0) - 1;
        switch (command) {
            case COMMAND_UP: 
                // Menus below 4 move one item at a time. The others jump a whole page and land on
                // that page's last row; e.g. rows 10, subState 13, up gives subState 9.
                if (menuId < 4) {
                    if (subState > 0) {
                        subState--;
                    }
                } else if (page > 0) {
                    page--;
                    subState = (page + 1) * rows - 1;
                }
                break;
            case COMMAND_DOWN: 
                if (menuId < 4) {
                    if (subState < items.length - 1) {
                        subState++;
                    }
                } else if (page < lastPage) {
                    page++;
                    subState = (page + 1) * rows - 1;
                }
                break;
            case COMMAND_FIRE:
            case 17: 
                if (menuId == 0) {
                    indexTable[0] = indexOrder[subState];
                } else if (menuId == 1) {
                    levelCount = (byte) levelRange[subState];
                } else if (menuId == 2) {
                    break;
                } else if (menuId == 3) {
                    maxLevel = countList[subState];
                    // Choosing a new count clears that many best times before the next screen.
                    for (int i = 0; i < maxLevel; i++) {
                        bestTimes[i] = 0;
                    }
                }
                if (menuId == 0) {
                    if (difficulty2 == 1) {
                        next = 15;
                    } else if (difficulty2 != 2) {
                        subState = 0;
                        next = 5;
                    } else {
                        next = 14;
                    }
                } else if (menuId == 1) {
                    if (difficulty2 == 1) {
                        subState = 0;
                        next = 5;
                    } else {
                        next = 14;
                    }
                } else if (menuId == 3) {
                    next = 13;
                }
                break;
            case 18: 
                if (menuId == 0) {
                    next = 9;
                } else if (menuId == 1) {
                    next = 6;
                } else if (menuId == 3) {
                    if (difficulty2 != 2) {
                        subState = 0;
                        next = 5;
                    } else if (difficulty2 == 1) {
                        next = 15;
                    } else {
                        next = 6;
                    }
                }
                break;
        }
        if (next != -1) {
            changeState((byte) next);
        }
        if (menuId != 0) {
            return;
        }
        // fadePhase advances once every three calls and wraps from 15 to 0. drawList mirrors
        // phases 9..15 back to frames 7..1, so the animation runs forward and back.
        if (animState > 1) {
            animState = 0;
            fadePhase++;
            if (fadePhase > 15) {
                fadePhase = 0;
            }
        } else {
            animState++;
        }
    }

    private static final int [] getItemArray(int menuId) {
        int []items = null;
        switch (menuId) {
            case 0: 
                items = heightTable;
                break;
            case 1: 
                items = levelRange;
                break;
            case 3: 
                items = countList;
                break;
            case 4: 
                items = null;
                break;
            case 5: 
                items = null;
                break;
            case 6: 
                items = bestTimes;
                break;
        }
        return items;
    }

    private static final void drawList(int menuId) {
        int value, selectedY, r, y, x, rows, last, index, arrayLength;
        int []items;
        rows = (screenHeight - listY - 15) / 15;
        value = 0;
        switch (menuId) {
            case 0: value = 1;
                    break;
            case 1: value = 5;
                    break;
            case 3: value = 4;
                    break;
            case 4: value = 9;
                    break;
            case 5: value = 10;
                    break;
            case 6: value = 11;
                    break;
        }
        items = getItemArray(menuId);
        // arrayLength is the last index here, not the count.
        arrayLength = (items == null ? activeIndex : items.length) - 1;
        if (menuId == 6) {
            arrayLength = maxLevel - 1;
        }
        drawBanner((byte) value);

        selectCell((byte) 3, (byte) 0);
        //Scroll arrows
        drawParams[0] = 25;
        drawParams[1] = 0;
        drawParams[2] = 0;
        r = subState - rows + 1;
        if (r <= 0) {
            r = 0;
        } else {
            drawParams[2] = 16384;
            drawSprite(screenWidth - 4 - 16, bottomY + getTileRow(drawParams[0], drawParams[1]), drawParams);
            drawParams[2] = 0;
        }
        last = r + rows - 1;
        if (last >= arrayLength) {
            last = arrayLength;
        } else {
            drawSprite(screenWidth - 4 - 16, bottomY + (rows - 1) * 15, drawParams);
        }
        if (menuId < 4) {
            selectCell((byte) 3, (byte) 0);
            drawParams[0] = menuId <= 1 ? 27 : 1;
            drawParams[1] = 0;
            drawParams[2] = 0;
        }
        x = 38;
        y = bottomY;
        selectedY = 0;
        if (menuId < 4) {
            index = subState;
        } else {
            index = -1;
        }
        value = bestTimes[0];
        // In this mode the row with the smallest best time is highlighted. Strict less-than keeps
        // the earliest of equal times, and if bestTimes[0] is smallest the default index stays.
        if (difficulty2 == 0 && gameState == 10) {
            for (int i = 0; i < bestTimes.length; i++) {
                if (bestTimes[i] < value) {
                    value = bestTimes[i];
                    index = i;
                }
            }
        }
        for (int i = r; i <= last; i++) {
            if (menuId < 4) {
                drawSprite(20, y - 4, drawParams);
            }
            // For menus 4 and 5 the highlight moves to the last visible row whose lengths entry is
            // zero.
            if (difficulty2 != 0 && menuId >= 4 && menuId < 6 && lengths[i] == 0) {
                index = i;
            }
            if (i == index) {
                selectedY = y;
                setFont((byte) 4, (byte) 1);
            } else {
                setFont((byte) 4, (byte) 0);
            }
            // List menus put a 1-based row number at x 19 and the text 16 px further right.
            if (menuId >= 4) {
                x = 19;
                drawText(19, y, String.valueOf(i + 1), Graphics.TOP | Graphics.LEFT);
                x += 16;
            }
            switch (menuId) {
                case 0: 
                    drawCurrentText(38, y, items[i]);
                    break;
                case 1:
                case 3: 
                    drawText(38, y, String.valueOf(items[i]), Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                case 5: 
                    drawCurrentText(x, y, fontIds[indexTable[lengths[i]]]);
                    if (menuId == 5) {
                        x += 10;
                        x += textWidthFrom(860);
                        drawText(x, y, String.valueOf(itemValues[lengths[i]]), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 6: 
                    value = items[i];
                    drawTime(value, x, y);
                    break;
            }
            y += 15;
        }
        if (menuId < 4) {
            drawParams[0] = 30;
            drawSprite(4, selectedY, drawParams);
        }
        if (menuId != 0) {
            return;
        }
        // Example: fadePhase 12 draws frame 4 with the 8192 flag. Phases 0..8 draw frames 0..8
        // unchanged.
        if (fadePhase >= 9 && fadePhase <= 15) {
            drawParams[1] = 16 - fadePhase;
            drawParams[2] = 8192;
        } else {
            drawParams[1] = fadePhase;
        }
        selectCell((byte) 0, indexOrder[subState]);
        drawParams[0] = 0;
        drawSprite(screenWidth - getTileColumn(0, 4), listY + (screenHeight - listY - 15 >> 1), drawParams);
    }

    private static final void updateSplash() {
        if (fadePhase == 3) {
            // On the prompt, commands 0..3 toggle the highlighted choice, 17 and 18 pick one side
            // explicitly, and 4 accepts the current one.
            if (command >= COMMAND_UP && command <= COMMAND_RIGHT) {
                loadingDone = true;
                needsRedraw = !needsRedraw;
                return;
            }
            if (command == 17) {
                needsRedraw = true;
                changeState((byte) 16);
                return;
            }
            if (command == 18) {
                needsRedraw = false;
                changeState((byte) 16);
                return;
            }
            if (command == COMMAND_FIRE) {
                changeState((byte) 16);
                return;
            }
        } else {
            animState++;
            // Each of logo phases 0..2 lasts up to 75 ticks. Any command other than 20 skips it
            // early.
            if (animState > 75 || command != COMMAND_NONE) {
                fadePhase++;
                loadingDone = true;
                if (fadePhase < 3) {
                    loadScreen(fadePhase);
                    animState = 0;
                    return;
                }
                // In state 17 the program stops after the logos instead of showing the prompt.
                if (gameState == 17) {
                    running = false;
                    return;
                }
                loadScreen(3);
            }
        }
    }

    private static void loadScreen(int index) {
        // Dropping the old image first lets it be collected before the next one is loaded.
        backgroundImage = null;
        backgroundImage = loadNamedImage(index);
    }

    private static final void drawSplash() {
        int y;
        // The splash is repainted once per change, only when an update has set loadingDone.
        if (!loadingDone) {
            return;
        }
        loadingDone = false;
        int color, x = screenWidth - backgroundImage.getWidth() >> 1;
        y = screenHeight - backgroundImage.getHeight() >> 1;
        color = 16777215;
        if (fadePhase == 3) {
            color = 0;
        } else if (fadePhase == 1) {
            color = 14813718;
        }
        graphics2.setColor(color);
        graphics2.fillRect(0, 0, screenWidth, screenHeight);
        if (fadePhase == 1) {
            // Each pass clips to a single screen row and draws the image's top row there, filling
            // the screen with it. Afterwards only a centered 28 px band of the image is shown.
            for (int i = 0; i < screenHeight; i++) {
                graphics2.setClip(0, i, screenWidth, 1);
                graphics2.drawImage(backgroundImage, x, i, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (fadePhase == 3) {
            y = 0;
        } else if (fadePhase == 1) {
            y = screenHeight - 28 >> 1;
            graphics2.setClip(x, y, screenWidth, 28);
        }
        graphics2.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (fadePhase != 3) {
            return;
        }
        graphics2.setColor(0, 0, 0);
        graphics2.fillRect(0, screenHeight - 10 - 20, screenWidth, 30);
        setFont((byte) 4, (byte) 0);
        drawCurrentText(screenWidth - textWidthFrom(933) >> 1, screenHeight - 20 - 8, 933);
        setFont((byte) 4, needsRedraw ? (byte) 1 : (byte) 0);
        drawCurrentText(5, screenHeight - 10 - 4, TEXT_ON);
        setFont((byte) 4, !needsRedraw ? (byte) 1 : (byte) 0);
        drawCurrentText(screenWidth - 5 - textWidthFrom(TEXT_OFF), screenHeight - 10 - 4, TEXT_OFF);
    }

    private static final void updateLoading() {
        boolean unshifted = true;
        int step;
        step = lastDirection;
        // values above 50 keep their offset of 50 from step to step
        if (lastDirection > 50) {
            step -= 50;
            unshifted = false;
        }
        if (step > 0 && step < 5) {
            lastDirection = (byte)(5 + (unshifted ? 0 : 50));
            return;
        } else if (step >= 5 && step < 15) {
            loadSprite((byte) 3);
            lastDirection = (byte)(15 + (unshifted ? 0 : 50));
            return;
        } else if (step >= 15 && step < 25) {
            loadSprite((byte) 0);
            for (int i = 0; i < defaultStates[0]; i++) {
                loadImage(i, 0);
            }
            lastDirection = (byte)(25 + (unshifted ? 0 : 50));
            return;
        } else if (step >= 25 && step < 40) {
            loadImage(1, 4);
            lastDirection = (byte)(40 + (unshifted ? 0 : 50));
            return;
        } else if (step >= 40 && step < 50) {
            lastDirection = (byte)(50 + (unshifted ? 0 : 50));
            return;
        }
        // Zero means loading is finished and is left alone. Reaching 50 ends loading and resets to
        // zero.
        if (step >= 50) {
            lastDirection = 0;
            loadScreen(5);
            System.gc();
        }
    }

    private static final void drawLoading() {
        int width, x, y, progress;
        // The full background is repainted only on these starting states. Later steps redraw just
        // the box and bar over it.
        boolean fullRepaint = (gameState == 6 && lastDirection == 1)
                || (gameState == 7 && lastDirection == 60 && activeSlot == -1);
        if (fullRepaint) {
            graphics2.setColor(14813718);
            graphics2.fillRect(0, 0, screenWidth, screenHeight);
            graphics2.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        width = textWidthFrom(244);
        if (width < 50) {
            width = 50;
        }
        width += 20;
        x = screenWidth - width >> 1;
        y = screenHeight - 50 >> 1;
        // Strip the +50 offset so the bar never exceeds its 50 px track.
        progress = lastDirection >= 51 ? lastDirection - 50 : lastDirection;
        drawRoundedBox(x, y, width, 50);
        x += 10;
        y += 10;
        setFont((byte) 4, (byte) 0);
        drawCurrentText(x, y, 244);
//Progress bar
        width = screenWidth - 50 >> 1;
        y += 20;
        graphics2.setColor(16777215);
        graphics2.drawRect(width - 2, y - 2, 53, 13);
        graphics2.drawRect(width - 1, y - 1, 51, 11);
        graphics2.setColor(2967626);
        graphics2.fillRect(width, y, 50, 10);
        graphics2.setColor(6726053);
        graphics2.fillRect(width, y, progress, 10);
    }

    private static final void handleMainMenuKeys() {
        updateWander();
        bonusA += bonusB;
        // bonusB flips once bonusA passes 2 in either direction, so bonusA swings between -3 and
        // 3.
        if (Math.abs(bonusA) > 2) {
            bonusB = -bonusB;
        }
        // Byte 380 lies just past twenty 19-byte slot records (20 * 19 = 380). While it is zero,
        // item 0 cannot stay selected: up wraps to the last item and down moves to item 1.
        if (subState == 0 && saveData[380] == 0) {
            if (command == COMMAND_UP) {
                subState = angleTable.length - 1;
            } else if (command == COMMAND_DOWN) {
                subState++;
            }
        }
        switch (command) {
            case COMMAND_FIRE: 
            case 17: 
            case 18: 
                switch (subState) {
                    case 0: 
                        difficulty2 = 2;
                        activeSlot = -1;
                        changeState((byte) 13);
                        return;
                    case 1: 
                        changeState((byte) 9);
                        return;
                    case 2: 
                        changeState((byte) 5);
                        return;
                    case 3: 
                        needsRedraw = !needsRedraw;
                        if (!needsRedraw) {
                            stopTrack();
                        } else {
                            playTrack(0);
                        }
                        needsRedraw2 = true;
                        return;
                    case 4: 
                        // Difficulty alternates between 1 and 2.
                        difficulty++;
                        if (difficulty > 2) {
                            difficulty = 1;
                        }
                        needsRedraw2 = true;
                        return;
                    case 5: 
                        changeState((byte) 11);
                        return;
                    case 6: 
                        changeState((byte) 18);
                        return;
                    case 7: 
                        changeState((byte) 17);
                        return;
                    default: 
                        return;
                }
            default: 
                return;
        }
    }

    private static void drawMainMenu() {
        if (!needsRedraw2) {
            return;
        }
        int listPos, last, spacing;
//Background
        graphics2.setColor(14813718);
        graphics2.fillRect(0, 0, screenWidth, screenHeight);
        graphics2.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        // Centers the 55 px block of four rows in the area below rowY. The arrows go 5 px above it
        // and 10 px below it.
        spacing = screenHeight - rowY;
        spacing -= 55;
        spacing >>= 1;
        spacing += rowY;
//Frame arrows
        selectCell((byte) 3, (byte) 0);
        drawParams[0] = 25;
        drawParams[1] = 0;
        drawParams[2] = 0;
        listPos = subState - 4 + 1;
        // When entry 0 is hidden (-1), the window starts at 1 so no blank row takes a slot.
        if (listPos <= 0 || listPos == 1 && angleTable[0] == -1) {
            listPos = angleTable[0] != -1 ? 0 : 1;
        } else {
            drawParams[2] = 16384;
            drawSprite(screenWidth - 16 >> 1, spacing - 5, drawParams);
            drawParams[2] = 0;
        }
        last = listPos + 4 - 1;
        if (last >= angleTable.length - 1) {
            last = angleTable.length - 1;
        } else {
            drawSprite(screenWidth - 16 >> 1, spacing + 55 + 10, drawParams);
        }
        graphics2.setClip(0, rowY, screenWidth, screenHeight - rowY);
        drawWanderer();
        selectCell((byte) 3, (byte) 0);
        for (int i = listPos; i <= last; i++) {
            // Hidden entries take no vertical space.
            if (angleTable[i] != -1) {
                if (i == subState) {
                    setFont((byte) 4, (byte) 1);
                } else {
                    setFont((byte) 4, (byte) 0);
                }
                drawOptionItem(i, spacing);
                spacing += 15;
            }
        }
    }

    private static void updateBanner() {
        // While partF is 4, partD grows by 10 until it reaches partC. Then partF counts down to
        // -1, one step for every two ticks of partE (30, 20, 10), before state 1 starts.
        if (partF != 4) {
            partE -= 10;
            if (partE < 15) {
                partF--;
                if (partF < 0) {
                    bonusA = 0;
                    bonusB = 1;
                    changeState((byte) 1);
                    return;
                }
                partE = 30;
            }
        } else {
            partD += 10;
            if (partD > partC) {
                partF--;
                partE = 30;
                partD = partC;
            }
        }
    }

    private static int drawOptionItem(int i, int y) {
        int w, x, index, total;
        w = textWidthFrom(angleTable[i]);
        x = screenWidth - w;
        index = -1;
        // Rows 3 and 4 append their current value. The label and value are centered as one string,
        // and the returned width covers both.
        if (i == 3) {
            index = needsRedraw ? TEXT_ON : TEXT_OFF;
            w += 5;
        } else if (i == 4) {
            index = difficulty == 1 ? 268 : 273;
            w += 1;
        }
        if (index >= 0) {
            total = w + textWidthFrom(index);
            x = screenWidth - total + 1;
            drawCurrentText((x >> 1) + w, y, index);
            w = total;
        }
        drawCurrentText(x >> 1, y, angleTable[i]);
        return w;
    }

    private static final void handleKey(int index, int action) {
        byte dir = dirs[index];
        int focused = 0;
        if (selectedPiece == index) focused = 1;
        // Rotate keys swap the direction pairs 0/1 and 2/3. Keys from index 6 on also add 2 mod 4,
        // so both can apply, taking 0 to 1 and then to 3.
        if (isInRotateSet(action)) {
            if((dir & 0x01) == 0) dir++;
            else dir--;
        }
        if (isInRotateSetTail(action)) {
            dir = (byte)((dir + 2) & 3);
        }
        // Only actions in limitC..limitD reach this table. A focused entity with timer 3 takes the
        // extra moves, and several cases clear activeFlags and drop focus.
        if (action >= limitC && action <= limitD) {
            switch (action) {
                case 106:
                    if (focused != 0 && entityTimer[index] == 3 && dir == 0) {
                        dir = 1;
                    } else if (dir == 3) {
                        dir = 2;
                        activeFlags[index] = false;
                        if (selectedPiece == index) selectedPiece = -1;
                    }
                    break;
                case 107:
                    if (dir == 1) {
                        dir = 0;
                    } else if (dir == 2) {
                        dir = 3;
                    }
                    break;
                case 109:
                    if (dir == 0) {
                        dir = 3;
                    } else if (dir == 1) {
                        dir = 2;
                    }
                    break;
                case 110:
                    if (dir == 3) {
                        dir = 0;
                        activeFlags[index] = false;
                        if (selectedPiece == index) selectedPiece = -1;
                    } else if (focused != 0 && entityTimer[index] == 3 && dir == 2) {
                        dir = 1;
                    }
                    break;
                case 111:
                    if (focused != 0
                            && entityTimer[index] == 3
                            && dir == 1) {
                        dir = 0;
                    } else if (dir == 2) {
                        dir = 3;
                        activeFlags[index] = false;
                        if (selectedPiece == index) selectedPiece = -1;
                    }
                    break;
                case 112:
                    if (dir == 0) {
                        dir = 1;
                    } else if (dir == 3) {
                        dir = 2;
                    }
                    break;
                case 114:
                    if (dir == 1) {
                        dir = 2;
                    }
                    else if (dir == 0) {
                        dir = 3;
                    }
                    break;
                case 115:
                    if (dir == 2) {
                        dir = 1;
                        activeFlags[index] = false;
                        if (selectedPiece == index) selectedPiece = -1;
                    } else if (focused != 0
                            && entityTimer[index] == 3
                            && dir == 3) {
                        dir = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        dirs[index] = dir;
    }

    private static final boolean isInRotateSet(int key) {
        for (int i = 0; i < rotateKeys.length; i++) {
            if (rotateKeys[i] == key) return true;
        }
        return false;
    }

    private static final boolean isInRotateSetTail(int key) {
        for (int i = 6; i < rotateKeys.length; i++) {
            if (rotateKeys[i] == key) return true;
        }
        return false;
    }

    private static final void applyAction(int index, int action, boolean pressed) {
        byte tileDirection = tileDirection(action);
        int focused = 0;
        boolean turn = false;
        if (selectedPiece == index) focused = 1;
        switch (action) {
            case 1:
            case 20:
            case 38:
            case 51:
                if (entityAlert[index]) {
                    if (pressed) {
                        if (dirs[index] != 0 && dirs[index] != 1) {
                            if (tileDirection == dirs[index]) {
                                // From 0 the timer jumps straight to 3; otherwise it steps by 1.
                                entityTimer[index] += entityTimer[index] == 0 ? 3 : 1;
                            }
                        } else if (tileDirection == dirs[index]) {
                            entityTimer[index] += 2;
                        }
                    } else if (dirs[index] != 0 && dirs[index] != 1) {
                        if (tileDirection != dirs[index]) {
                            entityTimer[index] -= 2;
                            entityAlert[index] = false;
                        }
                    } else if (tileDirection != dirs[index]) {
                        entityTimer[index] -= entityTimer[index] == 3 ? 3 : 1;
                        entityAlert[index] = false;
                    }
                } else if (tileDirection > 1) {
                    turn = true;
                }
                break;
            case 4:
            case 41:
                if (!pressed && dirs[index] <= 1) {
                    turn = true;
                } else if (pressed && dirs[index] > 1) {
                    turn = true;
                }
                break;
            case 8:
            case 12:
            case 45:
            case 49:
                if (pressed && dirs[index] > 1) {
                    turn = true;
                } else if (!pressed && dirs[index] <= 1) {
                    turn = true;
                }
                break;
            case 18:
                if ((dirs[index] & 1) == 1) {
                    entityTimer[index] += pressed ? 2 : -2;
                }
                // Returns here so this case never reaches the low-bit flip below.
                return;
            case 37:
            case 50:
                turn = true;
                break;
            case 39:
            case 52:
                if (pressed && dirs[index] == tileDirection) {
                    turn = true;
                } else if (!pressed && dirs[index] == 1) {
                    turn = true;
                } else if (!pressed && dirs[index] == 0) {
                    turn = true;
                }
                break;
            case 40:
            case 53:
                turn = true;
                break;
            case 54:
                turn = true;
                break;
            case 56:
            case 60:
                if (pressed && dirs[index] == 2) {
                    turn = true;
                } else if (!pressed && dirs[index] == 0) {
                    turn = true;
                }
                break;
            case 57:
            case 61:
                if (pressed && dirs[index] > 1) {
                    turn = true;
                } else if (!pressed && dirs[index] == 1) {
                    turn = true;
                }
                break;
            case 106:
            case 110:
            case 111:
            case 115:
                if (focused != 0 && entityTimer[index] == 1) {
                    entityTimer[index] += 2;
                } else if (entityTimer[index] > 1) {
                    entityTimer[index] -= 2;
                }
                break;
            case 107:
            case 109:
            case 112:
            case 114:
                // Pressed sets 0 and released sets 1.
                entityTimer[index] = (byte) (pressed ? 0 : 1);
                break;
            case 108:
            case 113:
                entityTimer[index] = 0;
                break;
            default:
                break;
        }
        // Flip the low bit of the timer state
        if (turn) {
            if ((entityTimer[index] & 0x01) == 0){
                entityTimer[index]++;
            }
            else entityTimer[index]--;
        }
    }

    private static final boolean canMoveThrough(byte eIdx) {
        byte d = dirs[eIdx];
        switch (cellTypes[eIdx]) {
            case 5:
            case 6:
            case 9:
            case 10:
            case 42:
            case 44:
            case 46:
            case 48:
                return d <= 1;
            case 8:
            case 12:
            case 45:
            case 49:
                return d > 1;
            case 23:
            case 54:
                if (d == 2 || d == 1) {
                    return false;
                }
                if (d == 0 || d == 3) {
                    return true;
                }
                return d > 1;
            case 25:
            case 29:
            case 56:
            case 60:
                return d != 3 && d != 0;
            case 26:
            case 27:
            case 30:
            case 31:
            case 55:
            case 57:
            case 59:
            case 61:
                return d != 1 && d != 2;
            case 37:
            case 50:
                return true;
            case 38:
            case 39:
            case 40:
            case 51:
            case 52:
            case 53:
                return d > 1;
            // The following cases fall through into one another
            case 110:
                if (d == 2) {
                    return false;
                }
                if (d == 3) {
                    return true;
                }
                if (d == 1) {
                    return true;
                }
            case 109:
                if (d == 1) {
                    return false;
                }
            case 115:
                if (d == 3) {
                    return false;
                }
                if (d == 2) {
                    return true;
                }
                if (d == 0) {
                    return true;
                }
            case 114:
                if (d == 0) {
                    return false;
                }
            default:
                return d <= 1;
        }
    }

    private static final byte computeFacing(byte eIdx) {
        int facing = 0;
        switch (cellTypes[eIdx]) {
            case 15:
                facing = dirs[eIdx] == 0 ? 19 : 18;
                break;
            case 17:
                facing = dirs[eIdx] == 0 ? 17 : 16;
                break;
            case 34:
                facing = dirs[eIdx] == 1 ? 23 : 22;
                break;
            case 36:
                facing = dirs[eIdx] == 1 ? 21 : 20;
                break;
            default:
                break;
        }
        // Cell types 15, 17, 34 and 36 get fixed facings 16..23 without reading animData.
        if (facing > 0) return (byte)facing;
        // Each animation index owns two bytes, but four are read from here as two x,y points, so
        // animData must hold idx + 3. When canMoveThrough is false the points swap, which reverses
        // the heading.
        int idx = animOffsets[eIdx] + (animIndex[eIdx] << 1);
        int[] src = {-1, -1};
        int[] dst = {-1, -1};
        if (canMoveThrough(eIdx)) {
            src[0] = animData[idx];
            src[1] = animData[idx + 1];
            dst[0]  = animData[idx + 2];
            dst[1]  = animData[idx + 3];
        } else {
            dst[0]  = animData[idx];
            dst[1]  = animData[idx + 1];
            src[0] = animData[idx + 2];
            src[1] = animData[idx + 3];
        }
        // Flag 0x40 mirrors both x values about 64, and a clear 0x80 mirrors both y values about
        // 32. tileFlags is indexed by the cell type, not by the entity.
        if ((tileFlags[cellTypes[eIdx]] & 0x40) > 0) {
            src[0] = (64 - src[0]);
            dst[0]  = (64 - dst[0]);
        }
        if ((tileFlags[cellTypes[eIdx]] & 0x80) == 0) {
            src[1] = (32 - src[1]);
            dst[1]  = (32 - dst[1]);
        }
        int dx = (dst[0] - src[0]);
        int dy = (dst[1] - src[1]);
        int quadrant = 0;
        if (dy < 0) {
            quadrant += 2;
        }
        if (dx >= 0) {
            quadrant ++;
        }
        // dx is scaled by 1000 so the integer ratio a = 1000*|dx|/|dy| keeps three decimals. For
        // example, dx 2 and dy 4 give a = 500 and facing 7. A zero dy is handled separately so
        // nothing divides by zero.
        dx = 1000 * Math.abs(dx);
        int dyAbs = Math.abs(dy);
        if(dyAbs == 0) {
            facing = 4;
        }
        else {
            int a = dx / dyAbs;
            if (a >= 0 && a < 350) {
                facing = 8;
            }
            else if (a >= 350 && a < 1350) {
                facing = 7;
            }
            else if (a >= 1350 && a < 3500) {
                facing = 6;
            }
            else if (a >= 3500 && a < 7500) {
                facing = 5;
            }
            else if (a >= 7500) {
                facing = 4;
            }
        }
        // Quadrant bit 1 means dy < 0 and bit 0 means dx >= 0. Quadrant 1 keeps 4..8, quadrant 0
        // maps to 8..12, quadrant 2 to 12..15 and quadrant 3 to 4..1, and a sector-8 result there
        // wraps to 0. Computed facings therefore stay in 0..15.
        switch (quadrant) {
            case 0:
                facing = (12 - (facing - 4));
                break;
            case 2:
                facing = (facing == 8) ? 0 : (12 + (facing - 4));
                break;
            case 3:
                facing = (facing == 8) ? 0 : (4 - (facing - 4));
                break;
        }
        return (byte)facing;
    }

    /**
     * Maps a facing to a sprite frame plus a mirror bit in bit 0 of objectFlags. Facings 16..19
     * become frames 9..12, 20..23 become 9..12 mirrored, 9..15 become 7..1 mirrored, and 0..8 pass
     * through.
     */
    private static final void setSpriteFrame(byte facing, byte eIdx) {
        int tilePattern = facing;
        // The mirror bit is cleared first so an unmirrored frame does not keep the previous
        // frame's mirror.
        objectFlags[pieceObject[eIdx]] &= ~1;
        if (facing >= 0x10 && facing <= 0x13) {
            tilePattern -= 7;
        } else if (facing >= 0x14 && facing <= 0x17) {
            objectFlags[pieceObject[eIdx]] |= 0x01;
            tilePattern -= 11;
        } else if (tilePattern >= 0x9 && tilePattern <= 0xf) {
            objectFlags[pieceObject[eIdx]] |= 0x01;
            tilePattern = 16 - tilePattern;
        }
        objectStates[pieceObject[eIdx]] = (byte)tilePattern;
    }

    private static final void sortOrder(byte sortType) {
        byte i = 0;
        int j = 0;
        byte k = 0;
        byte tmp = 0;
        if (sortType == 2 || sortType == 3) {
            // Types 2 and 3 skip sorting and list levelCount indices in reverse, ignoring
            // activeIndex.
            for (i = 0; i < levelCount; i++) {
                lengths[i] = (byte)((levelCount - 1) - i);
            }
            return;
        }
        for (i = 0; i < activeIndex; i++) {
            lengths[i] = i;
        }
        // Any sortType other than 0, 2 or 3 sorts by itemValues.
        int[] values = (sortType == 0) ? ageCounts : itemValues;
        // Bubble sort, descending by value
        for (j = 0; j < activeIndex - 1; j++) {
            for (k = 0; k < activeIndex - 1 - j; k++) {
                // The strict comparison keeps equal values in their original order. Only the index
                // list moves; the values are never touched.
                if (values[lengths[k + 1]] > values[lengths[k]]) {
                    tmp = lengths[k];
                    lengths[k] = lengths[k + 1];
                    lengths[k + 1] = tmp;
                }
            }
        }
    }

    /**
     * Walks steps + 1 cells from the entity along its direction, turning at rotate cells the same
     * way handleKey does. Bit 1 means a cell of allowed type whose speedForType(tileFrame[tile])
     * is at most pieceSpeed[0]. Bit 2 means a category 1 cell was reached first, and bit 4 means a
     * category 26 or 30 cell matching the direction was reached first. Bits 2 and 4 exclude each
     * other. Categories 27 and 29 return 0 at once.
     */
    private static final byte probeAhead(byte steps, byte eIdx) {
        int cx = pieceX[eIdx];
        int cy = pieceY[eIdx];
        int layer = pieceZ[eIdx] - 1;
        byte result = 0;
        boolean solidA = false;
        int tile = getCell(cx, cy, layer);
        // Cells of 253 and above switch to the other layer
        if (tile >= 253) {
            // Only layers 0 and 2 swap; any other layer goes to 0.
            layer = (layer == 0) ? 2 : 0;
            tile = getCell(cx, cy, layer);
        }
        byte attr = tileCategory(tile);
        int dir = dirs[eIdx];
        boolean horiz = (dir & 0x01) == 0;
        if (attr >= 27 && attr <= 29) {
            if (attr != 28) {
                return 0;
            }
            // On category 28 the probe starts one cell to the side: cy moves when the direction is
            // even, cx when it is odd.
            if (horiz) {
                cy++;
            } else {
                cx++;
            }
            tile = getCell(cx, cy, layer);
            attr = tileCategory(tile);
        }
        if (attr == 26 || attr == 30) {
            byte dest = tileDirection(tile);
            boolean destHoriz = (dest & 0x01) == 0;
            if (destHoriz != horiz) {
                return 0;
            }
        }
        byte startAttr = attr;
        for (int i = 0; i <= steps; i++) {
            if ((result & 2) == 0 && attr != 0
                    && ((attr == 26 && dir <= 1 && startAttr != 26)
                    || (attr == 30 && dir >= 2 && startAttr != 30))) {
                result |= 4;
            }
            if ((result & 4) == 0 && attr == 1 && startAttr != 1) {
                result |= 2;
            }
            if (isAllowedType(tile) && pieceSpeed[0] >= speedForType(tileFrame[tile])) {
                solidA = true;
            }
            // Stops early once bit 1 and one of the other bits are both known.
            if (solidA && result != 0) break;
            if (isInRotateSet(tile)) {
                if((dir & 0x01) == 0) dir++;
                else dir--;
            }
            if (isInRotateSetTail(tile)) {
                dir = (byte)((dir + 2) & 3);
            }
            cx += dirDx[dir];
            cy += dirDy[dir];
            tile = getCell(cx, cy, layer);
            if (tile >= 253) {
                layer = (layer == 0) ? 2 : 0;
                tile = getCell(cx, cy, layer);
            }
            attr = tileCategory(tile);
        }
        if (solidA) result |= 1;
        return result;
    }

    /**
     * Returns -1 when the next cell is not a matching category 26 or 30. Returns 1 when the
     * timer's low bit matches whether the two cells differ in solidity, or whenever any entity has
     * focus, and 0 otherwise.
     */
    private static final byte evaluateTurn(int active) {
        byte dir = dirs[active];
        int tile = getCell(
                pieceX[active] + dirDx[dir],
                pieceY[active] + dirDy[dir],
                0);
        byte type = tileCategory(tile);
        if (((dir <= 1 && type == 26)
                || (dir >= 2 && type == 30))) {
            boolean solidA = isSolid(cellTypes[active]);
            boolean solidB = isSolid(tile);
            boolean same = solidA == solidB;
            int timerBit = entityTimer[active] & 0x01;
            if ((timerBit == 1 && !same) || (timerBit == 0 && same)) {
                return 1;
            }
            if (selectedPiece != -1) return 1;
            return 0;
        }
        return -1;
    }

    /**
     * Only the focused entity can be in combat, and only on categories 27 to 29.
     */
    private static final boolean isInCombat(int active) {
        if (selectedPiece != active) return false;
        byte type;
        if((type = tileCategory(cellTypes[active])) >= 27 && type <= 29) return true;
        else return false;
    }

    /**
     * True only on a category 28 cell whose next cell is 29 for directions 0 and 1, or 27 for
     * directions 2 and 3.
     */
    private static final boolean isAtEdge(int active) {
        byte type = tileCategory(cellTypes[active]);
        if (type != 28) return false;
        byte dir = dirs[active];
        int tile = getCell(
                pieceX[active] + dirDx[dir],
                pieceY[active] + dirDy[dir],
                0);
        byte nextType = tileCategory(tile);
        if(
                (dir <= 1 && nextType == 29) ||
                        (dir > 1 && nextType == 27)
                )
            return true;
        else return false;
    }

    /**
     * True when both this cell and the one behind it are category 28.
     */
    private static final boolean isBlocked(int active) {
        int idx = cellTypes[active];
        if(tileCategory(idx) != 28) return false;
        byte dir = dirs[active];
        int tile = getCell(
                pieceX[active] - dirDx[dir],
                pieceY[active] - dirDy[dir],
                0);
        if(tileCategory(tile) != 28) return false;
        else return true;
    }

    /**
     * updatePlayerTimer runs after every command, including those that change state.
     */
    private static final void updateStage() {
        switch(command) {
            case COMMAND_UP:
            case COMMAND_DOWN:
            case COMMAND_LEFT:
            case COMMAND_RIGHT:
            case COMMAND_PREV_ITEM:
            case COMMAND_NEXT_ITEM:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
                if ((flagBits & 2) > 0) {
                    if (entityHealth[0] != 4) {
                        entityAlert[0] = true;
                    }
                }
                if ((flagBits & 4) > 0) {
                    if (entityHealth[0] < 26) {
                        activeFlags[0] = true;
                        chimeArmed = false;
                    }
                }
                break;
            case 17:
            case 18:
                changeState((byte)2);
                break;
            default:
                break;
        }
        updatePlayerTimer();
    }

    // Scales a rate by the frame time once it exceeds 66 ms, capped at 132 ms
    private static int scaleByTime(int rate) {
        int millis = (int)elapsedMillis;
        if (millis > 66) {
            if (millis > 132) millis = 132;
            // Shift binds looser than multiply, so this is (rate * ms * 992) >> 16, about rate *
            // ms / 66. With rate 93, 67 ms gives 94, 100 ms gives 140, and the 132 ms cap gives
            // 185.
            return rate * (millis * 992) >> 16;
        }
        return rate;
    }

    private static void updatePlayerTimer() {
        boolean inCombat = isInCombat(0);
        int keyState = getKeyState(COMMAND_FIRE);
        // chimeArmed stays set until updateStage clears it, so this reset to 0 happens once per
        // arming.
        if (inCombat && isAtEdge(0) && !chimeArmed) {
            chimeArmed = true;
            pieceSpeed[0] = 0;
            chimeOn = true;
        }
        if (inCombat && keyState == 0) {
            chimeOn = false;
        }
        // A key state above 1 cancels combat unless chimeOn is set.
        if (keyState > 1 && !chimeOn) inCombat = false;
        if (entityMode[0] == 0 || entityMode[0] == 2 || entityMode[0] == 5) {
            if (keyState > 1 && !inCombat) {
                // The meter settles at 1488, or at 2977 while bonusActive is set or a cooldown
                // runs; above the limit it decays.
                int limit = (bonusActive || cooldowns[0] > 0) ? 2977 : 1488;
                if (pieceSpeed[0] > limit) {
                    pieceSpeed[0] -= scaleByTime(93);
                } else {
                    // drain is pieceSpeed/32 plus 11 scaled by cooldowns[0] / maxCooldown, so
                    // maxCooldown must be nonzero. With pieceSpeed 1024 and no cooldown, drain is 32
                    // and the step is 61. Near 2977 with a cooldown the drain can pass 93, so the
                    // step turns negative.
                    int drain = (pieceSpeed[0] >> 5)
                            + ((11 * ((cooldowns[0] << 8) / maxCooldown)) >> 8);
                    pieceSpeed[0] += scaleByTime(93 - drain);
                    if (pieceSpeed[0] > limit) pieceSpeed[0] = limit;
                }
            } else {
                if (isAtEdge(0) && !chimeArmed) {
                    pieceSpeed[0] = 0;
                    chimeOn = true;
                }
                pieceSpeed[0] -= scaleByTime(93);
                if (pieceSpeed[0] < 0) pieceSpeed[0] = 0;
            }
        }
    }

    private static final void updateEnemies(boolean racing) {
        int drain;
        byte probe;
        // Starts at 1; entity 0 is handled by updatePlayerTimer.
        for (byte i = 1; i < activeIndex; i++) {
            boolean inCombat = isInCombat(i);
            // Mode 5 falls back to 0 once out of combat; a focused entity in mode 5 still runs its
            // meter.
            if (entityMode[i] == 5) {
                if (!inCombat) {
                    entityMode[i] = 0;
                }
                if (selectedPiece == i) inCombat = false;
            }
            if (racing
                    && enemiesActive
                    && !inCombat
                    && (entityMode[i] == 0 || entityMode[i] == 2 || entityMode[i] == 5)) {
                int limit = (cooldowns[i] > 0) ? fixedTable[entityRangeIndex[i]] : 1488;
                if (pieceSpeed[i] > limit) {
                    pieceSpeed[i] -= scaleByTime(93);
                } else {
                    drain = (pieceSpeed[i] >> 5)
                            + ((11 * ((cooldowns[i] << 8) / maxCooldown)) >> 8);
                    pieceSpeed[i] += scaleByTime(93 - drain);
                    if (pieceSpeed[i] > limit) pieceSpeed[i] = limit;
                }
                // The first enemy to reach this resets animState, so only one enemy rerolls its
                // range per pass.
                if (animState >= 75) {
                    animState = 0;
                    if (difficulty2 == 2 && difficulty == 2) {
                        entityRangeIndex[i] = 3;
                    } else {
                        entityRangeIndex[i] = (byte)randomRange(1, 3);
                    }
                }
                probe = probeAhead((byte)5, i);
                if ((probe & 2) > 0 && entityHealth[i] != 4) {
                    entityAlert[i] = randomRange(0, 4) == 0;
                }
                if ((probe & 4) > 0) {
                    if (entityHealth[i] < 26 && cooldowns[i] < baseSpeed) {
                        activeFlags[i] = true;
                    }
                }
            } else {
                boolean atEdge = isAtEdge(i);
                // A focused enemy whose meter has run out is refilled to 1488 and then decays; at
                // an edge the meter is held at 0.
                if (pieceSpeed[i] == 0 && selectedPiece == i && !atEdge) {
                    pieceSpeed[i] = 1488;
                }
                pieceSpeed[i] -= scaleByTime(93);
                if (atEdge) pieceSpeed[i] = 0;
                if (pieceSpeed[i] < 0) pieceSpeed[i] = 0;
            }
        }
    }

    private static void drawBar(Graphics g, int y) {
        int bleed = scaleCoord(8, 0);
        int x = bleed;
        int barW = screenWidth - x - bleed - 1;
        // A meter of 1488 gives 1488 * 22 >> 8 = 127, about half the bar, and 2977 gives 255,
        // nearly the full width. The fill is drawn over three equal thirds in green, orange and
        // red.
        int filled = (pieceSpeed[0] * 22) >> 8;
        int fillW = (barW * filled) >> 8;
        int seg = barW / 3;
        g.setColor(0x000000);
        g.drawRect(x, y, barW, 5);
        g.setColor(0x808080);
        g.fillRect(x + 1, y + 1, barW - 1, 4);
        if (fillW > 0) {
            g.setColor(0x00ff00);
            g.fillRect(x + 1, y + 1, (fillW <= seg)?fillW:seg, 4);
        }
        // Orange segment fill
        if (fillW > seg) {
            g.setColor(0xff8000);
            g.fillRect(x + 1 + seg, y + 1, (fillW - seg), 4);
        }
        // Red segment fill
        if (fillW > ((seg << 1))) {
            g.setColor(0xff0000);
            g.fillRect(x + 1 + (seg << 1), y + 1, (fillW - ((seg << 1))), 4);
        }
    }

    /**
     * Sizes every per-object and queue array for 30 entries, which the loops elsewhere assume. The
     * tile table is read before anything uses tileFlags.
     */
    public static void init() {
        lookupTable = new short[256];
        objectIds = new short[30];
        objectTypes = new byte[30];
        objectSpeed = new byte[30];
        objectStates = new byte[30];
        objectFlags = new byte[30];
        objectX = new short[30];
        objectY = new short[30];
        objectZ = new short[30];
        objectDirs = new byte[30];
        objectFrames = new byte[30];
        objectTimers = new byte[30];
        objectCounters = new byte[30];
        objectTargets = new byte[30];
        objectValues = new byte[30];
        bufferA = new byte[30];
        bufferB = new short[30];
        bufferC = new short[30];
        bufferD = new short[30];
        queuedType = new byte[30];
        queuedSlot = new byte[30];
        queuedHeight = new byte[30];
        queuedTileId = new byte[30];
        queuedOffsetY = new byte[30];
        loadSprites();
        menuOffsetX = 10;
        menuOffsetY = 10;
        autoCenter = true;
        clampMargin = 128;
        lastCameraX = cameraX;
        bonusTimer = cameraY;
        resetObjectFlags();
    }

    public static void resetObjectFlags() {
        for (int index = 0; index < 30; ++index) {
            objectFlags[index] = 0;
        }

    }

    public static void setViewPosition(int x, int y) {
        menuBaseX = x;
        menuBaseY = y;
    }

    public static void setViewSize(int width, int height) {
        menuOffsetX = width;
        menuOffsetY = height;
    }

    /**
     * Moves the camera and the saved previous camera to 0. The buffer is made only once, at the
     * size from setViewSize, so releaseBuffer must run before a new size takes effect.
     */
    public static void createBuffer() {
        cameraX = 0;
        cameraY = 0;
        drawX = 0;
        drawY = 0;
        lastCameraX = cameraX;
        bonusTimer = cameraY;
        if (tileImage == null) {
            tileImage = Image.createImage(menuOffsetX, menuOffsetY);
            auxGraphics = tileImage.getGraphics();
            auxGraphics.setColor(0, 0, 0);
        }

    }

    public static void releaseBuffer() {
        tileImage = null;
        auxGraphics = null;
    }

    public static void setVerticalMargins(int margin) {
        clampMargin = margin;
    }

    public static void setBrightness(int level) {
        brightness = level;
    }

    /**
     * Draws the scrolling map view at (menuBaseX, menuBaseY), menuOffsetX by menuOffsetY in size.
     * The view lives in tileImage, which wraps in both directions, so a scroll redraws only the
     * strips that came into view. createBuffer must have run first. The caller's translation and
     * clip are restored at the end.
     */
    public static void render(Graphics gc) {
        int clipX = gc.getClipX();
        int clipY = gc.getClipY();
        int clipWidth = gc.getClipWidth();
        int clipHeight = gc.getClipHeight();
        int viewWidth = menuOffsetX;
        int viewHeight = menuOffsetY;
        centerCamera(viewWidth, viewHeight);
        // A pending full redraw resets the offsets and marks the whole buffer as one strip.
        if (forceRedraw) {
            resetWrapState();
        }

        setGraphics(auxGraphics);
        // Puts the marked objects' bytes into mapData so the strips drawn below include them; the
        // matching call after the overlay swaps them back.
        swapMarkedCells();
        int offsetX = animFrame;
        int offsetY = lastKey;
        // Redraw the strips of the wrapped buffer that scrolled into view
        if (gameOver) {
            if (lastKey == 0) {
                drawMapLayer(auxGraphics, menuIndex, layoutX, hudTimer, 0, animStep, fadeLevel);
            } else {
                drawMapLayer(auxGraphics, menuIndex, offsetY, hudTimer, 0, animStep, viewHeight - offsetY);
                drawMapLayer(auxGraphics, menuIndex, 0, hudTimer, viewHeight - offsetY, animStep, offsetY);
            }
        }

        if (rightWrap) {
            if (lastKey == 0) {
                drawMapLayer(auxGraphics, rowHeight, bannerTop, rightWrapX, 0, bannerLeft, columnCount);
            } else {
                drawMapLayer(auxGraphics, rowHeight, offsetY, rightWrapX, 0, bannerLeft, viewHeight - offsetY);
                drawMapLayer(auxGraphics, rowHeight, 0, rightWrapX, viewHeight - offsetY, bannerLeft, offsetY);
            }
        }

        if (showMap) {
            if (animFrame == 0) {
                drawMapLayer(auxGraphics, bufferSize, cursorY, 0, panelY, frameSize, pageCount);
            } else {
                drawMapLayer(auxGraphics, offsetX, cursorY, 0, panelY, viewWidth - offsetX, pageCount);
                drawMapLayer(auxGraphics, 0, cursorY, viewWidth - offsetX, panelY, offsetX, pageCount);
            }
        }

        if (bottomWrap) {
            if (animFrame == 0) {
                drawMapLayer(auxGraphics, bottomSrcX, bottomSrcY, 0, bottomDstY, bottomW, bottomH);
            } else {
                drawMapLayer(auxGraphics, offsetX, bottomSrcY, 0, bottomDstY, viewWidth - offsetX, bottomH);
                drawMapLayer(auxGraphics, 0, bottomSrcY, viewWidth - offsetX, bottomDstY, offsetX, bottomH);
            }
        }

        // A full redraw already covers every queued sprite region, so the queue is only emptied.
        if (forceRedraw) {
            forceRedraw = false;
            menuDepth = 0;
        } else {
            drawSprites(viewWidth, viewHeight);
        }

        restoreGraphics();
        gc.translate(menuBaseX, menuBaseY);
        gc.setClip(0, 0, viewWidth, viewHeight);
        // Blit the wrapped buffer in up to four pieces
        if (animFrame == 0) {
            if (lastKey == 0) {
                gc.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                gc.drawImage(tileImage, 0, -offsetY, Graphics.TOP | Graphics.LEFT);
                gc.drawImage(tileImage, 0, viewHeight - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (lastKey == 0) {
            gc.drawImage(tileImage, -offsetX, 0, Graphics.TOP | Graphics.LEFT);
            gc.drawImage(tileImage, viewWidth - offsetX, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            gc.drawImage(tileImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            gc.setClip(viewWidth - offsetX, 0, offsetX, viewHeight - offsetY);
            gc.drawImage(tileImage, viewWidth - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            gc.setClip(0, viewHeight - offsetY, viewWidth - offsetX, offsetY);
            gc.drawImage(tileImage, -offsetX, viewHeight - offsetY, Graphics.TOP | Graphics.LEFT);
            gc.setClip(viewWidth - offsetX, viewHeight - offsetY, offsetX, offsetY);
            gc.drawImage(tileImage, viewWidth - offsetX, viewHeight - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        gc.setClip(0, 0, viewWidth, viewHeight);
        sortVisibleEntities();
        drawEntities(gc, viewWidth, viewHeight);
        swapMarkedCells();
        gc.translate(-menuBaseX, -menuBaseY);
        gc.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Redraws a view rectangle, moved by the camera, into the wrapped buffer. The rectangle is
     * first clipped to the buffer size and returns without drawing if nothing is left. It is then
     * cut into one, two or four pieces where it crosses bufferWidth or bufferHeight after the
     * offsets are added.
     */
    private static void drawTiledRegion(int x, int y, int width, int height, int bufferWidth, int bufferHeight) {
        int left = x + cameraX;
        int top = y + cameraY;
        if (left < 0) {
            if (left + width <= 0) {
                return;
            }

            width += left;
            left = 0;
        }

        if (top < 0) {
            if (top + height <= 0) {
                return;
            }

            height += top;
            top = 0;
        }

        if (left + width > bufferWidth) {
            if (left >= bufferWidth) {
                return;
            }

            width = bufferWidth - left;
        }

        if (top + height > bufferHeight) {
            if (top >= bufferHeight) {
                return;
            }

            height = bufferHeight - top;
        }

        // The source is the wrapped position and the destination is that minus the offsets.
        // Example: bufferWidth 176, animFrame 100, left 70, width 20. wrappedX is 170, so buffer x
        // 170..175 goes to view x 70 and buffer x 0..13 goes to view x 76.
        if (width > 0 && height > 0) {
            int wrappedX = left + animFrame;
            int wrappedY = top + lastKey;
            if (wrappedX + width > bufferWidth && wrappedX < bufferWidth) {
                if (wrappedY + height > bufferHeight && wrappedY < bufferHeight) {
                    drawMapLayer(auxGraphics, wrappedX, wrappedY, wrappedX - animFrame, wrappedY - lastKey, bufferWidth - wrappedX, bufferHeight - wrappedY);
                    drawMapLayer(auxGraphics, 0, wrappedY, bufferWidth - animFrame, wrappedY - lastKey, wrappedX + width - bufferWidth, bufferHeight - wrappedY);
                    drawMapLayer(auxGraphics, wrappedX, 0, wrappedX - animFrame, bufferHeight - lastKey, bufferWidth - wrappedX, wrappedY + height - bufferHeight);
                    drawMapLayer(auxGraphics, 0, 0, bufferWidth - animFrame, bufferHeight - lastKey, wrappedX + width - bufferWidth, wrappedY + height - bufferHeight);
                    return;
                }

                int srcY = wrappedY;
                int dstY = wrappedY - lastKey;
                if (wrappedY >= bufferHeight) {
                    srcY = wrappedY - bufferHeight;
                }

                drawMapLayer(auxGraphics, wrappedX, srcY, wrappedX - animFrame, dstY, bufferWidth - wrappedX, height);
                drawMapLayer(auxGraphics, 0, srcY, bufferWidth - animFrame, dstY, wrappedX + width - bufferWidth, height);
                return;
            }

            int srcX = wrappedX;
            int dstX = wrappedX - animFrame;
            if (wrappedX >= bufferWidth) {
                srcX = wrappedX - bufferWidth;
            }

            if (wrappedY + height <= bufferHeight) {
                drawMapLayer(auxGraphics, srcX, wrappedY, dstX, wrappedY - lastKey, width, height);
                return;
            }

            if (wrappedY >= bufferHeight) {
                drawMapLayer(auxGraphics, srcX, wrappedY - bufferHeight, dstX, wrappedY - lastKey, width, height);
                return;
            }

            drawMapLayer(auxGraphics, srcX, wrappedY, dstX, wrappedY - lastKey, width, bufferHeight - wrappedY);
            drawMapLayer(auxGraphics, srcX, 0, dstX, bufferHeight - lastKey, width, wrappedY + height - bufferHeight);
            return;
        }

    }

    /**
     * Redraws into the buffer the area covered by each queued tile. Stored ids of 125 and above
     * are skipped, as are tiles with a negative frame. Each height step lifts the tile 16 pixels.
     * spriteBounds is read as width, height, then the anchor offset in x and in y. The queue is
     * emptied afterwards.
     */
    private static void drawSprites(int viewWidth, int viewHeight) {
        for (int index = 0; index < menuDepth; ++index) {
            byte tileId;
            if ((tileId = queuedTileId[index]) < 125) {
                int tile = tileId + 128;
                if (tileFrame[tile] >= 0) {
                    cellToScreen(queuedType[index], queuedSlot[index]);
                    int x = baseX + tileOffsetX[tile];
                    int y = baseY + 16 + tileOffsetY[tile] - queuedHeight[index] * 16;
                    drawParams[0] = tileFrame[tile];
                    drawParams[1] = queuedOffsetY[index];
                    byte flags = tileFlags[tile];
                    int transform = 0;
                    // Bit 0x40 adds one transform bit and shifts x by 2; bit 0x80 adds another and
                    // shifts y by 1. isSolid tests the same 0x40 bit.
                    if ((flags & 0x40) > 0) {
                        transform = 8192;
                        x += 2;
                    }

                    if ((flags & 0x80) > 0) {
                        transform |= 0x4000;
                        ++y;
                    }

                    drawParams[2] = transform;
                    drawParams[3] = -1;
                    selectCell(tileSheet[tile], (byte) 0);
                    computeBounds(drawParams, spriteBounds);
                    int width = spriteBounds[0];
                    int height = spriteBounds[1];
                    int left = x - spriteBounds[2];
                    int top = y - spriteBounds[3];
                    // Only regions that overlap the view are redrawn.
                    if (left + cameraX <= viewWidth && top + cameraY <= viewHeight && left + cameraX + width >= 0 && top + cameraY + height >= 0) {
                        drawTiledRegion(left, top, width, height, viewWidth, viewHeight);
                    }
                }
            }
        }

        menuDepth = 0;
    }

    /**
     * Works out which strips of the wrapped buffer must be redrawn after the view moved by (dx,
     * dy). It also advances the wrap offsets animFrame (x) and lastKey (y). Each strip is kept as
     * buffer position, view position and size, and render draws each flagged one. Example with
     * width 176: offsetX 170 and dx 10 reach past the edge. Buffer columns 170..175 go to view x
     * 166, a second strip of 4 columns starts at buffer x 0 and view x 172, and animFrame ends at
     * 4.
     */
    private static void computeWrapRegions(int dx, int dy) {
        int distX = dx < 0 ? -dx : dx;
        int distY = dy < 0 ? -dy : dy;
        int width = tileImage.getWidth();
        int height = tileImage.getHeight();
        int offsetX = animFrame;
        int offsetY = lastKey;
        gameOver = false;
        rightWrap = false;
        showMap = false;
        bottomWrap = false;
        // A move of at least a whole buffer width or height leaves nothing to reuse, so it falls
        // through to a full redraw.
        if (distX < width && distY < height) {
            if (dx > 0) {
                if (offsetX + dx >= width) {
                    menuIndex = offsetX;
                    layoutX = 0;
                    animStep = width - offsetX;
                    fadeLevel = height;
                    hudTimer = width - dx;
                    gameOver = true;
                    if (offsetX + dx > width) {
                        rowHeight = 0;
                        bannerTop = 0;
                        bannerLeft = dx - animStep;
                        columnCount = height;
                        rightWrap = true;
                        rightWrapX = hudTimer + animStep;
                        animFrame = bannerLeft;
                    } else {
                        animFrame = 0;
                    }
                } else {
                    menuIndex = offsetX;
                    layoutX = 0;
                    animStep = dx;
                    fadeLevel = height;
                    gameOver = true;
                    animFrame = offsetX + dx;
                    hudTimer = width - dx;
                }
            } else if (dx < 0) {
                // Moving left past column 0: the bannerLeft columns at the end of the buffer
                // become the new left edge, and the columns before the old offset are redrawn just
                // after them.
                if (offsetX + dx < 0) {
                    bannerLeft = distX - offsetX;
                    rowHeight = width - bannerLeft;
                    bannerTop = 0;
                    columnCount = height;
                    rightWrapX = 0;
                    rightWrap = true;
                    if (offsetX != 0) {
                        menuIndex = 0;
                        layoutX = 0;
                        animStep = offsetX;
                        fadeLevel = height;
                        hudTimer = bannerLeft;
                        gameOver = true;
                    }

                    animFrame = rowHeight;
                } else {
                    menuIndex = offsetX + dx;
                    layoutX = 0;
                    animStep = distX;
                    fadeLevel = height;
                    gameOver = true;
                    hudTimer = 0;
                    animFrame = menuIndex;
                }
            }

            // Example with height 208: offsetY 200 and dy 20 draw 8 rows from buffer y 200 to view
            // y 188, then 12 rows from buffer y 0 to view y 196, and lastKey becomes 12.
            if (dy > 0) {
                if (offsetY + dy >= height) {
                    bufferSize = 0;
                    cursorY = offsetY;
                    frameSize = width;
                    pageCount = height - offsetY;
                    panelY = height - dy;
                    showMap = true;
                    if (offsetY + dy > height) {
                        bottomSrcX = 0;
                        bottomSrcY = 0;
                        bottomW = width;
                        bottomH = dy - pageCount;
                        bottomDstY = panelY + pageCount;
                        bottomWrap = true;
                        lastKey = bottomH;
                        return;
                    }

                    lastKey = 0;
                    return;
                }

                bufferSize = 0;
                cursorY = offsetY;
                frameSize = width;
                pageCount = dy;
                showMap = true;
                panelY = height - dy;
                lastKey = offsetY + dy;
                return;
            }

            if (dy < 0) {
                if (offsetY + dy < 0) {
                    bottomSrcX = 0;
                    bottomH = distY - offsetY;
                    bottomSrcY = height - bottomH;
                    bottomW = width;
                    bottomDstY = 0;
                    bottomWrap = true;
                    if (offsetY != 0) {
                        bufferSize = 0;
                        cursorY = 0;
                        frameSize = width;
                        pageCount = offsetY;
                        panelY = bottomH;
                        showMap = true;
                    }

                    lastKey = bottomSrcY;
                    return;
                }

                bufferSize = 0;
                cursorY = offsetY + dy;
                frameSize = width;
                pageCount = distY;
                showMap = true;
                panelY = 0;
                lastKey = cursorY;
            }
            return;
        }

        // Scrolled past the whole buffer: redraw it entirely
        animFrame = 0;
        lastKey = 0;
        layoutX = 0;
        menuIndex = 0;
        animStep = width;
        fadeLevel = height;
        hudTimer = 0;
        gameOver = true;
    }

    /**
     * Makes the next render redraw the whole buffer as one strip with no wrap offset, and drops
     * queued sprites.
     */
    public static void resetWrapState() {
        menuIndex = 0;
        animStep = tileImage.getWidth();
        layoutX = 0;
        fadeLevel = tileImage.getHeight();
        hudTimer = 0;
        gameOver = true;
        animFrame = 0;
        lastKey = 0;
        rightWrap = false;
        showMap = false;
        bottomWrap = false;
        lastCameraX = cameraX;
        bonusTimer = cameraY;
        menuDepth = 0;
    }

    public static void requestRedraw() {
        forceRedraw = true;
    }

    /**
     * Uses the same byte packing as queueSprite. The index is row-major over map columns, with no
     * layer.
     */
    public static void setTile(int tile, int enemyValue, int x, int y, int columnValue) {
        int index = y * mapWidth + x;
        overlayData[index] = (byte) (tile - 128);
        overlayColumn[index] = (byte) columnValue;
        enemyData[index] = (byte) enemyValue;
    }

    /**
     * Stores the tile as tile - 128 so 0..255 fits in a signed byte. Cell coordinates, height and
     * offset are also cut to bytes. There is no bounds check, so at most 30 entries fit between
     * renders.
     */
    public static void queueSprite(int tile, int offsetY, int cellX, int cellY, int height) {
        queuedType[menuDepth] = (byte) cellX;
        queuedSlot[menuDepth] = (byte) cellY;
        queuedHeight[menuDepth] = (byte) height;
        queuedTileId[menuDepth] = (byte) (tile - 128);
        queuedOffsetY[menuDepth] = (byte) offsetY;
        ++menuDepth;
    }

    /**
     * Swaps each object's held byte in bufferA with the map cell under it. An object takes part
     * only when bit 0x10 is set and its flag byte is not positive. For a signed byte with 0x10
     * set, that means bit 0x80 is set too. render calls this once before drawing and once after,
     * so the second call puts the map back. That holds only if flags and positions stay the same
     * between the two calls.
     */
    private static void swapMarkedCells() {
        for (int index = 0; index < 30; ++index) {
            if ((objectFlags[index] & 0x10) != 0 && objectFlags[index] <= 0) {
                snapEntityToCell(index);
                if (isInBounds(cellX, cellY, cellZ)) {
                    int cell = cellOffset(cellX, cellY, cellZ);
                    byte held = bufferA[index];
                    bufferA[index] = mapData[cell];
                    mapData[cell] = held;
                }
            }
        }

    }

    /**
     * Centres the camera on (drawX, drawY). With autoCenter, content narrower than the view is
     * centred. Wider content is clamped so nothing beyond the scroll limits shows. Example: view
     * 176 wide, scrollMinX -100, scrollMaxX 50. The content is 150 wide, so cameraX = (26 >> 1) +
     * 100 = 113 and the content spans view x 13..163.
     */
    private static void centerCamera(int viewWidth, int viewHeight) {
        cameraX = -drawX + (viewWidth >> 1);
        cameraY = -drawY + (viewHeight >> 1);
        if (autoCenter) {
            if (viewWidth >= scrollMaxX - scrollMinX) {
                // The subtraction binds before >>, so the whole spare width is halved.
                cameraX = (viewWidth - (scrollMaxX - scrollMinX) >> 1) - scrollMinX;
            } else {
                int excess;
                if ((excess = viewWidth - (cameraX + scrollMaxX)) > 0) {
                    cameraX += excess;
                }

                int overshoot;
                if ((overshoot = cameraX + scrollMinX) > 0) {
                    cameraX -= overshoot;
                }
            }

            if (viewHeight >= scrollMaxY - scrollMinY) {
                cameraY = (viewHeight - (scrollMaxY - scrollMinY) >> 1) - scrollMinY;
            } else {
                int excess;
                if ((excess = viewHeight - (cameraY + scrollMaxY)) > 0) {
                    cameraY += excess;
                }

                int overshoot;
                if ((overshoot = cameraY + scrollMinY) > 0) {
                    cameraY -= overshoot;
                }
            }
        }

        // readLevel sets musicOn, so the first frame after a load resets the wrap state instead of
        // scrolling from the old camera. lastCameraX and bonusTimer hold the previous cameraX and
        // cameraY.
        if (!musicOn) {
            computeWrapRegions(-(cameraX - lastCameraX), -(cameraY - bonusTimer));
            lastCameraX = cameraX;
            bonusTimer = cameraY;
            return;
        }

        resetWrapState();
        musicOn = false;
    }

    /**
     * Low three bits of the tile flags; computeScrollBounds uses them as extra height in 16-pixel
     * steps.
     */
    public static int getSpriteType(int tile) {
        return tileFlags[tile] & 7;
    }

    public static boolean isSolid(int tile) {
        if ((tileFlags[tile] & 0x40) > 0) {
            return true;
        }

        return false;
    }

    public static boolean isActive(int index) {
        if ((objectFlags[index] & 1) > 0) {
            return true;
        }

        return false;
    }

    public static boolean isVisible(int index) {
        if ((objectFlags[index] & 4) == 0) {
            return true;
        }

        return false;
    }

    /**
     * true clears bit 4 so isVisible returns true; false sets it.
     */
    public static void setHidden(int index, boolean visible) {
        if (visible) {
            objectFlags[index] &= ~4;
            return;
        }

        objectFlags[index] |= 4;
    }

    public static void setObjectSpeed(int index, int speed) {
        objectSpeed[index] = (byte) speed;
    }

    public static DataInputStream openLevelStream() {
        return new DataInputStream(openResourceStream(0));
    }

    /**
     * Reads the tile table: a count byte (stored minus 128), then per tile its flags, x offset and
     * y offset. Two entity bytes follow only when flag 0x20 is set. Then comes a frame short, and
     * a sheet byte only when the frame is not negative. Tiles without entity bytes get -112 for
     * both, and tiles without a frame get sheet -1. Any read error is swallowed, leaving the
     * arrays partly filled or unset.
     */
    private static void loadSprites() {
        try {
            DataInputStream stream = openLevelStream();
            stream.skip(2L);
            int count = stream.readByte() + 128;
            tileFlags = new byte[count];
            tileOffsetX = new byte[count];
            tileOffsetY = new byte[count];
            entityParamX = new byte[count];
            entityParamY = new byte[count];
            tileFrame = new short[count];
            tileSheet = new byte[count];
            for (int tile = 0; tile < count; tile++) {
                tileFlags[tile] = stream.readByte();
                tileOffsetX[tile] = stream.readByte();
                tileOffsetY[tile] = stream.readByte();
                if ((tileFlags[tile] & 0x20) > 0) {
                    entityParamX[tile] = stream.readByte();
                    entityParamY[tile] = stream.readByte();
                } else {
                    entityParamX[tile] = -112;
                    entityParamY[tile] = -112;
                }

                tileFrame[tile] = stream.readShort();
                if (tileFrame[tile] >= 0) {
                    tileSheet[tile] = stream.readByte();
                } else {
                    tileSheet[tile] = -1;
                }
            }

            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rough limits from map size alone; trimmed pulls the x limits in by 32. Example: a 16 x 16
     * map with 4 layers gives scrollMaxX 576, scrollMinX -576, scrollMaxY 512 and contentMinY -64.
     */
    public static void computeScrollLimits(boolean trimmed) {
        int margin = 0;
        if (trimmed) {
            margin = 32;
        }

        scrollMaxX = ((mapWidth >> 1) + 1) * 64 - margin;
        scrollMinX = -(((mapHeight >> 1) + 1) * 64 - margin);
        scrollMaxY = ((mapWidth + mapHeight - 1 >> 1) + 1) * 32;
        contentMinY = -16 * level;
        scrollMinY = contentMinY - clampMargin;
    }

    /**
     * Sets the scroll limits from the projected position of every drawn cell. minY uses the tile's
     * top, raised by its layer plus getSpriteType in 16-pixel steps. maxY uses the point 32 pixels
     * below the projection. Without exact, 32 pixels are added on each side in x. A map with no
     * drawn cell leaves the ±32767 start values as the limits.
     */
    public static void computeScrollBounds(boolean exact) {
        int minX = 32767;
        int maxX = -32767;
        int minY = 32767;
        int maxY = -32767;

        for (int row = 0; row < mapHeight; ++row) {
            int rowBase = row * stride;

            for (int col = 0; col < mapWidth; ++col) {
                int cellBase = rowBase + col * level;

                for (int layer = 0; layer < level; ++layer) {
                    byte cell;
                    if ((cell = mapData[cellBase + layer]) < 125) {
                        int tile = cell + 128;
                        if (tileFrame[tile] >= 0) {
                            cellToScreen(col, row);
                            if (baseX < minX) {
                                minX = baseX;
                            }

                            if (baseX > maxX) {
                                maxX = baseX;
                            }

                            baseY += 32;
                            int top;
                            if ((top = baseY - tileOffsetY[tile] - (layer + getSpriteType(tile)) * 16) < minY) {
                                minY = top;
                            }

                            if (baseY > maxY) {
                                maxY = baseY;
                            }
                        }
                    }
                }
            }
        }

        if (!exact) {
            maxX += 32;
            minX -= 32;
        }

        scrollMaxX = maxX;
        scrollMinX = minX;
        scrollMaxY = maxY;
        contentMinY = minY;
        scrollMinY = minY - clampMargin;
    }

    public static boolean loadLevel(int levelId) {
        try {
            // The first short is the distance from the end of that short to the first level
            // record. loadSprites skips only that short to reach the tile table.
            DataInputStream stream = openLevelStream();
            stream.skip(stream.readShort());
            boolean loaded = readLevel(levelId, stream);
            stream.close();
            return loaded;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each record is a length short, an id byte and length - 1 more bytes, so the length counts
     * the id byte. A zero length ends the list and returns false. Ids are stored minus 128. Any
     * read error also returns false, possibly after allocateMap has already replaced the map.
     */
    public static boolean readLevel(int levelId, DataInputStream stream) {
        try {
            // Skip level records until the requested one is found
            while (true) {
                short recordLength;
                if ((recordLength = stream.readShort()) == 0) {
                    return false;
                }

                if (stream.readByte() + 128 == levelId) {
                    break;
                }

                stream.skip(recordLength - 1);
            }

            byte size;
            // The low nibble is the chunk count in x and the high nibble the count in y. Masking
            // after the shift keeps a negative byte in range.
            int chunksX = (size = stream.readByte()) & 0xf;
            int chunksY = size >> 4 & 0xf;
            int layers = stream.readByte() >> 1;
            allocateMap(chunksX, chunksY, layers);
            int layerGroups;
            // Layers are read in groups of four, rounded up: 6 layers give 2 groups, and so do 8.
            if ((layers & 3) != 0) {
                layerGroups = (layers >> 2) + 1;
            } else {
                layerGroups = layers >> 2;
            }

            for (int chunkY = 0; chunkY < chunksY; ++chunkY) {
                for (int chunkX = 0; chunkX < chunksX; ++chunkX) {
                    for (int group = 0; group < layerGroups; ++group) {
                        readCell(stream, chunkX, chunkY, group);
                    }
                }
            }

            markFullRows();
            musicOn = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads one 8x8 chunk for one group of four layers. It reads a tile count, then each tile's id
     * and placement count, then one packed byte per placement. Counts and ids are stored minus
     * 128, so each is 0..255.
     */
    private static void readCell(DataInput input, int chunkX, int chunkY, int group) throws IOException {
        int baseX = chunkX << 3;
        int baseY = chunkY << 3;
        int baseZ = group << 2;

        for (int tileCount = input.readByte() + 128; tileCount > 0; --tileCount) {
            int tile = input.readByte() + 128;

            for (int placements = input.readByte() + 128; placements > 0; --placements) {
                // Packed position: 3 bits x, 3 bits y, 2 bits layer
                byte packed;
                // Example: packed 0x5A gives x 2, y 3 and layer 1 within the chunk.
                int x = ((packed = input.readByte()) & 7) + baseX;
                int y = (packed >> 3 & 7) + baseY;
                int z = (packed >> 6 & 3) + baseZ;
                // Tiles with bit 0x20 become entities; loadSprites reads the two extra entity
                // bytes for the same bit.
                if ((tileFlags[tile] & 0x20) > 0) {
                    addEntity(tile, x, y, z);
                } else {
                    setTileAt(tile, x, y, z);
                }
            }
        }

    }

    /**
     * Chunks are 8 cells square. mapData holds level bytes per cell at row * stride + col * level
     * + layer. Example: mapWidth 16 and level 4 give stride 64, so col 3, row 2, layer 1 is at
     * 141. The scroll limits get the rough estimate until computeScrollBounds runs.
     */
    public static void allocateMap(int chunksX, int chunksY, int layers) {
        mapWidth = chunksX << 3;
        mapHeight = chunksY << 3;
        level = layers;
        cellCount = mapWidth * mapHeight;
        stride = mapWidth * level;
        mapData = new byte[cellCount * level];
        overlayData = new byte[cellCount];
        overlayColumn = new byte[cellCount];
        enemyData = new byte[cellCount];
        resetTileFlags();
        computeScrollLimits(false);
    }

    /**
     * Direction codes: 0 and 2 move along y (negative, positive), 1 and 3 move along x (negative,
     * positive), 4 raises z, and any other value lowers z.
     */
    public static void moveBy(int index, int dir, int amount) {
        if (dir == 0) {
            moveEntity(index, 0, -amount, 0);
        } else if (dir == 2) {
            moveEntity(index, 0, amount, 0);
        } else if (dir == 3) {
            moveEntity(index, amount, 0, 0);
        } else if (dir == 1) {
            moveEntity(index, -amount, 0, 0);
        } else if (dir == 4) {
            moveEntity(index, 0, 0, amount);
        } else {
            moveEntity(index, 0, 0, -amount);
        }
    }

    /**
     * Flat index of a cell, with z varying fastest, then x, then y. stride acts as the row
     * stride, so it has to equal mapWidth * level for splitCellIndex to undo this. With mapWidth 8
     * and level 4, cell (2, 1, 3) lands at 32 + 8 + 3 = 43.
     */
    public static int cellOffset(int x, int y, int z) {
        return y * stride + x * level + z;
    }

    /**
     * Inverse of cellOffset under the same stride rule: 43 splits back into z 3, x 2, y 1. Results
     * go to cellX, cellY and cellZ.
     */
    public static void splitCellIndex(int i) {
        cellZ = i % level;
        i /= level;
        cellX = i % mapWidth;
        i /= mapWidth;
        cellY = i;
    }

    /**
     * Out-of-range coordinates read as 253, a value encodeTileData skips, so callers need no
     * bounds check of their own.
     */
    public static int getCell(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= mapWidth || y >= mapHeight || z >= level) {
            return 253;
        }
        return mapData[cellOffset(x, y, z)] + 128;
    }

    /**
     * baseX and baseY are read only after cellToIso has run. objectZ is subtracted from y, so
     * higher entities draw further up the screen.
     */
    public static void focusCamera(int i) {
        cellToIso(objectX[i], objectY[i]);
        setDrawPosition(baseX + objectCounters[i], (baseY + objectTargets[i]) - objectZ[i]);
    }

    public static void setDrawPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    public static void setShowCursor(boolean show) {
        audioReady = show;
    }

    /**
     * Copies only the first three values. rgb needs at least three, and fillColor must already be
     * allocated.
     */
    public static void setSavedPos(int[] rgb) {
        fillColor[0] = rgb[0];
        fillColor[1] = rgb[1];
        fillColor[2] = rgb[2];
    }

    /**
     * Resets the source region to the whole image. With null, the old region stays and
     * drawTiledImage draws nothing.
     */
    public static final void setTileImage(Image image) {
        backgroundImage3 = image;
        if (backgroundImage3 != null) {
            clipLeft = 0;
            clipTop = 0;
            clipWidth = image.getWidth();
            clipHeight = image.getHeight();
        }
    }

    public static final void setClipRect(int x, int y, int w, int h) {
        clipLeft = x;
        clipTop = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * Fills the w x h screen area at (screenX, screenY) with the clip region of backgroundImage3,
     * repeated as tiles. Tile edges sit at cameraX + k * clipW in world space, so the pattern
     * stays fixed to the world as (x, y) moves. Draws nothing when no image is set.
     */
    private static void drawTiledImage(Graphics g,
            int screenX, int screenY,
            int x, int y,
            int w, int h) {
        if (backgroundImage3 == null) {
            return;
        }
        // Tile indices (rounded towards negative infinity)
        int startTileX = (x - cameraX >= 0) ? (x - cameraX) / clipWidth : ((x - cameraX + 1) / clipWidth) - 1;
        int startTileY = (y - cameraY >= 0) ? (y - cameraY) / clipHeight : ((y - cameraY + 1) / clipHeight) - 1;
        int endTileX = (x - cameraX + w - 1 >= 0) ? (x - cameraX + w - 1) / clipWidth : ((x - cameraX + w - 1 + 1) / clipWidth) - 1;
        int endTileY = (y - cameraY + h - 1 >= 0) ? (y - cameraY + h - 1) / clipHeight : ((y - cameraY + h - 1 + 1) / clipHeight) - 1;

        // Screen position of the first tile
        int sx = ((startTileX * clipWidth + cameraX) - (x - screenX));
        int sy = ((startTileY * clipHeight + cameraY) - (y - screenY));

        int currentX = sx;
        int currentY = sy;
        // draw on screen
        for (int j = startTileY; j <= endTileY; j++) {
            for (int i = startTileX; i <= endTileX; i++) {
                // Restrict drawing to the target area
                g.setClip(screenX, screenY, w, h);
                // Clip the tile
                g.clipRect(currentX, currentY, clipWidth, clipHeight);

                // Draw the image
                g.drawImage(backgroundImage3, currentX - clipLeft, currentY - clipTop, Graphics.TOP | Graphics.LEFT);

                currentX += clipWidth;
            }
            currentY += clipHeight;
            currentX = sx;
        }
    }

    /**
     * Entries are a two-byte big-endian length followed by a body whose first byte is id - 128,
     * and a zero length ends the list. This removes the first entry with a matching id by shifting
     * everything after it, up to the end of the array, down over it. It returns without change
     * when the id is absent, and the last bytes of the array keep their old contents.
     */
    public static void removeEntry(int id, byte[] data, int pos) {
        int size = 0;
        do {
            size = ((data[pos] & 0xff) << 8) | data[pos + 1] & 0xff;
            if (size == 0) {
                return;
            }
            pos += 2;
            if (data[pos] + 128 == id) {
                break;
            }
            pos += size;
        } while (true);
        int offset = pos + size;
        // The copy lands two bytes before pos, so the entry's length field is overwritten too.
        System.arraycopy(data, offset, data, pos - 2, data.length - offset);

    }

    /**
     * Writes the cell grid as one entry: a two-byte big-endian length, the id byte, a byte packing
     * the block counts, a byte holding level doubled, then one record per 8 x 8 x 4 block. Any
     * entry already carrying id is removed first. Cells outside whole blocks are not
     * encoded, and cell values 253 and up are left out. Returns the length written into the
     * header, which counts the header itself.
     */
    public static int encodeTileData(int id, byte[] outBuffer, int pos) {

        int size = 0;

        // offset = start of the list, and below of the new entry
        int offset = pos;

        // Remove any existing entries with the same id
        do {

            size = ((outBuffer[pos] & 0xff) << 8) | outBuffer[pos + 1] & 0xff;

            if (size == 0) {
                break;
            }

            pos += 2;

            if (outBuffer[pos] + 128 == id) {

                // On a match, step back to the header so removeEntry finds the same entry and
                // shifts the rest down. pos then already points at the next entry.
                pos -= 2;
                removeEntry(id, outBuffer, pos);

            } else {
                pos += size;
            }

        } while (true);

        // The new entry goes where the list ends.
        offset = pos;

        int blocksY = mapHeight >> 3;
        int blocksX = mapWidth >> 3;
        int layerGroups = level >> 2;

        // These are strides into cells. blockStride steps one block of 8 cells along x, rowStride
        // steps one row, and blockRowStride steps eight rows. rowStride is blocksX * 8 * level, so
        // this walk agrees with cellOffset only while mapWidth is a multiple of 8 and stride equals
        // mapWidth * level. With mapWidth 16 and level 4 the strides are 32, 64 and 512.
        int blockStride = (level << 3);
        int blockRowStride = (blocksX * level << 6);
        int rowStride = (blocksX * blockStride);

        pos = offset + 2;

        outBuffer[pos++] = (byte) (id - 128);
        // Both block counts share one byte, four bits each, so each must stay below 16, which
        // means map sides under 128 cells.
        outBuffer[pos++] = (byte) ((blocksY << 4) | blocksX);
        outBuffer[pos++] = (byte) (level << 1);

        int j0 = 0;
        int i;

        // Blocks of 8 x 8 x 4 cells
        for (i = 0; i < blocksY; i++, j0 += blockRowStride) {

            int i0 = j0;

            for (int j = 0; j < blocksX; j++, i0 += blockStride) {

                int k0 = i0;

                for (int k = 0; k < layerGroups; k++, k0 += 4) {

                    // The histogram is cleared for every block because the previous block turned
                    // its entries into write cursors.
                    for (int t = 0; t < 256; t++) {
                        lookupTable[t] = 0;
                    }

                    int ij0 = k0;

                    // Count each value in the block
                    for (int y = 0; y < 8; y++, ij0 += rowStride) {

                        int ij = ij0;

                        for (int x = 0; x < 8; x++, ij += level) {

                            int val;

                            for (int layer = 0; layer < 4; layer++) {
                                // Stored bytes are signed, so adding 128 brings them into 0..255.
                                // Values of 253 and above are not counted.
                                if ((val = mapData[ij + layer] + 128) < 253) {
                                    lookupTable[val]++;
                                }
                            }
                        }
                    }

                    int distinctCount = 0;

                    // Number of distinct values
                    for (int t = 0; t < 256; t++) {
                        if (lookupTable[t] > 0) {
                            distinctCount++;
                        }
                    }

                    // This is the distinct-value count, stored offset by -128 like the other byte
                    // fields.
                    outBuffer[pos++] = (byte) (distinctCount - 128);

                    if (distinctCount > 0) {

                        // For each value: value, count, then room for its positions
                        for (int t = 0; t < 256; t++) {
                            if (lookupTable[t] > 0) {
                                outBuffer[pos++] = (byte) (t - 128);
                                outBuffer[pos++] = (byte) (lookupTable[t] - 128);
                                pos += lookupTable[t];
                                // lookupTable turns from a count into a write cursor here: it
                                // now holds the index of the first byte reserved for value t. With
                                // pos 40 after reserving 3 bytes, it becomes 37.
                                lookupTable[t] = (short) (pos - lookupTable[t]);
                            }
                        }
                    }

                    int fj0 = k0;

                    // Store the packed positions of each value
                    for (int y = 0; y < 8; y++, fj0 += rowStride) {

                        int fj = fj0;

                        for (int x = 0; x < 8; x++, fj += level) {

                            int val;

                            for (int layer = 0; layer < 4; layer++) {
                                if ((val = mapData[fj + layer] + 128) < 253) {
                                    // The position byte packs the layer into bits 6-7, the row
                                    // into bits 3-5 and the column into bits 0-2, so layer 2, row
                                    // 5, column 3 gives 171. Both passes skip the same values, so
                                    // each value fills exactly the slots reserved for it.
                                    outBuffer[lookupTable[val]++] = (byte) ((layer << 6) | (y << 3) | x);
                                }
                            }
                        }
                    }

                }
            }
        }

        // Total length of the entry
        int entryLength = pos - offset;

        // The length goes into the two bytes reserved at offset. The two zero bytes after the
        // entry end the list and are not counted.
        outBuffer[offset] = (byte) (entryLength >> 8);
        outBuffer[offset + 1] = (byte) (entryLength & 0xFF);

        outBuffer[pos] = 0;
        outBuffer[pos + 1] = 0;

        return entryLength;
    }

    /**
     * Reads a level starting dataOffset bytes into levelBytes. Any exception ends in false instead
     * of propagating.
     */
    public static boolean loadFromBytes(int levelID, byte[] levelBytes, int dataOffset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(levelBytes));
            in.skip(dataOffset);
            boolean result = readLevel(levelID, in);
            in.close();
            return result;
        } catch (Exception e) {
        }
        return false;
    }

    public static final void initGame() {
        drawParams = new int[6];
        allocCollisionBits();
        init();
        setBrightness(4);
        setVerticalMargins(0);
        loadRoutes();
        initPieces();
        loadSprite((byte) 4);
        setFont((byte) 4, (byte) 0);
        loadText(1);
        initSaveData();
        changeState((byte) 0);
        // With n = 10, cameraY4 and rowY become 30, and bottomY and listY become 50.
        int n = 10;
        cameraY4 = 3 * n;
        rowY = cameraY4;
        bottomY = cameraY4 + n + n;
        listY = bottomY;
        buffer = new byte[20];

        // enabled must have been allocated by one of the calls above, or this line throws.
        enabled[0] = true;

        createPlayer(0);
        createPlayer(1);
        createPlayer(2);
    }

    /**
     * One tick of logic. State 19 does nothing. lastDirection above 0 takes priority over the
     * state: 1..50 runs updateLoading, above 50 runs loadRaceStep, and the state switch is
     * skipped that tick.
     */
    public static final void updateState() {
        if (gameState == 19) {
            return;
        }
        if (lastDirection > 0 && lastDirection <= 50) {
            updateLoading();
            return;
        }
        if (lastDirection > 50) {
            loadRaceStep(false);
            return;
        }


        switch (gameState) {
            case 0:
            case 17:
                updateSplash();
                break;
            case 1:
                moveMenuCursor(angleTable);
                handleMainMenuKeys();
                break;
            case 2:
                moveMenuCursor(menuItemsB);
                handleMenuSelect();
                break;
            case 3:
                updateCurrentScreen();
                break;
            case 4:
                updateStage();
                updateEnemies(true);
                updatePieces(true);
                flagBits = probeAhead((byte) 5, (byte) 0);
                // While animating, fadePhase counts up to 30 ticks, then the animation stops and
                // fadePhase resets.
                if (animating) {
                    if (fadePhase < 30) {
                        fadePhase++;
                    } else {
                        animating = false;
                        fadePhase = 0;
                    }
                }
                if (lapCounters[0] == maxLevel) {
                    changeState((byte) 8);
                }
                // animState is a byte and wraps past 127.
                ++animState;
                break;
            case 5:
                handleKeys();
                break;
            case 6:
                moveCursor(0);
                break;
            case 7: {
                updatePlayerTimer();
                // fadePhase slides to half the screen width in steps of 10, clamped, and the track
                // starts when it arrives; a width of 240 takes 12 ticks. After that, subState
                // counts down while above 9, and 9 jumps to 12, which plays track 2. After 12, or
                // from any value below 9, play goes to state 4.
                int n = screenWidth >> 1;
                if (fadePhase < n) {
                    fadePhase += 10;
                    if (fadePhase >= n) {
                        fadePhase = n;
                        playTrack(subState == 12 ? 2 : 1);
                    }
                } else if (subState > 9 && subState != 12) {
                    --subState;
                    fadePhase = 0;
                } else if (subState == 9) {
                    subState = 12;
                    fadePhase = 0;
                } else {
                    pieceSpeed[0] = 0;
                    changeState((byte) 4);
                }
                break;
            }
            case 8:
                if (pieceSpeed[0] > 0) {
                    updatePlayerTimer();
                    updateEnemies(false);
                    updatePieces(false);
                } else {
                    changeState((byte) 10);
                }
                break;
            case 9:
                // Commands 0 and 1 step difficulty2 with wraparound, 4 or 17 confirms, and 18 goes
                // back. activeSlot below 0 marks the prompt, during which stepping is ignored.
                switch (command) {
                    case COMMAND_UP:
                        if (activeSlot >= 0) {
                            difficulty2 -= 1;
                            if (difficulty2 < 0) {
                                difficulty2 = (byte) (menuOptions.length - 1);
                            }
                            needsRedraw2 = true;
                        }
                        break;
                    case COMMAND_DOWN:
                        if (activeSlot >= 0) {
                            difficulty2 += 1;
                            if (difficulty2 >= menuOptions.length) {
                                difficulty2 = 0;
                            }
                            subState = difficulty2;
                            needsRedraw2 = true;
                        }
                        break;
                    case COMMAND_FIRE:
                    case 17:
                        // levelCount follows difficulty2: 0 gives 1, 1 gives 2 and 2 gives 6.
                        // Other values keep the old count.
                        if (difficulty2 == 0) {
                            levelCount = 1;
                        } else if (difficulty2 == 1) {
                            levelCount = 2;
                        } else if (difficulty2 == 2) {
                            levelCount = 6;
                        }
                        if (difficulty2 == 2) {
                            // With difficulty2 2 and a slot stored in saveData[380], the first
                            // confirm shows the prompt (activeSlot -1) and the second goes to
                            // state 13.
                            if (activeSlot == 0 && saveData[380] != 0) {
                                activeSlot = -1;
                                needsRedraw2 = true;
                            } else if (activeSlot == -1) {
                                changeState((byte) 13);
                            } else {
                                changeState((byte) 6);
                            }
                        } else {
                            changeState((byte) 6);
                        }
                        break;
                    case 18:
                        if (difficulty2 == 2 && activeSlot != 0) {
                            changeState((byte) 6);
                            activeSlot = 0;
                        } else {
                            changeState((byte) 16);
                            activeSlot = 0;
                        }
                        break;
                }
                break;
            case 10:

                // 20 is the value command starts with, and it means no key; nothing happens until
                // another arrives.
                if (command == COMMAND_NONE) {
                    break;
                }
                // Stepping keys only scroll the list in phases 1 and 2. The list number must match
                // the one renderState draws for the same phase.
                if ((command == COMMAND_UP || command == COMMAND_DOWN) && (fadePhase == 1 || fadePhase == 2)) {
                    int listIndex = 6;
                    if (difficulty2 != 0) {
                        if (fadePhase == 1) {
                            listIndex = 4;
                        } else {
                            listIndex = 5;
                        }
                    }
                    moveCursor(listIndex);
                    break;
                }
                // Each confirm advances one phase. Phase 0 sorts. Phase 1 adds each rank's
                // pointCosts to the slot named in lengths, then difficulty2 2 goes to phase 2 and
                // the others skip to phase 3. With difficulty2 0, the list shows once and then
                // state 16 follows.
                if (difficulty2 != 0) {
                    switch (fadePhase) {
                        case 0: {
                            sortOrder((byte) 0);
                            ++fadePhase;
                            break;
                        }
                        case 1: {
                            for (int a = 0; a < activeIndex; ++a) {
                                itemValues[lengths[a]] += pointCosts[a];
                            }
                            if (difficulty2 == 2) {
                                sortOrder((byte) 1);
                                ++fadePhase;
                                subState = 0;
                                break;
                            }
                            ++fadePhase;
                            ++fadePhase;
                            drawParams[0] = ((lengths[0] == 0) ? 1 : 2);
                            break;
                        }
                        case 2: {
                            ++activeSlot;
                            drawParams[0] = ((lengths[0] == 0) ? 1 : 2);
                            if (difficulty2 == 2) {
                                // There are ten slots, matching the total of 10 drawn in
                                // renderState; after the tenth the stored slot is cleared.
                                if (activeSlot >= 10) {
                                    ++fadePhase;
                                    saveData[380] = 0;
                                    break;
                                }
                                enterLevel(activeSlot, false);
                                changeState((byte) 13);
                                // Stores the slot in saveData[380] and the six itemValues in
                                // 383..388, each cut to its low 8 bits.
                                saveData[380] = activeSlot;
                                for (int a = 0; a < 6; ++a) {
                                    saveData[383 + a] = (byte) itemValues[a];
                                }
                                break;
                            } else {
                                if (difficulty2 == 1) {
                                    ++fadePhase;
                                    break;
                                }
                                break;
                            }
                        }
                        case 3: {
                            changeState((byte) 16);
                            break;
                        }
                    }
                } else if (fadePhase == 0) {
                    ++fadePhase;
                } else {
                    changeState((byte) 16);
                }
                break;
            case 11:
            case 18:
                switch (command) {
                    case COMMAND_UP:
                        // fadePhase is set by renderState from fits(). A value of 0 shows the down
                        // arrow, and paging forward is allowed only then.
                        if (subState > 0) {
                            needsRedraw2 = true;
                            --subState;
                        }
                        break;
                    case COMMAND_DOWN:
                        if (fadePhase == 0) {
                            ++subState;
                            needsRedraw2 = true;
                        }
                        break;
                    case COMMAND_FIRE:
                    case 17:
                        // difficulty3 5 returns to state 3 instead of state 16.
                        if (difficulty3 == 5) {
                            setScreenMode((byte) 0, (byte) -1);
                            changeState((byte) 3);
                        } else {
                            changeState((byte) 16);
                        }
                        break;
                }
                break;
            case 12:
                moveMenuCursor(colorRamp);
                toggleSelectedOption();
                break;
            case 13:
                switch (command) {
                    // subState cycles through 1..3, and every tick it selects cooldowns[0] from
                    // baseSpeed, doubleSpeed or maxCooldown. Row 0 of the box is the heading.
                    case COMMAND_UP:
                        --subState;
                        if (subState < 1) {
                            subState = 3;
                        }
                        break;
                    case COMMAND_DOWN:
                        ++subState;
                        if (subState > 3) {
                            subState = 1;
                        }
                        break;
                    case COMMAND_FIRE:
                    case 17:
                        changeState((byte) 7);
                        break;
                }
                if (subState == 1) {
                    cooldowns[0] = baseSpeed;
                } else if (subState == 2) {
                    cooldowns[0] = doubleSpeed;
                } else if (subState == 3) {
                    cooldowns[0] = maxCooldown;
                }
                break;
            case 14:
                moveCursor(3);
                break;
            case 15:
                moveCursor(1);
                break;
            case 16:
                updateBanner();
                break;
        }
    }

    /**
     * Draws the current state. State 19 draws nothing, and lastDirection above 0 draws only the
     * progress bar. States 4 and 8 break out to the shared drawHud at the end; the others return,
     * and states 7 and 13 call drawHud themselves.
     */
    public static final void renderState(Graphics screen) {
        if (gameState == 19) {
            return;
        }
        graphics2 = screen;
        if (lastDirection > 0) {
            drawLoading();
            return;
        }
        switch (gameState) {
            case 0:
            case 17:
                drawSplash();
                return;
            case 1:
                drawMainMenu();
                return;
            case 2:
                drawMenuItems(menuItemsB);
                return;
            case 3:
                paintCurrentScreen();
                return;
            case 4:
                focusCamera(pieceObject[0]);
                render(graphics2);
                if (drawHud) {
                    drawTileLines();
                }
                if (drawOverlay) {
                    drawPieces(graphics2);
                }
                break;
            case 5:
                drawMenu();
                return;
            case 6:
                drawList(0);
                return;
            case 7:
                focusCamera(pieceObject[0]);
                render(graphics2);
                drawHud();
                if (difficulty2 == 2) {
                    int separatorWidth = textWidthFrom(929);
                    int nameWidth = textWidthFrom(labelIds[activeSlot]);
                    String str = String.valueOf(activeSlot + 1);
                    int numberX = (screenWidth - (18 + separatorWidth) >> 1);
                    setFont((byte) 4, (byte) 0);
                    int boxX = (screenWidth - nameWidth >> 1) - 10;
                    int boxY = (screenHeight >> 2) - 3 * 10 / 2;
                    drawRoundedBox(boxX, boxY, nameWidth + 20, 30);
                    drawCurrentText(screenWidth - nameWidth >> 1, (screenHeight >> 2) - 10 - 2, labelIds[activeSlot]);
                    // Either way the label after the number starts 9 pixels past numberX; a
                    // one-digit number is drawn 4 pixels further right.
                    if (activeSlot < 9) {
                        numberX += 4;
                    }
                    drawText(numberX, screenHeight >> 2, str, Graphics.TOP | Graphics.LEFT);
                    if (activeSlot >= 9) {
                        numberX += 4;
                    }
                    numberX += 5;
                    drawCurrentText(numberX, screenHeight >> 2, 929);
                    drawText(numberX += separatorWidth, screenHeight >> 2, String.valueOf(10), Graphics.TOP | Graphics.LEFT);
                }
                selectCell((byte) 2, (byte) 0);
                drawParams[0] = subState;
                drawParams[1] = 0;
                drawParams[2] = 0;
                drawSprite(fadePhase, screenHeight >> 1, drawParams);
                return;
            case 8:
                focusCamera(pieceObject[0]);
                render(graphics2);
                break;
            case 9: {
                // Redraws only after updateState has set needsRedraw2.
                if (!needsRedraw2) {
                    return;
                }
                graphics2.setColor(0, 0, 0);
                graphics2.fillRect(0, 0, screenWidth, screenHeight);
                graphics2.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
                int[] promptTexts = {672, 681};
                int boxW;
                int boxH;
                if (activeSlot < 0) {
                    // The prompt box is 50 high. The list box is (n + 2) * 10 + n * 5 high, so
                    // three options give 65.
                    boxW = maxWidth(promptTexts) + 20;
                    boxH = 5 * 10;
                } else {
                    boxW = maxWidth(menuOptions) + 20;
                    boxH = (menuOptions.length + 2) * 10 + menuOptions.length * 5;
                }
                int boxX = screenWidth - boxW >> 1;
                int y = screenHeight - boxH - 15 >> 1;
                drawRoundedBox(boxX, y, boxW, boxH);
                drawStatusBar((activeSlot < 0) ? (byte) 12 : 0);
                needsRedraw2 = false;
                setFont((byte) 4, (byte) 0);
                if (activeSlot < 0) {
                    for (int i = 0; i < promptTexts.length; ++i) {
                        drawCurrentText(screenWidth - textWidthFrom(promptTexts[i]) >> 1, y + ((i == 0) ? 10 : 25), promptTexts[i]);
                    }
                    return;
                }
                int selectedY = 0;
                y += 10;
                for (int i = 0; i < menuOptions.length; ++i) {
                    if (i == difficulty2) {
                        selectedY = y;
                    } else {
                        drawCurrentText(screenWidth - textWidthFrom(menuOptions[i]) >> 1, y, menuOptions[i]);
                    }
                    y += 15;
                }
                // Selected entry drawn last in the highlight font
                setFont((byte) 4, (byte) 2);
                drawCurrentText(screenWidth - textWidthFrom(menuOptions[difficulty2]) >> 1, selectedY, menuOptions[difficulty2]);
                return;
            }
            case 10: {

                if (fadePhase == 0 || fadePhase == 3) {
                    if (fadePhase == 3) {
                        drawBanner((byte) 2);
                    }
                    drawCurrentText(screenWidth - textWidthFrom(lengthTable[drawParams[0]]) >> 1, screenHeight - 10 >> 1, lengthTable[drawParams[0]]);
                    return;
                }
                // Must match the list moved by moveCursor in updateState for the same phase.
                int listIndex = (difficulty2 == 0) ? 6 : ((fadePhase == 1) ? 4 : 5);
                drawList(listIndex);
                return;
            }
            case 11:
            case 18: {

                if (!needsRedraw2) {
                    return;
                }
                drawBanner((gameState == 11) ? (byte) 3 : (byte) 8);
                int textStart = 1133;
                int textEnd = 1532;
                if (difficulty3 == 5) {
                    textStart = 1534;
                    textEnd = 1870;
                } else if (gameState == 18) {
                    textStart = 1872;
                    textEnd = 2500;
                }
                setFont((byte) 4, (byte) 0);
                boolean more = fits(10, bottomY + 10 - 3, screenWidth - 2 * 8 - 20, screenHeight - 15 - 20 - bottomY, textStart, textEnd - 1, subState);
                // fits() becomes the flag updateState reads: 0 shows the down arrow and allows the
                // next page.
                fadePhase = more ? 1 : 0;
                selectCell((byte) 3, (byte) 0);
                drawParams[0] = 25;
                drawParams[1] = 0;
                drawParams[2] = 0;
                if (subState != 0) {
                    // The up arrow appears only past the first page. drawParams[2] is reset
                    // afterwards so the down arrow does not inherit it.
                    drawParams[2] = 16384;
                    drawSprite(screenWidth - 10 - 16, bottomY + getTileRow(25, 0), drawParams);
                    drawParams[2] = 0;
                }
                if (fadePhase == 0) {
                    drawSprite(screenWidth - 10 - 16, screenHeight - 15 - 5 - getTileRow(25, 0), drawParams);
                }
                needsRedraw2 = false;
                return;
            }
            case 12:
                drawOptionsMenu();
                return;
            case 13: {
                focusCamera(pieceObject[0]);
                render(graphics2);
                drawHud();
                int boxW = 20 + maxWidth(infoOptions);
                int boxH = (infoOptions.length + 2) * 10 + infoOptions.length * 5;
                int boxX = screenWidth - boxW >> 1;
                int boxY = screenHeight - boxH >> 1;
                drawRoundedBox(boxX, boxY, boxW, boxH);
                int textY = boxY + 10;
                for (int j = 0; j < infoOptions.length; ++j) {
                    // Row 0 is the heading in font 1, and the selected row, subState 1..3, uses
                    // font 2.
                    if (j == 0) {
                        setFont((byte) 4, (byte) 1);
                    } else if (j == subState) {
                        setFont((byte) 4, (byte) 2);
                    } else {
                        setFont((byte) 4, (byte) 0);
                    }
                    drawCurrentText(screenWidth - textWidthFrom(infoOptions[j]) >> 1, textY, infoOptions[j]);
                    textY += 15;
                }
                return;
            }
            case 14:
                drawList(3);
                return;
            case 15:
                drawList(1);
                return;
            default:
                return;
        }
        drawHud();
    }

    private static void resetWander()
    {
        wanderState = 0;
        wanderDelay = 60;
    }

    private static void updateWander()
    {
        if (wanderState == 0){
            wanderDelay--;
            if (wanderDelay <= 0){
                // pick a new corner to start from, never the same one twice in a row
                int dir = randomRange(0, 3);
                if (dir == direction){
                    // The mask wraps 3 back to 0, so the index stays among the four corners.
                    dir++;
                    dir &= 3;
                }
                direction = dir;
                if (direction == 0){
                    wanderX = 0;
                    wanderY = 0;
                }else if (direction == 1){
                    wanderX = 0;
                    wanderY = screenHeight;
                }else if (direction == 2){
                    wanderX = screenWidth;
                    wanderY = screenHeight;
                }else{
                    wanderX = screenWidth;
                    wanderY = 0;
                }
                wanderState = 1;
            }
        }else{
            wanderX += 4*stepX[direction];
            wanderY += 4*stepW[direction];
            // The wanderer stops once it leaves the screen on any side, then waits another 60
            // frames.
            if ((wanderX < 0) || (wanderX > screenWidth) || (wanderY < 0) || (wanderY > screenHeight)){
                wanderState = 0;
                wanderDelay = 60;
            }
        }
    }

    private static void drawWanderer()
    {
        if (wanderState == 1){
            int facing = direction;
            int[] offsets = new int[]{
                0, frameX[facing], frameY[facing]
            };
            selectCell((byte)0, (byte)1);
            drawSprite(wanderX, wanderY, offsets);
        }
    }

    private static void moveMenuCursor(int[] items)
    {
        if (command == COMMAND_UP){
            subState--;
            if (subState < 0){
                subState = items.length - 1;
            }
            needsRedraw2 = true;
        }else if (command == COMMAND_DOWN){
            subState++;
            if (subState >= items.length){
                subState = 0;
            }
            needsRedraw2 = true;
        }
    }

    private static void drawMenuItems(int[] items)
    {
        if (!needsRedraw2){
            return;
        }
        int boxWidth = maxWidth(items) + 20;
        // Rows are 15 apart and start 10 below the top, e.g. 3 items give a height of 65.
        int boxHeight = (items.length + 2)*10 + 5*items.length;
        int boxX = (screenWidth - boxWidth) >> 1;
        int boxY = (screenHeight - boxHeight) >> 1;
        drawRoundedBox(boxX, boxY, boxWidth, boxHeight);
        setFont((byte)4, (byte)0);
        int textY = boxY + 10;
        for (int i = 0; i < items.length; i++){
            if (i == subState){
                // The focused item is skipped here and drawn last in the highlight style. Entries
                // of -1 leave a blank row, but if focused they are still drawn.
                continue;
            }
            if (items[i] == -1){
                continue;
            }
            int textX = (screenWidth - textWidthFrom(items[i])) >> 1;
            drawCurrentText(textX, textY + 15*i, items[i]);
        }
        setFont((byte)4, (byte)2);
        int highlightX = (screenWidth - textWidthFrom(items[subState])) >> 1;
        drawCurrentText(highlightX, textY + 15*subState, items[subState]);
        needsRedraw2 = false;
    }

    private static void handleMenuSelect()
    {
        matchCheatCode(command);
        // Commands 4, 17 and 18 all confirm. Focus 0, 1 and 2 lead to states 4, 13 and 16, and
        // other entries do nothing.
        switch (command){
            case COMMAND_FIRE:
            case 17:
            case 18:
                switch (subState){
                    case 0:
                        changeState((byte)4);
                        break;
                    case 1:
                        changeState((byte)13);
                        break;
                    case 2:
                        changeState((byte)16);
                        break;
                }
                break;
        }
    }

    private static final void initPieces()
    {
        activeIndex = 0;
        dirs = new byte[6];
        entityHealth = new byte[6];
        entityTimer = new byte[6];
        animIndex = new byte[6];
        segmentPos = new byte[6];
        segmentLen = new byte[6];
        pieceX = new int[6];
        pieceY = new int[6];
        pieceZ = new int[6];
        cellTypes = new int[6];
        pieceObject = new int[6];
        entityAlert = new boolean[6];
        activeFlags = new boolean[6];
        cooldowns = new int[6];
        pieceSpeed = new int[6];
        entityRangeIndex = new byte[6];
        entityMode = new byte[6];
        animTimers = new byte[6];
        slideDir = new byte[6];
        ageCounts = new int[6];
        lapCounters = new byte[6];
        prevX = new int[6];
        prevY = new int[6];
        lapTime = new int[6];
        totalTime = new int[6];
        lengths = new byte[6];
        bestTimes = new int[12];
        for (int i = 0; i < bestTimes.length; i++){
            // Integer.MAX_VALUE means no time yet, so the first real lap always beats it.
            bestTimes[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < 6; i++){
            // -1 marks a slot with no sprite until spawnPiece fills it.
            entityHealth[i] = -1;
        }
        // scale the contact point offsets by 47644/65536
        int scale = 47644;
        for (int i = 0; i < jitterTable.length; i++){
            jitterTable[i] = (byte)((jitterTable[i]*scale) >> 16);
        }
    }

    private static final void spawnPiece(byte piece, int location, int gridPlace, int altLocation)
    {
        splitCellIndex(location);
        setPixelFromCell(cellX, cellY, cellZ);
        pieceX[piece] = cellX;
        pieceY[piece] = cellY;
        pieceZ[piece] = cellZ + 1;
        // Cells are signed bytes, so adding 128 maps them to 0..255.
        cellTypes[piece] = mapData[location] + 128;
        dirs[piece] = tileDirection(mapData[altLocation] + 128);
        entityTimer[piece] = (byte)(gridPlace & 1);
        animIndex[piece] = 0;
        entityHealth[piece] = tileToSprite(cellTypes[piece]);
        parseRoute(piece);
        segmentLen[piece] = routeSpan(piece);
        segmentPos[piece] = (byte)(segmentLen[piece]/2);
        pieceObject[piece] = addEntity(78, pieceX[piece], pieceY[piece], pieceZ[piece]);
        setObjectSpeed(pieceObject[piece], indexTable[piece]);
        setHidden(pieceObject[piece], true);
        if (piece == 0){
            focusCamera(pieceObject[piece]);
        }
        updateSpriteCoords(piece);
        setSpriteFrame(computeFacing(piece), piece);
        entityMode[piece] = 0;
        ageCounts[piece] = 0;
        lapCounters[piece] = (byte)((gridPlace <= 1)? 0 : -1);
        lapTime[piece] = 0;
        totalTime[piece] = 0;
        pieceSpeed[piece] = 0;
        entityRangeIndex[piece] = ((piece == 0)? 0: (byte)randomRange(1, 3));
        entityAlert[piece] = false;
        activeFlags[piece] = false;
        // Pieces must be spawned in order 0, 1, 2..., at most 6, since the update loops run only
        // up to activeIndex.
        activeIndex++;
    }

    private static void updatePieces(boolean onTick)
    {
        for (int i = 0; i < activeIndex; i++){
            if (onTick){
                lapTime[i]++;
                totalTime[i]++;
            }
            prevX[i] = pieceX[i];
            prevY[i] = pieceY[i];
            if (entityMode[i] == 1){
                explodePiece(i);
            }else if (entityMode[i] != 3){
                movePiece((byte)i, true);
            }
        }
        if (onTick){
            for (int i = 0; i < activeIndex; i++){
                if (entityMode[i] != 0){
                    continue;
                }
                // Flipping the low bit pairs directions 0/1 and 2/3, giving the reverse of the
                // current direction as the slide direction.
                int dirA = dirs[i]&1;
                byte dirB = dirs[i];
                if (dirA == 0){
                    dirB++;
                }else{
                    dirB--;
                }
                for (int j = i + 1; j < activeIndex; j++){
                    // Only still-driving pieces are tested. A recovering piece (mode 2) can still
                    // be hit, but only by piece 0. Starting j at i + 1 tests each pair once.
                    if ((entityMode[j] != 0) && ((entityMode[j] != 2) || (i != 0))){
                        continue;
                    }
                    if (collides(i, j)){
                        int dirC = dirs[j]&1;
                        byte dirD = dirs[j];
                        if (dirC == 0){
                            dirD++;
                        }else{
                            dirD--;
                        }
                        // With bonusActive set, piece 0 ignores collisions; every other piece
                        // still slides. The 1488 floor makes sure a slow piece is knocked back by
                        // at least 5 pixels per frame.
                        if ((entityMode[i] == 0) && (!bonusActive || (i != 0))){
                            if (pieceSpeed[i] < 1488){
                                pieceSpeed[i] = 1488;
                            }
                            slideDir[i] = dirB;
                            animTimers[i] = computeFacing((byte)i);
                            if (animTimers[i] > 15){
                                animTimers[i] = 0;
                            }
                            entityMode[i] = 1;
                        }
                        if ((entityMode[j] == 0) && (!bonusActive || (j != 0))){
                            if (pieceSpeed[j] < 1488){
                                pieceSpeed[j] = 1488;
                            }
                            slideDir[j] = dirD;
                            animTimers[j] = computeFacing((byte)j);
                            if (animTimers[j] > 15){
                                animTimers[j] = 0;
                            }
                            entityMode[j] = 1;
                        }
                        // Pieces sharing a cell are pushed to opposite ends of their segments;
                        // otherwise both are reset to the middle.
                        if ((pieceX[i] == pieceX[j]) && (pieceY[i] == pieceY[j])){
                            segmentPos[i] = 0;
                            segmentPos[j] = segmentLen[j];
                        }else{
                            segmentPos[i] = (byte)(segmentLen[i] >> 1);
                            segmentPos[j] = (byte)(segmentLen[j] >> 1);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < activeIndex; i++){
            if (entityMode[i] != 3){
                continue;
            }
            animTimers[i]--;
            if (animTimers[i] < 0){
                updateSpriteCoords((byte)i);
                setSpriteFrame(computeFacing((byte)i), (byte)i);
                entityMode[i] = 2;
                // After the stop, piece 0 recovers for 30 frames and the others for 15 to 30,
                // before returning to mode 0.
                animTimers[i] = ((i == 0)?30: (byte)randomRange(15, 30));
            }
        }
        for (int i = 0; i < activeIndex; i++){
            if (entityMode[i] != 2){
                continue;
            }
            animTimers[i]--;
            if (animTimers[i] < 0){
                entityMode[i] = 0;
            }
            if (i == 0){
                int pieceId = pieceObject[0];
                boolean flag = !isVisible(pieceId);
                if (animTimers[i] < 0){
                    flag = true;
                }
                setHidden(pieceId, flag);
            }
        }
        if (!onTick){
            return;
        }
        for (int i = 0; i < activeIndex; i++){
            // Laps are counted only on frames where the piece changed cell. They count when the
            // new cell's ground tile matches pathX[0] or isBlocked reports true, and the counter
            // stops at maxLevel.
            if ((prevX[i] != pieceX[i]) || (prevY[i] != pieceY[i])){
                ageCounts[i]++;
                if ((cellOffset(pieceX[i], pieceY[i], 0) != cachedBounds[0]) && !isBlocked(i)){
                    continue;
                }
                if (i == 0){
                    recordScore();
                }
                if (lapCounters[i] < maxLevel){
                    lapCounters[i]++;
                }
            }
        }
        for (int i = 0; i < activeIndex; i++){
            if (activeFlags[i]){
                // A result of 1 clears the flag and ends the whole update, so later pieces skip
                // this pass. A result of 0 makes this piece the selected one.
                byte result = evaluateTurn(i);
                if (result == 1){
                    activeFlags[i] = false;
                    return;
                } else if (result == 0){
                    selectedPiece = i;
                }else{
                    if (selectedPiece == -1){
                        continue;
                    }
                }
            }
            if (selectedPiece != i){
                continue;
            }
            // Only the selected piece charges, and only while stopped on a category 28 tile,
            // capped at maxCooldown. Any other piece that reaches the cap switches to mode 5, and
            // the first charging piece ends the update.
            if ((tileCategory(cellTypes[i]) == 28) && (pieceSpeed[i] == 0)){
                cooldowns[i] += cooldownStep;
                if (cooldowns[i] >= maxCooldown){
                    cooldowns[i] = maxCooldown;
                    if (i != 0){
                        entityMode[i] = 5;
                    }
                }
                return;
            }
        }
    }

    private static void recordScore()
    {
        // Pieces spawned at a grid place above 1 start at -1, so the first pass over the line is not
        // recorded.
        if (lapCounters[0] < 0){
            return;
        }
        if (difficulty2 == 0){
            // lapCounters[0] indexes the 12-entry bestTimes table, so maxLevel must stay within it.
            bestTimes[lapCounters[0]] = lapTime[0];
        }
        int offset;
        // Slots below 10 are 4-byte ints from offset 395, e.g. slot 3 at 407. Higher slots become
        // a row index into 19-byte rows from offset 5, e.g. row 2 at 43.
        if (activeSlot < 10){
            offset = 395 + (activeSlot << 2);
        }else{
            offset = findRowIndex((byte)(activeSlot - 10))*19 + 5;
        }
        int threshold = readInt(saveData, offset);
        if (lapTime[0] < threshold){
            bestScore = lapTime[0];
            writeInt(bestScore, saveData, offset);
            animating = true;
            fadePhase = 0;
        }
        // The lap timer keeps running on the last counted lap instead of restarting.
        if (lapCounters[0] < (maxLevel - 1)){
            lapTime[0] = 0;
        }
    }

    private static void drawPieces(Graphics g)
    {
        g.setColor(255, 0, 0);
        for (int i = 0; i < activeIndex; i++){
            int pieceId = pieceObject[i];
            projectEntity(pieceId);
            int offset = objectStates[pieceId] << 2;
            int x1 = jitterTable[offset++];
            byte y1 = jitterTable[offset++];
            int x2 = jitterTable[offset++];
            byte y2 = jitterTable[offset];
            if (isActive(pieceId)){
                x1 = -x1;
                x2 = -x2;
            }
            // A line with equal endpoints plots a single pixel at each contact point, boxed by an
            // 8-pixel square.
            g.drawLine(baseX + x1, baseY + y1, baseX + x1, baseY + y1);
            g.drawLine(baseX + x2, baseY + y2, baseX + x2, baseY + y2);
            g.drawRect(baseX + x1 - 3, baseY + y1 - 3, 6 + 1, 6 + 1);
            g.drawRect(baseX + x2 - 3, baseY + y2 - 3, 6 + 1, 6 + 1);
        }
    }

    private static void movePiece(byte piece, boolean canSlide)
    {
        int step = scaleByTime(pieceSpeed[piece]) >> 8;
        if (step <= 0){
            return;
        }
        int oldFrame = objectStates[pieceObject[piece]];
        boolean flipOld = isActive(pieceObject[piece]);
        // pieceSpeed carries 8 fraction bits, so 1488 moves 5 pixels per frame (if scaleByTime
        // leaves it unchanged), and anything below 256 moves nothing. segmentPos is a byte, so a
        // segment length plus one frame's step must stay below 128.
        segmentPos[piece] += step;
        int extra = remainingDistance(piece);
        int next;
        // A positive overflow means the piece ran past the end of its segment. The leftover
        // distance is carried into the next route step, or into the next cell when the route has
        // no steps left.
        if (extra > 0){
            next = turnPiece(piece, extra);
            if (next < 0){
                boolean oldType = isBlockedType(cellTypes[piece]);
                byte newDir = dirs[piece];
                if ((newDir&1) == 0){
                    newDir++;
                }else{
                    newDir--;
                }
                slideDir[piece] = newDir;
                advancePiece(piece, extra);
                // Leaving a blocked-type tile for an allowed one at or above that tile's speed
                // limit, with gridOn off, throws the piece into the sliding mode 1.
                if (canSlide && oldType && (isAllowedType(cellTypes[piece])) && (pieceSpeed[piece] >= speedForType(tileFrame[cellTypes[piece]])) && !gridOn){
                    animTimers[piece] = computeFacing(piece);
                    if (animTimers[piece] > 15){
                        animTimers[piece] = 0;
                    }
                    setHidden(pieceObject[piece], true);
                    entityMode[piece] = 1;
                }
            }
        }
        updateSpriteCoords(piece);
        int newFrame = computeFacing(piece);
        if ((newFrame & 2) > 0){
            return;
        }
        if ((oldFrame > 8) || (newFrame > 15)){
            return;
        }
        if (flipOld){
            // A mirrored sprite stores its facing reflected, so frame 3 is read back as 13 before
            // comparing.
            oldFrame = 16 - oldFrame;
        }
        // turn the sprite one step at a time towards the new facing
        int frameDelta = Math.abs(oldFrame - newFrame);
        if ((frameDelta == 1) || (frameDelta == 15)){
            setSpriteFrame((byte) newFrame, piece);
            return;
        }
        if (frameDelta >= 2){
            if (frameDelta >= 8){
                if ((oldFrame > 8) && (newFrame < 8)){
                    oldFrame++;
                } else{
                    oldFrame--;
                }
            }else if ((oldFrame - newFrame) < 0){
                oldFrame++;
            }else{
                oldFrame--;
            }
            setSpriteFrame((byte)(oldFrame&0xf), piece);
        }
    }

    /**
     * Sliding loses 186 per frame, so a piece at the 1488 floor stops after exactly 8 frames. It
     * then waits 7 to 22 frames in mode 3 while the sprite spins one facing per frame.
     */
    private static void explodePiece(int piece)
    {
        pieceSpeed[piece] -= 186;
        if (pieceSpeed[piece] <= 0){
            pieceSpeed[piece] = 0;
            animTimers[piece] = (byte)randomRange(7, 22);
            entityMode[piece] = 3;
        }else{
            int step = pieceSpeed[piece] >> 8;
            int id = pieceObject[piece];
            moveBy(id, slideDir[piece], step);
            animTimers[piece] = (byte)((animTimers[piece] + 1)&0xf);
            setSpriteFrame(animTimers[piece], (byte)piece);
        }
    }

    private static boolean isBlockedType(int type)
    {
        for (int i = 0; i < blockedTypes.length; i++){
            if (tileFrame[type] == blockedTypes[i]){
                return true;
            }
        }
        return false;
    }

    private static boolean isAllowedType(int type)
    {
        if (!isBlockedType(type)){
            return true;
        }
        return false;
    }

    private static int speedForType(int type)
    {
        if ((type == 13) || (type == 14)){
            return fixedTable[3];
        }
        return fixedTable[2];
    }

    private static boolean collides(int one, int two)
    {
        // Pieces on different levels never collide. Otherwise any pair of contact points closer
        // than 7 pixels on both axes counts as a hit.
        if (objectZ[pieceObject[one]] != objectZ[pieceObject[two]]){
            return false;
        }
        projectEntity(pieceObject[one]);
        // projectEntity overwrites baseX and baseY, so the first piece's values are copied before
        // the second call.
        int baseX1 = baseX;
        int baseY1 = baseY;
        int off = objectStates[pieceObject[one]] << 2;
        int x1 = jitterTable[off++];
        byte y1 = jitterTable[off++];
        int x2 = jitterTable[off++];
        byte y2 = jitterTable[off];
        if (isActive(pieceObject[one])){
            x1 = -x1;
            x2 = -x2;
        }
        projectEntity(pieceObject[two]);
        int baseX2 = baseX;
        int baseY2 = baseY;
        int off2 = objectStates[pieceObject[two]] << 2;
        int x3 = jitterTable[off2++];
        byte y3 = jitterTable[off2++];
        int x4 = jitterTable[off2++];
        byte y4 = jitterTable[off2];
        if (isActive(pieceObject[two])){
            x3 = -x3;
            x4 = -x4;
        }
        int dx1 = baseX1 + x1;
        int dx2 = baseX1 + x2;
        int dy1 = baseY1 + y1;
        int dy2 = baseY1 + y2;
        int dx3 = baseX2 + x3;
        int dx4 = baseX2 + x4;
        int dy3 = baseY2 + y3;
        int dy4 = baseY2 + y4;
        if ((Math.abs(dx1 - dx3) < 7) && (Math.abs(dy1 - dy3) < 7)){
            return true;
        }
        if ((Math.abs(dx1 - dx4) < 7) && (Math.abs(dy1 - dy4) < 7)){
            return true;
        }
        if ((Math.abs(dx2 - dx3) < 7) && (Math.abs(dy2 - dy3) < 7)){
            return true;
        }
        if ((Math.abs(dx2 - dx4) < 7) && (Math.abs(dy2 - dy4) < 7)){
            return true;
        }
        return false;
    }

    private static void updateSpriteCoords(byte piece)
    {
        // Each route point takes two bytes, so these four values are the start and end of segment
        // animIndex.
        int index = animOffsets[piece] + (animIndex[piece] << 1);
        int x1 = animData[index++];
        int y1 = animData[index++];
        int x2 = animData[index++];
        int y2 = animData[index++];
        // Flag 64 mirrors the path across a 64-pixel-wide tile, and flag 128 across a
        // 32-pixel-high one.
        if ((tileFlags[cellTypes[piece]]&64) > 0){
            x1 = 64 - x1;
            x2 = 64 - x2;
        }
        if ((tileFlags[cellTypes[piece]]&128) > 0){
            y1 = 32 - y1;
            y2 = 32 - y2;
        }
        int[] coords = new int[]{
            -1, -1
        };
        if (canMoveThrough(piece)){
            traceLine(coords, x1, y1, x2, y2, segmentPos[piece] + 1);
        }else{
            traceLine(coords, x2, y2, x1, y1, segmentPos[piece] + 1);
        }
        int offX = coords[0] - 33;
        int offY = coords[1] - 16;
        byte cat = tileCategory(cellTypes[piece]);
        // Ramp categories raise the sprite by a half or full tile step. For example, a point at
        // (40, 10) on category 17 gives offX 7 and a stored offY of 42, and both must fit in a
        // byte.
        if (cat == 16){
            offY += 16;
        }
        else if (cat == 15){
            offY += 16;
        }
        if (cat == 17){
            offY += 32;
        }
        setPixelFromCell(pieceX[piece], pieceY[piece], pieceZ[piece]);
        objectX[pieceObject[piece]] = (short) lookupX;
        objectY[pieceObject[piece]] = (short) lookupY2;
        objectZ[pieceObject[piece]] = (short) lookupZ2;
        objectCounters[pieceObject[piece]] = (byte) offX;
        objectTargets[pieceObject[piece]] = (byte)(offY + 16);
    }

    private static final void advancePiece(byte piece, int extra)
    {
        int x = pieceX[piece];
        int y = pieceY[piece];
        int z = pieceZ[piece];
        int type = getCell(x, y, z - 1);
        // Values 253 and above on the ground layer defer to another layer: layer 2 when z is 1,
        // otherwise layer 0.
        if (type >= 253){
            type = getCell(x, y, (z == 1)? 2 : 0);
        }
        byte category = tileCategory(type);
        boolean blockedA = (category == 15) || (category == 17) || (category == 16);
        // Actions for the cell being left run before the move, and actions for the cell being
        // entered run after.
        handleKey(piece, type);
        applyAction(piece, type, false);
        x += dirDx[dirs[piece]];
        y += dirDy[dirs[piece]];
        type = getCell(x, y, z - 1);
        if (type >= 253){
            type = getCell(x, y, (z == 1)? 2 : 0);
        }
        category = tileCategory(type);
        boolean blockedB = (category == 15) || (category == 17) || (category == 16);
        // switch level when moving onto or off a ramp
        if (!blockedA && blockedB){
            z = (z == 1)? 3 : 1;
        }
        if (blockedA && !blockedB){
            z = (z == 1)? 3 : 1;
        }
        applyAction(piece, type, true);
        entityHealth[piece] = tileToSprite(type);
        parseRoute(piece);
        cellTypes[piece] = type;
        pieceX[piece] = x;
        pieceY[piece] = y;
        pieceZ[piece] = z;
        if (canMoveThrough(piece)){
            animIndex[piece] = 0;
        }
        else{
            // The first byte of the route is its point count, so count - 2 is the last segment. A
            // route travelled backwards starts there, e.g. segment 3 of 5 points.
            animIndex[piece] = (byte)(animData[animBases[piece]] - 2);
        }
        segmentPos[piece] = (byte) extra;
        segmentLen[piece] = routeSpan(piece);
        setSpriteFrame(computeFacing(piece), piece);
        if (cooldowns[piece] > 0){
            cooldowns[piece]--;
        }
    }

    private static final int turnPiece(byte piece, int distance)
    {
        segmentPos[piece] = (byte) distance;
        boolean forward = canMoveThrough(piece);
        // Stepping past either end of the route resets animIndex and returns -1, telling the
        // caller to move on to the next cell.
        animIndex[piece] = (byte)(animIndex[piece] + (forward ? 1 : -1));
        int limit = animData[animBases[piece]] - 1;
        if ((animIndex[piece] < 0) || (animIndex[piece] >= limit)){
            animIndex[piece] = 0;
            return -1;
        }
        segmentLen[piece] = routeSpan(piece);
        // An overflow longer than the next segment skips one more segment. For example, distance 9
        // against a span of 6 lands 3 into the segment after. Only one such skip is made.
        if (segmentLen[piece] < distance){
            animIndex[piece] = (byte)(animIndex[piece] + (forward ? 1 : -1));
            if ((animIndex[piece] < 0) || (animIndex[piece] >= limit)){
                animIndex[piece] = 0;
                return -1;
            }
            segmentPos[piece] = (byte)(distance - segmentLen[piece]);
            segmentLen[piece] = routeSpan(piece);
        }
        byte facing = computeFacing(piece);
        setSpriteFrame(facing, piece);
        return 0;
    }

    private static final int remainingDistance(byte piece)
    {
        // A length of 10 and position 13 gives 3. While still inside the segment the result is 0.
        int diff = segmentLen[piece] - segmentPos[piece];
        if (diff >= 0){
            return 0;
        }
        return Math.abs(diff);
    }
    
    private static void drawProgressBar(Graphics g, int y) {
        int barX = scaleCoord(8, 0);
        int maxWidth = screenWidth - barX;
        int total = maxWidth - barX - 1;
        int size = total * ((cooldowns[0]<< 8)/ maxCooldown) >> 8;
        
        int segmentSize = total / 8;
        int segments = size/segmentSize + ((size%segmentSize) > 0 ? 1 : 0);
        if(segments > 8) segments = 8;
        for(int i = 0; i < segments ; ++i) {
            g.setColor(0);
            g.drawRect(barX, y, segmentSize, 7);
            g.setColor(i <= 1 ? 0xff0000 : 0x00ff00);
            g.fillRect(barX+1, y+1, segmentSize-1, 6);
            barX += segmentSize;
        }
    }

    private static final void matchCheatCode( int keys ) { 
        if(keys == COMMAND_NONE) return;
        
        if(cheatCode[cheatIndex] == keys)
        {
            cheatIndex++;
        
            if(cheatIndex == cheatCode.length)
            {
                changeState((byte) 12);
                return;
            }
        }
        else
        {
            cheatIndex = 0;
        }
    }
    
    private static final void toggleSelectedOption()
    {
        switch(command)
        {
        case COMMAND_FIRE:
        case 17:
            
            switch(subState)
            {
            case 0: changeState((byte) 4); break;
            case OPTION_LEVEL:	if(lapCounters[0] < maxLevel) lapCounters[0]++; break;
            case OPTION_BONUS: bonusActive = !bonusActive;	break;
            case OPTION_WEAPON:	enemiesActive = !enemiesActive;	break;
            case OPTION_GRID: gridOn = !gridOn; break;
            case OPTION_HUD: drawHud = !drawHud; break;
            case OPTION_OVERLAY: drawOverlay = !drawOverlay; break;
            case OPTION_LABELS: 
                labelsOn = !labelsOn;
                setShowCursor(labelsOn);	
            break;
            }
            
            needsRedraw2 = true; 
            
            return;
            
        case 18:
            changeState((byte) 4);
            break;
        }
    }

    private static final void drawOptionsMenu()
    {
        if(!needsRedraw2) return;
        
        int bw = maxWidth(colorRamp) + 20 + 5 + 
            textWidthFrom(TEXT_OFF);
        int bh = ((colorRamp.length+2)*10)+(colorRamp.length*5);
        
        int bx = (screenWidth - bw )>>1;
        int by = (screenHeight - bh )>>1;
        drawRoundedBox(bx,by,bw,bh);
        
        setFont( (byte)4 , (byte)0 );
        
        bx += 10;
        by += 10;
        
        int markerX = bx + maxWidth(colorRamp)+5;
        
        int marker = 0;
        for(int i = 0 ; i < colorRamp.length ; ++i)
        {
            switch(i)
            {
            
            case OPTION_BONUS:
                    marker = bonusActive ? TEXT_ON : TEXT_OFF;
                    break;
            case OPTION_WEAPON:
                    marker = enemiesActive ? TEXT_ON : TEXT_OFF;
                    break;
            case OPTION_GRID:
                    marker = gridOn ? TEXT_ON : TEXT_OFF;
                    break;
            case OPTION_HUD:
                    marker = drawHud ? TEXT_ON : TEXT_OFF;
                    break;
            case OPTION_OVERLAY:
                    marker = drawOverlay ? TEXT_ON : TEXT_OFF;
                    break;
            case OPTION_LABELS:
                    marker = labelsOn ? TEXT_ON : TEXT_OFF;
                    break;
                
            default: marker = -1;
            }

            if(i != subState) {
                drawCurrentText(bx, by+15*i, colorRamp[i]);
                
                if(marker != -1)
                {
                    drawCurrentText(markerX, by+15*i, marker);
                }
            }
        }
        
        // la opción seleccionada se dibuja con otro estilo
        setFont( (byte)4 , (byte)2 );
        
        drawCurrentText(bx, by+15*subState, colorRamp[subState]);
        
        switch(subState)
        {
        case OPTION_BONUS:
                marker = bonusActive ? TEXT_ON : TEXT_OFF;
                break;
        case OPTION_WEAPON:
                marker = enemiesActive ? TEXT_ON : TEXT_OFF;
                break;
        case OPTION_GRID:
                marker = gridOn ? TEXT_ON : TEXT_OFF;
                break;
        case OPTION_HUD:
                marker = drawHud ? TEXT_ON : TEXT_OFF;
                break;
        case OPTION_OVERLAY:
                marker = drawOverlay ? TEXT_ON : TEXT_OFF;
                break;
        case OPTION_LABELS:
                marker = labelsOn ? TEXT_ON : TEXT_OFF;
                break;
            
        default: marker = -1;
        }
        
        if(marker != -1)
        {
            drawCurrentText(markerX, by+15*subState, marker);
        }

        needsRedraw2 = false;
    }

    private static final void startEditorSession(boolean editorShown)
    {
        loadSprite((byte)2);
        loadSprite((byte)1);
        loadSprite((byte)3);
        
        if(editorShown)
        {
            setScreenMode((byte)0,(byte)-1);
            return;
        }
        
        resetObjectFlags();
        
        setViewPosition(0,20);
        setViewSize(screenWidth,screenHeight-20);
        createBuffer();
        loadBuffer = new byte[1024];
        
        
        paletteSelection = 0;
        loadSlot(activeSlot);
        
        setScreenMode((byte)0,(byte)-1);
        
        modeA = EDITOR_MODE_FLOOR;
        scrollStart = 0;
        scrollEnd = 12;
        stateC = (byte) (((screenWidth / 19)));
        listLeftX =  (byte) ((screenWidth -  (stateC * 19 - 3) )>>1);
        activeItem = 0;
        difficulty4 = 0;
        blinkActive = false;

        dirty = false;
        
        gridVisible = true;
        setSavedPos(new int[] { 0x34,0xca, 0x6c });
        setShowCursor(gridVisible);
    
        pointA = mapWidth>>1;							   	// casilla
        pointB = mapHeight>>1;								// central
        
        setPixelFromCell(pointA,pointB,0);
        cellToIso( lookupX+8,lookupY2+8 );
        cursorScreenX = baseX;
        cursorScreenY = baseY;
        setDrawPosition(cursorScreenX,cursorScreenY);
        
        editedLevelData = new byte[10];
        
        
    }
    
    private static final void exitEditorSession()
    {
        unloadSection(2);
        unloadSection(1);
        unloadSection(3);
        
        releaseBuffer();
        setViewPosition(0,0);

        difficulty3 = 4;
        loadBuffer = null;
        
        System.gc();
    }

    private static final void updateCurrentScreen()
    {
        if(difficulty3 == 1) {
            moveMenuCursor(cameraYTable);
            handleSubState();
            return;
        }
        if(difficulty3 == 2) {
            handleKeys();
            return;
        }
        
        if(difficulty3 == 3) {
            handleKeyInput();
            return;
        }
        
        int state = getKeyState(command);	
        
        switch(command)
        {
        
            case COMMAND_UP: 
            case COMMAND_DOWN: 
            case COMMAND_LEFT: 
            case COMMAND_RIGHT:	moveCursor(command); break;	// Clic en flecha
        
            case COMMAND_FIRE:
                if(modeA == EDITOR_MODE_PALETE) return;					
                if(state > 1) return;	// para evitar disparar continuamente									

                if(activeItem == 0x0c || activeItem == 0x14)
                {
                    resolveTile(pointA,pointB,true);
                }else applyPieceMove();
            break;

            case COMMAND_PREV_ITEM:
            case COMMAND_NEXT_ITEM:										
                if(state > 1) return;			// evitar moverse demasiado rápido	
                changeSelectedItem(command);
            break;
            
            case 11: 
            case 13:
                if(state > 1) return;
                if(modeA == EDITOR_MODE_PALETE) return;				
                changeSubOption(command);
            break;
            
            case 15:
                modeA++;
                if(modeA > EDITOR_MODE_PALETE) modeA = EDITOR_MODE_FLOOR;
                
                if(modeA == EDITOR_MODE_FLOOR)
                {
                    scrollStart = 0;
                    scrollEnd = 12;
                    activeItem = 0;
                }else if(modeA == EDITOR_MODE_OBJECT) {
                        scrollStart = 13;
                        scrollEnd = 20;
                        activeItem = 0x0d;
                } else {
                    scrollStart = 0;
                    scrollEnd = (byte) (imageFileNames.length -1);
                }
                
                difficulty4 = 0;
            break;
                
            case 16:
                gridVisible = !gridVisible;
                setShowCursor(gridVisible);
                requestRedraw();
            break;
            
            case 17:
            case 18:
                setScreenMode((byte)1,(byte)-1);
            break;
        
        }
        
        if(blinkActive) {
            
            animState--;
            
            if(animState < 0)
            {
                blinkActive = false;
            }
            
        }
        
    }
    
    private static final void paintCurrentScreen()
    {
        switch(difficulty3)
        {
        case 1:
        {
            if(needsRedraw2) drawPanel();
            drawMenuItems(cameraYTable);
        }
        break;
        
        case 2:
            {
                drawMenu();
            }
        break;
        
        case 3:
            {
            drawPanel();
            drawDialog();
            }
        break;
        
        default:
            {
                drawPanel();
                
            }
        }
        
    }
    
    private static final void drawPanel()
    {
        int y = 20+1;
        
        setDrawPosition(cursorScreenX, cursorScreenY);
        render(graphics2);
        drawEditorCursor();
        
        selectCell((byte)3, (byte)0);
        drawParams[0] = 4;
        drawParams[1] = 0;
        drawParams[2] = 0;
        drawSprite(cursorScreenX + cameraX, cursorScreenY + cameraY + 20, drawParams);
        
        byte selected = modeA == EDITOR_MODE_PALETE ? paletteSelection : activeItem;
        int activeIndex = selected;
        if(modeA == EDITOR_MODE_PALETE) activeIndex += 21;
        
        setFont( (byte)4 , (byte)0 );
        
        int textWidth = textWidthFrom(cameraXTable[activeIndex]);
        drawCurrentText((screenWidth-textWidth)>>1, y, cameraXTable[activeIndex]);

        graphics2.setColor(0x808080);
        graphics2.fillRect(0, 0, screenWidth, 20);
        
        int count =  (scrollEnd - scrollStart)+1;
        final int spaceLeft = stateC - count;
        
        int dx = listLeftX;
        
        if(spaceLeft < 0) {
            count = stateC;
        }else {
            dx += (spaceLeft * 9);  
        }
        
        int startOffset = selected - (count >> 1);
        
        if(startOffset < scrollStart) startOffset = scrollStart;
        
        if((startOffset + count) > scrollEnd)
        {
            startOffset = (scrollEnd - count ) + 1;
        }
        
        
        for(int i = 0 ; i < count ; ++i)
        {
            if(modeA == EDITOR_MODE_PALETE) {
                graphics2.setColor(colorPalette[i + startOffset]);
                graphics2.fillRect(dx, 2, 16, 16);
            }else {
                drawParams[0] = tileIds[i+startOffset];
                drawParams[1] = 0;
                drawParams[2] = 0;
                drawSprite(dx, 2, drawParams);
            }

            dx += 19;
            
        }

        // esquinas del marco del elemento seleccionado
        graphics2.setColor(0, 0,255);
        int cx = listLeftX + ((spaceLeft > 0 ? spaceLeft * 9 : 0) + 19*(selected - startOffset))-1;
        
        for(int i = 0 ; i < 2 ; ++i)
        {
            graphics2.drawLine(cx-i, 1-i, cx+5, 1-i);
            graphics2.drawLine(cx-i, 1-i, cx-i, 6);
            
            graphics2.drawLine(cx-i, 18+i, cx+5, 18+i);
            graphics2.drawLine(cx-i, 18+i, cx-i, 13);
            
            graphics2.drawLine((cx+16)+1+i, 1-i, (cx+16)+1-5, 1-i);
            graphics2.drawLine((cx+16)+1+i, 1-i, (cx+16)+1+i, 6);
            
            graphics2.drawLine((cx+16)+1+i, 18+i, (cx+16)+1+i-5-i, 18+i);
            graphics2.drawLine((cx+16)+1+i, 18+i, (cx+16)+1+i, 13);
        }
        
        if(!firstRun) return;
        
        final int fw = getTileColumn(29, 0);
        final int[] bsize = { getTileColumn(34, 0), getTileRow(34, 0) };
        final int mh = getTileRow(26, 0);
        final int opw = getTileColumn(36, 0);
        final int opw2 = getTileColumn(33, 0);
        
        // si el texto no cabe entre los iconos se baja una línea
        if(textWidth > (screenWidth - fw*2 - opw*2 - 8 - 8))
        {
            y += 10;
        }
        
        final int values[] = 
        {
                29, 37, 29, 36, 
                34, 35, 34, 33, 
                26, 31, 0,  
        };
        
        final int coords[] = 
        {
            4, 6+fw, screenWidth-4, screenWidth-4-2-fw-opw,
            
            4+bsize[0], 6+bsize[0], screenWidth-4-bsize[0], screenWidth-4-2-bsize[0]-opw2,
            
            4, (screenWidth - getTileColumn(31,0) - getTileColumn(0,0) - 2)>>1,
            ((screenWidth - getTileColumn(31,0) - getTileColumn(0,0) - 2)>>1) + getTileColumn(31,0) + 2,
        };
        
        final int translate[] = 
        {
                y+2, y+2, y+2, y+2,
                screenHeight-mh-bsize[1]-4, screenHeight-mh-bsize[1]-4, screenHeight-mh-bsize[1]-4, screenHeight-mh-bsize[1]-4,
                screenHeight-mh-2, screenHeight-mh-bsize[1]-4, screenHeight-mh-bsize[1]-4+(getTileRow(31, 0)>>2)
        };
        
        final int flags_t[] = 
        {
                0, 0, 8192, 0,
                8192, 0, 0, 0,
                0,0, 0
            
        };

        for(int i = 0 ; i < values.length; ++i)
        {
            if(modeA == EDITOR_MODE_PALETE && i >= 4 && i <= 7) continue;
            drawParams[0] = values[i];
            drawParams[2] = flags_t[i];
            drawSprite(coords[i], translate[i], drawParams);
        }
        
    }
    
    private static final void setScreenMode(byte screen,byte old)
    {
        switch(difficulty3)
        {
            case 1: unloadImage(2,4); break;
            case 2: backgroundImage = null; System.gc(); break;
        }
        
        switch( screen )
        {
            case 0: firstRun = true; setInputEnabled(true); break;
            case 1: 
                firstRun = false; 
                subState = 0; 
                needsRedraw2 = true;
                setInputEnabled(false); 
                break;
            case 2: loadScreen(0x5); subState = 2; needsRedraw2 = true; break;
            case 3: 
                firstRun = false; setInputEnabled(false); lastActionCode = old;
                
                if(old == 8)
                {
                    
                    int offset = (activeSlot * 0x13);
                    
                    if(saveData[offset] == 0)				
                    {
                        for(int i= 0 ; i < 10 ; ++i)
                        {
                            editedLevelData[i] = (byte) 0xff;
                        }
                        cursorCell = 0;
                        cycleA = 0x18;
                        break;
                    }
                    offset++; offset += 8;
                    byte last = (byte) 0xff;
                    for(byte i= 0; i< 10 ; ++i)
                    {
                        editedLevelData[i] = saveData[offset+i];
                        if(editedLevelData[i] == (byte) 0xff && last == (byte) 0xff) last = (byte) (i-1);
                    }
                    // a name of all ten characters has no empty mark: the cursor goes on its last one
                    if(last == (byte) 0xff) last = 9;
    
                    cycleA = editedLevelData[last];
                    cursorCell = last; 
                } break;
        }
        difficulty3 = screen;
    }

    private static final void moveCursor(byte direction)
    {
        int s = 0;
        int px = cursorScreenX;
        int py = cursorScreenY;
        
        int pixels = (s = getKeyState(direction)) < 10 ? s : 10;
        
        switch(direction)
        {
            case COMMAND_UP: py -= pixels; break; 
            case COMMAND_DOWN: py += pixels;  break; 
            case COMMAND_LEFT: px -= pixels;  break; 
            case COMMAND_RIGHT: px += pixels;  break; 
            default: return;
        }
        
        if(blinkActive) { blinkActive = false; }
        
        isoToCell( px,py );
        if( cellX < 0 || cellX >= mapWidth || cellY < 0 || cellY >= mapHeight ) return;
        
        pointA = cellX;
        pointB = cellY;	
        cursorScreenX = px;
        cursorScreenY = py;
        
        clampCursor();
    }
    
    private static final void changeSelectedItem( byte direction )
    {
        byte index = modeA == EDITOR_MODE_PALETE ? paletteSelection : activeItem;
        
        switch(direction)
        {
            case COMMAND_PREV_ITEM: if(--index < scrollStart) index = scrollEnd; break;
            case COMMAND_NEXT_ITEM: if(++index > scrollEnd) index = scrollStart; break;
        }
        
        if(modeA == EDITOR_MODE_PALETE) {
            paletteSelection = index;
            loadImage((short) paletteSelection);
            requestRedraw();
            
            dirty = true;
            
            return;
        }
        
        activeItem = index;
        
        if((activeItem != 0 && activeItem != 3 && activeItem != 4 && activeItem != 5 && activeItem != 6) && difficulty4 > 1) {
            difficulty4 -= 2;
        }
        
        isoToCell( cursorScreenX, cursorScreenY );
        pointA = cellX;
        pointB = cellY;
        
        if( modeA == EDITOR_MODE_FLOOR ) clampCursor();
        else difficulty4 = 0;
        
        if(activeItem == 0x0c || activeItem == 0x14) { blinkActive = false; }
    }
    
    private static final void changeSubOption(byte direction)
    {
        blinkActive = false;
        if(activeItem == 0x0b || activeItem == 0x0c || activeItem == 0x14) return;
        
        int suboptions = 0;
        byte limit=0;
        
        if(modeA == EDITOR_MODE_FLOOR)
        {
            if(activeItem != 0 && activeItem != 3 && activeItem != 5 && activeItem != 6 && activeItem != 4 && activeItem != 9)	limit = 1;
            else limit = 3;
        } else {
            
            byte x = remapBlockIdOut(activeItem);
            
            final int findIndex = tileIndexFor(x, difficulty4);
            
            
            byte result = findBand(findIndex);

            if(result < (bandOffsets.length-1))
            {
                limit = (byte) ((bandOffsets[result+1] - bandOffsets[result]) -1);
            }
            else
            {
                limit = (byte) (bandEnd - bandOffsets[result]);
            }
        }
        
        switch(direction)
        {
            case 11: if(--difficulty4 < 0) difficulty4 = limit; break;
            case 13: if(++difficulty4 > limit) difficulty4 = 0; break;
        }
        if(modeA == EDITOR_MODE_FLOOR) clampCursor();
    }
        
    private static final void clampCursor()
    {
        int limitX1=0, limitY1=0, limitX2=mapWidth-1, limitY2=mapHeight-1;
        
        if( activeItem == 0 )
        {
            limitX1 = 1; limitY1 = 1;
            if( difficulty4 == 0 || difficulty4 == 2 )
            {
                limitX2 -= 2;
            }else{
                limitY2 -= 2;
            }
        }else if(activeItem >= 5 && activeItem <= 6)
        {
            limitX1 = 1;
            limitY1 = 1;
        }else if( activeItem >= 1 && activeItem <= 2 )
        {
            if( (difficulty4 & 0x01) == 0 )
            {
                limitX1 = 1;
            }else{
                limitY1 = 1;
            }
        }else return;
        
        if( pointA < limitX1 ) pointA = limitX1;
        if( pointB < limitY1 ) pointB = limitY1;

        if( activeItem == 0 )
        {
            if( pointA > limitX2 ) pointA = limitX2;
            if( pointB > limitY2 ) pointB = limitY2;
        }
    }

    /**
     * Lists the cells the selected piece covers around the cursor as (x, y, tile) triples and
     * returns how many there are. The layout runs along x for an even difficulty4 and along y for
     * an odd one; item 0 is the start straight with its pit lane beside it.
     */
    private static final int pieceFootprint(int out[])
    {
        byte code = remapBlockIdOut(activeItem);
        int cells[];
        if(activeItem == 5 || activeItem == 6)
        {
            // the 2 x 2 curves keep their cells' places for every turn: (x, y) of code..code+3
            final int layout[] = { 0, -1, -1, 0, 0, 0, -1, -1, 0, 0, -1, 0, 0, -1, -1, -1,
                    -1, 0, -1, -1, 0, -1, 0, 0, 0, 0, -1, 0, 0, -1, -1, -1 };
            for(int i = 0; i < 4; i++)
            {
                out[i * 3] = pointA + layout[difficulty4 * 8 + i * 2];
                out[i * 3 + 1] = pointB + layout[difficulty4 * 8 + i * 2 + 1];
                out[i * 3 + 2] = tileIndexFor((byte) (code + i), difficulty4);
            }
            return 4;
        }
        if(activeItem == 0)
            cells = new int[] { -1, 0, 30, 0, 0, 0, 1, 0, 13, 2, 0, 26, -1, -1, 29, 0, -1, 28, 1, -1, 28, 2, -1, 27 };
        else if(activeItem == 1 || activeItem == 2)
            cells = new int[] { -1, 0, code, 0, 0, code };
        else
            cells = new int[] { 0, 0, code };
        boolean odd = (difficulty4 & 1) == 1;
        for(int i = 0; i < cells.length; i += 3)
        {
            out[i] = pointA + (odd ? cells[i + 1] : cells[i]);
            out[i + 1] = pointB + (odd ? cells[i] : cells[i + 1]);
            // the lane changer and the crossover take the opposite band on their lower cell
            out[i + 2] = tileIndexFor((byte) cells[i + 2], (byte) (difficulty4 + (activeItem != 0 && cells[i] < 0 ? 2 : 0)));
        }
        return cells.length / 3;
    }

    /**
     * Places the selected piece on its footprint at layer 0, or refuses with a blink when a cell
     * lies outside the map or is taken.
     */
    private static final void applyPieceMove()
    {
        int cells[] = new int[24];
        int n = pieceFootprint(cells) * 3;
        for(int i = 0; i < n; i += 3)
            if(!isInBounds(cells[i], cells[i + 1], 0) || getCell(cells[i], cells[i + 1], 0) < 253)
            {
                blinkActive = true;
                animState = 8;
                return;
            }
        for(int i = 0; i < n; i += 3)
        {
            setTileAt(cells[i + 2], cells[i], cells[i + 1], 0);
            queueSprite(cells[i + 2], 0, cells[i], cells[i + 1], 0);
        }
        dirty = true;
    }

    /**
     * Finds the top tile of a cell and returns its editor item, or -1 when the cell holds nothing
     * of the current mode (floor or objects). With erase the whole column is emptied.
     */
    private static final int resolveTile(int x, int y, boolean erase)
    {
        int z = level - 1;
        int t = 255;
        for(; z >= 0; z--)
            if((t = getCell(x, y, z)) < 253)
                break;
        if(z < 0)
            return -1;
        int code;
        if(t <= limitA)
            code = t - bandStarts[tileDirection(t)];
        else if(t >= bandStart && t <= bandEnd)
            code = 19 + findBand(t);
        else if(t >= limitC && t <= limitD)
            code = 26 + (t - limitC) % limitB;
        else
            return -1;
        if((code >= 19 && code <= 25) != (modeA == EDITOR_MODE_OBJECT))
            return -1;
        if(erase)
        {
            fillTiles(x, y, 0, level, 255);
            queueSprite(t, 0, x, y, z);
            dirty = true;
            blinkActive = false;
        }
        return remapBlockIdIn((byte) code);
    }

    /**
     * Previews the selected piece on its footprint, or outlines the cursor cell for the erasers.
     * A refused placement blinks it.
     */
    private static final void drawEditorCursor()
    {
        if(modeA == EDITOR_MODE_PALETE || blinkActive && (animState & 2) != 0)
            return;
        if(activeItem == 0x0c || activeItem == 0x14)
        {
            cellToScreen(pointA, pointB);
            int x = baseX + cameraX;
            int y = baseY + 16 + cameraY + 20;
            graphics2.setColor(fillColor[0], fillColor[1], fillColor[2]);
            graphics2.drawLine(x + 1, y - 16, x + 32, y);
            graphics2.drawLine(x + 32, y, x + 1, y + 16);
            graphics2.drawLine(x, y + 16, x - 32, y);
            graphics2.drawLine(x - 32 + 1, y, x, y - 16);
            return;
        }
        int cells[] = new int[24];
        int n = pieceFootprint(cells) * 3;
        for(int i = 0; i < n; i += 3)
        {
            int t = cells[i + 2];
            if(tileFrame[t] < 0)
                continue;
            cellToScreen(cells[i], cells[i + 1]);
            int x = baseX + cameraX + tileOffsetX[t];
            int y = baseY + 16 + cameraY + 20 + tileOffsetY[t];
            int transform = 0;
            if((tileFlags[t] & 0x40) > 0)
            {
                transform = 8192;
                x += 2;
            }
            if((tileFlags[t] & 0x80) > 0)
            {
                transform |= 16384;
                y++;
            }
            selectCell(tileSheet[t], (byte) 0);
            drawParams[0] = tileFrame[t];
            drawParams[1] = 0;
            drawParams[2] = transform;
            drawParams[3] = -1;
            drawSprite(x, y, drawParams);
        }
    }

    private static boolean isValidPair(int kind, int value)
    {
        // Only kinds 0 to 3 are checked. Any other kind passes.
        if(kind == 0 && value != 40 || kind == 2 && value != 3 || kind == 1 && value != 53 || kind == 3 && value != 22)
            return false;
        return true;
    }

    /**
     * A slot counts as filled when its first byte is positive.
     */
    private static final int countFilledRows()
    {
        int count = 0;
        for(int i = 0; i < 20; i++)
            if(saveData[i * 19] > 0)
                count++;

        return count;
    }

    /**
     * A slot is 19 bytes, and its ten data bytes start at offset 9. Slot 2 reads bytes 47 to 56.
     * dest must hold at least ten bytes.
     */
    private static final void copyRowData(byte slot, byte dest[])
    {
        if(slot < 0 || slot >= 20)
            return;
        if(dest == null)
            dest = new byte[10];
        int start = slot * 19 + 9;
        for(int i = 0; i < 10; i++)
            dest[i] = saveData[start + i];

    }

    /**
     * Maps the idx-th filled slot, counting from 0, to its slot number. With slots 0 and 3 filled,
     * idx 1 gives 3. It returns -1 when there are too few filled slots.
     */
    private static final byte findRowIndex(byte idx)
    {
        if(idx < 0 || idx >= 20)
            return -1;
        int count = -1;
        for(int i = 0; i < 20; i++)
        {
            if(saveData[i * 19] > 0)
                count++;
            if(count == idx)
                return (byte)i;
        }

        return -1;
    }

    /**
     * Opens a track slot in the map: its record holds the background index, then the map as one
     * encodeTileData entry. An empty or unreadable slot gives an empty 16 x 16 map.
     */
    private static final void loadSlot(byte slot)
    {
        int n = 0;
        if(slot >= 0 && slot < 20 && saveData[slot * 19] != 0)
        {
            int id = readInt(saveData, slot * 19 + 1);
            if(id > 0)
                n = readRecord(id, loadBuffer);
        }
        if(n > 1 && loadBuffer[0] >= 0 && loadFromBytes(slot, loadBuffer, 1))
        {
            paletteSelection = loadBuffer[0];
        } else
        {
            allocateMap(2, 2, 4);
            paletteSelection = 0;
            requestRedraw();
        }
        loadImage((short) paletteSelection);
        dirty = false;
    }

    /**
     * Stores the edited map in the record of activeSlot and updates its row. Returns -1 for a
     * valid circuit, 5 without a start line and 6 for a circuit that does not close (both still
     * stored, but not listed for racing), and -2 when storing fails.
     */
    private static final byte saveSlot()
    {
        int base = activeSlot * 19;
        byte res;
        try
        {
            loadBuffer[0] = paletteSelection;
            loadBuffer[1] = loadBuffer[2] = 0;
            int total = 1 + encodeTileData(activeSlot, loadBuffer, 1) + 2;
            int id = readInt(saveData, base + 1);
            int r = writeRecord(id > 0 ? id : -1, loadBuffer, total);
            if(r < 0)
                return -2;
            writeInt(r, saveData, base + 1);
            int route = findNeighborTiles() == null ? -1 : validateRoute(true);
            res = (byte) (route > 0 ? -1 : route == -1 ? 5 : 6);
        } catch(Exception e)
        {
            return -2;
        }
        saveData[base] = (byte) (res == -1 ? 1 : -1);
        writeInt(Integer.MAX_VALUE, saveData, base + 5);
        for(int i = 0; i < 10; i++)
            saveData[base + 9 + i] = editedLevelData[i];
        writeSave();
        dirty = false;
        return res;
    }

    /**
     * Empties a slot row the way initSaveData does and marks its record as holding no track.
     */
    private static final void deleteSlot(byte slot)
    {
        int base = slot * 19;
        saveData[base] = 0;
        writeInt(Integer.MAX_VALUE, saveData, base + 5);
        for(int k = 0; k < 10; k++)
            saveData[base + 9 + k] = k <= 4 ? currentText[666 + k] : (byte) -1;
        byte[] marker = { -1 };
        int id = readInt(saveData, base + 1);
        if(id > 0)
            writeRecord(id, marker, marker.length);
        else
            writeInt(writeRecord(-1, marker, marker.length), saveData, base + 1);
        writeSave();
        needsRedraw2 = true;
    }

    private static final void handleSubState()
    {
        switch(command)
        {
        case COMMAND_FIRE:
        case 17:
        case 18:
            switch(subState)
            {
            case 0:
                setScreenMode((byte)0, (byte)-1);
                break;

            case 1:
                if(dirty)
                    setScreenMode((byte)3, (byte)1);
                else
                    setScreenMode((byte)2, (byte)-1);
                break;

            case 2:
                setScreenMode((byte)3, (byte)8);
                break;

            case 3:
                setScreenMode((byte)5, (byte)-1);
                changeState((byte)11);
                break;

            case 4:
                if(dirty)
                    setScreenMode((byte)3, (byte)1);
                else
                    changeState((byte)16);
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    private static final void handleKeyInput()
    {
        if(lastActionCode == 8)
        {
            // Any command but 20 and 17 marks the edit as unsaved, and handleSubState later checks
            // this.
            if(command != COMMAND_NONE && command != 17)
                dirty = true;
            switch(command)
            {
            case COMMAND_UP:
                // cycleA cycles through 24 to 49, wrapping at both ends.
                if(cycleA == 24)
                    cycleA = 49;
                else
                    cycleA--;
                break;

            case COMMAND_DOWN:
                if(cycleA == 49)
                    cycleA = 24;
                else
                    cycleA++;
                break;

            case COMMAND_LEFT:
                // The cell being left is cleared to -1 before the cursor moves back. Cell 0 can't
                // be cleared this way.
                if(cursorCell > 0)
                {
                    editedLevelData[cursorCell] = -1;
                    cursorCell--;
                }
                break;

            case COMMAND_RIGHT:
            case COMMAND_FIRE:
                // The cursor stays within 0 to 9, the ten bytes of a row's data.
                if(cursorCell < 9)
                    cursorCell++;
                break;

            case 17:
                if(!dirty)
                    setScreenMode((byte)3, (byte)2);
                byte result;
                // Row data is copied only when saveSlot doesn't return -2. The result is then
                // passed on, with -1 shown as 2 and -2 as 3.
                if((result = saveSlot()) != -2)
                {
                    for(int i = 0; i < 10; i++)
                        saveData[activeSlot * 19 + 9 + i] = editedLevelData[i];

                }
                if(result == -1)
                    result = 2;
                else
                if(result == -2)
                    result = 3;
                setScreenMode((byte)3, result);
                break;

            case 18:
                setScreenMode((byte)0, (byte)-1);
                break;
            }
            // Every action under code 8 ends by writing cycleA into the cell under the cursor.
            // This includes cursor moves, so the cell moved onto takes the current value.
            editedLevelData[cursorCell] = cycleA;
        } else
        if(lastActionCode == 1)
        {
            switch(command)
            {
            case 17:
                setScreenMode((byte)3, (byte)8);
                break;

            case 18:
                if(subState == 4)
                    changeState((byte)16);
                else
                if(subState == 1)
                    setScreenMode((byte)2, (byte)-1);
                break;
            }
        } else
        if(command != COMMAND_NONE)
        {
            if(lastActionCode >= 5 && lastActionCode <= 7)
                setScreenMode((byte)3, (byte)2);
            else
            if((lastActionCode == 2 || lastActionCode == 3) && subState == 4)
                changeState((byte)16);
            else
                setScreenMode((byte)0, (byte)-1);
        }
    }

    private static final void drawDialog()
    {
        setFont((byte)4, (byte)0);
        if(lastActionCode == 8)
        {
            int width = textWidth(editedLevelData, 0, editedLevelData.length - 1) + 20;
            // Shift binds looser than minus, so this centres the box. A width of 120 on a
            // 176-pixel screen gives x = 28.
            int x = screenWidth - width >> 1;
            int y = screenHeight - 35 >> 1;
            drawRoundedBox(x, y, width, 35);
            drawBytes(editedLevelData, x + 10, y + 10, 0, editedLevelData.length - 1);
            drawCurrentText(x + 10 + textWidth(editedLevelData, 0, cursorCell - 1), (y + 20) - 4, 956);
        } else
        {
            int height = wrapHeight(screenWidth - 20, modeWidths[lastActionCode], modeHeights[lastActionCode], 0) + 20;
            int width = screenWidth - 6;
            int x = screenWidth - width >> 1;
            int y = screenHeight - height >> 1;
            drawRoundedBox(x, y, width, height);
            fits(x + 10, y + 10, width - 20, 1000, modeWidths[lastActionCode], modeHeights[lastActionCode], 0);
        }
        int barMode = 12;
        // Code 1 uses bar 12, code 8 uses 0 and any other code uses 2.
        if(lastActionCode != 1)
            barMode = lastActionCode != 8 && lastActionCode != 1 ? 2 : 0;
        drawStatusBar((byte)barMode);
    }

    /**
     * 19 to 25 map to 13 to 19, and 0 and 26 to 30 collapse to 0. 5 to 8 become 5, 9 to 12 become
     * 6, and everything else shifts down by 6.
     */
    private static final byte remapBlockIdIn(byte b)
    {
        if(b >= 19 && b <= 25)
            return (byte)(b - 6);
        if(b == 0 || b >= 26 && b <= 30)
            return 0;
        if(b > 0 && b < 5)
            return b;
        if(b >= 5 && b < 9)
            return 5;
        if(b >= 9 && b < 13)
            return 6;
        return (byte)(b - 6);
    }

    /**
     * This reverses remapBlockIdIn for 13 and above: 16 becomes 22. Collapsed ids don't come back,
     * so 6 yields 9 and 5 stays 5. For 9 the result depends on difficulty4.
     */
    private static final byte remapBlockIdOut(byte b)
    {
        if(b >= 13)
            return (byte)(b + 6);
        switch(b)
        {
        case 0:
            return 0;

        default:
            if(b < 5)
                return b;
            return (byte)(b + 6);

        case 6:
            return 9;

        case 9:
            if(difficulty4 <= 1)
                return 15;
            return 17;

        case 5:
            return 5;

        case 11:
            return 18;
        }
    }

    private static final void loadRoutes()
    {
        // Six entity slots, each starting at -1 until a route is parsed.
        lookupY = new byte[6];
        lookupZ = new byte[6];
        animBases = new int[6];
        animOffsets = new int[6];
        for(int i = 0; i < 6; i++)
        {
            lookupY[i] = -1;
            lookupZ[i] = -1;
            animBases[i] = -1;
            animOffsets[i] = -1;
        }

        animData = readResource("/routes.bin");
    }

    private static final byte routeSpan(byte idx)
    {
        // Each point is two bytes, so this addresses the animIndex-th point of the entity's path.
        // The span to the next point is the larger axis distance: (3, 5) to (10, 7) gives 7.
        int offset = animOffsets[idx] + animIndex[idx] * 2;
        byte spanX = (byte)Math.abs(animData[offset] - animData[offset + 2]);
        byte spanY = (byte)Math.abs(animData[offset + 1] - animData[offset + 3]);
        if(spanX > spanY)
            return spanX;
        return spanY;
    }

    /**
     * A route entry holds a path count n, then n point counts, then every path's (x, y) byte pairs
     * in order. With n = 3, counts 4, 2, 5 and entityTimer 2, animBases is pointer + 3 and
     * animOffsets is pointer + 4 + 2 * (4 + 2) = pointer + 16.
     */
    private static final void parseRoute(byte idx)
    {
        int i = routePointers[entityHealth[idx]];
        int j = i + 1;
        lookupZ[idx] = animData[i];
        animBases[idx] = j + entityTimer[idx];
        i += animData[i] + 1;
        int k = 0;
        for(int l = 0; l < entityTimer[idx]; l++)
            k += animData[j + l];

        i += k * 2;
        animOffsets[idx] = i;
    }

    private static final byte tileToSprite(int tile)
    {
        // Tiles from limitA up to but not including limitC have no sprite.
        if(tile >= limitA && tile < limitC)
            return -1;
        switch(tileFrame[tile])
        {
        case 1:
            return 19;

        case 2:
            return 20;

        case 3:
            return 21;

        case 4:
            return 22;

        case 5:
            return 23;

        case 6:
            return 2;

        case 7:
            return 3;

        case 8:
            return 5;

        case 13:
            return 9;

        case 14:
            return 10;

        case 16:
            return 11;

        case 17:
            return 12;

        case 19:
            return 16;

        case 20:
            return 15;

        case 21:
            return 13;

        case 23:
            return 14;

        case 24:
            return 17;

        case 26:
            return 18;

        case 27:
            return 1;

        case 33:
            return 7;

        case 34:
            return 8;

        case 31:
        case 35:
            return 0;

        case 0:
            return 4;

        case 32:
            return 6;
        }
        return -1;
    }

    private static final int sign(int value)
    {
        if(value > 0)
            return 1;
        return value >= 0 ? 0 : -1;
    }

    private static final int absValue(int value)
    {
        return value >= 0 ? value : -value;
    }

    // Walks from (x0, y0) toward (x1, y1) for at most maxSteps steps; out keeps the last point visited.
    private static final void traceLine(int out[], int x0, int y0, int x1, int y1, int maxSteps)
    {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int stepX = sign(dx);
        int stepY = sign(dy);
        int straightX = stepX;
        int straightY = 0;
        int major = absValue(dx);
        int minor = absValue(dy);
        // On a tie, y is the major axis. The straight step moves along the major axis only; a
        // diagonal step is taken each time the accumulated error reaches major.
        if(major <= minor)
        {
            straightX = 0;
            straightY = stepY;
            major = minor;
            minor = absValue(dx);
        }
        if(major < maxSteps)
            maxSteps = major;
        int error = major >> 1;
        for(int step = 0; step < maxSteps; step++)
        {
            // The point is stored before stepping, so the final step is never written. From (0, 0)
            // to (4, 2) with a larger maxSteps, out ends at (3, 2). With zero steps or equal
            // endpoints, out is left as it was.
            out[0] = x0;
            out[1] = y0;
            if((error += minor) >= major)
            {
                error -= major;
                x0 += stepX;
                y0 += stepY;
            } else
            {
                x0 += straightX;
                y0 += straightY;
            }
        }

    }

    private static final int tileIndexFor(byte cellValue, byte direction)
    {
        boolean pitCode = false;
        if(cellValue >= 26 && cellValue <= 30)
            pitCode = true;
        if(cellValue >= 19 && !pitCode)
            return bandOffsets[cellValue - 19] + direction;
        if(cellValue == 18)
            return 18;
        if(cellValue >= 13 && cellValue <= 17 || pitCode)
        {
            // For codes 13 to 17 and 26 to 30, directions 2 and 3 fold onto 0 and 1.
            if(direction == 2)
                direction = 0;
            else
            if(direction == 3)
                direction = 1;
        }
        // Codes 26 to 30 are laid out in limitB-sized blocks per direction, starting at limitC.
        if(pitCode)
            return limitC + (cellValue - 26) + direction * limitB;
        else
            return bandStarts[direction] + cellValue;
    }

    private static final byte tileCategory(int cellValue)
    {
        // Codes 253 to 255 have no category, matching the cells that drawTileLines skips.
        if(cellValue >= 253)
            return -1;
        if(cellValue > limitA && (cellValue < limitC || cellValue > limitD))
        {
            byte band = 0;
            for(int i = 1; i < bandOffsets.length; i++)
                if(cellValue >= bandOffsets[i - 1] && cellValue < bandOffsets[i])
                {
                    band = (byte)(i - 1);
                    break;
                }

            // The last band runs from bandOffsets[6] through bandEnd, as in findBand.
            if(cellValue >= bandOffsets[6] && cellValue <= bandEnd)
                band = 6;
            return (byte)(band + 19);
        }
        switch(tileFrame[cellValue])
        {
        case 0:
            return 1;

        case 1:
            return 26;

        case 2:
            return 27;

        case 3:
            return 28;

        case 4:
            return 29;

        case 5:
            return 30;

        case 33:
            return 16;

        case 34:
            return 17;

        case 6:
            return 3;

        case 7:
            return 2;

        case 8:
            return 18;

        case 13:
        case 14:
            return 4;

        case 15:
        case 16:
        case 17:
        case 21:
        case 22:
        case 23:
            return 5;

        case 18:
        case 19:
        case 20:
        case 24:
        case 25:
        case 26:
            return 9;

        case 35:
            return 13;

        case 31:
            return 0;

        case 32:
            return 15;

        case 27:
            return 14;
        }
        return -1;
    }

    private static final byte tileDirection(int tile)
    {
        // Band tiles give their offset within the band, and the other ranges give a fixed
        // direction. A tile outside all ranges gives -1.
        if(tile >= bandStart && (tile < limitC || tile > limitD))
        {
            byte band = findBand(tile);
            return (byte)(tile - bandOffsets[band]);
        }
        if(tile >= bandStarts[0] && tile < bandStarts[1])
            return 0;
        if(tile >= bandStarts[1] && tile < bandStarts[2])
            return 1;
        if(tile >= bandStarts[2] && tile < bandStarts[3])
            return 2;
        if(tile >= bandStarts[3] && tile <= limitA)
            return 3;
        if(tile >= limitC && tile < limitC + limitB)
            return 0;
        if(tile >= limitC + limitB && tile <= limitD)
            return 1;
        return -1;
    }

    private static final byte findBand(int tile)
    {
        byte band = -1;
        for(int i = 1; i < bandOffsets.length; i++)
            if(tile >= bandOffsets[i - 1] && tile < bandOffsets[i])
            {
                band = (byte)(i - 1);
                break;
            }

        // The last band has no upper offset in the table, so it runs from bandOffsets[6] through
        // bandEnd inclusive.
        if(tile >= bandOffsets[6] && tile <= bandEnd)
            band = 6;
        return band;
    }

    // Finds the first cell whose tile category is 0 and returns it with its two neighbours along the tile's direction.
    private static final int[] findNeighborTiles()
    {
        if(mapData == null)
            return null;
        int i = 0;
        int tileCode = 255;
        boolean found = false;
        while(!found && i < mapData.length) 
        {
            // Cells are signed bytes, so adding 128 turns them into tile codes 0 to 255, the range
            // tileCategory expects.
            tileCode = mapData[i] + 128;
            if(tileCategory(tileCode) == 0)
                found = true;
            else
                i++;
        }
        if(!found)
            return null;
        int result[] = new int[3];
        result[0] = i;
        result[1] = -1;
        result[2] = -1;
        splitCellIndex(i);
        int x = cellX;
        int y = cellY;
        byte dir = tileDirection(tileCode);
        byte dx = dirDx[dir];
        byte dy = dirDy[dir];
        // For every direction the three entries step one cell back along it: directions 0 and 1
        // give [cell, cell - d, cell - 2d], and directions 2 and 3 end up, after the swap below,
        // as [cell + d, cell, cell - d].
        if(dir <= 1)
        {
            result[1] = cellOffset(x - dx, y - dy, 0);
            result[2] = cellOffset(x - (dx << 1), y - (dy << 1), 0);
        } else
        {
            result[1] = result[0];
            result[0] = cellOffset(x - dx, y - dy, 0);
            result[2] = cellOffset(x + dx, y + dy, 0);
        }
        if(dir >= 2)
        {
            i = result[0];
            result[0] = result[2];
            result[2] = i;
        }
        return result;
    }

    /**
     * Walks the circuit from the lap cell the way advancePiece moves a car that does not hold the
     * pit, and returns the lap length in cells. Strict mode returns -1 without a start line and -2
     * when the walk leaves the track or never closes; otherwise the result is at least 1.
     */
    private static final int validateRoute(boolean strict)
    {
        int bounds[] = findNeighborTiles();
        if(bounds == null || bounds[1] < 0 || bounds[1] >= mapData.length)
            return strict ? -1 : 1;
        int dir = tileDirection(mapData[bounds[1]] + 128);
        if(dir < 0)
            return strict ? -1 : 1;
        splitCellIndex(bounds[0]);
        int x = cellX, y = cellY, z = cellZ + 1, sx = x, sy = y;
        for(int steps = 1; steps <= mapData.length; steps++)
        {
            int t = getCell(x, y, z - 1);
            if(t >= 253)
                t = getCell(x, y, z == 1 ? 2 : 0);
            byte c = tileCategory(t);
            boolean rampA = c >= 15 && c <= 17;
            if(isInRotateSet(t))
                dir ^= 1;
            if(isInRotateSetTail(t))
                dir = (dir + 2) & 3;
            // the pit tiles turn a car that does not hold the pit as handleKey does
            switch(t - limitC)
            {
            case 0: if(dir == 3) dir = 2; break;
            case 1: if(dir == 1) dir = 0; else if(dir == 2) dir = 3; break;
            case 3: if(dir == 0) dir = 3; else if(dir == 1) dir = 2; break;
            case 4: if(dir == 3) dir = 0; break;
            case 5: if(dir == 2) dir = 3; break;
            case 6: if(dir == 0) dir = 1; else if(dir == 3) dir = 2; break;
            case 8: if(dir == 1) dir = 2; else if(dir == 0) dir = 3; break;
            case 9: if(dir == 2) dir = 1; break;
            }
            x += dirDx[dir];
            y += dirDy[dir];
            t = getCell(x, y, z - 1);
            if(t >= 253)
                t = getCell(x, y, z == 1 ? 2 : 0);
            // a cell without a route would stop the car
            if(t >= 253 || t > limitD || tileToSprite(t) == -1)
                return strict ? -2 : steps;
            c = tileCategory(t);
            if(rampA != (c >= 15 && c <= 17))
                z = (z == 1) ? 3 : 1;
            if(x == sx && y == sy)
                return steps;
        }
        return strict ? -2 : mapData.length;
    }

    private static void drawTileLines()
    {
        // Four slots, so a route entry drawn here may hold at most four paths.
        int pathStart[] = {
            -1, -1, -1, -1
        };
        int pathLength[] = {
            -1, -1, -1, -1
        };
        // These are RGB triples, one colour per path index.
        int colors[] = {
            255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 
            255, 0
        };
        for(int cell = 0; cell < mapData.length; cell++)
        {
            int tile;
            if((tile = mapData[cell] + 128) >= 253)
                continue;
            byte sprite;
            if((sprite = tileToSprite(tile)) == -1)
                continue;
            splitCellIndex(cell);
            cellToScreen(cellX, cellY);
            int originX = (baseX + cameraX) - 32;
            originX++;
            int originY = baseY + cameraY;
            // These four tile codes are drawn 16 pixels higher.
            if(tile == 34 || tile == 15 || tile == 35 || tile == 16)
                originY -= 16;
            byte pathCount = animData[routePointers[sprite]];
            for(int p = 0; p < pathCount; p++)
                pathLength[p] = animData[routePointers[sprite] + 1 + p];

            for(int p = 0; p < pathCount; p++)
                pathStart[p] = routePointers[sprite] + 1 + pathCount;

            int offset = 0;
            for(int p = 0; p < pathCount; p++)
            {
                pathStart[p] += offset;
                offset += pathLength[p] * 2;
            }

            for(int p = 0; p < pathCount; p++)
            {
                graphics2.setColor(colors[p * 3], colors[p * 3 + 1], colors[p * 3 + 2]);
                // n points make n - 1 segments.
                for(int seg = 0; seg < pathLength[p] - 1; seg++)
                {
                    int x1 = animData[pathStart[p] + seg * 2];
                    int y1 = animData[pathStart[p] + seg * 2 + 1];
                    int x2 = animData[pathStart[p] + seg * 2 + 2];
                    int y2 = animData[pathStart[p] + seg * 2 + 3];
                    // Bits 0x40 and 0x80 mirror the tile horizontally and vertically
                    if((tileFlags[tile] & 0x40) > 0)
                    {
                        // Mirroring is done within a 64 by 32 tile box.
                        x1 = 64 - x1;
                        x2 = 64 - x2;
                    }
                    if((tileFlags[tile] & 0x80) > 0)
                    {
                        y1 = 32 - y1;
                        y2 = 32 - y2;
                    }
                    graphics2.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
                }

            }

        }

    }

    private static final int scaleCoord(int value, int axis)
    {
        // Coordinates are given for a 178 by 208 layout and scaled with truncation. A value of 89
        // on a 176-wide screen gives 88.
        if(axis == 0)
            return (value * screenWidth) / 178;
        else
            return (value * screenHeight) / 208;
    }

    private static void allocCollisionBits()
    {
        // 32 bytes hold 256 bits.
        collisionBits = new byte[32];
    }

    // Packs one bit per group of level cells, set when the group's first qualifying tile is solid.
    private static void buildCollisionBits()
    {
        int byteIndex = 0;
        int bit = 0;
        int length = mapData.length;
        for(int i = 0; i < collisionBits.length; i++)
            collisionBits[i] = 0;

        // The outer loop walks rows of `level` cells and spends one bit per row, least significant
        // bit first. More than 256 rows would run past the 32 bytes.
        for(int row = 0; row < length; row += level)
        {
            for(int col = 0; col < level; col++)
            {
                // Only codes up to 88 (byte -40) with tileSheet equal to 2 are checked. The first
                // such cell ends the row's scan whether or not it sets the bit.
                if(mapData[row + col] <= -40)
                {
                    int tile = mapData[row + col] + 128;
                    if(tileSheet[tile] != 2)
                        continue;
                    short sprite;
                    if((sprite = tileFrame[tile]) < 13 || sprite > 26)
                    {
                        collisionBits[byteIndex] |= 1 << bit;
                        break;
                    }
                    if(sprite != 13 && sprite != 14 && sprite != 15 && sprite != 21 && sprite != 18 && sprite != 24)
                        break;
                    collisionBits[byteIndex] |= 1 << bit;
                    break;
                }
            }

            if(++bit == 8)
            {
                bit = 0;
                byteIndex++;
            }
        }

    }

    private static void drawCollisionMap(int x, int y)
    {
        if(mapData == null)
            return;
        int px = x;
        int py = y;
        graphics2.setClip(0, 0, screenWidth, screenHeight);
        graphics2.setColor(255, 0, 0);
        // Each row reads mapWidth / 8 bytes, least significant bit first, one pixel per bit.
        int bytesPerRow = mapWidth >> 3;
        int byteIndex = 0;
        for(int row = 0; row < mapHeight; row++)
        {
            for(int col = 0; col < bytesPerRow; col++)
            {
                for(int mask = 1; mask < 129; mask <<= 1)
                {
                    if((collisionBits[byteIndex] & mask) != 0)
                        graphics2.fillRect(px, py, 1, 1);
                    px += 1;
                }

                byteIndex++;
            }

            px = x;
            py++;
        }

        for(int n = 0; n < activeIndex; n++)
        {
            snapEntityToCell(pieceObject[n]);
            int markX = x + cellX;
            int markY = y + cellY;
            // The first entity is marked white and the rest green.
            if(n == 0)
                graphics2.setColor(255, 255, 255);
            else
                graphics2.setColor(0, 255, 0);
            graphics2.drawRect(markX, markY, 1, 1);
        }

    }

    public static final void unloadSection(int index) {
        Section layer;
        if ((layer = layers[index]).loaded) {
            for (int i = 0; i < layer.frames.length; i++) {
                layer.frames[i] = null;
            }

            layer.frameCount = 0;
            layer.frames = null;
            // The selection is cleared so that drawing never reaches the arrays freed below.
            if (currentSlot == index) {
                currentSlot = -1;
                selectedIndex = 0;
            }

            layer.pixelsA = null;
            layer.pixelsB = null;
            layer.pixelsC = null;
            layer.pixelsD = null;
            layer.pixelsE = null;
            layer.pixelsF = null;
            layer.pixelsG = null;
            layer.pixelsH = null;
            layer.pixelsI = null;
            layer.pixelsJ = null;
            layer.pixelsK = null;
            layer.loaded = false;
        }
    }

    public static final void selectCell(byte layerIndex, byte frameIndex) {
        Section layer;
        if (!(layer = layers[layerIndex]).loaded) {
            currentSlot = -1;
        } else {
            if (layer.frames[frameIndex] == null) {
                loadImage(frameIndex, layerIndex);
                if (layer.frames[frameIndex] == null) {
                    layer.frames[frameIndex] = layer.frames[0];
                }
            }

            currentSlot = layerIndex;
            selectedIndex = frameIndex;
            layer.currentFrame = frameIndex;
        }
    }

    private static final Image loadFrame(int index, int frame) {
        Image image = null;
        // Frame 0 is the image as stored. Higher frames are the same image decoded with a
        // replacement palette.
        if (frame == 0) {
            Image baseImage = loadImageResource(imageIndexes[index]);
            System.gc();
            return baseImage;
        } else {
            --frame;
            byte[] data = readResourceBytes(imageIndexes[index]);
            byte[] palettes = readResource("/" + packNames[index] + ".pal");
            // Byte 0 of the .pal file is the variant count. The int at 1 is the palette length,
            // the int at 5 is the palette's offset in the image data, and variant offsets follow
            // from byte 9, four bytes each. For example, frame 2 uses variant 1, whose offset is
            // read at byte 13.
            if (frame >= palettes[0]) {
                // Returns null when the variant does not exist, and selectCell then falls back to
                // frame 0.
                return null;
            } else {
                // copy the chosen palette over the image's own palette bytes
                int paletteLength = readInt(palettes, 1);
                int paletteOffset = readInt(palettes, 5);
                int sourceOffset = readInt(palettes, 9 + frame * 4);

                for (int i = 0; i < paletteLength; i++) {
                    data[paletteOffset + i] = palettes[sourceOffset + i];
                }

                try {
                    image = Image.createImage(data, 0, data.length);
                } catch (Exception ex) {
                    image = null;
                }

                System.gc();
                return image;
            }
        }
    }

    public static final void loadImage(int frame, int layerIndex) {
        Section layer;
        if ((layer = layers[layerIndex]) == null) {
            return;
        } else {
            if (layer.frames[frame] == null) {
                layer.frames[frame] = loadFrame(layerIndex, frame);
                // The counter rises on every load attempt, even if the frame stays null.
                ++layer.frameCount;
            }

        }
    }

    public static final void unloadImage(int frame, int layerIndex) {
        Section layer;
        if ((layer = layers[layerIndex]) == null) {
            return;
        } else {
            if (layer.frames[frame] != null) {
                layer.frames[frame] = null;
                --layer.frameCount;
                // Unloading more frames than were counted frees the whole layer.
                if (layer.frameCount < 0) {
                    unloadSection(layerIndex);
                }

                System.gc();
            }
        }
    }

    /**
     * spec holds animation, frame, an optional rotation, then optional triples of link, child
     * frame and child rotation. A frame at or past the animation's frame count draws nothing.
     */
    public static final void drawSprite(int x, int y, int[] spec) {
        if (currentGraphics == null) {
            return;
        } else {
            short count;
            Section layer = layers[currentSlot];
            count = layer.pixelsH != null ? layer.pixelsH[spec[0]] : 1;
            if (spec[1] >= count) {
                return;
            } else {
                int part = layer.pixelsG[spec[0]] + spec[1];
                drawRegionParams[0] = x;
                drawRegionParams[1] = y;
                int rotation = spec.length >= 3 ? spec[2] : 0;
                drawPart(part, rotation);
                if (spec.length <= 3) {
                    return;
                }

                // attached parts follow as triples of link, frame and rotation
                short links = layer.pixelsI != null ? layer.pixelsI[spec[0]] : 0;
                if (links >= 1 && spec[3] != -1) {
                    int linkCount;
                    // Only as many triples as the animation has links are used.
                    if ((linkCount = (spec.length - 3) / 3) > links) {
                        linkCount = links;
                    }

                    int end = linkCount * 3 + 3;
                    short linkBase = layer.pixelsJ[spec[0]];
                    // The origin is the parent's top-left corner, taken after drawPart has applied
                    // the parent's rotation.
                    int originX = drawRegionParams[0] - drawRegionParams[6];
                    int originY = drawRegionParams[1] - drawRegionParams[7];
                    int width = drawRegionParams[4];
                    int height = drawRegionParams[5];

                    for (int i = 3; i < end; i += 3) {
                        // A link of -1 ends the list, and any later triples are ignored.
                        if (spec[i] == -1) {
                            return;
                        }

                        if (spec[i] < links) {
                            // The first links entries after linkBase in pixelsK are the child
                            // animation indices. The offsets come after them as (dx, dy) pairs,
                            // one block per parent frame.
                            int childPart = layer.pixelsG[layer.pixelsK[linkBase + spec[i]]] + spec[i + 1];
                            // For example, links 2, parent frame 1 and link 1 give linkBase + 2 +
                            // 4 + 2 = linkBase + 8.
                            int offsetIndex = linkBase + layer.pixelsI[spec[0]] + layer.pixelsI[spec[0]] * spec[1] * 2 + spec[i] * 2;
                            // A dx of -1 means this link is not shown on this frame.
                            if (layer.pixelsK[offsetIndex] != -1) {
                                drawRegionParams[0] = originX;
                                drawRegionParams[1] = originY;
                                int dx = layer.pixelsK[offsetIndex];
                                int dy = layer.pixelsK[offsetIndex + 1];
                                if (rotation != 0) {
                                    // The 8192 and 16384 bits mirror the child offset across the
                                    // parent's width and height, so attachments follow a flipped
                                    // parent.
                                    if ((rotation & 8192) == 8192) {
                                        dx = width - dx;
                                    }

                                    if ((rotation & 16384) == 16384) {
                                        dy = height - dy;
                                    }
                                }

                                drawRegionParams[0] += dx;
                                drawRegionParams[1] += dy;
                                drawPart(childPart, spec[i + 2]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * drawRegionParams holds x and y in 0-1, source position in 2-3, size in 4-5, anchor offset in
     * 6-7 and rotation in 8. A nonzero rotation is replaced by its interleaveOrder entry before
     * drawing.
     */
    private static final void drawPart(int pixelIndex, int rotation) {
        Section layer;
        layer = layers[currentSlot];
        drawRegionParams[2] = layer.pixelsA[pixelIndex];
        drawRegionParams[3] = layer.pixelsB[pixelIndex];
        drawRegionParams[4] = layer.pixelsC[pixelIndex];
        drawRegionParams[5] = layer.pixelsD[pixelIndex];
        drawRegionParams[6] = layer.pixelsE[pixelIndex];
        drawRegionParams[7] = layer.pixelsF[pixelIndex];
        drawRegionParams[8] = rotation;
        loadTileFromSprite();
        if (drawRegionParams[8] != 0) {
            int rotationIndex = findRotationIndex(drawRegionParams[8]);
            applyRotation(rotationIndex);
            drawRegionParams[8] = interleaveOrder[rotationIndex];
        }

        drawTileRegion();
    }

    /**
     * bounds receives width, height, anchorX and anchorY. When the frame is out of range, bounds
     * is left untouched.
     */
    public static final void computeBounds(int[] spec, int[] bounds) {
        Section layer;
        short count;
        count = (layer = layers[currentSlot]).pixelsH != null ? layer.pixelsH[spec[0]] : 1;
        if (spec[1] >= count) {
            return;
        } else {
            int part = layer.pixelsG[spec[0]] + spec[1];
            drawRegionParams[1] = 0;
            drawRegionParams[0] = 0;
            drawRegionParams[4] = layer.pixelsC[part];
            drawRegionParams[5] = layer.pixelsD[part];
            drawRegionParams[6] = layer.pixelsE[part];
            drawRegionParams[7] = layer.pixelsF[part];
            drawRegionParams[8] = spec.length >= 3 ? spec[2] : 0;
            loadTileFromSprite();
            if (drawRegionParams[8] != 0) {
                applyRotation(findRotationIndex(drawRegionParams[8]));
            }

            bounds[0] = drawRegionParams[4];
            bounds[1] = drawRegionParams[5];
            bounds[2] = drawRegionParams[6];
            bounds[3] = drawRegionParams[7];
            short links = layer.pixelsI != null ? layer.pixelsI[spec[0]] : 0;
            if (spec.length > 3 && links >= 1) {
                short linkBase = layer.pixelsJ[spec[0]];
                int originX = drawRegionParams[0] - drawRegionParams[6];
                int originY = drawRegionParams[1] - drawRegionParams[7];
                int width = drawRegionParams[4];
                int height = drawRegionParams[5];
                int rotation = drawRegionParams[8];
                // the box's left and top edges, which each attached part may move out
                int minX = -bounds[2];
                int minY = -bounds[3];
                int linkCount;
                if ((linkCount = (spec.length - 3) / 3) > links) {
                    linkCount = links;
                }

                int end = linkCount * 3 + 3;

                for (int i = 3; i < end; i += 3) {
                    if (spec[i] == -1) {
                        return;
                    }

                    if (spec[i] < links) {
                        int childPart = layer.pixelsG[layer.pixelsK[linkBase + spec[i]]] + spec[i + 1];
                        int offsetIndex = linkBase + layer.pixelsI[spec[0]] + layer.pixelsI[spec[0]] * spec[1] * 2 + spec[i] * 2;
                        if (layer.pixelsK[offsetIndex] != -1) {
                            drawRegionParams[0] = originX;
                            drawRegionParams[1] = originY;
                            drawRegionParams[4] = layer.pixelsC[childPart];
                            drawRegionParams[5] = layer.pixelsD[childPart];
                            drawRegionParams[6] = layer.pixelsE[childPart];
                            drawRegionParams[7] = layer.pixelsF[childPart];
                            drawRegionParams[8] = spec[i + 2];
                            int dx = layer.pixelsK[offsetIndex];
                            int dy = layer.pixelsK[offsetIndex + 1];
                            if (rotation != 0) {
                                if ((rotation & 8192) == 8192) {
                                    dx = width - dx;
                                }

                                if ((rotation & 16384) == 16384) {
                                    dy = height - dy;
                                }
                            }

                            drawRegionParams[0] += dx;
                            drawRegionParams[1] += dy;
                            if (drawRegionParams[8] != 0) {
                                applyRotation(findRotationIndex(drawRegionParams[8]));
                            }

                            // grow the box so that it also holds the attached part
                            int prevWidth = bounds[0];
                            int prevHeight = bounds[1];
                            int left = drawRegionParams[0] - drawRegionParams[6];
                            int oldLeft;
                            int growLeft;
                            if ((growLeft = (oldLeft = minX) - left) > 0) {
                                minX = left;
                                bounds[0] += growLeft;
                                bounds[2] += growLeft;
                            }

                            int top = drawRegionParams[1] - drawRegionParams[7];
                            int oldTop;
                            int growTop;
                            if ((growTop = (oldTop = minY) - top) > 0) {
                                minY = top;
                                bounds[1] += growTop;
                                bounds[3] += growTop;
                            }

                            int growRight;
                            if ((growRight = left + drawRegionParams[4] - (oldLeft + prevWidth)) > 0) {
                                bounds[0] += growRight;
                            }

                            int growBottom;
                            if ((growBottom = top + drawRegionParams[5] - (oldTop + prevHeight)) > 0) {
                                bounds[1] += growBottom;
                            }
                        }
                    }
                }

                backgroundImage2 = null;
            }
        }
    }

    public static final int getTileColumn(int layerIndex, int index) {
        // Returns -1 when no layer is selected, and 0 when the layer has no size table.
        if (currentSlot < 0) {
            return -1;
        } else {
            Section layer;
            return (layer = layers[currentSlot]).pixelsC != null ? layer.pixelsC[layer.pixelsG[layerIndex] + index] : 0;
        }
    }

    public static final int getTileRow(int layerIndex, int index) {
        if (currentSlot < 0) {
            return -1;
        } else {
            Section layer;
            return (layer = layers[currentSlot]).pixelsD != null ? layer.pixelsD[layer.pixelsG[layerIndex] + index] : 0;
        }
    }

    public static final void setFont(byte fontMode, byte fontSize) {
        phase = fontSize;
        mode = fontMode;
    }

    public static final void drawText(int x, int y, String text, int align) {
        if (dirty2) {
            y += 8;
        }

        if ((align & 32) > 0) {
            y -= 8;
        }

        // Bit 8 right-aligns at x, and bit 32 raises the text by 8.
        if ((align & 8) > 0) {
            x -= textWidth(text);
        }

        // digits are stored in the font from glyph 10 on
        for (int i = 0; i < text.length(); ++i) {
            x += drawGlyph(text.charAt(i) - 48 + 10, x, y);
        }
    }

    public static final int textWidth(String text) {
        Section layer = layers[mode];
        int width = 0;

        for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - 48;
            width += layer.pixelsC[digit + 10] - layer.pixelsE[digit + 10];
        }

        return width;
    }

    private static final int drawGlyph(int glyph, int x, int y) {
        if (glyph == -2) {
            return 0;
        } else if (glyph == -1) {
            return 5;
        } else {
            Section layer = layers[mode];
            int pixelIndex = layer.pixelsG[glyph];

            drawRegionParams[0] = x;
            drawRegionParams[1] = y;
            drawRegionParams[2] = layer.pixelsA[pixelIndex];
            drawRegionParams[3] = layer.pixelsB[pixelIndex];
            drawRegionParams[4] = layer.pixelsC[pixelIndex];
            drawRegionParams[5] = layer.pixelsD[pixelIndex];
            drawRegionParams[6] = layer.pixelsE[pixelIndex];
            drawRegionParams[7] = layer.pixelsF[pixelIndex];
            drawRegionParams[8] = 0;
            // The font layer is selected only for this glyph, and the previous selection is
            // restored afterwards. If nothing was selected before, the font stays selected.
            byte savedSlot = currentSlot;
            byte savedIndex = selectedIndex;
            selectCell(mode, phase);
            loadTileFromSprite();
            drawTileRegion();
            if (savedSlot >= 0) {
                selectCell(savedSlot, savedIndex);
            }

            // The advance is the width minus the anchor offset, the same measure textWidth uses.
            return drawRegionParams[4] - drawRegionParams[6];
        }
    }

    public static final void drawBytes(byte[] text, int x, int y, int start, int end) {
        if (dirty2) {
            y += 8;
        }

        // -1 is a space, -2 ends the text; end == -1 draws up to that mark
        for (int i = start; i <= end || end == -1; ++i) {
            if (text[i] == -1) {
                x += 5;
            } else {
                if (text[i] == -2) {
                    return;
                }

                x += drawGlyph(text[i] & 255, x, y);
            }
        }
    }

    public static final void drawCurrentText(int x, int y, int start) {
        drawBytes(currentText, x, y, start, -1);
    }

    public static final boolean fits(int x, int y, int width, int height, int start, int end, int skipLines) {
        return layoutText(x, y, width, height, start, end, skipLines, true) <= height;
    }

    public static final int wrapHeight(int width, int start, int end, int skipLines) {
        // The arguments are passed on as width, start, end and skip count. The box height of 1000
        // only stops runaway text, and 10 is added for the last line.
        return layoutText(0, 0, width, 1000, start, end, skipLines, false) + 10;
    }

    public static final int layoutText(int x, int y, int width, int height, int start, int end, int skipLines, boolean draw) {
        int lineY = y;
        int lineWidth = 0;
        int pos = start;
        int wordStart = start;

        // -1 separates words, -2 breaks the line
        while (true) {
            // Words are separated by 5 pixels, and lines are 10 pixels apart. skipLines hides that
            // many leading lines, which allows scrolling.
            if (currentText[pos] == -1 || pos >= end || currentText[pos] == -2) {
                int wordWidth = textWidthRange(wordStart, pos);
                int wordX;
                if (lineWidth + wordWidth > width) {
                    if (--skipLines < 0) {
                        lineY += 10;
                    }

                    wordX = x;
                    lineWidth = wordWidth + 5;
                } else {
                    wordX = lineWidth + x;
                    lineWidth += wordWidth + 5;
                }

                // Returning height + 1 makes fits report false as soon as a line would cross the
                // box bottom.
                if (y + height <= lineY + 10) {
                    return height + 1;
                }

                if (skipLines <= 0 && draw) {
                    drawBytes(currentText, wordX, lineY, wordStart, pos);
                }

                if (currentText[pos] == -2) {
                    for (; currentText[pos] == -2; ++pos) {
                        if (--skipLines < 0) {
                            lineY += 10;
                        }
                    }

                    lineWidth = 0;
                    wordStart = pos;
                } else {
                    wordStart = pos + 1;
                }

                if (pos >= end) {
                    return lineY - y;
                }
            }

            ++pos;
        }
    }

    public static final void loadText(int index) {
        currentText = readResourceBytes(index);
    }

    public static final int textWidthRange(int start, int end) {
        Section layer;
        layer = layers[mode];
        int width = 0;

        // This sums glyph widths only, with no space width, so it measures a single word.
        for (int i = start; i < end; ++i) {
            width += layer.pixelsC[currentText[i] & 255] - layer.pixelsE[currentText[i] & 255];
        }

        return width;
    }

    public static final int textWidthFrom(int start) {
        Section layer;
        layer = layers[mode];
        int width = 0;

        for (int i = start; currentText[i] != -2; ++i) {
            if (currentText[i] == -1) {
                width += 5;
            } else {
                width += layer.pixelsC[currentText[i] & 255] - layer.pixelsE[currentText[i] & 255];
            }
        }

        return width;
    }

    public static final int textWidth(byte[] text, int start, int end) {
        Section layer;
        layer = layers[mode];
        int width = 0;

        for (int i = start; i <= end && text[i] != -2; ++i) {
            if (text[i] == -1) {
                width += 5;
            } else {
                width += layer.pixelsC[text[i]] - layer.pixelsE[text[i]];
            }
        }

        return width;
    }

    public static final int maxWidth(int[] starts) {
        int max = 0;

        for (int i = 0; i < starts.length; ++i) {
            int width;
            if ((width = textWidthFrom(starts[i])) > max) {
                max = width;
            }
        }

        return max;
    }

    private static final void initPlayers() {
        musicPlayers = new Player[labelNames.length];
    }

    public static final boolean createPlayer(int index) {
        if (index < 0) {
            return false;
        } else {
            try {
                // labelNames gives the resource path and hintTexts the content type. Any failure
                // leaves the slot null and returns false.
                InputStream inputStream = Class.forName("MainScreen").getResourceAsStream(labelNames[index]);
                musicPlayers[index] = Manager.createPlayer(inputStream, hintTexts[index]);
                musicPlayers[index].realize();
            } catch (Exception ex) {
                musicPlayers[index] = null;
            }

            return musicPlayers[index] != null;
        }
    }

    private static final void releasePlayer(int index) {
        if (activePlayer == index) {
            stopTrack();
        }

        if (musicPlayers[index] != null) {
            musicPlayers[index].close();
            musicPlayers[index] = null;
        }
    }

    private static final boolean startPlayer(int index) {
        if (!createPlayer(index)) {
            return false;
        } else {
            try {
                musicPlayers[index].prefetch();
                // enabled tracks loop forever, and others play once.
                musicPlayers[index].setLoopCount(enabled[index] ? -1 : 1);
                musicPlayers[index].start();
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    private static final void stopCurrentPlayer() {
        // Failures are ignored so that stopTrack can always reset its state.
        try {
            musicPlayers[activePlayer].stop();
            musicPlayers[activePlayer].deallocate();
            musicPlayers[activePlayer].close();
            musicPlayers[activePlayer] = null;
        } catch (Exception ex) {
        }
    }

    private static final void initAudio() {
        enabled = new boolean[labelNames.length];
        flipFlags = new boolean[labelNames.length];
        musicData = new byte[labelNames.length];
        needsRedraw = true;
        activePlayer = -1;
        initPlayers();
    }

    private static final void updateAudio() {
        if (needsRedraw && activePlayer >= 0 && !enabled[activePlayer]) {
            if (musicData[activePlayer] == 1) {
                // Counts down by the wall time elapsed since the last check.
                elapsedTime2 -= System.currentTimeMillis() - deadline;
                if (elapsedTime2 <= 0L) {
                    stopTrack();
                } else {
                    deadline = System.currentTimeMillis();
                }
            }
        }
    }

    private static final void releaseAllPlayers() {
        for (int i = 0; i < labelNames.length; ++i) {
            releasePlayer(i);
        }

        musicPlayers = null;
        musicData = null;
        enabled = null;
        flipFlags = null;
    }

    public static final void playTrack(int index) {
        // Tracks only play while needsRedraw is set. A playing track is replaced only when
        // flipFlags of the new one is set.
        if (needsRedraw && index >= 0 && activePlayer != index) {
            if (activePlayer != -1) {
                if (!flipFlags[index]) {
                    return;
                }

                stopTrack();
            }

            if (!startPlayer(index)) {
                return;
            }

            activePlayer = index;
            musicData[index] = 1;
            // A non-looping track is given playerDurations milliseconds. After that, updateAudio
            // stops it.
            elapsedTime2 = playerDurations[index];
            deadline = System.currentTimeMillis();
        }
    }

    public static final void stopTrack() {
        if (activePlayer >= 0) {
            stopCurrentPlayer();
            musicData[activePlayer] = 0;
            activePlayer = -1;
            elapsedTime2 = -1L;
            deadline = 0L;
        }
    }

    private static final void openSaveStore() {
        saveData = new byte[1];
        saveData[0] = -1;

        try {
            recordStore = RecordStore.openRecordStore("Scalextric", true);
            // Record IDs start at 1, so the first run stores a single byte of -1 as record 1,
            // which readSave and writeSave use. Any failure leaves recordStore null.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                readSave();
            }
        } catch (Exception ex) {
            recordStore = null;
        }
    }

    private static void closeSaveStore() {
        try {
            writeSave();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }

        saveData = null;
    }

    public static final void readSave() {
        try {
            // On failure the previous saveData is kept.
            saveData = recordStore.getRecord(1);
        } catch (Exception ex) {
        }
    }

    public static final boolean writeSave() {
        try {
            recordStore.setRecord(1, saveData, 0, saveData.length);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static int readRecord(int recordId, byte[] buffer) {
        int count = 0;
        try {
            int recordSize = recordStore.getRecordSize(recordId);
            if (buffer == null) {
                buffer = new byte[recordSize];
            }

            // Returns the byte count, or 0 on any failure.
            count = recordStore.getRecord(recordId, buffer, 0);
        } catch (Exception ex) {
        }

        return count;
    }

    public static int writeRecord(int index, byte[] data, int length) {
        if (data != null && length <= data.length) {
            int result = -1;
            try {
                // An index of -1 adds a new record and returns its ID. Any failure returns -1.
                if (index != -1) {
                    recordStore.setRecord(index, data, 0, length);
                    result = index;
                } else {
                    result = recordStore.addRecord(data, 0, length);
                }
            } catch (Exception ex) {
            }

            return result;
        } else {
            return -1;
        }
    }

    public static final byte[] readResource(String path) {
        byte[] bytes = null;

        try {
            // Returns null if the resource is missing or unreadable.
            InputStream inputStream = Class.forName("MainScreen").getResourceAsStream(path);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int read = inputStream.read();

            while (true) {
                if (read < 0) {
                    bytes = stream.toByteArray();
                    break;
                }

                stream.write(read);
                read = inputStream.read();
            }
            inputStream.close();
        } catch (Exception ex) {
        }

        return bytes;
    }

    public static final short[] readShorts(int count, DataInputStream stream) {
        short[] values = null;

        // On a read failure the partly filled array is returned.
        try {
            values = new short[count];

            for (int i = 0; i < count; ++i) {
                values[i] = stream.readShort();
            }
        } catch (Exception ex) {
        }

        return values;
    }

    public static final int readInt(byte[] bytes, int offset) {
        // Big-endian, and returns 0 when four bytes do not fit at offset. For example, bytes 0, 0,
        // 1, 2 give 258.
        return offset >= 0 && offset + 3 < bytes.length
            ? (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255
            : 0;
    }

    public static final void writeInt(int value, byte[] bytes, int offset) {
        // Writes nothing when four bytes do not fit.
        if (offset >= 0 && offset + 3 < bytes.length) {
            bytes[offset] = (byte)(255 & value >> 24);
            bytes[offset + 1] = (byte)(255 & value >> 16);
            bytes[offset + 2] = (byte)(255 & value >> 8);
            bytes[offset + 3] = (byte)(255 & value);
        }
    }

    public static final InputStream openResourceStream(int index) {
        try {
            return Class.forName("MainScreen").getResourceAsStream("/" + resourceNames[index]);
        } catch (Exception ex) {
            return null;
        }
    }

    public static final byte[] readResourceBytes(int index) {
        return readResource("/" + resourceNames[index]);
    }

    public static final Image loadImageResource(int index) {
        try {
            return Image.createImage("/" + resourceNames[index]);
        } catch (IOException ex) {
            return null;
        }
    }

    public static final int randomRange(int min, int max) {
        // Takes the top 31 bits so the value is never negative before the modulo. The result lies
        // in min..max inclusive, and max must be at least min. For example, min 2 and max 5 gives
        // a divisor of 4 and results 2 to 5.
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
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
