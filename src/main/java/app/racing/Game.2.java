/*
 * Paints the heads-up bar, the border frame and the per-phase screens. It formats time and score
 * text, works out camera height limits and does fixed-point trigonometry over a 4096-unit turn
 * from two loaded tables. It also builds collision masks of a vehicle against players, grid cells
 * and effects. Everything is shared through static fields: addCash, updateStatus and others set
 * bits in dirtyFlags and dirtyFlags2, and drawHud reads those bits to decide which areas of the
 * bar to repaint. loadSineTables must run before sin, cos or atan2Angle is used.
 */
package app.racing;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Part 2 of 21 of the Game class: HUD painting, time and score text, camera limits,
// fixed-point trigonometry (4096 units per turn, 12 fraction bits) and collision helpers.
public final class Game extends Canvas implements Runnable
{
	static int tickCount = 0;
	static boolean running = true;
	static int stepCount = 0;
	static boolean suspended = false;
	static int lastPlayerY = 0;
	static int goalY = 0;
	static boolean currentFrame = true;
	static long lastFrameTime = 0L;
	static int gearOffset = 0;
	static int[] levelSpeeds = {30, 36, 44, 54, 64, 72};
	static byte baseDevice;
	static Random random;
	static boolean goalRestoreCa;
	static int moveFrame;
	static int divPaceLv;
	static int coinCount;
	static int cellCount;
	static Player[] players;
	static SpriteSet[] mems;
	static int gridIndex;
	static Vehicle[] minSpeeds;
	static Vehicle[] effects;
	static int newEltIndex;
	static int effectCount;
	static byte skewCountStart;
	static byte gameMode;
	static long cash;
	static int levelIndex;
	static long coins;
	static int balance;
	static int nearIndex;
	static int xCrate;
	static int scrollStart;
	static int baseItem;
	static int killCombo;
	static int targetLevel;
	static int[][] paletteTable;
	static Graphics screenGraphics;
	static int keyState;
	static int totalDots;
	static int dirtyFlags;
	static int CTR_DELAY;
	static int dirtyFlags2;
	static int camX;
	static int camY;
	static int cursorFrame;
	static int maxCameraY;
	static int rightTopY;
	static short[] sinTable;
	public static byte[] arctanTable;
	static int bossHp;
	static int bannerY;
	static int bannerTicks;
	static int speedCenter;
	static int warmIndicator;
	static int bulletHeight;
	static int timeLimit;
	static boolean[] dirtys;
	static boolean hitSomething;
	static boolean[] activeFlags;
	static boolean[] activeFlags2;
	static long[] statValues;
	static int aTimer;
	static long currentTime;
	static long frameDelta;
	static boolean bInited2;
	static int curSegment;
	static int segmentProgress;
	static int rLevel;
	static Actor[][] grid;
	static int bossPhaseIndex;
	static boolean bossEnraged;
	static int phase;
	static int minLevel;
	static int bestDepth;
	static int[][] levelData;
	static int bottomPressed;
	static int upPressed;
	static int lastCursorX;
	static int lastCursorY;

	/**
	 * Draws a border from sprite set 65 using the given frame: a top row of 15 cells every 15 px
	 * at y=39, left and right columns of 9 cells every 20 px from y=50, then the four corners.
	 * Each run is clipped first so repeated cells cannot spill into the corner areas. The clip is
	 * reset to the full 240x320 screen before the corners are drawn.
	 */
	private static void drawFrame(Graphics g, int color)
	{
		SpriteSet.setImage(g);

		mems[65].setFrame(color);

		g.setClip(15, 0, 210, 320);

		for(int x = 0; x < 15; x++)
		{
			mems[65].drawCell(4, 15 + x * 15, 39, 0);
		}

		g.setClip(0, 50, 240, 191);

		for(int y = 0; y < 9; y++)
		{
			mems[65].drawCell(5, 235, 50 + y * 20, 0);

			mems[65].drawCell(7, 5, 50 + y * 20, 0);
		}

		g.setClip(0, 0, 240, 320);

		mems[65].drawCell(0, 5, 39, 0);

		mems[65].drawCell(1, 235, 39, 0);

		mems[65].drawCell(2, 235, 230, 0);

		mems[65].drawCell(3, 5, 230, 0);
	}

