/*
 * GameActor holds a position in 8-bit fixed point (screen pixel = pos >> 8), an animation cursor
 * into a shared GameEngine.spriteSet entry, and an int state array whose slots mean different
 * things for each kind; the constructor sizes and fills that array per kind. Per-frame update
 * methods (advance, tick, updateAi, updateFrame, updateParticle, moveHorizontal, refreshTargets,
 * countdown) and matching paint methods read and write static GameEngine data such as units,
 * tileMap, vehicles and frameDelta. A caller must use the methods that match an actor's kind,
 * because each method reads state slots that only that kind's array has. Setting kind to 0 is how
 * an actor marks itself finished.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * On-screen actor; its kind selects how the state array is used.
 */
final class GameActor {

    /**
     * Selects the layout of state; the value 0 marks a finished actor and is written by advance,
     * countdown, updateAi, updateFrame's callees and updateParticle.
     */
    byte    kind;

    /**
     * Positions are fixed point with 8 fractional bits: 120 << 8 = 30720 is screen pixel 120, and
     * every draw call passes posX >> 8.
     */
    int     posX;
    int     posY;
    /**
     * Length depends on kind: 1 slot for kind 1, 10 for kinds 2 and 4, 7 for kind 3, 5 for kind 6,
     * 8 for kind 11, 17 for kind 12, 3 for kind 13; any other kind leaves it null.
     */
    int[]   state;
    /**
     * Allocated only for kind 12, with state[9] slots of indices into GameEngine.units; -1 marks
     * an empty slot.
     */
    int[]   targets;
    byte    animIndex;
    byte    frameIndex;
    /**
     * Counts 50-unit steps of elapsed time spent on the current frame; a negative value stops
     * advance and makes paint fall back to drawAnim or drawIndex.
     */
    byte    frameTicks;
    /**
     * The low 4 bits go to every draw call as its last argument; bit 16 keeps the actor alive
     * after its animation has played out, which advance checks.
     */
    int     flags;
    /**
     * Index into GameEngine.spriteSet; a negative value means no sprite, so paint and advance do
     * nothing and isAnimationFinished reports true.
     */
    short   spriteIndex;

    /**
     * paintByKind also uses this as the row of colorTable, so for that path it must be 0 to 3.
     */
    int colorIndex = 0;  // 0=normal, N=color variant index

    /**
     * Accumulates GameEngine.frameDelta; each time it passes 50 the remainder is kept and
     * frameTicks goes up by one.
     */
    int timer = 0;

    // Label strings indexed by state[0] id
    static String[] labels;


    // Cycling fill colors, indexed by color variant and frame
    static final int[][] colorTable = {
        { 0xFF79C92B, 0xBF79C92B, 0x7F79C92B, 0x3F79C92B, 0x7F79C92B, 0xBF79C92B },
        { 0xFF33EEFF, 0xBF33EEFF, 0x7F33EEFF, 0x3F33EEFF, 0x7F33EEFF, 0xBF33EEFF },
        { 0xFFFF3333, 0xBFFF3333, 0x7FFF3333, 0x3FFF3333, 0x7FFF3333, 0xBFFF3333 },
        { 0xFFF880F8, 0xBFF880F8, 0x7FF880F8, 0x3FF880F8, 0x7FF880F8, 0xBFF880F8 },
    };

    // Unit indices found by GameEngine.scanTargets
    static int hitSprite;
    /**
     * Both are set to -1 before GameEngine.scanTargets runs and are read afterwards; updateAi
     * keeps the result only when both end up non-negative.
     */
    static int hitFrame;

    /**
     * Animation frame step
     */
    final void advance() {
        // Retirement is checked before anything else, and isAnimationFinished returns true for a
        // negative spriteIndex, so a sprite-less actor without flag bit 16 is retired on its first
        // call.
        if (isAnimationFinished() && (flags & 0x10000) == 0) {
            kind = 0;
            return;
        }
        if (spriteIndex < 0) return;

        int fi;

        if (frameTicks < 0) return;

        // A frame whose tick count is 0 is held indefinitely.
        if ((fi = GameEngine.spriteSet[spriteIndex].getTicks(animIndex, frameIndex)) == 0)
            return;

        // Example: timer 40 plus frameDelta 30 gives 70, so timer becomes 20 and frameTicks rises
        // by one. Only one tick is added per call: with timer 0 and frameDelta 120, timer becomes
        // 20 and the extra 50 is dropped.
        timer += GameEngine.frameDelta;
        if (timer > 50) {
            timer %= 50;
            frameTicks++;
        }

        // A frame with a tick count of 3 stays on screen until frameTicks reaches 3, then the
        // cursor moves on.
        if (fi > frameTicks) {
            return;
        }

        frameTicks = 0;
        frameIndex++;
        // Passing the last frame wraps to frame 0, so animations loop until advance retires the
        // actor.
        if (frameIndex >= GameEngine.spriteSet[spriteIndex].getFrameCount(animIndex))
            frameIndex = 0;
    }

    /**
     * Paint the actor
     */
    final void paint(Graphics g) {
        if (spriteIndex < 0) return;
        int i = flags & 0xF;

        // The sprite set entry may be shared by many actors, so each paint sets its colour variant
        // right before drawing.
        GameEngine.spriteSet[spriteIndex].setColorIndex(colorIndex);
        // With frameTicks non-negative one frame of the current animation is drawn; otherwise a
        // non-negative animIndex selects drawAnim and, failing that, a non-negative frameIndex
        // selects a raw drawIndex; if all are negative nothing is drawn.
        if (frameTicks >= 0)
            GameEngine.spriteSet[spriteIndex].drawFrame(g, animIndex, frameIndex, posX >> 8, posY >> 8, i);
        else if (animIndex >= 0)
            GameEngine.spriteSet[spriteIndex].drawAnim(g, animIndex, posX >> 8, posY >> 8, i);
        else if (frameIndex >= 0)
            GameEngine.spriteSet[spriteIndex].drawIndex(g, frameIndex, posX >> 8, posY >> 8, i);
    }

    /**
     * Switch animation
     */
    final void setAnimation(byte animId) {
        // Out-of-range ids and actors without a sprite or animation table are ignored and keep
        // their current animation.
        if (animId < 0) return;
        if (spriteIndex < 0) return;
        if (GameEngine.spriteSet[spriteIndex].animTable == null) return;
        if (animId >= GameEngine.spriteSet[spriteIndex].animTable.length) return;
        // Requesting the animation already playing does not restart it, so callers such as
        // updatePlayerMove can pass the same id every frame.
        if (animId != animIndex) {
            animIndex = animId;
            frameIndex = 0;
            frameTicks = 0;
            timer = 0;
        }
    }

    /**
     * Force reset to a different animation
     */
    final void resetAnimation(byte animId) {
        if (animId < 0) return;
        if (spriteIndex < 0) return;
        if (GameEngine.spriteSet[spriteIndex].animTable == null) return;
        if (animId >= GameEngine.spriteSet[spriteIndex].animTable.length) return;
        // Unlike setAnimation, this restarts even when the id is unchanged, and it leaves timer as
        // it is.
        animIndex = animId;
        frameIndex = 0;
        frameTicks = 0;
    }

