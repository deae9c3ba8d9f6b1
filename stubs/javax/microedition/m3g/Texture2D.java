// Stand-in for the JSR-184 M3G class Texture2D: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public Texture2D(Image2D image) { }
}
