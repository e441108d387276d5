import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import java.io.IOException;
import javax.microedition.lcdui.Font;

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



	/**
	 * Each paint advances the state machine one frame. Any exception ends the frame silently, and
	 * the next paint carries on from the current state.
	 */
	protected final void paint(Graphics g) {
		try {

			if (!running) return;

			switch (state) {

			// Logo screen
			case 1:

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(splashImage, screenWidth >> 1,
						screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				fontHighlight = -1;
				fontNormal = -1;
				// Waits for loadProgress to reach 99, then resets it so the next screen starts
				// from 0.
				if (loadProgress >= 99) {
					splashImage = null;
					// load sound prompt image
					try {
						splashImage = Image.createImage("/sound.png");
					} catch (Exception ex) { }

					loadProgress = 0;
					setState(3);
				}
				break;

			case 2:

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(splashImage, screenWidth
						>> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				fontHighlight = -1;
				fontNormal = -1;

				// mode counts frames. The splash image is swapped after 52 paints.
				if (mode++ > 50) {
					splashImage = null;
					mode = 0;
					try {
						splashImage = Image.createImage("/iglogo.png");
					} catch (Exception ex) {
					}

					loadProgress = 0;
					setState(1);
				}
				break;

			// sound on/off prompt
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(splashImage, screenWidth
						>> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0);

				fontNormal = 10;
				fontHighlight = 14;
				// The confirm input picks sound on (activeFrame 1) and back picks sound off. The
				// prompt stays until one of them arrives.
				if (!isBossFight && !backKeyPressed) break;
				if (isBossFight) {
					activeFrame = 1;
				} else {
					activeFrame = 0;
				}
				setState(4);
				loadProgress = 0;
				splashImage = null;
				resetInputState();
				break;

			// intro animation
			case 4: {

				fontNormal = -1;
				fontHighlight = -1;
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight + 30);

				if (introPlaying) {
					int startX = 46;
					int startY = 77;
					int endX = 123;
					int endY = 77;

					switch (animPhase2) {
						case 1:
							drawClippedImage(g, startX, startY, bloodImage, 0, 0, screenWidth / 4, screenWidth / 4);
							break;
						case 2:
							drawClippedImage(g, startX, startY, bloodImage, 0, 0, screenWidth / 3, screenWidth / 3);
							break;
						case 3:
							drawClippedImage(g, startX, startY, bloodImage, 0, 0, screenWidth / 2, screenWidth / 2);
							break;
						case 4:
							drawClippedImage(g, startX, startY, bloodImage, 0, 0, screenWidth, screenWidth);
							break;
						case 5:
							g.drawImage(bloodImage, endX, endY, Graphics.TOP | Graphics.HCENTER);
							break;
						default:
							break;
					}

					animFrame++;

					// Each zoom step of the opening lasts 4 frames. Phase 0 draws nothing, and
					// phases 1 to 4 widen the clip to a quarter, third, half and full screen
					// width.
					if (animFrame > 3) {
						animPhase2++;
						animFrame = 0;
					}

					if (animPhase2 > 5) {
						animPhase2 = 0;
						introPlaying = false;
					}
					// This break leaves the whole case, so the second sequence does not start on
					// the same frame the opening ends.
					break;
				}

				switch (animPhase2) {

				// ===== Frame 0 =====
				case 0:
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238, Graphics.TOP | Graphics.LEFT);

					g.drawImage(bodyImage, characterX[0], characterY[0], Graphics.TOP | Graphics.LEFT);
					g.drawImage(characterB, characterX[2], characterY[2], Graphics.TOP | Graphics.LEFT);

					// Centered logo
					g.drawImage(ghajiniImage, (screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);

					// Overlay drawn once per remaining step, darkening as it counts down
					for (int i = 0; i < moveSpeed2; i++) {
						g.drawImage(alphaImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					}

					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
					break;

				// ===== Frames 1–4 =====
				case 1:
				case 2:
				case 3:
				case 4:
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238, Graphics.TOP | Graphics.LEFT);

					// The overlay is drawn only when animFrame is 2 or more, which makes it blink
					// within each cycle.
					if (animFrame / 2 != 0) {
						g.drawImage(alphaImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					}

					g.drawImage(bodyImage, characterX[0], characterY[0], Graphics.TOP | Graphics.LEFT);
					g.drawImage(characterB, characterX[2], characterY[2], Graphics.TOP | Graphics.LEFT);

					g.drawImage(ghajiniImage, (screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);

					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
					break;

				// ===== Frame 5 =====
				case 5:
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238, Graphics.TOP | Graphics.LEFT);

					g.drawImage(bodyImage, characterX[0], characterY[0], Graphics.TOP | Graphics.LEFT);
					g.drawImage(characterB, characterX[3], characterY[3], Graphics.TOP | Graphics.LEFT);

					g.drawImage(ghajiniImage, (screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);

					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
					break;

				// ===== Frame 6 =====
				case 6:
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238, Graphics.TOP | Graphics.LEFT);

					g.drawImage(bodyImage, characterX[0], characterY[0], Graphics.TOP | Graphics.LEFT);
					g.drawImage(characterC, characterX[4], characterY[4], Graphics.TOP | Graphics.LEFT);

					g.drawImage(ghajiniImage, (screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);

					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
					break;

				// ===== Frame 7 =====
				case 7:
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238, Graphics.TOP | Graphics.LEFT);

					g.drawImage(bodyImage, characterX[0], characterY[0], Graphics.TOP | Graphics.LEFT);
					g.drawImage(characterC, characterX[5], characterY[5], Graphics.TOP | Graphics.LEFT);

					g.drawImage(ghajiniImage, (screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);

					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
					break;

				case 8:
				case 11:
				case 14:
				case 15:
				case 16:
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238, Graphics.TOP | Graphics.LEFT);

					g.drawImage(bodyImage, characterX[0], characterY[0], Graphics.TOP | Graphics.LEFT);
					g.drawImage(characterD, characterX[6], characterY[6], Graphics.TOP | Graphics.LEFT);

					g.drawImage(ghajiniImage, (screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);

					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
					break;

				// ===== Flash frames =====
				case 9:
				case 12:
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238, Graphics.TOP | Graphics.LEFT);

					g.drawImage(flashImage, 15, 129, Graphics.TOP | Graphics.LEFT);

					g.drawImage(ghajiniImage, (screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);

					g.drawImage(alphaImage, 0, 0, Graphics.TOP | Graphics.LEFT);

					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
					break;

				case 10:
				case 13:
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238, Graphics.TOP | Graphics.LEFT);

					g.drawImage(flashImage, 15, 129, Graphics.TOP | Graphics.LEFT);

					g.drawImage(ghajiniImage, (screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);

					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
					break;

				default:
					break;
				}

				// ===== Speed control + timing =====
				int marginY;

				// Phases 0 and 1 last 11 frames per cycle, and later phases last 6. Only phases 0
				// and 1 lower moveSpeed2.
				if (animPhase2 > 1) {
					marginY = 5;
				}
				else {
					marginY = 10;
					if (animFrame % 10 == 0) {
						moveSpeed2--;
					}
				}

				animFrame++;

				// ===== Next stage =====
				if (animFrame > marginY) {

					// animFrame values 0 and 10 both pass the % 10 test, so moveSpeed2 falls by 2
					// per 11-frame cycle. From 4 it drops below -2 in the fourth cycle, and only
					// then does the phase advance.
					if (moveSpeed2 < -2) {
						animPhase2++;
					}

					animFrame = 0;
				}

				// ===== End of sequence =====
				if (animPhase2 > 16) {
					// Phase 17 is never drawn. It restores the start values and hands over to the
					// title screen.
					moveSpeed2 = 4;
					animPhase2 = 16;
					setState(5);
				}

				break;
			}

			// title screen
			case 5:

				try {
					// 400 is the MMAPI STARTED state, so the title music is started only when it
					// is not already playing.
					if (activeFrame == 1 && sound.players[0].getState() != 400) {
						sound.playSound(0);
					}
				} catch (Exception ex) {
					System.out.println(new StringBuffer().append("sound probs  ").append(ex).toString());
				}

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				try {
					g.drawImage(background, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(footerIcon, 15, 238,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(bodyImage, characterX[0],
							characterY[0], Graphics.TOP | Graphics.LEFT);
					g.drawImage(characterD, characterX[6],
							characterY[6], Graphics.TOP | Graphics.LEFT);
					g.drawImage(ghajiniImage, (
							screenWidth - ghajiniImage.getWidth()) / 2, 20,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(cornerIcon, screenWidth
							- cornerIcon.getWidth() - 5, 2,
							Graphics.TOP | Graphics.LEFT);
				} catch (Exception ex) {
					System.out.println("ERROR IN CREATING IMAGES ");
				}

				fontNormal = 12;
				fontHighlight = -1;
				if (isBossFight | fireHeld) {
					setState(6);
					System.gc();
					menuCursor = 0;
					resetInputState();

					if (activeFrame == 1) {
						try {
							sound.stopSound();
						}

						catch (Exception ex) { }
					}
				}
				break;

			// main menu
			case 6:

				drawItemList(g, 0, 6);
				fontNormal = 11;
				fontHighlight = -1;

				if (attackHeld) {
					menuCursor--;

					// Skip separator at index 1
					if (menuCursor == 1) menuCursor--;

					// Prevent going negative
					if (menuCursor < 0) menuCursor = 0;

					resetInputState();

					break;
				}

				if (downKeyPressed) {
					menuCursor++;

					// Skip separator at index 1
					if (menuCursor == 1) menuCursor++;

					// Limit to last item
					if (menuCursor > 6) menuCursor = 6;

					resetInputState();

					break;
				}

				if (isBossFight | fireHeld) {
					switch (menuCursor) {
					// PLAY
					case 0:
						deltaY = 0;
						deltaX = 10;

						// A negative currentStage means no saved progress, so PLAY starts level 0
						// directly without the play menu.
						if (currentStage < 0) {
							currentStage = (byte) (currentStage < 0 ? 0 : currentStage);

							levelIndex2 = 0;
							setState(14);
							break;
						}

						setState(21);

						// After the campaign is finished, the cursor starts on item 1 because item
						// 0 cannot be selected.
						if (levelIndex2 == -1) {
							menuCursor = 1;
							break;
						}

						menuCursor = 0;
						break;

					case 2:
						deltaY = 0;
						deltaX = 10;
						setState(9);
						menuCursor = 0;
						break;

					case 3:
						setState(7);
						break;

					case 4:
						setState(10);
						break;

					case 5:
						setState(11);
						break;

					case 6:
						setState(12);
						break;

					default:
						break;
					}

					resetInputState();
				}
				break;

			case 7:

				drawBackground(g);
				drawWrappedText(
						g,
						getString(20),
						screenWidth - 25,
						screenHeight / 14 - 14 + 11,
						(screenHeight >> 3),
						2,
						Graphics.TOP | Graphics.HCENTER);
				fontNormal = -1;
				fontHighlight = 15;
				// Scrolling does not clear the input, so drawnLines keeps moving on every frame
				// while the flag stays set. Going back reselects the menu item that opened this
				// screen.
				if (backKeyPressed) {
					drawnLines = 0;
					resetScroll();
					setState(6);
					menuCursor = 3;
					resetInputState();
				}
				else if (attackHeld) drawnLines--;
				else if (downKeyPressed) {
					drawnLines++;
				}

				drawHeader(g, 3);
				break;

			case 8:
				drawLevelNameEntry(g);

				break;

			// options
			case 9:
				drawItemList(g, 21, 22);
				fontNormal = 11;
				fontHighlight = 15;

				if (attackHeld) {
					menuCursor--;

					if (menuCursor < 0) {
						menuCursor = 0;
					}
					resetInputState();

					break;
				}

				if (downKeyPressed) {
					menuCursor++;

					if (menuCursor > 1) {
						menuCursor = 1;
					}
					resetInputState();

					break;
				}

				if (!isBossFight & !fireHeld) {
					if (backKeyPressed) {
						resetScroll();
						menuCursor = 2;
						setState(6);
						resetInputState();
					}

					break;
				}
				switch (menuCursor) {
					case 0:
						activeFrame ^= 1;
						break;
					case 1:
						alternate ^= 1;
						persistFlag(1);
						break;
					default:
						break;
				}
				resetInputState();
			break;

			case 10:

				drawBackground(g);
				drawWrappedText(g, getString(24), screenWidth, screenHeight /
				14 - 14 + 11, screenHeight >> 3, 2, Graphics.TOP | Graphics.HCENTER);
				fontNormal = -1;
				fontHighlight = 15;

				if (backKeyPressed) {
					drawnLines = 0;
					resetScroll();
					setState(6);
					menuCursor = 4;
					resetInputState();
				}
				else if (attackHeld) {
					drawnLines--;
				}
				else if (downKeyPressed) {
					drawnLines++;
				}
				drawHeader(g, 4);
				break;

			case 11:
				drawBackground(g);
				drawWrappedText(g, getString(25), screenWidth, screenHeight /
				14 - 14 + 11, screenHeight >> 3, 2, Graphics.TOP | Graphics.HCENTER);
				fontNormal = -1;
				fontHighlight = 15;

				drawHeader(g, 5);
				if (backKeyPressed) {
					drawnLines = 0;
					resetScroll();
					setState(6);
					menuCursor = 5;
					resetInputState();
					break;
				}
				else if (attackHeld) {
					drawnLines--;
					break;
				}
				else if (downKeyPressed) {
					drawnLines++;
				}
				break;

			// exit confirmation
			case 12:

				drawBackground(g);
				drawWrappedText(
						g,
						getString(26),
						screenWidth,
						screenHeight / 14 - 14 + 7,
						(screenHeight - 50),
						2,
						Graphics.TOP | Graphics.HCENTER);
				fontNormal = 10;
				fontHighlight = 14;

				// The confirm input quits at once. Input is cleared on every frame of this prompt.
				if (isBossFight) {
					midlet.exitGame();
				} else if (backKeyPressed) {
					resetScroll();
					setState(6);
					menuCursor = 6;
				}

				resetInputState();

				break;

			// menu system
			case 13:

				drawMenu(g);

				break;

			// loading screen
			case 14:

				// The counter runs up to 60 and from 261 on. Between 61 and 260 paint leaves it
				// untouched, and the screen holds until its value passes 260.
				if (introProgress < 60 || introProgress > 260) introProgress++;

				// The loop thread is created only at exactly 60. The increment right after it
				// keeps a second thread from starting.
				if (introProgress == 60) {
					new GameLoopThread(this);
					introProgress++;
				}

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(
						loadingImage,
						screenWidth >> 1,
						(screenHeight >> 1) - (loadingImage.getHeight() >> 1),
						Graphics.HCENTER | Graphics.TOP);

				// Grows by 4 per frame once past 260 and pins at 20 after reaching 15.
				if (introProgress > 260) {
					if (comboHits >= 15) {
						comboHits = 20;
					}
					else comboHits += 4;
				}

				// Once comboHits is 20, this rises by 2 per frame until it reaches 10, then pins
				// at 15.
				if (comboHits >= 20) {
					bonusTimer++;

					if (bonusTimer >= 10) {
						bonusTimer = 15;
					}
					else bonusTimer++;
				}

				// 280 is reached 20 frames after 260. An unconfirmed start shows the story scene
				// (26). A confirmed continue goes straight into play and starts the level clock.
				if (introProgress == 280) {
					if (!confirmed) {
						if (difficulty > 1) difficulty++;
						setState(26);

					}
					else {
						setState(16);
						lastAttackMs = System.currentTimeMillis();
						confirmed = false;
					}

					// For a resumed game these checks run after the branch above, so they can
					// replace the state it just chose.
					if (isSkipping) {
						if (levelIndex2 == 0 && getPlayerX() != checkpointKey) {
							if (entities[7][0] == 21) {
								eventFlags[levelIndex2][7] = 1;
							}

							setState(16);
							lastAttackMs = System.currentTimeMillis();
						}

						if (levelIndex2 == 2 && getPlayerX() == checkpointKey) {
							comboCount = 100;
							finished = false;
							setAction(85, 0);
						}
					}

					clearInputFlags();
				}

				// (introProgress >> 2) % 4 gives 0 to 3 dots, changing every 4 frames. At 13, 13
				// >> 2 = 3, so "..." is shown.
				drawText(g, (new StringBuffer()).append(getString(28))
						.append("...".substring(0, (introProgress >> 2) % 4))
						.toString(), (screenWidth >> 1) - 15, (screenHeight >> 1)
						+ (loadingImage.getHeight() >> 1) + 10,
						Graphics.TOP | Graphics.LEFT, 3);
				fontNormal = -1;
				fontHighlight = -1;
				break;


			// reset progress confirmation
			case 15:

				drawBackground(g);
				drawWrappedText(g, getString(30), screenWidth, screenHeight / 14 - 14 + 7,
						(screenHeight - 50),
						2,
						Graphics.TOP | Graphics.HCENTER);
				fontNormal = 10;
				fontHighlight = 14;

				if (!isBossFight) {
					if (backKeyPressed) {
						setState(9);
						resetInputState();
					}
					break;
				}

				// Restores the default level names and zeroes the best scores, then goes to name
				// entry.
				levelNames[0] = "TERMINAL CITY";
				levelNames[1] = "HOLDING CELLS";
				levelNames[2] = "THE COMPLEX";
				levelNames[3] = "DEEP WITHIN";
				levelNames[4] = "THE DUEL";

				bestScores[0] = 0;
				bestScores[1] = 0;
				bestScores[2] = 0;
				bestScores[3] = 0;
				bestScores[4] = 0;
				setState(8);
				resetInputState();

			break;

			// in game
			case 16: {
				dirtyFlag = false;

				updateViewport(false);
				renderer.clearQueues();

				if (difficulty2 != 2) {

					updateState();
					updatePlayer();

					// The cooldown2 counts down only while the player cannot act, and stops at 0.
					if (!canAct()) {
						cooldown2--;
						if (cooldown2 < 0) cooldown2 = 0;
					}

					if (!isShakeOver()) {
						// set when the aim lands on a target entity
						boolean isKilled = false;

						// The hand sits 12 px ahead of the player for action 0 and 8 px ahead
						// otherwise. Facing 0 adds the offset and any other facing subtracts it.
						// The height above the player's position is 47 or 33.
						int handX = getPlayerX() + (currentAction == 0 ? (facing == 0 ? 12 : -12) : (facing == 0 ? 8 : -8));
						int handY = getPlayerY() - (currentAction == 0 ? 47 : 33);
						int tx, ty;

						if (candidateCount > -1) {
							isKilled = true;
							// packPosition returns x in the low 16 bits and y in the high 16 bits.
							// For example, 0x00C80064 gives tx = 100 and ty = 200.
							tx = packPosition(activeIndexes[activeSlot]);
							ty = tx >> 16 & 0xffff;
							tx &= 0xffff;

							if (entities[activeIndexes[activeSlot]][0] != 1 && entities[activeIndexes[activeSlot]][0] != 16
									&& entities[activeIndexes[activeSlot]][0] != 0) {
								if (entities[activeIndexes[activeSlot]][0] == 8) {
									tx = (int) entities[activeIndexes[activeSlot]][1];
									ty = (int) entities[activeIndexes[activeSlot]][2] - 28;
								}
								else if (entities[activeIndexes[activeSlot]][0] == 5) {
									tx = (int) entities[activeIndexes[activeSlot]][1] + 3;
									ty = (int) entities[activeIndexes[activeSlot]][2] - 35 + 5;
								}
								else if (entities[activeIndexes[activeSlot]][0] == 25) {
									tx = (int) entities[activeIndexes[activeSlot]][1];
									ty = (int) entities[activeIndexes[activeSlot]][2] - 30;
								}
							}
							else {
								if (isItemType(entities[activeIndexes[activeSlot]][5])) {
									tx = (int) entities[activeIndexes[activeSlot]][1];
									ty = (int) entities[activeIndexes[activeSlot]][2] - 27;
								}
								else {
									tx = (int) entities[activeIndexes[activeSlot]][1];
									ty = (int) entities[activeIndexes[activeSlot]][2] - 64;
								}
							}
						}
						else {
							// no target: aim one screen width ahead, clamped to the visible area
							ty = handY + playerState;
							int ox = (facing == 0 ? 1 : -1) * screenWidth;

							tx = handX + ox;

							if (toScreenX(tx) < 0)
								tx = renderer.cameraX;

							if (toScreenX(tx) > screenWidth)
								tx = renderer.cameraX + screenWidth;
						}

						// A blocked line ends at the hit point and never counts as landing on the
						// target, even when one was aimed at.
						if (isLineBlocked(handX, handY, tx, ty)) {
							isKilled = false;
							tx = hitX;
							ty = hitY;
						}

						// In duel phase 1 the beam height comes from eventParam. This is applied
						// after the blocking check, so it also replaces the hit point's y.
						if (levelIndex2 == 4 && animPhase == 1)
							ty = eventParam;

						switch (actionTimer) {

							case 1:

								if (1 != currentAction && 6 != currentAction) {
									if (attackFrames > 2)
										attackFrames--;

									renderer.pushLine(tx, ty, handX, handY, 0);
									renderer.pushLine(tx, ty - 3, handX, handY, 0);
									renderer.pushLine(tx, ty + 3, handX, handY, 0);
									break;
								}

								if (actionParam3 < 2)
									renderer.queueFlatSprite(7710, 360, handX, (ty + handY) / 2, 5);

								break;

							case 2: // Progressive
								if (levelIndex2 == 4 && animPhase == 1)
									renderer.pushLine(tx, ty, handX, handY, (attackFrames % 8 < 2 ? 1 : 0));
								else {
									renderer.pushLine(tx, ty, handX, handY, 0);

									if (attackFrames == 5) {
										// The step is computed only on the frame where
										// attackFrames is 5, so a progressive beam has to start at
										// 5 or it reuses the step left from the previous shot.
										// Integer division truncates: a 103 px gap gives a step of
										// 20, so the tip stops at 100.
										playerVx = (tx - handX) / 5;
										playerVy = (ty - handY) / 5;
									}

									// The tip moves one step out per frame. With a 100 px gap and
									// a step of 20 it is drawn at 20, 40, 60, 80 and 100 as
									// attackFrames runs from 5 down to 1.
									renderer.pushLine(handX + (5 - attackFrames + 1) * playerVx,
													  handY + (5 - attackFrames + 1) * playerVy, handX, handY, 1);
								}

								attackFrames--;

								if (attackFrames == 0) {
									actionTimer = 0;

									if (isKilled) {

										if (entities[activeIndexes[activeSlot]][0] != 1 && entities[activeIndexes[activeSlot]][0] != 16
												&& entities[activeIndexes[activeSlot]][0] != 0) {

											applyTrigger(entities[activeIndexes[activeSlot]][0], activeIndexes[activeSlot]);

											if (entities[activeIndexes[activeSlot]][0] == 5)
												enqueueShortEvent(0xe, 0, tx << 8, ty << 8, 0, 0, 0);
										}
										else {
											if (isItemType(entities[activeIndexes[activeSlot]][5]))
												setAction2(activeIndexes[activeSlot], 17);
											else
												setAction2(activeIndexes[activeSlot], 22);

											enqueueShortEvent(7, 0, tx << 8, ty << 8, 0, 0, 0);
											sound.playSound(10);
										}
									}
								}

								break;

							default:
								break;
						}
					}

					// Actions 87, 86 and 34 stop food drain, and further down they also stop the
					// entity update.
					if (currentAction != 87 && currentAction != 86 && currentAction != 34)
						drainFood(0);

				}

				if (getPlayerY() > 720 && levelIndex2 == 3 && autoAim) {
					updateBoss();
				}

				if (currentAction != 87 && currentAction != 86 && currentAction != 34)
					updateEntities();

				if (levelIndex2 != 4)
					checkTriggers();

				updateSprites();

				boolean lock = false;

				// The box is 50 px square around the checkpoint. The x range includes -25 and
				// excludes +25; the y range excludes -25 and includes +25.
				if (getPlayerX() >= checkpointX - 25 && getPlayerX() < checkpointX + 25
				&&  getPlayerY() > checkpointY - 25 && getPlayerY() <= checkpointY + 25) {

					lock = true;
				}

				// Action 70 is excluded so the checkpoint fires once on entry rather than on every
				// frame inside the box. attackClicks keeps the action that was interrupted.
				if (lock && currentAction != 70) {
					attackClicks = currentAction;

					if (elapsedMs > 0L) {

						// The player is snapped onto the checkpoint in every level except the
						// duel.
						if (levelIndex2 != 4) {
							setPlayerX(checkpointX);
							setPlayerY(checkpointY);
						}

						performAction(70);
					}
				}

				drawLights(g);
				drawScene2(g);

				checkLightCollision();

				fontNormal = -1;
				fontHighlight = -1;

				// Play time: frames -> seconds -> minutes -> hours
				bestScore++;
				// bestScore counts frames, and dividing by 20 makes camAdded a count of 20-frame
				// units. The > 10 test keeps the count at 0 from rolling a minute.
				camAdded = bestScore / 20;

				if (camAdded % 60 == 0 && camAdded > 10) {
					cameraOffset++;
					bestScore = 0;
				}

				if (cameraOffset % 60 == 0 && cameraOffset > 10) {
					checkpointCount++;
					camAdded = 0;
				}

				// Stored as minutes * 100 + seconds, so 3 minutes 25 gives 325.
				levelStats[levelIndex2][4] = cameraOffset * 100 + camAdded;

				// Pause menu
				if (backKeyPressed) {
					deltaX = 10;
					deltaY = 0;
					// nextPhase keeps the game state so that resuming from the pause menu returns
					// to it.
					nextPhase = state;
					setState(18);
					currTime = System.currentTimeMillis();
					menuCursor = 0;
					resetInputState();
				}

				g.setColor(0);

				if (idleLimit - elapsedMs <= 0L) {
					drawText(g, (new StringBuffer()).append("TIME : ")
							.append(idleLimit - elapsedMs).toString(), 40, 9, Graphics.TOP | Graphics.LEFT, 0);
					break;
				}

				drawText(g, (new StringBuffer()).append("TIME : ")
						.append(idleLimit - elapsedMs).toString(), 40, 9, Graphics.TOP | Graphics.LEFT, 0);
				break;
			}


			// quit to main menu confirmation
			case 17:

				drawBackground(g);
				drawWrappedText(g, getString(31), screenWidth,
								screenHeight / 14 - 14 + 7,
								screenHeight - 50,
								2,
								Graphics.TOP | Graphics.HCENTER);
				fontNormal = 10;
				fontHighlight = 14;

				if (isBossFight) {

					resetScroll();
					setState(6);
					menuCursor = 0;
					resetInputState();

				}
				else if (backKeyPressed) {

					setState(18);
					menuCursor = 3;
					resetInputState();
				}

			break;

			// pause menu
			case 18:

				// Refreshed on every paused frame, so on resume it holds the moment the player
				// chose to resume.
				lastFrameMs = System.currentTimeMillis();

				drawItemList(g, 39, 42);
				fontNormal = 11;
				fontHighlight = -1;

				if (attackHeld) {

					menuCursor--;

					// Prevent going negative
					if (menuCursor < 0)
						menuCursor = 0;

					resetInputState();

					break;
				}

				if (downKeyPressed) {
					menuCursor++;

					// Limit to last item
					if (menuCursor > 3)
						menuCursor = 3;

					resetInputState();

					break;
				}

				if (!isBossFight & !fireHeld) {

					if (backKeyPressed) {

						resetInputState();
					}

					break;
				}

				switch (menuCursor) {

					// resume, excluding the paused time
					case 0:
						setState(nextPhase);
						// Shifting the start time by the pause length keeps paused time out of the
						// clock. A 5000 ms pause moves lastAttackMs forward by 5000.
						lastAttackMs += lastFrameMs - currTime;
						lastFrameMs = 0L;
						currTime = 0L;
						break;

					// Sound
					case 1:
						activeFrame ^= 1;
						break;

					case 2:

						alternate ^= 1;
						alive2 = false;
						persistFlag(1);
						break;

					case 3:
						setState(17);
						break;

					default:
						break;
				}
				resetInputState();

			break;


			// new game confirmation
			case 20:

				drawBackground(g);
				drawWrappedText(g, getString(27), screenWidth, screenHeight / 14 - 14 + 7,
								screenHeight - 50,
								2,
								Graphics.TOP | Graphics.HCENTER);
				fontNormal = 10;
				fontHighlight = 14;

				if (isBossFight) {
					isSkipping = false;
					setState(14);
					refresh();
					resetInputState();

				} else if (backKeyPressed) {

					deltaX = 10;
					deltaY = 0;
					setState(21);
					menuCursor = 1;
					resetInputState();
				}

			break;

			// play menu
			case 21:

				drawItemList(g, 7, 9);
				fontNormal = 11;
				fontHighlight = 15;

				if (attackHeld) {
					menuCursor--;

					// With levelIndex2 -1 the cursor cannot move above item 1, so continue is
					// unreachable.
					if (levelIndex2 == -1 && menuCursor < 1) {
						menuCursor = 1;
					}
					else {
						if (menuCursor < 0)
							menuCursor = 0;
					}

					resetInputState();

					break;
				}

				else if (downKeyPressed) {
					menuCursor++;

					// Limit to last item
					if (menuCursor > 2) {
						menuCursor = 2;
					}

					resetInputState();

					break;
				}

				if (!isBossFight & !fireHeld) {

					if (backKeyPressed) {
						deltaX = 10;
						deltaY = 0;
						setState(6);
						menuCursor = 0;
					}
					break;
				}

				switch (menuCursor) {

					// continue
					case 0:
						alive2 = false;

						persistLevel(0);
						isSkipping = true;

						confirmed = true;
						// Continue sets difficulty by level: 0→0, 1→1, 2→3, 3→5. Any other level
						// keeps its current value.
						if (levelIndex2 == 0)
							difficulty = 0;

						else if (levelIndex2 == 1) difficulty = 1;

						else if (levelIndex2 == 2) difficulty = 3;

						else if (levelIndex2 == 3) difficulty = 5;

						setState(14);
						resetInputState();

					break;

					// new game
					case 1:

						// With no level to continue, a new game skips the confirmation and starts
						// loading at once.
						if (levelIndex2 == -1) {

							confirmed = false;
							difficulty = 0;
							levelIndex2 = 0;

							isSkipping = false;
							setState(14);
							refresh();

							resetInputState();

							break;
						}

						confirmed = false;
						difficulty = 0;
						setState(20);
						levelIndex2 = 0;

					break;

					case 2:

						deltaY = 0;
						deltaX = 20;
						setState(13);
						menuCursor = 0;

					break;

					default:
						break;
				}

				resetInputState();

			break;


			// retry level dialog
			case 22:

				fontNormal = 10;
				fontHighlight = 14;

				drawBackground(g);

				// translucent black overlay (alpha 0xBB)
				DirectUtils.getDirectGraphics(g).fillPolygon(new int[] { 5, screenWidth, screenWidth, 5, 5 }, 0,
						new int[] { 5, 5, screenHeight - 5, screenHeight - 5, 5 }, 0, 5,
						0xBB000000);

				drawText(g, getString(37), screenWidth >> 1, screenHeight
						>> 1, Graphics.HCENTER | Graphics.TOP,
						3);

				if (isBossFight) {
					if (levelIndex2 == 4) {

						if (animPhase == 0) {
							armState = 6;
							eventId = -1;
							candidateCount = 0;

							activeSlot = 0;
						}
						else {
							chargeMeter = 2;
							currentDir = 0;

							eventParam = 0;

							cameraFocus = 145;
							// nextInt can be negative and % keeps the sign, so abs gives 0 to 3
							// and the result is 1 to 4. Odd patterns use facing 0 and even ones
							// use 4.
							eventPattern = abs(random.nextInt() % 4) + 1;

							if ((eventPattern & 1) != 0) {
								facing = 0;
							}
							else facing = 4;
						}

						startLevel(levelIndex2);
					}

					else {
						if (levelIndex2 == 2) {
							finished = false;

							comboCount = 100;
						}

						persistGame(0, 0);

						if (levelIndex2 == 0 && getPlayerX() != checkpointKey) {

							if (entities[7][0] == 21) {
								eventFlags[levelIndex2][7] = 1;
							}

							setState(16);
							lastAttackMs = System.currentTimeMillis();
						}
					}

					energy = 100;
					falling = false;

					soundOn = false;
					currentAction = 0;
					setState(16);
					lastAttackMs = System.currentTimeMillis();
					resetInputState();
				}

				if (backKeyPressed) {

					setState(6);
					menuCursor = 0;
					resetInputState();
				}
				// The music is stopped on every frame this dialog is shown.
				sound.stopSound();
				break;

			// duel mode selection
			case 23:

				drawBackground(g);
				drawItemList(g, 46, 47);

				drawText(g, getString(85), screenWidth >> 1,
						screenHeight - 77, Graphics.HCENTER | Graphics.TOP, 1);

				fontNormal = 11;
				fontHighlight = 15;

				// Arriving from the campaign, back is hidden and ignored, and either mode starts
				// without confirmation.
				if (gameOver) {
					fontHighlight = -1;
				}

				if (attackHeld && menuCursor > 0) {
					menuCursor--;
					resetInputState();

					break;
				}

				if (downKeyPressed && menuCursor < 1) {
					menuCursor++;
					resetInputState();

					break;
				}

				if (!isBossFight & !fireHeld) {
					if (!backKeyPressed) break;
					if (gameOver) break;
					setState(13);
					resetInputState();
					menuCursor = 4;
					break;
				}

				switch (menuCursor) {
					case 0:
						difficulty2 = 0;

						animPhase = 0;
						armState = 0x6;

						eventId = -1;
						candidateCount = 0;

						activeSlot = 0;

						if (gameOver || levelIndex2 == -1) {
							levelIndex2 = 4;
							gameOver = false;
							setState(14);
							refresh();
							resetInputState();

							break;
						}

						levelIndex2 = 4;
						setState(20);

					break;

					case 1:
						difficulty2 = 0;

						animPhase = 1;

						if (gameOver || levelIndex2 == -1) {
							levelIndex2 = 4;
							gameOver = false;
							setState(14);
							refresh();
							resetInputState();

							break;
						}

						levelIndex2 = 4;

						setState(20);

					break;

					default:
						break;
				}

				resetInputState();

			break;

			case 24:
				drawDialog(g, bossEnergy);
			break;

			case 26:
				fontNormal = 12;
				drawScene(g);

				if (!isBossFight & !fireHeld)
					break;

				// After an intro scene play returns to loading. Otherwise it starts, and the scene
				// image is released.
				if (!dying) {
					setState(16);
					lastAttackMs = System.currentTimeMillis();
					hudImage = null;
				}
				else {
					setState(14);
					dying = false;
				}

				resetInputState();

			break;

			// level completed
			case 27:
				fontNormal = 12;
				fontHighlight = -1;

				if (levelIndex2 <= 3) {
					levelIndex2++;
				}

				// currentStage holds the highest level reached and never goes down here.
				if (currentStage < levelIndex2) {
					currentStage = (byte) (levelIndex2);
				}

				// Reaching 4 runs both this block and the one below. The direct write of 8 to
				// state below replaces the 23 set here, without going through setState.
				if (levelIndex2 == 4) {
					gameOver = true;
					setState(23);
					refresh();
					menuCursor = 0;
				}
				else if (levelIndex2 < 4) {
					isSkipping = false;

					// Level 1 goes straight to loading. Other levels show their intro scene first,
					// and dying sends that scene back to loading afterwards.
					if (levelIndex2 != 1) {

						dying = true;
						setState(26);
					}
					else {
						setState(14);
					}

					refresh();
				}

				// Finishing the campaign sets levelIndex2 to -1. The play menu and duel selection
				// read that as "no level to continue".
				if (levelIndex2 > 3) {
					// campaign finished
					currentStage = 3;
					levelIndex2 = -1;
					state = 8;
					wallHang = true;
				}

				persistLevel(1);
				resetInputState();

			break;

			case 30:
				drawIntroAnimation(g);
				break;

			default:
				break;
			}

			// soft key labels
			if (state != 28 && state != 29)
				if (fontNormal >= 0)
					drawText(g, getString(fontNormal), 5, screenHeight - 12 - 2,
							Graphics.TOP | Graphics.LEFT, 3);

			// The right label is drawn in every state. The left label is skipped in states 28 and
			// 29.
			if (fontHighlight >= 0)
				drawText(g, getString(fontHighlight), screenWidth - 5,
						screenHeight - 12 - 2, Graphics.TOP | Graphics.RIGHT,
						3);

			g.setColor(255, 255, 255);
			return;
		}

		catch (Exception ex) { return; }
	}


    private void drawDialog(Graphics g, int id) {
        lastFrameMs = System.currentTimeMillis();
        // Box height is 14 px per line, with one line per 29 characters plus two spare lines. For
        // example, a 60-character message gives (2 + 2) * 14 = 56 px, centred vertically.
        scrollOffset = (getString(id).length() / 29 + 2) * 14;
        g.setColor(0);
        g.fillRect(7, screenHeight / 2 - scrollOffset / 2, screenWidth - 14, scrollOffset);
        g.setColor(0x8C9CB5);
        g.drawRect(6, screenHeight / 2 - scrollOffset / 2, screenWidth - 14, scrollOffset);
        // The fourth argument is the visible line budget, not a pixel height. For example, a 208
        // px display gives 14 - 14 + 7 = 7, which drawWrappedText lowers to 5.
        drawWrappedText(g, getString(id), screenWidth - 20, screenHeight / 14 - 14 + 7, screenHeight / 2 - scrollOffset / 2, 2, 17);
        // Message 61 during an attack closes the box. Play resumes only on level 0; on other
        // levels the dialog stays active.
        if (fireHeld && id == 61) {
            scrollOffset = 0;
            if (levelIndex2 != 0 || id != 61) {
                return;
            }
            difficulty2 = 1;
            setState(16);
            // Adds the time from the pause start to this draw to the total paused time.
            lastAttackMs += lastFrameMs - currTime;
            lastFrameMs = 0L;
            currTime = 0L;
            eventFlags[levelIndex2][lastActivated] = 1;
            falling = false;
        } else {
            // Without fireHeld the box is only drawn, and the dialog state is left unchanged.
            if (!fireHeld || id == 61) {
                return;
            }
            scrollOffset = 0;
            if (levelIndex2 == 0 && (id == 58 || id == 60) && !inGame) {
                // drop the player until he stands on solid ground
                while (!isBlocked(playerX >> 8, playerY >> 8)) {
                    moveY(1);
                }
                // inGame keeps the drop from repeating on the next message 58 or 60.
                inGame = true;
                alive2 = false;
                sound.playSound(7);
            } else {
                inGame = false;
            }
            if (levelIndex2 == 0 && id == 62) {
                difficulty2 = 1;
            }
            // This branch goes to state 28 instead of resuming, and does not add to lastAttackMs.
            if (bossSpawned && alternate == 1) {
                bossSpawned = false;
                setState(28);
            } else {
                setState(16);
                lastAttackMs += lastFrameMs - currTime;
            }
            falling = false;
            // Messages 58, 60 and 76 are never marked as shown, so they can appear again.
            if (id != 58 && id != 60 && id != 76) {
                eventFlags[levelIndex2][lastActivated] = 1;
            }
        }
        // Reached only when the dialog closes; both early returns skip it.
        resetInput(0);
    }

    private void updateScore() {
        // Slot 4 holds time as minutes * 100 + seconds, and slot 0 is 600 minus the total seconds.
        // For example, 345 gives 3 * 60 + 45 = 225 seconds, so 375. Ten minutes or more gives 0.
        levelStats[levelIndex2][0] = 600 - (levelStats[levelIndex2][4] / 100 * 60 + levelStats[levelIndex2][4] % 100);
        if (levelStats[levelIndex2][0] < 0) {
            levelStats[levelIndex2][0] = 0;
        }
        // Each count in slot 5 costs 100 points, and the total is kept at 0 or above.
        playerScroll = levelStats[levelIndex2][0] + levelStats[levelIndex2][1] + levelStats[levelIndex2][2]
                + levelStats[levelIndex2][3] + -100 * levelStats[levelIndex2][5];
        if (playerScroll < 0) {
            playerScroll = 0;
        }
        if (bestScores[levelIndex2] < playerScroll) {
            bestScores[levelIndex2] = playerScroll;
            // Records are written only when the level's high score rises.
            saveRecords(1);
        }
    }

    private void drawScene(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
            // Loaded once and cached. A new difficulty still shows the cached image until hudImage is
            // set to null.
            if (hudImage == null) hudImage = Image.createImage("/scene/" + difficulty + ".png");
        } catch (Exception e) {}
        g.drawImage(hudImage, 25, 80, 0);
        // Text rows start below the image at 14 px steps: y = 80 + image height + offset.
        switch (difficulty) {
            case 0:
                drawText(g, "Revenge is the only motive", 20, 80 + hudImage.getHeight() + 24, 20, 3);
                drawText(g, "of life. Only thing that", 20, 80 + hudImage.getHeight() + 38, 20, 3);
                drawText(g, "remains of your past are", 20, 80 + hudImage.getHeight() + 52, 20, 3);
                drawText(g, "faces of those who turned", 20, 80 + hudImage.getHeight() + 66, 20, 3);
                drawText(g, "your life into hell.", 20, 80 + hudImage.getHeight() + 80, 20, 3);
                break;
            case 1:
                drawText(g, "These photographs, the beam", 20, 80 + hudImage.getHeight() + 14, 20, 3);
                drawText(g, "of light in this life...", 20, 80 + hudImage.getHeight() + 28, 20, 3);
                drawText(g, "so dark.", 20, 80 + hudImage.getHeight() + 42, 20, 3);
                break;
            case 2:
                drawText(g, "Targets set...Targets slayed.", 20, 80 + hudImage.getHeight() + 14, 20, 3);
                drawText(g, "My motive to kill them, there ", 20, 80 + hudImage.getHeight() + 28, 20, 3);
                drawText(g, "destiny that they created", 20, 80 + hudImage.getHeight() + 42, 20, 3);
                drawText(g, "for themselves \u2026 ", 20, 80 + hudImage.getHeight() + 56, 20, 3);
                drawText(g, "when they killed her...", 20, 80 + hudImage.getHeight() + 70, 20, 3);
                break;
            case 3:
                drawText(g, "I remember in my faint memory.", 20, 80 + hudImage.getHeight() + 14, 20, 3);
                drawText(g, "Her blood on the floor...", 20, 80 + hudImage.getHeight() + 28, 20, 3);
                drawText(g, "he took her life...", 20, 80 + hudImage.getHeight() + 42, 20, 3);
                drawText(g, "my soul went along with her.", 20, 80 + hudImage.getHeight() + 56, 20, 3);
                drawText(g, "Now I live to kill them...", 20, 80 + hudImage.getHeight() + 70, 20, 3);
                drawText(g, "kill them all.", 20, 80 + hudImage.getHeight() + 84, 20, 3);
                break;
            case 4:
                drawText(g, "I found them all and took ", 20, 80 + hudImage.getHeight() + 14, 20, 3);
                drawText(g, "them to their destiny.", 20, 80 + hudImage.getHeight() + 28, 20, 3);
                drawText(g, "Now I look for him...search...", 20, 80 + hudImage.getHeight() + 42, 20, 3);
                drawText(g, "try to recollect...", 20, 80 + hudImage.getHeight() + 80, 20, 3);
                drawText(g, "Now I live to kill them...", 20, 80 + hudImage.getHeight() + 70, 20, 3);
                drawText(g, "He who hit the death blow and", 20, 80 + hudImage.getHeight() + 84, 20, 3);
                drawText(g, "took my love and my life ", 20, 80 + hudImage.getHeight() + 98, 20, 3);
                drawText(g, "away from me.", 20, 80 + hudImage.getHeight() + 112, 20, 3);
                break;
            case 5:
                drawText(g, "A fortress and its guards, ", 20, 80 + hudImage.getHeight() + 14, 20, 3);
                drawText(g, "all this and more wouldn't", 20, 80 + hudImage.getHeight() + 28, 20, 3);
                drawText(g, "stop me from getting to him.", 20, 80 + hudImage.getHeight() + 42, 20, 3);
                drawText(g, "This is it and those who", 20, 80 + hudImage.getHeight() + 56, 20, 3);
                drawText(g, "try to stop me will share ", 20, 80 + hudImage.getHeight() + 70, 20, 3);
                drawText(g, "his destiny.", 20, 80 + hudImage.getHeight() + 84, 20, 3);
                break;
            case 6:
                drawText(g, "Revenge is mine.", 20, 80 + hudImage.getHeight() + 14, 20, 3);
                drawText(g, "As he lies cold in front", 20, 80 + hudImage.getHeight() + 28, 20, 3);
                drawText(g, "of me.. my life flashes by", 20, 80 + hudImage.getHeight() + 42, 20, 3);
                drawText(g, "in my head.", 20, 80 + hudImage.getHeight() + 56, 20, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a width from charWidths, not an index. Characters outside the mapped ranges use slot
     * 0, and an index past the table gives 5. For example, 'A' (65) reads slot 33.
     */
    private int glyphIndex(char c, int mode) {
        int idx = 0;
        if (mode == 0) {
            if      (c == (char)32)       idx = 0;
            else if (c == (char)33)       idx = 1;
            else if (c == (char)34)       idx = 2;
            else if (c >  (char)38 && c < (char)123) idx = c - 32;
        } else if (mode == 1) {
            if      (c > (char)64 && c < (char)91)  idx = c - 65;
            else if (c > (char)96 && c < (char)123) idx = c - 71;
        }
        try {
            return charWidths[idx];
        } catch (Exception e) {
            return 5;
        }
    }

    private int textWidth(String s, int mode) {
        int w = 0;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            w += glyphIndex(chars[i], 0);
        }
        return w;
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor, int fontIdx) {
        int w = textWidth(text, 0);
        int cursorX = 0;
        char[] chars = text.toCharArray();

        int drawX = x;
        // 24 is Graphics.RIGHT|TOP and 17 is HCENTER|TOP.
        if (anchor == 24) drawX = x - w;           // right-aligned
        else if (anchor == 17) drawX = x - w / 2; // centered

        for (int i = 0; i < chars.length; i++) {
            g.setClip(drawX + cursorX, y, 10, 12);
            // The font sheet has 13 cells of 10x12 per row, starting at character 32. For 'A',
            // cell 33 is column 7, row 2, so the sheet shifts left 70 and up 24 under the clip.
            // fontIdx 1 uses sheet 0; every other value uses sheet 1.
            g.drawImage(fontImages[fontIdx == 1 ? 0 : 1],
                        (drawX + cursorX) - ((((chars[i] - 32) % 13)) * 10),
                        y - (((chars[i] - 32) / 13)) * 12,
                        20);
            cursorX += glyphIndex(chars[i], 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private String getString(int idx) {
    	if (idx >= predatorHeader) return new StringBuffer().append("?").append(idx).toString();

        // offset table at the start: two bytes per string
        int entryOff = ((((predatorData[idx * 2]) & 0xFF)) << 8) + ((predatorData[idx * 2 + 1]) & 0xFF) - 3;
        int strLen   = (((predatorData[entryOff]) & 0xFF) << 8) + ((predatorData[entryOff + 1]) & 0xFF);
        String result = new String(predatorData, entryOff + 2, strLen);
        // Strings 21 and 40 get string 43 or 44 appended by activeFrame; strings 41 and 22 get it by
        // alternate.
        if (idx == 21 || idx == 40) result = new StringBuffer().append(result).append(activeFrame == 0 ? getString(43) : getString(44)).toString();
        else if (idx == 41 || idx == 22) result = new StringBuffer().append(result).append(alternate == 0 ? getString(43) : getString(44)).toString();
        return result;
    }

    private void drawWrappedText(Graphics g, String text, int maxWidth, int lineHeight, int startY, int color, int anchor) {
        // Width is capped at 170 px, and the line budget is reduced by two.
        if (maxWidth > 170) maxWidth = 170;
        lineHeight -= 2;

        int lineCount = -1;
        char[] chars  = text.toCharArray();
        int textLen   = text.length();
        // Room for about 7 px per character plus 48 spare lines. For example, 100 characters at
        // width 170 gives 2 + 4 + 48 = 54 entries.
        int[] offsets = new int[2 + (textLen) * 7 / maxWidth + 48];
        int[] widths  = new int[offsets.length - 1];
        offsets[0]    = -1;
        int accum     = 0;

        for (int i = 0; i < textLen; i++) {
            int w = glyphIndex(chars[i], 0);
            // Separators are left out of the word width and counted only when the word joins the
            // current line.
            if (chars[i] != ' ' && chars[i] != '^') accum += w;
            if (i == textLen - 1 || chars[i] == ' ' || chars[i] == '^') {
                if (lineCount == -1 || widths[lineCount] + accum + w > maxWidth) {
                    lineCount++;
                } else {
                    widths[lineCount] += w;
                }
                widths[lineCount] += accum;
                // On the last character the end is i + 1, so that character is included.
                offsets[lineCount + 1] = i == textLen - 1 ? i + 1 : i;
                accum = 0;
                // '^' forces a break after the word and prints as a space.
                if (chars[i] == '^') {
                    chars[i] = ' ';
                    lineCount++;
                }
            }
        }

        StringBuffer line = new StringBuffer(0);
        // lineCount is the index of the last line, so drawnLines is clamped to 0 .. lineCount -
        // lineHeight.
        if (drawnLines < 0) drawnLines = 0;
        if (lineCount > lineHeight) {
            if (drawnLines >= lineCount - lineHeight) drawnLines = lineCount - lineHeight;
        } else {
            drawnLines = 0;
        }
        if (lineCount > lineHeight) {
            short ax = (short) (screenWidth / 2);
            short ay = (short) (screenHeight - 25);
            g.setColor(0xFFFFFF);
            // The arrow image holds two 9 px frames. The upper clip shows the first frame and the
            // lower clip, with the image shifted 9 px left, shows the second. Both appear
            // mid-text, only the upper at the end, only the lower at the start.
            if (drawnLines > 0 && drawnLines < lineCount - lineHeight) {
                g.setClip(ax, ay - 9, 9, 11);
                g.drawImage(arrowImage, ax, ay - 9, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setClip(ax, ay, 9, 11);
                g.drawImage(arrowImage, ax - 9, ay, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            if (drawnLines >= lineCount - lineHeight) {
                g.setClip(ax, ay - 9, 9, 11);
                g.drawImage(arrowImage, ax, ay - 9, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else if (drawnLines == 0) {
                g.setClip(ax, ay, 9, 11);
                g.drawImage(arrowImage, ax - 9, ay, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        int i = drawnLines;
        // Draws lineHeight + 1 rows from drawnLines, 14 px apart.
        while (i <= (drawnLines + lineHeight)) {
            if (i < lineCount + 1 && i > -1) {
                line.setLength(0);
                line.insert(0, text.substring(offsets[i] + 1, offsets[i + 1]));
                if (line.length() > 0) {
                    // Each leading marker is stripped at most once, in this order.
                    if (line.charAt(0) == '~') line = line.deleteCharAt(0);
                    if (line.charAt(0) == '`') line = line.deleteCharAt(0);
                    if (line.charAt(0) == '%') line = line.deleteCharAt(0);
                    if (line.charAt(0) == '|') line = line.deleteCharAt(0);
                    if (line.charAt(0) == '+') line = line.deleteCharAt(0);
                    // State 8 draws 60 px left of centre in font 3. Otherwise a nonzero color uses
                    // font 3 and zero uses font 1.
                    if (state != 8) {
                        if (color != 0) {
                            drawText(g, line.toString().trim(), screenWidth >> 1, startY + ((i - drawnLines) * 14) + 7, anchor, 3);
                        } else {
                            drawText(g, line.toString().trim(), screenWidth >> 1, startY + ((i - drawnLines) * 14) + 7, anchor, 1);
                        }
                    } else {
                        drawText(g, line.toString().trim(), (screenWidth >> 1) - 60, startY + ((i - drawnLines) * 14) + 7, anchor, 3);
                    }
                }
            }
            i++;
        }
    }

    public final void hideNotify() {
        if (activeFrame == 1) sound.stopSound();
        // The state is saved into nextPhase before setState. currTime marks the pause start
        // that drawDialog later subtracts.
        if (state == 16 || state == 28) {
            menuCursor = 0;
            nextPhase = state;
            setState(18);
            currTime = System.currentTimeMillis();
        }
        if (gameOver) {
            menuCursor = 0;
            nextPhase = state;
            setState(23);
        }
        drawnLines = 0;
        clearInputFlags();
    }

    public final void showNotify() {}


    private void drawIntroAnimation(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // All table coordinates are relative to (16, 72). The matching translate back after the
        // switch must stay, because the Graphics object carries the translation into later
        // drawing.
        graphics.translate(16, 72);
        // Each position table holds 40 entries, indices 0 to 39, and is read with animStep as the
        // index. Steps 40 to 44 subtract 1 to 5 so that every one of them reads index 39, the last
        // pose. Any step above 39 must keep that offset or it reads past the end.
        int[] is = {0, 13, 19, 21, 28, 34, 34, 34, 0, 0, 0, 0, 0, 0, 62, 79, 82, 90, 118, 134, 136, 136, 136, 136, 136,
                136, 136, 136, 136, 136, 135, 134, 125, 122, 107, 108, 116, 127, 136, 136};
        int[] is1 = {113, 112, 111, 112, 113, 113, 114, 111, 0, 0, 0, 0, 0, 0, 84, 71, 73, 82, 96, 124, 132, 132, 132,
                132, 132, 132, 132, 132, 132, 132, 113, 113, 115, 114, 116, 116, 114, 115, 113, 108};
        int[] is2 = {64, 64, 64, 64, 64, 64, 64, 64, 0, 0, 0, 0, 0, 0, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 66,
                66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] is3 = {104, 104, 104, 104, 104, 104, 104, 104, 0, 0, 0, 0, 0, 0, 115, 115, 126, 126, 126, 126, 126, 126,
                110, 110, 110, 104, 104, 104, 104, 104, 119, 119, 108, 108, 108, 100, 113, 122, 161, 161};
        int[] is4 = {64, 64, 64, 64, 64, 64, 64, 64, 50, 50, 66, 69, 69, 60, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69,
                66, 66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] is5 = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69,
                69, 66, 66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] is6 = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 153, 152, 154,
                103, 103, 103, 103, 104, 104, 66, 81, 81, 149, 133, 107, 90, 87, 0, 0, 1};
        int[] is7 = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 156, 156, 157,
                155, 155, 155, 155, 155, 155, 66, 81, 81, 163, 155, 134, 115, 110, 0, 0, 1};
        
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.images[backdropSprite], 0, 0, 20);
                    switch (animStep)
        {
            // animStep starts at -4, so these four steps repeat frame 0 for 16 repaints before the
            // frames start moving.
            case -4: case -3: case -2: case -1:
                drawClippedImage(graphics,is[0], is1[0], this.images[0], 0, 0, 47, 59);
                graphics.drawImage(this.images[lightSprite], is2[0], is3[0], 20);
                break;

            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                // Frames are 47 px wide and laid side by side in the sheet. Step 3, for example,
                // reads source x 141.
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[0], animStep * 47, 0, 47, 59);
                graphics.drawImage(this.images[lightSprite], is2[animStep], is3[animStep], 20);
                break;

            case 8: case 9: case 10: case 11: case 12: case 13:
                // Frames here are 61 px wide and counted from step 8, so step 10 reads source x
                // 122.
                drawClippedImage(graphics,is4[animStep], is5[animStep], this.images[stateIdle], (animStep - 8) * 61, 0, 61, 87);
                break;

            case 14:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 0, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 0, 0, 70, 66);
                break;

            case 15:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 86, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 0, 0, 70, 66);
                break;

            case 16:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 172, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 17:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 258, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 18:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 344, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 19:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 430, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 20:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 0, 0, 110, 18);
                break;

            case 21:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 110, 0, 110, 18);
                break;

            case 22:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 220, 0, 110, 18);
                break;

            case 23:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 330, 0, 110, 18);
                break;

            case 24:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 440, 0, 110, 18);
                break;

            case 25:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 0, 18, 110, 18);
                break;

            case 26:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 110, 18, 110, 18);
                break;

            case 27:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 220, 18, 110, 18);
                break;

            case 28:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 330, 18, 110, 18);
                break;

            case 29:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                break;

            case 30:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 53, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 280, 0, 70, 66);
                break;

            case 31:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 106, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 280, 0, 70, 66);
                break;

            case 32:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 159, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 350, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 0, 0, 54, 47);
                break;

            case 33:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 212, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 350, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 54, 0, 54, 47);
                break;

            case 34:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 265, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 0, 66, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 108, 0, 54, 47);

            case 35:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 265, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 66, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 162, 0, 54, 47);
                drawClippedImage(graphics,90, 102, this.images[arrowSprite], 0, 0, 37, 35);
                break;

            case 36:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 318, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 140, 66, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 216, 0, 54, 47);
                drawClippedImage(graphics,68, 120, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 37:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 159, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 66, 70, 66);
                drawClippedImage(graphics,54, 137, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 38:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 106, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,49, 163, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 39:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 166, this.images[cursorSprite], 37, 0, 37, 35);
                break;

            case 40:
                drawClippedImage(graphics,is[animStep - 1], is1[animStep - 1], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 1], is3[animStep - 1], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 164, this.images[cursorSprite], 74, 0, 37, 35);
                break;

            case 41:
                drawClippedImage(graphics,is[animStep - 2], is1[animStep - 2], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 2], is3[animStep - 2], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 186, this.images[cursorSprite], 111, 0, 37, 35);
                break;

            case 42:
                drawClippedImage(graphics,is[animStep - 3], is1[animStep - 3], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 3], is3[animStep - 3], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,54, 197, this.images[cursorSprite], 148, 0, 37, 35);
                break;

            case 43:
                drawClippedImage(graphics,is[animStep - 4], is1[animStep - 4], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 4], is3[animStep - 4], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,82, 288, this.images[cursorSprite], 185, 0, 37, 35);
                break;

            case 44:
                drawClippedImage(graphics,is[animStep - 5], is1[animStep - 5], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 5], is3[animStep - 5], this.images[stateDead], 280, 66, 70, 66);
                // A zero-sized region draws nothing. Only the 200 ms pause remains, and over the
                // four repaints of this step the final pose is held about 800 ms.
                drawClippedImage(graphics,82, 302, this.images[cursorSprite], 0, 0, 0, 0);
                try {
			Thread.sleep(200);
                    }
                    catch (Exception exception) {
			System.out.println("ERROR IS CASE 44");
                    }
                break;
        }
        graphics.translate(-16, -72);
        // animStep advances once every four calls, because animSubStep runs 0 to 3. From -4 to 44
        // there are 49 steps, so 196 repaints pass before the end screen takes over.
        this.animSubStep++;
        if (this.animSubStep > 3) {
            this.animStep++;
            this.animSubStep = 0;
        }
        // Above 44 no case of the switch matches. Each call then covers the backdrop with the end
        // screen.
        if (this.animStep > 44) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawText(graphics,"YOU WIN", screenWidth / 2, screenHeight / 2 , 17, 3);
            drawText(graphics,"OK", 2, screenHeight - 1 - 14, 0, 3);
            // The screen changes to state 6 only when isBossFight is set. Otherwise the end screen
            // keeps being repainted.
            if (this.isBossFight) {
                setState(6);
                this.menuCursor = 0;
            }
        }
    }

    /**
     * Draws the sx3 by sy3 region at (sx2, sy2) of a sprite sheet at (i, i2). It clips to the
     * destination rectangle and shifts the whole sheet so the wanted region lands inside the clip.
     * For example, source x 94 drawn at x 10 places the sheet at -84. Any exception is printed and
     * swallowed, so only that one sprite is skipped.
     */
    private void drawClippedImage(Graphics graphics, int i, int i2, Image image, int sx2, int sy2, int sx3, int sy3) {
    	try {
            graphics.setClip(i, i2, sx3, sy3);
            graphics.drawImage(image, i - sx2, i2 - sy2, 20);
            // Restoring the clip keeps later draws from being limited to the last sprite's
            // rectangle. Setting a clip uses the current translated coordinates.
            graphics.setClip(0,0,screenWidth,screenHeight);
            } catch(Exception e) {
            String error = "error in clipImage " + e.toString();
            System.out.println(error);
            }
    }

    /**
     * Each loading step is followed by an introProgress bump and a repaint, capped at 260. The
     * value 261 is set only once every step has run, so it marks completion.
     */
    public final void tick() {
        loadAssetStage(0);
        startLevel(this.levelIndex2);
        if (introProgress < 260) {
            introProgress++;
            refresh();
        }
        if (this.isSkipping) {
	    persistGame(0, 0);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
            persistScore(0, 0, 0);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
            // The shift drops the low 8 bits of playerX, so 0x0A40 compares as 10.
            if (this.levelIndex2 == 3 && (playerX >> 8) == checkpointKey && this.entities[1][0] == 14) {
                this.entities[1][3] = 0;
            }
            if (this.levelIndex2 == 4) {
                this.aiState = 1;
                if (this.animPhase == 0) {
                    this.eventId = -1;
                    this.armState = (byte)6;
                    this.candidateCount = 0;
                    this.activeSlot = 0;
                } else {
                    this.chargeMeter = 2;
                    this.currentDir = 0;
                    this.eventParam = 0;
                    this.cameraFocus = 145;
                    // Java's remainder keeps the sign of the dividend, so nextInt() % 4 lies in -3
                    // to 3. After abs and +1 the pattern is 1 to 4. Odd patterns set facing 0 and
                    // even patterns set facing 4.
                    this.eventPattern = abs(random.nextInt() % 4) + 1;
                    if ((this.eventPattern & 1) != 0) {
                        this.facing = 0;
                    } else {
                        this.facing = 4;
                    }
                }
            }
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
        } else {
	    persistLevel(1);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
            persistGame(1, -1);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
            persistScore(1, 0, 0);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
        }
        introProgress = 261;
        refresh();
    }

    /**
     * currentStage is clamped to 3 here. Rows 1 to 3 above it get the disabled icon at y 61, 76
     * and 91. With currentStage 1, rows 2 and 3 are marked. With the initial -1, all three are.
     */
    private void drawMenu(Graphics graphics) {
	drawItemList(graphics, 32, 35);
	this.fontNormal = 11;
	this.fontHighlight = 16;
	if (this.currentStage > 3) {
            this.currentStage = 3;
        }
	for (int i = 1; i <= 3; i++) {
            if (i > this.currentStage) {
		graphics.drawImage(this.disabledIcon, 42, 46 + i * 15, 0);
            }
        }
	// Up moves only while the cursor is above 0, and down only while it is below currentStage, so
	// menuCursor stays in 0 to currentStage. Each handled key clears input and returns, so one
	// press moves one row.
	if (this.attackHeld && this.menuCursor > 0) {
            this.menuCursor--;
            if (this.menuCursor < 0) {
                this.menuCursor = this.currentStage;
            }
	    setInputState(0);
            return;
        } else if (this.downKeyPressed && this.menuCursor < this.currentStage) {
            this.menuCursor++;
            if (this.menuCursor > this.currentStage) {
                this.menuCursor = 0;
            }
	    setInputState(0);
            return;
        }
        // With |, both flags are evaluated. Either one confirms the highlighted row.
        if (this.isBossFight | this.fireHeld) {
            if (this.levelIndex2 == -1) {
                this.isSkipping = false;
                if (this.menuCursor == 4) {
                    setState(23);
                    this.menuCursor = 0;
                } else {
                    this.levelIndex2 = this.menuCursor;
                }
                setInputState(0);
            } else {
                this.levelIndex2 = this.menuCursor;
                this.confirmed = false;
                // Levels 0 to 2 map to the same difficulty number, but level 3 jumps to 4. Any
                // other level leaves the previous difficulty in place.
                if (this.levelIndex2 == 0) {
                    this.difficulty = 0;
                } else if (this.levelIndex2 == 1) {
                    this.difficulty = 1;
                } else if (this.levelIndex2 == 2) {
                    this.difficulty = 2;
                } else if (this.levelIndex2 == 3) {
                    this.difficulty = 4;
                }
                // setState(14) runs first, and the branch below then replaces it. The state left
                // in force is 23 for level 4 and 20 otherwise.
                setState(14);
                if (this.levelIndex2 == 4) {
                    setState(23);
                    this.menuCursor = 0;
                } else {
                    setState(20);
                }
            }
            setInputState(0);
            return;
        } else if (this.backKeyPressed) {
	    resetScroll();
            setState(21);
            this.menuCursor = 2;
            setInputState(0);
        }
    }

    private void drawHighScoreScreen(Graphics graphics) {
        drawBackground(graphics);
        // translucent black panel over the background
        DirectUtils.getDirectGraphics(graphics)
                .fillPolygon(new int[]{5, screenWidth - 10, screenWidth - 10, 5, 5}, 0,
                        new int[]{5, 5, screenHeight - 5, screenHeight - 5, 5}, 0, 5, 0xBB000000);
        // blinkCounter cycles 0 to 9. blinkCounter / 2 % 2 is 0 for counts 0, 1, 4, 5, 8 and 9, so
        // the character under the cursor is blanked on those frames.
        this.blinkCounter = this.blinkCounter > 8 ? 0 : this.blinkCounter + 1;
        this.drawnLines = 0;
        StringBuffer text = new StringBuffer(0);
        // All five rows are built into one string for drawWrappedText. Each row gets a "^" prefix,
        // and the row being edited gets "^~".
        for (int row = 0; row < 5; row++) {
            if (lastKeyState == row) {
                text.append("^~");
            } else {
                text.append("^");
            }
            String name = this.levelNames[row].trim();
            // blink the character under the cursor while editing
            if (lastKeyState == row && this.blinkCounter / 2 % 2 == 0) {
                StringBuffer edited = new StringBuffer(name);
                // cursorPos must lie inside the row's name, or setCharAt throws.
                edited.setCharAt(this.cursorPos, ' ');
                name = edited.toString();
            }
            text.append(name);
            // Scores sit 40 px right of centre, on rows 14 px apart starting at y 65.
            drawText(graphics, "- " + this.bestScores[row], (screenWidth >> 1) + 40, 65 + row * 14, 17, 2);
        }
        // Division runs before the shift, so this is (screenHeight / 14) * 2. A height of 208
        // gives 28.
        drawWrappedText(graphics, text.toString(), screenWidth, screenHeight / 14 << 1, 45, 2, 20);
        // The soft key is 15 when no row is being edited and 13 while editing. A won game
        // overrides both with 12 alone.
        int softKey = lastKeyState == -1 ? 15 : 13;
        fontHighlight = -1;
        fontNormal = -1;
        if (softKey == 15) {
            fontHighlight = 15;
        } else {
            fontNormal = 13;
        }
        if (this.wallHang) {
            fontNormal = 12;
            fontHighlight = -1;
        }
        drawHeader(graphics, 1);
        if (lastKeyState != -1) {
            if (this.attackHeld) {
                StringBuffer edited = new StringBuffer(this.levelNames[lastKeyState]);
                // Letters step down with wrap-around. Both 'A' and 'a' wrap to uppercase 'Z'.
                if (edited.charAt(this.cursorPos) != 'A' && edited.charAt(this.cursorPos) != 'a') {
                    edited.setCharAt(this.cursorPos, (char) (edited.charAt(this.cursorPos) - 1));
                } else {
                    edited.setCharAt(this.cursorPos, 'Z');
                }
                this.levelNames[lastKeyState] = new String(edited);
                setInputState(0);
                return;
            }
            if (this.downKeyPressed) {
                StringBuffer edited = new StringBuffer(this.levelNames[lastKeyState]);
                // Letters step up, and both 'Z' and 'z' wrap to uppercase 'A'.
                if (edited.charAt(this.cursorPos) != 'Z' && edited.charAt(this.cursorPos) != 'z') {
                    edited.setCharAt(this.cursorPos, (char) (edited.charAt(this.cursorPos) + 1));
                } else {
                    edited.setCharAt(this.cursorPos, 'A');
                }
                this.levelNames[lastKeyState] = new String(edited);
                setInputState(0);
                return;
            }
            if (this.downHeld) {
                // The cursor wraps from the last character back to 0. isLoaded moves it the other
                // way, wrapping from 0 to the end.
                if (this.cursorPos < this.levelNames[lastKeyState].length() - 1) {
                    this.cursorPos++;
                } else {
                    this.cursorPos = 0;
                }
                setInputState(0);
                return;
            }
            if (this.isLoaded) {
                if (this.cursorPos > 0) {
                    this.cursorPos--;
                } else {
                    this.cursorPos = this.levelNames[lastKeyState].length() - 1;
                }
                setInputState(0);
                return;
            }
            if (this.isLoaded | this.fireHeld && lastKeyState != -1) {
                lastKeyState = -1;
                this.cursorPos = 0;
                setInputState(0);
                return;
            }
            if (this.downHeld && lastKeyState == -1) {
                lastKeyState = -1;
                this.cursorPos = 0;
                this.menuCursor = 2;
                setState(6);
                setInputState(0);
                return;
            }
        } else {
            if (this.backKeyPressed) {
                resetScroll();
                setState(6);
                this.menuCursor = 1;
                setInputState(0);
                return;
            }
            // The | operator binds tighter than &&, so this reads as (isBossFight or fireHeld) and
            // wallHang. With | both flags are evaluated every time, unlike with ||.
            if (this.isBossFight | this.fireHeld && this.wallHang) {
                resetScroll();
                setState(6);
                this.menuCursor = 0;
            }
        }
    }

    /**
     * Both screens call this before leaving, so the next screen starts unscrolled.
     */
    private void resetScroll() {
	this.deltaX = 0;
	this.deltaY = 0;
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(background2, 0, 0, 20);
    }

    /**
     * The title is centred at y 5. Grey lines at y 10 run from each screen edge to 4 px short of
     * the title.
     */
    private void drawHeader(Graphics graphics, int i) {
        drawText(graphics, getString(i), screenWidth >> 1, 5, 17, 1);
        graphics.setColor(13553358);
        // 13553358 is 0xCECECE, a light grey.
        graphics.drawLine(0, 5 + 5, (screenWidth >> 1) - (textWidth(getString(i), 0) >> 1) - 4, 5 + 5);
        graphics.drawLine((screenWidth >> 1) + (textWidth(getString(i), 0) >> 1) + 4, 5 + 5, screenWidth, 5 + 5);
        // Two clips cut a padded frame around the title so that only its left and right edges
        // show. With width 176 and a 60 px title, the left clip spans x 0 to 58 and the frame
        // starts at x 54, 67 px wide.
        graphics.setClip(0, 2, (screenWidth >> 1) - (textWidth(getString(i), 0) >> 1), 17);
        graphics.drawRect((screenWidth >> 1) - (textWidth(getString(i), 0) >> 1) - 4, 2 + 1, textWidth(getString(i), 0) + 7, 12 + 2);
        graphics.setClip((screenWidth >> 1) + (textWidth(getString(i), 0) >> 1), 2, 50, 17);
        graphics.drawRect((screenWidth >> 1) - (textWidth(getString(i), 0) >> 1) - 4, 2 + 1, textWidth(getString(i), 0) + 7, 12 + 2);
    }


    private void drawItemList(Graphics frame, int from, int to) {

        int y = 80;
        int i = 0;
        int row = 0;
        int cursor = 0;

        drawBackground(frame);

        if (from == 0) {
            // Because index from + 1 is never drawn, cursor -1 moves every later row up one slot
            // so no gap is left. For from 0 and to 3, strings 0, 2 and 3 land at y 80, 95 and 110.
            for (i = from; i <= to; i++) {
                // the entry right after the first one is skipped
                if (i == from + 1) {
                    i++;
                    row++;
                    cursor = -1;
                }
                drawWrappedText(frame, getString(from + row), screenWidth - 25, 2, y + (row + cursor) * 15, 1, 17);
                row++;
            }
            // The selected entry is drawn again on top with color argument 0, shifted by the same
            // cursor as the list.
            if (menuCursor != 0) {
                drawWrappedText(frame, getString(from + menuCursor), screenWidth - 25, 2, y + (menuCursor + cursor) * 15, 0, 17);
            } else {
                drawWrappedText(frame, getString(from + menuCursor), screenWidth - 25, 2, y + menuCursor * 15, 0, 17);
            }
        } else {
            for (i = from; i <= to; i++) {
                drawWrappedText(frame, getString(from + row), screenWidth - 25, 2, y + row * 15, 1, 17);
                row++;
            }
            drawWrappedText(frame, getString(from + menuCursor), screenWidth - 25, 2, y + menuCursor * 15, 0, 17);
        }

        // deltaX slides in. It climbs 16 per call until it passes this threshold. Then
        // deltaY latches to 1, and it falls 12 per call while it is above screenWidth /
        // 2 - 45. With width 176 and a start of 0, it climbs to 80 and then settles at 32.
        if (deltaX <= -4 + ((screenWidth / 2) - 8 - 6)) {
            if (deltaY == 0) {
                deltaX += 16;
            } else {
                deltaY = 1;
            }
        } else {
            deltaY = 1;
        }

        if (deltaX > (screenWidth / 2) - 45) {
            if (deltaY == 1) {
                deltaX -= 12;
            }
        }

        short x = (short) (screenWidth / 2);
        short y2 = (short) (screenHeight - 8);

        // The arrows show whether the selection can move: up while it is above min, down while it
        // is below max. In state 13, max is currentStage, and with currentStage 0 no arrows are
        // drawn at all.
        int max = to - from;
        int min = 0;
        if (state == 13 && currentStage == 0) {
            return;
        }

        if (state == 13) {
            max = currentStage;
        }
        if (levelIndex2 == -1 && state == 21) {
            min = 1;
        }

        frame.setColor(0xffffff);

        // arrowImage holds two 9-pixel frames side by side. The clip shows the left frame for the
        // up arrow, and drawing at x - 9 shows the right frame for the down arrow.
        if (menuCursor > min) {
            frame.setClip(x, y2 - 9, 9, 11);
            frame.drawImage(arrowImage, x, y2 - 9, Graphics.TOP | Graphics.LEFT);
            frame.setClip(0, 0, screenWidth, screenHeight);
        }
        if (menuCursor < max) {
            frame.setClip(x, y2, 9, 11);
            frame.drawImage(arrowImage, x - 9, y2, Graphics.TOP | Graphics.LEFT);
            frame.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    protected final void keyReleased(int keyCode) {

        // Releasing a key clears the input and resets both the repeat count and the delay.
        setInputState(0);

        mapOffset = 0;
        difficulty3 = 1;
    }

    protected final void keyRepeated(int keyCode) {

            if (state == 16) {
                if (currentAction == 110) {
                    return;
                }
                if (currentAction == 107) {
                    return;
                }
                if (currentAction == 4) {
                    return;
                }
                if (currentAction == 14) {
                    return;
                }
                if (currentAction == 83) {
                    return;
                }
            }


            // After more than 3 repeats, difficulty3 counts down to 0 and stays there until the key
            // is released. The repeat itself sends no input.
            mapOffset++;
            if (mapOffset > 3) {
                if (difficulty3 > 0) {
                    difficulty3--;
                }
            }

    }

    protected final void keyPressed(int keyCode) {

        // In state 16, keys are dropped during actions 107, 4, 14 and 83. keyRepeated also drops
        // them during action 110.
        if (state == 16) {
            if (currentAction == 107) {
                return;
            }
            if (currentAction == 4) {
                return;
            }
            if (currentAction == 14) {
                return;
            }
            if (currentAction == 83) {
                return;
            }
        }

        // States 1, 2 and 14 ignore key presses entirely. Star and pound act only in state 16.
        if (state != 1 && state != 2 && state != 14) {

            if (state != 16 && (keyCode == KEY_STAR || keyCode == KEY_POUND)) {
                return;
            }

            // On level 4, star and pound pass through as ordinary keys. Elsewhere they are
            // consumed. Star toggles only on difficulty 0, and it can turn on only while
            // ammoCounts[5] is above 0; any other press turns it off.
            if (keyCode == KEY_STAR) {
                if (levelIndex2 != 4) {
                    if (difficulty2 == 0) {
                        if (ammoCounts[5] > 0 && paused == false) {
                            paused = true;
                        } else {
                            paused = false;
                        }
                    }
                    keyCode = 0;
                }
            }
            if (keyCode == KEY_POUND) {
                if (levelIndex2 != 4) {
                    // Turning the sweep on costs 120 energy. It also needs ammoCounts[5] above 0
                    // and an action other than 34. Any other press stops the sweep.
                    if (ammoCounts[5] > 0 && soundOn == false && currentAction != 34) {
                        soundOn = true;
                        useEnergy(120);
                    } else {
                        soundOn = false;
                    }

                    keyCode = 0;
                }
            }

            setInputState(keyCode);
        }
    }

    private static void log(String s)
    {
        System.out.println(s);
    }
    private void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so it comes back negative.
     */
    private static int abs(int cX) {
        if (cX < 0) {
            return -cX;
        } else {
            return cX;
        }
    }

    /**
     * serviceRepaints waits until the pending paint is done, so the frame is on screen when this
     * returns.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Returns a value from minN to maxN inclusive, because abs folds a negative remainder back to
     * positive. With minN 2 and maxN 5, the remainder of 4 lies in -3..3, abs gives 0..3, and
     * adding 2 gives 2..5. maxN must be at least minN, because a span of zero makes % throw
     * ArithmeticException.
     */
    private short randomRange(int minN, int maxN) {
        return (short)(abs(random.nextInt() % ((maxN + 1) - minN)) + minN);
    }

    private int toScreenX(int x) { return x - renderer.cameraX; }
    private int toScreenY(int y) { return y - renderer.cameraY; }

    private void drawHud(Graphics g) {

        g.setColor(16777215);

        resetClip(g);
        g.setColor(0xffffff);

        // The HUD graphic is placed for a 320-pixel-tall layout. On a 320-pixel screen it sits at
        // y 0, and a shorter screen moves it up by the difference. Anchor 20 is TOP | LEFT.
        int HUDY = -320 + screenHeight;
        g.setFont(Font.getFont(0, 0, 8));

        g.setClip(2, HUDY, 92, 35);
        g.drawImage(hudImage2, 2, HUDY, 20);

        resetClip(g);

        if (state != 24) {
            // Draws a downward triangle in the bottom-right corner, with five rows 10, 8, 6, 4 and
            // 2 pixels wide.
            int x = screenWidth - (5 + 10);
            int y1 = screenHeight - (5 + 5);

            g.setColor(0x1affff);
            for (int i = 0; i < 5; i++) {
                g.drawLine(x + i, y1 + i, x + (9 - i), y1 + i);
            }
        }


        g.setColor(0xff0000);
        g.fillRect(34, screenHeight - 298, 54, 2);
        g.setColor(0x19ffff);
        // The energy bar is 54 pixels at energy 100, so energy 50 fills 27.
        g.fillRect(34, screenHeight - 298, energy * 54 / 100, 2);

        // bulletSpeed counts down once per HUD draw and stops at 0.
        if (--bulletSpeed <= 0) {
            bulletSpeed = 0;
        }


        resetClip(g);
        if (dirtyFlag) {
            // ten rising bars, filled up to ammo2 / 10
            short x = 110;
            for (byte i = 1; i <= 10; i++) {
                // Bar i is 2 * i pixels tall with its bottom at y 31, and bars sit 5 pixels apart
                // starting at x 110. With ammo2 47 the first four bars fill, and they are red
                // because 47 is above 40. At 40 or less they are yellow.
                if (i <= ammo2 / 10) {
                    if (ammo2 <= 40) {
                        g.setColor(0xffff00);
                    } else {
                        g.setColor(0xff0000);
                    }
                    g.fillRect(x, 31 - (i << 1), 3, i << 1);
                }
                g.setColor(0xb0b0);
                g.drawRect(x, 31 - (i << 1), 3, i << 1);
                x += 5;
            }
            g.setColor(0xb0b0);
            g.drawRect(108, 8, 52, 25);
        }
    }
    private void drawScene2(Graphics g) {
        renderer.paint(g, DirectUtils.getDirectGraphics(g));

        if (soundOn) {
            // During action 34 this returns from the whole method, so cueIndex, the HUD and the
            // door update are all skipped.
            if (currentAction == 34) {
                return;
            }

            // Each sweep frame hits every type 0, 1 or 16 entity whose field 8 is 10 and whose
            // position lies inside the view. Fields 8 and 4 then become 1, so each entity is hit
            // only once.
            for (int x2 = 0; x2 < entities.length; x2++) {

                short b = entities[x2][0];

                if (b == 0 || b == 1 || b == 16) {
                    if (entities[x2][8] == 10) {

                        // position packed as y in the high and x in the low 16 bits
                        int xy2 = packPosition(x2);

                        // Both halves are read as unsigned 16-bit values in the range 0..65535.
                        int y2 = ((xy2 >> 16) & 0xFFFF);
                        int x3 = (xy2 & 0xFFFF);

                        if (x3 >= viewX && x3 <= (viewX + screenWidth)) {
                            if (y2 >= viewY && y2 <= (viewY + screenHeight)) {


                                setAction2(x2, 3);

                                entities[x2][8] = 1;
                                entities[x2][4] = 1;
                            }
                        }
                    }
                }
            }

            // Each step is a quarter of the distance from zero plus one, so the lines slow near
            // offset 0 and speed up after it. From 0 the offset runs 1, 2, 3, 4, 6, 8, 11. After a
            // pass it restarts at -screenHeight, and for example -208 moves to -155.
            scrollOffset2 += Math.abs(scrollOffset2 >> 2) + 1;
            if (scrollOffset2 > screenHeight) {
                scrollOffset2 = -screenHeight;
                soundOn = false;
            }

            g.setColor(0x00ff00);

            g.drawLine(0, scrollOffset2, screenWidth, scrollOffset2);
            g.drawLine(0, screenHeight - scrollOffset2, screenWidth, (screenHeight - scrollOffset2));
        }
        if (levelIndex2 == 4 && currentAction == 87) {
            if (canShake) {
                // cueIndex grows by 1 per frame until it passes 16, then by 2.
                if (cueIndex > 16) {
                    cueIndex += 2;
                } else {
                    cueIndex += 1;
                }
            }
        }

        if (currentAction == 87 || currentAction == 34) {

        } else {
            if (levelIndex2 != 4) {
                drawHud(g);
            } else {
                switch (animPhase) {
                    case 0:
                        if (energy > 0) {
                            if (entities[7][4] == 1) {
                            } else {
                                g.setColor(0xff0000);
                                // Centers a 54-pixel bar on the player's pixel x in screen space.
                                // The bar is hidden once energy reaches 0 or entity 7 has field 4
                                // set to 1.
                                g.fillRect(-renderer.cameraX + (playerX >> 8) - (27), screenHeight - 20 - 60, 54, 3);
                                g.setColor(0x19ffff);
                                g.fillRect(-renderer.cameraX + (playerX >> 8) - (27), screenHeight - 20 - 60, energy * 54 / 100, 3);
                            }
                        }
                        break;

                    default:

                        int x1 = 64;
                        g.setColor(0x19ffff);
                        g.fillRect(x1, screenHeight - 11, energy * 70 / 100, 3);

                        // The charge bar is 70 pixels at chargeLevel 6, minus w1. With chargeMeter
                        // 900, w1 is 900 * 70 / 1800 = 35, which leaves 35 pixels. Below 2, w1 is
                        // a fixed 11.
                        int w1;
                        if (chargeMeter < 2) {
                            w1 = 11;
                        } else {
                            w1 = chargeMeter * 70 / 1800;
                        }

                        int x2 = 40;
                        g.setColor(0x19ffff);
                        g.fillRect(x2, screenHeight - 19, (chargeLevel * 70 / 6) - w1, 3);
                        resetClip(g);
                        break;
                }

                if (state != 24 && (currentAction != 87 && currentAction != 34)) {
                    int x = screenWidth - (5 + 10);
                    int y1 = screenHeight - (5 + 5);

                    g.setColor(0x1affff);
                    for (int i = 0; i < 5; i++) {
                        g.drawLine(x + i, y1 + i, x + (9 - i), y1 + i);
                    }
                }
            }
        }

        // Action 34 hides the HUD above. The HUD still shows, with doors updated, while
        // actionParam3 is at most 2 on difficulty 0 or at most 6 otherwise.
        if (levelIndex2 != 4 && currentAction == 34 && actionParam3 <= (difficulty2 == 0 ? 2 : 6)) {
            updateDoors();
            drawHud(g);
        }
    }

    /**
     * Always reads 91 big-endian shorts, whatever numElements is. An IOException gives null.
     */
    private short[] loadShortResource(String path, int numElements) {
        short[] fontData = null;
        DataInputStream is = null;
        try {
            is = new DataInputStream(this.getClass().getResourceAsStream(path));
            fontData = readShortArray(is, 91);
            is.close();
        } catch (IOException e) {
        }
        return fontData;
    }

    /**
     * Throws EOFException if the stream ends before size shorts have been read.
     */
    private static short[] readShortArray(DataInputStream dis, int size) throws IOException {
        short[] array = new short[size];
        for (int i = 0; i < size; i++) {
            array[i] = dis.readShort();
        }
        return array;
    }

    //load 2d short table
    private short[][] loadShortGrid(String path, int n1, boolean entity) {
        short table[][] = null;
        // The leading "/" makes path relative to the jar root. Errors on close are ignored.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/"+path));
        table = readSpriteTable(dis, 0, 0, true);

        try {
            dis.close();
        } catch (Exception e) {
        }

        return table;
    }

    /**
     * Runs one boss tick, with ammo holding the boss state. Any exception is printed and ends the
     * tick.
     */
    private void updateBoss() {
        try {
            // When bossDir is 4, moves use -1 so the boss walks toward smaller x. Any other value
            // uses +1.
            int dirSign = 1;
            if (bossDir == 4) {
                dirSign = -1;
            }

            // Lower health shrinks boxTimeout and speeds up frames. At 30 or below, both keep the
            // values last set. A frame advances when bossFrameTick exceeds the delay, so a delay
            // of 4 means every fifth tick.
            if (bossHealth2 > 90) {
                boxTimeout = 500;
                bossFrameDelay = 4;
            } else if (bossHealth2 > 70) {
                boxTimeout = 250;
                bossFrameDelay = 3;
            } else if (bossHealth2 > 50) {
                boxTimeout = 150;
                bossFrameDelay = 2;
            } else if (bossHealth2 > 30) {
                boxTimeout = 10;
                bossFrameDelay = 2;
            }

            doorOpen = false;
            // playerX keeps 8 fraction bits, so 2560 >> 8 is pixel 10. This counts ticks while the
            // player is behind the boss: left of it while it walks left, or more than 25 pixels
            // right of it while it walks right. Once the count passes boxTimeout, bossDown latches
            // true. chargeTicks is never reset here.
            if ((playerX >> 8) < bossX && bossDir == 4) {
                doorOpen = true;
                chargeTicks++;

                if (chargeTicks > boxTimeout) {
                    bossDown = true;
                }
            } else if ((playerX >> 8) > (bossX + 25) && bossDir == 0) {
                doorOpen = true;
                chargeTicks++;

                if (chargeTicks > boxTimeout) {
                    bossDown = true;
                }
            } else {
                doorOpen = false;
            }

            exitOpen = false;
            // exitOpen marks that the player is within the boss's reach in front of it. It is
            // cleared again after the switch when facing is 4.
            if (bossDir == 0) {
                if ((playerX >> 8) > (bossX - 20) && (playerX >> 8) < (bossX + bossRange + 2)) {
                    exitOpen = true;
                }
            } else {
                if ((playerX >> 8) > (bossX - bossRange) && (playerX >> 8) < (bossX)) {
                    exitOpen = true;
                }
            }

            // This is checked before the switch so the death state plays on the same tick.
            if (bossHealth2 < 0) {
                setBossState(6);
            }

            switch (ammo) {
                case 0:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        // Walking moves 8 pixels per frame step. At a bound the boss steps back 16
                        // and turns.
                        bossX += (dirSign << 3);
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[0].length - 1) {
                        bossFrame = 0;
                    }

                    if (bossDown == true && ((playerX >> 8) > (bossX - 55) && (playerX >> 8) < (bossX + 55))) {
                        setBossState(1);
                    } else {
                        if (bossX >= bossMaxX && bossDir == 0) {
                            bossX -= 16;
                            bossDir = 4;
                        } else if (bossX <= bossMinX && bossDir == 4) {
                            bossX += 16;
                            bossDir = 0;
                        }
                    }
                    if (doorOpen == true && bossDown != true) {
                        setBossState(1);
                    }
                    break;
                case 1:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[1].length - 1) {
                        bossFrame = 0;
                    }

                    if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                        attackTimer++;
                        // After attackInterval ticks in range, a random value in 0..3 picks an
                        // attack, and 0 leaves the boss idle.
                        if (attackTimer > attackInterval) {
                            attackTimer = 0;
                            int rnd = 0;
                            rnd = bossHealth2;
                            switch (rnd = randomInRange(0, 3)) {
                                case 1:
                                    setBossState(2);
                                    break;
                                case 2:
                                    setBossState(3);
                                    break;
                                case 3:
                                    setBossState(4);
                                    bossPhase = bossY;
                                    break;
                            }
                        }
                    } else {
                        if (bossDown == true) {
                            setBossState(0);
                        }
                    }
                    break;
                case 2:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[2].length - 1) {
                        bossFrame = 0;
                        // The hit lands only if the player is within 70 pixels at the last frame
                        // and is not in action 5 or 23. Action 11 likewise avoids the state 3 hit.
                        if (currentAction != 5 && currentAction != 23) {
                            if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                                performAction(103);
                            }
                        }
                        setBossState(0);
                    }
                    break;
                case 3:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[3].length - 1) {
                        bossFrame = 0;
                        if (currentAction != 11) {
                            if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                                performAction(104);
                            }
                        }
                        setBossState(0);
                    }
                    break;
                case 4:
                    renderer.addSprite(bossX, bossPhase, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        // The leap rises 5 pixels per frame step from bossY and snaps back when
                        // the animation ends.
                        bossPhase -= 5;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[4].length - 1) {
                        bossFrame = 0;
                        bossPhase = bossY;
                        if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                            performAction(105);
                        }
                        setBossState(0);
                    }
                    break;
                case 5:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > 2) {
                        bossFrame++;
                        bossFrameTick = 0;
                        // Knockback moves 10 pixels per step within bounds. The boss goes toward
                        // smaller x while bossDir is 0 and it is above bossMinX + 10, and
                        // otherwise toward larger x while it is below bossMaxX - 10.
                        if (bossDir == 0 && bossX > bossMinX + 10) {
                            bossX -= 10;
                        } else if (bossX < bossMaxX - 10) {
                            bossX += 10;
                        }
                    }
                    if (bossFrame > bossFrames[5].length - 1) {
                        bossFrame = 0;
                        setBossState(0);
                    }
                    break;
                case 6:
                    canJump = false;
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > 1) {
                        bossFrame++;
                        bossFrameTick = 0;
                        System.gc();
                    }
                    autoAim = false;
                    exitOpen = false;
                    try
                    {
                    for (int i = 0; i < images.length; i++) {
                        images[i] = Image.createImage("/spmove/" + i + ".png");
                    }
                    }
                    catch(Exception e){System.out.println("ERROR AT loadMegaCutScene "+e.toString());}
                    // Enters state 30 for the cut scene, using images 0..9 from /spmove, and
                    // resets the animation counters.
                    setState(30);
                    animStep = -4;
                    animSubStep = 0;
                    if (bossFrame > bossFrames[6].length - 1) {
                        bossFrame = 0;
                    }
                    break;
                case 7:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > 5) {
                        bossFrame++;
                        bossFrameTick = 0;
                        if (bossDir == 0 && bossX > bossMinX + 10) {
                            bossX -= 5;
                        } else if (bossX < bossMaxX - 10) {
                            bossX += 5;
                        }
                    }
                    if (bossFrame > bossFrames[7].length - 1) {
                        bossFrame = 0;
                        setBossState(0);
                    }
                    break;
                case 8:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        if (bossX < bossMaxX - 10 && bossMaxX > bossMinX + 10) {
                            bossX -= dirSign << 3;
                        }
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[ammo].length - 1) {
                        bossFrame = 0;
                        setBossState(1);
                    }
                    break;
            }
            if (facing == 4) {
                exitOpen = false;
            }

            try {
                renderer.pushLineAlt(10, 10, 10, 10, -99);
                // The health bar is bossHealth2 / 2 pixels wide, drawn 35 pixels left of and 25
                // above the boss. A health of 100 gives 50 pixels.
                renderer.pushLineAlt(bossX - 35, bossY - 25, bossHealth2 / 2, 3, -99);
            } catch (Exception e) {
                System.out.println("ERROR AT drawBossHealth " + e.toString());
            }

        } catch (Exception e) {
            System.out.println("ERROR AT updateFinalBoss " + e.toString());
        }
    }

    /**
     * Frame counters reset only while canJump holds. State 6 clears it, so later state changes
     * keep the current frame index.
     */
    private void setBossState(int state) {
        if (canJump) {
            bossFrame = 0;
            bossFrameTick = 0;
        }
        ammo = state;
    }

    /**
     * Enters the hit state before subtracting. A drop below 0 is acted on in the next updateBoss.
     */
    private void damageBoss(int damage) {
        try {
            setBossState(5);
            bossHealth2 -= damage;
        } catch (Exception e) {
            System.out.println(" ERROR AT updateBossHealth " + e.toString());
        }
    }

    /**
     * Lamp rows are {type, x, y, lit}. Every lamp up to doorCount is drawn, and its glow only when
     * it is lit.
     */
    private void drawLights(Graphics g) {
        try {
            lightTick++;
            for (int i = 0; i < doorCount; i++) {
                g.drawImage(lampImage, hitboxTable[i][1] - renderer.cameraX, hitboxTable[i][2] - renderer.cameraY, Graphics.TOP | Graphics.LEFT);
                if (hitboxTable[i][0] == 0) {
                    // blinking lamp: off for the first half of the cycle
                    if (lightTick < 50) {
                        hitboxTable[i][3] = 0;
                    } else {
                        hitboxTable[i][3] = 1;
                    }
                    if (lightTick > 100) {
                        lightTick = 0;
                    }
                    if (hitboxTable[i][3] != 1) {
                        continue;
                    }
                } else if (hitboxTable[i][0] == 2 && !isSceneActive) {
                    continue;
                }
                g.drawImage(lightGlow, hitboxTable[i][1] - renderer.cameraX, hitboxTable[i][2] - renderer.cameraY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("ERROR in drawLightImage");
        }
    }

    private void checkLightCollision() {
        try {
            // checks the hero's box against the lit lamps
            for (int i = 0; i < hitboxTable.length; i++) {
                if (hitboxTable[i][3] == 1) {
                    // The hero box is 24 wide and 50 tall, with its top-left corner 30 pixels left
                    // of and 50 above the player's pixel position. A hit needs one corner strictly
                    // inside a lit glow, so a corner exactly on the edge does not count.
                    int heroX = (playerX >> 8) - 30;
                    int heroY = (playerY >> 8) - 50;
                    short lightX = hitboxTable[i][1];
                    short lightY = hitboxTable[i][2];
                    int width = lightGlow.getWidth();
                    int height = lightGlow.getHeight();
                    // flagC ends true only if some lit lamp is hit, because every miss and
                    // every unlit row sets it false.
                    flagC = heroX + 24 > lightX && heroX + 24 < lightX + width && heroY > lightY && heroY < lightY + height
                            || heroX > lightX && heroX < lightX + width && heroY > lightY && heroY < lightY + height
                            || heroX + 24 > lightX && heroX + 24 < lightX + width && heroY + 50 > lightY && heroY + 50 < lightY + height
                            || heroX > lightX && heroX < lightX + width && heroY + 50 > lightY && heroY + 50 < lightY + height;
                    if (flagC) {
                        break;
                    }
                } else {
                    flagC = false;
                }
            }

            int n2 = -1;
            // flagB marks that the player is standing on a tile listed in levelKeys.
            int n = tileAt((playerX >> 8), (playerY >> 8));
            for (int n6 = 0; n6 < levelKeys.length; ++n6) {
                if (n == levelKeys[n6]) {
                    n2 = 0;
                    break;
                }
            }
            if (n2 >= 0) {
                flagB = true;
            } else {
                flagB = false;
            }

            // alerted stays set when hasTarget2 holds and nothing else applies. While isInvincible
            // is false, it always ends true.
            if (flagC || flagB == true) {
                alerted = true;
            } else {
                if (hasTarget2) {
                } else {
                    alerted = false;
                }
            }
            if (isInvincible) {

            } else {
                alerted = true;
            }
        } catch (Exception e) {
            System.out.println("ERROR IN checkHeroLightCollision()" + e.toString());
        }
    }


    /**
     * Reads one sequential record, so the fields must be consumed in this order. Any read failure
     * is swallowed. The result is null if the failure came before the row array was made;
     * otherwise the rows after it stay null.
     */
    private short[][] readSpriteTable(DataInputStream stream, int count, int readDoors, boolean readExtra) {
        short[][] result = null;
        try {
            if(readExtra) {
                checkpointKey = stream.readShort();
                tileHeight = stream.readShort();
                checkpointX = stream.readShort();
                checkpointY = stream.readShort();
                // These two values become the player's start X and Y in startLevel. So level 4
                // with animPhase 0 always starts at 256, 128, whatever the file holds.
                if(levelIndex2 == 4) {
                    if(animPhase == 0) {
                        checkpointKey = 256;
                        tileHeight = 128;
                    }
                }
                doorStates = null;
                // Dimensions are read left to right, so the first short is the row count and the
                // second the row length. Each row is then replaced by an array of that length read
                // from the stream.
                doorStates = new short[stream.readShort()][stream.readShort()];
                for(int i = 0; i < doorStates.length; i++)
                    doorStates[i] = readShortArray(stream, doorStates[i].length);
            }
            // The row count comes from the stream only when readDoors is zero or negative. Each
            // row is preceded by its own length as a short.
            if(readDoors <= 0)
                result = new short[stream.readShort()][];
            else
                result = new short[readDoors][];
            for(int i = 0; i < result.length; i++)
                result[i] = readShortArray(stream, stream.readShort());
        } catch(Exception e) {
        }
        return result;
    }

    private void clearKeys() {
        isLoaded = false;
        downHeld = false;
        fireHeld = false;
        attackHeld = false;
        downKeyPressed = false;
        isBossFight = false;
        backKeyPressed = false;
        isTransition = false;
        downPressed = false;
        isShaking = false;
        isSoundPlaying = false;
    }

    /**
     * Only the latest key is held, because every flag is cleared first. keyCodes needs at least
     * nine entries: 0 to 4 for up, down, left, right and fire, and 5 to 8 for the extra keys.
     */
    private void updateKeys(int keyCode) {
        clearKeys();
        // Soft keys are decoded before the filter below, so they still register when other keys
        // are blocked.
        isBossFight = keyCode == -6;
        backKeyPressed = keyCode == -7;
        // In this mode only the four extra bound keys are accepted
        if (state == 16 && levelIndex2 == 4 && animPhase != 0 && keyCode != keyCodes[5] && keyCode != keyCodes[6]
                && keyCode != keyCodes[7] && keyCode != keyCodes[8]) {
            keyCode = 0;
        }
        isLoaded = keyCode == -3;
        downHeld = keyCode == -4;
        attackHeld = keyCode == -1;
        downKeyPressed = keyCode == -2;
        fireHeld = keyCode == -5;
        // Bound movement keys count only in states 16, 28 and 24. The fixed codes and bindings 5
        // to 8 work in every state.
        if (state == 16 || state == 28 || state == 24) {
            isLoaded |= keyCode == keyCodes[2];
            downHeld |= keyCode == keyCodes[3];
            attackHeld |= keyCode == keyCodes[0];
            downKeyPressed |= keyCode == keyCodes[1];
            fireHeld |= keyCode == keyCodes[4];
        }
        isTransition = keyCode == keyCodes[5];
        downPressed = keyCode == keyCodes[6];
        isShaking = keyCode == keyCodes[7];
        isSoundPlaying = keyCode == keyCodes[8];
    }

    private void releaseKeys() {
        // Code 0 matches none of the fixed key codes, so every flag clears unless a binding equals
        // 0.
        updateKeys(0);
    }

    private void initEffects() {
        // Rows start zeroed, and type 0 marks an empty slot, as removeEffect also sets.
        pathPoints = new int[32][8];
        eventOrder = new byte[32];
        queueHead = 0;
        queueTail = 0;
        for (int i = 0; i < 32; i++) {
            eventOrder[i] = (byte) i;
        }
    }

    // Takes a slot from the ring of free slots and fills it; type 1 marks the player's slot
    private void addEffect(int type, int v1, int v2, int v3, int v4, int v5, int v6, int v7) {
        // queueHead counts slots taken and queueTail counts slots given back, so their difference
        // is the number in use. With 32 in use, the effect is dropped without notice. The & 0x1f
        // wraps both counters into the 32-entry ring.
        if (queueHead < queueTail + 32) {
            byte slot = eventOrder[queueHead++ & 0x1f];
            if (type == 1) {
                focusedIndex = slot;
            }
            int[] effect = pathPoints[slot];
            effect[0] = type;
            effect[1] = v1;
            effect[2] = v2;
            effect[3] = v3;
            effect[4] = v4;
            effect[5] = v5;
            effect[6] = v6;
            effect[7] = v7;
        }
    }

    private void addSimpleEffect(int type, int v1, int v2, int v3, int v4, int v5, int v6) {
        addEffect(type, v1, v2, v3, v4, v5, 0, 0);
    }

    private void removeEffect(int slot) {
        if (pathPoints[slot][0] == 1) {
            focusedIndex = -1;
        }
        pathPoints[slot][0] = 0;
        // The slot must be in use. Freeing it twice puts it in the ring twice and lets two effects
        // share it.
        eventOrder[queueTail++ & 0x1f] = (byte) slot;
    }

    /**
     * Every slot becomes free again, but the effect rows keep their old contents, including their
     * type.
     */
    private void resetEffects() {
        queueHead = 0;
        queueTail = 0;
        for (int i = 0; i < 32; i++) {
            eventOrder[i] = (byte) i;
        }
        for (int i = 0; i < cueTable.length; i++) {
            if (i == 0) {
                cueTable[i] = -1;
            } else {
                cueTable[i] = 0;
            }
        }
        cueActive = false;
        cueTimer = 10;
    }

    // Recentres the view on the player and marks visible objects; without force only when the player moved
    private void updateView(boolean force) {
        if (force) {
            viewX = getPlayerX();
            viewY = getPlayerY();
            renderer.setCamera(getPlayerX(), getPlayerY());
            for (int i = 0; i < entities.length; i++) {
                short type = entities[i][0];
                if (type == 0 || type == 1 || type == 16) {
                    int packed = packedPosition(i);
                    int y = packed >> 16 & 0xffff;
                    int x = packed & 0xffff;
                    // Objects from one screen left of or above the view position to two screens
                    // right of or below it are marked. With a 128-wide screen and viewX 500, that
                    // is x from 372 to 756. Y comes from the high 16 bits of the packed position
                    // and x from the low 16, both read as unsigned.
                    if (x >= viewX - screenWidth && x <= viewX + 2 * screenWidth && y >= viewY - screenHeight
                            && y <= viewY + 2 * screenHeight && canActivate(i)) {
                        entities[i][12] = -1;
                    }
                }
            }
            ammo2 = 0;
            return;
        }
        if (getPlayerX() != viewX || getPlayerY() != viewY) {
            viewX = getPlayerX();
            viewY = getPlayerY();
            renderer.setCamera(getPlayerX(), getPlayerY());
            ammo2 = 0;
            for (int i = 0; i < entities.length; i++) {
                short type = entities[i][0];
                if (type == 0 || type == 1 || type == 16) {
                    int packed = packedPosition(i);
                    int y = packed >> 16 & 0xffff;
                    int x = packed & 0xffff;
                    if (x >= viewX - screenWidth && x <= viewX + 2 * screenWidth && y >= viewY - screenHeight
                            && y <= viewY + 2 * screenHeight && canActivate(i)) {
                        entities[i][12] = -1;
                    }
                }
            }
        }
    }

    /**
     * Each row is kind, x, y and a flag of 1, and hitboxTable needs room for nine rows of four.
     * Other levels leave the previous spawn data and count unchanged.
     */
    private void loadSpawnPoints(int level) {
        switch (level) {
            case 0:
                {
                    doorCount = 2;
                    short[][] points = {{1, 952, 8, 1}, {1, 952, 104, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            hitboxTable[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 1:
                {
                    doorCount = 9;
                    short[][] points = {{1, 88, 280, 1}, {1, 168, 280, 1}, {0, 640, 192, 1}, {0, 1592, 296, 1},
                            {2, 1680, 288, 1}, {1, 1896, 496, 1}, {1, 1720, 480, 1}, {0, 1880, 704, 1},
                            {1, 1760, 704, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            hitboxTable[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 2:
                {
                    doorCount = 7;
                    short[][] points = {{1, 152, 16, 1}, {0, 264, 16, 1}, {1, 184, 200, 1}, {1, 56, 304, 1},
                            {0, 560, 88, 1}, {0, 640, 88, 1}, {1, 592, 272, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            hitboxTable[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 3:
                {
                    doorCount = 8;
                    short[][] points = {{0, 304, 440, 1}, {0, 280, 152, 1}, {0, 344, 160, 1}, {0, 640, 384, 1},
                            {1, 216, 336, 1}, {1, 272, 352, 1}, {1, 320, 352, 1}, {1, 816, 376, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            hitboxTable[i][j] = points[i][j];
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void startLevel(int level) {
        int selected = level;
        GameScreen screen = this;
        switch (selected) {
            case 0:
                {
                    int[] rect = {8, 4, 99, 38};
                    // levelKeys may hold at most four entries, or the copy throws.
                    for (int i = 0; i < screen.levelKeys.length; i++) {
                        screen.levelKeys[i] = rect[i];
                    }
                    break;
                }
            case 1:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < screen.levelKeys.length; i++) {
                        screen.levelKeys[i] = rect[i];
                    }
                    break;
                }
            case 2:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < screen.levelKeys.length; i++) {
                        screen.levelKeys[i] = rect[i];
                    }
                    break;
                }
            case 3:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < screen.levelKeys.length; i++) {
                        screen.levelKeys[i] = rect[i];
                    }
                    break;
                }
            default:
                break;
        }
        try {
            loadSpawnPoints(level);
        } catch (Exception e) {
            System.out.println("AAAAAAAAAAAAAAA errro r is here");
        }
        loadSpawnPoints(level);
        hitFlash2 = 0;
        energy = 100;
        energy2 = 0;
        paused = false;
        falling = false;
        alive = false;
        dirtyFlag = false;
        bulletCount = 0;
        bulletSpeed = 0;
        currentAction = 0;
        lastDirection = 0;
        isColorLocked = false;
        facing = 0;
        cueActive = false;
        for (int i = 0; i < eventSlotCount; i++) {
            eventFlags[level][i] = 0;
        }
        ammo = 0;
        bossFrame = 0;
        bossFrameTick = 0;
        bossDir = 4;
        bossFrameDelay = 5;
        attackTimer = 0;
        attackInterval = 30;
        chargeTicks = 30;
        doorOpen = false;
        exitOpen = false;
        bossDown = false;
        canJump = true;
        autoAim = true;
        bossHealth2 = 100;
        bossX = 720;
        bossY = 760;
        bossPhase = 0;
        boxTimeout = 1500;
        bestScore = 0;
        checkpointCount = 0;
        cameraOffset = 0;
        camAdded = 0;
        // levelStats has five rows, so level must be 0 to 4.
        levelStats[level][0] = 0;
        levelStats[level][1] = 0;
        levelStats[level][2] = 0;
        levelStats[level][3] = 0;
        levelStats[level][4] = 0;
        levelStats[level][5] = 0;
        int[] counts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < ammoCounts.length; i++) {
            ammoCounts[i] = counts[i];
        }
        loadTileImage();
        GameScreen loader = this;
        try {
            DataInputStream stream = new DataInputStream(loader.getClass()
                    .getResourceAsStream(new StringBuffer().append("/map").append(loader.levelIndex2).toString()));
            // Map sizes are stored as powers of two in tiles. Bytes 6 and 5 give 64 by 32 tiles,
            // which with 8-pixel tiles is 512 by 256 pixels.
            loader.renderer.mapWidth = (short) (1 << stream.readUnsignedByte());
            loader.renderer.mapHeight = (short) (1 << stream.readUnsignedByte());
            loader.renderer.levelWidth = loader.renderer.mapWidth << 3;
            loader.renderer.levelHeight = loader.renderer.mapHeight << 3;
            loader.renderer.tileIndex = readShortArray(stream, loader.renderer.mapWidth * loader.renderer.mapHeight);
            stream.close();
        } catch (Exception e) {}
        initEffects();
        initPlayer();
        // This must follow initPlayer so that its defaults do not overwrite the start position
        // read into checkpointKey and tileHeight.
        setPlayerX(checkpointKey);
        setPlayerY(tileHeight);
        if (level == 1 || level == 3 || level == 0 || level == 2) {
            difficulty2 = 0;
        }
        if (level == 0) {
            bulletCount = 1;
        }
        if (level == 4) {
            aiState = 1;
            if (animPhase == 0) {
                eventId = -1;
                armState = 6;
                candidateCount = 0;
                activeSlot = 0;
            } else {
                chargeMeter = 2;
                currentDir = 0;
                eventParam = 0;
                cameraFocus = 145;
                // A remainder of -3 to 3 gives a pattern from 1 to 4. Odd patterns face 0 and even
                // ones face 4.
                eventPattern = abs(random.nextInt() % 4) + 1;
                if ((eventPattern & 1) != 0) {
                    facing = 0;
                } else {
                    facing = 4;
                }
            }
        } else {
            aiState = 0;
        }
        // This runs after the player is placed, so the view and object marking use the start
        // position.
        updateView(true);
        divisor = -1;
        attackTargetIdx = -1;
        setAction(0, 0);
        if (isSkipping && level == 0) {
            GameScreen current = this;
            // The upper bits of the saved checkpoint are compared with the loaded one. On a match,
            // the jump to state 16 is skipped.
            if (playerX >> 8 != checkpointKey) {
                if (entities[7][0] == 21) {
                    eventFlags[level][7] = 1;
                }
                changeState(16);
                lastAttackMs = System.currentTimeMillis();
            }
        }
        lastActivated = 0;
        GameScreen current = this;
        // Clears the held keys, so a key pressed during loading does not act once play starts.
        updateKeys(0);
        soundOn = false;
        paused = false;
        finishLoading();
    }

    private void loadSprite(int frame, int set) {
        renderer.buildFrameImage(frame, set);
    }

    /**
     * Request 7 loads only sets 3 and 4. Any other request loads the sets the current level uses
     * and advances introProgress.
     */
    private void loadLevelSprites(int request) {
        int step = 4;
        if (levelIndex2 == 0) {
            step = 3;
        } else if (levelIndex2 == 1) {
            step = 5;
        } else if (levelIndex2 == 2) {
            step = 4;
        } else if (levelIndex2 == 3) {
            step = 3;
        }
        byte[] enabled = new byte[8];
        if (request == 0) {
            for (int i = 0; i < 8; i++) {
                enabled[i] = 1;
            }
            if (lastSubMenu == 2) {
                enabled[0] = 0;
                enabled[1] = 0;
            }
            if (lastOption == 4) {
                enabled[3] = 0;
                enabled[4] = 0;
            }
            if (keyDownSeen != -1) {
                enabled[2] = 0;
                enabled[5] = 0;
                enabled[6] = 0;
            }
            keyDownSeen = 0;
            lastSubMenu = 2;
            lastOption = 4;
        }
        if (request == 7) {
            for (int set = 0; set < 8; set++) {
                if (set == 3 || set == 4) {
                    // Only sets 3 and 4 pass here, so the index stays inside cameraXTable. This
                    // path advances loadProgress, not introProgress.
                    for (int frame = 0; frame < cameraXTable[set]; frame++) {
                        loadSprite(frame, set);
                    }
                    loadProgress++;
                    showProgress();
                }
            }
        } else {
            for (int set = 0; set < 8; set++) {
                // Each level skips the sprite sets it does not use
                if ((levelIndex2 != 0 && levelIndex2 != 1 && levelIndex2 != 3 || set != 1 && set != 2 && set != 4 && set != 7 && set != 3)
                        && (levelIndex2 != 2 || set != 1 && set != 2 && set != 3 && set != 4)
                        && (levelIndex2 != 4 || set == 0 || set == 1 || set == 6 || set != 3 && set != 4)) {
                    if (set == 7) {
                        // cameraXTable has seven entries, so set 7 takes its frame count from
                        // entry 4. Indexing entry 7 would throw.
                        for (int frame = 0; frame < cameraXTable[4]; frame++) {
                            loadSprite(frame, set);
                            // The bar moves once every step frames and stops at 260. With step 3,
                            // a 231-frame set adds 77 steps.
                            if (frame % step == 0 && introProgress < 260) {
                                introProgress++;
                                showProgress();
                            }
                        }
                    } else {
                        for (int frame = 0; frame < cameraXTable[set]; frame++) {
                            loadSprite(frame, set);
                            if (frame % step == 0 && introProgress < 260) {
                                introProgress++;
                                showProgress();
                            }
                        }
                    }
                }
            }
        }
        if (levelIndex2 == 0 || levelIndex2 == 2) {
            for (int frame = 0; frame < cameraXTable[0]; frame++) {
                renderer.buildPngImage(frame, 0);
                if (frame % step == 0 && introProgress < 260) {
                    introProgress++;
                    showProgress();
                }
            }
        }
        if (levelIndex2 == 1 || levelIndex2 == 3) {
            // No frames are prepared here. The loop only advances the bar, so levels 1 and 3 reach
            // the same total as levels 0 and 2.
            for (int frame = 0; frame < cameraXTable[0]; frame++) {
                if (frame % step == 0 && introProgress < 260) {
                    introProgress++;
                    showProgress();
                }
            }
        }
    }

    /**
     * Levels 0 to 3 drop the old tile image before loading their own, so a failed load leaves it
     * null. Level 4 keeps whatever image was loaded before.
     */
    private void loadTileImage() {
        try {
            if (levelIndex2 == 0) {
                renderer.mapImage = null;
                if (renderer.mapImage == null) {
                    renderer.mapImage = Image.createImage("/til_0.png");
                }
            }
            if (levelIndex2 == 1) {
                renderer.mapImage = null;
                if (renderer.mapImage == null) {
                    renderer.mapImage = Image.createImage("/til_1.png");
                }
            }
            if (levelIndex2 != 2) {
                if (levelIndex2 == 3) {
                    renderer.mapImage = null;
                    if (renderer.mapImage == null) {
                        renderer.mapImage = Image.createImage("/til_3.png");
                        return;
                    }
                }
                return;
            }
            renderer.mapImage = null;
            if (renderer.mapImage != null) {
                return;
            }
            renderer.mapImage = Image.createImage("/til_2.png");
        } catch (Exception e) {}
    }

    private void loadResources() {
        try {
            if (levelIndex2 == 0 && renderer.mapImage == null) {
                renderer.mapImage = Image.createImage("/til_0.png");
            }
            // loadProgress rises once for the tile image, once per sprite set, once per palette and
            // once per set with parts.
            this.loadProgress++;
            showProgress();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
            for (int set = 0; set < cameraXTable.length; set++) {
                renderer.spriteData[set] = new byte[cameraXTable[set]][];
                for (int frame = 0; frame < renderer.spriteData[set].length; frame++) {
                    int width = stream.readUnsignedByte();
                    int height = stream.readUnsignedByte();
                    // Each record is a width byte, a height byte and width*height+58 data bytes.
                    // The buffer keeps the two sizes in bytes 0 and 1, so a 16 by 8 frame takes
                    // 188 bytes, of which 186 are read. Sizes above 127 come back negative when
                    // read as signed bytes.
                    renderer.spriteData[set][frame] = new byte[width * height + 60];
                    renderer.spriteData[set][frame][0] = (byte) width;
                    renderer.spriteData[set][frame][1] = (byte) height;
                    stream.readFully(renderer.spriteData[set][frame], 2, width * height + 58);
                }
                this.loadProgress++;
                showProgress();
            }
            stream.close();
        } catch (Exception e) {
            String s = new StringBuffer().append("Exception in loadSprites ").append(e).toString();
            System.out.println(s);
        }
        renderer.palettes = null;
        // Eleven slots are made, but only the first nine are filled from the file, at 780 bytes
        // each. Slots 9 and 10 stay null here.
        renderer.palettes = new byte[11][];
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/pal"));
            for (int i = 0; i < 9; i++) {
                byte[][] palettes = renderer.palettes;
                int paletteSize = 780;
                DataInputStream input = stream;
                byte[] palette = new byte[780];
                input.readFully(palette);
                palettes[i] = palette;
                this.loadProgress++;
                showProgress();
            }
            stream.close();
        } catch (Exception e) {
            String s = new StringBuffer().append("Exception in readiong palettes ").append(e).toString();
            System.out.println(s);
        }
        try {
            for (int set = 0; set < cameraXTable.length; set++) {
                if (MapRenderer.isSupportedFrame(set)) {
                    renderer.spriteParts[set] = new short[accelTable[set]][];
                    DataInputStream stream = new DataInputStream(this.getClass()
                            .getResourceAsStream(new StringBuffer().append("part/part").append(set).toString()));
                    for (int part = 0; part < accelTable[set]; part++) {
                        // A part record is a signed count byte followed by six shorts per entry,
                        // so a count above 127 reads as negative.
                        renderer.spriteParts[set][part] = readShortArray(stream, stream.readByte() * 6);
                    }
                    stream.close();
                    this.loadProgress++;
                    showProgress();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Returns the tile at a pixel position, or -1 outside the map
    private int tileAt(int x, int y) {
        if (isColorFade && bossSpawned) {
            short index;
            // The index is column x/8 plus row y/8 times mapWidth, sampled 16 pixels lower when
            // probing below. For example, x=20 and y=40 on a 64-wide map give 2 + 5*64 = 322. Only
            // the linear index is bounds-checked, so an x past the right edge reads the start of
            // the next row. The top bit of each tile is masked off.
            if ((index = (short) ((x >> 3) + (y + 16 >> 3) * renderer.mapWidth)) > -1 && index < renderer.tileIndex.length) {
                return (short) (renderer.tileIndex[index] & 0x7fff);
            }
            return -1;
        }
        if (!bossSpawned && isColorFade) {
            short index;
            if ((index = (short) ((x >> 3) + (y >> 3) * renderer.mapWidth)) > -1 && index < renderer.tileIndex.length) {
                return (short) (renderer.tileIndex[index] & 0x7fff);
            }
            return -1;
        }
        short index;
        if ((index = (short) ((x >> 3) + (y >> 3) * renderer.mapWidth)) > -1 && index < renderer.tileIndex.length) {
            return (short) (renderer.tileIndex[index] & 0x7fff);
        }
        return -1;
    }

    private boolean isGapTile(int tile) {
        boolean result = false;
        // Off-map positions and the tile in slot 1 of the level's passable list both count as
        // gaps.
        if (tile == -1) {
            result = true;
        }
        if (keyFrameLists[levelIndex2][1] == tile) {
            result = true;
        }
        return result;
    }

    private boolean isPassable(int x, int y) {
        int tile = tileAt(x, y);
        GameScreen screen = this;
        // Positions outside the map count as passable.
        if (tile == -1) {
            return true;
        }
        // Tile 5, which isWater treats as water, is passable only in difficulty2 2.
        if (screen.difficulty2 == 2 && tile == 5) {
            return true;
        }
        // Index 0 of each level's list is skipped.
        for (int i = 1; i < screen.keyFrameLists[screen.levelIndex2].length; i++) {
            if (screen.keyFrameLists[screen.levelIndex2][i] == tile) {
                return true;
            }
        }
        return false;
    }

    private boolean isWater(int x, int y) {
        int tile;
        if ((tile = tileAt(x, y)) == 5) {
            return true;
        }
        return false;
    }

    private boolean isSpecialTile(int x, int y) {
        return false;
    }


    // Searches ahead and upward for a ledge that can be reached; on success ammoCount2/actionParam2 hold the jump step.
    private boolean findSafeSpot(int X, int Y){
        int dx=(facing==0)?1:-1;
        int startY=Y;
        do {
            int rawX=X;
            int steps=0;
            while(!isBlocked(X+dx, Y-1)) {
                X+=dx;
                // The post-increment lets steps reach 32 before breaking, so a count of 30 or more
                // means no wall was found.
                if(steps++>30)break;
            }

            if(steps<30){
                boolean solid;
                int x=X;
                int y=Y;
                // climb along the wall until its top edge is reached
                while(true){
                    if(!isBlocked(x+dx, y-1)){
                        // A top is rejected if the tile 8 pixels back from the edge is solid 4
                        // pixels above or below it.
                        if(isBlocked(x-(dx<<3), y-4))solid=false;
                        else if(isBlocked(x-(dx<<3), y+4))solid=false;
                        else {
                            // A ledge within 5 pixels of the player on both axes ends the climb as
                            // unusable.
                            if(abs((playerY>>8)-y)<5 && abs((playerX>>8)-x)<5){
                                solid=false;
                                break;
                            }
                            if(toScreenX(x)>=0 && toScreenX(x)<=screenWidth){
                                ammoCount2=x;
                                actionParam2=y;
                                levelIndex=ammoCount2;
                                ammoCount=actionParam2;
                                // Ledges more than 96 pixels above the player are out of reach.
                                if((playerY>>8)-ammoCount>96)solid=false;
                                else {
                                    // Turns the ledge into a per-step velocity in 8.8 fixed point
                                    // covering the gap in three steps. For example, ledge x 100
                                    // and playerX 90<<8 give (25600-23040)/3 = 853.
                                    ammoCount2=((ammoCount2<<8)-playerX)/3;
                                    actionParam2=(((actionParam2+64)<<8)-playerY)/3;
                                    solid=true;
                                }
                            }else solid=false;
                        }
                        break;
                    }
                    // Gives up once the climb is more than 176 pixels above the player.
                    if((playerY>>8)-y>176){solid=false;break;}
                    y--;
                }
                if(solid)return true;
            }

            // Each failed pass retries 4 pixels higher. It stops 140 pixels above the start, or
            // when the start column is solid.
            if(abs(startY-Y)>140) return false;
            X=rawX;
            Y-=4;
        } while(!isBlocked(X, Y-1));

        return false;
    }

    /**
     * Returns true when the trace stopped at a solid tile, with hitX/hitY set to it.
     */
    private boolean isLineClear(int x0,int y0,int x1,int y1){
        boolean dx0=traceLine(x0,y0,x1,y1,false);
        return dx0;
    }

    // Walks the line from (x0,y0) to (x1,y1) step by step and stops at the first solid tile.
    private boolean traceLine(int x0,int y0,int x1,int y1,boolean flag){
        int r1=y1-y0;
        int c1=x1-x0;
        int s0,d0;

        if(r1<0){r1=-r1;s0=-1;} else s0=1;
        if(c1<0){c1=-c1;d0=-1;} else d0=1;

        int dy2=r1<<1;
        int dx2=c1<<1;
        if(dx2>dy2) {
            int err=dy2-(dx2>>1);
            while(x0!=x1){
                if(err>=0){y0+=s0;err-=dx2;}
                x0+=d0;
                err+=dy2;

                if (isSafeTile(tileAt(x0, y0))) {
                    this.isAttacking = true;
                    this.startX = x0;
                    this.startY = y0;
                }
                if(flag && isBlocked(x0, y0)) {
                    hitX = x0;
                    hitY = y0;
                    return true;
                }
                if(!isSafeTile(tileAt(x0, y0)) && isBlocked(x0,y0)) {
                    hitX = x0;
                    hitY = y0;
                    return true;
                }
            }
        } else {
            int err=dx2-(dy2>>1);
            while(y0!=y1){
                if(err>=0){x0+=d0;err-=dy2;}
                y0+=s0;
                err+=dx2;

                if (isSafeTile(tileAt(x0, y0))) {
                    this.isAttacking = true;
                    this.startX = x0;
                    this.startY = y0;
                }
                if (flag && isBlocked(x0, y0)) {
                    hitX = x0;
                    hitY = y0;
                    return true;
                }
                if (!isSafeTile(tileAt(x0, y0)) && isBlocked(x0, y0)) {
                    hitX = x0;
                    hitY = y0;
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isObjectBlocked(int id,int surface,int x1,int y1){

        int cx=entities[id][1],cy=entities[id][2];

        // Field 12 equal to 6 counts as blocked before any visibility test.
        if (entities[id][12] == 6)
        { return true; }
        // Off-screen entities are never blocked.
        if(toScreenX(cx)<0||toScreenX(cx)>screenWidth)return false;
        if(toScreenY(cy)<0||toScreenY(cy)>screenHeight)return false;

        // (0,0) as aim point stands for the player's position.
        if(x1==0&&y1==0){x1=playerX>>8;y1=playerY>>8;}
        // Aims 20 pixels above y1 for the listed actions and 35 otherwise.
        int aimY = y1 - (((5==currentAction ||6==currentAction||7==currentAction||23==currentAction||84==currentAction||45==currentAction||46==currentAction||47==currentAction||48==currentAction||51==currentAction||52==currentAction||67==currentAction||68==currentAction)?20:35));
        // Surfaces other than 0, -5, 3, 4 and 7 return false.
        if(surface==0) {
            if(!isLineClear(cx, cy, x1, aimY))return true;
            if(!isLineClear(cx, cy-64, x1, aimY))return true;
            return false;
        }
        if(surface==-5) {
            if(!isLineClear(cx, cy-64, x1, aimY))return true;
            if(!isLineClear(cx, cy-64, x1, y1))return true;
            return false;
        }
        if(surface==4 || surface==3 || surface==7) {
            if(!isLineClear(cx, cy-64, x1, aimY))return true;
            if(!isLineClear(cx, cy-64, x1, y1-16))return true;
        }
        return false;
    }

    private boolean isWithinRange(int x1,int y1,int x2,int y2){

        // Both bounds are inclusive.
        if(abs(x1-x2)>10)return false ;
        if(abs(y1-y2)>60)return false ;
        return true ;
    }

    private int getCameraX(){
        return ((playerX>>8)-(getWidth()/2));
    }

    private int getCameraY(){
        int h=getHeight();
        return ((playerY>>8)-h/2);
    }

    private void loadLevel()
    {
        enemyInfo = loadShortGrid("Ghajini_obs" + levelIndex2,0,true);

        // The timer, counter, target and flag arrays share the entity index, one slot per grid
        // row.
        entities=new short[enemyInfo.length][];
        counterA=new int[enemyInfo.length];
        activatedFlags=new int[enemyInfo.length];
        bulletX=new int[enemyInfo.length];
        bulletY=new int[enemyInfo.length];

        for(int cnt2=0; cnt2<entities.length; cnt2++) {
            // Grid rows longer than 19 would overflow this copy.
            entities[cnt2]=new short[19];
            for(int cnt=0; cnt<enemyInfo[cnt2].length; cnt++)
                entities[cnt2][cnt]=enemyInfo[cnt2][cnt];
            if(entities[cnt2][0]==8)fillTiles(7, entities[cnt2][1], entities[cnt2][2],(short)keyFrameLists[levelIndex2][2],3);
            // For types 0, 1 and 16, grid columns 3 to 9 move into fields 9, 12, 11, 6, 7, 13 and
            // 14.
            if(entities[cnt2][0]==0||entities[cnt2][0]==1||entities[cnt2][0]==16){
                entities[cnt2][3]=0;
                entities[cnt2][9]=enemyInfo[cnt2][3];
                entities[cnt2][12]=enemyInfo[cnt2][4];
                entities[cnt2][11]=enemyInfo[cnt2][5];
                entities[cnt2][6]=enemyInfo[cnt2][6];
                entities[cnt2][7]=enemyInfo[cnt2][7];
                entities[cnt2][13]=enemyInfo[cnt2][8];
                entities[cnt2][14]=enemyInfo[cnt2][9];
                entities[cnt2][8]=0;
                if(entities[cnt2][0]==16) entities[cnt2][4]=0;
                else entities[cnt2][4]=1;

                // snap the y position to the 8 pixel grid
                int temp = entities[cnt2][2]%8;
                // Rounds to the nearest multiple of 8, ties upward. For example, 11 becomes 8 and
                // 12 becomes 16.
                if (temp<4) entities[cnt2][2]-=temp;
                else entities[cnt2][2]+=8-temp;
            }

            if(entities[cnt2][0]==5)entities[cnt2][9]=100;
        }
    }

    private int getTileValue(int id,int index,int type)
    {
        short val=0;
        int temp=type;
        // Type 7 shares the frame tables of type 4.
        if(type==7)temp=4;
        // Indices past the last frame clamp to it; negative ones do not.
        if(index>getMaxFrame(id,temp))index=getMaxFrame(id,temp);
        try{
            val=animationFrames[temp][id][index];
        }catch(Exception ex){System.out.println("EEEEEEEEEEEEEE "+ex);}
        return val;
    }

    private int getRegionY(int id,int index,int type)
    {
        int val=0;
        try {
            int temp=type;
            if(type==7)temp=4;

            if(index>getMaxFrame(id,temp))index=getMaxFrame(id,temp);
        }
        catch (Exception ex)   { System.out.println("ERROR AT getRegY "+ex.toString()); }
        val=frameOffsets[id][index];

        return val;
    }

    private int getRegionOffset(int id,int index,int type)
    {
        int val=0;
        int temp=type;
        if(type==7)temp=4;
        if(index>getMaxFrame(id,temp))index=getMaxFrame(id,temp);
        val=animationFramesAlt[temp][id][index];
        return val;
    }

    private int getAnimFrame(int state,int index)
    {
        if(difficulty2==1 && state==10){
            if(index==0 || index==2)return 3;
            else if(index==1 || index==3)return 6;
        }

        if(state==24 && index>0){
            if(difficulty2==0)return 24;
            else if(difficulty2==1){
                if(index==2 || index==3)return 24;
                else if(index>=4)return 41;
            }
        }

        if(state==28){
            if(difficulty2==0){
                if(index==0)return 64;
                else if(index<3)return 70;
                else if(index<4)return 30;
                else if(index<9)return 24;
            }
            else if(difficulty2==1){
                if(index<3)return 47;
                else return 37;
            }
        }

        return 0;
    }

    private int getMaxFrame(int index,int type){
        int temp=type;
        if(type==7)temp=4;
        return animationFrames[temp][index].length-1;
    }

    private void setAction(int action,int param)
    {
        if(action==0)falling=false;
        // While a shake runs, actions outside 0 to 3 and 5 to 7 are dropped if actionTimer is 2 and
        // otherwise end the shake.
        if(!isShakeOver() && action!=2 && action!=3 && action!=0 && action!=5&&action!=7&&action!=6&&action!=1){if(actionTimer==2)return;stopShake();}
        this.dragX=this.currentAction;
        this.currentAction=action;
        this.actionParam3=param;
        if(this.dragX==108)falling=false;
        // cameraY is 8.8 fixed point: 1280 is 5 pixels and 2048 is 8.
        if(action==9)cameraY=1280;
        if(action==11)cameraY=2048;
        if(difficulty2==1 && (this.currentAction==57 || this.currentAction==58))
            bossActive=3;
    }

    private void changeAction(int action)
    {
        int val=0;

        // jumpCount keeps the height the current fall started from; actions 13, 14 and 83 leave it
        // untouched.
        if(action!=14&&action!=83&&action!=13)jumpCount=playerY>>8;
        // A drop of more than 200 pixels turns action 13 into 34 with sound 2, except on level 2.
        if(action==13&&(playerY>>8)-jumpCount>200&&levelIndex2!=2){
            action=34;
            sound.playSound(2);
        }

        if(difficulty2==1 && action==28){
            // Param is 3 unless the ground 16 pixels to the side is clear at both 26 and 34 pixels
            // below.
            int dir=(facing==0)?-1:1;
            if(!isBlocked((playerX>>8)+dir*16,(playerY>>8)+26)){
                if(isBlocked((playerX>>8)+dir*16,(playerY>>8)+34))val=3;
            }else val=3;
        }
        if(action==34)
        {
            // Within 30 pixels of a screen edge, the direction is turned away from that edge.
            if((playerX>>8)-getCameraX()>screenWidth-30)
                facing=4;
            if((playerX>>8)-getCameraX()<30)
                facing=0;
        }
        setAction(action,val);

        if(difficulty2==1 || difficulty2==0){
            switch(action){
                // The nested call replaces action 13 with 5, so dragX ends up as 13.
                case 13:if(isBlocked(playerX>>8,(playerY>>8)-64) || isBlocked(playerX>>8,(playerY>>8)-26))
                    {changeAction(5);
                    }
                    break;

                default:break;
            }
        }
    }

    private static boolean isAttackState(int state)
    {
        if((state>=15 && state<=23)||state==93)return true;
        return false;
    }

    private int pickIdleAction()
    {
        if(attackTargetIdx>-1){

            int rX=0;
            // Field 9 equal to 4 flips the scan direction. The scan moves in 7 pixel steps until a
            // solid tile or past 60 pixels.
            int cnt=(entities[attackTargetIdx][9]==4)?(-1):1;
            for(rX=0; !isBlocked(entities[attackTargetIdx][1]-(rX)*cnt,entities[attackTargetIdx][2]-1); ) {
                rX+=7;
                boolean activated = entities[attackTargetIdx][1]-60<getCameraX() && entities[attackTargetIdx][9]==0
                        || entities[attackTargetIdx][1]+60>getCameraX()+screenWidth && entities[attackTargetIdx][9]==4;
                if(activated) {
                    if(difficulty2==1){
                        if(change5(0, 1)==0)return 93;
                        // On difficulty2 1 a nonzero draw keeps scanning instead of returning.
                        continue;
                    }
                    return 17;
                }

                if(rX>60)break;
            }
            if(rX>60){
                if(difficulty2==0)return change5(15, 17);
                if(change5(0, 1)==0)return change5(15, 17);
                return (change5(0, 1)==0)?93:17;
            }
            else return (difficulty2==0)?17:(change5(0, 1)==0?93:17);
        }else return (difficulty2==0)?change5(15, 17):15;
    }

    private int pickActionFor(int blocked)
    {
        // -1 means no blocking entity.
        if(blocked==-1){
            return (difficulty2==0)?pickIdleAction():15;
        }else{
            short temp=entities[blocked][9];
            if(facing==temp){
                return (difficulty2==0)?change5(18, 19):18;
            }else{
                if(difficulty2==0){
                    if(entities[blocked][0]==16)
                        return 17;

                    else{
                        int ran=change5(0, 3);
                        return (ran==2)?change5(20, 21):pickIdleAction();
                    }
                }else{
                    return (entities[blocked][0]==16)?17:pickIdleAction();
                }
            }
        }
    }

    private void moveX(int x)
    {
        // Action 2 moves twice as far per unit and action 108 eight times.
        if(2== currentAction){
            playerX+=(x<<9);
            return;
        }else if(108== currentAction){
            playerX+=(x<<11);
            return;
        }
        playerX+=(x<<8);
    }

    private void moveY(int y)
    {
        playerY+=(y<<8);
    }

    private void setX(int x)
    {
        // Positions are 8.8 fixed point, so setX(10) stores 2560.
        playerX=(x<<8);
    }

    private void setY(int y)
    {
        playerY=(y<<8);
    }

    private int getX()
    {
        return (playerX>>8);
    }

    private int getY()
    {
        return (playerY>>8);
    }


    /**
     * Update the player's state based on input and current mode.
     * Handles the selection cursor, climbing, turning, moving and attacking.
     */
    private void updatePlayer() {
        // Horizontal sign of the facing direction: +1 for facing right (0) and -1 for facing left
        // (4). It scales every forward probe and every target adjustment below.
        int dir = facing == 0 ? 1 : -1;

        // While this actor flag is 1 on level 4, no input is handled at all, not even the cursor.
        if (levelIndex2 == 4 && entities[7][4] == 1) {
            return;
        }

        // The cursor ranges over 0..candidateCount inclusive and wraps at both ends. That gives
        // candidateCount + 1 positions, so on level 4 activeIndexes needs at least that many entries.
        if (!isShakeOver()) {
            if (attackHeld) {
                // Move cursor up if there are candidates, otherwise adjust the aim
                if (candidateCount <= 0) {
                    // Steps of 5 keep a value that starts at 0 inside -200..200. Returning here
                    // skips all movement handling for this frame.
                    if (playerState > -200) {
                        playerState -= 5;
                    }
                    return;
                }
                if (activeSlot > 0) {
                    activeSlot--;
                } else {
                    activeSlot = candidateCount;
                }
                if (levelIndex2 == 4 && animPhase == 0) {
                    eventId = activeIndexes[activeSlot];
                }
                stopShake();
                setInputState(0);
            }
            if (downKeyPressed) {
                // Move cursor down if there are candidates, otherwise adjust the aim
                if (candidateCount <= 0) {
                    if (playerState < 200) {
                        playerState += 5;
                    }
                    return;
                }
                if (activeSlot < candidateCount) {
                    activeSlot++;
                } else {
                    activeSlot = 0;
                }
                // The order differs from the upward branch, where the hint is updated before
                // stopShake. Both still run before the input state is reset.
                stopShake();
                if (levelIndex2 == 4 && animPhase == 0) {
                    eventId = activeIndexes[activeSlot];
                }
                setInputState(0);
            }
        }

        // Only turning is handled in states 2 and 3, and every path returns. In state 2 or 3,
        // isLoaded turns toward facing 4 and downHeld toward facing 0. With difficulty2 0 the turn
        // goes through state 1; otherwise facing flips at once.
        if (currentAction == 2 || currentAction == 3) {
            // Turning around
            if (isLoaded) {
                if (facing == 0) {
                    if (difficulty2 == 0) {
                        currentAction = 1;
                        return;
                    }
                    facing = 4;
                    return;
                }
            } else if (downHeld && facing == 4) {
                if (difficulty2 == 0) {
                    currentAction = 1;
                    return;
                }
                facing = 0;
                return;
            }
            return;
        }

        // A held key and a fresh press can both act in the same frame. Only the press returns, and
        // only when hitDamage is positive.
        if (currentAction == 98) {
            if (attackHeld) {
                performAction(99);
            }
            if (downKeyPressed && hitDamage > 0) {
                performAction(101);
                return;
            }
        } else if (currentAction == 0) {
            if (attackHeld) {
                if (levelIndex2 == 4) {
                    return;
                }
                if (levelIndex2 == 0 && alive2 && alternate == 1) {
                    return;
                }
                // Leaving this block with "break climb" skips the remaining climb checks but still
                // runs the tile check that follows it.
                climb: {
                    if (difficulty2 == 0) {
                        if (actionTimer != 0 && actionTimer != 2) {
                            interruptAction();
                        }
                        // The probe is 64 pixels above the feet. The climb is tried only when that
                        // point is free.
                        int px = playerX >> 8, py = (playerY >> 8) - 64;
                        if (!isBlocked(px, py)) {
                            int fx = playerX >> 8, fy = playerY >> 8;
                            if (findSafeSpot(fx, fy)) {
                                // Chooses between two climb actions by the gap above the feet. For
                                // example, feet at pixel 80 with ammoCount 20 gives 60 < 64, so
                                // action 109 is used. Only action 107 also shifts X back from levelIndex
                                // by 20 pixels against the facing.
                                if ((playerY >> 8) - ammoCount < 64) {
                                    animFrame3 = 43;
                                    performAction(109);
                                    cameraX3 = playerX >> 8;
                                    cameraY3 = playerY >> 8;
                                } else {
                                    animFrame3 = 43;
                                    performAction(107);
                                    cameraX3 = playerX >> 8;
                                    cameraY3 = playerY >> 8;
                                    setPlayerX(levelIndex - dir * 20);
                                }
                            } else {
                                px = (playerX >> 8) + (dir * 12);
                                py = (playerY >> 8) - 64 - 8;
                                if (!isBlocked(px, py) && currentAction != 11 && currentAction != 9 && currentAction != 10) {
                                    performAction(9);
                                    cameraY = 2048;
                                }
                            }
                        }
                    } else {
                        int px = playerX >> 8, py = (playerY >> 8) - 64;
                        if (!isBlocked(px, py) && currentAction != 11 && currentAction != 9 && currentAction != 10) {
                            // Attempt ledge climb
                            int step = facing == 0 ? 1 : -1;
                            // A ledge means the point ahead at head height (64 up) is free while
                            // the point ahead 8 up is solid. moveSpeed is added so the probe
                            // allows for the current step.
                            if (!isBlocked((playerX >> 8) + step + moveSpeed, (playerY >> 8) - 64)
                                    && isBlocked((playerX >> 8) + step + moveSpeed, (playerY >> 8) - 8)) {
                                int i = 0;
                                // At most 10 moves forward. It stops early once the point 10
                                // pixels above the feet is solid.
                                do {
                                    if (isBlocked(playerX >> 8, (playerY >> 8) - 10)) break;
                                    moveX(step);
                                } while (++i != 10);
                                i = 0;
                                // Lifts the player one step at a time until the feet are clear. It
                                // is capped at 65 steps so a player buried in solid ground cannot
                                // loop forever.
                                while (isBlocked(playerX >> 8, (playerY >> 8) - 1)) {
                                    moveY(-1);
                                    if (++i > 64) break;
                                }
                                performAction(28);
                                break climb;
                            }

                            // Step back while blocked ahead
                            if (difficulty2 == 1 && isBlocked((playerX >> 8) + step + moveSpeed, (playerY >> 8) - 64)) {
                                // Backs away against the facing until the head-height point ahead
                                // is free.
                                while (isBlocked((playerX >> 8) + step + moveSpeed, (playerY >> 8) - 64)) {
                                    moveX(-step);
                                }
                                break climb;
                            }

                            if (!isBlocked(playerX >> 8, (playerY >> 8) - 64)) {
                                performAction(9);
                            }
                        }
                    }
                }

                // Checks the tile 16 pixels above the feet against the first three entries of
                // attackPatterns[levelIndex2], so each row needs at least three entries. Every matching entry
                // fires action 98, so duplicates fire it more than once.
                for (int i = 0; i < 3; i++) {
                    int tile = attackPatterns[levelIndex2][i];
                    if (tile == tileAt(playerX >> 8, (playerY >> 8) - 16)) {
                        performAction(98);
                    }
                }
                return;
            }
            // Carrying the gem blocks walking. Both direction checks then fail, and control falls
            // to the press and action handling in the last branch.
            if (isLoaded && !isTimerPaused) {
                if (levelIndex2 == 0 && alive2 && alternate == 1) {
                    return;
                }
                // Any charge state other than 0 or 2 is interrupted before movement starts. The
                // same rule recurs below.
                if (actionTimer != 0 && actionTimer != 2) {
                    interruptAction();
                }
                // A press in the opposite direction only turns and consumes the input. Walking
                // starts on a later frame.
                if (facing != 4) {
                    if (difficulty2 == 0) performAction(1);
                    else facing = 4;
                    setInputState(0);
                    return;
                }
                if (currentAction != 2) {
                    setAction(2, actionParam3);
                    return;
                }
            } else if (downHeld && !isTimerPaused) {
                if (levelIndex2 == 0 && alive2 && alternate == 1) {
                    return;
                }
                if (actionTimer != 0 && actionTimer != 2) {
                    interruptAction();
                }
                if (facing != 0) {
                    if (difficulty2 == 0) performAction(1);
                    else facing = 0;
                    setInputState(0);
                    return;
                }
                if (currentAction != 2) {
                    setAction(2, actionParam3);
                    return;
                }
            } else {
                if (downKeyPressed) {
                    if (actionTimer != 0 && actionTimer != 2) {
                        interruptAction();
                    }
                    performAction(4);

                    // Unlike the check above, this looks 8 pixels below the feet and fires action
                    // 102 at most once.
                    for (int i = 0; i < 3; i++) {
                        int tile = attackPatterns[levelIndex2][i];
                        if (tile == tileAt(playerX >> 8, (playerY >> 8) + 8)) {
                            performAction(102);
                            break;
                        }
                    }

                    setInputState(0);
                    return;
                }
                if (fireHeld) {
                    // A charged hit deals 8 unless ammo is 2, 3 or 4.
                    if (exitOpen && ammo != 2 && ammo != 3 && ammo != 4) {
                        damageBoss(8);
                    }

                    // Set when an in-range target was triggered, so the aiState actions below do
                    // not also fire.
                    int hit = 0;
                    // Each press toggles isSceneActive and always fires action 97.
                    if (isMenuLocked) {
                        if (!isSceneActive) {
                            isSceneActive = true;
                        } else {
                            isSceneActive = false;
                        }
                        performAction(97);
                    } else {
                        // Object in range?
                        if (attackTargetIdx != -1) {
                            // entities[attackTargetIdx][1] is compared with the pixel X, so it is a pixel
                            // coordinate. An attackTargetIdx of -1 means there is no target. Only actor types
                            // 0, 1 and 16 can be hit, and the reach is attackRange pixels
                            // inclusive.
                            if (Math.abs((playerX >> 8) - entities[attackTargetIdx][1]) <= attackRange
                                    && (entities[attackTargetIdx][0] == 1 || entities[attackTargetIdx][0] == 0 || entities[attackTargetIdx][0] == 16)) {
                                hit = 1;
                                performAction(dispatchTrigger(attackTargetIdx));
                            }
                        }

                        if (aiState != 0 && hit == 0) {
                            if (aiState == 1 && difficulty2 == 0) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)) {
                                    // Taken together, this plays the sound only when actionTimer
                                    // is 1.
                                    if ((actionTimer != 0 || !isShakeOver()) && actionTimer == 1) {
                                        sound.playSound(6);
                                    }
                                    if (divisor > -1 && difficulty2 == 0) {
                                        startObjectAction(divisor, 40);
                                    }
                                }
                            } else if (aiState == 2 && difficulty2 == 0) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                                        && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                                        && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)) {
                                    performAction(56);
                                    sound.playSound(8);
                                }
                                if (divisor > -1 && difficulty2 == 0) {
                                    startObjectAction(divisor, 40);
                                }
                            } else if (aiState == 1 && difficulty2 == 1) {
                                performAction(weaponAction());
                            } else if (aiState == 2 && difficulty2 == 1) {
                                performAction(weaponAction());
                            } else if (aiState == 5 && difficulty2 == 1) {
                                // The effect index is 4 + aiState + difficulty2. That is 10 here,
                                // and 8, 9 or 11 for aiState 3, 4 or 6 below.
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && tickEffect(4 + aiState + difficulty2)) {
                                    performAction(69);
                                }
                            } else if (difficulty2 == 1 && (aiState == 3 || aiState == 4 || aiState == 6)) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && tickEffect(4 + aiState + difficulty2)) {
                                    performAction(57);
                                }
                            }
                        } else {
                            // Three probes at 8, 16 and 24 pixels ahead, each 8 pixels above the
                            // feet, must all be clear.
                            if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                                    && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                                    && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)) {

                                if (divisor > -1) {
                                    if (difficulty2 == 0 && (!inGame || alternate == 0) && !alive2) {
                                        startObjectAction(divisor, 40);
                                        sound.playSound(7);
                                    }
                                } else {
                                    performAction(dispatchTrigger(attackTargetIdx));
                                    if (attackTargetIdx != -1) {
                                        // Keep the target at the distance the current attack needs
                                        int tx = entities[attackTargetIdx][1], cx = playerX;
                                        if (currentAction == 18) {
                                            if (difficulty2 == 0) {
                                                if (exitOpen) damageBoss(5);
                                                if (Math.abs((cx >> 8) - tx) > 25)
                                                    tx -= dir * (Math.abs((cx >> 8) - tx) - 25);
                                            } else if (difficulty2 == 1) {
                                                if (entities[attackTargetIdx][0] == 0) {
                                                    if (Math.abs((cx >> 8) - tx) > 35)
                                                        tx -= dir * (Math.abs((cx >> 8) - tx) - 36);
                                                } else if (Math.abs((cx >> 8) - tx) < 36)
                                                    tx += dir * (36 - Math.abs((cx >> 8) - tx));
                                            }
                                        } else if (currentAction == 15) {
                                            if (exitOpen) damageBoss(5);
                                            if (Math.abs((cx >> 8) - tx) < 34)
                                                tx += dir * (34 - Math.abs((cx >> 8) - tx));
                                        } else if (currentAction == 17) {
                                            if (exitOpen) damageBoss(8);
                                            if (Math.abs((cx >> 8) - tx) < 32)
                                                tx += dir * (32 - Math.abs((cx >> 8) - tx));
                                        } else if (currentAction == 16) {
                                            if (exitOpen) damageBoss(5);
                                            if (Math.abs((cx >> 8) - tx) < 32)
                                                tx += dir * (32 - Math.abs((cx >> 8) - tx));
                                        } else if (currentAction == 19) {
                                            if (exitOpen) damageBoss(5);
                                            if (Math.abs((cx >> 8) - tx) < 36)
                                                tx -= dir * (36 - Math.abs((cx >> 8) - tx));
                                        } else if (currentAction == 20) {
                                            if (exitOpen) damageBoss(8);
                                            int m = entities[attackTargetIdx][0] == 0 ? 36 : 35;
                                            if (Math.abs((cx >> 8) - tx) < m)
                                                tx += dir * (m - Math.abs((cx >> 8) - tx));
                                        } else if (currentAction == 21) {
                                            if (exitOpen) damageBoss(5);
                                            if (Math.abs((cx >> 8) - tx) < 36)
                                                tx += dir * (36 - Math.abs((cx >> 8) - tx));
                                        }
                                        // Written back as a short, so a value outside the short
                                        // range wraps.
                                        entities[attackTargetIdx][1] = (short) tx;
                                    }
                                }
                            }
                        }
                        setInputState(0);
                    }
                    setInputState(0);
                    return;
                }
            }
        } else if (currentAction == 95) {
            // From state 95 a climb is tried only with difficulty2 0, and boxPushed is cleared only
            // in that case.
            if (attackHeld && difficulty2 == 0) {
                if (actionTimer != 0 && actionTimer != 2) {
                    interruptAction();
                }
                int px = playerX >> 8, py = (playerY >> 8) - 64;
                if (!isBlocked(px, py)) {
                    if (findSafeSpot(playerX >> 8, playerY >> 8)) {
                        if (currentAction != 12 && currentAction != 10) performAction(10);
                    } else {
                        px = (playerX >> 8) + (dir * 12);
                        py = (playerY >> 8) - 64 - 8;
                        if (!isBlocked(px, py) && currentAction != 11 && currentAction != 9 && currentAction != 10) {
                            performAction(9);
                            cameraY = 2048;
                        }
                    }
                }
                boxPushed = false;
            }
            if (isLoaded) {
                return;
            }
        } else if (currentAction == 94) {
            if (downHeld) {
                // The gem is placed 8 pixels beside the box's entry in boxX: right of it for
                // downHeld, left of it for isLoaded. If both flags are set, the isLoaded branch
                // runs last, so its gem position and facing win.
                boxX[0] = boxX[activeBox[1]] + 8;
                if (facing == 0) {
                    if (currentAction != 7) performAction(7);
                } else if (difficulty2 == 0) performAction(6);
                else facing = 0;
            }
            if (isLoaded) {
                boxX[0] = boxX[activeBox[1]] - 8;
                if (facing != 4) {
                    if (difficulty2 == 0) performAction(6);
                    else facing = 4;
                } else if (currentAction != 7) {
                    performAction(7);
                }
            }
        } else if (currentAction == 5) {
            if (attackHeld) {
                performAction(8);
                setInputState(0);
            } else if (!downKeyPressed) {
                if (isLoaded) {
                    if (actionTimer != 0 && actionTimer != 2) {
                        interruptAction();
                    }
                    if (facing == 4) {
                        if (currentAction != 7) performAction(7);
                    } else if (difficulty2 == 0) performAction(6);
                    else facing = 4;
                } else if (downHeld) {
                    if (actionTimer != 0 && actionTimer != 2) {
                        interruptAction();
                    }
                    if (facing == 0) {
                        if (currentAction != 7) performAction(7);
                    } else if (difficulty2 == 0) performAction(6);
                    else facing = 0;
                }
            }
            if (fireHeld) {
                // As in state 0, the sound plays only when actionTimer is 1.
                if (aiState == 1 && difficulty2 == 0) {
                    if ((actionTimer != 0 || !isShakeOver()) && actionTimer == 1) {
                        sound.playSound(6);
                    }
                } else if (aiState == 2 && difficulty2 == 0) {
                    performAction(84);
                    sound.playSound(8);
                } else if (aiState == 0) {
                    if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                            && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                            && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)
                            && currentAction != 23) {
                        performAction(23);
                    }
                } else if (aiState == 1 && difficulty2 == 1) {
                    performAction(weaponAction());
                } else if (difficulty2 == 1 && (aiState == 3 || aiState == 4 || aiState == 6)) {
                    if (tickEffect(4 + aiState + difficulty2)) {
                        performAction(58);
                    }
                } else if (aiState == 2 && difficulty2 == 1) {
                    performAction(weaponAction());
                } else if (aiState == 5 && difficulty2 == 1) {
                    if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && tickEffect(4 + aiState + difficulty2)) {
                        performAction(91);
                    }
                }
                setInputState(0);
                return;
            }
        } else if (currentAction == 76) {
            if (difficulty2 == 1 && downHeld) {
                return;
            }
        } else if (currentAction == 74) {
            if (difficulty2 == 1 && downHeld) {
                return;
            }
        } else if (currentAction == 32) {
            // Only changes mode2 when it differs. isLoaded tests cueTable[5] against
            // cueTable[0], and downHeld tests cueTable[5] + cueTable[6] against cueTable[0].
            if (isLoaded && cueTable[5] < cueTable[0] && mode2 != 4) {
                mode2 = 4;
            }
            if (downHeld && cueTable[5] + cueTable[6] > cueTable[0] && mode2 != 0) {
                mode2 = 0;
            }
            if (downKeyPressed) {
                // Dropping clears the hang flag both in cueTable and on the actor being hung from,
                // so the two stay in step.
                performAction(14);
                moveY(35);
                cueTable[3] = 0;
                entities[cueTimer][3] = 0;
                setInputState(0);
                return;
            }
        } else if (currentAction == 29) {
            if (attackHeld) {
                performAction(30);
                setInputState(0);
            }
            if (downKeyPressed) {
                performAction(31);
                setInputState(0);
                return;
            }
        } else if (currentAction == 25) {
            if (downKeyPressed) {
                performAction(83);
                setInputState(0);
            }
            if (attackHeld) {
                // Climbs 64 up, and with difficulty2 0 also moves forward by twice moveSpeed. For
                // example, moveSpeed 3 moves 6.
                moveY(-64);
                if (difficulty2 == 0) {
                    moveX(moveSpeed << 1);
                }
                performAction(28);
                setInputState(0);
            }
        }
    }

    /**
     * Returns the first table value for the given code, or 0 if it has none.
     *
     * @param k the code
     * @return the value
     */
    private static int keyToRow(final int k) {
        // The code pairs are disjoint, so at most one assignment applies, and any other code gives
        // 0. keyToColumn must list the same pairs, or a code would get a value from one table but
        // 0 from the other.
        int r = 0;
        if (k == 39 || k == 38) {
            r = 27;
        }
        if (k == 41 || k == 40) {
            r = 34;
        }
        if (k == 43 || k == 42) {
            r = 19;
        }
        if (k == 46 || k == 45) {
            r = 19;
        }
        // These two pairs are not consecutive, unlike the others.
        if (k == 47 || k == 51) {
            r = 26;
        }
        if (k == 48 || k == 52) {
            r = 12;
        }
        return r;
    }

    /**
     * Returns the second table value for the given code, or 0 if it has none.
     *
     * @param k the code
     * @return the value
     */
    private static int keyToColumn(final int k) {
        int c = 0;
        if (k == 39 || k == 38) {
            c = 16;
        }
        if (k == 41 || k == 40) {
            c = 13;
        }
        if (k == 43 || k == 42) {
            c = 20;
        }
        if (k == 46 || k == 45) {
            c = 15;
        }
        if (k == 47 || k == 51) {
            c = 14;
        }
        if (k == 48 || k == 52) {
            c = 16;
        }
        return c;
    }

    /**
     * Gets the head frame for a type and variant.
     *
     * @param t the type
     * @param g the variant
     * @return the head frame, or 0 for unknown types
     */
    private static int getHeadFrame(final int t, final int g) {
        int h = 0;
        // Variants 1 and 16 always share a frame. Types outside 8..13 give 0.
        switch (t) {
        case 8:
            h = g == 1 || g == 16 ? 55 : 34;
            break;
        case 9:
            h = g == 1 || g == 16 ? 45 : 39;
            break;
        case 10:
            h = g == 1 || g == 16 ? 15 : 25;
            break;
        case 11:
            // Both variants of type 11 use the same head frame.
            h = g == 1 || g == 16 ? 25 : 25;
            break;
        case 12:
            h = g == 1 || g == 16 ? 38 : 34;
            break;
        case 13:
            h = g == 1 || g == 16 ? 9 : 18;
            break;
        default:
            break;
        }
        return h;
    }

    /**
     * Gets the body frame for a type and variant.
     *
     * @param t the type
     * @param g the variant
     * @return the body frame, or 0 for unknown types
     */
    private static int getBodyFrame(final int t, final int g) {
        int b = 0;
        switch (t) {
        case 8:
            b = g == 1 || g == 16 ? 50 : 27;
            break;
        case 9:
            b = g == 1 || g == 16 ? 7 : 17;
            break;
        case 10:
            b = g == 1 || g == 16 ? 15 : 17;
            break;
        case 11:
            b = g == 1 || g == 16 ? 13 : 15;
            break;
        case 12:
            b = g == 1 || g == 16 ? 11 : 17;
            break;
        case 13:
            b = g == 1 || g == 16 ? 14 : 16;
            break;
        default:
            break;
        }
        return b;
    }

    /**
     * Checks whether the current level's progress condition is met.
     *
     * @return true, if the condition is met
     */
    private boolean canAdvance() {
        boolean k = false;
        // Only level 2 has a condition, and it needs comboCount of 51 or more. Every other
        // level returns false.
        switch (levelIndex2) {
        case 2:
            if (comboCount > 50) {
                k = true;
            }
            break;
        default:
            break;
        }
        return k;
    }
}
