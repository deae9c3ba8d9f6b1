/*
 * Holds the game's shared static state and the helpers that load stage tables, draw scaled sprites
 * and text, and turn collisions into score and message events. Stage data is read once by
 * loadTables, which also fills maxDeltas. Sprite frames are flattened by cacheSprite into
 * imagePixels and imageInfo slots, which drawScaled and setAlpha then use. Both of these write
 * through the shared pixelBuffer, so their calls must not overlap. handleHit maps a hit unit to an
 * event number, triggerEvent maps that number to fixed parameters, and applyPowerup updates the
 * counters and dirtyFlags bits that the rest of the game reads.
 */
package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

	static final int[] INDEX_ORDER = { 4, 5, 9, 13, 8, 6, 10, 11 };
	public static int startOffset = -3;
	static final int[][] MANUAL_GEOMETRY_FRAMES;
	static final int MANUAL_GEOMETRY_FRAME_COUNT;
	static Graphics screenGraphics;
	static long frameTime;
	static byte[] keyState;
	static int frameDelta;
	private static long lastTick;
	static int currentLevel;
	static int lastState;
	static int phase2;
	static int currentIndex;
	static int gameMode2;
	static int[] eventCounts;
	static int lineCount;
	static int scrollY;
	static int[] bonusTable;
	static int[] rankTable;
	static byte[] levelSizes;
	/**
	 * Per stage, one entry per cell: the low 12 bits of each packed cell word.
	 */
	static int[][] mapCells;
	static byte[][] mapTiles;
	/**
	 * Per stage and cell, five bytes: index 0 is read directly, and 1..4 are signed deltas in the
	 * range -15..15.
	 */
	static byte[][][] milestoneLevels;
	static byte[] headerBytes;
	static int shakeX2;
	static int cameraX;
	static int cameraX2;
	static int drawTimer;
	static int fadeStep;
	static int boostTimer;
	static int currentText;
	static int animTick;
	static int dirtyFlags;
	static int hitCount;
	static boolean flashing;
	static int frameSkip;
	/**
	 * Sprite sets indexed by the spriteId passed to cacheSprite.
	 */
	static Sprite[] sprites;
	/**
	 * Shared ARGB scratch buffer. cacheSprite reads each part from index 0, and drawScaled writes
	 * sw*sh pixels, so it must hold the largest scaled image.
	 */
	static int[] pixelBuffer;
	/**
	 * Per cache slot: width, height and the frame's min X and Y. Each is stored as a byte, so
	 * values outside -128..127 wrap.
	 */
	static byte[][] imageInfo;
	static int[][] imagePixels;
	static Image backBuffer;
	static int flashTimer;
	/**
	 * hudX, counters and flagsDone form the floating-score queue written by pushQueueEntry and
	 * read by drawQueuedFloats.
	 */
	static int[] hudX;
	static int[] counters;
	static boolean[] flagsDone;
	static int bonusA;
	static int bonusB;
	static int bonusCount;
	static Sprite[] buttons;
	static int energy;
	static int boostLevel;
	static boolean boostActive;
	static int drift;
	static int bumpAccum;
	static int trackLength;
	static int bestTime;
	static Level player;
	static Level ball;
	static boolean clearedAll;
	static int deathTimer;
	static int bonusBase;
	static boolean exitRequested;
	static int[] maxDeltas;
	/**
	 * Scratch buffer that formatNumber fills from its end. Only labelX..labelY-1 are valid after a
	 * call.
	 */
	final static byte[] labelBytes;
	static int labelX;
	static int labelY;
	/**
	 * Amounts indexed by the kind argument of applyPowerup. Event 5 indexes it with frameSkip,
	 * which reaches 10.
	 */
	final static int[] COIN_VALUES;

	private static void drawBanner(int x, int y) {
		screenGraphics.drawImage(backBuffer, x, y, 0);
	}

	/**
	 * The stream holds four header bytes, then for each of nine stages: a short, a byte, a cell
	 * count, the first cell's short, and a record for every further cell. Each stage needs a count
	 * of at least 1, because cell 0 is always written.
	 */
	private static void loadTables(int number) throws Exception {
		DataReader.open(number);
		headerBytes = new byte[5];
		// Index 0 of headerBytes is left unset; only 1..4 come from the stream.
		for (int k = 1; k < 5; k++)
			headerBytes[k] = (byte) DataReader.readByte();
		bonusTable = new int[9];
		rankTable = new int[9];
		levelSizes = new byte[9];
		mapCells = new int[9][];
		mapTiles = new byte[9][];
		milestoneLevels = new byte[9][][];
		for (int stage = 0; stage < 9; stage++) {
			bonusTable[stage] = DataReader.readShort();
			rankTable[stage] = DataReader.readByte();
			levelSizes[stage] = (byte) DataReader.readByte();
			mapCells[stage] = new int[levelSizes[stage]];
			milestoneLevels[stage] = new byte[levelSizes[stage]][5];
			mapTiles[stage] = new byte[levelSizes[stage]];
			// Cell 0 has no tile, milestone or delta record, so those entries stay 0.
			mapCells[stage][0] = DataReader.readShort();
			for (int cell = 1; cell < levelSizes[stage]; cell++) {
				int packed = DataReader.readShort();
				mapCells[stage][cell] = packed & 0xfff;
				mapTiles[stage][cell] = (byte) DataReader.readByte();
				milestoneLevels[stage][cell][0] = (byte) DataReader.readByte();
				// upper bits hold the sign of each 4-bit delta
				int flags = packed >> 12;
				// Four 4-bit magnitudes, lowest nibble first. For example, bits 0x3A21 with flags
				// 0b0010 give deltas 1, -2, 10, 3 for dimensions 1..4.
				int bits = DataReader.readShort();
				for (int bit = 1; bit < 5; bit++) {
					milestoneLevels[stage][cell][bit] = (byte) (bits >> ((bit - 1) * 4) & 15);
					if ((flags >> (bit - 1) & 1) != 0)
						milestoneLevels[stage][cell][bit] = (byte) (-milestoneLevels[stage][cell][bit]);
				}
			}
		}
		// A fresh array is required, because computeMaxDeltas accumulates with +=.
		maxDeltas = new int[5];
		computeMaxDeltas();
	}

	/**
	 * For each dimension 1..4, adds up each stage's largest delta. Cell 0 is included and holds 0,
	 * so every stage contributes at least 0. Index 0 stays 0.
	 */
	private static void computeMaxDeltas() {
		for (int dim = 1; dim < 5; dim++)
			for (int stage = 0; stage < 9; stage++) {
				byte best = milestoneLevels[stage][0][dim];
				for (int cell = 1; cell < levelSizes[stage]; cell++)
					if (best < milestoneLevels[stage][cell][dim])
						best = milestoneLevels[stage][cell][dim];
				maxDeltas[dim] += best;
			}
	}

	/**
	 * Applies a fixed-point adjustment where 4096 means 1.0: value * (1 + factor/4096). Index 3
	 * negates the factor. For example, value 100 with factor 1024 gives 125, or 75 at index 3.
	 */
	private static int scaleValue(int value, int index, int[] scale) {
		int factor = scale[index];
		if (index == 3)
			factor = -factor;
		return value + (value * factor >> 12);
	}

	/**
	 * Scales all four bounds with scale[1], and the size with scale[3] using the negated rule.
	 */
	private static void scaleUnit(Level unit, int[] scale) {
		for (int k = 0; k < 4; k++)
			unit.bounds[k] = scaleValue(unit.bounds[k], 1, scale);
		unit.size = scaleValue(unit.size, 3, scale);
	}

	// Composes all parts of a sprite frame into one ARGB buffer for scaled drawing.
	private static void cacheSprite(int slot, int spriteId, int frame) {
		// Composes every part of the frame into a new width*height array whose origin is the
		// frame's top-left corner. Opaque source pixels overwrite earlier parts; zero-alpha pixels
		// leave what is already there.
		Sprite sprite = sprites[spriteId];
		int[] bounds = new int[4];
		sprite.getBounds(bounds, frame, 0, 0, 0);
		int minX = bounds[0];
		int minY = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		// Runs the collector before the per-frame allocation, which can be large.
		System.gc();
		int[] pixels = new int[width * height];
		byte partCount = sprite.partCount[frame];
		// Each part takes four bytes in partData: image index, x, y and flip flags.
		int dataPos = sprite.partStart[frame] << 2;
		for (int p = 0; p < partCount; p++) {
			byte imageIndex = sprite.partData[dataPos++];
			int x = sprite.partData[dataPos++] - minX;
			int y = sprite.partData[dataPos++] - minY;
			byte flags = sprite.partData[dataPos++];
			byte partW = sprite.partWidth[imageIndex];
			byte partH = sprite.partHeight[imageIndex];
			int flipX = (flags & 1) != 0 ? 1 : 0;
			int flipY = (flags & 2) != 0 ? 1 : 0;
			if (sprite.image != null)
				sprite.loadFrame(imageIndex, 0);
			else if (sprite.frameImages != null && sprite.frameImages[sprite.frame] != null
					&& sprite.frameImages[sprite.frame][imageIndex] != null)
				shiftImageRows(sprite.frameImages[sprite.frame][imageIndex], pixelBuffer, 0, partW, 0, 0, partW, partH);
			// The copy below reads partW*partH pixels from pixelBuffer, starting at 0, whichever
			// branch above ran.
			int srcPos = 0;
			int row;
			byte end;
			int step;
			// A vertical flip walks destination rows bottom-up while the source is still read
			// top-down.
			if (flipY != 0) {
				row = partH - 1;
				end = -1;
				step = -1;
			} else {
				row = 0;
				end = partH;
				step = 1;
			}
			for (; row != end; row += step) {
				int dst = (y + row) * width + x;
				if (flipX == 0) {
					for (int cur = partW; cur-- > 0;) {
						if ((pixelBuffer[srcPos] & 0xff000000) != 0)
							pixels[dst] = pixelBuffer[srcPos];
						srcPos++;
						dst++;
					}
				} else {
					// For a horizontal flip, srcPos jumps to the row's last pixel, is read
					// backwards, and ends one past it. For example, with partW 3 it reads 2, 1, 0
					// and leaves srcPos at 3, ready for the next row.
					srcPos += partW - 1;
					for (int col = 0; col < partW; col++) {
						if ((pixelBuffer[srcPos - col] & 0xff000000) != 0)
							pixels[dst] = pixelBuffer[srcPos - col];
						dst++;
					}
					srcPos++;
				}
			}
		}
		imagePixels[slot] = pixels;
		imageInfo[slot] = new byte[4];
		imageInfo[slot][0] = (byte) width;
		imageInfo[slot][1] = (byte) height;
		imageInfo[slot][2] = (byte) minX;
		imageInfo[slot][3] = (byte) minY;
	}

	/**
	 * Scale is fixed-point with 4096 as 1.0 and is capped at 8192, twice size. Callers must have
	 * filled the slot with cacheSprite first.
	 */
	static void drawScaled(int slot, int scale, int x, int y, int flags) {
		int[] pixels = imagePixels[slot];
		if (scale > 8192)
			scale = 8192;
		byte w = imageInfo[slot][0];
		byte h = imageInfo[slot][1];
		byte ox = imageInfo[slot][2];
		byte oy = imageInfo[slot][3];
		// For example, w 20 at scale 6144 gives sw 30. The cached origin offset is scaled the same
		// way, so the frame keeps its place relative to (x, y).
		int sw = w * scale >> 12;
		int sh = h * scale >> 12;
		int offX = ox * scale >> 12;
		int offY = oy * scale >> 12;
		int startX, stepX;
		if ((flags & 1) == 0) {
			startX = 0;
			stepX = 1;
		} else {
			startX = sw - 1;
			stepX = -1;
		}
		int dx = stepX;
		int startY, stepY;
		if ((flags & 2) == 0) {
			startY = 0;
			stepY = 1;
		} else {
			startY = sh - 1;
			stepY = -1;
		}
		int dy = stepY;
		for (int rowY = startY, row = 0; row < sh; row++) {
			for (int colPos = startX, col = 0; col < sw; col++) {
				// Samples nearest-neighbour about the image centre. With w 20 and sw 30, col 0
				// maps to -10, which is clamped to 0, and col 29 maps to 19.
				int srcX = (col - (sw >> 1) << 12) / scale + (w >> 1);
				int srcY = (row - (sh >> 1) << 12) / scale + (h >> 1);
				if (srcX < 0)
					srcX = 0;
				if (srcX >= w)
					srcX = w - 1;
				if (srcY < 0)
					srcY = 0;
				if (srcY >= h)
					srcY = h - 1;
				// Flip flags only change where each sampled pixel lands in pixelBuffer, not which
				// pixel is sampled.
				pixelBuffer[colPos + rowY * sw] = pixels[srcX + srcY * w];
				colPos += dx;
			}
			rowY += dy;
		}
		int drawX = x + offX;
		int drawY = y + offY;
		try {
			screenGraphics.drawRGB(pixelBuffer, 0, sw, drawX, drawY, sw, sh, true);
		} catch (Exception ex) {
		}
	}

	/**
	 * Overwrites the alpha of every pixel that is not fully transparent with the low 8 bits of
	 * alpha. Pixels set to alpha 0 are skipped by later calls, so they stay transparent.
	 */
	private static void setAlpha(int slot, int alpha) {
		int[] pixels = imagePixels[slot];
		int length = pixels.length;
		int alpha8 = alpha & 0xff;
		for (int k = length - 1; k >= 0; k--) {
			int argb = pixels[k];
			int rgb = argb & 0xffffff;
			if ((argb & 0xff000000) != 0)
				pixels[k] = rgb | alpha8 << 24;
		}
	}

	private static void fillClipped(int x, int y, int w, int h) {
		int clipX = screenGraphics.getClipX();
		int right = clipX + screenGraphics.getClipWidth();
		int clipY = screenGraphics.getClipY();
		int bottom = clipY + screenGraphics.getClipHeight();
		// A rectangle wholly outside the clip draws nothing. Otherwise each edge is trimmed to the
		// clip before filling.
		if (x >= right || x + w < clipX || y >= bottom || y + h < clipY)
			return;
		if (x < clipX) {
			int delta = clipX - x;
			x += delta;
			w -= delta;
		}
		if (x + w >= right)
			w -= x + w - right;
		if (y < clipY) {
			int delta = clipY - y;
			y += delta;
			h -= delta;
		}
		if (y + h >= bottom)
			h -= y + h - bottom;
		screenGraphics.fillRect(x, y, w, h);
	}

	static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// Writes the number right-aligned into labelBytes, with optional suffix, decimal point
	// and thousands grouping; the used range is labelX..labelY.
	private static void formatNumber(int value, int suffixId, int decimalPos) {
		int digits = 0;
		int negative = 0;
		if (value < 0) {
			value = -value;
			negative = 1;
		}
		// Digits are written from the end of the buffer leftwards. The suffix, if any, goes last
		// and is preceded by a space.
		int pos = labelBytes.length - 1;
		if (suffixId >= 0) {
			byte[] suffix = DataReader.getTextBytes(suffixId);
			int suffixLen = suffix.length;
			int start = pos - suffixLen;
			System.arraycopy(suffix, 0, labelBytes, start + 1, suffixLen);
			labelBytes[start] = 32;
			pos = start - 1;
		}
		// For example, value 12345 with suffix 110 gives "12 345". Value 1234 with decimalPos 2
		// gives "12.34". Grouping spaces only appear for suffixes 218 and 110.
		do {
			digits++;
			labelBytes[pos--] = (byte) (48 + value % 10);
			value /= 10;
			if (decimalPos == digits)
				labelBytes[pos--] = 46;
			if (value > 0 && (suffixId == 218 || suffixId == 110) && digits % 3 == 0)
				labelBytes[pos--] = 32;
		} while (pos >= 0 && value > 0);
		if (negative != 0 && pos >= 0)
			labelBytes[pos--] = 45;
		labelX = pos + 1;
		labelY = labelBytes.length;
	}

	private static int drawNumber(int value, int suffixId, int decimalPos, int buttonIdx, int x, int y,
			int align) {
		// The used slice is passed to the draw through Sprite.textX and textY, which are reset to
		// -1 afterwards. The width returned is Sprite.textWidth as the draw left it.
		formatNumber(value, suffixId, decimalPos);
		Sprite.textX = labelX;
		Sprite.textY = labelY;
		drawUtf8(labelBytes, buttonIdx, x, y, align);
		Sprite.textX = -1;
		Sprite.textY = -1;
		return Sprite.textWidth;
	}

	// Returns the index at which the line starting at start has to be broken to fit maxWidth.
	private static int findWrapIndex(String text, int buttonIdx, int start, int maxWidth) {
		int pos = start;
		int len = text.length();
		boolean inWord = true;
		int width = 0;
		int lastBreak = pos;
		int wordStart = pos;
		while (width < maxWidth) {
			if (pos == len || text.charAt(pos) == '\n') {
				if (inWord) {
					buttons[buttonIdx].measureSpan(text, wordStart, pos);
					width += Sprite.textWidth;
				}
				if (width >= maxWidth && lastBreak != start)
					return lastBreak;
				return pos;
			}
			if (inWord) {
				if (text.charAt(pos) == ' ') {
					buttons[buttonIdx].measureSpan(text, wordStart, pos);
					width += Sprite.textWidth;
					if (width >= maxWidth) {
						if (lastBreak == start)
							lastBreak = pos;
						return lastBreak;
					}
					lastBreak = pos;
					inWord = false;
				} else
					pos++;
			} else if (text.charAt(pos) == ' ') {
				width += buttons[buttonIdx].advances[3];
				pos++;
			} else {
				wordStart = pos;
				inWord = true;
			}
		}
		return lastBreak;
	}

	private static byte[] wrapUtf8(byte[] bytes, int buttonIdx, int maxWidth) {
		try {
			String text = new String(bytes, "UTF-8");
			return wrapText(text, buttonIdx, maxWidth).getBytes("UTF-8");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Breaks are found on the original text, while the character at each break is replaced in
	 * result. One character is swapped for one, so positions stay the same in both strings.
	 */
	private static String wrapText(String text, int buttonIdx, int maxWidth) {
		int len = text.length();
		String result = new String(text);
		for (int pos = 0, breakPos; pos < len; pos = breakPos + 1) {
			breakPos = findWrapIndex(text, buttonIdx, pos, maxWidth);
			// If nothing fits on the line, the rest of the text is left unwrapped, which also ends
			// the loop.
			if (breakPos == pos && text.charAt(breakPos) != '\n')
				breakPos = len;
			if (breakPos < len)
				result = new StringBuffer().append(result.substring(0, breakPos)).append('\n')
						.append(result.substring(breakPos + 1)).toString();
		}
		return result;
	}

	private static void drawPackedText(int textId, int buttonIdx, int x, int y, int align) {
		buttons[buttonIdx].draw(screenGraphics, DataReader.getText(textId), x, y, align, false);
	}

	private static void drawPackedTextFlag(int textId, int buttonIdx, int x, int y, int align,
			boolean flag) {
		buttons[buttonIdx].draw(screenGraphics, DataReader.getText(textId), x, y, align, flag);
	}

	private static void drawText(String text, int buttonIdx, int x, int y, int align) {
		buttons[buttonIdx].draw(screenGraphics, text, x, y, align, false);
	}

	private static void drawTextFlag(String text, int buttonIdx, int x, int y, int align,
			boolean flag) {
		buttons[buttonIdx].draw(screenGraphics, text, x, y, align, flag);
	}

	private static void drawUtf8(byte[] bytes, int buttonIdx, int x, int y, int align) {
		try {
			buttons[buttonIdx].draw(screenGraphics, new String(bytes, "UTF-8"), x, y, align, false);
		} catch (Exception ex) {
		}
	}

	private static void drawUtf8Flag(byte[] bytes, int buttonIdx, int x, int y, int align,
			boolean flag) {
		try {
			buttons[buttonIdx].draw(screenGraphics, new String(bytes, "UTF-8"), x, y, align, flag);
		} catch (Exception ex) {
		}
	}

	private static int measureUtf8(byte[] bytes, int buttonIdx, int x, int y, int align) {
		try {
			return buttons[buttonIdx].measureString(screenGraphics, new String(bytes, "UTF-8"), x, y,
					align);
		} catch (Exception ex) {
			return 0;
		}
	}

	private static int measureText(String text, int buttonIdx, int x, int y, int align) {
		return buttons[buttonIdx].measureString(screenGraphics, text, x, y, align);
	}

	/**
	 * Runs only while clearedAll is false and then sets it, so repeated calls do nothing until
	 * clearedAll is cleared elsewhere.
	 */
	static void startGame() {
		if (!clearedAll) {
			drift = player.startPos;
			clearedAll = true;
			drawTimer = 0;
			deathTimer = 14336;
			Level.resetAll();
			player.stage = 1;
			setScreen(48);
		}
	}

	/**
	 * drawTimer grows by pace scaled by fadeStep as a fixed-point factor and is capped at 4096.
	 * Flag 0x80000 is always set; flag 4 is set only outside modes 2 to 5.
	 */
	private static void applyPowerup(boolean penalty, int kind, int shift, int pace, int slot,
			int counter, boolean spawn) {
		int amount = COIN_VALUES[kind];
		cameraX += shift;
		drawTimer += pace * fadeStep >> 12;
		if (drawTimer > 4096)
			drawTimer = 4096;
		dirtyFlags |= 0x80000;
		if (gameMode2 != 4 && gameMode2 != 5 && gameMode2 != 3 && gameMode2 != 2)
			dirtyFlags |= 4;
		// In mode 4 a penalty deducts the amount, limited to the current cameraX2 so that cameraX2
		// never goes below zero, and returns before any credit.
		if (gameMode2 == 4 && penalty) {
			if (amount > cameraX2)
				amount = cameraX2;
			cameraX2 -= amount;
			dirtyFlags |= 0x40;
			eventCounts[slot] -= amount;
			if (counter >= 0)
				eventCounts[counter]++;
			return;
		}
		boolean sticky = ball.sticky;
		if (spawn) {
			bonusA += amount;
			bonusCount++;
			bonusB = 8192;
		} else {
			// When ball.sticky is set and this is not a spawn, cameraX2 is credited twice. For
			// example, amount 50 adds 100 to cameraX2, 50 to eventCounts[13] and 50 to the slot.
			if (sticky) {
				cameraX2 += amount;
				eventCounts[13] += amount;
			}
			dirtyFlags |= 0x40;
		}
		cameraX2 += amount;
		eventCounts[slot] += amount;
		if (counter >= 0)
			eventCounts[counter]++;
	}

	/**
	 * The index wraps to 0 after one entry, so there is a single slot and each push replaces the
	 * previous entry. Its counter starts at 4096.
	 */
	static void pushQueueEntry(int value, boolean flag) {
		hudX[flashTimer] = value;
		counters[flashTimer] = 4096;
		flagsDone[flashTimer] = flag;
		flashTimer++;
		if (flashTimer == 1)
			flashTimer = 0;
	}

	static void drawQueuedFloats(int x, int y) {
		for (int idx = 0; idx < 1; idx++)
			if (counters[idx] > 0) {
				// The text rises from 0 to 30 pixels as the counter falls from 4096 to 0. For
				// example, 2048 gives 15. The counter drops by phase2 on every draw.
				int offset = (4096 - counters[idx]) * 30 / 4096;
				buttons[3].frame = 0;
				drawText(new StringBuffer().append("+").append(COIN_VALUES[hudX[idx]]).toString(), 3,
						x, y - offset, 17);
				counters[idx] -= phase2;
			}
	}

	/**
	 * Each case picks fixed arguments for applyPowerup. Every event, including unknown ones, then
	 * goes through the clamps and message update at the end.
	 */
	static void triggerEvent(int event) {
		boolean negative;
		int kind;
		int shift;
		int pace;
		int slot;
		int counter;
		boolean spawn;
		switch (event) {
		case 0:
			negative = false;
			kind = 2;
			shift = 2;
			pace = 10;
			slot = 5;
			counter = 6;
			spawn = false;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 1:
			negative = false;
			kind = 3;
			shift = 3;
			pace = 20;
			slot = 7;
			counter = 8;
			spawn = false;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 2:
			negative = true;
			kind = 1;
			shift = 2;
			pace = 25;
			slot = 13;
			counter = -1;
			spawn = false;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 3:
			if (player.score > 227555) {
				negative = false;
				kind = 3;
				shift = 3;
				pace = 512;
				slot = 11;
				counter = 12;
				spawn = false;
				applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			}
			break;
		case 4:
			negative = false;
			kind = 3;
			shift = 1;
			pace = 16;
			slot = 9;
			counter = 10;
			spawn = false;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 5:
			if (gameMode2 != 4 && player.score > 170666) {
				// ratio rises linearly from 0 to 4096 across the score range. For example, score
				// 256000 gives ratio 2048, so frameSkip is 7, shift 6 and pace 768.
				int ratio = player.score >= 341333 ? 4096 : (player.score - 170666 << 12) / 170667;
				if (ratio < 0)
					ratio = 0;
				if (ratio > 4096)
					ratio = 4096;
				frameSkip = 4 + (ratio * 6 >> 12);
				applyPowerup(true, frameSkip, 2 + (ratio * 8 >> 12), 512 + (ratio * 512 >> 12), 13,
						-1, false);
				flashing = true;
				bumpAccum = 0;
				hitCount = 16384;
				setScreen(49);
			}
			break;
		case 6:
			negative = true;
			kind = 4;
			shift = 2;
			pace = 85;
			slot = 3;
			counter = 4;
			spawn = false;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 7:
		case 12:
			negative = true;
			kind = 3;
			shift = 5;
			pace = 51;
			slot = 3;
			counter = 4;
			spawn = false;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 8:
		case 9:
		case 10:
		case 14:
			negative = (event != 14);
			kind = 5;
			shift = 5;
			pace = 256;
			slot = 3;
			counter = 4;
			spawn = true;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 11:
			negative = true;
			kind = 5;
			shift = 5;
			pace = 256;
			slot = 3;
			counter = 4;
			spawn = true;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 13:
			negative = true;
			kind = 5;
			shift = 5;
			pace = 256;
			slot = 3;
			counter = 4;
			spawn = true;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 15:
			if (player.lives >= 2)
				return;
			// Only runs with fewer than two lives. It stores the remaining distance plus
			// bonusBase, shifted up 10 bits and divided by 100.
			animTick = trackLength - player.distance + bonusBase;
			animTick <<= 10;
			animTick /= 100;
			break;
		case 20:
			// Falls through into case 16 with the same powerup arguments.
			exitRequested = true;
		case 16:
			negative = false;
			kind = 8;
			shift = 15;
			pace = 1536;
			slot = 1;
			counter = 2;
			spawn = true;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 17:
			negative = true;
			kind = 9;
			shift = 20;
			pace = 2048;
			slot = 1;
			counter = 2;
			spawn = true;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 18:
			negative = false;
			kind = 9;
			shift = 20;
			pace = 1536;
			slot = 1;
			counter = 2;
			spawn = true;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		case 19:
			negative = true;
			kind = 8;
			shift = 15;
			pace = 768;
			slot = 1;
			counter = 2;
			spawn = true;
			applyPowerup(negative, kind, shift, pace, slot, counter, spawn);
			break;
		default:
			break;
		}
		if (cameraX > 250)
			cameraX = 250;
		if (drawTimer > 4096)
			drawTimer = 4096;
		// Shows message event+75 when none is active or the new id is not lower than the current
		// one. Mode 2 and 3 never show messages. Replacing an active message also sets flag 0x80,
		// and the timer restarts at 16384.
		if ((boostTimer <= 0 || event + 75 >= currentText) && gameMode2 != 3 && gameMode2 != 2) {
			if (boostTimer > 0)
				dirtyFlags |= 0x80;
			dirtyFlags |= 1;
			currentText = event + 75;
			boostTimer = 16384;
		}
	}

	static void enableBoost() {
		boostLevel = 12288;
		boostActive = true;
	}

	/**
	 * Only kinds 1 and 3 add energy, but flag 16 is set for every unit.
	 */
	private static void countHit(Level unit) {
		if (unit.kind == 3 || unit.kind == 1)
			energy++;
		dirtyFlags |= 16;
	}

	/**
	 * Type 0 maps kinds 1 and 3 to events 16 and 17, or to 17, 19 or 20 in mode 4; other kinds
	 * return without an event. Other types map kinds 1, 2 and 3 to events 7 to 14.
	 */
	static void handleHit(Level unit, int type) {
		int event;
		if (type == 0) {
			if (gameMode2 == 4)
				event = (unit.kind == 3) ? 17 : ((unit.variant == 0) ? 20 : 19);
			else {
				if (gameMode2 == 1)
					countHit(unit);
				if (unit.kind == 3)
					event = 17;
				else if (unit.kind == 1)
					event = 16;
				else
					return;
			}
		} else if (unit.kind == 2)
			event = (gameMode2 == 4) ? 12 : 7;
		else if (unit.kind == 1) {
			if (gameMode2 == 4)
				event = (unit.variant == 0) ? 14 : 13;
			else
				event = (type == 3) ? ((player.stage > 1) ? 9 : 8) : 10;
		} else if (unit.kind == 3)
			event = 11;
		else
			return;
		triggerEvent(event);
	}

}