	// Splits each of the last vehicles into copies spread over the free half-turn.
	private static void spawnDebris(final int count, final boolean decrease, final int avail)
	{
	    // newEltIndex is the number of used slots in minSpeeds; with none in use there is nothing
	    // to split.
	    if(newEltIndex <= 0)
	    {
	    	return;
	    }

		// Walks the first avail entries from the highest index down. Copies are appended at
		// newEltIndex, not at these indices.
		for(int i = avail - 1; i >= 0; i--)
		{
			if(decrease)
			{
				minSpeeds[i].shrinkSize();
			}

			// velY is negated so the heading is measured in the same frame used to build the
			// copies' velocities below. atan2Angle returns 0..4096.
			int angle = atan2Angle(minSpeeds[i].velX, - minSpeeds[i].velY);

			int side = 0;
			int parts = 0;
            // When the original's heading lies in 0..2048 it falls inside the spread range, so one
            // extra slice is made and later skipped. Example: count=3, heading 500 gives
            // side=2048-168=1880, parts=4, split=470. The copies land in slices starting at 526,
            // 1052 and 1578, and slice 0..525, which holds the heading, is skipped.
            if(0 <= angle && angle <= 2048)
            {
            	side = 2048 - count * 56;
            	parts = count + 1;
            }
            else
            {
            	side = 2048 - (count - 1) * 56;
            	parts = count;
            }

            int split = side / parts;

		    int r = 0;
            // split drops to zero or below once count*56 reaches 2048 (count of 37 or more), and
            // then no copies are made.
            if(split > 0)
            {
	            // No more than 30 entries are ever filled; extra copies are dropped.
	            for(int j = 0; j < count && newEltIndex < 30; j++)
	            {
	            	minSpeeds[newEltIndex] = new Vehicle(minSpeeds[i]);

	            	// Skips the slice (including its 56-unit gap) that contains the original's own
	            	// heading, so no copy flies the same way.
	            	if(r <= angle && angle < r + split + 56)
	            	{
	            		r += split + 56;
	            	}

	            	// randomInt(split) gives 0..split-1, so each copy points somewhere inside its
	            	// slice; addAngles keeps the result within -2048..2048.
	            	int dir = addAngles(r, randomInt(split));

	            	// sin and cos carry 12 fraction bits, so >>12 scales speed back to whole
	            	// units; velY is negated to match the heading above.
	            	minSpeeds[newEltIndex].velX =
	            		minSpeeds[newEltIndex].speed * sin(dir) >> 12;

	            	minSpeeds[newEltIndex].velY =
	                	-(minSpeeds[newEltIndex].speed * cos(dir) >> 12);

	            	minSpeeds[newEltIndex].clampSpeed();

	            	newEltIndex++;
	            	r += split + 56;
	            }
            }
		}
	}

	/**
	 * bInited2 works as a busy flag: a call that finds it cleared returns at once, and it is set
	 * again only after painting. Because the catch swallows every exception from the screen
	 * painters, the flag is always restored.
	 */
	public final synchronized void paint(Graphics g)
	{
		if(!bInited2)
		{
			return;
		}

		bInited2 = false;

		try
		{
			// Phases not listed here paint nothing, but the CTR_DELAY overlay below still runs.
			switch(phase)
			{
			case 0:
				paintLoadScreen(g);
				break;
			case 1:
				paintState(g);
				break;
			case 2:
				paintLoading(g);
				break;
			case 3:
			case 24:
				drawCurrentScreen(g);
				break;
			case 6:
				drawMenuScreen(g);
				break;
			case 11:
				drawPageScreen(g);
				break;
			case 13:
				drawCredits(g);
				break;
			case 14:
				renderFrame2(g);
				break;
			case 15:
				drawGameScreen(g);
				break;
			case 16:
				drawBanner(g);
				break;
			case 17:
				paintResult(g);
				break;
			case 18:
				paintFrame(g);
				break;
			case 20:
				drawSummary(g);
				break;
			case 21:
				drawRanking(g);
				break;
			case 26:
				drawMap(g);
				break;
			case 27:
				drawMessages(g);
				break;
			case 28:
				drawHelp(g);
				break;
			case 29:
				paintMain(g);
				break;
			case 30:
				drawCaption(g);
				break;
			}

            // Fade the whole screen to black by the current alpha.
            if(CTR_DELAY > 0)
            {
            	// CTR_DELAY is placed in the top byte of the colour; nothing is drawn when it is
            	// zero.
            	g.setColor(CTR_DELAY << 24 | 0x000000);
        		g.fillRect(0, 0, 240, 320);
            }
		}
		catch(Exception e)
		{
		}

		bInited2 = true;
	}

	/**
	 * The cast binds before the division, so coins is truncated to int first. Example: coins=12345
	 * gives iSec=12, so camY becomes 2, the ones digit of the elapsed seconds.
	 */
	private static void updateStatus()
	{
		int iSec = (int) coins/1000;
		int sec =(iSec % 10);
		if((camY != sec))
		{
			camY = sec;
		}

		if((cursorFrame != skewCountStart))
		{
			cursorFrame = skewCountStart;
		}

		// A change in bottomPressed or upPressed sets bit 0x10 in dirtyFlags2 and bit 0x20 in
		// dirtyFlags, which drawHud reads to repaint the footer.
		if((lastCursorX != bottomPressed || lastCursorY != upPressed))
		{
			dirtyFlags2 |= 0x10;
			dirtyFlags |= 0x20;

			lastCursorX = bottomPressed;
			lastCursorY = upPressed;
		}

		// rLevel counts down by one per call and stops at zero.
		if(rLevel > 0)
		{
			rLevel--;
		}
	}

