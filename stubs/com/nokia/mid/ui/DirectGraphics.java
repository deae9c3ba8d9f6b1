package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only the members
 * MPL2.SpriteSheet calls. DirectUtils.getDirectGraphics returns the working implementation.
 */
public interface DirectGraphics
{
	int TYPE_INT_8888_ARGB = 8888;

	/**
	 * Draws width x height ARGB pixels at x, y; manipulation is a counter-clockwise rotation
	 * (0, 90, 180 or 270) plus the flip bits 0x2000 (horizontal) and 0x4000 (vertical), which
	 * apply after the rotation.
	 */
	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	/** Sets the colour of the following primitives; the alpha byte is dropped. */
	void setARGBColor(int argbColor);
}
