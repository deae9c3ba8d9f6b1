/*
 * Runs one frame of a ball-and-paddle arcade game on a MIDP Canvas: updateGame advances play and
 * paintGame draws it. All state lives in static fields that every method reads and writes.
 * updateGame turns key bitmasks into steering and launches, runs the millisecond clock, moves
 * vehicles, cars, units and actors, then calls checkRoundEnd and processActorCount to decide
 * whether a ball was lost or the stage was cleared, and calls finishFrame last. Lists such as
 * vehicles and units are kept packed by their count fields: an entry is removed by moving the last
 * entry into its slot, so their order is not stable.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Because every field is static, all instances of this canvas share one game state.
 */
public final class Game extends Canvas implements Runnable {
    // 游戏主逻辑类，负责游戏循环、渲染与交互

    static int menuSelection = 0;
    static boolean soundOn = true;
    /**
     * Milliseconds between the last two frames after the start. It is subtracted from timeLeft and
     * added to elapsedTime and totalPlayTime.
     */
    static int frameDelta = 0;
    static int bonusScore = 0;
    static boolean demoMode = false;
    static int savedSpeed = 0;
    /**
     * Set to 1408 by checkRoundEnd whenever a ball loss is charged.
     */
    static int respawnDelay = 0;
    static boolean noLifeLost = true;
    /**
     * Zero means the player has not launched in this life. The first launch press stamps it, and a
     * charged ball loss sets it back to 0.
     */
    static long launchTime = 0L;
    static int comboCount = 0;
    /**
     * Counts frames toward the periodic speed-up in updateGame. The boost fires when the count
     * passes 128, so once every 129 frames.
     */
    static int speedUpCounter;
    static boolean specialStage;
    static int frameCount;
    static int stageTicks;
    static int selectedLevel;
    /**
     * cars[0] is the player's paddle and cars[1] an optional twin, both steered together. cars[2]
     * and cars[3] belong to the duel opponent.
     */
    static Car[] cars;
    static FontRenderer[] fonts;
    static int stageType;
    static boolean twinPaddle;
    static long pauseTime;
    /**
     * Only slots 0 to vehicleCount-1 are live. A new vehicle is written at index vehicleCount, so
     * the array needs a spare slot.
     */
    static Vehicle[] vehicles;
    static int vehicleCount;
    static byte lives;
    static byte gameMode;
    static long bestTime;
    static boolean started;
    static boolean waitingForStart;
    /**
     * Milliseconds of play left. It is capped at 599000 every running frame, mode 3 takes 10000
     * off per lost ball, and below zero the game goes to state 31.
     */
    static long timeLeft;
    static boolean roundOver;
    static int stageNumber;
    static byte ballsSpawned;
    /**
     * The cheat key toggles this between 0 and 10. Level 4 decays by one after 101 frames, and
     * paintGame uses it to choose a row of powerColors.
     */
    static byte powerLevel;
    static byte flickerTimer;
    static byte powerDecayCounter;
    static int powerAnimFrame;
    static int[][] powerColors;
    static int menuCursor;
    /**
     * keysPressed, keysReleased and keysHeld are bitmasks tested with the same masks. For example,
     * 0x810 starts play and launches when pressed, plays effects when held and calls markHit when
     * released.
     */
    static int keysPressed;
    static int keysReleased;
    static int keysHeld;
    static String statusText;
    static Graphics bufferGraphics;
    static int repaintFlags;
    static int redrawMask;
    /**
     * Bits tested by setPlayfieldClip. paintGame and the respawn countdown both set 0x50.
     */
    static int screenFlags;
    static int cooldownTimer;
    static int bonusTimer;
    static short[] stageData;
    static int bonusCount;
    static int messageTimer;
    static int messageIndex;
    static int shotCount;
    static int particleCount;
    static int bossHealth;
    static int bossPhase;
    static int elapsedTime;
    static long totalPlayTime;
    static int warningTimer;
    static int warningCount;
    static int shotTimer;
    static long lastFrameTime;
    /**
     * Decremented while it is at least 0, so it stops at -1. The continue check in updateGame runs
     * when it is exactly 0.
     */
    static int continueCountdown;
    static int pendingState;
    static int[] itemCounts;
    static boolean autoAdvance;
    static boolean hudActionDone;
    static boolean hudActionPending;
    static long bonusTime;
    static short[][] tileMap;
    static short[][][] scriptData;
    /**
     * Actor index to remove at the end of the frame, or -1 for none.
     */
    static short pendingActor;
    static Unit[] units;
    static int unitCount;
    /**
     * Indexed [cellX][cellY]. It holds an actor index, or a negative value for an empty cell.
     */
    static short[][] actorGrid;
    static Actor[] actors;
    static int actorCount;
    static int maxCombo;
    static int lifePenalty;
    static int combo;
    static FontRenderer hudFont;
    static Unit[] movers;
    static boolean paused;
    static long lastShotTime;
    static int bulletCount;
    static Unit[] pickups;
    static int pickupCount;
    /**
     * Forced to 5 on special stages and in mode 2. That keeps it above the idle threshold of 3, so
     * neither stage clear nor the idle timer can fire there.
     */
    static int activeActorCount;
    static boolean unitCaught;
    static int blinkCounter;
    static int screenId;
    static int cannonState;
    static int cannonLimit;
    static int cannonCharge;
    static int laserLevel;
    /**
     * -1 means the idle timer is off. From 0 it counts frames, and at 300 it spawns a helper item.
     */
    static int idleCounter;
    static int gunState;
    static int endState;
    /**
     * Frames since cars[0] was wrecked. Units at their goal are dropped at 3, and respawn or game
     * end happens at 9. resetRound sets it back to 0.
     */
    static byte deathTimer;
    static boolean showIntro;
    static boolean suppressIntro;
    static int paletteIndex;
    static int[][] palettes;
    static int[][] unitRoutes;
    static boolean cheatsEnabled;
    static int[] savedPalette;
    static int itemMode;
    /**
     * Computed once, when timeLeft first drops below 89000 ms, guarded by rewardGiven.
     */
    public static int rewardValue;
    public static int rewardKey;
    static boolean rewardGiven;

