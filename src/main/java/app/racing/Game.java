/*
 * Holds the whole state of a MIDP game canvas as static fields and sets their starting values in
 * one static initializer, so every screen and helper reads and writes the same copy. Key events
 * from the platform are turned by mapKey into single-bit flags that are ORed into keys. Once per
 * frame, processKeys derives the just-pressed and just-released masks, and applyKeyReleases then
 * drops keys that were pressed and released between two frames. Resources come from packs:
 * loadPack reads a header of entry offsets and may cache every entry, readPackEntry returns one
 * entry from the cache or by reopening the resource, and unloadPack clears both. buildBackground
 * briefly swaps in a second pack for one sprite, restores the first pack, and paints the level
 * frame into the background image.
 */
package app.racing;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the MIDP Canvas so the platform delivers key events to keyPressed, keyRepeated and
 * keyReleased. Apart from initialized, every field is static, so a second Game instance would
 * share all game state with the first.
 */
public final class Game extends Canvas implements Runnable {
    // version string
    static String appVersion = "x.x.x";
    static int programIndex = 0;
    static boolean firstRun = true;
    static int menuSelection = 0;
    static int menuScroll = 0;
    static boolean paused = false;
    static int screenState = 0;
    static int nextScreenState = 0;
    static boolean needsRepaint = true;
    static long lastAutoSaveTime = 0L;
    static int frameCounter = 0;
    static int[] sizeSteps = {30, 36, 44, 54, 64, 72};
    static long frameStartTime;
    static int elapsedFrames;
    static byte loadingStage;
    static byte[] saveData;
    static boolean[] levelUnlocked;
    static boolean[] levelCompleted;
    static boolean[] optionFlags;
    static Random random;
    static int randomSeed;
    static boolean soundEnabled;
    static int score;
    static int displayedScore;
    static int highScore;
    static int lives;
    static int bonusScore;
    static int comboCount;
    static Unit[] units;
    static Sprite[] sprites;
    static int spriteCount;
    static boolean gameOver;
    static long gameOverTime;
    static Vehicle[] balls;
    static Vehicle[] spareBalls;
    static int ballCount;
    static int spareBallCount;
    static byte ballSpeedLevel;
    static byte paddleSizeLevel;
    static byte powerUpType;
    static boolean vibrationEnabled;
    static long powerUpStartTime;
    static long powerUpEndTime;
    static int tileSize;
    static boolean levelCleared;
    static boolean showIntro;
    static long timeLimit;
    static long timeRemaining;
    static boolean timerRunning;
    static int difficulty;
    static byte musicVolume;
    static byte languageIndex;
    static byte controlScheme;
    static byte speedSetting;
    static byte gameMode;
    static byte subMode;
    static int blinkTimer;
    static int[][] brickColorRamps;
    static Image splashImage;
    // keys held during the previous frame
    static int keysPressed;
    /**
     * Bits set in keys but not in the previous snapshot. Only processKeys recomputes this, so a
     * bit stays set until the next processKeys call.
     */
    static int keysJustPressed;
    /**
     * Bits set in the previous snapshot but no longer in keys. Like keysJustPressed, it is
     * recomputed only by processKeys.
     */
    static int keysJustReleased;
    // keys held right now
    static int keys;
    // keys released before a frame could see them pressed
    static int keysTappedBuffer;
    /**
     * Name of the loaded pack, or null when none is loaded. loadPack compares it
     * case-insensitively so it can skip reloading the same pack.
     */
    static String packName;
    /**
     * Byte offsets of the entries, counted from the first byte after the header. Entry i spans
     * from packOffsets[i] up to packOffsets[i + 1], so the last offset only closes the entry
     * before it.
     */
    static int[] packOffsets;
    /**
     * Number of offsets read from the header. readPackEntry can serve one fewer entry than this.
     */
    static int packEntryCount;
    /**
     * Per-entry cache, filled only when loadPack is called with cacheAll. When it is null,
     * readPackEntry reopens the resource for every request.
     */
    static byte[][] packData;
    static int[][] themeGradients;
    /**
     * Target image for buildBackground, which returns it. It is drawn through backgroundGraphics,
     * and both start null, so they must be assigned before buildBackground runs.
     */
    static Image backgroundImage;
    static Graphics backgroundGraphics;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int selectedItem;
    static int hoveredItem;
    static int scaleFactor;
    static int viewX;
    static int viewY;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    /**
     * Both sizes divide evenly by the tileSize of 16 set in the initializer: 2048 / 16 = 128 and
     * 1408 / 16 = 88.
     */
    static int worldWidth;
    static int worldHeight;
    static short[] tileMap;
    static byte[] tileFlags;
    static short[] tileHits;
    public static byte[] levelBuffer;
    static boolean mapLoaded;
    static int mapColumns;
    static int mapRows;
    static int brickCount;
    static int bricksLeft;
    static int[] playerScores;
    static int[] playerLives;
    static int[] playerLevels;
    static int[][] highScoreTable;
    static int[][] highScoreLevels;
    static int highScoreCount;
    static int[] bestScores;
    static int[] bestTimes;
    static int rankIndex;
    static int[] bestCombos;
    static int[] bestStages;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static boolean[] stageUnlocked;
    static boolean[] stageCleared;
    static int stageCount;
    static int currentStage;
    static int stageProgress;
    static boolean trophyEarned;
    static boolean trophyShown;
    static boolean[] trophies;
    static boolean[] trophiesNew;
    static boolean[] trophiesSeen;
    static int trophyCount;
    static int trophyIndex;
    static int trophyTimer;
    static int trophyPopupY;
    static int[] stageScores;
    static int[] stageTimes;
    static int[] themeScores;
    static int[] themeTimes;
    static int[] themeStars;
    static byte[] animFramesLeft;
    static byte[] animFramesRight;
    static byte[] animFramesUp;
    static byte[] animFramesDown;
    static int[] directionVector;
    static int[] tempVector;
    static long[] timestamps;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static long shakeStartTime;
    static int flashColor;
    static int flashTimer;
    static int fadeLevel;
    static int fadeTarget;
    static int fadeStep;
    static long fadeStartTime;
    static int messageId;
    static int messageTimer;
    static long levelStartTime;
    static long pauseStartTime;
    static long totalPauseTime;
    static long levelTime;
    static long bestLevelTime;
    static long lastFrameTime;
    static boolean running;
    static boolean interrupted;
    static int pendingScreen;
    static int pendingSound;
    static int currentSound;
    static boolean soundPlaying;
    static int soundLoopCount;
    static int[] soundQueue;
    static boolean bonusActive;
    static boolean magnetActive;
    static boolean laserActive;
    static boolean shieldActive;
    static boolean slowActive;
    static long bonusDuration;
    static long bonusStartTime;
    static int bonusType;
    static short[][] pathPoints;
    static short[][] pathSegments;
    static short[][][] shapeVertices;
    static short shapeCount;
    static short[][][] shapeEdges;
    static short[][][] shapeNormals;
    static GameObject[] bricks;
    static int brickObjectCount;
    static short[][] brickPositions;
    static short[][] brickSizes;
    static byte[] brickTypes;
    static Effect[] effects;
    static int effectCount;
    static boolean effectsEnabled;
    static boolean particlesEnabled;
    static int paddleX;
    static int paddleY;
    static int paddleWidth;
    static int paddleHeight;
    static int paddleTargetX;
    static int paddleSpeed;
    static int paddleFrame;
    static int paddleState;
    static int paddleTimer;
    static int paddleColor;
    static int[] paddleSegments;
    static Sprite paddleSprite;
    static GameObject[] items;
    static int itemCount;
    static int[] itemChances;
    static int[] itemTypes;
    static Image itemImage;
    static boolean itemsFalling;
    static boolean itemCaught;
    static int bulletCount;
    static GameObject[] bullets;
    static int bulletCooldown;
    static int enemyCount;
    static GameObject[] enemies;
    static int enemySpawnTimer;
    static long enemySpawnTime;
    static boolean bossActive;
    static GameObject[] explosions;
    static int explosionCount;
    static GameObject[] debris;
    static int debrisCount;
    static int focusedObject;
    static boolean objectsFrozen;
    static GameObject[] popups;
    static int popupCount;
    static String[] texts;
    static int[] textOffsets;
    static int[] textWidths;
    static int[] lineStarts;
    static int[] lineEnds;
    static int[] lineWidths;
    static int lineCount;
    static int textScroll;
    static int textHeight;
    static GameObject[] stars;
    static int starCount;
    static Image starImage;
    static int starTimer;
    static int[] starColors;
    static int starPhase;
    static int[] warpOffsets;
    static boolean warpActive;
    static boolean warpDone;
    static int warpTimer;
    static GameObject[][] brickGrid;
    static GameObject lastHitBrick;
    static long lastHitTime;
    static GameObject lastHitObject;
    static long lastBounceTime;
    static int hitStreak;
    static int bounceCount;
    static boolean streakShown;
    static int[] bonusIds;
    static int[] scoreValues;
    static int[] livesPerDifficulty;
    static int difficultyIndex;
    static boolean hintsEnabled;
    static int[] ballSpeeds;
    static int[] ballRadii;
    static int[] speedSteps;
    static byte[] levelOrder;
    static short[][] levelLayouts;
    static short[][] levelExtras;
    static int[] levelScores;
    static int levelCount;
    static int worldCount;
    static int worldIndex;
    static int[] worldLevels;
    static int worldProgress;
    static int[] worldOffsets;
    static byte[][] soundData;
    static short[][] soundLengths;
    static int soundId;
    static int musicId;
    static int musicPosition;
    static int volumeLevel;
    static int soundChannel;
    static int soundPriority;
    static int musicTempo;
    static int queuedMusic;
    static long musicStartTime;
    static int menuIndex;
    static int menuPage;
    static int menuItemCount;
    static int menuOffset;
    static int menuAnimation;
    static int menuTimer;
    static int menuCursor;
    static int menuVisibleRows;
    static byte menuType;
    static int dialogId;
    static int dialogSelection;
    static int dialogTimer;
    static byte dialogType;
    static int dialogResult;
    static int[][] dialogButtons;
    static boolean[] dialogEnabled;
    static GameObject[] menuObjects;
    static String[] menuLabels;
    static boolean menuOpen;
    static boolean menuReady;
    static int titleX;
    static int titleY;
    static int titleFrame;
    static int logoX;
    static int logoY;
    static long splashStartTime;
    static boolean splashDone;
    static boolean demoMode;
    static int demoTimer;
    static int levelIndex;
    static boolean levelLoaded;
    static int[] themeOrder;
    static int[][] themeLayouts;
    static int scrollOffset;
    static boolean scrolling;
    static long scrollStartTime;
    static int slideOffset;
    /**
     * The only instance field. It starts false for each new Game, while everything else is shared
     * static state.
     */
    boolean initialized = false;
    static boolean sliding;
    static int slideSpeed;
    static int[] themeColors;
    static int[][] themeTextColors;
    static int themeIndex;
    static int previousTheme;
    static int themeTimer;
    static boolean themeChanged;
    static int themeFrame;
    static int[][] levelBricks;
    static int[][] levelItems;
    static int[][] levelEnemies;
    static int[][] levelInfo;
    static int[][] levelTargets;
    static int[][] levelTimes;
    static int[][] levelMedals;
    static int[][] levelRecords;
    static int[][] levelRewards;
    static int[][] levelSpeeds;
    static int[][] levelPaths;
    static int[][] levelHints;
    static boolean cheatEnabled;
    static boolean cheatUsed;
    /**
     * Declared final but assigned in the static initializer. The array reference is fixed, though
     * its elements could still be changed.
     */
    static final int[] cheatSequence;
    static final int[] cheatSequenceAlt;
    static byte cheatProgress;
    static byte cheatAltProgress;
    static boolean cheatActive;
    static byte secretProgress;
    static byte secretAltProgress;
    static boolean secretActive;
    static int[] mainMenuItems;
    static int[] optionsMenuItems;
    static int[] pauseMenuItems;
    static int[] confirmMenuItems;
    static int menuListId;
    static int menuListLength;
    static int[] currentMenuItems;
    static int[] soundMenuItems;
    static int[] difficultyMenuItems;
    static int[] languageMenuItems;
    static int[] modeMenuItems;
    static int[] helpMenuItems;
    static int[] themeMenuItems;
    static int[] controlMenuItems;
    static int[] speedMenuItems;
    static int[] ingameMenuItems;
    static int[] startMenuItems;
    static int[] extrasMenuItems;
    static int menuScrollTop;
    static int menuScrollMax;
    static int[] menuItemY;
    static int menuBoxX;
    static int menuBoxY;
    static int menuBoxWidth;
    static int[] menuHistory;
    static int menuHistoryDepth;
    static int menuBoxHeight;
    static int menuItemHeight;
    static int menuFlashTimer;
    static boolean menuWrap;
    static int[] softKeyLabels;
    static int[][] softKeyItems;
    static int[] softKeyActions;
    static int softKeyPressed;
    static boolean leftSoftKeyVisible;
    static boolean rightSoftKeyVisible;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int popupTextId;
    static int popupTimer;
    static int popupState;
    static int scoreX;
    static int scoreY;
    static int livesX;
    static int livesY;
    static int timeX;
    static int timeY;
    static int levelX;
    static int levelY;
    static int hudHeight;
    static String statusMessage;
    static int statusTimer;
    static int statusColor;
    static Image fontImage;
    static Image fontSmallImage;
    static byte loadingStep;
    static byte[] fontWidths;
    static boolean fontLoaded;
    static int textX;
    static int textY;
    static int textColor;
    static int textAnchor;
    static int textLineHeight;
    static int textSpacing;
    static int[] keyActions;
    static int[] glyphOffsets;
    static int[][] keyGroups;
    static int keyGroupCount;
    static int keyRepeatDelay;
    static int keyRepeatTimer;
    static int keyRepeatKey;
    static int[] optionTextIds;
    public static int upsellState;
    public static int upsellSelection;
    public static String fullVersionUrlKey;
    public static String fullVersionUrl;
    static boolean fullVersionRequested;

