package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Races from the jukebox menu, in order, on a fresh record store (5 plays): each launch that
 * starts a race uses one play, so the last test finds none left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ASP4RaceTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
		pickLanguage(0);
	}

	static int screen() throws Exception {
		return number("ASP4.GameScreen", "currentScreen");
	}

	static int plays() throws Exception {
		return ((Number) call("jukebox.PlayerCanvas", "getRecordValue")).intValue();
	}

	static void waitSeconds(String what, int seconds, Check c) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			if (c.ok()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what + " on screen " + screen());
	}

	/** From the jukebox menu to ASP4's main menu. */
	static void toMainMenu() throws Exception {
		launch(3);
		assertEquals("ASP4.GloftASP4", runningLauncher());
		waitFor("title", () -> screen() == 15);
		press(FIRE);
		waitFor("main menu", () -> screen() == 16);
	}

	/** Play, the prompt with the plays left, the loaders and the countdown, up to the race. */
	static void toRace() throws Exception {
		press(DOWN);
		press(FIRE);
		waitFor("play prompt", () -> screen() == 54);
		press(FIRE);
		waitFor("countdown", () -> screen() == 50);
		waitFor("race", () -> screen() == 47);
	}

	/** Opens the pause menu and confirms its row k (0 buy, 1 resume, 2 restart, 3 sound, 5 help, 6 main menu, 7 quit). */
	static void pauseItem(int k) throws Exception {
		press(SOFT1);
		waitFor("pause menu", () -> screen() == 43);
		for (int i = 0; i < k; i++) press(DOWN);
		press(FIRE);
	}

	/**
	 * A race: the first tick uses a play; the car is drawn (a red block) and the HUD's field is the
	 * seven cars ahead and the player; steering off the road crashes and respawns the car on the
	 * road; with up held the car jumps the crest fast (the snapshot card, which darkens the race
	 * but not the HUD) and two laps finish it, the car stops and the result goes back to the main
	 * menu.
	 */
	@Test
	public void a_raceRunsToTheFinishAndBackToTheMenu() throws Exception {
		toMainMenu();
		int before = plays();
		toRace();
		waitFor("a play used", () -> plays() == before - 1);
		waitFor("the car", () -> ASP4Test.inked(60, 150, 120, 139, 0xD02020) > 400);
		assertEquals(7, number("ASP4.GameScreen", "lastChoice")); // shown plus one: 8
		display().keyPressed(LEFT);
		waitFor("crash into the roadside", () -> screen() == 48);
		display().keyReleased(LEFT);
		waitFor("respawn", () -> screen() == 51);
		waitFor("race again", () -> screen() == 47);
		assertEquals(0, ((Number) get(get("ASP4.GameScreen", "player"), "lateral")).intValue());
		display().keyPressed(UP);
		waitSeconds("jump", 30, () -> number("ASP4.GameScreen", "jumpCardTimer") > 0);
		assertTrue(((Number) get(get("ASP4.GameScreen", "player"), "jumpHeight")).intValue() > 170666); // over 150 km/h
		waitSeconds("card gone", 10, () -> number("ASP4.GameScreen", "jumpCardTimer") <= 0);
		waitFor("the HUD's band", () -> ASP4Test.inked(0, 290, 240, 30, number("ASP4.GameScreen", "bgColor") & 0xFFFFFF) > 2000); // not darkened under the card
		waitSeconds("finish", 40, () -> flag("ASP4.GameScreen", "isGoldMedal"));
		display().keyReleased(UP);
		assertEquals(3, number("ASP4.Actor", "lap"));
		int position = number("ASP4.GameScreen", "comboCount"); // the cars ahead: passed ones no longer count
		assertEquals(((Number) get(get("ASP4.GameScreen", "bossPlayer"), "rank")).intValue(), position);
		assertTrue(position < 7);
		waitSeconds("stopped", 10, () -> ((Number) get(get("ASP4.GameScreen", "player"), "speed")).intValue() == 0);
		assertEquals(position <= 2, flag("ASP4.GameScreen", "isFailed")); // the result, set later in the finishing frame: a win in the first three
		for (int i = 0; i < 50 && screen() == 47; i++) press(FIRE); // the result shows for five to ten seconds, then waits for a key
		waitSeconds("main menu", 20, () -> screen() == 16);
		assertEquals(before - 1, plays());
		int left = number("ASP4.GameScreen", "timeLeftMs");
		assertTrue(left > 0 && left < 90000);
		quitAsp4();
	}

	/** Pause menu: it opens on buy, drawn in its own colour; restart stays locked, as it is drawn, and resume; sound off and on, help (its confirm sound is not among the race's sounds) and back, then quit hands back to the jukebox. */
	@Test
	public void b_pauseMenu() throws Exception {
		toMainMenu();
		toRace();
		boolean sound = flag("jukebox.PlayerCanvas", "soundEnabled");
		press(SOFT1);
		waitFor("pause menu", () -> screen() == 43);
		assertEquals(0, ((int[]) get("ASP4.GameScreen", "menuSelection"))[0]);
		waitFor("buy row", () -> ASP4Test.inked(80, 90, 80, 30, 0xFFD040) > 20);
		press(SOFT2);
		waitSeconds("resumed", 5, () -> screen() == 47);
		pauseItem(2);
		Thread.sleep(300);
		assertEquals(43, screen());
		press(UP);
		press(FIRE);
		waitSeconds("resumed", 5, () -> screen() == 47);
		pauseItem(3);
		waitFor("sound toggled", () -> flag("jukebox.PlayerCanvas", "soundEnabled") != sound);
		press(FIRE);
		waitFor("sound back", () -> flag("jukebox.PlayerCanvas", "soundEnabled") == sound);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("help", () -> screen() == 46);
		assertFalse(flag("ASP4.Resources", "interrupted")); // the confirm sound, freed in the race, is left out
		press(RIGHT);
		assertEquals(1, ((int[]) get("ASP4.GameScreen", "menuSelection"))[1]);
		press(SOFT2); // plays the back sound on channel 0, which the exit waits on
		waitFor("pause again", () -> screen() == 43);
		Thread.sleep(300);
		assertEquals(0, ((int[]) get("ASP4.GameScreen", "menuSelection"))[0]);
		for (int i = 0; i < 7; i++) press(DOWN);
		press(FIRE);
		waitFor("confirm", () -> screen() == 44);
		press(DOWN);
		press(FIRE);
		waitFor("end screen", () -> screen() == 55);
		press(SOFT2);
		waitForMenu();
	}

	/** Each launch that races uses a play (main menu leaves the race); with none left Play goes to the end screen, whose back key hands back to the jukebox. */
	@Test
	public void c_noPlaysLeftEndsAtTheEndScreen() throws Exception {
		while (plays() > 0) {
			int before = plays();
			toMainMenu();
			assertEquals(before, number("ASP4.GameScreen", "gameLevel"));
			toRace();
			waitFor("a play used", () -> plays() == before - 1);
			pauseItem(6);
			waitFor("confirm leave", () -> screen() == 44);
			press(DOWN);
			press(FIRE);
			waitSeconds("main menu", 20, () -> screen() == 16);
			quitAsp4();
		}
		toMainMenu();
		assertEquals(0, number("ASP4.GameScreen", "gameLevel"));
		press(DOWN);
		press(FIRE);
		waitFor("end screen", () -> screen() == 55);
		press(SOFT2);
		waitForMenu();
	}
}
