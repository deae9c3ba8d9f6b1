/*
 * Lazily loads entries from six packed resource archives and caches them as decoded objects,
 * keeping a per-entry state that drives loading and unloading. Each archive starts with a 2-byte
 * entry count and 4-byte offsets, both little-endian; entry i spans offsets[i] to offsets[i+1]. In
 * refs, 0 means not loaded, a positive value is a reference count for a loaded object, -1 means
 * scheduled to load and -2 means scheduled to unload, while pending counts the scheduled entries.
 * init must run first; get loads a requested entry at once, and trimCache works through other
 * scheduled entries. Only one archive's header and data are held at a time, in currentFile,
 * offsets and raw.
 */
package jukebox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
  /**
   * Order sets the type numbers used by refs and cached; type 1 is the string tables, one per
   * language.
   */
  static final String[] files={"/s","/l","/i","/f","/spr","/fm"};

  static String currentFile;
  /**
   * fileCount is the number of offsets in the current archive, so it holds fileCount - 1 entries.
   */
  static int fileCount,languageCount,currentLanguage;	
  static int[] offsets;
  static byte[][] raw;

  static int pending;
  static int[][] refs;
  static Object[][] cached;

  static class StringTable { public String[] strings; }
  static class FontData { public int lineHeight; public byte[] data; public int[][] glyphs; }

  /**
   * With store set, all entry bytes are read into raw; otherwise only the header is read, and get
   * reopens the file for each entry.
   */
  private static boolean read( String file, boolean store ) {
    clean();
    
    currentFile = file;

    try {
      System.gc();

      // The path begins with a slash, so it is resolved from the root of the application's
      // resources rather than a package.
      InputStream fs = "a".getClass().getResourceAsStream( file );
      System.gc();

      fileCount = (fs.read() & 0xFF);
      fileCount += ((fs.read() & 0xFF) << 8);

      offsets = new int[fileCount];

      for( int i = 0; i < fileCount; i++ ) {
        offsets[i] = (fs.read() & 0xFF);
        offsets[i] += ((fs.read() & 0xFF) << 8);
        offsets[i] += ((fs.read() & 0xFF) << 16);
        offsets[i] += ((fs.read() & 0xFF) << 24);
      }

      if( store ) {
        raw = new byte[fileCount][];
        // Entries are read one after another, so their data must lie contiguously in offset order
        // right after the header; empty entries leave a null slot.
        for( int i = 0; i < fileCount - 1; i++ ) {
          int s = offsets[i + 1] - offsets[i];
          if( s > 0 ) {
            raw[i] = new byte[s];
            readAll( fs, raw[i] );
          }
        }
      }

      fs.close();
      System.gc();

      return true;
    } catch( Exception e ) {
      return false;
    }
  }

  private static void clean() {
    currentFile = null;
    offsets = null;
    raw = null;
    fileCount = 0;

    System.gc();
  }

  /**
   * With cache true, a copy of the stored bytes is returned; otherwise the shared array in raw is
   * returned.
   */
  private static byte[] get( int index, boolean cache ) {
    if( index < 0 || index >= fileCount - 1 )
      return null;

    int size = offsets[index + 1] - offsets[index];
    if( size == 0 )
      return null;

    if( raw != null ) {
      if( cache ) {
        byte[] b = new byte[size];
        System.arraycopy( raw[index], 0, b, 0, size );
        return b;
      }

      return raw[index];
    }

    InputStream fs;
    byte[] value = null;
    try {
      (fs = "a".getClass().getResourceAsStream( currentFile )).skip( 2 + 4 * fileCount + offsets[index] );
      value = new byte[size];
      readAll( fs, value );
      fs.close();
    } catch( Exception e ) { }

    System.gc();

    return value;
  }

  // One read may return fewer bytes than asked; this reads until b is full or the stream ends.
  private static void readAll( InputStream fs, byte[] b ) throws IOException {
    int n = 0;
    while( n < b.length ) {
      int r = fs.read( b, n, b.length - n );
      if( r < 0 )
        break;
      n += r;
    }
  }

  public static int setLanguage( int index ) {
    // Out-of-range indices are ignored; the current language is returned either way.
    if( index >= 0 && index < languageCount )
      currentLanguage = index;

    return currentLanguage;
  }

  public static void init() throws Exception {
    // Calling init again has no effect until release clears refs.
    if( refs != null )
      return;

    currentLanguage = 0;
    pending = 0;

    refs = new int[files.length][];
    cached = new Object[files.length][];

    // just in case
    if( files == null || files.length != 6 )
      throw new Exception( "HAX DETECTED >:D" );

    for( int i = 0; i < files.length; i++ ) {
      if( read( files[i], false ) ) {
        // Archives that fail to read leave their refs and cached rows null.
        int s = fileCount - 1;

        refs[i] = new int[s];
        cached[i] = new Object[s];

        // Type 1 holds one string table per language, so its entry count is the language count.
        if( i == 1 )
          languageCount = s;
      }
    }
  }

  public static void release() {
    clean();

    refs = null;
    cached = null;
  }

  private static boolean validate( int type, int index ) {
    return refs != null && type >= 0 && type < refs.length && index >= 0 && index < refs[type].length;
  }

  // decrement or increment reference
  private static void reference( int type, int index, boolean add ) {
    try {
      // A loaded entry only has its count changed; any other state is overwritten with a schedule
      // and counted in pending.
      if( refs[type][index] > 0 ) {
        if( add )
          refs[type][index]++;
        else
          refs[type][index]--;
      } else {
        if( add )
          refs[type][index] = -1;
        else
          refs[type][index] = -2;

        pending++;
      }
    } catch( Throwable e ) { }
  }

  // explicitly clear data in slot
  public static void clearSlot( int type, int index ) {
    try {
      refs[type][index] = 0;
      cached[type][index] = null;
    } catch( Throwable e ) { }
  }

  // mark all entries for scheduled reload/unload
  public static void markAll( boolean reload ) {
    // With reload false every entry is scheduled to unload; with reload true loaded entries are
    // kept and the rest are scheduled to load.
    for( int t = 0; t < refs.length; t++ ) {
      for( int i = 0; i < refs[t].length; i++ ) {
        int r = refs[t][i];
        if( !reload )
          refs[t][i] = -2;
        else if( refs[t][i] > 0 ) // keep entry loaded
          continue;
        else
          refs[t][i] = -1;

        // Only entries that were not already scheduled add to pending, so an entry at -1 that
        // becomes -2 is not counted twice.
        if( r >= 0 )
          pending++;
      }
    }
  }

  public static int getPendingCount() {
    return pending;
  }

  public static int getEntryCount( int t ) {
    try {
      return refs[t].length;
    } catch( Throwable e ) {
      return -1;
    }
  }

  /**
   * With all false, at most one scheduled entry is processed per call; the archive buffer is
   * released once nothing is pending.
   */
  public static void trimCache( boolean all ) {
    if( pending <= 0 )
      return;

    for( int t = 0; t < refs.length; t++ ) {
      if( refs[t] == null )
        continue;

      for( int i = 0; i < refs[t].length; i++ ) {
        // load returns false for entries that are not scheduled, so those are skipped without any
        // work.
        if( load( t, i ) ) {
          if( pending <= 0 || !all ) {
            if( pending <= 0 )
              clean();
            return;
          }
        }
      }
    }

    if( pending <= 0 || all )
      clean();
  }

  private static boolean load( int type, int index ) {
    if( refs[type][index] >= 0 )
      return false;

    if( refs[type][index] == -1 ) {
      // load entire file in memory. no laughing
      if( currentFile == null || currentFile.compareTo( files[type] ) != 0 )
        read( files[type], true );

      convert( type, index, get( index, true ) );
    } else if( refs[type][index] == -2 ) {
      cached[type][index] = null;
      refs[type][index] = 0;
    }

    // Every processed schedule, whether a load or an unload, reduces pending by one.
    pending--;
    return true;
  }

  // convert raw bytes into objects
  private static void convert( int type, int index, byte[] data ) {
    Object value = null;

    switch( type ) {
    case 0:
      value = new ByteArrayInputStream( data );
      break;
    case 1: {
      // Byte 0 is skipped; the string count is in bytes 1 and 2, followed by records that each
      // hold a 2-byte length and that many UTF-8 bytes.
      int count = ImageUtil.readUnsignedBigEndian( data, 1, 2 );
      String[] strings = new String[count];

      int p = 3;
      for( int i = 0; i < count; i++ ) {
        int len = ImageUtil.readUnsignedBigEndian( data, p, 2 ); p += 2;
        try {
          // A string that fails to decode leaves its slot null, and p still advances past it.
          strings[i] = new String( data, p, len, "UTF-8" );
        } catch( Exception e ) { }
        p += len;
      }

      StringTable sd = new StringTable();
      sd.strings = strings;
      value = sd;
      break;
    }
    case 2:
      value = Image.createImage( data, 0, data.length );
      break;
    case 3: {
      // Font entries hold a length-prefixed byte block, then a glyph count, the highest glyph key
      // and a value stored as lineHeight, then one record per glyph made of a key and three
      // values.
      int size = ImageUtil.readUnsignedBigEndian( data, 0, 2 );
      byte[] bytes = new byte[size];

      System.arraycopy( data, 2, bytes, 0, size ); int p = size + 2;

      int count = ImageUtil.readUnsignedBigEndian( data, p, 2 ); p += 2;
      int max = ImageUtil.readUnsignedBigEndian( data, p, 2 ); p += 2;
      // The table is indexed directly by glyph key, so keys without a record stay null.
      int[][] table = new int[max + 1][];

      int flags = ImageUtil.readUnsignedBigEndian( data, p, 2 ); p += 2;
      for( int i = 0; i < count; i++ ) {
        int k = ImageUtil.readUnsignedBigEndian( data, p, 2 );
        table[k] = new int[3]; p += 2;

        for( int e = 0; e < 3; e++ ) {
          table[k][e] = ImageUtil.readUnsignedBigEndian( data, p, 2 ); p += 2;
        }
      }

      FontData id = new FontData();
      id.data = bytes;
      id.glyphs = table;
      id.lineHeight = flags;

      value = id;
      break;
    }
    case 4: {
      Sprite s = new Sprite();
      s.load( data, 0 ); s.charMap = SpriteDefaults.defaults;
      value = s;
      break;
    }
    case 5:
      try { value = new String( data, "UTF-8" ); } catch( Throwable e ) { }
      break;
    }

    cached[type][index] = value;
    // A freshly decoded entry starts with one reference.
    refs[type][index] = 1;
  }

  // get data object
  public static Object get( int type, int index ) {
    // Type 1 picks the table for the current language and uses index as the string number.
    int slot = type == 1 ? currentLanguage : index;

    if( !validate( type, slot ) )
      return null;

    // schedule loading
    if( refs[type][slot] == 0 )
      reference( type, slot, true );

    if( refs[type][slot] == -1 )
      load( type, slot );

    // An entry scheduled to unload still returns its cached object, and a loaded entry's count is
    // not raised by this call.
    switch( type ) {
    case 1:
      return ((StringTable) cached[type][slot]).strings[index];
    default:
      return cached[type][slot];
    }
  }
}
