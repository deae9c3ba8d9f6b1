/*
 * Holds the shared static state of a canvas-based game and the routines that draw its paged menu
 * screens, an animated story panel, a modal message screen and an upgrade shop. Drawing methods
 * read shared fields such as pageNumber, pageCount, arrowOffset, sprites and statValues, while the
 * update methods change them from keyState, frameDelta and blinkCounter and switch screens through
 * setGameState. In the shop, buyUpgrade checks price and unlock through balanceAfter, which
 * compares countFlags against thresholds in upgradeTable, and then applyUpgrade turns the stored
 * level into gameplay fields. startPage saves the screen and enters state 11, and updatePageState
 * restores it after a key press or a timeout.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static String appVersion = "x.x.x";
    static int trackA = 0;
    static boolean compactLayout = false;
    static byte achievedCount;
    static byte[] buffer;
    static boolean[] achievedFlags;
    static int comboCount;
    static int tickCount;
    static int levelIndex;
    static SpriteSet[] sprites;
    static byte stockCount;
    static byte gameMode;
    static long balance;
    static int nextState;
    static int spareCount;
    static byte coinFactor;
    static byte difficulty;
    static byte startLevel;
    static int keyState;
    static Image background;
    static Graphics screenGraphics;
    /**
     * Any nonzero value makes drawGameScreen repaint the whole screen; the update code sets it to
     * -1 after a change.
     */
    static int dirtyFlags;
    static int baseY;
    /**
     * Current level of each upgrade, raised by buyUpgrade and turned into gameplay values by
     * applyUpgrade.
     */
    static byte[] upgradeLevels;
    static int originX;
    static int originY;
    static int areaWidth;
    static int areaHeight;
    static int marginX;
    static int marginY;
    static int spacing;
    /**
     * Statistic counters shown by drawStageHud; from index 17 on they form five-slot blocks chosen
     * by page, and index 15 also grows by every amount spent in the shop.
     */
    static long[] statValues;
    static long elapsedMillis;
    static long frameDelta;
    static int capacity;
    static boolean bonusEnabled;
    static long timeLimit;
    static Entity[] entities;
    static int savedState;
    static int savedSubState;
    static int scrollX;
    static int scrollY;
    static int scrollLimit;
    static int scrollSpeed;
    static int blinkCounter;
    static int tier;
    static int tierSize;
    static int powerLevel;
    static int scoreFactor;
    static byte styleLevel;
    static int rangeLevel;
    static int selectedMode;
    static int textOffsetX;
    boolean finished = false;
    static boolean blankBackground;
    static int panelColor;
    static int menuMode;
    static int[][] levelData;
    /**
     * One row per upgrade: column 2 is the highest buyable level, column 3 plus a level is that
     * level's price in thousands, and column 6 plus a level is how many achieved flags unlock it.
     */
    static int[][] upgradeTable;
    static int arrowOffset;
    static int[] gridMenu;
    static int[] listMenu;
    static int[] currentMenu;
    /**
     * Countdown in milliseconds, reduced by frameDelta in updateScroll2; crossing zero switches to
     * nextState.
     */
    static int exitTimer;
    static int fadeAlpha;
    static int leftSoftKey;
    static int rightSoftKey;
    static int pageNumber;
    static int pageCount;
    static int modeCode;
    static int lineCount;
    static int textStartIndex;
    /**
     * Fixed point with 8 fraction bits; shifted right by 8 it gives how many characters of the
     * current story page are revealed.
     */
    static int scrollFine;
    /**
     * panelX and panelY are fixed point with 8 fraction bits and are shifted right by 8 before
     * drawing.
     */
    static int panelX;
    static int panelY;
    static int panelStepX;
    static int panelStepY;
    static String creditsText;
    static int textPage;
    static int textPageCount;
    static Image logoImage;
    static byte[] dataBuffer;
    static boolean trackJ;
    static int countC;
    static int countD;
    static int countE;
    static int countF;
    static int countH;
    static int limit;

    /**
     * Draws one of three statistic layouts: page 0 shows totals, pages 1 to 5 show one record
     * block, and later pages show other counters, each as a label on the left and a right-aligned
     * value at x 230.
     */
    private static void drawStageHud(Graphics page) {
        sprites[1].setColorIndex(1);
        if (pageNumber < 1) {
            short[] textLine;
            textLine = sprites[2].layoutText(textBytes(150), 198);
            sprites[2].drawText(textBytes(150), textLine, 120, 68, 0, -1, 3);
            sprites[1].drawBytes(textBytes(550), 10, 95, 6);
            sprites[1].drawBytes(textBytes(544), 10, 113, 6);
            sprites[1].drawBytes(textBytes(551), 10, 131, 6);
            sprites[1].drawBytes(textBytes(552), 10, 149, 6);
            sprites[1].drawBytes(textBytes(546), 10, 167, 6);

            sprites[1].drawBytes(textBytes(545), 10, 185, 6);
            sprites[1].drawBytes(textBytes(555), 10, 203, 6);
            sprites[1].drawBytes(textBytes(553), 10, 221, 6);
            sprites[1].drawBytes(textBytes(554), 10, 239, 6);
            sprites[1].drawString("" + statValues[0], 230, 95, 10);
            sprites[1].drawString(formatTime(statValues[2], false), 230, 113, 10);
            sprites[1].drawString("" + statValues[1], 230, 131, 10);
            sprites[1].drawString("" + statValues[3], 230, 149, 10);
            sprites[1].drawString("" + formatScore(statValues[12]), 230, 167, 10);
            sprites[1].drawString("" + statValues[13], 230, 185, 10);
            sprites[1].drawString(adjustText(formatScore(statValues[14])), 230,
                    203, 10);
            sprites[1].drawString(adjustText(formatScore(statValues[15])), 230,
                    221, 10);
            sprites[1].drawString("" + statValues[16], 230, 239, 10);
        } else if (pageNumber < 6) {
            int diff;
            // Pages 1 to 4 map to blocks 0 to 3 and page 5 jumps to block 7, so page 5 reads
            // statValues 52, 53 and 55 (and 54 for the extra row).
            if ((diff = pageNumber - 1) == 4)
                diff = 7;
            short[] textLine;
            textLine = sprites[2].layoutText(textBytes(150), 198);
            sprites[2].drawText(textBytes(150), textLine, 120, 68, 0, -1, 3);
            sprites[2].drawBytes(textBytes(94 + diff), 120, 95, 3);

            sprites[1].drawBytes(textBytes(544), 10, 135, 6);
            // A value equal to the sentinel is drawn as a dash instead of a formatted number; the
            // same test with another sentinel applies to the next rows.
            sprites[1].drawString(
                    statValues[diff * 5 + 17] == 360000000L ? "-"
                            : formatTime(statValues[diff * 5 + 17], false),
                    230, 135, 10);

            sprites[1].drawBytes(textBytes(545), 10, 153, 6);
            sprites[1].drawString(
                    statValues[diff * 5 + 18] == 999999L ? "-"
                            : "" + statValues[diff * 5 + 18],
                    230, 153, 10);

            sprites[1].drawBytes(textBytes(546), 10, 171, 6);
            sprites[1].drawString(
                    statValues[diff * 5 + 20] == 999999L ? "-"
                            : "" + formatScore(statValues[diff * 5 + 20]),
                    230, 171, 10);

            // Only block 7 has the fourth row, read from the slot at offset 19.
            if (diff == 7) {
                sprites[1].drawBytes(textBytes(547), 10, 189, 6);
                sprites[1].drawString(
                        statValues[diff * 5 + 19] == 360000000L ? "-"
                                : formatTime(statValues[diff * 5 + 19], false),
                        230, 189, 10);
            }
        } else {
            short[] textLine;
            textLine = sprites[2].layoutText(textBytes(150), 198);
            sprites[2].drawText(textBytes(150), textLine, 120, 68, 0, -1, 3);
            sprites[1].drawBytes(textBytes(394), 10, 95, 6);
            sprites[1].drawBytes(textBytes(396), 10, 113, 6);
            sprites[1].drawBytes(textBytes(393), 10, 131, 6);
            sprites[1].drawBytes(textBytes(392), 10, 149, 6);
            sprites[1].drawBytes(textBytes(398), 10, 167, 6);
            sprites[1].drawBytes(textBytes(397), 10, 185, 6);
            sprites[1].drawBytes(textBytes(521), 10, 203, 6);

            sprites[1].drawBytes(textBytes(556), 230, 95, 10);
            sprites[1].drawString("" + statValues[4], 230, 113, 10);
            sprites[1].drawString("" + statValues[6], 230, 131, 10);
            sprites[1].drawString("" + statValues[7], 230, 149, 10);
            sprites[1].drawString("" + statValues[8], 230, 167, 10);
            sprites[1].drawString("" + statValues[5], 230, 185, 10);
            sprites[1].drawString("" + statValues[11], 230, 203, 10);
        }
        String textHelp = "";
        // Any exception from here on ends drawing quietly, leaving out the page counter and
        // arrows.
        try {
            textHelp.getBytes("UTF-8");

            sprites[1].drawString((pageNumber + 1) + "/" + pageCount, 120, 292, 3);
            // The left arrow appears only when a previous page exists and the right one only when
            // a next page exists; arrowOffset pushes both outward from the centre.
            if (pageNumber > 0)
                sprites[8].drawFrame(page, 12, 120 - (SpriteSet.tileSize >> 1) - arrowOffset, 292, 0);
            if (pageNumber < pageCount - 1)
                sprites[8].drawFrame(page, 11, 120 + (SpriteSet.tileSize >> 1) + arrowOffset, 292, 0);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds one page of help text from consecutive text entries and draws it with the page
     * counter and arrows.
     */
    private static void drawTextPage(Graphics page) {
        sprites[1].setColorIndex(1);
        // a line holding only '*' separates two pages
        int text2 = 0;
        // Page n starts just after the n-th separator line; with entries "A", "*", "B", page 1
        // starts at index 2.
        if (pageNumber != 0) {
            int diff = 0;
            for (int index = 0; index < lineCount; index++) {
                byte[] text;
                if ((text = textBytes(textStartIndex + index)) != null) {
                    if (text.length == 1 && text[0] == '*') {
                        diff++;
                        if (diff == pageNumber) {
                            text2 = index + 1;
                            break;
                        }
                    }
                }
            }
        }

        // The page ends at the next separator or, when there is none, at lineCount.
        int text3 = lineCount;
        for (int index = text2 + 1; index < lineCount; index++) {
            byte[] text;
            if ((text = textBytes(textStartIndex + index)) != null) {
                if (text.length == 1 && text[0] == '*') {
                    text3 = index;
                    break;
                }
            }
        }
        String textHelp = "";
        try {
            byte[] abyte = textHelp.getBytes("UTF-8");
            // Joins the page's lines into one byte array, adding a newline after every line but
            // the last.
            for (int index = text2; index < text3; index++) {
                byte[] text = concatBytes(abyte, textBytes(textStartIndex + index));
                // The first line of text block 113 gets appVersion appended.
                if (index == 0 && textStartIndex == 113)
                    text = concatText(text, appVersion);
                if (index != text3 - 1)
                    text = concatText(text, "\n");
                // Two spaces are appended and then overwritten with the bytes 1 and -1, so every
                // line ends with that pair.
                text = concatText(text, "  ");
                text[text.length - 2] = 1;
                text[text.length - 1] = -1;
                abyte = text;
            }

            // Only the first page also draws a title, taken from the entry just before
            // textStartIndex.
            if (pageNumber == 0) {
                short[] textLine;
                textLine = sprites[2].layoutText(textBytes(textStartIndex - 1), 240);
                sprites[2].drawText(textBytes(textStartIndex - 1), textLine, 120, 96, 0, -1, 3);
            }
            // The colour index is saved and restored so the page counter is drawn in the caller's
            // colour, not colour 3.
            byte prevSlot = sprites[1].colorIndex;
            sprites[1].setColorIndex(3);
            short[] textLine;
            textLine = sprites[1].layoutText(abyte, 198);
            sprites[1].drawText(abyte, textLine, 120, 143, 0, -1, 3);
            sprites[1].setColorIndex(prevSlot);
            sprites[1].drawString((pageNumber + 1) + "/" + pageCount, 120, 292, 3);
            if (pageNumber > 0)
                sprites[8].drawFrame(page, 12, 120 - (SpriteSet.tileSize >> 1) - arrowOffset, 292,
                        0);
            if (pageNumber < pageCount - 1)
                sprites[8].drawFrame(page, 11, 120 + (SpriteSet.tileSize >> 1) + arrowOffset, 292,
                        0);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Shows one intro text entry per page, starting at entry 126.
     */
    private static void drawIntroPage(Graphics page) {
        sprites[1].setColorIndex(1);
        try {
            int diff = 0;
            // From page 10 on one entry is skipped, so page 10 reads entry 137 rather than 136.
            if (pageNumber >= 10)
                diff = 1;
            // The bytes are decoded and re-encoded as UTF-8, so a bad encoding lands in the catch
            // and skips the rest of the page.
            byte[] abyte = new String(textBytes(126 + pageNumber + diff), "UTF-8").getBytes(
                    "UTF-8");
            byte prevSlot = sprites[1].colorIndex;
            sprites[1].setColorIndex(5);
            short[] textLine;
            textLine = sprites[1].layoutText(abyte, 198);
            sprites[1].drawText(abyte, textLine, 160 - 139, 158, 0, -1, 0 | 4 | 2);
            sprites[1].setColorIndex(prevSlot);
            sprites[1].drawString((pageNumber + 1) + "/" + pageCount, 120, 292, 3);
            if (pageNumber > 0)
                sprites[8].drawFrame(page, 12, 120 - (SpriteSet.tileSize >> 1) - arrowOffset, 292,
                        0);
            if (pageNumber < pageCount - 1)
                sprites[8].drawFrame(page, 11, 120 + (SpriteSet.tileSize >> 1) + arrowOffset, 292,
                        0);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the background, a gauge sized by modeCode and the footer, then hands off to the text,
     * intro or statistics page.
     */
    private static void drawMenuScreen(Graphics page) {
        if (SoundManager.isPrepared(12))
            SoundManager.stopAll();

        // With blankBackground set the whole 240 by 320 screen is filled rather than drawn from
        // the background image.
        if (blankBackground) {
            page.setColor(fadeAlpha << 24 | 0);
            page.fillRect(0, 0, 240, 320);
        } else
            page.drawImage(background, 0, 0, 20);

        if (modeCode == 2) {
            drawGauge(page, 1, 0, 200, 150, false, false);
        } else if (modeCode == 1) {
            drawGauge(page, 1, 0, 204, 148, false, false);
        } else
            drawGauge(page, 1, 0, 180, 160, false, false);

        sprites[1].setColorIndex(2);
        // Mode 1 always uses the 12 lines starting at entry 113; this must be set before
        // drawTextPage runs.
        if (modeCode == 1) {
            lineCount = 12;
            textStartIndex = 113;
        }

        drawFooter(page, 52, 3);
        // modeCode 1 draws help text, 0 draws intro pages, and any other value draws the
        // statistics pages.
        if (modeCode == 1)
            drawTextPage(page);
        else if (modeCode == 0)
            drawIntroPage(page);
        else
            drawStageHud(page);
    }

    /**
     * Per-frame update of the story panel: it reveals text, slides the panel in and out, and pages
     * or leaves on key presses.
     */
    private void updateScroll2() {
        // Adds 384/256, or 1.5 characters, to the revealed text each frame.
        scrollFine += 384;
        // In gameMode 9 the left soft key is hidden on ticks that are multiples of 7 and left as
        // is on others; mode 7 never changes it.
        if ((tickCount % 7) == 0 && gameMode == 9)
            leftSoftKey = -1;
        else if (gameMode != 9 && gameMode != 7)
            leftSoftKey = 47;

        // The text slides in from the left by half of frameDelta per frame and stops at x 0.
        if (!finished) {
            textOffsetX = (int) (textOffsetX + frameDelta / 2L);
            if (textOffsetX > 0)
                textOffsetX = 0;
        }

        // Key handling starts after blinkCounter passes 10 and at least one second has elapsed;
        // until then the panel only moves.
        if (blinkCounter > 10) {
            if (elapsedMillis < 1000L)
                return;

            // This key leaves to state 1 with menuMode 2, except in gameModes 9 and 7.
            if ((keyState & 0x100000) != 0) {
                if (gameMode != 9 && gameMode != 7) {
                    menuMode = 2;
                    setGameState(1);
                }
            } else if ((keyState & 0x80810) != 0) {
                // first press shows the whole page, the next one turns to the following page
                int pos = 0;
                // pos is how many characters must be revealed before a press turns the page;
                // element 0 of the layout is compared with the line count the current page needs,
                // and every twentieth entry is read as a page boundary.
                if (textPageCount == 1) {
                    pos = creditsText.length();
                } else {
                    // With 25 lines, page 1 takes pos from entry 39, while page 2 (25 < 30) takes
                    // the text length minus entry 39.
                    if (SpriteSet.lineWidths[0] < (textPage + 1) * 10) {
                        pos = creditsText.length() - SpriteSet.lineWidths[textPage * 10 * 2
                                - 1];
                    } else
                        pos = SpriteSet.lineWidths[(textPage + 1) * 10 * 2 - 1];
                }

                // While the page is still revealing, a press shows all of it at once; otherwise
                // the reveal restarts on the next page.
                if ((scrollFine >> 8) < pos)
                    scrollFine = creditsText.length() << 8;
                else {
                    scrollFine = 0;
                    textPage++;
                    // After the last page the panel is marked finished and a 500 ms exit timer
                    // starts unless one is already running.
                    if (textPage == textPageCount) {
                        finished = true;
                        if (exitTimer <= 0)
                            exitTimer = 500;
                    }
                }
                dirtyFlags = -1;
            }
        } else {
            // Before input is accepted the panel moves left and down by its step every frame.
            panelX -= panelStepX;
            panelY += panelStepY;
            dirtyFlags = -1;
        }

        // Once finished, the panel moves back the other way and the text slides out until the exit
        // timer runs down.
        if (finished) {
            panelY -= panelStepY;
            panelX += panelStepX;
            textOffsetX -= (int) (frameDelta / 2L);
            if (exitTimer > 0) {
                exitTimer = (int) (exitTimer - frameDelta);
                if (exitTimer <= 0)
                    setGameState(nextState);
            }
        }
    }

    /**
     * Repaints background, gauge, backdrop, optional mode panel and footer only when dirtyFlags is
     * nonzero, but draws the story text every frame once it is active.
     */
    private void drawGameScreen(Graphics page) {
        if ((dirtyFlags & ~0) != 0) {
            page.drawImage(background, 0, 0, 20);
            // In the last 200 ms of the exit the gauge drops; with exitTimer 80 it is drawn at y
            // 95 + 120/6 = 115.
            if (finished && exitTimer < 200) {
                drawGauge(page, 1, 3, 124, 95 + (200 - exitTimer) / 6, false, true);
            } else
                drawGauge(page, 1, 3, 124, 95, false, true);

            drawBackdrop(page);

            // Only gameModes 9 and 10 show the bottom panel with the selected mode's name and its
            // slot row, both sliding with textOffsetX.
            if (gameMode == 9 || gameMode == 10) {
                page.setColor(panelColor);
                page.fillRect(0, 250, 240, 53);
                sprites[5].drawFrame(page, 14, 120, 250, 0);

                sprites[2].drawBytes(textBytes(94 + selectedMode), textOffsetX, 263, 0 | 4 | 2);
                drawSlotRow(page, textOffsetX + 20, selectedMode, 210);
            }

            drawFooter(page, leftSoftKey, rightSoftKey);
        }

        // Story text is drawn only after the first second and while no exit is counting down.
        if (exitTimer <= 0 && elapsedMillis >= 1000L)
            drawStoryLines();
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT, so the logo's lower right corner sits at panelX >> 8 on the
     * bottom screen edge.
     */
    private static void drawBackdrop(Graphics g) {
        SpriteSet.prepare(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(logoImage, panelX >> 8, 320, 40);
    }

    /**
     * Lays out creditsText 140 pixels wide and stores the layout in SpriteSet.lineWidths, which
     * updateScroll2 reads on the next frame to find page boundaries.
     */
    private static void drawStoryLines() {
        try {
            byte[] result = creditsText.getBytes("UTF-8");
            sprites[1].setFrameIndex(levelData[selectedMode][3]);
            sprites[1].setColorIndex(3);
            SpriteSet.lineWidths = sprites[1].layoutText(result, 140);
            // ten lines are shown per page
            short offset = 0;
            if (textPage != 0)
                offset = SpriteSet.lineWidths[textPage * 10 * 2 - 1];
            sprites[1].drawTextRange(result, SpriteSet.lineWidths, 10,
                    (panelY >> 8) + 40,
                    textPage * 10, 10, 20, offset + (scrollFine >> 8));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens the message screen: the current screen is saved first so updatePageState can restore
     * it later.
     */
    private static void startPage(byte[] text, boolean paged) {
        saveScreen();
        dataBuffer = text;
        trackJ = paged;
        setGameState(11);
    }

    /**
     * Draws the saved background, the grid menu beneath it when that menu is active, and then the
     * message in a centred box.
     */
    private static void drawPageScreen(Graphics page) {
        page.drawImage(background, 0, 0, 0);
        if (currentMenu != listMenu && currentMenu == gridMenu) {
            try {
                // Errors while drawing the grid are ignored so the message still appears.
                drawGrid(page);
            } catch (Exception e) {
            }
        }

        page.setClip(0, 0, 240, 320);
        sprites[1].clear();
        short[] textLine;
        textLine = sprites[1].layoutText(dataBuffer, 140);
        sprites[1].setColorIndex(1);
        // The box height grows with the line count held in textLine[0], plus 10 pixels.
        drawCenteredBox(page, 140,
                (sprites[1].colorIndex + sprites[1].getSpacing()) * textLine[0] + 10);
        // The text is hidden on every fifth tick, which makes it blink.
        if (blinkCounter % 5 != 0)
            sprites[1].drawTextAt(page, dataBuffer, textLine, 120, 160, 0, -1, 3);
    }

    /**
     * Closes the message screen once at least five ticks have passed and a key is pressed, or on
     * its own after 100 ticks.
     */
    private static void updatePageState() {
        // The paged flag is cleared on the first tick, so it is only set for that tick.
        if (blinkCounter == 1 && trackJ)
            trackJ = false;
        if (blinkCounter < 5)
            return;

        if (keyState != 0 || blinkCounter > 100) {
            dataBuffer = null;
            restoreScreen();
        }
    }

    // applies the effect of the current level of an upgrade
    private static void applyUpgrade(int index) {
        switch (index) {
            case 0:
                startLevel = (byte) (upgradeLevels[index] + 1);
                return;
            case 1:
                capacity = 2 + upgradeLevels[index];
                return;
            case 2:
                if (upgradeLevels[index] == 0) {
                    timeLimit = 25000L;
                    return;
                }
                if (upgradeLevels[index] == 1) {
                    timeLimit = 25000L;
                    return;
                }
                if (upgradeLevels[index] == 2) {
                    timeLimit = 30000L;
                    return;
                }
                if (upgradeLevels[index] == 3) {
                    timeLimit = 1471228928L;
                    return;
                }
                break;
            case 3:
                // Cleared first, so only level 1 turns the bonus on and any other level turns it
                // off.
                bonusEnabled = false;
                if (upgradeLevels[index] == 1) {
                    bonusEnabled = true;
                    return;
                }
                break;
            case 4:
                rangeLevel = upgradeLevels[index];
                return;
            case 5:
                powerLevel = upgradeLevels[index];
                return;
            case 6:
                if (upgradeLevels[index] == 0) {
                    scoreFactor = 1;
                    return;
                }
                if (upgradeLevels[index] == 1) {
                    scoreFactor = 2;
                    return;
                }
                if (upgradeLevels[index] == 2) {
                    scoreFactor = 4;
                    return;
                }
                if (upgradeLevels[index] == 3) {
                    scoreFactor = 30;
                    return;
                }
                break;
            case 7:
                if (upgradeLevels[index] == 0) {
                    limit = 4;
                    return;
                }
                if (upgradeLevels[index] == 1) {
                    limit = 5;
                    return;
                }
                if (upgradeLevels[index] == 2) {
                    limit = 6;
                    return;
                }
                if (upgradeLevels[index] == 3) {
                    limit = 100;
                    return;
                }
                break;
            case 8:
                {
                    // tier is always updated, but tierSize only for tiers 0 to 3: 3, 6, then 8 for
                    // both 2 and 3.
                    tier = upgradeLevels[index];
                    int size;
                    switch (tier) {
                        case 0:
                            size = 3;
                            break;
                        case 1:
                            size = 6;
                            break;
                        case 2:
                        case 3:
                            size = 8;
                            break;
                        default:
                            return;
                    }
                    tierSize = size;
                    return;
                }
            case 10:
                if (upgradeLevels[index] == 0) {
                    coinFactor = 1;
                    return;
                }
                if (upgradeLevels[index] == 1) {
                    coinFactor = 2;
                    return;
                }
                if (upgradeLevels[index] == 2) {
                    coinFactor = 4;
                    return;
                }
                if (upgradeLevels[index] == 3) {
                    coinFactor = 30;
                    return;
                }
                break;
            case 12:
                spareCount = 2 + upgradeLevels[index];
                return;
            case 13:
                styleLevel = upgradeLevels[index];
                break;
            default:
                break;
        }
    }

    // tells whether the upgrade can be bought; when apply is set, buys it
    private static boolean buyUpgrade(int index, boolean apply) {
        boolean affordable = false;
        if (index == 14) {
            long remaining;
            // Buying is refused once stock is at 99; a purchase that would pass it is clamped, so
            // 97 plus 5 gives 99.
            if ((remaining = balanceAfter(index, 0)) >= 0L && stockCount < 99) {
                if (apply) {
                    balance = remaining;
                    stockCount++;
                    if (stockCount > 99) {
                        stockCount = 99;
                    }
                    statValues[15] += (long) (upgradeTable[index][3] * 1000);
                }
                affordable = true;
            }
        } else if (index == 15) {
            long remaining;
            if ((remaining = balanceAfter(index, 0)) >= 0L && stockCount < 99) {
                if (apply) {
                    balance = remaining;
                    stockCount += 5;
                    if (stockCount > 99) {
                        stockCount = 99;
                    }
                    statValues[15] += (long) (upgradeTable[index][3] * 1000);
                }
                affordable = true;
            }
        } else {
            long remaining;
            // The level must be below the maximum in column 2, and the price is read at the
            // current level before it is raised.
            if (upgradeLevels[index] < upgradeTable[index][2]
                    && (remaining = balanceAfter(index, upgradeLevels[index])) >= 0L) {
                if (apply) {
                    balance = remaining;
                    statValues[15] += (long) (upgradeTable[index][3 + upgradeLevels[index]] * 1000);
                    upgradeLevels[index]++;
                }
                affordable = true;
            }
        }
        // applyUpgrade runs whenever apply is set, so the current effect is re-applied even if
        // nothing was bought.
        if (apply) {
            applyUpgrade(index);
        }
        return affordable;
    }

    /**
     * Counts achieved flags; balanceAfter compares the result with unlock thresholds.
     */
    private static int countFlags() {
        int count = 0;
        for (int i = 0; i < achievedFlags.length; i++) {
            if (achievedFlags[i]) {
                count++;
            }
        }
        return count;
    }

    // balance left after paying for the given level, or -1 if it is not unlocked yet
    private static long balanceAfter(int index, int level) {
        // With balance 5000 and a price column of 3 the result is 2000; a result below zero means
        // the player cannot afford it, and callers refuse both that and the locked case.
        int required = upgradeTable[index][6 + level];
        if (countFlags() < required) {
            return -1L;
        }
        return balance - upgradeTable[index][3 + level] * 1000;
    }

    /**
     * Caches the achieved count, clears the counters and reloads level 0 and a sprite before
     * placing the story panel.
     */
    private static void resetProgress() {
        achievedCount = (byte) countFlags();
        countE = 0;
        countC = 0;
        countD = 0;
        countF = 0;
        countH = 0;
        loadLevel(0);
        loadSprite(43, 31);
        // 61440 is 240 << 8, so drawBackdrop puts the logo's right edge on the 240-pixel screen
        // edge.
        panelX = 61440;
    }

}