    /**
     * Finds a neighbour that can be merged with actorIndex: same kind, aligned on the shared edge,
     * lying inside columns minX..maxX, and not in states 6, 7, 8, 9 or 11. It returns -1 if there
     * is none. direction 0 tries left, right, then above; direction 1 tries right, left, then
     * above; direction 2 only tries above.
     */
    private static int findAdjacentActor(int actorIndex, int minX, int maxX, int direction) {
        int enemyId2;
        if (actorIndex < 0) {
            return -1;
        }
        // Both this actor and every candidate must be outside states 6, 7, 8, 9 and 11.
        if (actors[actorIndex].state[0] == 7 || actors[actorIndex].state[0] == 6 || actors[actorIndex].state[0] == 8 || actors[actorIndex].state[0] == 9 || actors[actorIndex].state[0] == 11) {
            return -1;
        }
        // Only kinds 0, 2, 4 and 6 can be paired.
        if (actors[actorIndex].kind != 0 && actors[actorIndex].kind != 2 && actors[actorIndex].kind != 4 && actors[actorIndex].kind != 6) {
            return -1;
        }
        int cellX = actors[actorIndex].cellX;
        int cellY = actors[actorIndex].cellY;
        int cellWidth = actors[actorIndex].cellWidth;
        int cellHeight = actors[actorIndex].cellHeight;
        int searchX = 0;
        int searchY = 0;
        int matches = 0;
        // Reads the cell just past the left edge. The candidate must start on the same row with
        // the same height, so a taller or offset block there is refused.
        if (direction == 0 && cellX > 0 && actorGrid[cellX - 1][cellY] >= 0) {
            short left = actorGrid[cellX - 1][cellY];
            if (cellY == actors[left].cellY && cellHeight == actors[left].cellHeight && actors[actorIndex].kind == actors[left].kind && minX <= actors[left].cellX && actors[left].state[0] != 7 && actors[left].state[0] != 6 && actors[left].state[0] != 8 && actors[left].state[0] != 9 && actors[left].state[0] != 11) {
                return left;
            }
        }
        // The right neighbour is read at cellX + cellWidth. For example, with cellX 3 and width 2
        // it reads column 5, and it must end by maxX, that is cellX + cellWidth <= maxX.
        if (direction != 2 && cellX + cellWidth < actorGrid.length && actorGrid[cellX + cellWidth][cellY] >= 0) {
            short right = actorGrid[cellX + cellWidth][cellY];
            if (cellY == actors[right].cellY && cellHeight == actors[right].cellHeight && actors[actorIndex].kind == actors[right].kind && maxX >= actors[right].cellX + actors[right].cellWidth && actors[right].state[0] != 7 && actors[right].state[0] != 6 && actors[right].state[0] != 8 && actors[right].state[0] != 9 && actors[right].state[0] != 11) {
                return right;
            }
        }
        if (direction == 1 && cellX > 0 && actorGrid[cellX - 1][cellY] >= 0 && cellY == actors[(enemyId2 = actorGrid[cellX - 1][cellY])].cellY && cellHeight == actors[enemyId2].cellHeight && actors[actorIndex].kind == actors[enemyId2].kind && minX <= actors[enemyId2].cellX && actors[enemyId2].state[0] != 7 && actors[enemyId2].state[0] != 6 && actors[enemyId2].state[0] != 8 && actors[enemyId2].state[0] != 9 && actors[enemyId2].state[0] != 11) {
            return enemyId2;
        }
        // Above, the candidate must share cellX and cellWidth and lie entirely inside minX..maxX.
        if (cellY > 0 && actorGrid[cellX][cellY - 1] >= 0) {
            short above = actorGrid[cellX][cellY - 1];
            if (cellX == actors[above].cellX && cellWidth == actors[above].cellWidth && actors[actorIndex].kind == actors[above].kind && minX <= actors[above].cellX && maxX >= actors[above].cellX + actors[above].cellWidth && actors[above].state[0] != 7 && actors[above].state[0] != 6 && actors[above].state[0] != 8 && actors[above].state[0] != 9 && actors[above].state[0] != 11) {
                return above;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Advances one frame of play. Timers, cheats and the continue check come first; then the
     * clock, input, movement, round-end and stage-clear checks, the mode-specific update and actor
     * updates; finishFrame comes last.
     */
    private void updateGame() {
        if (continueCountdown >= 0) {
            continueCountdown--;
        }
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }
        // Key 0x100000 skips the level in every mode except 8.
        if ((keysPressed & 0x100000) != 0 && gameMode != 8) {
            advanceLevel();
        }
        if (cheatsEnabled && (keysPressed & 0x10000) != 0) {
            powerLevel = powerLevel < 10 ? (byte) 10 : (byte) 0;
        }
        // A full cannon charge with bulletCount at 0 also ends the level.
        if ((cars[0].flags & 0x2000) != 0 && cannonCharge >= cannonLimit && bulletCount == 0) {
            advanceLevel();
        }
        // When there is no 0x80000 press and continueCountdown is not 0, the frame runs without
        // asking. Otherwise interceptEmulatorContinuePress decides, and if it switches to state 24
        // the whole frame is skipped and onGameOver below runs instead.
        if (((keysPressed & 0x80000) == 0 && continueCountdown != 0) || !interceptEmulatorContinuePress()) {
            if (isGameOver()) {
                onGameOver();
                return;
            }
            if (cheatsEnabled) {
                if ((keysPressed & 0x40000) != 0) {
                    setGameState(17);
                }
                // Only one cheat key acts per frame. Lives stop at 99, well inside the byte range.
                if ((keysPressed & 0x200) != 0 && lives < 99) {
                    lives++;
                } else if ((keysPressed & 0x8000) != 0) {
                    addScore(1000000L);
                } else if ((keysPressed & 0x10000) != 0 && started) {
                    lifePenalty = 0;
                }
            }
            if (timeLeft < 0L) {
                SoundManager.stopAll();
                setGameState(31);
                timeLeft = 0L;
            }
            // Runs once per game because rewardGiven is only set here.
            if (timeLeft < 89000L && !rewardGiven) {
                twoLineBillingAcceptedListener(rewardKey);
                rewardValue = computeReward(rewardKey);
                rewardGiven = true;
            }
            // The clock does not run before the start press. lastFrameTime is stamped at that
            // press so the first frameDelta excludes the waiting time.
            if (!started) {
                if (!paused && (keysPressed & 0x810) != 0) {
                    waitingForStart = false;
                    started = true;
                    lastFrameTime = System.currentTimeMillis();
                }
            } else {
                long now = System.currentTimeMillis();
                frameDelta = (int) (now - lastFrameTime);
                timeLeft -= (long) frameDelta;
                if (timeLeft > 599000L) {
                    timeLeft = 599000L;
                }
                elapsedTime += frameDelta;
                totalPlayTime += (long) frameDelta;
                lastFrameTime = now;
            }
            // 每 128 帧给未附着的球加速
            if (stageType != 1 && ++speedUpCounter > 128) {
                if (cars[0] != null) {
                    for (int i = 0; i < vehicleCount; i++) {
                        if (!vehicles[i].active) {
                            vehicles[i].velX += 64;
                        }
                    }
                }
                speedUpCounter = 0;
            }
            if (combo > maxCombo) {
                maxCombo = combo;
            }
            // Vehicles that are not active get their speed reset to baseBallSpeed every frame,
            // which replaces anything set above.
            for (int i = 0; i < vehicleCount; i++) {
                if (vehicles[i] != null && !vehicles[i].active) {
                    vehicles[i].speed = baseBallSpeed();
                }
            }
            updateCounters();
            // Flag 0x20 on cars[0] marks the paddle as wrecked; otherwise normal control runs.
            // Mode 0 steers in updateDuelMode instead.
            if ((cars[0].flags & 0x20) == 0) {
                if (gameMode != 0) {
                    // The 0x404 group is checked first, so holding both direction groups steers
                    // with false.
                    if ((keysHeld & 0x404) != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (cars[i] != null) {
                                cars[i].steer(false);
                            }
                        }
                    } else if ((keysHeld & 0x1008) != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (cars[i] != null) {
                                cars[i].steer(true);
                            }
                        }
                    }
                }
                // Laser and gun shots are limited to one burst per 300 ms after lastShotTime. The
                // cannon below has no such gate and fires on every frame while cannonState is 3.
                if ((cars[0].flags & 4) != 0 && laserLevel == 3 && System.currentTimeMillis() - lastShotTime > 300L) {
                    prepareShot(0);
                    fireShot(0, 3840);
                    if (laserLevel >= 2) {
                        fireShot(0, 1);
                        fireShot(0, 3840);
                    }
                }
                if ((cars[0].flags & 0x80) != 0 && gunState == 3 && System.currentTimeMillis() - lastShotTime > 300L) {
                    fireShot(1, 0);
                }
                if ((cars[0].flags & 0x2000) != 0 && cannonState == 3) {
                    fireShot(2, 0);
                }
                if (started && (keysPressed & 0x810) != 0) {
                    if (launchTime == 0L) {
                        launchTime = System.currentTimeMillis();
                    }
                    // A launch press frees every active vehicle. Only if none were active does the
                    // press go to cars[0].updateEvents.
                    int released = 0;
                    for (int i = 0; i < vehicleCount; i++) {
                        if (vehicles[i].active) {
                            released = 1;
                            vehicles[i].release();
                        }
                    }
                    if (released == 0) {
                        cars[0].updateEvents();
                    }
                }
                if (started && (keysHeld & 0x810) != 0) {
                    cars[0].playEffects();
                }
                if (started && (keysReleased & 0x810) != 0) {
                    cars[0].markHit();
                }
            } else {
                // 主车被摧毁后的重生倒计时
                screenFlags |= 0x50;
                itemCounts[0] = 0;
                bonusTime = 0L;
                deathTimer++;
                if (deathTimer == 9) {
                    if (endState == 3) {
                        setGameState(31);
                    } else {
                        // Positions use 8 fractional bits, so x 30720 is pixel 120, the middle of
                        // the 240-wide screen.
                        vehicles[vehicleCount] = new Vehicle(30720, 68608, baseBallSpeed() / 3, baseBallSpeed(), (byte) 0);
                        vehicles[vehicleCount].active = true;
                        vehicles[vehicleCount].currentRoad = cars[0];
                        vehicles[vehicleCount].snapToRoad();
                        ballsSpawned++;
                        vehicleCount++;
                        // Setting flags to exactly 1 clears the wreck bit 0x20 along with every
                        // power bit.
                        cars[0].flags = 1;
                        for (int i = 0; i < 2; i++) {
                            if (cars[i] != null) {
                                cars[i].x = 30720;
                            }
                        }
                    }
                    // The paddle is re-centred even when the game is ending.
                    cars[0].x = 30720;
                    cars[0].animState = 3;
                }
            }
            for (int i = 0; i < vehicleCount; i++) {
                if (vehicles[i].active) {
                    vehicles[i].move(i);
                    vehicles[i].updateAnimation(i);
                }
            }
            for (int i = 0; i < 2; i++) {
                if (cars[i] != null) {
                    cars[i].update();
                }
            }
            updateParticles();
            updateShots();

            // 随机道具
            if (gameMode == 8 && cars[0] != null && (cars[0].flags & 0x20) == 0) {
                int attached = 0;
                for (int i = 0; i < vehicleCount; i++) {
                    if (vehicles[i].active) {
                        attached = 1;
                    }
                }
                if (itemCounts[0] == 0 && attached == 0) {
                    int itemType;
                    switch (randomInt(6)) {
                        case 0:
                            itemType = 20;
                            queueHudItem(itemType);
                            break;
                        case 1:
                            itemType = 11;
                            queueHudItem(itemType);
                            break;
                        case 2:
                            itemType = 20;
                            queueHudItem(itemType);
                            break;
                        case 4:
                            itemType = 13;
                            queueHudItem(itemType);
                            break;
                        case 5:
                            itemType = 15;
                            queueHudItem(itemType);
                            break;
                        case 3:
                            itemType = 9;
                            queueHudItem(itemType);
                            break;
                        default:
                            break;
                    }
                }
            }

            if (hudActionPending && !hudActionDone) {
                updateHudAction();
            }
            updateHudTimer();
            if (gameMode == 8) {
                itemMode = 3;
            }
            // Enemies, missiles, units and balls move only after the start and when not paused.
            // Actors below still update before the start.
            if (!paused && started) {
                updateWarnings();
                updateMissiles();
                if (movers != null) {
                    for (int i = 0; i < movers.length; i++) {
                        if (movers[i] != null) {
                            movers[i].prepareTurn();
                        }
                    }
                }
                if (unitRoutes != null) {
                    for (int i = 0; i < unitRoutes.length; i++) {
                        moveUnit(i);
                    }
                }
                updateBalls();
                updateEnemies();
                updateEffects();
            }
            // Shows the two intro messages once, placing the second from the first vehicle's pixel
            // y, which is centerY >> 8.
            if (!paused && !suppressIntro && showIntro && vehicles[0] != null) {
                showIntro = false;
                queueMessage(5, 103, 230, 192, 0, null);
                queueMessage(5, 280 - (vehicles[0].centerY >> 8), 230, 10 + (vehicles[0].centerY >> 8), 1, null);
            }
            // At the third wreck frame, units at their goal are removed along with their actor.
            // The last unit fills the gap and i-- makes the loop check that moved unit too.
            if (deathTimer == 3) {
                for (int i = 0; i < unitCount; i++) {
                    if (units[i].isAtGoal()) {
                        actors[units[i].state[0]] = null;
                        units[i] = null;
                        unitCount--;
                        if (i < unitCount) {
                            units[i] = units[unitCount];
                            units[unitCount] = null;
                            i--;
                        }
                    }
                }
            }
            // Level 4 falls to 3 once powerDecayCounter passes 100, that is after 101 frames.
            if (powerLevel == 4) {
                powerDecayCounter++;
                if (powerDecayCounter > 100) {
                    powerDecayCounter = 0;
                    powerLevel--;
                }
            }
            // checkRoundEnd may empty the vehicles list, so attachedBalls is counted again
            // afterwards.
            checkRoundEnd();
            processActorCount();
            int attachedBalls = 0;
            for (int i = 0; i < vehicleCount; i++) {
                if (vehicles[i].active) {
                    attachedBalls = 1;
                }
            }
            if (autoAdvance && itemCounts[0] == 0 && itemCounts[1] > 0 && attachedBalls == 0) {
                advanceLevel();
            }
            // Arms the idle timer when 3 or fewer actors are active, no script is loaded and the
            // mode is not 5.
            if (activeActorCount <= 3 && idleCounter < 0 && scriptData == null && gameMode != 5) {
                idleCounter = 0;
            }
            // After 300 frames with no ball attached and no items pending, a type 13 item is
            // spawned at pixel (110, 89) and the timer switches off.
            if (idleCounter >= 0 && attachedBalls == 0 && itemCounts[0] == 0 && itemCounts[1] == 0 && activeActorCount > 0) {
                idleCounter++;
                if (idleCounter >= 300) {
                    activeActorCount = 2;
                    spawnItem(13, 28160, 22784, true);
                    idleCounter = -1;
                }
            }
            if (specialStage) {
                updatePhase();
            }
            if (gameMode == 5) {
                updateBattle();
            } else if (gameMode == 2) {
                updateSpecialMode();
            } else if (gameMode == 0) {
                updateDuelMode();
            }
            if (!paused) {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i] != null) {
                        actors[i].update();
                    }
                }
            }
            if (movers != null) {
                for (int i = 0; i < movers.length; i++) {
                    if (movers[i] != null && movers[i].state[15] != 0) {
                        movers[i].growSizeDown();
                    }
                }
            }
            // The pending removal waits until all actors have updated, so the update loop never
            // sees the array change mid-pass.
            if (pendingActor >= 0) {
                removeActor(pendingActor);
                pendingActor = -1;
            }
            finishFrame();
            return;
        }
        onGameOver();
    }

    /**
     * In mode 0 the second keys steer cars[2] (0x200080 and 0x400200) and the third keys steer
     * cars[0] (0x20000 and 0x40000). This function also returns rising vehicles off cars[2] and
     * removes those that pass it.
     */
    private static void updateDuelMode() {
        if (cars[2] != null) {
            if ((keysHeld & 0x200080) != 0) {
                cars[2].steer(false);
            } else if ((keysHeld & 0x400200) != 0) {
                cars[2].steer(true);
            }
            if ((keysHeld & 0x20000) != 0) {
                cars[0].steer(false);
            } else if ((keysHeld & 0x40000) != 0) {
                cars[0].steer(true);
            }
            cars[2].update();
            if (vehicleCount > 0) {
                for (int i = 0; i < vehicleCount; i++) {
                    if (vehicles[i] != null && vehicles[i].velY < 0) {
                        // The return angle grows with the offset from cars[2].x. For example, an
                        // offset of half the width gives (w/2)*2*speed/w = speed.
                        if (vehicles[i].hitFlags[2]
                                && vehicles[i].launchFrom(cars[2], (vehicles[i].x - cars[2].x) * 2 * vehicles[i].speed / cars[2].width, false)) {
                            cars[2].hit = true;
                            cars[2].state = 3;
                            cars[2].stateTimer = -1;
                        }
                        // Once the bottom edge, top + height, is above 9984 (pixel 39), the
                        // vehicle has passed the opponent. The last vehicle moves into its slot
                        // and i-- re-checks that slot.
                        if (vehicles[i].top + vehicles[i].height < 9984) {
                            vehicles[i] = null;
                            vehicles[i] = vehicles[vehicleCount - 1];
                            i--;
                            vehicleCount--;
                        }
                    }
                }
            }
            // With no vehicles left and neither paddle wrecked, both are wrecked and a life is
            // lost.
            if (vehicleCount == 0 && (cars[0].flags & 0x20) == 0 && (cars[2].flags & 0x20) == 0) {
                cars[2].setFlag(32);
                cars[0].setFlag(32);
                resetRound();
                loseLife();
                roundOver = true;
                started = false;
                return;
            }
            // cars[2] comes back on the same frame-9 step as the player's respawn.
            if ((cars[2].flags & 0x20) != 0 && deathTimer == 9) {
                cars[2].reset();
                cars[2].flags = 1;
                cars[2].x = 30720;
                cars[2].animState = 3;
            }
        }
    }

    /**
     * Runs each unit. A unit whose state[2] exceeds 81920 (pixel 320, the screen height) is
     * removed along with its actor, using the same swap-with-last removal.
     */
    private static void updateEffects() {
        // Cleared before the loop. If it is true afterwards, a floating text is shown once over
        // cars[0].
        unitCaught = false;
        for (int i = 0; i < unitCount; i++) {
            units[i].act();
            if (units[i].state[2] > 81920) {
                actors[units[i].state[0]] = null;
                units[i] = null;
                unitCount--;
                if (i < unitCount) {
                    units[i] = units[unitCount];
                    units[unitCount] = null;
                    i--;
                }
            }
        }
        if (unitCaught) {
            showFloatingText(getText(564), 10, 0, false, cars[0]);
        }
    }

    /**
     * The opponent's wreck is drawn only during the first three countdown frames, and after that
     * nothing is drawn until the respawn.
     */
    private static void drawDuelPaddles(Graphics graphics) {
        if ((cars[2].flags & 0x20) != 0) {
            if (deathTimer < 3) {
                cars[2].drawWreck();
                return;
            }
        } else {
            for (int i = 2; i < 4; i++) {
                if (cars[i] != null) {
                    cars[i].draw(graphics, true);
                }
            }
        }
    }

    /**
     * Draws back to front: background, playfield, bricks, items, effects, shots, enemies,
     * particles, the mode overlay, the power bar, paddles, vehicles, then the HUD. The clip is
     * reset to the full 240x320 screen before the layers that need it.
     */
    private void paintGame(Graphics graphics) {
        screenFlags |= 0x50;
        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        // The start prompt is drawn on four of every eight blinkCounter steps.
        if (waitingForStart && !paused && blinkCounter % 8 < 4) {
            try {
                fonts[1].drawString(new String(getTextBytes(104), "UTF-8"), 120, 305, 3);
            } catch (Exception ex) {}
        }
        drawPlayfield(graphics, false);
        drawBricks(graphics);
        drawItems(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawEffects(graphics);
        drawShots(graphics);
        drawEnemies(graphics);
        drawParticles(graphics);
        if (gameMode == 5) {
            drawBattleOverlay(graphics);
        } else if (gameMode == 0) {
            drawDuelPaddles(graphics);
        }
        if (powerLevel > 0) {
            // The bar opens from the centre: the inset is 120 at frame 0, 60 at frame 4 and 15 at
            // frame 7, then stays at 5. It is drawn as five lines at y 289 to 293.
            int inset = powerAnimFrame < 8 ? 120 - powerAnimFrame * 15 : 5;
            int alpha = 255;
            if (flickerTimer > 0) {
                flickerTimer--;
                if (flickerTimer % (randomInt(4) + 1) < 1) {
                    alpha = 96 + randomInt(64);
                }
            }
            if (powerAnimFrame % 20 == 2 && randomInt(2) == 1) {
                flickerTimer = 9;
            }
            for (int line = 0; line < 5; line++) {
                // Levels 1 to 9 use row powerLevel-1; level 10 uses row 3.
                int colorRow = powerLevel < 10 ? powerLevel - 1 : 3;
                graphics.setColor((alpha << 24) | powerColors[colorRow][line]);
                graphics.drawLine(inset, 289 + line, 240 - inset, 289 + line);
            }
            powerAnimFrame++;
        }
        if ((cars[0].flags & 0x20) != 0) {
            if (deathTimer < 3) {
                cars[0].drawWreck();
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (cars[i] != null) {
                    cars[i].draw(graphics, false);
                }
            }
        }
        for (int i = 0; i < vehicleCount; i++) {
            if (vehicles[i] != null) {
                vehicles[i].draw(graphics, i);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        drawHud(graphics);
        drawForeground(graphics);
        // Set to exactly 1, which replaces any other bits set earlier in the frame.
        repaintFlags = 1;
    }

    private static boolean canContinue() {
        if (screenId == 14 && lives > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only acts on screen 14 with lives left. It then clears pendingState, stops sound, recolours
     * two fonts from palette entry 3, restores savedPalette and enters state 24.
     */
    private static boolean interceptEmulatorContinuePress() {
        if (!canContinue()) {
            return false;
        }
        pendingState = -1;
        SoundManager.stopAll();
        fonts[1].setColorIndex(palettes[paletteIndex][3]);
        fonts[2].setColorIndex(palettes[paletteIndex][3]);
        applyPalette(savedPalette);
        setGameState(24);
        return true;
    }

    /**
     * The tests run from most to least specific. All of 0x57 gives the full screen; the low bits 7
     * give height 300; either 0x50 bit gives y 32 to 320. For example, 0x50 alone clips to (0, 32,
     * 240, 288).
     */
    static void setPlayfieldClip(Graphics graphics) {
        if ((screenFlags & 0x57) == 87) {
            graphics.setClip(0, 0, 240, 320);
        } else if ((screenFlags & 7) == 7) {
            graphics.setClip(0, 0, 240, 300);
        } else if ((screenFlags & 0x50) != 0) {
            graphics.setClip(0, 32, 240, 288);
        } else {
            graphics.setClip(0, 32, 240, 268);
        }
    }

    /**
     * Acts only when all balls are gone in a mode other than 0 or 5 and cars[0] is not already
     * wrecked. It charges the loss and starts the respawn countdown by setting the wreck flag.
     */
    private static void checkRoundEnd() {
        if (gameMode != 0 && gameMode != 5 && vehicleCount == 0 && (cars[0].flags & 0x20) == 0) {
            if (specialStage) {
                // Stage type 7 on a special stage has no penalty for an empty field.
                if (stageType != 7) {
                    cars[0].setFlag(32);
                    resetRound();
                    stageTicks = 0;
                    if (gameMode == 3) {
                        timeLeft -= 10000L;
                        if (timeLeft < 0L) {
                            setGameState(31);
                            timeLeft = 0L;
                        }
                    } else {
                        loseLife();
                    }
                }
            } else {
                // A loss is charged only while lifePenalty is non-zero; the cheat key sets it to
                // 0. Mode 3 pays 10000 ms of time instead of a life.
                if (lifePenalty != 0) {
                    repaintFlags |= 4;
                    if (gameMode == 3) {
                        timeLeft -= 10000L;
                        if (timeLeft <= 0L) {
                            setGameState(31);
                            timeLeft = 0L;
                        }
                    } else {
                        loseLife();
                    }
                    comboCount = 0;
                    savedSpeed = baseBallSpeed();
                    noLifeLost = false;
                    respawnDelay = 1408;
                    launchTime = 0L;
                }
                roundOver = true;
                // Mask 0x2b8e covers the laser 0x4, gun 0x80 and cannon 0x2000 bits tested in
                // updateGame.
                cars[0].flags &= ~0x2b8e;
                cars[0].setFlag(32);
                resetRound();
                started = false;
            }
            // endState is set after resetRound because resetRound sets it back to -1. When 3, the
            // countdown ends the game at deathTimer 9.
            if (lives <= 0) {
                resetRound();
                endState = 3;
            }
            if (gameMode == 3 && timeLeft <= 0L) {
                endState = 3;
            }
        }
    }

    /**
     * Counts live actors. When none remain, no removal is pending and no pickup with state[0] at
     * least 51 is left, it enters state 18.
     */
    private static void processActorCount() {
        if (!specialStage && gameMode != 2) {
            activeActorCount = 0;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && actors[i].active) {
                    activeActorCount++;
                }
            }
            if (activeActorCount == 0 && pendingActor < 0 && gameMode != 5) {
                int bonusLeft = 0;
                for (int i = 0; i < pickupCount; i++) {
                    if (pickups[i] != null && pickups[i].state[0] >= 51) {
                        bonusLeft = 1;
                    }
                }
                if (bonusLeft == 0) {
                    setGameState(18);
                }
            }
            return;
        }
        activeActorCount = 5;
    }

    /**
     * Every vehicle slot is cleared, not just the counted ones, and deathTimer returns to 0 so the
     * countdown starts over. cars[1] is dropped unless twinPaddle is set.
     */
    static void resetRound() {
        endState = -1;
        deathTimer = 0;
        hudActionDone = false;
        roundOver = true;
        for (int i = 0; i < vehicles.length; i++) {
            if (vehicles[i] != null) {
                vehicles[i] = null;
            }
        }
        vehicleCount = 0;
        cars[0].reset();
        if (!twinPaddle) {
            cars[1] = null;
        }
    }
}
