/*
 * Actor is one general game object whose int[] state array holds different slots depending on
 * kind, and the constructor fills them in. The constructor sizes state for each kind, reads the
 * level tables in Game and queues messages, so Game.sprites and Game.levelRewards must already be
 * loaded. advance steps the sprite animation using Game.frameDelta, and paint draws the current
 * frame through Game.sprites. Every other method reads the state slots in its own layout: a text
 * label with a countdown, a moving bar, a probe that searches the tile grids, a falling block, a
 * chain of linked units, a drifting particle, and a unit that moves in steps. Positions are pixels
 * shifted left by 8, and the grid-space methods place their origin at pixel (5, 39), which is 1280
 * and 9984 in fixed point.
 */
package BLB2;

import javax.microedition.lcdui.Graphics;

final class Actor {

    /**
     * Chooses the constructor branch and the layout of state. Methods set it to 0 to retire the
     * actor, and tickTimer does nothing once it is 0.
     */
    byte kind;
    // Positions are fixed-point values with 8 fractional bits.
    int posX;
    int posY;
    /**
     * Slot meaning and length depend on kind: 1, 10, 7, 10, 5, 8, 17 or 3 entries. Kinds 5 and 7
     * to 10 leave it null.
     */
    int[] state;
    /**
     * Only kind 12 creates this, sized to state[9]. Each entry is an index into Game.enemies, and
     * -1 marks an empty slot.
     */
    int[] linkIds;
    byte animId;
    byte frameIndex;
    /**
     * A negative frameTimer stops advance from stepping frames and makes paint fall back to
     * drawAnim or drawPart.
     */
    byte frameTimer;
    /**
     * The low 4 bits are passed to the draw calls as the transform. Bit 65536 keeps the actor
     * alive after its animation finishes.
     */
    int flags;
    short spriteId;
    /**
     * Passed to setPalette before every draw. paintBody also uses it as the row of palette.
     */
    int subType = 0;
    /**
     * Collects elapsed time from Game.frameDelta; each time it goes past 50, frameTimer goes up by
     * one.
     */
    int frameTick = 0;

    /**
     * Text for kind 3 labels, chosen by state[0] and encoded as UTF-8 both for measuring and for
     * drawing.
     */
    static String[] labels;
    /**
     * Four rows of six colours. paintBody picks a row by subType and a column by frameIndex, so
     * those must stay below 4 and 6.
     */
    final static int[][] palette = {
        {-8795861, -1082537685, 2138687787, 1064945963, 2138687787, -1082537685}, 
        {-13373697, -1087115521, 2134109951, 1060368127, 2134109951, -1087115521}, 
        {-52429, -1073794253, 2147431219, 1073689395, 2147431219, -1073794253}, 
        {-491272, -1074233096, 2146992376, 1073250552, 2146992376, -1074233096}
    };
    /**
     * Scratch results for think: it sets both to -1, calls Game.selectBlockAt, and reads them back
     * only if both became non-negative.
     */
    static int foundX;
    static int foundY;

