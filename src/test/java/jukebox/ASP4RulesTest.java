package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules ASP4's race rests on, run on its classes once the game has been picked and quit (its thread stopped). */
public class ASP4RulesTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
		pickLanguage(0);
		launch(3);
		runningLauncher();
		waitFor("title", () -> number("ASP4.GameScreen", "currentScreen") == 15);
		press(FIRE);
		waitFor("main menu", () -> number("ASP4.GameScreen", "currentScreen") == 16);
		press(UP);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitFor("end screen", () -> number("ASP4.GameScreen", "currentScreen") == 55);
		press(SOFT2);
		waitForMenu();
	}

	static int field(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void setField(Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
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

	/** Seven cars ahead at the start, two on the road: passing them moves the player up, one left ten segments behind makes way for the next, a crash sends the one ahead back to the field. */
	@Test
	public void positionCountsTheFieldAhead() throws Throwable {
		set("ASP4.GameScreen", "mapWidth", 60);
		Object player = construct("ASP4.Actor", 0), rival = construct("ASP4.Actor", 1);
		Object[] cars = (Object[]) java.lang.reflect.Array.newInstance(type("ASP4.Actor"), 2);
		cars[0] = construct("ASP4.Actor", 4);
		cars[1] = construct("ASP4.Actor", 4);
		set("ASP4.GameScreen", "player", player);
		set("ASP4.GameScreen", "bossPlayer", rival);
		set("ASP4.GameScreen", "dynamicActors", cars);
		set("ASP4.Actor", "spawnRates", new int[7][2]);
		invoke(player, "place", 1, 10, 500, 0);
		call("ASP4.Actor", "resetTraffic");
		invoke(rival, "updateRival", 0);
		assertEquals(7, field(rival, "rank"));
		assertEquals(1024, ((Number) invoke(cars[1], "distanceTo", player)).intValue());
		invoke(player, "advance", 2048);
		invoke(rival, "updateRival", 0);
		assertEquals(5, field(rival, "rank"));
		invoke(player, "advance", 10240);
		invoke(cars[0], "update", 0);
		assertEquals(4, number("ASP4.Actor", "waiting"));
		invoke(rival, "updateRival", 0);
		assertEquals(5, field(rival, "rank"));
		call("ASP4.Actor", "clearTraffic");
		assertEquals(5, number("ASP4.Actor", "waiting"));
	}

	/** In the race the held keys drive the player; past the finish it brakes to a standstill whatever is held. */
	@Test
	public void playerDrivesFromTheKeysAndStopsPastTheFinish() throws Throwable {
		Object player = construct("ASP4.Actor", 0);
		setField(player, "topSpeeds", new int[] { 227555, 0, 0, 0 });
		setField(player, "gearSpeeds", new int[] { 0, 45511, 91022, 136533, 182044, 227555 });
		set("ASP4.GameScreen", "frameKeys", new byte[20]);
		((byte[]) get("ASP4.GameScreen", "frameKeys"))[11] = 2; // up held
		set("ASP4.GameScreen", "currentScreen", 47);
		set("ASP4.GameScreen", "isGoldMedal", false);
		for (int i = 0; i < 20; i++) invoke(player, "steer", 409);
		assertEquals(256, field(player, "throttle"));
		int speed = field(player, "speed");
		assertTrue(speed > 136533 && speed < 227555);
		assertEquals(3, field(player, "gear"));
		assertEquals(speed, field(player, "height")); // the rev needle's reading

		set("ASP4.GameScreen", "isGoldMedal", true);
		invoke(player, "steer", 409);
		assertEquals(-256, field(player, "throttle"));
		assertEquals(speed - (409 << 4), field(player, "speed"));
		for (int i = 0; i < 40; i++) invoke(player, "steer", 409);
		assertEquals(0, field(player, "speed"));
	}

	/** On a straight flat road each of the ten slices lies 1024 farther, centred under the camera, no wider and nearer the horizon than the last. */
	@Test
	public void roadProjectionOfAStraightFlatRoad() throws Throwable {
		set("ASP4.GameScreen", "mapWidth", 20);
		set("ASP4.GameScreen", "columnA", new int[20]);
		set("ASP4.GameScreen", "columnB", new int[20]);
		Object player = construct("ASP4.Actor", 0);
		set("ASP4.GameScreen", "player", player);
		for (String f : new String[] { "cameraSegment", "phase", "cameraAngle", "cameraLateral", "cameraDepth", "combo" }) set("ASP4.GameScreen", f, 0);
		set("ASP4.GameScreen", "cameraHeight", 420);
		set("ASP4.GameScreen", "roadHalfWidth", 300);
		set("ASP4.GameScreen", "ambientR", 128);
		set("ASP4.GameScreen", "horizonY", 190);
		set("ASP4.GameScreen", "actorCounts", new short[10]);
		set("ASP4.GameScreen", "actorCountsB", new short[10]);
		for (String f : new String[] { "ghostX", "scoreLow", "scoreHigh", "costTable" }) set("ASP4.GameScreen", f, new int[10]);
		for (String f : new String[] { "ghostY", "sliceDepths", "ghostSpeed", "cooldownTable", "ammoLeft", "coinX", "coinY" }) set("ASP4.GameScreen", f, new int[11]);
		call("ASP4.GameScreen", "projectRoad");
		int[] depth = (int[]) get("ASP4.GameScreen", "sliceDepths");
		int[] x = (int[]) get("ASP4.GameScreen", "coinX");
		int[] y = (int[]) get("ASP4.GameScreen", "coinY");
		int[] width = (int[]) get("ASP4.GameScreen", "cooldownTable");
		for (int s = 0; s < 10; s++) {
			assertEquals(1024 * s, depth[s]);
			assertEquals(120, x[s] + width[s] / 2, 1);
			if (s > 0) {
				assertTrue(width[s] <= width[s - 1]);
				assertTrue(y[s] < y[s - 1] && y[s] > 190);
			}
		}
		// slice 0 starts at the near plane (depth 500): scale 128 * 4096 / 500 = 1048
		assertEquals(600 * 1048 >> 12, width[0]);
		// slice 2 at depth 2048: scale 256, the road 600 * 256 >> 12 = 37 wide, 27 rows below the horizon
		assertEquals(37, width[2]);
		assertEquals(217, y[2]);
		// far slices are held at the 22-pixel minimum, still centred
		assertEquals(22, width[9]);
	}

	/** The demo timer runs only in the race: its first tick uses a play, later ticks do not, a gap over half a second is skipped, and at zero the end screen follows. */
	@Test
	public void demoTimerUsesAPlayOnItsFirstTickAndEndsAtZero() throws Throwable {
		int plays = ((Number) call("jukebox.PlayerCanvas", "getRecordValue")).intValue();
		set("ASP4.GameScreen", "currentScreen", 16);
		call("ASP4.GameScreen", "updateTimeLeft");
		assertEquals(90000, number("ASP4.GameScreen", "timeLeftMs"));

		set("ASP4.GameScreen", "currentScreen", 47);
		set("ASP4.GameScreen", "lastTimeMs", System.currentTimeMillis() - 100);
		call("ASP4.GameScreen", "updateTimeLeft");
		int left = number("ASP4.GameScreen", "timeLeftMs");
		assertTrue(left <= 89900 && left > 89000);
		assertEquals(plays - 1, ((Number) call("jukebox.PlayerCanvas", "getRecordValue")).intValue());

		set("ASP4.GameScreen", "lastTimeMs", System.currentTimeMillis() - 100);
		call("ASP4.GameScreen", "updateTimeLeft");
		assertTrue(number("ASP4.GameScreen", "timeLeftMs") < left);
		assertEquals(plays - 1, ((Number) call("jukebox.PlayerCanvas", "getRecordValue")).intValue());

		left = number("ASP4.GameScreen", "timeLeftMs");
		set("ASP4.GameScreen", "lastTimeMs", System.currentTimeMillis() - 5000);
		call("ASP4.GameScreen", "updateTimeLeft");
		assertEquals(left, number("ASP4.GameScreen", "timeLeftMs"));
		assertEquals(47, number("ASP4.GameScreen", "currentScreen"));

		set("ASP4.GameScreen", "timeLeftMs", 50);
		set("ASP4.GameScreen", "lastTimeMs", System.currentTimeMillis() - 100);
		call("ASP4.GameScreen", "updateTimeLeft");
		assertEquals(55, number("ASP4.GameScreen", "currentScreen"));
	}
}
