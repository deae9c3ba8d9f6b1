package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ASP4's main menu jobs, in order, in one launch from the jukebox menu; quitting hands back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ASP4Test {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
		pickLanguage(0);
		launch(3);
		assertEquals("ASP4.GloftASP4", runningLauncher());
		waitFor("splash loader", () -> current() == get("ASP4.GloftASP4", "cache") && screen() == 2);
		waitFor("title", () -> screen() == 15);
		assertEquals(((Number) call("jukebox.PlayerCanvas", "getRecordValue")).intValue(), number("ASP4.GameScreen", "gameLevel"));
		press(FIRE);
		waitFor("main menu", () -> screen() == 16);
	}

	static int screen() throws Exception {
		return number("ASP4.GameScreen", "currentScreen");
	}

	static int selection(int k) throws Exception {
		return ((int[]) get("ASP4.GameScreen", "menuSelection"))[k];
	}

	/** Moves down to main menu item k (0 buy, 1 play, 2 extras, 3 options, 4 more, 5 help, 6 credits, 7 quit) and confirms it. */
	static void item(int k) throws Exception {
		for (int i = 0; i < k; i++) {
			int row = i + 1;
			press(DOWN);
			waitFor("row " + row, () -> selection(0) == row);
		}
		press(FIRE);
	}

	/** Pixels of colour rgb on the game's screen inside x, y, w, h, row by row. */
	static int[] inked(int x, int y, int w, int h, int rgb, boolean rows) throws Exception {
		int[] px = new int[w * h], n = new int[rows ? h : 1];
		((Image) get(current(), "offscreenBuffer")).getRGB(px, 0, w, x, y, w, h);
		for (int i = 0; i < px.length; i++) if ((px[i] & 0xFFFFFF) == rgb) n[rows ? i / w : 0]++;
		return n;
	}

	static int inked(int x, int y, int w, int h, int rgb) throws Exception {
		return inked(x, y, w, h, rgb, false)[0];
	}

	static void back() throws Exception {
		press(SOFT2);
		waitFor("main menu", () -> screen() == 16);
	}

	/** Options: the sound row turns sound off and on, and PlayerCanvas keeps the setting; both soft keys are labelled, as on the main menu. */
	@Test
	public void a_optionsSoundIsSavedThroughPlayerCanvas() throws Exception {
		waitFor("select label", () -> inked(0, 304, 64, 16, 0xFFFFFF) > 20);
		item(3);
		waitFor("options", () -> screen() == 18);
		waitFor("soft keys", () -> inked(0, 304, 64, 16, 0xFFFFFF) > 20 && inked(176, 304, 64, 16, 0xFFFFFF) > 20);
		boolean sound = flag("jukebox.PlayerCanvas", "soundEnabled");
		press(FIRE);
		waitFor("sound toggled", () -> flag("jukebox.PlayerCanvas", "soundEnabled") == !sound);
		assertEquals(!sound, flag("ASP4.GameScreen", "soundOn"));
		press(FIRE);
		waitFor("sound back", () -> flag("jukebox.PlayerCanvas", "soundEnabled") == sound);
		back();
	}

	/** Help: right and left turn the 14 pages, left stops at the first; the page counter shows under the page. */
	@Test
	public void b_helpPagesTurn() throws Exception {
		item(5);
		waitFor("help", () -> screen() == 19);
		waitFor("page counter", () -> inked(90, 278, 60, 12, 0xFFFFFF) > 20);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, selection(0));
		press(LEFT);
		press(LEFT);
		press(LEFT);
		assertEquals(0, selection(0));
		back();
	}

	/** Credits scroll with the suite's MIDlet-Version, their lines whole (ink in seven rows running, a glyph's height). */
	@Test
	public void c_creditsShowTheVersion() throws Exception {
		item(6);
		waitFor("credits", () -> screen() == 20);
		waitFor("version", () -> "1.0.0".equals(get("ASP4.GameScreen", "statusText")));
		waitFor("a whole line", () -> {
			int run = 0, most = 0;
			for (int n : inked(0, 36, 240, 255, 0xD02020, true)) most = Math.max(most, run = n > 0 ? run + 1 : 0);
			return most >= 7;
		});
		back();
		assertNull(get("ASP4.GameScreen", "statusText"));
	}

	/** Extras and More are drawn with the lock and do nothing. */
	@Test
	public void d_lockedItemsStayLocked() throws Exception {
		assertNotNull(get("ASP4.GameScreen", "lockImage"));
		item(2);
		Thread.sleep(300);
		assertEquals(16, screen());
		press(DOWN);
		press(DOWN);
		assertEquals(4, selection(0));
		press(FIRE);
		Thread.sleep(300);
		assertEquals(16, screen());
	}

	/** Quit asks first: no stays, yes shows the end screen, whose back key hands back to the jukebox menu. */
	@Test
	public void e_quitAsksThenHandsBackToTheJukebox() throws Exception {
		press(UP);
		press(UP);
		press(UP);
		press(UP);
		press(UP);
		assertEquals(7, selection(0));
		press(FIRE);
		waitFor("quit confirm", () -> screen() == 17);
		press(FIRE);
		waitFor("main menu", () -> screen() == 16);
		quitAsp4();
	}
}
