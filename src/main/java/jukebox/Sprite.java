package jukebox;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and bitmap font loaded from a packed definition.
 *
 * <p>The definition holds glyphs (sized pieces of packed pixel data), frames
 * made of pieces that place glyphs or nested frames with transform flags,
 * up to six palettes, and the packed pixel data itself. Glyphs are decoded
 * on demand through the current palette into RGB images. Frames can be drawn
 * or measured, and text can be wrapped and drawn with the glyphs.</p>
 */
public final class Sprite{

	// -----------------------------------------------------------------------
	// Static helpers and shared state
	// -----------------------------------------------------------------------

	/** Graphics context that glyphs are drawn to. */
	private static Graphics graphics;

	/** Maps the low three flag bits to the transform argument of
	 *  {@link Graphics#drawRegion}. */
	final static int[] transformTable = { 0,2,1,3,5,7,4,6 };

	/** Maximum rendered line width after a text measurement pass. */
	static int maxLineWidth;

	/** Total rendered text height after a text measurement pass. */
	static int textHeight;

	// Internal engine fields
	public byte [] charMap;
	public String charset = null;
	private int spacing = 0;
	/**
	 * Index 0 holds the line count, and each line takes a pair from index 1. The 100 entries
	 * therefore hold at most 49 lines. Every call of wrapText overwrites the previous result.
	 */
	static short[] lineBreaks = new short[ 100 ];

	// line position in a layout operation
	static int textStart = -1;
	static int textEnd = -1;
	int savedPage;
	boolean pageLocked;

	/**
	 * the storage where we unpack the pixel data, so that a new int array
	 * is not allocated on every drawing call.
	 * default buffer size is 128x128 or 256x64, or 64x256.
	 */
	static int[] rowBuffer;

	// Glyph count
	public int glyphCount; // # of sub-sprites

	// Glyph geometry
	public short[] srcX;
	public short[] srcY;
	public short[] width;
	public short[] height;
	byte[] glyphType;

	// Extra glyph data
	int[] dataOffset;
	short[] ctrlX, ctrlY;
	// Frames: number of pieces and first piece
	byte[] frameCount; short[] frameOffset;

	// Frame pieces, also used as the character table
	public byte[] charToGlyph;
	public short[] offsetX;
	public short[] offsetY;
	public byte[] glyphFlags;

	// Animation entries
	byte[] animFlags;
	short[] animValue;
	// Piece list
	byte[] pieceKind;
	byte[] pieceTag;
	short[] pieceX;
	short[] pieceY;
	byte[] pieceFlags;

	// glyph remap tables
	short [][] remapTable;
	private int remapIndex;

	// palettes
	int [][] palettes;
	// number of palettes
	public int pageCount;
	// # of entries in assigned palettes
	int paletteSize;
	// current drawing palette
	private int currentPage;
	// transparency?
	boolean hasAlpha;
	// current compression format
	short compression;
	int indexMask;
	int indexShift;

	// packed pixel data of all glyphs
	byte[] pixelData;
	int[] pixelOffset;

	/** Cached images, per page and glyph. */
	Image[][] images;

	// Bounds measurement (see getBounds)
	static int collecting = 0;
	static int minX, minY, maxX, maxY;
	static char lineBreakChar = '|';
	public boolean useCharset = false;

