/*
 * Creates the shared Game canvas on construction, so showGame, which starts the game and displays
 * that canvas, must come after it.
 */
package BLB2;

import javax.microedition.lcdui.Display;

import jukebox.Base;
import jukebox.CMIDlet;

public final class GameApp extends Base {

    public static CMIDlet midlet;

    public static Game gameCanvas;

    public GameApp()
    {
        midlet = CMIDlet.instance;
        gameCanvas = new Game();
    }

    public static void showGame() {
        gameCanvas.startGame();
        Display.getDisplay(midlet).setCurrent(gameCanvas);
    }
}