    /**
     * What params means depends on kind. The kind 2 and kind 3 branches may also change posX so
     * the object stays on screen.
     */
    Actor(byte kind, int posX, int posY, int[] params, short spriteId) {
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        this.spriteId = spriteId;
        int[] slots;
        int slot;
        switch (this.kind) {
            case 1:
                // params[0] is the starting animation, params[1] is the palette copied into
                // subType, and a nonzero params[2] makes the actor persistent.
                this.setAnim((byte) params[0]);
                this.state = new int[1];
                this.state[0] = params[1];
                this.subType = this.state[0];
                if (params[2] != 0) {
                    this.flags |= 65536;
                    return;
                }
                break;
            case 2:
                // Bar layout: [0] id, [1] sprite frame, [2] sprite set, [5] and [6] pixel width
                // and height, [8] speed of 512, [9] direction. updateMove and paintBody read these
                // slots.
                this.state = new int[10];
                this.state[0] = params[0];
                this.state[1] = 0;
                this.state[2] = 17;
                this.state[8] = 512;
                this.state[9] = params[1];
                this.state[3] = 0;
                this.state[4] = 0;
                // Id 51 uses sprite set 18. Ids above 51 use 22 + id - 52, so 52 gives 22 and 53
                // gives 23. Ids below 51 take subType from row id-1 of Game.levelRewards.
                if (this.state[0] == 51) {
                    this.state[2] = 18;
                } else if (this.state[0] > 51) {
                    this.state[2] = 22 + params[0] - 51 - 1;
                } else {
                    this.subType = Game.levelRewards[this.state[0] - 1][0];
                }

                this.setAnim((byte) 0);
                this.flags |= 65536;
                // Width and height come from frame state[1] of the chosen sprite set and are used
                // both for clamping and for the message rectangles.
                this.state[5] = Game.sprites[this.state[2]].frameWidth(this.state[1]);
                this.state[6] = Game.sprites[this.state[2]].frameHeight(this.state[1]);
                // state[5] << 7 is half the width in fixed point. The left edge is kept at or
                // right of pixel 5: a width of 40 gives 5120, so posX becomes at least 6400 (pixel
                // 25).
                if (this.posX - (this.state[5] << 7) < 1280) {
                    this.posX = 1280 + (this.state[5] << 7);
                }

                // The right edge is kept at or left of pixel 235 (60160).
                if (this.posX + (this.state[5] << 7) > 60160) {
                    this.posX = 60160 - (this.state[5] << 7);
                }

                if (this.state[0] < 51) {
                    // Every queued message uses the same rectangle, whose left pixel is the centre
                    // minus half the width. Ids below 51 send code 2, add codes 3 and 4 when
                    // subType is 1, and add 20+id when the reward column is nonzero. Id 51 sends
                    // 19, and higher ids send 53.
                    Game.queueMessage((this.posX >> 8) - (this.state[5] >> 1), this.posY >> 8, this.state[5], this.state[6], 2, this);
                    if (this.subType == 1) {
                        Game.queueMessage((this.posX >> 8) - (this.state[5] >> 1), this.posY >> 8, this.state[5], this.state[6], 3, this);
                        Game.queueMessage((this.posX >> 8) - (this.state[5] >> 1), this.posY >> 8, this.state[5], this.state[6], 4, this);
                    }

                    if (Game.levelRewards[this.state[0] - 1][1] != 0) {
                        Game.queueMessage((this.posX >> 8) - (this.state[5] >> 1), this.posY >> 8, this.state[5], this.state[6], 20 + this.state[0], this);
                    }
                } else if (this.state[0] == 51) {
                    Game.queueMessage((this.posX >> 8) - (this.state[5] >> 1), this.posY >> 8, this.state[5], this.state[6], 19, this);
                } else {
                    Game.queueMessage((this.posX >> 8) - (this.state[5] >> 1), this.posY >> 8, this.state[5], this.state[6], 53, this);
                }
                break;
            case 3:
                // Label layout: [0] label index, [1] palette, [2] countdown from 28, [3] text
                // style, [4] sprite set used as the font, [5] mode, [6] vertical drift factor.
                this.state = new int[7];
                this.state[0] = params[0];
                this.state[1] = params[1];
                this.state[2] = 28;
                this.state[4] = 1;
                this.state[5] = params[2];
                this.state[6] = params[3];

                try {
                    // The width is read afterwards from the static SpriteSet.textWidth. An
                    // encoding exception is ignored, so the width from the previous measurement
                    // would remain.
                    Game.sprites[this.state[4]].measureText(labels[this.state[0]].getBytes("UTF-8"));
                } catch (Exception ignored) {
                }

                this.state[3] = 0;
                // Too wide for the screen: retry with another text style, then fall back
                if (SpriteSet.textWidth > 230) {
                    this.state[3] = -1;
                    // The alternative style is set globally only for this measurement and reset to
                    // 0 straight after, so later text is drawn in the default style.
                    SpriteSet.textStyle = -1;

                    try {
                        Game.sprites[this.state[4]].measureText(labels[this.state[0]].getBytes("UTF-8"));
                    } catch (Exception ignored) {
                    }

                    SpriteSet.textStyle = 0;
                    // If both styles are too wide, the code goes back to style 0, and palette 10
                    // is replaced with palette 2.
                    if (SpriteSet.textWidth > 230) {
                        this.state[3] = 0;
                        this.state[4] = 1;

                        try {
                            Game.sprites[this.state[4]].measureText(labels[this.state[0]].getBytes("UTF-8"));
                        } catch (Exception ignored) {
                        }

                        if (this.state[1] == 10) {
                            this.state[1] = 2;
                        }
                    }
                }

                // Because + binds tighter than <<, 5 + w/2 << 8 means (5 + w/2) << 8. Text still
                // wider than 230 is centred on pixel 120 (30720). Otherwise it is moved inside
                // pixels 5 to 235: a width of 100 at pixel 30 gives 30 - 50 < 5, so posX becomes
                // 55 << 8.
                if (SpriteSet.textWidth > 230) {
                    this.posX = 30720;
                } else if ((this.posX >> 8) - SpriteSet.textWidth / 2 < 5) {
                    this.posX = 5 + SpriteSet.textWidth / 2 << 8;
                } else if ((this.posX >> 8) + SpriteSet.textWidth / 2 > 235) {
                    this.posX = 235 - SpriteSet.textWidth / 2 << 8;
                }
                break;
            case 4:
                // Probe layout read by think: [0] variant, [1] animation index, [2] to [5] hit
                // box, [6] and [7] a pair of enemy indices with -1 for none, [8] merge result, [9]
                // countdown starting at 10.
                this.state = new int[10];
                this.state[0] = params[0];
                this.state[1] = -1;
                this.state[6] = -1;
                this.state[7] = -1;
                this.state[8] = -1;
                this.state[9] = 10;
                if (this.state[0] == 2) {
                    this.spriteId = 83;
                    this.setAnim((byte) 3);
                }

                // Persistent, so advance never retires it; think clears kind instead.
                this.flags |= 65536;
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                break;
            case 6:
                // Particle layout read by applyDrag and paintFrame: [0] lifetime of 750 plus 50
                // times Game.randomInt(8), [1] and [2] velocity, [3] palette, [4] one plus a
                // random value bounded by params[3].
                this.state = new int[5];
                this.state[0] = 750 + Game.randomInt(8) * 50;
                this.state[1] = params[0];
                this.state[2] = params[1];
                this.state[3] = params[2];
                this.state[4] = 1 + Game.randomInt(params[3]);
                this.subType = this.state[3];
                break;
            case 11:
                // Block layout read by act and the overlap tests: [0] enemy index, [1] and [2]
                // grid-space x and y, [3] and [4] width and height, [5] mode, where only 21 runs
                // the fall logic, [7] fall speed.
                this.state = new int[8];
                this.state[0] = params[0];
                this.state[1] = params[1];
                this.state[2] = params[2];
                this.state[3] = params[3];
                this.state[4] = params[4];
                this.state[5] = params[5];
                this.state[6] = 0;
                this.state[7] = 0;
                this.setAnim((byte) 1);
                this.flags |= 65536;
                break;
            case 12:
                // Chain layout: [0] type, [1] and [2] centre converted from pixels to fixed point,
                // [3] vertical shift per turn, [9] link count, [10] damping percent, [12] to [14]
                // radius values, [11] radius direction, [7] and [15] flags, [16] readiness.
                this.state = new int[17];
                this.state[0] = params[0];
                this.state[1] = params[1] << 8;
                this.state[2] = params[2] << 8;
                this.state[3] = params[3];
                this.state[4] = params[4];
                if (this.state[0] == 2 || this.state[0] == 4) {
                    // For types 2 and 4, degrees become 4096 steps per turn: params[5] = 90 gives
                    // (90 << 12) / 360 = 1024, a quarter turn. Other types just shift into fixed
                    // point.
                    this.state[5] = (params[5] << 12) / 360;
                } else {
                    this.state[5] = params[5] << 8;
                }

                this.state[8] = params[6];
                this.state[9] = params[7];
                this.state[10] = params[8];
                this.state[12] = params[9];
                this.state[13] = params[10];
                this.state[14] = params[11];
                this.state[7] = 1;
                // Every slot starts empty. Units are attached by code outside the constructor, and
                // prepareTurn clears slots whose unit has gone.
                this.linkIds = new int[this.state[9]];

                for (int link = 0; link < this.linkIds.length; ++link) {
                    this.linkIds[link] = -1;
                }

                this.state[11] = 0;
                // Only a valid range, with all three values positive and [13] below [14], starts
                // the radius moving. For example 30, 20, 50 gives 1, meaning it grows toward the
                // maximum; a start at or above the maximum gives -1.
                if ((this.state[0] == 2 || this.state[0] == 4) && this.state[12] > 0 && this.state[13] > 0 && this.state[14] > 0 && this.state[13] < this.state[14]) {
                    if (this.state[12] < this.state[14]) {
                        this.state[11] = 1;
                    } else {
                        this.state[11] = -1;
                    }
                }

                this.state[16] = 0;
                // Writes state[15] = 0 through the alias, the same as a direct assignment.
                slots = this.state;
                slot = 15;
                slots[slot] = 0;
                break;
            case 13:
                // Layout read by moveStep, retreat and paintWithCamera: [0] fall speed of 1024,
                // [1] counter and palette, [2] phase, where 0 is moving, 1 is waiting and 2 is
                // falling.
                this.state = new int[3];
                this.state[0] = 1024;
                this.state[1] = params[0];
                slots = this.state;
                slot = 2;
                slots[slot] = 0;
        }

    }