	/** Parses a serialized sprite definition from a byte array. */
	public final void load( byte [] rawData, int pos )
	{
		try
		{
			System.gc();
			// skip the header
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;

			// load the glyph table

			int i;
			glyphCount = rawData[pos++] & 0xFF;
			glyphCount += (rawData[pos++] & 0xFF) << 8;
			if (glyphCount > 0)
			{
				srcX = new short[ glyphCount ];
				srcY = new short[ glyphCount ];
				width = new short[ glyphCount ];
				height = new short[ glyphCount];
				glyphType = new byte[ glyphCount ];
				dataOffset = new int[ glyphCount ];
				ctrlX = new short[ glyphCount ];
				ctrlY = new short[ glyphCount ];
			}
			for (i = 0 ; i < glyphCount; i++)
			{
				if ((rawData[pos] & 0xFF) == 255)
				{
					pos++;
					glyphType[i] = 1;
					dataOffset[i] = rawData[pos++] & 0xFF;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 8;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 16;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 24;
					width[i] = (short) (rawData[pos++] & 0xFF);
					width[i] += (rawData[pos++] & 0xFF) << 8;
					height[i] = (short) (rawData[pos++] & 0xFF);
					height[i] += (rawData[pos++] & 0xFF) << 8;
				}
				else if ((rawData[pos] & 0xFF) == 254)
				{
					pos++;
					glyphType[i] = 2;
					dataOffset[i] = rawData[pos++] & 0xFF;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 8;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 16;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 24;
					width[i] = (short) (rawData[pos++] & 0xFF);
					width[i] += (rawData[pos++] & 0xFF) << 8;
					height[i] = (short) (rawData[pos++] & 0xFF);
					height[i] += (rawData[pos++] & 0xFF) << 8;
				}
				else if ((rawData[pos] & 0xFF) == 253)
				{
					pos++;
					glyphType[i] = 5;
					width[i] = (short) (rawData[pos++] & 0xFF);
					width[i] += (rawData[pos++] & 0xFF) << 8;
					height[i] = (short) (rawData[pos++] & 0xFF);
					height[i] += (rawData[pos++] & 0xFF) << 8;
				}
				else if ((rawData[pos] & 0xFF) == 252)
				{
					pos++;
					glyphType[i] = 3;
					dataOffset[i] = rawData[pos++] & 0xFF;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 8;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 16;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 24;
					width[i] = (short) (rawData[pos++] & 0xFF);
					width[i] += (rawData[pos++] & 0xFF) << 8;
					height[i] = (short) (rawData[pos++] & 0xFF);
					height[i] += (rawData[pos++] & 0xFF) << 8;
					ctrlX[i] = (short) (rawData[pos++] & 0xFF);
					ctrlX[i] += (rawData[pos++] & 0xFF) << 8;
					ctrlY[i] = (short) (rawData[pos++] & 0xFF);
					ctrlY[i] += (rawData[pos++] & 0xFF) << 8;
				}
				else if ((rawData[pos] & 0xFF) == 251)
				{
					pos++;
					glyphType[i] = 4;
					dataOffset[i] = rawData[pos++] & 0xFF;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 8;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 16;
					dataOffset[i] += (rawData[pos++] & 0xFF) << 24;
					width[i] = (short) (rawData[pos++] & 0xFF);
					width[i] += (rawData[pos++] & 0xFF) << 8;
					height[i] = (short) (rawData[pos++] & 0xFF);
					height[i] += (rawData[pos++] & 0xFF) << 8;
					ctrlX[i] = (short) (rawData[pos++] & 0xFF);
					ctrlX[i] += (rawData[pos++] & 0xFF) << 8;
					ctrlY[i] = (short) (rawData[pos++] & 0xFF);
					ctrlY[i] += (rawData[pos++] & 0xFF) << 8;
				}
				else if ((rawData[pos] & 0xFF) == 0)
				{
					pos++;
					glyphType[i] = 0;
					srcX[i] = (short) (rawData[pos++] & 0xFF);
					srcX[i] += (rawData[pos++] & 0xFF) << 8;
					srcY[i] = (short) (rawData[pos++] & 0xFF);
					srcY[i] += (rawData[pos++] & 0xFF) << 8;
					width[i] = (short) (rawData[pos++] & 0xFF);
					width[i] += (rawData[pos++] & 0xFF) << 8;
					height[i] = (short) (rawData[pos++] & 0xFF);
					height[i] += (rawData[pos++] & 0xFF) << 8;
				}
			}

			// Load the frame pieces (character map entries)

			int charCount = rawData[pos++] & 0xFF;
			charCount += (rawData[pos++] & 0xFF) << 8;
			if (charCount > 0)
			{
				charToGlyph = new byte[ charCount ];
				offsetX = new short[ charCount ];
				offsetY = new short[ charCount ];
				glyphFlags = new byte[ charCount ];
			}

			for (i=0; i < charCount; i++)
			{
				charToGlyph[i] = rawData[pos++];
				offsetX[i] = (short) (rawData[pos++] & 0xFF);
				offsetX[i] += (rawData[pos++] & 0xFF) << 8;
				offsetY[i] = (short) (rawData[pos++] & 0xFF);
				offsetY[i] += (rawData[pos++] & 0xFF) << 8;
				glyphFlags[i] = rawData[pos++];
			}

			// Load the frame table

			int frameCount = rawData[pos++] & 0xFF;
			frameCount += (rawData[pos++] & 0xFF) << 8;
			if (frameCount > 0)
			{
				this.frameCount = new byte[ frameCount * 1 ];
				this.frameOffset = new short[ frameCount * 1 ];
			}
			for (i=0; i < frameCount; i++)
			{
				this.frameCount[i] = rawData[pos++];
				// Each frame record is 4 bytes: piece count, one skipped byte, and a 16-bit
				// first-piece index. A frame can therefore have at most 255 pieces.
				pos++;
				frameOffset[i] = (short) (rawData[pos++] & 0xFF);
				frameOffset[i] += (rawData[pos++] & 0xFF) << 8;
			}
			// Here i equals the frame count, so this skips 8 bytes for every frame record.
			pos += i * 8; // skip unused data!

			// Load the list of pieces

			int pieceCount = rawData[pos++] & 0xFF;
			pieceCount += (rawData[pos++] & 0xFF) << 8;
			if (pieceCount > 0)
			{
				pieceKind = new byte[ pieceCount ];
				pieceTag = new byte[ pieceCount ];
				pieceX = new short[ pieceCount ];
				pieceY = new short[ pieceCount ];
				pieceFlags = new byte[ pieceCount ];
			}
			for (i=0; i < pieceCount; i++)
			{
				pieceKind[i] = rawData[pos++];
				pieceTag[i] = rawData[pos++];
				pieceX[i] = (short) (rawData[pos++] & 0xFF);
				pieceX[i] += (rawData[pos++] & 0xFF) << 8;
				pieceY[i] = (short) (rawData[pos++] & 0xFF);
				pieceY[i] += (rawData[pos++] & 0xFF) << 8;
				pieceFlags[i] = rawData[pos++];
			}

			// Load the list of animations

			int cmdCount = rawData[pos++] & 0xFF;
			cmdCount += (rawData[pos++] & 0xFF) << 8;
			if (cmdCount > 0)
			{
				animFlags = new byte[ cmdCount ];
				animValue = new short[ cmdCount ];
			}
			for (i=0; i < cmdCount; i++)
			{
				animFlags[i] = rawData[pos++];
				pos++;
				animValue[i] = (short) (rawData[pos++] & 0xFF);
				animValue[i] += (rawData[pos++] & 0xFF) << 8;
			}

			// Load the 16-bit signature of the palette format

			short signature = (short) (rawData[pos++] & 0xFF);
			signature += (rawData[pos++] & 0xFF) << 8;

			pageCount = rawData[pos++] & 0xFF;
			paletteSize = rawData[pos++] & 0xFF;

			// A stored size of 0 stands for 256 entries.
			if (paletteSize == 0)
				paletteSize = 256;

			// Load/Decompress the palette(s)

			palettes = new int[ 6 ][];
			for (i=0; i < pageCount; i++)
			{
				int c, r, g, b, a, rgba;
				palettes[i] = new int[ paletteSize ];
				// expand the value to 32 bits ARGB format
				if (signature == (short) 0x8888) //ARGB 8:8:8:8, low byte first
				{
					for (c=0; c < paletteSize; c++)
					{
						b = rawData[pos++] & 0xFF;
						g = rawData[pos++] & 0xFF;
						b += g << 8;
						r = rawData[pos++] & 0xFF;
						b += r << 16;
						a = rawData[pos++] & 0xFF;
						b += a << 24;
						g = b & 0xFF000000;
						if (g != 0xFF000000)
							hasAlpha = true;
						palettes[i][c] = b;
					}
				}
				else if (signature == (short) 0x4444) //ARGB 4:4:4:4
				{
					for (c=0; c < paletteSize; c++)
					{
						a = rawData[pos++] & 0xFF;
						rgba = a + ((rawData[pos++] & 0xFF) << 8);
						if ((rgba & 0xF000) != 0xF000) hasAlpha = true;
						// Each 4-bit channel is widened by repeating the nibble. Example: 0xF80C
						// becomes 0xFF8800CC.
						palettes[i][c] = 
							((rgba & 0xF000) << 16) +	// alpha
							((rgba & 0xF000) << 12) +
							((rgba & 0x0F00) << 12) +	// red
							((rgba & 0x0F00) << 8 ) +
							((rgba & 0x00F0) << 8) +	// green
							((rgba & 0x00F0) << 4 ) +
							((rgba & 0x000F) << 4 ) +	// blue
							((rgba & 0x000F));
					}
				}
				else if (signature == (short) 0x6505) //RGB 5:6:5
				{
					for (c=0; c < paletteSize; c++)
					{
						b = rawData[pos++] & 0xFF;
						rgba = b + ((rawData[pos++] & 0xFF) << 8);
						a = 0xFF;
						if (rgba == 63519) // 63519 is the transparent color
						{
							a = 0;
							hasAlpha = true;
						}
						// Example: 0xFFFF becomes 0xFFF8FCF8, because the low bits of each channel
						// stay zero.
						palettes[i][c] =
							a<<24 | ((rgba & 0xF800) <<8) | 
							((rgba & 0x07E0)<<5) | ((rgba & 0x001F)<<3);
							//reds     0xF800 <<8           0xF8
							//greens   0x07E0 <<5           0xFC
							//blues    0x001F << 3        0xF8
					}
				}
			}

			// Determine compression

			compression = (short) (rawData[pos++] & 0xFF);
			compression += (rawData[pos++] & 0xFF) << 8;
			// The index field is as wide as needed for paletteSize - 1, and the remaining high
			// bits hold the run length. Example: 16 entries give indexMask 15 and indexShift 4.
			// 256 entries give shift 8, which leaves no room for runs.
			if (compression == (short) 0x64F0) // run length and palette index in one byte
			{
				// the index takes as many bits as the palette size needs
				int bits = paletteSize - 1;
				indexMask = 1;
				indexShift = 0;
				while (bits != 0)
				{
					bits >>= 1;
					indexMask <<= 1;
					indexShift++;
				}
				indexMask--;
			}

			// Copy the packed pixel data of every glyph

			if (glyphCount > 0)
			{
				int r, size;
				pixelOffset = new int[ glyphCount ];
				int length = 0;
				// The first pass only sums the 16-bit size prefixes, so a single array can hold
				// all glyph data. The second pass copies it in the same order. Each glyph's data
				// is therefore limited to 65535 bytes.
				for (i = 0, r = pos; i < glyphCount; i++)
				{
					size = rawData[r++] & 0xFF;
					size += (rawData[r++] & 0xFF) << 8;

					pixelOffset[i] = length;
					r += size;
					length += size;
				}

				pixelData = new byte[ length ];

				for (i = 0; i < glyphCount; i++)
				{
					size = rawData[pos++] & 0xFF;
					size += (rawData[pos++] & 0xFF) << 8;
					// copy the next set of elements
					System.arraycopy( rawData, pos, 
														pixelData, pixelOffset[i], size);

					pos += size;

				}
			}

			remapTable = new short[ 21 ][];
			remapIndex = -1;
			System.gc();
		}
		catch( Exception e )
		{
			// a malformed definition leaves the sprite partly loaded
		}
	}

