// Stand-in for the JSR-184 M3G class Camera: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class Camera extends Object3D {
}
