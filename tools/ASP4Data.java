import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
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
 * 4x4 modules, except the fonts (sheets 0-3 of /5), whose glyphs are drawn, and the car (sheet 12),
 * a block of ink; text is short labels in capitals (the fonts have no small letters). Menus, one
 * track with its race and two cars.
 * Run: java tools/ASP4Data.java src/main/resources
 */
public class ASP4Data {

	static final int TEXTS = 240;
	static final int GLYPHS = 160;
	/** GameScreen.charCodes: glyph i of a font sheet is the character charCodes[i]. */
	static final int[] CHAR_CODES = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379 };
	/** Glyph modules of fonts 2 and 3: GLYPH_W x GLYPH_H, DejaVu Sans Mono Bold 11 on a baseline at row BASELINE; a
	 * line is GLYPH_H + 1 high, so text set at the screen's foot stays inside it. */
	static final int GLYPH_W = 7, GLYPH_H = 11, BASELINE = 9;
	/** Fonts 0 and 1 are smaller (DejaVu Sans Mono Bold 9, capitals 7 high, lines of 8): the credits set each line of
	 * font 1 a line of font 0 down in a row of 15. */
	static final int SMALL_W = 6, SMALL_H = 7, SMALL_LINE = 8;

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		// /1: menu music, the metrics of fonts 0-3 (spacing, line height, 0, space width), the milestone tables loadLevel reads (the race checks the score against them)
		byte[][] one = new byte[6][];
		one[0] = midi();
		for (int i = 1; i <= 4; i++) one[i] = i <= 2 ? shorts(0, SMALL_LINE, 0, SMALL_W) : shorts(0, GLYPH_H + 1, 0, GLYPH_W);
		ByteArrayOutputStream level = new ByteArrayOutputStream();
		level.write(new byte[4], 0, 4);
		for (int i = 0; i < 9; i++) {                  // 9 rows of 4 steps; step j's first byte is its score milestone (j * 50000)
			le(level, i, 2); level.write(100); level.write(4); le(level, 0, 2);
			for (int j = 1; j < 4; j++) { le(level, 0, 2); level.write(0); level.write(5 * j); le(level, 0, 2); }
		}
		one[5] = level.toByteArray();
		pack(new File(dir, "1"), one);
		// /2: entry 0, map 0: its events, then the track body with one segment layout
		pack(new File(dir, "2"), new byte[][] { track() });
		// /3: text tables 0 (menus), 1 (race), 2 (common), each holding every text id
		pack(new File(dir, "3"), new byte[][] { texts(0), texts(1), texts(2) });
		// /4: images (the splash is entry 1, ground textures 4 and 5), sheet 6 shown while the menu loads
		byte[][] four = new byte[9][];
		for (int i = 0; i < 9; i++) four[i] = png(i == 1 ? 200 : 64, i == 1 ? 100 : 16);
		four[2] = png(240, 40);                         // the track's two sky strips, scrolled across the screen
		four[3] = png(240, 60);
		four[6] = sheet();
		pack(new File(dir, "4"), four);
		// /5: sheets 0-28 (0-3 are also the fonts)
		byte[][] five = new byte[29][];
		for (int i = 0; i < 29; i++) five[i] = sheet();
		// Font inks by palette: palettes 0 (and 2, 3) are light, for the black menus; palette 1 is
		// red, seen both on the white title screen (font 0's prompt, font 1's notice) and on black
		// (font 1's selected menu item). Font 0 also has palette 4 (the pause menu's buy row, yellow)
		// and 5 (the menus' soft-key labels).
		byte[][] glyphs = glyphs(11, GLYPH_W, GLYPH_H, BASELINE), small = glyphs(9, SMALL_W, SMALL_H, SMALL_H);
		five[0] = sheet(SMALL_W, SMALL_H, small, new int[] { 0xFFFFFFFF, 0xFFD02020, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFD040, 0xFFFFFFFF });
		five[1] = sheet(SMALL_W, SMALL_H, small, new int[] { 0xFFFFFFFF, 0xFFD02020, 0xFFA0A0A0, 0xFFFFFFFF });
		five[2] = sheet(GLYPH_W, GLYPH_H, glyphs, new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF });
		five[3] = sheet(GLYPH_W, GLYPH_H, glyphs, new int[] { 0xFFFFFFFF, 0xFFFFD040, 0xFFFFFFFF, 0xFFFFFFFF });
		// sheet 17's frame 7, the race's dial (drawn at the screen's bottom-right corner), is an opaque
		// block, so each frame's speed and lap are drawn on a clean background
		five[17] = sheet(4, 4, null, new int[] { 0xFF303030, 0xFF303030, 0xFF303030, 0xFF303030 }, new int[] { 7, 92, 26, -92, -26 });
		// sheet 25's frames 4 and 5, drawn in the bottom corners under the soft-key labels, are dark
		// plates, so the labels show on the menus and on the white strip of help and credits
		five[25] = sheet(4, 4, null, new int[] { 0xFF303030, 0xFF303030, 0xFF303030, 0xFF303030 }, new int[] { 4, 64, 16, -64, -16 }, new int[] { 5, 64, 16, 0, -16 });
		// sheet 12, the player's car (vehicle 0's sheet): frame 0 is a 40 x 20 block standing on its
		// anchor, in the car's four colour variants
		five[12] = sheet(4, 4, null, new int[] { 0xFFD02020, 0xFF2040D0, 0xFF20A020, 0xFFD0A020 }, new int[] { 0, 40, 20, -20, -20 });
		pack(new File(dir, "5"), five);
		// /6: sounds 0-8
		byte[][] six = new byte[9][];
		for (int i = 0; i < 9; i++) six[i] = midi();
		pack(new File(dir, "6"), six);
		// /7: vehicles 0 (the player's) and 1 (the rival's)
		pack(new File(dir, "7"), new byte[][] { vehicle(), vehicle() });
		try (FileOutputStream out = new FileOutputStream(new File(dir, "lock.png"))) { out.write(png(12, 12)); }
	}

	static final int SEGMENTS = 60;

	/**
	 * Map 0: one event (mode 0, a race of 2 laps, layout 0) with its segment objects, then the
	 * track body loadTrack reads (images, colours, three lanes, one roadside object type, one
	 * marker) and one layout of SEGMENTS segments, a few of them curved or on a hill.
	 */
	static byte[] track() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(1);
		o.write(0); le(o, 0, 2); le(o, 0, 2); le(o, 0, 2);
		o.write(0); o.write(2); o.write(0); le(o, 0, 2); o.write(0); o.write(0);
		byte[] name = new byte[32];
		System.arraycopy("Race".getBytes(StandardCharsets.UTF_8), 0, name, 0, 4);
		o.write(name, 0, 32);
		o.write(1); le(o, 100, 2); o.write(0); le(o, 0, 2);  // one waypoint: clear weather
		le(o, SEGMENTS, 2);                             // segment objects: none
		for (int i = 0; i < SEGMENTS; i++) le(o, 0, 2);
		o.write(2); o.write(3);                         // sky images (/4 entries)
		o.write(0); o.write(0); o.write(64); o.write(64);
		rgb(o, 0x6090E0); rgb(o, 0x40A040); rgb(o, 0x808080); rgb(o, 0x306030); rgb(o, 0x909090);
		le(o, 5120, 2);                                 // fog start
		o.write(4); o.write(5);                         // ground textures (/4 entries)
		le(o, 500, 2); le(o, 100, 2); le(o, 400, 2);
		rgb(o, 0x505050); rgb(o, 0x606060); rgb(o, 0);
		le(o, 300, 2); le(o, 300, 2);                   // road half width, roadside width
		rgb(o, 0x6090E0); rgb(o, 0x203020);
		o.write(0x37);                                  // 3 lanes, all open
		rgb(o, 0xFFFFFF); rgb(o, 0xC0C0C0);
		o.write(255);
		rgb(o, 0x505050); rgb(o, 0x585858); rgb(o, 0x40A040); rgb(o, 0x389038); rgb(o, 0xE02020);
		le(o, 100, 2); le(o, 10, 2); le(o, 64, 2);
		rgb(o, 0xFFFFFF); rgb(o, 0xE02020);
		le(o, 289, 2);
		o.write(0); o.write(64); o.write(32); o.write(0);  // no shapes
		le(o, 1, 2);                                    // object type 0: frame 1 of sheet 6, no shadow
		o.write(6); o.write(1); o.write(255); o.write(255); le(o, 0, 2); le(o, 0, 2);
		le(o, 0, 2);                                    // no shape layers
		le(o, 0, 2);                                    // no decor
		le(o, 1, 2); o.write(0); le(o, 400, 2);         // marker 0: object type 0, 400 to the side
		o.write(0);
		le(o, SEGMENTS, 2);
		for (int i = 0; i < SEGMENTS; i++) {
			int curve = i >= 10 && i < 16 ? 3 : i >= 24 && i < 30 ? 29 : 0;
			int hill = i >= 18 && i < 22 ? 2 : 0;
			le(o, curve << 11 | hill << 6, 2);
		}
		for (int i = 0; i < SEGMENTS; i++) le(o, 0, 2);
		for (int i = 0; i < SEGMENTS; i++) o.write(0);
		return o.toByteArray();
	}

	static void rgb(ByteArrayOutputStream o, int c) {
		o.write(c >> 16); o.write(c >> 8); o.write(c);
	}

	/** One vehicle record: id (its sheet, the car sheet 12), option, weight, handling, 4 top speeds, gears, 11 engine bytes, 6 colour tables, palette, sheet, menu data, masks. */
	static byte[] vehicle() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(12); o.write(0);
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

	/** Text table 0 (menus), 1 (race) or 2 (common); the three tables use some ids for different texts. */
	static byte[] texts(int table) {
		String[] t = new String[TEXTS];
		for (int i = 0; i < TEXTS; i++) t[i] = "Text " + i;
		t[0] = "OK"; t[1] = "Back"; t[2] = "Racing"; t[4] = "Press 5"; t[5] = "Language"; t[27] = "km/h"; t[28] = "mph";
		t[50] = "Main menu"; t[51] = "Buy"; t[52] = "Play"; t[54] = "Extras"; t[55] = "Options"; t[73] = "More";
		t[56] = "Help"; t[57] = "Credits"; t[58] = "Quit"; t[228] = "Plays left"; t[229] = "English";
		t[31] = "Version "; t[112] = "Time left"; t[115] = "Race";
		for (int i = 0; i < 14; i++) t[new int[] { 168, 173, 175, 176, 177, 178, 179, 180, 182, 183, 186, 187, 185, 184 }[i]] = "Help page " + (i + 1);
		t[182] = "Finish the laps in the first two.";    // the race's rule, also help page 9
		if (table != 2) {
			t[1] = "Select"; t[2] = "Back";              // the soft keys: left selects, right goes back
		}
		if (table == 0) {
			t[5] = "Quit the game?"; t[13] = "No"; t[14] = "Yes"; t[15] = "Sound"; t[16] = "On"; t[17] = "Off";
			t[18] = "km/h"; t[19] = "mph"; t[23] = "Units"; t[28] = "More";
			t[30] = "\u00a5Credits";                       // the credits' first line, a heading (its marker is not drawn)
		} else if (table == 1) {
			// the pause menu joins "Units " and "Sound " with their values
			t[3] = "Paused"; t[4] = "Buy"; t[5] = "Resume"; t[6] = "Help"; t[8] = "Units "; t[9] = "Restart"; t[10] = "Main menu";
			t[11] = "Quit"; t[13] = "Sound "; t[14] = "Off"; t[15] = "On"; t[19] = "Are you sure?"; t[20] = "No"; t[21] = "Yes";
			t[22] = "Left and right steer, up accelerates, down brakes."; t[26] = "Try again?"; t[64] = "You win"; t[65] = "You lose";
			t[67] = "Press 5"; t[80] = "Jump";
		} else {
			t[12] = "Sound?"; t[13] = "Off"; t[14] = "On";
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, TEXTS, 2);
		for (String s : t) {
			byte[] b = s.toUpperCase().getBytes(StandardCharsets.UTF_8);
			le(o, b.length, 2);
			o.write(b, 0, b.length);
		}
		return o.toByteArray();
	}

	/**
	 * Little-endian sheet: palettes + indexed pixels (0x01000000), parts with 16-bit positions (0x400),
	 * uncompressed (0x5602). GLYPHS blank 4x4 modules, frame i = module i, 8 animations of 4
	 * frames, a palette of two colours (transparent, ink) per ink (here 4, white).
	 */
	static byte[] sheet() {
		return sheet(4, 4, null, new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF });
	}

	/** A sheet of w x h modules, module i's pixels art[i] (null: blank), palette i (transparent, inks[i]). */
	static byte[] sheet(int w, int h, byte[][] art, int[] inks) {
		return sheet(w, h, art, inks, new int[0][]);
	}

	/** As above; each block { module, bw, bh, bx, by } makes that module a bw x bh block of ink, drawn bx, by from its anchor. */
	static byte[] sheet(int w, int h, byte[][] art, int[] inks, int[]... blocks) {
		int[][] b = new int[GLYPHS][];
		for (int[] k : blocks) b[k[0]] = k;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0, 2);
		le(o, 0x01000400, 4);
		le(o, GLYPHS, 2);
		for (int i = 0; i < GLYPHS; i++) { o.write(b[i] != null ? b[i][1] : w); o.write(b[i] != null ? b[i][2] : h); }
		le(o, GLYPHS, 2);                               // parts: module, x, y, transform
		for (int i = 0; i < GLYPHS; i++) { o.write(i); le(o, b[i] != null ? b[i][3] : 0, 2); le(o, b[i] != null ? b[i][4] : 0, 2); o.write(0); }
		le(o, GLYPHS, 2);                               // frames: part count, first part
		for (int i = 0; i < GLYPHS; i++) { le(o, 1, 2); le(o, i, 2); }
		o.write(new byte[GLYPHS * 4], 0, GLYPHS * 4);
		le(o, 32, 2);                                   // frame, ticks, dx, dy, transform
		for (int i = 0; i < 32; i++) o.write(new byte[] { (byte) i, 4, 0, 0, 0 }, 0, 5);
		le(o, 8, 2);                                    // animations: frames, skipped, first record
		for (int i = 0; i < 8; i++) { o.write(4); o.write(0); le(o, 4 * i, 2); }
		le(o, 0x8888, 2); o.write(inks.length); o.write(2);
		for (int i = 0; i < inks.length; i++) { le(o, 0x00000000, 4); le(o, inks[i], 4); }
		le(o, 0x5602, 2);
		for (int i = 0; i < GLYPHS; i++) {
			if (b[i] != null) { int n = b[i][1] * b[i][2]; le(o, n, 2); byte[] ink = new byte[n]; java.util.Arrays.fill(ink, (byte) 1); o.write(ink, 0, n); continue; }
			le(o, w * h, 2); o.write(art == null ? new byte[w * h] : art[i], 0, w * h);
		}
		return o.toByteArray();
	}

	/** GLYPHS modules of w x h, DejaVu Sans Mono Bold of the size on a baseline at row base: glyph i is CHAR_CODES[i]
	 * (index 1 where it has ink), glyphs 136-144 the digits 1-9 (the race's position, frame 135 + position), the rest blank. */
	static byte[][] glyphs(int size, int w, int h, int base) {
		Font font = new Font("DejaVu Sans Mono", Font.BOLD, size);
		byte[][] art = new byte[GLYPHS][w * h];
		for (int i = 0; i < 145; i++) {
			int c = i < CHAR_CODES.length ? CHAR_CODES[i] : '0' + i - 135;
			if (i >= CHAR_CODES.length && i < 136 || !font.canDisplay(c)) continue;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(font);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf((char) c), 0, base);
			g.dispose();
			for (int p = 0; p < w * h; p++)
				art[i][p] = (byte) ((img.getRGB(p % w, p / w) & 0xFFFFFF) != 0 ? 1 : 0);
		}
		return art;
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
