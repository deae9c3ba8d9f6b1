package app.sprite;

import javax.microedition.lcdui.Display;

import jukebox.Action;
import jukebox.PlayerCanvas;
import jukebox.cMIDlet;

public class GloftBLB2 extends Action
{
    public static cMIDlet midlet;
    public static GameEngine gameScreen;

    public GloftBLB2()
    {
        midlet = cMIDlet.instance;
        gameScreen = new GameEngine();
    }

    public final void execute()
    {
        // Clears the engine's screen stack before the canvas is shown, so each run starts fresh.
        gameScreen.resetStack();
        Display.getDisplay(midlet).setCurrent(gameScreen);
        PlayerCanvas.showDisplayable(gameScreen);
    }
}
