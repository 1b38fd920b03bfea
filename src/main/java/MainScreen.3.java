import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainScreen extends GameCanvas implements Runnable {

    public static final String[] packNames = { "cocheF1", "decoracion", "pack", "editor", "f" };

    public static final byte[] defaultStates = { 7, 0, 0, 0, 2 };

    public static final String[] imageNames = { "logolq", "portada", "logocom", "portada", "tec", "fondo" };

    public static MainMidlet controller;

    public static int screenWidth;

    public static int screenHeight;

    private static long startTime = 0L;

    private static long elapsedTime = 0L;

    private static Random random;

    private static boolean[] stateFlags;

    private static short[] valueTable;

    private static boolean started = false;

    private static byte currentKey;

    private static byte keyRepeat = 0;

    public static byte[] textData;

    private static Image splashImage;

    public static byte selectedCar;

    public static byte selectedTrack;

    public static boolean soundOn;

    private static long lastTick;

    public static byte[] saveData;

    private static boolean busy;

    private static int frameCount;

    public static int mapWidth;

    public static int mapHeight;

    public static int mapLayers;

    public static int viewX;

    public static byte[] tileMap;

    public static int viewY;

    public static int viewZ;

    private static int tickCounter;

    private static int animCounter;

    public static byte[] objectTypes;

    private static int blinkCounter;

    private static int menuOffset;

    private static int menuTarget;

    public static int cellX;

    public static int cellY;

    public static int cellZ;

    private static int menuSpeed;

    public static int[] drawParams;

    private static Graphics graphics2;

    private static byte gameState;

    private static int subState;

    private static int menuIndex;

    private static int savedMenuIndex;

    private static byte loadingStep;

    private static boolean needsRedraw;

    public static Image backgroundImage;

    private static byte subMenuStep;

    public static final int[] racerScores;

    public static int[] menuExtras;

    public static int cameraY4;

    public static byte difficulty2;

    public static int level;

    public static final String[] imagePaths;

    private static byte currentSlot;

    public static final short[] levelIds;

    private static int clipH;

    private static int[] cachedBounds;

    private static boolean animating;

    private static byte menuScroll;

    private static byte flagBits;

    private static byte lives;

    private static byte[] textBuffer;

    private static byte[] sprOffset;

    private static byte[] carModels;

    private static int[] recordTimes;

    private static int[] coordJ;

    private static int[] racerSpeeds;

    private static int baseSpeed;

    private static int doubleSpeed;

    private static int maxCooldown;

    private static byte sprCount;

    private static byte[] recordFlags;

    private static int[] racerDistances;

    private static byte[] lapCounters;

    private static byte[] gridOrder;

    private static int leaderIndex;

    private static int difficulty;

    private static final int[] levelParams;

    private static byte menuReturn;

    private static byte[] errorMessage;

    private static final byte[] digitGlyphs;

    private static int[] timeParts;

    private static int[] labelParts;

    private static byte previousState;

    public static final int[] itemValues;

    private static boolean creditsShown;

    private static int scrollPos;

    private static int scrollStep;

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
	if (animating && coordJ[0] > 0) {
	    drawCurrentText(2, screenHeight - 10 - 5, 836);
		drawTime(clipH, -2, -1);
	    return;
	}
	int offset = 0;
	int x;
	if (difficulty2 != 0) {
	    int x1 = drawLabel(914, (byte) -1, (byte) -1);
	    int x2 = drawLabel(924, (byte) -2, (byte) -1);
	    // The map is centred in the gap between the left and right labels. For example, with width
	    // 176, x1 40 and x2 30, the gap centre is 40 + 53 = 93, minus half of mapWidth.
	    x =      x1 + (((screenWidth - x2) - x1) >> 1);
	    x =      x - (mapWidth * 1 >> 1);

	} else {
	    int x1 = drawLabel(914, (byte) -1, (byte) -1);
	    x = x1 + (((screenWidth - x1)) >> 1);
	    x = x - (mapWidth * 1 >> 1);
	}

	// The map sits on the bottom mapHeight pixels of the screen.
	drawCollisionMap(x, screenHeight - mapHeight * 1);

    }

    /**
     * Builds the text in buffer and returns the index of its last byte, not its length, so an
     * empty result gives -1. Every part at or below zero... no: a part of zero or more is written
     * as a number, and only a part below zero is read as a text offset. The buffer must hold the
     * whole result, because nothing here checks its size.
     */
    private static final int composeText(byte[] buffer, int[] parts, boolean padDigits) {
	int length = 0;
	for (int part = 0; part < parts.length; part++) {
	    int value;
	    if ((value = parts[part]) < 0) {
		// a negative part is the offset of a text in textData, ended by -2
		int pos = -value;
		while (textData[pos] != -2) {
		    buffer[length] = textData[pos];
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
	int last = composeText(textBuffer, timeParts, true);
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
	int offset = 0;
	int y;
	if (yMode == -1) {
	    y = screenHeight - 10 - 4;
	} else if (yMode == -2) {
	    y = screenHeight - 16;
	} else {
	    y = yMode;
	}
	drawTextBytes(textBuffer, x, y, 0, last);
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
	    } else if (value > level) {
		value = (byte) level;
	    }
	    labelParts[3] = level;
	} else {
	    // position: one place lower for every racer ahead
	    value = lives;
	    for (int i = 1; i < sprCount; i++) {
		if (racerDistances[0] > racerDistances[i]) {
		    value--;
		}
	    }
	    labelParts[3] = lives;
	}
	labelParts[1] = value;
	// Only label 914 pads single digits.
	int last = composeText(textBuffer, labelParts, labelId == 914);
	int width = textBytesWidth(textBuffer, 0, last);
	int x = 1;
	if (xMode == -1) {
	    x += 2;
	} else if (xMode == -2) {
	    x = 1 + (screenWidth - 2 - width);
	}
	int offset = 0;
	int y;
	if (yMode == -1) {
	    y = screenHeight - 10 - 5;
	} else if (yMode == -2) {
	    y = screenHeight - 16;
	} else {
	    y = yMode;
	}
	drawTextBytes(textBuffer, x, y, 0, last);
	return width;
    }

    /**
     * Mode 0 pauses and any other value resumes. Resuming while previousState is 19 does nothing,
     * so resuming without a pause leaves the state alone.
     */
    public static final void setPaused(int mode) {
	if (mode == 0) {
	    if (soundOn) {
		stopSound();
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
	if (soundOn) {
	    switch (gameState) {
	    case 1:
	    case 5:
	    case 6:
	    case 9:
	    case 14:
	    case 15:
	    case 18:
		playSound(0);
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
	    if (newState == 5 && menuIndex == 2) {
		backgroundImage = null;
	    }
	    break;
	case 2:
	    unloadSpriteSet(2, 4);
	    if (newState == 16) {
		resetGame();
	    }
	    break;
	case 3:
	    if (newState != 11) {
		closeSubMenu();
	    }
	    break;
	case 4:
	    setGameActive(false);
	    break;
	case 5:
	    if (menuReturn != 4) {
		backgroundImage = null;
	    }
	    break;
	case 6:
	    subState = 0;
	    if (newState == 9) {
		unloadSection(0);
		unloadSection(3);
		backgroundImage = null;
		unloadSpriteSet(1, 4);
		currentSlot = 0;
	    }
	    System.gc();
	    break;
	case 7:
	    subMenuStep = 0;
	    break;
	case 10:
	    if (newState == 16) {
		resetGame();
	    } else {
		unloadSection(3);
	    }
	    unloadSpriteSet(2, 4);
	    backgroundImage = null;
	    System.gc();
	    break;
	case 11:
	case 18:
	    backgroundImage = null;
	    System.gc();
	    break;
	case 13:
	    unloadSpriteSet(2, 4);
	    break;
	case 14:
	    if (newState == 13) {
		unloadSection(3);
		backgroundImage = null;
		stopSound();
		System.gc();
	    }
	    break;
	default:
	    break;
	}
	switch (newState) {
	case 0:
	    loadSection(0);
	    subMenuStep = 0;
	    setGameActive(false);
	    break;
	case 16:
	    menuReturn = 4;
	    // Section 3 is loaded here only when not coming from state 0.
	    if (gameState != 0) {
		loadSection(3);
	    }
	    prepareData((byte) 3);
	    prepareData((byte) 0);
	    loadSpriteSet(1, 0);
	    // Offering entry 0 needs slot 0 together with a nonzero byte 380 in saveData.
	    if (currentSlot == 0 && saveData[380] != 0) {
		menuIndex = 0;
		menuExtras[0] = 159;
	    } else {
		menuIndex = 1;
		menuExtras[0] = -1;
	    }
	    if (gameState == 11 || gameState == 18 || gameState == 20) {
		menuIndex = savedMenuIndex;
	    }
	    scrollPos = 0;
	    scrollStep = 1;
	    selectCell((byte) 3, (byte) 0);
	    // State 16 never persists. It ends as state 1 after the shared menu setup below.
	    newState = 1;
	    playSound(0);
	    // falls through into the main menu
	case 1:
	    setupMenu();
	    needsRedraw = true;
	    break;
	case 2:
	    loadSpriteSet(2, 4);
	    needsRedraw = true;
	    menuIndex = 0;
	    menuScroll = 0;
	    break;
	case 3:
	    stopSound();
	    setupOptions(gameState == 11);
	    break;
	case 4:
	    setGameActive(true);
	    break;
	case 5:
	    if (backgroundImage == null) {
		loadSection(5);
	    }
	    if (gameState != 6) {
		prepareData((byte) 3);
		loadSpriteSet(1, 4);
	    }
	    if (gameState == 1) {
		if (menuIndex == 1) {
		    menuIndex = 0;
		} else if (menuIndex == 2) {
		    menuIndex = 1;
		    menuReturn = 0;
		}
	    }
	    currentSlot = 0;
	    needsRedraw = true;
	    break;
	case 6:
	    menuIndex = 0;
	    subState = 0;
	    subMenuStep = 0;
	    if (gameState == 9) {
		loadingStep = 1;
	    }
	    break;
	case 7:
	    unloadSpriteSet(1, 4);
	    menuIndex = 0;
	    subState = 0;
	    menuIndex = 11;
	    setGameActive(true);
	    break;
	case 8:
	    setGameActive(false);
	    if (recordFlags[0] == 2) {
		storeRecord(recordTimes[0], true);
		recordFlags[0] = 0;
	    }
	    animating = false;
	    break;
	case 9:
	    difficulty2 = 0;
	    if (gameState != 1) {
		loadSection(3);
	    }
	    loadSpriteSet(2, 4);
	    needsRedraw = true;
	    break;
	case 10:
	    loadSection(5);
	    loadSpriteSet(1, 4);
	    drawParams[0] = 0;
	    prepareData((byte) 3);
	    subState = 0;
	    menuIndex = 0;
	    break;
	case 11:
	case 18:
	    loadSection(5);
	    if (gameState == 1) {
		prepareData((byte) 3);
	    }
	    savedMenuIndex = menuIndex;
	    menuIndex = 0;
	    subState = 1;
	    setGameActive(false);
	    needsRedraw = true;
	    break;
	case 12:
	    menuIndex = 0;
	    needsRedraw = true;
	    break;
	case 13:
	    menuIndex = 1;
	    if (gameState == 2) {
		// Coming from state 2 reloads the level but keeps its objects, and loadingStep is left as
		// it is.
		loadRaceStep(true);
		break;
	    }
	    if (difficulty2 == 2 && currentSlot <= 0 || difficulty2 != 2) {
		stopSound();
		// 51 is the first loading step. Each later loadRaceStep call moves it on one stage.
		loadingStep = 51;
		loadRaceStep(false);
	    }
	    break;
	case 14:
	case 15:
	    menuIndex = 0;
	    break;
	case 17:
	    creditsShown = true;
	    loadSection(4);
	    subState = 4;
	    subMenuStep = 0;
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
	    Image image;
	    setTileImage(image = Image.createImage(imagePaths[index]));
	    setTileArea(0, 0, image.getWidth(), image.getHeight());
	    return;
	} catch (Exception e) {
	    return;
	}
    }

    // Loads the race in steps; loadingStep tells which step comes next.
    private static void loadRaceStep(boolean reload) {
	// Each call runs at most one stage and then returns, so the caller keeps calling until
	// loadingStep is 0. Ranges are used rather than exact values, so any value inside a range runs
	// that stage.
	if (reload) {
	    enterLevel(currentSlot, reload);
	}
	if (loadingStep > 50 && loadingStep < 56) {
	    loadingStep = 56;
	    return;
	}
	if (loadingStep >= 56 && loadingStep < 70) {
	    prepareData((byte) 2);
	    loadingStep = 70;
	    return;
	}
	if (loadingStep >= 70 && loadingStep < 80) {
	    prepareData((byte) 1);
	    loadingStep = 80;
	    return;
	}
	if (loadingStep >= 80 && loadingStep < 85) {
	    enterLevel(currentSlot, false);
	    setViewportSize(screenWidth, screenHeight);
	    setViewportOrigin(0, 0);
	    resetViewport();
	    updateViewport(false);
	    loadingStep = 85;
	    return;
	}
	if (loadingStep >= 85 && loadingStep < 95) {
	    if (difficulty2 == 2 && currentSlot > 0) {
		boolean noneZero = true;
		for (int i = 0; i < sprCount; i++) {
		    if (sprOffset[i] == 0) {
			noneZero = false;
		    } else {
			loadSpriteSet(sprOffset[i], 0);
		    }
		}
		if (noneZero) {
		    loadSpriteSet(0, 0);
		}
	    } else {
		// free the sprites of every car that is not in the race
		for (byte car = 0; car <= defaultStates[0]; car++) {
		    boolean used = false;
		    for (int i = 0; i < sprCount; i++) {
			if (sprOffset[i] == car) {
			    used = true;
			}
		    }
		    if (!used) {
			unloadSpriteSet(car, 0);
		    }
		}
	    }
	    loadingStep = 95;
	    return;
	}
	if (loadingStep >= 95 && loadingStep < 100) {
	    // For series play, slot 0 stores the variant in byte 382, and slot -1 (resume) reads it
	    // back.
	    int variant = difficulty;
	    if (difficulty2 == 2) {
		if (currentSlot == -1) {
		    variant = saveData[382];
		} else if (currentSlot == 0) {
		    saveData[382] = (byte) variant;
		}
	    }
	    if (variant == 0) {
		levelParams[1] = 2081;
		levelParams[2] = 2825;
		levelParams[3] = 2674;
	    } else if (variant == 1) {
		levelParams[1] = 2081;
		levelParams[2] = 2674;
		levelParams[3] = 2372;
	    } else {
		levelParams[1] = 2197;
		levelParams[2] = 2523;
		levelParams[3] = 2232;
	    }
	    // Scores are cleared except while a series in mode 2 continues past slot 0.
	    if (difficulty2 != 2 || difficulty2 == 2 && currentSlot == 0) {
		for (int i = 0; i < sprCount; i++) {
		    racerScores[i] = 0;
		}
	    }
	    loadingStep = 100;
	    return;
	}
	if (loadingStep >= 100) {
	    loadingStep = 0;
	}
	System.gc();
    }

    private static final void resetGame() {
	unloadSection(2);
	unloadSection(1);
	unloadSection(0);
	setTileImage(null);

	initData();

	currentSlot = 0;

	System.gc();
    }

    private static final Image loadNamedImage(int index) {
	Image image = null;
	try {
	    image = Image.createImage(new StringBuffer().append("/").append(imageNames[index]).append(".png").toString());
	} catch (IOException e) {
	    // a missing image is returned as null
	}
	return image;
    }

    private static final void enterLevel(byte slot, boolean keepObjects) {
	// i is 1 when currentSlot is -1. That means the race is resumed from saveData: slot from 380,
	// level from 381, scores from 383-388 and cars from 389-394.
	int i = currentSlot != -1 ? 0 : 1;
	resetObjectFlags();
	if (!keepObjects) {

	    if (slot < 10) {

		if (i != 0) {
		    currentSlot = saveData[380];
		    level = saveData[381];
		    lives = 6;
		} else {
		    currentSlot = slot;
		    saveData[381] = (byte) level;
		}
		loadLevel(currentSlot);
		loadImage(levelIds[currentSlot]);
	    } else {

		// Slots 10 and up are rows counted from 10. The 1024-byte errorMessage buffer exists only
		// while loadSlot runs.
		currentSlot = findRowIndex((byte) (slot - 10));
		errorMessage = new byte[256 << 2];
		loadSlot(currentSlot);
		errorMessage = null;
	    }

	    drawTiles();

	    computeScrollBounds(false);
	    buildCollisionBits();
	}

	cachedBounds = findNeighborTiles();
	int offset = 0;
	int sortBy;
	if (!keepObjects) {

	    if (i != 0) {

		for (int k = 0; k < 6; k++) {
		    racerScores[k] = saveData[383 + k];
		}
		sortBy = 1;
		sprCount = 6;

	    } else {
		sortBy = difficulty2 == 0 ? 2 : 3;
		if (difficulty2 == 2 && currentSlot > 0) {
		    sortBy = 1;
		}
	    }
	} else if (difficulty2 == 2 && currentSlot > 0) {
	    sortBy = 1;
	    sprCount = lives;
	} else {
	    sortBy = difficulty2 == 0 ? 2 : 3;
	}

	sortOrder((byte) sortBy);
	// Counts above zero are cleared here, and fillSequence later counts the racers again as it
	// spawns them.
	if (sprCount > 0) {
	    sprCount = 0;
	}

	if (!keepObjects) {
	    if (difficulty2 != 1 && (difficulty2 != 2 || currentSlot != 0)) {
		if (i != 0) {
		    for (int b = 0; b < 6; b++) {
			sprOffset[b] = saveData[389 + b];
		    }
		}
	    } else {
		shuffleSlots(lives);
	    }
	}

	int var2;
	baseSpeed = var2 = validateRoute(false);
	// Difficulty 1 adds a quarter. With a route value of 40, baseSpeed is 50, doubleSpeed 100 and
	// maxCooldown 150.
	if (difficulty == 1) {
	    baseSpeed += var2 >> 2;
	}
	doubleSpeed = baseSpeed << 1;
	maxCooldown = baseSpeed * 3;

	fillSequence(gridOrder, cachedBounds);
	leaderIndex = -1;

	System.gc();
    }

    /**
     * Racers 0 and 1 start from bounds[0], racers 2 and 3 from bounds[1], and so on. Every racer
     * gets bounds[1] as its last argument.
     */
    private static final void fillSequence(byte[] correct, int[] bounds) {

	sprCount = 0;
	int sourceIndex = 0;
	for (int s = 0; s < lives; s++) {
	    spawnPiece(correct[s], bounds[sourceIndex], s, bounds[1]);
	    // two racers per grid row
	    if ((s & 1) > 0) {
		sourceIndex++;
	    }
	}

	// Racer 0 keeps its speed. Each other racer gets one of the three speeds at random.
	for (byte i = 1; i < lives; i++) {
	    int k;
	    if ((k = randomRange(0, 9) % 3) == 0) {
		racerSpeeds[i] = baseSpeed;
	    }

	    else if (k == 1) {
		racerSpeeds[i] = doubleSpeed;
	    } else if (k == 2) {
		racerSpeeds[i] = maxCooldown;
	    }
	}

    }

    private static void shuffleSlots(int count) {
	for (int i = 1; i < count; i++) {
	    sprOffset[i] = (byte) randomRange(0, carModels.length - 1);
	}
	// pick again until no two racers share a car
	for (int i = 1; i < count; i++) {
	    sprOffset[i] = (byte) randomRange(0, carModels.length - 1);
	    boolean repeated = true;
	    while (repeated) {
		repeated = false;
		for (int k = 0; k < count; k++) {
		    if (i != k && sprOffset[i] == sprOffset[k]) {
			sprOffset[i] = (byte) randomRange(0, carModels.length - 1);
			repeated = true;
			break;
		    }
		}
	    }
	}
	if (difficulty2 == 2) {
	    // All six entries go to bytes 389-394, whatever count is.
	    for (int i = 0; i < 6; i++) {
		saveData[389 + i] = sprOffset[i];
	    }
	}
    }

    private static void drawTiles() {
	int tileCount = mapWidth * mapHeight * mapLayers;
	int offset = 0;
	for (int i = 0; i < tileCount; i++) {
	    int objectType;
	    // Adding 128 maps the signed tile byte -128..127 to 0..255.
	    if ((objectType = objectTypeForTile(tileMap[i] + 128)) != 253) {
		computeCell(i);
		addObject(objectType, 0, cellX, cellY, cellZ);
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
	int offset = 0;
	saveData = new byte[435];
	// 20 records of 19 bytes each
	for (int slot = 0; slot < 20; slot++) {
	    int base = slot * 19;
	    saveData[base] = 0;
	    writeInt(-1, saveData, base + 1);
	    writeInt(Integer.MAX_VALUE, saveData, base + 5);
	    for (int k = 0; k < 10; k++) {
		saveData[base + 9 + k] = k <= 4 ? textData[666 + k] : (byte) -1;
	    }
	}
	saveData[380] = 0;
	saveData[381] = 0;
	for (int pos = 395; pos < 435; pos += 4) {
	    writeInt(Integer.MAX_VALUE, saveData, pos);
	}
	storeSaveData();
	byte[] marker = { -1 };
	for (int slot = 0; slot < 20; slot++) {
	    // This runs after storeSaveData, so the checksums at +1 are set only in memory.
	    writeInt(computeChecksum(-1, marker, marker.length), saveData, slot * 19 + 1);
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

	// The image is centred horizontally, and anchor 20 is TOP|LEFT. backgroundImage must not be
	// null here.
	int x = screenWidth - backgroundImage.getWidth() >> 1;
	int y = 0;
	graphics2.drawImage(backgroundImage, x, y, 20);

	if (state <= 11 && state != 2) {
	    setFont((byte) 4, (byte) 0);
	    drawCurrentText(4, cameraY4, itemValues[state]);
	}
	drawStatusBar(state);
    }

    private static void drawStatusBar(byte state) {

	graphics2.setColor(226 << 16 | 10 << 8 | 22); // fondo: 226,10,22

	graphics2.fillRect(0, screenHeight - 15, screenWidth, 15);
	// labelRight -1 means no right-hand label. Otherwise that label is right-aligned 5 pixels from
	// the edge.
	int labelLeft = state == 12 ? 949 : 119;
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
	    labelRight = 953;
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

}
