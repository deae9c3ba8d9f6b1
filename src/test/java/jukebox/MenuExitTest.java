/*
 * Picks the first language, moves the cursor up onto EXIT and fires it, then checks that the menu
 * loop stops with launchState 0.
 */
package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuExitTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	@Test
	public void exitEndsTheMenuLoop() throws Exception {
		pickLanguage(0);
		press(UP); // wraps to EXIT
		press(FIRE);
		waitFor("loop ended", new Check() { public boolean ok() throws Exception { return get("jukebox.PlayerCanvas", "thread") == null; } });
		assertEquals(0, number("jukebox.cMIDlet", "launchState"));
	}
}
