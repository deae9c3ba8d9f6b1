/*
 * Drives the menu from choosing the first language to the second game's buy link, then checks that
 * the menu loop stops with launchState 3 and pendingLink back at -1.
 */
package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuBuyLinkTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	@Test
	public void buyLinkOpensAndEndsTheApp() throws Exception {
		pickLanguage(0);
		press(DOWN);
		press(RIGHT); // BLB2's buy link: Full-Version-URL-BLB2 is in the manifest
		// The Check passes once PlayerCanvas.thread is null, the state the test names "loop
		// ended".
		waitFor("loop ended", new Check() { public boolean ok() throws Exception { return get("jukebox.PlayerCanvas", "thread") == null; } });
		assertEquals(3, number("jukebox.cMIDlet", "launchState"));
		assertEquals(-1, number("jukebox.PlayerCanvas", "pendingLink"));
	}
}
