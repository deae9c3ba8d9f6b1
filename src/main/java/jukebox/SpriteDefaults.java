package jukebox;

/**
 * Default character map of a sprite font: byte value c draws the font's entry c.
 */
final class SpriteDefaults
{
	static final byte[] defaults = new byte[256];

	static
	{
		for (int c = 0; c < 256; c++)
			defaults[c] = (byte)c;
	}
}
