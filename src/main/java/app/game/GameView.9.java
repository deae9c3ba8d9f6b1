/*
 * Draws several screens of a GameCanvas game and its weather effects, with all methods sharing
 * static state. On each call a screen method checks isNewGame or its dirtyFlags2 entry; when
 * either is set it paints the static parts once and clears the flag, and on every call it redraws
 * the header, blinking markers and selector and reacts to keyState. hiScores holds the selected
 * row of each screen, indexed by currentIndex, and entry 0 is used by the main menu. The weather
 * code runs in three steps: initParticles seeds the particle and splash arrays, updateEffect picks
 * the effect type and intensity from the player's track position, and drawEffects projects, moves
 * and respawns the particles.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so the screen methods and the effect methods all read and write one
 * shared set of values rather than per-instance state.
 */
public final class GameView extends GameCanvas implements Runnable {
    /**
     * Text ids of the main-menu rows, drawn in this order; the row whose id is 51 gets its own
     * palettes (2, or 3 when selected).
     */
    static final int[] MENU_ITEMS = {51, 52, 54, 55, 73, 56, 57, 58};
    public static int lastError = -3;
    static final int[][] frameTable;
    static final int frameCount;
    /**
     * Indexed by the car in selections[0]; column 2 is a sprite index, column 4 a frame of sprite
     * 26, and column 5, when above zero, an overlay frame of sprite 9.
     */
    static final int[][] animTable;
    static Graphics screenGraphics;
    /**
     * Read by index only; the screens act when an entry is negative and ignore it otherwise.
     */
    static byte[] keyState;
    /**
     * Used for blinking: a test of frameCount2 % 10 < 5 is true on 5 of every 10 counts.
     */
    static int frameCount2;
    static int stateTimer;
    private static long lastTick;
    static int gameMode;
    static byte currentMenu;
    static boolean isNewGame;
    static Image backBuffer;
    static byte[][] menuData;
    /**
     * Holds the selected row of each screen rather than scores: hiScores[currentIndex] is the
     * highlighted option and hiScores[0] the main-menu row.
     */
    static int[] hiScores;
    /**
     * A true entry forces the screen at that index to repaint its static parts on the next call;
     * the screen clears it afterwards.
     */
    static boolean[] dirtyFlags2;
    static int currentIndex;
    static int menuCount;
    static byte[] selections;
    static int offsetX;
    static int offsetY;
    static int targetX;
    static int targetY;
    static int scrollSpeed;
    static boolean isDemo;
    /**
     * Per car: entry 0 is the palette of the car sprite and entry 1 the palette of its overlay in
     * drawPlaying.
     */
    static byte[][] stageIcons;
    /**
     * Index of the first main-menu row shown in the scrolling window.
     */
    static int bonusCount2;
    /**
     * Number of main-menu rows visible at once, capped at 9.
     */
    static int spareCounter;
    static int anchorY;
    static int panelLeft;
    static int panelTop;
    static int panelRight;
    static int panelBottom;
    static int textLeft;
    static int textTop;
    static int textRight;
    static int textBottom;
    static int lineSpacing;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static int focalLength;
    static int currentRow;
    static int cameraHeight;
    static int horizonY;
    static int cameraX;
    static int cameraShift;
    static int segmentLength;
    static byte[] segmentFlags;
    /**
     * Per projected road row (index 0 to 9 in drawEffects): the track segment, world position,
     * direction, scale and screen span used to place particles and splashes.
     */
    static int[] rowSegment;
    static int[] rowX;
    static int[] rowZ;
    static int[] rowY;
    static int[] dirX;
    static int[] dirZ;
    static int[] dirY;
    static int[] rowScale;
    static int[] rowScreenX;
    static int[] rowScreenWidth;
    static Actor player;
    static int segmentCount;
    static boolean isCheat;
    public static byte currentLevel;
    /**
     * One entry per option: -1 means no marker, 0 means a marker whose x is still to be measured,
     * and a positive value is the x at which the blinking marker is drawn.
     */
    static int[] itemYOffsets;
    static char[][] keyLetters;
    static int selectedLetterRow2;
    static int selectedLetterIndex;
    /**
     * Countdown of calls during which pressing the same key again cycles the last letter instead
     * of adding a new one.
     */
    static int finalStage;
    public static String playerName;
    /**
     * Flat triples of (value, segment, offset) that mark track positions where the weather level
     * is set.
     */
    static int[] weatherPoints;
    static int weatherPointCount;
    static int weatherLevel;
    static final int[] TEXT_COLORS;
    static final int[] BORDER_COLORS;
    /**
     * Particle x: a lateral world offset in effect 1 and a screen x in effect 2;
     * VISIBLE_PARTICLES2 is the matching height or screen y.
     */
    static int[] VISIBLE_PARTICLES;
    static int[] VISIBLE_PARTICLES2;
    static byte[] PARTICLE_COLOR_INDEX;
    static byte[] PARTICLE_MOTION;
    static byte[] PARTICLE_SPEED_Y;
    /**
     * Last row seen and the row seen before it; updateEffect compares them to notice when
     * currentRow changes.
     */
    static int CURRENT_VISIBLE_PARTICLE_IDX;
    static int VISIBLE_PARTICLE_IDX;
    /**
     * Rotation from 0 to 9 applied to the group of 15 particles that each row uses, so groups
     * shift by one row whenever currentRow changes.
     */
    static int SOME_OTHER_FLAG_OFFSET;
    /**
     * 0 means no effect, 1 means particles spread over the road rows, 2 means falling drops with
     * splashes.
     */
    static int effectType;
    /**
     * Effect intensity, set to 1–4 by updateEffect; it limits how many particles of a group are
     * active and indexes the Weather count tables.
     */
    static int SOME_COUNTER_THING;
    static int dropCount;
    static int[] spriteX;
    static int[] spriteAngle;
    static short[] spriteType;
    static short[] spriteFrame;
    static int splashCount;
    static byte[] ownedParts;
    static byte[] eventFired;
    static byte[][] ownedUpgrades;