	/**
	 * Creates the cached images of a range of glyphs for one page (palette).
	 * This decodes every glyph in the range, which can be an extensive
	 * operation.
	 *
	 * @param  page  page to create the images for
	 * @param  start  first glyph
	 * @param  end  last glyph, -1 for the last one
	 * @param  damage  page to share the images with, or a negative value to
	 *                 decode them with the palette of {@code page}
	 */
	public final void renderPage( int page, int start, int end, int damage )
	{
		if (glyphCount == 0) return;

		// -------------------------------------------------------------------

		if (end == -1) end = glyphCount - 1;
		if (images == null)
		{
			images = new Image[ pageCount ][];
		}
		if (images[ page ] == null)
		{
			images[ page ] = new Image[ glyphCount ];
		}

		if (damage >= 0)
		{
			// This shares the image references of another page, which must already be rendered for
			// this range.
			for (int i = start; i <= end; i++)
				images[ page ][ i ] = images[ damage ][ i ];
		}
		else
		{
			// -------------------------------------------------------------------

			int oldPage = currentPage;
			// decodeGlyph reads palettes[currentPage], so the page is switched for the decode and
			// restored afterwards.
			currentPage = page;
			System.gc();

			for (int i = start; i <= end; i++)
			{
				// Only the low 8 bits of width and height are used, both here and when drawing.
				int w = width[ i ] & 0xFF;
				int h = height[ i ] & 0xFF;
				if (w > 0 && h > 0)
				{

					int[] data;
					// decodeGlyph returns the shared rowBuffer, so each image is created before
					// the next glyph is decoded into the same buffer.
					data = decodeGlyph( i );

					if (data != null)
					{
						boolean foundAlphas = false;
						int length = w * h;
						// The alpha flag is set per glyph, so fully opaque glyphs are created
						// without alpha processing.
						for( int d = 0; d < length; d++ )
						{
							if ((data[ d ] & 0xFF000000) != 0xFF000000)
							{
								foundAlphas = true;
								break;
							}
						} // for alphas
						images[ page ][ i ] = Image.createRGBImage( data,
																												w, h, foundAlphas );
					} //data
				}
			} // for images
			System.gc();
			currentPage = oldPage;
		}

		System.gc();
	}



