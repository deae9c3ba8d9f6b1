/*
 * Runs a full-screen MIDP canvas as a menu shell. A background thread ticks about every 83 ms,
 * latches key presses and repaints. paint dispatches on screenState to a per-screen routine that
 * draws into a 240x320 back buffer and then calls processInput. Screens are entered and left
 * through pushScreen and popScreen, which save and restore screenState, subState and selectedIndex
 * on a fixed stack. Art, text, layout tables and sounds come from indexed resource packs that
 * runLoadStep loads and frees in matching steps. Flags set by input, such as pendingUrlOpen or
 * exitRequested, are acted on by the thread after each repaint.
 */
package jukebox;

import BLB2.GameApp;
import CSIM.CreditsLoader;
import MBO2.StageLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so the instance serves only as the display target and as the Runnable of
 * the game thread.
 */
public final class GameCore extends Canvas implements Runnable {

    // Layout values, read from the config resource or derived from it
    static int marginX = 0;
    /**
     * Distance from the bottom edge to the soft-key labels; drawSprite layer 8 and drawSongList
     * anchor them at y = 320 - footerHeight.
     */
    static int footerHeight = 0;
    static int iconGap = 0;
    /**
     * Base cell edge: rowHeight, iconSlotWidth and lineSpacing all equal it, rowStep is it plus 2,
     * and rowWidth adds labelWidth and labelGap to it.
     */
    static int cellSize = 0;
    static int rowGap = 0;
    static int labelWidth = 0;
    static int listTop = 0;
    static int labelGap = 0;
    static int titleHeight = 0;
    static int highlightWidth = 0;
    static int fontIndex = 0;
    static int listOffsetY = 0;
    static int boxWidth = 0;
    static int boxFontIndex = 0;
    static int rowWidth = 0;
    static int rowHeight = 0;
    static int iconSlotWidth = 0;
    /**
     * Derived as rowWidth - iconSlotWidth - labelGap, which equals labelWidth; drawOptionsScreen
     * subtracts it from a measured label width to get how far that label may scroll.
     */
    static int progressOffset = 0;
    static int lineSpacing = 0;
    static int rowStep = 0;

    //THEME
    public static int selectorStyle = 0;
    public static int textColorA = 0;
    public static int bgColor = 0;
    public static int borderColor = 0;
    public static int highlightColor = 0;
    public static int barColor = 0;
    public static int highlightBoxColor = 0;
    public static int shadowColor = 0;
    /**
     * Colour that loadRecoloredPng writes into font palette entries equal to shadowColor,
     * producing the second font image used when activeFont is 1.
     */
    public static int paletteKey = 0;
    public static int idleColor = 0;

    //UI STUF
    public static Thread gameThread;
    public static Graphics graphics;
    public static int frameCounter = 0;
    /**
     * Active screen number that paint and processInput switch on; -1 only until initBuffers runs,
     * and 15 once handleMenuAction hands over to a module, after which resumeGame and pauseGame do
     * nothing.
     */
    public static int screenState = -1;
    /**
     * Per-screen step counter or parameter: a loader step, the shown slot page, or -1 while a page
     * cross-fade runs. pushScreen and popScreen save and restore it.
     */
    public static int subState;
    public static boolean paused = false;
    public static boolean exitRequested = false;
    public static long lastFrameTime = System.currentTimeMillis();
    /**
     * Accumulates frameDelta for the 3000 ms waits of the splash, logo and hand-over screens.
     */
    public static long elapsedTime = 0L;
    public static long frameDelta = 0L;
    public static long sleepMillis;
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;

    private static String pendingUrl;
    public static boolean urlLaunched = false;
    public static boolean pendingUrlOpen = false;
    public static boolean pendingExit = false;
    public static String pendingLoadPath = null;

    public static int scrollTop = 0;
    /**
     * heldKeys holds every key pressed since the previous frame, as latched by latchInput from
     * pressedKeys; releasedKeys keeps only those that were not also in prevKeys, the previous
     * frame's heldKeys.
     */
    public static int heldKeys;
    public static int prevKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static Image[] images;
    public static boolean soundEnabled;
    /**
     * Cursor of the current list. It is also reused as the picture counter of runLoadStep(6) and
     * as the -1 or 1 direction that starts a page cross-fade.
     */
    public static int selectedIndex;
    /**
     * Toggled in paint from frameCounter; drawSprite shows badges only while it is true.
     */
    public static boolean blinkPhase;
    /**
     * Set when a screen is entered, returned to or resumed. Background screens under an overlay
     * repaint only while it is true, and each screen clears it after drawing.
     */
    public static boolean needsRedraw = true;
    /**
     * Five per-index counters kept as record 1 of the record store; each starts at 5, and
     * storeCounter lowers one by one but never below 0.
     */
    public static byte[] recordData = new byte[5];
    /**
     * Selected string-table slot, stored as the first byte of record 2. -1 means none, and the
     * loaders then read table 2 + 0.
     */
    public static byte savedSlot;
    /**
     * Bit flags per variant that make drawSprite replace string 18: bit 0 gives 30, bit 1 gives
     * 31, bit 2 gives 32 and bit 3 gives 33, with the highest set bit winning.
     */
    public static byte[] optionFlags = new byte[] {0, 0, 0, 0, 0, 0};
    public static int languageIndex;
    /**
     * Only players[0] is ever created, by preparePlayer; soundData holds the two clips read from
     * the sound pack.
     */
    public static Player[] players = new Player[2];
    public static byte[][] soundData = new byte[2][];
    public static int playingSlot = -1;

    /**
     * Each row lists the string ids of one menu page, followed by one value that is not drawn.
     * That value becomes maxIndex, the lowest index the up/down keys wrap to: row 2 shows ids 20,
     * 21 and 22, but navigation cycles only between indexes 1 and 2.
     */
    public static final int[][] menuTable = new int[][] {
        {24, 25, 27, 0},
        {24, 25, 26, 27, 0},
        {20, 21, 22, 1}
    };

    /**
     * Sprite id for slot page 5 and above (entry subState - 5); pages 0 to 4 share sprite 3, with
     * the page number as image variant.
     */
    public static int[] slotIndices = new int[] {4, 9, 10, 11, 12, 13};
    /**
     * Image index drawn as the icon of list row 5 and beyond, entry i - 5.
     */
    public static int[] slotValues = new int[] {30, 30, 30, 30, 30, 30};
    /**
     * Makes screen 12 reset input and timing once, through hideNotify and showNotify, on its first
     * paint.
     */
    public static boolean reinitPending = true;
    /**
     * Marquee state of drawOptionsScreen: [0] is the current label scroll in pixels, [1] the
     * largest scroll, [2] the frames left to wait, and [3..8] the measured text widths of the six
     * rows.
     */
    public static int[] menuState;
    /**
     * During a page fade, [0] is the direction, [2] the page being left and [3] the page being
     * entered.
     */
    public static int[] transitionState;
    /**
     * Entry 1 holds the ARGB pixels of the incoming page, whose alpha setBufferAlpha rewrites on
     * every fade frame.
     */
    public static int[][] pixelBuffers = (int[][]) null;
    public static Image offscreenImage = null;
    public static Graphics offscreenGraphics = null;
    public static int fadeAlpha = 0;
    static int itemCount;
    /**
     * String id under the cursor of the last drawn menu; processInput uses it to choose the action
     * on confirm.
     */
    static int selectedMenuId;
    static int maxIndex;
    /**
     * String ids listed by drawSongList and drawPauseMenu, chosen through the positions held in
     * visibleMenuIds.
     */
    static final int[] menuIds = new int[] {36, 37, 38, 39, 40, 41, 42, 43, 44, 45};
    static final int[] visibleMenuIds = new int[0];
    /**
     * A sprite row is laid out as follows: [0] fill type, [1] and [2] fill colours, [3] and [4]
     * left and right soft-key iconTable rows, [5] barTable row, [6] animTable row, [7] badgeTable
     * row, with 255 meaning none. [8] is an image count N, followed by N imageTable rows, then a
     * text count M and M textTable rows.
     */
    static int[][] spriteTable;
    /**
     * Rows of [image id, x, y, anchor].
     */
    static int[][] imageTable;
    /**
     * Rows of [string id, x, y, wrap width (0 draws without wrapping), anchor, font].
     */
    static int[][] textTable;
    /**
     * Rows of [y, width, height, frame colour, fill colour] for progress bars centred on x = 120.
     */
    static int[][] barTable;
    /**
     * Rows of [base x, travel, step per frame] for the bouncing side arrows.
     */
    static int[][] animTable;
    /**
     * Rows of [string id, font, centre y, width, height, border colour, fill colour].
     */
    static int[][] badgeTable;
    /**
     * Rows of [0 for a string or any other value for an image, string or image id, font].
     */
    static int[][] iconTable;
    /**
     * Current direction (1 or -1) and distance of the bouncing arrows, shared by every sprite that
     * draws them.
     */
    static int scrollDirection = 1;
    static int scrollOffset;

    //======================================      CLASS      ==========================================
    // Instances of the launchable game modules
    public static MBO2.StageLoader stageLoader;
    public static GameApp menuLoader;
    public static MPL2.Launcher effectLoader;
    public static ASP4.Cache musicLoader;
    public static CSIM.CreditsLoader creditsLoader;

    /**
     * Saved (screenState, subState, selectedIndex) triples. stackTop indexes the last one and is
     * -1 when the stack is empty, so at most 20 nested pushes fit.
     */
    static int[][] screenStack = new int[20][3];
    static int stackTop = -1;

    //FONT SETTING
    private static char[][] charWidths;
    /**
     * Tallest glyph height found while loading the font; each text line advances by it plus
     * lineGap.
     */
    private static int lineHeight;
    private static Image[] fontImages;
    /**
     * Current string table, with strings separated by zero bytes and upper-cased by loadFont.
     * textOffsets[i] is the position just after the i-th zero, so string i runs from
     * textOffsets[i-1] (or 0 for i = 0) up to textOffsets[i] - 1.
     */
    static byte[] textData;
    static short[] textOffsets;
    static int activeFont;
    /**
     * Pixel width of each line of the last measured text, for up to 30 lines;
     * drawWrappedText also uses entry 0 as its running line width.
     */
    static int[] lineWidths;
    static int textHeight;
    static int textMaxWidth;
    static int charSpacing;
    static int lineGap;
    /**
     * One-shot flag: the next drawTextBytes call only measures (setting textMaxWidth and
     * textHeight) and clears it.
     */
    static boolean measureOnly;
    /**
     * Clip saved by clipIfVisible before a glyph narrows it, and put back by restoreClip.
     */
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    /**
     * The one open pack: its path, its entry count (including the end offset), each entry's offset
     * after the header, and, when loaded with keepData, the bytes of every entry.
     */
    static String resourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceBytes;
    /**
     * Cursor shared by readInt, readShort, readChar and readImage; callers reset it before parsing
     * a new buffer.
     */
    static int readPos;

    static {
        int[][] altMenuTable = {{24, 35, 25, 27, 0}, {24, 35, 25, 26, 27, 0}, {20, 21, 22, 1}};
    }

	public GameCore() {
	    // Save data is read before the thread starts, so savedSlot is known when the first frames
	    // load the string table it selects.
	    loadSaveData();
	    startThread();
	}

	// Starts the game loop thread
	public final void startThread() {
		gameThread = new Thread(this);
        gameThread.start();
    }

	/**
	 * Makes this canvas current again in full-screen mode and forces a full redraw; it does
	 * nothing on screens 15 and 16.
	 */
	public final void resumeGame() {
	    if (screenState == 15 || screenState == 16) {
	        return;
	    }
	    Display.getDisplay(CMIDlet.midlet).setCurrent(this);
	    ((Canvas) this).setFullScreenMode(true);
	    paused = false;
	    needsRedraw = true;
	}

	/**
	 * Runs hideNotify while paused is still false, so the overlay menu gets pushed, and only then
	 * marks the loop as paused.
	 */
	public final void pauseGame() {
	    if (screenState == 15 || screenState == 16) {
	        return;
	    }
	    hideNotify();
	    paused = true;
	    needsRedraw = true;
	}

