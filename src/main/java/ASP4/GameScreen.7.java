/*
 * Keeps a pseudo-3D road scene in shared static state, advances it once per frame and paints it.
 * updateState moves the player, rivals and other actors, resolves collisions only after every
 * actor has moved, derives a per-mode progress value in comboCount, and then eases camera and
 * screen-offset values toward the current track segment. drawTrack reads per-slice projection
 * arrays (segment, lateral offset, depth, height, scale) and paints ten slices from far to near,
 * so nearer geometry overdraws farther. Each slice can hold fog-blended walls, shape commands,
 * boxes, sprites and actors. fillRightSpan and fillLeftSpan fill a band bounded by one slanted
 * edge, clipped on one side.
 */
package ASP4;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  final static int[] keyCodes = { 51, 52, 54, 55, 73, 56, 57, 58 };

  static Graphics graphics;

  static byte[] buffer;

  private static long elapsedMs2;

  static boolean needsRedraw;

  static int cursorY2;

  static int currentLevel;

  static int gameMode;

  static int[] scoreTable;

  static boolean isFailed;

  static int fadeLevel;

  static int bonusScore;

  static int flags;

  static int lastPosition;

  static boolean bonusActive;

  static int baseX;

  static int bonus;

  static int phase;

  static int cameraAngle;

  static int frameTime;

  static int cameraX;

  static int cameraX2;

  static int keyLock;

  static int combo;

  static int hitFlash;

  static int deathTimer;

  static int horizonY;

  static int leftWheelX;

  static int carBaseX;

  static int carScreenX;

  static int bottomOffset;

  static int bottomBase;

  static int bottomY;

  static int nearScale;

  static int farScale;

  static int colorB;

  static int colorBaseNear;

  static int fogStart;

  static int difficulty;

  static int mapWidth;

  /**
   * Per-segment curve value, indexed by track position; its sign gives the bend direction and zero
   * means straight, and it is scaled by progress out of 1024 in the camera maths.
   */
  static int[] columnA;

  /**
   * Per-segment target that cameraAngle eases toward each frame.
   */
  static int[] columnB;

  static byte[] paletteData;

  /**
   * Shape command lists indexed [shape][command]; paletteData[shape] gives how many commands each
   * shape holds.
   */
  static short[][][] mapLayers;

  static int[] itemX;

  static byte[] roadsideKinds;

  static short[] bulletX;

  /**
   * Per-segment tile word: the top four bits pick the kind (0x1000 sprite, 0x2000 box, 0x3000
   * shape commands), bit 0x800 mirrors it and the low 11 bits index the shape.
   */
  static short[] tileTypes;

  /**
   * Per-segment flags: both 0xC0 bits mark a wall segment, and 0x10 adds a raised band on top of
   * it.
   */
  static byte[] segmentFlags;

  /**
   * ghostX, ghostY, ghostFrame, ghostSpeed and ammoLeft are per-slice segment index, lateral
   * offset, depth, height offset and 4096-based projection scale; slice 0 is nearest.
   */
  static int[] ghostX;

  static int[] ghostY;

  static int[] ghostFrame;

  static int[] ghostSpeed;

  /**
   * Shape type-3 commands may read slice index 10, so this array is read one past the ten drawn
   * slices.
   */
  static int[] ammoLeft;

  static int[] ammoMax;

  static int[] clipX;

  static int[] clipW;

  static short[] actorCounts;

  static Actor[][] actorLists;

  static short[] actorCountsB;

  static Actor[][] actorListsB;

  /**
   * coinX, cooldownTable and coinY give each slice's left screen x, road width and bottom screen
   * y; index ii+1 is the next farther slice.
   */
  static int[] coinX;

  static int[] coinY;

  static int[] cooldownTable;

  static int sceneOffset;

  static int farFogShade;

  static int nearFogShade;

  static int highlightShade;

  static int[] colors;

  static short[] strideWidths;

  static short[] strideHeights;

  static int roadColorA;

  static int roadColorB;

  static int grassColorA;

  static int grassColorB;

  static int rumbleColor;

  static int rumbleWidthScale;

  static int hillNumerator;

  static int hillDivisor;

  static Actor player;

  static Actor enemyA;

  static Actor bossLevel;

  static Actor enemyC;

  static Actor bossPlayer;

  static Actor ammoEntity;

  static Actor[] dynamicActors;

  static int comboCount;

  static int bonusPoints;

  static long elapsedMillis;

  static int segmentStep;

  static boolean flagB;

  static int cameraRoll;

  private static void updateState(int elapsed) throws Exception {
    flagB = false;
    // flagB is set when the current curve keeps its direction over the next 8 segments
    if (columnA[player.position] != 0) {
      int i;
      for (i = 1; i <= 8; i++) {
        // The modulo wraps the look-ahead past the end of the map; a product of zero or below
        // means a straight or a reversed bend, and the loop leaves i at 9 only when all eight
        // segments matched.
        int k = columnA[(player.position + i) % mapWidth];
        if (columnA[player.position] * k <= 0)
          break;
      }
      if (i > 8)
        flagB = true;
    }
    // Steering runs before moving so this frame's movement already uses the new steering; rival,
    // boss and enemyA updates are skipped in modes 2 and 3.
    player.steer(elapsed);
    player.move(elapsed);
    if (gameMode != 2 && gameMode != 3) {
      enemyA.think(elapsed);
      enemyA.move(elapsed);
    }
    if (gameMode != 2 && gameMode != 3) {
      bossPlayer.updateRival(elapsed);
      bossPlayer.move(elapsed);
    }
    if (gameMode != 2 && gameMode != 3) {
      bossLevel.updateBoss(elapsed);
      bossLevel.move(elapsed);
    }
    // enemyC and the dynamic actors update in every mode.
    enemyC.tick(elapsed);
    for (int j = 0; j < dynamicActors.length; j++)
      dynamicActors[j].update(elapsed);
    // Collisions run only after every actor has moved, so each test sees this frame's positions; a
    // dead player skips all pair collisions.
    player.checkCollision();
    if (!player.dead) {
      for (int j = 0; j < dynamicActors.length; j++) {
        if (dynamicActors[j].active)
          dynamicActors[j].collide();
      }
      if (gameMode != 2 && gameMode != 3 && bossPlayer.active) {
        bossPlayer.checkCollision();
        bossPlayer.collide();
      }
      if (gameMode != 2 && gameMode != 3 && enemyA.active) {
        enemyA.collide();
      }
    }
    if (gameMode != 2 && gameMode != 3) {
      ammoEntity.step(elapsed);
    }
    if (gameMode != 2 && gameMode != 3 && !player.dead && bossLevel.active) {
      bossLevel.checkCollision();
      bossLevel.collide();
    }
    if (!isFailed) {
      if (gameMode == 5) {
        // Mode 5: while the rival is active the value is 1 only if it is within 100 units
        // (distanceTo above -100), otherwise 0; an inactive rival with remaining() above 0 gives
        // 1, and none remaining gives 0.
        if (bossPlayer.active) {
          comboCount = 0;
          if (bossPlayer.distanceTo(player) > -100)
            comboCount++;
        } else if (bossPlayer.remaining() <= 0) {
          comboCount = 0;
        } else {
          comboCount = 1;
        }
      } else if (gameMode == 2) {
        // Mode 2 counts down: at comboCount 3 it waits for scoreTable[0], at 2 for scoreTable[1],
        // and so on; it steps by at most one per frame.
        if (comboCount > 0 && bonusPoints >= scoreTable[3 - comboCount]) {
          comboCount--;
          if (lastPosition != comboCount)
            needsRedraw = true;
          if (comboCount < 0)
            comboCount = 0;
        }
      } else if (gameMode == 3) {
        // The sum is a long because elapsedMillis is long. The first j whose limit is at least the
        // sum wins, e.g. a sum between scoreTable[0] and scoreTable[1] gives 1; a sum of at least
        // scoreTable[2] gives 3.
        if (bonusPoints + elapsedMillis * 1000L < scoreTable[2]) {
          for (int j = 0; j < 3; j++) {
            int limit = scoreTable[0 + j];
            if (bonusPoints + elapsedMillis * 1000L <= limit) {
              comboCount = j;
              break;
            }
          }
        } else {
          comboCount = 3;
        }
        if (lastPosition != comboCount)
          needsRedraw = true;
      } else {
        // Other modes take the rival's rank and add one while it is active and within 100 units of
        // the player.
        comboCount = bossPlayer.rank;
        if (bossPlayer.active && bossPlayer.distanceTo(player) > -100)
          comboCount++;
      }
    }
    // The 0x10 flag is raised only outside modes 1 to 3; updating lastPosition makes each change
    // trigger once.
    if (lastPosition != comboCount) {
      if (gameMode != 1 && gameMode != 3 && gameMode != 2)
        flags |= 0x10;
      lastPosition = comboCount;
    }
    horizonY = 190 + (colorB >> 1);
    int n = 0;
    keyLock = n;
    // Easing factor out of 4096, clamped so a large or negative elapsed can never overshoot or
    // reverse; elapsed 100 gives 500, closing about 12% of the gap to targetSpeed.
    n = Math.min(Math.max(elapsed * 5, 0), 4096);
    combo += n * (player.targetSpeed - combo) >> 12;
    frameTime = player.position;
    // The camera sits 640 + bonus units behind the player; a negative result puts it in the
    // previous segment.
    cameraX = player.lateral - (640 + bonus);
    if (cameraX < 0) {
      // Adding the 1024-unit segment length and stepping frameTime back keeps the camera inside a
      // segment; e.g. lateral 300 and bonus 0 give -340, then 684 in segment position-1, wrapping
      // to mapWidth-1 at the start.
      cameraX += 1024;
      frameTime--;
      if (frameTime < 0)
        frameTime += mapWidth;
      phase = -(columnA[player.position] * player.lateral) >> 10;
      cameraX2 = player.sideX;
      // Indexing the 2048-entry table (masked by 0x7FF) at 512 minus the angle reads it a quarter
      // period ahead; the result is scaled by >>12.
      cameraX2 -= DataReader.sineTable[512 - phase & 0x7FF] << 10 >> 12;
      cameraX2 -= DataReader.sineTable[512 - (phase + columnA[player.position]) & 0x7FF] * player.lateral >> 12;
    } else {
      phase = columnA[player.position] * (1024 - player.lateral) >> 10;
      cameraX2 = player.sideX - (DataReader.sineTable[512 - phase & 0x7FF] * player.lateral >> 12);
    }
    if (!bonusActive)
      cameraX2 += keyLock;
    // Same easing scheme as above at a slower rate, e.g. elapsed 100 gives 300/4096 of the gap to
    // columnB[frameTime].
    n = Math.min(Math.max(elapsed * 3, 0), 4096);
    cameraAngle += n * (columnB[frameTime] - cameraAngle) >> 12;
    int m = hitFlash;
    m += columnA[player.position] * player.lateral >> 10;
    // The offset is divided by the near and far scales, wrapped to 0..2047 and mapped onto 240
    // columns; a wrapped value of 1024 gives 120, the screen centre.
    leftWheelX = 240 * ((m << 7) / nearScale & 0x7FF) >> 11;
    bottomOffset = 240 * ((m << 7) / farScale & 0x7FF) >> 11;
    m = deathTimer;
    m += columnB[player.position] * player.lateral >> 10;
    // Vertical terms from cameraAngle, divided by the near and far scales, are added to the base
    // positions below.
    int leftY = ((DataReader.sineTable[512 - cameraAngle & 0x7FF] << 13) / nearScale >> 12) + colorB;
    int rightY = ((DataReader.sineTable[512 - cameraAngle & 0x7FF] << 13) / farScale >> 12) + colorB;
    carScreenX = carBaseX + (m << 2) / nearScale + leftY;
    bottomY = bottomBase + (m << 2) / farScale + rightY;
    updateShake(elapsed);
    updateTimers(elapsed);
    if (gameMode == 5) {
      // The reset fires only on the frame the player enters state 2, detected by comparing against
      // prevState.
      if (player.state == 2 && player.state != player.prevState)
        resetPlayer();
      // Mode 5 sends event 15 on every frame the player's position is a multiple of 50 while the
      // rival is inactive with some remaining.
      if (!bossPlayer.active && bossPlayer.remaining() > 0 && player.position % 50 == 0)
        onEvent(15);
    }
  }

  private static void drawTrack() throws Exception {
    int prevLeft = 0;
    int prevRight = 0;
    int prevTop = 0;
    boolean hasPrev = false;
    // One tenth of the lateral offset change between slice 0 and slice 3.
    segmentStep = (ghostY[3] - ghostY[0]) / 10;
    // slices are drawn from the farthest to the nearest
    for (int ii = 9; ii >= 0; ii--) {
      // The clip is reset and then narrowed to this slice's rectangle, kept below y 54 and above
      // its ammoMax bound.
      setFullClip();
      graphics.clipRect(clipX[ii], 54, clipW[ii], ammoMax[ii] - 54);
      int segment = ghostX[ii];
      int offsetX = ghostY[ii];
      int depth = ghostFrame[ii];
      int offsetY = ghostSpeed[ii];
      int scale = ammoLeft[ii];
      int fogLevel;
      // Fog grows linearly from fogStart to depth 10240 on a 0..256 scale, e.g. fogStart 5120 and
      // depth 7680 give (2560<<8)/5120 = 128.
      if (depth > fogStart) {
        fogLevel = (depth - fogStart << 8) / (10240 - fogStart);
      } else {
        fogLevel = 0;
      }
      // The start banner is two rows of eight cells in alternating colour; the +1 on each size
      // closes gaps left by integer truncation.
      if (segment == 0 && depth > 500) {
        int top1 = offsetY + 800;
        int top2 = offsetY + 500;
        int x1 = coinX[ii];
        int x2 = x1 + cooldownTable[ii];
        int y1 = horizonY - (top1 * scale >> 12);
        int y2 = horizonY - (top2 * scale >> 12);
        // checkered banner over the start line
        for (int index = 0; index < 2; index++) {
          int value = index & 0x1;
          for (int index2 = 0; index2 < 8; index2++) {
            if (value == 0) {
              graphics.setColor(0);
            } else {
              graphics.setColor(16777215);
            }
            fillClippedRect(((x2 - x1) * index2 >> 3) + x1, ((y2 - y1) * index >> 1) + y1, (x2 - x1 >> 3) + 1,
                (y2 - y1 >> 1) + 1);
            value = value + 1 & 0x1;
          }
        }
        graphics.setColor(0);
        graphics.drawLine(x1, y1, x1, coinY[ii]);
        graphics.drawLine(x2, y1, x2, coinY[ii]);
      }
      if (enemyC.active && ii == 2)
        enemyC.shoot();
      byte b;
      if ((b = segmentFlags[segment]) != 0 && (b & 0xC0) == 192) {
        int left;
        int right;
        int top;
        // The nearest slice spans the whole 240-pixel width shifted by cameraRoll, with its top
        // fixed at 54.
        if (ii == 0) {
          left = 0 - cameraRoll;
          right = 240 - cameraRoll;
          top = 54;
        } else {
          left = coinX[ii];
          right = left + cooldownTable[ii];
          top = horizonY - ((offsetY + hillDivisor) * scale >> 12);
        }
        // Joining needs the farther slice's edges, so the first wall slice only records them.
        // Colours alternate by segment parity and fade toward colorBaseNear with fog.
        if (hasPrev) {
          int color1;
          int color2;
          if ((segment & 0x1) == 0) {
            color1 = roadColorA;
            color2 = roadColorB;
          } else {
            color1 = grassColorA;
            color2 = grassColorB;
          }
          if (fogLevel > 0) {
            color1 = blendColor(colorBaseNear, color1, fogLevel);
            color2 = blendColor(colorBaseNear, color2, fogLevel);
          }
          int nextBottom = coinY[ii + 1];
          graphics.setColor(color2);
          fillClippedRect(left, top, right - left, prevTop - top);
          graphics.setColor(color1);
          int bottom = coinY[ii];
          fillTriangle(left, top, left, bottom, prevLeft, prevTop);
          fillTriangle(prevLeft, prevTop, left, bottom, prevLeft, nextBottom);
          fillTriangle(right, top, right, bottom, prevRight, prevTop);
          fillTriangle(prevRight, prevTop, right, bottom, prevRight, nextBottom);
        }
        prevLeft = left;
        prevRight = right;
        prevTop = top;
        hasPrev = true;
        if ((b & 0x10) != 0) {
          int width = (right - left) * rumbleWidthScale >> 10;
          int bottom = coinY[ii];
          // The band rises above the top by the slice height times hillNumerator/hillDivisor.
          int raised = top - (bottom - top) * hillNumerator / hillDivisor;
          int color = rumbleColor;
          if (fogLevel > 0)
            color = blendColor(colorBaseNear, color, fogLevel);
          graphics.setColor(color);
          fillClippedRect(left - width, raised, width, bottom - raised);
          fillClippedRect(right, raised, width, bottom - raised);
          fillClippedRect(left, raised, right - left, top - raised);
          // Clearing hasPrev stops the next nearer slice joining onto this raised edge.
          hasPrev = false;
        }
      }
      short word;
      // Tiles at depth 500 or less are skipped, which also keeps the sprite scale division below
      // away from zero.
      if ((word = tileTypes[segment]) != 0 && depth > 500) {
        if ((word & 0xF000) == 12288 && ii != 0 && ii < 15) {
          boolean mirrored = ((word & 0x800) != 0);
          int shape = word & 0x7FF;
          int color = 0;
          for (int index = 0; index < paletteData[shape]; index++) {
            short[] cmd;
            if ((cmd = mapLayers[shape][index])[0] == 0) {
              // Command 0 sets an RGB colour packed from cmd[1..3]; later commands in the list
              // draw with it.
              color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
              if (fogLevel != 0)
                color = blendColor(colorBaseNear, color, fogLevel);
            } else if (cmd[0] == 1) {
              int left;
              int right;
              if (mirrored) {
                // Mirroring negates the x offset and swaps which edge the width extends from.
                right = -cmd[1] + offsetX;
                left = right - cmd[3];
              } else {
                left = cmd[1] + offsetX;
                right = left + cmd[3];
              }
              int bottom = cmd[2] + offsetY;
              int top = bottom + cmd[4];
              // Projection: screen x is 120 + x*scale>>12 and screen y is horizonY - y*scale>>12;
              // e.g. scale 2048 and x 100 give 170.
              int sx1 = 120 + (left * scale >> 12);
              int sx2 = 120 + (right * scale >> 12);
              int sy1 = horizonY - (top * scale >> 12);
              int sy2 = horizonY - (bottom * scale >> 12);
              graphics.setColor(color);
              fillClippedRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
            } else if (cmd[0] == 2) {
              // The top bits of each y word, shifted arithmetically by 14, give a slice offset, so
              // one triangle may span neighbouring slices; the low 13 bits hold the height.
              int slice1 = ii + (cmd[2] >> 14);
              int slice2 = ii + (cmd[4] >> 14);
              int slice3 = ii + (cmd[6] >> 14);
              if (slice1 < 10 && slice2 < 10 && slice3 < 10) {
                int scale1 = ammoLeft[slice1];
                int scale2 = ammoLeft[slice2];
                int scale3 = ammoLeft[slice3];
                // A zero scale means that slice has no projection, so the triangle is skipped.
                if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                  int y1 = (cmd[2] & 0x1FFF) + ghostSpeed[slice1];
                  int y2 = (cmd[4] & 0x1FFF) + ghostSpeed[slice2];
                  int y3 = (cmd[6] & 0x1FFF) + ghostSpeed[slice3];
                  int x1;
                  int x2;
                  int x3;
                  if (mirrored) {
                    x1 = -cmd[1] + ghostY[slice1];
                    x2 = -cmd[3] + ghostY[slice2];
                    x3 = -cmd[5] + ghostY[slice3];
                  } else {
                    x1 = cmd[1] + ghostY[slice1];
                    x2 = cmd[3] + ghostY[slice2];
                    x3 = cmd[5] + ghostY[slice3];
                  }
                  int sx1 = 120 + (x1 * scale1 >> 12);
                  int sx2 = 120 + (x2 * scale2 >> 12);
                  int sx3 = 120 + (x3 * scale3 >> 12);
                  int sy1 = horizonY - (y1 * scale1 >> 12);
                  int sy2 = horizonY - (y2 * scale2 >> 12);
                  int sy3 = horizonY - (y3 * scale3 >> 12);
                  graphics.setColor(color);
                  fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                }
              }
            } else if (cmd[0] == 3) {
              int slice1 = ii + (cmd[2] >> 14);
              int slice2 = ii + (cmd[4] >> 14);
              if (slice1 <= 10 && slice2 <= 10) {
                int scale1 = ammoLeft[slice1];
                int scale2 = ammoLeft[slice2];
                if (scale1 != 0 && scale2 != 0) {
                  int y1 = (cmd[2] & 0x1FFF) + ghostSpeed[slice1];
                  int y2 = (cmd[4] & 0x1FFF) + ghostSpeed[slice2];
                  int x1;
                  int x2;
                  if (mirrored) {
                    x1 = -cmd[1] + ghostY[slice1];
                    x2 = -cmd[3] + ghostY[slice2];
                  } else {
                    x1 = cmd[1] + ghostY[slice1];
                    x2 = cmd[3] + ghostY[slice2];
                  }
                  int sx1 = 120 + (x1 * scale1 >> 12);
                  int sx2 = 120 + (x2 * scale2 >> 12);
                  int sy1 = horizonY - (y1 * scale1 >> 12);
                  int sy2 = horizonY - (y2 * scale2 >> 12);
                  graphics.setColor(color);
                  graphics.drawLine(sx1, sy1, sx2, sy2);
                }
              }
            }
          }
        }
        if ((word & 0xF000) == 8192) {
          // Boxes read the next farther slice, so the farthest slice is skipped.
          if (ii >= 9)
            continue;
          boolean mirrored = ((word & 0x800) != 0);
          int shape = word & 0x7FF;
          int x0 = difficulty + sceneOffset;
          short width = strideWidths[shape];
          if (mirrored)
            x0 = -x0 - width;
          int x1 = x0 + width;
          int sx0 = 120 + ((offsetX + x0) * scale >> 12);
          int sx1 = 120 + ((offsetX + x1) * scale >> 12);
          int top = horizonY - ((offsetY + strideHeights[shape]) * scale >> 12);
          int bottom = horizonY - (offsetY * scale >> 12);
          int nextScale = ammoLeft[ii + 1];
          int nextY = ghostSpeed[ii + 1];
          int nextTop = horizonY - ((nextY + strideHeights[shape]) * nextScale >> 12);
          int nextBottom = horizonY - (nextY * nextScale >> 12);
          // The front face is darkened by farFogShade before fog is applied.
          int frontColor = blendColor(colors[shape], 0, farFogShade);
          if (fogLevel != 0)
            frontColor = blendColor(colorBaseNear, frontColor, fogLevel);
          graphics.setColor(frontColor);
          fillClippedRect(sx0, top, sx1 - sx0, bottom - top);
          int nextX1 = 120 + ((ghostY[ii + 1] + x1) * nextScale >> 12);
          int nextX0 = 120 + ((ghostY[ii + 1] + x0) * nextScale >> 12);
          // When the farther edge projects right of the near right edge, the right side is visible
          // and is lightened toward white; otherwise the left side is shaded toward black.
          if (nextX1 > sx1) {
            int sideColor = blendColor(colors[shape], 16777215, highlightShade);
            if (fogLevel != 0)
              sideColor = blendColor(colorBaseNear, sideColor, fogLevel);
            graphics.setColor(sideColor);
            fillTriangle(sx1, top, nextX1, nextTop, sx1, bottom);
            fillTriangle(nextX1, nextTop, sx1, bottom, nextX1, nextBottom);
          } else {
            int sideColor = blendColor(colors[shape], 0, nearFogShade);
            if (fogLevel != 0)
              sideColor = blendColor(colorBaseNear, sideColor, fogLevel);
            graphics.setColor(sideColor);
            fillTriangle(nextX0, nextTop, sx0, top, nextX0, nextBottom);
            fillTriangle(sx0, top, nextX0, nextBottom, sx0, bottom);
          }
        }
        if ((word & 0xF000) == 4096) {
          boolean mirrored = ((word & 0x800) != 0);
          int shape = word & 0x7FF;
          short dx = bulletX[shape];
          int kind = roadsideKinds[shape] & 0xFF;
          int worldX = dx + offsetX;
          int worldY = itemX[kind] + offsetY;
          // Sprite scale is the camera distance over depth, capped at 4096; e.g. bonus 0 and depth
          // 1280 give 2048, half size.
          drawSprite(10 + kind, Math.min(4096, (640 + bonus << 12) / depth), 120 + (worldX * scale >> 12),
              horizonY - (worldY * scale >> 12), mirrored ? 1 : 0);
        }
      }
      if (ii <= 12) {
        // Back-layer actors draw before front-layer actors; only the first count entries of each
        // list are used.
        Actor[] array = actorListsB[ii];
        short count = actorCountsB[ii];
        for (int index = 0; index < count; index++)
          array[index].drawBack();
        Actor[] array1 = actorLists[ii];
        short count1 = actorCounts[ii];
        for (int index = 0; index < count1; index++)
          array1[index].drawFront();
      }
    }
    // Leaves full-screen clipping for whatever draws next.
    setFullClip();
  }

  // fills from the slanted edge (segX,segY)-(scanX,scanY2) rightwards, clipped at leftBound
  private static void fillRightSpan(int segX, int scanX, int scanY, int otherScan, int segY, int scanY2, int leftBound, int preStripeColor, int postStripeColor) {
    int xMax, xMin, y_xMax, y_scanY = segY;
    // h is the height of the band from scanY2 down to segY.
    int h = segY - scanY2;
    if (scanX > segX) {
      if (segX < leftBound) {
        // Clipping the slanted edge at leftBound recomputes its y by linear interpolation; the
        // divisor is nonzero because scanX > segX here.
        y_scanY = scanY2 + (segY - scanY2) * (leftBound - scanX) / (segX - scanX) + 1;
        segX = leftBound;
      }
      xMax = segX;
      xMin = scanX;
      y_xMax = scanY2;
    } else {
      if (scanX < leftBound)
        scanX = leftBound;
      xMax = scanX;
      xMin = segX;
      y_xMax = segY;
    }
    // m is the farther right of scanY and otherScan; nothing is drawn unless it lies right of
    // leftBound.
    int m = Math.max(scanY, otherScan);
    int g = m - xMax;
    if (m > leftBound) {
      if (m > xMin) {
        graphics.setColor(preStripeColor);
        // The pre-stripe rectangle runs from xMax to m and is drawn only when m passes xMin.
        graphics.fillRect(xMax, scanY2, g, h);
      }
      graphics.setColor(postStripeColor);
      if (xMin > leftBound)
        graphics.fillTriangle(segX, y_scanY, scanX, scanY2, xMax, y_xMax);
      if (xMax > leftBound)
        graphics.fillRect(leftBound, scanY2, xMax - leftBound, h);
    }
  }

  // fills from the slanted edge (segX,y2)-(scanX,scanY2) leftwards, clipped to clipLeft..clipRight
  private static void fillLeftSpan(int segX, int scanX, int scanY, int otherScan, int y2, int scanY2, int clipLeft, int clipRight, int preStripeColor, int postStripeColor) {
    int xMax, xMin, yMax_xMin, yMax = y2;
    if (scanX < segX) {
      if (segX > clipRight) {
        // Mirror of the right-span clipping: the edge is cut at clipRight and its y interpolated;
        // scanX < segX keeps the divisor nonzero.
        yMax = scanY2 + (y2 - scanY2) * (clipRight - scanX) / (segX - scanX) + 1;
        segX = clipRight;
      }
      xMin = segX;
      xMax = scanX;
      yMax_xMin = scanY2;
    } else {
      if (scanX > clipRight)
        scanX = clipRight;
      xMin = scanX;
      xMax = segX;
      yMax_xMin = y2;
    }
    // m is the farther left of scanY and otherScan; the pre-stripe rectangle starts at m or at
    // clipLeft, whichever is larger.
    int m = Math.min(scanY, otherScan);
    if (m < clipRight) {
      if (m < xMax) {
        graphics.setColor(preStripeColor);
        graphics.fillRect((m >= clipLeft) ? m : clipLeft, scanY2, xMin - ((m >= clipLeft) ? m : clipLeft), y2 - scanY2);
      }
      graphics.setColor(postStripeColor);
      if (xMax < clipRight)
        graphics.fillTriangle(segX, yMax, scanX, scanY2, xMin, yMax_xMin);
      // The post-stripe rectangle fills from xMin to clipRight over the band's height.
      if (xMin < clipRight)
        graphics.fillRect(xMin, scanY2, clipRight - xMin, y2 - scanY2);
    }
  }
}
