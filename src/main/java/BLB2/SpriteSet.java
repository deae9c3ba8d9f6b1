package BLB2;

import javax.microedition.lcdui.Graphics;

import MPL2.SpriteSheet;

/**
 * BLB2's sprite sets and fonts: the family's sheet (MPL2.SpriteSheet: modules, frames of parts,
 * animations of frame records, palettes) under the names BLB2 calls, plus the bitmap font on top
 * of it. A font's glyph for byte b is module b - 32; bytes below 32 are not drawn, byte 10 breaks
 * the line. Text is drawn to the shared graphics set by setGraphics or by the last line drawn to
 * a given Graphics.
 */
final class SpriteSet extends SpriteSheet
{
	/** Target of the calls that take no Graphics. */
	static Graphics graphics;

	/** Entry 14 of /d1, kept for the sets loaded after it. */
	static byte[] sharedData;
	static int[] sharedTable;
	static byte[] sharedBuffer;

	/** Width and height of the text measured last. */
	static int textWidth;
	static int lineHeight;

	/** -1 draws text one pixel tighter per glyph. */
	static int textStyle;
	static int textMode;
	static int drawOffset;
	/** textWidth under the name the help pages read (their arrows sit either side of the page counter). */
	static int tileSize;

	/**
	 * Line layouts: [0] the line count, then for line k [2k + 1] its end offset and [2k + 2] its
	 * width. lineCount and lastLayout hold the layout made last.
	 */
	static short[] lineBreaks;
	static short[] lineWidths;
	static short[] lineCount;
	static short[] lastLayout;

	int spacing;
	int lineSpacing;
	int lineGap;
	int variant;
	byte colorIndex;
	byte lastFont;
	boolean holdLast;

	static void loadAll()
	{
		SpriteSheet.pixelBuffer = new int[32768];
		SpriteSheet.initCrcTable();
	}

	static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	static Graphics getGraphics()
	{
		return graphics;
	}

	static void setImage(Graphics g)
	{
		graphics = g;
	}

	static void render(Graphics g)
	{
		graphics = g;
	}

	static void paintAll(Graphics g)
	{
		graphics = g;
	}

	static void prepare(Graphics g)
	{
		graphics = g;
	}

	static void resetClip(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
	}

	// ------------------------------------------------------------------ frames and animations

	/** Prepares palette pal for modules start..end (-1: the last). */
	void setFrame(int pal, int start, int end, int layerPal)
	{
		prepare(pal, start, end, layerPal);
	}

	/** Prepares every module in the current palette. */
	void init()
	{
		prepare(activePalette, 0, -1, -1);
	}

	void setMode(int pal, int start, int end)
	{
		prepare(pal, start, end, -1);
	}

	void dispose()
	{
		release();
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		paintSequence(g, frame, x, y, flags);
	}

	void drawFrame(Graphics g, int anim, int frameIndex, int x, int y, int flags)
	{
		paintFrame(g, anim, frameIndex, x, y, flags);
	}

	void drawFrame(int frame, int x, int y, int flags)
	{
		paintSequence(graphics, frame, x, y, flags);
	}

	void draw(Graphics g, int frame, int x, int y, int flags)
	{
		paintSequence(g, frame, x, y, flags);
	}

	void drawSprite(Graphics g, int frame, int x, int y, int flags)
	{
		paintSequence(g, frame, x, y, flags);
	}

	void drawCell(int frame, int x, int y, int flags)
	{
		paintSequence(graphics, frame, x, y, flags);
	}

	void show(int frame, int x, int y, int flags)
	{
		paintSequence(graphics, frame, x, y, flags);
	}

	void drawToBuffer(int frame, int x, int y, int flags)
	{
		paintSequence(graphics, frame, x, y, flags);
	}

	/** Draws the first frame of an animation. */
	void drawAnim(Graphics g, int anim, int x, int y, int flags)
	{
		paintFrame(g, anim, 0, x, y, flags);
	}

	int frameCount(int anim)
	{
		return getAnimFrameCount(anim);
	}

	/** Ticks of frame frameIndex of the animation (byte 1 of its record). */
	int frameDuration(int anim, int frameIndex)
	{
		return getAnimFrameTicks(anim, frameIndex);
	}

	int frameWidth(int frame)
	{
		return getBoundsWidth(frame);
	}

	int frameHeight(int frame)
	{
		return getBoundsHeight(frame);
	}

	void getBounds(int[] rect, int frame, int x, int y, int flags)
	{
		computeBounds(rect, frame, x, y, flags, 0, 0);
	}

