/*
 * The constructor creates the GameData object; execute runs it on a new thread, one per call, and
 * shows it both through the MIDlet's Display and through PlayerCanvas.
 */
package MPL2;

import javax.microedition.lcdui.Display;

import jukebox.Action;
import jukebox.PlayerCanvas;
import jukebox.cMIDlet;

public final class GloftMPL2 extends Action
{

    public GloftMPL2()
    {
        midlet = cMIDlet.instance;
        gameLoop = new GameData();
    }

    public final void execute()
    {
        (new Thread(gameLoop)).start();
        Display.getDisplay(midlet).setCurrent(gameLoop);
        PlayerCanvas.showDisplayable(gameLoop);
    }

    public static cMIDlet midlet;
    static GameData gameLoop = null;
    static Display display = null;
}