    static {
        int[] baseHeights = {56, 56, 56, 56, 58, 60};
        elapsedFrames = 0;
        loadingStage = 0;
        random = new Random();
        soundEnabled = false;
        score = 0;
        displayedScore = 0;
        lives = 0;
        // Four slots. Array creation leaves every element null until it is filled.
        units = new Unit[4];
        spriteCount = 0;
        gameOver = false;
        vibrationEnabled = true;
        powerUpStartTime = 0L;
        powerUpEndTime = 0L;
        tileSize = 16;
        levelCleared = false;
        showIntro = true;
        timeLimit = 90000L;
        timerRunning = false;
        difficulty = 2;
        musicVolume = 1;
        languageIndex = 0;
        speedSetting = 1;
        blinkTimer = 0;
        // Four ramps of five colour values each. Every ramp is symmetric around its middle entry:
        // the first equals the last and the second equals the fourth.
        brickColorRamps = new int[][]{{3182832, 53488, 15790320, 53488, 3182832}, {9870080, 13686786, 16776960, 13686786, 9870080},
                {6767616, 11367168, 16755203, 11367168, 6767616}, {7602176, 12387075, 16711680, 12387075, 7602176}};
        keysPressed = 0;
        keysJustPressed = 0;
        keysJustReleased = 0;
        keys = 0;
        keysTappedBuffer = 0;
        // Nine colour pairs. buildBackground uses a row as the two colours for its top band,
        // chosen by levelInfo[levelIndex][4], which must therefore stay within 0 to 8. The first
        // and last rows are equal.
        themeGradients = new int[][]{{3414901, 7416742}, {15876608, 16744474}, {5710990, 9387719}, {2713139, 6000442},
                {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {8458043, 11607361}, {3414901, 7416742}};
        backgroundImage = null;
        backgroundGraphics = null;
        bufferImage = null;
        bufferGraphics = null;
        // Minus one lies outside every array index, so it cannot be mistaken for a real item. The
        // same starting value is used below for pendingScreen, currentSound, softKeyPressed,
        // previousTheme and similar fields.
        selectedItem = -1;
        hoveredItem = -1;
        scaleFactor = 1;
        worldWidth = 2048;
        worldHeight = 1408;
        mapLoaded = false;
        playerScores = new int[]{0, 0, 0, 0};
        playerLives = new int[]{0, 0, 0, 0};
        highScoreTable = null;
        highScoreLevels = null;
        bestScores = new int[]{0, 0, 0, 0};
        bestTimes = new int[]{0, 0, 0, 0};
        bestCombos = new int[]{0, 0, 0, 0};
        bestStages = new int[]{0, 0, 0, 0};
        currentStage = 0;
        trophies = null;
        trophiesNew = null;
        trophiesSeen = null;
        trophyIndex = 0;
        stageScores = new int[]{0, 0, 0, 0};
        stageTimes = new int[]{0, 0, 0, 0};
        // Nine entries each, matching the nine rows of themeGradients and themeTextColors and the
        // nine values in themeOrder.
        themeScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        themeTimes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        themeStars = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The four animation tables each hold four frame numbers.
        animFramesLeft = new byte[]{0, 1, 3, 3};
        animFramesRight = new byte[]{2, 1, 5, 5};
        animFramesUp = new byte[]{6, 7, 3, 3};
        animFramesDown = new byte[]{8, 5, 7, 7};
        directionVector = new int[]{256, 0, 0};
        tempVector = new int[3];
        int[][] itemWeights = {{1, 2}, {2, 4}, {3, 4}, {11, 8}, {5, 4}, {6, 25}, {4, 5}, {15, 5}, {10, 1}, {12, 5}, {8, 2},
                {9, 13}, {33, 10}};
        new Random();
        pauseStartTime = 0L;
        totalPauseTime = 0L;
        levelTime = 0L;
        bestLevelTime = 0L;
        lastFrameTime = 0L;
        interrupted = false;
        pendingScreen = -1;
        pendingSound = -1;
        currentSound = -1;
        soundPlaying = false;
        soundLoopCount = 2;
        bonusActive = false;
        bonusDuration = 20000L;
        (new int[1])[0] = 5;
        (new int[1])[0] = 5;
        effectsEnabled = true;
        paddleY = 0;
        paddleTargetX = -1;
        paddleSprite = null;
        items = null;
        itemCount = 0;
        enemySpawnTime = 0L;
        bossActive = false;
        explosionCount = 0;
        debrisCount = 0;
        focusedObject = -1;
        objectsFrozen = false;
        popupCount = 0;
        int[] flashColors = {16711680, 16773120, 255};
        starImage = null;
        starTimer = 0;
        starColors = null;
        starPhase = 0;
        brickGrid = null;
        lastHitBrick = null;
        lastHitObject = null;
        bonusIds = new int[]{2, 3, 4, 5, 6, 9, 10, 10, 13, 16, 17, 18, 24, 10, 28, 29, 30, 31};
        scoreValues = new int[]{10, 13, 9, 6};
        // Five entries, the same length as ballSpeeds, ballRadii and speedSteps below, so any
        // index shared by these tables must stay in 0 to 4.
        livesPerDifficulty = new int[]{3, 3, 2, 2, 1};
        difficultyIndex = 0;
        hintsEnabled = true;
        ballSpeeds = new int[]{768, 768, 768, 768, 1024};
        ballRadii = new int[]{8, 7, 7, 6, 6};
        speedSteps = new int[]{512, 768, 1024, 1280, 1536};
        // Two slots each, left null by array creation until sound data is stored.
        soundData = new byte[2][];
        soundLengths = new short[2][];
        queuedMusic = -1;
        musicStartTime = 0L;
        menuIndex = 0;
        menuPage = 0;
        menuItemCount = 0;
        menuOffset = 0;
        menuAnimation = 0;
        menuVisibleRows = 3;
        dialogSelection = 0;
        menuReady = true;
        demoMode = false;
        demoTimer = 0;
        int[] offsetTable = {-26, 10, 67, -26, 10, 67};
        levelIndex = 0;
        levelLoaded = false;
        // A permutation of 0 to 8 that swaps positions 3 and 5 and leaves every other value in
        // place.
        themeOrder = new int[]{0, 1, 2, 5, 4, 3, 6, 7, 8};
        themeLayouts = new int[][]{{129, 71, 40, 0, -8}, {190, 36, 80, 0, -15}, {145, -48, 70, -3, -5}, {40, -60, 120, 0, -10},
                {40, 0, 0, 5, 0, -5}, {120, 25, 25, 0, -4}, {110, -70, 105, 0, -10}, {31, -51, 60, 0, -15},
                {40, 90, 100, 8, 10}};
        scrollOffset = -76800;
        slideOffset = -240;
        sliding = false;
        // Ten values where the theme tables above have nine rows. The first and last values are
        // equal.
        themeColors = new int[]{1114197, 10175753, 4203374, -1120972799, -1122792302, 163085, -1116588543, 9119877, 2431077,
                1114197};
        // Nine colour pairs, one per theme row.
        themeTextColors = new int[][]{{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
                {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
                {-16718593, -10021525}};
        previousTheme = -1;
        themeTimer = 0;
        cheatEnabled = false;
        cheatUsed = false;
        int[] rowPositions = {-175, -160, -145, -130, -115, -100, -85, -70, -55, -40};
        int[] rowSteps = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        // key sequences made of key flags from mapKey
        cheatSequence = new int[]{262144, 131072, 128, 512, 8192, 32768, 262144};
        // Traced through mapKey, this reads #, 3, 1, 7, 9, #. It has six flags, with no * and with
        // 1 and 3 in reverse order compared to cheatSequence.
        cheatSequenceAlt = new int[]{262144, 512, 128, 8192, 32768, 262144};
        cheatProgress = 0;
        cheatAltProgress = 0;
        cheatActive = false;
        secretProgress = 0;
        secretAltProgress = 0;
        secretActive = false;
        mainMenuItems = new int[]{3, 25, 26, 27, 394, 30, 517, 35, 39, 36, 37, 3, 53};
        // Entries 1 to 5 hold the same ids, in the same order, as optionTextIds below.
        optionsMenuItems = new int[]{3, 393, 396, 397, 392, 521, 52, 53};
        pauseMenuItems = new int[]{3, 27, 210, 3, 53};
        confirmMenuItems = new int[]{31, 22, 23, 3, 53};
        soundMenuItems = new int[]{3, 43, 44, 42, 58, 52, 53};
        difficultyMenuItems = new int[]{19, 20, 21, 52, 53};
        languageMenuItems = new int[]{510, 512, 513, 52, 53};
        modeMenuItems = new int[]{7, 8, 9, 52, 53};
        helpMenuItems = new int[]{106, 107, 108, 3, 53};
        themeMenuItems = new int[]{16, 17, 18, 52, 53};
        controlMenuItems = new int[]{4, 5, 6, 52, 53};
        speedMenuItems = new int[]{10, 11, 12, 52, 53};
        ingameMenuItems = new int[]{3, 25, 41, 40, 43, 44, 35, 27, 47, 37, 52, 53};
        startMenuItems = new int[]{0, 1, 2, 3, 53};
        extrasMenuItems = new int[]{13, 14, 15, 52, 53};
        // Fourteen slots, which limits how many entries menuHistory can hold at once.
        menuHistory = new int[14];
        menuFlashTimer = 0;
        menuWrap = true;
        // The three soft-key tables each have eight slots. softKeyItems starts with eight null
        // rows.
        softKeyLabels = new int[8];
        softKeyItems = new int[8][];
        softKeyActions = new int[8];
        softKeyPressed = -1;
        rightSoftKeyVisible = false;
        statusMessage = null;
        loadingStep = -2;
        keyActions = new int[]{0, 1, 2, 3};
        glyphOffsets = new int[]{282, 288, 294, 300, 304, 310, 316, 322, 328, 334, 340, 346, 352, 358, 364, 368};
        // keyGroupCount is set separately to 4 rather than taken from keyGroups.length, so both
        // must change together if a group is added or removed.
        keyGroups = new int[][]{{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
        keyGroupCount = 4;
        optionTextIds = new int[]{393, 396, 397, 392, 521};
        int[] labelOffsets = {-50, -58, -15, -33, -58};
        upsellState = 0;
        upsellSelection = 0;
        fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
        fullVersionUrl = null;
        fullVersionRequested = false;
    }

    /**
     * Only sets bits. A code that mapKey does not recognise yields 0 and leaves keys unchanged.
     * Bits are cleared in keyReleased or applyKeyReleases.
     */
    protected final void keyPressed(int keyCode) {
        keys |= mapKey(keyCode);
    }

    /**
     * Identical to keyPressed, so auto-repeat events just set again a bit that is normally still
     * set.
     */
    protected final void keyRepeated(int keyCode) {
        keys |= mapKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // keysPressed is the snapshot from the last processKeys call, not the live state. A key
        // pressed and released between two such calls is missing from it, so it goes into the tap
        // buffer and stays set in keys for one more frame.
        int flag = mapKey(keyCode);
        // Eğer bu tuş bu kare öncesinde basılı değildiyse (yani basıp bırakma hızlıysa),
        // bu tuşu geçici olarak "basılı" tutmalı ki oyun hissetsin.
        if ((keysPressed & flag) != 0) {
            // Normal akış: basılı tuşu bırak.
            keys &= ~flag;
        } else {
            // "Tap" yakalandı: bir sonraki update'te işlenmesi için buffer'a al.
            keysTappedBuffer |= flag;
        }
        // fire key or key 5
        if ((flag & 0x810) != 0) {
            // The mask 0x810 is 2048 | 16, the flags mapKey returns for codes 53 and -5. On
            // release of either key, the drifting flag is cleared on the first ballCount vehicles,
            // so balls must hold at least ballCount entries.
            for (int i = 0; i < ballCount; i++) {
                balls[i].drifting = false;
            }
        }
    }

    // update key states every frame
    private static void processKeys() {
        // Must run once per frame before input is read. A second call in the same frame would find
        // keys equal to the new snapshot and erase the just-pressed bits. Example: keysPressed 1
        // and keys 3 give keysJustPressed 2, keysJustReleased 0, and keysPressed 3.
        keysJustPressed = ~keysPressed & keys;
        keysJustReleased = keysPressed & ~keys;
        keysPressed = keys;
    }

    // drops the keys that were tapped and already seen as held
    private static void applyKeyReleases() {
        // Must run after processKeys in a frame, so a tapped key is first seen as just pressed.
        // Example: the 5 key is tapped between frames, so keys = 2048 and the buffer = 2048;
        // processKeys sets keysJustPressed to 2048; this step clears both; the next processKeys
        // reports keysJustReleased 2048. Run earlier, it would clear the tap before any frame saw
        // it.
        keys &= ~keysTappedBuffer;
        keysTappedBuffer = 0;
    }

    // maps a device key code to its key flag
    private static int mapKey(int keyCode) {
        // Every recognised code maps to a distinct single bit, so flags can be ORed and tested
        // independently. Codes 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 constants and 35 and 42
        // are KEY_POUND and KEY_STAR; the negative codes are device-specific. Digit 1 gives bit 7,
        // each following digit one bit higher up to 9 at bit 15, and 0 gives bit 16. Unknown codes
        // return 0.
        switch (keyCode) {
            case -14:
                return 4194304;
            case -13:
                return 2097152;
            case -10:
                return 32;
            case -7:
                return 1048576;
            case -6:
                return 524288;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 262144;
            case 42:
                return 131072;
            case 48:
                return 65536;
            case 49:
                return 128;
            case 50:
                return 256;
            case 51:
                return 512;
            case 52:
                return 1024;
            case 53:
                return 2048;
            case 54:
                return 4096;
            case 55:
                return 8192;
            case 56:
                return 16384;
            case 57:
                return 32768;
            default:
                return 0;
        }
    }

    private static void resetKeys() {
        // Clears all five masks, including the tap buffer, so no held or tapped key carries over.
        // A key still physically held stays cleared until the platform sends another press or
        // repeat.
        keysPressed = 0;
        keysJustPressed = 0;
        keysJustReleased = 0;
        keys = 0;
        keysTappedBuffer = 0;
    }

    // reads a resource pack: entry count (16 bit), entry offsets (32 bit each), then entry data
    private static boolean loadPack(String name, boolean cacheAll) {
        // This check ignores cacheAll, so asking again for an already loaded pack keeps whatever
        // caching mode it was first loaded with.
        if (packName != null && name.equalsIgnoreCase(packName)) {
            return true;
        }
        // Drops the previous pack's offsets and cache before the new header is read, so the two
        // packs' data are never mixed.
        unloadPack();
        packName = name;
        try {
            System.gc();
            // getResourceAsStream returns null for a missing resource. The read on the next line
            // then throws, and the catch turns that into a false result.
            InputStream in = "a".getClass()
                    .getResourceAsStream(new StringBuffer().append("/BLB2").append(name).toString());
            System.gc();
            // The entry count is a little-endian 16-bit value, low byte first. For example, the
            // bytes 03 00 give 3.
            packEntryCount = in.read() & 0xff;
            packEntryCount += (in.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for (int i = 0; i < packEntryCount; i++) {
                // Each offset is four little-endian bytes. For example, the bytes 0A 00 00 00 give
                // 10.
                packOffsets[i] = in.read() & 0xff;
                packOffsets[i] += (in.read() & 0xff) << 8;
                packOffsets[i] += (in.read() & 0xff) << 16;
                packOffsets[i] += (in.read() & 0xff) << 24;
            }
            if (cacheAll) {
                packData = new byte[packEntryCount][];
                // Reads in sequence straight after the header, so the data must lie in offset
                // order with no gaps. The loop stops before the last offset, which only marks the
                // end. With offsets {0, 10, 10}, entry 0 gets 10 bytes and entry 1 has size 0 and
                // stays null.
                for (int i = 0; i < packEntryCount - 1; i++) {
                    int size;
                    if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                        packData[i] = new byte[size];
                        in.read(packData[i]);
                    }
                }
            }
            in.close();
            System.gc();
            return true;
        } catch (Exception e) {
            // Any exception, including one caused by a missing resource, makes the load report
            // false.
            return false;
        }
    }

    private static void unloadPack() {
        // Resetting packEntryCount to 0 makes the bounds check in readPackEntry reject every index
        // until another loadPack succeeds.
        packName = null;
        packOffsets = null;
        packData = null;
        packEntryCount = 0;
        System.gc();
    }

    // returns an entry of the loaded pack, from the cache or read from the resource
    private static byte[] readPackEntry(int index) {
        // Valid indexes run from 0 to packEntryCount - 2. Anything else, including any call while
        // no pack is loaded, returns null.
        if (index >= 0 && index < packEntryCount - 1) {
            byte[] entry = null;
            int size;
            // An empty entry returns null before the cache is checked, so cached and uncached
            // packs behave the same for it.
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }
            if (packData != null) {
                // Returns the cached array itself, so a caller that changes the bytes also changes
                // what later calls receive.
                entry = packData[index];
            } else {
                try {
                    // Without a cache, the resource is reopened and positioned by skipping the
                    // 2-byte count, 4 bytes per offset, and then the entry's own offset. For
                    // example, with 3 entries and an offset of 10, it skips 2 + 12 + 10 = 24
                    // bytes.
                    InputStream in;
                    (in = "a".getClass()
                            .getResourceAsStream(new StringBuffer().append("/BLB2").append(packName).toString()))
                            .skip(2 + 4 * packEntryCount + packOffsets[index]);
                    entry = new byte[size];
                    in.read(entry);
                    in.close();
                } catch (Exception e) {}
                System.gc();
            }
            return entry;
        }
        return null;
    }

    // draws the level frame and the shaded bottom bar into the background image
    private static Image buildBackground(int unused) {
        // Resets the clip to the full 240 by 320 area. This line is outside the try, so a null
        // backgroundGraphics throws straight to the caller.
        backgroundGraphics.setClip(0, 0, 240, 320);
        try {
            // Remembers the current pack so it can be reloaded after the sprite pack has been
            // used. The reload always passes cacheAll true, whatever mode the pack had before.
            String previousPack = null;
            if (packName != null) {
                previousPack = packName;
            }
            unloadPack();
            loadPack("/si2", true);
            loadSprite(99, 7);
            unloadPack();
            if (previousPack != null) {
                loadPack(previousPack, true);
            }
        } catch (Exception e) {}
        // Column 4 of the level's info row picks the palette: 5 becomes 3, 7 becomes 4, and other
        // values pass through unchanged. The unmapped value still indexes themeGradients and is
        // passed to drawThemeDecor, so theme 5 uses palette 3 but gradient row 5.
        int palette = levelInfo[levelIndex][4];
        switch (palette) {
            case 5:
                palette = 3;
                break;
            case 7:
                palette = 4;
                break;
            default:
                break;
        }
        sprites[99].setPalette(palette);
        sprites[99].drawFrame(backgroundGraphics, 0, 4, 38, 0);
        sprites[99].drawFrame(backgroundGraphics, 1, 4, 188, 0);
        // 7440 is 240 * 31, the width and height given to drawRGB with a scan length of 240. Drawn
        // at y 289, the 31 rows end at y 320, the bottom of the clip. Alpha processing is on, so
        // each value's alpha blends it with what is already drawn.
        int[] shade = new int[7440];
        for (int i = 0; i < 7440; i++) {
            shade[i] = 2130706432;
        }
        backgroundGraphics.drawRGB(shade, 0, 240, 0, 289, 240, 31, true);
        // The top band is 240 by 38 and uses the start and end colours from the theme's
        // themeGradients row. It is drawn after the sprite frames and the bottom bar.
        fillGradient(0, 0, 240, 38, themeGradients[levelInfo[levelIndex][4]][0], themeGradients[levelInfo[levelIndex][4]][1], backgroundGraphics);
        drawThemeDecor(backgroundGraphics, levelInfo[levelIndex][4]);
        sprites[65] = null;
        System.gc();
        // Returns the static backgroundImage, which this method does not create, so the result is
        // null unless the image was assigned earlier.
        return backgroundImage;
    }
}
