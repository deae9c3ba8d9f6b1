package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** BLB2 played from the jukebox menu: career level 1, then the rules it rests on, in that play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BLB2PlayTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	static int state() throws Exception { return number("BLB2.Game", "screenId"); }

	static Object ball() throws Exception { return ((Object[]) get("BLB2.Game", "balls"))[0]; }

	static int bricks() throws Exception {
		int n = 0;
		for (Object u : (Object[]) get("BLB2.Game", "enemies")) if (u != null && !(Boolean) get(u, "removed")) n++;
		return n;
	}

	/** Presses FIRE once the screen (state s) has read no keys for its first second. */
	static void fireIn(int s) throws Exception {
		waitFor("state " + s, () -> state() == s);
		Thread.sleep(1200);
		press(FIRE);
	}

	/** From BLB2's main menu: Play, the play and career menus, world 1 of the map: level 1 loaded. */
	static void toLevelOne() throws Exception {
		press(DOWN);
		press(FIRE); // Play, with the plays the jukebox gives
		waitFor("play menu", () -> get("BLB2.Game", "currentMenu") == get("BLB2.Game", "lookupI"));
		fireIn(3);
		waitFor("career menu", () -> get("BLB2.Game", "currentMenu") == get("BLB2.Game", "languageMenuItems"));
		fireIn(3);
		waitFor("world map browsing", () -> state() == 26 && number("BLB2.Game", "lastCleared") == -1);
		press(FIRE); // world 1
		waitFor("level loaded", () -> state() == 13 && number("BLB2.Game", "loadStep") == 15);
		assertNotNull(((Object[]) get("BLB2.SoundManager", "dataStreams"))[15]); // the level tune
	}

	/** From the loaded level: its hint page (a story panel, at a world's first level), whose text is laid out, and countdown, then play. */
	static void toPlay() throws Exception {
		Object layout = get("BLB2.SpriteSet", "lineWidths");
		press(FIRE);
		waitFor("hint page or countdown", () -> state() == 15 || state() == 16);
		if (state() == 15) {
			waitFor("story text laid out", () -> get("BLB2.SpriteSet", "lineWidths") != layout);
			fireIn(15);
		}
		fireIn(16);
		waitFor("play", () -> state() == 14);
	}

	@Test
	public void a_careerLevelOneIsPlayedFromTheMenu() throws Exception {
		toBlb2Menu();
		toLevelOne();
		assertEquals(0, number("BLB2.Game", "coinCount"));
		int total = bricks();
		assertTrue(total > 0);
		toPlay();
		int x = (Integer) get(((Object[]) get("BLB2.Game", "players"))[0], "posX");
		press(RIGHT);
		assertTrue((Integer) get(((Object[]) get("BLB2.Game", "players"))[0], "posX") > x);
		assertEquals(5, number("BLB2.Game", "upsellState"));
		press(FIRE);
		waitFor("ball launched", () -> !(Boolean) get(ball(), "carried") && flag("BLB2.Game", "levelCleared"));
		waitFor("a brick broken", () -> bricks() < total);
		waitFor("one play used after the first second", () -> number("BLB2.Game", "upsellState") == 4);
		assertTrue(((Number) get("BLB2.Game", "timeLimit")).longValue() < 89000L);
		assertEquals(14, state());
	}

	static Object launchedBall() throws Exception {
		waitFor("a ball", () -> number("BLB2.Game", "ballCount") > 0);
		if ((Boolean) get(ball(), "carried")) press(FIRE);
		waitFor("ball launched", () -> !(Boolean) get(ball(), "carried"));
		return ball();
	}

	/** Sets a ball's place (8 fraction bits) and speed per frame. */
	static void aim(Object b, int x, int y, int vx, int vy) throws Exception {
		setField(b, "velX", vx);
		setField(b, "velY", vy);
		setField(b, "posX", x);
		setField(b, "posY", y);
		setField(b, "startX", x);
		setField(b, "startY", y);
	}

	/** Sets a ball moving up from the cell below a brick, into it. */
	static void aimBelow(Object b, Object brick) throws Exception {
		aim(b, 1280 + (Integer) get(brick, "cellX") * 2560 + 2560, 9984 + ((Integer) get(brick, "cellY") + 1) * 2560 + 2560, 0, -1024);
	}

	/**
	 * Once the ball has come off the paddle twice, the item brick (cell 11,7 of level 1) drops its
	 * item when hit; the paddle that catches it gets the power-up (item 1: a life). A ball that
	 * hits the paddle left of its centre leaves it to the left.
	 */
	@Test
	public void aa_itemBrickDropsAPowerUp() throws Exception {
		Object b = launchedBall(), paddle = ((Object[]) get("BLB2.Game", "players"))[0];
		for (int n = number("BLB2.Game", "itemDropStage"); n < 2; n = number("BLB2.Game", "itemDropStage")) {
			aim(b, (Integer) get(paddle, "posX") - 1280, 66000, 0, 512);
			int seen = n;
			waitFor("ball off the paddle", () -> number("BLB2.Game", "itemDropStage") > seen);
			assertTrue("ball sent up and left, velX " + get(b, "velX"), (Integer) get(b, "velX") < 0);
		}
		int lives = number("BLB2.Game", "lives");
		int[] hud = hudBox(0, 45);
		setField(paddle, "posX", 30720);
		aim(b, 1280 + 11 * 2560 + 2560, 9984 + 8 * 2560 + 2560, 0, -1024);
		waitFor("item caught", () -> number("BLB2.Game", "lives") == lives + 1);
		waitFor("the HUD shows the new life", () -> !java.util.Arrays.equals(hud, hudBox(0, 45)));
	}

	/** A box of the HUD (lives at x 0, the clock at x 175), as drawn into the play screen's background image. */
	static int[] hudBox(int x, int w) throws Exception {
		int[] px = new int[w * 32];
		try {
			invoke(get("BLB2.Game", "background"), "getRGB", px, 0, w, x, 0, w, 32);
		} catch (Throwable t) {
			throw new Exception(t);
		}
		return px;
	}

	/** A ball moving up just below a brick breaks it and comes back down. */
	@Test
	public void b_ballBreaksTheBrickItHits() throws Exception {
		Object[] units = (Object[]) get("BLB2.Game", "enemies");
		Object brick = null, b = launchedBall();
		for (Object u : units) // the lowest brick left has free cells below it
			if (u != null && !(Boolean) get(u, "removed") && (brick == null || (Integer) get(u, "cellY") > (Integer) get(brick, "cellY"))) brick = u;
		aimBelow(b, brick);
		Object hit = brick;
		long cash = ((Number) get("BLB2.Game", "cash")).longValue();
		waitFor("brick broken", () -> (Boolean) get(hit, "removed"));
		assertTrue("a broken brick adds score", ((Number) get("BLB2.Game", "cash")).longValue() > cash);
		assertTrue("ball sent back down, velY " + get(b, "velY"), (Integer) get(b, "velY") > 0);
	}

	/** Drops the ball past the paddle: a life goes. */
	static void loseBall(Object b) throws Exception {
		int lives = number("BLB2.Game", "lives");
		int px = (Integer) get(((Object[]) get("BLB2.Game", "players"))[0], "posX");
		aim(b, px < 30720 ? 55000 : 6000, 74000, 0, 1024);
		waitFor("life lost", () -> number("BLB2.Game", "lives") == lives - 1);
	}

	/** A ball that falls past the paddle costs a life; play goes on with a new ball. */
	@Test
	public void c_lostBallCostsALife() throws Exception {
		loseBall(launchedBall());
		assertEquals(14, state());
	}

	static boolean helperItemFalling() throws Exception {
		for (Object d : (Object[]) get("BLB2.Game", "decals")) if (d != null && ((int[]) get(d, "state"))[0] == 13) return true;
		return false;
	}

	/**
	 * The idle timer is off while more than three bricks are left; with three left it runs, and
	 * after its 300 frames drops the helper item (13) while play goes on: a brick hit still scores.
	 */
	@Test
	public void ca_idleTimerDropsTheHelperItemWithThreeBricksLeft() throws Exception {
		Object b = launchedBall();
		assertTrue("idle timer off", number("BLB2.Game", "idleTimer") < 0);
		Object[] kept = new Object[3]; // the three lowest bricks stay
		int n = 0;
		for (int row = 19; row >= 0; row--)
			for (Object u : (Object[]) get("BLB2.Game", "enemies"))
				if (u != null && (Boolean) get(u, "hittable") && (Integer) get(u, "cellY") == row)
					if (n < 3) kept[n++] = u;
					else setField(u, "hittable", false);
		waitFor("idle timer running", () -> number("BLB2.Game", "idleTimer") >= 0);
		set("BLB2.Game", "idleTimer", 295); // its last frames
		setField(((Object[]) get("BLB2.Game", "players"))[0], "posX", 55000); // away from the item's fall at x 110
		waitFor("helper item falling", BLB2PlayTest::helperItemFalling);
		Object brick = kept[0];
		long cash = ((Number) get("BLB2.Game", "cash")).longValue();
		aimBelow(b, brick);
		waitFor("brick broken", () -> (Boolean) get(brick, "removed"));
		waitFor("and scored", () -> ((Number) get("BLB2.Game", "cash")).longValue() > cash);
	}

	/** With no brick left to hit (each broken by the ball) the level is cleared (17), its results shown, and level 2 loads; no bonus item is marked found. */
	@Test
	public void d_clearedLevelLeadsToTheNext() throws Exception {
		Object b = launchedBall();
		setField(b, "bounceCount", 3); // a run of hits: each brick broken shows its combo label, still up at the clear
		for (int k = 0; k < 40 && state() == 14; k++) { // the ball breaks each brick in turn
			for (Object u : (Object[]) get("BLB2.Game", "enemies"))
				if (u != null && !(Boolean) get(u, "removed") && (Boolean) get(u, "hittable")) {
					aimBelow(b, u);
					break;
				}
			Thread.sleep(400);
		}
		waitFor("level done", () -> state() == 18);
		boolean cleared = false;
		for (int i = 0; i < 80 && state() != 16; i++) { // FIRE through the screens that wait for it
			Thread.sleep(250);
			cleared |= state() == 17;
			if (i % 4 == 3) press(FIRE);
		}
		assertTrue("state 17 shown", cleared);
		assertEquals(16, state());
		assertEquals(1, number("BLB2.Game", "coinCount"));
		assertTrue("the score goes on into level 2, not a clock reading", ((Number) get("BLB2.Game", "cash")).longValue() < 1000000000L);
		for (boolean f : (boolean[]) get("BLB2.Game", "cellFlags")) assertFalse("no bonus item marked as found", f);
	}

	/** Waits until the menu of state s is current and reads keys. */
	static void menuOpen(int s, String menu) throws Exception {
		waitFor(menu, () -> state() == s && get("BLB2.Game", "currentMenu") == get("BLB2.Game", menu) && number("BLB2.Game", "elapsedMillis") >= 1000);
	}

	/** From play: the in-game menu's quit (its eighth row), confirmed, loads and opens the main menu. */
	static void quitToMainMenu() throws Exception {
		press(SOFT1);
		menuOpen(24, "lookupN");
		while (number("BLB2.Game", "counterA") != 8) press(DOWN);
		press(FIRE);
		menuOpen(24, "controlMenuItems");
		press(UP);
		press(FIRE); // yes
		menuOpen(3, "mainMenuItems");
	}

	/**
	 * Level 2's clock is drawn as it runs. In play the left soft key pauses with the in-game menu,
	 * which stops the demo clock: its second row resumes play; its quit (the eighth row),
	 * confirmed, loads and opens the main menu, from which Play starts the career again on the
	 * world map.
	 */
	@Test
	public void da_pauseResumesAndQuitsToTheMenu() throws Exception {
		fireIn(16);
		waitFor("play", () -> state() == 14);
		launchedBall();
		int[] shown = hudBox(175, 65);
		waitFor("level 2's clock drawn as it runs", () -> !java.util.Arrays.equals(shown, hudBox(175, 65)));
		long clock = ((Number) get("BLB2.Game", "timeLimit")).longValue();
		press(SOFT1);
		menuOpen(24, "lookupN");
		Thread.sleep(3000);
		press(DOWN);
		press(FIRE);
		waitFor("play again", () -> state() == 14);
		waitFor("the clock running again", () -> ((Number) get("BLB2.Game", "timeLimit")).longValue() < clock);
		long charged = clock - ((Number) get("BLB2.Game", "timeLimit")).longValue();
		assertTrue("paused time charged: " + charged, charged < 2000);
		quitToMainMenu();
		assertNotNull("the main menu's sprites loaded again", ((Object[]) get("BLB2.Game", "sprites"))[19]);
		toLevelOne();
		press(FIRE);
		waitFor("hint page or countdown", () -> state() == 15 || state() == 16);
		if (state() == 15) fireIn(15);
		waitFor("countdown", () -> state() == 16);
	}

	/** The demo's 90 s: at 0 s play leaves for state 31. */
	@Test
	public void e_demoClockRunOutEndsPlay() throws Exception {
		fireIn(16);
		waitFor("play", () -> state() == 14);
		launchedBall(); // the clock runs while a ball is in play
		set("BLB2.Game", "timeLimit", 300L);
		waitFor("trial over", () -> state() == 31);
		assertEquals(4, number("BLB2.Game", "upsellState"));
	}

	static void setField(Object target, String field, Object v) throws Exception {
		java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, v);
	}

	/**
	 * Launched again from the jukebox menu it starts as the first launch does, with its splash,
	 * and uses a play after the first second; losing the last ball ends the game (31) and hands
	 * back to the menu.
	 */
	@Test
	public void f_lastBallLostEndsTheGame() throws Exception {
		waitForMenu();
		launch(1);
		waitFor("splash", () -> state() == 2 && get("BLB2.Game", "splashImage") != null);
		press(FIRE);
		waitFor("main menu", () -> state() == 3 && number("BLB2.Game", "elapsedMillis") >= 1000);
		toLevelOne();
		toPlay();
		int plays = number("BLB2.Game", "upsellState");
		launchedBall();
		waitFor("a play used", () -> number("BLB2.Game", "upsellState") == plays - 1);
		while (number("BLB2.Game", "lives") > 0) loseBall(launchedBall());
		waitFor("game over", () -> state() == 31);
		waitForMenu();
	}
}
