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

	static int topScreen() throws Exception {
		int[] stack = (int[]) get("jukebox.PlayerCanvas", "controlStack");
		return stack[number("jukebox.PlayerCanvas", "stackDepth") - 1];
	}

	@Test
	public void languageThenGameLaunchConfig() throws Exception {
		assertEquals(0, topScreen());
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("main screen", new Check() { public boolean ok() throws Exception { return topScreen() == 1; } });
		assertEquals(2, ((Number) call("jukebox.PlayerCanvas", "getSavedByte", 0)).intValue());
		press(DOWN);
		press(DOWN);
		press(FIRE);
		int[] config = (int[]) get("jukebox.PlayerCanvas", "config");
		assertArrayEquals(new int[] { 3, 5, 2 }, config);
	}
}
