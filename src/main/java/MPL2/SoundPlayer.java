/*
 * Plays one track at a time on a background thread. requestTrack only writes shared static fields,
 * and run, once started on its own thread, reads them about every 80 ms to stop, swap or restart
 * the current Player. loadTrack must fill a slot before that track can play, either as raw bytes
 * for a Player built on each play or as a realized Player kept for reuse, and unloadTrack drops a
 * reused one. isPlaying treats a playingTrack of -1 or a null currentPlayer as nothing playing.
 */
package MPL2;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Polls requested and playing track state on its own thread. Slots above 11 are streamed when
 * useStreams is set, and every slot is streamed when Config.streamAllTracks is set; other slots
 * reuse a cached, pre-realized Player from playerCache.
 */
public final class SoundPlayer implements Runnable {
   
    /**
     * Size of midiData when it is allocated; the constructor sets it to 17.
     */
    static int slotCount;
    /**
     * Raw bytes of streamed tracks, by track index; stays null unless streaming is enabled when
     * initSlots runs.
     */
    static ByteArrayInputStream[] midiData;
  
    static Player currentPlayer;
    /**
     * Realized players for tracks that are not streamed, indexed by track number 0 to 16; a slot
     * is null until loadTrack fills it.
     */
    static Player playerCache[] = new Player[17];

    /**
     * Track asked for by requestTrack, or -1; run resets it to -1 once it has tried to start that
     * track.
     */
    static int requestedTrack;
    static int playingTrack;
    /**
     * Set by run to a playing track above 11 when a hold begins; only the start of run clears it
     * again.
     */
    static int heldTrack = -1;

    static int resumePosition;

    static int tickCount = 0;
    static boolean running;
    static boolean holdRequest;
    static boolean stopRequested;
    static boolean restartPending = false;

    static boolean useStreams = false;
	
    SoundPlayer() {
        useStreams = (GameData.platformId == 101 && GameData.variantId == 1);
        initSlots(17);
    }

    public final void run() {
	
        running = true;
        heldTrack = -1;

        while(running) {
			
            tickCount++;

            try {
				
                // Snapshot of the request fields, which requestTrack may change from another
                // thread while this tick runs.
                int nextTrack = requestedTrack;
                int resumePos = resumePosition;
                boolean stopPlaying = stopRequested;
				
                // While holdRequest is set the play branch below is skipped, so no new track
                // starts.
                if(holdRequest && playingTrack >= 0 && heldTrack < 0 && playingTrack > 11) {
                    heldTrack = playingTrack;
                }

                // A player that is no longer STARTED is replayed from the start as playingTrack.
                // This always happens when resumePosition is -1 (requestTrack with restartPos 0),
                // and otherwise only when the same track is asked for again without a stop.
                // Streamed players are closed here so the play path builds a fresh one.
                if(currentPlayer != null && !isPlaying() && (resumePos < 0 || (nextTrack == playingTrack && !stopPlaying))) {
					
                    nextTrack = playingTrack;

                    try { currentPlayer.stop(); } catch(Exception e) {}

                    // && binds tighter than ||, so with streamAllTracks false and useStreams true,
                    // track 12 is released here while track 11, a cached player, is only stopped.
                    if (Config.streamAllTracks || useStreams && playingTrack > 11) {
                        try { currentPlayer.setMediaTime(0L); } catch(Exception e) {}
                        try { currentPlayer.deallocate(); } catch(Exception e) {}
                        try { currentPlayer.close(); currentPlayer = null; } catch(Exception e) {}
                    }

                    try { Thread.sleep(10L); } catch(Exception e) {}
                }

                if(stopPlaying) {
					
                    // An urgent request tears the player down only for a different valid track or
                    // when restartPending is set.
                    if(currentPlayer != null && ((playingTrack != nextTrack && nextTrack >= 0) || restartPending)) {
						
                        restartPending = false;
						
                        try {
                            try {
                                currentPlayer.stop();
                            } catch(Exception e) {}

                            if(Config.streamAllTracks || useStreams && playingTrack > 11) {
                                try { currentPlayer.setMediaTime(0L); } catch(Exception e) {}
                                try { currentPlayer.deallocate(); } catch(Exception e) {}
                                try { currentPlayer.close(); } catch(Exception e) {}
                            }

                            currentPlayer = null;

                            try { Thread.sleep(10L); } catch(Exception e) {}

                        } catch(Exception e) {
                            stopRequested = false;
                        }
                    }

                    // The stop flag is cleared only if no newer request arrived during this tick.
                    if(nextTrack == requestedTrack) stopRequested = false;
                    playingTrack = -1;

                } else  if(nextTrack != -1 && !holdRequest) {

                    try {
						
                        // Another track replaces the one playing, whose player is released first.
                        if(playingTrack >= 0 && playingTrack != nextTrack) stopPlayer(true);

                        if(currentPlayer == null) {

                            if(Config.streamAllTracks || useStreams && nextTrack > 11) {

                                // Rewinds the stored bytes to their start, because an earlier
                                // Player for this track may have consumed the stream.
                                midiData[nextTrack].reset();

                                String midiType = "audio/midi";
                                // Tracks 0 to 10 get the WAV type and 11 upward MIDI. With
                                // useStreams alone only tracks above 11 are streamed, so WAV is
                                // chosen here only when streamAllTracks is set.
                                if(nextTrack < 11) midiType = "audio/wav";
                                currentPlayer = Manager.createPlayer(midiData[nextTrack], midiType);
                            } else {

                                currentPlayer = playerCache[nextTrack];
                            }
                        }

                        // Failures in realize or prefetch are ignored, but a failure in
                        // setMediaTime or start skips the playingTrack update.
                        try { currentPlayer.realize(); } catch(Exception e) {}
                        try { currentPlayer.prefetch(); } catch(Exception e) {}

                        currentPlayer.setMediaTime(0L);
                        currentPlayer.start();
                        try { Thread.sleep(10L); } catch(Exception e) {}
                        playingTrack = nextTrack;
						
                    } catch(Exception e) {}

                    // Cleared only if unchanged, so a request made during this tick survives. A
                    // start that threw is still cleared and is not retried.
                    if(nextTrack == requestedTrack) requestedTrack = -1;
                }

                try { Thread.sleep(80L); } catch(Exception e) {}

            } catch(Exception exc) {
				
                // Any other failure in a tick drops the pending request and releases the player;
                // the loop keeps running.
                requestedTrack = -1;
                stopPlayer(true);
            }
        }

        stopPlayer(true);
    }

