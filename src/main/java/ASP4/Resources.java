package ASP4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The packs, texts, sounds and random numbers the game reads. A pack is read whole on open: u16 LE
 * count N, N x u32 LE offsets (relative to the end of the header, the first 0, the last the end),
 * and entry i between offsets i and i + 1. One pack is open at a time; seek moves the read cursor
 * to the start of an entry. A text table entry is u16 LE count, then count strings of u16 LE length
 * and UTF-8 bytes, indexed by text id. Sounds are MIDI entries played on channels, one player each.
 */
final class Resources {
    static byte[] data;
    static int[] offsets;
    static int pos;

    /** Text by id, from the last table read. */
    static byte[][] stringTable;

    /** Sound data by id, read from the open pack by loadSound. */
    static byte[][] sounds = new byte[9][];
    static Player[] players;
    /** Sound id on each channel, -1 when the channel holds none. */
    static int[] channelStates;
    static int[] volumes;
    /** Set when a sound could not be started. */
    static boolean interrupted;

    /** cos(2 pi i / 2048) in 4.12 fixed point (entry 512 - a is sin a). */
    static short[] sinTable = new short[2048];
    static Random generator = new Random();

    static {
        for (int i = 0; i < 2048; i++)
            sinTable[i] = (short) (Math.cos(i * Math.PI / 1024) * 4096);
        initSound();
    }

    static void open(String name) throws Exception {
        InputStream in = "a".getClass().getResourceAsStream(name);
        DataInputStream din = new DataInputStream(in);
        int count = din.readUnsignedByte() | din.readUnsignedByte() << 8;
        offsets = new int[count];
        for (int i = 0; i < count; i++)
            offsets[i] = din.readUnsignedByte() | din.readUnsignedByte() << 8 | din.readUnsignedByte() << 16 | din.readUnsignedByte() << 24;
        data = new byte[offsets[count - 1]];
        din.readFully(data);
        din.close();
        pos = 0;
    }

    static void close() {
        data = null;
        offsets = null;
    }

    static void seek(int entry) {
        pos = offsets[entry];
    }

    static void skip(int n) {
        pos += n;
    }

    static int readByte() {
        return data[pos++] & 0xff;
    }

    static int readShort() {
        return (short) (readByte() | readByte() << 8);
    }

    static void read(byte[] dst, int off, int len) {
        System.arraycopy(data, pos, dst, off, len);
        pos += len;
    }

    static byte[] readEntry(int entry) {
        byte[] b = new byte[offsets[entry + 1] - offsets[entry]];
        seek(entry);
        read(b, 0, b.length);
        return b;
    }

    static Image readImage(int entry) {
        return Image.createImage(data, offsets[entry], offsets[entry + 1] - offsets[entry]);
    }

    /** A value with fractionBits fraction bits in the 4.12 fixed point used everywhere. */
    static int toFixed(int value, int fractionBits) {
        return value << 12 >> fractionBits;
    }

    /** Reads text table entry of the open pack into stringTable. */
    static void readTexts(int entry) {
        seek(entry);
        byte[][] table = new byte[readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[readShort()];
            read(table[i], 0, table[i].length);
        }
        stringTable = table;
    }

    static byte[] getTextBytes(int id) {
        return stringTable[id];
    }

    static String getText(int id) {
        try {
            return new String(stringTable[id], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static void initSound() {
        if (players != null)
            for (int i = 0; i < players.length; i++)
                release(i);
        players = new Player[10];
        channelStates = new int[10];
        volumes = new int[10];
        for (int i = 0; i < 10; i++) {
            channelStates[i] = -1;
            volumes[i] = 100;
        }
    }

    static void loadSound(int id) {
        sounds[id] = readEntry(id);
    }

    static void freeSound(int id) {
        sounds[id] = null;
    }

    /**
     * Readies sound id on a channel without starting it; a sound freed (or never loaded), or one
     * whose player comes back closed (no sound device), is left out.
     */
    static void prepareSound(int id, int channel) {
        if (channelStates[channel] == id && players[channel] != null || sounds[id] == null)
            return;
        release(channel);
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            if (p.getState() == Player.CLOSED)
                return;
            p.realize();
            p.prefetch();
            players[channel] = p;
            channelStates[channel] = id;
            setVolume(channel, volumes[channel]);
        } catch (Exception e) {
            if (p != null && players[channel] != p)
                p.close();
            interrupted = true;
        }
    }

    /**
     * Plays sound id on a channel, loops times, 0 for ever. A sound the device cannot play (no
     * audio line) or one freed is skipped and counts as started, so no caller waits for it.
     */
    static boolean playSound(int id, int channel, int loops) {
        if (sounds[id] == null && channelStates[channel] != id)
            return true;
        prepareSound(id, channel);
        if (players[channel] == null)
            return true;
        try {
            Player p = players[channel];
            if (p.getState() == Player.STARTED)
                p.stop();
            p.setMediaTime(0);
            p.setLoopCount(loops == 0 ? -1 : loops);
            p.start();
        } catch (Exception e) {
            interrupted = true;
        }
        return true;
    }

    static boolean isPlaying(int channel) {
        return players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    static void stopSound(int channel) {
        try {
            if (players[channel] != null)
                players[channel].stop();
        } catch (Exception e) {
        }
    }

    static void release(int channel) {
        if (players[channel] != null)
            players[channel].close();
        players[channel] = null;
        channelStates[channel] = -1;
    }

    /** Volume 0 to 100 of a channel, kept for the sounds it plays later. */
    static void setVolume(int channel, int level) {
        volumes[channel] = level;
        if (players[channel] != null) {
            VolumeControl v = (VolumeControl) players[channel].getControl("VolumeControl");
            if (v != null)
                v.setLevel(level);
        }
    }

    /** From lo up to hi, hi excluded. */
    static int random(int lo, int hi) {
        return lo + (generator.nextInt() & 0x7fffffff) % (hi - lo);
    }

    /** From lo up to hi, hi included. */
    static int randomInt(int lo, int hi) {
        return random(lo, hi + 1);
    }
}
