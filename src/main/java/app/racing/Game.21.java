/*
 * Game is a full-screen MIDP canvas whose state lives entirely in static fields, and the code
 * shown covers the car shop, the splash screen, entry into level selection, jukebox hooks and
 * resource teardown. Update methods read the keysPressed bitmask and change state, while paint
 * methods only read that state, timing entrance effects with stateTime and animating arrows with
 * arrowBounce. The shop uses shopPage and shopSelection as a slot cursor over the purchased array,
 * and its affordability rule lives in three places that must stay in step. Screen changes go
 * through setState.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
extends Canvas
implements Runnable {
	static int frameCounter = 0;
	/**
	 * Indexed by item = shopPage * 4 + slot, so five pages cover items 0 to 19.
	 */
	static boolean[] purchased;
	static int currentState;
	static int startLevel;
	static int level;
	static SpriteSet[] sprites;
	static int nextState;
	static byte playMode;
	/**
	 * Reduced by each purchase, and the same amount is added to stats[15] as a running total
	 * spent.
	 */
	static long money;
	static boolean active;
	static int score;
	static byte language;
	static Image fullscreenImage;
	static int keysPressed;
	static int tick;
	static Image background;
	static Graphics backgroundGraphics;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static short[] textOffsets;
	static int screenWidth;
	static int screenHeight;
	static boolean[] unlockedFlags;
	static boolean[] seenFlags;
	static long[] stats;
	static long stateTime;
	static boolean exitRequested;
	static int animFrame;
	static short[][][] layers;
	static short layerCount;
	static int scrollX;
	static SpriteSet hudSprite;
	static int scrollY;
	static Image overlayImage;
	static int selection;
	static int[] scores;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static int menuItem;
	static int menuCount;
	static int world;
	static int[] progress;
	static int arrowBounce;
	static boolean inShop;
	static boolean shopClosed;
	static int leftSoftKey;
	static int rightSoftKey;
	static Image iconImage;
	static int shopPage;
	/**
	 * Slot 0 to 3 on the current page, or -1 when no slot is selected.
	 */
	static int shopSelection;
	static int affordableCount;
	static int[] pageTitles;
	public static int jukeboxId;

	// Shop: 5 pages of 4 items, item n costs 100000 + 25000 * n
	private static void updateShop() {
		// An item counts only if it is not owned and money covers its price, the same test used by
		// nextAffordable and previousAffordable.
		affordableCount = 0;
		for (int i = 0; i < 4; i++) {
			int item = i + shopPage * 4;
			if (!purchased[item] && money >= 100000 + 25000 * item) {
				affordableCount++;
			}
		}
		int ownedOnPage = 0;
		for (int i = 0; i < 4; i++) {
			if (purchased[i + 4 * shopPage]) {
				ownedOnPage++;
			}
		}
		// leave the shop
		if ((keysPressed & 0x100000) != 0) {
			shopClosed = true;
			inShop = false;
			leaveShop();
		}
		// next page
		if ((keysPressed & 0x1008) != 0) {
			shopPage = (shopPage + 1) % 5;
			shopSelection = -1;
			shopSelection = nextAffordable();
		}
		// buy the selected item
		if ((keysPressed & 0x810) != 0 || (keysPressed & 0x80000) != 0) {
			if (shopSelection >= 0) {
				// Example: page 1, slot 2 gives item 6, which costs 100000 + 25000 * 6 = 250000.
				purchased[shopSelection + shopPage * 4] = true;
				money -= (long) (100000 + 25000 * (shopSelection + shopPage * 4));
				stats[15] += (long) (100000 + 25000 * (shopSelection + shopPage * 4));
				// The search starts after the slot just bought, and if it finds nothing it returns
				// -1.
				shopSelection = nextAffordable();
				if (shopSelection == -1) {
					// wrap around to the first affordable item
					shopSelection = nextAffordable();
				}
			} else if (ownedOnPage == 4) {
				// This runs only when nothing is selected and all four items on the page are
				// owned.
				showInfo(pageTitles[shopPage]);
			}
		}
		// previous page
		if ((keysPressed & 0x404) != 0) {
			// Adding 5 before the modulo keeps the result non-negative, so page 0 wraps to page 4.
			shopPage = (shopPage + 5 - 1) % 5;
			shopSelection = -1;
			shopSelection = nextAffordable();
		}
		int next;
		// Because of short-circuit evaluation, the search runs only when a matching key bit is
		// set, and a failed search (-1) leaves the selection unchanged.
		if ((keysPressed & 0x4002) != 0 && (next = nextAffordable()) >= 0) {
			shopSelection = next;
		}
		int previous;
		if ((keysPressed & 0x101) != 0 && (previous = previousAffordable()) >= 0) {
			shopSelection = previous;
		}
	}

	/**
	 * Returns a slot index, not an item index, scanning upward from the slot after shopSelection;
	 * with -1 it scans slots 0 to 3.
	 */
	private static int nextAffordable() {
		for (int i = shopSelection + 1; i < 4; i++) {
			int item = i + shopPage * 4;
			if (!purchased[item] && money >= 100000 + 25000 * item) {
				return i;
			}
		}
		return -1;
	}

	private static int previousAffordable() {
		int start = shopSelection;
		// A missing selection is treated as 4, so the downward scan begins at slot 3.
		if (start < 0) {
			start = 4;
		}
		for (int i = start - 1; i >= 0; i--) {
			int item = i + shopPage * 4;
			if (!purchased[item] && money >= 100000 + 25000 * item) {
				return i;
			}
		}
		return -1;
	}

	private static void paintShop(Graphics graphics) {
		graphics.drawImage(background, 0, 0, 20);
		drawPanel(graphics, 0, 0, 260, 145, false, false);
		// For the first second of the state only the background and the panel are shown.
		if (stateTime < 1000L) {
			return;
		}
		graphics.setColor(-16752489);
		graphics.fillRect(20, 20, 200, 21);
		// The title text id is 94 plus the page number for pages 0 to 3, and page 4 uses id 101
		// instead.
		sprites[2].drawText(getTextBytes(shopPage == 4 ? 101 : 94 + shopPage), 120, 30, 3);
		sprites[8].drawFrame(graphics, 12, 20 - arrowBounce, 30, 0);
		sprites[8].drawFrame(graphics, 11, 220 + arrowBounce, 30, 0);
		sprites[8].drawFrame(graphics, 19, 155, -3, 0);
		sprites[1].drawText(toBytes(formatMoney(money)), 230, 10, 10);
		for (int i = 0; i < 4; i++) {
			// Only on page 4 are item text ids shifted by 12. For example, item 16 reads text 155
			// + 16 + 12 = 183.
			int textShift = (shopPage == 4 ? 3 : 0) * 4;
			int item = shopPage * 4 + i;
			if (purchased[item]) {
				// i * 48 * 320 / 320 equals i * 48, so rows sit 48 pixels apart, with the first
				// icon centred at y 67.
				sprites[8].drawFrame(graphics, 1, 30, 67 + i * 48 * 320 / 320, 0);
				graphics.setColor(-16752489);
				graphics.fillRect(3, 67 + i * 48 * 320 / 320 - 21, 54, 42);
			} else {
				graphics.setColor(-14611390);
				graphics.fillRect(7, 67 + i * 48 * 320 / 320 - 21, 46, 42);
			}
			sprites[22 + item].drawFrame(graphics, 0, 30, 67 + i * 48 * 320 / 320 - 21, 0);
			if (i == shopSelection) {
				graphics.setColor(-16752489);
				graphics.fillRect(65, 52 + i * 48 * 320 / 320, 172, 33);
				if (previousAffordable() != -1) {
					sprites[8].drawFrame(graphics, 9, 214, 52 + i * 48 * 320 / 320 - arrowBounce, 0);
				}
				if (nextAffordable() != -1) {
					sprites[8].drawFrame(graphics, 10, 214, 52 + i * 48 * 320 / 320 + 33 - 1 + arrowBounce, 0);
				}
			}
			// Recomputed for every row. The later check sets it to 28 when the whole page is
			// owned.
			rightSoftKey = shopSelection >= 0 ? 391 : 3;
			sprites[1].setTextMode(2);
			short[] lines = sprites[1].wrapLines(getTextBytes(155 + item + textShift), 166);
			sprites[1].drawLines(getTextBytes(155 + item + textShift), lines, 69, 52 + i * 48 * 320 / 320 + 2, 0, -1, 20);
			if (purchased[item]) {
				sprites[1].drawText(getTextBytes(526), 68, 52 + i * 48 * 320 / 320 + 33 - 3, 36);
			} else {
				if (i == shopSelection) {
					try {
						sprites[2].drawString(new String(getTextBytes(527), "UTF-8"), 234, 52 + i * 48 * 320 / 320 + 33, 40);
					} catch (Exception e) {}
				}
				sprites[1].drawText(toBytes(formatMoney((long) (100000 + 25000 * item))), 68, 52 + i * 48 * 320 / 320 + 33 - 3, 36);
			}
		}
		sprites[2].drawText(getTextBytes(pageTitles[shopPage]), 120, 245, 3);
		int ownedOnPage = 0;
		for (int i = 0; i < 4; i++) {
			if (purchased[i + 4 * shopPage]) {
				ownedOnPage++;
			}
		}
		if (ownedOnPage == 4) {
			try {
				sprites[1].drawString(new String(getTextBytes(524), "UTF-8"), 120, 265, 3);
			} catch (Exception e) {}
			rightSoftKey = 28;
		} else {
			// The palette is switched to 11 only for this prompt and then put back to the previous
			// value.
			int savedPalette = sprites[2].palette;
			try {
				sprites[2].setPalette(11);
				sprites[2].drawString(new String(getTextBytes(520), "UTF-8"), 120, 265, 3);
				sprites[2].setPalette(savedPalette);
			} catch (Exception e) {}
		}
		// Shows the page as a one-based count, for example "3 / 5" on shopPage 2.
		sprites[1].drawString(new StringBuffer().append(shopPage + 1).append(" / ").append(5).toString(), 200, 290, 3);
		drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
	}

	/**
	 * The source's ARGB pixels are read into one array, resampled, and turned back into an image
	 * that keeps alpha.
	 */
	static Image scaleImage(Image image, int newWidth, int newHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return Image.createRGBImage(scalePixels(pixels, width, height, newWidth, newHeight), newWidth, newHeight, true);
	}

	// nearest-neighbour resampling
	static int[] scalePixels(int[] pixels, int width, int height, int newWidth, int newHeight) {
		int[] scaled = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++) {
			for (int x = 0; x < newWidth; x++) {
				// Example: with width 100 and newWidth 50, x = 10 reads source column 20. The row
				// is y * height / newHeight, and integer division floors both values.
				scaled[x + y * newWidth] = pixels[x * width / newWidth + y * height / newHeight * width];
			}
		}
		return scaled;
	}

	private static void updateSplash() {
		if ((keysPressed & 0x810) != 0) {
			// Progress is stored as record 1 before the state changes, and the splash image is
			// then dropped.
			storeRecord(progress, 1);
			setState(3);
			fullscreenImage = null;
			return;
		}
	}

	private static void paintSplash(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(fullscreenImage, 120, 160, 3);
		String text = getText(104);
		try {
			sprites[1].loadText(text.getBytes("UTF-8"));
		} catch (Throwable e) {}
		// The translucent bar is four pixels taller than one text line and centred on y 275.
		int barHeight = SpriteSet.lineHeight + 4;
		graphics.setColor(-1727526797);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(10, 275 - barHeight / 2, 220, barHeight);
		// The prompt is drawn only during the on phase of a 500 ms blink, so it flashes.
		if (isBlinkOn(500L)) {
			try {
				short[] lines = sprites[1].wrapLines(text.getBytes("UTF-8"), 220);
				sprites[1].paintLines(graphics, text.getBytes("UTF-8"), lines, 120, 275, 0, -1, 3);
				return;
			} catch (Throwable e) {
				return;
			}
		}
	}

	private static void enterLevelSelect() {
		world = 0;
		inShop = true;
		playMode = 9;
		prepareLevels();
		int first;
		// Each world has 7 levels, with level 56 accepted as world 7. When level lies outside
		// world, findWorld is called and play starts at that world's first level. For example, in
		// world 2, level 17 stays at 17.
		if (level / 7 != world && (level != 56 || world != 7)) {
			findWorld();
			first = world * 7;
		} else {
			first = level;
		}
		startLevel = first;
		setState(13);
	}

	/**
	 * Returns -1 for any id other than jukeboxId.
	 */
	private static byte jukeboxStatus(int id) {
		if (id == jukeboxId) {
			return (byte) jukebox.GameCore.getStatus();
		}
		return -1;
	}

	private static void jukeboxSignal(int id) {
		if (id == jukeboxId) {
			jukebox.GameCore.signal();
		}
	}

	private static void stopJukebox() {
		jukebox.GameCore.stop();
	}

	/**
	 * Each sprite set has its frames cleared and is disposed before its slot is nulled, and the
	 * shared buffers and tables are dropped along with the rest.
	 */
	private static void releaseResources() {
		releaseLevel();
		releaseSounds();
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].frames = (Image[][]) null;
					sprites[i].dispose();
					sprites[i] = null;
				}
			}
		}
		sprites = null;
		background = null;
		backgroundGraphics = null;
		iconImage = null;
		SpriteSet.sharedTable = null;
		scores = null;
		unlockedFlags = null;
		seenFlags = null;
		stats = null;
		bufferImage = null;
		bufferGraphics = null;
		overlayImage = null;
		hudSprite = null;
		SpriteSet.sharedBuffer = null;
	}

	private static void requestExit() {
		// Only the flag is set here, and no other action is taken.
		exitRequested = true;
	}
}
