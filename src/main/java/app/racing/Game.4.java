/*
 * A full-screen MIDP canvas runs its own thread, driving a racing game through a loop of 50 ms
 * frames. Each frame dispatches on `state` in updateFrame, then repaints, then services sound. All
 * game data lives in static fields shared by every method. The collision pass follows a fixed
 * order. resetCollisionState must first fill the corner arrays with -1. processCollisions then
 * gathers contact masks and per-corner unit indices and snapshots them into the saved arrays.
 * applyCollisionResult merges those saved corners into one result. Other helpers keep the
 * persistent `records` totals and run the queue of pickup items shown on the HUD.
 */
package app.racing;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

    static boolean effectsEnabled = true;
    static int tick = 0;
    static boolean demoMode = false;
    static boolean vibrationEnabled = true;
    static int[] speedLevels = {30, 36, 44, 54, 64, 72};
    static long startTime;
    static boolean[] unlocked;
    static Random random;
    static boolean bonusActive;
    static int level;
    static int menuIndex;
    static Car[] cars;
    static SpriteSet[] sprites;
    static boolean soundOn;
    static int targetCount;
    static byte lives;
    static byte gameMode;
    static long bestTime;
    static int lapCount;
    static boolean raceRunning;
    static long timeLimit;
    static int scrollX;
    static int scrollY;
    static int targetX;
    static int targetY;
    static int cursorX;
    static int cursorY;
    static int cursorIndex;
    static String statusText;
    static int selection;
    static int menuPage;
    static int menuCount;
    static int menuOffset;
    static int fadeTimer;
    static int pressedKey;
    static short[] settings;
    /**
     * Cleared at the start of each collision pass; if it is set after a layer lookup returns zero
     * contact, the pass ends at once without taking a snapshot.
     */
    static boolean contactAbort;
    static int contactMask;
    static int savedContactMask;
    static int tileContact;
    static int[] tileContactTiles;
    static int[] savedTileContactTiles;
    static int[] layerContact;
    static int[][] layerContactTiles;
    static int[][] savedLayerContactTiles;
    static int zoneContact;
    static int[] zoneContactTiles;
    static int[] savedZoneContactTiles;
    static int cornerContact;
    static int[] cornerContactTiles;
    static int[] savedCornerContactTiles;
    static int edgeContact;
    static int savedEdgeContact;
    static int contactCount;
    static int savedContactCount;
    static boolean[] targetHits;
    static boolean[] savedTargetHits;
    static int contactDelay;
    static int savedCellContact;
    static int cellContact;
    static boolean cellFlag;
    static boolean savedCellFlag;
    static boolean[] cellFlags;
    static boolean[] savedCellFlags;
    static int extraContact;
    static int forcedContact;
    static int lastForcedContact;
    /**
     * Scratch array of four corner entries, read straight after each findTileContacts call;
     * non-negative values index `units`, and -1 means no unit at that corner.
     */
    static int[] contactTiles;
    /**
     * Per-corner result of applyCollisionResult, merged from the saved contact arrays; -1 marks an
     * empty corner.
     */
    static int[] resolvedTiles;
    static long[] records;
    static int raceScore;
    static int raceRank;
    static int raceLap;
    static long raceTime;
    static int raceBonus;
    static int raceHits;
    static int raceCombo;
    static int raceOvertakes;
    static int raceCrashes;
    static long survivalTime;
    static int survivalScore;
    static int survivalBonus;
    static long bonusTime;
    static long frameStart;
    static long elapsedMs;
    static long frameDelta;
    static long lastFrameTime;
    static long resumeTime;
    static boolean frameDone;
    static boolean quit;
    static int pauseAction;
    static int resumeSound;
    static int resumeDelay;
    static boolean paused;
    /**
     * initHud allocates `itemQueue` with this size only when the queue is still null, so a later
     * change of size does not resize it; queueHudItem reads index 1, so the size must be at least
     * 2.
     */
    static int itemQueueSize;
    static int[] itemQueue;
    static boolean itemLocked;
    static boolean itemActive;
    static boolean itemUsed;
    static boolean hudVisible;
    static boolean itemBlink;
    static long itemDuration;
    static long itemTimer;
    static int hudX;
    static short[][][] layerTiles;
    static Actor[] actors;
    static short[][] tileMap;
    static Unit[] units;
    static int mapOffsetX;
    static int mapOffsetY;
    static int tileWidth;
    static int tileHeight;
    static int layerCount;
    static int currentMusic;
    static int mapColumns;
    static int mapRows;
    static int spawnCount;
    static SpriteSet fontSprite;
    static int menuTimer;
    static int menuState;
    static int menuScroll;
    static int dialogState;
    static int dialogTimer;
    static int dialogChoice;
    static int[] resultValues;
    static int messageX;
    static int messageY;
    static int messageTimer;
    static int messageId;
    static int countdown;
    static int countdownTimer;
    static int frameCount;
    static int state;
    static int loadStep;
    static int spinCounter;
    static int courseId;
    static int winStreak;
    static int[][] themeColors;
    static int loadProgress;
    static int[][] courseInfo;
    static int[][] layerInfo;
    static int blinkOffset;
    static int[] panelItems;
    static int panelAction;
    static int panelDelay;
    static int softKeyState;
    public static int musicState;
    public static int musicIndex;
    public static String pendingMessage;

    /**
     * Builds this frame's contact mask by OR-ing together the results of the extra layers, the
     * main tile map, zones, corners, cells and the car's edge flags, then snapshots everything
     * into the saved fields.
     */
    private static void processCollisions(Vehicle car, int offsetX, int offsetY) {
        contactMask = 0;
        tileContact = 0;
        edgeContact = 0;
        extraContact = 0;
        contactAbort = false;
        // A non-zero forced mask skips all other checks; it is remembered in lastForcedContact,
        // and the saved arrays keep their earlier contents.
        forcedContact = collisionMask(car);
        if (forcedContact != 0) {
            lastForcedContact = forcedContact;
            return;
        }
        // A car with `noClip` set skips every map lookup, but its edge flags below still count.
        if (!car.noClip) {
            // contacts with each extra tile layer
            if (layerTiles != null) {
                for (int index = 0; index < layerTiles.length; index++) {
                    // Each layer is tested at the car offset shifted by that layer's entries 13
                    // and 14 in `layerInfo`, so a layer can sit offset from the main map.
                    layerContact[index] = findTileContacts(car, offsetX - layerInfo[index][13], offsetY - layerInfo[index][14], layerTiles[index]);
                    // Returning here leaves `contactMask` holding only the layers tested so far
                    // and takes no snapshot, so the saved values from the last contact frame stay
                    // in force.
                    if (layerContact[index] == 0 && contactAbort) {
                        return;
                    }
                    contactAbort = false;
                    if (layerContact[index] > 0) {
                        for (int corner = 0; corner < 4; ++corner) {
                            layerContactTiles[index][corner] = contactTiles[corner];
                            if (contactTiles[corner] >= 0) {
                                // Each unit touched at a corner gets its `onGround` copied from
                                // its `blocked` value.
                                units[contactTiles[corner]].onGround = units[contactTiles[corner]].blocked;
                            }
                        }
                    } else {
                        for (int corner = 0; corner < 4; ++corner) {
                            // Corners are reset to -1 on a miss so that indices from an earlier
                            // frame are not carried into the snapshot.
                            layerContactTiles[index][corner] = -1;
                        }
                    }
                    contactMask |= layerContact[index];
                }
            }
            tileContact = findTileContacts(car, offsetX, offsetY, tileMap);
            if (tileContact > 0) {
                for (int index = 0; index < 4; ++index) {
                    tileContactTiles[index] = contactTiles[index];
                    if (contactTiles[index] >= 0) {
                        units[contactTiles[index]].onGround = units[contactTiles[index]].blocked;
                    }
                }
            } else {
                for (int index = 0; index < 4; ++index) {
                    tileContactTiles[index] = -1;
                }
            }
            contactMask |= tileContact;
            findZoneContacts(car, offsetX, offsetY);
            contactMask |= zoneContact;
            findCornerContacts(car, offsetX, offsetY);
            contactMask |= cornerContact;
            markNearbyTargets(car);
            cellContact = cellMask(car);
            contactMask |= cellContact;
        }
        edgeContact = car.getEdgeFlags();
        contactMask |= edgeContact;
        // keep a copy of this frame's contacts
        if (contactMask != 0 || contactCount > 0 || contactDelay > 0 || extraContact != 0 || forcedContact != 0) {
            savedContactMask = contactMask;
            for (int index = 0; index < 4; ++index) {
                savedTileContactTiles[index] = tileContactTiles[index];
                savedZoneContactTiles[index] = zoneContactTiles[index];
                savedCornerContactTiles[index] = cornerContactTiles[index];
            }
            savedContactCount = contactCount;
            // Only the first `targetCount` flags are copied; both arrays hold 10 entries, so
            // `targetCount` must not exceed 10.
            for (int index = 0; index < targetCount; ++index) {
                savedTargetHits[index] = targetHits[index];
            }
            if (layerTiles != null) {
                for (int index = 0; index < layerTiles.length; ++index) {
                    for (int corner = 0; corner < 4; ++corner) {
                        savedLayerContactTiles[index][corner] = layerContactTiles[index][corner];
                    }
                }
            }
            savedEdgeContact = edgeContact;
            savedCellContact = cellContact;

            if (cellFlags != null) {
                savedCellFlag = cellFlag;
                // Exactly 30 entries are copied, so `cellFlags` and `savedCellFlags` need at least
                // 30 elements whenever `cellFlags` is set.
                for (int index = 0; index < 30; ++index) {
                    savedCellFlags[index] = cellFlags[index];
                }
            }
            lastForcedContact = forcedContact;
        }
    }

    /**
     * Merges the saved corners with a fixed priority: main map first, then zones, then corners,
     * then each extra layer in order, with any later non-negative entry overriding. For example, a
     * tile of 5, a zone of -1 and a corner of 7 resolve to 7.
     */
    private static void applyCollisionResult(Vehicle car) {
        for (int corner = 0; corner < 4; ++corner) {
            resolvedTiles[corner] = savedTileContactTiles[corner];
            if (savedZoneContactTiles[corner] >= 0) {
                resolvedTiles[corner] = savedZoneContactTiles[corner];
            }
            if (savedCornerContactTiles[corner] >= 0) {
                resolvedTiles[corner] = savedCornerContactTiles[corner];
            }
        }
        if (layerTiles != null) {
            for (int index = 0; index < layerTiles.length; ++index) {
                int[] tiles = savedLayerContactTiles[index];
                for (int corner = 0; corner < 4; ++corner) {
                    if (tiles[corner] >= 0) {
                        resolvedTiles[corner] = tiles[corner];
                    }
                }
            }
        }
        // `newRank` becomes the whole saved mask if any corner resolved to a unit, and -1
        // otherwise.
        car.newRank = -1;
        for (int corner = 0; corner < 4; ++corner) {
            if (resolvedTiles[corner] >= 0) {
                car.newRank = savedContactMask;
            }
        }
    }

    /**
     * Marks every current and saved corner as empty and zeroes the saved mask. The corner arrays
     * must already be allocated, and the layer arrays must have one row per entry of `layerTiles`.
     */
    private static void resetCollisionState() {
        savedContactMask = 0;
        for (int corner = 0; corner < 4; ++corner) {
            resolvedTiles[corner] = -1;
            savedTileContactTiles[corner] = -1;
            tileContactTiles[corner] = -1;
            savedZoneContactTiles[corner] = -1;
            zoneContactTiles[corner] = -1;
            savedCornerContactTiles[corner] = -1;
            cornerContactTiles[corner] = -1;
        }
        if (layerTiles != null) {
            for (int index = 0; index < layerTiles.length; ++index) {
                int[] saved = savedLayerContactTiles[index];
                int[] current = layerContactTiles[index];
                for (int corner = 0; corner < 4; ++corner) {
                    saved[corner] = -1;
                    current[corner] = -1;
                }
            }
        }
    }

    static short tileAt(int col, int row, short[][] tiles) {
        // Indexes column first; any cell outside 0 to mapColumns-1 by 0 to mapRows-1 reads as -1,
        // so callers need no bounds checks of their own.
        return (col < 0 || col >= mapColumns || row < 0 || row >= mapRows) ? (short) -1 : tiles[col][row];
    }

    private static void disableSoundCheck() {
        SoundManager.mediaEnabled = false;
    }

    /**
     * Reads the platform property, ignoring any failure. A null result keeps the defaults; certain
     * prefixes turn off media playback or visual effects.
     */
    private static void detectPlatformQuirks() {
        Object unused = null;
        String property = null;
        try {
            property = System.getProperty("microedition.platform");
        } catch (Exception e1) {
        }
        if (property != null) {
            if (property.startsWith("SonyEricssonK770")) {
                SoundManager.mediaEnabled = false;
            } else if (property.startsWith("SonyEricssonT650")) {
                SoundManager.mediaEnabled = false;
            } else if (property.startsWith("SonyEricssonK850")) {
                effectsEnabled = false;
            }
        }
    }

    private synchronized void updateFrame() {
        // Caps `lives` at 99 before any state handler runs.
        if (lives > 99) {
            lives = 99;
        }
        if (frameCount == 0) {
            elapsedMs = 0L;
        }
        // `elapsedMs` restarts with the first frame and grows by the clamped frame delta, so it
        // tracks game time rather than wall time.
        elapsedMs += frameDelta;
        ++frameCount;
        // blink cycle of 500 ms
        int phase = (int) (elapsedMs % 500L);
        if (phase < 150) {
            blinkOffset = 0;
        } else if (phase >= 250 && phase < 400) {
            blinkOffset = -2;
        } else {
            blinkOffset = -1;
        }
        // pauseGame sets `resumeDelay` to 5, so the remembered sound restarts on the fifth updated
        // frame after resuming, about 250 ms at full frame rate.
        if (resumeSound != -1) {
            resumeDelay--;
            if (resumeDelay == 0) {
                SoundManager.play(resumeSound, -1);
                resumeSound = -1;
            }
        }
        try {
            switch (state) {
                // States with no case do nothing on that frame.
                default:
                    break;
                case 0:
                    updateWorld();
                    break;
                case 16:
                    updateMatch();
                    break;
                case 17:
                    updateTick();
                    break;
                case 2:
                    dismissSplash();
                    break;
                case 15:
                    updateScroll();
                    break;
                case 26:
                    updateRetry();
                    break;
                case 18:
                    updateResults();
                    break;
                case 27:
                    updateMessageTimers();
                    break;
                case 31:
                    setFinished();
                    break;
                case 3:
                    updateLoading();
                    break;
                case 30:
                    restart();
                    break;
                case 21:
                    updateSpawns();
                    break;
                case 24:
                    updateFade();
                    break;
                case 20:
                    updateTimers();
                    break;
                case 13:
                    updateBoard();
                    break;
                case 6:
                    updateSelection();
                    break;
                case 28:
                    updateMenu();
                    break;
                case 14:
                    updateGame();
                    break;
                case 11:
                    updatePageState();
                    break;
                case 1:
                    advanceState();
                    break;
                case 29:
                    handleInput();
                    break;
            }
            // While a fade runs, it shortens by 40 each frame and key presses are dropped. An
            // exception from a state handler skips this step and ends the frame's update without a
            // trace.
            if (fadeTimer > 0) {
                fadeTimer -= 40;
                pressedKey = -1;
            }
        } catch (Exception ex) {
        }
    }

    private static void resetStats() {
        raceRank = 0;
        raceScore = 0;
        raceLap = 0;
        raceTime = 0L;
        raceBonus = 0;
        raceHits = 0;
        raceCombo = 0;
        raceOvertakes = 0;
        raceCrashes = 0;
    }

    private static void initRecords() {
        // Zeroes all 57 slots, then sets four fixed starting values in each of eight groups of
        // five starting at index 17. Offset 21 of each group stays zero. For example, group 7 sets
        // indices 52 and 54 to one value and 53 and 55 to the other, and the last group ends at
        // index 56.
        for (int i = 0; i < 57; i++) {
            records[i] = 0L;
        }
        for (int iv = 0; iv < 8; iv += 1) {
            records[17 + 5 * iv] = 360000000L;
            records[19 + 5 * iv] = 360000000L;
            records[18 + 5 * iv] = 999999L;
            records[20 + 5 * iv] = 999999L;
        }
    }

    private static void resetTimers() {
        survivalTime = 0L;
        survivalScore = 0;
        survivalBonus = 0;
        bonusTime = 0L;
    }

    private static void updateStats() {
        // Adds the finished race into the lifetime totals in `records`.
        records[13] += (long) raceScore;
        // time rounded up to whole seconds
        records[2] += (raceTime + 999L) / 1000L * 1000L;
        records[12] += (long) raceBonus;
        records[1] += (long) raceHits;

        // A completed race is counted only in state 17. Each listed mode then bumps the shared
        // `winStreak` and raises its own best-streak slot. The streak is never reset here.
        if (state == 17) {
            records[0] += 1L;

            if (gameMode == 5) {
                winStreak++;
                if (winStreak > records[8]) {
                    records[8] = winStreak;
                }
            }

            if (gameMode == 0) {
                winStreak++;
                if (winStreak > records[6]) {
                    records[6] = winStreak;
                }
            }

            if (gameMode == 1) {
                winStreak++;
                if (winStreak > records[4]) {
                    records[4] = winStreak;
                }
            }

            if (gameMode == 3) {
                winStreak++;
                if (winStreak > records[7]) {
                    records[7] = winStreak;
                }
            }

            if (gameMode == 8) {
                winStreak++;
                if (winStreak > records[11]) {
                    records[11] = winStreak;
                }
            }

            if (gameMode == 4) {
                winStreak++;
                if (winStreak > records[10]) {
                    records[10] = winStreak;
                }
            }

            if (gameMode == 6) {
                winStreak++;
                if (winStreak > records[9]) {
                    records[9] = winStreak;
                }
            }
        }

        // Mode 9 also builds running survival totals, using the same rounding up to whole seconds;
        // bonus time grows only while `bonusActive` is set.
        if (gameMode == 9) {
            survivalTime += (raceTime + 999L) / 1000L * 1000L;
            survivalScore += raceScore;
            survivalBonus += raceBonus;
            if (bonusActive) {
                bonusTime += (raceTime + 999L) / 1000L * 1000L;
            }
        }
    }

    Game() {
        setFullScreenMode(true);
        initGame();
    }

    public final void run() {
        // The game state is set before the loop, so the first updateFrame already runs a real
        // state.
        musicState = getMusicState(musicIndex);
        setGameState(0);
        do {
            if (quit) {
                break;
            }
            frameStart = System.currentTimeMillis();
            frameDelta = frameStart - lastFrameTime;
            // The delta is capped at 50 ms, and a negative delta from the clock stepping back also
            // becomes 50, so a stall or resume never causes one huge time step.
            if (frameDelta > 50L || frameDelta < 0L) {
                frameDelta = 50L;
            }
            lastFrameTime = frameStart;
            Thread.yield();
            // While paused, the loop only sleeps and skips updating, drawing and sound.
            if (paused) {
                try {
                    Thread.sleep(33L);
                    continue;
                } catch (Exception ex) {
                }
                continue;
            }
            if (pendingMessage != null) {
                stopMusic();
                pendingMessage = null;
            }
            updateKeyState();
            frameDone = false;
            updateFrame();
            frameDone = true;
            if (!quit) {
                repaint();
                serviceRepaints();
                clearPendingKeys();
                SoundManager.update();
            }
            // In states 13 and 1 the frame is not padded, so those states run as fast as the loop
            // allows.
            boolean flag = true;
            if (state == 13 || state == 1) {
                flag = false;
            }
            if (flag) {
                // wait out the rest of the 50 ms frame
                try {
                    // Yields until 50 ms have passed since `frameStart`; the loop also ends if the
                    // clock moves backwards.
                    for (long l1 = System.currentTimeMillis(); l1 - frameStart < 50L && l1 >= frameStart; l1 = System.currentTimeMillis()) {
                        Thread.yield();
                    }

                } catch (Exception ex1) {
                }
            }
        } while (true);
        // Runs only after `quit` is set: sound stops, resources are released and the midlet is
        // destroyed.
        SoundManager.stopAll();
        releaseResources();
        GameApp.midlet.destroyApp(true);
    }

    public final void start() {
        // Each call starts another thread running the same loop over the shared static state, so
        // it should be called once.
        new Thread(this).start();
        return;
    }

    /**
     * Called from hideNotify. It remembers which sound to restart, silences all sound, clears
     * input and then requests a state-specific pause action.
     */
    private void pauseGame() {
        paused = true;
        pressedKey = -1;
        int channel = SoundManager.getChannel();
        if (resumeSound == -1 && SoundManager.isReady(channel)) {
            resumeSound = SoundManager.queuedSound[channel];
            // Only these sound ids or the current music are remembered for replay; anything else
            // is dropped.
            if (resumeSound == 14 || resumeSound == 13 || resumeSound == 12 || resumeSound == currentMusic) {
                resumeDelay = 5;
            } else {
                resumeSound = -1;
            }
        }
        SoundManager.stopAll();
        resetKeyState();
        switch (state) {
            default:
                return;

            case 3:
            case 24:
                // In states 3 and 24, a list panel whose delay has run out gets panel action 2.
                if (isListPanel(panelItems) && panelDelay <= 0) {
                    panelAction = 2;
                }
                break;

            case 14:
                if (canContinue()) {
                    pauseAction = 2;
                    return;
                }
                break;
        }
    }

    /**
     * The platform calls this when the canvas is hidden; pausing here stops the loop from updating
     * until showNotify.
     */
    protected final synchronized void hideNotify() {
        Thread.yield();
        pauseGame();
    }

    protected final synchronized void showNotify() {
        Thread.yield();
        pressedKey = -1;
        paused = false;
        // `lastFrameTime` is stale after a pause, so the first delta after resuming is clamped to
        // 50 ms by the loop.
        resumeTime = System.currentTimeMillis();
    }

    private static void initGame() {
        timeLimit = 90000L;
        menuIndex = 0;
        bestTime = 0L;
        SpriteSet.loadAll();
        quit = false;
        // `state` starts at -1, which updateFrame treats as a state with no handler, until run
        // sets the first real state.
        state = -1;
        paused = false;
        frameDone = true;
        frameCount = 0;
        loadStep = 0;
        loadProgress = 0;
        resultValues = new int[2];
        targetHits = new boolean[10];
        savedTargetHits = new boolean[10];
        records = new long[57];
        // Eleven setting slots, all zero except index 8, which starts at 1.
        settings = new short[] {
                0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0
        };
    }

    private static void initHud() {
        if (itemQueue == null) {
            // The queue is allocated once and then cleared on every later call.
            itemQueue = new int[itemQueueSize];
        }
        for (int i = 0; i < itemQueueSize; i++) {
            itemQueue[i] = 0;
        }
        hudX = 148;
        itemTimer = 0L;
        itemActive = false;
        itemUsed = false;
        hudVisible = true;
        itemBlink = false;
        // Mode 5 hides the item HUD for the whole race.
        if (gameMode == 5) {
            hudVisible = false;
        }
    }

    private static void updateHudAction() {
        // This mask covers every flag the switch below sets (2, 4, 8, 512, 8192), so only the flag
        // of the new front item is left on car 0.
        cars[0].flags &= ~0x2b8e;
        // The item in slot 0 is activated with a full timer.
        if (itemQueue[0] > 0) {
            itemTimer = itemDuration;
        }
        itemUsed = false;
        switch (itemQueue[0]) {
            // An unknown item changes nothing more and leaves `itemActive` as it was.
            default:
                return;

            case 11:
                cars[0].setFlag(2);
                cars[0].smokeSprite.setAnim((byte) 6);
                break;

            case 15:
                useSpecialItem();
                cars[0].setFlag(8);
                break;

            case 9:
                itemActive = true;
                cars[0].setFlag(4);
                cars[0].brakeSprite.setAnim((byte) 0);
                return;

            case 20:
                cars[0].setFlag(512);
                cars[0].state = 6;
                cars[0].boostSprite.setAnim((byte) 2);
                break;

            case 13:
                itemActive = true;
                spinCounter = 0;
                cars[0].setFlag(8192);
                cars[0].spinSprite.setAnim((byte) 0);
                return;
        }
        // Items 11, 15 and 20 reach this line; items 9 and 13 set `itemActive` themselves and
        // return.
        itemActive = true;
    }

    /**
     * Drops the front item by shifting the queue left one place and zeroing the last slot.
     * `itemUsed` blocks a second shift until updateHudAction clears it.
     */
    static void clearHudQueue() {
        itemTimer = 0L;
        if (!itemUsed && !itemActive) {
            itemUsed = true;
            if (!itemActive) {
                for (int i = 0; i < itemQueue.length - 1; i++) {
                    itemQueue[i] = itemQueue[i + 1];
                }

                itemQueue[itemQueue.length - 1] = 0;
            }
        }
    }

    /**
     * The pickup sound plays even when the queue is full and the item is refused.
     */
    private static boolean queueHudItem(int item) {
        SoundManager.play(8, 1);
        int slot = -1;
        // Scanning from the back keeps the lowest empty index. Slot 0 counts only when slot 1 is
        // also empty, so a queue of [0,3,0] takes slot 2 and [0,0,0] takes slot 0.
        for (int index = itemQueue.length - 1; index >= 0; index--) {
            if (itemQueue[index] == 0 && (index != 0 || itemQueue[1] == 0)) {
                slot = index;
            }
        }

        if (slot == -1) {
            return false;
        }
        itemQueue[slot] = item;
        // An item landing in the front slot starts at once unless one is already active; otherwise
        // the two box positions get queued messages.
        if (slot == 0) {
            if (!itemActive) {
                updateHudAction();
            }
        } else {
            queueMessage(hudX, 4, 26, 26, 6, null);
            queueMessage(hudX - 16, 4, 14, 14, 7, null);
        }
        return true;
    }

    /**
     * Counts the active item down by the frame delta while a race runs, chooses the soft-key state
     * and sets the blink flag that drawItemHud reads.
     */
    private static void updateHudTimer() {
        itemBlink = false;
        if (itemTimer > 0L && raceRunning) {
            if (itemQueue[0] > 0) {
                softKeyState = 516;
                itemTimer -= frameDelta;
            } else {
                itemTimer = 0L;
            }
        } else {
            // With no timer running, the soft key depends on whether a next item waits and whether
            // items are locked, and slot 0 is emptied unless an item is still active.
            softKeyState = itemQueue[1] <= 0 || itemLocked ? 3 : 507;
            if (!itemActive) {
                itemQueue[0] = 0;
            }
        }
        // The icon shows steadily while more than 5 s remain and flashes in the last 5 s, shown in
        // the first half of each second. For example, timer 3000 with frameStart % 1000 = 700
        // hides it.
        if (itemTimer > 5000L || frameStart % 1000L < 500L) {
            itemBlink = true;
        }
        return;
    }

    private static void drawItemHud(Graphics graphics) {
        if (!hudVisible) {
            return;
        }
        // Draws five boxes: a 26-pixel front box at `hudX` and 14-pixel boxes stepping 16 pixels
        // left. Slots beyond the queue length are drawn as empty fill, and colors come from the
        // course's theme row.
        graphics.setClip(0, 0, 240, 320);
        sprites[64].setFrame(courseInfo[courseId][4]);
        for (int i = 0; i < 5; i++) {
            if (i < itemQueue.length) {
                if (i == 0) {
                    graphics.setColor(themeColors[courseInfo[courseId][4]][0]);
                    graphics.drawRect(hudX, 4, 25, 25);
                    graphics.setColor(themeColors[courseInfo[courseId][4]][1]);
                    graphics.fillRect(hudX + 1, 5, 24, 24);
                    if (itemQueue[0] > 0) {
                        if (itemBlink) {
                            sprites[15].drawFrame(graphics, itemQueue[i] - 1, hudX + 14, 4, 0);
                        }
                    } else if (itemQueue[1] > 0) {
                        if (itemBlink) {
                            sprites[2].drawText("5", hudX + 13, 17, 3);
                        }
                    }
                    if (itemTimer > 0L) {
                        // The argument is the percentage of time used; for example, duration 8000
                        // with 2000 left gives 75. `itemDuration` must be non-zero here.
                        drawTimerBar((int) ((itemDuration - itemTimer) * 100L / itemDuration), graphics);
                    }
                } else {
                    graphics.setColor(themeColors[courseInfo[courseId][4]][0]);
                    graphics.drawRect(hudX - 16 * i, 4, 13, 13);
                    graphics.setColor(themeColors[courseInfo[courseId][4]][1]);
                    graphics.fillRect(hudX - 16 * i + 1, 5, 12, 12);
                    if (itemQueue[i] > 0) {
                        sprites[16].drawFrame(graphics, itemQueue[i] - 1, hudX - 16 * i, 4, 0);
                    }
                }
            } else {
                graphics.setColor(themeColors[courseInfo[courseId][4]][1]);
                graphics.fillRect(hudX - 16 * i + 1, 5, 12, 12);
            }
        }

    }

    // covers the item box border clockwise as the percentage grows
    private static void drawTimerBar(int i, Graphics graphics) {
        // The lines use the fill color, hiding the remaining border. At 0 all four sides are
        // hidden, and each 25 percent frees one more side. For example, at 30 the top is fully
        // visible and the right side is hidden from y 9 down to 29.
        graphics.setColor(themeColors[courseInfo[courseId][4]][1]);
        if (i < 25) {
            graphics.drawLine(hudX + i, 4, hudX + 25, 4);
            graphics.drawLine(hudX + 25, 4, hudX + 25, 29);
            graphics.drawLine(hudX, 29, hudX + 25, 29);
            graphics.drawLine(hudX, 4, hudX, 29);
        } else {
            if (i < 50) {
                graphics.drawLine(hudX + 25, 4 + (i - 25), hudX + 25, 29);
                graphics.drawLine(hudX, 29, hudX + 25, 29);
                graphics.drawLine(hudX, 4, hudX, 29);
            } else {
                if (i < 75) {
                    graphics.drawLine(hudX, 29, hudX + 25 - i + 50, 29);
                    graphics.drawLine(hudX, 4, hudX, 29);
                } else {
                    graphics.drawLine(hudX, 4, hudX, 29 - i + 75);
                }
            }
        }
    }

}
