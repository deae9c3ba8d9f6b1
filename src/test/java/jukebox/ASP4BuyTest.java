package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ASP4BuyTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
		pickLanguage(0);
	}

	static int screen() throws Exception {
		return number("ASP4.GameScreen", "currentScreen");
	}

	/** Buy, the first main menu item, opens the Full-Version-URL-ASP4 link; the game ends and so does the app, as the jukebox's own buy links do. */
	@Test
	public void buyOpensTheFullVersionLinkAndEndsTheGame() throws Exception {
		launch(3);
		assertEquals("ASP4.GloftASP4", runningLauncher());
		waitFor("title", () -> screen() == 15);
		press(FIRE);
		waitFor("main menu", () -> screen() == 16);
		assertEquals(0, ((int[]) get("ASP4.GameScreen", "menuSelection"))[0]);
		press(FIRE);
		waitFor("game ended", () -> get("ASP4.GloftASP4", "cache") == null);
		assertEquals(-1, screen());
		assertNull(get("ASP4.GameScreen", "activeText"));
		waitFor("app ended", () -> get("jukebox.PlayerCanvas", "thread") == null);
		assertEquals(3, number("jukebox.cMIDlet", "launchState"));
		assertFalse(flag("jukebox.PlayerCanvas", "running"));
	}
}