    /**
     * Repaints the options screen fully on a new game or when its dirty flag is set, then every
     * call draws the blinking markers and selector and handles keys.
     */
    private static void drawPlaying() throws Exception {
        byte car = selections[0];
        if (isNewGame) {
            // A new game starts with the first option highlighted.
            hiScores[currentIndex] = 0;
        }
        if (isNewGame || dirtyFlags2[currentIndex]) {
            clearFrame();
            if (isNewGame) {
                for (int i = 0; i < 4; i++) {
                    itemYOffsets[i] = -1;
                }
                // Marker 0 shows when any part beyond index 0 is owned; marker 1 when any upgrade
                // beyond index 0 of any row is owned; marker 2 when any event has fired; marker 3
                // stays -1.
                for (int i = 1; i < ownedParts.length; i++) {
                    if (ownedParts[i] == 1) {
                        itemYOffsets[0] = 0;
                        break;
                    }
                }
                for (int i = 0; i < ownedUpgrades.length; i++) {
                    for (int j = 1; j < ownedUpgrades[i].length; j++) {
                        if (ownedUpgrades[i][j] == 1) {
                            itemYOffsets[1] = 0;
                            // This break ends only the inner loop, so later upgrade rows are still
                            // scanned and can only set the same value again.
                            break;
                        }
                    }
                }
                for (int i = 0; i < eventFired.length; i++) {
                    if (eventFired[i] == 1) {
                        itemYOffsets[2] = 0;
                        break;
                    }
                }
                drawPanel(screenGraphics, new StringBuffer().append(Assets.text(62)).append("\n").toString(), 13, 11, 120,
                        Assets.text(2), Assets.text(1), false, true);
                fonts[2].palette = 0;
                fonts[2].drawString(screenGraphics, playerName, 140, 20, 1);
                int frame = animTable[car][4];
                int spriteIndex = animTable[car][2];
                // The car sprite takes its palette from stageIcons; the overlay below is placed at
                // the car frame's own offset so both line up at (170, 105).
                sprites[spriteIndex].palette = stageIcons[car][0];
                sprites[spriteIndex].drawFrame(screenGraphics, 0, 170, 105, 0);
                sprites[26].drawFrame(screenGraphics, frame, 45, 60, 0);
                if (animTable[car][5] > 0) {
                    int dy = sprites[spriteIndex].offsetY(0, 0);
                    int dx = sprites[spriteIndex].offsetX(0, 0);
                    sprites[9].palette = stageIcons[car][1];
                    sprites[9].drawFrame(screenGraphics, animTable[car][5], 170 + dx, 105 + dy, 0);
                }
            }
            byte item;
            if ((item = selections[4]) >= 0) {
                int spriteIndex = Constants.itemSprites[item][1];
                // Clips the item picture to the top 279 pixels, then restores the full 240 by 320
                // clip for the rest of the screen.
                setClip(0, 0, 240, 279);
                sprites[spriteIndex].palette = 0;
                sprites[spriteIndex].drawFrame(screenGraphics, 0, -40, 270, 0);
                setClip(0, 0, 240, 320);
            }
            // Option rows start at y 145 and are 28 pixels apart, matching the marker and selector
            // positions below.
            int y = 145;
            for (int i = 0; i < Constants.optionTextIds.length; i++) {
                int palette = 1;
                if (hiScores[currentIndex] == i) {
                    palette = 0;
                }
                fonts[2].palette = palette;
                drawTextId(Constants.optionTextIds[i], 2, 80, y, 6);
                // Places the marker just after the option text using the width left in
                // Sprite.textWidth; for a width of 50 it lands at 80 + 50 + 4 = 134.
                if (itemYOffsets[i] == 0) {
                    itemYOffsets[i] = 80 + Sprite.textWidth + 4;
                }
                sprites[21].drawFrame(screenGraphics, Constants.optionIcons[i], 60, y + 2, 0);
                y += 28;
            }
            // Clearing the flag keeps this block from repainting on the next call.
            dirtyFlags2[currentIndex] = false;
            refreshDirty();
        }
        drawHeader();
        // blinking marker behind options that hold new items
        for (int i = 0; i < Constants.optionTextIds.length; i++) {
            if (itemYOffsets[i] > 0 && frameCount2 % 10 < 5) {
                sprites[21].drawFrame(screenGraphics, 24, itemYOffsets[i], 145 + i * 28 - 4, 0);
            }
        }
        // Selector y follows the selected row: row 2 gives 145 + 56 + 2 = 203.
        drawSelector(true, 10, 145 + hiScores[currentIndex] * 28 + 2 + 0, true);
        // When checkLocked returns true, the selected option index is passed on to createWarning.
        if (checkLocked(currentIndex, Constants.optionTextIds.length, 11, 12, true)) {
            createWarning(hiScores[currentIndex]);
        }
        if (keyState[19] < 0) {
            exitToMenu();
        }
    }

