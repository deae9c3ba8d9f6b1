package MPL2;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.PlayerCanvas;
import jukebox.cMIDlet;

/**
 * MPL2's canvas and game thread. Data comes from packs laid out like the menu's (u16 count N,
 * N x u32 offsets from the end of the header, N - 1 entries): /MPL2/spr holds the sprite sheet,
 * /MPL2/snd the tracks by slot.
 */
public final class GameData extends Canvas implements Runnable
{
    static int platformId;
    static int variantId;
    static byte scratch[];

    static String resourceName;
    static InputStream stream;
    static byte buffer[];
    static int bufferPos;

    static boolean running;
    static Thread soundThread;
    static Sprite sprite;

    public GameData()
    {
        setFullScreenMode(true);
    }

    static void selectResource(String name)
    {
        resourceName = name;
    }

    /**
     * Entry index of the selected pack, or null if it cannot be read; the stream stays open until
     * closeStream.
     */
    static byte[] readBytes(int index)
    {
        try
        {
            stream = "a".getClass().getResourceAsStream(resourceName);
            DataInputStream in = new DataInputStream(stream);
            int count = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            int offsets[] = new int[count];
            for(int i = 0; i < count; i++)
                offsets[i] = in.readUnsignedByte() + (in.readUnsignedByte() << 8) + (in.readUnsignedByte() << 16) + (in.readUnsignedByte() << 24);
            in.skipBytes(offsets[index]);
            byte data[] = new byte[offsets[index + 1] - offsets[index]];
            in.readFully(data);
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    static void useBuffer(byte data[])
    {
        buffer = data;
        bufferPos = 0;
    }

    /** The rest of the buffer as little-endian shorts. */
    static short[] readShorts() throws Exception
    {
        short values[] = new short[(buffer.length - bufferPos) / 2];
        for(int i = 0; i < values.length; i++, bufferPos += 2)
            values[i] = (short)((buffer[bufferPos] & 0xff) + (buffer[bufferPos + 1] << 8));
        return values;
    }

    static byte[] readAngles()
    {
        return buffer;
    }

    static void closeStream()
    {
        try
        {
            stream.close();
        }
        catch(Exception e) {}
        stream = null;
    }

    static void releaseBuffer()
    {
        buffer = null;
    }

    static byte[] loadTrackBytes(int track) throws Exception
    {
        selectResource("/MPL2/snd");
        byte data[] = readBytes(track);
        closeStream();
        return data;
    }

    static void flush()
    {
        System.gc();
    }

    /** Graphics.drawRGB; with alpha the rows go through an image, since the host's drawRGB stores alpha-0 pixels as black. */
    static void drawRgbRows(Graphics g, int rgb[], int offset, int scan, int x, int y, int w, int h, boolean alpha)
    {
        if(!alpha)
        {
            g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
            return;
        }
        int rows[] = new int[w * h];
        for(int i = 0; i < h; i++)
            System.arraycopy(rgb, offset + i * scan, rows, i * w, w);
        g.drawImage(Image.createRGBImage(rows, w, h, true), x, y, 0);
    }

    public final void run()
    {
        running = true;
        SpriteSheet.pixelBuffer = new int[32768];
        scratch = new byte[32768];
        SpriteSheet.initCrcTable();
        FixedMath.seedRandom();

        SpriteSheet sheet = new SpriteSheet();
        selectResource("/MPL2/spr");
        sheet.load(readBytes(0), 0);
        closeStream();
        sprite = new Sprite(sheet, 120, 160);
        sprite.flags = 0x10000;

        if(PlayerCanvas.getRecordValue() <= 0)
        {
            // No plays left: the buy link instead of a play, then the hand back ends the app.
            PlayerCanvas.openConfigLink();
            cMIDlet.instance.destroyApp(true);
            return;
        }
        PlayerCanvas.decrementRecord();

        (soundThread = new Thread(new SoundPlayer())).start();
        SoundPlayer.loadTrack(11);
        if(PlayerCanvas.soundEnabled)
            SoundPlayer.requestTrack(11, false, 0, -1);

        while(running)
        {
            sprite.update();
            repaint();
            serviceRepaints();
            try { Thread.sleep(60L); } catch(Exception e) {}
        }

        SoundPlayer.running = false;
        try { soundThread.join(); } catch(Exception e) {}
        cMIDlet.instance.destroyApp(true);
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if(sprite != null)
            sprite.paint(g);
    }

    protected final void keyPressed(int key)
    {
        if(key == -6 || key == -7)
            running = false;
    }

    protected final void showNotify()
    {
        PlayerCanvas.showDisplayable(this, true);
    }

    protected final void hideNotify()
    {
        PlayerCanvas.showDisplayable(this, false);
    }

    protected final void sizeChanged(int w, int h)
    {
        PlayerCanvas.applySize(w, h);
    }
}