	private int getPieceCount( int index )
	{
			return (frameCount[ index ] & 0xFF);
	}

	/**
	 * Measures the area a frame would cover when drawn, without drawing it.
	 * The result is stored as {minX, minY, maxX, maxY} in {@code bounds}.
	 */
	public final void getBounds( int[] bounds, int frame, int screenRefX, int screenRefY, int flags )
	{
		// The sentinels lie outside any coordinate. If nothing is drawn, min stays above max.
		minX = 26214400;
		minY = 26214400;
		maxX = -26214400;
		maxY = -26214400;
		// The flag is static, so every sprite measures rather than draws until it is reset.
		collecting = 1;
		drawSprite( frame, screenRefX, screenRefY, flags );
		collecting = 0;
		bounds[ 0 ] = minX;
		bounds[ 1 ] = minY;
		bounds[ 2 ] = maxX;
		bounds[ 3 ] = maxY;
	}

	/** Sets the graphics context that all sprites draw to. */
	static void setGraphics( Graphics g )
	{
		graphics = g;
	}

	/** Draws a text to the given graphics context. */
	final void drawText( Graphics g, byte[] text, int screenRefX, int screenRefY, int ref )
	{
		setGraphics( g );
		pageLocked = true;
		layoutText( text, screenRefX, screenRefY, ref );
	}

	/** Draws every piece of a frame. */
	public final void drawSprite( int frame,
																int screenRefX,
																int screenRefY,
																int flags )
	{
		int sequenceSize = frameCount[ frame ] & 0xFF;

		// Loop on every piece in the frame
		for (int id = 0; id < sequenceSize; id++)
		{
			drawPiece( frame, id, screenRefX, screenRefY, flags );
		}
	}

	// -----------------------------------------------------------------------

	/**
	 * Draws a single glyph image with the given transform flags, or adds its
	 * area to the measured bounds while measuring.
	 */
	public final void drawGlyph( int index, int screenRefX, int screenRefY, int flags )
	{
		// Remapping is off while remapIndex is -1, which is the value load leaves.
		if (remapIndex >= 0)
		{
			if (remapTable[ remapIndex ] != null)
				index = remapTable[ remapIndex ][ index ];
		}

		int w = width[ index ] & 0xFF;
		int h = height[ index ] & 0xFF;
		if (w > 0 && h > 0)
		{
			// Measurement returns before the clip test, so pieces outside the clip still count.
			if (collecting == 1) // measure the draw size
			{
				if (screenRefX < minX)
					minX = screenRefX;
				if (screenRefY < minY)
					minY = screenRefY;
				if (screenRefX + w > maxX)
					maxX = screenRefX + w;
				if (screenRefY + h > maxY)
					maxY = screenRefY + h;
				return;
			}

			// ---------------------------------------------------------

			// simple clipping
			int graphicsRefX = graphics.getClipX( );
			int graphicsRefY = graphics.getClipY( );
			int clipDeltaX = graphics.getClipWidth();
			int clipDeltaY = graphics.getClipHeight(); 
			// Glyphs entirely outside the clip rectangle are neither decoded nor drawn.
			boolean clippable = (screenRefX + w >= graphicsRefX)
				&& (screenRefY + h >= graphicsRefY)
				&& (screenRefX < graphicsRefX + clipDeltaX)
				&& (screenRefY < graphicsRefY + clipDeltaY);

			if( clippable )
			{

				Image image = null;
				if (images != null)
					if (images[ currentPage ] != null)
						image = images[ currentPage ][ index ];

				// Uncached glyphs are decoded on every draw and use the sprite-wide alpha flag.
				if (image == null)
				{
					int[] data;
					if ((data = decodeGlyph( index )) == null)
						return;

					image = Image.createRGBImage( data, w, h, hasAlpha );
				} //data

				// ---------------------------------------------------------

				switch( collecting )
				{
				case 0: // draw immediately
					// ---------------------------------------------------------

					flags &= 7;
					if (flags == 0)
						graphics.drawImage( image, screenRefX, screenRefY, 0);
					else
						graphics.drawRegion( image, 0, 0, w, h,
							transformTable[flags], screenRefX, 
							screenRefY,0);

					// ---------------------------------------------------------

					break;
				} //collecting
			}
		} //w and h > 0
	}

