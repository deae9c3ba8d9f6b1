/*
 * A grid-placed battle unit is built from one row of GameEngine.templates, and its type and
 * attributes come from that row and from GameEngine.typeTable. Every tick, update() spawns area
 * effects and counts delayTimer down; when it reaches zero, die() awards score, plays effects and
 * clears the unit. A unit with listIndex >= 0 follows the actor at that index in
 * GameEngine.actors. Its position is gridX/gridY plus offsetX/offsetY in 8-bit fixed point, and it
 * is swept against cars and tested against idle grid units. Other units sit in 10-pixel cells and
 * mark an occupancy grid with tileId. These units draw into the shared background buffer once and
 * clear those cells when they end. The field origin is pixel (5,39), which is why the offsets 1280
 * (5<<8) and 9984 (39<<8) recur.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

final class BattleUnit {
   /**
    * Index into GameEngine.actors, or -1 for a unit that stays in its cells. When it is >= 0, the
    * code treats gridX and gridY as fixed-point positions rather than cell numbers.
    */
   int listIndex;
   /**
    * Tile position that findTileCoords finds for the template, or -1 on both fields when nothing
    * matches. renderAt passes it to drawTemplateAt.
    */
   int tileTop;
   int tileLeft;
   int pendingX;
   int heading;
   /**
    * Four effect ids waiting to be played, where 0 marks an empty slot. popHit takes the first
    * non-zero slot, and die plays slot 0.
    */
   int[] hitQueue;
   boolean flipped;
   int templateIndex;
   int gridX;
   int gridY;
   int widthTiles;
   int heightTiles;
   int level;
   /**
    * Value this unit writes into occupancy grids and matches when erasing them. It starts at -1
    * until assigned.
    */
   int tileId;
   int pendingCount;
   /**
    * Displacement from gridX/gridY in 8-bit fixed point, where 256 is one pixel and 2560 is one
    * tile. The prev fields hold its value from the start of the tick so moveTo can sweep between
    * the two.
    */
   int offsetX;
   int offsetY;
   int prevOffsetX;
   int prevOffsetY;
   /**
    * Horizontal target that offsetX eases toward in updateMoving. It can be reversed and damped
    * when the actor's state[16] is 1.
    */
   int pathX;
   /**
    * Vertical target that offsetY moves toward in updateVertical. It reverses with damping when
    * the unit stops short of it.
    */
   int velocityY;
   int type;
   /**
    * Countdown before death: -1 means idle, a positive value counts down by one per tick, and 0
    * triggers die(). checkCollisions only tests against units still at -1.
    */
   int delayTimer;
   /**
    * attrs[0] comes from template column 5, attrs[1] and attrs[2] from columns 14 and 15, and
    * attrs[3] from typeTable column 3. attrs[0] selects slopes (6..9), rings (11), zones (15..18)
    * and segment drawing (19).
    */
   int[] attrs;
   /**
    * 0 is the base layer. A value n > 0 selects row n-1 of offsetTable, whose columns 13 and 14
    * hold fixed-point x/y shifts, and also stackedOccupancy[n-1].
    */
   int layer;
   boolean needsRedraw;
   boolean hidden;
   boolean walkable;
   GameActor sprite;
   boolean altSize;
   /**
    * When present, it is drawn and advanced instead of sprite. It is dropped once its kind reaches
    * 0.
    */
   GameActor overlaySprite;
   GameActor effectSprite;
   int pendingDamage;
   boolean highlighted;
   /**
    * Line y = (slope*x >> 8) + intercept in 8-bit fixed point, set by computeSlope only for
    * attrs[0] 6..9 and otherwise left at 0.
    */
   int slope;
   int intercept;
   boolean blocked;
   boolean moving;
   /**
    * Set on the first die() call so that repeated calls while delayTimer stays 0 do nothing.
    */
   boolean dying;
   int tick;
   boolean hasDrop;
   boolean disabled;

   /**
    * Builds the unit from template templateIdx placed at cell (col,row) with the given size in
    * tiles. It then creates the sprite and computes the slope line. Every field that render and
    * update read is given a value here.
    */
   BattleUnit(int col, int row, int w, int h, int templateIdx) {
      this.offsetX = this.offsetY = this.prevOffsetX = this.prevOffsetY = this.pathX = this.velocityY = 0;
      this.dying = false;
      this.attrs = new int[4];
      this.attrs[0] = -1;
      this.attrs[3] = -1;
      this.gridX = col;
      this.gridY = row;
      this.widthTiles = w;
      this.heightTiles = h;
      this.pendingX = 0;
      this.heading = 0;
      this.layer = 0;
      this.templateIndex = templateIdx;
      this.disabled = false;
      this.needsRedraw = true;
      this.listIndex = -1;
      this.hasDrop = false;
      this.pendingDamage = 0;
      this.highlighted = false;
      this.altSize = false;
      this.hidden = false;
      this.tileTop = -1;
      this.tileLeft = -1;
      this.tick = 0;
      this.flipped = true;
      // A negative template index skips loadTemplate and the walkability setup, so hitQueue is not
      // created.
      if (this.templateIndex >= 0) {
         this.loadTemplate();
         this.hitQueue = new int[4];
         this.walkable = true;
         // Types 8, 9 and 12, and attrs[0] 22, are not walkable. attrs[0] 19 overrides that below,
         // because it is checked second.
         if (this.type == 8 || this.type == 9 || this.type == 12 || this.attrs[0] == 22) {
            this.walkable = false;
         }

         if (this.attrs[0] == 19) {
            this.walkable = true;
         }

         if (this.type == 13) {
            this.hidden = true;
         }
      }

      this.pendingCount = 4;
      this.delayTimer = -1;
      this.tileId = -1;
      // A non-negative template column 8 means the unit has a sprite, whose id is 67 plus that
      // column. Column 9 gives the start frame unless altSize is set.
      if (GameEngine.templates[this.templateIndex][8] >= 0) {
         if (this.attrs[0] == 20 || this.attrs[0] == 12 || this.attrs[0] == 13 || this.attrs[0] == 14) {
            this.altSize = true;
         }

         if (!this.altSize) {
            this.sprite = new GameActor((byte)1, 0, 0, new int[]{GameEngine.templates[this.templateIndex][9], 0, 1}, (short)(67 + GameEngine.templates[this.templateIndex][8]));
         } else {
            this.sprite = new GameActor((byte)1, 0, 0, new int[]{0, 0, 1}, (short)(67 + GameEngine.templates[this.templateIndex][8]));
         }

         // Positions are in 8-bit fixed point; + binds tighter than <<, so the whole pixel sum is
         // shifted. Example: gridX 2 with width 3 and altSize gives x = 20 + 15 + 5 = 40 pixels,
         // which is 10240.
         if (this.layer == 0) {
            if (this.altSize) {
               this.sprite.setPosition(
                  this.gridX * 10 + this.widthTiles * 10 / 2 + 5 << 8,
                  row * 10 + this.heightTiles * 10 / 2 + 39 << 8
               );
            } else {
               this.sprite.setPosition(this.gridX * 10 + 5 << 8, row * 10 + 39 << 8);
            }
         }
      }

      // Run last, because computeSlope depends on attrs[0] from loadTemplate and on the final grid
      // position and size.
      this.computeSlope();
   }

   /**
    * Copies the template's type and attributes. The type read from column 3 must be a valid row of
    * typeTable, which supplies level and attrs[3].
    */
   private void loadTemplate() {
      this.type = GameEngine.templates[this.templateIndex][3];
      this.level = GameEngine.typeTable[this.type][1];
      this.attrs[0] = GameEngine.templates[this.templateIndex][5];
      this.attrs[1] = GameEngine.templates[this.templateIndex][14];
      this.attrs[2] = GameEngine.templates[this.templateIndex][15];
      this.attrs[3] = GameEngine.typeTable[this.type][3];
   }

   /**
    * Finds tileGrid cells whose non-zero value v maps, through tileTypeMap[v-1], to the id built
    * from template columns 1 and 2 as (hi << 4) ^ lo, cut to a byte. Example: lo 3 and hi 2 give
    * 0x23. The scan does not stop early, so the last match in row-major order is kept.
    */
   private void findTileCoords() {
      this.tileTop = -1;
      this.tileLeft = -1;
      short[][] grid = GameEngine.tileGrid;
      byte[] table = GameEngine.tileTypeMap;
      byte lo = (byte)GameEngine.templates[this.templateIndex][1];
      byte hi = (byte)GameEngine.templates[this.templateIndex][2];
      byte id = (byte)(hi << 4 ^ lo);

      for (int r = 0; r < grid.length; r++) {
         for (int c = 0; c < grid[0].length; c++) {
            if ((grid[r][c] & 255) > 0 && (table[(grid[r][c] & 255) - 1] & 255) == (id & 255)) {
               this.tileTop = r;
               this.tileLeft = c;
            }
         }
      }
   }

   private void die() {
      // die may be reached from update, updateMoving and checkCollisions in the same tick, so this
      // flag limits its effects to one run.
      if (!this.dying) {
         this.dying = true;
         GameEngine.actionCount++;
         switch (this.type) {
            case 2:
               GameEngine.addScore(600L);
               break;
            case 6:
               GameEngine.addScore(300L);
               break;
            case 10:
            case 11:
               GameEngine.addScore(900L);
               break;
            case 13:
               GameEngine.addScore(3000L);
         }

         // fixed-point (<< 8) screen position of the unit's centre
         int effectX = 1280 + (this.gridX + (this.widthTiles >> 1)) * 2560;
         // Example: gridX 4 with width 2 gives 1280 + 5 * 2560 = 14080, which is 55 pixels.
         int effectY = 9984 + (this.gridY + (this.heightTiles >> 1)) * 2560;
         // For an actor-bound unit, gridX and gridY are already fixed point and are added
         // unscaled. Only the half-size term is multiplied by 2560.
         if (this.listIndex >= 0) {
            effectX = 1280 + this.gridX + (this.widthTiles >> 1) * 2560;
            effectY = 9984 + this.gridY + (this.heightTiles >> 1) * 2560;
         } else if (this.layer > 0) {
            effectX += GameEngine.offsetTable[this.layer - 1][13];
            effectY += GameEngine.offsetTable[this.layer - 1][14];
         }

         // widthTiles >> 1 rounds down, so odd sizes add half a tile more. Width 3 gives 1 tile
         // plus 1280, which is 1.5 tiles.
         if ((this.widthTiles & 1) != 0) {
            effectX += 1280;
         }

         if ((this.heightTiles & 1) != 0) {
            effectY += 1280;
         }

         // A marker is spawned at the unit's cell when exactly one occupancy cell holds its
         // tileId.
         if (GameEngine.countTile(this.tileId, GameEngine.occupancy) == 1) {
            GameEngine.spawnMarker((short)67, 0, this.gridX, this.gridY, 0);
         }

         if (this.pendingDamage > 6 || this.attrs[0] == 20 || this.attrs[0] == 19) {
            GameEngine.drawOverlay((short)61, 0, 0, effectX, effectY);
         }

         // The label is resource 61 decoded as UTF-8 with the damage number appended. A damage
         // above 10 passes 2 rather than 6 as the third argument. Any exception is swallowed,
         // which only skips the label.
         if (this.pendingDamage > 2) {
            try {
               if (this.pendingDamage > 10) {
                  GameEngine.drawText(
                     new String(GameEngine.loadBytes(61), "UTF-8") + this.pendingDamage, GameEngine.tuning[GameEngine.difficulty][3], 2, false, GameEngine.labelColors[0]
                  );
               } else {
                  GameEngine.drawText(
                     new String(GameEngine.loadBytes(61), "UTF-8") + this.pendingDamage, GameEngine.tuning[GameEngine.difficulty][3], 6, false, GameEngine.labelColors[0]
                  );
               }
            } catch (Exception ignored) {
            }
         }

         // The drop effect is chosen by cell count: 14 or more gives effect 1, 12–13 gives 4,
         // 10–11 gives 3, 8–9 gives 8, and fewer gives none. Example: a full 3x4 block counts 12
         // and plays effect 4.
         if (this.hasDrop) {
            int tiles = this.countTiles();
            if (tiles >= 14) {
               GameEngine.playEffect(1, effectX, effectY, 0, 0, this.flipped);
            } else if (tiles >= 12) {
               GameEngine.playEffect(4, effectX, effectY, 0, 0, this.flipped);
            } else if (tiles >= 10) {
               GameEngine.playEffect(3, effectX, effectY, 0, 0, this.flipped);
            } else if (tiles >= 8) {
               GameEngine.playEffect(8, effectX, effectY, 0, 0, this.flipped);
            }
         }

         // With sprite null, render and update no longer draw or advance the main sprite.
         if (this.sprite != null) {
            this.sprite = null;
         }

         // Slot 0 holds an effect id, and ids of 80 or more are lowered by 12 before playing.
         // Actor-bound units play it at their current offset centre; grid units play it one tile
         // (2560) below the centre.
         if (this.hitQueue[0] > 0) {
            if (this.hitQueue[0] >= 80) {
               this.hitQueue[0] = this.hitQueue[0] - 12;
            }

            if (this.listIndex >= 0) {
               GameEngine.playEffect(
                  this.hitQueue[0],
                  1280 + this.gridX + this.offsetX + this.widthTiles * 2560 / 2,
                  9984 + this.gridY + this.offsetY + this.heightTiles * 2560 / 2,
                  0,
                  0,
                  this.flipped
               );
            } else {
               GameEngine.playEffect(this.hitQueue[0], effectX, effectY + 2560, 0, 0, this.flipped);
            }
         }

         // Cleared so the same effect is not played again.
         this.hitQueue[0] = 0;
      }
   }

   /**
    * Sets every cell holding tileId back to -1 across the whole grid of this unit's layer, not
    * just its own box.
    */
   private void clearTiles() {
      short[][] grid = GameEngine.occupancy;
      if (this.layer > 0) {
         grid = GameEngine.stackedOccupancy[this.layer - 1];
      }

      for (int col = 0; col < grid.length; col++) {
         for (int row = 0; row < grid[0].length; row++) {
            if (grid[col][row] == this.tileId) {
               grid[col][row] = -1;
            }
         }
      }
   }

   /**
    * The clip covers the play field on both the back buffer and the target, so both are limited to
    * the same area. In full screen, the height grows with zoomRows at 10 pixels per row.
    */
   final void render(Graphics graphics) {
      if (GameEngine.fullScreen) {
         GameEngine.bufferGraphics.setClip(0, 0, 240, 49 + GameEngine.zoomRows * 10);
         graphics.setClip(0, 0, 240, 49 + GameEngine.zoomRows * 10);
      } else {
         GameEngine.bufferGraphics.setClip(5, 39, 230, 257);
         graphics.setClip(5, 39, 230, 257);
      }

      // Actor-bound units are drawn at (gridX+offsetX) >> 8 from the field origin and always
      // return from this branch. A zero delayTimer draws the ground instead.
      if (this.listIndex >= 0) {
         if (GameEngine.fullScreen) {
            if (GameEngine.screenMode == 24) {
               GameEngine.bufferGraphics.setClip(0, 0, 240, 49 + GameEngine.zoomRows * 10);
               graphics.setClip(0, 0, 240, 49 + GameEngine.zoomRows * 10);
            } else {
               GameEngine.bufferGraphics.setClip(0, 0, 240, 39 + GameEngine.zoomRows * 10);
               graphics.setClip(0, 0, 240, 39 + GameEngine.zoomRows * 10);
            }
         }

         if (this.delayTimer != 0) {
            // Segmented units (attrs 19) draw only their segment strip and skip the template and
            // sprite.
            if (this.attrs[0] == 19) {
               this.drawSegments(graphics, 5 + (this.gridX + this.offsetX >> 8), 39 + (this.gridY + this.offsetY >> 8));
               return;
            }

            this.drawAtPosition(graphics);
            if (this.sprite != null) {
               // The sprite follows the moving unit in fixed point: it is centred for altSize,
               // otherwise placed at the top-left plus the field origin.
               if (this.altSize) {
                  this.sprite
                     .setPosition(
                        this.gridX + this.offsetX + (this.widthTiles * 2560 >> 1) + 1280,
                        this.gridY + (this.heightTiles * 2560 >> 1) + this.offsetY + 9984
                     );
               } else {
                  this.sprite.setPosition(this.gridX + this.offsetX + 1280, this.gridY + this.offsetY + 9984);
               }

               this.sprite.render(graphics);
               return;
            }
         } else {
            this.drawGround(graphics);
         }

         return;
      } else if (this.hidden) {
         return;
      }

      // At the moment of death, the ground is repainted and the unit's cells are released, so
      // other units stop seeing it in the occupancy grid.
      if (this.delayTimer == 0) {
         this.drawGround(graphics);
         if (this.layer > 0) {
            this.needsRedraw = false;
         }

         this.clearTiles();
      } else {
         // Base-layer units other than type 12 paint into the persistent back buffer, and
         // needsRedraw is then cleared below so they are painted once. Stacked layers and type 12
         // paint to the target each frame.
         if (this.needsRedraw) {
            if (this.type != 12 && this.layer == 0) {
               this.renderAt(GameEngine.bufferGraphics, this.gridX * 10 + 5, this.gridY * 10 + 39);
            } else {
               this.renderAt(graphics, this.gridX * 10 + 5, this.gridY * 10 + 39);
            }
         }

         if (this.layer == 0 && this.listIndex == -1) {
            this.needsRedraw = false;
         }

         Hud.draw(graphics);
         // The clip is set again after Hud.draw so that the segment and sprite drawing below stays
         // inside the field.
         if (GameEngine.fullScreen) {
            if (GameEngine.screenMode == 24) {
               GameEngine.bufferGraphics.setClip(0, 0, 240, 49 + GameEngine.zoomRows * 10);
               graphics.setClip(0, 0, 240, 49 + GameEngine.zoomRows * 10);
            } else {
               GameEngine.bufferGraphics.setClip(0, 0, 240, 39 + GameEngine.zoomRows * 10);
               graphics.setClip(0, 0, 240, 39 + GameEngine.zoomRows * 10);
            }
         }

         if (this.attrs[0] == 19) {
            this.drawSegments(graphics, this.gridX * 10 + 5, this.gridY * 10 + 39);
         }

         // overlaySprite takes priority and hides sprite for as long as it exists.
         if (this.overlaySprite != null) {
            this.overlaySprite.render(graphics);
         } else if (this.sprite != null) {
            // Base-layer sprites keep the position set in the constructor. Stacked layers
            // recompute it each frame, because their offsetTable shift can change.
            if (this.layer > 0) {
               if (this.altSize) {
                  this.sprite
                     .setPosition(
                        (this.gridX * 10 + this.widthTiles * 10 / 2 + 5 << 8) + GameEngine.offsetTable[this.layer - 1][13],
                        (this.gridY * 10 + this.heightTiles * 10 / 2 + 39 << 8) + GameEngine.offsetTable[this.layer - 1][14]
                     );
               } else {
                  this.sprite
                     .setPosition(
                        (this.gridX * 10 + 5 << 8) + GameEngine.offsetTable[this.layer - 1][13],
                        (this.gridY * 10 + 39 << 8) + GameEngine.offsetTable[this.layer - 1][14]
                     );
               }
            }

            this.sprite.render(graphics);
         }

         if (this.effectSprite != null) {
            this.effectSprite.render(graphics);
         }
      }
   }

   /**
    * Draws the template at pixel (x,y) with sprite sheet 55 as the active sheet. A zero delayTimer
    * selects palette 9 and tint 255; otherwise the palette comes from tuning[difficulty][5].
    */
   final void renderAt(Graphics graphics, int x, int y) {
      GameEngine.activeSprite = GameEngine.spriteSheets[55];
      int tint = 0;
      if (this.delayTimer == 0) {
         GameEngine.spriteSheets[55].setPalette(9);
         tint = 255;
      } else {
         GameEngine.spriteSheets[55].setPalette(GameEngine.tuning[GameEngine.difficulty][5]);
      }

      // Layer shifts are fixed point, so >> 8 converts them to pixels before adding.
      if (this.layer != 0) {
         x += GameEngine.offsetTable[this.layer - 1][13] >> 8;
         y += GameEngine.offsetTable[this.layer - 1][14] >> 8;
      }

      if (tint > 0) {
         // Slope templates (attrs 6..9) take the drawTemplateAt path even when tinted, using
         // tileTop and tileLeft. Palette 0 is restored afterwards so later drawing on sheet 55 is
         // unaffected.
         if (this.attrs[0] != 6 && this.attrs[0] != 7 && this.attrs[0] != 8 && this.attrs[0] != 9) {
            GameEngine.drawTemplate(
               graphics,
               GameEngine.templates[this.templateIndex][1],
               GameEngine.templates[this.templateIndex][2],
               x,
               y,
               this.widthTiles,
               this.heightTiles,
               255
            );
         } else {
            GameEngine.activeSprite = GameEngine.spriteSheets[55];
            GameEngine.activeSprite.setPalette(9);
            GameEngine.drawTemplateAt(
               graphics,
               GameEngine.templates[this.templateIndex][1],
               GameEngine.templates[this.templateIndex][2],
               x,
               y,
               this.widthTiles,
               this.heightTiles,
               this.tileTop,
               this.tileLeft
            );
            GameEngine.activeSprite.setPalette(0);
         }
      } else {
         GameEngine.drawTemplateAt(
            graphics,
            GameEngine.templates[this.templateIndex][1],
            GameEngine.templates[this.templateIndex][2],
            x,
            y,
            this.widthTiles,
            this.heightTiles,
            this.tileTop,
            this.tileLeft
         );
      }
   }

   /**
    * Example: gridX + offsetX = 5120 gives 20 pixels, so x = 25.
    */
   private void drawAtPosition(Graphics graphics) {
      this.renderAt(graphics, 5 + (this.gridX + this.offsetX >> 8), 39 + (this.gridY + this.offsetY >> 8));
   }

   /**
    * In windowed mode, a grid unit restores its background cell by cell in the back buffer, where
    * a cell holds its tileId or -1. Each cell is clipped to 10x10 so neighbouring units keep their
    * pixels. The unit is then drawn on the target in palette 9. Full screen skips all drawing, but
    * bonusState is still set for attrs 12 and 13.
    */
   final void drawGround(Graphics graphics) {
      if (!GameEngine.fullScreen) {
         if (this.listIndex == -1) {
            for (int col = 0; col < this.widthTiles; col++) {
               for (int row = 0; row < this.heightTiles; row++) {
                  if (GameEngine.occupancy[this.gridX + col][this.gridY + row] == this.tileId || GameEngine.occupancy[this.gridX + col][this.gridY + row] == -1) {
                     GameEngine.bufferGraphics
                        .setClip(
                           5 + (this.gridX + col) * 10,
                           39 + (this.gridY + row) * 10,
                           10,
                           10
                        );
                     // The whole grid image is drawn at the field origin; the one-cell clip above
                     // limits it to that cell.
                     GameEngine.bufferGraphics.drawImage(GameEngine.gridImage, 5, 39, 0);
                  }
               }
            }

            if (graphics != null) {
               graphics.setClip(5, 39, 230, 257);
               GameEngine.spriteSheets[55].setPalette(9);
               this.renderAt(graphics, this.gridX * 10 + 5, this.gridY * 10 + 39);
               GameEngine.spriteSheets[55].setPalette(0);
            }
         } else if (graphics != null) {
            GameEngine.spriteSheets[55].setPalette(9);
            this.drawAtPosition(graphics);
            GameEngine.spriteSheets[55].setPalette(0);
         }
      }

      if (this.attrs[0] == 12) {
         GameEngine.bonusState = 0;
      } else if (this.attrs[0] == 13) {
         GameEngine.bonusState = 1;
      }
   }

   /**
    * Draws a horizontal strip one frame per tile from sheet 76. A width of 1 gives only the left
    * end, because col 0 is tested first.
    */
   private void drawSegments(Graphics graphics, int x, int y) {
      if (this.layer != 0) {
         x += GameEngine.offsetTable[this.layer - 1][13] >> 8;
         y += GameEngine.offsetTable[this.layer - 1][14] >> 8;
      }

      int frameBase = 0;
      if (this.highlighted) {
         frameBase = 3;
      }

      for (int col = 0; col < this.widthTiles; col++) {
         // left end, middle and right end segments
         int segment;
         if (col == 0) {
            segment = 0;
         } else if (col == this.widthTiles - 1) {
            segment = 2;
         } else {
            segment = 1;
         }

         // Example: width 4 and highlighted gives frames 3, 4, 4, 5.
         GameEngine.spriteSheets[76].drawFrame(graphics, frameBase + segment, x + col * 10, y, 0);
      }
   }

   /**
    * Types 12 and 13 only run their area effects and never count down. An idle timer of -1 is
    * never decremented, so only a positive timer can reach 0 and call die.
    */
   final void update() {
      this.updateEffects();
      if (this.type != 12 && this.type != 13) {
         if (this.listIndex >= 0) {
            this.updateMoving();
         } else {
            if (this.delayTimer > 0) {
               this.delayTimer--;
            }

            if (this.overlaySprite != null) {
               this.overlaySprite.advance();
               if (this.overlaySprite.kind == 0) {
                  this.overlaySprite = null;
               }
            } else if (this.sprite != null) {
               this.sprite.advance();
            }

            if (this.effectSprite != null) {
               this.effectSprite.advance();
               if (this.effectSprite.kind == 0) {
                  this.effectSprite = null;
               }
            }

            if (this.delayTimer == 0) {
               this.die();
            }
         }
      }
   }

   /**
    * Saves the starting offsets, moves the unit by its actor's mode (state[0]), sweeps the move
    * against cars and then checks unit collisions. The countdown and sprite advance run even when
    * play is paused.
    */
   private void updateMoving() {
      this.prevOffsetX = this.offsetX;
      this.prevOffsetY = this.offsetY;
      GameActor actor = GameEngine.actors[this.listIndex];
      if (GameEngine.isPlaying) {
         if (actor.state[0] == 3) {
            // 66560 is 260 << 8, so the level ends, or nextState becomes 3, once the unit's top
            // passes 260 pixels.
            if (this.gridY + 9984 > 66560) {
               if (GameEngine.exitMode == 2) {
                  GameEngine.endLevel();
               } else {
                  GameEngine.nextState = 3;
               }
            }
         } else {
            this.updateVertical();
            if (actor.state[7] == 1) {
               // In mode 0, offsetY follows |offsetX| / 5, with its sign chosen by state[12].
               // Example: offsetX -2560 gives 512, which stays +512 when state[12] < 0 and becomes
               // -512 otherwise.
               if (actor.state[0] == 0) {
                  if (actor.state[12] < 0) {
                     this.offsetY = this.offsetX / 5 < 0 ? -(this.offsetX / 5) : this.offsetX / 5;
                  } else {
                     this.offsetY = -(this.offsetX / 5 < 0 ? -(this.offsetX / 5) : this.offsetX / 5);
                  }
               }

               // offsetX moves a quarter of the way to pathX, capped at state[3] pixels per tick.
               // Example: pathX 4096 and offsetX 0 give a step of 1024, which a state[3] of 2 caps
               // at 512.
               if (this.pathX > this.offsetX) {
                  int step = this.pathX - this.offsetX >> 2;
                  if ((step < 0 ? -step : step) > actor.state[3] << 8) {
                     int limited;
                     if (step < 0) {
                        limited = -actor.state[3] << 8;
                     } else {
                        limited = actor.state[3] << 8;
                     }

                     this.offsetX += limited;
                  } else {
                     this.offsetX += this.pathX - this.offsetX >> 2;
                  }
               } else if (this.pathX < this.offsetX) {
                  int step = this.pathX - this.offsetX >> 2;
                  if ((step < 0 ? -step : step) > actor.state[3] << 8) {
                     int limited;
                     if (step < 0) {
                        limited = -actor.state[3] << 8;
                     } else {
                        limited = actor.state[3] << 8;
                     }

                     this.offsetX += limited;
                  } else {
                     this.offsetX += this.pathX - this.offsetX >> 2;
                  }
               }

               // In mode 0, the unit snaps home once pathX is within 2 pixels (512).
               if (actor.state[0] == 0 && (this.pathX < 0 ? -this.pathX : this.pathX) < 512) {
                  this.pathX = 0;
                  this.offsetX = 0;
               }

               // The target is reversed and damped by state[10] percent. Example: 1000 with
               // state[10] 20 becomes -800.
               if (actor.state[16] == 1) {
                  this.pathX = -(this.pathX * (100 - actor.state[10]) / 100);
               }
            }

            // moveTo may stop the unit short on a car hit, so checkCollisions sees the final
            // offset.
            this.moveTo(this.prevOffsetX, this.prevOffsetY);
            this.checkCollisions();
         }
      }

      if (this.delayTimer > 0) {
         this.delayTimer--;
      }

      if (this.delayTimer == 0) {
         this.die();
      }

      if (this.sprite != null) {
         this.sprite.advance();
      }
   }

   // Moves from the previous offset to the current one in steps of at most one tile, stopping on a car hit.
   private void moveTo(int prevX, int prevY) {
      if (GameEngine.carCount > 0) {
         int mode;
         if ((mode = GameEngine.actors[this.listIndex].state[0]) == 0 || mode == 1) {
            int dx = this.offsetX - prevX;
            int dy = this.offsetY - prevY;
            int totalX = dx;
            int totalY = dy;
            int movedX = 0;
            int movedY = 0;
            this.offsetX = prevX;
            this.offsetY = prevY;

            // The starting position is tested first, so an overlap that already exists stops the
            // move with no step taken.
            for (int index = 0; index < GameEngine.carCount; index++) {
               Car car = GameEngine.cars[index];
               // A car's box is its centre minus halfSize, shifted from screen to field
               // coordinates by the origin, with a side of car.scale. A hit sets state[15] on the
               // actor and leaves the offset at the last tested step.
               if (this.overlapsRect(car.posX - car.halfSize - 1280, car.posY - car.halfSize - 9984, car.scale)) {
                  GameEngine.actors[this.listIndex].state[15] = 1;
                  return;
               }
            }

            // There is one more step than whole tiles travelled on the longer axis, so no step
            // exceeds a tile. Example: dx 6000 gives 6000/2560 = 2, so 3 steps of 2000.
            int steps = (dx / 2560 < 0 ? -(dx / 2560) : dx / 2560) + 1;
            int stepsY = (dy / 2560 < 0 ? -(dy / 2560) : dy / 2560) + 1;
            if (steps < stepsY) {
               steps = stepsY;
            }

            int stepX = dx / steps;
            int stepY = dy / steps;

            for (int stepIndex = 0; stepIndex < steps; stepIndex++) {
               this.offsetX += stepX;
               this.offsetY += stepY;
               movedX += stepX;
               movedY += stepY;

               for (int index = 0; index < GameEngine.carCount; index++) {
                  Car car = GameEngine.cars[index];
                  if (this.overlapsRect(car.posX - car.halfSize - 1280, car.posY - car.halfSize - 9984, car.scale)) {
                     GameEngine.actors[this.listIndex].state[15] = 1;
                     return;
                  }
               }
            }

            // Integer division can drop a remainder, such as dx 6001 split into three steps of
            // 2000. The remainder is applied as a last step, which is also tested.
            if (totalX != movedX || totalY != movedY) {
               this.offsetX += totalX - movedX;
               this.offsetY += totalY - movedY;

               for (int index = 0; index < GameEngine.carCount; index++) {
                  Car car = GameEngine.cars[index];
                  if (this.overlapsRect(car.posX - car.halfSize - 1280, car.posY - car.halfSize - 9984, car.scale)) {
                     GameEngine.actors[this.listIndex].state[15] = 1;
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Only modes 2 and 4, or a displaced unit, are tested. The other units must be idle (timer -1)
    * grid units, whose cells are converted to fixed point. The unit's own box is shrunk by 1 on
    * each side, so boxes that only touch do not count.
    */
   private void checkCollisions() {
      if (GameEngine.actors[this.listIndex].state[0] == 2 || GameEngine.actors[this.listIndex].state[0] == 4 || this.offsetX != 0 || this.offsetY != 0) {
         BattleUnit other = null;

         for (int index = 0; index < GameEngine.unitCount; index++) {
            if ((other = GameEngine.units[index]) != null && other.delayTimer == -1 && other.listIndex == -1) {
               if (GameEngine.rectsOverlap(
                  other.gridX * 2560,
                  other.gridY * 2560,
                  other.widthTiles * 2560,
                  other.heightTiles * 2560,
                  this.gridX + this.offsetX + 1,
                  this.gridY + this.offsetY + 1,
                  this.widthTiles * 2560 - 2,
                  this.heightTiles * 2560 - 2
               )) {
                  GameEngine.notifyHit(this.tileId, null, 50, 5);
                  GameEngine.notifyHit(index, null, 50, 5);
                  // notifyHit may have set the other unit's timer to 0; it then dies at once
                  // instead of on its next update.
                  if (GameEngine.units[index].delayTimer == 0) {
                     GameEngine.units[index].die();
                  }
               }
            }
         }
      }
   }

   /**
    * Only mode 1 moves vertically. offsetY moves by timeScale * velocityY / 200 toward velocityY
    * and is clamped so it never passes it.
    */
   private void updateVertical() {
      GameActor actor;
      if ((actor = GameEngine.actors[this.listIndex]).state[0] == 1) {
         int previousY = this.offsetY;
         if (this.velocityY > this.offsetY) {
            this.offsetY = (int)(this.offsetY + GameEngine.timeScale * this.velocityY / 200L);
            if (this.velocityY <= this.offsetY) {
               this.offsetY = this.velocityY;
            }
         } else if (this.velocityY < this.offsetY) {
            this.offsetY = (int)(this.offsetY + GameEngine.timeScale * this.velocityY / 200L);
            if (this.velocityY >= this.offsetY) {
               this.offsetY = this.velocityY;
            }
         }

         if (this.velocityY >= 0 && this.offsetY > this.velocityY || this.velocityY <= 0 && this.offsetY < this.velocityY) {
            this.offsetY = this.velocityY;
         }

         // If the unit is within 3 pixels (768) of its target and did not move this tick, the
         // target reverses and is damped by state[10] percent.
         if ((this.velocityY - this.offsetY < 0 ? -(this.velocityY - this.offsetY) : this.velocityY - this.offsetY) < 768 && previousY == this.offsetY) {
            this.velocityY = -(this.velocityY * (100 - actor.state[10]) / 100);
         }

         // Below 3 pixels of target and 1 pixel of offset, both are zeroed so the unit comes to
         // rest.
         if ((this.velocityY < 0 ? -this.velocityY : this.velocityY) < 768 && (this.offsetY < 0 ? -this.offsetY : this.offsetY) < 256) {
            this.velocityY = this.offsetY = 0;
         }

         // The magnitude of velocityY is capped at twice state[5], in either direction.
         if (this.velocityY > 0) {
            if (this.velocityY > actor.state[5] << 1) {
               this.velocityY = actor.state[5] << 1;
               return;
            }
         } else if (this.velocityY < 0 && this.velocityY < -(actor.state[5] << 1)) {
            this.velocityY = -(actor.state[5] << 1);
         }
      }
   }

   /**
    * Turns an impact angle into motion according to the actor's mode. cosOf and sinOf products are
    * scaled down by >> 12. Example: state[5] 1000 with a cosine of 4096 gives 1000.
    */
   final void applyForce(int angle) {
      if (GameEngine.actors[this.listIndex].state[0] == 0) {
         GameEngine.actors[this.listIndex]
            .distributeOffsets(GameEngine.actors[this.listIndex].state[5] * GameEngine.cosOf(angle) >> 12, this.tileId);
      } else if (GameEngine.actors[this.listIndex].state[0] == 1) {
         // y grows downward on screen, so the sine component is subtracted.
         this.velocityY -= GameEngine.actors[this.listIndex].state[5] * GameEngine.sinOf(angle) >> 12;
         GameEngine.actors[this.listIndex].applyRecoil(this.velocityY, this.tileId);
      } else if ((GameEngine.actors[this.listIndex].state[0] == 2 || GameEngine.actors[this.listIndex].state[0] == 4)
         && (GameEngine.actors[this.listIndex].state[3] == 0 || GameEngine.actors[this.listIndex].state[10] != 0)) {
         // The push is the sine of the angle relative to heading. In mode 4, the same value is
         // copied to every mode-4 actor so they move together.
         int sine = GameEngine.sinOf(GameEngine.angleDiff(angle, this.heading));
         GameEngine.actors[this.listIndex].state[6] = GameEngine.actors[this.listIndex].state[5] * sine >> 12;
         if (GameEngine.actors[this.listIndex].state[0] == 4) {
            for (int index = 0; index < GameEngine.actors.length; index++) {
               if (GameEngine.actors[index] != null && GameEngine.actors[index].state[0] == 4) {
                  GameEngine.actors[index].state[6] = GameEngine.actors[index].state[5] * sine >> 12;
               }
            }
         }
      }
   }

   /**
    * True for types 8, 9 and 12, for attrs 3, and for attrs 15..18; false otherwise.
    */
   final boolean isAirborne() {
      if (this.type != 8 && this.type != 9 && this.attrs[0] != 3 && this.type != 12) {
         switch (this.attrs[0]) {
            case 15:
            case 16:
            case 17:
            case 18:
               return true;
            default:
               return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Converts the fixed-point left and top edges to screen pixels, and sizes the area at 10 pixels
    * per tile.
    */
   private void spawnEffect(int effect) {
      GameEngine.spawnArea(5 + (this.worldLeft() >> 8), 39 + (this.centerYBase() >> 8), this.widthTiles * 10, this.heightTiles * 10, effect, null);
   }

   /**
    * Runs only once roundState is at least 1. A type effect and an attribute effect can both fire
    * in the same tick, as with type 2 plus attrs 3.
    */
   private void updateEffects() {
      if (GameEngine.roundState >= 1) {
         switch (this.type) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
               // Large units (more than 12 cells) also spawn effect 20; types 2 and 3 spawn effect
               // 8 whatever their size.
               if (this.countTiles() > 12) {
                  this.spawnEffect(20);
               }
               break;
            case 2:
            case 3:
               this.spawnEffect(8);
               if (this.countTiles() > 12) {
                  this.spawnEffect(20);
               }
               break;
            case 8:
               this.spawnEffect(11);
         }

         switch (this.attrs[0]) {
            case 2:
               this.spawnEffect(10);
               return;
            case 3:
               this.spawnEffect(14);
               return;
            case 4:
            case 5:
               this.spawnEffect(13);
               return;
            case 6:
            case 7:
            case 8:
            case 9:
               return;
            case 10:
               return;
            case 11:
               return;
            case 12:
            case 13:
            case 14:
               this.spawnEffect(17);
               return;
            case 15:
            case 16:
            case 17:
            case 18:
               this.spawnEffect(12);
               return;
            case 19:
               this.spawnEffect(16);
               break;
            case 21:
               this.spawnEffect(15);
               return;
         }
      }
   }

   /**
    * Only types 2 and 3 upgrade. The sound plays even when a level above 15 blocks the change, and
    * a level of 11..15 is first capped to 10.
    */
   final void upgrade() {
      if (this.type == 2 || this.type == 3) {
         SoundManager.play(3, 1);
         if (this.level <= 15) {
            if (this.level > 10) {
               this.level = 10;
            }

            int previousTemplate = this.templateIndex;
            // A negative result from findUpgrade restores the old template. On success, attributes
            // and tile coordinates are reloaded for the new template.
            if ((this.templateIndex = GameEngine.findUpgrade(3, GameEngine.templates[this.templateIndex][2])) < 0) {
               this.templateIndex = previousTemplate;
            } else {
               this.loadTemplate();
               this.findTileCoords();
            }

            // Forces render to repaint the back buffer with the current template.
            this.needsRedraw = true;
         }
      }
   }

   // Diagonal line through the unit's box for slope tiles (attrs 6..9), in 8-bit fixed point.
   private void computeSlope() {
      this.blocked = false;
      this.moving = false;
      this.slope = 0;
      this.intercept = 0;
      int left = this.gridX * 2560;
      int top = this.gridY * 2560;
      int width = this.widthTiles * 2560;
      int height = this.heightTiles * 2560;
      int startX;
      int startY;
      int endX;
      int endY;
      // Each slope case joins opposite corners of the box. Any other attrs value leaves slope and
      // intercept at 0.
      switch (this.attrs[0]) {
         case 6:
            startX = left;
            startY = top;
            endX = left + width;
            endY = top + height;
            break;
         case 7:
            startX = left + width;
            startY = top;
            endX = left;
            endY = top + height;
            break;
         case 8:
            startX = left + width;
            startY = top + height;
            endX = left;
            endY = top;
            break;
         case 9:
            startX = left;
            startY = top + height;
            endX = left + width;
            endY = top;
            break;
         default:
            return;
      }

      // Example: a 2x1 unit at (0,0) with attrs 6 runs from (0,0) to (5120,2560). That gives slope
      // (2560 << 8) / 5120 = 128, or 0.5, and intercept 0.
      this.slope = (endY - startY << 8) / (endX - startX);
      this.intercept = startY - (this.slope * startX >> 8);
   }

   /**
    * Tests which side of the slope line a fixed-point point lies on. With y growing downward,
    * attrs 6 and 7 are true above the line and 8 and 9 below it; other attrs are false. Example:
    * with slope 128, x 2560 gives lineY 1280, so y 1000 is true for attrs 6.
    */
   final boolean crossesLine(int x, int y) {
      int lineY = (this.slope * x >> 8) + this.intercept;
      switch (this.attrs[0]) {
         case 6:
            if (lineY > y) {
               return true;
            }
            break;
         case 7:
            if (lineY > y) {
               return true;
            }
            break;
         case 8:
            if (lineY < y) {
               return true;
            }
            break;
         case 9:
            if (lineY < y) {
               return true;
            }
      }

      return false;
   }

   final void onHit(Car car) {
      if (this.listIndex >= 0) {
         // The car's y velocity is negated before vectorAngle, and only actor-bound units react.
         this.applyForce(GameEngine.vectorAngle(car.velX, car.velY * -1));
      }
   }

   /**
    * Bounds are inclusive on all four sides, in fixed point, and the test uses the current offset.
    */
   public final boolean containsPoint(int x, int y) {
      int relX = x - (this.gridX + this.offsetX);
      int relY = y - (this.gridY + this.offsetY);
      return 0 <= relX && relX <= this.widthTiles * 2560 && 0 <= relY && relY <= this.heightTiles * 2560;
   }

   /**
    * Intersects this box with the square of side size at (x,y). The strict > tests mean boxes
    * sharing only an edge still overlap.
    */
   public final boolean overlapsRect(int x, int y, int size) {
      int left = this.gridX + this.offsetX < x ? x : this.gridX + this.offsetX;
      int top = this.gridY + this.offsetY < y ? y : this.gridY + this.offsetY;
      int right = this.gridX + this.offsetX + this.widthTiles * 2560 < x + size
         ? this.gridX + this.offsetX + this.widthTiles * 2560
         : x + size;
      int bottom = this.gridY + this.offsetY + this.heightTiles * 2560 < y + size
         ? this.gridY + this.offsetY + this.heightTiles * 2560
         : y + size;
      if (left > right) {
         return false;
      } else {
         return top > bottom ? false : true;
      }
   }

   /**
    * Writes tileId into the covered cells, skipping any outside the grid. Ring units (attrs 11)
    * mark only their border, so a 4x3 ring marks 10 cells.
    */
   final void markTiles(short[][] grid) {
      if (grid != null) {
         for (int col = 0; col < this.widthTiles; col++) {
            for (int row = 0; row < this.heightTiles; row++) {
               if (this.gridX + col < grid.length
                  && this.gridY + row < grid[0].length
                  && (this.attrs[0] != 11 || col == 0 || col == this.widthTiles - 1 || row == 0 || row == this.heightTiles - 1)) {
                  grid[this.gridX + col][this.gridY + row] = (short)this.tileId;
               }
            }
         }
      }
   }

   /**
    * Uses the same border-only rule as markTiles for attrs 11. A 3x3 ring counts 8; a full 3x3
    * counts 9.
    */
   final int countTiles() {
      int count = 0;

      for (int col = 0; col < this.widthTiles; col++) {
         for (int row = 0; row < this.heightTiles; row++) {
            if (this.attrs[0] != 11 || row <= 0 || row >= this.heightTiles - 1 || col <= 0 || col >= this.widthTiles - 1) {
               count++;
            }
         }
      }

      return count;
   }

   /**
    * Returns the top edge in fixed point. For actor-bound units gridY is returned as stored; for
    * grid units it is converted and the layer shift added.
    */
   private int centerYBase() {
      if (this.listIndex >= 0) {
         return this.gridY;
      } else {
         return this.layer == 0 ? this.gridY * 2560 : this.gridY * 2560 + GameEngine.offsetTable[this.layer - 1][14];
      }
   }

   private int worldRight() {
      if (this.listIndex >= 0) {
         return this.gridX + this.widthTiles * 2560;
      } else {
         return this.layer == 0 ? (this.gridX + this.widthTiles) * 2560 : (this.gridX + this.widthTiles) * 2560 + GameEngine.offsetTable[this.layer - 1][13];
      }
   }

   private int worldBottom() {
      if (this.listIndex >= 0) {
         return this.gridY + this.heightTiles * 2560;
      } else {
         return this.layer == 0 ? (this.gridY + this.heightTiles) * 2560 : (this.gridY + this.heightTiles) * 2560 + GameEngine.offsetTable[this.layer - 1][14];
      }
   }

   private int worldLeft() {
      if (this.listIndex >= 0) {
         return this.gridX;
      } else {
         return this.layer == 0 ? this.gridX * 2560 : this.gridX * 2560 + GameEngine.offsetTable[this.layer - 1][13];
      }
   }

   /**
    * Example: a base-layer unit with gridX 2 and width 3 gives 5120 + 3840 = 8960.
    */
   final int centerX() {
      return this.worldLeft() + (this.widthTiles * 2560 >> 1);
   }

   final int centerY() {
      return this.centerYBase() + (this.heightTiles * 2560 >> 1);
   }

   /**
    * Screen fixed-point input is made field-relative by removing the origin. attrs 15 accepts
    * points on or below the bottom edge within the width, 16 on or above the top edge, 17 right of
    * the right edge, and 18 left of the left edge, both within the height. Other attrs always
    * return true.
    */
   final boolean isInsideZone(int screenX, int screenY) {
      int y = screenY - 9984;
      int x = screenX - 1280;
      switch (this.attrs[0]) {
         case 15:
            if (y < this.worldBottom()) {
               return false;
            }

            if (x > this.worldRight() || this.worldLeft() > x) {
               return false;
            }
            break;
         case 16:
            if (y > this.centerYBase()) {
               return false;
            }

            if (x > this.worldRight() || this.worldLeft() > x) {
               return false;
            }
            break;
         case 17:
            if (x < this.worldRight()) {
               return false;
            }

            if (y > this.worldBottom() || this.centerYBase() > y) {
               return false;
            }
            break;
         case 18:
            if (x > this.worldLeft()) {
               return false;
            }

            if (y > this.worldBottom() || this.centerYBase() > y) {
               return false;
            }
      }

      return true;
   }

   /**
    * Returns and clears the first non-zero slot, or 0 when all four are empty. pendingCount is
    * then recounted from the remaining slots.
    */
   final int popHit() {
      int hit = 0;

      for (int index = 0; index < 4; index++) {
         if (this.hitQueue[index] != 0) {
            hit = this.hitQueue[index];
            this.hitQueue[index] = 0;
            break;
         }
      }

      this.pendingCount = 0;

      for (int index = 0; index < 4; index++) {
         if (this.hitQueue[index] != 0) {
            this.pendingCount++;
         }
      }

      return hit;
   }
}
