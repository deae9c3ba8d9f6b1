package ASP4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import MPL2.SpriteSheet;

/**
 * A sheet of the sprite family (MPL2.SpriteSheet reads, prepares and paints it): modules, frames of
 * module parts and animations of frames, drawn in the colours of palette. As a font, glyphIndex maps
 * a character code to its glyph module and metrics holds the letter spacing (0), the line height
 * (1) and the width of a space (3).
 */
final class Sprite extends SpriteSheet {
    /** When not -1, the only characters drawString draws are those from rangeStart to rangeEnd. */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /** Width of the last text drawn or measured. */
    static int lastWidth;

    int palette;
    short[] glyphIndex;
    short[] metrics;
    /** For buildSprite: part counts, first parts, parts (module, x, y, flags) and module sizes of the frames, as bytes. */
    byte[] frameModuleCounts;
    short[] frameModuleOffsets;
    byte[] frameModules;
    byte[] moduleWidths;
    byte[] moduleHeights;

    /** Reads a sheet at pos of data; first and last are the modules its callers will prepare. */
    final void load(byte[] data, int pos, int first, int last) {
        load(data, pos);
        frameModuleOffsets = partStarts;
        frameModuleCounts = new byte[partCounts.length];
        for (int i = 0; i < partCounts.length; i++)
            frameModuleCounts[i] = (byte) partCounts[i];
        frameModules = new byte[partData.length];
        for (int i = 0; i < partData.length; i++)
            frameModules[i] = (byte) partData[i];
        moduleWidths = new byte[frameCount];
        moduleHeights = new byte[frameCount];
        for (int i = 0; i < frameCount; i++) {
            moduleWidths[i] = (byte) frameWidths[i];
            moduleHeights[i] = (byte) frameHeights[i];
        }
    }

    /** Module m in palette into pixelBuffer, one row of its width after another. */
    final void decodeModule(int m, int flags) {
        prepare(palette, m, m, -1);
        int w = frameWidths[m], h = frameHeights[m];
        images[palette][m].getRGB(pixelBuffer, 0, w, 0, 0, w, h);
    }

    /** Shows image as module 0 in the current palette. */
    final void setImage(Image image) {
        if (images == null)
            images = new Image[paletteCount][];
        if (images[palette] == null)
            images[palette] = new Image[frameCount];
        images[palette][0] = image;
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        activePalette = palette;
        paintSequence(g, frame, x, y, flags);
    }

    final void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        activePalette = palette;
        paintFrame(g, anim, i, x, y, flags);
    }

    /** Frame shown at step i of animation anim. */
    final int frameOf(int anim, int i) {
        return frameRecords[(frameStarts[anim] + i) * 5] & 255;
    }

    final int partCount(int frame) {
        return partCounts[frame];
    }

    /** Module of part i of a frame. */
    final int partOf(int frame, int i) {
        return partData[(partStarts[frame] + i) << 2];
    }

    private int glyph(char c) {
        return c < glyphIndex.length ? glyphIndex[c] : 0;
    }

    /** Sets lastWidth to the width of s from start to end (end excluded) on one line. */
    final void measure(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            w += c == ' ' ? metrics[3] : (frameWidths[glyph(c)] & 0xffff) + metrics[0];
        }
        lastWidth = w;
    }

    /** One line of text at x, y by a Graphics anchor; bold draws each glyph twice, a pixel apart. */
    final void drawString(Graphics g, String s, int x, int y, int anchor, boolean bold) {
        int start = 0, end = s.length();
        if (rangeStart != -1) {
            start = rangeStart;
            end = rangeEnd;
        }
        measure(s, start, end);
        if ((anchor & Graphics.HCENTER) != 0)
            x -= lastWidth >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= lastWidth;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= metrics[1] >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= metrics[1];
        activePalette = palette;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                x += metrics[3];
                continue;
            }
            int m = glyph(c);
            // MicroEmulator's drawRGB does not clip: a glyph not wholly inside the clip is left out.
            if (x >= g.getClipX() && x + (frameWidths[m] & 0xffff) + 1 <= g.getClipX() + g.getClipWidth()
                    && y >= g.getClipY() && y + (frameHeights[m] & 0xffff) <= g.getClipY() + g.getClipHeight()) {
                drawPart(g, m, x, y, 0);
                if (bold)
                    drawPart(g, m, x + 1, y, 0);
            }
            x += (frameWidths[m] & 0xffff) + metrics[0];
        }
    }

    /** Lines split at '\n', each placed by anchor, the block centred on y for VCENTER; returns its height. */
    final int drawText(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n')
                lines++;
        int height = lines * metrics[1];
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        anchor &= Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER;
        int from = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                drawString(g, s.substring(from, i), x, y, anchor | Graphics.TOP, false);
                y += metrics[1];
                from = i + 1;
            }
        }
        return height;
    }
}
