import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes ASP4's data files (/1 ... /7 and /lock.png) into the folder given as the argument, in the
 * pack layout ASP4.Resources reads (u16 LE count N, N x u32 LE offsets, the entries) and the sheet
 * format MPL2.SpriteSheet.load reads. Blank placeholder art: plain grey images, sheets of blank
 * 4x8 modules; text is short labels. Only what the game reads up to its main menu is filled in.
 * Run: java tools/ASP4Data.java src/main/resources
 */
public class ASP4Data {

	static final int TEXTS = 240;
	static final int GLYPHS = 140;

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		// /1: menu music, the metrics of fonts 0-3 (spacing, line height, 0, space width), the note tables of loadLevel
		byte[][] one = new byte[6][];
		one[0] = midi();
		for (int i = 1; i <= 4; i++) one[i] = shorts(1, 10, 0, 4);
		ByteArrayOutputStream level = new ByteArrayOutputStream();
		level.write(new byte[4], 0, 4);
		for (int i = 0; i < 9; i++) { le(level, i, 2); level.write(100); level.write(1); le(level, 0, 2); }
		one[5] = level.toByteArray();
		pack(new File(dir, "1"), one);
		// /2: entry 0, the events of map 0: one event record
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		events.write(1);
		events.write(0); le(events, 0, 2); le(events, 0, 2); le(events, 0, 2);
		events.write(0); events.write(3); events.write(0); le(events, 0, 2); events.write(0); events.write(0);
		byte[] name = new byte[32];
		System.arraycopy("Race".getBytes(StandardCharsets.UTF_8), 0, name, 0, 4);
		events.write(name, 0, 32);
		events.write(0); le(events, 0, 2);
		pack(new File(dir, "2"), new byte[][] { events.toByteArray() });
		// /3: text tables 0 (menus), 1 (race), 2 (common), all holding every text id
		byte[] texts = texts();
		pack(new File(dir, "3"), new byte[][] { texts, texts, texts });
		// /4: images (the splash is entry 1), sheet 6 shown while the menu loads
		byte[][] four = new byte[9][];
		for (int i = 0; i < 9; i++) four[i] = png(i == 1 ? 200 : 64, i == 1 ? 100 : 16);
		four[6] = sheet();
		pack(new File(dir, "4"), four);
		// /5: sheets 0-28 (0-3 are also the fonts)
		byte[][] five = new byte[29][];
		for (int i = 0; i < 29; i++) five[i] = sheet();
		pack(new File(dir, "5"), five);
		// /6: sounds 0-8
		byte[][] six = new byte[9][];
		for (int i = 0; i < 9; i++) six[i] = midi();
		pack(new File(dir, "6"), six);
		// /7: vehicles 0 (the player's) and 1 (the rival's)
		pack(new File(dir, "7"), new byte[][] { vehicle(), vehicle() });
		try (FileOutputStream out = new FileOutputStream(new File(dir, "lock.png"))) { out.write(png(12, 12)); }
	}

	/** One vehicle record: id (its sheet), option, weight, handling, 4 top speeds, gears, 11 engine bytes, 6 colour tables, palette, sheet, menu data, masks. */
	static byte[] vehicle() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(2); o.write(0);
		le(o, 1000, 2); le(o, 256, 2);
		for (int i = 0; i < 4; i++) le(o, 200, 2);
		o.write(5);
		for (int i = 1; i <= 5; i++) le(o, 40 * i, 2);
		o.write(new byte[] { 50, 50, 60, 1, 1, 1, 1, 1, 10, 1, 1 }, 0, 11);
		for (int i = 0; i < 6; i++) o.write(0);
		o.write(0);            // palette size (loadVehicle: type)
		o.write(2);            // menu sheet
		le(o, 0, 2); le(o, 0, 2); o.write(0); o.write(100);
		o.write(0);            // masks
		return o.toByteArray();
	}

	static byte[] texts() {
		String[] t = new String[TEXTS];
		for (int i = 0; i < TEXTS; i++) t[i] = "Text " + i;
		t[0] = "OK"; t[1] = "Back"; t[2] = "Racing"; t[4] = "Press 5"; t[5] = "Language"; t[27] = "km/h"; t[28] = "mph";
		t[50] = "Main menu"; t[51] = "Buy"; t[52] = "Play"; t[54] = "Extras"; t[55] = "Options"; t[73] = "More";
		t[56] = "Help"; t[57] = "Credits"; t[58] = "Quit"; t[228] = "Plays left"; t[229] = "English";
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, TEXTS, 2);
		for (String s : t) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			le(o, b.length, 2);
			o.write(b, 0, b.length);
		}
		return o.toByteArray();
	}

	/**
	 * Little-endian sheet: palettes + indexed pixels (0x01000000), parts with 16-bit positions (0x400),
	 * uncompressed (0x5602). GLYPHS blank 4x8 modules, frame i = module i, 8 animations of 4 frames,
	 * 4 palettes of two colours (transparent, white).
	 */
	static byte[] sheet() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0, 2);
		le(o, 0x01000400, 4);
		le(o, GLYPHS, 2);
		for (int i = 0; i < GLYPHS; i++) { o.write(4); o.write(8); }
		le(o, GLYPHS, 2);                               // parts: module, x, y, transform
		for (int i = 0; i < GLYPHS; i++) { o.write(i); le(o, 0, 2); le(o, 0, 2); o.write(0); }
		le(o, GLYPHS, 2);                               // frames: part count, first part
		for (int i = 0; i < GLYPHS; i++) { le(o, 1, 2); le(o, i, 2); }
		o.write(new byte[GLYPHS * 4], 0, GLYPHS * 4);
		le(o, 32, 2);                                   // frame, ticks, dx, dy, transform
		for (int i = 0; i < 32; i++) o.write(new byte[] { (byte) i, 4, 0, 0, 0 }, 0, 5);
		le(o, 8, 2);                                    // animations: frames, skipped, first record
		for (int i = 0; i < 8; i++) { o.write(4); o.write(0); le(o, 4 * i, 2); }
		le(o, 0x8888, 2); o.write(4); o.write(2);
		for (int i = 0; i < 4; i++) { le(o, 0x00000000, 4); le(o, 0xFFFFFFFF, 4); }
		le(o, 0x5602, 2);
		for (int i = 0; i < GLYPHS; i++) { le(o, 32, 2); o.write(new byte[32], 0, 32); }
		return o.toByteArray();
	}

	static byte[] png(int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	static byte[] shorts(int... v) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int x : v) le(o, x, 2);
		return o.toByteArray();
	}

	/** A short format-0 MIDI tune. */
	static byte[] midi() throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		t.write(new byte[] { 0, (byte) 0xC0, 0 });
		for (int note : new int[] { 60, 64, 67, 72 })
			t.write(new byte[] { 0, (byte) 0x90, (byte) note, 96, 48, (byte) 0x80, (byte) note, 0 });
		t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("MThd".getBytes()); be(o, 6, 4); be(o, 0, 2); be(o, 1, 2); be(o, 96, 2);
		o.write("MTrk".getBytes()); be(o, t.size(), 4); t.writeTo(o);
		return o.toByteArray();
	}

	/** u16 N, N x u32 offsets (the first 0, the last the end), N - 1 entries. */
	static void pack(File f, byte[][] entries) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, entries.length + 1, 2);
		int off = 0;
		for (int i = 0; i <= entries.length; i++) {
			le(o, off, 4);
			if (i < entries.length) off += entries[i].length;
		}
		for (byte[] e : entries) o.write(e);
		try (FileOutputStream out = new FileOutputStream(f)) { o.writeTo(out); }
	}

	static void le(ByteArrayOutputStream o, int v, int size) {
		for (int i = 0; i < size; i++) o.write(v >>> (8 * i));
	}

	static void be(ByteArrayOutputStream o, int v, int size) {
		for (int i = size - 1; i >= 0; i--) o.write(v >>> (8 * i));
	}
}
