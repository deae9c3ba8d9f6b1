package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	@Test
	public void languageThenGameLaunchConfig() throws Exception {
		assertEquals(0, topScreen());
		pickLanguage(2);
		assertEquals(2, ((Number) call("jukebox.PlayerCanvas", "getSavedByte", 0)).intValue());
		launch(2);
		int[] config = (int[]) get("jukebox.PlayerCanvas", "config");
		assertArrayEquals(new int[] { 3, 5, 2 }, config);
	}
}
