/*
 * Builds the jukebox menu's data files and writes them into the given folder. components emits
 * typed groups of big-endian records through DataOutputStream, and controls serializes a tree of
 * Node objects for two screens. The remaining files are little-endian packs made by pack: a beep
 * WAV, one string table per language, a blank PNG, a bitmap font, and empty sprite and fm packs.
 * The R_ and C_ constants are positions in the reaction list and condition array that components
 * builds. controls refers to them by those positions through Node.on, so reordering either list
 * changes what every action in /controls triggers.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the jukebox menu's data files (/components, /controls, /s /l /i /f /spr /fm) into the
 * folder given as the argument, in the formats jukebox.ScriptNode, ViewNode and ResourceCache read.
 * Run: java tools/MenuData.java src/main/resources
 */
public class MenuData {

	static final String[] TAGS = { "MBO2", "BLB2", "MPL2", "ASP4", "CSIM" };
	static final String[] LANGS = { "EN", "FR", "DE", "IT", "SP" };

	// /l string ids (the same labels in every language table)
	static final int S_GAME = 0, S_LANG = 5, S_SOUND_ON = 10, S_SOUND_OFF = 11, S_OPERATOR = 12, S_EXIT = 13,
			S_HINT = 14, S_ON = 15, S_OFF = 16, S_TITLE = 17;
	/**
	 * The order must match the S_ constants: S_GAME + k for k 0..4 picks entries 0..4, and S_LANG
	 * + k picks 5..9.
	 */
	static final String[] STRINGS = { "MBO2 %*", "BLB2 %*", "MPL2 %*", "ASP4 %*", "CSIM %*",
			"EN", "FR", "DE", "IT", "SP", "SOUND ON", "SOUND OFF", "OPERATOR", "EXIT",
			"FIRE PLAY  RIGHT BUY", "SOUND: ON", "SOUND: OFF", "JUKEBOX" };

