/*
 * Models one block on the play grid: the constructor loads its stats from Game.unitTypes and
 * Game.levelRecords, builds an optional sprite and precomputes a slope line, then update advances
 * it per tick and draw paints it. Unlinked units are painted onto Game.screenGraphics and
 * repainted only while dirty. Units linked to a path group keep their position as cellX/cellY plus
 * fixed-point offsets, move in updateMovement, sweep against Game.balls and push unlinked units
 * they touch. When delay counts down to 0, drawEffects awards cash and spawns effects and
 * missiles, and draw restores the background and frees the unit's tile ids.
 */
package BLB2;

import javax.microedition.lcdui.Graphics;

/**
 * A block of cells on the play grid, 10 px per cell. Drawing origin is (5, 39) px, and positions
 * use 8-bit fixed point, so 2560 is one cell, 1280 is 5 px and 9984 is 39 px. A linkIndex of 0 or
 * more ties it to path Game.groups[linkIndex]. delay -1 means no countdown, and reaching 0 destroys
 * the unit.
 */
final class Unit {
    /**
     * Cell column for unlinked units; for linked units leftX and containsPoint read this as a
     * fixed-point position relative to the grid origin.
     */
    int cellX;
    int cellY;
    int cellWidth;
    int cellHeight;
    int level;
    /**
     * Starts at 0 and is not changed within this class.
     */
    int waitTicks;
    /**
     * Index into Game.groups, or -1 when the unit is not on a path.
     */
    int linkIndex;
    int moveCount;
    int kind;
    int typeIndex;
    Actor sprite;
    boolean skipDraw;
    int tileId;
    int layerIndex;
    /**
     * Despite the name, updateVertical treats this as the target value for offsetY, moved toward
     * each tick and reversed with damping.
     */
    int velocityY;
    /**
     * Four hit slots; consumeHit hands them out first non-zero first, and drawEffects drops slot 0
     * as a missile.
     */
    int[] hitValues;
    int activeHitSlots;
    /**
     * Countdown used by update: only values above 0 are decremented, so -1 never reaches 0.
     */
    int delay;
    boolean locked;
    /**
     * Horizontal target for offsetX; updateMovement eases toward it and may reverse it.
     */
    int targetX;
    Actor effect;
    /**
     * When true, draw repaints the tile block; cleared after an unlinked layer-0 unit has been
     * painted.
     */
    boolean dirty;
    boolean onGround;
    boolean blocked;
    boolean hittable;
    boolean removed;
    /**
     * Fixed-point displacement added to cellX/cellY for linked units.
     */
    int offsetX;
    int offsetY;
    /**
     * Offsets from the previous tick; moveTo sweeps from these to the new offsets.
     */
    int lastOffsetX;
    int lastOffsetY;
    boolean hasAura;
    int pendingHits;
    /**
     * [0] is the behaviour code that most switches in this class test, [1] and [2] come from
     * unitTypes columns 14 and 15, and [3] from levelRecords column 3; [0] and [3] stay -1 when no
     * type is loaded.
     */
    int[] behaviorParams;
    int frameRow;
    int frameCol;
    boolean visible;
    int index;
    boolean triggered;
    boolean wideBody;
    Actor extraSprite;
    boolean useAltFrame;

    int hitCount;

    /**
     * Line through the slope's corners, y = (slope * x >> 8) + intercept, set only for behaviours
     * 6 to 9.
     */
    int slope;
    int intercept;

    /**
     * A negative typeIndex leaves stats, hitValues and sprite unset and behaviorParams[0] at -1,
     * so initSlope returns early.
     */
    Unit(int x, int y, int width, int height, int typeIndex) {
        this.removed = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.lastOffsetX = 0;
        this.lastOffsetY = 0;
        this.targetX = 0;

        this.velocityY = 0;
        this.behaviorParams = new int[4];
        this.behaviorParams[0] = -1;
        this.behaviorParams[3] = -1;
        this.cellX = x;
        this.cellY = y;
        this.cellWidth = width;
        this.cellHeight = height;
        this.pendingHits = 0;
        this.moveCount = 0;
        this.layerIndex = 0;

        this.typeIndex = typeIndex;
        this.locked = false;
        this.dirty = true;
        this.linkIndex = -1;
        this.hasAura = false;
        this.hitCount = 0;
        this.useAltFrame = false;
        this.wideBody = false;
        this.skipDraw = false;
        this.frameRow = -1;
        this.frameCol = -1;
        this.waitTicks = 0;
        this.visible = true;
        // Stats must be loaded first, because hittable, skipDraw and the sprite choice below all
        // read kind and behaviorParams.
        if (this.typeIndex >= 0) {
            loadStats();

            this.hitValues = new int[4];

            this.hittable = true;

            // Kinds 8, 9 and 12 and behaviour 22 are not hittable; behaviour 19 then forces it
            // back on, whatever the kind.
            if (this.kind == 8 || this.kind == 9 || this.kind == 12 || this.behaviorParams[0] == 22)
                this.hittable = false;
            if (this.behaviorParams[0] == 19)
                this.hittable = true;

            if (this.kind == 13)
                this.skipDraw = true;
        }

        this.activeHitSlots = 4;
        this.delay = -1;
        this.tileId = -1;

        // Column 8 of the type selects the sprite sheet as 67 plus its value; a negative value
        // means no sprite.
        if (this.typeIndex >= 0 && Game.unitTypes[this.typeIndex][8] >= 0) {
            // Behaviours 12, 13, 14 and 20 start the array with 0; every other behaviour takes its
            // first value from column 9.
            this.sprite = (this.behaviorParams[0] == 20 || this.behaviorParams[0] == 12 || this.behaviorParams[0] == 13
                    || this.behaviorParams[0] == 14)
                    ? new Actor((byte) 1, 0, 0, new int[] { 0, 0, 1 },
                            (short) (67 + Game.unitTypes[this.typeIndex][8]))
                    : new Actor((byte) 1, 0, 0, new int[] { Game.unitTypes[this.typeIndex][9], 0, 1 },
                            (short) (67 + Game.unitTypes[this.typeIndex][8]));

            // The same four behaviours are wideBody: their sprite is anchored at the block centre
            // rather than its top-left corner.
            if (this.behaviorParams[0] == 20 || this.behaviorParams[0] == 12 || this.behaviorParams[0] == 13
                    || this.behaviorParams[0] == 14)
                this.wideBody = true;

            // layerIndex was set to 0 above, so this always runs in the constructor; draw
            // repositions sprites of layered units. Example: wide unit at cellX 3, cellWidth 2
            // gives x = (30 + 10 + 5) << 8 = 11520, which is 45 px.
            if (this.layerIndex == 0) {
                if (this.wideBody) {
                    this.sprite.setPosition(((this.cellX * 10 + (this.cellWidth * 10) / 2 + 5) << 8),
                            ((((this.cellY * 10 + (this.cellHeight * 10) / 2) + 39)) << 8));
                } else {
                    this.sprite.setPosition(((this.cellX * 10 + 5) << 8),
                            ((((this.cellY * 10) + 39)) << 8));
                }
            }
        }
        initSlope();
    }

