/*
 * Runs one level of a ball-and-paddle game: it moves the balls and resolves their paddle and floor
 * contacts, damages map units, and builds a fresh level. All state lives in static fields, so
 * every method reads and writes the same arrays and counters. Ball, item and unit arrays are
 * packed: the first `ballCount` or `itemCount` slots hold live objects, and a removal moves the
 * last entry into the freed slot. Damage flows from `floodTiles` or a ball hit into `hitEntity`,
 * which can spawn missiles, bonuses and effects and can fire switch groups through
 * `activateGroup`. `startLevel` must run before the per-frame updates, because it allocates the
 * arrays they use.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose game state is all static, so the update and setup methods reach it without an
 * instance.
 */
public final class Game extends Canvas implements Runnable {
    static boolean ready = true;
    static int menuIndex = 0;
    static boolean paused = false;
    static int menuScroll = 0;
    static boolean firstRun = true;
    static long lastFrameTime = 0L;
    static int cameraBoost = 0;
    static long startTime;
    static int frameCounter;
    static byte state;
    static byte[] buffer;
    static boolean[] cellFlags;
    static boolean[] checkedFlags;
    static boolean fallThruMode;
    static int deathCount;
    static int streak;
    static int lastLevel;
    static int decayIndex;
    static int currentLevel;
    static int levelIndex;
    static Player[] players;
    static int cameraX;
    static boolean extraPaddles;
    /**
     * Counts down by `frameTime` each frame while positive; ball sizes are not reset until it runs
     * out.
     */
    static long freezeTime;
    /**
     * Live balls occupy slots 0 to `ballCount - 1` with no gaps, and a lost ball is replaced by
     * the last one.
     */
    static Ball[] Balls;
    /**
     * Packed like `Balls`; each entry's `targetIndex` selects its unit in `enemies`.
     */
    static Ball[] Items;
    static int ballCount;
    static int itemCount;
    static byte levelPreset;
    static byte mode;
    static boolean levelDone;
    static long score;
    static long startScore;
    static int combo;
    static boolean levelComplete;
    static boolean showIntro;
    static long timeLimit;
    static boolean bought;
    static int speedSetting;
    /**
     * Together with `heldBalls`, caps how many balls a catching paddle may hold at once.
     */
    static byte maxHeldBalls;
    static byte heldBalls;
    /**
     * Floor bounces left; values from 1 to 3 are used up one per bounce, and 4 or more are never
     * decremented.
     */
    static byte bounceCount;
    static byte animFrame;
    static byte lastFont;
    static int effectFlags;
    static int key1;
    static int key2;
    static int introTicks;
    static int bannerTicks;
    static Image background;
    static Graphics backGraphics;
    static int cachedCols;
    static int cachedRows;
    static int endFlags;
    static int highlight;
    static int pauseAge;
    static int cursorY;
    static int cursorFrame;
    static int rowOffset;
    /**
     * Slot 3 records the highest ball count reached, updated at the start of each ball update.
     */
    static long[] statValues;
    static int dropCount;
    static int lostBalls;
    static long frameTime;
    /**
     * Per-layer unit maps; a unit on layer n uses entry n - 1, while layer 0 uses `tileMap`.
     */
    static short[][][] layerMaps;
    static short[][] tileMap;
    /**
     * Units indexed by the ids stored in the tile maps; a null slot means the unit is gone, and
     * hits on it are ignored.
     */
    static Unit[] enemies;
    static int actorCount;
    static boolean isActive;
    static boolean bossActive;
    static int hitCount;
    static int reserveBalls;
    static int countdown;
    static int viewOffset;
    static int mapWidth;
    static int mapHeight;
    static Actor[] groups;
    static Image tilesImage;
    static boolean redraw;
    static boolean showHud;
    static int comboTimer;
    static Actor[] enemyGroup;
    static Actor[] bulletGroup;
    static Actor[] itemGroup;
    static Actor[] decals;
    static boolean bossWarning;
    static Actor[] itemPool;
    /**
     * Parallel message arrays of five slots each, allocated fresh by `startLevel`.
     */
    static String[] messages;
    static int[] msgX;
    static int[] msgY;
    static int[] msgWidth;
    static int[] msgTimer;
    static int[] msgColor;
    static int msgCount;
    static int msgFirst;
    static int msgLimit;
    static Actor[] hudItems;
    static int decayRate;
    static boolean alternate;
    /**
     * Table indexed by `decayIndex`; `decayRate` is reloaded from it on each main-paddle contact.
     */
    static int[] decayRates;
    static int damageBoost;
    /**
     * Recomputed every ball update as 30 minus the balls locked to a sticky main paddle.
     */
    static int freeSlots;
    static int bigBallLimit;
    static byte startPowerUp;
    static int pendingBonus;
    static boolean hudDirty;
    static int difficulty;
    static int gameType;
    /**
     * Rows indexed by a unit's `typeIndex`; column 12 gates the hit effect, and columns 13 and 8
     * shape it.
     */
    static int[][] unitData;
    /**
     * Rows indexed by `difficulty`; columns 8 and 9 are missile types, and column 11 lengthens the
     * start countdown.
     */
    static int[][] levelData;
    /**
     * Rows indexed by layer - 1; columns 13 and 14, shifted right by 8, give that layer's x and y
     * offsets.
     */
    static int[][] layerOffsets;

