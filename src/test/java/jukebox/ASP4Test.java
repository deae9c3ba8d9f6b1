package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ASP4Test {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
		pickLanguage(0);
	}

	static int screen() throws Exception {
		return number("ASP4.GameScreen", "currentScreen");
	}

	/** Splash, loads, title, main menu; Play with no plays left goes to the end screen, whose back key hands back to the menu. */
	@Test
	public void reachesTheMainMenuAndEndsWithoutPlaysLeft() throws Exception {
		launch(3);
		assertEquals("ASP4.GloftASP4", runningLauncher());
		waitFor("splash loader", () -> current() == get("ASP4.GloftASP4", "cache") && screen() == 2);
		waitFor("title", () -> screen() == 15);
		assertEquals(((Number) call("jukebox.PlayerCanvas", "getRecordValue")).intValue(), number("ASP4.GameScreen", "gameLevel"));
		press(FIRE);
		waitFor("main menu", () -> screen() == 16);

		set("ASP4.GameScreen", "gameLevel", (byte) 0);
		press(DOWN);
		press(FIRE); // Play
		waitFor("end screen", () -> screen() == 55);
		press(SOFT2);
		waitForMenu();
	}

	static int field(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	/** Depth carries into the next or previous segments and past the track's end into the next lap; only the player's lap is the race's. */
	@Test
	public void carPlacementCarriesDepthAcrossSegmentsAndLaps() throws Throwable {
		set("ASP4.GameScreen", "mapWidth", 10);
		Object player = construct("ASP4.Actor", 0);
		invoke(player, "place", 0, 9, 1500, 0);
		assertEquals(0, field(player, "segment"));
		assertEquals(476, field(player, "depth"));
		assertEquals(1, number("ASP4.Actor", "lap"));

		invoke(player, "place", 1, 0, -7168, 256);
		assertEquals(3, field(player, "segment"));
		assertEquals(0, field(player, "depth"));
		assertEquals(256, field(player, "lateral"));
		assertEquals(0, number("ASP4.Actor", "lap"));

		Object traffic = construct("ASP4.Actor", 4);
		invoke(traffic, "placeAt", 4, 9, -1, 1024);
		assertEquals(0, field(traffic, "segment"));
		assertEquals(-256, field(traffic, "lateral"));
		assertEquals(0, number("ASP4.Actor", "lap"));
	}
}
