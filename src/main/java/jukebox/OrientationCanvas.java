/*
 * Shows a full-screen warning while the screen is wider than tall, and hands the display back when
 * it turns upright again. initMessages must run first to store the Display and pick a message for
 * each language code. A landscape size change starts one worker thread running run. The worker and
 * the show, hide and size callbacks coordinate through the static lock: callbacks set landscape
 * and visible and call notifyAll, and the worker waits for the state it needs.
 */
package jukebox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class OrientationCanvas extends Canvas implements Runnable {
	
	static Object lock = new Object();
	static Display display = null;
	static OrientationCanvas instance = null;
	static Thread thread = null;
	static Displayable returnScreen = null;
	static boolean visible = false;
	static boolean landscape = false;
	static int eventCount;
	static String[] messages;
	
	public OrientationCanvas() {
		
		setFullScreenMode(true);
		
	}
	
	/**
	 * Picks a message for each language code from its first two letters, lower-cased. For example,
	 * "PT" gives index 5, "sp" and "es" give 4, and null, short or unknown codes give English.
	 */
	public static void initMessages(MIDlet midlet, String[] languages) {
		
		display = Display.getDisplay(midlet);
		messages = new String[languages.length];
		
		char country0 = 0;
		char country1 = 0;
		
		for( int i=0 ; i<messages.length ; i++ ) {
			
			int index = 0;
			
			if( languages[i] != null && languages[i].length() >= 2 ) {
				
				country0 = Character.toLowerCase(languages[i].charAt(0));
				country1 = Character.toLowerCase(languages[i].charAt(1));
				
				if( ( country0 == 'e' && country1 == 's' ) || ( country0 == 's' && country1 == 'p' ) ) index = 4;
				else if( country0 == 'f' && country1 == 'r' ) index = 1;
				else if( country0 == 'd' && country1 == 'e' ) index = 2;
				else if( country0 == 'i' && country1 == 't' ) index = 3;
				else if( country0 == 'p' ) {
				
					if( country1 == 'l' ) index = 7;
					else if( country1 == 't' ) index = 5;
				
				} else if( country0 == 'b' && country1 == 'r' ) index = 6;
			
			}
			
			switch( index ) {
			
				case 0: //en
				messages[i] = "This game cannot run in landscape mode. Please switch your screen back to portrait mode.";
				break;
				
				case 1: //fr
				messages[i] = "Ce jeu ne peut pas fonctionner en mode paysage. Veuillez repasser en mode portrait.";
				break;
				
				case 2: //de
				messages[i] = "Dieses Spiel funktioniert nicht im Querformat. W\u00E4hle bitte die Bildschirmeinstellung Hochformat.";
				break;
				
				case 3: //it
				messages[i] = "Questo gioco non pu\u00F2 funzionare in modalit\u00E0 landscape. Riporta il tuo schermo in modalit\u00E0 portrait.";
				break;
				
				case 4: //sp
				messages[i] = "Este juego no es compatible con el modo panor\u00E1mico. Por favor, cambia tu pantalla al modo retrato.";
				break;
				
				case 5: //pt
				messages[i] = "Este jogo n\u00E3o consegue correr no modo horizontal. Por favor, muda para o modo vertical.";
				break;
				
				case 6: // br
				messages[i] = "N\u00E3o pode rodar este jogo no modo paisagem. Favor mudar sua tela para o modo retrato.";
				break;

				case 7: //pl
				messages[i] = "Tej gry nie mo\u017Cna uruchomi\u0107 w poziomym trybie ekranu. Prze\u0142\u0105cz ekran z powrotem w tryb pionowy.";
				break;
			
			}
			
		}
		
	}
	
	protected final void hideNotify() {
		
		try {
		
			updateVisibility(this,false);
			
		} catch( Throwable ex ) {
		
		ex.toString();
	
		}
		
	}
	
	protected final void showNotify() {
	
		try {		
		
			updateVisibility(this,true);
			// Draws the black or warning screen for the orientation at show time.
			repaint();
		
		} catch( Throwable ex ) {
		
			ex.toString();
				
		}
		
	}
	
	protected final void sizeChanged(int w, int h) {
		
		try {
		
			updateOrientation(w,h);
			
		} catch( Throwable ex ) {
		
			ex.toString();
				
		}
		
	}
	
	/**
	 * An upright screen is only blanked, because run then hands the display back.
	 */
	protected final void paint(Graphics g) {
		
		try {
			
			if( !landscape ) {
				
				g.setColor(0);
				g.fillRect(0,0,getWidth(),getHeight());
				return;
			
			}
			
			final int w = getWidth();
			final int h = getHeight();
			
			drawWarning(g,w,h,true);
		
		} catch( Throwable ex ) {
		
		ex.toString();
	
		}
		
	}
	
	private static void drawWarning(Graphics g, int w, int h, boolean isPortrait) {
		
		// The message index comes from PlayerCanvas.savedValue, raised to 0 when negative.
		int langNumber = PlayerCanvas.savedValue;
		
		if (isPortrait) {
			
			g.setClip(0,0,w,h);
			g.setColor(0x000000);
			g.fillRect(0,0,w,h);
			
			if( langNumber < 0 ) langNumber = 0;
			
			drawWrappedText(g,messages[langNumber],w / 2,h / 2,w - 10,Graphics.HCENTER | Graphics.VCENTER);
			
		}
		
	}
	
	/**
	 * Breaks lines greedily: character widths add up until maxWidth is reached, then the line ends
	 * at the last space since its start. The text is then drawn in white, line by line, centred as
	 * the anchor asks. At most 100 lines are stored.
	 */
	private static void drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int anchor) {
		
		String result[] = new String[100];
		
		int stringCount = 0;
		int width = 0;
		int space = -1;
		int fromIndex = 0;
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE));
		
		Font currentFont = g.getFont();
		
		int lineSpacing = 0;
		
		for (int i = 0; i < text.length(); i++) {
			
			char currentChar = text.charAt(i);
			
			int cw = currentFont.charWidth(currentChar);
			
			width += cw;
			
			if (currentChar == ' ') space = i;
			
			if (width >= maxWidth || i == (text.length() - 1)) {
				
				if (i == (text.length() - 1)) space = text.length();
				
				// With no space on this line, it breaks just before the current character.
				boolean hardBreak = space < fromIndex;
				if (hardBreak) space = i;
				
				stringCount++;
				result[stringCount - 1] = text.substring(fromIndex, space);
				// After a space break the space itself is skipped. After a hard break the current
				// character starts the next line.
				fromIndex = hardBreak ? space : space + 1;
				space = -1;
				width = 0;
				
				if (fromIndex <= i) {
					
					width = currentFont.stringWidth(text.substring(fromIndex, i));
					
				} else {
					
					width = 0;
					
				}
				
			}
			
		}
		
		int fontHeight = currentFont.getHeight();
		
		int textHeight = (fontHeight * stringCount + (lineSpacing * (stringCount - 1)));
		
		int image = 0;
		
		if ((anchor & Graphics.VCENTER) != 0) {
			
			// For example, three lines of font height 20 give a height of 60, so drawing starts 30
			// pixels above y.
			y -= textHeight >> 1;
			
		}
		
		for(int i = 0; i < stringCount; i++) {
			
			g.setColor(0xffffff);
			int sw = currentFont.stringWidth(result[i]);
			
			image = x;
			
			if ((anchor & Graphics.HCENTER) != 0) image -= sw >> 1;
			
			g.drawString(result[i], image, y, 0);
			
			y += fontHeight + lineSpacing;
			
		}
		
	}
	
	/**
	 * A timeout of 0 or less waits until notified. If wait throws, it sleeps instead, for 5 ms
	 * when no timeout was given. Returns the milliseconds that actually passed.
	 */
	private static long waitFor(Object lock, long timeout) {
		
		long start = System.currentTimeMillis();
	
			try {
				
				if( timeout <= 0 ) lock.wait();
				else lock.wait(timeout);
				
			} catch( Throwable t ) {
			
				try {
					
					if( timeout <= 0 ) timeout = 5;
					Thread.sleep(timeout);
					
				} catch( Throwable t2 ) {}
			}

			return System.currentTimeMillis() - start;
		
	}
	
	public final void run() {
		
		final Display display = OrientationCanvas.display;
		
		synchronized( OrientationCanvas.lock ) {
			
			// Each pass shows the warning once the screen is visible, waits until it is upright
			// and visible again, then restores returnScreen.
			while( landscape ) {
				
				while( !visible ) waitFor(OrientationCanvas.lock,0L);
				if( !landscape ) break;
				
				display.setCurrent(instance);
				setFullScreenMode(true);
				
				while( display.getCurrent() != this ) waitFor(OrientationCanvas.lock,50L);
				
				long delay = System.currentTimeMillis();
			
					repaint();
					
				
				while( landscape || !visible ) waitFor(OrientationCanvas.lock,50L);
				
				// When returnScreen is null, the current screen is left unchanged.
				if( returnScreen != null ) {
					
					display.setCurrent(returnScreen);
					while( display.getCurrent() != returnScreen ) waitFor(OrientationCanvas.lock,0L);
				
				}
				
				// With delay 0, waitFor waits once for the next notify, and its result makes delay
				// negative, which ends the loop.
				delay = 0L;
				do {
					delay -= waitFor(OrientationCanvas.lock,delay);
				} while( !visible && delay > 0L );
				
			}
			
			// Cleared so that the next landscape event starts a fresh worker.
			instance = null;
			thread = null;
			eventCount = -1;
			
		}
		
	}
	
	public static void setReturnScreen(Displayable displayable) {
		
		returnScreen = displayable;
		
	}
	
	public static void updateVisibility(Displayable displayable, boolean newVisibility) {
		
		// Show and hide events of screens that are not current are ignored.
		if( display == null || display.getCurrent() != displayable ) return;
		
		synchronized( lock ) {
			
			visible = newVisibility;
				
			new StringBuffer().append(newVisibility?"s":"h").append(visible?"*":" ").append(eventCount).toString();
			
			lock.notifyAll();
		
		}
		
	}
	
	/**
	 * Only a width greater than the height counts as landscape; a square screen counts as upright.
	 * While a worker is still running, a second landscape event only sets the flag.
	 */
	public static void updateOrientation(int w, int h) {
		
		long delay;
		
		try {
		
			synchronized( OrientationCanvas.lock ) {
			
				delay = System.currentTimeMillis();
				
				if( w > h ) {
						
					landscape = true;
					
					if( thread == null ) {
					
						if( instance == null ) instance = new OrientationCanvas();
						
						thread = new Thread(instance);
						thread.start();
					
					}
				
				} else landscape = false;
				
				new StringBuffer().append(landscape?"l":"p").append(visible?"*":" ").append(eventCount).toString();
				
				lock.notifyAll();
			
			}
		
		} catch( Exception ex ) {
		
			ex.toString();
		
		}
		
	}
	
}
