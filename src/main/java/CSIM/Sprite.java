package CSIM;

import javax.microedition.lcdui.Graphics;

import MPL2.SpriteSheet;

// The family's sprite sheet (MPL2.SpriteSheet, loaded with load(byte[], int)) under the names CSIM calls.
public final class Sprite extends SpriteSheet {
   // The sheet's active palette.
   final void setPalette(int palette) {
      this.setActivePalette(palette);
   }

   // Flags bit 1 mirrors; the last two arguments are not used.
   final void draw(Graphics graphics, int anim, int frame, int x, int y, int flags, int unused1, int unused2) {
      this.paintFrame(graphics, anim, frame, x, y, flags);
   }

   final int getFrameDelay(int anim, int frame) {
      return this.getAnimFrameTicks(anim, frame);
   }

   final int getFrameCount(int anim) {
      return this.getAnimFrameCount(anim);
   }
}
