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
package BLB2;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import jukebox.PlayerCanvas;

/**
 * Extends the MIDP Canvas so the platform delivers key events to keyPressed, keyRepeated and
 * keyReleased. Apart from initialized, every field is static, so a second Game instance would
 * share all game state with the first.
 */
public final class Game extends Canvas implements Runnable {
    // version string
    static String appVersion = "x.x.x";
    static int tickCounter = 0;
    static boolean running = true;
    /**
     * Milliseconds between the last two frames after the start. It is subtracted from timeLimit and
     * added to explosionFrame and frameTime.
     */
    static int phase2 = 0;
    /**
     * Menu stage 0 to 3, read by both methods to pick input handling and layout.
     */
    static int menuScroll = 0;
    static boolean finaleActive = false;
    /**
     * Signed slide offset in pixels. Zero means idle, positive means scrolling toward the previous
     * entry and negative toward the next.
     */
    static int screenState = 0;
    /**
     * Goes up by one for each item of kind 33 or less created in spawnMissileAt, and down by one
     * for every item applied in applyMissileEffect.
     */
    /**
     * Set to 1408 by checkRoundEnd whenever a ball loss is charged.
     */
    static int mode = 0;
    static boolean needsRepaint = true;
    /**
     * Zero means the player has not launched in this life. The first launch press stamps it, and a
     * charged ball loss sets it back to 0.
     */
    static long lastFrameTime = 0L;
    /**
     * Index into groupTables[mode]. It must stay below that row's length, which is why backing
     * out of the item list resets it.
     */
    static int frameCounter = 0;
    static int[] sizeSteps = {30, 36, 44, 54, 64, 72};
    static long frameStartTime;
    /**
     * Counts frames toward the periodic speed-up in updateGame. The boost fires when the count
     * passes 128, so once every 129 frames.
     */
    static int elapsedFrames;
    /**
     * Progress count from before the latest clear; updateWorldSelect compares it with
     * titleX against buffer to detect a rank change.
     */
    static byte loadingStage;
    /**
     * Progress levels read in index order; the highest index whose value the progress reaches is
     * treated as the rank, and index 0 also gates the one-time unlock notice.
     */
    /**
     * Filled by loadLevelTables with three bytes from each gridL row, sorted ascending.
     */
    static byte[] buffer;
	/**
	 * Indexed by item = buttonA * 4 + slot, so five pages cover items 0 to 19.
	 */
    static boolean[] cellFlags;
    static boolean[] checkedFlags;
    static boolean[] optionFlags;
    static Random random;
    static int randomSeed;
    static boolean gameOver;
    static int deathCount;
    /**
     * Intro slide-in progress from 0, clamped at 30. It also shifts the logo and preview
     * positions.
     */
    static int activeSprite;
    static int selectedLevel;
    /**
     * Mini-game stage read by updateRound: 0 waits for the fire request, 1 runs the boss and the
     * grid, and 2 tears the stage down. resetBoard and a player hit set it back to 0.
     */
    static int hintTimer2;
    static int coinCount;
    static int comboCount;
    /**
     * cars[0] is the player's paddle and cars[1] an optional twin, both steered together. cars[2]
     * and cars[3] belong to the duel opponent.
     */
    static Car[] players;
    /**
     * Indexed sprite sets; sets 1 and 2 draw all the text shown here.
     */
    static SpriteSet[] sprites;
    static int cameraX;
    static boolean extraPaddles;
    /**
     * Counts down by `frameTime` each frame while positive; ball sizes are not reset until it runs
     * out.
     */
    static long gameOverTime;
    /**
     * Live balls occupy slots 0 to `ballCount - 1` with no gaps, and a lost ball is replaced by
     * the last one.
     */
    /**
     * Only slots 0 to ballCount-1 are live. A new vehicle is written at index ballCount, so
     * the array needs a spare slot.
     */
    static Vehicle[] balls;
    /**
     * Packed like `balls`; each entry's `targetIndex` selects its unit in `enemies`.
     */
    static Vehicle[] effects;
    static int ballCount;
    static int effectCount;
    static byte lives;
    static byte gameMode;
    static byte powerUpType;
    static boolean vibrationEnabled;
	/**
	 * Reduced by each purchase, and the same amount is added to statValues[15] as a running total
	 * spent.
	 */
    static long elapsedTime;
    static long cash;
    static int nextState;
    static boolean levelCleared;
    static boolean showIntro;
    /**
     * Milliseconds of play left. It is capped at 599000 every running frame, mode 3 takes 10000
     * off per lost ball, and below zero the game goes to state 31.
     */
    static long timeLimit;
    static long timeRemaining;
    static boolean bought;
    static int scrollX;
    /**
     * Together with `languageIndex`, caps how many balls a catching paddle may hold at once.
     */
    static byte musicVolume;
    /**
     * The cheat key toggles this between 0 and 10. Level 4 decays by one after 101 frames, and
     * paintGame uses it to choose a row of brickColorRamps.
     */
    static byte languageIndex;
    /**
     * Floor bounces left; values from 1 to 3 are used up one per bounce, and 4 or more are never
     * decremented.
     */
    static byte bounceCount;
    static byte flickerTimer;
    static byte speedSetting;
    static byte lastFont;
    static byte subMode;
    /**
     * Bits set in keys but not in the previous snapshot. Only processKeys recomputes this, so a
     * bit stays set until the next processKeys call.
     */
    static int keyState;
    static int[][] brickColorRamps;
    static Image background;
    // keys held during the previous frame
    /**
     * keyState, keysJustReleased and keysPressed are bitmasks tested with the same masks. For example,
     * 0x810 starts play and launches when pressed, plays effects when held and calls markHit when
     * released.
     */
    static int keysPressed;
    /**
     * Any nonzero value makes drawGameScreen repaint the whole screen; the update code sets it to
     * -1 after a change.
     */
    static int keysJustPressed;
    static int cachedCols, cachedRows;
    /**
     * Bits set in the previous snapshot but no longer in keys. Like keyState, it is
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
    /**
     * Bits tested by setPlayfieldClip. paintGame and the respawn countdown both set 0x50.
     */
    static int scaleFactor;
    static int viewX;
    static int viewY;
    static int viewHeight;
    static int scrollY;
    static int scrollSpeed;
    /**
     * Both sizes divide evenly by the nextState of 16 set in the initializer: 2048 / 16 = 128 and
     * 1408 / 16 = 88.
     */
    static int worldWidth;
    static int worldHeight;
    static short[] sinTable;
    /**
     * Current level of each upgrade, raised by buyUpgrade and turned into gameplay values by
     * applyUpgrade.
     */
    static byte[] upgradeLevels;
    static short[] tileHits;
    public static byte[] levelBuffer;
    /**
     * Cleared at the start of each collision pass; if it is set after a layer lookup returns zero
     * contact, the pass ends at once without taking a snapshot.
     */
    static boolean mapLoaded;
    /**
     * Also serves as a scratch corner mask for findTileContacts and overlapsRect, so its value
     * depends on which of them ran last.
     */
    static int bonusCount;
    static int mapRows;
    static int brickCount;
    static int bricksLeft;
    /**
     * state[0] of the zone hit for each corner bit of brickCount, or -1 when that corner touched no
     * zone.
     */
    static int[] playerScores;
    /**
     * Actor index per corner bit of cornerContacts, slot 0 for bit 8 through slot 3 for bit 1, or
     * -1 when that corner touched nothing.
     */
    static int[] playerLives;
    static int[] playerLevels;
    static int[][] highScoreTable;
    static int[][] highScoreLevels;
    static int highScoreCount;
    static int[] bestScores;
    static int[] bestTimes;
    static int bulletHeight;
    static int[] bestCombos;
    static int[] bestStages;
    static int actorContacts;
    static int explosionFrame;
    static int explosionTimer;
    static int bottomContacts;
    static boolean[] stageUnlocked;
    static boolean[] stageCleared;
    static int stageCount;
    static int currentStage;
    static int stageProgress;
    static boolean trophyEarned;
    static boolean trophyShown;
    static boolean[] trophies;
    static boolean[] activeFlags2;
    static boolean[] trophiesSeen;
    static int trophyCount;
    static int trophyIndex;
    static int trophyTimer;
    static int trophyPopupY;
    /**
     * Tile index per corner bit of the mask built by findTileContacts.
     */
    /**
     * Scratch array of four corner entries, read straight after each findTileContacts call;
     * non-negative values index `units`, and -1 means no unit at that corner.
     */
    static int[] stageScores;
    /**
     * Per-corner result of applyCollisionResult, merged from the saved contact arrays; -1 marks an
     * empty corner.
     */
    static int[] stageTimes;
    /**
     * Tile index under each of the nine samples, -1 for none or for a special tile the shape test
     * rejected.
     */
    static int[] themeScores;
    /**
     * X coordinates of the nine sample points, indexed row * 3 + col; findTileContacts rewrites
     * them in place as cell columns.
     */
    static int[] themeTimes;
    /**
     * Y coordinates matching themeTimes, also turned into cell rows by findTileContacts.
     */
    static int[] themeStars;
    /**
     * Each cornerSetBit array lists four sample indices (0..8) tested for one mask bit; the first
     * listed point that hits wins.
     */
    static byte[] animFramesLeft;
    static byte[] animFramesRight;
    static byte[] animFramesUp;
    static byte[] animFramesDown;
    /**
     * Grid offsets: entries 1 and 2 are rewritten with the ball's half size and size on every
     * call, and entry 0 is only read.
     */
    static int[] directionVector;
    /**
     * Closest point found by the last distanceToSegment call, as x, y, z.
     */
    static int[] tempVector;
    /**
     * Slot 3 records the highest ball count reached, updated at the start of each ball update.
     */
    /**
     * Per-difficulty best values, five per difficulty from index 17; 360000000 in a time slot and
     * 999999 in the enemy and bonus slots are shown as a dash.
     */
    /**
     * Statistic counters shown by drawStageHud; from index 17 on they form five-slot blocks chosen
     * by page, and index 15 also grows by every amount spent in the shop.
     */
    static long[] statValues;
    static int shakeX;
    static int actionCount;
    static int shakeTimer;
    /**
     * paintResult shows its text and footer only once this reaches 1000.
     */
    static long frameTime;
    static int flashColor;
    static int flashTimer;
    static int fadeLevel;
    static int fadeTarget;
    static int fadeStep;
    /**
     * Drives the 500 ms blink cycles and the one-second waits on each screen.
     */
	/**
	 * Millisecond clock for the panel opening; drawGauge treats 0–600 as the slide-in, 600–1000 as
	 * the vertical opening and 1000 and above as fully open.
	 */
    static long elapsedMillis;
    static int messageId;
    static int messageTimer;
    static long levelStartTime;
    static long loopTime;
    static long totalPauseTime;
    static long frameDelta;
    static long bestLevelTime;
    static long lastLoopTime;
    static boolean frameDone;
    static boolean interrupted;
    /**
     * Decremented while it is at least 0, so it stops at -1. The continue check in updateGame runs
     * when it is exactly 0.
     */
    static int hoverSlot;
    static int pendingState;
    static int currentSound;
    static boolean suspended;
    /**
     * initHud allocates `itemQueue` with this size only when the queue is still null, so a later
     * change of size does not resize it; queueHudItem reads index 1, so the size must be at least
     * 2.
     */
    static int itemQueueSize;
    static int[] itemQueue;
    static boolean bonusActive;
    static boolean itemActive;
    static boolean queueShifted;
    static boolean itemHudShown;
    static boolean itemIconVisible;
    static long itemDuration;
    static long idleElapsed;
    static long bonusTime;
    static long itemTimeLeft;
    static int itemHudX;
  /**
   * Set to null when loading level data fails in initLevel2.
   */
    static short[][] tileMap;
    static short[][] pathSegments;
    /**
     * Per-layer unit maps; a unit on layer n uses entry n - 1, while layer 0 uses `entityMap`.
     */
    static short[][][] layerTiles;
    /**
     * Actor index to remove at the end of the frame, or -1 for none.
     */
    static short activeLayer;
    static short[][][] auxLayers;
    static short[][][] shapeNormals;
    static Actor[] buttons;
    static int particleCount;
  /**
   * Cell-to-slot map into enemies, with -1 for a free cell; removeMonster resets cells to -1.
   */
  /**
   * A value of -1 marks a cell that holds no entity.
   */
    /**
     * Grid of indices into enemies, addressed [column][row]; a negative cell is treated as empty.
     */
    static short[][] entityMap;
    static short[][] brickSizes;
    static byte[] mapData;
    static Unit[] units;
    static int unitCount;
    static boolean effectsEnabled;
    static boolean particlesEnabled;
    /**
     * Reveal state used by drawScene: while revealing, the visible band is 39 + bulletCount * 10
     * pixels tall and ends once bulletCount passes actorCount.
     */
    static int actorCount;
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
    static SpriteSet paddleSprite;
    static Actor[] items;
    static int itemCount2;
    static int[] itemChances;
    static int[] itemTypes;
    static Image itemImage;
    static boolean itemsFalling;
    static boolean itemCaught;
    static int bulletCount;
    static Actor[] bullets;
    static int bulletCooldown;
    /**
     * Forced to 5 on special stages and in mode 2. That keeps it above the idle threshold of 3, so
     * neither stage clear nor the idle timer can fire there.
     */
    static int enemyCount;
    /**
     * Units indexed by the ids stored in the tile maps; a null slot means the unit is gone, and
     * hits on it are ignored.
     */
    static Unit[] enemies;
    static int enemySlotsUsed;
    static long enemySpawnTime;
    static boolean bossActive;
    static Actor[] explosions;
    static int hitCount;
    static int tileCount;
    static Actor[] debris;
    static int musicId;
    static int alertLevel;
    static int startCountdown;
    static boolean objectsFrozen;
    static Actor[] popups;
    /**
     * Selection-screen mode: 0 or more while a cleared-world celebration runs, -1 for normal
     * browsing and -2 while the unlock notice is shown.
     */
    static int lastCleared = -1;
    static int mapHeight;
    static String[] texts;
    static int[] textOffsets;
    static int[] textWidths;
    static int[] lineStarts;
    static int[] lineEnds;
    static int[] lineWidths;
    static int cameraY;
    static int maxY;
    static int textHeight;
    /**
     * Up to 10 actors built by readSpawnRecord. The first entityGroup slots are filled.
     */
  /**
   * Live groups are packed at indices 0..entityGroup-1, and slots above that are null.
   */
    static Actor[] groups;
    static int entityGroup;
    static Image background2;
    /**
     * Selects the levelInfo row and the record block in statValues.
     */
    static int starTimer;
    static int[] starColors;
    static int starPhase;
    static int[] warpOffsets;
    /**
     * When set outside init, paintLevel renders to screenGraphics once, recounts enemies and
     * clears the flag.
     */
    static boolean warpActive;
    /**
     * While true, paintLevel takes its init path every frame. It is cleared only once gameOver is
     * set.
     */
    static boolean needsInit;
    static int comboTimer;
    static Actor[][] brickGrid;
    static Actor lastHitBrick;
    static long lastHitTime;
    static Actor lastHitObject;
    static long lastBounceTime;
    static int bossPhaseIndex;
    static int itemDropStage;
    static boolean streakShown;
    /**
     * Filled either as a growing pair list by readPathRecord or as eleven values by readRecord11.
     */
    static int[] fontWidths;
    static int[] colOffsets2;
    static int[] labelWidth;
    static int difficultyIndex;
    static boolean hintsEnabled;
    static int[] heights;
    static int[] labelPadding;
    static int[] speedSteps;
    static byte[] levelOrder;
    static short[][] levelLayouts;
    static short[][] levelExtras;
    static int[] levelScores;
    /**
     * Number of pending labels in the parallel queue arrays. Entry 0 is always the next one shown.
     */
  /**
   * Also reused by spawnGroup and createGroup as the number of enemy ids collected in levelScores.
   */
    static int levelCount;
    /**
     * Ticks since a label was last made live. A new label goes live only once this reaches 10.
     */
    static int worldCount;
    /**
     * Priority limit for non-urgent labels: one with rpad above it is dropped while other labels
     * are live. It is set to 7 when the live list is full.
     */
    static int worldIndex;
    static int[] worldLevels;
    /**
     * Number of shot particles in hudItems. Both spawners stop adding at 9.
     */
    static int overlayCount;
    /**
     * Reloaded from `speedSteps`, indexed by `hintTimer2`, on each main-paddle contact.
     */
    static int decayRate;
    static int[] levelParams;
  /**
   * Slot 0 holds the text table read by textBytes, and soundLengths[slot] holds one stored end value
   * per entry.
   */
    static byte[][] soundData;
    static short[][] soundLengths;
    /**
     * Doubles as the load stage selector in runLoadStep and as the pacing counter for removals and
     * slowdown in updateWorld.
     */
    static int blinkCounter;
    /**
     * Recomputed every ball update as 30 minus the balls locked to a sticky main paddle.
     */
    static int screenId;
    /**
     * Grid actors counted alive on the last updateInvaders pass. It selects the move speed, and
     * resetBoard sets it to 30, the full 5x6 board.
     */
    static int difficulty;
    static int volumeLevel;
    static int soundChannel;
    static int soundPriority;
    static int introStep;
    static int introCountdown;
    static int introBlinks;
    static int introY;
    static int introTargetY;
    /**
     * -1 means the idle timer is off. From 0 it counts frames, and at 300 it spawns a helper item.
     */
    static int idleTimer;
    static int selectedMode;
    static int textOffsetX;
    /**
     * frameTime time after which the next boss pass may start.
     */
    static long musicStartTime;
    /**
     * Boss x position during a pass. It runs between -5120 and 66560.
     */
    static int difficulty3;
    static int bestDepth;
    static int menuItemCount;
    static int menuOffset;
    static int menuAnimation;
    static int menuTimer;
    static int menuCursor;
    static int menuVisibleRows;
    /**
     * Frames since cars[0] was wrecked. Units at their goal are dropped at 3, and respawn or game
     * end happens at 9. resetRound sets it back to 0.
     */
    static byte menuType;
    static int dialogId;
    static int panelColor;
    static int dialogTimer;
    static byte dialogType;
    static int dialogResult;
    /**
     * Rows indexed by a unit's `typeIndex`; column 12 gates the hit effect, and columns 13 and 8
     * shape it.
     */
    /**
     * Queue of up to ten boxes, each {x, y, width, height, laid-out text height}, with the head
     * entry at index 0.
     */
    static int[][] dialogButtons;
    /**
     * Indexed by text id rather than queue position, so each id is queued at most once until
     * resetMessages runs.
     */
    static boolean[] dialogEnabled;
    static Actor[] menuObjects;
    static String[] menuLabels;
    static boolean menuOpen;
    static boolean menuReady;
    static int titleX;
    /**
     * Direction of the last selection change: -1 after the bits in 0x404, 1 after the bits in
     * 0x1008, and 0 after entering the screen.
     */
    static int titleY;
    /**
     * Horizontal position of the world info panel; 33 is its rest position, and -200 and 400 are
     * the off-screen limits used while sliding.
     */
    static int titleFrame;
    static int logoX;
    static int countdown;
    /**
     * Timestamp of the last selection change; drawWorldSelect measures the 500 ms slide-out and
     * slide-in phases from it.
     */
    static long splashStartTime;
    static boolean splashDone;
    static boolean demoMode;
    /**
     * Loading step, from -1 up to 15, where it stays until the player continues.
     */
    /**
     * Step counter of the loading sequence: advanceState raises it by one per call and stops it at
     * 15, and paintState skips the bar while it is negative.
     */
    static int loadStep;
    /**
     * Selection index over levelData; navigation skips indices 4 to 6, so after 3 comes 7.
     */
    /**
     * Selects the extra work in steps 11 and 14 of advanceState and the state entered at step 15,
     * after which it is set to 2.
     */
    static int levelIndex;
    static boolean levelLoaded;
    /**
     * Maps a selection index to the frame index drawn from sprites 44 and 46 and to the row of
     * levelData.
     */
    static int[] themeOrder;
    /**
     * Rows indexed by `panelColor`; columns 8 and 9 are missile types, and column 11 lengthens the
     * start countdown.
     */
    static int[][] levelData;
    /**
     * -1 means no cutscene is drawn.
     */
    static int cutsceneFrame;
    static boolean exiting;
    static long scrollStartTime;
    static int footerColor;
    /**
     * The only instance field. It starts false for each new Game, while everything else is shared
     * static state.
     */
    boolean initialized = false;
    static boolean sliding;
    static int slideSpeed;
    static int[] mainMenu;
    /**
     * Rows indexed by layer - 1; columns 13 and 14, shifted right by 8, give that layer's x and y
     * offsets.
     */
  /**
   * Rows are matched on columns 1 and 2 (tile type, main type); columns 6 and 7 give a fixed block
   * height and width, with 0 meaning "extend to a marker".
   */
    /**
     * One row per unit: [2] speed, [3..10] four waypoint x/y pairs, [11] loop flag, [12] path
     * step, [13]/[14] position with 8 fractional bits.
     */
    /**
     * One row per upgrade: column 2 is the highest buyable level, column 3 plus a level is that
     * level's price in thousands, and column 6 plus a level is how many achieved flags unlock it.
     */
    static int[][] layerOffsets;
    static int[][] themeTextColors;
    static int[][] unitTypes;
    static int[] speedTable = {0};
    static int[] timers = new int[2];
    static int vehicleCount;
    static boolean attractMode;
    static boolean useFixedSpeed;
    static int fixedSpeed;
    static int maxSpeed;
    static int spdLim;
    static int levelIdx;
    static boolean compactView;
    static int ctlMode;
    static int maxUnits;
    static long gameTime;
    static Actor[] actors;
    static Actor sharedActor;
    static int switchState;
    static int stage;
    static int effectLevel;
    static boolean physicsActive;
    static int detached;
    static boolean edgeReached;
    static boolean dangerFlag;
    static int chainMode;
    static int boostBase;
    static int cameraLimit;
    static int multiplier;
    static int gridSlot;
    static int trackLength;
    static boolean inRace;
    static int freeSlots;
    static int endState;
    static int menuMode;
    static int screenFade;
    static long blinkTime;
    static int listCursor;
    static int cursorFrame;
    static int lastCursorX;
    static int lastCursorY;
    static int powerAnimFrame;
    static long survivalTime;
    static int arrowOffset;
    static int previousTheme;
    static int themeTimer;
    static boolean themeChanged;
    static boolean cheatsEnabled;
    static int themeFrame;
    static int[][] levelBricks;
    static int[][] levelItems;
    static int[][] levelEnemies;
    /**
     * One row per difficulty3: column 0 selects the hint group and column 3 the stage style.
     */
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
    /**
     * Menu layout used throughout: element 0 is the title, whose low 16 bits equal to 3 mean there
     * is no title, and entries run from index 1 to length-3. In each entry the low 16 bits are a
     * string id, bit 0x10000 marks it highlighted and bit 0x20000 hides it.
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
    static int fadeAlpha;
    static int leftSoftKey;
    static int[] bufferA;
    static int[] soundMenuItems;
    static int[] difficultyMenuItems;
    static int[] languageMenuItems;
    static int[] lookupI;
    static int[] helpMenuItems;
    static int[] themeMenuItems;
    static int[] controlMenuItems;
    static int[] speedMenuItems;
    static int[] lookupN;
    static int[] startMenuItems;
    static int[] extrasMenuItems;
    static int rightSoftKey;
    static int dragTarget;
    /**
     * Menu now shown; applyLayout sets it, and the cursor, scroll and button fields below all
     * index into it.
     */
    static int[] currentMenu;
    /**
     * Milliseconds left before the head message is dropped; it counts down by frameTime and is
     * positive only after a dismiss key.
     */
    /**
     * Cursor index into currentMenu; for bufferA it is instead a two-digit grid cell from 0 to 99,
     * with tens as row and units as column.
     */
    /**
     * Fixed point with 8 fraction bits; shifted right by 8 it gives how many characters of the
     * current story page are revealed.
     */
    static int counterA;
    /**
     * menuBoxY and panelY are fixed point with 8 fraction bits and are shifted right by 8 before
     * drawing.
     */
    static int menuBoxY;
    /**
     * Index of the first row in the scroll window; updateScroll sets it, and it is 1 when every
     * visible row fits.
     */
    static int panelY;
    /**
     * Per-row values for the first 14 rows; the cursor row climbs by 2 up to 12 and the other rows
     * fall by 2 while positive.
     */
    static int[] menuHistory;
    /**
     * Number of visible rows the panel can hold, taken from getPanelType; updateScroll reads it.
     */
    static int panelStepX;
    /**
     * Activation countdown: selecting a row sets it to 500, and updateInput lowers it by
     * frameDelta each frame until the row's action fires.
     */
    static int panelStepY;
    static int menuItemHeight;
    /**
     * Countdown timer in milliseconds, lowered by frameDelta.
     */
	/**
	 * Second animation clock for the panel; any value above zero takes priority over elapsedMillis
	 * in drawGauge, with breakpoints at 200 and 500.
	 */
    static int counterG;
    /**
     * Gate for updateInput: while false, the cursor row's action is dispatched each frame instead
     * of keys being read; handleAction sets it back to true.
     */
    static boolean flagR;
    /**
     * softKeyLabels, softKeyItems and softKeyActions are parallel stacks indexed by softKeyPressed,
     * which is -1 when empty.
     */
    static int[] softKeyLabels;
    static int[][] softKeyItems;
    static int[] softKeyActions;
	/**
	 * Raised by updateFade and shifted into the top byte of the colour used for the full-screen
	 * fill in renderFrame.
	 */
    static int softKeyPressed;
    /**
     * When set, the back actions in handleAction skip raising rightSoftKeyVisible for extrasMenuItems.
     */
    static boolean adShown;
    /**
     * While set, applyLayout does not restart tune 12 on the main menu; it is cleared after each
     * main-menu layout.
     */
    static boolean rightSoftKeyVisible;
    /**
     * Frames since the message state started taking input, capped at 10; dismissing needs at least
     * 9.
     */
    /**
     * Soft-key action ids taken from the last two slots of currentMenu; the value 3 means no
     * action and no label.
     */
    static int buttonA;
	/**
	 * Slot 0 to 3 on the current page, or -1 when no slot is selected.
	 */
    static int buttonB;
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
    /**
     * Pending hint text; while it is set, the intro panel slides in.
     */
    static String creditsText;
    static int statusTimer;
    static int statusColor;
    static Image logoImage;
    static Image fontSmallImage;
    /**
     * Index of the cached logoImage.
     */
    static byte loadingStep;
    static byte[] dataBuffer;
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
    /**
     * Computed once, when timeLimit first drops below 89000 ms, guarded by fullVersionRequested.
     */
    public static int upsellState;
    public static int upsellSelection;
    public static String fullVersionUrlKey;
    public static String fullVersionUrl;
    static boolean fullVersionRequested;
	static int targetLevel;
	static int totalDots;
	static int camX;
	static int camY;
    static boolean soundEnabled;
    static int score;
    static int screenWidth;
    static int screenHeight;
    static int bossPhase;
    static int cornerContacts;
    static boolean[] activeFlags;
    static long resumeTime;
    static int loadProgress;
    static int key1;
    static int introTicks;
    static int bannerTicks;
    static int mapWidth;
    /**
     * Effect pool of at most 150, with the first explosionCount slots filled.
     */
    static Actor[] enemyGroup;
    /**
     * Warning pool of at most 20, with the first introTimer slots filled. clearWarnings sets it to
     * null.
     */
    static Actor[] bulletGroup;
    static Actor[] itemGroup;
    /**
     * Items created by spawnMissileAt, with the first decalCount slots filled.
     */
    static Actor[] decals;
    static Actor[] itemPool;
    static Actor[] hudItems;
    /**
     * Sign of the grid's horizontal step in updateInvaders: true gives a positive step. resetBoard
     * sets it to true.
     */
    static boolean alternate;
  static int spawnData[];
  static SpriteSet actorImg;
    /**
     * Elapsed time that the menu animations compare against: pieces slide in while it is below
     * 1000, ending texts change at the 2000, 3000 and 4000 thresholds, and blinking follows
     * elapsedMillis % 500.
     */
	static int[] collisionResults;
	static int comboCount2;
  /**
   * Each cell holds a 1-based index into mapData (0 is empty); minus one, the same value is the
   * sprite frame drawn from actorImg.
   */
	static short[][] collisionMap;
	static int[] offscreenSpawns;
	static int[] randomChoices;
    static int actionSeq;
    static int startBulletCount;
    /**
     * Particle pool of at most 50, with the first countdown slots filled.
     */
    static int explosionCount;
    static long lastActionTime;
    static boolean facingLeft;
    static int introTimer;
    static int levelIndex2;
    static byte[][] resourceEntries;
    /**
     * Number of live labels in itemPool and Actor.labels. Slot i of each array belongs to the same
     * label, and that label's state[0] stores i.
     */
    static int effectGroupCount;
    static Image fontImage;
    /**
     * Passed to every grid actor's moveStep. Each frame it is cleared before the clampCamera
     * sweep, and that sweep stops as soon as it becomes true.
     */
    static boolean fontItalic;
    static Actor[][] grid;
    static Actor flashSprite;
    static Actor boss;
    static int[] diveSpawnTypes;
    static int[] rowTypes;
  static byte savedLives;
  static Graphics screenGraphics;
  static int columnCount;
  static int dirtyFlags2;
    /**
     * advanceLevel uses this as per-world progress indexed by coinCount / 7: 10 marks a finished
     * world, and 1 marks a newly opened one.
     */
    /**
     * Per-world progress indexed by selection index; a value of 0 makes that world locked on the
     * selection screen and blocks confirming it.
     */
  static short[] charWidths;
    /**
     * Sized 100 in runLoadStep stage 7 and indexed by coinCount in advanceLevel.
     */
    static boolean[] achievedFlags;
    static int lastKeys;
    static int keyPressed;
    /**
     * Value 5 means all load stages are done and the two-second hold is running.
     */
    static int loadState;
    static int menuCursor2;
    /**
     * Indexed [cellX][cellY]. It holds an actor index, or a negative value for an empty cell.
     */
    static short[][] actorGrid;
    static long lastShotTime;
    static boolean unitCaught;
    static long stateTime;
    static int animFrame;
    static Image lockImage;
    static Graphics backGraphics;
    static int activeCount;
    static long saveTime;
    static long soundStart;
    static long lastKeyTime;
    static int introCounter;
    static boolean fadeDone;
    /**
     * frameTime time at which flashSprite next picks a random animation.
     */
    static long lastSpawnTime;
    static int[] palette;
    static int roundStage;
    static int countdown2;
    /**
     * spawnParticle rejects types other than 55 while this is negative and resets it to 0 on each
     * accepted spawn. updateParticles increments it every tick.
     */
    static int animStep;
    static int animFrame2;
    static int decalCount;

    static int effectGroupCount2;

    /**
     * Parallel message arrays of five slots each, allocated fresh by `startLevel`.
     */
    static String[] labels;
    static Image iconImage;
    static Image backBuffer;
    static Image splashImage;
    static SpriteSet activeSheet;
    /**
     * True while a boss pass is in progress. The boss is drawn and can be hit only while this
     * holds.
     */
    static boolean blankBackground;
    /**
     * Set by startLevel; the level's two intro messages are queued once while it holds.
     */
    static boolean hudDirty;
    static byte shadowA;
    static byte downStep;
	static int targetIndex;
	static int phase22;
    static int currentScreen;
    static int[] infoMenu;
    static int arrowTimer;
    static int firstVisibleItem;
    static int visibleItemCount;
    static int itemCount;
    static int menuDelay;
    static int listSize;
    static byte styleLevel;
    static int tier;
    static boolean bonusEnabled;
    /**
     * Set at loading step 14 and read at step 15 to pick state 16 or 15.
     */
    boolean finished = false;
    static int[] gridMenu;
    static int[] listMenu;
    /**
     * Countdown in milliseconds, reduced by frameDelta in updateScroll2; crossing zero switches to
     * nextState.
     */
    static int exitTimer;
    static int modeCode;
    static int lineCount;
    static int textStartIndex;
    static Image logoImage2;
    static int[][] groupTables;
    static int[] levelIds;
    static int[][] gridL;
    static int[] frameOffsets;
    static byte[] compressedData;
    static Graphics screenGraphics2;
    static byte difficulty5;
	static int startLevel;
	static byte playMode;
	static int tick;
	static boolean[] unlockedFlags;
	static boolean[] seenFlags;
	static long[] stats;
	static SpriteSet hudSprite;

    static {
        int[] baseHeights = {56, 56, 56, 56, 58, 60};
        elapsedFrames = 0;
        loadingStage = 0;
        random = new Random();
        gameOver = false;
        deathCount = 0;
        activeSprite = 0;
        hintTimer2 = 0;
        // Four slots. Array creation leaves every element null until it is filled.
        players = new Car[4];
        cameraX = 0;
        extraPaddles = false;
        vibrationEnabled = true;
        elapsedTime = 0L;
        cash = 0L;
        nextState = 16;
        levelCleared = false;
        showIntro = true;
        timeLimit = 90000L;
        bought = false;
        scrollX = 2;
        musicVolume = 1;
        languageIndex = 0;
        speedSetting = 1;
        keyState = 0;
        // Four ramps of five colour values each. Every ramp is symmetric around its middle entry:
        // the first equals the last and the second equals the fourth.
        brickColorRamps = new int[][]{{3182832, 53488, 15790320, 53488, 3182832}, {9870080, 13686786, 16776960, 13686786, 9870080},
                {6767616, 11367168, 16755203, 11367168, 6767616}, {7602176, 12387075, 16711680, 12387075, 7602176}};
        keysPressed = 0;
        keyState = 0;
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
        // same starting value is used below for hoverSlot, currentSound, softKeyPressed,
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
        activeFlags2 = null;
        trophiesSeen = null;
        trophyIndex = 0;
        stageScores = new int[]{0, 0, 0, 0};
        stageTimes = new int[]{0, 0, 0, 0};
        // Nine entries each, matching the nine rows of themeGradients and layerOffsets and the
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
        loopTime = 0L;
        totalPauseTime = 0L;
        frameDelta = 0L;
        bestLevelTime = 0L;
        lastLoopTime = 0L;
        interrupted = false;
        hoverSlot = -1;
        pendingState = -1;
        currentSound = -1;
        suspended = false;
        itemQueueSize = 2;
        bonusActive = false;
        itemDuration = 20000L;
        (new int[1])[0] = 5;
        (new int[1])[0] = 5;
        effectsEnabled = true;
        paddleY = 0;
        paddleTargetX = -1;
        paddleSprite = null;
        items = null;
        itemCount2 = 0;
        enemySpawnTime = 0L;
        bossActive = false;
        hitCount = 0;
        musicId = 0;
        alertLevel = -1;
        objectsFrozen = false;
        mapHeight = 0;
        int[] flashColors = {16711680, 16773120, 255};
        background2 = null;
        starTimer = 0;
        starColors = null;
        starPhase = 0;
        brickGrid = null;
        lastHitBrick = null;
        lastHitObject = null;
        fontWidths = new int[]{2, 3, 4, 5, 6, 9, 10, 10, 13, 16, 17, 18, 24, 10, 28, 29, 30, 31};
        colOffsets2 = new int[]{10, 13, 9, 6};
        // Five entries, the same length as heights, labelPadding and speedSteps below, so any
        // index shared by these tables must stay in 0 to 4.
        labelWidth = new int[]{3, 3, 2, 2, 1};
        difficultyIndex = 0;
        hintsEnabled = true;
        heights = new int[]{768, 768, 768, 768, 1024};
        labelPadding = new int[]{8, 7, 7, 6, 6};
        speedSteps = new int[]{512, 768, 1024, 1280, 1536};
        // Two slots each, left null by array creation until sound data is stored.
        soundData = new byte[2][];
        soundLengths = new short[2][];
        textOffsetX = -1;
        musicStartTime = 0L;
        difficulty3 = 0;
        bestDepth = 0;
        menuItemCount = 0;
        menuOffset = 0;
        menuAnimation = 0;
        menuVisibleRows = 3;
        panelColor = 0;
        menuReady = true;
        demoMode = false;
        loadStep = 0;
        int[] offsetTable = {-26, 10, 67, -26, 10, 67};
        levelIndex = 0;
        levelLoaded = false;
        // A permutation of 0 to 8 that swaps positions 3 and 5 and leaves every other value in
        // place.
        themeOrder = new int[]{0, 1, 2, 5, 4, 3, 6, 7, 8};
        levelData = new int[][]{{129, 71, 40, 0, -8}, {190, 36, 80, 0, -15}, {145, -48, 70, -3, -5}, {40, -60, 120, 0, -10},
                {40, 0, 0, 5, 0, -5}, {120, 25, 25, 0, -4}, {110, -70, 105, 0, -10}, {31, -51, 60, 0, -15},
                {40, 90, 100, 8, 10}};
        cutsceneFrame = -76800;
        footerColor = -240;
        sliding = false;
        // Ten values where the theme tables above have nine rows. The first and last values are
        // equal.
        mainMenu = new int[]{1114197, 10175753, 4203374, -1120972799, -1122792302, 163085, -1116588543, 9119877, 2431077,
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
        lookupI = new int[]{7, 8, 9, 52, 53};
        helpMenuItems = new int[]{106, 107, 108, 3, 53};
        themeMenuItems = new int[]{16, 17, 18, 52, 53};
        controlMenuItems = new int[]{4, 5, 6, 52, 53};
        speedMenuItems = new int[]{10, 11, 12, 52, 53};
        lookupN = new int[]{3, 25, 41, 40, 43, 44, 35, 27, 47, 37, 52, 53};
        startMenuItems = new int[]{0, 1, 2, 3, 53};
        extrasMenuItems = new int[]{13, 14, 15, 52, 53};
        // Fourteen slots, which limits how many entries menuHistory can hold at once.
        menuHistory = new int[14];
        counterG = 0;
        flagR = true;
        // The three soft-key tables each have eight slots. softKeyItems starts with eight null
        // rows.
        softKeyLabels = new int[8];
        softKeyItems = new int[8][];
        softKeyActions = new int[8];
        softKeyPressed = -1;
        rightSoftKeyVisible = false;
        creditsText = null;
        loadingStep = -2;
        levelIds = new int[]{0, 1, 2, 3};
        frameOffsets = new int[]{282, 288, 294, 300, 304, 310, 316, 322, 328, 334, 340, 346, 352, 358, 364, 368};
        // keyGroupCount is set separately to 4 rather than taken from groupTables.length, so both
        // must change together if a group is added or removed.
        groupTables = new int[][]{{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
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
        synchronized (Game.class) {
            keys |= mapKey(keyCode);
        }
    }

    /**
     * Identical to keyPressed, so auto-repeat events just set again a bit that is normally still
     * set.
     */
    protected final void keyRepeated(int keyCode) {
        synchronized (Game.class) {
            keys |= mapKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        // keysPressed is the snapshot from the last processKeys call, not the live state. A key
        // pressed and released between two such calls is missing from it, so it goes into the tap
        // buffer and stays set in keys for one more frame.
        int flag = mapKey(keyCode);
        // Eğer bu tuş bu kare öncesinde basılı değildiyse (yani basıp bırakma hızlıysa),
        // bu tuşu geçici olarak "basılı" tutmalı ki oyun hissetsin.
        synchronized (Game.class) {
            if ((keysPressed & flag) != 0) {
                // Normal akış: basılı tuşu bırak.
                keys &= ~flag;
            } else {
                // "Tap" yakalandı: bir sonraki update'te işlenmesi için buffer'a al.
                keysTappedBuffer |= flag;
            }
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
    private static synchronized void processKeys() {
        // Must run once per frame before input is read. A second call in the same frame would find
        // keys equal to the new snapshot and erase the just-pressed bits. Example: keysPressed 1
        // and keys 3 give keyState 2, keysJustReleased 0, and keysPressed 3.
        keyState = ~keysPressed & keys;
        keysJustReleased = keysPressed & ~keys;
        keysPressed = keys;
    }

    // drops the keys that were tapped and already seen as held
    private static synchronized void applyKeyReleases() {
        // Must run after processKeys in a frame, so a tapped key is first seen as just pressed.
        // Example: the 5 key is tapped between frames, so keys = 2048 and the buffer = 2048;
        // processKeys sets keyState to 2048; this step clears both; the next processKeys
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
        keyState = 0;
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
        // The 240 by 320 screen buffer each level; the clip covers all of it.
        backgroundImage = background;
        backgroundGraphics = screenGraphics;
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
        // passed to drawFrame, so theme 5 uses palette 3 but gradient row 5.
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
        drawGradientLine(0, 0, 240, 38, themeGradients[levelInfo[levelIndex][4]][0], themeGradients[levelInfo[levelIndex][4]][1], backgroundGraphics);
        drawFrame(backgroundGraphics, levelInfo[levelIndex][4]);
        sprites[65] = null;
        System.gc();
        return backgroundImage;
    }

    /*
     * Paints the heads-up bar, the border frame and the per-phase screens. It formats time and score
     * text, works out camera height limits and does fixed-point trigonometry over a 4096-unit turn
     * from two loaded tables. It also builds collision masks of a vehicle against players, grid cells
     * and effects. Everything is shared through static fields: addCash, updateStatus and others set
     * bits in keysJustPressed and dirtyFlags2, and drawHud reads those bits to decide which areas of the
     * bar to repaint. loadSineTables must run before sin, cos or atan2Angle is used.
     */

	/**
	 * Draws a border from sprite set 65 using the given frame: a top row of 15 cells every 15 px
	 * at y=39, left and right columns of 9 cells every 20 px from y=50, then the four corners.
	 * Each run is clipped first so repeated cells cannot spill into the corner areas. The clip is
	 * reset to the full 240x320 screen before the corners are drawn.
	 */
	private static void drawFrame(Graphics g, int color)
	{
		SpriteSet.setImage(g);

		sprites[65].setFrame(color);

		g.setClip(15, 0, 210, 320);

		for(int x = 0; x < 15; x++)
		{
			sprites[65].drawCell(4, 15 + x * 15, 39, 0);
		}

		g.setClip(0, 50, 240, 191);

		for(int y = 0; y < 9; y++)
		{
			sprites[65].drawCell(5, 235, 50 + y * 20, 0);

			sprites[65].drawCell(7, 5, 50 + y * 20, 0);
		}

		g.setClip(0, 0, 240, 320);

		sprites[65].drawCell(0, 5, 39, 0);

		sprites[65].drawCell(1, 235, 39, 0);

		sprites[65].drawCell(2, 235, 230, 0);

		sprites[65].drawCell(3, 5, 230, 0);
	}

	// Splits each of the last vehicles into copies spread over the free half-turn.
	private static void spawnDebris(final int count, final boolean decrease, final int avail)
	{
	    // ballCount is the number of used slots in balls; with none in use there is nothing
	    // to split.
	    if(ballCount <= 0)
	    {
	    	return;
	    }

		// Walks the first avail entries from the highest index down. Copies are appended at
		// ballCount, not at these indices.
		for(int i = avail - 1; i >= 0; i--)
		{
			if(decrease)
			{
				balls[i].shrinkSize();
			}

			// velY is negated so the heading is measured in the same frame used to build the
			// copies' velocities below. atan2Angle returns 0..4096.
			int angle = atan2Angle(balls[i].velX, - balls[i].velY);

			int side = 0;
			int parts = 0;
            // When the original's heading lies in 0..2048 it falls inside the spread range, so one
            // extra slice is made and later skipped. Example: count=3, heading 500 gives
            // side=2048-168=1880, parts=4, split=470. The copies land in slices starting at 526,
            // 1052 and 1578, and slice 0..525, which holds the heading, is skipped.
            if(0 <= angle && angle <= 2048)
            {
            	side = 2048 - count * 56;
            	parts = count + 1;
            }
            else
            {
            	side = 2048 - (count - 1) * 56;
            	parts = count;
            }

            int split = side / parts;

		    int r = 0;
            // split drops to zero or below once count*56 reaches 2048 (count of 37 or more), and
            // then no copies are made.
            if(split > 0)
            {
	            // No more than 30 entries are ever filled; extra copies are dropped.
	            for(int j = 0; j < count && ballCount < 30; j++)
	            {
	            	balls[ballCount] = new Vehicle(balls[i]);

	            	// Skips the slice (including its 56-unit gap) that contains the original's own
	            	// heading, so no copy flies the same way.
	            	if(r <= angle && angle < r + split + 56)
	            	{
	            		r += split + 56;
	            	}

	            	// randomInt(split) gives 0..split-1, so each copy points somewhere inside its
	            	// slice; addAngles keeps the result within -2048..2048.
	            	int dir = addAngles(r, randomInt(split));

	            	// sin and cos carry 12 fraction bits, so >>12 scales speed back to whole
	            	// units; velY is negated to match the heading above.
	            	balls[ballCount].velX =
	            		balls[ballCount].speed * sin(dir) >> 12;

	            	balls[ballCount].velY =
	                	-(balls[ballCount].speed * cos(dir) >> 12);

	            	balls[ballCount].byteClamp();

	            	ballCount++;
	            	r += split + 56;
	            }
            }
		}
	}

	/**
	 * frameDone works as a busy flag: a call that finds it cleared returns at once, and it is set
	 * again only after painting. Because the catch swallows every exception from the screen
	 * painters, the flag is always restored.
	 */
	public final synchronized void paint(Graphics g)
	{
		if(!frameDone)
		{
			return;
		}

		frameDone = false;

		try
		{
			// Phases not listed here paint nothing, but the CTR_DELAY overlay below still runs.
			switch(screenId)
			{
			case 0:
				paintLoadScreen(g);
				break;
			case 1:
				paintState(g);
				break;
			case 2:
				paintSplash(g);
				break;
			case 3:
			case 24:
				drawCurrentMenu(g);
				break;
			case 6:
				drawPageFrame(g);
				break;
			case 11:
				drawPageScreen(g);
				break;
			case 13:
				drawMainScreen(g);
				break;
			case 14:
				paintGame(g);
				break;
			case 15:
				drawGameScreen(g);
				break;
			case 16:
				drawIntroScreen(g);
				break;
			case 17:
				paintResult(g);
				break;
			case 18:
				renderFrame(g);
				break;
			case 20:
				drawEndScreen(g);
				break;
			case 21:
				drawResultScreen(g);
				break;
			case 26:
				drawWorldSelect(g);
				break;
			case 27:
				drawMessage(g);
				break;
			case 28:
				drawShopScreen(g);
				break;
			case 29:
				paintShop(g);
				break;
			case 30:
				drawCaption(g);
				break;
			}

            // Fade the whole screen to black by the current alpha.
            if(columnCount > 0)
            {
            	// CTR_DELAY is placed in the top byte of the colour; nothing is drawn when it is
            	// zero.
            	g.setColor(columnCount << 24 | 0x000000);
        		g.fillRect(0, 0, 240, 320);
            }
		}
		catch(Exception e)
		{
		}

		frameDone = true;
	}

	/**
	 * The cast binds before the division, so coins is truncated to int first. Example: coins=12345
	 * gives iSec=12, so camY becomes 2, the ones digit of the elapsed seconds.
	 */
	static void updateStatus()
	{
		int iSec = (int) timeLimit/1000;
		int sec =(iSec % 10);
		if((camY != sec))
		{
			camY = sec;
		}

		if((cursorFrame != lives))
		{
			cursorFrame = lives;
		}

		// A change in buttonA or buttonB sets bit 0x10 in dirtyFlags2 and bit 0x20 in
		// keysJustPressed, which drawHud reads to repaint the footer.
		if((lastCursorX != buttonA || lastCursorY != buttonB))
		{
			dirtyFlags2 |= 0x10;
			keysJustPressed |= 0x20;

			lastCursorX = buttonA;
			lastCursorY = buttonB;
		}

		// currentSound counts down by one per call and stops at zero.
		if(currentSound > 0)
		{
			currentSound--;
		}
	}

	/**
	 * Column 3 of the current level's row selects the frame for the two label sprite sets. drawHud
	 * calls this again after paintOverlay so the labels end up on this frame.
	 */
	private static void tintLabels()
	{
		sprites[1].setFrame(levelInfo[difficulty3][3]);
        sprites[2].setFrame(levelInfo[difficulty3][3]);
	}

	private static void drawHud(final Graphics g)
	{
        tintLabels();

		// Column 4 of the level row selects both this icon frame and the brickColorRamps row used for
		// every gradient below.
		sprites[63].setFrame(levelInfo[difficulty3][4]);

		// 0x2c covers the partial-update bits 4 (lives area), 8 (cash area) and 0x20 (footer);
		// these areas are drawn into screenGraphics, not g.
		if((keysJustPressed & 0x2c) != 0)
		{
			SpriteSet.setImage(screenGraphics);
			if((keysJustPressed & 4) != 0 && gameMode != 3)
			{
				// Each area is erased by repainting the bar gradient under a narrow clip. The
				// gradient spans 240x38, but only the clipped box changes.
				screenGraphics.setClip(0, 0, 45, 32);

				drawGradientLine
					(0, 0, 240, 38,
					brickColorRamps[levelInfo[difficulty3][4]][0],
					brickColorRamps[levelInfo[difficulty3][4]][1],
					screenGraphics);

				drawLivesLabel();
			}

			if((keysJustPressed & 8) != 0 &&
			   gameMode != 2 &&
			   !gameOver &&
			   gameMode != 5)
			{
				// Clears the 74x12 strip where the cash text sits, then widens the clip to x
				// 45..145 for the icon and the number.
				screenGraphics.setClip(72, 20, 74, 12);

				drawGradientLine
					(0, 0, 240, 38,
						brickColorRamps[levelInfo[difficulty3][4]][0],
						brickColorRamps[levelInfo[difficulty3][4]][1],
						screenGraphics);

				screenGraphics.setClip(45, 0, 100, 32);

				drawCashLabel();
			}

			// Here the footer is drawn only for the pair buttonA=3, buttonB=56; other
			// values are drawn on g at the end during phase 14.
			if((keysJustPressed & 0x20) != 0 &&
				buttonB == 56 &&
				buttonA == 3)
			{
				drawFooter(screenGraphics, buttonA, buttonB);
			}

			SpriteSet.setImage(g);

			// Partial updates stop here except in phase 20, which also runs the full redraw and
			// timer code below.
			if(screenId != 20)
			{
				return;
			}
		}

		// Bit 2 requests a full redraw of the top bar. Setting 0x50 in dirtyFlags2 makes the
		// footer test after this block pass.
		if((keysJustPressed & 2) != 0)
		{
			dirtyFlags2 |= 0x50;

			g.setClip(0, 0, 240, 320);

			SpriteSet.setImage(g);

			if(gameOver)
			{
				SpriteSet.setImage(screenGraphics);

				screenGraphics.setClip(0, 0, 240, 32);

				drawGradientLine
					(0, 0, 240, 38,
						brickColorRamps[levelInfo[difficulty3][4]][0],
						brickColorRamps[levelInfo[difficulty3][4]][1],
						screenGraphics);

				SpriteSet.setImage(g);
				paintOverlay(g);

                tintLabels();
			}
			else
			{
				SpriteSet.setImage(screenGraphics);

				screenGraphics.setClip(0, 0, 240, 32);

				drawGradientLine
					(0, 0, 240, 38,
						brickColorRamps[levelInfo[difficulty3][4]][0],
						brickColorRamps[levelInfo[difficulty3][4]][1],
						screenGraphics);

                // Mode 5 shows drawStatus plus a text label and worldCount centred near x=208. If
                // the UTF-8 decode throws, only the label is skipped.
                if(gameMode == 5)
                {
                	drawStatus();

                    try
            		{
                    	sprites[1]
                    		.drawString(
	            				new String(textBytes(103), "UTF-8"),
	                        	208, 4, 17);
            		}
            		catch(Exception e)
            		{
            		}

                    sprites[2]
                    	.drawString
                    	("" + worldCount, 208, 14, 17);
                }
                else if(gameMode == 2)
                {
                	drawHud3(screenGraphics);
                }
                else
                {
                	if(gameMode == 0)
                	{
                        try
                		{
                        	sprites[1]
                        		.drawString(
		    					    new String(textBytes(103), "UTF-8"),
		                            208, 4, 17);
                		}
                		catch(Exception e)
                		{
                		}

                        sprites[2]
                        	.drawString
                        	("" + worldCount, 208, 14, 17);
                	}
                    else if(gameMode == 1 ||
                    		gameMode == 4 ||
                    		gameMode == 8 ||
                    		gameMode == 6)
                    {
                        try
                		{
                        	sprites[1]
                        		.drawString(
    								new String(textBytes(103), "UTF-8"),
                            		208, 4, 17);
                		}
                		catch(Exception e)
                		{
                		}

                        sprites[2]
                        	.drawString
                        	("" + worldCount, 208, 14, 17);
                    }
                    else if(screenId == 20 || timeLimit > 0)
                    {
                    	drawTimerLabel();
                    }

                    // Mode 3 puts the label and worldCount at the left, where the other modes show
                    // the lives count.
                    if(gameMode == 3)
                	{
                        try
                		{
                        	sprites[1]
                        		.drawString(
    								new String(textBytes(103), "UTF-8"),
                            		2, 2, 20);
                		}
                		catch(Exception e)
                		{
                		}

                        sprites[2]
                        	.drawString
                        	("" + worldCount, 24, 14, 17);
                	}
                    else
                    {
                    	drawLivesLabel();
                    }

                	drawCashLabel();
                }

                SpriteSet.setImage(g);
			}

			if((dirtyFlags2 & 0x10) != 0 && screenId == 14 && lives > 0)
			{
				drawFooter(g, buttonA, buttonB);
			}

			// The full redraw ends by clearing every dirtyFlags2 bit.
			dirtyFlags2 = 0;
		}

		if(!gameOver)
		{
			// Timed modes repaint only the rightmost 65 px (x 175..240) on each call, so the
			// running clock updates without redrawing the whole bar.
			if((gameMode == 10 ||
				gameMode == 9 ||
				gameMode == 3 ||
				gameMode == 7) &&
			    (screenId == 20 || timeLimit > 0))
			{
				SpriteSet.setImage(screenGraphics);
				screenGraphics.setClip(175, 0, 65, 32);

				drawGradientLine
					(0, 0, 240, 38,
						brickColorRamps[levelInfo[difficulty3][4]][0],
						brickColorRamps[levelInfo[difficulty3][4]][1],
						screenGraphics);

				sprites[2].setFrame(levelInfo[difficulty3][4]);

				drawTimerLabel();
			}

			if(gameMode == 2)
			{
				SpriteSet.setImage(screenGraphics);
				screenGraphics.setClip(175, 0, 65, 32);

				drawGradientLine
					(0, 0, 240, 38,
						brickColorRamps[levelInfo[difficulty3][4]][0],
						brickColorRamps[levelInfo[difficulty3][4]][1],
						screenGraphics);

				drawHud3(screenGraphics);
			}
		}
		else
		{
			// With gameOver set, paintOverlay runs on every call instead of the timer area;
			// tintLabels then puts the label frames back.
			paintOverlay(g);
            tintLabels();
		}

		dirtyFlags2 = 0;

		// The footer is drawn on every phase 14 call except when buttonA is 3.
		if(!(buttonA == 3) && screenId == 14)
		{
			drawFooter(g, buttonA, buttonB);
		}
	}

	private static String elapsedText()
	{
        // coins holds elapsed milliseconds; true selects the short "0:ss" form under one minute.
        return formatTime(timeLimit, true);
	}

	private static String formatTime(final long lTime, final boolean bCountOver60)
	{
        // The cast binds first, so milliseconds beyond the int range wrap before the division.
        // Example: 3725000 ms gives 3725 s, hour 1, min 2, sec 5, printed "01:02:05".
        int iTime = (int)lTime/1000;

        int hour = iTime / 3600;
        int min = (iTime - hour * 3600) / 60;
        int sec = iTime % 60;

        int hour10 = (hour/10)%10;
        int hour1 = (hour)%10;

        int min10 = (min/10)%10;
        int min1 = (min)%10;

        int sec10 = (sec/10)%10;
        int sec1 = (sec)%10;

        // The short form applies only when both hours and minutes are zero. Example: 45000 ms
        // gives "0:45" with the flag set and "00:45" without it; 125000 ms gives "02:05".
        if((min10 + min1 == 0) && (hour10 + hour1 == 0)
        	 && bCountOver60)
        {
        	return "0:" + sec10 + sec1;
        }
        else
        {
        	if((hour10 + hour1 == 0))
        	{
        		return min10 + ""+min1+":"+sec10+""+sec1;
        	}
        	else
        	{
        		// Each field keeps only two digits (%10 on each), so 100 hours or more show just
        		// the last two hour digits.
        		return hour10+ ""+hour1+":"+
        			   min10 + ""+min1+":"+sec10+""+sec1;
        	}
        }
	}

	private static String formatScore
		(final long num)
	{
		return formatScoreOptions(num, true);
	}

	private static String formatScoreOptions
		(final long num, final boolean bTrim)
	{
		return formatScoreWithSuffix(num, bTrim, 0);
	}

	// Groups digits by three and, when trimming, drops whole groups for a K/M/B/T suffix.
	private static String formatScoreWithSuffix
		(final long num, final boolean bTrim, final int iTriDigitSectionCount)
	{
		String returnVal = null;
		// Zero and negative numbers skip formatting and come out as "0".
		if(num  > 0)
		{
			StringBuffer nums = new StringBuffer(String.valueOf(num));

			// cnt3 is the number of separators the untrimmed number needs. Example: 7 digits give
			// 7/3=2; 6 digits give 6/3-1=1.
			int cnt3 = nums.length()/3 -(nums.length() % 3 == 0 ? 1 : 0);

			int multiply = 0;

			if(bTrim)
			{
				// iTriDigitSectionCount raises every threshold. With it at 0, 8 to 10 digits drop
				// one group (K) and 11 to 13 drop two (M).
				multiply = nums.length() > 16 + iTriDigitSectionCount //TRILLION
					? 4 : nums.length() > 13 + iTriDigitSectionCount //BILLION
						? 3 : nums.length() > 10 + iTriDigitSectionCount //MEGA
							? 2 : nums.length() > 7 + iTriDigitSectionCount //KILO
								? 1 : 0;
			}

			// Reversing lets the dropped groups come off the front and lets separators be placed
			// every three digits counted from the lowest kept digit.
			nums.reverse();
			nums = nums.delete(0, multiply * 3);

			for(int i = 0; i < cnt3 - multiply; i++)
			{
		        try
				{
		        	// Positions 3, 7, 11… assume each inserted separator is one character.
		        	// Example: 12345678 becomes reversed "87654321", then "54321" after dropping
		        	// three digits, then "543" + separator + "21", and finally "12" + separator +
		        	// "345" + "K".
		        	nums = nums.insert(i + i*3 + 3,
	    		        new String(textBytes(208), "UTF-8"));
				}
				catch(Exception e)
				{
				}
			}

			nums.reverse();
			if(multiply == 2)
			{
				nums = nums.append("M");
			}
			else if(multiply == 1)
			{
				nums = nums.append("K");
			}
			else if(multiply == 3)
			{
				nums = nums.append("B");
			}
			else if(multiply == 4)
			{
				nums = nums.append("T");
			}

			returnVal = nums.toString();
		}

		if(returnVal == null)
		{
			returnVal = "0";
		}

		return returnVal;
	}

	private static void drawLivesLabel()
	{
	    // Draws icon cell 1 at the top left and the lives value beside it at (24,14).
	    sprites[63].drawCell(1, 0, 1, 0);
	    sprites[2].drawString("" + lives, 24, 14, 17);
	}

	private static void drawTimerLabel()
	{
		sprites[63].drawCell(2, 240, 0, 0);

        sprites[2]
        	.drawString
        	(elapsedText(), 208, 14, 17);
	}

	private static void drawCashLabel()
	{
		// The cash number is passed through formatScore, so large amounts are shortened with a
		// K/M/B/T suffix.
		sprites[63].drawCell(0, 57, 8, 0);

		sprites[1]
	    		.setFrame(levelInfo[difficulty3][3]);

        sprites[1]
        	.drawString
        	("" + formatScore(cash), 80, 25, 6);
	}

	static void addCash
		(final long num)
	{
		cash += num;

		// camX rises by 10 per call and is capped at 30, whatever the amount added.
		camX += 10;
		if(camX > 30)
		{
			camX = 30;
		}

		// Cash is capped at thirteen nines, but statValues[14] below adds the full, uncapped
		// amount.
		if(cash > 9999999999999L)
		{
			cash = 9999999999999L;
		}

		statValues[14] += num;

		// Bits 1, 2 and 4 go into dirtyFlags2, and bit 8 makes drawHud repaint the cash area.
		dirtyFlags2 |= 7;
		keysJustPressed |= 8;
	}

	// Camera height: rises with elapsed time, follows the track progress in the
	// segment modes and is nudged by the pending gear offset.
	static int computeCameraY()
	{
		int cameraMaxRatio = 1 << 8;

		int cameraYR = selectedItem;
		// ratio falls linearly from 768 at coins=0 to 0 at 90000 ms and is clamped to that range.
		// Example: selectedItem=1408 and coins=45000 give ratio 384 and a base of 1792.
		int ratio = (int) ((90000L - timeLimit) * 768L / 90000L);
		if(ratio < 0)
		{
			ratio = 0;
		}

		if(ratio > 768)
		{
			ratio = 768;
		}

		int dealCameraYValue = cameraYR + ratio;

		if((gameMode != 9) &&
		   (gameMode != 10) &&
		   (gameMode != 7))
		{
			// Each pending gear unit adds 256 and is used up one per call, moving frameCounter
			// towards zero. The packEntryCount cap is applied only while an offset is pending.
			if(frameCounter != 0)
			{
				dealCameraYValue += frameCounter * cameraMaxRatio;

				if(dealCameraYValue > packEntryCount)
				{
					dealCameraYValue = packEntryCount;
				}

				frameCounter = (frameCounter > 0 ? frameCounter - 1 : frameCounter + 1);
			}

			return dealCameraYValue;
		}

		// hoverSlot of zero returns before the divisions by hoverSlot below.
		if(hoverSlot == 0 && !gameOver)
		{
			return dealCameraYValue;
		}

		if(!gameOver)
		{
			// Example: hoverSlot=10 and pendingState=5 give progress 5-5*4/5=1. With
			// packEntryCount 2048, a base of 1792 and ratio 384, the span is 640 and retVal2 is
			// 2048-640*1/10=1984.
			int progress = pendingState - (hoverSlot - pendingState) * 4 / 5;

			int retVal2 = packEntryCount - (packEntryCount - dealCameraYValue + ratio) * progress / hoverSlot;
			if(retVal2 > packEntryCount)
			{
				retVal2 = packEntryCount;
			}

			if(needsRepaint)
			{
				// Each call may move at most one slice (span/hoverSlot, 64 in the example) above
				// the last stored height.
				if((retVal2 - screenState) > ((packEntryCount - dealCameraYValue + ratio) / hoverSlot))
				{
					retVal2 = screenState + ((packEntryCount - dealCameraYValue + ratio) / hoverSlot);
				}

				// The gear offset is applied, and a new height stored, at most once every 500 ms;
				// calls in between return the stored height, kept no lower than the base.
				if(frameTime - lastFrameTime > 500L)
				{
					lastFrameTime = frameTime;
					if(frameCounter != 0)
					{
						retVal2 += frameCounter * cameraMaxRatio;

						if(retVal2 < dealCameraYValue)
						{
							retVal2 = dealCameraYValue;
						}

						if(retVal2 > packEntryCount)
						{
							retVal2 = packEntryCount;
						}

						frameCounter = (frameCounter > 0 ? frameCounter - 1 : frameCounter + 1);
					}

					screenState = retVal2;
					return retVal2;
				}

				if(screenState < dealCameraYValue)
				{
					screenState = dealCameraYValue;
				}

				return screenState;
			}

			if(lastFrameTime == 0L)
			{
				return dealCameraYValue;
			}

			// Before needsRepaint is set, the height climbs from selectedItem towards retVal2 over 25
			// seconds. Example: 1984 and 1408 give 23 per second, so 10 s gives 1638. After 25 s
			// the code switches to the stepped mode above.
			int di = (int) ((frameTime - lastFrameTime) / 1000L);

			if(di <= 25)
			{
				int add = (retVal2 - selectedItem) / 25;

				mode = add * di + selectedItem;
				screenState = mode;
			}
			else
			{
				needsRepaint = true;
				lastFrameTime = frameTime;
			}

			return mode;
		}

		// With gameOver set, the height is fixed at 1920, moved only by a pending gear offset
		// and held between the base and packEntryCount.
		int retVal2 = 1920;
		if(frameCounter != 0)
		{
			retVal2 = 1920 + frameCounter * cameraMaxRatio;

			if(retVal2 < dealCameraYValue)
			{
				retVal2 = dealCameraYValue;
			}

			if(retVal2 > packEntryCount)
			{
				retVal2 = packEntryCount;
			}

			frameCounter = (frameCounter > 0 ? frameCounter - 1 : frameCounter + 1);
		}

		return retVal2;
	}

	// Scales a per-frame value by the measured frame time (50 ms nominal).
	static int scaleByRate(final int speed)
	{
		// Example: a speed of 30 with frameDelta 75 ms gives 45. The product is taken in long, so
		// it does not overflow int.
		return (int) (speed * frameDelta / 50L);
	}

	private static void updateViewBounds()
	{
		// Defaults keep a 640 gap between the two bounds. (1<<8)*n/32 adds 8 per coinCount or
		// worldCount unit.
		packEntryCount = 2048;
		selectedItem = 1408;
		if((gameMode == 10) ||
   		   (gameMode == 9) ||
   		   (gameMode == 7))
		{
			packEntryCount = 2048 + (1 << 8) * coinCount/32;
			selectedItem = 1408 + (1 << 8) * coinCount/32;
		}
		else if(gameMode == 5)
		{
            packEntryCount = 2560;
            selectedItem = 1920;
		}
		else if(gameMode != 6)
		{
            // Mode 6 keeps the defaults. Example: worldCount=100 gives 2848 and 2208; the caps
            // below bring packEntryCount to 2560 and leave 2208 as it is.
            packEntryCount = 2048 + (worldCount << 8)/32;
            selectedItem = 1408 + (worldCount << 8)/32;
		}

		if(selectedItem > 2560)
		{
            selectedItem = 2560;
		}

		if(packEntryCount > 2560)
		{
			packEntryCount = 2560;
		}
	}

	// Loads the sine table (little-endian shorts) and the arctangent table, skipping each 4-byte header.
	private static void loadSineTables()
	{
		// sin reads indices up to 1024, so resource 12 must hold at least 1025 shorts after its
		// header.
		byte[] cds = readPackEntry(12);

		int i = 4;
		sinTable = new short[(cds.length - 4) / 2];
		for(int x = 0; x < sinTable.length; x++)
		{
			sinTable[x] = (short)((cds[i++]&0xFF) + (((cds[i++]&0xFF)<<8)));
		}

		byte[] asDatas = readPackEntry(13);

		i = 4;
		// atan2Angle indexes up to 512, so resource 13 must hold at least 513 bytes after its
		// header.
		levelBuffer = new byte[asDatas.length - 4];
		for(int x = 0; x < levelBuffer.length; x++)
		{
			levelBuffer[x] = asDatas[i++];
		}
	}

	static int randomInt(final int range)
	{
		// The remainder of nextInt is made non-negative, giving 0..range-1. A range of zero throws
		// ArithmeticException.
		int n = random.nextInt() % (range);
		if(n < 0)
		{
			n = -n;
		}

		return n;
	}

	// Integer square root, one result bit per step.
	public static int isqrt(int n)
	{
		int nRet = 0;

		int nP = 0;
		int nB = 1 << 15;
		int nShift = 15;

		do
		{
			// + binds tighter than <<, so this tests (2*nP+nB)<<nShift, the growth from nP squared
			// to (nP+nB) squared. Example: n=10 accepts 2 at shift 1 (subtracts 4), then 1 at
			// shift 0 (subtracts 5), returning 3. The input is expected to be non-negative.
			if(n >= (nRet = nP + nP + nB << nShift))
			{
				nP += nB;
				n -= nRet;
			}

			nB >>= 1;
		}
		while(--nShift >= 0);

		return nP;
	}

	public static int cos(int ang)
	{
	    // A quarter turn is 1024 units, so cos is sin taken 1024 units back.
	    return sin(ang - 1024);
	}

	// Quarter-wave table lookup; a full turn is 4096 units.
	public static int sin(int ang)
	{
		// Masking with 0xFFF wraps any int, negative ones included, into 0..4095.
		ang = ang&0xFFF;

		if(ang < 0)
		{
			ang += 4096;
		}

		// Each branch folds the angle into 0..1024 to index the quarter table, with the sign
		// shown. Example: 3000 returns -sinTable[952].
		if (ang <= 1024)
		{
			return sinTable[ang];
		}

		if (ang <= 2048)
		{
			return -sinTable[2048 - ang];
		}

		if (ang <= 3072)
		{
			return -sinTable[ang - 2048];
		}

		if (ang <= 4096)
		{
			return sinTable[4096 - ang];
		}

		return 0;
	}

	// Angle of the vector (x, y) from the octant arctangent table.
	public static int atan2Angle(int x, int y)
    {
		// The smaller component over the larger, times 512, gives an index 0..512 into
		// levelBuffer. The byte is read unsigned and doubled, so it adds 0..510 inside a 1024-unit
		// octant pair. Components beyond about 4194304 in magnitude overflow the multiply.
		final int ACT_DV = 512;

		int ang = 0;

		// (0,0) falls in this branch and yields 1024.
		if (x == 0)
		{
			if (y >= 0)
			{
				ang = 1024;
			}
			else
			{
				ang = 3072;
			}
		}
		else if (x > 0)
		{
			// Quadrants map as follows: x>0, y>=0 gives 0..1024; x<0, y>=0 gives 1024..2048; both
			// negative give 2048..3072; x>0, y<0 gives 3072..4096.
			if (y >= 0)
			{
				if (x >= y)
				{
					ang = ((y * ACT_DV) / x);
					ang = ((levelBuffer[ang]&0xFF) << 1);
				}
				else
				{
					ang = ((x * ACT_DV) / y);
					ang = 1024 - ((levelBuffer[ang]&0xFF) << 1);
				}
			}
			else
			{
			    y = -y;
				if (x >= y)
				{
					ang = ((y * ACT_DV) / x);
					ang = 4096 - ((levelBuffer[ang]&0xFF) << 1);
				}
				else
				{
				    ang = ((x * ACT_DV) / y);
					ang = 3072 + ((levelBuffer[ang]&0xFF) << 1);
				}
			}
		}
		else
		{
		    x = -x;
			if (y >= 0)
			{
				if (x >= y)
				{
					ang = ((y * ACT_DV) / x);
					ang = 2048 - ((levelBuffer[ang]&0xFF) << 1);
				}
				else
				{
				    ang = ((x * ACT_DV) / y);
					ang = 1024 + ((levelBuffer[ang]&0xFF) << 1);
				}
			}
			else
			{
				y = -y;
				if (x >= y)
				{
					ang = ((y * ACT_DV) / x);
					ang = 2048 + (((levelBuffer[ang]&0xFF) << 1));
				}
				else
				{
					ang = ((x * ACT_DV) / y);
					ang = 3072 - (((levelBuffer[ang]&0xFF) << 1));
				}
			}
		}

		return ang;
	}

	// Brings an angle into the range -2048..2048.
	private static int normalizeAngle(int dAngle)
	{
		// Adds or removes whole 4096-unit turns until the magnitude is at most 2048. Example: 5000
		// becomes 904, and -3000 becomes 1096.
		while(((dAngle<0)?-dAngle:dAngle)  > 2048)
		{
			dAngle += -1 * ((dAngle < 0)?-1:1) * 4096;
		}

		return dAngle;
	}

	static int addAngles(int dAngle, int dp)
	{
		return normalizeAngle(dAngle + dp);
	}

	static int subtractAngles(int dAngle, int dp)
	{
		return normalizeAngle(dAngle - dp);
	}

	static int angleDifference(int dAngle, int dp)
	{
		// Example: angleDifference(100, 4000) is -3900, which becomes 196.
		int rtn = normalizeAngle(dAngle - dp);
		if (rtn > 2048)
			rtn = 4096 - rtn;

		return rtn;
	}

	static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1,
		final int x2, final int y2, final int w2, final int h2)
    {
        // The spans overlap when the later start is no greater than the earlier end, so rectangles
        // that only touch at an edge count as overlapping. Example: x1=0, w1=10 and x2=10 overlap.
        if(((x1 < x2) ? x2 : x1) > (((x1+w1) < (x2+w2)) ? x1 + w1 : x2 + w2))
        {
        	return false;
        }

        if(((y1 < y2) ? y2 : y1) > (((y1+h1) < (y2+h2)) ? y1 + h1 : y2 + h2))
        {
        	return false;
        }

        return true;
    }

	// Bit i is set when the vehicle hits player i while moving towards it.
	private static int collisionMask
		(final Vehicle mr)
	{
		if(mr.hitSides == null || mr.falling)
		{
			return 0;
		}

		int mask = 0;
		int vy = mr.velY;

	    for(int i = 0; i < 4; i++)
	    {
	    	if(players[i] == null)
	    	{
	    		continue;
	    	}

	    	// Players 0 and 1 are skipped by direction: player-controlled ones when vy>0, the
	    	// others when vy<0. Players 2 and 3 are skipped whenever vy>0. Example: hitting
	    	// players 0 and 2 gives mask 5.
	    	if(i < 2)
	    	{
	    		if((players[i].isPlayer && vy > 0)
	    			|| (!players[i].isPlayer && vy < 0))
	    		{
	    			continue;
	    		}
	    	}
	    	else
       		{
	       		if(vy > 0)
	       		{
	       			continue;
	       		}
	       	}

	        if(mr.overlaps(players[i]))
	        {
	    	    mask |= 1 << i;
	        }
	    }

		return mask;
	}

	// Marks the grid cells the vehicle touches and returns the boss hit mask.
	private static int cellMask(final Vehicle mr)
	{
		int mask = 0;
		int index = -1;

		if(trophies == null)
		{
			return 0;
		}

		// trophyEarned is reset on every call and set only by the boss box test.
		trophyEarned = false;

	    // The boss box is a 5120 square at x=bossPhaseIndex-2560, y=13824.
	    if(streakShown &&
	    	overlapsRect
	    		(mr,
	    			bossPhaseIndex - 2560,
	   				13824,
	   				5120,
	   				5120))
	    {
	        mask = 0 | bonusCount;
	        trophyEarned = true;
	    }

		for(int r = 0; r < 5; r++)
		{
		    for(int c = 0; c < 6; c++)
		    {
		    	// The 5x6 grid maps row-major onto 30 flags (index r*6+c). Every cell's
		    	// trophies entry is cleared first, even when the cell is empty.
		    	index++;
		    	trophies[index] = false;

		    	if(brickGrid[r][c] == null)
		        {
		    		continue;
		        }

		        if(!overlapsRect
		        		(mr,
	           				brickGrid[r][c].posX, brickGrid[r][c].posY,
	           				5120,
	           				2560))
	            {
	        		continue;
	            }

				// Cells whose state[2] is 2 are recorded in activeFlags2 and do not add to the
				// mask. activeFlags2 entries are only ever set here, never cleared.
				if(brickGrid[r][c].state[2] == 2)
				{
		            activeFlags2[index] = true;
				}
				else
				{
					mask |= bonusCount;
				}
			    trophies[index] = true;
	        }
		}

		return mask;
	}

	private static void markNearbyTargets(final Vehicle mr)
	{
		// bulletHeight ends as the count of effects flagged in dirtys by this call.
		bulletHeight = 0;
		if(effectCount <= 0)
		{
			return;
		}

		// Type 2 clears the flags at and below lastBoostIndex. It flags and counts lastTrackIndex
		// without a collision test, then tests only the effects after lastBoostIndex.
		if(mr.kind == 2)
		{
			stageUnlocked[mr.lastBoostIndex] = false;
			for(int i = 0; i < mr.lastBoostIndex; i++)
			{
				stageUnlocked[i] = false;
			}

			if(mr.lastTrackIndex >= 0)
			{
				bulletHeight++;
				stageUnlocked[mr.lastTrackIndex] = true;
			}

			for(int i = mr.lastBoostIndex + 1; i < effectCount; i++)
			{
				stageUnlocked[i] = false;
				if(mr.collidesWith(effects[i]))
				{
					stageUnlocked[i] = true;
					bulletHeight++;
				}
			}
		}
		else
		{
            // Other types clear and test every effect from 0 to effectCount-1.
            for(int i = 0; i < effectCount; i++)
    		{
        		stageUnlocked[i] = false;
    			if(mr.collidesWith(effects[i]))
                {
                    stageUnlocked[i] = true;
                    bulletHeight++;
                }
    		}
		}
	}

    /*
     * Resolves a moving ball's collisions against linked actors, zones, a tile map and slope cells,
     * all through static state. Each finder lays nine sample points over the ball's box into the
     * shared themeTimes/themeStars buffers, then folds hits into a four-bit corner mask (8, 4, 2, 1) with
     * one result slot per bit. Because these buffers and masks are overwritten on every call, results
     * must be read before the next finder runs, and calls must not overlap. slideAndCollide sweeps the
     * ball from its start point to its current position in sub-cell steps, calling processCollisions
     * at each step. It then asks hasActiveContacts whether to bisect back to a free spot and
     * dispatches edge, actor, corner or crash handling.
     */

    /**
     * Tests the ball's box at (px, py) against every actor linked from groups and returns the
     * corner mask. Link ids below zero or naming a null actor are skipped, and overlaps is a
     * coarse test run before the per-point containsPoint checks. When several actors hit the same
     * corner, the one reached last in group and link order stays in bestCombos.
     */
    private static int findCornerContacts(Vehicle ball, int px, int py) {
      int sample = -1;
      bulletHeight = 0;
      // Slots are cleared first so an untouched corner reads -1, even on the early return for a
      // null groups.
      for (int corner = 0; corner < 4; corner++) {
        bestCombos[corner] = -1;
      }
      if (groups == null) {
        return bulletHeight;
      }
      directionVector[1] = ball.halfSize;
      directionVector[2] = ball.size;
      // 3x3 grid of sample points over the ball's bounding box
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 3; col++) {
          sample++;
          themeTimes[sample] = px + directionVector[col];
          themeStars[sample] = py + directionVector[row];
        }
      }
      // corner samples are pulled in between their two edge neighbours
      themeTimes[0] = themeTimes[1] + themeTimes[3] >> 1;
      themeStars[0] = themeStars[1] + themeStars[3] >> 1;
      themeTimes[2] = themeTimes[1] + themeTimes[5] >> 1;
      themeStars[2] = themeStars[1] + themeStars[5] >> 1;
      themeTimes[6] = themeTimes[3] + themeTimes[7] >> 1;
      themeStars[6] = themeStars[3] + themeStars[7] >> 1;
      themeTimes[8] = themeTimes[5] + themeTimes[7] >> 1;
      themeStars[8] = themeStars[5] + themeStars[7] >> 1;
      for (int group = 0; group < groups.length; group++) {
        if (groups[group] != null && groups[group].linkIds != null) {
          for (int link = 0; link < groups[group].linkIds.length; link++) {
            if (groups[group].linkIds[link] >= 0 && enemies[groups[group].linkIds[link]] != null) {
              int enemyIdx = groups[group].linkIds[link];
              if (enemies[enemyIdx].overlaps(px, py, ball.size)) {
                // Each loop stops at its first hit point, so a bit is set once per actor, while
                // bits from different actors accumulate through |.
                for (int i = 0; i < 4; i++) {
                  byte point = animFramesLeft[i];
                  if (enemies[enemyIdx].containsPoint(themeTimes[point], themeStars[point])) {
                    bestCombos[0] = enemyIdx;
                    bulletHeight = bulletHeight | 8;
                    break;
                  }
                }
                for (int i = 0; i < 4; i++) {
                  byte point = animFramesRight[i];
                  if (enemies[enemyIdx].containsPoint(themeTimes[point], themeStars[point])) {
                    bestCombos[1] = enemyIdx;
                    bulletHeight = bulletHeight | 4;
                    break;
                  }
                }
                for (int i = 0; i < 4; i++) {
                  byte point = animFramesUp[i];
                  if (enemies[enemyIdx].containsPoint(themeTimes[point], themeStars[point])) {
                    bestCombos[2] = enemyIdx;
                    bulletHeight = bulletHeight | 2;
                    break;
                  }
                }
                for (int i = 0; i < 4; i++) {
                  byte point = animFramesDown[i];
                  if (enemies[enemyIdx].containsPoint(themeTimes[point], themeStars[point])) {
                    bestCombos[3] = enemyIdx;
                    bulletHeight = bulletHeight | 1;
                    break;
                  }
                }
              }
            }
          }
        }
      }
      return bulletHeight;
    }

    /**
     * Uses the same sampling as findCornerContacts but against the first particleCount entries of
     * buttons, which must be non-null. The mask is kept in highScoreCount, and each hit corner records
     * that zone's state[0] in bestScores.
     */
    private static int findZoneContacts(Vehicle ball, int px, int py) {
      int sample = -1;
      highScoreCount = 0;
      for (int corner = 0; corner < 4; corner++) {
        bestScores[corner] = -1;
      }
      // With no zones the mask is 0 and every bestScores slot stays -1.
      if (particleCount <= 0) {
        return highScoreCount;
      }
      directionVector[1] = ball.halfSize;
      directionVector[2] = ball.size;
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 3; col++) {
          sample++;
          themeTimes[sample] = px + directionVector[col];
          themeStars[sample] = py + directionVector[row];
        }
      }
      themeTimes[0] = themeTimes[1] + themeTimes[3] >> 1;
      themeStars[0] = themeStars[1] + themeStars[3] >> 1;
      themeTimes[2] = themeTimes[1] + themeTimes[5] >> 1;
      themeStars[2] = themeStars[1] + themeStars[5] >> 1;
      themeTimes[6] = themeTimes[3] + themeTimes[7] >> 1;
      themeStars[6] = themeStars[3] + themeStars[7] >> 1;
      themeTimes[8] = themeTimes[5] + themeTimes[7] >> 1;
      themeStars[8] = themeStars[5] + themeStars[7] >> 1;
      for (int zone = 0; zone < particleCount; zone++) {
        bonusCount = 0;
        if (buttons[zone].overlapsRange(px, py, ball.size)) {
          int zoneState = buttons[zone].state[0];
          for (int i = 0; i < 4; i++) {
            byte point = animFramesLeft[i];
            if (buttons[zone].containsPoint(themeTimes[point], themeStars[point])) {
              bestScores[0] = zoneState;
              highScoreCount = highScoreCount | 8;
              break;
            }
          }
          for (int i = 0; i < 4; i++) {
            byte point = animFramesRight[i];
            if (buttons[zone].containsPoint(themeTimes[point], themeStars[point])) {
              bestScores[1] = zoneState;
              highScoreCount = highScoreCount | 4;
              break;
            }
          }
          for (int i = 0; i < 4; i++) {
            byte point = animFramesUp[i];
            if (buttons[zone].containsPoint(themeTimes[point], themeStars[point])) {
              bestScores[2] = zoneState;
              highScoreCount = highScoreCount | 2;
              break;
            }
          }
          for (int i = 0; i < 4; i++) {
            byte point = animFramesDown[i];
            if (buttons[zone].containsPoint(themeTimes[point], themeStars[point])) {
              bestScores[3] = zoneState;
              highScoreCount = highScoreCount | 1;
              break;
            }
          }
        }
      }
      return highScoreCount;
    }

    /**
     * Maps the nine samples onto tileMap cells and returns, in bonusCount, the corner mask of samples
     * that landed on a tile; stageScores receives one tile index per bit.
     */
    private static int findTileContacts(Vehicle ball, int px, int py, short[][] tileMap) {
      int sample = -1;
      bonusCount = 0;
      directionVector[1] = ball.halfSize;
      directionVector[2] = ball.size;
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 3; col++) {
          sample++;
          themeTimes[sample] = px + directionVector[col];
          themeStars[sample] = py + directionVector[row];
        }
      }
      themeTimes[0] = themeTimes[1] + themeTimes[3] >> 1;
      themeStars[0] = themeStars[1] + themeStars[3] >> 1;
      themeTimes[2] = themeTimes[1] + themeTimes[5] >> 1;
      themeStars[2] = themeStars[1] + themeStars[5] >> 1;
      themeTimes[6] = themeTimes[3] + themeTimes[7] >> 1;
      themeStars[6] = themeStars[3] + themeStars[7] >> 1;
      themeTimes[8] = themeTimes[5] + themeTimes[7] >> 1;
      themeStars[8] = themeStars[5] + themeStars[7] >> 1;
      boolean anyTile = false;
      for (int i = 0; i < 9; i++) {
        // fixed-point position to tile cell
        themeTimes[i] /= 2560;
        // Integer division truncates toward zero, so a coordinate of -100 lands in cell 0 just as
        // 100 does.
        themeStars[i] /= 2560;
        // The tile index from tileAt is used directly as an index into enemies.
        themeScores[i] = tileAt(themeTimes[i], themeStars[i], tileMap);
        int tile = themeScores[i];
        // slope and one-way tiles only count when the shape itself is touched
        if (tile >= 0 && 4 <= enemies[tile].behaviorParams[0] && enemies[tile].behaviorParams[0] <= 9
            && checkShapeContact(ball, px + ball.halfSize, py + ball.halfSize, ball.halfSize, tile) == 0) {
          // checkShapeContact gets the ball centre and half size; its 0 removes the sample, while
          // 1 and 2 both keep it.
          themeScores[i] = -1;
        }
        if (themeScores[i] >= 0) {
          anyTile = true;
        }
      }
      // When no sample lies on a tile, the result is 0 and stageScores keeps its old contents.
      if (!anyTile) {
        return bonusCount;
      }
      for (int i = 0; i < 4; i++) {
        byte point = animFramesLeft[i];
        // The assignment runs for every point tried, so a set with no hit leaves its slot holding
        // the last point's negative value.
        if ((stageScores[0] = themeScores[point]) >= 0) {
          bonusCount = 8;
          break;
        }
      }
      for (int i = 0; i < 4; i++) {
        byte point = animFramesRight[i];
        if ((stageScores[1] = themeScores[point]) >= 0) {
          bonusCount |= 4;
          break;
        }
      }
      for (int i = 0; i < 4; i++) {
        byte point = animFramesUp[i];
        if ((stageScores[2] = themeScores[point]) >= 0) {
          bonusCount |= 2;
          break;
        }
      }
      for (int i = 0; i < 4; i++) {
        byte point = animFramesDown[i];
        if ((stageScores[3] = themeScores[point]) >= 0) {
          bonusCount |= 1;
          break;
        }
      }
      return bonusCount;
    }

    /**
     * Returns 0 for no contact, 1 for solid contact and 2 for a slope the ball is pressed against.
     * Kind 4 lets a ball with negative velY through and kind 5 one with positive velY, and both
     * set mapLoaded when they do. Any kind outside 4..9 counts as solid.
     */
    private static int checkShapeContact(Vehicle ball, int px, int py, int size, int enemyIdx) {
      Unit enemyRef = enemies[enemyIdx];
      // Cell bounds in the same fixed-point units as positions, 2560 per cell.
      int left = enemyRef.cellX * 2560;
      int top = enemyRef.cellY * 2560;
      int width = enemyRef.cellWidth * 2560;
      int height = enemyRef.cellHeight * 2560;
      int ax;
      int ay;
      int bx;
      int by;
      // kinds 6..9 are slopes along one of the cell's diagonals
      switch (enemyRef.behaviorParams[0]) {
      case 4:
        if (ball.velY < 0) {
          mapLoaded = true;
          return 0;
        }
        return 1;
      case 5:
        if (ball.velY > 0) {
          mapLoaded = true;
          return 0;
        }
        return 1;
      // Diagonal endpoints: 6 runs from top-left to bottom-right, 7 from top-right to bottom-left,
      // 8 from bottom-right to top-left, 9 from bottom-left to top-right.
      case 6:
        ax = left;
        ay = top;
        bx = left + width;
        by = top + height;
        break;
      case 7:
        ax = left + width;
        ay = top;
        bx = left;
        by = top + height;
        break;
      case 8:
        ax = left + width;
        ay = top + height;
        bx = left;
        by = top;
        break;
      case 9:
        ax = left;
        ay = top + height;
        bx = left + width;
        by = top;
        break;
      default:
        return 1;
      }
      // blocked is cleared before each slope test so that it reflects only this call.
      enemyRef.blocked = false;
      if (enemyRef.isPastSlope(px, py)) {
        // Coordinates are shifted right by 8 before measuring, so one cell (2560) becomes 10 units
        // and the squared terms stay small.
        int dist = distanceToSegment(ax >> 8, ay >> 8, 0, bx >> 8, by >> 8, 0, px >> 8, py >> 8, 0);
        // The threshold is the radius in reduced units plus one: a size of 1280 gives 5, so
        // distances 0..5 count as touching.
        if ((dist < 0 ? -dist : dist) < (size >> 8) + 1) {
          enemyRef.blocked = true;
          return 2;
        }
        return 0;
      }
      // A point not past the slope line counts as solid contact.
      return 1;
    }

    /**
     * Projects the point onto the line through both endpoints, stores the projection in
     * tempVector and returns the isqrt distance to it. t is not limited to 0..1, so the
     * projection can fall beyond either end. Callers pass 0 for every z to work in 2D.
     */
    private static int distanceToSegment(int x1, int y1, int z1, int x2, int y2, int z2, int ptX, int ptY, int ptZ) {
      int segDx = x2 - x1;
      int segDy = y2 - y1;
      int segDz = z2 - z1;
      int length = isqrt(segDx * segDx + segDy * segDy + segDz * segDz);
      // projection of the point onto the line, as a fraction of the segment
      float t = (float) ((ptX - x1) * (x2 - x1) + (ptY - y1) * (y2 - y1) + (ptZ - z1) * (z2 - z1)) / (length * length);
      int segX = (int) (x1 + t * (x2 - x1));
      int segY = (int) (y1 + t * (y2 - y1));
      int segZ = (int) (z1 + t * (z2 - z1));
      int offX = ptX - segX;
      int offY = ptY - segY;
      int offZ = ptZ - segZ;
      int dMag = isqrt(offX * offX + offY * offY + offZ * offZ);
      tempVector[0] = segX;
      tempVector[1] = segY;
      tempVector[2] = segZ;
      return dMag;
    }

    /**
     * Reports whether any corner of the ball's square box lies inside the rectangle, leaving a
     * mask in bonusCount: 8 for (min x, min y), 4 for (max x, min y), 2 for (min x, max y) and 1 for
     * (max x, max y).
     */
    private static boolean overlapsRect(Vehicle ball, int rx, int ry, int rw, int rh) {
      bonusCount = 0;
      int bw = ball.size;
      int bh = ball.size;

      int bx = ball.posX - ball.halfSize;
      int by = ball.posY - ball.halfSize;

      // The coarse test shrinks the rectangle by one unit on each side, so a box that only touches
      // its border is rejected early.
      if (!rectsOverlap(bx, by, bw, bh, rx + 1, ry + 1, rw - 2, rh - 2)) {
        return false;
      }
      // Tests are inclusive: with pos (100, 100) and size 20 the box spans 90..110, and against a
      // 50 by 50 rectangle at (105, 95) only (110, 110) is inside, giving mask 1. A box wrapped
      // around a small rectangle returns false.
      boolean ptInside = (bx >= rx) && (bx <= rx + rw) && (by >= ry) && (by <= ry + rh);
      bonusCount = ptInside ? 8 : 0;
      ptInside = (bx + bw >= rx) && (bx + bw <= rx + rw) && (by >= ry) && (by <= ry + rh);
      bonusCount |= ptInside ? 4 : 0;
      ptInside = (bx >= rx) && (bx <= rx + rw) && (by + bh >= ry) && (by + bh <= ry + rh);
      bonusCount |= ptInside ? 2 : 0;
      ptInside = (bx + bw >= rx) && (bx + bw <= rx + rw) && (by + bh >= ry) && (by + bh <= ry + rh);
      bonusCount |= ptInside ? 1 : 0;
      return bonusCount != 0;
    }

    /**
     * Moves the ball from (startX, startY) to its current position while resolving hits, returning
     * the last actor hit in the corner pass or -1. The five contact values cleared here and
     * updated by processCollisions decide whether a probe position is blocked.
     */
    private static int slideAndCollide(Vehicle ball) {
      if (Vehicle.idleTicks == 1) {
        return -1;
      }
      ball.lastCheckpoint = -1;
      int crashCheckpoint = 0;
      if (ball.asleep) {
        resetCollisionState();
      }
      mapRows = 0;
      bulletHeight = 0;
      explosionFrame = 0;
      trophyIndex = 0;
      stageProgress = 0;
      int startX = ball.startX;
      int startY = ball.startY;
      int oldX = ball.posX;
      int oldY = ball.posY;
      // aX, aY is the probe origin given to processCollisions; it always moves by the same amounts
      // as posX, posY.
      int aX = ball.posX - ball.halfSize - 1280;
      int aY = ball.posY - ball.halfSize - 9984;
      int dx = ball.posX - startX;
      int dy = ball.posY - startY;
      // Cells crossed per axis, as magnitudes; steps becomes the larger plus one, so each step is
      // under one cell. For example, dx 6000 and dy -1000 give three steps of (2000, -333) with
      // (0, -1) left over.
      int cellsX = dx / 2560 < 0 ? -(dx / 2560) : dx / 2560;
      int cellsY = dy / 2560 < 0 ? -(dy / 2560) : dy / 2560;
      int steps = cellsX;
      if (cellsX < cellsY) {
        steps = cellsY;
      }
      boolean hit = false;
      int movedX = 0;
      int movedY = 0;
      if (ball.inLane) {
        ball.hitIndex = -1;
        ball.hitIndex2 = -1;
      }
      // go back to the start point and move forward about one cell per step
      ball.posX -= dx;
      ball.posY -= dy;
      aX -= dx;
      aY -= dy;
      steps++;
      int stepX = dx / steps;
      int stepY = dy / steps;
      for (int step = 0; step < steps; step++) {
        ball.posX += stepX;
        ball.posY += stepY;
        aX += stepX;
        aY += stepY;
        movedX += stepX;
        movedY += stepY;
        processCollisions(ball, aX, aY);
        if (mapRows != 0 || bulletHeight > 0 || explosionFrame > 0 ||
            trophyIndex != 0 || stageProgress != 0) {
          hit = true;
          break;
        }
      }
      // Truncated step division can leave a remainder, which is applied and probed once more
      // before the move is accepted.
      if (!hit) {
        if (dx == movedX && dy == movedY) {
          ball.hitIndex = -1;
          ball.hitIndex2 = -1;
          return -1;
        }
        int restX = dx - movedX;
        int restY = dy - movedY;
        ball.posX += restX;
        ball.posY += restY;
        aX += restX;
        aY += restY;
        processCollisions(ball, aX, aY);
        if (mapRows == 0 && bulletHeight <= 0 && explosionFrame <= 0 &&
            trophyIndex == 0 && stageProgress == 0) {
          ball.hitIndex = -1;
          ball.hitIndex2 = -1;
          return -1;
        }
        // The move counts as complete, so bisection starts from the whole displacement.
        movedX = dx;
        movedY = dy;
      }
      int backX = movedX;
      int backY = movedY;
      // false skips bisection and leaves the ball where the sweep stopped.
      boolean settle = hasActiveContacts(ball);
      if (settle) {
        // bisect towards the last free position
        while (backX != 0 || backY != 0) {
          // Each pass halves first (truncating), then moves forward if the last probe was free or
          // back if it was blocked: 6000 gives 3000, 1500, 750, down to 1.
          backX /= 2;
          backY /= 2;
          if (mapRows == 0 && bulletHeight <= 0 && explosionFrame <= 0 &&
              trophyIndex == 0 && stageProgress == 0) {
            ball.posX += backX;
            ball.posY += backY;
            aX += backX;
            aY += backY;
          }
          else {
            // A blocking value that differs from nextCheckpoint is kept for the crash bounce at
            // the end.
            if (mapRows != ball.nextCheckpoint) {
              crashCheckpoint = mapRows;
            }
            ball.posX -= backX;
            ball.posY -= backY;
            aX -= backX;
            aY -= backY;
          }
          processCollisions(ball, aX, aY);
        }
        // The loop's final probe is checked here, since the loop never saw its result.
        if ((mapRows != 0 || bulletHeight > 0 || explosionFrame > 0 ||
             trophyIndex != 0 || stageProgress != 0) &&
             (mapRows != ball.nextCheckpoint)) {
          crashCheckpoint = mapRows;
        }
      }

      // Each set bit among the low four marks the matching side in touchedSides, and the call ends
      // with -1.
      if (trophyTimer != 0) {
        for (int side = 0; side < 4; side++) {
          if ((trophyTimer & 1 << side) != 0) {
            ball.hitSides[side] = true;
          }
        }
        ball.hitIndex = -1;
        return ball.hitIndex;
      }
      // Flag 8 spends one boost tick on every move that gets past trophyTimer.
      if ((ball.flags & 8) != 0) {
        ball.boostTicks--;
      }
      applyCollisionResult(ball);
      // Each active effect hits its target once; the effect at lastTrackIndex counts as a bounce
      // without a new hit, and a target equal to lastSegment is skipped.
      if (bottomContacts > 0) {
        boolean bounced = false;
        for (int i = 0; i < effectCount; i++) {
          if (activeFlags[i]) {
            if (i == ball.lastTrackIndex) {
              bounced = true;
            }
            else if (ball.hitIndex2 != effects[i].unitIndex) {
              bounced = true;
              hitEntity(effects[i].unitIndex, ball, -1, 0);
              ball.bounceOff(effects[i]);
              ball.hitIndex2 = effects[i].unitIndex;
              effects[i].lastTrackIndex = ball.lastBoostIndex;
            }
            ball.inLane = false;
          }
        }
        // With no bullets, a pass where nothing bounced puts the ball back at its entry position.
        if (brickCount == 0) {
          if (!bounced) {
            ball.posX = oldX;
            ball.posY = oldY;
          }
          ball.hitIndex = -1;
          return ball.hitIndex;
        }
      }
      // Edge hits are handled alone only when no stageTimes slot is filled and explosionTimer is not
      // positive; a false from handleEdgeHits restores the entry position.
      if (explosionFrame > 0) {
        boolean edgeOnly = true;
        for (int i = 0; i < 4; i++) {
          if (stageTimes[i] >= 0) {
            edgeOnly = false;
          }
        }
        if (explosionTimer > 0) {
          edgeOnly = false;
        }
        if (edgeOnly) {
          if (!ball.handleEdgeHits(explosionFrame)) {
            ball.posX = oldX;
            ball.posY = oldY;
          }
          ball.hitIndex = -1;
          return ball.hitIndex;
        }
      }
      if (explosionTimer <= 0 && currentStage <= 0) {
        // With flag 0x40, touching any airborne actor zeroes turbo.
        if ((ball.flags & 0x40) != 0) {
          for (int i = 0; i < 4; i++) {
            if (stageTimes[i] >= 0 && enemies[stageTimes[i]].isAirborne()) {
              ball.turbo = 0;
            }
          }
        }
        int lastHit = ball.hitIndex;
        int swap;
        // reorder the corner hits to the ball's current orientation
        switch (ball.getQuadrant()) {
        // Quadrant 1 swaps 0 with 3 and 1 with 2, quadrant 2 swaps 0 with 2 and 1 with 3, quadrant
        // 4 swaps 0 with 1 and 2 with 3; others keep the order.
        case 1:
          swap = stageTimes[0];
          stageTimes[0] = stageTimes[3];
          stageTimes[3] = swap;
          swap = stageTimes[1];
          stageTimes[1] = stageTimes[2];
          stageTimes[2] = swap;
          break;
        case 2:
          swap = stageTimes[0];
          stageTimes[0] = stageTimes[2];
          stageTimes[2] = swap;
          swap = stageTimes[1];
          stageTimes[1] = stageTimes[3];
          stageTimes[3] = swap;
          break;
        case 4:
          swap = stageTimes[0];
          stageTimes[0] = stageTimes[1];
          stageTimes[1] = swap;
          swap = stageTimes[3];
          stageTimes[3] = stageTimes[2];
          stageTimes[2] = swap;
          break;
        default:
          break;
        }
        // When slots 1 and 2 are both hit, slot 0 is dropped.
        if (stageTimes[1] >= 0 && stageTimes[2] >= 0) {
          stageTimes[0] = -1;
        }
        // Later duplicates are cleared, so each actor gets hitEntity at most once per call.
        for (int i = 0; i < 3; i++) {
          if (stageTimes[i] != -1) {
            for (int j = i + 1; j < 4; j++) {
              if (stageTimes[i] == stageTimes[j]) {
                stageTimes[j] = -1;
              }
            }
          }
        }
        // Neighbours of slot 0 whose behaviorParams[0] differs lose onGround.
        if (stageTimes[0] >= 0) {
          if (stageTimes[2] >= 0 && enemies[stageTimes[0]].behaviorParams[0] != enemies[stageTimes[2]].behaviorParams[0]) {
            enemies[stageTimes[2]].onGround = false;
          }
          if (stageTimes[1] >= 0 && enemies[stageTimes[0]].behaviorParams[0] != enemies[stageTimes[1]].behaviorParams[0]) {
            enemies[stageTimes[1]].onGround = false;
          }
        }
        // lastHit ends as the highest filled slot's actor, or the old turnCooldown when none is
        // filled.
        for (int i = 0; i < 4; i++) {
          if (stageTimes[i] >= 0) {
            int target = stageTimes[i];
            hitEntity(target, ball, -1, 0);
            ball.spinTimer = 5;
            lastHit = target;
          }
        }
        // When settling was requested, the hit actor becomes turnCooldown and drives
        // bounceOffSurface with lastCheckpoint, which is reset to -1 on entry.
        if (settle) {
          ball.hitIndex = lastHit;
          ball.bounceOffSurface(ball.lastCheckpoint, 2560, 2560, lastHit);
          return lastHit;
        }
        ball.inLane = false;
        return -1;
      }
      // Crash bounce, using the checkpoint recorded during bisection, or 0 if none was recorded.
      ball.bounceOffSurface(crashCheckpoint, 2560, 2560, -1);
      ball.hitIndex = -1;
      return ball.hitIndex;
    }

    /**
     * Decides whether slideAndCollide bisects. Balls without flag 1 or 8 always settle, as do
     * flagged balls still reporting any contact value. Otherwise settling happens only when
     * applyCollisionResult leaves an airborne actor in stageTimes, which also zeroes boostTicks under
     * flag 8; applyCollisionResult then runs a second time in slideAndCollide.
     */
    private static boolean hasActiveContacts(Vehicle ball) {
      boolean boost = false;

      if ((ball.flags & 9) == 0) {
        boost = true;
      }
      else {
        if ((highScoreCount == 0) && (stageProgress == 0) && (bulletHeight <= 0) &&
            (explosionFrame <= 0) && (trophyIndex == 0) && (bottomContacts == 0)) {
          applyCollisionResult(ball);
          boolean airborne = false;
          for (int i = 0; i < 4; i++) {
            if (stageTimes[i] >= 0 && enemies[stageTimes[i]].isAirborne()) {
              airborne = true;
              break;
            }
          }
          if (airborne) {
            if ((ball.flags & 8) != 0) {
              ball.boostTicks = 0;
            }
            boost = true;
          } else {
            boost = false;
          }
        } else {
          boost = true;
        }
      }
      return boost;
    }

    /*
     * A full-screen MIDP canvas runs its own thread, driving a racing game through a loop of 50 ms
     * frames. Each frame dispatches on `cutsceneFrame` in updateFrame, then repaints, then services sound. All
     * game data lives in static fields shared by every method. The collision pass follows a fixed
     * order. resetCollisionState must first fill the corner arrays with -1. processCollisions then
     * gathers contact masks and per-corner unit indices and snapshots them into the saved arrays.
     * applyCollisionResult merges those saved corners into one result. Other helpers keep the
     * persistent `statValues` totals and run the queue of pickup items shown on the HUD.
     */

    /**
     * Builds this frame's contact mask by OR-ing together the results of the extra layers, the
     * main tile map, zones, corners, cells and the car's edge flags, then snapshots everything
     * into the saved fields.
     */
    private static void processCollisions(Vehicle car, int offsetX, int offsetY) {
        bonusCount = 0;
        brickCount = 0;
        actorContacts = 0;
        trophyCount = 0;
        mapLoaded = false;
        // A non-zero forced mask skips all other checks; it is remembered in trophyTimer,
        // and the saved arrays keep their earlier contents.
        trophyIndex = collisionMask(car);
        if (trophyIndex != 0) {
            trophyTimer = trophyIndex;
            return;
        }
        // A car with `noClip` set skips every map lookup, but its edge flags below still count.
        if (!car.noClip) {
            // contacts with each extra tile layer
            if (layerTiles != null) {
                for (int index = 0; index < layerTiles.length; index++) {
                    // Each layer is tested at the car offset shifted by that layer's entries 13
                    // and 14 in `levelEnemies`, so a layer can sit offset from the main map.
                    playerLevels[index] = findTileContacts(car, offsetX - levelEnemies[index][13], offsetY - levelEnemies[index][14], layerTiles[index]);
                    // Returning here leaves `bonusCount` holding only the layers tested so far
                    // and takes no snapshot, so the saved values from the last contact frame stay
                    // in force.
                    if (playerLevels[index] == 0 && mapLoaded) {
                        return;
                    }
                    mapLoaded = false;
                    if (playerLevels[index] > 0) {
                        for (int corner = 0; corner < 4; ++corner) {
                            highScoreTable[index][corner] = stageScores[corner];
                            if (stageScores[corner] >= 0) {
                                // Each unit touched at a corner gets its `onGround` copied from
                                // its `blocked` value.
                                enemies[stageScores[corner]].onGround = enemies[stageScores[corner]].blocked;
                            }
                        }
                    } else {
                        for (int corner = 0; corner < 4; ++corner) {
                            // Corners are reset to -1 on a miss so that indices from an earlier
                            // frame are not carried into the snapshot.
                            highScoreTable[index][corner] = -1;
                        }
                    }
                    bonusCount |= playerLevels[index];
                }
            }
            brickCount = findTileContacts(car, offsetX, offsetY, entityMap);
            if (brickCount > 0) {
                for (int index = 0; index < 4; ++index) {
                    playerScores[index] = stageScores[index];
                    if (stageScores[index] >= 0) {
                        enemies[stageScores[index]].onGround = enemies[stageScores[index]].blocked;
                    }
                }
            } else {
                for (int index = 0; index < 4; ++index) {
                    playerScores[index] = -1;
                }
            }
            bonusCount |= brickCount;
            findZoneContacts(car, offsetX, offsetY);
            bonusCount |= highScoreCount;
            findCornerContacts(car, offsetX, offsetY);
            bonusCount |= bulletHeight;
            markNearbyTargets(car);
            stageProgress = cellMask(car);
            bonusCount |= stageProgress;
        }
        actorContacts = car.getEdgeFlags();
        bonusCount |= actorContacts;
        // keep a copy of this frame's contacts
        if (bonusCount != 0 || explosionTimer > 0 || stageCount > 0 || trophyCount != 0 || trophyIndex != 0) {
            mapRows = bonusCount;
            for (int index = 0; index < 4; ++index) {
                playerLives[index] = playerScores[index];
                bestTimes[index] = bestScores[index];
                bestStages[index] = bestCombos[index];
            }
            bottomContacts = explosionTimer;
            // Only the first `ballCount` flags are copied; both arrays hold 10 entries, so
            // `ballCount` must not exceed 10.
            for (int index = 0; index < ballCount; ++index) {
                stageCleared[index] = stageUnlocked[index];
            }
            if (layerTiles != null) {
                for (int index = 0; index < layerTiles.length; ++index) {
                    for (int corner = 0; corner < 4; ++corner) {
                        highScoreLevels[index][corner] = highScoreTable[index][corner];
                    }
                }
            }
            explosionFrame = actorContacts;
            currentStage = stageProgress;

            if (trophies != null) {
                trophyShown = trophyEarned;
                // Exactly 30 entries are copied, so `trophies` and `activeFlags2` need at least
                // 30 elements whenever `trophies` is set.
                for (int index = 0; index < 30; ++index) {
                    activeFlags2[index] = trophies[index];
                }
            }
            trophyTimer = trophyIndex;
        }
    }

    /**
     * Merges the saved corners with a fixed priority: main map first, then zones, then corners,
     * then each extra layer in order, with any later non-negative entry overriding. For example, a
     * tile of 5, a zone of -1 and a corner of 7 resolve to 7.
     */
    private static void applyCollisionResult(Vehicle car) {
        for (int corner = 0; corner < 4; ++corner) {
            stageTimes[corner] = playerLives[corner];
            if (bestTimes[corner] >= 0) {
                stageTimes[corner] = bestTimes[corner];
            }
            if (bestStages[corner] >= 0) {
                stageTimes[corner] = bestStages[corner];
            }
        }
        if (layerTiles != null) {
            for (int index = 0; index < layerTiles.length; ++index) {
                int[] tiles = highScoreLevels[index];
                for (int corner = 0; corner < 4; ++corner) {
                    if (tiles[corner] >= 0) {
                        stageTimes[corner] = tiles[corner];
                    }
                }
            }
        }
        // `lastCheckpoint` becomes the whole saved mask if any corner resolved to a unit, and -1
        // otherwise.
        car.lastCheckpoint = -1;
        for (int corner = 0; corner < 4; ++corner) {
            if (stageTimes[corner] >= 0) {
                car.lastCheckpoint = mapRows;
            }
        }
    }

    /**
     * Marks every current and saved corner as empty and zeroes the saved mask. The corner arrays
     * must already be allocated, and the layer arrays must have one row per entry of `layerTiles`.
     */
    private static void resetCollisionState() {
        mapRows = 0;
        for (int corner = 0; corner < 4; ++corner) {
            stageTimes[corner] = -1;
            playerLives[corner] = -1;
            playerScores[corner] = -1;
            bestTimes[corner] = -1;
            bestScores[corner] = -1;
            bestStages[corner] = -1;
            bestCombos[corner] = -1;
        }
        if (layerTiles != null) {
            for (int index = 0; index < layerTiles.length; ++index) {
                int[] saved = highScoreLevels[index];
                int[] current = highScoreTable[index];
                for (int corner = 0; corner < 4; ++corner) {
                    saved[corner] = -1;
                    current[corner] = -1;
                }
            }
        }
    }

    static short tileAt(int col, int row, short[][] tiles) {
        // Indexes column first; any cell outside 0 to mapWidth-1 by 0 to mapHeight-1 reads as -1,
        // so callers need no bounds checks of their own.
        return (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) ? (short) -1 : tiles[col][row];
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
                running = false;
            }
        }
    }

    private synchronized void updateFrame() {
        // Caps `lives` at 99 before any state handler runs.
        if (lives > 99) {
            lives = 99;
        }
        if (blinkCounter == 0) {
            elapsedMillis = 0L;
        }
        // `elapsedMillis` restarts with the first frame and grows by the clamped frame delta, so it
        // tracks game time rather than wall time.
        elapsedMillis += frameDelta;
        ++blinkCounter;
        // blink cycle of 500 ms
        int phase = (int) (elapsedMillis % 500L);
        if (phase < 150) {
            fadeAlpha = 0;
        } else if (phase >= 250 && phase < 400) {
            fadeAlpha = -2;
        } else {
            fadeAlpha = -1;
        }
        // pauseGame sets `currentSound` to 5, so the remembered sound restarts on the fifth updated
        // frame after resuming, about 250 ms at full frame rate.
        if (pendingState != -1) {
            currentSound--;
            if (currentSound == 0) {
                SoundManager.play(pendingState, -1);
                pendingState = -1;
            }
        }
        try {
            switch (screenId) {
                // States with no case do nothing on that frame.
                default:
                    break;
                case 0:
                    runLoadStep();
                    break;
                case 16:
                    updateCountdown();
                    break;
                case 17:
                    updateTick();
                    break;
                case 2:
                    updateSplash();
                    break;
                case 15:
                    updateScroll2();
                    break;
                case 26:
                    updateWorldSelect();
                    break;
                case 18:
                    updateWorld();
                    break;
                case 27:
                    updateMessageQueue();
                    break;
                case 31:
                    requestExit();
                    break;
                case 3:
                    updateLoading();
                    break;
                case 30:
                    restart();
                    break;
                case 21:
                    checkRecords();
                    break;
                case 24:
                    updateFade();
                    break;
                case 20:
                    updateScoreTimer();
                    break;
                case 13:
                    updateIntroState();
                    break;
                case 6:
                    handleListInput();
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
                    updateShop();
                    break;
            }
            // While a fade runs, it shortens by 40 each frame and key presses are dropped. An
            // exception from a state handler skips this step and ends the frame's update without a
            // trace.
            if (columnCount > 0) {
                columnCount -= 40;
                viewY = -1;
            }
        } catch (Exception ex) {
        }
    }

    private static void resetStats() {
        actionCount = 0;
        shakeX = 0;
        shakeTimer = 0;
        frameTime = 0L;
        flashColor = 0;
        flashTimer = 0;
        fadeLevel = 0;
        fadeTarget = 0;
        fadeStep = 0;
    }

    private static void initRecords() {
        // Zeroes all 57 slots, then sets four fixed starting values in each of eight groups of
        // five starting at index 17. Offset 21 of each group stays zero. For example, group 7 sets
        // indices 52 and 54 to one value and 53 and 55 to the other, and the last group ends at
        // index 56.
        for (int i = 0; i < 57; i++) {
            statValues[i] = 0L;
        }
        for (int iv = 0; iv < 8; iv += 1) {
            statValues[17 + 5 * iv] = 360000000L;
            statValues[19 + 5 * iv] = 360000000L;
            statValues[18 + 5 * iv] = 999999L;
            statValues[20 + 5 * iv] = 999999L;
        }
    }

    private static void resetTimers() {
        survivalTime = 0L;
        messageId = 0;
        messageTimer = 0;
        levelStartTime = 0L;
    }

    private static void updateStats() {
        // Adds the finished race into the lifetime totals in `statValues`.
        statValues[13] += (long) shakeX;
        // time rounded up to whole seconds
        statValues[2] += (frameTime + 999L) / 1000L * 1000L;
        statValues[12] += (long) flashColor;
        statValues[1] += (long) flashTimer;

        // A completed race is counted only in state 17. Each listed mode then bumps the shared
        // `previousTheme` and raises its own best-streak slot. The streak is never reset here.
        if (screenId == 17) {
            statValues[0] += 1L;

            if (gameMode == 5) {
                previousTheme++;
                if (previousTheme > statValues[8]) {
                    statValues[8] = previousTheme;
                }
            }

            if (gameMode == 0) {
                previousTheme++;
                if (previousTheme > statValues[6]) {
                    statValues[6] = previousTheme;
                }
            }

            if (gameMode == 1) {
                previousTheme++;
                if (previousTheme > statValues[4]) {
                    statValues[4] = previousTheme;
                }
            }

            if (gameMode == 3) {
                previousTheme++;
                if (previousTheme > statValues[7]) {
                    statValues[7] = previousTheme;
                }
            }

            if (gameMode == 8) {
                previousTheme++;
                if (previousTheme > statValues[11]) {
                    statValues[11] = previousTheme;
                }
            }

            if (gameMode == 4) {
                previousTheme++;
                if (previousTheme > statValues[10]) {
                    statValues[10] = previousTheme;
                }
            }

            if (gameMode == 6) {
                previousTheme++;
                if (previousTheme > statValues[9]) {
                    statValues[9] = previousTheme;
                }
            }
        }

        // Mode 9 also builds running survival totals, using the same rounding up to whole seconds;
        // bonus time grows only while `gameOver` is set.
        if (gameMode == 9) {
            survivalTime += (frameTime + 999L) / 1000L * 1000L;
            messageId += shakeX;
            messageTimer += flashColor;
            if (gameOver) {
                levelStartTime += (frameTime + 999L) / 1000L * 1000L;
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
        upsellState = jukeboxStatus(upsellSelection);
        setGameState(0);
        do {
            if (interrupted) {
                break;
            }
            loopTime = System.currentTimeMillis();
            frameDelta = loopTime - lastLoopTime;
            // The delta is capped at 50 ms, and a negative delta from the clock stepping back also
            // becomes 50, so a stall or resume never causes one huge time step.
            if (frameDelta > 50L || frameDelta < 0L) {
                frameDelta = 50L;
            }
            lastLoopTime = loopTime;
            Thread.yield();
            // While paused, the loop only sleeps and skips updating, drawing and sound.
            if (suspended) {
                try {
                    Thread.sleep(33L);
                    continue;
                } catch (Exception ex) {
                }
                continue;
            }
            if (fullVersionUrl != null) {
                stopJukebox();
                fullVersionUrl = null;
            }
            processKeys();
            frameDone = false;
            updateFrame();
            frameDone = true;
            if (!interrupted) {
                repaint();
                serviceRepaints();
                applyKeyReleases();
                SoundManager.update();
            }
            // In states 13 and 1 the frame is not padded, so those states run as fast as the loop
            // allows.
            boolean flag = true;
            if (screenId == 13 || screenId == 1) {
                flag = false;
            }
            if (flag) {
                // wait out the rest of the 50 ms frame
                try {
                    // Yields until 50 ms have passed since `loopTime`; the loop also ends if the
                    // clock moves backwards.
                    for (long l1 = System.currentTimeMillis(); l1 - loopTime < 50L && l1 >= loopTime; l1 = System.currentTimeMillis()) {
                        Thread.yield();
                    }

                } catch (Exception ex1) {
                }
            }
        } while (true);
        // Runs only after `interrupted` is set: sound stops, resources are released and the midlet is
        // destroyed.
        SoundManager.stopAll();
        releaseResources();
        GloftBLB2.midlet.destroyApp(true);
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
        suspended = true;
        viewY = -1;
        int channel = SoundManager.getChannel();
        if (pendingState == -1 && SoundManager.isReady(channel)) {
            pendingState = SoundManager.queuedSound[channel];
            // Only these sound ids or the current music are remembered for replay; anything else
            // is dropped.
            if (pendingState == 14 || pendingState == 13 || pendingState == 12 || pendingState == paddleTargetX) {
                currentSound = 5;
            } else {
                pendingState = -1;
            }
        }
        SoundManager.stopAll();
        resetKeys();
        switch (screenId) {
            default:
                return;

            case 3:
            case 24:
                // In states 3 and 24, a list panel whose delay has run out gets panel action 2.
                if (isListPanel(bufferA) && dragTarget <= 0) {
                    rightSoftKey = 2;
                }
                break;

            case 14:
                if (canContinue()) {
                    hoverSlot = 2;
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
        viewY = -1;
        suspended = false;
        // `lastLoopTime` is stale after a pause, so the first delta after resuming is clamped to
        // 50 ms by the loop.
        resumeTime = System.currentTimeMillis();
    }

    private static void initGame() {
        timeLimit = 90000L;
        // Lost balls cost lives from the start; only the cheat key in updateGame clears this.
        paddleWidth = 1;
        // The cap Vehicle.move puts on a ball's speed: the speed each ball in flight is given
        // every frame, so a paddle hit can angle the ball.
        maxSpeed = randomSpeed();
        activeSprite = 0;
        elapsedTime = 0L;
        SpriteSet.loadAll();
        interrupted = false;
        // `screenId` starts at -1, which updateFrame treats as a state with no handler, until run
        // sets the first real state.
        screenId = -1;
        suspended = false;
        frameDone = true;
        blinkCounter = 0;
        footerColor = 0;
        loadState = 0;
        diveSpawnTypes = new int[2];
        stageUnlocked = new boolean[10];
        stageCleared = new boolean[10];
        statValues = new long[57];
        // Eleven world progress slots, all zero except index 8, which starts at 1.
        charWidths = new short[] {
                0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0
        };
        // Fields set at class load only, which a second launch in the same session does not repeat:
        // the boot shows the splash at menuMode 0, a play is used once fullVersionRequested is
        // false, and the logo panel starts from menuBoxY, which the map sets.
        menuMode = 0;
        fullVersionRequested = false;
        menuBoxY = 0;
    }

    private static void initHud() {
        if (itemQueue == null) {
            // The queue is allocated once and then cleared on every later call.
            itemQueue = new int[itemQueueSize];
        }
        for (int i = 0; i < itemQueueSize; i++) {
            itemQueue[i] = 0;
        }
        itemHudX = 148;
        itemTimeLeft = 0L;
        itemActive = false;
        queueShifted = false;
        itemHudShown = true;
        itemIconVisible = false;
        // Mode 5 hides the item HUD for the whole race.
        if (gameMode == 5) {
            itemHudShown = false;
        }
    }

    private static void updateHudAction() {
        // This mask covers every flag the switch below sets (2, 4, 8, 512, 8192), so only the flag
        // of the new front item is left on car 0.
        players[0].flags &= ~Car.FLAG_ANY_EFFECT;
        // The item in slot 0 is activated with a full timer.
        if (itemQueue[0] > 0) {
            itemTimeLeft = itemDuration;
        }
        queueShifted = false;
        switch (itemQueue[0]) {
            // An unknown item changes nothing more and leaves `itemActive` as it was.
            default:
                return;

            case 11:
                players[0].setFlag(Car.FLAG_BLOCK);
                players[0].sSlick.setAnim((byte) 6);
                break;

            case 15:
                useSpecialItem();
                players[0].setFlag(Car.FLAG_HEART);
                break;

            case 9:
                itemActive = true;
                players[0].setFlag(Car.FLAG_HEALTH);
                players[0].sHitBlock.setAnim((byte) 0);
                return;

            case 20:
                players[0].setFlag(Car.FLAG_NITRO);
                players[0].state = 6;
                players[0].sBoost.setAnim((byte) 2);
                break;

            case 13:
                itemActive = true;
                slideSpeed = 0;
                players[0].setFlag(Car.FLAG_SPEED);
                players[0].sHealth.setAnim((byte) 0);
                return;
        }
        // Items 11, 15 and 20 reach this line; items 9 and 13 set `itemActive` themselves and
        // return.
        itemActive = true;
    }

    /**
     * Drops the front item by shifting the queue left one place and zeroing the last slot.
     * `queueShifted` blocks a second shift until updateHudAction clears it.
     */
    static void clearHudQueue() {
        itemTimeLeft = 0L;
        if (!queueShifted && !itemActive) {
            queueShifted = true;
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
            queueMessage(itemHudX, 4, 26, 26, 6, null);
            queueMessage(itemHudX - 16, 4, 14, 14, 7, null);
        }
        return true;
    }

    /**
     * Counts the active item down by the frame delta while a race runs, chooses the soft-key state
     * and sets the blink flag that drawItemHud reads.
     */
    private static void updateHudTimer() {
        itemIconVisible = false;
        if (itemTimeLeft > 0L && levelCleared) {
            if (itemQueue[0] > 0) {
                counterA = 516;
                itemTimeLeft -= frameDelta;
            } else {
                itemTimeLeft = 0L;
            }
        } else {
            // With no timer running, the soft key depends on whether a next item waits and whether
            // items are locked, and slot 0 is emptied unless an item is still active.
            counterA = itemQueue[1] <= 0 || bonusActive ? 3 : 507;
            if (!itemActive) {
                itemQueue[0] = 0;
            }
        }
        // The icon shows steadily while more than 5 s remain and flashes in the last 5 s, shown in
        // the first half of each second. For example, timer 3000 with loopTime % 1000 = 700
        // hides it.
        if (itemTimeLeft > 5000L || loopTime % 1000L < 500L) {
            itemIconVisible = true;
        }
        return;
    }

    private static void drawItemHud(Graphics graphics) {
        if (!itemHudShown) {
            return;
        }
        // Draws five boxes: a 26-pixel front box at `itemHudX` and 14-pixel boxes stepping 16
        // pixels left. Slots beyond the queue length are drawn as empty fill, and colors come from
        // the course's theme row.
        graphics.setClip(0, 0, 240, 320);
        sprites[64].setFrame(levelItems[arrowOffset][4]);
        for (int i = 0; i < 5; i++) {
            if (i < itemQueue.length) {
                if (i == 0) {
                    graphics.setColor(levelBricks[levelItems[arrowOffset][4]][0]);
                    graphics.drawRect(itemHudX, 4, 25, 25);
                    graphics.setColor(levelBricks[levelItems[arrowOffset][4]][1]);
                    graphics.fillRect(itemHudX + 1, 5, 24, 24);
                    if (itemQueue[0] > 0) {
                        if (itemIconVisible) {
                            sprites[15].drawFrame(graphics, itemQueue[i] - 1, itemHudX + 14, 4, 0);
                        }
                    } else if (itemQueue[1] > 0) {
                        if (itemIconVisible) {
                            sprites[2].drawText("5", itemHudX + 13, 17, 3);
                        }
                    }
                    if (itemTimeLeft > 0L) {
                        // The argument is the percentage of time used; for example, duration 8000
                        // with 2000 left gives 75. `itemDuration` must be non-zero here.
                        drawTimerBar((int) ((itemDuration - itemTimeLeft) * 100L / itemDuration), graphics);
                    }
                } else {
                    graphics.setColor(levelBricks[levelItems[arrowOffset][4]][0]);
                    graphics.drawRect(itemHudX - 16 * i, 4, 13, 13);
                    graphics.setColor(levelBricks[levelItems[arrowOffset][4]][1]);
                    graphics.fillRect(itemHudX - 16 * i + 1, 5, 12, 12);
                    if (itemQueue[i] > 0) {
                        sprites[16].drawFrame(graphics, itemQueue[i] - 1, itemHudX - 16 * i, 4, 0);
                    }
                }
            } else {
                graphics.setColor(levelBricks[levelItems[arrowOffset][4]][1]);
                graphics.fillRect(itemHudX - 16 * i + 1, 5, 12, 12);
            }
        }

    }

    // covers the item box border clockwise as the percentage grows
    private static void drawTimerBar(int i, Graphics graphics) {
        // The lines use the fill color, hiding the remaining border. At 0 all four sides are
        // hidden, and each 25 percent frees one more side. For example, at 30 the top is fully
        // visible and the right side is hidden from y 9 down to 29.
        graphics.setColor(levelBricks[levelItems[arrowOffset][4]][1]);
        if (i < 25) {
            graphics.drawLine(itemHudX + i, 4, itemHudX + 25, 4);
            graphics.drawLine(itemHudX + 25, 4, itemHudX + 25, 29);
            graphics.drawLine(itemHudX, 29, itemHudX + 25, 29);
            graphics.drawLine(itemHudX, 4, itemHudX, 29);
        } else {
            if (i < 50) {
                graphics.drawLine(itemHudX + 25, 4 + (i - 25), itemHudX + 25, 29);
                graphics.drawLine(itemHudX, 29, itemHudX + 25, 29);
                graphics.drawLine(itemHudX, 4, itemHudX, 29);
            } else {
                if (i < 75) {
                    graphics.drawLine(itemHudX, 29, itemHudX + 25 - i + 50, 29);
                    graphics.drawLine(itemHudX, 4, itemHudX, 29);
                } else {
                    graphics.drawLine(itemHudX, 4, itemHudX, 29 - i + 75);
                }
            }
        }
    }

    /*
     * Runs one level of a ball-and-paddle game: it moves the balls and resolves their paddle and floor
     * contacts, damages map units, and builds a fresh level. All state lives in static fields, so
     * every method reads and writes the same arrays and counters. Ball, item and unit arrays are
     * packed: the first `ballCount` or `effectCount` slots hold live objects, and a removal moves the
     * last entry into the freed slot. Damage flows from `floodTiles` or a ball hit into `hitEntity`,
     * which can spawn missiles, bonuses and effects and can fire switch groups through
     * `activateGroup`. `startLevel` must run before the per-frame updates, because it allocates the
     * arrays they use.
     */
    /**
     * Canvas whose game state is all static, so the update and setup methods reach it without an
     * instance.
     */

    // Per-frame update of all balls: movement, paddle hits, floor bounce and loss.
    private static void updateBalls() {
        int ballI;
        // Keeps the peak ball count of the level in `statValues[3]`.
        if (ballCount > statValues[3]) {
            statValues[3] = ballCount;
        }
        if (balls[0] != null) {
            // While frozen, the freeze time is only reduced. Once it is used up, for example 40
            // minus a 50 ms frame gives -10, later frames reset any ball whose size differs from
            // 3072 or whose status has any 0x77 bit set, except in mode 4.
            if (gameOverTime > 0L) {
                gameOverTime -= frameTime;
            } else if (gameMode != 4) {
                for (ballI = 0; ballI < ballCount; ++ballI) {
                    if (balls[ballI].size != 3072 || (balls[ballI].flags & 0x77) != 0)
                        balls[ballI].resetSize();
                }
            }
        }

        // Starts from 30 each frame. With a sticky main paddle, each locked ball takes one slot,
        // so two locked balls leave 28.
        freeSlots = 30;
        if ((players[0].flags & Car.FLAG_BLOCK) != 0) {
            for (ballI = 0; ballI < ballCount; ++ballI) {
                if (balls[ballI].carried) {
                    --freeSlots;
                }
            }
        }

        for (ballI = 0; ballI < ballCount; ++ballI) {
            // Cleared before moving, so the contact flags read below can never carry over from an
            // earlier frame.
            for (int cellIndex = 0; cellIndex < 4; ++cellIndex) {
                balls[ballI].hitSides[cellIndex] = false;
            }

            // Balls held by a paddle are skipped entirely: they are not moved, collided, bounced
            // or lost.
            if (!balls[ballI].carried) {
                balls[ballI].move(ballI);
                slideAndCollide(balls[ballI]);

                // The position after collision becomes the start point for the next frame's
                // movement.
                balls[ballI].nextCheckpoint = balls[ballI].lastCheckpoint;
                balls[ballI].startX = balls[ballI].posX;
                balls[ballI].startY = balls[ballI].posY;
                balls[ballI].updateAnimation(ballI);
                balls[ballI].drawFrame();

                // Only the first two sides can be paddles
                for (int side = 0; side < 2; ++side) {
                    if (balls[ballI].hitSides[side]) {
                        // The launch value comes from the ball's offset from the paddle centre.
                        // For an offset of 1000, speed 100 and paddle width 4000, it is
                        // 1000*2*100/4000 = 50. When `launchFrom` refuses, the paddle gets no hit
                        // reaction.
                        if (players[side].isPlayer) {
                            if (!balls[ballI].launchFrom(players[side],
                                    (balls[ballI].posX - players[side].posX) * 2 * balls[ballI].speed / players[side].width, false)) {
                                continue;
                            }
                            players[side].hitPending = true;
                            players[side].liftOffset = 3;
                            players[side].liftStep = -1;
                        } else {
                            // Toggled, and the decay rate reloaded, on every contact with a
                            // non-rival paddle, even when the ball then turns out to be below it.
                            alternate = !alternate;
                            decayRate = speedSteps[hintTimer2];

                            // Ball is below the paddle
                            if (balls[ballI].posY - balls[ballI].halfSize > players[side].posY) {
                                // A ball already past the paddle has its horizontal direction
                                // reversed only once, on its first downward contact; `homing`
                                // stops a repeat, and the ball is not bounced.
                                if (!balls[ballI].homing && balls[ballI].velY > 0) {
                                    balls[ballI].homing = true;
                                    balls[ballI].velX = -balls[ballI].velX;
                                }
                                continue;
                            }

                            // Catching paddle holds the ball
                            if ((players[side].flags & Car.FLAG_BLOCK) != 0 && players[side].slickTimer <= 0L
                                    && languageIndex < musicVolume && (keyState & 0x800) == 0) {
                                players[side].hitPending = true;
                                players[side].liftOffset = -3;
                                players[side].liftStep = 1;
                                languageIndex++;
                                balls[ballI].velX = balls[ballI].posX - players[side].posX;
                                balls[ballI].velY = 0;
                                balls[ballI].carried = true;
                                balls[ballI].carrier = players[side];
                                continue;
                            }

                            // Normal bounce; clearing `homing` lets a later pass below the paddle
                            // reverse the ball again.
                            balls[ballI].homing = false;
                            if (!balls[ballI].launchFrom(players[side],
                                    (balls[ballI].posX - players[side].posX) * 2 * balls[ballI].speed / players[side].width, true)) {
                                continue;
                            }
                            // A drifting ball that lands more than a quarter width off centre
                            // loses half its sideways speed. With width 4000, an offset of 1200 is
                            // past the 1000 limit.
                            if (balls[ballI].drifting
                                    && Math.abs(balls[ballI].posX - players[side].posX) > players[side].width / 4) {
                                balls[ballI].velX /= 2;
                            }
                            players[side].hitPending = true;
                            players[side].liftOffset = -3;
                            players[side].liftStep = 1;
                        }
                    }
                }

                // Floor bounce while bounces remain
                if (bounceCount > 0
                        && balls[ballI].velY > 0
                        && balls[ballI].posY + balls[ballI].halfSize > 1164 << 6) {
                    balls[ballI].velY = -balls[ballI].velY;
                    balls[ballI].posY = (1164 << 6) - balls[ballI].halfSize;
                    if (bounceCount < 4)
                        bounceCount--;

                    balls[ballI].wakeUp();
                    balls[ballI].hitIndex = 1007;
                }

                // Ball has fallen out of the playfield
                if (balls[ballI].posY - balls[ballI].halfSize > 1280 << 6) {
                    // Swap-remove: the last ball fills this slot, and `ballI` is stepped back so
                    // that ball is processed in this same loop. Losing the last ball adds a death
                    // and sets end flag 2 instead.
                    if (gameMode == 5) {
                        ballCount--;
                        actionCount++;
                        if (ballCount > 0) {
                            balls[ballI] = balls[ballCount];
                            ballI--;
                        } else {
                            deathCount++;
                            dirtyFlags2 |= 2;
                        }
                        balls[ballCount] = null;
                    } else {
                        // Outside mode 5, the update returns at once when the count reaches zero,
                        // so no other ball is handled this frame.
                        ballCount--;
                        actionCount++;
                        if (ballCount <= 0) {
                            if (musicId > 0) {
                                return;
                            }
                            return;
                        }
                        balls[ballI] = balls[ballCount];
                        balls[ballCount] = null;
                        ballI--;
                    }
                }
            }
        }
    }

    /**
     * Restores the standard size, with `halfSize` at half of 3072, for the first `min(ballCount,
     * difficulty)` balls. With 5 balls and a limit of 3, only slots 0 to 2 change.
     */
    static void resetBallSizes() {
        int count = ballCount < difficulty ? ballCount : difficulty;

        for (int i = 0; i < count; ++i) {
            balls[i].size = 3072;
            balls[i].halfSize = 1536;
        }
    }

    /**
     * Updates the `effects` array. Each item whose unit has waited more than 6 ticks is removed; the
     * others are collided and their positions recorded. Every item's unit slot must be non-null
     * here.
     */
    private static void updateEnemies() {
        for (int i = 0; i < effectCount; ++i) {
            // Boost indices are cleared for every item before any item moves, so no item sees a
            // value from the previous frame.
            effects[i].lastBoostIndex = -1;
        }

        for (int i = 0; i < effectCount; ++i) {
            if (enemies[effects[i].unitIndex].waitTicks > 6) {
                removeEnemy(i);
                // The last item was moved into this slot, so check it again
                if (i < effectCount)
                    i--;
            } else {
                effects[i].spawnDust();
                effects[i].hitIndex2 = -1;
                effects[i].hitIndex = -1;
                // Refreshed every frame, because swap-removal can move an item to a new index.
                effects[i].slotIndex = i;
                slideAndCollide(effects[i]);
                effects[i].startX = effects[i].posX;
                effects[i].startY = effects[i].posY;
            }
        }
    }

    private static void removeEnemy(int index) {
        // Dust appears at the item's top-left corner, its centre minus `halfSize` on each axis.
        spawnParticle((short) 53, 0, 0, effects[index].posX - effects[index].halfSize, effects[index].posY -
                effects[index].halfSize);

        enemies[effects[index].unitIndex] = null;
        effects[index] = null;

        // Swap-remove. With 4 items and index 1 removed, the count becomes 3, `Items[1]` takes
        // `Items[3]`, and slot 3 is cleared. Removing the last item moves nothing.
        --effectCount;
        if (index < effectCount) {
            effects[index] = effects[effectCount];
            effects[effectCount] = null;
        }
    }

    // Hits every distinct entity bordering the unit's cell rectangle once.
    static int floodTiles(int itemIndex, short map[][]) {
        if (enemies[itemIndex] == null) {
            return -1;
        }
        if (enemies[itemIndex].behaviorParams[0] == 2) {
            if (enemies[itemIndex].delay > 0) {
                return -1;
            }
            enemies[itemIndex].delay = 0;
            int left = enemies[itemIndex].cellX;
            int top = enemies[itemIndex].cellY;
            int width = enemies[itemIndex].cellWidth;
            int height = enemies[itemIndex].cellHeight;
            // Ids already hit in this call, with -1 marking a free slot, so a unit touching
            // several border cells takes damage once.
            int[] hitIds = new int[20];
            for (int i = 0; i < hitIds.length; i++) {
                hitIds[i] = -1;
            }
            // Runs from one column left of the unit to one column right of it, so the diagonal
            // corner cells of the rows above and below are included.
            for (int col = left - 1; col <= left + width; col++) {
                if (col >= 0 && col < map.length) {
                    if (top - 1 >= 0 && top - 1 < map[0].length && map[col][top - 1] > -1) {
                        short id = map[col][top - 1];
                        boolean seen = false;
                        for (int i = 0; i < hitIds.length; i++) {
                            if (id == hitIds[i]) {
                                seen = true;
                            }
                        }
                        if (!seen) {
                            for (int i = 0; i < hitIds.length; i++) {
                                if (hitIds[i] == -1) {
                                    hitIds[i] = id;
                                    break;
                                }
                            }
                            hitEntity(id, null, 30, 2);
                        }
                    }
                    if (top + height >= 0 && top + height < map[0].length && map[col][top + height] > -1) {
                        short id = map[col][top + height];
                        boolean seen = false;
                        for (int i = 0; i < hitIds.length; i++) {
                            if (id == hitIds[i]) {
                                seen = true;
                            }
                        }
                        if (!seen) {
                            for (int i = 0; i < hitIds.length; i++) {
                                if (hitIds[i] == -1) {
                                    hitIds[i] = id;
                                    break;
                                }
                            }
                            hitEntity(id, null, 30, 2);
                        }
                    }
                }
            }
            // Covers only the unit's own rows, because the corners were handled by the row pass
            // above.
            for (int row = top; row < top + height; row++) {
                if (row >= 0 && row < map[0].length) {
                    if (left - 1 >= 0 && left - 1 < map.length && map[left - 1][row] > -1) {
                        short id = map[left - 1][row];
                        boolean seen = false;
                        for (int i = 0; i < hitIds.length; i++) {
                            if (id == hitIds[i]) {
                                seen = true;
                            }
                        }
                        if (!seen) {
                            for (int i = 0; i < hitIds.length; i++) {
                                if (hitIds[i] == -1) {
                                    hitIds[i] = id;
                                    break;
                                }
                            }
                            hitEntity(id, null, 30, 2);
                        }
                    }
                    if (left + width >= 0 && left + width < map.length && map[left + width][row] > -1) {
                        short id = map[left + width][row];
                        boolean seen = false;
                        for (int i = 0; i < hitIds.length; i++) {
                            if (id == hitIds[i]) {
                                seen = true;
                            }
                        }
                        if (!seen) {
                            for (int i = 0; i < hitIds.length; i++) {
                                if (hitIds[i] == -1) {
                                    hitIds[i] = id;
                                    break;
                                }
                            }
                            hitEntity(id, null, 30, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }

    static void hitEntity(int index, Vehicle source, int defaultDamage, int sfxId) {
        // The source's counter is read before any increment below, so spawned missiles get the
        // value it had on entry.
        int sourceHits = source != null
                ? source.bounceCount
                : 0;
        int xs = 0;
        int ys = 0;
        if (index < 0 || enemies[index] == null) {
            return;
        }
        if (source != null) {
            // In mode 0, a ball hit copies the ball's angle into the unit's `visible` field before
            // `onHit` runs.
            if (gameMode == 0) {
                enemies[index].visible = source.angle;
            }
            enemies[index].onHit(source);
        }
        // Units on layer 0 get no offset; the other layers add their scroll offsets, in the units
        // that are shifted by 8 into coordinates.
        if (enemies[index].layerIndex > 0) {
            xs = layerOffsets[enemies[index].layerIndex - 1][13] >> 8;
            ys = layerOffsets[enemies[index].layerIndex - 1][14] >> 8;
        }
        switch (enemies[index].kind) {
            case 10:
            case 11:
                if (source != null) {
                    // A ball hit on kind 10 or 11 counts only when the ball's position, less the
                    // layer offset, is within the unit's boundary. The hit also stamps the unit
                    // with the ball's counter.
                    if (!enemies[index].withinBoundary(source.posX - (xs << 8), source.posY - (ys << 8)))
                        return;
                    enemies[index].hitCount = source.bounceCount;
                    source.bounceCount++;
                } else if (sfxId == 1) {
                    // Without a ball, an sfx-1 hit leaves kinds 10 and 11 with behaviour 16 to 18
                    // untouched.
                    switch (enemies[index].behaviorParams[0]) {
                        case 16:
                        case 17:
                        case 18:
                            return;
                        default:
                            break;
                    }
                }

                // The `break` leaves only the switch, so a missile is spawned and damage still
                // follows. A cell point is cell * 2560 + 1280 across and cell * 2560 + 9984 down;
                // cell (2,3) gives (6400, 17664). Linked units add their own offsets to `cellX` as
                // it stands.
                if (enemies[index].behaviorParams[0] == -1) {
                    if (enemies[index].linkIndex >= 0) {
                        spawnShotGroup(enemies[index].cellX + 1280 + (xs << 8) + enemies[index].offsetX,
                                enemies[index].cellY + 9984 + (ys << 8) + enemies[index].offsetY,
                                levelInfo[difficulty3][8], index, sourceHits);
                        break;
                    }
                    spawnShotGroup(enemies[index].cellX * 2560 + 1280 + (xs << 8),
                            enemies[index].cellY * 2560 + 9984 + (ys << 8),
                            levelInfo[difficulty3][8], index, sourceHits);
                    break;
                }

                // Arms an unarmed unit: behaviour 2 waits 5, a hit without a source waits 1, and a
                // ball hit waits 0.
                if (enemies[index].delay < 0) {
                    enemies[index].delay = enemies[index].behaviorParams[0] == 2
                            ? 5
                            : source == null ? 1 : 0;
                }
                break;
            default:
                break;
        }
        // A damage of -1 asks for the default: 10, raised to 20 by an active damage boost on sfx
        // 1, and replaced by the ball's score when a ball caused the hit.
        if (defaultDamage == -1) {
            defaultDamage = 10;
            if (sfxId == 1 && blinkCounter > 0)
                defaultDamage = 20;

            if (source != null)
                defaultDamage = source.getScore();
        }
        warpActive = true;
        int previousLevel = enemies[index].level;
        int missileType = -1;

        // A switch (behaviour 19) shows its alternate frame before `activateGroup` runs, so it
        // already counts as triggered there. Behaviour 22 only counts waits, and `updateEnemies`
        // removes the linked items once the count passes 6.
        if (enemies[index].behaviorParams[0] == 19) {
            enemies[index].useAltFrame = true;
            activateGroup(enemies[index].layerIndex, enemies[index].linkIndex);
            enemies[index].dirty = true;
        } else if (enemies[index].behaviorParams[0] == 22) {
            enemies[index].waitTicks++;
        } else if (enemies[index].hittable) {
            Unit combatant = enemies[index];
            combatant.level -= defaultDamage;
            // With behaviour parameter 3 at 0, a unit covering fewer than 2 cells is destroyed by
            // any damage.
            if (enemies[index].behaviorParams[3] == 0) {
                if (enemies[index].cellCount() < 2) {
                    enemies[index].level = -1;
                }
            }
        } else if (enemies[index].kind == 12) {
            enemies[index].locked = true;
        }
        if (enemies[index].level <= 0) {
            // Kinds 2 and 3 drop the missile type from column 9; kinds 0, 1 and 4 to 7 drop the
            // type from column 8; other kinds drop none.
            switch (enemies[index].kind) {
                case 0:
                case 1:
                    missileType = levelInfo[difficulty3][8];
                    SoundManager.play(2, 1);
                    break;
                case 2:
                case 3:
                    missileType = levelInfo[difficulty3][9];
                    SoundManager.play(2, 1);
                    break;
                case 4:
                case 5:
                    missileType = levelInfo[difficulty3][8];
                    SoundManager.play(2, 1);
                    break;
                case 6:
                case 7:
                    missileType = levelInfo[difficulty3][8];
                    SoundManager.play(2, 1);
                    break;
                default:
                    break;
            }
            if (missileType >= 0) {
                int x = enemies[index].linkIndex >= 0
                        ? enemies[index].cellX + 1280 + (xs << 8) + enemies[index].offsetX
                        : enemies[index].cellX * 2560 + 1280 + (xs << 8);

                int y = enemies[index].linkIndex >= 0
                        ? enemies[index].cellY + 9984 + (ys << 8) + enemies[index].offsetY
                        : enemies[index].cellY * 2560 + 9984 + (ys << 8);

                spawnShotGroup(x, y, missileType, index, sourceHits);
            }
            // A multi-hit unit with a sprite spends one hit per kill. When none remain, its cell
            // rectangle is refilled with tile (6, 5) on its own layer's map. Any bonus appears at
            // the unit's lower-right cell corner.
            if (enemies[index].behaviorParams[0] == 3
                    && enemies[index].sprite != null) {
                if (enemies[index].effect == null || enemies[index].effect.kind == 0) {
                    spawnShotGroup(enemies[index].cellX * 2560 + 1280 + (xs << 8),
                            enemies[index].cellY * 2560 + 9984 + (ys << 8),
                            levelInfo[difficulty3][8], index, sourceHits);
                    int bonus = enemies[index].consumeHit();

                    if (enemies[index].activeHitSlots <= 0) {
                        enemies[index].level = -1;
                        enemies[index].sprite = null;
                        if (enemies[index].layerIndex == 0) {
                            spawnEntity(enemies[index].cellX, enemies[index].cellY, enemies[index].cellWidth,
                                    enemies[index].cellHeight, findTileIndex(6, 5), entityMap, enemies[index].layerIndex);
                        } else {
                            spawnEntity(enemies[index].cellX, enemies[index].cellY, enemies[index].cellWidth,
                                    enemies[index].cellHeight, findTileIndex(6, 5),
                                    layerTiles[enemies[index].layerIndex - 1], enemies[index].layerIndex);
                        }
                    }

                    if (bonus > 0) {
                        spawnMissileAt(bonus, enemies[index].cellX * 2560 + 1280 + 1280,
                                (enemies[index].cellY + 1) * 2560 + 9984, xs, ys, true);
                    }
                }
                // Still has hits left, so it stays alive
                if (enemies[index].activeHitSlots > 0) {
                    enemies[index].level = previousLevel;
                    enemies[index].delay = -1;
                }
            }

            // Marks the unit for destruction with delay 0, and stamps it with the ball's counter
            // so the hit order is kept.
            if (enemies[index].level <= 0 && enemies[index].delay < 0) {
                enemies[index].delay = 0;
                if (source != null) {
                    enemies[index].hitCount = source.bounceCount;
                    source.bounceCount++;
                }
            }
        } else {
            enemies[index].upgrade();
        }
        // An effect is added only when the unit's type defines one in column 12 and no live effect
        // exists. `*` and `+` bind before `<<`, so cell (2,3) gives (25 << 8, 69 << 8) = (6400,
        // 17664), the same point used for missiles.
        if (index >= 0 && enemies[index] != null && unitTypes[enemies[index].typeIndex][12] >= 0
                && (enemies[index].effect == null || enemies[index].effect.kind == 0)) {
            enemies[index].effect = new Actor((byte) 1, 0, 0,
                    new int[]{unitTypes[enemies[index].typeIndex][13], 0, 0},
                    (short) (byte) (67 + (byte) unitTypes[enemies[index].typeIndex][8]));
            enemies[index].effect.setPosition(enemies[index].cellX * 10 + 5 << 8, enemies[index].cellY * 10 + 39 << 8);
        }
        warpActive = true;
    }

    // Once every switch of a group is triggered, the whole group fires.
    private static void activateGroup(int layerIndex, int linkIndex) {
        boolean all = true;
        if (linkIndex >= 0) {
            int[] links = groups[linkIndex].linkIds;
            for (int i = 0; i < links.length; i++) {
                if (links[i] >= 0) {
                    Unit unit = enemies[links[i]];
                    if (unit.behaviorParams[0] == 19 && !unit.useAltFrame && unit.delay < 0) {
                        all = false;
                        break;
                    }
                }
            }
            if (all) {
                for (int i = 0; i < links.length; i++) {
                    if (links[i] >= 0) {
                        Unit unit = enemies[links[i]];
                        if (unit.behaviorParams[0] == 19) {
                            unit.delay = 1;
                        }
                    }
                }
            }
            return;
        }
        for (int i = 0; i < enemySlotsUsed; i++) {
            Unit unit = enemies[i];
            if (unit != null && unit.layerIndex == layerIndex && unit.behaviorParams[0] == 19 && !unit.useAltFrame && unit.delay < 0) {
                all = false;
                break;
            }
        }
        if (all) {
            for (int i = 0; i < enemySlotsUsed; i++) {
                Unit unit = enemies[i];
                if (unit != null && unit.layerIndex == layerIndex && unit.behaviorParams[0] == 19) {
                    unit.delay = 1;
                }
            }
        }
    }

    private static void startLevel(int levelId) {
        // A preset that is not positive defaults to 3.
        if (lives <= 0) lives = 3;

        gameOver = false;

        // Level 56 in modes 7, 9 and 10 is the fall-through stage. It sets `cameraX` to 1, which
        // is later passed to `initBonusStage`, and it resets deaths and streak.
        if ((gameMode == 9 || gameMode == 10 || gameMode == 7) && levelId == 56) {
            gameOver = true;
            cameraX = 1;
        }

        if (gameMode == 9) {
            // Runs before `coinCount` is overwritten below, so mode 9 keeps the id of the level
            // being left.
            comboCount = coinCount;
        }

        initHud();
        // The score on entry is kept so the level's own gain can be taken from the total.
        cash = elapsedTime;
        camY = 0;
        unitCaught = true;
        bossActive = false;
        hitCount = 0;
        needsRepaint = true;
        frameCounter = 0;
        needsInit = true;
        comboTimer = 0;
        hudDirty = true;
        streakShown = false;
        clearLevelData();
        resetStats();
        bounceCount = 0;
        lastFont = 0;
        animFrame = 0;

        if (dialogTimer != 1) {
            // Game type 1 keeps the time limit it already had; every other type starts at 90000.
            timeLimit = 90000L;
        }
        bought = false;
        elapsedFrames = 0;
        coinCount = levelId;
        updateViewBounds();
        if (gameOver) {
            deathCount = 0;
            activeSprite = 0;
        }
        // `effects` is replaced before `loadLevel2` runs, while `balls` and the actor groups are
        // replaced after it.
        effects = new Vehicle[10];
        effectCount = 0;
        loadLevel2(levelId);
        gameOverTime = 0L;
        balls = new Vehicle[32];
        enemyGroup = new Actor[50];
        bulletGroup = new Actor[150];
        itemGroup = new Actor[50];
        decals = new Actor[50];
        itemPool = new Actor[5];
        hudItems = new Actor[10];
        Actor.labels = new String[5];

        labels = new String[5];
        fontWidths = new int[5];
        colOffsets2 = new int[5];
        labelWidth = new int[5];
        heights = new int[5];
        labelPadding = new int[5];
        levelCount = 0;
        worldCount = 0;
        worldIndex = 7;
        levelCleared = false;
        showIntro = true;
        idleTimer = -1;

        players[0] = new Car(false);
        // Counts the starting ball, which is created held by the main paddle below.
        languageIndex = 1;
        if (gameMode == 5) {
            initPlayers();
        } else if (gameMode == 2) {
            initGroups();
        } else if (gameMode == 0) {
            // Mode 0 adds a paddle at y 10496, which is 41 << 8.
            players[2] = new Car(false);
            players[2].posY = 10496;
            players[2].setFlag(1);
        }
        // Side paddles sit at offsets of plus and minus 38400, which is 150 << 8, from the main
        // paddle. Only `players[3]` gets an explicit y.
        if (extraPaddles) {
            players[3] = new Car(false);
            players[3].offsetX = 38400;
            players[3].posY = 10496;
            players[3].setFlag(1);
            players[1] = new Car(false);
            players[1].offsetX = -38400;
            players[1].setFlag(1);
        }

        // The first ball starts held by the main paddle
        balls[ballCount] = new Vehicle(players[0].posX, 70656, randomSpeed() / 3, randomSpeed(), (byte) 0);
        balls[ballCount].carried = true;
        balls[ballCount].carrier = players[0];

        // Mode 0 ignores the chosen starting power-up; choices 1, 2 and 3 set power flags 256, 2
        // and 1.
        if (gameMode != 0) {
            switch (menuType) {
                case 1:
                    balls[ballCount].applyFlags(256);
                    break;
                case 2:
                    balls[ballCount].applyFlags(2);
                    break;
                case 3:
                    balls[ballCount].applyFlags(1);
                    break;
                default:
                    break;
            }
        }

        balls[ballCount].snapToRoad();
        ballCount++;

        keys = -1;
        keysTappedBuffer = -1;
        introTicks = 0;
        key1 = 0;
        keyPressed = 0;
        camX = -1;
        SoundManager.stopAll();
        int delay;
        // The pre-start countdown is 22 for the fall-through stage, or 15 plus the difficulty's
        // column 11.
        if (gameOver) {
            setPhase(cameraX);
            delay = 22;
        } else {
            delay = 15 + levelInfo[difficulty3][11];
        }
        startCountdown = delay;
        // A cached background sized for other map dimensions is dropped. Otherwise the tiles are
        // redrawn at (-5, -39), which cancels the +5 and +39 offsets in cell-based coordinates.
        // The clip is 10 pixels per cell plus 2 rows.
        if (cachedCols != mapWidth || cachedRows != mapHeight) {
            backBuffer = null;
            backGraphics = null;
        }
        if (backBuffer != null && background2 != null && backGraphics != null) {
            backGraphics.setClip(0, 0, mapWidth * 10, mapHeight * 10 + 2);
            backGraphics.drawImage(background2, -5, -39, 0);
        }
        System.gc();
    }

    /*
     * Places tile-defined entities on a grid and draws tile blocks from a template grid. Each tile
     * code packs a main type in its high nibble and a tile type in its low nibble. loadLevel and
     * spawnLevelEntities scan a layer, work out each block's extent from fixed sizes or end markers,
     * and hand it to spawnEntity. spawnEntity fills the first free enemies slot and then adds an
     * effect, a button actor or marked cells. The static arrays are shared state, so levels must be
     * loaded before drawing or spawning reads them.
     */

  static void drawTileBlock(Graphics g, int tileType, int mainType, int x, int y, int cols, int rows, int startX, int startY) {
    // tile code: main type in the high nibble, tile type in the low nibble
    byte tileId = (byte) (mainType << 4 ^ tileType);
    // A negative start triggers a full scan in which the last matching cell wins, so with several
    // copies of a code the bottom-right one is used as the template origin.
    if (startX < 0 || startY < 0)
      for (int i = 0; i < collisionMap.length; i++)
        for (int j = 0; j < collisionMap[0].length; j++)
          if ((collisionMap[i][j] & 0xFF) > 0 && (mapData[(collisionMap[i][j] & 0xFF) - 1] & 0xFF) == (tileId & 0xFF)) {
            startX = i;
            startY = j;
          }
    if (startX >= 0) {
      // These short pieces are always two sprites side by side, read from the template cell and
      // the one below it in collisionMap's first index, ignoring cols and rows.
      if (mainType >= 7 && mainType <= 10 && tileType < 5) {
        activeSheet.drawSprite(g, collisionMap[startX][startY] - 1, x, y, 0);
        activeSheet.drawSprite(g, collisionMap[startX + 1][startY] - 1, x + 10, y, 0);
        return;
      }
      // corner, edge and middle pieces of a 3x3 template
      for (int i = 0; i < cols; i++) {
        for (int j = 0; j < rows; j++) {
          // Maps a column to template column 0, 1 or 2: for cols=4, i=0,1,2,3 gives 0,1,1,2; for
          // cols=1 the i==0 test wins, giving 0.
          int k = i == 0 ? 0 : (i == cols - 1 ? 2 : 1);
          int l = j == 0 ? 0 : (j == rows - 1 ? 2 : 1);
          if (collisionMap[startX + k][startY + l] > 0)
            activeSheet.drawSprite(g, collisionMap[startX + k][startY + l] - 1, x + i * 10, y + j * 10, 0);
        }
      }
    }
  }

  static void fillTileBlock(Graphics g, int tileType, int mainType, int x, int y, int cols, int rows, int colorIndex) {
    int startX = -1;
    int startY = -1;
    byte tileId = (byte) (mainType << 4 ^ tileType);
    for (int i = 0; i < collisionMap.length; i++)
      for (int j = 0; j < collisionMap[0].length; j++)
        if ((collisionMap[i][j] & 0xFF) > 0 && (mapData[(collisionMap[i][j] & 0xFF) - 1] & 0xFF) == (tileId & 0xFF)) {
          startX = i;
          startY = j;
        }
    if (startX >= 0) {
      // colorIndex is shifted into the top byte above the RGB value 0xFFFFFF.
      g.setColor((colorIndex << 24) | 0xFFFFFF);
      if (mainType >= 7 && mainType <= 10 && tileType < 5) {
        g.fillRect(x, y, 10, 10);
        g.fillRect(x + 10, y, 10, 10);
        return;
      }
      for (int i = 0; i < cols; i++) {
        for (int j = 0; j < rows; j++) {
          int k = i == 0 ? 0 : (i == cols - 1 ? 2 : 1);
          int l = j == 0 ? 0 : (j == rows - 1 ? 2 : 1);
          if (collisionMap[startX + k][startY + l] > 0)
            g.fillRect(x + i * 10, y + j * 10, 10, 10);
        }
      }
    }
  }

  private static void spawnEntity(int x, int y, int cols, int rows, int tileIndex, short[][] cellMap, int layer) {
    if (cellMap == null)
      return;
    int slot = 0;
    if (enemies == null)
      return;
    // first free slot
    while (slot < enemies.length && enemies[slot] != null)
      slot++;
    // The tile's low nibble is passed as the tile type and its high nibble as the main type,
    // matching layerOffsets columns 1 and 2.
    int typeIndex = findTileInfo(mapData[tileIndex - 1] & 0x0F, (mapData[tileIndex - 1] & 0xFF) >> 4);
    if (typeIndex >= 0) {
      enemies[slot] = new Unit(x, y, cols, rows, typeIndex);
      // Levels up to 10 count once unless behaviorParams[0] is 2. Levels 11 to 40 count twice for
      // any block larger than one cell. Higher levels add nothing.
      if (enemies[slot].level <= 10) {
        if (enemies[slot].behaviorParams[0] != 2)
          comboCount2++;
      } else if (enemies[slot].level <= 40) {
        comboCount2 += (cols > 1 || rows > 1) ? 2 : 1;
      }
      enemies[slot].tileId = slot;
      enemies[slot].layerIndex = layer;
      if (layer < 0) {
        // A negative layer encodes a link index: layer -3 gives linkIndex 2, and the unit sits on
        // layer 0.
        enemies[slot].linkIndex = -layer - 1;
        enemies[slot].layerIndex = 0;
      }
    }
    byte tileId = mapData[tileIndex - 1];
    // Like the drawing scan, the last matching collisionMap cell sets the unit's frame origin.
    for (int i = 0; i < collisionMap.length; i++) {
      for (int j = 0; j < collisionMap[0].length; j++) {
        if ((collisionMap[i][j] & 0xFF) > 0 && (mapData[(collisionMap[i][j] & 0xFF) - 1] & 0xFF) == (tileId & 0xFF)) {
          enemies[slot].frameRow = i;
          enemies[slot].frameCol = j;
        }
      }
    }
    if (enemies[slot].kind == 13) {
      if (effectCount < 10) {
        // Positions use 2560 per cell. For x=2, cols=1 the first argument is 1280+5120+1280=7680;
        // the second adds 9984 instead of 1280.
        effects[effectCount] = new Vehicle(1280 + x * 2560 + (cols * 2560 >> 1), 9984 + y * 2560 + (rows * 2560 >> 1), 0, 0, (byte) 2);
        effects[effectCount].unitIndex = slot;
        effects[effectCount++].speed = 0;
      }
    } else if (enemies[slot].kind == 12) {
      if (particleCount < 30)
        buttons[particleCount++] = new Actor((byte) 11, 0, 0, new int[] { slot, x * 2560, y * 2560, cols * 2560, rows * 2560, enemies[slot].behaviorParams[0] }, (short) 59);
    } else
      enemies[slot].markTiles(cellMap);
    // enemySlotsUsed is the high-water mark of used slots, so loops over enemies can stop there.
    if (slot >= enemySlotsUsed)
      enemySlotsUsed = slot + 1;
  }

  /**
   * Returns the first matching row, or -1.
   */
  static int findTileInfo(int x, int typeId) {
    for (int i = 0; i < unitTypes.length; i++)
      if (x == unitTypes[i][1] && typeId == unitTypes[i][2])
        return i;
    return -1;
  }

  /**
   * Returns a 1-based mapData index, matching the encoding stored in the grids, or -1.
   */
  private static int findTileIndex(int x, int typeId) {
    for (int i = 0; i < mapData.length; i++)
      if (mapData[i] == (byte) (typeId << 4 ^ x))
        return i + 1;
    return -1;
  }

  private static void loadLevel(int id2) {
    if (layerTiles == null || id2 >= layerTiles.length || layerTiles[id2] == null)
      return;
    for (int k = 0; k < particleCount; k++)
      buttons[k] = null;
    particleCount = 0;
    // The loop ends only when removeEnemy(0) lowers effectCount.
    while (0 < effectCount)
      removeEnemy(0);
    int w = 0;
    int h = 0;
    // The layer is walked column by column; the first array index is the row (y) and the second
    // the column (x).
    for (int x = 0; x < layerTiles[id2][0].length; x++)
      for (int y = 0; y < layerTiles[id2].length; y++) {
        int tileVal;
        int infoIndex;
        if ((tileVal = (layerTiles[id2][y][x] & 0xFF) - 1) >= 0 && (infoIndex = findTileInfo(mapData[tileVal] & 0x0F, (mapData[tileVal] & 0xFF) >> 4)) >= 0) {
          int sx;
          int sy;
          // without a fixed size the block extends to the next end marker (main types 14 and 15)
          if (unitTypes[infoIndex][6] == 0 && unitTypes[infoIndex][7] == 0) {
            sx = y;
            while (sx < layerTiles[id2].length && (layerTiles[id2][sx][x] <= 0 || ((mapData[layerTiles[id2][sx][x] - 1] & 0xFF) >> 4) != 14))
              sx++;
            sy = x;
            while (sy < layerTiles[id2][0].length && (layerTiles[id2][y][sy] <= 0 || ((mapData[layerTiles[id2][y][sy] - 1] & 0xFF) >> 4) != 15))
              sy++;
          } else if (unitTypes[infoIndex][6] == 0) {
            sy = x;
            sx = y;
            while (sx < layerTiles[id2].length && (layerTiles[id2][sx][x] <= 0 || ((mapData[layerTiles[id2][sx][x] - 1] & 0xFF) >> 4) != 14))
              sx++;
          } else if (unitTypes[infoIndex][7] == 0) {
            sx = y;
            sy = x;
            while (sy < layerTiles[id2][0].length && (layerTiles[id2][y][sy] <= 0 || ((mapData[layerTiles[id2][y][sy] - 1] & 0xFF) >> 4) != 15))
              sy++;
          } else {
            // A fixed size of 2 by 3 at y=4, x=5 gives sx=5 and sy=7, which is a 2x3 block.
            sx = y + unitTypes[infoIndex][6] - 1;
            sy = x + unitTypes[infoIndex][7] - 1;
          }
          // Tile type 15 erases. It removes the unit on this cell and every group whose stored
          // position divides down by 2560 to this cell.
          if ((mapData[tileVal] & 0x0F) == 15) {
            if (entityMap[y][x] >= 0)
              removeMonster(entityMap[y][x], 0);
            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++)
              if (groups[groupIndex] != null && groups[groupIndex].state[1] / 2560 == y && groups[groupIndex].state[2] / 2560 == x)
                removeItem(groupIndex);
          } else {
            // The ends are inclusive, so they are passed plus one as exclusive bounds, and the
            // size is end minus start plus one.
            clearEntityArea(y, x, sx + 1, sy + 1);
            spawnEntity(y, x, sx - y + 1, sy - x + 1, layerTiles[id2][y][x] & 0xFF, entityMap, 0);
          }
        }
      }
    // spawnData is read in records of four ints: level id plus one, row, column, value. The value
    // goes into the first zero hitValues entry of the unit on that cell. Once all four entries are
    // set, further values are dropped.
    for (int i = 0; i < spawnData.length / 4; i++) {
      if (spawnData[i * 4] == id2 + 1 && entityMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]] >= 0)
        for (int j = 0; j < 4; j++)
          if (enemies[entityMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]]].hitValues[j] == 0) {
            enemies[entityMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]]].hitValues[j] = (short) spawnData[i * 4 + 3];
            break;
          }
    }
    // Each layer loads once; when every layer has been consumed the whole array is released.
    layerTiles[id2] = null;
    boolean empty = true;
    for (int i = 0; i < layerTiles.length; i++)
      if (layerTiles[i] != null)
        empty = false;
    if (empty)
      layerTiles = null;
  }

  /**
   * Bounds are end-exclusive and indexed as entityMap[row][column].
   */
  private static void clearEntityArea(int sx, int sy, int ex, int ey) {
    for (int x = sx; x < ex; x++)
      for (int y = sy; y < ey; y++)
        if (entityMap[x][y] >= 0)
          removeMonster(entityMap[x][y], 0);
  }

  private static void removeItem(int id2) {
    if (groups[id2] != null && groups[id2].linkIds != null) {
      for (int i = 0; i < groups[id2].linkIds.length; i++)
        if (groups[id2].linkIds[i] >= 0)
          removeMonster(groups[id2].linkIds[i], -1);
      groups[id2] = null;
    }
  }

  private static void removeMonster(int i, int j) {
    if (i >= 0 && enemies[i] != null) {
      enemies[i].drawFootprint(null);
      enemies[i].sprite = null;
      enemies[i].effect = null;
      enemies[i] = null;
    }
    // When j is 0, every cell that points at slot i is freed. This runs even if the slot was
    // already empty.
    if (j == 0)
      for (int k = 0; k < entityMap.length; k++)
        for (int v = 0; v < entityMap[0].length; v++)
          if (entityMap[k][v] == i)
            entityMap[k][v] = (short) -1;
  }

  /**
   * Uses the same extent rules as loadLevel but does not clear areas, handle erase tiles or
   * consume the layer; cellMap and layer go straight to spawnEntity.
   */
  private static void spawnLevelEntities(short[][] cells, short[][] cellMap, int layer) {
    for (int bx = 0; bx < cells[0].length; bx++) {
      for (int by = 0; by < cells.length; by++) {
        int tmp;
        int infoIndex;
        if ((tmp = (cells[by][bx] & 0xFF) - 1) >= 0 && (infoIndex = findTileInfo(mapData[tmp] & 0x0F, (mapData[tmp] & 0xFF) >> 4)) >= 0) {
          int endX;
          int endY;
          if (unitTypes[infoIndex][6] == 0 && unitTypes[infoIndex][7] == 0) {
            endX = by;
            while (endX < cells.length && (cells[endX][bx] <= 0 || ((mapData[cells[endX][bx] - 1] & 0xFF) >> 4) != 14))
              endX++;
            endY = bx;
            while (endY < cells[0].length && (cells[by][endY] <= 0 || ((mapData[cells[by][endY] - 1] & 0xFF) >> 4) != 15))
              endY++;
          } else if (unitTypes[infoIndex][6] == 0) {
            endY = bx;
            endX = by;
            while (endX < cells.length && (cells[endX][bx] <= 0 || ((mapData[cells[endX][bx] - 1] & 0xFF) >> 4) != 14))
              endX++;
          } else if (unitTypes[infoIndex][7] == 0) {
            endX = by;
            endY = bx;
            while (endY < cells[0].length && (cells[by][endY] <= 0 || ((mapData[cells[by][endY] - 1] & 0xFF) >> 4) != 15))
              endY++;
          } else {
            endX = by + unitTypes[infoIndex][6] - 1;
            endY = bx + unitTypes[infoIndex][7] - 1;
          }
          spawnEntity(by, bx, endX - by + 1, endY - bx + 1, cells[by][bx] & 0xFF, cellMap, layer);
        }
      }
    }
  }

    /*
     * Builds the playfield for a new level and fills the shared static state that the rest of the game
     * reads. loadLevel2 first clears the unit pool, index grids and counters. It loads the shared map
     * and collision data once, then picks a layout source by gameMode. Stored levels are read as a
     * header, several tile grids and a tagged record stream. Tile grids become units through
     * spawnLevelEntities, which fills index grids (entityMap, shapeNormals) holding slot numbers into
     * enemies, so later records can attach item types to those units' hitValues. Groups found while
     * parsing are then built from their own entries and their members placed in a column, a row or a
     * ring.
     */

	/**
	 * Stored levels use entry 2 + resIndex and are read only when no other branch handles the
	 * mode. layerIdx counts type-8 records and chunkCount counts queued offscreen spawns.
	 */
	private static void loadLevel2(int resIndex) {
		int layerIdx = 0;
		int chunkCount = 0;
		alertLevel = 0;
		fontWidths = null;
		groups = null;
		entityGroup = 0;
		startBulletCount = 1;
		if (backBuffer != null) {
			// The clip is widened to 240 by 320 before the existing back buffer is drawn once to
			// the screen graphics.
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(backBuffer, 5, 39, 0);
		}
		backGraphics = null;
		needsInit = true;
		comboTimer = 0;

		enemies = null;
		// A fresh pool of 1000 slots; the index grids below store positions into this array, as
		// the lookups like enemies[entityMap[x][y]] show.
		enemies = new Unit[1000];
		enemySlotsUsed = 0;

		tileMap = (short[][]) null;
		entityMap = (short[][]) null;

		auxLayers = (short[][][]) null;
		shapeNormals = (short[][][]) null;

		collisionResults = null;
		highScoreTable = (int[][]) null;
		highScoreLevels = (int[][]) null;

		buttons = new Actor[30];
		particleCount = 0;

		// Every readPackEntry call in the branches below falls between this call and
		// unloadPack, so that pairing must be kept.
		loadPack("/l", false);
		// Map data and the collision grid survive across levels and are rebuilt only while either
		// is still null.
		if (mapData == null || collisionMap == null) {
			mapData = readPackEntry(0);
			for (int i = 0; i < mapData.length; i++)
				mapData[i] = (byte) (mapData[i] & 0xff);
			byte[] collisionPacked = readPackEntry(59);
			// Entry header: byte 0 is the width, byte 1 the height, and tiles start at byte 4,
			// stored row by row (x + y * w) but kept as [x][y].
			byte w = collisionPacked[0];
			byte h = collisionPacked[1];
			collisionMap = new short[w][h];
			byte[] tileData = new byte[w * h];
			System.arraycopy(collisionPacked, 4, tileData, 0, w * h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// toTileIndex moves each stored value up by one and maps 0xFF to 0, so 0 means
					// an empty cell; stored 5 becomes 6.
					collisionMap[x][y] = (short) (toTileIndex(tileData[x + y * w]) & 0xff);
				}
			}
		}
		if (gameMode == 0 || gameMode == 5) {
			loadFixedLayout();
		} else if (gameMode == 2) {
			initLevel2();
		} else if (gameMode == 3 || gameMode == 8 || gameMode == 1 || gameMode == 4 || gameMode == 6) {
			loadRandomLayout();
		} else {
			try {
				// Stored format: four header bytes (width, height, number of layerTiles grids,
				// number of auxLayers grids), then 1 + cameraY + maxY grids of width * height
				// bytes, three skipped bytes, and a record stream. In this branch cameraY and maxY
				// hold grid counts.
				cameraY = 0;
				maxY = 0;
				int rawOffset = 4;
				byte[] levelData = readPackEntry(2 + resIndex);
				mapWidth = levelData[0];
				mapHeight = levelData[1];
				cameraY = levelData[2];
				maxY = levelData[3];
				byte[] packedTiles = new byte[mapWidth * mapHeight];
				System.arraycopy(levelData, rawOffset, packedTiles, 0, mapWidth * mapHeight);

				tileMap = new short[mapWidth][mapHeight];
				entityMap = new short[mapWidth][mapHeight];
				// -1 marks a cell with no unit; the record handlers test for >= 0 before indexing
				// enemies.
				for (int x = 0; x < entityMap.length; x++)
					for (int y = 0; y < entityMap[0].length; y++)
						entityMap[x][y] = -1;
				tileCount = 0;
				for (int y = 0; y < mapHeight; y++) {
					for (int x = 0; x < mapWidth; x++) {
						tileMap[x][y] = (short) (toTileIndex(packedTiles[x + y * mapWidth]) & 0xFF);
						if (tileMap[x][y] != 0)
							tileCount++;

					}

				}
				int len = levelData.length;
				layerTiles = (short[][][]) null;
				auxLayers = (short[][][]) null;
				activeLayer = -1;
				if (cameraY > 0)
					layerTiles = new short[cameraY][][];
				if (maxY > 0)
					auxLayers = new short[maxY][][];
				// Extra grid n starts after the header and the base grid; with width 10 and height
				// 8, grid 0 starts at 84 and grid 1 at 164. The first cameraY grids go to
				// layerTiles and the rest to auxLayers.
				for (int n = 0; n < cameraY + maxY; n++) {
					rawOffset = 4 + mapWidth * mapHeight * (n + 1);

					byte[] packedLayer = new byte[mapWidth * mapHeight];
					System.arraycopy(levelData, rawOffset, packedLayer, 0, mapWidth * mapHeight);
					if (n < cameraY) {
						layerTiles[n] = new short[mapWidth][mapHeight];
					} else {
						auxLayers[n - cameraY] = new short[mapWidth][mapHeight];
					}
					for (int y = 0; y < mapHeight; y++) {
						for (int x = 0; x < mapWidth; x++) {
							if (n < cameraY) {
								layerTiles[n][x][y] = (short) (toTileIndex(packedLayer[x + y * mapWidth]) & 0xff);
							} else {
								auxLayers[n - cameraY][x][y] = (short) (toTileIndex(packedLayer[x + y * mapWidth]) & 0xff);
							}
						}
					}

				}
				// Layer 0 is the base grid; its unit slot numbers land in entityMap.
				spawnLevelEntities(tileMap, entityMap, 0);
				offscreenSpawns = new int[100];
				// Each aux layer gets its own -1 filled index grid and spawn layer n + 1, matching
				// the layer number the records derive from x.
				if (maxY > 0) {
					shapeNormals = new short[maxY][][];
					collisionResults = new int[4];
					highScoreTable = new int[maxY][4];
					highScoreLevels = new int[maxY][4];
					for (int n = 0; n < maxY; n++) {
						shapeNormals[n] = new short[mapWidth][mapHeight];
						for (int x = 0; x < mapWidth; x++)
							for (int y = 0; y < mapHeight; y++)
								shapeNormals[n][x][y] = -1;
						spawnLevelEntities(auxLayers[n], shapeNormals[n], n + 1);
					}
				}
				groups = new Actor[10];
				if (auxLayers != null && auxLayers.length > 0)
					layerOffsets = new int[auxLayers.length][];
				// The extra 3 skips the bytes between the last grid and the record stream.
				rawOffset = 4 + mapWidth * mapHeight * (cameraY + maxY + 1) + 3;
				if (rawOffset < len) {
					byte[] sprData = new byte[len - rawOffset];
					System.arraycopy(levelData, rawOffset, sprData, 0, len - rawOffset);
					int sp = 0;
					int w = 0;
					// Tagged records: 20/21 place an item, 30/22/31 are parsed elsewhere, 8 holds layer offsets, 1 is skipped
					while (sp < sprData.length) {
						if (sprData[sp] == 20 || sprData[sp] == 21) {
							w = 0;
							if (sprData[sp] == 21)
								w = 1;
							// A 20/21 record is ten bytes: tag, one skipped byte, x and y as
							// little-endian 16-bit values, one skipped byte, then the type as a
							// little-endian 16-bit value.
							sp += 2;
							int x = (sprData[sp++] & 0xFF) + ((sprData[sp++] & 0xFF) << 8);
							int y = (sprData[sp++] & 0xFF) + ((sprData[sp++] & 0xFF) << 8);
							// Values above 32768 wrap to negative. Bytes 0x2C 0x01 give 300, which
							// becomes cell 30 after the division by 10.
							if (x > 32768)
								x -= 65536;
							if (y > 32768)
								y -= 65536;
							int layer = 0;
							x /= 10;
							y /= 10;
							sp++;
							// Tag 21 adds 50, so a stored 3 becomes 3 + 1 + 50 = 54.
							int type = (sprData[sp++] & 0xFF) + ((sprData[sp++] & 0xFF) << 8) + 1 + w * 50;
							// A tag-21 type of 54 checks cellFlags[2]. If it is unset, alertLevel
							// becomes 3 (the last such record wins); otherwise the type becomes 0,
							// which writes nothing visible into hitValues.
							if (w == 1 && type > 51) {
								if (!cellFlags[type - 51 - 1])
									alertLevel = type - 51;
								else
									type = 0;
							}
							if (y >= 0 && x >= 0) {
								// Rows past the map are queued as four ints (y / mapHeight, x, y %
								// mapHeight, type) instead of being attached. With mapHeight 20, y
								// = 45 is queued as 2, x, 5, type. The array has room for 25
								// entries.
								if (y >= mapHeight) {
									int off = y / mapHeight;
									y %= mapHeight;
									offscreenSpawns[chunkCount * 4] = off;
									offscreenSpawns[chunkCount * 4 + 1] = x;
									offscreenSpawns[chunkCount * 4 + 2] = y;
									offscreenSpawns[chunkCount * 4 + 3] = type;
									chunkCount++;
									continue;
								}
								// Columns past the width select aux layer x / mapWidth with x
								// wrapped. Layer 0 uses entityMap and layer k uses shapeNormals[k -
								// 1].
								if (x >= mapWidth) {
									layer = x / mapWidth;
									x %= mapWidth;
								}
								if (layer == 0) {
									if (entityMap[x][y] >= 0) {
										// The type goes into the first zero slot of the unit's
										// four hitValues; when all four are taken the record is
										// dropped.
										for (int i = 0; i < 4; i++) {
											if (enemies[entityMap[x][y]].hitValues[i] == 0) {
												enemies[entityMap[x][y]].hitValues[i] = type;
												break;
											}
										}
									}
								} else if (shapeNormals != null && shapeNormals[layer - 1] != null) {
									if (shapeNormals[layer - 1][x][y] >= 0) {
										for (int i = 0; i < 4; i++) {
											if (enemies[shapeNormals[layer - 1][x][y]].hitValues[i] == 0) {
												enemies[shapeNormals[layer - 1][x][y]].hitValues[i] = type;
												break;
											}
										}
									}
								}
							}
						} else if (sprData[sp] == 30) {
							sp = readPathRecord(sprData, sp);
						} else if (sprData[sp] == 22) {
							sp = readRecord11(sprData, sp);
						} else if (sprData[sp] == 31) {
							sp = readSpawnRecord(sprData, sp);
						} else if (sprData[sp] == 8) {
							// A type-8 record holds a count byte, then that many little-endian
							// 16-bit values narrowed to short, so they are signed. Slots 13 and 14
							// get entries 3 and 4 multiplied by 256. Records fill layerOffsets in
							// the order they appear.
							sp++;
							int entryCount = sprData[sp++] & 0xFF;
							layerOffsets[layerIdx] = new int[entryCount + 3];
							for (int i = 0; i < entryCount; i++) {
								layerOffsets[layerIdx][i] = (short) ((sprData[sp++] & 0xFF) + ((sprData[sp++] & 0xFF) << 8));
							}
							layerOffsets[layerIdx][13] = layerOffsets[layerIdx][3] << 8;
							layerOffsets[layerIdx][14] = layerOffsets[layerIdx][4] << 8;
							layerIdx++;
						} else if (sprData[sp] == 1) {
							sp += 3;
						}
					}
				}

				// ei is the first empty slot after all spawning. Group expansion treats slots from
				// ei onward as the members of the group just spawned.
				int ei = 0;
				for (int i = 0; i < enemies.length; i++)
					if (enemies[i] == null) {
						ei = i;
						break;
					}
				for (int x = 0; x < entityGroup; x++) {
					if (groups[x] == null)
						continue;
					// A group's state[8] picks its grid entry 60 + state[8], which has the same
					// header layout as entry 59. Spawn layer -(x + 1) identifies the group.
					byte[] gd = readPackEntry(60 + groups[x].state[8]);
					int gw = gd[0] & 0xFF;
					int gh = gd[1] & 0xFF;
					short[][] gt = new short[gw][gh];
					short[][] gi = new short[gw][gh];
					byte[] btt = new byte[gw * gh];
					System.arraycopy(gd, 4, btt, 0, gw * gh);
					int gi2;
					for (int gii = 0; gii < gh; gii++)
						for (int gj = 0; gj < gw; gj++)
							gt[gj][gii] = (short) (toTileIndex(btt[gj + gii * gw]) & 0xFF);
					spawnLevelEntities(gt, gi, -(x + 1));
					int gl = gd.length;
					gi2 = 4 + gw * gh;
					if (gi2 < gl) {
						byte[] ehd = new byte[gl - gi2];
						System.arraycopy(gd, gi2, ehd, 0, gl - gi2);
						int gsp = 0;
						int ew = 0;
						while (gsp < ehd.length) {
							// Group records use the 20/21 layout without the layer, offscreen or
							// tag-21 handling.
							if (ehd[gsp] == 20 || ehd[gsp] == 21) {
								ew = 0;
								if (ehd[gsp] == 21)
									ew = 1;
								gsp += 2;
								int ex = (ehd[gsp++] & 0xFF) + ((ehd[gsp++] & 0xFF) << 8);
								int ey = (ehd[gsp++] & 0xFF) + ((ehd[gsp++] & 0xFF) << 8);
								if (ex > 32768)
									ex -= 65536;
								if (ey > 32768)
									ey -= 65536;
								ex /= 10;
								ey /= 10;
								gsp++;
								int et = (ehd[gsp++] & 0xFF) + ((ehd[gsp++] & 0xFF) << 8) + 1 + ew * 50;
								if (ey >= 0 && ex >= 0 && gi[ex][ey] >= 0) {
									for (int i = 0; i < 4; i++) {
										if (enemies[gi[ex][ey]].hitValues[i] == 0) {
											enemies[gi[ex][ey]].hitValues[i] = et;
											break;
										}
									}
								}
							} else if (ehd[gsp] == 1)
								gsp += 3;
						}
					}
					// ai sums member sizes along the formation, cnt counts members visited, and
					// added counts members kept, so ei moves past them before the next group.
					int ai = 0;
					int added = 0;
					int cnt = 0;
					int aj = ei;
					while (aj < enemies.length) {
						if (enemies[aj] == null)
							aj++;
						else {
							// Members beyond state[9] are removed. Removing a unit that is not
							// kind 14 lowers comboCount2 by 1 at level 10 or below. For levels 11
							// to 40 it lowers it by 1 for a single-cell unit and by 2 otherwise;
							// above 40 it leaves it unchanged.
							if (cnt >= groups[x].state[9]) {
								if (enemies[aj].kind != 14) {
									if (enemies[aj].level <= 10)
										comboCount2--;
									else if (enemies[aj].level <= 40) {
										if (enemies[aj].cellWidth == 1 && enemies[aj].cellHeight == 1)
											comboCount2--;
										else
											comboCount2 -= 2;
									}
								}
								enemies[aj] = null;
							} else if (groups[x].state[0] == 0) {
								if (enemies[aj].kind != 14) {
									// Column formation: each member is centred on state[1] and
									// stacked by height in 2560 units, downward, or upward when
									// state[12] is negative, plus (aj - ei) * state[12]. With
									// cellWidth 2 and state[1] = 10000, cellX is 7440.
									enemies[aj].cellX = groups[x].state[1] - (enemies[aj].cellWidth * 2560 >> 1);
									if (groups[x].state[12] >= 0)
										enemies[aj].cellY = groups[x].state[2] + ai * 2560;
									else
										enemies[aj].cellY = groups[x].state[2] - ai * 2560;
									enemies[aj].cellY += (aj - ei) * groups[x].state[12];
									groups[x].linkIds[cnt] = aj;
								}
								ai += enemies[aj].cellHeight;
								// A kind-14 member still advances ai, so it leaves a gap in the
								// column, but it is removed and its linkIds entry becomes -1.
								if (enemies[aj].kind == 14) {
									enemies[aj] = null;
									groups[x].linkIds[cnt] = -1;
								}
								if (enemies[aj] != null)
									added++;
								cnt++;
							} else if (groups[x].state[0] == 1) {
								if (enemies[aj].kind != 14) {
									// Row formation: members run along x from state[1], centred
									// vertically on state[2] plus cnt * state[12].
									enemies[aj].cellX = groups[x].state[1] + (ai) * 2560;
									enemies[aj].cellY = groups[x].state[2] + cnt * groups[x].state[12] - (enemies[aj].cellHeight * 2560 >> 1);
									groups[x].linkIds[cnt] = aj;
								}
								ai += enemies[aj].cellWidth;
								if (enemies[aj].kind == 14) {
									enemies[aj] = null;
									groups[x].linkIds[cnt] = -1;
								}
								if (enemies[aj] != null)
									added++;
								cnt++;
							} else if (groups[x].state[0] == 2 || groups[x].state[0] == 4) {
								// members spread evenly around a circle
								if (enemies[aj].kind != 14) {
									// Angles step by 4096 / state[9], so state[9] = 4 gives 0,
									// 1024, 2048 and 3072. state[12] is the radius, and sin and
									// cos are scaled by it and shifted right 12. A kind-14 member
									// here takes an angle slot without a unit.
									enemies[aj].moveCount = 4096 / groups[x].state[9] * cnt;
									enemies[aj].pendingHits = groups[x].state[12];
									enemies[aj].cellX = groups[x].state[1] + (sin(enemies[aj].moveCount) * enemies[aj].pendingHits >> 12) - (enemies[aj].cellWidth * 2560 >> 1);
									enemies[aj].cellY = groups[x].state[2] - (cos(enemies[aj].moveCount) * enemies[aj].pendingHits >> 12) - (enemies[aj].cellHeight * 2560 >> 1);
									groups[x].linkIds[cnt] = aj;
								} else {
									groups[x].linkIds[cnt] = -1;
									enemies[aj] = null;
								}
								if (enemies[aj] != null)
									added++;
								cnt++;
							}
							aj++;
						}
					}
					ei += added;
				}
			} catch (Exception e8) {

				tileMap = (short[][]) null;
			}
		}
		unloadPack();

		// Values above 16 drop by 12; alertLevel 18 becomes 6 and loads sprite 27 into slot 15
		// from a second resource scope.
		if (alertLevel > 0) {
			loadPack("/sm", true);
			if (alertLevel > 16)
				alertLevel -= 12;
			loadSprite(22 + alertLevel - 1, 10 + alertLevel - 1);
			unloadPack();
		}
		// Runs after the old grids and pools have been dropped.
		System.gc();
	}

	/**
	 * Converts a stored byte into a tile index; the byte 0xFF becomes 0.
	 */
	private static byte toTileIndex(byte cell) {
		// Callers mask with 0xFF, so a stored 0x7F yields 128 and a stored 0xFE yields 255.
		return cell == (byte) 255 ? (byte) 0 : (byte) (cell + 1);
	}

	/**
	 * Reads a tile from a packed byte array at position (x, y) and converts to tile index.
	 */
	private static short readTile(byte[] data, int offset, int x, int y, int width) {
		// offset skips the entry header; the result is already masked, so stored 0xFE yields 255
		// here too.
		byte cell = data[offset + x + y * width];
		return cell == (byte) 255 ? (short) 0 : (short) ((cell + 1) & 0xFF);
	}

	/**
	 * Loads a random level layout based on game mode by selecting random segments from a master level.
	 */
	private static void loadRandomLayout() {
		// The pool of types given to units whose behaviorParams[0] is 20; repeated values make
		// those types more likely to be drawn.
		if (gameMode == 1 || gameMode == 6) {
			randomChoices = new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24,
					10, 20, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9 };
		} else if (gameMode == 3) {
			randomChoices = new int[] { 32, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24,
					20, 10, 28, 29, 30, 31, 32, 32, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9 };
		} else if (gameMode == 4) {
			randomChoices = new int[] { 1, 4, 5, 7, 9, 10, 10, 13, 20, 10, 29, 30, 31, 1, 1, 9, 9, 9 };
		} else if (gameMode == 8) {
			randomChoices = new int[] { 10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10, 12, 16,
					10, 22, 24, 10, 27, 28, 29, 30, 31, 12, 10, 10 };
		} else {
			randomChoices = new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24,
					10, 20, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9 };
		}
		try {
			cameraY = 0;
			maxY = 0;
			// Segment s of this source covers rows 3s to 3s + 2, while tileMap always gets 20
			// rows.
			byte[] sourceData = readPackEntry(79);
			mapWidth = sourceData[0] & 0xFF;
			mapHeight = sourceData[1] & 0xFF;
			byte[] packedTiles = new byte[mapWidth * mapHeight];
			System.arraycopy(sourceData, 4, packedTiles, 0, mapWidth * mapHeight);

			pathSegments = new short[mapWidth][mapHeight];
			tileMap = new short[mapWidth][20];
			entityMap = new short[mapWidth][20];
			for (int x = 0; x < entityMap.length; x++)
				for (int y = 0; y < entityMap[0].length; y++)
					entityMap[x][y] = -1;
			tileCount = 0;

			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					pathSegments[x][y] = (short) (toTileIndex(packedTiles[x + y * mapWidth]) & 0xFF);
				}
			}
			parseRecords(sourceData, 4 + mapWidth * mapHeight);

			layerTiles = (short[][][]) null;
			auxLayers = (short[][][]) null;
			int headerSize = 1;
			boolean stripe = false;
			// headerSize is the row where the next segment goes: it starts at 1 and grows by
			// randomInt(3) before each pick. Once it reaches 17 the pick is skipped, keeping rows
			// within the 20. With gaps 1, 0 and 2, segments land at rows 2, 5 and 10.
			for (int i = 0; i < 4; i++) {
				// once a segment of 75 or above was picked, later picks stay below 75
				int segment = randomInt(i != 0 && !stripe ? 85 : 75);
				if (segment >= 75)
					stripe = true;
				headerSize += randomInt(3);
				if (headerSize >= 17)
					continue;
				for (int j = 0; j < 3; j++) {
					for (int y = 0; y < mapWidth; y++) {
						tileMap[y][headerSize + j] = pathSegments[y][segment * 3 + j];
						if (tileMap[y][j] != 0)
							tileCount++;

					}

				}
				headerSize += 3;
			}
			// Set only after composing, so later code sees the 20-row map, not the source height.
			mapHeight = 20;
			spawnLevelEntities(tileMap, entityMap, 0);
			// Each unit with behaviorParams[0] equal to 20 gets a random type from randomChoices
			// in its first hitValues slot.
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null)
					continue;
				if (enemies[i].behaviorParams[0] == 20)
					enemies[i].hitValues[0] = randomChoices[randomInt(randomChoices.length)];
			}
		} catch (Exception e) {
			tileMap = (short[][]) null;
		}
	}

	/**
	 * Loads a fixed level layout by combining two sections of one source with a section of another source between them.
	 */
	private static void loadFixedLayout() {
		// The fixed pool used for behaviorParams[0] = 20 units in this layout.
		randomChoices = new int[] { 2, 3, 6, 16, 17, 18, 2, 22, 23, 24, 2, 28, 4, 5, 29, 30, 31, 27,
				12, 4, 5, 29, 30, 31, 27, 12, 4, 5, 29, 30, 31, 27, 12 };
		try {
			layerTiles = (short[][][]) null;
			auxLayers = (short[][][]) null;
			cameraY = 0;
			maxY = 0;
			byte[] sourceData = readPackEntry(80);
			mapWidth = sourceData[0] & 0xFF;
			mapHeight = sourceData[1] & 0xFF;

			tileMap = new short[mapWidth][20];
			entityMap = new short[mapWidth][20];
			for (int x = 0; x < entityMap.length; x++)
				for (int y = 0; y < entityMap[0].length; y++)
					entityMap[x][y] = -1;
			tileCount = 0;
			// sectionOffset is twice randomInt(2). When it is 2, the two halves of a six-row block
			// from entry 80 fill rows 6–8 and 14–16, and entry 81 fills rows 10–12. The block
			// starts at a row that is a multiple of 6, and all other rows stay 0.
			int sectionOffset = 2 * randomInt(2);
			int leftSectionX = 8 - sectionOffset;
			int leftSectionY = randomInt(mapHeight / 6) * 6;

			for (int y = 0; y < 3; y++) {
				for (int i = 0; i < mapWidth; i++) {
					tileMap[i][leftSectionX + y] = readTile(sourceData, 4, i, leftSectionY + y, mapWidth);
					tileMap[i][leftSectionX + sectionOffset + 3 + 3 + y] = readTile(sourceData, 4, i, leftSectionY + 3 + y, mapWidth);
					if (tileMap[i][y] != 0)
						tileCount += 2;
				}
			}
			// Entry 81 is read with the width taken from entry 80, starting at a row that is a
			// multiple of 3.
			byte[] hazardData = readPackEntry(81);
			int hazardX = leftSectionX + 3 + sectionOffset / 2;
			int hazardY = randomInt(mapHeight / 3) * 3;
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < mapWidth; x++) {
					tileMap[x][hazardX + y] = readTile(hazardData, 4, x, hazardY + y, mapWidth);
					if (tileMap[x][y] != 0)
						tileCount++;
				}
			}
			// As in the random layout, the height is forced to 20 before units spawn.
			mapHeight = 20;
			spawnLevelEntities(tileMap, entityMap, 0);
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null)
					continue;
				if (enemies[i].behaviorParams[0] == 20)
					enemies[i].hitValues[0] = randomChoices[randomInt(randomChoices.length)];
			}
		} catch (Exception e) {
			// Any failure here leaves tileMap null.
			tileMap = (short[][]) null;
		}
	}

    /*
     * Keeps the game's state in static fields and runs the level's update and draw steps on them.
     * Level data arrives as byte arrays of tagged records, read as little-endian 16-bit words into
     * static tables and into a spawn actor array. Short-lived actors live in fixed pools: effects,
     * particles, warnings and dropped items. Each spawn method appends to a pool while its count is
     * below a cap, and each update advances the pool and removes finished actors by moving the last
     * one into the freed slot. Dropped items that overlap a car fire applyMissileEffect, which shows a
     * message, applies an effect chosen by kind, then removes the item.
     */

    /**
     * Walks the records from offset, switching on the tag byte at the cursor. Tag 1 has a fixed
     * 3-byte length, and tags 32 and 33 are handed to readers that return the offset just past
     * their record.
     */
    private static void parseRecords(byte[] data, int offset) {
        int length = data.length;
        int i = offset;
        while (i < length) {
            switch (data[i]) {
                case 1:
                    i += 3;
                    break;
                case 32:
                    i = readTable5(data, i);
                    break;
                case 33:
                    i = readTable4(data, i);
                    break;
                default:
                    // other record types are not advanced past
                    break;
            }
        }
    }

    // values are stored as little-endian 16-bit words
    private static int readTable4(byte[] data, int offset) {
        // Skips the tag byte and six more header bytes. The array is allocated only on the first
        // record, so later records overwrite the same four slots; for example the bytes 0x34 0x12
        // give 4660.
        int i = offset + 7;
        if (randomChoices == null) {
            randomChoices = new int[4];
        }
        randomChoices[0] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        randomChoices[1] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        randomChoices[2] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        randomChoices[3] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        return i;
    }

        /**
         * Unlike readTable4, this allocates a fresh array on every call, so each record replaces
         * any earlier one.
         */
        private static int readTable5(byte[] data, int offset) {
            int i = offset + 7;
            levelParams = new int[5];
            levelParams[0] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
            levelParams[1] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
            levelParams[2] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
            levelParams[3] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
            levelParams[4] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
            return i;
    }
    
    /**
     * Reads two words as signed, skips five bytes, then appends the pair to fontWidths as 8.8
     * fixed-point coordinates.
     */
    private static int readPathRecord(byte[] data, int offset) {
        int i = offset + 2;
        int argSx = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int argSy = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        // Words above 32768 are taken as negative two's-complement values, so 65535 becomes -1,
        // while 32768 itself stays positive.
        int sx = argSx > 32768 ? argSx - 65536 : argSx;
        int sy = argSy > 32768 ? argSy - 65536 : argSy;
        i++;
        i++;
        i++;
        i++;
        i++;
        if (fontWidths == null) {
            difficultyIndex = 0;
            fontWidths = new int[2];
        }
        // 1280 and 9984 are 5 and 39 shifted left by 8, the same offsets spawnParticleAt adds. For
        // example sx = 10 gives 1280 + 2560 = 3840, which is 15 whole units.
        fontWidths[difficultyIndex++] = 1280 + (sx << 8);
        fontWidths[difficultyIndex++] = 9984 + (sy << 8);
        return i;
    }

    /**
     * Reads eleven words after a 2-byte header and always replaces fontWidths, so any pair stored
     * by readPathRecord is dropped. Entries 0 and 1 are signed and shifted into 8.8. Entries 6 to
     * 8 are shifted but left unsigned. The others stay raw.
     */
    private static int readRecord11(byte[] data, int offset) {
        fontWidths = new int[11];
        int i = offset + 2;
        fontWidths[0] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[0] = fontWidths[0] > 32768 ? fontWidths[0] - 65536 : fontWidths[0];
        fontWidths[0] = fontWidths[0] << 8;

        fontWidths[1] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[1] = fontWidths[1] > 32768 ? fontWidths[1] - 65536 : fontWidths[1];
        fontWidths[1] = fontWidths[1] << 8;
        // A single byte between the second and third words is not used.
        i++;
        fontWidths[2] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[3] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[4] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[5] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[6] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);

        fontWidths[6] = fontWidths[6] << 8;
        fontWidths[7] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[7] = fontWidths[7] << 8;

        fontWidths[8] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[8] = fontWidths[8] << 8;
        fontWidths[9] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        fontWidths[10] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        return i;
    }

    /**
     * Reads a position, skips one byte, then reads nine words into one spawn actor. The offset
     * always advances past the whole record, even when the actor is not stored.
     */
    private static int readSpawnRecord(byte[] data, int offset) {
        int i = offset + 2;

        int argSx = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int argSy = ((data[i++] & 255)) + ((data[i++] & 255) << 8);

        i++;
        int spawnType = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int paramIdx = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int paramSy = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int paramSx = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int paramTime = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int paramReverse = ((data[i++] & 255)) + ((data[i++] & 255) << 8);

        int valueA = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int valueB = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        int valueC = ((data[i++] & 255)) + ((data[i++] & 255) << 8);

        // Any word of 256 or more has 65536 subtracted, so 0xFFFE becomes -2.
        if (valueA >= 256) {
            valueA -= 65536;
        }
        if (valueB >= 256) {
            valueB -= 65536;
        }
        if (valueC >= 256) {
            valueC -= 65536;
        }
        if (paramIdx >= 256) {
            paramIdx -= 65536;
        }

        // At most 10 spawn actors are kept. Records past that are consumed but discarded.
        if (entityGroup < 10) {
            // The state layout is type, x, y, paramIdx, 1024, paramReverse, paramSx, paramTime,
            // paramSy, then valueA to valueC in 8.8. Other code reads it by index.
            groups[entityGroup] = new Actor((byte) 12, 0, 0, new int[]{spawnType, argSx, argSy, paramIdx, 1024, paramReverse,
                        paramSx, paramTime, paramSy, valueA << 8, valueB << 8, valueC << 8}, (short)0);

            // For types 2 and 4 with a nonzero paramIdx, state[6] (paramSx) is replaced by the
            // angle. For example 90 gives 368640 / 360 = 1024, and -90 gives -1024 because integer
            // division truncates toward zero.
            if ((groups[entityGroup].state[0] == 2 || groups[entityGroup].state[0] == 4) && paramIdx != 0) {
                // degrees converted to a 4096-step full circle
                groups[entityGroup].state[6] = (paramIdx << 12) / 360;
            }
            entityGroup++;
        }
        return i;
    }

    private static void drawGradientLine(int x, int y, int width, int height, int fromColor, int toColor, Graphics g) {        
        // colour channels are kept in 8.8 fixed point
        int r1 = (fromColor & 0xff0000) >> 8;
        // Green is already in bits 8 to 15, so masking alone puts its integer part in the high
        // byte.
        int g1 = fromColor & 0xff00;
        int b1 = (fromColor & 0xff) << 8;

        int r2 = (toColor & 0xff0000) >> 8;
        int g2 = toColor & 0xff00;
        int b2 = (toColor & 0xff) << 8;

        r2 -= r1;
        g2 -= g1;
        b2 -= b1;

        // The per-line step is the total channel difference divided by the line count. A height of
        // 0 throws ArithmeticException. For example 0x000000 to 0xFF0000 over 4 lines steps red by
        // 16320, about 63.75 levels per line.
        r2 /= height;
        g2 /= height;
        b2 /= height;

        for (int i = 0, yLine = y; i < height; ++i, yLine++) {
            // Keeps only each channel's integer byte and moves it back into its packed RGB
            // position.
            int r0 = (r1 & 0xff00) << 8;
            int g0 = g1 & 0xff00;
            int b0 = b1 >> 8;

            int color = r0 | g0 | b0;
            g.setColor(color);
            // The line runs from x to x + width inclusive, so it covers width + 1 pixels.
            g.drawLine(x, yLine, x + width, yLine);

            r1 += r2;
            g1 += g2;
            b1 += b2;
        }
    }
    
    /**
     * Draws the level at map size times 10 pixels. The init path creates the back buffer once,
     * then resets the counters to -1 and recounts. The later path re-renders to the screen only
     * when warpActive is set. Every call then renders SpriteSet to g and draws background2 last,
     * over it.
     */
    private static void paintLevel(Graphics g) {
        final int h = mapHeight * 10;
        final int w = mapWidth * 10;
        // the back buffer is created once and filled from the background
        if (needsInit) {
            if (backBuffer == null) {
                // Two extra rows are added below the map. The background is drawn at -5, -39, so
                // the point 5, 39 of the background lands on the buffer's origin.
                backBuffer = Image.createImage(w, h + 2);
                backGraphics = backBuffer.getGraphics();
                backGraphics.setClip(0, 0, w, h + 2);                
                backGraphics.drawImage(background2, -5, -39, 0);

                cachedCols = mapWidth;
                cachedRows = mapHeight;
            }
            
            // The -1 values stay if enemies is null, because updateCounts then leaves the counters
            // untouched.
            currentScreen = -1;
            introCounter = -1;
            startBulletCount = 0;

            updateCounts(true);
            warpActive = false;
            if (gameOver) {
                needsInit = false;
            }
        } else {
            if (warpActive) {             
                SpriteSet.render(screenGraphics);                    
            
                updateCounts(false);
                warpActive = false;
            }
        }

        SpriteSet.render(g);
        g.drawImage(background2, 0, 0, 0);
    }

    /**
     * Counts the non-null slots among the first enemySlotsUsed as introCounter and the hittable
     * ones among them as currentScreen. Only the init call records the total as startBulletCount.
     */
    private static void updateCounts(boolean isScreen2) {
        if (enemies != null) {
            currentScreen = 0;
            introCounter = 0;

            for (int i = 0; i < Game.enemySlotsUsed; i++) {
                if (enemies[i] != null) {
                    if (enemies[i].hittable) {
                        currentScreen++;
                    }

                    introCounter++;
                }
            }

            if (isScreen2) {
                startBulletCount = introCounter;
            }
        }
    }

    static void spawnEffect(short type, int arg1, int arg2, int sx, int sy) {
        // Requests beyond 150 live effects are dropped silently.
        if (explosionCount >= 150) {
            return;
        } else {
            Actor stroke = new Actor((byte) 1, sx, sy, new int[]{
                        arg1,
                        arg2,
                        0
                    }, type);

            bulletGroup[explosionCount++] = stroke;
        }
    }

    /**
     * Advances every effect and removes those whose kind drops to 0. The last actor is moved into
     * the freed slot and i steps back, so the moved actor is still advanced this pass. Pool order
     * is not kept.
     */
    private static void removeFinishedExplosions() {
        for (int i = 0; i < explosionCount; i++) {
            if (bulletGroup[i] != null) {
                bulletGroup[i].advance();

                if ((bulletGroup[i].kind) == 0) {
                    explosionCount--;
                    bulletGroup[i] = bulletGroup[explosionCount];
                    bulletGroup[explosionCount] = null;

                    i--;
                }
            }
        }
    }
    
    private static void drawExplosions(Graphics g) {
        for (int i = 0; i < explosionCount; i++) {
            // Relies on swap removal keeping the first explosionCount slots non-null.
            bulletGroup[i].paint(g);
        }
    }

    /**
     * Type 60 is always ignored and the pool is capped at 50. Types other than 55 also go through
     * the animStep gate.
     */
    static void spawnParticle(short type, int series, int delta, int sx, int sy) {
        switch (type) {
            case 60:
                return;
            default:
                if (countdown2 >= 50) {
                    return;
                } else {
                    if (type != 55) {
                        if (animStep < 0) {
                            return;
                        }

                        animStep = 0;
                    }

                    Actor particle = new Actor((byte) 1, sx, sy, new int[]{
                                series,
                                delta,
                                0
                            }, type);

                    enemyGroup[countdown2] = particle;
                    countdown2++;
                }
        }
    }

    static void spawnParticleAt(short type, int count, int x, int y, int offset) {
        // Turns cell coordinates into 8.8 pixels, with 10 pixels per cell plus 5 and 39. For
        // example x = 2, y = 3 gives 6400 (25 px) and 17664 (69 px). The count argument is passed
        // as series and offset as delta.
        spawnParticle(type, count, offset, x * 10 * 256 + (256 * 5), y * 10 * 256 + (256 * 39));
    }

    private static void updateParticles() {
        // Effects are advanced here too, so one call per tick updates both pools.
        removeFinishedExplosions();
        animStep++;

        for (int i = 0; i < countdown2; i++) {
            if (enemyGroup[i] != null) {
                enemyGroup[i].advance();

                if (enemyGroup[i].kind == 0) {
                    countdown2--;
                    enemyGroup[i] = enemyGroup[countdown2];
                    enemyGroup[countdown2] = null;
                    i--;
                }
            }
        }
    }
    
    private static void drawParticles(Graphics g) {
        // Draws over the whole 240 by 320 screen, effects first and particles on top.
        g.setClip(0, 0, 240, 320);
        drawExplosions(g);

        for (int i = 0; i < countdown2; i++) {
            enemyGroup[i].paint(g);
        }

        if (enemyGroup[49] != null) {
            enemyGroup[49].paint(g);
        }
        // Leaves the clip set to the band from y 32 to 300 for whatever is drawn next.
        g.setClip(0, 32, 240, 268);
    }

    static void spawnWarning(int type) {
        spawnWarningAt(type, 0);
    }

    static void spawnWarningAt(int type, int yOffset) {
        // At most 20 warnings live at once.
        if (introTimer < 20) {
            if (type == 2) {
                // Type 2 is accepted only while soundChannel is below volumeLevel and no other
                // warning is active, and each accepted one raises soundChannel.
                if (soundChannel >= volumeLevel) {
                    return;
                }

                if (introTimer > 0) {
                    return;
                }

                soundChannel++;
            }

            if (type != 2) {
                SoundManager.play(1, 1);
            }

            // The time is recorded for every warning that passes the checks above.
            lastActionTime = System.currentTimeMillis();

            // Only offsets of 1 or less flip the side, so calls with a larger offset keep the side
            // used last.
            if (yOffset <= 1) {
                facingLeft = !facingLeft;
            }

            int sx = 0;

            if (type == 0) {
                // Type 0 sits half the car width minus 5 px to the side picked by facingLeft. For
                // example posX 25600 (100 px), width 20, facing left gives (100 + 10 - 5) << 8 =
                // 26880. Types other than 0, 1 and 2 use x 0.
                sx = facingLeft ? ((players[0].posX >> 8) + (players[0].getWidth() >> 1) - 5) << 8 : ((players[0].posX >> 8) - (players[0].getWidth() >> 1) + 5) << 8;
            } else if (type == 1 || type == 2) {
                sx = players[0].posX;
            }

            int sy = players[0].posY;
            // Every warning also sets a pending move of -3 on the first car.
            players[0].hitPending = true;
            players[0].liftOffset = -3;

            if (type == 0) {
                // Type 0 is lifted by 10 px in 8.8.
                sy -= (256 * 10);
            }

            Actor stroke2 = new Actor((byte) 4, sx, sy + yOffset, new int[]{
                        type
                    }, (short)-1);

            itemGroup[introTimer++] = stroke2;
        }
    }

    private static void updateWarnings() {
        // Same swap removal as the other pools, but driven by think() instead of advance().
        for (int i = 0; i < introTimer; i++) {
            itemGroup[i].think();

            if (itemGroup[i].kind == 0) {
                introTimer--;
                itemGroup[i] = itemGroup[introTimer];
                itemGroup[introTimer] = null;
                i--;
            }
        }
    }
    
    private static void drawWarnings(Graphics g) {
        // Clips to the 230 by 257 area that starts at 5, 39.
        g.setClip(5, 39, 230, 257);

        for (int i = 0; i < introTimer; i++) {
            itemGroup[i].paintShadow(g);
        }
    }
    
    private static void clearWarnings() {
        // Leaves the array null, so itemGroup must be reassigned before spawnWarningAt runs
        // again, or it throws NullPointerException.
        for (int i = 0; i < introTimer; itemGroup[i++] = null);
        itemGroup = null;
        introTimer = 0;
    }

    private static int spawnMissile(int type, int maxLine, int pathId, boolean selectedOptions) {
        // The second and third arguments become x and y, with zero offsets.
        return spawnMissileAt(type, maxLine, pathId, 0, 0, selectedOptions);
    }

    /**
     * Returns -1 when the kind is refused, the created kind otherwise, and 0 for kinds 34 to 50,
     * which create nothing.
     */
    static int spawnMissileAt(int kind, int x, int y, int xOffset, int yOffset, boolean clipIsUpper) {
        if (kind == 0) {
            return -1;
        }
        // Kinds below 51 need itemDropStage of at least 2, and kinds 51 and above need gameMode 9.
        if (itemDropStage < 2 && kind < 51) {
            return -1;
        }
        if (kind >= 51 && gameMode != 9) {
            return -1;
        }
        // Computed as coinCount / 7 * 4 plus (coinCount mod 7) / 2. For example 10 gives 4 + 1 =
        // 5, and 50 gives 28, which then drops to 16.
        int levelId = (coinCount / 7 * 4) + ((coinCount - (coinCount / 7 * 7)) / 2);
        if (levelId >= 28) {
            levelId -= 12;
        }
            // Kinds above 51 are checked against cellFlags by levelId, while kind 51 is
            // checked against achievedFlags by coinCount itself.
            if (kind > 51 && cellFlags[levelId]) {
                return -1;
            } else if (kind == 51 && achievedFlags[coinCount]) {
                return -1;
            } else {
                int spawned = 0;
                int id = 0;
                boolean spawnFlag = clipIsUpper != false;
                if (spawnFlag) {
                    id = 1;
                } else {
                    id = 0;
                }

                // Kind 1 turns into kind 8 once lives plus the kind-1 items still in flight
                // reaches 99. For example lives 98 with one in flight gives 99.
                if (kind == 1) {
                    int danmakuSize = lives;
                    for (int i = 0; i < decalCount; i++) {
                        if (decals[i].state[0] == 1) {
                            danmakuSize++;
                        }
                    }
                    if (danmakuSize >= 99) {
                        kind = 8;
                    }
                }

                Actor stroke;
                if (kind <= 33) {
                    // Only kinds up to 33 take the offsets, added in 8.8. Kinds 51 and up use x
                    // and y as given.
                    int xLine = x + (xOffset << 8);
                    int yLine = y + (yOffset << 8);
                    spawned = kind;
                    stroke = new Actor((byte) 2, xLine, yLine, new int[]{
                                spawned,
                                id
                            }, (short) 17);
                    decals[decalCount++] = stroke;
                    mode++;
                } else if (kind >= 51) {
                    spawned = kind;
                    stroke = new Actor((byte) 2, x, y, new int[]{
                                spawned,
                                id
                            }, (short) 18);
                    decals[decalCount++] = stroke;
                }

                return spawned;
            }
    }

    /**
     * Items with state[9] of 0 are removed above 39 - state[6] px, or applied to the third car
     * when it exists and has flag 0x20 clear. Others are removed below 368 - state[6] px, or
     * applied to the first car while above 81920 (320 px). applyMissileEffect removes the item,
     * hence the i-- after it.
     */
    private static void updateMissiles() {
        for (int i = 0; i < decalCount; i++) {
            decals[i].updateMove();
            if (decals[i].state[9] == 0) {
                if (decals[i].posY >> 8 < 39 - decals[i].state[6]) {
                    decalCount--;
                    decals[i] = decals[decalCount];
                    decals[decalCount] = null;
                    i--;
                } else if (players[2] != null && (players[2].flags & 0x20) == 0 && decals[i].overlapsBounds(players[2])) {
                    applyMissileEffect(i, players[2]);                    
                    i--;
                }
            } else if (decals[i].posY >> 8 > 296 - decals[i].state[6] + 72) {
                decalCount--;
                decals[i] = decals[decalCount];
                decals[decalCount] = null;
                i--;
            } else if ((players[0].flags & 0x20) == 0 && decals[i].overlapsBounds(players[0]) && decals[i].posY < 81920) {
                applyMissileEffect(i, players[0]);                
                i--;                
            }
        }
    }

    /**
     * Shows a message first, then applies the effect chosen by the item's kind, then removes the
     * item by swapping in the last one and counts the action.
     */
    private static void applyMissileEffect(int i, Car car) {
        int missileType = decals[i].state[0]; 
        if (decals[i].subType == 2) { 
            SoundManager.play(9, 1);
        }
        
        // Kinds 51 and above use text 103 + kind, with 12 more for kinds above 51 when difficulty
        // is over 3. For example kind 52 at difficulty 4 gives 167.
        if (missileType >= 51) {
            if (difficulty > 3) {
                if (missileType == 51) {
                    showMessage(103 + missileType, levelInfo[difficulty3][3], 1, true, car);
                } else {
                    showMessage(103 + missileType + 12, levelInfo[difficulty3][3], 1, true, car);
                }
            } else {
                showMessage(103 + missileType, levelInfo[difficulty3][3], 1, true, car);
            }
        } else {
            
            String s = "";
            switch (missileType) {
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 20: 
                    // For example kind 7 shows text 68 with type 3.
                    showMessage(62 + missileType - 1, levelInfo[difficulty3][3], 3, true, car);
                    break;
                case 8:
                    try {
                        int points;
                        if (gameMode == 9 || gameMode == 10 || gameMode == 7) {
                            // Shown points are 500 times one more than the index that gameMode
                            // selects. For example coinCount 3 in mode 9 gives 2000, the same
                            // amount case 8 adds below.
                            points = 500 * (coinCount + 1);
                        } else if (gameMode == 2) {
                            points = 500 * (bestDepth + 1);
                        } else {
                            points = 500 * (overlayCount + 1);
                        }
                        
                        s = formatScore((long) points);
                        postMessage(applyTemplate(s), levelInfo[difficulty3][3], 5, true, car);
                    } catch (Exception exception) {
                    }
                    break;
                default:
                    showMessage(62 + missileType - 1, levelInfo[difficulty3][3], 5, true, car);
                    break;
            }
            
            // Every kind below 51 adds 300 on top of its own effect.
            addCash(300L);
        }

        mode--;
        switch (missileType) {
            case 1:
                if (lives < 99) {
                    lives++;                    
                    keysJustPressed |= 4;
                }
                break;
            case 2:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    balls[i2].speed += 256;
                    balls[i2].byteClamp();
                }
                // screenState keeps the net count of speed-ups minus slow-downs.
                screenState++;
				break;
            case 3:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    balls[i2].speed -= 256;
                    balls[i2].byteClamp();
                }
                screenState--;
				break;
            case 4:
                car.increaseLevel();
                SoundManager.play(6, 1);
                break;
            case 5:
                SoundManager.play(7, 1);
                car.decreaseLevel();
                break;
			case 6: 
				for (int i2 = 0; i2 < ballCount; ++i2) {
					if (balls[i2].carried) {
						balls[i2].release();
					}
				}
                spawnDebris(actionSeq, false, 1);
                break;
            case 7:
                players[1] = new Car(true);
                break;
            case 8:
                if (gameMode == 9 || gameMode == 10 || gameMode == 7) {
                    addCash(500 * (coinCount + 1));
                } else if (gameMode == 2) {
                        addCash(500 * (bestDepth + 1));
                } else {
                    addCash(500 * (overlayCount + 1));
                }
                break;
            case 9:
                queueHudItem(9);
              	break;
            case 10:
				// Below speedSetting and outside mode 8, the value is refilled to speedSetting, and the
				// animation restarts if it was empty. Otherwise it goes up by one, to at most 4.
				if (bounceCount < speedSetting && gameMode != 8) {
					if (bounceCount <= 0) {
						lastFont = 14;
						keyState = 0;
					}
					bounceCount = speedSetting;
				} else {
					if (bounceCount < 4) {
						bounceCount++;
					}
				}
                break;
            case 11:
                queueHudItem(11);
                break;
            case 12:
                car.flashTimer = 10000L;
                car.setFlag(Car.FLAG_INVINCIBLE);
                break;
            case 13:
                queueHudItem(13);
                break;
            case 15:
                queueHudItem(15);
                break;
            case 16:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    if (balls[i2].kind == 0) {
                        balls[i2].applyFlags(128);
                    }
                }
                break;
            case 17: 
                // Acts only when the first ball's size is over 2048.
                if (ballCount > 0 && balls[0].size > 2 * 1024) {
                    for (int i2 = 0; i2 < ballCount; i2++) {
						if (balls[i2].carried) {
							balls[i2].release();
						}
                    }

                    spawnDebris(2, true, ballCount);
                }

                break;
            case 18: 
                for (int i2 = 0; i2 < ballCount; i2++) {
                    if (balls[i2].kind == 0) {
                        balls[i2].applyFlags(256);
                    }
                }
                break;
            case 20:
                queueHudItem(20);
                break;
            case 22:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    balls[i2].applyFlags(1);
                }
                break;
            case 23:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    balls[i2].applyFlags(2);
                }
                break;
            case 24:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    balls[i2].applyFlags(4);
                }
                break;
            case 27:
                // Toggles the timer between off and 10000.
                if (car.skidTimer > 0L) {
                    car.skidTimer = 0L;                    
                } else {
                    car.skidTimer = 10000L;
                }
                break;
            case 28:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    balls[i2].applyFlags(64);
                }
                break;
            case 29:
                car.spinTimer = 10000L;
                break;
            case 30:
                car.slickTimer = 1000L;
                break;
            case 31:
                car.boostTimer = 10000L;
               	break;
            case 32:
                timeLimit += 10000L;
                break;
            case 51:
                bossActive = true;
                addCash(1500L);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:

                SoundManager.play(11, 1);

                // Maps kinds 52 to 83 onto 1 to 32.
                hitCount = (decals[i].state[0] - 51);
                addCash(1500L);
                break;
            default:
                break;
        }

        // This removal is why both callers step their index back.
        decalCount--;
        decals[i] = decals[decalCount];
        decals[decalCount] = null;
        actionCount++;
    }
    
    private static void drawMissiles(Graphics g) {       
        // Clips to the 230 by 250 area that starts at 5, 39, then restores the full screen for
        // later drawing.
        g.setClip(5, 39, 230, 250);
        
        for (int i = 0; i < decalCount; i++) {
            decals[i].paintBody(g);            
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void showMessage(int textId, int value, int type, boolean flag, Car car) {
        // Decodes the text bytes as UTF-8. Any exception from the lookup, decoding or posting is
        // swallowed, so the message simply does not appear.
        try {
            String text = new String(textBytes(textId), "UTF-8");
            postMessage(text, value, type, flag, car);
        } catch (Exception exception) {
        }
    }

    /*
     * Shows short text labels over the cars and queues extra ones when five are already on screen or
     * one was shown under ten ticks ago. It also spawns, moves and draws up to nine shot particles,
     * and runs a grid mini-game with a roaming boss. Live labels sit in itemPool and Actor.labels,
     * counted by effectGroupCount. Pending labels sit in six parallel arrays counted by levelCount,
     * and worldCount spaces them out. The mini-game runs when cameraX is 1: setPhase(1) builds the
     * board, updatePhase and the paint methods run it each frame, and clearStage frees it.
     * updateCamera applies one blast at a world point to tiles, linked units, vehicles and lockable
     * actors, in that order.
     */
    // Floating labels and their queue, shot particles, the lock icon, the invader mini-game and
    // the blast handling around a point. Members called here but declared in other source files
    // of this class include loadPack, loadSprite, unloadPack, setGameState, resetRound,
    // tickActionTimer, removeEnemy, randomInt, scaleByRate, sin, cos, addAngles, drawLivesLabel,
    // queueMessage, spawnMissile, hitEntity, spawnParticleAt and rectsOverlap.

    /**
     * A non-urgent label first drops exact text duplicates and anything above the worldIndex
     * priority. It also purges live labels whose state[5] is 0 and sets worldCount to 10, so a
     * surviving request can show at once. An urgent label skips all of this.
     */
    static void postMessage(String format, int lpad, int rpad, boolean urgent, Car onCar) {
        if (effectGroupCount > 0 && !urgent) {
            for (int i = 0; i < effectGroupCount; i++) {
                if (Actor.labels[i].equals(format)) {
                    return;
                }
            }
            // Worked example: with worldIndex 3, a call with rpad 5 returns here, while a call
            // with rpad 2 lowers worldIndex to 2.
            if (rpad > worldIndex) {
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
            worldIndex = rpad;
            worldCount = 10;
        }
        if (effectGroupCount < 5) {
            for (int i = 0; i < effectGroupCount; i++) {
                if (Actor.labels[i] == format) {
                    return;
                }
            }
            // If the spacing delay has run out, the label goes live now. Otherwise it joins the
            // queue if the queue has room, and is silently dropped if not.
            if (worldCount >= 10) {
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
                worldCount = 0;
            } else if (levelCount < 5) {
                labels[levelCount] = format;
                fontWidths[levelCount] = lpad;
                colOffsets2[levelCount] = 0;
                // The car's x position is what labelWidth holds for a queued entry, and heights
                // holds its y; updateMessages reads them back as the label position.
                labelWidth[levelCount] = onCar.posX;
                if (onCar == players[0]) {
                    heights[levelCount] = onCar.posY - 2560 - 18176;
                    labelPadding[levelCount] = 1;
                } else {
                    heights[levelCount] = onCar.posY + 18176;
                    labelPadding[levelCount] = -1;
                }
                if (urgent) {
                    colOffsets2[levelCount] = 1;
                }
                levelCount++;
            }
        } else if (!urgent) {
            // The live list is full and the label was not urgent, so the priority limit drops to 7
            // for the next requests.
            worldIndex = 7;
        }
    }

    /**
     * Must run once per tick: worldCount counts ticks here, so at most one queued label goes live
     * every 10 ticks.
     */
    private static void updateMessages() {
        worldCount++;
        if (worldCount >= 10
                && levelCount > 0
                && effectGroupCount < 5) {
            Actor.labels[effectGroupCount] = labels[0];
            Actor lb =
                    new Actor(
                            (byte) 3,
                            labelWidth[0],
                            heights[0],
                            new int[]{
                                    effectGroupCount, fontWidths[0],
                                    colOffsets2[0], labelPadding[0]
                            },
                            (short) -1);
            itemPool[effectGroupCount] = lb;
            effectGroupCount++;
            worldCount = 0;
            levelCount--;
            // Shifts the queue down one place after entry 0 is taken. Only the text, lpad and
            // urgent slots of the old tail are cleared; the position fields are overwritten on the
            // next enqueue.
            for (int i2 = 0; i2 < levelCount; i2++) {
                labels[i2] = labels[i2 + 1];
                fontWidths[i2] = fontWidths[i2 + 1];
                colOffsets2[i2] = colOffsets2[i2 + 1];
                labelWidth[i2] = labelWidth[i2 + 1];
                heights[i2] = heights[i2 + 1];
                labelPadding[i2] = labelPadding[i2 + 1];
            }
            labels[levelCount] = null;
            fontWidths[levelCount] = 0;
            colOffsets2[levelCount] = 0;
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
            // With levelIndex2 below 0 the loop still runs but creates no particles.
            if (levelIndex2 >= 0) {
                int offset;
                int enemyStyle = style;
                if (bossIndex == -2) {
                    enemyStyle = levelInfo[difficulty3][8];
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
     * Always clears dialogEnabled entries 54 to 58. Only phase 1, the grid mini-game, has setup work.
     */
    private static void setPhase(int phase) {
        for (int i = 54; i < 59; i++) {
            dialogEnabled[i] = false;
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
     * The low three bits of scrollX are set every frame before any early return. While
     * players[0] has flag 32, set by updateInvaders on contact, nothing else advances.
     */
    private static void updateRound() {
        scrollX |= 7;
        Vehicle ball;
        if ((players[0].flags & 32) != 0) {
            return;
        }
        flashSprite.advance();
        boss.advance();
        // Every 5000 to 9999 units of frameTime, flashSprite switches to a random animation from
        // 0 to 2.
        if (frameTime > lastSpawnTime) {
            lastSpawnTime = frameTime + (5000 + randomInt(5000));
            flashSprite.setAnim((byte) (0 + randomInt(3)));
        }
        ball = balls[0];
        switch (roundStage) {
            case 0:
                if (ball == null) {
                    return;
                }
                // An already cleared board skips straight to teardown. Otherwise levelCleared
                // starts play, and the first boss pass waits at least 10000 more.
                if (isBoardEmpty()) {
                    roundStage = 2;
                    return;
                } else if (levelCleared) {
                    roundStage = 1;
                    musicStartTime = frameTime + 10000;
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
     * During a pass, trophyEarned counts for one frame only and is cleared every frame. Once a hit
     * animation 7 finishes, the pass ends, the boss picks animation 5 or 6, and a random
     * diveSpawnTypes missile drops at the boss x and y 16384.
     */
    private static void updateDiveEvent() {
        if (blankBackground) {
            if (boss.animId == 7) {
                if (boss.isAnimDone()) {
                    blankBackground = false;
                    boss.setAnimForce((byte) (5 + randomInt(2)));
                    int t = randomInt(diveSpawnTypes.length);
                    spawnMissile(diveSpawnTypes[t], difficulty3, 16384, true);
                }
            } else if (trophyEarned) {
                boss.setAnim((byte) 7);
            } else {
                difficulty3 += bestDepth;
                // A pass ends once the boss leaves -5120 to 66560. A full crossing at 512 per
                // frame takes (66560 + 5120) / 512 = 140 frames.
                if (bestDepth < 0 && difficulty3 < -5120 || bestDepth > 0 && 66560 < difficulty3) {
                    blankBackground = false;
                }
            }
            trophyEarned = false;
            return;
        }
        // The next pass may start up to 9999 after this one begins. It enters at random from the
        // left edge moving right or from the right edge moving left.
        if (frameTime > musicStartTime) {
            musicStartTime = frameTime + randomInt(10000);
            blankBackground = true;
            if ((randomInt(2) & 1) == 0) {
                difficulty3 = -5120;
                bestDepth = 512;
            } else {
                difficulty3 = 66560;
                bestDepth = -512;
            }
            boss.setAnimForce((byte) (5 + randomInt(2)));
        }
    }

    private static void updateInvaders() {
        int moveSpeed = 256;
        boolean updateState;
        int dx2;
        // Speed rises as the grid empties: 256 with 20 or more left, 384 below 20, 512 below 10.
        // The count comes from the previous frame, since difficulty is rebuilt below.
        if (difficulty < 10) {
            moveSpeed = 512;
        } else if (difficulty < 20) {
            moveSpeed = 384;
        }
        if (alternate) {
            dx2 = scaleByRate(moveSpeed);
        } else {
            dx2 = -scaleByRate(moveSpeed);
        }
        updateState = true;
        difficulty = 0;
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
                        initActionTimer();
                        roundStage = 0;
                        levelCleared = false;
                    } else {
                        difficulty++;
                        // An active flag is consumed each frame. On a frame where the actor was
                        // not already marked, it plays a sound, retreats and becomes marked; any
                        // other frame clears the mark. So flags set on back-to-back frames make it
                        // retreat only on every second one.
                        if (activeFlags2[ballIndex]) {
                            activeFlags2[ballIndex] = false;
                            if (!trophiesSeen[ballIndex]) {
                                SoundManager.play(2, 1);
                                trophiesSeen[ballIndex] = true;
                                grid[row][col].retreat();
                            } else {
                                trophiesSeen[ballIndex] = false;
                            }
                        } else {
                            trophiesSeen[ballIndex] = false;
                        }
                        // An actor whose state[1] went negative is removed and, half the time,
                        // drops a random palette missile where it stood. An actor below y
                        // 81920 is removed without one.
                        if (grid[row][col].state[1] < 0) {
                            int pick;
                            if (randomInt(2) == 1) {
                                pick = randomInt(palette.length);
                                spawnMissile(palette[pick], grid[row][col].posX, grid[row][col].posY, true);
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
            roundStage = 2;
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
        if (blankBackground && rectsOverlap(x, y, w, h, difficulty3 - 2560, 13824, 5120, 5120)) {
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
        if (blankBackground) {
            // The boss is drawn at y 16384, the same height updateDiveEvent drops its missiles
            // from.
            boss.setPosition(difficulty3, 16384);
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
            Game.loadPack("/sb", true);
            Game.loadSprite(109, 9);
            Game.unloadPack();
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
            trophies = new boolean[30];
            activeFlags2 = new boolean[30];
            trophiesSeen = new boolean[30];
        }
        resetBoard();
    }

    /**
     * Lays out 5 rows of 6 kind-13 actors, each row typed by rowTypes. For example, row 2, column
     * 3 sits at x = 12160 + 3 * 6400 = 31360 and y = 20224 + 2 * 5120 = 30464.
     */
    private static void resetBoard() {
        roundStage = 0;
        alternate = true;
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
            trophiesSeen[i] = false;
        }
        blankBackground = false;
        lastSpawnTime = frameTime + (5000 + randomInt(5000));
        flashSprite.setAnim((byte) (0 + randomInt(3)));
        // 30 matches the full board, so the first updateInvaders pass uses the slowest speed, 256.
        difficulty = 30;
    }

    /**
     * After this, initLevel is needed before any board method runs again, since the boss,
     * flashSprite and the flag arrays are null.
     */
    private static void releaseAssets() {
        sprites[109] = null;
        sprites[110] = null;
        flashSprite = null;
        trophies = null;
        activeFlags2 = null;
        trophiesSeen = null;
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
        if (layerTiles != null) {
            // Layer 0 is entityMap in world coordinates. Each further layer reads layerTiles[layer
            // - 1] with the point shifted by entries 13 and 14 of that layer's offsets.
            layerCount = layerTiles.length + 1;
        }
        short[][] mapPtr = entityMap;
        for (int layer = 0; layer < layerCount; layer++) {
            int ctx = wx;
            int cty = wy;
            if (layer > 0) {
                mapPtr = layerTiles[layer - 1];
                ctx -= layerOffsets[layer - 1][13];
                cty -= layerOffsets[layer - 1][14];
            }
            int cx = ctx / 2560;
            int cy = cty / 2560;
            for (int tx = cx - 2; tx <= cx + 2; tx++) {
                if (tx >= 0 && tx < mapPtr.length) {
                    for (int ty = cy - 2; ty <= cy + 2; ty++) {
                        if (ty >= 0 && ty < mapPtr[0].length && mapPtr[tx][ty] >= 0) {
                            hitEntity(
                                    mapPtr[tx][ty],
                                    null,
                                    40 - ((tx - cx) < 0 ? -(tx - cx) : tx - cx) * 5 - ((ty - cy) < 0 ? -(ty - cy) : ty - cy) * 5, 2);
                        }
                    }
                }
            }
            // This sits inside the layer loop, so each layer adds its own burst of 12 shots, the
            // clamped value of dmg 16.
            spawnShotGroup(wx, wy, levelInfo[difficulty3][8], -1, 16);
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
            hitEntity(idx, null, 10 + dist, 2);
        }
    }

    /**
     * The centre is offset by (1280, 9984) from the point. Each vehicle's halfSize widens three
     * rings, and m.unitIndex names the enemy whose waitTicks grows.
     */
    private static void pushNearbyVehicles(int wx, int wy) {
        int t = wx + 1280;
        int ctx2 = wy + 9984;
        for (int i2 = 0; i2 < effectCount; i2++) {
            Vehicle m = effects[i2];
            int w3 = m.unitIndex;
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

    /*
     * Runs the shared, all-static state of a canvas game. It builds a scrolling stream of enemy groups
     * from a pattern table loaded with the level, and runs a two-sided battle in which players[2]
     * tracks the ball and returned balls score points. It also looks up UTF-8 strings in an indexed
     * byte table, switches screens while resetting timers, buttons and music, and animates an
     * end-of-round sequence. initLevel2 must run before initGroups, which needs levelOrder, worldCount and
     * combo. updateGroups then runs each frame, and clearLevel drops the level arrays afterwards.
     */
    /**
     * Every field is static, so all methods read and write one shared game state without passing it
     * around.
     */

  /**
   * Byte 0 of resource 82 gives the map width and byte 1 the pattern count. Records start after a
   * 4-byte header and worldCount*combo pattern bytes: for example, width 12 and 5 patterns put them
   * at byte 64. Any exception leaves tileMap null.
   */
  private static void initLevel2() {
    try {
      layerTiles = auxLayers = null;
      cameraY = maxY = 0;
      worldLevels = new int[]{4, 4, 4, 1, 2, 3, 5, 6, 6, 6, 9, 9, 11, 12, 13, 15, 16, 1, 22, 24, 1, 1, 27, 28, 29, 30, 31, 1, 12, 15, 15, 10, 10};
      levelOrder = readPackEntry(82);
      worldCount = levelOrder[0] & 255;
      worldIndex = levelOrder[1] & 255;
      alertLevel = worldCount;
      mapHeight = 20;
      tileMap = new short[worldCount][mapHeight];
      entityMap = new short[worldCount][mapHeight];

      // Every entity cell is cleared to -1 before parseRecords runs, so cells that no record fills
      // stay empty.
      for(int x = 0; x < entityMap.length; ++x) {
        for(int y = 0; y < entityMap[0].length; ++y) {
          entityMap[x][y] = -1;
        }
      }

      parseRecords(levelOrder, 4 + worldCount * worldIndex);
    } catch (Exception e) {
      tileMap = null;
    }
  }

  private static void initGroups() {
    levelLayouts = new short[worldCount][1];
    levelExtras = new short[worldCount][1];
    levelScores = new int[worldCount];
    groups = new Actor[25];
    entityGroup = 0;
    hitCount = 0;

    // The offset is decremented before each spawn. With levelParams[0] = 3, groups spawn at 5120,
    // 2560 and 0, with the first group placed furthest.
    int offset = levelParams[0] * 2560;

    for(int i = 0; i < levelParams[0]; ++i) {
      spawnGroup(offset -= 2560);
    }

  }

  /**
   * Nothing happens until a first ball exists.
   */
  private static void updateGroups() {
    if (balls[0] == null) {
      return;
    }

    if (entityGroup == 0) {
      spawnGroup(0);
    } else {
      for(int i = 0; i < entityGroup; ++i) {
        // A group with no remaining links counts as cleared. overlayCount counts cleared groups, and
        // in mode 2 it raises the best total kept in statValues[5].
        if (groups[i].noLinks()) {
          ++overlayCount;
          if (gameMode == 2 && overlayCount > statValues[5]) {
            statValues[5] = overlayCount;
          }

          groups[i] = null;

          // Later groups shift down one slot, and their enemies get the new index so that
          // linkIndex keeps matching the group's position. The --i then rechecks the group that
          // moved into slot i.
          for(int j = i; j < entityGroup - 1; ++j) {
            groups[j] = groups[j + 1];
            assignGroup(groups[j], j);
          }

          --i;
          --entityGroup;
          groups[entityGroup] = null;
        }
      }

      if (entityGroup > 0) {
        int[] links = groups[entityGroup - 1].linkIds;

        // only the first linked enemy of the newest group decides whether a new group is spawned
        for(int i = 0; i < links.length; ++i) {
          if (links[i] >= 0) {
            // A new group is added once the newest group's first linked enemy passes Y 2560.
            if (enemies[links[i]].cellY > 2560) {
              spawnGroup(0);
            }
            break;
          }
        }
      }
    }

    // Scroll speed is zero unless fire was requested. Rate grows with cleared groups and is capped
    // at levelParams[3], and it is scaled by frame time in milliseconds. For example, base 100,
    // levelParams[2] = 20, overlayCount 5 and levelParams[4] = 5 give a rate of 120, and a 50 ms
    // frame gives speed 6.
    int speed = 0;
    if (vibrationEnabled) {
      int base = levelParams[1];
      int rate = base + levelParams[2] * overlayCount / levelParams[4];
      if (rate > levelParams[3]) {
        rate = levelParams[3];
      }

      speed = (int)(frameDelta * (long)rate / 1000L);
    }

    for(int i = 0; i < entityGroup; ++i) {
      groups[i].state[3] = speed;
    }
  }

  /**
   * Negative link ids are skipped, so unused link slots leave no enemy changed.
   */
  private static void assignGroup(Actor group, int index) {
    int[] links = group.linkIds;

    for(int i = 0; i < links.length; ++i) {
      if (links[i] >= 0) {
        enemies[links[i]].linkIndex = index;
      }
    }

  }

  /**
   * Nothing is spawned once all 25 group slots are used.
   */
  private static void spawnGroup(int offset) {
    if (entityGroup >= groups.length) {
      return;
    }

    int pattern = randomInt(worldIndex);

    int i;
    // Each column gets its tile from the chosen pattern's row of the table at byte 4. The column's
    // id cell is cleared so spawnLevelEntities can fill it.
    for(i = 0; i < worldCount; ++i) {
      levelExtras[i][0] = -1;
      levelLayouts[i][0] = readTile(levelOrder, 4, i, pattern, worldCount);
    }

    // After this call, non-negative levelExtras entries are read as enemy indices.
    spawnLevelEntities(levelLayouts, levelExtras, -(entityGroup + 1));
    levelCount = 0;
    int lastId = -1;

    // Only consecutive repeats are merged, so an enemy spanning adjacent columns is recorded once.
    // Columns are reset to -1 for the next spawn.
    for(i = 0; i < alertLevel; ++i) {
      int id;
      if ((id = levelExtras[i][0]) >= 0 && id != lastId) {
        lastId = id;
        levelScores[levelCount++] = id;
      }

      levelExtras[i][0] = -1;
    }

    // A pattern that produced no enemies creates no group.
    if (levelCount > 0) {
      createGroup(offset);
    }

  }

  private static void createGroup(int offset) {
    Unit enemy = null;
    // The group's state array carries the enemy count at index 7.
    groups[entityGroup] = new Actor((byte)12, 0, 0, new int[]{3, 0, 0, 0, 8, 0, 0, levelCount, 0, 0, 0, 0}, (short)0);
    // The newest group's sub-cell remainder is added so that a new group lines up with the
    // previous one.
    offset += groupOffset();

    for(int i = 0; i < levelCount; ++i) {
      groups[entityGroup].linkIds[i] = levelScores[i];
      (enemy = enemies[levelScores[i]]).linkIndex = entityGroup;
      enemy.layerIndex = 0;
      // Cell coordinates become positions by multiplying by 2560, and Y is then shifted. For
      // example, cellY 3 with offset 100 gives 7780.
      enemy.cellX *= 2560;
      enemy.cellY = enemy.cellY * 2560 + offset;
      enemy.useAltFrame = false;
      // Enemies whose first behavior parameter is 20 receive a random entry from worldLevels as
      // their hit value.
      if (enemy.behaviorParams[0] == 20) {
        enemy.hitValues[0] = worldLevels[randomInt(worldLevels.length)];
      }
    }

    ++entityGroup;
  }

  /**
   * Returns cellY % 256 of the newest group's first linked enemy, or 0 when no group exists or
   * none of its links are set.
   */
  private static int groupOffset() {
    int result = 0;
    if (entityGroup > 0) {
      int[] links = groups[entityGroup - 1].linkIds;

      for(int i = 0; i < links.length; ++i) {
        if (links[i] >= 0) {
          return enemies[links[i]].cellY % 256;
        }
      }
    }

    return result;
  }

  /**
   * Flag 32 guards the round start, so later calls do nothing until that flag is cleared
   * elsewhere.
   */
  static void startRound() {
    if ((players[0].flags & 32) == 0) {
      players[0].setFlag(32);
      resetRound();
      initActionTimer();
      textOffsetX = 3;
      vibrationEnabled = false;
    }

  }

  /**
   * If decoding text 518 fails, the label is skipped and the overlayCount count is still drawn below
   * it.
   */
  private static void drawHud3(Graphics graphics) {
    drawLivesLabel();
    try {
      sprites[1].drawText(new String(textBytes(518), "UTF-8"), 208, 4, 17);
    } catch (Exception e) {
    }

    sprites[2].drawText("" + overlayCount, 208, 14, 17);
  }

  private static void clearLevel() {
    levelOrder = null;
    worldLevels = null;
    groups = null;
    entityGroup = 0;
    levelLayouts = levelExtras = null;
    levelScores = null;
    levelParams = null;
  }

  /**
   * Flag 32 on players[2] requests a launch: a new ball starts at X 30720, players[0] and
   * players[2] are re-centred there, and the flag is replaced by 1.
   */
  private static void updateBattle() {
    if (players[2] != null) {
      if ((players[2].flags & 32) != 0) {
        balls[ballCount] = new Vehicle(30720, 70144, computeCameraY() / 3, computeCameraY(), (byte)0);
        balls[ballCount].carried = true;
        balls[ballCount].carrier = players[0];
        ++musicVolume;
        ++ballCount;
        players[2].flags = 1;
        players[2].posX = players[0].posX = 30720;
      }

      for(int i = 2; i < 4; ++i) {
        if (players[i] != null) {
          players[i].update();
        }
      }

      // starPhase acts as a delay that counts down each frame before players[2] starts to follow.
      if (vibrationEnabled) {
        if (starPhase <= 0 && ballCount > 0) {
          if (players[2].flags != 32) {
            int targetX = players[2].posX + colOffsets2[hintTimer2];
            if (warpActive) {
              targetX = players[2].posX - colOffsets2[hintTimer2];
            }

            // players[2] moves by fontWidths toward the point where its offset target meets the
            // ball. It stays still inside a ±512 dead zone.
            if (targetX - balls[0].posX > 512) {
              players[2].posX += -fontWidths[hintTimer2];
              players[2].tilt = -1;
            } else if (targetX - balls[0].posX < -512) {
              players[2].posX += fontWidths[hintTimer2];
              players[2].tilt = 1;
            }

            // Clamps players[2] so its half-width stays between 1280 and 60160, and resets its
            // tilt when it hits either limit.
            if (players[2].posX - (players[2].width >> 1) < 1280) {
              players[2].posX = 1280 + (players[2].width >> 1);
              players[2].tilt = 0;
            } else if (players[2].posX + (players[2].width >> 1) > 60160) {
              players[2].posX = 60160 - (players[2].width >> 1);
              players[2].tilt = 0;
            }
          }

          // players[3], when present, copies the position and tilt of players[2].
          if (players[3] != null) {
            players[3].posX = players[2].posX;
            players[3].tilt = players[2].tilt;
          }
        } else {
          --starPhase;
        }
      }

      if (ballCount > 0) {
        for(int i = 0; i < ballCount; ++i) {
          // Only balls with velY <= 0 bounce. The launch offset scales with where the ball hit: a
          // hit a quarter-width right of centre gives (w/4)*2*speed/w = speed/2.
          if (balls[i].velY <= 0) {
            for(int j = 2; j < 4; ++j) {
              if (players[j] != null && balls[i].hitSides[j] && balls[i].launchFrom(players[j], (balls[i].posX - players[j].posX) * 2 * balls[i].speed / players[j].width, false)) {
                players[j].hitPending = true;
                players[j].liftOffset = 3;
                players[j].liftStep = -1;
              }
            }
          }
        }
      }
    }

    if (ballCount > 0) {
      // drop balls that have fallen below the bottom edge
      for(int i = 0; i < ballCount; ++i) {
        // Removal swaps the last ball into slot i and rechecks that slot with --i. The vacated
        // last slot is set to null.
        if (balls[i].posY + balls[i].halfSize < 9984) {
          --ballCount;
          if (ballCount > 0) {
            balls[i] = balls[ballCount];
            --i;
          }

          balls[ballCount] = null;
        }
      }

      // Losing every ball scores activeSprite and sets flag 32 on players[2] for a relaunch.
      // Because this branch returns, the win check below runs on a later frame.
      if (ballCount == 0) {
        vibrationEnabled = false;
        ++activeSprite;
        keysJustPressed |= 2;
        players[2].setFlag(32);
        return;
      }
    } else {
      vibrationEnabled = false;
      if ((players[2].flags & 32) != 0) {
        for(int i = 0; i < 2; ++i) {
          if (players[i] != null) {
            players[i].posX = 30720;
          }
        }
      } else if ((players[0].flags & 32) == 0) {
        players[0].setFlag(32);
        resetRound();
        if (deathCount >= 3) {
          textOffsetX = 3;
        }
      }
    }

    // Three points end the match and open state 17.
    if (activeSprite >= 3) {
      timeRemaining = 0L;
      phase2 = 0;
      setGameState(17);
    }

  }

  private static void drawStatus() {
    // Shows activeSprite and deathCount as a score pair.
    sprites[1].drawText("" + activeSprite + " : " + deathCount, 120, 19, 3);
  }

  private static void drawPlayers(Graphics graphics) {
    for(int i = 2; i < 4; ++i) {
      if (players[i] != null) {
        players[i].draw(graphics, true);
      }
    }

  }

  /**
   * players[2] is created only once, at Y 41<<8 (10496), and both scores are reset on every call.
   */
  private static void initPlayers() {
    if (players[2] == null) {
      players[2] = new Car(false);
      players[2].posY = 41 << 8;
      players[2].setFlag(1);
    }

    deathCount = activeSprite = 0;
  }

  /**
   * With an index, two little-endian bytes give the count, followed by that many 16-bit
   * little-endian values. For example, bytes 02 00 05 00 0A 00 give the values 5 and 10. Without
   * an index, the values are built by scanning the data.
   */
  private static void loadTileData(int slot, byte[] data, byte[] index) {
    soundData[slot] = data;
    if (index != null) {
      // little-endian count followed by little-endian offsets
      int count = index[0] & 255 | (index[1] & 255) << 8;
      soundLengths[slot] = new short[count];

      for(int i = 0; i < count; ++i) {
        soundLengths[slot][i] = (short)((index[2 + (i << 1)] & 255) + ((index[3 + (i << 1)] & 255) << 8));
      }
    } else {
      buildTileIndex(slot);
    }

  }

  /**
   * Makes two passes: one counts terminators and one records them. Each stored value is the
   * terminator position + 1, so for "Hi\0Yo\0" the values are 3 and 6.
   */
  private static void buildTileIndex(int slot) {
    int length = soundData[slot].length;
    int count = 0;

    // bytes 1 and 2 escape the byte after them, a 0 ends an entry
    int i;
    byte value;
    for(i = 0; i < length; ++i) {
      if ((value = soundData[slot][i]) == 1 || value == 2) {
        ++i;
      } else if (value == 0) {
        ++count;
      }
    }

    soundLengths[slot] = new short[count];
    count = 0;

    for(i = 0; i < length; ++i) {
      if ((value = soundData[slot][i]) == 1 || value == 2) {
        ++i;
      } else if (value == 0) {
        soundLengths[slot][count++] = (short)(i + 1);
      }
    }

  }

  /**
   * A null argument is treated as empty, so the result is never null.
   */
  private static byte[] concatBytes(byte[] first, byte[] second) {
    int firstLength = 0;
    int secondLength = 0;
    if (first != null) {
      firstLength = first.length;
    }

    if (second != null) {
      secondLength = second.length;
    }

    byte[] result = new byte[firstLength + secondLength];
    if (first != null) {
      System.arraycopy(first, 0, result, 0, firstLength);
    }

    if (second != null) {
      System.arraycopy(second, 0, result, firstLength, secondLength);
    }

    return result;
  }

  /**
   * Returns null if UTF-8 encoding throws.
   */
  private static byte[] concatText(byte[] data, String text) {
    try {
      return concatBytes(data, text.getBytes("UTF-8"));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Entry n starts at entry n-1's stored value, or at 0 for n = 0. Its length is its own value
   * minus start minus 1, which drops the terminator. With values 3 and 6, entry 1 is bytes 3..4.
   * Values are read unsigned, so offsets up to 65535 work. An empty entry returns null, and an
   * out-of-range index or a missing table returns a single space.
   */
  static byte[] textBytes(int index) {
    if (soundData[0] != null && index >= 0 && index < soundLengths[0].length) {
      int start = index == 0 ? 0 : soundLengths[0][index - 1] & '\uffff';
      int length;
      if ((length = (soundLengths[0][index] & '\uffff') - start - 1) == 0) {
        return null;
      } else {
        byte[] result = new byte[length];
        System.arraycopy(soundData[0], start, result, 0, length);
        return result;
      }
    } else {
      byte[] blank;
      (blank = new byte[1])[0] = 32;
      return blank;
    }
  }

  /**
   * Any failure gives "???". This includes the null that textBytes returns for an empty entry,
   * because new String(null, ...) throws.
   */
  private static String getText(int index) {
    String text = null;

    try {
      text = new String(textBytes(index), "UTF-8");
    } catch (Exception e) {
      text = "???";
    }

    return text;
  }

  /**
   * The speed a ball is given when it is made or reset: the speed the ball code falls back to.
   */
  static int randomSpeed() {
    return 1280;
  }

  /**
   * True once something earlier in the frame has moved the game out of play.
   */
  private static boolean isGameOver() {
    return screenId != 14;
  }

  /**
   * Starts a fade from black lasting the given number of frames: updateFrame shortens columnCount
   * by 40 a frame and drops key presses while it runs.
   */
  private static void startCountdown(int frames) {
    columnCount = frames * 40;
  }

  /**
   * The selected world restarts from its first level.
   */
  private static void resetWorld() {
    comboCount = levelIndex * 7;
  }

  /**
   * BLB2 keeps no record store in this program (its plays counter is the jukebox's), so progress
   * stays in memory and there is nothing to write.
   */
  private static void storeRecord(int[] data, int id) {
  }

  /**
   * Item 15 covers the units present when it starts; Car.updateEvents upgrades up to maxUnits of
   * them while the paddle carries flag 8.
   */
  private static void useSpecialItem() {
    maxUnits = enemySlotsUsed;
  }

  /**
   * Keeps item 15 marked active while its timer runs.
   */
  static void updateItemEffect() {
    itemActive = true;
  }

  /**
   * The paddle was caught by a falling actor (its wreck flag is already set): a life is lost and
   * the round starts again.
   */
  static void handleCatch() {
    loseLife();
    resetRound();
  }

  /**
   * The panel colour of each stage style, read by loadStage (styles 0 to the given one); no style
   * data sets them, so every panel is black.
   */
  private static void initTables(int styles) {
    palette = new int[styles + 1];
  }

  /**
   * Re-entering the current state does nothing. Otherwise the shared timers reset to 0, or to 5000
   * when flagR was clear, and flagR is set.
   */
  private static void setGameState(int state) {
    if (state == screenId) {
      return;
    }

    int previous = screenId;
    screenId = state;
    exiting = false;
    menuOpen = false;
    splashStartTime = 0L;
    dirtyFlags2 = -1;
    blinkCounter = 0;
    elapsedMillis = 0L;
    if (!flagR) {
      blinkCounter = 5000;
      elapsedMillis = 5000L;
      flagR = true;
    }

    columnCount = 0;
    switch (state) {
      case 1:
      // flagR is cleared so that the next state change starts its timers at 5000 again.
      case 13:
        SoundManager.stopAll();
        hoverSlot = -1;
        resetScreenStack();
        elapsedMillis = 5000L;
        blinkCounter = 1;
        flagR = false;
        buttonA = 3;
        buttonB = 3;
        loadStep = -1;
        keysJustPressed |= 2;
        return;
      case 2:
        // Music 12 starts only if it is not already prepared. Otherwise the switch falls through
        // to the end with nothing more to do.
        if (!SoundManager.isPrepared(12)) {
          SoundManager.stopAll();
          SoundManager.play(12, 1);
          return;
        }
        break;
      case 3:
        if (currentMenu != null) {
          // The last two entries of a menu array hold its button ids.
          buttonA = currentMenu[currentMenu.length - 2];
          buttonB = currentMenu[currentMenu.length - 1];
        }

        if (currentMenu == mainMenuItems && previous == 26) {
          exiting = true;
        }

        if (currentMenu == mainMenuItems) {
          if (!SoundManager.isPrepared(12) && !rightSoftKeyVisible) {
            hoverSlot = -1;
            SoundManager.stopAll();
            SoundManager.play(12, 1);
          }

          rightSoftKeyVisible = false;
          return;
        }
        break;
      case 6:
        elapsedMillis = 5000L;
        return;
      case 14:
        if (!SoundManager.isPrepared(musicId)) {
          SoundManager.stopAll();
          SoundManager.play(musicId, -1);
        }
        // Play's clock counts from here, so time spent in the in-game menu is not charged.
        resumeTime = System.currentTimeMillis();
        buttonA = 3;
        buttonB = 56;
        keysJustPressed |= 32;
        return;
      case 15:
        counterA = 0;
        // + binds tighter than <<, so the start position is (240 + logo width) << 8, and the panel
        // travels the logo width in 10 steps.
        menuBoxY = 240 + logoImage.getWidth() << 8;
        panelStepX = (logoImage.getWidth() << 8) / 10;
        panelY = -19456;
        panelStepY = 1996;
        try {
          byte[] bytes = creditsText.getBytes("UTF-8");
          sprites[1].selectFont(3);
          SpriteSet.lineBreaks = sprites[1].wrapText(bytes, 140);
        } catch (Exception e) {
        }
        statusTimer = 0;
        // Rounds the line count up to pages of 10, so 23 gives 3 and 20 gives 2. If wrapText
        // throws, the earlier lineBreaks is used.
        statusColor = SpriteSet.lineBreaks[0] / 10 + 1;
        if (SpriteSet.lineBreaks[0] % 10 == 0) {
          --statusColor;
        }
        buttonB = 60;
        return;
      case 16:
        bestDepth = -76800;
        flagR = true;
        buttonA = 3;
        buttonB = 54;
        return;
      case 17:
        if (gameMode == 9) {
          savedLives = lives;
        }

        buttonA = 3;
        buttonB = 3;
        introStep = 0;
        introCountdown = -1;
        introY = -180;
        introTargetY = 420;
        introBlinks = 2;
        timeRemaining = 0L;
        keyState = 0;
        SoundManager.play(21, 1);
        return;
      case 19:
        buttonA = 3;
        buttonB = 54;
        return;
      case 20:
      case 21:
        elapsedMillis = 5000L;
        blinkCounter = 1;
        buttonA = 3;
        buttonB = 54;
        // tickCounter adds 15 when nothing was bought. It then adds 45 in mode 9, except for a
        // boss round whose coinCount entry is not achieved, and 23 in other modes.
        tickCounter = 0;
        if (!levelCleared) {
          tickCounter += 15;
        }

        if (gameMode == 9) {
          if (bossActive) {
            if (achievedFlags[coinCount]) {
              tickCounter += 45;
            }
          } else {
            tickCounter += 45;
          }
        } else {
          tickCounter += 23;
        }

        timeRemaining = System.currentTimeMillis();
        return;
      case 24:
        fadeAlpha = 0;
        screenFade = 0;
        return;
      case 26:
        resetScreenStack();
        // A zero in charWidths[0] is raised to 1.
        if (charWidths[0] == 0) {
          charWidths[0] = 1;
        }

        if ((previous == 3 || previous == 4) && currentMenu == mainMenuItems) {
          exiting = true;
        }

        SoundManager.stopAll();
        return;
      case 27:
        keysJustPressed |= 2;
        fadeAlpha = 0;
        screenFade = 0;
        return;
      case 28:
        hoverSlot = -1;
        System.out.println(" GAMESTATE.SHOP:..");
        SoundManager.stopAll();
        // Sound 4 plays once and 14 is started with the same -1 repeat argument used for the level
        // music.
        SoundManager.play(4, 1);
        SoundManager.play(14, -1);
        break;
      case 29:
        return;
      case 31:
        SoundManager.stopAll();
        hoverSlot = -1;
        return;
      default:
        return;
    }

  }

  /**
   * Drives the sequence set up by state 17 one tick at a time.
   */
  private void updateTick() {
    idleElapsed = 0L;
    if (introCountdown == -1) {
      // introY reaches 120 at step 10 and introTargetY at step 20. At steps 10 and 20 a pause of
      // 12 ticks (11 down to -1) starts and introBlinks drops from 2 to 0.
      ++introStep;
      introY = 120 - (10 - introStep) * 30;
      introY = introY > 120 ? 120 : introY;
      introTargetY = 120 + (20 - introStep) * 30;
      introTargetY = introTargetY < 120 ? 120 : introTargetY;
      if (introStep != 0 && introStep < 30 && introStep % 10 == 0) {
        introCountdown = 11;
        --introBlinks;
      }
    } else {
      --introCountdown;
    }

    // A key press after one second skips the remaining slide to the final positions. If the slide
    // is already done, the press backdates timeRemaining by 5000 so the 4-second effects window
    // ends at once.
    if (keyState != 0 && elapsedMillis > 1000L) {
      if (introBlinks == 0 && introCountdown == -1) {
        timeRemaining = System.currentTimeMillis() - 5000L;
      } else {
        introStep = 30;
        introY = 120;
        introTargetY = 120;
        introBlinks = 0;
        introCountdown = -1;
      }

      keyState = 0;
    }

    // Values under 1000 mean not started, since state 17 sets 0, and are replaced by the current
    // time.
    if (timeRemaining < 1000L) {
      timeRemaining = System.currentTimeMillis();
    } else if (System.currentTimeMillis() - timeRemaining < 4000L) {
      // The stored time is bumped by 1 each tick, which lets its remainder pick every 4th and 10th
      // tick for bursts. random.nextInt() % 29440 is signed, so X spans 1281..60159.
      ++timeRemaining;
      int x = 30720 + random.nextInt() % 29440;
      int y = 37888 + random.nextInt() % 32896;
      if (timeRemaining % 4L == 0L) {
        spawnShotGroup(x, y, levelInfo[difficulty3][9], -1, 16);
      }

      if (timeRemaining % 10L == 0L) {
        spawnShotGroup(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, levelInfo[difficulty3][8], -2, 10);
      }

      if (System.currentTimeMillis() - timeRemaining < 1000L && players != null && players[0] != null && elapsedMillis > 3000L) {
        players[0].tilt = 5000;
        players[0].update();
      }
    } else if (players != null && players[0] != null && players[0].posX <= 87040) {
      if (players != null && players[0] != null) {
        players[0].tilt = 5000;
        players[0].update();
      }
    } else {
      // Mode 10 maps to 3, mode 9 to 0, and every other mode to 4.
      phase2 = gameMode == 10 ? 3 : gameMode != 9 ? 4 : 0;
      switch (phase2) {
        case 0:
          updateStats();
          // State 21 is chosen when the game is over or when coinCount % 7 == 6 and coinCount is
          // not 55. For example, 13 goes to 21 and 55 goes to 20. Without a purchase, cash of
          // 2000*(difficulty3+1) is added, which is 6000 at difficulty 2.
          setGameState(!gameOver && (coinCount == 55 || coinCount % 7 != 6) ? 20 : 21);
          if (!levelCleared) {
            addCash(2000 * (difficulty3 + 1));
          }
          break;
        case 3:
        case 4:
          updateStats();
          advanceLevel();
          break;
        default:
          break;
      }

      timeRemaining = System.currentTimeMillis();
    }

    // Particles and shots advance on every tick, whichever branch ran above.
    updateParticles();
    updateShots();
  }

    /*
     * Runs a 240x320 game screen whose whole state lives in static fields that its methods read and
     * write in turn. runLoadStep builds resources one stage per call, keyed on blinkCounter, and must
     * reach stage 7 before the flag arrays that advanceLevel indexes exist. Each frame updateWorld
     * moves balls, players and decals and pays cash; when a round ends it records bossActive and
     * hitCount. advanceLevel then consumes those values to mark progress in charWidths and the flag
     * arrays and to pick the next state. moveUnit walks path units through waypoints in layerOffsets,
     * while mergeBlocks and selectBlockAt keep the enemies array and the entityMap grid in step.
     */

    /**
     * Draws the result overlay on top of the frozen board, with a full-screen clip for the level
     * and the HUD and an inner clip for the player, particles and shots. The gauge is 180 tall
     * after a game over and 130 otherwise.
     */
    private static void paintResult(Graphics g) {
        setPlayfieldClip(g);
        g.setClip(0, 0, 240, 320);
        paintLevel(g);
        drawScene(g, false);

        g.setClip(5, 39, 230, 257);
        players[0].draw(g, false);
        drawParticles(g);

        paintShots(g);
        g.setClip(0, 39, 240, 257);
        SpriteSet.drawOffset = 0;
        SpriteSet.drawOffset = 0;
        g.setClip(0, 0, 240, 320);

        drawHud(g);
        drawGauge(g, 1, 0, (gameOver ? 180 : 130), 160, false, false);

        // For the first 1000 of frameTime only the board and gauge show; the footer is skipped
        // too.
        if (frameTime < 1000L) {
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
     * Commits a finished round: the score is banked (elapsedTime), statValues[16] counts game overs,
     * and the boss and hitCount results from updateWorld are turned into flags before the next
     * state is chosen.
     */
    static void advanceLevel() {
        elapsedTime = cash;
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
            SoundManager.stopAll();
            setGameState(31);
        } else if (phase2 == 3) {
            setGameState(1);
            themeChanged = true;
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
                    loadStep = 9;
                    return;
                }
                if (cameraX < 7) {
                    comboCount = coinCount + 1;
                }
                // lastCleared is set only on a world's first completion, e.g. coinCount 13 with
                // charWidths[1] at 5 gives 1, opens charWidths[2] and bumps difficulty3; a world
                // already at 10 gives -1 and unlocks nothing.
                lastCleared = (charWidths[coinCount / 7] < 10 ? coinCount / 7 : -1);
                charWidths[coinCount / 7] = 10;
                switch (lastCleared) {
                    case 7: {
                        finaleActive = true;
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
                    if (finaleActive) {
                        menuMode = 2;
                    }
                }
            } else if (coinCount == 7 * 8) {
                // z is 8 only while the last world is unfinished, so finaleActive is set on its
                // first completion and gameMode 9 then opens levelIndex 2.
                int z = ((charWidths[charWidths.length - 1] < 10 ? coinCount / 7 : -1));
                if (z == 8) {
                    finaleActive = true;
                }
                if (gameMode == 9) {
                    setGameState(1);
                    menuMode = 1;
                    if (finaleActive) {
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
        if ((keyState & ((1 << 4) | (1 << 11) | (1 << 19))) != 0 || (ballCount == 0 && startBulletCount == 0 && decalCount == 0)) {
            if (ballCount != 0) {
                addCash(ballCount * 1000);
            }
            for (int i = 0; i < decalCount; ++i) {
                long awardCash = 300L;
                if (decals[i].state[0] == 51) {
                    bossActive = true;
                    awardCash = 1500L;
                } else {
                    if (decals[i].state[0] > 51) {
                        hitCount = decals[i].state[0] - 51;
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
        for (int i = decalCount - 1; i >= 0; --i) {
            if (decals[i] != null && decals[0].state[8] == 0) {
                if (blinkCounter % 3 == 2) {
                    long awardCash = 300L;
                    if (decals[i].state[0] == 51) {
                        bossActive = true;
                        awardCash = 1500L;
                        addCash(awardCash);
                    } else if (decals[i].state[0] > 51) {
                        hitCount = decals[i].state[0] - 51;
                    } else {
                        addCash(awardCash);
                    }
                    --mode;
                    ++actionCount;
                    --decalCount;
                    decals[i] = null;
                    break;
                }
            }
        }

        for (int i = 0; i < ballCount; ++i) {
            if (balls[i].carried) {
                balls[i].move(i);
            }
        }
        // Input is ignored while bit 5 of player 0's flags is set; when both directions are held,
        // bits 10/2 take priority over 12/3.
        if ((players[0].flags & (1 << 5)) == 0) {
            if ((keyPressed & ((1 << 10) | (1 << 2))) != 0) {
                for (int i = 0; i < 2; ++i) {
                    if (players[i] != null) {
                        players[i].steer(false);
                    }
                }
            } else if ((keyPressed & ((1 << 12) | (1 << 3))) != 0) {
                for (int i = 0; i < 2; ++i) {
                    if (players[i] != null) {
                        players[i].steer(true);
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
                balls[i].byteClamp();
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
        paintGame(g);
    }

    /**
     * Runs one loading stage per call, chosen by blinkCounter; values above 7 only perform the
     * timeout check below.
     */
    private void runLoadStep() {
        switch (blinkCounter) {
            case 1: {
                // The 115-slot sprite table must exist before any loadSprite call.
                sprites = new SpriteSet[115];
                loadPack("/d1", true);
                loadSprite(0, 0);
                disableSoundCheck();
                detectPlatformQuirks();
                SoundManager.init(26);
                appVersion = ((MIDlet) GloftBLB2.midlet).getAppProperty("MIDlet-Version");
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
            case 3: {
                loadSprite(8, 8);
                loadSprite(10, 10);
            } break;
            case 4: {
                loadSprite(1, 1);
                loadSprite(2, 2);
            } break;
            case 5: {
                // Shared sprite data is set before sprite 5 is loaded.
                SpriteSet.sharedData = readPackEntry(14);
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
                savedLives = 3;
                resetMessages();
                upgradeLevels = new byte[18];
                initRecords();

                loadPack("/s", true);
                // Entries 0 and 1 of the "/s" resource feed loadTileData, and the resource is
                // released right after.
                byte[] map = readPackEntry(0);
                byte[] objects = readPackEntry(1);
                loadTileData(0, map, objects);
                unloadPack();

                lastSpawnTime = System.currentTimeMillis();
                loadState = 5;
            } break;
        }
        // leave the loading screen once it has been shown for two seconds
        if (loadState == 5) {
            long current = System.currentTimeMillis();
            if ((current - lastSpawnTime) > 2000L) {
                SoundManager.musicEnabled = PlayerCanvas.soundEnabled;
                SoundManager.sfxEnabled = PlayerCanvas.soundEnabled;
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
        // e.g. speed 60 and frameDelta 50 give 768, i.e. 3 pixels. The other axis moves that step
        // times its delta divided by the whole-pixel delta of the main axis.
        boolean movingAlongX = (deltaX < 0 ? -deltaX : deltaX) >= (deltaY < 0 ? -deltaY : deltaY);
        if (movingAlongX) {
            int reminderY = deltaY / (deltaX >> 8);
            int startX = layerOffsets[unit][13];
            layerOffsets[unit][13] = (int) (deltaX < 0 ? layerOffsets[unit][13] - ((layerOffsets[unit][2] * frameDelta << 8) / 1000l) : layerOffsets[unit][13] + ((layerOffsets[unit][2] * frameDelta << 8) / 1000l));
            layerOffsets[unit][14] = (layerOffsets[unit][14] + (reminderY * (layerOffsets[unit][13] - startX) >> 8));
        } else {
            int reminderX = deltaX / (deltaY >> 8);
            int startY = layerOffsets[unit][14];
            layerOffsets[unit][14] = (int) (deltaY < 0 ? layerOffsets[unit][14] - ((layerOffsets[unit][2] * frameDelta << 8) / 1000l) : layerOffsets[unit][14] + ((layerOffsets[unit][2] * frameDelta << 8) / 1000l));
            layerOffsets[unit][13] = (layerOffsets[unit][13] + (reminderX * (layerOffsets[unit][14] - startY) >> 8));
        }
    }

    /**
     * Replaces two blocks with one box covering both and returns its slot; the other slot is left
     * null.
     */
    static int mergeBlocks(int first, int second) {
        int bigger_index, block_id;

        // the block nearer the origin keeps its slot
        if (enemies[first].cellX >= enemies[second].cellX && enemies[first].cellY >= enemies[second].cellY) {
            bigger_index = second;
            block_id = first;
        } else {
            bigger_index = first;
            block_id = second;
        }

        // The box spans from the kept block's corner to the other block's far edge, e.g. (2,3)
        // with a 1x1 block at (4,3) gives width 3, height 1.
        int x = enemies[bigger_index].cellX,
                y = enemies[bigger_index].cellY,
                width = (enemies[block_id].cellX - enemies[bigger_index].cellX) + enemies[block_id].cellWidth,
                height = (enemies[block_id].cellY - enemies[bigger_index].cellY) + enemies[block_id].cellHeight;
        int specialType = enemies[bigger_index].kind, health = 0;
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
        if (enemies[bigger_index].hitValues[0] > 0) {
            health = enemies[bigger_index].hitValues[0];
        } else if (enemies[block_id].hitValues[0] > 0) {
            health = enemies[block_id].hitValues[0];
        }

        enemies[bigger_index] = null;
        enemies[block_id] = null;

        enemies[bigger_index] = new Unit(x, y, width, height, value);
        enemies[bigger_index].index = bigger_index;
        enemies[bigger_index].hitValues[0] = health;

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
     * findAdjacentActor, in Actor.foundY and Actor.foundX.
     */
    static boolean selectBlockAt(int x80, int y) {
        // search range grows with the player's size
        int tries = 25;
        switch (players[0].level) {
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
            int _sxl = (enemies[entityMap[sx][y]].cellX * 10) >> 8;
            int _sxr = ((enemies[entityMap[sx][y]].cellX + enemies[entityMap[sx][y]].cellWidth) * 10) >> 8;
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
                if (entityMap[col][y] >= 0 && enemies[entityMap[col][y]].cellX >= _sx1 && enemies[entityMap[col][y]].cellX + enemies[entityMap[col][y]].cellWidth - 1 < _sx2) {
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
            Actor.foundX = exid;
            Actor.foundY = sx2;
            return true;
        }

        return false;
    }

    /*
     * Runs one frame of a ball-and-paddle arcade game on a MIDP Canvas: updateGame advances play and
     * paintGame draws it. All state lives in static fields that every method reads and writes.
     * updateGame turns key bitmasks into steering and launches, runs the millisecond clock, moves
     * vehicles, cars, units and actors, then calls checkRoundEnd and processActorCount to decide
     * whether a ball was lost or the stage was cleared, and calls updateMessages last. Lists such as
     * vehicles and units are kept packed by their count fields: an entry is removed by moving the last
     * entry into its slot, so their order is not stable.
     */
    /**
     * Because every field is static, all instances of this canvas share one game state.
     */
    // 游戏主逻辑类，负责游戏循环、渲染与交互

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
        if (enemies[actorIndex].behaviorParams[0] == 7 || enemies[actorIndex].behaviorParams[0] == 6 || enemies[actorIndex].behaviorParams[0] == 8 || enemies[actorIndex].behaviorParams[0] == 9 || enemies[actorIndex].behaviorParams[0] == 11) {
            return -1;
        }
        // Only kinds 0, 2, 4 and 6 can be paired.
        if (enemies[actorIndex].kind != 0 && enemies[actorIndex].kind != 2 && enemies[actorIndex].kind != 4 && enemies[actorIndex].kind != 6) {
            return -1;
        }
        int cellX = enemies[actorIndex].cellX;
        int cellY = enemies[actorIndex].cellY;
        int cellWidth = enemies[actorIndex].cellWidth;
        int cellHeight = enemies[actorIndex].cellHeight;
        int searchX = 0;
        int searchY = 0;
        int matches = 0;
        // Reads the cell just past the left edge. The candidate must start on the same row with
        // the same height, so a taller or offset block there is refused.
        if (direction == 0 && cellX > 0 && actorGrid[cellX - 1][cellY] >= 0) {
            short left = actorGrid[cellX - 1][cellY];
            if (cellY == enemies[left].cellY && cellHeight == enemies[left].cellHeight && enemies[actorIndex].kind == enemies[left].kind && minX <= enemies[left].cellX && enemies[left].behaviorParams[0] != 7 && enemies[left].behaviorParams[0] != 6 && enemies[left].behaviorParams[0] != 8 && enemies[left].behaviorParams[0] != 9 && enemies[left].behaviorParams[0] != 11) {
                return left;
            }
        }
        // The right neighbour is read at cellX + cellWidth. For example, with cellX 3 and width 2
        // it reads column 5, and it must end by maxX, that is cellX + cellWidth <= maxX.
        if (direction != 2 && cellX + cellWidth < actorGrid.length && actorGrid[cellX + cellWidth][cellY] >= 0) {
            short right = actorGrid[cellX + cellWidth][cellY];
            if (cellY == enemies[right].cellY && cellHeight == enemies[right].cellHeight && enemies[actorIndex].kind == enemies[right].kind && maxX >= enemies[right].cellX + enemies[right].cellWidth && enemies[right].behaviorParams[0] != 7 && enemies[right].behaviorParams[0] != 6 && enemies[right].behaviorParams[0] != 8 && enemies[right].behaviorParams[0] != 9 && enemies[right].behaviorParams[0] != 11) {
                return right;
            }
        }
        if (direction == 1 && cellX > 0 && actorGrid[cellX - 1][cellY] >= 0 && cellY == enemies[(enemyId2 = actorGrid[cellX - 1][cellY])].cellY && cellHeight == enemies[enemyId2].cellHeight && enemies[actorIndex].kind == enemies[enemyId2].kind && minX <= enemies[enemyId2].cellX && enemies[enemyId2].behaviorParams[0] != 7 && enemies[enemyId2].behaviorParams[0] != 6 && enemies[enemyId2].behaviorParams[0] != 8 && enemies[enemyId2].behaviorParams[0] != 9 && enemies[enemyId2].behaviorParams[0] != 11) {
            return enemyId2;
        }
        // Above, the candidate must share cellX and cellWidth and lie entirely inside minX..maxX.
        if (cellY > 0 && actorGrid[cellX][cellY - 1] >= 0) {
            short above = actorGrid[cellX][cellY - 1];
            if (cellX == enemies[above].cellX && cellWidth == enemies[above].cellWidth && enemies[actorIndex].kind == enemies[above].kind && minX <= enemies[above].cellX && maxX >= enemies[above].cellX + enemies[above].cellWidth && enemies[above].behaviorParams[0] != 7 && enemies[above].behaviorParams[0] != 6 && enemies[above].behaviorParams[0] != 8 && enemies[above].behaviorParams[0] != 9 && enemies[above].behaviorParams[0] != 11) {
                return above;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Advances one frame of play. Timers, cheats and the continue check come first; then the
     * clock, input, movement, round-end and stage-clear checks, the mode-specific update and actor
     * updates; updateMessages comes last.
     */
    private void updateGame() {
        if (hoverSlot >= 0) {
            hoverSlot--;
        }
        if (viewX > 0) {
            viewX--;
        }
        // Key 0x100000 skips the level in every mode except 8.
        if ((keyState & 0x100000) != 0 && gameMode != 8) {
            advanceLevel();
        }
        if (cheatsEnabled && (keyState & 0x10000) != 0) {
            languageIndex = languageIndex < 10 ? (byte) 10 : (byte) 0;
        }
        // A full cannon charge with bulletCount at 0 also ends the level.
        if ((players[0].flags & Car.FLAG_SPEED) != 0 && soundChannel >= volumeLevel && bulletCount == 0) {
            advanceLevel();
        }
        // When there is no 0x80000 press and hoverSlot is not 0, the frame runs without
        // asking. Otherwise interceptEmulatorContinuePress decides, and if it switches to state 24
        // the whole frame is skipped and updateMessages below runs instead.
        if (((keyState & 0x80000) == 0 && hoverSlot != 0) || !interceptEmulatorContinuePress()) {
            if (isGameOver()) {
                updateMessages();
                return;
            }
            if (cheatsEnabled) {
                if ((keyState & 0x40000) != 0) {
                    setGameState(17);
                }
                // Only one cheat key acts per frame. Lives stop at 99, well inside the byte range.
                if ((keyState & 0x200) != 0 && lives < 99) {
                    lives++;
                } else if ((keyState & 0x8000) != 0) {
                    addCash(1000000L);
                } else if ((keyState & 0x10000) != 0 && levelCleared) {
                    paddleWidth = 0;
                }
            }
            if (timeLimit < 0L) {
                SoundManager.stopAll();
                setGameState(31);
                timeLimit = 0L;
            }
            // Runs once per game because fullVersionRequested is only set here.
            if (timeLimit < 89000L && !fullVersionRequested) {
                jukeboxSignal(upsellSelection);
                upsellState = jukeboxStatus(upsellSelection);
                fullVersionRequested = true;
            }
            // The clock does not run before the start press. resumeTime is stamped at that
            // press so the first phase2 excludes the waiting time.
            if (!levelCleared) {
                if (!itemsFalling && (keyState & 0x810) != 0) {
                    showIntro = false;
                    levelCleared = true;
                    resumeTime = System.currentTimeMillis();
                }
            } else {
                long now = System.currentTimeMillis();
                phase2 = (int) (now - resumeTime);
                timeLimit -= (long) phase2;
                if (timeLimit > 599000L) {
                    timeLimit = 599000L;
                }
                explosionFrame += phase2;
                frameTime += (long) phase2;
                resumeTime = now;
            }
            // 每 128 帧给未附着的球加速
            if (cameraX != 1 && ++elapsedFrames > 128) {
                if (players[0] != null) {
                    for (int i = 0; i < ballCount; i++) {
                        if (!balls[i].carried) {
                            balls[i].velX += 64;
                        }
                    }
                }
                elapsedFrames = 0;
            }
            if (paddleHeight > paddleY) {
                paddleY = paddleHeight;
            }
            // Vehicles that are not active get their speed reset to baseBallSpeed every frame,
            // which replaces anything set above.
            for (int i = 0; i < ballCount; i++) {
                if (balls[i] != null && !balls[i].carried) {
                    balls[i].speed = randomSpeed();
                }
            }
            updateStatus();
            // Flag 0x20 on cars[0] marks the paddle as wrecked; otherwise normal control runs.
            // Mode 0 steers in updateDuelMode instead.
            if ((players[0].flags & 0x20) == 0) {
                if (gameMode != 0) {
                    // The 0x404 group is checked first, so holding both direction groups steers
                    // with false.
                    if ((keysPressed & 0x404) != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].steer(false);
                            }
                        }
                    } else if ((keysPressed & 0x1008) != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].steer(true);
                            }
                        }
                    }
                }
                // Laser and gun shots are limited to one burst per 300 ms after lastShotTime. The
                // cannon below has no such gate and fires on every frame while difficulty is 3.
                if ((players[0].flags & Car.FLAG_HEALTH) != 0 && soundPriority == 3 && System.currentTimeMillis() - lastShotTime > 300L) {
                    spawnWarning(0);
                    spawnWarningAt(0, 3840);
                    if (soundPriority >= 2) {
                        spawnWarningAt(0, 1);
                        spawnWarningAt(0, 3840);
                    }
                }
                if ((players[0].flags & Car.FLAG_COIN) != 0 && textOffsetX == 3 && System.currentTimeMillis() - lastShotTime > 300L) {
                    spawnWarningAt(1, 0);
                }
                if ((players[0].flags & Car.FLAG_SPEED) != 0 && difficulty == 3) {
                    spawnWarningAt(2, 0);
                }
                if (levelCleared && (keyState & 0x810) != 0) {
                    if (lastFrameTime == 0L) {
                        lastFrameTime = System.currentTimeMillis();
                    }
                    // A launch press frees every active vehicle. Only if none were active does the
                    // press go to cars[0].updateEvents.
                    int released = 0;
                    for (int i = 0; i < ballCount; i++) {
                        if (balls[i].carried) {
                            released = 1;
                            balls[i].release();
                        }
                    }
                    if (released == 0) {
                        players[0].updateEvents();
                    }
                }
                if (levelCleared && (keysPressed & 0x810) != 0) {
                    players[0].playEffects();
                }
                if (levelCleared && (keysJustReleased & 0x810) != 0) {
                    players[0].markHit();
                }
            } else {
                // 主车被摧毁后的重生倒计时
                scaleFactor |= 0x50;
                itemQueue[0] = 0;
                bonusTime = 0L;
                menuType++;
                if (menuType == 9) {
                    if (endState == 3) {
                        setGameState(31);
                    } else {
                        // Positions use 8 fractional bits, so x 30720 is pixel 120, the middle of
                        // the 240-wide screen.
                        balls[ballCount] = new Vehicle(30720, 68608, randomSpeed() / 3, randomSpeed(), (byte) 0);
                        balls[ballCount].carried = true;
                        balls[ballCount].carrier = players[0];
                        balls[ballCount].snapToRoad();
                        musicVolume++;
                        ballCount++;
                        // Setting flags to exactly 1 clears the wreck bit 0x20 along with every
                        // power bit.
                        players[0].flags = 1;
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].posX = 30720;
                            }
                        }
                    }
                    // The paddle is re-centred even when the game is ending.
                    players[0].posX = 30720;
                    players[0].level = 3;
                }
            }
            for (int i = 0; i < ballCount; i++) {
                if (balls[i].carried) {
                    balls[i].move(i);
                    balls[i].updateAnimation(i);
                }
            }
            for (int i = 0; i < 2; i++) {
                if (players[i] != null) {
                    players[i].update();
                }
            }
            updateParticles();
            updateShots();

            // 随机道具
            if (gameMode == 8 && players[0] != null && (players[0].flags & 0x20) == 0) {
                int attached = 0;
                for (int i = 0; i < ballCount; i++) {
                    if (balls[i].carried) {
                        attached = 1;
                    }
                }
                if (itemQueue[0] == 0 && attached == 0) {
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

            if (queueShifted && !itemActive) {
                updateHudAction();
            }
            updateHudTimer();
            if (gameMode == 8) {
                fadeAlpha = 3;
            }
            // Enemies, missiles, units and balls move only after the start and when not paused.
            // Actors below still update before the start.
            if (!itemsFalling && levelCleared) {
                updateWarnings();
                updateMissiles();
                if (groups != null) {
                    for (int i = 0; i < groups.length; i++) {
                        if (groups[i] != null) {
                            groups[i].prepareTurn();
                        }
                    }
                }
                if (layerOffsets != null) {
                    for (int i = 0; i < layerOffsets.length; i++) {
                        moveUnit(i);
                    }
                }
                updateBalls();
                updateEnemies();
                updateEffects();
            }
            // Shows the two intro messages once, placing the second from the first vehicle's pixel
            // y, which is centerY >> 8.
            if (!itemsFalling && !menuOpen && hudDirty && balls[0] != null) {
                hudDirty = false;
                queueMessage(5, 103, 230, 192, 0, null);
                queueMessage(5, 280 - (balls[0].posY >> 8), 230, 10 + (balls[0].posY >> 8), 1, null);
            }
            // At the third wreck frame, units at their goal are removed along with their actor.
            // The last unit fills the gap and i-- makes the loop check that moved unit too.
            if (menuType == 3) {
                for (int i = 0; i < particleCount; i++) {
                    if (buttons[i].reachedBottom()) {
                        enemies[buttons[i].state[0]] = null;
                        buttons[i] = null;
                        particleCount--;
                        if (i < particleCount) {
                            buttons[i] = buttons[particleCount];
                            buttons[particleCount] = null;
                            i--;
                        }
                    }
                }
            }
            // Level 4 falls to 3 once speedSetting passes 100, that is after 101 frames.
            if (languageIndex == 4) {
                speedSetting++;
                if (speedSetting > 100) {
                    speedSetting = 0;
                    languageIndex--;
                }
            }
            // checkRoundEnd may empty the vehicles list, so attachedBalls is counted again
            // afterwards.
            checkRoundEnd();
            processActorCount();
            int attachedBalls = 0;
            for (int i = 0; i < ballCount; i++) {
                if (balls[i].carried) {
                    attachedBalls = 1;
                }
            }
            if (bonusActive && itemQueue[0] == 0 && itemQueue[1] > 0 && attachedBalls == 0) {
                advanceLevel();
            }
            // Arms the idle timer when 3 or fewer actors are active, no script is loaded and the
            // mode is not 5.
            if (enemyCount <= 3 && idleTimer < 0 && layerTiles == null && gameMode != 5) {
                idleTimer = 0;
            }
            // After 300 frames with no ball attached and no items pending, a type 13 item is
            // spawned at pixel (110, 89) and the timer switches off.
            if (idleTimer >= 0 && attachedBalls == 0 && itemQueue[0] == 0 && itemQueue[1] == 0 && enemyCount > 0) {
                idleTimer++;
                if (idleTimer >= 300) {
                    enemyCount = 2;
                    spawnMissile(13, 28160, 22784, true);
                    idleTimer = -1;
                }
            }
            if (gameOver) {
                updatePhase();
            }
            if (gameMode == 5) {
                updateBattle();
            } else if (gameMode == 2) {
                updateGroups();
            } else if (gameMode == 0) {
                updateDuelMode();
            }
            if (!itemsFalling) {
                for (int i = 0; i < enemySlotsUsed; i++) {
                    if (enemies[i] != null) {
                        enemies[i].update();
                    }
                }
            }
            if (groups != null) {
                for (int i = 0; i < groups.length; i++) {
                    if (groups[i] != null && groups[i].state[15] != 0) {
                        groups[i].commitLinks();
                    }
                }
            }
            // The pending removal waits until all actors have updated, so the update loop never
            // sees the array change mid-pass.
            if (activeLayer >= 0) {
                removeItem(activeLayer);
                activeLayer = -1;
            }
            updateMessages();
            return;
        }
        updateMessages();
    }

    /**
     * In mode 0 the second keys steer cars[2] (0x200080 and 0x400200) and the third keys steer
     * cars[0] (0x20000 and 0x40000). This function also returns rising vehicles off cars[2] and
     * removes those that pass it.
     */
    private static void updateDuelMode() {
        if (players[2] != null) {
            if ((keysPressed & 0x200080) != 0) {
                players[2].steer(false);
            } else if ((keysPressed & 0x400200) != 0) {
                players[2].steer(true);
            }
            if ((keysPressed & 0x20000) != 0) {
                players[0].steer(false);
            } else if ((keysPressed & 0x40000) != 0) {
                players[0].steer(true);
            }
            players[2].update();
            if (ballCount > 0) {
                for (int i = 0; i < ballCount; i++) {
                    if (balls[i] != null && balls[i].velY < 0) {
                        // The return angle grows with the offset from cars[2].x. For example, an
                        // offset of half the width gives (w/2)*2*speed/w = speed.
                        if (balls[i].hitSides[2]
                                && balls[i].launchFrom(players[2], (balls[i].posX - players[2].posX) * 2 * balls[i].speed / players[2].width, false)) {
                            players[2].hitPending = true;
                            players[2].liftOffset = 3;
                            players[2].liftStep = -1;
                        }
                        // Once the bottom edge, top + height, is above 9984 (pixel 39), the
                        // vehicle has passed the opponent. The last vehicle moves into its slot
                        // and i-- re-checks that slot.
                        if (balls[i].posY + balls[i].halfSize < 9984) {
                            balls[i] = null;
                            balls[i] = balls[ballCount - 1];
                            i--;
                            ballCount--;
                        }
                    }
                }
            }
            // With no vehicles left and neither paddle wrecked, both are wrecked and a life is
            // lost.
            if (ballCount == 0 && (players[0].flags & 0x20) == 0 && (players[2].flags & 0x20) == 0) {
                players[2].setFlag(32);
                players[0].setFlag(32);
                resetRound();
                loseLife();
                bought = true;
                levelCleared = false;
                return;
            }
            // cars[2] comes back on the same frame-9 step as the player's respawn.
            if ((players[2].flags & 0x20) != 0 && menuType == 9) {
                players[2].reset();
                players[2].flags = 1;
                players[2].posX = 30720;
                players[2].level = 3;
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
        for (int i = 0; i < particleCount; i++) {
            buttons[i].act();
            if (buttons[i].state[2] > 81920) {
                enemies[buttons[i].state[0]] = null;
                buttons[i] = null;
                particleCount--;
                if (i < particleCount) {
                    buttons[i] = buttons[particleCount];
                    buttons[particleCount] = null;
                    i--;
                }
            }
        }
        if (unitCaught) {
            postMessage(getText(564), 10, 0, false, players[0]);
        }
    }

    /**
     * The opponent's wreck is drawn only during the first three countdown frames, and after that
     * nothing is drawn until the respawn.
     */
    private static void drawDuelPaddles(Graphics graphics) {
        if ((players[2].flags & 0x20) != 0) {
            if (menuType < 3) {
                players[2].drawWreck();
                return;
            }
        } else {
            for (int i = 2; i < 4; i++) {
                if (players[i] != null) {
                    players[i].draw(graphics, true);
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
        scaleFactor |= 0x50;
        paintLevel(graphics);
        graphics.setClip(0, 0, 240, 320);
        // The start prompt is drawn on four of every eight blinkCounter steps.
        if (showIntro && !itemsFalling && blinkCounter % 8 < 4) {
            try {
                sprites[1].drawString(new String(textBytes(104), "UTF-8"), 120, 305, 3);
            } catch (Exception ex) {}
        }
        drawScene(graphics, false);
        paintStage(graphics);
        drawMissiles(graphics);
        graphics.setClip(0, 0, 240, 320);
        paintOverlay(graphics);
        drawWarnings(graphics);
        paintShots(graphics);
        drawParticles(graphics);
        if (gameMode == 5) {
            drawPlayers(graphics);
        } else if (gameMode == 0) {
            drawDuelPaddles(graphics);
        }
        if (languageIndex > 0) {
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
                // Levels 1 to 9 use row languageIndex-1; level 10 uses row 3.
                int colorRow = languageIndex < 10 ? languageIndex - 1 : 3;
                graphics.setColor((alpha << 24) | brickColorRamps[colorRow][line]);
                graphics.drawLine(inset, 289 + line, 240 - inset, 289 + line);
            }
            powerAnimFrame++;
        }
        if ((players[0].flags & 0x20) != 0) {
            if (menuType < 3) {
                players[0].drawWreck();
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (players[i] != null) {
                    players[i].draw(graphics, false);
                }
            }
        }
        for (int i = 0; i < ballCount; i++) {
            if (balls[i] != null) {
                balls[i].render(graphics, i);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        drawHud(graphics);
        paintMessages(graphics);
        // Set to exactly 1, which replaces any other bits set earlier in the frame.
        keysJustPressed = 1;
    }

    private static boolean canContinue() {
        if (screenId == 14 && lives > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only acts on screen 14 with lives left. It then clears pendingState, stops sound, recolours
     * two fonts from palette entry 3, installs the in-game menu lookupN and enters state 24.
     */
    private static boolean interceptEmulatorContinuePress() {
        if (!canContinue()) {
            return false;
        }
        pendingState = -1;
        SoundManager.stopAll();
        sprites[1].setColorIndex(levelInfo[difficulty3][3]);
        sprites[2].setColorIndex(levelInfo[difficulty3][3]);
        setScreen(lookupN);
        setGameState(24);
        return true;
    }

    /**
     * The tests run from most to least specific. All of 0x57 gives the full screen; the low bits 7
     * give height 300; either 0x50 bit gives y 32 to 320. For example, 0x50 alone clips to (0, 32,
     * 240, 288).
     */
    static void setPlayfieldClip(Graphics graphics) {
        if ((scaleFactor & 0x57) == 87) {
            graphics.setClip(0, 0, 240, 320);
        } else if ((scaleFactor & 7) == 7) {
            graphics.setClip(0, 0, 240, 300);
        } else if ((scaleFactor & 0x50) != 0) {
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
        if (gameMode != 0 && gameMode != 5 && ballCount == 0 && (players[0].flags & 0x20) == 0) {
            if (gameOver) {
                // Stage type 7 on a special stage has no penalty for an empty field.
                if (cameraX != 7) {
                    players[0].setFlag(32);
                    resetRound();
                    activeSprite = 0;
                    if (gameMode == 3) {
                        timeLimit -= 10000L;
                        if (timeLimit < 0L) {
                            setGameState(31);
                            timeLimit = 0L;
                        }
                    } else {
                        loseLife();
                    }
                }
            } else {
                // A loss is charged only while paddleWidth is non-zero; the cheat key sets it to
                // 0. Mode 3 pays 10000 ms of time instead of a life.
                if (paddleWidth != 0) {
                    keysJustPressed |= 4;
                    if (gameMode == 3) {
                        timeLimit -= 10000L;
                        if (timeLimit <= 0L) {
                            setGameState(31);
                            timeLimit = 0L;
                        }
                    } else {
                        loseLife();
                    }
                    frameCounter = 0;
                    screenState = randomSpeed();
                    needsRepaint = false;
                    mode = 1408;
                    lastFrameTime = 0L;
                }
                bought = true;
                // Mask 0x2b8e covers the laser 0x4, gun 0x80 and cannon 0x2000 bits tested in
                // updateGame.
                players[0].flags &= ~Car.FLAG_ANY_EFFECT;
                players[0].setFlag(32);
                resetRound();
                levelCleared = false;
            }
            // endState is set after resetRound because resetRound sets it back to -1. When 3, the
            // countdown ends the game at menuType 9.
            if (lives <= 0) {
                resetRound();
                endState = 3;
            }
            if (gameMode == 3 && timeLimit <= 0L) {
                endState = 3;
            }
        }
    }

    /**
     * Counts live actors. When none remain, no removal is pending and no pickup with state[0] at
     * least 51 is left, it enters state 18.
     */
    private static void processActorCount() {
        if (!gameOver && gameMode != 2) {
            enemyCount = 0;
            for (int i = 0; i < enemySlotsUsed; i++) {
                if (enemies[i] != null && enemies[i].hittable) {
                    enemyCount++;
                }
            }
            if (enemyCount == 0 && activeLayer < 0 && gameMode != 5) {
                int bonusLeft = 0;
                for (int i = 0; i < decalCount; i++) {
                    if (decals[i] != null && decals[i].state[0] >= 51) {
                        bonusLeft = 1;
                    }
                }
                if (bonusLeft == 0) {
                    setGameState(18);
                }
            }
            return;
        }
        enemyCount = 5;
    }

    /**
     * Every vehicle slot is cleared, not just the counted ones, and menuType returns to 0 so the
     * countdown starts over. cars[1] is dropped unless extraPaddles is set.
     */
    static void resetRound() {
        endState = -1;
        menuType = 0;
        itemActive = false;
        bought = true;
        for (int i = 0; i < balls.length; i++) {
            if (balls[i] != null) {
                balls[i] = null;
            }
        }
        ballCount = 0;
        players[0].reset();
        if (!extraPaddles) {
            players[1] = null;
        }
    }

    /*
     * Game is one static-state Canvas whose code here handles losing a life, redrawing the play scene
     * with a top-down reveal, and a queue of up to ten hint messages drawn in bordered boxes. It also
     * sets starting lives per game mode and runs the world-selection screen. All members share the
     * static fields, so calls must happen in order. queueMessage fills parallel arrays,
     * showPendingMessage switches state, updateMessages counts time and pops the head entry, and
     * drawMessage paints that head. On the world screen, enterWorldSelect resets slide state,
     * updateWorldSelect reads keyState each frame, and drawWorldSelect turns splashStartTime,
     * titleY and titleFrame into a sliding info panel.
     */

    /**
     * lives is a byte, so the <= 0 test also catches a count already below zero. The end state is
     * only requested through endState, and the sound plays whether or not lives remain.
     */
    static void loseLife() {
        mapRows++;
        levelCleared = false;
        lives--;
        keysJustPressed |= 4;
        if (lives <= 0) {
            endState = 3;
        }
        SoundManager.play(10, 1);
    }

    /**
     * With redrawUnits true, every unit is marked dirty so all are repainted and actor layers are
     * skipped. Otherwise units draw with their own dirty state, followed by actor layers. Expired
     * units with lifetime 0 are nulled in place after their last draw, and enemySlotsUsed is not
     * lowered, so every loop must skip null slots.
     */
    private static void drawScene(Graphics graphics, boolean redrawUnits) {
        graphics.setClip(0, 0, 240, 320);
        // The panel image is clipped 10 pixels deeper than the vehicles. At bulletCount 3, for
        // example, it shows 79 rows against 69 for the vehicles. Maze 24 skips the panel entirely.
        if (itemsFalling && screenId != 24) {
            screenGraphics.setClip(0, 0, 240, 49 + bulletCount * 10);
            screenGraphics.drawImage(backBuffer, 5, 39, 0);
            screenGraphics.setClip(0, 0, 240, 320);
        }
        if (redrawUnits) {
            for (int i = 0; i < enemySlotsUsed; i++) {
                if (enemies[i] != null) {
                    enemies[i].dirty = true;
                    enemies[i].draw(graphics);
                    if (enemies[i].delay == 0 && enemies[i].removed) {
                        enemies[i] = null;
                    }
                }
            }
        } else {
            for (int i = 0; i < enemySlotsUsed; i++) {
                if (enemies[i] != null) {
                    enemies[i].draw(graphics);
                    if (enemies[i].delay == 0 && enemies[i].removed) {
                        enemies[i] = null;
                    }
                }
            }
            for (int i = 0; i < particleCount; i++) {
                buttons[i].render(graphics);
            }
        }
        // Vehicles are only drawn inside the revealed band, so none appear below the moving edge.
        if (itemsFalling) {
            screenGraphics.setClip(0, 0, 240, 39 + bulletCount * 10);
            graphics.setClip(0, 0, 240, 39 + bulletCount * 10);
        }
        for (int i = 0; i < ballCount; i++) {
            balls[i].paint(graphics);
        }
        // Units are marked dirty again so next frame repaints them under the edge sprite. In maze
        // 24 bulletCount never advances here, so the band stays the same height.
        if (itemsFalling) {
            for (int i = 0; i < enemySlotsUsed; i++) {
                if (enemies[i] != null) {
                    enemies[i].dirty = true;
                }
            }
            graphics.setClip(5, 0, 230, 320);
            sprites[54].drawToBuffer(0, 120, 39 + bulletCount * 10, 0);
            if (screenId != 24) {
                bulletCount++;
            }
            if (bulletCount > actorCount) {
                itemsFalling = false;
            }
        }
        // Both clips are restored to the full 240x320 screen so later drawing is not cut to the
        // reveal band.
        graphics.setClip(0, 0, 240, 320);
        screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fresh arrays replace the old ones, dropping any queued entries. Setting menuOpen makes
     * queueMessage reject ids below 54 while it stays true.
     */
    private static void resetMessages() {
        maxY = 0;
        menuOpen = true;
        dialogButtons = new int[10][];
        dialogEnabled = new boolean[59];
        menuObjects = new Actor[59];
        menuLabels = new String[59];
        for (int i = 0; i < 59; i++) {
            dialogEnabled[i] = false;
            menuObjects[i] = null;
            menuLabels[i] = null;
        }
    }

    /**
     * Reports whether the caller should stop for messages; the state only changes to 27 when at
     * least one entry is queued.
     */
    private static boolean showPendingMessage() {
        if (maxY <= 0) {
            return false;
        }
        setGameState(27);
        return true;
    }

    /**
     * Only acts in gameMode 9 and for ids not yet shown. Ids from 54 up bypass the lock, reset and
     * suppression checks. A full queue drops the request without marking the id, so the same id
     * can be queued again later.
     */
    static void queueMessage(int x, int y, int width, int height, int textId, Actor actor) {
        if (!dialogEnabled[textId] && gameMode == 9) {
            if (textId < 54 && (gameOver || menuOpen || menuReady)) {
                return;
            }
            if (maxY == 10) {
                return;
            }
            // Text id n reads text entry 211 + n; id 5, for example, reads entry 216. If decoding
            // throws, the slot text stays null, the layout step below fails inside its own try,
            // and the height field keeps its default of 0.
            try {
                menuLabels[maxY] = new String(textBytes(211 + textId), "UTF-8");
            } catch (Exception ex) {}
            dialogButtons[maxY] = new int[5];
            dialogButtons[maxY][0] = x;
            dialogButtons[maxY][1] = y;
            dialogButtons[maxY][2] = width;
            dialogButtons[maxY][3] = height;
            try {
                // Text is wrapped at 230 pixels, and lines[0] is used as the line count. With 3
                // lines, a line height of 12 and a gap of 2, the stored height is 3 * 14 = 42.
                short[] lines = sprites[1].layoutText(menuLabels[maxY].getBytes("UTF-8"), 230);
                sprites[1].finishLayout();
                // height of the laid-out text
                dialogButtons[maxY][4] = lines[0] * (sprites[1].getLineHeight() + sprites[1].lineGap);
            } catch (Exception ex) {}
            menuObjects[maxY] = actor;
            dialogEnabled[textId] = true;
            maxY++;
        }
    }

    private void updateMessageQueue() {
        // screenFade climbs 24 per frame until it reaches 128 or more; from 0 it stops at 144.
        if (screenFade < 128) {
            screenFade += 24;
        }
        // No input is read during the first second of the state, so a key held over from play
        // cannot skip the message.
        if (elapsedMillis < 1000L) {
            return;
        }
        if (buttonA < 10) {
            buttonA++;
        }
        // A dismiss key only starts the 500 ms timer; the entry is removed when the timer runs
        // out, and keys pressed meanwhile are ignored.
        if (buttonA >= 9 && (keyState & 0x80810) != 0 && counterA <= 0) {
            counterA = 500;
        }
        if (counterA > 0) {
            counterA = (int) (counterA - frameTime);
            if (counterA <= 0) {
                // drop the shown message and move the queue forward
                dialogButtons[0] = null;
                menuObjects[0] = null;
                menuLabels[0] = null;
                // The head is dropped and every later entry moves down one slot, keeping the head
                // at index 0 for drawMessage.
                for (int i = 0; i < maxY - 1; i++) {
                    dialogButtons[i] = dialogButtons[i + 1];
                    menuObjects[i] = menuObjects[i + 1];
                    menuLabels[i] = menuLabels[i + 1];
                }
                maxY--;
                // With the queue empty, the game resumes before the state changes to 14.
                if (maxY == 0) {
                    resetKeys();
                    setGameState(14);
                }
            }
        }
    }

    /**
     * The game view is drawn first as the backdrop. The text panel and the border around the head
     * entry's highlighted box go on top, and the attached actor is painted last so it is not
     * covered.
     */
    private void drawMessage(Graphics graphics) {
        renderWorld(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawMessageText(graphics, dialogButtons[0][1], dialogButtons[0][3], menuLabels[0], dialogButtons[0][4]);
        drawFrameBorder(graphics, dialogButtons[0][0], dialogButtons[0][1], dialogButtons[0][2], dialogButtons[0][3]);
        graphics.setClip(0, 0, 240, 320);
        if (menuObjects[0] != null) {
            menuObjects[0].paintBody(graphics);
        }
        // The footer appears under the same conditions that let updateMessages accept a dismiss
        // key.
        if (counterA <= 0 && elapsedMillis >= 1000L) {
            drawFooter(graphics, 3, 29);
        }
    }

    /**
     * A zero width or height draws nothing. Each edge is tiled with frame 24 inside a clip limited
     * to that edge strip, and the corners use frame 25 after the clip is reset.
     */
    private static void drawFrameBorder(Graphics graphics, int x, int y, int width, int height) {
        if (width != 0 && height != 0) {
            int tileWidth = sprites[6].frameWidth(24);
            int tileHeight = sprites[6].frameHeight(24);
            int offset = 0;
            graphics.setClip(x, y - tileHeight, width, tileHeight);
            // One extra tile covers the remainder. With width 100 and tileWidth 16, 7 tiles span
            // 112 pixels, and the clip cuts them at 100.
            int count = width / tileWidth + 1;
            for (int i = 0; i < count; i++) {
                sprites[6].drawFrame(graphics, 24, x + i * tileWidth, y - tileHeight, 0);
            }
            // The vertical edges step by tileWidth along the height but use tileHeight as the
            // strip thickness.
            graphics.setClip(x - tileHeight, y, tileHeight, height);
            count = height / tileWidth + 1;
            for (int i = 0; i < count; i++) {
                sprites[6].drawFrame(graphics, 24, x, y + i * tileWidth, 6);
            }
            graphics.setClip(x, y + height, width, tileHeight);
            count = width / tileWidth + 1;
            for (int i = 0; i < count; i++) {
                sprites[6].drawFrame(graphics, 24, x + i * tileWidth, y + height + tileHeight, 2);
            }
            graphics.setClip(x + width, y, tileHeight, height);
            count = height / tileWidth + 1;
            for (int i = 0; i < count; i++) {
                sprites[6].drawFrame(graphics, 24, x + width, y + (i + 1) * tileWidth, 5);
            }
            graphics.setClip(0, 0, 240, 320);
            sprites[6].drawFrame(graphics, 25, x, y, 0);
            sprites[6].drawFrame(graphics, 25, x, y + height, 2);
            sprites[6].drawFrame(graphics, 25, x + width, y + height, 3);
            sprites[6].drawFrame(graphics, 25, x + width, y, 1);
        }
    }

    private static void drawMessageText(Graphics graphics, int top, int height, String text, int textHeight) {
        // textY is the vertical centre of a panel boxHeight tall, and the shifts apply to the 300
        // - boxHeight and 300 + boxHeight terms before the halving.
        int boxHeight = 48 + textHeight;
        int textY;
        // place the text box above or below the highlighted area
        if (top + height < (300 - boxHeight >> 1) - 10) {
            // Example: textHeight 42 gives boxHeight 90. A highlight ending above 95 means a box
            // centred at 160 clears it.
            textY = 160;
        } else if (top > (300 + boxHeight >> 1) + 10) {
            // Same example: a highlight starting below 205 also leaves the centred box clear.
            textY = 160;
        } else if (top + (height >> 1) > 160) {
            // The highlight overlaps the centred box and sits mostly in the lower half, so the box
            // goes 10 pixels above it.
            textY = top - (boxHeight >> 1) - 10;
        } else {
            // Otherwise the box goes 10 pixels below the highlight, and its bottom is capped at
            // 302.
            textY = top + height + (boxHeight >> 1) + 10;
            if (textY + (boxHeight >> 1) > 302) {
                textY = 302 - (boxHeight >> 1);
            }
        }
        drawGauge(graphics, 0, 0, textHeight, textY, false, false);
        // Text is hidden while a dismiss is counting down and during the first second, matching
        // the footer.
        if (counterA <= 0 && elapsedMillis >= 1000L) {
            try {
                short[] lines = sprites[1].layoutText(text.getBytes("UTF-8"), 230);
                sprites[1].finishLayout();
                // Multi-line text needs the wrap layout; a single line uses the plain centred
                // draw.
                if (lines[0] > 1) {
                    sprites[1].drawWrapped(graphics, text.getBytes("UTF-8"), lines, 120, textY, 0, -1, 3);
                } else {
                    sprites[1].drawText(text.getBytes("UTF-8"), 120, textY, 3);
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Round counters and the seven round flags are reset first. Lives then come from gameMode: 5
     * for modes 0 and 10, 10 for modes 1, 2, 3 and 5, 1 for mode 8, and savedLives for mode 9.
     * Any other mode returns early with lives unchanged.
     */
    private static void initActionTimer() {
        splashDone = true;
        cutsceneFrame = 1;
        alertLevel = 0;
        checkedFlags = new boolean[7];
        for (int i = 0; i < checkedFlags.length; i++) {
            checkedFlags[i] = false;
        }
        byte startLives;
        switch (gameMode) {
            case 0:
                startLives = 5;
                break;
            case 1:
            case 2:
            case 3:
            case 5:
                startLives = 10;
                break;
            case 8:
                startLives = 1;
                break;
            case 9:
                startLives = savedLives;
                break;
            case 10:
                startLives = 5;
                break;
            default:
                return;
        }
        lives = startLives;
    }

    private static void enterWorldSelect() {
        levelLoaded = false;
        gameMode = 9;
        // Progress is recounted only when completion data exists; otherwise titleX keeps
        // its old value.
        if (cellFlags != null) {
            titleX = countFlags();
        }
        // Only a celebration (lastCleared 0 or more) allocates the marker array and loads the
        // extra resources, before finishLoading is called.
        if (lastCleared >= 0) {
            hudItems = new Actor[10];
            loadPack("/si", true);
            loadSprite(62, 15);
            unloadPack();
        }
        itemQueue = null;
        // The slide state is reset so drawWorldSelect starts with no slide: countdown
        // equals levelIndex, titleFrame rests at 33, and splashStartTime starts now.
        logoX = 250;
        fontSmallImage = null;
        splashStartTime = System.currentTimeMillis();
        titleFrame = 33;
        titleY = 0;
        countdown = levelIndex;
    }

    private static void updateWorldSelect() {
        // While exiting is set, the screen re-enters when blinkCounter drops to 1 or less,
        // unloading sprite 8 first if the main menu was current. Any other frame just clears the
        // flag.
        if (blinkCounter <= 1 && exiting) {
            if (currentMenu == mainMenuItems) {
                unloadSprite(8);
            }
            enterWorldSelect();
        } else {
            exiting = false;
        }
        // logoX falls by half the frame time, and is clamped at 0 further down. From 250 with
        // a 50 ms frame, it becomes 225.
        logoX = (int) (logoX - frameDelta / 2L);
        if (elapsedMillis > 3000L) {
            splashDone = false;
        }
        if (lastCleared >= 0) {
            // Java's remainder keeps the sign of nextInt, so x falls within 1281..60159 and y
            // within 4993..70783.
            int x = 30720 + random.nextInt() % 29440;
            int y = 37888 + random.nextInt() % 32896;
            if (blinkCounter % 4 == 0) {
                spawnShotGroup(x, y, randomInt(4), -1, 16);
            }
            if (blinkCounter % 10 == 0) {
                spawnShotGroup(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, randomInt(4), -2, 10);
            }
            updateShots();
            // In state 26, the celebration ends by itself after five seconds, returning to normal
            // browsing.
            if (screenId == 26 && elapsedMillis > 5000L) {
                lastCleared = -1;
            }
        }
        // The unlock notice fires once, when progress first crosses buffer[0], and it
        // preselects world 8.
        if (lastCleared == -1 && screenId == 26 && cellFlags != null) {
            if (titleX >= buffer[0] && loadingStage < buffer[0] && !demoMode) {
                lastCleared = -2;
                countdown = 8;
                levelIndex = 8;
                demoMode = true;
            }
            // Ranks are the highest threshold indices reached before and after. With thresholds
            // {10, 20}, previous 15 and current 22, the ranks are 0 and 1, so levelLoaded is set and
            // the header blinks.
            int previousRank = -1;
            int currentRank = -1;
            for (int i = 0; i < buffer.length; i++) {
                if (loadingStage >= buffer[i]) {
                    previousRank = i;
                }
            }
            for (int i = 0; i < buffer.length; i++) {
                if (titleX >= buffer[i]) {
                    currentRank = i;
                }
            }
            if (previousRank != currentRank) {
                levelLoaded = true;
            }
        }
        if (logoX < 0) {
            logoX = 0;
        }
        loadStep++;
        // Navigation and confirm are read only while browsing normally.
        if (lastCleared == -1) {
            if ((keyState & 0x1008) != 0) {
                splashDone = false;
                levelIndex++;
                // Moving forward from 3 jumps to 7, and moving past the last index wraps to 0.
                if (levelIndex == 4) {
                    levelIndex = 7;
                } else if (levelIndex >= levelData.length) {
                    levelIndex = 0;
                }
                splashStartTime = System.currentTimeMillis();
                titleY = 1;
            }
            if ((keyState & 0x404) != 0) {
                splashDone = false;
                levelIndex--;
                // Moving back from 7 lands on 6 and is sent to 3, and moving below 0 wraps to the
                // last index.
                if (levelIndex == 6) {
                    levelIndex = 3;
                } else if (levelIndex < 0) {
                    levelIndex = levelData.length - 1;
                }
                splashStartTime = System.currentTimeMillis();
                titleY = -1;
            }
            if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                splashDone = false;
                if (lastCleared == -2) {
                    lastCleared = -1;
                } else if (charWidths[levelIndex] > 0) {
                    // Confirming needs progress in the selected world. World 8 stores progress,
                    // clears the level and redraws the buffer once before state 28.
                    if (levelIndex == 8) {
                        storeRecord(fontWidths, 1);
                        clearLevel();
                        setGameState(28);
                        drawWorldSelect(screenGraphics);
                    } else {
                        flagR = true;
                        gameMode = 9;
                        initActionTimer();
                        // Each world covers 7 levels, and level 56 counts as world 7. If the saved
                        // comboCount lies in another world, the world is reset and play starts at
                        // its first level; for world 2 that is 14.
                        if (comboCount / 7 != levelIndex && (comboCount != 56 || levelIndex != 7)) {
                            resetWorld();
                            coinCount = levelIndex * 7;
                        } else {
                            coinCount = comboCount;
                        }
                        setGameState(13);
                    }
                }
            }
            // The buffer is filled with a solid color so the menu starts from a blank screen, and
            // exiting makes the next frames take the exit path.
            if ((keyState & 0x100000) != 0) {
                flagR = true;
                applyLayout(mainMenuItems, 1);
                screenGraphics.setColor(-15786165);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                setGameState(3);
                exiting = true;
            }
            if (cheatEnabled && (keyState & 0x40000) != 0) {
                applyLayout(bufferA, 1);
                setGameState(3);
            }
        } else if (lastCleared >= 0) {
            // During a celebration, the selection moves to the world after the one cleared, unless
            // world 0 is selected. Going past 3 jumps to 7 and gives it progress 1. For example,
            // lastCleared 3 gives 4, which becomes 7.
            if (levelIndex > 0) {
                levelIndex = lastCleared + 1;
            }
            if (levelIndex > 3) {
                levelIndex = 7;
                charWidths[levelIndex] = 1;
            }
        } else if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
            // In the unlock notice, a confirm key only closes the notice.
            splashDone = false;
            if (lastCleared == -2) {
                lastCleared = -1;
            }
        }
        // While leaving, the screen sounds are not started again and flashColor keeps its value.
        if (!exiting) {
            SoundManager.play(4, 1);
            SoundManager.play(13, -1);
            flashColor = -1;
        }
    }

    private static void drawWorldSelect(Graphics graphics) {
        // The exit frame only repaints the bottom strip and its label, and leaves the rest of the
        // buffer as it is.
        if (blinkCounter == 0 && exiting) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(footerColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].drawFrame(graphics, 14, 120, 305, 0);
            sprites[1].drawText(textBytes(109), 120, 312, 3);
            return;
        }
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(logoImage, 0, 0, 20);
        graphics.setColor(858189);
        graphics.fillRect(0, logoImage.getHeight(), 240, 320);
        // World content is only drawn in state 26. Worlds other than the selected one use variant
        // 0 with progress and 1 without, and locked worlds get an overlay from sprites 46.
        if (screenId == 26) {
            for (int i = 0; i < levelData.length; i++) {
                if (i != themeOrder[levelIndex]) {
                    sprites[44].setVariant(charWidths[themeOrder[i]] > 0 ? 0 : 1);
                    sprites[44].drawFrame(graphics, i, 120, 100, 0);
                }
                if (charWidths[themeOrder[i]] == 0) {
                    sprites[46].drawFrame(graphics, i, 120, 100, 0);
                }
            }
            // For the first 500 ms, the panel slides out toward the side set by titleY and
            // still shows countdown. After that it switches to the new world and slides
            // back in.
            int elapsed = (int) (System.currentTimeMillis() - splashStartTime);
            if (elapsed > 500) {
                // On the first frame past 500 ms, the panel jumps to the side opposite its exit,
                // so it enters from the other edge.
                if (countdown != levelIndex) {
                    if (titleY == -1) {
                        titleFrame = 400;
                    } else if (titleY == 1) {
                        titleFrame = -200;
                    }
                }
                countdown = levelIndex;
                // slide the info panel back to its rest position
                if (titleFrame < 33) {
                    // The step grows with time because elapsed keeps rising. At 650 ms each frame
                    // moves the panel 50 pixels, and it stops at 33.
                    titleFrame += (elapsed - 500) / 3;
                    if (titleFrame > 33) {
                        titleFrame = 33;
                    }
                } else if (titleFrame > 33) {
                    titleFrame -= (elapsed - 500) / 3;
                    if (titleFrame < 33) {
                        titleFrame = 33;
                    }
                }
                int clipTop = levelData[themeOrder[levelIndex]][1] - (elapsed - 500) / 2;
                if (clipTop < 0) {
                    clipTop = 0;
                }
                graphics.setClip(0, clipTop, 240, 320);
                graphics.setClip(0, 0, 240, 320);
            } else {
                // During slide-out the step is elapsed / 3, limited to -200 or 400.
                if (titleY == -1) {
                    titleFrame -= elapsed / 3;
                    if (titleFrame < -200) {
                        titleFrame = -200;
                    }
                } else if (titleY == 1) {
                    titleFrame += elapsed / 3;
                    if (titleFrame > 400) {
                        titleFrame = 400;
                    }
                }
            }
            int variant;
            // Variants alternate every 250 ms: 2 and 3 for a locked selection, 4 and 0 for an open
            // one, 2 and 4 during the first five seconds of a celebration, then 0.
            if (lastCleared < 0) {
                if (charWidths[levelIndex] <= 0) {
                    variant = elapsedMillis % 500L < 250L ? 2 : 3;
                } else {
                    variant = elapsedMillis % 500L < 250L ? 4 : 0;
                }
            } else if (elapsedMillis < 5000L) {
                variant = elapsedMillis % 500L < 250L ? 2 : 4;
            } else {
                variant = 0;
            }
            sprites[44].setVariant(variant);
            sprites[44].drawFrame(graphics, themeOrder[levelIndex], 120, 100, 0);
            if (charWidths[levelIndex] == 0) {
                sprites[46].drawFrame(graphics, themeOrder[levelIndex], 120, 100, 0);
            }
            graphics.setColor(footerColor);
            graphics.fillRect(0, 250, 240, 53);
            sprites[5].drawFrame(graphics, 14, 120, 250, 0);
            if (hudItems != null) {
                for (int i = 0; i < overlayCount; i++) {
                    hudItems[i].paintFrame(graphics);
                }
            }
            // The title comes from text entry 94 plus the world index, drawn lower for world 8.
            // Locked worlds add text 520 in variant 11, and the previous variant is restored
            // afterwards.
            if (elapsed > 500) {
                if (levelIndex != 8 && charWidths[levelIndex] > 0) {
                    drawStageIcons(graphics, titleFrame, levelIndex, 210);
                }
                sprites[2].drawText(textBytes(94 + levelIndex), titleFrame - 33 + 120, levelIndex == 8 ? 275 : 263, 3);
                if (charWidths[levelIndex] == 0) {
                    int savedVariant = sprites[2].variant;
                    sprites[2].setVariant(11);
                    try {
                        sprites[2].drawString(new String(textBytes(520), "UTF-8"), titleFrame - 33 + 120, 285, 3);
                    } catch (Exception ex) {}
                    sprites[2].setVariant(savedVariant);
                }
                // Both arrows are drawn offset by fadeAlpha, and only while browsing normally.
                if (lastCleared == -1) {
                    sprites[8].drawFrame(graphics, 12, 20 - fadeAlpha, 275, 0);
                    sprites[8].drawFrame(graphics, 11, 220 + fadeAlpha, 275, 0);
                }
            } else {
                if (countdown != 8 && charWidths[countdown] > 0) {
                    drawStageIcons(graphics, titleFrame, countdown, 210);
                }
                sprites[2].drawText(textBytes(94 + countdown), titleFrame - 33 + 120, countdown == 8 ? 275 : 263, 3);
                if (charWidths[countdown] == 0) {
                    int savedVariant = sprites[2].variant;
                    try {
                        sprites[2].setVariant(11);
                        sprites[2].drawString(new String(textBytes(520), "UTF-8"), titleFrame - 33 + 120, 285, 3);
                        sprites[2].setVariant(savedVariant);
                    } catch (Exception ex) {}
                }
                // During slide-out, the arrow on the side just pressed shows its pressed frame (16
                // or 15) without offset.
                if (lastCleared == -1) {
                    if (titleY == 1) {
                        sprites[8].drawFrame(graphics, 16, 20, 275, 0);
                    } else {
                        sprites[8].drawFrame(graphics, 12, 20 - fadeAlpha, 275, 0);
                    }
                    if (titleY == -1) {
                        sprites[8].drawFrame(graphics, 15, 220, 275, 0);
                    } else {
                        sprites[8].drawFrame(graphics, 11, 220 + fadeAlpha, 275, 0);
                    }
                }
            }
            // The unlock notice is drawn as a wrapped text panel at the screen centre, and
            // elapsedMillis is held at 5000 or more while it shows.
            if (lastCleared == -2) {
                if (elapsedMillis < 5000L) {
                    elapsedMillis = 5000L;
                }
                graphics.setClip(0, 0, 240, 320);
                drawGauge(graphics, 0, 0, 80, 160, false, false);
                try {
                    sprites[1].setTextMode(3);
                    sprites[1].layoutText(textBytes(525), 190);
                    sprites[1].drawWrapped(graphics, new String(textBytes(525), "UTF-8").getBytes("UTF-8"), SpriteSet.lastLayout, 120, 160, 0, -1, 3);
                } catch (Exception ex) {}
            }
            // Frame 1 of sprites 13 blinks: it shows for the first 250 ms of every 500 ms while
            // the notice is up or a new rank was reached.
            if ((lastCleared == -2 || levelLoaded) && elapsedMillis % 500L < 250L) {
                sprites[13].drawFrame(graphics, 1, 120, 160, 0);
            }
            graphics.setClip(0, 0, 240, 320);
            // The footer depends on the mode. A playable world uses 47 with 29 when it holds the
            // saved in-progress level, otherwise 53. A locked world uses 47 with 3, and the notice
            // uses 3 with 148.
            if (lastCleared < 0) {
                if (lastCleared == -1) {
                    if (charWidths[levelIndex] > 0) {
                        if (levelIndex == comboCount / 7 && comboCount % 7 > 0) {
                            drawFooter(graphics, 47, 29);
                            return;
                        }
                        drawFooter(graphics, 47, 53);
                        return;
                    }
                    drawFooter(graphics, 47, 3);
                    return;
                }
                drawFooter(graphics, 3, 148);
                return;
            }
            // A celebration only gets the plain bottom strip, with no footer prompts.
            graphics.setColor(footerColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].drawFrame(graphics, 14, 120, 305, 0);
        }
    }

    /*
     * Runs the racing game's level flow on one canvas: loading a level in steps with a cutscene or
     * hint, the pre-race countdown, and the result and end screens that follow a race. Almost all
     * state is static, so the static draw and update methods read and write the same fields as the
     * instance methods. The loading steps in updateIntroState fill the sprites array that the draw
     * methods then use. After a race, checkRecords lowers per-difficulty bests in statValues, which
     * drawResultScreen then shows, and releaseAssets drops the stage's sprite sets again so they can
     * be collected.
     */
    /**
     * The only instance field shown is finished; everything else is shared static state, so all
     * instances see the same game.
     */

    /**
     * Each difficulty owns a block of five longs in statValues starting at 17 + 5 * difficulty3,
     * and lower is better because a value is only stored when it is smaller. For example,
     * difficulty3 = 2 uses 27 for saveTime, 28 for flashTimer, 29 for soundStart and 30 for
     * fadeLevel.
     */
    private void checkRecords() {
        // Once more than 10000 ms have passed, the bests are lowered on every call, even with no
        // key pressed.
        if(this.elapsedMillis > 10000L) {
            if(saveTime < statValues[17 + 5 * difficulty3]) statValues[17 + 5 * difficulty3] = saveTime;
            if(flashTimer < statValues[18 + 5 * difficulty3]) statValues[18 + 5 * difficulty3] = flashTimer;
            if(fadeLevel < statValues[20 + 5 * difficulty3]) statValues[20 + 5 * difficulty3] = fadeLevel;
            if(soundStart < statValues[19 + 5 * difficulty3]) statValues[19 + 5 * difficulty3] = soundStart;
        }
        // A key in mask 0x80810 also stores the bests, so they are kept if the key comes before
        // the 10 s mark, and only then leaves the screen through advanceLevel and resetTimers.
        if((keyState & 0x80810) != 0) {
            if(saveTime < statValues[17 + 5 * difficulty3]) statValues[17 + 5 * difficulty3] = saveTime;
            if(flashTimer < statValues[18 + 5 * difficulty3]) statValues[18 + 5 * difficulty3] = flashTimer;
            if(fadeLevel < statValues[20 + 5 * difficulty3]) statValues[20 + 5 * difficulty3] = fadeLevel;
            if(soundStart < statValues[19 + 5 * difficulty3]) statValues[19 + 5 * difficulty3] = soundStart;
            advanceLevel();
            resetTimers();
        }
    }

    /**
     * Draws the level scene under a panel, then a table with labels at the left, this race's
     * values at x = 140 and the stored bests at x = 200, all taken from the block 17 + 5 *
     * difficulty3 that checkRecords fills.
     */
    private static void drawResultScreen(final Graphics graphics) {
        SpriteSet.setGraphics(graphics);
        paintLevel(graphics);
        drawScene(graphics, false);
        graphics.setClip(0, 0, 240, 320);
        drawGauge(graphics, 1, 0, 180, 160, false, false);
        short[] titleLines = sprites[2].breakLines(textBytes(543), 196);
        sprites[2].drawLines(SpriteSet.getGraphics(), textBytes(543), titleLines, 120, 95, 0, -1, 3);
        SpriteSet.textMode = 0;
        try {
            final int savedPalette = sprites[1].activePalette;
            sprites[1].drawString(new String(textBytes(548), "UTF-8"), 140, 125, 3);
            sprites[1].drawString(new String(textBytes(549), "UTF-8"), 200, 125, 3);
            sprites[1].drawString(new String(textBytes(110), "UTF-8"), 10, 140, 6);
            // A new best blinks with palette 11 during the first 250 ms of every 500 ms:
            // elapsedMillis 1240 gives 240, highlighted, while 1300 gives 300, normal.
            if(Game.saveTime < Game.statValues[17 + 5 * difficulty3] && Game.elapsedMillis % 500L < 250L) {
                Game.sprites[1].setPalette(11);
            }
            sprites[1].drawString(new String(textBytes(556), "UTF-8"), 20, 155, 6);
            sprites[1].drawString(formatTime(Game.saveTime, false), 140, 155, 3);
            // The palette is restored right after the current value, so the best column is always
            // drawn in the normal palette.
            Game.sprites[1].setPalette(savedPalette);
            // A slot still holding 360000000 is shown as a dash instead of a time.
            sprites[1].drawString((Game.statValues[17 + 5 * difficulty3] == 360000000L) ? "-" : formatTime(Game.statValues[17 + 5 * difficulty3], false), 200, 155, 3);
            // Only level 56 gets the extra row for slot 19, the soundStart value.
            if(Game.coinCount == 56) {
                if(Game.soundStart < Game.statValues[19 + 5 * difficulty3] && Game.elapsedMillis % 500L < 250L) {
                    Game.sprites[1].setPalette(11);
                }
                sprites[1].drawString(new String(textBytes(565), "UTF-8"), 20, 170, 6);
                sprites[1].drawString(formatTime(Game.soundStart, false), 140, 170, 3);
                Game.sprites[1].setPalette(savedPalette);
                sprites[1].drawString((Game.statValues[19 + 5 * difficulty3] == 360000000L) ? "-" : formatTime(Game.statValues[19 + 5 * difficulty3], false), 200, 170, 3);
            }
            // Resets the palette once more, because the level-56 block is skipped on other levels.
            Game.sprites[1].setPalette(savedPalette);
            if(Game.flashTimer < Game.statValues[18 + 5 * difficulty3] && Game.elapsedMillis % 500L < 250L) {
                Game.sprites[1].setPalette(11);
            }
            // The label is wrapped to 95 pixels and may take several lines, while the value is
            // drawn once at the first line's y.
            short[] enemyLines = sprites[1].breakLines(textBytes(545), 95);
            sprites[1].drawLines(SpriteSet.getGraphics(), textBytes(545), enemyLines, 10, 192, 0, -1, 6);
            sprites[1].drawString("" + Game.flashTimer, 140, 192, 3);
            Game.sprites[1].setPalette(savedPalette);
            // For the enemy and bonus rows, 999999 in the slot is shown as a dash.
            sprites[1].drawString((Game.statValues[18 + 5 * difficulty3] == 999999L) ? "-" : ("" + Game.statValues[18 + 5 * difficulty3]), 200, 192, 3);
            if(Game.fadeLevel < Game.statValues[20 + 5 * difficulty3] && Game.elapsedMillis % 500L < 250L) {
                Game.sprites[1].setPalette(11);
            }
            short[] bonusLines = sprites[1].breakLines(textBytes(546), 90);
            sprites[1].drawLines(SpriteSet.getGraphics(), textBytes(546), bonusLines, 10, 222, 0, -1, 6);
            // The current bonus goes through formatScore, but the stored best in the right column
            // is printed as a raw number.
            sprites[1].drawString("" + formatScore((long) Game.fadeLevel), 140, 222, 3);
            Game.sprites[1].setPalette(savedPalette);
            if(Game.statValues[20 + 5 * difficulty3] == 999999L) {
                sprites[1].drawString("-", 200, 222, 3);
            }
            else {
                sprites[1].drawString("" + Game.statValues[20 + 5 * difficulty3], 200, 222, 3);
            }
        }
        catch(Exception ex) {}
        // An exception in the text block, such as from a UTF-8 decode, silently drops the
        // remaining rows, but the footer and HUD are still drawn.
        drawFooter(graphics, buttonA, buttonB);
        drawHud(graphics);
    }

    /**
     * Waits for a key in mask 0x80810, then pays 10 cash per full 1000 of timeLimit and moves
     * on: 2750 gives 2 * 10 = 20 cash, and anything below 1000 gives nothing.
     */
    private void updateScoreTimer() {
        if(System.currentTimeMillis() - this.timeRemaining > 1000L &&
                System.currentTimeMillis() - this.timeRemaining <= 21000L) {
            System.currentTimeMillis();
        }
        if((keyState & 0x80810) != 0) {
            if(timeLimit > 0L) {
                addCash(10 * (int) (timeLimit / 1000L));
            }
            advanceLevel();
        }
    }

    /**
     * Draws the post-race panel with the race time, the cash reward, an optional offer line and,
     * in mode 9, medal icons. It sets levelLoaded each time it paints.
     */
    private static void drawEndScreen(final Graphics graphics) {
        SpriteSet.setGraphics(graphics);
        graphics.setClip(0, 0, 240, 320);
        paintLevel(graphics);
        drawScene(graphics, false);
        graphics.setClip(0, 0, 240, 320);
        drawGauge(graphics, 1, 0, 130, 160, false, false);
        short[] titleLines = sprites[2].breakLines(textBytes(48), 196);
        sprites[2].drawLines(SpriteSet.getGraphics(), textBytes(48), titleLines, 120, 117, 0, -1, 3);
        SpriteSet.textMode = 0;
        try {
            // 999 ms is added before formatting; for example 61001 ms becomes 62000.
            final String s = formatTime(frameTime + 999L, false);
            // The reward shown uses the same rule updateScoreTimer pays out: 10 per full 1000 of
            // timeLimit.
            final String s2 = " " + (timeLimit / 1000L * 10L);
            sprites[1].drawString(new String(textBytes(110), "UTF-8") + s, 60, 145, 17);
            sprites[1].drawString(new String(textBytes(563), "UTF-8") + s2, 180, 145, 17);
            // Shown only while bought is false; the price is 2000 * (difficulty3 + 1), for example
            // 6000 at difficulty3 = 2.
            if(!bought) {
                sprites[1].drawString(new String(textBytes(49), "UTF-8") + " " + applyTemplate(formatScore((long) (2000 * (difficulty3 + 1)))), 120, 160, 17);
            }
        }
        catch(Exception ex) {}
        if(Game.gameMode == 9) {
            // Shift the medal icons right when an alert icon is shown
            int n = 0;
            // Uses sprite set 22 + alertLevel - 1, so alertLevel 1 draws from sprites[22];
            // alertLevel is expected to be at least 1 whenever hitCount is positive.
            if(hitCount > 0) {
                Game.sprites[22 + alertLevel - 1].drawFrame(graphics, 0, 90, 175, 0);
                n = 30;
            }
            // A level not yet achieved always shows frame 28, and with bossActive frame 29 blinks
            // over it on the 500 ms cycle; an achieved level shows both frames steadily.
            if(!achievedFlags[Game.coinCount]) {
                if(!bossActive) {
                    Game.sprites[10].drawFrame(graphics, 28, 120 + n, 175, 0);
                }
                else {
                    Game.sprites[10].drawFrame(graphics, 28, 120 + n, 175, 0);
                    if(Game.elapsedMillis % 500L < 250L) {
                        Game.sprites[10].drawFrame(graphics, 29, 120 + n, 175, 0);
                    }
                }
            }
            else {
                Game.sprites[10].drawFrame(graphics, 28, 120 + n, 175, 0);
                Game.sprites[10].drawFrame(graphics, 29, 120 + n, 175, 0);
            }
        }
        drawFooter(graphics, buttonA, buttonB);
        drawHud(graphics);
        // This is the same flag drawMainScreen checks before drawing the loading bar.
        levelLoaded = true;
    }

    /**
     * Runs the countdown before state 14, with nothing happening in the first 1000 ms. A key in
     * mask 0x80810 starts a 500 ms timer in counterG if none is running. Each frame, textOffsetX
     * grows by 2560 and the timer drops by frameDelta, so with frameDelta 100 the timer lasts five
     * frames.
     */
    private static void updateCountdown() {
        logoImage = null;
        Game.activeCount = 2;
        if(Game.elapsedMillis < 1000L) {
            return;
        }
        if((keyState & 0x80810) != 0x0 && Game.counterG <= 0) {
            Game.counterG = 500;
        }
        // While flagR is false the text keeps moving even without a timer running.
        if(Game.counterG > 0 || !Game.flagR) {
            Game.textOffsetX += 2560;
            Game.counterG = (int) (Game.counterG - Game.frameDelta);
            // The state changes only after textOffsetX has passed -1280; until then counterG is
            // held at 1, so the next frame enters this branch again.
            if(Game.counterG <= 0 || !Game.flagR) {
                if(Game.textOffsetX > -1280) {
                    setGameState(14);
                    return;
                }
                Game.counterG = 1;
            }
        }
    }

    /**
     * Draws the pre-race screen. For the first 600 ms with a hint pending, the panel's fourth
     * argument slides from 160 - 600 / 16 = 123 at t = 0 up to 160, for example 150 at t = 440.
     * After that, creditsText is cleared and the panel stays at 160.
     */
    private static void drawIntroScreen(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 0, 0, 0);
        if(Game.creditsText != null && Game.elapsedMillis < 600L) {
            drawGauge(graphics, 1, 0, 100, (int) (160L - (600L - Game.elapsedMillis) / 16L), true, false);
        }
        else {
            Game.creditsText = null;
            drawGauge(graphics, 1, 0, 100, 160, false, false);
        }
        // The player is drawn only while the countdown timer runs.
        if(Game.counterG > 0) {
            players[0].draw(graphics, false);
        }
        drawHud(graphics);
        drawItemHud(graphics);
        // Text appears only once the timer has run out and at least a second has passed.
        if(Game.counterG <= 0 && Game.elapsedMillis >= 1000L) {
            SpriteSet.setGraphics(graphics);
            if(gameMode == 9 || gameMode == 10) {
                SpriteSet.textMode = 0;
                Game.sprites[2].setFontStyle(0);
                try {
                    // In modes 9 and 10 the title is text 94 + difficulty3, and the stage number
                    // is coinCount % 7 + 1, so coinCount 10 shows 4; level 56 is shown as 8.
                    final String s = new String(textBytes(94 + Game.difficulty3), "UTF-8");
                    short[] lines = Game.sprites[2].breakLines(s.getBytes("UTF-8"), 200);
                    Game.sprites[2].drawLines(graphics, s.getBytes("UTF-8"), lines, 120, 151, 0, -1, 3);
                    SpriteSet.textMode = 0;
                    if(Game.coinCount == 56) {
                        Game.sprites[1].drawString(new String(textBytes(103), "UTF-8") + " 8", 120, 169, 3);
                    }
                    else {
                        Game.sprites[1].drawString(new String(textBytes(103), "UTF-8") + " " + (Game.coinCount % 7 + 1), 120, 169, 3);
                    }
                }
                catch(Exception ex) {}
            }
            else {
                SpriteSet.textMode = 0;
                try {
                    // Other modes pick a text id by mode; modes with no case, such as 4, keep the
                    // starting id 151.
                    int n = 151;
                    switch (gameMode) {
                        case 0: {
                            n = 393;
                            break;
                        }
                        case 1: {
                            n = 396;
                            break;
                        }
                        case 2: {
                            n = 397;
                            break;
                        }
                        case 3: {
                            n = 392;
                            break;
                        }
                        case 5: {
                            n = 398;
                            break;
                        }
                        case 8: {
                            n = 521;
                            break;
                        }
                    }
                    Game.sprites[2].drawString(new String(textBytes(n), "UTF-8"), 120, 160, 3);
                }
                catch(Exception ex2) {}
                SpriteSet.textMode = 0;
            }
            drawFooter(graphics, Game.buttonA, Game.buttonB);
        }
    }

    /**
     * Sets palettes and reloads sprite sets 8 and 10 for stage style n. Style 10 uses palette 8
     * for sets 1 and 2, palette 9 for sets 5 and 6, and palette[0] as the panel colour. Style 8
     * leaves set 1 unchanged. Every other style uses n throughout and turns on blankBackground.
     * The loadSprite calls sit between loadPack("/d1") and unloadPack, and n indexes
     * palette, so it must be within that array.
     */
    private static void loadStage(final int n) {
        if(n == 10) {
            blankBackground = false;
            sprites[1].images = null;
            sprites[1].loadPalette(8);
            sprites[1].setPalette(8);
            sprites[2].images = null;
            sprites[2].loadPalette(8);
            sprites[2].loadPalette(9);
            sprites[2].setPalette(8);
            panelColor = palette[0];
            sprites[5].images = null;
            sprites[5].loadPalette(9);
            sprites[5].setPalette(9);
            sprites[6].images = null;
            sprites[6].loadPalette(9);
            sprites[6].loadPalette(10);
            sprites[6].setPalette(9);
            loadPack("/d1", true);
            sprites[8] = null;
            loadSprite(8, 8);
            sprites[8].setPalette(10);
            sprites[10] = null;
            loadSprite(10, 10);
            sprites[10].setPalette(8);
        }
        else if(n == 8) {
            blankBackground = false;
            sprites[2].images = null;
            sprites[2].loadPalette(8);
            sprites[2].setPalette(8);
            panelColor = palette[n];
            sprites[5].images = null;
            sprites[5].loadPalette(n);
            sprites[5].setPalette(n);
            sprites[6].images = null;
            sprites[6].loadPalette(n);
            sprites[6].setPalette(n);
            loadPack("/d1", true);
            sprites[8] = null;
            loadSprite(8, 8);
            sprites[8].setPalette(n);
            sprites[10] = null;
            loadSprite(10, 10);
            sprites[10].setPalette(n);
        }
        else {
            blankBackground = true;
            sprites[1].images = null;
            sprites[1].loadPalette(n);
            sprites[1].setPalette(n);
            sprites[2].images = null;
            sprites[2].loadPalette(n);
            sprites[2].setPalette(n);
            panelColor = palette[n];
            sprites[5].images = null;
            sprites[5].loadPalette(n);
            sprites[5].setPalette(n);
            sprites[6].images = null;
            sprites[6].loadPalette(n);
            sprites[6].setPalette(n);
            loadPack("/d1", true);
            sprites[8] = null;
            loadSprite(8, 8);
            sprites[8].setPalette(n);
            sprites[10] = null;
            loadSprite(10, 10);
            sprites[10].setPalette(n);
        }
        unloadPack();
    }

    // Loads the level one step per call; step 15 waits for the player to continue
    private void updateIntroState() {
        // loadStep rises by one per call and stops at 15, so each case runs once in order; case
        // 0 is reached only if loadStep starts at -1, and steps 12 and 13 just let frames pass.
        if(Game.loadStep != 15) {
            ++loadStep;
        }
        switch (Game.loadStep) {
            case 0: {
                Game.cutsceneFrame = -1;
                // cameraX keeps the difficulty index until step 6 passes it to buildTitleImage.
                Game.cameraX = Game.difficulty3;
                Game.loadState = -240;
                finished = false;
                lockImage = null;
                Game.levelLoaded = true;
                break;
            }
            case 1: {
                Game.releaseSprites();
                Game.unloadMenuImages();
                Game.unloadSoundGroup(0);
                Game.sprites[62] = null;
                // Column 3 of the difficulty's levelInfo row picks the stage style for loadStage.
                Game.loadStage(Game.levelInfo[Game.difficulty3][3]);
                Game.levelLoaded = true;
                loadPack("/si", true);
                Game.sprites[63] = null;
                loadSprite(63, 16);
                Game.unloadPack();
                break;
            }
            case 2: {
                // Step 2 reopens "/si", and it stays open for the loadSprite calls of steps 3 to 6
                // until step 7 releases it and opens "/si1".
                loadPack("/si", true);
                loadSprite(15, 3);
                loadSprite(16, 4);
                loadSprite(53, 6);
                loadSprite(59, 12);
                // From here cutsceneFrame holds the random pick, so drawMainScreen starts drawing
                // the cutscene behind the loading steps.
                Game.cutsceneFrame = Game.randomInt(33);
                break;
            }
            case 3: {
                loadSprite(47, 0);
                loadSprite(48, 1);
                loadSprite(49, 2);
                loadSprite(53, 6);
                loadSprite(55, 8);
                loadSprite(54, 7);
                break;
            }
            case 4: {
                loadSprite(61, 14);
                break;
            }
            case 5: {
                loadSprite(64, 17);
                loadSprite(62, 15);
                break;
            }
            case 6: {
                loadSprite(65, 18);
                Game.background2 = buildBackground(Game.cameraX);
                break;
            }
            case 7: {
                unloadPack();
                loadPack("/si1", true);
                loadSprite(69, 2);
                loadSprite(76, 9);
                loadSprite(71, 4);
                loadSprite(78, 10);
                loadSprite(67, 0);
                loadSprite(68, 1);
                loadSprite(73, 6);
                loadSprite(75, 8);
                loadSprite(77, 10);
                loadSprite(80, 13);
                loadSprite(81, 14);
                loadSprite(83, 16);
                loadSprite(86, 19);
                loadSprite(87, 20);
                loadSprite(88, 21);
                break;
            }
            // Step 8 only opens "/si2"; step 9 loads from it, closes it and starts sound group 2.
            case 8: {
                unloadPack();
                loadPack("/si2", true);
                break;
            }
            case 9: {
                loadSprite(97, 5);
                loadSprite(98, 6);
                unloadPack();
                playSoundGroup(2);
                break;
            }
            case 10: {
                if(Game.logoImage == null) {
                    loadLogoImage(0);
                    break;
                }
                break;
            }
            case 11: {
                startLevel(Game.coinCount);
                break;
            }
            case 14: {
                // Mode 10 never gets a hint, and mode 9 gets one only when vibrationEnabled is set.
                if(Game.gameMode != 10 && (Game.gameMode != 9 || Game.vibrationEnabled)) {
                    int textId = -1;
                    // The hint depends on the stage within its group of seven. In modes 9 and 10
                    // it is 401 + 3 * levelInfo[difficulty3][0], plus 1 on the fourth stage; for
                    // example, column 0 = 2 on the fourth stage gives 408. Other modes use 489 + 2
                    // * gameMode on the first stage, for example 495 in mode 3.
                    switch (Game.coinCount % 7) {
                        case 0: {
                            if(Game.gameMode != 9 && Game.gameMode != 10) {
                                textId = 489 + Game.gameMode * 2;
                                break;
                            }
                            textId = 401 + Game.levelInfo[Game.difficulty3][0] * 3;
                            break;
                        }
                        case 3: {
                            textId = 401 + Game.levelInfo[Game.difficulty3][0] * 3 + 1;
                            break;
                        }
                        case 7: {
                            if(Game.gameMode == 9) {
                                textId = 401 + Game.levelInfo[Game.difficulty3][0] * 3 + 2;
                                break;
                            }
                            if(Game.difficulty3 == 0) {
                                textId = 489 + Game.gameMode * 2;
                            }
                            break;
                        }
                    }
                    // finished true means no hint page follows; a hint clears it, but a missing
                    // logo image sets it again.
                    finished = true;
                    if(textId >= 0) {
                        Game.creditsText = getText(textId);
                        finished = false;
                    }
                    if(Game.logoImage == null) {
                        finished = true;
                    }
                }
                else {
                    finished = true;
                }
                Game.adShown = true;
                System.gc();
                break;
            }
            case 15: {
                // With cheatEnabled, keys in 0x80 and 0x200 step cutsceneFrame back and forth,
                // wrapping within 0 to 37.
                if(Game.cheatEnabled) {
                    if((keyState & 0x80) != 0x0) {
                        --Game.cutsceneFrame;
                        if(Game.cutsceneFrame < 0) {
                            Game.cutsceneFrame = 37;
                        }
                    }
                    if((keyState & 0x200) != 0x0) {
                        ++Game.cutsceneFrame;
                        if(Game.cutsceneFrame >= 38) {
                            Game.cutsceneFrame = 0;
                        }
                    }
                }
                // A key in 0x810 ends the cutscene, and the exit below runs in the same call.
                if(Game.cutsceneFrame >= 0 && (keyState & 0x810) != 0x0) {
                    Game.cutsceneFrame = -1;
                }
                if(Game.cutsceneFrame == -1) {
                    Game.levelLoaded = false;
                    // Without a hint, the flow goes straight to state 16. With one, it goes to
                    // state 15 with phase 16, flagR set for updateCountdown and the logo loaded.
                    // Both paths set all dirty flags to 255 and start sound musicId.
                    final int n = finished ? 16 : 15;
                    if(!finished) {
                        Game.nextState = 16;
                        Game.flagR = true;
                        if(Game.logoImage == null) {
                            loadLogoImage(0);
                        }
                        setGameState(n);
                    }
                    else {
                        setGameState(n);
                    }
                    Game.keysJustPressed = 255;
                    SoundManager.play(Game.musicId, -1);
                }
                break;
            }
        }
    }

    private static void loadLogoImage(final int n) {
        // A different index below 7 replaces the cached image, and a missing image is always
        // retried; after a failed load logoImage stays null, so the next call tries again.
        if((Game.loadingStep != n && n < 7) || Game.logoImage == null) {
            Game.logoImage = null;
            try {
                Game.logoImage = Image.createImage("/BLB2/h" + n);
            }
            catch (Exception ex) {}
            Game.loadingStep = (byte) n;
        }
    }

    private static void drawMainScreen(final Graphics graphics) {
        // Nothing is drawn before the first loading step.
        if(Game.loadStep < 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(132387);
        graphics.fillRect(0, 0, 240, 320);
        if(Game.cutsceneFrame >= 0) {
            drawCutsceneFrame(graphics);
        }
        // At step 15 the prompt, text 104, blinks every 500 ms under the cutscene, and the loading
        // bar is skipped.
        if(Game.cutsceneFrame >= 0
        && Game.loadStep == 15) {
            if(toggleBlink(500L)) {
                Game.sprites[1].drawString(getText(104), 120, 300, 3);
            }
            return;
        }
        if(Game.levelLoaded) {
            // Shows progress as loadStep out of 14.
            drawLoadingBar(graphics, Game.loadStep, 14);
        }
    }

    // Flips the blink state once per interval and returns it
    private static boolean toggleBlink(final long n) {
        // loopTime serves as the clock and blinkTime as the time of the last flip: with n =
        // 500, loopTime 1600 and blinkTime 1000 it flips and stores 1600. The state changes
        // only when loopTime moves on.
        if(loopTime - blinkTime >= n) {
            Game.fadeDone = !Game.fadeDone;
            blinkTime = loopTime;
        }
        return Game.fadeDone;
    }

    /**
     * Clears level data and drops the buffers and the stage sprite sets that updateIntroState
     * loads, so they can be collected; the loading steps must run again before these sets are
     * drawn.
     */
    private static void releaseStageAssets() {
        clearLevel();
        clearLevelData();
        clearStage();
        Game.background2 = null;
        Game.backBuffer = null;
        Game.backGraphics = null;
        Game.sprites[64] = null;
        Game.actorImg = null;
        Game.sprites[55] = null;
        Game.sprites[18] = null;
        Game.sprites[47] = null;

        Game.sprites[77] = null;
        Game.sprites[84] = null;
        Game.sprites[63] = null;
        Game.sprites[94] = null;
        Game.sprites[53] = null;
        Game.sprites[68] = null;

        Game.sprites[60] = null;
        Game.sprites[61] = null;
        Game.sprites[56] = null;
        Game.sprites[57] = null;
        Game.sprites[58] = null;
        Game.sprites[59] = null;
        Game.sprites[71] = null;
        Game.sprites[76] = null;
        Game.sprites[75] = null;
        Game.sprites[73] = null;
        Game.sprites[48] = null;
        Game.sprites[69] = null;
        Game.sprites[49] = null;
        Game.sprites[62] = null;
        Game.sprites[77] = null;
        Game.sprites[80] = null;
        Game.sprites[81] = null;
        Game.sprites[97] = null;
        Game.sprites[98] = null;
        Game.sprites[83] = null;
        Game.sprites[92] = null;
        Game.sprites[82] = null;
        Game.sprites[86] = null;
        Game.sprites[87] = null;
        Game.sprites[88] = null;
        Game.sprites[78] = null;
    }

    /*
     * Game state lives almost entirely in static fields of one canvas class, and this code builds and
     * tears that state down and keeps the menu navigation stack. advanceState runs a loading sequence
     * one step per call, driven by loadStep, while paintState draws a progress bar from the same
     * counter. Those steps open archives, then fill the level tables, sound players and the sprites
     * array in a fixed order, since later loads read levelEnemies. clearLevelData and the unload methods
     * null array slots, and loadSprite only fills empty slots. pushScreen, popScreen and setScreen
     * keep parallel history arrays indexed by softKeyPressed.
     */
    
    /**
     * Drops every level object so the garbage collector can reclaim it, then zeroes the matching
     * counts. Each array is cleared only up to its own count field: enemyGroup up to countdown,
     * decals up to decalCount, itemPool up to effectGroupCount. The players and bulletGroup loops
     * use fixed sizes 4 and 150, so those arrays must be at least that long.
     */
    private static void clearLevelData() {
        int i;
        for (i = 0; i < 4; ++i) {
            players[i] = null;
        }
        if (balls != null) {
            for (i = 0; i < ballCount; ++i) {
                balls[i] = null;
            }
            balls = null;
        }
        if (effects != null) {
            for (i = 0; i < effectCount; ++i) {
                effects[i] = null;
            }
            effects = null;
        }
        if (enemyGroup != null) {
            for (i = 0; i < countdown2; ++i) {
                enemyGroup[i] = null;
            }
            enemyGroup = null;
        }
        countdown2 = 0;
        if (bulletGroup != null) {
            for (i = 0; i < 150; ++i) {
                bulletGroup[i] = null;
            }
            bulletGroup = null;
        }
        explosionCount = 0;
        clearWarnings();
        if (decals != null) {
            for (i = 0; i < decalCount; ++i) {
                decals[i] = null;
            }
            decals = null;
        }
        if (itemPool != null) {
            for (i = 0; i < effectGroupCount; ++i) {
                itemPool[i] = null;
            }
            itemPool = null;
            // The label tables are released only when itemPool was set, so
            // they are expected to be built together with it.
            Actor.labels = null;
            labels = null;
            fontWidths = null;
            colOffsets2 = null;
            labelWidth = null;
            heights = null;
            labelPadding = null;
        }
        if (hudItems != null) {
            for (i = 0; i < overlayCount; ++i) {
                hudItems[i] = null;
            }
            hudItems = null;
        }
        ballCount = 0;
        decalCount = 0;
        effectGroupCount = 0;
        overlayCount = 0;
        buttons = null;
        particleCount = 0;
        Car.bWORK = null;
        Car.gWORK = null;
    }
    
    /**
     * Opens the archive that the two loadSprite calls read entries 0 and 2 from. If creating
     * iconImage throws, it stays null and the error is ignored, so the next pass of loading step 7
     * tries again.
     */
    private static void loadMenuImages() {
        loadPack("/sm1", true);
        splashImage = null;
        try {
        	iconImage = Image.createImage("/BLB2/m");
        } catch (Exception e) {}
        loadSprite(44, 0);
        loadSprite(46, 2);
    }
    
    /**
     * Nulling the slots makes the next loadSprite for 44 or 46 read them again, because loadSprite
     * skips slots that are already filled.
     */
    private static void unloadMenuImages() {
        iconImage = null;
        sprites[44] = null;
        sprites[46] = null;
    }
    
    /**
     * Each entry is a type byte, four extra bytes only for type 9, a length byte, then that many
     * 16-bit values. Table sizes come from the first pass: rows equal the count of that type and
     * columns equal its longest length. The data is read from entry 1 of the archive opened just
     * before this is called.
     */
    private static void loadLevelTables() {
        int reserved = 0;
        int spare = 0;
        int pos = 0;
        int entryCount = 0;
        int[][] counts = new int[15][2];
        byte[] data = readPackEntry(1);
        // First pass: count the entries of each type and find the longest one
        while (pos < data.length) {
            int type;
            if ((type = (data[pos++] & 0xFF)) == 9) {
                pos += 4;
            }
            final int len = data[pos++] & 0xFF;
            final int[] row = counts[type];
            ++row[0];
            if (len > row[1]) {
                counts[type][1] = len;
            }
            pos += len * 2;
            ++entryCount;
        }
        int readPos = 0;
        final int[] typeNine = counts[9];
        // Type 9 rows keep the two header values in columns 0 and 1, so their width grows by two.
        typeNine[1] += 2;
        unitTypes = new int[counts[2][0]][counts[2][1]];
        levelBricks = new int[counts[3][0]][counts[3][1]];
        levelItems = new int[counts[5][0]][counts[5][1]];
        levelEnemies = new int[counts[6][0]][counts[6][1]];
        levelInfo = new int[counts[7][0]][counts[7][1]];
        levelTargets = new int[counts[9][0]][counts[9][1]];
        levelRecords = new int[counts[12][0]][counts[12][1]];
        levelRewards = new int[counts[13][0]][counts[13][1]];
        gridL = new int[counts[14][0]][counts[14][1]];
        // Column 0 of counts is cleared so it can serve as each type's next row index in the
        // second pass, while column 1 keeps the width.
        int idx = 0;
        while (idx < counts.length) {
            counts[idx][0] = 0;
            ++idx;
        }
        // Second pass: read the 16-bit little-endian values into their tables
        int entry = 0;
        while (entry < entryCount) {
            int type;
            int len;
            int[][] target;
            switch (type = data[readPos++] & 0xFF) {
                case 2: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        // Java evaluates left to right, so the low byte is read first and the
                        // signed high byte is shifted over it. The short cast keeps the sign:
                        // bytes 0x34,0x12 give 4660 and 0xFF,0xFF give -1.
                        unitTypes[counts[2][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 2;
                    break;
                }
                case 3: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        levelBricks[counts[3][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 3;
                    break;
                }
                case 5: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        levelItems[counts[5][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 5;
                    break;
                }
                case 6: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        levelEnemies[counts[6][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 6;
                    break;
                }
                case 7: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        levelInfo[counts[7][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 7;
                    break;
                }
                case 9: {
                    levelTargets[counts[9][0]][0] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                    levelTargets[counts[9][0]][1] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                    len = (data[readPos++] & 0xFF);
                    idx = 2;
                    while (idx < len) {
                        levelTargets[counts[9][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 9;
                    break;
                }
                case 10: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        levelTimes[counts[10][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 10;
                    break;
                }
                case 11: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        levelMedals[counts[11][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 11;
                    break;
                }
                case 12: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        levelRecords[counts[12][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 12;
                    break;
                }
                case 13: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        levelRewards[counts[13][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 13;
                    break;
                }
                case 14: {
                    len = (data[readPos++] & 0xFF);
                    idx = 0;
                    while (idx < len) {
                        gridL[counts[14][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 14;
                    break;
                }
                default: {
                    ++entry;
                    continue;
                }
            }
            // Advances the row cursor of the type just stored, so the next entry of that type
            // fills the following row.
            final int[] row = target[idx];
            ++row[0];
            ++entry;
        }
        // Each gridL row must have at least nine columns. i/3 selects the row and i%3 one of
        // columns 6 to 8, so i = 4 reads gridL[1][7]. Values are narrowed to a byte.
        buffer = new byte[gridL.length * 3];
        int i = 0;
        while (i < buffer.length) {
            buffer[i] = (byte) gridL[i / 3][6 + i % 3];
            ++i;
        }
        // Sort the collected values in ascending order
        int end = buffer.length - 1;
        while (end > 0) {
            idx = 0;
            while (idx < end) {
                if (buffer[idx + 0] > buffer[idx + 1]) {
                    final byte tmp = buffer[idx + 0];
                    buffer[idx + 0] = buffer[idx + 1];
                    buffer[idx + 1] = tmp;
                }
                ++idx;
            }
            --end;
        }
    }
    
    /**
     * Stops every player first, then drops the prepared players of one group, with a collection
     * after each so the memory is reclaimed at once. Group 2 clears the fixed slots 15 to 21
     * rather than its listed ids, because playSoundGroup shifts the ids of that group.
     */
    private static void unloadSoundGroup(int soundType) {
        SoundManager.stopAll();
        if (soundType == 2) {
            int i = 15;
            while (i <= 21) {
                SoundManager.preparedPlayers[i] = null;
                System.gc();
                ++i;
            }
        } else {
            int i = 0;
            while (i < SoundIds.groups[soundType].length) {
                SoundManager.preparedPlayers[SoundIds.groups[soundType][i]] = null;
                System.gc();
                ++i;
            }
        }
    }
    
    /**
     * Loads every sound of a group from the sound archive, then releases it. For group 2 each id
     * is shifted by levelEnemies[difficulty3][11], so loadLevelTables must already have run. A
     * negative id selects 1 as the third argument of loadSound and any other id selects 2.
     */
    private static void playSoundGroup(int soundType) {
        loadPack("/snd", true);
        for (int i = 0; i < SoundIds.groups[soundType].length; i++) {
            final int soundId = soundType == 2
                ? SoundIds.groups[soundType][i] + levelEnemies[difficulty3][11]
                : SoundIds.groups[soundType][i];
            byte[] data = readPackEntry(soundId);

            SoundManager.loadSound(data, soundId, soundId < 0 ? 1 : 2, SoundManager.mediaEnabled);
            System.gc();
        }
        unloadPack();
    }
    
    /**
     * One loading step per call. Because loadStep stays at 15, step 15 repeats on every call
     * until setGameState moves to another state. A counter of -1 reaches step 0, which does
     * nothing. Steps 4, 6, 12 and 13 only advance the bar.
     */
    private void advanceState() {
        if (loadStep != 15) {
            ++loadStep;
        }
        switch (loadStep) {
            case 0: {
                return;
            }
            case 1: {
                bufferA = new int[102];
                bufferA[100] = 56;
                bufferA[101] = 53;
                initActionTimer();
                loadStage((menuMode == 1) ? 8 : 10);
                System.gc();
                return;
            }
            case 2: {
                logoImage = null;
                playSoundGroup(0);
                playSoundGroup(1);
                // The level tables must be loaded here, before step 14 loads group 2 sounds and
                // before any loadSprite call for id 10 or 63, because both read levelEnemies.
                loadPack("/l", true);
                loadLevelTables();
                loadPack("/sm", true);
                return;
            }
            case 3: {
                loadSprite(12, 0);
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                loadSprite(15, 3);
                loadSprite(16, 4);
                loadSprite(17, 5);
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                // Skipped when the menu images are still loaded; break ends the switch just as
                // return would.
                if (iconImage == null) {
                    loadMenuImages();
                    return;
                }
                break;
            }
            case 8: {
                loadPack("/sm", true);
                loadSprite(19, 7);
                loadSprite(21, 9);
                loadSprite(42, 30);
                loadSprite(43, 31);
                return;
            }
            case 9: {
                loadSprite(18, 6);
                return;
            }
            case 10: {
                unloadPack();
                return;
            }
            case 11: {
                // A failed load leaves splashImage null, and the step is not retried, since the
                // counter moves on.
                if (splashImage == null && menuMode == 0) {
                    try {
                        splashImage = Image.createImage("/BLB2/sp");
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                break;
            }
            case 12: {
                return;
            }
            case 13: {
                return;
            }
            case 14: {
                // For modes 1 to 3, swaps the group 2 sounds for group 0 and paints the whole 240
                // by 320 screen in one colour.
                switch (menuMode) {
                    case 1:
                    case 2:
                    case 3: {
                        unloadSoundGroup(2);
                        playSoundGroup(0);
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(991051);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        break;
                    }
                }
                return;
            }
            case 15: {
                switch (menuMode) {
                    case 0: {
                        setGameState(2);
                        break;
                    }
                    case 1: {
                        resetProgress();
                        setGameState(26);
                        break;
                    }
                    case 2: {
                        flagR = true;
                        applyLayout(mainMenuItems, 1);
                        // With finaleActive set, builds the HUD array and sprite 62 before entering
                        // state 3, with every frame of sprite 62 set the same way loadSprite sets
                        // single-row sprites.
                        if (finaleActive) {
                            hudItems = new Actor[10];
                            loadPack("/si", true);
                            loadSprite(62, 15);
                            sprites[62].setFrame(0, 0, -1, -1);
                            unloadPack();
                        }
                        setGameState(3);
                        break;
                    }
                    case 4: {
                        setGameState(22);
                        break;
                    }
                }
                // Resetting menuMode to 2 makes later runs of the sequence follow the mode 2
                // branches unless a caller sets it again.
                menuMode = 2;
                adShown = false;
                columnCount = 255;
                break;
            }
        }
    }
    
    /**
     * Clears the screen, then draws the bar with total 14. For example, loadStep 7 gives
     * 220*7/14 = 110 pixels.
     */
    private static void paintState(Graphics g) {
        g.setColor(132387);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        if (loadStep < 0) {
            return;
        }
        drawLoadingBar(g, loadStep, 14);
    }
    
    /**
     * The bar is sprite 8, shown through a clip 10 + w pixels wide, so it is revealed left to
     * right. The width is capped at 220, so step 15 gives 235 and is held at 220. Text 109 is
     * decoded as UTF-8, and any failure is ignored so the bar still shows.
     */
    private static void drawLoadingBar(Graphics g, int current, int total) {
        drawGauge(g, 0, 0, 50, 240, false, false);
        int w = 220 * current / total;
        if (w > 220) {
            w = 220;
        }
        g.setColor(132387);
        g.fillRect(20, 230, 200, 20);
        g.setClip(0, 0, 10 + w, 320);
        sprites[8].drawFrame(g, 0, 120, 240, 0);
        g.setClip(0, 0, 240, 320);
        try {
            sprites[2].drawText(g, new String(textBytes(109), "UTF-8"), 120, 240, 3);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Picks a title, picture and body text for cutsceneFrame and passes them on. Below 1 only text
     * and body are shown, since frame -1 skips the picture. From 1 to 32, id is cutsceneFrame - 1,
     * with 18 moved to 19 and several ids folded onto 10. So cutsceneFrame 19 gives id 19, title
     * 444 and body 476, and cutsceneFrame 7 gives id 10, title 435 and body 467. From 33 a fixed
     * table is used, and 37 and above all reuse its last row.
     */
    private static void drawCutsceneFrame(Graphics g) {
        int spr;
        int frame;
        int screen;
        int text;
        int textKey;
        if (cutsceneFrame < 1) {
            spr = 1;
            frame = -1;
            screen = -1;
            text = 542;
            textKey = 126 + cutsceneFrame;
        }
        else if (cutsceneFrame < 33) {
            int id = cutsceneFrame - 1;
            if (id == 18) {
                ++id;
            }
            if (id == 24 || id == 25 || id == 20 || id == 13 || id == 6 || id == 30) {
                id = 10;
            }
            spr = 1;
            frame = 15;
            screen = id;
            text = 425 + id;
            textKey = 457 + id;
        }
        else {
            switch (cutsceneFrame - 33) {
                case 0: {
                    spr = 1;
                    frame = 69;
                    screen = 2;
                    text = 541;
                    textKey = 221;
                    break;
                }
                case 1: {
                    spr = 1;
                    frame = 71;
                    screen = 0;
                    text = 540;
                    textKey = 224;
                    break;
                }
                case 2: {
                    spr = 1;
                    frame = 59;
                    screen = 6;
                    text = 539;
                    textKey = 226;
                    break;
                }
                case 3: {
                    spr = 1;
                    frame = 76;
                    screen = 6;
                    text = 538;
                    textKey = 227;
                    break;
                }
                case 4: {
                    spr = 1;
                    frame = 53;
                    screen = 0;
                    text = 537;
                    textKey = 229;
                    break;
                }
                default: {
                    spr = 1;
                    frame = 53;
                    screen = 0;
                    text = 537;
                    textKey = 229;
                    break;
                }
            }
        }
        drawLabeledSprite(g, spr, frame, screen, text, textKey);
    }
    
    /**
     * Measures first, then draws. spr is the font sprite, frame the sprite holding the picture and
     * screen the picture's frame within it. A negative text, frame or textKey leaves that part
     * out.
     */
    private static void drawLabeledSprite(final Graphics g, final int spr, final int frame, final int screen, final int text, final int textKey) {
        sprites[spr].reset();
        int offsetX = 0;
        int offsetY = 0;
        int width = 0;
        int height = 0;
        int totalH = 0;
        short[] lines = null;
        if (text >= 0) {
            totalH += sprites[spr].getHeight() + 10;
        }
        if (frame >= 0) {
            // The frame's bounding box gives an origin offset and a size, so the picture can be
            // centred on x = 120 whatever its anchor.
            sprites[frame].getBounds(SpriteSet.bounds, screen, 0, 0, 0);
            offsetX = SpriteSet.bounds[0];
            offsetY = SpriteSet.bounds[1];
            width = SpriteSet.bounds[2] - offsetX;
            height = SpriteSet.bounds[3] - offsetY;
            totalH += height + 10;
        }
        if (textKey >= 0) {
            lines = sprites[spr].wrapText(textBytes(textKey), 230);
            // lines[0] + 1 rows are counted, each the font height plus spacing.
            totalH += (lines[0] + 1) * (sprites[spr].getHeight() + sprites[spr].spacing);
        }
        // Center the title, picture and body vertically
        int heightLeft = 200 - totalH >> 1;
        if (text >= 0) {
            sprites[spr].drawText(g, getText(text), 120, heightLeft, 17);
            heightLeft += sprites[spr].getHeight() + 10;
        }
        if (frame >= 0) {
            sprites[frame].drawFrame(g, screen, 120 - offsetX - (width >> 1), heightLeft - offsetY, 0);
            heightLeft += height + 10;
        }
        if (textKey >= 0) {
            sprites[spr].drawWrapped(g, textBytes(textKey), lines, 120, heightLeft, 0, -1, 17);
        }
    }
    
    /**
     * Does nothing when the slot is already filled, so repeated calls are cheap and unloading must
     * null the slot. Entry resource is read from the archive most recently opened by loadPack.
     */
    private static void loadSprite(int id, int resource) {
        if (sprites[id] == null) {
            sprites[id] = new SpriteSet();
            sprites[id].load(readPackEntry(resource), 0);
            // Sprites whose frames are set up right after loading
            final boolean singleRow = (id == 75 || id == 62 || id == 17 || id == 6 || id == 5 ||
                    id == 63 || id == 19 || id == 44 || id == 54 || id == 109 ||
                    id == 46 || id == 10);
            if (singleRow) {
                if (id == 63 || id == 10) {
                    // Variant taken from levelEnemies[difficulty3][4]
                    if (id == 10) {
                        // On screens 0, 1, 26 and 3, sprite 10 uses variant 8 rather than the
                        // difficulty's.
                        if (screenId == 0 || screenId == 1 || screenId == 26 || screenId == 3) {
                            sprites[id].setVariant(8);
                        } else {
                            sprites[id].setVariant(levelEnemies[difficulty3][4]);
                        }
                    } else {
                        sprites[id].setVariant(levelEnemies[difficulty3][4]);
                    }
                }
                else {
                    for (int frame = 0; frame < sprites[id].frameCount; ++frame) {
                        sprites[id].setFrame(frame, 0, -1, -1);
                    }
                }
                if (id != 77 && id != 6 && id != 5) {
                    sprites[id].init();
                }
            }
            else {
                // This listed group gets holdLast set, and sprite 108 gets setMode(0, 2, -1)
                // instead.
                if (id == 47 || id == 48 || id == 55 || id == 15 || id == 76 || id == 69 ||
                        id == 53 || id == 73 || id == 77 || id == 64 || id == 59 ||
                        id == 49 || id == 68 || id == 81 || id == 97 || id == 98 ||
                        id == 83 || id == 86) {
                    sprites[id].holdLast = true;
                } else if (id == 108) {
                    sprites[id].setMode(0, 2, -1);
                }
            }
        }
    }
    
    /**
     * Frees the slots loaded for play, including 22 to 41, so the next loadSprite call reloads
     * them.
     */
    private static void unloadSprite(int id) {
        sprites[id] = null;
    }

    private static void releaseSounds() {
        for (int i = 0; i < SoundIds.groups.length; i++) {
            unloadSoundGroup(i);
        }
    }

    private static void releaseSprites() {
        if (sprites == null) {
            return;
        }
        sprites[19] = null;
        sprites[21] = null;
        sprites[42] = null;
        sprites[43] = null;
        sprites[12] = null;
        sprites[13] = null;
        for (int i = 0; i < 20; ++i) {
            sprites[22 + i] = null;
        }
    }
    
    /**
     * The pre-increment means the first push from an empty stack writes slot 0. The current screen
     * id, menu and counterA are saved, then counterA and the cursor are reset. Both timers start
     * at 0, or at 5000 while flagR is false.
     */
    private static void pushScreen() {
        softKeyLabels[++softKeyPressed] = screenId;
        softKeyItems[softKeyPressed] = currentMenu;
        softKeyActions[softKeyPressed] = counterA;
        counterA = 1;
        blinkCounter = (int)(elapsedMillis = 0L);
        if (!flagR) {
            blinkCounter = (int)(elapsedMillis = 5000L);
        }
        rightSoftKey = 8;
        dragTarget = 0;
    }
    
    /**
     * Needs softKeyPressed >= 0, otherwise the index -1 throws. The saved layout is not reapplied
     * when the stored id is 14. The state is set before the depth drops, so both reads use the top
     * slot, which is left in place until resetScreenStack clears it.
     */
    private static void popScreen() {
        if (softKeyLabels[softKeyPressed] != 14) {
            applyLayout(softKeyItems[softKeyPressed], softKeyActions[softKeyPressed]);
        }
        setGameState(softKeyLabels[softKeyPressed]);
        --softKeyPressed;
        blinkCounter = (int)(elapsedMillis = 0L);
        dirtyFlags2 = -1;
        // Returning to lookupN or mainMenuItems forces the 5000 start below, and flagR ends true on
        // every pop.
        if (currentMenu == lookupN || currentMenu == mainMenuItems) {
            flagR = false;
        }
        if (!flagR) {
            blinkCounter = (int)(elapsedMillis = 5000L);
            flagR = true;
        }
    }
    
    /**
     * Only slots 0 to 7 of softKeyItems and softKeyActions are cleared. softKeyLabels keeps old ids,
     * which are unreachable once softKeyPressed is -1.
     */
    private static void resetScreenStack() {
        softKeyPressed = -1;
        blinkCounter = (int)(elapsedMillis = 0L);
        for (int i = 0; i < 8; ++i) {
            softKeyItems[i] = null;
            softKeyActions[i] = 0;
        }
    }
    
    /**
     * mainMenuItems and bufferA are roots and are never pushed; any other screen saves the current one
     * first so popScreen can return to it. List panels other than lookupI get layout mode 2.
     */
    private static void setScreen(final int[] screen) {
        if (screen != mainMenuItems && screen != bufferA) {
            pushScreen();
        }
        else {
            elapsedMillis = 0L;
            blinkCounter = 0;
        }
        if (isListPanel(screen) && screen != lookupI) {
            applyLayout(screen, 2);
        }
        else {
            applyLayout(screen, 1);
        }
        if (!flagR) {
            blinkCounter = (int)(elapsedMillis = 5000L);
        }
    }
    
    /**
     * Searches entries 1 to length - 3, skipping the first and last two, and compares only the low
     * 16 bits. For example, 0x10005 matches screenId 5. It returns -1 when there is no match or
     * the table has fewer than four entries.
     */
    private static int indexOfEntry(final int[] table, final int screenId) {
        for (int i = 1; i < table.length - 2; ++i) {
            if ((table[i] & 0xFFFF) == screenId) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Runs the menu layer of a MIDP Canvas game, with all state held in shared static fields. A menu
     * is an int array: rows sit at indices 1 to length-3 and each row holds an action id in its low 16
     * bits plus flag bits above them, and the last two slots hold the two soft-key action ids.
     * applyLayout installs a menu, adjusts its flags from progress data, and places the cursor and
     * scroll window. updateInput, run once per frame, reads keyState to move the cursor, track key
     * sequences and start activations, which reach handleAction either at once or after a countdown in
     * counterG. handleAction always ends by setting flagR, which re-opens input handling.
     */

    /**
     * Installs a menu: sets flag bits from progress state, then sets the cursor (counterA), the
     * visible and selectable counts, scroll and soft keys, and marks the screen dirty. Callers
     * pass the preferred cursor row as selection.
     */
    private static void applyLayout(int[] menu, int selection) {
        rightSoftKey = 8;
        dragTarget = 0;
        // Clears both 0x80000 and 0x10000 on entry 58, so it counts as selectable and handleAction
        // accepts it.
        if (menu == soundMenuItems) {
            menu[indexOfEntry(menu, 58)] &= ~0x90000;
        }

        if (menu == mainMenuItems) {
            // rightSoftKeyVisible is set by the back actions in handleAction, so coming back from a sub-menu
            // keeps the tune that is playing. hoverSlot is reset only when the tune restarts.
            if (!SoundManager.isPrepared(12) && !rightSoftKeyVisible) {
                hoverSlot = -1;
                SoundManager.stopAll();
                SoundManager.play(12, 1);
            }

            rightSoftKeyVisible = false;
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
        } else if (menu == optionsMenuItems) {
            // Each of the 5 groups owns four consecutive cellFlags; for example, group 2 checks
            // cells 8 to 11. The group's entry, whose id is keyActions[group], is enabled only
            // when all four are true.
            for (int group = 0; group < 5; ++group) {
                int entry;
                if ((entry = indexOfEntry(menu, optionTextIds[group])) >= 0) {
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
            // handleAction guarantees; it is assumed to be present in optionsMenuItems.
            if (charWidths[7] == 10) {
                menu[entry521] &= ~0x10000;
            } else {
                menu[entry521] |= 0x10000;
            }
        }

        currentMenu = menu;
        counterA = selection;
        itemCount = 0;
        menuItemHeight = 0;

        // itemCount counts visible entries, menuItemHeight the visible ones that can also be selected
        for (int row = 1; row <= currentMenu.length - 3; ++row) {
            if ((currentMenu[row] & 0x20000) == 0) {
                ++itemCount;
                if ((currentMenu[row] & 0x80000) == 0) {
                    ++menuItemHeight;
                }
            }
        }

        // The loop only runs when a selectable row exists, which guarantees it ends. It moves the
        // cursor past rows that are hidden (0x20000) or unselectable (0x80000) and wraps from the
        // last row to row 1.
        if (menuItemHeight > 0) {
            while ((currentMenu[counterA] & 0xa0000) != 0) {
                ++counterA;
                if (counterA > currentMenu.length - 3) {
                    counterA = 1;
                }
            }
        }

        // Visible-row capacity must be set before updateScroll reads it.
        visibleItemCount = getPanelType();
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
     * Gives the visible-row capacity for currentMenu: 4 for mainMenuItems, optionsMenuItems and soundMenuItems; 9 or 6
     * for lookupN depending on gameMode; 100 for any other menu, so those menus never scroll
     * unless they have more than 100 visible rows.
     */
    private static int getPanelType() {
        if (currentMenu == mainMenuItems || currentMenu == optionsMenuItems || currentMenu == soundMenuItems) {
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
     * Returns 176 for list panels and 120 for everything else, mainMenuItems and soundMenuItems included.
     */
    private static int getRowHeight() {
        if (currentMenu != mainMenuItems && currentMenu != soundMenuItems) {
            return isListPanel(currentMenu) ? 176 : 120;
        } else {
            return 120;
        }
    }

    private static int getPanelWidth() {
        if (currentMenu == mainMenuItems) {
            return 200;
        } else if (currentMenu == soundMenuItems) {
            return 180;
        } else if (currentMenu == lookupN) {
            return 166;
        } else if (currentMenu == optionsMenuItems) {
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
        return menu == confirmMenuItems || menu == difficultyMenuItems || menu == startMenuItems || menu == controlMenuItems || menu == speedMenuItems || menu == lookupI || menu == themeMenuItems || menu == helpMenuItems || menu == languageMenuItems || menu == extrasMenuItems;
    }

    /**
     * Text for a menu id. Ids 44, 43 and 42 get a suffix of text 32 or 33 chosen by a setting;
     * note that 43 maps true to 33, the reverse of the other two. Id 106 builds a longer composite
     * text.
     */
    static byte[] loadText(int textId) {
        if (textId == 44) {
            return concatBytes(textBytes(textId), textBytes(SoundManager.musicEnabled ? 32 : 33));
        } else if (textId == 43) {
            return concatBytes(textBytes(textId), textBytes(fontItalic ? 33 : 32));
        } else if (textId == 42) {
            return concatBytes(textBytes(textId), textBytes(vibrationEnabled ? 32 : 33));
        } else if (textId == 106) {
            // Side effect: opening text 106 copies cash into elapsedTime.
            elapsedTime = cash;

            try {
                StringBuffer buffer;
                String separator;
                // With a nonzero lastFrameTime the message gets a header line and a formatted score,
                // followed by a blank line; otherwise it starts with text 562 and a single
                // newline.
                if (lastFrameTime != 0L) {
                    String header = new StringBuffer().append(new String(textBytes(105), "UTF-8")).append("\n").toString();
                    buffer = new StringBuffer().append(header).append(new String(textBytes(144), "UTF-8")).append(" ")
                            .append(applyTemplate(formatScore(lastFrameTime)));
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
        int half = visibleItemCount / 2;
        if (itemCount > visibleItemCount) {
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
            for (int next = counterA + visibleItemCount % 2; next <= currentMenu.length - 3 && below < half; ++next) {
                if ((currentMenu[next] & 0x20000) == 0) {
                    ++below;
                }
            }

            int first;
            if ((first = top - (half - below)) != firstVisibleItem) {
                firstVisibleItem = first;
            }
            return;
        }

        // Everything fits, so the window starts at the first row.
        firstVisibleItem = 1;
    }

    /**
     * Per-frame menu input. Nothing happens until countdown reaches 1000. While no activation is
     * pending and flagR is true, keys are read; otherwise the countdown runs down and the cursor
     * row's action fires.
     */
    private static void updateInput() {
        if (elapsedMillis < 1000L) {
            return;
        }

        if (counterG <= 0 && flagR) {
            if (cheatProgress > 0) {
                --cheatProgress;
            }

            if (cheatAltProgress > 0) {
                --cheatAltProgress;
            }

            // key sequences entered on the main menu
            if (currentMenu == mainMenuItems) {
                // cheatSequence and cheatSequenceAlt hold key masks pressed in order. A press that
                // matches one sequence moves that sequence's step on and restarts the other, and
                // any other key restarts cheatSequence.
                if ((keyState & cheatSequence[shadowA]) != 0) {
                    ++shadowA;
                    downStep = 0;
                    if (shadowA == cheatSequence.length) {
                        // Completing the first sequence toggles cheatEnabled and starts cheatProgress
                        // only when the toggle turns it on.
                        cheatEnabled = !cheatEnabled;
                        shadowA = 0;
                        if (cheatEnabled) {
                            cheatProgress = 60;
                        }
                    }
                } else if ((keyState & cheatSequenceAlt[downStep]) != 0) {
                    ++downStep;
                    shadowA = 0;
                    if (downStep == cheatSequenceAlt.length) {
                        // Completing the second sequence calls unlockAllSlots and starts
                        // cheatAltProgress.
                        unlockAll();
                        downStep = 0;
                        cheatAltProgress = 60;
                    }
                } else if (keyState != 0) {
                    shadowA = 0;
                }
            }

            int previousA = counterA;
            int previousB = menuBoxY;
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
            } else if (menuItemHeight > 0) {
                for (int row = 0; row < 14; ++row) {
                    if (row != counterA && menuHistory[row] > 0) {
                        menuHistory[row] -= 2;
                    } else if (row == counterA && menuHistory[row] < 12) {
                        menuHistory[row] += 2;
                    }
                }

                // A new up or down press is only taken while arrowTimer is negative. Setting arrowTimer
                // to 0 makes the step further down run in this same call.
                if ((keyState & 0x101) != 0) {
                    if (arrowTimer < 0) {
                        dragTarget = -1;
                        arrowTimer = 0;
                    }
                } else if ((keyState & 0x4002) != 0 && arrowTimer < 0) {
                    dragTarget = 1;
                    arrowTimer = 0;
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
                        // coinCount 17 and difficulty3 17 / 7 = 2.
                        coinCount = counterA / 10 * 7 + counterA % 10;
                        difficulty3 = counterA / 10;
                        flagR = false;
                        difficulty3 = coinCount / 7;
                        gameMode = 9;
                        initActionTimer();
                        setGameState(13);
                    } else if (menuItemHeight > 0 && counterG <= 0) {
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

            // The step runs only in the call in which a press set arrowTimer to 0; the decrement
            // below then brings it back to -1.
            if (arrowTimer == 0) {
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

                // A cursor move resets rightSoftKey to 5 and sets dirty bit 0x20.
                if (previousA != counterA || previousB != menuBoxY) {
                    rightSoftKey = 5;
                    dirtyFlags2 |= 0x20;
                }
            }

            if (arrowTimer >= 0) {
                --arrowTimer;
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
        resetProgress();
        loadStage(8);
        setGameState(26);
        exiting = true;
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
                // Back actions: leaving optionsMenuItems, soundMenuItems, lookupI, or extrasMenuItems when adShown is
                // false, sets rightSoftKeyVisible so the main menu keeps its tune.
                if (currentMenu == optionsMenuItems || currentMenu == soundMenuItems) {
                    rightSoftKeyVisible = true;
                    flagR = false;
                }

                if (currentMenu == extrasMenuItems && !adShown || currentMenu == lookupI) {
                    rightSoftKeyVisible = true;
                }

                popScreen();
                break;
            case 5:
                if (gameMode == 9 && blankBackground) {
                    savedLives = lives;
                }

                setGameState(1);
                break;
            case 8:
                vibrationEnabled = true;
                setScreen(languageMenuItems);
                break;
            case 9:
                vibrationEnabled = false;
                setScreen(languageMenuItems);
                break;
            case 11:
                if (gameMode == 9 && blankBackground) {
                    savedLives = lives;
                }

                menuMode = 1;
                setGameState(1);
                break;
            case 14:
                if (gameMode == 9 && blankBackground) {
                    savedLives = lives;
                }

                SoundManager.stopAll();
                setGameState(31);
                break;
            case 17:
                // Clamps lives down to savedLives before moving to state 13.
                if (lives > savedLives) {
                    lives = savedLives;
                }

                setGameState(13);
                loadStep = 9;
                break;
            case 20:
                popScreen();
                dataBuffer = textBytes(59);
                break;
            case 22:
                SoundManager.musicEnabled = true;
                SoundManager.sfxEnabled = true;
                PlayerCanvas.setSoundEnabled(true);
                resetScreenStack();
                setGameState(1);
                break;
            case 23:
                SoundManager.musicEnabled = false;
                SoundManager.sfxEnabled = false;
                PlayerCanvas.setSoundEnabled(false);
                resetScreenStack();
                setGameState(1);
                break;
            case 25:
                fullVersionUrl = fullVersionUrlKey;
                break;
            case 26:
                System.out.println(new StringBuffer().append("Trials: ").append(upsellState).append(" TimeRemaining: ").append(timeLimit).toString());
                // Opens lookupI when upsellState is positive, or when it is 0 and
                // timeLimit is strictly between 0 and 90000; otherwise it moves to state 31.
                // For example, upsellState 0 with timeLimit 90000 goes to state 31.
                if (upsellState <= 0 && (upsellState != 0 || timeLimit >= 90000L || timeLimit <= 0L)) {
                    setGameState(31);
                    break;
                }

                setScreen(lookupI);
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
                coinCount = selectedLevel;
                setGameState(13);
                break;
            case 30:
                setScreen(soundMenuItems);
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
                coinCount = level;
                setGameState(13);
                break;
            }
            case 35:
                openList(0, 35);
                break;
            case 36:
                openList(1, 36);
                break;
            case 37:
                setScreen(extrasMenuItems);
                break;
            case 41:
                popScreen();
                dirtyFlags2 = -1;
                break;
            case 44:
                // Music and effects flip together; PlayerCanvas is told sound is on if either flag is
                // on after the flip.
                SoundManager.musicEnabled = !SoundManager.musicEnabled;
                SoundManager.sfxEnabled = !SoundManager.sfxEnabled;
                PlayerCanvas.setSoundEnabled(SoundManager.musicEnabled || SoundManager.sfxEnabled);
                if (SoundManager.musicEnabled) {
                    SoundManager.play(4, 1);
                    break;
                }

                SoundManager.stopAll();
                break;
            case 47:
                if (blankBackground) {
                    setScreen(controlMenuItems);
                    break;
                }

                applyLayout(mainMenuItems, 1);
                setGameState(3);
                break;
            case 53:
                // Soft-key form of the select key: this repeats the choice made in updateInput
                // among acting at once, starting the 500 countdown and ignoring the id.
                if (menuItemHeight > 0 && counterG <= 0) {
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
                    setScreen(pauseMenuItems);
                    break;
                }

                popScreen();
                break;
            case 107:
                // With gameOver set, cameraX equal to 7 and lives left, play goes on to state 13.
                // Otherwise the level is rebuilt from coinCount and state 16 starts.
                if (gameOver && cameraX == 7 && lives > 0) {
                    setGameState(13);
                    loadStep = 9;
                    if (gameMode == 9) {
                        savedLives = lives;
                        elapsedTime = cash;
                    }
                    break;
                }

                if (gameMode == 9) {
                    // In gameMode 9, spent lives are reset to 3 when stored back into savedLives.
                    savedLives = lives <= 0 ? (byte) 3 : lives;
                }

                elapsedTime = cash;
                initActionTimer();
                startLevel(coinCount);
                setGameState(16);
                elapsedTime = cash;
                break;
            case 108:
                if (gameMode == 9) {
                    savedLives = lives <= 0 ? (byte) 3 : lives;
                }

                elapsedTime = cash;
                setGameState(1);
                break;
            case 210:
                // Marks every achievedFlags entry and sets every charWidths entry to 10, which also
                // meets the charWidths[7] == 10 test that enables entry 521 in optionsMenuItems, then opens
                // the bufferA grid.
                for (int i = 0; i < achievedFlags.length; ++i) {
                    achievedFlags[i] = true;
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
                coinCount = tier * 7;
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
                coinCount = tier * 7;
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
                coinCount = tier * 7;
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
                coinCount = tier * 7;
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
                coinCount = tier * 7;
                initActionTimer();
                setGameState(13);
                break;
            }
            case 512:
                fontItalic = false;
                setGameState(30);
                break;
            case 513:
                fontItalic = true;
                setGameState(30);
                break;
            case 521:
                cheatActive = true;
                if (cheatActive) {
                    gameMode = 8;
                    SoundManager.stopAll();
                    int tier;
                    if ((tier = randomInt(4)) == 4) {
                        tier = 7;
                    }

                    difficulty3 = tier;
                    initActionTimer();
                    coinCount = tier * 7;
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

    /*
     * Holds the whole game as static state on a single Canvas, with per-frame update helpers for the
     * intro and fade screens and the drawing code for the world, a sliding two-part panel, a slot list
     * menu and a debug grid. Menus are int arrays, and which screen is drawn is chosen by comparing
     * currentMenu against mainMenu, listMenu and gridMenu by reference. renderFrame always draws the
     * world first and then a full-screen fill, so any menu is painted over it. The panel animation
     * reads elapsedMillis while counterG is zero or less, and reads counterG once it is positive.
     */

	/**
	 * Runs one intro or loading step: exit and sound handling first, then a pending page start,
	 * then either normal input or the main menu's finale animation.
	 */
	private static void updateLoading() {
		previousTheme++;
		// Setting sliding here lets the cue on the else branch fire on the first later
		// frame that takes it, even after exiting has been cleared.
		if (exiting) {
			sliding = true;
			hoverSlot = -1;
			SoundManager.stopAll();
		}

		// The countdown starts only while exiting and blinkCounter is 1 or less. Every other frame
		// clears exiting, so the cue block below can play sound 12 only once per pending flag.
		if (blinkCounter <= 1 && exiting) {
			startCountdown(10);
		} else {
			exiting = false;
			if (sliding) {
				sprites[1].drawText(new StringBuffer().append("_paintLoading ===").append(exiting).toString(), 10, 10, 3);
				SoundManager.play(12, 1);
				sliding = false;
			}
		}

		// dataBuffer is passed on to startPage whenever the page menu is not already current; this
		// runs before input is read.
		if (currentMenu != listMenu && dataBuffer != null) {
			startPage(dataBuffer, false);
		}

		// The shot animation below runs only on the main menu while finaleActive is set; every other
		// case reads input and returns.
		if (currentMenu != mainMenuItems || !finaleActive) {
			updateInput();
			return;
		}

		if (elapsedMillis > 1000L) {
			// nextInt() can be negative, so the remainder lies strictly between -29440 and 29440,
			// which gives x from 1281 to 60159. By the same rule y runs from 4993 to 70783.
			int x = 30720 + random.nextInt() % 29440;
			int y = 37888 + random.nextInt() % 32896;

			// Every 4th frame spawns a group with arguments -1 and 16, and every 10th frame one
			// with -2 and 10. Both fire on frames that are multiples of 20.
			if (blinkCounter % 4 == 0) {
				spawnShotGroup(x, y, randomInt(4), -1, 16);
			}

			if (blinkCounter % 10 == 0) {
				spawnShotGroup(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, randomInt(4), -2, 10);
			}

			updateShots();

			// Any key in this mask ends the finale animation and drops the HUD items.
			if ((keyState & 0x80810) != 0) {
				finaleActive = false;
				hudItems = null;
			}
		}
	}

	/**
	 * Each call advances the fade. Input is read only once phase22 reaches 9, which is the ninth
	 * call when it starts at 0.
	 */
	private static void updateFade() {
		previousTheme++;
		// Steps by 24 while below 128, so from 0 it goes 0, 24, …, 120 and stops at 144.
		if (screenFade < 128) {
			screenFade += 24;
		}

		if (phase22 < 10) {
			phase22++;
		}

		if (phase22 >= 9) {
			updateInput();
		}
	}

	// Draws the two-part panel that slides open, driven by elapsedMillis or, when set, by counterG.
	private static void drawGauge(Graphics g, int topIndex, int bottomIndex, int height, int centerY, boolean closeOnTime, boolean closeOnCounter) {
		g.setColor(panelColor);
		boolean altStyle1 = false;
		boolean altStyle2 = false;

		// A -1/-1 or -2/-2 pair selects fixed end-piece frames (23/24 or 25/26) instead of frames
		// 1+topIndex and 7+bottomIndex. In that case the item loops below draw nothing.
		if (topIndex == -1 && bottomIndex == -1) {
			altStyle1 = true;
		}

		if (topIndex == -2 && bottomIndex == -2) {
			altStyle2 = true;
		}

		if (counterG <= 0) {
			if (elapsedMillis < 600L) {
				// Clamping 0 to 1 keeps the 48000/elapsedMillis divisions below from dividing by
				// zero.
				if (elapsedMillis == 0L) {
					elapsedMillis = 1L;
				}

				// The expression is below -120 only when 48000/elapsedMillis exceeds 320, that is
				// when elapsedMillis is under 150, and the centred frames 13/14 are drawn only if
				// closeOnTime is also set.
				if ((int) (200L - 48000L / elapsedMillis) < -120 && closeOnTime) {
					sprites[5].draw(g, 13, 120, centerY, 0);
					sprites[5].draw(g, 14, 120, centerY, 0);
				}

				// The halves close in from both sides. At 400 ms the left piece is at 40+120=160
				// and the right at 200-120=80, and at 600 ms both reach x=120.
				sprites[5].draw(g, 13, (int) (200L - 48000L / elapsedMillis) + 240, centerY, 0);
				sprites[5].draw(g, 14, (int) (40L + 48000L / elapsedMillis) - 240, centerY, 0);

				if (altStyle1) {
					sprites[5].draw(g, 23, (int) (40L + 48000L / elapsedMillis), centerY, 0);
					sprites[5].draw(g, 24, (int) (200L - 48000L / elapsedMillis), centerY, 0);
				} else if (altStyle2) {
					sprites[5].draw(g, 25, (int) (40L + 48000L / elapsedMillis), centerY, 0);
					sprites[5].draw(g, 26, (int) (200L - 48000L / elapsedMillis), centerY, 0);
				} else {
					sprites[5].draw(g, 1 + topIndex, (int) (40L + 48000L / elapsedMillis), centerY, 0);
					sprites[5].draw(g, 7 + bottomIndex, (int) (200L - 48000L / elapsedMillis), centerY, 0);
				}
			} else if (elapsedMillis < 1000L) {
				if (altStyle1) {
					// The vertical offset grows linearly from 0 at 600 ms to height/2 at 1000 ms.
					// With height 100 at 800 ms it is 200*50/400=25 px above and below centerY.
					sprites[5].draw(g, 23, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					sprites[5].draw(g, 24, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					if (elapsedMillis >= 700L) {
						sprites[6].draw(g, 27, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
						sprites[6].draw(g, 29, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					} else {
						sprites[6].draw(g, 28, (int) (120L - elapsedMillis + 700L), (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
						sprites[6].draw(g, 26, (int) (120L + elapsedMillis - 700L), (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					}
				} else if (altStyle2) {
					sprites[5].draw(g, 25, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					sprites[5].draw(g, 26, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					if (elapsedMillis >= 700L) {
						sprites[6].draw(g, 34, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
						sprites[6].draw(g, 36, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					} else {
						sprites[6].draw(g, 35, (int) (120L - elapsedMillis + 700L), (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
						sprites[6].draw(g, 33, (int) (120L + elapsedMillis - 700L), (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					}
				} else {
					sprites[5].draw(g, 1 + topIndex, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					sprites[5].draw(g, 7 + bottomIndex, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
				}

				// Item n slides in from the right until 600+100(n+1) ms and is then replaced by
				// its settled frame 12+n. For n=0 it starts at x=220 at 600 ms and reaches 120 at
				// 700 ms.
				for (int n = 0; n <= topIndex; n++) {
					if (elapsedMillis < 600 + 100 * (n + 1)) {
						sprites[6].draw(g, n, (int) (120L - elapsedMillis + (600 + 100 * (n + 1))), (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					} else {
						sprites[6].draw(g, 12 + n, 120, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					}
				}

				for (int n = 0; n <= bottomIndex; n++) {
					if (elapsedMillis < 600 + 100 * (n + 1)) {
						sprites[6].draw(g, 6 + n, (int) (120L + elapsedMillis - (600 + 100 * (n + 1))), (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					} else {
						sprites[6].draw(g, 18 + n, 120, (int) (centerY + (elapsedMillis - 600L) * (height >> 1) / 400L), 0);
					}
				}

				// Fills the gap between the halves; the >>1<<1 rounds its height down to an even
				// number so it stays symmetric about centerY.
				g.fillRect(0, (int) (centerY - (elapsedMillis - 600L) * (height >> 1) / 400L) + 1, 240,
						(int) ((elapsedMillis - 600L) * height / 400L >> 1 << 1));
			} else {
				if (altStyle1) {
					sprites[5].draw(g, 23, 120, centerY - (height >> 1), 0);
					sprites[5].draw(g, 24, 120, centerY + (height >> 1), 0);
					sprites[6].draw(g, 27, 120, centerY + (height >> 1), 0);
					sprites[6].draw(g, 29, 120, centerY - (height >> 1), 0);
				} else if (altStyle2) {
					sprites[5].draw(g, 25, 120, centerY - (height >> 1), 0);
					sprites[5].draw(g, 26, 120, centerY + (height >> 1), 0);
					sprites[6].draw(g, 34, 120, centerY + (height >> 1), 0);
					sprites[6].draw(g, 36, 120, centerY - (height >> 1), 0);
				} else {
					sprites[5].draw(g, 1 + topIndex, 120, centerY - (height >> 1), 0);
					sprites[5].draw(g, 7 + bottomIndex, 120, centerY + (height >> 1), 0);
				}

				for (int n = 0; n <= topIndex; n++) {
					sprites[6].draw(g, 12 + n, 120, centerY - (height >> 1), 0);
				}

				for (int n = 0; n <= bottomIndex; n++) {
					sprites[6].draw(g, 18 + n, 120, centerY + (height >> 1), 0);
				}

				g.fillRect(0, centerY - (height >> 1) + 1, 240, height >> 1 << 1);
			}
		} else if (counterG < 200) {
			// counterG is strictly between 0 and 200 here, so the division is defined.
			// 16000/200=80 makes the halves meet at x=120 just as counterG reaches 200.
			if (200 - 16000 / counterG < -120 && closeOnCounter) {
				sprites[5].draw(g, 13, 120, centerY, 0);
				sprites[5].draw(g, 14, 120, centerY, 0);
			}

			sprites[5].draw(g, 13, 200 - 16000 / counterG + 240, centerY, 0);
			sprites[5].draw(g, 14, 40 + 16000 / counterG - 240, centerY, 0);
			if (altStyle1) {
				sprites[5].draw(g, 23, 40 + 16000 / counterG, centerY, 0);
				sprites[5].draw(g, 24, 200 - 16000 / counterG, centerY, 0);
			} else if (altStyle2) {
				sprites[5].draw(g, 25, 40 + 16000 / counterG, centerY, 0);
				sprites[5].draw(g, 26, 200 - 16000 / counterG, centerY, 0);
			} else {
				sprites[5].draw(g, 1 + topIndex, 40 + 16000 / counterG, centerY, 0);
				sprites[5].draw(g, 7 + bottomIndex, 200 - 16000 / counterG, centerY, 0);
			}
		} else if (counterG > 500) {
			if (altStyle1) {
				sprites[5].draw(g, 23, 120, centerY - (height >> 1), 0);
				sprites[5].draw(g, 24, 120, centerY + (height >> 1), 0);
				sprites[6].draw(g, 27, 120, centerY + (height >> 1), 0);
				sprites[6].draw(g, 29, 120, centerY - (height >> 1), 0);
			} else if (altStyle2) {
				sprites[5].draw(g, 25, 120, centerY - (height >> 1), 0);
				sprites[5].draw(g, 26, 120, centerY + (height >> 1), 0);
				sprites[6].draw(g, 34, 120, centerY + (height >> 1), 0);
				sprites[6].draw(g, 36, 120, centerY - (height >> 1), 0);
			} else {
				sprites[5].draw(g, 1 + topIndex, 120, centerY - (height >> 1), 0);
				sprites[5].draw(g, 7 + bottomIndex, 120, centerY + (height >> 1), 0);
			}

			for (int n = 0; n <= topIndex; n++) {
				sprites[6].draw(g, 12 + n, 120, centerY - (height >> 1), 0);
			}

			for (int n = 0; n <= bottomIndex; n++) {
				sprites[6].draw(g, 18 + n, 120, centerY + (height >> 1), 0);
			}
		} else {
			if (altStyle1) {
				// Between 200 and 500 the halves separate by (counterG-200)*(height/2)/300,
				// reaching height/2 at 500.
				sprites[5].draw(g, 23, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
			} else if (altStyle2) {
				sprites[5].draw(g, 25, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
			} else {
				sprites[5].draw(g, 1 + topIndex, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
			}

			for (int n = 0; n <= topIndex; n++) {
				if (counterG < 200 + 100 * (n + 1)) {
					sprites[6].draw(g, n, 120 - counterG + (200 + 100 * (n + 1)), centerY - (counterG - 200) * (height >> 1) / 300, 0);
				} else {
					sprites[6].draw(g, 12 + n, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
				}
			}

			if (altStyle1) {
				sprites[5].draw(g, 24, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
				sprites[6].draw(g, 26, 120 + counterG - 300, centerY + (counterG - 200) * (height >> 1) / 300, 0);
				sprites[6].draw(g, 28, -counterG + 300, centerY - (counterG - 200) * (height >> 1) / 300, 0);
			} else if (altStyle2) {
				sprites[5].draw(g, 26, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
				if (counterG < 300) {
					sprites[6].draw(g, 33, 120 + counterG - 300, centerY + (counterG - 200) * (height >> 1) / 300, 0);
					sprites[6].draw(g, 35, 120 - counterG + 300, centerY - (counterG - 200) * (height >> 1) / 300, 0);
				} else {
					sprites[6].draw(g, 33, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
					sprites[6].draw(g, 35, 120, centerY - (counterG - 200) * (height >> 1) / 300, 0);
				}
			} else {
				sprites[5].draw(g, 7 + bottomIndex, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
			}

			for (int n = 0; n <= bottomIndex; n++) {
				if (counterG < 200 + 100 * (n + 1)) {
					sprites[6].draw(g, 6 + n, 120 + counterG - (200 + 100 * (n + 1)), centerY + (counterG - 200) * (height >> 1) / 300, 0);
				} else {
					sprites[6].draw(g, 18 + n, 120, centerY + (counterG - 200) * (height >> 1) / 300, 0);
				}
			}

			g.fillRect(0, centerY - (counterG - 200) * (height >> 1) / 300 + 1, 240, (counterG - 200) * height / 300 >> 1 << 1);
		}
	}

	/**
	 * updateButtons runs before any drawing, so the button state used by the footer comes from
	 * this frame.
	 */
	private static void renderMenuFrame(Graphics g) {
		updateButtons();
		renderWorld(g);
		g.setClip(0, 0, 240, 320);
		g.setColor(screenFade << 24 | 0);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);

		// The grid menu returns early. Otherwise a list-type menu gets the slot list and anything
		// else gets the game screen, both drawn without the background image.
		if (currentMenu == gridMenu) {
			drawGrid(g);
			return;
		}

		if (isListPanel(currentMenu)) {
			drawSlotMenu(g, false);
		} else {
			drawMenu(g, false);
		}
	}

	/**
	 * Draws back to front: background, scene, second HUD, balls in index order, missiles, stage,
	 * mode-specific players, player 0, then the HUD last so it overlays everything.
	 */
	private static void renderWorld(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(background, 0, 0, 20);
		drawScene(g, false);
		g.setClip(0, 0, 240, 320);
		drawItemHud(g);

		for (int item = 0; item < ballCount; item++) {
			balls[item].render(g, item);
		}

		drawMissiles(g);
		paintStage(g);

		if (gameMode == 5) {
			drawPlayers(g);
		} else if (gameMode == 0) {
			drawDuelPaddles(g);
		}

		players[0].draw(g, false);
		// When players[1] exists and is flagged as a player, players[0].draw is called a second
		// time with true.
		if (players[1] != null && players[1].isPlayer) {
			players[0].draw(g, true);
		}

		// Setting the low three bits of dirtyFlags2 before drawHud makes those HUD parts count as
		// changed every frame the world is redrawn.
		dirtyFlags2 |= 7;
		drawHud(g);
	}

	private static void renderWithLogo(Graphics g) {
		drawSlotMenu(g, true);
	}

	/**
	 * Lays the list out around the value from getPanelWidth, used here as the vertical centre,
	 * with getRowHeight used as the x position of every row.
	 */
	private static void drawSlotMenu(Graphics g, boolean withBackground) {
		g.setClip(0, 0, 240, 320);
		if (withBackground) {
			g.drawImage(background, 0, 0, 20);
		}

		SpriteSet.resetClip(g);

		int startY = getRowHeight();
		int textStart = getPanelWidth();

		sprites[1].setSpacing(10);
		// Row pitch uses spacing 10 plus 5 px. The total height removes one trailing spacing, and
		// listTop centres that height.
		int rowHeight = sprites[1].spacing + sprites[1].getLineHeight() + 5;
		int textEnd = itemCount * rowHeight - sprites[1].spacing;
		int listTop = textStart - textEnd / 2;

		// The list always opens with topIndex 2 and bottomIndex 3, so three and four item pieces
		// slide in. The panel is 40 px taller than the list and centred 10 px above it.
		drawGauge(g, 2, 3, textEnd + 40, textStart - 10, false, false);
		// Text is drawn only once the panel is fully open on the elapsedMillis clock.
		if (counterG <= 0 && elapsedMillis >= 1000L) {
			int titleY = listTop + (sprites[1].getLineHeight() / 2 + 4);
			// currentMenu[0] holds the title text id in its low 16 bits; id 3 draws no title.
			if ((currentMenu[0] & 0xffff) != 3) {
				sprites[1].setSpacing(2);
				byte[] result = loadText(currentMenu[0]);
				SpriteSet.resetClip(g);
				short[] tiles = sprites[1].decodeTile(result, 100);
				sprites[1].drawPacked(result, tiles, 60, titleY, 0, -1, 3);
			}

			int firstRowY = titleY - (rowHeight >> 1);
			// Entries 1 to length-3 are row text ids, so the last two array entries are never
			// drawn as rows.
			int itemCount = currentMenu.length - 3;

			measureMenuWidth(1, currentMenu);

			for (int slot = 1; slot <= itemCount; slot++) {
				int item = currentMenu[slot];

				// counterA is the 1-based selected slot. It is drawn with highlight frame 6 and
				// font 2, and rows sit one pitch apart, e.g. slot 3 at firstRowY+2*rowHeight.
				if (slot == counterA) {
					sprites[8].draw(g, 6, startY, firstRowY + (slot - 1) * rowHeight, 0);
					sprites[2].drawTextData(g, loadText(item & 0xffff), startY, firstRowY + (slot - 1) * rowHeight, 3);
					if (slot > 1) {
						// Slots after the first get an arrow above the row, and the first slot
						// gets one below. The arrow moves by fadeAlpha unless arrowTimer is zero or
						// more and dragTarget matches, in which case a static frame is drawn.
						if (arrowTimer < 0 || dragTarget != -1) {
							sprites[8].draw(g, 9, 210, firstRowY + (slot - 1) * rowHeight - (rowHeight >> 1) - fadeAlpha, 0);
						} else {
							sprites[8].draw(g, 13, 210, firstRowY + (slot - 1) * rowHeight - (rowHeight >> 1), 0);
						}
					} else if (arrowTimer < 0 || dragTarget != 1) {
						sprites[8].draw(g, 10, 210, firstRowY + (slot - 1) * rowHeight + (rowHeight >> 1) + fadeAlpha, 0);
					} else {
						sprites[8].draw(g, 14, 210, firstRowY + (slot - 1) * rowHeight + (rowHeight >> 1), 0);
					}
				} else {
					sprites[8].draw(g, 25, startY, firstRowY + (slot - 1) * rowHeight, 0);
					sprites[1].drawTextData(g, loadText(item & 0xffff), startY, firstRowY + (slot - 1) * rowHeight, 3);
				}
			}

			drawFooter(g, buttonA, buttonB);
		}
	}

	/**
	 * Draws a 9×10 debug grid whose cell index is row*10+col. Columns 0–6 are labelled 1–7, and
	 * columns 7 and 8 are labelled B and C.
	 */
	private static void drawGrid(Graphics g) {
		screenGraphics.setClip(0, 0, 240, 320);
		SpriteSet.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 10; row++) {
				// Only one cell is filled green (0x00FF00): with counterA 23 that is row 2, col 3,
				// a 20×20 box at (100,40). Values ending in 9 match no cell.
				if (row * 10 + col == counterA) {
					g.setColor(65280);
					g.fillRect(40 + col * 20, 10 + row * 15, 20, 20);
				}

				if (col == 7) {
					sprites[1].drawText("B", 50 + col * 20, 20 + row * 15, 3);
				} else if (col == 8) {
					sprites[1].drawText("C", 50 + col * 20, 20 + row * 15, 3);
				} else {
					sprites[1].drawText(new StringBuffer().append("").append(col + 1).toString(), 50 + col * 20, 20 + row * 15, 3);
				}
			}
		}

		// Passes the selected row counterA/10 to drawSlotRow at y=210 before the footer is drawn.
		drawStageIcons(g, 0, counterA / 10, 210);
		g.setClip(0, 0, 240, 320);
		SpriteSet.resetClip(g);
		drawFooter(g, buttonA, buttonB);
	}

    /*
     * Draws the game's menu screens and runs the simple list screens, with all state held in static
     * fields shared by every method. drawCurrentMenu picks the dialog, settings, records or generic
     * menu renderer each frame. The generic drawMenu calls prepareMenu first, then lays out a title, a
     * panel and a scrolling column of entries around the menu centre, using elapsedMillis to time
     * slide-ins and blinking. openList sets up a list's size and cursor, and handleListInput later
     * moves that cursor from the keyState bitmask, or closes the list and switches to screen 3.
     */

    // Draws the stage badge and the seven unlock markers of one stage; new unlocks blink.
    private static void drawStageIcons(Graphics graphics, int x, int stage, int y) {
        // The clip and all frames move together by a per-screen shift of 13 on screen 26 and -20
        // on screen 15, so the badge lines up with each screen's layout.
        int shift = 0;
        if (currentScreen == 26) {
            shift = 13;
        }
        if (currentScreen == 15) {
            shift = -20;
        }
        graphics.setClip(x + shift, 0, 240, 320);
        int column = 0;
        sprites[10].drawFrame(9, 112 + x + shift, y, 0);
        sprites[10].drawFrame(17 + charWidths[stage], 112 + x + shift, y, 0);
        sprites[10].drawFrame(0, 112 + x + shift, y, 0);
        for (int marker = 0; marker < 7; marker++) {
            // Flags are stored seven per stage, so stage 2, marker 3 reads index 17. A new unlock
            // is hidden during the first half of each 500 ms period, but only while objectsFrozen is
            // set.
            if (achievedFlags[stage * 7 + marker]
                    && (elapsedMillis % 500L > 250L || !objectsFrozen || !checkedFlags[marker])) {
                sprites[10].drawFrame(1 + marker, 112 + x + shift, y, 0);
            }
        }
        // Resets the clip to the full 240x320 screen so later drawing is not cut to this icon
        // strip.
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawMenuScreen(Graphics graphics) {
        drawMenu(graphics, true);
    }

    /**
     * Takes the row capacity of the current menu and moves the scroll window to the cursor.
     */
    private static void prepareMenu() {
        visibleItemCount = getPanelType();
        updateScroll();
    }

    private static void drawMenu(Graphics graphics, boolean clearBackground) {
        // Runs before any layout, because itemCount, visibleItemCount and the menu centre read
        // below depend on the current menu state.
        prepareMenu();
        // While waiting for a key in phase 0, only the footer strip with its prompt is painted and
        // the rest of the screen is left as it was.
        if (startBulletCount == 0 && sliding) {
            graphics.setColor(footerColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].drawFrame(graphics, 14, 120, 305, 0);
            sprites[1].drawString(textBytes(109), 120, 312, 3);
            return;
        }
        if (clearBackground) {
            if (currentMenu != mainMenuItems) {
                graphics.drawImage(background, 0, 0, 20);
            } else {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(1181765);
                graphics.fillRect(0, 0, 240, 320);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        SpriteSet.setGraphics(graphics);
        int centerX = getRowHeight();
        int centerY = getPanelWidth();
        sprites[1].setLineSpacing(10);
        // Each row takes the line spacing of 10, the font height and 5 pixels. With a 12-pixel
        // font that is 27, so four entries plus a title give 4*27-10+10 = 108, and the list starts
        // 54 pixels above centreY.
        int rowHeight = sprites[1].lineSpacing + sprites[1].getLineHeight() + 5;
        int padding = 0;
        int listHeight = itemCount * rowHeight - sprites[1].lineSpacing;
        // When there are more entries than fit, the height is based only on the visible window, so
        // the panel size stays fixed while scrolling.
        if (itemCount > visibleItemCount) {
            listHeight = visibleItemCount * rowHeight - sprites[1].lineSpacing;
        }
        if ((currentMenu[0] & 0xffff) != 3) {
            listHeight += 10;
        }
        int top = centerY - listHeight / 2;
        int titleHeight = 0;
        if ((currentMenu[0] & 0xffff) != 3) {
            short[] lines = sprites[1].wrapText(loadText(currentMenu[0]), 100);
            // Counts title lines wrapped to 100 pixels so the panel grows to fit a title that
            // spans several lines.
            titleHeight = lines[0] * (sprites[1].lineSpacing + sprites[1].getLineHeight());
        }
        if (currentMenu == mainMenuItems) {
            // title pieces slide in during the first second
            int oldPalette = sprites[6].activePalette;
            sprites[6].setPalette(10);
            // The offsets run from -100 up to 0 during the first second. At elapsedMillis 500 piece 30
            // is at x -50, piece 31 at x 290 and piece 32 at x 220, and all reach their resting
            // places once elapsedMillis hits 1000.
            if (elapsedMillis < 1000L) {
                sprites[6].drawFrame(graphics, 30, 0 + (int) ((elapsedMillis - 1000L) / 10L), 55, 0);
                sprites[6].drawFrame(graphics, 31, 240 - (int) ((elapsedMillis - 1000L) / 10L), 55, 0);
                if (!finaleActive) {
                    sprites[6].drawFrame(graphics, 32, 120 - (int) ((elapsedMillis - 1000L) / 5L), 320, 0);
                }
            } else {
                sprites[6].drawFrame(graphics, 30, 0, 55, 0);
                sprites[6].drawFrame(graphics, 31, 240, 55, 0);
                if (!finaleActive) {
                    sprites[6].drawFrame(graphics, 32, 120, 320, 0);
                }
            }
            sprites[6].setPalette(oldPalette);
        }
        if (currentMenu == mainMenuItems) {
            if (finaleActive) {
                if (hudItems != null) {
                    for (int i = 0; i < overlayCount; i++) {
                        hudItems[i].paintFrame(graphics);
                    }
                }
                if (elapsedMillis > 1000L) {
                    // Steady from 1000 to 2000, then drawn only when elapsedMillis % 500 is at least
                    // 250. The later block draws the same text in the other half of each period,
                    // so it stays lit once menuDelay has reached zero.
                    if (elapsedMillis <= 2000L || elapsedMillis % 500L >= 250L) {
                        sprites[2].drawString(textBytes(152), 120, 145, 3);
                    }
                    if (elapsedMillis <= 3000L && elapsedMillis > 2000L) {
                        short[] lines = sprites[1].wrapText(loadText(559), 220);
                        sprites[1].drawWrapped(graphics, loadText(559), lines, 120, 165, 0, -1, 17);
                    }
                    if (elapsedMillis <= 4000L && elapsedMillis > 3000L) {
                        sprites[2].drawString(textBytes(521), 120, 215, 3);
                    }
                }
                drawGauge(graphics, -2, -2, listHeight + 34 + titleHeight + 60, centerY + 30, false, false);
                if (elapsedMillis > 1000L) {
                    drawFooter(graphics, 3, 29);
                }
            } else {
                drawGauge(graphics, -2, -2, listHeight + 34 + titleHeight, centerY, false, false);
            }
        } else if (currentMenu == infoMenu) {
            drawGauge(graphics, 1, 0, 240, 150, false, false);
        } else {
            drawGauge(graphics, 1, 0, listHeight + 34 + titleHeight, centerY, false, false);
        }
        if (currentMenu == mainMenuItems) {
            if (elapsedMillis < 1000L) {
                // The header drops from y -50 to y 0 over the first second, for example y -25 at
                // elapsedMillis 500.
                sprites[19].drawFrame(graphics, 0, 120, (int) (-50L + elapsedMillis / 20L), 0);
            } else {
                sprites[19].drawFrame(graphics, 0, 120, 0, 0);
            }
        }
        // Titles and entries appear only after the one-second intro and once menuDelay has run
        // out, so the slide-in is never covered by text.
        if (menuDelay <= 0 && elapsedMillis >= 1000L) {
            if (currentMenu == mainMenuItems && finaleActive) {
                if (elapsedMillis > 2000L && elapsedMillis % 500L < 250L) {
                    sprites[2].drawString(textBytes(152), 120, 145, 3);
                }
                try {
                    // Unlike the first block, these keep the two later texts on screen past their
                    // one-second windows. The early return skips entries, soft keys and the
                    // version line.
                    if (elapsedMillis > 3000L) {
                        short[] lines = sprites[1].wrapText(loadText(559), 220);
                        sprites[1].drawWrapped(graphics, loadText(559), lines, 120, 165, 0, -1, 17);
                    }
                    if (elapsedMillis > 4000L) {
                        sprites[2].drawString(textBytes(521), 120, 215, 3);
                    }
                } catch (Exception e) {
                }
                return;
            }
            if ((currentMenu[0] & 0xffff) != 3) {
                int spacing = 0;
                sprites[2].setLineSpacing(10);
                byte[] title = loadText(currentMenu[0]);
                SpriteSet.setGraphics(graphics);
                short[] lines = sprites[2].wrapText(title, 100);
                int titleBlockHeight = lines[0] * (sprites[2].lineSpacing + sprites[2].getLineHeight());
                // Centres the wrapped title on the list's top edge, then moves top below it with a
                // 10-pixel gap so the first row clears the title.
                int titleY = top - titleBlockHeight / 2;
                int startIndex = 0;
                sprites[2].drawWrapped(title, lines, centerX, titleY, 0, -1, 3);
                top = titleY + titleBlockHeight;
                top += 10;
            }
            int firstRowY = top + sprites[1].getLineHeight() / 2;
            int first = 1;
            int last = currentMenu.length - 3;
            int skipped = 0;
            // With scrolling, only the window starting at firstVisibleItem is walked. Without it,
            // every entry from 1 to length-3 is walked.
            if (itemCount > visibleItemCount) {
                first = firstVisibleItem;
                last = first + visibleItemCount - 1;
            }
            measureMenuWidth(1, currentMenu);
            int row = 1;
            for (int index = first; index <= last; index++) {
                int item = currentMenu[index];
                if ((item & 0x20000) != 0) {
                    // hidden entries do not take a visible row
                    if (itemCount > visibleItemCount) {
                        // Stretches the window by one for each hidden entry, so the number of rows
                        // on screen stays at visibleItemCount.
                        last++;
                    }
                } else {
                    // Uses the count of rows actually drawn, not the array index, so hidden
                    // entries leave no gaps.
                    int rowY = firstRowY + (row - 1) * rowHeight;
                    int oldPalette = sprites[8].activePalette;
                    if (index == counterA) {
                        if ((currentMenu[counterA] & 0x10000) != 0) {
                            sprites[8].setPalette(9);
                        }
                        // Cursor frames 5 to 8 play while previousTheme is below 4, and frame 0 is
                        // shown after that.
                        sprites[8].drawFrame(graphics, previousTheme < 4 ? 5 + previousTheme : 0, centerX, rowY, 0);
                        sprites[8].setPalette(oldPalette);
                        // Right after a move, marked by arrowTimer >= 0, the arrow on the side of
                        // the move shows its pressed frame. Otherwise both arrows bob apart by
                        // fadeAlpha.
                        if (arrowTimer >= 0 && dragTarget == -1) {
                            sprites[8].drawFrame(graphics, 13, 210, rowY - (rowHeight >> 1), 0);
                        } else {
                            sprites[8].drawFrame(graphics, 9, 210, rowY - (rowHeight >> 1) - fadeAlpha, 0);
                        }
                        if (arrowTimer >= 0 && dragTarget == 1) {
                            sprites[8].drawFrame(graphics, 14, 210, rowY + (rowHeight >> 1), 0);
                        } else {
                            sprites[8].drawFrame(graphics, 10, 210, rowY + (rowHeight >> 1) + fadeAlpha, 0);
                        }
                    }
                    if (index == counterA) {
                        // The selected label appears only once previousTheme passes 4, after the
                        // cursor animation, in the larger font and aligned from x 21.
                        if (previousTheme > 4) {
                            int savedPalette = sprites[1].activePalette;
                            if (item == 25) {
                                sprites[2].setPalette(11);
                            }
                            int labelPalette = sprites[2].activePalette;
                            if ((currentMenu[counterA] & 0x10000) != 0) {
                                sprites[2].setPalette(11);
                            }
                            sprites[2].drawString(graphics, loadText(item & 0xffff), 21, rowY, 6);
                            sprites[2].setPalette(labelPalette);
                            if (item == 25) {
                                sprites[2].setPalette(savedPalette);
                            }
                            // These entry ids get a lock icon, both on the selected row and on
                            // other rows.
                            if (item == 27 || item == 394 || item == 517 || item == 39 || item == 43 || item == 42
                                    || item == 58 || item == 40) {
                                drawLockIcon(graphics, 217, rowY - 8, 24);
                            }
                        }
                    } else {
                        int savedPalette = sprites[1].activePalette;
                        if (item == 25) {
                            sprites[1].setPalette(10);
                        }
                        sprites[1].drawString(graphics, loadText(item & 0xffff), 160, rowY, 10);
                        sprites[8].drawFrame(graphics, 3, 180, rowY, 0);
                        // Highlighted entries that are not selected get a coloured block behind
                        // the marker frame drawn at x 180.
                        if ((currentMenu[index] & 0x10000) != 0) {
                            graphics.setColor(12259601);
                            graphics.fillRect(169, rowY - 5, 22, 12);
                        }
                        if (item == 27 || item == 394 || item == 517 || item == 39 || item == 43 || item == 42
                                || item == 58 || item == 40) {
                            drawLockIcon(graphics, 174, rowY - 7, 20);
                        }
                        if (item == 25) {
                            sprites[1].setPalette(savedPalette);
                        }
                    }
                    row++;
                }
            }
            if (currentMenu == infoMenu) {
                sprites[5].drawFrame(graphics, 14, 120, 183, 0);
                try {
                    int textIndex = counterA - 1;
                    sprites[1].setLineSpacing(2);
                    // Maps the selection to its help text id as 490 + 2*index, with indexes 4 and
                    // 5 remapped to 5 and 8. For example counterA 5 gives index 4, then 5,
                    // then string 500. Any encoding or layout failure just leaves the text out.
                    switch (textIndex) {
                        case 4:
                            textIndex = 5;
                            break;
                        case 5:
                            textIndex = 8;
                            break;
                        default:
                            break;
                    }
                    String text = new String(textBytes(490 + textIndex * 2), "UTF-8");
                    short[] lines = sprites[1].wrapText(text.getBytes("UTF-8"), 220);
                    sprites[1].drawWrapped(graphics, text.getBytes("UTF-8"), lines, 120, 186, 0, -1, 17);
                } catch (Exception e) {
                }
            }
            drawFooter(graphics, buttonA, buttonB);
            if (currentMenu == mainMenuItems) {
                // label followed by the build digit
                byte[] label = textBytes(24);
                byte[] versionText = new byte[label.length + 1];
                System.arraycopy(label, 0, versionText, 0, label.length);
                // Adds one ASCII character after the label. upsellState 3 gives byte 51, the digit
                // 3, so only values 0 to 9 come out as a single digit.
                versionText[label.length] = (byte) (upsellState + 48);
                sprites[1].drawString(graphics, versionText, 2, 121, 20);
            }
        }
    }

    private static void drawCurrentMenu(Graphics graphics) {
        // A dialog takes priority over every menu, and settings menus are checked before the
        // records menu, which is checked before the generic renderer.
        if (secretActive) {
            renderMenuFrame(graphics);
            return;
        }
        if (isListPanel(currentMenu)) {
            renderWithLogo(graphics);
            return;
        }
        if (currentMenu == gridMenu) {
            drawGrid(graphics);
            return;
        }
        drawMenuScreen(graphics);
    }

    private static void drawDialogBox(Graphics graphics, int width, int height) {
        drawBox(graphics, 120, 160, width, height, 4456538, true);
    }

    private static void drawBox(Graphics graphics, int centerX, int centerY, int width, int height, int color,
            boolean translucent) {
        // Any non-zero colour, or any colour when translucent is set, gets alpha 0xa0 in its top
        // byte.
        if (color != 0 || translucent) {
            color |= 0xa0000000;
        }
        // Converts the centre to a corner. For example width 100 at centreX 120 gives left 70, and
        // the fill is inset one pixel on the top and left.
        int left = centerX - (width >> 1);
        int top = centerY - (height >> 1);
        SpriteSet.setGraphics(graphics);
        graphics.setColor(color);
        graphics.fillRect(left + 1, top + 1, width - 1, height - 1);
        for (int border = 0; border < 3; border++) {
            switch (border) {
                case 0:
                    graphics.setColor(8080638);
                    break;
                case 1:
                    graphics.setColor(3724031);
                    break;
                case 2:
                    graphics.setColor(9915588);
                    break;
                default:
                    break;
            }
        }
    }

    // Returns the width of the widest entry label of the menu.
    private static int measureMenuWidth(int fontIndex, int[] menu) {
        int width = 0;
        try {
            int start = 0;
            int last = menu.length - 3;
            // Starts from entry 1's width, then keeps the largest width among entries 2 to
            // length-3. Any failure returns the largest width found so far, or 0.
            String label = new String(loadText(menu[1] & 0xffff), "UTF-8");
            width = sprites[fontIndex].stringWidth(label);
            for (int i = 2; i <= last; i++) {
                new String(loadText(menu[i] & 0xffff), "UTF-8");
                if (width < sprites[1].stringWidth(new String(loadText(menu[i] & 0xffff), "UTF-8"))) {
                    width = sprites[1].stringWidth(new String(loadText(menu[i] & 0xffff), "UTF-8"));
                }
            }
        } catch (Exception e) {
        }
        return width;
    }

    // Puts the value into the template text; "X" marks the place of the value.
    private static String applyTemplate(String value) {
        try {
            String template = new String(textBytes(207), "UTF-8");
            // With the marker first, the value comes before the rest of the template. Otherwise
            // the template's last character is dropped and the remainder goes in front of the
            // value. On any failure the value is returned unchanged.
            int markerPos = template.indexOf("X");
            if (markerPos == 0) {
                value = value.concat(template.substring(1));
            } else {
                String prefix = template.substring(0, template.length() - 1);
                value = prefix.concat(value);
            }
        } catch (Exception e) {
        }
        return value;
    }

    private static void unlockAll() {
        // Sets flag indexes 0 to 49 only.
        for (int i = 0; i < 50; i++) {
            achievedFlags[i] = true;
        }
    }

    private static void openList(int type, int mode) {
        // Switches to screen 6 and puts the cursor on the first row before the size is worked out.
        setGameState(6);
        startBulletCount = 1;
        listCursor = 0;
        listSize = 1;
        modeCode = type;
        if (type == 1) {
            // Type 1 starts at 1 and adds one row for each of strings 113 to 124 that is a single
            // byte equal to 42, so the result ranges from 1 to 13.
            for (int i = 0; i < 12; i++) {
                byte[] entry = textBytes(113 + i);
                if (entry != null && entry.length == 1 && entry[0] == 42) {
                    listSize++;
                }
            }
            return;
        }
        int size;
        // Type 0 ends with 16 rows, and every other non-1 type gets 7.
        if (type == 0) {
            listSize = 17;
            size = listSize - 1;
        } else {
            size = 7;
        }
        listSize = size;
    }

    private static void handleListInput() {
        // Either bit of 0x404 moves up and either bit of 0x1008 moves down, each clamped to 0 and
        // listSize-1. If both are held in the same frame, the two moves cancel out.
        if ((keyState & 0x404) != 0) {
            listCursor--;
            if (listCursor < 0) {
                listCursor = 0;
            }
        }
        if ((keyState & 0x1008) != 0) {
            listCursor++;
            if (listCursor >= listSize) {
                listCursor = listSize - 1;
            }
        }
        // Closing clears cheatActive before switching to screen 3, and this check runs after the
        // cursor moves in the same frame.
        if ((keyState & 0x100000) != 0) {
            cheatActive = false;
            setGameState(3);
        }
    }

    /*
     * Holds the shared static state of a canvas-based game and the routines that draw its paged menu
     * screens, an animated story panel, a modal message screen and an upgrade shop. Drawing methods
     * read shared fields such as listCursor, listSize, arrowOffset, sprites and statValues, while the
     * update methods change them from keyState, frameDelta and blinkCounter and switch screens through
     * setGameState. In the shop, buyUpgrade checks price and unlock through balanceAfter, which
     * compares countFlags against thresholds in layerOffsets, and then applyUpgrade turns the stored
     * level into gameplay fields. startPage saves the screen and enters state 11, and updatePageState
     * restores it after a key press or a timeout.
     */

    /**
     * Draws one of three statistic layouts: page 0 shows totals, pages 1 to 5 show one record
     * block, and later pages show other counters, each as a label on the left and a right-aligned
     * value at x 230.
     */
    private static void drawStageHud(Graphics page) {
        sprites[1].setColorIndex(1);
        if (listCursor < 1) {
            short[] textLine;
            textLine = sprites[2].layoutText(textBytes(150), 198);
            sprites[2].drawText(textBytes(150), textLine, 120, 68, 0, -1, 3);
            sprites[1].drawBytes(textBytes(550), 10, 95, 6);
            sprites[1].drawBytes(textBytes(544), 10, 113, 6);
            sprites[1].drawBytes(textBytes(551), 10, 131, 6);
            sprites[1].drawBytes(textBytes(552), 10, 149, 6);
            sprites[1].drawBytes(textBytes(546), 10, 167, 6);

            sprites[1].drawBytes(textBytes(545), 10, 185, 6);
            sprites[1].drawBytes(textBytes(555), 10, 203, 6);
            sprites[1].drawBytes(textBytes(553), 10, 221, 6);
            sprites[1].drawBytes(textBytes(554), 10, 239, 6);
            sprites[1].drawString("" + statValues[0], 230, 95, 10);
            sprites[1].drawString(formatTime(statValues[2], false), 230, 113, 10);
            sprites[1].drawString("" + statValues[1], 230, 131, 10);
            sprites[1].drawString("" + statValues[3], 230, 149, 10);
            sprites[1].drawString("" + formatScore(statValues[12]), 230, 167, 10);
            sprites[1].drawString("" + statValues[13], 230, 185, 10);
            sprites[1].drawString(applyTemplate(formatScore(statValues[14])), 230,
                    203, 10);
            sprites[1].drawString(applyTemplate(formatScore(statValues[15])), 230,
                    221, 10);
            sprites[1].drawString("" + statValues[16], 230, 239, 10);
        } else if (listCursor < 6) {
            int diff;
            // Pages 1 to 4 map to blocks 0 to 3 and page 5 jumps to block 7, so page 5 reads
            // statValues 52, 53 and 55 (and 54 for the extra row).
            if ((diff = listCursor - 1) == 4)
                diff = 7;
            short[] textLine;
            textLine = sprites[2].layoutText(textBytes(150), 198);
            sprites[2].drawText(textBytes(150), textLine, 120, 68, 0, -1, 3);
            sprites[2].drawBytes(textBytes(94 + diff), 120, 95, 3);

            sprites[1].drawBytes(textBytes(544), 10, 135, 6);
            // A value equal to the sentinel is drawn as a dash instead of a formatted number; the
            // same test with another sentinel applies to the next rows.
            sprites[1].drawString(
                    statValues[diff * 5 + 17] == 360000000L ? "-"
                            : formatTime(statValues[diff * 5 + 17], false),
                    230, 135, 10);

            sprites[1].drawBytes(textBytes(545), 10, 153, 6);
            sprites[1].drawString(
                    statValues[diff * 5 + 18] == 999999L ? "-"
                            : "" + statValues[diff * 5 + 18],
                    230, 153, 10);

            sprites[1].drawBytes(textBytes(546), 10, 171, 6);
            sprites[1].drawString(
                    statValues[diff * 5 + 20] == 999999L ? "-"
                            : "" + formatScore(statValues[diff * 5 + 20]),
                    230, 171, 10);

            // Only block 7 has the fourth row, read from the slot at offset 19.
            if (diff == 7) {
                sprites[1].drawBytes(textBytes(547), 10, 189, 6);
                sprites[1].drawString(
                        statValues[diff * 5 + 19] == 360000000L ? "-"
                                : formatTime(statValues[diff * 5 + 19], false),
                        230, 189, 10);
            }
        } else {
            short[] textLine;
            textLine = sprites[2].layoutText(textBytes(150), 198);
            sprites[2].drawText(textBytes(150), textLine, 120, 68, 0, -1, 3);
            sprites[1].drawBytes(textBytes(394), 10, 95, 6);
            sprites[1].drawBytes(textBytes(396), 10, 113, 6);
            sprites[1].drawBytes(textBytes(393), 10, 131, 6);
            sprites[1].drawBytes(textBytes(392), 10, 149, 6);
            sprites[1].drawBytes(textBytes(398), 10, 167, 6);
            sprites[1].drawBytes(textBytes(397), 10, 185, 6);
            sprites[1].drawBytes(textBytes(521), 10, 203, 6);

            sprites[1].drawBytes(textBytes(556), 230, 95, 10);
            sprites[1].drawString("" + statValues[4], 230, 113, 10);
            sprites[1].drawString("" + statValues[6], 230, 131, 10);
            sprites[1].drawString("" + statValues[7], 230, 149, 10);
            sprites[1].drawString("" + statValues[8], 230, 167, 10);
            sprites[1].drawString("" + statValues[5], 230, 185, 10);
            sprites[1].drawString("" + statValues[11], 230, 203, 10);
        }
        String textHelp = "";
        // Any exception from here on ends drawing quietly, leaving out the page counter and
        // arrows.
        try {
            textHelp.getBytes("UTF-8");

            sprites[1].drawString((listCursor + 1) + "/" + listSize, 120, 292, 3);
            // The left arrow appears only when a previous page exists and the right one only when
            // a next page exists; fadeAlpha pushes both outward from the centre.
            if (listCursor > 0)
                sprites[8].drawFrame(page, 12, 120 - (SpriteSet.tileSize >> 1) - fadeAlpha, 292, 0);
            if (listCursor < listSize - 1)
                sprites[8].drawFrame(page, 11, 120 + (SpriteSet.tileSize >> 1) + fadeAlpha, 292, 0);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds one page of help text from consecutive text entries and draws it with the page
     * counter and arrows.
     */
    private static void drawTextPage(Graphics page) {
        sprites[1].setColorIndex(1);
        // a line holding only '*' separates two pages
        int text2 = 0;
        // Page n starts just after the n-th separator line; with entries "A", "*", "B", page 1
        // starts at index 2.
        if (listCursor != 0) {
            int diff = 0;
            for (int index = 0; index < lineCount; index++) {
                byte[] text;
                if ((text = textBytes(textStartIndex + index)) != null) {
                    if (text.length == 1 && text[0] == '*') {
                        diff++;
                        if (diff == listCursor) {
                            text2 = index + 1;
                            break;
                        }
                    }
                }
            }
        }

        // The page ends at the next separator or, when there is none, at lineCount.
        int text3 = lineCount;
        for (int index = text2 + 1; index < lineCount; index++) {
            byte[] text;
            if ((text = textBytes(textStartIndex + index)) != null) {
                if (text.length == 1 && text[0] == '*') {
                    text3 = index;
                    break;
                }
            }
        }
        String textHelp = "";
        try {
            byte[] abyte = textHelp.getBytes("UTF-8");
            // Joins the page's lines into one byte array, adding a newline after every line but
            // the last.
            for (int index = text2; index < text3; index++) {
                byte[] text = concatBytes(abyte, textBytes(textStartIndex + index));
                // The first line of text block 113 gets appVersion appended.
                if (index == 0 && textStartIndex == 113)
                    text = concatText(text, appVersion);
                if (index != text3 - 1)
                    text = concatText(text, "\n");
                // Two spaces are appended and then overwritten with the bytes 1 and -1, so every
                // line ends with that pair.
                text = concatText(text, "  ");
                text[text.length - 2] = 1;
                text[text.length - 1] = -1;
                abyte = text;
            }

            // Only the first page also draws a title, taken from the entry just before
            // textStartIndex.
            if (listCursor == 0) {
                short[] textLine;
                textLine = sprites[2].layoutText(textBytes(textStartIndex - 1), 240);
                sprites[2].drawText(textBytes(textStartIndex - 1), textLine, 120, 96, 0, -1, 3);
            }
            // The colour index is saved and restored so the page counter is drawn in the caller's
            // colour, not colour 3.
            byte prevSlot = sprites[1].colorIndex;
            sprites[1].setColorIndex(3);
            short[] textLine;
            textLine = sprites[1].layoutText(abyte, 198);
            sprites[1].drawText(abyte, textLine, 120, 143, 0, -1, 3);
            sprites[1].setColorIndex(prevSlot);
            sprites[1].drawString((listCursor + 1) + "/" + listSize, 120, 292, 3);
            if (listCursor > 0)
                sprites[8].drawFrame(page, 12, 120 - (SpriteSet.tileSize >> 1) - fadeAlpha, 292,
                        0);
            if (listCursor < listSize - 1)
                sprites[8].drawFrame(page, 11, 120 + (SpriteSet.tileSize >> 1) + fadeAlpha, 292,
                        0);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Shows one intro text entry per page, starting at entry 126.
     */
    private static void drawIntroPage(Graphics page) {
        sprites[1].setColorIndex(1);
        try {
            int diff = 0;
            // From page 10 on one entry is skipped, so page 10 reads entry 137 rather than 136.
            if (listCursor >= 10)
                diff = 1;
            // The bytes are decoded and re-encoded as UTF-8, so a bad encoding lands in the catch
            // and skips the rest of the page.
            byte[] abyte = new String(textBytes(126 + listCursor + diff), "UTF-8").getBytes(
                    "UTF-8");
            byte prevSlot = sprites[1].colorIndex;
            sprites[1].setColorIndex(5);
            short[] textLine;
            textLine = sprites[1].layoutText(abyte, 198);
            sprites[1].drawText(abyte, textLine, 160 - 139, 158, 0, -1, 0 | 4 | 2);
            sprites[1].setColorIndex(prevSlot);
            sprites[1].drawString((listCursor + 1) + "/" + listSize, 120, 292, 3);
            if (listCursor > 0)
                sprites[8].drawFrame(page, 12, 120 - (SpriteSet.tileSize >> 1) - fadeAlpha, 292,
                        0);
            if (listCursor < listSize - 1)
                sprites[8].drawFrame(page, 11, 120 + (SpriteSet.tileSize >> 1) + fadeAlpha, 292,
                        0);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the background, a gauge sized by modeCode and the footer, then hands off to the text,
     * intro or statistics page.
     */
    private static void drawPageFrame(Graphics page) {
        if (SoundManager.isPrepared(12))
            SoundManager.stopAll();

        // With blankBackground set the whole 240 by 320 screen is filled rather than drawn from
        // the background image.
        if (blankBackground) {
            page.setColor(fadeAlpha << 24 | 0);
            page.fillRect(0, 0, 240, 320);
        } else
            page.drawImage(background, 0, 0, 20);

        if (modeCode == 2) {
            drawGauge(page, 1, 0, 200, 150, false, false);
        } else if (modeCode == 1) {
            drawGauge(page, 1, 0, 204, 148, false, false);
        } else
            drawGauge(page, 1, 0, 180, 160, false, false);

        sprites[1].setColorIndex(2);
        // Mode 1 always uses the 12 lines starting at entry 113; this must be set before
        // drawTextPage runs.
        if (modeCode == 1) {
            lineCount = 12;
            textStartIndex = 113;
        }

        drawFooter(page, 52, 3);
        // modeCode 1 draws help text, 0 draws intro pages, and any other value draws the
        // statistics pages.
        if (modeCode == 1)
            drawTextPage(page);
        else if (modeCode == 0)
            drawIntroPage(page);
        else
            drawStageHud(page);
    }

    /**
     * Per-frame update of the story panel: it reveals text, slides the panel in and out, and pages
     * or leaves on key presses.
     */
    private void updateScroll2() {
        // Adds 384/256, or 1.5 characters, to the revealed text each frame.
        counterA += 384;
        // In gameMode 9 the left soft key is hidden on ticks that are multiples of 7 and left as
        // is on others; mode 7 never changes it.
        if ((deathCount % 7) == 0 && gameMode == 9)
            buttonA = -1;
        else if (gameMode != 9 && gameMode != 7)
            buttonA = 47;

        // The text slides in from the left by half of frameDelta per frame and stops at x 0.
        if (!finished) {
            textOffsetX = (int) (textOffsetX + frameDelta / 2L);
            if (textOffsetX > 0)
                textOffsetX = 0;
        }

        // Key handling starts after blinkCounter passes 10 and at least one second has elapsed;
        // until then the panel only moves.
        if (blinkCounter > 10) {
            if (elapsedMillis < 1000L)
                return;

            // This key leaves to state 1 with menuMode 2, except in gameModes 9 and 7.
            if ((keyState & 0x100000) != 0) {
                if (gameMode != 9 && gameMode != 7) {
                    menuMode = 2;
                    setGameState(1);
                }
            } else if ((keyState & 0x80810) != 0) {
                // first press shows the whole page, the next one turns to the following page
                int pos = 0;
                // pos is how many characters must be revealed before a press turns the page;
                // element 0 of the layout is compared with the line count the current page needs,
                // and every twentieth entry is read as a page boundary.
                if (statusColor == 1) {
                    pos = creditsText.length();
                } else {
                    // With 25 lines, page 1 takes pos from entry 39, while page 2 (25 < 30) takes
                    // the text length minus entry 39.
                    if (SpriteSet.lineWidths[0] < (statusTimer + 1) * 10) {
                        pos = creditsText.length() - SpriteSet.lineWidths[statusTimer * 10 * 2
                                - 1];
                    } else
                        pos = SpriteSet.lineWidths[(statusTimer + 1) * 10 * 2 - 1];
                }

                // While the page is still revealing, a press shows all of it at once; otherwise
                // the reveal restarts on the next page.
                if ((counterA >> 8) < pos)
                    counterA = creditsText.length() << 8;
                else {
                    counterA = 0;
                    statusTimer++;
                    // After the last page the panel is marked finished and a 500 ms exit timer
                    // starts unless one is already running.
                    if (statusTimer == statusColor) {
                        finished = true;
                        if (exitTimer <= 0)
                            exitTimer = 500;
                    }
                }
                keysJustPressed = -1;
            }
        } else {
            // Before input is accepted the panel moves left and down by its step every frame.
            menuBoxY -= panelStepX;
            panelY += panelStepY;
            keysJustPressed = -1;
        }

        // Once finished, the panel moves back the other way and the text slides out until the exit
        // timer runs down.
        if (finished) {
            panelY -= panelStepY;
            menuBoxY += panelStepX;
            textOffsetX -= (int) (frameDelta / 2L);
            if (exitTimer > 0) {
                exitTimer = (int) (exitTimer - frameDelta);
                if (exitTimer <= 0)
                    setGameState(nextState);
            }
        }
    }

    /**
     * Repaints background, gauge, backdrop, optional mode panel and footer only when keysJustPressed is
     * nonzero, but draws the story text every frame once it is active.
     */
    private void drawGameScreen(Graphics page) {
        if ((keysJustPressed & ~0) != 0) {
            page.drawImage(background, 0, 0, 20);
            // In the last 200 ms of the exit the gauge drops; with exitTimer 80 it is drawn at y
            // 95 + 120/6 = 115.
            if (finished && exitTimer < 200) {
                drawGauge(page, 1, 3, 124, 95 + (200 - exitTimer) / 6, false, true);
            } else
                drawGauge(page, 1, 3, 124, 95, false, true);

            drawBackdrop(page);

            // Only gameModes 9 and 10 show the bottom panel with the selected mode's name and its
            // slot row, both sliding with textOffsetX.
            if (gameMode == 9 || gameMode == 10) {
                page.setColor(panelColor);
                page.fillRect(0, 250, 240, 53);
                sprites[5].drawFrame(page, 14, 120, 250, 0);

                sprites[2].drawBytes(textBytes(94 + selectedMode), textOffsetX, 263, 0 | 4 | 2);
                drawStageIcons(page, textOffsetX + 20, selectedMode, 210);
            }

            drawFooter(page, buttonA, buttonB);
        }

        // Story text is drawn only after the first second and while no exit is counting down.
        if (exitTimer <= 0 && elapsedMillis >= 1000L)
            drawStoryLines();
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT, so the logo's lower right corner sits at menuBoxY >> 8 on the
     * bottom screen edge.
     */
    private static void drawBackdrop(Graphics g) {
        SpriteSet.prepare(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(logoImage, menuBoxY >> 8, 320, 40);
    }

    /**
     * Lays out creditsText 140 pixels wide and stores the layout in SpriteSet.lineWidths, which
     * updateScroll2 reads on the next frame to find page boundaries.
     */
    private static void drawStoryLines() {
        try {
            byte[] result = creditsText.getBytes("UTF-8");
            sprites[1].setFrameIndex(levelData[selectedMode][3]);
            sprites[1].setColorIndex(3);
            SpriteSet.lineWidths = sprites[1].layoutText(result, 140);
            // ten lines are shown per page
            short offset = 0;
            if (statusTimer != 0)
                offset = SpriteSet.lineWidths[statusTimer * 10 * 2 - 1];
            sprites[1].drawTextRange(result, SpriteSet.lineWidths, 10,
                    (panelY >> 8) + 40,
                    statusTimer * 10, 10, 20, offset + (counterA >> 8));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens the message screen: the current screen is saved first so updatePageState can restore
     * it later.
     */
    private static void startPage(byte[] text, boolean paged) {
        pushScreen();
        dataBuffer = text;
        fontLoaded = paged;
        setGameState(11);
    }

    /**
     * Draws the saved background, the grid menu beneath it when that menu is active, and then the
     * message in a centred box.
     */
    private static void drawPageScreen(Graphics page) {
        page.drawImage(background, 0, 0, 0);
        if (currentMenu != listMenu && currentMenu == gridMenu) {
            try {
                // Errors while drawing the grid are ignored so the message still appears.
                drawGrid(page);
            } catch (Exception e) {
            }
        }

        page.setClip(0, 0, 240, 320);
        sprites[1].clear();
        short[] textLine;
        textLine = sprites[1].layoutText(dataBuffer, 140);
        sprites[1].setColorIndex(1);
        // The box height grows with the line count held in textLine[0], plus 10 pixels.
        drawDialogBox(page, 140,
                (sprites[1].colorIndex + sprites[1].getSpacing()) * textLine[0] + 10);
        // The text is hidden on every fifth tick, which makes it blink.
        if (blinkCounter % 5 != 0)
            sprites[1].drawTextAt(page, dataBuffer, textLine, 120, 160, 0, -1, 3);
    }

    /**
     * Closes the message screen once at least five ticks have passed and a key is pressed, or on
     * its own after 100 ticks.
     */
    private static void updatePageState() {
        // The paged flag is cleared on the first tick, so it is only set for that tick.
        if (blinkCounter == 1 && fontLoaded)
            fontLoaded = false;
        if (blinkCounter < 5)
            return;

        if (keyState != 0 || blinkCounter > 100) {
            dataBuffer = null;
            popScreen();
        }
    }

    // applies the effect of the current level of an upgrade
    private static void applyUpgrade(int index) {
        switch (index) {
            case 0:
                speedSetting = (byte) (upgradeLevels[index] + 1);
                return;
            case 1:
                hoverSlot = 2 + upgradeLevels[index];
                return;
            case 2:
                if (upgradeLevels[index] == 0) {
                    itemDuration = 25000L;
                    return;
                }
                if (upgradeLevels[index] == 1) {
                    itemDuration = 25000L;
                    return;
                }
                if (upgradeLevels[index] == 2) {
                    itemDuration = 30000L;
                    return;
                }
                if (upgradeLevels[index] == 3) {
                    itemDuration = 1471228928L;
                    return;
                }
                break;
            case 3:
                // Cleared first, so only level 1 turns the bonus on and any other level turns it
                // off.
                bonusEnabled = false;
                if (upgradeLevels[index] == 1) {
                    bonusEnabled = true;
                    return;
                }
                break;
            case 4:
                soundPriority = upgradeLevels[index];
                return;
            case 5:
                volumeLevel = upgradeLevels[index];
                return;
            case 6:
                if (upgradeLevels[index] == 0) {
                    soundChannel = 1;
                    return;
                }
                if (upgradeLevels[index] == 1) {
                    soundChannel = 2;
                    return;
                }
                if (upgradeLevels[index] == 2) {
                    soundChannel = 4;
                    return;
                }
                if (upgradeLevels[index] == 3) {
                    soundChannel = 30;
                    return;
                }
                break;
            case 7:
                if (upgradeLevels[index] == 0) {
                    textSpacing = 4;
                    return;
                }
                if (upgradeLevels[index] == 1) {
                    textSpacing = 5;
                    return;
                }
                if (upgradeLevels[index] == 2) {
                    textSpacing = 6;
                    return;
                }
                if (upgradeLevels[index] == 3) {
                    textSpacing = 100;
                    return;
                }
                break;
            case 8:
                {
                    // tier is always updated, but difficulty only for tiers 0 to 3: 3, 6, then 8 for
                    // both 2 and 3.
                    tier = upgradeLevels[index];
                    int size;
                    switch (tier) {
                        case 0:
                            size = 3;
                            break;
                        case 1:
                            size = 6;
                            break;
                        case 2:
                        case 3:
                            size = 8;
                            break;
                        default:
                            return;
                    }
                    difficulty = size;
                    return;
                }
            case 10:
                if (upgradeLevels[index] == 0) {
                    musicVolume = 1;
                    return;
                }
                if (upgradeLevels[index] == 1) {
                    musicVolume = 2;
                    return;
                }
                if (upgradeLevels[index] == 2) {
                    musicVolume = 4;
                    return;
                }
                if (upgradeLevels[index] == 3) {
                    musicVolume = 30;
                    return;
                }
                break;
            case 12:
                scrollX = 2 + upgradeLevels[index];
                return;
            case 13:
                styleLevel = upgradeLevels[index];
                break;
            default:
                break;
        }
    }

    // tells whether the upgrade can be bought; when apply is set, buys it
    private static boolean buyUpgrade(int index, boolean apply) {
        boolean affordable = false;
        if (index == 14) {
            long remaining;
            // Buying is refused once stock is at 99; a purchase that would pass it is clamped, so
            // 97 plus 5 gives 99.
            if ((remaining = balanceAfter(index, 0)) >= 0L && lives < 99) {
                if (apply) {
                    elapsedTime = remaining;
                    lives++;
                    if (lives > 99) {
                        lives = 99;
                    }
                    statValues[15] += (long) (gridL[index][3] * 1000);
                }
                affordable = true;
            }
        } else if (index == 15) {
            long remaining;
            if ((remaining = balanceAfter(index, 0)) >= 0L && lives < 99) {
                if (apply) {
                    elapsedTime = remaining;
                    lives += 5;
                    if (lives > 99) {
                        lives = 99;
                    }
                    statValues[15] += (long) (gridL[index][3] * 1000);
                }
                affordable = true;
            }
        } else {
            long remaining;
            // The level must be below the maximum in column 2, and the price is read at the
            // current level before it is raised.
            if (upgradeLevels[index] < gridL[index][2]
                    && (remaining = balanceAfter(index, upgradeLevels[index])) >= 0L) {
                if (apply) {
                    elapsedTime = remaining;
                    statValues[15] += (long) (gridL[index][3 + upgradeLevels[index]] * 1000);
                    upgradeLevels[index]++;
                }
                affordable = true;
            }
        }
        // applyUpgrade runs whenever apply is set, so the current effect is re-applied even if
        // nothing was bought.
        if (apply) {
            applyUpgrade(index);
        }
        return affordable;
    }

    /**
     * Counts achieved flags; balanceAfter compares the result with unlock thresholds.
     */
    private static int countFlags() {
        int count = 0;
        for (int i = 0; i < cellFlags.length; i++) {
            if (cellFlags[i]) {
                count++;
            }
        }
        return count;
    }

    // balance left after paying for the given level, or -1 if it is not unlocked yet
    private static long balanceAfter(int index, int level) {
        // With balance 5000 and a price column of 3 the result is 2000; a result below zero means
        // the player cannot afford it, and callers refuse both that and the locked case.
        int required = gridL[index][6 + level];
        if (countFlags() < required) {
            return -1L;
        }
        return elapsedTime - gridL[index][3 + level] * 1000;
    }

    /**
     * Caches the achieved count, clears the counters and reloads logo image 0 and a sprite before
     * placing the story panel.
     */
    private static void resetProgress() {
        loadingStage = (byte) countFlags();
        textColor = 0;
        textX = 0;
        textY = 0;
        textAnchor = 0;
        textLineHeight = 0;
        loadLogoImage(0);
        loadSprite(43, 31);
        // 61440 is 240 << 8, so drawBackdrop puts the logo's right edge on the 240-pixel screen
        // edge.
        menuBoxY = 61440;
    }

    /*
     * Runs and paints a four-stage selection menu on a MIDP canvas. updateMenu reads key bits and the
     * frame time, then moves through the stages in textColor: 0 intro, 1 category list, 2 item list, 3
     * confirmation dialog. drawMenuScreen paints whichever stage textColor holds. Both methods share
     * static fields: textX is the category index, textY indexes the row groupTables[textX], textAnchor
     * is a slide offset during a scroll, textLineHeight is the intro progress, and choice is the dialog
     * selection. Item data come from gridL rows addressed by groupTables entries, and upgradeLevels
     * holds each item's current step.
     */

    // Menu states: 0 intro, 1 category list, 2 item list, 3 confirmation dialog
    private static void updateMenu() {
        // A slide grows by frameDelta/5 each frame until its size passes 60, then the index moves
        // one entry. For example, with frameDelta 50 it takes 7 frames (70 > 60). If frameDelta is
        // below 5 the step is 0, so the key handlers can never start a slide.
        if (textAnchor > 0) {
            textAnchor += frameDelta / 5;
            if (textAnchor > 60) {
                if (textColor == 1) {
                    // Adding length-1 before the modulo steps back one entry and keeps the result
                    // non-negative. With length 5 and index 0, (0+4)%5 gives 4.
                    textX = (textX + levelIds.length - 1) % levelIds.length;
                } else if (textColor == 2) {
                    textY = (textY + groupTables[textX].length - 1) % groupTables[textX].length;
                }
                textAnchor = 0;
            }
        }
        // Mirror of the block above. A negative slide commits a step forward once it falls below
        // -60.
        if (textAnchor < 0) {
            textAnchor -= frameDelta / 5;
            if (textAnchor < -60) {
                if (textColor == 1) {
                    // With length 5 and index 4, (4+1)%5 wraps to 0. The key guards only start a
                    // forward slide when a next entry exists.
                    textX = (textX + 1) % levelIds.length;
                } else if (textColor == 2) {
                    textY = (textY + 1) % groupTables[textX].length;
                }
                textAnchor = 0;
            }
        }
        switch (textColor) {
        case 0:
            if (textLineHeight > 0) {
                // Once started, textLineHeight keeps growing by frameDelta/10 each frame. The *240/240
                // cancels out, so only the long arithmetic remains.
                textLineHeight += frameDelta / 10 * 240L / 240L;
            }
            // The 0x810 or 0x80000 mask is the advance input in every stage, and 0x100000 is the
            // back input.
            if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                if (textLineHeight == 0) {
                    textLineHeight += frameDelta / 10 * 240L / 240L;
                }
            }
            // Backing out of the intro or category list resets the game and switches to state 26,
            // leaving the menu.
            if ((keyState & 0x100000) != 0) {
                resetProgress();
                setGameState(26);
            }
            // drawMenuScreen tests textLineHeight == 30 to show the header, so the clamp to exactly 30
            // matters.
            if (textLineHeight >= 30) {
                textLineHeight = 30;
                textColor = 1;
            }
            break;
        case 1:
            // Input is taken only while no slide is running, so each completed animation moves
            // exactly one entry.
            if (textAnchor == 0) {
                // 0x1008 starts a forward slide and 0x404 a backward one. The bounds checks stop
                // the list from wrapping through key input.
                if ((keyState & 0x1008) != 0) {
                    if (textX < levelIds.length - 1) {
                        textAnchor -= frameDelta / 5;
                    }
                }
                if ((keyState & 0x404) != 0) {
                    if (textX > 0) {
                        textAnchor += frameDelta / 5;
                    }
                }
                // The item list opens at the current textY, which is 0 after a previous back-out.
                if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                    textColor = 2;
                }
            }
            if ((keyState & 0x100000) != 0) {
                resetProgress();
                setGameState(26);
            }
            break;
        case 2:
            if (textAnchor == 0) {
                if ((keyState & 0x1008) != 0) {
                    if (textY < groupTables[textX].length - 1) {
                        textAnchor -= frameDelta / 5;
                    }
                }
                if ((keyState & 0x404) != 0) {
                    if (textY > 0) {
                        textAnchor += frameDelta / 5;
                    }
                }
                if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                    // Called with false first; the dialog opens only when the call returns true.
                    // choice starts at 1, so the second option is preselected.
                    if (buyUpgrade(groupTables[textX][textY], false)) {
                        textColor = 3;
                        elapsedFrames = 1;
                    }
                }
            }
            if ((keyState & 0x100000) != 0) {
                // Rows of groupTables can differ in length, so textY is reset before another
                // category can be chosen.
                Game.textY = 0;
                Game.textColor = 1;
            }
            break;
        case 3:
            // 0x101 selects option 0 and 0x4002 option 1. If both are set, the first test wins.
            if ((keyState & 0x101) != 0) {
                elapsedFrames = 0;
            } else if ((keyState & 0x4002) != 0) {
                elapsedFrames = 1;
            }
            // Only option 0 repeats the spawnMissile call with true. Confirming either option, or
            // backing out, returns to the item list.
            if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                if (elapsedFrames == 0) {
                    buyUpgrade(groupTables[textX][textY], true);
                }
                textColor = 2;
            }
            if ((keyState & 0x100000) != 0) {
                Game.textColor = 2;
            }
            break;
        }
    }

    /**
     * Paints the menu from the state updateMenu left behind. Nothing here changes menu state.
     */
    private static void drawShopScreen(Graphics g) {
        SpriteSet.setGraphics(g);
        // level is the index of the item's next step, or -1 when there is none. Price, required
        // flags and step text are read at column offsets based on it. affordable is cleared
        // whenever the step cannot be taken.
        byte level = -1;
        int affordable = 1;
        long price = 0L;
        // Palettes of sprites[1] change during text drawing and are restored from this value
        // afterwards.
        int savedPalette = sprites[1].activePalette;
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        g.drawImage(iconImage, 0, 0, 20);
        if (textColor == 3) {
            drawGauge(g, 1, 0, 100, 160, false, false);
        } else {
            // The preview moves with the intro. At textLineHeight 0 it sits at (90,130); at 30 it sits at
            // (210,100).
            drawGauge(g, -1, -1, 90 + 4 * textLineHeight, 130 - textLineHeight, false, false);
        }
        switch (textColor) {
        case 1:
            g.setColor(-579285981);
            g.fillRect(0, 90, 240, 18);
            break;
        case 2:
            // Column 2 of the gridL row is the item kind. Kind 0 always has step 0. Kind 1 has
            // step 0 only while upgradeLevels is 0. Kind 3 uses upgradeLevels as the step until
            // it reaches 3.
            switch (gridL[groupTables[textX][textY]][2]) {
            case 0:
                level = 0;
                break;
            case 1:
                level = upgradeLevels[groupTables[textX][textY]] == 0 ? (byte) 0 : (byte) -1;
                break;
            case 3:
                level = upgradeLevels[groupTables[textX][textY]] == 3 ? (byte) -1
                        : upgradeLevels[groupTables[textX][textY]];
                break;
            default:
                break;
            }
            // Kind 0 has no step to show once savedLives is 99.
            if (gridL[groupTables[textX][textY]][2] == 0 && savedLives == 99) {
                level = -1;
                affordable = 0;
            }
            // Price is the column 3+level value times 1000. It is only compared when level >= 0.
            price = gridL[groupTables[textX][textY]][3 + level] * 1000;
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
        // randomSeed is read as 8-bit fixed point, and textLineHeight adds the intro slide. Anchor 40 is
        // BOTTOM|RIGHT.
        g.drawImage(logoImage, (randomSeed >> 8) + textLineHeight, 320, 40);
        // The second test covers the first, so everything below is drawn only once elapsedMillis
        // reaches 1000.
        if (counterG <= 0 && elapsedMillis >= 1000L || elapsedMillis >= 1000L) {
            int flagCount = countFlags();
            // The header, with the formatted elapsedTime and the flag count, appears only after
            // the intro slide finishes.
            if (textLineHeight == 30) {
                sprites[8].drawFrame(g, 22, 0, 0, 0);
                sprites[8].drawFrame(g, 19, 120, 0, 0);
                sprites[1].setPalette(1);
                sprites[1].drawString(new StringBuffer().append("").append(applyTemplate(formatScore(elapsedTime)))
                        .toString(), 220, 13, 10);
                sprites[21].drawFrame(g, 0, 20, 13, 0);
                sprites[1].drawString(new StringBuffer().append("X ").append(flagCount).toString(), 30, 13, 6);
                sprites[1].setPalette(savedPalette);
            }
            // These placeholder frames (frame 4) sit 70 pixels apart and shift with textAnchor. Each
            // is drawn only if the entry it stands for exists. The category strip uses y 270 and
            // the item strip y 220.
            if (textColor != 3) {
                if (textColor == 1 && textX > 1) {
                    sprites[8].drawFrame(g, 4, -40 + textAnchor, 270, 0);
                } else if (textColor == 2 && textY > 1) {
                    sprites[8].drawFrame(g, 4, -40 + textAnchor, 220, 0);
                }
                if (textColor == 1 && textX > 0) {
                    sprites[8].drawFrame(g, 4, 30 + textAnchor, 270, 0);
                } else if (textColor == 2 && textY > 0) {
                    sprites[8].drawFrame(g, 4, 30 + textAnchor, 220, 0);
                }
                if (textColor == 1 && textX < levelIds.length - 1) {
                    sprites[8].drawFrame(g, 4, 170 + textAnchor, 270, 0);
                } else if (textColor == 2 && textY < groupTables[textX].length - 1) {
                    sprites[8].drawFrame(g, 4, 170 + textAnchor, 220, 0);
                }
                if (textColor == 1 && textX < levelIds.length - 2) {
                    sprites[8].drawFrame(g, 4, 240 + textAnchor, 270, 0);
                } else if (textColor == 2 && textY < groupTables[textX].length - 2) {
                    sprites[8].drawFrame(g, 4, 240 + textAnchor, 220, 0);
                }
                if (textColor == 1 && textX < levelIds.length - 3) {
                    sprites[8].drawFrame(g, 4, 310 + textAnchor, 270, 0);
                } else if (textColor == 2 && textY < groupTables[textX].length - 3) {
                    sprites[8].drawFrame(g, 4, 310 + textAnchor, 220, 0);
                }
                if (textColor == 1 && textX < levelIds.length - 4) {
                    sprites[8].drawFrame(g, 4, 380 + textAnchor, 270, 0);
                } else if (textColor == 2 && textY < groupTables[textX].length - 4) {
                    sprites[8].drawFrame(g, 4, 380 + textAnchor, 220, 0);
                }
                // The centre slot at x 100 shows frame 1 when idle, with arrows bouncing by
                // deathCount toward any existing neighbour. During a slide it shows frame 4
                // instead.
                if (textColor == 1) {
                    if (textAnchor == 0) {
                        sprites[8].drawFrame(g, 1, 100 + textAnchor, 270, 0);
                        if (textX > 0) {
                            sprites[8].drawFrame(g, 12, 70 - deathCount, 270, 0);
                        }
                        if (textX < levelIds.length - 1) {
                            sprites[8].drawFrame(g, 11, 130 + deathCount, 270, 0);
                        }
                    } else {
                        sprites[8].drawFrame(g, 4, 100 + textAnchor, 270, 0);
                    }
                } else if (textColor == 2) {
                    if (textAnchor == 0) {
                        sprites[8].drawFrame(g, 1, 100 + textAnchor, 220, 0);
                        if (textY > 0) {
                            sprites[8].drawFrame(g, 12, 70 - deathCount, 220, 0);
                        }
                        if (textY < groupTables[textX].length - 1) {
                            sprites[8].drawFrame(g, 11, 130 + deathCount, 220, 0);
                        }
                    } else {
                        sprites[8].drawFrame(g, 4, 100 + textAnchor, 220, 0);
                    }
                }
            }
            if (textColor == 0) {
                // The intro hint is shown only before the slide-in begins.
                if (textLineHeight == 0) {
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
            } else if (textColor == 2) {
                try {
                    sprites[2].setPalette(10);
                    // The item name is text 372 plus the item id. Text 522 is a fixed label.
                    sprites[2].drawText(textBytes(372 + groupTables[textX][textY]), 8, 40, 6);
                    sprites[2].drawString(new String(textBytes(522), "UTF-8"), 8, 146, 6);
                    sprites[2].setPalette(savedPalette);
                } catch (Exception e) {
                }
                sprites[1].setLineGap(3);
                // The item description is text frameOffsets[item]. The text for each step follows
                // it at +level+1.
                sprites[1].wrapText(textBytes(frameOffsets[groupTables[textX][textY]]), 190);
                try {
                    sprites[1].drawWrapped(g,
                            new String(textBytes(frameOffsets[groupTables[textX][textY]]), "UTF-8").getBytes("UTF-8"),
                            SpriteSet.lineCount, 10, 60, 0, -1, 20);
                } catch (Exception e) {
                }
                if (level >= 0) {
                    sprites[1].wrapText(textBytes(frameOffsets[groupTables[textX][textY]] + level + 1), 150 + textLineHeight);
                    try {
                        sprites[1].drawWrapped(g,
                                new String(textBytes(frameOffsets[groupTables[textX][textY]] + level + 1), "UTF-8")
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
                            .append(applyTemplate(formatScore((long) (gridL[groupTables[textX][textY]][3 + level] * 1000))))
                            .toString(), 100, 180, 6);
                    sprites[1].setPalette(savedPalette);
                    // Required flags sit at column 6+level and are compared with countFlags().
                    int requiredFlags = gridL[groupTables[textX][textY]][6 + level];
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
                    if (gridL[groupTables[textX][textY]][2] == 0) {
                        try {
                            sprites[1].wrapText(textBytes(153), 150 + textLineHeight);
                            sprites[1].drawWrapped(g, new String(textBytes(153), "UTF-8").getBytes("UTF-8"),
                                    SpriteSet.lineCount, 10, 165, 0, -1, 20);
                        } catch (Exception e) {
                        }
                    } else {
                        sprites[1].drawText(textBytes(145), 10, 165, 20);
                    }
                }
                // Slot 2 sits at x 100 and shows textY; slot s shows item s-2+textY when that
                // index is in range. With textY 0, slots 0 and 1 are skipped. Because of the
                // range check, the modulo expression always equals that index.
                for (int slot = 0; slot < 8; slot++) {
                    if (slot - 2 + textY >= 0 && slot - 2 + textY < groupTables[textX].length) {
                        int y = 220;
                        // The selected icon rises to y 215 only when idle and the item kind is
                        // above 0.
                        if (slot == 2 && textAnchor == 0 && gridL[groupTables[textX][textY]][2] > 0) {
                            y = 215;
                        }
                        sprites[43].drawFrame(g,
                                4 + groupTables[textX][(slot + textY + groupTables[textX].length - 2)
                                        % groupTables[textX].length],
                                -40 + 70 * slot + textAnchor, y, 0);
                    }
                }
                // Step markers: frame 0 marks steps already taken, as counted by upgradeLevels.
                // The next step uses frames 1 to 3 when affordable and 4 to 6 otherwise. Later
                // steps use 5 or 6. Kind 1 has one marker at x 100; kind 3 has three, at 83, 100
                // and 117.
                if (textAnchor == 0) {
                    switch (gridL[groupTables[textX][textY]][2]) {
                    case 1:
                        if (upgradeLevels[groupTables[textX][textY]] == 1) {
                            sprites[42].drawFrame(g, 0, 100, 220, 0);
                        } else if (affordable != 0) {
                            sprites[42].drawFrame(g, 1, 100, 220, 0);
                        } else {
                            sprites[42].drawFrame(g, 4, 100, 220, 0);
                        }
                        break;
                    case 3:
                        if (upgradeLevels[groupTables[textX][textY]] == 3) {
                            sprites[42].drawFrame(g, 0, 83, 220, 0);
                            sprites[42].drawFrame(g, 0, 100, 220, 0);
                            sprites[42].drawFrame(g, 0, 117, 220, 0);
                        } else if (upgradeLevels[groupTables[textX][textY]] == 2) {
                            sprites[42].drawFrame(g, 0, 83, 220, 0);
                            sprites[42].drawFrame(g, 0, 100, 220, 0);
                            if (affordable != 0) {
                                sprites[42].drawFrame(g, 3, 117, 220, 0);
                            } else {
                                sprites[42].drawFrame(g, 6, 117, 220, 0);
                            }
                        } else if (upgradeLevels[groupTables[textX][textY]] == 1) {
                            sprites[42].drawFrame(g, 0, 83, 220, 0);
                            sprites[42].drawFrame(g, 6, 117, 220, 0);
                            if (affordable != 0) {
                                sprites[42].drawFrame(g, 2, 100, 220, 0);
                            } else {
                                sprites[42].drawFrame(g, 5, 100, 220, 0);
                            }
                        } else if (upgradeLevels[groupTables[textX][textY]] == 0) {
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
                sprites[43].drawFrame(g, textX, 100, 270, 0);
            } else if (textColor == 1) {
                try {
                    sprites[1].setLineGap(3);
                    sprites[1].wrapText(textBytes(273), 190);
                    sprites[1].drawWrapped(g, new String(textBytes(273), "UTF-8").getBytes("UTF-8"),
                            SpriteSet.lineCount, 10, 30, 0, -1, 20);
                    sprites[1].wrapText(textBytes(278 + textX), 170);
                    sprites[1].drawWrapped(g, new String(textBytes(278 + textX), "UTF-8").getBytes("UTF-8"),
                            SpriteSet.lineCount, 10, 120, 0, -1, 20);
                } catch (Exception e) {
                }
                sprites[2].setPalette(10);
                sprites[2].drawText(textBytes(274 + textX), 8, 100, 6);
                sprites[2].setPalette(savedPalette);
                // Same eight-slot layout as the item strip. The frame number is the category index
                // itself, drawn at y 270.
                for (int slot = 0; slot < 8; slot++) {
                    if (slot - 2 + textX >= 0 && slot - 2 + textX < levelIds.length) {
                        sprites[43].drawFrame(g, (slot + textX + levelIds.length - 2) % levelIds.length,
                                -40 + 70 * slot + textAnchor, 270, 0);
                    }
                }
            }
            if (textColor == 3) {
                sprites[1].drawText(textBytes(0), 70, 120, 17);
                // The *320/320 cancels out. For example, choice 1 puts frame 6 at y 185 and frame
                // 25 at y 160, so the frames swap with the selection.
                sprites[8].drawFrame(g, 6, 76, 160 + elapsedFrames * 25 * 320 / 320, 0);
                sprites[8].drawFrame(g, 25, 76, 185 - elapsedFrames * 25 * 320 / 320, 0);
                if (elapsedFrames == 0) {
                    sprites[8].drawFrame(g, 10, 110, 169 + elapsedFrames * 25 * 320 / 320 + deathCount, 0);
                } else {
                    sprites[8].drawFrame(g, 9, 110, 150 + elapsedFrames * 25 * 320 / 320 - deathCount, 0);
                }
                // The selected option's label is drawn with sprites[2] and the other with
                // sprites[1].
                if (elapsedFrames == 0) {
                    sprites[2].drawText(textBytes(1), 76, 160, 3);
                    sprites[1].drawText(textBytes(2), 76, 185, 3);
                } else {
                    sprites[2].drawText(textBytes(2), 76, 185, 3);
                    sprites[1].drawText(textBytes(1), 76, 160, 3);
                }
            }
            if (textColor == 2) {
                // Soft-key text is 391 for kind 0 and 390 for kinds 1 and 3 when the step can be
                // taken, otherwise 3.
                if (level >= 0 && affordable != 0) {
                    switch (gridL[groupTables[textX][textY]][2]) {
                    case 0:
                        drawFooter(g, 52, 391);
                        break;
                    case 1:
                    case 3:
                        drawFooter(g, 52, 390);
                        break;
                    default:
                        break;
                    }
                } else {
                    drawFooter(g, 52, 3);
                }
            } else if (textColor == 1) {
                drawFooter(g, 52, 53);
            } else if (textColor == 3) {
                drawFooter(g, 52, 53);
            } else if (textColor == 0) {
                drawFooter(g, 52, 54);
            }
            // Anchor 33 is BOTTOM|HCENTER, centring text 102 on the bottom edge at x 120.
            sprites[1].drawText(textBytes(102), 120, 320, 33);
            return;
        }
    }

    /*
     * Game is a full-screen MIDP canvas whose state lives entirely in static fields, and the code
     * shown covers the car shop, the splash screen, entry into level selection, jukebox hooks and
     * resource teardown. Update methods read the keysPressed bitmask and change state, while paint
     * methods only read that state, timing entrance effects with elapsedMillis and animating arrows with
     * difficultyIndex. The shop uses buttonA and buttonB as a slot cursor over the purchased array,
     * and its affordability rule lives in three places that must stay in step. Screen changes go
     * through setGameState.
     */

	// Shop: 5 pages of 4 items, item n costs 100000 + 25000 * n
	private static void updateShop() {
		// An item counts only if it is not owned and money covers its price, the same test used by
		// nextAffordable and previousAffordable.
		popupWidth = 0;
		for (int i = 0; i < 4; i++) {
			int item = i + buttonA * 4;
			if (!cellFlags[item] && elapsedTime >= 100000 + 25000 * item) {
				popupWidth++;
			}
		}
		int ownedOnPage = 0;
		for (int i = 0; i < 4; i++) {
			if (cellFlags[i + 4 * buttonA]) {
				ownedOnPage++;
			}
		}
		// leave the shop
		if ((keyState & 0x100000) != 0) {
			alternate = true;
			hintsEnabled = false;
			setGameState(26);
			exiting = true;
		}
		// next page
		if ((keyState & 0x1008) != 0) {
			buttonA = (buttonA + 1) % 5;
			buttonB = -1;
			buttonB = nextAffordable();
		}
		// buy the selected item
		if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
			if (buttonB >= 0) {
				// Example: page 1, slot 2 gives item 6, which costs 100000 + 25000 * 6 = 250000.
				cellFlags[buttonB + buttonA * 4] = true;
				elapsedTime -= (long) (100000 + 25000 * (buttonB + buttonA * 4));
				statValues[15] += (long) (100000 + 25000 * (buttonB + buttonA * 4));
				// The search starts after the slot just bought, and if it finds nothing it returns
				// -1.
				buttonB = nextAffordable();
				if (buttonB == -1) {
					// wrap around to the first affordable item
					buttonB = nextAffordable();
				}
			} else if (ownedOnPage == 4) {
				// This runs only when nothing is selected and all four items on the page are
				// owned.
				startPage(textBytes(optionTextIds[buttonA]), false);
			}
		}
		// previous page
		if ((keyState & 0x404) != 0) {
			// Adding 5 before the modulo keeps the result non-negative, so page 0 wraps to page 4.
			buttonA = (buttonA + 5 - 1) % 5;
			buttonB = -1;
			buttonB = nextAffordable();
		}
		int next;
		// Because of short-circuit evaluation, the search runs only when a matching key bit is
		// set, and a failed search (-1) leaves the selection unchanged.
		if ((keyState & 0x4002) != 0 && (next = nextAffordable()) >= 0) {
			buttonB = next;
		}
		int previous;
		if ((keyState & 0x101) != 0 && (previous = previousAffordable()) >= 0) {
			buttonB = previous;
		}
	}

	/**
	 * Returns a slot index, not an item index, scanning upward from the slot after buttonB;
	 * with -1 it scans slots 0 to 3.
	 */
	private static int nextAffordable() {
		for (int i = buttonB + 1; i < 4; i++) {
			int item = i + buttonA * 4;
			if (!cellFlags[item] && elapsedTime >= 100000 + 25000 * item) {
				return i;
			}
		}
		return -1;
	}

	private static int previousAffordable() {
		int start = buttonB;
		// A missing selection is treated as 4, so the downward scan begins at slot 3.
		if (start < 0) {
			start = 4;
		}
		for (int i = start - 1; i >= 0; i--) {
			int item = i + buttonA * 4;
			if (!cellFlags[item] && elapsedTime >= 100000 + 25000 * item) {
				return i;
			}
		}
		return -1;
	}

	private static void paintShop(Graphics graphics) {
		graphics.drawImage(backBuffer, 0, 0, 20);
		drawGauge(graphics, 0, 0, 260, 145, false, false);
		// For the first second of the state only the background and the panel are shown.
		if (elapsedMillis < 1000L) {
			return;
		}
		graphics.setColor(-16752489);
		graphics.fillRect(20, 20, 200, 21);
		// The title text id is 94 plus the page number for pages 0 to 3, and page 4 uses id 101
		// instead.
		sprites[2].drawText(textBytes(buttonA == 4 ? 101 : 94 + buttonA), 120, 30, 3);
		sprites[8].drawFrame(graphics, 12, 20 - difficultyIndex, 30, 0);
		sprites[8].drawFrame(graphics, 11, 220 + difficultyIndex, 30, 0);
		sprites[8].drawFrame(graphics, 19, 155, -3, 0);
		sprites[1].drawText(formatScore(elapsedTime), 230, 10, 10);
		for (int i = 0; i < 4; i++) {
			// Only on page 4 are item text ids shifted by 12. For example, item 16 reads text 155
			// + 16 + 12 = 183.
			int textShift = (buttonA == 4 ? 3 : 0) * 4;
			int item = buttonA * 4 + i;
			if (cellFlags[item]) {
				// i * 48 * 320 / 320 equals i * 48, so rows sit 48 pixels apart, with the first
				// icon centred at y 67.
				sprites[8].drawFrame(graphics, 1, 30, 67 + i * 48 * 320 / 320, 0);
				graphics.setColor(-16752489);
				graphics.fillRect(3, 67 + i * 48 * 320 / 320 - 21, 54, 42);
			} else {
				graphics.setColor(-14611390);
				graphics.fillRect(7, 67 + i * 48 * 320 / 320 - 21, 46, 42);
			}
			sprites[22 + item].drawFrame(graphics, 0, 30, 67 + i * 48 * 320 / 320 - 21, 0);
			if (i == buttonB) {
				graphics.setColor(-16752489);
				graphics.fillRect(65, 52 + i * 48 * 320 / 320, 172, 33);
				if (previousAffordable() != -1) {
					sprites[8].drawFrame(graphics, 9, 214, 52 + i * 48 * 320 / 320 - difficultyIndex, 0);
				}
				if (nextAffordable() != -1) {
					sprites[8].drawFrame(graphics, 10, 214, 52 + i * 48 * 320 / 320 + 33 - 1 + difficultyIndex, 0);
				}
			}
			// Recomputed for every row. The later check sets it to 28 when the whole page is
			// owned.
			rightSoftKey = buttonB >= 0 ? 391 : 3;
			sprites[1].setTextMode(2);
			short[] lines = sprites[1].wrapLines(textBytes(155 + item + textShift), 166);
			sprites[1].drawLines(textBytes(155 + item + textShift), lines, 69, 52 + i * 48 * 320 / 320 + 2, 0, -1, 20);
			if (cellFlags[item]) {
				sprites[1].drawText(textBytes(526), 68, 52 + i * 48 * 320 / 320 + 33 - 3, 36);
			} else {
				if (i == buttonB) {
					try {
						sprites[2].drawString(new String(textBytes(527), "UTF-8"), 234, 52 + i * 48 * 320 / 320 + 33, 40);
					} catch (Exception e) {}
				}
				sprites[1].drawText(formatScore((long) (100000 + 25000 * item)), 68, 52 + i * 48 * 320 / 320 + 33 - 3, 36);
			}
		}
		sprites[2].drawText(textBytes(optionTextIds[buttonA]), 120, 245, 3);
		int ownedOnPage = 0;
		for (int i = 0; i < 4; i++) {
			if (cellFlags[i + 4 * buttonA]) {
				ownedOnPage++;
			}
		}
		if (ownedOnPage == 4) {
			try {
				sprites[1].drawString(new String(textBytes(524), "UTF-8"), 120, 265, 3);
			} catch (Exception e) {}
			rightSoftKey = 28;
		} else {
			// The palette is switched to 11 only for this prompt and then put back to the previous
			// value.
			int savedPalette = sprites[2].activePalette;
			try {
				sprites[2].setPalette(11);
				sprites[2].drawString(new String(textBytes(520), "UTF-8"), 120, 265, 3);
				sprites[2].setPalette(savedPalette);
			} catch (Exception e) {}
		}
		// Shows the page as a one-based count, for example "3 / 5" on buttonA 2.
		sprites[1].drawString(new StringBuffer().append(buttonA + 1).append(" / ").append(5).toString(), 200, 290, 3);
		drawFooter(graphics, leftSoftKey, rightSoftKey);
	}

	/**
	 * The source's ARGB pixels are read into one array, resampled, and turned back into an image
	 * that keeps alpha.
	 */
	static Image scaleImage(Image image, int newWidth, int newHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return Image.createRGBImage(scalePixels(pixels, width, height, newWidth, newHeight), newWidth, newHeight, true);
	}

	// nearest-neighbour resampling
	static int[] scalePixels(int[] pixels, int width, int height, int newWidth, int newHeight) {
		int[] scaled = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++) {
			for (int x = 0; x < newWidth; x++) {
				// Example: with width 100 and newWidth 50, x = 10 reads source column 20. The row
				// is y * height / newHeight, and integer division floors both values.
				scaled[x + y * newWidth] = pixels[x * width / newWidth + y * height / newHeight * width];
			}
		}
		return scaled;
	}

	private static void updateSplash() {
		if ((keyState & 0x810) != 0) {
			// Progress is stored as record 1 and the main menu is laid out before the state
			// changes, and the splash image is then dropped.
			storeRecord(fontWidths, 1);
			applyLayout(mainMenuItems, 1);
			setGameState(3);
			splashImage = null;
			return;
		}
	}

	private static void paintSplash(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(splashImage, 120, 160, 3);
		String text = getText(104);
		try {
			sprites[1].loadText(text.getBytes("UTF-8"));
		} catch (Throwable e) {}
		// The translucent bar is four pixels taller than one text line and centred on y 275.
		int barHeight = SpriteSet.lineHeight + 4;
		graphics.setColor(-1727526797);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(10, 275 - barHeight / 2, 220, barHeight);
		// The prompt is drawn only during the on phase of a 500 ms blink, so it flashes.
		if (toggleBlink(500L)) {
			try {
				short[] lines = sprites[1].wrapLines(text.getBytes("UTF-8"), 220);
				sprites[1].paintLines(graphics, text.getBytes("UTF-8"), lines, 120, 275, 0, -1, 3);
				return;
			} catch (Throwable e) {
				return;
			}
		}
	}

	private static void enterLevelSelect() {
		comboTimer = 0;
		hintsEnabled = true;
		playMode = 9;
		initActionTimer();
		int first;
		// Each world has 7 levels, with level 56 accepted as world 7. When level lies outside
		// world, resetWorld is called and play starts at that world's first level. For example, in
		// world 2, level 17 stays at 17.
		if (deathCount / 7 != comboTimer && (deathCount != 56 || comboTimer != 7)) {
			resetWorld();
			first = comboTimer * 7;
		} else {
			first = deathCount;
		}
		startLevel = first;
		setGameState(13);
	}

	/**
	 * Returns -1 for any id other than upsellSelection.
	 */
	private static byte jukeboxStatus(int id) {
		if (id == upsellSelection) {
			return (byte) PlayerCanvas.getRecordValue();
		}
		return -1;
	}

	private static void jukeboxSignal(int id) {
		if (id == upsellSelection) {
			PlayerCanvas.decrementRecord();
		}
	}

	private static void stopJukebox() {
		PlayerCanvas.openConfigLink();
	}

	/**
	 * Each sprite set has its frames cleared and is disposed before its slot is nulled, and the
	 * shared buffers and tables are dropped along with the rest.
	 */
	private static void releaseResources() {
		releaseStageAssets();
		releaseSounds();
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].images = (Image[][]) null;
					sprites[i].dispose();
					sprites[i] = null;
				}
			}
		}
		sprites = null;
		backBuffer = null;
		backgroundGraphics = null;
		iconImage = null;
		SpriteSet.sharedTable = null;
		textOffsets = null;
		unlockedFlags = null;
		seenFlags = null;
		stats = null;
		bufferImage = null;
		bufferGraphics = null;
		itemImage = null;
		hudSprite = null;
		SpriteSet.sharedBuffer = null;
	}

	private static void requestExit() {
		// Only the flag is set here, and no other action is taken.
		interrupted = true;
	}
}