	/**
	 * Column 3 of the current level's row selects the frame for the two label sprite sets. drawHud
	 * calls this again after paintOverlay so the labels end up on this frame.
	 */
	private static void tintLabels()
	{
		mems[1].setFrame(levelData[minLevel][3]);
        mems[2].setFrame(levelData[minLevel][3]);
	}

	private static void drawHud(final Graphics g)
	{
        tintLabels();

		// Column 4 of the level row selects both this icon frame and the paletteTable row used for
		// every gradient below.
		mems[63].setFrame(levelData[minLevel][4]);

		// 0x2c covers the partial-update bits 4 (lives area), 8 (cash area) and 0x20 (footer);
		// these areas are drawn into screenGraphics, not g.
		if((dirtyFlags & 0x2c) != 0)
		{
			SpriteSet.setImage(screenGraphics);
			if((dirtyFlags & 4) != 0 && gameMode != 3)
			{
				// Each area is erased by repainting the bar gradient under a narrow clip. The
				// gradient spans 240x38, but only the clipped box changes.
				screenGraphics.setClip(0, 0, 45, 32);

				drawGradientLine
					(0, 0, 240, 38,
					paletteTable[levelData[minLevel][4]][0],
					paletteTable[levelData[minLevel][4]][1],
					screenGraphics);

				drawLivesLabel();
			}

			if((dirtyFlags & 8) != 0 &&
			   gameMode != 2 &&
			   !goalRestoreCa &&
			   gameMode != 5)
			{
				// Clears the 74x12 strip where the cash text sits, then widens the clip to x
				// 45..145 for the icon and the number.
				screenGraphics.setClip(72, 20, 74, 12);

				drawGradientLine
					(0, 0, 240, 38,
						paletteTable[levelData[minLevel][4]][0],
						paletteTable[levelData[minLevel][4]][1],
						screenGraphics);

				screenGraphics.setClip(45, 0, 100, 32);

				drawCashLabel();
			}

			// Here the footer is drawn only for the pair bottomPressed=3, upPressed=56; other
			// values are drawn on g at the end during phase 14.
			if((dirtyFlags & 0x20) != 0 &&
				upPressed == 56 &&
				bottomPressed == 3)
			{
				drawFooter(screenGraphics, bottomPressed, upPressed);
			}

			SpriteSet.setImage(g);

			// Partial updates stop here except in phase 20, which also runs the full redraw and
			// timer code below.
			if(phase != 20)
			{
				return;
			}
		}

		// Bit 2 requests a full redraw of the top bar. Setting 0x50 in dirtyFlags2 makes the
		// footer test after this block pass.
		if((dirtyFlags & 2) != 0)
		{
			dirtyFlags2 |= 0x50;

			g.setClip(0, 0, 240, 320);

			SpriteSet.setImage(g);

			if(goalRestoreCa)
			{
				SpriteSet.setImage(screenGraphics);

				screenGraphics.setClip(0, 0, 240, 32);

				drawGradientLine
					(0, 0, 240, 38,
						paletteTable[levelData[minLevel][4]][0],
						paletteTable[levelData[minLevel][4]][1],
						screenGraphics);

				SpriteSet.setImage(g);
				paintOverlay(g);

                tintLabels();
			}
			else
			{
				SpriteSet.setImage(screenGraphics);

				screenGraphics.setClip(0, 0, 240, 32);

				drawGradientLine
					(0, 0, 240, 38,
						paletteTable[levelData[minLevel][4]][0],
						paletteTable[levelData[minLevel][4]][1],
						screenGraphics);

                // Mode 5 shows drawStatus plus a text label and bestDepth centred near x=208. If
                // the UTF-8 decode throws, only the label is skipped.
                if(gameMode == 5)
                {
                	drawStatus();

                    try
            		{
                    	mems[1]
                    		.drawString(
	            				new String(textBytes(103), "UTF-8"),
	                        	208, 4, 17);
            		}
            		catch(Exception e)
            		{
            		}

                    mems[2]
                    	.drawString
                    	("" + bestDepth, 208, 14, 17);
                }
                else if(gameMode == 2)
                {
                	drawHud3(screenGraphics);
                }
                else
                {
                	if(gameMode == 0)
                	{
                        try
                		{
                        	mems[1]
                        		.drawString(
		    					    new String(textBytes(103), "UTF-8"),
		                            208, 4, 17);
                		}
                		catch(Exception e)
                		{
                		}

                        mems[2]
                        	.drawString
                        	("" + bestDepth, 208, 14, 17);
                	}
                    else if(gameMode == 1 ||
                    		gameMode == 4 ||
                    		gameMode == 8 ||
                    		gameMode == 6)
                    {
                        try
                		{
                        	mems[1]
                        		.drawString(
    								new String(textBytes(103), "UTF-8"),
                            		208, 4, 17);
                		}
                		catch(Exception e)
                		{
                		}

                        mems[2]
                        	.drawString
                        	("" + bestDepth, 208, 14, 17);
                    }
                    else if(phase == 20 || coins > 0)
                    {
                    	drawTimerLabel();
                    }

                    // Mode 3 puts the label and bestDepth at the left, where the other modes show
                    // the lives count.
                    if(gameMode == 3)
                	{
                        try
                		{
                        	mems[1]
                        		.drawString(
    								new String(textBytes(103), "UTF-8"),
                            		2, 2, 20);
                		}
                		catch(Exception e)
                		{
                		}

                        mems[2]
                        	.drawString
                        	("" + bestDepth, 24, 14, 17);
                	}
                    else
                    {
                    	drawLivesLabel();
                    }

                	drawCashLabel();
                }

                SpriteSet.setImage(g);
			}

			if((dirtyFlags2 & 0x10) != 0 && phase == 14 && skewCountStart > 0)
			{
				drawFooter(g, bottomPressed, upPressed);
			}

			// The full redraw ends by clearing every dirtyFlags2 bit.
			dirtyFlags2 = 0;
		}

		if(!goalRestoreCa)
		{
			// Timed modes repaint only the rightmost 65 px (x 175..240) on each call, so the
			// running clock updates without redrawing the whole bar.
			if((gameMode == 10 ||
				gameMode == 9 ||
				gameMode == 3 ||
				gameMode == 7) &&
			    (phase == 20 || coins > 0))
			{
				SpriteSet.setImage(screenGraphics);
				screenGraphics.setClip(175, 0, 65, 32);

				drawGradientLine
					(0, 0, 240, 38,
						paletteTable[levelData[minLevel][4]][0],
						paletteTable[levelData[minLevel][4]][1],
						screenGraphics);

				mems[2].setFrame(levelData[minLevel][4]);

				drawTimerLabel();
			}

			if(gameMode == 2)
			{
				SpriteSet.setImage(screenGraphics);
				screenGraphics.setClip(175, 0, 65, 32);

				drawGradientLine
					(0, 0, 240, 38,
						paletteTable[levelData[minLevel][4]][0],
						paletteTable[levelData[minLevel][4]][1],
						screenGraphics);

				drawHud3(screenGraphics);
			}
		}
		else
		{
			// With goalRestoreCa set, paintOverlay runs on every call instead of the timer area;
			// tintLabels then puts the label frames back.
			paintOverlay(g);
            tintLabels();
		}

		dirtyFlags2 = 0;

		// The footer is drawn on every phase 14 call except when bottomPressed is 3.
		if(!(bottomPressed == 3) && phase == 14)
		{
			drawFooter(g, bottomPressed, upPressed);
		}
	}