	private int[] decodeGlyph( int index )
	{
		if (pixelData == null || pixelOffset == null)
			return null;

		int w = width[ index ] & 0xFF;
		int h = height[ index ] & 0xFF;
		byte[] src = pixelData;
		int offset = pixelOffset[ index ];
		int h0 = 0;
		int length = w * h;

		int[] data = rowBuffer;
		int shift;

		int[] palette = palettes[ currentPage ];
		if (palette == null)
			return null;

		int d, d0;
		if (compression == (short) 0x64F0) // run length and index in one byte
		{
			// Each byte holds a palette index in the low indexShift bits and a repeat count above
			// them, and writes count + 1 pixels. Example with 16 colours: 0x35 writes index 5 four
			// times.
			while (h0 < length)
			{
				d = src[ offset++ ] & 0xFF;
				d0 = palette[ d & indexMask ];
				shift = d >> indexShift;

				while (shift-- >= 0)
					data [h0++] = d0;
			}
		} //end 64f0
		else if (compression == (short) 0x27F1) // 256c rle
		{
			LOOP_AA : while (h0 < length)
			{
				// A byte above 127 starts a run of (byte - 128) pixels in the colour of the next
				// byte. A smaller byte is itself a palette index for one pixel, so colours 128 to
				// 255 can only appear in runs.
				shift = src[ offset++ ] & 0xFF;
				if (shift > 127)
				{
					d0 = palette[ src[ offset++ ] & 0xFF];
					shift -= 128;
					while (shift-- > 0)
						data [h0++] = d0;
					continue LOOP_AA;
				}
				else
				{
					data [h0++] = palette[shift];
				}
			}
		}
		else if (compression == (short) 0x56F2) // 256c rle with literal runs
		{
			LOOP_BB : while (h0 < length)
			{
				// Here a byte above 127 is followed by (byte - 128) literal indexes, and a smaller
				// byte repeats the next index that many times.
				shift = src[ offset++ ] & 0xFF;
				if (shift > 127)
				{
					shift -= 128;
					while (shift-- > 0)
						data [h0++] = palette[ src[ offset++ ] & 0xFF];
					continue LOOP_BB;
				}
				d0 = palette[ src[ offset++ ] & 0xFF];
				while (shift-- > 0)
					data [h0++] = d0;
			}
		}
		else if (compression == (short) 0x1600) // 16c packed
		{
			while (h0 < length)
			{
				data [h0++] = palette[ (src[ offset ] >> 4) & 0x0F];
				data [h0++] = palette[src[ offset ] & 0x0F];
				offset++;
			}
		}
		else if (compression == (short) 0x0800) // 8c packed
		{
			// Eight 3-bit indexes are packed into three bytes, most significant bit first. Two of
			// them span a byte boundary. The masks cancel the sign extension of the byte shifts.
			// The early breaks stop before reading bytes past the last pixel.
			LOOP_AA : while (h0 < length)
			{
				d0 = palette[ (src[ offset ] >> 5) & 0x07];

				data [h0++] = d0;

				d0 = palette[ (src[ offset ] >> 2) & 0x07];
				data [h0++] = d0;

				if (!(h0 < length)) break LOOP_AA;
				shift = palette[ ((src[ offset ] << 1) & 0x06)
					|((src[ offset + 1 ] >> 7) & 0x01)];
				data [h0++] = shift;
				d0 = palette[ (src[ offset + 1 ] >> 4) & 0x07];
				data [h0++] = d0;

				d0 = palette[ (src[ offset + 1 ] >> 1) & 0x07];
				data [h0++] = d0;

				if (!(h0 < length)) break LOOP_AA;
				shift = palette[ ((src[ offset + 1 ] << 2) & 0x04)
					|((src[ offset + 2 ] >> 6) & 0x03)];
				data [h0++] = shift;
				d0 = palette[ (src[ offset + 2 ] >> 3) & 0x07];

				data [h0++] = d0;
				d0 = palette[ (src[ offset + 2 ]) & 0x07];
				data [h0++] = d0;

				offset += 3;

			}
		}
		else if (compression == (short) 0x0400) //4c packed
		{
			while (h0 < length)
			{
				d0 = palette[ (src[ offset ] >> 6) & 0x03];

				data [h0++] = d0;

				d0 = palette[ (src[ offset ] >> 4) & 0x03];
				data [h0++] = d0;

				d0 = palette[ (src[ offset ] >> 2) & 0x03];
				data [h0++] = d0;

				d0 = palette[ (src[ offset ]) & 0x03];
				data [h0++] = d0;

				offset ++;
			}
		}
		else if (compression == (short) 0x0200) //2c packed
		{
			while (h0 < length)
			{
				data [h0++] = palette[ (src[ offset ] >> 7) & 0x01];
				data [h0++] = palette[ (src[ offset ] >> 6) & 0x01];
				data [h0++] = palette[ (src[ offset ] >> 5) & 0x01];
				data [h0++] = palette[ (src[ offset ] >> 4) & 0x01];
				data [h0++] = palette[ (src[ offset ] >> 3) & 0x01];
				data [h0++] = palette[ (src[ offset ] >> 2) & 0x01];
				data [h0++] = palette[ (src[ offset ] >> 1) & 0x01];
				data [h0++] = palette[ (src[ offset ]) & 0x01];
				offset ++;
			}
		}
		else if (compression == (short) 0x5602) // 256c raw
		{
			while (h0 < length)
			{
				d0 = palette[ src[ offset++ ] & 0xFF];
				data [h0++] = d0;
			}
		}
		return data;
	}

	// ---------------------------------------------------------------------------

