// Stand-in for the JSR-184 M3G class Loader: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    private Loader() {
    }

    /**
     * No scene decoder exists, so the resource is only opened and closed (if present) and an empty
     * World is returned. Throwing IOException instead would leave jukebox.CardCarousel.loadScene
     * with a null world and a NullPointerException that nothing above it catches.
     */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in != null) in.close();
        return new Object3D[] { new World() };
    }
}