    /**
     * Draws the main menu as a scrolling window over MENU_ITEMS, moving the window so the selected
     * row stays visible.
     */
    private static void drawMainMenu() throws Exception {
        if (isNewGame) {
            isDemo = false;
            bonusCount2 = 0;
            // With the eight MENU_ITEMS the window holds all eight rows, so the arrows never show
            // and the scroll steps never move it.
            spareCounter = MENU_ITEMS.length > 9 ? 9 : MENU_ITEMS.length;
            resetMenu(0);
            // Jumps the scroll position to the selected row on the first call; later calls only
            // move the target.
            setScrollPos(60, 109 + (hiScores[0] - bonusCount2) * 21);
            currentMenu = 0;
            clearFrame();
            setClip(0, 0, 240, 320);
            drawMenuBackground();
            fonts[2].palette = 1;
            // Builds the title from a text resource plus the level number, then turns it back into
            // UTF-8 bytes for drawBytes.
            drawBytes(new StringBuffer().append(new String(Assets.textBytes(226), "UTF-8")).append(" ").append(currentLevel)
                    .toString().getBytes("UTF-8"), 2, 120, 10, 3);
            fonts[2].palette = 1;
            drawTextId(50, 2, 120, 87, 3);
            dirtyFlags2[currentIndex] = false;
            refreshDirty();
        }
        setClip(0, 0, 240, 320);
        setScrollTarget(60, 109 + (hiScores[0] - bonusCount2) * 21);
        drawHeader();
        // Draws only the rows inside the window; each is 21 pixels below the last, so with the
        // window starting at row 1, row 3 lands at y 151.
        for (int row = bonusCount2; row < bonusCount2 + spareCounter; row++) {
            int y = 109 + (row - bonusCount2) * 21;
            fonts[1].palette = 0;
            if (MENU_ITEMS[row] == 51) {
                fonts[1].palette = 2;
            }
            if (row == hiScores[0]) {
                fonts[1].palette = 1;
                if (MENU_ITEMS[row] == 51) {
                    fonts[1].palette = 3;
                }
                // Centres the highlight bar from its frame width: for a width of 200, dx is -22
                // and the bar is drawn at x 38.
                int dx = (sprites[21].frameWidth(0) >> 1) - 122;
                sprites[21].drawFrame(screenGraphics, 0, 60 + dx, y - 10, 0);
            }
            drawMenuText(MENU_ITEMS[row], 1, 60, y, 6, false);
            if (hasBadge(MENU_ITEMS[row])) {
                drawBadge(screenGraphics, 230, y, 10);
            }
        }
        drawSelector(true, 20, anchorY - 3, true);
        if (checkLocked(0, MENU_ITEMS.length, 11, 12, true)) {
            createWarning(hiScores[0]);
        }
        // The upper arrow shows when rows are hidden above the window, the lower one when rows are
        // hidden below.
        if (bonusCount2 > 0) {
            sprites[25].drawFrame(screenGraphics, 6, 120, 77, 2);
        }
        if (bonusCount2 + spareCounter < MENU_ITEMS.length) {
            sprites[25].drawFrame(screenGraphics, 6, 120, 281, 0);
        }
        // keep the selected row inside the visible window
        if (keyState[11] >= 0 && keyState[3] >= 0) {
            // Selection moved down: slide the window one row when it passed the last visible row,
            // or return to the top when it wrapped to row 0.
            if (keyState[12] < 0 || keyState[9] < 0) {
                if (hiScores[0] >= bonusCount2 + spareCounter && bonusCount2 + spareCounter < MENU_ITEMS.length) {
                    bonusCount2++;
                }
                if (hiScores[0] == 0) {
                    bonusCount2 = 0;
                }
            }
        } else {
            // Selection moved up: slide the window one row when it went above it, or jump to the
            // last page when it wrapped to the final row.
            if (hiScores[0] < bonusCount2 && bonusCount2 > 0) {
                bonusCount2--;
            }
            if (hiScores[0] == MENU_ITEMS.length - 1) {
                bonusCount2 = MENU_ITEMS.length - spareCounter;
            }
        }
        drawSoftKeys(null, Assets.text(1));
        if (isCheat) {
            fonts[2].palette = 0;
            drawText("CHEAT MODE", 2, 60, 10, 18);
        }
    }