	private static String elapsedText()
	{
        // coins holds elapsed milliseconds; true selects the short "0:ss" form under one minute.
        return formatTime(coins, true);
	}

	private static String formatTime(final long lTime, final boolean bCountOver60)
	{
        // The cast binds first, so milliseconds beyond the int range wrap before the division.
        // Example: 3725000 ms gives 3725 s, hour 1, min 2, sec 5, printed "01:02:05".
        int iTime = (int)lTime/1000;

        int hour = iTime / 3600;
        int min = (iTime - hour * 3600) / 60;
        int sec = iTime % 60;

        int hour10 = (hour/10)%10;
        int hour1 = (hour)%10;

        int min10 = (min/10)%10;
        int min1 = (min)%10;

        int sec10 = (sec/10)%10;
        int sec1 = (sec)%10;

        // The short form applies only when both hours and minutes are zero. Example: 45000 ms
        // gives "0:45" with the flag set and "00:45" without it; 125000 ms gives "02:05".
        if((min10 + min1 == 0) && (hour10 + hour1 == 0)
        	 && bCountOver60)
        {
        	return "0:" + sec10 + sec1;
        }
        else
        {
        	if((hour10 + hour1 == 0))
        	{
        		return min10 + ""+min1+":"+sec10+""+sec1;
        	}
        	else
        	{
        		// Each field keeps only two digits (%10 on each), so 100 hours or more show just
        		// the last two hour digits.
        		return hour10+ ""+hour1+":"+
        			   min10 + ""+min1+":"+sec10+""+sec1;
        	}
        }
	}

	private static String formatScore
		(final long num)
	{
		return formatScoreOptions(num, true);
	}

	private static String formatScoreOptions
		(final long num, final boolean bTrim)
	{
		return formatScoreWithSuffix(num, bTrim, 0);
	}

