/*
 * Holds one scene object loaded from a packed byte record: seven attribute shorts and a variable
 * number of value shorts. Its type, sprite id and mode are looked up in GameCanvas.packedTable
 * through attribute 0. After the current layer's records are read, linkAnimations binds sprites to
 * type-3 actors and then expands linked cells with their target's position and frame size. Each
 * frame, render draws type-3 actors at a position shifted by computeScroll, steps their animation
 * through advanceFrame, and reports finished animations back to GameCanvas.
 * GameCanvas.measureFrame leaves its result in the shared GameCanvas.frameBounds, which the code
 * reads straight after each call.
 */
package CSIM;

import javax.microedition.lcdui.Graphics;

public final class Actor {
   /**
    * Seven entries once allocated: 0 selects the packedTable row, 1 is the id that findById and
    * indexOfId match, 2 and 3 are the position, 5 is the animation and frame, and 6 holds flag
    * bits (1 flip, 2 active, 4 visible).
    */
   public short[] attributes;
   /**
    * Sized from the record's count byte minus seven, plus one spare slot for type 1; linked cells
    * get a 12-entry array in initLinkedSprites.
    */
   public short[] values;
   public boolean initialized;
   public Sprite animation;
   public byte type;
   public byte mode;
   public int index;
   /**
    * Frame within the animation at attribute 5, stepped by advanceFrame and cleared by
    * resetAnimation.
    */
   private short frameIndex;
   /**
    * Calls spent on the current frame; 255 is set by the constructor and when the last frame is
    * reached.
    */
   private short frameTimer;
   public short spriteId;
   /**
    * When true, initLinkedSprites copies position and frame size from the actor whose id is in
    * values[6].
    */
   public boolean needsLink;

   private static int readUnsignedByte(byte[] data, int offset) {
      return data[offset] & 255;
   }

