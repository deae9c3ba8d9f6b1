/*
 * Runs the shared, all-static state of a canvas game. It builds a scrolling stream of enemy groups
 * from a pattern table loaded with the level, and runs a two-sided battle in which players[2]
 * tracks the ball and returned balls score points. It also looks up UTF-8 strings in an indexed
 * byte table, switches screens while resetting timers, buttons and music, and animates an
 * end-of-round sequence. initLevel2 must run before initGroups, which needs mapData2, mapWidth and
 * combo. updateGroups then runs each frame, and clearLevel drops the level arrays afterwards.
 */
package app.racing;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all methods read and write one shared game state without passing it
 * around.
 */
public final class Game extends Canvas implements Runnable {
  static int tickCounter = 0;
  static boolean running = true;
  static int phase2 = 0;
  static boolean paused = false;
  static int frameSkip = 0;
  static long lastFrameTime = 0L;
  static byte phase;
  static byte[] buffer;
  static boolean[] achievedFlags;
  static Random random;
  static boolean gameOver;
  static int deathCount;
  static int activeSprite;
  static int selectionIndex;
  static int hintTimer2;
  static int coinCount;
  static Car[] players;
  static SpriteSet[] sprites;
  static int cameraX;
  static Vehicle[] balls;
  static int ballCount;
  static byte lives3;
  static byte difficulty4;
  static byte gameMode;
  static boolean fireRequested;
  static long lastFrameTicks;
  static boolean bought;
  static byte difficulty5;
  static int keyState;
  static int bannerY;
  static Graphics screenGraphics;
  static int dirtyFlags;
  static int columnCount;
  static int dirtyFlags2;
  static int textOffset;
  static short[] charWidths;
  static int rowCount;
  static int cursorX;
  static int cursorY;
  static int ceilingContacts;
  static int textLines;
  static long[] statValues;
  static int animFrame;
  static int animDelay;
  static int animTimer;
  static int animLimit;
  static int animOffset;
  static long elapsedMillis;
  static long frameDelta;
  static long stateStartTime;
  static int hoverSlot;
  static long idleElapsed;
  /**
   * Set to null when loading level data fails in initLevel2.
   */
  static short[][] tileMap;
  static short[][][] layerTiles;
  static short[][][] auxLayers;
  /**
   * A value of -1 marks a cell that holds no entity.
   */
  static short[][] entityMap;
  static Enemy[] enemies;
  static boolean inBoss;
  static int animStep;
  static int lives2;
  static int scanColumns;
  static int mapHeight;
  static int cameraY;
  static int maxY;
  /**
   * Live groups are packed at indices 0..entityGroup-1, and slots above that are null.
   */
  static Actor[] groups;
  static int entityGroup;
  static int groupTimer;
  static int hintIndex;
  static boolean mirrored;
  static int[] stepLeft;
  static int[] stepRight;
  static byte[] mapData2;
  static short[][] groupRows;
  static short[][] groupCols;
  static int[] groupIds;
  /**
   * Also reused by spawnGroup and createGroup as the number of enemy ids collected in groupIds.
   */
  static int bestScore;
  static int mapWidth;
  static int combo;
  static int[] itemTypes;
  static int bestLevel;
  static int[] levelParams;
  /**
   * Slot 0 holds the text table read by textBytes, and rowShorts[slot] holds one stored end value
   * per entry.
   */
  static byte[][] rowBytes;
  static short[][] rowShorts;
  static int blinkCounter;
  static int screenId;
  static int introStep;
  static int introCountdown;
  static int introBlinks;
  static int introY;
  static int introTargetY;
  static int eventK;
  static int difficulty3;
  static int fadeOffset;
  static boolean fadeDone;
  static long lastKeyTime;
  static int delayTicks;
  static int[][] levelData;
  static boolean exiting;
  static int[] mainMenu;
  static int[] currentMenu;
  static boolean flagR;
  static boolean flagT;
  static int fadeAlpha;
  static int fadeStep;
  static int buttonA;
  static int buttonB;
  static int scrollFine;
  static int offsetX;
  static int panelY;
  static int panelStepX;
  static int panelStepY;
  static String creditsText;
  static int countA;
  static int countB;
  static Image logoImage;

