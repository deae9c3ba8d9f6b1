/*
 * Parses a packed binary sprite sheet, turns its palette-indexed frame pixels into ARGB, caches
 * them per palette as Image objects or raw ARGB arrays, and paints animations with mirroring and
 * flipping. load must run first: it fills the frame, part, sequence, record and palette tables
 * from little-endian fields. prepare is optional: it decodes frames into caches. Painting then
 * goes from paintFrame (one five-byte animation record) to paintSequence (a list of parts) to
 * paintPartAt, and down to drawPart, which uses a cache or decodes on the fly. Decoding, scaling
 * and translucent fills all write into the static pixelBuffer, and the embedded-PNG path needs
 * crcTable built by initCrcTable.
 */
package MPL2;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one loaded sheet. The static members (pixelBuffer, bounds, crcTable,
 * rotationTable, filtering) are shared by every sheet, so a result held in them is overwritten by
 * the next call on any sheet.
 */
public class SpriteSheet
{
	static int cursor;
	static byte[] sharedBytes;
	
	/**
	 * Transform bits: bit 0 mirrors horizontally and bit 1 flips vertically. In part transforms,
	 * bit 2 (value 4) marks a part turned by 90 degrees and 0x10 marks a nested sequence. Combined
	 * transforms are built with XOR, so mirroring a part that is already mirrored cancels out.
	 */
	private static final int TRANSFORM_MIRROR = 1;
	private static final int TRANSFORM_FLIP = 2;
	
	// drawRegion() transforms, indexed by the transform bits.
	static final int[] flipTable =
	{
		0, 2, 1, 3, 5, 7, 4, 6
	};
	
	// (direct graphics only)
	static int[] rotationTable = null;
	
	/**
	 * Filled by initCrcTable and read by update_crc. If it is still null when prepareFrames
	 * patches a PNG, the exception is swallowed by that method's catch and images[pal][0] stays
	 * unset.
	 */
	public static int[] crcTable;
	
	/**
	 * pixelFormat 0 takes sizes from frameWidths/frameHeights; any other value uses
	 * scaledWidths/scaledHeights, and value 2 also paints scaled rows straight into mutable frame
	 * images. Header flag bits: 0x02 byte offsets, 0x20 16-bit offsets, 0x10 16-bit sizes, 0x400
	 * long part records, 0x4000 per-part palette slots, 0x1000000 paletted pixel data, 0x20000000
	 * embedded PNG. pendingColor is -1 when no gradient end colour is waiting.
	 */
	public int
		pixelFormat,
		reserved = 0,
		flags,
		activePalette,
		frameCount,
		pendingColor;
	
	/**
	 * partCounts and partStarts are indexed by sequence: how many parts it has and where the first
	 * one sits in partData. partData holds four shorts per part: frame or sequence index, x, y,
	 * transform. frameStarts gives each animation's first index into frameRecords. In PNG mode,
	 * offsetX/offsetY give each frame's source position in the atlas.
	 */
	public short
		compression,
		partCounts[],
		partStarts[],
		partData[],
		partSlots[],
		offsetX[],
		offsetY[],
		frameWidths[],
		frameHeights[],
		scaledWidths[] = null,
		scaledHeights[] = null,
		frameStarts[];
	
	/**
	 * frameRecords holds five bytes per record: sequence index, ticks, signed dx, signed dy, and
	 * transform bits in the low nibble. pixelData holds either the concatenated compressed frames
	 * or the PNG bytes. In PNG mode, sheetBytes holds one palette block plus one alpha block per
	 * palette. frameTypes uses 0 for an image, 1 for an outlined rectangle and 2 for a filled
	 * rectangle.
	 */
	public byte
		sequenceFrames[],
		sheetBytes[],
		frameRecords[],
		pixelData[],
		rawRows[][],
		frameTypes[];
	
	/**
	 * bounds is scratch space for getBoundsWidth/getBoundsHeight. pixelBuffer must hold at least
	 * the largest frame's pixel count, and also width*8 ints for translucent fills.
	 */
	public static int
		pixelBuffer[] = null,
		bounds[] = new int[4];
	
	/**
	 * Chooses bilinear filtering (true) or nearest-neighbour (false) when scalePixels resamples
	 * frames.
	 */
	static boolean filtering;
	
	/**
	 * indexMask and indexShift split the bytes of 0x64F0-compressed data, and are set in load.
	 * With renderMode 0 and no direct graphics, frames are cached in images; otherwise they go in
	 * argbFrames[palette][frame] as pixel arrays. pixelOffsets gives each frame's start in
	 * pixelData. palettes has 16 slots, of which paletteCount are filled.
	 */
	public int
		frameColors[],
		rowCache[][],
		indexMask,
		indexShift,
		renderMode,
		argbFrames[][][],
		pixelOffsets[],
		paletteSize,
		paletteCount,
		palettes[][];
	
	/**
	 * Indexed [palette][frame]. In PNG mode each palette has a single atlas image at index 0.
	 */
	public Image
		images[][];
	
	/**
	 * Drops the loaded tables and caches. The outer rowCache, palettes, rawRows and images arrays
	 * keep their length with every slot nulled, so prepareFrames rebuilds images[pal] on demand.
	 * argbFrames survives unless Config.directGraphics is set.
	 */
	public final void release()
	{
		offsetX = null;
		offsetY = null;
		frameWidths = null;
		frameHeights = null;
		partCounts = null;
		partStarts = null;
		partData = null;
		partSlots = null;
		sequenceFrames = null;
		frameStarts = null;
		frameRecords = null;
		
		if (rowCache != null)
		{
			for (int i = 0; i < rowCache.length; ++i)
			{
				rowCache[i] = null;
			}
		}
		
		if (palettes != null)
		{
			for (int i = 0; i < palettes.length; ++i)
			{
				palettes[i] = null;
			}
		}
		
		if (rawRows != null)
		{
			for (int i = 0; i < rawRows.length; ++i)
			{
				rawRows[i] = null;
			}
		}
		
		sheetBytes = null;
		pixelData = null;
		pixelOffsets = null;
		
		if (images != null)
		{
			for (int i = 0; i < images.length; ++i)
			{
				images[i] = null;
			}
		}
		
		// ARGB frames are dropped only when Config.directGraphics is set.
		if (Config.directGraphics)
		{
			argbFrames = null;
		}
	}
	
