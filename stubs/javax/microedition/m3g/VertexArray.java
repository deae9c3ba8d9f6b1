// Stand-in for the JSR-184 M3G class VertexArray: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    public int getVertexCount() { return 0; }

    public int getComponentCount() { return 0; }

    public void get(int firstVertex, int numVertices, short[] dst) { }

    public void set(int firstVertex, int numVertices, short[] src) { }
}
