// Stand-in for the JSR-184 M3G class Appearance: no renderer; lets jukebox.CardCarousel compile and run, drawing nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Texture2D[] textures = new Texture2D[1];

    public void setTexture(int index, Texture2D texture) {
        if (index >= textures.length) {
            Texture2D[] grown = new Texture2D[index + 1];
            System.arraycopy(textures, 0, grown, 0, textures.length);
            textures = grown;
        }
        textures[index] = texture;
    }
}