	public final void hideNotify() {
	    // Returns at once when already paused, so repeated notifications never stack a second
	    // overlay. It also returns when a URL or exit request has already reached platformRequest.
	    if (paused || ((pendingUrlOpen || pendingExit) && urlLaunched)) {
	        return;
	    }
	    // pushScreen zeroes frameCounter, so a screen only reacts here once it has been painted at
	    // least twice.
	    if (frameCounter > 1) {
	        int nextMode;
	        switch (screenState) {
	            // The options list (4) gets menu page 6, and a slot page or the selection box (5,
	            // 10) gets page 7 for the current slot, unless a fade is running (subState -1). On
	            // a menu that is already open, only the cursor is reset: to 0, or to 2 on page 13.
	            case 4:
	                pushScreen(6, 0, 0);
	                break;
	            case 5:
	            case 10:
	                if (subState != -1) {
	                    pushScreen(7, subState, 0);
	                }
	                break;
	            case 6:
	            case 7:
	                nextMode = 0;
	                selectedIndex = nextMode;
	                break;
	            case 13:
	                nextMode = 2;
	                selectedIndex = nextMode;
	                break;
	            default:
	                break;
	        }
	    }
	    // Input is cleared so that presses made around the interruption do not fire on return.
	    paused = true;
	    clearInput();
	}

	public final void showNotify() {
	    // frameDelta is zeroed so the first frame after a return advances no timer; the next real
	    // delta, which includes the hidden time, exceeds 700 and is replaced by 100 in run.
	    paused = false;
	    if (graphics != null) {
	        graphics.setClip(0, 0, 240, 320);
	    }
	    clearInput();
	    frameDelta = 0L;
	    needsRedraw = true;
	}

    /**
     * Runs once on the game thread before the loop. If creating the back buffer throws, backBuffer
     * stays null and paint copies nothing to the screen.
     */
    private static void initBuffers() {
        // A fresh start enters screen 0, whose first step loads the same tables and sprites as the
        // splash.
        if (screenState == -1) {
            screenState = 0;
        }
        try {
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
        } catch (Exception ex) {
        }
        lastFrameTime = System.currentTimeMillis();
        frameDelta = 0L;
        subState = 0;
        selectedIndex = 0;
    }

	//The game thread
	public final void run() {
	    // Main loop: clamp the delta, idle while paused, latch input, paint synchronously, act on
	    // requests raised during the paint, then sleep toward a fixed frame period. When
	    // exitRequested is set, pending requests are handled one last time, buffers are dropped
	    // and the MIDlet is destroyed.
	    initBuffers();
	    while (!exitRequested) {
	        // A frameDelta below 0 or above 700 ms is replaced by 100, so timers advance by about
	        // one frame instead of jumping after a pause.
	        if (frameDelta < 0L) {
	            frameDelta = 100L;
	        }
	        if (frameDelta > 700L) {
	            frameDelta = 100L;
	        }
	        if (paused) {
	            try {
	                Thread.sleep(50L);
	            } catch (Exception ex) {
	            }
	            continue;
	        }
	        // Input is latched before the repaint, so the processInput inside paint sees exactly
	        // the presses since the previous frame.
	        latchInput();
	        ((Canvas) this).repaint();
	        ((Canvas) this).serviceRepaints();
	        // Requests raised during the paint are handled outside paint; each of these calls ends
	        // in destroyApp.
	        if (pendingUrlOpen) {
	            openFullVersionUrl();
	            pendingUrlOpen = false;
	        }
	        if (pendingExit) {
	            openUrl((String) null);
	            pendingExit = false;
	        }
	        if (pendingLoadPath != null) {
	            openUrl(pendingLoadPath);
	            pendingLoadPath = null;
	        }
	        // frameDelta becomes the time since the previous pass, including that pass's sleep.
	        // The sleep aims at an 83 ms period within 10..200 ms: a 60 ms delta sleeps 23 ms, and
	        // a 100 ms delta gives -17, which is raised to 10.
	        frameDelta = lastFrameTime;
	        lastFrameTime = System.currentTimeMillis();
	        frameDelta = lastFrameTime - frameDelta;
	        sleepMillis = 83L;
	        sleepMillis -= frameDelta;
	        if (sleepMillis > 200L) {
	            sleepMillis = 200L;
	        }
	        if (sleepMillis < 10L) {
	            sleepMillis = 10L;
	        }
	        try {
	            Thread.sleep(sleepMillis);
	        } catch (Exception ex) {
	        }
	    }
	    if (pendingUrlOpen) {
	        openFullVersionUrl();
	        pendingUrlOpen = false;
	    }
	    if (pendingExit) {
	        openUrl((String) null);
	        pendingExit = false;
	    }
	    menuState = null;
	    backBuffer = null;
	    backGraphics = null;
	    System.gc();
	    CMIDlet.midlet.destroyApp(true);
	}

	//Graphics update method
	public final void paint(Graphics g) {
	    // Screen routines draw through the static graphics, which points at the back buffer; the
	    // finished buffer is copied to the real Graphics in one call at the end.
	    if (backGraphics != null) {
	        graphics = backGraphics;
	    }
	    frameCounter++;
	    // blinkPhase is true for the second half of each 1400 ms cycle at 83 ms per frame: frames
	    // 1-8 give 83..664 (false), frames 9-16 give 747..1328 (true), and frame 17 gives 1411 %
	    // 1400 = 11 (false).
	    blinkPhase = frameCounter * 83 % 1400 > 700;
	    switch (screenState) {
	        case -1:
	            drawSplashScreen();
	            break;
	        case 0:
	            drawLogoScreen();
	            break;
	        case 1:
	            drawSongList();
	            break;
	        case 2:
	            drawStartScreen();
	            break;
	        case 3:
	            drawHelpScreen();
	            break;
	        case 4:
	            drawOptionsScreen();
	            break;
	        case 5:
	            updateTransition();
	            break;
	        case 6:
	            drawMenuPage(0);
	            break;
	        case 7:
	            drawMenuPage(1);
	            break;
	        case 8:
	            drawPauseMenu();
	            break;
	        case 9:
	            drawExitScreen();
	            break;
	        case 10:
	            drawSelectionBox(true);
	            break;
	        case 11:
	            drawCreditsScreen();
	            break;
	        case 12:
	            if (reinitPending) {
	                reinitPending = false;
	                hideNotify();
	                showNotify();
	            }
	            drawDialog();
	            break;
	        case 13:
	            drawMenuPage(2);
	            break;
	        case 14:
	            loadResources();
	            break;
	    }
	    if (backBuffer != null) {
	        g.drawImage(backBuffer, 0, 0, 0);
	    }
	}

	//================================================================================================
	private static boolean isTimeUp(long currentTime, long limit) {
	    if (currentTime >= limit) {
	        return true;
	    }
	    return false;
	}

	private static void drawSplashScreen() {
	    // Step 0 loads the config tables and the sprites in one frame. images[27] is then shown
	    // centred on idleColor until 3000 ms of frame time have accumulated, after which screen 0
	    // takes over.
	    switch (subState){
	        case 0:
	            runLoadStep(7, true);
	            runLoadStep(3, true);
	            elapsedTime = 0L;
	            ++subState;
	            return;
	        case 1:
	            graphics.setColor(idleColor);
	            graphics.fillRect(0, 0, 240, 320);
	            graphics.drawImage(images[27], 120, 160, 3);
	            elapsedTime += frameDelta;
	            if (isTimeUp(elapsedTime, 3000L)) {
	                ++subState;
	                return;
	            }
	            return;
	        case 2:
	            subState = 0;
	            screenState = 0;
	            return;
	    }
	    return;
	}

	private static void drawLogoScreen() {
	    // From step 1 onward, every frame adds frameDelta and redraws images[26] on white; that
	    // image is available because step 0 loaded images 21 to 35. Steps 1, 2 and 4 each load one
	    // resource per frame (image 20, the string table, the font), so the logo stays visible
	    // between loads. Step 5 waits until 3000 ms have accumulated, and step 6 moves to screen
	    // 2.
	    if (subState > 0) {
	        elapsedTime += frameDelta;
	        graphics.setColor(16777215);
	        graphics.fillRect(0, 0, 240, 320);
	        graphics.drawImage(images[26], 120, 160, 3);
	    }
	    switch (subState){
	        case 0:
	            runLoadStep(7, true);
	            runLoadStep(3, true);
	            elapsedTime = 0L;
	            ++subState;
	            return;
	        case 1:
	            runLoadStep(5, true);
	            ++subState;
	            return;
	        case 2:
	            runLoadStep(1, true);
	            ++subState;
	            return;
	        case 3:
	            ++subState;
	            return;
	        case 4:
	            runLoadStep(2, true);
	            ++subState;
	            return;
	        case 5:
	            if (!isTimeUp(elapsedTime, 3000L)) {
	                return;
	            }
	            ++subState;
	            return;
	        case 6:
	            subState = 0;
	            screenState = 2;
	            return;
	    }
	    return;
	}

	private static void drawStartScreen() {
	    // Draws every layer of sprite 0 with no variant.
	    drawSprite(0, 31, -1, 0, 0);
	    processInput();
	}

	private static void drawHelpScreen() {
	    // Loads one picture per frame through runLoadStep(6) and draws sprite 1 with a bar of
	    // selectedIndex out of 15, so a 200 px bar is 80 px full after 6 pictures. When loading is
	    // done, image 20 is freed, the sounds are loaded and the options list (4) is pushed over
	    // this screen.
	    if (!runLoadStep(6, true)) {
	        drawSprite(1, 31, -1, 15, selectedIndex);
	        return;
	    }
	    runLoadStep(5, false);
	    runLoadStep(4, true);
	    pushScreen(4, 0, 0);
	}

	private static void drawOptionsScreen() {
	    // On entry, the six row labels (string 52 + 2i for rows below 5, string 34 for row 5) are
	    // measured with measureOnly, and their widths are stored in menuState[3..8].
	    if (subState == 0) {
	        menuState = new int[9];
	        setActiveFont(0);
	        for (int i = 0; i < 6; ++i) {
	            measureOnly = true;
	            drawTile(i < 5 ? 52 + i * 2 : 34, graphics, 240, 320, 0);
	            menuState[3 + i] = textMaxWidth;
	        }
	        ++subState;
	    }
	    if (subState == 1) {
	        // Subset 1 is re-entered after every cursor move, which restarts the marquee: the
	        // limit is the selected label's width minus the visible width (150 - 100 gives 50 px),
	        // the offset is 0 and a 12-frame wait begins.
	        menuState[1] = menuState[3 + selectedIndex] - progressOffset;
	        menuState[0] = 0;
	        menuState[2] = 12;
	        ++subState;
	    }
	    drawListRows(true);
	    int[] arrn;
	    int n;
	    int n2;
	    // Marquee cycle: wait 12 frames, move the label 1 px per frame up to the limit, wait 12
	    // frames, jump back to 0 and wait 12 again. A label that fits has a limit of 0 or less, so
	    // its offset stays at 0 and only the wait repeats.
	    if (menuState[2] > 0) {
	        --menuState[2];
	        if (menuState[2] == 0 && menuState[0] != 0) {
	            menuState[2] = 12;
	            arrn = menuState;
	            n2 = 0;
	            n = 0;
	            arrn[n2] = n;
	        }
	    } else {
	        if (menuState[0] >= menuState[1]) {
	            arrn = menuState;
	            n2 = 2;
	            n = 12;
	        } else {
	            arrn = menuState;
	            n2 = 0;
	            n = arrn[0] + 1;
	        }
	        arrn[n2] = n;
	    }
	    needsRedraw = false;
	    processInput();
	}

	private static void drawScrollArrows() {
	    // images[29] holds two arrows side by side, and each is shown by clipping to half the
	    // image width, centred at x = (240 - half width) / 2. The top arrow sits 5 px above the
	    // list and the bottom one 5 px below the fifth row; at the first or last index, the arrow
	    // area is refilled with sprite 2's background instead.
	    int n = 240 - (images[29].getWidth() >> 1) >> 1;
	    int n2 = listTop - images[29].getHeight() - 5;
	    graphics.setClip(n, n2, images[29].getWidth() >> 1, images[29].getHeight());
	    if (selectedIndex != 0) {
	        graphics.drawImage(images[29], n, n2, 0);
	    } else {
	        drawSprite(2, 1, -1, 0, 0);
	    }
	    n = 240 - (images[29].getWidth() >> 1) >> 1;
	    n2 = listTop + 5 * (rowHeight + rowGap) - rowGap + 5;
	    graphics.setClip(n, n2, images[29].getWidth() >> 1, images[29].getHeight());
	    if (selectedIndex != 5) {
	        graphics.drawImage(images[29], n - (images[29].getWidth() >> 1), n2, 0);
	    } else {
	        drawSprite(2, 1, -1, 0, 0);
	    }
	    graphics.setClip(0, 0, 240, 320);
	}

