/*
 * Plays one frame animation from a FrameSet, tracking the animation id, frame index, ticks left on
 * the frame and a bit field of flags; tick advances frames and the draw methods render the current
 * frame through the FrameSet. A static pool of ten instances holds short-lived copies:
 * copyInstance claims a slot marked free, and updatePool frees slots whose animation has finished.
 * initPool must run before pooled copies are requested.
 */
package MBO2;

import javax.microedition.lcdui.Graphics;

public final class AnimPlayer
{
    FrameSet frames;
    /**
     * Bits: 1 is passed to FrameSet.drawFrame as its sixth argument, 2 marks a finished pass, 4
     * lets the animation wrap to frame 0, 8 makes drawAndTick skip the instance, and 0x8000 marks
     * a free pool slot.
     */
    int flags;
    int animId;
    int frameIndex;
    int ticksLeft;
    short frameData[];
    static AnimPlayer pool[];
    static int poolCursor;
    static boolean frozen = false;

    final void addFlags(int i)
    {
        flags |= i;
    }

    final void clearFlags(int i)
    {
        flags &= ~i;
    }

    final boolean hasFlag(int i)
    {
        if((flags & i) != 0)
            return true;
        else
            return false;
    }

    public AnimPlayer(FrameSet frameSet)
    {
        frames = frameSet;
        setAnim(0);
    }

    public AnimPlayer()
    {
    }

    public AnimPlayer(int i)
    {
        frameData = new short[i];
    }

    final void reset(FrameSet frameSet, int i, int j)
    {
        frames = frameSet;
        flags = j;
        setAnim(i);
    }

    // Flag 32768 (0x8000) marks a pool slot as free.
    public static void initPool()
    {
        // The cursor is incremented before each use, so -1 makes the first pooled copy take slot
        // 0.
        poolCursor = -1;
        pool = new AnimPlayer[10];
        for(int i = 0; i < 10; i++)
        {
            pool[i] = new AnimPlayer();
            pool[i].addFlags(32768);
        }
    }

    public static void resetPool()
    {
        poolCursor = -1;
        for(int i = 0; i < 10; i++)
            pool[i].addFlags(32768);
    }

    public static void releasePool()
    {
        pool = null;
    }

    /**
     * A busy slot whose animation has finished (flag 2) is reset to the anim and flags held in
     * frameData[0] and [1], so frameData must hold at least two entries, and freed again.
     */
    public static void updatePool()
    {
        for(int i = 0; i < 10; i++)
            if(!pool[i].hasFlag(32768) && pool[i].hasFlag(2))
            {
                short nextAnim = pool[i].frameData[0];
                short nextFlags = pool[i].frameData[1];
                pool[i].reset(GameScreen.frameSet, nextAnim, nextFlags);
                pool[i].addFlags(32768);
            }
    }

    /**
     * Scans up to eleven slots from the cursor for the free bit; if none is free, the last slot
     * visited is overwritten. The copy takes the source's frames, animation id and flags, so it is
     * busy unless the source carries 0x8000, and it restarts at frame 0.
     */
    public static AnimPlayer copyInstance(AnimPlayer source, boolean flag)
    {
        Object obj = null;
        if(flag && pool != null)
        {
            int j = 0;
            do
            {
                poolCursor++;
                poolCursor %= 10;
                obj = pool[poolCursor];
            } while(++j <= 10 && (((AnimPlayer) (obj)).flags & 0x8000) == 0);
        } else
        {
            obj = new AnimPlayer();
        }
        ((AnimPlayer) (obj)).reset(source.frames, source.animId, source.flags);
        if(source.frameData != null)
        {
            int i = source.frameData.length;
            if(((AnimPlayer) (obj)).frameData == null || ((AnimPlayer) (obj)).frameData.length < i)
                ((AnimPlayer) (obj)).frameData = new short[i];
            System.arraycopy(source.frameData, 0, ((AnimPlayer) (obj)).frameData, 0, i);
        }
        return ((AnimPlayer) (obj));
    }

    final void setAnim(int i)
    {
        clearFlags(2);
        animId = i;
        frameIndex = 0;
        ticksLeft = frames.getFrameTicks(animId, frameIndex);
        addFlags(4);
    }

    final void tick()
    {
        if(frozen)
            return;
        // The finished flag lasts only one tick on a looping animation.
        if(hasFlag(2) && hasFlag(4))
            clearFlags(2);
        ticksLeft--;
        if(ticksLeft > 0)
            return;
        frameIndex++;
        int i = frames.getFrameCount(animId);
        // At the end, looping wraps to frame 0; otherwise the index steps back so the last frame
        // stays on screen.
        if(frameIndex >= i)
        {
            addFlags(2);
            if(hasFlag(4))
                frameIndex = 0;
            else
                frameIndex--;
        }
        ticksLeft = frames.getFrameTicks(animId, frameIndex);
        // A zero-tick frame turns looping off; it still lasts one tick because ticksLeft then
        // drops below zero, after which the animation stops on its last frame.
        if(ticksLeft == 0)
            clearFlags(4);
    }

    final void drawAndTick(Graphics g, int i, int j)
    {
        if(hasFlag(8))
            return;
        int k = hasFlag(1) ? 1 : 0;
        frames.drawFrame(g, animId, frameIndex, i, j, k, 0, 0);
        tick();
    }

    final void drawAnim(Graphics g, int i, int j, int k)
    {
        // Passing the current id keeps its progress; any other id restarts from frame 0.
        if(animId != i)
            setAnim(i);
        drawAndTick(g, j, k);
    }

    final void drawStatic(Graphics g, int i, int j, int k)
    {
        if(animId != i)
            setAnim(i);
        int l = hasFlag(1) ? 1 : 0;
        frames.drawFrame(g, animId, frameIndex, j, k, l, 0, 0);
    }

    final void drawWithFlip(Graphics g, int i, int j, int k, boolean flag)
    {
        if(animId != i)
            setAnim(i);
        int l = flag ? 1 : 0;
        frames.drawFrame(g, animId, frameIndex, j, k, l, 0, 0);
    }

    final void drawFrame(Graphics g, int i, int j, int k, int l, int flipFlags)
    {
        frames.drawFrame(g, i, j, k, l, flipFlags, 0, 0);
    }
}
