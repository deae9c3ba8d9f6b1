/*
 * Plays sounds through a single channel. play filters a request by index, by the enabled flags and
 * by priority, then queues the index with its loop count. update, called regularly, starts the
 * queued sound: it releases the current player, then uses a prepared player or builds one from the
 * stored byte stream. getChannel always returns 0, and every channel array has one entry.
 */
package BLB2;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager{
    static boolean musicEnabled  = false;
    static boolean sfxEnabled = false;
    static boolean[] isQueued;
    static int[] queuedSound;// song to be played
    static int[] loopCounts;
    static ByteArrayInputStream[] dataStreams;	// music source
    static Player[] preparedPlayers;    //for prepared
    static Player[] activePlayers; // Currently playing sounds
    /**
     * A lower value wins: while the channel is busy, a request replaces the current sound only if
     * its value is strictly lower.
     */
    static byte[] priorities = { 4, 5, 5, 0, 2, 2, 2, 2, 2, 0, 2, 100, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 100 };
    static byte[] mimeTypeIndex;
    static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr" };
    static boolean mediaEnabled = false;

    /**
     * Initialize sound caches
     */
    static void init(int size) {
    	// init must run before loadSound, play or stopAll; size is the number of sound slots.
    	mimeTypeIndex = new byte[size];
        preparedPlayers = new Player[size];
        activePlayers = new Player[1];

        isQueued = new boolean[1];
        queuedSound = new int[1];
        loopCounts = new int[1];

        for (int i = 0; i < activePlayers.length; ++i) {
            isQueued[i] = false;
            queuedSound[i] = -1;
            loopCounts[i] = 0;
        }

        dataStreams = new ByteArrayInputStream[size];
    }

    /**
     * Load one sound into memory
     */
    static void loadSound(byte[] data, int index, int format, boolean realizePlayer) {
        if (data == null) return;
        if (data.length == 0) return;
		try {
    		// Kept so that update can rewind the stream and build a new player from it on each
    		// play.
    		dataStreams[index] = new ByteArrayInputStream(data);
    		mimeTypeIndex[index] = (byte) format;
    		if (realizePlayer) {	//for prepared
    			// Bit 0x80 of format is masked off before the MIME type is picked, so format 0x82
    			// selects index 2, "audio/midi"; failures are swallowed, so a slot may hold its
    			// stream without a prepared player.
    			preparedPlayers[index] = Manager.createPlayer(dataStreams[index], mimeTypes[(format & (~0x80)) & 0xff]);
    			preparedPlayers[index].realize();
    		    preparedPlayers[index].prefetch();
    		}
        }
        catch (Exception e) {
        }
    }

    static int getChannel() {
        return 0;
    }

    /**
     * True while a request is pending on the channel, or when the active player is started and
     * this index is the channel's current sound.
     */
    static boolean isPrepared(int index) {
        int available = getChannel();

        if (isQueued[available])
            return true;

        if (activePlayers[available] != null){
            try {
                if (activePlayers[available].getState() != Player.STARTED || queuedSound[available] != index)
                    return false;
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Here index is a channel number; the method returns false before init, and true when a
     * request is queued or the channel's player is started.
     */
    static boolean isReady(int index) {

        if(isQueued==null){
        	return false;
        }
        
        if (isQueued[index])
            return true;

        if (activePlayers[index] != null) {
            try {
                if (activePlayers[index].getState() != Player.STARTED)
                    return false;
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    static void play(int index, int loopCount) {
        // These indexes are ignored outright.
        switch (index) {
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
            default:
                if (index > -1 && (dataStreams != null || preparedPlayers != null)) {
					// Indexes below 12 are effects gated by sfxEnabled, and 12 and up are music
					// gated by musicEnabled.
					if(index<12){
						if(!sfxEnabled){
							return;
						}
					}else{
						if(!musicEnabled){
							return;
						}
					}
					// A sound whose priority is 3 is queued only during a race.
					if (Game.inRace || (priorities[index] != 3)) {
						int available = getChannel();
						if (isReady(available)) {
							if (index == queuedSound[available]) {
								return;
							}
							//if priority level is same/higher, skip sound
							if (queuedSound[available] >= 0 && priorities[index] >= priorities[queuedSound[available]]) {
								return;
							}
						}
						// Only the latest request is kept until update consumes it.
						loopCounts[available] = loopCount;
						queuedSound[available] = index;
						isQueued[available] = true;
					}
				}
			}
	}

    /**
     * Stops early and leaves the request queued if its index is negative or its category is
     * disabled.
     */
    static void update() {
        if(activePlayers==null)return;
        int numPlayers = activePlayers.length;
		for (int i = 0; i < numPlayers; ++i) {
			if (isQueued[i]) {
				if (queuedSound[i] < 0)
					return;

				if (queuedSound[i] < 12) {
					if (!sfxEnabled)
						return;
				} else if (!musicEnabled)
					return;

				// The flag is cleared before playback is tried, so a failure below drops the
				// request instead of retrying it.
				releasePlayer(i);
				isQueued[i] = false;
				Player player;

				try {

					int mimeId = mimeTypeIndex[queuedSound[i]];
					Object playerObj = null;

					//if there's already a pre-cached player with that file, use it.
					if (preparedPlayers[queuedSound[i]]!=null){
						player = preparedPlayers[queuedSound[i]]; 
					}else{
						int soundIndex=queuedSound[i];
						// With no loaded data the request is simply dropped.
						if (dataStreams[soundIndex] == null)
							return;
						// Rewinds so that a stream read by an earlier player starts from the
						// beginning.
						dataStreams[soundIndex].reset();

						player = Manager.createPlayer(dataStreams[soundIndex], mimeTypes[mimeId &  ~0x80 & 0xff]);
						activePlayers[i] = player;
						player.realize();
					    player.prefetch();
					}
					activePlayers[i] = player;
					player.setLoopCount(loopCounts[i]);
					player.start();
					return;
				} 
				catch (Exception e) {
					// On failure the player is released, garbage collection is requested and the
					// thread pauses for 100 ms.
					releasePlayer(i);
					System.gc();
					try{
						Thread.sleep(100L);
					}catch(Exception g){}
				}
			}
		}
    }

    /**
     * Stop, deallocate and close run in order; a cached prepared player is only stopped.
     * If any step throws, the reference is kept.
     */
    private static void releasePlayer(int index) {
        if (activePlayers[index] != null) {
            try {
                activePlayers[index].stop();
                if (!isCachedPlayer(activePlayers[index])) {
                    activePlayers[index].deallocate();
                    activePlayers[index].close();
                }
                activePlayers[index] = null;
            }
            catch (Exception e) {
            }
        }
    }

    private static boolean isCachedPlayer(Player player) {
        // Compared by identity against every prepared slot.
        for (int j = 0; j < preparedPlayers.length; ++j) {
            if (preparedPlayers[j] == player)
                return true;
        }
        return false;
    }

    /**
     * Requires init; releases every channel and clears its queue, so nothing starts on the next
     * update.
     */
    public static void stopAll() {
        for (int i = 0; i < activePlayers.length; ++i) {
            releasePlayer(i);
        }

        for (int i = 0; i < activePlayers.length; ++i) {
            isQueued[i] = false;
            queuedSound[i] = -1;
            loopCounts[i] = 0;
        }
    }
}