    // flags: 1 minutes, 2 seconds, 4 milliseconds, 8 hundredths, 16 tenths; 0 prints the raw value
    private static String formatTime(long time, int flags) {
        // For 83456 ms: minutes 1, seconds 23, totalSeconds 83, milliseconds 456, hundredths 45,
        // tenths 4.
        int minutes = (int) (time / 60000L);
        int seconds = (int) (time % 60000L / 1000L);
        int totalSeconds = (int) (time / 1000L);
        int totalHundredths = (int) time / 10;
        int totalTenths = (int) time / 100;
        int milliseconds = (int) (time % 1000L);
        int hundredths = (int) (time % 1000L) / 10;
        int tenths = (int) (time % 1000L) / 100;
        String s = "";
        StringBuffer buffer;
        if (flags == 0) {
            buffer = new StringBuffer().append(s).append(time);
        } else {
            // Flags 1|2|4 give "01:23.456" and 1|2|8 give "01:23.45"; 4 wins over 8, and 8 wins
            // over 16.
            if ((flags & 1) != 0) {
                s = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
            }
            if ((flags & 2) != 0) {
                if ((flags & 1) != 0) {
                    s = new StringBuffer().append(s).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                } else {
                    // Without the minutes flag the seconds part is the whole count, so 2|16 gives
                    // "83.4" and 2 alone gives "83".
                    s = new StringBuffer().append("").append(totalSeconds).toString();
                }
            }
            if ((flags & 4) != 0) {
                if ((flags & 2) == 0) {
                    // Milliseconds without seconds print the raw value; hundredths or tenths
                    // without seconds print whole counts such as 8345 or 834.
                    buffer = new StringBuffer().append("").append(time);
                } else {
                    buffer = new StringBuffer().append(s).append(".")
                            .append(milliseconds < 10 ? "00" : milliseconds < 100 ? "0" : "").append(milliseconds);
                }
            } else if ((flags & 8) != 0) {
                if ((flags & 2) != 0) {
                    buffer = new StringBuffer().append(s).append(".").append(hundredths < 10 ? "0" : "").append(hundredths);
                } else {
                    buffer = new StringBuffer().append("").append(totalHundredths);
                }
            } else {
                if ((flags & 0x10) == 0) {
                    return s;
                }
                if ((flags & 2) != 0) {
                    buffer = new StringBuffer().append(s).append(".").append(tenths);
                } else {
                    buffer = new StringBuffer().append("").append(totalTenths);
                }
            }
        }
        s = buffer.toString();
        return s;
    }

