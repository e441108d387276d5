import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas that also owns its worker thread. The constructor starts run(), which
 * loads every resource, reporting progress through loadProgress, and then drives the frame loop
 * until running is cleared.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    private Random random2;
    /**
     * Rows are ragged, and many are empty, so any index into a row must stay below that row's own
     * length. A zero-length row has no valid index at all.
     */
    private int[][] frameOffsets = {{0, 0, 0, 0}, {-2, -2, 0}, {0, 0, 0, 0, 0, 0}, {0, 8, 6, 5, 4, 9}, {1, -3}, {-3}, {-3, 5, 5},
            {0, 0, 0, 0, 0, 0}, {-3, 1}, {0, 0}, {0, -2, -7}, {14, 10, -6, -25, -43, -61}, {1, 1, 1}, {-4, 0, 0}, {0},
            {-4, 0, 3, 2, 1, 0, 0, 0}, {0, 3, 8, -2, -4, -3, 0, 0}, {-4, 0, 7, 9, -2, 0, 0, 0},
            {7, 7, 7, 7, 0, 0, 0, 0}, {8, 0, 2, 2, 2, 0, 0, 0}, {7, 3, 3, 3, -1, 1, 5, -5}, {7, 3, -1, -11, 4, -1},
            {-2, -2, -2, -2, -2, 2, 8, 3, 3, 3, 3}, {-3, -3, 2, 3, 3, 3, 10, 0, -3, 0}, {98, 74, 0}, {36, 36}, {7, 2},
            {33}, {41, 26, 27, 68}, {0},
            {0, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0},
            {-2, -2, -2, -2, -2, 2, 2, 2, 2, 2, 2, 2, 3}, {3, 12, 23, 23, 23, 23}, new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            {0, 0, -2, -7, 9}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {0, 0}, new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {0}, {0}, new int[0],
            {0}, {3, 3, 0, -4, 8, 0, -3},
            {3, 5, 6, 8, 9, 11, 12, 14, 15, 17, 18, 20, 21, 22, 24, 25, 26, 28, 30, 32, 33, 34, 35, 36, 36, 36, 36, 36},
            {3, 12, 23, 23, 23}, {-2, -2, -2, -2, -2, 2, 2, 2, 2, 2}, new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {7},
            {7, 15, 34, 24, 30, 28, 34, 43}, {76, 36, 35, 37, 36, 44, 59}, {43, 34, 28, 30, 24, 34, 15, 7},
            {117, 120, 122, 121, 122, 121, 146}, {-10, -30, -10}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0}};

    private int cameraXTable[] = { 231, 1, 28, 227, 176, 154, 60 };
    private int accelTable[] = { 124, 2, 0, 54, 66, 43, 60 };
    public static final short codes[] = { 101, 30, 0, 76, 94, 94, 0 };
    public static final short enemySpawnData[] = { 185, 70, 0, 80, 80, 65, 0 };
    /**
     * Five frame lists of different lengths (26, 32, 30, 29 and 29 entries). Code that picks a
     * list must bound its position by that list's length.
     */
    private int keyFrameLists[][] = {
            { 0, 10, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 26, 27, 28, 29, 30, 31 },
            {
                    0,
                    10,
                    2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    8,
                    9,
                    11,
                    12,
                    13,
                    14,
                    15,
                    16,
                    17,
                    18,
                    19,
                    20,
                    26,
                    27,
                    28,
                    1,
                    71,
                    75,
                    79,
                    83,
                    80,
                    68,
                    72,
                    76 },
            {
                    0,
                    10,
                    2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    8,
                    9,
                    11,
                    12,
                    13,
                    14,
                    15,
                    16,
                    17,
                    18,
                    19,
                    20,
                    21,
                    22,
                    23,
                    24,
                    25,
                    26,
                    27,
                    1,
                    222,
                    228 },
            {
                    0,
                    10,
                    2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    8,
                    9,
                    11,
                    12,
                    13,
                    14,
                    15,
                    16,
                    17,
                    18,
                    19,
                    20,
                    21,
                    22,
                    23,
                    24,
                    25,
                    26,
                    27,
                    1,
                    229 },
            {
                    0,
                    10,
                    2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    8,
                    9,
                    11,
                    12,
                    13,
                    14,
                    15,
                    16,
                    17,
                    18,
                    19,
                    20,
                    21,
                    22,
                    23,
                    24,
                    25,
                    26,
                    27,
                    31,
                    1 } };

    final int[] palette = { 0xFF0000, 0xFFFFFF, 0x00FF00, 0x66CC, 0x0 };

    private int[] pointValues = { 0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1 };

    /**
     * All 26 rows hold the same four values, so changing one row does not change the others.
     */
    private short[][] hitboxTable = { { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 } };

    private int animTick = 0;
    private int animFrame3 = 0;
    private int cameraX3 = 0;
    private int cameraY3 = 0;
    // minimum duration of one frame of the main loop, in milliseconds
    private long frameDelay = 35L;
    private int levelIndex = 0;
    private int ammoCount = 0;

    private Midlet midlet;
    private MapRenderer renderer;
    private int comboCount2 = 0;
    private int hitDamage = 0;
    private int bossActive = 0;

    /**
     * Static, so the value is shared by every instance and survives replacing this canvas.
     */
    static boolean paused;
    /**
     * Static, so it is shared across instances just like paused.
     */
    private static boolean soundOn;

    public boolean running = true;

    private int scrollOffset = 0;

    private boolean inGame;
    private int playerScroll = 0;
    private boolean gameOver;
    private boolean wallHang;
    private int cameraOffset = 0;
    private int checkpointCount = 0;
    private int camAdded = 0;
    private boolean confirmed = false;

    private int difficulty = 0;

    private Image hudImage;
    private boolean dying = false;
    private byte mode = 0;
    private byte stateWalk = 0;

    private byte lightSprite = 1;
    private byte stateIdle = 2;
    private byte stateHurt = 3;
    private byte stateDead = 4;
    private byte guardSprite = 5;
    private byte bannerSprite = 6;
    private byte arrowSprite = 7;
    private byte cursorSprite = 8;
    private byte backdropSprite = 9;

    private Image[] images = new Image[10];

    private int animStep = -4;
    private int animSubStep = 0;
    private Image bloodImage = null; // Image objects on the title screen
    private Image bodyImage = null;
    private Image characterB = null;
    private Image characterC = null;
    private Image characterD = null;
    private Image alphaImage = null;
    private Image flashImage = null;
    private Image ghajiniImage = null;
    private Image cornerIcon = null;
    private Image background = null;
    private Image background2 = null;
    private Image footerIcon = null;

    private int animFrame = 0;
    private int animPhase2 = 0;
    private int moveSpeed2 = 4;

    private boolean introPlaying = true;
    private int[] characterX = { 31, 32, 98, 98, 97, 97, 94 };
    private int[] characterY = { 152, 132, 169, 164, 144, 142, 135 };

    private boolean isSkipping = false;
    private int comboHits;
    private int bonusTimer;
    private int introProgress;

    private int blinkCounter = 0;

    /**
     * Static and starts at -1, so the first key event never matches a stored state.
     */
    private static int lastKeyState = -1;
    private int cursorPos = 0;

    private int deltaX, deltaY;
    private int mapOffset = 0; // Map offset
    /**
     * Taken once while the object is built. A later change of canvas size does not update these
     * two fields.
     */
    private int screenWidth = getWidth(); // Screen width & height
    private int screenHeight = getHeight();
    private int levelIndex2 = 0;
    private int pageCount = 0;
    private int playerX = 0;
    private int playerY = 10;
    private int ammoCount2 = 0;
    private int cooldown2 = 0;
    private int actionParam2 = 0;
    private int actionParam3 = 0;
    private int energy = 100;
    private int energy2 = 0;
    private int[] ammoCounts = new int[12];
    private int moveSpeed = 0;
    private int aiState = 0;
    private int facing = 0;
    private int currentAction = 0;

    private int dragX = 0;
    private int difficulty2 = 0;
    private int animPhase = 0;
    private int difficulty3 = 1;
    private int queueHead = 0;
    private int queueTail = 0;
    private int cameraY = 1280;

    private int cameraX2 = 0;

    private int cameraY2 = 0;
    private int targetCount = 0;

    private int focusedIndex = -1;
    private int viewX = 0;

    private int viewY = 0;
    private boolean isLoaded = false;
    private boolean downHeld = false;
    private boolean fireHeld = false;
    private boolean attackHeld = false;
    private boolean downKeyPressed = false;
    private boolean isBossFight = false;
    private boolean backKeyPressed = false;

    private boolean isTransition = false;
    private boolean downPressed = false;
    private boolean isShaking = false;
    private boolean isSoundPlaying = false;

    private Random random;

    /**
     * Field initializers run in textual order, so nextPhase below receives the 2 assigned here.
     */
    private int state = 2;
    private int nextPhase = state;

    public short loadProgress = 0;

    private Image splashImage;
    private Image arrowImage;
    private Image hudImage2;
    private Image loadingImage;

    private byte[] predatorData; // Predator
    private short predatorHeader = 0;
    public int activeFrame;
    private int alternate;
    private static int fontNormal = -1;
    private static int fontHighlight = -1;
    private static Image[] fontImages;

    private byte menuCursor;
    private byte[] charWidths = {5, 3, 5, 9, 8, 6, 7, 3, 5, 5, 7, 7, 3, 7, 3, 6, 5, 4, 5, 5, 5, 5, 5, 6, 5, 5, 3, 3, 5, 5, 9, 6,
            8, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 5, 7, 6, 5, 6, 6, 6, 6, 7, 6, 6, 7, 6, 5, 6, 5, 6, 5, 7, 7, 4, 5, 5, 5,
            5, 5, 5, 5, 5, 3, 4, 6, 3, 7, 5, 5, 5, 5, 5, 5, 5, 5, 6, 7, 5, 5, 5};
    private int drawnLines;
    /**
     * levelNames, levelStats and bestScores each have five entries, one per level, so adding a
     * level means growing all three together.
     */
    private String[] levelNames = { "TERMINAL CITY", "HOLDING CELLS",
            "THE COMPLEX", "DEEP WITHIN", "THE DUEL" }; // Level names
    private byte currentStage = -1;
    private int[][] levelStats = new int[5][6];
    private int bestScore;

    private int[] bestScores = { 0, 0, 0, 0, 0 };
    protected byte pendingAction = -1;
    private SoundManager sound;
    private byte[] eventOrder;
    private short[][] entities;
    private int divisor;
    private int attackTargetIdx;
    private int activeObject;
    private int[] keyCodes;
    private int[] activeIndexes;
    private int[] keyReleaseFrames;
    private int ignoredIdx;
    private int candidateCount;
    private int attackFrames;
    private int activeSlot;
    private int actionTimer;
    private int hitX;
    private int hitY;
    private int playerVx;
    private int playerVy;
    private int playerState;
    private short[][][] animationFrames;
    private short[][][] animationFramesAlt;

    private short[] sinTable;
    private int[][] pathPoints;
    private int[][] boxTable;
    private short[][] enemyInfo;
    private int[] counterA;
    private int[] activatedFlags;
    private int[] bulletX;
    private int[] bulletY;
    private int bulletCount;
    private int bulletSpeed;
    private int ammo2;
    private int[] cueTable;
    private boolean cueActive;
    private int cueTimer;
    private int cueIndex;
    private boolean canShake;
    private int scrollOffset2;
    private int ammo;
    private int bossFrame;
    private int bossFrameTick;
    private int bossDir;
    private int bossFrameDelay;
    private int attackTimer;
    private int attackInterval;
    private int chargeTicks;
    private int bossRange;
    private boolean doorOpen;
    private boolean exitOpen;
    private boolean bossDown;
    private boolean canJump;
    private boolean autoAim;
    private int bossHealth2;
    private int bossX;
    private int bossY;
    private int bossMaxX;
    private int bossMinX;
    private int bossPhase;
    private int boxTimeout;
    private int[][] bossFrames;

    private int[] levelKeys;

    private int lightTick;
    private boolean isSceneActive;
    private Image lampImage;
    private boolean alerted;
    private boolean flagB;
    private boolean flagC;
    private boolean isInvincible;
    private boolean hasTarget2;
    private int checkpointKey;
    private int tileHeight;
    private int checkpointX;
    private int checkpointY;
    private short[][] doorStates;
    private int doorCount;
    private Image lightGlow;
    private Image disabledIcon;
    private int keyDownSeen;
    private int lastSubMenu;
    private int lastOption;
    private boolean isAttacking;
    private int startX;

    private int startY;
    private int jumpCount;
    private int[][] attackPatterns;
    private boolean alive2;

    private int comboCount;
    private int lastDirection;
    private int attackClicks;
    private long lastAttackMs;
    private long currTime;
    private long lastFrameMs;
    private long elapsedMs;
    private long frameTime;
    private int idleLimit;

    private boolean falling;
    private int jumpDx;
    private int jumpDy;
    private int mode2;

    private int wallTimer;
    private boolean alive;
    private boolean hasTarget;
    private int nextAnim;
    private boolean bonusFlag;
    private int[][] frameDx;

    private int[][] frameDy;

    private int bossPhase2;
    private int bobPhase;

    private int bobOffset;
    private int bobMin;
    private int bobMax;
    private byte bobDirection;

    private int[] bossShots;
    private int[] animFrame2;
    private int[] animTicks;
    private int eventId;
    private byte armState;
    private int particleTimer;
    private int nextDirection;
    private int[] particleSizes;
    private int hitFlash2;
    private int cameraFocus;
    private int chargeMeter;
    private int currentDir;
    private int eventPattern;
    private int eventParam;
    private int chargeLevel;
    private int musicPlaying;
    private short bossEnergy;
    private int eventSlotCount;
    private byte[][] eventFlags;
    private short lastActivated;
    private boolean dirtyFlag;
    private boolean bossSpawned;

    private int[][] colorTable;
    private int colorIndex;
    private int colorLimit;
    private int colorShift;
    private int colorBlend;
    private boolean isColorFade;
    private boolean isColorLocked;
    private int[] menuIcons;
    private int menuIconIndex;
    private boolean isMenuVisible;
    private boolean isMenuLocked;
    private int menuCursorX;
    private int menuCursorY;
    private boolean foundGoal;
    private int[] boxX;
    private int[] boxY;
    private short[] activeBox;
    private int boxCount;
    private boolean isHudDirty;

    private boolean boxPushed;

    private int animSpeed;

    private boolean isTimerRunning;

    private boolean isTimerPaused;

    private int lastRandom;
    private int randomChoice;

    private boolean finished;

    private int spareA;

    private int frameIndexA;

    private int spareC;

    private int frameIndexB;

    private int spareE;

    private int frameIndexC;

    private int spareG;

    private int frameIndexD;

    private int spareI;

    private int attackFrame;

    private int spareK;

    private int attackStep;

    private int attackRange;

    public GameScreen(Midlet midlet) {
        System.currentTimeMillis();
        // Ten keys in a fixed order. Code that maps a key to its position here depends on this
        // order: 2, 8, 4, 6, 5, 1, 3, 7, 9, 0.
        keyCodes = (new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM8,
                Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5,
                Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7,
                Canvas.KEY_NUM9, Canvas.KEY_NUM0 });
        // activeIndexes and keyReleaseFrames are both sized 6 and share index positions.
        activeIndexes = new int[6];
        keyReleaseFrames = new int[6];
        ignoredIdx = 0;
        candidateCount = 0;
        attackFrames = 0;
        activeSlot = 0;
        actionTimer = 0;
        hitX = 0;
        hitY = 0;
        playerVx = 0;
        playerVy = 0;
        playerState = 0;
        ammo2 = 0;
        cueTable = new int[] { -1, 0, 0, 0, 0, 0, 0 };
        cueActive = false;
        cueTimer = 10;
        // The field initializers have already set screenHeight when this line runs, so a
        // 208-pixel-high screen gives -208 here.
        scrollOffset2 = -screenHeight;
        ammo = 0;
        bossFrame = 0;
        bossFrameTick = 0;
        bossDir = 4;
        bossFrameDelay = 5;
        attackTimer = 0;
        attackInterval = 30;
        chargeTicks = 30;
        bossRange = 42;
        this.doorOpen = false;
        this.exitOpen = false;
        this.bossDown = false;
        this.canJump = true;
        this.autoAim = true;

        this.bossHealth2 = 100;
        this.bossX = 720;
        this.bossY = 760;
        this.bossMaxX = 816;
        this.bossMinX = 528;
        this.bossPhase = 0;
        this.boxTimeout = 1500;
        // Nine frame sequences of different lengths. A position counter used on one sequence must
        // wrap at that sequence's own length.
        bossFrames = (new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 8, 9 },
                { 20, 21, 22, 23 }, { 10, 11, 12, 13, 14 },
                { 15, 16, 17, 18, 19 }, { 24, 25 }, { 25, 26, 27, 28 },
                { 25, 26 }, { 10, 3, 4, 2 } });
        levelKeys = (new int[] { 8, 4, 99, 38 });
        lightTick = 0;
        isSceneActive = true;
        alerted = false;
        flagB = false;
        flagC = false;
        isInvincible = true;
        hasTarget2 = false;
        checkpointKey = 0;
        tileHeight = 0;
        checkpointX = 0;
        checkpointY = 0;
        doorCount = 0;
        lightGlow = null;
        keyDownSeen = -1;
        lastSubMenu = -1;
        lastOption = -1;
        jumpCount = 0;
        attackPatterns = (new int[][] { { 1211, 1, 1211 }, { 1211, 30, 31 },
                { 1211, 29, 30 }, { 1211, 29, 30 }, { 1211, 0, 0 },
                { 1211, 0, 0 } });
        int[][] dirs = { { 7, 0 }, { 0, 7 }, { -7, 0 }, { 0, -7 }, { -7, 0 },
                { 0, 7 }, { 7, 0 }, { 0, -7 } };
        lastDirection = 0;
        lastAttackMs = 0;
        currTime = 0;
        lastFrameMs = 0;
        elapsedMs = 0;
        frameTime = 0;
        idleLimit = 90;
        falling = false;
        mode2 = 4;
        wallTimer = 0;
        frameDx = (new int[][] {
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, -1, -1, 2 },
                { 0, 6, -6 },
                { 0, -6, -12, 6, 6 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 1, 0, -1, 0, 0, 0, 0 },
                { 0, 15, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0 },
                { 0, 0, -1, -1, 2 }
        });
        frameDy = (new int[][] {
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0 },
                { 0, -4, -6, 6, 4 },
                { 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0 },
                { 1, 0, -1, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0 },
                { 0, 0, 0, 0, 0 }
        });
        bossPhase2 = 0;
        bobPhase = 102;
        bobOffset = 100;
        bobMin = 100;
        bobMax = 255;
        bobDirection = 0;
        bossShots = (new int[20]);
        animFrame2 = (new int[100]);
        animTicks = (new int[100]);
        eventId = -1;

        armState = 6;
        particleSizes = (new int[10]);
        hitFlash2 = 0;
        cameraFocus = 0;
        chargeMeter = 2;
        currentDir = 0;
        eventPattern = 1;
        eventParam = 0;
        chargeLevel = 0;
        musicPlaying = 0;
        eventSlotCount = 20;
        // eventSlotCount must be assigned before this line, because it fixes the second dimension:
        // 5 rows of 20 slots each.
        eventFlags = (new byte[5][eventSlotCount]);
        colorTable = (new int[][] { { 1, 1, 1 }, { 0, 0, 0 }, { 0, 1, 1 },
                { 0, 0, 0 }, { 0, 0, 1 }, { 0, 0, 0 },
                { 1, 0, 0 }, { 0, 0, 0 }, { 1, 1, 0 } });
        colorIndex = 0;
        colorLimit = 40;
        colorShift = 0;
        colorBlend = 0;
        isColorFade = false;
        isColorLocked = false;
        menuIcons = new int[] { 32, 33, 34, 35, 36 };
        menuIconIndex = 0;
        isMenuVisible = true;
        isMenuLocked = false;
        menuCursorX = 0;
        menuCursorY = 0;
        foundGoal = false;
        boxX = new int[] { 88, 0 };
        boxY = new int[] { 400, 0 };
        boxCount = 10;
        isHudDirty = false;
        boxPushed = false;
        animSpeed = 4;

        int[] xSteps = { -15, -13, -9, -6, 0 };
        int[] ySteps = { 5, 8, 11, 13, 13 };
        spareA = 0;
        frameIndexA = 0;
        spareC = 0;
        frameIndexB = 0;
        spareE = 0;
        frameIndexC = 0;
        spareG = 0;
        frameIndexD = 0;
        spareI = 0;
        attackFrame = 0;
        spareK = 0;
        attackStep = 0;

        this.attackRange = 48;
        this.midlet = midlet;
        // Created before the thread starts, so the renderer calls made in run() find it already
        // assigned.
        this.renderer = (new MapRenderer(this));
        this.state = 2;
        // From here on, run() executes on its own thread while the rest of this constructor
        // continues alongside it.
        new Thread(this).start();
        random2 = new Random();

        try {
            // If loading fails, the exception is swallowed and splashImage stays null.
            splashImage = Image.createImage("/geeta.png");
        } catch (Exception e) {
        }
    }

    /**
     * Loading happens in a fixed sequence. Each step bumps loadProgress and then calls refresh(),
     * and the final frame loop runs only after every load attempt has been made.
     */
    public final void run() {
        // Progress restarts at zero each time loading begins.
        loadProgress = 0;
        refresh();

        renderer.allocateArrays();

        this.animationFrames = new short[6][][];
        this.animationFramesAlt = new short[6][][];
        DataInputStream stream = null;

        // A single stream holds all twelve tables back to back, six primary and then six
        // alternate. The reads must follow the order in which the file stores them. If one read
        // throws, the remaining tables stay null, and the stream is left unclosed.
        try {
            int i;
            // getResourceAsStream returns null for a missing resource. The first read then throws,
            // and the catch below absorbs it.
            stream = new DataInputStream(this.getClass().getResourceAsStream(
                    "/animations"));
            loadProgress++;
            refresh();
            for (i = 0; i < 6; ++i) {
                this.animationFrames[i] = this.readSpriteTable(stream, 0, 0,
                        false);
                loadProgress++;
                refresh();
            }
            for (i = 0; i < 6; ++i) {
                this.animationFramesAlt[i] = this.readSpriteTable(stream, 0, 0,
                        false);
                loadProgress++;
                refresh();
            }

            stream.close();
        } catch (Exception e) {
        }

        // Each of these calls is made whether or not the animation tables loaded.
        this.loadTileImages();
        this.loadSpriteData();
        // Buffer size is counted in 8-pixel cells, so a 176 by 208 screen gives 22 by 26 cells.
        this.renderer.initBuffers(this.screenWidth / 8, this.screenHeight / 8);
        this.loadAssetStage(7);

        // Every image load shares one try block. The first failure skips all the loads after it,
        // leaves those fields null, and prints the exception.
        try {
            fontImages = new Image[2];
            // The sound manager is created inside this try block, so a failure here also leaves
            // sound null. The later call to sound.loadOtherSounds() depends on this succeeding.
            this.sound = new SoundManager(this);
            loadProgress++;
            refresh();
            fontImages[0] = Image.createImage("/gamefont.png");
            loadProgress++;
            refresh();
            fontImages[1] = Image.createImage("/gamefont1.png");
            loadProgress++;
            refresh();
            arrowImage = Image.createImage("/arrows.png");
            loadProgress++;
            refresh();
            hudImage2 = Image.createImage("/hud.png");
            loadProgress++;
            refresh();
            this.loadingImage = Image.createImage("/loading.png");
            loadProgress++;
            refresh();
            this.lampImage = Image.createImage("/lamp.png");
            loadProgress++;
            refresh();
            this.lightGlow = Image.createImage("/lightImage.png");
            loadProgress++;
            refresh();
            this.disabledIcon = Image.createImage("/lock.png");
            loadProgress++;
            refresh();
            this.bloodImage = Image.createImage("/title/blood.png");
            loadProgress++;
            refresh();
            this.bodyImage = Image.createImage("/title/body.png");
            loadProgress++;
            refresh();
            this.alphaImage = Image.createImage("/title/alpha.png");
            loadProgress++;
            refresh();
            this.flashImage = Image.createImage("/title/flash.png");
            loadProgress++;
            refresh();
            this.ghajiniImage = Image.createImage("/title/ghajini.png");
            loadProgress++;
            refresh();
            this.cornerIcon = Image.createImage("/title/ig.png");
            loadProgress++;
            refresh();
            this.background = Image.createImage("/title/tbg.png");
            loadProgress++;
            refresh();
            this.characterB = Image.createImage("/title/h1.png");
            loadProgress++;
            refresh();
            this.characterC = Image.createImage("/title/h2.png");
            loadProgress++;
            refresh();
            this.characterD = Image.createImage("/title/h3.png");
            loadProgress++;
            refresh();
            this.background2 = Image.createImage("/title/mbg.png");
            loadProgress++;
            refresh();
            this.footerIcon = Image.createImage("/title/leg_bg.png");
            loadProgress++;
            refresh();
        } catch (Exception e) {
            String message = "Exception in createImages " + e;
            System.out.println(message);
        }

        // The name has no leading slash, so Class.getResourceAsStream resolves it against this
        // class's package. For a class in the default package that means the resource root.
        String resourceName = "Predator";
        DataInputStream predatorStream = null;

        try {
            predatorStream = new DataInputStream(this.getClass().getResourceAsStream(
                    resourceName));
            // Reads a two-byte big-endian length, so bytes 0x01 and 0x2C give 300. The array is
            // sized from this value before any data is read.
            int length = ((predatorStream.read() & 255) << 8) + (predatorStream.read() & 255);
            this.predatorData = new byte[length];
            // One byte, read as 0 to 255. At end of stream read() returns -1, which is stored as
            // -1.
            this.predatorHeader = (short) predatorStream.read();
            // readFully demands exactly length bytes and throws EOFException if the resource is
            // shorter. The catch then leaves predatorData allocated but only partly filled.
            predatorStream.readFully(this.predatorData);
            predatorStream.close();
        } catch (Exception e) {
        }

        // From here on, each completed step adds 2 to the progress count.
        loadProgress += 2;
        refresh();
        this.sound.loadOtherSounds();
        this.loadGuardSprites(0);
        loadProgress += 2;
        refresh();
        this.loadBannerSprites(0);
        loadProgress += 2;
        refresh();
        // The table is read with a fixed entry count of 91.
        this.sinTable = this.loadShortResource("/sin", 91);
        loadProgress += 2;
        refresh();
        // The gameplay random generator is created only after all loading has finished.
        random = new Random();
        loadProgress += 2;
        // This overwrites whatever total the steps above produced, so progress always shows 99
        // when the loop begins.
        loadProgress = 99;
        refresh();
        // The loop checks running once per frame. Clearing it lets the current frame finish and
        // then ends the thread. Each pass calls refresh() once and then waits out the remaining
        // time up to frameDelay, so at 35 ms the rate is at most about 28 frames per second. A
        // refresh that takes longer than frameDelay is followed immediately by the next one.
        while (running) {
            long startTime = System.currentTimeMillis();
            this.refresh();

            // wait out the rest of the frame
            while ((System.currentTimeMillis() - startTime) < frameDelay) {

                // This yields to other threads without sleeping, so the loop thread stays runnable
                // and keeps polling the clock for the whole wait.
                Thread.yield();
            }
        }
    }

}
