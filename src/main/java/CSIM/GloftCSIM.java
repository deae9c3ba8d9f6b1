package CSIM;

import javax.microedition.lcdui.Display;

import jukebox.Action;
import jukebox.PlayerCanvas;
import jukebox.cMIDlet;

public final class GloftCSIM extends Action {

    public final void execute() {

        // Display setup
        GameCanvas.midlet = cMIDlet.instance;

        // Canvas initialization
        if (GameCanvas.instance == null) {
            // The null checks let execute run again without building a second canvas; the lines
            // after the constructor rely on it setting GameCanvas.instance.
            new GameCanvas();
            Display.getDisplay(GameCanvas.midlet)
                   .setCurrent(GameCanvas.instance);
            PlayerCanvas.showDisplayable(GameCanvas.instance);
        }

        // Start game thread
        if (GameCanvas.gameThread == null) {
            // One game thread runs the canvas instance; GameCanvas clears gameThread when it ends.
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        }

        // Deliver the pending event once, then clear the flag
        if (GameCanvas.eventPending) {
            GameCanvas.sendEvent(GameCanvas.eventSource, 7);
            GameCanvas.eventPending = false;
        }
    }
}
