/*
 * Loads unit, sprite and level records from packed resources into static fields, builds the lookup
 * tables and sprites used for drawing, spawns rival units as the player advances, and builds
 * one-pixel-high gradient row images. Every reader uses the sequential DataReader cursor, so
 * fields must be read in exactly the order written, and records that are not selected are skipped
 * byte for byte to keep the cursor aligned. loadLevel fills the body, track and colour tables that
 * setBodySpritesLoaded and loadStageImages later read, and initTables must run before loadSprite
 * because sprites share its arrays. updateRivals reads distance, lap and the timers on each step.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so all views share one copy of the level, sprite and rival state: the
 * loaders write it, and the update and image code read it.
 */
public final class GameView
  extends GameCanvas
  implements Runnable
{
  /**
   * The first entry of each row is the byte offset that loadSpriteFrame seeks to in the resource
   * that is already open.
   */
  static final int[][] animTable;
  static Graphics graphics;
  private static long lastTick;
  static int frameCount;
  /**
   * options[3] scales how fast the interceptor timer fills in mode 5.
   */
  static byte[] options;
  /**
   * Modes 0 and 1 spawn rivals by distance and mode 5 by timers only; modes 4 and 5 strip some
   * track objects, and modes 2, 3 and 5 hide the HUD.
   */
  static int gameMode;
  static int subState;
  /**
   * Per sprite index, holds slot values read by loadSpriteFrame; its entry 0 ends up as a bit mask
   * with one bit per palette colour.
   */
  static int[][] objectData;
  /**
   * Per sprite index, holds an opaque ARGB palette with one int per colour read.
   */
  static int[][] enemyData;
  static byte[] animIds;
  static short[][] spriteBounds;
  static int[] frameCounts;
  static int distance;
  static Sprite[] sprites;
  static int[] rowPixels;
  static byte[][] imageInfo;
  static int[][] imagePixels;
  static Sprite[] buttons;
  /**
   * Inverse of CHAR_CODES: a character code maps to its position, and codes not listed map to 0.
   */
  static short[] shortTable;
  /**
   * Four rows of four shorts read from entries 1 to 4; row n is shared with buttons[n] by
   * reference.
   */
  static short[][] tileSpans;
  static int[] frameIndices;
  static int[] framePixels;
  static Image[] backgrounds;
  static int originX2;
  static int loopLength;
  static int hudMarginX;
  static int hudMarginY;
  static int colorPrimary;
  static int colorSecondary;
  static int colorAccent;
  static int colorA;
  static int colorB;
  static int fogStart;
  static Image[][] fontImages;
  static int colorC;
  static int colorD;
  static int cellWidth;
  static int cellHeight;
  static int colorTile;
  static int colorTileEdge;
  static int altSkyColor;
  static int colorGridEdge;
  static byte rowBits;
  static int offsetX;
  static int rowOffset;
  static int rowCount;
  static int rowMask;
  /**
   * Segment count of the selected track block; it sizes angleTable, animFrames, angleFlags and
   * cellFlags.
   */
  static int trackLength;
  static int[] angleTable;
  static int[] animFrames;
  static byte[] angleFlags;
  static int backgroundIndex;
  static boolean showHud;
  static int lineStart;
  static int animationCount;
  static byte[] animationBytes;
  static short[][][] animationFrames;
  static short[][] animationTiming;
  static int effectCount;
  static int[] effectIds;
  static int[][] bandColors;
  static byte[] bandFlags;
  static short[][] solidBodies;
  static short[][] decorMap;
  static int[] bodyX;
  static int[] bodyY;
  static int pathCount;
  static byte[] dialogText;
  static short[] pathCost;
  static short[] objectFlags;
  static byte[] cellFlags;
  static int iconSize;
  static int fogFar;
  static int fogNear;
  static int fogMid;
  static int iconTotal;
  static int[] iconColors;
  static short[] hitMap;
  static short[] iconYs;
  static int colorPanel;
  static int colorPanelEdge;
  static int colorBar;
  static int colorBarEdge;
  static int colorLabel;
  static int labelWidth;
  static int labelY2;
  static int labelX2;
  static int colorIcon;
  static int colorIconEdge;
  static int[] depthLimits;
  static int[] depthScales;
  static int[] depthOffsets;
  static Level player;
  static boolean escortAllowed;
  static Level pursuer;
  static Level interceptor;
  static Level escort;
  static int lapCount;
  /**
   * Distance seen on the previous update; threshold spawns fire only when distance moves from
   * below a mark to at or above it.
   */
  static int lastDistance;
  static int pursuerTimer;
  static int interceptorTimer;
  /**
   * A glyph's position is its index here; each value must be below 560 because it indexes
   * shortTable.
   */
  static final int[] CHAR_CODES;
  /**
   * Holds pathLength triples laid out as short, byte, short for the selected variant.
   */
  static int[] flagData;
  static int pathLength;
  
  /**
   * step is added to the timers, so a larger step makes timed spawns come sooner; the mode picks
   * timer-only or distance-driven spawning.
   */
  private static void updateRivals(int step)
    throws Exception
  {
    if (gameMode == 5)
    {
      byte level = options[3];
      if (!pursuer.active)
      {
        // The timer fills only while the pursuer is inactive; with step 512 it reaches 20480 after
        // 40 calls.
        pursuerTimer += step;
        if (pursuerTimer >= 20480)
        {
          Level.spawnPursuer();
          pursuerTimer = 0;
        }
      }
      if (!interceptor.active)
      {
        // Fills (options[3] + 1) times faster; with level 1 and step 512 it gains 1024 a call and
        // reaches 40960 after 40 calls.
        interceptorTimer += step * (level + 1);
        if (interceptorTimer >= 40960)
        {
          Level.spawnInterceptor();
          interceptorTimer = 0;
        }
      }
      // Copies showHud, which loadLevel sets to false in mode 5.
      if (player.lap >= 2 && !escort.active) {
        escortAllowed = showHud;
      }
      return;
    }
    if (gameMode == 0 || gameMode == 1)
    {
      // If distance has dropped, for example from 180 to 10, lastDistance follows it down, so
      // every threshold can be crossed, and its spawn fired, again.
      if (lastDistance > distance) {
        lastDistance = distance;
      }
      // spawn when the distance passes a threshold for the first time
      if (distance >= 95 && lastDistance < 95) {
        Level.spawnPursuer();
      }
      if (distance >= 172 && lastDistance < 172) {
        Level.spawnEscort();
      }
      // Past 210 the timer fills up to 20480 and then holds; a spawn happens only if this is not
      // the last lap or the player is 20 or more segments from the end, for example segment 280 of
      // 300, not 281, so a blocked spawn is retried on each call.
      if (distance >= 210)
      {
        if (interceptorTimer >= 20480)
        {
          if (player.lap < lapCount || player.segment <= trackLength - 20)
          {
            Level.spawnInterceptor();
            interceptorTimer = 0;
          }
        }
        else
        {
          interceptorTimer += step;
        }
      }
      if (distance >= 250 && gameMode != 2 && gameMode != 3)
      {
        // While a pursuer is active the timer is held at 0, so the 40960 wait counts from when
        // none is active.
        if (pursuer.active)
        {
          pursuerTimer = 0;
        }
        else if (pursuerTimer >= 40960)
        {
          Level.spawnPursuer();
          pursuerTimer = 0;
        }
        else
        {
          pursuerTimer += step;
        }
      }
      // Must be stored after the checks so that the next call compares against this call's
      // distance.
      lastDistance = distance;
    }
  }
  
  /**
   * Reads the unit record at offset index in resource "/7" into unit and returns its first byte;
   * it stays -1 if opening, seeking or that first read fails, while a later failure returns the
   * byte with the unit partly filled.
   */
  private static int loadUnit(int index, Level unit)
  {
    int result = -1;
    try
    {
      DataReader.open("/7");
      DataReader.seek(index);
      // The unit is reset before any field is read, so a failed read leaves only freshly reset
      // values and those read so far.
      unit.reset(0, 0, 0, 0);
      result = DataReader.readByte();
      unit.special = (DataReader.readByte() != 0);
      // The weight is shifted left 12 bits, so a stored 3 becomes 12288.
      unit.weight = (DataReader.readShort() << 12);
      unit.accel = DataReader.scale(DataReader.readShort(), 8);
      // fixed-point values scaled by 10/36
      for (int j = 0; j < 4; j++)
      {
        int value = DataReader.readShort();
        // Example: a stored 36 gives (36 << 12) * 10 / 36 = 40960.
        unit.speedLimits[j] = ((value << 12) * 10 / 36);
      }
      int gearCount = DataReader.readByte();
      // Slot 0 is fixed at 0, so gear g sits at index g and the array has gearCount + 1 entries.
      unit.gearSpeeds = new int[gearCount + 1];
      unit.gearSpeeds[0] = 0;
      for (int j = 0; j < gearCount; j++)
      {
        int value = DataReader.readShort();
        unit.gearSpeeds[(j + 1)] = ((value << 12) * 10 / 36);
      }
      unit.stats = new short[12];
      // The multiply runs before the shift: a stored 50 gives (500 << 12) / 1000 = 2048.
      unit.stats[0] = ((short)((DataReader.readByte() * 10 << 12) / 1000));
      unit.stats[1] = ((short)((DataReader.readByte() * 10 << 12) / 1000));
      unit.stats[2] = ((short)(DataReader.readByte() * 100));
      // durability starts at the loaded value of stats[2], and stats[3] stays 0 because nothing
      // here writes it.
      unit.durability = unit.stats[2];
      unit.stats[4] = ((short)DataReader.readByte());
      unit.stats[5] = ((short)DataReader.readByte());
      unit.stats[6] = ((short)DataReader.readByte());
      unit.stats[7] = ((short)DataReader.readByte());
      unit.stats[8] = ((short)DataReader.readByte());
      unit.stats[9] = ((short)(DataReader.readByte() * 10));
      unit.stats[10] = ((short)DataReader.readByte());
      unit.stats[11] = ((short)DataReader.readByte());
      // Only unit 0 keeps the six colour ramps, each count * 3 bytes, in the shared
      // Level.colorRamps; other units skip the same bytes so the cursor still lands on colorIndex.
      if (unit.id == 0)
      {
        Level.colorRamps = new byte[6][];
        for (int j = 0; j < 6; j++)
        {
          int count = DataReader.readByte();
          Level.colorRamps[j] = new byte[count * 3];
          if (count > 0) {
            DataReader.readBytes(Level.colorRamps[j], 0, count * 3);
          }
        }
      }
      else
      {
        for (int j = 0; j < 6; j++) {
          DataReader.skip(DataReader.readByte() * 3);
        }
      }
      unit.colorIndex = ((byte)DataReader.readByte());
    }
    catch (Exception ex) {}
    return result;
  }
  
  /**
   * Seeks without opening, so the caller must already have the right resource open; the fixed
   * 13-byte skip and the 2 * count + 11 skip match the sizes of the fields loadUnit reads in the
   * same order.
   */
  private static void loadSpriteFrame(int index)
    throws Exception
  {
    DataReader.seek(animTable[index][0]);
    frameCounts[index] = DataReader.readByte();
    DataReader.skip(13);
    DataReader.skip(2 * DataReader.readByte() + 11);
    for (int j = 0; j < 6; j++) {
      DataReader.skip(DataReader.readByte() * 3);
    }
    int colorCount = DataReader.readByte();
    enemyData[index] = new int[colorCount];
    for (int j = 0; j < colorCount; j++) {
      // Builds opaque ARGB values from three bytes; for example 0x12, 0x34, 0x56 gives 0xFF123456.
      enemyData[index][j] = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
    }
    animIds[index] = ((byte)DataReader.readByte());
    spriteBounds[index][0] = ((short)DataReader.readShort());
    spriteBounds[index][1] = ((short)DataReader.readShort());
    spriteBounds[index][2] = ((short)DataReader.readByte());
    spriteBounds[index][3] = ((short)DataReader.readByte());
    // Sparse list of slot and value pairs; slots that are not listed keep whatever value they held
    // before.
    int entryCount = DataReader.readByte();
    for (int j = 0; j < entryCount; j++)
    {
      int slot = DataReader.readByte();
      objectData[index][slot] = DataReader.readShort();
    }
    // Forces the low bit on in entries 0 to 8, but entry 0 is then replaced by the colour mask,
    // for example 3 colours give 0b111 = 7.
    for (int j = 0; j < 9; j++) {
      objectData[index][j] |= 1;
    }
    objectData[index][0] = ((1 << colorCount) - 1);
  }
  
  /**
   * Zero-fills shortTable, inverts CHAR_CODES into it, and reads tileSpans from entries 1 to 4 of
   * the resource that is already open; a read failure is swallowed and leaves later spans at 0.
   */
  private static void initTables()
  {
    shortTable = new short[560];
    tileSpans = new short[4][4];
    try
    {
      int length = CHAR_CODES.length;
      for (int j = 0; j < shortTable.length; j++) {
        shortTable[j] = 0;
      }
      for (int j = 0; j < length; j++) {
        // Casting through byte makes positions above 127 negative, for example 130 is stored as
        // -126, and a duplicated code keeps its last position.
        shortTable[CHAR_CODES[j]] = ((short)(byte)j);
      }
      for (int j = 0; j < 4; j++)
      {
        DataReader.seek(1 + j);
        for (int k = 0; k < 4; k++) {
          tileSpans[j][k] = ((short)DataReader.readShort());
        }
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * The sprite shares shortTable and the tileSpans row by reference, so initTables must run first
   * and slot must be 0 to 3.
   */
  private static void loadSprite(int entry, int slot)
    throws Exception
  {
    buttons[slot] = new Sprite();
    buttons[slot].init(DataReader.readEntry(entry), 0, 0, -1);
    buttons[slot].charMap = shortTable;
    buttons[slot].spans = tileSpans[slot];
  }
  
  /**
   * Clears every frame reference of buttons[2] and buttons[1] before releasing them, tolerating
   * null frame arrays; buttons[0] and buttons[3] are left untouched.
   */
  private static void releaseSprites()
  {
    Sprite sprite = buttons[2];
    if (sprite != null)
    {
      if (sprite.frames != null) {
        for (int j = 0; j < sprite.frameSetCount; j++) {
          if (sprite.frames[j] != null)
          {
            for (int k = 0; k < sprite.frames[j].length; k++) {
              sprite.frames[j][k] = null;
            }
            sprite.frames[j] = null;
          }
        }
      }
      sprite.release();
    }
    Sprite other = buttons[1];
    if (other != null)
    {
      if (other.frames != null) {
        for (int j = 0; j < other.frameSetCount; j++) {
          if (other.frames[j] != null)
          {
            for (int k = 0; k < other.frames[j].length; k++) {
              other.frames[j][k] = null;
            }
            other.frames[j] = null;
          }
        }
      }
      other.release();
    }
  }
  
  /**
   * Opens "/2", keeps only the chosen variant's flags and objects, then reads shared level
   * settings and the track block indexed by that variant's skip count; any failure stops loading
   * silently, leaving fields read so far updated.
   */
  private static void loadLevel(int entry, int variant)
  {
    try
    {
      DataReader.open("/2");
      DataReader.seek(entry);
      int variantCount = DataReader.readByte();
      int skipBlocks = 0;
      // Each variant is 7 bytes, a skip count, 38 bytes, a flag list of 5 bytes per entry and an
      // object list of 2 bytes per entry; if variant is out of range, skipBlocks stays 0 and the
      // old flag and object arrays are kept.
      for (int v = 0; v < variantCount; v++)
      {
        DataReader.skip(7);
        if (v == variant) {
          skipBlocks = DataReader.readByte();
        } else {
          DataReader.readByte();
        }
        DataReader.skip(38);
        int flagCount = DataReader.readByte();
        if (v == variant)
        {
          pathLength = flagCount;
          flagData = new int[pathLength * 3];
          for (int j = 0; j < pathLength; j++)
          {
            flagData[j * 3 + 0] = DataReader.readShort();
            flagData[j * 3 + 1] = DataReader.readByte();
            flagData[j * 3 + 2] = DataReader.readShort();
          }
        }
        else
        {
          DataReader.skip(5 * flagCount);
        }
        int objectCount = DataReader.readShort();
        if (v == variant)
        {
          objectFlags = new short[objectCount];
          for (int j = 0; j < objectCount; j++)
          {
            short flags = (short)DataReader.readShort();
            objectFlags[j] = flags;
          }
        }
        else
        {
          DataReader.skip(objectCount * 2);
        }
      }
      // The seven frame indices are not contiguous in the record: 0 and 1 are read here, 2 to 6
      // after fogStart.
      frameIndices = new int[7];
      frameIndices[0] = DataReader.readByte();
      frameIndices[1] = DataReader.readByte();
      originX2 = (65 + DataReader.readByte());
      loopLength = (65 + DataReader.readByte());
      hudMarginX = DataReader.readByte();
      hudMarginY = DataReader.readByte();
      colorPrimary = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorSecondary = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorAccent = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorA = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorB = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      fogStart = DataReader.readShort();
      frameIndices[2] = DataReader.readByte();
      frameIndices[3] = DataReader.readByte();
      frameIndices[4] = DataReader.readShort();
      frameIndices[5] = DataReader.readShort();
      frameIndices[6] = DataReader.readShort();
      colorC = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorD = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      // These three bytes are read only to advance the cursor.
      DataReader.readByte();
      DataReader.readByte();
      DataReader.readByte();
      cellWidth = DataReader.readShort();
      cellHeight = DataReader.readShort();
      colorTile = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorTileEdge = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      // upper bits hold the row count, lower bits the row mask
      byte rowInfo = (byte)DataReader.readByte();
      // Example rowInfo 0x35 gives rowBits 3 and rowMask 5; with cellWidth 60, offsetX is 40 and
      // rowOffset -60 + 20 = -40, so the rows sit at -40, 0 and 40, and rowCount is 2 from the
      // mask bits 101.
      rowBits = ((byte)((rowInfo & 0x70) >> 4));
      rowMask = ((byte)(rowInfo & 0xF));
      offsetX = (cellWidth * 2 / rowBits);
      rowOffset = (-(offsetX * rowBits) / 2 + offsetX / 2);
      rowCount = 0;
      for (int j = 0; j < rowBits; j++) {
        if ((rowMask >> j & 0x1) == 1) {
          rowCount += 1;
        }
      }
      altSkyColor = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorGridEdge = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      backgroundIndex = DataReader.readByte();
      // 255 is turned into -1, meaning no background.
      if (backgroundIndex == 255) {
        backgroundIndex = -1;
      }
      colorPanel = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorPanelEdge = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorBar = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorBarEdge = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorLabel = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      labelX2 = DataReader.readShort();
      labelY2 = DataReader.readShort();
      labelWidth = DataReader.readShort();
      colorIcon = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      colorIconEdge = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
      iconSize = DataReader.readShort();
      fogFar = DataReader.readByte();
      fogNear = DataReader.readByte();
      fogMid = DataReader.readByte();
      iconTotal = DataReader.readByte();
      if (iconTotal != 0)
      {
        iconColors = new int[iconTotal];
        hitMap = new short[iconTotal];
        iconYs = new short[iconTotal];
        for (int j = 0; j < iconTotal; j++)
        {
          iconColors[j] = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
          hitMap[j] = ((short)DataReader.readShort());
          iconYs[j] = ((short)DataReader.readShort());
        }
      }
      else
      {
        // With no icons the arrays are set to null, so an earlier level's icons are not kept.
        iconColors = null;
        hitMap = null;
        iconYs = null;
      }
      // A count of 0 leaves empty body arrays, so an earlier level's bodies are not kept.
      int bodyCount = DataReader.readShort();
      if (bodyCount > 0)
      {
        bodyX = new int[bodyCount];
        bodyY = new int[bodyCount];
        solidBodies = new short[bodyCount][];
        decorMap = new short[bodyCount][];
        for (int j = 0; j < bodyCount; j++)
        {
          // 255 marks an unused slot
          int value = DataReader.readByte();
          int solidSprite = value == 255 ? -1 : value;
          value = DataReader.readByte();
          int solidState = value == 255 ? -1 : value;
          value = DataReader.readByte();
          int decorSprite = value == 255 ? -1 : value;
          value = DataReader.readByte();
          int decorState = value == 255 ? -1 : value;
          // A row is created only when both sprite and state are present; otherwise it stays null,
          // which setBodySpritesLoaded skips.
          if ((solidSprite >= 0) && (solidState >= 0))
          {
            solidBodies[j] = new short[2];
            solidBodies[j][0] = ((short)solidSprite);
            solidBodies[j][1] = ((short)solidState);
          }
          if ((decorSprite >= 0) && (decorState >= 0))
          {
            decorMap[j] = new short[3];
            decorMap[j][0] = ((short)decorSprite);
            decorMap[j][1] = ((short)decorState);
            decorMap[j][2] = 0;
          }
          bodyX[j] = DataReader.readShort();
          bodyY[j] = DataReader.readShort();
        }
      }
      else
      {
        bodyX = new int[0];
        bodyY = new int[0];
        solidBodies = new short[0][];
        decorMap = new short[0][];
      }
      animationCount = DataReader.readShort();
      if (animationCount > 0)
      {
        animationBytes = new byte[animationCount];
        animationFrames = new short[animationCount][][];
        animationTiming = new short[animationCount][];
        for (int j = 0; j < animationCount; j++)
        {
          // The record stores timingCount pairs, so 2 * timingCount shorts are read; a count of 0
          // leaves the row null.
          int timingCount = DataReader.readByte();
          if (timingCount > 0)
          {
            animationTiming[j] = new short[timingCount * 2];
            for (int k = 0; k < animationTiming[j].length; k++) {
              animationTiming[j][k] = ((short)DataReader.readShort());
            }
          }
          animationBytes[j] = ((byte)DataReader.readByte());
          animationFrames[j] = new short[animationBytes[j]][];
          for (int k = 0; k < animationBytes[j]; k++)
          {
            // The payload depends on the type: 0 is three bytes, 1 and 3 are four shorts, 2 is six
            // shorts; any other type leaves the row null and reads no payload.
            byte type = (byte)DataReader.readByte();
            if (type == 0)
            {
              animationFrames[j][k] = new short[4];
              animationFrames[j][k][0] = ((short)type);
              animationFrames[j][k][1] = ((short)DataReader.readByte());
              animationFrames[j][k][2] = ((short)DataReader.readByte());
              animationFrames[j][k][3] = ((short)DataReader.readByte());
            }
            else if ((type == 1) || (type == 3))
            {
              animationFrames[j][k] = new short[5];
              animationFrames[j][k][0] = ((short)type);
              animationFrames[j][k][1] = ((short)DataReader.readShort());
              animationFrames[j][k][2] = ((short)DataReader.readShort());
              animationFrames[j][k][3] = ((short)DataReader.readShort());
              animationFrames[j][k][4] = ((short)DataReader.readShort());
            }
            else if (type == 2)
            {
              animationFrames[j][k] = new short[7];
              animationFrames[j][k][0] = ((short)type);
              animationFrames[j][k][1] = ((short)DataReader.readShort());
              animationFrames[j][k][2] = ((short)DataReader.readShort());
              animationFrames[j][k][3] = ((short)DataReader.readShort());
              animationFrames[j][k][4] = ((short)DataReader.readShort());
              animationFrames[j][k][5] = ((short)DataReader.readShort());
              animationFrames[j][k][6] = ((short)DataReader.readShort());
            }
          }
        }
      }
      effectCount = DataReader.readShort();
      if (effectCount > 0)
      {
        effectIds = new int[effectCount];
        bandFlags = new byte[effectCount];
        bandColors = new int[effectCount][2];
        for (int j = 0; j < effectCount; j++)
        {
          effectIds[j] = DataReader.readShort();
          bandFlags[j] = ((byte)DataReader.readByte());
          for (int k = 0; k < 2; k++) {
            bandColors[j][k] = (0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
          }
        }
      }
      pathCount = DataReader.readShort();
      if (pathCount > 0)
      {
        dialogText = new byte[pathCount];
        pathCost = new short[pathCount];
        for (int j = 0; j < pathCount; j++)
        {
          dialogText[j] = ((byte)DataReader.readByte());
          pathCost[j] = ((short)DataReader.readShort());
        }
      }
      // Eight zeroed pairs are allocated fresh for each level load.
      Level.slotOffsets = new int[8][];
      for (int j = 0; j < 8; j++) {
        Level.slotOffsets[j] = new int[2];
      }
      // This byte is read only to advance the cursor.
      DataReader.readByte();
      // skip the track blocks that precede the selected one
      for (int j = 0; j < skipBlocks; j++)
      {
        trackLength = DataReader.readShort();
        DataReader.skip(trackLength * 5);
      }
      trackLength = DataReader.readShort();
      angleTable = new int[trackLength];
      animFrames = new int[trackLength];
      angleFlags = new byte[trackLength];
      for (int j = 0; j < trackLength; j++)
      {
        // two signed 5-bit angles and a 6-bit flag field
        int packed = DataReader.readShort();
        int pitch = packed >> 11 & 0x1F;
        if (pitch > 15) {
          pitch -= 32;
        }
        angleTable[j] = ((pitch << 11) / 360);
        int yaw = packed >> 6 & 0x1F;
        if (yaw > 15) {
          yaw -= 32;
        }
        animFrames[j] = ((yaw << 11) / 360);
        angleFlags[j] = ((byte)(packed & 0x3F));
      }
      // A nonzero variant flag overrides the track's own flag; objectFlags must hold at least
      // trackLength entries.
      for (int j = 0; j < trackLength; j++)
      {
        short flags = (short)DataReader.readShort();
        if (objectFlags[j] == 0) {
          objectFlags[j] = flags;
        }
        // When the top nibble is 4, the low 11 bits index dialogText, whose byte picks a body; in
        // modes 4 and 5 the object is removed unless that body's state is 1.
        if ((objectFlags[j] & 0xF000) == 16384)
        {
          int bodyIndex = dialogText[objectFlags[j] & 0x7FF] & 0xFF;
          short bodyState = solidBodies[bodyIndex][1];
          if (((gameMode == 5) || (gameMode == 4)) && (bodyState != 1)) {
            objectFlags[j] = 0;
          }
        }
      }
      cellFlags = new byte[trackLength];
      for (int j = 0; j < trackLength; j++) {
        cellFlags[j] = ((byte)DataReader.readByte());
      }
      // The first 10 slots are fixed and body j uses slot 10 + j, matching cacheSprite in
      // setBodySpritesLoaded.
      imagePixels = new int[10 + bodyCount][];
      imageInfo = new byte[10 + bodyCount][];
      showHud = gameMode != 5 && gameMode != 2 && gameMode != 3;
      lineStart = 0;
      // Four depth tiers: the first two share limits 420, scale 128 and offset 0, and the later
      // tiers shrink the limit and scale while raising the offset.
      depthLimits = new int[4];
      depthLimits[0] = 420;
      depthLimits[1] = 420;
      depthLimits[2] = 400;
      depthLimits[3] = 390;
      depthScales = new int[4];
      depthScales[0] = 128;
      depthScales[1] = 128;
      depthScales[2] = 120;
      depthScales[3] = 115;
      depthOffsets = new int[4];
      depthOffsets[0] = 0;
      depthOffsets[1] = 0;
      depthOffsets[2] = 10;
      depthOffsets[3] = 20;
      DataReader.close();
    }
    catch (Exception ex) {}
  }
  
  /**
   * Needs solidBodies and decorMap from loadLevel; loading caches each solid sprite in slot 10 +
   * j, marks it, and resets and releases decor sprites that hold an image, while unloading frees
   * both solid and decor sprites.
   */
  private static void setBodySpritesLoaded(boolean load)
  {
    for (int j = 0; j < solidBodies.length; j++) {
      if (solidBodies[j] != null)
      {
        short spriteIndex = solidBodies[j][0];
        short spriteState = solidBodies[j][1];
        if (load) {
          cacheSprite(10 + j, spriteIndex, spriteState);
        } else {
          unloadSprite(spriteIndex);
          markFlag(spriteIndex);
        }
        short decorSprite;
        // decorMap rows are built only with a nonnegative sprite, so the >= 0 test always passes
        // for a non-null row.
        if (decorMap[j] != null && (decorSprite = decorMap[j][0]) >= 0 && !load) {
          unloadSprite(decorSprite);
          markFlag(decorSprite);
        }
      }
    }
    if (load) {
      for (int j = 0; j < solidBodies.length; j++)
      {
        if (solidBodies[j] != null) {
          markFlag(solidBodies[j][0]);
        }
        Sprite decor;
        if (decorMap[j] != null && (decor = sprites[decorMap[j][0]]).image != null)
        {
          decor.init(0, 0, -1, -1);
          decor.release();
        }
      }
    }
    System.gc();
  }
  
  /**
   * The background reference is dropped and gc requested before the row images are allocated; the
   * 22 to 518 range in steps of 4 makes 125 images, so fontImages[index] needs at least 125 slots.
   */
  private static void loadStageImages(int index)
    throws Exception
  {
    shiftImageRows(backgrounds[index], framePixels, 0, 64, 0, 0, 64, 16);
    backgrounds[index] = null;
    System.gc();
    buildRgbImages(framePixels, fontImages[index], 22, 518, colorAccent, colorA, frameIndices[5], frameIndices[6], frameIndices[4]);
  }
  
  /**
   * Builds one image per width from startWidth to endWidth in steps of 4; nearLimit and farLimit
   * come from frameIndices[5] and [6], and depthScale from frameIndices[4].
   */
  private static void buildRgbImages(int[] pixels, Image[] images, int startWidth, int endWidth, int farColor, int nearColor, int nearLimit, int farLimit, int depthScale)
  {
    int imageIndex = 0;
    for (int width = startWidth; width <= endWidth; width += 4)
    {
      int blend = 0;
      int color = 0;
      // The far test runs first; between the limits, blend and color stay 0. Example: start 22,
      // end 518, far 400, width 462 gives (62 << 8) / 118 = 134.
      if (width >= farLimit)
      {
        blend = (width - farLimit << 8) / (endWidth - farLimit);
        color = farColor;
      }
      else if (width <= nearLimit)
      {
        // Both sides are negative, so the result is positive: near limit 100 and width 61 give
        // (-39 << 8) / -78 = 128.
        blend = (width - nearLimit << 8) / (startWidth - nearLimit);
        color = nearColor;
      }
      // Example: width 100 and depthScale 128 give 2560 * 15 / 128 = 300, and 300 % 16 = 12.
      int phase = 256000 / width * 15 / depthScale % 16;
      drawGradientRows(pixels, rowPixels, width, phase, 1, color, blend);
      // rowPixels is reused for every width and copied into a one-row image without alpha.
      images[(imageIndex++)] = Image.createRGBImage(rowPixels, width, 1, false);
    }
  }
}
