/*
 * Runs the game's per-frame state machine. updateState turns the last frame's milliseconds into a
 * step of 4096 units per second. It then branches on the integer state to run staged loading, the
 * language, sound, options, help and credits screens, the race countdown, the live race, crash,
 * respawn, pause and result dialogs. Almost all data sits in static fields that every state
 * shares. A state therefore sets fields such as nextState, resumeState, raceSettings or
 * menuSelection, then calls setState or enterState. Heavy loads are spread over frames by
 * loadStep, loadCounter and loadSubStep, so the loading bar redraws between chunks.
 */
package ASP4;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import jukebox.PlayerCanvas;

/**
 * Every full-screen clip, fill and buffer image below uses a 240 by 320 layout, centred on x 120.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Key code table that loading step 1 installs as keyMap; the values are used as they stand.
     */
    static final int[] keyCodes = {51, 52, 54, 55, 73, 56, 57, 58};
    /**
     * Option rows of state 18; the array length sets optionCount, row 0 shows the sound value and
     * row 1 the unit value.
     */
    static final int[] optionTextIds = {15, 23, 28};
    /**
     * Dialog titles indexed by menuSelection[0] in states 44 and 46; state 44 acts only on entries
     * 2 (restart), 6 (leave through state 41) and 7 (go to state 55).
     */
    static final int[] pauseTitleIds = {4, 5, 9, 13, 8, 6, 10, 11};
    /**
     * Text ids of the help pages of state 19, one per page; the length gives the total in the page
     * footer and marks the last page for the right arrow.
     */
    static final int[] helpTextIds = {168, 173, 175, 176, 177, 178, 179, 180, 182, 183, 186, 187, 185, 184};
    /**
     * Rows indexed by raceMode; column 2 is the text id loaded into modeText when a race is set
     * up.
     */
    static final int[][] modeInfo;
    static final int[][] dataTable;
    static final int baseValue;
    static final int[][] lookupTable;
    static final int limitValue;
    /**
     * Target of all drawing; state 49 points it at the snapshot image for one render and must
     * restore the screen graphics before leaving.
     */
    static Graphics graphics;
    /**
     * Per-action key states; most states react to a negative entry, while the title screen and
     * countdown also test for exactly 1 or for values above zero.
     */
    static byte[] keyStates;
    static byte[] keyBuffer;
    static boolean active;
    static long lastTime;
    static int frameCounter;
    /**
     * Length of the last frame in milliseconds; updateState scales it into deltaTime, and the race
     * clock adds it directly.
     */
    static int frameTimeMs;
    private static long startTime;
    private static long elapsedTime;
    static long totalTime;
    /**
     * Selects the branch of updateState; changed through setState and enterState.
     */
    static int state;
    /**
     * State before the last change; the language screen hides its back option when it came from 2,
     * and options preselects row 2 when it came from 34.
     */
    static int previousState;
    /**
     * State that gotoNextState moves to after a loading or transition state such as 12, 13 or 51
     * finishes.
     */
    static int nextState;
    /**
     * State that state 42 restores after the pause menu, recorded when a race state 47 to 51 is
     * paused.
     */
    static int resumeState;
    /**
     * Frame-by-frame sub-step of multi-frame states; the resume paths of states 10, 12 and 40 set
     * it back to 0 to restart their work.
     */
    static byte loadStep;
    /**
     * Tells a state to rebuild its cached screen; each state clears it once the rebuild is done.
     */
    static boolean redraw;
    static boolean needsReset;
    /**
     * Set on the first frame after the app resumes; it forces a fixed step and makes race states
     * pause and loaders restart.
     */
    static boolean resumed;
    /**
     * True on the first frame of a state, used to reset selections, scroll positions and saved
     * values.
     */
    static boolean stateEntered;
    /**
     * Frame step in fixed point, 4096 per second; state 47 divides it by three during slow motion.
     */
    static int deltaTime;
    static Graphics bufferGraphics;
    /**
     * Off-screen 240x320 image that menus draw once and then copy each frame; it is dropped before
     * large loads and created again afterwards.
     */
    static Image bufferImage;
    /**
     * -1 until a language has been chosen; pack paths substitute suffix 0 while it is -1.
     */
    static int languageIndex;
    /**
     * Accumulated deltaTime on the splash screen; the splash stays up until it passes 16384, which
     * is four seconds.
     */
    static int loadProgress;
    static Image splashImage;
    static Sprite menuSprite;
    static byte[] commonText;
    /**
     * Slot 0 holds the row of top-level lists and the help page number; slot 1 holds the row in
     * options and in the in-race dialogs.
     */
    static int[] menuSelection;
    static boolean menuConfirmed;
    static boolean showSoftkeys;
    /**
     * Per-slot flag telling the matching panel to repaint because its selection changed.
     */
    static boolean[] menuDirty;
    static int[] menuScroll;
    static int listIndex;
    static int savedIndex;
    /**
     * Race setup bytes: 1 event index, 2 variant, 3 index into RaceData.rewards, 4 a setting that
     * picks the crash penalty and the start speed, 5 the music choice cycling from 0 to 2.
     */
    static byte[] raceSettings;
    /**
     * Mode read from eventData column 0; values 0 to 5 choose the finish rule, win test, medal
     * rule and record rule in state 47.
     */
    static int raceMode;
    /**
     * Thresholds from eventData columns 6 to 8, checked from index 0 down; index 0 must be the
     * largest, because in mode 1 reaching it ends the race and earns medal 0.
     */
    static int[] targets;
    static boolean raceWon;
    static boolean raceFinished;
    /**
     * Counters updated here: 13 combo cash, 14 crash losses (subtracted), 15 crash count, 16 cash
     * at the end of a career race.
     */
    static int[] stats;
    static String creditsLine;
    static String versionString;
    static int creditsCharIndex;
    static int creditsTextId;
    /**
     * Pixel offset of the credits strip; it wraps at 315, which is 21 rows of 15 pixels, matching
     * the height of the circular buffer strip.
     */
    static int creditsScroll;
    static int creditsPause;
    /**
     * Quick races take quickRaceEvent with variant 0 and skip records, medals, rewards and the
     * retry dialog of career races.
     */
    static boolean quickRace;
    static int quickRaceEvent;
    static int[] optionWidths;
    static byte optionCount;
    static int tickCount;
    static int auxValue;
    static int arrowX;
    /**
     * Indexed by event, variant and column: column 0 is the mode, 5 eventParam, 6 to 8 the
     * targets, and 9 the lap limit.
     */
    static int[][][] eventData;
    static boolean metricUnits;
    static boolean soundEnabled;
    static int progressPoints;
    /**
     * Best medal per event and variant, -1 for none; a lower value is better, and the first result
     * recorded adds 2 progress points.
     */
    static byte[][] eventMedals;
    /**
     * Best result per event and variant, -1 for none; mode 1 keeps the highest score, mode 2 the
     * longest time, and the other modes the shortest time.
     */
    static int[][] bestRecords;
    static int totalScore;
    static int comboValue;
    static int cash;
    static int targetSpeed;
    static int warningTimer;
    /**
     * Time since the player stopped after finishing, counted in deltaTime units; 20480 is five
     * seconds and 40960 is ten.
     */
    static long finishTimer;
    /**
     * Bit flags raised for other code: 0x40 on a combo payout, 0x80 when the warning timer
     * expires, 0x40000 at race start and 0x80000 on a good launch.
     */
    static int eventFlags;
    static int currentSpeed;
    static int displayedSpeed;
    /**
     * currentSpeed follows targetSpeed, displayedSpeed lags behind it in slow motion, and
     * trailingSpeed decays toward it over Actor.recoveryTime.
     */
    static int trailingSpeed;
    static int displayValue;
    static int markerValue;
    static int offsetValue;
    /**
     * During the countdown this eases toward 1024 with no action held and toward 1792 while one of
     * actions 15, 11, 6 or 3 is held.
     */
    static int cameraZoom;
    static int launchPower;
    /**
     * Time left on the combo snapshot card; the card slides in while the value is above 12288 and
     * slides out below 4096.
     */
    static int rewardTimer;
    static boolean capturing;
    static int rewardIndex;
    static Image snapshotImage;
    static boolean snapshotReady;
    static Sprite[] sprites;
    static int totalLaps;
    static int unlockIndex;
    static int viewMode;
    static int comboPoints;
    static int comboTimer;
    static int comboCount;
    static int respawnTimer;
    static Sprite[] fonts;
    static Sprite medalSprite;
    static int raceScore;
    /**
     * While positive, state 47 divides deltaTime by three for everything updated later in the
     * frame.
     */
    static int slowMotionTimer;
    static boolean slowMotion;
    static byte[] modeText;
    static byte[] menuText;
    static Sprite loadingSprite;
    static int loadCounter;
    static int loadSubStep;
    static int cameraDistance;
    static int cameraHeight;
    static int shakeAmount;
    static int respawnThrottle;
    /**
     * Time left of a blend toward the camera preset of the current view; the blend divides by
     * 6144, so 6144 means the full starting offset remains.
     */
    static int cameraTransition;
    static int cameraAngle;
    static int eventParam;
    /**
     * Segment words; segments whose top four bits equal 0x8000 are passed over when the player
     * respawns.
     */
    static short[] trackSegments;
    static int[] cameraHeights;
    static int[] cameraDistances;
    /**
     * Camera presets for height, distance and angle, indexed by player.viewIndex.
     */
    static int[] cameraAngles;
    static Actor player;
    static Actor opponent;
    /**
     * Set to 16384, four seconds, after every respawn.
     */
    static int invulnerableTimer;
    static Actor comboCar;
    static Actor escortCar;
    static Actor crashCar;
    static int position;
    /**
     * Milliseconds raced in modes 3, 4 and 5, counted only before the finish and while the player
     * has a view.
     */
    static int raceTime;
    /**
     * Added to raceTime once, converted to milliseconds, when a mode 3 race finishes.
     */
    static long penaltySeconds;
    static int introTimer;
    static int introStep;
    static int launchTimer;
    static int boostTimer;
    static boolean crashed;
    static int crashTimer;
    static int timeLimit;
    static int lapLimit;
    static boolean objectiveMet;
    static int updateCount;
    static boolean logoDone;
    /**
     * Ascending payout levels; a combo is paid at the first level not below its points, or at the
     * last level.
     */
    static final int[] comboThresholds;
    /**
     * 0 makes state 54 skip its prompt and go straight to state 55.
     */
    public static byte promptMode;
    public static int[] keyMap;
    /**
     * Keeps the mode 3 penalty from being added again on every frame after the finish.
     */
    static boolean penaltyApplied;
    /**
     * Base index into unlocks for each event; the slot at base + 1 is granted by the first mode 5
     * win of that event.
     */
    static final int[] bonusSlots;
    static byte[] unlocks;
    /**
     * Result table; row 9 column 1 receives the doubled mode 5 reward.
     */
    static int[][] summary;

    // Runs one frame of the current state; deltaTime is in 4096-based fixed point.
    private static void updateState() throws Exception {
        // A resumed frame uses a fixed 409, about a tenth of a second, so the time spent suspended
        // never becomes one huge step.
        if (resumed) {
            deltaTime = 409;
        } else {
            // Scales milliseconds to 4096 per second; for example a 50 ms frame gives 50 * 4096 /
            // 1000 = 204.
            deltaTime = (frameTimeMs << 12) / 1000;
        }
        // A race state 47 to 51 pauses on resume or on a press of action 18. Music stops, the
        // state is kept in resumeState and the pause menu 43 takes over. Clearing keys stops the
        // same press from acting again inside the pause menu.
        if (state >= 47 && state < 52 && (resumed || keyStates[18] < 0)) {
            DataReader.stopSound(0);
            resumeState = state;
            setState(43);
            clearKeys();
        }
        // The switch reads state after the pause check, so a race paused this frame already runs
        // the pause menu in this frame.
        switch (state) {
            // Startup: on the first frame it clears the screen and starts sound if channel 0 is
            // not ready. It waits one frame, then waits for channel 0 to go quiet, and moves to
            // state -1 unless logoDone is set.
            case 0:
                if (loadStep == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if (DataReader.channelStates[0] < 7) {
                        DataReader.initSound();
                    }
                    loadStep++;
                    break;
                }
                if (loadStep == 1) {
                    loadStep++;
                    break;
                }
                if (loadStep == 2) {
                    if (!DataReader.isPlaying(0)) {
                        loadStep++;
                    }
                    break;
                }
                if (!logoDone) {
                    setState(-1);
                }
                break;
            // Clears the screen for two frames; on the second (loadStep 1) it reads splash image 1
            // from pack /4 and enters the splash loader with the progress at zero.
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (loadStep == 1) {
                    prepareLoading();
                    DataReader.openPack("/4");
                    splashImage = DataReader.loadImage(1);
                    DataReader.closePack();
                    loadProgress = 0;
                    setState(2);
                }
                loadStep++;
                break;
            // Splash loader: it draws the centred splash on every frame and runs one loadCounter
            // step per frame, so opening each pack, reading from it and closing it fall on
            // separate frames.
            case 2:
                setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                fillArea(0, 0, 240, 320);
                // Centres by halving the free space, since the shift binds after the subtraction;
                // a 200-pixel-wide image is drawn at x (240 - 200) >> 1 = 20.
                graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
                switch (loadCounter) {
                    case 1:
                        keyMap = keyCodes;
                        break;
                    case 2:
                        {
                            DataReader.openPack("/1");
                            break;
                        }
                    case 3:
                        DataReader.loadSoundRange(0, -1, -1);
                        break;
                    case 4:
                        loadCommonData();
                        DataReader.closePack();
                        break;
                    case 5:
                        {
                            // The language pack path is /3 plus the language suffix; index -1 uses
                            // suffix 0 because no language has been chosen yet.
                            DataReader.openPack(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex == -1 ? 0 : languageIndex]).toString());
                            break;
                        }
                    case 6:
                        DataReader.loadTextTable(2);
                        DataReader.closePack();
                        break;
                    case 7:
                        // Menus draw into this buffer once and then copy it to the screen each
                        // frame.
                        bufferImage = Image.createImage(240, 320);
                        bufferGraphics = bufferImage.getGraphics();
                        break;
                    case 8:
                        {
                            DataReader.openPack("/5");
                            break;
                        }
                    case 9:
                        loadFont(0, 0);
                        fonts[0].loadModule(0, 0, -1, -1);
                        fonts[0].build();
                        break;
                    case 10:
                        loadFont(2, 2);
                        fonts[2].loadModule(0, 0, -1, -1);
                        fonts[2].loadModule(1, 0, -1, -1);
                        fonts[2].build();
                        break;
                    case 11:
                        loadMenuSprites();
                        break;
                    default:
                        break;
                }
                // Progress advances every frame, while loadCounter climbs to 14, past the last
                // case; after that the splash waits only for loadProgress.
                loadProgress += deltaTime;
                if (loadCounter <= 13) {
                    loadCounter++;
                    break;
                }
                // After four seconds it defaults the language, caches the common text and takes
                // the sound setting from PlayerCanvas. It then starts menu music and goes through
                // loader 12 to the title state 15, dropping the splash image last.
                if (loadProgress > 16384) {
                    if (languageIndex == -1) {
                        languageIndex = 0;
                    }
                    commonText = DataReader.getTextBytes(2);
                    soundEnabled = PlayerCanvas.soundEnabled;
                    applySoundSetting();
                    DataReader.playSound(0, 0, 1);
                    showSoftkeys = true;
                    enterState(12, 15);
                    splashImage = null;
                }
                break;
            // Reloads the options text over four frames: free resources, create the buffer again,
            // load text data from the language pack, then open options 18. A resume drops the
            // cache and buffer and restarts at step 0.
            case 10:
                if (resumed) {
                    DataReader.releaseCache();
                    bufferImage = null;
                    bufferGraphics = null;
                    System.gc();
                    loadStep = 0;
                }
                if (loadStep == 0) {
                    freeResources();
                    loadStep++;
                } else if (loadStep == 1) {
                    menuSprite = null;
                    System.gc();
                    bufferImage = Image.createImage(240, 320);
                    bufferGraphics = bufferImage.getGraphics();
                    loadStep++;
                } else if (loadStep == 2) {
                    DataReader.openPack(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex]).toString());
                    DataReader.loadTextData(0);
                    DataReader.closePack();
                    loadStep++;
                } else if (loadStep == 3) {
                    setState(18);
                    resetMenu(2);
                }
                // The bar shows loadStep out of 4.
                drawLoadingBar(120, 50, loadStep, 4);
                break;
            case 11:
                {
                    if (redraw) {
                        // The background and language names are drawn into the buffer only when
                        // redraw is set; on the first frame the current language is saved so that
                        // back can restore it.
                        beginBuffer();
                        setClip(0, 0, 240, 320);
                        graphics.setColor(14607345);
                        fillArea(0, 0, 240, 320);
                        fonts[2].palette = 1;
                        for (int item = 0; item < 1; item++) {
                            drawText(LanguageData.nameTextIds[0], 2, 92, 150, 6);
                        }
                        endBuffer();
                        redraw = false;
                        menuConfirmed = false;
                        if (stateEntered) {
                            savedIndex = languageIndex;
                        }
                    }
                    // Rows are 20 pixels apart starting at y 150; the highlight and the arrow use
                    // the same spacing to follow languageIndex.
                    drawHighlight(52, 150 + 20 * languageIndex);
                    drawBuffer();
                    drawTextBlock(wrapText(DataReader.getTextBytes(5), 2, 240), 2, 120, 20, 17);
                    drawText(0, 2, 3, 317, 36);
                    if (previousState != 2) {
                        drawText(1, 2, 237, 317, 40);
                    }
                    drawArrow(true, arrowX, 150 + languageIndex * 20, false);
                    // Up and down move languageIndex but clamp it to 0, the only row. The language
                    // text table is then reloaded and the screen rebuilt.
                    if (keyStates[11] < 0 || keyStates[3] < 0) {
                        languageIndex--;
                        if (languageIndex < 0) {
                            languageIndex++;
                        }
                        DataReader.openPack(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex == -1 ? 0 : languageIndex]).toString());
                        DataReader.loadTextTable(2);
                        redraw = true;
                    }
                    if (keyStates[12] < 0 || keyStates[9] < 0) {
                        languageIndex++;
                        if (languageIndex >= 1) {
                            languageIndex--;
                        }
                        DataReader.openPack(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex == -1 ? 0 : languageIndex]).toString());
                        DataReader.loadTextTable(2);
                        redraw = true;
                    }
                    // Back is offered only when the screen was not reached from the splash (state
                    // 2), and it restores the saved language before confirming.
                    if (previousState != 2 && keyStates[19] < 0) {
                        languageIndex = savedIndex;
                        menuConfirmed = true;
                    }
                    if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                        menuConfirmed = true;
                    }
                    // Confirming reloads the chosen language text and refreshes commonText. It
                    // then frees the cache and buffer and enters loader 12 toward nextState.
                    if (menuConfirmed) {
                        resetMenu(2);
                        menuText = null;
                        DataReader.openPack(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex == -1 ? 0 : languageIndex]).toString());
                        DataReader.loadTextTable(2);
                        commonText = DataReader.getTextBytes(2);
                        DataReader.releaseCache();
                        bufferImage = null;
                        bufferGraphics = null;
                        System.gc();
                        enterState(12, nextState);
                    }
                    break;
                }
            // General loader toward nextState. A resume closes the pack, unloads the menu and
            // restarts. Step 0 goes to step 1 when loadingSprite is null and otherwise frees
            // resources and goes to step 2. Step 1 reloads the menu sprites from pack /5 when
            // loadingSprite is still null. Step 2 feeds loadNextChunk one chunk per frame.
            case 12:
                if (resumed) {
                    loadSubStep = 0;
                    DataReader.closePack();
                    unloadMenu();
                    menuSprite = null;
                    System.gc();
                    loadStep = 0;
                }
                if (loadStep == 0) {
                    if (loadingSprite == null) {
                        loadStep = 1;
                        break;
                    }
                    freeResources();
                    loadStep = 2;
                    break;
                }
                if (loadStep == 1) {
                    if (loadingSprite == null) {
                        DataReader.openPack("/5");
                        loadMenuSprites();
                        DataReader.closePack();
                    }
                    freeResources();
                    loadSubStep = 0;
                    loadStep++;
                    break;
                }
                if (loadStep == 2) {
                    // On its redraw frame, step 2 drops loadingSprite and resets loadCounter and
                    // loadSubStep, so chunk loading starts from zero.
                    if (redraw) {
                        loadingSprite = null;
                        System.gc();
                        loadCounter = 0;
                        loadSubStep = 0;
                        redraw = false;
                    }
                    // The bar shows loadCounter out of 39.
                    drawLoadingBar(120, 50, loadCounter, 39);
                    if (loadNextChunk()) {
                        // When loading ends, a quick race (35) is prepared and reset with race
                        // music 1. Other targets except 14 and 18 restart menu music 0. Every
                        // target but 14 shows softkeys.
                        if (nextState == 35) {
                            prepareQuickRace();
                            resetRace();
                            DataReader.playSound(1, 0, 1);
                        } else if (nextState != 14 && nextState != 18) {
                            DataReader.playSound(0, 0, 1);
                        }
                        if (nextState != 14) {
                            showSoftkeys = true;
                        }
                        clearKeys();
                        gotoNextState();
                    }
                }
                break;
            // Moves from the menus to a race. It frees menu resources every frame, and once
            // channel 0 has gone quiet (loadStep 1) it unloads the menu and goes to nextState.
            case 13:
                menuSprite = null;
                freeResources();
                if (loadStep == 1) {
                    unloadMenu();
                    gotoNextState();
                    break;
                }
                if (!DataReader.isPlaying(0)) {
                    loadStep++;
                }
                break;
            case 14:
                {
                    // Sound prompt: two rows at y 225 and 245. Confirming sets soundEnabled to
                    // whether row 1 is selected, stores the setting on PlayerCanvas and starts
                    // menu music before the title screen.
                    if (stateEntered || resumed) {
                        menuSelection[0] = 0;
                    }
                    graphics.setColor(14607345);
                    fillArea(0, 0, 240, 320);
                    fonts[2].palette = 1;
                    drawTextBlock(wrapText(DataReader.getTextBytes(12), 2, 240), 2, 120, 190, 3);
                    for (int item = 0; item < 2; item++) {
                        int itemY = 225 + item * 20;
                        if (item == menuSelection[0]) {
                            sprites[21].paintFrame(graphics, 0, 25, itemY - 10, 0);
                            fonts[1].palette = 1;
                        } else {
                            fonts[1].palette = 0;
                        }
                        drawTextLabel(13 + item, 1, 110, itemY, 6, false);
                    }
                    drawSoftkeys(-1, 1, 0);
                    drawArrow(true, 10, 225 + menuSelection[0] * 20 - 3, false);
                    if (handleMenuInput(0, 2, 11, 12, true)) {
                        soundEnabled = menuSelection[0] == 1;
                        PlayerCanvas.setSoundEnabled(soundEnabled);
                        applySoundSetting();
                        DataReader.playSound(0, 0, 1);
                        showSoftkeys = true;
                        setState(15);
                    }
                    break;
                }
            case 15:
                if (redraw) {
                    redraw = false;
                }
                setClip(0, 0, 240, 320);
                drawBuffer();
                // Blinks the prompt: totalTime & 0x1ff repeats every 512 units, and the text shows
                // during the first 256.
                if ((totalTime & 0x1ffL) <= 255L) {
                    fonts[0].palette = 1;
                    drawText(4, 0, 120, 270, 33);
                }
                drawTitleSoftkeys(true);
                // Only a key state of exactly 1 on action 6 or 15 leaves the title screen; other
                // values keep it waiting.
                if (keyStates[6] != 1 && keyStates[15] != 1) {
                    break;
                }
                clearKeys();
                setState(16);
                break;
            case 16:
                updateMainMenu();
                break;
            case 17:
                if (updateSubMenu(1)) {
                    openMenuItem(menuSelection[1]);
                }
                break;
            case 18:
                {
                    // The cached background is rebuilt only when the state is entered; returning
                    // from state 34 preselects row 2, otherwise row 0.
                    if (stateEntered) {
                        if (stateEntered) {
                            if (previousState == 34) {
                                menuSelection[1] = 2;
                            } else {
                                menuSelection[1] = 0;
                            }
                            if (DataReader.channelStates[0] == 0) {
                                DataReader.stopSound(0);
                            }
                            optionCount = (byte) optionTextIds.length;
                        }
                        beginBuffer();
                        setClip(0, 0, 240, 320);
                        drawMenuBackground();
                        graphics.setColor(0);
                        fonts[2].palette = 1;
                        drawText(55, 2, 120, 105, 3);
                        drawSoftkeyLabels(DataReader.getString(2), DataReader.getString(1));
                        endBuffer();
                        redraw = false;
                        menuDirty[1] = true;
                    }
                    drawBuffer();
                    // Labels are drawn every frame over the cached background, 25 pixels apart
                    // from y 130, with the selected row in the highlight palettes.
                    for (int item = 0; item < optionCount; item++) {
                        if (menuSelection[1] == item) {
                            fonts[0].palette = 1;
                            fonts[1].palette = 2;
                        } else {
                            fonts[0].palette = 0;
                            fonts[1].palette = 0;
                        }
                        drawTextLabel(optionTextIds[item], 1, 45, 130 + item * 25, 6, false);
                        optionWidths[item] = Sprite.lastTextWidth + fonts[0].metrics[3];
                        optionWidths[item] = Sprite.lastTextWidth;
                    }
                    for (int item = 0; item < optionCount; item++) {
                        if (menuSelection[1] == item) {
                            fonts[0].palette = 1;
                            fonts[1].palette = 2;
                        } else {
                            fonts[0].palette = 0;
                            fonts[1].palette = 0;
                        }
                        // Value text at the right edge: on or off for row 0, metric or imperial
                        // for row 1, and nothing for other rows.
                        int valueTextId = -1;
                        if (item == 0) {
                            valueTextId = soundEnabled ? 16 : 17;
                        } else if (item == 1) {
                            valueTextId = metricUnits ? 18 : 19;
                        }
                        if (valueTextId != -1) {
                            drawBytesLabel(DataReader.getTextBytes(valueTextId), 1, 200, 130 + item * 25, 3, false);
                        }
                        if (hasNewMark(optionTextIds[item])) {
                            drawNewMark(graphics, 235, 130 + item * 25, 10);
                        }
                    }
                    drawArrow(true, 5, 130 + menuSelection[1] * 25 - 3, true);
                    // The toggle runs before navigation, so it acts on the row that was selected
                    // when the frame began.
                    menuDirty[1] = handleOptionToggle(menuSelection[1]);
                    handleMenuInput(1, optionCount, 11, 12, true);
                    if (keyStates[19] < 0) {
                        DataReader.playSound(0, 0, 1);
                        returnToMenu();
                    }
                    break;
                }
            case 19:
                {
                    if (redraw) {
                        if (stateEntered) {
                            menuSelection[0] = 0;
                            if (DataReader.channelStates[0] == 0) {
                                DataReader.stopSound(0);
                            }
                        }
                        menuDirty[0] = true;
                        redraw = false;
                        setClip(0, 0, 240, 320);
                        menuConfirmed = false;
                    }
                    // A page is drawn into the buffer only when it changes; the footer shows the
                    // page number over the page count, for example 3/14 on the third page.
                    if (menuDirty[0]) {
                        beginBuffer();
                        setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawFrame(graphics, DataReader.getString(56), 29, -1, 0, DataReader.getString(2), null, false, false);
                        fonts[1].palette = 1;
                        drawTextBlock(wrapText(DataReader.getTextBytes(helpTextIds[menuSelection[0]]), 1, 120), 1, 120, 160, 3);
                        String pageText;
                        drawString(pageText = new StringBuffer().append("").append(menuSelection[0] + 1).append("/").append(helpTextIds.length)
                                .toString(), 0, 120, 280, 17);
                        endBuffer();
                        menuDirty[0] = false;
                    }
                    drawBuffer();
                    // The left arrow is hidden on the first page and the right arrow on the last.
                    if (menuSelection[0] != 0) {
                        drawArrow(false, 40, 160, true);
                    }
                    if (menuSelection[0] != helpTextIds.length - 1) {
                        drawArrow(true, 200, 160, true);
                    }
                    handleMenuInput(0, helpTextIds.length, 13, 14, false);
                    if (keyStates[19] < 0) {
                        menuConfirmed = true;
                        returnToMenu();
                        DataReader.playSound(0, 0, 1);
                    }
                    break;
                }
            case 20:
                {
                    if (redraw) {
                        setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillArea(0, 0, 240, 320);
                        drawFrame(graphics, DataReader.getString(57), 30, -1, 0, DataReader.getString(2), null, false, false);
                        redraw = false;
                        if (stateEntered) {
                            beginBuffer();
                            setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            fillArea(0, 0, 240, 320);
                            endBuffer();
                            creditsScroll = -1;
                            creditsTextId = 30;
                            creditsCharIndex = 0;
                            creditsLine = DataReader.getString(creditsTextId);
                            creditsPause = 0;
                            if (DataReader.channelStates[0] == 0) {
                                DataReader.stopSound(0);
                            }
                            versionString = ((MIDlet) GloftASP4.instance).getAppProperty("MIDlet-Version");
                            if (versionString == null || versionString.length() == 0) {
                                versionString = "0.0.0";
                            }
                        }
                    }
                    int scroll;
                    // scroll moves one pixel per frame and wraps at 315; row is the 15-pixel
                    // buffer row that scroll falls in, so scroll 47 gives row 3.
                    int row = (scroll = (creditsScroll + 1) % 315) / 15;
                    // During a pause no text is written. On its first frame (59) a 59-pixel block
                    // at the scroll position is cleared and the picture frame drawn. When that
                    // block runs past 320, the overflow is repeated at the top of the buffer so
                    // the wrapped strip stays continuous.
                    if (creditsPause > 0) {
                        beginBuffer();
                        if (creditsPause == 59) {
                            fillArea(0, scroll, 240, 59);
                            creditsCharIndex = creditsLine.length() + 1;
                            graphics.setColor(16777215);
                            graphics.fillRect(60, scroll, 120, 40);
                            sprites[26].paintFrame(graphics, 9, 120, scroll + fonts[0].metrics[1], 0);
                            if (scroll + creditsPause > 320) {
                                int overflow = 320 - scroll - fonts[0].metrics[1];
                                graphics.setColor(0);
                                fillArea(0, 0, 240, 59 - overflow);
                                graphics.setColor(16777215);
                                fillArea(60, 0, 120, 40 - overflow);
                                sprites[26].paintFrame(graphics, 9, 120, -overflow, 0);
                            }
                            graphics.setColor(0);
                        }
                        endBuffer();
                        creditsPause--;
                    } else if (creditsScroll / 15 != row) {
                        // When a line is used up the text id advances: 31 gets the version
                        // appended, 37 starts the picture pause, and after 70 the list restarts at
                        // 30. Ids 50 to 70 leave their rows blank.
                        if (creditsCharIndex >= creditsLine.length()) {
                            creditsTextId++;
                            if (creditsTextId <= 49) {
                                creditsLine = null;
                                String line = DataReader.getString(creditsTextId);
                                if (creditsTextId == 31) {
                                    line = new StringBuffer().append(line).append(versionString).toString();
                                } else if (creditsTextId == 37) {
                                    creditsPause = 59;
                                }
                                creditsLine = line;
                                creditsCharIndex = 0;
                            } else if (creditsTextId > 70) {
                                creditsScroll = -1;
                                creditsTextId = 30;
                                creditsCharIndex = 0;
                                creditsLine = DataReader.getString(creditsTextId);
                            }
                        }
                        beginBuffer();
                        int rowY = row * 15;
                        fillArea(0, rowY, 240, 15);
                        if (creditsLine.length() != 0 && creditsTextId <= 49 && creditsPause == 0) {
                            int start;
                            // Leading spaces are skipped; findLineEnd gives the end of the text
                            // that fits in 230 pixels, and the range fields limit drawing to that
                            // slice until they are reset to -1.
                            for (start = creditsCharIndex; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
                            creditsCharIndex = findLineEnd(creditsLine, 1, start, 230);
                            Sprite.rangeStart = start;
                            Sprite.rangeEnd = creditsCharIndex;
                            fonts[1].palette = 1;
                            fonts[0].palette = 1;
                            // lines starting with this marker are headings
                            if (creditsLine.charAt(0) == '\u00a5') {
                                fonts[0].palette = 4;
                                fonts[1].palette = 3;
                                // Lines that start with the heading marker draw in other palettes,
                                // and a slice that starts at 0 moves past the marker so it is not
                                // shown.
                                if (Sprite.rangeStart == 0) {
                                    Sprite.rangeStart++;
                                }
                            }
                            drawStringLabel(creditsLine, 1, 120, rowY + fonts[0].metrics[1], 17, false);
                            Sprite.rangeStart = -1;
                            Sprite.rangeEnd = -1;
                            // Steps over the break character so the next row starts after it.
                            creditsCharIndex++;
                        }
                        endBuffer();
                    }
                    // The strip is copied twice with different clips because the buffer is
                    // circular. The lower piece shows buffer rows up to scroll and ends at y 291.
                    // While scroll is below 255, the upper piece fills the rest of the window,
                    // which starts at y 36.
                    creditsScroll = scroll;
                    if (scroll < 255) {
                        setClip(0, 36, 240, 255 - scroll);
                        graphics.drawImage(bufferImage, 0, 36 - scroll - 60, 0);
                    }
                    int visible = Math.min(scroll, 255);
                    setClip(0, 291 - visible, 240, visible);
                    graphics.drawImage(bufferImage, 0, 291 - scroll, 0);
                    if (keyStates[19] < 0) {
                        versionString = null;
                        returnToMenu();
                        DataReader.playSound(0, 0, 1);
                    }
                    break;
                }
            case 39:
                {
                    // Sets up a race from eventData, with quick races using variant 0. It reads
                    // mode, targets, lap limit, mode text and parameter, then frees menus and
                    // passes through state 13 to race loader 40.
                    int eventIndex = quickRace ? quickRaceEvent : (int) raceSettings[1];
                    byte variant = quickRace ? (byte) 0 : raceSettings[2];
                    // Music 7 starts when channel 0 is not ready or idle.
                    if (DataReader.channelStates[0] == 0 || !DataReader.isPlaying(0)) {
                        DataReader.stopSound(0);
                        DataReader.playSound(7, 0, 1);
                    }
                    // Cycles 0, 1, 2, so successive races play tracks 2, 3 and 4 through 2 +
                    // raceSettings[5].
                    raceSettings[5] = (byte) ((raceSettings[5] + 1) % 3);
                    raceMode = eventData[eventIndex][variant][0];
                    targets[0] = eventData[eventIndex][variant][6];
                    targets[1] = eventData[eventIndex][variant][7];
                    targets[2] = eventData[eventIndex][variant][8];
                    lapLimit = eventData[eventIndex][variant][9];
                    modeText = DataReader.getTextBytes(modeInfo[raceMode][2]);
                    eventParam = eventData[eventIndex][variant][5];
                    setupEvent();
                    freeResources();
                    loadSubStep = 0;
                    enterState(13, 40);
                    break;
                }
            case 40:
                // Race loader: its first step frees resources; later frames run loadRaceChunk one
                // chunk per frame, with the bar over 28, and then start countdown state 50. A
                // resume unloads the race and starts over.
                if (resumed) {
                    loadStep = 0;
                    loadSubStep = 0;
                    DataReader.closePack();
                    unloadRace();
                    System.gc();
                }
                if (loadStep == 0) {
                    if (loadSubStep == 0) {
                        freeResources();
                        loadStep++;
                        loadSubStep = 0;
                    }
                    break;
                }
                if (redraw) {
                    System.gc();
                    loadSubStep = 0;
                    loadCounter = 0;
                    redraw = false;
                }
                drawLoadingBar(120, 50, loadCounter, 28);
                if (loadRaceChunk()) {
                    setState(50);
                }
                break;
            case 41:
                // Leaves a race once channel 0 goes quiet. A finished career race loads state 35;
                // every other exit loads main menu 16 and resets the list position.
                freeResources();
                if (loadStep == 1) {
                    unloadRace();
                    modeText = null;
                    if (raceFinished && !quickRace) {
                        enterState(12, 35);
                        break;
                    }
                    enterState(12, 16);
                    listIndex = 0;
                    savedIndex = 0;
                    menuScroll[0] = 0;
                    break;
                }
                if (!DataReader.isPlaying(0)) {
                    loadStep++;
                }
                break;
            case 42:
                {
                    // Returning from pause: a resume frame goes back to the pause menu. Otherwise
                    // it queues the right music, which is the result jingle within five seconds of
                    // the finish or the race track before the finish. It returns to resumeState
                    // only once playback has started or channel 0 is already playing.
                    if (resumed) {
                        setState(43);
                        clearKeys();
                        break;
                    }
                    if (finishTimer > 0L && finishTimer < 20480L) {
                        DataReader.prepareSound(raceWon ? 5 : 6, 0);
                    } else if (!raceFinished) {
                        DataReader.prepareSound(2 + raceSettings[5], 0);
                    }
                    boolean canResume = true;
                    if (!DataReader.isPlaying(0)) {
                        if (finishTimer > 0L && finishTimer < 20480L) {
                            canResume = DataReader.playSound(raceWon ? 5 : 6, 0, 1);
                        } else if (!raceFinished) {
                            canResume = DataReader.playSound(2 + raceSettings[5], 0, 0);
                        }
                    }
                    if (canResume) {
                        setState(resumeState);
                        clearKeys();
                    }
                    break;
                }
            case 43:
                updatePauseMenu();
                break;
            case 44:
                // Confirmation for the pause item menuSelection[0]. The scene is drawn once, then
                // the dialog is repainted only when dirty. Row 0 goes back to pause. Row 1 acts on
                // items 6, 7 and 2 and clears the race result flags.
                if (redraw) {
                    renderScene();
                    renderHud();
                    menuSelection[1] = 0;
                    menuDirty[1] = true;
                    redraw = false;
                }
                if (menuDirty[1]) {
                    setClip(0, 0, 240, 320);
                    // drawDialogBox returns the top text y; the title, question and the two rows
                    // follow in steps of 18, 25 and 17 pixels.
                    int textY = drawDialogBox(4, 0, 2, 1);
                    textY += 18;
                    if (menuSelection[0] == 6 || menuSelection[0] == 7 || menuSelection[0] == 2) {
                        fonts[3].palette = 0;
                        drawText(pauseTitleIds[menuSelection[0]], 3, 120, textY, 3);
                    }
                    textY += 25;
                    fonts[0].palette = 1;
                    drawText(19, 0, 120, textY, 3);
                    textY += 25;
                    for (int item = 0; item < 2; item++) {
                        if (item == menuSelection[1]) {
                            sprites[25].paintFrame(graphics, 0, 50, textY - 3 + 17 * item, 0);
                            fonts[0].palette = 1;
                        } else {
                            fonts[0].palette = 0;
                        }
                        drawText(item == 0 ? 20 : 21, 0, 120, textY + 17 * item, 3);
                    }
                    menuDirty[1] = false;
                }
                if (keyStates[19] < 0) {
                    DataReader.playSound(8, 0, 1);
                    setState(43);
                    break;
                }
                // Softkeys hide while the restart item has row 1 selected.
                if (menuSelection[0] == 2 && menuSelection[1] != 0) {
                    showSoftkeys = false;
                } else {
                    showSoftkeys = true;
                }
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    showSoftkeys = true;
                    if (menuSelection[1] == 0) {
                        setState(43);
                        break;
                    }
                    raceWon = false;
                    raceFinished = false;
                    if (menuSelection[0] == 6) {
                        setState(41);
                        break;
                    }
                    if (menuSelection[0] == 7) {
                        setState(55);
                        break;
                    }
                    if (menuSelection[0] == 2) {
                        restartRace();
                        setState(50);
                    }
                }
                break;
            case 45:
                // Retry dialog after a failed career race: music stops and row 1 is preselected.
                // Row 0 leaves through state 41 and row 1 restarts at the countdown.
                if (redraw) {
                    DataReader.stopSound(0);
                    renderScene();
                    renderHud();
                    menuSelection[1] = 1;
                    menuDirty[1] = true;
                    redraw = false;
                }
                if (menuDirty[1]) {
                    setClip(0, 0, 240, 320);
                    int textY = drawDialogBox(3, 0, -1, 1);
                    textY += 18;
                    drawBytes(wrapText(DataReader.getTextBytes(26), 3, 240), 3, 120, textY, 3);
                    textY += 25;
                    for (int item = 0; item < 2; item++) {
                        if (item == menuSelection[1]) {
                            sprites[25].paintFrame(graphics, 0, 50, textY - 3 + 17 * item, 0);
                            fonts[0].palette = 1;
                        } else {
                            fonts[0].palette = 0;
                        }
                        drawText(item == 0 ? 20 : 21, 0, 120, textY + 17 * item, 3);
                    }
                    menuDirty[1] = false;
                }
                // Softkeys show only while row 0 is selected, until a choice is made.
                showSoftkeys = menuSelection[1] == 0;
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    showSoftkeys = true;
                    if (menuSelection[1] == 0) {
                        setState(41);
                        break;
                    }
                    restartRace();
                    setState(50);
                }
                break;
            case 46:
                {
                    // Two-page help over the paused race: page 0 shows text 22 and page 1 the mode
                    // description. Left and right flip pages and back closes the help.
                    if (redraw) {
                        if (stateEntered) {
                            menuSelection[1] = 0;
                        }
                        renderScene();
                        renderHud();
                        menuDirty[1] = true;
                        redraw = false;
                    }
                    if (menuDirty[1]) {
                        byte[] source;
                        if (menuSelection[1] == 0) {
                            source = DataReader.getTextBytes(22);
                        } else {
                            source = modeText;
                        }
                        byte[] wrapped = wrapText(source, 0, 200);
                        // Lines are counted from newline bytes (10) in the wrapped text to size
                        // the box, so two breaks give 3 lines and a box of 4 rows.
                        int lines = 1;
                        for (int i = 0; i < wrapped.length; i++) {
                            if (wrapped[i] == 10) {
                                lines++;
                            }
                        }
                        // The scene and HUD are drawn again, the HUD with redraw set to true,
                        // before the resized dialog goes on top; redraw is cleared again
                        // afterwards.
                        renderScene();
                        redraw = true;
                        renderHud();
                        redraw = false;
                        setClip(0, 0, 240, 320);
                        int textY = drawDialogBox(lines + 1, 0, 2, -1);
                        textY += 18;
                        fonts[3].palette = 0;
                        drawText(pauseTitleIds[menuSelection[0]], 3, 120, textY, 3);
                        // The body is centred under the title: half the body height plus one line,
                        // at 17 pixels per line.
                        int bodyY = textY + (17 * lines / 2 + 17);
                        fonts[0].palette = 1;
                        drawTextBlock(wrapped, 0, 120, bodyY, 3);
                        menuDirty[1] = false;
                    }
                    // bounce repeats -3 to 2 over six frames; its absolute value pushes the page
                    // arrows outward by up to 3 pixels.
                    int bounce = frameCounter % 6 - 3;
                    int arrowHeight = sprites[25].getFrameHeight(7);
                    int arrowWidth = sprites[25].getFrameWidth(7);
                    int offset = bounce > 0 ? bounce : -bounce;
                    graphics.setColor(0);
                    if (menuSelection[1] >= 1) {
                        graphics.fillRect(0, 160 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        sprites[25].paintFrame(graphics, 7, 14 - offset, 160, 1);
                    }
                    if (menuSelection[1] < 1) {
                        graphics.fillRect(240 - 2 * arrowWidth, 160 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        sprites[25].paintFrame(graphics, 7, 226 + offset, 160, 0);
                    }
                    if ((keyStates[13] < 0 || keyStates[5] < 0) && menuSelection[1] >= 1) {
                        menuSelection[1]--;
                        menuDirty[1] = true;
                    }
                    if ((keyStates[14] < 0 || keyStates[7] < 0) && menuSelection[1] < 1) {
                        menuSelection[1]++;
                        menuDirty[1] = true;
                    }
                    if (keyStates[19] < 0) {
                        DataReader.playSound(8, 0, 1);
                        closeHelp();
                    }
                    break;
                }
            case 47:
                // Finish rules: the lap passes lapLimit; or in mode 4 slow motion is over and the
                // objective is met; or in mode 1 the score reaches targets[0].
                raceFinished = player.lap > lapLimit || raceMode == 4 && slowMotionTimer <= 0 && objectiveMet || raceMode == 1 && raceScore >= targets[0];
                // The race clock runs only in modes 3, 4 and 5, before the finish, and while
                // viewIndex is not -1.
                if (!raceFinished && player.viewIndex != -1 && (raceMode == 3 || raceMode == 4 || raceMode == 5)) {
                    raceTime += frameTimeMs;
                }
                if (boostTimer >= 0) {
                    boostTimer -= deltaTime;
                }
                // Slow motion divides deltaTime by three for the rest of the frame, so the race,
                // combo, camera and effect updates all slow down. When it expires, redraw is set
                // so the screen is repainted.
                if (slowMotionTimer > 0) {
                    slowMotionTimer -= deltaTime;
                    if (slowMotionTimer > 0 && !raceFinished) {
                        deltaTime /= 3;
                        slowMotion = true;
                    } else {
                        slowMotionTimer = 0;
                        redraw = true;
                        slowMotion = false;
                    }
                }
                updateRace();
                // When a combo timer ends, level is the first threshold not below the points, or
                // the last. Cash is topped up to that threshold and, with comboCar active,
                // increased by the threshold again. With thresholds 100 and 250 and 180 points,
                // level 1 adds 70, or 320 when doubled.
                if (comboTimer > 0) {
                    comboTimer -= deltaTime;
                    if (comboTimer <= 0) {
                        int level = 0;
                        boolean doubled = comboCar.active;
                        for (; comboPoints > comboThresholds[level] && level < comboThresholds.length - 1; level++) {}
                        cash += comboThresholds[level] - comboPoints;
                        stats[13] += comboThresholds[level] - comboPoints;
                        if (doubled) {
                            cash += comboThresholds[level];
                            stats[13] += comboThresholds[level];
                        }
                        eventFlags |= 0x40;
                        showComboReward(level, doubled);
                        comboCount = 0;
                        comboPoints = 0;
                    }
                }
                // The warning counts down only at normal speed and raises bit 0x80 when it runs
                // out.
                if (!slowMotion && warningTimer > 0) {
                    warningTimer -= deltaTime;
                    if (warningTimer <= 0) {
                        eventFlags |= 0x80;
                    }
                }
                if (shakeAmount > 0) {
                    // Shake decays by 200 per second; a step of 204 removes 200 * 204 >> 12 = 9,
                    // and the value stops at zero.
                    shakeAmount -= 200 * deltaTime >> 12;
                    if (shakeAmount < 0) {
                        shakeAmount = 0;
                    }
                }
                updateWorld(deltaTime);
                // A snapshot captured by state 49 is drawn once at scale 4096, then the flag
                // clears.
                if (snapshotReady) {
                    drawSnapshot(snapshotImage, 4096);
                    snapshotReady = false;
                }
                updateCamera(deltaTime);
                updateEffects();
                // After the finish all three speeds snap to the target. In normal play
                // displayedSpeed takes the new value one frame after currentSpeed does. In slow
                // motion or recovery, displayedSpeed and trailingSpeed close their gaps over the
                // time left.
                if (raceFinished) {
                    currentSpeed = targetSpeed;
                    displayedSpeed = targetSpeed;
                    trailingSpeed = targetSpeed;
                } else if (!slowMotion && Actor.recoveryTime <= 0) {
                    if (currentSpeed != targetSpeed) {
                        currentSpeed = targetSpeed;
                    } else {
                        displayedSpeed = currentSpeed;
                    }
                    trailingSpeed = currentSpeed;
                } else {
                    currentSpeed = targetSpeed;
                    if (slowMotion) {
                        int gap;
                        if ((gap = currentSpeed - displayedSpeed) > 0) {
                            // The catch-up is in proportion to the slow time left: a gap of 1000
                            // with a step of 68 and 2048 left adds 33, and it never overshoots.
                            displayedSpeed += deltaTime * gap / slowMotionTimer;
                        }
                        if (displayedSpeed > currentSpeed) {
                            displayedSpeed = currentSpeed;
                        }
                    } else {
                        displayedSpeed = currentSpeed;
                    }
                    if (Actor.recoveryTime <= 0) {
                        trailingSpeed = currentSpeed;
                    } else {
                        int gap;
                        if ((gap = trailingSpeed - currentSpeed) > 0) {
                            // rate is the gap per 4096 units of recovery time; a gap of 800 over
                            // 1600 gives 2048, so a step of 204 removes 102.
                            int rate = (gap << 12) / Actor.recoveryTime;
                            trailingSpeed -= rate * deltaTime >> 12;
                        }
                        if (trailingSpeed < currentSpeed) {
                            trailingSpeed = currentSpeed;
                        }
                    }
                }
                renderScene();
                renderHud();
                // Combo card: a white frame with the snapshot and the threshold paid. Above 12288
                // it slides down from above by up to 110 pixels; below 4096 it slides right by up
                // to 142 pixels.
                if (rewardTimer > 0) {
                    rewardTimer -= deltaTime;
                    renderDim();
                    int slideX = 0;
                    int slideY = 0;
                    if (rewardTimer < 4096) {
                        slideX = (4096 - rewardTimer) * 142 / 4096;
                    } else if (rewardTimer > 12288) {
                        slideY = (rewardTimer - 12288) * 110 / 4096;
                    }
                    graphics.setColor(16777215);
                    fillArea(98 + slideX, 60 - slideY, snapshotImage.getWidth() + 4, 104);
                    graphics.drawImage(snapshotImage, 100 + slideX, 62 - slideY, 20);
                    fillArea(98 + slideX, 60 - slideY + 100 + 4, 124, 16);
                    drawNumber(comboThresholds[rewardIndex], 110, 0, 2, 160 + slideX, 178 - slideY, 33);
                }
                // Camera blend: each value moves toward the preset of the current view, keeping a
                // cameraTransition / 6144 share of its offset. A height of 600 toward 420 with
                // 3072 left becomes 420 + 180 * 3072 / 6144 = 510.
                if (cameraTransition > 0) {
                    cameraTransition -= deltaTime;
                    if (cameraTransition < 0) {
                        cameraTransition = 0;
                    }
                    int height;
                    cameraHeight = (height = cameraHeights[player.viewIndex]) + (cameraHeight - height) * cameraTransition / 6144;
                    int distance;
                    cameraDistance = (distance = cameraDistances[player.viewIndex]) + (cameraDistance - distance) * cameraTransition / 6144;
                    int angle;
                    cameraAngle = (angle = cameraAngles[player.viewIndex]) + (cameraAngle - angle) * cameraTransition / 6144;
                }
                // Win rules: mode 5 needs first place, mode 1 a score of at least targets[2], mode
                // 0 a position up to 2, mode 4 the objective, and modes 2 and 3 a position below
                // 3. Mode 3 adds its penalty once, before the test.
                if (raceFinished) {
                    raceWon = false;
                    if (raceMode == 5) {
                        raceWon = position == 0;
                    } else if (raceMode == 1) {
                        raceWon = raceScore >= targets[2];
                    } else if (raceMode == 0) {
                        raceWon = position <= 2;
                    } else {
                        boolean won;
                        if (raceMode == 4) {
                            won = objectiveMet;
                            raceWon = won;
                        } else if (raceMode == 3) {
                            if (!penaltyApplied) {
                                raceTime = (int) (raceTime + penaltySeconds * 1000L);
                                penaltyApplied = true;
                            }
                            raceWon = position < 3;
                        } else if (raceMode == 2) {
                            won = position < 3;
                            raceWon = won;
                        }
                    }
                    renderDim();
                    // The medal frame is 17 + (2 - medal), so first place uses frame 19; mode 1
                    // takes the medal from its score thresholds instead. A first mode 5 win also
                    // unlocks the event's bonus slot and adds 2 progress points.
                    if (raceWon && raceMode != 4) {
                        int medal = position;
                        byte eventIndex = raceSettings[1];
                        if (raceMode == 5 && unlocks[bonusSlots[eventIndex] + 1] == 0) {
                            unlocks[bonusSlots[eventIndex] + 1] = 1;
                            unlockReward(2, bonusSlots[eventIndex] + 1);
                            progressPoints += 2;
                        }
                        if (raceMode == 1) {
                            if (raceScore >= targets[0]) {
                                medal = 0;
                            } else if (raceScore >= targets[1]) {
                                medal = 1;
                            } else if (raceScore >= targets[2]) {
                                medal = 2;
                            }
                        }
                        medalSprite.paintFrame(graphics, 17 + (2 - medal), 120, 163, 0);
                    }
                    graphics.setColor(0);
                    // A dark striped band behind the result text, drawn on every other line from
                    // 153 to 167.
                    for (int lineY = 153; lineY < 168; lineY += 2) {
                        graphics.drawLine(0, lineY, 240, lineY);
                    }
                    if (raceMode == 4 || !raceWon) {
                        drawText(raceWon ? 64 : 65, 3, 120, 160, 3);
                    }
                    // Result handling waits until the player has stopped. finishTimer 0 starts the
                    // jingle, and the screen moves on after five seconds once the jingle is over,
                    // or after ten in any case.
                    if (player.speed == 0) {
                        if (raceMode == 4 && raceWon && updateCount % 4 < 2) {
                            drawNumber(cash, 110, 0, 3, 120, 95, 17);
                        }
                        if (finishTimer == 0L) {
                            DataReader.playSound(raceWon ? 5 : 6, 0, 1);
                        }
                        if (!DataReader.isPlaying(0) && finishTimer > 20480L || finishTimer > 40960L) {
                            DataReader.stopSound(0);
                            // A failed career race opens the retry dialog. Other results blink a
                            // continue prompt every 16 frames and wait for a negative state on
                            // action 15 or 6.
                            if (!raceWon && !quickRace) {
                                setState(45);
                                break;
                            }
                            if (frameCounter % 16 < 8) {
                                fonts[3].palette = 0;
                                drawStringMeasured(DataReader.getString(67), 3, 120, 255, 17);
                            }
                            if (keyStates[15] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            // Career results are recorded: the best record under the mode's rule,
                            // the doubled reward in mode 5, score turned into position in mode 1,
                            // and cash copied into stats[16].
                            if (!quickRace) {
                                byte eventIndex = raceSettings[1];
                                byte variant = raceSettings[2];
                                if (raceMode != 0 && raceMode != 4 && raceMode != 3 && raceMode != 5) {
                                    if (raceMode == 2) {
                                        if (bestRecords[eventIndex][variant] == -1 || raceTime > bestRecords[eventIndex][variant]) {
                                            bestRecords[eventIndex][variant] = raceTime;
                                        }
                                    } else if (raceMode == 1 && (bestRecords[eventIndex][variant] == -1 || raceScore > bestRecords[eventIndex][variant])) {
                                        bestRecords[eventIndex][variant] = raceScore;
                                    }
                                } else if (bestRecords[eventIndex][variant] == -1 || raceTime < bestRecords[eventIndex][variant]) {
                                    bestRecords[eventIndex][variant] = raceTime;
                                }
                                if (raceMode == 5) {
                                    cash += RaceData.rewards[raceSettings[3]] * 2;
                                    summary[9][1] = RaceData.rewards[raceSettings[3]] * 2;
                                } else if (raceMode == 1) {
                                    if (raceScore >= targets[0]) {
                                        position = 0;
                                    } else if (raceScore >= targets[1]) {
                                        position = 1;
                                    } else if (raceScore >= targets[2]) {
                                        position = 2;
                                    }
                                }
                                stats[16] = cash;
                                // The first medal adds 2 progress points; later results only
                                // replace it with a smaller position.
                                if (eventMedals[eventIndex][variant] == -1) {
                                    progressPoints += 2;
                                    eventMedals[eventIndex][variant] = (byte) position;
                                } else if (eventMedals[eventIndex][variant] > (byte) position) {
                                    eventMedals[eventIndex][variant] = (byte) position;
                                }
                                // totalScore is capped at 99999999.
                                if (totalScore > 99999999) {
                                    totalScore = 99999999;
                                }
                            }
                            setState(41);
                            break;
                        }
                        // finishTimer advances only while the player stands still.
                        finishTimer += (long) deltaTime;
                    }
                }
                redraw = false;
                break;
            case 48:
                // Crash: the scene keeps updating until crashTimer runs out. Then traffic resets
                // and respawn state 51 runs before state 47 resumes. The crash costs 1 cash when
                // raceSettings[4] is 1 and otherwise half the cash by integer division, so 75
                // loses 37.
                updateCrash();
                renderScene();
                renderHud();
                crashTimer -= deltaTime;
                if (crashTimer <= 0) {
                    keyStates[15] = 0;
                    comboValue = 0;
                    Actor.resetAll();
                    Actor.clearTraffic();
                    crashCar.active = false;
                    crashed = false;
                    respawnTimer = 819;
                    enterState(51, 47);
                    int penalty;
                    if (raceSettings[4] == 1) {
                        penalty = 1;
                    } else {
                        penalty = cash / 2;
                    }
                    cash -= penalty;
                    stats[14] -= penalty;
                    stats[15]++;
                }
                break;
            case 49:
                {
                    // Renders the scene into snapshotImage: graphics is swapped and translated so
                    // that an area centred on x 120 and ending at y 289 lands on the image. The
                    // speed is stamped in the chosen units, then the screen graphics are restored
                    // before returning to state 47.
                    Graphics screenGraphics = graphics;
                    graphics.setColor(16777215);
                    setClip(0, 0, 240, 320);
                    fillArea(0, 0, 240, 320);
                    graphics = snapshotImage.getGraphics();
                    graphics.translate(-(120 - snapshotImage.getWidth() / 2), -(289 - snapshotImage.getHeight()));
                    renderScene();
                    // The translation is undone before the number is drawn, so it lands at the
                    // image's top-left corner.
                    graphics.translate(120 - snapshotImage.getWidth() / 2, 289 - snapshotImage.getHeight());
                    drawNumber(convertSpeed(player.speed), metricUnits ? 27 : 28, 0, 2, 0, 0, 20);
                    graphics = screenGraphics;
                    snapshotReady = true;
                    capturing = false;
                    setState(47);
                    break;
                }
            case 50:
                {
                    if (introStep >= 3) {
                        introTimer += deltaTime;
                    }
                    boolean revving = true;
                    // The rev flag stays set while Actor.revTimer is positive; a press of action
                    // 15, 11, 6 or 3 refills the timer to 3276, 0.8 seconds.
                    if (Actor.revTimer > 0) {
                        Actor.revTimer -= deltaTime;
                    } else {
                        revving = false;
                        Actor.revTimer = 0;
                    }
                    player.autoDrive(deltaTime, 10240, 6, revving);
                    int countdownFrame = -1;
                    boostTimer = 0;
                    player.throttle = 200;
                    stepDone: {
                        secondView: {
                            // Intro steps: 0 sets the zoom, 1 starts the race music, 2 resets the
                            // timer, 3 lowers the camera over 1.5 seconds, and 4 builds the
                            // launch. Steps 5 to 7 show countdown frames 9, 8 and 7 for 2457 units
                            // (0.6 seconds) each, and step 8 starts the race. Modes 2 and 3 jump
                            // from step 4 straight to 8.
                            switch (introStep) {
                                case 0:
                                    boostTimer = 0;
                                    introStep++;
                                    cameraZoom = 1024;
                                    break stepDone;
                                case 1:
                                    {
                                        if (DataReader.isPlaying(0)) {
                                            DataReader.stopSound(0);
                                        }
                                        DataReader.playSound(2 + raceSettings[5], 0, 0);
                                        introStep++;
                                        break stepDone;
                                    }
                                case 2:
                                    introStep++;
                                    introTimer = 0;
                                    break stepDone;
                                case 3:
                                    {
                                        cameraHeight = 420;
                                        int progress;
                                        // progress is introTimer over 6144 in 4096 units, capped
                                        // at 4096. The camera starts 800 above 420 and eases down
                                        // along a square curve; halfway it adds 800 * 1024 >> 12 =
                                        // 200.
                                        if ((progress = (introTimer << 12) / 6144) > 4096) {
                                            progress = 4096;
                                        }
                                        int remaining;
                                        int eased = (remaining = 4096 - progress) * remaining >> 12;
                                        cameraHeight += 800 * eased >> 12;
                                        if (cameraHeight < 420) {
                                            cameraHeight = 420;
                                        }
                                        if (player.viewIndex != -1) {
                                            player.viewIndex = 0;
                                        }
                                        // After 1.5 seconds, when raceSettings[4] is 0, both speed
                                        // targets are set to 4096 before the launch.
                                        if (introTimer > 6144) {
                                            if (raceSettings[4] == 0) {
                                                displayedSpeed = 4096;
                                                targetSpeed = 4096;
                                            }
                                            introTimer = 0;
                                            introStep++;
                                        }
                                        break stepDone;
                                    }
                                case 4:
                                    cameraHeight = 420;
                                    // Until launchTimer reaches 3276 (it grows by half of
                                    // deltaTime, so 1.6 seconds), currentSpeed climbs toward
                                    // displayedSpeed and introTimer is held at zero while it does.
                                    if (launchTimer < 3276) {
                                        if (currentSpeed < displayedSpeed) {
                                            introTimer = 0;
                                            currentSpeed += deltaTime >> 1;
                                            if (currentSpeed > displayedSpeed) {
                                                currentSpeed = displayedSpeed;
                                            }
                                            trailingSpeed = currentSpeed;
                                        }
                                        launchTimer += deltaTime >> 1;
                                        break stepDone;
                                    }
                                    // Then a 0.6-second hold before the countdown or, in modes 2
                                    // and 3, the start.
                                    if (introTimer > 2457) {
                                        introTimer = 0;
                                        if (raceMode != 2 && raceMode != 3) {
                                            introStep++;
                                        } else {
                                            introStep = 8;
                                        }
                                    }
                                    break stepDone;
                                case 5:
                                    cameraHeight = 420;
                                    countdownFrame = 9;
                                    if (introTimer > 2457) {
                                        introTimer = 0;
                                        introStep++;
                                        // This plain break leaves only the switch, so on the same
                                        // frame the shared step 6 code below shows frame 8.
                                        break;
                                    }
                                    break stepDone;
                                case 6:
                                    break;
                                case 7:
                                    break secondView;
                                case 8:
                                    {
                                        countdownFrame = -1;
                                        if (raceMode == 1 || raceMode == 5 || raceMode == 0) {
                                            player.speed = 0;
                                        }
                                        boostTimer = 3000;
                                        int launch;
                                        // launch is launchPower above 1024, scaled so that 512
                                        // units make 4096. Values from 2048 to 4096, meaning
                                        // launchPower 1280 to 1536, count as a good launch with
                                        // full target speed.
                                        if ((launch = (launchPower - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
                                            targetSpeed = 4096;
                                            eventFlags |= 0x80000;
                                        }
                                        Actor.startRace();
                                        setState(47);
                                        eventFlags |= 0x40000;
                                        break stepDone;
                                    }
                                default:
                                    break stepDone;
                            }
                            // Steps 5 and 6 share this tail: frame 8 for 0.6 seconds, then the
                            // next step.
                            cameraHeight = 420;
                            countdownFrame = 8;
                            if (introTimer <= 2457) {
                                break stepDone;
                            }
                            introTimer = 0;
                            introStep++;
                        }
                        // Step 7 moves the player to view 1 and shows frame 7 for 0.6 seconds,
                        // then hides the number.
                        if (player.viewIndex != -1) {
                            player.viewIndex = 1;
                        }
                        countdownFrame = 7;
                        if (introTimer > 2457) {
                            introTimer = 0;
                            introStep++;
                            countdownFrame = -1;
                        }
                    }
                    // Modes 2 and 3 keep the world moving during the countdown.
                    if (raceMode == 2 || raceMode == 3) {
                        updateWorld(deltaTime);
                    }
                    renderScene();
                    renderHud();
                    renderDim();
                    if (countdownFrame != -1) {
                        int alpha;
                        // The number is fully opaque for the first 1638 units (0.4 seconds), then
                        // fades over the last 819; timer 2048 gives (409 << 8) / 819 = 127,
                        // clamped to 1 to 255.
                        if (introTimer > 1638) {
                            int remaining;
                            alpha = ((remaining = 2457 - introTimer) << 8) / 819;
                        } else {
                            alpha = 255;
                        }
                        setOverlayAlpha(countdownFrame, Math.min(Math.max(alpha, 1), 255));
                        int scale;
                        // The scale grows from 341 to 4096 over 0.4 seconds, then stays at full
                        // size.
                        if (introTimer < 1638) {
                            scale = 341 + introTimer * 3755 / 1638;
                        } else {
                            scale = 4096;
                        }
                        drawCountdown(countdownFrame, scale, 120, 160, 0);
                    }
                    // With none of actions 15, 11, 6 or 3 above zero, the zoom relaxes toward
                    // 1024. Otherwise input is applied and the zoom eases toward 1792. Each frame
                    // closes min(3 * deltaTime, 4096) / 4096 of the gap, about 15 percent for a
                    // step of 204.
                    if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                        cameraZoom += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1024 - cameraZoom) >> 12;
                        break;
                    }
                    if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                        Actor.revTimer = 3276;
                    }
                    player.updateInput(deltaTime);
                    cameraZoom += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1792 - cameraZoom) >> 12;
                    break;
                }
            case 51:
                // Respawn: a black screen until respawnTimer (819, 0.2 seconds) runs out. The
                // player is then placed back on its lap, segment and lane, and recovery and
                // traffic are reset. A 16384 invulnerability period starts before gotoNextState.
                graphics.setColor(0);
                setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                respawnTimer -= deltaTime;
                if (respawnTimer < 0) {
                    player.placeAt(player.lap, player.segment, player.lane, 0);
                    // Advances 1024 at a time and stops only on a segment without this tag.
                    while ((trackSegments[player.segment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }
                    respawnThrottle = player.throttle;
                    player.boosting = false;
                    player.skidding = false;
                    player.impact = 0;
                    Actor.recoveryTime = 0;
                    Actor.followIndex = -1;
                    Actor.respawnTraffic();
                    // In modes other than 2 and 3 the escort car is parked with offset 9216,
                    // stopped and reset, and the opponent is switched off.
                    if (raceMode != 2 && raceMode != 3 && escortCar.active) {
                        escortCar.placeAt(player.lap, player.segment, player.lane, 9216);
                        escortCar.speed = 0;
                        escortCar.throttle = 0;
                        escortCar.state = 0;
                        escortCar.reset();
                    }
                    // A mode 5 respawn before lap 2 adds 30 to timeLimit and triggers message 15.
                    if (raceMode == 5 && player.lap < 2) {
                        timeLimit += 30;
                        triggerMessage(15);
                    }
                    if (raceMode != 2 && raceMode != 3) {
                        opponent.active = false;
                    }
                    invulnerableTimer = 16384;
                    clearKeys();
                    gotoNextState();
                }
                break;
            case 54:
                // promptMode 0 means there is no prompt and goes straight to state 55.
                if (promptMode == 0) {
                    setState(55);
                    break;
                }
                updatePrompt();
                break;
            case 55:
                updateExtras();
                break;
            default:
                break;
        }
        // Counts every frame in every state; the mode 4 finish screen uses it to blink the cash
        // for two frames out of four.
        updateCount++;
    }

}