	// type-1 value sources
	static final int V_UP = 0, V_DOWN = 1, V_FIRE = 2, V_RIGHT = 3, V_SOUND = 4, V_LANG = 5, V_PLAYS = 6; // 6..10
	// type-4 conditions
	static final int C_UP = 0, C_DOWN = 1, C_FIRE = 2, C_RIGHT = 3, C_SOUND_ON = 4, C_SOUND_OFF = 5, C_LANG_SET = 6;
	// type-3 reactions
	static final int R_BACK = 0, R_FWD = 1, R_BEEP = 2, R_UP = 3, R_DOWN = 4, R_TO_MAIN = 5, R_SOUND_ON = 6,
			R_SOUND_OFF = 7, R_SOUND_ON_BEEP = 8, R_OPERATOR = 9, R_EXIT = 10, R_HIDE = 11,
			R_PLAY = 12 /* 12..16 */, R_BUY = 17 /* 17..21 */, R_SAVE_LANG = 22 /* 22..26 */, R_PICK_LANG = 27 /* 27..31 */;

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		components(new File(dir, "components"));
		controls(new File(dir, "controls"));
		pack(new File(dir, "s"), new byte[][] { wav() });
		byte[][] tables = new byte[LANGS.length][];
		// Every language pack entry is the same table, built from STRINGS.
		for (int i = 0; i < tables.length; i++) tables[i] = stringTable();
		pack(new File(dir, "l"), tables);
		pack(new File(dir, "i"), new byte[][] { png(blank(8, 8)) });
		pack(new File(dir, "f"), new byte[][] { font() });
		// With no entries, pack writes only a count of 1 and a single zero offset, which is 6
		// bytes.
		pack(new File(dir, "spr"), new byte[0][]);
		pack(new File(dir, "fm"), new byte[0][]);
	}

	// ---- /components -------------------------------------------------------------------------

	static void components(File f) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// DataOutputStream writes shorts and ints big-endian, unlike the little-endian le used by
		// the packs.
		DataOutputStream o = new DataOutputStream(bo);
		// 0 fonts: one bitmap font, two images (white, and yellow for the selection)
		o.writeByte(0); o.writeShort(1);
		leaf(o, new int[] { 0, 0, 0, 1, 2, 2, 2, 0, 0xFFFFFF, 0, 0xFFFF00 });
		// 1 value sources
		int[][] sources = { { 5, 0 }, { 5, 1 }, { 5, 3 }, { 5, 4 }, { 2, 1 }, { 1, 0 },
				{ 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 } };
		// Each group starts with its type byte and a u16 entry count; the entries follow.
		o.writeByte(1); o.writeShort(sources.length);
		for (int[] s : sources) leaf(o, s);
		// 2 timers: none
		o.writeByte(2); o.writeShort(0);
		// 3 reactions
		List<Object[]> r = new ArrayList<Object[]>();
		// An entry's index in r is its reaction id, so the twelve single entries fill 0..11 and
		// the four loops fill 12..16, 17..21, 22..26 and 27..31, as the R_ constants expect.
		r.add(new Object[] { new int[] { 7, 0 } });            // R_BACK: scroll the menu back
		r.add(new Object[] { new int[] { 7, 1 } });            // R_FWD
		r.add(new Object[] { new int[] { 4, 0 } });            // R_BEEP: play /s entry 0
		// A null first element marks a composite reaction that runs the listed earlier reaction
		// ids.
		r.add(new Object[] { null, new int[] { R_BACK, R_BEEP } }); // R_UP
		r.add(new Object[] { null, new int[] { R_FWD, R_BEEP } });  // R_DOWN
		r.add(new Object[] { new int[] { 1, 1, 0 } });         // R_TO_MAIN: pop all, push screen 1
		r.add(new Object[] { new int[] { 3, 1 } });            // R_SOUND_ON
		r.add(new Object[] { new int[] { 3, 0 } });            // R_SOUND_OFF
		r.add(new Object[] { null, new int[] { R_SOUND_ON, R_BEEP } }); // R_SOUND_ON_BEEP
		r.add(new Object[] { new int[] { 2, 1 } });            // R_OPERATOR: URL-OPERATOR
		r.add(new Object[] { new int[] { 8, 0 } });            // R_EXIT
		r.add(new Object[] { new int[] { 6, 0 } });            // R_HIDE: hide this node
		for (int k = 0; k < 5; k++) r.add(new Object[] { new int[] { 0, k } });     // R_PLAY + k
		for (int k = 0; k < 5; k++) r.add(new Object[] { new int[] { 2, 3 + k } }); // R_BUY + k
		for (int k = 0; k < 5; k++) r.add(new Object[] { new int[] { 5, k } });     // R_SAVE_LANG + k
		// R_PICK_LANG + k chains saving language k, the beep and the return to the main screen.
		for (int k = 0; k < 5; k++) r.add(new Object[] { null, new int[] { R_SAVE_LANG + k, R_BEEP, R_TO_MAIN } });
		o.writeByte(3); o.writeShort(r.size());
		for (Object[] e : r) {
			// A leaf reaction is followed by a zero u16; a composite one is written only as its
			// link record.
			if (e[0] != null) { leaf(o, (int[]) e[0]); o.writeShort(0); } else links(o, (int[]) e[1]);
		}
		// 4 conditions: [source, operator] + comparison string
		Object[][] c = { { V_UP, 0, "" }, { V_DOWN, 0, "" }, { V_FIRE, 0, "" }, { V_RIGHT, 0, "" },
				{ V_SOUND, 2, "true" }, { V_SOUND, 3, "true" }, { V_LANG, 4, "0" } };
		o.writeByte(4); o.writeShort(c.length);
		for (Object[] e : c) {
			leaf(o, new int[] { (Integer) e[0], (Integer) e[1] });
			// Comparison strings are u16-length-prefixed UTF-8, so an empty string is written as
			// just a zero length.
			byte[] s = ((String) e[2]).getBytes("UTF-8");
			o.writeShort(s.length); o.write(s);
		}
		// 5 launch configs: [record byte of the plays counter, manifest key of the buy link, tag]
		o.writeByte(5); o.writeShort(5);
		// For k = 2 this writes {3, 5, 2}, so each game has its own plays byte, buy key and tag.
		for (int k = 0; k < 5; k++) leaf(o, new int[] { 1 + k, 3 + k, k });
		// 6 sprite references: none
		o.writeByte(6); o.writeShort(0);
		write(f, bo.toByteArray());
	}

	/**
	 * Kind byte 0, a count byte, then each value as a 4-byte big-endian int; writeByte keeps only
	 * the low 8 bits of the count.
	 */
	static void leaf(DataOutputStream o, int[] data) throws IOException {
		o.writeByte(0); o.writeByte(data.length);
		for (int d : data) o.writeInt(d);
	}

	static void links(DataOutputStream o, int[] links) throws IOException {
		// Kind byte 1, a byte 1, an int link count, then each reaction id as a u16.
		o.writeByte(1); o.writeByte(1); o.writeInt(links.length);
		for (int l : links) o.writeShort(l);
	}

	// ---- /controls ---------------------------------------------------------------------------

	static final class Node {
		/**
		 * The default timerId of -1 reaches the file as the u16 0xFFFF through writeShort.
		 */
		int type, x, y, w, h, anchor, timerId = -1;
		int[] params = {};
		int[][] actions = {};
		List<Node> children = new ArrayList<Node>();
		Node(int type, int x, int y, int w, int h, int... params) {
			this.type = type; this.x = x; this.y = y; this.w = w; this.h = h; this.params = params;
		}
		/**
		 * Copies actions into an array one longer, so handlers keep the order of the on calls; it
		 * returns this so calls can chain.
		 */
		Node on(int condition, int reaction) {
			int[][] a = new int[actions.length + 1][];
			System.arraycopy(actions, 0, a, 0, actions.length);
			a[actions.length] = new int[] { condition, reaction };
			actions = a;
			return this;
		}
		Node add(Node n) { children.add(n); return this; }
		/**
		 * Writes the node and then its children recursively in depth-first pre-order; params,
		 * actions and children each carry a one-byte count.
		 */
		void write(DataOutputStream o) throws IOException {
			o.writeByte(type);
			o.writeShort(x); o.writeShort(y); o.writeShort(w); o.writeShort(h); o.writeShort(anchor);
			o.writeByte(params.length);
			for (int p : params) o.writeInt(p);
			o.writeShort(timerId);
			o.writeByte(actions.length);
			for (int[] a : actions) { o.writeShort(a[0]); o.writeShort(a[1]); }
			o.writeByte(children.size());
			for (Node c : children) c.write(o);
		}
	}

	/**
	 * Params are [mode, argb, 0].
	 */
	static Node fill(int x, int y, int w, int h, int mode, int argb) { return new Node(0, x, y, w, h, mode, argb, 0); }

	/** Text: [/l string, case, wrap, font, palette image, value sources...] */
	static Node text(int x, int y, int w, int string, int image, int... vars) {
		// p[1] and p[2] (case and wrap) stay 0 from array creation, and the value sources follow
		// from index 5. Every text node is 14 pixels high.
		int[] p = new int[5 + vars.length];
		p[0] = string; p[3] = 0; p[4] = image;
		System.arraycopy(vars, 0, p, 5, vars.length);
		return new Node(1, x, y, w, 14, p);
	}

	/** A list menu: [list, no transition, wrap, scroll, items, no variable read, none written] */
	static Node menu(int x, int y, int w, int h, int items) {
		// Every menu gets the up and down handlers, which scroll and beep through the composite
		// reactions R_UP and R_DOWN.
		return new Node(4, x, y, w, h, 0, 0, 1, 0, items, -1, -1).on(C_UP, R_UP).on(C_DOWN, R_DOWN);
	}

	static Node item(int x, int y, int w, Node label) { return new Node(5, x, y, w, 18).add(label); }

	static Node marker(int x, int y, int w) {
		// The selection marker holds a yellow fill of mode 4 over the first item's rectangle.
		return new Node(6, x, y, w, 18).add(fill(x, y, w, 18, 4, 0xFFFFFF00));
	}

	static void controls(File f) throws IOException {
		// Screen 0: language choice, skipped once record byte 0 holds a language.
		Node lang = fill(0, 0, 240, 320, 0, 0xFF000040).on(C_LANG_SET, R_TO_MAIN);
		Node lm = menu(70, 80, 100, 5 * 20, 5);
		// Items sit 20 pixels apart, each 18 high, with their labels inset 10 pixels right and 2
		// down.
		for (int k = 0; k < 5; k++)
			lm.add(item(70, 80 + k * 20, 100, text(80, 82 + k * 20, 80, S_LANG + k, 0)).on(C_FIRE, R_PICK_LANG + k));
		lm.add(marker(70, 80, 100));
		lang.add(lm);

		// Screen 1: the games with their plays left, sound, operator link, exit.
		Node main = fill(0, 0, 240, 320, 0, 0xFF000040);
		main.add(text(20, 10, 200, S_TITLE, 1));
		// Both labels sit at (20, 30), and each hides itself under the opposite sound condition,
		// leaving only the label that matches the current setting.
		Node on = text(20, 30, 200, S_ON, 0).on(C_SOUND_OFF, R_HIDE);
		Node off = text(20, 30, 200, S_OFF, 0).on(C_SOUND_ON, R_HIDE);
		main.add(on).add(off);
		// Nine items: five games, then sound on, sound off, operator and exit, at y = 60, 80 …
		// 220.
		Node mm = menu(20, 60, 200, 9 * 20, 9);
		for (int k = 0; k < 5; k++)
			mm.add(item(20, 60 + k * 20, 200, text(30, 62 + k * 20, 180, S_GAME + k, 0, V_PLAYS + k))
					.on(C_FIRE, R_PLAY + k).on(C_RIGHT, R_BUY + k));
		mm.add(item(20, 160, 200, text(30, 162, 180, S_SOUND_ON, 0)).on(C_FIRE, R_SOUND_ON_BEEP));
		mm.add(item(20, 180, 200, text(30, 182, 180, S_SOUND_OFF, 0)).on(C_FIRE, R_SOUND_OFF));
		mm.add(item(20, 200, 200, text(30, 202, 180, S_OPERATOR, 0)).on(C_FIRE, R_OPERATOR));
		mm.add(item(20, 220, 200, text(30, 222, 180, S_EXIT, 0)).on(C_FIRE, R_EXIT));
		mm.add(marker(20, 60, 200));
		main.add(mm);
		main.add(text(20, 290, 200, S_HINT, 0));

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		// The screen count comes first, then three configuration bytes.
		o.writeByte(2);
		o.write(new byte[] { 0, 1, 0 }); // first screen at start, screen after a game, unused
		// Each screen is serialized separately so its length can precede it as an int.
		for (Node screen : new Node[] { lang, main }) {
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			screen.write(new DataOutputStream(sb));
			o.writeInt(sb.size());
			o.write(sb.toByteArray());
		}
		write(f, bo.toByteArray());
	}

	// ---- packs -------------------------------------------------------------------------------

	/** u16 LE count N, N u32 LE offsets from the end of the header, then N-1 entries. */
	static void pack(File f, byte[][] entries) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// One more offset than entries, so the last offset equals the total data size and entry i
		// spans offsets i to i+1. Entries of 3 and 5 bytes give n = 3 and offsets 0, 3, 8.
		int n = entries.length + 1;
		le(o, n, 2);
		int off = 0;
		for (int i = 0; i < n; i++) {
			le(o, off, 4);
			if (i < entries.length) off += entries[i].length;
		}
		for (byte[] e : entries) o.write(e);
		write(f, o.toByteArray());
	}

	/**
	 * Emits the low byte first; write(int) keeps only the low 8 bits, so v = 0x1234 with size 2
	 * gives 34 12.
	 */
	static void le(ByteArrayOutputStream o, int v, int size) {
		for (int i = 0; i < size; i++) o.write(v >>> (8 * i));
	}

	static byte[] stringTable() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A zero byte, the u16 string count, then each string as u16-length-prefixed UTF-8.
		o.write(0);
		le(o, STRINGS.length, 2);
		for (String s : STRINGS) {
			byte[] b = s.getBytes("UTF-8");
			le(o, b.length, 2);
			o.write(b);
		}
		return o.toByteArray();
	}

	/** A short 8-bit mono WAV tone. */
	static byte[] wav() throws IOException {
		// 800 one-byte samples at 8000 Hz is a tenth of a second.
		int rate = 8000, n = 800;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The RIFF size counts everything after its own 8-byte header: 4 for WAVE, 24 for the fmt
		// chunk, 8 for the data header, plus n sample bytes.
		o.write("RIFF".getBytes()); le(o, 36 + n, 4); o.write("WAVE".getBytes());
		// PCM format 1 and one channel; with one byte per sample the byte rate equals the sample
		// rate and the block align is 1.
		o.write("fmt ".getBytes()); le(o, 16, 4); le(o, 1, 2); le(o, 1, 2); le(o, rate, 4); le(o, rate, 4);
		le(o, 1, 2); le(o, 8, 2);
		o.write("data".getBytes()); le(o, n, 4);
		// Unsigned 8-bit samples centred on 128 with amplitude 40 stay within 88..168 and trace an
		// 880 Hz sine.
		for (int i = 0; i < n; i++) o.write(128 + (int) (40 * Math.sin(2 * Math.PI * 880 * i / rate)));
		return o.toByteArray();
	}

	static BufferedImage blank(int w, int h) {
		// A two-entry 1-bit palette, black at index 0 and white at index 1; the final argument
		// makes index 0 transparent.
		IndexColorModel cm = new IndexColorModel(1, 2, new byte[] { 0, -1 }, new byte[] { 0, -1 },
				new byte[] { 0, -1 }, 0);
		return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/** /f entry: u16 png length, paletted PNG, u16 count, u16 max char, u16 line height, glyphs. */
	static byte[] font() throws IOException {
		Font font = new Font("DejaVu Sans Mono", Font.BOLD, 11);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.getGraphics().getFontMetrics(font);
		int first = 32, last = 126, lineHeight = fm.getHeight();
		int width = 0;
		// The strip is as wide as the 95 glyphs from space to tilde laid end to end.
		for (int c = first; c <= last; c++) width += fm.charWidth(c);
		BufferedImage img = blank(width, lineHeight);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
		int x = 0;
		for (int c = first; c <= last; c++) {
			// Drawing at the ascent puts each glyph's top at row 0; the white pixels land on
			// palette index 1.
			g.drawString(String.valueOf((char) c), x, fm.getAscent());
			// Each glyph record is four u16 values: character code, x in the strip, y (always 0)
			// and width.
			le(glyphs, c, 2); le(glyphs, x, 2); le(glyphs, 0, 2); le(glyphs, fm.charWidth(c), 2);
			x += fm.charWidth(c);
		}
		g.dispose();
		byte[] p = png(img);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, p.length, 2);
		o.write(p);
		// For 32..126 the header reads a count of 95, a max char of 126, then the font's line
		// height.
		le(o, last - first + 1, 2); le(o, last, 2); le(o, lineHeight, 2);
		o.write(glyphs.toByteArray());
		return o.toByteArray();
	}

	static void write(File f, byte[] b) throws IOException {
		FileOutputStream o = new FileOutputStream(f);
		o.write(b);
		o.close();
	}
}
