// Stand-in for the JSR-184 M3G class World: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class World extends Object3D {
    public void setActiveCamera(Camera camera) { }

    public Background getBackground() { return null; }

    public void setBackground(Background background) { }
}
