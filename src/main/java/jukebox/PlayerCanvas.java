/*
 * Runs the app as a full-screen MIDP canvas that drives its own frame loop and draws a stack of
 * ViewNode controls. Key and pointer callbacks record input into static bitmasks and a two-row
 * pointer buffer, and the loop snapshots the buffer once per frame. run() reads the saved record,
 * sounds, scripts and the first control, then each frame applies a pending script node, updates
 * scripts, ticks the active controls, repaints and sleeps toward a 55 ms frame. handleEvent is the
 * command entry that pushes or pops controls, plays sounds, saves the language setting, queues
 * manifest links or stops the loop. Slide and fade transitions between two controls run a fixed
 * number of frames, stepped from tickControls. Almost all state is static and shared between the
 * event thread and the loop thread, locked only on the canvas monitor or the pointer buffer.
 */
package jukebox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class PlayerCanvas extends Canvas implements Runnable
{
	public static PlayerCanvas instance;
	
	/**
	 * Bit sets built from KeyCodes.keyBits: press events set bits in heldKeys, repeat events in
	 * repeatedKeys, and a release clears the key's bit in both.
	 */
	public static long heldKeys = 0, repeatedKeys = 0;
	
	/**
	 * The fixed 240x320 size set here is what paint later uses for the back buffer, whatever
	 * getWidth() reports.
	 */
	public PlayerCanvas()
	{
		instance = this;
		ready = false;
		width = 240;
		height = 320;
		OrientationCanvas.setReturnScreen(this);
	}
	
	public final void keyPressed(int e)
	{
		// Presses are dropped while a transition runs, but keyReleased has no such check, so a
		// release still clears the bit.
		if(transitioning)
			return;
		
		heldKeys |= keyMask(e);
	}
	
	public final void keyRepeated(int e)
	{
		if(transitioning)
			return;
		
		repeatedKeys |= keyMask(e);
	}
	
	public final void keyReleased(int e)
	{
		// An unmapped key code gives a mask of 0, whose complement is all ones, so both sets stay
		// unchanged.
		long mask = ~keyMask(e);
		heldKeys &= mask;
		repeatedKeys &= mask;
	}

	/**
	 * Lets a control consume keys: each bit set in mask is cleared from both sets.
	 */
	public static void clearKeys(long mask)
	{
		mask = ~mask;
		heldKeys &= mask;
		repeatedKeys &= mask;
	}
	
	/**
	 * Linear search of KeyCodes.keyCodes, which runs in parallel with keyBits; unknown codes
	 * return 0, so they add no bits.
	 */
	private static long keyMask(int code)
	{
		for(int i = 0; i < KeyCodes.keyCodes.length;i++)
		{
			if(code == KeyCodes.keyCodes[i])
				return KeyCodes.keyBits[i];
		}
		
		return 0;
	}
	
	/**
	 * Row 0 takes events from the UI thread and row 1 is the snapshot controls read during a
	 * frame; each row holds type, x, y, and a type of -1 means no event.
	 */
	protected static int[][] pointerQueue = new int[2][3];
	
	public final void pointerPressed(int x, int y)
	{
		queuePointerEvent(POINTER_PRESSED, x, y);
	}
	
	public final void pointerDragged(int x, int y)
	{
		queuePointerEvent(POINTER_DRAGGED, x, y);
	}
	
	public final void pointerReleased(int x, int y)
	{
		queuePointerEvent(POINTER_RELEASED, x, y);
	}
	
	private static final int POINTER_PRESSED = 0, POINTER_DRAGGED = 1, POINTER_RELEASED = 2;
	
	/**
	 * Only the latest event is kept: a press followed by a release before the next flush reaches
	 * the controls as just the release.
	 */
	private static void queuePointerEvent(int type, int x, int y)
	{
		synchronized(pointerQueue)
		{
			pointerQueue[0][0] = type;
			pointerQueue[0][1] = x;
			pointerQueue[0][2] = y;
		}
	}
	
	/**
	 * Copies the pending event into the snapshot and then marks row 0 empty, so one event is
	 * delivered in one frame only.
	 */
	private static void flushPointer()
	{
		synchronized(pointerQueue)
		{
			int[] src = pointerQueue[0];
			int[] dest = pointerQueue[1];
			System.arraycopy(src, 0, dest, 0, dest.length);
			clearPointer(0);
		}
	}
	
	private static void clearPointer(int i)
	{
		pointerQueue[i][0] = -1;
	}
	
	public static void discardPointer()
	{
		clearPointer(1);
	}
	
	/**
	 * After discardPointer or an empty flush the stored type is -1, which matches none of the
	 * three event types.
	 */
	public static boolean hasPointerAt(int type)
	{
		return type == pointerQueue[1][0];
	}
	
	public static int pointerX()
	{
		return pointerQueue[1][1];
	}
	
	public static int pointerY()
	{
		return pointerQueue[1][2];
	}
	
	/**
	 * When set, the next frame skips flushPointer, so the snapshot from the previous frame stays
	 * in place and the pending event waits one more frame; run() sets it back to 0.
	 */
	protected static byte frameSkip;
	
	public static void requestSkip()
	{
		frameSkip = 1;
	}
	
	/**
	 * Called when the control stack changes, so input from the old screen does not reach the new
	 * one.
	 */
	private static void resetInput()
	{
		heldKeys = 0;
		repeatedKeys = 0;
		discardPointer();
	}
	
	public final void sizeChanged(int w, int h)
	{
		synchronized(this)
		{
			OrientationCanvas.updateOrientation(w, h);
		}
	}
	
	/**
	 * paused is set by hideNotify and cleared by showNotify, and the run loop and waitWhilePaused
	 * wait on this canvas's monitor while it is true.
	 */
	public static boolean paused;
	/**
	 * Makes paint rebuild the back buffer; run() clears it after each update and before it
	 * repaints, so it only counts for paints that happen before the next frame's update.
	 */
	public static boolean dirty;
	
	public final void hideNotify()
	{
		synchronized(this)
		{
			OrientationCanvas.updateVisibility(this, false);
			paused = true;
			dirty = true;
		}
	}
	
	/**
	 * notifyAll needs the monitor, which the synchronized block holds; it wakes both the paused
	 * run loop and any thread in waitWhilePaused.
	 */
	public final void showNotify()
	{
		synchronized(this)
		{
			OrientationCanvas.updateVisibility(this, true);
			paused = false;
			try
			{
				notifyAll();
			}
			catch(Throwable e)
			{
				
			}
		}
	}
	
	/**
	 * Re-checks paused after every wake-up, and if wait() throws it sleeps 5 ms and tries again
	 * rather than leaving while still paused.
	 */
	public final void waitWhilePaused()
	{
		synchronized(this)
		{
			while(paused)
			{
				try
				{
					this.wait();
				}
				catch(Throwable e)
				{
					try
					{
						Thread.sleep(5);
					}
					catch(Throwable f)
					{
						
					}
				}
			}
		}
	}
	
	/**
	 * Steps an active transition first, so control offsets are already set when the controls
	 * update; then sends code 16 to each active control in activeControls order, and any exception
	 * ends that frame's ticks for the remaining controls.
	 */
	private static void tickControls()
	{
		if(transitioning)
		{
			stepTransition();
		}
		
		try
		{
			for(int i = 0; i < activeCount; i++)
			{
				currentControl = activeControls[i];
				
				currentControl.dispatch(16, null);
			}
		}
		catch(Throwable e)
		{
		}
		
		// currentControl names the control being ticked only for the length of the loop.
		currentControl = null;
	}
	
	/**
	 * Filled by pushControl with the content-bearing nodes of the top control; it has 1024 slots
	 * and activeCount marks the used part.
	 */
	public static ViewNode[] activeControls = null;
	public static int activeCount = 0;
	public static ViewNode currentControl = null;
	
	/**
	 * controls is indexed by control id and filled lazily by loadControl; controlStack holds ids,
	 * with the visible control at stackDepth - 1.
	 */
	public static ViewNode[] controls = null;
	public static int[] controlStack = null;
	public static int stackDepth = 0;
	
	/**
	 * Cached drawing of all controls under the top one; needsRedraw asks paint to redraw it.
	 */
	public static Image backBuffer = null;
	public static Graphics backGraphics = null;
	public static boolean needsRedraw;
	
	public final void paint(Graphics g)
	{
		if(ready && running)
		{
			if(controls == null || controlStack == null)
				return;
			
			// Only the top control of the stack is drawn live; the ones below come from the back
			// buffer.
			int index = controlStack[stackDepth - 1];
			
			ViewNode curr = controls[index];
			if(curr == null)
				return;
			
			// controls below the top one are cached in the back buffer
			if(stackDepth > 1)
			{
				try
				{
					if(needsRedraw || dirty)
					{
						needsRedraw = false;
						
						if(backBuffer == null)
						{
							backBuffer = Image.createImage(width, height);
							backGraphics = backBuffer.getGraphics();
						}
						
						// Draws the covered controls bottom to top with code 32, so upper controls
						// paint over lower ones.
						for(int i = 0; i < stackDepth - 1; i++)
						{
							 ViewNode temp = controls[controlStack[i]];
							 temp.dispatch(32, backGraphics);
						}
					}
					if(backBuffer != null)
					{
						// In MIDP an anchor of 0 is treated as TOP|LEFT, so the buffer is placed
						// at the canvas origin.
						g.drawImage(backBuffer, 0, 0, 0);
					}
				}
				catch(Throwable e)
				{
					
				}
			}
			try
			{
				// The top control is drawn straight to the screen on every paint and never cached.
				curr.dispatch(32, g);
			}
			catch(Throwable e)
			{
			}
		}
		else
		{
			// Shown until setup finishes, and again once the loop has stopped.
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
		}	
	}
	
	public static boolean running;
	public static boolean ready;
	public static Thread thread = null;
	
	/**
	 * Script node index to apply at the start of the next frame, or -1 for none.
	 */
	public static short pendingControl = -1;
	
	public static long frameStart, frameTime, sleepTime;
	
	/**
	 * Setup order matters: the record is read before loadSetting uses byte 0, and ResourceCache is
	 * ready before initPlayers counts its sound entries. If any setup step throws, ready stays
	 * false and the loop still runs while paint shows only black.
	 */
	public final void run()
	{
		try
		{
			syncRecord(false);
			
			Sprite.allocBuffer();
			ResourceCache.init();
			
			this.loadSetting();
			initPlayers();
			
			loadComponents();
			
			// Event 1 with option 0 and target 0 pops nothing from the empty stack and pushes
			// control 0; because controls is still null, loadControl replaces that 0 with the
			// start control named in the resource header.
			this.handleEvent(1, new int[] { 0, 0, 0, 0 });

			
			ready = true;
		}
		catch(Throwable e)
		{
			
		}

		frameStart = System.currentTimeMillis();
		
		while(running)
		{
			if(!paused)
			{
				if(pendingControl != -1)
				{
					try
					{
						ScriptNode.applyNode(pendingControl);
					}
					catch(Throwable e)
					{
						
					}
					
					pendingControl = -1;
				}
				
				// frameStart was last set before the previous frame's ticks, so the elapsed time
				// passed to the scripts includes that frame's paint and sleep.
				frameTime = System.currentTimeMillis() - frameStart;
				
				ScriptNode.update((int)frameTime);
				
				dirty = false;
				
				// Without a skip request, this frame's controls see the latest pointer event.
				if(frameSkip == 0)
				{
					flushPointer();
				}
				else
				{
					frameSkip = 0;
				}
				
				// Restarting the clock here means sleepTime measures only ticks and painting.
				frameStart = System.currentTimeMillis();
				
				tickControls();
				
				repaint();
				// serviceRepaints blocks until paint has run, so drawing time is counted in the
				// frame.
				serviceRepaints();
				
				sleepTime = System.currentTimeMillis() - frameStart;
				// Aims at a 55 ms frame: 20 ms of work sleeps 35 ms, while 50 ms of work (5 left)
				// or an overrun (negative) are raised to the 10 ms minimum, and anything above 55
				// is also set to 10.
				sleepTime = 55 - sleepTime;
				
				if(sleepTime < 10 || sleepTime > 55)
				{
					sleepTime = 10;
				}
				
				
				try
				{
					Thread.sleep(sleepTime);
				}
				catch(Throwable e)
				{
					
				}
				
				// Links are opened only after the frame's work and sleep; openLink may clear
				// running and so end the loop.
				if(pendingLink != -1)
				{
					openLink(pendingLink);
					pendingLink = -1;
				}
			}
			else
			{
				synchronized(this)
				{
					// paused is checked again under the monitor, so a showNotify between the outer
					// check and here is not lost; frameStart is reset so the paused time is not
					// reported as frame time.
					if(paused)
					{
						try
						{
							this.wait();
						}
						catch(Exception e)
						{
							
						}
						
						frameStart = System.currentTimeMillis();
					}
				}
			}
		}
		
		// Clearing thread lets a later startLoop start a new loop.
		thread = null;
		cMIDlet.instance.destroyApp(true);
	}
	
	/**
	 * Does nothing if the loop thread is still alive; running is set before the thread starts so
	 * its first check passes.
	 */
	public final void startLoop()
	{
		if(thread != null && thread.isAlive())
			return;
		paused = false;
		running = true;
		thread = new Thread(this);
		thread.start();
		setFullScreenMode(true);
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
	}
	
	/**
	 * Clears the static control, buffer and resource state but leaves running and paused as they
	 * are.
	 */
	public static void reset()
	{
		ready = false;
		instance = null;
		controls = null;
		controlStack = null;
		activeControls = null;
		backBuffer = null;
		backGraphics = null;
		stackDepth = 0;
		
		ResourceCache.release();
		ScriptNode.unload();
		Sprite.freeBuffer();
	}

	private static void loadComponents()
	{
		InputStream is = "a".getClass().getResourceAsStream("/components");
		DataInputStream dis = new DataInputStream(is);
		ScriptNode.load(dis);
		try
		{
			dis.close();
		}
		catch(Throwable e)
		{
			
		}
	}
	
	/**
	 * The /controls resource holds a count byte, three header bytes, then per control a 4-byte
	 * size and that many bytes; the stream is reopened on every call and the blocks before index
	 * are skipped. For example, index 2 skips the 4 header bytes and blocks 0 and 1, reads block
	 * 2's size and lets the new node parse the rest.
	 */
	private static int loadControl(int index)
	{
		// An id out of range is returned as is and nothing is loaded; when controls is still null
		// the check is skipped because the header picks the id.
		if(controls != null && (index < 0 || index >= controls.length))
			return index;
		
		InputStream is = "a".getClass().getResourceAsStream("/controls");
		
		DataInputStream dis = new DataInputStream(is);
		
		byte count = 0;
		
		try
		{
			count = dis.readByte();
		}
		catch(Throwable e)
		{
			
		}
		
		if(controls == null)
		{
			controls = new ViewNode[count];
			controlStack = new int[count];
			activeControls = new ViewNode[1 << 10];
			
			byte[] data = new byte[3];
			
			try
			{
				dis.readFully(data);
			}
			catch(Throwable e)
			{
				
			}
			
			// the header names the first control to show
			if(cMIDlet.isInitialState())
			{
				// cMIDlet.isInitialState() picks header byte 0 or byte 1 as the first control.
				index = data[0];
			}
			else
			{
				index = data[1];
			}
		}
		else
		{
			try
			{
				skipFully(dis, 3);
			}
			catch(Throwable e)
			{
				
			}
		}
		
		// skip the size-prefixed blocks of the preceding controls
		for(int i = 0; i < index; i++)
		{
			try
			{
				skipFully(dis, dis.readInt());
			}
			catch(Throwable e)
			{
				
			}
		}
		try
		{
			// The target block's size is read only to move past it; the node parses its own
			// content.
			dis.readInt();
		}
		catch(Throwable e)
		{
			
		}
		
		controls[index] = new ViewNode(null);
		
		// Code 1 asks the new node to read itself from the stream, placed at the start of its
		// block.
		controls[index].dispatch(1, dis);
	
		try
		{
			is.close();
		}
		catch(Throwable e)
		{
			
		}
		
		return index;
	}
	
	/**
	 * skip() may skip fewer bytes than asked, so it loops until n is used up, for example 60 and
	 * then 40 for n = 100.
	 */
	private static void skipFully(DataInputStream dis, int n) throws IOException
	{
		while(n > 0)
		{
			long skipped = dis.skip(n);
			if(skipped <= 0)
			{
				// Reads a byte so the end of the stream raises an exception instead of looping.
				dis.readByte();
				skipped = 1;
			}
			n -= skipped;
		}
	}
	
	/**
	 * Pushes a control, sends it code 2, and rebuilds activeControls by walking the tree through
	 * parent links without a stack: children from last to first, each subtree before its parent.
	 * For a root R with children A and B, where B has child C, the order is C, B, A, R.
	 */
	private void pushControl(int index)
	{
		if(controls == null || controls[index] == null)
		{
			// loadControl may return a different id from the one asked for, so the returned id is
			// the one pushed.
			index = loadControl(index);
		}
		
		controlStack[stackDepth++] = index;
		controls[index].dispatch(2, null);
		
		activeCount = 0;
		ViewNode curr = controls[index];
		ViewNode next = null;
		int childIndex = -1;
		while(true)
		{
			// no children left to visit
			if(childIndex == 0 || curr.children == null)
			{
				// does current have content?
				if(curr.hasContent())
				{
					activeControls[activeCount++] = curr;
				}
				
				// go to next node if possible, otherwise terminate
				if((next = curr.parent) != null)
				{
					for(int i = 0; i < next.children.length; i++)
					{
						if(next.children[i] == curr)
						{
							childIndex = i;
							break;
						}
					}
				}
				else
				{
					break;
				}
				curr = next;
			}
			else
			{
				// backwards
				if(childIndex < 0)
				{
					curr = curr.children[curr.children.length - 1];
				}
				else
				{
					childIndex--;
					curr = curr.children[childIndex];
				}
				
				childIndex = -1;
			}
		}
	}
	
	/**
	 * Pops up to num controls, top first, sending each code 64 as it leaves the stack.
	 */
	private static void popControls(int num)
	{
		do
		{
			if(num-- <= 0)
				return;
			
			controls[controlStack[-- stackDepth]].dispatch(64, null);
		}
		while(stackDepth >= 0);
		
		running = false;
	}
	
	/**
	 * data[1] is the target for every event type and data[2] the option for type 1.
	 */
	public final void handleEvent(int type, int[] data)
	{
		int target = data[1];
		switch(type)
		{
			// Stores the script data as config, hands over to the launcher and stops the loop.
			case 0:
				config = ScriptNode.getData(target);
				cMIDlet.loadLauncher();
				running = false;
			break;
			
			case 1:
				int option = data[2];
				resetInput();
				ScriptNode.reset();
				
				// Option 0 empties the stack before pushing, so the target becomes the only
				// control. Option 2 pops target controls and then re-pushes the next one down,
				// which gets code 2 again: with stack [3,5,7] and target 1, 7 is popped and 5 is
				// pushed again, giving [3,5]. Any other option pushes on top.
				switch(option)
				{
					case 0:
						popControls(stackDepth);
					break;
					case 2:
						popControls(target);
						target = controlStack[-- stackDepth];
					break;
				}
				
				pushControl(target);
				needsRedraw = true;
			break;
			
			case 9:
				// Here target indexes KeyCodes.keyBits directly and sets that key as held, as if
				// it were pressed.
				heldKeys |= KeyCodes.keyBits[target];
			break;
			
			case 2:
				// Only queues the link; the run loop opens it at the end of the frame.
				setPendingLink(target);
			break;
			
			case 3:
				setSoundEnabled(target != 0);
			break;
			
			case 4:
				synchronized(this)
				{
					playSound(target);
				}
			break;
			
			case 5:
				saveSetting(target);
			break;
			
			case 8:
				running = false;
			break;
		}
	}
	
	/**
	 * Records one end state of a transition into transitionData[index]: the positions of control
	 * and resume in slots 0-3, then relative and mode. Both ends (index 0 and 1) must be set
	 * before startTransition, and each call replaces the pair of controls that will animate.
	 */
	public static void setTransition(int index, ViewNode control, ViewNode resume, int relative, int mode)
	{
		if(transitioning)
			return;
		
		if(index < 0 || index > 1)
			return;
		
		if(transitionControls == null)
			transitionControls = new ViewNode[3];
		
		transitionControls[0] = control;
		transitionControls[1] = resume;
		
		if(transitionData == null)
		{
			transitionData = new int[3][];
		}
		
		if(transitionData[index] == null)
		{
			transitionData[index] = new int[6];
		}
		
		int[] dest = transitionData[index];
		
		control.getPosition(dest, 0);
		resume.getPosition(dest, 2);
		
		dest[4] = relative;
		dest[5] = mode;
	}
	
	public static boolean transitioning;

	/**
	 * Returns false and changes nothing if a transition is running or the controls are missing or
	 * the same. transitionState holds the frame counter, the total frames, a 16.16 per-frame step
	 * x and y, a 16.16 accumulated offset x and y, and the original offsets of both controls.
	 */
	public static boolean startTransition(int type)
	{
		if(transitioning)
			return false;
		if(transitionControls == null)
			return false;
		if(transitionControls[0] == null || transitionControls[1] == null)
			return false;
		if(transitionControls[0] == transitionControls[1])
			return false;
		
		if(transitionData[2] == null)
		{
			transitionData[2] = new int[6];
		}
		
		for(int i = 0; i < transitionData[2].length; i++)
		{
			// range is the per-slot change from end state 0 to end state 1.
			transitionData[2][i] = transitionData[1][i] - transitionData[0][i];
		}
		
		transitionType = type;
		
		if(transitionState == null)
		{
			transitionState = new int[10];
		}
		else
		{
			transitionState[4] = 0;
			transitionState[5] = 0;
		}
		
		transitionControls[0].getOffset(transitionState, 6);
		transitionControls[1].getOffset(transitionState, 8);
		
		switch(transitionType)
		{
			case 1:
				
				transitionState[1] = 18;
				
				int[] start = null;
				int[] end = transitionData[1];
				int[] range = transitionData[2];
				
				// The distance between the two controls in end state 1; for a rangeX of 240 over
				// 18 frames the step is 15728640 / 18 = 873813, about 13.3 px per frame.
				int rangeX = end[2 + 0] - end[0 + 0];
				int rangeY = end[2 + 1] - end[0 + 1];
				
				// 16.16 fixed point step per frame
				transitionState[2] = ((rangeX << 16) / transitionState[1]);
				transitionState[3] = ((rangeY << 16) / transitionState[1]);
				
				// The offset starts at minus the x and y change plus the relative change, and each
				// step subtracts the step from it.
				transitionState[4] = (-range[0] - range[4]) << 16;
				transitionState[5] = (-range[1] - range[5]) << 16;
			break;
			case 2:
				// A fade needs no position data and runs 9 frames.
				transitionState[1] = 9;
			break;
			default:
				clearTransition();
				return false;
		}
		
		transitioning = true;
		
		// The first step runs at once; tickControls runs the rest, one per frame.
		stepTransition();
		
		return true;
	}
	
	private static void stepTransition()
	{
		transitionState[0]++;
		
		switch(transitionType)
		{
			case 1:
				transitionState[4] -= transitionState[2];
				transitionState[5] -= transitionState[3];
				
				// The arithmetic shift drops the fraction and rounds toward negative infinity, so
				// both controls move by the same whole-pixel offset.
				int offX = transitionState[4] >> 16;
				int offY = transitionState[5] >> 16;
				
				transitionControls[0].setOffset(transitionState[6] + offX, transitionState[7] + offY);
				transitionControls[1].setOffset(transitionState[8] + offX, transitionState[9] + offY);
			break;
			case 2:
				// Alpha grows with the frame counter: frame 3 of 9 gives 85, so the first control
				// is drawn at 170 and the second at 85.
				int alpha = ((0xFF * transitionState[0])) / (transitionState[1]);
				
				transitionControls[0].alpha = 0xFF - alpha;
				transitionControls[1].alpha = alpha;
			break;
		}
		
		// On the last frame both controls get back their original offsets and full alpha, so a
		// slide leaves no lasting offset.
		if(transitionState[0] >= transitionState[1])
		{
			transitioning = false;
			transitionControls[0].setOffset(transitionState[6], transitionState[7]);
			transitionControls[0].alpha = 0xFF;
			transitionControls[1].setOffset(transitionState[8], transitionState[9]);
			transitionControls[1].alpha = 0xFF;
			
			clearTransition();
		}
	}
	
	private static void clearTransition()
	{
		transitionControls = null;
		transitionState = null;
		transitionData = null;
	}
	
	public static ViewNode[] transitionControls;
	public static int[][] transitionData;
	public static int[] transitionState;
	public static int transitionType;
	
	/**
	 * playSound does nothing until event 3 turns sound on.
	 */
	public static boolean soundEnabled = false;

	public static void setSoundEnabled(boolean flag)
	{
		soundEnabled = flag;
	}
	
	/**
	 * One slot per sound entry in the cache; playerCount counts the open players and maxPlayers
	 * caps them at 1.
	 */
	protected static Player[] players;
	protected static int playerCount;
	protected static int maxPlayers;
	
	private static void initPlayers()
	{
		maxPlayers = 1;
		playerCount = 0;
		
		players = new Player[ResourceCache.getEntryCount(CACHE_SOUND)];
	}
	
	/**
	 * Closes the old player for this sound, then closes players from index 0 upward until under
	 * the cap, so with a cap of 1 only one player is open at a time. The content type comes from
	 * the first four bytes: MThd gives MIDI, RIFF gives WAV, anything else null. reset() rewinds
	 * before and after the peek so the player gets the whole stream.
	 */
	private static void createPlayer(int soundIndex)
	{
		closePlayer(soundIndex);
		int closeIndex = 0;
		
		while(closeIndex < players.length && playerCount >= maxPlayers)
		{
			closePlayer(closeIndex++);
		}
		
		String type;
		
		try
		{
			ByteArrayInputStream src = (ByteArrayInputStream)ResourceCache.get(CACHE_SOUND, soundIndex);
			byte[] t = new byte[4];
			src.reset();
			src.read(t, 0, t.length);
			// pick the content type from the file signature
			String prefix = "audio/";
			if(t[0] == 'M' && t[1] == 'T' && t[2] == 'h' && t[3] == 'd')
			{
				type = prefix + "midi";
			}
			else if(t[0] == 'R' && t[1] == 'I' && t[2] == 'F' && t[3] == 'F')
			{
				type = prefix + "x-wav";
			}
			else
				type = null;
			
			src.reset();
			players[soundIndex] = Manager.createPlayer(src, type);
			playerCount++;
		}
		catch(Throwable e)
		{
		}
	}
	
	/**
	 * Creates the player table on first use, and lowers playerCount only when a player was
	 * actually closed.
	 */
	private static void closePlayer(int index)
	{
		if(players == null)
		{
			initPlayers();
		}
		
		try
		{
			if(players[index] != null)
			{
				players[index].close();
				players[index] = null;
				playerCount--;
			}
		}
		catch(Throwable e)
		{
			
		}
	}
	
	private static void playSound(int soundIndex)
	{
		if(!soundEnabled)
			return;
		
		if(players == null)
		{
			initPlayers();
		}
		else if(soundIndex < 0 || soundIndex >= players.length)
			return;
		
		if(players[soundIndex] == null)
			createPlayer(soundIndex);
		
		try
		{
			players[soundIndex].start();
		}
		catch(Throwable e)
		{
			
		}
	}
	
	/**
	 * Index into ManifestKeys.manifestKeys of the link to open at the end of the next frame, or
	 * -1; linkBusy stops a second open from starting while one is in progress.
	 */
	public static int pendingLink = -1;
	
	public static boolean linkBusy = false;

	private static void setPendingLink(int index)
	{
		pendingLink = index;
	}
	
	private static void openLink(int manifestIndex)
	{
		try
		{
			throw new Throwable();
		}
		catch(Throwable e)
		{
			if(linkBusy)
				return;
			
			linkBusy = true;
			
			try
			{
				String link;
				// A missing application property ends the call with the app still running.
				if((link = ((MIDlet)cMIDlet.instance).getAppProperty(ManifestKeys.manifestKeys[manifestIndex])) == null)
				{
					linkBusy = false;
					return;
				}
				
				try
				{
					((MIDlet)cMIDlet.instance).platformRequest(link);
				}
				catch(Throwable f)
				{
					
				}
				
				// Once the property is found the app stops even if platformRequest throws.
				cMIDlet.releaseLauncher();
				running = false;
			}
			catch(Throwable f)
			{
				
			}
			
			linkBusy = false;
		}
	}
	
	/**
	 * In-memory copy of record 1 of the "j2" record store; byte 0 holds the language setting and
	 * config[0] names another byte.
	 */
	public static byte[] recordData;

	/**
	 * Adds the default record when the store is empty, so record 1 always exists before it is read
	 * or written. Returns false on any failure, leaving recordData as it was.
	 */
	private static boolean syncRecord(boolean write)
	{
		boolean success = false;
		RecordStore store = null;
		try
		{
			if((store = RecordStore.openRecordStore("j2", true)).getNumRecords() < 1)
			{
				store.addRecord(RecordDefaults.defaultRecord, 0, RecordDefaults.defaultRecord.length);
			}
			if(!write)
			{
				recordData = store.getRecord(1);
			}
			else if(recordData != null)
			{
				store.setRecord(1, recordData, 0, recordData.length);
			}
			store.closeRecordStore();
			success = true;
		}
		catch(Throwable e)
		{
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(Throwable f)
				{
				}
			}
			
		}
		return success;
	}
	
	/**
	 * Returns 0 before the record is loaded or for an index out of range, so callers cannot tell
	 * that apart from a stored 0.
	 */
	public static byte getSavedByte(int index)
	{
		if(recordData != null && index >= 0 && index < recordData.length)
		{
			return recordData[index];
		}
		return 0;
	}
	
	private static void setSavedByte(int index, byte value)
	{
		if(recordData != null && index >= 0 && index < recordData.length)
		{
			recordData[index] = value;
		}
	}
	
	public static byte savedValue;
	
	/**
	 * ResourceCache.setLanguage's result is what is saved, and the store is written only when byte
	 * 0 changes.
	 */
	private static void saveSetting(int settingId)
	{
		savedValue = (byte)ResourceCache.setLanguage(settingId);
		if(getSavedByte(0) != savedValue)
		{
			setSavedByte(0, savedValue);
			syncRecord(true);
		}
	}
	
	/**
	 * Before the record is read, or if reading failed, byte 0 reads as 0.
	 */
	private static byte loadSetting()
	{
		savedValue = (byte)ResourceCache.setLanguage(getSavedByte(0));
		return savedValue;
	}
	
	/**
	 * Script data set by event 0: [0] is a record byte index, [1] a manifest key index and [2] the
	 * value getConfigValue returns; getConfigValue gives -1 when it is unset.
	 */
	public static int[] config;
	
	public static int getConfigValue()
	{
		if(config == null)
			return -1;
		
		return config[2];
	}
	
	public static void openConfigLink()
	{
		openLink(config[1]);
	}
	
	public static void decrementRecord()
	{
		// The byte wraps on the way down: 0 becomes -1 (0xFF) and is written to the store at once.
		setSavedByte(config[0], (byte)(getSavedByte(config[0]) - 1));
		syncRecord(true);
	}
	
	public static int getRecordValue()
	{
		return getSavedByte(config[0]);
	}
	
	public static void showDisplayable(Displayable nextScreen)
	{
		OrientationCanvas.setReturnScreen(nextScreen);
	}
	
	public static void showDisplayable(Displayable d, boolean show)
	{
		OrientationCanvas.updateVisibility(d, show);
	}
	
	public static void applySize(int w, int h)
	{
		OrientationCanvas.updateOrientation(w, h);
	}
	
	
	/**
	 * ResourceCache category that holds the sound data.
	 */
	private static final int CACHE_SOUND = 0;

	protected int width, height;
}