    /**
     * Retires the actor when its animation has finished and the persistent bit is clear. An actor
     * with no sprite counts as finished at once.
     */
    final void advance() {
        if (this.isAnimDone() && (this.flags & 65536) == 0) {
            this.kind = 0;
        } else if (this.spriteId >= 0) {
            if (this.frameTimer >= 0) {
                int duration;
                // A duration of 0 holds the current frame for ever. Only one timer step is added
                // per call: a delta of 120 raises frameTick to 120, reduces it to 20 and adds 1.
                if ((duration = Game.sprites[this.spriteId].frameDuration(this.animId, this.frameIndex)) != 0) {
                    this.frameTick = (int) (this.frameTick + Game.frameDelta);
                    if (this.frameTick > 50) {
                        this.frameTick %= 50;
                        ++this.frameTimer;
                    }

                    // When the timer reaches the frame's duration, the next frame starts, wrapping
                    // to frame 0 after the last one, so an animation loops unless advance retires
                    // the actor.
                    if (duration <= this.frameTimer) {
                        this.frameTimer = 0;
                        ++this.frameIndex;
                        if (this.frameIndex >= Game.sprites[this.spriteId].frameCount(this.animId)) {
                            this.frameIndex = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * The palette is set on the shared sprite set before every draw, because other actors drawing
     * with the same set may have changed it.
     */
    final void paint(Graphics g) {
        if (this.spriteId >= 0) {
            int transform = this.flags & 15;
            Game.sprites[this.spriteId].setPalette(this.subType);
            if (this.frameTimer >= 0) {
                Game.sprites[this.spriteId].drawFrame(g, this.animId, this.frameIndex, this.posX >> 8, this.posY >> 8, transform);
            } else if (this.animId >= 0) {
                Game.sprites[this.spriteId].drawAnim(g, this.animId, this.posX >> 8, this.posY >> 8, transform);
            } else if (this.frameIndex >= 0) {
                Game.sprites[this.spriteId].drawPart(g, this.frameIndex, this.posX >> 8, this.posY >> 8, transform);
            }

        }
    }

    /**
     * Requests that are out of range, or for the animation already playing, are ignored, so
     * calling this every tick does not restart the animation.
     */
    final void setAnim(byte anim) {
        if (anim >= 0 && this.spriteId >= 0 && Game.sprites[this.spriteId].sequenceFrames != null && anim < Game.sprites[this.spriteId].sequenceFrames.length) {
            if (anim != this.animId) {
                this.animId = anim;
                this.frameIndex = 0;
                this.frameTimer = 0;
                this.frameTick = 0;
            }

        }
    }

    /**
     * Restarts the animation even when it is already playing. Unlike setAnim, it leaves frameTick
     * as it is.
     */
    final void setAnimForce(byte anim) {
        if (anim >= 0 && this.spriteId >= 0 && Game.sprites[this.spriteId].sequenceFrames != null && anim < Game.sprites[this.spriteId].sequenceFrames.length) {
            this.animId = anim;
            this.frameIndex = 0;
            this.frameTimer = 0;
        }
    }

    /**
     * Used on Game.sharedActor after it has been drawn with a temporary palette, putting subType
     * back to its own state[0].
     */
    private void loadSubType() {
        this.subType = this.state[0];
    }

    /**
     * True on the last frame when the frame either holds for ever (duration 0) or has reached its
     * final timer step (duration - 1).
     */
    final boolean isAnimDone() {
        if (this.spriteId >= 0 && this.spriteId <= Game.sprites.length) {
            if (this.frameIndex != Game.sprites[this.spriteId].frameCount(this.animId) - 1) {
                return false;
            } else {
                int duration;
                return (duration = Game.sprites[this.spriteId].frameDuration(this.animId, this.frameIndex)) == 0 || this.frameTimer == duration - 1;
            }
        } else {
            return true;
        }
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Counts the label down once per call. At 0 the label retires, and mode 0 labels also set
     * Game.pendingState to 7.
     */
    final void tickTimer() {
        if (this.kind != 0) {
            this.state[2]--;
            if (this.state[2] <= 0) {
                if (this.state[5] == 0) {
                    Game.pendingState = 7;
                }

                this.kind = 0;
            }

        }
    }

    final void paintLabel(Graphics g) {
        // Blink during the last frames of the timer
        if (this.state[2] < 11 || this.state[2] > 18 || this.state[2] % 2 != 0) {
            SpriteSet font;
            // The font's active palette and the global text style are saved here and restored
            // after drawing, so this label's settings do not leak into other text.
            int previousPalette = (font = Game.sprites[this.state[4]]).activePalette;
            SpriteSet.textStyle = (byte) this.state[3];
            font.setPalette(this.state[1]);
            font.reset();

            try {
                short[] lines = font.wrapText(labels[this.state[0]].getBytes("UTF-8"), 230);
                if (this.state[5] == 0) {
                    // Mode 0 labels stay at pixel (120, 310). Other modes drift toward their
                    // position as the countdown falls: a drift of 1 with 28 left puts the text 56
                    // pixels below.
                    font.drawText(g, labels[this.state[0]].getBytes("UTF-8"), lines, 120, 310, 0, -1, 33);
                } else {
                    font.drawText(g, labels[this.state[0]].getBytes("UTF-8"), lines, this.posX >> 8, (this.posY >> 8) + this.state[6] * this.state[2] * 2, 0, -1, 33);
                }
            } catch (Exception ignored) {
            }

            font.setPalette(previousPalette);
            SpriteSet.textStyle = 0;
        }
    }

    /**
     * The [7] and [8] slots are only damped on screen 18: 512 becomes 384, 288, 216, 162, 121, and
     * then 0 because it is under 128.
     */
    final void updateMove() {
        if (Game.screenId == 18) {
            this.state[8] = this.state[8] * 3 / 4;
            if (this.state[8] < 128) {
                this.state[8] = 0;
            }

            this.state[7] = this.state[7] * 3 / 4;
            if (Math.abs(this.state[7]) < 64) {
                this.state[7] = 0;
            }
        }

        this.advance();
        // The bar only moves while player 0 exists, has flag 32 clear, and the level is cleared.
        // Direction 0 moves it up, anything else moves it down.
        if (Game.players[0] != null && (Game.players[0].flags & 32) == 0 && Game.levelCleared) {
            if (this.state[9] == 0) {
                this.posY -= Game.scaleByRate(this.state[8]);
            } else {
                this.posY += Game.scaleByRate(this.state[8]);
            }
        }

    }

    /**
     * Id 51 draws only its sprite, and higher ids draw part 0 of their sprite set. Lower ids fill
     * a coloured box, draw the sprite, then draw icon id-1 from set 15 raised by state[4] pixels.
     */
    final void paintBody(Graphics g) {
        if (this.state[0] == 51) {
            this.paint(g);
        } else {
            if (this.state[0] > 51) {
                Game.sprites[this.state[2]].drawPart(g, 0, this.posX >> 8, this.posY >> 8, 0);
            } else {
                g.setColor(palette[this.subType][this.frameIndex]);
                g.fillRect((this.posX >> 8) - (this.state[5] >> 1), this.posY >> 8, this.state[5], this.state[6]);
                this.paint(g);
                Game.sprites[15].drawPart(g, this.state[0] - 1, this.posX >> 8, (this.posY >> 8) - this.state[4], 0);
            }

        }
    }

    /**
     * Horizontally the bar spans its centre plus or minus width * 128, and vertically it runs from
     * posY down by its height. Edges that only touch still count as overlapping.
     */
    public final boolean overlapsBounds(Car car) {
        if (Math.max(this.posX - (this.state[5] << 8 >> 1), car.getLeftX()) > Math.min(this.posX + (this.state[5] << 8 >> 1), car.getRightX())) {
            return false;
        } else {
            int top = this.posY < car.getGroundY() ? car.getGroundY() : this.posY;
            if ((this.posY + (this.state[6] << 8) < car.bottomY() ? this.posY + (this.state[6] << 8) : car.bottomY()) < top) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Everything except the final countdown only runs at or below pixel 49 (12544). The hit box
     * defaults to 4 pixels (1024) before variant 2 recomputes it from its frame.
     */
    final void think() {
        if (this.posY >= 12544) {
            this.state[4] = 1024;
            this.state[5] = 1024;
            if (this.state[0] == 2) {
                this.steerPlayer();
                this.computeBounds();
            } else if (this.state[0] == 0 || this.state[6] == -1) {
                // Variant 0, and probes without a pair, rise every tick, and their box corner is
                // moved into grid space by subtracting the (5, 39) origin.
                this.posY -= Game.scaleByRate(2560);
                this.state[2] = this.posX - 1280;
                this.state[3] = this.posY - 9984;
            }

            this.clampToWall(this.state[2], this.state[3]);
            // The first search tests a single point. Only variant 2 retries with its full box, and
            // only variants other than 1 go on to search the units.
            int hit = this.findTileHit(this.state[2], this.state[3], 0, 0);
            int row = this.state[3] / 2560;
            if (hit < 0 && this.state[0] != 1) {
                if (this.state[0] == 2) {
                    hit = this.findTileHit(this.state[2], this.state[3], this.state[4], this.state[5]);
                }

                if (hit < 0) {
                    hit = this.findHitTarget(this.state[2], this.state[3]);
                }
            }

            // On a hit, variant 0 damages the target and retires, and variant 2 centres the camera
            // on its box and retires. Variant 1 keeps running.
            if (hit >= 0) {
                if (this.state[0] == 0) {
                    Game.hitEntity(hit, null, -1, 1);
                    this.kind = 0;
                } else if (this.state[0] == 2) {
                    Game.updateCamera(this.state[2] + this.state[4] / 2, this.state[3] + this.state[5] / 2);
                    this.kind = 0;
                }
            }

            // Variant 1 picks a pair of blocks only once, while [6] is still -1 and the row is
            // inside the map.
            if (this.state[0] == 1 && row < Game.entityMap[0].length && this.state[6] == -1) {
                foundX = -1;
                foundY = -1;
                Game.selectBlockAt(this.posX, row);
                if (foundX >= 0 && foundY >= 0) {
                    this.state[6] = foundX;
                    this.state[7] = foundY;
                }
            }
        } else if (this.state[9] == 10) {
            if (this.state[0] == 2) {
                Game.updateCamera(this.posX - 1280, this.posY - 9984);
            }

            this.kind = 0;
        }

        // Once variant 1 has a pair, its countdown falls each tick. At 5 the pair is merged if
        // both still exist, otherwise the probe retires; at 0 it retires.
        if (this.state[0] == 1 && this.state[6] >= 0) {
            this.state[9]--;
        }

        if (this.state[9] != 5 || this.kind == 0) {
            if (this.state[9] == 0 && this.kind != 0) {
                this.kind = 0;
            }
        } else if (Game.enemies[this.state[6]] != null && Game.enemies[this.state[7]] != null) {
            this.state[8] = Game.mergeBlocks(this.state[6], this.state[7]);
        } else {
            this.kind = 0;
        }

    }

    /**
     * Aims at player 0's x, moved by half the car's width depending on the held keys. Without
     * FLAG_SPEED the probe always goes straight up.
     */
    private void steerPlayer() {
        int offset = Game.players[0].posX - this.posX;
        if ((Game.keyState & 1028) != 0) {
            offset -= Game.players[0].getWidth() << 7;
        } else if ((Game.keyState & 4104) != 0) {
            offset += Game.players[0].getWidth() << 7;
        }

        if ((Game.players[0].flags & Car.FLAG_SPEED) != 0) {
            // Beyond 36 pixels (9216) it moves sideways, and beyond 9 pixels (2304) it moves
            // diagonally up. An offset of 5000 therefore moves right and up with animation 4.
            if (offset > 9216) {
                this.posX += Game.scaleByRate(1280);
                this.state[1] = 6;
                this.advance();
                this.setAnim((byte) this.state[1]);
                return;
            }

            if (offset > 2304) {
                this.posX += Game.scaleByRate(640);
                this.posY -= Game.scaleByRate(640);
                this.state[1] = 4;
                this.advance();
                this.setAnim((byte) this.state[1]);
                return;
            }

            if (offset <= -2304) {
                if (offset > -9216) {
                    this.posX -= Game.scaleByRate(640);
                    this.posY -= Game.scaleByRate(640);
                    this.state[1] = 5;
                    this.advance();
                    this.setAnim((byte) this.state[1]);
                    return;
                }

                this.posX -= Game.scaleByRate(1280);
                this.state[1] = 7;
                this.advance();
                this.setAnim((byte) this.state[1]);
                return;
            }
        }

        // This is the fallback when the player has no speed flag or the offset is within 9 pixels
        // either side: straight up with animation 3.
        this.posY -= Game.scaleByRate(1280);
        this.state[1] = 3;
        this.advance();
        this.setAnim((byte) this.state[1]);
    }

    /**
     * Takes two corners of the current frame with getFrameRect, using corner argument 0 and then
     * 1, and stores them in SpriteSet.bounds. The first becomes the grid-space origin of the box
     * and the difference becomes its size; b - left << 8 is (b - left) << 8.
     */
    private void computeBounds() {
        this.state[2] = this.posX - 1280;
        this.state[3] = this.posY - 9984;
        Game.sprites[this.spriteId].getFrameRect(SpriteSet.bounds, this.animId, this.frameIndex, 0, 0, -1, -1);
        int left = SpriteSet.bounds[0];
        int top = SpriteSet.bounds[1];
        this.state[2] += left << 8;
        this.state[3] += top << 8;
        Game.sprites[this.spriteId].getFrameRect(SpriteSet.bounds, this.animId, this.frameIndex, 1, 0, -1, -1);
        this.state[4] = SpriteSet.bounds[0] - left << 8;
        this.state[5] = SpriteSet.bounds[1] - top << 8;
    }

    /**
     * Adds the grid origin back before asking Game.checkHit, and retires the probe when that call
     * reports a hit.
     */
    private void clampToWall(int x, int y) {
        if (Game.grid != null && Game.checkHit(x + 1280, y + 9984, this.state[4], this.state[5])) {
            this.kind = 0;
        }

    }

    /**
     * Cells are 10 pixels (2560). The search covers every cell from the first to the last column
     * and row inclusive, so a box of size 0 tests exactly one cell; x = 5000 is column 1. The
     * first non-negative tile wins and the searched corner is stored in [2] and [3].
     */
    private int findTileHit(int x, int y, int width, int height) {
        int firstColumn = x / 2560;
        int lastColumn = (x + width) / 2560;
        int firstRow = y / 2560;
        int lastRow = (y + height) / 2560;

        for (int column = firstColumn; column <= lastColumn; ++column) {
            for (int row = firstRow; row <= lastRow; ++row) {
                short tile;
                if ((tile = Game.tileAt(column, row, Game.entityMap)) >= 0) {
                    this.state[2] = x;
                    this.state[3] = y;
                    return tile;
                }
            }
        }

        if (Game.shapeNormals != null) {
            for (int grid = 0; grid < Game.shapeNormals.length; ++grid) {
                // Extra grids are offset by columns 13 and 14 of layerOffsets.
                int localX = x - Game.layerOffsets[grid][13];
                int localY = y - Game.layerOffsets[grid][14];
                int gridFirstColumn = localX / 2560;
                int gridLastColumn = (localX + width) / 2560;
                int gridFirstRow = localY / 2560;
                int gridLastRow = (localY + height) / 2560;

                for (int column = gridFirstColumn; column <= gridLastColumn; ++column) {
                    for (int row = gridFirstRow; row <= gridLastRow; ++row) {
                        short tile;
                        if ((tile = Game.tileAt(column, row, Game.shapeNormals[grid])) >= 0) {
                            this.state[2] = x;
                            this.state[3] = y;
                            return tile;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Searches three sources in a fixed order and returns the first match: units linked in
     * Game.groups, which also receive an impulse of 1024; moving effects, compared in screen space
     * and steered toward the probe by variant 0; then other actors, whose state[0] is returned.
     */
    private int findHitTarget(int x, int y) {
        if (Game.groups != null) {
            for (int chain = 0; chain < Game.groups.length; ++chain) {
                if (Game.groups[chain] != null && Game.groups[chain].linkIds != null) {
                    for (int link = 0; link < Game.groups[chain].linkIds.length; ++link) {
                        if (Game.groups[chain].linkIds[link] >= 0 && Game.enemies[Game.groups[chain].linkIds[link]] != null) {
                            int unit = Game.groups[chain].linkIds[link];
                            if (Game.rectsOverlap(x, y, this.state[4], this.state[5], Game.enemies[unit].cellX + Game.enemies[unit].offsetX, Game.enemies[unit].cellY + Game.enemies[unit].offsetY, Game.enemies[unit].cellWidth * 2560, Game.enemies[unit].cellHeight * 2560)) {
                                Game.enemies[unit].applyImpulse(1024);
                                return unit;
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < Game.effectCount; ++i) {
            Vehicle mover = Game.effects[i];
            Unit body = Game.enemies[mover.unitIndex];
            if (Game.rectsOverlap(1280 + x, 9984 + y, this.state[4], this.state[5], mover.posX - mover.halfSize, mover.posY - mover.halfSize, body.cellWidth * 2560, body.cellHeight * 2560)) {
                if (this.state[0] == 0) {
                    mover.steerToward(1280 + x, 9984 + y, Game.scaleByRate(1280));
                }

                return mover.unitIndex;
            }
        }

        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].overlapsBox(x, y, this.state[4], this.state[5])) {
                return Game.actors[i].state[0];
            }
        }

        return -1;
    }

    /**
     * Variant 0 draws two parts, the first cycling every tick through Game.tick % 3. Variant 2
     * spawns shots and paints itself. Other variants draw the countdown overlay.
     */
    final void paintShadow(Graphics g) {
        if (this.state[0] == 0) {
            Game.sprites[98].drawPart(g, (Game.tick + 1) % 3, this.posX >> 8, this.posY >> 8, 0);
            Game.sprites[97].drawPart(g, 0, this.posX >> 8, this.posY >> 8, 0);
        } else if (this.state[0] == 2) {
            Game.spawnShots(this.posX, this.posY, this.state[1], 9, 24, 4, Game.randomInt(8));
            this.setPosition(this.posX, this.posY);
            this.paint(g);
        } else {
            this.paintHealthBar(g);
        }

    }

    /**
     * A countdown of 10 shows a part chosen by the player's variant. Otherwise a colour picked by
     * the countdown tints enemy cells, scaled to 10 pixels from origin (5, 39): both paired
     * enemies while it is above 5, and the merged enemy in [8] at 5 and below.
     */
    private void paintHealthBar(Graphics g) {
        if (this.state[9] == 10) {
            Game.sprites[92].drawPart(g, Game.players[0].variant + 4, this.posX >> 8, this.posY >> 8, 0);
        } else {
            int color = 16777215;
            switch (this.state[9]) {
                case 1:
                    color = 301989887;
                    break;
                case 2:
                    color = 1157627903;
                    break;
                case 3:
                    color = -1996488705;
                    break;
                case 4:
                    color = -1140850689;
                    break;
                case 5:
                    color = -1;
                    break;
                case 6:
                    color = -570425345;
                    break;
                case 7:
                    color = -1711276033;
                    break;
                case 8:
                    color = 1728053247;
                    break;
                case 9:
                    color = 872415231;
            }

            g.setColor(color);
            if (this.state[9] > 5) {
                if (this.state[6] >= 0 && Game.enemies[this.state[6]] != null) {
                    g.fillRect(Game.enemies[this.state[6]].cellX * 10 + 5, Game.enemies[this.state[6]].cellY * 10 + 39, Game.enemies[this.state[6]].cellWidth * 10, Game.enemies[this.state[6]].cellHeight * 10);
                }

                if (this.state[7] < 0 || Game.enemies[this.state[7]] == null) {
                    return;
                }

                g.fillRect(Game.enemies[this.state[7]].cellX * 10 + 5, Game.enemies[this.state[7]].cellY * 10 + 39, Game.enemies[this.state[7]].cellWidth * 10, Game.enemies[this.state[7]].cellHeight * 10);
            } else {
                if (this.state[9] <= 0 || this.state[8] < 0 || Game.enemies[this.state[8]] == null) {
                    return;
                }

                Game.enemies[this.state[8]].drawAt(Game.screenGraphics, Game.enemies[this.state[8]].cellX * 10 + 5, Game.enemies[this.state[8]].cellY * 10 + 39);
                g.fillRect(Game.enemies[this.state[8]].cellX * 10 + 5, Game.enemies[this.state[8]].cellY * 10 + 39, Game.enemies[this.state[8]].cellWidth * 10, Game.enemies[this.state[8]].cellHeight * 10);
            }

        }
    }

    /**
     * Only mode 21 runs the fall and landing logic; every mode then updates the animation and sets
     * Game.dangerFlag while animation 2 is showing.
     */
    final void act() {
        if (this.state[5] == 21) {
            // A triggered block that is falling (animation 2) spawns an effect at its centre and
            // is pushed to 82176, beyond the stage 3 limit that reachedBottom tests. Otherwise
            // only the trigger is cleared.
            if (Game.enemies[this.state[0]].triggered) {
                if (this.animId == 2) {
                    Game.spawnEffect((short) 61, 0, 0, 1280 + this.state[1] + (this.state[3] >> 1), 9984 + this.state[2] + (this.state[4] >> 1));
                    this.state[2] = 82176;
                    return;
                }

                Game.enemies[this.state[0]].triggered = false;
            }

            // Flag 32 makes the catch fire once: after it is set, later overlaps are ignored.
            if ((Game.players[0].flags & 32) == 0 && this.intersectsRect(Game.players[0])) {
                Game.players[0].setFlag(32);
                Game.handleCatch();
                Game.updateStatus();
            }

            // Checks the cells under the block's left edge and one column to its right, in the row
            // that holds its bottom edge. Outside the map the block keeps falling.
            int leftColumn = this.state[1] / 2560;
            int rightColumn = this.state[1] / 2560 + 1;
            int row = (this.state[2] + this.state[4]) / 2560;
            if (rightColumn < Game.entityMap.length && row < Game.entityMap[0].length) {
                if (leftColumn >= 0 && row >= 0) {
                    // Any value other than -1 stops the fall, but only non-negative values are
                    // units that take damage and slow the block.
                    if (Game.entityMap[leftColumn][row] != -1 || Game.entityMap[rightColumn][row] != -1) {
                        // Landing on tiles: damage them and lose speed by their toughness
                        if (this.state[7] > 0) {
                            // Snaps the top to its row and hits each unit with half the speed. A
                            // speed of 10 on levels 3 and 4 deals 5 to each, and the speed drops
                            // to 3.
                            this.state[2] = this.state[2] / 2560 * 2560;
                            int leftToughness = 0;
                            int rightToughness = 0;
                            if (Game.entityMap[leftColumn][row] >= 0) {
                                leftToughness = Game.enemies[Game.entityMap[leftColumn][row]].level;
                                Game.hitEntity(Game.entityMap[leftColumn][row], null, this.state[7] >> 1, 4);
                            }

                            if (Game.entityMap[rightColumn][row] >= 0) {
                                rightToughness = Game.enemies[Game.entityMap[rightColumn][row]].level;
                                Game.hitEntity(Game.entityMap[rightColumn][row], null, this.state[7] >> 1, 4);
                            }

                            if (leftToughness + rightToughness > 0) {
                                this.setAnim((byte) 0);
                            }

                            this.state[7] -= leftToughness + rightToughness;
                            if (this.state[7] < 0) {
                                this.state[7] = 0;
                            }
                        }
                    } else {
                        // In free fall the block moves 5 pixels scaled by Game.scaleByRate, and
                        // its speed grows by 3 per tick, so later landings hit harder.
                        this.setAnim((byte) 2);
                        this.state[2] += Game.scaleByRate(1280);
                        this.state[7] += 3;
                    }
                } else {
                    this.setAnim((byte) 2);
                    this.state[2] += Game.scaleByRate(1280);
                    this.state[7] += 3;
                }
            } else {
                this.setAnim((byte) 2);
                this.state[2] += Game.scaleByRate(1280);
                this.state[7] += 3;
            }
        }

        // Once landing animation 0 finishes, the block switches to animation 1; every other case
        // keeps advancing.
        if (!this.isAnimDone() || this.animId != 0) {
            this.advance();
        } else {
            this.setAnim((byte) 1);
        }

        if (this.animId == 2) {
            Game.dangerFlag = true;
        }

    }

    final boolean reachedBottom() {
        // 54016 is pixel 211 in grid space, and the test only applies on stage 3.
        if (Game.stage == 3 && this.state[2] >= 54016) {
            return true;
        }
        return false;
    }

    /**
     * Blocks store grid-space coordinates, so the screen position is rebuilt from the (5, 39)
     * origin before drawing. A negative enemy index skips drawing.
     */
    final void render(Graphics g) {
        if (this.state[0] >= 0) {
            this.setPosition(1280 + this.state[1], 9984 + this.state[2]);
            this.paint(g);
        }

    }

    /**
     * Moves the car's bounds into grid space by subtracting the origin, then clamps both
     * rectangles. Edges that only touch count as intersecting.
     */
    private boolean intersectsRect(Car car) {
        int left = this.state[1] < car.getLeftX() - 1280 ? car.getLeftX() - 1280 : this.state[1];
        int top = this.state[2] < car.getGroundY() - 9984 ? car.getGroundY() - 9984 : this.state[2];
        int right = this.state[1] + this.state[3] < car.getRightX() - 1280 ? this.state[1] + this.state[3] : car.getRightX() - 1280;
        int bottom = this.state[2] + this.state[4] < car.bottomY() - 9984 ? this.state[2] + this.state[4] : car.bottomY() - 9984;
        return left <= right && top <= bottom;
    }

    /**
     * Inclusive on every edge, so a point on the right or bottom border is inside.
     */
    public final boolean containsPoint(int x, int y) {
        if (this.state[1] <= x && x <= this.state[1] + this.state[3] && this.state[2] <= y && y <= this.state[2] + this.state[4]) {
            return true;
        }
        return false;
    }

    /**
     * Treats the other shape as a square of side size. The right edge ends up as the smaller of
     * the two right edges, built from start plus extent, and likewise the bottom edge.
     */
    public final boolean overlapsRange(int x, int y, int size) {
        int left = this.state[1] < x ? x : this.state[1];
        int top = this.state[2] < y ? y : this.state[2];
        int rightStart = this.state[1] + this.state[3] < x + size ? this.state[1] : x;
        int right = rightStart + (this.state[1] + this.state[3] < x + size ? this.state[3] : size);
        int bottomStart = this.state[2] + this.state[4] < y + size ? this.state[2] : y;
        int bottom = bottomStart + (this.state[2] + this.state[4] < y + size ? this.state[4] : size);
        return left <= right && top <= bottom;
    }

    /**
     * Same test with a separate width and height, with the vertical test done first so that no
     * overlap returns early.
     */
    public final boolean overlapsBox(int x, int y, int width, int height) {
        int top = this.state[2] < y ? y : this.state[2];
        int bottomStart = this.state[2] + this.state[4] < y + height ? this.state[2] : y;
        if (top > bottomStart + (this.state[2] + this.state[4] < y + height ? this.state[4] : height)) {
            return false;
        } else {
            int left = this.state[1] < x ? x : this.state[1];
            int rightStart = this.state[1] + this.state[3] < x + width ? this.state[1] : x;
            return left <= rightStart + (this.state[1] + this.state[3] < x + width ? this.state[3] : width);
        }
    }

    /**
     * Type 3 chains only shift their links, or check them when Game.chainMode is not 2. The other
     * types rotate, tidy their slots and recompute readiness.
     */
    final void prepareTurn() {
        this.state[15] = 0;
        if (this.state[0] == 3) {
            if (Game.chainMode == 2) {
                this.shiftLinksY();
            } else {
                this.checkLinksDone();
            }

        } else {
            if (this.state[6] != 0 && (this.state[0] == 2 || this.state[0] == 4)) {
                // Rotate linked units around the centre, bouncing the radius between its limits
                boolean bounced = false;
                for (int link = 0; link < this.linkIds.length; ++link) {
                    if (this.linkIds[link] >= 0 && Game.enemies[this.linkIds[link]] != null) {
                        if (this.state[11] != 0) {
                            // The unit's pendingHits field holds its radius here. It changes by
                            // direction * speed * 64 per second and is clamped to [13]..[14], and
                            // any clamp reverses the direction after the loop.
                            Game.enemies[this.linkIds[link]].pendingHits = (int) (Game.enemies[this.linkIds[link]].pendingHits + (this.state[11] * this.state[6] << 6) * Game.frameDelta / 1000L);
                            if (Game.enemies[this.linkIds[link]].pendingHits < this.state[13]) {
                                Game.enemies[this.linkIds[link]].pendingHits = this.state[13];
                                bounced = true;
                            }

                            if (Game.enemies[this.linkIds[link]].pendingHits > this.state[14]) {
                                Game.enemies[this.linkIds[link]].pendingHits = this.state[14];
                                bounced = true;
                            }
                        }

                        // The unit's moveCount field holds its angle, which advances by speed * 16
                        // per second: speed 64 with a frameDelta of 50 adds 51. The unit is
                        // centred on the circle, and y is subtracted so that a positive sine moves
                        // it up.
                        Game.enemies[this.linkIds[link]].moveCount = (int) (Game.enemies[this.linkIds[link]].moveCount + (this.state[6] << 4) * Game.frameDelta / 1000L);
                        Game.enemies[this.linkIds[link]].cellX = this.state[1] + (Game.cos(Game.enemies[this.linkIds[link]].moveCount) * Game.enemies[this.linkIds[link]].pendingHits >> 12) - (Game.enemies[this.linkIds[link]].cellWidth * 2560 >> 1);
                        Game.enemies[this.linkIds[link]].cellY = this.state[2] - (Game.sin(Game.enemies[this.linkIds[link]].moveCount) * Game.enemies[this.linkIds[link]].pendingHits >> 12) - (Game.enemies[this.linkIds[link]].cellHeight * 2560 >> 1);
                    }
                }

                if (bounced) {
                    this.state[11] = -this.state[11];
                }

                // Damping is a percentage per call: speed 64 with [10] = 10 drops to 57.
                this.state[6] = this.state[6] * (100 - this.state[10]) / 100;
            }

            for (int link = 0; link < this.linkIds.length; ++link) {
                if (this.linkIds[link] >= 0 && Game.enemies[this.linkIds[link]] == null) {
                    this.linkIds[link] = -1;
                }
            }

            this.state[7] = 1;
            this.state[16] = this.computeReady();
        }
    }

    /**
     * Uses the last slot holding unitId. Neighbours get 3/4, 1/2, 1/4 and 1/8 of the amount at
     * distances 1 to 4, so 64 gives 48, 32, 16 and 8; the unit itself gets nothing here.
     */
    final void spreadImpulse(int amount, int unitId) {
        int found = -1;
        if (this.linkIds != null) {
            for (int link = 0; link < this.linkIds.length; ++link) {
                if (this.linkIds[link] == unitId) {
                    found = link;
                }
            }

            if (found != -1) {
                // Neighbours receive a share that shrinks with distance
                if (found - 4 >= 0 && this.linkIds[found - 4] >= 0 && Game.enemies[this.linkIds[found - 4]] != null) {
                    Game.enemies[this.linkIds[found - 4]].velocityY += amount >> 3;
                }

                if (found - 3 >= 0 && this.linkIds[found - 3] >= 0 && Game.enemies[this.linkIds[found - 3]] != null) {
                    Game.enemies[this.linkIds[found - 3]].velocityY += amount >> 2;
                }

                if (found - 2 >= 0 && this.linkIds[found - 2] >= 0 && Game.enemies[this.linkIds[found - 2]] != null) {
                    Game.enemies[this.linkIds[found - 2]].velocityY += amount >> 1;
                }

                if (found - 1 >= 0 && this.linkIds[found - 1] >= 0 && Game.enemies[this.linkIds[found - 1]] != null) {
                    Game.enemies[this.linkIds[found - 1]].velocityY += (amount >> 2) * 3;
                }

                if (found + 1 < this.linkIds.length && this.linkIds[found + 1] >= 0 && Game.enemies[this.linkIds[found + 1]] != null) {
                    Game.enemies[this.linkIds[found + 1]].velocityY += (amount >> 2) * 3;
                }

                if (found + 2 < this.linkIds.length && this.linkIds[found + 2] >= 0 && Game.enemies[this.linkIds[found + 2]] != null) {
                    Game.enemies[this.linkIds[found + 2]].velocityY += amount >> 1;
                }

                if (found + 3 < this.linkIds.length && this.linkIds[found + 3] >= 0 && Game.enemies[this.linkIds[found + 3]] != null) {
                    Game.enemies[this.linkIds[found + 3]].velocityY += amount >> 2;
                }

                if (found + 4 < this.linkIds.length && this.linkIds[found + 4] >= 0 && Game.enemies[this.linkIds[found + 4]] != null) {
                    Game.enemies[this.linkIds[found + 4]].velocityY += amount >> 3;
                }

                this.state[7] = 0;
            }
        }
    }

    final void spreadPhase(int amount, int unitId) {
        int found = -1;
        if (this.linkIds != null) {
            for (int link = 0; link < this.linkIds.length; ++link) {
                if (this.linkIds[link] == unitId) {
                    found = link;
                }
            }

            if (found != -1) {
                // A single link divides by 1 and gets target 0. With 5 links, an amount of 100
                // and the unit at slot 4, the targets run 0, 25, 50, 75, 100.
                int scaled = amount * found / Math.max(this.state[9] - 1, 1);

                // The bound is state[9], which the constructor also used as the length of linkIds.
                for (int link = 0; link < this.state[9]; ++link) {
                    if (this.linkIds != null && this.linkIds[link] >= 0 && Game.enemies[this.linkIds[link]] != null) {
                        Game.enemies[this.linkIds[link]].targetX = scaled * link / Math.max(this.state[9] - 1, 1);
                    }
                }

                this.state[7] = 0;
            }
        }
    }

    /**
     * Only type 0 chains can be ready. They are ready when the last live link's offsetX is within
     * 256 (one pixel) of its targetX.
     */
    private int computeReady() {
        if (this.state[0] != 0) {
            return 0;
        } else if (this.linkIds == null) {
            return 0;
        } else {
            int last = -1;

            for (int link = 0; link < this.linkIds.length; ++link) {
                if (this.linkIds[link] >= 0 && Game.enemies[this.linkIds[link]] != null) {
                    last = this.linkIds[link];
                }
            }

            if (last == -1) {
                return 0;
            } else {
                int distance = Game.enemies[last].targetX - Game.enemies[last].offsetX < 0 ? -(Game.enemies[last].targetX - Game.enemies[last].offsetX) : Game.enemies[last].targetX - Game.enemies[last].offsetX;
                return distance < 256 ? 1 : 0;
            }
        }
    }

    /**
     * Only looks at the slots, not whether the enemies they point to still exist.
     */
    public final boolean noLinks() {
        if (this.linkIds == null) {
            return true;
        } else {
            for (int link = 0; link < this.linkIds.length; ++link) {
                if (this.linkIds[link] >= 0) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Clears slots whose enemy has gone and moves the others down by [3].
     */
    private void shiftLinksY() {
        for (int link = 0; link < this.linkIds.length; ++link) {
            if (this.linkIds[link] >= 0) {
                if (Game.enemies[this.linkIds[link]] == null) {
                    this.linkIds[link] = -1;
                } else {
                    Game.enemies[this.linkIds[link]].cellY += this.state[3];
                }
            }
        }

    }

    private void checkLinksDone() {
        boolean allLinked = true;
        boolean allActive = true;
        boolean noneActive = true;

        // The loop stops at the first empty slot, so units after it are not shifted this turn.
        for (int link = 0; link < this.linkIds.length; ++link) {
            if (this.linkIds[link] < 0) {
                allLinked = false;
                break;
            }

            if (Game.enemies[this.linkIds[link]] == null) {
                this.linkIds[link] = -1;
                allLinked = false;
            } else {
                Game.enemies[this.linkIds[link]].cellY += this.state[3];
                if (Game.enemies[this.linkIds[link]].useAltFrame) {
                    noneActive = false;
                } else {
                    allActive = false;
                }
            }
        }

        // A chain whose units differ in useAltFrame counts as unfinished.
        if (!noneActive && !allActive) {
            allLinked = false;
        }

        // Every slot was filled and every unit alive and in the same frame state, so each unit
        // still waiting (negative delay) is given a delay of 1.
        if (allLinked) {
            for (int link = 0; link < this.linkIds.length; ++link) {
                if (Game.enemies[this.linkIds[link]].delay < 0) {
                    Game.enemies[this.linkIds[link]].delay = 1;
                }
            }
        }

    }

    /**
     * Copies each live unit's last offset back into its current offset and clears flag [15].
     */
    public final void commitLinks() {
        for (int link = 0; link < this.linkIds.length; ++link) {
            if (this.linkIds[link] >= 0 && Game.enemies[this.linkIds[link]] != null) {
                Game.enemies[this.linkIds[link]].offsetX = Game.enemies[this.linkIds[link]].lastOffsetX;
                Game.enemies[this.linkIds[link]].offsetY = Game.enemies[this.linkIds[link]].lastOffsetY;
            }
        }

        this.state[15] = 0;
    }

    /**
     * The position moves by velocity * 384 scaled, shifted right by 8, and the velocity loses the
     * same amount shifted by 12, one sixteenth of the step. The particle retires once its lifetime
     * in [0] has run out.
     */
    final void applyDrag() {
        this.posX += Game.scaleByRate(this.state[1] * 384) >> 8;
        this.posY += Game.scaleByRate(this.state[2] * 384) >> 8;
        this.state[1] -= Game.scaleByRate(this.state[1] * 384) >> 12;
        this.state[2] -= Game.scaleByRate(this.state[2] * 384) >> 12;
        this.state[0] = (int) (this.state[0] - Game.frameDelta);
        if (this.state[0] <= 0) {
            this.kind = 0;
        }

    }

    final void paintFrame(Graphics g) {
        this.setPosition(this.posX, this.posY);
        this.advance();
        // The palette is taken from [3] every frame, just before drawing.
        this.subType = this.state[3];
        this.paint(g);
    }

    /**
     * Phase 2 falls at speed [0] and checks for collisions. Phase 1 waits for its animation and
     * then returns to phase 0. Phases 0 and 1 move by dx, plus 2 pixels down (512) when drop is
     * set.
     */
    final void moveStep(int dx, boolean drop) {
        if (this.state[2] == 2) {
            this.posY += Game.scaleByRate(this.state[0]);
            this.advance();
            this.hitTrigger();
        } else {
            if (this.state[2] == 1) {
                if (this.isAnimDone()) {
                    this.state[2] = 0;
                } else {
                    this.advance();
                }
            }

            this.posX += dx;
            if (drop) {
                this.posY += 512;
            }

        }
    }

    final void paintWithCamera(Graphics g) {
        // Phase 0 is drawn through the shared Game.sharedActor placed at this position; a counter
        // above 1 sets its palette to counter - 1, and loadSubType resets that palette afterwards.
        if (this.state[2] == 0) {
            Game.sharedActor.setPosition(this.posX, this.posY);
            if (this.state[1] > 1) {
                Game.sharedActor.subType = this.state[1] - 1;
            }

            Game.sharedActor.paint(g);
            Game.sharedActor.loadSubType();
        } else {
            // The other phases draw this actor with the temporary palette, then set subType back
            // to 0.
            if (this.state[1] > 1) {
                this.subType = this.state[1] - 1;
            }

            this.paint(g);
            this.subType = 0;
        }

    }

    /**
     * Tests a 20 by 10 pixel box (5120 by 2560) from posX and posY against the car. Edges that
     * only touch count.
     */
    public final boolean touchesBounds(Car car) {
        int left = Math.max(this.posX, car.getLeftX());
        int right = Math.min(this.posX + 5120, car.getRightX());
        int top = this.posY < car.getGroundY() ? car.getGroundY() : this.posY;
        int bottom = this.posY + 2560 < car.bottomY() ? this.posY + 2560 : car.bottomY();
        if (left > right) {
            return false;
        } else {
            return top <= bottom;
        }
    }

    /**
     * Not applied while falling. Left of pixel 15 (3840) or right of pixel 205 (52480), it sets
     * Game.edgeReached and the facing direction.
     */
    final void clampCamera() {
        if (this.state[2] != 2) {
            if (this.posX < 3840) {
                Game.edgeReached = true;
                Game.facingLeft = true;
            } else if (this.posX > 52480) {
                Game.facingLeft = false;
                Game.edgeReached = true;
            }
        }

    }

    /**
     * Tests the same 20 by 10 box against the square of each effect. The first overlap sets [1] to
     * -1 and returns true.
     */
    private boolean hitTrigger() {
        for (int i = 0; i < Game.effectCount; ++i) {
            Vehicle obstacle;
            if (Game.rectsOverlap((obstacle = Game.effects[i]).posX - obstacle.halfSize, obstacle.posY - obstacle.halfSize, obstacle.size, obstacle.size, this.posX, this.posY, 5120, 2560)) {
                this.state[1] = -1;
                return true;
            }
        }

        return false;
    }

    /**
     * Restarts animation 3 and waits in phase 1. When the counter reaches 0 the unit switches to
     * phase 2 and animation 4, where moveStep makes it fall.
     */
    final void retreat() {
        this.setAnimForce((byte) 3);
        this.state[2] = 1;
        this.state[1]--;
        if (this.state[1] <= 0) {
            this.state[2] = 2;
            this.setAnim((byte) 4);
        }

    }
}
