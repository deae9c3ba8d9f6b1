package ASP4;

import javax.microedition.lcdui.Display;

import jukebox.Action;
import jukebox.PlayerCanvas;
import jukebox.cMIDlet;

/** Menu A's launcher of the racing game: shows GameScreen and runs it on its own thread. */
public final class GloftASP4 extends Action {

    public static cMIDlet instance;
    static GameScreen cache;

    public final void execute() {
        instance = cMIDlet.instance;
        cache = new GameScreen();
        Display.getDisplay(instance).setCurrent(cache);
        PlayerCanvas.showDisplayable(cache);
        new Thread(cache).start();
    }
}
