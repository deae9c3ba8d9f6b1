// Stand-in for the JSR-184 M3G class Mesh: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class Mesh extends Object3D {
    public VertexBuffer getVertexBuffer() { return null; }
}
