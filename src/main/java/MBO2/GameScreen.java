/*
 * Runs MBO2 on its own thread: start sets running and launches run, which loads the sheet, builds
 * the pool and both players, checks the plays left, then ticks and repaints about every 60 ms
 * until running is cleared. paint runs on the UI thread and reads player and the pool that run
 * creates, so it draws only black until both exist. Leaving the loop frees the pool and ends the
 * app.
 */
package MBO2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jukebox.PlayerCanvas;
import jukebox.cMIDlet;

/**
 * MBO2's canvas and game thread: a looping animation from /MBO2/spr, and every tenth frame a short
 * effect taken from AnimPlayer's pool (slot i drawn at the bottom, column i).
 */
public class GameScreen extends Canvas implements Runnable
{
    static GameScreen screen;
    static FrameSet frameSet;

    boolean running;
    AnimPlayer player;
    AnimPlayer effect;

    public GameScreen()
    {
        setFullScreenMode(true);
    }

    public void start()
    {
        // Set before the thread starts; otherwise the loop's first check could find it false and
        // run would end at once.
        running = true;
        new Thread(this).start();
        PlayerCanvas.showDisplayable(this);
    }

    public void run()
    {
        try
        {
            InputStream in = "a".getClass().getResourceAsStream("/MBO2/spr");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for(int b; (b = in.read()) >= 0;)
                data.write(b);
            in.close();
            frameSet = new FrameSet();
            frameSet.load(data.toByteArray(), 0);
        }
        catch(Exception e) {}

        AnimPlayer.initPool();
        effect = new AnimPlayer(2);
        effect.reset(frameSet, 1, 0);
        effect.frameData[0] = 1;
        player = new AnimPlayer(frameSet);

        // A play is used; with none left the buy link opens instead, and the hand back below ends the app.
        if(PlayerCanvas.getRecordValue() <= 0)
        {
            PlayerCanvas.openConfigLink();
            running = false;
        }
        else
            PlayerCanvas.decrementRecord();

        for(int frame = 0; running; frame++)
        {
            // Frames 0, 10, 20 and so on, so the first effect starts on the first pass, then about
            // one every 600 ms.
            if(frame % 10 == 0)
                AnimPlayer.copyInstance(effect, true);
            AnimPlayer.updatePool();
            repaint();
            serviceRepaints();
            try { Thread.sleep(60L); } catch(Exception e) {}
        }

        AnimPlayer.releasePool();
        screen = null;
        cMIDlet.instance.destroyApp(true);
    }

    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if(player == null || AnimPlayer.pool == null)
            return;
        player.drawAndTick(g, 120, 140);
        for(int i = 0; i < 10; i++)
            if(!AnimPlayer.pool[i].hasFlag(0x8000))
                AnimPlayer.pool[i].drawAndTick(g, 12 + 24 * i, 260);
    }

    protected void keyPressed(int key)
    {
        // Either soft key ends the loop after its current pass.
        if(key == -6 || key == -7)
            running = false;
    }

    protected void showNotify()
    {
        AnimPlayer.frozen = false;
        PlayerCanvas.showDisplayable(this, true);
    }

    protected void hideNotify()
    {
        AnimPlayer.frozen = true;
        PlayerCanvas.showDisplayable(this, false);
    }

    protected void sizeChanged(int w, int h)
    {
        PlayerCanvas.applySize(w, h);
    }
}
