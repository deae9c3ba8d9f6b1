package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** BLB2's screens outside play, in the order a player meets them: menu, options, help, map, shop, level start. */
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

	static boolean onMainMenu() throws Exception {
		return state() == 3 && get("BLB2.Game", "currentMenu") == get("BLB2.Game", "mainMenuItems") && number("BLB2.Game", "elapsedMillis") >= 1000;
	}

	@Test
	public void a_optionsSoundToggleIsSavedInTheJukebox() throws Exception {
		move(DOWN, 2);
		move(DOWN, 4);
		move(DOWN, 5);
		press(FIRE);
		menu("soundMenuItems");
		move(DOWN, 2);
		boolean before = flag("jukebox.PlayerCanvas", "soundEnabled");
		press(FIRE);
		waitFor("sound toggled", () -> flag("jukebox.PlayerCanvas", "soundEnabled") != before);
		press(SOFT2);
		waitFor("main menu", BLB2ScreensTest::onMainMenu);
	}

	@Test
	public void b_helpPageIsShownAndLeft() throws Exception {
		move(DOWN, 6);
		move(DOWN, 7);
		press(FIRE);
		waitFor("help page", () -> state() == 6);
		press(SOFT2);
		waitFor("main menu", BLB2ScreensTest::onMainMenu);
	}

	/** Play, vibration, difficulty: the career map (26); its world 8 is the upgrade shop: category 0, its second item, bought at level 1 for 1000; back leaves to the map. */
	@Test
	public void c_upgradeShopPurchaseFromTheMap() throws Exception {
		for (int row : new int[] { 6, 5, 4, 2 }) move(UP, row);
		press(FIRE);
		menu("lookupI");
		press(FIRE);
		menu("languageMenuItems");
		press(FIRE);
		waitFor("world map", () -> state() == 26);
		waitFor("map input", () -> number("BLB2.Game", "lastCleared") == -1 && number("BLB2.Game", "elapsedMillis") > 500);
		set("BLB2.Game", "elapsedTime", 5000L); // the bank: earning it needs levels played through
		press(LEFT);
		waitFor("world 8", () -> number("BLB2.Game", "levelIndex") == 8);
		press(FIRE);
		waitFor("upgrade shop", () -> state() == 28);
		press(FIRE);
		waitFor("categories", () -> number("BLB2.Game", "textColor") == 1);
		press(FIRE);
		waitFor("items", () -> number("BLB2.Game", "textColor") == 2);
		press(RIGHT);
		waitFor("second item", () -> number("BLB2.Game", "textY") == 1);
		press(FIRE);
		waitFor("dialog", () -> number("BLB2.Game", "textColor") == 3);
		press(UP);
		waitFor("yes", () -> number("BLB2.Game", "elapsedFrames") == 0);
		press(FIRE);
		waitFor("bought", () -> Array.getByte(get("BLB2.Game", "tileFlags"), 1) == 1);
		assertEquals(4000L, get("BLB2.Game", "elapsedTime"));
		press(SOFT2);
		waitFor("categories", () -> number("BLB2.Game", "textColor") == 1);
		press(SOFT2);
		waitFor("back on the map", () -> state() == 26);
		assertEquals(1, Array.getByte(get("BLB2.Game", "tileFlags"), 1));
		press(RIGHT);
		waitFor("world 0", () -> number("BLB2.Game", "levelIndex") == 0);
	}

	@Test
	public void d_mapStartsTheChosenLevel() throws Exception {
		waitFor("map input", () -> number("BLB2.Game", "lastCleared") == -1 && number("BLB2.Game", "elapsedMillis") > 500);
		press(FIRE);
		waitFor("level start", () -> state() == 13);
		assertEquals(9, number("BLB2.Game", "gameMode"));
		assertEquals(0, number("BLB2.Game", "coinCount"));
	}
}
