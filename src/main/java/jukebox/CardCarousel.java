/*
 * Shows a ring of card images on the meshes of an M3G scene and turns it one step left or right
 * per key. loadScene must run first: it turns each image into a power-of-two texture, loads the
 * scene, finds the world, camera and card appearances, and enters phase 1. Each handleKey call
 * then advances the animation clock, and when a turn ends updateTextures reassigns textures around
 * the new position. paintScene renders the world into a square viewport.
 */
package jukebox;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class CardCarousel {

	/**
	 * Scales elapsed milliseconds before they are added to the animation clock; at 2.0 a turn
	 * plays twice as fast.
	 */
	public static float timeScale = 1.0f;
	
	public static int margin = 0; 

    private final static int STATIC_VG = 0;

    private final static int UPDOWN = 3;

    private final static int SEQUENCE_LEFT = 1;

    private final static int SEQUENCE_RIGHT = 2;


    static final int[] nextSequence = {
        STATIC_VG, STATIC_VG, STATIC_VG, UPDOWN
    };

    /**
     * Start and end clock values for each sequence, at indices direction*2 and direction*2+1. For
     * example, SEQUENCE_RIGHT (2) starts at 9707 and ends once the clock passes 10950.
     */
    static final int[] keyframeTimes = {
        0, 9600, 12140, 13333, 9707, 10950, 0, 10
    };


    /**
     * User ids of the card meshes in the world. Only the first mesh supplies two appearances,
     * found as ids 45 and 46.
     */
    static final int[] meshIds = {
        93, 88, 89, 90, 94
    };


    /**
     * 0 before loadScene succeeds (a red fill), 1 for turning and 3D drawing, 2 and 3 for
     * scrolling the view upward.
     */
    int phase = 0;


    Graphics3D renderer = Graphics3D.getInstance();

    Object3D[] sceneObjects = null;

    Camera camera = null;
  
    World world = null;

    Mesh cardMesh = null;

    Appearance[] cardAppearances = null;

    Texture2D[] cardTextures = null;

    long animTime = 0L;

    /**
     * Current sequence, which indexes both nextSequence and keyframeTimes.
     */
    int direction = 0;

    long lastTime = 0L;

    boolean turning = false;

    /**
     * Texture index of the centre card, moved in steps of 2; getCardIndex halves it.
     */
    public int position = 0;

    public final boolean loadScene(Image[] cards) {

        cardTextures = new Texture2D[cards.length];

        for (int i = 0; i < cardTextures.length; i++) {
            try {

                int w = cards[i].getWidth();
                int h = cards[i].getHeight();

                int w2 = 1;
                // Rounds up to the next power of two for the texture: a width of 100 gives 128,
                // and 128 stays 128.
                for ( ; w2 < w; w2 <<= 1);
				
                int h2 = 1;
                for ( ; h2 < h; h2 <<= 1);

                Image img = Image.createImage(w2, h2);
                img.getGraphics().drawImage(cards[i], 0, 0, Graphics.TOP | Graphics.LEFT);

                Image2D image = new Image2D(javax.microedition.m3g.Image2D.RGB, img);

                cardTextures[i] = new Texture2D(image);

            } catch (Exception e) {

                new StringBuffer().append(cards[i]).append(" ").append(e.toString()).toString();
                System.out.println("cannot create texture " + i + " because " + e);
            }
        }

        try {
            sceneObjects = Loader.load("/cards.m3g");
        } catch (IOException e) {
            System.out.println("cannot load scene " + e);
            return false;
        }

        // If no World or Camera is found, these casts yield null and setActiveCamera throws.
        world = (World) CardCarousel.findByClassName(sceneObjects, "World");
        camera = (Camera) CardCarousel.findByClassName(CardCarousel.getReferencedObjects(world), "Camera");
        world.setActiveCamera(camera);

        cardAppearances = new Appearance[meshIds.length + 1];
	
        float[] scaleBias = new float[3];
		
        // Because slot advances twice when the first mesh is found, mesh i goes to slot i+1; for
        // example, meshIds[1] (88) fills slot 2.
        for (int i = 0, slot = 0; i < meshIds.length; i++, slot++) {

            cardMesh = (Mesh) ((Object3D) world).find(meshIds[i]);

            if (cardMesh != null) {

                if (i == 0) {

                    cardAppearances[slot++] = (Appearance) ((Object3D) cardMesh).find(45);
                    cardAppearances[slot] = (Appearance) ((Object3D) cardMesh).find( 46);
                } else {

                    cardAppearances[slot] = (Appearance) CardCarousel.findByClassName(CardCarousel.getReferencedObjects(cardMesh), "Appearance");
                }

                VertexBuffer vb = cardMesh.getVertexBuffer();
                VertexArray ta = vb.getTexCoords(0, scaleBias);
                fixTexCoords(ta, scaleBias);
            }
 
        }


        // Places the textures for position 0 before the first turn.
        phase = 1;
        updateTextures();

        return true;
    }


    /**
     * Moves every first texture component not at the raw value for 0 to the raw value for 98/128.
     * With a scale of 1/128 and a bias of 0, top is 98 and bottom is 0, so each nonzero first
     * component becomes 98.
     */
    private static void fixTexCoords(VertexArray ta, float[] scaleBias) {

       short[] data = new short[ta.getComponentCount() * ta.getVertexCount()];

        ta.get(0, ta.getVertexCount(), data);

        float FIXED_SIZE = 98.0F;
        float SMALLTEX_SIZE = 128.0F;

        float top = ((FIXED_SIZE / SMALLTEX_SIZE) - scaleBias[1]) / scaleBias[0];
        float bottom = -scaleBias[1] / scaleBias[0];
		
        // only the first component of each coordinate pair is adjusted
        for (int i = 0; i < ta.getComponentCount() * ta.getVertexCount(); i += 2) {
			
            if (data[i] != bottom) data[i] = (short) top;
			
        }

        ta.set(0, ta.getVertexCount(), data);
		
    }

    /**
     * Returns null when the object references nothing; findByClassName accepts that null.
     */
    private static Object3D[] getReferencedObjects(Object3D obj) {

        Object3D[] result = null;
        int nbRef = obj.getReferences(null);

        if (nbRef > 0) {

            result = new Object3D[nbRef];
            obj.getReferences(result);
        }

        return result;
    }


    /**
     * Matches on the end of the class name, so any class whose name ends in "World" matches; the
     * first match wins.
     */
    private static Object3D findByClassName(Object3D[] objSet, String className) {
		
        if (objSet == null) return null;

        for (int i = 0; i < objSet.length; i++) {
			
            if (objSet[i].getClass().getName().endsWith(className)) return objSet[i];
			
        }

        return null;
    }

    public final int getCardIndex() {
        // For example, position 6 gives card 3.
        return position >> 1;
    }

    public final void setCardIndex(int i) {
        position = i << 1;
        // No scene loaded (loadScene returned false): nothing to texture.
        if (cardAppearances != null) updateTextures();
    }

    public final void resetTimer() {
        lastTime = System.currentTimeMillis();
    }


    /**
     * Resets the clock to the start time of the new sequence and restarts elapsed-time
     * measurement.
     */
    private void startAnimation(int dir) {
		
        direction = dir;
        lastTime = System.currentTimeMillis();
        animTime = keyframeTimes[(direction << 1) + 0];
    }

    /**
     * Gives slots 0 and 1 textures p and p+1, slots 2 and 3 textures p+2 and p+4, and slots 4 and
     * 5 textures p-4 and p-2, all modulo the texture count. With 10 textures and p 0, the slots
     * get 0, 1, 2, 4, 6 and 8.
     */
    private void updateTextures() {
        int shift = 0;

        // During a turn position already holds the new card, so a shift of ±2 keeps the layout of
        // the card being left.
        if (direction == SEQUENCE_RIGHT) shift = -2;
        else if (direction == SEQUENCE_LEFT) shift = 2;

        shift = (shift + position + cardTextures.length) % cardTextures.length;

        for (int i = 0, j = shift; i < meshIds.length + 1; i++, j = (j + 2) % cardTextures.length) {
            if (i == 2 + meshIds.length / 2) j = (position + cardTextures.length - (meshIds.length / 2) * 2) % cardTextures.length;

            if (cardAppearances[i] != null) cardAppearances[i].setTexture(0, cardTextures[j]);
		
            // Inside this branch i is also advanced, so the loop continues at slot 2.
            if (i == 0 && cardAppearances[++i] != null) cardAppearances[i].setTexture(0, cardTextures[j + 1]);
			
        }
    }


	static int yOffset = 0;
	
	public final void handleKey(int keyCode) {
		
        switch(phase) {
				
            case 1:

            if(!turning) {
				
                switch(keyCode) {
					
					case 5:
					case 23:

					turning = true;
					startAnimation(SEQUENCE_RIGHT);
					// Wraps around: with 10 textures, right from 8 gives 0, and left from 0 gives
					// 8.
					position = (position + 2) % cardTextures.length;
					break;

					case 7:
					case 24:

					turning = true;
					startAnimation(SEQUENCE_LEFT);
					position = (cardTextures.length + position - 2) % cardTextures.length;
					break;
                }
            }

            // The clock moves only when handleKey is called, by the time since the previous call,
            // scaled.
            float pp = (CardCarousel.timeScale * (float) (System.currentTimeMillis() - lastTime));

            animTime += (long) pp;

            // In the static sequence this restarts the clip at 0 once the clock passes 9600, so
            // the idle animation loops.
            if (animTime > keyframeTimes[(direction << 1) + 1]) {

                turning = false;
				
                // Once a turn is over, the animation sequence follows nextSequence, so any
                // direction ends in the static sequence (0).
                startAnimation(nextSequence[direction]);
				
                updateTextures();
            }
			
            sceneObjects[0].animate((int) animTime);
			
            break;

			case 2: case 3:

			// yOffset is static, so every instance's viewport moves up 10 pixels per call.
			CardCarousel.yOffset -= 10;
			break;
        }
		
        lastTime = System.currentTimeMillis();
	
	}

	public final void paintScene(Graphics g, int x, int y, int w, int h) {
		
        try {
			
            switch(phase) {
				
                case 0:
				
                g.setColor(0xff0000);
                g.fillRect(x, y, w, h);
				
                break;

                case 1:

                case 2:

                case 3:

                // Created once. It clears depth but not colour, so whatever is already drawn on g
                // stays behind the cards.
                if(world.getBackground() == null) {
					
                    Background bg = new Background();
                    bg.setColor(0x0);
                    bg.setColorClearEnable(false);
                    bg.setDepthClearEnable(true);
					
                    world.setBackground(bg);
                }

				
                try {
					
                    renderer.bindTarget(g);
					
                    // The viewport is a square of side min(w,h) minus twice the margin, centred on
                    // the longer axis. For w 240, h 320 and margin 0 it is (x, y+40, 240, 240).
                    if (w < h) {
						
                        renderer.setViewport(x + margin, y + ((h - w) >> 1) + CardCarousel.yOffset + margin, w - (2 * margin), w - (2 * margin));
                    } else {
						
						renderer.setViewport(x + ((w - h) >> 1) + margin, y + CardCarousel.yOffset + margin, h - (2 * margin), h - (2 * margin));
						
                    }
					
                    renderer.render(world);
					
                } catch (Throwable e) {
					
                } finally {
					
                    // Runs even when rendering fails, so g is always unbound again.
                    renderer.releaseTarget();
					
                }
                break;
            }
			
        } catch (Throwable y2) {
			
            throw y2;
			
        }
		
	}

}