    // groups digits by three and appends the currency sign
    private static String formatNumber(int n) {
        // Digits are taken from the right, with a space before each group of three: 1234567
        // becomes "1 234 567 $" and 5 becomes "5 $".
        String sign = n < 0 ? "-" : "";
        int abs = Math.abs(n);
        String digits = "";
        int rest = abs;
        int count = 0;
        while (rest >= 10) {
            int digit = rest % 10;
            digits = new StringBuffer().append(digit).append(count % 3 == 0 && rest != abs ? " " : "").append(digits).toString();
            rest /= 10;
            count++;
        }
        return new StringBuffer().append(sign).append(rest).append(count % 3 == 0 && rest != abs ? " " : "").append(digits)
                .append(" $").toString();
    }

    /**
     * Lets the player type up to 8 letters with a phone-style keypad; it leaves at once when a
     * name already exists.
     */
    private static void drawNameEntry() throws Exception {
        if (isNewGame) {
            selectedLetterRow2 = -1;
            selectedLetterIndex = -1;
            finalStage = 0;
            if (playerName != null && playerName.length() > 0) {
                // With a stored name, mode 16 goes straight to createWarning(0) and every other
                // mode returns to the menu.
                if (gameMode == 16) {
                    createWarning(0);
                    return;
                }
                exitToMenu();
                return;
            }
            playerName = new String();
            clearFrame();
            sprites[21].drawFrame(screenGraphics, 11, 120, 320, 2);
            sprites[21].drawFrame(screenGraphics, 11, 120, 0, 0);
            fonts[1].palette = 0;
            drawText(Assets.text(70), 1, 120, 90, 17);
            sprites[21].drawFrame(screenGraphics, 25, 120, 140, 0);
            fonts[1].palette = 0;
            measureText(wrapText(Assets.text(203), 1, 230), 1, 120, 240, 17);
            refreshDirty();
        }
        drawHeader();
        if (playerName.length() > 0) {
            fonts[2].measure(playerName, 0, playerName.length());
            fonts[2].palette = 1;
            // Centres the name on the 240-pixel screen, shifted 10 pixels left: a width of 60
            // gives x = 90 - 10 = 80.
            int x = (240 - Sprite.textWidth >> 1) - 10;
            String trimmed = playerName.substring(0, playerName.length() - 1);
            // the letter still being chosen blinks
            if (finalStage > 0 && frameCount2 % 10 < 5) {
                if (trimmed.length() > 0) {
                    drawText(trimmed, 2, x, 146, 20);
                }
            } else {
                drawText(playerName, 2, x, 146, 20);
            }
        }
        // The second soft key is offered only once at least one letter exists.
        drawSoftKeys(Assets.text(2), playerName.length() > 0 ? Assets.text(1) : null);
        if (finalStage > 0) {
            finalStage--;
        }
        if (keyState[18] < 0 && playerName.length() > 0) {
            createWarning(0);
        }
        // phone keypad entry: pressing the same key again in time cycles its letters
        for (int i = 0; i < 9; i++) {
            if (keyState[2 + i] >= 0) {
                continue;
            }
            // The same key within the window replaces the last letter with the next one in its
            // row, wrapping to the first after the last.
            if (i == selectedLetterRow2 && finalStage > 0) {
                selectedLetterIndex = (selectedLetterIndex + 1) % keyLetters[selectedLetterRow2].length;
                playerName = playerName.substring(0, playerName.length() - 1);
            } else if (playerName.length() < 8) {
                selectedLetterRow2 = i;
                selectedLetterIndex = 0;
            }
            // After a replacement the name is below 8 again, so cycling works even on a full name;
            // a new key on a full name adds nothing.
            if (playerName.length() < 8) {
                playerName = new StringBuffer().append(playerName).append(keyLetters[selectedLetterRow2][selectedLetterIndex]).toString();
                // Opens a 27-call window for pressing the same key again.
                finalStage = 27;
            }
            break;
        }
        // Deletes the last letter and closes the cycling window so the next key starts a fresh
        // letter.
        if (keyState[13] < 0 && keyState[5] >= 0 && playerName.length() > 0) {
            playerName = playerName.substring(0, playerName.length() - 1);
            finalStage = 0;
        }
        if (keyState[19] < 0) {
            exitToMenu();
            // Clearing the name makes the next new-game call start an empty entry instead of
            // leaving at once.
            playerName = null;
        }
    }

