/*
 * Holds the whole game as static state on a single Canvas, with per-frame update helpers for the
 * intro and fade screens and the drawing code for the world, a sliding two-part panel, a slot list
 * menu and a debug grid. Menus are int arrays, and which screen is drawn is chosen by comparing
 * currentMenu against mainMenu, pageMenu and gridMenu by reference. renderFrame always draws the
 * world first and then a full-screen fill, so any menu is painted over it. The panel animation
 * reads elapsedMillis while counterG is zero or less, and reads counterG once it is positive.
 */
package app.racing;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	static int state = 0;
	static boolean paused = false;
	static long lastTick;
	static Random random;
	static int frameIndex;
	static int levelIndex;
	static Player[] players;
	static SpriteSet[] sprites;
	static Ball[] balls;
	static int ballCount;
	static byte gameMode;
	static byte subMode;
	static int targetIndex;
	static int keyState;
	static Image background;
	static Graphics screenGraphics;
	static Image bufferImage;
	static int dirtyFlags2;
	static int viewX;
	static int viewY;
	static int viewHeight;
	static int[] rowValues;
	static int cooldown;
	/**
	 * Millisecond clock for the panel opening; drawGauge treats 0–600 as the slide-in, 600–1000 as
	 * the vertical opening and 1000 and above as fully open.
	 */
	static long elapsedMillis;
	static int hoverSlot;
	static Entity[] entities;
	static int buttonState;
	static int inputDelay;
	static int scrollOffset;
	static int scrollTarget;
	static Entity[] hudItems;
	static int frameCounter;
	static int panelColor;
	static boolean exiting;
	static boolean loadingPending;
	static int[] mainMenu;
	static int arrowOffset;
	static int dragDir;
	static int[] gridMenu;
	static int[] pageMenu;
	static int introCounter;
	static int dragTarget;
	static int[] currentMenu;
	static int counterA;
	static int menuRows;
	/**
	 * Second animation clock for the panel; any value above zero takes priority over elapsedMillis
	 * in drawGauge, with breakpoints at 200 and 500.
	 */
	static int counterG;
	/**
	 * Raised by updateFade and shifted into the top byte of the colour used for the full-screen
	 * fill in renderFrame.
	 */
	static int blinkCounter;
	static int phase2;
	static int buttonA;
	static int buttonB;
	static byte[] dataBuffer;

	/**
	 * Runs one intro or loading step: exit and sound handling first, then a pending page start,
	 * then either normal input or the paused main-menu animation.
	 */
	private static void updateLoading() {
		introCounter++;
		// Setting loadingPending here lets the cue on the else branch fire on the first later
		// frame that takes it, even after exiting has been cleared.
		if (exiting) {
			loadingPending = true;
			hoverSlot = -1;
			SoundManager.stopAll();
		}

		// The countdown starts only while exiting and frameCounter is 1 or less. Every other frame
		// clears exiting, so the cue block below can play sound 12 only once per pending flag.
		if (frameCounter <= 1 && exiting) {
			startCountdown(10);
		} else {
			exiting = false;
			if (loadingPending) {
				sprites[1].drawText(new StringBuffer().append("_paintLoading ===").append(exiting).toString(), 10, 10, 3);
				SoundManager.play(12, 1);
				loadingPending = false;
			}
		}

		// dataBuffer is passed on to startPage whenever the page menu is not already current; this
		// runs before input is read.
		if (currentMenu != pageMenu && dataBuffer != null) {
			startPage(dataBuffer, false);
		}

		// The shot animation below runs only on the main menu while paused; every other case reads
		// input and returns.
		if (currentMenu != mainMenu || !paused) {
			updateInput();
			return;
		}

		if (elapsedMillis > 1000L) {
			// nextInt() can be negative, so the remainder lies strictly between -29440 and 29440,
			// which gives x from 1281 to 60159. By the same rule y runs from 4993 to 70783.
			int x = 30720 + random.nextInt() % 29440;
			int y = 37888 + random.nextInt() % 32896;

			// Every 4th frame spawns a group with arguments -1 and 16, and every 10th frame one
			// with -2 and 10. Both fire on frames that are multiples of 20.
			if (frameCounter % 4 == 0) {
				spawnShotGroup(x, y, randomInt(4), -1, 16);
			}

			if (frameCounter % 10 == 0) {
				spawnShotGroup(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, randomInt(4), -2, 10);
			}

			updateShots();

			// Any key in this mask ends the paused demo and drops the HUD items.
			if ((keyState & 0x80810) != 0) {
				paused = false;
				hudItems = null;
			}
		}
	}

	/**
	 * Each call advances the fade. Input is read only once phase2 reaches 9, which is the ninth
	 * call when it starts at 0.
	 */
	private static void updateFade() {
		introCounter++;
		// Steps by 24 while below 128, so from 0 it goes 0, 24, …, 120 and stops at 144.
		if (blinkCounter < 128) {
			blinkCounter += 24;
		}

		if (phase2 < 10) {
			phase2++;
		}

		if (phase2 >= 9) {
			updateInput();
		}
	}

	// Draws the two-part panel that slides open, driven by elapsedMillis or, when set, by counterG.
	private static void drawGauge(Graphics g, int topIndex, int bottomIndex, int height, int centerY, boolean closeOnTime, boolean closeOnCounter) {
		g.setColor(panelColor);
		boolean altStyle1 = false;
		boolean altStyle2 = false;

		// A -1/-1 or -2/-2 pair selects fixed end-piece frames (23/24 or 25/26) instead of frames
		// 1+topIndex and 7+bottomIndex. In that case the item loops below draw nothing.
		if (topIndex == -1 && bottomIndex == -1) {
			altStyle1 = true;
		}

		if (topIndex == -2 && bottomIndex == -2) {
			altStyle2 = true;
		}

		if (counterG <= 0) {
			if (elapsedMillis < 600L) {
				// Clamping 0 to 1 keeps the 48000/elapsedMillis divisions below from dividing by
				// zero.
				if (elapsedMillis == 0L) {
					elapsedMillis = 1L;
				}

				// The expression is below -120 only when 48000/elapsedMillis exceeds 320, that is
				// when elapsedMillis is under 150, and the centred frames 13/14 are drawn only if
				// closeOnTime is also set.
				if ((int) (200L - 48000L / elapsedMillis) < -120 && closeOnTime) {
					sprites[5].draw(g, 13, 120, centerY, 0);
					sprites[5].draw(g, 14, 120, centerY, 0);
				}

				// The halves close in from both sides. At 400 ms the left piece is at 40+120=160
				// and the right at 200-120=80, and at 600 ms both reach x=120.
				sprites[5].draw(g, 13, (int) (200L - 48000L / elapsedMillis) + 240, centerY, 0);
				sprites[5].draw(g, 14, (int) (40L + 48000L / elapsedMillis) - 240, centerY, 0);

				if (altStyle1) {
					sprites[5].draw(g, 23, (int) (40L + 48000L / elapsedMillis), centerY, 0);
					sprites[5].draw(g, 24, (int) (200L - 48000L / elapsedMillis), centerY, 0);
				} else if (altStyle2) {
					sprites[5].draw(g, 25, (int) (40L + 48000L / elapsedMillis), centerY, 0);
					sprites[5].draw(g, 26, (int) (200L - 48000L / elapsedMillis), centerY, 0);
				} else {
					sprites[5].draw(g, 1 + topIndex, (int) (40L + 48000L / elapsedMillis), centerY, 0);
					sprites[5].draw(g, 7 + bottomIndex, (int) (200L - 48000L / elapsedMillis), centerY, 0);
				}
			} else if (elapsedMillis < 1000L) {
				if (altStyle1) {
					// The vertical offset grows linearly from 0 at 600 ms to height/2 at 1000 ms.
					// With height 100 at 800 ms it is 200*50/400=25 px above and below centerY.
					sprites[5].draw(g, 23, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					sprites[5].draw(g, 24, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					if (elapsedMillis >= 700L) {
						sprites[6].draw(g, 27, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
						sprites[6].draw(g, 29, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					} else {
						sprites[6].draw(g, 28, (int) (120L - elapsedMillis + 700L), (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
						sprites[6].draw(g, 26, (int) (120L + elapsedMillis - 700L), (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					}
				} else if (altStyle2) {
					sprites[5].draw(g, 25, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					sprites[5].draw(g, 26, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					if (elapsedMillis >= 700L) {
						sprites[6].draw(g, 34, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
						sprites[6].draw(g, 36, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					} else {
						sprites[6].draw(g, 35, (int) (120L - elapsedMillis + 700L), (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
						sprites[6].draw(g, 33, (int) (120L + elapsedMillis - 700L), (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					}
				} else {
					sprites[5].draw(g, 1 + topIndex, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					sprites[5].draw(g, 7 + bottomIndex, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
				}

				// Item n slides in from the right until 600+100(n+1) ms and is then replaced by
				// its settled frame 12+n. For n=0 it starts at x=220 at 600 ms and reaches 120 at
				// 700 ms.
				for (int n = 0; n <= topIndex; n++) {
					if (elapsedMillis < 600 + 100 * (n + 1)) {
						sprites[6].draw(g, n, (int) (120L - elapsedMillis + (600 + 100 * (n + 1))), (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					} else {
						sprites[6].draw(g, 12 + n, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					}
				}

				for (int n = 0; n <= bottomIndex; n++) {
					if (elapsedMillis < 600 + 100 * (n + 1)) {
						sprites[6].draw(g, 6 + n, (int) (120L + elapsedMillis - (600 + 100 * (n + 1))), (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					} else {
						sprites[6].draw(g, 18 + n, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					}
				}

				// Fills the gap between the halves; the >>1<<1 rounds its height down to an even
				// number so it stays symmetric about centerY.
				g.fillRect(0, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L) + 1, 240,
						(int) ((elapsedMillis - 600L) * height / 400L >> 1 << 1));
			} else {
				if (altStyle1) {
					sprites[5].draw(g, 23, 120, centerY - (height >> 1), 0);
					sprites[5].draw(g, 24, 120, centerY + (height >> 1), 0);
					sprites[6].draw(g, 27, 120, centerY + (height >> 1), 0);
					sprites[6].draw(g, 29, 120, centerY - (height >> 1), 0);
				} else if (altStyle2) {
					sprites[5].draw(g, 25, 120, centerY - (height >> 1), 0);
					sprites[5].draw(g, 26, 120, centerY + (height >> 1), 0);
					sprites[6].draw(g, 34, 120, centerY + (height >> 1), 0);
					sprites[6].draw(g, 36, 120, centerY - (height >> 1), 0);
				} else {
					sprites[5].draw(g, 1 + topIndex, 120, centerY - (height >> 1), 0);
					sprites[5].draw(g, 7 + bottomIndex, 120, centerY + (height >> 1), 0);
				}

				for (int n = 0; n <= topIndex; n++) {
					sprites[6].draw(g, 12 + n, 120, centerY - (height >> 1), 0);
				}

				for (int n = 0; n <= bottomIndex; n++) {
					sprites[6].draw(g, 18 + n, 120, centerY + (height >> 1), 0);
				}

				g.fillRect(0, centerY - (height >> 1) + 1, 240, height >> 1 << 1);
			}
		} else if (counterG < 200) {
			// counterG is strictly between 0 and 200 here, so the division is defined.
			// 16000/200=80 makes the halves meet at x=120 just as counterG reaches 200.
			if (200 - 16000 / counterG < -120 && closeOnCounter) {
				sprites[5].draw(g, 13, 120, centerY, 0);
				sprites[5].draw(g, 14, 120, centerY, 0);
			}

			sprites[5].draw(g, 13, 200 - 16000 / counterG + 240, centerY, 0);
			sprites[5].draw(g, 14, 40 + 16000 / counterG - 240, centerY, 0);
			if (altStyle1) {
				sprites[5].draw(g, 23, 40 + 16000 / counterG, centerY, 0);
				sprites[5].draw(g, 24, 200 - 16000 / counterG, centerY, 0);
			} else if (altStyle2) {
				sprites[5].draw(g, 25, 40 + 16000 / counterG, centerY, 0);
				sprites[5].draw(g, 26, 200 - 16000 / counterG, centerY, 0);
			} else {
				sprites[5].draw(g, 1 + topIndex, 40 + 16000 / counterG, centerY, 0);
				sprites[5].draw(g, 7 + bottomIndex, 200 - 16000 / counterG, centerY, 0);
			}
		} else if (counterG > 500) {
			if (altStyle1) {
				sprites[5].draw(g, 23, 120, centerY - (height >> 1), 0);
				sprites[5].draw(g, 24, 120, centerY + (height >> 1), 0);
				sprites[6].draw(g, 27, 120, centerY + (height >> 1), 0);
				sprites[6].draw(g, 29, 120, centerY - (height >> 1), 0);
			} else if (altStyle2) {
				sprites[5].draw(g, 25, 120, centerY - (height >> 1), 0);
				sprites[5].draw(g, 26, 120, centerY + (height >> 1), 0);
				sprites[6].draw(g, 34, 120, centerY + (height >> 1), 0);
				sprites[6].draw(g, 36, 120, centerY - (height >> 1), 0);
			} else {
				sprites[5].draw(g, 1 + topIndex, 120, centerY - (height >> 1), 0);
				sprites[5].draw(g, 7 + bottomIndex, 120, centerY + (height >> 1), 0);
			}

			for (int n = 0; n <= topIndex; n++) {
				sprites[6].draw(g, 12 + n, 120, centerY - (height >> 1), 0);
			}

			for (int n = 0; n <= bottomIndex; n++) {
				sprites[6].draw(g, 18 + n, 120, centerY + (height >> 1), 0);
			}
		} else {
			if (altStyle1) {
				// Between 200 and 500 the halves separate by (counterG-200)*(height/2)/300,
				// reaching height/2 at 500.
				sprites[5].draw(g, 23, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
			} else if (altStyle2) {
				sprites[5].draw(g, 25, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
			} else {
				sprites[5].draw(g, 1 + topIndex, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
			}

			for (int n = 0; n <= topIndex; n++) {
				if (counterG < 200 + 100 * (n + 1)) {
					sprites[6].draw(g, n, 120 - counterG + (200 + 100 * (n + 1)), centerY - (counterG - 200) * (height >> 1) / 300, 0);
				} else {
					sprites[6].draw(g, 12 + n, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
				}
			}

			if (altStyle1) {
				sprites[5].draw(g, 24, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
				sprites[6].draw(g, 26, 120 + counterG - 300, centerY + (counterG - 200) * (height >> 1) / 300, 0);
				sprites[6].draw(g, 28, -counterG + 300, centerY - (counterG - 200) * (height >> 1) / 300, 0);
			} else if (altStyle2) {
				sprites[5].draw(g, 26, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
				if (counterG < 300) {
					sprites[6].draw(g, 33, 120 + counterG - 300, centerY + (counterG - 200) * (height >> 1) / 300, 0);
					sprites[6].draw(g, 35, 120 - counterG + 300, centerY - (counterG - 200) * (height >> 1) / 300, 0);
				} else {
					sprites[6].draw(g, 33, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
					sprites[6].draw(g, 35, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
				}
			} else {
				sprites[5].draw(g, 7 + bottomIndex, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
			}

			for (int n = 0; n <= bottomIndex; n++) {
				if (counterG < 200 + 100 * (n + 1)) {
					sprites[6].draw(g, 6 + n, 120 + counterG - (200 + 100 * (n + 1)), centerY + (counterG - 200) * (height >> 1) / 300, 0);
				} else {
					sprites[6].draw(g, 18 + n, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
				}
			}

			g.fillRect(0, centerY - (counterG - 200) * (height >> 1) / 300 + 1, 240, (counterG - 200) * height / 300 >> 1 << 1);
		}
	}

	/**
	 * updateButtons runs before any drawing, so the button state used by the footer comes from
	 * this frame.
	 */
	private static void renderFrame(Graphics g) {
		updateButtons();
		renderWorld(g);
		g.setClip(0, 0, 240, 320);
		g.setColor(blinkCounter << 24 | 0);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);

		// The grid menu returns early. Otherwise a list-type menu gets the slot list and anything
		// else gets the game screen, both drawn without the background image.
		if (currentMenu == gridMenu) {
			drawGrid(g);
			return;
		}

		if (isListPanel(currentMenu)) {
			drawSlotMenu(g, false);
		} else {
			drawGameScreen(g, false);
		}
	}

	/**
	 * Draws back to front: background, scene, second HUD, balls in index order, missiles, stage,
	 * mode-specific players, player 0, then the HUD last so it overlays everything.
	 */
	private static void renderWorld(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(background, 0, 0, 20);
		drawScene(g, false);
		g.setClip(0, 0, 240, 320);
		drawHud2(g);

		for (int item = 0; item < ballCount; item++) {
			balls[item].render(g, item);
		}

		drawMissiles(g);
		paintStage(g);

		if (gameMode == 5) {
			drawPlayers(g);
		} else if (gameMode == 0) {
			drawExtraPlayers(g);
		}

		players[0].draw(g, false);
		// When players[1] exists and is flagged as a player, players[0].draw is called a second
		// time with true.
		if (players[1] != null && players[1].isPlayer) {
			players[0].draw(g, true);
		}

		// Setting the low three bits of dirtyFlags2 before drawHud makes those HUD parts count as
		// changed every frame the world is redrawn.
		dirtyFlags2 |= 7;
		drawHud(g);
	}

	private static void renderWithLogo(Graphics g) {
		drawSlotMenu(g, true);
	}

	/**
	 * Lays the list out around the value from getPanelWidth, used here as the vertical centre,
	 * with getRowHeight used as the x position of every row.
	 */
	private static void drawSlotMenu(Graphics g, boolean withBackground) {
		g.setClip(0, 0, 240, 320);
		if (withBackground) {
			g.drawImage(background, 0, 0, 20);
		}

		SpriteSet.resetClip(g);

		int startY = getRowHeight();
		int textStart = getPanelWidth();

		sprites[1].setSpacing(10);
		// Row pitch uses spacing 10 plus 5 px. The total height removes one trailing spacing, and
		// listTop centres that height.
		int rowHeight = sprites[1].spacing + sprites[1].getLineHeight() + 5;
		int textEnd = menuRows * rowHeight - sprites[1].spacing;
		int listTop = textStart - textEnd / 2;

		// The list always opens with topIndex 2 and bottomIndex 3, so three and four item pieces
		// slide in. The panel is 40 px taller than the list and centred 10 px above it.
		drawGauge(g, 2, 3, textEnd + 40, textStart - 10, false, false);
		// Text is drawn only once the panel is fully open on the elapsedMillis clock.
		if (counterG <= 0 && elapsedMillis >= 1000L) {
			int titleY = listTop + (sprites[1].getLineHeight() / 2 + 4);
			// currentMenu[0] holds the title text id in its low 16 bits; id 3 draws no title.
			if ((currentMenu[0] & 0xffff) != 3) {
				sprites[1].setSpacing(2);
				byte[] result = loadText(currentMenu[0]);
				SpriteSet.resetClip(g);
				short[] tiles = sprites[1].decodeTile(result, 100);
				sprites[1].drawPacked(result, tiles, 60, titleY, 0, -1, 3);
			}

			int firstRowY = titleY - (rowHeight >> 1);
			// Entries 1 to length-3 are row text ids, so the last two array entries are never
			// drawn as rows.
			int itemCount = currentMenu.length - 3;

			measureMaxWidth(1, currentMenu);

			for (int slot = 1; slot <= itemCount; slot++) {
				int item = currentMenu[slot];

				// counterA is the 1-based selected slot. It is drawn with highlight frame 6 and
				// font 2, and rows sit one pitch apart, e.g. slot 3 at firstRowY+2*rowHeight.
				if (slot == counterA) {
					sprites[8].draw(g, 6, startY, firstRowY + (slot - 1) * rowHeight, 0);
					sprites[2].drawTextData(g, loadText(item & 0xffff), startY, firstRowY + (slot - 1) * rowHeight, 3);
					if (slot > 1) {
						// Slots after the first get an arrow above the row, and the first slot
						// gets one below. The arrow moves by arrowOffset unless dragDir is zero or
						// more and dragTarget matches, in which case a static frame is drawn.
						if (dragDir < 0 || dragTarget != -1) {
							sprites[8].draw(g, 9, 210, firstRowY + (slot - 1) * rowHeight - (rowHeight >> 1) - arrowOffset, 0);
						} else {
							sprites[8].draw(g, 13, 210, firstRowY + (slot - 1) * rowHeight - (rowHeight >> 1), 0);
						}
					} else if (dragDir < 0 || dragTarget != 1) {
						sprites[8].draw(g, 10, 210, firstRowY + (slot - 1) * rowHeight + (rowHeight >> 1) + arrowOffset, 0);
					} else {
						sprites[8].draw(g, 14, 210, firstRowY + (slot - 1) * rowHeight + (rowHeight >> 1), 0);
					}
				} else {
					sprites[8].draw(g, 25, startY, firstRowY + (slot - 1) * rowHeight, 0);
					sprites[1].drawTextData(g, loadText(item & 0xffff), startY, firstRowY + (slot - 1) * rowHeight, 3);
				}
			}

			drawFooter(g, buttonA, buttonB);
		}
	}

	/**
	 * Draws a 9×10 debug grid whose cell index is row*10+col. Columns 0–6 are labelled 1–7, and
	 * columns 7 and 8 are labelled B and C.
	 */
	private static void drawGrid(Graphics g) {
		screenGraphics.setClip(0, 0, 240, 320);
		SpriteSet.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 10; row++) {
				// Only one cell is filled green (0x00FF00): with counterA 23 that is row 2, col 3,
				// a 20×20 box at (100,40). Values ending in 9 match no cell.
				if (row * 10 + col == counterA) {
					g.setColor(65280);
					g.fillRect(40 + col * 20, 10 + row * 15, 20, 20);
				}

				if (col == 7) {
					sprites[1].drawText("B", 50 + col * 20, 20 + row * 15, 3);
				} else if (col == 8) {
					sprites[1].drawText("C", 50 + col * 20, 20 + row * 15, 3);
				} else {
					sprites[1].drawText(new StringBuffer().append("").append(col + 1).toString(), 50 + col * 20, 20 + row * 15, 3);
				}
			}
		}

		// Passes the selected row counterA/10 to drawSlotRow at y=210 before the footer is drawn.
		drawSlotRow(g, 0, counterA / 10, 210);
		g.setClip(0, 0, 240, 320);
		SpriteSet.resetClip(g);
		drawFooter(g, buttonA, buttonB);
	}
}