	// Groups digits by three and, when trimming, drops whole groups for a K/M/B/T suffix.
	private static String formatScoreWithSuffix
		(final long num, final boolean bTrim, final int iTriDigitSectionCount)
	{
		String returnVal = null;
		// Zero and negative numbers skip formatting and come out as "0".
		if(num  > 0)
		{
			StringBuffer nums = new StringBuffer(String.valueOf(num));

			// cnt3 is the number of separators the untrimmed number needs. Example: 7 digits give
			// 7/3=2; 6 digits give 6/3-1=1.
			int cnt3 = nums.length()/3 -(nums.length() % 3 == 0 ? 1 : 0);

			int multiply = 0;

			if(bTrim)
			{
				// iTriDigitSectionCount raises every threshold. With it at 0, 8 to 10 digits drop
				// one group (K) and 11 to 13 drop two (M).
				multiply = nums.length() > 16 + iTriDigitSectionCount //TRILLION
					? 4 : nums.length() > 13 + iTriDigitSectionCount //BILLION
						? 3 : nums.length() > 10 + iTriDigitSectionCount //MEGA
							? 2 : nums.length() > 7 + iTriDigitSectionCount //KILO
								? 1 : 0;
			}

			// Reversing lets the dropped groups come off the front and lets separators be placed
			// every three digits counted from the lowest kept digit.
			nums.reverse();
			nums = nums.delete(0, multiply * 3);

			for(int i = 0; i < cnt3 - multiply; i++)
			{
		        try
				{
		        	// Positions 3, 7, 11… assume each inserted separator is one character.
		        	// Example: 12345678 becomes reversed "87654321", then "54321" after dropping
		        	// three digits, then "543" + separator + "21", and finally "12" + separator +
		        	// "345" + "K".
		        	nums = nums.insert(i + i*3 + 3,
	    		        new String(textBytes(208), "UTF-8"));
				}
				catch(Exception e)
				{
				}
			}

			nums.reverse();
			if(multiply == 2)
			{
				nums = nums.append("M");
			}
			else if(multiply == 1)
			{
				nums = nums.append("K");
			}
			else if(multiply == 3)
			{
				nums = nums.append("B");
			}
			else if(multiply == 4)
			{
				nums = nums.append("T");
			}

			returnVal = nums.toString();
		}

		if(returnVal == null)
		{
			returnVal = "0";
		}

		return returnVal;
	}

	private static void drawLivesLabel()
	{
	    // Draws icon cell 1 at the top left and the skewCountStart value beside it at (24,14).
	    mems[63].drawCell(1, 0, 1, 0);
	    mems[2].drawString("" + skewCountStart, 24, 14, 17);
	}

	private static void drawTimerLabel()
	{
		mems[63].drawCell(2, 240, 0, 0);

        mems[2]
        	.drawString
        	(elapsedText(), 208, 14, 17);
	}

	private static void drawCashLabel()
	{
		// The cash number is passed through formatScore, so large amounts are shortened with a
		// K/M/B/T suffix.
		mems[63].drawCell(0, 57, 8, 0);

		mems[1]
	    		.setFrame(levelData[minLevel][3]);

        mems[1]
        	.drawString
        	("" + formatScore(cash), 80, 25, 6);
	}

	static void addCash
		(final long num)
	{
		cash += num;

		// camX rises by 10 per call and is capped at 30, whatever the amount added.
		camX += 10;
		if(camX > 30)
		{
			camX = 30;
		}

		// Cash is capped at thirteen nines, but statValues[14] below adds the full, uncapped
		// amount.
		if(cash > 9999999999999L)
		{
			cash = 9999999999999L;
		}

		statValues[14] += num;

		// Bits 1, 2 and 4 go into dirtyFlags2, and bit 8 makes drawHud repaint the cash area.
		dirtyFlags2 |= 7;
		dirtyFlags |= 8;
	}

