/*
 * Runs one frame of a screen-based state machine. updateState reads the active screen number from
 * currentKey and that screen's sub-step from currentMenu, then draws the screen into
 * screenGraphics at 240 by 320 and reacts to keyState entries. It moves on through setScreen,
 * setScreenReturning or returnToScreen. All state lives in static fields, so screens pass values
 * to later frames and later screens through fields such as hiScores, currentIndex, forceRedraw and
 * dirtyFlags2. Loading screens spread their work over frames, one currentMenu or introTimer step
 * per call, while gameplay screens scale every timer by phase2.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import jukebox.GameCore;

/**
 * Canvas whose whole game state is static, so every screen handler reads and writes shared fields
 * rather than instance state.
 */
public final class GameView extends GameCanvas implements Runnable {
	/**
	 * Text ids of the rows on screen 18, which also passes each one to isKeyAllowed. The array
	 * length is copied into currentWorld as that screen's row count.
	 */
	static final int[] SOFT_KEYS = { 15, 23, 28 };
	/**
	 * Heading text ids indexed by hiScores[0] on screens 44 and 46, so hiScores[0] must be in 0..7
	 * when those screens paint.
	 */
	static final int[] stepTable = { 4, 5, 9, 13, 8, 6, 10, 11 };
	/**
	 * One loadBytes id per page of screen 19, selected by hiScores[0]. The length is both the
	 * paging limit and the total in the "n/14" counter.
	 */
	static final int[] SPRITE_IDS = { 168, 173, 175, 176, 177, 178, 179, 180, 182, 183, 186, 187, 185, 184 };
	public static int scrollOffset = -3;
	/**
	 * One row per gameMode. Column 2 is the id that screen 39 loads into stageData.
	 */
	static final int[][] spriteFrames;
	static final int[][] frameTable;
	static final int frameCount;
	static final int[][] animTable;
	static final int maxFrames;
	/**
	 * Target of all drawing. Screen 49 swaps in the Graphics of logoImage for one render and then
	 * restores this reference.
	 */
	static Graphics screenGraphics;
	static long frameTime;
	/**
	 * Per-key state read each frame. A negative entry triggers that key's action. Screen 50 also
	 * checks for a value of exactly 1 and for values above 0.
	 */
	static byte[] keyState;
	static byte[] keyBuffer;
	static long lastTick;
	static int tickCount;
	/**
	 * Turned into phase2 by scaling with 4096/1000. Screen 47 also adds it unscaled to
	 * bonusDistance.
	 */
	static int frameDelta;
	private static long frameStart;
	static long elapsedTime;
	static int currentKey;
	static int previousState;
	static int currentLevel;
	static int lastState;
	/**
	 * Sub-step of the active screen. Multi-frame screens advance it once per frame and put it back
	 * to 0 when interrupted is set.
	 */
	static byte currentMenu;
	/**
	 * Requests a repaint of a screen's static parts. Each handler clears it once it has repainted.
	 */
	static boolean forceRedraw;
	/**
	 * Replaces the computed frame step with a fixed 273 and makes loading screens restart their
	 * sequence from step 0.
	 */
	static boolean interrupted;
	static boolean isNewGame;
	static boolean suspended;
	/**
	 * Frame step in 1/4096 units, recomputed at the top of every updateState. Timers such as
	 * slowTimer, comboTimer, shakeX, deathTimer and respawnDelay count down by it.
	 */
	static int phase2;
	static Graphics bufferGraphics;
	static Image backgroundImage;
	static int currentIndex;
	static int elapsed;
	static Image titleImage;
	static Sprite mainSprite;
	static byte[] dataBuffer2;
	/**
	 * Entries 0 and 1 act as row or page selections for menu screens 14, 17, 18, 19, 44, 45 and
	 * 46. Each screen resets its entry when it opens.
	 */
	static int[] hiScores;
	static boolean menuDirty;
	static boolean canAdvance;
	/**
	 * Repaint flags per panel: entry 0 for screen 19, entry 1 for screens 18, 44, 45 and 46.
	 */
	static boolean[] dirtyFlags2;
	static int[] frameIndexes;
	static int listOffset;
	static int savedIndex;
	/**
	 * Entries 1 and 2 index cardRewards, bestScores and clearedGrid. Entry 3 indexes
	 * Constants.costs, and entry 4 equal to 1 changes the death penalty and the start meter. Entry
	 * 5 cycles through 0..2 and is added to 2 to pick the stage track.
	 */
	static byte[] inputFlags;
	/**
	 * Read from column 0 of the chosen cardRewards entry. Values 0 to 5 select the win rule, the
	 * best-score rule and how the start sequence ends.
	 */
	static int gameMode;
	/**
	 * Three thresholds taken from cardRewards columns 6 to 8. In gameMode 1, energy reaching entry
	 * 0, 1 or 2 gives rank 0, 1 or 2, checked in that order.
	 */
	static int[] highScores;
	static boolean isWinning;
	static boolean bossDone;
	static int[] eventCounts;
	static String creditText;
	static String loadingText;
	static int pageIndex;
	static int scrollDirection;
	static int cameraAngle;
	static int scrollY;
	static boolean isDemo;
	static int delayTicks;
	static byte[] textBuffer;
	static int[] itemWidths;
	static byte currentWorld;
	static int counter;
	static int cursorX2;
	/**
	 * Indexed by [inputFlags[1]][inputFlags[2]], or by [delayTicks][0] in demo. Column 0 gives
	 * gameMode, 5 gives ammo, 6 to 8 give highScores and 9 gives bestScore.
	 */
	static int[][][] cardRewards;
	static boolean isNewRecord;
	static boolean altSkin;
	static int depth;
	static int bonus;
	/**
	 * Best rank per stage, -1 until the first clear. Lower ranks replace higher ones, and the
	 * first clear adds 2 to bonus.
	 */
	static byte[][] clearedGrid;
	/**
	 * Per-stage record, -1 while unset. Modes 0, 3, 4 and 5 keep the lowest bonusDistance, mode 2
	 * keeps the highest, and mode 1 keeps the highest energy.
	 */
	static int[][] bestScores;
	static int totalScore;
	static int bonusPoints;
	static int cameraX3;
	static int cameraX2;
	static int cameraX;
	static int boostTimer;
	static int itemCount;
	/**
	 * Time counted after a run ends, in phase2 units. At 0 the result track starts. Past 20480 the
	 * screen may leave once audio channel 0 is idle, and past 40960 it leaves regardless.
	 */
	static long distance;
	/**
	 * Bit mask: 64 is set on a combo payout, 128 when boostTimer runs out, and 0x40000 and 0x80000
	 * at the end of the start sequence.
	 */
	static int dirtyFlags;
	static int camY;
	static int heatLevel;
	static int meterTrail;
	static int nodeCount;
	static int objectCount;
	static int pathLength;
	static int cameraZoom;
	static int startPower;
	static int shakeX;
	static boolean overlayActive;
	static int coinIndex;
	static Image logoImage;
	static boolean logoDirty;
	static Sprite[] otherSprites;
	static int unitCount;
	static int variant;
	static int waveCount;
	static int comboValue;
	static int comboTimer;
	static int bonusCount;
	static int respawnDelay;
	static Sprite[] buttons;
	static Sprite rankSprite;
	static int energy;
	static int slowTimer;
	static boolean isSelected;
	static byte[] stageData;
	static byte[] messageBytes;
	static Sprite logo;
	static int introTimer;
	static int frameCounter;
	static int animPhase;
	static int animLimit;
	static int cursorX3;
	static int respawnSpeed;
	static int cameraTimer;
	static int cameraZ;
	static int ammo;
	static short[] objectFlags;
	static int stageCount;
	static int[] colorR;
	static int[] colorG;
	static int[] colorB;
	static Actor player;
	static Actor enemy;
	static int graceTimer;
	static Actor ball;
	static Actor cursor;
	static Actor boss2;
	static int bestLevel;
	static int bonusDistance;
	static long bonusCash;
	/**
	 * Time spent in the current startPhase, in phase2 units. Phase 3 ends after 6144, and phases 4
	 * to 7 each end after 2457.
	 */
	static int phaseTime;
	static int startPhase;
	static int meterTime;
	static int bestBoostTimer;
	static boolean bossActive;
	static int deathTimer;
	static int bonusTime;
	static int bestScore;
	static boolean exitRequested;
	static int updateCount;
	static boolean firePressed;
	/**
	 * Searched from the front for the first entry not below comboValue, falling back to the last
	 * entry. Screen 47 also prints the entry at coinIndex.
	 */
	static final int[] COIN_VALUES;
	public static byte loadState;
	static final int[] mapIndex;
	static byte[] slotUsedA;
	static int[][] displayValues;

