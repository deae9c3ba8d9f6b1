package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Leaving BLB2 from its main menu. */
public class BLB2LeaveTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
		toBlb2Menu();
	}

	static int state() throws Exception {
		return number("BLB2.Game", "screenId");
	}

	/** Extras (the last row, one step up from the first) then Quit: state 31, and the jukebox menu is back; BLB2 starts again from it. */
	@Test
	public void quitHandsBackToTheJukeboxMenu() throws Exception {
		press(UP);
		waitFor("extras row", () -> number("BLB2.Game", "counterA") == 10);
		press(FIRE);
		waitFor("extras menu", () -> get("BLB2.Game", "currentMenu") == get("BLB2.Game", "extrasMenuItems"));
		press(UP);
		waitFor("quit row", () -> number("BLB2.Game", "counterA") == 1);
		press(FIRE);
		waitFor("state 31", () -> state() == 31);
		waitForMenu();
		launch(1);
		assertEquals("BLB2.GloftBLB2", runningLauncher());
		// Launched again, it loads its data anew (the boot loader's state is reset), shows its splash and opens its menu.
		waitFor("splash again", () -> state() == 2 && get("BLB2.Game", "splashImage") != null);
		press(FIRE);
		waitFor("main menu again", () -> state() == 3 && get("BLB2.Game", "currentMenu") == get("BLB2.Game", "mainMenuItems"));
		assertNotNull(((Object[]) get("BLB2.Game", "sprites"))[1]);
	}
}
