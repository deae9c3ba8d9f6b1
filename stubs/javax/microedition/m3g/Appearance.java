// Stand-in for the JSR-184 M3G class Appearance: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public void setTexture(int index, Texture2D texture) { }
}