	/**
	 * Computes phase2, checks the gameplay screens for an interruption, dispatches on currentKey
	 * and finally counts the frame. Exceptions from image creation or asset loading propagate to
	 * the caller.
	 */
	private static void updateState() throws Exception {

		int n0 = 0;
		int n1 = 0;
		int n2 = 0;
		int n3 = 0;
		int n4 = 0;

		// frame step in 1/4096 units, fixed after an interruption
		phase2 = interrupted ? 273 : (frameDelta << 12) / 1000;

		// For screens 47 to 51, an interruption or a negative keyState[18] saves the screen in
		// lastState and moves to screen 43, from where screen 42 later returns to lastState. Key
		// states are cleared before the switch runs.
		if (currentKey >= 47 && currentKey < 52 && (interrupted || keyState[18] < 0)) {
			Assets.reset(0);
			lastState = currentKey;

			setScreen(43);

			clearKeyStates();
		}

		switch (currentKey) {
			// Four frames in sequence: clear to black and possibly call Assets.advance, wait one
			// frame, wait until Assets.isBusy(0) is false, then pass -1 to setScreen once
			// firePressed is false.
			case 0:
				if (currentMenu == 0) {
					screenGraphics.setColor(0);

					screenGraphics.fillRect(0, 0, 240, 320);

					if (Assets.states[0] < 7)
						Assets.advance();

					currentMenu++;
				} else if (currentMenu == 1) {
					currentMenu++;
				} else if (currentMenu == 2) {
					if (!Assets.isBusy(0))
						currentMenu++;
				} else if (!firePressed) {
					setScreen(-1);
				}
				break;

			case 1:
				screenGraphics.setColor(0);

				screenGraphics.fillRect(0, 0, 240, 320);

				// Only the second frame, with currentMenu at 1, initialises the game, loads
				// titleImage and moves to screen 2. The first frame only clears the screen.
				if (currentMenu == 1) {
					initGame();

					Assets.loadScreen("/4");
					titleImage = Assets.loadImage(1);
					Assets.flush();

					elapsed = 0;

					setScreen(2);
				}

				currentMenu++;
				break;

			// Splash screen: draws titleImage on white and runs one load step per frame, selected
			// by introTimer. Steps 2 to 11 all run before introTimer passes 13, and the screen
			// leaves only once elapsed also exceeds 16384. With the interrupted step of 273 per
			// frame, that takes 61 frames, because 60 frames reach only 16380.
			case 2: {
				setClip(0, 0, 240, 320);

				screenGraphics.setColor(16777215);

				fillClipped(0, 0, 240, 320);
				// Centres the image because the shift binds after the subtraction: a
				// 100-pixel-wide image gives (240 - 100) >> 1 = 70. Anchor 20 is TOP | LEFT.
				screenGraphics.drawImage(titleImage, 240 - titleImage.getWidth() >> 1, 320 - titleImage.getHeight() >> 1,
						20);

				// one loading step per frame
				switch (introTimer) {
					case 2:
						Assets.loadScreen("/1");
						break;
					case 3:
						Assets.playSound(0, -1, -1);
						break;
					case 4:
						initTables();
						Assets.flush();
						break;
					case 5:
						// A currentIndex of -1 falls back to entry 0 of Labels.texts when the "/3"
						// path is built.
						Assets.loadScreen(new StringBuffer().append("/3").append(Labels.texts[currentIndex == -1 ? 0 : currentIndex]).toString());
						break;
					case 6:
						Assets.playOnce(2);
						Assets.flush();
						break;
					case 7:
						// Off-screen 240 by 320 image; later screens draw through bufferGraphics
						// into it.
						backgroundImage = Image.createImage(240, 320);
						bufferGraphics = backgroundImage.getGraphics();
						break;
					case 8:
						Assets.loadScreen("/5");
						break;
					case 9:
						setScrollPos(0, 0);
						buttons[0].setFrame(0, 0, -1, -1);
						buttons[0].render();
						break;
					case 10:
						setScrollPos(2, 2);
						buttons[2].setFrame(0, 0, -1, -1);
						buttons[2].setFrame(1, 0, -1, -1);
						buttons[2].render();
						break;
					case 11:
						drawPreview();
						break;
					default:
						break;
				}

				elapsed += phase2;

				// While introTimer is 13 or lower the frame ends here, so the exit check below
				// waits for every load step to have run once.
				if (introTimer <= 13) {
					introTimer++;
					break;
				}

				if (elapsed > 16384) {
					// A currentIndex still at -1 is settled to 0 before leaving, because screen 10
					// indexes Labels.texts with it directly. altSkin starts from
					// GameCore.soundEnabled.
					if (currentIndex == -1) currentIndex = 0;

					dataBuffer2 = Assets.loadBytes(2);
					altSkin = GameCore.soundEnabled;

					resetSelection();
					Assets.startTrack(0, 0, 1);
					canAdvance = true;
					setScreenReturning(12, 15);
					titleImage = null;
				}
				break;
			}
			// Four-step reload: prepare, rebuild the off-screen buffer after dropping mainSprite,
			// load the "/3" screen for currentIndex, then go to screen 18. An interruption drops
			// the buffer and restarts at step 0.
			case 10:
				if (interrupted) {
					Assets.release();

					backgroundImage = null;
					bufferGraphics = null;

					// The buffer references are set to null before System.gc so the old image can
					// be reclaimed before step 1 allocates a new 240 by 320 one.
					System.gc();

					currentMenu = 0;
				}

				if (currentMenu == 0) {
					prepareLoad();
					currentMenu++;
				} else if (currentMenu == 1) {
					mainSprite = null;

					System.gc();

					backgroundImage = Image.createImage(240, 320);
					bufferGraphics = backgroundImage.getGraphics();

					currentMenu++;
				} else if (currentMenu == 2) {
					Assets.loadScreen(new StringBuffer().append("/3").append(Labels.texts[currentIndex]).toString());
					Assets.setTrack(0);
					Assets.flush();

					currentMenu++;
				} else if (currentMenu == 3) {
					setScreen(18);
				}

				// Progress bar showing currentMenu out of 4 steps.
				drawProgressFill(120, 50, currentMenu, 4);
				break;

			// One-entry selection menu. The panel repaints only when forceRedraw is set, while the
			// highlight, HUD, wrapped text and selector are redrawn every frame.
			case 11: {
				if (forceRedraw) {
					clearBuffer();
					setClip(0, 0, 240, 320);

					screenGraphics.setColor(14607345);

					fillClipped(0, 0, 240, 320);

					buttons[2].frame = 1;

					// Row idx sits at y = 150 + 20 * idx. With a bound of 1, only row 0 at y 150
					// is drawn.
					for (int idx = 0; idx < 1; idx++) {
						drawPackedText(Labels.menuText[idx], 2, 92, 150 + 20 * idx, 6);
					}

					flushBuffer();

					forceRedraw = false;
					menuDirty = false;

					// On a new game the entry is remembered in savedIndex, so a negative
					// keyState[19] can restore it later.
					if (isNewGame) savedIndex = currentIndex;
				}

				drawHighlight(52, 150 + 20 * currentIndex);

				drawHud();

				byte[] stringData2 = wrapUtf8(Assets.loadBytes(5), 2, 240);

				measureUtf8(stringData2, 2, 120, 20, 17);
				drawPackedText(0, 2, 3, 317, 36);

				if (previousState != 2) drawPackedText(1, 2, 237, 317, 40);

				drawSelector(true, cursorX2, 150 + currentIndex * 20, false);

				// Both moves clamp currentIndex back to 0, the only entry, then reload its "/3"
				// screen and set forceRedraw so the panel repaints.
				if (keyState[11] < 0) {
					currentIndex--;

					if (currentIndex < 0) currentIndex++;

					Assets.loadScreen(new StringBuffer().append("/3").append(Labels.texts[currentIndex == -1 ? 0 : currentIndex]).toString());
					Assets.playOnce(2);

					forceRedraw = true;
				}

				if (keyState[12] < 0) {
					currentIndex++;

					if (currentIndex >= 1) currentIndex--;

					Assets.loadScreen(new StringBuffer().append("/3").append(Labels.texts[currentIndex == -1 ? 0 : currentIndex]).toString());
					Assets.playOnce(2);

					forceRedraw = true;
				}

				if (previousState != 2) {
					if (keyState[19] < 0) {
						currentIndex = savedIndex;

						menuDirty = true;
					}
				}

				if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0)
					menuDirty = true;

				// Leaving: calls controlMusic(2), reloads dataBuffer2, drops messageBytes and the
				// buffer, and then goes through loading screen 12 with currentLevel as the
				// follow-up.
				if (menuDirty) {
					controlMusic(2);

					Assets.loadScreen(new StringBuffer().append("/3").append(Labels.texts[currentIndex == -1 ? 0 : currentIndex]).toString());
					Assets.playOnce(2);

					messageBytes = null;
					dataBuffer2 = Assets.loadBytes(2);

					Assets.release();

					backgroundImage = null;
					bufferGraphics = null;

					System.gc();

					setScreenReturning(12, currentLevel);
				}

				break;
			}
			// Loading screen. If logo exists, step 0 prepares and jumps straight to step 2.
			// Otherwise step 1 first loads "/5" and draws the preview. Step 2 drops logo on
			// forceRedraw, shows introTimer out of 39, and when drawTextBool returns true picks a
			// track from currentLevel and returns.
			case 12:
				if (interrupted) {
					frameCounter = 0;

					Assets.flush();
					unloadLevel();

					mainSprite = null;

					System.gc();

					currentMenu = 0;
				}

				if (currentMenu == 0) {
					if (logo == null) {
						currentMenu = 1;
						break;
					}

					prepareLoad();

					currentMenu = 2;
				} else if (currentMenu == 1) {
					if (logo == null) {
						Assets.loadScreen("/5");
						drawPreview();

						Assets.flush();
					}

					prepareLoad();

					frameCounter = 0;
					currentMenu++;
				} else if (currentMenu == 2) {
					if (forceRedraw) {
						logo = null;

						System.gc();

						introTimer = 0;
						frameCounter = 0;
						forceRedraw = false;
					}

					drawProgressFill(120, 50, introTimer, 39);

					if (drawTextBool()) {
						int temp;

						// currentLevel 35 also calls drawCurrent and finishLoad and starts track
						// 1. Levels 14 and 18 start no track, and every other level starts track
						// 0. Only level 14 leaves canAdvance unchanged.
						if (currentLevel == 35) {
							drawCurrent();
							finishLoad();

							temp = 1;
							Assets.startTrack(temp, 0, 1);
						} else if (currentLevel != 14 && currentLevel != 18) {
							temp = 0;
							Assets.startTrack(temp, 0, 1);
						}

						if (currentLevel != 14) canAdvance = true;

						clearKeyStates();
						returnToScreen();
					}
				}

				break;

			// Calls prepareLoad on every frame. Step 0 waits until Assets.isBusy(0) is false, and
			// the next frame unloads the level and returns.
			case 13:
				mainSprite = null;

				prepareLoad();

				if (currentMenu == 1) {
					unloadLevel();
					returnToScreen();
				} else if (!Assets.isBusy(0)) {
					currentMenu++;
				}
				break;

			case 14: {
				// Row 0 is selected whenever the screen opens on a new game or after an
				// interruption.
				if (isNewGame || interrupted)
					hiScores[0] = 0;

				screenGraphics.setColor(14607345);

				fillClipped(0, 0, 240, 320);

				buttons[2].frame = 1;

				// Text 12 is wrapped to 240 pixels and drawn at y 190. Each option row sits at y =
				// 225 + 20 * idx, with a marker next to the row in hiScores[0].
				byte[] stringArray = wrapUtf8(Assets.loadBytes(12), 2, 240);

				measureUtf8(stringArray, 2, 120, 190, 3);

				for (int idx = 0; idx < 2; idx++) {
					int temp = 225 + idx * 20;

					if (idx == hiScores[0]) {
						otherSprites[21].paint(screenGraphics, 0, 25, temp - 10, 0);
						buttons[1].frame = 1;
					} else
						buttons[1].frame = 0;

					drawPackedTextFlag(13 + idx, 1, 110, temp, 6, false);
				}

				showTextPair(-1, 1, 0);
				drawSelector(true, 10, 225 + hiScores[0] * 20 - 3, false);

				// When checkLocked returns true, row 1 sets altSkin to true and row 0 sets it to
				// false. The value goes to GameCore.setSoundEnabled before moving to screen 15.
				if (checkLocked(0, 2, 11, 12, true)) {
					altSkin = hiScores[0] == 1;
					GameCore.setSoundEnabled(altSkin);
					resetSelection();

					Assets.startTrack(0, 0, 1);
					canAdvance = true;
					setScreen(15);
				}
				break;
			}
			case 15:
				if (forceRedraw)
					forceRedraw = false;

				setClip(0, 0, 240, 320);
				drawHud();

				// Masking with 0x1ff keeps elapsedTime within a 512 cycle, and the prompt shows
				// during the first half. For example, 700 & 511 = 188 shows the prompt, while 900
				// & 511 = 388 hides it.
				if ((elapsedTime & 0x1ffL) <= 255L) {
					buttons[0].frame = 1;
					drawPackedText(4, 0, 120, 270, 33);
				}

				drawCopyright(true);

				if (anyKeyHeld())
					setScreen(16);

				break;

			case 16:
				drawResults();
				break;

			case 17:
				if (showMenu(1))
					openMenu(hiScores[1]);
				break;

			case 18: {
				Sprite localSprite;
				int localInt;

				// On a repaint request the static panel is painted into the buffer. The cursor
				// starts on row 2 when previousState is 34 and on row 0 otherwise.
				if (forceRedraw) {
					if (isNewGame) {
						hiScores[1] = previousState == 34 ? 2 : 0;

						if (Assets.states[0] == 0) Assets.reset(0);

						// currentWorld becomes 3, the number of rows drawn below.
						currentWorld = (byte) SOFT_KEYS.length;
					}

					clearBuffer();
					setClip(0, 0, 240, 320);

					drawBackground();

					screenGraphics.setColor(0);
					buttons[2].frame = 1;
					drawPackedText(55, 2, 120, 105, 3);
					drawFooter(Assets.getText(2), Assets.getText(1));
					flushBuffer();

					forceRedraw = false;
					dirtyFlags2[1] = true;
				}

				drawHud();

				// The row loop runs twice per frame: first for labels at x 45, then for values at
				// x 200 and the lock mark at x 235. Rows sit at y = 130 + 25 * idx, and the
				// selected row uses frame 1 on buttons[0] and frame 2 on buttons[1].
				for (int idx = 0; idx < currentWorld; idx++) {
					if (hiScores[1] == idx) {
						buttons[0].frame = 1;
						localSprite = buttons[1];
						localInt = 2;
					} else {
						buttons[0].frame = 0;
						localSprite = buttons[1];
						localInt = 0;
					}

					localSprite.frame = localInt;

					drawPackedTextFlag(SOFT_KEYS[idx], 1, 45, 130 + idx * 25, 6, false);

					itemWidths[idx] = Sprite.spacing + buttons[0].offsets[3];
					itemWidths[idx] = Sprite.spacing;
				}

				for (int idx = 0; idx < currentWorld; idx++) {
					if (hiScores[1] == idx) {
						buttons[0].frame = 1;
						localSprite = buttons[1];
						localInt = 2;
					} else {
						buttons[0].frame = 0;
						localSprite = buttons[1];
						localInt = 0;
					}

					localSprite.frame = localInt;

					int textId = -1;

					// Row 0 shows text 16 or 17 depending on altSkin, and row 1 shows text 18 or
					// 19 depending on isNewRecord. Row 2 gets no value text.
					if (idx == 0)
						textId = altSkin ? 16 : 17;
					else if (idx == 1)
						textId = isNewRecord ? 18 : 19;

					if (textId != -1)
						drawUtf8Flag(Assets.loadBytes(textId), 1, 200, 130 + idx * 25, 3, false);

					if (isKeyAllowed(SOFT_KEYS[idx]))
						drawLock(screenGraphics, 235, 130 + idx * 25, 10);
				}

				drawSelector(true, 5, 130 + hiScores[1] * 25 - 3, true);

				// toggleMute receives the selected row, and its result decides whether panel 1
				// repaints on the next frame.
				dirtyFlags2[1] = toggleMute(hiScores[1]);

				checkLocked(1, currentWorld, 11, 12, true);

				if (keyState[19] < 0) {
					Assets.startTrack(0, 0, 1);
					goNext();
				}
				break;
			}
			// Pager over SPRITE_IDS, with hiScores[0] as the page. Its text is wrapped to 120
			// pixels and drawn at y 160, and the counter reads "3/14" when hiScores[0] is 2. The
			// left arrow is hidden on the first page and the right arrow on the last.
			case 19: {
				if (forceRedraw) {
					if (isNewGame) {
						hiScores[0] = 0;

						if (Assets.states[0] == 0) Assets.reset(0);
					}

					dirtyFlags2[0] = true;

					forceRedraw = false;

					setClip(0, 0, 240, 320);
					menuDirty = false;
				}

				if (dirtyFlags2[0]) {
					clearBuffer();
					setClip(0, 0, 240, 320);

					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 240, 320);

					drawDialogFrame(screenGraphics, Assets.getText(56), 29, -1, 0, Assets.getText(2), null, false, false);

					buttons[1].frame = 1;

					byte[] stringArray = Assets.loadBytes(SPRITE_IDS[hiScores[0]]);

					stringArray = wrapUtf8(stringArray, 1, 120);

					measureUtf8(stringArray, 1, 120, 160, 3);

					String tempStr = new StringBuffer().append("").append(hiScores[0] + 1).append("/").append(SPRITE_IDS.length).toString();

					drawText(tempStr, 0, 120, 280, 17);

					flushBuffer();

					dirtyFlags2[0] = false;
				}

				drawHud();

				if (hiScores[0] != 0) drawSelector(false, 40, 160, true);

				if (hiScores[0] != SPRITE_IDS.length - 1) drawSelector(true, 200, 160, true);

				checkLocked(0, SPRITE_IDS.length, 13, 14, false);

				if (keyState[19] < 0) {
					menuDirty = true;

					goNext();
					Assets.startTrack(0, 0, 1);
				}

				break;
			}

