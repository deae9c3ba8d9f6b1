// Stand-in for the JSR-184 M3G class Background: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setColor(int argb) { }

    public void setColorClearEnable(boolean enable) { }

    public void setDepthClearEnable(boolean enable) { }
}
