/*
 * Queues and plays sounds on one playback channel. allocate must run first: it sizes the per-sound
 * arrays and the channel arrays, and load then fills a sound slot with its bytes and, optionally,
 * a prefetched Player. play only records a request after checking the enable flags and priority.
 * playPending later releases the old Player and starts the queued one. stopAll empties the
 * channel. All of these share the static arrays, indexed by sound id or by channel.
 */
package app.sprite;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {
    static boolean soundEnabled = false;
    static boolean musicEnabled = false;
    static boolean[] pending;
    static int[] queuedId;
    static int[] loopCounts;
    static ByteArrayInputStream[] streams;
    static Player[] players;
    static Player[] activePlayers;
    /**
     * Indexed by sound id, so play accepts ids 0 to 25. When a request is already queued, a new
     * one is dropped unless its value is strictly smaller.
     */
    static byte[] priorities = new byte[] {
        4, 5, 5, 0, 2, 2, 2, 2, 2, 0, 
        2, 100, 0, 0, 0, 1, 1, 1, 1, 1, 
        1, 0, 1, 1, 0, 100
    };
    /**
     * Per-slot index into mimeTypes. Masking with 0xFFFFFF7F clears bit 7, so a stored 129 still
     * selects mimeTypes[1].
     */
    static byte[] typeCodes;
    static String[] mimeTypes = new String[] { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr" };
    static boolean ready = false;

    /**
     * i is the number of sound slots. The playback arrays are always one element long, which
     * matches currentChannel returning 0.
     */
    static void allocate(int i) {
        typeCodes = new byte[i];
        players = new Player[i];
        activePlayers = new Player[1];
        pending = new boolean[1];
        queuedId = new int[1];
        loopCounts = new int[1];
        for (int idx = 0; idx < activePlayers.length; ) {
            pending[idx] = false;
            queuedId[idx] = -1;
            loopCounts[idx] = 0;
            idx++;
        }
        streams = new ByteArrayInputStream[i];
    }

    /**
     * Null or empty data leaves the slot untouched. If creating the Player throws, the stream is
     * kept and players[slot] stays null, so playPending builds a Player from the stream instead.
     */
    static void load(byte[] data, int slot, int type, boolean prefetch) {
        if (data == null)
            return;
        if (data.length == 0)
            return;
        try {
            streams[slot] = new ByteArrayInputStream(data);
            typeCodes[slot] = (byte)type;
            if (prefetch) {
                players[slot] = Manager.createPlayer(streams[slot], mimeTypes[type & 255 & 0xFFFFFF7F]);
                players[slot].realize();
                players[slot].prefetch();
            }
        } catch (Exception e) {}
    }

    static int currentChannel() {
        return 0;
    }

    /**
     * True while any request is pending, whatever its id. Otherwise true only if the active Player
     * is STARTED (400) and was queued for this id.
     */
    static boolean isPlaying(int id) {
        int channel = currentChannel();
        if (pending[channel])
            return true;
        Player player;
        if ((player = activePlayers[channel]) != null) {
            try {
                if (player.getState() != 400 || queuedId[channel] != id)
                    return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same test as isPlaying without the id check. It returns false before allocate has run.
     */
    static boolean isPrepared(int channel) {
        if (pending == null)
            return false;
        if (pending[channel])
            return true;
        Player player;
        if ((player = activePlayers[channel]) != null) {
            try {
                if (player.getState() != 400)
                    return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Records the request only. Ids below 12 need musicEnabled and the rest need soundEnabled.
     * Example: with id 12 (priority 0) queued and its channel busy, a request for id 4 (priority
     * 2) is dropped, because 2 >= 0.
     */
    static void play(int id, int loops) {
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return;
        }
        if (id < 0)
            return;
        if (streams == null && players == null)
            return;
        if (id < 12) {
            if (!musicEnabled)
                return;
        } else if (!soundEnabled) {
            return;
        }
        if (!GameEngine.bgmAllowed && priorities[id] == 3)
            return;
        int channel;
        if (isPrepared(channel = currentChannel())) {
            if (id == queuedId[channel])
                return;
            // Lower value means higher priority
            if (queuedId[channel] >= 0 && priorities[id] >= priorities[queuedId[channel]])
                return;
        }
        // A later play call on a free channel overwrites these, so only the last accepted request
        // survives until playPending.
        loopCounts[channel] = loops;
        queuedId[channel] = id;
        pending[channel] = true;
    }

    /**
     * Starts at most one Player per call and returns right after start. pending is cleared before
     * the try, so a request that throws is dropped after the 100 ms pause rather than retried.
     */
    static void playPending() {
        if (activePlayers == null)
            return;
        int i;
        for (i = 0; i < activePlayers.length; ) {
            if (pending[i]) {
                if (queuedId[i] < 0)
                    return;
                if (queuedId[i] < 12) {
                    if (!musicEnabled)
                        return;
                } else if (!soundEnabled) {
                    return;
                }
                // Frees the previous Player before a new one is built, so two Players never hold
                // the channel at once.
                release(i);
                pending[i] = false;
                try {
                    byte type = typeCodes[queuedId[i]];
                    Player player = null;
                    if (players[queuedId[i]] != null) {
                        player = players[queuedId[i]];
                        // A prefetched Player is used once. Later plays of the same id rebuild
                        // from the stream.
                        players[queuedId[i]] = null;
                    } else {
                        if (streams[queuedId[i]] == null)
                            return;
                        // Rewinds the stream, which an earlier Player may have read to the end.
                        streams[queuedId[i]].reset();
                        player = Manager.createPlayer(streams[queuedId[i]], mimeTypes[type & 255 & 0xFFFFFF7F]);
                        activePlayers[i] = player;
                        player.realize();
                        player.prefetch();
                    }
                    activePlayers[i] = player;
                    player.setLoopCount(loopCounts[i]);
                    player.start();
                    return;
                } catch (Exception e) {
                    release(i);
                    System.gc();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception exception) {}
                }
            }
            i++;
        }
    }

    /**
     * If stop, deallocate or close throws, the entry stays non-null and is released again next
     * time.
     */
    private static void release(int channel) {
        if (activePlayers[channel] != null) {
            try {
                activePlayers[channel].stop();
                activePlayers[channel].deallocate();
                activePlayers[channel].close();
                activePlayers[channel] = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Reads activePlayers.length, so it needs allocate to have run. Afterwards isPlaying and
     * isPrepared return false until play queues again.
     */
    public static void stopAll() {
        for (int i = 0; i < activePlayers.length; i++)
            release(i);
        for (int j = 0; j < activePlayers.length; ) {
            pending[j] = false;
            queuedId[j] = -1;
            loopCounts[j] = 0;
            j++;
        }
    }
}
