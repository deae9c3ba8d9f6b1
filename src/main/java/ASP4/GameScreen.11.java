/*
 * Holds the shared static state of the game canvas and the per-tick logic that reads and changes
 * it. updateMenu redraws the eight-row menu either in full or only for the rows whose selection
 * changed, then acts on the confirmed row. Each tick, updateDistance and updateStage advance
 * distance and the stage progress bar, and updateSpeed adds to the score. The check methods
 * compare these totals with threshold tables and post one-shot events through queueEvent into
 * eventQueue, which is indexed by event type. grayscaleImage converts an image in bands that fit
 * pixelBuffer, reading each band through shiftRgbRows.
 */
package ASP4;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    
    static final int[] keyCodes = {51, 52, 54, 55, 73, 56, 57, 58};
    /**
     * Text ids of the eight menu rows, indexed by row; its length sets how many rows the menu
     * input cycles through.
     */
    static final int[] itemIconIds = {4, 5, 9, 13, 8, 6, 10, 11};

    static final int[][] colorRows;
    static Graphics graphics;
    static byte[] buffer;
    static byte[] backupFlags;
    static boolean isLoaded;
    static long elapsedTime;
    static int currentScreen;
    static byte cursorPos;
    static boolean needsRedraw;
    static boolean isReset;
    static boolean downPressed;
    static boolean fireHeld;
    static Image bufferImage;
    static int animCounter;
    /**
     * Index 0 is the currently selected row and index 1 the row selected on the previous call, so
     * a partial redraw knows which two rows to repaint.
     */
    static int[] menuSelection;
    static boolean gameOver2;
    /**
     * Index 0 marks the menu as needing a partial repaint and index 1 turns on the filled
     * highlight bar behind the selected row.
     */
    static boolean[] levelLocked;
    static int currentLevel;
    static byte[] stageParams;
    static int gameMode;
    static byte[][][] animFrames;
    static int firstVisible;
    static int[][][] monsterStats;
    static boolean isAlternate;
    static boolean soundOn;
    static int currentStage2;
    static int bonusCount;
    static int score;
    static int bonusScore;
    static int energy;
    static int bonusScore2;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static int cursorX;
    static int cursorY;
    static int baseX;
    static int baseY;
    static int distanceTravelled;
    static int fadeDir;
    static int airTime;
    static int hintIndex;
    static Sprite[] fonts;
    static int kills;
    static int brakeTimer;
    static int menuStep;
    static Actor player;
    static boolean autoFire;
    static Actor bossPlayer;
    static int comboCount;
    static int baseSpeed2;
    static boolean finished;
    static int[][] randomOffsets;
    public static String defaultText;
    public static String activeText;
    static final int[] levelThresholds;
    static final int[][] speedByMode;
    static final int[][] incrementByMode;
    static final int[][] specialSpeedTable;
    static final int[][] bonusSpeedTable;
    static final int[][] unlockThresholds;
    static byte[][] unlockFlags;
    static byte[] milestoneFlags;
    static byte[][] scoreFlags;
    /**
     * One slot array per event type, created on first use; a slot holding -1 is free.
     */
    static int[][] eventQueue;
    static int distance;

    static int stepSize;
    static int progressWidth;
    static int[][] queueTable;

    private static void updateMenu() throws Exception {
        // A full redraw resets the selection: row 1 on screen 16, otherwise row 0.
        if (needsRedraw) {
            if (isReset || downPressed || fireHeld) {
                if (currentScreen == 16) {
                    menuSelection[0] = 1;
                    menuSelection[1] = 0;
                } else {
                    menuSelection[0] = menuSelection[1] = 0;
                }
            }
            levelLocked[0] = true;
        }

        if (needsRedraw) {
            if (isReset || downPressed) {
                // The game frame is repainted behind the dialog only after a reset or a down
                // press.
                renderGame();
                paintFrame();
            }
            setClipRect(0, 0, 240, 320);
            fonts[0].colorIndex = 1;
            // The dialog call returns the y where the heading goes, and rows then follow 17 pixels
            // apart.
            int menuY = drawDialog(8, 0, 2, 1);
            // Centered heading
            menuY += 18;
            fonts[3].colorIndex = 0;
            drawStringById(3, 3, 120, menuY, 3);
            // Menu rows
            menuY += 17;
            for (int idx = 0; idx < 8; ++idx) {
                drawMenuItem(menuY, idx);
                menuY += 17;
            }
            needsRedraw = false;
            levelLocked[0] = false;
        } else if (levelLocked[0]) {
            // Partial update path (only selection changed)
            // -------> clear
            graphics.setColor(0);
            graphics.fillRect(0, 73, 70, 173);
            // -------> selection highlight (if enabled)
            if (levelLocked[1]) {
                // Rows sit 17 pixels apart, so for row 2 the bar starts at y 134.
                graphics.fillRect(90, 100 + menuSelection[0] * 17, 150, 17);
            }
            // -------> repaint current + old item
            drawMenuItem(108 + menuSelection[0] * 17, menuSelection[0]);
            if (menuSelection[0] != menuSelection[1]) {
                drawMenuItem(108 + menuSelection[1] * 17, menuSelection[1]);
            }
            levelLocked[0] = false;
        }

        // Rows 3 and 4 are toggle rows, and toggleSound's result becomes the repaint flag so that
        // the row's state text is redrawn.
        if (menuSelection[0] == 3) {
            levelLocked[0] = toggleSound(0);
        } else if (menuSelection[0] == 4) {
            levelLocked[0] = toggleSound(1);
        }
        gameOver2 = menuSelection[0] != 1;
        // The current selection is stored as the previous one before input is read, so on the next
        // call the two differ only if the cursor moved.
        menuSelection[1] = menuSelection[0];

        // Input
        if (handleMenuKeys(0, itemIconIds.length, 11, 12, true)) {
            switch (menuSelection[0]) {
                case 0:
                    activeText = defaultText;
                    break;
                case 1:
                    gameOver2 = true;
                    activateItem(42);
                    break;
                case 3:
                    levelLocked[1] = true;
                    break;
                case 5:
                    activateItem(46);
                    break;
                case 6:
                    activateItem(44);
                    break;
                case 7:
                    activateItem(44);
                    break;
                default:
                    break;
            }
        }

        // A negative value in buffer slot 19 triggers the same item 42 action as row 1.
        if (buffer[19] < 0) {
            activateItem(42);
        }
    }

    private static void drawMenuItem(int y, int index) {
        if (menuSelection[0] == index) {
            sprites[25].drawFrame(graphics, 0, 25, y - 3, 0);
            fonts[0].colorIndex = 1;
        } else {
            fonts[0].colorIndex = 0;
        }
        // The row whose text id is 4 is always drawn in colour index 4, whether or not it is
        // selected.
        if (itemIconIds[index] == 4) {
            fonts[0].colorIndex = 4;
        }
        int iconId = -1;
        // For the toggle rows, a second text id for the current state is appended: 15 or 14 for
        // sound, 27 or 28 for isAlternate.
        if (index == 3) {
            iconId = soundOn ? 15 : 14;
        } else if (index == 4) {
            iconId = isAlternate ? 27 : 28;
        }
        if (iconId == -1) {
            drawStringById(itemIconIds[index], 0, 90, y, 6);
        } else {
            drawString("" + Utils.getText(itemIconIds[index]) + Utils.getText(iconId), 0, 90, y, 6);
        }
        if (isSpecialKey(itemIconIds[index])) {
            drawLockIcon(graphics, 239, y, 10);
        }
    }

    private static void applySoundSetting() throws Exception {
        Utils.setVolume(0, soundOn ? 100 : 0);
    }

    private static void resetPlayer() {
        bossPlayer.active = true;
        // The boss actor follows the player at baseSpeed2 multiplied by 1024 and starts in state 2
        // on the player's lane.
        bossPlayer.attachTo(player, baseSpeed2 << 10);
        bossPlayer.state = 2;
        bossPlayer.lane = player.lane;
        autoFire = false;
    }

    // Reads a block of pixels, then moves each row from the block's own width to the given scan length and start offset
    static void shiftRgbRows(Image img, int[] pixels, int zero, int area, int step, int yo, int width, int offset) {
        // The rows are first read packed at the block's own width; each one is then moved to row
        // times area plus the start offset. Rows are moved from the last one backwards so that,
        // when area is wider than width, no row is overwritten before it has been moved. With area
        // equal to width and a start offset of 0, the data is already in place and the method
        // returns straight after the read.
        img.getRGB(pixels, 0, width, step, yo, width, offset);
        int diff = area - width;
        if ((zero += diff * offset) == 0) {
            return;
        }
        for (offset--; offset >= 0; --offset) {
            zero -= diff;
            int base = offset * width;
            for (int i = 0; i < width; ++i) {
                pixels[base + zero + i] = pixels[base + i];
                pixels[base + i] = 0;
            }
        }
    }

    private static void checkBonusEvents() {
        for (int idx = 0; idx < milestoneFlags.length; ++idx) {
            // Each milestone fires once, when currentStage2 reaches column 3 of its achievement
            // row, and is worth two bonus counts.
            if (milestoneFlags[idx] == 0 && currentStage2 >= Config.achievementTable[idx][3]) {
                milestoneFlags[idx] = 1;
                queueEvent(4, idx);
                bonusCount += 2;
            }
        }
    }

    private static void checkUnlocks() {
        for (int idx = 0; idx < unlockFlags.length; ++idx) {
            for (int j = 0; j < unlockFlags[idx].length; ++j) {
                if (distance >= unlockThresholds[idx][j] && unlockFlags[idx][j] == 0) {
                    unlockFlags[idx][j] = 1;
                    // The event value packs the row index into the upper 16 bits and the stat into
                    // the lower bits; row 2 with a stat of 5 gives 131077. The first entry of each
                    // row also posts a type 0 event for the row.
                    queueEvent(1, (idx << 16) + monsterStats[idx][j][0]);
                    if (j == 0) {
                        queueEvent(0, idx);
                    }
                }
            }
        }
    }

    private static void checkScoreMilestones() {
        long total = score + bonusScore;
        for (int idx = 2; idx < scoreFlags.length; ++idx) {
            for (int j = 1; j < scoreFlags[idx].length; ++j) {
                // A threshold of 3 in the frame table means a combined score of 30000. Rows below
                // 2 and column 0 are never checked.
                if (total >= animFrames[idx][j][0] * 10000 && scoreFlags[idx][j] == 0) {
                    scoreFlags[idx][j] = 1;
                    queueEvent(3, (idx << 16) + j);
                    ++bonusCount;
                }
            }
        }
    }

    private static void updateDistance() {
        int current = distance;
        stepSize = 0;
        // Nothing moves once distance has reached the last threshold, so the bonus count below is
        // added only once, on the tick that crosses it.
        if (current < levelThresholds[29]) {
            if (gameMode == 5) {
                if (comboCount == 0) {
                    // Mode 5 moves only while comboCount is 0, mode 4 only when finished is set,
                    // and other modes only while comboCount is below 3; in every other case the
                    // step stays 0.
                    stepSize = specialSpeedTable[stageParams[1]][0];
                }
            } else if (gameMode == 4) {
                if (finished) {
                    stepSize = bonusSpeedTable[stageParams[1]][0];
                }
            } else if (comboCount < 3) {
                stepSize = speedByMode[gameMode][comboCount];
            }
            if (stageParams[4] == 2) {

                // A stage parameter of 2 adds a fifth, so a step of 50 becomes 60.
                stepSize += stepSize / 5;

            }
            distance += stepSize;
            if (distance >= levelThresholds[29]) {
                ++bonusCount;
                distance = levelThresholds[29];
            }
            checkUnlocks();
        }
    }

    private static void updateStage() {
        currentStage2 = stageForDistance(distance);
        // stageForDistance returns 1 to 30, and 30 is capped to 29, so both threshold indexes stay
        // in range. With neighbouring thresholds of 1000 and 2000 and a distance of 1500, the bar
        // is 240 * 500 / 1000 = 120 pixels wide. At the distance cap it fills all 240 pixels.
        int stageIndex = currentStage2 < 30 ? currentStage2 : 29;
        int progress;
        progressWidth = progress = 240 * (distance - levelThresholds[stageIndex - 1]) / (levelThresholds[stageIndex] - levelThresholds[stageIndex - 1]);
        checkBonusEvents();
    }

    /**
     * Returns the first index from 1 whose threshold is above the value, or 30 if none is. It
     * never returns 0.
     */
    private static int stageForDistance(int value) {
        int stage = 30;
        for (int stageIndex = 1; stageIndex < 30; ++stageIndex) {

            if (value < levelThresholds[stageIndex]) {
                stage = stageIndex;
                break;
            }
        }

        return stage;
    }

    /**
     * The increment is chosen under the same mode and combo rules as the distance step. Unlike
     * that step, it is not cleared first, so when no rule applies the previous increment is added
     * again.
     */
    private static void updateSpeed() {
        if (gameMode == 5) {
            if (comboCount == 0) {
                queueTable[0][1] = specialSpeedTable[stageParams[1]][1];
            }
        } else if (gameMode == 4) {
            if (finished) {
                queueTable[0][1] = bonusSpeedTable[stageParams[1]][1];
            }
        } else if (comboCount < 3) {
            queueTable[0][1] = incrementByMode[gameMode][comboCount];
        }
        bonusScore2 += queueTable[0][1];
        // The increment builds up in bonusScore2, which is then added to score, so score grows
        // faster every tick. An increment of 3 gives bonusScore2 values of 3, 6 and 9 and score
        // values of 3, 9 and 18.
        score += bonusScore2;
        checkScoreMilestones();
    }

    private static void queueEvent(int type, int value) {
        if (eventQueue == null) {
            eventQueue = new int[5][];
        }
        if (eventQueue[type] == null) {
            eventQueue[type] = new int[10];
            for (int k = 0; k < eventQueue[type].length; ++k) {
                eventQueue[type][k] = -1;
            }
        }
        // The value goes into the first free slot. Once all ten slots of a type are used, further
        // values of that type are dropped.
        for (int k = 0; k < eventQueue[type].length; ++k) {
            if (eventQueue[type][k] == -1) {
                eventQueue[type][k] = value;
                return;
            }
        }
    }

    private static void clearPendingAction() {
        // A value of -1 matches none of the screen numbers that updateMenu checks, such as 16.
        currentScreen = -1;
    }

    private static void randomizeOffsets() {
        for (int i = 0; i < 5; ++i) {
            randomOffsets[i][0] = Utils.random(0, 2048);
            randomOffsets[i][1] = Utils.random(0, 50);
        }
    }

    // Turns the image grey band by band; amount scales brightness (4096 keeps it unchanged)
    private static void grayscaleImage(Image image, int amount) {
        Graphics g = image.getGraphics();
        // pixelBuffer must hold at least one image row; otherwise the band height is 0 and y0
        // never advances.
        int rowsPerBand = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int y0 = 0;
        while (y0 < height) {
            int y1 = y0 + rowsPerBand;
            if (y1 > height) {
                y1 = height;
            }
            // Because the area equals the width and the start offset is 0, this call is a plain
            // packed read of the band.
            shiftRgbRows(image, pixelBuffer, 0, width, 0, y0, width, y1 - y0);
            for (int p = 0; p < (y1 - y0) * width; ++p) {
                int gray;
                // The three channels are averaged and then scaled. For 0x306090 the average of 48,
                // 96 and 144 is 96, and an amount of 2048 gives 48. Alpha is discarded and the
                // grey value is written to all three channels.
                int level = (gray = ((pixelBuffer[p] & 0xFF) + (pixelBuffer[p] >> 8 & 0xFF) + (pixelBuffer[p] >> 16 & 0xFF)) / 3) * amount >> 12;
                pixelBuffer[p] = level + (level << 8) + (level << 16);
            }
            g.drawRGB(pixelBuffer, 0, width, 0, y0, width, y1 - y0, false);
            y0 = y1;
        }
    }

    private static int scaleDistance(int value) {
        if (value == 0) {
            return 0;
        }
        int scaled;
        if (isAlternate) {
            // The value has 12 fractional bits, so 40960 stands for 10. This branch gives 36, and
            // the other branch gives 91627 >> 12 = 22.
            scaled = value * 36 / 10 >> 12;
        } else {
            scaled = value * 2237 / 1000 >> 12;
        }
        return scaled;
    }
}
