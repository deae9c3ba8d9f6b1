/*
 * Shows short text labels over the cars and queues extra ones when five are already on screen or
 * one was shown under ten ticks ago. It also spawns, moves and draws up to nine shot particles,
 * and runs a grid mini-game with a roaming boss. Live labels sit in itemPool and Actor.labels,
 * counted by effectGroupCount. Pending labels sit in six parallel arrays counted by introCounter,
 * and doneCount spaces them out. The mini-game runs when cameraX is 1: setPhase(1) builds the
 * board, updatePhase and the paint methods run it each frame, and clearStage frees it.
 * updateCamera applies one blast at a world point to tiles, linked units, vehicles and lockable
 * actors, in that order.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Floating labels and their queue, shot particles, the lock icon, the invader mini-game and
// the blast handling around a point. Members called here but declared in other source files
// of this class include loadResource, loadSprite, releaseResource, setGameState, resetRound,
// tickActionTimer, removeEnemy, randomInt, scaleByRate, sin, cos, addAngles, drawLivesLabel,
// queueMessage, spawnMissile, spawnTileEffect, spawnParticleAt and rectsOverlap.
public final class Game extends Canvas implements Runnable {
    static int phase2 = 0;
    static boolean paused = false;
    static int menuIndex = 0;
    static long lastFrameTime = 0L;
    static boolean[] cellFlags;
    static boolean gameOver;
    static int activeSprite;
    static int comboCount3;
    /**
     * Mini-game stage read by updateRound: 0 waits for the fire request, 1 runs the boss and the
     * grid, and 2 tears the stage down. resetBoard and a player hit set it back to 0.
     */
    static int hintTimer2;
    static int levelIndex;
    static int coinCount;
    static Car[] players;
    static SpriteSet[] sprites;
    static int cameraX;
    static Vehicle[] balls;
    static Vehicle[] effects;
    static int effectCount;
    static long cash;
    static boolean fireRequested;
    static long lastFrameTicks;
    static Image lockImage;
    static byte[][] resourceEntries;
    static int stageFlags;
    static int enemyCount;
    static int rowCount;
    static int cornerContacts;
    static int buildCursor;
    static int dirtyFlags2;
    static int bulletHeight;
    static int actorContacts;
    static int explosionFrame;
    static int explosionTimer;
    static int bottomContacts;
    static boolean fireHeld;
    static boolean[] cellHit;
    static boolean[] activeFlags2;
    static boolean[] collidedFlags;
    static long animStartA;
    static short[][][] layerFlags;
    static Actor[] buttons;
    static int particleCount;
    static short[][] entityMap;
    static Unit[] enemies;
    static Actor[] groups;
    static Actor[] itemPool;
    /**
     * Number of live labels in itemPool and Actor.labels. Slot i of each array belongs to the same
     * label, and that label's state[0] stores i.
     */
    static int effectGroupCount;
    static String[] labels;
    static int[] labelX;
    static int[] colOffsets2;
    static int[] labelWidth;
    static int[] heights;
    static int[] labelPadding;
    /**
     * Number of pending labels in the parallel queue arrays. Entry 0 is always the next one shown.
     */
    static int introCounter;
    /**
     * Ticks since a label was last made live. A new label goes live only once this reaches 10.
     */
    static int doneCount;
    /**
     * Priority limit for non-urgent labels: one with rpad above it is dropped while other labels
     * are live. It is set to 7 when the live list is full.
     */
    static int labelOffset;
    static Actor[] hudItems;
    /**
     * Number of shot particles in hudItems. Both spawners stop adding at 9.
     */
    static int overlayCount;
    static Image fontImage;
    /**
     * Sign of the grid's horizontal step in updateInvaders: true gives a positive step. resetBoard
     * sets it to true.
     */
    static boolean fontBold;
    /**
     * Passed to every grid actor's moveStep. Each frame it is cleared before the clampCamera
     * sweep, and that sweep stops as soon as it becomes true.
     */
    static boolean fontItalic;
    /**
     * Grid actors counted alive on the last updateInvaders pass. It selects the move speed, and
     * resetBoard sets it to 30, the full 5x6 board.
     */
    static int fontSpacing;
    static Actor[][] grid;
    static Actor flashSprite;
    /**
     * animStartA time at which flashSprite next picks a random animation.
     */
    static long nextAttack;
    static Actor boss;
    /**
     * animStartA time after which the next boss pass may start.
     */
    static long bossLastTime;
    /**
     * Boss x position during a pass. It runs between -5120 and 66560.
     */
    static int bossPhaseIndex;
    static int bossStep;
    /**
     * True while a boss pass is in progress. The boss is drawn and can be hit only while this
     * holds.
     */
    static boolean bossEnraged;
    static int[] diveSpawnIds;
    static int[] diveSpawnTypes;
    static int[] rowTypes;
    static boolean[] cellFlags2;
    static int difficulty3;
    static int[][] levelData;
    static int[][] layerOffsets;

    /**
     * A non-urgent label first drops exact text duplicates and anything above the labelOffset
     * priority. It also purges live labels whose state[5] is 0 and sets doneCount to 10, so a
     * surviving request can show at once. An urgent label skips all of this.
     */
    static void postMessage(String format, int lpad, int rpad, boolean urgent, Car onCar) {
        if (effectGroupCount > 0 && !urgent) {
            for (int i = 0; i < effectGroupCount; i++) {
                if (Actor.labels[i].equals(format)) {
                    return;
                }
            }
            // Worked example: with labelOffset 3, a call with rpad 5 returns here, while a call
            // with rpad 2 lowers labelOffset to 2.
            if (rpad > labelOffset) {
                return;
            }
            // Swap-with-last removal. The moved label gets its new slot written into state[0], and
            // i is stepped back so the moved entry is checked too.
            for (int i = 0; i < effectGroupCount; i++) {
                if (itemPool[i].state[5] == 0) {
                    effectGroupCount--;
                    itemPool[i] = itemPool[effectGroupCount];
                    itemPool[i].state[0] = i;
                    Actor.labels[i] = Actor.labels[effectGroupCount];
                    itemPool[effectGroupCount] = null;
                    Actor.labels[effectGroupCount] = null;
                    i--;
                }
            }
            labelOffset = rpad;
            doneCount = 10;
        }
        if (effectGroupCount < 5) {
            for (int i = 0; i < effectGroupCount; i++) {
                if (Actor.labels[i] == format) {
                    return;
                }
            }
            // If the spacing delay has run out, the label goes live now. Otherwise it joins the
            // queue if the queue has room, and is silently dropped if not.
            if (doneCount >= 10) {
                Actor.labels[effectGroupCount] = format;
                int u = 0;
                if (urgent) {
                    u = 1;
                }
                // Labels for players[0] sit above the car and carry direction 1; any other car
                // gets one below with -1. For example, posY 50000 on players[0] gives y = 50000 -
                // 2560 - 18176 = 29264.
                int y = onCar.posY + 18176;
                int d = -1;
                if (onCar == players[0]) {
                    y = onCar.posY - 2560 - 18176;
                    d = 1;
                }
                // Label state holds its slot, lpad, an urgent flag of 0 or 1, and the direction;
                // the same layout is rebuilt when a queued label is promoted.
                Actor lbl = new Actor(
                        (byte) 3,
                        players[0].posX,
                        y,
                        new int[]{effectGroupCount, lpad, u,
                                d},
                        (short) -1);
                itemPool[effectGroupCount] = lbl;
                effectGroupCount++;
                doneCount = 0;
            } else if (introCounter < 5) {
                labels[introCounter] = format;
                labelX[introCounter] = lpad;
                colOffsets2[introCounter] = 0;
                // The car's x position is what labelWidth holds for a queued entry, and heights
                // holds its y; updateMessages reads them back as the label position.
                labelWidth[introCounter] = onCar.posX;
                if (onCar == players[0]) {
                    heights[introCounter] = onCar.posY - 2560 - 18176;
                    labelPadding[introCounter] = 1;
                } else {
                    heights[introCounter] = onCar.posY + 18176;
                    labelPadding[introCounter] = -1;
                }
                if (urgent) {
                    colOffsets2[introCounter] = 1;
                }
                introCounter++;
            }
        } else if (!urgent) {
            // The live list is full and the label was not urgent, so the priority limit drops to 7
            // for the next requests.
            labelOffset = 7;
        }
    }

    /**
     * Must run once per tick: doneCount counts ticks here, so at most one queued label goes live
     * every 10 ticks.
     */
    private static void updateMessages() {
        doneCount++;
        if (doneCount >= 10
                && introCounter > 0
                && effectGroupCount < 5) {
            Actor.labels[effectGroupCount] = labels[0];
            Actor lb =
                    new Actor(
                            (byte) 3,
                            labelWidth[0],
                            heights[0],
                            new int[]{
                                    effectGroupCount, labelX[0],
                                    colOffsets2[0], labelPadding[0]
                            },
                            (short) -1);
            itemPool[effectGroupCount] = lb;
            effectGroupCount++;
            doneCount = 0;
            introCounter--;
            // Shifts the queue down one place after entry 0 is taken. Only the text, lpad and
            // urgent slots of the old tail are cleared; the position fields are overwritten on the
            // next enqueue.
            for (int i2 = 0; i2 < introCounter; i2++) {
                labels[i2] = labels[i2 + 1];
                labelX[i2] = labelX[i2 + 1];
                colOffsets2[i2] = colOffsets2[i2 + 1];
                labelWidth[i2] = labelWidth[i2 + 1];
                heights[i2] = heights[i2 + 1];
                labelPadding[i2] = labelPadding[i2 + 1];
            }
            labels[introCounter] = null;
            labelX[introCounter] = 0;
            colOffsets2[introCounter] = 0;
        }
        // A label is removed once tickTimer leaves its kind at 0. State[0] is rewritten for the
        // moved label so its slot index stays in step with Actor.labels.
        for (int i2 = 0; i2 < effectGroupCount; i2++) {
            itemPool[i2].tickTimer();
            if (itemPool[i2].kind == 0) {
                effectGroupCount--;
                itemPool[i2] = itemPool[effectGroupCount];
                itemPool[i2].state[0] = i2;
                Actor.labels[i2] = Actor.labels[effectGroupCount];
                itemPool[effectGroupCount] = null;
                Actor.labels[effectGroupCount] = null;
                i2--;
            }
        }
    }

    private static void paintMessages(Graphics g) {
        for (int i = 0; i < effectGroupCount; i++) {
            itemPool[i].paintLabel(g);
        }
    }

    /**
     * Origins 3 to 7 move the start point and set a base angle; any other origin keeps the point
     * and angle 0. Each shot then gets up to 512 of random spread around that angle, so count
     * shots fan out.
     */
    static void spawnShots(int sx, int sy, int origin, int kind, int delay, int jitter, int count) {
        int x = sx;
        int y = sy;
        int ang = 0;
        switch (origin) {
            case 3:
                ang = 3072;
                y += 2560;
                break;
            case 4:
                ang = 2560;
                x -= 1280;
                y += 2560;
                break;
            case 5:
                ang = 3584;
                x += 1280;
                y += 2560;
                break;
            case 6:
                ang = 2048;
                x -= 2560;
                break;
            case 7:
                ang = 0;
                x += 2560;
                break;
        }
        for (int i = 0; i < count; i++) {
            if (overlayCount >= 9) {
                return;
            }
            // Speed is shifted left by 8. Odd-numbered shots get 256 more, so a burst mixes two
            // speed bands; for example, a base of 256 becomes 512 on shot 1.
            int vel =
                    (1
                            + (randomInt(2) < 0 ? -randomInt(2) : randomInt(2)))
                            << 8;
            if ((i & 1) != 0) {
                vel += 256;
            }
            int a = addAngles(ang, randomInt(1024) - 512);
            // The sin/cos product is shifted down by 12 in total. y is negated, so for angle 0 the
            // shot moves toward smaller y.
            int vx = vel * sin(a) >> 4 >> 8;
            int vy = -(vel * cos(a) >> 4 >> 8);
            Actor b =
                    new Actor(
                            (byte) 6,
                            x,
                            y,
                            new int[]{
                                    vx, vy, kind, 2
                            },
                            (short) 62);
            // Animation start frame is delay plus a random 0 to jitter-1, or exactly delay when
            // jitter is 0 or less.
            b.setAnim((byte) (delay + (jitter <= 0 ? 0 : randomInt(jitter))));
            hudItems[overlayCount] = b;
            overlayCount++;
        }
    }

    /**
     * A negative bossIndex uses dmg directly as the shot count. Otherwise the count grows with the
     * unit's cell area; an empty enemy slot leaves 0, which the clamp raises to 4.
     */
    private static void spawnShotGroup(int x, int y, int style, int bossIndex, int dmg) {
        int shots = 0;
        Unit en = null;
        if (bossIndex < 0) {
            shots = dmg;
        } else if ((en = enemies[bossIndex]) != null) {
            shots = (en.cellWidth * en.cellHeight + randomInt(5) + dmg) * 4;
        }
        // Worked example: a 2x1 unit with a random draw of 1 and dmg 0 gives (2 + 1 + 0) * 4 = 12.
        // A blast from damageNearbyTiles passes dmg 16, which clamps down to 12.
        if (shots < 4) {
            shots = 4;
        } else if (shots > 12) {
            shots = 12;
        }
        int ox = x + 1280;
        int oy = y + 1280;
        for (int i = 0; i < shots; i++) {
            int j;
            if (overlayCount >= 9) {
                return;
            }
            int vel = randomInt(2) + 1 << 8;
            if ((i & 1) != 0) {
                vel += 256;
            }
            // Directions are spaced evenly in steps of 4096/shots, with speeds alternating between
            // two bands as in spawnShots.
            int vx = vel * cos(4096 * i / shots) >> 4 >> 8;
            int vy = vel * sin(4096 * i / shots) >> 4 >> 8;
            // With levelIndex below 0 the loop still runs but creates no particles.
            if (levelIndex >= 0) {
                int offset;
                int enemyStyle = style;
                if (bossIndex == -2) {
                    enemyStyle = levelData[difficulty3][8];
                }
                Actor b =
                        new Actor(
                                (byte) 6,
                                ox,
                                oy,
                                new int[]{
                                        vx, vy, enemyStyle, 2
                                },
                                (short) 62);
                hudItems[overlayCount] = b;
                overlayCount++;
                // Start frame: 14 to 18 by default, 2 to 13 for units with behaviorParams[0] from
                // 6 to 9, and 20 to 23 for kind 10 units or a bossIndex of -2.
                j = randomInt(5) + 14;
                if (en != null) {
                    if (en.behaviorParams[0] >= 6
                            && en.behaviorParams[0] <= 9) {
                        offset = randomInt(12) + 2;
                        j = offset;
                    } else if (en.kind == 10) {
                        offset = randomInt(4) + 20;
                        j = offset;
                    }
                } else if (bossIndex == -2) {
                    offset = randomInt(4) + 20;
                    j = offset;
                }
                b.setAnim((byte) j);
                // Half the particles step one frame ahead, so the burst does not animate in
                // lockstep.
                if ((randomInt(2) & 1) != 0) {
                    b.advance();
                }
            }
        }
    }

    /**
     * applyDrag moves and slows each particle. One that reports kind 0 is replaced by the last
     * entry, and i is stepped back to check that entry.
     */
    private static void updateShots() {
        for (int i = 0; i < overlayCount; i++) {
            if (hudItems[i] != null) {
                hudItems[i].applyDrag();
                if (hudItems[i].kind == 0) {
                    overlayCount--;
                    hudItems[i] = hudItems[overlayCount];
                    hudItems[overlayCount] = null;
                    i--;
                }
            }
        }
    }

    private static void paintShots(Graphics g) {
        // Resets the clip to 240x320 so a clip set earlier, such as the board clip in paintBoard,
        // does not cut particles off.
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < overlayCount; i++) {
            if (hudItems[i] != null) {
                hudItems[i].paintFrame(g);
            }
        }
    }

    /**
     * Loads the lock image on first use and turns the HCENTER, RIGHT, VCENTER and BOTTOM anchor
     * bits into a top-left position. Any exception clears the image, so the next call tries to
     * load it again.
     */
    private static void drawLockIcon(Graphics g, int x, int y, int anchor) {
        try {
            if (fontImage == null) {
                fontImage =
                        Image.createImage("/lock.png");
            }
            int cx = x;
            int cy = y;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= fontImage.getWidth() >> 1;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                cx -= fontImage.getWidth();
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                cy -= fontImage.getHeight() >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                cy -= fontImage.getHeight();
            }
            if (fontImage != null) {
                g.drawImage(fontImage, cx, cy, 0);
            }
        } catch (Exception e) {
            fontImage = null;
        }
    }

    /**
     * Always clears cellFlags2 entries 54 to 58. Only phase 1, the grid mini-game, has setup work.
     */
    private static void setPhase(int phase) {
        for (int i = 54; i < 59; i++) {
            cellFlags2[i] = false;
        }
        switch (phase) {
            case 1:
                initLevel();
                break;
            default:
                break;
        }
    }

    private static void updatePhase() {
        // cameraX selects the active mini-game, and only value 1 has per-frame logic here.
        switch (cameraX) {
            case 1:
                updateRound();
                break;
        }
    }

    /**
     * Nothing is drawn unless gameOver is true. The queueMessage call uses 54 + cameraX as its
     * fifth argument.
     */
    private static void paintStage(Graphics g) {
        if (!gameOver) {
            return;
        }
        queueMessage(0, 0, 0, 0, 54 + cameraX, null);
        switch (cameraX) {
            case 1:
                paintBoard(g);
                break;
        }
    }

    private static void paintOverlay(Graphics g) {
        switch (cameraX) {
            case 1:
                drawOverlay(g);
                break;
        }
    }

    private static void clearStage() {
        releaseAssets();
    }

    /**
     * The low three bits of stageFlags are set every frame before any early return. While
     * players[0] has flag 32, set by updateInvaders on contact, nothing else advances.
     */
    private static void updateRound() {
        stageFlags |= 7;
        Vehicle ball;
        if ((players[0].flags & 32) != 0) {
            return;
        }
        flashSprite.advance();
        boss.advance();
        // Every 5000 to 9999 units of animStartA, flashSprite switches to a random animation from
        // 0 to 2.
        if (animStartA > nextAttack) {
            nextAttack = animStartA + (5000 + randomInt(5000));
            flashSprite.setAnim((byte) (0 + randomInt(3)));
        }
        ball = balls[0];
        switch (comboCount3) {
            case 0:
                if (ball == null) {
                    return;
                }
                // An already cleared board skips straight to teardown. Otherwise fireRequested
                // starts play, and the first boss pass waits at least 10000 more.
                if (isBoardEmpty()) {
                    comboCount3 = 2;
                    return;
                } else if (fireRequested) {
                    comboCount3 = 1;
                    bossLastTime = animStartA + 10000;
                    return;
                } else {
                    return;
                }
            case 1:
                if (ball == null) {
                    return;
                }
                updateDiveEvent();
                updateInvaders();
                return;
            case 2:
                // Teardown frees the sprites and flag arrays, so setPhase(1) must run again before
                // the board can be used.
                releaseAssets();
                phase2 = 0;
                setGameState(17);
                return;
            default:
                return;
        }
    }

    private static boolean isBoardEmpty() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (grid[row][col] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * During a pass, fireHeld counts for one frame only and is cleared every frame. Once a hit
     * animation 7 finishes, the pass ends, the boss picks animation 5 or 6, and a random
     * diveSpawnTypes missile drops at the boss x and y 16384.
     */
    private static void updateDiveEvent() {
        if (bossEnraged) {
            if (boss.animId == 7) {
                if (boss.isAnimDone()) {
                    bossEnraged = false;
                    boss.setAnimForce((byte) (5 + randomInt(2)));
                    int t = randomInt(diveSpawnTypes.length);
                    spawnMissile(diveSpawnTypes[t], bossPhaseIndex, 16384, true);
                }
            } else if (fireHeld) {
                boss.setAnim((byte) 7);
            } else {
                bossPhaseIndex += bossStep;
                // A pass ends once the boss leaves -5120 to 66560. A full crossing at 512 per
                // frame takes (66560 + 5120) / 512 = 140 frames.
                if (bossStep < 0 && bossPhaseIndex < -5120 || bossStep > 0 && 66560 < bossPhaseIndex) {
                    bossEnraged = false;
                }
            }
            fireHeld = false;
            return;
        }
        // The next pass may start up to 9999 after this one begins. It enters at random from the
        // left edge moving right or from the right edge moving left.
        if (animStartA > bossLastTime) {
            bossLastTime = animStartA + randomInt(10000);
            bossEnraged = true;
            if ((randomInt(2) & 1) == 0) {
                bossPhaseIndex = -5120;
                bossStep = 512;
            } else {
                bossPhaseIndex = 66560;
                bossStep = -512;
            }
            boss.setAnimForce((byte) (5 + randomInt(2)));
        }
    }

    private static void updateInvaders() {
        int moveSpeed = 256;
        boolean updateState;
        int dx2;
        // Speed rises as the grid empties: 256 with 20 or more left, 384 below 20, 512 below 10.
        // The count comes from the previous frame, since fontSpacing is rebuilt below.
        if (fontSpacing < 10) {
            moveSpeed = 512;
        } else if (fontSpacing < 20) {
            moveSpeed = 384;
        }
        if (fontBold) {
            dx2 = scaleByRate(moveSpeed);
        } else {
            dx2 = -scaleByRate(moveSpeed);
        }
        updateState = true;
        fontSpacing = 0;
        // Flat index row * 6 + col into the 30-entry flag arrays. It increases before the null
        // check so it stays aligned with empty cells.
        int ballIndex = -1;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                ballIndex++;
                if (grid[row][col] != null) {
                    grid[row][col].moveStep(dx2, fontItalic);
                    // Only an actor with state[1] at 0 or more can hit the player. Contact removes
                    // it, freezes updateRound through flag 32, and sends the game back to stage 0
                    // with the fire request cleared.
                    if (grid[row][col].state[1] >= 0 && grid[row][col].touchesBounds(players[0])) {
                        grid[row][col] = null;
                        players[0].setFlag(32);
                        resetRound();
                        tickActionTimer();
                        comboCount3 = 0;
                        fireRequested = false;
                    } else {
                        fontSpacing++;
                        // An active flag is consumed each frame. On a frame where the actor was
                        // not already marked, it plays a sound, retreats and becomes marked; any
                        // other frame clears the mark. So flags set on back-to-back frames make it
                        // retreat only on every second one.
                        if (activeFlags2[ballIndex]) {
                            activeFlags2[ballIndex] = false;
                            if (!collidedFlags[ballIndex]) {
                                SoundManager.play(2, 1);
                                collidedFlags[ballIndex] = true;
                                grid[row][col].retreat();
                            } else {
                                collidedFlags[ballIndex] = false;
                            }
                        } else {
                            collidedFlags[ballIndex] = false;
                        }
                        // An actor whose state[1] went negative is removed and, half the time,
                        // drops a random diveSpawnIds missile where it stood. An actor below y
                        // 81920 is removed without one.
                        if (grid[row][col].state[1] < 0) {
                            int pick;
                            if (randomInt(2) == 1) {
                                pick = randomInt(diveSpawnIds.length);
                                spawnMissile(diveSpawnIds[pick], grid[row][col].posX, grid[row][col].posY, true);
                            }
                            grid[row][col] = null;
                        } else if (grid[row][col].posY > 81920) {
                            grid[row][col] = null;
                        }
                        // Actors removed this frame still counted as alive, so the stage only ends
                        // on the frame after the last one goes.
                        updateState = false;
                    }
                }
            }
        }
        if (updateState) {
            comboCount3 = 2;
            return;
        }
        // clampCamera runs on remaining actors until one sets fontItalic. That value then goes
        // into every moveStep on the next frame.
        fontItalic = false;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (grid[row][col] != null) {
                    grid[row][col].clampCamera();
                    if (fontItalic) {
                        break;
                    }
                }
            }
            if (fontItalic) {
                return;
            }
        }
    }

    /**
     * A live boss pass is tested first, with a 5120 square box, and a hit there starts animation
     * 7, which updateDiveEvent waits on. Otherwise only the first overlapping grid actor retreats,
     * so one call affects at most one target.
     */
    static boolean checkHit(int x, int y, int w, int h) {
        if (bossEnraged && rectsOverlap(x, y, w, h, bossPhaseIndex - 2560, 13824, 5120, 5120)) {
            if (boss.animId != 7) {
                boss.setAnim((byte) 7);
            }
            return true;
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (grid[row][col] != null && rectsOverlap(x, y, w, h, grid[row][col].posX, grid[row][col].posY, 5120, 2560)) {
                    grid[row][col].retreat();
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawOverlay(Graphics g) {
        Game.drawLivesLabel();
    }

    private static void paintBoard(Graphics g) {
        // Limits drawing to the board area, which is why paintShots resets the clip afterwards.
        g.setClip(5, 39, 230, 257);
        if (bossEnraged) {
            // The boss is drawn at y 16384, the same height updateDiveEvent drops its missiles
            // from.
            boss.setPosition(bossPhaseIndex, 16384);
            boss.paint(g);
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (grid[row][col] != null) {
                    grid[row][col].paintWithCamera(g);
                }
            }
        }
        if (balls[0] != null) {
            // The ball is made visible only for this draw and is hidden again straight after.
            balls[0].visible = true;
            balls[0].paint(g);
            balls[0].visible = false;
        }
    }

    /**
     * Loading happens only while sprites[109] is null. releaseAssets nulls it, so the next
     * setPhase(1) loads everything again. The three flag arrays have 30 entries, one per grid
     * cell.
     */
    private static void initLevel() {
        if (sprites[109] == null) {
            // The resource must be opened before loadSprite reads sprite 109 from it, and released
            // afterwards.
            Game.loadResource("/sb", true);
            Game.loadSprite(109, 9);
            Game.releaseResource();
            flashSprite =
                    new Actor(
                            (byte) 1,
                            0,
                            0,
                            new int[]{0, 0, 1},
                            (short) 109);
            grid = new Actor[5][6];
            boss =
                    new Actor(
                            (byte) 1,
                            0,
                            0,
                            new int[]{0, 0, 1},
                            (short) 109);
            cellHit = new boolean[30];
            activeFlags2 = new boolean[30];
            collidedFlags = new boolean[30];
        }
        resetBoard();
    }

    /**
     * Lays out 5 rows of 6 kind-13 actors, each row typed by rowTypes. For example, row 2, column
     * 3 sits at x = 12160 + 3 * 6400 = 31360 and y = 20224 + 2 * 5120 = 30464.
     */
    private static void resetBoard() {
        comboCount3 = 0;
        fontBold = true;
        fontItalic = false;
        int cty = 20224;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                int ctx = 12160 + col * 6400;
                grid[row][col] =
                        new Actor(
                                (byte) 13,
                                ctx,
                                cty,
                                new int[]{rowTypes[row]},
                                (short) 109);
            }
            cty += 5120;
        }
        for (int i = 0; i < 30; i++) {
            collidedFlags[i] = false;
        }
        bossEnraged = false;
        nextAttack = animStartA + (5000 + randomInt(5000));
        flashSprite.setAnim((byte) (0 + randomInt(3)));
        // 30 matches the full board, so the first updateInvaders pass uses the slowest speed, 256.
        fontSpacing = 30;
    }

    /**
     * After this, initLevel is needed before any board method runs again, since the boss,
     * flashSprite and the flag arrays are null.
     */
    private static void releaseAssets() {
        sprites[109] = null;
        sprites[110] = null;
        flashSprite = null;
        cellHit = null;
        activeFlags2 = null;
        collidedFlags = null;
        boss = null;
        System.gc();
    }

    /**
     * Coordinates divided by 2560 give tile indexes, so the particle spawns in the blast's tile.
     */
    static void updateCamera(int wx, int wy) {
        damageNearbyTiles(wx, wy);
        damageLinkedUnits(wx, wy);
        pushNearbyVehicles(wx, wy);
        lockNearbyUnits(wx, wy);
        spawnParticleAt((short) 67, 0, wx / 2560, wy / 2560, 0);
    }

    // Damages map cells in a 5x5 tile area around the point on every layer, weaker further out.
    private static void damageNearbyTiles(int wx, int wy) {
        int layerCount = 1;
        if (layerFlags != null) {
            // Layer 0 is entityMap in world coordinates. Each further layer reads layerFlags[layer
            // - 1] with the point shifted by entries 13 and 14 of that layer's offsets.
            layerCount = layerFlags.length + 1;
        }
        short[][] mapPtr = entityMap;
        for (int layer = 0; layer < layerCount; layer++) {
            int ctx = wx;
            int cty = wy;
            if (layer > 0) {
                mapPtr = layerFlags[layer - 1];
                ctx -= layerOffsets[layer - 1][13];
                cty -= layerOffsets[layer - 1][14];
            }
            int cx = ctx / 2560;
            int cy = cty / 2560;
            for (int tx = cx - 2; tx <= cx + 2; tx++) {
                if (tx >= 0 && tx < mapPtr.length) {
                    for (int ty = cy - 2; ty <= cy + 2; ty++) {
                        if (ty >= 0 && ty < mapPtr[0].length && mapPtr[tx][ty] >= 0) {
                            spawnTileEffect(
                                    mapPtr[tx][ty],
                                    null,
                                    40 - ((tx - cx) < 0 ? -(tx - cx) : tx - cx) * 5 - ((ty - cy) < 0 ? -(ty - cy) : ty - cy) * 5, 2);
                        }
                    }
                }
            }
            // This sits inside the layer loop, so each layer adds its own burst of 12 shots, the
            // clamped value of dmg 16.
            spawnShotGroup(wx, wy, levelData[difficulty3][8], -1, 16);
        }
    }

    /**
     * Each non-negative link to an existing enemy is damaged once, so a unit linked from several
     * groups takes several hits.
     */
    private static void damageLinkedUnits(int wx, int wy) {
        if (groups != null) {
            for (int i2 = 0; i2 < groups.length; i2++) {
                Actor l;
                if ((l = groups[i2]) != null && l.linkIds != null) {
                    for (int j2 = 0; j2 < l.linkIds.length; j2++) {
                        int idx;
                        if ((idx = l.linkIds[j2]) >= 0 && enemies[idx] != null) {
                            damageUnitNear(idx, wx, wy);
                        }
                    }
                }
            }
        }
    }

    // Shrinks a box around the point up to three times; each ring still touching the unit adds damage.
    private static void damageUnitNear(int idx, int wx, int wy) {
        Unit ep = enemies[idx];
        int dist = 0;
        int ctx2 = wx - 6400;
        int cty3 = wy - 6400;
        int w2 = 12800;
        int h2 = 12800;
        int k = 0;
        // The rings are 12800, 7680 and 2560 wide, all centred on the point, so the loop stops at
        // the first one that misses. Damage is 20, 30 or 40 for one, two or three rings.
        while (k <= 2 && rectsOverlap(ctx2, cty3, w2, h2, ep.cellX + ep.offsetX, ep.cellY + ep.offsetY, ep.cellWidth * 2560, ep.cellHeight * 2560)) {
            dist += 10;
            ctx2 += 2560;
            cty3 += 2560;
            w2 -= 5120;
            h2 -= 5120;
            k++;
        }
        if (dist > 0) {
            spawnTileEffect(idx, null, 10 + dist, 2);
        }
    }

    /**
     * The centre is offset by (1280, 9984) from the point. Each vehicle's halfSize widens three
     * rings, and m.targetIndex names the enemy whose waitTicks grows.
     */
    private static void pushNearbyVehicles(int wx, int wy) {
        int t = wx + 1280;
        int ctx2 = wy + 9984;
        for (int i2 = 0; i2 < effectCount; i2++) {
            Vehicle m = effects[i2];
            int w3 = m.targetIndex;
            int tr = m.halfSize;
            int dx = m.posX - t;
            int dy = m.posY - ctx2;
            // squared distance in 8.8 fixed point
            int simplify = (dx * dx >> 8) + (dy * dy >> 8);
            // Worked example with halfSize 1280: the rings reach 8960, 6400 and 3840. From zero
            // waitTicks, the outer ring adds 5 and pushes at a third strength, the middle adds 6
            // at two thirds, and the inner adds 7.
            if (simplify <= (tr + 7680) * (tr + 7680) >> 8) {
                int pm = scaleByRate(1280);
                if (simplify > (tr + 5120) * (tr + 5120) >> 8) {
                    pm /= 3;
                    enemies[w3].waitTicks += 5;
                } else if (simplify > (tr + 2560) * (tr + 2560) >> 8) {
                    pm = (pm << 1) / 3;
                    enemies[w3].waitTicks += 6;
                } else {
                    enemies[w3].waitTicks += 7;
                }
                // More than 6 removes the enemy: an inner-ring hit does that at once, while outer
                // or middle hits need two blasts. i2 is stepped back so the same slot is examined
                // again.
                if (enemies[w3].waitTicks > 6) {
                    removeEnemy(i2);
                    i2--;
                } else {
                    m.steerToward(t, ctx2, pm);
                }
            }
        }
    }

    /**
     * Only actors in the first particleCount slots of buttons with animId 2 count. One inside the
     * 12800 box centred on the point locks the enemy named by its state[0].
     */
    private static void lockNearbyUnits(int wx, int wy) {
        int left = wx - 6400;
        int top = wy - 6400;
        for (int i2 = 0; i2 < particleCount; i2++) {
            Actor l2;
            if ((l2 = buttons[i2]).animId == 2 && l2.overlapsBox(left, top, 12800, 12800)) {
                enemies[l2.state[0]].locked = true;
            }
        }
    }
}