    /**
     * Seeds one splash: its type picks which row's position and direction arrays drawEffects
     * projects it from, and its angle (0–1024) is a fixed-point distance along that direction.
     */
    private static void initSprite(int n) {
        spriteType[n] = (short) Assets.random(0, 2);
        spriteX[n] = Assets.random(-(cameraX + 300), cameraX + 300);
        spriteAngle[n] = Assets.random(0, 1024);
        spriteFrame[n] = 0;
    }

    /**
     * Effect 1 places a particle at a random lateral offset and height; effect 2 drops it in a
     * band near the top of the screen; other effect values leave it unchanged.
     */
    private static void respawnParticle(int n) {
        if (effectType == 1) {
            VISIBLE_PARTICLES[n] = Assets.random(-800, 800);
            VISIBLE_PARTICLES2[n] = Assets.random(120, 1400);
            PARTICLE_MOTION[n] = 0;
            // Repeats the draw until the drift is non-zero, so every effect-1 particle drifts
            // sideways.
            while (PARTICLE_MOTION[n] == 0) {
                PARTICLE_MOTION[n] = (byte) Assets.random(-2, 2);
            }
            PARTICLE_SPEED_Y[n] = (byte) Assets.random(1, 4);
            PARTICLE_COLOR_INDEX[n] = (byte) Assets.random(0, TEXT_COLORS.length - 1);
            return;
        }
        if (effectType != 2) {
            return;
        }
        // faster driving slants the drops more
        int slant = 1;
        // Above 341333 the slant factor is 3, above 227555 it is 2, otherwise 1.
        if (player.speed > 341333) {
            slant = 3;
        } else if (player.speed > 227555) {
            slant = 2;
        }
        VISIBLE_PARTICLES[n] = Assets.random(0, 240);
        VISIBLE_PARTICLES2[n] = Assets.random(-100, 54);
        int fromCenter = VISIBLE_PARTICLES[n] - 120;
        // Drops drift away from the screen centre in proportion to distance: x 200 with slant 3
        // gives (80 * 3) / 80 = 3, and x 40 with slant 1 gives -1.
        PARTICLE_MOTION[n] = (byte) (fromCenter * slant / 80);
        PARTICLE_SPEED_Y[n] = 15;
        PARTICLE_COLOR_INDEX[n] = (byte) Assets.random(0, BORDER_COLORS.length - 1);
    }

    private static void respawnParticleGroup(int n) {
        // Groups of 15 sit in a ring of 135 slots: n 3 with rotation 8 starts at (11 * 15) % 135 =
        // 30, and n 9 with rotation 0 wraps to slot 0.
        int first = (n + SOME_OTHER_FLAG_OFFSET) * 15 % 135;
        for (int i = 0; i < 15; i++) {
            // Only the first intensity * 15 / 4 particles are respawned: 15 at intensity 4, 7 at
            // 2, 3 at 1.
            if (i < SOME_COUNTER_THING * 15 / 4) {
                respawnParticle(first + i);
            }
        }
    }

    private static void initParticles() {
        effectType = 0;
        // Setting both trackers to currentRow makes the first updateEffect call see no row change.
        CURRENT_VISIBLE_PARTICLE_IDX = currentRow;
        VISIBLE_PARTICLE_IDX = currentRow;
        SOME_OTHER_FLAG_OFFSET = 0;
        for (int i = 0; i < 10; i++) {
            respawnParticleGroup(i);
        }
        for (int i = 0; i < 15; i++) {
            initSprite(i);
        }
    }

