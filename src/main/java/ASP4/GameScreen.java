/*
 * Runs a MIDP GameCanvas on its own thread: run loops while currentScreen is non-negative, and
 * each pass calls renderFrame, which measures frame time, draws and then advances the key
 * snapshot. Platform key events write per-key counters into backupFlags, and advanceKeys copies
 * them into buffer once per frame, so frame logic reads a stable view. hideNotify and showNotify
 * pause and resume audio channel 0 and use isLoaded to stop and restart drawing. Screen changes go
 * through setScreen, which remembers the previous screen, and almost all state is static and
 * shared by these methods.
 */
package ASP4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏主画面类，负责游戏循环、渲染和输入处理
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] keyCodes = new int[] { 51, 52, 54, 55, 73, 56, 57, 58 };
    static final int[] optionIconIds = new int[] { 15, 23, 28 };
    static final int[] itemIconIds = new int[] { 4, 5, 9, 13, 8, 6, 10, 11 };
    static final int[] levelIconIds = new int[] { 168, 173, 175, 176, 177, 178, 179, 180, 182, 183, 186, 187, 185, 184 };
    static final int[][] ghostFrame = new int[][] { { 16, 10, 1, -2, 20, -3, 9, -3, 10, 11, 13 }, { 28, 2, 1, 12, 17, 2, 3 }, { 31, 2, 1, -1 }, { 25, 2, 1, 4 }, { 26, 2, 1, 6, 19 }, { 32, 2, 1, 6, 1, 2 }, { 39 }, { 38 }, { 0 }, { 18, 2, 1 }, { 19, 2, 10 }, { 20, 2, 10 }, { 27, 2, 1, -1 }, { 17, 10, 1, -1, 8 }, { 21, 2, 1, 15 }, { 22, 2, 1, 12, 17, 2, 3 }, { 23, 2, 10 }, { 29, 2, 10, 18, 3 }, { 30, 2, 10, -1 }, { 33, 2, 10, 6 }, { 54 } };
    /**
     * Prices rise steadily over 31 entries, from 0 at index 0 to 1000000 at index 30.
     */
    static final int[] priceTable = new int[] { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000 };
    /**
     * Filled in the static initializer with six rows of three values; speedByMode,
     * incrementByMode, specialSpeedTable, bonusSpeedTable and sortOrder also have six rows.
     */
    static final int[][] stageData;
    static final int[][] colorRows;
    /**
     * Set from colorRows.length, so it is 1 with the single row defined below.
     */
    static final int baseLayer;
    static final int[][] saveState;
    /**
     * Equal to saveState.length, which is 1; it sizes soundFlags and the first dimension of
     * stageLinks.
     */
    static final int cacheSize;
    /**
     * The Graphics of the frame being drawn, stored by renderFrame so static helpers such as
     * drawImageAt can draw without a parameter; null before the first frame.
     */
    static Graphics graphics;
    /**
     * Per-frame snapshot of the 20 key slots, copied from backupFlags by advanceKeys: positive
     * means held for that many frames, negative means released since the last frame, zero means
     * idle.
     */
    static byte[] buffer;
    /**
     * Live key slots written by the event callbacks and aged by advanceKeys; a slot counts up
     * while held and is negated on release.
     */
    static byte[] backupFlags;
    /**
     * True while the canvas is hidden; run sleeps instead of drawing until resumeAudio clears it.
     */
    static boolean isLoaded;
    /**
     * Timestamp of the current frame; startTime2 holds the previous one, and their difference
     * becomes elapsedMs.
     */
    static long startTime;
    static long elapsedTime;
    static boolean started;
    static int animFrame;
    /**
     * Milliseconds since the previous frame, capped at 819 so a stall or a resume never produces
     * one huge step.
     */
    static int elapsedMs;
    private static long startTime2;
    private static long elapsedMs2;
    /**
     * Running total of the capped frame times, so it advances by elapsedMs rather than by
     * wall-clock time.
     */
    static long bitFlags;
    /**
     * Index of the active screen; a negative value ends the run loop.
     */
    static int currentScreen;
    /**
     * Screen that was active before the last setScreen call, used by restorePreviousScreen; only
     * one level is kept.
     */
    static int pendingCommand;
    /**
     * Screen to return to, set by setScreenStage and used by restoreStage.
     */
    static int currentStage;
    static int hoverIndex;
    static byte cursorPos;
    static boolean needsRedraw;
    /**
     * Set by resumeAudio and moved into isAlternate by the next renderFrame, so isAlternate is
     * true for exactly one frame after a return to the foreground.
     */
    static boolean gameOver;
    static boolean isAlternate;
    /**
     * True during the frame that follows a setScreen call; copied from fireHeld at the end of each
     * frame.
     */
    static boolean downPressed;
    static boolean fireHeld;
    static int fadeStep;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics savedGraphics;
    static int cursorY2;
    static int animCounter;
    static Image splashImage;
    static Sprite activeLayer;
    static byte[][] rawBlocks;
    static byte[] cachedData;
    static int[] menuSelection;
    static boolean menuDirty;
    static boolean dirtyFlag;
    static boolean[] levelLocked;
    static int[] menuStack;
    static int currentLevel;
    static int bestMenuIndex;
    static byte[] stageParams;
    static int gameMode;
    static int[] scoreTable;
    static boolean isFailed;
    static boolean isGoldMedal;
    static int[] spriteIds;
    static String pageText;
    static String statusText;
    static int pageIndex;
    static int menuIndex;
    static int lastKey;
    static int lastDelay;
    static boolean gameOverFlag;
    static int fadeLevel;
    static int[] instrumentIds;
    static int[] channelVolumes;
    static byte[] channelNoteCounts;
    static int[][] bonusTable;
    static byte[][] channelDurations;
    static byte[][][] animFrames;
    static byte[] header;
    static int[] bounds;
    static byte[][] stageLinks;
    static int[][] pieceStats;
    static int[][] pieceColors;
    static byte[] pieceSlots;
    static short[][] levelData;
    static int[] optionCosts;
    static byte hitFlag;
    static int firstVisible;
    static int selectionPoints;
    static int cameraX3;
    static int cameraY;
    static byte[][][] monsterData;
    static int[][][] monsterStats;
    static int[] monsterHp;
    static boolean isReset;
    static boolean soundOn;
    static int currentStage2;
    static int bonusCount;
    static byte[][] bestRanks;
    static int[][] bestScores;
    static int score;
    static int bonusScore;
    static int energy;
    static int bonusScore2;
    static int baseSpeed;
    static int gravity;
    static int alarmTimer;
    static int nextAlarm;
    static int distanceFeet;
    static long nextTick;
    static int flags;
    static int heightA;
    static int accelX;
    static int accelY;
    static int bonusTimer;
    static int dragY;
    static int lastPosition;
    static int angle;
    static int cameraBase;
    static int pieceCount;
    static boolean splashShown;
    static int celebrationIndex;
    static Image logoImage;
    static boolean logoShown;
    static Sprite[] sprites;
    /**
     * 15000-int scratch array that initGame also assigns to Sprite.sharedBuffer, so sprites draw
     * through this one array.
     */
    static int[] pixelBuffer;
    static Image scratchImage;
    static byte[][] pieceShapes;
    static Image[][] frameImages;
    static int[][] frameOffsets;
    /**
     * bannerStep counts down the drawing steps of stepMessage, bannerTextId names its text, and
     * bannerPosition is set to 16384 on the final step.
     */
    static int bannerPosition;
    static int bannerTextId;
    static Image backBuffer;
    static Graphics barGraphics;
    static int bannerStep;
    static int baseY;
    static int[] progressBuf;
    static int[] highScores;
    static boolean[] lockedFlags;
    static int distanceTravelled;
    static int fadeDir;
    static int airTime;
    static int hintIndex;
    static Sprite[] activeSprites;
    static Sprite bannerSprite;
    static int kills;
    static int brakeTimer;
    static boolean hasFocus;
    static short[] sfxData;
    static short[][] spriteOffsetY;
    static byte[] stageText;
    static byte[] cachedOptions;
    static Sprite currentSprite;
    static int menuStep;
    static int stepCounter;
    static int ambientR;
    static int cameraHeight;
    static int bonus;
    static int phase;
    static int cameraAngle;
    static int frameTime;
    static int cameraX;
    static int cameraX2;
    static int keyLock;
    static int combo;
    static int hitFlash;
    static int deathTimer;
    static int flashTimer;
    static int horizonY;
    static int[] layout;
    static int[] bufferSizes;
    static Image[] backgrounds;
    static Image leftImage;
    static Image bottomImage;
    static int leftWheelX;
    static int carBaseX;
    static int carScreenX;
    static int bottomOffset;
    static int bottomBase;
    static int bottomY;
    static int nearScale;
    static int farScale;
    static int colorB;
    static int hudColor;
    static int groundColor;
    static int colorBaseFar;
    static int colorBaseNear;
    static int fogStart;
    static int colorEvenA;
    static Image[][] stripImages;
    static int colorOddA;
    static int difficulty;
    static int goodColor;
    static int badColor;
    static int bgColor;
    static int shadeColor;
    static int stripWidth;
    static int stripHeight;
    static byte imageScale;
    static short[] imageOffsets;
    static int offsetY;
    static int rowCount;
    static int colCount;
    static int rowStart;
    static int mapWidth;
    static int[] columnA;
    static int[] columnB;
    static byte[] mapData;
    static int scanStep;
    static int lastChoice;
    static boolean flagR;
    static int gridWidth;
    static int difficulty2;
    static int gridHeight;
    static byte[] paletteData;
    static short[][][] mapLayers;
    static short[][] collisionMap;
    static int tileBase;
    static int[] tileOffsets;
    static int[][] bandColorIndex;
    static byte[] animData;
    static short[][] hitboxes;
    static short[][] shadowMap;
    static int[] itemX;
    static int[] itemY;
    static int lineHeight;
    static byte[] roadsideKinds;
    static short[] bulletX;
    static short[] bulletY;
    static byte[] segmentFlags;
    static int[] ghostX;
    static int[] ghostY;
    static int[] ghostFrame2;
    static int[] ghostSpeed;
    static int[] scoreLow;
    static int[] scoreHigh;
    static int[] costTable;
    static int[] ammoLeft;
    static int[] ammoMax;
    static int[] clipX;
    static int[] clipW;
    static short[] actorCounts;
    static Actor[][] actorLists;
    static short[] actorCountsB;
    static Actor[][] actorListsB;
    static int lastBottomY;
    static int[] coinX;
    static int[] coinY;
    static int[] cooldownTable;
    static int sceneOffset;
    static int farFogShade;
    static int nearFogShade;
    static int highlightShade;
    static int shadeLevel;
    static int[] keyY;
    static short[] strideWidths;
    static short[] strideHeights;
    static int roadColorA;
    static int roadColorB;
    static int grassColorA;
    static int grassColorB;
    static int rumbleColor;
    static int rumbleWidthScale;
    static int hillNumerator;
    static int hillDivisor;
    static int colorEvenB;
    static int colorOddB;
    static int[] batX;
    static int[] batY;
    static int[] batFrame;
    static int mainSpriteIndex;
    static Actor player;
    static Actor enemyA;
    static boolean autoFire;
    static int scaleFactor;
    static Actor bossLevelActor;
    static int bulletCount;
    static Actor enemyC;
    static Actor bossPlayer;
    static Actor ammoEntity;
    static Actor[] dynamicActors;
    static int comboCount;
    static int bonusPoints;
    static int bestTime;
    static int recordB;
    static String playerName;
    static int recordC;
    static long elapsedMillis;
    static int chargeA;
    static int chargeB;
    static int chargeC;
    static int bannerTimer;
    static boolean isPaused;
    static int ambientLight;
    static int baseSpeed2;
    static int maxGear;
    static boolean finished;
    static int[][] randomOffsets;
    static int segmentStep;
    static boolean cheatMode;
    static int animTimer;
    static boolean showPending;
    static boolean flagB;
    static int[] envelopeSums;
    static final byte[] nameBytes;
    static int numStart;
    static int numEnd;
    static boolean isFinished;
    static final int[] checkpointDistances;
    static int lastHealth;
    static int musicTimer;
    static int sfxTimer;
    static final int[] charCodes;
    static boolean[] loadedFlags;
    static int shakeLength;
    static int shakeTicks;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeMagnitude;
    static int cameraRoll;
    static int originY;
    static int[] pathPoints;
    static int[][] pathGroups;
    public static Image lockImage;
    public static String defaultText;
    public static String activeText;
    /**
     * Time values in milliseconds; timeLeft starts at 90000, which is 90 seconds, and the
     * constructor copies it into timeLeftMs.
     */
    public static int timeLeft;
    public static int timeLeftMs;
    public static long lastTimeMs;
    public static byte gameLevel;
    public static int[] currentScreenIds;
    static int[] pathData;
    static int pathLength;
    static int pathY;
    static final int[] particleColorsA;
    static final int[] particleColorsB;
    static int[] colA;
    static int[] colB;
    static byte[] particleColor;
    static byte[] particleVelX;
    static byte[] particleVelY;
    static int frameKey;
    static int lastFrameKey;
    static int cycleIndex;
    static int effectMode;
    static int effectLevel;
    static int maxParticles;
    static int[] spriteOffsetX;
    static int[] spriteAngle;
    static short[] spriteFrameIdx;
    static short[] spriteAnimFrame;
    static int maxSprites;
    static boolean bonusFlag;
    static final int[] levelThresholds;
    static final int[] comboLimits;
    static final int[][] speedByMode;
    static final int[][] incrementByMode;
    static final int[][] specialSpeedTable;
    static final int[][] bonusSpeedTable;
    static final int[][] unlockThresholds;
    static final int[] sortOrder;
    static byte[][] unlockFlags;
    static byte[] soundFlags;
    static byte[] milestoneFlags;
    static byte[][] scoreFlags;
    static int[][] eventQueue;
    static int chainCount;
    static int chainStep;
    static int clearCount;
    static boolean showTimerFlag;
    static int[][] queueTable;
    public static int versionCode;

    static {
        int[] delayTable = { 8000, 4000, 2000 };
        int[] rewardTable = { 5000, 10000, 25000 };
        stageData = new int[][] { { 115, 5, 182 }, { 116, 3, 183 }, { 119, 0, 184 }, { 117, 2, 185 }, { 118, 19, 186 }, { 120, 6, 187 } };
        colorRows = new int[][] { { 0, 102, 25, 96, 1 } };
        // Derived from the table lengths, so the sizes follow the tables if rows are added.
        baseLayer = colorRows.length;
        saveState = new int[][] { { 0, 0, 0, 88, 4, 36, 2, 0 } };
        cacheSize = saveState.length;
        int[][] linkTable = { { 208, -1, 0 }, { 209, 2, 1 }, { 210, 4, 3 }, { 211, 6, 5 }, { 212, 8, 7 }, { 213, 10, 9 }, { 214, 12, 11 }, { 215, 15, 14 }, { 216, -1, 13 } };
        int[] indices = { 3, 2, 7, 9 };
        graphics = null;
        isLoaded = false;
        started = false;
        animFrame = 0;
        elapsedMs = 0;
        startTime2 = 0L;
        elapsedMs2 = 0L;
        bitFlags = 0L;
        System.currentTimeMillis();
        savedGraphics = null;
        scoreTable = new int[3];
        randomOffsets = new int[5][2];
        segmentStep = 0;
        showPending = false;
        nameBytes = new byte[30];
        numStart = 0;
        numEnd = 0;
        isFinished = false;
        // Ascending distances from 5 to 50000.
        checkpointDistances = new int[] { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };
        charCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379 };
        loadedFlags = null;
        cameraRoll = 0;
        originY = 0;
        pathPoints = new int[] { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15 };
        pathGroups = new int[][] { { 2, 5, 7, 8 }, { 3, 4 }, { 0, 6 }, { 5, 8 }, { 1, 2 }, { 0, 8 }, { 4, 5, 7, 8 }, { 0, 1, 2, 3, 6 } };
        lockImage = null;
        defaultText = "Full-Version-URL-ASP4";
        activeText = null;
        timeLeft = 90000;
        timeLeftMs = timeLeft;
        lastTimeMs = 0L;
        gameLevel = 0;
        char[][] padTable = { { '.', ',', '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
        particleColorsA = new int[] { 16777215, 13434879, 10092543 };
        particleColorsB = new int[] { 13619151, 9408399, 12566463 };
        effectMode = 1;
        spriteOffsetX = new int[15];
        spriteAngle = new int[15];
        spriteFrameIdx = new short[15];
        spriteAnimFrame = new short[15];
        bonusFlag = false;
        // Thirty ascending values; the thirty entries of unlockThresholds below are exactly these
        // values regrouped into six ascending rows of five.
        levelThresholds = new int[] { 0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000 };
        comboLimits = new int[] { 5, 10, 16, 22, 30 };
        // One row per mode index, each falling across its three columns, for example row 0 goes
        // 30, 20, 10; incrementByMode uses the same layout.
        speedByMode = new int[][] { { 30, 20, 10 }, { 80, 60, 40 }, { 40, 30, 20 }, { 60, 40, 20 }, { 50, 30, 20 }, { 100, 80, 60 } };
        incrementByMode = new int[][] { { 45000, 30000, 15000 }, { 120000, 90000, 60000 }, { 60000, 45000, 30000 }, { 90000, 60000, 30000 }, { 50000, 30000, 20000 }, { 200000, 150000, 90000 } };
        specialSpeedTable = new int[][] { { 60, 90000 }, { 60, 90000 }, { 80, 150000 }, { 80, 150000 }, { 80, 150000 }, { 100, 200000 } };
        // Row 3 is all zero, unlike the other rows.
        bonusSpeedTable = new int[][] { { 20, 30000 }, { 20, 30000 }, { 30, 45000 }, { 0, 0 }, { 30, 45000 }, { 40, 60000 } };
        unlockThresholds = new int[][] { { 0, 10, 30, 100, 240 }, { 220, 360, 530, 800, 1000 }, { 50, 60, 190, 330, 440 }, { 420, 560, 730, 1200, 1600 }, { 125, 140, 300, 500, 620 }, { 700, 900, 1400, 1800, 2000 } };
        sortOrder = new int[] { 3, 6, 4, 7, 5, 8 };
        unlockFlags = new byte[1][5];
        // Sized from cacheSize and GameData.entryCount, so cacheSize has to be assigned earlier in
        // this block, as it is.
        soundFlags = new byte[cacheSize];
        milestoneFlags = new byte[GameData.entryCount];
        scoreFlags = new byte[9][4];
        versionCode = 0;
    }

    /** 构造函数，初始化游戏屏幕 */
    GameScreen() {
        // Passing false lets key events reach keyPressed and keyReleased instead of being
        // suppressed by GameCanvas.
        super(false);
        // Both key arrays hold 20 slots, which covers every index keyToIndex can return, 0 to 19.
        buffer = new byte[20];
        backupFlags = new byte[20];
        // setScreen stores the old screen in pendingCommand, so pendingCommand is reset to -1
        // right after it to mark that no previous screen exists.
        setScreen(1);
        pendingCommand = -1;
        currentStage = -1;
        hoverIndex = -1;
        cursorPos = 0;
        menuStep = 0;
        needsRedraw = true;
        initArrays();
        setFullScreenMode(true);
        // Loads the stored level from record byte 0.
        gameLevel = getRecordByte(0);
        timeLeftMs = timeLeft;
    }
    
    // 初始化各种数组
    private static void initArrays() {
        // Particle storage for 150 entries, with colour and per-axis velocity packed into bytes;
        // all five arrays must share this length because one index addresses all of them.
        colA = new int[150];
        colB = new int[150];
        particleColor = new byte[150];
        particleVelX = new byte[150];
        particleVelY = new byte[150];
    }

    /** 应用程序进入后台时调用，暂停音频。 */
    public final void hideNotify() {
        // The platform calls this when the canvas leaves the screen; run stops drawing once
        // pauseAudio sets isLoaded.
        pauseAudio();
    }

    /** 应用程序返回前台时调用，恢复音频。 */
    public final void showNotify() {
        // showPending asks run to restart music on screens 15 and 16 on its next pass.
        showPending = true;
        resumeAudio();
    }

    /** 暂停音频播放并进入暂停状态 */
    private static void pauseAudio() {
        // Clearing keys here means no key still counts as held while the canvas is hidden.
        clearKeyState();
        // Audio errors are swallowed, so the pause always reaches the isLoaded assignment.
        try {
            if (Entity.isPlaying(0)) {
                Entity.stop(0);
            }
            Entity.release(0);
        } catch (Exception e) {
        }
        isLoaded = true;
    }

    /** 恢复音频播放 */
    private static void resumeAudio() {
        // gameOver makes the next renderFrame set isAlternate for one frame.
        needsRedraw = true;
        gameOver = true;
        clearKeyState();
        // Restarting the frame clock here makes the first frame after resuming measure from now,
        // not from the moment of pausing.
        startTime2 = System.currentTimeMillis();
        try {
            // Screens 15, 16 and 17 restart channel 0; screens 47 and above stop it if it is
            // playing; all other screens leave it alone.
            if (currentScreen != 15 && currentScreen != 16 && currentScreen != 17) {
                if (currentScreen >= 47 && Entity.isPlaying(0)) {
                    Entity.stop(0);
                }
            } else {
                isLoaded = false;
                Entity.play(0, 0, 1);
            }
        } catch (Exception e) {
        }
        // Cleared on every path, including after an audio exception, so the run loop always
        // resumes drawing.
        isLoaded = false;
    }

    /** 线程主运行方法，处理游戏主循环 */
    public final void run() {
        try {
            this.setCommandListener(null);
            started = true;
            // The loop ends only when currentScreen becomes negative, which includes the
            // activeText branch below.
            while (currentScreen >= 0) {
                // While hidden, the thread polls every 50 ms instead of drawing.
                if (isLoaded) {
                    try {
                        Thread.sleep(50L);
                        continue;
                    } catch (Exception ex) {
                        continue;
                    }
                }
                // On screens 15 and 16, channel 0 is prepared and played once more after
                // showNotify, and then the flag is dropped.
                if (showPending && (currentScreen == 15 || currentScreen == 16)) {
                    Entity.prepare(0, 0);
                    Entity.play(0, 0, 1);
                    if (Entity.interrupted) {
                        Entity.interrupted = false;
                    }
                    showPending = false;
                }
                // Checked again because hideNotify runs on the platform's event thread and may
                // have set isLoaded since the check above.
                if (!isLoaded) {
                    elapsedMs2 = System.currentTimeMillis();
                    // Drawing goes to the GameCanvas off-screen buffer and appears only after
                    // flushGraphics.
                    renderFrame(this.getGraphics());
                    elapsedTime = System.currentTimeMillis();
                    this.flushGraphics();
                }
                // A non-null activeText ends the session: resumeSound runs, then the negative
                // screen stops the loop.
                if (activeText != null) {
                    resumeSound();
                    activeText = null;
                    currentScreen = -1;
                }
            }
        } catch (Exception ex) {
            Exception e = ex;
            e.printStackTrace();
        }
        // Shutdown runs after both a normal exit and an exception, releasing audio and images
        // before destroyApp.
        Entity.stop(0);
        try {
            Entity.release(0);
        } catch (Throwable t) {
        }
        clearImages(false);
        GloftASP4.instance.destroyApp(true);
    }
    
    /** 绘制方法 */
    public final void paint(Graphics g) {
    }
    
    // 计算帧间隔并绘制一帧
    private static void renderFrame(Graphics g) {
        // Does nothing until run has set started.
        if (!started) {
            return;
        }

        isAlternate = gameOver;
        gameOver = false;
        startTime = System.currentTimeMillis();
        // Example: frames at 1000 and 1040 ms give 40; after a 2-second stall the step is cut to
        // 819.
        elapsedMs = (int)(startTime - startTime2);
        startTime2 = startTime;
        if (elapsedMs > 819) {
            elapsedMs = 819;
        }
        bitFlags += elapsedMs;
        animFrame++;
        try {
            graphics = g;
            // updateScreen reads buffer, the key snapshot taken at the end of the previous frame.
            updateScreen();

            // The clip is reset to 240 by 320, so the time overlay can use the full area whatever
            // clip updateScreen left behind.
            g.setClip(0, 0, 240, 320);

            drawRemainingTime();
            updateCountdown();
        } catch (Exception e) {
        }

        System.currentTimeMillis();
        // Forces a collection when fewer than 50000 bytes are free.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        // Keys advance after drawing, so key events that arrive during this frame show up in the
        // next frame's snapshot.
        advanceKeys();
        // downPressed takes the value set by any setScreen during this frame, then fireHeld is
        // cleared, so the flag lasts exactly one following frame.
        downPressed = fireHeld;
        fireHeld = false;
    }
    
    /**
     * 处理按键按下事件
     * 记录按键状态并更新相关标志位
     * @param key 按下的按键代码
     */
    protected final void keyPressed(int key) {
        // All unmapped keys share slot 0.
        byte keyIndex = keyToIndex(key);
        // A repeat press of a key already held is ignored, so its hold count is kept.
        if (backupFlags[keyIndex] > 0) {
            return;
        }
        // Every other held key is marked released, so only one key counts as held at a time; the
        // next advanceKeys shows those keys as negative and then clears them.
        for (int i = 0; i < 20; i++) {
            if (backupFlags[i] > 0 && keyIndex != i) {
                backupFlags[i] *= -1;
            }
        }
        // A fresh press starts at 1 and becomes 2 on the first advance.
        backupFlags[keyIndex] = 1;
    }
    
    /**
     * 处理按键重复事件
     * @param key 重复的按键代码
     */
    protected final void keyRepeated(int key) {
    }
    
    /**
     * 处理按键释放事件
     * 更新按键状态标志
     * @param key 释放的按键代码
     */
    protected final void keyReleased(int key) {
        byte keyIndex = keyToIndex(key);
        // Only a held slot is negated, so its count shows as a negative value for one frame; a
        // slot that is zero or already negative is left alone.
        if (backupFlags[keyIndex] > 0) {
            backupFlags[keyIndex] *= -1;
        }
    }
    
    /**
     * 将键码转换为内部索引
     * @param key 原始按键代码
     * @return 对应的内部索引值
     */
    private static byte keyToIndex(int key) {
        // Digit codes 48 to 57 map to 1 to 10, 42 and 35 map to 16 and 17, and -1 to -7 map to 11
        // to 15, 18 and 19; every other code returns 0.
        switch(key) {
            case -1: return 11;
            case -2: return 12;
            case -3: return 13;
            case -4: return 14;
            case -5: return 15;
            case -6: return 18;
            case -7: return 19;
            case 35: return 17;
            case 42: return 16;
            case 48: return 1;
            case 49: return 2;
            case 50: return 3;
            case 51: return 4;
            case 52: return 5;
            case 53: return 6;
            case 54: return 7;
            case 55: return 8;
            case 56: return 9;
            case 57: return 10;
            default: return 0;
        }
    }
    
    // 更新按键输入状态
    private static void advanceKeys() {
        // Example: a press stores 1, and the next three frames see 1, 2 and 3 in buffer; a release
        // then stores -4, the following frame sees -4, and the slot becomes 0.
        for (int i = 0; i < 20; i++) {
            buffer[i] = backupFlags[i];
            if (backupFlags[i] != 0) {
                if (backupFlags[i] < 0) {
                    backupFlags[i] = 0;
                } else if (backupFlags[i] < 126) {
                    backupFlags[i]++;
                    // Slots 18 and 19 are one-shot: they are negated after the increment, so
                    // buffer shows 1 for one frame and -2 for the next, and then the slot clears.
                    if (i >= 18) {
                        backupFlags[i] *= -1;
                    }
                }
            }
        }
    }
    
    /**
     * Zeros both the live slots and the snapshot, so neither the current frame nor the next one
     * sees any key.
     */
    private static void clearKeyState() {
        for (int i = 0; i < 20; i++) {
            buffer[i] = 0;
            backupFlags[i] = 0;
        }
    }
    
    // 设置屏幕状态
    private static void setScreen(int screen) {
        // Only one previous screen is remembered, so two calls in a row lose the older one.
        pendingCommand = currentScreen;
        currentScreen = screen;
        cursorPos = 0;
        needsRedraw = true;
        // fireHeld makes downPressed true through the next frame; see renderFrame.
        fireHeld = true;
        // Screens 12 and 40 always start with stepCounter and menuStep at zero.
        if (currentScreen == 12 || currentScreen == 40) {
            stepCounter = 0;
            menuStep = 0;
        }
    }
    
    // 切换屏幕并记录之后要返回的屏幕
    static void setScreenStage(int screen, int stage) {
        // setScreen does not touch currentStage, so the value set here survives until restoreStage
        // uses it.
        setScreen(screen);
        currentStage = stage;
    }
    
    // 切换到记录的返回屏幕
    private static void restoreStage() {
        // If setScreenStage was never called, currentStage is still -1 from the constructor, and
        // switching to it ends the run loop.
        setScreen(currentStage);
    }
    
    // 返回上一个屏幕
    private static void restorePreviousScreen() {
        // After this call pendingCommand holds the screen just left, so two calls toggle between
        // two screens.
        setScreen(pendingCommand);
    }

    /** 初始化游戏所有资源 */
    private static void initGame() throws Exception {
        // Clears Actor.sharedTable before the new session is set up.
        Actor.sharedTable = null;
        brakeTimer = 0;
        hasFocus = false;
        isFailed = false;
        isGoldMedal = true;
        sprites = new Sprite[29];
        // Four entries; stepMessage draws with activeSprites[3], the last of them.
        activeSprites = new Sprite[4];
        pixelBuffer = new int[15000];
        // Sprite.sharedBuffer refers to the same array as pixelBuffer, so writes through either
        // one are seen by both.
        Sprite.sharedBuffer = pixelBuffer;
        // stageParams and stageLinks must exist before resetGame runs at the end, because it
        // writes both.
        stageParams = new byte[6];
        stageLinks = new byte[cacheSize][9];
        spriteIds = new int[22];
        initMenu();
        bounds = new int[5];
        cursorY2 = -1;
        // The -1 above is overwritten at once by record byte 2.
        cursorY2 = getRecordByte(2);
        Entity.setVolume(9, 100);
        dirtyFlag = false;
        soundOn = false;
        bestRanks = new byte[1][5];
        bestScores = new int[1][5];
        resetGame();
    }

    /**
     * 重置游戏状态变量
     * 初始化各种计数器、标志位和游戏参数
     */
    private static void resetGame() {
        score = 0;
        chainCount = 0;
        clearCount = 0;
        bonusScore = 0;
        bonusCount = 0;
        startMessage_reset();
        // Slot 4 starts at -1, while the other five slots start at 0.
        stageParams[4] = -1;
        stageParams[1] = 0;
        stageParams[2] = 0;
        stageParams[0] = 0;
        stageParams[3] = 0;
        stageParams[5] = 0;
        // Clears all cacheSize by 9 entries of stageLinks.
        for (int i = 0; i < cacheSize; i++) {
            for (int j = 0; j < 9; j++) {
                stageLinks[i][j] = 0;
            }
        }
        isReset = true;
        cheatMode = false;
    }
    
    /**
     * 开始显示提示条
     * @param messageId 提示文本编号
     */
    static void startMessage(int messageId) {
        // Setting bannerStep to 2 arms stepMessage, so its next three calls build the bar in
        // order.
        bannerPosition = 0;
        bannerStep = 2;
        bannerTextId = messageId;
    }

    /** 执行下一步动态效果 */
    private static void stepMessage() {
        // A negative step means the banner is finished; each call does one step and counts down 2,
        // 1, 0, then -1.
        if (bannerStep < 0) {
            return;
        }
        switch (bannerStep) {
            case 0:
                // The final step sets the position once the bar image is complete.
                bannerPosition = 16384;
                break;
            case 1:
                // The text goes at 95, 13, the middle of the 191 by 26 bar drawn in step 2.
                activeSprites[3].palette = 0;
                activeSprites[3].drawText(barGraphics, Entity.getText(bannerTextId), 95, 13, 3);
                break;
            case 2:
                // The fill covers 191 by 26, and the outline uses 190 by 25 because drawRect
                // covers one pixel more than its size, so the border lines the fill's edges.
                barGraphics.setColor(2244064);
                barGraphics.fillRect(0, 0, 191, 26);
                barGraphics.setColor(16777215);
                barGraphics.drawRect(0, 0, 190, 25);
                break;
        }
        bannerStep--;
    }

    // 在指定位置绘制缓存图像
    private static void drawImageAt(int x, int y) {
        // Anchor 0 is treated as top-left, so x and y set the upper-left corner; this uses the
        // static graphics, so it only works after renderFrame has set it.
        graphics.drawImage(backBuffer, x, y, 0);
    }
}
