package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BLB2BuyTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
		toBlb2Menu();
	}

	static int state() throws Exception {
		return number("BLB2.Game", "screenId");
	}

	/** Buy, the first row, sets the link; the game loop opens Full-Version-URL-BLB2 and the jukebox releases the launcher. */
	@Test
	public void buyOpensTheFullVersionLink() throws Exception {
		assertEquals(1, number("BLB2.Game", "counterA"));
		press(FIRE);
		waitFor("launcher released", () -> number("jukebox.cMIDlet", "launchState") == 3);
		assertNull(get("BLB2.Game", "fullVersionUrl"));
		assertNull(get("jukebox.cMIDlet", "launcher"));
	}
}
