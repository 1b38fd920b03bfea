import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that keeps all game state in static fields. updateState advances one tick and
 * renderState draws it, both dispatching on gameState, and both ignore state 19.
 */
public class GameScreen extends GameCanvas implements Runnable {

    public static final String[] packNames = {"cocheF1", "decoracion", "pack", "editor", "f"};
    public static final String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    public static boolean running = false;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean running2 = true;
    private static long startTime = 0L;
    private static long elapsedTime = 0L;
    public static byte command = 20;
    private static boolean[] enabled2;
    private static short[] cellData;
    private static Graphics graphics;
    private static boolean graphicsSwapped = false;
    private static byte mode;
    private static byte phase = 0;
    public static byte[] currentText;
    public static final int[] interleaveOrder = {0, 5, 3, 6, 2, 7, 1, 4};
    public static Layer[] layers;
    private static final String[] labelNames;
    private static long elapsedTime2;
    public static boolean[] enabled;
    public static byte[] saveData;
    public static int cameraX;
    public static int cameraY;
    private static int drawX;
    private static int drawY;
    private static int clampMargin;
    public static int mapWidth;
    public static int mapHeight;
    public static int level;
    public static int animationFrame;
    public static byte[] cells;
    public static int cameraX2;
    public static int cameraY3;
    public static short[] cellFlags;
    public static short[] cellIndex;
    public static short[] entityZ;
    public static byte[] entityOffsetX;
    public static byte[] entityOffsetY;
    private static short activeTile;
    private static int menuIndex;
    private static int layoutX;
    private static int animStep;
    private static int fadeLevel;
    private static int hudTimer;
    private static int rowHeight;
    private static int bannerTop;
    private static int bannerLeft;
    private static int columnCount;
    private static int spacing;
    private static int pageCount;
    private static int panelY;
    private static int bottomSrcY;
    private static int bottomW;
    private static int bottomH;
    private static int bottomDstY;
    private static int lastKey;
    private static int lastCameraX;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int baseX;
    public static int baseY;
    private static boolean audioReady;
    private static int[] fillColor;
    private static Image backgroundImage3;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static short[] frameSequence;
    public static int[] drawParams;
    private static Graphics graphics2;
    private static byte gameState;
    private static int fadePhase;
    private static int subState;
    private static byte lastDirection;
    private static boolean needsRedraw2;
    public static Image backgroundImage;
    private static byte animState;
    public static final byte[] pointCosts;
    public static final int[] itemValues;
    public static int[] angleTable;
    public static final int[] menuItemsB;
    public static int cameraY4;
    public static int listY;
    public static int rowY;
    public static int bottomY;
    public static byte difficulty2;
    public static int maxLevel;
    public static final int[] menuOptions;
    public static final int[] infoOptions;
    private static byte activeSlot;
    public static final int[] labelIds;
    public static final int[] lengthTable;
    private static boolean animating;
    public static boolean drawHud;
    public static boolean drawOverlay;
    public static final int[] colorRamp;
    private static byte flagBits;
    private static byte levelCount;
    private static byte[] buffer;
    private static int[] coordE;
    private static int[] coordJ;
    private static int[] cooldowns;
    private static int baseSpeed;
    private static int doubleSpeed;
    private static int maxCooldown;
    private static byte activeIndex;
    private static byte[] counters;
    private static byte[] lengths;
    private static byte difficulty3;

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
     * Flat index of a cell, with z varying fastest, then x, then y. animationFrame acts as the row
     * stride, so it has to equal mapWidth * level for splitCellIndex to undo this. With mapWidth 8
     * and level 4, cell (2, 1, 3) lands at 32 + 8 + 3 = 43.
     */
    public static int cellOffset(int x, int y, int z) {
        return y * animationFrame + x * level + z;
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
        if ((((x < 0) || (y < 0)) || (z < 0)) || (((x >= mapWidth) || (y >= mapHeight)) || (z >= level))) {
            return 253;
        }
        return cells[cellOffset(x, y, z)] + 128;
    }

    /**
     * baseX and baseY are read only after cellToIso has run. entityZ is subtracted from y, so
     * higher entities draw further up the screen.
     */
    public static void setSpriteFrame(int i) {
        cellToIso(cellFlags[i], cellIndex[i]);
        setDrawPosition(baseX + entityOffsetX[i], (baseY + entityOffsetY[i]) - entityZ[i]);
    }

