/*
 * Runs a 240x320 game screen whose whole state lives in static fields that its methods read and
 * write in turn. runLoadStep builds resources one stage per call, keyed on blinkCounter, and must
 * reach stage 7 before the flag arrays that advanceLevel indexes exist. Each frame updateWorld
 * moves balls, players and decals and pays cash; when a round ends it records bossActive and
 * hitCount. advanceLevel then consumes those values to mark progress in charWidths and the flag
 * arrays and to pick the next state. moveUnit walks path units through waypoints in layerOffsets,
 * while mergeBlocks and selectBlockAt keep the enemies array and the entityMap grid in step.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

    static String appVersion = "x.x.x";
    static int selectedItem = 0;
    static boolean firstStart = true;
    static int phase2 = 0;
    static boolean paused = false;
    static int eventState = 0;
    static int mode;
    /**
     * Sized 100 in runLoadStep stage 7 and indexed by coinCount in advanceLevel.
     */
    static boolean[] achievedFlags;
    static boolean[] cellFlags;
    static boolean[] checkedFlags;
    static boolean gameOver;
    static int menuCursor;
    static int menuTop;
    static int menuCount;
    static int coinCount;
    static int levelIndex;
    static Player[] players;
    static Sprite[] sprites;
    static int unlockLimit;
    static Ball[] balls;
    static int ballCount;
    static int ballLimit;
    static byte difficulty4;
    static byte gameMode;
    static long cash;
    static long currentCash;
    static int timer;
    static long startTime;
    static int pointerX;
    static int pointerY;
    static int lastKeys;
    static int keyState;
    static int repeatKeys;
    static int keyPressed;
    static Image background;
    static Graphics screenGraphics;
    static int scrollOffset;
    static int scrollSpeed;
    static int shakeTime;
    /**
     * advanceLevel uses this as per-world progress indexed by coinCount / 7: 10 marks a finished
     * world, and 1 marks a newly opened one.
     */
    static short[] charWidths;
    static byte[] compressedData;
    static int comboCount;
    static int comboTimer;
    static int messageTimer;
    static int messageIndex;
    static long[] statValues;
    static int bricksLeft;
    static int actionCount;
    static int bricksTotal;
    /**
     * paintResult shows its text and footer only once this reaches 1000.
     */
    static long resultTime;
    static long frameDelta;
    static int idleFrames;
    static short[][] tileMap;
    /**
     * Grid of indices into enemies, addressed [column][row]; a negative cell is treated as empty.
     */
    static short[][] entityMap;
    static Block[] enemies;
    static boolean bossActive;
    static int hitCount;
    static int missileCount;
    static int screenDepth;
    static Decal[] decals;
    static int enemyCount2;
    /**
     * Doubles as the load stage selector in runLoadStep and as the pacing counter for removals and
     * slowdown in updateWorld.
     */
    static int blinkCounter;
    static int lastCleared;
    static long loadStartTime;
    /**
     * Value 5 means all load stages are done and the two-second hold is running.
     */
    static int loadState;
    static int difficulty3;
    static int bestDepth;
    static int delayTicks;
    static int menuMode;
    /**
     * One row per unit: [2] speed, [3..10] four waypoint x/y pairs, [11] loop flag, [12] path
     * step, [13]/[14] position with 8 fractional bits.
     */
    static int[][] layerOffsets;
    static boolean returnToMenu;
    static int buttonA;
    static int buttonB;

    /**
     * Draws the result overlay on top of the frozen board, with a full-screen clip for the level
     * and the HUD and an inner clip for the player, particles and shots. The gauge is 180 tall
     * after a game over and 130 otherwise.
     */
    private static void paintResult(Graphics g) {
        setClipRegion(g);
        g.setClip(0, 0, 240, 320);
        paintLevel(g);
        drawScene(g, false);

        g.setClip(5, 39, 230, 257);
        players[0].paint(g, false);
        drawParticles(g);

        paintShots(g);
        g.setClip(0, 39, 240, 257);
        Sprite.drawOffset = 0;
        Sprite.drawOffset = 0;
        g.setClip(0, 0, 240, 320);

        drawHud(g);
        drawGauge(g, 1, 0, (gameOver ? 180 : 130), 160, false, false);

        // For the first 1000 of resultTime only the board and gauge show; the footer is skipped
        // too.
        if (resultTime < 1000L) {
            return;
        }

        // A failed string decode drops the rest of the text, but the footer below is still drawn.
        try {
            sprites[2].drawString(new String(textBytes(152), "UTF-8"), 240 / 2, 145, 1 | 2);
            if (gameOver) {
                sprites[1].drawString(new String(textBytes(205), "UTF-8"), 240 / 2, 175, 1 | 2);
            } else {
                // If building the line fails, this empty default is drawn instead.
                String finalResult = "";
                try {
                    if (gameMode == 9) {
                        // In gameMode 9 the number is the stage within its world, e.g. coinCount
                        // 16 gives 16 % 7 + 1 = 3; other modes show bestDepth.
                        finalResult = (new StringBuffer().append(new String(textBytes(103), "UTF-8")).append(" ").append(coinCount % 7 + 1).append(" ").append(new String(textBytes(561), "UTF-8"))).toString();
                    } else {
                        finalResult = (new StringBuffer().append(new String(textBytes(103), "UTF-8")).append(" ").append(bestDepth).append(" ").append(new String(textBytes(561), "UTF-8"))).toString();
                    }
                } catch (Exception e) {
                }
                sprites[1].drawString(finalResult, 240 / 2, 175, 1 | 2);
            }
        } catch (Exception e) {
        }

        drawFooter(g, buttonA, buttonB);
    }

    /**
     * Commits a finished round: banked cash becomes currentCash, statValues[16] counts game overs,
     * and the boss and hitCount results from updateWorld are turned into flags before the next
     * state is chosen.
     */
    private static void advanceLevel() {
        cash = currentCash;
        if (gameOver) {
            statValues[16]++;
        }
        if (bossActive) {
            achievedFlags[coinCount] = true;
            checkedFlags[coinCount % 7] = true;
            bossActive = false;
        }
        if (hitCount > 0) {
            // hitCount is 1-based here, so a value of 3 marks cellFlags[2]; resetting it stops a
            // later round from marking it again.
            cellFlags[hitCount - 1] = true;
            hitCount = 0;
        }
        // coinCount 1 is checked first and leaves through state 31 with all sound stopped.
        if (coinCount == 1) {
            Sound.stopAll();
            setGameState(31);
        } else if (phase2 == 3) {
            setGameState(1);
            returnToMenu = true;
        } else {
            // levels are grouped in worlds of seven
            if (coinCount < 7 * 8) {
                // In gameMode 9 this raises the world's entry to stage + 2, e.g. coinCount 9
                // (world 1, stage 2) lifts charWidths[1] to 4 when it was at most 3.
                if (charWidths[coinCount / 7] <= coinCount % 7 + 1) {
                    if (gameMode == 9) {
                        charWidths[coinCount / 7] = (short) (coinCount % 7 + 2);
                    }
                }
                // Any stage but a world's seventh moves on to the next round after 9 delay ticks.
                // Stage 55 is the seventh of world 7 but still continues, after marking that world
                // finished, so coinCount then reaches 56.
                if (coinCount % 7 != 6 || coinCount == 55) {
                    if (coinCount == 55) {
                        charWidths[coinCount / 7] = 10;
                    }
                    // Only modes 9 and 10 step through stages; every other mode restarts at 1.
                    coinCount = (gameMode == 9 || gameMode == 10) ? coinCount + 1 : 1;
                    setGameState(13);
                    delayTicks = 9;
                    return;
                }
                if (unlockLimit < 7) {
                    levelIndex = coinCount + 1;
                }
                // lastCleared is set only on a world's first completion, e.g. coinCount 13 with
                // charWidths[1] at 5 gives 1, opens charWidths[2] and bumps difficulty3; a world
                // already at 10 gives -1 and unlocks nothing.
                lastCleared = (charWidths[coinCount / 7] < 10 ? coinCount / 7 : -1);
                charWidths[coinCount / 7] = 10;
                switch (lastCleared) {
                    case 7: {
                        paused = true;
                        break;
                    }
                    case 6:
                    case 5:
                    case 4:
                    case 3:
                    case 2:
                    case 1:
                    case 0: {
                        charWidths[lastCleared + 1] = 1;
                        difficulty3++;
                        break;
                    }
                }
                // Only worlds 0 to 3 stay recorded in lastCleared.
                lastCleared = (lastCleared >= 4) ? -1 : lastCleared;
                if (gameMode == 9) {
                    setGameState(1);
                    menuMode = 1;
                    if (paused) {
                        menuMode = 2;
                    }
                }
            } else if (coinCount == 7 * 8) {
                // z is 8 only while the last world is unfinished, so paused is set on its first
                // completion and gameMode 9 then opens menuMode 2.
                int z = 0;
                z = ((charWidths[charWidths.length - 1] < 10 ? coinCount / 7 : -1));
                if (z == 8) {
                    paused = true;
                }
                if (gameMode == 9) {
                    setGameState(1);
                    menuMode = 1;
                    if (paused) {
                        menuMode = 2;
                    }
                }
                charWidths[charWidths.length - 1] = 10;
            } else {
                setGameState(1);
                menuMode = 1;
            }
        }
    }

    /**
     * Per-frame update: ends the round when needed, drains balls and decals at a paced rate, moves
     * players from input, then runs the subsystem updates.
     */
    private void updateWorld() {
        // The round ends when key bit 4, 11 or 19 is held or nothing is left to clear. Remaining
        // balls pay 1000 each and decals pay 300, or 1500 for type 51 (sets bossActive) and above
        // 51 (sets hitCount to type - 51). The rest of the frame still runs after the state
        // change.
        if ((keyState & ((1 << 4) | (1 << 11) | (1 << 19))) != 0 || (ballCount == 0 && missileCount == 0 && enemyCount2 == 0)) {
            if (ballCount != 0) {
                addCash(ballCount * 1000);
            }
            for (int i = 0; i < enemyCount2; ++i) {
                long awardCash = 300L;
                if (decals[i].data[0] == 51) {
                    bossActive = true;
                    awardCash = 1500L;
                } else {
                    if (decals[i].data[0] > 51) {
                        hitCount = decals[i].data[0] - 51;
                        awardCash = 1500L;
                    }
                }
                addCash(awardCash);
            }
            phase2 = 0;
            setGameState(17);
        }

        {
            // With blinkCounter above 1 and a multiple of 3 (6, 9, …), one ball is removed from
            // the end and pays 1000; the break caps this at one per frame.
            for (int i = ballCount - 1; i >= 0; --i) {
                if (balls[i] != null && blinkCounter % 3 == 0 && blinkCounter > 1) {
                    balls[i] = null;
                    --ballCount;
                    addCash(1000);
                    break;
                }
            }
        }

        // On frames where blinkCounter % 3 is 2, one decal is removed from the end. Here a type
        // above 51 sets hitCount but pays nothing, unlike the end-of-round payout.
        for (int i = enemyCount2 - 1; i >= 0; --i) {
            if (decals[i] != null && decals[0].data[8] == 0) {
                if (blinkCounter % 3 == 2) {
                    long awardCash = 300L;
                    if (decals[i].data[0] == 51) {
                        bossActive = true;
                        awardCash = 1500L;
                        addCash(awardCash);
                    } else if (decals[i].data[0] > 51) {
                        hitCount = decals[i].data[0] - 51;
                    } else {
                        addCash(awardCash);
                    }
                    --mode;
                    ++actionCount;
                    --enemyCount2;
                    decals[i] = null;
                    break;
                }
            }
        }

        for (int i = 0; i < ballCount; ++i) {
            if (balls[i].active) {
                balls[i].update(i);
            }
        }
        // Input is ignored while bit 5 of player 0's flags is set; when both directions are held,
        // bits 10/2 take priority over 12/3.
        if ((players[0].flags & (1 << 5)) == 0) {
            if ((keyPressed & ((1 << 10) | (1 << 2))) != 0) {
                for (int i = 0; i < 2; ++i) {
                    if (players[i] != null) {
                        players[i].move(false);
                    }
                }
            } else if ((keyPressed & ((1 << 12) | (1 << 3))) != 0) {
                for (int i = 0; i < 2; ++i) {
                    if (players[i] != null) {
                        players[i].move(true);
                    }
                }
            }
        }

        for (int i = 0; i < 2; ++i) {
            if (players[i] != null) {
                players[i].update();
            }
        }

        // The scaling compounds each frame in integer math, e.g. speed 100 at blinkCounter 10
        // becomes 50, and it is forced to 0 at 20.
        if (blinkCounter <= 20) {
            for (int i = 0; i < ballCount; ++i) {
                balls[i].speed = balls[i].speed * (20 - blinkCounter) / 20;
                if (blinkCounter >= 20) {
                    balls[i].speed = 0;
                }
                balls[i].applySpeed();
            }
        }

        // Subsystems run after players and balls have moved, in this fixed order.
        updateMissiles();
        updateParticles();
        updateShots();
        updateMessages();
        updateWarnings();
        updateBalls();
        updateEnemies();
    }

    private void renderFrame(Graphics g) {
        renderFrame2(g);
    }

    /**
     * Runs one loading stage per call, chosen by blinkCounter; stage 3 and values above 7 only
     * perform the timeout check below.
     */
    private void runLoadStep() {
        switch (blinkCounter) {
            case 1: {
                // The 115-slot sprite table must exist before any loadSprite call.
                sprites = new Sprite[115];
                loadResource("/d1", true);
                loadSprite(0, 0);
                disableSoundCheck();
                detectPlatformQuirks();
                Sound.init(26);
                appVersion = ((MIDlet) Main.instance).getAppProperty("MIDlet-Version");
            } break;
            case 2: {
                try {
                    // Off-screen 240x320 buffer; if creation fails, the exception is swallowed and
                    // background stays unset.
                    background = Image.createImage(240, 320);
                    screenGraphics = background.getGraphics();
                    screenGraphics.setClip(0, 0, 240, 320);
                    // MIDP setColor takes only the low 24 bits, so the top byte has no effect.
                    screenGraphics.setColor(0xFF0F1F4B);
                    screenGraphics.fillRect(0, 0, 240, 320);
                } catch (Exception e) {
                }
            } break;
            case 4: {
                loadSprite(1, 1);
                loadSprite(2, 2);
            } break;
            case 5: {
                // Shared sprite data is set before sprite 5 is loaded.
                Sprite.sharedData = readResourceEntry(14);
                loadSprite(5, 5);
            } break;
            case 6: {
                loadSprite(6, 6);
                loadSineTables();
                initTables(10);
            } break;
            case 7: {
                // These arrays are first allocated here, so advanceLevel must not run before this
                // stage.
                achievedFlags = new boolean[100];
                for (int i = 0; i < achievedFlags.length; ++i) {
                    achievedFlags[i] = false;
                }
                cellFlags = new boolean[40];
                for (int i = 0; i < cellFlags.length; ++i) {
                    cellFlags[i] = false;
                }
                difficulty4 = 3;
                resetMessages();
                compressedData = new byte[18];
                initRecords();

                loadResource("/s", true);
                // Entries 0 and 1 of the "/s" resource feed loadTileData, and the resource is
                // released right after.
                byte[] map = readResourceEntry(0);
                byte[] objects = readResourceEntry(1);
                loadTileData(0, map, objects);
                releaseResource();

                loadStartTime = System.currentTimeMillis();
                loadState = 5;
            } break;
        }
        // leave the loading screen once it has been shown for two seconds
        if (loadState == 5) {
            long current = System.currentTimeMillis();
            if ((current - loadStartTime) > 2000L) {
                Sound.musicMode = jukebox.Jukebox.defaultMode;
                Sound.effectsMode = jukebox.Jukebox.defaultMode;
                resetScreenStack();
                setGameState(1);
            }
        }
    }

    /**
     * Draws nothing until stage 1 has loaded sprite 0, then shows frame 8 centred on a white
     * screen.
     */
    private static void paintLoadScreen(Graphics g) {
        if (sprites == null) {
            return;
        }
        if (sprites[0] == null) {
            return;
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        sprites[0].drawFrame(g, 8, 120, 160, 0);
    }

    /**
     * The step in [12] picks the target waypoint: 0→1, 1→2, 2→3, then step 3 heads to waypoint 0
     * when [11] is 1 (loop) or back to 2 otherwise. Steps 10 and 11 return to 1 and 0, so a
     * non-looping unit runs 0,1,2,3,10,11 and wraps to 0.
     */
    private static void moveUnit(int unit) {
        int currentDirection = 1;
        int deltaX = 0;
        int deltaY = 0;
        switch (layerOffsets[unit][12]) {
            case 0: {
                deltaX = layerOffsets[unit][5] - layerOffsets[unit][3] << 8;
                deltaY = layerOffsets[unit][6] - layerOffsets[unit][4] << 8;
                currentDirection = 1;
            }
            break;
            case 1: {
                deltaX = layerOffsets[unit][7] - layerOffsets[unit][5] << 8;
                deltaY = layerOffsets[unit][8] - layerOffsets[unit][6] << 8;
                currentDirection = 2;
            }
            break;
            case 2: {
                deltaX = layerOffsets[unit][9] - layerOffsets[unit][7] << 8;
                deltaY = layerOffsets[unit][10] - layerOffsets[unit][8] << 8;
                currentDirection = 3;
            }
            break;
            case 3: {
                if (layerOffsets[unit][11] == 1) {
                    deltaX = layerOffsets[unit][3] - layerOffsets[unit][9] << 8;
                    deltaY = layerOffsets[unit][4] - layerOffsets[unit][10] << 8;
                    currentDirection = 0;
                } else {
                    deltaX = layerOffsets[unit][7] - layerOffsets[unit][9] << 8;
                    deltaY = layerOffsets[unit][8] - layerOffsets[unit][10] << 8;
                    currentDirection = 2;
                }
            }
            break;
            case 10: {
                currentDirection = 1;
                deltaX = layerOffsets[unit][5] - layerOffsets[unit][7] << 8;
                deltaY = layerOffsets[unit][6] - layerOffsets[unit][8] << 8;
            }
            break;
            case 11: {
                currentDirection = 0;
                deltaX = layerOffsets[unit][3] - layerOffsets[unit][5] << 8;
                deltaY = layerOffsets[unit][4] - layerOffsets[unit][6] << 8;
            }
            break;
        }
        // waypoint reached: snap to it and advance to the next one
        if ((deltaX == 0 && deltaY == 0) || (((layerOffsets[unit][13] >> 8) - layerOffsets[unit][3 + (2 * currentDirection)] < 0 ? -((layerOffsets[unit][13] >> 8) - layerOffsets[unit][3 + (2 * currentDirection)]) : (layerOffsets[unit][13] >> 8) - layerOffsets[unit][3 + (2 * currentDirection)]) < 2 && ((layerOffsets[unit][14] >> 8) - layerOffsets[unit][4 + (2 * currentDirection)] < 0 ? -((layerOffsets[unit][14] >> 8) - layerOffsets[unit][4 + (2 * currentDirection)]) : (layerOffsets[unit][14] >> 8) - layerOffsets[unit][4 + (2 * currentDirection)]) < 2)) {
            layerOffsets[unit][12]++;
            layerOffsets[unit][13] = layerOffsets[unit][3 + (2 * currentDirection)] << 8;
            layerOffsets[unit][14] = layerOffsets[unit][4 + (2 * currentDirection)] << 8;
            if (layerOffsets[unit][12] == 4) {
                layerOffsets[unit][12] = (layerOffsets[unit][11] == 1 ? 0 : 10);
            } else if (layerOffsets[unit][12] == 12) {
                layerOffsets[unit][12] = 0;
            }
            return;
        }
        // The longer axis advances by speed * frameDelta / 1000 pixels with 8 fractional bits,
        // e.g. speed 60 and frameDelta 50 give 768, i.e. 3 pixels. The other axis uses its delta
        // divided by the whole-pixel delta of the main axis.
        boolean movingAlongX = (deltaX < 0 ? -deltaX : deltaX) >= (deltaY < 0 ? -deltaY : deltaY);
        if (movingAlongX) {
            int reminderY = deltaY / (deltaX >> 8);
            layerOffsets[unit][13] = (int) (deltaX < 0 ? layerOffsets[unit][13] - ((layerOffsets[unit][2] * frameDelta << 8) / 1000l) : layerOffsets[unit][13] + ((layerOffsets[unit][2] * frameDelta << 8) / 1000l));
            layerOffsets[unit][14] = (layerOffsets[unit][14] + (reminderY * layerOffsets[unit][13]));
        } else {
            int reminderX = deltaX / (deltaY >> 8);
            layerOffsets[unit][14] = (int) (deltaY < 0 ? layerOffsets[unit][14] - ((layerOffsets[unit][2] * frameDelta << 8) / 1000l) : layerOffsets[unit][14] + ((layerOffsets[unit][2] * frameDelta << 8) / 1000l));
            layerOffsets[unit][13] = (layerOffsets[unit][13] + (reminderX * layerOffsets[unit][14]));
        }
    }

    /**
     * Replaces two blocks with one box covering both and returns its slot; the other slot is left
     * null.
     */
    static int mergeBlocks(int first, int second) {
        int bigger_index, block_id;

        // the block nearer the origin keeps its slot
        if (enemies[first].x >= enemies[second].x && enemies[first].y >= enemies[second].y) {
            bigger_index = second;
            block_id = first;
        } else {
            bigger_index = first;
            block_id = second;
        }

        // The box spans from the kept block's corner to the other block's far edge, e.g. (2,3)
        // with a 1x1 block at (4,3) gives width 3, height 1.
        int x = enemies[bigger_index].x,
                y = enemies[bigger_index].y,
                width = (enemies[block_id].x - enemies[bigger_index].x) + enemies[block_id].width,
                height = (enemies[block_id].y - enemies[bigger_index].y) + enemies[block_id].height;
        int specialType = enemies[bigger_index].type, health = 0;
        int value = -1;

        // A box wider and taller, only wider, or only taller picks tile kinds 1, 3 or 2; a 1x1
        // result keeps value -1.
        if (width > 1 && height > 1) {
            value = findTileInfo(specialType / 2, 1);
        } else if (width > 1) {
            value = findTileInfo(specialType / 2, 3);
        } else if (height > 1) {
            value = findTileInfo(specialType / 2, 2);
        }

        // Health comes from the kept block when positive, otherwise from the other block,
        // otherwise 0.
        if (enemies[bigger_index].hits[0] > 0) {
            health = enemies[bigger_index].hits[0];
        } else if (enemies[block_id].hits[0] > 0) {
            health = enemies[block_id].hits[0];
        }

        enemies[bigger_index] = null;
        enemies[block_id] = null;

        enemies[bigger_index] = new Block(x, y, width, height, value);
        enemies[bigger_index].index = bigger_index;
        enemies[bigger_index].hits[0] = health;

        if (gameMode == 9 || gameMode == 10) {
            enemies[bigger_index].locked = true;
        }

        // Every covered cell is rewritten to the new slot so grid lookups reach the merged block.
        for (int _x = x; _x < x + width; ++_x) {
            for (int _y = y; _y < y + height; ++_y) {
                entityMap[_x][_y] = (short) bigger_index;
            }
        }

        return bigger_index;
    }

    /**
     * Returns true and stores the block under or near the pointer, with its neighbour from
     * findAdjacentActor, in Decal.pickedBlock and Decal.pickedIndex.
     */
    static boolean selectBlockAt(int x80, int y) {
        // search range grows with the player's size
        int tries = 25;
        switch (players[0].size) {
            case 1:
                tries = 15;
                break;
            case 2:
                tries = 20;
                break;
            case 3:
                tries = 25;
                break;
            case 4:
                tries = 30;
                break;
            case 5:
                tries = 35;
                break;
        }

        // x80 has 8 fractional bits and is shifted 5 pixels left before dividing into 10-wide
        // columns, e.g. 15872 gives pixel 57 and column 5. With a range of 25, the bounds are 32→3
        // (rounds up only past 2) and 82→8 (rounds up only past 7).
        int sx = (x80 - 5 * 256 >> 8) / 10;
        int _sx1 = (x80 - 5 * 256 >> 8) - tries;
        _sx1 = (_sx1 / 10) + ((_sx1 % 10 > 2) ? 1 : 0);
        int _sx2 = (x80 - 5 * 256 >> 8) + tries;
        _sx2 = (_sx2 / 10) + ((_sx2 % 10 > 7) ? 1 : 0);
        _sx1 = (_sx1 < 0) ? 0 : _sx1;

        boolean b = false, r = false;
        // A column beyond the map fails before any grid access.
        if (sx >= entityMap.length) {
            return false;
        }

        short sx2 = -1;
        int exid = -1;

        if (entityMap[sx][y] >= 0 && entityMap[sx][y] != -1) {
            // sx_left and right on map
            int _sxl = (enemies[entityMap[sx][y]].x * 10) >> 8;
            int _sxr = ((enemies[entityMap[sx][y]].x + enemies[entityMap[sx][y]].width) * 10) >> 8;
            int _d = 1;
            // Direction 0 is passed when x80 lies nearer the block's scaled left value, otherwise
            // 1.
            if ((x80 - _sxl) < (_sxr - x80)) {
                _d = 0;
            }
            exid = findAdjacentActor(entityMap[sx][y], _sx1, _sx2, _d);
            sx2 = entityMap[sx][y];
        }

        // The fallback scans columns in range, clamped to the map width, for a block lying wholly
        // inside it. Blocks right of the pointer column search with direction 0 and left ones with
        // 1, while the pointer column itself is skipped; the scan stops at the first match.
        if (exid == -1) {
            if (_sx2 > entityMap.length) {
                _sx2 = entityMap.length;
            }
            for (int col = _sx1; col < _sx2; ++col) {
                if (entityMap[col][y] >= 0 && enemies[entityMap[col][y]].x >= _sx1 && enemies[entityMap[col][y]].x + enemies[entityMap[col][y]].width - 1 < _sx2) {
                    if (col > sx) {
                        exid = findAdjacentActor(entityMap[col][y], _sx1, _sx2, 0);
                    } else if (col < sx) {
                        exid = findAdjacentActor(entityMap[col][y], _sx1, _sx2, 1);
                    }
                    if (exid >= 0) {
                        sx2 = entityMap[col][y];
                        r = true;
                    }
                }

                if (r) {
                    break;
                }
            }
        }

        b = (exid >= 0 && sx2 >= 0);
        if (b) {
            Decal.pickedIndex = exid;
            Decal.pickedBlock = sx2;
            return true;
        }

        return false;
    }
}
