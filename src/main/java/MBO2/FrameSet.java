package MBO2;

import javax.microedition.lcdui.Graphics;

import MPL2.SpriteSheet;

/**
 * MBO2's name for the sprite sheet: the members AnimPlayer calls, held by MPL2.SpriteSheet under
 * other names.
 */
public class FrameSet extends SpriteSheet
{
    final int getFrameTicks(int anim, int frame)
    {
        return getAnimFrameTicks(anim, frame);
    }

    final int getFrameCount(int anim)
    {
        return getAnimFrameCount(anim);
    }

    /** The last two arguments are 0 at every caller. */
    final void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int i, int j)
    {
        paintFrame(g, anim, frame, x, y, flags);
    }
}
