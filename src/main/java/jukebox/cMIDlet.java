/*
 * MIDlet entry point that builds and runs one PlayerCanvas, and on destroy may switch to a
 * launcher class loaded by name. launchState becomes 1 when loadLauncher creates the launcher, 2
 * once startLauncher executes it, and 3 after releaseLauncher. destroyApp uses launchState to
 * choose between tearing down the game for the launcher, rebuilding the game afterwards, or
 * ending.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	
	public static cMIDlet instance = null;
    public static PlayerCanvas game;

	public static Action launcher = null;
	public static int launchState = 0;
	
    public cMIDlet() {
		
        instance = this;
        OrientationCanvas.initMessages(this,new String[]{"en","fr","de","it","sp"});
		game = new PlayerCanvas();
		
    }
  
    public void startApp() {
		
        if(game != null) game.startLoop();

    }

    public void pauseApp() {
		
    }

    public void destroyApp(boolean unconditional) {
		
		switch( launchState ) {
			
			case 1:
			
			PlayerCanvas.reset();
			game.waitWhilePaused();
			game = null;
			startLauncher();
			break;
			
			case 2:
			
			releaseLauncher();
			game = new PlayerCanvas();
			startApp();
			break;
		
			default:
			notifyDestroyed();
		
		}
    
    }
	
	public static boolean isInitialState() {
		
		if( launchState == 0 ) return true;
		return false;
		
	}
	
	public static void loadLauncher() {
		
		int i = PlayerCanvas.getConfigValue();
		
		if( launchState != 1 && launchState != 2 ) {
		
			try {
				
				// Any failure to find or create this class leaves launchState unchanged.
				String s = new StringBuffer().append(FormatTags.formatTags[i]).append(".Gloft").append(FormatTags.formatTags[i]).toString();
				
				Class clazz = Class.forName(s);
				launcher = (Action)clazz.newInstance();
	
				if( launcher == null ) return;
				launchState = 1;
				
			} catch( Throwable ex ) {}
		
		}
		
	}
	
	public static void startLauncher() {
		
		loadLauncher();
		
		if( launchState == 1 ) {
			
			launcher.execute();
			launchState = 2;
		
		}
		
	}
	
	public static void releaseLauncher() {
		
		launcher = null;
		launchState = 3;
		PlayerCanvas.dirty = false;
		
	}
	
}
