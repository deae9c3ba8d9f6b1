/*
 * Runs and paints a four-stage selection menu on a MIDP canvas. updateMenu reads key bits and the
 * frame time, then moves through the stages in countE: 0 intro, 1 category list, 2 item list, 3
 * confirmation dialog. drawMenuScreen paints whichever stage countE holds. Both methods share
 * static fields: countC is the category index, countD indexes the row groupTables[countC], countF
 * is a slide offset during a scroll, countH is the intro progress, and choice is the dialog
 * selection. Item data come from gridL rows addressed by groupTables entries, and compressedData
 * holds each item's current step.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int phase2 = 0;
    /**
     * Menu stage 0 to 3, read by both methods to pick input handling and layout.
     */
    static int countE;
    /**
     * Signed slide offset in pixels. Zero means idle, positive means scrolling toward the previous
     * entry and negative toward the next.
     */
    static int countF;
    static int countC;
    /**
     * Index into groupTables[countC]. It must stay below that row's length, which is why backing
     * out of the item list resets it.
     */
    static int countD;
    static int choice;
    static int offsetX;
    static int renderFrame;
    static int arrowOffset;
    static Image logoImage;
    static int[][] groupTables;
    static int[] levelIds;
    static int[][] gridL;
    static int[] frameOffsets;
    static byte[] compressedData;
    /**
     * Intro slide-in progress from 0, clamped at 30. It also shifts the logo and preview
     * positions.
     */
    static int countH;
    static int reserved;
    static Graphics screenGraphics;
    static byte difficulty5;
    static SpriteSet[] sprites;
    static byte difficulty4;
    static long elapsedTime;
    static long elapsedMillis;
    static long frameDelta;
    static int bossPhaseIndex;
    static int counterG;
    static int keyState;
    static Image background;
    static int sceneCounter;

    // Menu states: 0 intro, 1 category list, 2 item list, 3 confirmation dialog
    private static void updateMenu() {
        // A slide grows by frameDelta/5 each frame until its size passes 60, then the index moves
        // one entry. For example, with frameDelta 50 it takes 7 frames (70 > 60). If frameDelta is
        // below 5 the step is 0, so the key handlers can never start a slide.
        if (countF > 0) {
            countF += frameDelta / 5;
            if (countF > 60) {
                if (countE == 1) {
                    // Adding length-1 before the modulo steps back one entry and keeps the result
                    // non-negative. With length 5 and index 0, (0+4)%5 gives 4.
                    countC = (countC + levelIds.length - 1) % levelIds.length;
                } else if (countE == 2) {
                    countD = (countD + groupTables[countC].length - 1) % groupTables[countC].length;
                }
                countF = 0;
            }
        }
        // Mirror of the block above. A negative slide commits a step forward once it falls below
        // -60.
        if (countF < 0) {
            countF -= frameDelta / 5;
            if (countF < -60) {
                if (countE == 1) {
                    // With length 5 and index 4, (4+1)%5 wraps to 0. The key guards only start a
                    // forward slide when a next entry exists.
                    countC = (countC + 1) % levelIds.length;
                } else if (countE == 2) {
                    countD = (countD + 1) % groupTables[countC].length;
                }
                countF = 0;
            }
        }
        switch (countE) {
        case 0:
            if (countH > 0) {
                // Once started, countH keeps growing by frameDelta/10 each frame. The *240/240
                // cancels out, so only the long arithmetic remains.
                countH += frameDelta / 10 * 240L / 240L;
            }
            // The 0x810 or 0x80000 mask is the advance input in every stage, and 0x100000 is the
            // back input.
            if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                if (countH == 0) {
                    countH += frameDelta / 10 * 240L / 240L;
                }
            }
            // Backing out of the intro or category list resets the game and switches to state 26,
            // leaving the menu.
            if ((keyState & 0x100000) != 0) {
                resetGame();
                setGameState(26);
            }
            // drawMenuScreen tests countH == 30 to show the header, so the clamp to exactly 30
            // matters.
            if (countH >= 30) {
                countH = 30;
                countE = 1;
            }
            break;
        case 1:
            // Input is taken only while no slide is running, so each completed animation moves
            // exactly one entry.
            if (countF == 0) {
                // 0x1008 starts a forward slide and 0x404 a backward one. The bounds checks stop
                // the list from wrapping through key input.
                if ((keyState & 0x1008) != 0) {
                    if (countC < levelIds.length - 1) {
                        countF -= frameDelta / 5;
                    }
                }
                if ((keyState & 0x404) != 0) {
                    if (countC > 0) {
                        countF += frameDelta / 5;
                    }
                }
                // The item list opens at the current countD, which is 0 after a previous back-out.
                if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                    countE = 2;
                }
            }
            if ((keyState & 0x100000) != 0) {
                resetGame();
                setGameState(26);
            }
            break;
        case 2:
            if (countF == 0) {
                if ((keyState & 0x1008) != 0) {
                    if (countD < groupTables[countC].length - 1) {
                        countF -= frameDelta / 5;
                    }
                }
                if ((keyState & 0x404) != 0) {
                    if (countD > 0) {
                        countF += frameDelta / 5;
                    }
                }
                if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                    // Called with false first; the dialog opens only when the call returns true.
                    // choice starts at 1, so the second option is preselected.
                    if (spawnMissile(groupTables[countC][countD], false)) {
                        countE = 3;
                        choice = 1;
                    }
                }
            }
            if ((keyState & 0x100000) != 0) {
                // Rows of groupTables can differ in length, so countD is reset before another
                // category can be chosen.
                Game.countD = 0;
                Game.countE = 1;
            }
            break;
        case 3:
            // 0x101 selects option 0 and 0x4002 option 1. If both are set, the first test wins.
            if ((keyState & 0x101) != 0) {
                choice = 0;
            } else if ((keyState & 0x4002) != 0) {
                choice = 1;
            }
            // Only option 0 repeats the spawnMissile call with true. Confirming either option, or
            // backing out, returns to the item list.
            if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                if (choice == 0) {
                    spawnMissile(groupTables[countC][countD], true);
                }
                countE = 2;
            }
            if ((keyState & 0x100000) != 0) {
                Game.countE = 2;
            }
            break;
        }
    }

    /**
     * Paints the menu from the state updateMenu left behind. Nothing here changes menu state.
     */
    private static void drawMenuScreen(Graphics g) {
        // level is the index of the item's next step, or -1 when there is none. Price, required
        // flags and step text are read at column offsets based on it. affordable is cleared
        // whenever the step cannot be taken.
        byte level = -1;
        int affordable = 1;
        long price = 0L;
        // Palettes of sprites[1] change during text drawing and are restored from this value
        // afterwards.
        int savedPalette = sprites[1].palette;
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        g.drawImage(background, 0, 0, 20);
        if (countE == 3) {
            drawPreview(g, 1, 0, 100, 160, false, false);
        } else {
            // The preview moves with the intro. At countH 0 it sits at (90,130); at 30 it sits at
            // (210,100).
            drawPreview(g, -1, -1, 90 + 4 * countH, 130 - countH, false, false);
        }
        switch (countE) {
        case 1:
            g.setColor(-579285981);
            g.fillRect(0, 90, 240, 18);
            break;
        case 2:
            // Column 2 of the gridL row is the item kind. Kind 0 always has step 0. Kind 1 has
            // step 0 only while compressedData is 0. Kind 3 uses compressedData as the step until
            // it reaches 3.
            switch (gridL[groupTables[countC][countD]][2]) {
            case 0:
                level = 0;
                break;
            case 1:
                level = compressedData[groupTables[countC][countD]] == 0 ? (byte) 0 : (byte) -1;
                break;
            case 3:
                level = compressedData[groupTables[countC][countD]] == 3 ? (byte) -1
                        : compressedData[groupTables[countC][countD]];
                break;
            default:
                break;
            }
            // Kind 0 has no step to show once difficulty4 is 99.
            if (gridL[groupTables[countC][countD]][2] == 0 && difficulty4 == 99) {
                level = -1;
                affordable = 0;
            }
            // Price is the column 3+level value times 1000. It is only compared when level >= 0.
            price = gridL[groupTables[countC][countD]][3 + level] * 1000;
            g.setColor(-579285981);
            g.fillRect(0, 30, 240, 18);
            g.fillRect(0, 137, 240, 18);
            if (level >= 0) {
                sprites[8].drawFrame(g, 20, 135, 163, 0);
                sprites[8].drawFrame(g, 21, 25, 163, 0);
            }
            break;
        default:
            break;
        }
        // offsetX is read as 8-bit fixed point, and countH adds the intro slide. Anchor 40 is
        // BOTTOM|RIGHT.
        g.drawImage(logoImage, (offsetX >> 8) + countH, 320, 40);
        // The second test covers the first, so everything below is drawn only once elapsedMillis
        // reaches 1000.
        if (counterG <= 0 && elapsedMillis >= 1000L || elapsedMillis >= 1000L) {
            int flagCount = countFlags();
            // The header, with the formatted elapsedTime and the flag count, appears only after
            // the intro slide finishes.
            if (countH == 30) {
                sprites[8].drawFrame(g, 22, 0, 0, 0);
                sprites[8].drawFrame(g, 19, 120, 0, 0);
                sprites[1].setPalette(1);
                sprites[1].drawString(new StringBuffer().append("").append(adjustText(formatScore(elapsedTime)))
                        .toString(), 220, 13, 10);
                sprites[21].drawFrame(g, 0, 20, 13, 0);
                sprites[1].drawString(new StringBuffer().append("X ").append(flagCount).toString(), 30, 13, 6);
                sprites[1].setPalette(savedPalette);
            }
            // These placeholder frames (frame 4) sit 70 pixels apart and shift with countF. Each
            // is drawn only if the entry it stands for exists. The category strip uses y 270 and
            // the item strip y 220.
            if (countE != 3) {
                if (countE == 1 && countC > 1) {
                    sprites[8].drawFrame(g, 4, -40 + countF, 270, 0);
                } else if (countE == 2 && countD > 1) {
                    sprites[8].drawFrame(g, 4, -40 + countF, 220, 0);
                }
                if (countE == 1 && countC > 0) {
                    sprites[8].drawFrame(g, 4, 30 + countF, 270, 0);
                } else if (countE == 2 && countD > 0) {
                    sprites[8].drawFrame(g, 4, 30 + countF, 220, 0);
                }
                if (countE == 1 && countC < levelIds.length - 1) {
                    sprites[8].drawFrame(g, 4, 170 + countF, 270, 0);
                } else if (countE == 2 && countD < groupTables[countC].length - 1) {
                    sprites[8].drawFrame(g, 4, 170 + countF, 220, 0);
                }
                if (countE == 1 && countC < levelIds.length - 2) {
                    sprites[8].drawFrame(g, 4, 240 + countF, 270, 0);
                } else if (countE == 2 && countD < groupTables[countC].length - 2) {
                    sprites[8].drawFrame(g, 4, 240 + countF, 220, 0);
                }
                if (countE == 1 && countC < levelIds.length - 3) {
                    sprites[8].drawFrame(g, 4, 310 + countF, 270, 0);
                } else if (countE == 2 && countD < groupTables[countC].length - 3) {
                    sprites[8].drawFrame(g, 4, 310 + countF, 220, 0);
                }
                if (countE == 1 && countC < levelIds.length - 4) {
                    sprites[8].drawFrame(g, 4, 380 + countF, 270, 0);
                } else if (countE == 2 && countD < groupTables[countC].length - 4) {
                    sprites[8].drawFrame(g, 4, 380 + countF, 220, 0);
                }
                // The centre slot at x 100 shows frame 1 when idle, with arrows bouncing by
                // arrowOffset toward any existing neighbour. During a slide it shows frame 4
                // instead.
                if (countE == 1) {
                    if (countF == 0) {
                        sprites[8].drawFrame(g, 1, 100 + countF, 270, 0);
                        if (countC > 0) {
                            sprites[8].drawFrame(g, 12, 70 - arrowOffset, 270, 0);
                        }
                        if (countC < levelIds.length - 1) {
                            sprites[8].drawFrame(g, 11, 130 + arrowOffset, 270, 0);
                        }
                    } else {
                        sprites[8].drawFrame(g, 4, 100 + countF, 270, 0);
                    }
                } else if (countE == 2) {
                    if (countF == 0) {
                        sprites[8].drawFrame(g, 1, 100 + countF, 220, 0);
                        if (countD > 0) {
                            sprites[8].drawFrame(g, 12, 70 - arrowOffset, 220, 0);
                        }
                        if (countD < groupTables[countC].length - 1) {
                            sprites[8].drawFrame(g, 11, 130 + arrowOffset, 220, 0);
                        }
                    } else {
                        sprites[8].drawFrame(g, 4, 100 + countF, 220, 0);
                    }
                }
            }
            if (countE == 0) {
                // The intro hint is shown only before the slide-in begins.
                if (countH == 0) {
                    sprites[1].setLineGap(3);
                    sprites[1].wrapText(textBytes(143), 150);
                    try {
                        // Encoding exceptions are swallowed, so a failure simply leaves that text
                        // undrawn.
                        sprites[1].drawWrapped(g, new String(textBytes(143), "UTF-8").getBytes("UTF-8"),
                                SpriteSet.lineCount, 10, 130, 0, -1, 6);
                    } catch (Exception e) {
                    }
                }
            } else if (countE == 2) {
                try {
                    sprites[2].setPalette(10);
                    // The item name is text 372 plus the item id. Text 522 is a fixed label.
                    sprites[2].drawText(textBytes(372 + groupTables[countC][countD]), 8, 40, 6);
                    sprites[2].drawString(new String(textBytes(522), "UTF-8"), 8, 146, 6);
                    sprites[2].setPalette(savedPalette);
                } catch (Exception e) {
                }
                sprites[1].setLineGap(3);
                // The item description is text frameOffsets[item]. The text for each step follows
                // it at +level+1.
                sprites[1].wrapText(textBytes(frameOffsets[groupTables[countC][countD]]), 190);
                try {
                    sprites[1].drawWrapped(g,
                            new String(textBytes(frameOffsets[groupTables[countC][countD]]), "UTF-8").getBytes("UTF-8"),
                            SpriteSet.lineCount, 10, 60, 0, -1, 20);
                } catch (Exception e) {
                }
                if (level >= 0) {
                    sprites[1].wrapText(textBytes(frameOffsets[groupTables[countC][countD]] + level + 1), 150 + countH);
                    try {
                        sprites[1].drawWrapped(g,
                                new String(textBytes(frameOffsets[groupTables[countC][countD]] + level + 1), "UTF-8")
                                        .getBytes("UTF-8"),
                                SpriteSet.lineCount, 10, 110, 0, -1, 20);
                    } catch (Exception e) {
                    }
                    // elapsedTime is compared with the price. If the price is higher, palette 8 is
                    // used and affordable is cleared.
                    if (price > elapsedTime) {
                        sprites[1].setPalette(8);
                        affordable = 0;
                    } else {
                        sprites[1].setPalette(1);
                    }
                    sprites[1].drawString(new StringBuffer().append("")
                            .append(adjustText(formatScore((long) (gridL[groupTables[countC][countD]][3 + level] * 1000))))
                            .toString(), 100, 180, 6);
                    sprites[1].setPalette(savedPalette);
                    // Required flags sit at column 6+level and are compared with countFlags().
                    int requiredFlags = gridL[groupTables[countC][countD]][6 + level];
                    if (flagCount < requiredFlags) {
                        sprites[21].drawFrame(g, 1, 15, 180, 0);
                        sprites[1].setPalette(8);
                        affordable = 0;
                    } else {
                        sprites[21].drawFrame(g, 0, 15, 180, 0);
                        sprites[1].setPalette(1);
                    }
                    sprites[1].drawString(new StringBuffer().append("X ").append(requiredFlags).toString(), 25, 180, 6);
                    sprites[1].setPalette(savedPalette);
                } else {
                    // With no step to show, the item cannot be taken. Kind 0 shows text 153 and
                    // other kinds text 145.
                    affordable = 0;
                    if (gridL[groupTables[countC][countD]][2] == 0) {
                        try {
                            sprites[1].wrapText(textBytes(153), 150 + countH);
                            sprites[1].drawWrapped(g, new String(textBytes(153), "UTF-8").getBytes("UTF-8"),
                                    SpriteSet.lineCount, 10, 165, 0, -1, 20);
                        } catch (Exception e) {
                        }
                    } else {
                        sprites[1].drawText(textBytes(145), 10, 165, 20);
                    }
                }
                // Slot 2 sits at x 100 and shows countD; slot s shows item s-2+countD when that
                // index is in range. With countD 0, slots 0 and 1 are skipped. Because of the
                // range check, the modulo expression always equals that index.
                for (int slot = 0; slot < 8; slot++) {
                    if (slot - 2 + countD >= 0 && slot - 2 + countD < groupTables[countC].length) {
                        int y = 220;
                        // The selected icon rises to y 215 only when idle and the item kind is
                        // above 0.
                        if (slot == 2 && countF == 0 && gridL[groupTables[countC][countD]][2] > 0) {
                            y = 215;
                        }
                        sprites[43].drawFrame(g,
                                4 + groupTables[countC][(slot + countD + groupTables[countC].length - 2)
                                        % groupTables[countC].length],
                                -40 + 70 * slot + countF, y, 0);
                    }
                }
                // Step markers: frame 0 marks steps already taken, as counted by compressedData.
                // The next step uses frames 1 to 3 when affordable and 4 to 6 otherwise. Later
                // steps use 5 or 6. Kind 1 has one marker at x 100; kind 3 has three, at 83, 100
                // and 117.
                if (countF == 0) {
                    switch (gridL[groupTables[countC][countD]][2]) {
                    case 1:
                        if (compressedData[groupTables[countC][countD]] == 1) {
                            sprites[42].drawFrame(g, 0, 100, 220, 0);
                        } else if (affordable != 0) {
                            sprites[42].drawFrame(g, 1, 100, 220, 0);
                        } else {
                            sprites[42].drawFrame(g, 4, 100, 220, 0);
                        }
                        break;
                    case 3:
                        if (compressedData[groupTables[countC][countD]] == 3) {
                            sprites[42].drawFrame(g, 0, 83, 220, 0);
                            sprites[42].drawFrame(g, 0, 100, 220, 0);
                            sprites[42].drawFrame(g, 0, 117, 220, 0);
                        } else if (compressedData[groupTables[countC][countD]] == 2) {
                            sprites[42].drawFrame(g, 0, 83, 220, 0);
                            sprites[42].drawFrame(g, 0, 100, 220, 0);
                            if (affordable != 0) {
                                sprites[42].drawFrame(g, 3, 117, 220, 0);
                            } else {
                                sprites[42].drawFrame(g, 6, 117, 220, 0);
                            }
                        } else if (compressedData[groupTables[countC][countD]] == 1) {
                            sprites[42].drawFrame(g, 0, 83, 220, 0);
                            sprites[42].drawFrame(g, 6, 117, 220, 0);
                            if (affordable != 0) {
                                sprites[42].drawFrame(g, 2, 100, 220, 0);
                            } else {
                                sprites[42].drawFrame(g, 5, 100, 220, 0);
                            }
                        } else if (compressedData[groupTables[countC][countD]] == 0) {
                            sprites[42].drawFrame(g, 5, 100, 220, 0);
                            sprites[42].drawFrame(g, 6, 117, 220, 0);
                            if (affordable != 0) {
                                sprites[42].drawFrame(g, 1, 83, 220, 0);
                            } else {
                                sprites[42].drawFrame(g, 4, 83, 220, 0);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                g.setColor(-579285981);
                // A filled box at the centre of the category strip holds the current category icon
                // below the item strip.
                g.fillRect(74, 248, 52, 44);
                sprites[43].drawFrame(g, countC, 100, 270, 0);
            } else if (countE == 1) {
                try {
                    sprites[1].setLineGap(3);
                    sprites[1].wrapText(textBytes(273), 190);
                    sprites[1].drawWrapped(g, new String(textBytes(273), "UTF-8").getBytes("UTF-8"),
                            SpriteSet.lineCount, 10, 30, 0, -1, 20);
                    sprites[1].wrapText(textBytes(278 + countC), 170);
                    sprites[1].drawWrapped(g, new String(textBytes(278 + countC), "UTF-8").getBytes("UTF-8"),
                            SpriteSet.lineCount, 10, 120, 0, -1, 20);
                } catch (Exception e) {
                }
                sprites[2].setPalette(10);
                sprites[2].drawText(textBytes(274 + countC), 8, 100, 6);
                sprites[2].setPalette(savedPalette);
                // Same eight-slot layout as the item strip. The frame number is the category index
                // itself, drawn at y 270.
                for (int slot = 0; slot < 8; slot++) {
                    if (slot - 2 + countC >= 0 && slot - 2 + countC < levelIds.length) {
                        sprites[43].drawFrame(g, (slot + countC + levelIds.length - 2) % levelIds.length,
                                -40 + 70 * slot + countF, 270, 0);
                    }
                }
            }
            if (countE == 3) {
                sprites[1].drawText(textBytes(0), 70, 120, 17);
                // The *320/320 cancels out. For example, choice 1 puts frame 6 at y 185 and frame
                // 25 at y 160, so the frames swap with the selection.
                sprites[8].drawFrame(g, 6, 76, 160 + choice * 25 * 320 / 320, 0);
                sprites[8].drawFrame(g, 25, 76, 185 - choice * 25 * 320 / 320, 0);
                if (choice == 0) {
                    sprites[8].drawFrame(g, 10, 110, 169 + choice * 25 * 320 / 320 + arrowOffset, 0);
                } else {
                    sprites[8].drawFrame(g, 9, 110, 150 + choice * 25 * 320 / 320 - arrowOffset, 0);
                }
                // The selected option's label is drawn with sprites[2] and the other with
                // sprites[1].
                if (choice == 0) {
                    sprites[2].drawText(textBytes(1), 76, 160, 3);
                    sprites[1].drawText(textBytes(2), 76, 185, 3);
                } else {
                    sprites[2].drawText(textBytes(2), 76, 185, 3);
                    sprites[1].drawText(textBytes(1), 76, 160, 3);
                }
            }
            if (countE == 2) {
                // Soft-key text is 391 for kind 0 and 390 for kinds 1 and 3 when the step can be
                // taken, otherwise 3.
                if (level >= 0 && affordable != 0) {
                    switch (gridL[groupTables[countC][countD]][2]) {
                    case 0:
                        drawSoftKeys(g, 52, 391);
                        break;
                    case 1:
                    case 3:
                        drawSoftKeys(g, 52, 390);
                        break;
                    default:
                        break;
                    }
                } else {
                    drawSoftKeys(g, 52, 3);
                }
            } else if (countE == 1) {
                drawSoftKeys(g, 52, 53);
            } else if (countE == 3) {
                drawSoftKeys(g, 52, 53);
            } else if (countE == 0) {
                drawSoftKeys(g, 52, 54);
            }
            // Anchor 33 is BOTTOM|HCENTER, centring text 102 on the bottom edge at x 120.
            sprites[1].drawText(textBytes(102), 120, 320, 33);
            return;
        }
    }

}