	/** Corner 0 (top left) or 1 (bottom right) of the animation frame's bounds, in rect[0..1]. */
	void getFrameRect(int[] rect, int anim, int frameIndex, int corner, int flags, int x, int y)
	{
		fillPartBounds(rect, anim, frameIndex, 0, 0, flags, 0, 0);
		rect[0] = rect[corner << 1];
		rect[1] = rect[(corner << 1) + 1];
	}

	// ------------------------------------------------------------------ palettes

	void setPalette(int pal)
	{
		setActivePalette(pal);
	}

	void loadPalette(int pal)
	{
		prepare(pal, 0, -1, -1);
	}

	void setVariant(int pal)
	{
		variant = pal;
		setActivePalette(pal);
	}

	void setEffect(int pal)
	{
		setActivePalette(pal);
	}

	void setColorIndex(int pal)
	{
		colorIndex = (byte) pal;
		setActivePalette(pal);
	}

	void setFrame(int pal)
	{
		setActivePalette(pal);
	}

	void setFrameIndex(int pal)
	{
		setActivePalette(pal);
	}

	void selectFont(int pal)
	{
		lastFont = (byte) pal;
		setActivePalette(pal);
	}

	void setFont(int pal)
	{
		lastFont = (byte) pal;
		setActivePalette(pal);
	}

	void setFontStyle(int style)
	{
		textStyle = style;
	}

	// ------------------------------------------------------------------ text

	/** Pixels between lines; spacing, lineSpacing and lineGap are its names in Game. */
	void setSpacing(int px)
	{
		spacing = lineSpacing = lineGap = px;
	}

	int getSpacing()
	{
		return spacing;
	}

	void setLineSpacing(int px)
	{
		setSpacing(px);
	}

	void setLineGap(int px)
	{
		setSpacing(px);
	}

	void setTextMode(int mode)
	{
		textMode = mode;
	}

	void reset()
	{
		textMode = 0;
	}

	void clear()
	{
		lastLayout = null;
	}

	void finishLayout()
	{
		textMode = 0;
	}

	int getLineHeight()
	{
		return frameCount > 0 ? frameHeights[0] & 65535 : 0;
	}

	int getHeight()
	{
		return getLineHeight();
	}

	private int glyph(int b)
	{
		b = (b & 255) - 32;
		return b >= 0 && b < frameCount ? b : -1;
	}

	private int advance(int b)
	{
		int m = glyph(b);
		return (m < 0 ? 0 : frameWidths[m] & 65535) + (textStyle == -1 ? -1 : 0);
	}

	/** Width of bytes start..end-1 of the text. */
	int textWidth(byte[] text, int start, int end)
	{
		int w = 0;
		for (int i = start; i < end; i++)
		{
			if ((text[i] & 255) >= 32)
			{
				w += advance(text[i]);
			}
		}
		return w;
	}

	/** Sets textWidth and lineHeight for one line of text. */
	void measureText(byte[] text)
	{
		textWidth = tileSize = textWidth(text, 0, text.length);
		lineHeight = getLineHeight();
	}

	void loadText(byte[] text)
	{
		measureText(text);
	}

