import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes BLB2's data packs into the folder given as the argument (under /BLB2), in the pack layout
 * BLB2.Game.loadPack reads and the sheet format BLB2.SpriteSet (MPL2.SpriteSheet.load) reads.
 * Blank placeholder art: every sprite set is 64 frames of one blank 8x8 module and 32 one-frame
 * animations, with 12 palettes; the two fonts (sets 1 and 2) carry one glyph module per printable
 * ASCII byte, drawn from DejaVu Sans Mono, font 2 (the selected menu row's) in yellow. The splash
 * and menu backdrop are blank 240x320 PNGs. Text: short labels. Sounds: one MIDI note each.
 * Run: java tools/BLB2Data.java src/main/resources
 */
public class BLB2Data {

	static final int PALETTES = 12, FRAMES = 64, ANIMS = 32;
	/** A format-0 MIDI file of one note. */
	static final byte[] NOTE = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
		0, (byte) 0x90, 60, 96, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0 };

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0], "BLB2");
		dir.mkdirs();
		byte[] blank = sheet(null);
		byte[][] glyphs = glyphs();
		byte[] font = sheet(glyphs);
		byte[][] d1 = new byte[15][];
		for (int i = 0; i < 12; i++) d1[i] = blank;
		d1[1] = font;
		d1[2] = sheet(glyphs, 0xFFFFD040);
		d1[12] = sine();
		d1[13] = atan();
		d1[14] = new byte[0];
		pack(new File(dir, "d1"), d1);
		byte[][] sprites = new byte[40][];
		for (int i = 0; i < sprites.length; i++) sprites[i] = blank;
		for (String name : new String[] { "sm1", "si2", "sb" }) pack(new File(dir, name), sprites);
		// The ball (/si 0), the bricks (/si 8), the paddle (/si1 10), the item brick (/si1 0) and the
		// falling items (/sm 5) are blank blocks of ink, so play shows.
		byte[] block = new byte[2 + 64];
		java.util.Arrays.fill(block, (byte) 1);
		block[0] = 8;
		block[1] = 8;
		byte[] solid = sheet(new byte[][] { block });
		byte[][] si = sprites.clone(), si1 = sprites.clone(), sm = sprites.clone();
		si[0] = si[8] = si1[10] = si1[0] = sm[5] = solid;
		// The falling items' icons (/sm 3): a blank module for each item id 1 to 50, drawn by id.
		byte[] icon = new byte[2 + 64];
		icon[0] = icon[1] = 8;
		byte[][] icons = new byte[50][];
		java.util.Arrays.fill(icons, icon);
		sm[3] = sheet(icons);
		pack(new File(dir, "sm"), sm);
		pack(new File(dir, "si"), si);
		pack(new File(dir, "si1"), si1);
		pack(new File(dir, "s"), strings());
		pack(new File(dir, "l"), levels());
		// Sounds (snd): a short MIDI entry for each id Game.playSoundGroup loads, 0 to 14 and the
		// level tune 15 (its shift, levelEnemies[difficulty3][11], is 0 in the shipped tables).
		byte[][] snd = new byte[16][];
		java.util.Arrays.fill(snd, NOTE);
		pack(new File(dir, "snd"), snd);
		// Splash (sp) and menu backdrop (m): blank 240x320 images.
		for (String name : new String[] { "sp", "m" })
			ImageIO.write(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
		// Logo of the hint page and world map (h0): a blank 240x40 image.
		ImageIO.write(new BufferedImage(240, 40, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "h0"));
	}

	/** Strings: entry 0 the NUL-terminated labels, entry 1 u16 count + u16 end offsets. */
	static byte[][] strings() throws IOException {
		ByteArrayOutputStream blob = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
		int count = 600;
		le(index, count, 2);
		for (int i = 0; i < count; i++) {
			String s = i == 104 ? "Press 5" : i == 208 ? "," : "Text " + i;
			blob.write(s.getBytes("UTF-8"));
			blob.write(0);
			le(index, blob.size(), 2);
		}
		return new byte[][] { blob.toByteArray(), index.toByteArray() };
	}

	/**
	 * /l: 0 tile codes (tile 1 = code 0x01, the brick type; tile 2 a template cell; tile 3 = code 0x02,
	 * the item brick; tile 4 = code 0x56, the brick an emptied item brick leaves), 1 data tables,
	 * 2 + n level n (0..56, three rows of bricks, level 0 one; level 0 has an item brick at cell 11,7 holding item 1, an extra life), 59 collision grid (the brick's 3x3 drawing template at 0,0), 79 random-layout rows, 80 and 81 fixed-layout sections, 82 mode-2 layout.
	 */
	static byte[][] levels() {
		byte[][] l = new byte[83][];
		for (int i = 0; i < l.length; i++) l[i] = new byte[0];
		l[0] = new byte[] { 0x01, 0x22, 0x02, 0x56 };
		l[1] = tables();
		for (int n = 0; n <= 56; n++) l[2 + n] = grid(23, 20, 3, n == 0 ? 1 : 3); // level 1 one row, to clear within its 90 s
		l[2][4 + 11 + 7 * 23] = 2;
		// Record 20: tag, a skipped byte, x and y in pixels (u16), a skipped byte, the item type - 1 (u16).
		l[2] = java.util.Arrays.copyOf(l[2], l[2].length + 9);
		System.arraycopy(new byte[] { 20, 0, 110, 0, 70, 0, 0, 0, 0 }, 0, l[2], l[2].length - 9, 9);
		l[59] = new byte[] { 3, 3, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1 };
		l[79] = grid(23, 255, 0, 255);
		l[80] = grid(23, 6, 0, 6);
		l[81] = grid(23, 3, 0, 3);
		l[82] = grid(23, 1, 1, 0);
		return l;
	}

	/** A w x h grid, rows from `from` (count rows) filled with 2x1 bricks (tile 1), 3 bytes, no records. */
	static byte[] grid(int w, int h, int from, int rows) {
		byte[] g = new byte[4 + w * h + 3];
		g[0] = (byte) w;
		g[1] = (byte) h;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) g[4 + x + y * w] = (byte) (y >= from && y < from + rows && x % 2 == 1 && x < w - 1 ? 0 : 0xFF);
		return g;
	}

	/**
	 * Data tables (/l entry 1): ten rows of sixteen values for each table type read (type 13, the falling
	 * items, fifty: one per item id 1 to 50, which Actor reads), zeros but for
	 * the brick: unit type 0 (type 2: codes 1/0, kind 6, fixed 2x1, no sprite), the item brick: unit
	 * type 1 (codes 2/0, kind 6, behaviour 3, fixed 2x1, sprite 0), the brick an emptied item brick leaves: unit
	 * type 2 (codes 6/5, as unit type 0) and kinds 0 and 6 (type 12: level 1; a broken kind-6 brick adds 300); type 14, the upgrade shop, has 18 rows: three levels at 1, 2, 3 thousand, no flags
	 * needed, but for the lives (rows 14 and 15: kind 0, 1 and 2 thousand).
	 */
	static byte[] tables() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int type : new int[] { 2, 3, 5, 6, 7, 9, 12, 13, 14 }) {
			for (int row = 0; row < (type == 14 ? 18 : type == 13 ? 50 : 10); row++) {
				int[] v = new int[16];
				if (type == 2 && row == 0) v = new int[] { 0, 1, 0, 6, 0, 0, 2, 1, -1, 0, 0, 0, -1, 0, 0, 0 };
				if (type == 2 && row > 0) v[8] = -1;
				if (type == 2 && row == 1) v = new int[] { 0, 2, 0, 6, 0, 3, 2, 1, 0, 0, 0, 0, -1, 0, 0, 0 };
				if (type == 2 && row == 2) v = new int[] { 0, 6, 5, 6, 0, 0, 2, 1, -1, 0, 0, 0, -1, 0, 0, 0 };
				if (type == 12 && (row == 0 || row == 6)) v[1] = 1;
				if (type == 9) v = new int[0]; // its two values go before the length: the second pass reads length - 2 after them, the first skips length
				if (type == 14) v = row == 14 || row == 15 ? new int[] { 0, 0, 0, row - 13, 0, 0, 0, 0, 0 } : new int[] { 0, 0, 3, 1, 2, 3, 0, 0, 0 };
				o.write(type);
				if (type == 9) le(o, 0, 4);
				o.write(v.length);
				for (int x : v) le(o, x, 2);
			}
		}
		return o.toByteArray();
	}

	/** Quarter-wave sine, 1025 values of sin * 4096 after a 4-byte header. */
	static byte[] sine() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0, 4);
		for (int i = 0; i <= 1024; i++) le(o, (int) Math.round(4096 * Math.sin(i * Math.PI / 2048)), 2);
		return o.toByteArray();
	}

	/** Octant arctangent, 513 bytes of atan(i / 512) in half units of 4096 per turn. */
	static byte[] atan() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0, 4);
		for (int i = 0; i <= 512; i++) o.write(Math.min(255, (int) Math.round(Math.atan(i / 512.0) * 2048 / Math.PI / 2)));
		return o.toByteArray();
	}

	/** Glyph modules for bytes 32..126, one byte per pixel (1 = ink). */
	static byte[][] glyphs() {
		Font f = new Font("DejaVu Sans Mono", Font.BOLD, 11);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.getGraphics().getFontMetrics(f);
		int w = fm.charWidth('M'), h = fm.getAscent() + fm.getDescent();
		byte[][] g = new byte[95][];
		for (int c = 32; c < 127; c++) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D gr = img.createGraphics();
			gr.setFont(f);
			gr.drawString(String.valueOf((char) c), 0, fm.getAscent());
			byte[] px = new byte[2 + w * h];
			px[0] = (byte) w;
			px[1] = (byte) h;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) px[2 + y * w + x] = (byte) ((img.getRGB(x, y) & 0xFF) > 96 ? 1 : 0);
			g[c - 32] = px;
		}
		return g;
	}

	/**
	 * A sheet with palettes and indexed pixels (flags 0x01000000), byte-sized parts, uncompressed
	 * pixels (0x5602). Modules: the glyphs given, or one blank 8x8 module. Pixel value 1 is white
	 * ink in every palette, or the ink colour given (ARGB).
	 */
	static byte[] sheet(byte[][] modules) {
		return sheet(modules, 0xFFFFFFFF);
	}

	static byte[] sheet(byte[][] modules, int ink) {
		if (modules == null) {
			byte[] m = new byte[2 + 64];
			m[0] = 8;
			m[1] = 8;
			modules = new byte[][] { m };
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0, 2);
		le(o, 0x01000000, 4);
		le(o, modules.length, 2);
		for (byte[] m : modules) { o.write(m[0]); o.write(m[1]); }
		le(o, 1, 2);                                    // one part: module 0 at 0,0
		o.write(new byte[4], 0, 4);
		le(o, FRAMES, 2);                               // frames: part count 1, first part 0
		for (int i = 0; i < FRAMES; i++) { le(o, 1, 2); le(o, 0, 2); }
		o.write(new byte[FRAMES * 4], 0, FRAMES * 4);
		le(o, 1, 2);                                    // one record: frame 0, 1 tick
		o.write(new byte[] { 0, 1, 0, 0, 0 }, 0, 5);
		le(o, ANIMS, 2);                                // animations: 1 frame from record 0
		for (int i = 0; i < ANIMS; i++) { o.write(1); o.write(0); le(o, 0, 2); }
		le(o, 0x8888, 2);
		o.write(PALETTES);
		o.write(2);
		for (int p = 0; p < PALETTES; p++) { le(o, 0x00000000, 4); le(o, ink, 4); }
		le(o, 0x5602, 2);
		for (byte[] m : modules) { le(o, m.length - 2, 2); o.write(m, 2, m.length - 2); }
		return o.toByteArray();
	}

	/** The pack layout: u16 N, N x u32 offsets (the first 0), N - 1 entries. */
	static void pack(File f, byte[][] entries) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, entries.length + 1, 2);
		int off = 0;
		for (int i = 0; i <= entries.length; i++) {
			le(o, off, 4);
			if (i < entries.length) off += entries[i].length;
		}
		for (byte[] e : entries) o.write(e, 0, e.length);
		try (FileOutputStream out = new FileOutputStream(f)) { o.writeTo(out); }
	}

	static void le(ByteArrayOutputStream o, int v, int size) {
		for (int i = 0; i < size; i++) o.write(v >>> (8 * i));
	}
}