	/**
	 * Word-wrapping: Output line breaks for text (lineBreakChar aware).
	 * Final lines are stored by recording the ending character index and
	 * pixel width.
	 * Return value contains output buffer with number of lines and alternating
	 * [end index][pixel width] fields.
	 */
	public final short[] wrapText( byte[] buffer, int lineWidth )
	{
		String s =null;
		if (useCharset)
		{
			s = decodeUtf8( buffer );
		}
		int s_length = useCharset ? s.length() : buffer.length;
		short lineW = 0;
		short out = 1;
		short lastSpace = 0;
		short wordW = 0;
		boolean interrupt = false;
		for( int p = 0; p < s_length; p++ )
		{
			int l;
			if (useCharset)
			{
				l = s.charAt( p );
			}
			else
			{
				l = buffer[p] & 0xFF;
			}
			if (l == ' ') //spaces
			{
				lineW += (short) ((width[ 0 ] & 0xFF) + offsetX[ 0 ]);
				lastSpace = (short) p;
				wordW = 0;
				interrupt = true;

				// overflow: break the line at this space
				if (lineW > lineWidth)
				{
					interrupt = false;
					int r = lastSpace;
					int c;

					// trim the spaces of the previous word
					if (useCharset)
						c = s.charAt( r );
					else
						c = buffer[r] & 0xFF;

					while (r >= 0 && (c == ' '))
					{
						r--;
						lineW -= (short) ((width[ 0 ] & 0xFF) 
							+ offsetX[ 0 ]);
						if (r < 0)
							break;
						if (useCharset)
							c = s.charAt( r );
						else
							c = buffer[r] & 0xFF;
					}
					// skip the spaces that follow
					if (useCharset)
						c = s.charAt( lastSpace );
					else
						c = buffer[lastSpace] & 0xFF;

					while (lastSpace < s_length && (c == ' '))
					{
						lastSpace++;
						if (lastSpace >= s_length)
							break;
						if (useCharset)
							c = s.charAt( lastSpace );
						else
							c = buffer[lastSpace] & 0xFF;
					}
					p = --lastSpace;
					// p becomes one less than the first non-space, so the loop's p++ resumes the
					// next line there.
					lineBreaks[out++] = (short) (lastSpace + 1);
					lineBreaks[out++] = lineW;
					lineW = 0;
				} //overflow
			} //end of spaces
			else if (l == lineBreakChar)
			{
				// The break character's own index ends the line. It becomes the start of the next
				// line, where drawLines and layoutText step over it.
				lineBreaks[out++] = (short) p;
				lineBreaks[out++] = lineW;
				lineW = 0;
				wordW = 0;
				interrupt = false;
			}
			else
			{
				int g;
				if (l < 32)
				{
					// Code 1 is followed by a page byte and code 2 by a glyph index byte. Other
					// codes below 32 are skipped without width.
					if (l == 1)
					{
						p++;
						continue;
					}
					if (l != 2)
					{
						continue;
					}
					g = useCharset ? s.charAt( ++p ) : buffer[++p] & 0xFF;
				}
				else
				{
					// --- table lookup
					g = charIndexOf( l );
				}
				// Characters beyond the pieces of frame 0 fall back to piece 0.
				if ((g >= getPieceCount( 0 )))
					g = 0;
				if ((g >= 0))
				{
					int glyph;
					if ((glyph = charToGlyph[g] & 0xFF) >= glyphCount )
					{
						glyph = 0;
						g = 0;
					}

					int c;
					if( glyph == 0 )
					{
						c = (width[ 0 ] & 0xFF)
							+ offsetX[ 0 ];
					}
					else
					{
						// A character's advance is its glyph width plus its piece's x offset, plus
						// piece 0's x offset as the gap between characters.
						c = (width[glyph] & 0xFF)
							+offsetX[g]
							+ offsetX[ 0 ];
					}
					wordW += (short) c;
					if ((lineW += (short) c) > lineWidth && interrupt)
					{
						interrupt = false;
						int r = lastSpace;
						int ch;
						if (useCharset)
							ch = s.charAt( r );
						else
							ch = buffer[r] & 0xFF;
						while (r >= 0 && (ch == ' '))
						{
							r--;
							lineW -= (short) ((width[ 0 ] & 0xFF) 
								+ offsetX[ 0 ]);
							if (r < 0)
								break;
							if (useCharset)
								ch = s.charAt( r );
							else
								ch = buffer[r] & 0xFF;
						}
						lineBreaks[out++] = (short) (lastSpace + 1);
						// The word that overflowed moves to the next line, so its width is taken
						// off this line. The scan restarts just after the last space.
						lineBreaks[out++] = (short) (lineW - wordW);
						lineW = 0;
						p = lastSpace;
					}
				}
			}
		}
		// final line
		if (lineW != 0)
		{
			lineBreaks[out++] = (short) s_length;
			lineBreaks[out++] = lineW;
		}

		// store the length and return array
		lineBreaks[ 0 ] = (short) (out / 2);
		return lineBreaks;
	}

	/** Renders a set of previously-wrapped lines with optional alignment.
	 *  @param buffer source text bytes
	 *  @param lineBreaks wrap metadata from {@link #wrapText}
	 *  @param screenRefX horizontal reference position
	 *  @param screenRefY vertical reference position
	 *  @param startLine index of first line to render
	 *  @param count number of lines to render (negative = all)
	 *  @param ref combination of {@link #ALIGN_HCENTER},
	 *         {@link #ALIGN_VCENTER}, {@link #ALIGN_RIGHT}, {@link #ALIGN_BOTTOM} */
	public final void drawLines( byte[] buffer, short[] lineBreaks, int screenRefX,	int screenRefY, int startLine, int count, int ref )
	{
		int n;

		// clamp the number of lines to those available
		n = lineBreaks[ 0 ];
		if (count < 0 || count > n - startLine)
		{
			count = n - startLine;
		}

		n = (height[ 0 ] & 0xFF) + spacing;
		// Bottom and centre alignment move the whole block. Example: height 10, spacing 2, 3
		// lines, bottom: up 24.
		if ((ref & ALIGN_BOTTOM) != 0)
			screenRefY -= n * (count - 1);
		else if ((ref & ALIGN_VCENTER) != 0)
			screenRefY -= (n * (count - 1)) >> 1;

		savedPage = currentPage;

		String s = null;
		if (useCharset)
		{
			s = decodeUtf8( buffer );
		}

		// run through every line in this block
		int line = startLine;
		for( int i = 0; i < count; )
		{
			// A line starts where the previous one ended. Line k's width sits at index 2k + 2,
			// which is why alignment reads (line + 1) * 2.
			textStart = (line > 0) ? lineBreaks[ (line - 1) * 2 + 1 ] : 0;
			textEnd = lineBreaks[ line * 2 + 1 ];

			int c;
			if (useCharset)
				c = s.charAt( textStart );
			else
				c = buffer[textStart];
			if (c == lineBreakChar)
				textStart++;

			int p = screenRefX;
			int q = screenRefY + (i * n);

			if ((ref & (ALIGN_HCENTER | ALIGN_VCENTER | ALIGN_RIGHT | ALIGN_BOTTOM)) != 0)
			{
				if ((ref & ALIGN_RIGHT) != 0)
					p -= lineBreaks[ (line + 1) * 2 ];
				else if ((ref & ALIGN_HCENTER) != 0)
					p -= lineBreaks[ (line + 1) * 2 ] >> 1;
				if ((ref & ALIGN_BOTTOM) != 0)
					q -= height[ 0 ] & 0xFF;
				else if ((ref & ALIGN_VCENTER) != 0)
					q -= (height[ 0 ] & 0xFF) >> 1;
			}

			// With pageLocked false, layoutText does not restore the page, so a page change
			// carries into later lines. The saved page is restored once at the end.
			pageLocked = false;

			// Alignment was already applied per line here, so the text is laid out unaligned.
			layoutText( buffer, p, q, 0);
			i++;
			line++;
		} // for lines

		textStart = -1;
		textEnd = -1;
		currentPage = savedPage;
	}

