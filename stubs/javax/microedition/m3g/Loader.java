// Stand-in for the JSR-184 M3G class Loader: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    /**
     * No scene decoder: an empty World. Throwing IOException instead would leave
     * jukebox.CardCarousel.loadScene with a null world and a NullPointerException that nothing above
     * it catches.
     */
    public static Object3D[] load(String name) throws IOException {
        return new Object3D[] { new World() };
    }
}
