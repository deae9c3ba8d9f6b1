/*
 * Animates and draws one sprite from a SpriteSheet: update advances its animation a tick at a time
 * and paint draws the current frame at the position plus offset. Only state 1 does work; when an
 * animation finishes without flag 0x10000 or 0x100000, update sets state 0 and the sprite stops
 * until reset. A positive delay counts down and suppresses both updating and drawing, as does flag
 * 0x40000, while 0x80000 blocks only updating.
 */
package MPL2;

import javax.microedition.lcdui.Graphics;

final class Sprite
{

    Sprite()
    {
    }

    Sprite(SpriteSheet sheet, int i, int j)
    {
        posX = i << 0;
        posY = j << 0;
        state = 1;
        frameSet = sheet;
    }

    public final void setPos(int i, int j)
    {
        posX = i << 0;
        posY = j << 0;
    }

    final void update()
    {
        if(delay > 0)
        {
            delay--;
            return;
        }
        if((flags & 0x40000) != 0)
            return;
        if((flags & 0x80000) != 0)
            return;
        lastX = posX;
        lastY = posY;
        switch(state)
        {
        case 1:
            updateState();
            break;
        }
    }

    final void paint(Graphics g)
    {
        if(delay > 0)
            return;
        if((flags & 0x40000) != 0)
            return;
        switch(state)
        {
        case 1:
            if(frameSet != null)
                frameSet.setActivePalette(paletteId);
			renderState(g);
            break;
        }
    }

    private void updateState()
    {
        if(!isAnimFinished() || (flags & 0x10000) != 0 || (flags & 0x100000) != 0)
        {
            advanceFrame();
            return;
        } else
        {
            state = 0;
            return;
        }
    }

    private void renderState(Graphics g)
    {
        paintAt(g);
    }

    final void setAnimation(int i)
    {
        if(i != animId)
        {
            animId = (short)i;
            frameIndex = 0;
            frameTicks = 0;
            offsetX = 0;
            offsetY = 0;
            frameChanged = false;
        }
    }

    final void reset()
    {
        // -1 makes the next setAnimation call with any real id restart from frame 0.
        animId = -1;
        frameTicks = 0;
        frameIndex = 0;
        state = 1;
    }

    final boolean isAnimFinished()
    {
		if( frameSet == null )
			return false;
		if( frameIndex != frameSet.getAnimFrameCount( animId ) - 1 )
			return false;
		
		int i = frameSet.getAnimFrameTicks( animId, frameIndex );
		// The last frame counts as finished on its final tick (ticks - 1, since advanceFrame wraps
		// the counter at the duration), or at once when it has zero ticks.
		if( i != 0 && frameTicks != i - 1 )
			return false;
		
		return true;
	}

    final void drawFrame(Graphics g, int i, int j)
    {
        // A negative frameTicks selects whole-sequence drawing by animId, or, with animId also
        // negative, a single part by frameIndex; bit 0x10000 is masked out of the flags passed on.
        if(frameTicks >= 0)
            frameSet.paintFrame(g, animId, frameIndex, i, j, flags & 0xfffeffff);
        else if(animId >= 0)
            frameSet.paintSequence(g, animId, i, j, flags & 0xfffeffff);
        else if(frameIndex >= 0)
            frameSet.drawPart(g, frameIndex, i, j, flags & 0xfffeffff);
    }

    private void paintAt(Graphics g)
    {
        if(frameSet == null)
            return;
        int i = posX + offsetX >> 0;
        int j = posY + offsetY >> 0;
        drawFrame(g, i + 0, j + 0);
    }

    private void advanceFrame()
    {
        if(frameSet == null)
            return;
        if(frameTicks < 0)
            return;
        int i = frameSet.getAnimFrameTicks(animId, frameIndex);
        // A zero-tick frame never advances; with 3 ticks, the frame changes on the third call.
        if(i == 0)
            return;
        frameTicks++;
        if(i > frameTicks)
            return;
        frameTicks = 0;
        frameIndex++;
        frameChanged = false;
        if(frameIndex >= frameSet.getAnimFrameCount(animId))
        {
            // 0x100000 without 0x10000 holds the last frame; otherwise the animation wraps and the
            // offsets reset.
            if((flags & 0x10000) == 0 && (flags & 0x100000) != 0)
            {
                frameIndex = (short)(frameSet.getAnimFrameCount(animId) - 1);
                return;
            }
            frameIndex = 0;
            offsetX = 0;
            offsetY = 0;
        }
    }

    int posX;
    int posY;
    int lastX;
    int lastY;
    int offsetX;
    int offsetY;
    int flags;
    public int paletteId;
    byte delay;
	SpriteSheet frameSet;
    short animId;
    short frameIndex;
    short frameTicks;
    boolean frameChanged;
    byte state;
    byte extra;
}
