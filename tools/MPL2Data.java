import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes MPL2's data files (/MPL2/spr, /MPL2/snd) into the folder given as the argument, in the
 * packs MPL2.GameData reads and the sheet format MPL2.SpriteSheet.load reads. Blank placeholder
 * art: one plain filled box and one plain 16x16 indexed square, animated by their offsets.
 * Run: java tools/MPL2Data.java src/main/resources
 */
public class MPL2Data {

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0], "MPL2");
		dir.mkdirs();
		pack(new File(dir, "spr"), new byte[][] { sheet() });
		byte[][] tracks = new byte[12][];
		for (int i = 0; i < 11; i++) tracks[i] = new byte[0];
		tracks[11] = midi(); // slot 11: the first MIDI slot of SoundPlayer
		pack(new File(dir, "snd"), tracks);
	}

	/** Little-endian sheet: palettes + indexed pixels (0x01000000), short parts, uncompressed (0x5602). */
	static byte[] sheet() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0, 2);
		le(o, 0x01000000, 4);
		le(o, 2, 2);                                    // modules
		o.write(0xFE); le(o, 0xFF3060C0, 4); o.write(24); o.write(24); // 0: filled box
		o.write(16); o.write(16);                       // 1: indexed square
		le(o, 2, 2);                                    // parts: module, x, y, transform
		o.write(new byte[] { 0, -12, -12, 0, 1, -8, -8, 0 }, 0, 8);
		le(o, 2, 2);                                    // frames: part count, first part
		le(o, 1, 2); le(o, 0, 2);
		le(o, 2, 2); le(o, 0, 2);
		o.write(new byte[8], 0, 8);
		int[][] records = { { 0, 4, -30, 0, 0 }, { 1, 4, -10, 0, 0 }, { 0, 4, 10, 0, 0 }, { 1, 4, 30, 0, 0 } };
		le(o, records.length, 2);                       // frame, ticks, dx, dy, transform
		for (int[] r : records) for (int v : r) o.write(v);
		le(o, 1, 2);                                    // animations: frames, skipped, first record
		o.write(records.length); o.write(0); le(o, 0, 2);
		le(o, 0x8888, 2); o.write(1); o.write(2);       // one palette of two ARGB colours
		le(o, 0x00000000, 4); le(o, 0xFFFFFFFF, 4);
		le(o, 0x5602, 2);
		le(o, 0, 2);                                    // module 0: no pixels
		le(o, 256, 2);
		for (int i = 0; i < 256; i++) o.write(1);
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

	/** The menu's pack layout: u16 N, N x u32 offsets (the first 0), N - 1 entries. */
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