			// Credits scroller. A 315-row ring held in backgroundImage advances one row per frame
			// through cameraAngle. A new line of text id scrollDirection is written whenever the
			// position crosses a multiple of 15. Ids 30 to 49 carry text, ids 50 to 70 draw blank
			// lines, and after 70 everything restarts at id 30.
			case 20: {
				if (forceRedraw) {
					setClip(0, 0, 240, 320);
					screenGraphics.setColor(0);
					fillClipped(0, 0, 240, 320);
					drawDialogFrame(screenGraphics, Assets.getText(57), 30, -1, 0, Assets.getText(2), null, false, false);

					forceRedraw = false;

					if (isNewGame) {
						clearBuffer();
						setClip(0, 0, 240, 320);
						screenGraphics.setColor(0);
						fillClipped(0, 0, 240, 320);
						flushBuffer();

						cameraAngle = -1;
						scrollDirection = 30;
						pageIndex = 0;

						creditText = Assets.getText(scrollDirection);

						scrollY = 0;

						if (Assets.states[0] == 0)
							Assets.reset(0);

						// Text 31 later gets the MIDlet-Version property appended, with "0.0.0"
						// used when the property is null or empty.
						loadingText = ((MIDlet) AppContext.midlet).getAppProperty("MIDlet-Version");

						if (loadingText == null || loadingText.length() == 0)
							loadingText = "0.0.0";
					}
				}

				// credits scroll one pixel per frame, one 15 pixel line at a time
				int temp3 = (cameraAngle + 1) % 315;

				int lineNum = temp3 / 15;

				if (scrollY > 0) {
					clearBuffer();

					// Text 37 sets scrollY to 59, and for the next 59 frames no text is drawn. On
					// the first of those frames a white box with frame 9 of otherSprites[26] is
					// painted at the ring position. pageIndex is set past the text end so the next
					// id loads afterwards.
					if (scrollY == 59) {
						fillClipped(0, temp3, 240, 59);

						pageIndex = creditText.length() + 1;

						screenGraphics.setColor(16777215);
						screenGraphics.fillRect(60, temp3, 120, 40);

						otherSprites[26].paint(screenGraphics, 9, 120, temp3 + buttons[0].offsets[1], 0);
						if (temp3 + scrollY > 320) {
							int temp5 = 320 - temp3 - buttons[0].offsets[1];

							screenGraphics.setColor(0);
							fillClipped(0, 0, 240, 59 - temp5);

							screenGraphics.setColor(16777215);

							fillClipped(60, 0, 120, 40 - temp5);
							otherSprites[26].paint(screenGraphics, 9, 120, -temp5, 0);
						}

						screenGraphics.setColor(0);
					}
					flushBuffer();

					scrollY--;
				} else {
					if (cameraAngle / 15 != lineNum) {
						// Once the current text is used up, the next id is loaded. Beyond 49 no
						// text loads, which leaves blank lines until 70 resets the loop.
						if (pageIndex >= creditText.length()) {
							scrollDirection++;

							if (scrollDirection <= 49) {
								creditText = null;

								String s = Assets.getText(scrollDirection);

								if (scrollDirection == 31)
									s += loadingText;
								else if (scrollDirection == 37)
									scrollY = 59;

								creditText = s;

								pageIndex = 0;
							} else if (scrollDirection > 70) {
								cameraAngle = -1;

								scrollDirection = 30;

								pageIndex = 0;

								creditText = Assets.getText(scrollDirection);
							}
						}

						clearBuffer();

						int temp8 = lineNum * 15;

						fillClipped(0, temp8, 240, 15);

						if (creditText.length() != 0 && scrollDirection <= 49 && scrollY == 0) {
							// Leading spaces are skipped, findWrapIndex returns the end of the
							// part that fits 230 pixels, and Sprite.selStart and selEnd limit
							// drawing to that slice. pageIndex then steps past the break
							// character.
							int temp9 = pageIndex;

							for (; temp9 < creditText.length() && creditText.charAt(temp9) == ' '; temp9++) {
							}

							pageIndex = findWrapIndex(creditText, 1, temp9, 230);

							Sprite.selStart = temp9;

							Sprite.selEnd = pageIndex;

							buttons[1].frame = 1;
							buttons[0].frame = 1;

							if (creditText.charAt(0) == '\u00a5') {
								buttons[0].frame = 4;
								buttons[1].frame = 3;

								if (Sprite.selStart == 0) Sprite.selStart++;
							}

							drawTextFlag(creditText, 1, 120, temp8 + buttons[0].offsets[1], 17, false);

							Sprite.selStart = -1;

							Sprite.selEnd = -1;

							pageIndex++;
						}
						flushBuffer();
					}
				}

				cameraAngle = temp3;

				// The window from y 36 to 291 shows the ring in two pieces. At cameraAngle 100,
				// screen rows 36 to 190 show ring rows 160 to 314, and rows 191 to 290 show ring
				// rows 0 to 99. The newest line therefore appears at the bottom.
				if (cameraAngle < 255) {
					setClip(0, 36, 240, 255 - cameraAngle);

					screenGraphics.drawImage(backgroundImage, 0, 36 - cameraAngle - 60, 0);
				}

				int tempFlag1 = Math.min(cameraAngle, 255);

				setClip(0, 291 - tempFlag1, 240, tempFlag1);

				screenGraphics.drawImage(backgroundImage, 0, 291 - cameraAngle, 0);

				if (keyState[19] < 0) {
					loadingText = null;
					goNext();
					Assets.startTrack(0, 0, 1);
				}
				break;
			}

