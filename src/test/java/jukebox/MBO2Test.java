package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MBO2Test {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	static int playerFrame() throws Exception {
		return ((Number) get(get(get("MBO2.GameScreen", "screen"), "player"), "frameIndex")).intValue();
	}

	/** Launches MBO2 from the top of the game list, sees its animation advance, and hands back with the soft key. */
	static void playOnce() throws Exception {
		launch(0);
		assertEquals("MBO2.GloftMBO2", runningLauncher());
		waitFor("MBO2 canvas shown", () -> get("MBO2.GameScreen", "screen") != null && current() == get("MBO2.GameScreen", "screen")
				&& get(get("MBO2.GameScreen", "screen"), "player") != null);
		final int first = playerFrame();
		waitFor("frames advance", () -> playerFrame() != first);
		assertEquals(320, ((Canvas) current()).getHeight());
		press(SOFT2);
		waitForMenu();
		assertNull(get("MBO2.GameScreen", "screen"));
	}

	/**
	 * Each launch uses one of the five plays and the menu comes back full-screen; with none left the
	 * buy link opens instead of a play, and the app ends.
	 */
	@Test
	public void usesAPlayPerLaunchAndRefusesWithNoneLeft() throws Exception {
		pickLanguage(0);
		for (int left = 4; left >= 0; left--) {
			playOnce();
			assertEquals(left, ((Number) call("jukebox.PlayerCanvas", "getSavedByte", 1)).intValue());
			assertEquals(320, ((Canvas) current()).getHeight());
		}
		display().keyPressed(FIRE); // MBO2 again; the app may end before the key is released
		waitFor("the game ended unplayed", () -> get("jukebox.cMIDlet", "launcher") == null && get("MBO2.GameScreen", "screen") == null
				&& get("jukebox.PlayerCanvas", "instance") == null);
		Thread.sleep(1000);
		assertNull(get("jukebox.PlayerCanvas", "instance")); // no menu: the app ended
		assertEquals(0, ((Number) call("jukebox.PlayerCanvas", "getSavedByte", 1)).intValue());
	}

	static Object sheet() throws Throwable {
		InputStream in = loader.getResourceAsStream("MBO2/spr");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) data.write(b);
		Object sheet = construct("MBO2.FrameSet");
		invoke(sheet, "load", data.toByteArray(), 0);
		return sheet;
	}

	static int flags(Object p) throws Exception {
		return ((Number) get(p, "flags")).intValue();
	}

	static int frame(Object p) throws Exception {
		return ((Number) get(p, "frameIndex")).intValue();
	}

	/** Looping animation 0 (4 frames x 3 ticks), one-shot animation 1, and frozen. */
	@Test
	public void animationRules() throws Throwable {
		Object sheet = sheet();
		Object loop = construct("MBO2.AnimPlayer", sheet);
		for (int t = 1; t < 12; t++) {
			invoke(loop, "tick");
			assertEquals(t / 3, frame(loop));
			assertEquals(0, flags(loop) & 2);
		}
		invoke(loop, "tick"); // wraps: finished for one tick
		assertEquals(0, frame(loop));
		assertEquals(6, flags(loop) & 6);
		invoke(loop, "tick");
		assertEquals(4, flags(loop) & 6);

		// Animation 1: frame 0 two ticks, frame 1 zero ticks (looping off), frame 2 three ticks.
		Object once = construct("MBO2.AnimPlayer", sheet);
		invoke(once, "setAnim", 1);
		for (int t = 0; t < 2; t++) invoke(once, "tick");
		assertEquals(1, frame(once));
		assertEquals(0, flags(once) & 4);
		for (int t = 0; t < 4; t++) invoke(once, "tick");
		assertEquals(2, frame(once));
		assertEquals(2, flags(once) & 2);
		for (int t = 0; t < 5; t++) {
			invoke(once, "tick"); // holds the last frame, still finished
			assertEquals(2, frame(once));
			assertEquals(2, flags(once) & 2);
		}

		set("MBO2.AnimPlayer", "frozen", true);
		try {
			invoke(loop, "tick");
			invoke(loop, "tick");
			invoke(loop, "tick");
			assertEquals(0, frame(loop));
		} finally {
			set("MBO2.AnimPlayer", "frozen", false);
		}
	}

	/** The pool of ten: a copy takes the next free slot, a finished effect frees its slot, a full ring reuses the last slot visited. */
	@Test
	public void poolRules() throws Throwable {
		Object sheet = sheet();
		set("MBO2.GameScreen", "frameSet", sheet);
		Object effect = construct("MBO2.AnimPlayer", 2);
		invoke(effect, "reset", sheet, 1, 0);
		((short[]) get(effect, "frameData"))[0] = 1;
		call("MBO2.AnimPlayer", "initPool");
		Object[] pool = (Object[]) get("MBO2.AnimPlayer", "pool");

		Object slot = call("MBO2.AnimPlayer", "copyInstance", effect, true);
		assertSame(pool[0], slot);
		assertEquals(0, flags(slot) & 0x8000);
		assertSame(pool[1], call("MBO2.AnimPlayer", "copyInstance", effect, true));
		for (int t = 0; t < 5; t++) {
			invoke(slot, "tick");
			call("MBO2.AnimPlayer", "updatePool");
			assertEquals(0, flags(slot) & 0x8000);
		}
		invoke(slot, "tick"); // the effect's sixth and last tick
		call("MBO2.AnimPlayer", "updatePool");
		assertEquals(0x8000, flags(slot) & 0x8000);
		assertEquals(0, frame(slot));
		assertEquals(0, flags(pool[1]) & 0x8000);

		for (int i = 0; i < 8; i++) call("MBO2.AnimPlayer", "copyInstance", effect, true);
		assertSame(pool[0], call("MBO2.AnimPlayer", "copyInstance", effect, true)); // slots 2..9, then 0
		assertSame(pool[1], call("MBO2.AnimPlayer", "copyInstance", effect, true)); // all busy: after 11 tries, the last visited
		call("MBO2.AnimPlayer", "releasePool");
	}
}