	// Camera height: rises with elapsed time, follows the track progress in the
	// segment modes and is nudged by the pending gear offset.
	static int computeCameraY()
	{
		int cameraMaxRatio = 1 << 8;

		int cameraYR = rightTopY;
		// ratio falls linearly from 768 at coins=0 to 0 at 90000 ms and is clamped to that range.
		// Example: rightTopY=1408 and coins=45000 give ratio 384 and a base of 1792.
		int ratio = (int) ((90000L - coins) * 768L / 90000L);
		if(ratio < 0)
		{
			ratio = 0;
		}

		if(ratio > 768)
		{
			ratio = 768;
		}

		int dealCameraYValue = cameraYR + ratio;

		if((gameMode != 9) &&
		   (gameMode != 10) &&
		   (gameMode != 7))
		{
			// Each pending gear unit adds 256 and is used up one per call, moving gearOffset
			// towards zero. The maxCameraY cap is applied only while an offset is pending.
			if(gearOffset != 0)
			{
				dealCameraYValue += gearOffset * cameraMaxRatio;

				if(dealCameraYValue > maxCameraY)
				{
					dealCameraYValue = maxCameraY;
				}

				gearOffset = (gearOffset > 0 ? gearOffset - 1 : gearOffset + 1);
			}

			return dealCameraYValue;
		}

		// curSegment of zero returns before the divisions by curSegment below.
		if(curSegment == 0 && !goalRestoreCa)
		{
			return dealCameraYValue;
		}

		if(!goalRestoreCa)
		{
			// Example: curSegment=10 and segmentProgress=5 give progress 5-5*4/5=1. With
			// maxCameraY 2048, a base of 1792 and ratio 384, the span is 640 and retVal2 is
			// 2048-640*1/10=1984.
			int progress = segmentProgress - (curSegment - segmentProgress) * 4 / 5;

			int retVal2 = maxCameraY - (maxCameraY - dealCameraYValue + ratio) * progress / curSegment;
			if(retVal2 > maxCameraY)
			{
				retVal2 = maxCameraY;
			}

			if(currentFrame)
			{
				// Each call may move at most one slice (span/curSegment, 64 in the example) above
				// the last stored height.
				if((retVal2 - lastPlayerY) > ((maxCameraY - dealCameraYValue + ratio) / curSegment))
				{
					retVal2 = lastPlayerY + ((maxCameraY - dealCameraYValue + ratio) / curSegment);
				}

				// The gear offset is applied, and a new height stored, at most once every 500 ms;
				// calls in between return the stored height, kept no lower than the base.
				if(currentTime - lastFrameTime > 500L)
				{
					lastFrameTime = currentTime;
					if(gearOffset != 0)
					{
						retVal2 += gearOffset * cameraMaxRatio;

						if(retVal2 < dealCameraYValue)
						{
							retVal2 = dealCameraYValue;
						}

						if(retVal2 > maxCameraY)
						{
							retVal2 = maxCameraY;
						}

						gearOffset = (gearOffset > 0 ? gearOffset - 1 : gearOffset + 1);
					}

					lastPlayerY = retVal2;
					return retVal2;
				}

				if(lastPlayerY < dealCameraYValue)
				{
					lastPlayerY = dealCameraYValue;
				}

				return lastPlayerY;
			}

			if(lastFrameTime == 0L)
			{
				return dealCameraYValue;
			}

			// Before currentFrame is set, the height climbs from rightTopY towards retVal2 over 25
			// seconds. Example: 1984 and 1408 give 23 per second, so 10 s gives 1638. After 25 s
			// the code switches to the stepped mode above.
			int di = (int) ((currentTime - lastFrameTime) / 1000L);

			if(di <= 25)
			{
				int add = (retVal2 - rightTopY) / 25;

				goalY = add * di + rightTopY;
				lastPlayerY = goalY;
			}
			else
			{
				currentFrame = true;
				lastFrameTime = currentTime;
			}

			return goalY;
		}

		// With goalRestoreCa set, the height is fixed at 1920, moved only by a pending gear offset
		// and held between the base and maxCameraY.
		int retVal2 = 1920;
		if(gearOffset != 0)
		{
			retVal2 = 1920 + gearOffset * cameraMaxRatio;

			if(retVal2 < dealCameraYValue)
			{
				retVal2 = dealCameraYValue;
			}

			if(retVal2 > maxCameraY)
			{
				retVal2 = maxCameraY;
			}

			gearOffset = (gearOffset > 0 ? gearOffset - 1 : gearOffset + 1);
		}

		return retVal2;
	}

	// Scales a per-frame value by the measured frame time (50 ms nominal).
	static int scaleByRate(final int speed)
	{
		// Example: a speed of 30 with frameDelta 75 ms gives 45. The product is taken in long, so
		// it does not overflow int.
		return (int) (speed * frameDelta / 50L);
	}

	private static void updateViewBounds()
	{
		// Defaults keep a 640 gap between the two bounds. (1<<8)*n/32 adds 8 per coinCount or
		// bestDepth unit.
		maxCameraY = 2048;
		rightTopY = 1408;
		if((gameMode == 10) ||
   		   (gameMode == 9) ||
   		   (gameMode == 7))
		{
			maxCameraY = 2048 + (1 << 8) * coinCount/32;
			rightTopY = 1408 + (1 << 8) * coinCount/32;
		}
		else if(gameMode == 5)
		{
            maxCameraY = 2560;
            rightTopY = 1920;
		}
		else if(gameMode != 6)
		{
            // Mode 6 keeps the defaults. Example: bestDepth=100 gives 2848 and 2208; the caps
            // below bring maxCameraY to 2560 and leave 2208 as it is.
            maxCameraY = 2048 + (bestDepth << 8)/32;
            rightTopY = 1408 + (bestDepth << 8)/32;
		}

		if(rightTopY > 2560)
		{
            rightTopY = 2560;
		}

		if(maxCameraY > 2560)
		{
			maxCameraY = 2560;
		}
	}

	// Loads the sine table (little-endian shorts) and the arctangent table, skipping each 4-byte header.
	private static void loadSineTables()
	{
		// sin reads indices up to 1024, so resource 12 must hold at least 1025 shorts after its
		// header.
		byte[] cds = readResourceEntry(12);

		int i = 4;
		sinTable = new short[(cds.length - 4) / 2];
		for(int x = 0; x < sinTable.length; x++)
		{
			sinTable[x] = (short)((cds[i++]&0xFF) + (((cds[i++]&0xFF)<<8)));
		}

		byte[] asDatas = readResourceEntry(13);

		i = 4;
		// atan2Angle indexes up to 512, so resource 13 must hold at least 513 bytes after its
		// header.
		arctanTable = new byte[asDatas.length - 4];
		for(int x = 0; x < arctanTable.length; x++)
		{
			arctanTable[x] = asDatas[i++];
		}
	}