			case 21: {
				drawNameEntry();
				break;
			}

			case 22: {
				drawPlaying();
				break;
			}

			case 39: {
				// In demo, delayTicks picks the row of cardRewards and column 0 is used. Otherwise
				// inputFlags[1] and [2] pick the entry.
				int temp12 = isDemo ? delayTicks : inputFlags[1];
				int temp13 = isDemo ? 0 : inputFlags[2];

				if (Assets.states[0] == 0 || !Assets.isBusy(0)) {
					Assets.reset(0);
					Assets.startTrack(7, 0, 1);
				}

				// The track offset cycles on every stage start: 0, 1, 2, then back to 0.
				inputFlags[5] = (byte) ((inputFlags[5] + 1) % 3);
				gameMode = cardRewards[temp12][temp13][0];

				highScores[0] = cardRewards[temp12][temp13][6];
				highScores[1] = cardRewards[temp12][temp13][7];
				highScores[2] = cardRewards[temp12][temp13][8];
				bestScore = cardRewards[temp12][temp13][9];

				stageData = Assets.loadBytes(spriteFrames[gameMode][2]);

				ammo = cardRewards[temp12][temp13][5];

				prepareStage();
				prepareLoad();

				frameCounter = 0;
				// The loading path goes through screen 13 and then on to 40.
				setScreenReturning(13, 40);
				break;
			}

