/*
 * Creates the single GameScreen on the first execute, makes it current on the shared MIDlet's
 * display and starts it; while GameScreen.screen is set, later calls do nothing.
 */
package MBO2;

import javax.microedition.lcdui.Display;

import jukebox.Action;
import jukebox.cMIDlet;

public class GloftMBO2 extends Action
{
    public static Display display;
    public static cMIDlet midlet;

    public GloftMBO2()
    {
        midlet = cMIDlet.instance;
    }

    public final void execute()
    {
        if(GameScreen.screen == null)
        {
            display = Display.getDisplay(midlet);
            GameScreen.screen = new GameScreen();
            display.setCurrent(GameScreen.screen);
            GameScreen.screen.start();
        }
    }
}
