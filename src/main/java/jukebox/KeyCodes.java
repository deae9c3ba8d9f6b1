/*
 * Key codes and single-bit masks share positions: keyBits entry i is 1 << i for the first 17
 * entries.
 */
package jukebox;

public interface KeyCodes {
	
	public final static long[] keyCodes = {
		
		-1L,
		-2L,
		-3L,
		-5L,
		-4L,
		-6L,
		-7L,
		48L,
		49L,
		50L,
		51L,
		52L,
		53L,
		54L,
		55L,
		56L,
		57L
		
	};
	
	/**
	 * For example, 2052 is 2048 | 4, the bits of entries 11 and 2.
	 */
	public final static long[] keyBits = {
		
		1L,
		2L,
		4L,
		8L,
		16L,
		32L,
		64L,
		128L,
		256L,
		512L,
		1024L,
		2048L,
		4096L,
		8192L,
		16384L,
		32768L,
		65536L,
		// combined masks of two single bits
		2052L,
		8208L,
		4104L,
		513L,
		32770L
		
	};

}