	static int randomInt(final int range)
	{
		// The remainder of nextInt is made non-negative, giving 0..range-1. A range of zero throws
		// ArithmeticException.
		int n = random.nextInt() % (range);
		if(n < 0)
		{
			n = -n;
		}

		return n;
	}

	// Integer square root, one result bit per step.
	public static int isqrt(int n)
	{
		int nRet = 0;

		int nP = 0;
		int nB = 1 << 15;
		int nShift = 15;

		do
		{
			// + binds tighter than <<, so this tests (2*nP+nB)<<nShift, the growth from nP squared
			// to (nP+nB) squared. Example: n=10 accepts 2 at shift 1 (subtracts 4), then 1 at
			// shift 0 (subtracts 5), returning 3. The input is expected to be non-negative.
			if(n >= (nRet = nP + nP + nB << nShift))
			{
				nP += nB;
				n -= nRet;
			}

			nB >>= 1;
		}
		while(--nShift >= 0);

		return nP;
	}

	public static int cos(int ang)
	{
	    // A quarter turn is 1024 units, so cos is sin taken 1024 units back.
	    return sin(ang - 1024);
	}

	// Quarter-wave table lookup; a full turn is 4096 units.
	public static int sin(int ang)
	{
		// Masking with 0xFFF wraps any int, negative ones included, into 0..4095.
		ang = ang&0xFFF;

		if(ang < 0)
		{
			ang += 4096;
		}

		// Each branch folds the angle into 0..1024 to index the quarter table, with the sign
		// shown. Example: 3000 returns -sinTable[952].
		if (ang <= 1024)
		{
			return sinTable[ang];
		}

		if (ang <= 2048)
		{
			return -sinTable[2048 - ang];
		}

		if (ang <= 3072)
		{
			return -sinTable[ang - 2048];
		}

		if (ang <= 4096)
		{
			return sinTable[4096 - ang];
		}

		return 0;
	}

	// Angle of the vector (x, y) from the octant arctangent table.
	public static int atan2Angle(int x, int y)
    {
		// The smaller component over the larger, times 512, gives an index 0..512 into
		// arctanTable. The byte is read unsigned and doubled, so it adds 0..510 inside a 1024-unit
		// octant pair. Components beyond about 4194304 in magnitude overflow the multiply.
		final int ACT_DV = 512;

		int ang = 0;

		// (0,0) falls in this branch and yields 1024.
		if (x == 0)
		{
			if (y >= 0)
			{
				ang = 1024;
			}
			else
			{
				ang = 3072;
			}
		}
		else if (x > 0)
		{
			// Quadrants map as follows: x>0, y>=0 gives 0..1024; x<0, y>=0 gives 1024..2048; both
			// negative give 2048..3072; x>0, y<0 gives 3072..4096.
			if (y >= 0)
			{
				if (x >= y)
				{
					ang = ((y * ACT_DV) / x);
					ang = ((arctanTable[ang]&0xFF) << 1);
				}
				else
				{
					ang = ((x * ACT_DV) / y);
					ang = 1024 - ((arctanTable[ang]&0xFF) << 1);
				}
			}
			else
			{
			    y = -y;
				if (x >= y)
				{
					ang = ((y * ACT_DV) / x);
					ang = 4096 - ((arctanTable[ang]&0xFF) << 1);
				}
				else
				{
				    ang = ((x * ACT_DV) / y);
					ang = 3072 + ((arctanTable[ang]&0xFF) << 1);
				}
			}
		}
		else
		{
		    x = -x;
			if (y >= 0)
			{
				if (x >= y)
				{
					ang = ((y * ACT_DV) / x);
					ang = 2048 - ((arctanTable[ang]&0xFF) << 1);
				}
				else
				{
				    ang = ((x * ACT_DV) / y);
					ang = 1024 + ((arctanTable[ang]&0xFF) << 1);
				}
			}
			else
			{
				y = -y;
				if (x >= y)
				{
					ang = ((y * ACT_DV) / x);
					ang = 2048 + (((arctanTable[ang]&0xFF) << 1));
				}
				else
				{
					ang = ((x * ACT_DV) / y);
					ang = 3072 - (((arctanTable[ang]&0xFF) << 1));
				}
			}
		}

		return ang;
	}

	// Brings an angle into the range -2048..2048.
	private static int normalizeAngle(int dAngle)
	{
		// Adds or removes whole 4096-unit turns until the magnitude is at most 2048. Example: 5000
		// becomes 904, and -3000 becomes 1096.
		while(((dAngle<0)?-dAngle:dAngle)  > 2048)
		{
			dAngle += -1 * ((dAngle < 0)?-1:1) * 4096;
		}

		return dAngle;
	}

	static int addAngles(int dAngle, int dp)
	{
		return normalizeAngle(dAngle + dp);
	}

	static int subtractAngles(int dAngle, int dp)
	{
		return normalizeAngle(dAngle - dp);
	}

