import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
    public static final String[] packNames =
    {
        "cocheF1", "decoracion", "pack", "editor", "f"
    };
    public static final String[] imageNames =
    {
        "logolq", "portada", "logocom", "portada", "tec", "fondo"
    };
    public static int screenWidth;
    public static int screenHeight;
    private static boolean running2 = true;
    private static long startTime = 0L;
    private static long elapsedTime = 0L;
    private static Random random;
    public static byte command = 20;
    private static boolean[] enabled2;
    private static short[] cellData;
    private static byte mode;
    private static byte phase = 0;
    public static byte[] currentText;
    public static boolean[] flipFlags;
    public static byte[] saveData;
    public static int cameraY;
    public static int level;
    public static int frameSize;
    public static int pageCount;
    public static byte[] cells;
    public static int cameraY2;
    public static byte[] tileFlags;
    public static byte[] itemData;
    public static byte[] anchorOffsetX;
    public static short[] spriteIds;
    public static byte[] objectFrame;
    public static short[] cellFlags;
    public static short[] cellIndex;
    public static short[] entityZ;
    public static byte[] entityHeight;
    public static byte[] entityOffsetX;
    public static byte[] entityOffsetY;
    private static short activeTile;
    private static int bufferSize;
    private static int cursorY;
    private static int panelY;
    private static int cursorX;
    private static int panelWidth;
    private static int panelHeight;
    private static Graphics auxGraphics;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int lookupX;
    public static int lookupY2;
    public static int lookupZ2;
    public static int baseX;
    public static int baseY;
    private static byte gameState;
    private static int fadePhase;
    private static int focusIndex;
    private static boolean needsRedraw2;
    public static byte difficulty2;
    public static int maxLevel;
    private static byte activeSlot;
    private static int bestScore;
    private static int[] pathX;
    private static boolean animating;
    public static boolean bonusActive;
    public static boolean gridOn;
    private static byte[] indexTable;
    private static byte[] dirs;
    private static byte[] entityHealth;
    private static byte[] entityTimer;
    private static byte[] animIndex;
    private static byte[] segmentPos;
    private static byte[] segmentLen;
    private static int[] pieceX;
    private static int[] pieceY;
    private static int[] pieceZ;
    private static int[] cellTypes;
    private static int[] pieceObject;
    private static boolean[] entityAlert;
    private static int[] pieceSpeed;
    private static byte[] entityRangeIndex;
    private static int[] cooldowns;
    private static int maxCooldown;
    private static int cooldownStep;
    private static boolean[] activeFlags;
    private static byte activeIndex;
    private static byte[] entityMode;
    private static int[] ageCounts;
    private static int[] prevX;
    private static int[] prevY;
    private static byte[] counters;
    private static int[] bestTimes;
    private static int[] lapTime;
    private static int[] totalTime;
    private static byte[] lengths;
    private static byte[] animTimers;
    private static byte[] slideDir;
    private static int selectedPiece;
    private static final int[] fixedTable;
    public static final byte[] dirDeltaX;
    public static final byte[] dirDeltaY;
    private static int[] animBases;
    private static int[] animOffsets;
    private static byte[] animData;
    private static int wanderState;
    private static int wanderDelay;
    private static int direction;
    private static int wanderX;
    private static int wanderY;
    private static final int[] frameX;
    private static final int[] frameY;
    private static final int[] stepX;
    private static final int[] stepW;
    private static byte[] jitterTable;
    private static final int[] blockedTypes;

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
            drawFrames(wanderX, wanderY, offsets);
        }
    }

    private static void moveMenuCursor(int[] items)
    {
        if (command == 0){
            focusIndex--;
            if (focusIndex < 0){
                focusIndex = (byte)(items.length - 1);
            }
            needsRedraw2 = true;
        }else if (command == 1){
            focusIndex++;
            if (focusIndex >= items.length){
                focusIndex = 0;
            }
            needsRedraw2 = true;
        }
    }

    private static void drawMenu(int[] items)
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
            if (i == focusIndex){
                // The focused item is skipped here and drawn last in the highlight style. Entries
                // of -1 leave a blank row, but if focused they are still drawn.
                continue;
            }
            if (items[i] == -1){
                continue;
            }
            int textX = (screenWidth - textWidthFrom(items[i])) >> 1;
            drawSprite(textX, textY + 15*i, items[i]);
        }
        setFont((byte)4, (byte)2);
        int highlightX = (screenWidth - textWidthFrom(items[focusIndex])) >> 1;
        drawSprite(highlightX, textY + 15*focusIndex, items[focusIndex]);
        needsRedraw2 = false;
    }

    private static void handleMenuSelect()
    {
        matchCheatCode(command);
        // Commands 4, 17 and 18 all confirm. Focus 0, 1 and 2 lead to states 4, 13 and 16, and
        // other entries do nothing.
        switch (command){
            case 4:
            case 17:
            case 18:
                switch (focusIndex){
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
        counters = new byte[6];
        prevX = new int[6];
        prevY = new int[6];
        lapTime = new int[6];
        totalTime = new int[6];
        lengths = new byte[6];
        bestTimes = new int[12];
        for (int i = 0; i < bestTimes.length; i++){
            // Integer.MAX_VALUE means no time yet, so the first real lap always beats it.
            bestTimes[i] = 0x7fffffff;
        }
        for (int i = 0; i < 6; i++){
            // -1 marks a slot with no sprite until spawnPiece fills it.
            entityHealth[i] = -1;
        }
        // scale the contact point offsets by 47644/65536
        int energy = 47644;
        for (int i = 0; i < jitterTable.length; i++){
            jitterTable[i] = (byte)((jitterTable[i]*energy) >> 16);
        }
    }

    private static final void spawnPiece(byte piece, int location, int speed, int altLocation)
    {
        splitCellIndex(location);
        setPixelFromCell(cellX, cellY, cellZ);
        pieceX[piece] = cellX;
        pieceY[piece] = cellY;
        pieceZ[piece] = cellZ + 1;
        // Cells are signed bytes, so adding 128 maps them to 0..255.
        cellTypes[piece] = cells[location] + 128;
        dirs[piece] = tileDirection(cells[altLocation] + 128);
        entityTimer[piece] = (byte)(speed & 1);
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
        counters[piece] = (byte)((speed <= 1)? 0 : -1);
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
                        if ((entityMode[i] == 0) && ((bonusActive == false) || (i != 0))){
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
                        if ((entityMode[j] == 0) && ((bonusActive == false) || (j != 0))){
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
                animTimers[i] = 0;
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
        if (onTick == false){
            return;
        }
        for (int i = 0; i < activeIndex; i++){
            // Laps are counted only on frames where the piece changed cell. They count when the
            // new cell's ground tile matches pathX[0] or isBlocked reports true, and the counter
            // stops at maxLevel.
            if ((prevX[i] != pieceX[i]) || (prevY[i] != pieceY[i])){
                ageCounts[i]++;
                if ((cellIndexAt(pieceX[i], pieceY[i], 0) != pathX[0]) && (isBlocked(i) == false)){
                    continue;
                }
                if (i == 0){
                    recordScore();
                }
                if (counters[i] < maxLevel){
                    counters[i]++;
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
        // Pieces spawned with speed above 1 start at -1, so the first pass over the line is not
        // recorded.
        if (counters[0] < 0){
            return;
        }
        if (difficulty2 == 0){
            // counters[0] indexes the 12-entry bestTimes table, so maxLevel must stay within it.
            bestTimes[counters[0]] = lapTime[0];
        }
        int offset;
        // Slots below 10 are 4-byte ints from offset 395, e.g. slot 3 at 407. Higher slots become
        // a row index into 19-byte rows from offset 5, e.g. row 2 at 43. activeSlot keeps that row
        // index afterwards.
        if (activeSlot < 10){
            offset = 395 + (activeSlot << 2);
        }else{
            activeSlot = findRowIndex((byte)(activeSlot - 10));
            offset = activeSlot*19 + 5;
        }
        int threshold = readInt(saveData, offset);
        if (lapTime[0] < threshold){
            bestScore = lapTime[0];
            writeInt(bestScore, saveData, offset);
            animating = true;
            fadePhase = 0;
        }
        // The lap timer keeps running on the last counted lap instead of restarting.
        if (counters[0] < (maxLevel - 1)){
            lapTime[0] = 0;
        }
    }

    private static void drawPieces(Graphics g)
    {
        g.setColor(255, 0, 0);
        for (int i = 0; i < activeIndex; i++){
            int pieceId = pieceObject[i];
            projectEntity(pieceId);
            int offset = objectFrame[pieceId] << 2;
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

    private static void movePiece(byte piece, boolean checkEnemies)
    {
        int energy = scaleByTime(pieceSpeed[piece]) >> 8;
        if (energy <= 0){
            return;
        }
        int oldFrame = objectFrame[pieceObject[piece]];
        boolean flipOld = isActive(pieceObject[piece]);
        // pieceSpeed carries 8 fraction bits, so 1488 moves 5 pixels per frame (if scaleByTime
        // leaves it unchanged), and anything below 256 moves nothing. segmentPos is a byte, so a
        // segment length plus one frame's step must stay below 128.
        segmentPos[piece] += energy;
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
                if ((checkEnemies) && oldType && (isAllowedType(cellTypes[piece])) && (pieceSpeed[piece] >= speedForType(spriteIds[cellTypes[piece]])) && (gridOn == false)){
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
            int energy = pieceSpeed[piece] >> 8;
            int id = pieceObject[piece];
            moveBy(id, slideDir[piece], energy);
            animTimers[piece] = (byte)((animTimers[piece] + 1)&0xf);
            setSpriteFrame(animTimers[piece], (byte)piece);
        }
    }

    private static boolean isBlockedType(int type)
    {
        for (int i = 0; i < blockedTypes.length; i++){
            if (spriteIds[type] == blockedTypes[i]){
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
        if (entityZ[pieceObject[one]] != entityZ[pieceObject[two]]){
            return false;
        }
        projectEntity(pieceObject[one]);
        // projectEntity overwrites baseX and baseY, so the first piece's values are copied before
        // the second call.
        int baseX1 = baseX;
        int baseY1 = baseY;
        int off = objectFrame[pieceObject[one]] << 2;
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
        int off2 = objectFrame[pieceObject[two]] << 2;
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
        int offX = -1*33 + coords[0];
        int offY = -1*16 + coords[1];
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
        cellFlags[pieceObject[piece]] = (short) lookupX;
        cellIndex[pieceObject[piece]] = (short) lookupY2;
        entityZ[pieceObject[piece]] = (short) lookupZ2;
        entityOffsetX[pieceObject[piece]] = (byte) offX;
        entityOffsetY[pieceObject[piece]] = (byte)(offY + 16);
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
        x += dirDeltaX[dirs[piece]];
        y += dirDeltaY[dirs[piece]];
        type = getCell(x, y, z - 1);
        if (type >= 253){
            type = getCell(x, y, (z == 1)? 2 : 0);
        }
        category = tileCategory(type);
        boolean blockedB = (category == 15) || (category == 17) || (category == 16);
        // switch level when moving onto or off a ramp
        if ((blockedA == false) && blockedB){
            z = (z == 1)? 3 : 1;
        }
        if (blockedA && (blockedB == false)){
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
        animIndex[piece] = (byte)(animIndex[piece] + ((forward == true)?1 : -1));
        int limit = animData[animBases[piece]] - 1;
        if ((animIndex[piece] < 0) || (animIndex[piece] >= limit)){
            animIndex[piece] = 0;
            return -1;
        }
        segmentLen[piece] = routeSpan(piece);
        // An overflow longer than the next segment skips one more segment. For example, distance 9
        // against a span of 6 lands 3 into the segment after. Only one such skip is made.
        if (segmentLen[piece] < distance){
            animIndex[piece] = (byte)(animIndex[piece] + ((forward == true)?1 : -1));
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
}
