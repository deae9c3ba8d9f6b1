/*
 * Runs a MIDP GameCanvas on its own thread: run loops while currentScreen is non-negative, and each
 * pass calls renderFrame, which measures frame time, draws and then advances the key snapshot.
 * Platform key events write per-key counters into liveKeys, and advanceKeys copies them into
 * frameKeys once per frame, so frame logic reads a stable view. hideNotify and showNotify pause and
 * resume audio channel 0 and use isHidden to stop and restart drawing. Screen changes go through
 * setScreen, which remembers the previous screen, and almost all state is static and shared by
 * these methods.
 */
package ASP4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import jukebox.PlayerCanvas;

/**
 * 游戏主画面类，负责游戏循环、渲染和输入处理
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /* Input keys */
    static final int[] keyCodes = new int[] { 51, 52, 54, 55, 73, 56, 57, 58 };
    /**
     * Option rows of state 18; the array length sets optionCount, row 0 shows the sound value and
     * row 1 the unit value.
     */
    static final int[] optionIconIds = new int[] { 15, 23, 28 };
    /**
     * Dialog titles indexed by menuSelection[0] in states 44 and 46; state 44 acts only on entries
     * 2 (restart), 6 (leave through state 41) and 7 (go to state 55).
     */
    static final int[] itemIconIds = new int[] { 4, 5, 9, 13, 8, 6, 10, 11 };
    /**
     * Text ids of the help pages of state 19, one per page; the length gives the total in the page
     * footer and marks the last page for the right arrow.
     */
    static final int[] levelIconIds = new int[] { 168, 173, 175, 176, 177, 178, 179, 180, 182, 183, 186, 187, 185, 184 };
    static final int[][] menuTable = new int[][] { { 16, 10, 1, -2, 20, -3, 9, -3, 10, 11, 13 }, { 28, 2, 1, 12, 17, 2, 3 }, { 31, 2, 1, -1 }, { 25, 2, 1, 4 }, { 26, 2, 1, 6, 19 }, { 32, 2, 1, 6, 1, 2 }, { 39 }, { 38 }, { 0 }, { 18, 2, 1 }, { 19, 2, 10 }, { 20, 2, 10 }, { 27, 2, 1, -1 }, { 17, 10, 1, -1, 8 }, { 21, 2, 1, 15 }, { 22, 2, 1, 12, 17, 2, 3 }, { 23, 2, 10 }, { 29, 2, 10, 18, 3 }, { 30, 2, 10, -1 }, { 33, 2, 10, 6 }, { 54 } };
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
     * Per-frame snapshot of the 20 key slots, copied from liveKeys by advanceKeys: positive
     * means held for that many frames, negative means released since the last frame, zero means
     * idle.
     */
    static byte[] frameKeys;
    /**
     * Live key slots written by the event callbacks and aged by advanceKeys; a slot counts up
     * while held and is negated on release.
     */
    static byte[] liveKeys;
    /**
     * True while the canvas is hidden; run sleeps instead of drawing until resumeAudio clears it.
     */
    static boolean isHidden;
    /**
     * Timestamp of the current frame; lastFrameTime holds the previous one, and their difference
     * becomes elapsedMs.
     */
    static long startTime;
    static long drawEndTime;
    static boolean started;
    static int animFrame;
    /**
     * Milliseconds since the previous frame, capped at 819 so a stall or a resume never produces
     * one huge step.
     */
    static int elapsedMs;
    private static long lastFrameTime;
    private static long drawStartTime;
    /**
     * Running total of the capped frame times, so it advances by elapsedMs rather than by
     * wall-clock time.
     */
    static long totalTime;
    /**
     * Index of the active screen; a negative value ends the run loop.
     */
    static int currentScreen;
    /**
     * Screen that was active before the last setScreen call, used by restorePreviousScreen; only
     * one level is kept.
     */
    static int previousScreen;
    /**
     * Screen to return to, set by setScreenStage and used by restoreStage.
     */
    static int nextScreen;
    /**
     * State that state 42 restores after the pause menu, recorded when a race state 47 to 51 is
     * paused.
     */
    static int resumeScreen;
    /**
     * Frame-by-frame sub-step of multi-frame states; the resume paths of states 10, 12 and 40 set
     * it back to 0 to restart their work.
     */
    static byte stateStep;
    /**
     * When false, `drawSpeedometer` clips itself to its own dial rectangle so that only that area
     * is repainted.
     */
    static boolean needsRedraw;
    /**
     * Set by resumeAudio and moved into justResumed by the next renderFrame, so justResumed is
     * true for exactly one frame after a return to the foreground.
     */
    static boolean resumePending;
    /**
     * Set on the first frame after the app resumes; it forces a fixed step and makes race states
     * pause and loaders restart.
     */
    static boolean justResumed;
    /**
     * True during the frame that follows a setScreen call; copied from screenChanged at the end of
     * each frame.
     */
    static boolean screenEntered;
    static boolean screenChanged;
    /**
     * Frame step in fixed point, 4096 per second; state 47 divides it by three during slow motion.
     */
    static int deltaTime;
    /**
     * Off-screen context and image used by the confirm dialog; drawBuffer copies bufferImage onto
     * the screen at (0, 0).
     */
    static Graphics bufferGraphics;
    /**
     * Off-screen 240x320 image that menus draw once and then copy each frame; it is dropped before
     * large loads and created again afterwards.
     */
    static Image bufferImage;
    /**
     * Holds the screen context while the buffer is the target, and is null outside a
     * beginBufferDraw/endBufferDraw pair.
     */
    static Graphics savedGraphics;
    /**
     * -1 until a language has been chosen; pack paths substitute suffix 0 while it is -1.
     */
    static int languageIndex;
    /**
     * Accumulated deltaTime on the splash screen; the splash stays up until it passes 16384, which
     * is four seconds.
     */
    static int animCounter;
    static Image splashImage;
    static Sprite activeLayer;
    static byte[][] rawBlocks;
    static byte[] cachedData;
    /**
     * Selected item for each of ten menu slots; initMenus allocates it and menuChanged alongside
     * it.
     */
    static int[] menuSelection;
    static boolean menuDirty;
    static boolean dirtyFlag;
    /**
     * Set when a slot's selection moves, so that updateConfirmMenu rebuilds its buffered picture.
     */
    static boolean[] menuChanged;
    /**
     * Menus left behind by selectMenuItem, where menuDepth is the next free index and menuBack
     * pops from menuDepth - 1.
     */
    static int[] menuStack;
    static int menuDepth;
    static int bestMenuIndex;
    // 0 character, 1 map, 2 spawn, 4 divert, 5 music
    static byte[] stageParams;
    /**
     * Chooses the HUD layout in paintFrame: modes 2 and 3 draw time and record rows, modes 0 and 1
     * draw combo and points, and modes 4 and 5 use the full-width alarm band.
     */
    static int gameMode;
    /**
     * Thresholds from eventData columns 6 to 8, checked from index 0 down; index 0 must be the
     * largest, because in mode 1 reaching it ends the race and earns medal 0.
     */
    static int[] scoreTable;
    static boolean isFailed;
    static boolean isGoldMedal;
    /**
     * Counters updated here: 13 combo cash, 14 crash losses (subtracted), 15 crash count, 16 cash
     * at the end of a career race.
     */
    static int[] stats;
    static String pageText;
    static String statusText;
    static int pageIndex;
    static int menuIndex;
    /**
     * Pixel offset of the credits strip; it wraps at 315, which is 21 rows of 15 pixels, matching
     * the height of the circular buffer strip.
     */
    static int lastKey;
    static int lastDelay;
    /**
     * Quick races take quickRaceEvent with variant 0 and skip records, medals, rewards and the
     * retry dialog of career races.
     */
    static boolean gameOverFlag;
    static int fadeLevel;
    static int[] instrumentIds;
    static int[] channelVolumes;
    static byte[] channelNoteCounts;
    /**
     * One bit mask per palette slot for each vehicle; slot 0 is always reset to cover every
     * palette entry, and slots 1 to 8 always have bit 0 set.
     */
    static int[][] bonusTable;
    static byte[][] channelDurations;
    static byte[][][] animFrames;
    static byte[] header;
    static int[] bounds;
    static byte[][] stageLinks;
    /**
     * Opaque ARGB colours, one array per vehicle, with a length taken from the palette size in the
     * resource.
     */
    static int[][] pieceStats;
    static int[][] pieceColors;
    static byte[] pieceSlots;
    static short[][] levelData;
    static int[] optionCosts;
    static byte hitFlag;
    static int firstVisible;
    static int selectionPoints;
    static int languageCursorX;
    static int cameraY;
    /**
     * One 32-byte name per map entry, indexed by map and then entry, read in menu step 32.
     */
    static byte[][][] monsterData;
    /**
     * Ten ints per map entry, stored in the slot order fixed by menu step 32 rather than the order
     * they are read from the file.
     */
    static int[][][] monsterStats;
    static int[] monsterHp;
    static boolean metricUnits;
    static boolean soundOn;
    static int distanceStage;
    static int bonusCount;
    /**
     * Best medal per event and variant, -1 for none; a lower value is better, and the first result
     * recorded adds 2 progress points.
     */
    static byte[][] bestRanks;
    /**
     * Best result per event and variant, -1 for none; mode 1 keeps the highest score, mode 2 the
     * longest time, and the other modes the shortest time.
     */
    static int[][] bestScores;
    static int score;
    static int bonusScore;
    /**
     * Filled part of the energy bar is energy * 104 / 250 pixels wide, and at exactly 250 the bar
     * blinks on certain screens.
     */
    static int energy;
    static int cash;
    static int baseSpeed;
    static int gravity;
    static int alarmTimer;
    static int nextAlarm;
    static int distanceFeet;
    /**
     * Time since the player stopped after finishing, counted in deltaTime units; 20480 is five
     * seconds and 40960 is ten.
     */
    static long finishTimer;
    /**
     * Bit mask of HUD parts waiting to be redrawn; paintFrame sets bits on a full redraw and
     * clears each bit after drawing its part, except 0x1000 and 0x2000, which stay set.
     */
    static int flags;
    /**
     * The bar values map to pixels as value * 91 >> 12, so 4096 spans the full 91-pixel bar and
     * 2048 gives 45 pixels.
     */
    static int heightA;
    static int accelX;
    /**
     * currentSpeed follows targetSpeed, displayedSpeed lags behind it in slow motion, and
     * trailingSpeed decays toward it over Actor.recoveryTime.
     */
    static int accelY;
    /**
     * The gain and loss values last drawn; `drawEnergyBar` skips all work while these match
     * `barGain` and `barLoss`.
     */
    static int bonusTimer;
    static int dragY;
    static int lastPosition;
    /**
     * Angles throughout this class index the sine table masked with 0x7ff, and sinTable[512 - a]
     * is used as the cosine term.
     */
    static int angle;
    static int cameraBase;
    /**
     * Time left on the combo snapshot card; the card slides in while the value is above 12288 and
     * slides out below 4096.
     */
    static int jumpCardTimer;
    static boolean splashShown;
    static int celebrationIndex;
    static Image logoImage;
    static boolean logoShown;
    /**
     * Sprite sheets indexed by resource id 0 to 28; loading and freeing both go through this
     * array.
     */
    static Sprite[] sprites;
    /**
     * 15000-int scratch array that initGame also assigns to Sprite.pixelBuffer, so sprites draw
     * through this one array.
     */
    static int[] pixelBuffer;
    static Image scratchImage;
    /**
     * Cached frame geometry per slot as read back in game step 18: [0] width, [1] height, [2] x
     * offset, [3] y offset, each held in a signed byte.
     */
    static byte[][] pieceShapes;
    static Image[][] frameImages;
    /**
     * Flattened ARGB image per frame slot, built by buildSprite; pieceShapes holds the same slot's
     * width, height and origin.
     */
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
    /**
     * While positive, state 47 divides deltaTime by three for everything updated later in the
     * frame.
     */
    static int brakeTimer;
    static boolean hasFocus;
    static short[] sfxData;
    static short[][] spriteOffsetY;
    static byte[] stageText;
    static byte[] cachedOptions;
    static Sprite currentSprite;
    /**
     * Cursor into the loading switch; each call advances it by one unless a step returns true.
     */
    static int menuStep;
    /**
     * Inner counter for steps that repeat over a list; the step that sets up the list resets it to
     * 0.
     */
    static int stepCounter;
    static int ambientR;
    static int cameraHeight;
    static int bonus;
    static int phase;
    static int cameraAngle;
    static int cameraSegment;
    static int cameraDepth;
    static int cameraLateral;
    static int keyLock;
    static int combo;
    static int hitFlash;
    static int deathTimer;
    static int flashTimer;
    static int horizonY;
    /**
     * Seven values read in loadTrack; indexes 4, 5 and 6 are the depth scale, narrow limit and
     * wide limit that buildGroundRows passes to createGroundRows.
     */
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
    /**
     * Depth at which fog starts; the fog weight grows linearly from 0 there to 256 at depth 10240.
     */
    static int fogStart;
    static int colorEvenA;
    /**
     * Per ground index, the images made by createGroundRows, one per width step, so each inner
     * array needs at least 125 slots.
     */
    static Image[][] stripImages;
    static int colorOddA;
    static int difficulty;
    static int roadHalfWidth;
    static int badColor;
    static int bgColor;
    static int shadeColor;
    static int stripWidth;
    static int stripHeight;
    static byte laneCount;
    /**
     * Per-lane pixel width inside each road strip image, indexed like the strip images, used to
     * cut closed lanes out of a row.
     */
    static short[] imageOffsets;
    static int offsetY;
    static int firstLaneX;
    static int activeLaneCount;
    /**
     * Bit i set means lane i is in use; only the low four bits come from the resource.
     */
    static int laneMask;
    /**
     * Number of track segments; the slot and camera segment arithmetic wraps by this amount.
     */
    static int mapWidth;
    /**
     * Curve and hill angles use 2048 units per full turn, scaled from the signed 5-bit values in
     * the segment data.
     */
    static int[] columnA;
    /**
     * Per-segment target that cameraAngle eases toward each frame.
     */
    static int[] columnB;
    /**
     * Bits 2-3 give the number of closed lanes on the left of a segment, bits 4-5 the number on
     * the right.
     */
    static byte[] mapData;
    /**
     * Holds -1 when the resource stores 255.
     */
    static int scanStep;
    static int lastChoice;
    static boolean flagR;
    static int gridWidth;
    static int shapeCount;
    static int gridHeight;
    static byte[] paletteData;
    /**
     * Per shape, per command, the command type at index 0 followed by its operands.
     */
    static short[][][] mapLayers;
    static short[][] collisionMap;
    static int tileBase;
    static int[] tileOffsets;
    static int[][] bandColorIndex;
    static byte[] animData;
    /**
     * Per object type, a sprite id and a palette id, or null when either one is missing;
     * objectShadows holds shadow id, palette and a zero third value.
     */
    static short[][] hitboxes;
    static short[][] shadowMap;
    static int[] itemX;
    static int[] itemY;
    static int lineHeight;
    static byte[] roadsideKinds;
    static short[] bulletX;
    /**
     * Per segment, 0 for none or an encoded value; when the top nibble is 0x4000, the low 11 bits
     * index markerObjects.
     */
    static short[] bulletY;
    /**
     * The two top bits choose the roadside kind (128 walls, 64 verges), bit 0x20 ends a run, and
     * the low bits pick wall sides or the verge style index.
     */
    static byte[] segmentFlags;
    /**
     * The slice arrays hold eleven used entries: slice i spans from entry i (near edge) to entry
     * i+1 (far edge), and entry 10 is the closing far edge.
     */
    static int[] ghostX;
    static int[] ghostY;
    static int[] sliceDepths;
    static int[] ghostSpeed;
    static int[] scoreLow;
    static int[] scoreHigh;
    static int[] costTable;
    /**
     * Shape type-3 commands may read slice index 10, so this array is read one past the ten drawn
     * slices.
     */
    static int[] ammoLeft;
    static int[] ammoMax;
    static int[] clipX;
    static int[] clipW;
    /**
     * Per-slot counts and arrays filled by insertActor, where a slot is how many segments an actor
     * lies ahead of ghostX[0].
     */
    static short[] actorCounts;
    static Actor[][] actorLists;
    /**
     * A second set of per-slot lists that holds only actors of type 0 or 4, appended in arrival
     * order.
     */
    static short[] actorCountsB;
    static Actor[][] actorListsB;
    /**
     * Topmost screen row already covered by nearer road; farther slices draw only above it.
     */
    static int lastBottomY;
    /**
     * coinX, cooldownTable and coinY give each slice's left screen x, road width and bottom screen
     * y; index ii+1 is the next farther slice.
     */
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
    /**
     * Camera presets for height, distance and angle, indexed by player.viewIndex.
     */
    static int[] batFrame;
    static int mainSpriteIndex;
    /**
     * Queued by drawScene on every frame, even when hideSprites is set.
     */
    static Actor player;
    static Actor enemyA;
    static boolean autoFire;
    /**
     * Set to 16384, four seconds, after every respawn.
     */
    static int scaleFactor;
    static Actor bossLevelActor;
    static int bulletCount;
    static Actor enemyC;
    static Actor bossPlayer;
    static Actor ammoEntity;
    static Actor[] dynamicActors;
    static int comboCount;
    /**
     * Milliseconds raced in modes 3, 4 and 5, counted only before the finish and while the player
     * has a view.
     */
    static int bonusPoints;
    static int bestTime;
    static int recordB;
    static String playerName;
    static int recordC;
    /**
     * Added to raceTime once, converted to milliseconds, when a mode 3 race finishes.
     */
    static long elapsedMillis;
    static int chargeA;
    static int chargeB;
    static int chargeC;
    static int bannerTimer;
    /**
     * Stops dynamicActors and the stage overlays from being queued or drawn, but not the player.
     */
    static boolean crashing;
    static int ambientLight;
    static int baseSpeed2;
    static int maxGear;
    static boolean finished;
    /**
     * Five pairs read by drawScene: [0] is an angle masked to 0..2047, and [1] is added to the
     * streak length.
     */
    static int[][] randomOffsets;
    static int segmentStep;
    static boolean cheatMode;
    static int animTimer;
    static boolean showPending;
    static boolean flagB;
    static int[] envelopeSums;
    /**
     * Scratch buffer that formatNumber fills right to left; after a call only numStart up to
     * numEnd-1 holds the formatted text.
     */
    static final byte[] nameBytes;
    static int numStart;
    static int numEnd;
    static boolean isFinished;
    /**
     * Ascending payout levels; a combo is paid at the first level not below its points, or at the
     * last level.
     */
    static final int[] checkpointDistances;
    static int lastHealth;
    static int musicTimer;
    static int sfxTimer;
    static final int[] charCodes;
    /**
     * One flag per sprite id, set by markSprite during game loading and consumed in game step 14.
     */
    static boolean[] loadedFlags;
    static int shakeLength;
    static int shakeTicks;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeMagnitude;
    /**
     * cameraRoll and originY hold the translation already applied to graphics, so the next
     * translate can be given as a difference.
     */
    static int cameraRoll;
    static int originY;
    /**
     * Three ints per waypoint: a short, a byte and a short, in the order they are read.
     */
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
    /**
     * 0 makes state 54 skip its prompt and go straight to state 55.
     */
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
    /**
     * Keeps the mode 3 penalty from being added again on every frame after the finish.
     */
    static boolean bonusFlag;
    static final int[] levelThresholds;
    static final int[] comboLimits;
    static final int[][] speedByMode;
    static final int[][] incrementByMode;
    static final int[][] specialSpeedTable;
    static final int[][] bonusSpeedTable;
    static final int[][] unlockThresholds;
    /**
     * Base index into unlocks for each event; the slot at base + 1 is granted by the first mode 5
     * win of that event.
     */
    static final int[] sortOrder;
    static byte[][] unlockFlags;
    static byte[] soundFlags;
    /** A 240 by 16 block of half-transparent black that renderDim draws down the screen. */
    static Image dimRows;
    static byte[] milestoneFlags;
    static byte[][] scoreFlags;
    /**
     * Result table; row 9 column 1 receives the doubled mode 5 reward.
     */
    static int[][] eventQueue;
    static int chainCount;
    static int chainStep;
    static int clearCount;
    static boolean showTimerFlag;
    static int[][] queueTable;
    /**
     * A value of 0 adds the notice line to menu backgrounds.
     */
    public static int versionCode;

    static int groundNearColor;
    static int scoreBonus;
    static int lapIndex;
    static 			int				clipScrollY;
    static 			int				clipHeight;
    /**
     * Time left of a blend toward the camera preset of the current view; the blend divides by
     * 6144, so 6144 means the full starting offset remains.
     */
    static int cameraTransition;
    static int cameraTilt;
    static int eventParam;
    static int stepSize;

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
        isHidden = false;
        started = false;
        animFrame = 0;
        elapsedMs = 0;
        lastFrameTime = 0L;
        drawStartTime = 0L;
        totalTime = 0L;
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
        // Sized from cacheSize and Config.achievementTable, so cacheSize has to be assigned earlier in
        // this block, as it is.
        soundFlags = new byte[cacheSize];
        milestoneFlags = new byte[Config.achievementTable.length];
        scoreFlags = new byte[9][4];
        versionCode = 0;
    }

    /** 构造函数，初始化游戏屏幕 */
    GameScreen() {
        // Passing false lets key events reach keyPressed and keyReleased instead of being
        // suppressed by GameCanvas.
        super(false);
        // Both key arrays hold 20 slots, which covers every index keyToIndex can return, 0 to 19.
        frameKeys = new byte[20];
        liveKeys = new byte[20];
        // setScreen stores the old screen in previousScreen, so previousScreen is reset to -1
        // right after it to mark that no previous screen exists.
        setScreen(1);
        previousScreen = -1;
        nextScreen = -1;
        resumeScreen = -1;
        stateStep = 0;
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
        // pauseAudio sets isHidden.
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
        // Audio errors are swallowed, so the pause always reaches the isHidden assignment.
        try {
            if (Resources.isPlaying(0)) {
                Resources.stopSound(0);
            }
            Resources.release(0);
        } catch (Exception e) {
        }
        isHidden = true;
    }

    /** 恢复音频播放 */
    private static void resumeAudio() {
        // resumePending makes the next renderFrame set justResumed for one frame.
        needsRedraw = true;
        resumePending = true;
        clearKeyState();
        // Restarting the frame clock here makes the first frame after resuming measure from now,
        // not from the moment of pausing.
        lastFrameTime = System.currentTimeMillis();
        try {
            // Screens 15, 16 and 17 restart channel 0; screens 47 and above stop it if it is
            // playing; all other screens leave it alone.
            if (currentScreen != 15 && currentScreen != 16 && currentScreen != 17) {
                if (currentScreen >= 47 && Resources.isPlaying(0)) {
                    Resources.stopSound(0);
                }
            } else {
                isHidden = false;
                Resources.playSound(0, 0, 1);
            }
        } catch (Exception e) {
        }
        // Cleared on every path, including after an audio exception, so the run loop always
        // resumes drawing.
        isHidden = false;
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
                if (isHidden) {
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
                    Resources.prepareSound(0, 0);
                    Resources.playSound(0, 0, 1);
                    if (Resources.interrupted) {
                        Resources.interrupted = false;
                    }
                    showPending = false;
                }
                // Checked again because hideNotify runs on the platform's event thread and may
                // have set isHidden since the check above.
                if (!isHidden) {
                    drawStartTime = System.currentTimeMillis();
                    // Drawing goes to the GameCanvas off-screen buffer and appears only after
                    // flushGraphics.
                    renderFrame(this.getGraphics());
                    drawEndTime = System.currentTimeMillis();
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
        Resources.stopSound(0);
        try {
            Resources.release(0);
        } catch (Throwable t) {
        }
        clearImages(false);
        GloftASP4.instance.destroyApp(true);
    }
    
    // 计算帧间隔并绘制一帧
    private static void renderFrame(Graphics g) {
        // Does nothing until run has set started.
        if (!started) {
            return;
        }

        justResumed = resumePending;
        resumePending = false;
        startTime = System.currentTimeMillis();
        // Example: frames at 1000 and 1040 ms give 40; after a 2-second stall the step is cut to
        // 819.
        elapsedMs = (int)(startTime - lastFrameTime);
        lastFrameTime = startTime;
        if (elapsedMs > 819) {
            elapsedMs = 819;
        }
        totalTime += elapsedMs;
        animFrame++;
        try {
            graphics = g;
            // updateScreen reads frameKeys, the key snapshot taken at the end of the previous
            // frame.
            updateState();

            // The clip is reset to 240 by 320, so the time overlay can use the full area whatever
            // clip updateScreen left behind.
            g.setClip(0, 0, 240, 320);

            drawTimeLeft();
            updateTimeLeft();
        } catch (Exception e) {
        }

        // Forces a collection when fewer than 50000 bytes are free.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        // Keys advance after drawing, so key events that arrive during this frame show up in the
        // next frame's snapshot.
        advanceKeys();
        // screenEntered takes the value set by any setScreen during this frame, then screenChanged
        // is cleared, so the flag lasts exactly one following frame.
        screenEntered = screenChanged;
        screenChanged = false;
    }
    
    /**
     * 处理按键按下事件
     * 记录按键状态并更新相关标志位
     * @param key 按下的按键代码
     */
    protected final void keyPressed(int key) {
        synchronized (GameScreen.class) {
            // All unmapped keys share slot 0.
            byte keyIndex = keyToIndex(key);
            // A repeat press of a key already held is ignored, so its hold count is kept.
            if (liveKeys[keyIndex] > 0) {
                return;
            }
            // Every other held key is marked released, so only one key counts as held at a time;
            // the next advanceKeys shows those keys as negative and then clears them.
            for (int i = 0; i < 20; i++) {
                if (liveKeys[i] > 0 && keyIndex != i) {
                    liveKeys[i] *= -1;
                }
            }
            // A fresh press starts at 1 and becomes 2 on the first advance.
            liveKeys[keyIndex] = 1;
        }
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
        synchronized (GameScreen.class) {
            if (liveKeys[keyIndex] > 0) {
                liveKeys[keyIndex] *= -1;
            }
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
    private static synchronized void advanceKeys() {
        // Example: a press stores 1, and the next three frames see 1, 2 and 3 in frameKeys; a
        // release then stores -4, the following frame sees -4, and the slot becomes 0.
        for (int i = 0; i < 20; i++) {
            frameKeys[i] = liveKeys[i];
            if (liveKeys[i] != 0) {
                if (liveKeys[i] < 0) {
                    liveKeys[i] = 0;
                } else if (liveKeys[i] < 126) {
                    liveKeys[i]++;
                    // Slots 18 and 19 are one-shot: they are negated after the increment, so
                    // frameKeys shows 1 for one frame and -2 for the next, and then the slot
                    // clears.
                    if (i >= 18) {
                        liveKeys[i] *= -1;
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
            frameKeys[i] = 0;
            liveKeys[i] = 0;
        }
    }
    
    // 设置屏幕状态
    private static void setScreen(int screen) {
        // Only one previous screen is remembered, so two calls in a row lose the older one.
        previousScreen = currentScreen;
        currentScreen = screen;
        stateStep = 0;
        needsRedraw = true;
        // screenChanged makes screenEntered true through the next frame; see renderFrame.
        screenChanged = true;
        // Screens 12 and 40 always start with stepCounter and menuStep at zero.
        if (currentScreen == 12 || currentScreen == 40) {
            stepCounter = 0;
            menuStep = 0;
        }
    }
    
    // 切换屏幕并记录之后要返回的屏幕
    static void setScreenStage(int screen, int stage) {
        // setScreen does not touch nextScreen, so the value set here survives until restoreStage
        // uses it.
        setScreen(screen);
        nextScreen = stage;
    }
    
    // 切换到记录的返回屏幕
    private static void restoreStage() {
        // If setScreenStage was never called, nextScreen is still -1 from the constructor, and
        // switching to it ends the run loop.
        setScreen(nextScreen);
    }
    
    // 返回上一个屏幕
    private static void restorePreviousScreen() {
        // After this call previousScreen holds the screen just left, so two calls toggle between
        // two screens.
        setScreen(previousScreen);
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
        // Sprite.pixelBuffer refers to the same array as pixelBuffer, so writes through either
        // one are seen by both.
        Sprite.pixelBuffer = pixelBuffer;
        // stageParams and stageLinks must exist before resetGame runs at the end, because it
        // writes both.
        stageParams = new byte[6];
        stageLinks = new byte[cacheSize][9];
        stats = new int[22];
        initMenus();
        bounds = new int[5];
        languageIndex = -1;
        // The -1 above is overwritten at once by record byte 2.
        languageIndex = getRecordByte(2);
        Resources.setVolume(9, 100);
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
        metricUnits = true;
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
                activeSprites[3].drawText(barGraphics, Resources.getText(bannerTextId), 95, 13, 3);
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

    /** No banner shows: stepMessage does nothing until startMessage arms it again. */
    private static void startMessage_reset() {
        bannerStep = -1;
        bannerPosition = 0;
    }

    /** Drawing that must reach the screen inside one frame starts with the full screen as clip. */
    private static void beginFrame() {
        graphics.setClip(0, 0, 240, 320);
    }

    /** Shows what has been drawn since beginFrame at once, before the frame ends. */
    private static void endFrame() {
        GloftASP4.cache.flushGraphics();
    }

    // 在指定位置绘制缓存图像
    private static void drawImageAt(int x, int y) {
        // Anchor 0 is treated as top-left, so x and y set the upper-left corner; this uses the
        // static graphics, so it only works after renderFrame has set it.
        graphics.drawImage(backBuffer, x, y, 0);
    }

    /*
     * Keeps the game's shared static state and the helpers that read level data, prepare and draw
     * sprite frames, format and wrap text, and turn gameplay events into score, energy and spawns.
     * loadLevel reads per-channel note, length and envelope tables through Resources, then
     * computeEnvelopeSums totals the largest envelope value of each column across channels.
     * buildSprite flattens a sprite frame's modules into one ARGB image that drawSprite later scales
     * and blits through the shared pixelBuffer. onEvent and onPlayerEvent route event codes to
     * applyReward, which updates energy, speedMeter, totalPoints, scoreCounts and eventFlags.
     * updateTimers reads those values to decide when pickups, rivals and hazards spawn. Most rates and
     * scales are 4.12 fixed point, with 4096 meaning 1.0.
     */

	private static void loadLevel(int level) throws Exception {
		Resources.seek(level);
		// Index 0 is never read from the stream and stays 0; only indices 1 to 4 are filled.
		header = new byte[5];
		for (int i = 1; i < header.length; i++)
			header[i] = (byte) Resources.readByte();

		instrumentIds = new int[9];
		channelVolumes = new int[instrumentIds.length];
		channelNoteCounts = new byte[instrumentIds.length];
		bonusTable = new int[instrumentIds.length][];
		channelDurations = new byte[instrumentIds.length][];
		animFrames = new byte[instrumentIds.length][][];
		for (int i = 0; i < instrumentIds.length; i++) {
			instrumentIds[i] = Resources.readShort();
			channelVolumes[i] = Resources.readByte();
			channelNoteCounts[i] = (byte) Resources.readByte();
			// A channel's note count must be 1 to 127: zero makes the write to notes[i][0] fail,
			// and the byte cast turns larger counts negative, which fails the allocation.
			bonusTable[i] = new int[channelNoteCounts[i]];
			animFrames[i] = new byte[channelNoteCounts[i]][header.length];
			channelDurations[i] = new byte[channelNoteCounts[i]];
			// Note 0 is a plain short with no length or envelope, so its envelope row stays all
			// zero.
			bonusTable[i][0] = Resources.readShort();
			for (int j = 1; j < channelNoteCounts[i]; j++) {
				int t = Resources.readShort();
				bonusTable[i][j] = t & 4095;
				channelDurations[i][j] = (byte) Resources.readByte();
				animFrames[i][j][0] = (byte) Resources.readByte();
				// upper 4 bits hold the sign of each envelope value
				t >>= 12;
				// Holds four 4-bit magnitudes, nibble k-1 for column k, with the sign taken from
				// bit k-1 of t; e.g. r=0x0321 and t=2 give 1, -2, 3, 0.
				int r = Resources.readShort();
				for (int k = 1; k < header.length; k++) {
					animFrames[i][j][k] = (byte) (r >> (k - 1) * 4 & 15);
					if ((t >> (k - 1) & 1) != 0)
						animFrames[i][j][k] = (byte) -animFrames[i][j][k];
				}
			}
		}

		// Allocated fresh here so the += in computeEnvelopeSums starts from zero instead of adding
		// onto a previous level's totals.
		envelopeSums = new int[header.length];
		computeEnvelopeSums();
	}

	/**
	 * For each column 1 to 4, adds each channel's largest value in that column; because note 0's
	 * row is all zero, each channel adds at least 0, e.g. values {0, -3, 2} add 2.
	 */
	private static void computeEnvelopeSums() {
		for (int i = 1; i < header.length; i++) {
			for (int j = 0; j < instrumentIds.length; j++) {
				byte m = animFrames[j][0][i];
				for (int k = 1; k < channelNoteCounts[j]; k++)
					if (m < animFrames[j][k][i])
						m = animFrames[j][k][i];
				envelopeSums[i] += m;
			}
		}
	}

	/**
	 * Multiplies value by 1 + scale/4096, or by 1 - scale/4096 for index 3; value 1000 with scale
	 * 2048 gives 1500, or 500 at index 3. value * scale must fit in an int.
	 */
	private static int scaleValue(int value, int index, int[] scales) {
		int scale = scales[index];
		if (index == 3)
			scale = -scale;
		return value + (value * scale >> 12);
	}

	/**
	 * All four attributes grow by scales[1]; power shrinks by scales[3] through the sign flip in
	 * scaleValue.
	 */
	private static void scalePlayer(Actor player, int[] scales) {
		for (int i = 0; i < 4; i++)
			player.attributes[i] = scaleValue(player.attributes[i], 1, scales);
		player.power = scaleValue(player.power, 3, scales);
	}

	private static void buildSprite(int i, int spriteId, int frameId) {
		Sprite sprite = sprites[spriteId];
		int[] bounds = new int[4];
		sprite.computeBounds(bounds, frameId, 0, 0, 0, 0, 0);

		// bounds holds left, top, right and bottom, so pm and pn are the frame's origin offset and
		// pj and pk its size in pixels.
		int pm = bounds[0];
		int pn = bounds[1];
		int pj = bounds[2] - bounds[0];
		int pk = bounds[3] - bounds[1];

		// Collect data for current frame ...
		byte ibnd = sprite.frameModuleCounts[frameId];
		// Each module takes four bytes in frameModules (module index, x, y, flip flags), so the
		// frame's module offset is multiplied by 4.
		int ishift = sprite.frameModuleOffsets[frameId] << 2;

		// Create temporary sprite points
		System.gc();
		int[] imgbuffer = new int[pj * pk];
		for (byte ibnd1 = 0; ibnd1 < ibnd; ibnd1++) {
			byte iclipsrc = sprite.frameModules[ishift++];
			// Module positions are made relative to the frame's top-left so they index straight
			// into imgbuffer.
			int ipointx = sprite.frameModules[ishift++] - pm;
			int ipointy = sprite.frameModules[ishift++] - pn;
			byte ibndref = sprite.frameModules[ishift++];

			// Get clipping size
			byte iclipsizew = sprite.moduleWidths[iclipsrc];
			byte iclipsizeh = sprite.moduleHeights[iclipsrc];
			boolean flipx = (ibndref & 1) != 0;
			boolean flipy = (ibndref & 2) != 0;

			// Get buffer data
			if (sprite.pixelData != null)
				sprite.decodeModule(iclipsrc, 0);
			else if (sprite.argbFrames != null && sprite.argbFrames[sprite.palette] != null && sprite.argbFrames[sprite.palette][iclipsrc] != null)
				shiftRgbRows(sprite.images[sprite.palette][iclipsrc], pixelBuffer, 0, iclipsizew, 0, 0, iclipsizew, iclipsizeh);

			// Copy lock stepping
			int ibuffercur = 0;
			byte iu = 0;
			byte iends = iclipsizeh;
			byte iunit = 1;
			// For a vertical flip, source rows are still read in order but written from the bottom
			// row upward.
			if (flipy) {
				iu = (byte) (iclipsizeh - 1);
				iends = -1;
				iunit = -1;
			}

			for (; iu != iends; iu += iunit) {
				int icur = (ipointy + iu) * pj + ipointx;

				// Copy line
				if (!flipx) {
					int iw = iclipsizew;
					while (iw-- > 0) {
						// Pixels with zero alpha are skipped, so later modules only cover earlier
						// ones where they are opaque.
						if ((pixelBuffer[ibuffercur] & 0xFF000000) != 0)
							imgbuffer[icur] = pixelBuffer[ibuffercur];
						ibuffercur++;
						icur++;
					}
				}
				else {
					// Jumps to the last pixel of the source row to read it backwards; the ++ after
					// the loop completes an advance of exactly one row width.
					ibuffercur += iclipsizew - 1;
					for (int iw = 0; iw < iclipsizew; iw++) {
						if ((pixelBuffer[ibuffercur - iw] & 0xFF000000) != 0)
							imgbuffer[icur] = pixelBuffer[ibuffercur - iw];
						icur++;
					}
					ibuffercur++;
				}
			}
		}

		// Store this sprite and width/height
		frameOffsets[i] = imgbuffer;
		// Width, height and origin are stored as bytes, so values outside -128 to 127 wrap.
		pieceShapes[i] = new byte[4];
		pieceShapes[i][0] = (byte) pj; // width
		pieceShapes[i][1] = (byte) pk; // height
		pieceShapes[i][2] = (byte) pm; // origin X
		pieceShapes[i][3] = (byte) pn; // origin Y
	}

	/**
	 * j is a 4.12 scale capped at 8192 (2x). Each output pixel samples its nearest source pixel
	 * around the frame centre: width 20 at j=2048 draws 10 columns, with source column 2*(u-5)+10,
	 * so u=0 reads 0 and u=9 reads 18. Clamping keeps rounding inside the source. Flag bit 1
	 * mirrors horizontally and bit 2 vertically by writing destination columns or rows in reverse.
	 */
	static void drawSprite(int i, int j, int x, int y, int flags) {
		int[] im = frameOffsets[i];
		int ui = j;
		if (ui > 8192)
			ui = 8192;
		int pj = pieceShapes[i][0];
		int pk = pieceShapes[i][1];
		int pm = pieceShapes[i][2];
		int pn = pieceShapes[i][3];
		int pj2 = pj * ui >> 12;
		int pk2 = pk * ui >> 12;
		int pm2 = pm * ui >> 12;
		int pn2 = pn * ui >> 12;
		int u0;
		int uu;
		if ((flags & 1) == 0) { // forward
			u0 = 0;
			uu = 1;
		}
		else { // reverse
			u0 = pj2 - 1;
			uu = -1;
		}
		int v0;
		int vv;
		if ((flags & 2) == 0) { // forward
			v0 = 0;
			vv = 1;
		}
		else { // reverse
			v0 = pk2 - 1;
			vv = -1;
		}
		int iyu = v0; // Target V
		for (int v = 0; v < pk2; v++) {
			int ixu = u0; // Target U
			for (int u = 0; u < pj2; u++) {
				int iu = (u - (pj2 >> 1) << 12) / ui + (pj >> 1);
				int iv = (v - (pk2 >> 1) << 12) / ui + (pk >> 1);
				if (iu < 0)
					iu = 0;
				if (iu >= pj)
					iu = pj - 1;
				if (iv < 0)
					iv = 0;
				if (iv >= pk)
					iv = pk - 1;
				pixelBuffer[ixu + iyu * pj2] = im[iu + iv * pj];
				ixu += uu;
			}
			iyu += vv;
		}
		// The origin offset is scaled too, so the frame grows or shrinks around its anchor point.
		x += pm2;
		y += pn2;
		try {
			graphics.drawRGB(pixelBuffer, 0, pj2, x, y, pj2, pk2, true);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Sets the alpha of every non-transparent pixel to the low 8 bits of percent, e.g. 128 turns
	 * 0xFF102030 into 0x80102030; fully transparent pixels stay transparent, and the cached frame
	 * is changed for good.
	 */
	private static void tintSprite(int index, int percent) {
		int[] sprite = frameOffsets[index];
		int l = sprite.length - 1;
		int p = percent & 255;
		for (int i = l; i >= 0; i--)
			if ((sprite[i] & 0xFF000000) != 0)
				sprite[i] = (sprite[i] & 16777215) | p << 24;
	}

	private static void fillClippedRect(int x, int y, int w, int h) {
		int clipX = graphics.getClipX();
		int clipX2 = clipX + graphics.getClipWidth();
		int clipY = graphics.getClipY();
		int clipY2 = clipY + graphics.getClipHeight();

		// Returns early when the rectangle lies wholly outside the clip; otherwise each edge is
		// trimmed, e.g. clip X 0 to 176 with x=-10 and w=30 becomes x=0 and w=20.
		if (x >= clipX2 || x + w < clipX || y >= clipY2 || y + h < clipY)
			return;
		if (x < clipX) {
			w -= clipX - x;
			x = clipX;
		}
		if (x + w >= clipX2)
			w -= x + w - clipX2;
		if (y < clipY) {
			h -= clipY - y;
			y = clipY;
		}
		if (y + h >= clipY2)
			h -= y + h - clipY2;

		graphics.fillRect(x, y, w, h);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Writes right to left into nameBytes: the unit string and a space, then digits, a '.' after
	 * decimalPoints digits, and a space every three digits for units 218 and 110. -12345 with 2
	 * decimals gives "-123.45"; 5 with 1 decimal gives ".5" with no leading zero. decimalPoints 0
	 * never adds a point, and when the buffer fills up the higher digits are dropped.
	 */
	private static void formatNumber(int value, int unitId, int decimalPoints) {
		byte byte2 = 0;
		if (value < 0) {
			value = -value;
			byte2 = 1;
		}
		int index = nameBytes.length - 1;

		if (unitId >= 0) {
			byte[] unit = Resources.getTextBytes(unitId);
			int length = unit.length;
			index -= length;
			System.arraycopy(unit, 0, nameBytes, index + 1, length);
			nameBytes[index--] = 32;
		}

		int digit = 0;
		do {
			digit++;
			nameBytes[index--] = (byte) (value % 10 + 48);
			value /= 10;
			if (decimalPoints == digit)
				nameBytes[index--] = 46;
			if (value > 0 && (unitId == 218 || unitId == 110) && digit % 3 == 0)
				nameBytes[index--] = 32;
		} while (index >= 0 && value > 0);

		if (byte2 != 0 && index >= 0)
			nameBytes[index--] = 45;

		numStart = index + 1;
		numEnd = nameBytes.length;
	}

	private static int drawNumber(int value, int unitId, int decimalPoints, int fontId, int x, int y, int render) {
		formatNumber(value, unitId, decimalPoints);
		// Publishes the bounds of the formatted slice in Sprite.rangeStart and rangeEnd only while
		// drawing, then restores -1.
		Sprite.rangeStart = numStart;
		Sprite.rangeEnd = numEnd;
		drawBytesString(nameBytes, fontId, x, y, render);
		Sprite.rangeStart = -1;
		Sprite.rangeEnd = -1;
		return Sprite.lastWidth;
	}

	/**
	 * Returns the index where the line starting at index should break. Words are measured whole
	 * and spaces add glyphMetrics[3]. When the text runs out or hits a newline, it returns that
	 * position if everything fit. Otherwise it returns the space after the last word that fit. A
	 * first word that is too long on its own is never split; the break falls at its end. If width
	 * is 0 or less, index itself is returned.
	 */
	private static int wrapLine(final String str, final int fontId, final int index, final int width) {
		int i = index;
		final int max = str.length();
		int curW = 0;
		int wordBegin = index;
		int wordEnd = i;
		boolean inWord = true;

		while (curW < width) { // Keep looking, until we reach the end of the line
			if (i == max || str.charAt(i) == '\n') { // End of the string or line
				// Check if we ended in a word, if so add the word length
				if (inWord) {
					activeSprites[fontId].measure(str, wordBegin, i);
					curW += Sprite.lastWidth;
				}
				return (curW < width || wordEnd == index) ? i : wordEnd;
			}
			if (inWord) { // Inside a word
				if (str.charAt(i) == ' ') { // End of word
					activeSprites[fontId].measure(str, wordBegin, i);
					curW += Sprite.lastWidth;
					if (curW >= width)
						return (wordEnd == index) ? i : wordEnd;
					wordEnd = i;
					inWord = false;
				}
				else
					i++;
			}
			else { // Looking for a word start
				if (str.charAt(i) != ' ') { // Found a word
					wordBegin = i;
					inWord = true;
				}
				else {
					curW += activeSprites[fontId].metrics[3];
					i++;
				}
			}
		}
		return wordEnd;
	}

	/**
	 * Round-trips through UTF-8 and returns null if either conversion throws.
	 */
	private static byte[] wrapBytes(final byte[] bytes, final int fontId, final int width) {
		byte[] wrapStr = null;
		try {
			String str = new String(bytes, "UTF-8");
			str = wrapString(str, fontId, width);
			wrapStr = str.getBytes("UTF-8");
		}
		catch (Exception e) {
		}
		return wrapStr;
	}

	/**
	 * Each break replaces one space or newline with '\n', so the length never changes and indices
	 * found in str stay valid in newLine. When wrapLine makes no progress on a character that is
	 * not a newline, the rest is left unwrapped and the loop ends.
	 */
	private static String wrapString(final String str, final int fontId, final int width) {
		final int max = str.length();
		String newLine = new String(str);

		int offset = 0;
		while (offset < max) {
			int loffset = wrapLine(str, fontId, offset, width);
			if (loffset == offset)
				if (str.charAt(loffset) != '\n')
					loffset = max;
			if (loffset < max) {
				newLine = new StringBuffer().append(newLine.substring(0, loffset)).append('\n').append(newLine.substring(loffset + 1)).toString();
			}
			offset = loffset + 1;
		}
		return newLine;
	}

	private static void drawStringById(final int stringId, final int fontId, final int x, final int y, final int render) {
		activeSprites[fontId].drawString(graphics, Resources.getText(stringId), x, y, render, false);
	}

	private static void drawStringByIdStyled(final int stringId, final int fontId, final int x, final int y, final int render, final boolean style) {
		activeSprites[fontId].drawString(graphics, Resources.getText(stringId), x, y, render, style);
	}

	private static void drawString(final String string, final int fontId, final int x, final int y, final int render) {
		activeSprites[fontId].drawString(graphics, string, x, y, render, false);
	}

	private static void drawStyledString(final String string, final int fontId, final int x, final int y, final int render, final boolean bold) {
		activeSprites[fontId].drawString(graphics, string, x, y, render, bold);
	}

	private static void drawBytesString(final byte[] bytes, final int fontId, final int x, final int y, final int render) {
		try {
			activeSprites[fontId].drawString(graphics, new String(bytes, "UTF-8"), x, y, render, false);
		}
		catch (final Exception e) {
		}
	}

	private static void drawBytesStringStyled(final byte[] bytes, final int fontId, final int x, final int y, final int render, final boolean bold) {
		try {
			activeSprites[fontId].drawString(graphics, new String(bytes, "UTF-8"), x, y, render, bold);
		}
		catch (final Exception e) {
		}
	}

	/**
	 * Returns whatever drawText returns, or 0 when decoding the bytes fails.
	 */
	private static int measureBytes(final byte[] bytes, final int fontId, final int x, final int y, final int render) {
		try {
			return activeSprites[fontId].drawText(graphics, new String(bytes, "UTF-8"), x, y, render);
		}
		catch (final Exception e) {
		}
		return 0;
	}

	private static int measureString(final String string, final int fontId, final int x, final int y, final int render) {
		return activeSprites[fontId].drawText(graphics, string, x, y, render);
	}

	/**
	 * Starts the crash (state 48) when the player leaves the road, once until the crash ends and
	 * clears crashing: it saves the current speed and stops the car.
	 */
	static void triggerCrash() {
		if (!crashing) {
			cameraLateral = player.speed;
			crashing = true;
			baseSpeed = 0;
			ambientLight = 14336;
			Actor.reset();
			player.comboLevel = 1;
			setScreen(48);
		}
	}

	/**
	 * Looks up the reward value and adds energyGain unclamped (onEvent clamps it to 250).
	 * speedGain is scaled by speedFactor in 4.12, so 512 at speedFactor 2048 adds 256. In mode 4,
	 * a player-caused reward is taken away from cash, never below zero. Otherwise a bonus
	 * goes to bonusPoints, and a normal reward while enemyC is active is credited twice, e.g. 100
	 * adds 200 to cash.
	 */
	private static void applyReward(final boolean fromPlayer, int rewardIndex, int energyGain, int speedGain, int statIndex, int countIndex, boolean bonus) {
		int reward = checkpointDistances[rewardIndex];
		energy += energyGain;
		baseSpeed += speedGain * gravity >> 12;
		if (baseSpeed > 4096)
			baseSpeed = 4096;
		flags |= 0x80000;
		if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
			flags |= 4;
		if (gameMode == 4 && fromPlayer) {
			if (reward > cash)
				reward = cash;
			cash -= reward;
			flags |= 0x40;
			stats[statIndex] -= reward;
			if (countIndex >= 0)
				stats[countIndex]++;
		}
		else {
			final boolean rivalActive = enemyC.active;
			if (bonus) {
				distanceTravelled += reward;
				airTime++;
				fadeDir = 8192;
			}
			else {
				if (rivalActive) {
					cash += reward;
					stats[13] += reward;
				}
				flags |= 0x40;
			}
			cash += reward;
			stats[statIndex] += reward;
			if (countIndex >= 0)
				stats[countIndex]++;
		}
	}

	/**
	 * Wrapping at 1 means only slot 0 is ever used, so a new popup replaces the one showing.
	 */
	static void addPopup(int rewardIndex, boolean flag) {
		progressBuf[baseY] = rewardIndex;
		highScores[baseY] = 4096;
		lockedFlags[baseY] = flag;
		baseY++;
		if (baseY == 1)
			baseY = 0;
	}

	static void drawPopups(int x, int y) {
		for (int i = 0; i < 1; i++) {
			if (highScores[0] > 0) {
				// text rises while the popup fades out
				int rise = (4096 - highScores[0]) * 30 / 4096;
				activeSprites[3].palette = 0;
				drawString(new StringBuffer().append("+").append(checkpointDistances[progressBuf[0]]).toString(), 3, x, y - rise, 17);
				highScores[0] -= deltaTime;
			}
		}
	}

	static void onEvent(final int e) {
		switch (e) {
			case 0:
				applyReward(false, 2, 2, 10, 5, 6, false);
				break;
			case 1:
				applyReward(false, 3, 3, 20, 7, 8, false);
				break;
			case 2:
				applyReward(true, 1, 2, 25, 13, -1, false);
				break;
			case 3:
				if (player.jumpHeight > 227555)
					applyReward(false, 3, 3, 512, 11, 12, false);
				break;
			case 4:
				applyReward(false, 3, 1, 16, 9, 10, false);
				break;
			case 5:
				// A jump height between 170666 and 341333 maps to 0 to 4096. For example, 256000
				// gives 2048, so bonusRewardIndex is 4+3=7, energy gain is 6 and speed gain is
				// 768.
				if (gameMode != 4 && player.jumpHeight > 170666) {
					int speed;
					if (player.jumpHeight >= 341333)
						speed = 4096;
					else
						speed = (player.jumpHeight - 170666 << 12) / 170667;
					celebrationIndex = 4 + (Math.min(Math.max(speed, 0), 4096) * 6 >> 12);
					applyReward(true, celebrationIndex, 2 + (Math.min(Math.max(speed, 0), 4096) * 8 >> 12),
							512 + (Math.min(Math.max(speed, 0), 4096) * 512 >> 12), 13, -1, false);
					splashShown = true;
					keyLock = 0;
					jumpCardTimer = 16384;
					setScreen(49);
				}
				break;
			case 6:
				applyReward(true, 4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				applyReward(true, 3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 9:
			case 10:
			case 14:
				applyReward(e != 14, 5, 5, 256, 3, 4, true);
				break;
			case 11:
				applyReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 13:
				applyReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 15:
				// Returns before the clamps and message update, so in gears 2 and above this event
				// has no effect.
				if (player.gear >= 2)
					return;
				// Remaining distance times 1024/100: course 500, distance 400 and offset 0 give
				// 1024.
				distanceFeet = mapWidth - player.distance + baseSpeed2;
				distanceFeet <<= 10;
				distanceFeet /= 100;
				break;
			// Sets jumpBonus and then falls through into the event-16 reward.
			case 20:
				finished = true;
			case 16:
				applyReward(false, 8, 15, 1536, 1, 2, true);
				break;
			case 17:
				applyReward(true, 9, 20, 2048, 1, 2, true);
				break;
			case 18:
				applyReward(false, 9, 20, 1536, 1, 2, true);
				break;
			case 19:
				applyReward(true, 8, 15, 768, 1, 2, true);
				break;
			default:
				break;
		}
		if (energy > 250)
			energy = 250;
		if (baseSpeed > 4096)
			baseSpeed = 4096;
		// A new message replaces the current one only when none is showing or its id is at least
		// as high; bit 0x80 marks that a showing message was replaced. Modes 2 and 3 never show
		// messages.
		if ((alarmTimer <= 0 || e + 75 >= nextAlarm) && gameMode != 3 && gameMode != 2) {
			if (alarmTimer > 0)
				flags |= 0x80;
			flags |= 1;
			nextAlarm = e + 75;
			alarmTimer = 16384;
		}
	}

	static void enableFocus() {
		brakeTimer = 12288;
		hasFocus = true;
	}

	/**
	 * Kinds 1 and 3 both count as kills, and bit 0x10 is set for every actor passed in.
	 */
	private static void countKill(final Actor a) {
		if (a.kind == 3)
			kills++;
		else if (a.kind == 1)
			kills++;
		flags |= 0x10;
	}

	/**
	 * In mode 4, each kind is sent to its own events, so the mode-1 kill count is skipped there.
	 * With a nonzero is_trick, kind 1 picks event 8 or 9 by comboLevel only when is_trick is 3.
	 */
	static void onPlayerEvent(final Actor a, final int is_trick) {
		if (is_trick == 0) {
			if (gameMode == 4) {
				if (a.kind == 3)
					onEvent(17);
				else if (a.variant == 0)
					onEvent(20);
				else
					onEvent(19);
				return;
			}
			if (gameMode == 1)
				countKill(a);
			if (a.kind == 3)
				onEvent(17);
			else if (a.kind == 1)
				onEvent(16);
		}
		else if (a.kind == 2) {
			if (gameMode == 4)
				onEvent(12);
			else
				onEvent(7);
		}
		else if (a.kind == 1) {
			if (gameMode == 4)
				if (a.variant == 0)
					onEvent(14);
				else
					onEvent(13);
			else if (is_trick == 3)
				if (player.comboLevel > 1)
					onEvent(9);
				else
					onEvent(8);
			else
				onEvent(10);
		}
		else if (a.kind == 3)
			onEvent(11);
	}

	private static void updateTimers(final int delta) throws Exception {
		if (gameMode == 5) {
			// In mode 5, checkFrames[3] speeds the hazard timer: with value 1, the 40960 threshold
			// is reached after 20480 of elapsed delta.
			final byte t = stageParams[3];
			if (!bossLevelActor.active) {
				musicTimer += delta;
				if (musicTimer >= 20480) {
					Actor.spawnPickup();
					musicTimer = 0;
				}
			}
			if (!enemyC.active) {
				sfxTimer += delta * (t + 1);
				if (sfxTimer >= 40960) {
					Actor.spawnHazard();
					sfxTimer = 0;
				}
			}
			if (player.gear >= 2 && !bossPlayer.active)
				autoFire = flagR;
			return;
		}
		if (gameMode == 0 || gameMode == 1) {
			// lastHealth tracks last tick's energy, so the spawns at 95 and 172 fire only when
			// energy crosses those lines going up, and again after a drop and rise.
			if (lastHealth > energy)
				lastHealth = energy;
			if (energy >= 95 && lastHealth < 95)
				Actor.spawnPickup();
			if (energy >= 172 && lastHealth < 172)
				Actor.spawnRival();
			if (energy >= 210) {
				if (sfxTimer >= 20480) {
					// Hazards are held back only when the player is in maxGear or above and within
					// 20 of the course end; the timer then stays at its threshold until that no
					// longer holds.
					if (player.gear < maxGear || player.distance <= mapWidth - 20) {
						Actor.spawnHazard();
						sfxTimer = 0;
					}
				}
				else
					sfxTimer += delta;
			}
			if (energy >= 250 && gameMode != 2 && gameMode != 3) {
				// While bossLevel is active the pickup timer keeps resetting, so a pickup spawns
				// only a full 40960 after the boss leaves.
				if (bossLevelActor.active)
					musicTimer = 0;
				else if (musicTimer >= 40960) {
					Actor.spawnPickup();
					musicTimer = 0;
				}
				else
					musicTimer += delta;
			}
			lastHealth = energy;
		}
	}

    /*
     * Reads packed game data from resources and stores it in static tables that the rest of the
     * program shares, then builds derived data such as lane geometry and one-pixel ground row images.
     * Resources acts as one sequential cursor: each loader opens or seeks an entry and then reads
     * fields in exact file order, skipping unwanted records byte for byte so that later fields stay
     * aligned. loadTrack fills the road, lane, object, shape, marker and segment tables that
     * loadObjectSprites and buildGroundRows later use. initFontTables must run before loadFont,
     * because fonts take their glyph table and metrics from it. Most loaders catch every exception and
     * return, which leaves the fields read before the failure in place.
     */
    /**
     * All state is held in static fields, so every loader writes a single shared copy, and a later
     * load of the same kind replaces the earlier one.
     */

    /* Reads a vehicle's data from resource "/7"; returns its id or -1 on failure. */
    private static int loadVehicle(int entry, Actor vehicle) {
        // Stays -1 when reading fails before the id byte is read; a failure after that returns the
        // id with the vehicle only partly filled.
        int id = -1;
        try {
            Resources.open("/7");
            Resources.seek(entry);
            // The vehicle is reset before any field is read, so values from a previous load never
            // mix with new data.
            vehicle.reset(0, 0, 0, 0);
            id = Resources.readByte();
            vehicle.option = Resources.readByte() != 0;
            // Shifting by 12 stores the value as 12-bit fixed point, so a stored 1 becomes 4096.
            vehicle.weight = Resources.readShort() << 12;
            vehicle.handling = Resources.toFixed(Resources.readShort(), 8);
            for (int i = 0; i < 4; i++) {
                int speed = Resources.readShort();
                // km/h to m/s in fixed point
                vehicle.topSpeeds[i] = (speed << 12) * 10 / 36;
            }
            int gearCount = Resources.readByte();
            vehicle.gearSpeeds = new int[gearCount + 1];
            vehicle.gearSpeeds[0] = 0;
            for (int i = 0; i < gearCount; i++) {
                int speed = Resources.readShort();
                // The same conversion as the top speeds: 100 becomes (100 << 12) * 10 / 36 =
                // 113777, about 27.78 * 4096. Gear speeds start at index 1 because index 0 is
                // fixed at 0.
                vehicle.gearSpeeds[i + 1] = (speed << 12) * 10 / 36;
            }
            vehicle.engineParams = new short[12];
            int first = Resources.readByte();
            // Multiplication comes before the shift, so a byte of 50 gives (500 << 12) / 1000 =
            // 2048, which is 0.5 in 12-bit fixed point.
            int firstValue = (first * 10 << 12) / 1000;
            vehicle.engineParams[0] = (short) firstValue;
            int second = Resources.readByte();
            int secondValue = (second * 10 << 12) / 1000;
            vehicle.engineParams[1] = (short) secondValue;
            // The byte is scaled by 100 and also copied into rpmLimit. Index 3 of engineParams is
            // not filled here and stays 0.
            vehicle.engineParams[2] = (short) (Resources.readByte() * 100);
            vehicle.rpmLimit = vehicle.engineParams[2];
            vehicle.engineParams[4] = (short) Resources.readByte();
            vehicle.engineParams[5] = (short) Resources.readByte();
            vehicle.engineParams[6] = (short) Resources.readByte();
            vehicle.engineParams[7] = (short) Resources.readByte();
            vehicle.engineParams[8] = (short) Resources.readByte();
            int ninth = Resources.readByte();
            vehicle.engineParams[9] = (short) (ninth * 10);
            vehicle.engineParams[10] = (short) Resources.readByte();
            vehicle.engineParams[11] = (short) Resources.readByte();
            // Only vehicle index 0 fills the static Vehicle.colorTables, which all vehicles share;
            // each table holds three bytes per colour.
            if (vehicle.index == 0) {
                // Only the first vehicle keeps its RGB colour tables
                Actor.colorTables = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int colorCount = Resources.readByte();
                    Actor.colorTables[i] = new byte[colorCount * 3];
                    if (colorCount > 0) {
                        Resources.read(Actor.colorTables[i], 0, colorCount * 3);
                    }
                }
            } else {
                // Other vehicles read the same counts and skip the colour bytes, so the reader
                // still reaches the type byte at the right position.
                for (int i = 0; i < 6; i++) {
                    int colorCount = Resources.readByte();
                    Resources.skip(colorCount * 3);
                }
            }
            vehicle.type = (byte) Resources.readByte();
        } catch (Exception e) {}
        return id;
    }

    private static void loadVehicleInfo(int index) throws Exception {
        // Opens no resource itself, so the caller must already have opened the one that holds
        // these entries; vehicleEntryIds[index][0] gives the entry to seek.
        Resources.seek(saveState[index][0]);
        monsterHp[index] = Resources.readByte();
        // The 13 bytes match what loadVehicle reads after the id: an option byte, two shorts and
        // four top speed shorts.
        Resources.skip(13);
        // Two bytes per gear speed plus the 11 engine parameter bytes that loadVehicle reads one
        // by one.
        Resources.skip(2 * Resources.readByte() + 11);
        for (int i = 0; i < 6; i++) {
            int colorCount = Resources.readByte();
            Resources.skip(colorCount * 3);
        }
        int paletteSize = Resources.readByte();
        pieceColors[index] = new int[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            // Red, green and blue bytes are packed into an opaque ARGB int.
            pieceColors[index][i] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        }
        pieceSlots[index] = (byte) Resources.readByte();
        levelData[index][0] = (short) Resources.readShort();
        levelData[index][1] = (short) Resources.readShort();
        levelData[index][2] = (short) Resources.readByte();
        levelData[index][3] = (short) Resources.readByte();
        int maskCount = Resources.readByte();
        // Each record sets one mask slot, which must be a valid index into colorMasks[index].
        for (int i = 0; i < maskCount; i++) {
            int slot = Resources.readByte();
            pieceStats[index][slot] = Resources.readShort();
        }
        // The OR runs after the records, so bit 0 is set in slots 0 to 8 whatever the resource
        // stored.
        for (int i = 0; i < 9; i++) {
            pieceStats[index][i] |= 1;
        }
        // One bit per palette entry: a palette of 5 colours gives (1 << 5) - 1 = 31. This replaces
        // whatever slot 0 held before.
        pieceStats[index][0] = (1 << paletteSize) - 1;
    }

    /* Builds the character-to-glyph table and reads the metrics of the four fonts. */
    private static void initFontTables() {
        // Indexed by character code, so every value in glyphCodes must be below 560; codes not
        // listed map to 0, the same as glyphCodes[0].
        sfxData = new short[560];
        spriteOffsetY = new short[4][4];
        try {
            int length = charCodes.length;
            for (int i = 0; i < sfxData.length; i++) {
                sfxData[i] = 0;
            }
            for (int i = 0; i < length; i++) {
                // Each character code maps to its position in glyphCodes.
                sfxData[charCodes[i]] = (short) (byte) i;
            }
            for (int i = 0; i < 4; i++) {
                // Entries 1 to 4 each begin with four shorts of metrics for fonts 0 to 3; these
                // rows are shared with the Sprite objects that loadFont creates.
                Resources.seek(1 + i);
                for (int j = 0; j < 4; j++) {
                    spriteOffsetY[i][j] = (short) Resources.readShort();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Depends on initFontTables having run, because it takes glyphIndex and fontMetrics[slot];
     * slot must be 0 to 3.
     */
    private static void loadFont(int entry, int slot) throws Exception {
        activeSprites[slot] = new Sprite();
        activeSprites[slot].load(Resources.readEntry(entry), 0, 0, -1);
        activeSprites[slot].glyphIndex = sfxData;
        activeSprites[slot].metrics = spriteOffsetY[slot];
    }

    /**
     * Only fonts in slots 2 and 1 are freed; slots 0 and 3 are left as they are.
     */
    private static void releaseFonts() {
        Sprite font;
        if ((font = activeSprites[2]) != null) {
            if (font.images != null) {
                for (int i = 0; i < font.paletteCount; i++) {
                    if (font.images[i] != null) {
                        // Each row of the image grid is cleared before the row itself is dropped
                        // and release is called.
                        for (int j = 0; j < font.images[i].length; j++) {
                            font.images[i][j] = null;
                        }
                        font.images[i] = null;
                    }
                }
            }
            font.release();
        }
        Sprite other;
        if ((other = activeSprites[1]) != null) {
            if (other.images != null) {
                for (int i = 0; i < other.paletteCount; i++) {
                    if (other.images[i] != null) {
                        for (int j = 0; j < other.images[i].length; j++) {
                            other.images[i][j] = null;
                        }
                        other.images[i] = null;
                    }
                }
            }
            other.release();
        }
    }

    /* Reads track data from resource "/2"; only the given layout variant is kept. */
    private static void loadTrack(int entry, int variant) {
        try {
            Resources.open("/2");
            Resources.seek(entry);
            // Each variant record is read in full whether or not it is kept, so the cursor lands
            // after the last record.
            int variantCount = Resources.readByte();
            int layoutVariant = 0;
            for (int v = 0; v < variantCount; v++) {
                // Per variant: 7 skipped bytes, a layout byte, 38 skipped bytes, the waypoints and
                // then the object list.
                Resources.skip(7);
                if (v == variant) {
                    // If no record matches variant, layoutVariant stays 0 and the first segment
                    // layout is used.
                    layoutVariant = Resources.readByte();
                } else {
                    Resources.readByte();
                }
                Resources.skip(38);
                int pointCount = Resources.readByte();
                if (v == variant) {
                    pathLength = pointCount;
                    pathData = new int[pathLength * 3];
                    for (int i = 0; i < pathLength; i++) {
                        pathData[i * 3 + 0] = Resources.readShort();
                        pathData[i * 3 + 1] = Resources.readByte();
                        pathData[i * 3 + 2] = Resources.readShort();
                    }
                } else {
                    // Five bytes per waypoint: one short, one byte and one short.
                    Resources.skip(5 * pointCount);
                }
                int objectCount = Resources.readShort();
                if (v == variant) {
                    bulletY = new short[objectCount];
                    for (int i = 0; i < objectCount; i++) {
                        short value = (short) Resources.readShort();
                        bulletY[i] = value;
                    }
                } else {
                    Resources.skip(objectCount * 2);
                }
            }
            layout = new int[7];
            layout[0] = Resources.readByte();
            layout[1] = Resources.readByte();
            // Both letters are stored as character codes counted from 'A', so a byte of 2 gives
            // 'C'.
            carBaseX = 65 + Resources.readByte();
            bottomBase = 65 + Resources.readByte();
            nearScale = Resources.readByte();
            farScale = Resources.readByte();
            hudColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            groundColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            colorBaseFar = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            groundNearColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            colorBaseNear = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            fogStart = Resources.readShort();
            layout[2] = Resources.readByte();
            layout[3] = Resources.readByte();
            layout[4] = Resources.readShort();
            layout[5] = Resources.readShort();
            layout[6] = Resources.readShort();
            colorOddA = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            difficulty = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            // Three bytes that are read and not used, which keeps the cursor aligned.
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            roadHalfWidth = Resources.readShort();
            badColor = Resources.readShort();
            bgColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            shadeColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            // Upper nibble: lane count, lower nibble: mask of active lanes
            byte laneInfo;
            // The 0x70 mask keeps three bits, so at most 7 lanes. For example, 0x35 gives 3 lanes
            // and a mask of 5.
            laneCount = (byte) (((laneInfo = (byte) Resources.readByte()) & 0x70) >> 4);
            laneMask = (byte) (laneInfo & 0xf);
            offsetY = roadHalfWidth * 2 / laneCount;
            // Lane centres are spread evenly across the road: with roadHalfWidth 300 and 3 lanes,
            // laneWidth is 200 and the centres fall at -200, 0 and 200.
            firstLaneX = -(offsetY * laneCount) / 2 + offsetY / 2;
            activeLaneCount = 0;
            // Counts the set mask bits below laneCount; mask 5 with 3 lanes gives 2 active lanes.
            for (int i = 0; i < laneCount; i++) {
                if ((laneMask >> i & 1) == 1) {
                    activeLaneCount++;
                }
            }
            stripWidth = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            stripHeight = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            scanStep = Resources.readByte();
            if (scanStep == 255) {
                scanStep = -1;
            }
            roadColorA = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            roadColorB = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            grassColorA = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            grassColorB = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            rumbleColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            hillDivisor = Resources.readShort();
            hillNumerator = Resources.readShort();
            rumbleWidthScale = Resources.readShort();
            colorEvenB = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            colorOddB = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
            lastBottomY = Resources.readShort();
            sceneOffset = Resources.readByte();
            farFogShade = Resources.readByte();
            nearFogShade = Resources.readByte();
            highlightShade = Resources.readByte();
            // With no layers, the arrays are set to null rather than kept from an earlier track.
            if (highlightShade != 0) {
                keyY = new int[highlightShade];
                strideWidths = new short[highlightShade];
                strideHeights = new short[highlightShade];
                for (int i = 0; i < highlightShade; i++) {
                    keyY[i] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                    strideWidths[i] = (short) Resources.readShort();
                    strideHeights[i] = (short) Resources.readShort();
                }
            } else {
                keyY = null;
                strideWidths = null;
                strideHeights = null;
            }
            int objectTypeCount;
            // When there are no object types, the object arrays are left empty.
            if ((objectTypeCount = Resources.readShort()) > 0) {
                itemX = new int[objectTypeCount];
                itemY = new int[objectTypeCount];
                hitboxes = new short[objectTypeCount][];
                shadowMap = new short[objectTypeCount][];
                for (int i = 0; i < objectTypeCount; i++) {
                    // 255 marks a missing index
                    int spriteValue = Resources.readByte();
                    int sprite = spriteValue == 255 ? -1 : spriteValue;
                    int paletteValue = Resources.readByte();
                    int palette = paletteValue == 255 ? -1 : paletteValue;
                    int shadowValue = Resources.readByte();
                    int shadow = shadowValue == 255 ? -1 : shadowValue;
                    int shadowPaletteValue = Resources.readByte();
                    int shadowPalette = shadowPaletteValue == 255 ? -1 : shadowPaletteValue;
                    // A sprite entry is stored only when both the sprite and the palette are
                    // present; otherwise it stays null, and loadObjectSprites skips it.
                    if (sprite >= 0 && palette >= 0) {
                        hitboxes[i] = new short[2];
                        hitboxes[i][0] = (short) sprite;
                        hitboxes[i][1] = (short) palette;
                    }
                    if (shadow >= 0 && shadowPalette >= 0) {
                        shadowMap[i] = new short[3];
                        shadowMap[i][0] = (short) shadow;
                        shadowMap[i][1] = (short) shadowPalette;
                        shadowMap[i][2] = 0;
                    }
                    itemX[i] = Resources.readShort();
                    itemY[i] = Resources.readShort();
                }
            } else {
                itemX = new int[0];
                itemY = new int[0];
                hitboxes = new short[0][];
                shadowMap = new short[0][];
            }
            shapeCount = Resources.readShort();
            if (shapeCount > 0) {
                paletteData = new byte[shapeCount];
                mapLayers = new short[shapeCount][][];
                collisionMap = new short[shapeCount][];
                for (int i = 0; i < shapeCount; i++) {
                    int pointCount;
                    if ((pointCount = Resources.readByte()) > 0) {
                        collisionMap[i] = new short[pointCount * 2];
                        for (int j = 0; j < collisionMap[i].length; j++) {
                            collisionMap[i][j] = (short) Resources.readShort();
                        }
                    }
                    // The command count is stored as a byte, and the command array is sized from
                    // it.
                    paletteData[i] = (byte) Resources.readByte();
                    mapLayers[i] = new short[paletteData[i]][];
                    for (int j = 0; j < paletteData[i]; j++) {
                        // The command type decides how many values follow
                        byte command;
                        // Type 0 reads three bytes, types 1 and 3 read four shorts, and type 2
                        // reads six shorts. Any other type leaves the entry null and reads no
                        // operands.
                        if ((command = (byte) Resources.readByte()) == 0) {
                            mapLayers[i][j] = new short[4];
                            mapLayers[i][j][0] = (short) command;
                            mapLayers[i][j][1] = (short) Resources.readByte();
                            mapLayers[i][j][2] = (short) Resources.readByte();
                            mapLayers[i][j][3] = (short) Resources.readByte();
                        } else if (command == 1) {
                            mapLayers[i][j] = new short[5];
                            mapLayers[i][j][0] = (short) command;
                            mapLayers[i][j][1] = (short) Resources.readShort();
                            mapLayers[i][j][2] = (short) Resources.readShort();
                            mapLayers[i][j][3] = (short) Resources.readShort();
                            mapLayers[i][j][4] = (short) Resources.readShort();
                        } else if (command == 2) {
                            mapLayers[i][j] = new short[7];
                            mapLayers[i][j][0] = (short) command;
                            mapLayers[i][j][1] = (short) Resources.readShort();
                            mapLayers[i][j][2] = (short) Resources.readShort();
                            mapLayers[i][j][3] = (short) Resources.readShort();
                            mapLayers[i][j][4] = (short) Resources.readShort();
                            mapLayers[i][j][5] = (short) Resources.readShort();
                            mapLayers[i][j][6] = (short) Resources.readShort();
                        } else if (command == 3) {
                            mapLayers[i][j] = new short[5];
                            mapLayers[i][j][0] = (short) command;
                            mapLayers[i][j][1] = (short) Resources.readShort();
                            mapLayers[i][j][2] = (short) Resources.readShort();
                            mapLayers[i][j][3] = (short) Resources.readShort();
                            mapLayers[i][j][4] = (short) Resources.readShort();
                        }
                    }
                }
            }
            tileBase = Resources.readShort();
            if (tileBase > 0) {
                tileOffsets = new int[tileBase];
                animData = new byte[tileBase];
                bandColorIndex = new int[tileBase][2];
                for (int i = 0; i < tileBase; i++) {
                    tileOffsets[i] = Resources.readShort();
                    animData[i] = (byte) Resources.readByte();
                    for (int j = 0; j < 2; j++) {
                        // Each decor item has two opaque ARGB colours.
                        bandColorIndex[i][j] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                    }
                }
            }
            lineHeight = Resources.readShort();
            if (lineHeight > 0) {
                roadsideKinds = new byte[lineHeight];
                bulletX = new short[lineHeight];
                for (int i = 0; i < lineHeight; i++) {
                    roadsideKinds[i] = (byte) Resources.readByte();
                    bulletX[i] = (short) Resources.readShort();
                }
            }
            // Eight two-int offset pairs are allocated fresh for every track load.
            Actor.offsets = new int[8][];
            for (int i = 0; i < 8; i++) {
                Actor.offsets[i] = new int[2];
            }
            // One byte is read and not used before the segment layouts.
            Resources.readByte();
            // Skip the layouts before the selected one
            for (int i = 0; i < layoutVariant; i++) {
                mapWidth = Resources.readShort();
                // Five bytes per segment: the packed short, the object short and the type byte
                // that the three loops below read.
                Resources.skip(mapWidth * 5);
            }
            mapWidth = Resources.readShort();
            columnA = new int[mapWidth];
            columnB = new int[mapWidth];
            mapData = new byte[mapWidth];
            for (int i = 0; i < mapWidth; i++) {
                // Two signed 5-bit angles and 6 bits of flags
                int packed;
                int curve;
                // Bits 11 to 15 form the signed curve; raw values above 15 are negative, so 30
                // becomes -2, and (-2 << 11) / 360 truncates to -11.
                if ((curve = (packed = Resources.readShort()) >> 11 & 0x1f) > 15) {
                    curve -= 32;
                }
                columnA[i] = (curve << 11) / 360;
                int hill;
                // Bits 6 to 10 form the hill angle in the same way: a raw 5 gives (5 << 11) / 360
                // = 28.
                if ((hill = packed >> 6 & 0x1f) > 15) {
                    hill -= 32;
                }
                columnB[i] = (hill << 11) / 360;
                // The low 6 bits are kept as flags.
                mapData[i] = (byte) (packed & 0x3f);
            }
            for (int i = 0; i < mapWidth; i++) {
                short value = (short) Resources.readShort();
                // The value from the layout is used only where the chosen variant left the segment
                // at 0, so variant objects take priority.
                if (bulletY[i] == 0) {
                    bulletY[i] = value;
                }
                if ((bulletY[i] & 0xf000) == 16384) {
                    // For example, 0x4003 refers to marker 3, whose object type selects the
                    // palette that is checked next.
                    int objectType = roadsideKinds[bulletY[i] & 0x7ff] & 0xff;
                    short palette = hitboxes[objectType][1];
                    // In game modes 4 and 5, marker objects whose palette is not 1 are removed
                    // from the segment.
                    if ((gameMode == 5 || gameMode == 4) && palette != 1) {
                        bulletY[i] = 0;
                    }
                }
            }
            segmentFlags = new byte[mapWidth];
            for (int i = 0; i < mapWidth; i++) {
                segmentFlags[i] = (byte) Resources.readByte();
            }
            // The first 10 slots are reserved, and object type i uses slot 10 + i, which matches
            // the slot that loadObjectSprites passes to loadObjectSprite.
            frameOffsets = new int[10 + objectTypeCount][];
            pieceShapes = new byte[10 + objectTypeCount][];
            // Enabled in every game mode except 2, 3 and 5, and the counter restarts with each
            // track load.
            if (gameMode != 5 && gameMode != 2 && gameMode != 3) {
                flagR = true;
            } else {
                flagR = false;
            }
            gridWidth = 0;
            // Fixed tables of four entries that are not read from the resource: later indexes get
            // lower top speed and acceleration and a larger handicap.
            batX = new int[4];
            batX[0] = 420;
            batX[1] = 420;
            batX[2] = 400;
            batX[3] = 390;
            batY = new int[4];
            batY[0] = 128;
            batY[1] = 128;
            batY[2] = 120;
            batY[3] = 115;
            batFrame = new int[4];
            batFrame[0] = 0;
            batFrame[1] = 0;
            batFrame[2] = 10;
            batFrame[3] = 20;
            Resources.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /* Loads (true) or frees (false) the sprites of the roadside objects. */
    private static void loadObjectSprites(boolean load) {
        // Depends on loadTrack having filled objectSprites and objectShadows. When loading, object
        // type i goes into sprite slot 10 + i.
        for (int i = 0; i < hitboxes.length; i++) {
            if (hitboxes[i] != null) {
                short sprite = hitboxes[i][0];
                short palette = hitboxes[i][1];
                if (load) {
                    buildSprite(10 + i, sprite, palette);
                } else {
                    freeSprite(sprite);
                    markSprite(sprite);
                }
                short shadow;
                // Shadows are freed here and marked so game step 14 loads them again; the load
                // pass does not build them.
                if (shadowMap[i] != null && (shadow = shadowMap[i][0]) >= 0 && !load) {
                    freeSprite(shadow);
                    markSprite(shadow);
                }
            }
        }
        if (load) {
            // A second pass runs after every sprite has been loaded, so finishSprite sees all of
            // them.
            for (int i = 0; i < hitboxes.length; i++) {
                if (hitboxes[i] != null) {
                    short sprite;
                    markSprite(sprite = hitboxes[i][0]);
                }
                Sprite shadowSprite;
                // A shadow is prepared only if its sprite already has a source; init with -1
                // arguments is followed by release.
                if (shadowMap[i] != null && (shadowSprite = sprites[shadowMap[i][0]]).pixelData != null) {
                    shadowSprite.prepare(0, 0, -1, -1);
                    shadowSprite.release();
                }
            }
        }
        // Requests garbage collection after the loads or frees so that the memory is reclaimed.
        System.gc();
    }

    private static void buildGroundRows(int index) throws Exception {
        // Copies a 64 by 16 texture into pixelBuffer with a row stride of 64, so the buffer needs
        // at least 1024 ints.
        shiftRgbRows(backgrounds[index], bufferSizes, 0, 64, 0, 0, 64, 16);
        // The source image is dropped and collection is requested before the 125 row images are
        // created, which lowers peak memory.
        backgrounds[index] = null;
        System.gc();
        // Widths run from 22 to 518. The far colour is used for wide rows and the near colour for
        // narrow rows; trackParams 5, 6 and 4 give the narrow limit, wide limit and depth scale.
        createGroundRows(bufferSizes, stripImages[index], 22, 518, colorBaseFar, groundNearColor, layout[5], layout[6], layout[4]);
    }

    /* Creates one-pixel-high ground images for widths from fromWidth to toWidth in steps of 4. */
    private static void createGroundRows(int[] pixels, Image[] images, int fromWidth, int toWidth, int wideColor, int narrowColor, int narrowLimit, int wideLimit, int depthScale) {
        int offset = 0;
        int row = 0;
        // (518 - 22) / 4 + 1 = 125 iterations, one image each, so the images array must have that
        // many slots.
        for (int width = fromWidth; width <= toWidth; width += 4) {
            int blend = 0;
            int tint = 0;
            if (width >= wideLimit) {
                // The shift applies after the subtraction, so blend rises from 0 at wideLimit to
                // 256 at toWidth: with wideLimit 400 and width 460, it is (60 << 8) / 118 = 130.
                blend = (width - wideLimit << 8) / (toWidth - wideLimit);
                tint = wideColor;
            } else if (width <= narrowLimit) {
                // Both differences are negative, so blend is 0 at narrowLimit and rises to 256 at
                // fromWidth. Widths between the two limits keep blend and tint at 0.
                blend = (width - narrowLimit << 8) / (fromWidth - narrowLimit);
                tint = narrowColor;
            }
            int depth;
            int textureRow;
            // Narrower rows are treated as farther away: width 256 gives depth 1000, and with a
            // depthScale of 500 that is texture row 30, which wraps to 14 of the 16.
            int sourceRow = (textureRow = (depth = 256000 / width) * 15 / depthScale) % 16;
            renderTexture(pixels, pixelBuffer, width, sourceRow, 1, tint, blend);
            // Each image is one pixel high and width pixels wide, made from rowBuffer without
            // alpha, so rowBuffer needs at least 518 ints.
            images[row++] = Image.createRGBImage(pixelBuffer, width, 1, false);
        }
    }

    /*
     * Holds the whole game's state in static fields and builds menu and game resources step by step.
     * loadMenuStep and loadGameStep each do one slice of work per call, picked by loadStep, and return
     * true once the sequence is done. Steps that walk a list reuse loadIndex and undo their own
     * loadStep increment, so the same step runs again until the list is finished. unloadMenu frees
     * every menu sprite except the divert sprite, which step 16 of loadGameStep prepares, so it
     * belongs between the two sequences. renderTexture and blendColor are pixel helpers for drawing a
     * tinted, mirrored texture strip into an int buffer.
     */

    /**
     * Fills height rows of width pixels in target from a 64-texel-wide, 16-row texture, scaling
     * each row so half the width spans the whole texture row, then mirrors it. Every texel is
     * tinted toward color by alpha.
     */
    private static void renderTexture(int[] pixels, int[] target, int width, int startY, int height, int color, int alpha) {
        // Fixed-point step with 8 fractional bits, sized so width/2 steps add up to 64 texels. For
        // width 128 the step is 256, exactly one texel per output pixel. For width 256 it is 128,
        // half a texel per pixel.
        int frameIndex = 32768 / width;
        for (int i = 0; i < height; i++) {
            int y = startY + i;
            // Wraps the texture row into 0..15 so the pattern tiles vertically.
            while (y >= 16) {
                y -= 16;
            }
            // Row start as a texel index shifted into the same 8.8 fixed-point form as the step.
            int offset = (y *= 64) << 8;
            int idx = i * width;
            // Only the left half is computed; each value is written to both mirrored positions.
            for (int j = 0; j < width >> 1; j++) {
                int px = pixels[offset >> 8];
                // Interpolates with the next texel by the fraction in the low 8 bits, except at
                // the last texel of a 64-wide row, so sampling never reads into the next row.
                if (((offset >> 8) + 1) % 64 != 0) {
                    px = blendColor(pixels[(offset >> 8) + 1], px, offset & 0xFF);
                }
                // Tints the sampled texel toward color; alpha 0 keeps the texel and alpha 256
                // gives the flat color.
                int c = blendColor(color, px, alpha);
                target[idx + j] = c;
                target[idx + (width - j - 1)] = c;
                // Advances the fixed-point position; the integer part is recovered with >> 8 on
                // the next pass.
                offset += frameIndex;
            }
        }
    }

    /**
     * Mixes two ARGB colors channel by channel as overlay*alpha + base*(256-alpha), divided by
     * 256. The result is always fully opaque.
     */
    private static int blendColor(int overlay, int base, int alpha) {
        int mask = 16711680;
        // Starts with the alpha byte set, so the result is opaque whatever alpha the inputs carry.
        int result = -16777216;
        // Out-of-range weights are clamped by returning one input unchanged.
        if (alpha <= 0) {
            return base;
        }
        if (alpha >= 256) {
            return overlay;
        }
        // The mask walks down one byte per pass over the three color channels and stops once it
        // shifts to zero.
        while (mask > 0) {
            // Example with alpha 128, overlay channel 255 and base channel 0: (255*128 + 0) >> 8 =
            // 127. Masking keeps the weighted sum from spilling into the next channel.
            result |= ((overlay & mask) * alpha + (base & mask) * (256 - alpha) >> 8) & mask;
            mask >>= 8;
        }
        return result;
    }

    /**
     * Only records the request; game step 14 later loads each flagged id.
     */
    private static void markSprite(int id) {
        loadedFlags[id] = true;
    }

    /**
     * Loads a sheet from resource entry id in the currently open resource file, limited to frames
     * first..last. Passing -1 as last is how the callers ask for all frames. With prepareAll,
     * every palette is prepared and the sheet is finished at once; otherwise preparing is left to
     * later steps.
     */
    private static Sprite createSprite(int id, boolean prepareAll, int first, int last) throws Exception {
        Sprite sheet = new Sprite();
        sheet.load(Resources.readEntry(id), 0, first, last);
        if (prepareAll) {
            // Preparing one pass per palette builds images for every color variant. This costs
            // memory in proportion to paletteCount.
            for (int palette = 0; palette < sheet.paletteCount; palette++) {
                sheet.prepare(palette, first, last, -1);
            }
            sheet.releasePixels();
        }
        return sheet;
    }

    /**
     * Stores the whole sheet in the sprites slot matching its resource id, replacing any earlier
     * sheet there.
     */
    private static void loadSprite(int id, boolean prepareAll) throws Exception {
        sprites[id] = createSprite(id, prepareAll, 0, -1);
    }

    /**
     * Clears only the slot; any other reference to the sheet, such as one held by Actor, keeps it
     * alive.
     */
    private static void freeSprite(int id) {
        sprites[id] = null;
    }

    // Runs one step of the menu loading sequence; returns true when all steps are done.
    private static boolean loadMenuStep() throws Exception {
        // Runs a collection before every step so memory freed by the previous step is reclaimed
        // before new allocations.
        System.gc();
        // Step numbers not listed, including 0, do nothing but advance. File handles stay open
        // across steps: /4 is open from step 5 to 8, and /5 from step 9 to 25.
        switch (menuStep) {
            // Loads the menu texts for the current language from the file named by the language
            // suffix.
            case 1:
                {
                    Resources.open(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex]).toString());
                    Resources.readTexts(0);
                    Resources.close();
                    break;
                }
            case 3:
                {
                    // The 240x320 back buffer is reused if it survived from earlier, and is only
                    // cleared by unloadMenu.
                    if (bufferImage == null) {
                        bufferImage = Image.createImage(240, 320);
                        bufferGraphics = bufferImage.getGraphics();
                    }
                    // Per-character arrays are sized by characterCount before step 4 fills them
                    // one character at a time from /7.
                    pieceStats = new int[cacheSize][9];
                    pieceColors = new int[cacheSize][];
                    pieceSlots = new byte[cacheSize];
                    levelData = new short[cacheSize][6];
                    monsterHp = new int[cacheSize];
                    Resources.open("/7");
                    stepCounter = 0;
                    break;
                }
            // Repeats once per character; the loadStep-- cancels the increment at the end, so the
            // next call comes back here with the next index.
            case 4:
                if (stepCounter < cacheSize) {
                    try {
                        loadVehicleInfo(stepCounter);
                    } catch (Exception ignored) {}
                    menuStep--;
                    stepCounter++;
                    break;
                }
                // Reached after the last character; /7 must stay open until this point.
                Resources.close();
                break;
            case 5:
                {
                    Resources.open("/4");
                    break;
                }
            case 6:
                // The splash sheet is drawn straight to the screen between beginFrame and
                // endFrame, so something is shown while the later steps run.
                activeLayer = new Sprite();
                activeLayer = createSprite(6, false, 0, -1);
                activeLayer.palette = 0;
                beginFrame();
                activeLayer.drawFrame(graphics, 0, 120, 120, 0);
                endFrame();
                System.gc();
                break;
            // Reads resource entry 7 into imageData from the still open /4, then closes it.
            case 8:
                {
                    rawBlocks = new byte[1][];
                    for (int i = 0; i < 1; i++) {
                        rawBlocks[0] = Resources.readEntry(7);
                    }
                    Image.createImage(rawBlocks[0], 0, rawBlocks[0].length);
                    Resources.close();
                    break;
                }
            case 9:
                {
                    Resources.open("/5");
                    break;
                }
            case 10:
                // The old layer sheet is dropped and collected before loadLayer builds its
                // replacement, so both never need memory at the same time.
                activeSprites[0] = null;
                System.gc();
                loadFont(0, 0);
                break;
            case 11:
                activeSprites[1] = null;
                System.gc();
                loadFont(1, 1);
                break;
            case 12:
                activeSprites[2] = null;
                System.gc();
                loadFont(2, 2);
                // Layer 2 gets its palette 1 prepared here.
                activeSprites[2].prepare(1, 0, -1, -1);
                break;
            // Layer 3 has both palettes prepared and is then finished.
            case 13:
                loadFont(3, 3);
                activeSprites[3].prepare(0, 0, -1, -1);
                activeSprites[3].prepare(1, 0, -1, -1);
                activeSprites[3].releasePixels();
                break;
            // Only frames 8 to 21 of sheet 9 are loaded and none are prepared. loadIndex is reset
            // for the character loop in step 16. Step 15 does nothing.
            case 14:
                stepCounter = 0;
                sprites[9] = createSprite(9, false, 8, 21);
                break;
            case 16:
                if (stepCounter < cacheSize) {
                    // A character sprite value of -1 means that character has no sheet of its own
                    // here.
                    if (pieceSlots[stepCounter] != -1) {
                        loadSprite(pieceSlots[stepCounter], false);
                    }
                    menuStep--;
                    stepCounter++;
                    break;
                }
                stepCounter = 0;
                break;
            case 17:
                // Loads Config.extraSpriteCount sheets with consecutive ids starting at 19.
                if (stepCounter < Config.extraSpriteCount) {
                    loadSprite(19 + stepCounter, false);
                    stepCounter++;
                    menuStep--;
                    break;
                }
                stepCounter = 0;
                break;
            case 18:
                loadSprite(20, true);
                break;
            case 19:
                loadSprite(21, true);
                break;
            case 20:
                loadSprite(22, true);
                loadSprite(27, true);
                break;
            // Loads each character's table sprite, then selects the current character's first
            // variant once all are loaded.
            case 21:
                {
                    if (stepCounter < cacheSize) {
                        loadSprite(saveState[stepCounter][2], false);
                        stepCounter++;
                        menuStep--;
                        break;
                    }
                    byte character;
                    // The selected character comes from stageParams[0] and its default variant
                    // from column 0 of variantTable.
                    ensureAnimation(character = stageParams[0], stageLinks[character][0]);
                    stepCounter = 0;
                    break;
                }
            case 22:
                loadSprite(23, true);
                break;
            case 23:
                loadSprite(24, false);
                loadSprite(25, true);
                break;
            case 24:
                loadSprite(26, false);
                break;
            case 25:
                loadSprite(28, true);
                Resources.close();
                break;
            case 31:
                {
                    Resources.open("/1");
                    // readSection(5) runs before the scan because the loop reads layerCounts.
                    loadLevel(5);
                    byte maxLayers = 0;
                    for (int i = 0; i < 9; i++) {
                        if (maxLayers < channelNoteCounts[i]) {
                            maxLayers = channelNoteCounts[i];
                        }
                    }
                    int withCharacters;
                    int withMaps;
                    // Example: maxLayers 4, characterCount 6 and mapCount 3 give
                    // max(max(max(4,6),3),9) = 9.
                    int size = Math.max(withMaps = Math.max(withCharacters = Math.max(maxLayers, cacheSize), baseLayer), 9);
                    hitFlag = 0;
                    optionCosts = new int[size];
                    Resources.close();
                    break;
                }
            case 32:
                {
                    // For each map, seeks to the offset in column 0 of mapTable, reads an entry
                    // count byte, then reads that many fixed-layout records.
                    monsterData = new byte[baseLayer][][];
                    monsterStats = new int[baseLayer][][];
                    Resources.open("/2");
                    for (int map = 0; map < baseLayer; map++) {
                        Resources.seek(colorRows[map][0]);
                        int entryCount = Resources.readByte();
                        monsterData[map] = new byte[entryCount][32];
                        monsterStats[map] = new int[entryCount][10];
                        for (int entry = 0; entry < entryCount; entry++) {
                            monsterStats[map][entry][0] = Resources.readByte();
                            monsterStats[map][entry][6] = Resources.readShort();
                            monsterStats[map][entry][7] = Resources.readShort();
                            monsterStats[map][entry][8] = Resources.readShort();
                            monsterStats[map][entry][1] = Resources.readByte();
                            monsterStats[map][entry][9] = Resources.readByte();
                            monsterStats[map][entry][2] = Resources.readByte();
                            monsterStats[map][entry][3] = Resources.readShort();
                            monsterStats[map][entry][4] = Resources.readByte();
                            monsterStats[map][entry][5] = Resources.readByte();
                            // Each name is a fixed 32-byte field, copied without interpretation.
                            Resources.read(monsterData[map][entry], 0, 32);
                            // Skips a block of 5-byte records and then a block of 2-byte values;
                            // their counts are read first so the stream lands on the next entry.
                            Resources.skip(5 * Resources.readByte());
                            int pairCount;
                            Resources.skip((pairCount = Resources.readShort()) * 2);
                            // For entries of type 2 or 3, the three shorts in slots 6 to 8 are
                            // scaled by 1000. Example: 12 becomes 12000. The int slots hold values
                            // far beyond a short.
                            if (monsterStats[map][entry][0] == 3 || monsterStats[map][entry][0] == 2) {
                                monsterStats[map][entry][6] *= 1000;
                                monsterStats[map][entry][7] *= 1000;
                                monsterStats[map][entry][8] *= 1000;
                            }
                        }
                    }
                    Resources.close();
                    break;
                }
            case 33:
                {
                    Resources.open("/6");
                    Resources.loadSound(0);
                    Resources.loadSound(1);
                    Resources.loadSound(7);
                    Resources.loadSound(8);
                    Resources.close();
                    break;
                }
            case 34:
                // The opening sound depends on whether gameState is 35; either sound was loaded in
                // step 33 and is freed by unloadMenu.
                if (currentScreen == 35) {
                    Resources.playSound(1, 0, 1);
                } else {
                    Resources.playSound(0, 0, 1);
                }
                applySoundSetting();
                break;
            case 37:
                updateStage();
                break;
            // Finishing step: returns true without advancing, so further calls keep returning true
            // until loadStep is reset.
            case 39:
                return true;
            default:
                break;
        }
        // Shared advance for every step that breaks out of the switch; the looping steps rely on
        // it to cancel their own decrement.
        menuStep++;
        return false;
    }

    /** Stops channel 0 and frees its player, so a load starts quiet and the states that wait for silence go on. */
    private static void freeResources() {
        Resources.stopSound(0);
        Resources.release(0);
    }

    /**
     * Drops the menu back buffer, sprites, sounds, level data and texts so the game load starts
     * with free memory.
     */
    private static void unloadMenu() throws Exception {
        bufferImage = null;
        bufferGraphics = null;
        // A negative divert value is treated as 0 before it indexes Config.divertTable.
        byte divert = stageParams[4] < 0 ? (byte) 0 : stageParams[4];
        int keptSprite = Config.divertTable[divert][1];
        // Frees every sprite slot from 0 to 28 except the divert sheet. Game step 16 prepares that
        // sheet but game step 14 only loads marked ids, so it must survive here.
        for (int id = 0; id < 29; id++) {
            if (id != keptSprite) {
                freeSprite(id);
            }
        }
        // Stops and releases sound 0, then frees all four menu sounds. Game step 2 loads sounds 7
        // and 8 again.
        Resources.stopSound(0);
        Resources.release(0);
        Resources.freeSound(0);
        Resources.freeSound(1);
        Resources.freeSound(7);
        Resources.freeSound(8);
        header = null;
        instrumentIds = null;
        channelVolumes = null;
        channelNoteCounts = null;
        bonusTable = null;
        channelDurations = null;
        pieceStats = null;
        monsterData = null;
        monsterStats = null;
        monsterHp = null;
        Resources.close();
        if (rawBlocks != null) {
            for (int i = 0; i < rawBlocks.length; i++) {
                rawBlocks[i] = null;
            }
            rawBlocks = null;
        }
        pageText = null;
    }

    // Runs one step of the game loading sequence; returns true when all steps are done.
    private static boolean loadGameStep() throws Exception {
        System.gc();
        switch (menuStep) {
            case 1:
                {
                    // Marks are collected in steps 11 to 13 and cleared in step 27.
                    loadedFlags = new boolean[29];
                    Resources.open(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex]).toString());
                    Resources.readTexts(1);
                    queueTable = new int[10][3];
                    break;
                }
            case 2:
                {
                    Resources.open("/6");
                    // The music track is 2 plus stageParams[5] and starts playing as soon as it is
                    // loaded.
                    Resources.loadSound(2 + stageParams[5]);
                    Resources.loadSound(5);
                    Resources.loadSound(6);
                    Resources.loadSound(7);
                    Resources.loadSound(8);
                    Resources.playSound(2 + stageParams[5], 0, 0);
                    // Wave arrays have 10 entries and lane arrays 11; groups and reserves hold up
                    // to 10 actors in each of 10 rows.
                    ghostX = new int[10];
                    ghostY = new int[11];
                    sliceDepths = new int[11];
                    ghostSpeed = new int[11];
                    scoreLow = new int[10];
                    scoreHigh = new int[10];
                    costTable = new int[10];
                    ammoLeft = new int[11];
                    ammoMax = new int[10];
                    clipX = new int[11];
                    clipW = new int[11];
                    actorCounts = new short[10];
                    actorLists = new Actor[10][10];
                    actorCountsB = new short[10];
                    actorListsB = new Actor[10][10];
                    coinX = new int[11];
                    coinY = new int[11];
                    cooldownTable = new int[11];
                    logoImage = Image.createImage(120, 100);
                    break;
                }
            case 3:
                // A custom map always starts from spawn 0; otherwise the selected map and spawn
                // come from stageParams[1] and stageParams[2].
                if (gameOverFlag) {
                    loadTrack(colorRows[fadeLevel][0], 0);
                    break;
                }
                loadTrack(colorRows[stageParams[1]][0], stageParams[2]);
                break;
            case 5:
                {
                    Resources.open("/4");
                    // Reads the first two font image ids from /4, which stays open until step 9.
                    // The ids are released in step 8, so steps 5 to 7 must run first.
                    leftImage = Resources.readImage(layout[0]);
                    bottomImage = Resources.readImage(layout[1]);
                    // 1024-int work buffer for glyph building, freed again in step 8.
                    bufferSizes = new int[1024];
                    backgrounds = new Image[2];
                    stripImages = new Image[2][125];
                    stepCounter = 0;
                    break;
                }
            case 6:
                // Reads the two font images whose ids follow the first two, repeating this step
                // once.
                backgrounds[stepCounter] = Resources.readImage(layout[2 + stepCounter]);
                stepCounter++;
                if (stepCounter < 2) {
                    menuStep--;
                    break;
                }
                stepCounter = 0;
                break;
            case 7:
                // Builds glyph set 0 and then set 1; loadIndex is left at 2 and is next reset in
                // step 13.
                buildGroundRows(stepCounter++);
                if (stepCounter < 2) {
                    menuStep--;
                }
                break;
            case 8:
                // Glyph widths come from set 0, divided by glyphScale. Example: a 24-pixel image
                // at scale 2 gives 12. Missing glyphs keep width 0.
                imageOffsets = new short[125];
                for (int i = 0; i < 125; i++) {
                    if (stripImages[0][i] != null) {
                        imageOffsets[i] = (short) (stripImages[0][i].getWidth() / laneCount);
                    }
                }
                layout = null;
                bufferSizes = null;
                System.gc();
                break;
            case 9:
                // The overlay image is held until step 17 hands it to sheet 10 and drops this
                // reference.
                scratchImage = Resources.readImage(8);
                Resources.close();
                break;
            case 10:
                // The HUD is set up twice, without the flag here and with it in step 23 once more
                // frames are cached.
                loadObjectSprites(false);
                break;
            case 11:
                markSprite(6);
                markSprite(8);
                markSprite(7);
                markSprite(10);
                break;
            case 12:
                markSprite(17);
                markSprite(25);
                markSprite(18);
                break;
            case 13:
                {
                    // initActor returns the sheet id for the player's character, which is marked
                    // for loading and later bound to Actor.playerSprite.
                    player = new Actor(0);
                    mainSpriteIndex = loadVehicle(saveState[stageParams[0]][0], player);
                    markSprite(mainSpriteIndex);
                    // A player without a full-body sheet also needs head sheet 9, which steps 18
                    // and 19 merge and prepare.
                    if (!player.fullBody) {
                        markSprite(9);
                    }
                    dynamicActors = new Actor[2];
                    for (int i = 0; i < 2; i++) {
                        dynamicActors[i] = new Actor(4);
                    }
                    // Game modes 2 and 3 have no ally, shadow, rival or guard, so their sheets are
                    // never marked. Every later step that touches them repeats this mode test.
                    if (gameMode != 2 && gameMode != 3) {
                        markSprite(5);
                        enemyA = new Actor(2);
                        enemyA.attrs = new short[12];
                        enemyA.attrs[6] = 120;
                        enemyA.attrs[9] = 200;
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        int unused = 0;
                        bossPlayer = new Actor(1);
                        // The shadow copies the player and halves attrs[9]; copyFrom runs before
                        // the halving so the halved value is the one kept.
                        bossPlayer.copyFrom(player);
                        bossPlayer.attrs[9] /= 2;
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        // The rival gets attrs[9] halved after initActor.
                        bossLevelActor = new Actor(3);
                        loadVehicle(1, bossLevelActor);
                        bossLevelActor.attrs[9] /= 2;
                        markSprite(11);
                    }
                    enemyC = new Actor(5);
                    markSprite(4);
                    if (gameMode != 2 && gameMode != 3) {
                        ammoEntity = new Actor(6);
                        ammoEntity.attrs = new short[12];
                        ammoEntity.attrs[6] = 200;
                        ammoEntity.attrs[9] = 200;
                        markSprite(14);
                    }
                    System.gc();
                    if (gameMode != 2 && gameMode != 3) {
                        markSprite(14);
                    }
                    markSprite(3);
                    stepCounter = 0;
                    Resources.open("/5");
                    break;
                }
            case 14:
                // Skips unmarked ids, then loads one marked sheet per call. Example with marks {3,
                // 4, 6}: the first call loads 3, then 4, then 6, and the next call finds none and
                // closes /5.
                while (stepCounter < 29 && !loadedFlags[stepCounter]) {
                    stepCounter++;
                }
                if (stepCounter < 29) {
                    loadSprite(stepCounter, false);
                    stepCounter++;
                    menuStep--;
                    break;
                }
                stepCounter = 0;
                Resources.close();
                break;
            case 15:
                // make every visible pixel of the shadow sprite translucent black
                for (int i = 0; i < sprites[7].palettes[0].length; i++) {
                    // A pixel counts as visible when any alpha bit is set. The recoloring happens
                    // before sheet 7 is prepared below, so the prepared images pick up the new
                    // color.
                    if ((sprites[7].palettes[0][i] & ~0xffffff) != 0) {
                        sprites[7].palettes[0][i] = 1711276032;
                    }
                }
                // Sheet 11 is only loaded outside modes 2 and 3, so it is only prepared there.
                if (gameMode != 2 && gameMode != 3) {
                    sprites[11].prepare(0, 0, -1, -1);
                    sprites[11].releasePixels();
                }
                sprites[6].prepare(0, 0, -1, -1);
                sprites[6].releasePixels();
                sprites[8].prepare(0, 0, -1, -1);
                sprites[8].releasePixels();
                sprites[7].prepare(0, 0, -1, -1);
                sprites[7].releasePixels();
                break;
            case 16:
                {
                    sprites[4].prepare(0, 0, -1, -1);
                    sprites[4].releasePixels();
                    sprites[17].prepare(0, 0, -1, -1);
                    sprites[17].releasePixels();
                    sprites[25].prepare(0, 0, -1, -1);
                    sprites[25].releasePixels();
                    sprites[18].prepare(0, 0, -1, -1);
                    sprites[18].releasePixels();
                    // Uses the same clamp and table lookup as unloadMenu, so the sheet prepared
                    // here is the one that was kept.
                    byte divert = stageParams[4] < 0 ? (byte) 0 : stageParams[4];
                    int divertSprite = Config.divertTable[divert][1];
                    sprites[divertSprite].prepare(0, 0, -1, -1);
                    sprites[divertSprite].releasePixels();
                    break;
                }
            case 17:
                // Sheet 10 takes the overlay image directly instead of decoded frames.
                sprites[10].setImage(scratchImage);
                scratchImage = null;
                System.gc();
                // Layer 3 switches to sheet 3 and receives its palette animation tables before
                // both palettes are prepared.
                activeSprites[3] = sprites[3];
                activeSprites[3].glyphIndex = sfxData;
                activeSprites[3].metrics = spriteOffsetY[3];
                activeSprites[3].prepare(0, 0, -1, -1);
                activeSprites[3].prepare(1, 0, -1, -1);
                bannerSprite = sprites[17];
                // Actor draws through these shared static references. In modes 2 and 3,
                // rivalSprite is taken from an empty slot.
                Actor.playerSprite = sprites[mainSpriteIndex];
                Actor.rivalSprite = sprites[11];
                Actor.markerSprite = sprites[6];
                Actor.sparkSprite = sprites[8];
                Actor.shadowSprite = sprites[7];
                Actor.pickupSprite = sprites[4];
                break;
            case 18:
                if (gameMode != 2 && gameMode != 3) {
                    int rivalVariant;
                    // Picks a random variant for the rival and, if it matches the player's default
                    // variant, moves to the next one with wrap-around. Example: variantCount 4,
                    // player variant 3, random 3 gives (3+1)%4 = 0.
                    if ((rivalVariant = Resources.random(0, player.variantCount)) == stageLinks[stageParams[0]][0]) {
                        rivalVariant = (rivalVariant + 1) % player.variantCount;
                    }
                    // The player's sheet is temporarily switched to the rival's palette so the
                    // cached frames come out in rival colors; step 20 sets it back.
                    sprites[mainSpriteIndex].palette = rivalVariant;
                    Sprite body = sprites[mainSpriteIndex];
                    if (player.fullBody) {}
                    // Slot 0 caches the first frame of animation 2 and slot 1 the first frame of
                    // animation 1.
                    int firstFrame = body.frameOf(2, 0);
                    buildSprite(0, mainSpriteIndex, firstFrame);
                    Sprite bodyAgain = sprites[mainSpriteIndex];
                    if (player.fullBody) {}
                    int secondFrame = bodyAgain.frameOf(1, 0);
                    if (player.fullBody) {
                        buildSprite(1, mainSpriteIndex, secondFrame);
                    } else {
                        // merge the separate head sprite onto the body frame
                        buildSprite(1, 9, sprites[9].frameOf(player.attrs[10], 0));
                        // The head frame is cached into slot 1, copied out, and the slot cleared,
                        // so the same slot can receive the body frame next.
                        int[] headPixels = frameOffsets[1];
                        byte headWidth = pieceShapes[1][0];
                        byte headHeight = pieceShapes[1][1];
                        byte headOffsetX = pieceShapes[1][2];
                        byte headOffsetY = pieceShapes[1][3];
                        frameOffsets[1] = null;
                        pieceShapes[1] = null;
                        System.gc();
                        buildSprite(1, mainSpriteIndex, secondFrame);
                        int[] bodyPixels = frameOffsets[1];
                        byte bodyWidth = pieceShapes[1][0];
                        byte bodyHeight = pieceShapes[1][1];
                        byte bodyOffsetX = pieceShapes[1][2];
                        byte bodyOffsetY = pieceShapes[1][3];
                        frameOffsets[1] = null;
                        pieceShapes[1] = null;
                        System.gc();
                        // The head offsets are relative to the body offset. The merged box spans
                        // both. Example: body at (-8,-20) sized 16x24 and head at (2,-10) sized
                        // 12x12 give head (-6,-30), left -8, top -30, width max(8,6)+8 = 16,
                        // height max(4,-18)+30 = 34.
                        int headX = headOffsetX + bodyOffsetX;
                        int headY = headOffsetY + bodyOffsetY;
                        int left = Math.min(bodyOffsetX, headX);
                        int top = Math.min(bodyOffsetY, headY);
                        int width = Math.max(bodyOffsetX + bodyWidth, headX + headWidth) - left;
                        int height = Math.max(bodyOffsetY + bodyHeight, headY + headHeight) - top;
                        int[] merged = new int[width * height];
                        // The head is copied row by row first, including transparent pixels.
                        for (int row = 0; row < headHeight; row++) {
                            System.arraycopy(headPixels, row * headWidth, merged, (headY - top + row) * width + (headX - left), headWidth);
                        }
                        // Body pixels with nonzero alpha are drawn over the head, so where they
                        // overlap the body shows.
                        for (int row = 0; row < bodyHeight; row++) {
                            for (int col = 0; col < bodyWidth; col++) {
                                if ((bodyPixels[row * bodyWidth + col] & ~0xffffff) != 0) {
                                    merged[(bodyOffsetY - top + row) * width + (bodyOffsetX - left + col)] = bodyPixels[row * bodyWidth + col];
                                }
                            }
                        }
                        // The merged size and origin are stored back as bytes, so they must stay
                        // within the signed byte range.
                        frameOffsets[1] = merged;
                        pieceShapes[1] = new byte[4];
                        pieceShapes[1][0] = (byte) width;
                        pieceShapes[1][1] = (byte) height;
                        pieceShapes[1][2] = (byte) left;
                        pieceShapes[1][3] = (byte) top;
                    }
                }
                // A full-body player has no head sheet to prepare, so the extra increment skips
                // step 19.
                if (player.fullBody) {
                    menuStep++;
                    break;
                }
                stepCounter = 0;
                break;
            case 19:
                {
                    // Prepares only the parts used by the two head animations in attrs[10] and
                    // attrs[11], one animation per pass, in the head variant from column 1 of
                    // variantTable.
                    Sprite head = sprites[9];
                    byte variant = stageLinks[stageParams[0]][1];
                    short anim;
                    if (stepCounter == 0) {
                        anim = player.attrs[10];
                    } else {
                        anim = player.attrs[11];
                    }
                    for (int i = 0; i < head.getAnimFrameCount(anim); i++) {
                        int frame = head.frameOf(anim, i);
                        for (int part = 0; part < head.partCount(frame); part++) {
                            int partFrame = head.partOf(frame, part);
                            head.prepare(variant, partFrame, partFrame, -1);
                        }
                    }
                    stepCounter++;
                    if (stepCounter < 2) {
                        menuStep--;
                        break;
                    }
                    // After both passes the sheet is finished and handed to Actor.headSprite.
                    // Clearing the sprites slot leaves that reference as the only one.
                    head.releasePixels();
                    head.palette = variant;
                    Actor.headSprite = head;
                    freeSprite(9);
                    break;
                }
            case 20:
                {
                    // Slot 6 caches frame 0 of sheet 10, which now holds the overlay image.
                    buildSprite(6, 10, 0);
                    Sprite body = sprites[mainSpriteIndex];
                    // Restores the player's own default variant after step 18 borrowed the palette
                    // for the rival. Step 21 does nothing.
                    byte variant = stageLinks[stageParams[0]][0];
                    body.palette = variant;
                    body.prepare(variant, 0, -1, -1);
                    body.releasePixels();
                    break;
                }
            case 22:
                if (gameMode != 2 && gameMode != 3) {
                    // Slots 3 and 2 keep two frames of sheet 5, after which the sheet is freed and
                    // only the cached frames remain.
                    buildSprite(3, 5, 2);
                    buildSprite(2, 5, 1);
                    freeSprite(5);
                }
                System.gc();
                break;
            case 23:
                // Slot 5 caches frame 1 of sheet 7, which step 15 recolored to translucent black
                // before preparing it.
                buildSprite(5, 7, 1);
                loadObjectSprites(true);
                break;
            case 24:
                if (gameMode != 2 && gameMode != 3) {
                    // After caching slot 4, the guard sheet keeps images only at indices 3 and 4
                    // for its current palette; all other images are dropped.
                    Sprite guardSheet;
                    (guardSheet = sprites[14]).prepare(0, 0, -1, -1);
                    guardSheet.releasePixels();
                    buildSprite(4, 14, 0);
                    for (int i = 0; i < guardSheet.frameCount; i++) {
                        if (i < 3 || i > 4) {
                            guardSheet.images[guardSheet.palette][i] = null;
                        }
                    }
                }
                break;
            case 25:
                // Slots 7, 8 and 9 take frames 19, 18 and 17 of sheet 17, in that order.
                buildSprite(7, 17, 19);
                buildSprite(8, 17, 18);
                buildSprite(9, 17, 17);
                // playerParams are applied after all of the player's sheets and frames are ready.
                scalePlayer(player, bounds);
                break;
            case 26:
                // The HUD buffer is 191x26, and its value, target and dirty arrays hold one entry
                // each. startGame runs only after every earlier step has finished.
                backBuffer = Image.createImage(191, 26);
                barGraphics = backBuffer.getGraphics();
                progressBuf = new int[1];
                highScores = new int[1];
                lockedFlags = new boolean[1];
                setupRace();
                break;
            case 27:
                // Drops the marks once loading no longer needs them; the next step returns true.
                loadedFlags = null;
                break;
            case 28:
                return true;
            default:
                break;
        }
        menuStep++;
        return false;
    }

    /*
     * Holds the game canvas's shared state in static fields and provides the teardown, screen-shake,
     * clipping and painting routines that read and change them. Graphics.translate is cumulative, so
     * the origin is changed only through translateOrigin, which records the current offset in
     * cameraRoll and originY; setClipRect and clipToRect subtract that offset so clip rectangles stay
     * fixed on screen while a shake moves the drawing. startShake arms a shake, updateShake applies
     * one alternating offset per call, and paintFrame resets the origin first so the HUD never shakes.
     * paintFrame chooses between the splash, a message band and the HUD, and redraws HUD parts only
     * when their bits in flags are set. releaseResources drops level data, keeps one sprite slot and
     * asks for garbage collection.
     */

    // Frees level resources and keeps only the current stage's sprite slot.
    private static void releaseResources() throws Exception {
        layout = null;
        logoImage = null;
        // Stops and releases channel 0 and frees the race sounds that game step 2 loaded.
        Resources.stopSound(0);
        Resources.release(0);
        Resources.freeSound(2 + stageParams[5]);
        Resources.freeSound(5);
        Resources.freeSound(6);
        Resources.freeSound(7);
        Resources.freeSound(8);
        ghostX = null;
        ghostY = null;
        sliceDepths = null;
        ghostSpeed = null;
        scoreLow = null;
        scoreHigh = null;
        costTable = null;
        ammoLeft = null;
        ammoMax = null;
        clipX = null;
        clipW = null;
        actorCounts = null;
        actorCountsB = null;
        pathData = null;
        // Each row is nulled before the outer array is dropped, so any other holder of the outer
        // array no longer reaches the rows; the same pattern repeats for the other nested tables
        // below.
        if (actorLists != null) {
            for (int idx = 0; idx < actorLists.length; idx++) {
                actorLists[idx] = null;
            }
            actorLists = null;
        }
        if (actorListsB != null) {
            for (int idx = 0; idx < actorListsB.length; idx++) {
                actorListsB[idx] = null;
            }
            actorListsB = null;
        }
        coinX = null;
        coinY = null;
        cooldownTable = null;
        leftImage = null;
        bottomImage = null;
        columnA = null;
        columnB = null;
        mapData = null;
        keyY = null;
        strideWidths = null;
        strideHeights = null;
        itemX = null;
        itemY = null;
        imageOffsets = null;
        if (hitboxes != null) {
            for (int idx = 0; idx < hitboxes.length; idx++) {
                hitboxes[idx] = null;
            }
            hitboxes = null;
        }
        if (shadowMap != null) {
            for (int idx = 0; idx < shadowMap.length; idx++) {
                shadowMap[idx] = null;
            }
            shadowMap = null;
        }
        roadsideKinds = null;
        bulletX = null;
        bulletY = null;
        segmentFlags = null;
        if (stripImages != null) {
            for (int idx = 0; idx < stripImages.length; idx++) {
                if (stripImages[idx] != null) {
                    for (int inner = 0; inner < stripImages[idx].length; inner++) {
                        stripImages[idx][inner] = null;
                    }
                }
                stripImages[idx] = null;
            }
            stripImages = null;
        }
        paletteData = null;
        collisionMap = null;
        if (mapLayers != null) {
            for (int idx = 0; idx < mapLayers.length; idx++) {
                if (mapLayers[idx] != null) {
                    for (int inner = 0; inner < mapLayers[idx].length; inner++) {
                        mapLayers[idx][inner] = null;
                    }
                    mapLayers[idx] = null;
                }
            }
            mapLayers = null;
        }
        batX = null;
        batY = null;
        batFrame = null;
        Actor.sheetFrames = null;
        Actor.sheetIndex = null;
        Actor.sheetCounter = null;
        Actor.sheetStart = null;
        Actor.sheetEnd = null;
        Actor.sheetStep = null;
        Actor.sheetActive = null;
        bannerSprite = null;
        // Each actor gets release() before its reference is dropped, and every one is
        // null-checked, so the method also runs when a level was only partly built or was already
        // released.
        if (player != null) {
            player.release();
            player = null;
        }
        if (ammoEntity != null) {
            ammoEntity.release();
            ammoEntity = null;
        }
        if (enemyC != null) {
            enemyC.release();
            enemyC = null;
        }
        if (bossLevelActor != null) {
            bossLevelActor.release();
            bossLevelActor = null;
        }
        if (enemyA != null) {
            enemyA.release();
            enemyA = null;
        }
        if (bossPlayer != null) {
            bossPlayer.release();
            bossPlayer = null;
        }
        if (dynamicActors != null) {
            for (int idx = 0; idx < dynamicActors.length; idx++) {
                if (dynamicActors[idx] != null) {
                    dynamicActors[idx].release();
                    dynamicActors[idx] = null;
                }
            }
            dynamicActors = null;
        }
        if (Actor.sheetRows != null) {
            for (int idx = 0; idx < Actor.sheetRows.length; idx++) {
                Actor.sheetRows[idx] = null;
            }
            Actor.sheetRows = null;
        }
        progressBuf = null;
        highScores = null;
        lockedFlags = null;
        if (pieceShapes != null) {
            for (int idx = 0; idx < pieceShapes.length; idx++) {
                pieceShapes[idx] = null;
            }
            pieceShapes = null;
        }
        if (frameImages != null) {
            for (int idx = 0; idx < frameImages.length; idx++) {
                frameImages[idx] = null;
            }
            frameImages = null;
        }
        if (frameOffsets != null) {
            for (int idx = 0; idx < frameOffsets.length; idx++) {
                frameOffsets[idx] = null;
            }
            frameOffsets = null;
        }
        backBuffer = null;
        barGraphics = null;
        Actor.bandWidth = null;
        Actor.bandHeight = null;
        Resources.close();
        // A negative stage kind falls back to row 0 so it can index Config.divertTable; for example
        // -1 keeps slot Config.divertTable[0][1], the sprite that paintFrame draws when
        // stageParams[4] is 0.
        byte firstStage = stageParams[4] < 0 ? (byte) 0 : stageParams[4];
        int keepSlot = Config.divertTable[firstStage][1];
        // Every one of the 29 sprite slots except keepSlot is cleared, so the kept sprite is still
        // usable by paintFrame and paintSplash after teardown.
        for (int slot = 0; slot < 29; slot++) {
            if (slot != keepSlot) {
                freeSprite(slot);
            }
        }
        tileOffsets = null;
        animData = null;
        bandColorIndex = null;
        Actor.bandRows = null;
        releaseFonts();
        // Asks the VM to collect everything just dropped before the next level loads.
        System.gc();
    }

    // Starts a screen shake unless a stronger one is still running.
    static void startShake(int length, int dx, int dy, int magnitude) {
        // A new request replaces the running one when none is active or when its magnitude is at
        // least as large, so ties restart. With magnitude 5 running, a request of 3 is ignored and
        // a request of 5 restarts. shakeSign goes back to 1 so the first offset points along (dx,
        // dy).
        if (shakeTicks <= 0 || shakeMagnitude <= magnitude) {
            shakeLength = length;
            shakeDx = dx;
            shakeDy = dy;
            shakeMagnitude = magnitude;
            shakeSign = 1;
            shakeTicks = length;
        }
    }

    private static void resetShake() {
        // Stops any shake at once and puts the origin back, rather than letting it decay in
        // updateShake.
        shakeTicks = 0;
        translateOrigin(0, 0);
    }

    private static void updateShake(int delta) throws Exception {
        // With focus or the splash showing, the call returns without using up ticks, so the
        // current offset stays in place and the shake resumes later.
        if (hasFocus) {
            return;
        }
        if (crashing) {
            return;
        }
        if (shakeTicks > 0) {
            // Scale is the remaining fraction of the shake times its magnitude in 12-bit fixed
            // point. With length 8, 4 ticks left and magnitude 2 it is (4*2<<12)/8 = 4096, so dx 3
            // gives an offset of 3 pixels, and the offset falls linearly as ticks drop.
            // shakeLength is only ever set together with shakeTicks, so a zero length never
            // reaches this division.
            int scale = (shakeTicks * shakeMagnitude << 12) / shakeLength;
            translateOrigin((shakeDx * scale >> 12) * shakeSign, (shakeDy * scale >> 12) * shakeSign);
            // Alternating the sign on each call makes the origin jump back and forth across the
            // resting point.
            shakeSign = -shakeSign;
            shakeTicks -= delta;
            // Once the ticks run out, the origin returns to zero in the same call, so no offset is
            // left behind.
            if (shakeTicks <= 0) {
                translateOrigin(0, 0);
                return;
            }
        }
    }

    /**
     * Translates by the difference from the stored origin because translate adds to the current
     * one; going from (2, 0) to (-2, 0) translates by (-4, 0).
     */
    private static void translateOrigin(int newX, int newY) {
        graphics.translate(newX - cameraRoll, newY - originY);
        cameraRoll = newX;
        originY = newY;
    }

    private static void setFullClip() {
        // The play area lies below the 54-pixel top band, and 54 + 235 ends at row 289, the line
        // where the bottom band starts.
        setClipRect(0, 54, 240, 235);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // Screen coordinates are shifted by the current origin so the clip rectangle does not move
        // with a shake.
        graphics.setClip(x - cameraRoll, y - originY, w, h);
    }

    private static void clipToRect(int x, int y, int w, int h) {
        // Same origin correction as setClipRect, but Graphics.clipRect intersects with the
        // existing clip instead of replacing it.
        graphics.clipRect(x - cameraRoll, y - originY, w, h);
    }

    private static void paintFrame() throws Exception {
        // Dropping any shake offset first keeps the HUD and overlays still; updateShake applies
        // the offset again on its next call.
        translateOrigin(0, 0);
        if (chargeC < 3276 && stageParams[4] == 0) {
            if (heightA < accelX) {
                activeSprites[3].palette = 0;
                measureString(wrapString(Resources.getText(96), 3, 160), 3, 120, 150, 17);
            }
            // The sprite slides from y 140 toward 240 as chargeC grows; chargeC 1638 puts it at
            // 140 + 100 * 1638 / 3276 = 190.
            int barY = 140 + 100 * chargeC / 3276;
            sprites[Config.divertTable[0][1]].drawFrame(graphics, 0, barY, 320, 0);
        }
        if (bannerTimer > 0) {
            bannerSprite.drawFrame(graphics, 20, 120, 160, 0);
        }
        // Exactly one of three layouts is drawn: the splash while hideSprites is set, a message
        // band while focus is held, otherwise the HUD.
        if (crashing) {
            paintSplash();
            drawSpeedometer();
        } else if (hasFocus) {
            graphics.setColor(0);
            graphics.drawLine(0, 289, 240, 289);
            setClipRect(0, 0, 240, 320);
            // nextAlarm doubles as the resource id of the message bytes shown in the bottom band.
            drawMessage(Resources.getTextBytes(nextAlarm), 292, 17);
            dragY = 4096;
            bonusTimer = 0;
        } else {
            // Only one of six bits is set, chosen by animFrame % 6, so each HUD group refreshes on
            // one frame in six; animFrame 7 gives bit 0x02, which passes the 0x42 energy test.
            // Every group test also includes 0x40, which a full redraw adds, so then all groups
            // draw in one frame.
            int flagMask = 1 << animFrame % 6;
            setClipRect(0, 0, 240, 320);
            graphics.setColor(bgColor);
            graphics.drawLine(0, 289, 240, 289);
            // A full redraw repaints both bands and then sets the flags of every group that fits
            // the mode, so the code below draws all of them in this frame.
            if (needsRedraw) {
                dragY = 4096;
                bonusTimer = 0;
                flagMask |= 0x40;
                graphics.setColor(hudColor);
                fillClippedRect(0, 0, 240, 54);
                graphics.setColor(bgColor);
                fillClippedRect(0, 289, 240, 31);
                if (gameMode == 0 || gameMode == 1) {
                    activeSprites[3].palette = 0;
                    activeSprites[3].drawFrame(graphics, 134, 132, 15, 0);
                }
                drawSpeedometer();
                // Modes other than 2 and 3 get 0x100f8, which includes combo 0x10 and points 0x20;
                // modes 2 and 3 get 0x138c8, which swaps those for the rank, time and record rows
                // 0x800, 0x1000 and 0x2000.
                if (gameMode != 3 && gameMode != 2) {
                    flags |= 0x100f8;
                } else {
                    flags |= 0x138c8;
                }
                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    flags |= 4;
                }
                if (alarmTimer > 0 && gameMode != 3 && gameMode != 2) {
                    flags |= 1;
                }
                if ((flags & 0x10) != 0) {
                    activeSprites[3].palette = 0;
                    drawString("/", 3, 34, 3, 17);
                }
                activeSprites[3].palette = 0;
                int labelY;
                int valueY;
                // Modes 2 and 3 put the gear label at the top-left corner, because their rank rows
                // take the middle of the top band.
                if (gameMode != 2 && gameMode != 3) {
                    labelY = 60;
                    valueY = 69;
                } else {
                    labelY = 3;
                    valueY = 9;
                }
                drawStringById(25, 3, labelY, 5, 20);
                drawString(new StringBuffer().append("/").append(maxGear).toString(), 3, valueY, 20, 20);
            }
            if (flags != 0) {
                graphics.setColor(hudColor);
                if ((flagMask & 0x42) != 0) {
                    if ((flags & 2) != 0) {
                        activeSprites[3].palette = 0;
                        activeSprites[3].drawFrame(graphics, 134, 132, 15, 0);
                        flags &= ~2;
                    }
                    if ((flags & 4) != 0) {
                        int barWidth;
                        // Bar width scales energy 0..250 to 0..104 pixels, so 125 gives 52. The
                        // clip limits frame 1 to that width from x 132, then the full-screen clip
                        // comes back. Zero width skips the draw but still clears the flag.
                        if ((barWidth = energy * 104 / 250) > 0) {
                            setClipRect(132, 0, barWidth, 54);
                            activeSprites[3].palette = 1;
                            activeSprites[3].drawFrame(graphics, 134, 132, 15, 0);
                            setClipRect(0, 0, 240, 320);
                            activeSprites[3].palette = 0;
                        }
                        flags &= ~4;
                    }
                }
                if ((flags & 8) != 0 && (flagMask & 0x44) != 0) {
                    // The shown lap is kept between 1 and maxGear (the laps), so lap 0 shows 1; if
                    // maxGear is below 1, maxGear itself is shown.
                    int shown = Math.min(Math.max(Actor.lap, 1), maxGear);
                    activeSprites[3].palette = 0;
                    int valueY = 69;
                    if (gameMode == 3 || gameMode == 2) {
                        valueY = 9;
                    }
                    fillClippedRect(valueY - 7, 20, 7, 9);
                    drawString(new StringBuffer().append("").append(shown).toString(), 3, valueY, 20, 24);
                    flags &= ~8;
                }
                if (gameMode != 3 && gameMode != 2 && (flags & 0x10) != 0 && (flagMask & 0x48) != 0) {
                    fillClippedRect(1, 3, 30, 29);
                    int comboShown;
                    // Mode 1 shows kills, while other modes show comboCount + 1 in frame 1 until
                    // comboCount reaches 3.
                    if (gameMode == 1) {
                        comboShown = kills;
                        activeSprites[3].palette = 0;
                    } else {
                        comboShown = comboCount + 1;
                        if (comboCount < 3) {
                            activeSprites[3].palette = 1;
                        } else {
                            activeSprites[3].palette = 0;
                        }
                    }
                    activeSprites[3].drawFrame(graphics, 135 + comboShown, 1, 3, 0);
                    flags &= ~0x10;
                }
                if (gameMode != 3 && gameMode != 2 && (flags & 0x20) != 0 && (flagMask & 0x48) != 0) {
                    int pointsShown;
                    if (gameMode == 1) {
                        // The minus one here and the plus one at drawing cancel, so mode 1 shows
                        // scoreTable[0] and other modes show lastChoice + 1.
                        pointsShown = scoreTable[0] - 1;
                    } else {
                        pointsShown = lastChoice;
                    }
                    fillClippedRect(39, 3, 12, 9);
                    activeSprites[3].palette = 0;
                    drawString(new StringBuffer().append("").append(pointsShown + 1).toString(), 3, 39, 3, 20);
                    flags &= ~0x20;
                }
                if ((flags & 0x40) != 0 && (flagMask & 0x50) != 0) {
                    fillClippedRect(168, 0, 70, 12);
                    activeSprites[3].palette = 1;
                    drawNumber(cash, 110, 0, 3, 238, 0, 24);
                    flags &= ~0x40;
                    activeSprites[3].palette = 0;
                }
                if ((flags & 0x200) != 0) {
                    flags &= ~0x200;
                }
                if ((flags & 0x400) != 0) {
                    fillClippedRect(0, 33, 30, 21);
                    flags &= ~0x400;
                }
                // The alarm band shares the 0x01 refresh slot with full redraws; bit 0x80 clears
                // the band before bit 0x01 writes the new label.
                if ((flagMask & 0x41) != 0) {
                    if ((flags & 0x80) != 0) {
                        if (gameMode != 4 && gameMode != 5) {
                            fillClippedRect(30, 33, 210, 21);
                        } else {
                            fillClippedRect(0, 33, 240, 21);
                        }
                        flags &= ~0x80;
                    }
                    if ((flags & 1) != 0) {
                        if (nextAlarm != -1) {
                            String label = Resources.getText(nextAlarm);
                            activeSprites[3].measure(label, 0, label.length());
                            // glyphWidth is read right after drawText on the label, so the
                            // centering depends on that call running first; keep the order.
                            int glyphW = Sprite.lastWidth;
                            int textX = 120 - (glyphW >> 1);
                            // Outside modes 4 and 5 the text may not start left of x 30, the edge
                            // of the cleared band.
                            if (gameMode != 4 && gameMode != 5 && textX < 30) {
                                textX = 30;
                            }
                            // Message 90 appends a number; outside metric mode it is scaled by
                            // 1000/914, so 914 becomes 1000. formatNumber fills nameBytes and
                            // numStart..numEnd, that range is highlighted while drawing, then the
                            // highlight is reset to -1 so later text is not marked.
                            if (nextAlarm == 90) {
                                int barLen = distanceFeet;
                                if (!metricUnits) {
                                    barLen = barLen * 1000 / 914;
                                }
                                formatNumber(barLen, metricUnits ? 108 : 109, 0);
                                activeSprites[3].measure(new String(nameBytes, "UTF-8"), numStart, numEnd);
                                textX -= Sprite.lastWidth >> 1;
                                Sprite.rangeStart = numStart;
                                Sprite.rangeEnd = numEnd;
                                drawBytesString(nameBytes, 3, textX + glyphW, 38, 20);
                                Sprite.rangeStart = -1;
                                Sprite.rangeEnd = -1;
                            }
                            drawStringById(nextAlarm, 3, textX, 38, 20);
                            if (nextAlarm != 90) {
                                Math.min(airTime, 3);
                            }
                        }
                        flags &= ~1;
                    }
                }
                // The rank, time and record rows draw only while the player is not in state -1,
                // which has its own results table below.
                if (player.state != -1) {
                    if ((flags & 0x800) != 0) {
                        if (gameMode == 3) {
                            int rankIdx;
                            // The rank index is capped at 2. Mode 3 reads scoreTable[rank]; mode 2
                            // takes comboCount minus one when positive and reads from the end, so
                            // comboCount 1 gives rank 0 and scoreTable[2].
                            if ((rankIdx = comboCount) > 2) {
                                rankIdx = 2;
                            }
                            activeSprites[3].palette = 2;
                            drawStringById(68 + rankIdx, 3, 120, 5, 17);
                            drawString(formatTime((long) scoreTable[0 + rankIdx], 11), 3, 120, 22, 17);
                        } else if (gameMode == 2) {
                            int rankIdx;
                            if ((rankIdx = comboCount > 0 ? comboCount - 1 : comboCount) > 2) {
                                rankIdx = 2;
                            }
                            activeSprites[3].palette = 2;
                            drawStringById(68 + rankIdx, 3, 120, 5, 17);
                            drawString(formatTime((long) scoreTable[2 - rankIdx], 11), 3, 120, 22, 17);
                        }
                        flags &= ~0x800;
                    }
                    // This flag is not cleared, so the time line redraws on every frame while it
                    // stays set.
                    if ((flags & 0x1000) != 0) {
                        activeSprites[3].palette = 3;
                        if (gameMode == 3) {
                            drawStringById(49, 3, 120, 40, 17);
                            activeSprites[3].palette = 2;
                            drawStringById(71, 3, 235, 40, 24);
                        } else if (gameMode == 2) {
                            drawStringById(50, 3, 120, 40, 17);
                        }
                        activeSprites[3].palette = 3;
                        drawString(formatTime((long) bonusPoints, 11), 3, 120, 58, 17);
                    }
                    if ((flags & 0x2000) != 0) {
                        if (gameMode == 3) {
                            if (elapsedMillis > 0L) {
                                drawString(new StringBuffer().append("+").append(elapsedMillis).append(".0 S").toString(), 3, 235, 58, 24);
                            } else {
                                drawString("0.0 S", 3, 235, 58, 24);
                            }
                        } else if (gameMode == 2) {
                            if (recordB > 0) {
                                activeSprites[3].palette = 0;
                                drawString(new StringBuffer().append("").append(bestTime).toString(), 3, 120, 80, 17);
                            }
                            // recordC drops by one on each frame the name is drawn, so the name
                            // shows for recordC frames.
                            if (playerName != null && recordC > 0) {
                                activeSprites[3].palette = 1;
                                drawString(playerName, 3, 120, 120, 17);
                                recordC--;
                            }
                        }
                    }
                }
                if ((flags & 0x10000) != 0 && (flagMask & 0x60) != 0) {
                    drawOverlay();
                    flags &= ~0x10000;
                }
            }
            drawEnergyBar();
            drawSpeedometer();
            setClipRect(0, 0, 240, 320);
            // At full energy in modes 0 and 1 the bar is drawn every frame; on screens 47, 48, 49
            // and 51 it alternates frames every 8 animTimer ticks, so ticks 0-7 use frame 0 and
            // ticks 8-15 use frame 1.
            if ((gameMode == 0 || gameMode == 1) && energy == 250) {
                if (currentScreen == 47 || currentScreen == 48 || currentScreen == 49 || currentScreen == 51) {
                    if ((animTimer >> 3 & 1) == 0) {
                        activeSprites[3].palette = 0;
                    } else {
                        activeSprites[3].palette = 1;
                    }
                }
                activeSprites[3].drawFrame(graphics, 134, 132, 15, 0);
            }
            activeSprites[3].palette = 0;
            // The notice stays up while cursorX counts down by deltaTime per frame, and the
            // countdown can end below zero.
            if (bannerPosition > 0) {
                bannerPosition -= deltaTime;
                drawImageAt(25, 114);
            }
        }
        // Results table: a heading, then in every mode except 4 three ranked rows. Mode 1 prints
        // plain scores and mode 2 times, both from scoreTable[2] down; mode 3 prints times from
        // scoreTable[0] up; other modes print empty text.
        if (player.state == -1) {
            activeSprites[3].palette = 0;
            drawStringById(51, 3, 120, 40, 17);
            int rowY = 70;
            String rowText = "";
            if (gameMode == 4) {
                activeSprites[3].palette = 1;
                return;
            }
            for (int row = 0; row < 3; row++) {
                activeSprites[3].palette = 1;
                drawStringById(68 + row, 3, 110, rowY, 24);
                if (gameMode == 1) {
                    rowText = new StringBuffer().append("").append(scoreTable[2 - row]).append(" ").toString();
                } else if (gameMode == 2) {
                    rowText = formatTime((long) scoreTable[2 - row], 11);
                } else if (gameMode == 3) {
                    rowText = formatTime((long) scoreTable[0 + row], 11);
                }
                drawString(rowText, 3, 130, rowY, 20);
                rowY += 15;
            }
        }
    }

    /**
     * Needs currentSegment of at least 1 and different bounds for the segment, since the ratio
     * indexes currentSegment - 1 and divides by hi - lo.
     */
    private static void updateCamera(int delta) {
        angle = 1024;
        int lo = player.stageBounds[Actor.currentSegment - 1];
        int hi = player.stageBounds[Actor.currentSegment];
        int ratio;
        // Height within the segment maps to 0..512 and is clamped to 0..768; bounds 100 and 300
        // with height 200 give 256, so angle becomes 1280.
        if ((ratio = (player.height - lo) * 512 / (hi - lo)) > 768) {
            ratio = 768;
        } else if (ratio < 0) {
            ratio = 0;
        }
        angle += ratio;
        // While the height changes, angle eases from cameraBase toward the target by
        // clamp(delta*5, 0, 4096)/4096 of the gap; delta 100 moves it about 12% of the way. Angle
        // is at most 1792 here, so the 0x7ff mask leaves it unchanged. Adding animTimer & 0x10
        // toggles 16 on and off every 16 ticks.
        if (player.height != player.prevHeight) {
            angle = cameraBase + (Math.min(Math.max(delta * 5, 0), 4096) * ((angle & 0x7ff) - cameraBase) >> 12);
            angle += animTimer & 0x10;
        }
    }

    private static void paintSplash() {
        int topH = 0;
        int bottomH = 0;
        int barW = 0;
        // remain is the distance of ambientLight from 14336 and drives a transition in stages,
        // sketched below.
        int remain = 14336 - ambientLight;
        setClipRect(0, 0, 240, 320);
        int topRows;
        int bottomRows;
        // Under 2048 the bands open in proportion, so remain 1024 gives 27 top rows and 17 bottom
        // rows. From 2048 to 3686 the bands are full and the line grows over 1638 units, so remain
        // 2867 gives 169*819/1638 = 84 pixels. After that it stays at 169.
        if (remain < 2048) {
            topRows = 54 * remain / 2048;
            bottomRows = 35 * remain / 2048;
        } else {
            topRows = 54;
            bottomRows = 35;
            if (remain < 3686) {
                barW = 169 * (remain - 2048) / 1638;
            } else {
                barW = 169;
            }
        }
        byte stageKind;
        if ((stageKind = stageParams[4]) == 1) {
            activeSprites[3].palette = 0;
            measureString(wrapString(Resources.getText(97), 3, 160), 3, 120, 60, 17);
            sprites[Config.divertTable[stageKind][1]].drawFrame(graphics, 0, -20, 320, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, topRows);
        graphics.fillRect(0, 320 - bottomRows, 240, 320);
        // The header sprite and its label are shifted up by the rows the top band still lacks, so
        // they slide in together with the band.
        sprites[18].drawFrame(graphics, 0, 0, topRows - 54, 0);
        graphics.setColor(7704471);
        graphics.drawLine(240, 20, 240 - barW, 20);
        activeSprites[0].palette = 0;
        drawStringById(72, 0, 120, 25 - (54 - topRows), 17);
        // Screen 43 skips the bottom label; drawMessage skips its text on the same screen.
        if (currentScreen != 43) {
            activeSprites[3].palette = 0;
            drawStringById(74, 3, 120, 303 + (35 - bottomRows), 3);
        }
        // Between 2048 and 3686 the footer plays a range keyed to remain and returns; beyond that
        // it loops row 1 of sprites[18] using animTimer modulo its frame count.
        if (remain > 2048) {
            if (remain < 3686) {
                Actor.drawRange(sprites[18], 0, 0, 285, remain - 2048, 3686);
                return;
            }
            int frameCount = sprites[18].getAnimFrameCount(1);
            sprites[18].drawAnimFrame(graphics, 1, animTimer % frameCount, 0, 285, 0);
        }
    }

    /**
     * Paints both bands in color 0 using the current clip, then wraps the message to 230 pixels
     * and draws it centered at x 120. A null message, or screen 43, leaves only the cleared bands
     * and the header.
     */
    private static void drawMessage(byte[] message, int y, int timer) {
        graphics.setColor(0);
        fillClippedRect(0, 0, 240, 54);
        fillClippedRect(0, 289, 240, 31);
        if (message != null && currentScreen != 43) {
            drawBytesString(wrapBytes(message, 3, 230), 3, 120, y, timer);
        }
        drawSpeedometer();
    }

    /*
     * Draws the racing screen of a 240 by 320 canvas: a heads-up display of energy bar, speedometer
     * and softkey panels, and a pseudo-3D road built from ten projected slices. All state is held in
     * static fields, so the drawing methods share it without passing arguments. `projectRoad` walks
     * the track segments ahead of the camera and fills the slice arrays with screen positions, widths
     * and scales. `renderRoad` must run after it in the same frame, because it reads those arrays to
     * paint walls, verges, ground and scaled road strips from the nearest slice to the farthest. The
     * HUD methods redraw only when their shown values differ, unless a full redraw is requested.
     */

    /**
     * Repaints only when gain or loss changed since the last draw, clipping from the smaller of
     * the old and new gain so the area the bar shrank from is cleared by the background frame.
     * Each of the 9 rows runs the base colour from the current value to column 121, then overlays
     * the loss span and the gain span ending at the current value. For example, barGain 2048 gives
     * gainX = 45 + 21 + 9 = 75.
     */
    private static void drawEnergyBar() {
        if (dragY != accelY || bonusTimer != accelX) {
            int clipX;
            setClipRect(clipX = (Math.min(bonusTimer, accelX) * 91 >> 12) + 21, 305, 103, 12);
            bannerSprite.drawFrame(graphics, 6, 21, 319, 0);
            int currentX = (heightA * 91 >> 12) + 21 + 9;
            int gainX = (accelX * 91 >> 12) + 21 + 9;
            int lossX = (accelY * 91 >> 12) + 21 + 9;
            // each row is shifted one pixel left to draw a slanted bar
            for (int row = 0; row < 9; row++) {
                graphics.setColor(Palette.barColors[0][row]);
                graphics.drawLine(currentX - row, 306 + row, 121 - row, 306 + row);
                if (heightA != accelY) {
                    graphics.setColor(Palette.barColors[1][row]);
                    graphics.drawLine(lossX - row, 306 + row, currentX - row, 306 + row);
                }
                if (heightA != accelX) {
                    graphics.setColor(Palette.barColors[2][row]);
                    graphics.drawLine(gainX - row, 306 + row, currentX - row, 306 + row);
                }
            }
            dragY = accelY;
            bonusTimer = accelX;
        }
    }

    /**
     * Fills a full-width band centred vertically and the softkey strip at the bottom, then draws
     * the softkey labels. The height is 17 per line plus one line and a margin of 20, so lineCount
     * 3 gives 88 and a top of (320 - 88) / 2 = 116, which is returned so the caller can place text
     * inside. A negative id leaves that label null, and a failure while reading text also leaves
     * the labels null rather than aborting the panel.
     */
    private static int drawPanel(int lineCount, int color, int leftTextId, int rightTextId) {
        int height = 17 * (lineCount + 1) + 20;
        int top = (320 - height) / 2;
        graphics.setColor(color);
        fillClippedRect(0, top, 240, height);
        if (autoFire) {
            fillClippedRect(0, 285, 240, 35);
        } else {
            fillClippedRect(0, 289, 240, 31);
        }
        String leftText = null;
        String rightText = null;
        try {
            if (rightTextId >= 0) {
                rightText = Resources.getText(rightTextId);
            }
            if (leftTextId >= 0) {
                leftText = Resources.getText(leftTextId);
            }
        } catch (Exception ignored) {}
        drawCaptionLines(leftText, rightText, 0);
        return top;
    }

    /**
     * Draws frame 6 of sprite 25 anchored at the bottom-left corner of the screen.
     */
    private static void drawOverlay() {
        sprites[25].drawFrame(graphics, 6, 0, 320, 0);
    }

    /**
     * Repaints the dial background, the extra frame shown in state 4, the toggling label, the
     * speed, the lap number and the needle. The needle tip is placed 11 pixels from the hub at
     * (201, 317), using the sine of the angle for x and its cosine term for y, scaled by 11 and
     * shifted down by 12 bits. Black lines from offset base points form a dark edge; four coloured
     * lines from a 2 by 2 block of base points then make the needle thick. The clip is reset to
     * the whole screen at the end, so later drawing is not limited to the dial.
     */
    private static void drawSpeedometer() {
        if (!needsRedraw) {
            setClipRect(148, 294, 70, 24);
        }
        bannerSprite.drawFrame(graphics, 7, 231, 320, 0);
        if (gameMode == 4) {
            bannerSprite.drawFrame(graphics, 8, 231, 320, 0);
        }
        activeSprites[0].palette = 0;
        drawStringById(metricUnits ? 27 : 28, 0, 190, 313, 20);
        activeSprites[3].palette = 0;
        drawNumber(scaleDistance(player.speed), -1, 0, 3, 182, 307, 24);
        activeSprites[3].palette = 1;
        drawString(new StringBuffer().append("").append(Actor.lap).toString(), 3, 207, 299, 24);
        // needle tip from the sine table
        int tipX = 201 + (Resources.sinTable[angle & 0x7ff] * 11 >> 12);
        int tipY = 317 + (Resources.sinTable[512 - angle & 0x7ff] * 11 >> 12);
        graphics.setColor(0);
        graphics.drawLine(201, 319, tipX, tipY);
        graphics.drawLine(203, 317, tipX, tipY);
        graphics.setColor(9575936);
        graphics.drawLine(201, 317, tipX, tipY);
        graphics.drawLine(201, 318, tipX, tipY);
        graphics.drawLine(202, 317, tipX, tipY);
        graphics.drawLine(202, 318, tipX, tipY);
        cameraBase = angle;
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Fills slice entries 0 to 10 with camera-relative positions, directions and screen
     * projections, advancing one segment per slice and wrapping to segment 0 at `segmentCount` so
     * the track loops. Slices that lie entirely nearer than depth 500 keep width and scale 0,
     * which `renderRoad` treats as not visible.
     */
    private static void projectRoad() throws Exception {
        int spareX = 0;
        int endX = 0;
        int endDepth = 0;
        int endHeight = 0;
        int segment = cameraSegment;
        int heading = phase;
        int slope = columnB[segment] - cameraAngle;
        int x = -cameraLateral;
        int depth = -cameraDepth;
        int baseHeight = -cameraHeight;
        // Raises the start height by the player's depth times the cosine term of the slope on the
        // player's segment; when the camera is on another segment, a quarter of that segment's
        // cosine term is added (4096 gives 1024).
        int lift = player.depth * Resources.sinTable[512 - (columnB[player.segment] - cameraAngle) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            lift += Resources.sinTable[512 - (columnB[cameraSegment] - cameraAngle) & 0x7ff] << 10 >> 12;
        }
        int height = baseHeight - (lift + combo);
        int roadWidth = roadHalfWidth << 1;
        int dirZ = 0;
        int slice;
        // walk ten slices ahead and project the near edge of each onto the screen
        for (slice = 0; slice < 10; slice++) {
            actorCounts[slice] = 0;
            actorCountsB[slice] = 0;
            // The step direction comes from the accumulated heading and the current segment slope;
            // both entries are read from the same sine table.
            int dirX = -Resources.sinTable[512 - heading & 0x7ff];
            dirZ = Resources.sinTable[heading & 0x7ff] * Resources.sinTable[slope & 0x7ff] >> 12;
            short dirY = Resources.sinTable[512 - slope & 0x7ff];
            ghostX[slice] = segment;
            ghostY[slice] = x;
            sliceDepths[slice] = depth;
            ghostSpeed[slice] = height;
            scoreLow[slice] = dirX;
            scoreHigh[slice] = dirZ;
            costTable[slice] = dirY;
            int prevX = x - roadHalfWidth;
            int prevDepth = depth;
            int prevHeight = height;
            // Each slice advances a quarter of its direction vector, so a direction component of
            // 4096 moves 1024 units.
            x += dirX >> 2;
            depth += dirZ >> 2;
            height += dirY >> 2;
            endX = x - roadHalfWidth;
            endDepth = depth;
            endHeight = height;
            cooldownTable[slice] = 0;
            ammoLeft[slice] = 0;
            if (endDepth >= 500) {
                // clip the slice against the near plane
                if (prevDepth < 500) {
                    prevX = (endX - prevX) * (500 - prevDepth) / (endDepth - prevDepth) + prevX;
                    prevHeight = (endHeight - prevHeight) * (500 - prevDepth) / (endDepth - prevDepth) + prevHeight;
                    prevDepth = 500;
                }
                // The scale is focalLength / depth in 12-bit fixed point; x is centred on column
                // 120 and y is measured upward from `horizonY`.
                int scale = (ambientR << 12) / prevDepth;
                int screenY = horizonY - (prevHeight * scale >> 12);
                int screenX = 120 + (prevX * scale >> 12);
                int width;
                // The width is held between 22 and 518. The minimum keeps `renderRoad`'s strip
                // index (width - 22) >> 2 from going negative, and the maximum caps it at 124. A
                // width below 22 is recentred, so width 10 moves screenX by -6.
                if ((width = roadWidth * scale >> 12) < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    // For an over-wide slice, screenX is shifted by half the excess plus a share
                    // proportional to `cameraDepth`, so the clamped span follows the camera's side
                    // of the road.
                    screenX += (excess >> 1) + excess * cameraLateral / (roadHalfWidth << 1);
                    width = 518;
                }
                coinX[slice] = screenX;
                coinY[slice] = screenY;
                cooldownTable[slice] = width;
                ammoLeft[slice] = scale;
            }
            segment++;
            if (segment >= mapWidth) {
                segment = 0;
            }
            // The heading accumulates each segment's curve, and the slope is taken relative to
            // `slopeOffset`.
            heading += columnA[segment];
            slope = columnB[segment] - cameraAngle;
        }
        // Entry 10 closes the last slice. It is projected only if the final point is past the near
        // plane and still moving forward (dirZ > 0); otherwise its width stays 0 and slice 9 is
        // skipped when drawing.
        cooldownTable[slice] = 0;
        ammoLeft[slice] = 0;
        if (endDepth >= 500 && dirZ > 0) {
            int scale = (ambientR << 12) / endDepth;
            int screenY = horizonY - (endHeight * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            ghostY[slice] = x;
            sliceDepths[slice] = depth;
            ghostSpeed[slice] = height;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }
            coinX[slice] = screenX;
            coinY[slice] = screenY;
            cooldownTable[slice] = width;
            ammoLeft[slice] = scale;
        }
    }

    /**
     * Draws slices from nearest to farthest. Each slice fills rows upward from its near edge to
     * its far edge, and `roadBottom` rises as rows are drawn, so farther slices never paint over
     * nearer ones. Walls narrow the horizontal window `viewLeft` to `viewRight`, so everything
     * farther is drawn only between them. `inRun` keeps wall sides and verge edges continuous
     * across consecutive slices until the lane layout changes or a segment ends the run.
     */
    private static void renderRoad() {
        int spareX = 0;
        int spareY = 0;
        int spareZ = 0;
        int prevClosedLeft = 0;
        int prevClosedRight = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int inRun = 0;
        int leftSide = 0;
        int rightSide = 0;
        int segment = cameraSegment;
        lastBottomY = 289;
        int topY = 289;
        int viewLeft = 0 - cameraRoll;
        int viewWidth = 240;
        int viewRight = viewLeft + 240;
        graphics.setColor(16711680);
        setFullClip();
        for (int slice = 0; slice < 10; slice++) {
            int leftDone = 0;
            int rightDone = 0;
            // Both the near entry and the far entry must have been projected (nonzero width) for a
            // slice to be drawn.
            if (cooldownTable[slice] != 0 && cooldownTable[slice + 1] != 0) {
                ammoMax[slice] = topY;
                clipX[slice] = viewLeft;
                clipW[slice] = viewWidth;
                int nearX = coinX[slice];
                int nearY = coinY[slice];
                int nearW = cooldownTable[slice];
                int farX = coinX[slice + 1];
                int farY = coinY[slice + 1];
                int farW = cooldownTable[slice + 1];
                // number of closed lanes on each side of this segment
                int closedLeft = mapData[segment] >> 2 & 3;
                int closedRight = mapData[segment] >> 4 & 3;
                int nearRoadX;
                int farRoadX;
                int nearRoadW;
                int farRoadW;
                // With no closed lanes the full width is used. If every lane is closed, the road
                // collapses to its centre point. Otherwise whole lanes are cut: nearW 120 with 3
                // lanes and one closed on the left gives nearRoadX = nearX + 40 and nearRoadW 80.
                if (closedLeft <= 0 && closedRight <= 0) {
                    nearRoadX = nearX;
                    farRoadX = farX;
                    nearRoadW = nearW;
                    farRoadW = farW;
                } else if (closedLeft + closedRight >= laneCount) {
                    nearRoadX = nearX + (nearW >> 1);
                    farRoadX = farX + (farW >> 1);
                    nearRoadW = 0;
                    farRoadW = 0;
                } else {
                    int nearLane = nearW / laneCount;
                    int farLane = farW / laneCount;
                    int nearCut = nearLane * closedLeft;
                    int farCut = farLane * closedLeft;
                    nearRoadX = nearX + nearCut;
                    nearRoadW = nearW - (nearCut + nearLane * closedRight);
                    farRoadX = farX + farCut;
                    farRoadW = farW - (farCut + farLane * closedRight);
                }
                // A change in lane closure restarts the run, so wall sides and verge edges are
                // recomputed from this slice.
                if (closedLeft != prevClosedLeft || closedRight != prevClosedRight) {
                    inRun = 0;
                }
                prevClosedLeft = closedLeft;
                prevClosedRight = closedRight;
                byte flags = segmentFlags[segment];
                // Only slices that overlap the band from row 54 down to row 289 are drawn.
                if (nearY >= 54 && farY <= 289) {
                    int depth;
                    int fog;
                    if ((depth = sliceDepths[slice]) > fogStart) {
                        // For example, fogStart 5120 and depth 7680 give (2560 << 8) / 5120 = 128,
                        // an even blend of the fog colour and the base colour.
                        fog = (depth - fogStart << 8) / (10240 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // walls beside the road
                    if ((flags & 0xc0) == 128) {
                        if (inRun == 0) {
                            leftSide = (flags & 1) != 0 ? 1 : 0;
                            rightSide = (flags & 2) != 0 ? 1 : 0;
                        }
                        // Alternating colours by segment parity give the striped look.
                        int wallBase = (segment & 1) == 0 ? colorEvenB : colorOddB;
                        int wallColor = blendColor(colorBaseNear, wallBase, fog);
                        graphics.setColor(wallColor);
                        int bottom = lastBottomY;
                        // The left wall fills the gap between the near and far road edges from row
                        // 54 down to `roadBottom`. At the start of a run, or on the first slice,
                        // it extends to the view's left edge. The window's left edge then moves to
                        // the wall, so farther slices draw only to its right.
                        if (leftSide != 0) {
                            int wallLeft;
                            int wallRight;
                            if (nearRoadX < farRoadX) {
                                wallLeft = nearRoadX;
                                wallRight = farRoadX;
                            } else {
                                wallLeft = farRoadX;
                                wallRight = nearRoadX;
                                if (nearRoadX > viewLeft) {
                                    clipW[slice] += clipX[slice] - wallRight;
                                    clipX[slice] = wallRight;
                                }
                            }
                            if (wallRight > viewRight) {
                                wallRight = viewRight;
                            }
                            if (wallRight > viewLeft) {
                                if (inRun == 0 || slice == 0) {
                                    wallLeft = 0 - cameraRoll;
                                }
                                if (wallLeft < viewLeft) {
                                    wallLeft = viewLeft;
                                }
                                graphics.fillRect(wallLeft, 54, wallRight - wallLeft, bottom - 54);
                                viewWidth += viewLeft - wallRight;
                                viewLeft = wallRight;
                            }
                            leftDone = 1;
                        }
                        // The right wall mirrors the left one, reaching the right screen edge at
                        // the start of a run and narrowing the window from the right.
                        if (rightSide != 0) {
                            int wallRight = nearRoadX + nearRoadW;
                            int wallLeft;
                            if ((wallLeft = farRoadX + farRoadW) > wallRight) {
                                int swap = wallRight;
                                wallRight = wallLeft;
                                wallLeft = swap;
                                if (swap < viewRight) {
                                    clipW[slice] = wallLeft - clipX[slice];
                                }
                            }
                            if (wallLeft < viewLeft) {
                                wallLeft = viewLeft;
                            }
                            if (wallLeft < viewRight) {
                                if (inRun == 0 || slice == 0) {
                                    wallRight = 240 - cameraRoll;
                                }
                                if (wallRight > viewRight) {
                                    wallRight = viewRight;
                                }
                                graphics.fillRect(wallLeft, 54, wallRight - wallLeft, bottom - 54);
                                viewWidth = wallLeft - viewLeft;
                            }
                            rightDone = 1;
                        }
                        inRun = 1;
                    }
                    viewRight = viewLeft + viewWidth;
                    // When the near edge is higher on screen than the far edge, the slice is seen
                    // from behind and no ground is drawn; only the slice's top clip row is
                    // updated.
                    if (nearY < farY) {
                        if (nearY < topY) {
                            topY = nearY + 1;
                        }
                        ammoMax[slice] = topY;
                    } else if (nearY >= farY) {
                        // The first row drawn is kept above `roadBottom` and the bottom of the
                        // play area, and the far edge is kept at or below row 54, so nearer rows
                        // are never overwritten.
                        int rowY = nearY;
                        if (nearY >= lastBottomY) {
                            rowY = lastBottomY - 1;
                        } else if (rowY >= 289) {
                            rowY = 288;
                        }
                        if (farY < 54) {
                            farY = 54;
                        }
                        if (rowY >= farY && clipW[slice] > 0) {
                            int groundBase = (segment & 1) == 0 ? colorOddA : difficulty;
                            int groundColor = blendColor(colorBaseFar, groundBase, fog);
                            // verges beside the road
                            if ((flags & 0xc0) == 64) {
                                int sideIndex = flags & 0xf;
                                int sideBase = bandColorIndex[sideIndex][segment & 1];
                                int sideColor = blendColor(colorBaseNear, sideBase, fog);
                                int sideWidth = tileOffsets[sideIndex];
                                int farScale = ammoLeft[slice + 1];
                                if (inRun == 0) {
                                    leftSide = 0;
                                    rightSide = 0;
                                    byte sideMask = animData[sideIndex];
                                    int nearSide = sideWidth * ammoLeft[slice] >> 12;
                                    if ((sideMask & 1) != 0) {
                                        leftEdge = nearRoadX - nearSide;
                                        leftSide = 1;
                                    }
                                    if ((sideMask & 2) != 0) {
                                        rightEdge = nearRoadX + nearRoadW + nearSide;
                                        rightSide = 1;
                                    }
                                    inRun = 1;
                                }
                                int farSide = sideWidth * farScale >> 12;
                                int leftLimit = 0;
                                if (leftSide != 0) {
                                    int oldEdge = leftEdge;
                                    int newEdge;
                                    leftEdge = newEdge = farRoadX - farSide;
                                    fillRightSpan(oldEdge, newEdge, nearRoadX + 2, farRoadX + 2, nearY, farY, viewLeft, groundColor, sideColor);
                                    leftDone = 1;
                                    leftLimit = Math.max(nearRoadX, farRoadX);
                                }
                                if (rightSide != 0) {
                                    int oldEdge = rightEdge;
                                    int newEdge;
                                    rightEdge = newEdge = farRoadX + farRoadW + farSide;
                                    fillLeftSpan(oldEdge, newEdge, nearRoadX + nearRoadW - 2, farRoadX + farRoadW - 2, nearY, farY, leftLimit, viewRight, groundColor, sideColor);
                                    rightDone = 1;
                                }
                            }
                            // Without a wall or verge on a side, the ground colour fills from the
                            // window edge to 2 pixels past the road edge, so it meets the road
                            // strips without a gap.
                            if (leftDone == 0) {
                                int edge;
                                int min = Math.min(edge = Math.max(nearRoadX, farRoadX) + 2, viewRight);
                                if (viewLeft < min) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(viewLeft, farY, min - viewLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int edge;
                                int max = Math.max(edge = Math.min(nearRoadX + nearRoadW, farRoadX + farRoadW) - 2, viewLeft);
                                if (viewRight > max) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(max, farY, viewRight - max, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point steps per screen row
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            // The start values are offset by rowY - nearY, because the first row
                            // may have been moved above the near edge.
                            int rowX = (nearX << 16) + (rowY - nearY) * stepX;
                            int rowW = (nearW << 16) + (rowY - nearY) * stepW;
                            // When all lanes are closed, no strips are drawn and `roadBottom`
                            // jumps straight to the far edge.
                            if (closedLeft + closedRight < laneCount) {
                                Image[] images = stripImages[segment & 1];
                                while (rowY >= farY) {
                                    int rowWidth;
                                    int fullWidth = rowWidth = rowW >> 16;
                                    rowWidth -= 22;
                                    // Strip images are pre-scaled in 4-pixel width steps starting
                                    // at 22, so a row 62 pixels wide uses strip 10. The image is
                                    // centred on the row, and closed lanes are removed from both
                                    // sides using that strip's lane width.
                                    int stripIndex = rowWidth >> 2;
                                    int width;
                                    int drawX = (rowX >> 16) - ((width = images[stripIndex].getWidth()) - fullWidth >> 1);
                                    int srcX = imageOffsets[stripIndex] * closedLeft;
                                    int destX = drawX + srcX;
                                    int drawW = width - (srcX + imageOffsets[stripIndex] * closedRight);
                                    int overLeft;
                                    // The row is clipped to this slice's window by trimming the
                                    // source from the left and the width from the right; rows with
                                    // nothing left are skipped.
                                    if ((overLeft = destX - clipX[slice]) < 0) {
                                        drawW += overLeft;
                                        srcX -= overLeft;
                                        destX = clipX[slice];
                                    }
                                    int overRight;
                                    if ((overRight = clipX[slice] + clipW[slice] - (destX + drawW)) < 0) {
                                        drawW += overRight;
                                    }
                                    if (drawW > 0) {
                                        // Copies a one-pixel-high region anchored at its top-left
                                        // corner (TOP | LEFT).
                                        graphics.drawRegion(images[stripIndex], srcX, 0, drawW, 1, 0, destX, rowY, 20);
                                    }
                                    rowY--;
                                    rowX -= stepX;
                                    rowW -= stepW;
                                }
                                // One below the last row tested, that is the topmost row drawn, so
                                // farther slices stop above it.
                                lastBottomY = rowY + 1;
                            } else {
                                lastBottomY = farY;
                            }
                        }
                    }
                }
                if (++segment >= mapWidth) {
                    segment = 0;
                }
                // Flag 0x20 ends the run, so the next slice restarts its wall sides and verge
                // edges.
                if ((flags & 0x20) != 0) {
                    inRun = 0;
                }
            } else if (++segment >= mapWidth) {
                segment = 0;
            }
        }
        // The window left after all walls is stored in entry 10.
        clipX[10] = viewLeft;
        clipW[10] = viewWidth;
    }

    /*
     * Keeps a pseudo-3D road scene in shared static state, advances it once per frame and paints it.
     * updateState moves the player, rivals and other actors, resolves collisions only after every
     * actor has moved, derives a per-mode progress value in comboCount, and then eases camera and
     * screen-offset values toward the current track segment. drawTrack reads per-slice projection
     * arrays (segment, lateral offset, depth, height, scale) and paints ten slices from far to near,
     * so nearer geometry overdraws farther. Each slice can hold fog-blended walls, shape commands,
     * boxes, sprites and actors. fillRightSpan and fillLeftSpan fill a band bounded by one slanted
     * edge, clipped on one side.
     */

  private static void updateState(int elapsed) throws Exception {
    flagB = false;
    // flagB is set when the current curve keeps its direction over the next 8 segments
    if (columnA[player.segment] != 0) {
      int i;
      for (i = 1; i <= 8; i++) {
        // The modulo wraps the look-ahead past the end of the map; a product of zero or below
        // means a straight or a reversed bend, and the loop leaves i at 9 only when all eight
        // segments matched.
        int k = columnA[(player.segment + i) % mapWidth];
        if (columnA[player.segment] * k <= 0)
          break;
      }
      if (i > 8)
        flagB = true;
    }
    // Steering runs before moving so this frame's movement already uses the new steering; rival,
    // boss and enemyA updates are skipped in modes 2 and 3.
    player.steer(elapsed);
    player.move(elapsed);
    if (gameMode != 2 && gameMode != 3) {
      enemyA.think(elapsed);
      enemyA.move(elapsed);
    }
    if (gameMode != 2 && gameMode != 3) {
      bossPlayer.updateRival(elapsed);
      bossPlayer.move(elapsed);
    }
    if (gameMode != 2 && gameMode != 3) {
      bossLevelActor.updateBoss(elapsed);
      bossLevelActor.move(elapsed);
    }
    // enemyC and the dynamic actors update in every mode.
    enemyC.tick(elapsed);
    for (int j = 0; j < dynamicActors.length; j++)
      dynamicActors[j].update(elapsed);
    // Collisions run only after every actor has moved, so each test sees this frame's positions; a
    // dead player skips all pair collisions.
    player.checkCollision();
    if (!player.dead) {
      for (int j = 0; j < dynamicActors.length; j++) {
        if (dynamicActors[j].active)
          dynamicActors[j].collide();
      }
      if (gameMode != 2 && gameMode != 3 && bossPlayer.active) {
        bossPlayer.checkCollision();
        bossPlayer.collide();
      }
      if (gameMode != 2 && gameMode != 3 && enemyA.active) {
        enemyA.collide();
      }
    }
    if (gameMode != 2 && gameMode != 3) {
      ammoEntity.step(elapsed);
    }
    if (gameMode != 2 && gameMode != 3 && !player.dead && bossLevelActor.active) {
      bossLevelActor.checkCollision();
      bossLevelActor.collide();
    }
    if (!isGoldMedal) {
      if (gameMode == 5) {
        // Mode 5: while the rival is active the value is 1 only if it is within 100 units
        // (distanceTo above -100), otherwise 0; an inactive rival with remaining() above 0 gives
        // 1, and none remaining gives 0.
        if (bossPlayer.active) {
          comboCount = 0;
          if (bossPlayer.distanceTo(player) > -100)
            comboCount++;
        } else if (bossPlayer.remaining() <= 0) {
          comboCount = 0;
        } else {
          comboCount = 1;
        }
      } else if (gameMode == 2) {
        // Mode 2 counts down: at comboCount 3 it waits for scoreTable[0], at 2 for scoreTable[1],
        // and so on; it steps by at most one per frame.
        if (comboCount > 0 && bonusPoints >= scoreTable[3 - comboCount]) {
          comboCount--;
          if (lastPosition != comboCount)
            needsRedraw = true;
          if (comboCount < 0)
            comboCount = 0;
        }
      } else if (gameMode == 3) {
        // The sum is a long because elapsedMillis is long. The first j whose limit is at least the
        // sum wins, e.g. a sum between scoreTable[0] and scoreTable[1] gives 1; a sum of at least
        // scoreTable[2] gives 3.
        if (bonusPoints + elapsedMillis * 1000L < scoreTable[2]) {
          for (int j = 0; j < 3; j++) {
            int limit = scoreTable[0 + j];
            if (bonusPoints + elapsedMillis * 1000L <= limit) {
              comboCount = j;
              break;
            }
          }
        } else {
          comboCount = 3;
        }
        if (lastPosition != comboCount)
          needsRedraw = true;
      } else {
        // Other modes take the rival's rank and add one while it is active and within 100 units of
        // the player.
        comboCount = bossPlayer.rank;
        if (bossPlayer.active && bossPlayer.distanceTo(player) > -100)
          comboCount++;
      }
    }
    // The 0x10 flag is raised only outside modes 1 to 3; updating lastPosition makes each change
    // trigger once.
    if (lastPosition != comboCount) {
      if (gameMode != 1 && gameMode != 3 && gameMode != 2)
        flags |= 0x10;
      lastPosition = comboCount;
    }
    horizonY = 190 + (colorB >> 1);
    int n = 0;
    keyLock = n;
    // Easing factor out of 4096, clamped so a large or negative elapsed can never overshoot or
    // reverse; elapsed 100 gives 500, closing about 12% of the gap to targetSpeed.
    n = Math.min(Math.max(elapsed * 5, 0), 4096);
    combo += n * (player.targetSpeed - combo) >> 12;
    cameraSegment = player.segment;
    // The camera sits 640 + bonus units behind the player; a negative result puts it in the
    // previous segment.
    cameraDepth = player.depth - (640 + bonus);
    if (cameraDepth < 0) {
      // Adding the 1024-unit segment length and stepping cameraSegment back keeps the camera inside
      // a segment; e.g. depth 300 and bonus 0 give -340, then 684 in segment position-1, wrapping
      // to mapWidth-1 at the start.
      cameraDepth += 1024;
      cameraSegment--;
      if (cameraSegment < 0)
        cameraSegment += mapWidth;
      phase = -(columnA[player.segment] * player.depth) >> 10;
      cameraLateral = player.lateral;
      // Indexing the 2048-entry table (masked by 0x7FF) at 512 minus the angle reads it a quarter
      // period ahead; the result is scaled by >>12.
      cameraLateral -= Resources.sinTable[512 - phase & 0x7FF] << 10 >> 12;
      cameraLateral -= Resources.sinTable[512 - (phase + columnA[player.segment]) & 0x7FF] * player.depth >> 12;
    } else {
      phase = columnA[player.segment] * (1024 - player.depth) >> 10;
      cameraLateral = player.lateral - (Resources.sinTable[512 - phase & 0x7FF] * player.depth >> 12);
    }
    if (!splashShown)
      cameraLateral += keyLock;
    // Same easing scheme as above at a slower rate, e.g. elapsed 100 gives 300/4096 of the gap to
    // columnB[cameraSegment].
    n = Math.min(Math.max(elapsed * 3, 0), 4096);
    cameraAngle += n * (columnB[cameraSegment] - cameraAngle) >> 12;
    int m = hitFlash;
    m += columnA[player.segment] * player.depth >> 10;
    // The offset is divided by the near and far scales, wrapped to 0..2047 and mapped onto 240
    // columns; a wrapped value of 1024 gives 120, the screen centre.
    leftWheelX = 240 * ((m << 7) / nearScale & 0x7FF) >> 11;
    bottomOffset = 240 * ((m << 7) / farScale & 0x7FF) >> 11;
    m = deathTimer;
    m += columnB[player.segment] * player.depth >> 10;
    // Vertical terms from cameraAngle, divided by the near and far scales, are added to the base
    // positions below.
    int leftY = ((Resources.sinTable[512 - cameraAngle & 0x7FF] << 13) / nearScale >> 12) + colorB;
    int rightY = ((Resources.sinTable[512 - cameraAngle & 0x7FF] << 13) / farScale >> 12) + colorB;
    carScreenX = carBaseX + (m << 2) / nearScale + leftY;
    bottomY = bottomBase + (m << 2) / farScale + rightY;
    updateShake(elapsed);
    updateTimers(elapsed);
    if (gameMode == 5) {
      // The reset fires only on the frame the player enters state 2, detected by comparing against
      // prevState.
      if (player.state == 2 && player.state != player.prevState)
        resetPlayer();
      // Mode 5 sends event 15 on every frame the player's position is a multiple of 50 while the
      // rival is inactive with some remaining.
      if (!bossPlayer.active && bossPlayer.remaining() > 0 && player.segment % 50 == 0)
        onEvent(15);
    }
  }

  private static void drawTrack() throws Exception {
    int prevLeft = 0;
    int prevRight = 0;
    int prevTop = 0;
    boolean hasPrev = false;
    // One tenth of the lateral offset change between slice 0 and slice 3.
    segmentStep = (ghostY[3] - ghostY[0]) / 10;
    // slices are drawn from the farthest to the nearest
    for (int ii = 9; ii >= 0; ii--) {
      // The clip is reset and then narrowed to this slice's rectangle, kept below y 54 and above
      // its ammoMax bound.
      setFullClip();
      graphics.clipRect(clipX[ii], 54, clipW[ii], ammoMax[ii] - 54);
      int segment = ghostX[ii];
      int offsetX = ghostY[ii];
      int depth = sliceDepths[ii];
      int offsetY = ghostSpeed[ii];
      int scale = ammoLeft[ii];
      int fogLevel;
      // Fog grows linearly from fogStart to depth 10240 on a 0..256 scale, e.g. fogStart 5120 and
      // depth 7680 give (2560<<8)/5120 = 128.
      if (depth > fogStart) {
        fogLevel = (depth - fogStart << 8) / (10240 - fogStart);
      } else {
        fogLevel = 0;
      }
      // The start banner is two rows of eight cells in alternating colour; the +1 on each size
      // closes gaps left by integer truncation.
      if (segment == 0 && depth > 500) {
        int top1 = offsetY + 800;
        int top2 = offsetY + 500;
        int x1 = coinX[ii];
        int x2 = x1 + cooldownTable[ii];
        int y1 = horizonY - (top1 * scale >> 12);
        int y2 = horizonY - (top2 * scale >> 12);
        // checkered banner over the start line
        for (int index = 0; index < 2; index++) {
          int value = index & 0x1;
          for (int index2 = 0; index2 < 8; index2++) {
            if (value == 0) {
              graphics.setColor(0);
            } else {
              graphics.setColor(16777215);
            }
            fillClippedRect(((x2 - x1) * index2 >> 3) + x1, ((y2 - y1) * index >> 1) + y1, (x2 - x1 >> 3) + 1,
                (y2 - y1 >> 1) + 1);
            value = value + 1 & 0x1;
          }
        }
        graphics.setColor(0);
        graphics.drawLine(x1, y1, x1, coinY[ii]);
        graphics.drawLine(x2, y1, x2, coinY[ii]);
      }
      if (enemyC.active && ii == 2)
        enemyC.shoot();
      byte b;
      if ((b = segmentFlags[segment]) != 0 && (b & 0xC0) == 192) {
        int left;
        int right;
        int top;
        // The nearest slice spans the whole 240-pixel width shifted by cameraRoll, with its top
        // fixed at 54.
        if (ii == 0) {
          left = 0 - cameraRoll;
          right = 240 - cameraRoll;
          top = 54;
        } else {
          left = coinX[ii];
          right = left + cooldownTable[ii];
          top = horizonY - ((offsetY + hillDivisor) * scale >> 12);
        }
        // Joining needs the farther slice's edges, so the first wall slice only records them.
        // Colours alternate by segment parity and fade toward colorBaseNear with fog.
        if (hasPrev) {
          int color1;
          int color2;
          if ((segment & 0x1) == 0) {
            color1 = roadColorA;
            color2 = roadColorB;
          } else {
            color1 = grassColorA;
            color2 = grassColorB;
          }
          if (fogLevel > 0) {
            color1 = blendColor(colorBaseNear, color1, fogLevel);
            color2 = blendColor(colorBaseNear, color2, fogLevel);
          }
          int nextBottom = coinY[ii + 1];
          graphics.setColor(color2);
          fillClippedRect(left, top, right - left, prevTop - top);
          graphics.setColor(color1);
          int bottom = coinY[ii];
          fillTriangle(left, top, left, bottom, prevLeft, prevTop);
          fillTriangle(prevLeft, prevTop, left, bottom, prevLeft, nextBottom);
          fillTriangle(right, top, right, bottom, prevRight, prevTop);
          fillTriangle(prevRight, prevTop, right, bottom, prevRight, nextBottom);
        }
        prevLeft = left;
        prevRight = right;
        prevTop = top;
        hasPrev = true;
        if ((b & 0x10) != 0) {
          int width = (right - left) * rumbleWidthScale >> 10;
          int bottom = coinY[ii];
          // The band rises above the top by the slice height times hillNumerator/hillDivisor.
          int raised = top - (bottom - top) * hillNumerator / hillDivisor;
          int color = rumbleColor;
          if (fogLevel > 0)
            color = blendColor(colorBaseNear, color, fogLevel);
          graphics.setColor(color);
          fillClippedRect(left - width, raised, width, bottom - raised);
          fillClippedRect(right, raised, width, bottom - raised);
          fillClippedRect(left, raised, right - left, top - raised);
          // Clearing hasPrev stops the next nearer slice joining onto this raised edge.
          hasPrev = false;
        }
      }
      short word;
      // Tiles at depth 500 or less are skipped, which also keeps the sprite scale division below
      // away from zero.
      if ((word = bulletY[segment]) != 0 && depth > 500) {
        if ((word & 0xF000) == 12288 && ii != 0 && ii < 15) {
          boolean mirrored = ((word & 0x800) != 0);
          int shape = word & 0x7FF;
          int color = 0;
          for (int index = 0; index < paletteData[shape]; index++) {
            short[] cmd;
            if ((cmd = mapLayers[shape][index])[0] == 0) {
              // Command 0 sets an RGB colour packed from cmd[1..3]; later commands in the list
              // draw with it.
              color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
              if (fogLevel != 0)
                color = blendColor(colorBaseNear, color, fogLevel);
            } else if (cmd[0] == 1) {
              int left;
              int right;
              if (mirrored) {
                // Mirroring negates the x offset and swaps which edge the width extends from.
                right = -cmd[1] + offsetX;
                left = right - cmd[3];
              } else {
                left = cmd[1] + offsetX;
                right = left + cmd[3];
              }
              int bottom = cmd[2] + offsetY;
              int top = bottom + cmd[4];
              // Projection: screen x is 120 + x*scale>>12 and screen y is horizonY - y*scale>>12;
              // e.g. scale 2048 and x 100 give 170.
              int sx1 = 120 + (left * scale >> 12);
              int sx2 = 120 + (right * scale >> 12);
              int sy1 = horizonY - (top * scale >> 12);
              int sy2 = horizonY - (bottom * scale >> 12);
              graphics.setColor(color);
              fillClippedRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
            } else if (cmd[0] == 2) {
              // The top bits of each y word, shifted arithmetically by 14, give a slice offset, so
              // one triangle may span neighbouring slices; the low 13 bits hold the height.
              int slice1 = ii + (cmd[2] >> 14);
              int slice2 = ii + (cmd[4] >> 14);
              int slice3 = ii + (cmd[6] >> 14);
              if (slice1 < 10 && slice2 < 10 && slice3 < 10) {
                int scale1 = ammoLeft[slice1];
                int scale2 = ammoLeft[slice2];
                int scale3 = ammoLeft[slice3];
                // A zero scale means that slice has no projection, so the triangle is skipped.
                if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                  int y1 = (cmd[2] & 0x1FFF) + ghostSpeed[slice1];
                  int y2 = (cmd[4] & 0x1FFF) + ghostSpeed[slice2];
                  int y3 = (cmd[6] & 0x1FFF) + ghostSpeed[slice3];
                  int x1;
                  int x2;
                  int x3;
                  if (mirrored) {
                    x1 = -cmd[1] + ghostY[slice1];
                    x2 = -cmd[3] + ghostY[slice2];
                    x3 = -cmd[5] + ghostY[slice3];
                  } else {
                    x1 = cmd[1] + ghostY[slice1];
                    x2 = cmd[3] + ghostY[slice2];
                    x3 = cmd[5] + ghostY[slice3];
                  }
                  int sx1 = 120 + (x1 * scale1 >> 12);
                  int sx2 = 120 + (x2 * scale2 >> 12);
                  int sx3 = 120 + (x3 * scale3 >> 12);
                  int sy1 = horizonY - (y1 * scale1 >> 12);
                  int sy2 = horizonY - (y2 * scale2 >> 12);
                  int sy3 = horizonY - (y3 * scale3 >> 12);
                  graphics.setColor(color);
                  fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                }
              }
            } else if (cmd[0] == 3) {
              int slice1 = ii + (cmd[2] >> 14);
              int slice2 = ii + (cmd[4] >> 14);
              if (slice1 <= 10 && slice2 <= 10) {
                int scale1 = ammoLeft[slice1];
                int scale2 = ammoLeft[slice2];
                if (scale1 != 0 && scale2 != 0) {
                  int y1 = (cmd[2] & 0x1FFF) + ghostSpeed[slice1];
                  int y2 = (cmd[4] & 0x1FFF) + ghostSpeed[slice2];
                  int x1;
                  int x2;
                  if (mirrored) {
                    x1 = -cmd[1] + ghostY[slice1];
                    x2 = -cmd[3] + ghostY[slice2];
                  } else {
                    x1 = cmd[1] + ghostY[slice1];
                    x2 = cmd[3] + ghostY[slice2];
                  }
                  int sx1 = 120 + (x1 * scale1 >> 12);
                  int sx2 = 120 + (x2 * scale2 >> 12);
                  int sy1 = horizonY - (y1 * scale1 >> 12);
                  int sy2 = horizonY - (y2 * scale2 >> 12);
                  graphics.setColor(color);
                  graphics.drawLine(sx1, sy1, sx2, sy2);
                }
              }
            }
          }
        }
        if ((word & 0xF000) == 8192 && ii < 9) {
          // Boxes read the next farther slice, so the farthest slice is skipped.
          boolean mirrored = ((word & 0x800) != 0);
          int shape = word & 0x7FF;
          int x0 = roadHalfWidth + sceneOffset;
          short width = strideWidths[shape];
          if (mirrored)
            x0 = -x0 - width;
          int x1 = x0 + width;
          int sx0 = 120 + ((offsetX + x0) * scale >> 12);
          int sx1 = 120 + ((offsetX + x1) * scale >> 12);
          int top = horizonY - ((offsetY + strideHeights[shape]) * scale >> 12);
          int bottom = horizonY - (offsetY * scale >> 12);
          int nextScale = ammoLeft[ii + 1];
          int nextY = ghostSpeed[ii + 1];
          int nextTop = horizonY - ((nextY + strideHeights[shape]) * nextScale >> 12);
          int nextBottom = horizonY - (nextY * nextScale >> 12);
          // The front face is darkened by farFogShade before fog is applied.
          int frontColor = blendColor(keyY[shape], 0, farFogShade);
          if (fogLevel != 0)
            frontColor = blendColor(colorBaseNear, frontColor, fogLevel);
          graphics.setColor(frontColor);
          fillClippedRect(sx0, top, sx1 - sx0, bottom - top);
          int nextX1 = 120 + ((ghostY[ii + 1] + x1) * nextScale >> 12);
          int nextX0 = 120 + ((ghostY[ii + 1] + x0) * nextScale >> 12);
          // When the farther edge projects right of the near right edge, the right side is visible
          // and is lightened toward white; otherwise the left side is shaded toward black.
          if (nextX1 > sx1) {
            int sideColor = blendColor(keyY[shape], 16777215, highlightShade);
            if (fogLevel != 0)
              sideColor = blendColor(colorBaseNear, sideColor, fogLevel);
            graphics.setColor(sideColor);
            fillTriangle(sx1, top, nextX1, nextTop, sx1, bottom);
            fillTriangle(nextX1, nextTop, sx1, bottom, nextX1, nextBottom);
          } else {
            int sideColor = blendColor(keyY[shape], 0, nearFogShade);
            if (fogLevel != 0)
              sideColor = blendColor(colorBaseNear, sideColor, fogLevel);
            graphics.setColor(sideColor);
            fillTriangle(nextX0, nextTop, sx0, top, nextX0, nextBottom);
            fillTriangle(sx0, top, nextX0, nextBottom, sx0, bottom);
          }
        }
        if ((word & 0xF000) == 4096) {
          boolean mirrored = ((word & 0x800) != 0);
          int shape = word & 0x7FF;
          short dx = bulletX[shape];
          int kind = roadsideKinds[shape] & 0xFF;
          int worldX = dx + offsetX;
          int worldY = itemX[kind] + offsetY;
          // Sprite scale is the camera distance over depth, capped at 4096; e.g. bonus 0 and depth
          // 1280 give 2048, half size.
          drawSprite(10 + kind, Math.min(4096, (640 + bonus << 12) / depth), 120 + (worldX * scale >> 12),
              horizonY - (worldY * scale >> 12), mirrored ? 1 : 0);
        }
      }
      if (ii <= 12) {
        // Back-layer actors draw before front-layer actors; only the first count entries of each
        // list are used.
        Actor[] array = actorListsB[ii];
        short count = actorCountsB[ii];
        for (int index = 0; index < count; index++)
          array[index].drawBack();
        Actor[] array1 = actorLists[ii];
        short count1 = actorCounts[ii];
        for (int index = 0; index < count1; index++)
          array1[index].drawFront();
      }
    }
    // Leaves full-screen clipping for whatever draws next.
    setFullClip();
  }

  // fills from the slanted edge (segX,segY)-(scanX,scanY2) rightwards, clipped at leftBound
  private static void fillRightSpan(int segX, int scanX, int scanY, int otherScan, int segY, int scanY2, int leftBound, int preStripeColor, int postStripeColor) {
    int xMax, xMin, y_xMax, y_scanY = segY;
    // h is the height of the band from scanY2 down to segY.
    int h = segY - scanY2;
    if (scanX > segX) {
      if (segX < leftBound) {
        // Clipping the slanted edge at leftBound recomputes its y by linear interpolation; the
        // divisor is nonzero because scanX > segX here.
        y_scanY = scanY2 + (segY - scanY2) * (leftBound - scanX) / (segX - scanX) + 1;
        segX = leftBound;
      }
      xMax = segX;
      xMin = scanX;
      y_xMax = scanY2;
    } else {
      if (scanX < leftBound)
        scanX = leftBound;
      xMax = scanX;
      xMin = segX;
      y_xMax = segY;
    }
    // m is the farther right of scanY and otherScan; nothing is drawn unless it lies right of
    // leftBound.
    int m = Math.max(scanY, otherScan);
    int g = m - xMax;
    if (m > leftBound) {
      if (m > xMin) {
        graphics.setColor(preStripeColor);
        // The pre-stripe rectangle runs from xMax to m and is drawn only when m passes xMin.
        graphics.fillRect(xMax, scanY2, g, h);
      }
      graphics.setColor(postStripeColor);
      if (xMin > leftBound)
        graphics.fillTriangle(segX, y_scanY, scanX, scanY2, xMax, y_xMax);
      if (xMax > leftBound)
        graphics.fillRect(leftBound, scanY2, xMax - leftBound, h);
    }
  }

  // fills from the slanted edge (segX,y2)-(scanX,scanY2) leftwards, clipped to clipLeft..clipRight
  private static void fillLeftSpan(int segX, int scanX, int scanY, int otherScan, int y2, int scanY2, int clipLeft, int clipRight, int preStripeColor, int postStripeColor) {
    int xMax, xMin, yMax_xMin, yMax = y2;
    if (scanX < segX) {
      if (segX > clipRight) {
        // Mirror of the right-span clipping: the edge is cut at clipRight and its y interpolated;
        // scanX < segX keeps the divisor nonzero.
        yMax = scanY2 + (y2 - scanY2) * (clipRight - scanX) / (segX - scanX) + 1;
        segX = clipRight;
      }
      xMin = segX;
      xMax = scanX;
      yMax_xMin = scanY2;
    } else {
      if (scanX > clipRight)
        scanX = clipRight;
      xMin = scanX;
      xMax = segX;
      yMax_xMin = y2;
    }
    // m is the farther left of scanY and otherScan; the pre-stripe rectangle starts at m or at
    // clipLeft, whichever is larger.
    int m = Math.min(scanY, otherScan);
    if (m < clipRight) {
      if (m < xMax) {
        graphics.setColor(preStripeColor);
        graphics.fillRect((m >= clipLeft) ? m : clipLeft, scanY2, xMin - ((m >= clipLeft) ? m : clipLeft), y2 - scanY2);
      }
      graphics.setColor(postStripeColor);
      if (xMax < clipRight)
        graphics.fillTriangle(segX, yMax, scanX, scanY2, xMin, yMax_xMin);
      // The post-stripe rectangle fills from xMin to clipRight over the band's height.
      if (xMin < clipRight)
        graphics.fillRect(xMin, scanY2, clipRight - xMin, y2 - scanY2);
    }
  }

    /*
     * Runs the in-race frame and part of the menu flow on a GameCanvas, with almost all game state
     * held in static fields that the methods share. drawScene advances the track and paints the road.
     * It then paints two background strips that wrap horizontally inside a clip window, and files
     * active actors into depth-sorted per-slot lists through insertActor. After that it draws the
     * dashboard, effects and line overlays. setupRace must run before a race, because it restores
     * camera, player, counters and traffic to start values chosen by gameMode. Menus move through
     * menuTable rows and keep a stack of earlier menus, and confirm dialogs paint once into an
     * off-screen buffer and then redraw only the selection on top of it.
     */

    private static void drawScene() throws Exception
    {
        // The clip is reset to full both before and after the road, so later drawing starts from a
        // known clip whatever drawRoad leaves.
        projectRoad();
        setFullClip();
        renderRoad();
        setFullClip();

        // The lower strip's height is cut so its bottom edge stops at clipBottom; for example,
        // bottomY 250, height 60 and clipBottom 289 give bottom_y2 289 and bottom_h 39.
        int bottom_h = bottomImage.getHeight();
        int bottom_y2 = bottomY + bottom_h;
        if(bottom_y2 > lastBottomY)
        {
            bottom_y2 = lastBottomY;
            bottom_h = bottom_y2 - bottomY;
        }
        
        updateEffects(true);
        
        // The background is painted only when clip slot 10 has positive width, and
        // clipX[10]/clipW[10] then bound it horizontally between y 54 and 289.
        if(clipW[10] > 0)
        {
            setFullClip();
            // originY shifts the view. A positive value fills a hudColor band of that height just
            // above y 54, while a negative value fills a bgColor band of -originY pixels from y
            // 289, and cameraRoll moves every fill left.
            if (originY > 0)
            {
                graphics.setColor(hudColor);
                graphics.fillRect(0 - cameraRoll, 54 - originY, 240, originY);
            } else
            if(originY < 0)
            {
                graphics.setColor(bgColor);
                graphics.fillRect(0 - cameraRoll, 289, 240, -originY);
            }
            graphics.clipRect(clipX[10], 54, clipW[10], 235);
            // The upper strip is cut to clipBottom in the same way as the lower one.
            int car_h = leftImage.getHeight();
            int car_y2 = carScreenX + car_h;
            if(car_y2 > lastBottomY)
            {
                car_y2 = lastBottomY;
                car_h = car_y2 - carScreenX;
            }
            // Rows from the window top at 54 down to the upper strip are filled with hudColor.
            if(carScreenX > 54)
            {
                graphics.setColor(hudColor);
                graphics.fillRect(0 - cameraRoll, 54, 240, Math.min(carScreenX, lastBottomY) - 54);
            }
            // If the upper strip ends above the lower strip, groundColor fills the gap between
            // them. Otherwise the upper strip is shortened to end at bottom_y2, so it never covers
            // past the lower strip.
            if(car_y2 < bottom_y2)
            {
                graphics.setColor(groundColor);
                fillClippedRect(0 - cameraRoll, car_y2, 240, bottom_y2 - car_y2);
            } else
            {
                car_h = bottom_y2 - carScreenX;
            }
            // the strip is drawn in two parts so it wraps around horizontally
            if(car_h > 0)
            {
                // For example, leftWheelX 40 puts source columns 0..199 at x 40 and columns
                // 200..239 at x 0, so the image looks scrolled right by 40 with its tail wrapped
                // to the left edge.
                graphics.drawRegion(leftImage, 0, 0, 240 - leftWheelX, car_h, 0, leftWheelX - cameraRoll, carScreenX, 0);
                graphics.drawRegion(leftImage, 240 - leftWheelX, 0, leftWheelX, car_h, 0, 0 - cameraRoll, carScreenX, 0);
            }
            if(bottom_h > 0)
            {
                graphics.drawRegion(bottomImage, 0, 0, 240 - bottomOffset, bottom_h, 0, bottomOffset - cameraRoll, bottomY, 0);
                graphics.drawRegion(bottomImage, 240 - bottomOffset, 0, bottomOffset, bottom_h, 0, 0 - cameraRoll, bottomY, 0);
            }
            // Any rows left between the lower strip and clipBottom get colorBaseFar.
            if(bottom_y2 < lastBottomY)
            {
                graphics.setColor(colorBaseFar);
                graphics.fillRect(0 - cameraRoll, bottom_y2, 240, lastBottomY - bottom_y2);
            }
        }
        // insertActor only files actors into the per-slot lists and draws nothing itself.
        if(!crashing)
        {
            for(int i = 0; i < dynamicActors.length; i++)
                insertActor(dynamicActors[i]);

        }
        // Modes 2 and 3 never queue these four actors, which matches setupRace leaving them alone
        // in those modes.
        if(gameMode != 2 && gameMode != 3)
            insertActor(ammoEntity);
        if(gameMode != 2 && gameMode != 3)
            insertActor(enemyA);
        if(gameMode != 2 && gameMode != 3)
            insertActor(bossPlayer);
        if(gameMode != 2 && gameMode != 3)
            insertActor(bossLevelActor);
        insertActor(player);
        drawTrack();
        drawEffects(graphics, true);
        // The overlays depend on player.stage: above 1 it draws five streaks, and above 2 it also
        // draws the projected path lines.
        if(!crashing && player.stage > 1)
        {
            setFullClip();
            clipToRect(1, 55, 238, 233);
            for(int j = 0; j < 5; j++)
            {
                // The table is read at the angle and at 512 minus the angle, both masked to
                // 0..2047. The results are scaled by 16 and used as fixed-point factors that are
                // shifted right by 12 after multiplying.
                int cos = Resources.sinTable[512 - randomOffsets[j][0] & 0x7ff] << 4;
                int sin = Resources.sinTable[randomOffsets[j][0] & 0x7ff] << 4;
                // Each streak runs from 20 units to len units away from (120, 170 + colorB), with
                // its end x also moved by segmentStep. For example, colorB 0 and offset 40 give
                // len (60 + 40) / 10 = 10.
                int len = (60 - colorB + randomOffsets[j][1]) / 10;
                // Angles from 624 to 1416 use roadHalfWidth, and every other angle uses badColor.
                if(randomOffsets[j][0] >= 624 && randomOffsets[j][0] <= 1416)
                    graphics.setColor(colorOddA);
                else
                    graphics.setColor(difficulty);
                graphics.drawLine(120 + (cos * 20 >> 12), 170 + colorB + (sin * 20 >> 12), 120 + segmentStep + (cos * len >> 12), 170 + colorB + (sin * len >> 12));
            }

            if(player.stage > 2)
            {
                // animTimer >> 1 & 7 moves to the next of eight pathGroups every two ticks, so
                // pathGroups needs at least eight entries.
                int k = animTimer >> 1 & 7;
                int group[] = pathGroups[k];
                for(int l = 0; l < group.length; l++)
                {
                    int point = group[l] * 3;
                    // The start point follows the player and moves 15 pixels per lane.
                    int startX = pathPoints[point] + player.x - player.lane * 15;
                    int startY = pathPoints[point + 1] + player.y;
                    int endY = 289 - pathPoints[point + 2];
                    int endX;
                    // project towards the vanishing point at (120, 125)
                    if(startY == 125)
                        endX = startX;
                    else
                        endX = 120 - ((120 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
                    graphics.setColor(14600869);
                    graphics.drawLine(startX, startY, endX, endY);
                }

            }
        }
    }

    /**
     * Files an active actor under the slot for its segment distance ahead of ghostX[0], wrapping
     * by mapWidth; segment 2 with ghostX[0] 98 and mapWidth 100 gives slot 4. Only slots 0..8 take
     * actors, plus slot 9 for actors whose depth is below cameraDepth, and canSpawn(i) can still
     * refuse.
     */
    private static void insertActor(Actor actor)
    {
        if(!actor.active)
            return;
        int i;
        if((i = actor.segment - ghostX[0]) < 0)
            i += mapWidth;
        if(i < 9 || i == 9 && actor.depth < cameraDepth)
            if(actor.canSpawn(i))
            {
                short count = actorCounts[i];
                Actor list[] = actorLists[i];
                int j = 0;
                // keep the list sorted by depth, farthest first
                if(count < list.length)
                {
                    // The scan stops at the first entry that is shallower than the actor, so
                    // actors with equal depth keep their arrival order. Later entries move up by
                    // one to open the gap, and a full list skips the sorted insert.
                    for(; j < count && list[j].depth >= actor.depth; j++);
                    for(int k = count; k > j; k--)
                        list[k] = list[k - 1];

                    list[j] = actor;
                    actorCounts[i]++;
                }
                // Types 0 and 4 are also added to the B list, even when the sorted list was full.
                if(actor.type == 0 || actor.type == 4)
                {
                    actorListsB[i][actorCountsB[i]] = actor;
                    actorCountsB[i]++;
                }
            }
    }

    /**
     * Restores race state from gameMode, stageParams and trackParams. It expects dynamicActors to
     * hold at least two actors, and outside modes 2 and 3 it expects enemyA, bossPlayer, bossLevel
     * and ammoEntity to exist.
     */
    private static void setupRace() throws Exception
    {
        pathY = pathData[0];
        if(pathY >= 140)
            Resources.setVolume(0, 100);
        resetParticles();
        ambientR = 128;
        cameraHeight = 1220;
        colorB = 0;
        isFailed = false;
        isGoldMedal = false;
        for(int i = 0; i < 2; i++)
            dynamicActors[i].active = false;

        if(gameMode != 2 && gameMode != 3)
            enemyA.active = false;
        if(gameMode != 2 && gameMode != 3)
            bossPlayer.active = false;
        if(gameMode != 2 && gameMode != 3)
            bossLevelActor.active = false;
        enemyC.active = false;
        if(gameMode != 2 && gameMode != 3)
            ammoEntity.active = false;
        player.place(0, mapWidth - 1, 1023, 0);
        player.steer = 0;
        player.lane = 0;
        player.active = true;
        Actor.collisionCount = 0;
        Actor.targetIndex = -1;
        phase = 0;
        cameraAngle = 0;
        cameraSegment = player.segment;
        // The camera starts 640 depth units behind the player. A negative result borrows one
        // 1024-unit segment and wraps below 0 to mapWidth - 1; for example, depth 300 gives -340,
        // which becomes 684 in the previous segment.
        cameraDepth = player.depth - 640;
        cameraLateral = player.altitude;
        keyLock = 0;
        hitFlash = 0;
        deathTimer = 0;
        if(cameraDepth < 0)
        {
            cameraDepth += 1024;
            cameraSegment--;
            if(cameraSegment < 0)
                cameraSegment += mapWidth;
        }
        leftWheelX = 0;
        bottomOffset = 0;
        horizonY = 190;
        score = 0;
        Actor.scaleX = 4096;
        Actor.scaleY = 4096;
        // gripRatio is base / (base + base * trackParams[4] / 4096) in 4096 fixed point. For
        // example, base 1000 with trackParams[4] 2048 gives total 1500 and gripRatio 2730.
        short base = levelData[stageParams[0]][3];
        int total = base + (base * bounds[4] >> 12);
        gravity = base * 4096 / total;
        baseSpeed = 1024;
        cash = 0;
        chargeA = 0;
        chargeB = 0;
        chargeC = 0;
        crashing = false;
        cameraLateral = player.altitude;
        kills = 0;
        nextAlarm = -1;
        alarmTimer = 0;
        autoFire = flagR;
        scaleFactor = 16384;
        lastChoice = 7;
        // Spawn rates scale with trafficDensity / 128, so at density 128 the first three rows get
        // 30 and the other four get 20; both columns of each row start equal.
        for(int i = 0; i < 7; i++)
        {
            if(i < 3)
                Actor.spawnRates[i][1] = 30 * gridWidth >> 7;
            else
                Actor.spawnRates[i][1] = 20 * gridWidth >> 7;
            Actor.spawnRates[i][0] = Actor.spawnRates[i][1];
        }

        if(gameMode != 2 && gameMode != 3)
            Actor.resetTraffic();
        // Lives are 1 in mode 5, 0 in mode 3, 3 in mode 2 and lastChoice (7) in every other mode;
        // livesLeft copies this value later.
        if(gameMode == 5)
            comboCount = 1;
        else
        if(gameMode == 3)
            comboCount = 0;
        else
        if(gameMode == 2)
            comboCount = 3;
        else
            comboCount = lastChoice;
        randomizeOffsets();
        finishTimer = 0L;
        for(int i = 0; i < stats.length; i++)
            stats[i] = 0;

        player.stage = 0;
        Actor.wave = 1;
        // The per-mode block runs before speedTarget, speedPrevious and speedCurrent copy
        // speedScale. That order lets mode 4's value of 4096 reach them, while other modes keep
        // 1024.
        if(gameMode == 5)
        {
            ambientLight = 20;
        } else
        if(gameMode == 4)
        {
            cash = 30000;
            stats[13] += 30000;
            baseSpeed = 4096;
        } else
        if(gameMode == 3)
        {
            // Modes 3 and 2 place the player again with -7168 and stage -1, replacing the earlier
            // placement and stage 0.
            player.place(0, mapWidth - 1, -7168, 0);
            player.speed = 68266;
            bonusFlag = false;
            elapsedMillis = 0L;
            player.stage = -1;
        } else
        if(gameMode == 2)
        {
            player.place(0, mapWidth - 1, -7168, 0);
            player.speed = 68266;
            bonusPoints = 0;
            bestTime = 0;
            playerName = "";
            recordC = 0;
            player.stage = -1;
        }
        lapIndex = 0;
        splashShown = false;
        cameraBase = 0;
        bannerPosition = 0;
        bannerStep = -1;
        bannerTextId = -1;
        baseY = 0;
        for(int i = 0; i < 1; i++)
            highScores[0] = 0;

        distanceTravelled = 0;
        fadeDir = 0;
        airTime = 0;
        // Both strips go back to their base rows with zero horizontal scroll.
        carScreenX = carBaseX;
        bottomY = bottomBase;
        leftWheelX = 0;
        bottomOffset = 0;
        Actor.resetAll();
        brakeTimer = 0;
        hasFocus = false;
        flags = 0;
        heightA = baseSpeed;
        accelY = baseSpeed;
        accelX = baseSpeed;
        bonusTimer = 0;
        dragY = 4096;
        lastPosition = comboCount;
        angle = 1024;
        bonus = 0;
        Actor.resetStatics();
        resetShake();
        animTimer = 0;
        flashTimer = 0;
        combo = 0;
        Actor.hitCount = 0;
        Actor.comboTimer = 0;
        finished = false;
        showPending = false;
        // Every entry is cleared before the queue reference is dropped.
        if(eventQueue != null)
        {
            for(int i = 0; i < eventQueue.length; i++)
                eventQueue[i] = null;

            eventQueue = null;
        }
    }

    private static void markFinished()
    {
        // gameOverFlag and fadeLevel are set before the switch to screen 39, so that screen finds
        // them already updated.
        gameOverFlag = true;
        fadeLevel = 0;
        setScreen(39);
    }

    private static void drawTimeLeft() throws Exception
    {
        if(currentScreen == 47)
        {
            activeSprites[0].palette = 1;
            // Seconds are rounded to the nearest whole number, so 1499 ms shows 1 and 1500 ms
            // shows 2, and string 112 is placed before them.
            int i = (timeLeftMs + 500) / 1000;
            String s = (new StringBuffer()).append(new String(Resources.getTextBytes(112), "UTF-8")).append(" ").append(i).toString();
            drawBytesString(s.getBytes("UTF-8"), 0, 120, 80, 3);
        }
    }

    private static void updateTimeLeft()
    {
        if(currentScreen == 47)
        {
            // The delta is real time since the previous call on screen 47, sampled twice, so the
            // time spent between the two clock reads is not counted.
            int i = (int)(System.currentTimeMillis() - lastTimeMs);
            lastTimeMs = System.currentTimeMillis();
            // ignore pauses and clock jumps
            if(i < 0 || i > 500)
                i = 0;
            // The first nonzero tick while timeLeftMs still equals timeLeft calls stopSound(0),
            // which happens once per fresh countdown.
            if(i != 0 && timeLeftMs == timeLeft)
                stopSound(0);
            timeLeftMs -= i;
            // Reaching zero or below switches to screen 55, and timeLeftMs is not clamped at zero.
            if(timeLeftMs <= 0)
                setScreen(55);
        }
    }

    private static boolean isSpecialKey(int i)
    {
        // Returns true only for the values 23, 28, 54, 73, 9 and 8.
        if(i != 23 && i != 28 && i != 54 && i != 73 && i != 9 && i != 8)
            return false;
        else
            return true;
    }

    /**
     * Bits of k move the anchor: 1 centres horizontally, 8 right-aligns, 2 centres vertically and
     * 0x20 bottom-aligns. For example, a 16x16 icon with k 3 at (100, 50) is drawn at (92, 42).
     * The image loads once, and any failure clears it so the next call tries again.
     */
    private static void drawLockIcon(Graphics g, int i, int j, int k)
    {
        try
        {
            if(lockImage == null)
                lockImage = Image.createImage("/lock.png");
            if((k & 1) != 0)
                i -= lockImage.getWidth() >> 1;
            if((k & 8) != 0)
                i -= lockImage.getWidth();
            if((k & 2) != 0)
                j -= lockImage.getHeight() >> 1;
            if((k & 0x20) != 0)
                j -= lockImage.getHeight();
            if(lockImage != null)
                g.drawImage(lockImage, i, j, 0);
        }
        catch(Exception exception)
        {
            lockImage = null;
        }
    }

    private static byte getRecordByte(int i)
    {
        // Only index 0 gives a value, which is the PlayerCanvas record cut to a byte; every
        // other index gives -1.
        if(i == 0)
            return (byte)PlayerCanvas.getRecordValue();
        else
            return -1;
    }

    private static void stopSound(int i)
    {
        // Only index 0 has any effect.
        if(i == 0)
            PlayerCanvas.decrementRecord();
    }

    private static void resumeSound()
    {
        PlayerCanvas.openConfigLink();
    }

    /**
     * Drops cached images, tables and sprites. A true flag keeps the graphics contexts, fonts,
     * sprite cache, string table, sound data and lock icon, while a false flag drops those as
     * well.
     */
    private static void clearImages(boolean flag)
    {
        leftImage = null;
        bottomImage = null;
        logoImage = null;
        Actor.tileCache = null;
        Actor.angleTable = null;
        Actor.textureCache = null;
        Actor.paletteCache = null;
        Actor.scratchBuffer = null;
        Actor.lookup = null;
        Actor.spriteCache = null;
        frameImages = null;
        bannerSprite = null;
        stripImages = null;
        columnA = null;
        columnB = null;
        colA = null;
        colB = null;
        bulletY = null;
        bufferImage = null;
        // Each sprite slot is set to null before the array reference itself is dropped.
        if(sprites != null)
        {
            for(int i = 0; i < sprites.length; i++)
                sprites[i] = null;

        }
        sprites = null;
        rawBlocks = null;
        if(!flag)
        {
            graphics = null;
            bufferGraphics = null;
            activeLayer = null;
            Sprite.pixelBuffer = null;
            frameOffsets = null;
            backBuffer = null;
            barGraphics = null;
            activeSprites = null;
            sfxData = null;
            lockImage = null;
            Resources.stringTable = null;
            GloftASP4.cache = null;
        }
    }

    private static void initMenus()
    {
        // Must run before any menu method, because they all index these ten-slot arrays.
        menuSelection = new int[10];
        menuChanged = new boolean[10];
        menuStack = new int[10];
        menuDirty = true;
    }

    private static void resetMenu(int menu)
    {
        // Clears each slot's selection and change flag, empties the back stack and marks the menu
        // for repaint.
        for(int i = 0; i < 10; i++)
        {
            menuSelection[i] = 0;
            menuChanged[i] = false;
        }

        menuDepth = 0;
        bestMenuIndex = menu;
        menuDirty = true;
        if(currentScreen == 16)
            menuSelection[0] = 0;
    }

    private static void selectMenuItem(int item)
    {
        int index = 0;
        int target;
        // -2: special action, -3: no action, -1: go back
        if((target = menuTable[bestMenuIndex][item + 3]) == -2)
        {
            Resources.stopSound(0);
            activeText = defaultText;
            return;
        }
        if(target == -3)
            return;
        if(target == -1)
        {
            menuBack();
            return;
        }
        // A non-negative target pushes the current menu and then calls changeScreen, so
        // changeScreen still sees the old currentMenu. For example, target 4 with menuTable[4][0]
        // 20 moves to screen 20 and makes menuDepth one higher.
        int screen = menuTable[target][0];
        menuStack[menuDepth] = bestMenuIndex;
        setScreen(screen);
        bestMenuIndex = target;
        menuDepth++;
    }

    private static void menuBack()
    {
        // At depth 0 nothing happens. Otherwise it pops the previous menu, forces a repaint and
        // returns to that menu's screen.
        if(menuDepth > 0)
        {
            menuDepth--;
            bestMenuIndex = menuStack[menuDepth];
            menuDirty = true;
            setScreen(menuTable[bestMenuIndex][0]);
        }
    }

    // returns true when the selection is confirmed
    private static boolean handleMenuKeys(int menu, int count, int upKey, int downKey, boolean wrap)
    {
        // Confirm counts only while menuDirty is set, and it returns before any move is applied in
        // the same call.
        if(menuDirty && (frameKeys[15] < 0 || frameKeys[18] < 0 || frameKeys[6] < 0))
        {
            if(dirtyFlag)
            {
                try
                {
                    Resources.playSound(0, 0, 1);
                }
                catch(Exception exception) { }
            }
            return true;
        }
        // upKey chooses the slot pair for moving up: 11 or 3 listens to slots 11 and 3, while 13
        // or 5 listens to 13 and 5. With wrap, item 0 moves to count - 1; without it, the
        // selection stays at 0.
        if((upKey == 11 || upKey == 3) && (frameKeys[11] < 0 || frameKeys[3] < 0))
        {
            if(menuSelection[menu] == 0)
            {
                if(wrap)
                    menuSelection[menu] = count - 1;
            } else
            {
                menuSelection[menu] = menuSelection[menu] - 1;
            }
            menuChanged[menu] = true;
        }
        if((upKey == 13 || upKey == 5) && (frameKeys[13] < 0 || frameKeys[5] < 0))
        {
            if(menuSelection[menu] == 0)
            {
                if(wrap)
                    menuSelection[menu] = count - 1;
            } else
            {
                menuSelection[menu] = menuSelection[menu] - 1;
            }
            menuChanged[menu] = true;
        }
        // downKey works the same way for moving down: with wrap, count - 1 moves to 0; without it,
        // the selection stays at the last item.
        if((downKey == 12 || downKey == 9) && (frameKeys[12] < 0 || frameKeys[9] < 0))
        {
            if(menuSelection[menu] == count - 1)
            {
                if(wrap)
                    menuSelection[menu] = 0;
            } else
            {
                menuSelection[menu] = menuSelection[menu] + 1;
            }
            menuChanged[menu] = true;
        }
        if((downKey == 14 || downKey == 7) && (frameKeys[14] < 0 || frameKeys[7] < 0))
        {
            if(menuSelection[menu] == count - 1)
            {
                if(wrap)
                    menuSelection[menu] = 0;
            } else
            {
                menuSelection[menu] = menuSelection[menu] + 1;
            }
            menuChanged[menu] = true;
        }
        return false;
    }

    private static void drawMenuBackground()
    {
        // Clears the full 240x320 screen to black, then paints activeLayer at (120, 120).
        graphics.setColor(0);
        fillClippedRect(0, 0, 240, 320);
        activeLayer.palette = 1;
        activeLayer.drawFrame(graphics, 0, 120, 120, 0);
        if(versionCode == 0)
            drawCopyright(false);
    }

    private static void drawCopyright(boolean highlight)
    {
        // highlight only chooses font 1's visible state before the fixed notice is drawn centred
        // at y 294.
        if(highlight)
            activeSprites[1].palette = 1;
        else
            activeSprites[1].palette = 0;
        drawString("\u00a9 2008 NORTHWIND GAMES", 1, 120, 294, 17);
    }

    private static void setViewOffset(int x, int y)
    {
        firstVisible = x;
        selectionPoints = y;
    }

    private static void setViewPosition(int x, int y)
    {
        firstVisible = x;
        selectionPoints = y;
    }

    private static boolean toggleSound(int key) throws Exception
    {
        boolean handled = false;
        // Only key 0 with a confirm press flips sound, passes the new state to the player, saves
        // options and restarts music when sound is turned on. The return value says whether it
        // acted.
        if(key == 0 && (frameKeys[15] < 0 || frameKeys[18] < 0 || frameKeys[6] < 0))
        {
            soundOn = !soundOn;
            PlayerCanvas.setSoundEnabled(soundOn);
            applySoundSetting();
            if(soundOn)
                Resources.playSound(7, 0, 1);
            handled = true;
        }
        return handled;
    }

    private static void beginBufferDraw()
    {
        // Must be paired with endBufferDraw, because a nested call would overwrite savedGraphics
        // and lose the screen context.
        savedGraphics = graphics;
        graphics = bufferGraphics;
    }

    private static void endBufferDraw()
    {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBuffer()
    {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    // loads the animation if it is not in memory yet
    private static boolean ensureAnimation(int mode, int anim)
    {
        boolean loaded = false;
        Sprite sprite;
        // The sprite comes from sprites[saveState[mode][2]]. It is loaded when frames are missing
        // at any of three levels, checked in an order that never dereferences a null, and the
        // method returns true only when a load happened.
        if((sprite = sprites[saveState[mode][2]]).images == null || sprite.images[anim] == null || sprite.images[anim][0] == null)
        {
            sprite.prepare(anim, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static boolean updateConfirmMenu(int menu)
    {
        // Background, panel and wrapped prompt are painted into the buffer only when the selection
        // changed or menuReset is set. Every call then copies the buffer and draws the two options
        // and the cursor over it.
        if(menuChanged[menu] || needsRedraw)
        {
            if(needsRedraw)
                menuSelection[menu] = 0;
            needsRedraw = false;
            menuChanged[menu] = false;
            beginBufferDraw();
            setClipRect(0, 0, 240, 320);
            drawMenuBackground();
            graphics.setColor(0);
            graphics.fillRect(0, 77, 240, 120);
            String text;
            // Screen 34 uses text 125 and every other screen uses text 5, wrapped to 220 pixels.
            if(currentScreen == 34)
                text = wrapString(Resources.getText(125), 3, 220);
            else
                text = wrapString(Resources.getText(5), 3, 220);
            activeSprites[3].palette = 0;
            measureString(text, 3, 120, 87, 17);
            showMessage(2, 1, 0);
            endBufferDraw();
            setClipRect(0, 0, 240, 320);
            menuChanged[menu] = false;
        }
        drawBuffer();
        for(int i = 0; i < 2; i++)
        {
            if(menuSelection[menu] == i)
                activeSprites[0].palette = 1;
            else
                activeSprites[0].palette = 0;
            // Item 0 shows string 13 and item 1 shows string 14, 21 pixels apart from y 144, with
            // the cursor 3 pixels above the selected row.
            drawStringById(i == 1 ? 14 : 13, 0, 120, 144 + 21 * i, 6);
        }

        drawCursor(true, 45, 144 + menuSelection[menu] * 21 - 3, true);
        // Key slot 19 leaves at once with a true result and the selection reset to 0.
        if(frameKeys[19] < 0)
        {
            menuSelection[menu] = 0;
            return true;
        }
        if(handleMenuKeys(menu, 2, 11, 12, true))
        {
            // Confirming item 1 on screen 17 switches to screen 55 and returns false, while any
            // other confirm returns true.
            if(menuSelection[menu] == 1 && currentScreen == 17)
            {
                setScreen(55);
                return false;
            }
            return true;
        }
        return false;
    }

    private static void loadLoadingSprite() throws Exception
    {
        int index;
        // The sprite index comes from the vehicle entry for stageParams[4], or is 19 when that
        // value is negative; an already loaded sprite is reused without reloading.
        if(stageParams[4] >= 0)
            index = Config.divertTable[stageParams[4]][1];
        else
            index = 19;
        if(sprites != null && sprites[index] != null)
        {
            currentSprite = sprites[index];
            return;
        }
        currentSprite = createSprite(index, false, 0, -1);
        currentSprite.prepare(0, 0, -1, -1);
    }

    private static void drawLoadingScreen()
    {
        setClipRect(0, 0, 240, 320);
        graphics.setColor(14607345);
        fillClippedRect(0, 0, 240, 320);
        if(currentSprite != null)
        {
            currentSprite.palette = 0;
            currentSprite.drawFrame(graphics, 0, 0, 270, 0);
        } else
        {
            // Without loadingSprite, it falls back to the vehicle's entry in sprites and uses
            // vehicle 0 when stageParams[4] is negative, so that entry must already be loaded.
            byte vehicle = stageParams[4] < 0 ? (byte)0 : stageParams[4];
            int index = Config.divertTable[vehicle][1];
            sprites[index].palette = 0;
            sprites[index].drawFrame(graphics, 0, 0, 270, 0);
        }
        int offset = 0;
        activeSprites[0].palette = 0;
        // Text is skipped when loadingText is null, and the progress display is drawn at (120, 50)
        // either way.
        if(stageText != null)
            measureBytes(stageText, 0, 120, 120, 3);
        drawProgressBar(120, 50);
        activeSprites[2].palette = 1;
    }

    /*
     * Draws the pause menu, dialog frames and an animated weather-style particle overlay onto a
     * GameCanvas, and formats time and money strings for them. All methods share static state: the
     * graphics target, the font and sprite sheets, the key-state buffer and the particle and sprite
     * arrays. drawDialog and drawCaptionLines paint fixed chrome, and drawMenu builds a cached
     * background once and then draws a scrolling list every frame. resetParticles resets the cycle and
     * the sprite slots, updateEffects picks an effect mode and level from the player's position on the
     * path, and drawEffects then draws the particles and, when asked, advances them.
     */

	/**
	 * Draws an empty 180-pixel track centred on x, with a one-pixel outline around it and the
	 * cachedData text just above it; drawBar applies the same x and y shifts so its fill lands
	 * inside this track.
	 */
	private static void drawProgressBar(int x, int y) {
		x -= 90;
		y--;
		
		graphics.setColor(0x000000);
		graphics.drawRect(x - 1, y - 1, 181, 3);
		graphics.setColor(0x484848);
		// The fill is 192 - 12 = 180 pixels wide, matching the full width that drawBar uses for
		// value == max.
		fillClippedRect(x, y, 192 - 12, 2);
		
		activeSprites[0].palette = 0;
		drawBytesString(cachedData, 0, 120, y - 1 - 2, 0x21);
	}

	/**
	 * Fills the track in proportion to value/max, e.g. value 50 and max 200 give 180*50/200 = 45
	 * pixels; a value of zero or less draws nothing.
	 */
	private static void drawBar(int x, int y, int value, int max) {
		x -= 90;
		y--;
		
		if (value > 0) {
			
			graphics.setColor(0xFF8A31);
			fillClippedRect(x, y, 180 * value / max, 2);
		}
	}

	/**
	 * Picks a random text from ids 147 to 155 and keeps its wrapped bytes in cachedOptions.
	 */
	private static void loadMapData() {
		
		// Dropping the old array first leaves it unreferenced while the new one is built.
		cachedOptions = null;
		activeSprites[1].palette = 1;
		cachedOptions = wrapBytes(Resources.getTextBytes(Resources.randomInt(147, 155)), 2, 170);
	}

	/**
	 * Paints a full dialog: optional top and bottom background frames, a dark panel from y 34 down
	 * to y, a title, optional icons, an optional status strip and the white caption bar at the
	 * bottom.
	 */
	private static void drawDialog(Graphics graphics, String title, int leftIcon, int bgIcon, int y, String ok, String cancel, boolean progress, boolean showStatus)
			throws Exception {
		if (bgIcon >= 0) {
			sprites[21].drawFrame(GameScreen.graphics, bgIcon, 120, 320, 2);
			sprites[21].drawFrame(GameScreen.graphics, bgIcon, 120, 0, 0);
		}
		GameScreen.graphics.setColor(0);
		GameScreen.graphics.fillRect(0, 34, 240, y - 34);
		GameScreen.graphics.setColor(0x183038);
		// The triangle shades the lower-left half of the black panel, giving a diagonal edge from
		// the top-left corner to the bottom-right.
		GameScreen.graphics.fillTriangle(0, 34, 0, y, 240, y);
		sprites[21].drawFrame(GameScreen.graphics, 3, 120, y, 0);
		sprites[21].drawFrame(GameScreen.graphics, 1, 120, 0, 0);
		activeSprites[2].palette = 0;
		drawString(title, 2, 140, 18, 3);
		if (leftIcon >= 0) {
			sprites[21].drawFrame(GameScreen.graphics, leftIcon, 17, 21, 0);
		}
		if (progress) {
			sprites[21].drawFrame(GameScreen.graphics, 0, 25, y - 3, 0);
		}
		if (showStatus) {
			sprites[21].drawFrame(GameScreen.graphics, 2, 120, 304, 0);
			// The level is capped at 29, and levelThresholds[levelIndex - 1] is read, so
			// playerLevel must be at least 1 here.
			int levelIndex = distanceStage < 30 ? distanceStage : 29;
			// Maps distance within the current level band onto 240 pixels, e.g. thresholds of 100
			// and 200 with distance 150 give 240*50/100 = 120.
			int rProgress = (240 * (chainCount - levelThresholds[levelIndex - 1])) / (levelThresholds[levelIndex] - levelThresholds[levelIndex - 1]);
			GameScreen.graphics.setColor(0x74929A);
			GameScreen.graphics.fillRect(0, 280, 240, 5);
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(1, 281, 238, 3);
			GameScreen.graphics.setColor(0x64DEE8);
			// progressWidth is the width already drawn; the animated frame below sits at its tip
			// while it still trails the target rProgress.
			GameScreen.graphics.fillRect(1, 281, chainStep - 2, 3);
			if (chainStep < rProgress && showTimerFlag) {
				int frameCount = sprites[21].getAnimFrameCount(0);
				sprites[21].drawAnimFrame(GameScreen.graphics, 0, animTimer % frameCount, chainStep, 281, 0);
			}
			// Tick marks at x 40, 80, 120, 160 and 200 split the bar into six equal parts.
			for (int i2 = 1; i2 < 6; i2++) {
				graphics.setColor(0x74929A);
				graphics.fillRect(i2 * 40, 281, 1, 3);
			}
			activeSprites[2].palette = 1;
			drawString(formatNumber(cash), 2, 10, 289, 20);
			activeSprites[1].palette = 0;
			drawString(Resources.getText(75), 1, 155, 290, 20);
			drawString(String.valueOf(distanceStage), 2, 230, 289, 24);
		}
		// The white strip covers y 304 to 320, where drawCaption places the soft-key texts.
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 304, 240, 16);
		drawCaption(ok, cancel);
	}

	/**
	 * A negative id leaves that caption side out, and any exception from text lookup or drawing is
	 * swallowed so the caller continues.
	 */
	private static void showMessage(int stringId2, int stringId3, int captionPalette) {
		try {
			drawCaptionLines(stringId2 < 0 ? null : Resources.getText(stringId2), stringId3 < 0 ? null : Resources.getText(stringId3), captionPalette);
		} catch (Exception ignore) {
		}

	}

	private static void drawCaption(String topText, String bottomText) {
		drawCaptionLines(topText, bottomText, 5);
	}

	/**
	 * The top text is drawn at x 222 with corner frame 4 on the right, and the bottom text at x 18
	 * with corner frame 5 on the left; a null text skips both its frame and its string.
	 */
	private static void drawCaptionLines(String topText, String bottomText, int palette) {
		activeSprites[0].palette = palette;
		if (topText != null) {
			sprites[25].drawFrame(graphics, 4, 240, 320, 0);
			drawString(topText, 0, 222, 317, 40);
		}
		if (bottomText != null) {
			sprites[25].drawFrame(graphics, 5, 0, 320, 0);
			drawString(bottomText, 0, 18, 317, 36);
		}
	}

	/**
	 * Without blink the cursor uses frame 0 on the left or 2 on the right; with blink it
	 * alternates every four frames between 0 and 1, or 2 and 3.
	 */
	private static void drawCursor(boolean left, int x, int y, boolean blink) {
		int frame = left ? 0 : 2;
		if (blink) {
			frame = animFrame % 8 < 4 ? 2 : 3;
			if (left) {
				frame = animFrame % 8 < 4 ? 0 : 1;
			}
		}
		sprites[25].drawFrame(graphics, frame, x, y, 0);

	}

	/** The bar behind the selected row of a list, drawn into the menu buffer: from x to 240 - x, 20 high, centred on y. */
	private static void drawHighlight(int x, int y) {
		bufferGraphics.setColor(16777215);
		bufferGraphics.fillRect(x, y - 10, 240 - 2 * x, 20);
	}

	/**
	 * Draws the scrolling menu list over a cached pause background, handles selection keys and
	 * keeps the scroll window dialogDeltaY following menuSelection[0].
	 */
	private static void drawMenu() throws Exception {
		
		
		// The static background is built once here, on the frame after the menu is entered
		// (screenEntered), between swapBuffer and restoreBuffer; later frames only redraw it
		// through drawSplash.
		if (screenEntered) {
			gameOverFlag = false;
			lastKey = 0;
			// At most nine rows are shown at once; a shorter list shows all of its entries.
			if (currentScreenIds.length > 9) {
				lastDelay = 9;
			} else {
				lastDelay = currentScreenIds.length;
			}

			resetMenu(0);
			setViewOffset(80, 109 + (menuSelection[0] - lastKey) * 21);
			
			stateStep = 0;
			
			beginBufferDraw();
			setClipRect(0, 0, 240, 320);
			drawMenuBackground();
			activeSprites[2].palette = 1;
			drawBytesString(new StringBuffer().append(new String(Resources.getTextBytes(228), "UTF-8")).append(" ").append(gameLevel).toString().getBytes("UTF-8"), 2, 120, 10, 3);
			activeSprites[2].palette = 1;
			drawStringById(50, 2, 120, 87, 3);
			
			// Opening this menu clears the lock on the current level.
			menuChanged[menuDepth] = false;
			
			endBufferDraw();
			
		}
		setClipRect(0, 0, 240, 320);
		setViewPosition(80, 109 + (menuSelection[0] - lastKey) * 21);
		drawBuffer();
			
		// Rows are 21 pixels apart starting at y 109, counted from the first visible entry
		// dialogDeltaY.
		for (int i2 = lastKey; i2 < lastKey + lastDelay; i2++) {
			int yOffset2 = 109 + ((i2 - lastKey) * 21);
			activeSprites[1].palette = 0;
			// Entries with id 51 use palette 2, or palette 3 when selected, instead of 0 and 1.
			if (currentScreenIds[i2] == 51) {
				activeSprites[1].palette = 2;
			}
			if (i2 == menuSelection[0]) {
				activeSprites[1].palette = 1;
				if (currentScreenIds[i2] == 51) {
					activeSprites[1].palette = 3;
				}
				// Offsets the highlight frame by half its width minus 122 from the text x of 80.
				int iconX = (sprites[21].getBoundsWidth(0) >> 1) - 122;
				sprites[21].drawFrame(graphics, 0, 80 + iconX, yOffset2 - 10, 0);
			}
			drawStringByIdStyled(currentScreenIds[i2], 1, 80, yOffset2, 6, false);

			if (isSpecialKey(currentScreenIds[i2])) {
				drawLockIcon(graphics, 230, yOffset2, 10);
			}
		}
		drawCursor(true, 33, selectionPoints - 3, true);
			
		// A true result from handleMenuKeys triggers selectMenuItem with the current index.
		if (handleMenuKeys(0, currentScreenIds.length, 11, 12, true)) {
			selectMenuItem(menuSelection[0]);
		}
	
		// Scroll arrows appear only when entries are hidden above (y 77) or below (y 281) the
		// window.
		if (lastKey > 0) {
			sprites[25].drawFrame(graphics, 6, 120, 77, 2);
		}
		if (lastKey + lastDelay < currentScreenIds.length) {
			sprites[25].drawFrame(graphics, 6, 120, 281, 0);
		}
		
		// keep the selected entry inside the visible window
		if (frameKeys[11] >= 0 && frameKeys[3] >= 0) {
			// Scrolling down moves the window one row per frame until the selection is inside it,
			// and a selection that wrapped to 0 resets the window to the top.
			if (frameKeys[12] < 0 || frameKeys[9] < 0) {
				if (menuSelection[0] >= lastKey + lastDelay && lastKey + lastDelay < currentScreenIds.length) {
					lastKey++;
				}
				if (menuSelection[0] == 0) {
					lastKey = 0;
				}
			}
		} else {
			// Scrolling up mirrors this, and wrapping to the last entry shows the final page, e.g.
			// 12 entries with 9 visible give dialogDeltaY = 3.
			if (menuSelection[0] < lastKey && lastKey > 0) {
				lastKey--;
			}
			if (menuSelection[0] == currentScreenIds.length - 1) {
				lastKey = currentScreenIds.length - lastDelay;
			}
		}
		
		drawCaption(null, Resources.getText(1));
		
		if (cheatMode) {
			activeSprites[2].palette = 0;
			drawString("CHEAT MODE", 2, 60, 10, 0x12);
			
		}
	}

	// mask bits: 1 minutes, 2 seconds, 4/8/16 three/two/one fraction digits
	private static String formatTime(long miliseconds, int mask) {
		String string = "";
		// Example: 83456 ms with mask 1|2|8 gives "01:23.45"; mins is 1, secs is 23 and ms2 is
		// 456/10 = 45.
		int mins = (int) (miliseconds / 60000);
		int secs = (int) ((miliseconds % 60000) / 1000);
		int secs2 = (int) (miliseconds / 1000);
		int ms0 = ((int) miliseconds) / 10;
		int ms00 = ((int) miliseconds) / 100;
		int ms3 = (int) (miliseconds % 1000);
		int ms2 = ((int) (miliseconds % 1000)) / 10;
		int ms1 = ((int) (miliseconds % 1000)) / 100;
		// Mask 0 returns the raw millisecond count.
		if (mask == 0) {
			string = new StringBuffer().append(string).append(miliseconds).toString();
		} else {
			if ((mask & 1) != 0) {
				string = new StringBuffer().append(string).append(mins < 10 ? "0" : "").append(mins).toString();
			}
			// Without the minutes bit, seconds become the total seconds and replace the string,
			// e.g. 83456 gives "83".
			if ((mask & 2) != 0) {
				if ((mask & 1) != 0) {
					string = new StringBuffer().append(string).append(":").append(secs < 10 ? "0" : "").append(secs).toString();
				} else {
					string = new StringBuffer().append("").append(secs2).toString();
				}
			}
			// The fraction bits are exclusive and checked in the order 4, 8, 16; without the
			// seconds bit each returns the whole time in that unit, e.g. mask 8 alone gives
			// 83456/10 = "8345".
			if ((mask & 4) != 0) {
				if ((mask & 2) != 0) {
					string = new StringBuffer().append(string).append(".").append(ms3 < 10 ? "00" : ms3 < 100 ? "0" : "").append(ms3).toString();
				} else {
					string = new StringBuffer().append("").append(miliseconds).toString();
				}
			} else if ((mask & 8) != 0) {
				if ((mask & 2) != 0) {
					string = new StringBuffer().append(string).append(".").append(ms2 < 10 ? "0" : "").append(ms2).toString();
				} else {
					string = new StringBuffer().append("").append(ms0).toString();
				}
			} else if ((mask & 16) != 0) {
				if ((mask & 2) != 0) {
					string = new StringBuffer().append(string).append(".").append(ms1).toString();
				} else {
					string = new StringBuffer().append("").append(ms00).toString();
				}
			}
		}
		return string;
	}

	// groups digits by three, e.g. "1 250 $"
	private static String formatNumber(int number) {
		// Example: 1250 gives "1 250 $", 7 gives "7 $", and -1250 gives "-1 250 $".
		int i2 = number;
		String string = i2 < 0 ? "-" : "";
		int number2 = Math.abs(i2);
		String string2 = "";
		int i4 = 0;
		while (number2 >= 10) {
			int last = number2 % 10;
			// Digits are peeled from the right, and a space follows every digit whose position is
			// a multiple of three except the units digit (checked while number2 still equals the
			// whole value).
			string2 = new StringBuffer().append(last).append((i4 % 3 != 0 || number2 == Math.abs(i2)) ? "" : " ").append(string2).toString();
			number2 /= 10;
			i4++;
		}
		// The leading digit gets a trailing space only if it starts a new group of three, as the 1
		// in 1250 does after i4 reaches 3.
		return new StringBuffer().append(string).append(number2).append((i4 % 3 != 0 || number2 == Math.abs(i2)) ? "" : " ").append(string2).append(" $").toString();
	}

	/**
	 * Gives a sprite slot a random frame set from Resources.randomInt(0, 2), a lateral offset within
	 * plus or minus (difficulty + 300), a random angle and animation frame 0.
	 */
	private static void initSprite(int index) {
		spriteFrameIdx[index] = (short) Resources.randomInt(0, 2);
		spriteOffsetX[index] = Resources.randomInt(-(roadHalfWidth + 300), roadHalfWidth + 300);
		spriteAngle[index] = Resources.randomInt(0, 1024);
		spriteAnimFrame[index] = 0;
	}

	/**
	 * Mode 1 scatters particles over a wide horizontal range; mode 2 starts streaks above the
	 * visible band whose sideways drift grows with distance from the screen centre; mode 0 leaves
	 * the slot unchanged.
	 */
	private static void spawnParticle(int index) {
		if (effectMode == 1) {
			colA[index] = Resources.randomInt(-800, 800);
			colB[index] = Resources.randomInt(120, 1400);
			particleVelX[index] = 0;
			// Redraws until the velocity is nonzero, so every mode-1 particle drifts sideways.
			while (particleVelX[index] == 0) {
				particleVelX[index] = (byte) Resources.randomInt(-2, 2);
			}
			particleVelY[index] = (byte) Resources.randomInt(1, 4);
			particleColor[index] = (byte) Resources.randomInt(0, particleColorsA.length - 1);
		} else if (effectMode == 2) {
			// Faster play spreads the streaks wider: above 341333 the scale is 3, above 227555 it
			// is 2, otherwise 1.
			int speedScale = 1;
			if (player.speed > 341333) {
				speedScale = 3;
			} else if (player.speed > 227555) {
				speedScale = 2;
			}
			colA[index] = Resources.randomInt(0, 240);
			colB[index] = Resources.randomInt(-100, 54);
			int offsetFromCenter = colA[index] - 120;
			// Example: x 200 at scale 3 gives (80*3)/80 = 3 pixels per step outward.
			particleVelX[index] = (byte) ((offsetFromCenter * speedScale) / 80);
			particleVelY[index] = 15;
			particleColor[index] = (byte) Resources.randomInt(0, particleColorsB.length - 1);
		}
	}

	private static void spawnParticleGroup(int group) {
		// Ten groups map onto nine 15-slot blocks within 135 slots, rotated by cycleIndex; groups
		// 0 and 9 share block 0 when cycleIndex is 0.
		int base = ((group + cycleIndex) * 15) % 135;
		for (int k = 0; k < 15; k++) {
			// Only the first effectLevel*15/4 slots of a block are refreshed, e.g. level 2
			// refreshes 7 of 15.
			if (k < (effectLevel * 15) / 4) {
				spawnParticle(base + k);
			}
		}
	}

	private static void resetParticles() {
		effectMode = 0;
		// Setting both keys to cameraSegment stops the next updateEffects from advancing the cycle on
		// its first call.
		frameKey = cameraSegment;
		lastFrameKey = cameraSegment;
		cycleIndex = 0;
		for (int i = 0; i < 10; i++) {
			spawnParticleGroup(i);
		}
		for (int i = 0; i < 15; i++) {
			initSprite(i);
		}
	}

	/**
	 * Once per change of cameraSegment it rotates cycleIndex through 0 to 9 and refreshes one block,
	 * then chooses the mode and level from where the player sits on the path.
	 */
	private static void updateEffects(boolean active) {
		if (!active) {
			return;
		}
		frameKey = cameraSegment;
		if (frameKey != lastFrameKey) {
			cycleIndex++;
			cycleIndex %= 10;
			lastFrameKey = frameKey;
			spawnParticleGroup(9);
		}
		effectMode = 0;
		if (player.segment > 0 && player.segment <= maxGear) {
			// The player's segment and offset are flattened into one key, comparable to the keys
			// built from the (value, segment, offset) triples in pathData.
			int playerCell = (player.segment * mapWidth) + player.depth;
			for (int seg = 0; seg < pathLength - 1; seg++) {
				int ax = pathData[(seg * 3) + 0];
				int ay = pathData[(seg * 3) + 1];
				int az = pathData[(seg * 3) + 2];
				int keyA = (ay * mapWidth) + az;
				int bx = pathData[((seg + 1) * 3) + 0];
				int by = pathData[((seg + 1) * 3) + 1];
				int bz = pathData[((seg + 1) * 3) + 2];
				int keyB = (by * mapWidth) + bz;
				if (playerCell >= keyA && playerCell <= keyB) {
					// interpolate the path value at the player's position
					pathY = (((ax + ((playerCell - keyA) * (bx - ax)) / (keyB - keyA)))) * 1;
					if (pathY >= 140) {
						// result unused
						Resources.randomInt(0, 100);
					}
					// Below 155 there is no effect; from 155 to 199 mode 2 uses level 1 or 2, and
					// from 200 up it uses level 3 or 4.
					if (pathY < 155) {
						effectMode = 0;
						break;
					}
					effectMode = 2;
					if (pathY < 200) {
						effectLevel = Resources.randomInt(1, 2);
						break;
					}
					effectLevel = Resources.randomInt(3, 4);
					break;
				}
			}
		}
		// If no segment matched, effectMode stays 0 but effectLevel keeps its earlier value for
		// these counts.
		maxParticles = MenuFont.particleCounts[effectLevel];
		maxSprites = MenuFont.spriteCounts[effectLevel];
	}

	/**
	 * Draws the current effect and, when update is true, moves the particles and sprites; it
	 * returns at once while the mode or the level is zero.
	 */
	private static void drawEffects(Graphics graphics, boolean update) {
		int i2;
		if (effectMode != 0 && effectLevel != 0) {
			setFullClip();
			if (effectMode == 1) {
				int dot = 5;
				// The dot size shrinks over the ten slots as 4, 4, 3, 3, 2, 2, 1, 1, 1, 1.
				for (int i3 = 0; i3 < 10; i3++) {
					if (i3 % 2 == 0) {
						dot--;
						if (dot <= 0) {
							dot = 1;
						}
					}
					i2 = ghostX[i3];
					int slotSpeed = ghostSpeed[i3];
					int slotAmmo = ammoLeft[i3];
					int slotCoin = coinX[i3];
					int slotCooldown = cooldownTable[i3];
					byte flags = segmentFlags[i2];
					// Slots whose segment has both 0xC0 flag bits set draw no particles.
					if ((flags & 192) != 192) {
						int base = ((i3 + cycleIndex) * 15) % 135;
						for (int j = 0; j < 15; j++) {
							int slot = base + j;
							// Projects the particle around the slot's centre, with a 12-bit
							// fixed-point scale from slotAmmo.
							int screenX = (slotCoin + (slotCooldown >> 1) + ((slotCoin + roadHalfWidth + badColor + (colA[slot] * slotAmmo)) >> 12));
							// A particle that has fallen to zero or left the screen is respawned
							// and reprojected, but only within the slot's active count for this
							// level.
							if (colB[slot] <= 0 || screenX <= 0 || screenX >= 240) {
								if (j >= (effectLevel * 15) / 4) {
									continue;
								}
								spawnParticle(slot);
								screenX = (slotCoin + (slotCooldown >> 1) + ((slotCoin + roadHalfWidth + badColor + (colA[slot] * slotAmmo)) >> 12));
							}
							int screenY = horizonY - (((slotSpeed + colB[slot]) + combo) * slotAmmo >> 12);
							// Each update moves a particle by five times its velocity, drifting
							// sideways and lowering colB.
							if (update) {
								if (effectMode != 2 || player.speed <= 50) {
									colA[slot] = colA[slot] + (particleVelX[slot] * 5);
								}
								colB[slot] = colB[slot] - (particleVelY[slot] * 5);
							}
							// Points exactly at the projection centre or on the horizon line are
							// not drawn.
							if (screenX != slotCoin + (slotCooldown >> 1) && screenY != horizonY && screenX >= 0 && screenY >= 0 && screenX <= 240 && screenY <= 320) {
								graphics.setColor(particleColorsA[particleColor[slot]]);
								graphics.fillRect(screenX, screenY, dot, dot);
							}
						}
					}
				}
				return;
			} else if (effectMode == 2) {
				// Mode 2 draws nothing while the first slot's segment has both 0xC0 flag bits set.
				i2 = ghostX[0];
				byte flags = segmentFlags[i2];
				if ((flags & 192) == 192) {
					return;
				}
				for (int i4 = 0; i4 < maxParticles; i4++) {
					// Streaks spawn with colB up to 54 and stay hidden until they fall below that
					// line.
					if (i4 < maxParticles && colB[i4] > 54) {
						graphics.setColor(particleColorsB[particleColor[i4]]);
						int sizeJitter = Resources.randomInt(20, 25) - particleVelX[i4];
						graphics.drawLine(colA[i4], colB[i4], colA[i4] + particleVelX[i4], colB[i4] + sizeJitter);
					}
					if (update) {
						colA[i4] = colA[i4] + particleVelX[i4];
						// Vertical speed grows by 2 each update, so streaks accelerate downward
						// until they pass 289 or leave 0 to 240 and respawn.
						particleVelY[i4] = (byte) (particleVelY[i4] + 2);
						colB[i4] = colB[i4] + particleVelY[i4];
						if (colA[i4] < 0 || colA[i4] > 240 || colB[i4] > 289) {
							spawnParticle(i4);
						}
					}
					// The first maxSprites slots also draw a perspective sprite whose screen
					// position is divided by its projected depth.
					if (i4 < maxSprites) {
						short shot = spriteFrameIdx[i4];
						int scaleDivisor;
						// A depth of zero or less skips the sprite, which also keeps the division
						// below defined.
						if ((scaleDivisor = (scoreHigh[shot] * spriteAngle[i4] >> 12) + sliceDepths[shot]) > 0) {
							int screenX = 120 + (((scoreLow[shot] * spriteAngle[i4] >> 12) + spriteOffsetX[i4] + ghostY[shot]) * ambientR) / scaleDivisor;
							int screenYOffset = (costTable[shot] * spriteAngle[i4] >> 12) + ghostSpeed[shot];
							int screenY = horizonY - (screenYOffset * ambientR) / scaleDivisor;
							Actor.markerSprite.drawAnimFrame(GameScreen.graphics, 2, spriteAnimFrame[i4], screenX, screenY, 0);
							if (update) {
								spriteAnimFrame[i4] = (short) (spriteAnimFrame[i4] + 1);
								// Sprites show animation frames 0 and 1, then restart with fresh
								// random values.
								if (spriteAnimFrame[i4] == 2) {
									initSprite(i4);
								}
							}
						}
					}
				}
			}
			return;
		}
	}

    /*
     * Runs the game's per-frame state machine. updateState turns the last frame's milliseconds into a
     * step of 4096 units per second. It then branches on the integer state to run staged loading, the
     * language, sound, options, help and credits screens, the race countdown, the live race, crash,
     * respawn, pause and result dialogs. Almost all data sits in static fields that every state
     * shares. A state therefore sets fields such as nextScreen, resumeScreen, raceSettings or
     * menuSelection, then calls setState or enterState. Heavy loads are spread over frames by
     * stateStep, loadCounter and loadSubStep, so the loading bar redraws between chunks.
     */
    /**
     * Every full-screen clip, fill and buffer image below uses a 240 by 320 layout, centred on x 120.
     */

    // Runs one frame of the current state; deltaTime is in 4096-based fixed point.
    private static void updateState() throws Exception {
        // A resumed frame uses a fixed 409, about a tenth of a second, so the time spent suspended
        // never becomes one huge step.
        if (justResumed) {
            deltaTime = 409;
        } else {
            // Scales milliseconds to 4096 per second; for example a 50 ms frame gives 50 * 4096 /
            // 1000 = 204.
            deltaTime = (elapsedMs << 12) / 1000;
        }
        // A race state 47 to 51 pauses on resume or on a press of action 18. Music stops, the
        // state is kept in resumeScreen and the pause menu 43 takes over. Clearing keys stops the
        // same press from acting again inside the pause menu.
        if (currentScreen >= 47 && currentScreen < 52 && (justResumed || frameKeys[18] < 0)) {
            Resources.stopSound(0);
            resumeScreen = currentScreen;
            setScreen(43);
            clearKeyState();
        }
        // The switch reads state after the pause check, so a race paused this frame already runs
        // the pause menu in this frame.
        switch (currentScreen) {
            // Startup: on the first frame it clears the screen and starts sound if channel 0 is
            // not ready. It waits one frame, then waits for channel 0 to go quiet, and moves to
            // state -1 unless logoDone is set.
            case 0:
                if (stateStep == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if (Resources.channelStates[0] < 7) {
                        Resources.initSound();
                    }
                    stateStep++;
                    break;
                }
                if (stateStep == 1) {
                    stateStep++;
                    break;
                }
                if (stateStep == 2) {
                    if (!Resources.isPlaying(0)) {
                        stateStep++;
                    }
                    break;
                }
                if (!cheatMode) {
                    setScreen(-1);
                }
                break;
            // Clears the screen for two frames; on the second (stateStep 1) it reads splash image 1
            // from pack /4 and enters the splash loader with the progress at zero.
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (stateStep == 1) {
                    initGame();
                    Resources.open("/4");
                    splashImage = Resources.readImage(1);
                    Resources.close();
                    animCounter = 0;
                    setScreen(2);
                }
                stateStep++;
                break;
            // Splash loader: it draws the centred splash on every frame and runs one loadCounter
            // step per frame, so opening each pack, reading from it and closing it fall on
            // separate frames.
            case 2:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                fillClippedRect(0, 0, 240, 320);
                // Centres by halving the free space, since the shift binds after the subtraction;
                // a 200-pixel-wide image is drawn at x (240 - 200) >> 1 = 20.
                graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
                switch (menuStep) {
                    case 1:
                        currentScreenIds = keyCodes;
                        break;
                    case 2:
                        {
                            Resources.open("/1");
                            break;
                        }
                    case 3:
                        Resources.loadSound(0);
                        break;
                    case 4:
                        initFontTables();
                        Resources.close();
                        break;
                    case 5:
                        {
                            // The language pack path is /3 plus the language suffix; index -1 uses
                            // suffix 0 because no language has been chosen yet.
                            Resources.open(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex == -1 ? 0 : languageIndex]).toString());
                            break;
                        }
                    case 6:
                        Resources.readTexts(2);
                        Resources.close();
                        break;
                    case 7:
                        // Menus draw into this buffer once and then copy it to the screen each
                        // frame.
                        bufferImage = Image.createImage(240, 320);
                        bufferGraphics = bufferImage.getGraphics();
                        break;
                    case 8:
                        {
                            Resources.open("/5");
                            break;
                        }
                    case 9:
                        loadFont(0, 0);
                        activeSprites[0].prepare(0, 0, -1, -1);
                        activeSprites[0].releasePixels();
                        break;
                    case 10:
                        loadFont(2, 2);
                        activeSprites[2].prepare(0, 0, -1, -1);
                        activeSprites[2].prepare(1, 0, -1, -1);
                        activeSprites[2].releasePixels();
                        break;
                    case 11:
                        loadLoadingSprite();
                        break;
                    default:
                        break;
                }
                // Progress advances every frame, while loadCounter climbs to 14, past the last
                // case; after that the splash waits only for loadProgress.
                animCounter += deltaTime;
                if (menuStep <= 13) {
                    menuStep++;
                    break;
                }
                // After four seconds it defaults the language, caches the common text and takes
                // the sound setting from PlayerCanvas. It then starts menu music and goes through
                // loader 12 to the title state 15, dropping the splash image last.
                if (animCounter > 16384) {
                    if (languageIndex == -1) {
                        languageIndex = 0;
                    }
                    cachedData = Resources.getTextBytes(2);
                    soundOn = PlayerCanvas.soundEnabled;
                    applySoundSetting();
                    Resources.playSound(0, 0, 1);
                    dirtyFlag = true;
                    setScreenStage(12, 15);
                    splashImage = null;
                }
                break;
            // Reloads the options text over four frames: free resources, create the buffer again,
            // load text data from the language pack, then open options 18. A resume drops the
            // cache and buffer and restarts at step 0.
            case 10:
                if (justResumed) {
                    Resources.close();
                    bufferImage = null;
                    bufferGraphics = null;
                    System.gc();
                    stateStep = 0;
                }
                if (stateStep == 0) {
                    freeResources();
                    stateStep++;
                } else if (stateStep == 1) {
                    activeLayer = null;
                    System.gc();
                    bufferImage = Image.createImage(240, 320);
                    bufferGraphics = bufferImage.getGraphics();
                    stateStep++;
                } else if (stateStep == 2) {
                    Resources.open(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex]).toString());
                    Resources.readTexts(0);
                    Resources.close();
                    stateStep++;
                } else if (stateStep == 3) {
                    setScreen(18);
                    resetMenu(2);
                }
                // The bar shows stateStep out of 4.
                drawBar(120, 50, stateStep, 4);
                break;
            case 11:
                {
                    if (needsRedraw) {
                        // The background and language names are drawn into the buffer only when
                        // redraw is set; on the first frame the current language is saved so that
                        // back can restore it.
                        beginBufferDraw();
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(14607345);
                        fillClippedRect(0, 0, 240, 320);
                        activeSprites[2].palette = 1;
                        for (int item = 0; item < 1; item++) {
                            drawStringById(LanguageData.nameTextIds[0], 2, 92, 150, 6);
                        }
                        endBufferDraw();
                        needsRedraw = false;
                        menuDirty = false;
                        if (screenEntered) {
                            bestMenuIndex = languageIndex;
                        }
                    }
                    // Rows are 20 pixels apart starting at y 150; the highlight and the arrow use
                    // the same spacing to follow languageIndex.
                    drawHighlight(52, 150 + 20 * languageIndex);
                    drawBuffer();
                    measureBytes(wrapBytes(Resources.getTextBytes(5), 2, 240), 2, 120, 20, 17);
                    drawStringById(0, 2, 3, 317, 36);
                    if (previousScreen != 2) {
                        drawStringById(1, 2, 237, 317, 40);
                    }
                    drawCursor(true, languageCursorX, 150 + languageIndex * 20, false);
                    // Up and down move languageIndex but clamp it to 0, the only row. The language
                    // text table is then reloaded and the screen rebuilt.
                    if (frameKeys[11] < 0 || frameKeys[3] < 0) {
                        languageIndex--;
                        if (languageIndex < 0) {
                            languageIndex++;
                        }
                        Resources.open(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex == -1 ? 0 : languageIndex]).toString());
                        Resources.readTexts(2);
                        needsRedraw = true;
                    }
                    if (frameKeys[12] < 0 || frameKeys[9] < 0) {
                        languageIndex++;
                        if (languageIndex >= 1) {
                            languageIndex--;
                        }
                        Resources.open(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex == -1 ? 0 : languageIndex]).toString());
                        Resources.readTexts(2);
                        needsRedraw = true;
                    }
                    // Back is offered only when the screen was not reached from the splash (state
                    // 2), and it restores the saved language before confirming.
                    if (previousScreen != 2 && frameKeys[19] < 0) {
                        languageIndex = bestMenuIndex;
                        menuDirty = true;
                    }
                    if (frameKeys[15] < 0 || frameKeys[18] < 0 || frameKeys[6] < 0) {
                        menuDirty = true;
                    }
                    // Confirming reloads the chosen language text and refreshes commonText. It
                    // then frees the cache and buffer and enters loader 12 toward nextScreen.
                    if (menuDirty) {
                        resetMenu(2);
                        cachedOptions = null;
                        Resources.open(new StringBuffer().append("/3").append(LanguageData.fileSuffixes[languageIndex == -1 ? 0 : languageIndex]).toString());
                        Resources.readTexts(2);
                        cachedData = Resources.getTextBytes(2);
                        Resources.close();
                        bufferImage = null;
                        bufferGraphics = null;
                        System.gc();
                        setScreenStage(12, nextScreen);
                    }
                    break;
                }
            // General loader toward nextScreen. A resume closes the pack, unloads the menu and
            // restarts. Step 0 goes to step 1 when loadingSprite is null and otherwise frees
            // resources and goes to step 2. Step 1 reloads the menu sprites from pack /5 when
            // loadingSprite is still null. Step 2 feeds loadNextChunk one chunk per frame.
            case 12:
                if (justResumed) {
                    stepCounter = 0;
                    Resources.close();
                    unloadMenu();
                    activeLayer = null;
                    System.gc();
                    stateStep = 0;
                }
                if (stateStep == 0) {
                    if (currentSprite == null) {
                        stateStep = 1;
                        break;
                    }
                    freeResources();
                    stateStep = 2;
                    break;
                }
                if (stateStep == 1) {
                    if (currentSprite == null) {
                        Resources.open("/5");
                        loadLoadingSprite();
                        Resources.close();
                    }
                    freeResources();
                    stepCounter = 0;
                    stateStep++;
                    break;
                }
                if (stateStep == 2) {
                    // On its redraw frame, step 2 drops loadingSprite and resets loadCounter and
                    // loadSubStep, so chunk loading starts from zero.
                    if (needsRedraw) {
                        currentSprite = null;
                        System.gc();
                        menuStep = 0;
                        stepCounter = 0;
                        needsRedraw = false;
                    }
                    // The bar shows loadCounter out of 39.
                    drawBar(120, 50, menuStep, 39);
                    if (loadMenuStep()) {
                        // When loading ends, a quick race (35) is prepared and reset with race
                        // music 1. Other targets except 14 and 18 restart menu music 0. Every
                        // target but 14 shows softkeys.
                        if (nextScreen == 35) {
                            prepareQuickRace();
                            resetRace();
                            Resources.playSound(1, 0, 1);
                        } else if (nextScreen != 14 && nextScreen != 18) {
                            Resources.playSound(0, 0, 1);
                        }
                        if (nextScreen != 14) {
                            dirtyFlag = true;
                        }
                        clearKeyState();
                        restoreStage();
                    }
                }
                break;
            // Moves from the menus to a race. It frees menu resources every frame, and once
            // channel 0 has gone quiet (stateStep 1) it unloads the menu and goes to nextScreen.
            case 13:
                activeLayer = null;
                freeResources();
                if (stateStep == 1) {
                    unloadMenu();
                    restoreStage();
                    break;
                }
                if (!Resources.isPlaying(0)) {
                    stateStep++;
                }
                break;
            case 14:
                {
                    // Sound prompt: two rows at y 225 and 245. Confirming sets soundEnabled to
                    // whether row 1 is selected, stores the setting on PlayerCanvas and starts
                    // menu music before the title screen.
                    if (screenEntered || justResumed) {
                        menuSelection[0] = 0;
                    }
                    graphics.setColor(14607345);
                    fillClippedRect(0, 0, 240, 320);
                    activeSprites[2].palette = 1;
                    measureBytes(wrapBytes(Resources.getTextBytes(12), 2, 240), 2, 120, 190, 3);
                    for (int item = 0; item < 2; item++) {
                        int itemY = 225 + item * 20;
                        if (item == menuSelection[0]) {
                            sprites[21].drawFrame(graphics, 0, 25, itemY - 10, 0);
                            activeSprites[1].palette = 1;
                        } else {
                            activeSprites[1].palette = 0;
                        }
                        drawStringByIdStyled(13 + item, 1, 110, itemY, 6, false);
                    }
                    showMessage(-1, 1, 0);
                    drawCursor(true, 10, 225 + menuSelection[0] * 20 - 3, false);
                    if (handleMenuKeys(0, 2, 11, 12, true)) {
                        soundOn = menuSelection[0] == 1;
                        PlayerCanvas.setSoundEnabled(soundOn);
                        applySoundSetting();
                        Resources.playSound(0, 0, 1);
                        dirtyFlag = true;
                        setScreen(15);
                    }
                    break;
                }
            case 15:
                if (needsRedraw) {
                    needsRedraw = false;
                }
                setClipRect(0, 0, 240, 320);
                drawBuffer();
                // Blinks the prompt: totalTime & 0x1ff repeats every 512 units, and the text shows
                // during the first 256.
                if ((totalTime & 0x1ffL) <= 255L) {
                    activeSprites[0].palette = 1;
                    drawStringById(4, 0, 120, 270, 33);
                }
                drawCopyright(true);
                // Only a key state of exactly 1 on action 6 or 15 leaves the title screen; other
                // values keep it waiting.
                if (frameKeys[6] != 1 && frameKeys[15] != 1) {
                    break;
                }
                clearKeyState();
                setScreen(16);
                break;
            case 16:
                drawMenu();
                break;
            case 17:
                if (updateConfirmMenu(1)) {
                    selectMenuItem(menuSelection[1]);
                }
                break;
            case 18:
                {
                    // The cached background is rebuilt on a repaint request; entering the state
                    // preselects row 2 when returning from state 34, otherwise row 0.
                    if (needsRedraw) {
                        if (screenEntered) {
                            if (previousScreen == 34) {
                                menuSelection[1] = 2;
                            } else {
                                menuSelection[1] = 0;
                            }
                            if (Resources.channelStates[0] == 0) {
                                Resources.stopSound(0);
                            }
                            hitFlag = (byte) optionIconIds.length;
                        }
                        beginBufferDraw();
                        setClipRect(0, 0, 240, 320);
                        drawMenuBackground();
                        graphics.setColor(0);
                        activeSprites[2].palette = 1;
                        drawStringById(55, 2, 120, 105, 3);
                        drawCaption(Resources.getText(2), Resources.getText(1));
                        endBufferDraw();
                        needsRedraw = false;
                        menuChanged[1] = true;
                    }
                    drawBuffer();
                    // Labels are drawn every frame over the cached background, 25 pixels apart
                    // from y 130, with the selected row in the highlight palettes.
                    for (int item = 0; item < hitFlag; item++) {
                        if (menuSelection[1] == item) {
                            activeSprites[0].palette = 1;
                            activeSprites[1].palette = 2;
                        } else {
                            activeSprites[0].palette = 0;
                            activeSprites[1].palette = 0;
                        }
                        drawStringByIdStyled(optionIconIds[item], 1, 45, 130 + item * 25, 6, false);
                        optionCosts[item] = Sprite.lastWidth + activeSprites[0].metrics[3];
                        optionCosts[item] = Sprite.lastWidth;
                    }
                    for (int item = 0; item < hitFlag; item++) {
                        if (menuSelection[1] == item) {
                            activeSprites[0].palette = 1;
                            activeSprites[1].palette = 2;
                        } else {
                            activeSprites[0].palette = 0;
                            activeSprites[1].palette = 0;
                        }
                        // Value text at the right edge: on or off for row 0, metric or imperial
                        // for row 1, and nothing for other rows.
                        int valueTextId = -1;
                        if (item == 0) {
                            valueTextId = soundOn ? 16 : 17;
                        } else if (item == 1) {
                            valueTextId = metricUnits ? 18 : 19;
                        }
                        if (valueTextId != -1) {
                            drawBytesStringStyled(Resources.getTextBytes(valueTextId), 1, 200, 130 + item * 25, 3, false);
                        }
                        if (isSpecialKey(optionIconIds[item])) {
                            drawLockIcon(graphics, 235, 130 + item * 25, 10);
                        }
                    }
                    drawCursor(true, 5, 130 + menuSelection[1] * 25 - 3, true);
                    // The toggle runs before navigation, so it acts on the row that was selected
                    // when the frame began.
                    menuChanged[1] = toggleSound(menuSelection[1]);
                    handleMenuKeys(1, hitFlag, 11, 12, true);
                    if (frameKeys[19] < 0) {
                        Resources.playSound(0, 0, 1);
                        menuBack();
                    }
                    break;
                }
            case 19:
                {
                    if (needsRedraw) {
                        if (screenEntered) {
                            menuSelection[0] = 0;
                            if (Resources.channelStates[0] == 0) {
                                Resources.stopSound(0);
                            }
                        }
                        menuChanged[0] = true;
                        needsRedraw = false;
                        setClipRect(0, 0, 240, 320);
                        menuDirty = false;
                    }
                    // A page is drawn into the buffer only when it changes; the footer shows the
                    // page number over the page count, for example 3/14 on the third page.
                    if (menuChanged[0]) {
                        beginBufferDraw();
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawDialog(graphics, Resources.getText(56), 29, -1, 0, Resources.getText(2), null, false, false);
                        activeSprites[1].palette = 1;
                        measureBytes(wrapBytes(Resources.getTextBytes(levelIconIds[menuSelection[0]]), 1, 120), 1, 120, 160, 3);
                        String pageText;
                        drawString(pageText = new StringBuffer().append("").append(menuSelection[0] + 1).append("/").append(levelIconIds.length)
                                .toString(), 0, 120, 280, 17);
                        endBufferDraw();
                        menuChanged[0] = false;
                    }
                    drawBuffer();
                    // The left arrow is hidden on the first page and the right arrow on the last.
                    if (menuSelection[0] != 0) {
                        drawCursor(false, 40, 160, true);
                    }
                    if (menuSelection[0] != levelIconIds.length - 1) {
                        drawCursor(true, 200, 160, true);
                    }
                    handleMenuKeys(0, levelIconIds.length, 13, 14, false);
                    if (frameKeys[19] < 0) {
                        menuDirty = true;
                        menuBack();
                        Resources.playSound(0, 0, 1);
                    }
                    break;
                }
            case 20:
                {
                    if (needsRedraw) {
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 240, 320);
                        drawDialog(graphics, Resources.getText(57), 30, -1, 0, Resources.getText(2), null, false, false);
                        needsRedraw = false;
                        if (screenEntered) {
                            beginBufferDraw();
                            setClipRect(0, 0, 240, 320);
                            graphics.setColor(0);
                            fillClippedRect(0, 0, 240, 320);
                            endBufferDraw();
                            lastKey = -1;
                            menuIndex = 30;
                            pageIndex = 0;
                            pageText = Resources.getText(menuIndex);
                            lastDelay = 0;
                            if (Resources.channelStates[0] == 0) {
                                Resources.stopSound(0);
                            }
                            statusText = ((MIDlet) GloftASP4.instance).getAppProperty("MIDlet-Version");
                            if (statusText == null || statusText.length() == 0) {
                                statusText = "0.0.0";
                            }
                        }
                    }
                    int scroll;
                    // scroll moves one pixel per frame and wraps at 315; row is the 15-pixel
                    // buffer row that scroll falls in, so scroll 47 gives row 3.
                    int row = (scroll = (lastKey + 1) % 315) / 15;
                    // During a pause no text is written. On its first frame (59) a 59-pixel block
                    // at the scroll position is cleared and the picture frame drawn. When that
                    // block runs past 320, the overflow is repeated at the top of the buffer so
                    // the wrapped strip stays continuous.
                    if (lastDelay > 0) {
                        beginBufferDraw();
                        if (lastDelay == 59) {
                            fillClippedRect(0, scroll, 240, 59);
                            pageIndex = pageText.length() + 1;
                            graphics.setColor(16777215);
                            graphics.fillRect(60, scroll, 120, 40);
                            sprites[26].drawFrame(graphics, 9, 120, scroll + activeSprites[0].metrics[1], 0);
                            if (scroll + lastDelay > 320) {
                                int overflow = 320 - scroll - activeSprites[0].metrics[1];
                                graphics.setColor(0);
                                fillClippedRect(0, 0, 240, 59 - overflow);
                                graphics.setColor(16777215);
                                fillClippedRect(60, 0, 120, 40 - overflow);
                                sprites[26].drawFrame(graphics, 9, 120, -overflow, 0);
                            }
                            graphics.setColor(0);
                        }
                        endBufferDraw();
                        lastDelay--;
                    } else if (lastKey / 15 != row) {
                        // When a line is used up the text id advances: 31 gets the version
                        // appended, 37 starts the picture pause, and after 70 the list restarts at
                        // 30. Ids 50 to 70 leave their rows blank.
                        if (pageIndex >= pageText.length()) {
                            menuIndex++;
                            if (menuIndex <= 49) {
                                pageText = null;
                                String line = Resources.getText(menuIndex);
                                if (menuIndex == 31) {
                                    line = new StringBuffer().append(line).append(statusText).toString();
                                } else if (menuIndex == 37) {
                                    lastDelay = 59;
                                }
                                pageText = line;
                                pageIndex = 0;
                            } else if (menuIndex > 70) {
                                lastKey = -1;
                                menuIndex = 30;
                                pageIndex = 0;
                                pageText = Resources.getText(menuIndex);
                            }
                        }
                        beginBufferDraw();
                        int rowY = row * 15;
                        fillClippedRect(0, rowY, 240, 15);
                        if (pageText.length() != 0 && menuIndex <= 49 && lastDelay == 0) {
                            int start;
                            // Leading spaces are skipped; findLineEnd gives the end of the text
                            // that fits in 230 pixels, and the range fields limit drawing to that
                            // slice until they are reset to -1.
                            for (start = pageIndex; start < pageText.length() && pageText.charAt(start) == ' '; start++) {}
                            pageIndex = wrapLine(pageText, 1, start, 230);
                            Sprite.rangeStart = start;
                            Sprite.rangeEnd = pageIndex;
                            activeSprites[1].palette = 1;
                            activeSprites[0].palette = 1;
                            // lines starting with this marker are headings
                            if (pageText.charAt(0) == '\u00a5') {
                                activeSprites[0].palette = 4;
                                activeSprites[1].palette = 3;
                                // Lines that start with the heading marker draw in other palettes,
                                // and a slice that starts at 0 moves past the marker so it is not
                                // shown.
                                if (Sprite.rangeStart == 0) {
                                    Sprite.rangeStart++;
                                }
                            }
                            drawStyledString(pageText, 1, 120, rowY + activeSprites[0].metrics[1], 17, false);
                            Sprite.rangeStart = -1;
                            Sprite.rangeEnd = -1;
                            // Steps over the break character so the next row starts after it.
                            pageIndex++;
                        }
                        endBufferDraw();
                    }
                    // The strip is copied twice with different clips because the buffer is
                    // circular. The lower piece shows buffer rows up to scroll and ends at y 291.
                    // While scroll is below 255, the upper piece fills the rest of the window,
                    // which starts at y 36.
                    lastKey = scroll;
                    if (scroll < 255) {
                        setClipRect(0, 36, 240, 255 - scroll);
                        graphics.drawImage(bufferImage, 0, 36 - scroll - 60, 0);
                    }
                    int visible = Math.min(scroll, 255);
                    setClipRect(0, 291 - visible, 240, visible);
                    graphics.drawImage(bufferImage, 0, 291 - scroll, 0);
                    if (frameKeys[19] < 0) {
                        statusText = null;
                        menuBack();
                        Resources.playSound(0, 0, 1);
                    }
                    break;
                }
            case 39:
                {
                    // Sets up a race from eventData, with quick races using variant 0. It reads
                    // mode, targets, lap limit, mode text and parameter, then frees menus and
                    // passes through state 13 to race loader 40.
                    int eventIndex = gameOverFlag ? fadeLevel : (int) stageParams[1];
                    byte variant = gameOverFlag ? (byte) 0 : stageParams[2];
                    // Music 7 starts when channel 0 is not ready or idle.
                    if (Resources.channelStates[0] == 0 || !Resources.isPlaying(0)) {
                        Resources.stopSound(0);
                        Resources.playSound(7, 0, 1);
                    }
                    // Cycles 0, 1, 2, so successive races play tracks 2, 3 and 4 through 2 +
                    // raceSettings[5].
                    stageParams[5] = (byte) ((stageParams[5] + 1) % 3);
                    gameMode = monsterStats[eventIndex][variant][0];
                    scoreTable[0] = monsterStats[eventIndex][variant][6];
                    scoreTable[1] = monsterStats[eventIndex][variant][7];
                    scoreTable[2] = monsterStats[eventIndex][variant][8];
                    maxGear = monsterStats[eventIndex][variant][9];
                    stageText = Resources.getTextBytes(stageData[gameMode][2]);
                    eventParam = monsterStats[eventIndex][variant][5];
                    setupEvent();
                    freeResources();
                    stepCounter = 0;
                    setScreenStage(13, 40);
                    break;
                }
            case 40:
                // Race loader: its first step frees resources; later frames run loadRaceChunk one
                // chunk per frame, with the bar over 28, and then start countdown state 50. A
                // resume unloads the race and starts over.
                if (justResumed) {
                    stateStep = 0;
                    stepCounter = 0;
                    Resources.close();
                    releaseResources();
                    System.gc();
                }
                if (stateStep == 0) {
                    if (stepCounter == 0) {
                        freeResources();
                        stateStep++;
                        stepCounter = 0;
                    }
                    break;
                }
                if (needsRedraw) {
                    System.gc();
                    stepCounter = 0;
                    menuStep = 0;
                    needsRedraw = false;
                }
                drawBar(120, 50, menuStep, 28);
                if (loadGameStep()) {
                    setScreen(50);
                }
                break;
            case 41:
                // Leaves a race once channel 0 goes quiet. A finished career race loads state 35;
                // every other exit loads main menu 16 and resets the list position.
                freeResources();
                if (stateStep == 1) {
                    releaseResources();
                    stageText = null;
                    if (isGoldMedal && !gameOverFlag) {
                        setScreenStage(12, 35);
                        break;
                    }
                    setScreenStage(12, 16);
                    menuDepth = 0;
                    bestMenuIndex = 0;
                    menuStack[0] = 0;
                    break;
                }
                if (!Resources.isPlaying(0)) {
                    stateStep++;
                }
                break;
            case 42:
                {
                    // Returning from pause: a resume frame goes back to the pause menu. Otherwise
                    // it queues the right music, which is the result jingle within five seconds of
                    // the finish or the race track before the finish. It returns to resumeScreen
                    // only once playback has started or channel 0 is already playing.
                    if (justResumed) {
                        setScreen(43);
                        clearKeyState();
                        break;
                    }
                    if (finishTimer > 0L && finishTimer < 20480L) {
                        Resources.prepareSound(isFailed ? 5 : 6, 0);
                    } else if (!isGoldMedal) {
                        Resources.prepareSound(2 + stageParams[5], 0);
                    }
                    boolean canResume = true;
                    if (!Resources.isPlaying(0)) {
                        if (finishTimer > 0L && finishTimer < 20480L) {
                            canResume = Resources.playSound(isFailed ? 5 : 6, 0, 1);
                        } else if (!isGoldMedal) {
                            canResume = Resources.playSound(2 + stageParams[5], 0, 0);
                        }
                    }
                    if (canResume) {
                        setScreen(resumeScreen);
                        clearKeyState();
                    }
                    break;
                }
            case 43:
                updateMenu();
                break;
            case 44:
                // Confirmation for the pause item menuSelection[0]. The scene is drawn once, then
                // the dialog is repainted only when dirty. Row 0 goes back to pause. Row 1 acts on
                // items 6, 7 and 2 and clears the race result flags.
                if (needsRedraw) {
                    drawScene();
                    paintFrame();
                    menuSelection[1] = 0;
                    menuChanged[1] = true;
                    needsRedraw = false;
                }
                if (menuChanged[1]) {
                    setClipRect(0, 0, 240, 320);
                    // drawDialogBox returns the top text y; the title, question and the two rows
                    // follow in steps of 18, 25 and 17 pixels.
                    int textY = drawPanel(4, 0, 2, 1);
                    textY += 18;
                    if (menuSelection[0] == 6 || menuSelection[0] == 7 || menuSelection[0] == 2) {
                        activeSprites[3].palette = 0;
                        drawStringById(itemIconIds[menuSelection[0]], 3, 120, textY, 3);
                    }
                    textY += 25;
                    activeSprites[0].palette = 1;
                    drawStringById(19, 0, 120, textY, 3);
                    textY += 25;
                    for (int item = 0; item < 2; item++) {
                        if (item == menuSelection[1]) {
                            sprites[25].drawFrame(graphics, 0, 50, textY - 3 + 17 * item, 0);
                            activeSprites[0].palette = 1;
                        } else {
                            activeSprites[0].palette = 0;
                        }
                        drawStringById(item == 0 ? 20 : 21, 0, 120, textY + 17 * item, 3);
                    }
                    menuChanged[1] = false;
                }
                if (frameKeys[19] < 0) {
                    Resources.playSound(8, 0, 1);
                    setScreen(43);
                    break;
                }
                // Softkeys hide while the restart item has row 1 selected.
                if (menuSelection[0] == 2 && menuSelection[1] != 0) {
                    dirtyFlag = false;
                } else {
                    dirtyFlag = true;
                }
                if (handleMenuKeys(1, 2, 11, 12, true)) {
                    dirtyFlag = true;
                    if (menuSelection[1] == 0) {
                        setScreen(43);
                        break;
                    }
                    isFailed = false;
                    isGoldMedal = false;
                    if (menuSelection[0] == 6) {
                        setScreen(41);
                        break;
                    }
                    if (menuSelection[0] == 7) {
                        setScreen(55);
                        break;
                    }
                    if (menuSelection[0] == 2) {
                        setupRace();
                        setScreen(50);
                    }
                }
                break;
            case 45:
                // Retry dialog after a failed career race: music stops and row 1 is preselected.
                // Row 0 leaves through state 41 and row 1 restarts at the countdown.
                if (needsRedraw) {
                    Resources.stopSound(0);
                    drawScene();
                    paintFrame();
                    menuSelection[1] = 1;
                    menuChanged[1] = true;
                    needsRedraw = false;
                }
                if (menuChanged[1]) {
                    setClipRect(0, 0, 240, 320);
                    int textY = drawPanel(3, 0, -1, 1);
                    textY += 18;
                    measureBytes(wrapBytes(Resources.getTextBytes(26), 3, 240), 3, 120, textY, 3);
                    textY += 25;
                    for (int item = 0; item < 2; item++) {
                        if (item == menuSelection[1]) {
                            sprites[25].drawFrame(graphics, 0, 50, textY - 3 + 17 * item, 0);
                            activeSprites[0].palette = 1;
                        } else {
                            activeSprites[0].palette = 0;
                        }
                        drawStringById(item == 0 ? 20 : 21, 0, 120, textY + 17 * item, 3);
                    }
                    menuChanged[1] = false;
                }
                // Softkeys show only while row 0 is selected, until a choice is made.
                dirtyFlag = menuSelection[1] == 0;
                if (handleMenuKeys(1, 2, 11, 12, true)) {
                    dirtyFlag = true;
                    if (menuSelection[1] == 0) {
                        setScreen(41);
                        break;
                    }
                    setupRace();
                    setScreen(50);
                }
                break;
            case 46:
                {
                    // Two-page help over the paused race: page 0 shows text 22 and page 1 the mode
                    // description. Left and right flip pages and back closes the help.
                    if (needsRedraw) {
                        if (screenEntered) {
                            menuSelection[1] = 0;
                        }
                        drawScene();
                        paintFrame();
                        menuChanged[1] = true;
                        needsRedraw = false;
                    }
                    if (menuChanged[1]) {
                        byte[] source;
                        if (menuSelection[1] == 0) {
                            source = Resources.getTextBytes(22);
                        } else {
                            source = stageText;
                        }
                        byte[] wrapped = wrapBytes(source, 0, 200);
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
                        drawScene();
                        needsRedraw = true;
                        paintFrame();
                        needsRedraw = false;
                        setClipRect(0, 0, 240, 320);
                        int textY = drawPanel(lines + 1, 0, 2, -1);
                        textY += 18;
                        activeSprites[3].palette = 0;
                        drawStringById(itemIconIds[menuSelection[0]], 3, 120, textY, 3);
                        // The body is centred under the title: half the body height plus one line,
                        // at 17 pixels per line.
                        int bodyY = textY + (17 * lines / 2 + 17);
                        activeSprites[0].palette = 1;
                        measureBytes(wrapped, 0, 120, bodyY, 3);
                        menuChanged[1] = false;
                    }
                    // bounce repeats -3 to 2 over six frames; its absolute value pushes the page
                    // arrows outward by up to 3 pixels.
                    int bounce = animFrame % 6 - 3;
                    int arrowHeight = sprites[25].getBoundsHeight(7);
                    int arrowWidth = sprites[25].getBoundsWidth(7);
                    int offset = bounce > 0 ? bounce : -bounce;
                    graphics.setColor(0);
                    if (menuSelection[1] >= 1) {
                        graphics.fillRect(0, 160 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        sprites[25].drawFrame(graphics, 7, 14 - offset, 160, 1);
                    }
                    if (menuSelection[1] < 1) {
                        graphics.fillRect(240 - 2 * arrowWidth, 160 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        sprites[25].drawFrame(graphics, 7, 226 + offset, 160, 0);
                    }
                    if ((frameKeys[13] < 0 || frameKeys[5] < 0) && menuSelection[1] >= 1) {
                        menuSelection[1]--;
                        menuChanged[1] = true;
                    }
                    if ((frameKeys[14] < 0 || frameKeys[7] < 0) && menuSelection[1] < 1) {
                        menuSelection[1]++;
                        menuChanged[1] = true;
                    }
                    if (frameKeys[19] < 0) {
                        Resources.playSound(8, 0, 1);
                        restorePreviousScreen();
                    }
                    break;
                }
            case 47:
                // Finish rules: the lap passes lapLimit; or in mode 4 slow motion is over and the
                // objective is met; or in mode 1 the score reaches targets[0].
                isGoldMedal = player.lap > maxGear || gameMode == 4 && brakeTimer <= 0 && finished || gameMode == 1 && kills >= scoreTable[0];
                // The race clock runs only in modes 3, 4 and 5, before the finish, and while
                // viewIndex is not -1.
                if (!isGoldMedal && player.viewIndex != -1 && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                    bonusPoints += elapsedMs;
                }
                if (bannerTimer >= 0) {
                    bannerTimer -= deltaTime;
                }
                // Slow motion divides deltaTime by three for the rest of the frame, so the race,
                // combo, camera and effect updates all slow down. When it expires, redraw is set
                // so the screen is repainted.
                if (brakeTimer > 0) {
                    brakeTimer -= deltaTime;
                    if (brakeTimer > 0 && !isGoldMedal) {
                        deltaTime /= 3;
                        hasFocus = true;
                    } else {
                        brakeTimer = 0;
                        needsRedraw = true;
                        hasFocus = false;
                    }
                }
                stepMessage();
                // When a combo timer ends, level is the first threshold not below the points, or
                // the last. Cash is topped up to that threshold and, with comboCar active,
                // increased by the threshold again. With thresholds 100 and 250 and 180 points,
                // level 1 adds 70, or 320 when doubled.
                if (fadeDir > 0) {
                    fadeDir -= deltaTime;
                    if (fadeDir <= 0) {
                        int level = 0;
                        boolean doubled = bossLevelActor.active;
                        for (; distanceTravelled > checkpointDistances[level] && level < checkpointDistances.length - 1; level++) {}
                        cash += checkpointDistances[level] - distanceTravelled;
                        stats[13] += checkpointDistances[level] - distanceTravelled;
                        if (doubled) {
                            cash += checkpointDistances[level];
                            stats[13] += checkpointDistances[level];
                        }
                        flags |= 0x40;
                        addPopup(level, doubled);
                        airTime = 0;
                        distanceTravelled = 0;
                    }
                }
                // The warning counts down only at normal speed and raises bit 0x80 when it runs
                // out.
                if (!hasFocus && alarmTimer > 0) {
                    alarmTimer -= deltaTime;
                    if (alarmTimer <= 0) {
                        flags |= 0x80;
                    }
                }
                if (bonus > 0) {
                    // Shake decays by 200 per second; a step of 204 removes 200 * 204 >> 12 = 9,
                    // and the value stops at zero.
                    bonus -= 200 * deltaTime >> 12;
                    if (bonus < 0) {
                        bonus = 0;
                    }
                }
                updateState(deltaTime);
                // A snapshot captured by state 49 is drawn once at scale 4096, then the flag
                // clears.
                if (logoShown) {
                    grayscaleImage(logoImage, 4096);
                    logoShown = false;
                }
                updateCamera(deltaTime);
                updateSpeed();
                // After the finish all three speeds snap to the target. In normal play
                // displayedSpeed takes the new value one frame after currentSpeed does. In slow
                // motion or recovery, displayedSpeed and trailingSpeed close their gaps over the
                // time left.
                if (isGoldMedal) {
                    heightA = baseSpeed;
                    accelX = baseSpeed;
                    accelY = baseSpeed;
                } else if (!hasFocus && Actor.recoveryTime <= 0) {
                    if (heightA != baseSpeed) {
                        heightA = baseSpeed;
                    } else {
                        accelX = heightA;
                    }
                    accelY = heightA;
                } else {
                    heightA = baseSpeed;
                    if (hasFocus) {
                        int gap;
                        if ((gap = heightA - accelX) > 0) {
                            // The catch-up is in proportion to the slow time left: a gap of 1000
                            // with a step of 68 and 2048 left adds 33, and it never overshoots.
                            accelX += deltaTime * gap / brakeTimer;
                        }
                        if (accelX > heightA) {
                            accelX = heightA;
                        }
                    } else {
                        accelX = heightA;
                    }
                    if (Actor.recoveryTime <= 0) {
                        accelY = heightA;
                    } else {
                        int gap;
                        if ((gap = accelY - heightA) > 0) {
                            // rate is the gap per 4096 units of recovery time; a gap of 800 over
                            // 1600 gives 2048, so a step of 204 removes 102.
                            int rate = (gap << 12) / Actor.recoveryTime;
                            accelY -= rate * deltaTime >> 12;
                        }
                        if (accelY < heightA) {
                            accelY = heightA;
                        }
                    }
                }
                drawScene();
                paintFrame();
                // Combo card: a white frame with the snapshot and the threshold paid. Above 12288
                // it slides down from above by up to 110 pixels; below 4096 it slides right by up
                // to 142 pixels.
                if (jumpCardTimer > 0) {
                    jumpCardTimer -= deltaTime;
                    renderDim();
                    int slideX = 0;
                    int slideY = 0;
                    if (jumpCardTimer < 4096) {
                        slideX = (4096 - jumpCardTimer) * 142 / 4096;
                    } else if (jumpCardTimer > 12288) {
                        slideY = (jumpCardTimer - 12288) * 110 / 4096;
                    }
                    graphics.setColor(16777215);
                    fillClippedRect(98 + slideX, 60 - slideY, logoImage.getWidth() + 4, 104);
                    graphics.drawImage(logoImage, 100 + slideX, 62 - slideY, 20);
                    fillClippedRect(98 + slideX, 60 - slideY + 100 + 4, 124, 16);
                    drawNumber(checkpointDistances[celebrationIndex], 110, 0, 2, 160 + slideX, 178 - slideY, 33);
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
                    cameraHeight = (height = batX[player.viewIndex]) + (cameraHeight - height) * cameraTransition / 6144;
                    int distance;
                    ambientR = (distance = batY[player.viewIndex]) + (ambientR - distance) * cameraTransition / 6144;
                    int angle;
                    cameraTilt = (angle = batFrame[player.viewIndex]) + (cameraTilt - angle) * cameraTransition / 6144;
                }
                // Win rules: mode 5 needs first place, mode 1 a score of at least targets[2], mode
                // 0 a position up to 2, mode 4 the objective, and modes 2 and 3 a position below
                // 3. Mode 3 adds its penalty once, before the test.
                if (isGoldMedal) {
                    isFailed = false;
                    if (gameMode == 5) {
                        isFailed = comboCount == 0;
                    } else if (gameMode == 1) {
                        isFailed = kills >= scoreTable[2];
                    } else if (gameMode == 0) {
                        isFailed = comboCount <= 2;
                    } else {
                        boolean won;
                        if (gameMode == 4) {
                            won = finished;
                            isFailed = won;
                        } else if (gameMode == 3) {
                            if (!bonusFlag) {
                                bonusPoints = (int) (bonusPoints + elapsedMillis * 1000L);
                                bonusFlag = true;
                            }
                            isFailed = comboCount < 3;
                        } else if (gameMode == 2) {
                            won = comboCount < 3;
                            isFailed = won;
                        }
                    }
                    renderDim();
                    // The medal frame is 17 + (2 - medal), so first place uses frame 19; mode 1
                    // takes the medal from its score thresholds instead. A first mode 5 win also
                    // unlocks the event's bonus slot and adds 2 progress points.
                    if (isFailed && gameMode != 4) {
                        int medal = comboCount;
                        byte eventIndex = stageParams[1];
                        if (gameMode == 5 && milestoneFlags[sortOrder[eventIndex] + 1] == 0) {
                            milestoneFlags[sortOrder[eventIndex] + 1] = 1;
                            queueEvent(2, sortOrder[eventIndex] + 1);
                            bonusCount += 2;
                        }
                        if (gameMode == 1) {
                            if (kills >= scoreTable[0]) {
                                medal = 0;
                            } else if (kills >= scoreTable[1]) {
                                medal = 1;
                            } else if (kills >= scoreTable[2]) {
                                medal = 2;
                            }
                        }
                        bannerSprite.drawFrame(graphics, 17 + (2 - medal), 120, 163, 0);
                    }
                    graphics.setColor(0);
                    // A dark striped band behind the result text, drawn on every other line from
                    // 153 to 167.
                    for (int lineY = 153; lineY < 168; lineY += 2) {
                        graphics.drawLine(0, lineY, 240, lineY);
                    }
                    if (gameMode == 4 || !isFailed) {
                        drawStringById(isFailed ? 64 : 65, 3, 120, 160, 3);
                    }
                    // Result handling waits until the player has stopped. finishTimer 0 starts the
                    // jingle, and the screen moves on after five seconds once the jingle is over,
                    // or after ten in any case.
                    if (player.speed == 0) {
                        if (gameMode == 4 && isFailed && segmentStep % 4 < 2) {
                            drawNumber(cash, 110, 0, 3, 120, 95, 17);
                        }
                        if (finishTimer == 0L) {
                            Resources.playSound(isFailed ? 5 : 6, 0, 1);
                        }
                        if (!Resources.isPlaying(0) && finishTimer > 20480L || finishTimer > 40960L) {
                            Resources.stopSound(0);
                            // A failed career race opens the retry dialog. Other results blink a
                            // continue prompt every 16 frames and wait for a negative state on
                            // action 15 or 6.
                            if (!isFailed && !gameOverFlag) {
                                setScreen(45);
                                break;
                            }
                            if (animFrame % 16 < 8) {
                                activeSprites[3].palette = 0;
                                measureString(Resources.getText(67), 3, 120, 255, 17);
                            }
                            if (frameKeys[15] >= 0 && frameKeys[6] >= 0) {
                                break;
                            }
                            // Career results are recorded: the best record under the mode's rule,
                            // the doubled reward in mode 5, score turned into position in mode 1,
                            // and cash copied into stats[16].
                            if (!gameOverFlag) {
                                byte eventIndex = stageParams[1];
                                byte variant = stageParams[2];
                                if (gameMode != 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
                                    if (gameMode == 2) {
                                        if (bestScores[eventIndex][variant] == -1 || bonusPoints > bestScores[eventIndex][variant]) {
                                            bestScores[eventIndex][variant] = bonusPoints;
                                        }
                                    } else if (gameMode == 1 && (bestScores[eventIndex][variant] == -1 || kills > bestScores[eventIndex][variant])) {
                                        bestScores[eventIndex][variant] = kills;
                                    }
                                } else if (bestScores[eventIndex][variant] == -1 || bonusPoints < bestScores[eventIndex][variant]) {
                                    bestScores[eventIndex][variant] = bonusPoints;
                                }
                                if (gameMode == 5) {
                                    cash += RaceData.rewards[stageParams[3]] * 2;
                                    eventQueue[9][1] = RaceData.rewards[stageParams[3]] * 2;
                                } else if (gameMode == 1) {
                                    if (kills >= scoreTable[0]) {
                                        comboCount = 0;
                                    } else if (kills >= scoreTable[1]) {
                                        comboCount = 1;
                                    } else if (kills >= scoreTable[2]) {
                                        comboCount = 2;
                                    }
                                }
                                stats[16] = cash;
                                // The first medal adds 2 progress points; later results only
                                // replace it with a smaller position.
                                if (bestRanks[eventIndex][variant] == -1) {
                                    bonusCount += 2;
                                    bestRanks[eventIndex][variant] = (byte) comboCount;
                                } else if (bestRanks[eventIndex][variant] > (byte) comboCount) {
                                    bestRanks[eventIndex][variant] = (byte) comboCount;
                                }
                                // totalScore is capped at 99999999.
                                if (score > 99999999) {
                                    score = 99999999;
                                }
                            }
                            setScreen(41);
                            break;
                        }
                        // finishTimer advances only while the player stands still.
                        finishTimer += (long) deltaTime;
                    }
                }
                needsRedraw = false;
                break;
            case 48:
                // Crash: the scene keeps updating until crashTimer runs out. Then traffic resets
                // and respawn state 51 runs before state 47 resumes. The crash costs 1 cash when
                // raceSettings[4] is 1 and otherwise half the cash by integer division, so 75
                // loses 37.
                updateCrash();
                drawScene();
                paintFrame();
                ambientLight -= deltaTime;
                if (ambientLight <= 0) {
                    frameKeys[15] = 0;
                    bonusScore = 0;
                    Actor.resetAll();
                    Actor.clearTraffic();
                    bossPlayer.active = false;
                    crashing = false;
                    hintIndex = 819;
                    setScreenStage(51, 47);
                    int penalty;
                    if (stageParams[4] == 1) {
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
                    setClipRect(0, 0, 240, 320);
                    fillClippedRect(0, 0, 240, 320);
                    graphics = logoImage.getGraphics();
                    graphics.translate(-(120 - logoImage.getWidth() / 2), -(289 - logoImage.getHeight()));
                    drawScene();
                    // The translation is undone before the number is drawn, so it lands at the
                    // image's top-left corner.
                    graphics.translate(120 - logoImage.getWidth() / 2, 289 - logoImage.getHeight());
                    drawNumber(scaleDistance(player.speed), metricUnits ? 27 : 28, 0, 2, 0, 0, 20);
                    graphics = screenGraphics;
                    logoShown = true;
                    splashShown = false;
                    setScreen(47);
                    break;
                }
            case 50:
                {
                    if (chargeB >= 3) {
                        chargeA += deltaTime;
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
                    bannerTimer = 0;
                    player.throttle = 200;
                    stepDone: {
                        secondView: {
                            // Intro steps: 0 sets the zoom, 1 starts the race music, 2 resets the
                            // timer, 3 lowers the camera over 1.5 seconds, and 4 builds the
                            // launch. Steps 5 to 7 show countdown frames 9, 8 and 7 for 2457 units
                            // (0.6 seconds) each, and step 8 starts the race. Modes 2 and 3 jump
                            // from step 4 straight to 8.
                            switch (chargeB) {
                                case 0:
                                    bannerTimer = 0;
                                    chargeB++;
                                    angle = 1024;
                                    break stepDone;
                                case 1:
                                    {
                                        if (Resources.isPlaying(0)) {
                                            Resources.stopSound(0);
                                        }
                                        Resources.playSound(2 + stageParams[5], 0, 0);
                                        chargeB++;
                                        break stepDone;
                                    }
                                case 2:
                                    chargeB++;
                                    chargeA = 0;
                                    break stepDone;
                                case 3:
                                    {
                                        cameraHeight = 420;
                                        int progress;
                                        // progress is introTimer over 6144 in 4096 units, capped
                                        // at 4096. The camera starts 800 above 420 and eases down
                                        // along a square curve; halfway it adds 800 * 1024 >> 12 =
                                        // 200.
                                        if ((progress = (chargeA << 12) / 6144) > 4096) {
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
                                        if (chargeA > 6144) {
                                            if (stageParams[4] == 0) {
                                                accelX = 4096;
                                                baseSpeed = 4096;
                                            }
                                            chargeA = 0;
                                            chargeB++;
                                        }
                                        break stepDone;
                                    }
                                case 4:
                                    cameraHeight = 420;
                                    // Until launchTimer reaches 3276 (it grows by half of
                                    // deltaTime, so 1.6 seconds), currentSpeed climbs toward
                                    // displayedSpeed and introTimer is held at zero while it does.
                                    if (chargeC < 3276) {
                                        if (heightA < accelX) {
                                            chargeA = 0;
                                            heightA += deltaTime >> 1;
                                            if (heightA > accelX) {
                                                heightA = accelX;
                                            }
                                            accelY = heightA;
                                        }
                                        chargeC += deltaTime >> 1;
                                        break stepDone;
                                    }
                                    // Then a 0.6-second hold before the countdown or, in modes 2
                                    // and 3, the start.
                                    if (chargeA > 2457) {
                                        chargeA = 0;
                                        if (gameMode != 2 && gameMode != 3) {
                                            chargeB++;
                                        } else {
                                            chargeB = 8;
                                        }
                                    }
                                    break stepDone;
                                case 5:
                                    cameraHeight = 420;
                                    countdownFrame = 9;
                                    if (chargeA > 2457) {
                                        chargeA = 0;
                                        chargeB++;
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
                                        if (gameMode == 1 || gameMode == 5 || gameMode == 0) {
                                            player.speed = 0;
                                        }
                                        bannerTimer = 3000;
                                        int launch;
                                        // launch is launchPower above 1024, scaled so that 512
                                        // units make 4096. Values from 2048 to 4096, meaning
                                        // launchPower 1280 to 1536, count as a good launch with
                                        // full target speed.
                                        if ((launch = (cameraBase - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
                                            baseSpeed = 4096;
                                            flags |= 0x80000;
                                        }
                                        Actor.startRace();
                                        setScreen(47);
                                        flags |= 0x40000;
                                        break stepDone;
                                    }
                                default:
                                    break stepDone;
                            }
                            // Steps 5 and 6 share this tail: frame 8 for 0.6 seconds, then the
                            // next step.
                            cameraHeight = 420;
                            countdownFrame = 8;
                            if (chargeA <= 2457) {
                                break stepDone;
                            }
                            chargeA = 0;
                            chargeB++;
                        }
                        // Step 7 moves the player to view 1 and shows frame 7 for 0.6 seconds,
                        // then hides the number.
                        if (player.viewIndex != -1) {
                            player.viewIndex = 1;
                        }
                        countdownFrame = 7;
                        if (chargeA > 2457) {
                            chargeA = 0;
                            chargeB++;
                            countdownFrame = -1;
                        }
                    }
                    // Modes 2 and 3 keep the world moving during the countdown.
                    if (gameMode == 2 || gameMode == 3) {
                        updateState(deltaTime);
                    }
                    drawScene();
                    paintFrame();
                    renderDim();
                    if (countdownFrame != -1) {
                        int alpha;
                        // The number is fully opaque for the first 1638 units (0.4 seconds), then
                        // fades over the last 819; timer 2048 gives (409 << 8) / 819 = 127,
                        // clamped to 1 to 255.
                        if (chargeA > 1638) {
                            int remaining;
                            alpha = ((remaining = 2457 - chargeA) << 8) / 819;
                        } else {
                            alpha = 255;
                        }
                        tintSprite(countdownFrame, Math.min(Math.max(alpha, 1), 255));
                        int scale;
                        // The scale grows from 341 to 4096 over 0.4 seconds, then stays at full
                        // size.
                        if (chargeA < 1638) {
                            scale = 341 + chargeA * 3755 / 1638;
                        } else {
                            scale = 4096;
                        }
                        drawSprite(countdownFrame, scale, 120, 160, 0);
                    }
                    // With none of actions 15, 11, 6 or 3 above zero, the zoom relaxes toward
                    // 1024. Otherwise input is applied and the zoom eases toward 1792. Each frame
                    // closes min(3 * deltaTime, 4096) / 4096 of the gap, about 15 percent for a
                    // step of 204.
                    if (frameKeys[15] <= 0 && frameKeys[11] <= 0 && frameKeys[6] <= 0 && frameKeys[3] <= 0) {
                        angle += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1024 - angle) >> 12;
                        break;
                    }
                    if (frameKeys[15] == 1 || frameKeys[11] == 1 || frameKeys[6] == 1 || frameKeys[3] == 1) {
                        Actor.revTimer = 3276;
                    }
                    player.updateInput(deltaTime);
                    angle += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1792 - angle) >> 12;
                    break;
                }
            case 51:
                // Respawn: a black screen until respawnTimer (819, 0.2 seconds) runs out. The
                // player is then placed back on its lap, segment and lane, and recovery and
                // traffic are reset. A 16384 invulnerability period starts before gotoNextState.
                graphics.setColor(0);
                setClipRect(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                hintIndex -= deltaTime;
                if (hintIndex < 0) {
                    player.placeAt(player.lap, player.segment, player.lane, 0);
                    // Advances 1024 at a time and stops only on a segment without this tag.
                    while ((bulletY[player.segment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }
                    phase = player.throttle;
                    player.boosting = false;
                    player.skidding = false;
                    player.impact = 0;
                    Actor.recoveryTime = 0;
                    Actor.followIndex = -1;
                    Actor.respawnTraffic();
                    // In modes other than 2 and 3 the escort car is parked with offset 9216,
                    // stopped and reset, and the opponent is switched off.
                    if (gameMode != 2 && gameMode != 3 && enemyC.active) {
                        enemyC.placeAt(player.lap, player.segment, player.lane, 9216);
                        enemyC.speed = 0;
                        enemyC.throttle = 0;
                        enemyC.state = 0;
                        enemyC.reset();
                    }
                    // A mode 5 respawn before lap 2 adds 30 to timeLimit and triggers message 15.
                    if (gameMode == 5 && player.lap < 2) {
                        baseSpeed2 += 30;
                        onEvent(15);
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        enemyA.active = false;
                    }
                    scaleFactor = 16384;
                    clearKeyState();
                    restoreStage();
                }
                break;
            case 54:
                // promptMode 0 means there is no prompt and goes straight to state 55.
                if (gameLevel == 0) {
                    setScreen(55);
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
        segmentStep++;
    }

    /** A new event starts with no result. */
    private static void setupEvent() {
        isFailed = false;
        isGoldMedal = false;
        finished = false;
        kills = 0;
    }

    /** A quick race after a career race runs the event just raced (state 39 reads it from fadeLevel). */
    private static void prepareQuickRace() {
        gameOverFlag = true;
        fadeLevel = stageParams[1];
    }

    /** Quick races use variant 0. */
    private static void resetRace() {
        stageParams[2] = 0;
    }

    /**
     * Darkens the scene drawn so far to half, under a card or the countdown: the play area (rows 54
     * to 288), which drawScene paints afresh each frame; the HUD bands, redrawn only where they
     * change, are left as they are.
     */
    private static void renderDim() {
        if (dimRows == null) {
            int[] rows = new int[240 * 47];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = 0x80000000;
            }
            dimRows = Image.createRGBImage(rows, 240, 47, true);
        }
        for (int y = 54; y < 289; y += 47) {
            graphics.drawImage(dimRows, 0, y, 20);
        }
    }

    /** While the crash runs the wrecked car rolls out without input and the world moves on. */
    private static void updateCrash() throws Exception {
        player.throttle = 0;
        player.steer = 0;
        updateState(deltaTime);
    }

    /**
     * Play prompt: shows the plays left (gameLevel, above 0 here). Confirm starts a quick race
     * through markFinished (gameOverFlag: event 0, variant 0, its result not kept, back to the
     * main menu after it) and race setup 39; back returns to the main menu.
     */
    private static void updatePrompt() throws Exception {
        setClipRect(0, 0, 240, 320);
        graphics.setColor(14607345);
        fillClippedRect(0, 0, 240, 320);
        drawStringById(228, 2, 120, 140, 3);
        drawNumber(gameLevel, -1, 0, 2, 120, 160, 3);
        drawStringById(1, 2, 3, 317, 36);
        drawStringById(2, 2, 237, 317, 40);
        if (frameKeys[15] < 0 || frameKeys[18] < 0 || frameKeys[6] < 0) {
            markFinished();
            clearKeyState();
        } else if (frameKeys[19] < 0) {
            menuBack();
            clearKeyState();
        }
    }

    /**
     * End screen: offers the full version. Confirm opens its link (activeText ends the run and
     * resumeSound opens it); back leaves through exit state 0.
     */
    private static void updateExtras() throws Exception {
        setClipRect(0, 0, 240, 320);
        graphics.setColor(0);
        fillClippedRect(0, 0, 240, 320);
        drawStringById(51, 2, 120, 150, 3);
        drawStringById(1, 2, 3, 317, 36);
        drawStringById(2, 2, 237, 317, 40);
        if (frameKeys[15] < 0 || frameKeys[18] < 0 || frameKeys[6] < 0) {
            activeText = defaultText;
        } else if (frameKeys[19] < 0) {
            setScreen(0);
        }
    }

    /*
     * Holds the shared static state of the game canvas and the per-tick logic that reads and changes
     * it. updateMenu redraws the eight-row menu either in full or only for the rows whose selection
     * changed, then acts on the confirmed row. Each tick, updateDistance and updateStage advance
     * distance and the stage progress bar, and updateSpeed adds to the score. The check methods
     * compare these totals with threshold tables and post one-shot events through queueEvent into
     * eventQueue, which is indexed by event type. grayscaleImage converts an image in bands that fit
     * pixelBuffer, reading each band through shiftRgbRows.
     */

    private static void updateMenu() throws Exception {
        // A full redraw resets the selection: row 1 on screen 16, otherwise row 0.
        if (needsRedraw) {
            if (justResumed || screenEntered || screenChanged) {
                if (currentScreen == 16) {
                    menuSelection[0] = 1;
                    menuSelection[1] = 0;
                } else {
                    menuSelection[0] = menuSelection[1] = 0;
                }
            }
            menuChanged[0] = true;
        }

        if (needsRedraw) {
            if (justResumed || screenEntered) {
                // The game frame is repainted behind the dialog only after a resume or on entering
                // the screen.
                drawScene();
                paintFrame();
            }
            setClipRect(0, 0, 240, 320);
            activeSprites[0].palette = 1;
            // The dialog call returns the y where the heading goes, and rows then follow 17 pixels
            // apart.
            int menuY = drawPanel(8, 0, 2, 1);
            // Centered heading
            menuY += 18;
            activeSprites[3].palette = 0;
            drawStringById(3, 3, 120, menuY, 3);
            // Menu rows
            menuY += 17;
            for (int idx = 0; idx < 8; ++idx) {
                drawMenuItem(menuY, idx);
                menuY += 17;
            }
            needsRedraw = false;
            menuChanged[0] = false;
        } else if (menuChanged[0]) {
            // Partial update path (only selection changed)
            // -------> clear
            graphics.setColor(0);
            graphics.fillRect(0, 73, 70, 173);
            // -------> selection highlight (if enabled)
            if (menuChanged[1]) {
                // Rows sit 17 pixels apart, so for row 2 the bar starts at y 134.
                graphics.fillRect(90, 100 + menuSelection[0] * 17, 150, 17);
            }
            // -------> repaint current + old item
            drawMenuItem(108 + menuSelection[0] * 17, menuSelection[0]);
            if (menuSelection[0] != menuSelection[1]) {
                drawMenuItem(108 + menuSelection[1] * 17, menuSelection[1]);
            }
            menuChanged[0] = false;
        }

        // Rows 3 and 4 are toggle rows, and toggleSound's result becomes the repaint flag so that
        // the row's state text is redrawn.
        if (menuSelection[0] == 3) {
            menuChanged[0] = toggleSound(0);
        } else if (menuSelection[0] == 4) {
            menuChanged[0] = toggleSound(1);
        }
        dirtyFlag = menuSelection[0] != 1;
        // The current selection is stored as the previous one before input is read, so on the next
        // call the two differ only if the cursor moved.
        menuSelection[1] = menuSelection[0];

        // Input
        if (handleMenuKeys(0, itemIconIds.length, 11, 12, true)) {
            switch (menuSelection[0]) {
                case 0:
                    activeText = defaultText;
                    break;
                case 1:
                    dirtyFlag = true;
                    setScreen(42);
                    break;
                case 3:
                    menuChanged[1] = true;
                    break;
                case 5:
                    setScreen(46);
                    break;
                case 6:
                    setScreen(44);
                    break;
                case 7:
                    setScreen(44);
                    break;
                default:
                    break;
            }
        }

        // A negative value in buffer slot 19 triggers the same item 42 action as row 1.
        if (frameKeys[19] < 0) {
            setScreen(42);
        }
    }

    private static void drawMenuItem(int y, int index) {
        if (menuSelection[0] == index) {
            sprites[25].drawFrame(graphics, 0, 25, y - 3, 0);
            activeSprites[0].palette = 1;
        } else {
            activeSprites[0].palette = 0;
        }
        // The row whose text id is 4 is always drawn in colour index 4, whether or not it is
        // selected.
        if (itemIconIds[index] == 4) {
            activeSprites[0].palette = 4;
        }
        int iconId = -1;
        // For the toggle rows, a second text id for the current state is appended: 15 or 14 for
        // sound, 27 or 28 for metricUnits.
        if (index == 3) {
            iconId = soundOn ? 15 : 14;
        } else if (index == 4) {
            iconId = metricUnits ? 27 : 28;
        }
        if (iconId == -1) {
            drawStringById(itemIconIds[index], 0, 90, y, 6);
        } else {
            drawString("" + Resources.getText(itemIconIds[index]) + Resources.getText(iconId), 0, 90, y, 6);
        }
        if (isSpecialKey(itemIconIds[index])) {
            drawLockIcon(graphics, 239, y, 10);
        }
    }

    private static void applySoundSetting() throws Exception {
        Resources.setVolume(0, soundOn ? 100 : 0);
    }

    private static void resetPlayer() {
        bossPlayer.active = true;
        // The boss actor follows the player at baseSpeed2 multiplied by 1024 and starts in state 2
        // on the player's lane.
        bossPlayer.attachTo(player, baseSpeed2 << 10);
        bossPlayer.state = 2;
        bossPlayer.lane = player.lane;
        autoFire = false;
    }

    // Reads a block of pixels, then moves each row from the block's own width to the given scan length and start offset
    static void shiftRgbRows(Image img, int[] pixels, int zero, int area, int step, int yo, int width, int offset) {
        // The rows are first read packed at the block's own width; each one is then moved to row
        // times area plus the start offset. Rows are moved from the last one backwards so that,
        // when area is wider than width, no row is overwritten before it has been moved. With area
        // equal to width and a start offset of 0, the data is already in place and the method
        // returns straight after the read.
        img.getRGB(pixels, 0, width, step, yo, width, offset);
        int diff = area - width;
        if ((zero += diff * offset) == 0) {
            return;
        }
        for (offset--; offset >= 0; --offset) {
            zero -= diff;
            int base = offset * width;
            for (int i = width - 1; i >= 0; --i) {
                pixels[base + zero + i] = pixels[base + i];
                pixels[base + i] = 0;
            }
        }
    }

    private static void checkBonusEvents() {
        for (int idx = 0; idx < milestoneFlags.length; ++idx) {
            // Each milestone fires once, when distanceStage reaches column 3 of its achievement
            // row, and is worth two bonus counts.
            if (milestoneFlags[idx] == 0 && distanceStage >= Config.achievementTable[idx][3]) {
                milestoneFlags[idx] = 1;
                queueEvent(4, idx);
                bonusCount += 2;
            }
        }
    }

    private static void checkUnlocks() {
        for (int idx = 0; idx < unlockFlags.length; ++idx) {
            for (int j = 0; j < unlockFlags[idx].length; ++j) {
                if (chainCount >= unlockThresholds[idx][j] && unlockFlags[idx][j] == 0) {
                    unlockFlags[idx][j] = 1;
                    // The event value packs the row index into the upper 16 bits and the stat into
                    // the lower bits; row 2 with a stat of 5 gives 131077. The first entry of each
                    // row also posts a type 0 event for the row.
                    queueEvent(1, (idx << 16) + monsterStats[idx][j][0]);
                    if (j == 0) {
                        queueEvent(0, idx);
                    }
                }
            }
        }
    }

    private static void checkScoreMilestones() {
        long total = score + bonusScore;
        for (int idx = 2; idx < scoreFlags.length; ++idx) {
            for (int j = 1; j < scoreFlags[idx].length; ++j) {
                // A threshold of 3 in the frame table means a combined score of 30000. Rows below
                // 2 and column 0 are never checked.
                if (total >= animFrames[idx][j][0] * 10000 && scoreFlags[idx][j] == 0) {
                    scoreFlags[idx][j] = 1;
                    queueEvent(3, (idx << 16) + j);
                    ++bonusCount;
                }
            }
        }
    }

    private static void updateDistance() {
        int current = chainCount;
        stepSize = 0;
        // Nothing moves once distance has reached the last threshold, so the bonus count below is
        // added only once, on the tick that crosses it.
        if (current < levelThresholds[29]) {
            if (gameMode == 5) {
                if (comboCount == 0) {
                    // Mode 5 moves only while comboCount is 0, mode 4 only when finished is set,
                    // and other modes only while comboCount is below 3; in every other case the
                    // step stays 0.
                    stepSize = specialSpeedTable[stageParams[1]][0];
                }
            } else if (gameMode == 4) {
                if (finished) {
                    stepSize = bonusSpeedTable[stageParams[1]][0];
                }
            } else if (comboCount < 3) {
                stepSize = speedByMode[gameMode][comboCount];
            }
            if (stageParams[4] == 2) {

                // A stage parameter of 2 adds a fifth, so a step of 50 becomes 60.
                stepSize += stepSize / 5;

            }
            chainCount += stepSize;
            if (chainCount >= levelThresholds[29]) {
                ++bonusCount;
                chainCount = levelThresholds[29];
            }
            checkUnlocks();
        }
    }

    private static void updateStage() {
        distanceStage = stageForDistance(chainCount);
        // stageForDistance returns 1 to 30, and 30 is capped to 29, so both threshold indexes stay
        // in range. With neighbouring thresholds of 1000 and 2000 and a distance of 1500, the bar
        // is 240 * 500 / 1000 = 120 pixels wide. At the distance cap it fills all 240 pixels.
        int stageIndex = distanceStage < 30 ? distanceStage : 29;
        int progress;
        chainStep = progress = 240 * (chainCount - levelThresholds[stageIndex - 1]) / (levelThresholds[stageIndex] - levelThresholds[stageIndex - 1]);
        checkBonusEvents();
    }

    /**
     * Returns the first index from 1 whose threshold is above the value, or 30 if none is. It
     * never returns 0.
     */
    private static int stageForDistance(int value) {
        int stage = 30;
        for (int stageIndex = 1; stageIndex < 30; ++stageIndex) {

            if (value < levelThresholds[stageIndex]) {
                stage = stageIndex;
                break;
            }
        }

        return stage;
    }

    /**
     * The increment is chosen under the same mode and combo rules as the distance step. Unlike
     * that step, it is not cleared first, so when no rule applies the previous increment is added
     * again.
     */
    private static void updateSpeed() {
        if (gameMode == 5) {
            if (comboCount == 0) {
                queueTable[0][1] = specialSpeedTable[stageParams[1]][1];
            }
        } else if (gameMode == 4) {
            if (finished) {
                queueTable[0][1] = bonusSpeedTable[stageParams[1]][1];
            }
        } else if (comboCount < 3) {
            queueTable[0][1] = incrementByMode[gameMode][comboCount];
        }
        cash += queueTable[0][1];
        // The increment builds up in cash, which is then added to score, so score grows
        // faster every tick. An increment of 3 gives cash values of 3, 6 and 9 and score
        // values of 3, 9 and 18.
        score += cash;
        checkScoreMilestones();
    }

    private static void queueEvent(int type, int value) {
        if (eventQueue == null) {
            eventQueue = new int[5][];
        }
        if (eventQueue[type] == null) {
            eventQueue[type] = new int[10];
            for (int k = 0; k < eventQueue[type].length; ++k) {
                eventQueue[type][k] = -1;
            }
        }
        // The value goes into the first free slot. Once all ten slots of a type are used, further
        // values of that type are dropped.
        for (int k = 0; k < eventQueue[type].length; ++k) {
            if (eventQueue[type][k] == -1) {
                eventQueue[type][k] = value;
                return;
            }
        }
    }

    private static void clearPendingAction() {
        // A value of -1 matches none of the screen numbers that updateMenu checks, such as 16.
        currentScreen = -1;
    }

    private static void randomizeOffsets() {
        for (int i = 0; i < 5; ++i) {
            randomOffsets[i][0] = Resources.random(0, 2048);
            randomOffsets[i][1] = Resources.random(0, 50);
        }
    }

    // Turns the image grey band by band; amount scales brightness (4096 keeps it unchanged)
    private static void grayscaleImage(Image image, int amount) {
        Graphics g = image.getGraphics();
        // pixelBuffer must hold at least one image row; otherwise the band height is 0 and y0
        // never advances.
        int rowsPerBand = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int y0 = 0;
        while (y0 < height) {
            int y1 = y0 + rowsPerBand;
            if (y1 > height) {
                y1 = height;
            }
            // Because the area equals the width and the start offset is 0, this call is a plain
            // packed read of the band.
            shiftRgbRows(image, pixelBuffer, 0, width, 0, y0, width, y1 - y0);
            for (int p = 0; p < (y1 - y0) * width; ++p) {
                int gray;
                // The three channels are averaged and then scaled. For 0x306090 the average of 48,
                // 96 and 144 is 96, and an amount of 2048 gives 48. Alpha is discarded and the
                // grey value is written to all three channels.
                int level = (gray = ((pixelBuffer[p] & 0xFF) + (pixelBuffer[p] >> 8 & 0xFF) + (pixelBuffer[p] >> 16 & 0xFF)) / 3) * amount >> 12;
                pixelBuffer[p] = level + (level << 8) + (level << 16);
            }
            g.drawRGB(pixelBuffer, 0, width, 0, y0, width, y1 - y0, false);
            y0 = y1;
        }
    }

    private static int scaleDistance(int value) {
        if (value == 0) {
            return 0;
        }
        int scaled;
        if (metricUnits) {
            // The value has 12 fractional bits, so 40960 stands for 10. This branch gives 36, and
            // the other branch gives 91627 >> 12 = 22.
            scaled = value * 36 / 10 >> 12;
        } else {
            scaled = value * 2237 / 1000 >> 12;
        }
        return scaled;
    }
}
