/*
 * Builds the playfield for a new level and fills the shared static state that the rest of the game
 * reads. loadLevel2 first clears the unit pool, index grids and counters. It loads the shared map
 * and collision data once, then picks a layout source by gameMode. Stored levels are read as a
 * header, several tile grids and a tagged record stream. Tile grids become units through
 * spawnLevelEntities, which fills index grids (entityMap, layerFlags) holding slot numbers into
 * enemies, so later records can attach item types to those units' hitValues. Groups found while
 * parsing are then built from their own entries and their members placed in a column, a row or a
 * ring.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	static int tickCounter = 0;
	static boolean running = true;
	static int phase = 0;
	static boolean paused = false;
	static int scrollSpeed = 0;
	static int menuFlags;
	static boolean[] cellFlags;
	static int menuIndex;
	static int gridCols;
	static int gridRows;
	static byte gameMode;
	static boolean nightMode;
	static int tick;
	static Graphics screenGraphics;
	static Image backBuffer;
	static Graphics bgGraphics;
	static int viewX;
	static int viewY;
	static int[] collisionResults;
	static int[][] hitboxes;
	static int[][] hitboxesAlt;
	static int scoreTimer;
	static int comboCount2;
	static short[][] tileMap;
	static short[][] baseTiles;
	static short[][][] layerTiles;
	static short activeLayer;
	static short[][][] auxLayers;
	static short[][][] layerFlags;
	static Actor[] buttons;
	static int particleCount;
	static short[][] collisionMap;
	static short[][] entityMap;
	static byte[] mapData;
	static Unit[] enemies;
	static int actorCount;
	static int tileCount;
	static int loadState;
	static int alertLevel;
	static int mapWidth;
	static int mapHeight;
	static int cameraY;
	static int maxY;
	static int[] offscreenSpawns;
	static Actor[] groups;
	static int entityGroup;
	static int[] randomChoices;
	static boolean needsInit;
	static int comboTimer;
	static int[] fontWidths;
	static int[][] layerOffsets;

	/**
	 * Stored levels use entry 2 + resIndex and are read only when no other branch handles the
	 * mode. layerIdx counts type-8 records and chunkCount counts queued offscreen spawns.
	 */
	private static void loadLevel2(int resIndex) {
		int layerIdx = 0;
		int chunkCount = 0;
		alertLevel = 0;
		fontWidths = null;
		groups = null;
		entityGroup = 0;
		loadState = 1;
		if (backBuffer != null) {
			// The clip is widened to 240 by 320 before the existing back buffer is drawn once to
			// the screen graphics.
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(backBuffer, 5, 39, 0);
		}
		bgGraphics = null;
		needsInit = true;
		comboTimer = 0;

		enemies = null;
		// A fresh pool of 1000 slots; the index grids below store positions into this array, as
		// the lookups like enemies[entityMap[x][y]] show.
		enemies = new Unit[1000];
		actorCount = 0;

		tileMap = (short[][]) null;
		entityMap = (short[][]) null;

		auxLayers = (short[][][]) null;
		layerFlags = (short[][][]) null;

		collisionResults = null;
		hitboxes = (int[][]) null;
		hitboxesAlt = (int[][]) null;

		buttons = new Actor[30];
		particleCount = 0;

		// Every readResourceEntry call in the branches below falls between this call and
		// releaseResource, so that pairing must be kept.
		loadResource("/l", false);
		// Map data and the collision grid survive across levels and are rebuilt only while either
		// is still null.
		if (mapData == null || collisionMap == null) {
			mapData = readResourceEntry(0);
			for (int i = 0; i < mapData.length; i++)
				mapData[i] = (byte) (mapData[i] & 0xff);
			byte[] collisionPacked = readResourceEntry(59);
			// Entry header: byte 0 is the width, byte 1 the height, and tiles start at byte 4,
			// stored row by row (x + y * w) but kept as [x][y].
			byte w = collisionPacked[0];
			byte h = collisionPacked[1];
			collisionMap = new short[w][h];
			byte[] tileData = new byte[w * h];
			System.arraycopy(collisionPacked, 4, tileData, 0, w * h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// toTileIndex moves each stored value up by one and maps 0xFF to 0, so 0 means
					// an empty cell; stored 5 becomes 6.
					collisionMap[x][y] = (short) (toTileIndex(tileData[x + y * w]) & 0xff);
				}
			}
		}
		if (gameMode == 0 || gameMode == 5) {
			loadFixedLayout();
		} else if (gameMode == 2) {
			initLevel2();
		} else if (gameMode == 3 || gameMode == 8 || gameMode == 1 || gameMode == 4 || gameMode == 6) {
			loadRandomLayout();
		} else {
			try {
				// Stored format: four header bytes (width, height, number of layerTiles grids,
				// number of auxLayers grids), then 1 + cameraY + maxY grids of width * height
				// bytes, three skipped bytes, and a record stream. In this branch cameraY and maxY
				// hold grid counts.
				cameraY = 0;
				maxY = 0;
				int rawOffset = 4;
				byte[] levelData = readResourceEntry(2 + resIndex);
				mapWidth = levelData[0];
				mapHeight = levelData[1];
				cameraY = levelData[2];
				maxY = levelData[3];
				byte[] packedTiles = new byte[mapWidth * mapHeight];
				System.arraycopy(levelData, rawOffset, packedTiles, 0, mapWidth * mapHeight);

				tileMap = new short[mapWidth][mapHeight];
				entityMap = new short[mapWidth][mapHeight];
				// -1 marks a cell with no unit; the record handlers test for >= 0 before indexing
				// enemies.
				for (int x = 0; x < entityMap.length; x++)
					for (int y = 0; y < entityMap[0].length; y++)
						entityMap[x][y] = -1;
				tileCount = 0;
				for (int y = 0; y < mapHeight; y++) {
					for (int x = 0; x < mapWidth; x++) {
						tileMap[x][y] = (short) (toTileIndex(packedTiles[x + y * mapWidth]) & 0xFF);
						if (tileMap[x][y] != 0)
							tileCount++;

					}

				}
				int len = levelData.length;
				layerTiles = (short[][][]) null;
				auxLayers = (short[][][]) null;
				activeLayer = -1;
				if (cameraY > 0)
					layerTiles = new short[cameraY][][];
				if (maxY > 0)
					auxLayers = new short[maxY][][];
				// Extra grid n starts after the header and the base grid; with width 10 and height
				// 8, grid 0 starts at 84 and grid 1 at 164. The first cameraY grids go to
				// layerTiles and the rest to auxLayers.
				for (int n = 0; n < cameraY + maxY; n++) {
					rawOffset = 4 + mapWidth * mapHeight * (n + 1);

					byte[] packedLayer = new byte[mapWidth * mapHeight];
					System.arraycopy(levelData, rawOffset, packedLayer, 0, mapWidth * mapHeight);
					if (n < cameraY) {
						layerTiles[n] = new short[mapWidth][mapHeight];
					} else {
						auxLayers[n - cameraY] = new short[mapWidth][mapHeight];
					}
					for (int y = 0; y < mapHeight; y++) {
						for (int x = 0; x < mapWidth; x++) {
							if (n < cameraY) {
								layerTiles[n][x][y] = (short) (toTileIndex(packedLayer[x + y * mapWidth]) & 0xff);
							} else {
								auxLayers[n - cameraY][x][y] = (short) (toTileIndex(packedLayer[x + y * mapWidth]) & 0xff);
							}
						}
					}

				}
				// Layer 0 is the base grid; its unit slot numbers land in entityMap.
				spawnLevelEntities(tileMap, entityMap, 0);
				offscreenSpawns = new int[100];
				// Each aux layer gets its own -1 filled index grid and spawn layer n + 1, matching
				// the layer number the records derive from x.
				if (maxY > 0) {
					layerFlags = new short[maxY][][];
					collisionResults = new int[4];
					hitboxes = new int[maxY][4];
					hitboxesAlt = new int[maxY][4];
					for (int n = 0; n < maxY; n++) {
						layerFlags[n] = new short[mapWidth][mapHeight];
						for (int x = 0; x < mapWidth; x++)
							for (int y = 0; y < mapHeight; y++)
								layerFlags[n][x][y] = -1;
						spawnLevelEntities(auxLayers[n], layerFlags[n], n + 1);
					}
				}
				groups = new Actor[10];
				if (auxLayers != null && auxLayers.length > 0)
					layerOffsets = new int[auxLayers.length][];
				// The extra 3 skips the bytes between the last grid and the record stream.
				rawOffset = 4 + mapWidth * mapHeight * (cameraY + maxY + 1) + 3;
				if (rawOffset < len) {
					byte[] sprData = new byte[len - rawOffset];
					System.arraycopy(levelData, rawOffset, sprData, 0, len - rawOffset);
					int sp = 0;
					int w = 0;
					// Tagged records: 20/21 place an item, 30/22/31 are parsed elsewhere, 8 holds layer offsets, 1 is skipped
					while (sp < sprData.length) {
						if (sprData[sp] == 20 || sprData[sp] == 21) {
							w = 0;
							if (sprData[sp] == 21)
								w = 1;
							// A 20/21 record is ten bytes: tag, one skipped byte, x and y as
							// little-endian 16-bit values, one skipped byte, then the type as a
							// little-endian 16-bit value.
							sp += 2;
							int x = (sprData[sp++] & 0xFF) + ((sprData[sp++] & 0xFF) << 8);
							int y = (sprData[sp++] & 0xFF) + ((sprData[sp++] & 0xFF) << 8);
							// Values above 32768 wrap to negative. Bytes 0x2C 0x01 give 300, which
							// becomes cell 30 after the division by 10.
							if (x > 32768)
								x -= 65536;
							if (y > 32768)
								y -= 65536;
							int layer = 0;
							x /= 10;
							y /= 10;
							sp++;
							// Tag 21 adds 50, so a stored 3 becomes 3 + 1 + 50 = 54.
							int type = (sprData[sp++] & 0xFF) + ((sprData[sp++] & 0xFF) << 8) + 1 + w * 50;
							// A tag-21 type of 54 checks cellFlags[2]. If it is unset, alertLevel
							// becomes 3 (the last such record wins); otherwise the type becomes 0,
							// which writes nothing visible into hitValues.
							if (w == 1 && type > 51) {
								if (!cellFlags[type - 51 - 1])
									alertLevel = type - 51;
								else
									type = 0;
							}
							if (y >= 0 && x >= 0) {
								// Rows past the map are queued as four ints (y / mapHeight, x, y %
								// mapHeight, type) instead of being attached. With mapHeight 20, y
								// = 45 is queued as 2, x, 5, type. The array has room for 25
								// entries.
								if (y >= mapHeight) {
									int off = y / mapHeight;
									y %= mapHeight;
									offscreenSpawns[chunkCount * 4] = off;
									offscreenSpawns[chunkCount * 4 + 1] = x;
									offscreenSpawns[chunkCount * 4 + 2] = y;
									offscreenSpawns[chunkCount * 4 + 3] = type;
									chunkCount++;
									continue;
								}
								// Columns past the width select aux layer x / mapWidth with x
								// wrapped. Layer 0 uses entityMap and layer k uses layerFlags[k -
								// 1].
								if (x >= mapWidth) {
									layer = x / mapWidth;
									x %= mapWidth;
								}
								if (layer == 0) {
									if (entityMap[x][y] >= 0) {
										// The type goes into the first zero slot of the unit's
										// four hitValues; when all four are taken the record is
										// dropped.
										for (int i = 0; i < 4; i++) {
											if (enemies[entityMap[x][y]].hitValues[i] == 0) {
												enemies[entityMap[x][y]].hitValues[i] = type;
												break;
											}
										}
									}
								} else if (layerFlags != null && layerFlags[layer - 1] != null) {
									if (layerFlags[layer - 1][x][y] >= 0) {
										for (int i = 0; i < 4; i++) {
											if (enemies[layerFlags[layer - 1][x][y]].hitValues[i] == 0) {
												enemies[layerFlags[layer - 1][x][y]].hitValues[i] = type;
												break;
											}
										}
									}
								}
							}
						} else if (sprData[sp] == 30) {
							sp = parseBlock30(sprData, sp);
						} else if (sprData[sp] == 22) {
							sp = parseBlock22(sprData, sp);
						} else if (sprData[sp] == 31) {
							sp = parseBlock31(sprData, sp);
						} else if (sprData[sp] == 8) {
							// A type-8 record holds a count byte, then that many little-endian
							// 16-bit values narrowed to short, so they are signed. Slots 13 and 14
							// get entries 3 and 4 multiplied by 256. Records fill layerOffsets in
							// the order they appear.
							sp++;
							int entryCount = sprData[sp++] & 0xFF;
							layerOffsets[layerIdx] = new int[entryCount + 3];
							for (int i = 0; i < entryCount; i++) {
								layerOffsets[layerIdx][i] = (short) ((sprData[sp++] & 0xFF) + ((sprData[sp++] & 0xFF) << 8));
							}
							layerOffsets[layerIdx][13] = layerOffsets[layerIdx][3] << 8;
							layerOffsets[layerIdx][14] = layerOffsets[layerIdx][4] << 8;
							layerIdx++;
						} else if (sprData[sp] == 1) {
							sp += 3;
						}
					}
				}

				// ei is the first empty slot after all spawning. Group expansion treats slots from
				// ei onward as the members of the group just spawned.
				int ei = 0;
				for (int i = 0; i < enemies.length; i++)
					if (enemies[i] == null) {
						ei = i;
						break;
					}
				for (int x = 0; x < entityGroup; x++) {
					if (groups[x] == null)
						continue;
					// A group's state[8] picks its grid entry 60 + state[8], which has the same
					// header layout as entry 59. Spawn layer -(x + 1) identifies the group.
					byte[] gd = readResourceEntry(60 + groups[x].state[8]);
					int gw = gd[0] & 0xFF;
					int gh = gd[1] & 0xFF;
					short[][] gt = new short[gw][gh];
					short[][] gi = new short[gw][gh];
					byte[] btt = new byte[gw * gh];
					System.arraycopy(gd, 4, btt, 0, gw * gh);
					int gi2;
					for (int gii = 0; gii < gh; gii++)
						for (int gj = 0; gj < gw; gj++)
							gt[gj][gii] = (short) (toTileIndex(btt[gj + gii * gw]) & 0xFF);
					spawnLevelEntities(gt, gi, -(x + 1));
					int gl = gd.length;
					gi2 = 4 + gw * gh;
					if (gi2 < gl) {
						byte[] ehd = new byte[gl - gi2];
						System.arraycopy(gd, gi2, ehd, 0, gl - gi2);
						int gsp = 0;
						int ew = 0;
						while (gsp < ehd.length) {
							// Group records use the 20/21 layout without the layer, offscreen or
							// tag-21 handling.
							if (ehd[gsp] == 20 || ehd[gsp] == 21) {
								ew = 0;
								if (ehd[gsp] == 21)
									ew = 1;
								gsp += 2;
								int ex = (ehd[gsp++] & 0xFF) + ((ehd[gsp++] & 0xFF) << 8);
								int ey = (ehd[gsp++] & 0xFF) + ((ehd[gsp++] & 0xFF) << 8);
								if (ex > 32768)
									ex -= 65536;
								if (ey > 32768)
									ey -= 65536;
								ex /= 10;
								ey /= 10;
								gsp++;
								int et = (ehd[gsp++] & 0xFF) + ((ehd[gsp++] & 0xFF) << 8) + 1 + ew * 50;
								if (ey >= 0 && ex >= 0 && gi[ex][ey] >= 0) {
									for (int i = 0; i < 4; i++) {
										if (enemies[gi[ex][ey]].hitValues[i] == 0) {
											enemies[gi[ex][ey]].hitValues[i] = et;
											break;
										}
									}
								}
							} else if (ehd[gsp] == 1)
								gsp += 3;
						}
					}
					// ai sums member sizes along the formation, cnt counts members visited, and
					// added counts members kept, so ei moves past them before the next group.
					int ai = 0;
					int added = 0;
					int cnt = 0;
					int aj = ei;
					while (aj < enemies.length) {
						if (enemies[aj] == null)
							aj++;
						else {
							// Members beyond state[9] are removed. Removing a unit that is not
							// kind 14 lowers comboCount2 by 1 at level 10 or below. For levels 11
							// to 40 it lowers it by 1 for a single-cell unit and by 2 otherwise;
							// above 40 it leaves it unchanged.
							if (cnt >= groups[x].state[9]) {
								if (enemies[aj].kind != 14) {
									if (enemies[aj].level <= 10)
										comboCount2--;
									else if (enemies[aj].level <= 40) {
										if (enemies[aj].cellWidth == 1 && enemies[aj].cellHeight == 1)
											comboCount2--;
										else
											comboCount2 -= 2;
									}
								}
								enemies[aj] = null;
							} else if (groups[x].state[0] == 0) {
								if (enemies[aj].kind != 14) {
									// Column formation: each member is centred on state[1] and
									// stacked by height in 2560 units, downward, or upward when
									// state[12] is negative, plus (aj - ei) * state[12]. With
									// cellWidth 2 and state[1] = 10000, cellX is 7440.
									enemies[aj].cellX = groups[x].state[1] - (enemies[aj].cellWidth * 2560 >> 1);
									if (groups[x].state[12] >= 0)
										enemies[aj].cellY = groups[x].state[2] + ai * 2560;
									else
										enemies[aj].cellY = groups[x].state[2] - ai * 2560;
									enemies[aj].cellY += (aj - ei) * groups[x].state[12];
									groups[x].linkIds[cnt] = aj;
								}
								ai += enemies[aj].cellHeight;
								// A kind-14 member still advances ai, so it leaves a gap in the
								// column, but it is removed and its linkIds entry becomes -1.
								if (enemies[aj].kind == 14) {
									enemies[aj] = null;
									groups[x].linkIds[cnt] = -1;
								}
								if (enemies[aj] != null)
									added++;
								cnt++;
							} else if (groups[x].state[0] == 1) {
								if (enemies[aj].kind != 14) {
									// Row formation: members run along x from state[1], centred
									// vertically on state[2] plus cnt * state[12].
									enemies[aj].cellX = groups[x].state[1] + (ai) * 2560;
									enemies[aj].cellY = groups[x].state[2] + cnt * groups[x].state[12] - (enemies[aj].cellHeight * 2560 >> 1);
									groups[x].linkIds[cnt] = aj;
								}
								ai += enemies[aj].cellWidth;
								if (enemies[aj].kind == 14) {
									enemies[aj] = null;
									groups[x].linkIds[cnt] = -1;
								}
								if (enemies[aj] != null)
									added++;
								cnt++;
							} else if (groups[x].state[0] == 2 || groups[x].state[0] == 4) {
								// members spread evenly around a circle
								if (enemies[aj].kind != 14) {
									// Angles step by 4096 / state[9], so state[9] = 4 gives 0,
									// 1024, 2048 and 3072. state[12] is the radius, and sin and
									// cos are scaled by it and shifted right 12. A kind-14 member
									// here takes an angle slot without a unit.
									enemies[aj].moveCount = 4096 / groups[x].state[9] * cnt;
									enemies[aj].pendingHits = groups[x].state[12];
									enemies[aj].cellX = groups[x].state[1] + (sin(enemies[aj].moveCount) * enemies[aj].pendingHits >> 12) - (enemies[aj].cellWidth * 2560 >> 1);
									enemies[aj].cellY = groups[x].state[2] - (cos(enemies[aj].moveCount) * enemies[aj].pendingHits >> 12) - (enemies[aj].cellHeight * 2560 >> 1);
									groups[x].linkIds[cnt] = aj;
								} else {
									groups[x].linkIds[cnt] = -1;
									enemies[aj] = null;
								}
								if (enemies[aj] != null)
									added++;
								cnt++;
							}
							aj++;
						}
					}
					ei += added;
				}
			} catch (Exception e8) {

				tileMap = (short[][]) null;
			}
		}
		releaseResource();

		// Values above 16 drop by 12; alertLevel 18 becomes 6 and loads sprite 27 into slot 15
		// from a second resource scope.
		if (alertLevel > 0) {
			loadResource("/sm", true);
			if (alertLevel > 16)
				alertLevel -= 12;
			loadSprite(22 + alertLevel - 1, 10 + alertLevel - 1);
			releaseResource();
		}
		// Runs after the old grids and pools have been dropped.
		System.gc();
	}

	/**
	 * Converts a stored byte into a tile index; the byte 0xFF becomes 0.
	 */
	private static byte toTileIndex(byte cell) {
		// Callers mask with 0xFF, so a stored 0x7F yields 128 and a stored 0xFE yields 255.
		return cell == (byte) 255 ? (byte) 0 : (byte) (cell + 1);
	}

	/**
	 * Reads a tile from a packed byte array at position (x, y) and converts to tile index.
	 */
	private static short readTile(byte[] data, int offset, int x, int y, int width) {
		// offset skips the entry header; the result is already masked, so stored 0xFE yields 255
		// here too.
		byte cell = data[offset + x + y * width];
		return cell == (byte) 255 ? (short) 0 : (short) ((cell + 1) & 0xFF);
	}

	/**
	 * Loads a random level layout based on game mode by selecting random segments from a master level.
	 */
	private static void loadRandomLayout() {
		// The pool of types given to units whose behaviorParams[0] is 20; repeated values make
		// those types more likely to be drawn.
		if (gameMode == 1 || gameMode == 6) {
			randomChoices = new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24,
					10, 20, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9 };
		} else if (gameMode == 3) {
			randomChoices = new int[] { 32, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24,
					20, 10, 28, 29, 30, 31, 32, 32, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9 };
		} else if (gameMode == 4) {
			randomChoices = new int[] { 1, 4, 5, 7, 9, 10, 10, 13, 20, 10, 29, 30, 31, 1, 1, 9, 9, 9 };
		} else if (gameMode == 8) {
			randomChoices = new int[] { 10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10, 12, 16,
					10, 22, 24, 10, 27, 28, 29, 30, 31, 12, 10, 10 };
		} else {
			randomChoices = new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24,
					10, 20, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9 };
		}
		try {
			cameraY = 0;
			maxY = 0;
			// Segment s of this source covers rows 3s to 3s + 2, while tileMap always gets 20
			// rows.
			byte[] sourceData = readResourceEntry(79);
			mapWidth = sourceData[0] & 0xFF;
			mapHeight = sourceData[1] & 0xFF;
			byte[] packedTiles = new byte[mapWidth * mapHeight];
			System.arraycopy(sourceData, 4, packedTiles, 0, mapWidth * mapHeight);

			baseTiles = new short[mapWidth][mapHeight];
			tileMap = new short[mapWidth][20];
			entityMap = new short[mapWidth][20];
			for (int x = 0; x < entityMap.length; x++)
				for (int y = 0; y < entityMap[0].length; y++)
					entityMap[x][y] = -1;
			tileCount = 0;

			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					baseTiles[x][y] = (short) (toTileIndex(packedTiles[x + y * mapWidth]) & 0xFF);
				}
			}
			parseRecords(sourceData, 4 + mapWidth * mapHeight);

			layerTiles = (short[][][]) null;
			auxLayers = (short[][][]) null;
			int headerSize = 1;
			boolean stripe = false;
			// headerSize is the row where the next segment goes: it starts at 1 and grows by
			// randomInt(3) before each pick. Once it reaches 17 the pick is skipped, keeping rows
			// within the 20. With gaps 1, 0 and 2, segments land at rows 2, 5 and 10.
			for (int i = 0; i < 4; i++) {
				// once a segment of 75 or above was picked, later picks stay below 75
				int segment = randomInt(i != 0 && !stripe ? 85 : 75);
				if (segment >= 75)
					stripe = true;
				headerSize += randomInt(3);
				if (headerSize >= 17)
					continue;
				for (int j = 0; j < 3; j++) {
					for (int y = 0; y < mapWidth; y++) {
						tileMap[y][headerSize + j] = baseTiles[y][segment * 3 + j];
						if (tileMap[y][j] != 0)
							tileCount++;

					}

				}
				headerSize += 3;
			}
			// Set only after composing, so later code sees the 20-row map, not the source height.
			mapHeight = 20;
			spawnLevelEntities(tileMap, entityMap, 0);
			// Each unit with behaviorParams[0] equal to 20 gets a random type from randomChoices
			// in its first hitValues slot.
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null)
					continue;
				if (enemies[i].behaviorParams[0] == 20)
					enemies[i].hitValues[0] = randomChoices[randomInt(randomChoices.length)];
			}
		} catch (Exception e) {
			tileMap = (short[][]) null;
		}
	}

	/**
	 * Loads a fixed level layout by combining two sections of one source with a section of another source between them.
	 */
	private static void loadFixedLayout() {
		// The fixed pool used for behaviorParams[0] = 20 units in this layout.
		randomChoices = new int[] { 2, 3, 6, 16, 17, 18, 2, 22, 23, 24, 2, 28, 4, 5, 29, 30, 31, 27,
				12, 4, 5, 29, 30, 31, 27, 12, 4, 5, 29, 30, 31, 27, 12 };
		try {
			layerTiles = (short[][][]) null;
			auxLayers = (short[][][]) null;
			cameraY = 0;
			maxY = 0;
			byte[] sourceData = readResourceEntry(80);
			mapWidth = sourceData[0] & 0xFF;
			mapHeight = sourceData[1] & 0xFF;

			tileMap = new short[mapWidth][20];
			entityMap = new short[mapWidth][20];
			for (int x = 0; x < entityMap.length; x++)
				for (int y = 0; y < entityMap[0].length; y++)
					entityMap[x][y] = -1;
			tileCount = 0;
			// sectionOffset is twice randomInt(2). When it is 2, the two halves of a six-row block
			// from entry 80 fill rows 6–8 and 14–16, and entry 81 fills rows 10–12. The block
			// starts at a row that is a multiple of 6, and all other rows stay 0.
			int sectionOffset = 2 * randomInt(2);
			int leftSectionX = 8 - sectionOffset;
			int leftSectionY = randomInt(mapHeight / 6) * 6;

			for (int y = 0; y < 3; y++) {
				for (int i = 0; i < mapWidth; i++) {
					tileMap[i][leftSectionX + y] = readTile(sourceData, 4, i, leftSectionY + y, mapWidth);
					tileMap[i][leftSectionX + sectionOffset + 3 + 3 + y] = readTile(sourceData, 4, i, leftSectionY + 3 + y, mapWidth);
					if (tileMap[i][y] != 0)
						tileCount += 2;
				}
			}
			// Entry 81 is read with the width taken from entry 80, starting at a row that is a
			// multiple of 3.
			byte[] hazardData = readResourceEntry(81);
			int hazardX = leftSectionX + 3 + sectionOffset / 2;
			int hazardY = randomInt(mapHeight / 3) * 3;
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < mapWidth; x++) {
					tileMap[x][hazardX + y] = readTile(hazardData, 4, x, hazardY + y, mapWidth);
					if (tileMap[x][y] != 0)
						tileCount++;
				}
			}
			// As in the random layout, the height is forced to 20 before units spawn.
			mapHeight = 20;
			spawnLevelEntities(tileMap, entityMap, 0);
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null)
					continue;
				if (enemies[i].behaviorParams[0] == 20)
					enemies[i].hitValues[0] = randomChoices[randomInt(randomChoices.length)];
			}
		} catch (Exception e) {
			// Any failure here leaves tileMap null.
			tileMap = (short[][]) null;
		}
	}

}
