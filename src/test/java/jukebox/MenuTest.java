/*
 * Walks the whole menu. It picks language 2, checks that the choice is saved as byte 0 and that
 * the five game tags are shown, then turns sound on, wraps back to the game list and launches game
 * 2. Last, it checks the config array, the config value and the running launcher. texts() gathers
 * the shown screen's strings by walking the control tree from controls[topScreen()], depth first.
 */
package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	/** The texts the shown screen resolved, in tree order. */
	static List<String> texts() throws Exception {
		Object[] controls = (Object[]) get("jukebox.PlayerCanvas", "controls");
		List<String> out = new ArrayList<String>();
		collect(controls[topScreen()], out);
		return out;
	}

	static void collect(Object node, List<String> out) throws Exception {
		// Only nodes of type 1 add text, namely their first value; every node still recurses into
		// its children.
		if (((Number) get(node, "type")).intValue() == 1) out.add((String) ((Object[]) get(node, "values"))[0]);
		Object[] children = (Object[]) get(node, "children");
		if (children != null) for (Object c : children) collect(c, out);
	}

	@Test
	public void languageGameListSoundAndLaunch() throws Exception {
		assertEquals(0, topScreen());
		pickLanguage(2);
		assertEquals(2, ((Number) call("jukebox.PlayerCanvas", "getSavedByte", 0)).intValue());
		List<String> shown = texts();
		for (String tag : new String[] { "MBO2 5", "BLB2 5", "MPL2 5", "ASP4 5", "CSIM 5" }) assertTrue(shown.contains(tag));

		assertFalse(flag("jukebox.PlayerCanvas", "soundEnabled"));
		// Five presses move the cursor from the first game down to the sound row.
		for (int i = 0; i < 5; i++) press(DOWN);
		press(FIRE); // SOUND ON
		assertTrue(flag("jukebox.PlayerCanvas", "soundEnabled"));
		for (int i = 0; i < 4; i++) press(DOWN); // wraps from EXIT to the first game
		launch(2);
		int[] config = (int[]) get("jukebox.PlayerCanvas", "config");
		// After launch(2), config holds { 3, 5, 2 } and getConfigValue returns 2.
		assertArrayEquals(new int[] { 3, 5, 2 }, config);
		assertEquals(2, ((Number) call("jukebox.PlayerCanvas", "getConfigValue")).intValue());
		assertEquals("MPL2.GloftMPL2", runningLauncher());
	}
}
