/*
 * Places tile-defined entities on a grid and draws tile blocks from a template grid. Each tile
 * code packs a main type in its high nibble and a tile type in its low nibble. loadLevel and
 * spawnLevelEntities scan a layer, work out each block's extent from fixed sizes or end markers,
 * and hand it to spawnEntity. spawnEntity fills the first free enemies slot and then adds an
 * effect, a button actor or marked cells. The static arrays are shared state, so levels must be
 * loaded before drawing or spawning reads them.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
  static int comboCount = 0;
  static int shieldCount = 0;
  static boolean cellFlags[];
  static boolean gameOver2;
  static boolean gameOver;
  static Vehicle effects[];
  static int effectCount;
  static byte gameMode;
  static int comboCount2;
  static short[][][] layerTiles;
  static Actor buttons[];
  static int particleCount;
  /**
   * Each cell holds a 1-based index into mapData (0 is empty); minus one, the same value is the
   * sprite frame drawn from actorImg.
   */
  static short[][] collisionMap;
  /**
   * Cell-to-slot map into enemies, with -1 for a free cell; removeMonster resets cells to -1.
   */
  static short[][] entityMap;
  static byte mapData[];
  static Unit enemies[];
  static int actorCount;
  static int spawnData[];
  static SpriteSheet actorImg;
  static Actor groups[];
  /**
   * Rows are matched on columns 1 and 2 (tile type, main type); columns 6 and 7 give a fixed block
   * height and width, with 0 meaning "extend to a marker".
   */
  static int[][] charData;

  static void drawTileBlock(Graphics g, int tileType, int mainType, int x, int y, int cols, int rows, int startX, int startY) {
    // tile code: main type in the high nibble, tile type in the low nibble
    byte tileId = (byte) ((byte) ((byte) mainType << 4) ^ (byte) tileType);
    // A negative start triggers a full scan in which the last matching cell wins, so with several
    // copies of a code the bottom-right one is used as the template origin.
    if (startX < 0 || startY < 0)
      for (int i = 0; i < collisionMap.length; i++)
        for (int j = 0; j < collisionMap[0].length; j++)
          if ((collisionMap[i][j] & 0xFF) > 0 && (mapData[(collisionMap[i][j] & 0xFF) - 1] & 0xFF) == (tileId & 0xFF)) {
            startX = i;
            startY = j;
          }
    if (startX >= 0) {
      // These short pieces are always two sprites side by side, read from the template cell and
      // the one below it in collisionMap's first index, ignoring cols and rows.
      if (mainType >= 7 && mainType <= 10 && tileType < 5) {
        actorImg.drawSprite(g, collisionMap[startX][startY] - 1, x, y, 0);
        actorImg.drawSprite(g, collisionMap[startX + 1][startY] - 1, x + 10, y, 0);
        return;
      }
      // corner, edge and middle pieces of a 3x3 template
      for (int i = 0; i < cols; i++) {
        for (int j = 0; j < rows; j++) {
          // Maps a column to template column 0, 1 or 2: for cols=4, i=0,1,2,3 gives 0,1,1,2; for
          // cols=1 the i==0 test wins, giving 0.
          int k = i == 0 ? 0 : (i == cols - 1 ? 2 : 1);
          int l = j == 0 ? 0 : (j == rows - 1 ? 2 : 1);
          if (collisionMap[startX + k][startY + l] > 0)
            actorImg.drawSprite(g, collisionMap[startX + k][startY + l] - 1, x + i * 10, y + j * 10, 0);
        }
      }
    }
  }

  static void fillTileBlock(Graphics g, int tileType, int mainType, int x, int y, int cols, int rows, int colorIndex) {
    int startX = -1;
    int startY = -1;
    byte tileId = (byte) ((byte) ((byte) mainType << 4) ^ (byte) tileType);
    for (int i = 0; i < collisionMap.length; i++)
      for (int j = 0; j < collisionMap[0].length; j++)
        if ((collisionMap[i][j] & 0xFF) > 0 && (mapData[(collisionMap[i][j] & 0xFF) - 1] & 0xFF) == (tileId & 0xFF)) {
          startX = i;
          startY = j;
        }
    if (startX >= 0) {
      // colorIndex is shifted into the top byte above the RGB value 0xFFFFFF.
      g.setColor((colorIndex << 24) | 0xFFFFFF);
      if (mainType >= 7 && mainType <= 10 && tileType < 5) {
        g.fillRect(x, y, 10, 10);
        g.fillRect(x + 10, y, 10, 10);
        return;
      }
      for (int i = 0; i < cols; i++) {
        for (int j = 0; j < rows; j++) {
          int k = i == 0 ? 0 : (i == cols - 1 ? 2 : 1);
          int l = j == 0 ? 0 : (j == rows - 1 ? 2 : 1);
          if (collisionMap[startX + k][startY + l] > 0)
            g.fillRect(x + i * 10, y + j * 10, 10, 10);
        }
      }
    }
  }

  private static void spawnEntity(int x, int y, int cols, int rows, int tileIndex, short[][] cellMap, int layer) {
    if (cellMap == null)
      return;
    int slot = 0;
    if (enemies == null)
      return;
    // first free slot
    while (slot < enemies.length && enemies[slot] != null)
      slot++;
    // The tile's low nibble is passed as the tile type and its high nibble as the main type,
    // matching charData columns 1 and 2.
    int typeIndex = findTileInfo(mapData[tileIndex - 1] & 0x0F, (mapData[tileIndex - 1] & 0xFF) >> 4);
    if (typeIndex >= 0) {
      enemies[slot] = new Unit(x, y, cols, rows, typeIndex);
      // Levels up to 10 count once unless behaviorParams[0] is 2. Levels 11 to 40 count twice for
      // any block larger than one cell. Higher levels add nothing.
      if (enemies[slot].level <= 10) {
        if (enemies[slot].behaviorParams[0] != 2)
          comboCount2++;
      } else if (enemies[slot].level <= 40) {
        comboCount2 += (cols > 1 || rows > 1) ? 2 : 1;
      }
      enemies[slot].tileId = slot;
      enemies[slot].layerIndex = layer;
      if (layer < 0) {
        // A negative layer encodes a link index: layer -3 gives linkIndex 2, and the unit sits on
        // layer 0.
        enemies[slot].linkIndex = -layer - 1;
        enemies[slot].layerIndex = 0;
      }
    }
    byte tileId = mapData[tileIndex - 1];
    // Like the drawing scan, the last matching collisionMap cell sets the unit's frame origin.
    for (int i = 0; i < collisionMap.length; i++) {
      for (int j = 0; j < collisionMap[0].length; j++) {
        if ((collisionMap[i][j] & 0xFF) > 0 && (mapData[(collisionMap[i][j] & 0xFF) - 1] & 0xFF) == (tileId & 0xFF)) {
          enemies[slot].frameRow = i;
          enemies[slot].frameCol = j;
        }
      }
    }
    if (enemies[slot].kind == 13) {
      if (effectCount < 10) {
        // Positions use 2560 per cell. For x=2, cols=1 the first argument is 1280+5120+1280=7680;
        // the second adds 9984 instead of 1280.
        effects[effectCount] = new Vehicle(1280 + x * 2560 + (cols * 2560 >> 1), 9984 + y * 2560 + (rows * 2560 >> 1), 0, 0, (byte) 2);
        effects[effectCount].targetIndex = slot;
        effects[effectCount++].speed = 0;
      }
    } else if (enemies[slot].kind == 12) {
      if (particleCount < 30)
        buttons[particleCount++] = new Actor((byte) 11, 0, 0, new int[] { slot, x * 2560, y * 2560, cols * 2560, rows * 2560, enemies[slot].behaviorParams[0] }, (short) 59);
    } else
      enemies[slot].markTiles(cellMap);
    // actorCount is the high-water mark of used slots, so loops over enemies can stop there.
    if (slot >= actorCount)
      actorCount = slot + 1;
  }

  /**
   * Returns the first matching row, or -1.
   */
  static int findTileInfo(int x, int typeId) {
    for (int i = 0; i < charData.length; i++)
      if (x == charData[i][1] && typeId == charData[i][2])
        return i;
    return -1;
  }

  /**
   * Returns a 1-based mapData index, matching the encoding stored in the grids, or -1.
   */
  private static int findTileIndex(int x, int typeId) {
    for (int i = 0; i < mapData.length; i++)
      if (mapData[i] == (byte) ((byte) ((byte) typeId << 4) ^ (byte) x))
        return i + 1;
    return -1;
  }

  private static void loadLevel(int id2) {
    if (layerTiles == null || id2 >= layerTiles.length || layerTiles[id2] == null)
      return;
    for (int k = 0; k < particleCount; k++)
      buttons[k] = null;
    particleCount = 0;
    // The loop ends only when removeEnemy(0) lowers effectCount.
    while (0 < effectCount)
      removeEnemy(0);
    int w = 0;
    int h = 0;
    // The layer is walked column by column; the first array index is the row (y) and the second
    // the column (x).
    for (int x = 0; x < layerTiles[id2][0].length; x++)
      for (int y = 0; y < layerTiles[id2].length; y++) {
        int tileVal;
        int infoIndex;
        if ((tileVal = (layerTiles[id2][y][x] & 0xFF) - 1) >= 0 && (infoIndex = findTileInfo(mapData[tileVal] & 0x0F, (mapData[tileVal] & 0xFF) >> 4)) >= 0) {
          int sx;
          int sy;
          // without a fixed size the block extends to the next end marker (main types 14 and 15)
          if (charData[infoIndex][6] == 0 && charData[infoIndex][7] == 0) {
            sx = y;
            while (sx < layerTiles[id2].length && (layerTiles[id2][sx][x] <= 0 || ((mapData[layerTiles[id2][sx][x] - 1] & 0xFF) >> 4) != 14))
              sx++;
            sy = x;
            while (sy < layerTiles[id2][0].length && (layerTiles[id2][y][sy] <= 0 || ((mapData[layerTiles[id2][y][sy] - 1] & 0xFF) >> 4) != 15))
              sy++;
          } else if (charData[infoIndex][6] == 0) {
            sy = x;
            sx = y;
            while (sx < layerTiles[id2].length && (layerTiles[id2][sx][x] <= 0 || ((mapData[layerTiles[id2][sx][x] - 1] & 0xFF) >> 4) != 14))
              sx++;
          } else if (charData[infoIndex][7] == 0) {
            sx = y;
            sy = x;
            while (sy < layerTiles[id2][0].length && (layerTiles[id2][y][sy] <= 0 || ((mapData[layerTiles[id2][y][sy] - 1] & 0xFF) >> 4) != 15))
              sy++;
          } else {
            // A fixed size of 2 by 3 at y=4, x=5 gives sx=5 and sy=7, which is a 2x3 block.
            sx = y + charData[infoIndex][6] - 1;
            sy = x + charData[infoIndex][7] - 1;
          }
          // Tile type 15 erases. It removes the unit on this cell and every group whose stored
          // position divides down by 2560 to this cell.
          if ((mapData[tileVal] & 0x0F) == 15) {
            if (entityMap[y][x] >= 0)
              removeMonster(entityMap[y][x], 0);
            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++)
              if (groups[groupIndex] != null && groups[groupIndex].state[1] / 2560 == y && groups[groupIndex].state[2] / 2560 == x)
                removeItem(groupIndex);
          } else {
            // The ends are inclusive, so they are passed plus one as exclusive bounds, and the
            // size is end minus start plus one.
            clearEntityArea(y, x, sx + 1, sy + 1);
            spawnEntity(y, x, sx - y + 1, sy - x + 1, layerTiles[id2][y][x] & 0xFF, entityMap, 0);
          }
        }
      }
    // spawnData is read in records of four ints: level id plus one, row, column, value. The value
    // goes into the first zero hitValues entry of the unit on that cell. Once all four entries are
    // set, further values are dropped.
    for (int i = 0; i < spawnData.length / 4; i++) {
      if (spawnData[i * 4] == id2 + 1 && entityMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]] >= 0)
        for (int j = 0; j < 4; j++)
          if (enemies[entityMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]]].hitValues[j] == 0) {
            enemies[entityMap[spawnData[i * 4 + 1]][spawnData[i * 4 + 2]]].hitValues[j] = (short) spawnData[i * 4 + 3];
            break;
          }
    }
    // Each layer loads once; when every layer has been consumed the whole array is released.
    layerTiles[id2] = null;
    boolean empty = true;
    for (int i = 0; i < layerTiles.length; i++)
      if (layerTiles[i] != null)
        empty = false;
    if (empty)
      layerTiles = null;
  }

  /**
   * Bounds are end-exclusive and indexed as entityMap[row][column].
   */
  private static void clearEntityArea(int sx, int sy, int ex, int ey) {
    for (int x = sx; x < ex; x++)
      for (int y = sy; y < ey; y++)
        if (entityMap[x][y] >= 0)
          removeMonster(entityMap[x][y], 0);
  }

  private static void removeItem(int id2) {
    if (groups[id2] != null && groups[id2].linkIds != null) {
      for (int i = 0; i < groups[id2].linkIds.length; i++)
        if (groups[id2].linkIds[i] >= 0)
          removeMonster(groups[id2].linkIds[i], -1);
      groups[id2] = null;
    }
  }

  private static void removeMonster(int i, int j) {
    if (i >= 0 && enemies[i] != null) {
      enemies[i].drawFootprint(null);
      enemies[i].sprite = null;
      enemies[i].effect = null;
      enemies[i] = null;
    }
    // When j is 0, every cell that points at slot i is freed. This runs even if the slot was
    // already empty.
    if (j == 0)
      for (int k = 0; k < entityMap.length; k++)
        for (int v = 0; v < entityMap[0].length; v++)
          if (entityMap[k][v] == i)
            entityMap[k][v] = (short) -1;
  }

  /**
   * Uses the same extent rules as loadLevel but does not clear areas, handle erase tiles or
   * consume the layer; cellMap and layer go straight to spawnEntity.
   */
  private static void spawnLevelEntities(short[][] cells, short[][] cellMap, int layer) {
    for (int bx = 0; bx < cells[0].length; bx++) {
      for (int by = 0; by < cells.length; by++) {
        int tmp;
        int infoIndex;
        if ((tmp = (cells[by][bx] & 0xFF) - 1) >= 0 && (infoIndex = findTileInfo(mapData[tmp] & 0x0F, (mapData[tmp] & 0xFF) >> 4)) >= 0) {
          int endX;
          int endY;
          if (charData[infoIndex][6] == 0 && charData[infoIndex][7] == 0) {
            endX = by;
            while (endX < cells.length && (cells[endX][bx] <= 0 || ((mapData[cells[endX][bx] - 1] & 0xFF) >> 4) != 14))
              endX++;
            endY = bx;
            while (endY < cells[0].length && (cells[by][endY] <= 0 || ((mapData[cells[by][endY] - 1] & 0xFF) >> 4) != 15))
              endY++;
          } else if (charData[infoIndex][6] == 0) {
            endY = bx;
            endX = by;
            while (endX < cells.length && (cells[endX][bx] <= 0 || ((mapData[cells[endX][bx] - 1] & 0xFF) >> 4) != 14))
              endX++;
          } else if (charData[infoIndex][7] == 0) {
            endX = by;
            endY = bx;
            while (endY < cells[0].length && (cells[by][endY] <= 0 || ((mapData[cells[by][endY] - 1] & 0xFF) >> 4) != 15))
              endY++;
          } else {
            endX = by + charData[infoIndex][6] - 1;
            endY = bx + charData[infoIndex][7] - 1;
          }
          spawnEntity(by, bx, endX - by + 1, endY - bx + 1, cells[by][bx] & 0xFF, cellMap, layer);
        }
      }
    }
  }
}
