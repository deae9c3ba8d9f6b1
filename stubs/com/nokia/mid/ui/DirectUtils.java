package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves it): getDirectGraphics wraps a
 * Graphics and draws the pixels through Graphics.drawRGB.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int turns = (manipulation & 0x1FFF) / 90 & 3;
				boolean flipX = (manipulation & 0x2000) != 0, flipY = (manipulation & 0x4000) != 0;
				int w = (turns & 1) != 0 ? height : width, h = (turns & 1) != 0 ? width : height;
				int[] out = new int[w * h];
				for (int sy = 0; sy < height; ++sy)
				{
					for (int sx = 0; sx < width; ++sx)
					{
						// Turn counter-clockwise a quarter at a time, then flip.
						int dx = sx, dy = sy, cw = width, ch = height;
						for (int t = 0; t < turns; ++t)
						{
							int ty = cw - 1 - dx;
							dx = dy;
							dy = ty;
							int tw = cw;
							cw = ch;
							ch = tw;
						}
						if (flipX) dx = w - 1 - dx;
						if (flipY) dy = h - 1 - dy;
						out[dy * w + dx] = pixels[offset + sy * scanlength + sx];
					}
				}
				g.drawRGB(out, 0, w, x, y, w, h, transparency);
			}

			public void setARGBColor(int argbColor)
			{
				g.setColor(argbColor & 0xFFFFFF);
			}
		};
	}
}