	// ------------------------------------------------------------------

	/** Computes the pixel width and height of a body of text. Sets
	 *  results in {@link #maxLineWidth} and {@link #textHeight}. */
	final void measureText( byte[] buffer )
	{
		String s = null;
		if (useCharset)
		{
			s = decodeUtf8( buffer );
		}

		int c, w, g, p;
		maxLineWidth = 0;
		// The height starts at one line, and each break character adds spacing plus one line.
		textHeight = height[ 0 ] & 0xFF;
		p = 0;
		int startPos = (textStart >= 0) ? textStart :  0,
			endPos = (textEnd >= 0) ? textEnd : 
			(useCharset ? s.length() : buffer.length);

		for( c = startPos; c < endPos; c++ )
		{
			if (useCharset)
			{
				w = s.charAt( c );
			}
			else
			{
				w = buffer[c] & 0xFF;
			}
			if (w <= 32 || w == lineBreakChar)
				{
				if (w == (int) ' ')
				{
					p += (width[ 0 ] & 0xFF)
						+ offsetX[ 0 ];
					continue;
				} //basic spaces
				else if (w == lineBreakChar)
					// line-forcing
				{
					if (p > maxLineWidth)
						maxLineWidth = p;
					p = 0;
					textHeight += spacing + (height[ 0 ] & 0xFF);
					continue;
				}
				else if (w == 1)
					// page change
					{c++;continue;}
				else if (w == 2)
					// glyph given by index
					{g = useCharset ? s.charAt( ++c ) : buffer[ ++c ] & 0xFF;}
				else continue; //low
			}
			else
			{
				g = charIndexOf( w );
			}

			if (g >= 0)
			{
				if ((w = charToGlyph[ g ] & 0xFF) == 0)
				{
					p += (width[ 0 ] & 0xFF)
						+ offsetX[ 0 ];
				}
				else
				{
					p += (width[ w ] & 0xFF)
						+ offsetX[ g ]
						+ offsetX[ 0 ];
				}
			}

		}
		if (p > maxLineWidth)
			maxLineWidth = p;
		if (maxLineWidth > 0)
			maxLineWidth -= offsetX[ 0 ];
	}

	/** Alignment constants for text rendering. */
	public final static int
		ALIGN_HCENTER = 1,
		ALIGN_VCENTER = 2,
		ALIGN_RIGHT = 0x8,
		ALIGN_BOTTOM = 0x20;

	/** Renders a body of text at the given position. Supports alignment,
	 *  glyphs given by index, and page changes inside the text. */
	private void layoutText( byte[] byteString, int screenRefX, int screenRefY, int ref )
	{
		String s = null;
		if (useCharset)
		{
			s = decodeUtf8( byteString );
		}

		// restore the page afterwards unless a line block handles it
		boolean restorePage = pageLocked;
		pageLocked = true;
		int p = screenRefX;
		// Piece 0's y offset is taken off, so text is placed by its top rather than by the space
		// piece's offset.
		int l = screenRefY - offsetY[ 0 ];

		if ((ref & (ALIGN_HCENTER | ALIGN_VCENTER | ALIGN_RIGHT | ALIGN_BOTTOM)) != 0)
		{
			measureText( byteString );
			if ((ref & ALIGN_RIGHT) != 0) //right
				p -= maxLineWidth;
			else if ((ref & ALIGN_HCENTER) != 0) //midcenter
				p -= maxLineWidth >> 1;

			if ((ref & ALIGN_BOTTOM) != 0) //bottom
				l -= textHeight;
			else if ((ref & ALIGN_VCENTER) != 0) //midcenter
				l -= textHeight >> 1;
		}
		screenRefX = p;
		screenRefY = l;

		if (restorePage)
			savedPage = currentPage;

		int c, g, w, a;
		int startPos = (textStart >= 0) ? textStart : 0,
			endPos = (textEnd >= 0) ? textEnd : 
			(useCharset ? s.length() : byteString.length);

		for( c = startPos; c < endPos; c++ )
		{
			if (useCharset)
			{
				w = s.charAt( c );
			}
			else
			{
				w = byteString[c] & 0xFF;
			}
			if (w <= 32 || w == lineBreakChar)
			//[out of range] or line-forcing?
			{
				if (w == (int) ' ')
					{screenRefX += (width[ 0 ] & 0xFF) + offsetX[ 0 ]; continue;}
				else if (w == lineBreakChar)
				{
					screenRefX = p;
					screenRefY += spacing + (height[ 0 ] & 0xFF);
					continue;
				}
				else if (w == 1)
					// page change, 255 returns to the saved page
				{
					// 255 returns to the page in effect when the text began. Pages at or above
					// pageCount are ignored.
					if ((a = useCharset ? s.charAt( ++c ) : byteString[ ++c ] & 0xFF) == 255)
						currentPage = savedPage;
					else if (a < pageCount)
						currentPage = a;
					continue;
				}
				else if (w == 2) // glyph given by index
					{g = useCharset ? s.charAt( ++c ) : byteString[ ++c ] & 0xFF;}
				else continue;
			}
			else
			//within [range]
			{
				g = charIndexOf( w );
			}

			if (g >= 0)
			{
				a = charToGlyph[ g ] & 0xFF;
				// Frame 0 is the character table, so piece g draws the glyph with that piece's own
				// offsets.
				drawPiece( 0, g,
					screenRefX, screenRefY, 0);

				// advance to next posn
				if (a == 0)
				{
					screenRefX += (width[ 0 ] & 0xFF)
						+ offsetX[ 0 ];

				}
				else
				{
					screenRefX += (width[ a ] & 0xFF) 
						+offsetX[ g ] +
						offsetX[ 0 ];
				}
			}

		} // each letter

		if (restorePage)
			currentPage = savedPage;
	}
   