    /**
     * When currentRow changes, rotates the row groups and refreshes row 9's group; then sets the
     * effect type and intensity from the weather level at the player's position.
     */
    private static void updateEffect(boolean advance) {
        if (!advance) {
            return;
        }
        CURRENT_VISIBLE_PARTICLE_IDX = currentRow;
        if (CURRENT_VISIBLE_PARTICLE_IDX != VISIBLE_PARTICLE_IDX) {
            SOME_OTHER_FLAG_OFFSET++;
            SOME_OTHER_FLAG_OFFSET %= 10;
            VISIBLE_PARTICLE_IDX = CURRENT_VISIBLE_PARTICLE_IDX;
            // After the rotation, row 9 maps to a group that has not been shown yet, so it is
            // refilled before use.
            respawnParticleGroup(9);
        }
        effectType = 0;
        if (player.segment > 0 && player.segment <= segmentCount) {
            // Track position is a linear distance: segment times segmentLength plus the offset
            // inside the segment.
            int position = player.segment * segmentLength + player.segmentOffset;
            // interpolate the weather level between the surrounding track points
            for (int k = 0; k < weatherPointCount - 1; k++) {
                int value = weatherPoints[k * 3 + 0];
                int segment = weatherPoints[k * 3 + 1];
                int offset = weatherPoints[k * 3 + 2];
                int start = segment * segmentLength + offset;
                int nextValue = weatherPoints[(k + 1) * 3 + 0];
                int nextSegment = weatherPoints[(k + 1) * 3 + 1];
                int nextOffset = weatherPoints[(k + 1) * 3 + 2];
                int end = nextSegment * segmentLength + nextOffset;
                if (position >= start && position <= end) {
                    // Linear interpolation between two points: values 100 at 0 and 200 at 1000
                    // give 100 + 600 * 100 / 1000 = 160 at position 600.
                    weatherLevel = (position - start) * (nextValue - value) / (end - start) + value;
                    if (weatherLevel >= 140) {
                        Assets.random(0, 100);
                    }
                    // A level of 155 or more selects effect 2, with intensity 3–4 from 200 upward
                    // and 1–2 below; lower levels switch the effect off.
                    if (weatherLevel >= 155) {
                        effectType = 2;
                        if (weatherLevel >= 200) {
                            SOME_COUNTER_THING = Assets.random(3, 4);
                            break;
                        }
                        SOME_COUNTER_THING = Assets.random(1, 2);
                        break;
                    }
                    effectType = 0;
                    break;
                }
            }
        }
        // Looked up on every call, so with the effect off the counts still follow the intensity
        // left from before.
        dropCount = Weather.dropCounts[SOME_COUNTER_THING];
        splashCount = Weather.splashCounts[SOME_COUNTER_THING];
    }

