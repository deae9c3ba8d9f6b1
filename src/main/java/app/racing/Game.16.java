/*
 * Runs the menu layer of a MIDP Canvas game, with all state held in shared static fields. A menu
 * is an int array: rows sit at indices 1 to length-3 and each row holds an action id in its low 16
 * bits plus flag bits above them, and the last two slots hold the two soft-key action ids.
 * applyLayout installs a menu, adjusts its flags from progress data, and places the cursor and
 * scroll window. updateInput, run once per frame, reads keyState to move the cursor, track key
 * sequences and start activations, which reach handleAction either at once or after a countdown in
 * counterG. handleAction always ends by setting flagR, which re-opens input handling.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import jukebox.GameCore;

public final class Game extends Canvas implements Runnable {
    static int phase = 0;
    static boolean paused = false;
    static long clockMark;
    static boolean[] checkedFlags;
    static boolean[] cellFlags;
    static boolean[] achievedFlags;
    static boolean gameOver;
    static int tick;
    static int animFrame;
    static int levelIndex;
    static int selectedLevel;
    static SpriteSet[] sprites;
    static int cameraX;
    static int levelNum;
    static byte lives3;
    static byte difficulty4;
    static byte gameMode;
    static boolean optionFlag;
    static long elapsedTime;
    static long cash;
    static long bonusPoints2;
    static byte cursorDirection;
    static int keyState;
    static Graphics screenGraphics;
    static Image backBuffer;
    static int titleFrame;
    static int dirtyFlags2;
    static short[] charWidths;
    static int[] fillColors;
    static long countdown;
    static long frameDelta;
    static int hoverSlot;
    static int menuAdTimer;
    static short activeLayer;
    static Actor[] buttons;
    static int menuSprite;
    static int spawn1;
    static int spawn2;
    static int enemyCount2;
    static int spawn4;
    static int spawn6;
    static int spawn7;
    static int spawn8;
    static int spawn9;
    static int screenId;
    static boolean needsRedraw;
    static int difficulty3;
    static boolean blankBackground;
    static int panelColor;
    static int delayTicks;
    static int menuMode;
    static final int[] speedTableA;
    static final int[] downSequence;
    static byte shadowA;
    static byte downStep;
    static boolean cheatEnabled;
    static byte blinkTimer;
    static byte pulseTimer;
    static boolean flipY;
    static int[] mainMenu;
    static int[] altMenu;
    static int[] helpMenu;
    static int[] lookupG;
    static int dragDir;
    static int[] bufferA;
    static int[] bufferB;
    static int[] lookupD;
    static int[] lookupH;
    static int[] lookupI;
    static int[] aboutMenu;
    static int[] creditsMenu;
    static int[] levelsMenu;
    static int[] lookupM;
    static int[] lookupN;
    static int[] altSlots;
    static int[] exitMenu;
    static int cursorRow;
    static int dragTarget;
    /**
     * Menu now shown; applyLayout sets it, and the cursor, scroll and button fields below all
     * index into it.
     */
    static int[] currentMenu;
    /**
     * Cursor index into currentMenu; for bufferA it is instead a two-digit grid cell from 0 to 99,
     * with tens as row and units as column.
     */
    static int counterA;
    static int counterB;
    /**
     * Index of the first row in the scroll window; updateScroll sets it, and it is 1 when every
     * visible row fits.
     */
    static int counterC;
    /**
     * Per-row values for the first 14 rows; the cursor row climbs by 2 up to 12 and the other rows
     * fall by 2 while positive.
     */
    static int[] cooldowns;
    /**
     * Number of visible rows the panel can hold, taken from getPanelType; updateScroll reads it.
     */
    static int greyOutMenu;
    /**
     * Activation countdown: selecting a row sets it to 500, and updateInput lowers it by
     * frameDelta each frame until the row's action fires.
     */
    static int counterE;
    static int counterF;
    static int counterG;
    /**
     * Gate for updateInput: while false, the cursor row's action is dispatched each frame instead
     * of keys being read; handleAction sets it back to true.
     */
    static boolean flagR;
    /**
     * When set, the back actions in handleAction skip raising flagT for exitMenu.
     */
    static boolean adShown;
    /**
     * While set, applyLayout does not restart tune 12 on the main menu; it is cleared after each
     * main-menu layout.
     */
    static boolean flagT;
    /**
     * Soft-key action ids taken from the last two slots of currentMenu; the value 3 means no
     * action and no label.
     */
    static int buttonA;
    static int buttonB;
    static Image logoImage;
    static byte[] dataBuffer;
    static int[] fillValues;
    public static int digitValue;
    public static String fullVersionUrlKey;
    public static String currentUrl;

    /**
     * Installs a menu: sets flag bits from progress state, then sets the cursor (counterA), the
     * visible and selectable counts, scroll and soft keys, and marks the screen dirty. Callers
     * pass the preferred cursor row as selection.
     */
    private static void applyLayout(int[] menu, int selection) {
        cursorRow = 8;
        dragTarget = 0;
        // Clears both 0x80000 and 0x10000 on entry 58, so it counts as selectable and handleAction
        // accepts it.
        if (menu == bufferB) {
            menu[indexOfEntry(menu, 58)] &= ~0x90000;
        }

        if (menu == mainMenu) {
            // flagT is set by the back actions in handleAction, so coming back from a sub-menu
            // keeps the tune that is playing. hoverSlot is reset only when the tune restarts.
            if (!SoundManager.isPrepared(12) && !flagT) {
                hoverSlot = -1;
                SoundManager.stopAll();
                SoundManager.play(12, 1);
            }

            flagT = false;
            int entry29 = indexOfEntry(menu, 29);
            int entry509 = indexOfEntry(menu, 509);
            int entry27 = indexOfEntry(menu, 27);
            // charWidths[0] decides which set of entries is visible: when it is 0, entries 29 and
            // 27 are hidden and 509 is shown, and the reverse otherwise. A requested selection of
            // 1 is moved to whichever of 509 or 29 stays visible.
            if (charWidths[0] == 0) {
                if (entry29 >= 0) {
                    menu[entry29] |= 0x20000;
                }

                if (entry27 >= 0) {
                    menu[entry27] |= 0x20000;
                }

                if (entry509 >= 0) {
                    menu[entry509] &= ~0x20000;
                    if (selection == 1) {
                        selection = entry509;
                    }
                }
            } else {
                if (entry27 >= 0) {
                    menu[entry27] &= ~0x20000;
                }

                if (entry509 >= 0) {
                    menu[entry509] |= 0x20000;
                }

                if (entry29 >= 0) {
                    menu[entry29] &= ~0x20000;
                    if (selection == 1) {
                        selection = entry29;
                    }
                }
            }
        } else if (menu == lookupN) {
            // These lookups are not checked for -1, so lookupN must contain all four ids or the
            // array access below throws.
            int entry27 = indexOfEntry(menu, 27);
            int entry40 = indexOfEntry(menu, 40);
            int entry43 = indexOfEntry(menu, 43);
            int entry47 = indexOfEntry(menu, 47);
            menu[entry27] &= ~0x20000;
            menu[entry40] &= ~0x20000;
            menu[entry43] &= ~0x20000;
            menu[entry47] &= ~0x20000;
            // Entry 47 always stays visible; entries 27, 40 and 43 are shown only in gameMode 9.
            if (gameMode != 9) {
                menu[entry27] |= 0x20000;
                menu[entry40] |= 0x20000;
                menu[entry43] |= 0x20000;
            }
        } else if (menu == altMenu) {
            // Each of the 5 groups owns four consecutive cellFlags; for example, group 2 checks
            // cells 8 to 11. The group's entry, whose id is fillValues[group], is enabled only
            // when all four are true.
            for (int group = 0; group < 5; ++group) {
                int entry;
                if ((entry = indexOfEntry(menu, fillValues[group])) >= 0) {
                    boolean complete = true;
                    for (int cell = 0; cell < 4; ++cell) {
                        if (!cellFlags[group * 4 + cell]) {
                            complete = false;
                        }
                    }

                    if (complete) {
                        menu[entry] &= ~0x10000;
                    } else {
                        menu[entry] |= 0x10000;
                    }
                }
            }

            int entry521 = indexOfEntry(menu, 521);
            // Entry 521 is enabled only when charWidths[7] equals 10, which case 210 of
            // handleAction guarantees; it is assumed to be present in altMenu.
            if (charWidths[7] == 10) {
                menu[entry521] &= ~0x10000;
            } else {
                menu[entry521] |= 0x10000;
            }
        }

        currentMenu = menu;
        counterA = selection;
        counterE = 0;
        counterF = 0;

        // counterE counts visible entries, counterF the visible ones that can also be selected
        for (int row = 1; row <= currentMenu.length - 3; ++row) {
            if ((currentMenu[row] & 0x20000) == 0) {
                ++counterE;
                if ((currentMenu[row] & 0x80000) == 0) {
                    ++counterF;
                }
            }
        }

        // The loop only runs when a selectable row exists, which guarantees it ends. It moves the
        // cursor past rows that are hidden (0x20000) or unselectable (0x80000) and wraps from the
        // last row to row 1.
        if (counterF > 0) {
            while ((currentMenu[counterA] & 0xa0000) != 0) {
                ++counterA;
                if (counterA > currentMenu.length - 3) {
                    counterA = 1;
                }
            }
        }

        // Visible-row capacity must be set before updateScroll reads it.
        greyOutMenu = getPanelType();
        updateScroll();
        dirtyFlags2 = -1;
        // The soft keys are taken straight from the menu here; updateButtons is what later blanks
        // action 53 on disabled rows.
        buttonA = currentMenu[currentMenu.length - 2];
        buttonB = currentMenu[currentMenu.length - 1];
    }

    /**
     * Draws the bottom strip, y 305 to 320 on a 240-pixel-wide screen, with two text labels; note
     * that the right label comes first among the arguments. A label id of 3 is skipped.
     */
    private static void drawFooter(Graphics graphics, int rightLabel, int leftLabel) {
        int savedFont;
        // On a blank background the strip is drawn only when screenId is not 14, but the font is
        // still saved so that the labels can restore it.
        if (blankBackground) {
            savedFont = sprites[1].lastFont;
            if (screenId != 14) {
                graphics.setColor(panelColor);
                graphics.fillRect(0, 305, 240, 15);
                sprites[5].draw(graphics, 14, 120, 305, 0);
            }
        } else {
            graphics.setColor(panelColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].draw(graphics, 14, 120, 305, 0);
            savedFont = sprites[1].lastFont;
        }

        if (leftLabel != 3) {
            sprites[1].drawText(graphics, textBytes(leftLabel), 5, 320, 36);
        }

        if (rightLabel != 3) {
            sprites[1].drawText(graphics, textBytes(rightLabel), 235, 320, 40);
        }

        // Restores the font read before the labels, so the drawText calls leave sprites[1] as they
        // found it.
        sprites[1].setFont(savedFont);
    }

    /**
     * Gives the visible-row capacity for currentMenu: 4 for mainMenu, altMenu and bufferB; 9 or 6
     * for lookupN depending on gameMode; 100 for any other menu, so those menus never scroll
     * unless they have more than 100 visible rows.
     */
    private static int getPanelType() {
        if (currentMenu == mainMenu || currentMenu == altMenu || currentMenu == bufferB) {
            return 4;
        } else if (currentMenu == lookupN) {
            if (gameMode == 9) {
                return 9;
            }
            return 6;
        } else {
            return 100;
        }
    }

    /**
     * Returns 176 for list panels and 120 for everything else, mainMenu and bufferB included.
     */
    private static int getRowHeight() {
        if (currentMenu != mainMenu && currentMenu != bufferB) {
            return isListPanel(currentMenu) ? 176 : 120;
        } else {
            return 120;
        }
    }

    private static int getPanelWidth() {
        if (currentMenu == mainMenu) {
            return 200;
        } else if (currentMenu == bufferB) {
            return 180;
        } else if (currentMenu == lookupN) {
            return 166;
        } else if (currentMenu == altMenu) {
            return 106;
        } else {
            return 160;
        }
    }

    /**
     * List panels stop at their ends when the cursor moves, while other menus wrap around; see the
     * moves in updateInput.
     */
    private static boolean isListPanel(int[] menu) {
        return menu == lookupG || menu == lookupD || menu == altSlots || menu == levelsMenu || menu == lookupM || menu == lookupI || menu == creditsMenu || menu == aboutMenu || menu == lookupH || menu == exitMenu;
    }

    /**
     * Text for a menu id. Ids 44, 43 and 42 get a suffix of text 32 or 33 chosen by a setting;
     * note that 43 maps true to 33, the reverse of the other two. Id 106 builds a longer composite
     * text.
     */
    private static byte[] loadText(int textId) {
        if (textId == 44) {
            return concatBytes(textBytes(textId), textBytes(SoundManager.musicEnabled ? 32 : 33));
        } else if (textId == 43) {
            return concatBytes(textBytes(textId), textBytes(needsRedraw ? 33 : 32));
        } else if (textId == 42) {
            return concatBytes(textBytes(textId), textBytes(optionFlag ? 32 : 33));
        } else if (textId == 106) {
            // Side effect: opening text 106 copies cash into elapsedTime.
            elapsedTime = cash;

            try {
                StringBuffer buffer;
                String separator;
                // With a nonzero clockMark the message gets a header line and a formatted score,
                // followed by a blank line; otherwise it starts with text 562 and a single
                // newline.
                if (clockMark != 0L) {
                    String header = new StringBuffer().append(new String(textBytes(105), "UTF-8")).append("\n").toString();
                    buffer = new StringBuffer().append(header).append(new String(textBytes(144), "UTF-8")).append(" ")
                            .append(adjustText(formatScore(clockMark)));
                    separator = "\n\n";
                } else {
                    buffer = new StringBuffer().append(new String(textBytes(562), "UTF-8"));
                    separator = "\n";
                }

                // If any UTF-8 conversion throws, the catch falls through and plain text 106 is
                // returned.
                String prefix = buffer.append(separator).toString();
                return new StringBuffer().append(prefix).append(new String(textBytes(106), "UTF-8")).toString().getBytes("UTF-8");
            } catch (Exception e) {
            }
        }

        return textBytes(textId);
    }

    /**
     * Reloads the soft keys from the menu's last two slots. On a disabled row (0x10000), action
     * 53, which activates the row, becomes 3, so that key shows no label and does nothing.
     */
    private static void updateButtons() {
        buttonA = currentMenu[currentMenu.length - 2];
        buttonB = currentMenu[currentMenu.length - 1];
        if ((currentMenu[counterA] & 0x10000) != 0) {
            if (buttonA == 53) {
                buttonA = 3;
            }

            if (buttonB == 53) {
                buttonB = 3;
            }
        }
    }

    /**
     * Centres the window on the cursor. Visible rows are counted up to half the capacity above the
     * cursor and again below it. When the rows below run short, the top moves up by the shortfall,
     * so the window stays full at the end of the list.
     */
    private static void updateScroll() {
        // Example with capacity 4 (half 2), ten visible rows and cursor at 10: above counts rows 9
        // and 8, so top is 8. Below counts only row 10, so below is 1, and the first row is 8 - (2
        // - 1) = 7, which shows rows 7 to 10.
        int half = greyOutMenu / 2;
        if (counterE > greyOutMenu) {
            int above = 0;
            int row;
            for (row = counterA - 1; row > 0 && above < half; --row) {
                if ((currentMenu[row] & 0x20000) == 0) {
                    ++above;
                }
            }

            int top = row + 1;
            int below = 0;
            // With an odd capacity the count below starts one past the cursor, so the cursor row
            // itself fills the odd slot.
            for (int next = counterA + greyOutMenu % 2; next <= currentMenu.length - 3 && below < half; ++next) {
                if ((currentMenu[next] & 0x20000) == 0) {
                    ++below;
                }
            }

            int first;
            if ((first = top - (half - below)) != counterC) {
                counterC = first;
            }
            return;
        }

        // Everything fits, so the window starts at the first row.
        counterC = 1;
    }

    /**
     * Per-frame menu input. Nothing happens until countdown reaches 1000. While no activation is
     * pending and flagR is true, keys are read; otherwise the countdown runs down and the cursor
     * row's action fires.
     */
    private static void updateInput() {
        if (countdown < 1000L) {
            return;
        }

        if (counterG <= 0 && flagR) {
            if (blinkTimer > 0) {
                --blinkTimer;
            }

            if (pulseTimer > 0) {
                --pulseTimer;
            }

            // key sequences entered on the main menu
            if (currentMenu == mainMenu) {
                // speedTableA and downSequence hold key masks pressed in order. A press that
                // matches one sequence moves that sequence's step on and restarts the other, and
                // any other key restarts speedTableA.
                if ((keyState & speedTableA[shadowA]) != 0) {
                    ++shadowA;
                    downStep = 0;
                    if (shadowA == speedTableA.length) {
                        // Completing the first sequence toggles cheatEnabled and starts blinkTimer
                        // only when the toggle turns it on.
                        cheatEnabled = !cheatEnabled;
                        shadowA = 0;
                        if (cheatEnabled) {
                            blinkTimer = 60;
                        }
                    }
                } else if ((keyState & downSequence[downStep]) != 0) {
                    ++downStep;
                    shadowA = 0;
                    if (downStep == downSequence.length) {
                        // Completing the second sequence calls unlockAllSlots and starts
                        // pulseTimer.
                        unlockAllSlots();
                        downStep = 0;
                        pulseTimer = 60;
                    }
                } else if (keyState != 0) {
                    shadowA = 0;
                }
            }

            int previousA = counterA;
            int previousB = counterB;
            // The bufferA grid has 8 columns per tens row; the up and down keys move the cursor by
            // 10, modulo 100.
            if (currentMenu == bufferA) {
                if ((keyState & 0x101) != 0) {
                    // Adding 90 modulo 100 is a step of -10 that wraps: for example, 5 becomes 95.
                    counterA = (counterA + 90) % 100;
                } else if ((keyState & 0x4002) != 0) {
                    counterA = (counterA + 10) % 100;
                } else if ((keyState & 0x404) != 0) {
                    // Adding 99 is a step of -1. When the column wraps to 9, 8 is added to land on
                    // column 7 of the same row: 20 becomes 19 and then 27, and 0 becomes 99 and
                    // then 7.
                    counterA = (counterA + 99) % 100;
                    if (counterA % 10 == 9) {
                        counterA += 8;
                        counterA %= 100;
                    }
                } else if ((keyState & 0x1008) != 0) {
                    // A step of +1 that turns the column into 8 goes back to column 0 of the same
                    // row: 27 becomes 28 and then 20.
                    counterA = (counterA + 1) % 100;
                    if (counterA % 10 == 8) {
                        counterA -= 8;
                    }
                }
            } else if (counterF > 0) {
                for (int row = 0; row < 14; ++row) {
                    if (row != counterA && cooldowns[row] > 0) {
                        cooldowns[row] -= 2;
                    } else if (row == counterA && cooldowns[row] < 12) {
                        cooldowns[row] += 2;
                    }
                }

                // A new up or down press is only taken while dragDir is negative. Setting dragDir
                // to 0 makes the step further down run in this same call.
                if ((keyState & 0x101) != 0) {
                    if (dragDir < 0) {
                        dragTarget = -1;
                        dragDir = 0;
                    }
                } else if ((keyState & 0x4002) != 0 && dragDir < 0) {
                    dragTarget = 1;
                    dragDir = 0;
                }
            }

            // The soft keys are checked first, so only one of a soft key, the select key or a grid
            // selection is acted on per frame.
            if ((keyState & 0x100000) != 0) {
                if (buttonA != 3) {
                    handleAction(buttonA);
                }
            } else if ((keyState & 0x80000) != 0) {
                if (buttonB != 3) {
                    handleAction(buttonB);
                }
            } else if ((keyState & 0x810) != 0) {
                dirtyFlags2 |= 0x20;
                // Disabled rows (0x10000) ignore the select key, apart from the dirty mark already
                // set.
                if ((currentMenu[counterA] & 0x10000) == 0) {
                    if (currentMenu == bufferA) {
                        logoImage = null;
                        // Grid cell to level: tens times 7 plus units. For example, cell 23 gives
                        // levelIndex 17 and difficulty3 17 / 7 = 2.
                        levelIndex = counterA / 10 * 7 + counterA % 10;
                        difficulty3 = counterA / 10;
                        flagR = false;
                        difficulty3 = levelIndex / 7;
                        gameMode = 9;
                        initActionTimer();
                        setGameState(13);
                    } else if (counterF > 0 && counterG <= 0) {
                        switch (currentMenu[counterA]) {
                            case 6:
                            case 8:
                            case 9:
                            case 12:
                            case 15:
                            case 18:
                            case 25:
                            case 30:
                            case 35:
                            case 36:
                            case 37:
                            case 44:
                            case 46:
                            case 47:
                                flagR = false;
                                handleAction(currentMenu[counterA]);
                                break;
                            default:
                                if (currentMenu[counterA] != 27 && currentMenu[counterA] != 40 && currentMenu[counterA] != 39 && currentMenu[counterA] != 394
                                        && currentMenu[counterA] != 43 && currentMenu[counterA] != 42 && currentMenu[counterA] != 58 && currentMenu[counterA] != 517) {
                                    counterG = 500;
                                }
                                break;
                        }
                    }
                }
            }

            // The step runs only in the call in which a press set dragDir to 0; the decrement
            // below then brings it back to -1.
            if (dragDir == 0) {
                if (dragTarget == 1) {
                    do {
                        ++counterA;
                        if (counterA > currentMenu.length - 3) {
                            // Moving down skips rows flagged 0x100000, 0x80000 or 0x20000. Past
                            // the end, a list panel stays on the last row, while other menus wrap
                            // to row 1.
                            counterA = isListPanel(currentMenu) ? counterA - 1 : 1;
                        }
                    } while ((currentMenu[counterA] & 0x1a0000) != 0);

                    updateScroll();
                } else if (dragTarget == -1) {
                    do {
                        --counterA;
                        if (counterA <= 0) {
                            // Moving up mirrors moving down: before row 1, a list panel stays on
                            // the first row, while other menus wrap to the last row.
                            counterA = isListPanel(currentMenu) ? counterA + 1 : currentMenu.length - 3;
                        }
                    } while ((currentMenu[counterA] & 0x1a0000) != 0);

                    updateScroll();
                }

                // A cursor move resets cursorRow to 5 and sets dirty bit 0x20.
                if (previousA != counterA || previousB != counterB) {
                    cursorRow = 5;
                    dirtyFlags2 |= 0x20;
                }
            }

            if (dragDir >= 0) {
                --dragDir;
            }
            return;
        }

        // Runs while an activation is pending or flagR is false. Once the countdown ends, or
        // immediately when flagR is false, the cursor row's action runs; handleAction sets flagR
        // back, which ends the repeat.
        counterG = (int) (counterG - frameDelta);
        if (counterG <= 0 || !flagR) {
            handleAction(currentMenu[counterA]);
        }
    }

    /**
     * Resets the clip to the full 240 by 320 screen first, so a clip left by earlier drawing
     * cannot cut off the footer strip.
     */
    private static void drawCaption(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(panelColor);
        graphics.fillRect(0, 305, 240, 15);
        sprites[5].draw(graphics, 14, 120, 305, 0);
        sprites[1].drawTextBuffered(textBytes(109), 120, 312, 3);
    }

    /**
     * Stops all sound and resets the game, then moves to menu state 8 and game state 26.
     */
    private static void restart() {
        SoundManager.stopAll();
        resetGame();
        setMenuState(8);
        setGameState(26);
    }

    /**
     * Runs one menu action id. Ids carrying 0x10000 (disabled) return before anything changes,
     * flagR included; every other id, known or unknown, ends with flagR set to true.
     */
    private static void handleAction(int action) {
        if ((action & 0x10000) != 0) {
            return;
        }

        switch (action & 0xffff) {
            case 1:
                popScreen();
                dataBuffer = null;
                if (currentMenu == bufferA) {
                    try {
                        startPage(new StringBuffer().append(new String(textBytes(144), "UTF-8")).append(" ")
                                .append(formatScoreOptions(1000000L, false)).toString().getBytes("UTF-8"), false);
                    } catch (Exception e) {
                    }
                }
                break;
            case 2:
            case 6:
            case 12:
            case 15:
            case 18:
            case 21:
            case 52:
                // Back actions: leaving altMenu, bufferB, lookupI, or exitMenu when adShown is
                // false, sets flagT so the main menu keeps its tune.
                if (currentMenu == altMenu || currentMenu == bufferB) {
                    flagT = true;
                    flagR = false;
                }

                if (currentMenu == exitMenu && !adShown || currentMenu == lookupI) {
                    flagT = true;
                }

                popScreen();
                break;
            case 5:
                if (gameMode == 9 && blankBackground) {
                    difficulty4 = lives3;
                }

                setGameState(1);
                break;
            case 8:
                optionFlag = true;
                setScreen(lookupH);
                break;
            case 9:
                optionFlag = false;
                setScreen(lookupH);
                break;
            case 11:
                if (gameMode == 9 && blankBackground) {
                    difficulty4 = lives3;
                }

                menuMode = 1;
                setGameState(1);
                break;
            case 14:
                if (gameMode == 9 && blankBackground) {
                    difficulty4 = lives3;
                }

                SoundManager.stopAll();
                setGameState(31);
                break;
            case 17:
                // Clamps lives3 down to difficulty4 before moving to state 13.
                if (lives3 > difficulty4) {
                    lives3 = difficulty4;
                }

                setGameState(13);
                delayTicks = 9;
                break;
            case 20:
                popScreen();
                dataBuffer = textBytes(59);
                break;
            case 22:
                SoundManager.musicEnabled = true;
                SoundManager.sfxEnabled = true;
                GameCore.setSoundEnabled(true);
                resetScreenStack();
                setGameState(1);
                break;
            case 23:
                SoundManager.musicEnabled = false;
                SoundManager.sfxEnabled = false;
                GameCore.setSoundEnabled(false);
                resetScreenStack();
                setGameState(1);
                break;
            case 25:
                currentUrl = fullVersionUrlKey;
                break;
            case 26:
                System.out.println(new StringBuffer().append("Trials: ").append(digitValue).append(" TimeRemaining: ").append(bonusPoints2).toString());
                // Goes on to initLevel3 when digitValue is positive, or when it is 0 and
                // bonusPoints2 is strictly between 0 and 90000; otherwise it moves to state 31.
                // For example, digitValue 0 with bonusPoints2 90000 goes to state 31.
                if (digitValue <= 0 && (digitValue != 0 || bonusPoints2 >= 90000L || bonusPoints2 <= 0L)) {
                    setGameState(31);
                    break;
                }

                initLevel3();
                break;
            case 29:
                gameMode = 9;
                SoundManager.stopAll();
                logoImage = null;
                // Levels 28 to 48 move up by 21 (30 becomes 51), and the tier, level / 7, is
                // capped at 7.
                if (selectedLevel >= 28 && selectedLevel < 49) {
                    selectedLevel += 21;
                }

                difficulty3 = selectedLevel / 7;
                if (difficulty3 > 7) {
                    difficulty3 = 7;
                }

                initActionTimer();
                levelIndex = selectedLevel;
                setGameState(13);
                break;
            case 30:
                setScreen(bufferB);
                break;
            case 34: {
                gameMode = 10;
                SoundManager.stopAll();
                // highest is the last slot among the first 7 charWidths entries with a positive
                // value. The level is that many tiers of 7 drawn by randomInt, plus an offset from
                // randomInt(6), and difficulty3 gets the tier back by dividing by 7.
                int highest = 0;
                for (int slot = 0; slot < 7; ++slot) {
                    if (charWidths[slot] > 0) {
                        highest = slot;
                    }
                }

                int level = randomInt(6) + randomInt(highest + 1) * 7;
                difficulty3 = level / 7;
                initActionTimer();
                levelIndex = level;
                setGameState(13);
                break;
            }
            case 35:
                setupMode(0, 35);
                break;
            case 36:
                setupMode(1, 36);
                break;
            case 37:
                setScreen(exitMenu);
                break;
            case 41:
                popScreen();
                dirtyFlags2 = -1;
                break;
            case 44:
                // Music and effects flip together; GameCore is told sound is on if either flag is
                // on after the flip.
                SoundManager.musicEnabled = !SoundManager.musicEnabled;
                SoundManager.sfxEnabled = !SoundManager.sfxEnabled;
                GameCore.setSoundEnabled(SoundManager.musicEnabled || SoundManager.sfxEnabled);
                if (SoundManager.musicEnabled) {
                    SoundManager.play(4, 1);
                    break;
                }

                SoundManager.stopAll();
                break;
            case 47:
                if (blankBackground) {
                    setScreen(levelsMenu);
                    break;
                }

                applyLayout(mainMenu, 1);
                setGameState(3);
                break;
            case 53:
                // Soft-key form of the select key: this repeats the choice made in updateInput
                // among acting at once, starting the 500 countdown and ignoring the id.
                if (counterF > 0 && counterG <= 0) {
                    switch (currentMenu[counterA]) {
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 15:
                        case 18:
                        case 25:
                        case 30:
                        case 35:
                        case 36:
                        case 37:
                        case 44:
                        case 46:
                        case 47:
                            flagR = false;
                            handleAction(currentMenu[counterA]);
                            break;
                        default:
                            if (currentMenu[counterA] != 27 && currentMenu[counterA] != 40 && currentMenu[counterA] != 39 && currentMenu[counterA] != 394
                                    && currentMenu[counterA] != 43 && currentMenu[counterA] != 42 && currentMenu[counterA] != 58 && currentMenu[counterA] != 517) {
                                counterG = 500;
                            }
                            break;
                    }
                }
                break;
            case 56:
                if (currentMenu == bufferA) {
                    setScreen(helpMenu);
                    break;
                }

                popScreen();
                break;
            case 107:
                // With gameOver set, cameraX equal to 7 and lives left, play goes on to state 13.
                // Otherwise the level is rebuilt from levelIndex and state 16 starts.
                if (gameOver && cameraX == 7 && lives3 > 0) {
                    setGameState(13);
                    delayTicks = 9;
                    if (gameMode == 9) {
                        difficulty4 = lives3;
                        elapsedTime = cash;
                    }
                    break;
                }

                if (gameMode == 9) {
                    // In gameMode 9, spent lives are reset to 3 when stored back into difficulty4.
                    difficulty4 = lives3 <= 0 ? (byte) 3 : lives3;
                }

                elapsedTime = cash;
                initActionTimer();
                startLevel(levelIndex);
                setGameState(16);
                elapsedTime = cash;
                break;
            case 108:
                if (gameMode == 9) {
                    difficulty4 = lives3 <= 0 ? (byte) 3 : lives3;
                }

                elapsedTime = cash;
                setGameState(1);
                break;
            case 210:
                // Marks every checkedFlags entry and sets every charWidths entry to 10, which also
                // meets the charWidths[7] == 10 test that enables entry 521 in altMenu, then opens
                // the bufferA grid.
                for (int i = 0; i < checkedFlags.length; ++i) {
                    checkedFlags[i] = true;
                }

                for (int i = 0; i < charWidths.length; ++i) {
                    charWidths[i] = 10;
                }

                elapsedTime = 50000000L;
                setScreen(bufferA);
                break;
            case 392: {
                gameMode = 3;
                SoundManager.stopAll();
                int tier;
                if ((tier = randomInt(4)) == 4) {
                    tier = 7;
                }

                difficulty3 = tier;
                initActionTimer();
                levelIndex = tier * 7;
                setGameState(13);
                break;
            }
            case 393: {
                gameMode = 0;
                SoundManager.stopAll();
                int tier;
                if ((tier = randomInt(4)) == 4) {
                    tier = 7;
                }

                difficulty3 = tier;
                levelIndex = tier * 7;
                initActionTimer();
                setGameState(13);
                break;
            }
            case 396: {
                gameMode = 1;
                SoundManager.stopAll();
                int tier;
                if ((tier = randomInt(4)) == 4) {
                    tier = 7;
                }

                difficulty3 = tier;
                levelIndex = tier * 7;
                initActionTimer();
                setGameState(13);
                break;
            }
            case 397: {
                gameMode = 2;
                SoundManager.stopAll();
                int tier;
                if ((tier = randomInt(4)) == 4) {
                    tier = 7;
                }

                difficulty3 = tier;
                levelIndex = tier * 7;
                initActionTimer();
                setGameState(13);
                break;
            }
            case 398: {
                gameMode = 5;
                SoundManager.stopAll();
                int tier;
                if ((tier = randomInt(4)) == 4) {
                    tier = 7;
                }

                difficulty3 = tier;
                levelIndex = tier * 7;
                initActionTimer();
                setGameState(13);
                break;
            }
            case 512:
                needsRedraw = false;
                setGameState(30);
                break;
            case 513:
                needsRedraw = true;
                setGameState(30);
                break;
            case 521:
                flipY = true;
                if (flipY) {
                    gameMode = 8;
                    SoundManager.stopAll();
                    int tier;
                    if ((tier = randomInt(4)) == 4) {
                        tier = 7;
                    }

                    difficulty3 = tier;
                    initActionTimer();
                    levelIndex = tier * 7;
                    setGameState(13);
                }
                break;
            default:
                break;
        }

        // Re-opens normal input in updateInput; this runs for every action that was not disabled,
        // including ones that cleared flagR just before being dispatched.
        flagR = true;
    }
}