    /**
     * Take the color index from state[0]
     */
    private void resetColor() {
        // paintSpecial calls this on the hero actor to undo a temporary tint; it needs a state
        // array with at least one slot.
        colorIndex = state[0];
    }

    /**
     * Check if animation has completed
     */
    final boolean isAnimationFinished() {
        // A negative spriteIndex counts as finished.
        if (spriteIndex < 0 || spriteIndex > GameEngine.spriteSet.length)
            return true;

        // Not finished until the cursor sits on the last frame of the current animation.
        if (frameIndex != GameEngine.spriteSet[spriteIndex].getFrameCount(animIndex) - 1)
            return false;

        int ticks;
        // If that last frame has a nonzero tick count, frameTicks must also be on its last tick:
        // with 4 frames and a last frame of 3 ticks, finished means frameIndex 3 and frameTicks 2.
        // A zero-tick last frame counts as finished as soon as it is reached.
        if ((ticks = GameEngine.spriteSet[spriteIndex].getTicks(animIndex, frameIndex)) != 0) {
            if (frameTicks != ticks - 1)
                return false;
        }
        return true;
    }

    /**
     * Set position directly
     */
    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Decrement counter
     */
    final void countdown() {
        // state[2] is the remaining lifetime; kind 3 starts it at 28, and each call removes one.
        if (kind == 0) return;
        state[2]--;
        if (state[2] <= 0) {
            // Only labels placed with state[5] == 0 change GameEngine.nextState, to 7, when they
            // expire.
            if (state[5] == 0) GameEngine.nextState = 7;
            kind = 0;
        }
    }

