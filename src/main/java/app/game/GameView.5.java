package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
	public static int scrollOffset = -3;
	static final int[][] frameTable;
	static final int frameCount;
	static Graphics screenGraphics;
	static byte[] keyState;
	static boolean paused;
	static int tickCount;
	static int currentLevel;
	private static long lastTick;
	static int currentKey;
	static int lastState;
	static int pendingState;
	static boolean forceRedraw;
	static int frameDelta;
	static int elapsed;
	static byte[] inputFlags;
	static int gameMode;
	static int[] highScores;
	static int lineCount;
	static int scrollX;
	static int scrollY;
	static int delayTicks;
	static int bonusCounter;
	static int bonusTimer;
	static int hitCounter;
	static int anchorY;
	static boolean isNewRecord;
	static int shakeOffset;
	static int cameraX;
	static int cameraX2;
	static int boostTimer;
	static int currentText;
	static int distance;
	static int dirtyFlags;
	static int introStep;
	static int introSteps;
	static int panOffset;
	static int zoomLevel;
	static int cameraAngle;
	static int angleBase;
	static Image logoImage;
	static Sprite[] sprites;
	static byte[][] imageInfo;
	static Image[][] tileImages;
	static int[][] imagePixels;
	static int blinkTimer;
	static Image backBuffer;
	static Graphics backGraphics;
	static int[] hudX;
	static int[] hudY;
	static boolean[] hudVisible;
	static int bonusCount;
	static Sprite[] buttons;
	static Sprite bannerSprite;
	static int energy;
	static boolean boostActive;
	static int[] frameIndices;
	static Image bgImageA;
	static Image bgImageB;
	static int colorPrimary;
	static Image[][] fontImages;
	static int altSkyColor;
	static short[] frameWidths;
	static int[] angleTable;
	static int[] animFrames;
	static byte[] angleFlags;
	static int lastScoreIndex;
	static byte[] dialogText;
	static short[][][] animationFrames;
	static short[][] animationTiming;
	static int[] effectIds;
	static int[][] bandColors;
	static byte[] bandFlags;
	static short[][] solidBodies;
	static short[][] decorMap;
	static int[] bodyX;
	static int[] bodyY;
	static byte[] animationBytes;
	static short[] pathCost;
	static short[] objectFlags;
	static byte[] cellFlags;
	static int[] ballX;
	static int[] ballY;
	static int[] ballVx;
	static int[] ballVy;
	static int[] ballAngle;
	static int[] ballSpeed;
	static int[] ballRadius;
	static int[] rowScale;
	static int[] ballState;
	static int[] rowLeft;
	static int[] rowWidth;
	static short[] brickMap;
	static Level[][] blockCells;
	static short[] bricks;
	static Level[][] frontSprites;
	static int[] bonusX;
	static int[] bonusY;
	static int[] bonusType;
	static int[] iconColors;
	static short[] hitMap;
	static short[] iconYs;
	static int bodyCount;
	static int[] colorR;
	static int[] colorG;
	static int[] colorB;
	static Level player;
	static Level enemy;
	static Level boss;
	static Level ball;
	static Level cursor;
	static Level boss2;
	static Level[] actors;
	static int bestLevel;
	static int bonusDistance;
	static int chatCount;
	static int chatIndex;
	static String chatText;
	static int chatLength;
	static long bonusCash;
	static int flashTimer;
	static int bannerTimer;
	static boolean clearedAll;
	static int deathTimer;
	static int bestScore;
	static int frameNo;
	static final byte[] labelBytes;
	static int labelX;
	static int labelY;
	static int shakeDuration;
	static int shakeTimer;
	static int shakeDirX;
	static int shakeDirY;
	static int shakeSign;
	static int shakeMagnitude;
	static int cameraOffset;
	static int cameraShift;
	static int[] flagData;

	/**
	 * Drops every level, image, font, animation and actor reference so the memory can be
	 * reclaimed, calling release() on each actor first. The DataReader calls at the top run while
	 * all fields are still set; the stream is closed only after the tables are cleared. Every
	 * nested array is emptied row by row before the outer reference is dropped, so another holder
	 * of the same outer array no longer reaches the rows either. Each null check lets this run
	 * when a table or actor was never created.
	 */
	private static void releaseResources() throws Exception
	{
		frameIndices = null;
		logoImage = null;
		DataReader.loadBlock(0);
		DataReader.clearBlock(0);
		DataReader.loadEntry(2 + inputFlags[5]);
		DataReader.loadEntry(5);
		DataReader.loadEntry(6);
		DataReader.loadEntry(7);
		DataReader.loadEntry(8);
		ballX = null;
		ballY = null;
		ballVx = null;
		ballVy = null;
		ballAngle = null;
		ballSpeed = null;
		ballRadius = null;
		rowScale = null;
		ballState = null;
		rowLeft = null;
		rowWidth = null;
		brickMap = null;
		bricks = null;
		flagData = null;
		if(blockCells != null)
		{
			for(int index = 0; index < blockCells.length; ++index)
			{
				blockCells[index] = null;
			}
			blockCells = (Level[][]) null;
		}
		if(frontSprites != null)
		{
			for(int index = 0; index < frontSprites.length; ++index)
			{
				frontSprites[index] = null;
			}

			frontSprites = (Level[][]) null;
		}

		bonusX = null;
		bonusY = null;
		bonusType = null;
		bgImageA = null;
		bgImageB = null;
		angleTable = null;
		animFrames = null;
		angleFlags = null;
		iconColors = null;
		hitMap = null;
		iconYs = null;
		bodyX = null;
		bodyY = null;
		frameWidths = null;
		if(solidBodies != null)
		{
			for(int index = 0; index < solidBodies.length; ++index)
			{
				solidBodies[index] = null;
			}

			solidBodies = (short[][]) null;
		}

		if(decorMap != null)
		{
			for(int index = 0; index < decorMap.length; ++index)
			{
				decorMap[index] = null;
			}
			decorMap = (short[][]) null;
		}

		animationBytes = null;
		pathCost = null;
		objectFlags = null;
		cellFlags = null;
		if(fontImages != null)
		{
			for(int index = 0; index < fontImages.length; ++index)
			{
				if(fontImages[index] != null)
				{
					for(int inner = 0; inner < fontImages[index].length; ++inner)
					{
						fontImages[index][inner] = null;
					}
				}

				fontImages[index] = null;
			}

			fontImages = (Image[][]) null;
		}

		dialogText = null;
		animationTiming = (short[][]) null;
		if(animationFrames != null)
		{
			for(int index = 0; index < animationFrames.length; ++index)
			{
				if(animationFrames[index] != null)
				{
					for(int inner = 0; inner < animationFrames[index].length; ++inner)
					{
						animationFrames[index][inner] = null;
					}

					animationFrames[index] = (short[][]) null;
				}
			}

			animationFrames = (short[][][]) null;
		}

		colorR = null;
		colorG = null;
		colorB = null;
		Level.segmentStarts = null;
		Level.segmentEnds = null;
		Level.segmentWidths = null;
		Level.segmentHeights = null;
		Level.segmentColors = null;
		Level.segmentTypes = null;
		Level.segmentFlags = null;
		bannerSprite = null;
		if(player != null)
		{
			player.release();
			player = null;
		}

		if(boss2 != null)
		{
			boss2.release();
			boss2 = null;
		}

		if(ball != null)
		{
			ball.release();
			ball = null;
		}

		if(boss != null)
		{
			boss.release();
			boss = null;
		}

		if(enemy != null)
		{
			enemy.release();
			enemy = null;
		}

		if(cursor != null)
		{
			cursor.release();
			cursor = null;
		}

		if(actors != null)
		{
			for(int index = 0; index < actors.length; ++index)
			{
				if(actors[index] != null)
				{
					actors[index].release();
					actors[index] = null;
				}
			}
			actors = null;
		}
		if(Level.pointTable != null){
			for(int index = 0; index < Level.pointTable.length; ++index){
				Level.pointTable[index] = null;
			}
			Level.pointTable = (int[][]) null;
		}
		hudX = null;
		hudY = null;
		hudVisible = null;
		if(imageInfo != null){
			for(int index = 0; index < imageInfo.length; ++index){
				imageInfo[index] = null;
			}
			imageInfo = (byte[][]) null;
		}
		if(tileImages != null){
			for(int index = 0; index < tileImages.length; ++index){
				tileImages[index] = null;
			}
			tileImages = (Image[][]) null;
		}
		if(imagePixels != null){
			for(int index = 0; index < imagePixels.length; ++index){
				imagePixels[index] = null;
			}
			imagePixels = (int[][]) null;
		}
		backBuffer = null;
		backGraphics = null;
		Level.segmentImage = null;
		Level.shadowImage = null;
		DataReader.closeStream();
		// A negative layout flag falls back to layout 0, which keeps the row index into
		// Layouts.layoutTable in range.
		byte layout = inputFlags[4] < 0 ? (byte) 0 : inputFlags[4];

		// keep only the sprite used by the current layout
		int keptSprite = Layouts.layoutTable[layout][1];
		// All 29 sprite slots are visited, and only keptSprite survives, so the logo sprite stays
		// loaded for paintScreen and paintIntro.
		for(int index = 0; index < 29; ++index){
			if(index != keptSprite){
				unloadSprite(index);
			}
		}

		effectIds = null;
		bandFlags = null;
		bandColors = (int[][]) null;
		Level.tileData = (byte[][]) null;
		releaseSprites();
		// Runs last, once every reference above has been dropped.
		System.gc();
	}

	/**
	 * A new shake replaces the running one only if none is active or the new magnitude is at least
	 * the current one. For example, with magnitude 5 running, a request of 3 is ignored, while a
	 * request of 5 restarts the timer with the new duration and direction.
	 */
	static void startShake(int duration, int dirX, int dirY, int magnitude){
		if(shakeTimer <= 0 || GameView.shakeMagnitude <= magnitude){
			GameView.shakeDuration = duration;
			GameView.shakeDirX = dirX;
			GameView.shakeDirY = dirY;
			GameView.shakeMagnitude = magnitude;
			shakeSign = 1;
			shakeTimer = duration;
		}
	}


	private static void stopShake(){
		shakeTimer = 0;
		setOffset(0, 0);
	}

	/**
	 * While boostActive or clearedAll is set, the timer does not advance and the offset stays
	 * where it is. Each call moves the screen to the opposite side of the last one, with a reach
	 * that shrinks in a straight line. Example: duration 100, timer 50, magnitude 8 gives
	 * amplitude (50*8<<12)/100 = 16384; with shakeDirX 1 the x offset is 4, then -4 on the next
	 * call.
	 */
	private static void updateShake(int delta) throws Exception
	{
		if(boostActive){
			return;
		}
		if(clearedAll){
			return;
		}
		if(shakeTimer > 0){
			// amplitude fades out with the remaining time, in 12-bit fixed point
			int amplitude = (shakeTimer * shakeMagnitude << 12) / shakeDuration;
			setOffset((shakeDirX * amplitude >> 12) * shakeSign, (shakeDirY * amplitude >> 12) * shakeSign);
			shakeSign = -shakeSign;
			shakeTimer -= delta;
			if(shakeTimer <= 0){
				setOffset(0, 0);
				return;
			}
		}
	}

	/**
	 * Graphics.translate is relative, so only the difference from the stored offset is applied,
	 * then the new offset is recorded. Example: moving from (3,0) to (-3,0) translates by (-6,0).
	 * Every offset change must pass through here, or setClip and clipRect would subtract a stale
	 * value.
	 */
	private static void setOffset(int offsetX, int offsetY)
	{
		screenGraphics.translate(offsetX - GameView.cameraOffset, offsetY - GameView.cameraShift);
		GameView.cameraOffset = offsetX;
		GameView.cameraShift = offsetY;
		return;
	}

	private static void setDefaultClip(){
		// The band from y 54 to 289 (54 + 235) lies between the top HUD strip and the bottom strip
		// that paintScreen fills.
		setClip(0, 54, 240, 235);
		return;
	}

	/**
	 * Callers pass screen coordinates; subtracting the current shake offset cancels the
	 * translation, so the clip stays fixed on screen while the picture shakes.
	 */
	private static void setClip(int x, int y, int w, int h)
	{
		screenGraphics.setClip(x - cameraOffset, y - cameraShift, w, h);
		return;
	}

	private static void clipRect(int x, int y, int w, int h)
	{
		screenGraphics.clipRect(x - cameraOffset, y - cameraShift, w, h);
		return;
	}

	/**
	 * The offset is reset first so the HUD is drawn without shake. Then exactly one of three
	 * bodies runs: the intro for clearedAll, a single message line for boostActive, or the
	 * incremental HUD redraw. The results table at the end is drawn whenever player.groupId is -1.
	 */
	private static void paintScreen() throws Exception
	{
		setOffset(0, 0);
		if(flashTimer < 3276 && inputFlags[4] == 0){
			if(introStep < introSteps){
				buttons[3].frame = 0;
				measureText(wrapText(DataReader.readString(96), 3, 160), 3, 120, 150, 17);
			}
			// The logo slides down as flashTimer grows: at 0 it is at y 140, at 1638 it is at 190,
			// and it is no longer drawn once flashTimer reaches 3276.
			int logoY = 140 + 100 * flashTimer / 3276;
			sprites[Layouts.layoutTable[0][1]].draw(GameView.screenGraphics, 0, logoY, 320, 0);
		}

		if(bannerTimer > 0){
			bannerSprite.draw(GameView.screenGraphics, 20, 120, 160, 0);
		}

		if(clearedAll){
			paintIntro();
			drawStatusBar();
		}else if(boostActive){
			GameView.screenGraphics.setColor(0);
			GameView.screenGraphics.drawLine(0, 289, 240, 289);
			setClip(0, 0, 240, 320);
			paintMessage(DataReader.readLabel(currentText), 292, 17);
			zoomLevel = 4096;
			panOffset = 0;
		}else{
			// each frame refreshes one group of HUD parts, bit 0x40 forces all of them
			int pass = 1 << tickCount % 6;
			setClip(0, 0, 240, 320);
			GameView.screenGraphics.setColor(altSkyColor);
			GameView.screenGraphics.drawLine(0, 289, 240, 289);
			// A forced redraw repaints both background strips and marks a fixed set of parts
			// dirty. The mask for modes 2 and 3 carries bits 2048, 4096 and 8192, which the other
			// mask lacks. Both masks carry 8, 64, 128 and 65536.
			if(forceRedraw){
				zoomLevel = 4096;
				panOffset = 0;
				pass |= 64;
				GameView.screenGraphics.setColor(colorPrimary);
				fillClipped(0, 0, 240, 54);
				GameView.screenGraphics.setColor(altSkyColor);
				fillClipped(0, 289, 240, 31);
				if(gameMode == 0 || gameMode == 1){
					buttons[3].frame = 0;
					buttons[3].draw(GameView.screenGraphics, 134, 132, 15, 0);
				}
				drawStatusBar();
				int bitsA;
				int bitsB;
				if(gameMode != 3 && gameMode != 2){
					bitsA = dirtyFlags;
					bitsB = 65784;
				}else{
					bitsA = dirtyFlags;
					bitsB = 80072;
				}
				dirtyFlags = bitsA | bitsB;
				// Bit 4 (the progress bar) is only ever forced outside modes 2 to 5. Bit 1 (the
				// text line) is forced only while boostTimer runs, outside modes 2 and 3.
				if(gameMode != 4 && gameMode != 5
						&& gameMode != 3 && gameMode != 2){
					dirtyFlags |= 4;
				}
				if(boostTimer > 0 && gameMode != 3 && gameMode != 2){
					dirtyFlags |= 1;
				}
				if((dirtyFlags & 16) != 0){
					buttons[3].frame = 0;
					drawText("/", 3, 34, 3, 17);
				}
				int slashX;
				int slashY;
				buttons[3].frame = 0;
				if(gameMode != 2 && gameMode != 3){
					slashX = 60;
					slashY = 69;
				}else{
					slashX = 3;
					slashY = 9;
				}

				int scoreX = slashY;
				drawPackedText(25, 3, slashX, 5, 20);
				drawText(new StringBuffer().append("/").append(bestScore).toString(), 3, scoreX, 20, 20);
			}
			// Each part is drawn only when its dirty bit is set and the pass allows it, and its
			// bit is then cleared with the complement mask; for example -3 is ~2 and clears bit 2
			// alone. A part whose pass has not come yet keeps its bit and is drawn on a later
			// frame.
			if(dirtyFlags != 0){
				GameView.screenGraphics.setColor(colorPrimary);
				if((pass & 2) != 0 || (pass & 64) != 0){
					if((dirtyFlags & 2) != 0){
						buttons[3].frame = 0;
						buttons[3].draw(GameView.screenGraphics, 134, 132, 15, 0);
						dirtyFlags &= -3;
					}
					if((dirtyFlags & 4) != 0){
						int barWidth;
						// The bar grows with cameraX: 125 gives 52 pixels, and 250 gives the full
						// 104. The clip keeps the second frame inside that width from x 132, and
						// the full clip is restored afterwards.
						if((barWidth = cameraX * 104 / 250) > 0){
							setClip(132, 0, barWidth, 54);
							buttons[3].frame = 1;
							buttons[3].draw(GameView.screenGraphics, 134, 132, 15, 0);
							setClip(0, 0, 240, 320);
							buttons[3].frame = 0;
						}
						dirtyFlags &= 0xfffffffb;
					}
				}
				if((dirtyFlags & 8) != 0 &&
						((pass & 4) != 0 || (pass & 64) != 0)){
					// The shown score is kept between 1 and bestScore; a score of 0 shows as 1.
					int score = Math.min(Math.max(player.score, 1), bestScore);
					buttons[3].frame = 0;
					int scoreX = 69;
					if(gameMode == 3 || gameMode == 2){
						scoreX = 9;
					}
					fillClipped(scoreX - 7, 20, 7, 9);
					drawText(new StringBuffer().append("").append(score).toString(), 3, scoreX, 20, 24);
					dirtyFlags &= -9;
				}
				if(gameMode != 3 && gameMode != 2 && (dirtyFlags & 16) != 0
						&& ((pass & 8) != 0 || (pass & 64) != 0)){
					fillClipped(1, 3, 30, 29);
					int iconOffset;
					Sprite icon;
					int iconFrame;
					if(gameMode == 1){
						iconOffset = energy;
						icon = buttons[3];
						iconFrame = 0;
					}else{
						iconOffset = bestLevel + 1;
						if(bestLevel < 3){
							icon = buttons[3];
							iconFrame = 1;
						}else{
							icon = buttons[3];
							iconFrame = 0;
						}
					}
					icon.frame = iconFrame;
					buttons[3].draw(GameView.screenGraphics, 135 + iconOffset, 1, 3, 0);
					dirtyFlags &= -17;
				}
				if(gameMode != 3 && gameMode != 2 && (dirtyFlags & 32) != 0
						&& ((pass & 8) != 0 || (pass & 64) != 0)){
					int levelIndex;
					if(gameMode == 1){
						levelIndex = highScores[0] - 1;
					}else{
						levelIndex = lastScoreIndex;
					}

					fillClipped(39, 3, 12, 9);
					buttons[3].frame = 0;
					drawText(new StringBuffer().append("").append(levelIndex + 1).toString(),
							3, 39, 3, 20);
					dirtyFlags &= -33;
				}
				// A mask of 80 is 64 | 16, so this part updates on the sixteen pass or when
				// forced.
				if((dirtyFlags & 64) != 0 &&
						(pass & 80) != 0){
					fillClipped(168, 0, 70, 12);
					buttons[3].frame = 1;
					drawNumber(cameraX2, 110, 0, 3, 238, 0, 24);
					dirtyFlags &= -65;
					buttons[3].frame = 0;
				}
				// Bit 512 is cleared without drawing anything.
				if((dirtyFlags & 512) != 0){
					dirtyFlags &= -513;
				}
				if((dirtyFlags & 1024) != 0){
					fillClipped(0, 33, 30, 21);
					dirtyFlags &= -1025;
				}

				// A mask of 65 is 64 | 1, so the text line and its background share the first
				// pass. The background is cleared before the text is drawn.
				if((pass & 65) != 0){
					if((dirtyFlags & 128) != 0){
						int areaX;
						int areaY;
						int areaWidth;
						if(gameMode != 4 && gameMode != 5){
							areaX = 30;
							areaY = 33;
							areaWidth = 210;
						}else{
							areaX = 0;
							areaY = 33;
							areaWidth = 240;
						}
						fillClipped(areaX, areaY, areaWidth, 21);
						dirtyFlags &= -129;
					}
					if((dirtyFlags & 1) != 0){
						if(currentText != -1){
							String text = DataReader.readString(currentText);
							buttons[3].drawString(text, 0, text.length());
							int textWidth = Sprite.width;
							int textX = 120 - (textWidth >> 1);
							if(gameMode != 4 && gameMode != 5 && textX < 30){
								textX = 30;
							}

							if(currentText == 90){
								int value = distance;
								if(!isNewRecord){
									// Without a new record the value is scaled by 1000/914; for
									// example, a distance of 457 shows as 500. The record flag
									// also selects label 108 instead of 109.
									value = value * 1000 / 914;
								}

								formatNumber(value, isNewRecord ? 108 : 109, 0);
								buttons[3].drawString(new String(labelBytes, "UTF-8"), labelX, labelY);
								textX -= Sprite.width >> 1;
								// The label anchor is set only for the drawUtf8 call and reset to
								// -1 right after it, so later text drawing does not use it.
								Sprite.labelAnchorX = labelX;
								Sprite.labelAnchorY = labelY;
								drawUtf8(labelBytes, 3, textX + textWidth, 38, 20);
								Sprite.labelAnchorX = -1;
								Sprite.labelAnchorY = -1;
							}

							drawPackedText(currentText, 3, textX, 38, 20);
							if(currentText != 90){
								Math.min(bonusCount, 3);
							}
						}
						dirtyFlags &= -2;
					}
				}
				// This block is skipped when groupId is -1; the results table at the end of the
				// method covers that case.
				if(player.groupId != -1){
					if((dirtyFlags & 2048) != 0){
						if(gameMode == 3){
							int level;
							if((level = bestLevel) > 2){
								level = 2;
							}
							buttons[3].frame = 2;
							drawPackedText(68 + level, 3, 120, 5, 17);
							drawText(formatTime((long) highScores[0 + level], 11), 3, 120, 22, 17);
						}else if(gameMode == 2){
							int level;
							// In mode 2 the row is bestLevel - 1, capped at 2: bestLevel 4 gives
							// row 2, and 0 stays 0. The score is read in reverse order,
							// highScores[2 - level], while mode 3 uses highScores[level].
							if((level = bestLevel > 0 ? bestLevel - 1 : bestLevel) > 2){
								level = 2;
							}
							buttons[3].frame = 2;
							drawPackedText(68 + level, 3, 120, 5, 17);
							drawText(formatTime((long) highScores[2 - level], 11), 3, 120, 22, 17);
						}

						dirtyFlags &= -2049;
					}

					// Bits 4096 and 8192 are not cleared in this block, so these lines are drawn
					// again on every frame while they stay set. Because of that, chatLength counts
					// down once per frame, which limits how many frames chatText is shown.
					if((dirtyFlags & 4096) != 0){
						buttons[3].frame = 3;
						if(gameMode == 3){
							drawPackedText(49, 3, 120, 40, 17);
							buttons[3].frame = 2;
							drawPackedText(71, 3, 235, 40, 24);
						}else if(gameMode == 2){
							drawPackedText(50, 3, 120, 40, 17);
						}
						buttons[3].frame = 3;
						drawText(formatTime((long) bonusDistance, 11), 3, 120, 58, 17);
					}
					if((dirtyFlags & 8192) != 0){
						if(gameMode == 3){
							if(bonusCash > 0L){
								drawText(new StringBuffer().append("+").append(bonusCash).append(".0 S").toString(), 3, 235, 58, 24);
							}else{
								drawText("0.0 S", 3, 235, 58, 24);
							}
						}else if(gameMode == 2){
							if(chatIndex > 0){
								buttons[3].frame = 0;
								drawText(new StringBuffer().append("").append(chatCount).toString(), 3, 120, 80, 17);
							}

							if(chatText != null && chatLength > 0){
								buttons[3].frame = 1;
								drawText(chatText, 3, 120, 120, 17);
								--chatLength;
							}
						}
					}
				}

				if((dirtyFlags & 65536) != 0 && (pass & 96) != 0){
					stopGameDisplay();
					dirtyFlags &= -65537;
				}
			}
			drawSpeedDial();
			setClip(0, 0, 240, 320);
			// The arrow frame changes every 8 frames: frameNo 0 to 7 selects frame 0, and 8 to 15
			// selects frame 1.
			if((gameMode == 0 || gameMode == 1) && cameraX == 250){
				if(currentKey == 47 ||
						currentKey == 48 || currentKey == 49 || currentKey == 51){
					Sprite arrow;
					int arrowFrame;
					if((frameNo >> 3 & 1) == 0){
						arrow = buttons[3];
						arrowFrame = 0;
					}else{
						arrow = buttons[3];
						arrowFrame = 1;
					}

					arrow.frame = arrowFrame;
				}
				buttons[3].draw(GameView.screenGraphics, 134, 132, 15, 0);
			}
			buttons[3].frame = 0;
			// The banner is drawn while blinkTimer is positive, and the timer counts down by the
			// frame's elapsed delta.
			if(blinkTimer > 0){
				blinkTimer -= frameDelta;
				drawBanner(25, 114);
			}

		}
		// Three result rows are drawn at y 70, 85 and 100. Mode 4 returns after the heading,
		// without rows. Modes 1 and 2 list highScores from index 2 down, and mode 3 lists it from
		// index 0 up.
		if(player.groupId == -1){
			buttons[3].frame = 0;
			drawPackedText(51, 3, 120, 40, 17);
			int rowY = 70;
			String rowText = "";
			if(gameMode == 4){
				buttons[3].frame = 1;
				return;
			}
			for(int row = 0; row < 3; ++row){
				buttons[3].frame = 1;
				drawPackedText(68 + row, 3, 110, rowY, 24);
				if(gameMode == 1){
					rowText = new StringBuffer().append("").append(highScores[2 - row]).append(" ").toString();
				}else if(gameMode == 2){
					rowText = formatTime((long) highScores[2 - row], 11);
				}else if(gameMode == 3){
					rowText = formatTime((long) highScores[0 + row], 11);
				}

				drawText(rowText, 3, 130, rowY, 20);
				rowY += 15;
			}
		}
	}

	/**
	 * The base angle is 1024 plus the player's position between heights[index-1] and
	 * heights[index], scaled so the whole gap is 512, then clamped to the range 0 to 768. Example:
	 * lower 100, upper 200, posY 150 gives 256, so the angle is 1280. While posY differs from
	 * targetY, the angle instead eases from angleBase by a factor of delta*5/4096 (delta 100 moves
	 * about 12% of the way), plus frameNo & 16, which adds 16 on alternating 16-frame spans.
	 */
	private static void updateAngle(int delta){
		cameraAngle = 1024;
		int lower = player.heights[Level.index - 1];
		int upper = player.heights[Level.index];
		int offset;
		if((offset = (player.posY - lower) * 512 / (upper - lower)) > 768){
			offset = 768;
		}else if(offset < 0){
			offset = 0;
		}
		cameraAngle += offset;
		if(player.posY != player.targetY){
			// ease from angleBase towards the new angle, 12-bit fixed point
			cameraAngle = angleBase + (Math.min(Math.max(delta * 5, 0), 4096) * ((cameraAngle & 2047) - angleBase) >> 12);
			cameraAngle += frameNo & 16;
		}
		return;
	}

	/**
	 * time counts up as deathTimer falls from 14336. For the first 2048 units the black bands grow
	 * from 0 to 54 and 35 pixels (time 1024 gives 27 and 17). After that the line grows from 0 to
	 * 169 pixels by time 3686; time 2867 gives 84.
	 */
	private static void paintIntro(){
		int lineLength = 0;
		int time = 14336 - deathTimer;
		setClip(0, 0, 240, 320);
		int topHeight;
		int bottomHeight;
		if(time < 2048){
			topHeight = 54 * time / 2048;
			bottomHeight = 35 * time / 2048;
		}else{
			topHeight = 54;
			bottomHeight = 35;
			lineLength = time < 3686 ? 169 * (time - 2048) / 1638 : 169;
		}

		byte layout;
		if((layout = inputFlags[4]) == 1){
			buttons[3].frame = 0;
			measureText(wrapText(DataReader.readString(97), 3, 160), 3, 120, 60, 17);
			sprites[Layouts.layoutTable[layout][1]].draw(GameView.screenGraphics, 0, -20, 320, 0);
		}

		GameView.screenGraphics.setColor(0);
		GameView.screenGraphics.fillRect(0, 0, 240, topHeight);
		GameView.screenGraphics.fillRect(0, 320 - bottomHeight, 240, 320);
		// The sprite and the heading are shifted up by the part of the top band not yet grown, so
		// they slide in with it. The prompt below slides in the same way with the bottom band.
		sprites[18].draw(GameView.screenGraphics, 0, 0, topHeight - 54, 0);
		GameView.screenGraphics.setColor(7704471);
		GameView.screenGraphics.drawLine(240, 20, 240 - lineLength, 20);
		buttons[0].frame = 0;
		drawPackedText(72, 0, 120, 25 - (54 - topHeight), 17);
		if(currentKey != 43){
			buttons[3].frame = 0;
			drawPackedText(74, 3, 120, 303 + (35 - bottomHeight), 3);
		}

		// From time 2048 to 3686 the segment reveal is drawn, and the method returns early. After
		// 3686, animation 1 of sprite 18 loops, with its frame chosen by frameNo modulo its frame
		// count.
		if(time > 2048){
			if(time < 3686){
				Level.drawSegment(sprites[18], 0, 0, 285, time - 2048, 3686);
				return;
			}
			int frames = sprites[18].frameSize(1);
			sprites[18].drawFrame(GameView.screenGraphics, 1, frameNo % frames, 0, 285, 0);
		}
	}

	/**
	 * Both HUD strips are cleared to black. The message is wrapped to 230 pixels and centred at x
	 * 120. It is skipped when the message is null or currentKey is 43, but the status bar is
	 * always redrawn.
	 */
	private static void paintMessage(byte[] message, int y, int anchor){
		screenGraphics.setColor(0);
		fillClipped(0, 0, 240, 54);
		fillClipped(0, 289, 240, 31);
		if(message != null && currentKey != 43){
			drawUtf8(wrapUtf8(message, 3, 230), 3, 120, y, anchor);
		}

		drawStatusBar();
		return;
	}
}
