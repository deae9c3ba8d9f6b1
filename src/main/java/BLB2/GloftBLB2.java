/*
 * Action whose constructor builds one Game canvas and whose execute starts it, then shows it
 * through both the MIDlet's Display and PlayerCanvas.
 */
package BLB2;

import javax.microedition.lcdui.Display;

import jukebox.Action;
import jukebox.PlayerCanvas;
import jukebox.cMIDlet;

public class GloftBLB2 extends Action
{
    public static cMIDlet midlet;
    public static Game gameScreen;

    public GloftBLB2()
    {
        // execute depends on this static being set, since Display.getDisplay takes the MIDlet.
        midlet = cMIDlet.instance;
        gameScreen = new Game();
    }

    public final void execute()
    {
        // Starts the engine's thread before the canvas is shown.
        gameScreen.start();
        Display.getDisplay(midlet).setCurrent(gameScreen);
        PlayerCanvas.showDisplayable(gameScreen);
    }
}