    /**
     * Paint the text label
     */
    final void paintLabel(Graphics g) {
        Effect r;
        int ci;

        // While the lifetime is between 18 and 11, even values skip drawing, so the label blinks
        // (hidden at 18, 16, 14 and 12) before countdown removes it.
        if (state[2] >= 11 && state[2] <= 18) {
            if (state[2] % 2 == 0)
                return;
        }

        // state[4] picks the sprite set entry used as the font; its colour variant is saved in ci
        // and restored after drawing, and textMode is set from state[3] and reset to 0 afterwards.
        r = GameEngine.spriteSet[state[4]];
        ci = r.colorIndex;

        Effect.textMode = (byte) state[3];

        r.setColorIndex(state[1]);
        r.beginText();
        try {
            // Wraps at 230 pixels, the same width the constructor tested against when choosing the
            // text mode.
            short[] wrapped = r.wrapText(labels[state[0]].getBytes("UTF-8"), 230);

            // Mode 0 draws bottom-centred at the fixed point 120, 310; other modes draw at the
            // actor, moved vertically by state[6] * state[2] * 2 pixels, e.g. state[6] = -1 and
            // lifetime 28 put it 56 pixels higher, closing in on posY as the lifetime falls.
            if (state[5] == 0)
                r.drawText(g, labels[state[0]].getBytes("UTF-8"), wrapped, 120, 310, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
            else
                r.drawText(g, labels[state[0]].getBytes("UTF-8"), wrapped, posX >> 8, (posY >> 8) + state[6] * state[2] * 2, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
        } catch (Exception ex) {
        }

        // Runs after the try block, so the font's colour and textMode are restored even when
        // encoding or drawing throws.
        r.setColorIndex(ci);
        Effect.textMode = 0;
    }

    /**
     * Per-tick update: slow down at stage 18, then scroll vertically
     */
    final void tick() {
        // On stage 18 the speed in state[8] and the value in state[7] shrink to three quarters
        // each call, e.g. 1000, 750, 562, 421, and snap to 0 once below 128 or within 64 of zero.
        if (GameEngine.stage == 18) {
            state[8] = state[8] * 3 / 4;
            if (state[8] < 128) state[8] = 0;

            state[7] = state[7] * 3 / 4;
            if (Math.abs(state[7]) < 64) state[7] = 0;
        }
        advance();
        // Vertical movement happens only while vehicle 0 exists, its flag bit 5 is clear and
        // phaseFlag is set; state[9] == 0 moves up, any other value moves down.
        if (GameEngine.vehicles[0] != null && (GameEngine.vehicles[0].flags & (1 << 5)) == 0 && GameEngine.phaseFlag) {
            if (state[9] == 0)
                posY -= GameEngine.scaleDelta(state[8]);
            else
                posY += GameEngine.scaleDelta(state[8]);
        }
    }

    /**
     * Paint based on vehicle kind
     */
    final void paintByKind(Graphics g) {
        // Type 51 draws just its sprite, and types above 51 draw frame 0 of the sprite set chosen
        // in state[2] by the constructor.
        if (state[0] == 51) {
            paint(g);
            return;
        }

        if (state[0] > 51) {
            GameEngine.spriteSet[state[2]].drawIndex(g, 0, posX >> 8, posY >> 8, 0);
            return;
        }

        // The remaining types fill a box state[5] pixels wide and state[6] tall, centred on posX,
        // whose colour comes from colorTable; the alpha cycles FF, BF, 7F, 3F, 7F, BF as
        // frameIndex runs 0 to 5, so frameIndex must stay below 6 here.
        g.setColor(colorTable[colorIndex][frameIndex]);
        g.fillRect((posX >> 8) - (state[5] >> 1), posY >> 8, state[5], state[6]);

        paint(g);
        // After the sprite, frame state[0] - 1 of sprite set 15 is drawn on top, raised by
        // state[4] pixels.
        GameEngine.spriteSet[15].drawIndex(g, state[0] - 1, posX >> 8, (posY >> 8) - state[4], 0);
    }

    /**
     * Two-dimensional overlap test using half-width
     */
    public final boolean intersects(Vehicle v) {
        // The actor's span is centred on posX with half of state[5] pixels each side (state[5] <<
        // 8 converts to fixed point, >> 1 halves); the overlap is the larger left edge against the
        // smaller right edge.
        int i = Math.max(posX - ((state[5] << 8) >> 1), v.getLeft());
        int j = Math.min(posX + ((state[5] << 8) >> 1), v.getRight());

        if (i > j) return false;

        // Vertically the actor runs from posY down state[6] pixels; spans that only touch still
        // count as overlapping.
        i = posY < v.getY() ? v.getY() : posY;
        j = posY + (state[6] << 8) < v.getBottomY() ? posY + (state[6] << 8) : v.getBottomY();

        if (i > j) return false;

        return true;
    }

    /**
     * Move the projectile and resolve what it hits
     */
    final void updateAi() {
        // Work happens only while posY is 49 pixels or more (49 << 8 = 12544); above that only the
        // state[9] == 10 case below applies.
        if (posY >= (49 << 8)) {
            // Sets a 4 by 4 pixel box (1024 = 4 << 8); type 2 overwrites it from the animation
            // frame in updateHitbox.
            state[4] = 1024;

            state[5] = 1024;

            // Type 2 steers toward the player and takes its box from the current frame; type 0, or
            // an unlocked actor, rises by the scaled 2560 (10 pixels) and places its box 5 pixels
            // left of and 39 pixels above the actor. A locked type 1 keeps its previous box
            // origin.
            if (state[0] == 2) {
                updatePlayerMove();
                updateHitbox();
            } else if (state[0] == 0 || state[6] == -1) {
                posY -= GameEngine.scaleDelta((int) (0.5 * (20 << 8)));
                state[2] = posX - (5 << 8);
                state[3] = posY - (39 << 8);
            }

            // May set kind to 0, but the rest of the step still runs this call.
            stopIfBlocked(state[2], state[3]);

            // A zero-size probe tests only the box's top-left cell; rawTile is the row of that
            // corner on the 10-pixel grid (2560 fixed units).
            int i = findTileHit(state[2], state[3], 0, 0);

            int rawTile = state[3] / (10 << 8);

            // Type 1 never takes this path; type 2 repeats the tile test with its full box, and
            // then types other than 1 test units, cars and actors.
            if (i < 0 && state[0] != 1) {
                if (state[0] == 2)
                    i = findTileHit(state[2], state[3], state[4], state[5]);

                if (i < 0)
                    i = findHitTarget(state[2], state[3]);
            }

            // A type 0 hit damages the tile through hitTile and retires; a type 2 hit fires
            // triggerEvent at the box centre and retires; hits by other types change nothing here.
            if (i >= 0) {
                if (state[0] == 0) {
                    GameEngine.hitTile(i, null, -1, 1);
                    kind = 0;
                } else if (state[0] == 2) {
                    GameEngine.triggerEvent(state[2] + (state[4] / 2), state[3] + (state[5] / 2));
                    kind = 0;
                }
            }

            // An unlocked type 1 inside the map's row range asks scanTargets for two units and
            // locks onto them only when both were found.
            if (state[0] == 1 && rawTile < GameEngine.tileMap[0].length && state[6] == -1) {
                hitSprite = -1;
                hitFrame = -1;

                GameEngine.scanTargets(posX, rawTile);

                if (hitSprite >= 0 && hitFrame >= 0) {
                    state[6] = hitSprite;
                    state[7] = hitFrame;
                }
            }
        } else if (state[9] == 10) {
            // Leaving the play area while still on its first count, a type 2 actor fires its event
            // at its playfield position before retiring.
            if (state[0] == 2)
                GameEngine.triggerEvent(posX - (5 << 8), posY - (39 << 8));

            kind = 0;
        }

        // After locking, type 1 counts state[9] down from 10 once per call.
        if (state[0] == 1 && state[6] >= 0)
            state[9]--;

        // At 5 the timing between the two locked units is computed into state[8], or the actor
        // retires if either unit is gone; at 0 it retires. paintHud uses the same count to fade
        // the highlight.
        if (state[9] == 5 && kind != 0) {
            if (GameEngine.units[state[6]] != null && GameEngine.units[state[7]] != null)
                state[8] = GameEngine.calcTiming(state[6], state[7]);
            else
                kind = 0;
        } else if (state[9] == 0 && kind != 0) {
            kind = 0;
        }
    }

    /**
     * Steer toward the player vehicle
     */
    private void updatePlayerMove() {
        // Horizontal distance to vehicle 0 in fixed point, shifted by half the vehicle's width
        // (getWidth() << 7 is width << 8 halved) when either input bit group is held.
        int i = GameEngine.vehicles[0].posX - posX;

        if ((GameEngine.inputState & 0x404) != 0)
            i -= GameEngine.vehicles[0].getWidth() << 7;
        else if ((GameEngine.inputState & 0x1008) != 0)
            i += GameEngine.vehicles[0].getWidth() << 7;

        // Steering happens only while vehicle 0 has flag bit 13; otherwise the actor climbs
        // straight up by the scaled 1280 (5 pixels) with animation 3.
        if ((GameEngine.vehicles[0].flags & (1 << 13)) != 0) {
            // Beyond 36 pixels it moves sideways only (1280, animation 6 or 7); between 9 and 36
            // pixels it moves diagonally up by 640 on both axes (animation 4 or 5); within that
            // band it climbs straight up. A distance of exactly 9 pixels right climbs, while
            // exactly 9 pixels left goes diagonal.
            if (i > (36 << 8)) {
                posX += GameEngine.scaleDelta((int) (0.5 * 5 * 512));
                state[1] = 6;
            } else if (i > (9 << 8)) {
                posX += GameEngine.scaleDelta(640);
                posY -= GameEngine.scaleDelta(640);
                state[1] = 4;
            } else if (i <= -(9 << 8)) {
                if (i > -(36 << 8)) {
                    posX -= GameEngine.scaleDelta(640);
                    posY -= GameEngine.scaleDelta(640);
                    state[1] = 5;
                } else {
                    posX -= GameEngine.scaleDelta((int) (0.5 * 5 * 512));
                    state[1] = 7;
                }
            } else {
                posY -= GameEngine.scaleDelta((int) (0.5 * (5 << 9)));
                state[1] = 3;
            }
        } else {
            posY -= GameEngine.scaleDelta((int) (0.5 * (5 << 9)));
            state[1] = 3;
        }

        // Advancing before switching means a changed animation starts this frame at frame 0.
        advance();
        setAnimation((byte) state[1]);
    }

    /**
     * Update collision box from current animation frame
     */
    private void updateHitbox() {
        // The box origin starts 5 pixels left of and 39 pixels above the actor, the same playfield
        // offset used elsewhere in updateAi.
        state[2] = posX - (5 << 8);
        state[3] = posY - (39 << 8);
        // The first measurement's two values are added as the box origin; the second measurement
        // minus them gives the width and height, all shifted into fixed point.
        GameEngine.spriteSet[spriteIndex].measureFrame(GameEngine.measureCache, animIndex, frameIndex, 0, 0, -1, -1);
        int j = GameEngine.measureCache[0];
        int k = GameEngine.measureCache[1];
        state[2] += j << 8;
        state[3] += k << 8;
        GameEngine.spriteSet[spriteIndex].measureFrame(GameEngine.measureCache, animIndex, frameIndex, 1, 0, -1, -1);
        state[4] = (GameEngine.measureCache[0] - j) << 8;
        state[5] = (GameEngine.measureCache[1] - k) << 8;
    }

    /**
     * Stop falling if hit a blocked surface
     */
    private void stopIfBlocked(int x, int y) {
        // Without a block map nothing can block; otherwise the 5 and 39 pixel offset is added back
        // before asking blockedAt.
        if (GameEngine.blockMap == null) return;
        if (GameEngine.blockedAt(x + (5 << 8), y + (39 << 8), state[4], state[5]))
            kind = 0;
    }

    /**
     * Find the first tile hit by the piece
     */
    private int findTileHit(int x, int y, int w, int h) {
        // Cells are 10 pixels (2560 fixed units); e.g. x = 6400 and w = 1024 give column range 2
        // to 2.
        int i = x / (10 << 8);
        int j = (x + w) / (10 << 8);
        int k = y / (10 << 8);
        int l = (y + h) / (10 << 8);
        int i1;
        int j1;

        for (i1 = i; i1 <= j; i1++) {
            for (j1 = k; j1 <= l; j1++) {
                short s;

                // The first cell holding a non-negative tile wins; its value is returned and the
                // probe origin is written back into state[2] and state[3].
                if ((s = GameEngine.tileAt(i1, j1, GameEngine.tileMap)) >= 0) {
                    state[2] = x;
                    state[3] = y;
                    return s;
                }
            }
        }

        // After the main map, each extra tile layer is tested with the box shifted by that layer's
        // offsets in mapOffsets slots 13 and 14; -1 means nothing was hit.
        if (GameEngine.extraTiles == null) return -1;

        for (int k1 = 0; k1 < GameEngine.extraTiles.length; k1++) {
            int l1 = x - GameEngine.mapOffsets[k1][13];
            int i2 = y - GameEngine.mapOffsets[k1][14];
            int j2 = l1 / (10 << 8);
            int k2 = (l1 + w) / (10 << 8);
            int l2 = i2 / (10 << 8);
            int i3 = (i2 + h) / (10 << 8);

            for (int j3 = j2; j3 <= k2; j3++) {
                for (int l3 = l2; l3 <= i3; l3++) {
                    short s;

                    if ((s = GameEngine.tileAt(j3, l3, GameEngine.extraTiles[k1])) >= 0) {
                        state[2] = x;
                        state[3] = y;
                        return s;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Find the first unit hit by the piece
     */
    private int findHitTarget(int x, int y) {
        // Sources are tested in order: group target units, then cars, then actors; the first
        // overlap found is returned.
        if (GameEngine.groups != null) {
            for (int i = 0; i < GameEngine.groups.length; i++) {
                if (GameEngine.groups[i] == null || GameEngine.groups[i].targets == null)
                    continue;

                for (int j = 0; j < GameEngine.groups[i].targets.length; j++) {
                    if (GameEngine.groups[i].targets[j] < 0 || GameEngine.units[GameEngine.groups[i].targets[j]] == null)
                        continue;

                    int ti = GameEngine.groups[i].targets[j];
                    BattleUnit t = GameEngine.units[ti];

                    // A unit's rectangle starts at grid plus offset and spans its tile size times
                    // 2560; a hit pushes the unit with force 1024 and returns its index.
                    if (GameEngine.rectsOverlap(x, y, state[4], state[5], t.gridX + t.offsetX, t.gridY + t.offsetY, t.widthTiles * (10 << 8), t.heightTiles * (10 << 8))) {
                        t.applyForce(1024);

                        return ti;
                    }
                }
            }
        }

        for (int i = 0; i < GameEngine.carCount; i++) {
            Car car = GameEngine.cars[i];
            BattleUnit ti = GameEngine.units[car.targetIndex];

            // Cars use a rectangle centred on the car, so the box is moved by the 5 and 39 pixel
            // offset first; a type 0 projectile also steers the car toward itself.
            if (GameEngine.rectsOverlap((5 << 8) + x, (39 << 8) + y, state[4], state[5], car.posX - car.halfSize, car.posY - car.halfSize, ti.widthTiles * (10 << 8), ti.heightTiles * (10 << 8))) {
                if (state[0] == 0)
                    car.steerToward((5 << 8) + x, (39 << 8) + y, GameEngine.scaleDelta(1280));

                return car.targetIndex;
            }
        }

        for (int i = 0; i < GameEngine.actorCount; i++) {
            // Actors are tested against their state[1..4] region, and the value returned is that
            // actor's state[0].
            if (GameEngine.actors[i].overlapsRect(x, y, state[4], state[5]))
                return GameEngine.actors[i].state[0];
        }

        return -1;
    }

    /**
     * Paint according to state[0]
     */
    final void paintBackground(Graphics g) {
        if (state[0] == 0) {
            // Type 0 draws a three-frame cycle from sprite set 98, stepped by
            // GameEngine.globalTick, under frame 0 of sprite set 97.
            GameEngine.spriteSet[98].drawIndex(g, (GameEngine.globalTick + 1) % 3, posX >> 8, posY >> 8, 0);

            GameEngine.spriteSet[97].drawIndex(g, 0, posX >> 8, posY >> 8, 0);
        } else if (state[0] == 2) {
            // Type 2 spawns particles at its position, passing its current animation id from
            // state[1], before drawing itself.
            GameEngine.spawnParticles(posX, posY, state[1], 9, 24, 4, GameEngine.random(8));

            setPosition(posX, posY);

            paint(g);
        } else {
            paintHud(g);
        }
    }

    /**
     * Paint the highlight over the targeted units
     */
    private void paintHud(Graphics g) {
        // On the first count (10) the actor shows frame level + 4 of sprite set 92, where level is
        // vehicle 0's.
        if (state[9] == 10) {
            GameEngine.spriteSet[92].drawIndex(g, GameEngine.vehicles[0].level + 4, posX >> 8, posY >> 8, 0);
            return;
        }

        int i = 0xFFFFFF;
        // The alpha follows the countdown: 9 to 6 give 0x33, 0x66, 0x99, 0xDD as the two-unit
        // highlight fades in, 5 is fully opaque, and 4 to 1 fade out through 0xBB, 0x88, 0x44,
        // 0x11; other values keep alpha 0.
        switch (state[9]) {
            case 1:
                i = 0x11FFFFFF;
                break;

            case 2:
                i = 0x44FFFFFF;
                break;

            case 3:
                i = 0x88FFFFFF;
                break;

            case 4:
                i = 0xBBFFFFFF;
                break;

            case 5:
                i = 0xFFFFFFFF;
                break;

            case 6:
                i = 0xDDFFFFFF;
                break;

            case 7:
                i = 0x99FFFFFF;
                break;

            case 8:
                i = 0x66FFFFFF;
                break;

            case 9:
                i = 0x33FFFFFF;
                break;

            default:
                break;
        }

        g.setColor(i);

        // Above 5 both locked units are covered; grid values are multiplied by 10 and offset by 5
        // and 39 pixels to reach screen coordinates.
        if (state[9] > 5) {
            if (state[6] >= 0 && GameEngine.units[state[6]] != null)
                g.fillRect(GameEngine.units[state[6]].gridX * 10 + 5, GameEngine.units[state[6]].gridY * 10 + 39, GameEngine.units[state[6]].widthTiles * 10, GameEngine.units[state[6]].heightTiles * 10);

            if (state[7] >= 0 && GameEngine.units[state[7]] != null)
                g.fillRect(GameEngine.units[state[7]].gridX * 10 + 5, GameEngine.units[state[7]].gridY * 10 + 39, GameEngine.units[state[7]].widthTiles * 10, GameEngine.units[state[7]].heightTiles * 10);
        } else {
            // At 5 and below the unit index held in state[8] is repainted onto GameEngine.canvas
            // and then covered with the fading fill.
            if (state[9] > 0 && state[8] >= 0 && GameEngine.units[state[8]] != null) {
                GameEngine.units[state[8]].paint(GameEngine.canvas, GameEngine.units[state[8]].gridX * 10 + 5, GameEngine.units[state[8]].gridY * 10 + 39);

                g.fillRect(GameEngine.units[state[8]].gridX * 10 + 5, GameEngine.units[state[8]].gridY * 10 + 39, GameEngine.units[state[8]].widthTiles * 10, GameEngine.units[state[8]].heightTiles * 10);
            }
        }
    }

    /**
     * Frame update for this piece
     */
    final void updateFrame() {
        // Only region type 21 falls and collides; state[1..4] hold the region's x, y, width and
        // height in fixed point relative to the playfield, and state[7] accumulates fall.
        if (state[5] == 21) {
            // While the linked unit is still active and animation 2 plays, effect 61 is emitted at
            // the region centre and the region is moved to 321 pixels, ending this call early;
            // otherwise the unit is deactivated.
            if (GameEngine.units[state[0]].active) {
                if (animIndex == 2) {
                    GameEngine.emit((short) 61, 0, 0, (5 << 8) + state[1] + (state[3] >> 1), (39 << 8) + state[2] + (state[4] >> 1));

                    state[2] = 321 << 8;
                    return;
                }

                GameEngine.units[state[0]].active = false;
            }

            int i1 = 0;
            int j1 = 0;
            int k1 = 0;

            // Setting vehicle flag bit 5 makes this bump fire only once; tick also stops moving
            // actors while that bit is set.
            if ((GameEngine.vehicles[0].flags & (1 << 5)) == 0 && overlapsRegion(GameEngine.vehicles[0])) {
                GameEngine.vehicles[0].addFlag(1 << 5);

                GameEngine.handleBump();
                GameEngine.handleCollision();
            }

            // i and j are the two adjacent columns under the region and k is the row of its bottom
            // edge, each on the 10-pixel grid.
            int i = state[1] / (10 << 8);
            int j = state[1] / (10 << 8) + 1;
            int k = (state[2] + state[4]) / (10 << 8);

            if (j < GameEngine.tileMap.length && k < GameEngine.tileMap[0].length) {
                // Off the map's low edges, over two empty cells, or past the map's size (the else
                // branch below), the piece falls: animation 2, down by the scaled 1280, and
                // state[7] grows by 3.
                if (i < 0 || k < 0) {
                    setAnimation((byte) 2);
                    state[2] += GameEngine.scaleDelta((int) (0.5 * (5 << 9)));
                    state[7] += 3;
                } else if (GameEngine.tileMap[i][k] == -1 && GameEngine.tileMap[j][k] == -1) {
                    setAnimation((byte) 2);
                    state[2] += GameEngine.scaleDelta((int) (0.5 * (5 << 9)));
                    state[7] += 3;
                } else {
                    // On landing with accumulated fall, y snaps down to the grid (e.g. 13000
                    // becomes 12800), each occupied cell's unit is hit with power state[7] >> 1,
                    // and the units' levels read before the hits are summed.
                    if (state[7] > 0) {
                        state[2] = state[2] / (10 << 8) * (10 << 8);

                        if (GameEngine.tileMap[i][k] >= 0) {
                            i1 = GameEngine.units[GameEngine.tileMap[i][k]].level;
                            GameEngine.hitTile(GameEngine.tileMap[i][k], null, state[7] >> 1, 4);
                        }

                        if (GameEngine.tileMap[j][k] >= 0) {
                            i1 += GameEngine.units[GameEngine.tileMap[j][k]].level;
                            GameEngine.hitTile(GameEngine.tileMap[j][k], null, state[7] >> 1, 4);
                        }

                        if (i1 + j1 > 0)
                            setAnimation((byte) 0);

                        // The summed levels absorb fall energy: state[7] = 9 over two level-2
                        // units hits each with 4 and leaves 5; it never drops below 0.
                        state[7] -= i1 + j1;

                        if (state[7] < 0) state[7] = 0;
                    }
                }
            } else {
                setAnimation((byte) 2);
                state[2] += GameEngine.scaleDelta((int) (0.5 * (5 << 9)));
                state[7] += 3;
            }
        }

        // Once animation 0 has played out it switches to 1 without advancing that call; otherwise
        // the animation steps.
        if (isAnimationFinished() && animIndex == 0)
            setAnimation((byte) 1);
        else
            advance();

        // goalReached is set on every call made while animation 2 is current.
        if (animIndex == 2)
            GameEngine.goalReached = true;
    }

    /**
     * Check if the piece has reached the target area
     */
    final boolean isAtGoal() {
        // 54016 is 211 << 8, so the check is a region y of 211 pixels or more during phase 3.
        return GameEngine.gamePhase == 3 && state[2] >= 54016;
    }

    /**
     * Paint piece at the target position in screen coordinates
     */
    final void paintAt(Graphics g) {
        // A negative state[0] hides the piece; otherwise the region origin plus the 5 and 39 pixel
        // offset becomes the draw position.
        if (state[0] < 0) return;
        setPosition((5 << 8) + state[1], (39 << 8) + state[2]);
        paint(g);
    }

    /**
     * Check if vehicle overlaps the target region
     */
    private boolean overlapsRegion(Vehicle v) {
        // Vehicle bounds are moved into region coordinates by subtracting the playfield offset,
        // then the larger starts are compared with the smaller ends; touching edges count as
        // overlap.
        int i = state[1] < v.getLeft() - (5 << 8) ? v.getLeft() - (5 << 8) : state[1];
        int j = state[2] < v.getY() - (39 << 8) ? v.getY() - (39 << 8) : state[2];
        int k = state[1] + state[3] < v.getRight() - (5 << 8) ? state[1] + state[3] : v.getRight() - (5 << 8);
        int l = state[2] + state[4] < v.getBottomY() - (39 << 8) ? state[2] + state[4] : v.getBottomY() - (39 << 8);

        if (i > k) return false;

        return j <= l; // return true if overlapping
    }

    /**
     * Check if point is inside the region
     */
    public final boolean containsPoint(int x, int y) {
        // All four edges are inclusive.
        if (state[1] <= x && x <= state[1] + state[3] && state[2] <= y && y <= state[2] + state[4])
            return true;

        return false;
    }

    /**
     * Square-based overlap check
     */
    public final boolean overlapsSquare(int x, int y, int size) {
        // Intersects the region with a square of side size at x, y; edges that only touch count as
        // overlap.
        int i = state[1] < x ? x : state[1];
        int j = state[2] < y ? y : state[2];
        int k = state[1] + state[3] < x + size ? state[1] + state[3] : x + size;
        int l = state[2] + state[4] < y + size ? state[2] + state[4] : y + size;

        if (i > k) return false;

        return j <= l; // return true if overlapping
    }

    /**
     * Overlap check for two rectangles
     */
    public final boolean overlapsRect(int x, int y, int w, int h) {
        // Tests the vertical spans first and returns early on a gap; edges that only touch count.
        int i = state[2] < y ? y : state[2];
        int j = state[2] + state[4] < y + h ? state[2] + state[4] : y + h;

        if (i > j) return false;

        i = state[1] < x ? x : state[1];
        j = state[1] + state[3] < x + w ? state[1] + state[3] : x + w;

        return i <= j;
    }

    /**
     * Update the targets moved by this formation
     */
    final void refreshTargets() {
        // For kind 12: state[1], state[2] are the centre, state[3] a vertical step, state[6] a
        // turning speed, state[10] its percent decay per call, state[11] the radius direction, and
        // state[13], state[14] the radius limits.
        state[15] = 0;

        // Type 3 moves its members down by state[3]; outside mode 2 it also checks whether they
        // are ready to start.
        if (state[0] == 3) {
            if (GameEngine.mode == 2)
                shiftTargetsDown();
            else
                checkAllDone();
        } else {
            if (state[6] != 0 && (state[0] == 2 || state[0] == 4)) {
                boolean needReverseDirection = false;

                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] < 0 || GameEngine.units[targets[i]] == null)
                        continue;

                    if (state[11] != 0) {
                        // The radius changes by state[11] * state[6] * 64 per 1000 units of
                        // frameDelta; e.g. speed 10, direction 1 and frameDelta 50 add 32.
                        GameEngine.units[targets[i]].pendingX += (state[11] * state[6] << 6) * GameEngine.frameDelta / 1000;

                        // A radius clamped at either limit flips the direction after the loop, so
                        // members swing between the two radii.
                        if (GameEngine.units[targets[i]].pendingX < state[13]) {
                            GameEngine.units[targets[i]].pendingX = state[13];

                            needReverseDirection = true;
                        }

                        if (GameEngine.units[targets[i]].pendingX > state[14]) {
                            GameEngine.units[targets[i]].pendingX = state[14];

                            needReverseDirection = true;
                        }
                    }

                    // With speed 10 and frameDelta 50 the heading grows by 160 * 50 / 1000 = 8.
                    GameEngine.units[targets[i]].heading += (state[6] << 4) * GameEngine.frameDelta / 1000;

                    // Each member's centre is put pendingX away from the formation centre along
                    // its heading, with cosine and sine scaled down by 12 bits and y inverted,
                    // then half the unit's size is subtracted to get its top-left.
                    GameEngine.units[targets[i]].gridX = (state[1] + ((GameEngine.cosOf(GameEngine.units[targets[i]].heading) * GameEngine.units[targets[i]].pendingX) >> 12)) - (GameEngine.units[targets[i]].widthTiles * (10 << 8) >> 1);

                    GameEngine.units[targets[i]].gridY = state[2] - ((GameEngine.sinOf(GameEngine.units[targets[i]].heading) * GameEngine.units[targets[i]].pendingX) >> 12) - (GameEngine.units[targets[i]].heightTiles * (10 << 8) >> 1);
                }

                if (needReverseDirection) state[11] = -state[11];

                // Turning speed decays by state[10] percent per call: 100 at 10 percent gives 90,
                // then 81; integer division takes small values to 0.
                state[6] = state[6] * (100 - state[10]) / 100;
            }

            // Slots whose unit no longer exists are emptied so later loops skip them.
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] >= 0 && GameEngine.units[targets[i]] == null)
                    targets[i] = -1;
            }

            state[7] = 1;
            state[16] = isNearCenter();
        }
    }

    /**
     * Spread a push to the neighbouring targets
     */
    final void applyRecoil(int force, int targetIdx) {
        // If targetIdx occupies several slots, the last one is used.
        int i = -1;

        if (targets == null) return;

        for (int j = 0; j < targets.length; j++) {
            if (targets[j] == targetIdx)
                i = j;
        }

        if (i == -1) return;

        // Neighbours within four slots get added vertical velocity that halves with distance:
        // force 800 gives 600, 400, 200 and 100; the hit slot itself gets none, and slots beyond
        // either end are skipped.
        if (i - 4 >= 0 && targets[i - 4] >= 0 && GameEngine.units[targets[i - 4]] != null)
            GameEngine.units[targets[i - 4]].velocityY += force >> 3;

        if (i - 3 >= 0 && targets[i - 3] >= 0 && GameEngine.units[targets[i - 3]] != null)
            GameEngine.units[targets[i - 3]].velocityY += force >> 2;

        if (i - 2 >= 0 && targets[i - 2] >= 0 && GameEngine.units[targets[i - 2]] != null)
            GameEngine.units[targets[i - 2]].velocityY += force >> 1;

        if (i - 1 >= 0 && targets[i - 1] >= 0 && GameEngine.units[targets[i - 1]] != null)
            GameEngine.units[targets[i - 1]].velocityY += (force >> 2) * 3;

        if (i + 1 < targets.length && targets[i + 1] >= 0 && GameEngine.units[targets[i + 1]] != null)
            GameEngine.units[targets[i + 1]].velocityY += (force >> 2) * 3;

        if (i + 2 < targets.length && targets[i + 2] >= 0 && GameEngine.units[targets[i + 2]] != null)
            GameEngine.units[targets[i + 2]].velocityY += force >> 1;

        if (i + 3 < targets.length && targets[i + 3] >= 0 && GameEngine.units[targets[i + 3]] != null)
            GameEngine.units[targets[i + 3]].velocityY += force >> 2;

        if (i + 4 < targets.length && targets[i + 4] >= 0 && GameEngine.units[targets[i + 4]] != null)
            GameEngine.units[targets[i + 4]].velocityY += force >> 3;

        state[7] = 0;
    }

    /**
     * Spread target positions across the members
     */
    final void distributeOffsets(int total, int targetIdx) {
        // As in applyRecoil, the last slot holding targetIdx fixes i.
        int i = -1;

        if (targets == null) return;

        for (int j = 0; j < targets.length; j++) {
            if (targets[j] == targetIdx)
                i = j;
        }

        if (i == -1) return;

        // A single-slot formation divides by 1, so its only member gets offset 0.
        int j = total * i / Math.max(state[9] - 1, 1);

        // Member k gets j * k / (n - 1) with n = state[9]; total 100, n 5 and i 2 give j = 50 and
        // offsets 0, 12, 25, 37, 50.
        for (int k = 0; k < state[9]; k++) {
            if (targets == null) continue;

            if (targets[k] >= 0 && GameEngine.units[targets[k]] != null)
                GameEngine.units[targets[k]].targetX = j * k / Math.max(state[9] - 1, 1);
        }

        state[7] = 0;
    }

    /**
     * Check if the last member of the formation has reached its target offset
     */
    private int isNearCenter() {
        // Only type 0 reports; it returns 1 when the last live member is within 256 units (one
        // pixel) of its target offset, else 0, including when no member is live.
        if (state[0] != 0) return 0;
        if (targets == null) return 0;

        int i = -1;

        for (int j = 0; j < targets.length; j++) {
            if (targets[j] < 0 || GameEngine.units[targets[j]] == null)
                continue;

            i = targets[j];
        }

        if (i == -1) return 0;

        int j = GameEngine.units[i].targetX - GameEngine.units[i].offsetX;

        if (j < 0) j = -j;

        if (j < 256) return 1;

        return 0;
    }

    /**
     * Check whether no target slot is set
     */
    public final boolean hasNoTargets() {
        // A slot counts as set while its index is non-negative, even if the unit it names is gone.
        if (targets == null) return true;

        for (int i = 0; i < targets.length; i++) {
            if (targets[i] >= 0)
                return false;
        }

        return true;
    }

    /**
     * Shift all targets down by the formation's vertical delta
     */
    private void shiftTargetsDown() {
        // Slots whose unit vanished are emptied; live members move by state[3].
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] < 0) continue;
            if (GameEngine.units[targets[i]] == null)
                targets[i] = -1;
            else
                GameEngine.units[targets[i]].gridY += state[3];
        }
    }

    /**
     * Shift the targets down; start their timers once all are present and alike
     */
    private void checkAllDone() {
        // i means every slot is filled, j that every member is highlighted, k that none is.
        int i = 1;
        int j = 1;
        int k = 1;

        for (int l = 0; l < targets.length; l++) {
            // The first empty slot stops the loop, so members after it are not shifted on that
            // call.
            if (targets[l] < 0) {
                i = 0;
                break;
            }

            if (GameEngine.units[targets[l]] == null) {
                targets[l] = -1;
                i = 0;
            } else {
                GameEngine.units[targets[l]].gridY += state[3];

                if (GameEngine.units[targets[l]].highlighted)
                    k = 0;
                else
                    j = 0;
            }
        }

        // A mix of highlighted and plain members blocks the start.
        if (k == 0 && j == 0) i = 0;

        // Once all are present and alike, members whose delayTimer is negative get 1; members
        // already counting keep their value.
        if (i != 0) {
            for (int l = 0; l < targets.length; l++) {
                if (GameEngine.units[targets[l]].delayTimer < 0)
                    GameEngine.units[targets[l]].delayTimer = 1;
            }
        }
    }

    /**
     * Restore each target's offset from its saved value
     */
    public final void saveTargetPositions() {
        // Offsets are copied back from prevOffsetX and prevOffsetY for each live member, and
        // state[15] is cleared.
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] < 0 || GameEngine.units[targets[i]] == null)
                continue;

            GameEngine.units[targets[i]].offsetX = GameEngine.units[targets[i]].prevOffsetX;
            GameEngine.units[targets[i]].offsetY = GameEngine.units[targets[i]].prevOffsetY;
        }

        state[15] = 0;
    }

    /**
     * Create an actor of the given kind
     */
    GameActor(byte kind, int x, int y, int[] args, short sprIndex) {
        // Kind, position and sprite are stored first because setAnimation in the cases below reads
        // spriteIndex.
        this.kind = kind;
        posX = x;
        posY = y;
        spriteIndex = sprIndex;

        switch (this.kind) {
            // Kind 1 takes its animation from args[0] and colour from args[1]; a nonzero args[2]
            // keeps it alive after its animation ends.
            case 1:
                setAnimation((byte) args[0]);
                state = new int[1];
                state[0] = args[1];
                colorIndex = state[0];
                if (args[2] != 0) flags |= 1 << 16;
                break;

            case 2:
                // Kind 2: state[0] is the unit type, state[2] the sprite set to draw, state[5] and
                // state[6] that set's frame size, state[8] the speed of 512 and state[9] the
                // vertical direction used by tick.
                state = new int[10];
                state[0] = args[0];
                state[1] = 0;
                state[2] = 17;
                state[8] = 2 << 8;
                state[9] = args[1];
                state[3] = 0;
                state[4] = 0;
                if (state[0] == 51) {
                    state[2] = 18;
                } else if (state[0] > 51) {
                    // Types above 51 use sprite set 22 + (type - 52), so type 53 uses set 23;
                    // types below 51 take their colour from column 0 of their unitTable row.
                    state[2] = 22 + args[0] - 51 - 1;
                } else {
                    colorIndex = GameEngine.unitTable[state[0] - 1][0];
                }
                setAnimation((byte) 0);
                flags |= 1 << 16;

                state[5] = GameEngine.spriteSet[state[2]].frameWidth(state[1]);
                state[6] = GameEngine.spriteSet[state[2]].frameHeight(state[1]);

                // Keeps the whole box between x = 5 and 235 pixels; state[5] << 7 is half the
                // width in fixed point, so a 20-pixel box at 8 pixels moves to 15.
                if (posX - (state[5] << 7) < (5 << 8))
                    posX = (5 << 8) + (state[5] << 7);

                if (posX + (state[5] << 7) > (235 << 8))
                    posX = (235 << 8) - (state[5] << 7);

                // The same rectangle goes to spawnSprite with code 2, plus 3 and 4 for colour
                // variant 1 and 20 + type when column 1 of the unitTable row is nonzero; type 51
                // uses 19 and higher types 53.
                if (state[0] < 51) {
                    GameEngine.spawnSprite((posX >> 8) - (state[5] >> 1), posY >> 8, state[5], state[6], 2, this);

                    if (colorIndex == 1) {
                        GameEngine.spawnSprite((posX >> 8) - (state[5] >> 1), posY >> 8, state[5], state[6], 3, this);
                        GameEngine.spawnSprite((posX >> 8) - (state[5] >> 1), posY >> 8, state[5], state[6], 4, this);
                    }

                    if (GameEngine.unitTable[state[0] - 1][1] != 0)
                        GameEngine.spawnSprite((posX >> 8) - (state[5] >> 1), posY >> 8, state[5], state[6], 20 + state[0], this);
                } else if (state[0] == 51) {
                    GameEngine.spawnSprite((posX >> 8) - (state[5] >> 1), posY >> 8, state[5], state[6], 19, this);
                } else {
                    GameEngine.spawnSprite((posX >> 8) - (state[5] >> 1), posY >> 8, state[5], state[6], 53, this);
                }
                break;

            case 3:
                // Kind 3 is a text label: state[0] label id, state[1] colour, state[2] a lifetime
                // of 28 for countdown, state[4] the font sprite set, state[5] placement mode and
                // state[6] drift direction.
                state = new int[7];
                state[0] = args[0];
                state[1] = args[1];
                state[2] = 28;
                state[4] = 1;
                state[5] = args[2];
                state[6] = args[3];

                try {
                    // After each loadText the code reads Effect.maxWidth as the text's width; a
                    // swallowed exception leaves whatever width was there before.
                    GameEngine.spriteSet[state[4]].loadText(labels[state[0]].getBytes("UTF-8"));
                } catch (Exception e) {
                }

                state[3] = 0;

                // Text wider than 230 pixels is retried with text mode -1, stored in state[3] for
                // paintLabel; if still too wide the mode returns to 0, the font to set 1, and
                // colour 10 becomes 2.
                if (Effect.maxWidth > 230) {
                    state[3] = -1;

                    Effect.textMode = -1;
                    try {
                        GameEngine.spriteSet[state[4]].loadText(labels[state[0]].getBytes("UTF-8"));
                    } catch (Exception e) {
                    }
                    Effect.textMode = 0;

                    if (Effect.maxWidth > 230) {
                        state[3] = 0;
                        state[4] = 1;
                        try {
                            GameEngine.spriteSet[state[4]].loadText(labels[state[0]].getBytes("UTF-8"));
                        } catch (Exception e) {
                        }

                        if (state[1] == 10)
                            state[1] = 2;
                    }
                }

                // Text that is still too wide is centred at 120 pixels; otherwise it is pushed
                // inside 5 to 235 pixels, so width 100 at x = 30 moves to 55.
                if (Effect.maxWidth > 230) {
                    posX = 120 << 8;
                } else {
                    if ((posX >> 8) - (Effect.maxWidth / 2) < 5) {
                        posX = (5 + (Effect.maxWidth / 2)) << 8;
                    } else if ((posX >> 8) + (Effect.maxWidth / 2) > 235) {
                        posX = (235 - (Effect.maxWidth / 2)) << 8;
                    }
                }
                break;

            case 4:
                // Kind 4 is a projectile: state[1] -1 means no animation chosen, state[6..8] -1
                // mean no locked units, and state[9] starts the countdown at 10; type 2 draws with
                // sprite set 83.
                state = new int[10];
                state[0] = args[0];
                state[1] = -1;
                state[6] = -1;
                state[7] = -1;
                state[8] = -1;
                state[9] = 10;

                if (state[0] == 2) {
                    this.spriteIndex = 83;
                    setAnimation((byte) 3);
                }

                flags |= 1 << 16;
                break;

            case 6:
                // Kind 6 is a particle: state[0] is a lifetime of 750 plus 50 times
                // GameEngine.random(8), state[1] and state[2] its velocity and state[3] its colour
                // variant.
                state = new int[5];
                state[0] = 15 * 50 + GameEngine.random(8) * 50;
                state[1] = args[0];
                state[2] = args[1];
                state[3] = args[2];
                state[4] = 1 + GameEngine.random(args[3]);
                colorIndex = state[3];
                break;

            case 11:
                // Kind 11 is a region piece: state[0] the linked unit, state[1..4] x, y, width and
                // height, state[5] its type, with fall accumulator state[7] starting at 0.
                state = new int[8];
                state[0] = args[0];
                state[1] = args[1];
                state[2] = args[2];
                state[3] = args[3];
                state[4] = args[4];
                state[5] = args[5];
                state[6] = 0;
                state[7] = 0;
                setAnimation((byte) 1);
                flags |= 1 << 16;
                break;

            case 12:
                // Kind 12 is a formation; its centre is converted to fixed point, and state[9]
                // sets the number of target slots.
                state = new int[17];
                state[0] = args[0];
                state[1] = args[1] << 8;
                state[2] = args[2] << 8;
                state[3] = args[3];
                state[4] = args[4];

                // Types 2 and 4 convert state[5] from degrees to 4096 per turn (90 becomes 1024);
                // other types store it as pixels in fixed point.
                if (state[0] != 2 && state[0] != 4)
                    state[5] = args[5] << 8;
                else
                    state[5] = (args[5] << 12) / 360;

                state[8] = args[6];
                state[9] = args[7];
                state[10] = args[8];
                state[12] = args[9];
                state[13] = args[10];
                state[14] = args[11];
                state[7] = 1;

                targets = new int[state[9]];

                for (int i = 0; i < targets.length; i++)
                    targets[i] = -1;

                state[11] = 0;

                // The radius swings only when all three radii are positive and the minimum is
                // below the maximum; a start below the maximum moves outward (+1), otherwise
                // inward (-1).
                if (state[0] == 2 || state[0] == 4) {
                    if (state[12] > 0 && state[13] > 0 && state[14] > 0 && state[13] < state[14]) {
                        if (state[12] < state[14])
                            state[11] = 1;
                        else
                            state[11] = -1;
                    }
                }

                state[16] = 0;
                state[15] = 0;
                break;

            case 13:
                // Kind 13: state[0] is a fall speed of 1024, state[1] a hit count that
                // startFalling decrements, and state[2] the phase 0, 1 or 2.
                state = new int[3];
                state[0] = 4 << 8;
                state[1] = args[0];
                state[2] = 0;
                break;
        }
    }

    /**
     * Particle step: move by the decaying velocity, expire when the lifetime runs out
     */
    final void updateParticle() {
        // The move is the scaled velocity times 384 shifted by 8 bits; the same amount shifted by
        // 12 bits is taken off the velocity, so each call removes a sixteenth of the distance just
        // moved.
        posX += GameEngine.scaleDelta(state[1] * 384) >> 8;
        posY += GameEngine.scaleDelta(state[2] * 384) >> 8;
        state[1] -= GameEngine.scaleDelta(state[1] * 384) >> 12;
        state[2] -= GameEngine.scaleDelta(state[2] * 384) >> 12;
        // The lifetime drops by frameDelta and the particle retires at 0 or below.
        state[0] = (int) (state[0] - GameEngine.frameDelta);
        if (state[0] <= 0)
            kind = 0;
    }

    /**
     * Paint a particle in its color variant
     */
    final void paintParticle(Graphics g) {
        setPosition(posX, posY);
        // The animation steps while painting, and the colour variant is reapplied from state[3].
        advance();
        colorIndex = state[3];
        paint(g);
    }

    /**
     * Vehicle movement pattern: horizontal with optional Y lift
     */
    final void moveHorizontal(int dx, boolean lift) {
        // Phase 2 falls by the scaled state[0], animates and checks the bumpers, ignoring dx and
        // lift.
        if (state[2] == 2) {
            posY += GameEngine.scaleDelta(state[0]);

            advance();

            findFirstActorHit();
            return;
        }

        // Phase 1 plays its animation to the end and then returns to phase 0; phase 0 does not
        // animate here.
        if (state[2] == 1) {
            if (isAnimationFinished())
                state[2] = 0;
            else
                advance();
        }

        posX += dx;
        // Lift adds 2 pixels to posY on each call.
        if (lift) posY += 2 << 8;
    }

    /**
     * Paint through the hero actor or this one
     */
    final void paintSpecial(Graphics g) {
        // In phase 0 the shared hero actor is drawn at this position; a state[1] above 1 tints it
        // with variant state[1] - 1, and resetColor then restores the hero's colour from its own
        // state[0].
        if (state[2] == 0) {
            GameEngine.heroActor.setPosition(posX, posY);

            if (state[1] > 1)
                GameEngine.heroActor.colorIndex = state[1] - 1;

            GameEngine.heroActor.paint(g);
            GameEngine.heroActor.resetColor();
        } else {
            if (state[1] > 1)
                colorIndex = state[1] - 1;

            paint(g);
            colorIndex = 0;
        }
    }

    /**
     * Collision detection using box-based bounds
     */
    public final boolean overlapsBox(Vehicle v) {
        // The box is a fixed 20 by 10 pixels (5 << 10 and 5 << 9) with its top-left at the actor's
        // position.
        int i = Math.max(posX, v.getLeft());
        int j = Math.min(posX + (5 << 10), v.getRight());

        if (i > j) return false;

        i = posY < v.getY() ? v.getY() : posY;
        j = posY + (5 << 9) < v.getBottomY() ? posY + (5 << 9) : v.getBottomY();

        if (i > j) return false;

        return true;
    }

    /**
     * Flag a playfield edge once the actor moves past it
     */
    final void clampToBounds() {
        // Only sets flags and never moves the actor: left of 15 pixels sets edgeHit and
        // facingLeft, right of 205 pixels sets edgeHit and clears facingLeft. Falling actors are
        // ignored.
        if (state[2] != 2) {
            if (posX < (15 << 8)) {
                GameEngine.edgeHit = true;
                GameEngine.facingLeft = true;
            } else if (posX > (205 << 8)) {
                GameEngine.facingLeft = false;
                GameEngine.edgeHit = true;
            }
        }
    }

    /**
     * Check for a hit against the bumpers
     */
    private boolean findFirstActorHit() {
        for (int i = 0; i < GameEngine.bumperCount; i++) {
            Car car = GameEngine.bumpers[i];

            // Each bumper is a square of side scale centred on the car, tested against the same 20
            // by 10 pixel box; the first hit sets state[1] to -1.
            if (GameEngine.rectsOverlap(car.posX - car.halfSize, car.posY - car.halfSize, car.scale, car.scale, posX, posY, 5 << 10, 5 << 9)) {
                state[1] = -1;
                return true;
            }
        }

        return false;
    }

    /**
     * Switch the piece to falling state
     */
    final void startFalling() {
        // Each call restarts animation 3 in phase 1 and uses up one count; when the count reaches
        // 0 the actor enters phase 2 with animation 4, so a count of 3 falls on the third call.
        resetAnimation((byte) 3);
        state[2] = 1;
        state[1]--;

        if (state[1] <= 0) {
            state[2] = 2;
            setAnimation((byte) 4);
        }
    }

}