    // Per-frame update of all balls: movement, paddle hits, floor bounce and loss.
    private static void updateBalls() {
        int ballI;
        // Keeps the peak ball count of the level in `statValues[3]`.
        if (ballCount > statValues[3]) {
            statValues[3] = ballCount;
        }
        if (Balls[0] != null) {
            // While frozen, the freeze time is only reduced. Once it is used up, for example 40
            // minus a 50 ms frame gives -10, later frames reset any ball whose size differs from
            // 3072 or whose status has any 0x77 bit set, except in mode 4.
            if (freezeTime > 0L) {
                freezeTime -= frameTime;
            } else if (mode != 4) {
                for (ballI = 0; ballI < ballCount; ++ballI) {
                    if (Balls[ballI].size != 3072 || (Balls[ballI].ballStatus & 0x77) != 0)
                        Balls[ballI].resetSize();
                }
            }
        }

        // Starts from 30 each frame. With a sticky main paddle, each locked ball takes one slot,
        // so two locked balls leave 28.
        freeSlots = 30;
        if (players[0].sticky) {
            for (ballI = 0; ballI < ballCount; ++ballI) {
                if (Balls[ballI].locked) {
                    --freeSlots;
                }
            }
        }

        for (ballI = 0; ballI < ballCount; ++ballI) {
            // Cleared before moving, so the contact flags read below can never carry over from an
            // earlier frame.
            for (int cellIndex = 0; cellIndex < 4; ++cellIndex) {
                Balls[ballI].bsides[cellIndex] = false;
            }

            // Balls held by a paddle are skipped entirely: they are not moved, collided, bounced
            // or lost.
            if (!Balls[ballI].ballMode) {
                Balls[ballI].move(ballI);
                slideAndCollide(Balls[ballI]);

                // The position after collision becomes the start point for the next frame's
                // movement.
                Balls[ballI].nextCheckpoint = Balls[ballI].lastCheckpoint;
                Balls[ballI].startX = Balls[ballI].x;
                Balls[ballI].startY = Balls[ballI].y;
                Balls[ballI].updateAnimation(ballI);
                Balls[ballI].drawFrame();

                // Only the first two sides can be paddles
                for (int side = 0; side < 2; ++side) {
                    if (Balls[ballI].bsides[side]) {
                        // The launch value comes from the ball's offset from the paddle centre.
                        // For an offset of 1000, speed 100 and `players[1]` width 4000, it is
                        // 1000*2*100/4000 = 50. When `launchFrom` refuses, the paddle gets no hit
                        // reaction.
                        if (players[side].isRival) {
                            if (!Balls[ballI].launchFrom(players[side],
                                    (Balls[ballI].x - players[side].x) * 2 * Balls[ballI].speed / players[1].width, false)) {
                                continue;
                            }
                            players[side].hit = true;
                            players[side].recoil = 3;
                            players[side].direction = -1;
                        } else {
                            // Toggled, and the decay rate reloaded, on every contact with a
                            // non-rival paddle, even when the ball then turns out to be below it.
                            alternate = !alternate;
                            decayRate = decayRates[decayIndex];

                            // Ball is below the paddle
                            if (Balls[ballI].y - Balls[ballI].halfSize > players[side].y) {
                                // A ball already past the paddle has its horizontal direction
                                // reversed only once, on its first downward contact; `homing`
                                // stops a repeat, and the ball is not bounced.
                                if (!Balls[ballI].homing && Balls[ballI].velY > 0) {
                                    Balls[ballI].homing = true;
                                    Balls[ballI].velX = -Balls[ballI].velX;
                                }
                                continue;
                            }

                            // Catching paddle holds the ball
                            if ((players[side].abilities & 2) != 0 && players[side].oilTimer <= 0L
                                    && heldBalls < maxHeldBalls && (effectFlags & 0x800) == 0) {
                                players[side].hit = true;
                                players[side].recoil = -3;
                                players[side].direction = 1;
                                heldBalls++;
                                Balls[ballI].velX = Balls[ballI].x - players[side].x;
                                Balls[ballI].velY = 0;
                                Balls[ballI].ballMode = true;
                                Balls[ballI].holder = players[side];
                                continue;
                            }

                            // Normal bounce; clearing `homing` lets a later pass below the paddle
                            // reverse the ball again.
                            Balls[ballI].homing = false;
                            if (!Balls[ballI].launchFrom(players[side],
                                    (Balls[ballI].x - players[side].x) * 2 * Balls[ballI].speed / players[side].width, true)) {
                                continue;
                            }
                            // A drifting ball that lands more than a quarter width off centre
                            // loses half its sideways speed. With width 4000, an offset of 1200 is
                            // past the 1000 limit.
                            if (Balls[ballI].drifting
                                    && Math.abs(Balls[ballI].x - players[side].x) > players[side].width / 4) {
                                Balls[ballI].velX /= 2;
                            }
                            players[side].hit = true;
                            players[side].recoil = -3;
                            players[side].direction = 1;
                        }
                    }
                }

                // Floor bounce while bounces remain
                if (bounceCount > 0
                        && Balls[ballI].velY > 0
                        && Balls[ballI].y + Balls[ballI].halfSize > 1164 << 6) {
                    Balls[ballI].velY = -Balls[ballI].velY;
                    Balls[ballI].y = (1164 << 6) - Balls[ballI].halfSize;
                    if (bounceCount < 4)
                        bounceCount--;

                    Balls[ballI].wakeUp();
                    Balls[ballI].turnCooldown = 1007;
                }

                // Ball has fallen out of the playfield
                if (Balls[ballI].y - Balls[ballI].halfSize > 1280 << 6) {
                    // Swap-remove: the last ball fills this slot, and `ballI` is stepped back so
                    // that ball is processed in this same loop. Losing the last ball adds a death
                    // and sets end flag 2 instead.
                    if (mode == 5) {
                        ballCount--;
                        lostBalls++;
                        if (ballCount > 0) {
                            Balls[ballI] = Balls[ballCount];
                            ballI--;
                        } else {
                            deathCount++;
                            endFlags |= 2;
                        }
                        Balls[ballCount] = null;
                    } else {
                        // Outside mode 5, the update returns at once when the count reaches zero,
                        // so no other ball is handled this frame.
                        ballCount--;
                        lostBalls++;
                        if (ballCount <= 0) {
                            if (reserveBalls > 0) {
                                return;
                            }
                            return;
                        }
                        Balls[ballI] = Balls[ballCount];
                        Balls[ballCount] = null;
                        ballI--;
                    }
                }
            }
        }
    }

