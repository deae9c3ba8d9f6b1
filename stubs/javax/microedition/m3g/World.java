// Stand-in for the JSR-184 M3G class World: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class World extends Object3D {
    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera) { activeCamera = camera; }

    public Background getBackground() { return background; }

    public void setBackground(Background background) { this.background = background; }
}
