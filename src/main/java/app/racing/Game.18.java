/*
 * Draws the game's menu screens and runs the simple list screens, with all state held in static
 * fields shared by every method. drawCurrentMenu picks the dialog, settings, records or generic
 * menu renderer each frame. The generic drawMenu calls prepareMenu first, then lays out a title, a
 * panel and a scrolling column of entries around the menu centre, using stateTime to time
 * slide-ins and blinking. openList sets up a list's size and cursor, and handleListInput later
 * moves that cursor from the pressedKeys bitmask, or closes the list and switches to screen 3.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int gameMode = 0;
    static boolean endingMode = false;
    static boolean firstLaunch = true;
    static byte selectedLevel;
    static byte[] saveData;
    static boolean[] unlockedFlags;
    static boolean[] newlyUnlocked;
    static int screenWidth;
    static int screenHeight;
    static SpriteSheet[] sprites;
    static byte pendingState;
    static byte subState;
    static int pressedKeys;
    static Image backgroundImage;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int frameCount;
    static int loadStep;
    static int loadTotal;
    static int scrollX;
    static int scrollY;
    static short[] stageFrames;
    /**
     * Elapsed time that the menu animations compare against: pieces slide in while it is below
     * 1000, ending texts change at the 2000, 3000 and 4000 thresholds, and blinking follows
     * stateTime % 500.
     */
    static int[] scoreTable;
    static long stateTime;
    static MenuEffect[] effects;
    static int effectCount;
    static int animationFrame;
    static int scrollOffset;
    static MenuEffect[] menuEffects;
    static int menuEffectCount;
    static int menuPhase;
    static int currentScreen;
    static boolean blinkNew;
    static int footerColor;
    static boolean waitingForKey;
    static int[] mainMenu;
    static int[] infoMenu;
    static int arrowOffset;
    static int arrowTimer;
    static int[] recordsMenu;
    static int cursorFrame;
    static int arrowDirection;
    /**
     * Menu layout used throughout: element 0 is the title, whose low 16 bits equal to 3 mean there
     * is no title, and entries run from index 1 to length-3. In each entry the low 16 bits are a
     * string id, bit 0x10000 marks it highlighted and bit 0x20000 hides it.
     */
    static int[] currentMenu;
    static int selectedItem;
    static int firstVisibleItem;
    static int visibleItemCount;
    static int itemCount;
    static int menuDelay;
    static boolean listActive;
    static boolean dialogActive;
    static int leftSoftKey;
    static int rightSoftKey;
    static int listCursor;
    static int listSize;
    static int listType;
    public static int buildNumber;

    // Draws the stage badge and the seven unlock markers of one stage; new unlocks blink.
    private static void drawStageIcons(Graphics graphics, int x, int stage, int y) {
        // The clip and all frames move together by a per-screen shift of 13 on screen 26 and -20
        // on screen 15, so the badge lines up with each screen's layout.
        int shift = 0;
        if (currentScreen == 26) {
            shift = 13;
        }
        if (currentScreen == 15) {
            shift = -20;
        }
        graphics.setClip(x + shift, 0, 240, 320);
        int column = 0;
        sprites[10].drawFrame(9, 112 + x + shift, y, 0);
        sprites[10].drawFrame(17 + stageFrames[stage], 112 + x + shift, y, 0);
        sprites[10].drawFrame(0, 112 + x + shift, y, 0);
        for (int marker = 0; marker < 7; marker++) {
            // Flags are stored seven per stage, so stage 2, marker 3 reads index 17. A new unlock
            // is hidden during the first half of each 500 ms period, but only while blinkNew is
            // set.
            if (unlockedFlags[stage * 7 + marker]
                    && (stateTime % 500L > 250L || !blinkNew || !newlyUnlocked[marker])) {
                sprites[10].drawFrame(1 + marker, 112 + x + shift, y, 0);
            }
        }
        // Resets the clip to the full 240x320 screen so later drawing is not cut to this icon
        // strip.
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawMenuScreen(Graphics graphics) {
        drawMenu(graphics, true);
    }

    private static void drawMenu(Graphics graphics, boolean clearBackground) {
        // Runs before any layout, because itemCount, visibleItemCount and the menu centre read
        // below depend on the current menu state.
        prepareMenu();
        // While waiting for a key in phase 0, only the footer strip with its prompt is painted and
        // the rest of the screen is left as it was.
        if (menuPhase == 0 && waitingForKey) {
            graphics.setColor(footerColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].drawFrame(graphics, 14, 120, 305, 0);
            sprites[1].drawString(getString(109), 120, 312, 3);
            return;
        }
        if (clearBackground) {
            if (currentMenu != mainMenu) {
                graphics.drawImage(backgroundImage, 0, 0, 20);
            } else {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(1181765);
                graphics.fillRect(0, 0, 240, 320);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        SpriteSheet.setGraphics(graphics);
        int centerX = getMenuCenterX();
        int centerY = getMenuCenterY();
        sprites[1].setLineSpacing(10);
        // Each row takes the line spacing of 10, the font height and 5 pixels. With a 12-pixel
        // font that is 27, so four entries plus a title give 4*27-10+10 = 108, and the list starts
        // 54 pixels above centreY.
        int rowHeight = sprites[1].lineSpacing + sprites[1].getLineHeight() + 5;
        int padding = 0;
        int listHeight = itemCount * rowHeight - sprites[1].lineSpacing;
        // When there are more entries than fit, the height is based only on the visible window, so
        // the panel size stays fixed while scrolling.
        if (itemCount > visibleItemCount) {
            listHeight = visibleItemCount * rowHeight - sprites[1].lineSpacing;
        }
        if ((currentMenu[0] & 0xffff) != 3) {
            listHeight += 10;
        }
        int top = centerY - listHeight / 2;
        int titleHeight = 0;
        if ((currentMenu[0] & 0xffff) != 3) {
            short[] lines = sprites[1].wrapText(getMenuString(currentMenu[0]), 100);
            // Counts title lines wrapped to 100 pixels so the panel grows to fit a title that
            // spans several lines.
            titleHeight = lines[0] * (sprites[1].lineSpacing + sprites[1].getLineHeight());
        }
        if (currentMenu == mainMenu) {
            // title pieces slide in during the first second
            int oldPalette = sprites[6].palette;
            sprites[6].setPalette(10);
            // The offsets run from -100 up to 0 during the first second. At stateTime 500 piece 30
            // is at x -50, piece 31 at x 290 and piece 32 at x 220, and all reach their resting
            // places once stateTime hits 1000.
            if (stateTime < 1000L) {
                sprites[6].drawFrame(graphics, 30, 0 + (int) ((stateTime - 1000L) / 10L), 55, 0);
                sprites[6].drawFrame(graphics, 31, 240 - (int) ((stateTime - 1000L) / 10L), 55, 0);
                if (!endingMode) {
                    sprites[6].drawFrame(graphics, 32, 120 - (int) ((stateTime - 1000L) / 5L), 320, 0);
                }
            } else {
                sprites[6].drawFrame(graphics, 30, 0, 55, 0);
                sprites[6].drawFrame(graphics, 31, 240, 55, 0);
                if (!endingMode) {
                    sprites[6].drawFrame(graphics, 32, 120, 320, 0);
                }
            }
            sprites[6].setPalette(oldPalette);
        }
        if (currentMenu == mainMenu) {
            if (endingMode) {
                if (menuEffects != null) {
                    for (int i = 0; i < menuEffectCount; i++) {
                        menuEffects[i].draw(graphics);
                    }
                }
                if (stateTime > 1000L) {
                    // Steady from 1000 to 2000, then drawn only when stateTime % 500 is at least
                    // 250. The later block draws the same text in the other half of each period,
                    // so it stays lit once menuDelay has reached zero.
                    if (stateTime <= 2000L || stateTime % 500L >= 250L) {
                        sprites[2].drawString(getString(152), 120, 145, 3);
                    }
                    if (stateTime <= 3000L && stateTime > 2000L) {
                        short[] lines = sprites[1].wrapText(getMenuString(559), 220);
                        sprites[1].drawWrapped(graphics, getMenuString(559), lines, 120, 165, 0, -1, 17);
                    }
                    if (stateTime <= 4000L && stateTime > 3000L) {
                        sprites[2].drawString(getString(521), 120, 215, 3);
                    }
                }
                drawPanel(graphics, -2, -2, listHeight + 34 + titleHeight + 60, centerY + 30, false, false);
                if (stateTime > 1000L) {
                    drawSoftKeys(graphics, 3, 29);
                }
            } else {
                drawPanel(graphics, -2, -2, listHeight + 34 + titleHeight, centerY, false, false);
            }
        } else if (currentMenu == infoMenu) {
            drawPanel(graphics, 1, 0, 240, 150, false, false);
        } else {
            drawPanel(graphics, 1, 0, listHeight + 34 + titleHeight, centerY, false, false);
        }
        if (currentMenu == mainMenu) {
            if (stateTime < 1000L) {
                // The header drops from y -50 to y 0 over the first second, for example y -25 at
                // stateTime 500.
                sprites[19].drawFrame(graphics, 0, 120, (int) (-50L + stateTime / 20L), 0);
            } else {
                sprites[19].drawFrame(graphics, 0, 120, 0, 0);
            }
        }
        // Titles and entries appear only after the one-second intro and once menuDelay has run
        // out, so the slide-in is never covered by text.
        if (menuDelay <= 0 && stateTime >= 1000L) {
            if (currentMenu == mainMenu && endingMode) {
                if (stateTime > 2000L && stateTime % 500L < 250L) {
                    sprites[2].drawString(getString(152), 120, 145, 3);
                }
                try {
                    // Unlike the first block, these keep the two later texts on screen past their
                    // one-second windows. The early return skips entries, soft keys and the
                    // version line.
                    if (stateTime > 3000L) {
                        short[] lines = sprites[1].wrapText(getMenuString(559), 220);
                        sprites[1].drawWrapped(graphics, getMenuString(559), lines, 120, 165, 0, -1, 17);
                    }
                    if (stateTime > 4000L) {
                        sprites[2].drawString(getString(521), 120, 215, 3);
                    }
                } catch (Exception e) {
                }
                return;
            }
            if ((currentMenu[0] & 0xffff) != 3) {
                int spacing = 0;
                sprites[2].setLineSpacing(10);
                byte[] title = getMenuString(currentMenu[0]);
                SpriteSheet.setGraphics(graphics);
                short[] lines = sprites[2].wrapText(title, 100);
                int titleBlockHeight = lines[0] * (sprites[2].lineSpacing + sprites[2].getLineHeight());
                // Centres the wrapped title on the list's top edge, then moves top below it with a
                // 10-pixel gap so the first row clears the title.
                int titleY = top - titleBlockHeight / 2;
                int startIndex = 0;
                sprites[2].drawWrapped(title, lines, centerX, titleY, 0, -1, 3);
                top = titleY + titleBlockHeight;
                top += 10;
            }
            int firstRowY = top + sprites[1].getLineHeight() / 2;
            int first = 1;
            int last = currentMenu.length - 3;
            int skipped = 0;
            // With scrolling, only the window starting at firstVisibleItem is walked. Without it,
            // every entry from 1 to length-3 is walked.
            if (itemCount > visibleItemCount) {
                first = firstVisibleItem;
                last = first + visibleItemCount - 1;
            }
            measureMenuWidth(1, currentMenu);
            int row = 1;
            for (int index = first; index <= last; index++) {
                int item = currentMenu[index];
                if ((item & 0x20000) != 0) {
                    // hidden entries do not take a visible row
                    if (itemCount > visibleItemCount) {
                        // Stretches the window by one for each hidden entry, so the number of rows
                        // on screen stays at visibleItemCount.
                        last++;
                    }
                } else {
                    // Uses the count of rows actually drawn, not the array index, so hidden
                    // entries leave no gaps.
                    int rowY = firstRowY + (row - 1) * rowHeight;
                    int oldPalette = sprites[8].palette;
                    if (index == selectedItem) {
                        if ((currentMenu[selectedItem] & 0x10000) != 0) {
                            sprites[8].setPalette(9);
                        }
                        // Cursor frames 5 to 8 play while cursorFrame is below 4, and frame 0 is
                        // shown after that.
                        sprites[8].drawFrame(graphics, cursorFrame < 4 ? 5 + cursorFrame : 0, centerX, rowY, 0);
                        sprites[8].setPalette(oldPalette);
                        // Right after a move, marked by arrowTimer >= 0, the arrow on the side of
                        // the move shows its pressed frame. Otherwise both arrows bob apart by
                        // arrowOffset.
                        if (arrowTimer >= 0 && arrowDirection == -1) {
                            sprites[8].drawFrame(graphics, 13, 210, rowY - (rowHeight >> 1), 0);
                        } else {
                            sprites[8].drawFrame(graphics, 9, 210, rowY - (rowHeight >> 1) - arrowOffset, 0);
                        }
                        if (arrowTimer >= 0 && arrowDirection == 1) {
                            sprites[8].drawFrame(graphics, 14, 210, rowY + (rowHeight >> 1), 0);
                        } else {
                            sprites[8].drawFrame(graphics, 10, 210, rowY + (rowHeight >> 1) + arrowOffset, 0);
                        }
                    }
                    if (index == selectedItem) {
                        // The selected label appears only once cursorFrame passes 4, after the
                        // cursor animation, in the larger font and aligned from x 21.
                        if (cursorFrame > 4) {
                            int savedPalette = sprites[1].palette;
                            if (item == 25) {
                                sprites[2].setPalette(11);
                            }
                            int labelPalette = sprites[2].palette;
                            if ((currentMenu[selectedItem] & 0x10000) != 0) {
                                sprites[2].setPalette(11);
                            }
                            sprites[2].drawString(graphics, getMenuString(item & 0xffff), 21, rowY, 6);
                            sprites[2].setPalette(labelPalette);
                            if (item == 25) {
                                sprites[2].setPalette(savedPalette);
                            }
                            // These entry ids get a lock icon, both on the selected row and on
                            // other rows.
                            if (item == 27 || item == 394 || item == 517 || item == 39 || item == 43 || item == 42
                                    || item == 58 || item == 40) {
                                drawLockIcon(graphics, 217, rowY - 8, 24);
                            }
                        }
                    } else {
                        int savedPalette = sprites[1].palette;
                        if (item == 25) {
                            sprites[1].setPalette(10);
                        }
                        sprites[1].drawString(graphics, getMenuString(item & 0xffff), 160, rowY, 10);
                        sprites[8].drawFrame(graphics, 3, 180, rowY, 0);
                        // Highlighted entries that are not selected get a coloured block behind
                        // the marker frame drawn at x 180.
                        if ((currentMenu[index] & 0x10000) != 0) {
                            graphics.setColor(12259601);
                            graphics.fillRect(169, rowY - 5, 22, 12);
                        }
                        if (item == 27 || item == 394 || item == 517 || item == 39 || item == 43 || item == 42
                                || item == 58 || item == 40) {
                            drawLockIcon(graphics, 174, rowY - 7, 20);
                        }
                        if (item == 25) {
                            sprites[1].setPalette(savedPalette);
                        }
                    }
                    row++;
                }
            }
            if (currentMenu == infoMenu) {
                sprites[5].drawFrame(graphics, 14, 120, 183, 0);
                try {
                    int textIndex = selectedItem - 1;
                    sprites[1].setLineSpacing(2);
                    // Maps the selection to its help text id as 490 + 2*index, with indexes 4 and
                    // 5 remapped to 5 and 8. For example selectedItem 5 gives index 4, then 5,
                    // then string 500. Any encoding or layout failure just leaves the text out.
                    switch (textIndex) {
                        case 4:
                            textIndex = 5;
                            break;
                        case 5:
                            textIndex = 8;
                            break;
                        default:
                            break;
                    }
                    String text = new String(getString(490 + textIndex * 2), "UTF-8");
                    short[] lines = sprites[1].wrapText(text.getBytes("UTF-8"), 220);
                    sprites[1].drawWrapped(graphics, text.getBytes("UTF-8"), lines, 120, 186, 0, -1, 17);
                } catch (Exception e) {
                }
            }
            drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
            if (currentMenu == mainMenu) {
                // label followed by the build digit
                byte[] label = getString(24);
                byte[] versionText = new byte[label.length + 1];
                System.arraycopy(label, 0, versionText, 0, label.length);
                // Adds one ASCII character after the label. buildNumber 3 gives byte 51, the digit
                // 3, so only values 0 to 9 come out as a single digit.
                versionText[label.length] = (byte) (buildNumber + 48);
                sprites[1].drawString(graphics, versionText, 2, 121, 20);
            }
        }
    }

    private static void drawCurrentMenu(Graphics graphics) {
        // A dialog takes priority over every menu, and settings menus are checked before the
        // records menu, which is checked before the generic renderer.
        if (dialogActive) {
            drawDialog(graphics);
            return;
        }
        if (isSettingsMenu(currentMenu)) {
            drawSettingsMenu(graphics);
            return;
        }
        if (currentMenu == recordsMenu) {
            drawRecordsMenu(graphics);
            return;
        }
        drawMenuScreen(graphics);
    }

    private static void drawDialogBox(Graphics graphics, int width, int height) {
        drawBox(graphics, 120, 160, width, height, 4456538, true);
    }

    private static void drawBox(Graphics graphics, int centerX, int centerY, int width, int height, int color,
            boolean translucent) {
        // Any non-zero colour, or any colour when translucent is set, gets alpha 0xa0 in its top
        // byte.
        if (color != 0 || translucent) {
            color |= 0xa0000000;
        }
        // Converts the centre to a corner. For example width 100 at centreX 120 gives left 70, and
        // the fill is inset one pixel on the top and left.
        int left = centerX - (width >> 1);
        int top = centerY - (height >> 1);
        SpriteSheet.setGraphics(graphics);
        graphics.setColor(color);
        graphics.fillRect(left + 1, top + 1, width - 1, height - 1);
        for (int border = 0; border < 3; border++) {
            switch (border) {
                case 0:
                    graphics.setColor(8080638);
                    break;
                case 1:
                    graphics.setColor(3724031);
                    break;
                case 2:
                    graphics.setColor(9915588);
                    break;
                default:
                    break;
            }
        }
    }

    // Returns the width of the widest entry label of the menu.
    private static int measureMenuWidth(int fontIndex, int[] menu) {
        int width = 0;
        try {
            int start = 0;
            int last = menu.length - 3;
            // Starts from entry 1's width, then keeps the largest width among entries 2 to
            // length-3. Any failure returns the largest width found so far, or 0.
            String label = new String(getMenuString(menu[1] & 0xffff), "UTF-8");
            width = sprites[fontIndex].stringWidth(label);
            for (int i = 2; i <= last; i++) {
                new String(getMenuString(menu[i] & 0xffff), "UTF-8");
                if (width < sprites[1].stringWidth(new String(getMenuString(menu[i] & 0xffff), "UTF-8"))) {
                    width = sprites[1].stringWidth(new String(getMenuString(menu[i] & 0xffff), "UTF-8"));
                }
            }
        } catch (Exception e) {
        }
        return width;
    }

    // Puts the value into the template text; "X" marks the place of the value.
    private static String applyTemplate(String value) {
        try {
            String template = new String(getString(207), "UTF-8");
            // With the marker first, the value comes before the rest of the template. Otherwise
            // the template's last character is dropped and the remainder goes in front of the
            // value. On any failure the value is returned unchanged.
            int markerPos = template.indexOf("X");
            if (markerPos == 0) {
                value = value.concat(template.substring(1));
            } else {
                String prefix = template.substring(0, template.length() - 1);
                value = prefix.concat(value);
            }
        } catch (Exception e) {
        }
        return value;
    }

    private static void unlockAll() {
        // Sets flag indexes 0 to 49 only.
        for (int i = 0; i < 50; i++) {
            unlockedFlags[i] = true;
        }
    }

    private static void openList(int type, int mode) {
        // Switches to screen 6 and puts the cursor on the first row before the size is worked out.
        setScreen(6);
        menuPhase = 1;
        listCursor = 0;
        listSize = 1;
        listType = type;
        if (type == 1) {
            // Type 1 starts at 1 and adds one row for each of strings 113 to 124 that is a single
            // byte equal to 42, so the result ranges from 1 to 13.
            for (int i = 0; i < 12; i++) {
                byte[] entry = getString(113 + i);
                if (entry != null && entry.length == 1 && entry[0] == 42) {
                    listSize++;
                }
            }
            return;
        }
        int size;
        // Type 0 ends with 16 rows, and every other non-1 type gets 7.
        if (type == 0) {
            listSize = 17;
            size = listSize - 1;
        } else {
            size = 7;
        }
        listSize = size;
    }

    private static void handleListInput() {
        // Either bit of 0x404 moves up and either bit of 0x1008 moves down, each clamped to 0 and
        // listSize-1. If both are held in the same frame, the two moves cancel out.
        if ((pressedKeys & 0x404) != 0) {
            listCursor--;
            if (listCursor < 0) {
                listCursor = 0;
            }
        }
        if ((pressedKeys & 0x1008) != 0) {
            listCursor++;
            if (listCursor >= listSize) {
                listCursor = listSize - 1;
            }
        }
        // Closing clears listActive before switching to screen 3, and this check runs after the
        // cursor moves in the same frame.
        if ((pressedKeys & 0x100000) != 0) {
            listActive = false;
            setScreen(3);
        }
    }
}
