/*
 * Gathers every field the game's screens share in one abstract base, with their starting values.
 * An instance initializer then builds the sine and cosine lookup tables and the default choice and
 * soft-key tables. Subclasses and helpers read and write these fields directly, with no accessors,
 * so any field may change from several places.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// The shared state of the game: every field that the screens, the menus, the rows,
// enemies, pickups and the services read and write. Values that no code assigns are given here.
abstract class BaseScreen
{
    // Services and screen
    public PngLoader pngLoader;
    public EffectManager effects;
    ScoreSubmitter submitter;
    Painter painter = new Painter();
    public GameCanvas canvas;
    SoundPlayer sound = new SoundPlayer();
    /**
     * These defaults match the 240x400 device that the test Emulator runs.
     */
    int screenWidth = 240;
    int screenHeight = 400;
    int[] layoutValues = new int[12];
    int leftOffset;
    int topMargin;
    int gapA;
    int gapB;
    int gapC;
    int spacing;
    int spacingAlt;
    int cellSize;
    int cellGap;
    int contentHeight;
    int topOffset;
    int lineHeight;
    int clipMode;

    // Gameplay
    int laneHeight;
    int obstacleCount;
    Car[] obstacles;
    int enemyCount;
    Enemy[] enemies;
    int pickupCount;
    Pickup[] pickups;
    int perRow;
    int moveSpeed;
    int[] jumpHeights;
    int[] scrollDeltas;
    /**
     * Index i stands for i/100 radians, so 629 entries cover 0 to 6.28, just under a full turn.
     * Each value is the function times 100, rounded into -100..100.
     */
    byte[] sinTable = new byte[629];
    byte[] cosTable = new byte[629];
    /**
     * Both rows are the same arrays as sinTable and cosTable, so row 0 gives sine and row 1 gives
     * cosine without copying.
     */
    byte[][] sineTable = {sinTable, cosTable};
    int spawnRange;
    int playerX;
    int playerY;
    int playerWidth;
    int playerHeight;
    int worldY;
    int scrollY;
    int frame;
    int[] popup = new int[4];
    int[] alert = new int[4];
    boolean overlayShown;
    boolean dialogOpen;
    int savedWorldY;
    int savedScrollY;
    int jumpState;
    int jumpStep;
    int obstacleIndex;
    Sprite currentSprite;
    int facing;
    int lastAction;
    int prevLives;
    int activeEnemies;
    int secondsLeft;
    long levelStartMs;
    long timeLeftMs;
    int introTimer;
    int idleTimer;
    int bonus;
    int visibleRows;
    int lastDifficulty;
    boolean entering;
    boolean exitDone;

    // Level progress
    int stage;
    int difficulty;
    int lives;
    public int coinsLeft;
    int score;
    int levelScore;
    /**
     * One best per level; MenuTest expects 25 level rows.
     */
    int[] levelScores = new int[25];
    /**
     * Three entries each; the high-score page lists the three bestScores entries in order.
     */
    int[] maxStage = new int[3];
    int[] bestScores = new int[3];
    int[] scoreSaved = new int[3];
    int slot;
    int rank;
    long startTime;
    int starMask;
    boolean newBest;
    int tally;
    long elapsed;

    // Persistence
    public boolean hasSave;
    boolean retrying;
    public boolean stateLoaded;
    boolean extendedSave = true;
    boolean firstRun;
    int timer;
    int timerMax;

    // Menu
    ListMenu menu;
    int[][] tables;
    int[][] softKeyEntries = new int[32][];
    int[][] styleTables;
    /**
     * Five colours per set; the third entry, 0x3366CC, is the highlight-bar colour that
     * OnlineTest.tapRow looks for on screen.
     */
    int[][] colorSets = {
        {0x000000, 0xFFFFFF, 0x3366CC, 0xFFFFFF, 0xFFCC00},
        {0x101830, 0xFFFFFF, 0x3366CC, 0xFFFFFF, 0xFFCC00},
        {-1, 0xFFFFFF, 0x3366CC, 0xFFFFFF, 0xFFCC00}
    };
    Sprite[][] spriteSets;
    /**
     * Element 0 of each row holds the current choice: the tests read row 0 for sound (1 on, 0 off)
     * and row 16 for controls.
     */
    int[][] choiceTables = new int[17][];
    int[][] stateCopy = new int[17][1];
    int[] flags = new int[10];
    int[] frameSets = {0, 0};
    boolean hasDragBar;
    boolean showBonus;
    static String externalUrl = "http://m.studio.example/";
    static long popupDelay = 3000;
    int secondFrame;
    boolean hasInsets;
    int pendingRow;
    int bonusY;
    Image gameOverImage;
    long stateStartMs;

    // Text
    StringBuffer[][] textTable = new StringBuffer[1][];
    StringBuffer[] texts;
    Sprite[] fonts;
    StringBuffer defaultName = new StringBuffer("-");
    int[] textFields = new int[1];
    StringBuffer popupText = new StringBuffer("Connecting...");
    int language;

    // Online
    int requestState;
    int nextPhase = 2;
    long timeout;
    int pendingAction = -1;
    int pendingArg = -1;
    int errorAction = -1;
    int errorArg = -1;
    int pendingRequest = -1;
    int pendingRequestArg = -1;
    String queryString = "";
    int editField;
    int editContext;

    // Touch and input: a gesture is told by how long the pointer was held (ms)
    int pointerX = -999999;
    int pointerY = -999999;
    int startX = -999999;
    int startY = -999999;
    int dragX = -999999;
    int dragY = -999999;
    int dragDelta;
    int gestureX = -999999;
    int gestureY = -999999;
    int actionCode;
    final int touchIdle = 0;
    final int tapAction = 1;
    final int longPressAction = 2;
    final int holdAction = 3;
    final long holdTime = 1000;
    /**
     * Held times are in milliseconds. With a tap lower bound of -1, every non-negative time clears
     * it, so a 300 ms press falls in the tap range and a 1500 ms one in the long-press range.
     */
    final long tapMinTime = -1;
    final long tapMaxTime = 600;
    final long longPressMinTime = 600;
    final long longPressMaxTime = 3000;
    long touchStartTime = -999999L;
    boolean dragging;
    int deltaX;

    // Run flags
    int phase;
    boolean running = true;
    boolean painting;
    boolean screenVisible;
    boolean initialized;
    boolean started;
    boolean redraw;
    boolean paused;
    boolean chunkDone;
    int assetIndex;
    boolean dirty;
    int exitCode;
    int nextScreen;
    int screenId;

    // Splash
    Image splash;
    int titleIndex;
    static String[] titleFrames = {"/s0.png"};
    static int[] titleColors = {0x000000};
    long splashStart;

    // Resources
    Sprite[] sprites = new Sprite[256];
    String[] resourcePaths = new String[10];
    int[] enabledFlags = new int[10];
    int[] resourceTypes = new int[10];
    String basePath = "";
    byte[][] frameBytes = new byte[8][];
    int[] slotCounts = new int[1];
    ResourceCache resourceCache;
    boolean loadOk;

    // Keyboard
    static StringBuffer keysUpper;
    static StringBuffer keysLower;
    /**
     * Keyboard keys run in rows of seven: key i sits at column i % 7 and row i / 7, so key 9 is
     * column 2 of row 1.
     */
    static int keyCols = 7;
    int keyboardRows;
    int keyWidth;
    int keyHeight;
    int keyboardX;
    int keyboardY;
    int textY;
    int maxTextLength = 9;
    int shiftMode;
    int selectedKey;
    int cursorColumn;
    int cursorRow;

    // On-screen buttons: image, centre x, y, key mask, radius², top, bottom, left, right, kind, test, toggle
    int[][] layout = {
        {0, 0, 0, 0x40000, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 0, 0, 4, 0, 0, 0, 0, 0, 0, 1, 0},
        {2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},
        {3, 0, 0, 8, 0, 0, 0, 0, 0, 0, 1, 0}
    };
    /**
     * The first group takes all four button rows, the second only row 0.
     */
    int[][] groupIndices = {{0, 1, 2, 3}, {0}};
    int controlMode = -1;
    Image[] images;
    int[][] imageSizes;
    int buttonSize;

    {
        for (int i = 0; i < 629; i++)
        {
            // Math.floor(x + 0.5) rounds half up: at i = 157, sin(1.57) is 0.9999997, so 99.99997
            // + 0.5 floors to 100, while cos(1.57) is about 0.0008 and gives 0.
            sinTable[i] = (byte) Math.floor(100 * Math.sin(i / 100.0) + 0.5);
            cosTable[i] = (byte) Math.floor(100 * Math.cos(i / 100.0) + 0.5);
        }
        // flags[6] is the only flag that starts non-zero.
        flags[6] = 1;
        // Row 0 starts with 1 in its first element and rows 1 to 16 with 0; row 16 also carries 26
        // and 27 where the others carry 7 and 8.
        choiceTables[0] = new int[]{1, 7, 8};
        for (int i = 1; i < 16; i++)
        {
            choiceTables[i] = new int[]{0, 7, 8};
        }
        choiceTables[16] = new int[]{0, 26, 27};
        // Every entry first gets five zeros, so entries not set below read as zeros rather than
        // null.
        for (int i = 0; i < 32; i++)
        {
            softKeyEntries[i] = new int[5];
        }
        softKeyEntries[0] = new int[]{1, 1, 2, 0, 1};
        softKeyEntries[1] = new int[]{0, 99, 0, 0, 1};
        softKeyEntries[2] = new int[]{1, 1, 4, 0, 1};
        softKeyEntries[7] = new int[]{1, 2, 0, 0, 1};
        softKeyEntries[15] = new int[]{0, 22, 0, 0, 1};
        softKeyEntries[17] = new int[]{0, 25, 0, 0, 1};
        softKeyEntries[18] = new int[]{0, 5, 0, 0, 1};
        softKeyEntries[19] = new int[]{1, 1, 5, 0, 1};
        softKeyEntries[23] = new int[]{1, 98, 99, 0, 1};
        softKeyEntries[24] = new int[]{0, 98, 0, 0, 1};
        softKeyEntries[26] = new int[]{0, 0, 0, 0, 1};
        softKeyEntries[28] = new int[]{0, 16, 0, 0, 1};
        softKeyEntries[29] = new int[]{1, 1, 2, 0, 1};
        softKeyEntries[30] = new int[]{0, 16, 0, 0, 1};
        // Entry 31 is the only one whose last element is 0.
        softKeyEntries[31] = new int[]{1, 1, 2, 0, 0};
    }
}
