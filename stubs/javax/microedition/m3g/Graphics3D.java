// Stand-in for the JSR-184 M3G class Graphics3D: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    /** Remembers the target (a javax.microedition.lcdui.Graphics); nothing is drawn into it. */
    public void bindTarget(Object target) { this.target = target; }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** Draws nothing. */
    public void render(World world) {
    }

    public void releaseTarget() { target = null; }
}
