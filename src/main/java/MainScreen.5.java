import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainScreen extends GameCanvas implements Runnable {

    public static final String[] packNames = {"cocheF1","decoracion","pack","editor","f"};
    public static final String[] imageNames = {"logolq","portada","logocom","portada","tec","fondo"};

    public static int screenWidth;
    private static boolean running2 = true;

    public static long elapsedMillis = 0L;
    private static long elapsedTime = 0L;

    public static byte command = 20;

    private static boolean[] enabled2;
    public static boolean debugMode = false;
    private static byte phase = 0;

    public static byte[] currentText;

    public static int deltaTime;
    public static int cameraY2;

    public static byte[] tileFlags;
    public static byte[] CharsDefinition;
    public static byte[] OffsetYMap;
    public static byte[] DefinitionCharMap;
    public static short[] spriteIds;
    public static byte[] OffsetXMap;

    public static byte[] senal;
    public static byte[] objectAttrs;
    public static byte[] objectFrame;
    public static byte[] objectFlags;
    public static short[] objectValues;

    private static int bottomSrcY;
    private static int bottomW;

    private static Graphics auxGraphics;

    private static byte gameState;
    private static byte animState;

    public static final int[] itemsPickup;

    public static byte difficulty2;

    public static boolean enemiesActive;
    public static boolean obstacleActive;

    private static byte flagBits;
    private static byte levelCount;
    private static byte[] dirs;
    private static byte[] entityHealth;
    private static byte[] entityTimer;
    private static byte[] animIndex;
    private static int[] coordA;
    private static int[] coordB;
    private static int[] coordC;
    private static int[] cellTypes;
    private static int[] coordE;
    private static boolean[] entityAlert;
    private static int[] coordJ;
    private static byte[] entityRangeIndex;
    private static int[] cooldowns;
    private static int baseSpeed;
    private static int maxCooldown;
    private static boolean[] activeFlags;
    private static byte activeIndex;
    private static byte[] entityMode;
    private static int[] ageCounts;
    private static byte[] lengths;
    private static int focusIndex;
    public static final int[] rotateKeys;

    private static int difficulty;

    private static final int[] fixedTable;
    public static final byte[] dirDx;
    public static final byte[] dirDy;

    private static int limitC;
    private static int limitD;
    private static int[] animOffsets;
    private static byte[] animData;
    public static boolean chimeOn;
    public static boolean chimeArmed;

    private static final void handleKey(int index, int action) {
        byte b = dirs[index];
        int focused = 0;
        if (focusIndex == index) focused = 1;
        // Rotate keys swap the direction pairs 0/1 and 2/3. Keys from index 6 on also add 2 mod 4,
        // so both can apply, taking 0 to 1 and then to 3.
        if (isInRotateSet(action)) {
            if((b & 0x01) == 0) b++;
            else b--;
        }
        if (isInRotateSetTail(action)) {
            b = (byte)((b + 2) & 3);
        }
        // Only actions in limitC..limitD reach this table. A focused entity with timer 3 takes the
        // extra moves, and several cases clear activeFlags and drop focus.
        if (action >= limitC && action <= limitD) {
            switch (action) {
                case 106:
                    if (focused != 0 && entityTimer[index] == 3 && b == 0) {
                        b = 1;
                    } else if (b == 3) {
                        b = 2;
                        activeFlags[index] = false;
                        if (focusIndex == index) focusIndex = -1;
                    }
                    break;
                case 107:
                    if (b == 1) {
                        b = 0;
                    } else if (b == 2) {
                        b = 3;
                    }
                    break;
                case 109:
                    if (b == 0) {
                        b = 3;
                    } else if (b == 1) {
                        b = 2;
                    }
                    break;
                case 110:
                    if (b == 3) {
                        b = 0;
                        activeFlags[index] = false;
                        if (focusIndex == index) focusIndex = -1;
                    } else if (focused != 0 && entityTimer[index] == 3 && b == 2) {
                        b = 1;
                    }
                    break;
                case 111:
                    if (focused != 0
                            && entityTimer[index] == 3
                            && b == 1) {
                        b = 0;
                    } else if (b == 2) {
                        b = 3;
                        activeFlags[index] = false;
                        if (focusIndex == index) focusIndex = -1;
                    }
                    break;
                case 112:
                    if (b == 0) {
                        b = 1;
                    } else if (b == 3) {
                        b = 2;
                    }
                    break;
                case 114:
                    if (b == 1) {
                        b = 2;
                    }
                    else if (b == 0) {
                        b = 3;
                    }
                    break;
                case 115:
                    if (b == 2) {
                        b = 1;
                        activeFlags[index] = false;
                        if (focusIndex == index) focusIndex = -1;
                    } else if (focused != 0
                            && entityTimer[index] == 3
                            && b == 3) {
                        b = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        dirs[index] = b;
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
        if (focusIndex == index) focused = 1;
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
        int[] src2 = {-1, -1};
        int[] dst = {-1, -1};
        if (canMoveThrough(eIdx)) {
            src2[0] = animData[idx];
            src2[1] = animData[idx + 1];
            dst[0]  = animData[idx + 2];
            dst[1]  = animData[idx + 3];
        } else {
            dst[0]  = animData[idx];
            dst[1]  = animData[idx + 1];
            src2[0] = animData[idx + 2];
            src2[1] = animData[idx + 3];
        }
        // Flag 0x40 mirrors both x values about 64, and a clear 0x80 mirrors both y values about
        // 32. tileFlags is indexed by the cell type, not by the entity.
        if ((tileFlags[cellTypes[eIdx]] & 0x40) > 0) {
            src2[0] = (64 - src2[0]);
            dst[0]  = (64 - dst[0]);
        }
        if ((tileFlags[cellTypes[eIdx]] & 0x80) == 0) {
            src2[1] = (32 - src2[1]);
            dst[1]  = (32 - dst[1]);
        }
        int dx = (dst[0] - src2[0]);
        int dy = (dst[1] - src2[1]);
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
        dx = (1000 * (int)(Math.abs(dx)));
        int dyAbs = (int)(Math.abs(dy));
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
        objectFlags[coordE[eIdx]] &= ~1;
        if (facing >= 0x10 && facing <= 0x13) {
            tilePattern -= 7;
        } else if (facing >= 0x14 && facing <= 0x17) {
            objectFlags[coordE[eIdx]] |= 0x01;
            tilePattern -= 11;
        } else if (tilePattern >= 0x9 && tilePattern <= 0xf) {
            objectFlags[coordE[eIdx]] |= 0x01;
            tilePattern = 16 - tilePattern;
        }
        objectFrame[coordE[eIdx]] = (byte)tilePattern;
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
        // Any sortType other than 0, 2 or 3 sorts by itemsPickup.
        int[] values = (sortType == 0) ? ageCounts : itemsPickup;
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
     * way handleKey does. Bit 1 means a cell of allowed type whose speedForType(spriteIds[tile])
     * is at most coordJ[0]. Bit 2 means a category 1 cell was reached first, and bit 4 means a
     * category 26 or 30 cell matching the direction was reached first. Bits 2 and 4 exclude each
     * other. Categories 27 and 29 return 0 at once.
     */
    private static final byte probeAhead(byte steps, byte eIdx) {
        int cx = coordA[eIdx];
        int cz = coordB[eIdx];
        int layer = coordC[eIdx] - 1;
        byte result = 0;
        boolean solidA = false;
        int tile = getCell(cx, cz, layer);
        // Cells of 253 and above switch to the other layer
        if (tile >= 253) {
            // Only layers 0 and 2 swap; any other layer goes to 0.
            layer = (layer == 0) ? 2 : 0;
            tile = getCell(cx, cz, layer);
        }
        byte attr = tileCategory(tile);
        int dir = dirs[eIdx];
        boolean horiz = (dir & 0x01) == 0;
        if (attr >= 27 && attr <= 29) {
            if (attr != 28) {
                return 0;
            }
            // On category 28 the probe starts one cell to the side: cz moves when the direction is
            // even, cx when it is odd.
            if (horiz) {
                cz++;
            } else {
                cx++;
            }
            tile = getCell(cx, cz, layer);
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
            if (isAllowedType(tile) && coordJ[0] >= speedForType(spriteIds[tile])) {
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
            cz += dirDy[dir];
            tile = getCell(cx, cz, layer);
            if (tile >= 253) {
                layer = (layer == 0) ? 2 : 0;
                tile = getCell(cx, cz, layer);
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
                coordA[active] + dirDx[dir],
                coordB[active] + dirDy[dir],
                0);
        byte type = tileCategory(tile);
        if (((dir <= 1 && type == 26)
                || (dir >= 0 && type == 30))) {
            boolean solidA = isSolid(cellTypes[active]);
            boolean solidB = isSolid(tile);
            boolean same = solidA == solidB;
            int eg = entityTimer[active] & 0x01;
            if ((eg == 1 && !same) || (eg == 0 && same)) {
                return 1;
            }
            if (focusIndex != -1) return 1;
            return 0;
        }
        return -1;
    }

    /**
     * Only the focused entity can be in combat, and only on categories 27 to 29.
     */
    private static final boolean isInCombat(int active) {
        if (focusIndex != active) return false;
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
                coordA[active] + dirDx[dir],
                coordB[active] + dirDy[dir],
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
                coordA[active] - dirDx[dir],
                coordB[active] - dirDy[dir],
                0);
        if(tileCategory(tile) != 28) return false;
        else return true;
    }

    /**
     * updatePlayerTimer runs after every command, including those that change state.
     */
    private static final void updateStage() {
        switch(command) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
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
        int fps = (int)elapsedMillis;
        if (fps > 66) {
            if (fps > 132) fps = 132;
            // Shift binds looser than multiply, so this is (rate * ms * 992) >> 16, about rate *
            // ms / 66. With rate 93, 67 ms gives 94, 100 ms gives 140, and the 132 ms cap gives
            // 185.
            return rate * (fps * 992) >> 16;
        }
        return rate;
    }

    private static void updatePlayerTimer() {
        boolean inCombat = isInCombat(0);
        int keyState = getKeyState(4);
        // chimeArmed stays set until updateStage clears it, so this reset to 0 happens once per
        // arming.
        if (inCombat && isAtEdge(0) && !chimeArmed) {
            chimeArmed = true;
            coordJ[0] = 0;
            chimeOn = true;
        }
        if (inCombat && keyState == 0) {
            chimeOn = false;
        }
        // A key state above 1 cancels combat unless chimeOn is set.
        if (keyState > 1 && !chimeOn) inCombat = false;
        if (entityMode[0] == 0 || entityMode[0] == 2 || entityMode[0] == 5) {
            if (keyState > 1 && !inCombat) {
                // The meter settles at 1488, or at 2977 while obstacleActive is set or a cooldown
                // runs; above the limit it decays.
                int limit = (obstacleActive || cooldowns[0] > 0) ? 2977 : 1488;
                if (coordJ[0] > limit) {
                    coordJ[0] -= scaleByTime(93);
                } else {
                    // drain is coordJ/32 plus 11 scaled by cooldowns[0] / maxCooldown, so
                    // maxCooldown must be nonzero. With coordJ 1024 and no cooldown, drain is 32
                    // and the step is 61. Near 2977 with a cooldown the drain can pass 93, so the
                    // step turns negative.
                    int drain = (coordJ[0] >> 5)
                            + ((11 * ((cooldowns[0] << 8) / maxCooldown)) >> 8);
                    coordJ[0] += scaleByTime(93 - drain);
                    if (coordJ[0] > limit) coordJ[0] = limit;
                }
            } else {
                if (isAtEdge(0) && !chimeArmed) {
                    coordJ[0] = 0;
                    chimeOn = true;
                }
                coordJ[0] -= scaleByTime(93);
                if (coordJ[0] < 0) coordJ[0] = 0;
            }
        }
    }

    private static final void updateEnemies(boolean notRespawned) {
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
                if (focusIndex == i) inCombat = false;
            }
            if (notRespawned
                    && enemiesActive
                    && !inCombat
                    && (entityMode[i] == 0 || entityMode[i] == 2 || entityMode[i] == 5)) {
                int limit = (cooldowns[i] > 0) ? fixedTable[entityRangeIndex[i]] : 1488;
                if (coordJ[i] > limit) {
                    coordJ[i] -= scaleByTime(93);
                } else {
                    drain = (coordJ[i] >> 5)
                            + ((11 * ((cooldowns[i] << 8) / maxCooldown)) >> 8);
                    coordJ[i] += scaleByTime(93 - drain);
                    if (coordJ[i] > limit) coordJ[i] = limit;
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
                if (coordJ[i] == 0 && focusIndex == i && !atEdge) {
                    coordJ[i] = 1488;
                }
                coordJ[i] -= scaleByTime(93);
                if (atEdge) coordJ[i] = 0;
                if (coordJ[i] < 0) coordJ[i] = 0;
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
        int filled = (coordJ[0] * 22) >> 8;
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

}