	int stringWidth(String s)
	{
		try
		{
			byte[] b = s.getBytes("UTF-8");
			return textWidth(b, 0, b.length);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** Breaks the text into lines of at most width pixels, at spaces where it can. */
	short[] wrapText(byte[] text, int width)
	{
		short[] lines = new short[text.length * 2 + 3];
		int count = 0, start = 0, w = 0, lastSpace = -1;
		for (int i = 0; i < text.length; i++)
		{
			int b = text[i] & 255;
			if (b == 10)
			{
				count = addLine(lines, count, text, start, i);
				start = i + 1;
				w = 0;
				lastSpace = -1;
				continue;
			}
			if (b < 32)
			{
				continue;
			}
			if (b == 32)
			{
				lastSpace = i;
			}
			w += advance(b);
			if (w > width && i > start)
			{
				int end = lastSpace > start ? lastSpace : i;
				count = addLine(lines, count, text, start, end);
				start = end == lastSpace ? end + 1 : end;
				w = textWidth(text, start, i + 1);
				lastSpace = -1;
			}
		}
		count = addLine(lines, count, text, start, text.length);
		lines[0] = (short) count;
		lastLayout = lineCount = lines;
		return lines;
	}

	private int addLine(short[] lines, int count, byte[] text, int start, int end)
	{
		lines[2 * count + 1] = (short) end;
		lines[2 * count + 2] = (short) textWidth(text, start, end);
		return count + 1;
	}

	short[] layoutText(byte[] text, int width)
	{
		return wrapText(text, width);
	}

	short[] breakLines(byte[] text, int width)
	{
		return wrapText(text, width);
	}

	short[] wrapLines(byte[] text, int width)
	{
		return wrapText(text, width);
	}

	short[] decodeTile(byte[] text, int width)
	{
		return wrapText(text, width);
	}

	private void drawRun(Graphics g, byte[] text, int start, int end, int x, int y)
	{
		for (int i = start; i < end; i++)
		{
			int m = glyph(text[i]);
			if (m >= 0)
			{
				drawPart(g, m, x, y, 0);
			}
			if ((text[i] & 255) >= 32)
			{
				x += advance(text[i]);
			}
		}
	}

	/**
	 * Draws lines first..first+count-1 of a layout (count -1: to the last), anchored at x, y like
	 * Graphics.drawString, and no more than limit bytes of the text.
	 */
	private void drawLayout(Graphics g, byte[] text, short[] lines, int x, int y, int first, int count, int anchor, int step, int limit)
	{
		if (count < 0 || first + count > lines[0])
		{
			count = lines[0] - first;
		}
		int h = getLineHeight();
		if (step < 0)
		{
			step = h + spacing;
		}
		int total = count * step - (step - h);
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= total >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= total;
		}
		for (int k = first; k < first + count; k++)
		{
			int start = k == 0 ? 0 : lines[2 * k - 1];
			if (start < text.length && (text[start] == 10 || text[start] == 32) && k > 0)
			{
				start++;
			}
			int end = Math.min(lines[2 * k + 1], limit);
			int w = lines[2 * k + 2];
			int lx = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
			drawRun(g, text, start, end, lx, y + (k - first) * step);
		}
	}

	void drawWrapped(Graphics g, byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(g, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	void drawLines(Graphics g, byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(g, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	void drawLines(byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(graphics, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	void paintLines(Graphics g, byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(g, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	void drawTextAt(Graphics g, byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(g, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	void drawText(Graphics g, byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(g, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	void drawWrapped(byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(graphics, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	void drawText(byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(graphics, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	void drawPacked(byte[] text, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawLayout(graphics, text, lines, x, y, first, count, anchor, -1, text.length);
	}

	/** Draws count lines from line first, one every step pixels, showing at most limit bytes. */
	void drawTextRange(byte[] text, short[] lines, int x, int y, int first, int count, int step, int limit)
	{
		drawLayout(graphics, text, lines, x, y, first, count, Graphics.LEFT | Graphics.TOP, step, limit);
	}

	/**
	 * Draws one line of text anchored at x, y to g, which becomes the target of the calls that take
	 * no Graphics (as jukebox.Sprite's drawText).
	 */
	void drawText(Graphics g, byte[] text, int x, int y, int anchor)
	{
		graphics = g;
		textWidth = tileSize = textWidth(text, 0, text.length);
		int h = getLineHeight();
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= textWidth >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= textWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= h >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		drawRun(g, text, 0, text.length, x + drawOffset, y);
	}

	void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		drawText(g, bytes(s), x, y, anchor);
	}

	void drawText(byte[] text, int x, int y, int anchor)
	{
		drawText(graphics, text, x, y, anchor);
	}

	void drawText(String s, int x, int y, int anchor)
	{
		drawText(graphics, bytes(s), x, y, anchor);
	}

	void drawBytes(byte[] text, int x, int y, int anchor)
	{
		drawText(graphics, text, x, y, anchor);
	}

	void drawTextBuffered(byte[] text, int x, int y, int anchor)
	{
		drawText(graphics, text, x, y, anchor);
	}

	void drawTextData(Graphics g, byte[] text, int x, int y, int anchor)
	{
		drawText(g, text, x, y, anchor);
	}

	void drawString(byte[] text, int x, int y, int anchor)
	{
		drawText(graphics, text, x, y, anchor);
	}

	void drawString(Graphics g, byte[] text, int x, int y, int anchor)
	{
		drawText(g, text, x, y, anchor);
	}

	void drawString(String s, int x, int y, int anchor)
	{
		drawText(graphics, bytes(s), x, y, anchor);
	}

	void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		drawText(g, bytes(s), x, y, anchor);
	}

	private static byte[] bytes(String s)
	{
		try
		{
			return s.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			return new byte[0];
		}
	}
}
