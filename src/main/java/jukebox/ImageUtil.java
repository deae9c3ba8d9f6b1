/*
 * Helpers for MIDP drawing and byte handling: PNG palette swapping with a recomputed chunk
 * checksum, alpha and magenta keying of images, two-colour gradients, anchored image drawing, and
 * small parsing helpers. The methods are stateless and independent, except that drawImageAligned
 * calls applyAlpha for any alpha between 1 and 254.
 */
package jukebox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
  // create an image, but use a new palette. png only
  public static Image createImageWithPalette( byte[] data, int offset, int size, int[] palette ) {
    if( palette != null ) {
      int p = 0;
      // Scans for the palette chunk's four-byte type tag, stopping at the first match; p keeps
      // that tag's position, and the caller's data array is patched in place from there.
      for( int i = offset; p == 0 && i < offset + size; i++ ) {
        if( (data[i] & 0xFF) == 0x50 && (data[i + 1] & 0xFF) == 0x4C &&
            (data[i + 2] & 0xFF) == 0x54 && (data[i + 3] & 0xFF) == 0x45 ) {
          p = i;
        }
      }

      // The chunk length is the 32-bit big-endian value in the four bytes before the tag; for
      // example 00 00 00 30 gives 48 bytes, or 16 RGB entries.
      int l = ((data[p-4] << 24) & -0x1000000) + ((data[p-3] << 16) & 0xff0000) + ((data[p-2] << 8) & 0xff00) + ((data[p-1] << 0) & 0xff);

      // Only as many colours as both the chunk and the palette hold are replaced, so a short
      // palette leaves the remaining entries unchanged.
      for( int i = 0; i < (l / 3) && i < palette.length; i++ ) {
        data[p+4 + i * 3] = (byte)((palette[i] & 0xff0000) >> 0x10);
        data[p+4 + i * 3 + 1] = (byte)((palette[i] & 0xff00) >> 0x8);
        data[p+4 + i * 3 + 2] = (byte)(palette[i] & 0xff);
      }

      // PNG's CRC-32 covers the chunk type and data but not the length, hence the l + 4 bytes
      // copied from the tag onward.
      byte[] b = new byte[l + 4];
      System.arraycopy( data, p, b, 0, l + 4 );

      long[] crc_table = new long[ 256 ];
      for( int i = 0; i < 256; i++ ) {
        long tmp = i;
        for( int j = 0; j < 8; j++ )  {
          if( (tmp & 1L) == 1L )
            tmp = 0xEDB88320L ^ (tmp >> 1);
          else
            tmp = (tmp >> 1);
        }
        crc_table[ i ] = tmp;
      }

      long crc_ = 0xFFFFFFFFL;
      for( int i = 0; i < b.length; i++ )
        crc_ = (crc_table[ ((int)(crc_ ^ b[i])) & 0x000000FF ] ^ (crc_ >> 8));

      crc_ = crc_ ^ 0xFFFFFFFFL;
      // The new checksum is written big-endian right after the chunk data, replacing the old one.
      data[p+4 + l] = (byte)((crc_ & 0xFF000000) >> 0x18);
      data[p+4 + l + 1] = (byte)((crc_ & 0xFF0000) >> 0x10);
      data[p+4 + l + 2] = (byte)((crc_ & 0xFF00) >> 0x8);
      data[p+4 + l + 3] = (byte)((crc_ & 0xFF) >> 0);

      System.gc();
    }

    return Image.createImage( data, offset, size );
  }

  // apply image alpha transparency
  public static Image applyAlpha( Image i, int a ) {
    int w = i.getWidth(), h = i.getHeight();
    // The low 24 bits are set so ca is a full-white colour with the requested alpha, for example
    // 0x80FFFFFF for a = 128.
    int ca = (a & 0xFF) << 24;
    ca |= 0x00FFFFFF;

    int[] rgb = new int[ w * h ];
    i.getRGB( rgb, 0, w, 0, 0, w, h );

    for( int p = 0; p < rgb.length; p++ ) {
      // Pixels that are already fully transparent keep their value.
      if( rgb[p] >> 24 == 0 )
        continue;

      // magenta becomes fully transparent
      if( (rgb[p] & 0x00FFFFFF) == 0x00FF00FF )
        rgb[p] = 0x00FF00FF;
      else
        rgb[p] = (rgb[p] & 0x00FFFFFF) | (ca & 0xFF000000);
    }

    return Image.createRGBImage( rgb, w, h, true );
  }

  // draw color gradient (h = 0, v = 1)
  public static void drawGradient( Graphics g, int x, int y, int w, int h, int c1, int c2, int dir ) {
    // Channels are held as 16.16 fixed point, so the per-line step keeps its fraction instead of
    // rounding to zero on long spans.
    int r1 = (c1 >> 16 & 0xff) << 16;
    int g1 = (c1 >>  8 & 0xff) << 16;
    int b1 = (c1 >>  0 & 0xff) << 16;
    int r2 = (c2 >> 16 & 0xff) << 16;
    int g2 = (c2 >>  8 & 0xff) << 16;
    int b2 = (c2 >>  0 & 0xff) << 16;

    int l = h; 
    if( dir == 0 || dir == 2 )
      l = w;

    // Directions 2 and 3 draw from both edges toward the middle, so they need only half as many
    // steps, each twice as large.
    int m = 1;
    if( dir == 2 || dir == 3 )
      m = 2;

    // For red going from 0 to 255 over l = 100 with m = 1, si = (255 << 16) / 100 = 167116, and at
    // i = 100 the integer part is 16711600 >> 16 = 255.
    int si = (r2 - r1) * m / l;
    int sg = (g2 - g1) * m / l;
    int sb = (b2 - b1) * m / l;

    int oc = g.getColor();

    for( int i = 0; i <= l / m; i++ ) {
      // Each channel's integer part is in bits 16 to 23, so red is masked in place, green is
      // shifted down by 8 and blue by 16.
      g.setColor( ((r1 + si * i) >> 0  & 0xff0000) + 
                  ((g1 + sg * i) >> 8  & 0x00ff00) +
                  ((b1 + sb * i) >> 16 & 0x0000ff) );

      if( dir == 1 || dir == 3 )
        g.drawLine( x, y + i, x + w, y + i );
      if( dir == 3 )
        g.drawLine( x, y + h - i, x + w, y + h - i );
      if( dir == 0 || dir == 2 )
        g.drawLine( x + i, y, x + i, y + h );
      if( dir == 2 )
        g.drawLine( x + w - i, y, x + w - i, y + h );
    }

    // The caller's colour is restored so the gradient leaves no state on the Graphics object.
    g.setColor( oc );
  }
  
  // draw an aligned image
  public static void drawImageAligned( Graphics g, Image i, int x, int y, int anchor, int trans, int alpha ) {
    try {
      if( i == null || alpha == 0 )
        return;

      // Centre takes precedence over right or bottom when both bits are set; the position is
      // shifted so the image can then be drawn at its top-left corner.
      if( (anchor & Graphics.HCENTER) != 0 )
        x -= i.getWidth() >> 1;
      else if( (anchor & Graphics.RIGHT) != 0 )
        x -= i.getWidth();

      if( (anchor & Graphics.VCENTER) != 0 )
        y -= i.getHeight() >> 1;
      else if( (anchor & Graphics.BOTTOM) != 0 )
        y -= i.getHeight();

      if( alpha < 255 )
        i = applyAlpha( i, alpha );

      // An anchor of 0 is treated by MIDP as top-left, which matches the manual adjustment above;
      // any exception while drawing is discarded.
      g.drawRegion( i, 0, 0, i.getWidth(), i.getHeight(), trans, x, y, 0 );      
    } catch( Exception e ) {
    }
  }

  // positive mod
  public static int positiveMod( int x, int n ) {
    // Java's % keeps the dividend's sign, so for example -3 % 5 gives -3, which becomes 2.
    if( (x %= n) < 0 )
      return x + n;
    return x;
  }

  // the byte at the highest index is the most significant one
  public static int readUnsignedBigEndian( byte[] data, int index, int size ) {
    int value = 0;

    // Reading starts at the last byte, so with data[1] = 0x34, data[2] = 0x12 and size 2 at index
    // 1, the result is 0x1234.
    index += size - 1;
    for( int i = 0; i < size; i++ ) {
      value <<= 8;
      value += (data[index--] & 0xFF);
    }

    return value;
  }

  /**
   * Returns 0 for null or for any text that Integer.parseInt rejects.
   */
  public static int parseIntOrZero( String a ) {
    int x = 0;

    try {
      if( a != null )
        x = Integer.parseInt(a);
    } catch (Exception e) { }

    return x;
  }
  
  /**
   * Zero counts as positive and returns 1.
   */
  public static int sign( int a ) {
    if (a < 0)
      return -1;
    else
      return 1;
  }
  
  /**
   * With all false only the first occurrence is replaced; if there is no match, text is returned
   * unchanged.
   */
  public static String replaceAll( String text, String what, String with, boolean all ) {
    int where = text.indexOf( what );
    String output = null;

    while( where != -1 ) {
      // The search resumes after the inserted replacement, so text it contains is not searched
      // again.
      text = (output = text.substring( 0, where ) + with + text.substring( where + what.length() ));
      if( !all )
        return output;

      where = text.indexOf( what, where + with.length() );
    }

    return text;
  }

  public static byte[] toUtf8Bytes( String a ) {
    try {
      return a.getBytes( "UTF-8" );
    } catch (Exception e) {
      // A failed encoding yields null rather than an exception.
      return null;
    }
  }
}
