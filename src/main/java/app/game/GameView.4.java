/*
 * Holds the game's shared state in static fields and fills it in small increments. runLoadStep
 * prepares the common resources and runStateStep prepares one stage; each does the work of the
 * current loadStep, then advances it, so the work is spread over repeated calls until one returns
 * true. A step that must repeat decrements loadStep before the shared increment and advances
 * loadIndex instead. Packs opened in one step stay open for the steps that read them, so the steps
 * must run in order. unloadLevel releases stage data, and blendColor and drawGradientRows produce
 * tinted pixel gradients.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
    public static int pendingScreen = -3;
    static final int[][] infoTable;
    static final int[][] stageTable;
    /**
     * Number of stages; sizes stageEvents and stageEventBytes in load step 32 and bounds the loop
     * that reads them.
     */
    static final int stageCount;
    static final int[][] unitTable;
    /**
     * Number of units; sizes the per-unit arrays allocated in load step 3 and bounds the per-unit
     * loops of load steps 4, 16 and 21.
     */
    static final int unitCount;
    static Graphics screenGraphics;
    static long frameTime;
    static byte[] byteBuffer;
    static byte[] recordData;
    static boolean running;
    private static long lastTime;
    static long startTime;
    /**
     * Load step 34 compares this with 35 to choose which sound to start.
     */
    static int state;
    static byte subState;
    static boolean paused;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int resourceSet;
    static Sprite splashSprite;
    static byte[][] bytes;
    static int[] settings;
    static boolean soundEnabled;
    static int[] timers;
    /**
     * Indexes read here: [0] the unit, [1] the stage, [2] the second loadLevel argument, [4] the
     * Layouts row (a negative value counts as 0) and [5] the offset of the stage sound from 2.
     */
    static byte[] selection;
    /**
     * Modes 2 and 3 skip the escort, ghost, rival and chaser units and the sprites, sounds and
     * cached images that only they use.
     */
    static int gameMode;
    static String message;
    static int menuIndex;
    static int scroll;
    /**
     * When set, stage step 3 loads the stage at overrideStage with a second argument of 0 instead
     * of the one chosen in selection.
     */
    static boolean stageOverride;
    static int overrideStage;
    static int[] pathPoints;
    static int[] pathLengths;
    static byte[] groupSizes;
    static int[][] segments;
    static byte[][] segmentFlags;
    static byte[][][] segmentData;
    static byte[] headerBytes;
    static int[] speedTable;
    static byte[][] unitColors;
    static int[][] unitStats;
    static int[][] unitData;
    static byte[] unitSpriteIds;
    static short[][] unitValues;
    /**
     * Load step 31 sizes this to the largest of the biggest of the first nine group sizes,
     * unitCount, stageCount and 9, so any of those counts fits.
     */
    static int[] workBuffer;
    static byte workLength;
    static byte[][][] stageEventBytes;
    /**
     * One row of ten ints per event of each stage, in the order laid out by load step 32.
     */
    static int[][][] stageEvents;
    static int[] unitExtra;
    static int cursor;
    static int keyState;
    static int lastKey;
    static Image logo;
    static Sprite[] sprites;
    static Image sheetImage;
    /**
     * Stage step 18 reads each entry as width, height, x offset and y offset, matching the pixel
     * array at the same index in imagePixels.
     */
    static byte[][] imageInfo;
    static int[][] imagePixels;
    static Image hudImage;
    static Graphics hudGraphics;
    static int hudValue;
    static int[] hudValues;
    static int[] hudOldValues;
    static boolean[] hudDirty;
    static Sprite[] uiSprites;
    static Sprite hudSprite;
    static int counter;
    static short[] sharedMap;
    static short[][] spriteMaps;
    /**
     * Current step of whichever loader is running; both loaders share it, so it must be reset
     * before switching loaders.
     */
    static int loadStep;
    /**
     * Inner counter for steps that repeat; the step that finishes a loop resets it for the next
     * one.
     */
    static int loadIndex;
    /**
     * Entries 0 and 1 name the far and near images, and entries 2 and 3 the two backgrounds; stage
     * step 8 drops the array.
     */
    static int[] imageIds;
    static int[] pixelBuffer;
    static Image[] backgrounds;
    static Image farImage;
    static Image nearImage;
    static Image[][] tileImages;
    static byte tileScale;
    /**
     * Width of each tile of set 0 divided by tileScale; tiles without an image keep 0.
     */
    static short[] tileWidths;
    /**
     * The slot arrays have 10 entries and the point arrays have 11, as allocated in stage step 2.
     */
    static int[] slotValues;
    static int[] pointX;
    static int[] pointY;
    static int[] pointZ;
    static int[] slotTimes;
    static int[] slotSpeeds;
    static int[] slotOrder;
    static int[] pointAngles;
    static int[] slotScores;
    static int[] pointFlags;
    static int[] pointDistances;
    static short[] slotIds;
    static Level[][] slotUnits;
    static short[] slotCounts;
    static Level[][] slotTargets;
    static int[] pointLeft;
    static int[] pointRight;
    static int[] pointWidths;
    static int unitSpriteIndex;
    static Level playerUnit;
    static Level escortUnit;
    static Level rivalUnit;
    static Level trafficUnit;
    static Level ghostUnit;
    static Level chaserUnit;
    static Level[] extraUnits;
    /**
     * One flag per sprite slot, set in stage steps 11 to 13 and read by step 14 to choose which
     * slots to load; it exists only from stage step 1 to step 27.
     */
    static boolean[] loadedFlags;
    static int[][] slotEntries;

    // Fills height rows of dst with a horizontally mirrored gradient taken from src and tinted with color.
	private static void drawGradientRows(final int[] src, final int[] dst, final int width, final int top, final int height, final int color, final int alpha) {
        // Source positions are fixed point with 8 fraction bits. Half the width then spans 64
        // source pixels: for a width of 240 the step is 136, and 120 columns advance 16320, just
        // under 64 << 8. A width of 0 throws on this division.
        final int step = 32768 / width;
        for (int y = 0; y < height; ++y) {
            int row;
            // Wrap the row into the 16-row pattern of the source.
            for (row = top + y; row >= 16; row -= 16) {}
            // Each source row is 64 pixels wide, so a row starts at 64 * row, shifted into fixed
            // point.
            int source = 64 * row << 8;
            // Only the left half is computed; each value is written to the column and its mirror.
            // For an odd width the middle column is not written.
            for (int pixel = y * width, x = 0; x < width >> 1; ++x) {
                final int rgb = src[source >> 8];
                // When the integer part is the last pixel of a row, the next index would fall in
                // the following row, so that pixel is used without interpolation.
                final int stop = ((source >> 8) + 1) % 64;
                int ph = rgb;
                if (stop != 0) {
                    // The fraction bits (0 to 255) weight the next source pixel against the
                    // current one.
                    ph = blendColor(src[(source >> 8) + 1], rgb, source & 0xFF);
                }
                // The interpolated pixel is then tinted toward color by alpha, using the same 0 to
                // 256 weight.
                final int point = blendColor(color, ph, alpha);
                dst[pixel + x] = point;
                dst[pixel + (width - x - 1)] = point;
                source += step;
            }
        }
    }
    
    private static int blendColor(final int color1, final int color2, final int alpha) {
        // The mask walks red, green and blue (0xFF0000, 0xFF00, 0xFF) and stops when shifting 0xFF
        // leaves 0. The result starts fully opaque, so both source alphas are ignored.
        int color3 = 16711680;
        int color4 = -16777216;
        // Out-of-range weights return an input unchanged, including its alpha, instead of
        // blending.
        if (alpha <= 0) {
            return color2;
        }
        if (alpha >= 256) {
            return color1;
        }
        while (color3 > 0) {
            // Each channel is weighted as color1 * alpha + color2 * (256 - alpha), divided by 256.
            // For red at 0xFF0000 against blue at 0xFF with alpha 128, this gives 0x7F0000 and
            // 0x7F, so the result is 0xFF7F007F. The red sum can exceed the int range, but it
            // stays below 2^32, and the mask after the arithmetic shift keeps the correct bits.
            color4 |= ((color1 & color3) * alpha + (color2 & color3) * (256 - alpha) >> 8 & color3);
            color3 >>= 8;
        }
        return color4;
    }
    
    private static void markFlag(final int index) {
        GameView.loadedFlags[index] = true;
    }
    
    private static Sprite loadSprite(final int index, final boolean build, final int first, final int last) throws Exception {
        final Sprite sprite = new Sprite();
        // The entry number read from the open pack is the same index that loadSpriteAt uses as the
        // slot in sprites.
        sprite.load(Launcher.readEntry(index), 0, first, last);
        // When build is set, images are made for every palette over frames first to last, and the
        // raw data is then freed. Otherwise the data stays so that later steps can build selected
        // palettes or modules.
        if (build) {
            for (int i = 0; i < sprite.paletteCount; ++i) {
                sprite.buildImages(i, first, last, -1);
            }
            sprite.freeData();
        }
        return sprite;
    }
    
    private static void loadSpriteAt(final int index, final boolean build) throws Exception {
        GameView.sprites[index] = loadSprite(index, build, 0, -1);
    }
    
    private static void unloadSprite(final int index) {
        // Clearing the slot lets the sprite be collected unless another reference, such as a Level
        // sprite field, still holds it.
        GameView.sprites[index] = null;
    }
    
    // Runs one step of the common resource loading; returns true once all steps are done.
    private static boolean runLoadStep() throws Exception {
        // Collecting before every step keeps peak memory low, because most steps allocate large
        // images or arrays.
        System.gc();
        switch (GameView.loadStep) {
            case 1: {
                // Strings come from the pack chosen by resourceSet; the pack is closed again
                // within the same step.
                Launcher.openPack("/3" + ResourceNames.suffixes[GameView.resourceSet]);
                Launcher.loadStrings(0);
                Launcher.closePack();
                break;
            }
            case 3: {
                // The 240 by 320 buffer is created only when missing; unloadLevel clears it, so it
                // is created again on the next load.
                if (GameView.bufferImage == null) {
                    GameView.bufferImage = Image.createImage(240, 320);
                    GameView.bufferGraphics = GameView.bufferImage.getGraphics();
                }
                GameView.unitStats = new int[GameView.unitCount][9];
                GameView.unitData = new int[GameView.unitCount][];
                GameView.unitSpriteIds = new byte[GameView.unitCount];
                GameView.unitValues = new short[GameView.unitCount][6];
                GameView.unitExtra = new int[GameView.unitCount];
                // Pack "/7" stays open while step 4 repeats once per unit, and it is closed when
                // the loop ends.
                Launcher.openPack("/7");
                GameView.loadIndex = 0;
                break;
            }
            case 4: {
                if (GameView.loadIndex < GameView.unitCount) {
                    loadSpriteFrame(GameView.loadIndex);
                    // Decrementing here cancels the increment at the end, so step 4 runs again
                    // with the next loadIndex.
                    --GameView.loadStep;
                    ++GameView.loadIndex;
                    break;
                }
                Launcher.closePack();
                break;
            }
            case 5: {
                // Pack "/4" stays open for steps 6 to 8, and step 8 closes it.
                Launcher.openPack("/4");
                break;
            }
            case 6: {
                GameView.splashSprite = new Sprite();
                GameView.splashSprite = loadSprite(6, false, 0, -1);
                GameView.splashSprite.palette = 0;
                // The splash is drawn straight to the screen between beginFrame and endFrame, so
                // it is visible while the later steps load.
                beginFrame();
                GameView.splashSprite.draw(GameView.screenGraphics, 0, 120, 120, 0);
                endFrame();
                System.gc();
                break;
            }
            case 8: {
                // A single entry, entry 7 of the open pack, is kept in bytes[0]; unloadLevel
                // releases it.
                GameView.bytes = new byte[1][];
                for (int i = 0; i < 1; ++i) {
                    GameView.bytes[i] = Launcher.readEntry(7 + i);
                }
                final Image image = Image.createImage(GameView.bytes[0], 0, GameView.bytes[0].length);
                Launcher.closePack();
                break;
            }
            case 9: {
                // Pack "/5" stays open through step 25, which closes it, because steps 10 to 25
                // all read sprite entries from it.
                Launcher.openPack("/5");
                break;
            }
            case 10: {
                // The old UI sprite is cleared and collected before the new one is read, so both
                // are never held at once.
                GameView.uiSprites[0] = null;
                System.gc();
                loadUiSprite(0, 0);
                break;
            }
            case 11: {
                GameView.uiSprites[1] = null;
                System.gc();
                loadUiSprite(1, 1);
                break;
            }
            case 12: {
                GameView.uiSprites[2] = null;
                System.gc();
                loadUiSprite(2, 2);
                // Only palette 1 is built here, and the raw data is kept.
                GameView.uiSprites[2].buildImages(1, 0, -1, -1);
                break;
            }
            case 13: {
                loadUiSprite(3, 3);
                GameView.uiSprites[3].buildImages(0, 0, -1, -1);
                GameView.uiSprites[3].buildImages(1, 0, -1, -1);
                GameView.uiSprites[3].freeData();
                break;
            }
            case 14: {
                GameView.loadIndex = 0;
                // Sprite 9 is loaded for frames 8 to 21 without building images. There is no step
                // 15, so the reset of loadIndex carries over to step 16.
                GameView.sprites[9] = loadSprite(9, false, 8, 21);
                break;
            }
            case 16: {
                if (GameView.loadIndex < GameView.unitCount) {
                    // An id of -1 means the unit has no sprite of its own.
                    if (GameView.unitSpriteIds[GameView.loadIndex] != -1) {
                        loadSpriteAt(GameView.unitSpriteIds[GameView.loadIndex], false);
                    }
                    --GameView.loadStep;
                    ++GameView.loadIndex;
                    break;
                }
                GameView.loadIndex = 0;
                break;
            }
            case 17: {
                if (GameView.loadIndex < Layouts.count) {
                    // Layout sprites occupy slots starting at 19, one per Layouts entry.
                    loadSpriteAt(19 + GameView.loadIndex, false);
                    ++GameView.loadIndex;
                    --GameView.loadStep;
                    break;
                }
                GameView.loadIndex = 0;
                break;
            }
            case 18: {
                loadSpriteAt(20, true);
                break;
            }
            case 19: {
                loadSpriteAt(21, true);
                break;
            }
            case 20: {
                loadSpriteAt(22, true);
                loadSpriteAt(27, true);
                break;
            }
            case 21: {
                if (GameView.loadIndex < GameView.unitCount) {
                    // Column 2 of a unit's row names the sprite slot to load for that unit.
                    loadSpriteAt(GameView.unitTable[GameView.loadIndex][2], false);
                    ++GameView.loadIndex;
                    --GameView.loadStep;
                    break;
                }
                final byte unit = GameView.selection[0];
                // After all unit sprites are loaded, the selected unit's first colour is made
                // ready.
                ensureImageLoaded(unit, GameView.unitColors[unit][0]);
                GameView.loadIndex = 0;
                break;
            }
            case 22: {
                loadSpriteAt(23, true);
                break;
            }
            case 23: {
                loadSpriteAt(24, false);
                loadSpriteAt(25, true);
                break;
            }
            case 24: {
                loadSpriteAt(26, false);
                break;
            }
            case 25: {
                loadSpriteAt(28, true);
                Launcher.closePack();
                break;
            }
            case 31: {
                Launcher.openPack("/1");
                loadTables(5);
                byte block = 0;
                // Only the first nine group sizes are scanned for the largest.
                for (int j = 0; j < 9; ++j) {
                    if (block < GameView.groupSizes[j]) {
                        block = GameView.groupSizes[j];
                    }
                }
                // The work buffer must hold the largest of these counts. For example, groups of at
                // most 7, 12 units and 20 stages give 20 entries, and the floor is 9.
                final int max = Math.max(block, GameView.unitCount);
                final int max2 = Math.max(max, GameView.stageCount);
                final int size = Math.max(max2, 9);
                GameView.workLength = 0;
                GameView.workBuffer = new int[size];
                Launcher.closePack();
                break;
            }
            case 32: {
                GameView.stageEventBytes = new byte[GameView.stageCount][][];
                GameView.stageEvents = new int[GameView.stageCount][][];
                Launcher.openPack("/2");
                for (int k = 0; k < GameView.stageCount; ++k) {
                    // Column 0 of a stage row is the offset in pack "/2" where its event count and
                    // records begin.
                    Launcher.seek(GameView.stageTable[k][0]);
                    final int count = Launcher.readByte();
                    GameView.stageEventBytes[k] = new byte[count][32];
                    GameView.stageEvents[k] = new int[count][10];
                    for (int l = 0; l < count; ++l) {
                        // Each record is: a type byte into [0], three shorts into [6], [7] and
                        // [8], bytes into [1], [9] and [2], a short into [3], bytes into [4] and
                        // [5], then 32 raw bytes.
                        GameView.stageEvents[k][l][0] = Launcher.readByte();
                        GameView.stageEvents[k][l][6] = Launcher.readShort();
                        GameView.stageEvents[k][l][7] = Launcher.readShort();
                        GameView.stageEvents[k][l][8] = Launcher.readShort();
                        GameView.stageEvents[k][l][1] = Launcher.readByte();
                        GameView.stageEvents[k][l][9] = Launcher.readByte();
                        GameView.stageEvents[k][l][2] = Launcher.readByte();
                        GameView.stageEvents[k][l][3] = Launcher.readShort();
                        GameView.stageEvents[k][l][4] = Launcher.readByte();
                        GameView.stageEvents[k][l][5] = Launcher.readByte();
                        Launcher.readBytes(GameView.stageEventBytes[k][l], 0, 32);
                        // Two variable-length blocks follow and are skipped: a byte count of
                        // 5-byte items, then a short count of 2-byte items.
                        Launcher.skip(5 * Launcher.readByte());
                        final int skipCount = Launcher.readShort();
                        Launcher.skip(skipCount * 2);
                        // For event types 2 and 3, the three values read into [6] to [8] are
                        // multiplied by 1000.
                        if (GameView.stageEvents[k][l][0] == 3 || GameView.stageEvents[k][l][0] == 2) {
                            GameView.stageEvents[k][l][6] *= 1000;
                            GameView.stageEvents[k][l][7] *= 1000;
                            GameView.stageEvents[k][l][8] *= 1000;
                        }
                    }
                }
                Launcher.closePack();
                break;
            }
            case 33: {
                Launcher.openPack("/6");
                Launcher.loadSound(0);
                Launcher.loadSound(1);
                Launcher.loadSound(7);
                Launcher.loadSound(8);
                Launcher.closePack();
                break;
            }
            case 34: {
                // Sound 1 is started when state is 35, otherwise sound 0; both were loaded in step
                // 33.
                Launcher.playSound((GameView.state == 35) ? 1 : 0, 0);
                drawStatus();
                break;
            }
            case 37: {
                updateLevelProgress();
                break;
            }
            case 39: {
                // This returns before the increment, so loadStep stays at 39 and every later call
                // returns true until loadStep is reset.
                return true;
            }
        }
        ++GameView.loadStep;
        return false;
    }
    
    private static void unloadLevel() throws Exception {
        GameView.bufferImage = null;
        GameView.bufferGraphics = null;
        // The layout sprite of the chosen level is the only sprite slot kept. It is the same slot
        // that stage step 16 builds.
        final byte level = (GameView.selection[4] < 0) ? 0 : GameView.selection[4];
        final int kept = Layouts.table[level][1];
        for (int i = 0; i < 29; ++i) {
            if (i != kept) {
                unloadSprite(i);
            }
        }
        // These are the sounds that load step 33 loaded.
        Launcher.stopSound(0);
        Launcher.releaseSound(0);
        Launcher.unloadSound(0);
        Launcher.unloadSound(1);
        Launcher.unloadSound(7);
        Launcher.unloadSound(8);
        GameView.headerBytes = null;
        GameView.pathPoints = null;
        GameView.pathLengths = null;
        GameView.groupSizes = null;
        GameView.segments = null;
        GameView.segmentFlags = null;
        GameView.segmentData = null;
        GameView.unitStats = null;
        GameView.stageEventBytes = null;
        GameView.stageEvents = null;
        GameView.unitExtra = null;
        // The stage tables, event data and cached bytes released here are all reloaded by the
        // loaders before they are used again.
        Launcher.clearCache();
        if (GameView.bytes != null) {
            for (int j = 0; j < GameView.bytes.length; ++j) {
                GameView.bytes[j] = null;
            }
            GameView.bytes = null;
        }
        GameView.message = null;
    }
    
    // Runs one step of the stage loading; returns true once all steps are done.
    private static boolean runStateStep() throws Exception {
        System.gc();
        switch (GameView.loadStep) {
            case 1: {
                // Every flag starts false; steps 11 to 13 mark the sprite slots this stage needs.
                GameView.loadedFlags = new boolean[29];
                Launcher.openPack("/3" + ResourceNames.suffixes[GameView.resourceSet]);
                Launcher.loadStrings(1);
                GameView.slotEntries = new int[10][3];
                break;
            }
            case 2: {
                Launcher.openPack("/6");
                // The stage sound is loaded and started at once, so it plays during the rest of
                // the load.
                Launcher.loadSound(2 + GameView.selection[5]);
                Launcher.loadSound(5);
                Launcher.loadSound(6);
                Launcher.loadSound(7);
                Launcher.loadSound(8);
                Launcher.playSound(2 + GameView.selection[5], 0);
                // Per-slot arrays get 10 entries and per-point arrays get 11.
                GameView.slotValues = new int[10];
                GameView.pointX = new int[11];
                GameView.pointY = new int[11];
                GameView.pointZ = new int[11];
                GameView.slotTimes = new int[10];
                GameView.slotSpeeds = new int[10];
                GameView.slotOrder = new int[10];
                GameView.pointAngles = new int[11];
                GameView.slotScores = new int[10];
                GameView.pointFlags = new int[11];
                GameView.pointDistances = new int[11];
                GameView.slotIds = new short[10];
                GameView.slotUnits = new Level[10][10];
                GameView.slotCounts = new short[10];
                GameView.slotTargets = new Level[10][10];
                GameView.pointLeft = new int[11];
                GameView.pointRight = new int[11];
                GameView.pointWidths = new int[11];
                GameView.logo = Image.createImage(120, 100);
                break;
            }
            case 3: {
                // With the override, the stage comes from overrideStage and the second argument is
                // 0; otherwise both come from selection.
                if (GameView.stageOverride) {
                    loadLevel(GameView.stageTable[GameView.overrideStage][0], 0);
                }
                else {
                    loadLevel(GameView.stageTable[GameView.selection[1]][0], GameView.selection[2]);
                }
                break;
            }
            case 5: {
                Launcher.openPack("/4");
                GameView.farImage = Launcher.readImage(GameView.imageIds[0]);
                GameView.nearImage = Launcher.readImage(GameView.imageIds[1]);
                // pixelBuffer and imageIds serve only steps 5 to 8; step 8 drops both.
                GameView.pixelBuffer = new int[1024];
                GameView.backgrounds = new Image[2];
                GameView.tileImages = new Image[2][125];
                GameView.loadIndex = 0;
                break;
            }
            case 6: {
                // Runs twice, reading the backgrounds named by imageIds[2] and imageIds[3].
                GameView.backgrounds[GameView.loadIndex] = Launcher.readImage(GameView.imageIds[2 + GameView.loadIndex]);
                ++GameView.loadIndex;
                if (GameView.loadIndex < 2) {
                    --GameView.loadStep;
                    break;
                }
                GameView.loadIndex = 0;
                break;
            }
            case 7: {
                // Runs twice, for image sets 0 and 1; loadIndex is left at 2 until step 13 resets
                // it.
                loadStageImages(GameView.loadIndex++);
                if (GameView.loadIndex < 2) {
                    --GameView.loadStep;
                    break;
                }
                break;
            }
            case 8: {
                GameView.tileWidths = new short[125];
                for (int i = 0; i < 125; ++i) {
                    if (GameView.tileImages[0][i] != null) {
                        // Only set 0 is measured. For example, a 48-pixel tile with tileScale 2
                        // gives 24. A tileScale of 0 would throw.
                        GameView.tileWidths[i] = (short)(GameView.tileImages[0][i].getWidth() / GameView.tileScale);
                    }
                }
                GameView.imageIds = null;
                GameView.pixelBuffer = null;
                System.gc();
                break;
            }
            case 9: {
                // sheetImage is held only until step 17 hands it to sprite 10.
                GameView.sheetImage = Launcher.readImage(8);
                Launcher.closePack();
                break;
            }
            case 10: {
                updateTiles(false);
                break;
            }
            // Steps 11 to 13 flag the slots loaded in step 14. Slots 3, 4, 6, 7, 8, 10, 17, 18 and
            // 25 and the unit's slot are always flagged; slot 9 only for units with more than one
            // part; slots 5, 11 and 14 only outside modes 2 and 3.
            case 11: {
                markFlag(6);
                markFlag(8);
                markFlag(7);
                markFlag(10);
                break;
            }
            case 12: {
                markFlag(17);
                markFlag(25);
                markFlag(18);
                break;
            }
            case 13: {
                GameView.playerUnit = new Level(0);
                GameView.unitSpriteIndex = loadUnit(GameView.unitTable[GameView.selection[0]][0], GameView.playerUnit);
                markFlag(GameView.unitSpriteIndex);
                // Multi-part units also need sprite 9 for the extra part that step 18 merges.
                if (!GameView.playerUnit.singlePart) {
                    markFlag(9);
                }
                GameView.extraUnits = new Level[2];
                for (int j = 0; j < 2; ++j) {
                    GameView.extraUnits[j] = new Level(4);
                }
                // In modes 2 and 3, escortUnit, ghostUnit, rivalUnit and chaserUnit are not
                // assigned here, so they keep whatever they held before.
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    markFlag(5);
                    GameView.escortUnit = new Level(2);
                    (GameView.escortUnit.params = new short[12])[6] = 120;
                    GameView.escortUnit.params[9] = 200;
                }
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.ghostUnit = new Level(1);
                    GameView.ghostUnit.copyFrom(GameView.playerUnit);
                    // The ghost copies the player unit, then has params[9] halved.
                    GameView.ghostUnit.params[9] /= 2;
                }
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    // The rival loads unit row 1 and also has params[9] halved.
                    GameView.rivalUnit = new Level(3);
                    loadUnit(1, GameView.rivalUnit);
                    GameView.rivalUnit.params[9] /= 2;
                    markFlag(11);
                }
                GameView.trafficUnit = new Level(5);
                GameView.loadedFlags[4] = true;
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.chaserUnit = new Level(6);
                    (GameView.chaserUnit.params = new short[12])[6] = 200;
                    GameView.chaserUnit.params[9] = 200;
                    markFlag(14);
                }
                System.gc();
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    markFlag(14);
                }
                markFlag(3);
                GameView.loadIndex = 0;
                Launcher.openPack("/5");
                break;
            }
            case 14: {
                // Skips unflagged slots, then loads one flagged slot per call; the step repeats
                // until the scan passes slot 28.
                while (GameView.loadIndex < 29 && !GameView.loadedFlags[GameView.loadIndex]) {
                    ++GameView.loadIndex;
                }
                if (GameView.loadIndex < 29) {
                    loadSpriteAt(GameView.loadIndex, false);
                    ++GameView.loadIndex;
                    --GameView.loadStep;
                    break;
                }
                GameView.loadIndex = 0;
                Launcher.closePack();
                break;
            }
            case 15: {
                // Every opaque colour of this palette becomes semi-transparent.
                for (int k = 0; k < GameView.sprites[7].palettes[0].length; ++k) {
                    if ((GameView.sprites[7].palettes[0][k] & 0xFF000000) != 0x0) {
                        GameView.sprites[7].palettes[0][k] = 1711276032;
                    }
                }
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.sprites[11].buildImages(0, 0, -1, -1);
                    GameView.sprites[11].freeData();
                }
                GameView.sprites[6].buildImages(0, 0, -1, -1);
                GameView.sprites[6].freeData();
                GameView.sprites[8].buildImages(0, 0, -1, -1);
                GameView.sprites[8].freeData();
                // The palette edit above must come before this build, because the built images
                // take their colours from the palette.
                GameView.sprites[7].buildImages(0, 0, -1, -1);
                GameView.sprites[7].freeData();
                break;
            }
            case 16: {
                GameView.sprites[4].buildImages(0, 0, -1, -1);
                GameView.sprites[4].freeData();
                GameView.sprites[17].buildImages(0, 0, -1, -1);
                GameView.sprites[17].freeData();
                GameView.sprites[25].buildImages(0, 0, -1, -1);
                GameView.sprites[25].freeData();
                GameView.sprites[18].buildImages(0, 0, -1, -1);
                GameView.sprites[18].freeData();
                // This is the same layout slot that unloadLevel keeps, so its images are built
                // here.
                final byte level = (GameView.selection[4] < 0) ? 0 : GameView.selection[4];
                final int index = Layouts.table[level][1];
                GameView.sprites[index].buildImages(0, 0, -1, -1);
                GameView.sprites[index].freeData();
                break;
            }
            case 17: {
                // Sprite 10 takes over the sheet image, and the field is cleared so that only the
                // sprite holds it.
                GameView.sprites[10].setImage(GameView.sheetImage);
                GameView.sheetImage = null;
                System.gc();
                // uiSprites[3] is replaced by the stage's sprite 3, which gets the shared and
                // per-slot tables before both palettes are built.
                GameView.uiSprites[3] = GameView.sprites[3];
                GameView.uiSprites[3].sharedTable = GameView.sharedMap;
                GameView.uiSprites[3].localTable = GameView.spriteMaps[3];
                GameView.uiSprites[3].buildImages(0, 0, -1, -1);
                GameView.uiSprites[3].buildImages(1, 0, -1, -1);
                GameView.hudSprite = GameView.sprites[17];
                // The Level sprite fields set here must be assigned before any Level draws; later
                // steps may clear the sprites slots while these references remain.
                Level.unitSprite = GameView.sprites[GameView.unitSpriteIndex];
                Level.opponentSprite = GameView.sprites[11];
                Level.effectSprite = GameView.sprites[6];
                Level.detailSprite = GameView.sprites[8];
                Level.shadowSprite = GameView.sprites[7];
                Level.markerSprite = GameView.sprites[4];
                break;
            }
            case 18: {
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    // Pick a random colour that differs from the selected one.
                    int color;
                    // If the random colour matches the selected one, the next colour is taken,
                    // wrapping at colorCount. For example, with 4 colours and colour 3 selected,
                    // drawing 3 gives 0.
                    if ((color = Launcher.random(0, GameView.playerUnit.colorCount)) == GameView.unitColors[GameView.selection[0]][0]) {
                        color = (color + 1) % GameView.playerUnit.colorCount;
                    }
                    GameView.sprites[GameView.unitSpriteIndex].palette = color;
                    final Sprite sprite = GameView.sprites[GameView.unitSpriteIndex];
                    // Cached slot 0 holds the first frame of animation 2 in the random colour;
                    // slot 1 holds the first frame of animation 1.
                    final int firstFrame = sprite.animationFrame(2, 0);
                    cacheSprite(0, GameView.unitSpriteIndex, firstFrame);
                    final Sprite sprite2 = GameView.sprites[GameView.unitSpriteIndex];
                    final int secondFrame = sprite2.animationFrame(1, 0);
                    if (GameView.playerUnit.singlePart) {
                        cacheSprite(1, GameView.unitSpriteIndex, secondFrame);
                    }
                    else {
                        // Merge the extra part frame and the body frame into one cached image.
                        cacheSprite(1, 9, GameView.sprites[9].animationFrame(GameView.playerUnit.params[10], 0));
                        // The part frame is cached first and its pixels and geometry are copied
                        // out, so the body frame can reuse cache slot 1.
                        final int[] partPixels = GameView.imagePixels[1];
                        final byte partWidth = GameView.imageInfo[1][0];
                        final byte partHeight = GameView.imageInfo[1][1];
                        final byte partX = GameView.imageInfo[1][2];
                        final byte partY = GameView.imageInfo[1][3];
                        GameView.imagePixels[1] = null;
                        GameView.imageInfo[1] = null;
                        System.gc();
                        cacheSprite(1, GameView.unitSpriteIndex, secondFrame);
                        final int[] bodyPixels = GameView.imagePixels[1];
                        final byte bodyWidth = GameView.imageInfo[1][0];
                        final byte bodyHeight = GameView.imageInfo[1][1];
                        final byte bodyX = GameView.imageInfo[1][2];
                        final byte bodyY = GameView.imageInfo[1][3];
                        GameView.imagePixels[1] = null;
                        GameView.imageInfo[1] = null;
                        System.gc();
                        // The part's offset is taken relative to the body's offset. For example, a
                        // body at x -10 and a part at x 5 place the part at -5.
                        final int offsetX = partX + bodyX;
                        final int offsetY = partY + bodyY;
                        final int min = Math.min(bodyX, offsetX);
                        final int min2 = Math.min(bodyY, offsetY);
                        // The merged box spans both images. For a body at -10 that is 20 wide and
                        // a part at -5 that is 8 wide, it starts at -10 and is 20 wide.
                        final int mergedWidth = Math.max(bodyX + bodyWidth, offsetX + partWidth) - min;
                        final int mergedHeight = Math.max(bodyY + bodyHeight, offsetY + partHeight) - min2;
                        final int[] merged = new int[mergedWidth * mergedHeight];
                        // The part is copied first, so the opaque body pixels below are drawn over
                        // it.
                        for (int l = 0; l < partHeight; ++l) {
                            System.arraycopy(partPixels, l * partWidth, merged, (offsetY - min2 + l) * mergedWidth + (offsetX - min), partWidth);
                        }
                        for (int row = 0; row < bodyHeight; ++row) {
                            for (int column = 0; column < bodyWidth; ++column) {
                                // Only body pixels with a nonzero alpha are written, so the part
                                // shows through the body's transparent areas.
                                if ((bodyPixels[row * bodyWidth + column] & 0xFF000000) != 0x0) {
                                    merged[(bodyY - min2 + row) * mergedWidth + (bodyX - min + column)] = bodyPixels[row * bodyWidth + column];
                                }
                            }
                        }
                        // Width, height and offsets are stored as bytes, so the merged size must
                        // stay within the byte range.
                        GameView.imagePixels[1] = merged;
                        GameView.imageInfo[1] = new byte[4];
                        GameView.imageInfo[1][0] = (byte)mergedWidth;
                        GameView.imageInfo[1][1] = (byte)mergedHeight;
                        GameView.imageInfo[1][2] = (byte)min;
                        GameView.imageInfo[1][3] = (byte)min2;
                    }
                }
                // Single-part units skip step 19 through this extra increment.
                if (GameView.playerUnit.singlePart) {
                    ++GameView.loadStep;
                    break;
                }
                GameView.loadIndex = 0;
                break;
            }
            case 19: {
                final Sprite partSprite = GameView.sprites[9];
                final byte color = GameView.unitColors[GameView.selection[0]][1];
                short animation;
                // Runs twice: pass 0 uses the animation in params[10], and pass 1 the one in
                // params[11].
                if (GameView.loadIndex == 0) {
                    animation = GameView.playerUnit.params[10];
                }
                else {
                    animation = GameView.playerUnit.params[11];
                }
                // Only the modules used by frames of the animation are built, in the unit's second
                // colour.
                for (int i = 0; i < partSprite.animationLength(animation); ++i) {
                    final int frame = partSprite.animationFrame(animation, i);
                    for (int j = 0; j < partSprite.frameModuleCount(frame); ++j) {
                        final int module = partSprite.frameModule(frame, j);
                        partSprite.buildImages(color, module, module, -1);
                    }
                }
                ++GameView.loadIndex;
                if (GameView.loadIndex < 2) {
                    --GameView.loadStep;
                    break;
                }
                partSprite.freeData();
                partSprite.palette = color;
                Level.partSprite = partSprite;
                // The slot is cleared, but the sprite stays reachable through Level.partSprite.
                unloadSprite(9);
                break;
            }
            case 20: {
                cacheSprite(6, 10, 0);
                final Sprite sprite = GameView.sprites[GameView.unitSpriteIndex];
                final byte color = GameView.unitColors[GameView.selection[0]][0];
                // The unit sprite now takes the selected colour. The images cached in step 18 with
                // the random colour are already copied, so they keep it.
                sprite.palette = color;
                sprite.buildImages(color, 0, -1, -1);
                sprite.freeData();
                break;
            }
            case 22: {
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    cacheSprite(3, 5, 2);
                    cacheSprite(2, 5, 1);
                    // The escort sprite is dropped once its two frames are cached in slots 3 and
                    // 2.
                    unloadSprite(5);
                }
                System.gc();
                break;
            }
            case 23: {
                cacheSprite(5, 7, 1);
                updateTiles(true);
                break;
            }
            case 24: {
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    final Sprite sprite = GameView.sprites[14];
                    sprite.buildImages(0, 0, -1, -1);
                    sprite.freeData();
                    cacheSprite(4, 14, 0);
                    // Only module images 3 and 4 of the current palette are kept after frame 0 is
                    // cached in slot 4.
                    for (int i = 0; i < sprite.moduleCount; ++i) {
                        if (i < 3 || i > 4) {
                            sprite.moduleImages[sprite.palette][i] = null;
                        }
                    }
                    break;
                }
                break;
            }
            case 25: {
                // HUD frames 19, 18 and 17 of sprite 17 are cached into slots 7, 8 and 9.
                cacheSprite(7, 17, 19);
                cacheSprite(8, 17, 18);
                cacheSprite(9, 17, 17);
                // The player unit is scaled with speedTable once its sprites are ready.
                scaleUnit(GameView.playerUnit, GameView.speedTable);
                break;
            }
            case 26: {
                // The HUD is drawn into a 191 by 26 image that tracks a single value, with its
                // previous value and dirty flag.
                GameView.hudImage = Image.createImage(191, 26);
                GameView.hudGraphics = GameView.hudImage.getGraphics();
                GameView.hudValues = new int[1];
                GameView.hudOldValues = new int[1];
                GameView.hudDirty = new boolean[1];
                initHud();
                break;
            }
            case 27: {
                // The flags are needed only through step 14, so they are dropped before loading
                // ends.
                GameView.loadedFlags = null;
                break;
            }
            // Like the last load step, this returns before the increment, so later calls keep
            // returning true until loadStep is reset.
            case 28: {
                return true;
            }
        }
        ++GameView.loadStep;
        return false;
    }
}
