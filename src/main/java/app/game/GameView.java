/*
 * Runs a full-screen MIDP game canvas whose run() loop draws a frame about every 66 ms until
 * currGameScreen goes negative, then saves, frees resources and destroys the app. Each renderFrame
 * measures elapsed time, calls updateWorld, tickAll and drawAll on the shared static state, then
 * ages key states. Key events arrive on the platform thread and go into keyStates;
 * advanceKeyStates copies them into pressedKey once per frame, so frame code reads a stable
 * snapshot. hideNotify and showNotify pause and resume the loop around DataReader saves, and
 * setScreen and its helpers switch screens while keeping the previous and return ids.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: runs the frame loop, tracks key states and switches screens.
 */
public final class GameView
extends GameCanvas implements Runnable{
	
	static final int[] MENU_ITEMS = {51, 52, 54, 55, 73, 56, 57, 58};
	static final int[] MENU_OFFSETS = {15, 23, 28};
	static final int[] OPTION_IDS = {4, 5, 9, 13, 8, 6, 10, 11};
	static final int[] ICON_FRAMES = {168, 173, 175, 176, 177, 178, 179, 180, 182, 183, 186, 187, 185, 184};
	/**
	 * Read by the SCREEN_LAYOUTS initializer, which runs after this line, so the table holds -3;
	 * later writes to skipCode do not change the table.
	 */
	public static int skipCode = -3;
	static final int[][] SCREEN_LAYOUTS = {{16, 10, 1, -2, 20, skipCode, 9, skipCode, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3},
			{31, 2, 1, -1}, {25, 2, 1, 4}, {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1},
			{19, 2, 10}, {20, 2, 10}, {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3},
			{23, 2, 10}, {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {54}};
	/**
	 * Ascending thresholds with 31 entries, the first being 0.
	 */
	static final int[] MONEY_LEVELS = {
		0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 
		180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 
		500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 
		1000000};
	/**
	 * The final tables below are assigned in the static block; BUTTON_COUNT and TRACK_COUNT come
	 * from the array lengths, so adding a row updates them, and each is 1 now.
	 */
	static final int[][] UPGRADE_ITEMS;
	static final int[][] BUTTON_RECTS;
	static final int BUTTON_COUNT;
	static final int[][] TRACK_DATA;
	static final int TRACK_COUNT;

	/**
	 * Graphics of the frame being drawn
	 */
	static Graphics screen;
	/**
	 * Start of the current frame, in milliseconds
	 */
	static long time;
	
	/**
	 * Key states as seen by the current frame
	 */
	static byte[] pressedKey;
	/**
	 * Live key states: positive = frames held, negative = released, 0 = idle
	 */
	static byte[] keyStates;
	
	/**
	 * While set, each pass of run() sleeps 50 ms and draws nothing; stopGame sets it and
	 * resumeGame clears it.
	 */
	static boolean paused;
	static long SYSTIME_BEFORE;
	/**
	 * Taken after renderFrame and before flushGraphics, so time1 minus time covers the frame's
	 * logic and drawing.
	 */
	static long time1;
	/**
	 * Set when run() starts; until then renderFrame returns at once.
	 */
	static boolean running;
	static int fr;
	/**
	 * Milliseconds since the previous frame, capped at 819 in renderFrame.
	 */
	static int ms50;
	/**
	 * Timestamp of the previous frame; resumeGame resets it so the time spent hidden is not
	 * counted as one frame.
	 */
	private static long time0;
	private static long time0_;
	/**
	 * Total elapsed game time in milliseconds
	 */
	static long _δ;
	/**
	 * The run loop continues while this is zero or more; setting a negative screen ends the loop
	 * and shuts the app down.
	 */
	static int currGameScreen;
	/**
	 * Holds the id that was current before the last setScreen call.
	 */
	static int previousScreen;
	static int returnScreen;
	static int currentPage;
	static byte screenStep;
	static boolean forceRedraw;
	/**
	 * Set by resumeGame; the next renderFrame copies it into pause0 and clears it, so pause0 is
	 * true for exactly one frame after resuming.
	 */
	static boolean redraw2;
	static boolean pause0;
	/**
	 * renderFrame moves screenChanging here at the end of each frame, so screenChanged is true
	 * during the frame after a setScreen call.
	 */
	static boolean screenChanged;
	static boolean screenChanging;
	static int menuSelection;
	static Graphics backGraphics;
	static Image backImage;
	static Graphics overlayGraphics;
	static int optionSetting;
	static int optionCount;
	static Image overlayImage;
	static Sprite mainSprite;
	static byte[][] levelData;
	static byte[] levelBytes;
	static int[] levelValues;
	static boolean levelLoaded;
	static boolean sessionActive;
	static boolean[] unlockedFlags;
	static int[] recordTimes;
	static int viewX;
	static int viewY;
	static byte[] raceState;
	static int stateTimer;
	static int[] scoreParts;
	static boolean loadingDone;
	static boolean firstRun;
	static int[] statValues;
	static String titleText;
	static String subtitleText;
	static int textX;
	static int textY;
	static int textWidth;
	static int textHeight;
	static boolean textVisible;
	static int textTimer;
	static int[] laneX;
	static int[] laneY;
	static byte[] trackFlags;
	static int[][] trackPoints;
	static byte[][] trackTiles;
	static byte[][][] trackLayers;
	static byte[] segmentTypes;
	static int[] lapTimes;
	static byte[][] trackProgress;
	static int[][] segmentPoints;
	static int[][] segmentWidths;
	static byte[] segmentCurves;
	static short[][] roadProfile;
	static int[] roadColors;
	static byte roadType;
	static int cameraX;
	static int cameraY;
	static int cameraZ;
	static int cameraAngle;
	static byte[][][] sceneryData;
	static int[][][] sceneryPositions;
	static int[] sceneryIds;
	static boolean hudVisible;
	static boolean replayMode;
	static int horizonY;
	static int distance;
	static byte[][] carUpgrades;
	static int[][] carStats;
	static int score;
	static int bonus;
	static int speed;
	static int maxSpeed;
	static int acceleration;
	static int steering;
	static int nitro;
	static int nitroMax;
	static int position;
	static long raceStartTime;
	static int raceTime;
	static int lap;
	static int lapCount;
	static int bestLap;
	static int checkpoint;
	static int checkpointTime;
	static int damage;
	static int crashTimer;
	static int shakeX;
	static int shakeY;
	static boolean crashed;
	static int crashType;
	static Image hudImage;
	static boolean hudDirty;
	static Sprite[] sprites;
	static int[] pixelBuffer;
	static Image fontImage;
	static byte[][] fontWidths;
	static Image[][] carImages;
	static int[][] carFrames;
	static int messageTimer;
	static int message;
	static Image messageImage;
	static Graphics messageGraphics;
	/**
	 * Remaining drawing steps of the message box, counts down to -1
	 */
	static int messageStep;
	static int messageX;
	static int[] opponentX;
	static int[] opponentZ;
	static boolean[] opponentActive;
	static int opponentCount;
	static int leaderIndex;
	static int playerRank;
	static int finishCount;
	static Sprite[] uiSprites;
	static Sprite playerSprite;
	static int effectCount;
	static int effectTimer;
	static boolean effectActive;
	static short[] effectFrames;
	static short[][] animations;
	static byte[] animFlags;
	static byte[] animSpeeds;
	static Sprite cursorSprite;
	static int transitionTimer;
	static int transitionStep;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static int menuTop;
	static int menuScroll;
	static int menuCursor;
	static int menuItemCount;
	static int menuTimer;
	static int menuFrame;
	static int listOffset;
	static int listSize;
	static int listCursor;
	static int listTimer;
	static int[] menuValues;
	static int[] menuLimits;
	static Image[] menuImages;
	static Image backgroundImage;
	static Image logoImage;
	static int garageCar;
	static int garageColor;
	static int garageSlot;
	static int garageScroll;
	static int garageTimer;
	static int shopItem;
	static int shopPrice;
	static int shopCategory;
	static int shopScroll;
	static int shopTimer;
	static int mapCursor;
	static int mapScroll;
	static int mapTimer;
	static int eventIndex;
	static int eventCount;
	static Image[][] iconImages;
	static int popupX;
	static int popupY;
	static int popupWidth;
	static int popupHeight;
	static int popupTimer;
	static int popupResult;
	static int popupChoice;
	static int popupStyle;
	static byte popupType;
	static short[] popupTexts;
	static int scrollX;
	static int scrollY;
	static int scrollSpeed;
	static int scrollLimit;
	static int scrollTimer;
	static int[] rowX;
	static int[] rowY;
	static byte[] rowTypes;
	static int rowCount;
	static int rowSelected;
	static boolean rowsDirty;
	static int tickCount;
	static int tickStep;
	static int tickLimit;
	static byte[] roadSides;
	static short[][][] roadSegments;
	static short[][] roadLines;
	static int segmentCount;
	static int[] segmentOffsets;
	static int[][] segmentBounds;
	static byte[] segmentFlags;
	static short[][] objectPositions;
	static short[][] objectSizes;
	static int[] projectedX;
	static int[] projectedY;
	static int projectedCount;
	static byte[] objectTypes;
	static short[] objectFrames;
	static short[] objectDepths;
	static byte[] objectStates;
	static int[] carX;
	static int[] carZ;
	static int[] carSpeed;
	static int[] carLane;
	static int[] carTargetLane;
	static int[] carLap;
	static int[] carDamage;
	static int[] carModel;
	static int[] carColor;
	static int[] carState;
	static int[] carTimer;
	static short[] pathNodes;
	static FightPlan[][] racePlans;
	static short[] pathWeights;
	static FightPlan[][] aiPlans;
	static int planCount;
	static int[] splitTimes;
	static int[] splitPositions;
	static int[] splitGaps;
	static int splitIndex;
	static int splitTimer;
	static int gapToLeader;
	static int gapToNext;
	static int gapTimer;
	static int[] bestTimes;
	static short[] trafficPositions;
	static short[] trafficLanes;
	static int trafficCount;
	static int trafficSpawnTimer;
	static int policeCount;
	static int policeTimer;
	static int wantedLevel;
	static int chaseTimer;
	static int arrestTimer;
	static int escapeTimer;
	static int bustedCount;
	static int escapedCount;
	static int[] rewardValues;
	static int[] rewardTypes;
	static int[] rewardTimes;
	static int rewardCount;
	static FightPlan currentPlan;
	static FightPlan nextPlan;
	static boolean planReady;
	static int planStep;
	static FightPlan playerPlan;
	static int planTimer;
	static FightPlan leaderPlan;
	static FightPlan rivalPlan;
	static FightPlan policePlan;
	static FightPlan[] planPool;
	static int poolSize;
	static int poolIndex;
	static int poolLimit;
	static int poolTimer;
	static String inputText;
	static int inputLength;
	static long inputTime;
	static int inputKey;
	static int inputCycle;
	static int inputCursor;
	static int inputMax;
	static boolean inputActive;
	static int confirmIndex;
	static int confirmTimer;
	static int confirmResult;
	static boolean confirmShown;
	static int[][] rankingEntries;
	static int rankingCount;
	static boolean careerFinished;
	static int rankingCursor;
	/**
	 * Set when the canvas is shown again, so the loop can restart the sound
	 */
	static boolean fs;
	static boolean demoMode;
	static int[] achievementValues;
	static final byte[] ACHIEVEMENT_FLAGS;
	static int achievementCount;
	static int achievementTimer;
	static boolean achievementShown;
	static final int[] AMOUNT_STEPS;
	static int amountIndex;
	static int amountValue;
	static int amountTimer;
	static final int[] FONT_CHARS;
	static boolean[] charAvailable;
	static int fontHeight;
	static int fontSpacing;
	static int lineHeight;
	static int textAlign;
	static int textColor;
	static int shadowColor;
	static int cursorX;
	static int cursorY;
	static int[] carOffsets;
	static int[][] connections;
	public static Image splashImage;
	public static byte musicSetting;
	public static String fullVersionKey;
	public static String currMessage;
	public static int creditTime;
	public static int credTimer;
	public static long creditStart;
	static int[] entryValues;
	static char[][] keypadLetters;
	static int keypadKey;
	static int keypadIndex;
	static int keypadTimer;
	public static String playerName;
	static int[] nameChars;
	static int nameCursor;
	static int nameLength;
	static final int[] TEXT_COLORS;
	static final int[] SHADE_COLORS;
	static int[] particleX;
	static int[] particleY;
	static byte[] particleType;
	static byte[] particleLife;
	static byte[] particleFrame;
	static int particleCount;
	static int particleIndex;
	static int particleTimer;
	static int particleRate;
	static int particleSpread;
	static int particleLimit;
	static int[] skidX;
	static int[] skidY;
	static short[] skidFrames;
	static short[] skidTimes;
	static int skidCount;
	static final int[] REPUTATION_LEVELS;
	static final int[] LEVEL_STEPS;
	static final int[][] CLASS_POINTS;
	static final int[][] CLASS_PRIZES;
	static final int[][] BONUS_PRIZES;
	static final int[][] EXTRA_PRIZES;
	static final int[][] CLASS_REPUTATION;
	static final int[] CLASS_ORDER;
	static byte[][] ownedUpgrades;
	static byte[] trackStatus;
	static byte[] entryStatus;
	static byte[][] gridCells;
	static int[][] gridValues;
	static int careerStage;
	static int careerEvent;
	static int careerPoints;
	static boolean careerLoaded;
	static int[][] careerTable;
	public static int loadProgress;

	static {
		int[] costs = {8000, 4000, 2000};
		int[] rewards = {5000, 10000, 25000};
		UPGRADE_ITEMS = new int[][]{{115, 5, 182}, {116, 3, 183}, {119, 0, 184}, {117, 2, 185}, {118, 19, 186}, {120, 6, 187}};
		BUTTON_RECTS = new int[][]{{0, 102, 25, 96, 1}};
		BUTTON_COUNT = BUTTON_RECTS.length;
		TRACK_DATA = new int[][]{{0, 0, 0, 88, 4, 36, 2, 0}};
		TRACK_COUNT = TRACK_DATA.length;
		int[][] menuLinks = {{208, -1, 0}, {209, 2, 1}, {210, 4, 3}, {211, 6, 5}, {212, 8, 7}, {213, 10, 9}, {214, 12, 11},
				{215, 15, 14}, {216, -1, 13}};
		int[] menuOrder = {3, 2, 7, 9};
		screen = null;
		paused = false;
		running = false;
		fr = 0;
		ms50 = 0;
		time0 = 0L;
		time0_ = 0L;
		_δ = 0L;
		System.currentTimeMillis();
		overlayGraphics = null;
		scoreParts = new int[3];
		rankingEntries = new int[5][2];
		rankingCount = 0;
		fs = false;
		// Thirty flags, all zero at start.
		ACHIEVEMENT_FLAGS = new byte[30];
		achievementCount = 0;
		achievementTimer = 0;
		achievementShown = false;
		// Ascending steps from 5 to 50000.
		AMOUNT_STEPS = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
		// Unicode code points listed in the order the font holds them.
		FONT_CHARS = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
				39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
				77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
				203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
				531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
				551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
		charAvailable = null;
		cursorX = 0;
		cursorY = 0;
		carOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
				14, -20, 15};
		connections = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
		splashImage = null;
		musicSetting = 0;
		fullVersionKey = "Full-Version-URL-ASP4";
		currMessage = null;
		creditTime = 90000;
		credTimer = creditTime;
		creditStart = 0L;
		// Sized from GameData, so GameData's static data must already be set up when this class is
		// initialised.
		entryValues = new int[GameData.entries.length];
		// Nine keypad rows; the rows for PQRS and WXYZ hold four letters and the others three, and
		// the first row holds punctuation.
		keypadLetters = new char[][]{{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
				{'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
		TEXT_COLORS = new int[]{0xFFFFFF, 0xCCFFFF, 0x99FFFF};
		SHADE_COLORS = new int[]{13619151, 9408399, 12566463};
		particleRate = 1;
		skidX = new int[15];
		skidY = new int[15];
		skidFrames = new short[15];
		skidTimes = new short[15];
		// Thirty ascending thresholds; the five values in each CLASS_REPUTATION row are taken from
		// this list, and together the six rows use all thirty.
		REPUTATION_LEVELS = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
				700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
		LEVEL_STEPS = new int[]{5, 10, 16, 22, 30};
		// Six rows, matching the six entries of CLASS_ORDER and the other CLASS_ and prize tables,
		// each row in descending order.
		CLASS_POINTS = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
		CLASS_PRIZES = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
				{50000, 30000, 20000}, {200000, 150000, 90000}};
		BONUS_PRIZES = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
		// Row 3 is all zero, unlike its neighbours.
		EXTRA_PRIZES = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
		CLASS_REPUTATION = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
				{420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
		CLASS_ORDER = new int[]{3, 6, 4, 7, 5, 8};
		ownedUpgrades = new byte[1][5];
		trackStatus = new byte[TRACK_COUNT];
		entryStatus = new byte[GameData.entryCount];
		gridCells = new byte[9][4];
		loadProgress = 0;
	}
	
	GameView(){
		// Passing false keeps key events flowing to keyPressed and keyReleased instead of
		// suppressing them.
		super(false);
		// Twenty slots cover every index mapKey can return, 0 to 19.
		pressedKey = new byte[20];
		keyStates = new byte[20];
		
		// setScreen copies the old currGameScreen, which is 0 here, into previousScreen, so the
		// next line overwrites it with -1.
		setScreen(1);	
		previousScreen = -1;
		returnScreen = -1;
		currentPage = -1;
		screenStep = 0;
		transitionTimer = 0;
		// Makes the first frame draw the whole screen.
		forceRedraw = true;
		
		initBuffers();
		
		setFullScreenMode(true);		
		musicSetting = readMusicState(0);
		
		credTimer = creditTime;
	}
	
	/**
	 * Preinitialises the particle buffers
	 */
	private static void initBuffers(){
		// Parallel arrays of 150 slots; one index refers to the same particle in each.
		particleX = new int[150];
		particleY = new int[150];
		particleType = new byte[150];
		particleLife = new byte[150];
		particleFrame = new byte[150];
	}
	
	public final void hideNotify(){
        // Called by the platform when the canvas is hidden.
        stopGame();
    }
    
    public final void showNotify(){
    	// Set before resuming, so the next loop pass on screen 15 or 16 prepares the sound again.
    	fs = true;
        resumeGame();
    }

	private static void stopGame(){
		// Clearing here stops a key held when the canvas was hidden from staying down after it
		// returns.
		clearKeyStates();
        try{
        	if(DataReader.hasRecord(0))
        		DataReader.save(0);
        	DataReader.close(0);
        }
        catch(Exception E){
        }
        paused = true;
    }


    private static void resumeGame(){
        forceRedraw = true;
        redraw2 = true;
        clearKeyStates();
        // Starts timing from now, so the first ms50 after resuming does not include the hidden
        // period.
        time0 = System.currentTimeMillis();
        time = time0;
        
        // Screens below 43 open store 0, screens from 47 save it if a record exists, and screens
        // 43 to 46 do neither.
        try{
            if (currGameScreen < 43)
            	DataReader.open(0);
            else if (currGameScreen >= 47 && DataReader.hasRecord(0))
                DataReader.save(0);
        }
        catch (Exception e) {}
        paused = false;
       	try{
       		// Only screens 15 and 16 get this extra write; errors are ignored.
       		if(currGameScreen == 15 || currGameScreen == 16) {
       			DataReader.writeMusicSfxState(0, 0, 1);
       		}
       	}catch(Exception E2) {        		
       	}
    }

	public final void run(){
		try{
			// Removes any command listener so soft keys reach keyPressed as plain key codes.
			setCommandListener(null);
			running = true;
		
			while(currGameScreen >= 0){
				if(paused){
					try{
						Thread.sleep(50);
					}catch(Exception e){
					}
					continue;
				}
				
				// restart the music after the canvas was shown again
				if(fs && (currGameScreen == 15 || currGameScreen == 16)){
					DataReader.prepare(0, 0);
					DataReader.writeMusicSfxState(0, 0, 1);
					if(DataReader.restartPending){
						DataReader.restartPending = false;
					}
					fs = false;
				}
				
				if(!paused){
					time = System.currentTimeMillis();
					
					time0_ = System.currentTimeMillis();
					
					// Drawing goes to the off-screen buffer of GameCanvas and only reaches the
					// display on flushGraphics.
					renderFrame(getGraphics());
				
					time1 = System.currentTimeMillis();
					
					flushGraphics();
					
					// aim at about 66 ms per frame
					long sleepTime = 66 - System.currentTimeMillis() + time;
					// Values over 300 come only from a clock that stepped backwards, and they are
					// set to 10 like values below 10.
					if(sleepTime < 10 || sleepTime > 300)
						sleepTime = 10;
					
					Thread.sleep(sleepTime);
				} 
				// A pending message is handled after the frame and the sleep, then cleared.
				if(currMessage != null){
					processPending();
					currMessage = null;
				}
			}
	
		}catch(Exception E){
			E.printStackTrace();
		}

		DataReader.save(0);
		try{
			DataReader.close(0);
		}catch(Throwable E){
		}
		// Runs after the loop ends, whether by a negative screen or by an exception.
		clearResources(false);
		Cache.midlet.destroyApp(true);
	}

	/**
	 * Empty because run() draws through getGraphics and flushGraphics; repaint requests draw
	 * nothing.
	 */
	public final void paint(Graphics g){
	}

	private static void renderFrame(Graphics g){
		if (!running)
			return;
		
		// pause0 is true only on the first frame after resumeGame.
		pause0 = redraw2;
		redraw2 = false;
		
		SYSTIME_BEFORE = System.currentTimeMillis();
		ms50 = (int) (SYSTIME_BEFORE - time0);

		time0 = SYSTIME_BEFORE;

		// Caps a long stall: after a 2000 ms gap, ms50 is 819 and _δ grows by 819, not 2000.
		if (ms50 > 819) {
			ms50 = 819;
		}
		_δ = _δ + ms50;
		fr++;

		try{
			screen = g;		
		
			// World update runs before the clip is reset and before tickAll and drawAll; this
			// order is fixed for every frame.
			updateWorld();
			
			// Resets the clip to the full 240 by 320 area in case earlier drawing narrowed it.
			g.setClip(0, 0, 240, 320);
			
			tickAll();
			
			drawAll();
			
		}catch(Exception E){
		}
		System.currentTimeMillis();
		
		// Forces a collection when free heap falls under 50000 bytes.
		if(Runtime.getRuntime().freeMemory() < 50000)
			System.gc();
		
		// Runs after drawing, so this frame read the snapshot taken at the end of the frame
		// before.
		advanceKeyStates();
		
		screenChanged = screenChanging;
		screenChanging = false;
	}

	protected final void keyPressed(int keyCode){
		synchronized (GameView.class) {
			byte key = mapKey(keyCode);
			// A key already held is ignored, so repeats from the platform do not reset its count.
			if (keyStates[key] > 0) {
				return;
			}
			// Marks every other held key as released, so only one key counts as held at a time.
			for (int i = 0; i < 20; i++) {
				if ((keyStates[i] > 0) && (key != i)) {
					keyStates[i] *= -1;
				}
			}
			keyStates[key] = 1;
		}
	}
	
	protected final void keyRepeated(int keyCode){
    }
	
	/**
	 * Only a held key is flipped to negative; a key that was already released stays as it is.
	 */
	protected final void keyReleased(int keyCode){
		byte key = mapKey(keyCode);
		synchronized (GameView.class) {
			if (keyStates[key] > 0) {
				keyStates[key] *= -1;
			}
		}
	}
	
	/**
	 * Codes with no mapping fall to slot 0, which anyKeyHeld skips; the negative codes are handset
	 * key codes outside the MIDP constants.
	 */
	private static byte mapKey(int keyCode){
		switch(keyCode){
		case KEY_NUM0: return 1;
		case KEY_NUM1: return 2;
		case KEY_NUM2: return 3;
		case KEY_NUM3: return 4;

		case KEY_NUM4: return 5;
		case KEY_NUM5: return 6;
		case KEY_NUM6: return 7;
		case KEY_NUM7: return 8;

		case KEY_NUM8: return 9;
		case KEY_NUM9: return 10;

		case KEY_STAR: return 16;
		case KEY_POUND: return 17;	
		
		case -1: return 11;	
		case -2: return 12;	
		case -3: return 13;	
		case -4: return 14;	
		case -5: return 15;	

		case -6: return 18;	
		case -7: return 19;
		
		default: return 0;
		}
	}
	
	/**
	 * Copies the live key states for this frame and ages them;
	 * the soft keys (18, 19) count as released after one frame
	 */
	private static synchronized void advanceKeyStates(){
		// Example: a key pressed once has keyStates 1, so this frame's pressedKey gets 1 and
		// keyStates becomes 2; after release keyStates is -k, pressedKey shows -k for one frame
		// and the state returns to 0.
		for(int i=0;i<20;++i){
			pressedKey[i] = keyStates[i];
			if(keyStates[i] != 0){
				if(keyStates[i] < 0)
					keyStates[i] = 0;
				else if(keyStates[i] < 126){
					keyStates[i]++;
					// For slots 18 and 19 a new press goes 1, then 2, then -2, so the next frame
					// sees the release and the frame after that sees 0.
					if(i>=18){
						keyStates[i] = (byte) (keyStates[i] * -1);
					}
				}
			}
		}
	}

	private static void clearKeyStates(){
		for(int i=0;i<20;++i){
			pressedKey[i] = 0;
			keyStates[i] = 0;
		}
	}
	
	/**
	 * Despite its name, it returns true when a mapped key shows a release in this frame's
	 * snapshot; slot 0 is skipped.
	 */
	private static boolean anyKeyHeld(){
		for(int i=1;i<20;++i){
			if(pressedKey[i] < 0)
				return true;
		}
		return false;
	}
	
	private static void setScreen(int id){
		// The old id is kept before the change, so backToPreviousScreen can go back one step.
		previousScreen = currGameScreen;
		currGameScreen = id;
		screenStep = 0;
		forceRedraw = true;
		screenChanging = true;
		
		// Screens 12 and 40 start their transition counters from zero on every entry.
		if(currGameScreen == 12 || currGameScreen == 40){
			transitionStep = 0;
			transitionTimer = 0;
		}
	}

	/**
	 * Switches to a screen and remembers the screen to return to
	 */
	static void setScreenReturning(int id, int screenToReturn){
		setScreen(id);
		// Set after setScreen, which leaves returnScreen as it is, so the value survives later
		// switches until it is set again.
		returnScreen = screenToReturn;
	}

	private static void returnToScreen(){
		// returnScreen starts at -1, so calling this before any setScreenReturning sets a negative
		// screen and ends the run loop.
		setScreen(returnScreen);
	}

	private static void backToPreviousScreen(){
		// setScreen overwrites previousScreen with the current id, so two calls in a row switch
		// back and forth between two screens.
		setScreen(previousScreen);
	}

	private static void initGame() throws Exception{
		FightPlan.heap = null;
		effectTimer = 0;
		effectActive = false;
		loadingDone = false;
		firstRun = true;
		sprites = new Sprite[29];
		uiSprites = new Sprite[4];
		pixelBuffer = new int[15000];
		// Sprite shares this 15000-int array as its working buffer, so both point to the same
		// memory.
		Sprite.buffer = pixelBuffer;
		raceState = new byte[6];
		// Nine columns per track, matching the loop in resetGameState.
		trackProgress = new byte[TRACK_COUNT][9];
		statValues = new int[22];
		resetTables();
		lapTimes = new int[5];
		optionSetting = -1;
		// The -1 set just above is always overwritten here.
		optionSetting = readMusicState(2);
		DataReader.setRange(9, 70);
		sessionActive = false;
		replayMode = false;
		carUpgrades = new byte[1][5];
		carStats = new int[1][5];
		// Must come after raceState and trackProgress are allocated, because it writes into both.
		resetGameState();
	}

	/**
	 * Reset data to start initial game session play
	 */
	private static void resetGameState(){
		score = 0;
		careerStage = 0;
		careerPoints = 0;
		bonus = 0;
		distance = 0;
		resetLevelState();
		// Slot 4 starts at -1 and the other five slots start at 0.
		raceState[4] = -1;
		raceState[1] = 0;
		raceState[2] = 0;
		raceState[0] = 0;
		raceState[3] = 0;
		raceState[5] = 0;
		for (int i = 0; i < TRACK_COUNT; i++) {
			for(int j=0; j < 9; j++){
				trackProgress[i][j] = 0;
			}
		}
		hudVisible = true;
		careerFinished = false;
		playerName = null;
	}
	
	static void resetMessageTimer(int messageId){
		messageTimer = 0;
		// Starting at 2 makes drawMessage do three steps: box, then text, then timer.
		messageStep = 2;
		message = messageId;
	}
	
	/**
	 * Draws the message box one step per call: frame, then text, then starts the timer
	 */
	private static void drawMessage(){					
		// After the three steps messageStep is -1, and later calls do nothing until
		// resetMessageTimer runs again.
		if(messageStep < 0)
			return;			
		switch(messageStep){
		case 0:
			// Last step: starts the display timer once the box and text are drawn.
			messageTimer = 16384;
			break;
		case 1:
			uiSprites[3].frame = 0;
			uiSprites[3].onMap(messageGraphics, DataReader.frameOf(message), 95, 13, 3);		 
			break;
		case 2:
			// Fill and outline cover the same 191 by 26 pixels, because drawRect paints one pixel
			// beyond its width and height.
			messageGraphics.setColor(0x223DE0);
			messageGraphics.fillRect(0, 0, 191, 26);

			messageGraphics.setColor(0xFFFFFF);
			messageGraphics.drawRect(0, 0, 190, 25);
			break;
		default:
			break;
		}
		// Counts down one step per call, so the box is built over three successive frames, not all
		// at once.
		messageStep--;
	}
}
