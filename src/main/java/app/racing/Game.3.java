/*
 * Resolves a moving ball's collisions against linked actors, zones, a tile map and slope cells,
 * all through static state. Each finder lays nine sample points over the ball's box into the
 * shared enemyVy/enemyHp buffers, then folds hits into a four-bit corner mask (8, 4, 2, 1) with
 * one result slot per bit. Because these buffers and masks are overwritten on every call, results
 * must be read before the next finder runs, and calls must not overlap. slideAndCollide sweeps the
 * ball from its start point to its current position in sub-cell steps, calling processCollisions
 * at each step. It then asks hasActiveContacts whether to bisect back to a free spot and
 * dispatches edge, actor, corner or crash handling.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
    static int tickCounter = 0;
    static int phase2 = 0;
    static boolean paused = false;
    static int menuIndex = 0;
    static long lastFrameTime = 0L;
    static int[] levelSpeeds = new int[]{30, 36, 44, 54, 64, 72};
    static long storedTime;
    static byte stateByte;
    static byte[] byteData;
    static boolean[] switchFlags;
    static int viewX;
    static int viewY;
    static int frameNumber;
    static Ball[] effects;
    static int entityCount;
    static int effectCount;
    static int stageNumber;
    static boolean soundEnabled;
    static int score;
    static int lives;
    static int screenWidth;
    static int screenHeight;
    static int keyState;
    static int keyPressed;
    static int selectedItem;
    static int itemCount;
    static boolean blockedFlag;
    /**
     * Also serves as a scratch corner mask for findTileContacts and overlapsRect, so its value
     * depends on which of them ran last.
     */
    static int bossHp;
    static int bossPhase;
    static int bulletCount;
    static int rowCount;
    /**
     * state[0] of the zone hit for each corner bit of rowCount, or -1 when that corner touched no
     * zone.
     */
    static int[] armorLevels;
    static int cornerContacts;
    /**
     * Actor index per corner bit of cornerContacts, slot 0 for bit 8 through slot 3 for bit 1, or
     * -1 when that corner touched nothing.
     */
    static int[] cornerHitSlots;
    static int buildCursor;
    static int edgeTimer;
    static int bulletHeight;
    static int actorContacts;
    static boolean[] activeFlags;
    static int explosionFrame;
    static int explosionTimer;
    static int bottomContacts;
    static int cursorX;
    static int cursorY;
    static int ceilingContacts;
    static int blockMask;
    /**
     * Tile index per corner bit of the mask built by findTileContacts.
     */
    static int[] cornerTiles;
    static int[] enemyY;
    /**
     * Tile index under each of the nine samples, -1 for none or for a special tile the shape test
     * rejected.
     */
    static int[] tileHits;
    /**
     * X coordinates of the nine sample points, indexed row * 3 + col; findTileContacts rewrites
     * them in place as cell columns.
     */
    static int[] enemyVy;
    /**
     * Y coordinates matching enemyVy, also turned into cell rows by findTileContacts.
     */
    static int[] enemyHp;
    /**
     * Each cornerSetBit array lists four sample indices (0..8) tested for one mask bit; the first
     * listed point that hits wins.
     */
    static byte[] cornerSetBit8;
    static byte[] cornerSetBit4;
    static byte[] cornerSetBit2;
    static byte[] cornerSetBit1;
    /**
     * Grid offsets: entries 1 and 2 are rewritten with the ball's half size and size on every
     * call, and entry 0 is only read.
     */
    static int[] neighborOffsets;
    /**
     * Closest point found by the last distanceToSegment call, as x, y, z.
     */
    static int[] nearestPoint;
    static Region[] buttons;
    static int particleCount;
    static Actor[] enemies;
    static Region[] groups;

    /**
     * Tests the ball's box at (px, py) against every actor linked from groups and returns the
     * corner mask. Link ids below zero or naming a null actor are skipped, and overlaps is a
     * coarse test run before the per-point containsPoint checks. When several actors hit the same
     * corner, the one reached last in group and link order stays in cornerHitSlots.
     */
    private static int findCornerContacts(Ball ball, int px, int py) {
      int sample = -1;
      cornerContacts = 0;
      // Slots are cleared first so an untouched corner reads -1, even on the early return for a
      // null groups.
      for (int corner = 0; corner < 4; corner++) {
        cornerHitSlots[corner] = -1;
      }
      if (groups == null) {
        return cornerContacts;
      }
      neighborOffsets[1] = ball.halfSize;
      neighborOffsets[2] = ball.size;
      // 3x3 grid of sample points over the ball's bounding box
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 3; col++) {
          sample++;
          enemyVy[sample] = px + neighborOffsets[col];
          enemyHp[sample] = py + neighborOffsets[row];
        }
      }
      // corner samples are pulled in between their two edge neighbours
      enemyVy[0] = enemyVy[1] + enemyVy[3] >> 1;
      enemyHp[0] = enemyHp[1] + enemyHp[3] >> 1;
      enemyVy[2] = enemyVy[1] + enemyVy[5] >> 1;
      enemyHp[2] = enemyHp[1] + enemyHp[5] >> 1;
      enemyVy[6] = enemyVy[3] + enemyVy[7] >> 1;
      enemyHp[6] = enemyHp[3] + enemyHp[7] >> 1;
      enemyVy[8] = enemyVy[5] + enemyVy[7] >> 1;
      enemyHp[8] = enemyHp[5] + enemyHp[7] >> 1;
      for (int group = 0; group < groups.length; group++) {
        if (groups[group] != null && groups[group].linkIds != null) {
          for (int link = 0; link < groups[group].linkIds.length; link++) {
            if (groups[group].linkIds[link] >= 0 && enemies[groups[group].linkIds[link]] != null) {
              int enemyIdx = groups[group].linkIds[link];
              if (enemies[enemyIdx].overlaps(px, py, ball.size)) {
                // Each loop stops at its first hit point, so a bit is set once per actor, while
                // bits from different actors accumulate through |.
                for (int i = 0; i < 4; i++) {
                  byte point = cornerSetBit8[i];
                  if (enemies[enemyIdx].containsPoint(enemyVy[point], enemyHp[point])) {
                    cornerHitSlots[0] = enemyIdx;
                    cornerContacts = cornerContacts | 8;
                    break;
                  }
                }
                for (int i = 0; i < 4; i++) {
                  byte point = cornerSetBit4[i];
                  if (enemies[enemyIdx].containsPoint(enemyVy[point], enemyHp[point])) {
                    cornerHitSlots[1] = enemyIdx;
                    cornerContacts = cornerContacts | 4;
                    break;
                  }
                }
                for (int i = 0; i < 4; i++) {
                  byte point = cornerSetBit2[i];
                  if (enemies[enemyIdx].containsPoint(enemyVy[point], enemyHp[point])) {
                    cornerHitSlots[2] = enemyIdx;
                    cornerContacts = cornerContacts | 2;
                    break;
                  }
                }
                for (int i = 0; i < 4; i++) {
                  byte point = cornerSetBit1[i];
                  if (enemies[enemyIdx].containsPoint(enemyVy[point], enemyHp[point])) {
                    cornerHitSlots[3] = enemyIdx;
                    cornerContacts = cornerContacts | 1;
                    break;
                  }
                }
              }
            }
          }
        }
      }
      return cornerContacts;
    }

    /**
     * Uses the same sampling as findCornerContacts but against the first particleCount entries of
     * buttons, which must be non-null. The mask is kept in rowCount, and each hit corner records
     * that zone's state[0] in armorLevels.
     */
    private static int findZoneContacts(Ball ball, int px, int py) {
      int sample = -1;
      rowCount = 0;
      for (int corner = 0; corner < 4; corner++) {
        armorLevels[corner] = -1;
      }
      // With no zones the mask is 0 and every armorLevels slot stays -1.
      if (particleCount <= 0) {
        return rowCount;
      }
      neighborOffsets[1] = ball.halfSize;
      neighborOffsets[2] = ball.size;
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 3; col++) {
          sample++;
          enemyVy[sample] = px + neighborOffsets[col];
          enemyHp[sample] = py + neighborOffsets[row];
        }
      }
      enemyVy[0] = enemyVy[1] + enemyVy[3] >> 1;
      enemyHp[0] = enemyHp[1] + enemyHp[3] >> 1;
      enemyVy[2] = enemyVy[1] + enemyVy[5] >> 1;
      enemyHp[2] = enemyHp[1] + enemyHp[5] >> 1;
      enemyVy[6] = enemyVy[3] + enemyVy[7] >> 1;
      enemyHp[6] = enemyHp[3] + enemyHp[7] >> 1;
      enemyVy[8] = enemyVy[5] + enemyVy[7] >> 1;
      enemyHp[8] = enemyHp[5] + enemyHp[7] >> 1;
      for (int zone = 0; zone < particleCount; zone++) {
        bossHp = 0;
        if (buttons[zone].overlapsRange(px, py, ball.size)) {
          int zoneState = buttons[zone].state[0];
          for (int i = 0; i < 4; i++) {
            byte point = cornerSetBit8[i];
            if (buttons[zone].containsPoint(enemyVy[point], enemyHp[point])) {
              armorLevels[0] = zoneState;
              rowCount = rowCount | 8;
              break;
            }
          }
          for (int i = 0; i < 4; i++) {
            byte point = cornerSetBit4[i];
            if (buttons[zone].containsPoint(enemyVy[point], enemyHp[point])) {
              armorLevels[1] = zoneState;
              rowCount = rowCount | 4;
              break;
            }
          }
          for (int i = 0; i < 4; i++) {
            byte point = cornerSetBit2[i];
            if (buttons[zone].containsPoint(enemyVy[point], enemyHp[point])) {
              armorLevels[2] = zoneState;
              rowCount = rowCount | 2;
              break;
            }
          }
          for (int i = 0; i < 4; i++) {
            byte point = cornerSetBit1[i];
            if (buttons[zone].containsPoint(enemyVy[point], enemyHp[point])) {
              armorLevels[3] = zoneState;
              rowCount = rowCount | 1;
              break;
            }
          }
        }
      }
      return rowCount;
    }

    /**
     * Maps the nine samples onto tileMap cells and returns, in bossHp, the corner mask of samples
     * that landed on a tile; cornerTiles receives one tile index per bit.
     */
    private static int findTileContacts(Ball ball, int px, int py, short[][] tileMap) {
      int sample = -1;
      bossHp = 0;
      neighborOffsets[1] = ball.halfSize;
      neighborOffsets[2] = ball.size;
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 3; col++) {
          sample++;
          enemyVy[sample] = px + neighborOffsets[col];
          enemyHp[sample] = py + neighborOffsets[row];
        }
      }
      enemyVy[0] = enemyVy[1] + enemyVy[3] >> 1;
      enemyHp[0] = enemyHp[1] + enemyHp[3] >> 1;
      enemyVy[2] = enemyVy[1] + enemyVy[5] >> 1;
      enemyHp[2] = enemyHp[1] + enemyHp[5] >> 1;
      enemyVy[6] = enemyVy[3] + enemyVy[7] >> 1;
      enemyHp[6] = enemyHp[3] + enemyHp[7] >> 1;
      enemyVy[8] = enemyVy[5] + enemyVy[7] >> 1;
      enemyHp[8] = enemyHp[5] + enemyHp[7] >> 1;
      boolean anyTile = false;
      for (int i = 0; i < 9; i++) {
        // fixed-point position to tile cell
        enemyVy[i] /= 2560;
        // Integer division truncates toward zero, so a coordinate of -100 lands in cell 0 just as
        // 100 does.
        enemyHp[i] /= 2560;
        // The tile index from tileAt is used directly as an index into enemies.
        tileHits[i] = tileAt(enemyVy[i], enemyHp[i], tileMap);
        int tile = tileHits[i];
        // slope and one-way tiles only count when the shape itself is touched
        if (tile >= 0 && 4 <= enemies[tile].behaviorParams[0] && enemies[tile].behaviorParams[0] <= 9
            && checkShapeContact(ball, px + ball.halfSize, py + ball.halfSize, ball.halfSize, tile) == 0) {
          // checkShapeContact gets the ball centre and half size; its 0 removes the sample, while
          // 1 and 2 both keep it.
          tileHits[i] = -1;
        }
        if (tileHits[i] >= 0) {
          anyTile = true;
        }
      }
      // When no sample lies on a tile, the result is 0 and cornerTiles keeps its old contents.
      if (!anyTile) {
        return bossHp;
      }
      for (int i = 0; i < 4; i++) {
        byte point = cornerSetBit8[i];
        // The assignment runs for every point tried, so a set with no hit leaves its slot holding
        // the last point's negative value.
        if ((cornerTiles[0] = tileHits[point]) >= 0) {
          bossHp = 8;
          break;
        }
      }
      for (int i = 0; i < 4; i++) {
        byte point = cornerSetBit4[i];
        if ((cornerTiles[1] = tileHits[point]) >= 0) {
          bossHp |= 4;
          break;
        }
      }
      for (int i = 0; i < 4; i++) {
        byte point = cornerSetBit2[i];
        if ((cornerTiles[2] = tileHits[point]) >= 0) {
          bossHp |= 2;
          break;
        }
      }
      for (int i = 0; i < 4; i++) {
        byte point = cornerSetBit1[i];
        if ((cornerTiles[3] = tileHits[point]) >= 0) {
          bossHp |= 1;
          break;
        }
      }
      return bossHp;
    }

    /**
     * Returns 0 for no contact, 1 for solid contact and 2 for a slope the ball is pressed against.
     * Kind 4 lets a ball with negative velY through and kind 5 one with positive velY, and both
     * set blockedFlag when they do. Any kind outside 4..9 counts as solid.
     */
    private static int checkShapeContact(Ball ball, int px, int py, int size, int enemyIdx) {
      Actor enemyRef = enemies[enemyIdx];
      // Cell bounds in the same fixed-point units as positions, 2560 per cell.
      int left = enemyRef.cellX * 2560;
      int top = enemyRef.cellY * 2560;
      int width = enemyRef.cellWidth * 2560;
      int height = enemyRef.cellHeight * 2560;
      int ax;
      int ay;
      int bx;
      int by;
      // kinds 6..9 are slopes along one of the cell's diagonals
      switch (enemyRef.behaviorParams[0]) {
      case 4:
        if (ball.velY < 0) {
          blockedFlag = true;
          return 0;
        }
        return 1;
      case 5:
        if (ball.velY > 0) {
          blockedFlag = true;
          return 0;
        }
        return 1;
      // Diagonal endpoints: 6 runs from top-left to bottom-right, 7 from top-right to bottom-left,
      // 8 from bottom-right to top-left, 9 from bottom-left to top-right.
      case 6:
        ax = left;
        ay = top;
        bx = left + width;
        by = top + height;
        break;
      case 7:
        ax = left + width;
        ay = top;
        bx = left;
        by = top + height;
        break;
      case 8:
        ax = left + width;
        ay = top + height;
        bx = left;
        by = top;
        break;
      case 9:
        ax = left;
        ay = top + height;
        bx = left + width;
        by = top;
        break;
      default:
        return 1;
      }
      // blocked is cleared before each slope test so that it reflects only this call.
      enemyRef.blocked = false;
      if (enemyRef.isPastSlope(px, py)) {
        // Coordinates are shifted right by 8 before measuring, so one cell (2560) becomes 10 units
        // and the squared terms stay small.
        int dist = distanceToSegment(ax >> 8, ay >> 8, 0, bx >> 8, by >> 8, 0, px >> 8, py >> 8, 0);
        // The threshold is the radius in reduced units plus one: a size of 1280 gives 5, so
        // distances 0..5 count as touching.
        if ((dist < 0 ? -dist : dist) < (size >> 8) + 1) {
          enemyRef.blocked = true;
          return 2;
        }
        return 0;
      }
      // A point not past the slope line counts as solid contact.
      return 1;
    }

    /**
     * Projects the point onto the line through both endpoints, stores the projection in
     * nearestPoint and returns the isqrt distance to it. t is not limited to 0..1, so the
     * projection can fall beyond either end. Callers pass 0 for every z to work in 2D.
     */
    private static int distanceToSegment(int x1, int y1, int z1, int x2, int y2, int z2, int ptX, int ptY, int ptZ) {
      int segDx = x2 - x1;
      int segDy = y2 - y1;
      int segDz = z2 - z1;
      int length = isqrt(segDx * segDx + segDy * segDy + segDz * segDz);
      // projection of the point onto the line, as a fraction of the segment
      float t = (float) ((ptX - x1) * (x2 - x1) + (ptY - y1) * (y2 - y1) + (ptZ - z1) * (z2 - z1)) / (length * length);
      int segX = (int) (x1 + t * (x2 - x1));
      int segY = (int) (y1 + t * (y2 - y1));
      int segZ = (int) (z1 + t * (z2 - z1));
      int offX = ptX - segX;
      int offY = ptY - segY;
      int offZ = ptZ - segZ;
      int dMag = isqrt(offX * offX + offY * offY + offZ * offZ);
      nearestPoint[0] = segX;
      nearestPoint[1] = segY;
      nearestPoint[2] = segZ;
      return dMag;
    }

    /**
     * Reports whether any corner of the ball's square box lies inside the rectangle, leaving a
     * mask in bossHp: 8 for (min x, min y), 4 for (max x, min y), 2 for (min x, max y) and 1 for
     * (max x, max y).
     */
    private static boolean overlapsRect(Ball ball, int rx, int ry, int rw, int rh) {
      bossHp = 0;
      int bw = ball.size;
      int bh = ball.size;

      int bx = ball.posX - ball.halfSize;
      int by = ball.posY - ball.halfSize;

      // The coarse test shrinks the rectangle by one unit on each side, so a box that only touches
      // its border is rejected early.
      if (!rectsOverlap(bx, by, bw, bh, rx + 1, ry + 1, rw - 2, rh - 2)) {
        return false;
      }
      // Tests are inclusive: with pos (100, 100) and size 20 the box spans 90..110, and against a
      // 50 by 50 rectangle at (105, 95) only (110, 110) is inside, giving mask 1. A box wrapped
      // around a small rectangle returns false.
      boolean ptInside = (bx >= rx) && (bx <= rx + rw) && (by >= ry) && (by <= ry + rh);
      bossHp = ptInside ? 8 : 0;
      ptInside = (bx + bw >= rx) && (bx + bw <= rx + rw) && (by >= ry) && (by <= ry + rh);
      bossHp |= ptInside ? 4 : 0;
      ptInside = (bx >= rx) && (bx <= rx + rw) && (by + bh >= ry) && (by + bh <= ry + rh);
      bossHp |= ptInside ? 2 : 0;
      ptInside = (bx + bw >= rx) && (bx + bw <= rx + rw) && (by + bh >= ry) && (by + bh <= ry + rh);
      bossHp |= ptInside ? 1 : 0;
      return bossHp != 0;
    }

    /**
     * Moves the ball from (startX, startY) to its current position while resolving hits, returning
     * the last actor hit in the corner pass or -1. The five contact values cleared here and
     * updated by processCollisions decide whether a probe position is blocked.
     */
    private static int slideAndCollide(Ball ball) {
      if (Ball.idleTicks == 1) {
        return -1;
      }
      ball.lastSegment = ball.lastSegment;
      ball.lastCheckpoint = -1;
      int crashCheckpoint = 0;
      if (ball.parked) {
        resetCollisionState();
      }
      bossPhase = 0;
      bulletHeight = 0;
      explosionFrame = 0;
      cursorX = 0;
      ceilingContacts = 0;
      int startX = ball.startX;
      int startY = ball.startY;
      int oldX = ball.posX;
      int oldY = ball.posY;
      // aX, aY is the probe origin given to processCollisions; it always moves by the same amounts
      // as posX, posY.
      int aX = ball.posX - ball.halfSize - 1280;
      int aY = ball.posY - ball.halfSize - 9984;
      int dx = ball.posX - startX;
      int dy = ball.posY - startY;
      // Cells crossed per axis, as magnitudes; steps becomes the larger plus one, so each step is
      // under one cell. For example, dx 6000 and dy -1000 give three steps of (2000, -333) with
      // (0, -1) left over.
      int cellsX = dx / 2560 < 0 ? -(dx / 2560) : dx / 2560;
      int cellsY = dy / 2560 < 0 ? -(dy / 2560) : dy / 2560;
      int steps = cellsX;
      if (cellsX < cellsY) {
        steps = cellsY;
      }
      boolean hit = false;
      int movedX = 0;
      int movedY = 0;
      if (ball.inLane) {
        ball.turnCooldown = -1;
        ball.lastSegment = -1;
      }
      // go back to the start point and move forward about one cell per step
      ball.posX -= dx;
      ball.posY -= dy;
      aX -= dx;
      aY -= dy;
      steps++;
      int stepX = dx / steps;
      int stepY = dy / steps;
      for (int step = 0; step < steps; step++) {
        ball.posX += stepX;
        ball.posY += stepY;
        aX += stepX;
        aY += stepY;
        movedX += stepX;
        movedY += stepY;
        processCollisions(ball, aX, aY);
        if (bossPhase != 0 || bulletHeight > 0 || explosionFrame > 0 ||
            cursorX != 0 || ceilingContacts != 0) {
          hit = true;
          break;
        }
      }
      // Truncated step division can leave a remainder, which is applied and probed once more
      // before the move is accepted.
      if (!hit) {
        if (dx == movedX && dy == movedY) {
          ball.turnCooldown = -1;
          ball.lastSegment = -1;
          return -1;
        }
        int restX = dx - movedX;
        int restY = dy - movedY;
        ball.posX += restX;
        ball.posY += restY;
        aX += restX;
        aY += restY;
        processCollisions(ball, aX, aY);
        if (bossPhase == 0 && bulletHeight <= 0 && explosionFrame <= 0 &&
            cursorX == 0 && ceilingContacts == 0) {
          ball.turnCooldown = -1;
          ball.lastSegment = -1;
          return -1;
        }
        // The move counts as complete, so bisection starts from the whole displacement.
        movedX = dx;
        movedY = dy;
      }
      int backX = movedX;
      int backY = movedY;
      // false skips bisection and leaves the ball where the sweep stopped.
      boolean settle = hasActiveContacts(ball);
      if (settle) {
        // bisect towards the last free position
        while (backX != 0 || backY != 0) {
          // Each pass halves first (truncating), then moves forward if the last probe was free or
          // back if it was blocked: 6000 gives 3000, 1500, 750, down to 1.
          backX /= 2;
          backY /= 2;
          if (bossPhase == 0 && bulletHeight <= 0 && explosionFrame <= 0 &&
              cursorX == 0 && ceilingContacts == 0) {
            ball.posX += backX;
            ball.posY += backY;
            aX += backX;
            aY += backY;
          }
          else {
            // A blocking value that differs from nextCheckpoint is kept for the crash bounce at
            // the end.
            if (bossPhase != ball.nextCheckpoint) {
              crashCheckpoint = bossPhase;
            }
            ball.posX -= backX;
            ball.posY -= backY;
            aX -= backX;
            aY -= backY;
          }
          processCollisions(ball, aX, aY);
        }
        // The loop's final probe is checked here, since the loop never saw its result.
        if ((bossPhase != 0 || bulletHeight > 0 || explosionFrame > 0 ||
             cursorX != 0 || ceilingContacts != 0) &&
             (bossPhase != ball.nextCheckpoint)) {
          crashCheckpoint = bossPhase;
        }
      }

      // Each set bit among the low four marks the matching side in touchedSides, and the call ends
      // with -1.
      if (blockMask != 0) {
        for (int side = 0; side < 4; side++) {
          if ((blockMask & 1 << side) != 0) {
            ball.touchedSides[side] = true;
          }
        }
        ball.turnCooldown = -1;
        return ball.turnCooldown;
      }
      // Flag 8 spends one boost tick on every move that gets past blockMask.
      if ((ball.flags & 8) != 0) {
        ball.boostTicks--;
      }
      applyCollisionResult(ball);
      // Each active effect hits its target once; the effect at lastTrackIndex counts as a bounce
      // without a new hit, and a target equal to lastSegment is skipped.
      if (actorContacts > 0) {
        boolean bounced = false;
        for (int i = 0; i < effectCount; i++) {
          if (activeFlags[i]) {
            if (i == ball.lastTrackIndex) {
              bounced = true;
            }
            else if (ball.lastSegment != effects[i].targetIndex) {
              bounced = true;
              hitEntity(effects[i].targetIndex, ball, -1, 0);
              ball.bounceOff(effects[i]);
              ball.lastSegment = effects[i].targetIndex;
              effects[i].lastTrackIndex = ball.lastBoostIndex;
            }
            ball.inLane = false;
          }
        }
        // With no bullets, a pass where nothing bounced puts the ball back at its entry position.
        if (bulletCount == 0) {
          if (!bounced) {
            ball.posX = oldX;
            ball.posY = oldY;
          }
          ball.turnCooldown = -1;
          return ball.turnCooldown;
        }
      }
      // Edge hits are handled alone only when no enemyY slot is filled and explosionTimer is not
      // positive; a false from handleEdgeHits restores the entry position.
      if (edgeTimer > 0) {
        boolean edgeOnly = true;
        for (int i = 0; i < 4; i++) {
          if (enemyY[i] >= 0) {
            edgeOnly = false;
          }
        }
        if (explosionTimer > 0) {
          edgeOnly = false;
        }
        if (edgeOnly) {
          if (!ball.handleEdgeHits(edgeTimer)) {
            ball.posX = oldX;
            ball.posY = oldY;
          }
          ball.turnCooldown = -1;
          return ball.turnCooldown;
        }
      }
      if (explosionTimer <= 0 && cursorY <= 0) {
        // With flag 0x40, touching any airborne actor zeroes turbo.
        if ((ball.flags & 0x40) != 0) {
          for (int i = 0; i < 4; i++) {
            if (enemyY[i] >= 0 && enemies[enemyY[i]].isAirborne()) {
              ball.turbo = 0;
            }
          }
        }
        int lastHit = ball.turnCooldown;
        int swap;
        // reorder the corner hits to the ball's current orientation
        switch (ball.getQuadrant()) {
        // Quadrant 1 swaps 0 with 3 and 1 with 2, quadrant 2 swaps 0 with 2 and 1 with 3, quadrant
        // 4 swaps 0 with 1 and 2 with 3; others keep the order.
        case 1:
          swap = enemyY[0];
          enemyY[0] = enemyY[3];
          enemyY[3] = swap;
          swap = enemyY[1];
          enemyY[1] = enemyY[2];
          enemyY[2] = swap;
          break;
        case 2:
          swap = enemyY[0];
          enemyY[0] = enemyY[2];
          enemyY[2] = swap;
          swap = enemyY[1];
          enemyY[1] = enemyY[3];
          enemyY[3] = swap;
          break;
        case 4:
          swap = enemyY[0];
          enemyY[0] = enemyY[1];
          enemyY[1] = swap;
          swap = enemyY[3];
          enemyY[3] = enemyY[2];
          enemyY[2] = swap;
          break;
        default:
          break;
        }
        // When slots 1 and 2 are both hit, slot 0 is dropped.
        if (enemyY[1] >= 0 && enemyY[2] >= 0) {
          enemyY[0] = -1;
        }
        // Later duplicates are cleared, so each actor gets hitEntity at most once per call.
        for (int i = 0; i < 3; i++) {
          if (enemyY[i] != -1) {
            for (int j = i + 1; j < 4; j++) {
              if (enemyY[i] == enemyY[j]) {
                enemyY[j] = -1;
              }
            }
          }
        }
        // Neighbours of slot 0 whose behaviorParams[0] differs lose onGround.
        if (enemyY[0] >= 0) {
          if (enemyY[2] >= 0 && enemies[enemyY[0]].behaviorParams[0] != enemies[enemyY[2]].behaviorParams[0]) {
            enemies[enemyY[2]].onGround = false;
          }
          if (enemyY[1] >= 0 && enemies[enemyY[0]].behaviorParams[0] != enemies[enemyY[1]].behaviorParams[0]) {
            enemies[enemyY[1]].onGround = false;
          }
        }
        // lastHit ends as the highest filled slot's actor, or the old turnCooldown when none is
        // filled.
        for (int i = 0; i < 4; i++) {
          if (enemyY[i] >= 0) {
            int target = enemyY[i];
            hitEntity(target, ball, -1, 0);
            ball.spinTimer = 5;
            lastHit = target;
          }
        }
        // When settling was requested, the hit actor becomes turnCooldown and drives
        // bounceOffSurface with lastCheckpoint, which is reset to -1 on entry.
        if (settle) {
          ball.turnCooldown = lastHit;
          ball.bounceOffSurface(ball.lastCheckpoint, 2560, 2560, lastHit);
          return lastHit;
        }
        ball.inLane = false;
        return -1;
      }
      // Crash bounce, using the checkpoint recorded during bisection, or 0 if none was recorded.
      ball.bounceOffSurface(crashCheckpoint, 2560, 2560, -1);
      ball.turnCooldown = -1;
      return ball.turnCooldown;
    }

    /**
     * Decides whether slideAndCollide bisects. Balls without flag 1 or 8 always settle, as do
     * flagged balls still reporting any contact value. Otherwise settling happens only when
     * applyCollisionResult leaves an airborne actor in enemyY, which also zeroes boostTicks under
     * flag 8; applyCollisionResult then runs a second time in slideAndCollide.
     */
    private static boolean hasActiveContacts(Ball ball) {
      boolean boost = false;

      if ((ball.flags & 9) == 0) {
        boost = true;
      }
      else {
        if ((buildCursor == 0) && (ceilingContacts == 0) && (bulletHeight <= 0) &&
            (explosionFrame <= 0) && (cursorX == 0) && (bottomContacts == 0)) {
          applyCollisionResult(ball);
          boolean airborne = false;
          for (int i = 0; i < 4; i++) {
            if (enemyY[i] >= 0 && enemies[enemyY[i]].isAirborne()) {
              airborne = true;
              break;
            }
          }
          if (airborne) {
            if ((ball.flags & 8) != 0) {
              ball.boostTicks = 0;
            }
            boost = true;
          } else {
            boost = false;
          }
        } else {
          boost = true;
        }
      }
      return boost;
    }
}