			case 40: {
				if (interrupted) {
					currentMenu = 0;
					frameCounter = 0;

					Assets.flush();
					releaseResources();
					System.gc();
				}

				// Step 0 waits for frameCounter to be 0 before preparing. After that, progress
				// shows introTimer out of 28, and screen 50 follows once drawTextBool2 returns
				// true.
				if (currentMenu == 0) {
					if (frameCounter == 0) {
						prepareLoad();

						currentMenu++;
						frameCounter = 0;
					}
					break;
				}

				if (forceRedraw) {
					System.gc();

					frameCounter = 0;
					introTimer = 0;
					forceRedraw = false;
				}

				drawProgressFill(120, 50, introTimer, 28);

				if (drawTextBool2()) setScreen(50);

				break;
			}

			// Waits like screen 13 for audio channel 0 to go idle, then releases the stage. A
			// finished run that is not a demo goes through 12 with 35, the case that starts track
			// 1 there. Otherwise it goes through 12 with 16 and resets the list position.
			case 41: {
				prepareLoad();

				if (currentMenu == 1) {
					releaseResources();
					stageData = null;

					if (bossDone && !isDemo) {
						setScreenReturning(12, 35);
						break;
					}

					setScreenReturning(12, 16);

					listOffset = 0;
					savedIndex = 0;

					frameIndexes[0] = 0;
				} else {
					if (!Assets.isBusy(0)) currentMenu++;
				}
				break;
			}

			case 42: {
				if (interrupted) {
					setScreen(43);
					clearKeyStates();
					break;
				}

				// Restores the music for the state being resumed. While distance is between 0 and
				// 20480 that is track 5 after a win or 6 otherwise. Otherwise, unless bossDone, it
				// is the stage track 2 + inputFlags[5]. The track only starts when channel 0 is
				// idle.
				if (distance > 0L && distance < 20480L) {
					int temp14 = isWinning ? 5 : 6;
					int temp15 = 0;

					Assets.loadTrack(temp14, temp15);
				} else if (!bossDone) {
					int temp16 = 2 + inputFlags[5];
					int temp17 = 0;

					Assets.loadTrack(temp16, temp17);
				}

				int temp18 = 0;

				if (!Assets.isBusy(0)) {
					if (distance > 0L && distance < 20480L) {
						int temp19 = isWinning ? 5 : 6;
						int temp20 = 0;
						int temp21 = 1;

						Assets.startTrack(temp19, temp20, temp21);
					} else if (!bossDone) {
						int temp22 = 2 + inputFlags[5];
						int temp23 = 0;
						int temp24 = 0;

						Assets.startTrack(temp22, temp23, temp24);
					}
				}

				setScreen(lastState);

				clearKeyStates();
				break;
			}

			case 43:
				updateMenu();
				break;

			// Two-row dialog. hiScores[0] picks both the heading and what row 1 leads to: 6 goes
			// to screen 41, 7 to screen 0, and 2 restarts the level on screen 50. Row 0 or a
			// negative keyState[19] returns to screen 43.
			case 44: {
				if (forceRedraw) {
					renderScene();
					renderOverlay();

					hiScores[1] = 0;

					dirtyFlags2[1] = true;

					forceRedraw = false;
				}

				if (dirtyFlags2[1]) {
					setClip(0, 0, 240, 320);

					// drawMessageBox returns a y position, and 18 is added to it. Each block then
					// moves down 25 pixels, and the two rows are 17 pixels apart.
					int temp5 = drawMessageBox(4, 0, 2, 1) + 18;
					if (hiScores[0] == 6 || hiScores[0] == 7 || hiScores[0] == 2) {
						buttons[3].frame = 0;

						drawPackedText(stepTable[hiScores[0]], 3, 120, temp5, 3);
					}

					temp5 += 25;
					buttons[0].frame = 1;
					drawPackedText(19, 0, 120, temp5, 3);

					temp5 += 25;

					for (int idx = 0; idx < 2; idx++) {
						if (idx == hiScores[1]) {
							otherSprites[25].paint(screenGraphics, 0, 50, temp5 - 3 + 17 * idx, 0);
							buttons[0].frame = 1;
						} else
							buttons[0].frame = 0;

						drawPackedText(idx == 0 ? 20 : 21, 0, 120, temp5 + 17 * idx, 3);
					}

					dirtyFlags2[1] = false;
				}

				if (keyState[19] < 0) {
					Assets.startTrack(8, 0, 1);
					setScreen(43);
					break;
				}

				// canAdvance is false only when reason 2 has row 1 selected.
				canAdvance = hiScores[0] != 2 || hiScores[1] == 0;

				if (checkLocked(1, 2, 11, 12, true)) {
					canAdvance = true;

					if (hiScores[1] == 0) {
						setScreen(43);
						break;
					}

					isWinning = false;
					bossDone = false;

					if (hiScores[0] == 6) {
						setScreen(41);
						break;
					}

					if (hiScores[0] == 7) {
						setScreen(0);
						break;
					}

					if (hiScores[0] == 2) {
						restartLevel();
						setScreen(50);
					}
				}
				break;
			}

			// Shown after a run ends without a win, with row 1 preselected. Row 1 restarts the
			// level on screen 50, and row 0 leaves through screen 41. canAdvance is true only on
			// row 0.
			case 45: {
				byte[] stringArray;

				if (forceRedraw) {
					Assets.reset(0);
					renderScene();
					renderOverlay();

					hiScores[1] = 1;

					dirtyFlags2[1] = true;

					forceRedraw = false;
				}

				if (dirtyFlags2[1]) {
					setClip(0, 0, 240, 320);

					int temp5 = drawMessageBox(3, 0, -1, 1) + 18;

					stringArray = Assets.loadBytes(26);

					stringArray = wrapUtf8(stringArray, 3, 240);

					drawUtf8(stringArray, 3, 120, temp5, 3);
					temp5 += 25;

					for (int idx = 0; idx < 2; idx++) {
						if (idx == hiScores[1]) {
							otherSprites[25].paint(screenGraphics, 0, 50, temp5 - 3 + 17 * idx, 0);
							buttons[0].frame = 1;
						} else
							buttons[0].frame = 0;

						drawPackedText(idx == 0 ? 20 : 21, 0, 120, temp5 + 17 * idx, 3);
					}

					dirtyFlags2[1] = false;
				}

				canAdvance = hiScores[1] == 0;

				if (checkLocked(1, 2, 11, 12, true)) {
					canAdvance = true;

					if (hiScores[1] == 0) {
						setScreen(41);
						break;
					}

					restartLevel();
					setScreen(50);
				}
				break;
			}

