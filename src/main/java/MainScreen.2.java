import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class MainScreen extends GameCanvas implements Runnable{

	public final static String[] packNames={
		"cocheF1",
		"decoracion",
		"pack",
		"editor",
		"f"
	};
	public final static String[] imageNames={
		"logolq",
		"portada",
		"logocom",
		"portada",
		"tec",
		"fondo"
	};
	private static long elapsedTime = 0L;
	private static boolean[] enabled2;
	private static short[] cellData;
	private static Graphics graphics;
	private static byte phase=0;
	private static final String[] hintTexts;
	private static int activePlayer;
	private static Player[] musicPlayers;
	public static RecordStore recordStore;
	public static byte[] saveData;

	public static int cameraX, cameraY;
	private static int drawX, drawY, clampMargin;
	public static int mapWidth,mapHeight, level,cameraY2, animationFrame;
	public static byte[] cells;
	private static int lastLevel, brightness;
	private static byte[] overlayData, overlayColumn, enemyData;
	public static byte[] tileFlags, charTable;
	public static byte[] itemData, anchorOffsetX,anchorOffsetY;  
	public static short[] spriteIds;
	public static byte[] animFrames;
	public static short[] cellMarks;
	public static byte[] objectKind,bonusData,objectFrame,entityFlags;
	public static short[] cellFlags, cellIndex,entityZ;
	public static byte[] entityShiftX,entityShiftY,entityHeight,entityOffsetX,entityOffsetY,entityPriority;
	private static short[] bufferB, bufferC, bufferD;
	private static short activeTile;
	public static int cellX, cellY, cellZ, lookupX,lookupY2,lookupZ2,baseX,baseY;
	public static int[] flashColors;
	private static int[] clearColor;
	private static boolean audioReady;
	private static int[] fillColor;
	private static int highlightColumn;
	private static Image backgroundImage3;
	public static int[] drawParams;
	
	/**
	 * overlayData uses the same tile - 128 encoding, and values from 125 up are never drawn.
	 */
	private static void resetTileFlags() { 	
		// 127 marks a cell without a tile
		for(int i5=0;i5<cells.length;i5++){
			cells[i5]=(byte) (127);
		}
		for(int i5=0;i5<overlayData.length;i5++){
			overlayData[i5]=(byte) (127);
		}
	}

	private static void markFullRows() { // mark columns of cells that hold no tile at all
		int rowStart = 0;
		for (int row = 0; row < cameraY2; row++) {
			boolean isFull = true;
			for (int col = 0; col < level; col++) {
				if (cells[rowStart + col] != 127) {
					isFull = false;
					break;
				}
			}
			// 125 is still not drawable, so renderers skip these cells and fillTilesIfEmpty treats
			// them as empty.
			if (isFull) {
				// Replace the empty marker of the whole column by 125
				for (int col = 0; col < level; col++) {
					cells[rowStart + col] = (byte) (125);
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
		int cellStep = level - animationFrame;
		// cellPos moves by level per column and by animationFrame per row, while overlayPos holds
		// one byte per cell with row stride mapWidth. cellStep and overlayStep move both one
		// column right and one row up at once.
		int cellPos = row * animationFrame + col * level;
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
						if ((cellValue = cells[cellPos + z]) < 125) {
							int spriteIndex = cellValue + 128;
							if (spriteIds[spriteIndex] >= 0) {
								int baseY16 = 16 * z;
								int spriteDrawX = screenX + charTable[spriteIndex];
								int spriteDrawY = screenY + itemData[spriteIndex] - baseY16;
								drawParams[0] = spriteIds[spriteIndex];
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
								if (currentBank != (currentBank = animFrames[spriteIndex])) {
									selectCell(currentBank, (byte) 0);
								}
								
								computeBounds(drawParams, flashColors);
								int objX = spriteDrawX - flashColors[2];
								int objY = spriteDrawY - flashColors[3];
								if (objX < clipRight && objY < clipBottom && objX + flashColors[0] > clipX
										&& objY + flashColors[1] > clipY) {
									g.setClip(clipX, clipY, w, h);
								    drawSprite(spriteDrawX, spriteDrawY, drawParams);
								}
							}
						}
						if ((cellValue = overlayData[overlayPos]) < 125) {
							if (z == overlayColumn[overlayPos]) {
								int spriteIndex = cellValue + 128;
								if (spriteIds[spriteIndex] >= 0) {
									int baseY16 = 16 * z;
									int spriteDrawX = screenX + charTable[spriteIndex];
									int spriteDrawY = screenY + itemData[spriteIndex] - baseY16;
									drawParams[0] = spriteIds[spriteIndex];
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
									if (currentBank != (currentBank = animFrames[spriteIndex])) {
										selectCell(currentBank, (byte) 0);
									}
									
									computeBounds(drawParams, flashColors);
									int objX = spriteDrawX - flashColors[2];
									int objY = spriteDrawY - flashColors[3];
									if (objX < clipRight && objY < clipBottom && objX + flashColors[0] > clipX
											&& objY + flashColors[1] > clipY) {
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
				cellPos = lineCellPos + animationFrame;
				overlayPos = lineOverlayPos + mapWidth;
				screenX -= 32;
			}
		}
	}

	/**
	 * Collects at most 30 entities that have bit 16, a non-negative cellMarks and bit 4 clear,
	 * keeps their position without camera, and sorts them into draw order, lower entityPriority
	 * first.
	 */
	private static void sortVisibleEntities() {
		activeTile = 0;
		for (int entity = 0; entity < 30 && activeTile < 30; entity++) {
			if ((entityFlags[entity] & 16) != 0 && cellMarks[entity] >= 0 && (entityFlags[entity] & 4) <= 0) {
				// Bit-64 entities are sorted by the position of their snapped cell, not their
				// exact position.
				if ((entityFlags[entity] & 64) > 0) {
					snapEntityToCell(entity);
					cellToScreen(cellX, cellY);
					bufferB[activeTile] = (short) entity;
					bufferC[activeTile] = (short) baseX;
					bufferD[activeTile] = (short) baseY;
					activeTile++;
				} else {
					cellToIso(cellFlags[entity], cellIndex[entity]);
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
				byte priority = entityPriority[bufferB[j]];
				byte bestPriority = entityPriority[bufferB[best]];
				if (priority < bestPriority) {
					best = j;
				} else if (priority == bestPriority) {
					int dy = bufferD[j] - bufferD[best];
					int distance = dy < 0 ? -dy : dy;
					// For entities within 16 px on screen, height decides. The lower one goes
					// first when their height spans (entityHeight cells of 16) don't overlap, and
					// the higher one goes first when they do.
					if (distance < 16) {
						int dz = entityZ[bufferB[j]] - entityZ[bufferB[best]];
						if (dz > 0) {
							if (entityZ[bufferB[best]] + entityHeight[bufferB[best]] * 16 > entityZ[bufferB[j]]) {
								best = j;
							}
							continue;
						}

						if (dz < 0) {
							if (entityZ[bufferB[j]] + entityHeight[bufferB[j]] * 16 > entityZ[bufferB[best]]) {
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
						if (bufferD[j] + entityZ[bufferB[j]] < bufferD[best] + entityZ[bufferB[best]]) {
							best = j;
						} else if (bufferD[j] + entityZ[bufferB[j]] == bufferD[best] + entityZ[bufferB[best]]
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
			if ((entityFlags[entity] & 64) > 0) {
				cellToIso(cellFlags[entity], cellIndex[entity]);
				bufferC[i] = (short) baseX;
				bufferD[i] = (short) baseY;
			}
		}

	}

	private static void drawEntities(Graphics g, int screenW, int screenH) {
		for (int i = 0; i < activeTile; i++) {
			short entity = bufferB[i];
			selectCell(objectKind[entity], bonusData[entity]);
			int x = bufferC[i] + entityOffsetX[entity] + cameraX;
			int y = bufferD[i] + entityOffsetY[entity] + cameraY - entityZ[entity];
			// Shifts are stored as signed bytes, and adding 128 gives 0..255. For example, shiftX
			// 5 and shiftY 2 move the sprite 3 px right and 2 + 1 + 1 = 4 px down, the extra pixel
			// coming from the odd shiftX.
			int shiftX = entityShiftX[entity] + 128;
			int shiftY = entityShiftY[entity] + 128;
			int spriteDrawX = x + (shiftX - shiftY);
			int spriteDrawY = y + ((shiftX >> 1) + (shiftY >> 1));
			if ((shiftX & 1) > 0) {
				spriteDrawY++;
			}
			if ((entityFlags[entity] & 8) <= 0) {
				drawParams[0] = cellMarks[entity];
				drawParams[1] = objectFrame[entity];
				byte flags = entityFlags[entity];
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
			// flashColors[0] and [1] serve as the sprite's width and height, and [2] and [3] as
			// its anchor offset. Sprites wholly off screen are skipped.
			computeBounds(drawParams, flashColors);
			int boundsW = flashColors[0];
			int boundsH = flashColors[1];
			int left = spriteDrawX - flashColors[2];
			int top = spriteDrawY - flashColors[3];
			if (left < screenW && top < screenH && left + boundsW > 0 && top + boundsH > 0) {
				g.setClip(0, 0, screenW, screenH);
				drawSprite(spriteDrawX, spriteDrawY, drawParams);
				if ((entityFlags[entity] & 32) <= 0) {
					// redraw the map tiles that lie in front of the entity
					drawSpriteBlock(g, screenW, screenH, left, top, boundsW, boundsH, cellFlags[entity],
							cellIndex[entity], entityZ[entity], shiftX, shiftY, entityHeight[entity] * 16);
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
		int cellPos = row * animationFrame + col * level;
		int cellStep = level - animationFrame;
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
						if ((cellValue = cells[cellPos + z]) < 125) {
							int spriteIndex = cellValue + 128;
		                    if (spriteIds[spriteIndex] >= 0 && (tileFlags[spriteIndex] & 8) <= 0) {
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
		                            int spriteDrawX = screenX + charTable[spriteIndex];
		                            int spriteDrawY = screenY + itemData[spriteIndex] - baseZ;
		                            drawParams[0] = spriteIds[spriteIndex];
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
		                            if (currentBank != (currentBank = animFrames[spriteIndex])) {
		                                selectCell(currentBank, (byte) 0);
		                            }
		                            
		                            computeBounds(drawParams, flashColors);
		                            int drawLeft = spriteDrawX - flashColors[2];
		                            int drawTop = spriteDrawY - flashColors[3];
		                            int drawXW = drawLeft + flashColors[0];
		                            int drawYH = drawTop + flashColors[1];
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
								if (spriteIds[spriteIndex] >= 0 && (tileFlags[spriteIndex] & 8) <= 0) {
									int baseZ = 16 * z;
									int spriteHeight = 16 * (tileFlags[spriteIndex] & 7);
									int cellXPos = 16 * col;
									int cellYPos = 16 * row;
									if (objZ < baseZ + spriteHeight && objX < cellXPos + 16 && objY < cellYPos + 16
											&& (cellXPos >= objRight || cellYPos >= objBottom || baseZ >= objTop)) {
										int spriteDrawX = screenX + charTable[spriteIndex];
										int spriteDrawY = screenY + itemData[spriteIndex] - baseZ;
										drawParams[0] = spriteIds[spriteIndex];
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
										if (currentBank != (currentBank = animFrames[spriteIndex])) {
											selectCell(currentBank, (byte) 0);
										}
									    
										computeBounds(drawParams, flashColors);
										int drawLeft = spriteDrawX - flashColors[2];
										int drawTop = spriteDrawY - flashColors[3];
										int drawXW = drawLeft + flashColors[0];
										int drawYH = drawTop + flashColors[1];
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
				cellPos = lineCellPos + animationFrame;
				overlayPos = lineOverlayPos + mapWidth;
			}
		}

	}

	/**
	 * Uses 16 world units per cell. Splitting into whole cells and remainder gives the same result
	 * as baseX = 2*(x - y), baseY = x + y. For example, (16, 0) gives (32, 16), the same as
	 * cellToScreen(1, 0).
	 */
	public static void cellToIso(int cellX, int cellY) { // world position to isometric
		int maxX = cellX / 16 * 16;
		int maxY = cellY / 16 * 16;
		int dx = cellX - maxX;
		int dy = cellY - maxY;

		int offsetX = (maxX << 1) - (maxY << 1);
		int offsetY = maxX + maxY;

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
		setCellFromPixel(cellFlags[entityIndex], cellIndex[entityIndex], entityZ[entityIndex]);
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
		int cellX = cellFlags[entityIndex];
		int cellY = cellIndex[entityIndex];
		cellToIso(cellX, cellY);
		int baseX = MainScreen.baseX + entityOffsetX[entityIndex];
		int baseY = MainScreen.baseY + entityOffsetY[entityIndex];
		baseX += cameraX;
		baseY += cameraY;
		baseY -= entityZ[entityIndex];

		// Entity-specific calculations
		int offsetX = entityShiftX[entityIndex] + 128;
		int offsetY = entityShiftY[entityIndex] + 128;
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
		int cellIndex = mapIndex(x, y, height);
		cells[cellIndex] = (byte) (tileIndex - 128);
		byte flags;
		if (((flags = (byte) tileFlags[tileIndex]) & 16) == 0) {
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

		// Entity data
		short spriteId = spriteIds[tileIndex];

		// add entity
		cellMarks[firstFree] = spriteId;
		objectKind[firstFree] = animFrames[tileIndex];
		entityShiftX[firstFree] = anchorOffsetX[tileIndex];
		entityShiftY[firstFree] = anchorOffsetY[tileIndex];
		entityOffsetX[firstFree] = charTable[tileIndex];
		entityOffsetY[firstFree] = itemData[tileIndex];
		bonusData[firstFree] = 0;
		objectFrame[firstFree] = 0;
		entityZ[firstFree] = (short) (cellZ * 16);
		entityPriority[firstFree] = 0;
		// Centres the footprint on the cell: cell start + 8 minus half the unsigned anchor size.
		// For example, cellX 2 with anchorOffsetX -96 gives 32 + 8 - 16 = 24.
		cellFlags[firstFree] = (short) (cellX * 16 + 8 - (anchorOffsetX[tileIndex] + 128 >> 1));
		cellIndex[firstFree] = (short) (cellY * 16 + 8 - (anchorOffsetY[tileIndex] + 128 >> 1));

		// Attributes
		byte spriteProperties = (byte) tileFlags[tileIndex];
		// Bit 16 marks the slot as used, and tile bits 64 and 128 become entity bits 1 and 2.
		entityFlags[firstFree] = (byte) (16 | spriteProperties >> 6 & 3);
		entityHeight[firstFree] = (byte) (spriteProperties & 7);

		// fill the cells the entity occupies
		if ((spriteProperties & 16) > 0) {
			// The value 254 is stored as 126, which is not below 125, so the renderers never draw
			// these cells.
			fillTiles(cellX, cellY, cellZ, entityHeight[firstFree], 254);
		}

		return firstFree;
	}

	/**
	 * Returns -1 when all 30 slots have bit 16 set.
	 */
	public static int findFreeEntitySlot() {
		for (int i = 0; i < 30; i++) {
			if ((entityFlags[i] & 16) == 0) {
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
		int startIndex = mapIndex(x, y, height);

		// Calculate the maximum range
		int maxRange = level - height;
		if (maxDepth <= maxRange) {
			maxRange = maxDepth;
		}

		for (int i = startIndex; i < startIndex + maxRange; i++) {
			cells[i] = (byte) (colorBrush - 128);
		}

	}

	/**
	 * Stops at the first cell below 125, one holding a drawable tile. The values 125, 126 and 127
	 * count as empty.
	 */
	private static void fillTilesIfEmpty(int x, int y, int height, int maxDepth, int value) {
		int startIndex = mapIndex(x, y, height);
		int columnHeight = level - height;
		maxDepth = (maxDepth <= columnHeight) ? maxDepth : columnHeight;

		for (int i = startIndex; i < startIndex + maxDepth; i++) {
			if (cells[i] >= 125) {
				cells[i] = (byte) (value - 128);
			} else {
				return;
			}
		}
	}

	public static void moveEntity(int entityIndex, int deltaX, int deltaY, int deltaZ) { // move entity
		cellFlags[entityIndex] += deltaX;
		cellIndex[entityIndex] += deltaY;
		entityZ[entityIndex] += deltaZ;
	}
}