	static int angleDifference(int dAngle, int dp)
	{
		// Example: angleDifference(100, 4000) is -3900, which becomes 196.
		int rtn = normalizeAngle(dAngle - dp);
		if (rtn > 2048)
			rtn = 4096 - rtn;

		return rtn;
	}

	static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1,
		final int x2, final int y2, final int w2, final int h2)
    {
        // The spans overlap when the later start is no greater than the earlier end, so rectangles
        // that only touch at an edge count as overlapping. Example: x1=0, w1=10 and x2=10 overlap.
        if(((x1 < x2) ? x2 : x1) > (((x1+w1) < (x2+w2)) ? x1 + w1 : x2 + w2))
        {
        	return false;
        }

        if(((y1 < y2) ? y2 : y1) > (((y1+h1) < (y2+h2)) ? y1 + h1 : y2 + h2))
        {
        	return false;
        }

        return true;
    }

	// Bit i is set when the vehicle hits player i while moving towards it.
	private static int collisionMask
		(final Vehicle mr)
	{
		if(mr.touchedSides == null || mr.falling)
		{
			return 0;
		}

		int mask = 0;
		int vy = mr.velY;

	    for(int i = 0; i < 4; i++)
	    {
	    	if(players[i] == null)
	    	{
	    		continue;
	    	}

	    	// Players 0 and 1 are skipped by direction: player-controlled ones when vy>0, the
	    	// others when vy<0. Players 2 and 3 are skipped whenever vy>0. Example: hitting
	    	// players 0 and 2 gives mask 5.
	    	if(i < 2)
	    	{
	    		if((players[i].isPlayer && vy > 0)
	    			|| (!players[i].isPlayer && vy < 0))
	    		{
	    			continue;
	    		}
	    	}
	    	else
       		{
	       		if(vy > 0)
	       		{
	       			continue;
	       		}
	       	}

	        if(mr.overlaps(players[i]))
	        {
	    	    mask |= 1 << i;
	        }
	    }

		return mask;
	}

	// Marks the grid cells the vehicle touches and returns the boss hit mask.
	private static int cellMask(final Vehicle mr)
	{
		int mask = 0;
		int index = -1;

		if(activeFlags == null)
		{
			return 0;
		}

		// hitSomething is reset on every call and set only by the boss box test.
		hitSomething = false;

	    // The boss box is a 5120 square at x=bossPhaseIndex-2560, y=13824.
	    if(bossEnraged &&
	    	overlapsRect
	    		(mr,
	    			bossPhaseIndex - 2560,
	   				13824,
	   				5120,
	   				5120))
	    {
	        mask = 0 | bossHp;
	        hitSomething = true;
	    }

		for(int r = 0; r < 5; r++)
		{
		    for(int c = 0; c < 6; c++)
		    {
		    	// The 5x6 grid maps row-major onto 30 flags (index r*6+c). Every cell's
		    	// activeFlags entry is cleared first, even when the cell is empty.
		    	index++;
		    	activeFlags[index] = false;

		    	if(grid[r][c] == null)
		        {
		    		continue;
		        }

		        if(!overlapsRect
		        		(mr,
	           				grid[r][c].posX, grid[r][c].posY,
	           				5120,
	           				2560))
	            {
	        		continue;
	            }

				// Cells whose state[2] is 2 are recorded in activeFlags2 and do not add to the
				// mask. activeFlags2 entries are only ever set here, never cleared.
				if(grid[r][c].state[2] == 2)
				{
		            activeFlags2[index] = true;
				}
				else
				{
					mask |= bossHp;
				}
			    activeFlags[index] = true;
	        }
		}

		return mask;
	}

	private static void markNearbyTargets(final Vehicle mr)
	{
		// bulletHeight ends as the count of effects flagged in dirtys by this call.
		bulletHeight = 0;
		if(effectCount <= 0)
		{
			return;
		}

		// Type 2 clears the flags at and below lastBoostIndex. It flags and counts lastTrackIndex
		// without a collision test, then tests only the effects after lastBoostIndex.
		if(mr.type == 2)
		{
			dirtys[mr.lastBoostIndex] = false;
			for(int i = 0; i < mr.lastBoostIndex; i++)
			{
				dirtys[i] = false;
			}

			if(mr.lastTrackIndex >= 0)
			{
				bulletHeight++;
				dirtys[mr.lastTrackIndex] = true;
			}

			for(int i = mr.lastBoostIndex + 1; i < effectCount; i++)
			{
				dirtys[i] = false;
				if(mr.collidesWith(effects[i]))
				{
					dirtys[i] = true;
					bulletHeight++;
				}
			}
		}
		else
		{
            // Other types clear and test every effect from 0 to effectCount-1.
            for(int i = 0; i < effectCount; i++)
    		{
        		dirtys[i] = false;
    			if(mr.collidesWith(effects[i]))
                {
                    dirtys[i] = true;
                    bulletHeight++;
                }
    		}
		}
	}
}