			case 46: {
				if (forceRedraw) {
					if (isNewGame) hiScores[1] = 0;

					renderScene();
					renderOverlay();

					dirtyFlags2[1] = true;

					forceRedraw = false;
				}

				if (dirtyFlags2[1]) {
					// Page 0 shows text 22 and page 1 shows stageData. After wrapping to 200
					// pixels, each byte 10 marks a further line.
					byte[] templateData = hiScores[1] == 0 ? Assets.loadBytes(22) : stageData;

					templateData = wrapUtf8(templateData, 0, 200);

					int lineCount = 1;

					for (int idx = 0; idx < templateData.length; idx++) {
						if (templateData[idx] == 10) lineCount++;
					}

					// The scene and overlay are repainted with forceRedraw briefly set, so
					// renderOverlay does a full repaint before the box is drawn over it.
					renderScene();

					forceRedraw = true;

					renderOverlay();

					forceRedraw = false;

					setClip(0, 0, 240, 320);

					int temp8 = drawMessageBox(lineCount + 1, 0, 2, -1) + 18;

					buttons[3].frame = 0;

					drawPackedText(stepTable[hiScores[0]], 3, 120, temp8, 3);

					// The text is centred below the heading. With 3 lines, 17 * 3 / 2 = 25 in
					// integer arithmetic, plus 17 gives 42.
					temp8 += (17 * lineCount / 2 + 17);

					buttons[0].frame = 1;

					measureUtf8(templateData, 0, 120, temp8, 3);

					dirtyFlags2[1] = false;
				}

				// arrow bounce offset
				int temp9 = tickCount % 6 - 3;
				int imgHeight = otherSprites[25].getFrameHeight(7);
				int imgWidth = otherSprites[25].getFrameWidth(7);
				int temp11 = temp9 > 0 ? temp9 : -temp9;

				screenGraphics.setColor(0);

				if (hiScores[1] >= 1) {
					screenGraphics.fillRect(0, 160 - imgHeight, imgWidth * 2, 3 * imgHeight);
					otherSprites[25].paint(screenGraphics, 7, 0 + 14 - temp11, 160, 1);
				}
				if (hiScores[1] < 1) {
					screenGraphics.fillRect(240 - 2 * imgWidth, 160 - imgHeight, imgWidth * 2, 3 * imgHeight);
					otherSprites[25].paint(screenGraphics, 7, 240 - 14 + temp11, 160, 0);
				}
				// Keys 13 or 5 move back a page and 14 or 7 move forward, keeping hiScores[1]
				// within 0..1.
				if (keyState[13] < 0 || keyState[5] < 0) {
					if (hiScores[1] >= 1) {
						hiScores[1]--;
						dirtyFlags2[1] = true;
					}
				}
				if (keyState[14] < 0 || keyState[7] < 0) {
					if (hiScores[1] < 1) {
						hiScores[1]++;
						dirtyFlags2[1] = true;
					}
				}
				if (keyState[19] < 0) {
					Assets.startTrack(8, 0, 1);
					exitInfoScreen();
				}
				break;
			}

