/*
 * Plays sounds through the MIDP media API using one Player slot and a six-entry ring cache of byte
 * streams read with GameCanvas.readEntry. A request runs playInternal, which stops and closes the
 * slot, then createPlayer, which chooses a MIME type from the stream's first byte, then
 * setLoopCount and start. All state is static. The static block runs the constructor once so the
 * arrays exist before any call. The playback, stop and release methods return early while enabled
 * is false.
 */
package CSIM;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Controller {
   public static Player[] players;
   public static short[] playerSoundIds;
   public static byte[] playerTypes;
   /**
    * Receives the third argument of playInternal; releaseSound resets it to -1.
    */
   public static byte[] playerFlags;
   /**
    * With a single slot, createPlayer wraps this back to 0 after every creation.
    */
   public static byte nextPlayerSlot;
   public static ByteArrayInputStream[] streamCache;
   public static short[] streamCacheIds;
   /**
    * Ring position for the next insertion, 0 to 5; an insert overwrites whatever stream held that
    * slot.
    */
   public static byte nextStreamSlot;

   static {
      new Controller();
   }

   // First byte of each supported media file, indexed like mimeTypes
   public static byte[] formatSignatures = new byte[]{77, 82, 35, 73};
   public static String[] mimeTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mp3"};
   /**
    * Indices into mimeTypes and formatSignatures: 0, 1 and 2.
    */
   public static int midiType = 0;
   public static int wavType = midiType + 1;
   public static int amrType = wavType + 1;
   /**
    * When false, createPlayer reuses a cached stream if one exists but adds no new ones.
    */
   public static boolean cacheEnabled = false;
   public static boolean enabled;
   public static int cooldownMillis;
   public static long lastPlayTime;

   /**
    * Ids of -1 mark empty cache and player slots, so lookups for any real sound id miss them.
    */
   public Controller() {
      players = new Player[1];
      playerSoundIds = new short[1];
      playerTypes = new byte[1];
      playerFlags = new byte[1];
      streamCache = new ByteArrayInputStream[6];
      streamCacheIds = new short[6];
      nextStreamSlot = 0;

      for(int i = 0; i < 6; ++i) {
         streamCacheIds[i] = -1;
      }

      clearSlots();
   }

   public static void clearSlots() {
      for(int i = 0; i < 1; ++i) {
         playerSoundIds[i] = -1;
         playerTypes[i] = -1;
      }

      nextPlayerSlot = 0;
   }

   public static ByteArrayInputStream findCachedStream(int soundId) {
      for(int i = 0; i < 6; ++i) {
         if (streamCacheIds[i] == soundId) {
            return streamCache[i];
         }
      }

      return null;
   }

   /**
    * On a miss, the entry is read and stored at the ring position, so the seventh new id replaces
    * the first.
    */
   public static ByteArrayInputStream loadStream(int soundId) {
      ByteArrayInputStream stream = null;
      stream = findCachedStream(soundId);
      if (stream == null) {
         stream = new ByteArrayInputStream(GameCanvas.readEntry(soundId));
         streamCache[nextStreamSlot] = stream;
         streamCacheIds[nextStreamSlot] = (short)soundId;
         ++nextStreamSlot;
         if (nextStreamSlot > 5) {
            nextStreamSlot = 0;
         }
      }

      return stream;
   }

   public static int createPlayer(int soundId) {
      ByteArrayInputStream stream = null;
      if (cacheEnabled) {
         stream = loadStream(soundId);
      } else {
         stream = findCachedStream(soundId);
      }

      if (stream == null) {
         stream = new ByteArrayInputStream(GameCanvas.readEntry(soundId));
      }

      byte slot = nextPlayerSlot;
      // Rewinds to the mark, 0 for these streams, so a cached stream read earlier can be checked
      // again.
      stream.reset();
      int fileType = stream.read();
      int mimeIndex = -1;

      for(int i = 0; i < formatSignatures.length; ++i) {
         if (fileType == formatSignatures[i]) {
            mimeIndex = i;
         }
      }

      // A first byte matching no signature returns -1 without creating a player.
      if (mimeIndex != -1) {
         // Rewound again so the Player receives the whole file, signature byte included.
         stream.reset();

         try {
            players[slot] = Manager.createPlayer(stream, mimeTypes[mimeIndex]);
            resetCooldown();
            playerSoundIds[slot] = (short)soundId;
            playerTypes[slot] = (byte)mimeIndex;
            ++nextPlayerSlot;
            if (nextPlayerSlot > 0) {
               nextPlayerSlot = 0;
            }

            // Returns the slot index on success, or -1 if creation throws.
            return slot;
         } catch (Exception e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Plays with the given loop count and flag 1; unlike playOneShot, it does not check soundId
    * against GameCanvas.soundLengths.
    */
   public static void play(int soundId, int loops) {
      playLooped(soundId, loops, 1);
   }

   private static void playLooped(int soundId, int loops, int loopCount) {
      playInternal(soundId, loops, loopCount);
   }

   /**
    * Plays once, and only when enabled and soundId is within GameCanvas.soundLengths.
    */
   public static void playOneShot(int soundId) {
      playIfReady(soundId, 1);
   }

   private static void playIfReady(int soundId, int delay) {
      if (enabled && soundId >= 0 && soundId < GameCanvas.soundLengths.length) {
         playWithFlag(soundId, delay);
      }
   }

   private static void playWithFlag(int soundId, int delay) {
      playInternal(soundId, 1, delay);
   }

   private static void playInternal(int soundId, int loops, int loopCount) {
      long now = System.currentTimeMillis();
      // An elapsed time of 0 (same millisecond) or below 0 is not throttled.
      long elapsed = now - lastPlayTime;
      // Ignore requests arriving less than 50 ms after the last start
      if (elapsed > 0L && elapsed < 50L) {
         return;
      }
      if (!enabled) return;

      try {
         int soundCode = 0;
         // The single slot is stopped and closed before each new sound, so starting one sound ends
         // whatever was playing.
         stopPlayers();
         closePlayers();
         int slot = createPlayer(soundId);
         if (slot > -1) {
            players[slot].setLoopCount(loops);
            playerFlags[slot] = (byte)loopCount;
            players[slot].start();
            // Taken after start, so the 50 ms window counts from when playback began.
            lastPlayTime = System.currentTimeMillis();
            resetCooldown();
         }
      } catch (Exception e) {
      }
   }

   public static void stopPlayers() {
      if (!enabled) {
         return;
      }
      try {
         for (int i = 0; i < 1; i++) {
            stopSlot(i);
         }
      } catch (Exception e) {
      }
   }

   public static void closePlayers() {
      if (!enabled) return;
      try {
         for (int i = 0; i < 1; i++) {
            if (players[i] != null) {
               players[i].close();
               players[i] = null;
            }
         }
      } catch (Exception e) {
      }
   }

   private static void stopSlot(int slot) {
      if (!enabled) {
         return;
      }
      try {
         if (players[slot] == null) {
            return;
         }
         int state = players[slot].getState();
         if (state == Player.CLOSED || state == Player.UNREALIZED) {
            return;
         }
         players[slot].stop();
         // MIDI players are released; other formats are rewound for reuse
         if (playerTypes[slot] != midiType) {
            players[slot].setMediaTime(0);
         } else {
            players[slot].deallocate();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Drops every cache entry for the id, moving nextStreamSlot back one per removal (not below 0),
    * and closes the player if it holds that sound, so the next request reads the entry again.
    */
   public static void releaseSound(int soundId) {
      if (!enabled) {
         return;
      }
      try {
         for (int i = 0; i < 6; i++) {
            if (streamCacheIds[i] == soundId) {
               streamCache[i].close();
               streamCache[i] = null;
               streamCacheIds[i] = -1;
               nextStreamSlot--;
               if (nextStreamSlot < 0) {
                  nextStreamSlot = 0;
               }
            }
         }
         if (playerSoundIds[0] == soundId && players[0] != null) {
            players[0].close();
            players[0] = null;
            playerSoundIds[0] = -1;
            playerTypes[0] = -1;
            playerFlags[0] = -1;
         }
      } catch (Exception e) {
      }
   }

   private static void resetCooldown() {
      cooldownMillis = 50;
   }

   /**
    * Only the first slot holding the id is checked; the result is true only if that Player is
    * STARTED.
    */
   static boolean isPlaying(int soundId) {
      if (!enabled) {
         return false;
      }
      for (int i = 0; i < 1; i++) {
         if (players[i] != null && playerSoundIds[i] == soundId) {
            if (players[i].getState() == Player.STARTED) {
               return true;
            }
            return false;
         }
      }
      return false;
   }
}
