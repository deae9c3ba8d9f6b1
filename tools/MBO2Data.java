import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes MBO2's sprite sheet (/MBO2/spr) into the folder given as the argument, in the format
 * MPL2.SpriteSheet.load reads (MBO2.FrameSet). Blank placeholder art: plain filled and outlined
 * boxes. Animation 0 loops four frames; animation 1, the short effect, plays once (its zero-tick
 * middle frame turns looping off).
 * Run: java tools/MBO2Data.java src/main/resources
 */
public class MBO2Data {

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0], "MBO2");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "spr"))) { out.write(sheet()); }
	}

	static byte[] sheet() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0, 2);
		le(o, 0x01000000, 4);
		int[][] modules = { { 0xFE, 0xFFC03030, 20 }, { 0xFE, 0xFF30C030, 12 }, { 0xFE, 0xFFE0E040, 8 }, { 0xFF, 0xFFFFFFFF, 16 } };
		le(o, modules.length, 2);                       // FE fill / FF outline, ARGB, w, h
		for (int[] m : modules) { o.write(m[0]); le(o, m[1], 4); o.write(m[2]); o.write(m[2]); }
		byte[] parts = { 0, -10, -10, 0, 1, -6, -6, 0, 2, -4, -4, 0, 3, -8, -8, 0 };
		le(o, parts.length / 4, 2);                     // module, x, y, transform
		o.write(parts, 0, parts.length);
		int[][] frames = { { 1, 0 }, { 2, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 2, 2 } };
		le(o, frames.length, 2);                        // part count, first part
		for (int[] f : frames) { le(o, f[0], 2); le(o, f[1], 2); }
		o.write(new byte[frames.length * 4], 0, frames.length * 4);
		int[][] records = { { 0, 3, -20, 0, 0 }, { 1, 3, 0, -10, 0 }, { 0, 3, 20, 0, 0 }, { 2, 3, 0, 10, 0 },
				{ 3, 2, 0, 0, 0 }, { 5, 0, 0, 0, 0 }, { 4, 3, 0, 0, 0 } };
		le(o, records.length, 2);                       // frame, ticks, dx, dy, transform
		for (int[] r : records) for (int v : r) o.write(v);
		le(o, 2, 2);                                    // animations: frames, skipped, first record
		o.write(4); o.write(0); le(o, 0, 2);
		o.write(3); o.write(0); le(o, 4, 2);
		le(o, 0x8888, 2); o.write(0); o.write(1);       // no palettes
		le(o, 0x5602, 2);
		for (int i = 0; i < modules.length; i++) le(o, 0, 2); // no pixels
		return o.toByteArray();
	}

	static void le(ByteArrayOutputStream o, int v, int size) {
		for (int i = 0; i < size; i++) o.write(v >>> (8 * i));
	}
}
