/*
 * Holds the game screen's state in static fields and provides the routines that reset a race and
 * drive the menus, dialogs and countdown. setupLevel clears the actors and places the player, then
 * sets up the camera, scoring and timers, and finally applies overrides for game modes 2 to 5. The
 * menu helpers keep a stack of menu rows in counters, with selected as its depth. checkLocked
 * turns key presses into a per-slot option index kept in hiScores. The drawing helpers all paint
 * through screenGraphics. pushBuffer and popBuffer temporarily point it at bufferGraphics, so a
 * backdrop can be built once and later redrawn with drawBackground.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import jukebox.GameCore;

public final class GameView extends GameCanvas implements Runnable {
  static final int[] SOFT_KEYS = {15, 23, 28};
  /**
   * openMenu uses this value as the "do nothing" marker in a menu row's target column.
   */
  public static int scrollOffset = -3;
  static final int[][] layoutTable;
  static final int layoutCount;
  static final int[][] frameTable;
  static final int typeCount;
  /**
   * Every drawing helper paints through this target, so code that calls pushBuffer redirects all
   * of them at once.
   */
  static Graphics screenGraphics;
  /**
   * Indexed by key code; a negative entry is what the input checks treat as a press.
   */
  static byte[] keyState;
  static byte[] keyLatch;
  static boolean running;
  static int frameNo;
  private static long lastTick;
  /**
   * Identifies the active screen. Methods branch on it: 47 enables the countdown, 16, 18 and 43
   * select the key filters, 34 changes the dialog text and 17 makes option 1 leave to screen 55.
   */
  static int currentKey;
  static boolean forceRedraw;
  static boolean paused;
  static int tick;
  static Graphics bufferGraphics;
  static Image backgroundImage;
  /**
   * Holds the real screen target only between pushBuffer and popBuffer, and is null otherwise.
   */
  static Graphics savedGraphics;
  static Sprite mainSprite;
  static byte[][] imageBytes;
  static byte[] messageBytes2;
  /**
   * Used as a per-slot option index for the menus (ten slots), kept in the range 0 to maxValue-1
   * by checkLocked.
   */
  static int[] hiScores;
  static boolean menuDirty;
  static boolean canAdvance;
  static boolean[] dirtyFlags2;
  /**
   * Stack of earlier menu rows; selected is its depth, so menus can nest at most ten deep before
   * this array overflows.
   */
  static int[] counters;
  static int selected;
  /**
   * Index of the current menu row in unitStats; column 0 of a row is its screen and columns from 3
   * on are option targets.
   */
  static int frameCount;
  static byte[] inputFlags;
  static int gameMode2;
  static boolean isWinning;
  static boolean bossDone;
  static int[] eventCounts;
  static int rowIndex;
  static int columnIndex;
  static boolean isDemo;
  static int delayTicks;
  static int[] speedTable;
  static short[][] spriteBounds;
  static int hitCount2;
  static int anchorY;
  static boolean altSkin;
  static int dirtyFlags;
  static int credits;
  static int cameraX3;
  static int cameraX;
  static int cameraX2;
  static int fadeStep;
  static int boostTimer;
  static int currentText;
  static int itemIndex;
  static long distance;
  static int steer;
  static int zoomTarget;
  static int zoomLast;
  static int zoomStart;
  static int tilt;
  static int brightness;
  static int startLevel;
  static int horizonY;
  static int scoreFlash;
  static boolean scoreDirty;
  static int raceTime;
  static Image logoImage;
  static Sprite[] sprites;
  static int[][] imagePixels;
  static int clipX;
  static int messageSlot;
  static Image backBuffer;
  static Graphics backGraphics;
  static int messageId;
  static int flashTimer;
  static int[] lapTimes;
  static int bonusA;
  static int bonusB;
  static int bonusTotal;
  static Sprite[] buttons;
  static Sprite bannerSprite;
  static int cachedRight;
  static int impactTimer;
  static boolean impactActive;
  static short[] shortTable;
  static byte[] messageBytes;
  static Sprite logo;
  static int animPhase;
  static int animLimit;
  static int sway;
  static int originX2;
  static int originX;
  static int cameraPos;
  static int lateral;
  static int drift;
  static int bumpAccum;
  static int skidTimer;
  static int scrollStep;
  static int scrollLimit;
  static int boostCharge;
  static int baseY;
  static Image bgImageA;
  static Image bgImageB;
  static int panTarget;
  static int lastScoreIndex;
  static int nextTrack;
  static int groundOffset;
  static int loopLength;
  static int groundY;
  static int cameraZ;
  static Image[][] fontImages;
  static int trackLength;
  static int[] angleTable;
  static int[] animFrames;
  static int nearbyBest;
  static boolean hasRoute;
  static int gravity;
  static short[] objectFlags;
  static Level player;
  static Level enemy;
  static boolean routeEnabled;
  static int scaleFactor;
  static Level boss;
  static Level ball;
  static Level cursor;
  static Level boss2;
  static Level[] actors;
  static int bestLevel;
  static int bonusDistance;
  static int bonusCount;
  static int chatIndex;
  static String chatText;
  static int chatLength;
  static long bonusCash;
  static int tally;
  static int streak;
  static int combo;
  static boolean finished;
  static int bonusBase;
  static boolean reversing;
  static int animTick;
  static boolean resultShown;
  public static Image lockImage;
  public static String defaultMessage;
  public static String currentMessage;
  /**
   * Countdown values are in milliseconds; countdown starts equal to countdownMax and
   * updateCountdown lowers it.
   */
  public static int countdownMax;
  public static int countdown;
  public static long lastFrameTime;
  static int[] flagData;
  static int heroHealth;
  static int[] particleYs;
  static int[] particleXs;
  /**
   * Point totals per level. A level's range runs from entry tier-1 to entry tier, which the dialog
   * gauge uses.
   */
  static final int[] levelThresholds;
  static int[][] eventQueue;
  static int progress;
  static int progressBar;
  static boolean barVisible;
  public static int dialogMode;

  /**
   * Must run before a race. Later steps read fields set earlier, so the order of assignments
   * matters. Modes 2 and 3 keep the current active state of enemy, cursor, boss and boss2 and skip
   * Level.resetOpponents; every other mode deactivates those actors.
   */
  private static void setupLevel() throws Exception {
    heroHealth = flagData[0];
    if (heroHealth >= 140) {
      DataReader.randomRange(0, 100);
    }
    initParticles();
    animPhase = 128;
    animLimit = 1220;
    cameraZ = 0;
    isWinning = false;
    bossDone = false;
    for (int i = 0; i < 2; i++) {
      actors[i].active = false;
    }
    if (gameMode2 != 2 && gameMode2 != 3) {
      enemy.active = false;
    }
    if (gameMode2 != 2 && gameMode2 != 3) {
      cursor.active = false;
    }
    if (gameMode2 != 2 && gameMode2 != 3) {
      boss.active = false;
    }
    ball.active = false;
    if (gameMode2 != 2 && gameMode2 != 3) {
      boss2.active = false;
    }
    // Puts the player on the last track segment, and the camera below is derived from the position
    // set here.
    player.setPosition(0, trackLength - 1, 1023, 0);
    player.motionX = 0;
    player.motionY = 0;
    player.active = true;
    Level.activeCount = 0;
    Level.focusIndex = -1;
    originX2 = 0;
    originX = 0;
    cameraPos = player.segment;
    lateral = player.segmentOffset - 640;
    drift = player.lane;
    bumpAccum = 0;
    scrollStep = 0;
    scrollLimit = 0;

    // Keep the camera 640 units behind the player, stepping back a segment when needed
    if (lateral < 0) {
      // Segments are 1024 units long. For example, a player offset of 300 gives lateral -340,
      // which becomes 684 one segment back; from segment 0 the camera wraps to segment
      // trackLength-1.
      lateral += 1024;
      cameraPos--;
      if (cameraPos < 0) {
        cameraPos += trackLength;
      }
    }
    panTarget = 0;
    groundOffset = 0;
    baseY = 190;
    cameraX3 = 0;
    Level.scaleX = 4096;
    Level.scaleY = 4096;

    {
      // fadeStep is the 4096-based ratio of the sprite height to that height enlarged by
      // speedTable[4]/4096. For example, h=100 and speedTable[4]=2048 give a scaled height of 150,
      // so fadeStep = 409600/150 = 2730. The scaled height must not be zero.
      short _h = spriteBounds[inputFlags[0]][3];
      int _scaled = _h + (_h * speedTable[4] >> 12);
      fadeStep = _h * 4096 / _scaled;
    }
    // 1024 is a quarter of the 4096 fixed-point unit; mode 4 raises it to the full 4096 below.
    cameraX2 = 4096 / 4;
    cameraX = 0;
    tally = 0;
    streak = 0;
    combo = 0;
    finished = false;
    drift = player.lane;
    cachedRight = 0;

    currentText = -1;
    boostTimer = 0;
    routeEnabled = hasRoute;

    scaleFactor = 16384;

    int slotlength = 7;
    nearbyBest = slotlength;

    // Fills both columns of seven slots with the same limit: 30*gravity>>7 for the first three and
    // 20*gravity>>7 for the rest. With gravity 128 these are exactly 30 and 20.
    for (int i = 0; i < slotlength; i++) {
      Level.thresholds[i][1] = (i < 3 ? 30 : 20) * gravity >> 7;
      Level.thresholds[i][0] = Level.thresholds[i][1];
    }
    if (gameMode2 != 2 && gameMode2 != 3)
      Level.resetOpponents();
    // Mode 5 gives 1, mode 3 gives 0, mode 2 gives 3, and every other mode gives all seven slots.
    bestLevel = (gameMode2 == 5 ? 1 : (gameMode2 == 3 ? 0 : (gameMode2 == 2 ? 3
            : nearbyBest)));
    initRandomTable();

    distance = 0L;

    for (int i = 0; i < eventCounts.length; i++)
      eventCounts[i] = 0;

    player.status = 0;
    Level.lap = 1;

    // Mode 4 starts with 30000 already added to cameraX and eventCounts[13]. Modes 2 and 3 restart
    // the player seven segments before the start, at speed 68266 with status -1, and each clears
    // its own bonus fields.
    switch (gameMode2) {
      case 5:
        bonusBase = 20;
        break;
      case 4:
        cameraX = 30000;
        eventCounts[13] = eventCounts[13] + 30000;
        cameraX2 = 4096;
        break;
      case 3:
        player.setPosition(0, trackLength - 1, (-7) * 1024, 0);
        player.speed = 68266;
        bonusCash = 0L;
        player.status = -1;
        break;
      case 2:
        player.setPosition(0, trackLength - 1, (-7) * 1024, 0);
        player.speed = 68266;
        bonusCount = 0;
        chatIndex = 0;
        chatText = "";
        chatLength = 0;
        player.status = -1;
        break;
    }

    bonusDistance = 0;
    scoreDirty = false;

    scoreFlash = 0;
    clipX = 0;
    messageId = -1;
    messageSlot = -1;
    flashTimer = 0;
    for (int i = 0; i < 1; i++)
      lapTimes[i] = 0;
    bonusA = 0;
    bonusB = 0;
    bonusTotal = 0;

    nextTrack = lastScoreIndex;

    groundY = loopLength;

    panTarget = 0;
    groundOffset = 0;

    Level.resetState();
    impactTimer = 0;
    impactActive = false;
    steer = 0;
    // The zoom fields are copied here, after the mode switch, so mode 4 starts zoomed at 4096
    // rather than at 1024.
    zoomTarget = cameraX2;
    zoomStart = cameraX2;
    zoomLast = cameraX2;
    tilt = 0;
    brightness = 4096;
    startLevel = bestLevel;
    horizonY = 1024;
    sway = 0;

    Level.prepareRace();
    stopShake();
    animTick = 0;
    boostCharge = 0;
    skidTimer = 0;
    Level.hitCount = 0;
    Level.comboCount = 0;
    reversing = false;
    resultShown = false;
    // The entries are cleared before the queue is dropped, so nothing is left holding the queued
    // arrays.
    if (eventQueue != null) {
      for (int i = 0; i < eventQueue.length; i++) eventQueue[i] = null;
      eventQueue = null;
    }
  }

  /**
   * Marks demo play, resets its delay counter and switches to screen 39.
   */
  private static void startDemo() {
    isDemo = true;
    delayTicks = 0;
    setScreen(39);
  }

  /**
   * Draws only on screen 47. The remaining milliseconds are rounded to the nearest second, so 2499
   * shows 2 and 2500 shows 3, and the number follows text 112 and a space.
   */
  private static void showTimeBonus() throws Exception {
    if (currentKey != 47)
      return;
    buttons[0].palette = (1);
    int t = ((countdown + 500) / 1000);
    drawUtf8((new StringBuffer().append(new String(DataReader.getTextBytes(112),
            "UTF-8")).append(" ").append((t)).toString()).getBytes(
            "UTF-8"), 0, 120, 60,
            3);

  }

  /**
   * Only runs on screen 47 and subtracts the wall-clock time since the previous call.
   */
  private static void updateCountdown() {

    if (currentKey != 47)
      return;
    int t = (int) (System.currentTimeMillis() - lastFrameTime);
    lastFrameTime = System.currentTimeMillis();
    // A negative gap, or one over 500 ms, counts as zero, so a long stall or a clock jump takes no
    // time off the countdown.
    if ((t < 0) || (t > 500))
      t = 0;
    // The first real tick, while the countdown is still full, triggers controlMusic(0) once.
    if (t != 0 && countdown == countdownMax)
      controlMusic((0));
    countdown -= t;

    if (countdown <= 0)
      setScreen(55);
  }

  /**
   * Lists, per screen, which keys are accepted; screen 43 also accepts any key while slot 0 holds
   * option 2 or 4. Screens not listed accept nothing.
   */
  private static boolean isKeyAllowed(int key) {
    switch (currentKey) {
      case 16:
        return (key == 54 || key == 73);
      case 18:
        return (key == 23 || key == 1
                || key == 28 || key == 2);
      case 43:
        return (key == 9 || key == 8) || (hiScores[0] == 2 || hiScores[0] == 4);
    }
    return false;
  }

  /**
   * Loads the image on first use and shifts the point from the anchor bits to a top-left corner;
   * for example, HCENTER with a 20-pixel-wide image moves x left by 10. Any exception drops the
   * cached image, so the next call tries to load it again.
   */
  private static void drawLock(Graphics g, int x, int y, int anchor) {
    try {
      if (lockImage == null) {
        lockImage = Image.createImage("/lock.png");
      }
      if ((anchor & (1/* Graphics.HCENTER */)) != 0) {
        x -= (lockImage.getWidth() >> 1);
      }
      if ((anchor & (8/* Graphics.RIGHT */)) != 0) {
        x -= lockImage.getWidth();
      }
      if ((anchor & (2/* Graphics.VCENTER */)) != 0) {
        y -= (lockImage.getHeight() >> 1);
      }
      if ((anchor & (32/* Graphics.BOTTOM */)) != 0) {
        y -= lockImage.getHeight();
      }
      if (lockImage != null) {
        g.drawImage(lockImage, x, y, 0);
      }
    } catch (Exception e) {
      lockImage = null;
    }
  }

  /**
   * Only slot 0 has a stored value, read from GameCore and narrowed to a byte; every other slot
   * reports -1.
   */
  private static byte readMusicState(int slot) {
    if (slot == 0x00) {
      return (byte)GameCore.getSavedValue();
    }
    return (byte)-1;
  }

  /**
   * Only slot 0 does anything: it asks GameCore to store its current counter.
   */
  private static void controlMusic(int slot) {
    if (slot == 0) {
      GameCore.storeCurrentCounter();
    }
    return;
  }
  private static void openFullVersion() {
    GameCore.showFullVersionPrompt();
  }
  /**
   * Always releases the level's images, sprites and caches. Shared graphics, fonts, button sprites
   * and data chunks are also released when keepEngine is false, and the drawing helpers that use
   * them need those reloaded first.
   */
  private static void clearResources(boolean keepEngine) {
    bgImageA = null;
    bgImageB = null;
    logoImage = null;
    Level.spriteCache = null;
    Level.frameCache = null;
    Level.tileCache = null;
    Level.shapeCache = null;
    Level.colorCache = null;
    Level.pathCache = null;
    Level.dataCache = null;

    bannerSprite = null;
    fontImages = null;
    angleTable = null;
    animFrames = null;
    particleYs = null;
    particleXs = null;
    objectFlags = null;
    DataReader.resource = null;
    backgroundImage = null;
    if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) sprites[i] = null;
    }
    sprites = null;
    imageBytes = null;
    if (keepEngine) return;

    screenGraphics = null;
    bufferGraphics = null;
    mainSprite = null;
    Sprite.sharedData = null;
    imagePixels = null;
    backBuffer = null;
    backGraphics = null;
    buttons = null;
    shortTable = null;
    lockImage = null;
    DataReader.chunks = null;
    Cache.data = null;
  }

  /**
   * Allocates the ten-slot arrays that resetMenu, checkLocked and showMenu index, so it must run
   * before them.
   */
  private static void initMenuState() {
    hiScores = new int[10];
    dirtyFlags2 = new boolean[10];
    counters = new int[10];
    menuDirty = true;
  }

  /**
   * Clears every slot's option and redraw flag, empties the menu stack and makes row i current;
   * screen 16 starts with slot 0 on option 1.
   */
  private static void resetMenu(int i) {
    for (int j = (10); --j >= 0;) {
      hiScores[j] = 0;
      dirtyFlags2[j] = false;
    }
    selected = 0;
    frameCount = i;
    menuDirty = true;
    if (currentKey == 16) {
      hiScores[0] = 1;
    }
  }

  /**
   * The target in column optionIndex+3 selects the outcome: -2 runs action 0 and restores the
   * default message, scrollOffset changes nothing, and -1 goes back. Any other value is a row to
   * open. For example, with frameCount 4 and target 7, row 4 is pushed, the screen becomes
   * unitStats[7][0], frameCount becomes 7 and the depth grows by one.
   */
  private static void openMenu(int optionIndex) {
    int targetSel = unitStats[frameCount][optionIndex + 3];

    if (targetSel == -2) {
      DataReader.performAction(0);
      currentMessage = defaultMessage;
      return;
    }

    if (targetSel == scrollOffset)
      return;

    if (targetSel == -1) {
      returnToPrevious();
      return;
    }

    int nextScreen = unitStats[targetSel][0];

    counters[selected] = frameCount;
    setScreen(nextScreen);
    frameCount = targetSel;
    selected++;
  }

  /**
   * At the root (depth 0) this does nothing. Otherwise it pops the previous row and shows its
   * screen again.
   */
  private static void returnToPrevious() {
    if (selected <= 0)
      return;

    selected--;
    frameCount = counters[selected];
    menuDirty = true;
    setScreen(unitStats[frameCount][0]);
  }

  /**
   * When menuDirty is set and a confirm key (entries 15, 18 or 6) is down, returns true, playing
   * sound 7 on channel 0 if canAdvance is set and nothing is already playing there; sound errors
   * are ignored. Otherwise keyA and keyLeft select which key pairs lower or raise the slot's
   * option. Any such press marks the slot for redraw, and the method returns false.
   */
  private static boolean checkLocked(int slot, int maxValue, int keyA,
                                     int keyLeft, boolean clampAtMax) {
    if (menuDirty && (keyState[15] < 0
            || keyState[18] < 0 || keyState[6] < 0)) {
      if (canAdvance) {
        try {
          if (!DataReader.isPlaying(0)) {
            DataReader.play(7, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      return true;
    }

    // Moving past either end wraps around only when clampAtMax is set
    if ((keyA == 11 || keyA == 3)
            && (keyState[11] < 0 || keyState[3] < 0)) {
      // With maxValue 2 and clampAtMax true, lowering from 0 gives 1. Without clampAtMax the value
      // stays at 0, but the slot is still marked dirty.
      if (hiScores[slot] == 0) {
        if (clampAtMax)
          hiScores[slot] = maxValue - 1;
      } else {
        hiScores[slot] = hiScores[slot] - 1;
      }
      dirtyFlags2[slot] = true;
    }
    if ((keyA == 13 || keyA == 5)
            && (keyState[13] < 0 || keyState[5] < 0)) {
      if (hiScores[slot] == 0) {
        if (clampAtMax)
          hiScores[slot] = maxValue - 1;
      } else {
        hiScores[slot] = hiScores[slot] - 1;
      }
      dirtyFlags2[slot] = true;
    }

    if ((keyLeft == 12
            || keyLeft == 9)
            && (keyState[12] < 0 || keyState[9] < 0)) {
      // Raising from the top value maxValue-1 wraps to 0 only when clampAtMax is set.
      if (hiScores[slot] == maxValue - 1) {
        if (clampAtMax)
          hiScores[slot] = 0;
      } else {
        hiScores[slot] = hiScores[slot] + 1;
      }
      dirtyFlags2[slot] = true;
    }
    if ((keyLeft == 14
            || keyLeft == 7)
            && (keyState[14] < 0 || keyState[7] < 0)) {
      if (hiScores[slot] == maxValue - 1) {
        if (clampAtMax)
          hiScores[slot] = 0;
      } else {
        hiScores[slot] = hiScores[slot] + 1;
      }
      dirtyFlags2[slot] = true;
    }
    return false;
  }

  /**
   * Clears the whole 240x320 screen to black, draws frame 0 of mainSprite at (120,120), and adds
   * the notice line only in dialog mode 0.
   */
  private static void drawPauseBackdrop() {
    screenGraphics.setColor(0);
    fillClipped(0, 0, 240, 320);
    mainSprite.palette = 1;
    mainSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
    if (dialogMode == 0) {
      drawCopyright(false);
    }
  }

  /**
   * The flag only chooses palette 1 or 0 for buttons[1]; the position and anchor are fixed.
   */
  private static void drawCopyright(boolean leftAligned) {
    buttons[1].palette = (leftAligned ? 1 : 0);
    drawText("\u00a9 2008 SAMPLE STUDIO", 1, 120, 294, 17);
  }

  private static void setScrollPos(int x, int y) {
    hitCount2 = x;
    anchorY = y;
  }

  private static void setScrollTarget(int x, int y) {
    hitCount2 = x;
    anchorY = y;
  }

  /**
   * Only slot 0 responds. A confirm key flips altSkin, passes the new value to
   * GameCore.setSoundEnabled, and redraws the status; the return value reports whether that
   * happened.
   */
  private static boolean toggleMute(int slot) throws Exception {
    boolean handled = false;
    if (slot == 0) {
      if (keyState[15] < 0 || keyState[18] < 0
              || keyState[6] < 0) {

        altSkin = !altSkin;
        GameCore.setSoundEnabled(altSkin);

        drawStatus();
        handled = true;
      }
    }
    return handled;
  }

  /**
   * Must be paired with popBuffer. savedGraphics holds only one target, so calling this twice in a
   * row loses the real screen.
   */
  private static void pushBuffer() {
    savedGraphics = screenGraphics;
    screenGraphics = bufferGraphics;
  }

  private static void popBuffer() {
    screenGraphics = savedGraphics;
    savedGraphics = null;
  }

  /**
   * showMenu calls this every frame to repaint the backdrop it rebuilds only when a slot is dirty.
   */
  private static void drawBackground() {

    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
  }

  /**
   * Column 2 of frameTable maps an object type to its sprite, whose frame is loaded on demand.
   * Returns true only when a load was needed.
   */
  private static boolean ensureImageLoaded(int objType, int frameId) {
    int id = frameTable[objType][2];
    Sprite s = sprites[id];
    if (s.frames == null || s.frames[frameId] == null
            || s.frames[frameId][0] == null) {
      s.loadFrames(frameId, 0, 0, -1);
      return true;
    }
    return false;
  }

  /**
   * Runs a two-option dialog in a slot. A dirty or forced slot rebuilds the backdrop and text
   * off-screen; a forced one also resets to option 0. The options are then drawn at y 144 and 165,
   * with the selector 3 pixels above the chosen one. Key 19 resets to option 0 and returns true. A
   * confirm returns true, except on screen 17 where option 1 switches to screen 55 and returns
   * false.
   */
  private static boolean showMenu(int slot) {
    if (dirtyFlags2[slot] || forceRedraw) {
      if (forceRedraw) {
        hiScores[slot] = 0;
      }
      forceRedraw = false;
      dirtyFlags2[slot] = false;

      pushBuffer();
      setClip(0, 0, 240, 320);
      drawPauseBackdrop();

      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 77, 240, 120);
      // Screen 34 shows text 125; every other screen shows text 5, wrapped to 220 pixels.
      String text = wrapText(DataReader.getText(currentKey == 34 ? 125 : 5), 3, 220);
      buttons[3].palette = 0;
      measureText(text, 3, 120, 87, 17);
      showTextPair(2, 1, 0);

      popBuffer();
      setClip(0, 0, 240, 320);
      dirtyFlags2[slot] = false;
    }
    drawBackground();
    for (int i = 0; i < 2; i++) {
      buttons[0].palette = (hiScores[slot] == i ? 1
              : 0);
      drawPackedText(13 + i, 0, 120, 144 + i * 21,
              6);
    }
    drawSelector(true, 45,
            144 + hiScores[slot] * 21 - 3, true);

    if (keyState[19] < 0) {
      hiScores[slot] = 0;
      return true;
    }
    if (checkLocked(slot, 2, 11, 12, true)) {
      if (hiScores[slot] == 1 && currentKey == 17) {
        setScreen(55);
        return false;
      }
      return true;
    }

    return false;
  }

  /**
   * The sprite comes from column 1 of the Layouts row given by inputFlags[4], or sprite 19 when
   * that is negative. An already-loaded sprite is reused instead of being loaded again.
   */
  private static void loadMainSprite() throws Exception {
    int idx = inputFlags[4] >= 0 ? Layouts.table[inputFlags[4]][1]
            : 19;
    if (sprites != null && sprites[idx] != null) {
      logo = sprites[idx];
      return;
    }
    logo = loadSprite(idx, false, 0, -1);
    logo.loadFrames(0, 0, -1, -1);
  }

  /**
   * Paints a light background, then the logo at y 270. Without a logo it uses the level sprite,
   * treating a negative level as row 0. The wrapped message is centred at (120,120) above the rule
   * bar.
   */
  private static void drawSpriteFrame() {
    setClip(0, 0, 240, 320);

    screenGraphics.setColor(0xDEE3F1);
    fillClipped(0, 0, 240, 320);

    if (logo != null) {
      logo.palette = 0;
      logo.drawFrame(screenGraphics, 0, 0, 270, 0);
    } else {
      byte levelIndex = inputFlags[4] < 0 ? (byte) 0
              : inputFlags[4];
      int idx = Layouts.table[levelIndex][1];
      sprites[idx].palette = 0;
      sprites[idx].drawFrame(screenGraphics, 0, 0, 270, 0);
    }

    buttons[0].palette = 0;
    if (messageBytes != null) {
      measureUtf8(messageBytes, 0, 120, 120,
              3);
    }

    drawRuleBar(120, 50);

    buttons[2].palette = 1;
  }

  /**
   * The 180-pixel bar is centred on x, so x=120 spans 30 to 210. The black outline sits one pixel
   * outside it, and the label is drawn just above.
   */
  private static void drawRuleBar(int x, int y2) {
    x -= 90;
    y2--;
    screenGraphics.setColor(0);
    screenGraphics.drawRect(x - 1, y2 - 1, 181, 3);
    screenGraphics.setColor(0x484848);
    fillClipped(x, y2, 180, 2);

    buttons[0].palette = 0;
    drawUtf8(messageBytes2, 0, 120, y2 - 1
            - 2, 33);
  }

  /**
   * The width is filled*180/max, so 3 of 4 fills 135 pixels. Nothing is drawn when filled is zero
   * or less, and max must be nonzero.
   */
  private static void drawProgressFill(int x, int y2, int filled, int max) {
    x -= 90;
    y2--;
    if (filled > 0) {
      screenGraphics.setColor(0xFF8A31);
      fillClipped(x, y2, filled * 180 / max, 2);
    }
  }

  /**
   * Picks a random text between ids 147 and 155 and wraps it at 170 pixels in font 2.
   */
  private static void loadMessage() {
    messageBytes = null;
    buttons[1].palette = 1;
    messageBytes = wrapBytes(
            DataReader.getTextBytes(DataReader.randomRange(147, 155)),
            2, 170);
  }

  /**
   * Draws, in order, the icon frames, a black header from y 34 down to headerHeight with a shaded
   * triangle, and the title. The optional gauge comes next, followed by a white footer strip from
   * y 304 to 320 with its button labels.
   */
  private static void drawDialogFrame(Graphics g, String title, int iconRow,
                                      int iconIndex, int headerHeight, String leftBtn, String rightBtn,
                                      boolean showGauge, boolean showGaugeDivider) throws Exception {
    if (iconIndex >= 0) {
      sprites[21].drawFrame(screenGraphics,
              iconIndex, 120, 320,
              2);
      sprites[21].drawFrame(screenGraphics, iconIndex,
              120, 0, 0);
    }

    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 34, 240, headerHeight - 34);
    screenGraphics.setColor(0x183038);
    screenGraphics.fillTriangle(0, 34, 0, headerHeight, 240,
            headerHeight);

    sprites[21].drawFrame(screenGraphics, 3,
            120, headerHeight, 0);
    sprites[21].drawFrame(screenGraphics, 1,
            120, 0, 0);

    buttons[2].palette = 0;
    drawText(title, 2, 140, 18, 3);

    if (iconRow >= 0) {
      sprites[21].drawFrame(screenGraphics, iconRow, 17, 21, 0);
    }

    if (showGauge) {
      int leftPad = 25;
      sprites[21].drawFrame(screenGraphics, 0, leftPad, headerHeight
              - 3, 0);
    }

    if (showGaugeDivider) {
      sprites[21].drawFrame(screenGraphics, 2,
              120, 304, 0);

      // Width of the bar filled within the current level's point range
      int levelTier = dirtyFlags < 30 ? dirtyFlags : 30 - 1;
      // dirtyFlags must be at least 1, since tier-1 is used as an index. For example, tier 3 with
      // thresholds 100 and 250 and progress 175 gives 240*75/150 = 120 pixels.
      int levelStart = levelThresholds[levelTier - 1];
      int levelEnd = levelThresholds[levelTier];
      int levelSpan = levelEnd - levelStart;
      int levelProgress = progress - levelStart;
      int frameWidth = 240 * levelProgress / levelSpan;

      screenGraphics.setColor(0x74929A);
      screenGraphics.fillRect(0, 280, 240, 5);

      screenGraphics.setColor(0);
      screenGraphics.fillRect(1, 280 + 1, 240 - 2, 5 - 2);

      screenGraphics.setColor(0x64DEE8);
      screenGraphics.fillRect(1, 280 + 1, progressBar - 2, 5 - 2);

      // While the drawn bar is shorter than the target width, an animation plays at its end,
      // stepped by animTick.
      if (progressBar < frameWidth && barVisible) {
        int biteFrame = sprites[21].getAnimLength(0);
        int idx = (animTick) % biteFrame;
        sprites[21].drawAnim(screenGraphics, 0, idx, progressBar,
                280 + 1, 0);
      }

      // Six sections of 40 pixels, with dividers at x 40, 80, 120, 160 and 200.
      int sections = 6;
      int sectionWidth = 240 / sections;
      for (int s = 1; s < sections; s++) {
        g.setColor(0x74929A);
        g.fillRect(s * sectionWidth, 280 + 1, 1, 5 - 2);
      }

      buttons[2].palette = 1;
      drawText(formatNumber(credits), 2, 10,
              289, 20);

      buttons[1].palette = 0;
      drawText(DataReader.getText(75), 1,
              155, 290, 20);
      drawText(String.valueOf(dirtyFlags), 2,
              230, 289, 24);
    }

    g.setColor(0xFFFFFF);
    g.fillRect(0, 304, 240, 16);
    drawFooter(leftBtn, rightBtn);
  }

  /**
   * A negative id leaves that side empty. Text lookup failures are swallowed, so the footer is
   * simply not drawn.
   */
  private static void showTextPair(int leftId, int rightId, int anim) {
    try {
      drawFooterTinted(leftId < 0 ? null : DataReader.getText(leftId),
              rightId < 0 ? null : DataReader.getText(rightId), anim);
    } catch (Exception e) {
    }
  }

  private static void drawFooter(String leftText, String rightText) {
    drawFooterTinted(leftText, rightText, 5);
  }

  /**
   * leftText goes at the right edge (x 220) over frame 4, and rightText at the left edge (x 20)
   * over frame 5; anim sets the palette of buttons[0].
   */
  private static void drawFooterTinted(String leftText, String rightText,
                                       int anim) {
    buttons[0].palette = anim;
    if (leftText != null) {
      sprites[25].drawFrame(screenGraphics,
              4, 240,
              320, 0);
      drawText(leftText, 0, 220, 317,
              40);
    }
    if (rightText != null) {
      sprites[25].drawFrame(screenGraphics, 5,
              0, 320, 0);
      drawText(rightText, 0, 20, 317, 36);
    }
  }

  /**
   * When animated, the frame alternates every four ticks of an eight-tick cycle: 0 and 1 when
   * leftFacing, otherwise 2 and 3. For example, frameNo 5 gives 5 % 8 = 5, which is at least 4, so
   * frame 1.
   */
  private static void drawSelector(boolean leftFacing, int x, int y, boolean anim) {
    int g = leftFacing ? 0 : 2;
    if (anim) {
      g = ((frameNo) % 8) < 4 ? 2 : 3;
      if (leftFacing) {
        g = ((frameNo) % 8) < 4 ? 0 : 1;
      }
    }

    sprites[25].drawFrame(screenGraphics, g,
            x, y, 0);
  }
}