    /**
     * bl true draws the options list as the active screen, with the selection frame and the
     * marquee offset. false draws it as the background of an overlay, and only while needsRedraw
     * is set. Each row is cleared with sprite 2's fill inside a clip 3 px larger than the row, so
     * rows repaint without a full-screen clear.
     */
    private static void drawListRows(boolean bl) {
        if (!bl && !needsRedraw) {
            return;
        }
        if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            drawSprite(2, 31, -1, 0, 0);
        }
        drawScrollArrows();
        for (int i = scrollTop; i < scrollTop + 5; ++i) {
            // Rows are centred horizontally: with cellSize 30, labelWidth 150 and labelGap 6,
            // rowWidth is 186 and rows start at x = 27, each rowHeight + rowGap below the last
            // from listTop.
            int n = (240 - rowWidth) / 2;
            int n2 = listTop + (i - scrollTop) * (rowHeight + rowGap);
            int n3 = rowWidth;
            int n4 = rowHeight;
            int n5 = 0;
            graphics.setClip(n - 3, n2 - 3, n3 + 6, n4 + 6);
            drawSprite(2, 1, -1, 0, 0);
            graphics.setColor(textColorA);
            if (selectedIndex == i && bl) {
                // The negative marquee offset shifts only the selected row's label left; other
                // rows draw at offset 0.
                n5 = 0 - menuState[0];
                if (selectorStyle == 0) {
                    graphics.drawRect(n - 2, n2 - 2, n3 + 3, n4 + 3);
                } else {
                    graphics.drawRect(n - 3, n2 - 2, n3 + 5, n4 + 3);
                    graphics.drawRect(n - 2, n2 - 3, n3 + 3, n4 + 5);
                }
            }
            graphics.setClip(n - 1, n2 - 1, n3 + 2, n4 + 2);
            // Rows 0 to 4 use pictures 0 to 4 as icons. Later rows use images[slotValues[i - 5]],
            // centred by the size of images[30].
            if (i < 5) {
                Graphics graphics = GameCore.graphics;
                Image image = images[0 + i];
                int n10 = n + (iconSlotWidth - images[0 + i].getWidth()) / 2;
                int n11 = n2;
                int n12 = rowHeight;
            	Image[] arrimage = images;
            	int n13 = 0 + i;
            	graphics.drawImage(image, n10, n11 + (n12 - arrimage[n13].getHeight()) / 2, 0);
            } else {
                Graphics graphics = GameCore.graphics;
                Image image = images[slotValues[i - 5]];
                int n14 = n + (iconSlotWidth - images[30].getWidth()) / 2;
                int n15 = n2;
                int n16 = rowHeight;
            	Image[] arrimage = images;
            	int n17 = 30;
            	graphics.drawImage(image, n14, n15 + (n16 - arrimage[n17].getHeight()) / 2, 0);
                }
            int n18 = n + (iconSlotWidth + labelGap);
            // Clipping to labelWidth cuts the scrolling label at the label area's edges.
            graphics.setClip(n18, n2, labelWidth + 1, n4 + 1);
            setActiveFont(0);
            drawTile(i < 5 ? 52 + i * 2 : 34, graphics, n18 + n5, n2 + (rowHeight - lineHeight) / 2, 0);
        }
    }

	private static void resetSubState() {
	    subState = 0;
	}

	// Writes the given alpha into every non-transparent pixel of a buffer
	private static void setBufferAlpha(int bufferIndex, int alpha) {
	    // Pixels with alpha 0 are skipped, so transparent parts of the page stay transparent.
	    // Every other pixel keeps its RGB and takes the new alpha: 0xFF123456 at alpha 62 becomes
	    // 0x3E123456.
	    if (pixelBuffers[bufferIndex] == null) {
	        return;
	    }
	    for (int i = 0; i < pixelBuffers[bufferIndex].length; i++) {
	        int rgb = pixelBuffers[bufferIndex][i] & 0xffffff;
	        if ((pixelBuffers[bufferIndex][i] & ~0xffffff) != 0) {
	            pixelBuffers[bufferIndex][i] = rgb + (alpha << 24);
	        }
	    }
	}

	// Cross-fades from one slot page to the next, otherwise draws the current page
	private static void updateTransition() {
	    // subState -1 means a fade is running. offscreenImage, which holds the outgoing page, is
	    // drawn first, and the incoming page's pixels are drawn over it with rising alpha: 31, 62
	    // and so on up to 248 over eight frames. fadeAlpha is then clamped to 255, and the ninth
	    // frame ends the fade.
	    if (subState == -1) {
	        if (fadeAlpha == 255) {
	            // At the end, subState becomes the incoming page. After a forward move,
	            // selectedIndex held the outgoing page, so one is added modulo 6 (page 5 wraps to
	            // 0); after a backward move, it already holds the incoming page.
	            subState = selectedIndex;
	            if (transitionState[0] > 0) {
	                subState++;
	                subState %= 6;
	            }
	            selectedIndex = 0;
	            transitionState = null;
	            pixelBuffers = (int[][]) null;
	            return;
	        }
	        graphics.setClip(0, 0, 240, 320);
	        graphics.drawImage(offscreenImage, 0, 0, 0);
	        setBufferAlpha(1, fadeAlpha);
	        fadeAlpha += 31;
	        if (fadeAlpha > 255) {
	            fadeAlpha = 255;
	        }
	        graphics.drawRGB(pixelBuffers[1], 0, offscreenImage.getWidth(), 0, 0,
	                offscreenImage.getWidth(), offscreenImage.getHeight(), true);
	        return;
	    }
	    // A nonzero selectedIndex is the direction left by processInput, which has already moved
	    // subState to the new page. The old page is the new page minus the direction, modulo 6:
	    // moving forward into page 0 leaves page 5, and moving backward into page 5 leaves page 0.
	    if (selectedIndex != 0) {
	        transitionState = new int[4];
	        transitionState[0] = selectedIndex;
	        transitionState[1] -= 30;
	        selectedIndex = subState;
	        if (transitionState[0] > 0) {
	            transitionState[3] = selectedIndex;
	            selectedIndex--;
	            selectedIndex = (selectedIndex + 6) % 6;
	            transitionState[2] = selectedIndex;
	        } else {
	            transitionState[3] = selectedIndex;
	            transitionState[2] = (selectedIndex + 1) % 6;
	        }
	        if (backBuffer != null && offscreenImage != null) {
	            graphics.setClip(0, 0, 240, 320);
	            fadeAlpha = 31;
	            // graphics is pointed at the offscreen surface while both pages are rendered. The
	            // incoming page is drawn first and its pixels copied out; the outgoing page is
	            // then drawn over it, so offscreenImage keeps the outgoing page as the base of the
	            // fade.
	            pixelBuffers = new int[2][];
	            Graphics screenGraphics = graphics;
	            graphics = offscreenGraphics;
	            pixelBuffers[1] = new int[offscreenImage.getWidth() * offscreenImage.getHeight()];
	            if (pixelBuffers[1] == null) {
	                fadeAlpha = 255;
	                return;
	            }
	            if (transitionState[3] < 5) {
	                drawSprite(3, 7, transitionState[3], 0, 0);
	            } else {
	                drawSprite(slotIndices[transitionState[3] - 5], 7, 0, 0, 0);
	            }
	            offscreenImage.getRGB(pixelBuffers[1], 0, offscreenImage.getWidth(), 0, 0,
	                    offscreenImage.getWidth(), offscreenImage.getHeight());
	            if (transitionState[2] < 5) {
	                drawSprite(3, 7, transitionState[2], 0, 0);
	            } else {
	                drawSprite(slotIndices[transitionState[2] - 5], 7, 0, 0, 0);
	            }
	            graphics = screenGraphics;
	            graphics.drawImage(offscreenImage, 0, 0, 0);
	        } else {
	            fadeAlpha = 255;
	        }
	        subState = -1;
	        return;
	    }
	    // With no fade pending, the current page is drawn and input is handled.
	    drawMenuIcons(true);
	    processInput();
	}

	private static void drawMenuIcons(boolean bl) {
	    // Pages 0 to 4 are drawn with sprite 3 and the page number as image variant, and later
	    // pages with sprite slotIndices[subState - 5] and no variant. bl false drops layer 16
	    // (bar, arrows and badge) for use beneath an overlay.
	    int n = 31;
	    if (!bl) {
	        n = 15;
	    }
	    int n2;
	    int n3;
	    int n4;
	    if (subState < 5) {
	        n2 = 3;
	        n3 = n;
	        n4 = subState;
	    } else {
	        n2 = slotIndices[subState - 5];
	        n3 = n;
	        n4 = -1;
	    }
	    drawSprite(n2, n3, n4, 0, 0);
	}

    // Menu Draw Method (translate the menu IDs to the drawTile(tile IDs))
    private static void drawMenuPage(int menuIndex) {
        // itemCount leaves out the row's trailing maxIndex value.
        itemCount = menuTable[menuIndex].length - 1;
        int cellOffset = 0;
        // The background is the screen at the top of the stack, or the one below it when the top
        // is itself page 6 or 7. A menu opened from a menu therefore still shows the original
        // screen underneath.
        if (screenStack[stackTop - 0][0] == 6 || screenStack[stackTop - 0][0] == 7) {
            cellOffset = 0 + 1;
        }
        maxIndex = menuTable[menuIndex][itemCount];
        if (screenStack[stackTop - cellOffset][0] == 4) {
            drawListRows(false);
        } else if (screenStack[stackTop - cellOffset][0] == 5) {
            drawMenuIcons(false);
        } else if (screenStack[stackTop - cellOffset][0] == 10) {
            drawSelectionBox(false);
        } else if (screenStack[stackTop - cellOffset][0] == 12) {
            drawBackdrop();
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(bgColor);
        graphics.fillRect(0, (320 - titleHeight) / 2, 240, titleHeight);
        graphics.setColor(borderColor);
        graphics.drawRect(0, (320 - titleHeight) / 2, 239, titleHeight);
        // Items are centred vertically: with 3 items and lineSpacing 24, startY is (320 - 72) / 2
        // = 124, and the items sit at 124, 148 and 172, each drawn top-centre at x 120.
        int totalH = 320 - itemCount * lineSpacing;
        int startY = (totalH) / 2;
        for (int i = 0; i < itemCount; ++i) {
            if (selectedIndex == i) {
                graphics.setColor(highlightColor);
                graphics.fillRect((240 - highlightWidth) / 2, startY + i * lineSpacing, highlightWidth, lineSpacing);
            }
            setActiveFont(fontIndex);
            drawTile(menuTable[menuIndex][i], graphics, 120, startY + i * lineSpacing, 17);
        }
        selectedMenuId = menuTable[menuIndex][selectedIndex];
        needsRedraw = false;
        processInput();
    }

	private static void drawSongList() {
	    // Lists the menuIds chosen by visibleMenuIds on a plain background, using drawMenuPage's
	    // centring, with string 29 as a bottom-left footer.
	    itemCount = visibleMenuIds.length;
	    graphics.setColor(bgColor);
	    graphics.fillRect(0, 0, 240, 320);
	    int totalH = 320 - itemCount * lineSpacing;
	    int startY = (totalH) / 2;
	    for (int i = 0; i < itemCount; ++i) {
	        if (selectedIndex == i) {
	            graphics.setColor(highlightColor);
	            graphics.fillRect((240 - highlightWidth) / 2, startY + i * lineSpacing, highlightWidth, lineSpacing);
	        }
	        setActiveFont(fontIndex);
	        drawTile(menuIds[visibleMenuIds[i]], graphics, 120, startY + i * lineSpacing, 17);
	    }
	    drawTile(29, graphics, 2, 320 - footerHeight, 36);
	    selectedMenuId = menuIds[visibleMenuIds[selectedIndex]];
	    needsRedraw = false;
	    processInput();
	}

	private static void drawPauseMenu() {
	    // Drawn as an overlay opened from a menu page. pushScreen(8, ...) has already put that
	    // page on the stack, so the background comes from the entry below the top, or one further
	    // down when that entry is also page 6 or 7.
	    itemCount = visibleMenuIds.length;
	    int cellOffset = 0;
	    if (screenStack[stackTop - 1 - 0][0] == 6 || screenStack[stackTop - 1 - 0][0] == 7) {
	        cellOffset++;
	    }
	    if (screenStack[stackTop - 1 - cellOffset][0] == 4) {
	        drawListRows(false);
	    } else if (screenStack[stackTop - 1 - cellOffset][0] == 5) {
	        drawMenuIcons(false);
	    } else if (screenStack[stackTop - 1 - cellOffset][0] == 10) {
	        drawSelectionBox(false);
	    } else if (screenStack[stackTop - 1 - cellOffset][0] == 12) {
	        drawBackdrop();
	    }
	    graphics.setClip(0, 0, 240, 320);
	    graphics.setColor(bgColor);
	    graphics.fillRect(0, (320 - titleHeight) / 2, 240, titleHeight);
	    graphics.setColor(borderColor);
	    graphics.drawRect(0, (320 - titleHeight) / 2, 239, titleHeight);
	    int totalH = 320 - itemCount * lineSpacing;
	    int startY = (totalH) / 2;
	    for (int i = 0; i < itemCount; ++i) {
	        if (selectedIndex == i) {
	            graphics.setColor(highlightColor);
	            graphics.fillRect((240 - highlightWidth) / 2, startY + i * lineSpacing, highlightWidth, lineSpacing);
	        }
	        setActiveFont(fontIndex);
	        drawTile(menuIds[visibleMenuIds[i]], graphics, 120, startY + i * lineSpacing, 17);
	    }
	    selectedMenuId = menuIds[visibleMenuIds[selectedIndex]];
	    needsRedraw = false;
	    processInput();
	}

	private static void drawExitScreen() {
	    // The sprite is drawn once; later frames only handle input, because the back buffer keeps
	    // the image.
	    if (subState == 0) {
	        drawSprite(8, 31, -1, 0, 0);
	        ++subState;
	    }
	    processInput();
	}

	private static void drawSelectionBox(boolean bl) {
	    // bl true is the active screen 10; false draws it under a menu, and only while needsRedraw
	    // is set. When active without a pending full redraw, the clip is limited to the two option
	    // rows, so only the highlight area is repainted over sprite 5.
	    if (!needsRedraw && !bl) {
	        return;
	    }
	    if (!needsRedraw) {
	        graphics.setClip(120 - boxWidth / 2 - 1, listOffsetY, boxWidth + 2, rowStep * 2);
	    } else {
	        graphics.setClip(0, 0, 240, 320);
	    }
	    drawSprite(5, 31, subState, 0, 0);
	    if (bl) {
	        graphics.setColor(highlightBoxColor);
	        // The highlight is a highlightBoxColor band rowStep tall, overlaid by a barColor band
	        // inset 2 px at top and bottom; with cellSize 30, the band is 32 px with a 28 px core.
	        graphics.fillRect(120 - boxWidth / 2, selectedIndex * rowStep + listOffsetY, boxWidth, rowStep);
	        graphics.setColor(barColor);
	        graphics.fillRect(120 - boxWidth / 2, selectedIndex * rowStep + listOffsetY + 2, boxWidth, rowStep - 4);
	    }
	    setActiveFont(boxFontIndex);
	    // Strings 11 and 12 are centred horizontally and placed in the middle of their rows by
	    // offsetting y by (rowStep - lineHeight) / 2.
	    int textY = listOffsetY + (rowStep - lineHeight) / 2;
	    drawTile(11, graphics, 120, textY, 17);
	    textY += rowStep;
	    drawTile(12, graphics, 120, textY, 17);
	    needsRedraw = false;
	    if (bl) {
	        processInput();
	    }
	}

	private static void drawCreditsScreen() {
	    // Hand-over screen. While the bar fills to frameCounter out of 24 (pushScreen zeroed the
	    // counter), steps 0 to 3 each free one group of assets per frame: pictures, sounds,
	    // sprites, then font and strings. Step 4 creates the chosen module, step 5 waits 3000 ms
	    // and clears to black, and step 6 starts the module.
	    graphics.setClip(0, 0, 240, 320);
	    int n2;
	    int n;
	    if (subState < 3) {
	        n = 6;
	        n2 = 31;
	        drawSprite(n, n2, frameCounter, 24, frameCounter);
	    } else if (subState < 5) {
	        n = 6;
	        n2 = 16;
	        drawSprite(n, n2, frameCounter, 24, frameCounter);
	    }
	    switch (subState){
	        case 0:
	            ++subState;
	            runLoadStep(6, false);
	            return;
	        case 1:
	            ++subState;
	            runLoadStep(4, false);
	            return;
	        case 2:
	            ++subState;
	            runLoadStep(3, false);
	            return;
	        case 3:
	            ++subState;
	            runLoadStep(2, false);
	            // The attribute key needs string 62 + languageIndex, so it is read before step 1
	            // frees the string table; openFullVersionUrl keeps this value when its own lookup
	            // returns null.
	            pendingUrl = ((MIDlet) CMIDlet.midlet).getAppProperty(new StringBuffer().append("Full-Version-URL-").append(getStringAt(62 + languageIndex)).toString());
	            runLoadStep(1, false);
	            return;
	        case 4:
	            if (frameCounter < 24) {
	                return;
	            }
	            ++subState;
	            elapsedTime = 0L;
	            handleMenuAction(0);
	            return;
	        case 5:
	            elapsedTime += frameDelta;
	            if (isTimeUp(elapsedTime, 3000L)) {
	                ++subState;
	                graphics.setColor(0);
	                graphics.fillRect(0, 0, 240, 320);
	            }
	            return;
	        case 6:
	            handleMenuAction(1);
	            return;
	    }
	    return;
	}

	private static void loadResources() {
	    // Rebuilds what the hand-over freed, one step per frame: strings, the font, then the
	    // images sprite 7 needs, before pushing dialog 12.
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 240, 320);
	    switch (subState){
        case 0:
            textData = null;
            textOffsets = null;
            runLoadStep(1, true);
            ++subState;
            return;
        case 1:
            runLoadStep(2, true);
            ++subState;
            return;
        case 2:
            loadResource("/spr", true);
            for (int i = 9; i < 9 + spriteTable[7][8]; ++i) {
                int imageId = imageTable[spriteTable[7][i]][0];
                // Pictures below 15 are replaced by the languageIndex variant within their group
                // of five (picture 7 with index 3 becomes 5 + 3 = 8) and loaded from the picture
                // pack. Other ids are read from the sprite pack at entry id - 20, matching how
                // runLoadStep(3) fills images 21 to 35 from entries 1 to 15.
                if (languageIndex != -1 && imageId < 15) {
                    imageId = imageId / 5 * 5 + languageIndex;
                }
                if (imageId < 15) {
                    loadResource("/pic", true);
                    GameCore.images[imageId] = loadSprite(imageId);
                } else {
                	loadResource("/spr", true);
                	GameCore.images[imageId] = loadSprite(imageId - 20);
                }
                // Each image releases its pack right away, so only one pack is held in memory at a
                // time.
                releaseResources();
            }
            releaseResources();
            ++subState;
            return;
        case 3:
            ++subState;
            return;
        case 4:
            pushScreen(12, 0, 0);
            return;
	    }
	    return;
	}

	private static void drawDialog() {
	    drawBackdrop();
	    needsRedraw = false;
	    processInput();
	}

	private static void drawBackdrop() {
	    // Sprite 7 is drawn with languageIndex as variant, and only when a full redraw is due.
	    if (needsRedraw) {
	        graphics.setClip(0, 0, 240, 320);
	        drawSprite(7, 31, languageIndex, 0, 0);
	        return;
	    }
	}

    /**
     * Draws one spriteTable row in layers chosen by bit flags: 1 is the background fill, 2 the
     * images, 4 the texts, 8 the soft keys, and 16 the progress bar, bouncing arrows and blinking
     * badge. 31 draws everything and 15 everything but layer 16. variant picks the picture within
     * each group of five; total and current scale the bar.
     */
    private static void drawSprite(int spriteId, int layers, int variant, int total, int current) {
        if ((layers & 1) != 0) {
            fillGradient(graphics, spriteTable[spriteId][0],
                    spriteTable[spriteId][1], spriteTable[spriteId][2]);
        }
        if ((layers & 2) != 0) {
            for (int i = 9; i < 9 + spriteTable[spriteId][8]; ++i) {
                int imgId = imageTable[spriteTable[spriteId][i]][0];
                // Pictures below 15 come in groups of five, so a variant picks one within the
                // group: picture 7 with variant 3 becomes 5 + 3 = 8, and variant -1 leaves the id
                // unchanged.
                if (variant != -1 && imgId < 15) {
                    imgId = imgId / 5 * 5 + variant;
                }
                Image img = getImage(imgId);
                graphics.drawImage(
                        img,
                        imageTable[spriteTable[spriteId][i]][1],
                        imageTable[spriteTable[spriteId][i]][2],
                        imageTable[spriteTable[spriteId][i]][3]);
            }
        }
        if ((layers & 4) != 0) {
            int count = spriteTable[spriteId][8];
            int start = 9 + count + 1;
            int end = start + spriteTable[spriteId][9 + spriteTable[spriteId][8]];
            for (int i = start; i < end; ++i) {
                setActiveFont(textTable[spriteTable[spriteId][i]][5]);
                int tileId = textTable[spriteTable[spriteId][i]][0];
                // String ids from 1000 up depend on variant: an even offset gives 53 + 2 * variant
                // and an odd offset 52 + 2 * variant, so 1000 with variant 1 gives 55.
                if (tileId >= 1000) {
                    int offset = tileId - 1000;
                    tileId = (offset % 2 == 0 ? 2 : 1) + (51 + variant * 2);
                }
                // String 5 is drawn with the MIDlet-Version attribute appended, and string 13 with
                // the variant's counter from recordData.
                if (tileId == 5) {
                    drawLabel(new StringBuffer().append(getStringAt(5)).append(" ")
                            .append(((MIDlet) CMIDlet.midlet).getAppProperty("MIDlet-Version")).toString(),
                            graphics,
                            textTable[spriteTable[spriteId][i]][1],
                            textTable[spriteTable[spriteId][i]][2],
                            textTable[spriteTable[spriteId][i]][4]);
                } else if (tileId == 13) {
                    drawLabel(new StringBuffer().append(getStringAt(13)).append(" ")
                            .append((int) recordData[variant]).toString(),
                            graphics,
                            textTable[spriteTable[spriteId][i]][1],
                            textTable[spriteTable[spriteId][i]][2],
                            textTable[spriteTable[spriteId][i]][4]);
                } else {
                    // String 18 becomes 30, 31, 32 or 33 according to the variant's optionFlags,
                    // with later checks overriding earlier ones.
                    if (tileId == 18) {
                        if ((optionFlags[variant] & 1) == 1) {
                            tileId = 30;
                        }
                        if ((optionFlags[variant] & 2) >> 1 == 1) {
                            tileId = 31;
                        }
                        if ((optionFlags[variant] & 4) >> 2 == 1) {
                            tileId = 32;
                        }
                        if ((optionFlags[variant] & 8) >> 3 == 1) {
                            tileId = 33;
                        }
                    }
                    // A positive wrap width sends the string through drawTileRange, which breaks
                    // lines at spaces; 0 draws it unwrapped.
                    if (textTable[spriteTable[spriteId][i]][3] > 0) {
                        drawTileRange(tileId, graphics,
                                textTable[spriteTable[spriteId][i]][1],
                                textTable[spriteTable[spriteId][i]][2],
                                textTable[spriteTable[spriteId][i]][3],
                                textTable[spriteTable[spriteId][i]][4]);
                    } else {
                        drawTile(tileId, graphics,
                                textTable[spriteTable[spriteId][i]][1],
                                textTable[spriteTable[spriteId][i]][2],
                                textTable[spriteTable[spriteId][i]][4]);
                    }
                }
            }
        }
        // Soft keys are anchored BOTTOM|LEFT at marginX and BOTTOM|RIGHT at 240 - marginX. An
        // iconTable kind of 0 draws a string in the given font, and any other kind draws an image.
        if ((layers & 8) != 0) {
            if (spriteTable[spriteId][3] != 255) {
                if (iconTable[spriteTable[spriteId][3]][0] == 0) {
                    setActiveFont(iconTable[spriteTable[spriteId][3]][2]);
                    drawTile(iconTable[spriteTable[spriteId][3]][1], graphics,
                            marginX, 320 - footerHeight, 36);
                } else {
                    Image img = getImage(iconTable[spriteTable[spriteId][3]][1]);
                    graphics.drawImage(img, marginX, 320 - footerHeight, 36);
                }
            }
            if (spriteTable[spriteId][4] != 255) {
                if (iconTable[spriteTable[spriteId][4]][0] == 0) {
                    setActiveFont(iconTable[spriteTable[spriteId][4]][2]);
                    drawTile(iconTable[spriteTable[spriteId][4]][1], graphics,
                            240 - marginX, 320 - footerHeight, 40);
                } else {
                    Image img = getImage(iconTable[spriteTable[spriteId][4]][1]);
                    graphics.drawImage(img, 240 - marginX, 320 - footerHeight, 40);
                }
            }
        }
        if ((layers & 16) != 0) {
            // The bar is a frame 1 px larger on every side in the frame colour, then a fill of
            // width barW * current / total; a total of 0 skips the bar, which also avoids dividing
            // by zero.
            if (spriteTable[spriteId][5] != 255 && total > 0) {
                int barX = 120 - barTable[spriteTable[spriteId][5]][1] / 2;
                int barY = barTable[spriteTable[spriteId][5]][0];
                int barW = barTable[spriteTable[spriteId][5]][1];
                int barH = barTable[spriteTable[spriteId][5]][2];
                graphics.setColor(barTable[spriteTable[spriteId][5]][3]);
                graphics.fillRect(barX - 1, barY - 1, barW + 2, barH + 2);
                graphics.setColor(barTable[spriteTable[spriteId][5]][4]);
                graphics.fillRect(barX, barY, barW * current / total, barH);
            }
            if (spriteTable[spriteId][6] != 255) {
                // The arrow offset bounces between 0 and the travel distance by step each frame,
                // holding still for one frame at each end while the direction flips: travel 10
                // with step 2 gives 0, 2, ... 10, a pause, then 8 ... 0 and another pause.
                if (scrollDirection == 1 && scrollOffset < animTable[spriteTable[spriteId][6]][1]) {
                    scrollOffset += animTable[spriteTable[spriteId][6]][2];
                } else if (scrollDirection == -1 && scrollOffset > 0) {
                    scrollOffset -= animTable[spriteTable[spriteId][6]][2];
                } else {
                    scrollDirection = -scrollDirection;
                }
                int animX = animTable[spriteTable[spriteId][6]][0] + scrollOffset;
                // The left arrow shows images[25] while a key with mask 1 or 1024 was pressed this
                // frame, and images[24] otherwise. The right arrow mirrors it at 240 - x, using
                // images[23] for masks 2 or 4096 and images[22] otherwise.
                if ((heldKeys & 1025) != 0) {
                    graphics.drawImage(images[25], animX, 160, 6);
                } else {
                    graphics.drawImage(images[24], animX, 160, 6);
                }
                if ((heldKeys & 4098) != 0) {
                    graphics.drawImage(images[23], 240 - animX, 160, 10);
                } else {
                    graphics.drawImage(images[22], 240 - animX, 160, 10);
                }
            }
            // During blinkPhase, the badge is drawn centred on x 120 around its centre y, with its
            // text wrapped to width - 4 and centred both ways (anchor 3).
            if (blinkPhase && spriteTable[spriteId][7] != 255) {
                int badgeX = 120 - badgeTable[spriteTable[spriteId][7]][3] / 2;
                int badgeY = badgeTable[spriteTable[spriteId][7]][2] - badgeTable[spriteTable[spriteId][7]][4] / 2;
                int badgeW = badgeTable[spriteTable[spriteId][7]][3];
                int badgeH = badgeTable[spriteTable[spriteId][7]][4];
                graphics.setColor(badgeTable[spriteTable[spriteId][7]][6]);
                graphics.fillRect(badgeX, badgeY, badgeW, badgeH);
                graphics.setColor(badgeTable[spriteTable[spriteId][7]][5]);
                graphics.drawRect(badgeX, badgeY, badgeW, badgeH);
                setActiveFont(badgeTable[spriteTable[spriteId][7]][1]);
                drawTileRange(badgeTable[spriteTable[spriteId][7]][0],
                        graphics, 120,
                        badgeTable[spriteTable[spriteId][7]][2],
                        badgeW - 4, 3);
            }
        }
    }

	private static Image getImage(int n) {
	    return images[n];
	}

    /**
     * Type 0 is a solid fill. Types 1 and 2 interpolate each channel in 16.16 fixed point: each
     * channel is moved into bits 16 to 23, so the per-row step keeps a fraction. Red from 0x00 to
     * 0xA0 with type 1 steps by 0xA00000 / 320 = 0x8000 and reaches 0x80 at row 160. Type 2
     * doubles the step and draws rows 0 to 160 from both the top and the bottom edge, mirroring
     * the gradient.
     */
    private static void fillGradient(Graphics g, int type, int startColor, int endColor) {
        if (type == 0) {
            g.setColor(startColor);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        if (type == 1 || type == 2) {
            int colorRStart = 0xff0000 & startColor >> 16 << 16;
            int colorGStart = 0xff0000 & startColor >> 8 << 16;
            int colorBStart = 0xff0000 & startColor >> 0 << 16;
            int endColorR = 0xff0000 & endColor >> 16 << 16;
            int endColorG = 0xff0000 & endColor >> 8 << 16;
            int endColorB = 0xff0000 & endColor >> 0 << 16;
            int diffR = (endColorR - colorRStart) * type / 320;
            int diffG = (endColorG - colorGStart) * type / 320;
            int diffB = (endColorB - colorBStart) * type / 320;

            for (int y = 0; y <= 320 / type; ++y) {
                int blendR = colorRStart + y * diffR;
                int blendG = colorGStart + y * diffG;
                int blendB = colorBStart + y * diffB;
                int finalColor = 0;
                // Each channel's integer part is shifted back to its own byte of the RGB value.
                finalColor += 0xff0000 & blendR >> 0;
                finalColor += 0xff00 & blendG >> 8;
                finalColor += 0xff & blendB >> 16;
                g.setColor(finalColor);
                g.drawLine(0, y, 240, y);
                if (type == 2) {
                    g.drawLine(0, 320 - y, 240, 320 - y);
                }
            }
        }
    }

	// Key Input method
    private static void processInput() {
        // Combined masks come from keyToMask: 0x104 is key code -1 or digit 2, 0x4008 is code -2
        // or digit 8, 0x810 is code -5 or digit 5, 0x20 is code -6 and 0x40 is code -7.
        // heldKeys-based moves repeat every frame in which the key was pressed, while
        // releasedKeys-based actions fire once per run of presses.
        switch (screenState) {
        case 1:
        case 8:
            // Each move reloads string table 2 + index into textData, so the list redraws in the
            // highlighted table at once. Moving up from maxIndex wraps to the last item, and
            // moving down from the last item wraps to maxIndex.
            if ((heldKeys & 0x104) != 0) {
                playSoundSlot(1);
                selectedIndex = selectedIndex > maxIndex
                        ? --selectedIndex : itemCount - 1;
                textData = null;
                textOffsets = null;
                loadResource("/str", true);
                savedSlot = (byte) selectedIndex;
                loadFont(readResource(2
                        + (savedSlot != -1 ? (int) savedSlot : 0), false),
                        null);
                releaseResources();
                needsRedraw = true;
            }
            if ((heldKeys & 0x4008) != 0) {
                playSoundSlot(1);
                selectedIndex = selectedIndex < itemCount - 1
                        ? ++selectedIndex : maxIndex;
                textData = null;
                textOffsets = null;
                loadResource("/str", true);
                savedSlot = (byte) selectedIndex;
                loadFont(readResource(2
                        + (savedSlot != -1 ? (int) savedSlot : 0), false),
                        null);
                releaseResources();
                needsRedraw = true;
            }
            // Confirm also accepts key code -6 here. It stores the index as savedSlot in record 2;
            // from screen 1 it goes straight to the start screen without a pop, and otherwise it
            // returns to the previous screen.
            if ((releasedKeys & 0x830) != 0) {
                savedSlot = (byte) selectedIndex;
                saveSlot();
                playSoundSlot(0);
                if (screenState == 1) {
                    screenState = 2;
                    break;
                }
                popScreen();
            }
            break;
        case 2:
            // The mask 32 soft key enters with sound on and the mask 64 one with sound off; both
            // push the help loader (3).
            if ((heldKeys & 0x20) != 0 || (heldKeys & 0x40) != 0) {
                soundEnabled = (releasedKeys & 0x20) != 0;
                pushScreen(3, 0, 0);
            }
            break;
        case 4:
            if ((heldKeys & 0x104) != 0) {
                playSoundSlot(1);
                // subState 1 restarts the marquee for the new row, and scrollTop follows the
                // cursor so that it stays within the five visible rows.
                subState = 1;
                if (selectedIndex > 0) {
                    --selectedIndex;
                    if (selectedIndex < scrollTop) {
                        scrollTop = selectedIndex;
                    }
                }
            }
            if ((heldKeys & 0x4008) != 0) {
                playSoundSlot(1);
                subState = 1;
                if (selectedIndex < 5) {
                    ++selectedIndex;
                    if (selectedIndex >= scrollTop + 5) {
                        ++scrollTop;
                    }
                }
            }
            if ((releasedKeys & 0x810) != 0) {
                playSoundSlot(0);
                resetSubState();
                pushScreen(5, selectedIndex, 0);
                selectedIndex = 0;
            }
            if ((releasedKeys & 0x20) != 0) {
                resetSubState();
                pushScreen(6, subState, 0);
            }
            break;
        case 5:
            // Left and right (masks 1 or 1024, and 2 or 4096) move to the previous or next of the
            // six pages, wrapping, and leave the direction in selectedIndex; updateTransition
            // turns it into a cross-fade on the next frame.
            if ((heldKeys & 0x401) != 0) {
                playSoundSlot(1);
                selectedIndex = -1;
                subState = subState > 0 ? --subState : 5;
            }
            if ((heldKeys & 0x1002) != 0) {
                playSoundSlot(1);
                selectedIndex = 1;
                subState = subState < 5 ? ++subState : 0;
            }
            if ((releasedKeys & 0x20) != 0) {
                pushScreen(7, subState, 0);
            }
            // Confirm opens the selection box for pages 0 to 4; on page 5 it sets pendingExit, so
            // run opens the attribute named by string 67.
            if ((releasedKeys & 0x810) != 0) {
                playSoundSlot(0);
                if (subState < 5) {
                    pushScreen(10, subState, 0);
                } else {
                    pendingExit = true;
                }
            }
            break;
        case 6:
        case 7:
        case 13:
            if ((heldKeys & 0x104) != 0) {
                playSoundSlot(1);
                selectedIndex = selectedIndex > maxIndex
                        ? --selectedIndex : itemCount - 1;
            }
            if ((heldKeys & 0x4008) != 0) {
                playSoundSlot(1);
                selectedIndex = selectedIndex < itemCount - 1
                        ? ++selectedIndex : maxIndex;
            }
            if ((releasedKeys & 0x810) != 0) {
                playSoundSlot(0);
                // 21 ends the loop, 22 and 24 close the menu, 35 opens the pause list at
                // savedSlot, 25 opens the exit screen, 26 pops back to the options list, and 27
                // opens page 13 with the cursor on index 2.
                switch (selectedMenuId) {
                case 21:
                    exitRequested = true;
                    break;
                case 22:
                    popScreen();
                    break;
                case 35:
                    pushScreen(8, subState,
                            savedSlot != -1 ? (int) savedSlot : 0);
                    break;
                case 24:
                    popScreen();
                    break;
                case 25:
                    pushScreen(9, 0, 0);
                    break;
                case 26:
                    do {
                        popScreen();
                    } while (screenState != 4);
                    break;
                case 27:
                    pushScreen(13, subState, 2);
                    break;
                }
            }
            break;
        case 9:
            // The exit screen is popped together with the menu it was opened from.
            if ((releasedKeys & 0x40) != 0) {
                popScreen();
                popScreen();
            }
            break;
        case 10:
            if ((heldKeys & 0x104) != 0) {
                playSoundSlot(1);
                selectedIndex = selectedIndex > 0
                        ? --selectedIndex : 1;
            }
            if ((heldKeys & 0x4008) != 0) {
                playSoundSlot(1);
                selectedIndex = selectedIndex < 1
                        ? ++selectedIndex : 0;
            }
            if ((releasedKeys & 0x20) != 0) {
                pushScreen(7, subState, 0);
            }
            // Confirm records the page as languageIndex, which later picks the URL key and the
            // module. Row 0 requests the store URL; row 1 opens the hand-over screen 11.
            if ((releasedKeys & 0x810) != 0) {
                playSoundSlot(0);
                languageIndex = subState;
                if (selectedIndex != 0) {
                    pushScreen(11, 0, 0);
                    break;
                }
                pendingUrlOpen = true;
            }
            break;
        case 12:
            // Key code -7 opens page 13, and confirm or key code -6 requests the store URL.
            if ((releasedKeys & 0x40) != 0) {
                pushScreen(13, 0, 2);
            }
            if ((releasedKeys & 0x830) != 0) {
                playSoundSlot(0);
                pendingUrlOpen = true;
            }
            break;
        }
    }

	private static void openFullVersionUrl() {
	    String appProperty;
	    // Looks up the attribute named Full-Version-URL- followed by string 62 + languageIndex;
	    // when it is missing, the previous pendingUrl is kept. urlLaunched is set before
	    // platformRequest, so a hideNotify caused by the request pushes no menu, and destroyApp
	    // follows whatever the request does.
	    if ((appProperty = ((MIDlet) CMIDlet.midlet).getAppProperty(new StringBuffer().append("Full-Version-URL-").append(getStringAt(62 + languageIndex)).toString())) != null) {
	        pendingUrl = appProperty;
	    }
	    try {
	        urlLaunched = true;
	        ((MIDlet) CMIDlet.midlet).platformRequest(pendingUrl);
	    } catch (Exception ex) {
	    }
	    CMIDlet.midlet.destroyApp(true);
	}

	private static void openUrl(String string) {
	    // null reads the attribute named by string 67; otherwise the argument itself is the
	    // attribute name.
	    if (string == null) {
	        pendingUrl = ((MIDlet) CMIDlet.midlet).getAppProperty(getStringAt(67));
	    } else {
	        pendingUrl = ((MIDlet) CMIDlet.midlet).getAppProperty(string);
	    }
	    try {
	        urlLaunched = true;
	        ((MIDlet) CMIDlet.midlet).platformRequest(pendingUrl);
	    } catch (Exception ex) {
	    }
	    CMIDlet.midlet.destroyApp(true);
	}

	private static void handleMenuAction(int n) {
	    // Each languageIndex owns two cases: 2 * index creates the module and 2 * index + 1 starts
	    // it, so index 2 with n = 1 gives case 5, MPL2.Launcher.start2(). n = 1 first blacks the
	    // screen and sets exitRequested and screen 15, so the loop ends after this frame. Indexes
	    // outside 0 to 4 do nothing.
	    if (n == 1) {
	        graphics.setColor(0);
	        graphics.fillRect(0, 0, 240, 320);
	        exitRequested = true;
	        screenState = 15;
	    }
	    switch ((languageIndex * 2) + n){
	        case 0:
	            stageLoader = new StageLoader();
	            return;
	        case 1:
	            MBO2.StageLoader.load();
	            return;
	        case 2:
	            menuLoader = new GameApp();
	            return;
	        case 3:
	            GameApp.showGame();
	            return;
	        case 4:
	            effectLoader = new MPL2.Launcher();
	            return;
	        case 5:
	            MPL2.Launcher.start2();
	            return;
	        case 6:
	            musicLoader = new ASP4.Cache();
	            return;
	        case 7:
	            ASP4.Cache.load();
	            return;
	        case 8:
	            creditsLoader = new CreditsLoader();
	            return;
	        case 9:
	            CreditsLoader.load();
	            return;
	    }
	    return;
	}

	public static void openCredits() {
	    // Screen 14 from step 0 reloads strings, font and sprite 7's images, then opens dialog 12.
	    screenState = 14;
	    subState = 0;
	}

	public static void showFullVersionPrompt() {
	    // urlLaunched is cleared so that the request made here is the one that sets it.
	    screenState = 12;
	    urlLaunched = false;
	    openFullVersionUrl();
	}

    /**
     * Saves the current triple and switches screens. frameCounter restarts at 0, which the
     * hand-over bar and hideNotify depend on. The stack has 20 entries, so nesting must stay
     * within that.
     */
    private static void pushScreen(int newScreen, int newSub, int newSelected) {
        screenStack[++stackTop][0] = screenState;
        screenStack[stackTop][1] = subState;
        screenStack[stackTop][2] = selectedIndex;
        screenState = newScreen;
        subState = newSub;
        selectedIndex = newSelected;
        frameCounter = 0;
        needsRedraw = true;
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Restores the last saved triple, except the entry at index 0, which is never popped: with one
     * entry or none, it returns false and leaves the screen unchanged.
     */
    private static boolean popScreen() {
        if (stackTop > 0) {
            screenState = screenStack[stackTop][0];
            subState = screenStack[stackTop][1];
            selectedIndex = screenStack[stackTop--][2];
            needsRedraw = true;
            graphics.setClip(0, 0, 240, 320);
            return true;
        }
        return false;
    }

    /**
     * load true builds and false frees, by step: 1 string table, 2 font, 3 images 21 to 35, 4
     * sounds, 5 image 20, 6 pictures 0 to 14 with the offscreen surface, and 7 the config tables
     * (load only). Most steps release their pack before returning, but step 6 keeps the picture
     * pack open across calls. The result is true except while step 6 still has pictures left.
     */
    private static boolean runLoadStep(int step, boolean load) {
        if (load) {
            readPos = 0;
            switch (step) {
            case 1:
                loadResource("/str", true);
                // Table 2 + savedSlot is installed, or table 2 when savedSlot is -1; loadFont
                // keeps any table already present, so callers null textData first.
                loadFont(
                        readResource(2
                                + (savedSlot != -1 ? (int) savedSlot : 0),
                                false),
                        null);
                releaseResources();
                break;
            case 2:
                lineWidths = new int[30];
                loadResource("/str", true);
                fontImages = new Image[2];
                charWidths = new char[256][4];
                // Entry 0 of the string pack starts with a 2-byte length and a PNG of that length,
                // followed by a 2-byte glyph table size and 5-byte glyph records.
                byte[] pngData = readResource(0, false);
                int pngLen = readShort(pngData);
                // readPos is rewound so readImage reads the length again and decodes the PNG. This
                // must happen before loadRecoloredPng patches the palette in place, so image 0
                // keeps the original colours and image 1 gets the recoloured ones.
                readPos = 0;
                fontImages[0] = readImage(pngData);
                fontImages[1] = loadRecoloredPng(pngData, 2, pngLen, paletteKey);
                int entryCount = readShort(pngData) / 5;
                for (int i = 0; i < entryCount; i++) {
                    // Each record holds a character code, atlas x, atlas y, width and height, so a
                    // 100-byte table describes 20 glyphs; lineHeight keeps the tallest height
                    // seen.
                    int ch = readChar(pngData) & 0xff;
                    charWidths[ch][0] = readChar(pngData);
                    charWidths[ch][1] = readChar(pngData);
                    charWidths[ch][2] = readChar(pngData);
                    charWidths[ch][3] = readChar(pngData);
                    lineHeight = charWidths[ch][3] > lineHeight ? (int) charWidths[ch][3] : lineHeight;
                }
                setActiveFont(0);
                releaseResources();
                break;
            case 3:
                loadResource("/spr", true);
                if (images == null) {
                    images = new Image[36];
                }
                for (int i = 1; i < 15 + 1; i++) {
                    images[20 + i] = loadSprite(i);
                }
                releaseResources();
                break;
            case 4:
                loadSounds();
                break;
            case 5:
                loadResource("/spr", true);
                images[20] = loadSprite(0);
                releaseResources();
                break;
            case 6:
                if (offscreenImage == null) {
                    // The offscreen surface matches the back buffer's size, so a backBuffer must
                    // exist before this step runs.
                    offscreenImage = Image.createImage(backBuffer.getWidth(),
                            backBuffer.getHeight());
                }
                if (offscreenGraphics == null && offscreenImage != null) {
                    offscreenGraphics = offscreenImage.getGraphics();
                }
                // The first call (counter 0) opens the picture pack; each call then decodes
                // picture selectedIndex, and the pack is released once the counter reaches 15.
                if (selectedIndex == 0) {
                    if (images == null) {
                        images = new Image[36];
                    }
                    loadResource("/pic", true);
                }
                // One picture is loaded per call
                if (selectedIndex < 15) {
                    images[0 + selectedIndex] = loadSprite(selectedIndex);
                }
                if (selectedIndex < 15) {
                    ++selectedIndex;
                    if (selectedIndex == 15) {
                        releaseResources();
                    }
                    return false;
                }
                break;
            case 7:
                loadResource("/str", true);
                // Entry 1 holds little-endian ints. Two are skipped, then come the seven tables in
                // order, each preceded by its row count (spriteTable also by each row's length),
                // then the layout and colour values in the fixed order below. One value after
                // highlightColor is read and discarded, and reordering any read shifts every value
                // after it.
                byte[] configData = readResource(1, false);
                readPos = 0;
                readInt(configData);
                readInt(configData);
                int tableA = readInt(configData);
                int[] sizesA = new int[tableA];
                spriteTable = new int[tableA][];
                for (int i = 0; i < tableA; i++) {
                    int size = readInt(configData);
                    spriteTable[i] = new int[size];
                    sizesA[i] = size;
                }
                for (int i = 0; i < tableA; i++) {
                    for (int j = 0; j < sizesA[i]; j++) {
                        int val = readInt(configData);
                        spriteTable[i][j] = val;
                    }
                }
                int tableB = readInt(configData);
                imageTable = new int[tableB][4];
                for (int i = 0; i < tableB; i++) {
                    for (int j = 0; j < 4; j++) {
                        int val = readInt(configData);
                        imageTable[i][j] = val;
                    }
                }
                int tableC = readInt(configData);
                textTable = new int[tableC][6];
                for (int i = 0; i < tableC; i++) {
                    for (int j = 0; j < 6; j++) {
                        int val = readInt(configData);
                        textTable[i][j] = val;
                    }
                }
                int tableD = readInt(configData);
                iconTable = new int[tableD][3];
                for (int i = 0; i < tableD; i++) {
                    for (int j = 0; j < 3; j++) {
                        int val = readInt(configData);
                        iconTable[i][j] = val;
                    }
                }
                int tableE = readInt(configData);
                barTable = new int[tableE][5];
                for (int i = 0; i < tableE; i++) {
                    for (int j = 0; j < 5; j++) {
                        int val = readInt(configData);
                        barTable[i][j] = val;
                    }
                }
                int tableF = readInt(configData);
                animTable = new int[tableF][3];
                for (int i = 0; i < tableF; i++) {
                    for (int j = 0; j < 3; j++) {
                        int val = readInt(configData);
                        animTable[i][j] = val;
                    }
                }
                int tableG = readInt(configData);
                badgeTable = new int[tableG][7];
                for (int i = 0; i < tableG; i++) {
                    for (int j = 0; j < 7; j++) {
                        int val = readInt(configData);
                        badgeTable[i][j] = val;
                    }
                }
                marginX = readInt(configData);
                footerHeight = readInt(configData);
                iconGap = readInt(configData);
                cellSize = readInt(configData);
                rowGap = readInt(configData);
                labelWidth = readInt(configData);
                listTop = readInt(configData);
                labelGap = readInt(configData);
                titleHeight = readInt(configData);
                highlightWidth = readInt(configData);
                fontIndex = readInt(configData);
                listOffsetY = readInt(configData);
                boxWidth = readInt(configData);
                boxFontIndex = readInt(configData);
                lineGap = readInt(configData);
                charSpacing = readInt(configData);
                selectorStyle = readInt(configData);
                textColorA = readInt(configData);
                bgColor = readInt(configData);
                borderColor = readInt(configData);
                highlightColor = readInt(configData);
                readInt(configData);
                barColor = readInt(configData);
                highlightBoxColor = readInt(configData);
                shadowColor = readInt(configData);
                paletteKey = readInt(configData);
                idleColor = readInt(configData);
                // Derived sizes: with labelWidth 150, cellSize 30 and labelGap 6, rowWidth is 186,
                // rows and icon slots are 30, progressOffset is 150 and rowStep is 32.
                rowWidth = labelWidth + cellSize + labelGap;
                rowHeight = cellSize;
                iconSlotWidth = cellSize;
                progressOffset = rowWidth - iconSlotWidth - labelGap;
                lineSpacing = cellSize;
                rowStep = cellSize + 2;
                releaseResources();
                break;
            }
        } else {
            switch (step) {
            // Freeing only drops references (and closes players) so the gc call below can reclaim
            // memory; a freed item must be loaded again before anything draws with it.
            case 1:
                textData = null;
                textOffsets = null;
                break;
            case 2:
                fontImages = null;
                charWidths = (char[][]) null;
                lineWidths = null;
                break;
            case 3:
                for (int i = 21; i <= 35; i++) {
                	GameCore.images[i] = null;
                }
                break;
            case 4:
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        players[i].close();
                    }
                    players[i] = null;
                }
                soundData = (byte[][]) null;
                break;
            case 5:
            	GameCore.images[20] = null;
                break;
            case 6:
                readPos = 0;
                for (int i = 0; i <= 14; i++) {
                    GameCore.images[i] = null;
                }
                offscreenImage = null;
                offscreenGraphics = null;
                break;
            }
        }
        System.gc();
        return true;
    }

    /**
     * Patches the PNG held in data[start .. start + length) in place. It finds the PLTE chunk,
     * replaces every palette entry equal to shadowColor with targetColor, recomputes that chunk's
     * CRC-32 over its type and data as PNG requires, writes the CRC after the data, and decodes
     * the patched bytes. A chunk whose CRC does not match may be rejected by the decoder.
     */
    private static Image loadRecoloredPng(byte[] data, int start, int length,
            int targetColor) {
        int marker = 0;
        for (int i = start; marker == 0 && i < start + length; i++) {
            if ((data[i] & 0xff) == 'P' && (data[i + 1] & 0xff) == 'L'
                    && (data[i + 2] & 0xff) == 'T' && (data[i + 3] & 0xff) == 'E') {
                marker = i;
            }
        }
        // The chunk length is the big-endian int in the 4 bytes before the type, and palette
        // entries are 3-byte RGB triples, so a 48-byte chunk holds 16 entries.
        int plteLen = (data[marker - 4] << 24 & ~0xffffff)
                + (data[marker - 3] << 16 & 0xff0000)
                + (data[marker - 2] << 8 & 0xff00)
                + (data[marker - 1] << 0 & 0xff);
        for (int i = 0; i < plteLen / 3; i++) {
            if (data[marker + 4 + 3 * i] == (byte) ((shadowColor & 0xff0000) >> 16)
                    && data[marker + 4 + 3 * i + 1] == (byte) ((shadowColor & 0xff00) >> 8)
                    && data[marker + 4 + 3 * i + 2] == (byte) (shadowColor & 0xff)) {
                data[marker + 4 + 3 * i] = (byte) ((targetColor & 0xff0000) >> 16);
                data[marker + 4 + 3 * i + 1] = (byte) ((targetColor & 0xff00) >> 8);
                data[marker + 4 + 3 * i + 2] = (byte) (targetColor & 0xff);
            }
        }
        // The CRC covers the 4 type bytes plus the data, which is why plteLen + 4 bytes are copied
        // starting at the type.
        byte[] chunk = new byte[plteLen + 4];
        System.arraycopy(data, marker, chunk, 0, chunk.length);
        long[] crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int j = 0; j < 8; j++) {
                c = (c & 0x1) == 1 ? 0xEDB88320L ^ (c >> 1) : c >> 1;
            }
            crcTable[i] = c;
        }
        long crc = 0xffffffffL;
        for (int i = 0; i < chunk.length; i++) {
            crc = crcTable[(int) (crc ^ chunk[i]) & 0xFF] ^ (crc >> 8);
        }
        crc = (crc ^ 0xffffffffL);
        data[marker + 4 + plteLen] = (byte) ((crc & 0xff000000L) >> 24);
        data[marker + 4 + plteLen + 1] = (byte) ((crc & 0xff0000L) >> 16);
        data[marker + 4 + plteLen + 2] = (byte) ((crc & 0xff00L) >> 8);
        data[marker + 4 + plteLen + 3] = (byte) ((crc & 0xffL) >> 0);
        System.gc();
        return Image.createImage(data, start, length);
    }

	private static void drawTileRange(int index, Graphics g, int x, int y, int maxWidth, int anchor) {
	    // Draws string index wrapped to maxWidth, using the same start and length arithmetic as
	    // drawTile.
	    int start = index == 0 ? 0 : textOffsets[index - 1] & 0xffff;
	    int len = (textOffsets[index] & 0xffff) - start - 1;
	    drawWrappedText(textData, start, len, g, x, y, maxWidth, anchor);
	}

    // Inserts line breaks at spaces so that lines fit into maxWidth
    private static void drawWrappedText(byte[] buf, int start, int len, Graphics g,
            int x, int y, int maxWidth, int anchor) {
        // Copies the string into a new buffer, turning the last space before an overflowing
        // character into a line break, then draws the result with drawTextBytes. lineWidths[0] is
        // the width of the line being built and wordWidth the width of the word since the last
        // space; after a break, the line restarts at the carried word's width. A break needs a
        // space after the line's start, so a single word wider than maxWidth stays on one line.
        if (len == 0) {
            return;
        }
        // Breaks replace spaces one for one, so len bytes plus the terminator always fit in the
        // doubled buffer.
        byte[] lineEndChars = new byte[len * 2];
        int endIdx = 0;
        int segStart = start;
        int lastSpaceIdx = start;
        int wordWidth = 0;
        lineWidths[0] = 0;
        int i;
        for (i = start; i < start + len; i++) {
            int ch = buf[i] & 255;
            if (ch == 10) {
                lastSpaceIdx = i;
                lineWidths[0] = 0;
                wordWidth = 0;
            } else if (ch != 1 && ch != 0) {
                if (ch == 32) {
                    lastSpaceIdx = i;
                    lineWidths[0] -= charSpacing;
                    wordWidth = 0;
                } else {
                    wordWidth += charWidths[ch][2] + charSpacing;
                }
                if (lineWidths[0] + charWidths[ch][2] > maxWidth
                        & lastSpaceIdx > segStart) {
                    System.arraycopy(buf, segStart, lineEndChars, endIdx,
                            lastSpaceIdx - segStart);
                    endIdx += lastSpaceIdx - segStart;
                    // The line is copied up to the space, the space itself is dropped, and the
                    // next line starts right after it.
                    segStart = lastSpaceIdx++ + 1;
                    lineEndChars[endIdx++] = 10;
                    lineWidths[0] = wordWidth - (charWidths[ch][2] + charSpacing);
                }
                lineWidths[0] += charWidths[ch][2] + charSpacing;
            }
        }
        if (i > segStart) {
            System.arraycopy(buf, segStart, lineEndChars, endIdx,
                    i - segStart);
            endIdx += i - segStart;
        }
        lineEndChars[endIdx++] = 0;
        drawTextBytes(lineEndChars, 0, endIdx, g, x, y, anchor);
    }

    private static void setActiveFont(int id) {
        activeFont = id;
    }

	private static void drawTile(int index, Graphics g, int x, int y, int anchor) {
	    // Draws string index of textData. An empty string returns before drawTextBytes, so a
	    // pending measureOnly stays set for the next draw.
	    int start = index == 0 ? 0 : textOffsets[index - 1] & 0xffff;
	    int len = (textOffsets[index] & 0xffff) - start - 1;
	    if (len == 0) {
	        return;
	    }
	    drawTextBytes(textData, start, len, g, x, y, anchor);
	}

	private static void drawLabel(String string, Graphics g, int n,
			int n2, int n3) {
	    // Converts a Java String to ISO-8859-1 bytes for the glyph atlas; if encoding fails,
	    // nothing is drawn.
	    try {
	        byte[] byArray;
	        drawTextBytes(byArray = string.getBytes("ISO-8859-1"), 0,
	                byArray.length, g, n, n2, n3);
	    } catch (Exception exception) {
	        return;
	    }
	}

    /**
     * Works in two passes. The first stores each line's width in lineWidths (up to 30 breaks) and
     * the widest in textMaxWidth, and sets textHeight; the second draws glyphs from the atlas. A
     * glyph adds its width plus charSpacing, a space cancels the previous glyph's spacing, and
     * each line drops its trailing spacing, so "AB" with 8 px glyphs and spacing 1 is 17 px wide.
     */
    private static void drawTextBytes(byte[] buf, int start, int len, Graphics g,
            int x, int y, int anchor) {
        lineWidths[0] = 0;
        textMaxWidth = 0;
        int lineIdx = 0;
        for (int i = start; i < start + len; i++) {
            int ch = buf[i] & 255;
            if (ch == 10 && lineIdx < 29) {
                lineWidths[lineIdx] -= charSpacing;
                if (lineWidths[lineIdx] > textMaxWidth) {
                    textMaxWidth = lineWidths[lineIdx];
                }
                ++lineIdx;
                lineWidths[lineIdx] = 0;
                continue;
            }
            if (ch == 0 || ch == 1) {
                continue;
            }
            if (ch == 32) {
                lineWidths[lineIdx] -= charSpacing;
            }
            lineWidths[lineIdx] += charWidths[ch][2] + charSpacing;
        }
        lineWidths[lineIdx] -= charSpacing;
        if (lineWidths[lineIdx] > textMaxWidth) {
            textMaxWidth = lineWidths[lineIdx];
        }
        // Two lines with lineHeight 12 and lineGap 2 give 2 * 12 + 1 * 2 = 26.
        textHeight = (lineIdx + 1) * lineHeight + lineIdx * lineGap;
        if (measureOnly) {
            measureOnly = false;
            return;
        }
        int line = 0;
        int startY = y;
        // BOTTOM (32) lifts the block by its full height and VCENTER (2) by half; otherwise y is
        // the top.
        if ((anchor & 32) != 0) {
            startY = y - textHeight;
        } else if ((anchor & 2) != 0) {
            startY = y - (textHeight >> 1);
        }
        int startX = x;
        boolean newLine = true;
        for (int i = start; i < start + len; i++) {
            int ch = buf[i] & 255;
            if (newLine) {
                startX = x;
                // Horizontal anchors apply per line: RIGHT (8) subtracts the line width and
                // HCENTER (1) half of it, so each line of a centred block is centred on its own.
                if ((anchor & 8) != 0) {
                    startX -= lineWidths[line];
                } else if ((anchor & 1) != 0) {
                    startX -= (lineWidths[line] >> 1);
                }
                newLine = false;
            }
            if (ch == 10 && line < 29) {
                startY += lineHeight + lineGap;
                ++line;
                newLine = true;
                continue;
            }
            // A zero byte makes the next byte the font index for the glyphs that follow.
            if (ch == 0) {
                int idx = ++i;
                setActiveFont(buf[idx] & 255);
                continue;
            }
            if (ch == 32) {
                startX -= charSpacing;
            }
            // Some glyph codes are nudged down 2 px or up 1 px; the shift is undone after drawing
            // so the baseline of the following glyphs is unchanged.
            if (ch == 130 || ch == 131) {
                startY += 2;
            }
            if (ch == 139 || ch == 140 || ch == 141 || ch == 143 || ch == 170
                    || ch == 171 || ch == 172 || ch == 173 || ch == 174) {
                --startY;
            }
            // Only glyphs that lie fully inside the current clip are drawn (with 1 px vertical
            // tolerance), so a clipped area cuts text at whole glyphs.
            if (clipIfVisible(startX, startY, charWidths[ch][2],
                    charWidths[ch][3])) {
                drawImageClipped(g, fontImages[activeFont],
                        charWidths[ch][0], charWidths[ch][1],
                        charWidths[ch][2], charWidths[ch][3],
                        startX, startY);
            }
            if (ch == 130 || ch == 131) {
                startY -= 2;
            }
            if (ch == 139 || ch == 140 || ch == 141 || ch == 143 || ch == 170
                    || ch == 171 || ch == 172 || ch == 173 || ch == 174) {
                ++startY;
            }
            startX += charWidths[ch][2] + charSpacing;
            // clipIfVisible narrowed the clip to one glyph, so the saved clip is put back before
            // the next glyph.
            restoreClip();
        }
    }

	/**
	 * Saves the current clip on every call, so restoreClip always returns to the clip that was
	 * active before this glyph.
	 */
	private static boolean clipIfVisible(int n, int n2, int n3, int n4) {
	    clipX = graphics.getClipX();
	    clipY = graphics.getClipY();
	    clipW = graphics.getClipWidth();
	    clipH = graphics.getClipHeight();
	    if (clipX + clipW >= n + n3 && n >= clipX && n2 >= clipY - 1 && clipY + clipH + 1 >= n2 + n4) {
	        graphics.setClip(n, n2, n3, n4);
	        return true;
	    }
	    return false;
	}

	private static void restoreClip() {
	    graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws a source rectangle of an atlas: clips to the destination rectangle and places the
	 * whole atlas TOP|LEFT so that the source corner (n, n2) lands at (n5, n6).
	 */
	private static void drawImageClipped(Graphics graphics, Image image,
			int n, int n2, int n3, int n4, int n5, int n6) {
	    graphics.setClip(n5, n6, n3, n4);
	    graphics.drawImage(image, n5 - n, n6 - n2, 20);
	}

    // Takes over the string table and converts lower-case letters to upper case
    private static boolean loadFont(byte[] fontData, byte[] offsets) {
        // Installs a string table only when none is loaded, returning false otherwise. Bytes a to
        // z and unsigned 224 to 254 except 247 are lowered by 32, which upper-cases ASCII and
        // ISO-8859-1 accented letters in place.
        if (fontData == null) {
            throw new IllegalArgumentException();
        }
        if (textData != null) {
            return false;
        }
        textData = fontData;
        for (int i = 0; i < textData.length; i++) {
            if (textData[i] > 96 && textData[i] < 123 || textData[i] > -33
                    && textData[i] < -1 && textData[i] != -9) {
                textData[i] -= 32;
            }
        }
        // An explicit offsets array starts with a 2-byte little-endian count followed by 2-byte
        // little-endian entries; without one, the table is scanned for zero separators.
        if (offsets != null) {
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets = new short[count];
            for (int i = 0; i < count; i++) {
                textOffsets[i] = (short) ((offsets[i * 2 + 2] & 0xff) + ((offsets[i * 2 + 3] & 0xff) << 8));
            }
        } else {
            buildCharOffsets();
        }
        return true;
    }

	/**
	 * For "AB\0C\0" the offsets are {3, 5}, and string 1 starts at 3 with length 5 - 3 - 1 = 1.
	 */
	private static void buildCharOffsets() {
	    int count = 0;
	    for (int i = 0; i < textData.length; i++) {
	        if (textData[i] == 0) {
	            ++count;
	        }
	    }
	    textOffsets = new short[count];
	    int index = 0;
	    for (int i = 0; i < textData.length; i++) {
	        if (textData[i] == 0) {
	            textOffsets[index++] = (short) (i + 1);
	        }
	    }
	}

	private static String getStringAt(int idx) {
	    // Returns "" when no table is loaded or the index is out of range, which also makes
	    // attribute keys built from it fall back to their bare prefix.
	    if (textData == null || idx < 0 || idx >= textOffsets.length) {
	        return "";
	    }
	    int start = idx == 0 ? 0 : textOffsets[idx - 1] & 0xffff;
	    int len = (textOffsets[idx] & 0xffff) - start - 1;
	    if (len == 0) {
	        return "";
	    }
	    String str = null;
	    try {
	        str = new String(textData, start, len, "ISO-8859-1");
	    } catch (Exception ex) {
	        str = "";
	    }
	    return str;
	}

    /**
     * A pack is a 2-byte little-endian count, then count 4-byte little-endian offsets, then the
     * data; entry i spans offsets[i] to offsets[i+1], so count - 1 entries exist. The previous
     * pack is released first, so only one is open at a time. keepData reads every entry into
     * memory at once; without it, readResource reopens the stream per entry. Any I/O failure,
     * including a missing resource, returns false.
     */
    private static boolean loadResource(String path, boolean keepData) {
        releaseResources();
        resourcePath = path;
        try {
            System.gc();
            // Paths start with '/', so they resolve from the root of the JAR whatever class is
            // used.
            InputStream is = resourcePath.getClass().getResourceAsStream(resourcePath);
            System.gc();
            resourceCount = is.read() & 0xff;
            resourceCount += (is.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = is.read() & 0xff;
                resourceOffsets[i] += (is.read() & 0xff) << 8;
                resourceOffsets[i] += (is.read() & 0xff) << 16;
                resourceOffsets[i] += (is.read() & 0xff) << 24;
            }
            if (keepData) {
                resourceBytes = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size = resourceOffsets[i + 1] - resourceOffsets[i];
                    if (size > 0) {
                        resourceBytes[i] = new byte[size];
                        is.read(resourceBytes[i]);
                    }
                }
            }
            is.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

	private static void releaseResources() {
	    resourcePath = null;
	    resourceOffsets = null;
	    resourceBytes = (byte[][]) null;
	    resourceCount = 0;
	    System.gc();
	}

    private static byte[] readResource(int index, boolean bl) {
        // Returns null for an index outside 0 to count - 2 or for an empty entry. With bl false
        // the cached array itself is returned, so in-place edits such as the font palette patch
        // change the pack's copy until it is released.
        if (index >= 0 && index < resourceCount - 1) {
            int size = resourceOffsets[index + 1] - resourceOffsets[index];
            if (size == 0) {
                return null;
            }
            if (resourceBytes != null) {
                if (bl) {
                    byte[] out = new byte[size];
                    System.arraycopy(resourceBytes[index], 0, out, 0, size);
                    return out;
                }
                return resourceBytes[index];
            }
            byte[] data = null;
            try {
                InputStream in = resourcePath.getClass().getResourceAsStream(resourcePath);
                // Without cached bytes, the stream skips the header (2 + 4 * count bytes) plus the
                // entry's offset.
                in.skip(2 + 4 * resourceCount + resourceOffsets[index]);
                data = new byte[size];
                in.read(data);
                in.close();
            } catch (Exception ex) {
            }
            System.gc();
            return data;
        }
        return null;
    }

	private static int readInt(byte[] buffer) {
	    // Little-endian 32-bit read. A read past the end is swallowed, leaving the bytes already
	    // combined, or 0 if none were read.
	    int result = 0;
	    try {
	        result = buffer[readPos++] & 0xff;
	        result += (buffer[readPos++] & 0xff) << 8;
	        result += (buffer[readPos++] & 0xff) << 16;
	        result += (buffer[readPos++] & 0xff) << 24;
	    } catch (Exception ex) {
	    }
	    return result;
	}

    private static int readShort(byte[] buffer) {
        return (buffer[readPos++] & 0xff)
                + ((buffer[readPos++] & 0xff) << 8);
    }

	private static char readChar(byte[] buffer) {
	    return (char) (buffer[readPos++] & 0xff);
	}

	private static Image readImage(byte[] data) {
	    // A 2-byte length precedes the image bytes, and readPos ends just after them.
	    int len = readShort(data);
	    Image img = Image.createImage(data, readPos, len);
	    readPos += len;
	    return img;
	}

	private static Image loadSprite(int id) {
	    // Decodes entry id of the open pack, which must have been loaded with keepData; a missing
	    // or undecodable entry gives null.
	    Image img = null;
	    try {
	        img = Image.createImage(resourceBytes[id], 0, resourceBytes[id].length);
	    } catch (Exception ex) {
	        img = null;
	    }
	    return img;
	}

	//=============================================================
	public final void keyPressed(int keyCode) {
	    // Presses accumulate as bits until the next latchInput. keyRepeated and keyReleased do
	    // nothing, so holding a key counts as one press.
	    synchronized (GameCore.class) {
	        pressedKeys |= keyToMask(keyCode);
	    }
	}

	public final void keyRepeated(int n) {
	}

	public final void keyReleased(int n) {
	}

	private static int keyToMask(int keyCode) {
	    // Digit keys 1 to 9 map to 128 up to 32768 and 0 maps to 65536. The negative codes, whose
	    // meaning varies by device, map to 1, 2, 4, 8, 16, 32 and 64, and unknown codes give 0.
	    int mask = 0;
	    switch (keyCode) {
	    case 49:
	        mask = 128;
	        break;
	    case 50:
	        mask = 256;
	        break;
	    case 51:
	        mask = 512;
	        break;
	    case 52:
	        mask = 1024;
	        break;
	    case 53:
	        mask = 2048;
	        break;
	    case 54:
	        mask = 4096;
	        break;
	    case 55:
	        mask = 8192;
	        break;
	    case 56:
	        mask = 16384;
	        break;
	    case 57:
	        mask = 32768;
	        break;
	    case 48:
	        mask = 65536;
	        break;
	    case -1:
	        mask = 4;
	        break;
	    case -2:
	        mask = 8;
	        break;
	    case -5:
	        mask = 16;
	        break;
	    case -6:
	        mask = 32;
	        break;
	    case -7:
	        mask = 64;
	        break;
	    case -3:
	        mask = 1;
	        break;
	    case -4:
	        mask = 2;
	        break;
	    }
	    return mask;
	}

	private static void latchInput() {
	    // A key pressed in two consecutive frames is in heldKeys both times but in releasedKeys
	    // only the first time.
	    synchronized (GameCore.class) {
	        heldKeys = pressedKeys;
	        pressedKeys = 0;
	    }
	    releasedKeys = heldKeys & ~prevKeys;
	    prevKeys = heldKeys;
	}

	private static void clearInput() {
	    pressedKeys = 0;
	    heldKeys = 0;
	    releasedKeys = 0;
	    prevKeys = 0;
	}

	public static int getSavedValue() {
	    return getSavedValueAt(languageIndex);
	}

	private static int getSavedValueAt(int n) {
	    // Reads counter n with no bounds check; callers pass languageIndex, which the box screen
	    // sets to a page from 0 to 4.
	    return recordData[n];
	}

	public static void storeCurrentCounter() {
	    storeCounter(languageIndex);
	}

	private static void storeCounter(int n) {
	    // Decrements counter n, stopping at 0, and rewrites all five counters as record 1. An
	    // index of 5 or more is ignored, and record store errors are swallowed.
	    if (n >= 5) {
	        return;
	    }
	    try {
	        RecordStore recordStore = RecordStore.openRecordStore("JB_RMS", true);
	        if (recordData[n] > 0) {
	            --recordData[n];
	        }
	        recordStore.setRecord(1, recordData, 0, recordData.length);
	        recordStore.closeRecordStore();
	    } catch (Exception exception) {
	    }
	}

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void saveSlot() {
        // Record 2 holds savedSlot in its first byte and is rewritten as a whole.
        try {
            byte[] tmp = new byte[2];
            tmp[0] = savedSlot;
            RecordStore recordStore = RecordStore.openRecordStore("JB_RMS",
                    true);
            recordStore.setRecord(2, tmp, 0, tmp.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void loadSaveData() {
        try {
            byte[] tmp = new byte[2];
            RecordStore recordStore = RecordStore.openRecordStore("JB_RMS", true);
            // On a first run, records 1 and 2 are added in that order, so their ids match the
            // getRecord(1) and getRecord(2) calls of later runs.
            if (recordStore.getNumRecords() < 1) {
                savedSlot = -1;
                tmp[0] = savedSlot;
                for (int i = 0; i < 5; i++) {
                    recordData[i] = 5;
                }
                recordStore.addRecord(recordData, 0, recordData.length);
                recordStore.addRecord(tmp, 0, tmp.length);
            } else {
                recordData = recordStore.getRecord(1);
                tmp = recordStore.getRecord(2);
                savedSlot = tmp[0];
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void playSoundSlot(int slot) {
        playSound(slot);
    }

    private static void playSound(int slot) {
        // Plays clip slot on players[0] when sound is on. playingSlot is set to -1 before starting
        // and to slot afterwards, so a failed start leaves -1 and the next call rebuilds the
        // player.
        try {
            if (players == null || !soundEnabled) {
                return;
            }
            if (!preparePlayer(slot)) {
                return;
            }
            playingSlot = -1;
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && soundEnabled) {
                    players[i].getState();
                    players[i].start();
                }
            }
            playingSlot = slot;
        } catch (Exception ex) {
            playingSlot = -1;
        }
    }

    private static void loadSounds() {
        // Entries 0 and 1 of the sound pack become the two clips; an unreadable entry stays null.
        if (players != null) {
            loadResource("/snd", true);
            for (int i = 0; i < 2; i++) {
                try {
                    soundData[i] = readResource(i, false);
                } catch (Exception exception) {
                }
            }
            releaseResources();
        }
    }

    private static boolean preparePlayer(int slot) {
        // Reuses players[0] when it already holds this clip. Otherwise it stops the player if it
        // is STARTED (state 400), closes it, and creates a MIDI player for the clip bytes; it
        // returns false when the clip is missing or creation fails.
        if (soundData != null && soundData[slot] != null) {
            if (slot == playingSlot && players[0] != null) {
                return true;
            }
            if (players[0] != null) {
                try {
                    if (players[0].getState() == 400) {
                        players[0].stop();
                    }
                } catch (Exception ex) {
                }
                players[0].close();
                players[0] = null;
            }
            byte[] src = soundData[slot];
            try {
                players[0] = Manager.createPlayer(
                        new ByteArrayInputStream(src), "audio/midi");
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }
}
