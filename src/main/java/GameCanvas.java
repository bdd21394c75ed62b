/*
 * Runs the game on a full-screen MIDP canvas with its own thread. run waits until the canvas is
 * shown, then opens storage, fades in the logo and reads key, layout and orientation settings from
 * Platform properties. It then allocates off-screen frame images, loads fonts, texts, animations
 * and glyph data, and builds and links Screen, GameLogic and FontTable. Each loop frame dispatches
 * on gameState (menu, gameplay, secondary or loading), repaints through paintScreen and sleeps to
 * keep about 70 ms per frame. Key events become small codes in pendingKey, and the static paused
 * and hidden flags pass visibility changes from the UI thread to checkPause on the game thread.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Also acts as the command listener for its own soft commands and for the text box opened by
 * showTextInput.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {

    /**
     * The main loop in run continues while this is true; stopGame clears it, and the loop then
     * ends after the current frame.
     */
    boolean running;
    boolean loaded;
    boolean ready;
    long frameStart;
    long frameEnd;
    long frameTime;
    long lastTick;
    /**
     * Key codes that mapKey treats as the left (10) and right (11) soft keys; loadSettings
     * overrides the defaults -6 and -7 from the LSK1, LSK2, RSK1 and RSK2 properties.
     */
    public static int keyLeftSoft1 = 0;
    public static int keyLeftSoft2 = 0;
    public static int keyRightSoft1 = 0;
    public static int keyRightSoft2 = 0;
    static short screenHeight;
    static byte rowCount;
    /**
     * Sized in setupLayout to rowCount + 2 rows of 10 cells.
     */
    short[][] grid;
    static short canvasHeight;
    static int bufferHeight;
    int offsetX;
    int offsetY;
    /**
     * Three off-screen images made in run: indexes 0 and 1 are 270 by bufferHeight and index 2 is
     * 51 by 51; paintGame draws only index 1.
     */
    Image[] frameImages;
    Graphics[] frameGraphics;
    /**
     * Clamped by loadSettings into the range prodMin..prodMax.
     */
    byte prodY;
    public byte prodMax;
    public byte prodMin;
    /**
     * Volatile because pauseGame closes it from the UI thread while the game thread may also start
     * or close it.
     */
    private volatile SoundPlayer soundPlayer;
    /**
     * When set during gameplay, run performs a second logic step in each frame and paintGame
     * shifts the frame by offsetX and offsetY.
     */
    boolean dirtyX;
    boolean dirtyY;
    boolean dirtyZ;
    boolean dirtyA;
    boolean dirtyB;
    boolean dirtyC;
    boolean dirtyD;
    /**
     * resetState sets this to 0; run allocates scanBuffers only while it is below 2.
     */
    byte state;
    byte[] keyBuf;
    byte[] glyphData;
    short[] glyphOffsets;
    short[] glyphCodes;
    short[] glyphSetOffsets;
    byte[][] tileMap;
    short[][] tileAttr;
    int[][][] scanBuffers;
    int[][] valueGrid;
    byte[][] mapFlags;
    byte[][] bankA;
    byte[] tmpBytes;
    byte[][] rowBuffers;
    byte curItem;
    byte curKind;
    byte[] rawLevel;
    byte[][] enemyTable;
    byte[][] cellFlags;
    byte mapIndex;
    short[][] spriteTable;
    /**
     * Drives both run and paintScreen: -2 paints only bgColor, -1 shows the logo, 0 is the menu, 1
     * is gameplay, 2 runs updateSecondary and 3 is loading.
     */
    byte gameState;
    byte[][] itemTable;
    byte[][] npcTable;
    byte[] levelBytes;
    int levelLength;
    byte lastKey;
    int keyMask;
    int tickCount;
    /**
     * Current mapped key code, or -1 when no key is held.
     */
    byte pendingKey;
    boolean keyReleasedFlag;
    /**
     * pressKey resets this to 0 on each mapped press; releaseKey clears a non-latched key only
     * when it is above 0.
     */
    int holdFrames;
    /**
     * Set by pressKey during gameplay: 3 on the first press of 1, 3, 5, 7 or 9 while it is 0, and
     * 4 on later presses.
     */
    byte menuPhase;
    Image[][] sprites;
    short[][] animFrames;
    short[][] animTiming;
    byte[][] textData;
    short[][] textOffsets;
    GameMidlet midlet;
    private InputStream resourceStream;
    private DataInputStream dataStream;
    private byte[] magicBytes;
    GameLogic logic;
    FontTable menu;
    Screen screen;
    private static volatile int orientation = 0; // 1: portrait only, 2: landscape only
    /**
     * Recomputed by updateOrientation; while true, paintScreen draws only the orientation screen
     * unless gameState is -2.
     */
    private static volatile boolean wrongOrientation = false;
    /**
     * Drawn centred on the orientation screen when not null; nothing in this class assigns it.
     */
    private static volatile Image orientationImage = null;
    private Image logoImage;
    private int bgColor;
    public static volatile int screenW = 0;
    public static volatile int screenH = 0;
    public long startTime;
    private byte lastState;
    public static Command okCommand = null;
    public static Command cancelCommand = null;
    private TextBox inputBox;
    private Command inputOkCommand;
    private Command inputCancelCommand;
    /**
     * 0 while showTextInput waits, 1 after OK with non-empty text, 2 after Cancel; volatile
     * because commandAction writes it while another thread polls it.
     */
    private volatile int inputResult;
    private String inputText;
    private final String[] soundNames;
    /**
     * Cleared by initAssets, so loadImages runs only once.
     */
    boolean firstRun;
    /**
     * While true, paintGame covers the frame with the game logo; the loading branch of run clears
     * it.
     */
    public static boolean showLogo = true;
    public static String pendingText = null;
    /**
     * Set together by pauseGame; checkPause clears paused and then waits until resumeGame clears
     * hidden.
     */
    public static boolean paused = false;
    public static boolean hidden = false;
    /**
     * Set in showSplash to a third of the screen width, or to a third of the WW3 property when
     * that property is positive; loadFonts passes it on.
     */
    public static int scaleDiv = 0;
    /**
     * Multiplied by 125 on each startThread call, so it is 250 after the first call.
     */
    public static int frameScale = 2;
    /**
     * resetState and run update entries 0, 2 and 9; registerHash increments entry 10.
     */
    public static final long[] counters = new long[] { 95L, 34L, -55L, 39L, 66L, 454L, 95L, -54L, 565L, 454L, 0L,
            -546767L };
    /**
     * Holds the first element taken from the first Hashtable given to registerHash.
     */
    public static Object hashKey = null;
    public static Object keyMarker = new byte[] { '1', '8', '7', };
    public static final byte[][] textTable = new byte[][] { { 0, 0 },
            { 0, -69, 84, 72, 65, 78, 75, 32, 89, 79, 85, 32, 70, 79, 82, 32, 80, 85, 82, 67, 72, 65, 83, 73, 78, 71,
                    32, 84, 72, 73, 83, 32, 71, 65, 77, 69, 44, 32, 89, 79, 85, 32, 87, 73, 76, 76, 32, 70, 73, 78, 68,
                    32, 65, 32, 68, 79, 87, 78, 76, 79, 65, 68, 32, 76, 73, 78, 75, 32, 73, 78, 32, 84, 72, 69, 32, 83,
                    77, 83, 32, 87, 69, 39, 82, 69, 32, 83, 69, 78, 68, 73, 78, 71, 32, 89, 79, 85, 32, 78, 79, 87, 46,
                    32, 80, 76, 69, 65, 83, 69, 44, 32, 85, 78, 73, 78, 83, 84, 65, 76, 76, 32, 84, 72, 73, 83, 32, 86,
                    69, 82, 83, 73, 79, 78, 32, 79, 70, 32, 84, 72, 69, 32, 71, 65, 77, 69, 32, 66, 69, 70, 79, 82, 69,
                    32, 68, 79, 87, 78, 76, 79, 65, 68, 73, 78, 71, 32, 65, 78, 68, 32, 73, 78, 83, 84, 65, 76, 76, 73,
                    78, 71, 32, 65, 32, 78, 69, 87, 32, 79, 78, 69, 46 },

            { 0, 127, 73, 39, 77, 32, 65, 32, 80, 73, 82, 65, 84, 69, 68, 32, 67, 79, 80, 89, 44, 32, 73, 32, 87, 79,
                    78, 39, 84, 32, 87, 79, 82, 75, 32, 65, 78, 89, 32, 77, 79, 82, 69, 44, 32, 80, 76, 69, 65, 83, 69,
                    32, 85, 78, 73, 78, 83, 84, 65, 76, 76, 32, 84, 72, 73, 83, 32, 86, 69, 82, 83, 73, 79, 78, 32, 65,
                    78, 68, 32, 66, 85, 89, 32, 65, 32, 76, 69, 71, 65, 76, 32, 86, 69, 82, 83, 73, 79, 78, 32, 79, 70,
                    32, 77, 69, 32, 70, 82, 79, 77, 32, 84, 72, 69, 32, 65, 78, 68, 82, 79, 73, 68, 32, 77, 65, 82, 75,
                    69, 84, 46 },

            { 0, 2, 79, 75 }
    };

    /**
     * Returns the per-game fields to their starting values; the constructor calls it after
     * allocating the tables.
     */
    final void resetState() {
        this.running = false;
        this.loaded = false;
        this.ready = false;
        this.frameStart = 0;
        this.frameEnd = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.prodY = 2;
        this.dirtyX = true;
        this.dirtyY = true;
        this.dirtyZ = true;
        this.dirtyA = true;
        this.dirtyB = true;
        this.dirtyC = true;
        this.dirtyD = true;
        this.state = 0;
        this.curItem = 0;
        this.curKind = 0;
        this.mapIndex = 0;
        this.gameState = -2;
        this.levelLength = 0;
        this.lastKey = 0;
        // lastKey has just been set to 0, so keyMask is always 1 here.
        this.keyMask = lastKey ^ 1;
        this.tickCount = 0;
        this.pendingKey = -1;
        this.keyReleasedFlag = true;
        this.holdFrames = 0;
        this.menuPhase = 0;
        // run advances these once more after setup, so each run starts from the same values.
        counters[0] = 0L;
        counters[2] = 11L;
        counters[9] = 10L;
    }

    /**
     * Allocates fixed-size tables, turns on full-screen mode and resets state; the game thread
     * does not start until startThread is called.
     */
    public GameCanvas(GameMidlet midlet) {
        this.frameImages = new Image[3];
        this.frameGraphics = new Graphics[3];
        this.soundPlayer = null;
        this.keyBuf = new byte[2];
        this.tileMap = new byte[128][128];
        this.tileAttr = new short[128][128];
        this.mapFlags = new byte[5][51];
        this.rawLevel = new byte[7272];
        this.enemyTable = new byte[7][50];
        this.spriteTable = new short[2][11];
        this.itemTable = new byte[5][19];
        this.npcTable = new byte[3][25];
        this.levelBytes = new byte[20000];
        // loadImages uses the first of these bytes, '*' (42), as the number of sprites.
        this.magicBytes = new byte[] { '*', '*', '*', };
        this.logoImage = null;
        this.bgColor = 0;
        this.startTime = System.currentTimeMillis();
        this.lastState = -2;
        this.inputBox = null;
        this.inputOkCommand = null;
        this.inputCancelCommand = null;
        this.inputResult = 0;
        this.inputText = null;
        this.soundNames = new String[] { "s0", };
        this.firstRun = true;

        super.setFullScreenMode(true);
        this.midlet = midlet;
        this.resetState();
    }

    /**
     * The thread runs run at maximum priority.
     */
    public final void startThread() {
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        frameScale *= 125;
        thread.start();
    }

    /**
     * Only clears running and closes sound; run's exit path checks soundPlayer for null, so its
     * own close is skipped once this has cleared it.
     */
    public final void stopGame(String popupId) {
        this.running = false;
        if (this.soundPlayer != null) {
            this.soundPlayer.close();
            this.soundPlayer = null;
        }
    }

    private void setupLayout() {
        screenHeight = (short) this.getHeight();
        // rowCount is screenHeight / 20 rounded up: 320 gives 16 rows, 321 gives 17. The grids get
        // two extra rows.
        rowCount = (byte) ((screenHeight - 1) / 20 + 1);
        canvasHeight = screenHeight;
        // With canvasHeight equal to screenHeight this is always canvasHeight + 20; 320 gives 340.
        bufferHeight = screenHeight > canvasHeight + 20 ? screenHeight : canvasHeight + 20;
        // Two rows more than rowCount: a 320 pixel screen gives 18 rows.
        this.grid = new short[rowCount + 2][10];
        this.cellFlags = new byte[rowCount + 2][11];
    }

    /**
     * Reads soft key codes, prodY bounds and the orientation lock from Platform properties, each
     * with a default.
     */
    private void loadSettings() {
        keyLeftSoft1 = Platform.getIntProperty("LSK1", -6);
        keyLeftSoft2 = Platform.getIntProperty("LSK2", -6);
        keyRightSoft1 = Platform.getIntProperty("RSK1", -7);
        keyRightSoft2 = Platform.getIntProperty("RSK2", -7);
        // Masking and casting to byte makes values above 127 negative: 200 becomes -56, which is
        // then clamped up to prodMin.
        this.prodY = (byte) (Platform.getIntProperty("PRODY", 2) & 0xFF);
        this.prodMax = (byte) (Platform.getIntProperty("PRODMAX", 2) & 0xFF);
        this.prodMin = (byte) Platform.getIntProperty("PRODMIN", 0);
        // Clamps to prodMax first: PRODY 5 with PRODMAX 2 gives 2.
        if (this.prodY > this.prodMax) {
            this.prodY = this.prodMax;
        }
        else if (this.prodY < this.prodMin) {
            this.prodY = this.prodMin;
        }
        // run calls sizeChanged before this, so updateOrientation compares against the real screen
        // size.
        orientation = Platform.getIntProperty("ORIENT", 0);
        updateOrientation();
    }

    /**
     * Sets gameState to -1 so paintScreen draws the logo, then for each logo that loads fades
     * bgColor to the logo's colour before showing the image.
     */
    private void showSplash() {
        Platform.putProperty(new String(Screen.markerKeyName), "-99857");
        Assets.values[4] = -9064;
        // Worked case: a width of 360 gives 120.
        scaleDiv = screenW / 3;
        String varName = new String(new byte[] { 'W', 'W', '3' });
        if (Platform.getIntProperty(varName, 0) > 0) {
            scaleDiv = Platform.getIntProperty(varName, 0) / 3;
        }
        String[] logoNames = new String[] { "/logo/gameLogo.png", };
        int[] logoColors = new int[] {
                Platform.getIntProperty("ProvColor", 0),
                Platform.getIntProperty("ProvColor2", 0xFFFFFF),
        };
        this.gameState = -1;
        int fromColor = bgColor;
        for (int i = 0; i < logoNames.length; i++) {
            Image image = null;
            logoImage = null;
            try {
                image = Image.createImage(logoNames[i]);
            }
            catch (IOException ignore) {
            }
            if (image != null) {
                int targetColor;
                // fromColor starts as bgColor, which the constructor sets to 0, so the fade branch
                // is taken; the plain branch runs only for a colour with the top bit set.
                if (fromColor > -1) {
                    // fade the background from the current colour to the target colour in 15 steps
                    int targetR = ((targetColor = logoColors[i]) >> 16) & 0xFF;
                    int targetG = (targetColor >> 8) & 0xFF;
                    int targetB = targetColor & 0xFF;
                    int curR = (fromColor >> 16) & 0xFF;
                    int curG = (fromColor >> 8) & 0xFF;
                    int curB = fromColor & 0xFF;
                    // Integer division truncates, so the last fade step can fall short. Red from 0
                    // to 255 steps by 17 and is last drawn at 238; the assignment after the
                    // loop then sets the exact target.
                    int incR = (targetR - curR) / 15;
                    int incG = (targetG - curG) / 15;
                    int incB = (targetB - curB) / 15;
                    // Fifteen 16 ms steps, so the fade lasts about 240 ms.
                    for (int i2 = 0; i2 < 15; i2++) {
                        this.bgColor = (curR << 16) | (curG << 8) | curB;
                        super.redraw();
                        Platform.sleep(16);
                        curR += incR;
                        curG += incG;
                        curB += incB;
                    }
                }
                else {
                    this.bgColor = logoColors[i];
                    super.redraw();
                    Platform.sleep(280);
                }
                // The image is set only after the fade, so it first appears on the final colour.
                logoImage = image;
                this.bgColor = logoColors[i];
                super.redraw();
                Platform.sleep(0);
                // The next logo, if any, fades from this colour.
                fromColor = this.bgColor;
            }
        }
    }

    /**
     * Fills glyphData from resource "/a": 139 blocks, each preceded by a 16-bit little-endian
     * length and stored back to back, with glyphOffsets[i] marking where block i starts. Nine
     * little-endian counted lists of 16-bit codes then fill glyphCodes, split by glyphSetOffsets.
     * Resource "/d" then supplies three fixed-size blocks for entries 139 to 141.
     */
    final void loadData() {
        this.glyphData = new byte[5500];
        this.glyphOffsets = new short[142];
        this.glyphCodes = new short[1000];
        this.glyphSetOffsets = new short[9];
        this.dataStream = null;
        try {
            this.dataStream = Platform.openData(Platform.openResource("/a"));
            if (this.dataStream != null) {
                int index;
                int value;
                this.glyphOffsets[0] = 0;
                for (index = 0; index < 139; index++) {
                    // 16-bit little-endian length
                    value = (this.dataStream.read() & 0xff) + ((this.dataStream.read() & 0xff) << 8);
                    // Offsets accumulate: lengths 10, 0 and 7 give offsets 0, 10, 10 and 17.
                    this.glyphOffsets[index + 1] = (short) (this.glyphOffsets[index] + value);
                    if (value > 0) {
                        this.dataStream.readFully(this.glyphData, this.glyphOffsets[index], value);
                    }
                }
                // Sets the second byte of block 82 to 0 after loading.
                this.glyphData[1 + this.glyphOffsets[82]] = 0;
                for (index = 0; index < 9; index++) {
                    value = (this.dataStream.read() & 0xff) + ((this.dataStream.read() & 0xff) << 8);
                    // glyphSetOffsets has only 9 slots, so the ninth list records no end offset
                    // but its codes are still read.
                    if (index < 8) {
                        this.glyphSetOffsets[index + 1] = (short) (this.glyphSetOffsets[index] + value);
                    }
                    for (int index2 = 0; index2 < value; index2++) {
                        this.glyphCodes[this.glyphSetOffsets[index] + index2] = (short) ((this.dataStream.read() & 0xff)
                                + ((this.dataStream.read() & 0xff) << 8));
                    }
                }
                this.dataStream.close();
            }
            this.dataStream = null;
            this.dataStream = Platform.openData(Platform.openResource("/d"));
            if (this.dataStream != null) {
                int index;
                int value;
                // Skips a 4-byte header.
                for (index = 0; index < 4; index++) {
                    this.dataStream.read();
                }
                // Block sizes are 33, 32 and 95 bytes; each next offset advances by the size plus
                // 10, so 139 spans 43 slots and 140 spans 42, and block 141's end is not recorded.
                for (index = 139; index < 142; index++) {
                    value = 33;
                    switch (index) {
                    case 140:
                        value = 32;
                        break;
                    case 141:
                        value = 95;
                        break;
                    default:
                        break;
                    }
                    if (index < 141) {
                        this.glyphOffsets[index + 1] = (short) (this.glyphOffsets[index] + value + 10);
                    }
                    if (value > 0) {
                        this.dataStream.readFully(this.glyphData, this.glyphOffsets[index], value);
                    }
                }
                this.dataStream.close();
            }
            this.dataStream = null;
        }
        catch (Throwable ignore) {
        }
        if (this.dataStream != null) {
            try {
                this.dataStream.close();
            }
            catch (Exception ignore) {
            }
            this.dataStream = null;
        }
    }

    /**
     * Copies the whole resource into levelBytes and leaves its byte count in levelLength.
     */
    final void loadResource(String file) {
        this.resourceStream = null;
        try {
            this.resourceStream = Platform.openResource(file);
            if (this.resourceStream != null) {
                try {
                    int b;
                    // A resource longer than 20000 bytes throws on the write at index 20000; the
                    // inner catch ends the copy with levelLength at 20000, and the stream is still
                    // closed.
                    for (this.levelLength = 0; (b = this.resourceStream.read()) != -1; ++this.levelLength) {
                        this.levelBytes[this.levelLength] = (byte) b;
                    }
                }
                catch (Exception ignore) {
                }
                this.resourceStream.close();
            }
            this.resourceStream = null;
        }
        catch (IOException ignore) {
        }
        // Reached only when close threw above.
        if (this.resourceStream != null) {
            try {
                this.resourceStream.close();
            }
            catch (Exception ignore) {
            }
            this.resourceStream = null;
        }
    }

    /**
     * Must run after Screen, GameLogic and FontTable are all constructed, since each link reads a
     * field set in run.
     */
    final void linkObjects() {
        this.screen.logic = this.logic;
        this.screen.menu = this.menu;
        this.logic.screen = this.screen;
    }

    /**
     * Later calls do nothing, since loadImages clears firstRun only through this path.
     */
    final void initAssets() {
        if (this.firstRun) {
            this.loadImages();
            this.firstRun = false;
        }
    }

    public final void run() {
        Thread.yield();
        // Keeps repainting (gameState -2 paints only bgColor) until the display actually shows
        // this canvas.
        do {
            super.redraw();
            Platform.sleep(15);
        }
        while (this.midlet.display.getCurrent() != this);
        try {
            // A storage failure here is outside the try below, so the thread ends with this
            // exception and never reaches the shutdown steps.
            Platform.initStore("/sn8p", true, "SO");
        }
        catch (IOException ignore) {
            throw new RuntimeException("stm init er!");
        }
        if (!Display.getDisplay(this.midlet).equals(Platform.display)) {
            Platform.putProperty(new String(Screen.checksumKeyName),
                    new StringBuffer().append("").append(-Screen.checksum()).toString());
        }
        // Sets screenW and screenH before showSplash uses them to centre the logo and derive
        // scaleDiv.
        this.sizeChanged(this.getWidth(), this.getHeight());
        this.showSplash();
        this.loadSettings();
        // setupLayout must come before the frame images, which are created with bufferHeight.
        this.setupLayout();
        // From the reset values 0, 11 and 10, these become 1, 1 and 11.
        counters[0]++;
        counters[2] -= counters[9];
        counters[9] = counters[0] + counters[9];
        this.pendingKey = -1;
        try {
            // Any exception in this block leaves the loop unrun and falls through to the shutdown
            // steps after the catch.
            this.frameImages[1] = Image.createImage(270, bufferHeight);
            this.frameGraphics[1] = this.frameImages[1].getGraphics();
            // gameState becomes 0 before screen exists, so a paint in between reaches paintGame
            // with screen null; paintGame checks for that.
            this.gameState = 0;
            this.frameImages[0] = Image.createImage(270, bufferHeight);
            this.frameGraphics[0] = this.frameImages[0].getGraphics();
            this.frameImages[2] = Image.createImage(51, 51);
            this.frameGraphics[2] = this.frameImages[2].getGraphics();
            Platform.preloadStart();
            this.loadFonts();
            this.initResources();
            this.bankA = new byte[128][128];
            this.tmpBytes = new byte[90];
            this.rowBuffers = new byte[7][90];
            if (state < 2) {
                this.scanBuffers = new int[2][4][128];
            }
            Platform.preloadBuffers();
            Platform.preloadData();
            this.loadData();
            this.screen = new Screen(this);
            this.logic = new GameLogic(this);
            this.menu = new FontTable(this);
            // With sound disabled, startSound only creates the player; restartSound later enables
            // and starts it.
            SoundPlayer.enabled = false;
            this.startSound();
            this.linkObjects();
            this.screen.initScreen();
            this.running = true;
            this.pendingKey = -1;
            this.frameStart = System.currentTimeMillis();
            while (this.running) {
                // Passes the frame start time in units of two milliseconds.
                this.logic.timeBase = this.frameStart >> 1;
                // May block here while the app is hidden.
                this.checkPause();
                this.curItem = this.logic.currentItem;
                this.curKind = this.logic.currentKind;
                this.screen.update();
                switch (this.gameState) {
                case 0:
                    this.screen.updateMenu();
                    break;
                case 1:
                    // An exception in a gameplay frame is dropped so one bad frame does not end
                    // the loop.
                    try {
                        this.logic.update();
                        this.screen.render(true);
                    }
                    catch (Exception ignore) {
                    }
                    break;
                case 2:
                    this.screen.updateSecondary();
                    break;
                case 3:
                    this.screen.updateLoading();
                    // Loading finishes at progress 33: the value is clamped, the menu returns at
                    // entry 0, the logo is hidden and images are loaded the first time.
                    if (Screen.loadProgress >= 33) {
                        Screen.loadProgress = 33;
                        this.gameState = 0;
                        this.screen.currentMenu = 0;
                        GameCanvas.showLogo = false;
                        this.initAssets();
                        // initAssets always leaves firstRun false, so this depends only on
                        // SoundPlayer.enabled.
                        if (!this.firstRun && SoundPlayer.enabled) {
                            this.restartSound();
                        }
                        this.screen.finishLoading();
                    }
                    break;
                default:
                    break;
                }
                super.redraw();
                this.frameEnd = System.currentTimeMillis();
                this.frameTime = this.frameEnd - this.frameStart;
                if (this.dirtyX && this.gameState == 1) {
                    // gameplay runs two logic steps per 70 ms frame
                    Platform.sleep(35 - this.frameTime);
                    this.lastTick = System.currentTimeMillis();
                    this.logic.step(false);
                    this.logic.advance();
                    this.screen.render(true);
                    super.redraw();
                    Platform.sleep(35 - (System.currentTimeMillis() - this.lastTick));
                }
                else {
                    // Worked case: a 25 ms frame sleeps 45 ms.
                    Platform.sleep(70 - this.frameTime);
                }
                // frameStart is not reset until below, so this measures the whole frame; a
                // gameplay frame that took over 3 seconds right after another gameplay frame
                // triggers the pause screen.
                if (this.gameState == 1 && this.lastState == 1 && System.currentTimeMillis() - this.frameStart > 3000) {
                    this.screen.onPause();
                }
                this.frameStart = System.currentTimeMillis();
                this.lastState = this.gameState;
            }
        }
        catch (Exception ignore) {
        }
        // Exit path: release sound, optionally wait 3 seconds, shut down the platform layer, then
        // destroy the midlet.
        if (this.soundPlayer != null) {
            this.soundPlayer.close();
            this.soundPlayer = null;
        }
        if (Platform.exitDelay) {
            Platform.sleep(3000);
        }
        Platform.shutdown();
        this.midlet.destroyApp(false);
        this.midlet.notifyDestroyed();
    }

    /**
     * Checked in order: gameState -2 paints the background even when orientation is wrong;
     * otherwise the orientation screen overrides the logo, loading, overlay and game views.
     */
    protected final void paintScreen(Graphics g) {
        if (gameState == -2) {
            paintBackground(g);
        }
        else if (wrongOrientation) {
            paintWrongOrientation(g);
        }
        else if (gameState == -1) {
            paintLogo(g);
        }
        else if (gameState == 3) {
            screen.paintLoading(g);
        }
        else if (screen != null && screen.overlayVisible) {
            screen.paintOverlay(g);
        }
        else {
            paintGame(g);
        }
    }

    private final void paintBackground(Graphics g) {
        try {
            // Fills twice the canvas size with bgColor; any painting error is dropped.
            int w = getWidth() * 2;
            int h = getHeight() * 2;
            g.setClip(0, 0, w, h);
            g.setColor(bgColor);
            g.fillRect(0, 0, w, h);
        }
        catch (Throwable t) {
        }
    }

    private final void paintWrongOrientation(Graphics g) {
        try {
            int w = screenW;
            int h = screenH;
            g.setColor(0x000000);
            g.setClip(0, 0, w, h);
            g.fillRect(0, 0, w, h);
            if (orientationImage != null) {
                g.drawImage(orientationImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        catch (Throwable t) {
        }
    }

    private final void paintLogo(Graphics g) {
        // Colours with the top bit set are treated as no background fill.
        if (this.bgColor > -1) {
            g.setColor(this.bgColor);
            g.fillRect(0, 0, screenW, screenH);
        }
        if (this.logoImage != null) {
            System.out.println("!nullllllllllllllllllllllll");
            g.drawImage(logoImage, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws frame image 1 at (-15, -10) so its margins fall off screen; during a dirtyX frame the
     * offsets shift it, and they are zeroed at the end so each offset applies to one paint only.
     */
    private final void paintGame(Graphics g) {
        if (this.dirtyX) {
            g.drawImage(this.frameImages[1], -15 + this.offsetX, -10 + this.offsetY, 0);
        }
        else {
            g.drawImage(this.frameImages[1], -15, -10, 0);
        }
        if (showLogo) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            // Both logo images are loaded from resources on every paint while showLogo is true;
            // the sound prompt is drawn at bottom left only on menu 27.
            try {
                Image gameLogo = Image.createImage("/logo/gameLogo.png");
                Image soundAsk = Image.createImage("/logo/soundAsk.png");
                if (this.screen != null && this.screen.currentMenu == 27) {
                    g.drawImage(soundAsk, 0, screenH, Graphics.BOTTOM | Graphics.LEFT);
                }
                g.drawImage(gameLogo, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.gameState == 0) {
            if (Platform.overlayEnabled) {
                Overlay.paint(g);
            }
        }
        this.offsetX = 0;
        this.offsetY = 0;
    }

    protected final void keyPressed2(int keyCode) {
        pressKey(keyCode);
    }

    /**
     * Records the mapped key for the game thread; an unmapped key (-1) restores the previous key,
     * so an unknown key does not clear one being held.
     */
    protected final void pressKey(int keyCode) {
        byte prevKey = this.pendingKey;
        this.pendingKey = mapKey(keyCode);
        // Runs before the -1 check, so unmapped keys also reach onKeyInput during gameplay.
        if (gameState == 1) {
            screen.onKeyInput();
        }
        if ((this.pendingKey == 5 || pendingKey == 1 || pendingKey == 3
                || pendingKey == 7 || pendingKey == 9) && gameState == 1) {
            if (this.menuPhase == 0) {
                this.menuPhase = 3;
            }
            else {
                this.menuPhase = 4;
            }
        }
        if (this.pendingKey == -1) {
            this.pendingKey = prevKey;
        }
        else {
            // A new mapped press counts as held and restarts the hold counter.
            this.keyReleasedFlag = false;
            this.holdFrames = 0;
        }
    }

    protected final void keyReleased2(int keyCode) {
        releaseKey(keyCode);
    }

    protected final void releaseKey(int keyCode) {
        // Releases of any key other than the current one are ignored.
        if (this.pendingKey != mapKey(keyCode)) {
            return;
        }
        this.keyReleasedFlag = true;
        // keys 1, 3, 5, 7, 9, 10 and 11 stay latched after release
        if (this.holdFrames > 0 && this.pendingKey != -1 && (0xeaa & (1 << this.pendingKey)) == 0) {
            this.pendingKey = -1;
        }
    }

    // digits map to 0-9, left soft key to 10, right soft key to 11, none to -1
    final byte mapKey(int keyCode) {
        int pk = -1;
        // Soft key codes are tested first, so they take precedence over digits and game actions.
        if (keyCode != keyLeftSoft1 && keyCode != keyLeftSoft2) {
            if (keyCode != keyRightSoft1 && keyCode != keyRightSoft2) {
                switch (keyCode) {
                case Canvas.KEY_NUM0:
                    pk = 0;
                    break;
                case Canvas.KEY_NUM1:
                    pk = 1;
                    break;
                case Canvas.KEY_NUM2:
                    pk = 2;
                    break;
                case Canvas.KEY_NUM3:
                    pk = 3;
                    break;
                case Canvas.KEY_NUM4:
                    pk = 4;
                    break;
                case Canvas.KEY_NUM5:
                    pk = 5;
                    break;
                case Canvas.KEY_NUM6:
                    pk = 6;
                    break;
                case Canvas.KEY_NUM7:
                    pk = 7;
                    break;
                case Canvas.KEY_NUM8:
                    pk = 8;
                    break;
                case Canvas.KEY_NUM9:
                    pk = 9;
                    break;
                default:
                    break;
                }
                // Keys with no digit fall back to game actions: FIRE 5, UP 2, DOWN 8, LEFT 4,
                // RIGHT 6; a code that getGameAction rejects maps to -1.
                if (pk == -1) {
                    try {
                        int ga = super.getGameAction(keyCode);
                        if (ga == Canvas.FIRE) {
                            pk = 5;
                        }
                        else if (ga == Canvas.UP) {
                            pk = 2;
                        }
                        else if (ga == Canvas.DOWN) {
                            pk = 8;
                        }
                        else if (ga == Canvas.LEFT) {
                            pk = 4;
                        }
                        else if (ga == Canvas.RIGHT) {
                            pk = 6;
                        }
                    }
                    catch (Exception ignore) {
                        pk = -1;
                    }
                }
            }
            else {
                pk = 11;
            }
        }
        else {
            pk = 10;
        }
        return (byte) pk;
    }

    /**
     * Loads fonts, the shared key names, text tables and animations in that order.
     */
    final void initResources() {
        this.setupFonts();
        // The static name list is built only once and then shared.
        if (GameLogic.keyNames == null) {
            GameLogic.keyNames = new String[] { new String(Screen.firstKeyName),
                    new String(Screen.secondKeyName),
                    new String(Screen.thirdKeyName),
                    new String(Screen.fourthKeyName),
                    new String(Screen.markerKeyName),
                    new String(Screen.checksumKeyName),
            };
        }
        this.loadDataTables();
        this.loadAnimations();
    }

    /**
     * Uses scaleDiv, so it must run after showSplash has set it.
     */
    private void loadFonts() {
        Assets.values[2] = FontTable.computeCode(this.midlet, Platform.display, new String(Assets.nameBytes),
                scaleDiv);
    }

    /**
     * Handles two sources: the text box, where OK with text only blank after trimming leaves
     * inputResult at 0 so the box stays open, and the canvas, where OK and Cancel are fed to
     * keyPressed as the first left and right soft key codes.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d == this.inputBox) {
            if (c == this.inputOkCommand) {
                this.inputText = this.inputBox.getString().trim();
                if (this.inputText.length() > 0) {
                    this.inputResult = 1;
                }
            }
            else if (c == this.inputCancelCommand) {
                this.inputText = null;
                this.inputResult = 2;
            }
        }
        else {
            if (c == okCommand) {
                this.keyPressed(keyLeftSoft1);
            }
            else if (c == cancelCommand) {
                this.keyPressed(keyRightSoft1);
            }
        }
    }

    /**
     * Loads fonts "/f0", "/f1", and so on, then sets spacing from the first font's height.
     */
    private void setupFonts() {
        for (int i = 0; i < FontTable.fonts.length; ++i) {
            FontTable.fonts[i] = Assets.loadFont(
                    new StringBuffer().append("/f").append(i).toString(), 0, 2);
        }
        if (Assets.altFontStyle) {
            // Fonts taller than 18 pixels get spacing -7, others -5, for every font; the colour
            // settings assume at least four fonts.
            int i = FontTable.fonts[0].height() > 18 ? 7 : 5;
            for (int idx = 0; idx < FontTable.fonts.length; ++idx) {
                FontTable.fonts[idx].spacing = -i;
            }
            FontTable.fonts[0].color = 12845055;
            FontTable.fonts[1].color = 16766251;
            FontTable.fonts[2].color = 51677;
            FontTable.fonts[3].color = 16766251;
        }
        else {
            // In this style only the first two fonts get spacing: -1 if the first font is taller
            // than 18 pixels, else -3.
            int i = FontTable.fonts[0].height() > 18 ? 1 : 3;
            FontTable.fonts[0].spacing = -i;
            FontTable.fonts[1].spacing = -i;
        }
    }

    /**
     * Reads sprites from resource "/i0" into sprites[0], pairing each image entry with an optional
     * mask entry.
     */
    final void loadImages() {
        byte num = this.magicBytes[0];
        this.sprites = new Image[1][num];
        // Fixed scratch sizes: a sprite may have at most 17415 pixels and an entry at most 33000
        // bytes.
        int[] pixels = new int[17415];
        byte[] alphas = new byte[17415];
        byte[] tempBuf = new byte[33000];
        int spritei = 0;
        for (int imgbase = 0; imgbase < 1; imgbase++) {
            DataInputStream dis = null;
            try {
                dis = Platform.openData(
                        Platform.openResource(new StringBuffer().append("/i").append(imgbase).toString()));
                int first;
                // entries are a 24-bit length plus image data; odd entries hold the alpha mask of the previous image
                for (int count = 0; count < num * 2 && (first = dis.readByte() & 0xFF) != 0xFF; count++) {
                    // Big-endian: bytes 0x00, 0x12 and 0x34 give length 4660; entries of length 0
                    // still count toward the pair order.
                    int length = first << 16 | (dis.readByte() & 0xFF) << 8 | dis.readByte() & 0xFF;
                    if (length > 0) {
                        dis.readFully(tempBuf, 0, length);
                    }
                    try {
                        if (length > 0) {
                            // Even entries become the image for slot spritei >> 1; odd entries are
                            // masks whose pixels' low byte becomes the alpha of that slot's image.
                            if ((spritei & 1) == 0) {
                                this.sprites[0][spritei >> 1] = Image.createImage(tempBuf, 0, length);
                                System.out.println(tempBuf);
                            }
                            else {
                                Image maskTemp = Image.createImage(tempBuf, 0, length);
                                int width = this.sprites[0][spritei >> 1].getWidth();
                                int height = this.sprites[0][spritei >> 1].getHeight();
                                maskTemp.getRGB(pixels, 0, width, 0, 0, width, height);
                                for (int i = 0; i < width * height; i++) {
                                    // The low 8 bits of each mask pixel become alpha: mask pixel
                                    // 0xFF8040 gives alpha 0x40.
                                    alphas[i] = (byte) pixels[i];
                                }
                                this.sprites[0][spritei >> 1].getRGB(pixels, 0, width, 0, 0, width, height);
                                for (int i = 0; i < width * height; i++) {
                                    pixels[i] = (alphas[i] << 24) | (pixels[i] & 0xFFFFFF);
                                }
                                // The old image is dropped and memory collected before the RGB
                                // copy is built, so both never need to be held at once.
                                this.sprites[0][spritei >> 1] = null;
                                System.gc();
                                this.sprites[0][spritei >> 1] = Image.createRGBImage(pixels, width, height, true);
                            }
                        }
                    }
                    catch (Exception ignore) {
                    }
                    System.gc();
                    Thread.yield();
                    ++spritei;
                }
            }
            catch (Exception ignore) {
            }
            finally {
                if (dis != null) {
                    try {
                        dis.close();
                    }
                    catch (Exception ignore) {
                    }
                }
            }
            System.gc();
        }
    }

    /**
     * Reads resource "/d0": 26 byte arrays each preceded by a signed 16-bit count, then 18 short
     * arrays in the same form; a read error leaves later entries null.
     */
    final void loadDataTables() {
        DataInputStream dis = null;
        try {
            dis = Platform.openData(Platform.openResource("/d0"));
            this.textData = new byte[26][];
            this.textOffsets = new short[18][];
            byte i;
            short count;
            for (i = 0; i < 26; i++) {
                count = dis.readShort();
                this.textData[i] = new byte[count];
                for (int j = 0; j < count; j++) {
                    this.textData[i][j] = dis.readByte();
                }
            }
            for (i = 0; i < 18; i++) {
                count = dis.readShort();
                this.textOffsets[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    this.textOffsets[i][j] = dis.readShort();
                }
            }
            Thread.yield();
        }
        catch (Exception ignore) {
        }
        finally {
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Reads resource "/ml": a byte count, then for each animation a 16-bit frame count, those
     * frames and exactly 30 timing shorts; a read error leaves later entries unset.
     */
    final void loadAnimations() {
        DataInputStream dis = null;
        try {
            dis = Platform.openData(Platform.openResource("/ml"));
            byte count = dis.readByte();
            this.animFrames = new short[count][];
            this.animTiming = new short[count][30];
            for (int i = 0; i < count; i++) {
                short length = dis.readShort();
                this.animFrames[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    this.animFrames[i][j] = dis.readShort();
                }
                for (int j = 0; j < 30; j++) {
                    this.animTiming[i][j] = dis.readShort();
                }
            }
        }
        catch (Exception ignore) {
        }
        finally {
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (IOException ignore) {
                }
            }
        }
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    public final void showNotify() {
        this.resumeGame();
    }

    public final void pauseGame() {
        // Only the first hide takes effect; repeated calls while paused or hidden do nothing.
        if (!paused && !hidden) {
            hidden = true;
            this.stopSound();
            this.pendingKey = -1;
            paused = true;
        }
    }

    /**
     * Clearing hidden releases the wait in checkPause.
     */
    public final void resumeGame() {
        this.pendingKey = -1;
        hidden = false;
    }

    final void restartSound() {
        SoundPlayer.enabled = true;
        this.startSound();
    }

    /**
     * Pauses without closing, so startSound can resume the same player.
     */
    final void pauseSound() {
        if (this.soundPlayer != null) {
            this.soundPlayer.pause();
        }
    }

    /**
     * Creates the player once, configured by the SMTYPE, SMPRIOR and SMLEVEL properties, and
     * starts track 0 only when sound is enabled and not already playing; any failure is dropped so
     * sound never stops the game.
     */
    final void startSound() {
        try {
            if (this.soundPlayer == null) {
                this.soundPlayer = new SoundPlayer(this.soundNames, Platform.getIntProperty("SMTYPE", 0));
                Thread.yield();
                this.soundPlayer.setPriority(Platform.getIntPropertyValue("SMPRIOR"));
                int volume;
                // Volume is set only when SMLEVEL is 0 or more.
                if ((volume = Platform.getIntProperty("SMLEVEL", -1)) > -1) {
                    this.soundPlayer.setVolume(volume);
                }
            }
            if (SoundPlayer.enabled && !this.soundPlayer.isPlaying()) {
                this.soundPlayer.play(0, -1);
            }
        }
        catch (Exception ignore) {
        }
    }

    /**
     * Closing and dropping the player means the next startSound builds a new one.
     */
    final void stopSound() {
        if (this.soundPlayer != null) {
            try {
                this.soundPlayer.close();
                this.soundPlayer = null;
                Platform.releaseResources();
            }
            catch (Exception ignore) {
            }
        }
    }

    /**
     * Runs on the game thread: shows the pause screen, stops sound, waits until showNotify clears
     * hidden, waits 300 ms more, then restarts sound unless a new pause arrived.
     */
    final void checkPause() {
        if (paused) {
            paused = false;
            this.screen.onPause();
            this.stopSound();
            while (hidden) {
                Platform.sleep(30);
            }
            Platform.sleep(300);
            if (!paused) {
                this.startSound();
            }
            this.pendingKey = -1;
        }
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Recording the size first lets updateOrientation compare against it.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        screenW = newWidth;
        screenH = newHeight;
        updateOrientation();
    }

    /**
     * Wrong only when a lock is set and the screen opposes it: orientation 1 with 640 by 360 is
     * wrong; orientation 0 or a square screen is never wrong.
     */
    private static final void updateOrientation() {
        if ((orientation == 1 && screenW > screenH)
                || (orientation == 2 && screenH > screenW)) {
            wrongOrientation = true;
        }
        else {
            wrongOrientation = false;
        }
    }

    /**
     * Blocks by polling every 30 ms until commandAction sets inputResult, so the thread that
     * delivers commands must not be the one waiting here. Returns the trimmed text of up to 12
     * phone-number characters, or null on Cancel.
     */
    public final String showTextInput() {
        this.inputResult = 0;
        this.inputBox = new TextBox(FontTable.texts[3][4], "", 12, TextField.PHONENUMBER);
        this.inputOkCommand = new Command(FontTable.texts[3][2], Command.OK, 1);
        this.inputCancelCommand = new Command(FontTable.texts[3][3], Command.CANCEL, 2);
        this.inputBox.addCommand(this.inputOkCommand);
        this.inputBox.addCommand(this.inputCancelCommand);
        this.inputBox.setCommandListener(this);
        byte prev = this.gameState;
        // gameState -2 makes paintScreen draw only the background while the box is up; the old
        // state is restored afterwards.
        this.gameState = -2;
        midlet.display.setCurrent(this.inputBox);
        while (this.inputResult == 0) {
            Platform.sleep(30);
        }
        midlet.display.setCurrent(this);
        this.inputBox = null;
        this.inputCancelCommand = null;
        this.inputOkCommand = null;
        Platform.releaseResources();
        this.gameState = prev;
        return this.inputText;
    }

    /**
     * On the first call takes the first value of the given Hashtable as hashKey, throwing a
     * RuntimeException with diagnostic text if the table is empty, and waits until
     * Platform.display is set. Every call then stores the next value of counters[10] under
     * hashKey. Hashtable values are never null, so hashKey is non-null afterwards and this returns
     * false whenever it returns.
     */
    public static final boolean registerHash(Object h) {
        if (hashKey == null) {
            try {
                hashKey = ((Hashtable) h).elements().nextElement();
            }
            catch (NoSuchElementException e) {
                throw new RuntimeException(
                        new StringBuffer().append("").append(e).append(" ").append(Screen.diagnosticInfo())
                                .toString());
            }
            while (Platform.display == null) {
                Platform.sleep(40);
            }
        }
        ((Hashtable) h).put(hashKey, new Long(++counters[10]));
        return hashKey == null && h == null;
    }

    /**
     * With down false this calls itself once with down true, so both paths call scrollNext once
     * when direction is non-zero and steps is positive, and do nothing otherwise.
     */
    public final void handleScroll(int direction, int steps, boolean down) {
        if (down) {
            if (direction == 0 || steps <= 0) {
                return;
            }
            this.logic.scrollNext();
        }
        else {
            handleScroll(direction, steps, true);
        }
    }

    /**
     * run's dispatch switch picks up the new state on its next frame.
     */
    public final void setState(byte newState) {
        this.gameState = newState;
    }
}
