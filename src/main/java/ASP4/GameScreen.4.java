/*
 * Holds the whole game's state in static fields and builds menu and game resources step by step.
 * loadMenuStep and loadGameStep each do one slice of work per call, picked by loadStep, and return
 * true once the sequence is done. Steps that walk a list reuse loadIndex and undo their own
 * loadStep increment, so the same step runs again until the list is finished. unloadMenu frees
 * every menu sprite except the divert sprite, which step 16 of loadGameStep prepares, so it
 * belongs between the two sequences. renderTexture and blendColor are pixel helpers for drawing a
 * tinted, mirrored texture strip into an int buffer.
 */
package ASP4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    static final int[] keyCodes = {51, 52, 54, 55, 73, 56, 57, 58};
    static final int[][] levelTable;
    static final int[][] mapTable;
    static final int mapCount;
    static final int[][] characterTable;
    static final int characterCount;
    static Graphics screenGraphics;
    static byte[] scratchBytes;
    static byte[] saveBytes;
    static boolean active;
    static long frameTime;
    static int frameCount;
    private static long lastTime;
    static long startTime;
    static int gameState;
    static byte keyState;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean needsRepaint;
    static Graphics backGraphics;
    static Image backImage;
    static int language;
    static SpriteSheet splashSprite;
    static byte[][] imageData;
    static int[] intBuffer;
    // 0 character, 1 map, 2 spawn, 4 divert, 5 music
    static byte[] stageParams;
    static int gameMode;
    static int[] intValues;
    static String message;
    static int pageIndex;
    static boolean customMap;
    static int customMapIndex;
    static int[] levelIndexList;
    static int[] levelValueList;
    static byte[] layerCounts;
    static int[][] levelGrid;
    static byte[][] levelBytes;
    static byte[][][] levelLayers;
    static byte[] levelFlags;
    static int[] playerParams;
    static byte[][] variantTable;
    static int[][] characterStats;
    static int[][] characterExtras;
    static byte[] characterSprites;
    static short[][] characterBounds;
    static int[] counters;
    static byte counterIndex;
    /**
     * One 32-byte name per map entry, indexed by map and then entry, read in menu step 32.
     */
    static byte[][][] mapNames;
    /**
     * Ten ints per map entry, stored in the slot order fixed by menu step 32 rather than the order
     * they are read from the file.
     */
    static int[][][] mapEntries;
    static int[] characterValues;
    static int tickCount;
    static int stepCount;
    static int waitCount;
    static Image previewImage;
    /**
     * Sprite sheets indexed by resource id 0 to 28; loading and freeing both go through this
     * array.
     */
    static SpriteSheet[] sprites;
    static Image overlayImage;
    /**
     * Cached frame geometry per slot as read back in game step 18: [0] width, [1] height, [2] x
     * offset, [3] y offset, each held in a signed byte.
     */
    static byte[][] frameInfo;
    /**
     * Cached ARGB pixels per slot, row-major with the width from frameInfo.
     */
    static int[][] framePixels;
    static int menuValue;
    static Image hudImage;
    static Graphics hudGraphics;
    static int[] hudValues;
    static int[] hudTargets;
    static boolean[] hudDirty;
    static int hudState;
    static SpriteSheet[] layerSprites;
    static SpriteSheet overlaySprite;
    static short[] layerPalette;
    static short[][] layerPalettes;
    /**
     * Cursor into the loading switch; each call advances it by one unless a step returns true.
     */
    static int loadStep;
    /**
     * Inner counter for steps that repeat over a list; the step that sets up the list resets it to
     * 0.
     */
    static int loadIndex;
    static int[] fontImageIds;
    static int[] pixelBuffer;
    static Image[] fontImages;
    static Image charImage;
    static Image numberImage;
    static Image[][] glyphImages;
    static byte glyphScale;
    static short[] glyphWidths;
    static int[] waveTimes;
    static int[] laneX;
    static int[] laneY;
    static int[] laneSpeed;
    static int[] waveCounts;
    static int[] waveDelays;
    static int[] waveTypes;
    static int[] laneState;
    static int[] waveSizes;
    static int[] laneTimer;
    static int[] laneTarget;
    static short[] groupCounts;
    static Actor[][] groups;
    static short[] reserveCounts;
    static Actor[][] reserves;
    static int[] laneFrame;
    static int[] laneDir;
    static int[] laneFlags;
    static int playerSpriteId;
    static Actor player;
    static Actor ally;
    static Actor rival;
    static Actor pickup;
    static Actor playerShadow;
    static Actor guard;
    static Actor[] projectiles;
    /**
     * One flag per sprite id, set by markSprite during game loading and consumed in game step 14.
     */
    static boolean[] spriteNeeded;
    static int[][] scoreRows;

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
        spriteNeeded[id] = true;
    }

    /**
     * Loads a sheet from resource entry id in the currently open resource file, limited to frames
     * first..last. Passing -1 as last is how the callers ask for all frames. With prepareAll,
     * every palette is prepared and the sheet is finished at once; otherwise preparing is left to
     * later steps.
     */
    private static SpriteSheet createSprite(int id, boolean prepareAll, int first, int last) throws Exception {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(Resources.readEntry(id), 0, first, last);
        if (prepareAll) {
            // Preparing one pass per palette builds images for every color variant. This costs
            // memory in proportion to paletteCount.
            for (int palette = 0; palette < sheet.paletteCount; palette++) {
                sheet.prepare(palette, first, last, -1);
            }
            sheet.finish();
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
        switch (loadStep) {
            // Loads the menu texts for the current language from the file named by the language
            // suffix.
            case 1:
                {
                    Resources.open(new StringBuffer().append("/3").append(Lang.suffixes[language]).toString());
                    Resources.readTexts(0);
                    Resources.close();
                    break;
                }
            case 3:
                {
                    // The 240x320 back buffer is reused if it survived from earlier, and is only
                    // cleared by unloadMenu.
                    if (backImage == null) {
                        backImage = Image.createImage(240, 320);
                        backGraphics = backImage.getGraphics();
                    }
                    // Per-character arrays are sized by characterCount before step 4 fills them
                    // one character at a time from /7.
                    characterStats = new int[characterCount][9];
                    characterExtras = new int[characterCount][];
                    characterSprites = new byte[characterCount];
                    characterBounds = new short[characterCount][6];
                    characterValues = new int[characterCount];
                    Resources.open("/7");
                    loadIndex = 0;
                    break;
                }
            // Repeats once per character; the loadStep-- cancels the increment at the end, so the
            // next call comes back here with the next index.
            case 4:
                if (loadIndex < characterCount) {
                    try {
                        loadCharacter(loadIndex);
                    } catch (Exception ignored) {}
                    loadStep--;
                    loadIndex++;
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
                splashSprite = new SpriteSheet();
                splashSprite = createSprite(6, false, 0, -1);
                splashSprite.paletteIndex = 0;
                beginFrame();
                splashSprite.draw(screenGraphics, 0, 120, 120, 0);
                endFrame();
                System.gc();
                break;
            // Reads resource entry 7 into imageData from the still open /4, then closes it.
            case 8:
                {
                    imageData = new byte[1][];
                    for (int i = 0; i < 1; i++) {
                        imageData[0] = Resources.readEntry(7);
                    }
                    Image.createImage(imageData[0], 0, imageData[0].length);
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
                layerSprites[0] = null;
                System.gc();
                loadLayer(0, 0);
                break;
            case 11:
                layerSprites[1] = null;
                System.gc();
                loadLayer(1, 1);
                break;
            case 12:
                layerSprites[2] = null;
                System.gc();
                loadLayer(2, 2);
                // Layer 2 gets its palette 1 prepared here.
                layerSprites[2].prepare(1, 0, -1, -1);
                break;
            // Layer 3 has both palettes prepared and is then finished.
            case 13:
                loadLayer(3, 3);
                layerSprites[3].prepare(0, 0, -1, -1);
                layerSprites[3].prepare(1, 0, -1, -1);
                layerSprites[3].finish();
                break;
            // Only frames 8 to 21 of sheet 9 are loaded and none are prepared. loadIndex is reset
            // for the character loop in step 16. Step 15 does nothing.
            case 14:
                loadIndex = 0;
                sprites[9] = createSprite(9, false, 8, 21);
                break;
            case 16:
                if (loadIndex < characterCount) {
                    // A character sprite value of -1 means that character has no sheet of its own
                    // here.
                    if (characterSprites[loadIndex] != -1) {
                        loadSprite(characterSprites[loadIndex], false);
                    }
                    loadStep--;
                    loadIndex++;
                    break;
                }
                loadIndex = 0;
                break;
            case 17:
                // Loads Config.extraSpriteCount sheets with consecutive ids starting at 19.
                if (loadIndex < Config.extraSpriteCount) {
                    loadSprite(19 + loadIndex, false);
                    loadIndex++;
                    loadStep--;
                    break;
                }
                loadIndex = 0;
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
                    if (loadIndex < characterCount) {
                        loadSprite(characterTable[loadIndex][2], false);
                        loadIndex++;
                        loadStep--;
                        break;
                    }
                    byte character;
                    // The selected character comes from stageParams[0] and its default variant
                    // from column 0 of variantTable.
                    selectVariant(character = stageParams[0], variantTable[character][0]);
                    loadIndex = 0;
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
                    readSection(5);
                    byte maxLayers = 0;
                    for (int i = 0; i < 9; i++) {
                        if (maxLayers < layerCounts[i]) {
                            maxLayers = layerCounts[i];
                        }
                    }
                    int withCharacters;
                    int withMaps;
                    // Example: maxLayers 4, characterCount 6 and mapCount 3 give
                    // max(max(max(4,6),3),9) = 9.
                    int size = Math.max(withMaps = Math.max(withCharacters = Math.max(maxLayers, characterCount), mapCount), 9);
                    counterIndex = 0;
                    counters = new int[size];
                    Resources.close();
                    break;
                }
            case 32:
                {
                    // For each map, seeks to the offset in column 0 of mapTable, reads an entry
                    // count byte, then reads that many fixed-layout records.
                    mapNames = new byte[mapCount][][];
                    mapEntries = new int[mapCount][][];
                    Resources.open("/2");
                    for (int map = 0; map < mapCount; map++) {
                        Resources.seek(mapTable[map][0]);
                        int entryCount = Resources.readUnsignedByte();
                        mapNames[map] = new byte[entryCount][32];
                        mapEntries[map] = new int[entryCount][10];
                        for (int entry = 0; entry < entryCount; entry++) {
                            mapEntries[map][entry][0] = Resources.readUnsignedByte();
                            mapEntries[map][entry][6] = Resources.readShort();
                            mapEntries[map][entry][7] = Resources.readShort();
                            mapEntries[map][entry][8] = Resources.readShort();
                            mapEntries[map][entry][1] = Resources.readUnsignedByte();
                            mapEntries[map][entry][9] = Resources.readUnsignedByte();
                            mapEntries[map][entry][2] = Resources.readUnsignedByte();
                            mapEntries[map][entry][3] = Resources.readShort();
                            mapEntries[map][entry][4] = Resources.readUnsignedByte();
                            mapEntries[map][entry][5] = Resources.readUnsignedByte();
                            // Each name is a fixed 32-byte field, copied without interpretation.
                            Resources.read(mapNames[map][entry], 0, 32);
                            // Skips a block of 5-byte records and then a block of 2-byte values;
                            // their counts are read first so the stream lands on the next entry.
                            Resources.skip(5 * Resources.readUnsignedByte());
                            int pairCount;
                            Resources.skip((pairCount = Resources.readShort()) * 2);
                            // For entries of type 2 or 3, the three shorts in slots 6 to 8 are
                            // scaled by 1000. Example: 12 becomes 12000. The int slots hold values
                            // far beyond a short.
                            if (mapEntries[map][entry][0] == 3 || mapEntries[map][entry][0] == 2) {
                                mapEntries[map][entry][6] *= 1000;
                                mapEntries[map][entry][7] *= 1000;
                                mapEntries[map][entry][8] *= 1000;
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
                if (gameState == 35) {
                    Resources.playSound(1, 0);
                } else {
                    Resources.playSound(0, 0);
                }
                startMenu();
                break;
            case 37:
                showMenu();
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
        loadStep++;
        return false;
    }

    /**
     * Drops the menu back buffer, sprites, sounds, level data and texts so the game load starts
     * with free memory.
     */
    private static void unloadMenu() throws Exception {
        backImage = null;
        backGraphics = null;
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
        Resources.stop(0);
        Resources.deallocate(0);
        Resources.freeSound(0);
        Resources.freeSound(1);
        Resources.freeSound(7);
        Resources.freeSound(8);
        levelFlags = null;
        levelIndexList = null;
        levelValueList = null;
        layerCounts = null;
        levelGrid = null;
        levelBytes = null;
        levelLayers = null;
        characterStats = null;
        mapNames = null;
        mapEntries = null;
        characterValues = null;
        Resources.clearCache();
        if (imageData != null) {
            for (int i = 0; i < imageData.length; i++) {
                imageData[i] = null;
            }
            imageData = null;
        }
        message = null;
    }

    // Runs one step of the game loading sequence; returns true when all steps are done.
    private static boolean loadGameStep() throws Exception {
        System.gc();
        switch (loadStep) {
            case 1:
                {
                    // Marks are collected in steps 11 to 13 and cleared in step 27.
                    spriteNeeded = new boolean[29];
                    Resources.open(new StringBuffer().append("/3").append(Lang.suffixes[language]).toString());
                    Resources.readTexts(1);
                    scoreRows = new int[10][3];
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
                    Resources.playSound(2 + stageParams[5], 0);
                    // Wave arrays have 10 entries and lane arrays 11; groups and reserves hold up
                    // to 10 actors in each of 10 rows.
                    waveTimes = new int[10];
                    laneX = new int[11];
                    laneY = new int[11];
                    laneSpeed = new int[11];
                    waveCounts = new int[10];
                    waveDelays = new int[10];
                    waveTypes = new int[10];
                    laneState = new int[11];
                    waveSizes = new int[10];
                    laneTimer = new int[11];
                    laneTarget = new int[11];
                    groupCounts = new short[10];
                    groups = new Actor[10][10];
                    reserveCounts = new short[10];
                    reserves = new Actor[10][10];
                    laneFrame = new int[11];
                    laneDir = new int[11];
                    laneFlags = new int[11];
                    previewImage = Image.createImage(120, 100);
                    break;
                }
            case 3:
                // A custom map always starts from spawn 0; otherwise the selected map and spawn
                // come from stageParams[1] and stageParams[2].
                if (customMap) {
                    loadMap(mapTable[customMapIndex][0], 0);
                    break;
                }
                loadMap(mapTable[stageParams[1]][0], stageParams[2]);
                break;
            case 5:
                {
                    Resources.open("/4");
                    // Reads the first two font image ids from /4, which stays open until step 9.
                    // The ids are released in step 8, so steps 5 to 7 must run first.
                    charImage = Resources.readImage(fontImageIds[0]);
                    numberImage = Resources.readImage(fontImageIds[1]);
                    // 1024-int work buffer for glyph building, freed again in step 8.
                    pixelBuffer = new int[1024];
                    fontImages = new Image[2];
                    glyphImages = new Image[2][125];
                    loadIndex = 0;
                    break;
                }
            case 6:
                // Reads the two font images whose ids follow the first two, repeating this step
                // once.
                fontImages[loadIndex] = Resources.readImage(fontImageIds[2 + loadIndex]);
                loadIndex++;
                if (loadIndex < 2) {
                    loadStep--;
                    break;
                }
                loadIndex = 0;
                break;
            case 7:
                // Builds glyph set 0 and then set 1; loadIndex is left at 2 and is next reset in
                // step 13.
                buildGlyphs(loadIndex++);
                if (loadIndex < 2) {
                    loadStep--;
                }
                break;
            case 8:
                // Glyph widths come from set 0, divided by glyphScale. Example: a 24-pixel image
                // at scale 2 gives 12. Missing glyphs keep width 0.
                glyphWidths = new short[125];
                for (int i = 0; i < 125; i++) {
                    if (glyphImages[0][i] != null) {
                        glyphWidths[i] = (short) (glyphImages[0][i].getWidth() / glyphScale);
                    }
                }
                fontImageIds = null;
                pixelBuffer = null;
                System.gc();
                break;
            case 9:
                // The overlay image is held until step 17 hands it to sheet 10 and drops this
                // reference.
                overlayImage = Resources.readImage(8);
                Resources.close();
                break;
            case 10:
                // The HUD is set up twice, without the flag here and with it in step 23 once more
                // frames are cached.
                setupHud(false);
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
                    playerSpriteId = initActor(characterTable[stageParams[0]][0], player);
                    markSprite(playerSpriteId);
                    // A player without a full-body sheet also needs head sheet 9, which steps 18
                    // and 19 merge and prepare.
                    if (!player.fullBody) {
                        markSprite(9);
                    }
                    projectiles = new Actor[2];
                    for (int i = 0; i < 2; i++) {
                        projectiles[i] = new Actor(4);
                    }
                    // Game modes 2 and 3 have no ally, shadow, rival or guard, so their sheets are
                    // never marked. Every later step that touches them repeats this mode test.
                    if (gameMode != 2 && gameMode != 3) {
                        markSprite(5);
                        ally = new Actor(2);
                        ally.attrs = new short[12];
                        ally.attrs[6] = 120;
                        ally.attrs[9] = 200;
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        int unused = 0;
                        playerShadow = new Actor(1);
                        // The shadow copies the player and halves attrs[9]; copyFrom runs before
                        // the halving so the halved value is the one kept.
                        playerShadow.copyFrom(player);
                        playerShadow.attrs[9] /= 2;
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        // The rival gets attrs[9] halved after initActor.
                        rival = new Actor(3);
                        initActor(1, rival);
                        rival.attrs[9] /= 2;
                        markSprite(11);
                    }
                    pickup = new Actor(5);
                    markSprite(4);
                    if (gameMode != 2 && gameMode != 3) {
                        guard = new Actor(6);
                        guard.attrs = new short[12];
                        guard.attrs[6] = 200;
                        guard.attrs[9] = 200;
                        markSprite(14);
                    }
                    System.gc();
                    if (gameMode != 2 && gameMode != 3) {
                        markSprite(14);
                    }
                    markSprite(3);
                    loadIndex = 0;
                    Resources.open("/5");
                    break;
                }
            case 14:
                // Skips unmarked ids, then loads one marked sheet per call. Example with marks {3,
                // 4, 6}: the first call loads 3, then 4, then 6, and the next call finds none and
                // closes /5.
                while (loadIndex < 29 && !spriteNeeded[loadIndex]) {
                    loadIndex++;
                }
                if (loadIndex < 29) {
                    loadSprite(loadIndex, false);
                    loadIndex++;
                    loadStep--;
                    break;
                }
                loadIndex = 0;
                Resources.close();
                break;
            case 15:
                // make every visible pixel of the shadow sprite translucent black
                for (int i = 0; i < sprites[7].pixels[0].length; i++) {
                    // A pixel counts as visible when any alpha bit is set. The recoloring happens
                    // before sheet 7 is prepared below, so the prepared images pick up the new
                    // color.
                    if ((sprites[7].pixels[0][i] & ~0xffffff) != 0) {
                        sprites[7].pixels[0][i] = 1711276032;
                    }
                }
                // Sheet 11 is only loaded outside modes 2 and 3, so it is only prepared there.
                if (gameMode != 2 && gameMode != 3) {
                    sprites[11].prepare(0, 0, -1, -1);
                    sprites[11].finish();
                }
                sprites[6].prepare(0, 0, -1, -1);
                sprites[6].finish();
                sprites[8].prepare(0, 0, -1, -1);
                sprites[8].finish();
                sprites[7].prepare(0, 0, -1, -1);
                sprites[7].finish();
                break;
            case 16:
                {
                    sprites[4].prepare(0, 0, -1, -1);
                    sprites[4].finish();
                    sprites[17].prepare(0, 0, -1, -1);
                    sprites[17].finish();
                    sprites[25].prepare(0, 0, -1, -1);
                    sprites[25].finish();
                    sprites[18].prepare(0, 0, -1, -1);
                    sprites[18].finish();
                    // Uses the same clamp and table lookup as unloadMenu, so the sheet prepared
                    // here is the one that was kept.
                    byte divert = stageParams[4] < 0 ? (byte) 0 : stageParams[4];
                    int divertSprite = Config.divertTable[divert][1];
                    sprites[divertSprite].prepare(0, 0, -1, -1);
                    sprites[divertSprite].finish();
                    break;
                }
            case 17:
                // Sheet 10 takes the overlay image directly instead of decoded frames.
                sprites[10].setImage(overlayImage);
                overlayImage = null;
                System.gc();
                // Layer 3 switches to sheet 3 and receives its palette animation tables before
                // both palettes are prepared.
                layerSprites[3] = sprites[3];
                layerSprites[3].animTable = layerPalette;
                layerSprites[3].animOffsets = layerPalettes[3];
                layerSprites[3].prepare(0, 0, -1, -1);
                layerSprites[3].prepare(1, 0, -1, -1);
                overlaySprite = sprites[17];
                // Actor draws through these shared static references. In modes 2 and 3,
                // rivalSprite is taken from an empty slot.
                Actor.playerSprite = sprites[playerSpriteId];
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
                    if ((rivalVariant = Resources.random(0, player.variantCount)) == variantTable[stageParams[0]][0]) {
                        rivalVariant = (rivalVariant + 1) % player.variantCount;
                    }
                    // The player's sheet is temporarily switched to the rival's palette so the
                    // cached frames come out in rival colors; step 20 sets it back.
                    sprites[playerSpriteId].paletteIndex = rivalVariant;
                    SpriteSheet body = sprites[playerSpriteId];
                    if (player.fullBody) {}
                    // Slot 0 caches the first frame of animation 2 and slot 1 the first frame of
                    // animation 1.
                    int firstFrame = body.frameOf(2, 0);
                    cacheFrame(0, playerSpriteId, firstFrame);
                    SpriteSheet bodyAgain = sprites[playerSpriteId];
                    if (player.fullBody) {}
                    int secondFrame = bodyAgain.frameOf(1, 0);
                    if (player.fullBody) {
                        cacheFrame(1, playerSpriteId, secondFrame);
                    } else {
                        // merge the separate head sprite onto the body frame
                        cacheFrame(1, 9, sprites[9].frameOf(player.attrs[10], 0));
                        // The head frame is cached into slot 1, copied out, and the slot cleared,
                        // so the same slot can receive the body frame next.
                        int[] headPixels = framePixels[1];
                        byte headWidth = frameInfo[1][0];
                        byte headHeight = frameInfo[1][1];
                        byte headOffsetX = frameInfo[1][2];
                        byte headOffsetY = frameInfo[1][3];
                        framePixels[1] = null;
                        frameInfo[1] = null;
                        System.gc();
                        cacheFrame(1, playerSpriteId, secondFrame);
                        int[] bodyPixels = framePixels[1];
                        byte bodyWidth = frameInfo[1][0];
                        byte bodyHeight = frameInfo[1][1];
                        byte bodyOffsetX = frameInfo[1][2];
                        byte bodyOffsetY = frameInfo[1][3];
                        framePixels[1] = null;
                        frameInfo[1] = null;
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
                        framePixels[1] = merged;
                        frameInfo[1] = new byte[4];
                        frameInfo[1][0] = (byte) width;
                        frameInfo[1][1] = (byte) height;
                        frameInfo[1][2] = (byte) left;
                        frameInfo[1][3] = (byte) top;
                    }
                }
                // A full-body player has no head sheet to prepare, so the extra increment skips
                // step 19.
                if (player.fullBody) {
                    loadStep++;
                    break;
                }
                loadIndex = 0;
                break;
            case 19:
                {
                    // Prepares only the parts used by the two head animations in attrs[10] and
                    // attrs[11], one animation per pass, in the head variant from column 1 of
                    // variantTable.
                    SpriteSheet head = sprites[9];
                    byte variant = variantTable[stageParams[0]][1];
                    short anim;
                    if (loadIndex == 0) {
                        anim = player.attrs[10];
                    } else {
                        anim = player.attrs[11];
                    }
                    for (int i = 0; i < head.frameCount(anim); i++) {
                        int frame = head.frameOf(anim, i);
                        for (int part = 0; part < head.partCount(frame); part++) {
                            int partFrame = head.partOf(frame, part);
                            head.prepare(variant, partFrame, partFrame, -1);
                        }
                    }
                    loadIndex++;
                    if (loadIndex < 2) {
                        loadStep--;
                        break;
                    }
                    // After both passes the sheet is finished and handed to Actor.headSprite.
                    // Clearing the sprites slot leaves that reference as the only one.
                    head.finish();
                    head.paletteIndex = variant;
                    Actor.headSprite = head;
                    freeSprite(9);
                    break;
                }
            case 20:
                {
                    // Slot 6 caches frame 0 of sheet 10, which now holds the overlay image.
                    cacheFrame(6, 10, 0);
                    SpriteSheet body = sprites[playerSpriteId];
                    // Restores the player's own default variant after step 18 borrowed the palette
                    // for the rival. Step 21 does nothing.
                    byte variant = variantTable[stageParams[0]][0];
                    body.paletteIndex = variant;
                    body.prepare(variant, 0, -1, -1);
                    body.finish();
                    break;
                }
            case 22:
                if (gameMode != 2 && gameMode != 3) {
                    // Slots 3 and 2 keep two frames of sheet 5, after which the sheet is freed and
                    // only the cached frames remain.
                    cacheFrame(3, 5, 2);
                    cacheFrame(2, 5, 1);
                    freeSprite(5);
                }
                System.gc();
                break;
            case 23:
                // Slot 5 caches frame 1 of sheet 7, which step 15 recolored to translucent black
                // before preparing it.
                cacheFrame(5, 7, 1);
                setupHud(true);
                break;
            case 24:
                if (gameMode != 2 && gameMode != 3) {
                    // After caching slot 4, the guard sheet keeps images only at indices 3 and 4
                    // for its current palette; all other images are dropped.
                    SpriteSheet guardSheet;
                    (guardSheet = sprites[14]).prepare(0, 0, -1, -1);
                    guardSheet.finish();
                    cacheFrame(4, 14, 0);
                    for (int i = 0; i < guardSheet.frameTotal; i++) {
                        if (i < 3 || i > 4) {
                            guardSheet.images[guardSheet.paletteIndex][i] = null;
                        }
                    }
                }
                break;
            case 25:
                // Slots 7, 8 and 9 take frames 19, 18 and 17 of sheet 17, in that order.
                cacheFrame(7, 17, 19);
                cacheFrame(8, 17, 18);
                cacheFrame(9, 17, 17);
                // playerParams are applied after all of the player's sheets and frames are ready.
                applyParams(player, playerParams);
                break;
            case 26:
                // The HUD buffer is 191x26, and its value, target and dirty arrays hold one entry
                // each. startGame runs only after every earlier step has finished.
                hudImage = Image.createImage(191, 26);
                hudGraphics = hudImage.getGraphics();
                hudValues = new int[1];
                hudTargets = new int[1];
                hudDirty = new boolean[1];
                startGame();
                break;
            case 27:
                // Drops the marks once loading no longer needs them; the next step returns true.
                spriteNeeded = null;
                break;
            case 28:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }
}