			case 47: {
				// The run ends when player.lap passes bestScore, the limit from cardRewards column
				// 9. Mode 4 also ends on exitRequested once slowTimer is spent, and mode 1 ends
				// when energy reaches highScores[0].
				bossDone = player.lap > bestScore;

				if (gameMode == 4 && slowTimer <= 0 && exitRequested) bossDone = true;
				if (gameMode == 1 && energy >= highScores[0]) bossDone = true;

				// In modes 3 to 5, bonusDistance grows by the raw frameDelta while the run is live
				// and player.paletteIndex is not -1.
				if (!bossDone && player.paletteIndex != -1) {
					if (gameMode == 3 || gameMode == 4 || gameMode == 5)
						bonusDistance += frameDelta;
				}

				if (bestBoostTimer >= 0) bestBoostTimer -= phase2;

				if (slowTimer > 0) {
					slowTimer -= phase2;

					boolean temp14;

					// slow motion runs the frame at a third of its step
					if (slowTimer > 0 && !bossDone) {
						phase2 /= 3;
						temp14 = true;
					} else {
						slowTimer = 0;
						forceRedraw = true;
						temp14 = false;
					}

					isSelected = temp14;
				}

				drawMessage();

				if (comboTimer > 0) {
					comboTimer -= phase2;

					// When the combo window closes, cameraX2 and eventCounts[13] are raised to the
					// chosen COIN_VALUES entry. For example, comboValue 30 stopping at an entry of
					// 50 adds 20. An active ball adds that entry again.
					if (comboTimer <= 0) {
						int temp15 = 0;
						boolean temp17 = ball.active;

						for (; comboValue > COIN_VALUES[temp15] && temp15 < COIN_VALUES.length - 1; temp15++) {
						}

						cameraX2 += COIN_VALUES[temp15] - comboValue;
						eventCounts[13] += COIN_VALUES[temp15] - comboValue;

						if (temp17) {
							cameraX2 += COIN_VALUES[temp15];
							eventCounts[13] += COIN_VALUES[temp15];
						}

						dirtyFlags |= 64;
						pushQueueEntry(temp15, temp17);

						bonusCount = 0;
						comboValue = 0;
					}
				}

				if (!isSelected && boostTimer > 0) {
					boostTimer -= phase2;
					if (boostTimer <= 0) dirtyFlags |= 128;
				}

				if (cursorX3 > 0) {
					// cursorX3 decays by 200 per 4096 of step. With phase2 at 204 that is 200 *
					// 204 >> 12 = 9 per frame, and it never goes below 0.
					cursorX3 -= 200 * phase2 >> 12;

					if (cursorX3 < 0) cursorX3 = 0;
				}

				updateGame(phase2);

				// Screen 49 set logoDirty after capturing the scene, so the desaturation runs once
				// on the next gameplay frame.
				if (logoDirty) {
					desaturateImage(logoImage, 4096);
					logoDirty = false;
				}

				updateAngle(phase2);
				updateDistance();

				// camY follows cameraX, while heatLevel and meterTrail lag behind it. Outside slow
				// motion, heatLevel catches up one frame after camY stops changing.
				if (bossDone) {
					meterTrail = camY = heatLevel = cameraX;
				} else if (!isSelected && Actor.slowTime <= 0) {
					if (camY != cameraX)
						camY = cameraX;
					else
						heatLevel = camY;

					meterTrail = camY;
				} else {
					camY = cameraX;

					if (isSelected) {
						int temp18;

						// heatLevel climbs by phase2 * gap / slowTimer so it reaches camY as slow
						// motion ends. With a gap of 1000, slowTimer 2000 and phase2 68, that adds
						// 34.
						if ((temp18 = (camY - heatLevel)) > 0) heatLevel += phase2 * temp18 / slowTimer;

						if (heatLevel > camY) heatLevel = camY;
					} else {
						heatLevel = camY;
					}
					if (Actor.slowTime <= 0) {
						meterTrail = camY;
					} else {
						int temp19;

						if ((temp19 = (meterTrail - camY)) > 0) {
							int temp20;

							// meterTrail falls toward camY at gap * 4096 / Actor.slowTime per 4096
							// of step. With a gap of 2048, slowTime 4096 and phase2 204, that is
							// 2048 * 204 >> 12 = 102.
							meterTrail -= (temp20 = (temp19 << 12) / Actor.slowTime) * phase2 >> 12;
						}
						if (meterTrail < camY) meterTrail = camY;
					}
				}

				renderScene();
				renderOverlay();

				if (shakeX > 0) {
					shakeX -= phase2;

					drawGameHud();

					int temp21 = 0;
					int temp22 = 0;

					// The banner slides by shakeX. Below 4096 it moves right by (4096 - shakeX) *
					// 142 / 4096, so 2048 gives 71. Above 12288 it moves up by (shakeX - 12288) *
					// 110 / 4096, so 14336 gives 55.
					if (shakeX < 4096)
						temp21 = (4096 - shakeX) * 142 / 4096;
					else if (shakeX > 12288) temp22 = (shakeX - 12288) * 110 / 4096;

					screenGraphics.setColor(16777215);

					fillClipped(98 + temp21, 60 - temp22, logoImage.getWidth() + 4, 104);

					screenGraphics.drawImage(logoImage, 100 + temp21, 62 - temp22, 20);

					fillClipped(98 + temp21, 60 - temp22 + 100 + 4, 124, 16);
					drawNumber(COIN_VALUES[coinIndex], 110, 0, 2, 160 + temp21, 178 - temp22, 33);
				}

				if (cameraTimer > 0) {
					cameraTimer -= phase2;

					if (cameraTimer < 0) cameraTimer = 0;

					// Each frame the three values close on the palette entry of
					// player.paletteIndex by the fraction cameraTimer / 6144. A value of 300 with
					// target 100 and timer 3072 becomes 200.
					animLimit = colorR[player.paletteIndex] + (animLimit - colorR[player.paletteIndex]) * cameraTimer / 6144;
					animPhase = colorG[player.paletteIndex] + (animPhase - colorG[player.paletteIndex]) * cameraTimer / 6144;
					cameraZ = colorB[player.paletteIndex] + (cameraZ - colorB[player.paletteIndex]) * cameraTimer / 6144;
				}

				// Win rules by mode: 5 needs bestLevel 0, 1 needs energy at least highScores[2], 0
				// needs bestLevel at most 2, 4 needs exitRequested, and 2 and 3 need bestLevel
				// below 3. Mode 3 first folds bonusCash into bonusDistance at 1000 per unit.
				if (bossDone) {
					isWinning = false;

					if (gameMode == 5) {
						isWinning = bestLevel == 0;
					} else if (gameMode == 1) {
						isWinning = (energy >= highScores[2]);
					} else if (gameMode == 0) {
						isWinning = bestLevel <= 2;
					} else if (gameMode == 4) {
						isWinning = exitRequested;
					} else if (gameMode == 3) {
						bonusDistance = (int) (bonusDistance + bonusCash * 1000L);
						bonusCash = 0L;
						isWinning = bestLevel < 3;
					} else if (gameMode == 2) {
						isWinning = bestLevel < 3;
					}

					drawGameHud();

					if (isWinning && gameMode != 4) {
						int temp24 = bestLevel;
						byte temp25 = inputFlags[1];

						// In mode 5, the first win that leaves slot mapIndex + 1 unused marks it,
						// records event 2 and adds 2 to bonus.
						if (gameMode == 5 && slotUsedA[mapIndex[temp25] + 1] == 0) {
							slotUsedA[mapIndex[temp25] + 1] = 1;

							recordEvent(2, mapIndex[temp25] + 1);

							bonus += 2;
						}

						if (gameMode == 1) {
							if (energy >= highScores[0])
								temp24 = 0;
							else if (energy >= highScores[1])
								temp24 = 1;
							else if (energy >= highScores[2]) temp24 = 2;
						}

						// The rank picks the frame: rank 0 draws frame 19 and rank 2 draws frame
						// 17.
						rankSprite.paint(screenGraphics, 17 + (2 - temp24), 120, 163, 0);
					}

					screenGraphics.setColor(0);

					// Draws eight black lines two pixels apart, from y 153 to 167, across the
					// result band.
					for (int temp27 = 153; temp27 < 168; temp27 += 2)
						screenGraphics.drawLine(0, temp27, 240, temp27);

					if (gameMode == 4 || !isWinning) drawPackedText(isWinning ? 64 : 65, 3, 120, 160, 3);

					// After player.timer reaches 0, distance counts up by phase2. The result track
					// starts while distance is still 0.
					if (player.timer == 0) {
						if (gameMode == 4 && isWinning && updateCount % 4 < 2) {
							drawNumber(cameraX2, 110, 0, 3, 120, 95, 17);
						}

						if (distance == 0L) {
							int temp28 = isWinning ? 5 : 6;
							Assets.startTrack(temp28, 0, 1);
						}

						if ((!Assets.isBusy(0) && distance > 20480L) || distance > 40960L) {
							Assets.reset(0);

							// A loss outside demo goes to screen 45. Otherwise the prompt blinks
							// on tickCount % 16 and the screen waits for a negative keyState[15]
							// or keyState[6].
							if (!isWinning && !isDemo) {
								setScreen(45);
								break;
							}

							if (tickCount % 16 < 8) {
								buttons[3].frame = 0;

								measureText(Assets.getText(67), 3, 120, 255, 17);
							}

							if (keyState[15] >= 0 && keyState[6] >= 0) {
								break;
							}

							if (!isDemo) {
								byte temp29 = inputFlags[1];
								byte temp30 = inputFlags[2];

								if (gameMode == 0 || gameMode == 4 || gameMode == 3 || gameMode == 5) {
									if (bestScores[temp29][temp30] == -1
											|| bonusDistance < bestScores[temp29][temp30]) bestScores[temp29][temp30] = bonusDistance;
								} else if (gameMode == 2) {
									if (bestScores[temp29][temp30] == -1
											|| bonusDistance > bestScores[temp29][temp30]) bestScores[temp29][temp30] = bonusDistance;
								} else if (gameMode == 1) {
									if (bestScores[temp29][temp30] == -1
											|| energy > bestScores[temp29][temp30]) bestScores[temp29][temp30] = energy;
								}

								if (gameMode == 5) {
									// Mode 5 adds twice the cost at inputFlags[3] to cameraX2 and
									// stores the same amount in displayValues[9][1]. Mode 1 turns
									// energy into bestLevel with the same thresholds as the rank
									// sprite.
									cameraX2 += Constants.costs[inputFlags[3]] * 2;
									displayValues[9][1] = Constants.costs[inputFlags[3]] * 2;
								} else if (gameMode == 1) {
									if (energy >= highScores[0])
										bestLevel = 0;
									else if (energy >= highScores[1])
										bestLevel = 1;
									else if (energy >= highScores[2]) bestLevel = 2;
								}

								eventCounts[16] = cameraX2;

								if (clearedGrid[temp29][temp30] == -1) {
									bonus += 2;

									clearedGrid[temp29][temp30] = (byte) bestLevel;
								} else if (clearedGrid[temp29][temp30] > (byte) bestLevel) {
									clearedGrid[temp29][temp30] = (byte) bestLevel;
								}

								// totalScore is capped at 99999999.
								if (totalScore > 99999999) totalScore = 99999999;
							}

							setScreen(41);
							break;
						} else {
							distance += (long) phase2;
						}
					}
				}
				// Cleared on every gameplay frame, so a repaint request lasts one frame.
				forceRedraw = false;
				break;
			}

			case 48: {
				updateDeath();
				renderScene();
				renderOverlay();

				deathTimer -= phase2;

				// When the death timer expires, actors are reset and screen 51 waits 819 before
				// returning to 47. The penalty is half of cameraX2, for example 45 loses 22, or
				// just 1 when inputFlags[4] is 1. eventCounts[15] goes up once per penalty.
				if (deathTimer <= 0) {
					keyState[15] = 0;
					cameraX3 = 0;

					Actor.reset();
					Actor.clearAll();

					boss2.active = false;
					bossActive = false;
					respawnDelay = 819;

					setScreenReturning(51, 47);

					int temp34 = inputFlags[4] == 1 ? 1 : cameraX2 / 2;

					cameraX2 -= temp34;
					eventCounts[14] -= temp34;
					eventCounts[15]++;
				}
				break;
			}

			case 49: {
				Graphics tempG = screenGraphics;

				screenGraphics.setColor(16777215);
				setClip(0, 0, 240, 320);
				fillClipped(0, 0, 240, 320);

				// render the scene into the logo image
				screenGraphics = logoImage.getGraphics();

				// Translating by the image position maps the screen area above y 289, centred on x
				// 120, onto logoImage. A 100 by 80 image captures x 70 to 169 and y 209 to 288.
				// The translation is undone before the number is drawn at the image origin.
				screenGraphics.translate(-(120 - logoImage.getWidth() / 2), -(289 - logoImage.getHeight()));

				renderScene();

				screenGraphics.translate(120 - logoImage.getWidth() / 2, 289 - logoImage.getHeight());

				int temp37 = scaleValue(player.timer);

				drawNumber(temp37, isNewRecord ? 27 : 28, 0, 2, 0, 0, 20);

				screenGraphics = tempG;

				logoDirty = true;
				overlayActive = false;

				setScreen(47);
				break;
			}

