import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class b extends GameCanvas implements Runnable {
	public static final String[] packNames = {"cocheF1", "decoracion", "pack", "editor", "f"};
	public static final byte[] defaultStates = {7, 0, 0, 0, 2};
	public static final String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
	public static MainMidlet controller;
	private static Thread gameThread;
	public static boolean running = false;
	public static int screenWidth;
	public static int screenHeight;
	private static long startTime = 0L;
	public static long elapsedMillis = 0L;
	private static long elapsedTime = 0L;
	private static Random random;
	public static byte command = 20;
	private static boolean[] enabled2;
	public static boolean[] carFlags;
	public static Graphics currentGraphics;
	private static byte mode;
	private static byte phase = 0;
	public static byte[] currentText;
	public static final int[] interleaveOrder = {0, 5, 3, 6, 2, 7, 1, 4};
	private static int[] drawRegionParams;
	private static Image backgroundImage2;
	public static Layer[] layers;
	public static byte currentSlot;
	public static byte selectedIndex;
	public static boolean dirty2;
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
	public static int scrollX;
	public static int scrollY;
	public static int cameraX2;
	public static byte[] entityHeight;
	public static byte[] entityOffsetX;
	public static byte[] entityPriority;
	private static boolean musicOn;
	private static boolean forceRedraw;
	private static boolean audioReady;
	public static final String[] resourceNames;
	public static final int[] imageIndexes;

	public static final void unloadSection(int index) {
		Layer layer;
		if ((layer = layers[index]).loaded) {
			for (int i = 0; i < layer.frames.length; i++) {
				layer.frames[i] = null;
			}

			layer.frameDelay = 0;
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
		Layer layer;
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
			layer.frameCount = frameIndex;
		}
	}

	private static final Image loadFrame(int index, int frame) {
		Image image = null;
		// Frame 0 is the image as stored. Higher frames are the same image decoded with a
		// replacement palette.
		if (frame == 0) {
			Image baseImage;
			baseImage = loadImageResource(imageIndexes[index]);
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
				int paletteLength = 0;
				paletteLength = readInt(palettes, 1);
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
		Layer layer;
		if ((layer = layers[layerIndex]) == null) {
			return;
		} else {
			if (layer.frames[frame] == null) {
				layer.frames[frame] = loadFrame(layerIndex, frame);
				// The counter rises on every load attempt, even if the frame stays null.
				++layer.frameDelay;
			}

		}
	}

	public static final void unloadImage(int frame, int layerIndex) {
		Layer layer;
		if ((layer = layers[layerIndex]) == null) {
			return;
		} else {
			if (layer.frames[frame] != null) {
				layer.frames[frame] = null;
				--layer.frameDelay;
				// Unloading more frames than were counted frees the whole layer.
				if (layer.frameDelay < 0) {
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
			Layer layer = layers[currentSlot];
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
		Layer layer;
		layer = layers[currentSlot];
		drawRegionParams[2] = layer.pixelsA[pixelIndex];
		drawRegionParams[3] = layer.pixelsB[pixelIndex];
		drawRegionParams[4] = layer.pixelsC[pixelIndex];
		drawRegionParams[5] = layer.pixelsD[pixelIndex];
		drawRegionParams[6] = layer.pixelsE[pixelIndex];
		drawRegionParams[7] = layer.pixelsF[pixelIndex];
		drawRegionParams[8] = rotation;
		loadTileFromSprite();
		int unusedIndex = 0;
		if (drawRegionParams[8] != 0) {
			int rotationIndex;
			rotationIndex = findRotationIndex(drawRegionParams[8]);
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
		Layer layer;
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
				int minX = 0;
				int minY = 0;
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
							if ((growLeft = (oldLeft = minX - bounds[2]) - left) > 0) {
								minX = left;
								bounds[0] += growLeft;
								bounds[2] += growLeft;
							}

							int top = drawRegionParams[1] - drawRegionParams[7];
							int oldTop;
							int growTop;
							if ((growTop = (oldTop = minY - bounds[3]) - top) > 0) {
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
			Layer layer;
			return (layer = layers[currentSlot]).pixelsC != null ? layer.pixelsC[layer.pixelsG[layerIndex] + index] : 0;
		}
	}

	public static final int getTileRow(int layerIndex, int index) {
		if (currentSlot < 0) {
			return -1;
		} else {
			Layer layer;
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
			x += drawGlyph(text.charAt(i) - 48 + 10, x, y) + 0;
		}
	}

	public static final int textWidth(String text) {
		Layer layer = layers[mode];
		int width = 0;

		for (int i = 0; i < text.length(); ++i) {
			int digit = text.charAt(i) - 48;
			width += layer.pixelsC[digit + 10] - layer.pixelsE[digit + 10] + 0;
		}

		return width;
	}

	private static final int drawGlyph(int glyph, int x, int y) {
		if (glyph == -2) {
			return 0;
		} else if (glyph == -1) {
			return 5;
		} else {
			Layer layer = layers[mode];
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

				x += drawGlyph(text[i] & 255, x, y) + 0;
			}
		}
	}

	public static final void drawCurrentText(int x, int y, int start) {
		drawBytes(currentText, x, y, start, -1);
	}

	public static final boolean fits(int x, int y, int width, int height, int start, int end, int skipLines) {
		return layoutText(x, y, width, height, start, end, skipLines, true) > height ? false : true;
	}

	public static final int wrapHeight(int x, int y, int from, int to) {
		// The arguments are passed on as width, start, end and skip count. The box height of 1000
		// only stops runaway text, and 10 is added for the last line.
		return layoutText(0, 0, x, 1000, y, from, to, false) + 10;
	}

	public static final int layoutText(int x, int y, int width, int height, int start, int end, int skipLines, boolean draw) {
		int unusedWidth = 0;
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
		Layer layer;
		layer = layers[mode];
		int width = 0;

		// This sums glyph widths only, with no space width, so it measures a single word.
		for (int i = start; i < end; ++i) {
			width += layer.pixelsC[currentText[i] & 255] - layer.pixelsE[currentText[i] & 255] + 0;
		}

		return width;
	}

	public static final int textWidthFrom(int start) {
		Layer layer;
		layer = layers[mode];
		int width = 0;

		for (int i = start; currentText[i] != -2; ++i) {
			if (currentText[i] == -1) {
				width += 5;
			} else {
				width += layer.pixelsC[currentText[i] & 255] - layer.pixelsE[currentText[i] & 255] + 0;
			}
		}

		return width;
	}

	public static final int textWidth(byte[] text, int start, int end) {
		Layer layer;
		layer = layers[mode];
		int width = 0;

		for (int i = start; i <= end && text[i] != -2; ++i) {
			if (text[i] == -1) {
				width += 5;
			} else {
				width += layer.pixelsC[text[i]] - layer.pixelsE[text[i]] + 0;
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
				InputStream inputStream = Class.forName("b").getResourceAsStream(labelNames[index]);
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
			int numRecords;
			// Record IDs start at 1, so the first run stores a single byte of -1 as record 1,
			// which readSave and writeSave use. Any failure leaves recordStore null.
			if ((numRecords = recordStore.getNumRecords()) == 0) {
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
			InputStream inputStream = Class.forName("b").getResourceAsStream(path);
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
			InputStream is;
			return is = Class.forName("b").getResourceAsStream("/" + resourceNames[index]);
		} catch (Exception ex) {
			return null;
		}
	}

	public static final byte[] readResourceBytes(int index) {
		return readResource("/" + resourceNames[index]);
	}

	public static final Image loadImageResource(int index) {
		try {
			Image image;
			return (image = Image.createImage("/" + resourceNames[index]));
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
}