	private int charIndexOf(int c)
	{
		if (useCharset)
		{
			// A character missing from the charset gives -1 and is skipped by the callers.
			return charset.indexOf(c);
		}
		else
		{
			// Bytes reach 255 here, so charMap needs 256 entries.
			return (charMap[c] & 0xFF);
		}
	}

	/** Draws one piece of a frame: either a glyph or a nested frame, placed
	 *  relative to the reference position and transformed by the flags. */
	private void drawPiece( int frame,
													int piece,
													int screenRefX,
													int screenRefY,
													int flags )
	{
		int screenX, screenY;

		int index0 = frameOffset[ frame ] + piece;
		int spriteFlags = glyphFlags[ index0 ] & 0xFF;
		int glyphId0 = charToGlyph[ index0 ] & 0xFF;
		// The piece byte holds only the low 8 bits of the id; flag bits 0xC0 add two more, giving
		// ids up to 1023. Example: byte 0x05 with flags 0x40 gives 0x105 = 261.
		int glyphId = glyphId0 | ((spriteFlags & 0xC0) << 2);

		if ((flags & 4) != 0) // 0x4 swaps the axes
		{
			if ((spriteFlags & 0x10) != 0)
			{
				if ((flags & 1) != 0)
					screenY = screenRefY - offsetX[ index0 ];
				else
					screenY = screenRefY + offsetX[ index0 ];

				if ((flags & 2) != 0)
					screenX = screenRefX - offsetY[ index0 ];
				else
					screenX = screenRefX + offsetY[ index0 ];
			}
			else
			{
				if ((flags & 1) != 0)
					screenY = screenRefY 
						- (offsetX[ index0 ] + (width[ glyphId ] & 0xFF));
				else
					screenY = screenRefY + offsetX[ index0 ];

				if ((flags & 2) != 0)
					screenX = screenRefX 
						- (offsetY[ index0 ] + (height[ glyphId ] & 0xFF));
				else
					screenX = screenRefX + offsetY[ index0 ];
			}

		}
		else
		{
			if ((spriteFlags & 0x10) != 0)
			{
				if ((flags & 1) != 0)
					screenX = screenRefX - offsetX[ index0 ];
				else
					screenX = screenRefX + offsetX[ index0 ];

				if ((flags & 2) != 0)
					screenY = screenRefY - offsetY[ index0 ];
				else
					screenY = screenRefY + offsetY[ index0 ];
			}
			else
			{
				// A mirrored glyph is shifted back by its own width so it covers the mirrored span
				// of the unmirrored one. Example: offset 4, width 10, mirrored: x = ref - 14.
				if ((flags & 1) != 0)
					screenX = screenRefX - (offsetX[ index0 ] 
						+ (width[ glyphId ] & 0xFF));
				else
					screenX = screenRefX + offsetX[ index0 ];

				if ((flags & 2) != 0)
					screenY = screenRefY - (offsetY[ index0 ] 
						+ (height[ glyphId ] & 0xFF));
				else
					screenY = screenRefY + offsetY[ index0 ];
			}
		}

		// The piece's low four flag bits are XORed into the inherited flags, so a mirrored piece
		// inside a mirrored frame comes out unmirrored. Nested frames are placed by offset alone,
		// because their own pieces apply the flip themselves.
		if ((spriteFlags & 0x10) != 0)//nested frame
			drawSprite( glyphId, screenX, screenY,
				flags ^ (spriteFlags & 0x0F));
		else
			drawGlyph( glyphId, screenX, screenY,
				flags ^ (spriteFlags & 0x0F));
	}

	/** Marks the currently active page (palette) for subsequent rendering. */
	public final void setPage( int paletteIndex )
	{
		if (paletteIndex < pageCount)
			currentPage = paletteIndex;
	}

	// ---------------------------------------------------------------------------
	// STATIC METHODS

	public static void allocBuffer()
	{
		// The shared buffer holds 16384 pixels, so a glyph may cover at most 128x128 pixels or the
		// same area. It must be allocated before any glyph is decoded.
		rowBuffer = new int[ 128 * 128 ];
	}

	public static void freeBuffer()
	{
		rowBuffer = null;
	}

	private static String decodeUtf8( byte[] byteArray )
	{
		try
		{
			return new String(byteArray, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Without UTF-8 support the text becomes empty.
			return "";
		}
	}

}
