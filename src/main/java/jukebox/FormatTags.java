/*
 * Exposes a shared constant array of five four-character tag strings.
 */
package jukebox;

public interface FormatTags
{
	String[] formatTags = new String[]
	{
		"MBO2", "BLB2", "MPL2", "ASP4",
		"CSIM"
	};
}
