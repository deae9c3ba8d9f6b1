/*
 * Game state lives almost entirely in static fields of one canvas class, and this code builds and
 * tears that state down and keeps the menu navigation stack. advanceState runs a loading sequence
 * one step per call, driven by delayTicks, while paintState draws a progress bar from the same
 * counter. Those steps open archives, then fill the level tables, sound players and the sprites
 * array in a fixed order, since later loads read enemyData. clearLevelData and the unload methods
 * null array slots, and loadSprite only fills empty slots. pushScreen, popScreen and setScreen
 * keep parallel history arrays indexed by historyDepth.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int phase2 = 0;
    static boolean paused = false;
    /**
     * Filled by loadLevelTables with three bytes from each gridK row, sorted ascending.
     */
    static byte[] buffer;
    static int activeSprite;
    static int comboCount3;
    static int coinCount;
    static Car[] players;
    static SpriteSet[] sprites;
    static int cameraX;
    static Vehicle[] balls;
    static Vehicle[] effects;
    static int ballCount;
    static int effectCount;
    static Image lockImage;
    static Graphics screenGraphics;
    static int cachedRows;
    static int dirtyFlags;
    static int columnCount;
    static int dirtyFlags2;
    static short[] charWidths;
    static int bossPhase;
    static long elapsedMillis;
    static short activeLayer;
    static Actor[] buttons;
    static int particleCount;

    static int lives2;
    static int alertLevel;
    static int mapWidth;
    static int mapHeight;
    static int cameraY;
    static int maxY;
    static int entityGroup;
    static int comboTimer;
    static int countdown;
    static int animStep;
    static int animFrame;
    static int enemyCount2;

    static int effectGroupCount;
    static Actor[] enemyGroup;
    static Actor[] bulletGroup;
    static Actor[] decals;
    static Actor[] itemPool;

    static String[] labels;
    static int[] labelX;
    static int[] colOffsets2;
    static int[] labelWidth;
    static int[] heights;
    static int[] labelPadding;
    static Actor[] hudItems;
    static int overlayCount;
    static int blinkCounter;

    static int screenId;
    static int difficulty3;
    /**
     * Step counter of the loading sequence: advanceState raises it by one per call and stops it at
     * 15, and paintState skips the bar while it is negative.
     */
    static int delayTicks;
    /**
     * Selects the extra work in steps 11 and 14 of advanceState and the state entered at step 15,
     * after which it is set to 2.
     */
    static int menuMode;
    static int cutsceneFrame;
    static int[][] charData;
    static int[][] gridB;
    static int[][] variantData;
    static int[][] enemyData;
    static int[][] levelData;
    static int[][] gridE;
    static int[][] gridG;
    static int[][] doorData;
    static int[][] gridI;
    static int[][] dialogData;
    static int[][] gridK;
    static int[] mainMenu;
    static int[] bufferA;
    static int[] lookupI;
    static int[] lookupN;
    static int cursorRow;
    static int dragTarget;
    static int[] currentMenu;
    static int counterA;
    static boolean flagR;
    /**
     * screenHistory, savedScreens and savedFlags are parallel stacks indexed by historyDepth,
     * which is -1 when empty.
     */
    static int[] screenHistory;
    static int[][] savedScreens;
    static int[] savedFlags;
    static int historyDepth;
    static boolean adShown;
    static Image iconImage;
    static Image logoImage;
    
    /**
     * Drops every level object so the garbage collector can reclaim it, then zeroes the matching
     * counts. Each array is cleared only up to its own count field: enemyGroup up to countdown,
     * decals up to enemyCount2, itemPool up to effectGroupCount. The players and bulletGroup loops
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
            for (i = 0; i < countdown; ++i) {
                enemyGroup[i] = null;
            }
            enemyGroup = null;
        }
        countdown = 0;
        if (bulletGroup != null) {
            for (i = 0; i < 150; ++i) {
                bulletGroup[i] = null;
            }
            bulletGroup = null;
        }
        animFrame = 0;
        clearWarnings();
        if (decals != null) {
            for (i = 0; i < enemyCount2; ++i) {
                decals[i] = null;
            }
            decals = null;
        }
        if (itemPool != null) {
            for (i = 0; i < effectGroupCount; ++i) {
                itemPool[i] = null;
            }
            itemPool = null;
            // The label tables and Actor.sharedData are released only when itemPool was set, so
            // they are expected to be built together with it.
            Actor.sharedData = null;
            labels = null;
            labelX = null;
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
        enemyCount2 = 0;
        effectGroupCount = 0;
        overlayCount = 0;
        buttons = null;
        particleCount = 0;
        Car.cacheA = null;
        Car.cacheB = null;
    }
    
    /**
     * Opens the archive that the two loadSprite calls read entries 0 and 2 from. If creating
     * iconImage throws, it stays null and the error is ignored, so the next pass of loading step 7
     * tries again.
     */
    private static void loadMenuImages() {
        loadResource("/sm1", true);
        lockImage = null;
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
        byte[] data = readResourceEntry(1);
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
        charData = new int[counts[2][0]][counts[2][1]];
        gridB = new int[counts[3][0]][counts[3][1]];
        variantData = new int[counts[5][0]][counts[5][1]];
        enemyData = new int[counts[6][0]][counts[6][1]];
        levelData = new int[counts[7][0]][counts[7][1]];
        gridE = new int[counts[9][0]][counts[9][1]];
        gridI = new int[counts[12][0]][counts[12][1]];
        dialogData = new int[counts[13][0]][counts[13][1]];
        gridK = new int[counts[14][0]][counts[14][1]];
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
                        charData[counts[2][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        gridB[counts[3][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        variantData[counts[5][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        enemyData[counts[6][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        levelData[counts[7][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                        ++idx;
                    }
                    target = counts;
                    idx = 7;
                    break;
                }
                case 9: {
                    gridE[counts[9][0]][0] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                    gridE[counts[9][0]][1] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
                    len = (data[readPos++] & 0xFF);
                    idx = 2;
                    while (idx < len) {
                        gridE[counts[9][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        gridG[counts[10][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        doorData[counts[11][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        gridI[counts[12][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        dialogData[counts[13][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
                        gridK[counts[14][0]][idx] = (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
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
        // Each gridK row must have at least nine columns. i/3 selects the row and i%3 one of
        // columns 6 to 8, so i = 4 reads gridK[1][7]. Values are narrowed to a byte.
        buffer = new byte[gridK.length * 3];
        int i = 0;
        while (i < buffer.length) {
            buffer[i] = (byte) gridK[i / 3][6 + i % 3];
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
     * is shifted by enemyData[difficulty3][11], so loadLevelTables must already have run. A
     * negative id selects 1 as the third argument of loadSound and any other id selects 2.
     */
    private static void playSoundGroup(int soundType) {
        loadResource("/snd", true);
        for (int i = 0; i < SoundIds.groups[soundType].length; i++) {
            final int soundId = soundType == 2
                ? SoundIds.groups[soundType][i] + enemyData[difficulty3][11]
                : SoundIds.groups[soundType][i];
            byte[] data = readResourceEntry(soundId);

            SoundManager.loadSound(data, soundId, soundId < 0 ? 1 : 2, SoundManager.mediaEnabled);
            System.gc();
        }
        releaseResource();
    }
    
    /**
     * One loading step per call. Because delayTicks stays at 15, step 15 repeats on every call
     * until setGameState moves to another state. A counter of -1 reaches step 0, which does
     * nothing. Steps 4, 6, 12 and 13 only advance the bar.
     */
    private void advanceState() {
        if (delayTicks != 15) {
            ++delayTicks;
        }
        switch (delayTicks) {
            case 0: {
                return;
            }
            case 1: {
                bufferA = new int[102];
                bufferA[100] = 56;
                bufferA[101] = 53;
                resetLives();
                playTrack((menuMode == 1) ? 8 : 10);
                System.gc();
                return;
            }
            case 2: {
                logoImage = null;
                playSoundGroup(0);
                playSoundGroup(1);
                // The level tables must be loaded here, before step 14 loads group 2 sounds and
                // before any loadSprite call for id 10 or 63, because both read enemyData.
                loadResource("/l", true);
                loadLevelTables();
                loadResource("/sm", true);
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
                loadResource("/sm", true);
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
                releaseResource();
                return;
            }
            case 11: {
                // A failed load leaves lockImage null, and the step is not retried, since the
                // counter moves on.
                if (lockImage == null && menuMode == 0) {
                    try {
                        lockImage = Image.createImage("/BLB2/sp");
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
                        resetGame();
                        setGameState(26);
                        break;
                    }
                    case 2: {
                        flagR = true;
                        applyLayout(mainMenu, 1);
                        // When paused, builds the HUD array and sprite 62 before entering state 3,
                        // with every frame of sprite 62 set the same way loadSprite sets
                        // single-row sprites.
                        if (paused) {
                            hudItems = new Actor[10];
                            loadResource("/si", true);
                            loadSprite(62, 15);
                            sprites[62].setFrame(0, 0, -1, -1);
                            releaseResource();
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
     * Clears the screen, then draws the bar with total 14. For example, delayTicks 7 gives
     * 220*7/14 = 110 pixels.
     */
    private static void paintState(Graphics g) {
        g.setColor(132387);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        if (delayTicks < 0) {
            return;
        }
        drawLoadingBar(g, delayTicks, 14);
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
     * null the slot. Entry resource is read from the archive most recently opened by loadResource.
     */
    private static void loadSprite(int id, int resource) {
        if (sprites[id] == null) {
            sprites[id] = new SpriteSet();
            sprites[id].load(readResourceEntry(resource), 0);
            // Sprites whose frames are set up right after loading
            final boolean singleRow = (id == 75 || id == 62 || id == 17 || id == 6 || id == 5 ||
                    id == 63 || id == 19 || id == 44 || id == 54 || id == 109 ||
                    id == 46 || id == 10);
            if (singleRow) {
                if (id == 63 || id == 10) {
                    // Variant taken from enemyData[difficulty3][4]
                    if (id == 10) {
                        // On screens 0, 1, 26 and 3, sprite 10 uses variant 8 rather than the
                        // difficulty's.
                        if (screenId == 0 || screenId == 1 || screenId == 26 || screenId == 3) {
                            sprites[id].setVariant(8);
                        } else {
                            sprites[id].setVariant(enemyData[difficulty3][4]);
                        }
                    } else {
                        sprites[id].setVariant(enemyData[difficulty3][4]);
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
        screenHistory[++historyDepth] = screenId;
        savedScreens[historyDepth] = currentMenu;
        savedFlags[historyDepth] = counterA;
        counterA = 1;
        blinkCounter = (int)(elapsedMillis = 0L);
        if (!flagR) {
            blinkCounter = (int)(elapsedMillis = 5000L);
        }
        cursorRow = 8;
        dragTarget = 0;
    }
    
    /**
     * Needs historyDepth >= 0, otherwise the index -1 throws. The saved layout is not reapplied
     * when the stored id is 14. The state is set before the depth drops, so both reads use the top
     * slot, which is left in place until resetScreenStack clears it.
     */
    private static void popScreen() {
        if (screenHistory[historyDepth] != 14) {
            applyLayout(savedScreens[historyDepth], savedFlags[historyDepth]);
        }
        setGameState(screenHistory[historyDepth]);
        --historyDepth;
        blinkCounter = (int)(elapsedMillis = 0L);
        dirtyFlags2 = -1;
        // Returning to lookupN or mainMenu forces the 5000 start below, and flagR ends true on
        // every pop.
        if (currentMenu == lookupN || currentMenu == mainMenu) {
            flagR = false;
        }
        if (!flagR) {
            blinkCounter = (int)(elapsedMillis = 5000L);
            flagR = true;
        }
    }
    
    /**
     * Only slots 0 to 7 of savedScreens and savedFlags are cleared. screenHistory keeps old ids,
     * which are unreachable once historyDepth is -1.
     */
    private static void resetScreenStack() {
        historyDepth = -1;
        blinkCounter = (int)(elapsedMillis = 0L);
        for (int i = 0; i < 8; ++i) {
            savedScreens[i] = null;
            savedFlags[i] = 0;
        }
    }
    
    /**
     * mainMenu and bufferA are roots and are never pushed; any other screen saves the current one
     * first so popScreen can return to it. List panels other than lookupI get layout mode 2.
     */
    private static void setScreen(final int[] screen) {
        if (screen != mainMenu && screen != bufferA) {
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
    
}
