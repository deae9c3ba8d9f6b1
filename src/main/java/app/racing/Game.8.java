/*
 * Keeps the game's state in static fields and runs the level's update and draw steps on them.
 * Level data arrives as byte arrays of tagged records, read as little-endian 16-bit words into
 * static tables and into a spawn actor array. Short-lived actors live in fixed pools: effects,
 * particles, warnings and dropped items. Each spawn method appends to a pool while its count is
 * below a cap, and each update advances the pool and removes finished actors by moving the last
 * one into the freed slot. Dropped items that overlap a car fire applyMissileEffect, which shows a
 * message, applies an effect chosen by kind, then removes the item.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int tickCount = 0;
    static int roundCount = 0;
    static int eventCount = 0;
    static int cameraBoost = 0;
    /**
     * Goes up by one for each item of kind 33 or less created in spawnMissileAt, and down by one
     * for every item applied in applyMissileEffect.
     */
    static int mode;
    static boolean[] flipFlag;
    static boolean[] otherFlipFlag;
    static boolean gameOver;
    static int coinCount;
    static Car[] players;
    static SpriteSet[] spriteSets;
    static Ball[] balls;
    static int ballCount;
    static byte lives3;
    static byte gameMode;
    static long bonusPoints2;
    static int actionSeq;
    static byte bounceCount;
    static byte maxHealth;
    static byte animFrame3;
    static int animTick2;
    static int[][] layoutTable;
    static Graphics screenGraphics;
    static Image backBuffer;
    static Graphics backGraphics;
    static int cachedCols;
    static int cachedRows;
    /**
     * Bit 4 is set here when lives3 changes in applyMissileEffect.
     */
    static int needsRedraw;
    static int hudLeft;
    static int hudTop;
    static int hudRight;
    static int hudBottom;
    static int hudState;
    static int actionCount;
    static Enemy[] enemies;
    static int activeEnemies;
    static boolean bossActive;
    static int hitCount;
    static int startBulletCount;
    static int actorCount;
    static int bulletCount;
    static int mapWidth;
    static int mapHeight;
    /**
     * Up to 10 actors built by readSpawnRecord. The first entityGroup slots are filled.
     */
    static Actor[] groups;
    static int entityGroup;
    static int[] colOffsets;
    static Image background2;
    /**
     * When set outside init, paintLevel renders to screenGraphics once, recounts enemies and
     * clears the flag.
     */
    static boolean needsRedraw2;
    /**
     * While true, paintLevel takes its init path every frame. It is cleared only once gameOver is
     * set.
     */
    static boolean needsInit;
    /**
     * Particle pool of at most 50, with the first countdown slots filled.
     */
    static Actor[] enemyGroup;
    static int countdown;
    /**
     * spawnParticle rejects types other than 55 while this is negative and resets it to 0 on each
     * accepted spawn. updateParticles increments it every tick.
     */
    static int animStep;
    /**
     * Effect pool of at most 150, with the first explosionCount slots filled.
     */
    static Actor[] fontHeight;
    static int explosionCount;
    static long lastActionTime;
    static boolean facingLeft;
    /**
     * Warning pool of at most 20, with the first introTimer slots filled. clearWarnings sets it to
     * null.
     */
    static Actor[] introEffect;
    static int introTimer;
    /**
     * Items created by spawnMissileAt, with the first enemyCount2 slots filled.
     */
    static Actor[] decals;
    static int enemyCount2;
    static int itemDropStage;
    /**
     * Filled either as a growing pair list by readPathRecord or as eleven values by readRecord11.
     */
    static int[] fontWidths;
    static int fontSize;
    static int bestLevel;
    static int[] levelParams;
    static int comboTimer2;
    static int comboLimit;
    static int difficulty;
    static int bestDepth;
    static int[][] normalDrop;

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
        if (colOffsets == null) {
            colOffsets = new int[4];
        }
        colOffsets[0] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        colOffsets[1] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        colOffsets[2] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
        colOffsets[3] = ((data[i++] & 255)) + ((data[i++] & 255) << 8);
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
            fontSize = 0;
            fontWidths = new int[2];
        }
        // 1280 and 9984 are 5 and 39 shifted left by 8, the same offsets spawnParticleAt adds. For
        // example sx = 10 gives 1280 + 2560 = 3840, which is 15 whole units.
        fontWidths[fontSize++] = 1280 + (sx << 8);
        fontWidths[fontSize++] = 9984 + (sy << 8);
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
     * when needsRedraw2 is set. Every call then renders SpriteSet to g and draws background2 last,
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
            actorCount = -1;
            bulletCount = -1;
            startBulletCount = 0;

            updateCounts(true);
            needsRedraw2 = false;
            if (gameOver) {
                needsInit = false;
            }
        } else {
            if (needsRedraw2) {             
                SpriteSet.render(screenGraphics);                    
            
                updateCounts(false);
                needsRedraw2 = false;
            }
        }

        SpriteSet.render(g);
        g.drawImage(background2, 0, 0, 0);
    }

    /**
     * Counts the non-null slots among the first activeEnemies as bulletCount and the hittable ones
     * among them as actorCount. Only the init call records the total as startBulletCount.
     */
    private static void updateCounts(boolean isScreen2) {
        if (enemies != null) {
            actorCount = 0;
            bulletCount = 0;

            for (int i = 0; i < Game.activeEnemies; i++) {
                if (enemies[i] != null) {
                    if (enemies[i].hittable) {
                        actorCount++;
                    }

                    bulletCount++;
                }
            }

            if (isScreen2) {
                startBulletCount = bulletCount;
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

            fontHeight[explosionCount++] = stroke;
        }
    }

    /**
     * Advances every effect and removes those whose kind drops to 0. The last actor is moved into
     * the freed slot and i steps back, so the moved actor is still advanced this pass. Pool order
     * is not kept.
     */
    private static void removeFinishedExplosions() {
        for (int i = 0; i < explosionCount; i++) {
            if (fontHeight[i] != null) {
                fontHeight[i].advance();

                if ((fontHeight[i].kind) == 0) {
                    explosionCount--;
                    fontHeight[i] = fontHeight[explosionCount];
                    fontHeight[explosionCount] = null;

                    i--;
                }
            }
        }
    }
    
    private static void drawExplosions(Graphics g) {
        for (int i = 0; i < explosionCount; i++) {
            // Relies on swap removal keeping the first explosionCount slots non-null.
            fontHeight[i].paint(g);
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
                if (countdown >= 50) {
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

                    enemyGroup[countdown] = particle;
                    countdown++;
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

        for (int i = 0; i < countdown; i++) {
            if (enemyGroup[i] != null) {
                enemyGroup[i].advance();

                if (enemyGroup[i].kind == 0) {
                    countdown--;
                    enemyGroup[i] = enemyGroup[countdown];
                    enemyGroup[countdown] = null;
                    i--;
                }
            }
        }
    }
    
    private static void drawParticles(Graphics g) {
        // Draws over the whole 240 by 320 screen, effects first and particles on top.
        g.setClip(0, 0, 240, 320);
        drawExplosions(g);

        for (int i = 0; i < countdown; i++) {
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
                // Type 2 is accepted only while comboLimit is below comboTimer2 and no other
                // warning is active, and each accepted one raises comboLimit.
                if (comboLimit >= comboTimer2) {
                    return;
                }

                if (introTimer > 0) {
                    return;
                }

                comboLimit++;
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
            players[0].hasPendingMove = true;
            players[0].moveBuffer = -3;

            if (type == 0) {
                // Type 0 is lifted by 10 px in 8.8.
                sy -= (256 * 10);
            }

            Actor stroke2 = new Actor((byte) 4, sx, sy + yOffset, new int[]{
                        type
                    }, (short)-1);

            introEffect[introTimer++] = stroke2;
        }
    }

    private static void updateWarnings() {
        // Same swap removal as the other pools, but driven by think() instead of advance().
        for (int i = 0; i < introTimer; i++) {
            introEffect[i].think();

            if (introEffect[i].kind == 0) {
                introTimer--;
                introEffect[i] = introEffect[introTimer];
                introEffect[introTimer] = null;
                i--;
            }
        }
    }
    
    private static void drawWarnings(Graphics g) {
        // Clips to the 230 by 257 area that starts at 5, 39.
        g.setClip(5, 39, 230, 257);

        for (int i = 0; i < introTimer; i++) {
            introEffect[i].paintShadow(g);
        }
    }
    
    private static void clearWarnings() {
        // Leaves the array null, so introEffect must be reassigned before spawnWarningAt runs
        // again, or it throws NullPointerException.
        for (int i = 0; i < introTimer; introEffect[i++] = null);
        introEffect = null;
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
            // Kinds above 51 are checked against otherFlipFlag by levelId, while kind 51 is
            // checked against flipFlag by coinCount itself.
            if (kind > 51 && otherFlipFlag[levelId]) {
                return -1;
            } else if (kind == 51 && flipFlag[coinCount]) {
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

                // Kind 1 turns into kind 8 once lives3 plus the kind-1 items still in flight
                // reaches 99. For example lives3 98 with one in flight gives 99.
                if (kind == 1) {
                    int danmakuSize = lives3;
                    for (int i = 0; i < enemyCount2; i++) {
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
                    decals[enemyCount2++] = stroke;
                    mode++;
                } else if (kind >= 51) {
                    spawned = kind;
                    stroke = new Actor((byte) 2, x, y, new int[]{
                                spawned,
                                id
                            }, (short) 18);
                    decals[enemyCount2++] = stroke;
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
        for (int i = 0; i < enemyCount2; i++) {
            decals[i].updateMove();
            if (decals[i].state[9] == 0) {
                if (decals[i].posY >> 8 < 39 - decals[i].state[6]) {
                    enemyCount2--;
                    decals[i] = decals[enemyCount2];
                    decals[enemyCount2] = null;
                    i--;
                } else if (players[2] != null && (players[2].flags & 0x20) == 0 && decals[i].overlapsBounds(players[2])) {
                    applyMissileEffect(i, players[2]);                    
                    i--;
                }
            } else if (decals[i].posY >> 8 > 296 - decals[i].state[6] + 72) {
                enemyCount2--;
                decals[i] = decals[enemyCount2];
                decals[enemyCount2] = null;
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
                    showMessage(103 + missileType, normalDrop[difficulty][3], 1, true, car);
                } else {
                    showMessage(103 + missileType + 12, normalDrop[difficulty][3], 1, true, car);
                }
            } else {
                showMessage(103 + missileType, normalDrop[difficulty][3], 1, true, car);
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
                    showMessage(62 + missileType - 1, normalDrop[difficulty][3], 3, true, car);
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
                            points = 500 * (bestLevel + 1);
                        }
                        
                        s = formatScore((long) points);
                        postMessage(adjustText(s), normalDrop[difficulty][3], 5, true, car);
                    } catch (Exception exception) {
                    }
                    break;
                default:
                    showMessage(62 + missileType - 1, normalDrop[difficulty][3], 5, true, car);
                    break;
            }
            
            // Every kind below 51 adds 300 on top of its own effect.
            addCash(300L);
        }

        mode--;
        switch (missileType) {
            case 1:
                if (lives3 < 99) {
                    lives3++;                    
                    needsRedraw |= 4;
                }
                break;
            case 2:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    balls[i2].speed += 256;
                    balls[i2].clampSpeed();
                }
                // cameraBoost keeps the net count of speed-ups minus slow-downs.
                cameraBoost++;
				break;
            case 3:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    balls[i2].speed -= 256;
                    balls[i2].clampSpeed();
                }
                cameraBoost--;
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
					if (balls[i2].active) {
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
                    addCash(500 * (bestLevel + 1));
                }
                break;
            case 9:
                queueHudItem(9);
              	break;
            case 10:
				// Below maxHealth and outside mode 8, the value is refilled to maxHealth, and the
				// animation restarts if it was empty. Otherwise it goes up by one, to at most 4.
				if (bounceCount < maxHealth && gameMode != 8) {
					if (bounceCount <= 0) {
						animFrame3 = 14;
						animTick2 = 0;
					}
					bounceCount = maxHealth;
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
                car.setFlag(64);
                break;
            case 13:
                queueHudItem(13);
                break;
            case 15:
                queueHudItem(15);
                break;
            case 16:
                for (int i2 = 0; i2 < ballCount; i2++) {
                    if (balls[i2].type == 0) {
                        balls[i2].applyFlags(128);
                    }
                }
                break;
            case 17: 
                // Acts only when the first ball's size is over 2048.
                if (ballCount > 0 && balls[0].size > 2 * 1024) {
                    for (int i2 = 0; i2 < ballCount; i2++) {
						if (balls[i2].active) {
							balls[i2].release();
						}
                    }

                    spawnDebris(2, true, ballCount);
                }

                break;
            case 18: 
                for (int i2 = 0; i2 < ballCount; i2++) {
                    if (balls[i2].type == 0) {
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
                if (car.slideTimer > 0L) {
                    car.slideTimer = 0L;                    
                } else {
                    car.slideTimer = 10000L;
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
                car.oilTimer = 1000L;
                break;
            case 31:
                car.turboTimer = 10000L;
               	break;
            case 32:
                bonusPoints2 += 10000L;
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
        enemyCount2--;
        decals[i] = decals[enemyCount2];
        decals[enemyCount2] = null;
        actionCount++;
    }
    
    private static void drawMissiles(Graphics g) {       
        // Clips to the 230 by 250 area that starts at 5, 39, then restores the full screen for
        // later drawing.
        g.setClip(5, 39, 230, 250);
        
        for (int i = 0; i < enemyCount2; i++) {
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
}
