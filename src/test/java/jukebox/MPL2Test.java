/*
 * Tests the MPL2 game. One test plays it from the menu with sound on and checks that its sprite
 * animates, track 11 plays, and the soft key stops the sound and uses a play. A second test loads
 * the shipped sprite resource and checks its frame and animation counts, decoded palette pixels
 * and a painted pixel row. A third runs the sound player on its own thread and checks that a
 * looping track keeps, restarts and then drops its player. That thread ends only once the running
 * flag is cleared, so the third test clears it and joins.
 */
package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MPL2Test {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	static int sprite(String field) throws Exception {
		return ((Number) get(get("MPL2.GameData", "sprite"), field)).intValue();
	}

	@Test
	public void playsWithSoundFromTheMenuAndHandsBack() throws Exception {
		pickLanguage(0);
		for (int i = 0; i < 5; i++) press(DOWN);
		press(FIRE); // SOUND ON
		// These moves count from the sound row, where FIRE left the cursor, not from the top of
		// the list.
		for (int i = 0; i < 4; i++) press(DOWN);
		launch(2);
		assertEquals("MPL2.GloftMPL2", runningLauncher());
		waitFor("MPL2 canvas shown", () -> current() == get("MPL2.GloftMPL2", "gameLoop") && get("MPL2.GameData", "sprite") != null);
		final int first = sprite("frameIndex");
		waitFor("sprite animating", () -> sprite("frameIndex") != first);
		waitFor("track 11 playing", () -> number("MPL2.SoundPlayer", "playingTrack") == 11);
		assertEquals(Player.STARTED, ((Player) get("MPL2.SoundPlayer", "currentPlayer")).getState());

		press(SOFT1);
		waitForMenu();
		assertFalse(flag("MPL2.SoundPlayer", "running"));
		assertNull(get("MPL2.SoundPlayer", "currentPlayer"));
		assertEquals(4, ((Number) call("jukebox.PlayerCanvas", "getSavedByte", 3)).intValue()); // one play used
	}

	/** The shipped sheet: its modules, animation records, and both module kinds it draws. */
	@Test
	public void shippedSheetLoadsAndDecodes() throws Throwable {
		// The resource is selected, read whole and closed, in that order, before the bytes reach
		// the sheet.
		call("MPL2.GameData", "selectResource", "/MPL2/spr");
		byte[] data = (byte[]) call("MPL2.GameData", "readBytes", 0);
		call("MPL2.GameData", "closeStream");
		Object sheet = construct("MPL2.SpriteSheet");
		invoke(sheet, "load", data, 0);
		assertEquals(2, ((Number) get(sheet, "frameCount")).intValue());
		assertArrayEquals(new byte[] { 2, 0 }, (byte[]) get(sheet, "frameTypes"));
		assertEquals(4, invoke(sheet, "getAnimFrameCount", 0));
		for (int f = 0; f < 4; f++) assertEquals(4, invoke(sheet, "getAnimFrameTicks", 0, f));

		// 0x5602: one byte per pixel through the 8888 palette (index 1 = opaque white)
		set("MPL2.SpriteSheet", "pixelBuffer", new int[32768]);
		int[] pixels = (int[]) invoke(sheet, "decodePart", 1, 0);
		for (int i = 0; i < 256; i++) assertEquals(0xFFFFFFFF, pixels[i]);

		// Frame 1 at record 1 (dx -10): the 24x24 fill from -12 and the 16x16 square from -8.
		Image img = Image.createImage(100, 60);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 60);
		invoke(sheet, "paintFrame", g, 0, 1, 50, 30, 0);
		int[] row = new int[100];
		img.getRGB(row, 0, 100, 0, 30, 100, 1);
		assertEquals(0x000000, row[27] & 0xFFFFFF);
		assertEquals(0x3060C0, row[28] & 0xFFFFFF);
		assertEquals(0x3060C0, row[31] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[32] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[47] & 0xFFFFFF);
		assertEquals(0x3060C0, row[48] & 0xFFFFFF);
		assertEquals(0x3060C0, row[51] & 0xFFFFFF);
		assertEquals(0x000000, row[52] & 0xFFFFFF);
	}

	/** A looping track (restart position 0) keeps its player while it plays, restarts when it ends, stops on an urgent stop. */
	@Test
	public void loopingTrackSlot() throws Exception {
		Thread t = new Thread((Runnable) construct("MPL2.SoundPlayer"));
		t.start();
		call("MPL2.SoundPlayer", "loadTrack", 11);
		call("MPL2.SoundPlayer", "requestTrack", 11, false, 0, -1);
		waitFor("track 11 playing", () -> number("MPL2.SoundPlayer", "playingTrack") == 11);
		Player first = (Player) get("MPL2.SoundPlayer", "currentPlayer");
		// Several polls later the same Player is still in place, so a playing track is not
		// recreated.
		Thread.sleep(400); // several polls
		assertSame(first, get("MPL2.SoundPlayer", "currentPlayer"));

		// Stopping the player by hand acts as the track ending, and a new STARTED Player must
		// replace it.
		first.stop();
		waitFor("restarted", () -> {
			Player p = (Player) get("MPL2.SoundPlayer", "currentPlayer");
			return p != null && p != first && p.getState() == Player.STARTED && number("MPL2.SoundPlayer", "playingTrack") == 11;
		});

		// An urgent request for track -1 clears both the track number and the player.
		call("MPL2.SoundPlayer", "requestTrack", -1, true, 0, 0);
		waitFor("stopped", () -> number("MPL2.SoundPlayer", "playingTrack") == -1 && get("MPL2.SoundPlayer", "currentPlayer") == null);
		set("MPL2.SoundPlayer", "running", false);
		t.join();
	}
}