    /**
     * Restores the standard size, with `halfSize` at half of 3072, for the first `min(ballCount,
     * bigBallLimit)` balls. With 5 balls and a limit of 3, only slots 0 to 2 change.
     */
    static void resetBallSizes() {
        int count = ballCount < bigBallLimit ? ballCount : bigBallLimit;

        for (int i = 0; i < count; ++i) {
            Balls[i].size = 3072;
            Balls[i].halfSize = 1536;
        }
    }

    /**
     * Updates the `Items` array. Each item whose unit has waited more than 6 ticks is removed; the
     * others are collided and their positions recorded. Every item's unit slot must be non-null
     * here.
     */
    private static void updateEnemies() {
        for (int i = 0; i < itemCount; ++i) {
            // Boost indices are cleared for every item before any item moves, so no item sees a
            // value from the previous frame.
            Items[i].lastBoostIndex = -1;
        }

        for (int i = 0; i < itemCount; ++i) {
            if (enemies[Items[i].targetIndex].waitTicks > 6) {
                removeEnemy(i);
                // The last item was moved into this slot, so check it again
                if (i < itemCount)
                    i--;
            } else {
                Items[i].spawnDust();
                Items[i].lastSegment = -1;
                Items[i].turnCooldown = -1;
                // Refreshed every frame, because swap-removal can move an item to a new index.
                Items[i].slotIndex = i;
                slideAndCollide(Items[i]);
                Items[i].startX = Items[i].x;
                Items[i].startY = Items[i].y;
            }
        }
    }