  /**
   * Byte 0 of resource 82 gives the map width and byte 1 the pattern count. Records start after a
   * 4-byte header and mapWidth*combo pattern bytes: for example, width 12 and 5 patterns put them
   * at byte 64. Any exception leaves tileMap null.
   */
  private static void initLevel2() {
    try {
      layerTiles = auxLayers = null;
      cameraY = maxY = 0;
      itemTypes = new int[]{4, 4, 4, 1, 2, 3, 5, 6, 6, 6, 9, 9, 11, 12, 13, 15, 16, 1, 22, 24, 1, 1, 27, 28, 29, 30, 31, 1, 12, 15, 15, 10, 10};
      mapData2 = readResourceEntry(82);
      mapWidth = mapData2[0] & 255;
      combo = mapData2[1] & 255;
      scanColumns = mapWidth;
      mapHeight = 20;
      tileMap = new short[mapWidth][mapHeight];
      entityMap = new short[mapWidth][mapHeight];

      // Every entity cell is cleared to -1 before parseRecords runs, so cells that no record fills
      // stay empty.
      for(int x = 0; x < entityMap.length; ++x) {
        for(int y = 0; y < entityMap[0].length; ++y) {
          entityMap[x][y] = -1;
        }
      }

      parseRecords(mapData2, 4 + mapWidth * combo);
    } catch (Exception e) {
      tileMap = null;
    }
  }

