/*
 * Supplies the six-byte record PlayerCanvas writes into an empty record store.
 */
package jukebox;

public interface RecordDefaults
{
	byte[] defaultRecord = new byte[]
	{
		(byte)0xFF, 5, 5, 5, 5, 5
	};

}
