import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainScreen extends GameCanvas implements Runnable {

	public static final String[] packNames = {
		"cocheF1",
		"decoracion",
		"pack",
		"editor",
		"f",
	};
	public static final byte[] defaultStates = {
		7,
		0,
		0,
		0,
		2,
	};
	public static final String[] imageNames = {"logolq","portada","logocom","portada","tec","fondo",};

	public static MainMidlet controller;

	//Timing
	private static Thread gameThread;
	public static boolean running = false;
	public static int screenWidth, screenHeight;
	private static boolean running2 = true;
	private static long startTime = 0;
	private static long elapsedTime = 0;

	public static byte command = 20;
	private static boolean []enabled2;
	private static boolean graphicsSwapped = false;
	private static byte phase = 0;
	private static Image backgroundImage2;
	public static byte currentSlot;
	public static boolean needsRedraw;
	public static byte []saveData;
	public static int cameraX;
	private static boolean autoCenter;
	public static int mapWidth;
	private static int layoutX, animStep, fadeLevel, hudTimer, rowHeight, bannerTop, bannerLeft, columnCount, bannerRight, cursorY;
	private static int frameSize;
	public static int []drawParams;
	private static Graphics graphics2;
	private static byte gameState;
	private static int fadePhase, subState;
	private static byte lastDirection;
	private static boolean needsRedraw2;
	public static Image backgroundImage;
	private static byte animState;
	public static final int[] itemValues;
	public static int[] angleTable;
	public static int listY, rowY, bottomY;
	public static final int[] mainMenu;
	public static final int[] heightTable;
	public static byte difficulty2;
	public static int maxLevel;
	private static byte activeSlot;
	public static final int[] labelIds;
	private static byte levelCount;
	public static final int[] levelRange;
	public static final int[] countList;
	private static byte[] indexTable;
	private static byte[] indexOrder;
	private static int[] fontIds;
	private static byte activeIndex;
	private static int[] bestTimes;
	private static byte[] lengths;
	private static int difficulty;
	private static byte difficulty3;
	private static boolean loadingDone;
	private static int bonusA, bonusB, partC, partD, partE, partF;

	private static final void handleKeys() {
		// Last selectable row: with subState 0, the 10 fixed labels plus the filled rows;
		// otherwise slots 0..19.
		byte top = (byte) (subState == 0 ? 10 + countFilledRows() - 1 : 19);
		switch (command) {
			case 0: 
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
			case 1: 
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
			case 4:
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
							subState = ((difficulty3 == 4) ? (byte) 0 : (byte) 1);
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
			w = getTextWidthOf(mainMenu) + 10;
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

	private static final void moveCursor(int mnuId) {
		int rows, page, lastPage, arrayLength;
		int next = -1;
		int []arrayList = getItemArray(mnuId);
		// Menus 4 and 5 have no backing array, so activeIndex gives their length. Menu 6 uses
		// maxLevel instead.
		arrayLength = arrayList != null ? arrayList.length : (int) activeIndex;
		if (mnuId == 6) {
			arrayLength = maxLevel;
		}
		rows = (screenHeight - listY - 15) / 15;
		page = subState / rows;
		// Page count rounded up, minus one. Example: 23 items and 10 rows give page 2.
		lastPage = arrayLength / rows + (arrayLength % rows > 0 ? 1 : 0) - 1;
		switch (command) {
			case 0: 
				// Menus below 4 move one item at a time. The others jump a whole page and land on
				// that page's last row; e.g. rows 10, subState 13, up gives subState 9.
				if (mnuId < 4) {
					if (subState > 0) {
						subState--;
					}
				} else if (page > 0) {
					page--;
					subState = (page + 1) * rows - 1;
				}
				break;
			case 1: 
				if (mnuId < 4) {
					if (subState < arrayList.length - 1) {
						subState++;
					}
				} else if (page < lastPage) {
					page++;
					subState = (page + 1) * rows - 1;
				}
				break;
			case 4:
			case 17: 
				if (mnuId == 0) {
					indexTable[0] = indexOrder[subState];
				} else if (mnuId == 1) {
					levelCount = (byte) levelRange[subState];
				} else if (mnuId == 2) {
					break;
				} else if (mnuId == 3) {
					maxLevel = countList[subState];
					// Choosing a new count clears that many best times before the next screen.
					for (int i = 0; i < maxLevel; i++) {
						bestTimes[i] = 0;
					}
				}
				if (mnuId == 0) {
					if (difficulty2 == 1) {
						next = 15;
					} else if (difficulty2 != 2) {
						subState = 0;
						next = 5;
					} else {
						next = 14;
					}
				} else if (mnuId == 1) {
					if (difficulty2 == 1) {
						subState = 0;
						next = 5;
					} else {
						next = 14;
					}
				} else if (mnuId == 3) {
					next = 13;
				}
				break;
			case 18: 
				if (mnuId == 0) {
					next = 9;
				} else if (mnuId == 1) {
					next = 6;
				} else if (mnuId == 3) {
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
		if (mnuId != 0) {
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

	private static final int [] getItemArray(int mnuId) {
		int []arrayList = null;
		switch (mnuId) {
			case 0: 
				arrayList = heightTable;
				break;
			case 1: 
				arrayList = levelRange;
				break;
			case 3: 
				arrayList = countList;
				break;
			case 4: 
				arrayList = null;
				break;
			case 5: 
				arrayList = null;
				break;
			case 6: 
				arrayList = bestTimes;
				break;
		}
		return arrayList;
	}

	private static final void drawList(int mnuId) {
		int spacing1, spacing, r, y, x, rows, last, index, arrayLength;
		int []arrayList;
		rows = (screenHeight - listY - 15) / 15;
		spacing1 = 0;
		switch (mnuId) {
			case 0: spacing1 = 1;
					break;
			case 1: spacing1 = 5;
					break;
			case 3: spacing1 = 4;
					break;
			case 4: spacing1 = 9;
					break;
			case 5: spacing1 = 10;
					break;
			case 6: spacing1 = 11;
					break;
		}
		arrayList = getItemArray(mnuId);
		// arrayLength is the last index here, not the count.
		arrayLength = (arrayList == null ? (int) activeIndex : arrayList.length) - 1;
		if (mnuId == 6) {
			arrayLength = maxLevel - 1;
		}
		drawBanner((byte) spacing1);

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
		if (mnuId < 4) {
			selectCell((byte) 3, (byte) 0);
			drawParams[0] = mnuId <= 1 ? 27 : 1;
			drawParams[1] = 0;
			drawParams[2] = 0;
		}
		x = 38;
		y = bottomY;
		spacing = 0;
		if (mnuId < 4) {
			index = subState;
		} else {
			index = -1;
		}
		spacing1 = bestTimes[0];
		// In this mode the row with the smallest best time is highlighted. Strict less-than keeps
		// the earliest of equal times, and if bestTimes[0] is smallest the default index stays.
		if (difficulty2 == 0 && gameState == 10) {
			for (int i = 0; i < bestTimes.length; i++) {
				if (bestTimes[i] < spacing1) {
					spacing1 = bestTimes[i];
					index = i;
				}
			}
		}
		for (int i = r; i <= last; i++) {
			if (mnuId < 4) {
				drawSprite(20, y - 4, drawParams);
			}
			// For menus 4 and 5 the highlight moves to the last visible row whose lengths entry is
			// zero.
			if (difficulty2 != 0 && mnuId >= 4 && mnuId < 6 && lengths[i] == 0) {
				index = i;
			}
			if (i == index) {
				spacing = y;
				setFont((byte) 4, (byte) 1);
			} else {
				setFont((byte) 4, (byte) 0);
			}
			// List menus put a 1-based row number at x 19 and the text 16 px further right.
			if (mnuId >= 4) {
				x = 19;
				drawText(19, y, String.valueOf(i + 1), 20);
				x += 16;
			}
			switch (mnuId) {
				case 0: 
					drawCurrentText(38, y, arrayList[i]);
					break;
				case 1:
				case 3: 
					drawText(38, y, String.valueOf(arrayList[i]), 20);
					break;
				case 4:
				case 5: 
					drawCurrentText(x, y, fontIds[indexTable[lengths[i]]]);
					if (mnuId == 5) {
						x += 10;
						x += textWidthFrom(860);
						drawText(x, y, String.valueOf(itemValues[lengths[i]]), 20);
					}
					break;
				case 6: 
					spacing1 = arrayList[i];
					drawTime(spacing1, x, y);
					break;
			}
			y += 15;
		}
		if (mnuId < 4) {
			drawParams[0] = 30;
			drawSprite(4, spacing, drawParams);
		}
		if (mnuId != 0) {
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
			if (command >= 0 && command <= 3) {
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
			if (command == 4) {
				changeState((byte) 16);
				return;
			}
		} else {
			animState++;
			// Each of logo phases 0..2 lasts up to 75 ticks. Any command other than 20 skips it
			// early.
			if (animState > 75 || command != 20) {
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

	private static void loadScreen(int mnuId) {
		// Dropping the old image first lets it be collected before the next one is loaded.
		backgroundImage = null;
		backgroundImage = loadImageByIndex(mnuId);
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
				graphics2.drawImage(backgroundImage, x, i, 20);
			}
		}
		if (fadePhase == 3) {
			y = 0;
		} else if (fadePhase == 1) {
			y = screenHeight - 28 >> 1;
			graphics2.setClip(x, y, screenWidth, 28);
		}
		graphics2.drawImage(backgroundImage, x, y, 20);
		if (fadePhase != 3) {
			return;
		}
		graphics2.setColor(0, 0, 0);
		graphics2.fillRect(0, screenHeight - 10 - 20, screenWidth, 30);
		setFont((byte) 4, (byte) 0);
		drawCurrentText(screenWidth - textWidthFrom(933) >> 1, screenHeight - 20 - 8, 933);
		setFont((byte) 4, needsRedraw ? (byte) 1 : (byte) 0);
		drawCurrentText(5, screenHeight - 10 - 4, 949);
		setFont((byte) 4, !needsRedraw ? (byte) 1 : (byte) 0);
		drawCurrentText(screenWidth - 5 - textWidthFrom(953), screenHeight - 10 - 4, 953);
	}

	private static final void updateLoading() {
		boolean sd = true;
		int r;
		r = lastDirection;
		// values above 50 keep their offset of 50 from step to step
		if (lastDirection > 50) {
			r -= 50;
			sd = false;
		}
		if (r > 0 && r < 5) {
			lastDirection = (byte)(5 + (sd ? 0 : 50));
			return;
		} else if (r >= 5 && r < 15) {
			loadSprite((byte) 3);
			lastDirection = (byte)(15 + (sd ? 0 : 50));
			return;
		} else if (r >= 15 && r < 25) {
			loadSprite((byte) 0);
			for (int i = 0; i < defaultStates[0]; i++) {
				loadImage(i, 0);
			}
			lastDirection = (byte)(25 + (sd ? 0 : 50));
			return;
		} else if (r >= 25 && r < 40) {
			loadImage(1, 4);
			lastDirection = (byte)(40 + (sd ? 0 : 50));
			return;
		} else if (r >= 40 && r < 50) {
			lastDirection = (byte)(50 + (sd ? 0 : 50));
			return;
		}
		// Zero means loading is finished and is left alone. Reaching 50 ends loading and resets to
		// zero.
		if (r >= 50) {
			lastDirection = 0;
			loadScreen(5);
			System.gc();
		}
	}

	private static final void drawLoading() {
		int width, x, y, progress;
		// The full background is repainted only on these starting states. Later steps redraw just
		// the box and bar over it.
		boolean s = (gameState == 6 && lastDirection == 1)
				|| (gameState == 7 && lastDirection == 60 && activeSlot == -1);
		if (s) {
			graphics2.setColor(14813718);
			graphics2.fillRect(0, 0, screenWidth, screenHeight);
			graphics2.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, 0, 20);
		}
		width = textWidthFrom(244);
		if (width < 50) {
			width = 50;
		}
		width += 20;
		x = screenWidth - width >> 1;
		y = screenHeight - 50 >> 1;
		// Strip the +50 offset so the bar never exceeds its 50 px track.
		progress = lastDirection >= 51 ? lastDirection - 50 : (int) lastDirection;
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
		updateMenuAnimation();
		bonusA += bonusB;
		// bonusB flips once bonusA passes 2 in either direction, so bonusA swings between -3 and
		// 3.
		if (Math.abs(bonusA) > 2) {
			bonusB = -bonusB;
		}
		// Byte 380 lies just past twenty 19-byte slot records (20 * 19 = 380). While it is zero,
		// item 0 cannot stay selected: up wraps to the last item and down moves to item 1.
		if (subState == 0 && saveData[380] == 0) {
			if (command == 0) {
				subState = (byte) (angleTable.length - 1);
			} else if (command == 1) {
				subState++;
			}
		}
		switch (command) {
			case 4: 
			case 17: 
			case 18: 
				switch (subState) {
					case 0: 
						difficulty2 = (byte)2;
						activeSlot = (byte)-1;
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
		int [] colorArray = {30, 0, 0};
//Background
		graphics2.setColor(14813718);
		graphics2.fillRect(0, 0, screenWidth, screenHeight);
		graphics2.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, 0, 20);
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
			last = (byte) (angleTable.length - 1);
		} else {
			drawSprite(screenWidth - 16 >> 1, spacing + 55 + 10, drawParams);
		}
		graphics2.setClip(0, rowY, screenWidth, screenHeight - rowY);
		drawMenuDecoration();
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
			index = needsRedraw ? 949 : 953;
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
}