    /**
     * When isCritical is true, or stop throws, streamed players are also rewound, deallocated and
     * closed, and currentPlayer is dropped. Cached players stay in playerCache for reuse. Each
     * call shown passes true.
     */
    private static void stopPlayer(boolean isCritical) {
        stopRequested = false;

        if(playingTrack == -1 || currentPlayer == null) return;
        int stoppedTrack = playingTrack;
        playingTrack = -1;

        try {
            currentPlayer.stop();
        } catch(Exception e) {
            isCritical = true;
        }

        if(isCritical) {

            try {
                // The track saved before playingTrack was reset decides whether the player is
                // released.
                if(Config.streamAllTracks || (useStreams && stoppedTrack > 11)) {
                    currentPlayer.setMediaTime(0L);
                    currentPlayer.deallocate();
                }
            } catch(Exception e) {}

            try {
                if(Config.streamAllTracks || (useStreams && stoppedTrack > 11)) {
                    currentPlayer.close();
                }
            } catch(Exception e) {}

            currentPlayer = null;
        }

        try { Thread.sleep(5L); } catch(Exception e) {}
    }

    /**
     * Only records the request for run to act on within a tick. isUrgent makes run stop the
     * current track first, and restartPos 0 is stored as -1, which makes run replay a finished
     * track.
     */
    static void requestTrack(int trackIndex, boolean isUrgent, int restartPos, int loopCount) {
        stopRequested = isUrgent;
        requestedTrack = trackIndex;
        resumePosition = restartPos == 0 ? -1 : restartPos;
    }

    /**
     * A player that has reached its end reports a state other than STARTED and therefore counts as
     * not playing.
     */
    static boolean isPlaying() {
        boolean playing = false;

        if(playingTrack == -1 || currentPlayer == null) return playing;

        playing = currentPlayer.getState() == Player.STARTED;

        return playing;
    }

    private static void initSlots(int maxTracks) {
		
        requestedTrack = -1;
        playingTrack = -1;
        slotCount = maxTracks;
		
        // When neither streaming flag is set, midiData stays null and every play path uses
        // playerCache instead.
        if(Config.streamAllTracks || useStreams) {
			
            midiData = new ByteArrayInputStream[slotCount];
        }
    }

    static void loadTrack(int trackId) {
        try {

            byte[] trackBytes = GameData.loadTrackBytes(trackId);
			
            // Streamed tracks keep only their bytes, while the others get one realized Player that
            // each play reuses. Any failure, including a trackId above 16, is swallowed and leaves
            // the slot as it was.
            if(Config.streamAllTracks || (useStreams && trackId > 11)) {
				
                midiData[trackId] = new ByteArrayInputStream(trackBytes);
            } else {
				
                String midiType = "audio/midi";
                if(trackId < 11) {
					
					midiType = "audio/wav";
					
				}
				
                playerCache[trackId] = Manager.createPlayer(new ByteArrayInputStream(trackBytes), midiType);
                playerCache[trackId].realize();
            }

        } catch(Exception e) {}
    }

    static void unloadTrack(int trackId) {
        if(trackId < 0) return;

        // Only releases the cached player; the stream slots are kept.
        if(playerCache[trackId] != null && playerCache[trackId] != currentPlayer) {
            // The player in use is not closed, and clearing the slot below leaves it reachable
            // through currentPlayer.
            try { playerCache[trackId].close(); } catch(Exception e) {}
        }
        playerCache[trackId] = null;
        System.gc();
    }
}