			case 50: {
				// phaseTime only advances from phase 3 onward. Actor.holdTime counts down, and
				// once it reaches 0 the player moves with isActive false.
				if (startPhase >= 3) phaseTime += phase2;

				boolean isActive = true;
				int holdLeft;

				if (Actor.holdTime > 0) {
					holdLeft = Actor.holdTime - phase2;
				} else {
					isActive = false;
					holdLeft = 0;
				}

				Actor.holdTime = holdLeft;

				player.move(phase2, 10240, 6, isActive);

				int imgId = -1;

				bestBoostTimer = 0;

				player.speed = 200;

				// start sequence; images 9, 8 and 7 are shown one after another
				switch (startPhase) {

					// Phases 0 to 2 take a frame each: set the zoom, restart audio channel 0 with
					// the stage track, then zero phaseTime.
					case 0:
						bestBoostTimer = 0;
						startPhase++;
						cameraZoom = 1024;
						break;

					case 1:
						if (Assets.isBusy(0)) Assets.reset(0);
						Assets.startTrack(2 + inputFlags[5], 0, 0);
						startPhase++;
						break;

					case 2:
						startPhase++;
						phaseTime = 0;
						break;

					case 3: {
						animLimit = 420;

						// animLimit eases from 1220 down to 420 along (1 - t)^2 over 6144. At
						// phaseTime 3072, t is 2048 and (4096 - 2048)^2 >> 12 = 1024, so the
						// result is 420 + 200 = 620.
						int temp41 = (phaseTime << 12) / 6144;
						if (temp41 > 4096) temp41 = 4096;

						int temp42 = 4096 - temp41;
						int temp43 = temp42 * temp42 >> 12;

						animLimit += 800 * temp43 >> 12;
						if (animLimit < 420) animLimit = 420;

						if (player.paletteIndex != -1) player.paletteIndex = 0;

						if (phaseTime > 6144) {
							// Unless inputFlags[4] is nonzero, the meter target and cameraX are
							// filled to 4096 before phase 4.
							if (inputFlags[4] == 0) {
								heatLevel = 4096;
								cameraX = 4096;
							}

							phaseTime = 0;
							startPhase++;
						}
						break;
					}

					case 4:
						animLimit = 420;

						// camY rises by phase2 / 2 toward heatLevel while meterTime is below 3276.
						// phaseTime stays at 0 while camY is rising, so the 2457 wait only starts
						// after that. Modes 2 and 3 then skip the countdown images and go straight
						// to phase 8.
						if (meterTime < 3276) {
							if (camY < heatLevel) {
								phaseTime = 0;

								camY += phase2 >> 1;

								if (camY > heatLevel)
									camY = heatLevel;

								meterTrail = camY;
							}

							meterTime += phase2 >> 1;
						} else if (phaseTime > 2457) {
							phaseTime = 0;

							if (gameMode == 2 || gameMode == 3)
								startPhase = 8;
							else
								startPhase++;
						}

						break;

					case 5:
						animLimit = 420;

						imgId = 9;

						if (phaseTime <= 2457)
							break;

						phaseTime = 0;
						// Falling through lets the next image start on the same frame that the
						// previous one ends.
						startPhase++;
						// falls through

					case 6:
						animLimit = 420;

						imgId = 8;

						if (phaseTime <= 2457)
							break;

						phaseTime = 0;
						startPhase++;
						// falls through

					case 7:
						if (player.paletteIndex != -1) player.paletteIndex = 1;

						imgId = 7;

						if (phaseTime > 2457) {
							phaseTime = 0;
							startPhase++;
							imgId = -1;
						}

						break;

					case 8: {
						imgId = -1;

						if (gameMode == 1 || gameMode == 5 || gameMode == 0)
							player.timer = 0;

						bestBoostTimer = 3000;

						// The scaled value is (startPower - 1024) * 8, so the range 2048 to 4096
						// accepts startPower from 1280 to 1536. Such a start fills cameraX and
						// sets bit 0x80000.
						int temp38 = (startPower - 1024 << 12) / 512;

						if (temp38 >= 2048 && temp38 <= 4096) {
							cameraX = 4096;
							dirtyFlags |= 0x80000;
						}

						Actor.spawn();

						setScreen(47);

						dirtyFlags |= 0x40000;
						break;
					}

					default:
						break;
				}

				if (gameMode == 2 || gameMode == 3)
					updateGame(phase2);

				renderScene();
				renderOverlay();
				drawGameHud();

				if (imgId != -1) {
					int temp44 = 255;
					// The image is fully opaque until phaseTime 1638, then fades out over 819. At
					// 2048 the alpha is 409 * 256 / 819 = 127, clamped to 1..255.
					if (phaseTime > 1638)
						temp44 = (2457 - phaseTime << 8) / 819;

					temp44 = Math.min(Math.max(temp44, 1), 255);

					drawSprite(imgId, temp44);

					int temp46 = 4096;

					// The scale grows from 341 to 4096 over the first 1638 of phaseTime. At 819 it
					// is 341 + 1877 = 2218.
					if (phaseTime < 1638)
						temp46 = 341 + phaseTime * 3755 / 1638;

					drawScaled(imgId, temp46, 120, 160, 0);
				}

				// With none of keys 15, 11, 6 or 3 above 0, the zoom eases toward 1024. Otherwise
				// the player steps and the zoom eases toward 1792. With phase2 at 204, the zoom
				// closes 612/4096 of the gap per frame, so 1024 becomes 1138.
				if (keyState[15] <= 0 && keyState[11] <= 0 && keyState[6] <= 0 && keyState[3] <= 0) {
					cameraZoom += Math.min(Math.max(phase2 * 3, 0), 4096) * (1024 - cameraZoom) >> 12;
					break;
				}

				// A key value of exactly 1 resets Actor.holdTime to 3276, which keeps isActive
				// true on the following frames.
				if (keyState[15] == 1 || keyState[11] == 1 || keyState[6] == 1 || keyState[3] == 1)
					Actor.holdTime = 3276;

				player.step(phase2);

				cameraZoom += Math.min(Math.max(phase2 * 3, 0), 4096) * (1792 - cameraZoom) >> 12;
				break;
			}

			case 51: {
				screenGraphics.setColor(0);
				setClip(0, 0, 240, 320);
				screenGraphics.fillRect(0, 0, 240, 320);

				respawnDelay -= phase2;

				// After the black pause set by screen 48, the player is placed back at its lap,
				// row and lane. It turns by 1024 while the top bits of objectFlags for its row
				// equal 0x8000.
				if (respawnDelay < 0) {
					player.place(player.lap, player.row, player.lane, 0);

					while ((objectFlags[player.row] & 0xF000) == 32768)
						player.turnAround(1024);

					respawnSpeed = player.speed;

					player.grounded = false;
					player.jumping = false;
					player.flags = 0;

					Actor.slowTime = 0;
					Actor.target = -1;

					Actor.init();

					// Outside modes 2 and 3, an active cursor is placed 9216 from the player and
					// reactivated, and enemy is deactivated.
					if (gameMode != 2 && gameMode != 3) {
						if (cursor.active) {
							cursor.place(player.lap, player.row, player.lane, 9216);
							cursor.timer = 0;
							cursor.speed = 0;
							cursor.delay = 0;

							cursor.activate();
						}
					}

					// In mode 5, a respawn before lap 2 adds 30 to bonusTime and triggers event
					// 15.
					if (gameMode == 5 && player.lap < 2) {
						bonusTime += 30;
						triggerEvent(15);
					}

					if (gameMode != 2 && gameMode != 3)
						enemy.active = false;

					// graceTimer is set to 16384 before returning to the screen saved by screen
					// 48.
					graceTimer = 16384;

					clearKeyStates();
					returnToScreen();
				}
				break;
			}

			case 54:
				// A loadState of 0 moves to screen 55, and any other value keeps drawing the
				// title.
				if (loadState == 0)
					setScreen(55);
				else
					drawTitle();
				break;

			case 55:
				handleFinalScreen();
				drawFinalScreen();
				break;

			default:
				break;
		}

		// Counts every call. Screen 47 uses it to blink the mode 4 score every other pair of
		// frames.
		updateCount++;
	}
}
