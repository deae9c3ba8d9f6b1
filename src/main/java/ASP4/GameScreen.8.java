/*
 * Runs the in-race frame and part of the menu flow on a GameCanvas, with almost all game state
 * held in static fields that the methods share. drawScene advances the track and paints the road.
 * It then paints two background strips that wrap horizontally inside a clip window, and files
 * active actors into depth-sorted per-slot lists through insertActor. After that it draws the
 * dashboard, effects and line overlays. resetGame must run before a race, because it restores
 * camera, player, counters and traffic to start values chosen by gameMode. Menus move through
 * menuTable rows and keep a stack of earlier menus, and confirm dialogs paint once into an
 * off-screen buffer and then redraw only the selection on top of it.
 */
package ASP4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import jukebox.MMAPlayerCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    static final int[] keyCodes = {51, 52, 54, 55, 73, 56, 57, 58};
    static final int[][] colorRows;
    static final int baseLayer;
    static final int[][] saveState;
    static final int frameDelay;
    /**
     * Drawing target for every helper here; beginBufferDraw points it at bufferGraphics until
     * endBufferDraw restores it.
     */
    static Graphics graphics;
    /**
     * Indexed by key slot, and the menu handlers read a negative entry as a fresh press: slots 15,
     * 18 and 6 confirm, 11/3 and 13/5 move up, 12/9 and 14/7 move down.
     */
    static byte[] keyPressed;
    static byte[] keyReleased;
    static boolean isRunning;
    static long startTime;
    private static long lastFrameTime;
    static int currentScreen;
    static boolean menuReset;
    /**
     * Off-screen context and image used by the confirm dialog; drawBuffer copies bufferImage onto
     * the screen at (0, 0).
     */
    static Graphics bufferGraphics;
    static Image bufferImage;
    /**
     * Holds the screen context while the buffer is the target, and is null outside a
     * beginBufferDraw/endBufferDraw pair.
     */
    static Graphics savedGraphics;
    static int tick;
    static Sprite activeLayer;
    static byte[][] rawBlocks;
    /**
     * Selected item for each of ten menu slots; initMenus allocates it and menuChanged alongside
     * it.
     */
    static int[] menuSelection;
    static boolean menuDirty;
    static boolean clickSound;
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
    static int currentMenu;
    static byte[] stageParams;
    /**
     * Modes 2 and 3 leave out traffic and the four extra actors, and resetGame also gives modes 4
     * and 5 their own lives and timing.
     */
    static int gameMode;
    static boolean isGoldMedal;
    static boolean isFailed;
    static int[] raceStats;
    static int nextScreen;
    static int screenTimer;
    static boolean gameOverFlag;
    static int fadeLevel;
    static int[] trackParams;
    static short[][] levelData;
    static int viewX;
    static int viewY;
    static boolean soundOn;
    static int speedLevel;
    static int gearLevel;
    static int scoreBonus;
    static int score;
    static int timeBudget;
    static int speedScale;
    static int gripRatio;
    static int alarmCount;
    static int alarmIndex;
    static int distance;
    static long elapsedTime;
    static int boostTimer;
    static int speedTarget;
    static int speedCurrent;
    static int speedPrevious;
    static int accel;
    static int friction;
    static int livesLeft;
    static int turnRate;
    static int crashTimer;
    static boolean bonusActive;
    static Image logoImage;
    static Sprite[] sprites;
    static Image[][] frameImages;
    static int[][] frameOffsets;
    static int cursorX;
    static int cursorY;
    static Image backBuffer;
    static Graphics barGraphics;
    static int highlightIndex;
    static int highlightTimer;
    static int[] highScores;
    static int distanceTravelled;
    static int fadeDir;
    static int airTime;
    static Sprite[] fonts;
    static Sprite bannerSprite;
    static int kills;
    static int brakeTimer;
    static boolean braking;
    static short[] sfxData;
    static byte[] loadingText;
    static Sprite loadingSprite;
    static int menuStep;
    static int ambientR;
    static int cameraHeight;
    static int bonus;
    static int phase;
    static int cameraAngle;
    static int cameraSegment;
    static int cameraX;
    static int cameraZ;
    static int keyLock;
    static int combo;
    static int hitFlash;
    static int deathTimer;
    static int flashTimer;
    static int horizonY;
    static Image leftImage;
    static Image bottomImage;
    static int leftWheelX;
    static int carBaseX;
    static int carScreenX;
    static int bottomOffset;
    static int bottomBase;
    static int bottomY;
    static int colorB;
    static int hudColor;
    static int groundColor;
    static int colorBaseFar;
    static Image[][] bonusImages;
    static int goodColor;
    static int badColor;
    static int bgColor;
    /**
     * Number of track segments; the slot and camera segment arithmetic wraps by this amount.
     */
    static int mapWidth;
    static int[] columnA;
    static int[] columnB;
    static int maxLives;
    static boolean autoFireDefault;
    static int trafficDensity;
    static short[] bulletY;
    static int[] ghostX;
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
     * Lowest y that the background strips and fills may reach in drawScene.
     */
    static int clipBottom;
    /**
     * Queued by drawScene on every frame, even when hideSprites is set.
     */
    static Actor player;
    static Actor enemyA;
    static boolean autoFire;
    static int scaleFactor;
    static Actor bossLevel;
    static Actor enemyC;
    static Actor bossPlayer;
    static Actor ammoEntity;
    static Actor[] dynamicActors;
    static int lives;
    static int lapIndex;
    static int bonusPoints;
    static int bestTime;
    static String enteredName;
    static int nameLength;
    static long elapsedMillis;
    static int chargeA;
    static int chargeB;
    static int chargeC;
    /**
     * Stops dynamicActors and the stage overlays from being queued or drawn, but not the player.
     */
    static boolean hideSprites;
    static int bonusCountdown;
    static boolean finished;
    /**
     * Five pairs read by drawScene: [0] is an angle masked to 0..2047, and [1] is added to the
     * streak length.
     */
    static int[][] randomOffsets;
    static int segmentStep;
    static int animTimer;
    static boolean crashed;
    static int cameraRoll;
    static int originY;
    /**
     * Triples of x offset, y offset and height above row 289, picked out by index through the
     * entries of pathGroups.
     */
    static int[] pathPoints;
    static int[][] pathGroups;
    public static Image lockImage;
    public static String defaultText;
    public static String activeText;
    /**
     * Countdown shown and updated only on screen 47; timeLeftMs falls by real elapsed time and
     * lastTimeMs holds the previous sample.
     */
    public static int timeLeft;
    public static int timeLeftMs;
    public static long lastTimeMs;
    static int[] pathData;
    static int pathY;
    static int[] colA;
    static int[] colB;
    static boolean bonusFlag;
    static int[][] eventQueue;
    /**
     * A value of 0 adds the notice line to menu backgrounds.
     */
    public static int versionCode;

    private static void drawScene() throws Exception
    {
        // The clip is reset to full both before and after the road, so later drawing starts from a
        // known clip whatever drawRoad leaves.
        updateTrack();
        setFullClip();
        drawRoad();
        setFullClip();

        // The lower strip's height is cut so its bottom edge stops at clipBottom; for example,
        // bottomY 250, height 60 and clipBottom 289 give bottom_y2 289 and bottom_h 39.
        int bottom_h = bottomImage.getHeight();
        int bottom_y2 = bottomY + bottom_h;
        if(bottom_y2 > clipBottom)
        {
            bottom_y2 = clipBottom;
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
            if(car_y2 > clipBottom)
            {
                car_y2 = clipBottom;
                car_h = car_y2 - carScreenX;
            }
            // Rows from the window top at 54 down to the upper strip are filled with hudColor.
            if(carScreenX > 54)
            {
                graphics.setColor(hudColor);
                graphics.fillRect(0 - cameraRoll, 54, 240, Math.min(carScreenX, clipBottom) - 54);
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
            if(bottom_y2 < clipBottom)
            {
                graphics.setColor(colorBaseFar);
                graphics.fillRect(0 - cameraRoll, bottom_y2, 240, clipBottom - bottom_y2);
            }
        }
        // insertActor only files actors into the per-slot lists and draws nothing itself.
        if(!hideSprites)
        {
            for(int i = 0; i < dynamicActors.length; i++)
                insertActor(dynamicActors[i]);

        }
        // Modes 2 and 3 never queue these four actors, which matches resetGame leaving them alone
        // in those modes.
        if(gameMode != 2 && gameMode != 3)
            insertActor(ammoEntity);
        if(gameMode != 2 && gameMode != 3)
            insertActor(enemyA);
        if(gameMode != 2 && gameMode != 3)
            insertActor(bossPlayer);
        if(gameMode != 2 && gameMode != 3)
            insertActor(bossLevel);
        insertActor(player);
        drawDashboard();
        drawEffects(graphics, true);
        // The overlays depend on player.stage: above 1 it draws five streaks, and above 2 it also
        // draws the projected path lines.
        if(!hideSprites && player.stage > 1)
        {
            setFullClip();
            clipToRect(1, 55, 238, 233);
            for(int j = 0; j < 5; j++)
            {
                // The table is read at the angle and at 512 minus the angle, both masked to
                // 0..2047. The results are scaled by 16 and used as fixed-point factors that are
                // shifted right by 12 after multiplying.
                int cos = UI.sinTable[512 - randomOffsets[j][0] & 0x7ff] << 4;
                int sin = UI.sinTable[randomOffsets[j][0] & 0x7ff] << 4;
                // Each streak runs from 20 units to len units away from (120, 170 + colorB), with
                // its end x also moved by segmentStep. For example, colorB 0 and offset 40 give
                // len (60 + 40) / 10 = 10.
                int len = (60 - colorB + randomOffsets[j][1]) / 10;
                // Angles from 624 to 1416 use goodColor, and every other angle uses badColor.
                if(randomOffsets[j][0] >= 624 && randomOffsets[j][0] <= 1416)
                    graphics.setColor(goodColor);
                else
                    graphics.setColor(badColor);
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
     * actors, plus slot 9 for actors whose depth is below cameraX, and canSpawn(i) can still
     * refuse.
     */
    private static void insertActor(Actor actor)
    {
        if(!actor.active)
            return;
        int i;
        if((i = actor.segment - ghostX[0]) < 0)
            i += mapWidth;
        if(i < 9 || i == 9 && actor.depth < cameraX)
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
    private static void resetGame() throws Exception
    {
        pathY = pathData[0];
        if(pathY >= 140)
            UI.setVolume(0, 100);
        resetTrack();
        ambientR = 128;
        cameraHeight = 1220;
        colorB = 0;
        isGoldMedal = false;
        isFailed = false;
        for(int i = 0; i < 2; i++)
            dynamicActors[i].active = false;

        if(gameMode != 2 && gameMode != 3)
            enemyA.active = false;
        if(gameMode != 2 && gameMode != 3)
            bossPlayer.active = false;
        if(gameMode != 2 && gameMode != 3)
            bossLevel.active = false;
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
        cameraX = player.depth - 640;
        cameraZ = player.altitude;
        keyLock = 0;
        hitFlash = 0;
        deathTimer = 0;
        if(cameraX < 0)
        {
            cameraX += 1024;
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
        int total = base + (base * trackParams[4] >> 12);
        gripRatio = base * 4096 / total;
        speedScale = 1024;
        timeBudget = 0;
        chargeA = 0;
        chargeB = 0;
        chargeC = 0;
        hideSprites = false;
        cameraZ = player.altitude;
        kills = 0;
        alarmIndex = -1;
        alarmCount = 0;
        autoFire = autoFireDefault;
        scaleFactor = 16384;
        maxLives = 7;
        // Spawn rates scale with trafficDensity / 128, so at density 128 the first three rows get
        // 30 and the other four get 20; both columns of each row start equal.
        for(int i = 0; i < 7; i++)
        {
            if(i < 3)
                Actor.spawnRates[i][1] = 30 * trafficDensity >> 7;
            else
                Actor.spawnRates[i][1] = 20 * trafficDensity >> 7;
            Actor.spawnRates[i][0] = Actor.spawnRates[i][1];
        }

        if(gameMode != 2 && gameMode != 3)
            Actor.resetTraffic();
        // Lives are 1 in mode 5, 0 in mode 3, 3 in mode 2 and maxLives (7) in every other mode;
        // livesLeft copies this value later.
        if(gameMode == 5)
            lives = 1;
        else
        if(gameMode == 3)
            lives = 0;
        else
        if(gameMode == 2)
            lives = 3;
        else
            lives = maxLives;
        resetCounters();
        elapsedTime = 0L;
        for(int i = 0; i < raceStats.length; i++)
            raceStats[i] = 0;

        player.stage = 0;
        Actor.wave = 1;
        // The per-mode block runs before speedTarget, speedPrevious and speedCurrent copy
        // speedScale. That order lets mode 4's value of 4096 reach them, while other modes keep
        // 1024.
        if(gameMode == 5)
        {
            bonusCountdown = 20;
        } else
        if(gameMode == 4)
        {
            timeBudget = 30000;
            raceStats[13] += 30000;
            speedScale = 4096;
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
            enteredName = "";
            nameLength = 0;
            player.stage = -1;
        }
        lapIndex = 0;
        bonusActive = false;
        crashTimer = 0;
        cursorX = 0;
        highlightIndex = -1;
        cursorY = -1;
        highlightTimer = 0;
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
        braking = false;
        boostTimer = 0;
        speedTarget = speedScale;
        speedPrevious = speedScale;
        speedCurrent = speedScale;
        accel = 0;
        friction = 4096;
        livesLeft = lives;
        turnRate = 1024;
        bonus = 0;
        Actor.resetStatics();
        resetLevelState();
        animTimer = 0;
        flashTimer = 0;
        combo = 0;
        Actor.hitCount = 0;
        Actor.comboTimer = 0;
        finished = false;
        crashed = false;
        // Every entry is cleared before the queue reference is dropped.
        if(eventQueue != null)
        {
            for(int i = 0; i < eventQueue.length; i++)
                eventQueue[i] = null;

            eventQueue = (int[][])null;
        }
    }

    private static void markFinished()
    {
        // gameOverFlag and fadeLevel are set before the switch to screen 39, so that screen finds
        // them already updated.
        gameOverFlag = true;
        fadeLevel = 0;
        changeScreen(39);
    }

    private static void drawTimeLeft() throws Exception
    {
        if(currentScreen == 47)
        {
            fonts[0].visible = 1;
            // Seconds are rounded to the nearest whole number, so 1499 ms shows 1 and 1500 ms
            // shows 2, and string 112 is placed before them.
            int i = (timeLeftMs + 500) / 1000;
            String s = (new StringBuffer()).append(new String(UI.readBytes(112), "UTF-8")).append(" ").append(i).toString();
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
                changeScreen(55);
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
        // Only index 0 gives a value, which is the MMAPlayerCanvas record cut to a byte; every
        // other index gives -1.
        if(i == 0)
            return (byte)MMAPlayerCanvas.getRecordValue();
        else
            return -1;
    }

    private static void stopSound(int i)
    {
        // Only index 0 has any effect.
        if(i == 0)
            MMAPlayerCanvas.decrementRecord();
    }

    private static void resumeSound()
    {
        MMAPlayerCanvas.openConfigLink();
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
        frameImages = (Image[][])null;
        bannerSprite = null;
        bonusImages = (Image[][])null;
        columnA = null;
        columnB = null;
        colA = null;
        colB = null;
        bulletY = null;
        UI.sinTable = null;
        bufferImage = null;
        // Each sprite slot is set to null before the array reference itself is dropped.
        if(sprites != null)
        {
            for(int i = 0; i < sprites.length; i++)
                sprites[i] = null;

        }
        sprites = null;
        rawBlocks = (byte[][])null;
        if(!flag)
        {
            graphics = null;
            bufferGraphics = null;
            activeLayer = null;
            Sprite.spriteCache = null;
            frameOffsets = (int[][])null;
            backBuffer = null;
            barGraphics = null;
            fonts = null;
            sfxData = null;
            lockImage = null;
            UI.stringTable = (byte[][])null;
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
        currentMenu = menu;
        menuDirty = true;
        if(currentScreen == 16)
            menuSelection[0] = 0;
    }

    private static void selectMenuItem(int item)
    {
        int index = 0;
        int target;
        // -2: special action, -3: no action, -1: go back
        if((target = menuTable[currentMenu][item + 3]) == -2)
        {
            UI.performAction(0);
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
        menuStack[menuDepth] = currentMenu;
        changeScreen(screen);
        currentMenu = target;
        menuDepth++;
    }

    private static void menuBack()
    {
        // At depth 0 nothing happens. Otherwise it pops the previous menu, forces a repaint and
        // returns to that menu's screen.
        if(menuDepth > 0)
        {
            menuDepth--;
            currentMenu = menuStack[menuDepth];
            menuDirty = true;
            changeScreen(menuTable[currentMenu][0]);
        }
    }

    // returns true when the selection is confirmed
    private static boolean handleMenuKeys(int menu, int count, int upKey, int downKey, boolean wrap)
    {
        // Confirm counts only while menuDirty is set, and it returns before any move is applied in
        // the same call.
        if(menuDirty && (keyPressed[15] < 0 || keyPressed[18] < 0 || keyPressed[6] < 0))
        {
            if(clickSound)
            {
                try
                {
                    UI.playSound(0);
                }
                catch(Exception exception) { }
            }
            return true;
        }
        // upKey chooses the slot pair for moving up: 11 or 3 listens to slots 11 and 3, while 13
        // or 5 listens to 13 and 5. With wrap, item 0 moves to count - 1; without it, the
        // selection stays at 0.
        if((upKey == 11 || upKey == 3) && (keyPressed[11] < 0 || keyPressed[3] < 0))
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
        if((upKey == 13 || upKey == 5) && (keyPressed[13] < 0 || keyPressed[5] < 0))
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
        if((downKey == 12 || downKey == 9) && (keyPressed[12] < 0 || keyPressed[9] < 0))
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
        if((downKey == 14 || downKey == 7) && (keyPressed[14] < 0 || keyPressed[7] < 0))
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
        activeLayer.visible = 1;
        activeLayer.paint(graphics, 0, 120, 120, 0);
        if(versionCode == 0)
            drawCopyright(false);
    }

    private static void drawCopyright(boolean highlight)
    {
        // highlight only chooses font 1's visible state before the fixed notice is drawn centred
        // at y 294.
        if(highlight)
            fonts[1].visible = 1;
        else
            fonts[1].visible = 0;
        drawText("\u00a9 2008 NORTHWIND GAMES", 1, 120, 294, 17);
    }

    private static void setViewOffset(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    private static void setViewPosition(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    private static boolean toggleSound(int key) throws Exception
    {
        boolean handled = false;
        // Only key 0 with a confirm press flips sound, passes the new state to the player, saves
        // options and restarts music when sound is turned on. The return value says whether it
        // acted.
        if(key == 0 && (keyPressed[15] < 0 || keyPressed[18] < 0 || keyPressed[6] < 0))
        {
            soundOn = !soundOn;
            MMAPlayerCanvas.setEnabled(soundOn);
            saveOptions();
            if(soundOn)
                UI.playMusic(7, 0, 1);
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
        if((sprite = sprites[saveState[mode][2]]).frames == null || sprite.frames[anim] == null || sprite.frames[anim][0] == null)
        {
            sprite.loadAnimation(anim, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static boolean updateConfirmMenu(int menu)
    {
        // Background, panel and wrapped prompt are painted into the buffer only when the selection
        // changed or menuReset is set. Every call then copies the buffer and draws the two options
        // and the cursor over it.
        if(menuChanged[menu] || menuReset)
        {
            if(menuReset)
                menuSelection[menu] = 0;
            menuReset = false;
            menuChanged[menu] = false;
            beginBufferDraw();
            setClip(0, 0, 240, 320);
            drawMenuBackground();
            graphics.setColor(0);
            graphics.fillRect(0, 77, 240, 120);
            String text;
            // Screen 34 uses text 125 and every other screen uses text 5, wrapped to 220 pixels.
            if(currentScreen == 34)
                text = wrapText(UI.getText(125), 3, 220);
            else
                text = wrapText(UI.getText(5), 3, 220);
            fonts[3].visible = 0;
            drawTextBlock(text, 3, 120, 87, 17);
            drawSoftkeys(2, 1, 0);
            endBufferDraw();
            setClip(0, 0, 240, 320);
            menuChanged[menu] = false;
        }
        drawBuffer();
        for(int i = 0; i < 2; i++)
        {
            if(menuSelection[menu] == i)
                fonts[0].visible = 1;
            else
                fonts[0].visible = 0;
            // Item 0 shows string 13 and item 1 shows string 14, 21 pixels apart from y 144, with
            // the cursor 3 pixels above the selected row.
            drawStringById(i == 1 ? 14 : 13, 0, 120, 144 + 21 * i, 6);
        }

        drawCursor(true, 45, 144 + menuSelection[menu] * 21 - 3, true);
        // Key slot 19 leaves at once with a true result and the selection reset to 0.
        if(keyPressed[19] < 0)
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
                changeScreen(55);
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
            index = VehicleData.entries[stageParams[4]][1];
        else
            index = 19;
        if(sprites != null && sprites[index] != null)
        {
            loadingSprite = sprites[index];
            return;
        }
        loadingSprite = loadSprite(index, false, 0, -1);
        loadingSprite.loadAnimation(0, 0, -1, -1);
    }

    private static void drawLoadingScreen()
    {
        setClip(0, 0, 240, 320);
        graphics.setColor(14607345);
        fillClippedRect(0, 0, 240, 320);
        if(loadingSprite != null)
        {
            loadingSprite.visible = 0;
            loadingSprite.paint(graphics, 0, 0, 270, 0);
        } else
        {
            // Without loadingSprite, it falls back to the vehicle's entry in sprites and uses
            // vehicle 0 when stageParams[4] is negative, so that entry must already be loaded.
            byte vehicle = stageParams[4] < 0 ? (byte)0 : stageParams[4];
            int index = VehicleData.entries[vehicle][1];
            sprites[index].visible = 0;
            sprites[index].paint(graphics, 0, 0, 270, 0);
        }
        int offset = 0;
        fonts[0].visible = 0;
        // Text is skipped when loadingText is null, and the progress display is drawn at (120, 50)
        // either way.
        if(loadingText != null)
            drawEncodedString(loadingText, 0, 120, 120, 3);
        drawProgress(120, 50);
        fonts[2].visible = 1;
    }
}
