package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** BLB2's screens outside play, in the order a player meets them: menu, options, help, map, the list menus again, level start, the results' bank, the shop that spends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BLB2ScreensTest {

	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		Emulator.start();
		toBlb2Menu();
	}

	static int state() throws Exception {
		return number("BLB2.Game", "screenId");
	}

	static int row() throws Exception {
		return number("BLB2.Game", "counterA");
	}

	/** Presses a key and waits until the cursor row is the one given. */
	static void move(int key, int row) throws Exception {
		press(key);
		waitFor("row " + row, () -> row() == row);
	}

	/** Waits until the named menu is shown and takes the select key. */
	static void menu(String items) throws Exception {
		waitFor(items, () -> get("BLB2.Game", "currentMenu") == get("BLB2.Game", items) && number("BLB2.Game", "elapsedMillis") >= 1000);
	}

	/** The screen as the player sees it (the emulator's display image), once two looks 100 ms apart agree. */
	static int[] screen() throws Exception {
		Image display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] px = new int[240 * 320], last;
		int looks = 0;
		do {
			last = px.clone();
			Thread.sleep(100);
			display.getRGB(px, 0, 240, 0, 0, 240, 320);
		} while (!Arrays.equals(px, last) && ++looks < 50);
		return px;
	}

	/** Text pixels (font 1's ink is white, font 2's yellow) in the box x0..x1-1, y0..y1-1 of a screen. */
	static int ink(int[] px, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) if ((px[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF || selected(px[y * 240 + x])) n++;
		return n;
	}

	/** The first line of a screen with font 2's ink, the selected row's; -1 when none shows. */
	static int selectedTop(int[] px) {
		for (int i = 0; i < px.length; i++) if (selected(px[i])) return i / 240;
		return -1;
	}

	static boolean selected(int pixel) { return (pixel & 0xFFFFFF) == 0xFFD040; }

	/** The footer strip of the main menu before any other screen: its text is drawn the same after them. */
	static int[] footer;

	static int[] footer(int[] px) {
		return Arrays.copyOfRange(px, 300 * 240, 320 * 240);
	}

	static boolean onMainMenu() throws Exception {
		return state() == 3 && get("BLB2.Game", "currentMenu") == get("BLB2.Game", "mainMenuItems") && number("BLB2.Game", "elapsedMillis") >= 1000;
	}

	/** The selected row shows, and moves with the cursor; the sound row shows ON/OFF after its label: toggling it redraws the row. */
	@Test
	public void a_optionsSoundToggleIsSavedInTheJukebox() throws Exception {
		int[] px = screen();
		footer = footer(px);
		move(DOWN, 2);
		assertTrue(selectedTop(px) >= 0 && selectedTop(screen()) > selectedTop(px));
		move(DOWN, 4);
		move(DOWN, 5);
		press(FIRE);
		menu("soundMenuItems");
		move(DOWN, 2);
		boolean before = flag("jukebox.PlayerCanvas", "soundEnabled");
		int[] shown = screen();
		press(FIRE);
		waitFor("sound toggled", () -> flag("jukebox.PlayerCanvas", "soundEnabled") != before);
		assertFalse("the row shows the new setting", Arrays.equals(shown, screen()));
		press(SOFT2);
		waitFor("main menu", BLB2ScreensTest::onMainMenu);
	}

	/** Right turns the help page. */
	@Test
	public void b_helpPageIsShownTurnedAndLeft() throws Exception {
		move(DOWN, 6);
		move(DOWN, 7);
		press(FIRE);
		waitFor("help page", () -> state() == 6 && number("BLB2.Game", "elapsedMillis") >= 1000);
		int[] first = screen();
		press(RIGHT);
		waitFor("page 2", () -> number("BLB2.Game", "listCursor") == 1);
		assertFalse("another page is drawn", Arrays.equals(first, screen()));
		press(SOFT2);
		waitFor("main menu", BLB2ScreensTest::onMainMenu);
	}

	/** From the main menu's Play row: the play and career list menus to the map. */
	static void toMap() throws Exception {
		press(FIRE);
		menu("lookupI");
		press(FIRE);
		menu("languageMenuItems");
		press(FIRE);
		waitFor("world map", () -> state() == 26);
		waitFor("map input", () -> number("BLB2.Game", "lastCleared") == -1 && number("BLB2.Game", "elapsedMillis") > 500);
	}

	/** Back from the map, the main menu's text is spaced as before, and the list menus draw. */
	@Test
	public void c_listMenusDrawAfterTheMap() throws Exception {
		for (int row : new int[] { 6, 5, 4, 2 }) move(UP, row);
		toMap();
		press(SOFT2);
		waitFor("main menu", BLB2ScreensTest::onMainMenu);
		assertArrayEquals(footer, footer(screen()));
		move(DOWN, 2);
		press(FIRE);
		menu("lookupI");
		assertTrue("the list is drawn", ink(screen(), 0, 0, 240, 300) > 0);
		press(SOFT2);
		waitFor("main menu", BLB2ScreensTest::onMainMenu);
		toMap();
	}

	/** The map starts the chosen level; once loaded, its screen blinks the start prompt (drawn on the screen, not into the level's background, where play showed it in the footer). */
	@Test
	public void d_mapStartsTheChosenLevel() throws Exception {
		waitFor("map input", () -> number("BLB2.Game", "lastCleared") == -1 && number("BLB2.Game", "elapsedMillis") > 500);
		press(FIRE);
		waitFor("level start", () -> state() == 13);
		assertEquals(9, number("BLB2.Game", "gameMode"));
		assertEquals(0, number("BLB2.Game", "coinCount"));
		waitFor("level loaded", () -> state() == 13 && number("BLB2.Game", "loadStep") == 15);
		waitFor("the prompt on the screen", () -> ink(screen(), 0, 290, 240, 310) > 0);
	}

	/** Level 1 played: four bricks at 300 each; its results bank the score (elapsedTime, the shop's money) before level 2. */
	@Test
	public void e_clearedLevelBanksItsScore() throws Exception {
		waitFor("level loaded", () -> state() == 13 && number("BLB2.Game", "loadStep") == 15);
		BLB2PlayTest.toPlay();
		for (int i = 0; i < 4; i++) {
			Object brick = null, b = BLB2PlayTest.launchedBall();
			for (Object u : (Object[]) get("BLB2.Game", "enemies")) // the lowest brick left has free cells below it
				if (u != null && !(Boolean) get(u, "removed") && (brick == null || (Integer) get(u, "cellY") > (Integer) get(brick, "cellY"))) brick = u;
			BLB2PlayTest.aimBelow(b, brick);
			Object hit = brick;
			waitFor("brick broken", () -> (Boolean) get(hit, "removed"));
		}
		long score = cash();
		assertTrue(score >= 1200L);
		for (Object u : (Object[]) get("BLB2.Game", "enemies")) if (u != null) BLB2PlayTest.setField(u, "hittable", false);
		waitFor("level done", () -> state() == 18);
		fireUntil(16); // through the results to level 2's countdown
		assertEquals(1, number("BLB2.Game", "coinCount"));
		assertTrue("level 1's score is banked", bank() >= score);
	}

	/**
	 * From level 2's play, the in-game menu's quit leads to the main menu; Play, the career and the map's world 8 open the
	 * upgrade shop, whose item page shows the money (level 1's banked score), the item's name and price: category 0, its
	 * second item, bought at level 1 for 1000 (the confirm shows the answer selected); back leaves to the map.
	 */
	@Test
	public void f_upgradeShopSpendsTheBankedScore() throws Exception {
		long money = bank();
		BLB2PlayTest.fireIn(16);
		waitFor("play", () -> state() == 14);
		BLB2PlayTest.quitToMainMenu();
		move(DOWN, 2);
		toMap();
		press(LEFT);
		waitFor("world 8", () -> number("BLB2.Game", "levelIndex") == 8);
		press(FIRE);
		waitFor("upgrade shop", () -> state() == 28);
		press(FIRE);
		waitFor("categories", () -> number("BLB2.Game", "textColor") == 1);
		press(FIRE);
		waitFor("items, slid in", () -> number("BLB2.Game", "textColor") == 2 && number("BLB2.Game", "textLineHeight") == 30);
		int[] px = screen();
		assertTrue("money", ink(px, 120, 5, 221, 22) > 0);
		assertTrue("item name", ink(px, 8, 32, 120, 49) > 0);
		assertTrue("price", ink(px, 100, 172, 200, 189) > 0);
		press(RIGHT);
		waitFor("second item", () -> number("BLB2.Game", "textY") == 1);
		press(FIRE);
		waitFor("dialog", () -> number("BLB2.Game", "textColor") == 3);
		int no = selectedTop(Arrays.copyOfRange(screen(), 150 * 240, 320 * 240));
		press(UP);
		waitFor("yes", () -> number("BLB2.Game", "elapsedFrames") == 0);
		assertTrue("the selected answer shows", selectedTop(Arrays.copyOfRange(screen(), 150 * 240, 320 * 240)) < no);
		press(FIRE);
		waitFor("bought", () -> Array.getByte(get("BLB2.Game", "upgradeLevels"), 1) == 1);
		assertEquals(money - 1000, bank());
		press(SOFT2);
		waitFor("categories", () -> number("BLB2.Game", "textColor") == 1);
		press(SOFT2);
		waitFor("back on the map", () -> state() == 26);
	}

	/** Presses FIRE once a second, as the screens on the way wait for it, until state s. */
	static void fireUntil(int s) throws Exception {
		for (int i = 0; i < 80 && state() != s; i++) {
			Thread.sleep(250);
			if (i % 4 == 3) press(FIRE);
		}
		assertEquals(s, state());
	}

	static long cash() throws Exception { return ((Number) get("BLB2.Game", "cash")).longValue(); }

	static long bank() throws Exception { return ((Number) get("BLB2.Game", "elapsedTime")).longValue(); }
}
