/*
 * Builds the game canvas, then start2 runs it on a new thread and makes it the MIDlet's current
 * screen.
 */
package MPL2;

import javax.microedition.lcdui.Display;

import jukebox.Base;
import jukebox.CMIDlet;

public final class Launcher extends Base {

    public static CMIDlet midlet;

    static GameCanvas canvas = null;
    static Display display = null;

    public Launcher() {
        midlet = CMIDlet.instance;
        canvas = new GameCanvas();
    }

    /**
     * A Launcher must be constructed first, or canvas and midlet are still null here.
     */
    public static void start2() {

        new Thread(canvas).start();

        Display.getDisplay(midlet).setCurrent(canvas);
    }
}