    /**
     * Column 3 of the type gives kind, which in turn indexes levelRecords for level and
     * behaviorParams[3]; upgrade calls this again after changing typeIndex.
     */
    private void loadStats() {
        this.kind = Game.unitTypes[this.typeIndex][3];
        this.level = Game.levelRecords[this.kind][1];
        this.behaviorParams[0] = Game.unitTypes[this.typeIndex][5];
        this.behaviorParams[1] = Game.unitTypes[this.typeIndex][14];
        this.behaviorParams[2] = Game.unitTypes[this.typeIndex][15];
        this.behaviorParams[3] = Game.levelRecords[this.kind][3];
    }

    /**
     * Builds a tile byte from type columns 2 (high nibble) and 1 (XOR), and scans Game.tileMap for
     * a cell whose 1-based entry in Game.mapData matches. The last match in row order wins; with
     * no match both stay -1.
     */
    private void computeFrame() {
        this.frameRow = -1;
        this.frameCol = -1;

        short[][] cells = Game.tileMap;
        byte[] grid = Game.mapData;
        byte down = (byte) Game.unitTypes[this.typeIndex][1];
        byte right = (byte) Game.unitTypes[this.typeIndex][2];
        byte tile = (byte) ((right << 4) ^ down);

        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[0].length; j++) {
                if ((cells[i][j] & 0xFF) > 0 && (grid[(cells[i][j] & 0xFF) - 1] & 0xFF) == (tile & 0xFF)) {
                    this.frameRow = i;
                    this.frameCol = j;
                }
            }
        }
    }

    /**
     * Destruction handler: the removed flag makes every call after the first return at once, so
     * cash, effects and missiles are given only once.
     */
    private void drawEffects() {
        if (removed) return;
        removed = true;
        Game.actionCount++;
        switch (kind) {
            case 2:
                Game.addCash(600L);
                break;
            case 6:
                Game.addCash(300L);
                break;
            case 10:
            case 11:
                Game.addCash(900L);
                break;
            case 13:
                Game.addCash(3000L);
                break;
        }

        // Block centre in fixed point: 1280 and 9984 are the 5 px and 39 px origin. Example: cellX
        // 2, cellWidth 3 gives 1280 + 3 * 2560 = 8960 (35 px), and the odd-width step below adds
        // 1280 for 10240, the 40 px centre.
        int pixelX = 1280 + (cellX + (cellWidth >> 1)) * 2560;
        int pixelY = 9984 + (cellY + (cellHeight >> 1)) * 2560;
        // Linked units already hold cellX/cellY in fixed point, so they are added without scaling;
        // unlinked units on a layer add that layer's offsets from columns 13 and 14.
        if (linkIndex >= 0) {
            pixelX = 1280 + cellX + (cellWidth >> 1) * 2560;
            pixelY = 9984 + cellY + (cellHeight >> 1) * 2560;
        } else if (layerIndex > 0) {
            pixelX += Game.layerOffsets[layerIndex - 1][13];
            pixelY += Game.layerOffsets[layerIndex - 1][14];
        }

        // Halving with >> 1 drops the half cell of an odd span; adding 1280 (5 px) puts the point
        // back on the true centre.
        if ((cellWidth & 1) != 0) pixelX += 1280;
        if ((cellHeight & 1) != 0) pixelY += 1280;

        if (Game.floodTiles(tileId, Game.entityMap) == 1) Game.spawnParticleAt((short) 67, 0, cellX, cellY, 0);
        // Effect 61 is spawned after more than 6 hits or for behaviours 19 and 20.
        if (hitCount > 6 || behaviorParams[0] == 20 || behaviorParams[0] == 19) Game.spawnEffect((short) 61, 0, 0, pixelX, pixelY);
        // After more than 2 hits a message with the hit count is posted; above 10 hits the third
        // argument becomes 2 instead of 6. Any exception while building the text is ignored.
        if (hitCount > 2) {
            try {
                if (hitCount > 10) Game.postMessage(new String(Game.loadText(61), "UTF-8") + hitCount, Game.levelInfo[Game.difficulty3][3], 2, false, Game.players[0]);
                else Game.postMessage(new String(Game.loadText(61), "UTF-8") + hitCount, Game.levelInfo[Game.difficulty3][3], 6, false, Game.players[0]);
            } catch (Exception e) { }
        }

        int mult = 0;
        // Aura units drop a missile chosen by size: 14 or more cells gives type 1, 12 to 13 type
        // 4, 10 to 11 type 3, 8 to 9 type 8, and fewer cells give none.
        if (hasAura) {
            if ((mult = cellCount()) >= 14)
                Game.spawnMissileAt(1, pixelX, pixelY, 0, 0, visible);
            else if (mult >= 12)
                Game.spawnMissileAt(4, pixelX, pixelY, 0, 0, visible);
            else if (mult >= 10)
                Game.spawnMissileAt(3, pixelX, pixelY, 0, 0, visible);
            else if (mult >= 8)
                Game.spawnMissileAt(8, pixelX, pixelY, 0, 0, visible);
        }

        if (sprite != null)
            sprite = null;

        // Slot 0 becomes a missile at the centre; values of 80 or more are reduced by 12 first.
        // Linked units use their moved position, and unlinked units drop it one cell (2560) below
        // the centre.
        if (hitValues[0] > 0) {
            if (hitValues[0] >= 80)
                hitValues[0] -= 12;
            if (linkIndex >= 0)
                Game.spawnMissileAt(hitValues[0], 1280 + cellX + offsetX + (cellWidth * 2560) / 2,
                        9984 + cellY + offsetY + (cellHeight * 2560) / 2, 0, 0, visible);
            else
                Game.spawnMissileAt(hitValues[0], pixelX, pixelY + 2560, 0, 0, visible);
        }
        // Clearing slot 0 ensures the missile cannot be spawned again.
        hitValues[0] = 0;
    }

    /**
     * Frees every cell carrying this unit's tile id by setting it to -1, in Game.entityMap for
     * layer 0 or in the layer's Game.shapeNormals grid otherwise.
     */
    private void clearTile() {
        short[][] cells = Game.entityMap;
        if (layerIndex > 0)
            cells = Game.shapeNormals[layerIndex - 1];

        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[0].length; j++) {
                if (cells[i][j] == tileId)
                    cells[i][j] = -1;
            }
        }
    }

    /**
     * Linked units are painted from their fixed-point position on every call; unlinked units paint
     * their tile block only while dirty and then paint sprite, effect and extra sprite on top.
     */
    final void draw(Graphics graphics) {
        // clip the back buffer and the screen to the play area
        if (Game.compactView) {
            Game.screenGraphics.setClip(0, 0, 240, 49 + Game.bulletCount * 10);
            graphics.setClip(0, 0, 240, 49 + Game.bulletCount * 10);
        } else {
            Game.screenGraphics.setClip(5, 39, 230, 257);
            graphics.setClip(5, 39, 230, 257);
        }

        // In compact view the clip height follows Game.bulletCount, with 10 more pixels when
        // Game.screenId is 24.
        if (linkIndex >= 0) {
            if (Game.compactView) {
                if (Game.screenId == 24) {
                    Game.screenGraphics.setClip(0, 0, 240, 49 + Game.bulletCount * 10);
                    graphics.setClip(0, 0, 240, 49 + Game.bulletCount * 10);
                } else {
                    Game.screenGraphics.setClip(0, 0, 240, 39 + Game.bulletCount * 10);
                    graphics.setClip(0, 0, 240, 39 + Game.bulletCount * 10);
                }
            }
            // A finished linked unit shows only its footprint, so its sprite is not painted.
            if (delay == 0) {
                drawFootprint(graphics);
                return;
            }
            if (behaviorParams[0] == 19) {
                // Because + binds tighter than >>, this is (cellX + offsetX) >> 8, the pixel
                // offset from the origin.
                drawSegments(graphics, 5 + (this.cellX + this.offsetX >> 8),
                        39 + (this.cellY + this.offsetY >> 8));
                return;
            }
            drawAtOffset(graphics);
            if (sprite != null) {
                // The sprite is moved every frame because the linked unit's offsets change as it
                // moves.
                if (wideBody)
                    sprite.setPosition(1280 + this.cellX + this.offsetX + ((this.cellWidth * 2560) >> 1), 9984 + this.cellY + (this.cellHeight * 2560 >> 1) + this.offsetY);
                else sprite.setPosition(1280 + this.cellX + this.offsetX, 9984 + this.cellY + this.offsetY);
                sprite.paint(graphics);
            }
            return;
        }

        // Kind 13 units are created with skipDraw set, so nothing below is painted for them.
        if (skipDraw)
            return;

        //paint solid tiles
        if (delay == 0) {
            // Layered units clear dirty here; clearTile then frees the grid cells so other code no
            // longer finds this unit in them.
            drawFootprint(graphics);
            if (layerIndex > 0)
                dirty = false;
            clearTile();
            return;
        }

        if (dirty) {
            // Kind 12 and layered units are painted to the passed Graphics on each dirty frame,
            // while layer-0 units go to Game.screenGraphics.
            if (kind == 12 || layerIndex != 0)
                drawAt(graphics, this.cellX * 10 + 5, this.cellY * 10 + 39);
            else
                drawAt(Game.screenGraphics, this.cellX * 10 + 5, this.cellY * 10 + 39);
        }
        // Only unlinked layer-0 units drop dirty here, so their block is painted once and stays on
        // Game.screenGraphics until clearHit or upgrade sets dirty again.
        if (layerIndex == 0 && linkIndex == -1)
            dirty = false;
        SpriteSet.paintAll(graphics);

        // The clip is set again after SpriteSet.paintAll, so segments and sprites below are
        // clipped to the compact play area.
        if (Game.compactView) {
            if (Game.screenId == 24) {
                Game.screenGraphics.setClip(0, 0, 240, 49 + Game.bulletCount * 10);
                graphics.setClip(0, 0, 240, 49 + Game.bulletCount * 10);
            } else {
                Game.screenGraphics.setClip(0, 0, 240, 39 + Game.bulletCount * 10);
                graphics.setClip(0, 0, 240, 39 + Game.bulletCount * 10);
            }
        }

        if (behaviorParams[0] == 19) {
            drawSegments(graphics, this.cellX * 10 + 5, this.cellY * 10 + 39);
        }

        //paint other things
        if (effect != null) {
            effect.paint(graphics);
        } else if (sprite != null) {
            // Layered units have their sprite moved by the layer's fixed-point offsets each frame,
            // in the same way as the constructor's layer-0 placement.
            if (layerIndex > 0) {
                if (wideBody)
                    sprite.setPosition(((this.cellX * 10 + (this.cellWidth * 10) / 2 + 5) << 8) + Game.layerOffsets[layerIndex - 1][13], ((((this.cellY * 10 + (this.cellHeight * 10) / 2) + 39)) << 8) + Game.layerOffsets[layerIndex - 1][14]);
                else
                    sprite.setPosition(((this.cellX * 10 + 5) << 8) + Game.layerOffsets[layerIndex - 1][13], ((((this.cellY * 10) + 39)) << 8) + Game.layerOffsets[layerIndex - 1][14]);
            }
            sprite.paint(graphics);
        }

        if (extraSprite != null)
            extraSprite.paint(graphics);
    }

    /**
     * Paints the unit's tile block at pixel (x, y), adding any layer offset. delay 0 switches
     * sprite sheet 55 to palette 9; otherwise the palette comes from Game.levelInfo.
     */
    final void drawAt(Graphics graphics, int x, int y) {
        Game.activeSheet = Game.sprites[55];
        boolean footprint = false;
        if (delay == 0) {
            Game.sprites[55].setPalette(9);
            footprint = true;
        } else Game.sprites[55].setPalette(Game.levelInfo[Game.difficulty3][5]);

        if (layerIndex != 0) {
            x += Game.layerOffsets[layerIndex - 1][13] >> 8;
            y += Game.layerOffsets[layerIndex - 1][14] >> 8;
        }
        if (footprint) {
            // Finished units with slope behaviours 6 to 9 are drawn as frames with palette 9 and
            // the palette reset to 0 afterwards; all other finished units get a fillTileBlock call
            // with 255.
            if (behaviorParams[0] != 6 && behaviorParams[0] != 7 && behaviorParams[0] != 8 && behaviorParams[0] != 9)
                Game.fillTileBlock(graphics, Game.unitTypes[typeIndex][1], Game.unitTypes[typeIndex][2], x, y, cellWidth, cellHeight, 255);
            else {
                Game.activeSheet = Game.sprites[55];
                Game.activeSheet.setPalette(9);
                Game.drawTileBlock(graphics, Game.unitTypes[typeIndex][1], Game.unitTypes[typeIndex][2], x, y, cellWidth, cellHeight, frameRow, frameCol);
                Game.activeSheet.setPalette(0);
            }
        } else
            Game.drawTileBlock(graphics, Game.unitTypes[typeIndex][1], Game.unitTypes[typeIndex][2], x, y, cellWidth, cellHeight, frameRow, frameCol);
    }

    /**
     * Pixel position of a linked unit: the fixed-point cellX plus offsetX, shifted right by 8,
     * plus the origin.
     */
    private void drawAtOffset(Graphics graphics) {
        drawAt(graphics, 5 + (cellX + offsetX >> 8),
                39 + (cellY + offsetY >> 8));
    }

    /**
     * For each unlinked cell still holding this tile id, or already -1, a 10x10 clip copies
     * Game.backBuffer onto Game.screenGraphics to restore what lies under it. Cells that another
     * unit already holds are left alone.
     */
    final void drawFootprint(Graphics gfx) {
        // restore the background under the unit's cells, then redraw it
        if (!Game.compactView) {
            if (linkIndex == -1) {
                int ax = 0;
                while (ax < cellWidth) {
                    int ay = 0;
                    while (ay < cellHeight) {
                        if (Game.entityMap[cellX + ax][cellY + ay] == tileId ||
                                Game.entityMap[cellX + ax][cellY + ay] == -1) {
                            Game.screenGraphics.setClip(5 + ((cellX + ax) * 10),
                                    39 + ((cellY + ay) * 10), 10, 10);
                            Game.screenGraphics.drawImage(Game.backBuffer, 5, 39, 0);
                        }
                        ay++;
                    }
                    ax++;
                }
                // A null gfx restores only the background; the unit is not drawn again with
                // palette 9.
                if (gfx != null) {
                    gfx.setClip(5, 39, 230, 257);
                    Game.sprites[55].setPalette(9);
                    drawAt(gfx, 5 + (cellX * 10), 39 + (cellY * 10));
                    Game.sprites[55].setPalette(0);
                }
            } else if (gfx != null) {
                Game.sprites[55].setPalette(9);
                drawAtOffset(gfx);
                Game.sprites[55].setPalette(0);
            }
        }
        // Behaviours 12 and 13 set Game.switchState to 0 and 1 whether or not compact view skipped
        // the drawing above.
        switch (behaviorParams[0]) {
            case 12:
                Game.switchState = 0;
                break;
            case 13:
                Game.switchState = 1;
                break;
        }
    }

    /**
     * Draws a row of frames from sprite sheet 76, one per cell: frame 0 on the first cell, 2 on
     * the last, 1 between them, with 3 added when useAltFrame is set. Example: width 4 gives
     * frames 0, 1, 1, 2; width 1 gives only 0.
     */
    private void drawSegments(Graphics graphics, int x, int y) {
        if (layerIndex != 0) {
            x += Game.layerOffsets[layerIndex - 1][13] >> 8;
            y += Game.layerOffsets[layerIndex - 1][14] >> 8;
        }
        int startIndex = 0;
        if (useAltFrame)
            startIndex = 3;
        int j = 0;
        for (int cx = 0; cx < cellWidth; cx++) {
            int k = cx == 0 ? 0 : cx == cellWidth - 1 ? 2 : 1;
            Game.sprites[76].drawFrame(graphics, startIndex + k, x + cx * 10, y, 0);
        }
    }

    /**
     * applyAura runs first, so kinds 12 and 13 still show bubbles even though they return before
     * any movement or countdown.
     */
    final void update() {
        applyAura();

        switch (kind) {
            case 12:
            case 13:
                return;
        }

        //update Units if belong to chain
        if (linkIndex >= 0) {
            // Linked units count down their delay and advance their sprite inside updateMovement,
            // so the steps below are skipped for them.
            updateMovement();
            return;
        }

        if (delay > 0) delay--;
        // An effect replaces the sprite until its kind becomes 0; then it is dropped and the
        // sprite resumes advancing on later ticks.
        if (effect != null) {
            effect.advance();
            if (effect.kind == 0)
                effect = null;
        } else if (sprite != null)
            sprite.advance();

        if (extraSprite != null) {
            extraSprite.advance();
            if (extraSprite.kind == 0) extraSprite = null;
        }

        // Runs on each later tick too while delay stays 0, but the removed flag inside drawEffects
        // lets only the first call act.
        if (delay == 0) drawEffects();
    }

    // [Unit] -----------------------------------------------------------------
    private void updateMovement() {
        // Offsets are saved before any change, because moveTo sweeps from the old offsets to the
        // new ones.
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        Actor path = Game.groups[linkIndex];
        if (Game.physicsActive) {
            // Path type 3 does not move the unit. Once its top passes 66560 (260 px) it advances
            // the level in game mode 2 and sets endState 3 otherwise.
            if ((path.state[0] == 3)) {
                if (cellY + 9984 > 66560) {
                    if (Game.gameMode == 2)
                        Game.advanceLevel();
                    else Game.endState = 3;
                }
            } else {
                updateVertical();

                if (path.state[7] == 1) {

                    //steer angle
                    if (path.state[0] == 0) {
                        // Type 0 ties the vertical offset to a fifth of the horizontal one, with
                        // its sign set by path state[12]. Example: offsetX 2560 gives offsetY
                        // ±512.
                        if (path.state[12] < 0) offsetY = (offsetX / 5) < 0 ? -(offsetX / 5) : (offsetX / 5);
                        else offsetY = -((offsetX / 5) < 0 ? -(offsetX / 5) : (offsetX / 5));
                    }

                    //ease toward the target, capped by the path's speed
                    if (targetX > offsetX) {
                        // Moves a quarter of the remaining gap, capped at path.state[3] << 8.
                        // Example: target 10240, offset 0, state[3] 5: a quarter is 2560, above
                        // the cap of 1280, so the step is 1280.
                        int sVel = (targetX - offsetX) >> 2;
                        offsetX += (sVel < 0 ? -sVel : sVel) > path.state[3] << 8 ?
                                (sVel < 0 ? -path.state[3] : path.state[3]) << 8 :
                                (targetX - offsetX) >> 2;
                    }

                    else if (targetX < offsetX) {
                        // Same easing when the target lies to the left; the cap then takes the
                        // negative sign of sVel.
                        int sVel = (targetX - offsetX) >> 2;
                        offsetX += (sVel < 0 ? -sVel : sVel) > path.state[3] << 8 ?
                                (sVel < 0 ? -path.state[3] : path.state[3]) << 8 :
                                (targetX - offsetX) >> 2;
                    }

                    // snap to rest when the target is close to zero
                    if (path.state[0] == 0 && (targetX < 0 ? -targetX : targetX) < 512) targetX = offsetX = 0;

                    // reverse the target with damping
                    if (path.state[16] == 1)
                        targetX = -(targetX * (100 - path.state[10]) / 100);
                }

                // The unit stays put until moveTo sweeps it, so it cannot jump past a ball within
                // one tick.
                moveTo(lastOffsetX, lastOffsetY);
                pushOthers();
            }
        }

        if (delay > 0)
            delay--;
        if (delay == 0)
            drawEffects();
        if (sprite != null)
            sprite.advance();
    }

    //move actor to target (x, y) if unblocked
    private void moveTo(int targetX, int targetY) {
        // The params shadow the targetX field: they are the start offsets. Only path types 0 and 1
        // sweep; a ball overlapping the start or a later step sets group state[15] to 1 and stops
        // there.
        if (Game.ballCount <= 0) return;

        int type = Game.groups[linkIndex].state[0];
        if (type != 0 && type != 1) return;

        Vehicle enemy = null;
        int offX = offsetX - targetX;
        int offY = offsetY - targetY;
        int distX = offX;
        int distY = offY;
        offX = offY = 0;
        offsetX = targetX;
        offsetY = targetY;
        for (int i = 0; i < Game.ballCount; i++) {
            enemy = Game.balls[i];
            if (overlaps(enemy.posX - enemy.halfSize - 1280,
                    enemy.posY - enemy.halfSize - 9984,
                    enemy.size)) {
                Game.groups[linkIndex].state[15] = 1;
                return;
            }
        }

        // split the movement into sub-steps of at most one cell each
        int steps = (distX / 2560 < 0 ? -(distX / 2560) : distX / 2560) + 1;
        int yStep = (distY / 2560 < 0 ? -(distY / 2560) : distY / 2560) + 1;
        if (steps < yStep) steps = yStep;
        int xStep = distX / steps;
        int yStep2 = distY / steps;
        for (int i = 0; i < steps; i++) {
            offsetX += xStep;
            offsetY += yStep2;
            offX += xStep;
            offY += yStep2;
            for (int j = 0; j < Game.ballCount; j++) {
                enemy = Game.balls[j];
                if (overlaps(enemy.posX - enemy.halfSize - 1280,
                        enemy.posY - enemy.halfSize - 9984,
                        enemy.size)) {
                    Game.groups[linkIndex].state[15] = 1;
                    return;
                }
            }
        }
        //apply the remainder lost to integer division of the sub-steps
        if (distX != offX || distY != offY) {
            offsetX += distX - offX;
            offsetY += distY - offY;
            for (int i = 0; i < Game.ballCount; i++) {
                enemy = Game.balls[i];
                if (overlaps(enemy.posX - enemy.halfSize - 1280,
                        enemy.posY - enemy.halfSize - 9984,
                        enemy.size)) {
                    Game.groups[linkIndex].state[15] = 1;
                    return;
                }
            }
        }
    }

    private void pushOthers() {
        // Types 2 and 4 always push; other types push only while the unit is moved away from its
        // rest position.
        if ((Game.groups[linkIndex].state[0] == 2 || Game.groups[linkIndex].state[0] == 4) || (offsetX != 0 || offsetY != 0)) {
            Unit u = null;
            for (int i = 0; i < Game.enemySlotsUsed; i++) {
                u = Game.enemies[i];
                // Only unlinked units with no countdown are pushed; a null slot, a running
                // countdown or a path link skips the entry.
                if (u == null || u.delay != -1 || u.linkIndex != -1) continue;
                // The other unit's rect is scaled from cells, while this one is already fixed
                // point; shrinking it by 1 on each side keeps units that only share an edge from
                // counting as hits.
                if (Game.rectsOverlap(u.cellX * 2560, u.cellY * 2560, u.cellWidth * 2560, u.cellHeight * 2560,
                        (this.cellX + this.offsetX) + 1, (this.cellY + this.offsetY) + 1,
                        (this.cellWidth * 2560) - 2, (this.cellHeight * 2560) - 2)) {
                    Game.hitEntity(tileId, null, 50, 5);
                    Game.hitEntity(i, null, 50, 5);

                    // A hit that drove the pushed unit's delay to 0 destroys it at once instead of
                    // waiting for its own update.
                    if (Game.enemies[i].delay == 0) {
                        Game.enemies[i].drawEffects();
                    }
                }
            }
        }
    }

    /**
     * Only path type 1 moves vertically. Each tick offsetY moves by frameTime * velocityY / 200
     * toward velocityY and is clamped so it cannot overshoot.
     */
    private void updateVertical() {
        Actor path = Game.groups[linkIndex];
        if (path.state[0] != 1) {
            return;
        }
        // The offset before this tick's move, used to tell whether the unit has stopped.
        int newPosY = offsetY;

        //move toward the vertical target
        if (velocityY > offsetY) {
            offsetY += (Game.frameTime * velocityY) / 200;
            if (velocityY <= offsetY) offsetY = velocityY;
        }

        else if (velocityY < offsetY) {
            offsetY += (Game.frameTime * velocityY) / 200;
            if (velocityY >= offsetY) offsetY = velocityY;
        }

        //do not overshoot the target
        if ((velocityY >= 0 && offsetY > velocityY) || (velocityY <= 0 && offsetY < velocityY))
            offsetY = velocityY;

        //reverse and damp once the target is reached
        if ((velocityY - offsetY < 0 ? -(velocityY - offsetY) : velocityY - offsetY) < 768 && newPosY == offsetY)
            velocityY = -(velocityY * (100 - path.state[10]) / 100);

        //stop when nearly at rest
        if ((velocityY < 0 ? -velocityY : velocityY) < 768 && (offsetY < 0 ? -offsetY : offsetY) < 256)
            velocityY = 0;

        // clamp vertical speed
        if (velocityY <= 0) {
            // The target is bounded to twice path.state[5] in either direction.
            if (velocityY < -(path.state[5] << 1))
                velocityY = -(path.state[5] << 1);
        } else if (velocityY > path.state[5] << 1)
            velocityY = path.state[5] << 1;
    }

    /**
     * force is an angle fed to Game.sin and Game.cos; products are shifted right by 12. Type 0
     * passes the horizontal part to the group, type 1 subtracts the vertical part from velocityY,
     * and types 2 and 4 set the group's state[6].
     */
    final void applyImpulse(int force) {
        if (Game.groups[linkIndex].state[0] == 0) Game.groups[linkIndex].spreadPhase(Game.groups[linkIndex].state[5] * Game.cos(force) >> 12, tileId);

        else if (Game.groups[linkIndex].state[0] == 1) {
            velocityY -= Game.groups[linkIndex].state[5] * Game.sin(force) >> 12;
            Game.groups[linkIndex].spreadImpulse(velocityY, tileId);
        }

        else if (Game.groups[linkIndex].state[0] == 2 || Game.groups[linkIndex].state[0] == 4) {
            // Types 2 and 4 ignore the impulse when state[3] is non-zero and state[10] is 0.
            if (Game.groups[linkIndex].state[3] != 0 && Game.groups[linkIndex].state[10] == 0) return;
            int appliedForce = Game.sin(Game.angleDifference(force, moveCount));
            Game.groups[linkIndex].state[6] = Game.groups[linkIndex].state[5] * appliedForce >> 12;

            // For type 4 the same value goes to every type-4 group in Game.groups, not just this
            // one.
            if (Game.groups[linkIndex].state[0] == 4) {
                for (int i = 0; i < Game.groups.length; i++) {
                    if (Game.groups[i] == null || Game.groups[i].state[0] != 4) continue;
                    Game.groups[i].state[6] = Game.groups[i].state[5] * appliedForce >> 12;
                }
            }
        }
    }

    /**
     * True for kinds 8, 9 and 12 and for behaviours 3 and 15 to 18.
     */
    final boolean isAirborne() {
        return kind == 8 || kind == 9 || behaviorParams[0] == 3 || kind == 12
                || behaviorParams[0] == 15
                || behaviorParams[0] == 16
                || behaviorParams[0] == 17
                || behaviorParams[0] == 18;
    }

    /**
     * Queues a bubble over the unit's pixel rectangle: the fixed-point left and top are shifted to
     * pixels and the origin is added.
     */
    private void showBubble(int alpha) {
        Game.queueMessage(5 + (this.leftX() >> 8), 39 + (this.topY() >> 8), this.cellWidth * 10, this.cellHeight * 10, alpha, null);
    }

    /**
     * Both switches can fire in one tick. Example: a kind 2 unit of 13 cells shows bubbles 8 and
     * 20, plus one for its behaviour. Game.effectLevel below 1 turns them all off.
     */
    private void applyAura() {
        if (Game.effectLevel < 1) {
            return;
        }
        switch (kind) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                if (cellCount() > 12) {
                    showBubble(20);
                }
                break;
            case 2:
            case 3:
                showBubble(8);
                if (cellCount() > 12) {
                    showBubble(20);
                }
                break;
            case 8:
                showBubble(11);
                break;
            default:
                break;
        }
        switch (behaviorParams[0]) {
            case 19:
                showBubble(16);
                break;
            case 11:
                break;
            case 10:
                break;
            case 8:
            case 9:
            case 6:
            case 7:
                break;
            case 5:
            case 4:
                showBubble(13);
                break;
            case 3:
                showBubble(14);
                break;
            case 2:
                showBubble(10);
                break;
            case 21:
                showBubble(15);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                showBubble(12);
                break;
            case 12:
            case 13:
            case 14:
                showBubble(17);
                break;
        }
    }

    /**
     * Only kinds 2 and 3 upgrade; the sound plays before the level check, so it is heard even when
     * level above 15 stops the upgrade.
     */
    final void upgrade() {
        if (kind == 2 || kind == 3) {
            SoundManager.play(3, 1);
            if (level > 15) return;
            if (level > 10) level = 10;
            int oldTypeIndex = typeIndex;
            // Looks up a new type from column 2; a negative result keeps the old type, and stats
            // and frame are reloaded only on success.
            typeIndex = Game.findTileInfo(3, Game.unitTypes[typeIndex][2]);

            if (typeIndex < 0) typeIndex = oldTypeIndex;
            else {
                loadStats();
                computeFrame();
            }
            // Set in both cases so draw paints the block again.
            dirty = true;
        }
    }

    /**
     * Behaviours 6 to 9 choose which pair of opposite corners the line joins; any other behaviour
     * returns with slope and intercept 0.
     */
    private void initSlope() {
        onGround = false;
        blocked = false;
        slope = intercept = 0;

        int startX = this.cellX * 2560;
        int startY = this.cellY * 2560;
        int endX = startX + this.cellWidth * 2560;
        int endY = startY + this.cellHeight * 2560;
        switch (behaviorParams[0]) {
            case 6:
                startX = this.cellX * 2560;
                startY = this.cellY * 2560;
                endX = startX + this.cellWidth * 2560;
                endY = startY + this.cellHeight * 2560;
                break;
            case 7:
                startX = this.cellX * 2560 + this.cellWidth * 2560;
                startY = this.cellY * 2560;
                endX = this.cellX * 2560;
                endY = this.cellY * 2560 + this.cellHeight * 2560;
                break;
            case 8:
                startX = this.cellX * 2560 + this.cellWidth * 2560;
                startY = this.cellY * 2560 + this.cellHeight * 2560;
                endX = this.cellX * 2560;
                endY = this.cellY * 2560;
                break;
            case 9:
                startX = this.cellX * 2560;
                startY = this.cellY * 2560 + this.cellHeight * 2560;
                endX = this.cellX * 2560 + this.cellWidth * 2560;
                endY = this.cellY * 2560;
                break;
            default:
                return;
        }

        //line through the two corners of the slope, in 8-bit fixed point
        slope = ((startY - endY) << 8) / (startX - endX);
        intercept = (startY - ((slope * startX) >> 8));
    }

    /**
     * Tests which side of the slope line a grid-relative fixed-point point lies on. Behaviours 6
     * and 7 are true when the line lies below the point, 8 and 9 when it lies above; all others
     * are false.
     */
    final boolean isPastSlope(int px, int py) {
        int y = (slope * px >> 8) + intercept;
        switch (behaviorParams[0]) {
            case 6:
                if (y > py)
                    return true;
                break;
            case 7:
                if (y > py)
                    return true;
                break;
            case 8:
                if (y < py)
                    return true;
                break;
            case 9:
                if (y < py)
                    return true;
                break;
            default:
                return false;
        }
        return false;
    }

    //when actor receives a velocity from a vehicle collision.
    final void onHit(Vehicle vehicle) {
        // Only linked units react; velY is negated before Game.atan2Angle, so the angle has its y
        // axis pointing up.
        if (linkIndex >= 0)
            applyImpulse(Game.atan2Angle(vehicle.velX, -vehicle.velY));
    }

    /**
     * Inclusive test in the same grid-relative fixed point as cellX + offsetX, so a point on any
     * edge counts as inside.
     */
    public final boolean containsPoint(int px, int py) {
        int xpos = px - (cellX + offsetX);
        int ypos = py - (cellY + offsetY);

        //if point inside bounds
        if (0 <= xpos && xpos <= this.cellWidth * 2560 &&
                0 <= ypos && ypos <= this.cellHeight * 2560)
            return true;

        //outside bounds
        return false;
    }

    /**
     * Intersects the unit's rect with the square at (ox, oy) of the given size. The test fails
     * only when the intersection is empty, so squares that just touch an edge count as
     * overlapping.
     */
    public final boolean overlaps(int ox, int oy, int size) {
        int l = cellX + offsetX < ox ? ox : cellX + offsetX;
        int t = cellY + offsetY < oy ? oy : cellY + offsetY;
        int r = cellX + offsetX + cellWidth * 2560 < ox + size ? cellX + offsetX +
                cellWidth * 2560 : ox + size;
        int b = cellY + offsetY + cellHeight * 2560 < oy + size ? cellY + offsetY +
                cellHeight * 2560 : oy + size;
        if ((l > r) || (t > b))
            return false;
        return true;
    }

    /**
     * Writes the tile id into each covered cell that lies within the grid. Behaviour 11 writes
     * only the outer ring, so its interior stays free.
     */
    final void markTiles(short[][] grid) {
        if (grid == null) return;
        for (int x = 0; x < cellWidth; x++) {
            for (int y = 0; y < cellHeight; y++) {
                if (!(cellX + x < grid.length) || !(cellY + y < grid[0].length))
                    continue;
                if (behaviorParams[0] == 11)
                    if (x > 0 && x < cellWidth - 1 && y > 0 && y < cellHeight - 1)
                        continue;
                grid[cellX + x][cellY + y] = (short) tileId;
            }
        }
    }

    /**
     * Example: a 4 by 3 unit counts 12 cells, but with behaviour 11 it counts only its ring, 12
     * minus 2 interior cells, so 10.
     */
    final int cellCount() {
        int count = 0;
        for (int x = 0; x < this.cellWidth; x++) {
            for (int y = 0; y < this.cellHeight; y++) {
                if (behaviorParams[0] == 11 && y > 0 && y < this.cellHeight - 1 &&
                        x > 0 && x < this.cellWidth - 1) continue;
                count++;
            }
        }
        return count;
    }

    /**
     * Edges in grid-relative fixed point: linked units use cellX/cellY as they stand, layer-0
     * units scale cells by 2560, and layered units add offsets from layerOffsets columns 13 and
     * 14.
     */
    private int topY() {
        if (linkIndex >= 0)
            return this.cellY;
        if (layerIndex == 0)
            return this.cellY * 2560;
        return this.cellY * 2560 + Game.layerOffsets[layerIndex - 1][14];
    }

    private int rightX() {
        if (linkIndex >= 0)
            return this.cellX + this.cellWidth * 2560;
        if (layerIndex == 0)
            return (this.cellX + this.cellWidth) * 2560;
        return (this.cellX + this.cellWidth) * 2560 + Game.layerOffsets[layerIndex - 1][13];
    }

    private int bottomY() {
        if (linkIndex >= 0)
            return this.cellY + this.cellHeight * 2560;
        if (layerIndex == 0)
            return (this.cellY + this.cellHeight) * 2560;
        return (this.cellY + this.cellHeight) * 2560 + Game.layerOffsets[layerIndex - 1][14];
    }

    private int leftX() {
        if (linkIndex >= 0)
            return this.cellX;
        if (layerIndex == 0)
            return this.cellX * 2560;
        return this.cellX * 2560 + Game.layerOffsets[layerIndex - 1][13];
    }

    /**
     * Centre found by adding half the fixed-point size to the left or top edge.
     */
    final int centerX() {
        return leftX() + ((this.cellWidth * 2560) >> 1);
    }

    final int centerY() {
        return topY() + ((this.cellHeight * 2560) >> 1);
    }

    /**
     * When the paddle's effect ends the unit is drawn again.
     */
    final void clearHit() {
        dirty = true;
    }

    /**
     * Returns the first non-zero slot and clears it, or 0 if all four are empty; activeHitSlots is
     * then recounted.
     */
    final int consumeHit() {
        int shotValue = 0;
        for (int i = 0; i < 4; i++)
            if (hitValues[i] != 0) {
                shotValue = hitValues[i];
                hitValues[i] = 0;
                break;
            }
        activeHitSlots = 0;
        for (int i = 0; i < 4; i++) if (hitValues[i] != 0) activeHitSlots++;
        return shotValue;
    }

    //true if the point lies beyond the unit on the side its behaviour selects
    final boolean withinBoundary(int x, int y) {
        // Subtracting the 39 px and 5 px origin in fixed point puts the point in the same frame as
        // leftX, topY, rightX and bottomY.
        y = y - 9984;
        x = x - 1280;
        switch (behaviorParams[0]) {
            // Example: bottomY 25600 and a point at y 30000 inside the unit's x span returns true;
            // y 20000 returns false.
            case 15:       //below the unit
                if (y < this.bottomY())
                    return false;
                if (!(x <= this.rightX() && this.leftX() <= x))
                    return false;
                return true;

            case 16:       //above the unit
                if (y > this.topY())
                    return false;
                if (!(x <= this.rightX() && this.leftX() <= x))
                    return false;
                return true;

            case 17:       //right of the unit
                if (x < this.rightX())
                    return false;
                if (!(y <= this.bottomY() && this.topY() <= y))
                    return false;
                return true;

            case 18:       //left of the unit
                if (x > this.leftX())
                    return false;
                if (!(y <= this.bottomY() && this.topY() <= y))
                    return false;
                return true;
        }
        // Behaviours other than 15 to 18 accept every point.
        return true;
    }
    // [Unit] END -------------------------------------------------------------
}