	/**
	 * Reads the sheet starting at data[pos] in this order: header, per-frame descriptors, parts,
	 * sequences, frame records, animations, then paletted pixel data and/or an embedded PNG. Any
	 * exception, for example from truncated data, is printed, and whatever was parsed up to that
	 * point stays in the fields.
	 */
	public final void load(byte[] data, int pos)
	{
		try
		{
			int r, g, b, a;
			
			// DirectGraphics manipulation values, indexed by the transform bits.
			if (rotationTable == null && Config.directGraphics)
			{
				// Built on the first load that runs under Config.directGraphics and then shared.
				// drawPart indexes it with flags & 7, so it must keep exactly eight entries.
				rotationTable = new int[8];
				rotationTable[0] = 0;
				rotationTable[1] = 8192;
				rotationTable[2] = 16384;
				rotationTable[3] = 24576;
				rotationTable[4] = 270;
				rotationTable[5] = 8282;
				rotationTable[6] = 16474;
				rotationTable[7] = 90;
			}
			
			GameData.flush();
			// The first two bytes of the sheet are skipped unread.
			++pos;
			++pos;
			
			// Little-endian.
			flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
			// The flags above take four bytes; the frame count is an unsigned 16-bit value, so
			// from 0 to 65535.
			frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			
			if (frameCount > 0)
			{
				// Do we need any axis lists?
				if ((flags & 0x22) != 0)
				{
					// The offset arrays exist only when flag 0x02 or 0x20 is set. PNG-mode drawing
					// reads offsetX[part], so PNG sheets need one of these bits.
					offsetX = new short[frameCount];
					offsetY = new short[frameCount];
				}
				
				frameWidths = new short[frameCount];
				frameHeights = new short[frameCount];
				frameTypes = new byte[frameCount];
				frameColors = new int[frameCount];
				pendingColor = -1;
				
				// A leading byte of 255 or 254 marks a rectangle frame and is consumed. Any other
				// byte is left in place and read as the first offset or size byte. A rectangle
				// takes seven bytes: marker, four colour bytes, width, height.
				for (int i = 0; i < frameCount; ++i)
				{
					// Special case for coloured rectangle.
					if ((data[pos] & 255) == 255)
					{
						++pos;
						frameTypes[i] = 1;
						// The colour is little-endian, so the stored bytes 0x10 0x20 0x30 0x80
						// give 0x80302010, with the last byte as alpha.
						frameColors[i] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
						pos += 4;
						frameWidths[i] = (short)(data[pos++] & 255);
						frameHeights[i] = (short)(data[pos++] & 255);
					}
					
					// Special case for filled coloured rectangle.
					else if ((data[pos] & 255) == 254)
					{
						++pos;
						frameTypes[i] = 2;
						frameColors[i] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
						pos += 4;
						frameWidths[i] = (short)(data[pos++] & 255);
						frameHeights[i] = (short)(data[pos++] & 255);
					}
					
					else
					{
						frameTypes[i] = 0;
					}
					
					// Only image frames carry offsets and a size here.
					if (frameTypes[i] == 0)
					{
						// Do we need to read any offsets?
						if ((flags & 2) != 0)
						{
							// These are signed bytes, so offsets range from -128 to 127.
							offsetX[i] = (short)data[pos++];
							offsetY[i] = (short)data[pos++];
						}
						
						if ((flags & 0x20) != 0)
						{
							// Unsigned 16-bit values cast to short. drawPart masks them back with
							// 0xFFFF, so atlas coordinates up to 65535 survive the sign.
							offsetX[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
							offsetY[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						}
						
						// Do we need to read a frame size?
						if ((flags & 16) != 0)
						{
							// 16-bit sizes are read when flag 0x10 is set; otherwise each size is
							// one unsigned byte, at most 255.
							frameWidths[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
							frameHeights[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						}
						
						else
						{
							frameWidths[i] = (short)(data[pos++] & 255);
							frameHeights[i] = (short)(data[pos++] & 255);
						}
					}
				}
			}
			
			// Parts.
			int parts = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			
			if (parts > 0)
			{
				// Four shorts per part. Part i occupies partData[4i] to partData[4i+3].
				partData = new short[parts << 2];
				
				if ((flags & 16384) != 0)
				{
					partSlots = new short[parts];
				}
				
				// The long layout per part is: 1 unsigned index byte, 16-bit x, 16-bit y, an
				// optional slot byte, then a transform byte. Casting the 16-bit sum to short makes
				// the coordinate signed, so the bytes 0xF6 0xFF give -10.
				if ((flags & 1024) != 0)
				{
					for (int i = 0; i < parts; ++i)
					{
						partData[i << 2] = (short)(data[pos++] & 255);
						partData[(i << 2) + 1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						partData[(i << 2) + 2] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						
						// Part slots.
						if ((flags & 16384) != 0)
						{
							// The slot is later passed to setActivePalette before the part is
							// painted.
							partSlots[i] = (short)data[pos++];
						}
						
						partData[(i << 2) + 3] = (short)data[pos++];
					}
				}
				
				else
				{
					// In the compact layout, all four fields are single signed bytes in index, x,
					// y, transform order, read straight into partData.
					for (int i = 0; i < partData.length; ++i)
					{
						partData[i] = (short)data[pos++];
					}
				}
			}
			
			// Sequences.
			int sequences = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			
			if (sequences > 0)
			{
				// Each sequence has a 16-bit part count and a 16-bit start index into partData's
				// part list.
				partCounts = new short[sequences];
				partStarts = new short[sequences];
				
				int lastIndex = 0;
				
				for (int i = 0; i < sequences; ++i)
				{
					partCounts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					partStarts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}
				
				// After the pairs, four more bytes per sequence are skipped. For three sequences,
				// 12 bytes are read and the next 12 are passed over.
				pos += sequences << 2;
			}
			
			// Frame records, five bytes each.
			int recordCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			
			if (recordCount > 0)
			{
				// The records are copied raw. Record r starts at byte 5r, so record 3 starts at
				// byte 15.
				frameRecords = new byte[recordCount * 5];
				System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
				pos += frameRecords.length;
			}
			
			// Animations.
			int anims = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			
			if (anims > 0)
			{
				// Four bytes per animation: record count, one unused byte, and a 16-bit index of
				// the first record.
				sequenceFrames = new byte[anims];
				frameStarts = new short[anims];
				
				int lastIndex = 0;
				
				for (int i = 0; i < anims; ++i)
				{
					sequenceFrames[i] = data[pos++];
					++pos; // skipped byte
					frameStarts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}
			}
			
			// A sheet with no frames stops here, before any palette or pixel section.
			if (frameCount <= 0)
			{
				GameData.flush();
				return;
			}
			
			// Palettes...
			if ((flags & 0x1000000) != 0)
			{
				// The bit-depth tag selects one of four palette entry encodings below. With any
				// other tag the entries stay zero and no bytes are consumed.
				short bitDepth = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				paletteCount = data[pos++] & 255;
				paletteSize = data[pos++] & 255;
				
				// 0 stands for 256 colours.
				if (paletteSize == 0)
				{
					paletteSize = 256;
				}
				
				// Room for 16 palettes, so paletteCount must not exceed 16.
				palettes = new int[16][];
				
				for (int pal = 0; pal < paletteCount; ++pal)
				{
					palettes[pal] = new int[paletteSize];

					// 32bpp
					if (bitDepth == (short)0x8888)
					{
						for (int i = 0; i < paletteSize; ++i)
						{
							// 32-bit entries are little-endian ARGB and are used as they are.
							palettes[pal][i] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
							pos += 4;
						}
					}
					
					// 16bpp ARGB 4444
					else if (bitDepth == (short)0x4444)
					{
						for (int i = 0; i < paletteSize; ++i)
						{
							// Each nibble is copied into both halves of its byte. For 0xF84C:
							// alpha F gives 0xFF000000, red 8 gives 0x880000, green 4 gives 0x4400
							// and blue C gives 0xCC, so the result is 0xFF8844CC.
							r = g = b = a = ((data[pos + 1] & 255) << 8) + (data[pos] & 255);
							
							// Each nibble is repeated to fill a whole byte.
							a &= 0xF000;
							a = (a << 16) | (a << 12);
							
							r &= 0xF00;
							r = (r << 12) | (r << 8);
							
							g &= 0xF0;
							g = (g << 8) | (g << 4);
							
							b &= 0xF;
							b = (b << 4) | b;
							
							palettes[pal][i] = a | r | g | b;
							pos += 2;
						}
					}
					
					// 15bpp with one alpha bit
					else if (bitDepth == (short)0x5515)
					{
						for (int i = 0; i < paletteSize; ++i)
						{
							// The top bit is the opaque flag. Each 5-bit channel is moved to the
							// top of its byte, leaving the low three bits zero, so 0xFFFF becomes
							// 0xFFF8F8F8.
							r = g = b = ((data[pos + 1] & 255) << 8) + (data[pos] & 255);
							
							a = 0xFF000000;
							
							if ((r & 0x8000) != 0x8000)
							{
								a = 0x00000000;
							}
							
							r &= 0x7C00;
							r <<= 9;
							
							g &= 0x3E0;
							g <<= 6;
							
							b &= 0x1F;
							b <<= 3;
							
							palettes[pal][i] = a | r | g | b;
							pos += 2;
						}
					}
					
					// 16bpp RGB 565
					else if (bitDepth == (short)0x6505)
					{
						for (int i = 0; i < paletteSize; ++i)
						{
							// 565 to ARGB: 0xFFFF becomes 0xFFF8FCF8. Only the exact value 0xF81F
							// gets alpha 0; its colour bits are still kept as 0xF800F8.
							r = g = b = ((data[pos + 1] & 255) << 8) + (data[pos] & 255);
							
							a = 0xFF000000;
							
							// Magenta is transparent.
							if (r == 0xF81F)
							{
								a = 0x00000000;
							}
							
							r &= 0xF800;
							r <<= 8;
							
							g &= 0x7E0;
							g <<= 5;
							
							b &= 0x1F;
							b <<= 3;
							
							palettes[pal][i] = a | r | g | b;
							pos += 2;
						}
					}
				}
				
				// Next we read compression, if any it is.
				compression = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				
				// Run-length bytes keep the palette index in the low bits and the run in the high bits.
				if (compression == (short)0x64F0)
				{
					// indexShift becomes the number of bits needed for index paletteSize-1, and
					// indexMask keeps those bits. With 16 entries, 15 shifts out in four steps,
					// giving a shift of 4 and a mask of 15. With one entry the mask is 0, so every
					// byte is a run of palette[0].
					int remaining = paletteSize - 1;
					indexMask = 1;
					indexShift = 0;
					
					while (remaining != 0)
					{
						remaining >>= 1;
						indexMask <<= 1;
						++indexShift;
					}
					
					--indexMask;
				}
				
				// Two passes. The first walks the 16-bit length prefixes to record each frame's
				// offset and the total size; the second copies the bodies without their prefixes.
				// With lengths 10 and 6 the offsets are 0 and 10, and pixelData holds 16 bytes.
				if (frameCount > 0)
				{
					pixelOffsets = new int[frameCount];
					int total = 0;
					int endState = pos;
					
					for (int frame = 0, stride = 0; frame < frameCount; ++frame)
					{
						stride = (data[endState++] & 255) + ((data[endState++] & 255) << 8);
						pixelOffsets[frame] = total;
						endState += stride;
						total += stride;
					}
					
					pixelData = new byte[total];
					
					for (int frame = 0, stride = 0; frame < frameCount; ++frame)
					{
						stride = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
						System.arraycopy(data, pos, pixelData, pixelOffsets[frame], stride);
						pos += stride;
					}
				}
			}
			
			// Embedded PNG with separate palette and alpha blocks per palette.
			if ((flags & 0x20000000) != 0)
			{
				// The PNG length is 16-bit, so at most 65535 bytes. Each palette then has
				// (3n+4)+(n+4) bytes, which is 72 bytes for n = 16.
				int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
				pixelData = new byte[length];
				System.arraycopy(data, pos, pixelData, 0, length);
				pos += length;
				paletteCount = data[pos++] & 255;
				paletteSize = data[pos++] & 255;
				
				if (paletteSize == 0)
				{
					paletteSize = 256;
				}
				
				sheetBytes = new byte[(paletteSize * 3 + 4 + paletteSize + 4) * paletteCount];
				System.arraycopy(data, pos, sheetBytes, 0, sheetBytes.length);
			}
			
			GameData.flush();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes or shares frames start to end inclusive for palette pal; end -1 means the last
	 * frame. A layerPal of 0 or more shares that palette's frames instead of decoding.
	 */
	public final void prepare(int pal, int start, int end, int layerPal)
	{
		prepareFrames(pal, start, end, layerPal, null);
	}
	
	final void prepareFrames(int pal, int start, int end, int layerPal, SpriteSheet layerSheet)
	{
		if (frameCount == 0)
		{
			return;
		}
		
		if (end == -1)
		{
			end = frameCount - 1;
		}
		
		// Image objects are kept only without direct graphics and with renderMode 0; every other
		// setup keeps ARGB arrays. The later branches test the same condition.
		if (!Config.directGraphics
			&& renderMode == 0)
		{
			if (images == null)
			{
				images = new Image[paletteCount][];
			}
		}
		
		else
		{
			if (argbFrames == null)
			{
				argbFrames = new int[paletteCount][][];
			}
		}
		
		if ((flags & 0x1000000) != 0)
		{
			if (!Config.directGraphics
				&& renderMode == 0)
			{
				if (images[pal] == null)
				{
					images[pal] = new Image[frameCount];
				}
			}
			
			else
			{
				if (argbFrames[pal] == null)
				{
					argbFrames[pal] = new int[frameCount][];
				}
			}
			
			// Share the frames of another palette.
			if (layerPal >= 0)
			{
				// Only references are copied, so both palettes share the same objects. Frames of
				// layerPal not yet prepared are copied as null.
				if (!Config.directGraphics
					&& renderMode == 0)
				{
					for (int frame = start; frame <= end; ++frame)
					{
						images[pal][frame] = images[layerPal][frame];
					}
				}
				
				else
				{
					for (int frame = start; frame <= end; ++frame)
					{
						argbFrames[pal][frame] = argbFrames[layerPal][frame];
					}
				}
			}
			
			else
			{
				// decodePart reads palettes[activePalette], so activePalette is pointed at pal for the
				// loop and restored after it.
				int oldPal = activePalette;
				// decodePart reads palettes[activePalette], so activePalette is set to pal for the
				// loop and restored afterwards.
				activePalette = pal;
				GameData.flush();
				
				for (int frame = start; frame <= end; ++frame)
				{
					if (!Config.directGraphics
						&& pixelFormat == 2)
					{
						// In pixel format 2, scalePixels paints into this mutable image and
						// decodePart returns null. The image created here is then the cached
						// frame.
						images[pal][frame] = Image.createImage(scaledWidths[frame], scaledHeights[frame]);
					}
					
					// The result is the shared pixelBuffer, so it has to be used or copied before
					// the next decode.
					int row[] = decodePart(frame, 0);
					int width, height;
					
					if (pixelFormat == 0)
					{
						width = frameWidths[frame] & 0xFFFF;
						height = frameHeights[frame] & 0xFFFF;
					}
					
					else
					{
						width = scaledWidths[frame] & 0xFFFF;
						height = scaledHeights[frame] & 0xFFFF;
					}
					
					if (row != null)
					{						
						boolean hasAlpha = false;
						
						// The other sheet's first palette supplies the alpha channel.
						if (layerSheet != null)
						{
							hasAlpha = true;
							// The layer sheet's bytes for the same frame are taken as plain
							// palette indices, one per pixel. The low byte of its palette 0 entry
							// becomes the alpha, so an entry of 0xFF808080 gives alpha 0x80 while
							// the RGB comes from row.
							byte alphaRow[] = layerSheet.pixelData;
							int alphaOffset = layerSheet.pixelOffsets[frame];
							int alphaPal[] = layerSheet.palettes[0];
							int size = width * height;
							
							for (int i = 0; i < size; ++i)
							{
								row[i] = ((alphaPal[alphaRow[alphaOffset + i] & 255] & 255) << 24) | (row[i] & 16777215);
							}
						}
						
						if (!Config.directGraphics
							&& renderMode == 0)
						{
							// Stops at the first pixel that is not fully opaque. The processAlpha
							// argument of createRGBImage is true only when such a pixel exists.
							if (layerSheet == null)
							{
								int size = width * height;
								
								for (int i = 0; i < size; ++i)
								{
									if ((row[i] & 0xFF000000) != 0xFF000000)
									{
										hasAlpha = true;
										break;
									}
								}
							}
							
							images[pal][frame] = Image.createRGBImage(row, width, height, hasAlpha);
						}
						
						else
						{
							// Copied, because row is the shared pixelBuffer that the next frame's
							// decode reuses.
							argbFrames[pal][frame] = new int[width * height];
							System.arraycopy(row, 0, argbFrames[pal][frame], 0, width * height);
						}
					}
				}

				GameData.flush();
				activePalette = oldPal;
			}
		}
		
		if ((flags & 0x20000000) != 0)
		{
			// Patch the palette and transparency chunks of the stored PNG and recompute their CRCs.
			try
			{
				if (images == null)
				{
					images = new Image[paletteCount][];
				}
				
				if (images[pal] == null)
				{
					images[pal] = new Image[1];
				}
				
				// This assumes a PLTE chunk right after IHDR, with its type at byte 37 and its
				// data at byte 41, followed by a tRNS chunk, each sized for paletteSize entries.
				// Each palette's block overwrites the palette data and its trailing CRC slot.
				int srcColours = paletteSize * 3 + 4;
				int srcAlpha = paletteSize + 4;
				System.arraycopy(sheetBytes, pal * (srcColours + srcAlpha), pixelData, 41, srcColours);
				
				// PNG chunk CRCs cover the type and data but not the length, and are stored
				// big-endian, as the four writes below do.
				int crc = update_crc(pixelData, 37, 4 + paletteSize * 3, 0);
				int crcPos = 41 + paletteSize * 3;
				pixelData[crcPos++] = (byte)((crc >> 24) & 255);
				pixelData[crcPos++] = (byte)((crc >> 16) & 255);
				pixelData[crcPos++] = (byte)((crc >> 8) & 255);
				pixelData[crcPos] = (byte)(crc & 255);
				
				System.arraycopy(sheetBytes, pal * (srcColours + srcAlpha) + srcColours, pixelData, 41 + srcColours + 8, srcAlpha);
				
				// alphaStart skips the PLTE data, its CRC and the tRNS length field, and lands on
				// the tRNS type.
				int alphaStart = 41 + paletteSize * 3 + 4 + 4;
				crc = update_crc(pixelData, alphaStart, 4 + paletteSize, 0);
				crcPos = alphaStart + 4 + paletteSize;
				pixelData[crcPos++] = (byte)((crc >> 24) & 255);
				pixelData[crcPos++] = (byte)((crc >> 16) & 255);
				pixelData[crcPos++] = (byte)((crc >> 8) & 255);
				pixelData[crcPos] = (byte)(crc & 255);
				
				// Images decode the patched PNG, so each palette gets its own copy of the atlas.
				Image tableImage = Image.createImage(pixelData, 0, pixelData.length);
				
				if (Config.directGraphics)
				{
					// Under direct graphics the atlas pixels are also extracted once. drawPart
					// reads them with the image's width as the scan length.
					argbFrames[pal] = new int[1][tableImage.getWidth() * tableImage.getHeight()];
					tableImage.getRGB(argbFrames[pal][0], 0, tableImage.getWidth(), 0, 0, tableImage.getWidth(), tableImage.getHeight());
					images[pal][0] = tableImage;
				}
				
				else
				{
					images[pal][0] = tableImage;
				}
			}
			
			catch (Exception e)
			{
			}
		}
		
		GameData.flush();
	}
	
	// Frees pixel resources.
	public final void releasePixels()
	{
		// After this call, decodePart returns null, so only frames already cached in images or
		// argbFrames can still be drawn.
		pixelData = null;
		pixelOffsets = null;
		palettes = null;
		GameData.flush();
	}
	
	public final int getAnimFrameTicks(int frame, int startIndex)
	{
		// The frame parameter is an animation index; this returns the tick byte of that
		// animation's record number startIndex, from 0 to 255.
		return frameRecords[(frameStarts[frame] + startIndex) * 5 + 1] & 255;
	}
	
	public final int getAnimFrameCount(int sequence)
	{
		return sequenceFrames[sequence] & 255;
	}

	final int getWidth(int frame)
	{
		// Masking undoes the sign of the short, so sizes read back from 0 to 65535.
		return (pixelFormat == 0 ? frameWidths[frame] : scaledWidths[frame]) & 65535;
	}
	
	final int getHeight(int frame)
	{
		return (pixelFormat == 0 ? frameHeights[frame] : scaledHeights[frame]) & 65535;
	}
	
	public final int getBoundsWidth(int sequence)
	{
		// The sequence is measured unplaced, and the shared bounds array is overwritten.
		computeBounds(bounds, sequence, 0, 0, 0, 0, 0);
		return FixedMath.abs(bounds[2] - bounds[0]);
	}

	public final int getBoundsHeight(int sequence)
	{
		computeBounds(bounds, sequence, 0, 0, 0, 0, 0);
		return FixedMath.abs(bounds[3] - bounds[1]);
	}
	
	final int getPartX(int frame, int i)
	{
		// Part i of a sequence starts at short (partStarts + i) * 4. With a start of 3 and i = 2
		// that is short 20, and x is at 21.
		int startHalfWords = partStarts[frame] + i;
		startHalfWords <<= 2;
		return partData[startHalfWords + 1];
	}
	
	private int getPartY(int frame, int i)
	{
		int startHalfWords = partStarts[frame] + i;
		startHalfWords <<= 2;
		return partData[startHalfWords + 2];
	}
	
	private int getPartWidth(int frame, int i)
	{
		int startHalfWords = partStarts[frame] + i;
		startHalfWords <<= 2;
		// Only the low byte of the index is used to look up the frame size.
		int part = partData[startHalfWords] & 255;
		return (pixelFormat == 0 ? frameWidths[part] : scaledWidths[part]) & 65535;
	}

	private int getPartHeight(int frame, int i)
	{
		int startHalfWords = partStarts[frame] + i;
		startHalfWords <<= 2;
		int part = partData[startHalfWords] & 255;
		return (pixelFormat == 0 ? frameHeights[part] : scaledHeights[part]) & 65535;
	}
	
	public final void fillPartBounds(int[] bounds, int sequence, int frameIndex, int x, int y, int flags, int startOffsetX, int startOffsetY)
	{
		// flags here is the parameter, which hides the field of the same name. Its 0x20 bit
		// decides whether the record's dx/dy are folded into the start offsets, with the sign set
		// by mirroring.
		int frame = (frameStarts[sequence] + frameIndex) * 5;
		int part = frameRecords[frame] & 255;
		
		if ((flags & 0x20) != 0)
		{
			// Mirror-aware differential offsets.
			if ((flags & TRANSFORM_MIRROR) != 0)
			{
				startOffsetX += frameRecords[frame + 2];
			}
			
			else
			{
				startOffsetX -= frameRecords[frame + 2];
			}
			
			if ((flags & TRANSFORM_FLIP) != 0)
			{
				startOffsetY += frameRecords[frame + 3];
			}
			
			else
			{
				startOffsetY -= frameRecords[frame + 3];
			}
		}
		
		// & binds before ^, so the record's low nibble is XORed into flags. With flags 1 and a
		// record byte of 0x13, the result is 3: mirrored and flipped.
		computeBounds(bounds, part, x, y, flags ^ frameRecords[frame + 4] & 15, startOffsetX, startOffsetY);
	}
	
	final void fillPartBoundsSimple(int[] bounds, int part, int x, int y, int flags)
	{
		computeBounds(bounds, part, x, y, flags, 0, 0);
	}

	/**
	 * Takes the union of all part rectangles in local coordinates and places it at (x, y). For
	 * parts spanning -5 to 15 with x = 100, the box is 95 to 115 normally and 85 to 105 when
	 * mirrored. A sequence with no parts keeps the ±999999 sentinels. The caller's bounds array is
	 * used as scratch during the loop.
	 */
	public final void computeBounds(int[] bounds, int part, int x, int y, int flags, int startOffsetX, int startOffsetY)
	{
		// Calculate the logical bounding box.
		int left = 999999;
		int top = 999999;
		int right = -999999;
		int bottom = -999999;
		
		for (int i = partCounts[part] & 65535; i-- > 0;)
		{
			setPartBounds(bounds, part, i);
			
			if (bounds[0] < left)
			{
				left = bounds[0];
			}
			
			if (bounds[1] < top)
			{
				top = bounds[1];
			}
			
			if (bounds[2] > right)
			{
				right = bounds[2];
			}
			
			if (bounds[3] > bottom)
			{
				bottom = bounds[3];
			}
		}
		
		if ((flags & TRANSFORM_MIRROR) != 0)
		{
			startOffsetX += right;
		}
		
		else
		{
			startOffsetX -= left;
		}
		
		if ((flags & TRANSFORM_FLIP) != 0)
		{
			startOffsetY += bottom;
		}
		
		else
		{
			startOffsetY -= top;
		}
		
		bounds[0] = x - startOffsetX;
		bounds[1] = y - startOffsetY;
		bounds[2] = bounds[0] + (right - left);
		bounds[3] = bounds[1] + (bottom - top);
	}
	
	private void setPartBounds(int[] bounds, int part, int i)
	{
		// The size is the part's frame size at the current pixel format; turned parts are not
		// swapped here.
		bounds[0] = getPartX(part, i);
		bounds[1] = getPartY(part, i);
		bounds[2] = bounds[0] + getPartWidth(part, i);
		bounds[3] = bounds[1] + getPartHeight(part, i);
	}
	
	public final void paintFrame(Graphics g, int sequence, int frameIndex, int x, int y, int flags)
	{
		paintFrameRecord(g, sequence, frameIndex, x, y, flags);
	}
	
	/**
	 * The record's signed dx/dy move the anchor, with the sign reversed when mirrored or flipped.
	 * The combined transform is then passed on to the sequence.
	 */
	final void paintFrameRecord(Graphics g, int sequence, int frameIndex, int x, int y, int flags)
	{
		int record = (frameStarts[sequence] + frameIndex) * 5;
		int part = frameRecords[record] & 255;
		
		if ((flags & TRANSFORM_MIRROR) != 0)
		{
			x -= frameRecords[record + 2];
		}
		
		else
		{
			x += frameRecords[record + 2];
		}
		
		if ((flags & TRANSFORM_FLIP) != 0)
		{
			y -= frameRecords[record + 3];
		}
		
		else
		{
			y += frameRecords[record + 3];
		}
		
		paintSequence(g, part, x, y, flags ^ frameRecords[record + 4] & 15);
	}
	
	public final void paintSequence(Graphics gStandard, int sequence, int x, int y, int flags)
	{
		// frame counts down while i counts up, so parts are drawn in stored order and later parts
		// cover earlier ones. A part slot changes activePalette, and it stays changed after the
		// call.
		for (int frame = partCounts[sequence] & 65535, i = 0; frame-- > 0; ++i)
		{
			if (partSlots != null)
			{
				setActivePalette(partSlots[partStarts[sequence] + i]);
			}
			
			paintPartAt(gStandard, sequence, i, x, y, flags);
		}
	}
	
	private void paintPartAt(Graphics g, int frame, int i, int x, int y, int flags)
	{
		// Mirroring negates the part offset and then subtracts the width, so the box lands on the
		// mirrored span. With offset 10, width 16 and x = 100, the unmirrored span is 110 to 126
		// and the mirrored one is 74 to 90.
		int startHalfWords = partStarts[frame] + i;
		startHalfWords <<= 2;
		
		int part;
		int offsetX;
		int offsetY;
		
		short trans = partData[startHalfWords + 3];
		part = partData[startHalfWords];
		offsetX = partData[startHalfWords + 1];
		offsetY = partData[startHalfWords + 2];
		
		if ((flags & TRANSFORM_MIRROR) != 0)
		{
			x -= offsetX;
		}
		
		else
		{
			x += offsetX;
		}
		
		if ((flags & TRANSFORM_FLIP) != 0)
		{
			y -= offsetY;
		}
		
		else
		{
			y += offsetY;
		}
		
		// Parts turned by 90 degrees swap width and height.
		if ((trans & 4) != 0)
		{
			// For a turned part, mirror-only and flip-only are swapped, and the moved edge uses
			// the other dimension. When both or neither bit is set, the ordinary adjustment is
			// used.
			if ((flags & TRANSFORM_FLIP) != 0
				&& (flags & TRANSFORM_MIRROR) == 0)
			{
				y -= getWidth(part);
				flags &= ~TRANSFORM_FLIP;
				flags |= TRANSFORM_MIRROR;
			}
			
			else if ((flags & TRANSFORM_MIRROR) != 0
				&& (flags & TRANSFORM_FLIP) == 0)
			{
				x -= getHeight(part);
				flags &= ~TRANSFORM_MIRROR;
				flags |= TRANSFORM_FLIP;
			}
			
			else
			{
				if ((flags & TRANSFORM_MIRROR) != 0)
				{
					x -= getWidth(part);
				}
				
				if ((flags & TRANSFORM_FLIP) != 0)
				{
					y -= getHeight(part);
				}
			}
		}
		
		else
		{
			if ((flags & TRANSFORM_MIRROR) != 0)
			{
				x -= getWidth(part);
			}
			
			if ((flags & TRANSFORM_FLIP) != 0)
			{
				y -= getHeight(part);
			}
		}
		
		// The part refers to a nested sequence.
		if ((trans & 0x10) != 0)
		{
			// The nested sequence gets the part's transform XORed with the incoming one, and is
			// placed with the size of the frame at the same index.
			paintSequence(g, part, x, y, trans & 15 ^ flags);
		}
		
		else if (renderMode != 0)
		{
			try
			{
				// In any renderMode other than 0, exceptions from the clipped path are ignored and
				// nothing is drawn for that part.
				drawPartClipped(g, part, x, y, trans & 15 ^ flags);
			}
			
			catch (Exception e)
			{
			}
		}
		
		else
		{
			drawPart(g, part, x, y, trans & 15 ^ flags);
		}
	}

	static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int argb)
	{
		// Only alpha from 1 to 254 counts as translucent. Alpha 0 or 255 falls through to an
		// opaque fillRect with the RGB bits.
		int argbBase = (argb >> 24) & 255;
		
		if (Config.alphaFillByPixels
			&& argbBase > 0
			&& argbBase < 255)
		{
			// Writes width*8 copies of the colour, then draws strips eight rows high and a
			// remainder of height & 7 rows. For a height of 20 that is two strips at y and y+8,
			// then four rows at y+16.
			int pos = 0;
			int i = width;
			
			// Fill eight rows of the pixel buffer.
			while (i-- > 0)
			{
				pixelBuffer[pos++] = argb;
				pixelBuffer[pos++] = argb;
				pixelBuffer[pos++] = argb;
				pixelBuffer[pos++] = argb;
				pixelBuffer[pos++] = argb;
				pixelBuffer[pos++] = argb;
				pixelBuffer[pos++] = argb;
				pixelBuffer[pos++] = argb;
			}
			
			for (i = 0; i < height >> 3; ++i)
			{
				if (Config.alphaFillDirect)
				{
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);
					dg.drawPixels(pixelBuffer, true, 0, width, x, y + (i << 3), width, 8, 0, DirectGraphics.TYPE_INT_8888_ARGB);
				}
				
				else
				{
					GameData.drawRgbRows(g, pixelBuffer, 0, width, x, y + (i << 3), width, 8, true);
				}
			}
			
			if (!Config.alphaFillDirect)
			{
				if ((height & 7) != 0)
				{
					GameData.drawRgbRows(g, pixelBuffer, 0, width, x, y + (i << 3), width, height & 7, true);
				}
			}
			
			else
			{
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.drawPixels(pixelBuffer, true, 0, width, x, y + (i << 3), width, height & 7, 0, DirectGraphics.TYPE_INT_8888_ARGB);
			}
		}
		
		else
		{
			if (argbBase > 0
				&& argbBase < 255)
			{
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.setARGBColor(argb);
			}
			
			else
			{
				g.setColor(argb & 0xFFFFFF);
			}
			
			g.fillRect(x, y, width, height);
		}
	}
	
	// Vertical gradient, painted in bands of two rows.
	private static void fillGradient(Graphics g, int x, int y, int width, int height, int argbA, int argbB)
	{
		// Channels are kept with eight fraction bits (value << 8), so small per-row steps add up.
		// Every step divides by height, which must therefore be positive. Only even rows are
		// painted, each as a two-row band in the colour of that row.
		int a = (argbA & 0xFF000000) >>> 16;
		int r = (argbA & 0xFF0000) >> 8;
		int gr = argbA & 0xFF00;
		int b = (argbA & 0xFF) << 8;
		int da = (((argbB & 0xFF000000) >>> 16) - a) / height;
		int dr = (((argbB & 0xFF0000) >> 8) - r) / height;
		int dgr = ((argbB & 0xFF00) - gr) / height;
		int db = (((argbB & 0xFF) << 8) - b) / height;
		// With start alpha 0 and no change, the colours go through setColor, which uses only the
		// RGB bits.
		boolean hasAlpha = true;
		
		if (a == 0
			&& da == 0)
		{
			hasAlpha = false;
		}
		
		for (int i = 0; i < height; ++i)
		{
			if ((i & 1) == 0)
			{
				// Shifting the 8.8 values by 8 back into place. With alpha rising from 0 to 255
				// over 16 rows, the step is 4080, so row 2 has alpha 0x1F.
				int argb = ((a & 0xFF00) << 16) | ((r & 0xFF00) << 8) | (gr & 0xFF00) | (b >> 8);
				
				if (Config.alphaFillByPixels
					&& hasAlpha)
				{
					int pos = 0;
					
					// Writes two entries per column, enough for the two-row band drawn next.
					for (int iw = 0; iw < width; ++iw)
					{
						pixelBuffer[pos++] = argb;
						pixelBuffer[pos++] = argb;
					}
					
					if (Config.alphaFillDirect)
					{
						DirectGraphics dg = DirectUtils.getDirectGraphics(g);
						dg.drawPixels(pixelBuffer, hasAlpha, 0, width, x, y + i, width, 2, 0, DirectGraphics.TYPE_INT_8888_ARGB);
					}
					
					else
					{
						GameData.drawRgbRows(g, pixelBuffer, 0, width, x, y + i, width, 2, hasAlpha);
					}
				}
				
				else
				{
					if (hasAlpha)
					{
						DirectGraphics dg = DirectUtils.getDirectGraphics(g);
						dg.setARGBColor(argb);
					}
					
					else
					{
						g.setColor(argb);
					}
					
					g.fillRect(x, y + i, width, 2);
				}
			}
			
			a += da;
			r += dr;
			gr += dgr;
			b += db;
		}
	}
	
	public final void drawPart(Graphics g, int part, int x, int y, int flags)
	{
		// Culling uses the unscaled frame size even when a scaled pixel format is active.
		int width = frameWidths[part];
		int height = frameHeights[part];
		width &= 65535;
		height &= 65535;
		
		if (width <= 0
			|| height <= 0)
		{
			return;
		}
		
		int clipLeft = g.getClipX();
		int clipTop = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// Skip parts outside the clip, except 1x1 filled rectangles.
		if (x + width < clipLeft
			|| y + height < clipTop
			|| x >= clipLeft + clipWidth
			|| y >= clipTop + clipHeight)
		{
			// A 1x1 filled part is not culled, because it paints nothing and only sets the
			// gradient colour for a later part.
			if (frameTypes[part] != 2
				|| width > 1
				|| height > 1)
			{
				return;
			}
		}
		
		if (Config.directGraphics)
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			
			// Atlas path: the source start is column + row * atlas width. For atlas width 64 and
			// offset (8, 2), that is 136. A missing atlas is built on demand with prepare.
			if ((this.flags & 0x20000000) != 0)
			{
				if (argbFrames == null
					|| argbFrames[activePalette] == null)
				{
					prepare(activePalette, 0, 0, 0);
				}
				
				dg.drawPixels
				(
					argbFrames[activePalette][0],
					true,
					(offsetX[part] & 0xFFFF) + (offsetY[part] & 0xFFFF) * images[activePalette][0].getWidth(),
					images[activePalette][0].getWidth(),
					x,
					y,
					width,
					height,
					rotationTable[flags & 7],
					DirectGraphics.TYPE_INT_8888_ARGB
				);
			}
			
			else if ((this.flags & 0x1000000) != 0)
			{
				// Rectangle frames: a 1x1 part stores its colour as the end colour for the next
				// filled rectangle, which then paints a top-to-bottom gradient and clears it. The
				// colour 0xFF00FF with zero alpha is ignored. Type 1 draws an outline. Any
				// non-zero alpha byte goes through fillRectAlpha; a zero alpha byte is filled
				// opaque.
				if (frameTypes[part] != 0)
				{
					int fw, fh;
					
					if (pixelFormat == 0)
					{
						fw = frameWidths[part] & 0xFFFF;
						fh = frameHeights[part] & 0xFFFF;
					}
					
					else
					{
						fw = scaledWidths[part] & 0xFFFF;
						fh = scaledHeights[part] & 0xFFFF;
					}
					
					int colour = frameColors[part];
					
					// A 1x1 part holds the end colour of the next gradient; magenta means none.
					if (fw == 1 && fh == 1)
					{
						if (colour == 0xFF00FF)
						{
							return;
						}
						
						pendingColor = colour;
						return;
					}
					
					else if (frameTypes[part] == 1)
					{
						g.setColor(colour);
						g.drawRect(x, y, fw, fh);
						return;
					}
					
					if (pendingColor != -1)
					{
						fillGradient(g, x, y, fw, fh, colour, pendingColor);
						pendingColor = -1;
						return;
					}
					
					if ((colour & ~0xFFFFFF) != 0)
					{
						fillRectAlpha(g, x, y, fw, fh, colour);
						return;
					}
					
					g.setColor(colour);
					g.fillRect(x, y, fw, fh);
					return;
				}
				
				int fw, fh;
				
				if (pixelFormat == 0)
				{
					fw = frameWidths[part] & 0xFFFF;
					fh = frameHeights[part] & 0xFFFF;
				}
				
				else
				{
					fw = scaledWidths[part] & 0xFFFF;
					fh = scaledHeights[part] & 0xFFFF;
				}
				
				// A cached ARGB frame is used when there is one; otherwise the frame is decoded
				// into pixelBuffer for this draw only.
				if (argbFrames == null
					|| argbFrames[activePalette] == null
					|| argbFrames[activePalette][part] == null)
				{
					int row[];
					
					if ((row = decodePart(part, 0)) == null)
					{
						return;
					}
					
					dg.drawPixels
					(
						row,
						true,
						0,
						fw,
						x,
						y,
						fw,
						fh,
						rotationTable[flags & 7],
						DirectGraphics.TYPE_INT_8888_ARGB
					);
				}
				
				else
				{
					dg.drawPixels
					(
						argbFrames[activePalette][part],
						true,
						0,
						fw,
						x,
						y,
						fw,
						fh,
						rotationTable[flags & 7],
						DirectGraphics.TYPE_INT_8888_ARGB
					);
				}
			}
		}
		
		else
		{
			Image image = null;
			
			if ((this.flags & 0x20000000) != 0)
			{
				// Builds the palette's atlas image on demand, then cuts the part from it with
				// drawRegion and the transform mapped through flipTable.
				if (images == null
					|| images[activePalette] == null)
				{
					prepare(activePalette, 0, 0, 0);
				}

				g.drawRegion
				(
					images[activePalette][0],
					offsetX[part] & 0xFFFF,
					offsetY[part] & 0xFFFF,
					width, height,
					flipTable[flags & 7],
					x, y,
					0
				);
			}
			
			else if ((this.flags & 0x1000000) != 0)
			{
				if (images != null
					&& images[activePalette] != null)
				{
					image = images[activePalette][part];
				}
				
				// With no cached Image, rectangles are drawn directly in the same way as in the
				// direct-graphics branch above.
				if (image == null)
				{
					if (frameTypes[part] != 0)
					{
						int fw, fh;
						
						if (pixelFormat == 0)
						{
							fw = frameWidths[part] & 0xFFFF;
							fh = frameHeights[part] & 0xFFFF;
						}
						
						else
						{
							fw = scaledWidths[part] & 0xFFFF;
							fh = scaledHeights[part] & 0xFFFF;
						}
						
						int colour = frameColors[part];
						
						if (fw == 1 && fh == 1)
						{
							if (colour == 0xFF00FF)
							{
								return;
							}
							
							pendingColor = colour;
							return;
						}
						
						else if (frameTypes[part] == 1)
						{
							g.setColor(colour);
							g.drawRect(x, y, fw, fh);
							return;
						}
						
						if (pendingColor != -1)
						{
							fillGradient(g, x, y, fw, fh, colour, pendingColor);
							pendingColor = -1;
							return;
						}
						
						if ((colour & ~0xFFFFFF) != 0)
						{
							fillRectAlpha(g, x, y, fw, fh, colour);
							return;
						}
						
						g.setColor(colour);
						g.fillRect(x, y, fw, fh);
						return;
					}
					
					int row[];
					
					if ((row = decodePart(part, flags)) == null)
					{
						return;
					}
					
					width = getWidth(part);
					height = getHeight(part);
					
					// An untransformed frame goes straight from the pixel array. A transformed one
					// needs a temporary Image for drawRegion on every draw.
					if (flipTable[flags & 7] == 0)
					{
						GameData.drawRgbRows(g, row, 0, width, x, y, width, height, true);
					}
					
					else
					{
						image = Image.createRGBImage(row, width, height, true);
						g.drawRegion
						(
							image,
							0, 0,
							width, height,
							flipTable[flags & 7],
							x, y,
							0
						);
					}
					
					return;
				}
				
				// The cached frame's own size is used, so scaled caches draw at their scaled size.
				g.drawRegion
				(
					image,
					0, 0,
					image.getWidth(), image.getHeight(),
					flipTable[flags & 7],
					x, y,
					0
				);
			}
		}
	}
	
	private void drawPartClipped(Graphics g, int part, int x, int y, int flags)
	{
		// A negative index draws nothing.
		if (part < 0)
		{
			return;
		}
		
		int width = frameWidths[part];
		int height = frameHeights[part];
		width &= 65535;
		height &= 65535;
		
		if (width <= 0
			|| height <= 0)
		{
			return;
		}
		
		// Parts wholly outside the clip are skipped, with no exception for 1x1 filled parts, and
		// parts crossing the clip edge go to drawPart.
		int clipLeft = g.getClipX();
		int clipTop = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		if (x + width < clipLeft
			|| y + height < clipTop
			|| x >= clipLeft + clipWidth
			|| y >= clipTop + clipHeight)
		{
			return;
		}
		
		// Parts cut by the clip are painted normally.
		if (x < clipLeft
			|| y < clipTop
			|| x + width >= clipLeft + clipWidth
			|| y + height >= clipTop + clipHeight)
		{
			drawPart(g, part, x, y, flags);
			return;
		}
		
		if (argbFrames == null
			&& compression != (short)0x5602)
		{
			return;
		}
		
		if (pixelBuffer == null)
		{
			pixelBuffer = new int[32768];
		}
	}
	
	private int[] decodePart(int frame, int flags)
	{
		// Returns null for rectangles or when the pixel data has been released. Otherwise it
		// returns the shared pixelBuffer filled with width*height ARGB values.
		if (pixelData == null
			|| pixelOffsets == null
			|| frameTypes[frame] != 0)
		{
			return null;
		}
		
		int width = frameWidths[frame] & 0xFFFF;
		int height = frameHeights[frame] & 0xFFFF;
		
		// When a scaled size differs from the stored one, decoding goes through palette indices
		// and scalePixels instead.
		if (pixelFormat != 0
			&& (scaledWidths[frame] != width
			|| scaledHeights[frame] != height))
		{
			return decodePartBytes(frame);
		}
		
		byte row[] = pixelData;
		int src = pixelOffsets[frame];
		int dst = 0;
		int end = width * height;
		int buffer[] = pixelBuffer;
		int palette[];
		
		if ((palette = palettes[activePalette]) == null)
		{
			return null;
		}
		
		// Runs with the palette index in the low bits.
		if (compression == (short)0x64F0)
		{
			while (dst < end)
			{
				// Low bits hold the palette index and high bits the run length minus one, since
				// the loop writes count+1 pixels. With mask 15 and shift 4, the byte 0x35 gives
				// four pixels of palette[5].
				int count = row[src++] & 255;
				int poolIndex = count & indexMask;
				count >>= indexShift;
				int val = palette[poolIndex];
				
				while (count-- >= 0)
				{
					buffer[dst++] = val;
				}
			}
		}
		
		// RLE, the high bit marks a repeated index.
		else if (compression == (short)0x27F1)
		{
outer:		while (dst < end)
			{
				// 0x83 0x07 gives three pixels of palette[7], and 0x05 gives one pixel of
				// palette[5]. Indexes above 127 can only be written in the run form, as in 0x81
				// 0xC8.
				int count = row[src++] & 255;
				
				if (count > 127)
				{
					// A repeated index.
					int val = palette[row[src++] & 255];
					count -= 128;
					
					while (count-- > 0)
					{
						buffer[dst++] = val;
					}
					
					continue outer;
				}
				
				// A single index.
				buffer[dst++] = palette[count];
			}
		}
		
		// RLE, the high bit marks a literal run.
		else if (compression == (short)0x56F2)
		{
outer:		while (dst < end)
			{
				// 0x82 0x01 0x02 gives palette[1] then palette[2], and 0x04 0x09 gives four pixels
				// of palette[9]. A count byte of 0 still consumes its index byte but writes no
				// pixels.
				int count = row[src++] & 255;
				
				if (count > 127)
				{
					// A literal run.
					count -= 128;
					
					while (count-- > 0)
					{
						buffer[dst++] = palette[row[src++] & 255];
					}
					
					continue outer;
				}
				
				// A repeated index.
				int val = palette[row[src++] & 255];
				
				while (count-- > 0)
				{
					buffer[dst++] = val;
				}
			}
		}
		
		// 4 bits per pixel
		else if (compression == (short)0x1600)
		{
			while (dst < end)
			{
				int index = row[src++];
				// The high nibble is the left pixel. Masking removes the sign that the byte
				// widening adds.
				buffer[dst++] = palette[(index >> 4) & 15];
				buffer[dst++] = palette[index & 15];
			}
		}
		
		// 2 bits per pixel
		else if (compression == (short)0x400)
		{
			while (dst < end)
			{
				int index = row[src++];
				// Pixels are packed most significant pair first, four per byte.
				buffer[dst++] = palette[(index >> 6) & 3];
				buffer[dst++] = palette[(index >> 4) & 3];
				buffer[dst++] = palette[(index >> 2) & 3];
				buffer[dst++] = palette[index & 3];
			}
		}
		
		// 1 bit per pixel
		else if (compression == (short)0x200)
		{
			while (dst < end)
			{
				int index = row[src++];
				// The highest bit is the leftmost pixel, eight pixels per byte.
				buffer[dst++] = palette[(index >> 7) & 1];
				buffer[dst++] = palette[(index >> 6) & 1];
				buffer[dst++] = palette[(index >> 5) & 1];
				buffer[dst++] = palette[(index >> 4) & 1];
				buffer[dst++] = palette[(index >> 3) & 1];
				buffer[dst++] = palette[(index >> 2) & 1];
				buffer[dst++] = palette[(index >> 1) & 1];
				buffer[dst++] = palette[index & 1];
			}
		}
		
		// no compression
		else if (compression == (short)0x5602)
		{
			while (dst < end)
			{
				buffer[dst++] = palette[row[src++] & 255];
			}
		}
		
		return buffer;
	}
	
	final int getFirstHeight()
	{
		// Only the low eight bits of frame 0's height are returned.
		return frameHeights[0] & 255;
	}
	
	public final void setActivePalette(int frame)
	{
		// The value is checked against frameCount, not paletteCount. Values at or above frameCount
		// are ignored and the palette stays as it was.
		if (frame < frameCount)
		{
			activePalette = frame;
		}
	}
	
	// Unpacks a frame to palette indices and scales it to its scaled size.
	private int[] decodePartBytes(int frame)
	{
		if (pixelData == null
			|| pixelOffsets == null)
		{
			return null;
		}
		
		int width = frameWidths[frame] & 0xFFFF;
		int height = frameHeights[frame] & 0xFFFF;
		
		byte row[] = pixelData;
		int src = pixelOffsets[frame];
		int dst = 0;
		int end = width * height;
		byte buffer[] = null;
		byte smallBuffer[] = GameData.scratch;
		int palette[];
		
		if ((palette = palettes[activePalette]) == null)
		{
			return null;
		}
		
		if (compression == (short)0x64F0)
		{
			while (dst < end)
			{
				int count = row[src++] & 255;
				int poolIndex = count & indexMask;
				count >>= indexShift;
				byte val = (byte)poolIndex;
				
				while (count-- >= 0)
				{
					smallBuffer[dst++] = val;
				}
			}
			
			buffer = smallBuffer;
		}
		
		else if (compression == (short)0x27F1)
		{
outer:		while (dst < end)
			{
				int count = row[src++] & 255;
				
				if (count > 127)
				{
					// A repeated index.
					byte val = (byte)(row[src++] & 255);
					count -= 128;
					
					while (count-- > 0)
					{
						smallBuffer[dst++] = val;
					}
					
					continue outer;
				}
				
				// A single index.
				smallBuffer[dst++] = (byte)count;
			}
			
			buffer = smallBuffer;
		}
		
		else if (compression == (short)0x56F2)
		{
outer:		while (dst < end)
			{
				int count = row[src++] & 255;
				
				if (count > 127)
				{
					// A literal run.
					count -= 128;
					
					while (count-- > 0)
					{
						smallBuffer[dst++] = row[src++];
					}
					
					continue outer;
				}
				
				// A repeated index.
				src++;
				
				while (count-- > 0)
				{
					// The run repeats the index byte just consumed, which sits at src - 1.
					smallBuffer[dst++] = row[src - 1];
				}
			}
			
			buffer = smallBuffer;
		}
		
		// no compression
		else if (compression == (short)0x5602)
		{
			System.arraycopy(row, src, smallBuffer, 0, end);
			buffer = smallBuffer;
		}
		
		// format not supported here.
		else
		{
			return null;
		}
		
		Graphics g = null;
		
		if (pixelFormat == 2)
		{
			// The mutable image was created by prepareFrames just before decoding.
			g = images[activePalette][frame].getGraphics();
		}
		
		return scalePixels(buffer, palette, width, height, scaledWidths[frame], scaledHeights[frame], g);
	}
	
	// Fixed-point (16.16) scaling; in pixel format 2 the rows are painted straight into the frame image.
	private int[] scalePixels(byte src[], int palette[], int srcWidth, int srcHeight, int width, int height, Graphics g)
	{
		int dst = 0;
		int transHeight = height;
		
		if (pixelFormat == 2)
		{
			transHeight = pixelBuffer.length / width;
		}
		
		int dstY = 0;
		int srcX1 = 0, srcY1 = 0, srcX2, srcY2;
		int f1X, f1Y;
		int a1, r1, gr, b1, a2, r2, g2, b2, a3, r3, g3, b3, a4, r4, g4, b4, a, r, green, blue;
		int c1, c2, c3, c4, top, bottom;
		int sfWidth = (srcWidth << 16) / width;
		int sfHeight = (srcHeight << 16) / height;
		int stride = width;
		int argb;
		int scanS1, scanS2;
		
		// Nearest neighbour.
		if (!filtering)
		{
			for (int y = 0; y < height; ++y)
			{
				srcY1 = y * sfHeight;
				srcY1 >>= 16;
				scanS1 = srcY1 * srcWidth;
				
				for (int x = 0; x < width; ++x)
				{
					srcX1 = x * sfWidth;
					srcX1 >>= 16;
					argb = palette[src[srcX1 + scanS1] & 255];
					int index = x + dst;
					pixelBuffer[index] = argb;
				}
				
				dst += width;
				
				// In other formats, transHeight equals height, so the buffer just fills with the
				// whole frame and nothing is drawn here.
				if (dst >= stride * transHeight
					|| y == height - 1)
				{
					if (pixelFormat == 2)
					{
						if (Config.directGraphics)
						{
							DirectGraphics dg = DirectUtils.getDirectGraphics(g);
							dg.drawPixels(pixelBuffer, true, 0, stride, 0, dstY * transHeight, stride, transHeight, 0, DirectGraphics.TYPE_INT_8888_ARGB);	
						}
						
						else
						{
							GameData.drawRgbRows(g, pixelBuffer, 0, stride, 0, dstY * transHeight, stride, transHeight, true);
						}
					}
					
					dst = 0;
					++dstY;
				}
			}
		}
		
		// Bilinear.
		else
		{
			for (int y = 0; y < height; ++y)
			{
				srcY1 = y * sfHeight;
				srcY1 >>= 16;
				
				// At the last row and column, the second sample repeats the first.
				srcY2 = srcY1 + 1 >= srcHeight ? srcY1 : srcY1 + 1;
				f1Y = y * sfHeight - (srcY1 << 16);
				
				scanS1 = srcY1 * srcWidth;
				scanS2 = srcY2 * srcWidth;
				
				for (int x = 0; x < width; ++x)
				{
					srcX1 = x * sfWidth;
					srcX1 >>= 16;
					
					srcX2 = srcX1 + 1 >= srcWidth ? srcX1 : srcX1 + 1;
					f1X = x * sfWidth - (srcX1 << 16);
					
					c1 = palette[src[srcX1 + scanS1] & 255];
					c2 = palette[src[srcX2 + scanS1] & 255];
					c3 = palette[src[srcX1 + scanS2] & 255];
					c4 = palette[src[srcX2 + scanS2] & 255];
					
					a1 = (c1 >> 24) & 255;
					a2 = (c2 >> 24) & 255;
					a3 = (c3 >> 24) & 255;
					a4 = (c4 >> 24) & 255;
					
					// Samples that are not fully opaque blend their colour as black.
					if (a1 < 255)
					{
						c1 = 0xFF000000;
					}
					
					if (a2 < 255)
					{
						c2 = 0xFF000000;
					}
					
					if (a3 < 255)
					{
						c3 = 0xFF000000;
					}
					
					if (a4 < 255)
					{
						c4 = 0xFF000000;
					}
					
					b1 = c1 & 255;
					gr = (c1 >> 8) & 255;
					r1 = (c1 >> 16) & 255;
					b2 = c2 & 255;
					g2 = (c2 >> 8) & 255;
					r2 = (c2 >> 16) & 255;
					b3 = c3 & 255;
					g3 = (c3 >> 8) & 255;
					r3 = (c3 >> 16) & 255;
					b4 = c4 & 255;
					g4 = (c4 >> 8) & 255;
					r4 = (c4 >> 16) & 255;
					
					// Interpolate along x on both rows, then along y; alpha is thresholded.
					top = ((a2 - a1) * f1X >> 16) + a1;
					bottom = ((a4 - a3) * f1X >> 16) + a3;
					a = (((bottom - top) * f1Y >> 16) + top) & 255;
					
					if (a > 127)
					{
						a = 255;
					}
					
					else
					{
						a = 0;
					}
					
					top = ((b2 - b1) * f1X >> 16) + b1;
					bottom = ((b4 - b3) * f1X >> 16) + b3;
					blue = (((bottom - top) * f1Y >> 16) + top) & 255;
					
					top = ((g2 - gr) * f1X >> 16) + gr;
					bottom = ((g4 - g3) * f1X >> 16) + g3;
					green = (((bottom - top) * f1Y >> 16) + top) & 255;
					
					top = ((r2 - r1) * f1X >> 16) + r1;
					bottom = ((r4 - r3) * f1X >> 16) + r3;
					r = (((bottom - top) * f1Y >> 16) + top) & 255;

					int index = x + dst;
					pixelBuffer[index] = a << 24 | r << 16 | green << 8 | blue;
				}
				
				dst += width;
				
				if (dst >= stride * transHeight
					|| y == height - 1)
				{
					if (pixelFormat == 2)
					{
						if (Config.directGraphics)
						{
							DirectGraphics dg = DirectUtils.getDirectGraphics(g);
							dg.drawPixels(pixelBuffer, true, 0, stride, 0, dstY * transHeight, stride, transHeight, 0, DirectGraphics.TYPE_INT_8888_ARGB);	
						}
						
						else
						{
							GameData.drawRgbRows(g, pixelBuffer, 0, stride, 0, dstY * transHeight, stride, transHeight, true);
						}
					}
					
					dst = 0;
					++dstY;
				}
			}
		}
		
		if (pixelFormat == 2)
		{
			// The pixels already went to the image, and returning null keeps prepareFrames from
			// caching an array.
			return null;
		}
		
		return pixelBuffer;
	}
	
	// Builds the CRC-32 lookup table.
	public static void initCrcTable()
	{
		crcTable = new int[256];
		
		// Standard reflected CRC-32 table with polynomial 0xEDB88320, the one PNG chunk CRCs use.
		for (int n = 0; n < 256; ++n)
		{
			int c = n;
			
			for (int k = 8; k > 0; --k)
			{
				if ((c & 1) == 1)
				{
					c = c >>> 1 ^ 0xEDB88320;
				}
				
				else
				{
					c >>>= 1;
				}
			}
			
			crcTable[n] = c;
		}
	}
	
	private static int update_crc(byte[] buf, int offset, int len, int crc)
	{
	    // The inversion before and after the loop means an initial crc of 0 gives the plain CRC-32
	    // of buf[offset] to buf[offset+len-1].
	    int c = ~crc;
	    
	    while (len-- != 0)
	    {
	    	int idx = (c ^ buf[offset++]) & 0xFF;
	    	c = crcTable[idx] ^ (c >>> 8);
	    }
		
	    return ~c;
    }
}
