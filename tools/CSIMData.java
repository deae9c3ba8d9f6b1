import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes CSIM's data files (/CSIM/scene, /CSIM/sounds) into the folder given as the argument, in
 * the formats CSIM.GameCanvas, Actor and MPL2.SpriteSheet read (little-endian).
 * Run: java tools/CSIMData.java src/main/resources
 */
public class CSIMData {

	// sheet animations: 0 floor tile, 1 bar (bgmId), 2 the actor's hop
	static final int A_TILE = 0, A_BAR = 1, A_HOP = 2;

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0], "CSIM");
		dir.mkdirs();
		write(new File(dir, "scene"), scene());
		write(new File(dir, "sounds"), sounds());
	}

	static byte[] scene() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(A_BAR);
		// type rows: [sprite id, attribute 5 for type 4, type, mode 1 fixed]
		o.write(2);
		o.write(new byte[] { 0, 0, 4, 1 });  // 0: the background (tile map and bar)
		o.write(new byte[] { 0, 0, 3, 1 });  // 1: an animated actor
		byte[] sheet = sheet();
		o.write(1); le(o, sheet.length, 2); o.write(sheet);  // sceneSheets
		o.write(0);                                          // uiSprites
		o.write(1);                                          // one layer
		// tile sheet 0; map: 15 columns of 16-pixel tiles, 17 rows, the last four floor
		byte[] map = new byte[2 + 15 * 17];
		map[0] = 15; map[1] = 16;
		for (int i = 2; i < map.length; i++) map[i] = (byte) (i - 2 >= 15 * 13 ? A_TILE : 255);
		o.write(0); le(o, map.length, 2); o.write(map);
		// actors: attributes [type row, id, x, y, -, animation, flags 4 visible | 2 active]
		o.write(2);
		record(o, new int[] { 0, 1, 0, 0, 0, 0, 6 }, new int[0]);
		// values: scale, min x, max x, palette, group, state 2 (loops)
		record(o, new int[] { 1, 2, 100, 160, 0, A_HOP, 6 }, new int[] { 0, 0, 0, 0, 0, 2 });
		o.write(0);                                          // no cells
		return o.toByteArray();
	}

	static void record(ByteArrayOutputStream o, int[] attributes, int[] values) {
		o.write(attributes.length + values.length);
		for (int a : attributes) le(o, a, 2);
		for (int v : values) le(o, v, 2);
	}

	/** Blank placeholder art: plain filled modules, one palette (flag 0x01000000), no pixels. */
	static byte[] sheet() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0, 2); le(o, 0x01000000, 4);
		int[][] modules = { { 0x404040, 16, 16 }, { 0x202060, 16, 43 }, { 0xC0C0C0, 24, 24 } };
		le(o, modules.length, 2);
		for (int[] m : modules) { o.write(0xFE); le(o, m[0], 4); o.write(m[1]); o.write(m[2]); }
		// parts (short form): module, x, y, transform; frame i is module i
		le(o, modules.length, 2);
		for (int i = 0; i < modules.length; i++) { o.write(i); o.write(0); o.write(0); o.write(0); }
		le(o, modules.length, 2);
		for (int i = 0; i < modules.length; i++) { le(o, 1, 2); le(o, i, 2); }
		o.write(new byte[4 * modules.length], 0, 4 * modules.length);
		// animation frame records: frame, ticks, dx, dy, transform
		int[][] records = { { 0, 1, 0, 0 }, { 1, 1, 0, 0 }, { 2, 2, 0, 0 }, { 2, 2, 6, -6 }, { 2, 2, 12, 0 }, { 2, 2, 6, -6 } };
		le(o, records.length, 2);
		for (int[] r : records) { o.write(r[0]); o.write(r[1]); o.write(r[2]); o.write(r[3]); o.write(0); }
		// animations: frames, skipped byte, first record
		int[][] anims = { { 1, 0 }, { 1, 1 }, { 4, 2 } };
		le(o, anims.length, 2);
		for (int[] a : anims) { o.write(a[0]); o.write(0); le(o, a[1], 2); }
		// palette block: 8888, one palette of one colour; encoding 5602, then no pixels for each filled module
		le(o, 0x8888, 2); o.write(1); o.write(1); le(o, 0, 4);
		le(o, 0x5602, 2);
		for (int i = 0; i < modules.length; i++) le(o, 0, 2);
		return o.toByteArray();
	}

	/** Sound table: count, u16 lengths, then the sounds; one short MIDI tune. */
	static byte[] sounds() throws Exception {
		Sequence s = new Sequence(Sequence.PPQ, 4);
		Track t = s.createTrack();
		int[] notes = { 60, 64, 67, 72 };
		for (int i = 0; i < notes.length; i++) {
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), 2 * i));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), 2 * i + 2));
		}
		ByteArrayOutputStream midi = new ByteArrayOutputStream();
		MidiSystem.write(s, 0, midi);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(1); le(o, midi.size(), 2); o.write(midi.toByteArray());
		return o.toByteArray();
	}

	static void le(ByteArrayOutputStream o, int v, int size) {
		for (int i = 0; i < size; i++) o.write(v >>> (8 * i));
	}

	static void write(File f, byte[] b) throws IOException {
		FileOutputStream o = new FileOutputStream(f);
		o.write(b);
		o.close();
	}
}
