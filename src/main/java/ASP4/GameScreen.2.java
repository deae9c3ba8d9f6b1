/*
 * Keeps the game's shared static state and the helpers that read level data, prepare and draw
 * sprite frames, format and wrap text, and turn gameplay events into score, energy and spawns.
 * loadLevel reads per-channel note, length and envelope tables through DataReader, then
 * computeEnvelopeSums totals the largest envelope value of each column across channels.
 * buildSprite flattens a sprite frame's modules into one ARGB image that drawSprite later scales
 * and blits through the shared pixelBuffer. onEvent and onPlayerEvent route event codes to
 * applyReward, which updates energy, speedMeter, totalPoints, scoreCounts and eventFlags.
 * updateTimers reads those values to decide when pickups, rivals and hazards spawn. Most rates and
 * scales are 4.12 fixed point, with 4096 meaning 1.0.
 */
package ASP4;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	static final int[] keyCodes = {51, 52, 54, 55, 73, 56, 57, 58};
	static final int[][] levelTables;
	static final int configValue;
	static Graphics graphics;
	static boolean initialized;
	private static long lastTick;
	static int tickCount;
	static int stateTimer;
	static byte stateCode;
	static boolean optionEnabled;
	static int frameDelta;
	static boolean repaintNeeded;
	static int menuIndex;
	static byte[] checkFrames;
	static int gameMode;
	static int[] scoreCounts;
	static int selection;
	static int subState;
	static int[] instrumentIds;
	static int[] channelVolumes;
	static byte[] channelNoteCounts;
	static int[][] notes;
	static byte[][] noteLengths;
	static byte[][][] noteEnvelopes;
	static byte[] headerBytes;
	static int elapsed;
	static int energy;
	static int totalPoints;
	static int speedMeter;
	static int speedFactor;
	static int messageTimer;
	static int messageId;
	static int finishBonus;
	static int eventFlags;
	static int missionTimer;
	static boolean bonusActive;
	static int bonusRewardIndex;
	static Sprite[] sprites;
	/**
	 * Shared ARGB scratch buffer: buildSprite reads decoded module pixels from it, and drawSprite
	 * writes the scaled frame into it, so it must hold at least the largest scaled width times
	 * height.
	 */
	static int[] pixelBuffer;
	static byte[][] pieceShapes;
	/**
	 * Flattened ARGB image per frame slot, built by buildSprite; pieceShapes holds the same slot's
	 * width, height and origin.
	 */
	static int[][] frameOffsets;
	static int popupIndex;
	static int[] popupRewards;
	static int[] popupTimers;
	static boolean[] popupFlags;
	static int bonusPoints;
	static int bonusDisplayTimer;
	static int bonusCount;
	static Sprite[] fonts;
	static int killCount;
	static int focusTimer;
	static boolean hasFocus;
	static int startSpeed;
	static int bonusStep;
	static int courseLength;
	static boolean autoFireEnabled;
	static Actor player;
	static boolean autoFire;
	static Actor bossLevel;
	static Actor enemyC;
	static Actor bossPlayer;
	static boolean finishTriggered;
	static int finishTimer;
	static int distanceOffset;
	static int maxGear;
	static boolean jumpBonus;
	static int[] envelopeSums;
	/**
	 * Scratch buffer that formatNumber fills right to left; after a call only numStart up to
	 * numEnd-1 holds the formatted text.
	 */
	static final byte[] nameBytes;
	static int numStart;
	static int numEnd;
	static final int[] rewardValues;
	static int lastHealth;
	static int pickupTimer;
	static int hazardTimer;

	private static void loadLevel(int level) throws Exception {
		DataReader.open(level);
		// Index 0 is never read from the stream and stays 0; only indices 1 to 4 are filled.
		headerBytes = new byte[5];
		for (int i = 1; i < headerBytes.length; i++)
			headerBytes[i] = (byte) DataReader.readByte();

		instrumentIds = new int[9];
		channelVolumes = new int[instrumentIds.length];
		channelNoteCounts = new byte[instrumentIds.length];
		notes = new int[instrumentIds.length][];
		noteLengths = new byte[instrumentIds.length][];
		noteEnvelopes = new byte[instrumentIds.length][][];
		for (int i = 0; i < instrumentIds.length; i++) {
			instrumentIds[i] = DataReader.readShort();
			channelVolumes[i] = DataReader.readByte();
			channelNoteCounts[i] = (byte) DataReader.readByte();
			// A channel's note count must be 1 to 127: zero makes the write to notes[i][0] fail,
			// and the byte cast turns larger counts negative, which fails the allocation.
			notes[i] = new int[channelNoteCounts[i]];
			noteEnvelopes[i] = new byte[channelNoteCounts[i]][headerBytes.length];
			noteLengths[i] = new byte[channelNoteCounts[i]];
			// Note 0 is a plain short with no length or envelope, so its envelope row stays all
			// zero.
			notes[i][0] = DataReader.readShort();
			for (int j = 1; j < channelNoteCounts[i]; j++) {
				int t = DataReader.readShort();
				notes[i][j] = t & 4095;
				noteLengths[i][j] = (byte) DataReader.readByte();
				noteEnvelopes[i][j][0] = (byte) DataReader.readByte();
				// upper 4 bits hold the sign of each envelope value
				t >>= 12;
				// Holds four 4-bit magnitudes, nibble k-1 for column k, with the sign taken from
				// bit k-1 of t; e.g. r=0x0321 and t=2 give 1, -2, 3, 0.
				int r = DataReader.readShort();
				for (int k = 1; k < headerBytes.length; k++) {
					noteEnvelopes[i][j][k] = (byte) (r >> (k - 1) * 4 & 15);
					if ((t >> (k - 1) & 1) != 0)
						noteEnvelopes[i][j][k] = (byte) -noteEnvelopes[i][j][k];
				}
			}
		}

		// Allocated fresh here so the += in computeEnvelopeSums starts from zero instead of adding
		// onto a previous level's totals.
		envelopeSums = new int[headerBytes.length];
		computeEnvelopeSums();
	}

	/**
	 * For each column 1 to 4, adds each channel's largest value in that column; because note 0's
	 * row is all zero, each channel adds at least 0, e.g. values {0, -3, 2} add 2.
	 */
	private static void computeEnvelopeSums() {
		for (int i = 1; i < headerBytes.length; i++) {
			for (int j = 0; j < instrumentIds.length; j++) {
				byte m = noteEnvelopes[j][0][i];
				for (int k = 1; k < channelNoteCounts[j]; k++)
					if (m < noteEnvelopes[j][k][i])
						m = noteEnvelopes[j][k][i];
				envelopeSums[i] += m;
			}
		}
	}

	/**
	 * Multiplies value by 1 + scale/4096, or by 1 - scale/4096 for index 3; value 1000 with scale
	 * 2048 gives 1500, or 500 at index 3. value * scale must fit in an int.
	 */
	private static int scaleValue(int value, int index, int[] scales) {
		int scale = scales[index];
		if (index == 3)
			scale = -scale;
		return value + (value * scale >> 12);
	}

	/**
	 * All four attributes grow by scales[1]; power shrinks by scales[3] through the sign flip in
	 * scaleValue.
	 */
	private static void scalePlayer(Actor player, int[] scales) {
		for (int i = 0; i < 4; i++)
			player.attributes[i] = scaleValue(player.attributes[i], 1, scales);
		player.power = scaleValue(player.power, 3, scales);
	}

	private static void buildSprite(int i, int spriteId, int frameId) {
		Sprite sprite = sprites[spriteId];
		int[] bounds = new int[4];
		sprite.getFrameBounds(bounds, frameId, 0, 0, 0);

		// bounds holds left, top, right and bottom, so pm and pn are the frame's origin offset and
		// pj and pk its size in pixels.
		int pm = bounds[0];
		int pn = bounds[1];
		int pj = bounds[2] - bounds[0];
		int pk = bounds[3] - bounds[1];

		// Collect data for current frame ...
		byte ibnd = sprite.frameModuleCounts[frameId];
		// Each module takes four bytes in frameModules (module index, x, y, flip flags), so the
		// frame's module offset is multiplied by 4.
		int ishift = sprite.frameModuleOffsets[frameId] << 2;

		// Create temporary sprite points
		System.gc();
		int[] imgbuffer = new int[pj * pk];
		for (byte ibnd1 = 0; ibnd1 < ibnd; ibnd1++) {
			byte iclipsrc = sprite.frameModules[ishift++];
			// Module positions are made relative to the frame's top-left so they index straight
			// into imgbuffer.
			int ipointx = sprite.frameModules[ishift++] - pm;
			int ipointy = sprite.frameModules[ishift++] - pn;
			byte ibndref = sprite.frameModules[ishift++];

			// Get clipping size
			byte iclipsizew = sprite.moduleWidths[iclipsrc];
			byte iclipsizeh = sprite.moduleHeights[iclipsrc];
			boolean flipx = (ibndref & 1) != 0;
			boolean flipy = (ibndref & 2) != 0;

			// Get buffer data
			if (sprite.imageData != null)
				sprite.decodeModule(iclipsrc, 0);
			else if (sprite.modulePixels != null && sprite.modulePixels[sprite.palette] != null && sprite.modulePixels[sprite.palette][iclipsrc] != null)
				shiftRgbRows(sprite.modulePixels[sprite.palette][iclipsrc], pixelBuffer, 0, iclipsizew, 0, 0, iclipsizew, iclipsizeh);

			// Copy lock stepping
			int ibuffercur = 0;
			byte iu = 0;
			byte iends = iclipsizeh;
			byte iunit = 1;
			// For a vertical flip, source rows are still read in order but written from the bottom
			// row upward.
			if (flipy) {
				iu = (byte) (iclipsizeh - 1);
				iends = -1;
				iunit = -1;
			}

			for (; iu != iends; iu += iunit) {
				int icur = (ipointy + iu) * pj + ipointx;

				// Copy line
				if (!flipx) {
					int iw = iclipsizew;
					while (iw-- > 0) {
						// Pixels with zero alpha are skipped, so later modules only cover earlier
						// ones where they are opaque.
						if ((pixelBuffer[ibuffercur] & 0xFF000000) != 0)
							imgbuffer[icur] = pixelBuffer[ibuffercur];
						ibuffercur++;
						icur++;
					}
				}
				else {
					// Jumps to the last pixel of the source row to read it backwards; the ++ after
					// the loop completes an advance of exactly one row width.
					ibuffercur += iclipsizew - 1;
					for (int iw = 0; iw < iclipsizew; iw++) {
						if ((pixelBuffer[ibuffercur - iw] & 0xFF000000) != 0)
							imgbuffer[icur] = pixelBuffer[ibuffercur - iw];
						icur++;
					}
					ibuffercur++;
				}
			}
		}

		// Store this sprite and width/height
		frameOffsets[i] = imgbuffer;
		// Width, height and origin are stored as bytes, so values outside -128 to 127 wrap.
		pieceShapes[i] = new byte[4];
		pieceShapes[i][0] = (byte) pj; // width
		pieceShapes[i][1] = (byte) pk; // height
		pieceShapes[i][2] = (byte) pm; // origin X
		pieceShapes[i][3] = (byte) pn; // origin Y
	}

	/**
	 * j is a 4.12 scale capped at 8192 (2x). Each output pixel samples its nearest source pixel
	 * around the frame centre: width 20 at j=2048 draws 10 columns, with source column 2*(u-5)+10,
	 * so u=0 reads 0 and u=9 reads 18. Clamping keeps rounding inside the source. Flag bit 1
	 * mirrors horizontally and bit 2 vertically by writing destination columns or rows in reverse.
	 */
	static void drawSprite(int i, int j, int x, int y, int flags) {
		int[] im = frameOffsets[i];
		int ui = j;
		if (ui > 8192)
			ui = 8192;
		int pj = pieceShapes[i][0];
		int pk = pieceShapes[i][1];
		int pm = pieceShapes[i][2];
		int pn = pieceShapes[i][3];
		int pj2 = pj * ui >> 12;
		int pk2 = pk * ui >> 12;
		int pm2 = pm * ui >> 12;
		int pn2 = pn * ui >> 12;
		int u0;
		int uu;
		if ((flags & 1) == 0) { // forward
			u0 = 0;
			uu = 1;
		}
		else { // reverse
			u0 = pj2 - 1;
			uu = -1;
		}
		int v0;
		int vv;
		if ((flags & 2) == 0) { // forward
			v0 = 0;
			vv = 1;
		}
		else { // reverse
			v0 = pk2 - 1;
			vv = -1;
		}
		int iyu = v0; // Target V
		for (int v = 0; v < pk2; v++) {
			int ixu = u0; // Target U
			for (int u = 0; u < pj2; u++) {
				int iu = (u - (pj2 >> 1) << 12) / ui + (pj >> 1);
				int iv = (v - (pk2 >> 1) << 12) / ui + (pk >> 1);
				if (iu < 0)
					iu = 0;
				if (iu >= pj)
					iu = pj - 1;
				if (iv < 0)
					iv = 0;
				if (iv >= pk)
					iv = pk - 1;
				pixelBuffer[ixu + iyu * pj2] = im[iu + iv * pj];
				ixu += uu;
			}
			iyu += vv;
		}
		// The origin offset is scaled too, so the frame grows or shrinks around its anchor point.
		x += pm2;
		y += pn2;
		try {
			graphics.drawRGB(pixelBuffer, 0, pj2, x, y, pj2, pk2, true);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Sets the alpha of every non-transparent pixel to the low 8 bits of percent, e.g. 128 turns
	 * 0xFF102030 into 0x80102030; fully transparent pixels stay transparent, and the cached frame
	 * is changed for good.
	 */
	private static void tintSprite(int index, int percent) {
		int[] sprite = frameOffsets[index];
		int l = sprite.length - 1;
		int p = percent & 255;
		for (int i = l; i >= 0; i--)
			if ((sprite[i] & 0xFF000000) != 0)
				sprite[i] = (sprite[i] & 16777215) | p << 24;
	}

	private static void fillClippedRect(int x, int y, int w, int h) {
		int clipX = graphics.getClipX();
		int clipX2 = clipX + graphics.getClipWidth();
		int clipY = graphics.getClipY();
		int clipY2 = clipY + graphics.getClipHeight();

		// Returns early when the rectangle lies wholly outside the clip; otherwise each edge is
		// trimmed, e.g. clip X 0 to 176 with x=-10 and w=30 becomes x=0 and w=20.
		if (x >= clipX2 || x + w < clipX || y >= clipY2 || y + h < clipY)
			return;
		if (x < clipX) {
			w -= clipX - x;
			x = clipX;
		}
		if (x + w >= clipX2)
			w -= x + w - clipX2;
		if (y < clipY) {
			h -= clipY - y;
			y = clipY;
		}
		if (y + h >= clipY2)
			h -= y + h - clipY2;

		graphics.fillRect(x, y, w, h);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Writes right to left into nameBytes: the unit string and a space, then digits, a '.' after
	 * decimalPoints digits, and a space every three digits for units 218 and 110. -12345 with 2
	 * decimals gives "-123.45"; 5 with 1 decimal gives ".5" with no leading zero. decimalPoints 0
	 * never adds a point, and when the buffer fills up the higher digits are dropped.
	 */
	private static void formatNumber(int value, int unitId, int decimalPoints) {
		byte byte2 = 0;
		if (value < 0) {
			value = -value;
			byte2 = 1;
		}
		int index = nameBytes.length - 1;

		if (unitId >= 0) {
			byte[] unit = DataReader.getStringBytes(unitId);
			int length = unit.length;
			index -= length;
			System.arraycopy(unit, 0, nameBytes, index + 1, length);
			nameBytes[index--] = 32;
		}

		int digit = 0;
		do {
			digit++;
			nameBytes[index--] = (byte) (value % 10 + 48);
			value /= 10;
			if (decimalPoints == digit)
				nameBytes[index--] = 46;
			if (value > 0 && (unitId == 218 || unitId == 110) && digit % 3 == 0)
				nameBytes[index--] = 32;
		} while (index >= 0 && value > 0);

		if (byte2 != 0 && index >= 0)
			nameBytes[index--] = 45;

		numStart = index + 1;
		numEnd = nameBytes.length;
	}

	private static int drawNumber(int value, int unitId, int decimalPoints, int fontId, int x, int y, int render) {
		formatNumber(value, unitId, decimalPoints);
		// Publishes the bounds of the formatted slice in Sprite.rangeStart and rangeEnd only while
		// drawing, then restores -1.
		Sprite.rangeStart = numStart;
		Sprite.rangeEnd = numEnd;
		drawBytesString(nameBytes, fontId, x, y, render);
		Sprite.rangeStart = -1;
		Sprite.rangeEnd = -1;
		return Sprite.lastWidth;
	}

	/**
	 * Returns the index where the line starting at index should break. Words are measured whole
	 * and spaces add glyphMetrics[3]. When the text runs out or hits a newline, it returns that
	 * position if everything fit. Otherwise it returns the space after the last word that fit. A
	 * first word that is too long on its own is never split; the break falls at its end. If width
	 * is 0 or less, index itself is returned.
	 */
	private static int wrapLine(final String str, final int fontId, final int index, final int width) {
		int i = index;
		final int max = str.length();
		int curW = 0;
		int wordBegin = index;
		int wordEnd = i;
		boolean inWord = true;

		while (curW < width) { // Keep looking, until we reach the end of the line
			if (i == max || str.charAt(i) == '\n') { // End of the string or line
				// Check if we ended in a word, if so add the word length
				if (inWord) {
					fonts[fontId].measure(str, wordBegin, i);
					curW += Sprite.lastWidth;
				}
				return (curW < width || wordEnd == index) ? i : wordEnd;
			}
			if (inWord) { // Inside a word
				if (str.charAt(i) == ' ') { // End of word
					fonts[fontId].measure(str, wordBegin, i);
					curW += Sprite.lastWidth;
					if (curW >= width)
						return (wordEnd == index) ? i : wordEnd;
					wordEnd = i;
					inWord = false;
				}
				else
					i++;
			}
			else { // Looking for a word start
				if (str.charAt(i) != ' ') { // Found a word
					wordBegin = i;
					inWord = true;
				}
				else {
					curW += fonts[fontId].glyphMetrics[3];
					i++;
				}
			}
		}
		return wordEnd;
	}

	/**
	 * Round-trips through UTF-8 and returns null if either conversion throws.
	 */
	private static byte[] wrapBytes(final byte[] bytes, final int fontId, final int width) {
		byte[] wrapStr = null;
		try {
			String str = new String(bytes, "UTF-8");
			str = wrapString(str, fontId, width);
			wrapStr = str.getBytes("UTF-8");
		}
		catch (Exception e) {
		}
		return wrapStr;
	}

	/**
	 * Each break replaces one space or newline with '\n', so the length never changes and indices
	 * found in str stay valid in newLine. When wrapLine makes no progress on a character that is
	 * not a newline, the rest is left unwrapped and the loop ends.
	 */
	private static String wrapString(final String str, final int fontId, final int width) {
		final int max = str.length();
		String newLine = new String(str);

		int offset = 0;
		while (offset < max) {
			int loffset = wrapLine(str, fontId, offset, width);
			if (loffset == offset)
				if (str.charAt(loffset) != '\n')
					loffset = max;
			if (loffset < max) {
				newLine = new StringBuffer().append(newLine.substring(0, loffset)).append('\n').append(newLine.substring(loffset + 1)).toString();
			}
			offset = loffset + 1;
		}
		return newLine;
	}

	private static void drawStringById(final int stringId, final int fontId, final int x, final int y, final int render) {
		fonts[fontId].drawString(graphics, DataReader.getString(stringId), x, y, render, false);
	}

	private static void drawStringByIdStyled(final int stringId, final int fontId, final int x, final int y, final int render, final boolean style) {
		fonts[fontId].drawString(graphics, DataReader.getString(stringId), x, y, render, style);
	}

	private static void drawString(final String string, final int fontId, final int x, final int y, final int render) {
		fonts[fontId].drawString(graphics, string, x, y, render, false);
	}

	private static void drawStyledString(final String string, final int fontId, final int x, final int y, final int render, final boolean bold) {
		fonts[fontId].drawString(graphics, string, x, y, render, bold);
	}

	private static void drawBytesString(final byte[] bytes, final int fontId, final int x, final int y, final int render) {
		try {
			fonts[fontId].drawString(graphics, new String(bytes, "UTF-8"), x, y, render, false);
		}
		catch (final Exception e) {
		}
	}

	private static void drawBytesStringStyled(final byte[] bytes, final int fontId, final int x, final int y, final int render, final boolean bold) {
		try {
			fonts[fontId].drawString(graphics, new String(bytes, "UTF-8"), x, y, render, bold);
		}
		catch (final Exception e) {
		}
	}

	/**
	 * Returns whatever drawText returns, or 0 when decoding the bytes fails.
	 */
	private static int measureBytes(final byte[] bytes, final int fontId, final int x, final int y, final int render) {
		try {
			return fonts[fontId].drawText(graphics, new String(bytes, "UTF-8"), x, y, render);
		}
		catch (final Exception e) {
		}
		return 0;
	}

	private static int measureString(final String string, final int fontId, final int x, final int y, final int render) {
		return fonts[fontId].drawText(graphics, string, x, y, render);
	}

	/**
	 * Runs only once until finishTriggered is cleared: it saves the current speed, empties
	 * speedMeter and starts finishTimer at 3.5 in 4.12 units.
	 */
	static void triggerFinish() {
		if (!finishTriggered) {
			startSpeed = player.speed;
			finishTriggered = true;
			speedMeter = 0;
			finishTimer = 14336;
			Actor.reset();
			player.comboLevel = 1;
			playTrack(48);
		}
	}

	/**
	 * Looks up the reward value and adds energyGain unclamped (onEvent clamps it to 250).
	 * speedGain is scaled by speedFactor in 4.12, so 512 at speedFactor 2048 adds 256. In mode 4,
	 * a player-caused reward is taken away from totalPoints, never below zero. Otherwise a bonus
	 * goes to bonusPoints, and a normal reward while enemyC is active is credited twice, e.g. 100
	 * adds 200 to totalPoints.
	 */
	private static void applyReward(final boolean fromPlayer, int rewardIndex, int energyGain, int speedGain, int statIndex, int countIndex, boolean bonus) {
		int reward = rewardValues[rewardIndex];
		energy += energyGain;
		speedMeter += speedGain * speedFactor >> 12;
		if (speedMeter > 4096)
			speedMeter = 4096;
		eventFlags |= 0x80000;
		if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
			eventFlags |= 4;
		if (gameMode == 4 && fromPlayer) {
			if (reward > totalPoints)
				reward = totalPoints;
			totalPoints -= reward;
			eventFlags |= 0x40;
			scoreCounts[statIndex] -= reward;
			if (countIndex >= 0)
				scoreCounts[countIndex]++;
		}
		else {
			final boolean rivalActive = enemyC.active;
			if (bonus) {
				bonusPoints += reward;
				bonusCount++;
				bonusDisplayTimer = 8192;
			}
			else {
				if (rivalActive) {
					totalPoints += reward;
					scoreCounts[13] += reward;
				}
				eventFlags |= 0x40;
			}
			totalPoints += reward;
			scoreCounts[statIndex] += reward;
			if (countIndex >= 0)
				scoreCounts[countIndex]++;
		}
	}

	/**
	 * Wrapping at 1 means only slot 0 is ever used, so a new popup replaces the one showing.
	 */
	static void addPopup(int rewardIndex, boolean flag) {
		popupRewards[popupIndex] = rewardIndex;
		popupTimers[popupIndex] = 4096;
		popupFlags[popupIndex] = flag;
		popupIndex++;
		if (popupIndex == 1)
			popupIndex = 0;
	}

	static void drawPopups(int x, int y) {
		for (int i = 0; i < 1; i++) {
			if (popupTimers[0] > 0) {
				// text rises while the popup fades out
				int rise = (4096 - popupTimers[0]) * 30 / 4096;
				fonts[3].palette = 0;
				drawString(new StringBuffer().append("+").append(rewardValues[popupRewards[0]]).toString(), 3, x, y - rise, 17);
				popupTimers[0] -= frameDelta;
			}
		}
	}

	static void onEvent(final int e) {
		switch (e) {
			case 0:
				applyReward(false, 2, 2, 10, 5, 6, false);
				break;
			case 1:
				applyReward(false, 3, 3, 20, 7, 8, false);
				break;
			case 2:
				applyReward(true, 1, 2, 25, 13, -1, false);
				break;
			case 3:
				if (player.jumpHeight > 227555)
					applyReward(false, 3, 3, 512, 11, 12, false);
				break;
			case 4:
				applyReward(false, 3, 1, 16, 9, 10, false);
				break;
			case 5:
				// A jump height between 170666 and 341333 maps to 0 to 4096. For example, 256000
				// gives 2048, so bonusRewardIndex is 4+3=7, energy gain is 6 and speed gain is
				// 768.
				if (gameMode != 4 && player.jumpHeight > 170666) {
					int speed;
					if (player.jumpHeight >= 341333)
						speed = 4096;
					else
						speed = (player.jumpHeight - 170666 << 12) / 170667;
					bonusRewardIndex = 4 + (Math.min(Math.max(speed, 0), 4096) * 6 >> 12);
					applyReward(true, bonusRewardIndex, 2 + (Math.min(Math.max(speed, 0), 4096) * 8 >> 12),
							512 + (Math.min(Math.max(speed, 0), 4096) * 512 >> 12), 13, -1, false);
					bonusActive = true;
					bonusStep = 0;
					missionTimer = 16384;
					playTrack(49);
				}
				break;
			case 6:
				applyReward(true, 4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				applyReward(true, 3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				applyReward(e != 14, 5, 5, 256, 3, 4, true);
				break;
			case 11:
				applyReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 13:
				applyReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 15:
				// Returns before the clamps and message update, so in gears 2 and above this event
				// has no effect.
				if (player.gear >= 2)
					return;
				// Remaining distance times 1024/100: course 500, distance 400 and offset 0 give
				// 1024.
				finishBonus = courseLength - player.distance + distanceOffset;
				finishBonus <<= 10;
				finishBonus /= 100;
				break;
			// Sets jumpBonus and then falls through into the event-16 reward.
			case 20:
				jumpBonus = true;
			case 16:
				applyReward(false, 8, 15, 1536, 1, 2, true);
				break;
			case 17:
				applyReward(true, 9, 20, 2048, 1, 2, true);
				break;
			case 18:
				applyReward(false, 9, 20, 1536, 1, 2, true);
				break;
			case 19:
				applyReward(true, 8, 15, 768, 1, 2, true);
				break;
			default:
				break;
		}
		if (energy > 250)
			energy = 250;
		if (speedMeter > 4096)
			speedMeter = 4096;
		// A new message replaces the current one only when none is showing or its id is at least
		// as high; bit 0x80 marks that a showing message was replaced. Modes 2 and 3 never show
		// messages.
		if ((messageTimer <= 0 || e + 75 >= messageId) && gameMode != 3 && gameMode != 2) {
			if (messageTimer > 0)
				eventFlags |= 0x80;
			eventFlags |= 1;
			messageId = e + 75;
			messageTimer = 16384;
		}
	}

	static void enableFocus() {
		focusTimer = 12288;
		hasFocus = true;
	}

	/**
	 * Kinds 1 and 3 both count as kills, and bit 0x10 is set for every actor passed in.
	 */
	private static void countKill(final Actor a) {
		if (a.kind == 3)
			killCount++;
		else if (a.kind == 1)
			killCount++;
		eventFlags |= 0x10;
	}

	/**
	 * In mode 4, each kind is sent to its own events, so the mode-1 kill count is skipped there.
	 * With a nonzero is_trick, kind 1 picks event 8 or 9 by comboLevel only when is_trick is 3.
	 */
	static void onPlayerEvent(final Actor a, final int is_trick) {
		if (is_trick == 0) {
			if (gameMode == 4) {
				if (a.kind == 3)
					onEvent(17);
				else if (a.variant == 0)
					onEvent(20);
				else
					onEvent(19);
				return;
			}
			if (gameMode == 1)
				countKill(a);
			if (a.kind == 3)
				onEvent(17);
			else if (a.kind == 1)
				onEvent(16);
		}
		else if (a.kind == 2) {
			if (gameMode == 4)
				onEvent(12);
			else
				onEvent(7);
		}
		else if (a.kind == 1) {
			if (gameMode == 4)
				if (a.variant == 0)
					onEvent(14);
				else
					onEvent(13);
			else if (is_trick == 3)
				if (player.comboLevel > 1)
					onEvent(9);
				else
					onEvent(8);
			else
				onEvent(10);
		}
		else if (a.kind == 3)
			onEvent(11);
	}

	private static void updateTimers(final int delta) throws Exception {
		if (gameMode == 5) {
			// In mode 5, checkFrames[3] speeds the hazard timer: with value 1, the 40960 threshold
			// is reached after 20480 of elapsed delta.
			final byte t = checkFrames[3];
			if (!bossLevel.active) {
				pickupTimer += delta;
				if (pickupTimer >= 20480) {
					Actor.spawnPickup();
					pickupTimer = 0;
				}
			}
			if (!enemyC.active) {
				hazardTimer += delta * (t + 1);
				if (hazardTimer >= 40960) {
					Actor.spawnHazard();
					hazardTimer = 0;
				}
			}
			if (player.gear >= 2 && !bossPlayer.active)
				autoFire = autoFireEnabled;
			return;
		}
		if (gameMode == 0 || gameMode == 1) {
			// lastHealth tracks last tick's energy, so the spawns at 95 and 172 fire only when
			// energy crosses those lines going up, and again after a drop and rise.
			if (lastHealth > energy)
				lastHealth = energy;
			if (energy >= 95 && lastHealth < 95)
				Actor.spawnPickup();
			if (energy >= 172 && lastHealth < 172)
				Actor.spawnRival();
			if (energy >= 210) {
				if (hazardTimer >= 20480) {
					// Hazards are held back only when the player is in maxGear or above and within
					// 20 of the course end; the timer then stays at its threshold until that no
					// longer holds.
					if (player.gear < maxGear || player.distance <= courseLength - 20) {
						Actor.spawnHazard();
						hazardTimer = 0;
					}
				}
				else
					hazardTimer += delta;
			}
			if (energy >= 250 && gameMode != 2 && gameMode != 3) {
				// While bossLevel is active the pickup timer keeps resetting, so a pickup spawns
				// only a full 40960 after the boss leaves.
				if (bossLevel.active)
					pickupTimer = 0;
				else if (pickupTimer >= 40960) {
					Actor.spawnPickup();
					pickupTimer = 0;
				}
				else
					pickupTimer += delta;
			}
			lastHealth = energy;
		}
	}
}