    public static void setDrawPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    public static void setShowCursor(boolean z) {
        audioReady = z;
    }

    /**
     * Copies only the first three values. iArr needs at least three, and fillColor must already be
     * allocated.
     */
    public static void setSavedPos(int[] iArr) {
        fillColor[0] = iArr[0];
        fillColor[1] = iArr[1];
        fillColor[2] = iArr[2];
    }

    /**
     * Resets the source region to the whole image. With null, the old region stays and
     * drawTiledImage draws nothing.
     */
    public static final void setTileImage(Image image) {
        backgroundImage3 = image;
        if (backgroundImage3 != null) {
            clipX = 0;
            clipY = 0;
            clipW = image.getWidth();
            clipH = image.getHeight();
        }
    }

    public static final void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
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
        int startTileX = (x - cameraX >= 0) ? (x - cameraX) / clipW : ((x - cameraX + 1) / clipW) - 1;
        int startTileY = (y - cameraY >= 0) ? (y - cameraY) / clipH : ((y - cameraY + 1) / clipH) - 1;
        int endTileX = (x - cameraX + w - 1 >= 0) ? (x - cameraX + w - 1) / clipW : ((x - cameraX + w - 1 + 1) / clipW) - 1;
        int endTileY = (y - cameraY + h - 1 >= 0) ? (y - cameraY + h - 1) / clipH : ((y - cameraY + h - 1 + 1) / clipH) - 1;

        // Screen position of the first tile
        int sx = ((startTileX * clipW + cameraX) - (x - screenX));
        int sy = ((startTileY * clipH + cameraY) - (y - screenY));