  private static void initGroups() {
    groupRows = new short[mapWidth][1];
    groupCols = new short[mapWidth][1];
    groupIds = new int[mapWidth];
    groups = new Actor[25];
    entityGroup = 0;
    animStep = 0;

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
        // A group with no remaining links counts as cleared. bestLevel counts cleared groups, and
        // in mode 2 it raises the best total kept in statValues[5].
        if (groups[i].noLinks()) {
          ++bestLevel;
          if (gameMode == 2 && bestLevel > statValues[5]) {
            statValues[5] = bestLevel;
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
    // levelParams[2] = 20, bestLevel 5 and levelParams[4] = 5 give a rate of 120, and a 50 ms
    // frame gives speed 6.
    int speed = 0;
    if (fireRequested) {
      int base = levelParams[1];
      int rate = base + levelParams[2] * bestLevel / levelParams[4];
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

    int pattern = randomInt(combo);

    int i;
    // Each column gets its tile from the chosen pattern's row of the table at byte 4. The column's
    // id cell is cleared so spawnLevelEntities can fill it.
    for(i = 0; i < mapWidth; ++i) {
      groupCols[i][0] = -1;
      groupRows[i][0] = readTile(mapData2, 4, i, pattern, mapWidth);
    }

    // After this call, non-negative groupCols entries are read as enemy indices.
    spawnLevelEntities(groupRows, groupCols, -(entityGroup + 1));
    bestScore = 0;
    int lastId = -1;

    // Only consecutive repeats are merged, so an enemy spanning adjacent columns is recorded once.
    // Columns are reset to -1 for the next spawn.
    for(i = 0; i < scanColumns; ++i) {
      int id;
      if ((id = groupCols[i][0]) >= 0 && id != lastId) {
        lastId = id;
        groupIds[bestScore++] = id;
      }

      groupCols[i][0] = -1;
    }

    // A pattern that produced no enemies creates no group.
    if (bestScore > 0) {
      createGroup(offset);
    }

  }

  private static void createGroup(int offset) {
    Enemy enemy = null;
    // The group's state array carries the enemy count at index 7.
    groups[entityGroup] = new Actor((byte)12, 0, 0, new int[]{3, 0, 0, 0, 8, 0, 0, bestScore, 0, 0, 0, 0}, (short)0);
    // The newest group's sub-cell remainder is added so that a new group lines up with the
    // previous one.
    offset += groupOffset();

    for(int i = 0; i < bestScore; ++i) {
      groups[entityGroup].linkIds[i] = groupIds[i];
      (enemy = enemies[groupIds[i]]).linkIndex = entityGroup;
      enemy.layerIndex = 0;
      // Cell coordinates become positions by multiplying by 2560, and Y is then shifted. For
      // example, cellY 3 with offset 100 gives 7780.
      enemy.cellX *= 2560;
      enemy.cellY = enemy.cellY * 2560 + offset;
      enemy.useAltFrame = false;
      // Enemies whose first behavior parameter is 20 receive a random entry from itemTypes as
      // their hit value.
      if (enemy.behaviorParams[0] == 20) {
        enemy.hitValues[0] = itemTypes[randomInt(itemTypes.length)];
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
      tickActionTimer();
      eventK = 3;
      fireRequested = false;
    }

  }

  /**
   * If decoding text 518 fails, the label is skipped and the bestLevel count is still drawn below
   * it.
   */
  private static void drawHud3(Graphics graphics) {
    drawLivesLabel();
    try {
      sprites[1].drawText(new String(textBytes(518), "UTF-8"), 208, 4, 17);
    } catch (Exception e) {
    }

    sprites[2].drawText("" + bestLevel, 208, 14, 17);
  }

  private static void clearLevel() {
    mapData2 = null;
    itemTypes = null;
    groups = null;
    entityGroup = 0;
    groupRows = groupCols = null;
    groupIds = null;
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
        balls[ballCount].active = true;
        balls[ballCount].currentRoad = players[0];
        ++difficulty5;
        ++ballCount;
        players[2].flags = 1;
        players[2].posX = players[0].posX = 30720;
      }

      for(int i = 2; i < 4; ++i) {
        if (players[i] != null) {
          players[i].update();
        }
      }

      // hintIndex acts as a delay that counts down each frame before players[2] starts to follow.
      if (fireRequested) {
        if (hintIndex <= 0 && ballCount > 0) {
          if (players[2].flags != 32) {
            int targetX = players[2].posX + stepRight[hintTimer2];
            if (mirrored) {
              targetX = players[2].posX - stepRight[hintTimer2];
            }

            // players[2] moves by stepLeft toward the point where its offset target meets the
            // ball. It stays still inside a ±512 dead zone.
            if (targetX - balls[0].posX > 512) {
              players[2].posX += -stepLeft[hintTimer2];
              players[2].tilt = -1;
            } else if (targetX - balls[0].posX < -512) {
              players[2].posX += stepLeft[hintTimer2];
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
          --hintIndex;
        }
      }

      if (ballCount > 0) {
        for(int i = 0; i < ballCount; ++i) {
          // Only balls with velY <= 0 bounce. The launch offset scales with where the ball hit: a
          // hit a quarter-width right of centre gives (w/4)*2*speed/w = speed/2.
          if (balls[i].velY <= 0) {
            for(int j = 2; j < 4; ++j) {
              if (players[j] != null && balls[i].touchedSides[j] && balls[i].launchFrom(players[j], (balls[i].posX - players[j].posX) * 2 * balls[i].speed / players[j].width, false)) {
                players[j].hasPendingMove = true;
                players[j].moveBuffer = 3;
                players[j].moveOffset = -1;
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
        fireRequested = false;
        ++activeSprite;
        dirtyFlags |= 2;
        players[2].setFlag(32);
        return;
      }
    } else {
      fireRequested = false;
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
          eventK = 3;
        }
      }
    }

    // Three points end the match and open state 17.
    if (activeSprite >= 3) {
      lastFrameTicks = 0L;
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
    rowBytes[slot] = data;
    if (index != null) {
      // little-endian count followed by little-endian offsets
      int count = index[0] & 255 | (index[1] & 255) << 8;
      rowShorts[slot] = new short[count];

      for(int i = 0; i < count; ++i) {
        rowShorts[slot][i] = (short)((index[2 + (i << 1)] & 255) + ((index[3 + (i << 1)] & 255) << 8));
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
    int length = rowBytes[slot].length;
    int count = 0;

    // bytes 1 and 2 escape the byte after them, a 0 ends an entry
    int i;
    byte value;
    for(i = 0; i < length; ++i) {
      if ((value = rowBytes[slot][i]) == 1 || value == 2) {
        ++i;
      } else if (value == 0) {
        ++count;
      }
    }

    rowShorts[slot] = new short[count];
    count = 0;

    for(i = 0; i < length; ++i) {
      if ((value = rowBytes[slot][i]) == 1 || value == 2) {
        ++i;
      } else if (value == 0) {
        rowShorts[slot][count++] = (short)(i + 1);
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
    if (rowBytes[0] != null && index >= 0 && index < rowShorts[0].length) {
      int start = index == 0 ? 0 : rowShorts[0][index - 1] & '\uffff';
      int length;
      if ((length = (rowShorts[0][index] & '\uffff') - start - 1) == 0) {
        return null;
      } else {
        byte[] result = new byte[length];
        System.arraycopy(rowBytes[0], start, result, 0, length);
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
    fadeDone = false;
    lastKeyTime = 0L;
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
        delayTicks = -1;
        dirtyFlags |= 2;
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

        if (currentMenu == mainMenu && previous == 26) {
          exiting = true;
        }

        if (currentMenu == mainMenu) {
          if (!SoundManager.isPrepared(12) && !flagT) {
            hoverSlot = -1;
            SoundManager.stopAll();
            SoundManager.play(12, 1);
          }

          flagT = false;
          return;
        }
        break;
      case 6:
        elapsedMillis = 5000L;
        return;
      case 14:
        if (!SoundManager.isPrepared(lives2)) {
          SoundManager.stopAll();
          SoundManager.play(lives2, -1);
        }
        stateStartTime = System.currentTimeMillis();
        buttonA = 3;
        buttonB = 56;
        dirtyFlags |= 32;
        return;
      case 15:
        scrollFine = 0;
        // + binds tighter than <<, so the start position is (240 + logo width) << 8, and the panel
        // travels the logo width in 10 steps.
        offsetX = 240 + logoImage.getWidth() << 8;
        panelStepX = (logoImage.getWidth() << 8) / 10;
        panelY = -19456;
        panelStepY = 1996;
        try {
          byte[] bytes = creditsText.getBytes("UTF-8");
          sprites[1].selectFont(3);
          SpriteSet.lineBreaks = sprites[1].wrapText(bytes, 140);
        } catch (Exception e) {
        }
        countA = 0;
        // Rounds the line count up to pages of 10, so 23 gives 3 and 20 gives 2. If wrapText
        // throws, the earlier lineBreaks is used.
        countB = SpriteSet.lineBreaks[0] / 10 + 1;
        if (SpriteSet.lineBreaks[0] % 10 == 0) {
          --countB;
        }
        buttonB = 60;
        return;
      case 16:
        fadeOffset = -76800;
        flagR = true;
        buttonA = 3;
        buttonB = 54;
        return;
      case 17:
        if (gameMode == 9) {
          difficulty4 = lives3;
        }

        buttonA = 3;
        buttonB = 3;
        introStep = 0;
        introCountdown = -1;
        introY = -180;
        introTargetY = 420;
        introBlinks = 2;
        lastFrameTicks = 0L;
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
        if (!bought) {
          tickCounter += 15;
        }

        if (gameMode == 9) {
          if (inBoss) {
            if (achievedFlags[coinCount]) {
              tickCounter += 45;
            }
          } else {
            tickCounter += 45;
          }
        } else {
          tickCounter += 23;
        }

        lastFrameTicks = System.currentTimeMillis();
        return;
      case 24:
        fadeAlpha = 0;
        fadeStep = 0;
        return;
      case 26:
        resetScreenStack();
        // A zero in charWidths[0] is raised to 1.
        if (charWidths[0] == 0) {
          charWidths[0] = 1;
        }

        if ((previous == 3 || previous == 4) && currentMenu == mainMenu) {
          exiting = true;
        }

        SoundManager.stopAll();
        return;
      case 27:
        dirtyFlags |= 2;
        fadeAlpha = 0;
        fadeStep = 0;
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
    // is already done, the press backdates lastFrameTicks by 5000 so the 4-second effects window
    // ends at once.
    if (keyState != 0 && elapsedMillis > 1000L) {
      if (introBlinks == 0 && introCountdown == -1) {
        lastFrameTicks = System.currentTimeMillis() - 5000L;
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
    if (lastFrameTicks < 1000L) {
      lastFrameTicks = System.currentTimeMillis();
    } else if (System.currentTimeMillis() - lastFrameTicks < 4000L) {
      // The stored time is bumped by 1 each tick, which lets its remainder pick every 4th and 10th
      // tick for bursts. random.nextInt() % 29440 is signed, so X spans 1281..60159.
      ++lastFrameTicks;
      int x = 30720 + random.nextInt() % 29440;
      int y = 37888 + random.nextInt() % 32896;
      if (lastFrameTicks % 4L == 0L) {
        spawnShotGroup(x, y, levelData[difficulty3][9], -1, 16);
      }

      if (lastFrameTicks % 10L == 0L) {
        spawnShotGroup(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, levelData[difficulty3][8], -2, 10);
      }

      if (System.currentTimeMillis() - lastFrameTicks < 1000L && players != null && players[0] != null && elapsedMillis > 3000L) {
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
          if (!bought) {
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

      lastFrameTicks = System.currentTimeMillis();
    }

    // Particles and shots advance on every tick, whichever branch ran above.
    updateParticles();
    updateShots();
  }
}
