/*
 * Checks the data and comparisons the running menu uses: resource pack entry counts and lookups, a
 * loaded font, and integer and boolean conditions.
 */
package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu rests on, on the running menu's own data. */
public class MenuRulesTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
	}

	static int savedByte(int i) throws Exception {
		return ((Number) call("jukebox.PlayerCanvas", "getSavedByte", i)).intValue();
	}

	@Test
	public void packsHoldCountLessOneEntries() throws Exception {
		// Packs 0, 1 and 4 report 1, 5 and 0 entries.
		assertEquals(1, ((Number) call("jukebox.ResourceCache", "getEntryCount", 0)).intValue());
		assertEquals(5, ((Number) call("jukebox.ResourceCache", "getEntryCount", 1)).intValue());
		assertEquals(0, ((Number) call("jukebox.ResourceCache", "getEntryCount", 4)).intValue());
		// In pack 2, entry 0 is present while entry 1 comes back null.
		assertNotNull(call("jukebox.ResourceCache", "get", 2, 0));
		assertNull(call("jukebox.ResourceCache", "get", 2, 1));
		assertEquals("CSIM %*", call("jukebox.ResourceCache", "get", 1, 4));
		// Pack 3's entry 0 is a font object, and its glyphs array is indexed by character code.
		Object font = call("jukebox.ResourceCache", "get", 3, 0);
		assertTrue(((Number) get(font, "lineHeight")).intValue() > 0);
		assertNotNull(((int[][]) get(font, "glyphs"))['A']);
	}

	@Test
	public void conditionsCompareByOperator() throws Exception {
		// Each case is { operator, value, expected }, compared against "5": for example, operator
		// 0 gives true for 4 and false for 5, and operator 5 gives true for 6 and false for 5.
		int[][] cases = { { 0, 4, 1 }, { 0, 5, 0 }, { 1, 5, 1 }, { 1, 6, 0 }, { 2, 5, 1 }, { 3, 5, 0 },
				{ 4, 5, 1 }, { 4, 4, 0 }, { 5, 6, 1 }, { 5, 5, 0 } };
		for (int[] c : cases)
			assertEquals("operator " + c[0] + " on " + c[1], c[2] == 1, call("jukebox.ScriptNode", "compareInt", c[1], c[0], "5"));
		// The first string is "TRUE" in capitals, and it still compares true against true under
		// operator 2.
		assertEquals(true, call("jukebox.ScriptNode", "compareBool", true, 2, "TRUE"));
		assertEquals(true, call("jukebox.ScriptNode", "compareBool", false, 3, "true"));
		assertEquals(false, call("jukebox.ScriptNode", "compareBool", true, 0, "true"));
	}
}