        int currentX = sx;
        int currentY = sy;
        // draw on screen
        for (int j = startTileY; j <= endTileY; j++) {
            for (int i = startTileX; i <= endTileX; i++) {
                // Restrict drawing to the target area
                g.setClip(screenX, screenY, w, h);
                // Clip the tile
                g.clipRect(currentX, currentY, clipW, clipH);

                // Draw the image
                g.drawImage(backgroundImage3, currentX - clipX, currentY - clipY, Graphics.TOP | Graphics.LEFT);

                currentX += clipW;
            }
            currentY += clipH;
            currentX = sx;
        }
    }

    /**
     * Entries are a two-byte big-endian length followed by a body whose first byte is id - 128,
     * and a zero length ends the list. This removes the first entry with a matching id by shifting
     * everything after it, up to the end of the array, down over it. It returns without change
     * when the id is absent, and the last bytes of the array keep their old contents.
     */
    public static void removeEntry(int val, byte[] ptr, int len) {
        int size = 0;
        do {
            size = ((ptr[len] & 0xff) << 8) | ptr[len + 1] & 0xff;
            if (size == 0) {
                return;
            }
            len += 2;
            if (ptr[len] + 128 == val) {
                break;
            }
            len += size;
        } while (true);
        int offset = len + size;
        // The copy lands two bytes before len, so the entry's length field is overwritten too.
        System.arraycopy(ptr, offset, ptr, len - 2, ptr.length - offset);

    }

    /**
     * Writes the cell grid as one entry: a two-byte big-endian length, the id byte, a byte packing
     * the block counts, a byte holding level doubled, then one record per 8 x 8 x 4 block. Any
     * entry already carrying objEntry is removed first. Cells outside whole blocks are not
     * encoded, and cell values 253 and up are left out. Returns the length written into the
     * header, which counts the header itself.
     */
    public static int encodeTileData(int objEntry, byte[] outBuffer, int len) {

        int size = 0;

        // offset = start of the entry
        int offset = len;

        // Remove any existing entries with the same id
        do {

            size = ((outBuffer[len] & 0xff) << 8) | outBuffer[len + 1] & 0xff;

            if (size == 0) {
                break;
            }

            len += 2;

            if (outBuffer[len] + 128 == objEntry) {

                // On a match, step back to the header so removeEntry finds the same entry and
                // shifts the rest down. len then already points at the next entry.
                len -= 2;
                removeEntry(objEntry, outBuffer, len);

            } else {
                len += size;
            }

        } while (true);

        int ki = mapHeight >> 3;
        int kj = mapWidth >> 3;
        int kk = level >> 2;

        // These are strides into cells. szj steps one block of 8 cells along x, szi steps one row,
        // and sz1j steps eight rows. szi is kj * 8 * level, so this walk agrees with cellOffset
        // only while mapWidth is a multiple of 8 and animationFrame equals mapWidth * level. With
        // mapWidth 16 and level 4 the strides are 32, 64 and 512.
        int szj = (level << 3);
        int sz1j = (kj * level << 6);
        int szi = (kj * szj);

        len = offset + 2;

        outBuffer[len++] = (byte) (objEntry - 128);
        // Both block counts share one byte, four bits each, so each must stay below 16, which
        // means map sides under 128 cells.
        outBuffer[len++] = (byte) ((ki << 4) | kj);
        outBuffer[len++] = (byte) (level << 1);

        int j0 = 0;
        int i;

        // Blocks of 8 x 8 x 4 cells
        for (i = 0; i < ki; i++, j0 += sz1j) {

            int i0 = j0;

            for (int j = 0; j < kj; j++, i0 += szj) {

                int k0 = i0;

                for (int k = 0; k < kk; k++, k0 += 4) {

                    // The histogram is cleared for every block because the previous block turned
                    // its entries into write cursors.
                    for (int t = 0; t < 256; t++) {
                        frameSequence[t] = 0;
                    }

                    int ij0 = k0;

                    // Count each value in the block
                    for (int y = 0; y < 8; y++, ij0 += szi) {

                        int ij = ij0;

                        for (int x = 0; x < 8; x++, ij += level) {

                            int val;

                            for (int i1 = 0; i1 < 4; i1++) {
                                // Stored bytes are signed, so adding 128 brings them into 0..255.
                                // Values of 253 and above are not counted.
                                if ((val = cells[ij + i1] + 128) < 253) {
                                    frameSequence[val]++;
                                }
                            }
                        }
                    }

                    int fflen = 0;

                    // Number of distinct values
                    for (int t = 0; t < 256; t++) {
                        if (frameSequence[t] > 0) {
                            fflen++;
                        }
                    }

                    // This is the distinct-value count, stored offset by -128 like the other byte
                    // fields.
                    outBuffer[len++] = (byte) (fflen - 128);

                    if (fflen > 0) {

                        // For each value: value, count, then room for its positions
                        for (int t = 0; t < 256; t++) {
                            if (frameSequence[t] > 0) {
                                outBuffer[len++] = (byte) (t - 128);
                                outBuffer[len++] = (byte) (frameSequence[t] - 128);
                                len += frameSequence[t];
                                // frameSequence turns from a count into a write cursor here: it
                                // now holds the index of the first byte reserved for value t. With
                                // len 40 after reserving 3 bytes, it becomes 37.
                                frameSequence[t] = (short) (len - frameSequence[t]);
                            }
                        }
                    }

                    int fj0 = k0;

                    // Store the packed positions of each value
                    for (int y = 0; y < 8; y++, fj0 += szi) {

                        int fj = fj0;

                        for (int x = 0; x < 8; x++, fj += level) {

                            int val2;

                            for (int i1 = 0; i1 < 4; i1++) {
                                if ((val2 = cells[fj + i1] + 128) < 253) {
                                    // The position byte packs the layer into bits 6-7, the row
                                    // into bits 3-5 and the column into bits 0-2, so layer 2, row
                                    // 5, column 3 gives 171. Both passes skip the same values, so
                                    // each value fills exactly the slots reserved for it.
                                    outBuffer[frameSequence[val2]++] = (byte) ((i1 << 6) | (y << 3) | x);
                                }
                            }
                        }
                    }

                }
            }
        }

        // Total length of the entry
        int rlen = len - offset;

        // The length goes into the two bytes reserved at offset. The two zero bytes after the
        // entry end the list and are not counted.
        outBuffer[offset] = (byte) (rlen >> 8);
        outBuffer[offset + 1] = (byte) (rlen & 0xFF);

        outBuffer[len] = 0;
        outBuffer[len + 1] = 0;

        return rlen;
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
        setClampMargin(0);
        loadRoutes();
        initPieces();
        loadSprite((byte) 4);
        setFont((byte) 4, (byte) 0);
        loadText(1);
        initData();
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
     * state: 1..50 runs updateFade, above 50 runs advanceTransition, and the state switch is
     * skipped that tick.
     */
    public static final void updateState() {
        if (gameState == 19) {
            return;
        }
        if (lastDirection > 0 && lastDirection <= 50) {
            updateFade();
            return;
        }
        if (lastDirection > 50) {
            advanceTransition(false);
            return;
        }


        switch (gameState) {
            case 0:
            case 17:
                tickFade();
                break;
            case 1:
                moveMenuCursor(angleTable);
                updateMenu();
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
                if (counters[0] == maxLevel) {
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
                    coordJ[0] = 0;
                    changeState((byte) 4);
                }
                break;
            }
            case 8:
                if (coordJ[0] > 0) {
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
                    case 0:
                        if (activeSlot >= 0) {
                            difficulty2 -= 1;
                            if (difficulty2 < 0) {
                                difficulty2 = (byte) (menuOptions.length - 1);
                            }
                            needsRedraw2 = true;
                        }
                        break;
                    case 1:
                        if (activeSlot >= 0) {
                            difficulty2 += 1;
                            if (difficulty2 >= menuOptions.length) {
                                difficulty2 = 0;
                            }
                            subState = difficulty2;
                            needsRedraw2 = true;
                        }
                        break;
                    case 4:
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
                if (command == 20) {
                    break;
                }
                // Stepping keys only scroll the list in phases 1 and 2. The list number must match
                // the one renderState draws for the same phase.
                if ((command == 0 || command == 1) && (fadePhase == 1 || fadePhase == 2)) {
                    int n2 = 6;
                    if (difficulty2 != 0) {
                        if (fadePhase == 1) {
                            n2 = 4;
                        } else {
                            n2 = 5;
                        }
                    }
                    moveCursor(n2);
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
                                int[] iValues = itemValues;
                                byte slot = lengths[a];
                                iValues[slot] += pointCosts[a];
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
                                setHidden(activeSlot, false);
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
                    case 0:
                        // fadePhase is set by renderState from fits(). A value of 0 shows the down
                        // arrow, and paging forward is allowed only then.
                        if (subState > 0) {
                            needsRedraw2 = true;
                            --subState;
                        }
                        break;
                    case 1:
                        if (fadePhase == 0) {
                            ++subState;
                            needsRedraw2 = true;
                        }
                        break;
                    case 4:
                    case 17:
                        // difficulty3 5 returns to state 3 instead of state 16.
                        if (difficulty3 == 5) {
                            setSelection((byte) 0, (byte) -1);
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
                    case 0:
                        --subState;
                        if (subState < 1) {
                            subState = 3;
                        }
                        break;
                    case 1:
                        ++subState;
                        if (subState > 3) {
                            subState = 1;
                        }
                        break;
                    case 4:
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
                updateResults();
                break;
        }
    }

    /**
     * Draws the current state. State 19 draws nothing, and lastDirection above 0 draws only the
     * progress bar. States 4 and 8 break out to the shared paintHud at the end; the others return,
     * and states 7 and 13 call paintHud themselves.
     */
    public static final void renderState(Graphics screen) {
        if (gameState == 19) {
            return;
        }
        graphics2 = screen;
        if (lastDirection > 0) {
            drawProgressBar();
            return;
        }
        switch (gameState) {
            case 0:
            case 17:
                drawSplash();
                return;
            case 1:
                drawOptionList();
                return;
            case 2:
                drawMenu(menuItemsB);
                return;
            case 3:
                paintCurrentScreen();
                return;
            case 4:
                setSpriteFrame(coordE[0]);
                render(graphics2);
                if (drawHud) {
                    drawTileLines();
                }
                if (drawOverlay) {
                    drawPieces(graphics2);
                }
                break;
            case 5:
                drawKeys();
                return;
            case 6:
                drawList(0);
                return;
            case 7:
                setSpriteFrame(coordE[0]);
                render(graphics2);
                paintHud();
                if (difficulty2 == 2) {
                    int n2 = textWidthFrom(929);
                    int n3 = textWidthFrom(labelIds[activeSlot]);
                    String str = String.valueOf(activeSlot + 1);
                    int n4 = (screenWidth - (18 + n2) >> 1);
                    setFont((byte) 4, (byte) 0);
                    int n6 = (screenWidth - n3 >> 1) - 10;
                    int n7 = (screenHeight >> 2) - 3 * 10 / 2;
                    drawRoundedBox(n6, n7, n3 + 20, 30);
                    drawCurrentText(screenWidth - n3 >> 1, (screenHeight >> 2) - 10 - 2, labelIds[activeSlot]);
                    // Either way the label after the number starts 9 pixels past n4; a one-digit
                    // number is drawn 4 pixels further right.
                    if (activeSlot < 9) {
                        n4 += 4;
                    }
                    drawText(n4, screenHeight >> 2, str, 20);
                    if (activeSlot >= 9) {
                        n4 += 4;
                    }
                    n4 += 5;
                    drawCurrentText(n4, screenHeight >> 2, 929);
                    drawText(n4 += n2, screenHeight >> 2, String.valueOf(10), 20);
                }
                selectCell((byte) 2, (byte) 0);
                drawParams[0] = subState;
                drawParams[1] = 0;
                drawParams[2] = 0;
                drawSprite(fadePhase, screenHeight >> 1, drawParams);
                return;
            case 8:
                setSpriteFrame(coordE[0]);
                render(graphics2);
                break;
            case 9: {
                // Redraws only after updateState has set needsRedraw2.
                if (!needsRedraw2) {
                    return;
                }
                graphics2.setColor(0, 0, 0);
                graphics2.fillRect(0, 0, screenWidth, screenHeight);
                graphics2.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, 0, 20);
                int[] array = {672, 681};
                int boxW;
                int boxH;
                if (activeSlot < 0) {
                    // The prompt box is 50 high. The list box is (n + 2) * 10 + n * 5 high, so
                    // three options give 65.
                    boxW = maxWidth(array) + 20;
                    boxH = 5 * 10;
                } else {
                    boxW = maxWidth(menuOptions) + 20;
                    boxH = (menuOptions.length + 2) * 10 + menuOptions.length * 5;
                }
                int n2 = screenWidth - boxW >> 1;
                int n3 = screenHeight - boxH - 15 >> 1;
                drawRoundedBox(n2, n3, boxW, boxH);
                drawStatusBar((activeSlot < 0) ? (byte) 12 : 0);
                needsRedraw2 = false;
                setFont((byte) 4, (byte) 0);
                if (activeSlot < 0) {
                    for (int i = 0; i < array.length; ++i) {
                        drawCurrentText(screenWidth - textWidthFrom(array[i]) >> 1, n3 + ((i == 0) ? 10 : 25), array[i]);
                    }
                    return;
                }
                int n6 = 0;
                n3 += 10;
                for (int i = 0; i < menuOptions.length; ++i) {
                    if (i == difficulty2) {
                        n6 = n3;
                    } else {
                        drawCurrentText(screenWidth - textWidthFrom(menuOptions[i]) >> 1, n3, menuOptions[i]);
                    }
                    n3 += 15;
                }
                // Selected entry drawn last in the highlight font
                setFont((byte) 4, (byte) 2);
                drawCurrentText(screenWidth - textWidthFrom(menuOptions[difficulty2]) >> 1, n6, menuOptions[difficulty2]);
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
                int n2 = 1133;
                int n3 = 1532;
                if (difficulty3 == 5) {
                    n2 = 1534;
                    n3 = 1870;
                } else if (gameState == 18) {
                    n2 = 1872;
                    n3 = 2500;
                }
                setFont((byte) 4, (byte) 0);
                boolean more = fits(10, bottomY + 10 - 3, screenWidth - 2 * 8 - 20, screenHeight - 15 - 20 - bottomY, n2, n3 - 1, subState);
                // fits() becomes the flag updateState reads: 0 shows the down arrow and allows the
                // next page.
                fadePhase = (byte) (more ? 1 : 0);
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
                setSpriteFrame(coordE[0]);
                render(graphics2);
                paintHud();
                int n8 = 20 + maxWidth(infoOptions);
                int n9 = (infoOptions.length + 2) * 10 + infoOptions.length * 5;
                int n10 = screenWidth - n8 >> 1;
                int n11 = screenHeight - n9 >> 1;
                drawRoundedBox(n10, n11, n8, n9);
                int n12 = n11 + 10;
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
                    drawCurrentText(screenWidth - textWidthFrom(infoOptions[j]) >> 1, n12, infoOptions[j]);
                    n12 += 15;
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
        paintHud();
    }
}
