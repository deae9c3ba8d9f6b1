/*
 * Tests the CSIM game in two ways. The first test drives it through the jukebox menu twice. Each
 * time it checks that the scene loads, an actor's frame advances and sound player slot 0 is
 * filled, and that the soft key brings the menu back with the game's statics cleared. The other
 * two tests skip the menu: they write the game's static fields directly and call its methods by
 * reflection, once for actor record reading and layer linking, and once for the controller's
 * player typing and stream cache ring. The suite starts once, and the language is picked before
 * any test runs.
 */
package jukebox;

import static jukebox.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CSIMTest {

	@BeforeClass
	public static void startSuite() throws Exception {
		Emulator.start();
		pickLanguage(0);
	}

	@Test
	public void launchShowsAnimatedSceneWithSoundAndSoftKeyReturnsTwice() throws Exception {
		launch(5); // SOUND ON
		// Five UPs bring the cursor back to the top of the list, so launch(4) counts from there.
		for (int i = 0; i < 5; i++) press(UP);
		// Each run uses one play, so the saved byte read below is 4 after the first run and 3
		// after the second.
		for (int run = 0; run < 2; run++) {
			launch(4);
			assertEquals("CSIM.GloftCSIM", runningLauncher());
			// The canvas must exist, be the displayed screen and report loaded before its actors
			// are read.
			waitFor("scene", new Check() { public boolean ok() throws Exception {
				Object canvas = get("CSIM.GameCanvas", "instance");
				return canvas != null && current() == canvas && (Boolean) get(canvas, "loaded"); } });
			final Object actor = ((Object[][]) get("CSIM.GameCanvas", "actors"))[0][1];
			// get returns a boxed value, so the frame check compares it with equals, not ==.
			final Object start = get(actor, "frameIndex");
			waitFor("next frame", new Check() { public boolean ok() throws Exception { return !start.equals(get(actor, "frameIndex")); } });
			assertEquals(0, ((short[]) get("CSIM.Controller", "playerSoundIds"))[0]);
			assertNotNull(((Object[]) get("CSIM.Controller", "players"))[0]);
			press(SOFT1);
			waitForMenu();
			assertEquals(4 - run, ((Number) call("jukebox.PlayerCanvas", "getSavedByte", 5)).intValue());
			assertNull(get("CSIM.GameCanvas", "instance"));
			assertNull(((Object[]) get("CSIM.Controller", "players"))[0]);
		}
	}

	@Test
	public void actorReadsRecordsByTypeRowAndLinksTheCurrentLayer() throws Exception {
		// type rows [sprite id, attribute 5 for type 4, type, mode]
		set("CSIM.GameCanvas", "packedTable", new byte[] { (byte) 0x81, 0, 3, 0, 0, 9, 4, 1, 0, 0, 1, 0, 0, 0, 3, 1 });
		set("CSIM.GameCanvas", "wordOffsets", new short[] { 0, 4, 8, 12 });
		// One loaded sheet serves as both uiSprites[1] and sceneSheets[0], so every identity check
		// below compares against this one object.
		Object sheet = type("CSIM.Sprite").newInstance();
		invoke(sheet, "load", new byte[] { 0, 0, 0, 0, 0, 0, 1, 0, -2, 0, 0, 0, 0, 8, 5, 1, 0, 0, 0, 0, 0,
				1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 3, 0, 0, 0, 1, 0, 1, 0, 0, 0 }, 0);
		Object[] ui = (Object[]) Array.newInstance(type("CSIM.Sprite"), 2);
		ui[1] = sheet;
		set("CSIM.GameCanvas", "uiSprites", ui);
		Object[] sprites = (Object[]) Array.newInstance(type("CSIM.Sprite"), 1);
		sprites[0] = sheet;
		set("CSIM.GameCanvas", "sceneSheets", sprites);

		// Each record is encoded by actor(), which expects readData to consume 1 + 2 × words
		// bytes: 10 words give 21, 13 give 27, 14 give 29, 18 give 37 and 7 give 15.
		Object background = actor(new int[] { 1, 7, 300, -2, 0, 5, 6, 1, 2, 3 }, 21);
		assertEquals((byte) 4, get(background, "type"));
		assertEquals((byte) 1, get(background, "mode"));
		// The first seven words become attributes and the last three become values, but attribute
		// 5 comes out as 9 instead of the record's 0.
		assertArrayEquals(new short[] { 1, 7, 300, -2, 0, 9, 6 }, (short[]) get(background, "attributes"));
		assertArrayEquals(new short[] { 1, 2, 3 }, (short[]) get(background, "values"));
		Object target = actor(new int[] { 0, 7, 30, 40, 0, 0, 6, 11, 12, 13, 0, 0, 2 }, 27);
		Object linked = actor(new int[] { 2, 20, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 7 }, 29);
		Object free = actor(new int[] { 2, 21, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 37);
		assertEquals(12, ((short[]) get(free, "values")).length); // type 1 gets a spare value
		Object other = actor(new int[] { 3, 8, 0, 0, 0, 0, 6 }, 15);
		Object elsewhere = actor(new int[] { 3, 9, 0, 0, 0, 0, 6 }, 15);
		// This flag is set only on this actor, so linkAnimations copies into it from the target.
		setField(linked, "needsLink", true);

		set("CSIM.GameCanvas", "actors", layers(new Object[] { target, null, other }, new Object[] { elsewhere }));
		set("CSIM.GameCanvas", "cells", layers(new Object[] { linked, free }, new Object[0]));
		set("CSIM.GameCanvas", "currentLayer", 0);
		call("CSIM.Actor", "linkAnimations");
		assertSame(sheet, get(target, "animation"));
		assertSame(sheet, get(other, "animation"));
		// The other actor sits at slot 2 of layer 0, and its index reads 2.
		assertEquals(2, get(other, "index"));
		assertNull(get(elsewhere, "animation"));
		// the target's position, values 0..2 and frame size (8x5), then the stored values from 5
		assertArrayEquals(new short[] { 30, 40 }, Arrays.copyOfRange((short[]) get(linked, "attributes"), 2, 4));
		assertArrayEquals(new short[] { 11, 12, 13, 8, 5, 0, 0, 0, 0, 0, 0, 7 }, (short[]) get(linked, "values"));
		// The spare twelfth value is filled with -1.
		assertEquals(-1, ((short[]) get(free, "values"))[11]);
		assertTrue((Boolean) get(linked, "initialized"));
	}

	@Test
	public void controllerTypesByFirstByteAndCachesInARing() throws Exception {
		set("CSIM.GameCanvas", "soundLengths", new int[8]);
		type("CSIM.Controller").newInstance();
		ByteArrayInputStream[] cache = (ByteArrayInputStream[]) get("CSIM.Controller", "streamCache");
		short[] ids = (short[]) get("CSIM.Controller", "streamCacheIds");
		byte[] types = (byte[]) get("CSIM.Controller", "playerTypes");
		byte[] firstBytes = { 'M', 'R', '#', 'I', 'X' };
		for (int k = 0; k < firstBytes.length; k++) {
			cache[k] = new ByteArrayInputStream(new byte[] { firstBytes[k], 0 });
			// Each stream is advanced past its first byte before createPlayer looks it up by id 20
			// + k.
			cache[k].read();
			ids[k] = (short) (20 + k);
			// playerTypes[0] is reset to -1 so each assertion sees only this call's result. 'M',
			// 'R', '#' and 'I' give types 0 to 3, while 'X' returns -1 and leaves -1.
			types[0] = -1;
			assertEquals(k < 4 ? 0 : -1, call("CSIM.Controller", "createPlayer", 20 + k));
			assertEquals(k < 4 ? k : -1, types[0]);
		}

		set("CSIM.Controller", "cacheEnabled", true);
		type("CSIM.Controller").newInstance();
		cache = (ByteArrayInputStream[]) get("CSIM.Controller", "streamCache");
		// Seven ids fill six slots, so id 6 wraps to slot 0 and replaces id 0. Loading 3 again
		// returns the cached stream without advancing the slot, which stays at 7 mod 6 = 1.
		for (int id = 0; id < 7; id++) call("CSIM.Controller", "loadStream", id);
		assertArrayEquals(new short[] { 6, 1, 2, 3, 4, 5 }, (short[]) get("CSIM.Controller", "streamCacheIds"));
		assertSame(cache[3], call("CSIM.Controller", "loadStream", 3));
		assertEquals((byte) 1, get("CSIM.Controller", "nextStreamSlot"));
		set("CSIM.Controller", "cacheEnabled", false);
		// The flag is restored and the controller rebuilt, so the statics left behind are those of
		// a cache-off instance.
		type("CSIM.Controller").newInstance();
	}

	/**
	 * Builds a record as a count byte followed by each word low byte first, so 300 becomes 0x2C
	 * 0x01 and -2 becomes 0xFE 0xFF.
	 */
	static Object actor(int[] record, int consumed) throws Exception {
		byte[] data = new byte[1 + 2 * record.length];
		data[0] = (byte) record.length;
		for (int i = 0; i < record.length; i++) {
			data[1 + 2 * i] = (byte) record[i];
			data[2 + 2 * i] = (byte) (record[i] >> 8);
		}
		Object actor = type("CSIM.Actor").newInstance();
		assertEquals(consumed, invoke(actor, "readData", data, 0));
		return actor;
	}

	static Object layers(Object[]... layers) throws Exception {
		// The game's fields are typed arrays, and reflective set would reject an Object[][]. So
		// this builds an Actor[n][0] and replaces each row with a typed copy.
		Object[] all = (Object[]) Array.newInstance(type("CSIM.Actor"), layers.length, 0);
		for (int i = 0; i < layers.length; i++) {
			all[i] = Array.newInstance(type("CSIM.Actor"), layers[i].length);
			System.arraycopy(layers[i], 0, all[i], 0, layers[i].length);
		}
		return all;
	}

	/**
	 * Looks only in the object's own class, unlike Emulator.get, which walks superclasses.
	 */
	static void setField(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * This local method shadows the statically imported Emulator.invoke and calls through
	 * Method.invoke. It matches by name and argument count only, and the first match found wins.
	 */
	static Object invoke(Object target, String method, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}
}
