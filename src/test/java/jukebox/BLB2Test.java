package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BLB2Test {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	static int state() throws Exception {
		return number("BLB2.Game", "screenId");
	}

	@Test
	public void bootsFromTheMenuThroughTheSplashToItsMenu() throws Exception {
		pickLanguage(0);
		launch(1);
		assertEquals("BLB2.GloftBLB2", runningLauncher());
		waitFor("BLB2 splash", () -> state() == 2 && get("BLB2.Game", "splashImage") != null);
		press(FIRE);
		waitFor("BLB2 main menu", () -> state() == 3 && get("BLB2.Game", "currentMenu") == get("BLB2.Game", "mainMenuItems"));
		assertNull(get("BLB2.Game", "splashImage"));
		assertEquals(1, number("BLB2.Game", "counterA"));
		Object[] sounds = (Object[]) get("BLB2.SoundManager", "dataStreams");
		for (int id = 0; id <= 14; id++) assertNotNull("sound " + id, sounds[id]); // groups 0 and 1, from /snd
		// The menu reads no keys during the first second of its state.
		waitFor("menu input open", () -> number("BLB2.Game", "elapsedMillis") >= 1000);
		press(DOWN);
		waitFor("cursor on the next row", () -> number("BLB2.Game", "counterA") == 2);
		// Browsing the rows enters none of the menu's key sequences (digit and # keys): no level is marked achieved, and the menu still moves.
		for (int key : new int[] { UP, UP, DOWN, UP, DOWN, UP, UP, UP, UP, UP }) press(key);
		assertFalse(((boolean[]) get("BLB2.Game", "achievedFlags"))[0]);
		int row = number("BLB2.Game", "counterA");
		press(DOWN);
		waitFor("cursor moved after the sequence", () -> number("BLB2.Game", "counterA") != row);
	}

	/** Play with no plays left and the trial clock untouched goes to state 31, not into a game. */
	@Test
	public void playIsRefusedWithNoPlaysLeft() throws Exception {
		set("BLB2.Game", "upsellState", 0);
		set("BLB2.Game", "timeLimit", 90000L);
		call("BLB2.Game", "handleAction", 26);
		assertEquals(31, state());
	}
}