    private static void removeEnemy(int index) {
        // Dust appears at the item's top-left corner, its centre minus `halfSize` on each axis.
        spawnParticle((short) 53, 0, 0, Items[index].x - Items[index].halfSize, Items[index].y -
                Items[index].halfSize);

        enemies[Items[index].targetIndex] = null;
        Items[index] = null;

        // Swap-remove. With 4 items and index 1 removed, the count becomes 3, `Items[1]` takes
        // `Items[3]`, and slot 3 is cleared. Removing the last item moves nothing.
        --itemCount;
        if (index < itemCount) {
            Items[index] = Items[itemCount];
            Items[itemCount] = null;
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

    static void hitEntity(int index, Ball source, int defaultDamage, int sfxId) {
        // The source's counter is read before any increment below, so spawned missiles get the
        // value it had on entry.
        int sourceHits = source != null
                ? source.sfxPan
                : 0;
        int xs = 0;
        int ys = 0;
        if (index < 0 || enemies[index] == null) {
            return;
        }
        if (source != null) {
            // In mode 0, a ball hit copies the ball's angle into the unit's `visible` field before
            // `onHit` runs.
            if (mode == 0) {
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
                    if (!enemies[index].withinBoundary(source.x - (xs << 8), source.y - (ys << 8)))
                        return;
                    enemies[index].hitCount = source.sfxPan;
                    source.sfxPan++;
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
                        spawnMissileAt(enemies[index].cellX + 1280 + (xs << 8) + enemies[index].offsetX,
                                enemies[index].cellY + 9984 + (ys << 8) + enemies[index].offsetY,
                                levelData[difficulty][8], index, sourceHits);
                        break;
                    }
                    spawnMissileAt(enemies[index].cellX * 2560 + 1280 + (xs << 8),
                            enemies[index].cellY * 2560 + 9984 + (ys << 8),
                            levelData[difficulty][8], index, sourceHits);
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
            if (sfxId == 1 && damageBoost > 0)
                defaultDamage = 20;

            if (source != null)
                defaultDamage = source.getScore();
        }
        redraw = true;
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
                    missileType = levelData[difficulty][8];
                    SoundManager.play(2, 1);
                    break;
                case 2:
                case 3:
                    missileType = levelData[difficulty][9];
                    SoundManager.play(2, 1);
                    break;
                case 4:
                case 5:
                    missileType = levelData[difficulty][8];
                    SoundManager.play(2, 1);
                    break;
                case 6:
                case 7:
                    missileType = levelData[difficulty][8];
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

                spawnMissileAt(x, y, missileType, index, sourceHits);
            }
            // A multi-hit unit with a sprite spends one hit per kill. When none remain, its cell
            // rectangle is refilled with tile (6, 5) on its own layer's map. Any bonus appears at
            // the unit's lower-right cell corner.
            if (enemies[index].behaviorParams[0] == 3
                    && enemies[index].sprite != null) {
                if (enemies[index].effect == null || enemies[index].effect.kind == 0) {
                    spawnMissileAt(enemies[index].cellX * 2560 + 1280 + (xs << 8),
                            enemies[index].cellY * 2560 + 9984 + (ys << 8),
                            levelData[difficulty][8], index, sourceHits);
                    int bonus = enemies[index].consumeHit();

                    if (enemies[index].activeHitSlots <= 0) {
                        enemies[index].level = -1;
                        enemies[index].sprite = null;
                        if (enemies[index].layerIndex == 0) {
                            spawnEntity(enemies[index].cellX, enemies[index].cellY, enemies[index].cellWidth,
                                    enemies[index].cellHeight, findTileIndex(6, 5), tileMap, enemies[index].layerIndex);
                        } else {
                            spawnEntity(enemies[index].cellX, enemies[index].cellY, enemies[index].cellWidth,
                                    enemies[index].cellHeight, findTileIndex(6, 5),
                                    layerMaps[enemies[index].layerIndex - 1], enemies[index].layerIndex);
                        }
                    }

                    if (bonus > 0) {
                        spawnBonus(bonus, enemies[index].cellX * 2560 + 1280 + 1280,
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
                    enemies[index].hitCount = source.sfxPan;
                    source.sfxPan++;
                }
            }
        } else {
            enemies[index].upgrade();
        }
        // An effect is added only when the unit's type defines one in column 12 and no live effect
        // exists. `*` and `+` bind before `<<`, so cell (2,3) gives (25 << 8, 69 << 8) = (6400,
        // 17664), the same point used for missiles.
        if (index >= 0 && enemies[index] != null && unitData[enemies[index].typeIndex][12] >= 0
                && (enemies[index].effect == null || enemies[index].effect.kind == 0)) {
            enemies[index].effect = new Actor((byte) 1, 0, 0,
                    new int[]{unitData[enemies[index].typeIndex][13], 0, 0},
                    (short) (byte) (67 + (byte) unitData[enemies[index].typeIndex][8]));
            enemies[index].effect.setPosition(enemies[index].cellX * 10 + 5 << 8, enemies[index].cellY * 10 + 39 << 8);
        }
        redraw = true;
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
        for (int i = 0; i < actorCount; i++) {
            Unit unit = enemies[i];
            if (unit != null && unit.layerIndex == layerIndex && unit.behaviorParams[0] == 19 && !unit.useAltFrame && unit.delay < 0) {
                all = false;
                break;
            }
        }
        if (all) {
            for (int i = 0; i < actorCount; i++) {
                Unit unit = enemies[i];
                if (unit != null && unit.layerIndex == layerIndex && unit.behaviorParams[0] == 19) {
                    unit.delay = 1;
                }
            }
        }
    }

    private static void startLevel(int levelId) {
        // A preset that is not positive defaults to 3.
        if (levelPreset <= 0) levelPreset = 3;

        fallThruMode = false;

        // Level 56 in modes 7, 9 and 10 is the fall-through stage. It sets `cameraX` to 1, which
        // is later passed to `initBonusStage`, and it resets deaths and streak.
        if ((mode == 9 || mode == 10 || mode == 7) && levelId == 56) {
            fallThruMode = true;
            cameraX = 1;
        }

        if (mode == 9) {
            // Runs before `currentLevel` is overwritten below, so mode 9 keeps the id of the level
            // being left.
            levelIndex = currentLevel;
        }

        initHud();
        // The score on entry is kept so the level's own gain can be taken from the total.
        startScore = score;
        pauseAge = 0;
        isActive = true;
        bossActive = false;
        hitCount = 0;
        firstRun = true;
        cameraBoost = 0;
        showHud = true;
        comboTimer = 0;
        hudDirty = true;
        bossWarning = false;
        clearLevelData();
        resetStats();
        bounceCount = 0;
        lastFont = 0;
        animFrame = 0;

        if (gameType != 1) {
            // Game type 1 keeps the time limit it already had; every other type starts at 90000.
            timeLimit = 90000L;
        }
        bought = false;
        frameCounter = 0;
        currentLevel = levelId;
        updateViewBounds();
        if (fallThruMode) {
            deathCount = 0;
            streak = 0;
        }
        // `Items` is replaced before `loadLevel` runs, while `Balls` and the actor groups are
        // replaced after it.
        Items = new Ball[10];
        itemCount = 0;
        loadLevel(levelId);
        freezeTime = 0L;
        Balls = new Ball[32];
        enemyGroup = new Actor[50];
        bulletGroup = new Actor[150];
        itemGroup = new Actor[50];
        decals = new Actor[50];
        itemPool = new Actor[5];
        hudItems = new Actor[10];
        Actor.labels = new String[5];

        messages = new String[5];
        msgX = new int[5];
        msgY = new int[5];
        msgWidth = new int[5];
        msgTimer = new int[5];
        msgColor = new int[5];
        msgCount = 0;
        msgFirst = 0;
        msgLimit = 7;
        levelComplete = false;
        showIntro = true;
        pendingBonus = -1;

        players[0] = new Player(false);
        // Counts the starting ball, which is created held by the main paddle below.
        heldBalls = 1;
        if (mode == 5) {
            initBallDropMode();
        } else if (mode == 2) {
            initCatchMode();
        } else if (mode == 0) {
            // Mode 0 adds a paddle at y 10496, which is 41 << 8.
            players[2] = new Player(false);
            players[2].y = 10496;
            players[2].setup(1);
        }
        // Side paddles sit at offsets of plus and minus 38400, which is 150 << 8, from the main
        // paddle. Only `players[3]` gets an explicit y.
        if (extraPaddles) {
            players[3] = new Player(false);
            players[3].offsetX = 38400;
            players[3].y = 10496;
            players[3].setup(1);
            players[1] = new Player(false);
            players[1].offsetX = -38400;
            players[1].setup(1);
        }

        // The first ball starts held by the main paddle
        Balls[ballCount] = new Ball(players[0].x, 70656, ballSize() / 3, ballSize(), (byte) 0);
        Balls[ballCount].ballMode = true;
        Balls[ballCount].holder = players[0];

        // Mode 0 ignores the chosen starting power-up; choices 1, 2 and 3 set power flags 256, 2
        // and 1.
        if (mode != 0) {
            switch (startPowerUp) {
                case 1:
                    Balls[ballCount].setPowerFlags(256);
                    break;
                case 2:
                    Balls[ballCount].setPowerFlags(2);
                    break;
                case 3:
                    Balls[ballCount].setPowerFlags(1);
                    break;
                default:
                    break;
            }
        }

        Balls[ballCount].snapToRoad();
        ballCount++;

        cursorY = -1;
        cursorFrame = -1;
        introTicks = 0;
        key1 = 0;
        key2 = 0;
        highlight = -1;
        SoundManager.stopAll();
        int delay;
        // The pre-start countdown is 22 for the fall-through stage, or 15 plus the difficulty's
        // column 11.
        if (fallThruMode) {
            initBonusStage(cameraX);
            delay = 22;
        } else {
            delay = 15 + levelData[difficulty][11];
        }
        countdown = delay;
        // A cached background sized for other map dimensions is dropped. Otherwise the tiles are
        // redrawn at (-5, -39), which cancels the +5 and +39 offsets in cell-based coordinates.
        // The clip is 10 pixels per cell plus 2 rows.
        if (cachedCols != mapWidth || cachedRows != mapHeight) {
            background = null;
            backGraphics = null;
        }
        if (background != null && tilesImage != null && backGraphics != null) {
            backGraphics.setClip(0, 0, mapWidth * 10, mapHeight * 10 + 2);
            backGraphics.drawImage(tilesImage, -5, -39, 0);
        }
        System.gc();
    }
}