   /**
    * Little-endian: bytes 0x34, 0x12 give 0x1234; the result is 0 to 65535, and callers cast it to
    * short, so values above 32767 become negative.
    */
   private static int readUnsignedShort(byte[] data, int offset) {
      return (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
   }

   final short getAttribute(int index) {
      return this.attributes[index];
   }

   final short getValue(int index) {
      return this.values[index];
   }

   final void setAttribute(int index, int value) {
      this.attributes[index] = (short)value;
   }

   final void setValue(int index, int value) {
      this.values[index] = (short)value;
   }

   final boolean isMovable() {
      return this.type == 3;
   }

   final boolean isStatic() {
      return this.type == 1;
   }

   final boolean isActive() {
      return (this.getAttribute(6) & 2) != 0;
   }

   /**
    * Only types 3 and 4 store the state, in values[3]; for type 3, render passes that same slot to
    * setPalette.
    */
   final void setState(int state) {
      if (this.type == 3) {
         this.setValue(3, state);
      } else if (this.type == 4) {
         this.setValue(3, state);
      }
   }

   /**
    * Existing arrays are kept, so a later readData reuses them without resizing values.
    */
   final void allocateArrays(int valueCount) {
      if (this.attributes == null) {
         this.attributes = new short[7];
      }

      if (this.values == null) {
         this.values = new short[valueCount];
      }
   }

   // Record layout: count byte, 7 attribute shorts, then (count - 7) value shorts, little-endian
   final int readData(byte[] data, int offset) {
      int pos = offset;
      if (this.attributes == null) {
         this.attributes = new short[7];
      }

      // The count covers the attributes too: a count of 10 gives 7 attributes and 3 values, so the
      // record is 1 + 14 + 6 = 21 bytes and 21 is returned.
      int dataHeaderOffset = (byte)readUnsignedByte(data, pos++);

      for(int i = 0; i < 7; ++i) {
         this.attributes[i] = (short)readUnsignedShort(data, pos);
         pos += 2;
      }

      dataHeaderOffset -= 7;
      // The packedTable row starts at wordOffsets[attribute 0]: byte +0 is spriteId, +1 is an
      // attribute-5 value used only for type 4, +2 is type and +3 is mode.
      this.type = GameCanvas.packedTable[GameCanvas.wordOffsets[this.getAttribute(0)] + 2];
      this.spriteId = (short)GameCanvas.packedTable[GameCanvas.wordOffsets[this.getAttribute(0)] + 0];
      this.mode = GameCanvas.packedTable[GameCanvas.wordOffsets[this.getAttribute(0)] + 3];
      // Type 1 gets one trailing slot that the record does not fill; an array allocated earlier
      // keeps its length, so it must hold at least count - 7 entries.
      if (this.values == null) {
         this.values = new short[dataHeaderOffset + (this.type == 1 ? 1 : 0)];
      }

      for(int i = 0; i < dataHeaderOffset; ++i) {
         this.values[i] = (short)readUnsignedShort(data, pos);
         pos += 2;
      }

      if (this.type == 4) {
         this.setAttribute(5, GameCanvas.packedTable[GameCanvas.wordOffsets[this.getAttribute(0)] + 1]);
      }

      // Restarts at frame 0 so render plays the new record's animation from its start.
      this.resetAnimation();
      return pos - offset;
   }

   /**
    * Records each uninitialised actor's slot in index, which render passes to
    * GameCanvas.updateCellState, and picks a sprite for type 3. It then processes cells through
    * initLinkedSprites, which is the step that sets initialized.
    */
   public static void linkAnimations() {
      for(int i = 0; i < GameCanvas.actors[GameCanvas.currentLayer].length; ++i) {
         if (GameCanvas.actors[GameCanvas.currentLayer][i] != null && !GameCanvas.actors[GameCanvas.currentLayer][i].initialized) {
            Actor actor;
            (actor = GameCanvas.actors[GameCanvas.currentLayer][i]).index = i;
            if (actor.type == 3) {
               // spriteId 133 (bit 7 set) selects uiSprites[5]; 5 selects sceneSheets[5].
               short animId;
               // High bit selects the UI sprite table
               actor.animation = ((animId = actor.spriteId) & 128) != 0 ? GameCanvas.uiSprites[animId & 127] : GameCanvas.sceneSheets[animId];
            }
         }
      }

      initLinkedSprites();
   }

   private static void initLinkedSprites() {
      for(int i = 0; i < GameCanvas.cells[GameCanvas.currentLayer].length; ++i) {
         if (GameCanvas.cells[GameCanvas.currentLayer][i] != null && !GameCanvas.cells[GameCanvas.currentLayer][i].initialized) {
            Actor linked;
            if ((linked = GameCanvas.cells[GameCanvas.currentLayer][i]).needsLink) {
               short[] saved = new short[linked.values.length];

               int k;
               for(k = 0; k < linked.values.length; ++k) {
                  saved[k] = linked.values[k];
               }

               // Shift the stored values up by five to make room for the copied target bounds
               linked.values = new short[12];

               // Only old entries 0 to 6 are copied, into slots 5 to 11; anything beyond old index
               // 6 is dropped.
               for(k = 0; k + 5 < linked.values.length; ++k) {
                  linked.values[k + 5] = saved[k];
               }

               // Old values[6] holds the target's attribute-1 id, searched among the current
               // layer's actors.
               Actor target = findById(saved[6]);
               linked.setAttribute(2, target.getAttribute(2));
               linked.setAttribute(3, target.getAttribute(3));
               linked.setValue(0, target.getValue(0));
               linked.setValue(1, target.getValue(1));
               linked.setValue(2, target.getValue(2));
               GameCanvas.measureFrame(target.animation, target.getAttribute(5), 0);
               // Width and height come from frameBounds as left by measureFrame for the target's
               // frame.
               linked.setValue(3, GameCanvas.frameBounds[2]);
               linked.setValue(4, GameCanvas.frameBounds[3]);
               // Slot 11 holds the target id for linked cells and -1 for the rest.
               linked.setValue(11, saved[6]);
            } else {
               linked.setValue(11, -1);
            }

            // Set last so a second pass skips this cell; without it a linked cell would be
            // expanded again and its values shifted a second time.
            linked.initialized = true;
         }
      }

   }

   /**
    * Linear scan of the current layer's actors by attribute 1, returning the first match or null;
    * every slot scanned must be non-null.
    */
   public static Actor findById(int id) {
      for(int i = 0; i < GameCanvas.actors[GameCanvas.currentLayer].length; ++i) {
         if (GameCanvas.actors[GameCanvas.currentLayer][i].getAttribute(1) == id) {
            return GameCanvas.actors[GameCanvas.currentLayer][i];
         }
      }

      return null;
   }

   /**
    * Same scan over the current layer's cells, returning the slot index or -1.
    */
   public static int indexOfId(int id) {
      for(int i = 0; i < GameCanvas.cells[GameCanvas.currentLayer].length; ++i) {
         if (GameCanvas.cells[GameCanvas.currentLayer][i].getAttribute(1) == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Focuses the first cell whose attribute 6 shares a bit with flags, that has bit 2 set and
    * whose values[8] is not -1, and passes values[8] to GameCanvas.selectCell. With flags 8, a
    * cell whose attribute 6 is 10 qualifies.
    */
   public static boolean selectByFlags(int flags) {
      if (GameCanvas.cells[GameCanvas.currentLayer] == null) {
         return false;
      } else {
         for(int i = 0; i < GameCanvas.cells[GameCanvas.currentLayer].length; ++i) {
            if ((GameCanvas.cells[GameCanvas.currentLayer][i].getAttribute(6) & flags) != 0 && GameCanvas.cells[GameCanvas.currentLayer][i].isActive() && GameCanvas.cells[GameCanvas.currentLayer][i].getValue(8) != -1) {
               GameCanvas.focusedIndex = i;
               GameCanvas.selectCell(GameCanvas.cells[GameCanvas.currentLayer][GameCanvas.focusedIndex].getValue(8));
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Stores only the low byte of attribute 6 and returns the next slot, so callers can chain
    * actors through consecutive slots; loadState must then visit them in the same order.
    */
   final int saveState(int slot) {
      GameCanvas.savedFlags[slot] = (byte)this.getAttribute(6);
      return slot + 1;
   }

   final int loadState(int slot) {
      this.setAttribute(6, GameCanvas.savedFlags[slot]);
      return slot + 1;
   }

   // Parallax scroll: value 0 is the speed in percent relative to the camera, values 1 and 2 clamp the range
   final int computeScroll() {
      // The base is the camera offset plus animTick minus half the view width; a scale of 0
      // returns it unchanged.
      int scrollBase = GameCanvas.camOffsetX + GameCanvas.animTick - (GameCanvas.viewWidth >> 1);
      int result = 0;
      if (this.type == 3) {
         short scale;
         if ((scale = this.getValue(0)) == 0) {
            return scrollBase;
         }

         short frame = this.getAttribute(5);
         short pos = this.getAttribute(2);
         GameCanvas.measureFrame(this.animation, frame, 0);
         // Scale 50 with base 200 gives 150 * 200 / 100 = 300; scale -50 gives 100.
         result = (scale + 100) * scrollBase / 100;
         short minX = this.getValue(1);
         short maxX = this.getValue(2);
         // Equal bounds disable clamping. Each clamp applies only while the actor lies inside the
         // range: with minX 0, maxX 400, pos 100 and width 50, the result is held between -100 and
         // 250.
         if (minX != maxX) {
            if (result < minX - pos && pos >= minX) {
               result = minX - pos;
            }

            if (result > maxX - GameCanvas.frameBounds[2] - pos && pos + GameCanvas.frameBounds[2] <= maxX) {
               result = maxX - GameCanvas.frameBounds[2] - pos;
            }
         }
      } else if (this.type == 1 || this.type == 2) {
         short scale;
         if ((scale = this.getValue(0)) == 0) {
            return scrollBase;
         }

         short pos = this.getAttribute(2);
         // Types 1 and 2 store their width; type 3 uses the current frame width from frameBounds.
         short width = this.getValue(3);
         result = (scale + 100) * scrollBase / 100;
         short minX = this.getValue(1);
         short maxX = this.getValue(2);
         if (minX != maxX) {
            if (result < minX - pos && pos >= minX) {
               result = minX - pos;
            }

            if (result > maxX - width - pos && pos + width <= maxX) {
               result = maxX - width - pos;
            }
         }
      }

      // Any type other than 1, 2 or 3 scrolls by 0.
      return result;
   }

   /**
    * Draws only when attribute 6 bit 4 is set. Types 1 and 2 draw nothing here; type 4 redraws the
    * tile layers and background, and updates the pulse while a dialog is open; type 3 positions,
    * clips, animates and draws its sprite.
    */
   final void render(Graphics graphics, int yOffset) {
      if ((this.getAttribute(6) & 4) == 0) {
         return;
      }

      if (this.type != 1 && this.type != 2) {
         if (this.type == 4) {
            if (GameCanvas.tileSheets[GameCanvas.currentLayer] != null && GameCanvas.tileLayers[GameCanvas.currentLayer] != null) {
               GameCanvas.drawTileLayers(true);
               GameCanvas.drawBackground(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipWidth, GameCanvas.bgmId);
            }

            if (GameCanvas.lastDialog != -1) {
               GameCanvas.updatePulse();
               return;
            }
         } else if (this.type == 3) {
            short animId = this.spriteId;
            short frame = this.getAttribute(5);
            GameCanvas.measureFrame(this.animation, frame, 0);
            boolean flip = (this.getAttribute(6) & 1) != 0;
            short state = this.getValue(5);
            short group = this.getValue(4);
            short posX = this.getAttribute(2);
            short posY = this.getAttribute(3);
            boolean changed = false;
            int baseY = GameCanvas.baseOffset - 43;
            int drawX;
            int drawY;
            // Both branches give drawY = posY + 43, since baseY is baseOffset - 43; only drawX
            // differs: mode 1 uses posX, other modes add bulletCount and subtract the scroll.
            if (this.mode != 1) {
               int scroll = this.computeScroll();
               drawX = GameCanvas.bulletCount + posX - scroll;
               drawY = GameCanvas.baseOffset + posY - baseY;
            } else {
               drawX = posX;
               drawY = 43 + posY;
            }

            drawY += yOffset;
            // Groups 0 and 11 (values[4]) clip to the screen; any other group clips to the
            // rectangle in palette[0..3].
            if (group == 0 || group == 11) {
               GameCanvas.setClipForScreen(graphics, 1);
            } else {
               graphics.setClip(GameCanvas.palette[0], GameCanvas.palette[1], GameCanvas.palette[2], GameCanvas.palette[3]);
            }

            Sprite sprite;
            (sprite = (animId & 128) != 0 ? GameCanvas.uiSprites[animId & 127] : GameCanvas.sceneSheets[animId]).setPalette(this.getValue(3));
            // The animation steps only when nothing blocks it and state (values[5]) is not 1; a
            // finished animation is set to 1, so it then stays on its last frame.
            if (!GameCanvas.blocked && state != 1 && !GameCanvas.centerText && GameCanvas.actionCode < 0 && this.advanceFrame()) {
               // States 4 and 16 report completion with this actor's slot and id; 2, 16 and 32
               // restart at frame 0; every state but 2 then becomes 1 and queues message 261.
               if (state == 4 || state == 16) {
                  GameCanvas.updateCellState(this.index, 0, this.getAttribute(1));
               }

               if (state == 2 || state == 16 || state == 32) {
                  this.resetAnimation();
               }

               if (state != 2) {
                  changed = true;
                  this.setValue(5, 1);
               }

               if (changed) {
                  GameCanvas.queueMessage(261);
               }
            }

            if ((this.getAttribute(6) & 1) != 0) {
               // A flipped sprite is shifted right by the frame width that measureFrame left in
               // frameBounds.
               drawX += GameCanvas.frameBounds[2];
            }

            sprite.draw(graphics, frame, this.frameIndex, drawX, drawY, flip ? 1 : 0, 0, 0);
            return;
         }

      }
   }

   public final void resetAnimation() {
      this.frameIndex = 0;
      this.frameTimer = 0;
   }

   // Steps the animation; returns true once the last frame has been reached
   private boolean advanceFrame() {
      if (this.animation == null) {
         return false;
      } else {
         short animId = this.getAttribute(5);
         // The frame advances on the call where frameTimer has reached its delay: with delay 2
         // after a reset, that is the third call.
         int delay = this.animation.getFrameDelay(animId, this.frameIndex);
         if (this.frameTimer >= delay) {
            ++this.frameIndex;
            this.frameTimer = 0;
            int count = this.animation.getFrameCount(animId);
            if (this.frameIndex >= count) {
               this.frameIndex = (short)(count - 1);
               this.frameTimer = 255;
               return true;
            }
         }

         ++this.frameTimer;
         return false;
      }
   }

   /**
    * frameTimer starts at 255, the same value that parks a finished animation.
    */
   public Actor() {
      this.initialized = false;
      this.frameTimer = 255;
   }
}
