// Stand-in for the JSR-184 M3G class Background: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;
    private boolean colorClearEnable = true;
    private boolean depthClearEnable = true;

    public void setColor(int argb) { color = argb; }

    public void setColorClearEnable(boolean enable) { colorClearEnable = enable; }

    public void setDepthClearEnable(boolean enable) { depthClearEnable = enable; }
}
