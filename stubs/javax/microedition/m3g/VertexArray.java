// Stand-in for the JSR-184 M3G class VertexArray: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private int vertexCount;
    private int componentCount;
    private short[] values = new short[0];

    public int getVertexCount() { return vertexCount; }

    public int getComponentCount() { return componentCount; }

    public void get(int firstVertex, int numVertices, short[] dst) {
        System.arraycopy(values, firstVertex * componentCount, dst, 0, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, short[] src) {
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }
}
