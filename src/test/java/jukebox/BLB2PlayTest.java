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
		waitFor("level loaded", () -> state() == 13 && number("BLB2.Game", "delayTicks") == 15);
	}

	/** From the loaded level: its hint page (shown the first time) and countdown, then play. */
	static void toPlay() throws Exception {
		press(FIRE);
		waitFor("hint page or countdown", () -> state() == 15 || state() == 16);
		if (state() == 15) fireIn(15);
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

	/**
	 * Once the ball has come off the paddle twice, the item brick (cell 11,7 of level 1) drops its
	 * item when hit; the paddle that catches it gets the power-up (item 1: a life).
	 */
	@Test
	public void aa_itemBrickDropsAPowerUp() throws Exception {
		Object b = launchedBall(), paddle = ((Object[]) get("BLB2.Game", "players"))[0];
		for (int n = number("BLB2.Game", "itemDropStage"); n < 2; n = number("BLB2.Game", "itemDropStage")) {
			aim(b, (Integer) get(paddle, "posX"), 66000, 0, 512);
			int seen = n;
			waitFor("ball off the paddle", () -> number("BLB2.Game", "itemDropStage") > seen);
		}
		int lives = number("BLB2.Game", "lives3");
		setField(paddle, "posX", 30720);
		aim(b, 1280 + 11 * 2560 + 2560, 9984 + 8 * 2560 + 2560, 0, -1024);
		waitFor("item caught", () -> number("BLB2.Game", "lives3") == lives + 1);
	}

	/** A ball moving up just below a brick breaks it and comes back down. */
	@Test
	public void b_ballBreaksTheBrickItHits() throws Exception {
		Object[] units = (Object[]) get("BLB2.Game", "enemies");
		Object brick = null, b = launchedBall();
		for (Object u : units) // the lowest brick left has free cells below it
			if (u != null && !(Boolean) get(u, "removed") && (brick == null || (Integer) get(u, "cellY") > (Integer) get(brick, "cellY"))) brick = u;
		int cx = (Integer) get(brick, "cellX"), cy = (Integer) get(brick, "cellY");
		aim(b, 1280 + cx * 2560 + 2560, 9984 + (cy + 1) * 2560 + 2560, 0, -1024);
		Object hit = brick;
		long cash = ((Number) get("BLB2.Game", "cash")).longValue();
		waitFor("brick broken", () -> (Boolean) get(hit, "removed"));
		assertTrue("a broken brick adds score", ((Number) get("BLB2.Game", "cash")).longValue() > cash);
		assertTrue("ball sent back down, velY " + get(b, "velY"), (Integer) get(b, "velY") > 0);
	}

	/** Drops the ball past the paddle: a life goes. */
	static void loseBall(Object b) throws Exception {
		int lives = number("BLB2.Game", "lives3");
		int px = (Integer) get(((Object[]) get("BLB2.Game", "players"))[0], "posX");
		aim(b, px < 30720 ? 55000 : 6000, 74000, 0, 1024);
		waitFor("life lost", () -> number("BLB2.Game", "lives3") == lives - 1);
	}

	/** A ball that falls past the paddle costs a life; play goes on with a new ball. */
	@Test
	public void c_lostBallCostsALife() throws Exception {
		loseBall(launchedBall());
		assertEquals(14, state());
	}

	/** With no brick left to hit the level is cleared (17), its results shown, and level 2 loads; no bonus item is marked found. */
	@Test
	public void d_clearedLevelLeadsToTheNext() throws Exception {
		launchedBall();
		for (Object u : (Object[]) get("BLB2.Game", "enemies")) if (u != null) setField(u, "hittable", false);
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

	/** Played again from the jukebox menu, losing the last ball ends the game (31) and hands back to the menu. */
	@Test
	public void f_lastBallLostEndsTheGame() throws Exception {
		waitForMenu();
		launch(1); // launched again it opens on its main menu
		waitFor("main menu", () -> state() == 3 && number("BLB2.Game", "elapsedMillis") >= 1000);
		toLevelOne();
		toPlay();
		while (number("BLB2.Game", "lives3") > 0) loseBall(launchedBall());
		waitFor("game over", () -> state() == 31);
		waitForMenu();
	}
}
