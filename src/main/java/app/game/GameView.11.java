/*
 * Runs a canvas game screen whose state lives entirely in static fields shared by every method.
 * updateMenu draws and drives a list of menu entries, one per stepTable entry, and switches
 * screens on confirmation. Score and distance accumulate from per-mode tables: addScore feeds
 * checkCardUnlocks, updateDistance feeds checkMilestones, and updateLevelProgress maps points to a
 * level and then runs triggerTimedEvents. Each of these marks a goal as reached only once and
 * files it through recordEvent into typed queues. Two image helpers read pixels in bands through
 * pixelBuffer to grey an image in place.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

	/**
	 * String ids for the menu entries, in display order; its length sets how many entries
	 * updateMenu draws and how far the selection may range.
	 */
	static final int[] stepTable = { 4, 5, 9, 13, 8, 6, 10, 11 };

	static final int[][] frameTable;

	static Graphics screenGraphics;

	static byte[] keyState;

	static byte currentMenu;

	static int currentKey;

	static boolean leftPressed;

	static boolean isNewGame;

	static boolean firePressed;

	static boolean forceRedraw;

	static byte[] dataBuffer;

	static long frameTime;

	static Image backgroundImage;

	static int currentLevel2;

	static int stageIndex;

	private static long lastTick;

	/**
	 * Index 0 holds the selected menu entry and index 1 the selection from the previous update.
	 */
	static int[] hiScores;

	static boolean canAdvance;

	/**
	 * Index 0 asks for the selected entry to be redrawn; index 1 also clears its text strip first.
	 */
	static boolean[] dirtyFlags2;

	static int gameMode2;

	static byte[] inputFlags;

	static byte[][][] milestoneLevels;

	static int[][][] cardRewards;

	static int elapsed;

	static boolean isNewRecord;

	static boolean altSkin;

	static int shakeX2;

	static int bonus;

	static int cursorX;

	static int cursorY;

	static int cameraX2;

	static int stepCount;

	static Sprite[] sprites;

	static int[] pixelBuffer;

	static int cursorX2;

	static int cursorY2;

	static int flashTimer;

	static int bonusA;

	static int bonusB;

	static int bonusCount;

	static int lastTile;

	static Sprite[] buttons;

	static int energy;

	static int boostLevel;

	static int introTimer;

	static int frameCounter;

	static int animPhase;

	static Actor player;

	static boolean hasRoute;

	static Actor cursor;

	static int bestLevel;

	static int bonusBase;

	static boolean exitRequested;

	static int[][] particleData;

	public static String defaultMessage;

	public static String currentMessage;

	/**
	 * Cumulative point thresholds indexed 0 to 29; entry 29 is the point cap.
	 */
	static final int[] levelThresholds;

	static final int[][] baseScores;

	static final int[][] distanceScores;

	static final int[][] bonusScores;

	static final int[][] fastBonusScores;

	static final int[][] cardUnlockThresholds;

	static byte[][] cardUnlocked;

	static byte[] eventFired;

	static byte[][] milestoneReached;

	static int[][] eventQueue;

	static int progress;

	static int scoreDelta;

	/**
	 * Fill width of the current level's bar, from 0 to 240.
	 */
	static int progressBar;

	static int[][] displayValues;

	public static int dialogMode;

	private static void updateMenu() throws Exception {
		// On a forced redraw triggered by any of these flags, the selection resets to entry 0, or
		// to entry 1 when leftPressed is set.
		if (GameView.forceRedraw) {
			if (GameView.leftPressed || GameView.isNewGame || GameView.firePressed) {
				GameView.hiScores[1] = (GameView.hiScores[0] = 0);
				if (GameView.leftPressed) {
					GameView.hiScores[1] = (GameView.hiScores[0] = 1);
				}
			}
			GameView.dirtyFlags2[0] = true;
		}
		if (GameView.forceRedraw) {
			if (GameView.leftPressed || GameView.isNewGame) {
				renderFrame();
				paintScreen();
			}
			setClip(0, 0, 240, 320);
			GameView.buttons[0].style = 1;
			int y = drawMessageBox(8, 0, 2, 1);
			y += 18;
			GameView.buttons[3].style = 0;
			drawPackedText(3, 3, 120, y, 3);
			y += 17;
			for (int item = 0; item < GameView.stepTable.length; item++) {
				drawMenuItem(y, item);
				y += 17;
			}
			GameView.forceRedraw = false;
			GameView.dirtyFlags2[0] = false;
		} else if (GameView.dirtyFlags2[0]) {
			GameView.screenGraphics.setColor(0);
			GameView.screenGraphics.fillRect(0, 73, 70, 173);
			if (GameView.dirtyFlags2[1]) {
				GameView.screenGraphics.fillRect(90, 100 + GameView.hiScores[0] * 17, 150, 17);
			}
			int y = 108 + GameView.hiScores[0] * 17;
			drawMenuItem(y, GameView.hiScores[0]);
			GameView.dirtyFlags2[0] = false;
		}
		// Entries 3 and 4 toggle through toggleMute, and its result decides whether the row must
		// be repainted next time.
		if (GameView.hiScores[0] == 3) {
			GameView.dirtyFlags2[0] = toggleMute(0);
		} else if (GameView.hiScores[0] == 4) {
			GameView.dirtyFlags2[0] = toggleMute(1);
		}
		GameView.canAdvance = GameView.hiScores[0] != 1;
		// Saves the current selection before checkLocked runs, so index 1 holds the value from
		// before any change it makes.
		GameView.hiScores[1] = GameView.hiScores[0];
		if (checkLocked(0, GameView.stepTable.length, 11, 12, true)) {
			int selected = GameView.hiScores[0];
			// Entries 2 and 4 have no confirm action here, and entries 6 and 7 both lead to screen
			// 44.
			switch (selected) {
			case 0:
				GameView.currentMessage = GameView.defaultMessage;
				break;
			case 1:
				GameView.canAdvance = true;
				setScreen(42);
				break;
			case 3:
				GameView.dirtyFlags2[1] = true;
				break;
			case 5:
				setScreen(46);
				break;
			case 6:
				setScreen(44);
				break;
			case 7:
				setScreen(44);
				break;
			}
		}
		// A negative state in keyState slot 19 leaves for screen 42 whatever the selection is.
		if (GameView.keyState[19] < 0) {
			setScreen(42);
		}
	}

	private static void drawMenuItem(int y, int index) {
		if (GameView.hiScores[0] == index) {
			GameView.sprites[25].draw(GameView.screenGraphics, 0, 25, y - 3, 0);
			GameView.buttons[0].style = 1;
		} else {
			GameView.buttons[0].style = 0;
		}
		int label = -1;
		if (index == 3) {
			// Entries 3 and 4 add a second string, picked by altSkin or isNewRecord, to their
			// label.
			label = (GameView.altSkin ? 15 : 14);
		} else if (index == 4) {
			label = (GameView.isNewRecord ? 27 : 28);
		}
		if (label == -1) {
			GameView.buttons[0].style = (GameView.stepTable[index] == 4 ? 4 : 1);
			drawPackedText(GameView.stepTable[index], 0, 90, y, 6);
		} else {
			GameView.buttons[0].style = (GameView.stepTable[index] == 4 ? 4 : 1);
			drawText(new StringBuffer().append(Assets.getString(GameView.stepTable[index])).append(Assets.getString(label)).toString(), 0, 90, y, 6);
		}
		// A lock icon is drawn at x = 220 whenever isKeyAllowed returns true for the entry's
		// string id.
		if (isKeyAllowed(GameView.stepTable[index])) {
			drawLock(GameView.screenGraphics, 220, y, 10);
		}
	}

	private static void drawStatus() throws Exception {
		int option = 0;
		// The option takes 100 when altSkin is set and 0 otherwise.
		int value = (GameView.altSkin ? 100 : 0);
		Assets.applyOption(option, value);
	}

	private static void resetPlayerState() {
		GameView.cursor.active = true;
		// bonusBase is shifted left by 10, so it is multiplied by 1024 before being passed to
		// attachTo.
		GameView.cursor.attachTo(GameView.player, GameView.bonusBase << 10);
		GameView.cursor.state = 2;
		GameView.cursor.h = GameView.player.h;
		GameView.hasRoute = false;
	}

	// Reads a region with a compact stride, then spreads its rows out to the given scan length.
	static void shiftImageRows(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
		image.getRGB(pixels, 0, width, x, y, width, height);
		// Row r ends up at offset + r * scanLength. For example, with width 2, scanLength 5,
		// height 3 and offset 1, totalShift is 9, row 2 moves to index 11 and row 1 moves to index
		// 6.
		int totalShift = (scanLength - width) * height;
		int dest = offset + totalShift;
		// When offset is 0 and scanLength equals width, the compact read is already in place;
		// desaturateImage always calls this way.
		if (dest == 0) {
			return;
		}
		// Rows move to higher indices, so working from the bottom row up moves each row before any
		// lower row could land on it.
		for (int row = height - 1; row >= 0; row--) {
			dest -= scanLength - width;
			int rowStart = row * width;
			for (int col = width - 1; col >= 0; col--) {
				pixels[rowStart + dest + col] = pixels[rowStart + col];
				pixels[rowStart + col] = 0;
			}
		}
	}

	private static void triggerTimedEvents() {
		for (int event = 0; event < GameView.eventFired.length; event++) {
			// shakeX2 holds the level index from findLevelIndex, so each event fires once, when
			// that level first reaches column 3 of its eventTable row.
			if (GameView.eventFired[event] == 0 && GameView.shakeX2 >= Constants.eventTable[event][3]) {
				GameView.eventFired[event] = 1;
				recordEvent(4, event);
				GameView.bonus += 2;
			}
		}
	}

	private static void checkCardUnlocks() {
		for (int type = 0; type < GameView.cardUnlocked.length; type++) {
			for (int card = 0; card < GameView.cardUnlocked[type].length; card++) {
				if (GameView.progress >= GameView.cardUnlockThresholds[type][card] && GameView.cardUnlocked[type][card] == 0) {
					GameView.cardUnlocked[type][card] = 1;
					// The queued value packs the card type into the upper 16 bits; for example,
					// type 2 with reward 7 gives 131079.
					recordEvent(1, (type << 16) + GameView.cardRewards[type][card][0]);
					// Unlocking a type's first card also queues the type itself, under queue 0.
					if (card == 0) {
						recordEvent(0, type);
					}
				}
			}
		}
	}

	private static void checkMilestones() {
		long distance = GameView.cursorX + GameView.cursorY;
		// Group 0, group 1 and step 0 are never tested, and each milestone threshold is its table
		// value times 10000.
		for (int group = 2; group < GameView.milestoneReached.length; group++) {
			for (int step = 1; step < GameView.milestoneReached[group].length; step++) {
				if (distance >= GameView.milestoneLevels[group][step][0] * 10000 && GameView.milestoneReached[group][step] == 0) {
					GameView.milestoneReached[group][step] = 1;
					recordEvent(3, (group << 16) + step);
					GameView.bonus++;
				}
			}
		}
	}

	private static void addScore() {
		int current = GameView.progress;
		GameView.scoreDelta = 0;
		// Nothing is earned once progress has reached the cap at levelThresholds[29].
		if (current < GameView.levelThresholds[29]) {
			// Mode 5 scores only at bestLevel 0, mode 4 only when exitRequested is set, and other
			// modes only for bestLevel 0 to 2; in every other case the delta stays 0.
			if (GameView.gameMode2 == 5) {
				if (GameView.bestLevel == 0) {
					GameView.scoreDelta = GameView.bonusScores[GameView.inputFlags[1]][0];
				}
			} else if (GameView.gameMode2 == 4) {
				if (GameView.exitRequested) {
					GameView.scoreDelta = GameView.fastBonusScores[GameView.inputFlags[1]][0];
				}
			} else if (GameView.bestLevel < 3) {
				GameView.scoreDelta = GameView.baseScores[GameView.gameMode2][GameView.bestLevel];
			}
			if (GameView.inputFlags[4] == 2) {
				// Adds a fifth, rounded down; for example, 12 becomes 14.
				GameView.scoreDelta += GameView.scoreDelta / 5;
			}
			GameView.progress += GameView.scoreDelta;
			// Progress is clamped to the cap, and the bonus rises only on the call that reaches
			// it, because the outer check blocks every later call.
			if (GameView.progress >= GameView.levelThresholds[29]) {
				GameView.bonus++;
				GameView.progress = GameView.levelThresholds[29];
			}
			checkCardUnlocks();
		}
	}

	private static void updateLevelProgress() {
		GameView.shakeX2 = findLevelIndex(GameView.progress);
		// Progress at the cap yields index 30, which is clamped to 29 so the bar reads full. For
		// example, with thresholds[4] = 100, thresholds[5] = 200 and progress 150, the level is 5
		// and the bar is 120.
		int level = GameView.shakeX2 < 30 ? GameView.shakeX2 : 29;
		GameView.progressBar = (240 * (GameView.progress - GameView.levelThresholds[level - 1])) / (GameView.levelThresholds[level] - GameView.levelThresholds[level - 1]);
		triggerTimedEvents();
	}

	private static int findLevelIndex(int points) {
		// Returns the first index whose threshold exceeds points, or 30 when none of indices 1 to
		// 29 does.
		int level = 30;
		for (int i = 1; i < 30; i++) {
			if (points < GameView.levelThresholds[i]) {
				level = i;
				break;
			}
		}
		return level;
	}

	private static void updateDistance() {
		// Uses the same case choice as addScore; when no case applies, displayValues[0][1] keeps
		// its earlier value.
		if (GameView.gameMode2 == 5) {
			if (GameView.bestLevel == 0) {
				GameView.displayValues[0][1] = GameView.bonusScores[GameView.inputFlags[1]][1];
			}
		} else if (GameView.gameMode2 == 4) {
			if (GameView.exitRequested) {
				GameView.displayValues[0][1] = GameView.fastBonusScores[GameView.inputFlags[1]][1];
			}
		} else if (GameView.bestLevel < 3) {
			GameView.displayValues[0][1] = GameView.distanceScores[GameView.gameMode2][GameView.bestLevel];
		}
		// The increment builds up in cameraX2, and that running total is added to cursorX. With an
		// increment of 2, cameraX2 goes 2, 4, 6 and cursorX goes 2, 6, 12.
		GameView.cameraX2 += GameView.displayValues[0][1];
		GameView.cursorX += GameView.cameraX2;
		checkMilestones();
	}

	private static void recordEvent(int type, int value) {
		// Five queues of ten slots each are created only when first needed, and every slot starts
		// at -1, which marks it empty.
		if (GameView.eventQueue == null) {
			GameView.eventQueue = new int[5][];
		}
		if (GameView.eventQueue[type] == null) {
			GameView.eventQueue[type] = new int[10];
			for (int i = 0; i < GameView.eventQueue[type].length; i++) {
				GameView.eventQueue[type][i] = -1;
			}
		}
		// The value goes into the first empty slot; when all ten slots are used, it is dropped
		// without notice.
		for (int i = 0; i < GameView.eventQueue[type].length; i++) {
			if (GameView.eventQueue[type][i] == -1) {
				GameView.eventQueue[type][i] = value;
				return;
			}
		}
	}

	private static void drawIntroText() {
		// Draws only when dialogMode is 1 or more; two wrapped strings are placed at y = 140 and y
		// = 180, in different button styles.
		if (GameView.dialogMode >= 1) {
			clearDirtyFlags();
			GameView.buttons[2].style = 1;
			measureText(wrapText(Assets.getString(222), 2, 220), 2, 120, 140, 17);
			GameView.buttons[2].style = 0;
			measureText(wrapText(Assets.getString(223), 2, 220), 2, 120, 180, 17);
			showTextPair(225, 224, 0);
		}
	}

	private static void resetSelection() {
		// -1 means that no key is selected.
		GameView.currentKey = -1;
	}

	private static void initRandomTable() {
		// particleData needs at least five rows of two entries each.
		for (int i = 0; i < 5; i++) {
			GameView.particleData[i][0] = Assets.randomRange(0, 2048);
			GameView.particleData[i][1] = Assets.randomRange(0, 50);
		}
	}

	// Converts the image to grey in bands that fit the pixel buffer, scaled by brightness (4096 = 1.0).
	private static void desaturateImage(Image image, int brightness) {
		Graphics graphics = image.getGraphics();
		// Each pass handles as many full rows as pixelBuffer can hold; the final band is cut short
		// at the image height.
		int rowsPerPass = GameView.pixelBuffer.length / image.getWidth();
		int width = image.getWidth();
		int height = image.getHeight();
		int end = 0;
		for (int start = 0; start < height;) {
			int top = start;
			end += rowsPerPass;
			if (end > height) {
				end = height;
			}
			shiftImageRows(image, GameView.pixelBuffer, 0, width, 0, start, width, end - start);
			for (int p = 0; p < (end - start) * width; p++) {
				// Averages the blue, green and red bytes, so alpha is dropped. For example,
				// 0x306090 averages to 96, and brightness 2048 scales that to 48.
				int gray = ((GameView.pixelBuffer[p] & 255) + ((GameView.pixelBuffer[p] >> 8) & 255) + ((GameView.pixelBuffer[p] >> 16) & 255)) / 3;
				gray = (gray * brightness) >> 12;
				GameView.pixelBuffer[p] = gray + (gray << 8) + (gray << 16);
			}
			// Writes the band back at its source rows with alpha processing off, so the pixels are
			// drawn opaque.
			graphics.drawRGB(GameView.pixelBuffer, 0, width, 0, top, width, end - top, false);
			start = end;
		}
	}

	private static int scaleValue(int value) {
		int amount = value;
		if (amount == 0) {
			return 0;
		}
		int numerator;
		int divisor;
		// The multiplier is 36/10 when isNewRecord is set and 2237/1000 otherwise, before the
		// result is shifted right by 12. For example, 40960 gives 147456 >> 12 = 36 in the first
		// case.
		if (GameView.isNewRecord) {
			numerator = amount * 36;
			divisor = 10;
		} else {
			// The product is computed in int, so it stays in range only for amounts below roughly
			// 960000.
			numerator = amount * 2237;
			divisor = 1000;
		}
		return (numerator / divisor) >> 12;
	}
}
