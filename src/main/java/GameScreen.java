import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    public static final String[] DATA_FILES = {"cocheF1", "decoracion", "pack", "editor", "f"};
    public static final String[] IMAGE_FILES = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    private static int framesThisSecond = 0;
    private static long elapsedTime = 0L;
    public static byte frameDelay = 20;
    private static short[] valueTable;
    public static boolean paused = false;
    private static byte currentState;
    private static byte nextState = 0;
    public static final int[] TRANSFORMS = {0, 90, 24576, 24666, 8192, 16474, 16384, 8282};
    public static Entry[] entries;
    public static byte language;
    public static boolean soundOn;
    private static final String[] messages;
    private static final String[] labels;
    public static boolean vibrationOn;
    private static int activePlayer;
    private static long elapsedTime2;
    private static long deadline;
    public static boolean[] settings;
    private static Player[] musicPlayers;
    public static RecordStore recordStore;
    public static int cameraX;
    public static int cameraY;
    private static int drawX;
    private static int drawY;
    private static boolean autoCenter;
    private static int clampMargin;
    public static int mapWidth;
    public static int mapHeight;
    public static int level;
    public static int cellCount;
    public static int stride;
    public static byte[] mapData;
    public static int scrollMaxX;
    public static int scrollMinX;
    public static int scrollMaxY;
    public static int scrollMinY;
    public static int contentMinY;
    private static int brightness;
    private static byte[] overlayData;
    private static byte[] overlayColumn;
    private static byte[] enemyData;
    public static byte[] tileFlags;
    public static byte[] tileOffsetX;
    public static byte[] tileOffsetY;
    public static byte[] entityParamX;
    public static byte[] entityParamY;
    public static short[] tileFrame;
    public static byte[] tileSheet;
    public static short[] objectIds;
    public static byte[] objectTypes;
    public static byte[] objectSpeed;
    public static byte[] objectStates;
    public static byte[] objectFlags;
    public static short[] objectX;
    public static short[] objectY;
    public static short[] objectZ;
    public static byte[] objectDirs;
    public static byte[] objectFrames;
    public static byte[] objectTimers;
    public static byte[] objectCounters;
    public static byte[] objectTargets;
    public static byte[] objectValues;
    private static byte[] bufferA;
    private static short[] bufferB;
    private static short[] bufferC;
    private static short[] bufferD;
    private static short activeTile;
    private static int menuIndex;
    private static int layoutX;
    private static int animStep;
    private static int fadeLevel;
    private static int hudTimer;
    private static boolean gameOver;
    private static int rowHeight;
    private static int bannerTop;
    private static int bannerLeft;
    private static int columnCount;
    private static int rightWrapX;
    private static int bufferSize;
    private static int cursorY;
    private static int frameSize;
    private static int pageCount;
    private static int panelY;
    private static int bottomSrcX;
    private static int bottomSrcY;
    private static int bottomW;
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
    private static Graphics auxGraphics;
    private static int menuDepth;
    private static byte[] queuedType;
    private static byte[] queuedSlot;
    private static byte[] queuedHeight;
    private static byte[] queuedTileId;
    private static byte[] queuedOffsetY;
    private static boolean forceRedraw;
    public static int objectCellX;
    public static int objectCellY;
    public static int objectCellZ;
    public static int screenX;
    public static int screenY;
    public static int[] spriteBounds;
    private static int menuBaseX;
    private static int menuBaseY;
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static short[] lookupTable;
    public static int[] spriteParams;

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
                gc.drawImage(tileImage, 0, 0, 20);
            } else {
                gc.drawImage(tileImage, 0, -offsetY, 20);
                gc.drawImage(tileImage, 0, viewHeight - offsetY, 20);
            }
        } else if (lastKey == 0) {
            gc.drawImage(tileImage, -offsetX, 0, 20);
            gc.drawImage(tileImage, viewWidth - offsetX, 0, 20);
        } else {
            gc.drawImage(tileImage, -offsetX, -offsetY, 20);
            gc.setClip(viewWidth - offsetX, 0, offsetX, viewHeight - offsetY);
            gc.drawImage(tileImage, viewWidth - offsetX, -offsetY, 20);
            gc.setClip(0, viewHeight - offsetY, viewWidth - offsetX, offsetY);
            gc.drawImage(tileImage, -offsetX, viewHeight - offsetY, 20);
            gc.setClip(viewWidth - offsetX, viewHeight - offsetY, offsetX, offsetY);
            gc.drawImage(tileImage, viewWidth - offsetX, viewHeight - offsetY, 20);
        }

        gc.setClip(0, 0, viewWidth, viewHeight);
        renderForeground();
        drawOverlay(gc, viewWidth, viewHeight);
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
                    projectCell(queuedType[index], queuedSlot[index]);
                    int x = screenX + tileOffsetX[tile];
                    int y = screenY + 16 + tileOffsetY[tile] - queuedHeight[index] * 16;
                    spriteParams[0] = tileFrame[tile];
                    spriteParams[1] = queuedOffsetY[index];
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

                    spriteParams[2] = transform;
                    spriteParams[3] = -1;
                    selectCell(tileSheet[tile], (byte) 0);
                    computeBounds(spriteParams, spriteBounds);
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
                computeObjectCell(index);
                if (isInBounds(objectCellX, objectCellY, objectCellZ)) {
                    int cell = cellIndex(objectCellX, objectCellY, objectCellZ);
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
            DataInputStream stream;
            (stream = openLevelStream()).skip(2L);
            int count;
            tileFlags = new byte[count = stream.readByte() + 128];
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
                            projectCell(col, row);
                            if (screenX < minX) {
                                minX = screenX;
                            }

                            if (screenX > maxX) {
                                maxX = screenX;
                            }

                            screenY += 32;
                            int top;
                            if ((top = screenY - tileOffsetY[tile] - (layer + getSpriteType(tile)) * 16) < minY) {
                                minY = top;
                            }

                            if (screenY > maxY) {
                                maxY = screenY;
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
            DataInputStream stream;
            (stream = openLevelStream()).skip(stream.readShort());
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

}
