// Stand-in for the JSR-184 M3G class VertexBuffer: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    /** No texture coordinates are kept: returns null and leaves scaleBias untouched. */
    public VertexArray getTexCoords(int index, float[] scaleBias) { return null; }
}
