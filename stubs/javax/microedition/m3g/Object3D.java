// Stand-in for the JSR-184 M3G class Object3D: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    /** No scene graph is kept, so no object is ever found. */
    public Object3D find(int userID) { return null; }

    /** No references are kept: always 0, and the array is left untouched. */
    public int getReferences(Object3D[] references) { return 0; }

    /** Nothing is animated; returns 0. */
    public int animate(int time) { return 0; }
}
