import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class RaceCanvas extends GameCanvas implements Runnable
{

    public static final String packNames[] = {
        "cocheF1", "decoracion", "pack", "editor", "f"
    };
    public static final String imageNames[] = {
        "logolq", "portada", "logocom", "portada", "tec", "fondo"
    };
    public static int screenWidth;
    public static int screenHeight;
    public static long elapsedMillis = 0L;
    public static byte command = 20;
    private static boolean enabled2[];
    private static short cellData[];
    private static boolean change = false;
    private static final String hintTexts[];
    public static byte saveData[];
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
    public static int level;
    public static byte cells[];
    public static int scrollX;
    public static byte tileFlags[];
    public static byte charTable[];
    public static short spriteIds[];
    public static byte animFrames[];
    public static short cellFlags[];
    public static short cellIndex[];
    public static short entityZ[];
    private static short bufferB[];
    private static short bufferC[];
    private static short activeTile;
    private static Image tileImage;
    private static Graphics auxGraphics;
    public static int cellX;
    public static int cellY;
    public static int baseX;
    public static int baseY;
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static int highlightColumn;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static Graphics graphics2;
    private static int subState;
    private static byte activeSlot;
    private static byte entityHealth[];
    private static byte entityTimer[];
    private static byte animIndex[];
    private static int coordE[];
    private static byte activeIndex;
    public static final byte dirDx[];
    public static final byte dirDy[];
    private static byte bandStarts[];
    private static int limitA;
    private static int limitB;
    private static int limitC;
    private static int limitD;
    private static int bandStart;
    private static int bandEnd;
    private static int bandOffsets[];
    private static byte lookupY[];
    private static byte lookupZ[];
    private static int animBases[];
    private static int animOffsets[];
    private static byte animData[];
    private static final short routePointers[];
    private static byte lastActionCode;
    public static final int modeWidths[];
    public static final int modeHeights[];
    private static byte editedLevelData[];
    private static byte cycleA;
    private static byte cursorCell;
    private static byte difficulty4;
    private static boolean dirty;
    private static byte collisionBits[];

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
        int end = slot * 19 + 9;
        for(int i = 0; i < 10; i++)
            dest[i] = saveData[end + i];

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

    private static final void handleSubState()
    {
        switch(command)
        {
        case 4: // '\004'
        case 17: // '\021'
        case 18: // '\022'
            switch(subState)
            {
            case 0: // '\0'
                setScreenMode((byte)0, (byte)-1);
                break;

            case 1: // '\001'
                if(dirty)
                    setScreenMode((byte)3, (byte)1);
                else
                    setScreenMode((byte)2, (byte)-1);
                break;

            case 2: // '\002'
                setScreenMode((byte)3, (byte)8);
                break;

            case 3: // '\003'
                setScreenMode((byte)5, (byte)-1);
                changeState((byte)11);
                break;

            case 4: // '\004'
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
            if(command != 20 && command != 17)
                dirty = true;
            switch(command)
            {
            case 0: // '\0'
                // cycleA cycles through 24 to 49, wrapping at both ends.
                if(cycleA == 24)
                    cycleA = 49;
                else
                    cycleA--;
                break;

            case 1: // '\001'
                if(cycleA == 49)
                    cycleA = 24;
                else
                    cycleA++;
                break;

            case 2: // '\002'
                // The cell being left is cleared to -1 before the cursor moves back. Cell 0 can't
                // be cleared this way.
                if(cursorCell > 0)
                {
                    editedLevelData[cursorCell] = -1;
                    cursorCell--;
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                // The cursor stays within 0 to 9, the ten bytes of a row's data.
                if(cursorCell < 9)
                    cursorCell++;
                break;

            case 17: // '\021'
                if(!dirty)
                    setScreenMode((byte)3, (byte)2);
                byte b;
                // Row data is copied only when saveSlot doesn't return -2. The result is then
                // passed on, with -1 shown as 2 and -2 as 3.
                if((b = saveSlot()) != -2)
                {
                    for(int i = 0; i < 10; i++)
                        saveData[activeSlot * 19 + 9 + i] = editedLevelData[i];

                }
                if(b == -1)
                    b = 2;
                else
                if(b == -2)
                    b = 3;
                setScreenMode((byte)3, b);
                break;

            case 18: // '\022'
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
            case 17: // '\021'
                setScreenMode((byte)3, (byte)8);
                break;

            case 18: // '\022'
                if(subState == 4)
                    changeState((byte)16);
                else
                if(subState == 1)
                    setScreenMode((byte)2, (byte)-1);
                break;
            }
        } else
        if(command != 20)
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
            int unused = 0;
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
        case 0: // '\0'
            return 0;

        default:
            if(b < 5)
                return b;
            return (byte)(b + 6);

        case 6: // '\006'
            return 9;

        case 9: // '\t'
            if(difficulty4 <= 1)
                return 15;
            return 17;

        case 5: // '\005'
            return 5;

        case 11: // '\013'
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

    private static final byte tileToSprite(int count)
    {
        // Tiles from limitA up to but not including limitC have no sprite.
        if(count >= limitA && count < limitC)
            return -1;
        switch(spriteIds[count])
        {
        case 1: // '\001'
            return 19;

        case 2: // '\002'
            return 20;

        case 3: // '\003'
            return 21;

        case 4: // '\004'
            return 22;

        case 5: // '\005'
            return 23;

        case 6: // '\006'
            return 2;

        case 7: // '\007'
            return 3;

        case 8: // '\b'
            return 5;

        case 13: // '\r'
            return 9;

        case 14: // '\016'
            return 10;

        case 16: // '\020'
            return 11;

        case 17: // '\021'
            return 12;

        case 19: // '\023'
            return 16;

        case 20: // '\024'
            return 15;

        case 21: // '\025'
            return 13;

        case 23: // '\027'
            return 14;

        case 24: // '\030'
            return 17;

        case 26: // '\032'
            return 18;

        case 27: // '\033'
            return 1;

        case 33: // '!'
            return 7;

        case 34: // '"'
            return 8;

        case 31: // '\037'
        case 35: // '#'
            return 0;

        case 0: // '\0'
            return 4;

        case 32: // ' '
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
        for(int ii = 0; ii < maxSteps; ii++)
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
        boolean flag = false;
        if(cellValue >= 26 && cellValue <= 30)
            flag = true;
        if(cellValue >= 19 && !flag)
            return bandOffsets[cellValue - 19] + direction;
        if(cellValue == 18)
            return 18;
        if(cellValue >= 13 && cellValue <= 17 || flag)
        {
            // For codes 13 to 17 and 26 to 30, directions 2 and 3 fold onto 0 and 1.
            if(direction == 2)
                direction = 0;
            else
            if(direction == 3)
                direction = 1;
        }
        // Codes 26 to 30 are laid out in limitB-sized blocks per direction, starting at limitC.
        if(flag)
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

            return (byte)(band + 19);
        }
        switch(spriteIds[cellValue])
        {
        case 0: // '\0'
            return 1;

        case 1: // '\001'
            return 26;

        case 2: // '\002'
            return 27;

        case 3: // '\003'
            return 28;

        case 4: // '\004'
            return 29;

        case 5: // '\005'
            return 30;

        case 33: // '!'
            return 16;

        case 34: // '"'
            return 17;

        case 6: // '\006'
            return 3;

        case 7: // '\007'
            return 2;

        case 8: // '\b'
            return 18;

        case 13: // '\r'
        case 14: // '\016'
            return 4;

        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
            return 5;

        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
            return 9;

        case 35: // '#'
            return 13;

        case 31: // '\037'
            return 0;

        case 32: // ' '
            return 15;

        case 27: // '\033'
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
        if(cells == null)
            return null;
        int i = 0;
        int tileCode = 255;
        boolean flag = false;
        while(!flag && i < cells.length) 
        {
            // Cells are signed bytes, so adding 128 turns them into tile codes 0 to 255, the range
            // tileCategory expects.
            tileCode = cells[i] + 128;
            if(tileCategory(tileCode) == 0)
                flag = true;
            else
                i++;
        }
        if(!flag)
            return null;
        int result[] = new int[3];
        result[0] = i;
        result[1] = -1;
        result[2] = -1;
        splitCellIndex(i);
        int cycles = cellX;
        int count = cellY;
        byte dir = tileDirection(tileCode);
        byte dx = dirDx[dir];
        byte dy = dirDy[dir];
        // For every direction the three entries step one cell back along it: directions 0 and 1
        // give [cell, cell - d, cell - 2d], and directions 2 and 3 end up, after the swap below,
        // as [cell + d, cell, cell - d].
        if(dir <= 1)
        {
            result[1] = cellIndexAt(cycles - dx, count - dy, 0);
            result[2] = cellIndexAt(cycles - (dx << 1), count - (dy << 1), 0);
        } else
        {
            result[1] = result[0];
            result[0] = cellIndexAt(cycles - dx, count - dy, 0);
            result[2] = cellIndexAt(cycles + dx, count + dy, 0);
        }
        if(dir >= 2)
        {
            i = result[0];
            result[0] = result[2];
            result[2] = i;
        }
        return result;
    }

    private static void drawTileLines()
    {
        int i = 0;
        int k = 0;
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
        for(int count = 0; count < cells.length; count++)
        {
            int cycles;
            if((cycles = cells[count] + 128) >= 253)
                continue;
            byte sprite;
            if((sprite = tileToSprite(cycles)) == -1)
                continue;
            splitCellIndex(count);
            cellToScreen(cellX, cellY);
            int originX = (baseX + cameraX) - 32;
            originX++;
            int originY = baseY + cameraY;
            // These four tile codes are drawn 16 pixels higher.
            if(cycles == 34 || cycles == 15 || cycles == 35 || cycles == 16)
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
                    if((tileFlags[cycles] & 0x40) > 0)
                    {
                        // Mirroring is done within a 64 by 32 tile box.
                        x1 = 64 - x1;
                        x2 = 64 - x2;
                    }
                    if((tileFlags[cycles] & 0x80) > 0)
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
        int length = cells.length;
        for(int i = 0; i < collisionBits.length; i++)
            collisionBits[i] = 0;

        // The outer loop walks rows of `level` cells and spends one bit per row, least significant
        // bit first. More than 256 rows would run past the 32 bytes.
        for(int row = 0; row < length; row += level)
        {
            for(int col = 0; col < level; col++)
            {
                // Only codes up to 88 (byte -40) with animFrames equal to 2 are checked. The first
                // such cell ends the row's scan whether or not it sets the bit.
                if(cells[row + col] <= -40)
                {
                    int cycles = cells[row + col] + 128;
                    if(animFrames[cycles] != 2)
                        continue;
                    short sprite;
                    if((sprite = spriteIds[cycles]) < 13 || sprite > 26)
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
        if(cells == null)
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
                for(int cycles = 1; cycles < 129; cycles <<= 1)
                {
                    if((collisionBits[byteIndex] & cycles) != 0)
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
            snapEntityToCell(coordE[n]);
            int markX = x + cellX * 1;
            int markY = y + cellY * 1;
            // The first entity is marked white and the rest green.
            if(n == 0)
                graphics2.setColor(255, 255, 255);
            else
                graphics2.setColor(0, 255, 0);
            graphics2.drawRect(markX, markY, 1, 1);
        }

    }

}
