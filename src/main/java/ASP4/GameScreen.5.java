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
package ASP4;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] keyCodes = {'3', '4', '6', '7', 'I', '8', '9', ':'};
    static final int[][] colorRows;
    static final int cacheSize;
    /**
     * Target of every drawing call here; it must be set before any paint, shake or clip method
     * runs, because translateOrigin and the clip helpers call it directly.
     */
    static Graphics graphics;
    static boolean isLoaded;
    static long startTime;
    static int animFrame;
    static int currentScreen;
    static int hoverIndex;
    static boolean needsRedraw;
    static int fadeStep;
    static int cursorY2;
    static int animCounter;
    static boolean gameOver2;
    static byte[] stageParams;
    /**
     * Chooses the HUD layout in paintFrame: modes 2 and 3 draw time and record rows, modes 0 and 1
     * draw combo and points, and modes 4 and 5 use the full-width alarm band.
     */
    static int gameMode;
    static int[] scoreTable;
    static int pageIndex;
    static int lastKey;
    static int lastDelay;
    static int fadeLevel;
    static int firstVisible;
    static int selectionPoints;
    static int cameraX3;
    static int cameraY;
    static boolean useMetric;
    static int currentStage2;
    static int bonusCount;
    /**
     * Filled part of the energy bar is energy * 104 / 250 pixels wide, and at exactly 250 the bar
     * blinks on certain screens.
     */
    static int energy;
    static int bonusScore2;
    static int alarmTimer;
    static int nextAlarm;
    static int distanceFeet;
    /**
     * Bit mask of HUD parts waiting to be redrawn; paintFrame sets bits on a full redraw and
     * clears each bit after drawing its part, except 0x1000 and 0x2000, which stay set.
     */
    static int flags;
    static int heightA;
    static int accelX;
    static int bonusTimer;
    static int dragY;
    static int angle;
    static int cameraBase;
    static Image logoImage;
    static Sprite[] sprites;
    static byte[][] pieceShapes;
    static Image[][] frameImages;
    static int[][] frameOffsets;
    static int cursorX;
    static Image backBuffer;
    static Graphics barGraphics;
    static int[] progressBuf;
    static int[] highScores;
    static boolean[] queueFlags;
    static int airTime;
    static Sprite[] fonts;
    static Sprite bannerSprite;
    static int kills;
    static boolean hasFocus;
    static int[] imageIds;
    static Image leftImage;
    static Image bottomImage;
    static int hudColor;
    static Image[][] bonusImages;
    static int bgColor;
    static short[] imageOffsets;
    static int[] columnA;
    static int[] columnB;
    static byte[] mapData;
    static int lastChoice;
    static byte[] paletteData;
    static short[][][] mapLayers;
    static short[][] collisionMap;
    static int[] tileOffsets;
    static int[][] bandColorIndex;
    static byte[] animData;
    static short[][] hitboxes;
    static short[][] shadowMap;
    static int[] itemX;
    static int[] itemY;
    static byte[] roadsideKinds;
    static short[] bulletX;
    static short[] bulletY;
    static byte[] segmentFlags;
    static int[] ghostX;
    static int[] ghostY;
    static int[] ghostFrame;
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
    static int[] coinX;
    static int[] coinY;
    static int[] cooldownTable;
    static int[] keyY;
    static short[] strideWidths;
    static short[] strideHeights;
    static int[] batX;
    static int[] batY;
    static int[] batFrame;
    static Actor player;
    static Actor enemyA;
    static Actor bossLevel;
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
    static int chargeC;
    static int bannerTimer;
    static boolean hideSprites;
    static int ambientLight;
    static int maxGear;
    static int animTimer;
    /**
     * Text buffer filled by formatNumber and decoded as UTF-8 in paintFrame; numStart and numEnd
     * mark the number's range inside it.
     */
    static final byte[] nameBytes;
    static int numStart;
    static int numEnd;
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
    static int[] pathData;

    // Frees level resources and keeps only the current stage's sprite slot.
    private static void releaseResources() throws Exception {
        imageIds = null;
        logoImage = null;
        // These loads run while DataReader is still open; DataReader.close() further down ends
        // that access, so they must stay ahead of it.
        DataReader.selectBank(0);
        DataReader.selectPage(0);
        DataReader.loadResource(2 + stageParams[5]);
        DataReader.loadResource(5);
        DataReader.loadResource(6);
        DataReader.loadResource(7);
        DataReader.loadResource(8);
        ghostX = null;
        ghostY = null;
        ghostFrame = null;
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
            actorLists = (Actor[][]) null;
        }
        if (actorListsB != null) {
            for (int idx = 0; idx < actorListsB.length; idx++) {
                actorListsB[idx] = null;
            }
            actorListsB = (Actor[][]) null;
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
            hitboxes = (short[][]) null;
        }
        if (shadowMap != null) {
            for (int idx = 0; idx < shadowMap.length; idx++) {
                shadowMap[idx] = null;
            }
            shadowMap = (short[][]) null;
        }
        roadsideKinds = null;
        bulletX = null;
        bulletY = null;
        segmentFlags = null;
        if (bonusImages != null) {
            for (int idx = 0; idx < bonusImages.length; idx++) {
                if (bonusImages[idx] != null) {
                    for (int inner = 0; inner < bonusImages[idx].length; inner++) {
                        bonusImages[idx][inner] = null;
                    }
                }
                bonusImages[idx] = null;
            }
            bonusImages = (Image[][]) null;
        }
        paletteData = null;
        collisionMap = (short[][]) null;
        if (mapLayers != null) {
            for (int idx = 0; idx < mapLayers.length; idx++) {
                if (mapLayers[idx] != null) {
                    for (int inner = 0; inner < mapLayers[idx].length; inner++) {
                        mapLayers[idx][inner] = null;
                    }
                    mapLayers[idx] = (short[][]) null;
                }
            }
            mapLayers = (short[][][]) null;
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
        if (bossLevel != null) {
            bossLevel.release();
            bossLevel = null;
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
            Actor.sheetRows = (int[][]) null;
        }
        progressBuf = null;
        highScores = null;
        queueFlags = null;
        if (pieceShapes != null) {
            for (int idx = 0; idx < pieceShapes.length; idx++) {
                pieceShapes[idx] = null;
            }
            pieceShapes = (byte[][]) null;
        }
        if (frameImages != null) {
            for (int idx = 0; idx < frameImages.length; idx++) {
                frameImages[idx] = null;
            }
            frameImages = (Image[][]) null;
        }
        if (frameOffsets != null) {
            for (int idx = 0; idx < frameOffsets.length; idx++) {
                frameOffsets[idx] = null;
            }
            frameOffsets = (int[][]) null;
        }
        backBuffer = null;
        barGraphics = null;
        Actor.bandWidth = null;
        Actor.bandHeight = null;
        DataReader.close();
        // A negative stage kind falls back to row 0 so it can index StageData.slots; for example
        // -1 keeps slot StageData.slots[0][1], the sprite that paintFrame draws when
        // stageParams[4] is 0.
        byte firstStage = stageParams[4] < 0 ? (byte) 0 : stageParams[4];
        int keepSlot = StageData.slots[firstStage][1];
        // Every one of the 29 sprite slots except keepSlot is cleared, so the kept sprite is still
        // usable by paintFrame and paintSplash after teardown.
        for (int slot = 0; slot < 29; slot++) {
            if (slot != keepSlot) {
                clearSlot(slot);
            }
        }
        tileOffsets = null;
        animData = null;
        bandColorIndex = (int[][]) null;
        Actor.bandRows = (byte[][]) null;
        clearState();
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
        if (hideSprites) {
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
                fonts[3].frame = 0;
                measureString(formatTimeOf(DataReader.readString(96), 3, 160), 3, 120, 150, 17);
            }
            // The sprite slides from y 140 toward 240 as chargeC grows; chargeC 1638 puts it at
            // 140 + 100 * 1638 / 3276 = 190.
            int barY = 140 + 100 * chargeC / 3276;
            sprites[StageData.slots[0][1]].draw(graphics, 0, barY, 320, 0);
        }
        if (bannerTimer > 0) {
            bannerSprite.draw(graphics, 20, 120, 160, 0);
        }
        // Exactly one of three layouts is drawn: the splash while hideSprites is set, a message
        // band while focus is held, otherwise the HUD.
        if (hideSprites) {
            paintSplash();
            drawHeader();
        } else if (hasFocus) {
            graphics.setColor(0);
            graphics.drawLine(0, 289, 240, 289);
            setClipRect(0, 0, 240, 320);
            // nextAlarm doubles as the resource id of the message bytes shown in the bottom band.
            drawMessage(DataReader.readBytes(nextAlarm), 292, 17);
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
                    fonts[3].frame = 0;
                    fonts[3].draw(graphics, 134, 132, 15, 0);
                }
                drawHeader();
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
                    fonts[3].frame = 0;
                    drawString("/", 3, 34, 3, 17);
                }
                fonts[3].frame = 0;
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
                        fonts[3].frame = 0;
                        fonts[3].draw(graphics, 134, 132, 15, 0);
                        flags &= ~2;
                    }
                    if ((flags & 4) != 0) {
                        int barWidth;
                        // Bar width scales energy 0..250 to 0..104 pixels, so 125 gives 52. The
                        // clip limits frame 1 to that width from x 132, then the full-screen clip
                        // comes back. Zero width skips the draw but still clears the flag.
                        if ((barWidth = energy * 104 / 250) > 0) {
                            setClipRect(132, 0, barWidth, 54);
                            fonts[3].frame = 1;
                            fonts[3].draw(graphics, 134, 132, 15, 0);
                            setClipRect(0, 0, 240, 320);
                            fonts[3].frame = 0;
                        }
                        flags &= ~4;
                    }
                }
                if ((flags & 8) != 0 && (flagMask & 0x44) != 0) {
                    // The shown gear is kept between 1 and maxGear, so gearLevel 0 shows 1; if
                    // maxGear is below 1, maxGear itself is shown.
                    int shown = Math.min(Math.max(player.gearLevel, 1), maxGear);
                    fonts[3].frame = 0;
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
                        fonts[3].frame = 0;
                    } else {
                        comboShown = comboCount + 1;
                        if (comboCount < 3) {
                            fonts[3].frame = 1;
                        } else {
                            fonts[3].frame = 0;
                        }
                    }
                    fonts[3].draw(graphics, 135 + comboShown, 1, 3, 0);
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
                    fonts[3].frame = 0;
                    drawString(new StringBuffer().append("").append(pointsShown + 1).toString(), 3, 39, 3, 20);
                    flags &= ~0x20;
                }
                if ((flags & 0x40) != 0 && (flagMask & 0x50) != 0) {
                    fillClippedRect(168, 0, 70, 12);
                    fonts[3].frame = 1;
                    drawNumber(bonusScore2, 110, 0, 3, 238, 0, 24);
                    flags &= ~0x40;
                    fonts[3].frame = 0;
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
                            String label = DataReader.readString(nextAlarm);
                            fonts[3].drawText(label, 0, label.length());
                            // glyphWidth is read right after drawText on the label, so the
                            // centering depends on that call running first; keep the order.
                            int glyphW = Sprite.glyphWidth;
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
                                if (!useMetric) {
                                    barLen = barLen * 1000 / 914;
                                }
                                formatNumber(barLen, useMetric ? 108 : 109, 0);
                                fonts[3].drawText(new String(nameBytes, "UTF-8"), numStart, numEnd);
                                textX -= Sprite.glyphWidth >> 1;
                                Sprite.highlightStart = numStart;
                                Sprite.highlightEnd = numEnd;
                                drawBytesString(nameBytes, 3, textX + glyphW, 38, 20);
                                Sprite.highlightStart = -1;
                                Sprite.highlightEnd = -1;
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
                            fonts[3].frame = 2;
                            drawStringById(68 + rankIdx, 3, 120, 5, 17);
                            drawString(formatTime((long) scoreTable[0 + rankIdx], 11), 3, 120, 22, 17);
                        } else if (gameMode == 2) {
                            int rankIdx;
                            if ((rankIdx = comboCount > 0 ? comboCount - 1 : comboCount) > 2) {
                                rankIdx = 2;
                            }
                            fonts[3].frame = 2;
                            drawStringById(68 + rankIdx, 3, 120, 5, 17);
                            drawString(formatTime((long) scoreTable[2 - rankIdx], 11), 3, 120, 22, 17);
                        }
                        flags &= ~0x800;
                    }
                    // This flag is not cleared, so the time line redraws on every frame while it
                    // stays set.
                    if ((flags & 0x1000) != 0) {
                        fonts[3].frame = 3;
                        if (gameMode == 3) {
                            drawStringById(49, 3, 120, 40, 17);
                            fonts[3].frame = 2;
                            drawStringById(71, 3, 235, 40, 24);
                        } else if (gameMode == 2) {
                            drawStringById(50, 3, 120, 40, 17);
                        }
                        fonts[3].frame = 3;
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
                                fonts[3].frame = 0;
                                drawString(new StringBuffer().append("").append(bestTime).toString(), 3, 120, 80, 17);
                            }
                            // recordC drops by one on each frame the name is drawn, so the name
                            // shows for recordC frames.
                            if (playerName != null && recordC > 0) {
                                fonts[3].frame = 1;
                                drawString(playerName, 3, 120, 120, 17);
                                recordC--;
                            }
                        }
                    }
                }
                if ((flags & 0x10000) != 0 && (flagMask & 0x60) != 0) {
                    drawHud();
                    flags &= ~0x10000;
                }
            }
            drawGauge();
            setClipRect(0, 0, 240, 320);
            // At full energy in modes 0 and 1 the bar is drawn every frame; on screens 47, 48, 49
            // and 51 it alternates frames every 8 animTimer ticks, so ticks 0-7 use frame 0 and
            // ticks 8-15 use frame 1.
            if ((gameMode == 0 || gameMode == 1) && energy == 250) {
                if (currentScreen == 47 || currentScreen == 48 || currentScreen == 49 || currentScreen == 51) {
                    if ((animTimer >> 3 & 1) == 0) {
                        fonts[3].frame = 0;
                    } else {
                        fonts[3].frame = 1;
                    }
                }
                fonts[3].draw(graphics, 134, 132, 15, 0);
            }
            fonts[3].frame = 0;
            // The notice stays up while cursorX counts down by fadeStep per frame, and the
            // countdown can end below zero.
            if (cursorX > 0) {
                cursorX -= fadeStep;
                drawNotice(25, 114);
            }
        }
        // Results table: a heading, then in every mode except 4 three ranked rows. Mode 1 prints
        // plain scores and mode 2 times, both from scoreTable[2] down; mode 3 prints times from
        // scoreTable[0] up; other modes print empty text.
        if (player.state == -1) {
            fonts[3].frame = 0;
            drawStringById(51, 3, 120, 40, 17);
            int rowY = 70;
            String rowText = "";
            if (gameMode == 4) {
                fonts[3].frame = 1;
                return;
            }
            for (int row = 0; row < 3; row++) {
                fonts[3].frame = 1;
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
            fonts[3].frame = 0;
            measureString(formatTimeOf(DataReader.readString(97), 3, 160), 3, 120, 60, 17);
            sprites[StageData.slots[stageKind][1]].draw(graphics, 0, -20, 320, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, topRows);
        graphics.fillRect(0, 320 - bottomRows, 240, 320);
        // The header sprite and its label are shifted up by the rows the top band still lacks, so
        // they slide in together with the band.
        sprites[18].draw(graphics, 0, 0, topRows - 54, 0);
        graphics.setColor(7704471);
        graphics.drawLine(240, 20, 240 - barW, 20);
        fonts[0].frame = 0;
        drawStringById(72, 0, 120, 25 - (54 - topRows), 17);
        // Screen 43 skips the bottom label; drawMessage skips its text on the same screen.
        if (currentScreen != 43) {
            fonts[3].frame = 0;
            drawStringById(74, 3, 120, 303 + (35 - bottomRows), 3);
        }
        // Between 2048 and 3686 the footer plays a range keyed to remain and returns; beyond that
        // it loops row 1 of sprites[18] using animTimer modulo its frame count.
        if (remain > 2048) {
            if (remain < 3686) {
                Actor.drawRange(sprites[18], 0, 0, 285, remain - 2048, 3686);
                return;
            }
            int frameCount = sprites[18].frameCount(1);
            sprites[18].drawFrame(graphics, 1, animTimer % frameCount, 0, 285, 0);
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
        drawHeader();
    }
}