    /**
     * Does nothing when the effect or intensity is zero; advance decides whether particles also
     * move this call.
     */
    private static void drawEffects(Graphics graphics, boolean advance) {
        if (effectType != 0 && SOME_COUNTER_THING != 0) {
            setDefaultClip();
            if (effectType == 1) {
                int size = 5;
                for (int row = 0; row < 10; row++) {
                    // Particle size shrinks every second row: rows 0–1 get 4, rows 2–3 get 3, rows
                    // 4–5 get 2 and rows 6–9 get 1.
                    if (row % 2 == 0 && --size <= 0) {
                        size = 1;
                    }
                    int segment = rowSegment[row];
                    int worldY = rowY[row];
                    int scale = rowScale[row];
                    int screenX = rowScreenX[row];
                    int width = rowScreenWidth[row];
                    // Rows whose segment has both 0x40 and 0x80 set get no particles.
                    if ((segmentFlags[segment] & 0xC0) != 0xC0) {
                        int first = (row + SOME_OTHER_FLAG_OFFSET) * 15 % 135;
                        for (int k = 0; k < 15; k++) {
                            int particle = first + k;
                            // Projects the lateral offset with the row scale, shifted down 12
                            // bits, around the centre of the row's screen span.
                            int x = screenX + (width >> 1) + (screenX + cameraX + cameraShift + VISIBLE_PARTICLES[particle] * scale >> 12);
                            // Particles that fell to zero height or left the screen are respawned
                            // only while inside the active count; inactive ones are skipped.
                            if (VISIBLE_PARTICLES2[particle] <= 0 || x <= 0 || x >= 240) {
                                if (k >= SOME_COUNTER_THING * 15 / 4) {
                                    continue;
                                }
                                respawnParticle(particle);
                                x = screenX + (width >> 1) + (screenX + cameraX + cameraShift + VISIBLE_PARTICLES[particle] * scale >> 12);
                            }
                            int y = horizonY - ((worldY + VISIBLE_PARTICLES2[particle] + cameraHeight) * scale >> 12);
                            if (advance) {
                                // In this branch effectType is 1, so the sideways drift is always
                                // applied; height drops by five times the fall speed.
                                if (effectType != 2 || player.speed <= 50) {
                                    VISIBLE_PARTICLES[particle] += PARTICLE_MOTION[particle] * 5;
                                }
                                VISIBLE_PARTICLES2[particle] -= PARTICLE_SPEED_Y[particle] * 5;
                            }
                            // Skips points that sit exactly on the row centre or the horizon, and
                            // any outside the 240 by 320 screen.
                            if (x != screenX + (width >> 1) && y != horizonY && x >= 0 && y >= 0 && x <= 240 && y <= 320) {
                                graphics.setColor(TEXT_COLORS[PARTICLE_COLOR_INDEX[particle]]);
                                graphics.fillRect(x, y, size, size);
                            }
                        }
                    }
                }
                return;
            }
            if (effectType == 2) {
                int segment = rowSegment[0];
                // Drops are not drawn while row 0's segment has both 0xC0 bits set.
                if ((segmentFlags[segment] & 0xC0) == 0xC0) {
                    return;
                }
                for (int i = 0; i < dropCount; i++) {
                    // A drop is drawn only once it is below y 54, the bottom of its spawn band, as
                    // a line slanted by its drift.
                    if (i < dropCount && VISIBLE_PARTICLES2[i] > 54) {
                        graphics.setColor(BORDER_COLORS[PARTICLE_COLOR_INDEX[i]]);
                        int length = Assets.random(20, 25) - PARTICLE_MOTION[i];
                        graphics.drawLine(VISIBLE_PARTICLES[i], VISIBLE_PARTICLES2[i],
                                VISIBLE_PARTICLES[i] + PARTICLE_MOTION[i], VISIBLE_PARTICLES2[i] + length);
                    }
                    if (advance) {
                        VISIBLE_PARTICLES[i] += PARTICLE_MOTION[i];
                        // Fall speed grows by 2 on each advance, so drops accelerate; a drop is
                        // respawned when it leaves the screen sideways or passes y 289.
                        PARTICLE_SPEED_Y[i] += 2;
                        VISIBLE_PARTICLES2[i] += PARTICLE_SPEED_Y[i];
                        if (VISIBLE_PARTICLES[i] < 0 || VISIBLE_PARTICLES[i] > 240 || VISIBLE_PARTICLES2[i] > 289) {
                            respawnParticle(i);
                        }
                    }
                    // Splashes are handled inside the drop loop, so at most the smaller of
                    // dropCount and splashCount are shown.
                    if (i < splashCount) {
                        short type = spriteType[i];
                        int depth;
                        // Moves the chosen row's point along its direction by angle / 4096 and
                        // draws the splash only when the resulting depth is positive.
                        if ((depth = (dirZ[type] * spriteAngle[i] >> 12) + rowZ[type]) > 0) {
                            // Perspective projection: lateral and height are scaled by focalLength
                            // / depth around x 120 and the horizon.
                            int x = 120 + ((dirX[type] * spriteAngle[i] >> 12) + spriteX[i] + rowX[type]) * focalLength / depth;
                            int height = (dirY[type] * spriteAngle[i] >> 12) + rowY[type];
                            int y = horizonY - height * focalLength / depth;
                            Actor.splashSprite.drawFramePart(screenGraphics, 2, spriteFrame[i], x, y, 0);
                            if (advance) {
                                spriteFrame[i]++;
                                // Each splash shows frames 0 and 1, then is reseeded at a new
                                // place.
                                if (spriteFrame[i] == 2) {
                                    initSprite(i);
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
