/*
 * Draws the pause menu, dialog frames and an animated weather-style particle overlay onto a
 * GameCanvas, and formats time and money strings for them. All methods share static state: the
 * graphics target, the font and sprite sheets, the key-state buffer and the particle and sprite
 * arrays. drawDialog and drawCaptionLines paint fixed chrome, and drawMenu builds a cached
 * background once and then draws a scrolling list every frame. resetParticles resets the cycle and
 * the sprite slots, updateEffects picks an effect mode and level from the player's position on the
 * path, and drawEffects then draws the particles and, when asked, advances them.
 */
package ASP4;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	
	final	static			int[]					keyCodes					= { 51, 52, 54, 55, 73, 56, 57, 58 };
	final					  static    int[][]			rotatedPairs;
	
	final					  static	  int				cacheSize;
	
	static 						Graphics				graphics;
	static 						byte[]					buffer;
	static				boolean				timerFlag;
	
	static				int				frameCounter;
	private	static 				long						nextUpdateTimeMs2;
	static 			byte			menuSubState;
	static 			boolean			menuNeedsInit;
	static 			Image			bufferImage;
	static 			int				menuStateToOpen;
	
	static 			byte[][]		rawBlocks;
	static 			byte[]			cachedData;
	static 			int[]			menuSelection;
	static 				boolean[]				levelLocked;
	static 				int						currentLevel;
	static 			int				menuAnimY;
	static 			int				clipScrollY;
	static 			int				clipHeight;
	static 				int						gameMode;
	static 				int						pageIndex;
	static 			boolean			menuAccepted;
	static				int						menuIndex;
	static 			int				dialogDeltaY;
	static 			int				visibleItems;
	static 			int				cursorY;
	static 			int				playerLevel;
	static 			int				money;
	static 				int						timerId1;
	static 				int						ticksSinceLastUpdate;
	static 				int						timerId3;
	static 				int						levelResult;
	static 				int						levelScore;
	static 			int				activeSprites;
	static 			int				maxFrames;
	static 			SpriteSheet[]	sprites;
	static 			SpriteSheet[]	fonts;
	static 			byte[]			cachedOptions;
	static 			int				projectionScale;
	static 			int				frameTime;
	static 			int				combo;
	static 			int				horizonY;
	static 			int				difficulty;
	static 			int				offsetY;
	static 			int				mapWidth;
	static 			byte[]			segmentFlags;
	static 			int[]			ghostX;
	static 			int[]			sliceX;
	static 			int[]			ghostY;
	static 			int[]			ghostSpeed;
	static 			int[]			scoreLow;
	static 			int[]			ghostFrame;
	static 			int[]			scoreHigh;
	static 			int[]			ammoLeft;
	static 			int[]			coinX;
	static 			int[]			cooldownTable;
	static 			Actor			player;
	static 			int				maxGear;
	static 			boolean			cheatMode;
	static 			int				animTimer;
	public static		byte					gameLevel;
	public static 	int[]			currentScreenIds;
	static 			int[]			pathData;
	static 			int				vertexCount;
	static 			int				pathY;
	static final 	int[]			particleColorsA;
	static final 	int[]			particleColorsB;
	static 			int[]			colA;
	static 			int[]			colB;
	static 			byte[]			particleColor;
	static 			byte[]			particleVelX;
	static 			byte[]			particleVelY;
	static 			int				frameKey;
	static 			int				lastFrameKey;
	static 			int				cycleIndex;
	static 			int				effectMode;
	static 			int				effectLevel;
	static 			int				maxParticles;
	static 			int[]			spriteOffsetX;
	static 			int[]			spriteAngle;
	static 			short[]			spriteFrameIdx;
	static 			short[]			spriteAnimFrame;
	static 			int				maxSprites;
	static final 	int[]			levelThresholds;
	static 			int				distance;
	static 			int				progressWidth;
	static 			boolean			showTimer;
	
	/**
	 * Draws an empty 180-pixel track centred on x, with a one-pixel outline around it and the
	 * cachedData text just above it; drawBar applies the same x and y shifts so its fill lands
	 * inside this track.
	 */
	private static void drawProgressBar(int x, int y) {
		x -= 90;
		y--;
		
		graphics.setColor(0x000000);
		graphics.drawRect(x - 1, y - 1, 181, 3);
		graphics.setColor(0x484848);
		// The fill is 192 - 12 = 180 pixels wide, matching the full width that drawBar uses for
		// value == max.
		fillClippedRect(x, y, 192 - 12, 2);
		
		fonts[0].palette = 0;
		drawBytesString(cachedData, 0, 120, y - 1 - 2, 0x21);
	}
	
	/**
	 * Fills the track in proportion to value/max, e.g. value 50 and max 200 give 180*50/200 = 45
	 * pixels; a value of zero or less draws nothing.
	 */
	private static void drawBar(int x, int y, int value, int max) {
		x -= 90;
		y--;
		
		if (value > 0) {
			
			graphics.setColor(0xFF8A31);
			fillClippedRect(x, y, 180 * value / max, 2);
		}
	}
	
	/**
	 * Picks a random text from ids 147 to 155 and keeps its wrapped bytes in cachedOptions.
	 */
	private static void loadMapData() {
		
		// Dropping the old array first leaves it unreferenced while the new one is built.
		cachedOptions = null;
		fonts[1].palette = 1;
		cachedOptions = wrapBytes(Entity.getTextBytes(Entity.randomInt(147, 155)), 2, 170);
	}
	
	/**
	 * Paints a full dialog: optional top and bottom background frames, a dark panel from y 34 down
	 * to y, a title, optional icons, an optional status strip and the white caption bar at the
	 * bottom.
	 */
	private static void drawDialog(Graphics graphics, String title, int leftIcon, int bgIcon, int y, String ok, String cancel, boolean progress, boolean showStatus)
			throws Exception {
		if (bgIcon >= 0) {
			sprites[21].drawFrame(GameScreen.graphics, bgIcon, 120, 320, 2);
			sprites[21].drawFrame(GameScreen.graphics, bgIcon, 120, 0, 0);
		}
		GameScreen.graphics.setColor(0);
		GameScreen.graphics.fillRect(0, 34, 240, y - 34);
		GameScreen.graphics.setColor(0x183038);
		// The triangle shades the lower-left half of the black panel, giving a diagonal edge from
		// the top-left corner to the bottom-right.
		GameScreen.graphics.fillTriangle(0, 34, 0, y, 240, y);
		sprites[21].drawFrame(GameScreen.graphics, 3, 120, y, 0);
		sprites[21].drawFrame(GameScreen.graphics, 1, 120, 0, 0);
		fonts[2].palette = 0;
		drawString(title, 2, 140, 18, 3);
		if (leftIcon >= 0) {
			sprites[21].drawFrame(GameScreen.graphics, leftIcon, 17, 21, 0);
		}
		if (progress) {
			sprites[21].drawFrame(GameScreen.graphics, 0, 25, y - 3, 0);
		}
		if (showStatus) {
			sprites[21].drawFrame(GameScreen.graphics, 2, 120, 304, 0);
			// The level is capped at 29, and levelThresholds[levelIndex - 1] is read, so
			// playerLevel must be at least 1 here.
			int levelIndex = playerLevel < 30 ? playerLevel : 29;
			// Maps distance within the current level band onto 240 pixels, e.g. thresholds of 100
			// and 200 with distance 150 give 240*50/100 = 120.
			int rProgress = (240 * (distance - levelThresholds[levelIndex - 1])) / (levelThresholds[levelIndex] - levelThresholds[levelIndex - 1]);
			GameScreen.graphics.setColor(0x74929A);
			GameScreen.graphics.fillRect(0, 280, 240, 5);
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(1, 281, 238, 3);
			GameScreen.graphics.setColor(0x64DEE8);
			// progressWidth is the width already drawn; the animated frame below sits at its tip
			// while it still trails the target rProgress.
			GameScreen.graphics.fillRect(1, 281, progressWidth - 2, 3);
			if (progressWidth < rProgress && showTimer) {
				int frameCount = sprites[21].getFrameCount(0);
				sprites[21].drawAnimFrame(GameScreen.graphics, 0, animTimer % frameCount, progressWidth, 281, 0);
			}
			// Tick marks at x 40, 80, 120, 160 and 200 split the bar into six equal parts.
			for (int i2 = 1; i2 < 6; i2++) {
				graphics.setColor(0x74929A);
				graphics.fillRect(i2 * 40, 281, 1, 3);
			}
			fonts[2].palette = 1;
			drawString(formatNumber(money), 2, 10, 289, 20);
			fonts[1].palette = 0;
			drawString(Entity.getText(75), 1, 155, 290, 20);
			drawString(String.valueOf(playerLevel), 2, 230, 289, 24);
		}
		// The white strip covers y 304 to 320, where drawCaption places the soft-key texts.
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 304, 240, 16);
		drawCaption(ok, cancel);
	}
	
	/**
	 * A negative id leaves that caption side out, and any exception from text lookup or drawing is
	 * swallowed so the caller continues.
	 */
	private static void showMessage(int stringId2, int stringId3, int captionPalette) {
		try {
			drawCaptionLines(stringId2 < 0 ? null : Entity.getText(stringId2), stringId3 < 0 ? null : Entity.getText(stringId3), captionPalette);
		} catch (Exception ignore) {
		}

	}
	
	private static void drawCaption(String topText, String bottomText) {
		drawCaptionLines(topText, bottomText, 5);
	}
	
	/**
	 * The top text is drawn at x 222 with corner frame 4 on the right, and the bottom text at x 18
	 * with corner frame 5 on the left; a null text skips both its frame and its string.
	 */
	private static void drawCaptionLines(String topText, String bottomText, int palette) {
		fonts[0].palette = palette;
		if (topText != null) {
			sprites[25].drawFrame(graphics, 4, 240, 320, 0);
			drawString(topText, 0, 222, 317, 40);
		}
		if (bottomText != null) {
			sprites[25].drawFrame(graphics, 5, 0, 320, 0);
			drawString(bottomText, 0, 18, 317, 36);
		}
	}
	
	/**
	 * Without blink the cursor uses frame 0 on the left or 2 on the right; with blink it
	 * alternates every four frames between 0 and 1, or 2 and 3.
	 */
	private static void drawCursor(boolean left, int x, int y, boolean blink) {
		int frame = left ? 0 : 2;
		if (blink) {
			frame = frameCounter % 8 < 4 ? 2 : 3;
			if (left) {
				frame = frameCounter % 8 < 4 ? 0 : 1;
			}
		}
		sprites[25].drawFrame(graphics, frame, x, y, 0);

	}
	
	/**
	 * Draws the scrolling menu list over a cached pause background, handles selection keys and
	 * keeps the scroll window dialogDeltaY following menuSelection[0].
	 */
	private static void drawMenu() throws Exception {
		
		
		// The static background is built once here between swapBuffer and restoreBuffer; later
		// frames only redraw it through drawSplash.
		if (menuNeedsInit) {
			menuAccepted = false;
			dialogDeltaY = 0;
			// At most nine rows are shown at once; a shorter list shows all of its entries.
			if (currentScreenIds.length > 9) {
				visibleItems = 9;
			} else {
				visibleItems = currentScreenIds.length;
			}

			enterMenu(0);
			setScroll(80, 109 + (menuSelection[0] - dialogDeltaY) * 21);
			
			menuSubState = 0;
			
			swapBuffer();
			setClipRect(0, 0, 240, 320);
			drawPauseScreen();
			fonts[2].palette = 1;
			drawBytesString(new StringBuffer().append(new String(Entity.getTextBytes(228), "UTF-8")).append(" ").append(gameLevel).toString().getBytes("UTF-8"), 2, 120, 10, 3);
			fonts[2].palette = 1;
			drawStringById(50, 2, 120, 87, 3);
			
			// Opening this menu clears the lock on the current level.
			levelLocked[currentLevel] = false;
			
			restoreBuffer();
			
		}
		setClipRect(0, 0, 240, 320);
		setOffset(80, 109 + (menuSelection[0] - dialogDeltaY) * 21);
		drawSplash();
			
		// Rows are 21 pixels apart starting at y 109, counted from the first visible entry
		// dialogDeltaY.
		for (int i2 = dialogDeltaY; i2 < dialogDeltaY + visibleItems; i2++) {
			int yOffset2 = 109 + ((i2 - dialogDeltaY) * 21);
			fonts[1].palette = 0;
			// Entries with id 51 use palette 2, or palette 3 when selected, instead of 0 and 1.
			if (currentScreenIds[i2] == 51) {
				fonts[1].palette = 2;
			}
			if (i2 == menuSelection[0]) {
				fonts[1].palette = 1;
				if (currentScreenIds[i2] == 51) {
					fonts[1].palette = 3;
				}
				// Offsets the highlight frame by half its width minus 122 from the text x of 80.
				int iconX = (sprites[21].frameWidth(0) >> 1) - 122;
				sprites[21].drawFrame(graphics, 0, 80 + iconX, yOffset2 - 10, 0);
			}
			drawStringByIdStyled(currentScreenIds[i2], 1, 80, yOffset2, 6, false);

			if (isSpecialKey(currentScreenIds[i2])) {
				drawLockIcon(graphics, 230, yOffset2, 10);
			}
		}
		drawCursor(true, 33, cursorY - 3, true);
			
		// A true result from handleMenuKeys triggers selectMenuItem with the current index.
		if (handleMenuKeys(0, currentScreenIds.length, 11, 12, true)) {
			selectMenuItem(menuSelection[0]);
		}
	
		// Scroll arrows appear only when entries are hidden above (y 77) or below (y 281) the
		// window.
		if (dialogDeltaY > 0) {
			sprites[25].drawFrame(graphics, 6, 120, 77, 2);
		}
		if (dialogDeltaY + visibleItems < currentScreenIds.length) {
			sprites[25].drawFrame(graphics, 6, 120, 281, 0);
		}
		
		// keep the selected entry inside the visible window
		if (buffer[11] >= 0 && buffer[3] >= 0) {
			// Scrolling down moves the window one row per frame until the selection is inside it,
			// and a selection that wrapped to 0 resets the window to the top.
			if (buffer[12] < 0 || buffer[9] < 0) {
				if (menuSelection[0] >= dialogDeltaY + visibleItems && dialogDeltaY + visibleItems < currentScreenIds.length) {
					dialogDeltaY++;
				}
				if (menuSelection[0] == 0) {
					dialogDeltaY = 0;
				}
			}
		} else {
			// Scrolling up mirrors this, and wrapping to the last entry shows the final page, e.g.
			// 12 entries with 9 visible give dialogDeltaY = 3.
			if (menuSelection[0] < dialogDeltaY && dialogDeltaY > 0) {
				dialogDeltaY--;
			}
			if (menuSelection[0] == currentScreenIds.length - 1) {
				dialogDeltaY = currentScreenIds.length - visibleItems;
			}
		}
		
		drawCaption(null, Entity.getText(1));
		
		if (cheatMode) {
			fonts[2].palette = 0;
			drawString("CHEAT MODE", 2, 60, 10, 0x12);
			
		}
	}
	
	// mask bits: 1 minutes, 2 seconds, 4/8/16 three/two/one fraction digits
	private static String formatTime(long miliseconds, int mask) {
		String string = "";
		// Example: 83456 ms with mask 1|2|8 gives "01:23.45"; mins is 1, secs is 23 and ms2 is
		// 456/10 = 45.
		int mins = (int) (miliseconds / 60000);
		int secs = (int) ((miliseconds % 60000) / 1000);
		int secs2 = (int) (miliseconds / 1000);
		int ms0 = ((int) miliseconds) / 10;
		int ms00 = ((int) miliseconds) / 100;
		int ms3 = (int) (miliseconds % 1000);
		int ms2 = ((int) (miliseconds % 1000)) / 10;
		int ms1 = ((int) (miliseconds % 1000)) / 100;
		// Mask 0 returns the raw millisecond count.
		if (mask == 0) {
			string = new StringBuffer().append(string).append(miliseconds).toString();
		} else {
			if ((mask & 1) != 0) {
				string = new StringBuffer().append(string).append(mins < 10 ? "0" : "").append(mins).toString();
			}
			// Without the minutes bit, seconds become the total seconds and replace the string,
			// e.g. 83456 gives "83".
			if ((mask & 2) != 0) {
				if ((mask & 1) != 0) {
					string = new StringBuffer().append(string).append(":").append(secs < 10 ? "0" : "").append(secs).toString();
				} else {
					string = new StringBuffer().append("").append(secs2).toString();
				}
			}
			// The fraction bits are exclusive and checked in the order 4, 8, 16; without the
			// seconds bit each returns the whole time in that unit, e.g. mask 8 alone gives
			// 83456/10 = "8345".
			if ((mask & 4) != 0) {
				if ((mask & 2) != 0) {
					string = new StringBuffer().append(string).append(".").append(ms3 < 10 ? "00" : ms3 < 100 ? "0" : "").append(ms3).toString();
				} else {
					string = new StringBuffer().append("").append(miliseconds).toString();
				}
			} else if ((mask & 8) != 0) {
				if ((mask & 2) != 0) {
					string = new StringBuffer().append(string).append(".").append(ms2 < 10 ? "0" : "").append(ms2).toString();
				} else {
					string = new StringBuffer().append("").append(ms0).toString();
				}
			} else if ((mask & 16) != 0) {
				if ((mask & 2) != 0) {
					string = new StringBuffer().append(string).append(".").append(ms1).toString();
				} else {
					string = new StringBuffer().append("").append(ms00).toString();
				}
			}
		}
		return string;
	}
	
	// groups digits by three, e.g. "1 250 $"
	private static String formatNumber(int number) {
		// Example: 1250 gives "1 250 $", 7 gives "7 $", and -1250 gives "-1 250 $".
		int i2 = number;
		String string = i2 < 0 ? "-" : "";
		int number2 = Math.abs(i2);
		String string2 = "";
		int i4 = 0;
		while (number2 >= 10) {
			int last = number2 % 10;
			// Digits are peeled from the right, and a space follows every digit whose position is
			// a multiple of three except the units digit (checked while number2 still equals the
			// whole value).
			string2 = new StringBuffer().append(last).append((i4 % 3 != 0 || number2 == Math.abs(i2)) ? "" : " ").append(string2).toString();
			number2 /= 10;
			i4++;
		}
		// The leading digit gets a trailing space only if it starts a new group of three, as the 1
		// in 1250 does after i4 reaches 3.
		return new StringBuffer().append(string).append(number2).append((i4 % 3 != 0 || number2 == Math.abs(i2)) ? "" : " ").append(string2).append(" $").toString();
	}
	
	/**
	 * Gives a sprite slot a random frame set from Entity.randomInt(0, 2), a lateral offset within
	 * plus or minus (difficulty + 300), a random angle and animation frame 0.
	 */
	private static void initSprite(int index) {
		spriteFrameIdx[index] = (short) Entity.randomInt(0, 2);
		spriteOffsetX[index] = Entity.randomInt(-(difficulty + 300), difficulty + 300);
		spriteAngle[index] = Entity.randomInt(0, 1024);
		spriteAnimFrame[index] = 0;
	}
	
	/**
	 * Mode 1 scatters particles over a wide horizontal range; mode 2 starts streaks above the
	 * visible band whose sideways drift grows with distance from the screen centre; mode 0 leaves
	 * the slot unchanged.
	 */
	private static void spawnParticle(int index) {
		if (effectMode == 1) {
			colA[index] = Entity.randomInt(-800, 800);
			colB[index] = Entity.randomInt(120, 1400);
			particleVelX[index] = 0;
			// Redraws until the velocity is nonzero, so every mode-1 particle drifts sideways.
			while (particleVelX[index] == 0) {
				particleVelX[index] = (byte) Entity.randomInt(-2, 2);
			}
			particleVelY[index] = (byte) Entity.randomInt(1, 4);
			particleColor[index] = (byte) Entity.randomInt(0, particleColorsA.length - 1);
		} else if (effectMode == 2) {
			// Faster play spreads the streaks wider: above 341333 the scale is 3, above 227555 it
			// is 2, otherwise 1.
			int speedScale = 1;
			if (player.speed > 341333) {
				speedScale = 3;
			} else if (player.speed > 227555) {
				speedScale = 2;
			}
			colA[index] = Entity.randomInt(0, 240);
			colB[index] = Entity.randomInt(-100, 54);
			int offsetFromCenter = colA[index] - 120;
			// Example: x 200 at scale 3 gives (80*3)/80 = 3 pixels per step outward.
			particleVelX[index] = (byte) ((offsetFromCenter * speedScale) / 80);
			particleVelY[index] = 15;
			particleColor[index] = (byte) Entity.randomInt(0, particleColorsB.length - 1);
		}
	}
	
	private static void spawnParticleGroup(int group) {
		// Ten groups map onto nine 15-slot blocks within 135 slots, rotated by cycleIndex; groups
		// 0 and 9 share block 0 when cycleIndex is 0.
		int base = ((group + cycleIndex) * 15) % 135;
		for (int k = 0; k < 15; k++) {
			// Only the first effectLevel*15/4 slots of a block are refreshed, e.g. level 2
			// refreshes 7 of 15.
			if (k < (effectLevel * 15) / 4) {
				spawnParticle(base + k);
			}
		}
	}
	
	private static void resetParticles() {
		effectMode = 0;
		// Setting both keys to frameTime stops the next updateEffects from advancing the cycle on
		// its first call.
		frameKey = frameTime;
		lastFrameKey = frameTime;
		cycleIndex = 0;
		for (int i = 0; i < 10; i++) {
			spawnParticleGroup(i);
		}
		for (int i = 0; i < 15; i++) {
			initSprite(i);
		}
	}
	
	/**
	 * Once per change of frameTime it rotates cycleIndex through 0 to 9 and refreshes one block,
	 * then chooses the mode and level from where the player sits on the path.
	 */
	private static void updateEffects(boolean active) {
		if (!active) {
			return;
		}
		frameKey = frameTime;
		if (frameKey != lastFrameKey) {
			cycleIndex++;
			cycleIndex %= 10;
			lastFrameKey = frameKey;
			spawnParticleGroup(9);
		}
		effectMode = 0;
		if (player.segment > 0 && player.segment <= maxGear) {
			// The player's segment and offset are flattened into one key, comparable to the keys
			// built from the (value, segment, offset) triples in pathData.
			int playerCell = (player.segment * mapWidth) + player.segmentOffset;
			for (int seg = 0; seg < vertexCount - 1; seg++) {
				int ax = pathData[(seg * 3) + 0];
				int ay = pathData[(seg * 3) + 1];
				int az = pathData[(seg * 3) + 2];
				int keyA = (ay * mapWidth) + az;
				int bx = pathData[((seg + 1) * 3) + 0];
				int by = pathData[((seg + 1) * 3) + 1];
				int bz = pathData[((seg + 1) * 3) + 2];
				int keyB = (by * mapWidth) + bz;
				if (playerCell >= keyA && playerCell <= keyB) {
					// interpolate the path value at the player's position
					pathY = (((ax + ((playerCell - keyA) * (bx - ax)) / (keyB - keyA)))) * 1;
					if (pathY >= 140) {
						// result unused
						Entity.randomInt(0, 100);
					}
					// Below 155 there is no effect; from 155 to 199 mode 2 uses level 1 or 2, and
					// from 200 up it uses level 3 or 4.
					if (pathY < 155) {
						effectMode = 0;
						break;
					}
					effectMode = 2;
					if (pathY < 200) {
						effectLevel = Entity.randomInt(1, 2);
						break;
					}
					effectLevel = Entity.randomInt(3, 4);
					break;
				}
			}
		}
		// If no segment matched, effectMode stays 0 but effectLevel keeps its earlier value for
		// these counts.
		maxParticles = MenuFont.particleCounts[effectLevel];
		maxSprites = MenuFont.spriteCounts[effectLevel];
	}
	
	/**
	 * Draws the current effect and, when update is true, moves the particles and sprites; it
	 * returns at once while the mode or the level is zero.
	 */
	private static void drawEffects(Graphics graphics, boolean update) {
		int i2;
		if (effectMode != 0 && effectLevel != 0) {
			setFullClip();
			if (effectMode == 1) {
				int dot = 5;
				// The dot size shrinks over the ten slots as 4, 4, 3, 3, 2, 2, 1, 1, 1, 1.
				for (int i3 = 0; i3 < 10; i3++) {
					if (i3 % 2 == 0) {
						dot--;
						if (dot <= 0) {
							dot = 1;
						}
					}
					i2 = ghostX[i3];
					int slotSpeed = ghostSpeed[i3];
					int slotAmmo = ammoLeft[i3];
					int slotCoin = coinX[i3];
					int slotCooldown = cooldownTable[i3];
					byte flags = segmentFlags[i2];
					// Slots whose segment has both 0xC0 flag bits set draw no particles.
					if ((flags & 192) != 192) {
						int base = ((i3 + cycleIndex) * 15) % 135;
						for (int j = 0; j < 15; j++) {
							int slot = base + j;
							// Projects the particle around the slot's centre, with a 12-bit
							// fixed-point scale from slotAmmo.
							int screenX = (slotCoin + (slotCooldown >> 1) + ((slotCoin + difficulty + offsetY + (colA[slot] * slotAmmo)) >> 12));
							// A particle that has fallen to zero or left the screen is respawned
							// and reprojected, but only within the slot's active count for this
							// level.
							if (colB[slot] <= 0 || screenX <= 0 || screenX >= 240) {
								if (j >= (effectLevel * 15) / 4) {
									continue;
								}
								spawnParticle(slot);
								screenX = (slotCoin + (slotCooldown >> 1) + ((slotCoin + difficulty + offsetY + (colA[slot] * slotAmmo)) >> 12));
							}
							int screenY = horizonY - (((slotSpeed + colB[slot]) + combo) * slotAmmo >> 12);
							// Each update moves a particle by five times its velocity, drifting
							// sideways and lowering colB.
							if (update) {
								if (effectMode != 2 || player.speed <= 50) {
									colA[slot] = colA[slot] + (particleVelX[slot] * 5);
								}
								colB[slot] = colB[slot] - (particleVelY[slot] * 5);
							}
							// Points exactly at the projection centre or on the horizon line are
							// not drawn.
							if (screenX != slotCoin + (slotCooldown >> 1) && screenY != horizonY && screenX >= 0 && screenY >= 0 && screenX <= 240 && screenY <= 320) {
								graphics.setColor(particleColorsA[particleColor[slot]]);
								graphics.fillRect(screenX, screenY, dot, dot);
							}
						}
					}
				}
				return;
			} else if (effectMode == 2) {
				// Mode 2 draws nothing while the first slot's segment has both 0xC0 flag bits set.
				i2 = ghostX[0];
				byte flags = segmentFlags[i2];
				if ((flags & 192) == 192) {
					return;
				}
				for (int i4 = 0; i4 < maxParticles; i4++) {
					// Streaks spawn with colB up to 54 and stay hidden until they fall below that
					// line.
					if (i4 < maxParticles && colB[i4] > 54) {
						graphics.setColor(particleColorsB[particleColor[i4]]);
						int sizeJitter = Entity.randomInt(20, 25) - particleVelX[i4];
						graphics.drawLine(colA[i4], colB[i4], colA[i4] + particleVelX[i4], colB[i4] + sizeJitter);
					}
					if (update) {
						colA[i4] = colA[i4] + particleVelX[i4];
						// Vertical speed grows by 2 each update, so streaks accelerate downward
						// until they pass 289 or leave 0 to 240 and respawn.
						particleVelY[i4] = (byte) (particleVelY[i4] + 2);
						colB[i4] = colB[i4] + particleVelY[i4];
						if (colA[i4] < 0 || colA[i4] > 240 || colB[i4] > 289) {
							spawnParticle(i4);
						}
					}
					// The first maxSprites slots also draw a perspective sprite whose screen
					// position is divided by its projected depth.
					if (i4 < maxSprites) {
						short shot = spriteFrameIdx[i4];
						int scaleDivisor;
						// A depth of zero or less skips the sprite, which also keeps the division
						// below defined.
						if ((scaleDivisor = (ghostFrame[shot] * spriteAngle[i4] >> 12) + ghostY[shot]) > 0) {
							int screenX = 120 + (((scoreLow[shot] * spriteAngle[i4] >> 12) + spriteOffsetX[i4] + sliceX[shot]) * projectionScale) / scaleDivisor;
							int screenYOffset = (scoreHigh[shot] * spriteAngle[i4] >> 12) + ghostSpeed[shot];
							int screenY = horizonY - (screenYOffset * projectionScale) / scaleDivisor;
							Actor.effectSprite.drawAnimFrame(GameScreen.graphics, 2, spriteAnimFrame[i4], screenX, screenY, 0);
							if (update) {
								spriteAnimFrame[i4] = (short) (spriteAnimFrame[i4] + 1);
								// Sprites show animation frames 0 and 1, then restart with fresh
								// random values.
								if (spriteAnimFrame[i4] == 2) {
									initSprite(i4);
								}
							}
						}
					}
				}
			}
			return;
		}
	}
}
