package CSIM;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import jukebox.PlayerCanvas;
import jukebox.cMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   public static MIDlet midlet;
   public static GameCanvas instance;
   public static Thread gameThread;
   public static boolean eventPending;
   public static int eventSource;
   // Per scene layer: the actors, drawn in order, and the cells (zones, linked to an actor or not)
   public static Actor[][] actors;
   public static Actor[][] cells;
   public static int currentLayer;
   public static Sprite[] uiSprites;
   public static Sprite[] sceneSheets;
   // Per scene layer: the sheet of its tiles and its tile map (columns, tile size, then one
   // animation per tile, 255 for none)
   public static Sprite[] tileSheets;
   public static byte[][] tileLayers;
   // Type rows of four bytes from wordOffsets[type]: sprite id (bit 7 uiSprites), attribute 5 for
   // type 4, type, mode
   public static byte[] packedTable;
   public static short[] wordOffsets;
   // One saved attribute 6 per actor and cell
   public static byte[] savedFlags;
   public static int focusedIndex;
   public static int camOffsetX;
   public static int animTick;
   public static int viewWidth;
   public static int baseOffset;
   public static int bulletCount;
   // Bounds left by measureFrame: x, y, width, height
   public static int[] frameBounds = new int[4];
   // The clip rect of actors outside groups 0 and 11
   public static int[] palette = new int[4];
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int bgmId;
   public static int lastDialog = -1;
   public static boolean blocked;
   public static boolean centerText;
   public static int actionCode = -1;
   // Length of each sound in /CSIM/sounds
   public static int[] soundLengths;
   private static Graphics screen;
   private boolean loaded;
   private boolean exitRequested;

   GameCanvas() {
      instance = this;
      this.setFullScreenMode(true);
   }

   public final void run() {
      try {
         loadScene();
         Actor.linkAnimations();
         if (PlayerCanvas.getRecordValue() <= 0) {
            // No plays left: the buy link instead of a play; the hand back below ends the app.
            PlayerCanvas.openConfigLink();
            this.exitRequested = true;
         } else {
            PlayerCanvas.decrementRecord();
            // Sound follows the menu's setting.
            Controller.enabled = PlayerCanvas.soundEnabled;
            Controller.playOneShot(0);
         }
         this.loaded = true;

         while (!this.exitRequested) {
            this.repaint();
            this.serviceRepaints();
            // The frame's message has been seen; frames advance again.
            actionCode = -1;
            Thread.sleep(55);
         }
      } catch (Exception e) {
      }

      Controller.stopPlayers();
      Controller.closePlayers();
      instance = null;
      gameThread = null;
      cMIDlet.instance.destroyApp(true);
   }

   // Little-endian: bgmId; type rows; sheets of sceneSheets and of uiSprites (each u16 length,
   // sheet); layers (tile sheet or 255, then u16 length and tile map; actors; cells, each behind a
   // link byte). Counts are single bytes.
   private static void loadScene() throws IOException {
      byte[] data = readFile("/CSIM/scene");
      int pos = 0;
      bgmId = data[pos++] & 255;
      int count = data[pos++] & 255;
      packedTable = new byte[count * 4];
      wordOffsets = new short[count];
      System.arraycopy(data, pos, packedTable, 0, packedTable.length);
      pos += packedTable.length;

      for(int i = 0; i < count; ++i) {
         wordOffsets[i] = (short)(i * 4);
      }

      Sprite[][] sheets = new Sprite[2][];

      for(int k = 0; k < 2; ++k) {
         sheets[k] = new Sprite[data[pos++] & 255];

         for(int i = 0; i < sheets[k].length; ++i) {
            int length = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
            sheets[k][i] = new Sprite();
            sheets[k][i].load(data, pos + 2);
            pos += 2 + length;
         }
      }

      sceneSheets = sheets[0];
      uiSprites = sheets[1];
      int layers = data[pos++] & 255;
      actors = new Actor[layers][];
      cells = new Actor[layers][];
      tileSheets = new Sprite[layers];
      tileLayers = new byte[layers][];
      int records = 0;

      for(int layer = 0; layer < layers; ++layer) {
         int sheet = data[pos++] & 255;
         if (sheet != 255) {
            tileSheets[layer] = sceneSheets[sheet];
            tileLayers[layer] = new byte[(data[pos] & 255) + ((data[pos + 1] & 255) << 8)];
            System.arraycopy(data, pos + 2, tileLayers[layer], 0, tileLayers[layer].length);
            pos += 2 + tileLayers[layer].length;
         }

         actors[layer] = new Actor[data[pos++] & 255];

         for(int i = 0; i < actors[layer].length; ++i) {
            actors[layer][i] = new Actor();
            pos += actors[layer][i].readData(data, pos);
         }

         cells[layer] = new Actor[data[pos++] & 255];

         for(int i = 0; i < cells[layer].length; ++i) {
            cells[layer][i] = new Actor();
            cells[layer][i].needsLink = data[pos++] != 0;
            pos += cells[layer][i].readData(data, pos);
         }

         records += actors[layer].length + cells[layer].length;
      }

      savedFlags = new byte[records];
      currentLayer = 0;
      viewWidth = instance.getWidth();
      camOffsetX = viewWidth >> 1;
      clipX = 0;
      clipY = 0;
      clipWidth = viewWidth;
      palette[0] = 0;
      palette[1] = 43;
      palette[2] = viewWidth;
      palette[3] = instance.getHeight() - 43;
      // The sound table: count, then each sound's u16 length.
      data = readFile("/CSIM/sounds");
      soundLengths = new int[data[0] & 255];

      for(int i = 0; i < soundLengths.length; ++i) {
         soundLengths[i] = (data[1 + 2 * i] & 255) + ((data[2 + 2 * i] & 255) << 8);
      }
   }

   private static byte[] readFile(String name) throws IOException {
      InputStream in = "a".getClass().getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
         out.write(b);
      }

      in.close();
      return out.toByteArray();
   }

   // Sound id's bytes from /CSIM/sounds; empty if they cannot be read.
   public static byte[] readEntry(int id) {
      byte[] entry = new byte[soundLengths[id]];
      int skip = 1 + 2 * soundLengths.length;

      for(int i = 0; i < id; ++i) {
         skip += soundLengths[i];
      }

      try {
         DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream("/CSIM/sounds"));
         in.skipBytes(skip);
         in.readFully(entry);
         in.close();
      } catch (IOException e) {
         return new byte[0];
      }

      return entry;
   }

   protected final void paint(Graphics graphics) {
      if (!this.loaded) {
         return;
      }

      screen = graphics;
      setClipForScreen(graphics, 0);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

      for(int i = 0; i < actors[currentLayer].length; ++i) {
         actors[currentLayer][i].render(graphics, 0);
      }
   }

   protected final void keyPressed(int keyCode) {
      // Either soft key hands back to the menu.
      if (keyCode == -6 || keyCode == -7) {
         this.exitRequested = true;
      }
   }

   protected final void showNotify() {
      PlayerCanvas.showDisplayable(this, true);
   }

   protected final void hideNotify() {
      PlayerCanvas.showDisplayable(this, false);
   }

   protected final void sizeChanged(int w, int h) {
      PlayerCanvas.applySize(w, h);
   }

   // Leaves the bounds of the animation's frame in frameBounds, its width and height at 2 and 3.
   public static void measureFrame(Sprite sprite, int anim, int frame) {
      sprite.fillPartBounds(frameBounds, anim, frame, 0, 0, 0, 0, 0);
      frameBounds[2] -= frameBounds[0];
      frameBounds[3] -= frameBounds[1];
   }

   // Mode 1 clips to the scene view below the 43-pixel bar, any other mode to the whole screen.
   public static void setClipForScreen(Graphics graphics, int mode) {
      int top = mode == 1 ? 43 : 0;
      graphics.setClip(0, top, viewWidth, instance.getHeight() - top);
   }

   // Draws the current layer's tile map from the top of the scene view, clipped to it if asked.
   public static void drawTileLayers(boolean clipped) {
      Sprite sheet = tileSheets[currentLayer];
      byte[] map = tileLayers[currentLayer];
      if (clipped) {
         setClipForScreen(screen, 1);
      }

      for(int i = 2; i < map.length; ++i) {
         if ((map[i] & 255) != 255) {
            sheet.draw(screen, map[i] & 255, 0, (i - 2) % map[0] * map[1], 43 + (i - 2) / map[0] * map[1], 0, 0, 0);
         }
      }
   }

   // Repeats frame 0 of the current layer's animation anim from x across width at y.
   public static void drawBackground(int x, int y, int width, int anim) {
      Sprite sheet = tileSheets[currentLayer];
      measureFrame(sheet, anim, 0);
      setClipForScreen(screen, 0);

      for(int dx = 0; dx < width; dx += frameBounds[2]) {
         sheet.draw(screen, anim, 0, x + dx, y, 0, 0, 0);
      }
   }

   // Counts the frames a dialog stays open.
   public static void updatePulse() {
      ++animTick;
   }

   // Centres the camera on the cell with this id (value 3 is its width).
   public static void selectCell(int id) {
      Actor cell = cells[currentLayer][Actor.indexOfId(id)];
      camOffsetX = cell.getAttribute(2) + (cell.getValue(3) >> 1);
   }

   // The cells linked to the actor at index (value 11 holds its id) move to it, and state 0
   // turns them off, any other state on.
   public static void updateCellState(int index, int state, int id) {
      Actor actor = actors[currentLayer][index];

      for(int i = 0; i < cells[currentLayer].length; ++i) {
         Actor cell = cells[currentLayer][i];
         if (cell.getValue(11) == id) {
            cell.setAttribute(2, actor.getAttribute(2));
            cell.setAttribute(3, actor.getAttribute(3));
            cell.setAttribute(6, state != 0 ? cell.getAttribute(6) | 2 : cell.getAttribute(6) & ~2);
         }
      }
   }

   // One message at a time: it holds the actors' frames (actionCode not negative) until the frame
   // ends.
   public static void queueMessage(int message) {
      if (actionCode < 0) {
         actionCode = message;
      }
   }

   public static void sendEvent(int source, int event) {
      eventSource = source;
      queueMessage(event);
   }
}
